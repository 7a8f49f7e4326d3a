/*
 * Stand-in for MoPubInterstitial (com.mopub.mobileads). The service is not reachable here: with an
 * ad unit id it loads, and show() only records the impression in the Android log (nothing is
 * drawn); without one the request fails.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPubInterstitial {
    /**
     * Only loaded and failed are here, and the error is a String. The library's listener also has
     * shown, clicked and dismissed callbacks and takes a MoPubErrorCode.
     */
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, String errorCode);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private boolean mReady;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void load() {
        mHandler.post(() -> {
            mReady = mAdUnitId != null && !mAdUnitId.isEmpty();
            if (mReady) {
                mListener.onInterstitialLoaded(this);
            } else {
                mListener.onInterstitialFailed(this, "MISSING_AD_UNIT_ID");
            }
        });
    }

    /**
     * Returns nothing. The library's show() returns whether the ad was shown.
     */
    public void show() {
        if (mReady) {
            mReady = false;
            Log.i("Ads", "mopub interstitial shown: " + mAdUnitId);
        }
    }
}
