// Stand-in for gomobile's Java runtime (go.Seq), which is not served: only the members that
// talmeZa.TalmeZa calls. It loads libgojni and keeps the objects the Go side refers to.
package go;

import java.util.HashMap;
import java.util.Map;

public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private static final Map<Integer, Object> goRefs = new HashMap<>();

    /** An object whose counterpart lives on the Go side under a reference number. */
    public interface Proxy {
        int incRefnum();
    }

    // no-op; calling it loads the library
    public static void touch() {}

    public static synchronized void trackGoRef(int refnum, Object obj) {
        goRefs.put(refnum, obj);
    }

    public static synchronized void incGoRef(int refnum, Object obj) {
        goRefs.put(refnum, obj);
    }
}
