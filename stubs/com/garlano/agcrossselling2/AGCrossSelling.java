/*
 * Stand-in for the AG cross-selling tracker (com.garlano.agcrossselling2), whose remote service
 * counts the opens, events and conversions of an app installed from another app. It is not
 * reachable here: what would be sent is written to the Android log under the tag "AGCrossSelling".
 */
package com.garlano.agcrossselling2;

import android.util.Log;

public class AGCrossSelling {
    private final long mAppId;
    private final String mFromAppId;

    public AGCrossSelling(long appId, String fromAppId) {
        mAppId = appId;
        mFromAppId = fromAppId;
    }

    public void track(String type, String name, String value) {
        Log.i("AGCrossSelling", mAppId + " from " + mFromAppId + ": " + type + " " + name + " " + value);
    }
}
