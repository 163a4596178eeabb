/*
 * Client-side VPN service that builds a TUN interface and passes its traffic to the SOCKS server
 * named in Client.confclient through a tun2socks binary. onStartCommand adds addresses and routes,
 * establishes the interface, and launches tun2socks and the DNS gateway on a background thread. It
 * then shows a foreground notification and takes a wake lock. The tun file descriptor reaches
 * tun2socks over a filesystem unix socket, and that handoff is retried. onDestroy closes the
 * interface, stops tun2socks and the DNS gateway, and posts MessageEvents. The static IsRunning
 * and server fields expose the running state and instance.
 */
package com.ixveto.vpn2share.servicios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.ixveto.vpn2share.MainActivity;
import com.ixveto.vpn2share.R;
import com.ixveto.vpn2share.binario;
import com.ixveto.vpn2share.fragments.Client;
import com.ixveto.vpn2share.temp.CIDRIP;
import com.ixveto.vpn2share.temp.GoProxy;
import com.ixveto.vpn2share.temp.MessageEvent;
import com.ixveto.vpn2share.temp.NetworkSpace;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import talmeZa.TalmeZa;

public class ServidorVPN extends VpnService{

    private Context ctx;
    /**
     * Tun descriptor returned by establish; closing it in onDestroy tears the interface down.
     */
    private ParcelFileDescriptor pf;
    private Builder builder;
    /**
     * Set after tun2socks is launched; cleared only by onDestroy's delayed thread, about 1.5 s
     * after the stop event with code 3.
     */
    public static boolean IsRunning=false;
    String DEFAULT_CHANNEL_ID;
    public NotificationCompat.Builder mBuilder;
    public NotificationManagerCompat notificationManager;
    private PowerManager.WakeLock wakeLock;
    public static ServidorVPN server;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.e("SERVICE VPN","has started");
        // A fresh VpnService.Builder each start; ctx is read later by the tun2socks threads.
        builder=new Builder();
        ctx =this;
        try {
            // Addresses, DNS servers and routes must be on the builder before establish; establish
            // returns null when the app is not prepared for VPN, and then nothing else starts.
            routeTraffic();
            pf=builder.establish();
            if(pf==null){
                return START_NOT_STICKY;
            }
            // Only below API 21 is TalmeZa configured with a GoProxy wrapping this service.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                TalmeZa.configurarinstancia(new GoProxy(this));
                Toast.makeText(this,"KITKAT",Toast.LENGTH_LONG).show();
            }
            StartTun2Socks(pf);
            IsRunning=true;
            server=this;
            DEFAULT_CHANNEL_ID=getString(R.string.app_name);
            CreateNotification();
            Log.e("SERVICE VPN","SERVICE RUNNING");
            setWakelock();
        }catch (Exception ex){}
        return START_NOT_STICKY;
    }

    private void CreateNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, getString(R.string.app_name), importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mChannel.setDescription("Notification Primary for " + getString(R.string.app_name)); mChannel.setLightColor(Color.BLACK);
            ((NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
        }
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 7, openIntent, 0);
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mBuilder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.transfer).setContentIntent(openPendingIntent)
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.app_name)
                        + " V" + pinfo.versionName + " Connected " + Client.confclient.IPADDR + ":" + Client.confclient.PortSTR)
                .setWhen(0).setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationManager = NotificationManagerCompat.from(this);
        startForeground(777,mBuilder.build());
    }

    private void routeTraffic() {
        builder.setSession(getString(R.string.app_name)).setMtu(1500)
                .addAddress("172.16.0.2",12).addDnsServer("8.8.8.8");
        builder.addDnsServer("8.8.4.4");
        String direcc = Client.confclient.IPADDR;
        Log.e("DIRECCION IP",direcc+":"+Client.confclient.PortSTR);
        // Route everything through the tunnel except private ranges and the SOCKS server itself
        NetworkSpace mNetworkSpace = new NetworkSpace();
        // true entries include a block and false entries exclude it; only the addresses returned
        // by getPositiveIPList become routes.
        mNetworkSpace.addIP(new CIDRIP("8.8.8.8",32),true);
        mNetworkSpace.addIP(new CIDRIP("8.8.4.4",32),true);
        mNetworkSpace.addIP(new CIDRIP("0.0.0.0",0),true);
        mNetworkSpace.addIP(new CIDRIP("10.0.0.0",8),false);
        // Excluding the server's own /32 lets tun2socks reach it over the real network instead of
        // looping back into the tunnel.
        mNetworkSpace.addIP(new CIDRIP(direcc,32),false);
        mNetworkSpace.addIP(new CIDRIP("172.16.0.0",12),false);
        mNetworkSpace.addIP(new CIDRIP("192.168.0.0",16),false);

        for(NetworkSpace.ipAddress addr: mNetworkSpace.getPositiveIPList()) {
            try {
                // addRoute throws IllegalArgumentException for a route it rejects; skipping it
                // lets the remaining routes still be added.
                builder.addRoute(addr.getIPv4Address(), addr.networkMask);
            } catch (IllegalArgumentException ex) {}
        }
    }

    /**
     * Runs on a background thread in this order: start the DNS gateway, start the
     * descriptor-handoff thread, then run tun2socks.
     */
    private void StartTun2Socks(final ParcelFileDescriptor tunInterface) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    binario.ServiceGatewayDNS(ServidorVPN.this,true);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The same path goes to tun2socks as --sock-path, so both sides meet on this
                // socket file.
                final String socks_file_path = new File(ServidorVPN.this.ctx.getFilesDir(), "sock_path").getAbsolutePath();
                // Hand the tun file descriptor to tun2socks over its unix socket, retrying a few times
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each attempt waits 1 s first; failures raise nveces from 0 to 6, and the
                        // seventh failure gives up, so roughly 7 s of retries in all.
                        int nveces=0;
                        while (true) {
                            try {
                                Thread.sleep(1000);
                                // The descriptor travels as ancillary data with the single byte
                                // written; try-with-resources closes the socket after the write.
                                try (LocalSocket localSocket = new LocalSocket()) {
                                    localSocket.connect(new LocalSocketAddress(socks_file_path, LocalSocketAddress.Namespace.FILESYSTEM));
                                    localSocket.setFileDescriptorsForSend(new FileDescriptor[]{tunInterface.getFileDescriptor()});
                                    localSocket.getOutputStream().write(42);
                                }
                                return;
                            }catch (Exception ex){
                                if(nveces>5)
                                    return;
                                nveces++;
                            }
                        }
                    }
                }).start();
                // The first element is the binary path from binario.Tun2SocksDir, followed by its
                // flags.
                ArrayList <String> arrayList =new ArrayList<>();
                arrayList.add(binario.Tun2SocksDir);
                arrayList.add("--netif-ipaddr");
                arrayList.add("172.16.0.1");
                arrayList.add("--socks-server-addr");
                // "IP:port" of the SOCKS server, the same address excluded from the routes.
                arrayList.add(Client.confclient.IPADDR+":"+Client.confclient.PortSTR);
                arrayList.add("--tunmtu");
                arrayList.add("1500");
                arrayList.add("--sock-path");
                arrayList.add(socks_file_path);
                arrayList.add("--dnsgw");
                arrayList.add("172.16.0.2:8395");
                arrayList.add("--udpgw-remote-server-addr");
                arrayList.add("127.0.0.1:7300");
                try{
                    binario.RunTun2Socks(ServidorVPN.this.ctx,arrayList);
                }
                catch (Exception ex){
                }
            }
        }).start();
    }

    private void setWakelock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vpn2ShareVPN::Tag");
            wakeLock.acquire();
        }catch (Exception ex){
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    private void StopTun2Socks(){
        try{
            // Failures are ignored so onDestroy carries on with its remaining cleanup.
            binario.StopTun2Socks();
        }catch (Exception ex){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("SERVICE VPN","CALLME");
        if (pf != null) {
            try {
                pf.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        stopSelf();
        stopForeground(true);
        StopTun2Socks();
        if (wakeLock!=null && wakeLock.isHeld()){
            Log.e("WAKELOCK","is disabled");
            wakeLock.release();
        }
        // Stopping the DNS gateway runs on its own thread so onDestroy does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    binario.ServiceGatewayDNS(ServidorVPN.this,false);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Code 3 is posted at once and code 0 after a 1.5 s sleep, and IsRunning stays true until
        // then.
        EventBus.getDefault().post(new MessageEvent("",3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new MessageEvent("",0));
                IsRunning=false;
            }
        }).start();
    }
}
