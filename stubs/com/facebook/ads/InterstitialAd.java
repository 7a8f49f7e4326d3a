/*
 * Stand-in for Facebook Audience Network's InterstitialAd (com.facebook.ads). The service is not
 * reachable here: with a placement id it loads, and show() only records the impression in the
 * Android log (nothing is drawn); without one the request fails.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementId;
    private AdListener mListener;
    private boolean mLoaded;

    /**
     * The context is ignored, since nothing is drawn; the SDK uses it to open the full-screen ad.
     */
    public InterstitialAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mHandler.post(() -> {
            mLoaded = mPlacementId != null && !mPlacementId.isEmpty();
            if (mLoaded) {
                mListener.onAdLoaded();
            } else {
                mListener.onError("no placement id");
            }
        });
    }

    public void show() {
        if (mLoaded) {
            mLoaded = false;
            Log.i("Ads", "facebook interstitial shown: " + mPlacementId);
        }
    }
}
