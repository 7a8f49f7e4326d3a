/*
 * Stand-in for Amazon Mobile Ads' InterstitialAd (com.amazon.device.ads). The service is not
 * reachable here: with an app key registered it loads, and showAd() only records the impression in
 * the Android log (nothing is drawn); without one the request fails.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mListener;
    private boolean mLoaded;

    /**
     * The context is ignored, since nothing is drawn here; Amazon's interstitial uses it to open
     * its own full-screen ad.
     */
    public InterstitialAd(Context context) {
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mHandler.post(() -> {
            mLoaded = AdRegistration.sAppKey != null && !AdRegistration.sAppKey.isEmpty();
            if (mLoaded) {
                mListener.onAdLoaded();
            } else {
                mListener.onAdFailedToLoad("no app key");
            }
        });
    }

    public void showAd() {
        if (mLoaded) {
            mLoaded = false;
            Log.i("Ads", "amazon interstitial shown");
        }
    }
}
