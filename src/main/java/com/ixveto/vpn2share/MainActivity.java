/*
 * Hosts the app's tabbed screen and its ad and menu wiring. On creation it sets up the toolbar,
 * the tabs through SectionAdapter and the ViewPager, the native binary paths in binario, and an
 * interstitial load through adsmanager. isShow and AdsInter are shared with adsmanager: an
 * interstitial that finishes loading while this activity is not in the foreground is parked in
 * AdsInter and shown on the next onResume. The options menu opens external pages, a terms dialog
 * or a share chooser.
 */
package com.ixveto.vpn2share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.ixveto.vpn2share.servicios.Servidor;
import com.ixveto.vpn2share.servicios.ServidorVPN;
import com.ixveto.vpn2share.temp.dialogo;

public class MainActivity extends AppCompatActivity {
    /**
     * True only between onResume and onPause; adsmanager reads it to decide whether a freshly
     * loaded interstitial can be shown at once or must wait.
     */
    public  static boolean isShow = false;
    public static Activity actividad;
    private SectionAdapter mSectionsPagerAdapter;
    /**
     * Holds a loaded interstitial that could not be shown because the activity was paused;
     * onResume shows it and nulls it so it appears once.
     */
    public static InterstitialAd AdsInter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        new dialogo(this, this).MostrarMensaje();
        SetTabs();

        //No extraer si esta funcionando
        if (!ServidorVPN.IsRunning && !Servidor.ServiceRunning) {
            // Path setup runs only when neither the VPN service nor the server service reports
            // running; a failure only produces a toast and creation continues.
            try {
                // Sets binario.Tun2SocksDir and binario.UdpDir from the native library directory.
                // Later process launches build their commands from these paths.
                binario.ExtraerEjecutables(MainActivity.this);
            } catch (Exception e) {
                Toast.makeText(this, "Failed prepare Binary", Toast.LENGTH_LONG).show();
            }
        }

        // Static reference to the most recently created instance, for use outside this class,
        // cleared when it is destroyed.
        actividad=this;
        // Runs after actividad is set; the ad manager takes this activity to post its ad callbacks
        // onto the UI thread.
        new adsmanager(this, this).CargarIntersitial();

    }

    private void SetTabs(){
        mSectionsPagerAdapter = new SectionAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // The two listeners keep swipes and tab taps in sync in both directions; without either,
        // one control would stop following the other.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

    }

    private void ShowTOS(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("TOS and EULA");
        builder.setMessage(this.getString(R.string.politics));
        builder.setPositiveButton("OK",null);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    private void LanzarURL(String Url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Url));
        startActivity(browserIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();



        if (id == R.id.oblog) {
            LanzarURL("https://www.tools-blog.example/");
        }

        if (id == R.id.tg) {
            LanzarURL("https://chat.example/joinchat/example-group");
        }

        if (id == R.id.youtube) {
            LanzarURL("https://video.example/channel/example-channel");
        }

        if (id == R.id.license) {
            ShowTOS();
        }

        if (id == R.id.pblog) {
            LanzarURL("https://partner-blog.example/");
        }

        if (id == R.id.badvpn) {
            LanzarURL("https://video.example/watch?v=example-video");
        }

        if (id == R.id.share) {
            String shareText = "You need share VPN connection and not root? :(, download vpn2share share VPN without root https://play.google.com/store/apps/details?id="+getPackageName();
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, " Share the app ");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(intent, "SocksIP Tunnel"));
        }

        // Every id is tested separately and none returns early, so each handled item still falls
        // through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        isShow=false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isShow = true;
        // Shows a parked interstitial from adsmanager and clears the field so a later resume does
        // not show it again.
        if(AdsInter!=null){
            AdsInter.show();
            AdsInter=null;
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        actividad=null;
        super.onDestroy();
    }
}
