/*
 * Background service that runs two sets of sync work on the shared thread pool the first time it
 * is started, then stops itself once both are done. The radio update starts after a 20-second
 * delay and is skipped if the last request was under two minutes ago or data arrived within the
 * update interval. The other task registers the device and push tokens when needed, syncs pending
 * operations and favorites, and uploads usage events; the last two run at most once an hour. Two
 * volatile flags let whichever task finishes second call stopSelf. Three of the five steps catch
 * and drop their own exceptions.
 */
package com.garlano.ituner.data.api;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.AppPlaybackEventsObject;
import com.garlano.ituner.data.objects.AppSearchEventsObject;
import com.garlano.ituner.data.objects.AppSongEventsObject;
import com.garlano.ituner.data.objects.AppUsageEventsObject;
import com.garlano.ituner.data.objects.OperationObject;
import com.garlano.ituner.data.objects.SettingObject;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;

public class APISyncService extends Service {
    private static final String TAG = APISyncService.class.getSimpleName();
    /**
     * Seconds that must pass since the last radio request before another one is made.
     */
    private static final int NEW_UPDATE_DELAY = 120;
    /**
     * Milliseconds to wait after the start command before the radio task runs.
     */
    private static final int START_DELAY_TIME = 20000;
    /**
     * Default interval in seconds, used when no interval setting is stored; 28800 / 3600 = 8
     * hours.
     */
    private static final int UPDATE_INTERVAL = 28800; //8 hours
    AsyncTask<Void, Void, Void> mRadiosUpdateAsyncTask;
    AsyncTask<Void, Void, Void> mOtherUpdatesAsyncTask;
    /**
     * Stops later start commands to this instance from scheduling the tasks again; a new instance
     * created after stopSelf runs them again.
     */
    private boolean mIntentHandled = false;
    private Handler mUpdateHandler;
    /**
     * Volatile because each flag is written on one pool thread and read on the other.
     */
    private volatile boolean mRadiosUpdateFinished = false;
    private volatile boolean mOtherUpdatesFinished = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mIntentHandled) {
            mIntentHandled = true;

            mRadiosUpdateAsyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Log.e(TAG, "radiosAsyncTask doInBackground()");
                    updateRadios();
                    mRadiosUpdateFinished = true;
                    // Each task sets its own flag before checking the other's, so whichever
                    // finishes second sees both set and stops the service.
                    if (mOtherUpdatesFinished) {
                        stopSelf();
                    }
                    return null;
                }
            };

            if (mUpdateHandler == null) {
                // The Handler is bound to the thread calling onStartCommand, and its run() only
                // hands the task off to the pool.
                mUpdateHandler = new Handler();
            }
            // Clears any delayed post still pending on this handler before scheduling a new one.
            mUpdateHandler.removeCallbacksAndMessages(null);
            mUpdateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "mUpdateHandler.postDelayed()");
                    // Runs on the thread pool rather than the default serial executor, so this
                    // task can run alongside the other one.
                    mRadiosUpdateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, START_DELAY_TIME);

            mOtherUpdatesAsyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    updateDeviceToken();
                    updatePushToken();
                    updateOperations();
                    sendPlaybackStatistics();
                    mOtherUpdatesFinished = true;
                    if (mRadiosUpdateFinished) {
                        stopSelf();
                    }
                    return null;
                }
            };
            mOtherUpdatesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void updateRadios() {
        try {
            long current_time = Utils.getCurrentTimeInSeconds();
            long server_time = SettingObject.getLongSetting("setting_key.server_timestamp", 0);
            long last_requested = SettingObject.getLongSetting("setting_key.network_requests.last_requested", 0);
            long last_received = SettingObject.getLongSetting("setting_key.network_requests.last_received", 0);
            long update_interval = SettingObject.getLongSetting("setting_key.network_requests.updated_data.time_interval", UPDATE_INTERVAL);
            boolean sync_needed = true;

            // Example: at current 1000 and last_requested 950 the gap is 50 < 120, so the sync is
            // skipped. Math.abs makes a stored time in the future count as recent too.
            if (Math.abs(current_time - last_requested) < NEW_UPDATE_DELAY) {
                Log.e(TAG, "Less then 2 minutes since last request!");
                sync_needed = false;
            }

            // Example: with the default 28800 and data received 10 hours ago, 36000 is not below
            // it, so this check allows the sync. The log divides the interval by 3600 in whole
            // numbers, giving 8.
            if (Math.abs(current_time - last_received) < update_interval) {
                Log.e(TAG, "Less then " + (update_interval / (60 * 60)) + " hours since last request!");
                sync_needed = false;
            }

            if (sync_needed) {
                Log.e(TAG, "Updating radios!");
                API.updateRadios(this, server_time, current_time);
            }
        } catch (Exception e) {
        }
    }

    private void sendPlaybackStatistics() {
        try {
            final long lastSyncTimestamp = Preferences.getLongSetting(R.string.pref_key_other_playback_events_last_sync_timestamp, 0);
            final long currentTimestamp = Utils.getCurrentTimeInSeconds();
            // Strictly more than 3600 seconds, one hour, since the last successful upload; a
            // stored 0 lets the first run through.
            if (currentTimestamp - lastSyncTimestamp > 3600) {
                API.sendStatistics(this, new API.APIRequestFinishedListener() {
                    @Override
                    public void onError(String message) {
                        Log.e(TAG, message != null ? message : "unknown error");
                    }

                    @Override
                    public void onSuccess() {
                        // Local events are deleted and the timestamp advanced only on success. On
                        // error both are kept, so the next run after an hour tries again.
                        AppPlaybackEventsObject.deleteAll();
                        AppSearchEventsObject.deleteAll();
                        AppUsageEventsObject.deleteAll();
                        AppSongEventsObject.deleteAll();
                        Log.e(TAG, "events correctly sent, deleting all...");
                        Preferences.setLongSetting(R.string.pref_key_other_playback_events_last_sync_timestamp, currentTimestamp);
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    private void updateDeviceToken() {
        String deviceToken = Preferences.getStringSetting(R.string.pref_key_other_device_token, "");
        // Registers only when no device token is stored.
        if (deviceToken == null || deviceToken.isEmpty()) {
            API.registerDevice(this);
        }
    }

    private void updatePushToken() {
        String pushToken = Preferences.getStringSetting(R.string.pref_key_push_token, "");
        int currentVersionCode = MyApplication.getInstance().getVersionCode();
        int currentPushTokenVersionCode = Preferences.getIntSetting(R.string.pref_key_push_token_app_version, -1);
        // Also re-registers when the app's version code differs from the one stored with the
        // token; the -1 default forces this when no version was stored.
        if (pushToken == null || pushToken.isEmpty() || currentVersionCode != currentPushTokenVersionCode) {
            API.registerPushToken(this);
        }
    }

    private void updateOperations() {
        try {

            final long lastSyncTimestamp = Preferences.getLongSetting(R.string.pref_key_other_operations_last_sync_timestamp, 0);
            final long currentTimestamp = Utils.getCurrentTimeInSeconds();
            if (currentTimestamp - lastSyncTimestamp > 3600) {
                // send pending operations
                OperationObject.syncPendingOperations(this);

                // update userInfo and favorites
                API.getFavorites(this, LoginUtils.getUserToken(), new API.APIRequestFinishedListener() {
                    @Override
                    public void onError(String message) {
                        Log.e(getClass().getSimpleName(), "getFavorites error message: " + message);
                    }

                    @Override
                    public void onSuccess() {
                        Preferences.setLongSetting(R.string.pref_key_other_operations_last_sync_timestamp, currentTimestamp);
                    }
                });
            }
        } catch (Exception e) {
        }
    }
}
