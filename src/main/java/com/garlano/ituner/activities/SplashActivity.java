/*
 * Shows a splash screen, decides on launch whether it is a plain splash or one with login buttons,
 * and then opens the right main activity. Two things must both finish before leaving: the delay
 * timer posted in onStart and the background database initialisation. Each of them calls
 * openMainActivity when done, and only the later one gets through, and only while the activity is
 * resumed. A radio id may be read from the launching URI and is passed on to the main activity and
 * to MediaService. When RegisterActivity returns with its own name in the result, navigation is
 * forced past these checks.
 */
package com.garlano.ituner.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.fragments.LoginSplashFragment;
import com.garlano.ituner.navigation.fragments.SimpleSplashFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

import java.util.List;

public class SplashActivity extends FragmentActivity implements MySpinServerSDK.ConnectionStateListener {

    /**
     * Extra key that carries the radio id to the main activities and to MediaService; the value is
     * -1 when the launch URI gave none.
     */
    public static final String INTENT_RADIO_EXTRA = "intent_radio_id";

    private static final String TAG = SplashActivity.class.getSimpleName();
    private static final int MIN_SESSIONS_LOGIN_BUTTONS = 5;
    private static final int SPLASH_DELAY_TIME = 3000;
    /**
     * Splash wait in milliseconds: 3000 for the plain splash and 10000 when login buttons are
     * shown. onCreate picks one into mSplashDelayTime.
     */
    private static final int SPLASH_DELAY_TIME_WITH_BUTTONS = 10000;

    private Handler mHandler;
    private boolean mHandlerFinished = false;
    /**
     * The two readiness flags checked by openMainActivity; each is only ever set to true and never
     * reset.
     */
    private boolean mInitTaskFinished = false;
    private int mSplashDelayTime = SPLASH_DELAY_TIME;

    /**
     * Runs database initialisation off the main thread. onPostExecute runs on the main thread,
     * like the timer Runnable, so both flags are written on the same thread.
     */
    private AsyncTask<Void, Void, Void> mAppInitAsyncTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
            MyApplication.getInstance().initializeDatabase();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.e(TAG, "mInitTaskFinished set to true");
            mInitTaskFinished = true;
            openMainActivity(false);
            super.onPostExecute(aVoid);
        }
    };

    /**
     * True only while resumed. Completions that happen in the background do not navigate; when the
     * screen resumes, navigation is retried.
     */
    private boolean mShouldOpenMainActivity = false;
    private boolean mFirstSplash = true;
    /**
     * Stays -1 unless the launch URI has a numeric id in one of the recognised positions.
     */
    private int mRadioIdFromIntent = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(SplashActivity.class.getSimpleName(), "onActivityResult");

        if (data != null) {
            String activity = data.getStringExtra("activity");
            Log.e(SplashActivity.class.getSimpleName(), "onActivityResult : " + activity);

            // Only a result from RegisterActivity forces navigation, skipping the resume and
            // readiness checks.
            if (activity != null && activity.equals(RegisterActivity.class.getSimpleName())) {
                openMainActivity(true);
            }
        }
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        Log.e("MySpin", "MySpin connected: " + connected);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        try {
            // A MySpinException during registration is only logged. openMainActivity later asks
            // the same SDK instance whether it is connected.
            MySpinServerSDK.sharedInstance().registerApplication(getApplication());
        } catch (MySpinException e) {
            Log.e("MySpin", e.getMessage());
        }

        try {
            Uri uri = getIntent().getData();
            if (uri != null) {

                // With two segments, as in /x/42, the id is the second one (42); with three, as in
                // /x/y/42, it is the third. Any other count keeps -1. A non-numeric segment throws
                // NumberFormatException, which is caught and also keeps -1.
                List<String> segments = uri.getPathSegments();

                if (segments != null) {
                    if (segments.size() == 2) {
                        // Radio id is the second path segment
                        mRadioIdFromIntent = Integer.parseInt(segments.get(1));
                    } else if (segments.size() == 3) {
                        // Radio id is the third path segment
                        mRadioIdFromIntent = Integer.parseInt(segments.get(2));
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (MyApplication.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        boolean showLoginButtons = false;

        boolean isFree = VersionManager.getInstance().isFree();
        boolean isLogged = LoginUtils.isLogged();
        int sessionsCount = AnalyticsManager.getInstance().getSessionsCount();
        int lastSplashScreenSession = Preferences.getIntSetting(R.string.pref_key_other_splash_last_session_shown, 0);

        // Login buttons are due on the second session, or once at least five sessions have passed
        // since they were last shown. For example, with 12 sessions and a stored 7, 12 - 7 = 5
        // qualifies, and storing 12 moves the next showing to session 17.
        if (sessionsCount == 2 || (sessionsCount - lastSplashScreenSession) >= MIN_SESSIONS_LOGIN_BUTTONS) {
            showLoginButtons = true;
        }

        // The plain splash is used for non-free versions, for logged-in users, when buttons are
        // not due, or when a radio id came from the URI. Only otherwise are the buttons shown,
        // their session recorded and the longer delay used.
        if (!isFree || isLogged || !showLoginButtons || mRadioIdFromIntent != -1) {
            Fragment fragment = new SimpleSplashFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            mSplashDelayTime = SPLASH_DELAY_TIME;
        } else {
            Fragment fragment = new LoginSplashFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            Preferences.setIntSetting(R.string.pref_key_other_splash_last_session_shown, sessionsCount);
            mSplashDelayTime = SPLASH_DELAY_TIME_WITH_BUTTONS;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mShouldOpenMainActivity = false;
        try {
            MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Navigation is tried on every resume, which picks up a timer or init task that finished
        // while the activity was paused.
        mShouldOpenMainActivity = true;
        openMainActivity(false);
        try {
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each onStart posts a fresh timer, so coming back to this screen restarts the wait.
        if (mHandler == null) {
            mHandler = new Handler();
        }

        // The Runnable is posted with the delay chosen in onCreate. Its callback calls
        // openMainActivity, which returns early until the init task has also finished.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "mHandlerFinished set to true");
                mHandlerFinished = true;
                openMainActivity(false);
            }
        }, mSplashDelayTime);

        // An AsyncTask instance can be executed only once, so mFirstSplash limits execute to the
        // first onStart.
        if (mFirstSplash) {
            mAppInitAsyncTask.execute();
            mFirstSplash = false;
        }
    }

    /**
     * Without force, it returns unless the activity is resumed and both the timer and the init
     * task are done. With force, all three checks are skipped.
     */
    public void openMainActivity(boolean force) {
        if (!force) {
            if (!mShouldOpenMainActivity) {
                Log.e(TAG, "mShouldOpenMainActivity");
                return;
            }
        }


        if (!mHandlerFinished || !mInitTaskFinished) {
            if (!force) {
                Log.e(TAG, "handler or task did not finish yet");
                return;
            }
        }


        // The destination is CarActivity when the SDK reports a connection; otherwise it is the
        // tablet or phone main activity, and those two carry the radio id.
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            startActivity(new Intent(SplashActivity.this, CarActivity.class));
        } else if (MyApplication.getInstance().isTablet()) {
            Intent tabletIntent = new Intent(SplashActivity.this, TabletMainActivity.class);
            tabletIntent.putExtra(INTENT_RADIO_EXTRA, mRadioIdFromIntent);
            startActivity(tabletIntent);
        } else {
            Intent phoneIntent = new Intent(SplashActivity.this, DrawerMainActivity.class);
            phoneIntent.putExtra(INTENT_RADIO_EXTRA, mRadioIdFromIntent);
            startActivity(phoneIntent);
        }

        // MediaService also gets the radio id along with the INTENT_RADIO command, including -1
        // when none was given.
        Intent service = new Intent(this, MediaService.class);
        service.setAction("NOTIFICATION_COMMAND");
        service.putExtra("NOTIFICATION_COMMAND", "INTENT_RADIO");
        service.putExtra(SplashActivity.INTENT_RADIO_EXTRA, mRadioIdFromIntent);
        service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startService(service);

        // finish removes the splash, so pressing back in the main activity does not return here.
        finish();
    }
}
