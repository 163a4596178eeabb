/*
 * Static bindings to native functions; loading the class runs Seq.touch and then _init, so every
 * static call comes after native setup. Its methods start and stop a DNS service and a server,
 * check a connection, and read or write two client byte arrays and a signature string.
 */
package talmeZa;

import go.Seq;

public abstract class TalmeZa {

  static {
    Seq.touch();
    _init();
  }

  private TalmeZa() {}  // uninstantiable

  // no-op; calling it triggers the static initializer
  public static void touch() {}
  
  private static native void _init();

  public static native void configurarinstancia(Lock l);

  public static native void startdns(String addr, String doh, String dns, String ids);

  public static native void stopdns();

  public static native String checkconn(String host, String port, String pass, boolean proxy);

  public static native byte[] getOK_CLIENT();

  public static native byte[] getNEL_CLIENT();

  public static native String getSignHarcoded();

  public static native void startserver(String config);

  public static native void ring();

  public static native void stopserver();

  public static native void setOK_CLIENT(byte[] OK_CLIENT);

  public static native void setNEL_CLIENT(byte[] NEL_CLIENT);

  public static native void setSignHarcoded(String SIGN_HARCODED);

  /**
   * Lock backed by a native object; its refnum is tracked with Seq at construction and registered
   * again on each incRefnum.
   */
  private static final class proxyLock implements Seq.Proxy, Lock {
    private final int refnum;

    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }

    proxyLock(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void protect(long fd);
  }
}
