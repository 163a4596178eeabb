// The host's part, shared by the start and the tests: what Android does around the app and
// Robolectric leaves out. It points nativeLibraryDir at the executables' stand-ins, runs each
// service the app starts, with its intent, and destroys it when the app stops it.
package com.ixveto.vpn2share.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.ixveto.vpn2share.MainActivity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

public class Host {
    public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public ActivityController<MainActivity> activity;

    public MainActivity launch() {
        // The user gave the app VPN consent before, so VpnService.prepare asks nothing.
        ShadowVpnService.setPrepareResult(null);
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        pump();
        return activity.get();
    }

    /** Runs what waits on the main thread, then the services the app stopped and started. */
    public void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null)
                service.destroy();
        }
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf())
                services.remove(name).destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds, for at most the given milliseconds. */
    public boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
    }

    /** Closes the activity and destroys the services still running, as Android does when the app ends. */
    public void close() {
        if (activity != null)
            activity.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        services.clear();
        pump();
    }
}
