// Stand-in for the VPN device, which Robolectric has none of: establish() hands back a real
// descriptor (on /dev/null) and keeps the routes the app asked for, as the system would apply them.
// The String forms parse their address here, as Robolectric's JDK lacks libcore's parser.
package com.ixveto.vpn2share.host;

import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The routes of the last tunnel established. */
    public static List<RouteInfo> routes = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    private static InetAddress parse(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + address);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder.addAddress(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder.addRoute(parse(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder.addDnsServer(parse(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        routes = new ArrayList<>(builder.routes());
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
