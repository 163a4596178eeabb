/*
 * Holds an IPv4 address with a prefix length, built from either a dotted mask or a length, and can
 * clear the host bits. getInt turns a dotted quad into an unsigned 32-bit value held in a long,
 * which both the mask parsing and normalise use.
 */
package com.ixveto.vpn2share.temp;

import java.util.Locale;

public class CIDRIP {
    public CIDRIP(String ip, String mask) {
        mIp = ip;
        long m = getInt(mask);
        m += 0x100000000L;

        int cidrLen = 0;
        while ((m & 1) == 0) {
            cidrLen++;
            m >>= 1;
        }
        // What is left must be all ones, so any mask whose one bits are not contiguous fails this
        // test.
        if (m != (0x1ffffffffL >> cidrLen)) {
            len = 32;   // invalid mask so force /32
        } else {
            len = 32 - cidrLen;
        }
    }

    public CIDRIP(String ip, int len) {
        this.len = len;
        mIp = ip;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    /**
     * Clears the host bits after the first len bits; returns true if the IP changed
     */
    public boolean normalise() {
        long addr = getInt(mIp);

        long mask = 0xffffffffL << (32 - len);
        long net_addr = addr & mask;

        if (net_addr != addr) {
            mIp = String.format(Locale.US, "%d.%d.%d.%d",
                    (net_addr & 0xff000000) >> 24,
                    (net_addr & 0x00ff0000) >> 16,
                    (net_addr & 0x0000ff00) >> 8,
                    (net_addr & 0x000000ff) >> 0
            );
            return true;
        }
        return false;
    }

    int len;
    String mIp;

    static long getInt(String ipOrDvHex) {
        String[] b = ipOrDvHex.split("\\.");
        long ip = 0;
        int i = 0;

        // The first octet is parsed as a long so that values of 128 and above do not turn the
        // shifted result negative. The lower octets fit in an int after their shift.
        ip += (Long.parseLong(b[i++])) << 24;
        ip += (Integer.parseInt(b[i++])) << 16;
        ip += (Integer.parseInt(b[i++])) << 8;
        ip += (Integer.parseInt(b[i++]));


        return ip;
    }
    public long getInt() {
        return getInt(mIp);
    }
}
