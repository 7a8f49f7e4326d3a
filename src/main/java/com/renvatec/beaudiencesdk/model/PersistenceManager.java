/*
 * Static wrappers over the beaudience_sdk preferences: two integer counters, each with get, reset
 * and increment, plus the opt-out boolean. Every call looks up the application context's
 * preferences again, so any Context may be passed.
 */
package com.renvatec.beaudiencesdk.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's counters and flags, kept in its own SharedPreferences file so they survive restarts.
 */
public class PersistenceManager {
    private static final String PREFS = "beaudience_sdk";
    private static final String KEY_COVERAGE_COUNTER = "coverage_counter";
    private static final String KEY_APP_OPEN_COUNTER = "app_open_counter";
    private static final String KEY_OPTOUT = "optout";

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getCoverageCounter(Context context) {
        return prefs(context).getInt(KEY_COVERAGE_COUNTER, 0);
    }

    public static void resetCoverageCounter(Context context) {
        prefs(context).edit().putInt(KEY_COVERAGE_COUNTER, 0).apply();
    }

    public static void increaseCoverageCounter(Context context) {
        // A read followed by a write with apply: a stored 5 becomes 6, and a missing key goes from
        // 0 to 1.
        prefs(context).edit().putInt(KEY_COVERAGE_COUNTER, getCoverageCounter(context) + 1).apply();
    }

    public static int getAppOpenCounter(Context context) {
        return prefs(context).getInt(KEY_APP_OPEN_COUNTER, 0);
    }

    public static void resetAppOpenCounter(Context context) {
        prefs(context).edit().putInt(KEY_APP_OPEN_COUNTER, 0).apply();
    }

    public static void increaseAppOpenCounter(Context context) {
        prefs(context).edit().putInt(KEY_APP_OPEN_COUNTER, getAppOpenCounter(context) + 1).apply();
    }

    public static boolean isOptout(Context context) {
        // Defaults to false, so a device counts as not opted out until setOptout stores a value.
        return prefs(context).getBoolean(KEY_OPTOUT, false);
    }

    public static void setOptout(Context context, boolean optout) {
        prefs(context).edit().putBoolean(KEY_OPTOUT, optout).apply();
    }
}
