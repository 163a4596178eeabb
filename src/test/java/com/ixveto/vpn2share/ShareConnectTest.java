/*
 * Exercises sharing and connecting end to end through Host, checking real sockets and child
 * processes as well as labels. Helpers pick free ports, test whether a port accepts connections
 * and look for the app's executables among this JVM's descendant processes. The static TalmeZa
 * SOCKS server is stopped after every test. The last tests call Searcher, NetworkSpace and CIDRIP
 * directly.
 */
package com.ixveto.vpn2share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.RouteInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixveto.vpn2share.host.Host;
import com.ixveto.vpn2share.host.ShadowVpnBuilder;
import com.ixveto.vpn2share.servicios.Servidor;
import com.ixveto.vpn2share.servicios.ServidorVPN;
import com.ixveto.vpn2share.temp.CIDRIP;
import com.ixveto.vpn2share.temp.NetworkSpace;
import com.ixveto.vpn2share.temp.SearchIP;
import com.ixveto.vpn2share.temp.Searcher;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import talmeZa.TalmeZa;

/** Sharing, connecting and finding the server, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShareConnectTest {
    private final Host host = new Host();

    @After
    public void close() {
        host.close();
        TalmeZa.stopserver();
    }

    /**
     * Binds port 0 so that the system picks an unused port, then closes the socket and returns the
     * number for the caller to bind.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean listening(int port) {
        // A completed TCP connect to loopback means something accepts on the port; any IOException
        // counts as not listening.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean running(String executable) {
        // Matches any descendant of this JVM whose command path ends with the name, which covers
        // executables the app starts as child processes; a process with no known command never
        // matches.
        return ProcessHandle.current().descendants()
                .anyMatch(p -> p.info().command().orElse("").endsWith(executable));
    }

    /** Starts the SOCKS server as another phone would; returns once it listens. */
    private int startSocksServer() throws Exception {
        int port = freePort();
        // startserver runs on its own thread, and readiness is detected by polling connects for up
        // to 5 s.
        new Thread(() -> TalmeZa.startserver(String.valueOf(port))).start();
        assertTrue(host.await(() -> listening(port), 5000));
        return port;
    }

    @Test
    public void shareRefusesBadPortsThenServesSocksAndUdpgwUntilStopped() throws Exception {
        MainActivity activity = host.launch();
        EditText port = activity.findViewById(R.id.sport);
        TextView share = activity.findViewById(R.id.sserver);
        // Each bad port must leave the button at START SHARING and show its toast; "http" yields
        // the text of Java's NumberFormatException for that string.
        String[][] refused = {{"", "Please set port"}, {"80", "Port must be 1024 or higher"},
                {"http", "For input string: \"http\""}};
        for (String[] bad : refused) {
            port.setText(bad[0]);
            share.performClick();
            host.pump();
            assertEquals(bad[1], ShadowToast.getTextOfLatestToast());
            assertEquals("START SHARING", share.getText().toString());
        }
        assertFalse(Servidor.ServiceRunning);

        int socksPort = freePort();
        port.setText(String.valueOf(socksPort));
        share.performClick();
        host.pump();
        assertEquals("STOP SHARING", share.getText().toString());
        Notification notification = shadowOf(host.services.values().iterator().next().get()).getLastForegroundNotification();
        assertEquals("vpn2share V1.0 Listen: " + socksPort, notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(host.await(() -> listening(socksPort) && listening(7300), 5000));
        assertTrue(running("libudp.so"));

        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket("127.0.0.1", socksPort)) {
            new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    peer.getOutputStream().write(peer.getInputStream().read());
                } catch (IOException ignored) {
                }
            }).start();
            client.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] reply = new byte[10];
            client.getOutputStream().write(new byte[] {5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1,
                    (byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort(), 42});
            in.readFully(reply, 0, 2);
            assertArrayEquals(new byte[] {5, 0}, new byte[] {reply[0], reply[1]});
            // The CONNECT reply is 10 bytes for an IPv4 bind address: version, status, reserved
            // byte, address type, four address bytes and two port bytes; status 0 means success.
            in.readFully(reply);
            assertEquals(0, reply[1]);
            // The echo peer writes back the one byte it reads, so 42 arriving proves that data
            // crossed the proxy both ways.
            assertEquals(42, in.read());
        }

        share.performClick();
        host.pump();
        assertEquals("START SHARING", share.getText().toString());
        assertFalse(Servidor.ServiceRunning);
        // Stopping must close the SOCKS port and end the UDP gateway process, not only reset the
        // flag and the label.
        assertTrue(host.await(() -> !listening(socksPort) && !running("libudp.so"), 5000));
    }

    @Test
    public void connectRefusesBadIpThenRoutesThroughTheServerUntilDisconnected() throws Exception {
        int socksPort = startSocksServer();
        MainActivity activity = host.launch();
        EditText ip = activity.findViewById(R.id.cip);
        TextView connect = activity.findViewById(R.id.accion);
        TextView status = activity.findViewById(R.id.cstatus);
        EditText port = activity.findViewById(R.id.cport);
        port.setText(String.valueOf(socksPort));
        // The IP has only three parts, so the toast carries the app's validation message; the next
        // attempt uses a valid IP but a port nothing listens on.
        ip.setText("1.2.3");
        connect.performClick();
        assertTrue(host.await(() -> "Cannot connect to the server Not valid IP addres".equals(ShadowToast.getTextOfLatestToast()), 5000));
        ip.setText("127.0.0.1");
        port.setText(String.valueOf(freePort()));
        connect.performClick();
        assertTrue(host.await(() -> "Cannot connect to the server Connection refused".equals(ShadowToast.getTextOfLatestToast()), 5000));

        port.setText(String.valueOf(socksPort));
        connect.performClick();
        assertTrue(host.await(() -> ServidorVPN.IsRunning && running("libtun2socks.so"), 5000));
        assertEquals("CONNECTED", status.getText().toString());
        assertEquals("DISCONNECT", connect.getText().toString());
        for (String address : new String[] {"127.0.0.1", "10.1.2.3", "172.20.0.1", "192.168.4.4", "1.1.1.1"}) {
            boolean routed = false;
            for (RouteInfo route : ShadowVpnBuilder.routes)
                routed |= route.getDestination().contains(InetAddress.getByName(address));
            assertEquals(address, address.equals("1.1.1.1"), routed);
        }

        // The DNS gateway forwards to the local upstream that the build's setting names.
        try (DatagramSocket upstream = new DatagramSocket(5353, InetAddress.getLoopbackAddress());
             DatagramSocket client = new DatagramSocket()) {
            upstream.setSoTimeout(500);
            client.setSoTimeout(500);
            DatagramPacket answer = new DatagramPacket(new byte[16], 16);
            // Retries up to 20 times because the gateway may not be listening yet; the first
            // answer byte starts at 0 and becomes 9 only when the altered reply from upstream has
            // come back through the gateway.
            for (int tries = 0; answer.getData()[0] != 9 && tries < 20; tries++) {
                client.send(new DatagramPacket(new byte[] {1, 2, 3}, 3, new InetSocketAddress("127.0.0.1", 8395)));
                try {
                    DatagramPacket received = new DatagramPacket(new byte[16], 16);
                    upstream.receive(received);
                    received.getData()[0] = 9;
                    upstream.send(received);
                    client.receive(answer);
                } catch (SocketTimeoutException notYet) {
                }
            }
            assertEquals(9, answer.getData()[0]);
        }

        connect.performClick();
        host.pump();
        // The label changes at once on the click, while the status waits until the tunnel has shut
        // down.
        assertEquals("DISCONNECTING...", connect.getText().toString());
        assertTrue(host.await(() -> "DISCONNECTED".equals(status.getText().toString()), 5000));
        assertEquals("CONNECT", connect.getText().toString());
        assertTrue(host.await(() -> !ServidorVPN.IsRunning && !running("libtun2socks.so"), 5000));
    }

    @Test
    public void tunnelAndUdpGatewayThatLogMuchStillRunToTheirEnd() throws Exception {
        Thread tunnel = new Thread(() -> {
            try {
                // The command writes 1,000,000 bytes to stderr, and the thread must end within 5
                // s, so the run has to keep consuming that output rather than stall on it.
                binario.RunTun2Socks(RuntimeEnvironment.getApplication(), new ArrayList<>(
                        Arrays.asList("sh", "-c", "exec head -c 1000000 /dev/zero >&2")));
            } catch (Exception ignored) {
            }
        });
        tunnel.start();
        tunnel.join(5000);
        boolean ended = !tunnel.isAlive();
        // Stopped before the assertion, so a failure does not leave the process running.
        binario.StopTun2Socks();
        assertTrue(ended);

        File gateway = File.createTempFile("udpgw", ".sh");
        File done = new File(gateway.getPath() + ".done");
        Files.write(gateway.toPath(), ("head -c 1000000 /dev/zero >&2\ntouch " + done + "\n").getBytes());
        // The command string runs the temporary script through sh; the script writes 1,000,000
        // bytes to stderr and then creates the .done file, which shows it ran to its end.
        binario.UdpDir = "sh " + gateway.getPath();
        binario.startUDP(RuntimeEnvironment.getApplication(), true);
        ended = host.await(done::exists, 5000);
        binario.startUDP(RuntimeEnvironment.getApplication(), false);
        gateway.delete();
        // delete() is true only if the .done file existed, so this also fails when the script
        // never got that far.
        assertTrue(ended && done.delete());
    }

    @Test
    public void searcherFindsTheServerOnlyWhereItAnswers() throws Exception {
        int socksPort = startSocksServer();
        // found and ipServer are static and shared by every Searcher; after this constructor the
        // test expects found to stay false until a probe succeeds.
        new SearchIP(null, null, "0");
        new Searcher("127.0.0.1", freePort()).run();
        assertFalse(SearchIP.found);
        new Searcher("127.0.0.1", socksPort).run();
        assertTrue(SearchIP.found);
        assertEquals("127.0.0.1", SearchIP.ipServer);
    }

    @Test
    public void networkSpaceKeepsIncludedBlocksLessExcludedOnesLongerPrefixWinning() {
        NetworkSpace space = new NetworkSpace();
        space.addIP(new CIDRIP("0.0.0.0", 0), true);
        space.addIP(new CIDRIP("10.0.0.0", 8), false);
        space.addIP(new CIDRIP("10.1.0.0", 16), true);
        space.addIP(new CIDRIP("8.8.8.8", 32), true);
        space.addIP(new CIDRIP("8.8.8.8", 32), false);
        long covered = 0;
        for (NetworkSpace.ipAddress block : space.getPositiveIPList())
            covered += 1L << (32 - block.networkMask);
        String routes = routesOf(space);
        assertEquals((1L << 32) - (1L << 24) + (1L << 16) - 1, covered);
        assertTrue(routes, routes.contains("10.1.0.0/16 ") && routes.contains("8.8.8.9/32 "));
        assertFalse(routes, routes.contains("8.8.8.8/"));
        space = new NetworkSpace();
        space.addIP(new CIDRIP("0.0.0.0", 1), true);
        space.addIP(new CIDRIP("10.0.0.0", 8), true);
        // An included /8 inside an included /1 adds nothing, because the halves merge back at each
        // level into the single /1.
        assertEquals("0.0.0.0/1 ", routesOf(space));
    }

    private static String routesOf(NetworkSpace space) {
        String routes = "";
        for (NetworkSpace.ipAddress block : space.getPositiveIPList())
            routes += block.getIPv4Address() + "/" + block.networkMask + " ";
        return routes;
    }

    @Test
    public void cidrMasksGiveTheirPrefixAndNormaliseClearsHostBits() {
        assertEquals("10.0.0.0/16", new CIDRIP("10.0.0.0", "255.255.0.0").toString());
        assertEquals("10.0.0.0/32", new CIDRIP("10.0.0.0", "255.0.255.0").toString());
        CIDRIP host = new CIDRIP("192.168.7.9", 20);
        // Under a /20 mask the host bits 7.9 are cleared and normalise returns true because it
        // changed the address; the second call changes nothing and returns false.
        assertTrue(host.normalise());
        assertEquals("192.168.0.0/20", host.toString());
        assertFalse(host.normalise());
        assertNotEquals(0, new CIDRIP("255.255.255.255", 32).getInt());
    }
}
