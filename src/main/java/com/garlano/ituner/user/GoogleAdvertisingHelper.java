/*
 * Holds the advertising id that one call to initInMainThread reads from Play services. getId
 * returns null until that call stores an id, and stays null when the call fails or ad tracking is
 * limited.
 */
package com.garlano.ituner.user;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id from Play services. It blocks, so it runs off the main thread;
 * the id stays null when Play services can't answer or the user limited ad tracking.
 */
public class GoogleAdvertisingHelper {

    private final Context mContext;
    private String mId;

    public GoogleAdvertisingHelper(Context context) {
        mContext = context;
    }

    public void initInMainThread() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            if (!info.isLimitAdTrackingEnabled()) {
                // When ad tracking is limited, the id is deliberately left unset.
                mId = info.getId();
            }
        } catch (Exception e) {
            Log.e("GoogleAdvertisingHelper", "advertising id not available", e);
        }
    }

    public String getId() {
        return mId;
    }
}
