/*
 * Loads and shows banner and interstitial ads from the mobile ads SDK. CargarAdview polls on a
 * background thread until an HTTP request succeeds, then adds a banner to the view's adsense
 * layout on the UI thread. CargarIntersitial loads an interstitial only when the stored "date"
 * time has passed; once loaded it is shown immediately or parked in MainActivity.AdsInter,
 * depending on MainActivity.isShow. Closing the ad pushes "date" 45 minutes ahead, throttling
 * later loads.
 */
package com.ixveto.vpn2share;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.net.HttpURLConnection;
import java.net.URL;

public class adsmanager {
    private Context ctx;
    private View mirador;
    private Activity actividad;
    private InterstitialAd mInterstitialAd;
    private String ENABLE_ADMOB = "enableAdmob";
    boolean loaded=false;
    private AdView mAdView;

    /**
     * Only this constructor sets mirador, which MostrarAdview searches for the banner container,
     * so banner loading needs an instance built here.
     */
    public adsmanager(Context context, View view, Activity activity) {
        ctx = context;
        mirador = view;
        this.actividad = activity;
    }

    public adsmanager(Context context, Activity activity) {
        actividad=activity;
        this.ctx=context;
    }

    public void CargarAdview() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                int tries = 0;
                // Tries up to 30 times with a one second sleep before each try: tries goes 0 to 1
                // before the first request, and the loop breaks once it reaches 30, about 30
                // seconds in all. Any exception, such as no network, is swallowed and the loop
                // retries; the first 200 response posts the banner to the UI thread and ends the
                // loop.
                while (true) {

                    if (tries == 30)
                        break;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    tries++;

                    try {
                        HttpURLConnection urlc = (HttpURLConnection) (new URL("http://example.com/").openConnection());
                        int code = urlc.getResponseCode();
                        urlc.disconnect();
                        if (code == 200) {
                            actividad.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MostrarAdview();
                                }
                            });
                            break;
                        }
                    } catch (Exception ex) {
                    }


                }
            }
        }).start();


    }

    private void MostrarAdview() {
        ctx.getSharedPreferences("banner", Context.MODE_PRIVATE);

        mAdView = new AdView(ctx);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        // If the layout has no adsense container, no banner is added and no ad is requested.
        LinearLayout linear = mirador.findViewById(R.id.adsense);
        if (linear != null) {
            linear.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
    }


    /**
     * INTERSITIAL
     */
    public void CargarIntersitial() {

        SharedPreferences preferences = ctx.getSharedPreferences("intersitial", Context.MODE_PRIVATE);

        long lastDate = preferences.getLong("date", 0);

        // "date" holds the earliest time for the next interstitial and defaults to 0, so the first
        // run always passes. It is written only when an ad is closed, so until one is closed every
        // call loads again. The thread only hops back to the UI thread, where the ad is built.
        if (System.currentTimeMillis() > lastDate) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    actividad.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MostarIntersial(preferences);
                        }
                    });

                }
            }).start();
        }

    }

    /**
     * In onAdLoaded the ad is shown right away when MainActivity is in the foreground; otherwise
     * MainActivity.AdsInter keeps it until the next onResume.
     */
    private void MostarIntersial(final SharedPreferences preferences){
        mInterstitialAd = new InterstitialAd(ctx);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e("ADMOB_DEBUG", "AD LOADED 1");
                actividad.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loaded=true;

                        if(MainActivity.isShow == true)
                            mInterstitialAd.show();
                        else
                            MainActivity.AdsInter = mInterstitialAd;

                    }
                });
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.e("ADMOB_DEBUG", "Not posible load ad " + errorCode);
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                Log.e("ADMOB_DEBUG", "AD OPENED 1");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Log.e("ADMOB_DEBUG", "AD HAS LEFT APP");
            }

            // Stores now plus 2,700,000 ms (45 × 60 × 1000); an ad closed at time T blocks
            // CargarIntersitial until T + 2,700,000.
            @Override
            public void onAdClosed() {
                // Code to be executed when when the interstitial ad is closed.
                final long interval = 2700000L; //45min
                //Wait before the next popup
                preferences.edit().putLong("date", interval + System.currentTimeMillis()).apply();
                Toast.makeText(ctx, "Thank you for support :D", Toast.LENGTH_LONG).show();
                Log.e("ADMOB_DEBUG","AD CLOSED");
            }
        });

        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        Toast.makeText(ctx, "Loading popup ad ", Toast.LENGTH_LONG).show();
    }
}
