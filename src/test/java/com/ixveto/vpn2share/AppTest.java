/*
 * Launches MainActivity through Host and checks the visible results of startup and of user
 * actions: tab and button labels, the server tab's address list, fields restored on a later
 * launch, menu intents, the device dump and the hex helper. Each test launches its own activity
 * and closes it afterwards, and Host then destroys any service left running.
 */
package com.ixveto.vpn2share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.ixveto.vpn2share.fragments.Server;
import com.ixveto.vpn2share.host.Host;

import ixveto.com.socksip.AppLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app comes up and its screens and menu work. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Not final, because typedSettingsComeBackOnNextOpen swaps in a new Host for a second launch.
     */
    private Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void launchShowsToolbarTabsAndPages() {
        MainActivity activity = host.launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Client", tabs.getTabAt(0).getText());
        assertEquals("Server", tabs.getTabAt(1).getText());
        assertEquals("CONNECT", ((TextView) activity.findViewById(R.id.accion)).getText().toString());
        assertEquals("START SHARING", ((TextView) activity.findViewById(R.id.sserver)).getText().toString());
        // Seven items: the five link entries plus license and share, all exercised in
        // menuItemsOpenLinksLicenseAndShare.
        assertEquals(7, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
        // Host.launch sets nativeLibraryDir from the native.dir property, so this checks that the
        // tun2socks path is built from that directory.
        assertEquals(System.getProperty("native.dir") + "/libtun2socks.so", binario.Tun2SocksDir);
    }

    @Test
    public void serverTabListsAddressesAndReloadAddsPort() throws Exception {
        MainActivity activity = host.launch();
        TextView list = activity.findViewById(R.id.sdatos);
        ((EditText) activity.findViewById(R.id.sport)).setText("4321");
        activity.findViewById(R.id.sreload).performClick();
        String expected = "";
        // The expected list is rebuilt from the same JDK interface enumeration, one line per
        // non-loopback IPv4 address with the typed port, so it matches whatever this machine has.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(nic.getInetAddresses()))
                if (!nic.isLoopback() && address instanceof Inet4Address)
                    expected += "Iface: " + nic.getDisplayName() + " IP:" + address.getHostAddress() + ":4321\n";
        assertEquals(expected, list.getText().toString());
    }

    @Test
    public void typedSettingsComeBackOnNextOpen() {
        MainActivity activity = host.launch();
        ((EditText) activity.findViewById(R.id.cip)).setText("10.0.0.7");
        ((EditText) activity.findViewById(R.id.cport)).setText("1088");
        ((EditText) activity.findViewById(R.id.sport)).setText("2099");
        // No save action is taken: closing runs pause, stop and destroy, and a fresh Host launches
        // a new activity, so the fields must survive that lifecycle.
        host.close();
        host = new Host();
        activity = host.launch();
        assertEquals("10.0.0.7", ((EditText) activity.findViewById(R.id.cip)).getText().toString());
        assertEquals("1088", ((EditText) activity.findViewById(R.id.cport)).getText().toString());
        assertEquals("2099", ((EditText) activity.findViewById(R.id.sport)).getText().toString());
    }

    @Test
    public void menuItemsOpenLinksLicenseAndShare() {
        MainActivity activity = host.launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        int[] links = {R.id.oblog, R.id.tg, R.id.youtube, R.id.pblog, R.id.badvpn};
        String[] urls = {"https://www.tools-blog.example/", "https://chat.example/joinchat/example-group",
                "https://video.example/channel/example-channel", "https://partner-blog.example/",
                "https://video.example/watch?v=example-video"};
        for (int i = 0; i < links.length; i++) {
            toolbar.getMenu().performIdentifierAction(links[i], 0);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own click started.
            assertEquals(urls[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        toolbar.getMenu().performIdentifierAction(R.id.license, 0);
        ShadowAlertDialog license = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("TOS and EULA", license.getTitle().toString());
        assertEquals(activity.getString(R.string.politics), license.getMessage().toString());
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.ixveto.vpn2share"));
    }

    @Test
    public void dumpListsTheDevice() throws Exception {
        host.launch();
        JSONArray dump = new JSONArray(AppLog.getDump());
        // The dump is a JSON array; the package is expected at index 2 and the version at index 6.
        assertEquals("Package Name: com.ixveto.vpn2share", dump.getString(2));
        assertEquals("APK VERSION :1", dump.getString(6));
    }

    @Test
    public void bytesToHexGivesTwoUppercaseDigitsPerByte() {
        // Every byte becomes two uppercase digits with the leading zero kept: 0x0A gives 0A, 0xFF
        // gives FF and 0 gives 00.
        assertEquals("0AFF00", Server.bytesToHex(new byte[] {0x0A, (byte) 0xFF, 0}));
    }
}
