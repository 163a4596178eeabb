/*
 * Single-method callback handed to TalmeZa.configurarinstancia, receiving a long value.
 */
package talmeZa;

public interface Lock {
	void protect(long v);
}
