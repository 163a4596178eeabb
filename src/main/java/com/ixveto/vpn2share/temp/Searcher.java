package com.ixveto.vpn2share.temp;

import talmeZa.TalmeZa;

/**
 * Checks one address for the SOCKS server. The first one that answers is stored in SearchIP.
 */
public class Searcher implements Runnable {
    private String ip;
    private int port;

    public Searcher(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void run() {
        // checkconn returns "" when a SOCKS server answers the greeting.
        if (TalmeZa.checkconn(ip + ":" + port, "", "", false).equals("")) {
            synchronized (SearchIP.class) {
                if (!SearchIP.found) {
                    SearchIP.ipServer = ip;
                    SearchIP.found = true;
                }
            }
        }
    }
}
