package com.ixveto.vpn2share.temp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * IPv4 blocks that are included in or excluded from the tunnel. Where blocks overlap, the one
 * with the longer prefix wins; on the same block an exclusion wins.
 */
public class NetworkSpace {

    public static class ipAddress {
        final long address;
        public final int networkMask;
        final boolean included;

        ipAddress(long address, int networkMask, boolean included) {
            this.address = address;
            this.networkMask = networkMask;
            this.included = included;
        }

        public String getIPv4Address() {
            return String.format(Locale.US, "%d.%d.%d.%d", (address >> 24) & 0xff,
                    (address >> 16) & 0xff, (address >> 8) & 0xff, address & 0xff);
        }

        boolean contains(ipAddress other) {
            return other.networkMask >= networkMask
                    && (other.address >> (32 - networkMask)) == (address >> (32 - networkMask));
        }
    }

    private final List<ipAddress> blocks = new ArrayList<>();

    public void addIP(CIDRIP ip, boolean include) {
        ip.normalise();
        blocks.add(new ipAddress(ip.getInt(), ip.len, include));
    }

    /**
     * The blocks to route through the tunnel: the included blocks less the excluded ones.
     */
    public Collection<ipAddress> getPositiveIPList() {
        List<ipAddress> result = new ArrayList<>();
        // Address space not covered by any block starts excluded.
        split(new ipAddress(0, 0, false), false, result);
        return result;
    }

    private void split(ipAddress range, boolean included, List<ipAddress> result) {
        boolean inner = false;
        boolean exact = false;
        for (ipAddress block : blocks) {
            if (!range.contains(block))
                continue;
            if (block.networkMask == range.networkMask) {
                included = exact ? included && block.included : block.included;
                exact = true;
            } else {
                inner = true;
            }
        }
        if (!inner) {
            if (included)
                result.add(new ipAddress(range.address, range.networkMask, true));
            return;
        }
        int start = result.size();
        long half = 1L << (31 - range.networkMask);
        split(new ipAddress(range.address, range.networkMask + 1, false), included, result);
        split(new ipAddress(range.address + half, range.networkMask + 1, false), included, result);
        // Two whole halves are the whole range again.
        if (result.size() == start + 2 && result.get(start).networkMask == range.networkMask + 1
                && result.get(start + 1).networkMask == range.networkMask + 1) {
            result.subList(start, start + 2).clear();
            result.add(new ipAddress(range.address, range.networkMask, true));
        }
    }
}
