/*
 * Stand-in for Amazon Mobile Ads' AdLayout (com.amazon.device.ads), a banner of Amazon's ad
 * service. The service is not reachable here: with an app key registered the view fills with a
 * plain grey placeholder 50dp high; without one the request fails as Amazon's does.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Nothing happens when no listener is set: the ad is not loaded and the view stays empty, while
 * Amazon's AdLayout loads and shows its ad whether or not a listener is set.
 */
public class AdLayout extends FrameLayout {
    private AdListener mListener;

    public AdLayout(Context context) {
        super(context);
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) {
                return;
            }
            if (AdRegistration.sAppKey == null || AdRegistration.sAppKey.isEmpty()) {
                mListener.onAdFailedToLoad("no app key");
                return;
            }
            setBackgroundColor(Color.LTGRAY);
            setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
            mListener.onAdLoaded();
        });
    }
}
