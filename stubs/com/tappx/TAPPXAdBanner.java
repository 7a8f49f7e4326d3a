/*
 * Stand-in for Tappx's TAPPXAdBanner (com.tappx), which runs a Tappx banner in an AdMob AdView: it
 * sets the Tappx key as the view's ad unit and loads it (the AdMob stand-in answers).
 */
package com.tappx;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class TAPPXAdBanner {
    public static void ConfigureAndShow(Activity activity, AdView adView, String tappxKey) {
        adView.setAdUnitId(tappxKey);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
