/*
 * Holds the SDK's persisted configuration and its startup sequence. initialize writes the app id
 * and environment to the beaudience_configuration preferences, then sends an asynchronous config
 * request whose reply overwrites the three thresholds. It also registers an hourly alarm that
 * starts the Collector service. Configuration objects only read those same preferences, so they
 * reflect whatever was stored last.
 */
package com.renvatec.beaudiencesdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.renvatec.beaudiencesdk.api.Environment;
import com.renvatec.beaudiencesdk.model.Collector;
import com.renvatec.beaudiencesdk.model.IActionCallBack;
import com.renvatec.beaudiencesdk.utils.Utils;

import org.json.JSONObject;

public class BeAudienceImpl {
    private static final String TAG = "BeAudience";
    private static final String PREFS = "beaudience_configuration";

    /**
     * The app's settings, kept in SharedPreferences so the Collector service reads them after a
     * restart: app id, environment, and the server-sent thresholds ancc (collections before a
     * coverage ping), anao (app opens before an app-open coverage ping) and amvs (lowest Android
     * API level that collects).
     */
    public static class Configuration {
        private final SharedPreferences mPrefs;

        Configuration(SharedPreferences prefs) {
            mPrefs = prefs;
        }

        public String getAppId() {
            return mPrefs.getString("appId", null);
        }

        public Environment getEnvironment() {
            // Falls back to PRODUCTION when nothing is stored; a stored name that matches no
            // constant makes valueOf throw IllegalArgumentException.
            return Environment.valueOf(mPrefs.getString("environment", Environment.PRODUCTION.name()));
        }

        /**
         * Each getter returns its default (10, 5 and 14) until a config reply stores the key.
         */
        public int getAncc() {
            return mPrefs.getInt("ancc", 10);
        }

        public int getAnao() {
            return mPrefs.getInt("anao", 5);
        }

        public int getAmvs() {
            return mPrefs.getInt("amvs", 14);
        }
    }

    public static Configuration getBeAudienceConfiguration(Context context) {
        return new Configuration(context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    static void initialize(Context context, String appId, Environment environment) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Written with apply, so the in-memory values change at once, before the request below can
        // answer.
        prefs.edit().putString("appId", appId).putString("environment", environment.name()).apply();

        String url = environment.getBaseUrl() + "/config?appId=" + Uri.encode(appId);
        Utils.request(url, null, new IActionCallBack() {
            @Override
            public void onSuccess(Object response) {
                JSONObject config = (JSONObject) response;
                SharedPreferences.Editor editor = prefs.edit();
                // Only keys present in the reply are written, so an absent key keeps its old
                // value; optInt turns a non-numeric value into 0.
                for (String key : new String[] {"ancc", "anao", "amvs"}) {
                    if (config.has(key)) editor.putInt(key, config.optInt(key));
                }
                editor.apply();
            }

            @Override
            public void onFail(String message) {
                log("BeAudienceImpl -> configuration error: " + message);
            }
        });

        // The request code is used as both the extra and the PendingIntent code, and
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so calling initialize again
        // replaces the alarm instead of adding a second one.
        Intent intent = new Intent(context, Collector.class).putExtra(Collector.REQUEST_CODE_KEY, Collector.ALARM_TRACK_REQUEST_CODE);
        PendingIntent operation = PendingIntent.getService(context, Collector.ALARM_TRACK_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An inexact RTC alarm: the first run is due now, then about hourly, and it does not wake
        // a sleeping device.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, operation);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
