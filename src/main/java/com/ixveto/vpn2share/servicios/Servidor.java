/*
 * Runs the SOCKS server side as a foreground Android service, configured through the static
 * Server.confserver. onStartCommand checks that a configuration with a non-empty port exists. It
 * then takes a wake lock, creates a ServidorSocks, sets ServiceRunning and shows the ongoing
 * notification, and only after that starts the server on the port. onDestroy undoes these steps,
 * stopping the server only if one was created.
 */
package com.ixveto.vpn2share.servicios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.ixveto.vpn2share.MainActivity;
import com.ixveto.vpn2share.R;
import com.ixveto.vpn2share.fragments.Server;
import com.ixveto.vpn2share.temp.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class Servidor extends Service {

    /**
     * Static, so it can be read without a reference to the service; true from a successful start
     * until onDestroy.
     */
    public static boolean ServiceRunning=false;
    /**
     * Stays null when a start is rejected, which is why onDestroy checks it before stopping.
     */
    private ServidorSocks ss;
    String DEFAULT_CHANNEL_ID;
    public NotificationCompat.Builder mBuilder;
    public NotificationManagerCompat notificationManager;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // With no configuration nothing is started and no notification is shown; START_NOT_STICKY
        // keeps the system from recreating the service if it is killed.
        if(Server.confserver ==null){
            return Service.START_NOT_STICKY;
        }
        // An empty port is reported through EventBus as a MessageEvent with code 1, and the
        // service stops before any wake lock or server exists.
        if(Server.confserver.PortSTR.equals("")){
            EventBus.getDefault().post(new MessageEvent (getString(R.string.nport),1));
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        // The channel id must be set before CreateNotification uses it, and startForeground runs
        // before the server starts.
        setWakelock();
        ss =new ServidorSocks(Servidor.this);
        ServiceRunning=true;
        DEFAULT_CHANNEL_ID=getString(R.string.app_name);
        CreateNotification();
        ss.Iniciarservidor(Server.confserver.PortSTR);
        return super.onStartCommand(intent, flags, startId);
    }

    private void setWakelock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Acquired without a timeout, so it stays held until onDestroy releases it; if
            // acquiring throws, wakeLock may stay null.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SocksIP::Tag");
            wakeLock.acquire();
        }catch (Exception ex){
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    private void CreateNotification() {
        // Notification channels exist only from API 26; older versions ignore the channel id given
        // to the builder.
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
        // For port "1080" the text reads app name, " V", version name, " Listen: 1080";
        // setOnlyAlertOnce keeps later updates from alerting again.
        mBuilder = new NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
                        .setSmallIcon(R.drawable.server).setContentIntent(openPendingIntent)
                        .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.app_name)
                + " V" + pinfo.versionName + " Listen: " + Server.confserver.PortSTR)
                        .setWhen(0).setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        notificationManager = NotificationManagerCompat.from(this);
        // Notification id 777 ties the service to this notification; tapping it reopens
        // MainActivity.
        startForeground(777,mBuilder.build());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    @Override
    public void onDestroy() {
        // Checking isHeld avoids releasing an unheld lock, which throws for the default
        // reference-counted wake lock.
        if (wakeLock!=null && wakeLock.isHeld()){
            Log.e("WAKELOCK","is disabled");
            wakeLock.release();
        }
        stopForeground(true);
        ServiceRunning=false;
        if(ss!=null){
            ss.PararServidor();
        }
        super.onDestroy();
    }
}
