/*
 * Stand-in for AdMob's InterstitialAd (com.google.android.gms.ads). The service is not reachable
 * here: a request with an ad unit id loads, and show() only records the impression in the Android
 * log (nothing is drawn); a request without one fails as AdMob does.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        mHandler.post(() -> {
            mLoaded = mAdUnitId != null && !mAdUnitId.isEmpty();
            if (mLoaded) {
                mAdListener.onAdLoaded();
            } else {
                mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    public void show() {
        // The listener's onAdOpened and onAdClosed are never called here, unlike AdMob's show(),
        // which calls them around the full-screen ad.
        if (mLoaded) {
            mLoaded = false;
            Log.i("Ads", "interstitial shown: " + mAdUnitId);
        }
    }
}
