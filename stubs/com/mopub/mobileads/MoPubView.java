/*
 * Stand-in for MoPubView (com.mopub.mobileads), a banner of MoPub's ad service. The service is not
 * reachable here: with an ad unit id the view fills with a plain grey placeholder 50dp high; without
 * one the request fails.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    /**
     * Only loaded and failed are here, and the error is a String. The library's listener also has
     * clicked, expanded and collapsed callbacks and takes a MoPubErrorCode.
     */
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, String errorCode);
    }

    private String mAdUnitId;
    private BannerAdListener mListener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) {
                return;
            }
            if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                mListener.onBannerFailed(this, "MISSING_AD_UNIT_ID");
                return;
            }
            setBackgroundColor(Color.LTGRAY);
            setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
            mListener.onBannerLoaded(this);
        });
    }
}
