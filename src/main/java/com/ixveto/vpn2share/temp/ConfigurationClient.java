/*
 * Adds an IP address to the inherited port setting, both kept in the "ClientCNF" preferences file,
 * and SavePreferences writes both keys.
 */
package com.ixveto.vpn2share.temp;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationClient extends ConfigurationServer{
    public String IPADDR="";
    String TAGIP="TAGIP";
    public ConfigurationClient(Context context) {
        super(context,"ClientCNF");
        // The superclass already opened this same file, so this reassignment yields the same
        // preferences.
        preferences = context.getSharedPreferences(XML_CONFIG, Context.MODE_PRIVATE);
        IPADDR=preferences.getString(TAGIP,"");
    }

    @Override
    public void SavePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(TAGPORT, PortSTR);
        editor.putString(TAGIP, IPADDR);
        editor.apply();
    }
}
