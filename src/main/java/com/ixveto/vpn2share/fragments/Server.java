/*
 * Server tab that starts and stops the Servidor service on a port held in ConfigurationServer,
 * refusing while the VPN service runs. It lists the device's IPv4 addresses so clients know where
 * to connect. Every failure and every user stop is posted as a MessageEvent with code 1, which
 * this fragment's own handler receives to reset its views and stop the service. Because of that,
 * TryingStartService can mark the tab as running first and rely on the code 1 event to undo it.
 */
package com.ixveto.vpn2share.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixveto.vpn2share.R;
import com.ixveto.vpn2share.adsmanager;
import com.ixveto.vpn2share.servicios.Servidor;
import com.ixveto.vpn2share.servicios.ServidorVPN;
import com.ixveto.vpn2share.temp.ConfigurationServer;
import com.ixveto.vpn2share.temp.MessageEvent;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Server extends Fragment implements View.OnClickListener {

    private ImageButton imgB;
    private EditText port;
    private TextView datos;
    private Button server;
    public static ConfigurationServer confserver;
    /**
     * Tracks this fragment's button state, not the service itself; it is set at the start of
     * TryingStartService and cleared only by FalloDesconexion.
     */
    private boolean isRunning=false;

    public Server() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_server, container, false);

        new adsmanager(getContext(), view, getActivity()).CargarAdview();
        SetViews(view);
        confserver = new ConfigurationServer(getContext(), "ServerCNFG");
        SetConfig();
        // Restores the running look when the service already runs; passing true keeps
        // TryingStartService from starting it a second time.
        if(Servidor.ServiceRunning==true)
            TryingStartService(Servidor.ServiceRunning);
        return view;
    }

    private void SetViews(View view) {
        imgB = view.findViewById(R.id.sreload);
        imgB.setOnClickListener(this);
        datos = view.findViewById(R.id.sdatos);
        port = view.findViewById(R.id.sport);
        server = view.findViewById(R.id.sserver);
        server.setOnClickListener(this);
        // Runs before SetConfig fills the port field and passes the raw text with no ':' prefix,
        // unlike the reload button.
        LoadInterfacesIP(port.getText().toString());
    }

    private void SetConfig(){
        port.setText(confserver.PortSTR);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.code == 1)
            FalloDesconexion(event.message);
    }

    /**
     * Lists the IPv4 addresses of the non-loopback interfaces.
     * @param portStr
     */
    private void LoadInterfacesIP(String portStr) {
        String nombres = "";

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nic = en.nextElement();
                if (nic.isLoopback()) continue;
                for (Enumeration<InetAddress> enumIpAddr = nic.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    String address = enumIpAddr.nextElement().getHostAddress();
                    Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
                    Matcher matcher = pattern.matcher(address);

                    if (matcher.find())
                        nombres += "Iface: " + nic.getDisplayName() + " IP:" + address + portStr + "\n";
                }
            }

            // Runs after all interfaces are read; if listing throws SocketException, the text view
            // keeps its previous contents.
            datos.setText(nombres);

        } catch (SocketException ss) {
            ss.printStackTrace();
        }

    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte is masked to 0 to 255, then split into high and low nibbles, giving two uppercase
     * hex digits; {0x0A, (byte) 0xFF} yields "0AFF", since 0xFF gives 15 and 15, both 'F'.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach this fragment only while it is started; code 1 events posted while stopped
        // are lost to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==imgB.getId())
            LoadInterfacesIP(port.getText().toString().isEmpty() ? "" : ":" + port.getText().toString());

        if(v.getId()==server.getId()) {

            if (ServidorVPN.IsRunning) {
                Toast.makeText(getContext(), "Please Stop VPN service", Toast.LENGTH_LONG).show();
                return;
            }

            if (isRunning == false)
                TryingStartService(Servidor.ServiceRunning);
            else
                EventBus.getDefault().post(new MessageEvent("", 1));
        }
    }

    private void TryingStartService(boolean servicio) {
        isRunning=true;
        server.setText(getString(R.string.StopS));
        String portStr = port.getText().toString();
        if (portStr.equals("")) {
            // Posted from the main thread to a MAIN-mode subscriber, this reaches FalloDesconexion
            // right away, undoing the isRunning and button change made above.
            EventBus.getDefault().post(new MessageEvent(getString(R.string.wempty), 1));
            return;
        }

        try {
            // Ports below 1024 are rejected, so "80" posts the wthan message while "8080" passes.
            // Non-numeric text throws NumberFormatException, which the catch below posts as a code
            // 1 event with the exception message.
            if (Integer.valueOf(portStr) < 1024) {
                EventBus.getDefault().post(new MessageEvent(getString(R.string.wthan), 1));
                return;
            }

            port.setEnabled(false);
            // The accepted port goes into the shared configuration, and onPause saves it.
            confserver.PortSTR = portStr;

            if (servicio == false) {
                Intent intent = new Intent(getContext(), Servidor.class);
                getActivity().startService(intent);
            }
        } catch (Exception e){
            EventBus.getDefault().post(new MessageEvent(e.getMessage(), 1));
        }

    }

    private void FalloDesconexion(String errorMsg) {
        if (!errorMsg.equals(""))
            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();

        isRunning=false;
        server.setText(getString(R.string.StartS));
        port.setEnabled(true);
        // stopService is called whether or not the service is running, so this handler also serves
        // as the failure path before any start.
        getActivity().stopService(new Intent(getContext(), Servidor.class));
    }

    @Override
    public void onPause() {
        confserver.PortSTR=port.getText().toString();
        confserver.SavePreferences();
        super.onPause();
    }
}
