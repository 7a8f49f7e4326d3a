/*
 * Hosts the login flow: it shows a LoginFragment and listens, while started, for local login
 * broadcasts. When a logged-in broadcast arrives it swaps in a confirmation screen with the stored
 * user name and profile picture. After three seconds it returns RESULT_OK with an "activity" extra
 * naming this class, then closes. SplashActivity checks that extra in onActivityResult to go on to
 * the main screen. A user who is already logged in makes onCreate call finish straight away.
 */
package com.garlano.ituner.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.navigation.fragments.LoginFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.views.RoundProfilePictureView;
import com.garlano.itunerlib.R;

public class RegisterActivity extends FragmentActivity {

    /**
     * Only the logged-in action does anything; the logging-in and logged-out cases are matched and
     * then break without effect. The receiver is registered only between onStart and onStop, so
     * broadcasts sent while the activity is stopped are not seen.
     */
    private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                Log.e(getClass().getName(), "action: " + action);

                switch (action) {
                    case "com.garlano.ituner.LOGGING_IN":
                        break;
                    case "com.garlano.ituner.LOGGED_IN":
                        // replace swaps out the LoginFragment in the same container, so the
                        // confirmation view takes its place.
                        ConfirmationFragment fragment = new ConfirmationFragment();
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, fragment)
                                .commit();

                        // A Handler created here binds to the main thread's looper, where local
                        // broadcasts are delivered. The three-second delay keeps the confirmation
                        // on screen before the activity closes.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent originMainIntent = new Intent();
                                // The extra tells the caller which activity returned.
                                // SplashActivity compares it with RegisterActivity's simple name
                                // and then opens the main activity with force set.
                                originMainIntent.putExtra("activity", RegisterActivity.class.getSimpleName());
                                RegisterActivity.this.setResult(RESULT_OK, originMainIntent);
                                finish();
                            }
                        }, 3000);
                        break;
                    case "com.garlano.ituner.LOGGED_OUT":
                        break;
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and other devices to portrait, the same rule
        // SplashActivity applies.
        if (MyApplication.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (LoginUtils.isLogged()) {
            finish();
        }

        setContentView(R.layout.activity_register);

        LoginFragment fragment = new LoginFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garlano.ituner.LOGGED_IN");
        filter.addAction("com.garlano.ituner.LOGGED_OUT");
        filter.addAction("com.garlano.ituner.LOGGING_IN");
        // Registered in onStart and removed in onStop, so each register call is balanced by an
        // unregister call on every start/stop cycle.
        MyApplication.getInstance().getLocalBroadcastManager().registerReceiver(mLoginReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.getInstance().getLocalBroadcastManager().unregisterReceiver(mLoginReceiver);
    }

    /**
     * Shows the signed-in user after a successful login, reading the data from preferences rather
     * than from the broadcast.
     */
    public static class ConfirmationFragment extends Fragment {

        private void setupViews(View rootView) {
            RoundProfilePictureView profilePic = (RoundProfilePictureView) rootView.findViewById(R.id.selection_profile_pic);
            TextView userNameView = (TextView) rootView.findViewById(R.id.tv_user_name);

            // Each stored value is applied only when both it and its target view are non-null, so
            // a missing preference leaves the layout's default content.
            String name = Preferences.getStringSetting(R.string.pref_key_other_login_user_name);
            if (name != null && userNameView != null) {
                userNameView.setText(name);
            }

            String facebook_id = Preferences.getStringSetting(R.string.pref_key_other_login_facebook_id);
            if (facebook_id != null && profilePic != null) {
                // The stored profile id is passed to the round picture view with cropping turned
                // on; without an id the picture is left untouched.
                profilePic.setCropped(true);
                profilePic.setProfileId(facebook_id);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_login_confirmation, container, false);

            setupViews(rootView);

            return rootView;
        }
    }
}
