package com.ixveto.vpn2share;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ixveto.vpn2share.fragments.Client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import talmeZa.TalmeZa;

/**
 * Holds the paths of the bundled executables and the processes started from them. All state is
 * static and shared across the app.
 */
public class binario {

    public static String Tun2SocksDir;
    public  static String UdpDir;

    private static Process procesoTun2Socks;
    private static Process procesoUdp;
    private static ProcessBuilder processBuilder;
    private static String pathToConfig;

    public static void ExtraerEjecutables(Context context) throws IOException {
       SetPaths(context);
    }

    public static void SetPaths(final Context context){
       // API 21 and up get the PIE builds, older devices the nopie builds. Both are read from
       // nativeLibraryDir, so they must be packaged as native libraries under these names.
       if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
            Tun2SocksDir = context.getApplicationInfo().nativeLibraryDir + "/libtun2socks.so";
            UdpDir = context.getApplicationInfo().nativeLibraryDir + "/libudp.so";
        }else{
            Tun2SocksDir = context.getApplicationInfo().nativeLibraryDir + "/libtun2socksnopie.so";
            UdpDir = context.getApplicationInfo().nativeLibraryDir + "/libudpnopie.so";
        }

    }

    public static void StopTun2Socks(){
        if(procesoTun2Socks!=null) {
            procesoTun2Socks.destroy();
        }
    }

    /**
     * Blocks the calling thread until the process exits, reading its output meanwhile so a full
     * pipe never stops it. procesoTun2Socks is replaced on each call, so StopTun2Socks stops only
     * the latest one.
     */
    public static void RunTun2Socks(Context applicationContext, ArrayList<String> argumentos) throws IOException, InterruptedException {
        processBuilder = new ProcessBuilder(argumentos).directory(applicationContext.getFilesDir()).redirectErrorStream(true);
        procesoTun2Socks = processBuilder.start();
        LeerSalida(procesoTun2Socks);
        procesoTun2Socks.waitFor();

    }

    public static void startUDP(Context context, boolean iniciar) throws IOException, InterruptedException {
         // UdpDir must be set by SetPaths first. Otherwise the command string begins with "null".
         final String ShellTarget = UdpDir;

        if (iniciar) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The UDP helper listens on loopback only, port 7300.
                    String shellcmd = ShellTarget + " --listen-addr " + "127.0.0.1:7300";
                    Log.e("DNS DEAMON","SALIDA "+shellcmd);
                    try {
                        procesoUdp = new ProcessBuilder(shellcmd.split(" ")).redirectErrorStream(true).start();
                        LeerSalida(procesoUdp);
                    } catch (IOException e) {
                        Log.e("FAILED START", e.getMessage());
                    }

                }
            }).start();
        } else {
            if(procesoUdp!=null) {
                procesoUdp.destroy();
            }
        }
    }

    /**
     * Reads the process's output until it exits, so a full pipe never stops it.
     */
    private static void LeerSalida(Process process) throws IOException {
        InputStream salida = process.getInputStream();
        byte[] buffer = new byte[4096];
        while (salida.read(buffer) != -1);
    }

    public static void ServiceGatewayDNS(final Context context, boolean iniciar) throws IOException, InterruptedException {

        if (iniciar) {
            new Thread(()->{
                // Listens on all interfaces at port 8395 and forwards to the two upstream
                // resolvers. It runs on its own thread.
                TalmeZa.startdns("0.0.0.0:8395", "8.8.8.8:53", "8.8.4.4:53", "/data/data/com.ixveto.vpn2share/cache/cached.bin");
            }).start();
        } else {
                TalmeZa.stopdns();
        }
    }

    /**
     * Appends a line to the client log view on the UI thread.
     * @param data
     */
    private static void DebugLog(final String data){
        // Requires Client.actividad and Client.log to be non-null.
        Client.actividad.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String valor = Client.log.getText().toString();
                Client.log.setText(valor + "\r\n" + data);
            }
        });
    }
}
