/*
 * Client tab that starts and stops the VPN service ServidorVPN using an IP and port held in
 * ConfigurationClient. The button first gets VPN permission through VpnService.prepare, then
 * either searches for an address with SearchIP when the IP field is empty or runs Check on the
 * typed one. Results arrive as EventBus MessageEvent codes: 0 for failure or disconnection, 3 for
 * disconnecting and 4 for connected. Each code updates the fields and button and starts or stops
 * the service. Static actividad and log are read from other classes, such as binario's logging.
 */
package com.ixveto.vpn2share.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixveto.vpn2share.R;
import com.ixveto.vpn2share.adsmanager;
import com.ixveto.vpn2share.servicios.Servidor;
import com.ixveto.vpn2share.servicios.ServidorVPN;
import com.ixveto.vpn2share.temp.Check;
import com.ixveto.vpn2share.temp.ConfigurationClient;
import com.ixveto.vpn2share.temp.MessageEvent;
import com.ixveto.vpn2share.temp.SearchIP;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Client extends Fragment implements View.OnClickListener {

    EditText cip, cport;
    Button accion;
    TextView status;
    public static ConfigurationClient confclient;
    public static EditText log;

    public static Activity actividad;

    public Client() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        setViews(rootView);
        // The three-argument ads constructor is needed because the banner is placed inside
        // rootView.
        new adsmanager(getContext(), rootView, getActivity()).CargarAdview();
        SetConfig();

        // When the VPN service is already running, this only restores the connected look of the
        // views and does not start the service again.
        if (ServidorVPN.IsRunning == true)
            tryingStartVPN();

        return rootView;
    }

    private void setViews(View view) {

        PackageInfo packageInfo = null;
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        cip = view.findViewById(R.id.cip);
        cport = view.findViewById(R.id.cport);
        accion = view.findViewById(R.id.accion);
        accion.setOnClickListener(this);
        status = view.findViewById(R.id.cstatus);
        actividad=getActivity();

        TextView version = view.findViewById(R.id.textView2);
        version.setText("Version: " + packageInfo.versionName);

    }

    private void SetConfig() {
        confclient = new ConfigurationClient(getContext());
        cip.setText(confclient.IPADDR);
        cport.setText(confclient.PortSTR);
    }

    @Override
    public void onPause() {
        // Field contents are copied back into the shared configuration and saved each time the
        // fragment pauses.
        confclient.PortSTR = cport.getText().toString();
        confclient.IPADDR = cip.getText().toString();
        confclient.SavePreferences();
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        // Codes 0, 3 and 4 belong to this tab; the Server tab handles code 1, so the two share one
        // event type without clashing.
        if (event.code == 0)
            FalloDesconexion(event.message);

        if (event.code == 3)
            mensajeDesconectando();

        if (event.code == 4)
            ConexionEstablecida(ServidorVPN.IsRunning);

    }


    private void ConexionEstablecida(boolean servicio) {
        accion.setText(getString(R.string.clientd));
        status.setText("CONNECTED");
        status.setTextColor(getResources().getColor(R.color.colorPrimary));
        cip.setEnabled(false);
        cport.setEnabled(false);


        // The service is started only when it is not already running, so restoring the views after
        // a restart does not start it twice.
        if (servicio == false) {
            Intent intent = new Intent(getActivity(), ServidorVPN.class);
            getActivity().startService(intent);
        }
    }


    private void mensajeDesconectando() {
        accion.setText("DISCONNECTING...");
        accion.setEnabled(false);
    }

    private void FalloDesconexion(String errorMsg) {
        // An empty message, as on a user stop, skips the toast but still resets the views and
        // stops the service.
        if (!errorMsg.equals(""))
            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();

        cip.setEnabled(true);
        cport.setEnabled(true);
        status.setText(getString(R.string.disconnected));
        status.setTextColor(getContext().getResources().getColor(android.R.color.holo_red_dark));
        accion.setText(getString(R.string.clientc));
        accion.setEnabled(true);
        getContext().stopService(new Intent(getContext(), ServidorVPN.class));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while the fragment is
        // stopped never reach these handlers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (v.getId() == accion.getId()) {

            // The VPN client and the server service cannot run together; this refuses a start or
            // stop while the server runs.
            if (Servidor.ServiceRunning) {
                Toast.makeText(getContext(), "Please stop server...", Toast.LENGTH_LONG).show();
                return;
            }

            // The button's label selects the action: the connect string starts the flow, any other
            // label, such as the disconnect string, stops the service.
            if (((Button) v).getText().toString().equals(getString(R.string.clientc))) {
                // prepare returns an intent only when the user must still grant VPN permission;
                // null means it is already granted, so the result handler is called directly with
                // request 8 and RESULT_OK.
                Intent intent = VpnService.prepare(getContext());
                if (intent != null) {
                    startActivityForResult(intent, 8);
                } else {
                    onActivityResult(8, Activity.RESULT_OK, null);
                }
            } else {
                getActivity().stopService(new Intent(getActivity(), ServidorVPN.class));
                // Besides stopping the service, the running instance's onDestroy is also called
                // directly through the static server field.
                ServidorVPN.server.onDestroy();
            }
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Only an accepted permission dialog proceeds; a cancel leaves the views unchanged.
        if (result == Activity.RESULT_OK)
            tryingStartVPN();

        super.onActivityResult(request, result, data);
    }

    private void tryingStartVPN() {

        if (ServidorVPN.IsRunning == true) {
            ConexionEstablecida(true);
            return;
        }

        String PortStr = cport.getText().toString();


        // An empty port posts code 0 with a message, which this fragment's own handler turns into
        // a toast and a disconnected state.
        if (PortStr.equals("")) {
            EventBus.getDefault().post(new MessageEvent("Please set port", 0));
        } else {

            String cipaddress = cip.getText().toString();
            if (cipaddress.equals("")) {
                // An empty IP field hands the field itself to SearchIP, together with the port.
                new SearchIP(getActivity(), cip, PortStr).execute();
            } else {
                new Check(getActivity(), PortStr, cipaddress).execute();
            }
        }

    }
}
