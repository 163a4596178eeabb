/*
 * Drives MainActivity through Host while local HTTP servers answer the ad probe and the update
 * check, and checks when the banner, the interstitial and the update dialog appear. Ad pacing is
 * read back from the "date" preference, which holds the next time an interstitial is allowed. The
 * static MainActivity.AdsInter is cleared after each test so that one test's interstitial does not
 * reach the next.
 */
package com.ixveto.vpn2share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ixveto.vpn2share.host.Host;
import com.ixveto.vpn2share.host.UpdateServer;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The ads and the update notice, with local servers behind example.com and updates.example. */
@RunWith(RobolectricTestRunner.class)
public class AdsUpdateTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
        // AdsInter is static, so it outlives the activity and must be cleared here.
        MainActivity.AdsInter = null;
    }

    private static long nextAllowed(Context context) {
        // Gives 0 when nothing has been stored.
        return context.getSharedPreferences("intersitial", Context.MODE_PRIVATE).getLong("date", 0);
    }

    @Test
    public void bannerJoinsOnProbeAndInterstitialWaitsForTheForegroundAndTheInterval() throws Exception {
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        probe.createContext("/", exchange -> {
            // Status 200 with length -1 sends no body; the probe only has to succeed.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        probe.start();
        try {
            MainActivity activity = host.launch();
            ViewGroup banner = activity.findViewById(R.id.adsense);
            assertTrue(host.await(() -> banner.getChildCount() == 1, 5000));
            assertTrue(banner.getChildAt(0) instanceof AdView);
        } finally {
            probe.stop(0);
        }
        MainActivity activity = host.activity.get();
        assertEquals("Thank you for support :D", ShadowToast.getTextOfLatestToast());
        // After a shown ad the next allowed time must lie more than 44 minutes ahead, that is 44 *
        // 60 * 1000 = 2,640,000 ms past now.
        assertTrue(nextAllowed(activity) > System.currentTimeMillis() + 44 * 60 * 1000);

        ShadowToast.reset();
        new adsmanager(activity, activity).CargarIntersitial();
        host.pump();
        // With the next allowed time still in the future, loading again must show no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Clearing the time and pausing first makes the load happen in the background: the ad
        // waits in AdsInter and the time stays 0 until resume, which must clear AdsInter and set a
        // new future time.
        activity.getSharedPreferences("intersitial", Context.MODE_PRIVATE).edit().putLong("date", 0).commit();
        host.activity.pause();
        new adsmanager(activity, activity).CargarIntersitial();
        assertTrue(host.await(() -> MainActivity.AdsInter != null, 5000));
        assertEquals(0, nextAllowed(activity));
        host.activity.resume();
        assertNull(MainActivity.AdsInter);
        assertTrue(nextAllowed(activity) > System.currentTimeMillis());
    }

    @Test
    public void updateNoticeShowsOnlyForANewerVersionAndOpensItsLink() throws Exception {
        // Version code 1 is the app's own (AppTest reads APK VERSION :1), so no dialog may appear.
        HttpsServer server = UpdateServer.start("Version 1", "https://updates.example/old", 1);
        try {
            host.launch();
            // Only pumps for 3 s so that the update check can finish; the condition never holds.
            host.await(() -> false, 3000);
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            server.stop(0);
        }
        // Ends the first activity so that the next launch runs against the newer server.
        host.close();
        server = UpdateServer.start("Version 2 is out", "https://updates.example/get", 2);
        try {
            MainActivity activity = host.launch();
            assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != null, 5000));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Version 2 is out", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            assertEquals("https://updates.example/get", shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            server.stop(0);
        }
    }
}
