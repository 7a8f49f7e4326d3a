/*
 * Stand-in for Facebook Audience Network's AdView (com.facebook.ads), a banner of Facebook's ad
 * service. The service is not reachable here: with a placement id the view fills with a plain grey
 * placeholder 50dp high; without one the request fails.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final String mPlacementId;
    private AdListener mListener;

    /**
     * The SDK's constructor also takes an AdSize.
     */
    public AdView(Context context, String placementId) {
        super(context);
        mPlacementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Nothing happens when no listener is set: the ad is not loaded and the view stays
            // empty, while the SDK loads the ad regardless.
            if (mListener == null) {
                return;
            }
            if (mPlacementId == null || mPlacementId.isEmpty()) {
                mListener.onError("no placement id");
                return;
            }
            setBackgroundColor(Color.LTGRAY);
            setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
            mListener.onAdLoaded();
        });
    }
}
