/*
 * Checks for an app update and shows a notice. MostrarMensaje creates the dialog builder and, only
 * when no message was set, starts a thread that reads the installed versionCode and downloads a
 * JSON array over HTTPS. If the array's version is higher, it shows a non-cancelable dialog on the
 * UI thread with the remote message and a button that opens the link. SetMensaje returns this for
 * chaining. MostarDialogo reuses the builder made in MostrarMensaje, so that call must come first.
 */
package com.ixveto.vpn2share.temp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

public class dialogo {
    private Context ctx;
    private String mensaje="";
    private AlertDialog.Builder mAlertdialog;
    private Activity actividad;
    public dialogo(@NonNull Context ctx,Activity actividad){
        this.ctx=ctx;
        this.actividad=actividad;
    }

    public dialogo SetMensaje(String mensaje){
        this.mensaje=mensaje;
        return this;
    }
    public void MostrarMensaje(){
        mAlertdialog = new AlertDialog.Builder(ctx);
        // A non-empty message set through SetMensaje makes this method only create the builder and
        // skip the update check.
        if (mensaje.equals(""))
        {
        mAlertdialog.setCancelable(false);
        ExecutionThread();
        }
    }

    private void ExecutionThread() {
        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                // This stays 0 if the package lookup fails, so any positive remote version then
                // triggers the dialog.
                int AppVersion=0;
                try {
                    AppVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    URL url=new URL("https://updates.example/update.php?share=true");
                    HttpsURLConnection httpsURLConnection=(HttpsURLConnection)url.openConnection();
                    ByteArrayOutputStream Bs=new ByteArrayOutputStream();
                    byte[] bytes=new byte[2048];
                    int leidos;
                    InputStream inputStream=httpsURLConnection.getInputStream();
                    // The body is copied in chunks of up to 2048 bytes until read returns -1.
                    while ((leidos=inputStream.read(bytes,0,bytes.length))!=-1){
                        Bs.write(bytes,0,leidos);
                    }
                    inputStream.close();
                    httpsURLConnection.disconnect();
                    // response is an array: [message, link, version]
                    JSONArray jsonArray=new JSONArray(Bs.toString());
                    // Index 2 must be an integer and indexes 0 and 1 strings, or an exception ends
                    // the check silently.
                    int VersionGet=jsonArray.getInt(2);
                    final String mensaje=jsonArray.getString(0);
                    final String link=jsonArray.getString(1);
                    // The dialog is built on the main thread through runOnUiThread because this
                    // code runs on a worker thread.
                    if (VersionGet>AppVersion)  actividad.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MostarDialogo(mensaje,link);
                        }
                    });
                } catch (Exception e) {

                }
            }
        });
        thread.start();
    }
    private void MostarDialogo(String mensaje,final String link){
        mAlertdialog.setMessage(mensaje);
        // The button is the dialog's only one, and tapping it opens the link with ACTION_VIEW,
        // typically in a browser.
        mAlertdialog.setPositiveButton("Ok,Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                actividad.startActivity(browserIntent);
            }
        });
        mAlertdialog.show();
    }
}
