/*
 * Sets up the application's tunnel and native library as soon as the base context is attached, and
 * keeps that context in a static field. getDump later reads the stored context, together with
 * Build fields, to build a JSON array of device and package details as strings, ending with two
 * fixed lines. getDump depends on attachBaseContext having run first.
 */
package ixveto.com.socksip;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ixveto.vpn2share.temp.tunnel;

import java.util.Arrays;

import org.json.JSONArray;

import talmeZa.TalmeZa;

public class AppLog extends Application {

    private static Context ctx;

    public void onCreate() {
        super.onCreate();
    }

    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Stored before the calls below, so getDump still works if they throw.
        ctx = this;
        try {
            tunnel.run(this);
            TalmeZa.ring();
        } catch (Exception e) {
            Log.e("SIMONBOLIVAR", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Needs ctx from attachBaseContext; before that, the first ctx access throws
     * NullPointerException.
     */
    public static String getDump() {
        JSONArray args = new JSONArray();
        args.put("PHONE MODEL: " + Build.MODEL);
        args.put("ANDROID VERSION: " + Build.VERSION.SDK_INT);
        args.put("Package Name: " + ctx.getPackageName());
        args.put("Get File PATH: " + ctx.getFilesDir().getAbsolutePath());
        args.put("Phone Brand: " + Build.BRAND);
        // SUPPORTED_ABIS exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            args.put("Supported ABIS: " + Arrays.toString(Build.SUPPORTED_ABIS));
        try {
            args.put("APK VERSION :" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        args.put("APPLICATION DATA DIR: " + ctx.getApplicationInfo().dataDir);
        args.put("Public Source Dir :" + ctx.getApplicationInfo().sourceDir);
        args.put("REPORTE: {ERROR}");
        args.put("TYPE APP: {TYPE}");

        return args.toString();
    }
}
