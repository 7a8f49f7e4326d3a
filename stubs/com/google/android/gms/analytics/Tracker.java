/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): a hit is recorded
 * in the Android log (tag "GoogleAnalytics") with the tracking id and the current screen instead of
 * being sent to the analytics service.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, mTrackingId + " screen=" + mScreenName + " " + hit);
    }
}
