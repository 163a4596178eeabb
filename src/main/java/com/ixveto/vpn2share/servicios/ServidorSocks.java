/*
 * Starts or stops both server parts together: the TalmeZa server on a new thread, and the UDP side
 * through binario.startUDP, called with true to start and false to stop.
 */
package com.ixveto.vpn2share.servicios;

import android.content.Context;

import com.ixveto.vpn2share.binario;

import java.io.IOException;

import talmeZa.TalmeZa;

public class ServidorSocks {

    private Context ctx;

    public ServidorSocks(Context context){
        this.ctx =context;
    }

    public void Iniciarservidor(String port){

        // A separate thread keeps the caller, Servidor.onStartCommand, from waiting on
        // startserver.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TalmeZa.startserver(port);
            }
        }).start();
        try {
            binario.startUDP(ctx,true);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    public void PararServidor(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                TalmeZa.stopserver();
            }
        }).start();
        try {
            binario.startUDP(ctx,false);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
