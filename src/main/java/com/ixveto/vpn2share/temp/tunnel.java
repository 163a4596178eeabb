/*
 * Loads the gojni native library when the class is first initialised and exposes its native run
 * entry point, which takes a Context.
 */
package com.ixveto.vpn2share.temp;

import android.content.Context;

public class tunnel {
    static
    {
        System.loadLibrary("gojni");
    }

    public static native void run(Context ctx);
}
