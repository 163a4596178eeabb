/*
 * Scans the local /24 for a server on the given port. It takes the broadcast address of the first
 * non-loopback interface that has one and swaps its last octet for 0 through 255. For each
 * candidate it starts a Searcher thread in a shared ThreadGroup, waiting for each batch of
 * MaxExecution threads to finish. The loop stops early once the static found flag is true.
 * Afterwards it either writes the static ipServer into the EditText or posts a code 0 MessageEvent
 * with the failure text.
 */
package com.ixveto.vpn2share.temp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.greenrobot.eventbus.EventBus;

public class SearchIP extends AsyncTask {
    ProgressDialog cargando;
    private String ErrMSG="";
    private Activity ctx;
    private String port;
    private EditText edt;
    public SearchIP(Activity ctx,EditText edt,String port){
        this.ctx=ctx;
        this.edt=edt;
        this.port=port;
        // These statics are shared across instances, so they are reset here so that a previous
        // scan's result cannot end this one immediately.
        found=false;
        ipServer="";
    }

    @Override
    protected void onPreExecute() {
        // Showing progress dialog
        cargando = new ProgressDialog(ctx);
        cargando.setIndeterminate(true);
        cargando.setCancelable(false);
        cargando.setTitle("Searching IP");
        cargando.setMessage("Loading...");
        cargando.show();
        super.onPreExecute();
    }
    int MaxExecution=50;
    public static String ipServer="";
    public static boolean found=false;
    int i;
    @Override
    protected Object doInBackground(Object[] objects) {
        String IPMask=getIPMask();
        if (IPMask==null){
            ErrMSG="Cannot find ip set manual";
        }else {

            ThreadGroup group = new ThreadGroup("check Connections");
            IPMask=IPMask.substring(0,IPMask.lastIndexOf('.')+1)+"[OCTETO]";
            int limiteLote=MaxExecution;
            for (i=0;i<256;i++){
                if (found) {
                    Log.e("TEST","FOUNDED");
                    break;
                }
            String currentIPMASK=IPMask.replace("[OCTETO]",String.valueOf(i));
            // A non-numeric port makes Integer.valueOf throw NumberFormatException here.
            Searcher searcher=new Searcher(currentIPMASK,Integer.valueOf(port));
                (new Thread(group,searcher)).start();
                // wait for the current batch of searchers before starting more
                if (i>=limiteLote){
                    while (group.activeCount()!=0);
                    limiteLote=limiteLote+MaxExecution;
                }
            }
            while (group.activeCount()!=0);
        }
        return null;
    }
    @Override
    protected void onPostExecute(Object o) {
        if (!ctx.isDestroyed()) {
            cargando.dismiss();
        }
        // A missing interface error takes precedence over the not-found message. The field is
        // filled in only when found is true.
        if(!ErrMSG.equals(""))
        EventBus.getDefault().post(new MessageEvent(ErrMSG,0));
        else if (!found)
            EventBus.getDefault().post(new MessageEvent("Server not found set manually",0));
        else{
            edt.setText(ipServer);
            super.onPostExecute(o);
        }

    }

    /**
     * Returns the broadcast address of the first non-loopback interface address that has one, so
     * IPv6 addresses, whose broadcast is null, are skipped. It returns null if none is found or if
     * enumeration throws SocketException.
     */
    private String getIPMask() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isLoopback())
                    continue;
                for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {

                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    if (broadcast == null)
                        continue;
                    return broadcast.getHostAddress();
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }
}
