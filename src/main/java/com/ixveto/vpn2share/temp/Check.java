/*
 * Stores the chosen IP and port in the shared Client.confclient, then shows a blocking progress
 * dialog while a background check runs. The check rejects text that is not four dotted digit
 * groups and then calls TalmeZa.checkconn with "ip:port". A non-empty returned string counts as an
 * error. When it finishes, it posts a MessageEvent with code 0 and the error text, or code 4 on
 * success.
 */
package com.ixveto.vpn2share.temp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ixveto.vpn2share.fragments.Client;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import talmeZa.TalmeZa;

public class Check extends AsyncTask{
    ProgressDialog cargando;
    private String SmsError="";
    private boolean existError=false;
    private Activity ctx;
    public Check(Activity ctx,String Port, String IP){
        this.ctx=ctx;
        // These are written when the task is constructed, before execute, so doInBackground reads
        // the values passed here.
        Client.confclient.PortSTR =Port;
        Client.confclient.IPADDR =IP;

    }

    @Override
    protected void onPreExecute() {
        // Showing progress dialog
        cargando = new ProgressDialog(ctx);
        cargando.setIndeterminate(true);
        cargando.setCancelable(false);
        cargando.setTitle("Wait");
        cargando.setMessage("Connecting...");
        cargando.show();
        super.onPreExecute();
    }

    public static boolean found=false;
    @Override
    protected Object doInBackground(Object[] objects) {
        Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
        if (!pattern.matcher(Client.confclient.IPADDR).matches()) {
            existError=true;
            SmsError="Not valid IP addres";
            return null;
        }
        this.SmsError= TalmeZa.checkconn((Client.confclient.IPADDR+":"+Client.confclient.PortSTR),"","",false);
        // The check treats an empty string from checkconn as success and any other text as the
        // failure reason shown to the user.
        if (!this.SmsError.equals("")) this.existError=true;
        return null;
    }


    @Override
    protected void onPostExecute(Object o) {
        // Dismissing is skipped once the activity is destroyed or the dialog is gone.
        if (!ctx.isDestroyed() && cargando!=null && cargando.isShowing())
            cargando.dismiss();
        if (existError){
             EventBus.getDefault().post(new MessageEvent("Cannot connect to the server "+SmsError,0));
        }
        else{
            EventBus.getDefault().post(new MessageEvent("",4));
        }
        super.onPostExecute(o);

    }

}
