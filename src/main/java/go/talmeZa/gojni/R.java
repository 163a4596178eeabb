package go.talmeZa.gojni;

public final class R {
}
