/*
 * Stand-in for AdMob's AdView (com.google.android.gms.ads), a banner of the AdMob ad service. The
 * service is not reachable here: a request with an ad unit id fills the view with a plain grey
 * placeholder 50dp high; a request without one fails as AdMob does.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String mAdUnitId;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * The request is ignored here. Without a listener nothing loads, while AdMob fills the view
     * regardless, and AdMob throws IllegalStateException when loadAd runs with no ad unit id set.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener == null) {
                return;
            }
            if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                return;
            }
            setBackgroundColor(Color.LTGRAY);
            setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
            mAdListener.onAdLoaded();
        });
    }
}
