/*
 * Stand-in for MoPubConversionTracker (com.mopub.mobileads), which pings MoPub's ad service once when
 * the app is first opened. The ping is recorded locally: a shared preference marks it as done and the
 * Android log tells of it.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class MoPubConversionTracker {
    public void reportAppOpen(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mopubSettings", Context.MODE_PRIVATE);
        String key = context.getPackageName() + " tracked";
        if (!prefs.getBoolean(key, false)) {
            prefs.edit().putBoolean(key, true).apply();
            Log.i("MoPub", "conversion tracked for " + context.getPackageName());
        }
    }
}
