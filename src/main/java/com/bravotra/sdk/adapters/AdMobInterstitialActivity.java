/*
 * Shows a full-screen interstitial Banner in a transparent-window activity and relays its events
 * to the rest of the app. onCreate sizes the banner and locks it to the current orientation,
 * configures it from the launching intent's extras, installs a listener and then starts loading.
 * Each banner callback becomes a local broadcast carrying a message string. Closing or failing
 * also finishes the activity. onPause and onResume pass the lifecycle on to the banner.
 */
package com.bravotra.sdk.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.sdk.Banner;
import com.bravotra.sdk.BannerListener;

import org.json.JSONArray;

public class AdMobInterstitialActivity extends Activity {

    /**
     * Receivers registered for this action get a "message" extra, plus "data" when an error text
     * exists.
     */
    public static final String BRAVOTRA_INTERSTITIAL_EVENT = "mobgox-interstitial-event";

    private Banner ad;

    private void sendMessage(String message) {
        sendMessage(message, null);
    }

    private void sendMessage(String message, String errorMessage) {
        Log.d("BravoTraLog", "inter activity >>> Broadcasting message: " + message);
        Intent intent = new Intent(BRAVOTRA_INTERSTITIAL_EVENT);
        intent.putExtra("message", message);

        // An exception whose message is null or empty still sends "error", just without "data".
        if(errorMessage!=null  && errorMessage.length()>0){
            intent.putExtra("data", errorMessage);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BravoTraLog", "inter activity >>> started");

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // Portrait gives a 320x480 banner and landscape gives 480x320, with the orientation locked
        // to match so the banner keeps fitting the screen.
        int iOri = getResources().getConfiguration().orientation;
        if(iOri == Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

            ad = new Banner(this, 320, 480);
        }

        if(iOri == Configuration.ORIENTATION_LANDSCAPE){
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

            ad = new Banner(this, 480, 320);
        }
        // The inventory hash comes from the launching intent's "invh" extra.
        ad.setInventoryHash(getIntent().getStringExtra("invh") );
        ad.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        if (iOri != Configuration.ORIENTATION_LANDSCAPE) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ad.setBackgroundColor( Color.BLACK );

        setContentView(ad);
  
        Log.d("BravoTraLog", "inter activity >>> init ad");
        
        // Closed and error callbacks also finish the activity, ending the interstitial.
        ad.setListener(new BannerListener() {

            public void onBannerClicked(View view) {
                Log.d("BravoTraLog", "inter activity >>> banner clicked");
                sendMessage("clicked");
            }

            public void onBannerClosed(View view) {
                Log.d("BravoTraLog", "inter activity >>> banner closed");
                sendMessage("closed");
                AdMobInterstitialActivity.this.finish();
            }

            public void onBannerError(View view, Exception e) {
                Log.e("BravoTraLog", "inter activity >>> err", e);
                sendMessage("error", e.getMessage());
                AdMobInterstitialActivity.this.finish();
            }

            public void onBannerFinished(View view) {
                sendMessage("finished");
            }

            public void onBannerLoaded(View view) {
                Log.d("BravoTraLog", "inter activity >>> banner loaded");
                sendMessage("loaded");
            }

            public boolean onCustomEvent(JSONArray array) {
                return false;
            }
        });

        ad.setSkip(true);

        // Location is set only when both extras are present, with the doubles converted to strings
        // for the banner setters.
        if (getIntent().hasExtra("lon") && getIntent().hasExtra("lat")) {
            ad.setLongitude(String.valueOf( getIntent().getDoubleExtra("lon", 0) ));
            ad.setLatitude(String.valueOf(getIntent().getDoubleExtra("lat", 0)));
        }

        Log.d("BravoTraLog", "inter activity >>> load ad");
        // The listener is installed before loading so the loaded and error outcomes reach it.
        ad.load();
    }

    @Override
    protected void onPause() {
        // The banner is paused before the activity pauses and resumed after it resumes.
        ad.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ad.onResume();
    }
}
