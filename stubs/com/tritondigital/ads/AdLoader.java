/*
 * Stand-in for Triton Digital's AdLoader (com.tritondigital.ads), which requests an audio ad for a
 * station from Triton's ad service. The service is not reachable here: a request for a station
 * answers an ad with no media (nothing is played); a request without a station fails with
 * ERROR_NO_INVENTORY.
 */
package com.tritondigital.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AdLoader {
    public static final int ERROR_NO_INVENTORY = 204;

    public interface AdLoaderListener {
        void onAdLoaded(AdLoader loader, Bundle ad);

        void onAdLoadingError(AdLoader loader, int errorCode);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdLoaderListener mListener;

    public void setListener(AdLoaderListener listener) {
        mListener = listener;
    }

    public void load(String station) {
        mHandler.post(() -> {
            if (mListener == null) {
                return;
            }
            if (station == null || station.isEmpty()) {
                mListener.onAdLoadingError(this, ERROR_NO_INVENTORY);
            } else {
                Bundle ad = new Bundle();
                ad.putString("station", station);
                mListener.onAdLoaded(this, ad);
            }
        });
    }
}
