/*
 * Stand-in for Crashlytics (com.crashlytics.android), a remote crash-report service. Keys, logs and
 * exceptions are recorded locally in the Android log under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public static void setBool(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        // The given tag is folded into the message under "Crashlytics", while Crashlytics writes
        // the line to the Android log under the caller's own tag.
        Log.println(priority, TAG, tag + ": " + msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal", throwable);
    }
}
