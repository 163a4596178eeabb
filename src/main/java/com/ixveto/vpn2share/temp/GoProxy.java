/*
 * Lets TalmeZa code exclude sockets from the VPN by calling VpnService.protect on their
 * descriptors.
 */
package com.ixveto.vpn2share.temp;

import android.net.VpnService;

import talmeZa.Lock;

public class GoProxy implements Lock {
    private VpnService ctx;

    public GoProxy(VpnService ctx) {
        this.ctx = ctx;
    }

    @Override
    public void protect(long socket) {
        // The descriptor arrives as a long and is narrowed to the int that protect takes.
        ctx.protect((int)socket);
    }
}
