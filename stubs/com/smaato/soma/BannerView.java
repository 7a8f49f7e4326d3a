/*
 * Stand-in for Smaato's BannerView (com.smaato.soma), a banner of Smaato's ad service. The service
 * is not reachable here: with an ad space id the view fills with a plain grey placeholder 50dp high;
 * without one no ad is received.
 */
package com.smaato.soma;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public interface AdListenerInterface {
        /**
         * The listener gets the view and a flag here. Smaato's onReceiveAd takes the sender and a
         * received-banner object whose status tells whether an ad came.
         */
        void onReceiveAd(BannerView banner, boolean received);
    }

    private String mAdSpaceId;
    private AdListenerInterface mListener;

    public BannerView(Context context) {
        super(context);
    }

    public void setAdSpaceId(String adSpaceId) {
        mAdSpaceId = adSpaceId;
    }

    public void addAdListener(AdListenerInterface listener) {
        mListener = listener;
    }

    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mListener == null) {
                return;
            }
            boolean received = mAdSpaceId != null && !mAdSpaceId.isEmpty();
            if (received) {
                setBackgroundColor(Color.LTGRAY);
                setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
            }
            mListener.onReceiveAd(this, received);
        });
    }
}
