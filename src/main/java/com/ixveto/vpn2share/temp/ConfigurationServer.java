/*
 * Keeps a port string loaded from a named private SharedPreferences file at construction. Callers
 * change PortSTR and then call SavePreferences, which writes it back asynchronously through apply.
 */
package com.ixveto.vpn2share.temp;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationServer {
    String XML_CONFIG="";
     public String PortSTR="";
    String TAGPORT="PORT";
    SharedPreferences preferences;

    public ConfigurationServer( Context context, String XML_CONFIG) {
        this.XML_CONFIG=XML_CONFIG;
        preferences = context.getSharedPreferences(this.XML_CONFIG, Context.MODE_PRIVATE);
        // Defaults to an empty string when no port has been stored yet.
        PortSTR=preferences.getString(TAGPORT,"");
        this.context=context;
    }
    private Context context;
    public void SavePreferences( ){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TAGPORT, PortSTR);
        editor.apply();
    }
}
