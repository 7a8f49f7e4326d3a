/*
 * Splash screen with three ways on: skip, open the full login screen, or sign in with Facebook
 * directly. Skip records that the login was skipped and leaves through finishLogin, while the
 * login button asks NavigationManager to set up the login screen. Facebook sign-in runs through a
 * UiLifecycleHelper that every lifecycle callback forwards to. A successful backend reply stores
 * the bearer token before the login is finished.
 */
package com.garlano.ituner.navigation.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Response;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.api.API;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import org.json.JSONObject;

public class LoginSplashFragment extends Fragment {
    private Button mSkipButton;
    private Button mLoginButton;
    private LoginButton mFacebookLoginButton;
    private UiLifecycleHelper uiHelper;

    /**
     * Same Facebook flow as LoginFragment. Anything but an opened session is ignored; otherwise
     * the user is fetched and its Facebook id sent with the access token to the backend login.
     */
    private Session.StatusCallback mCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (!((session != null) && (state.isOpened()))) {
                return;
            }

            // The activity is taken once here so the nested reply listener can navigate with it
            // when the backend answers.
            FragmentActivity activity = Utils.requireActivity(LoginSplashFragment.this);

            LoginUtils.requestInfoUser(activity, session.getAccessToken(), new LoginUtils.OnGraphCallback() {
                @Override
                public void onUserFetch(String email) {
                    // This reply listener opens no progress dialog, and null is passed as the
                    // error listener, so a network failure shows nothing on this screen.
                    API.loginWithFacebook(MyApplication.getInstance(), Preferences.getStringSetting(R.string.pref_key_other_login_facebook_id), session.getAccessToken(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // An empty "error" is a login: the token is kept and the splash goes on.
                            String error = response.optString("error", null);
                            if ("".equals(error)) {
                                LoginUtils.setUserToken(MyApplication.getInstance(), response.optString("bearerToken"));
                                NavigationManager.getInstance().finishLogin(activity);
                            } else if (error != null) {
                                Utils.showToast(MyApplication.getInstance(), error);
                            }
                        }
                    }, null);
                }
            });
        }
    };

    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            if (id == R.id.skip_button) {
                // Skipping leaves through the same finishLogin exit as a successful login, but
                // stores no token; the flag set first is what sets it apart.
                MyApplication.getInstance().setUserSkippedLogin(true);
                NavigationManager.getInstance().finishLogin(getActivity());
            } else if (id == R.id.login_button) {
                NavigationManager.getInstance().setupLogin(getActivity());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_splash_fragment, container, false);

        mSkipButton = (Button) view.findViewById(R.id.skip_button);
        if (mSkipButton != null) {
            mSkipButton.setOnClickListener(mOnClickListener);
        }

        mLoginButton = (Button) view.findViewById(R.id.login_button);
        if (mLoginButton != null) {
            mLoginButton.setOnClickListener(mOnClickListener);
        }

        mFacebookLoginButton = (LoginButton) view.findViewById(R.id.facebook_login_button);
        if (mFacebookLoginButton != null) {
            // setFragment routes the Facebook login result to this fragment's onActivityResult,
            // which passes it to uiHelper so mCallback can run.
            mFacebookLoginButton.setFragment(this);
            mFacebookLoginButton.setReadPermissions("email", "public_profile");
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper watches the Facebook session and calls mCallback when the session's state
        // changes. It must exist before the later lifecycle methods forward to it.
        uiHelper = new UiLifecycleHelper(getActivity(), mCallback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

}
