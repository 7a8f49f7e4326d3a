/*
 * Signs a user in or up with email and password, or through Facebook, and hands a successful login
 * to NavigationManager. The email buttons check the input, show a progress dialog the user cannot
 * dismiss, and send the request through API. Email and Facebook requests share mResponseListener
 * and mResponseErrorListener, which close that dialog; when the reply's "error" is empty, the
 * listener stores the bearer token and finishes the login. Facebook sign-in runs through a
 * UiLifecycleHelper created in onCreate, and each lifecycle callback forwards to it so the session
 * callback can fire. Cancel leaves the flow without logging in.
 */
package com.garlano.ituner.navigation.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

	private Button mRegisterButton;
	private Button mLoginButton;
	private Button mCancelButton;
	private LoginButton mFacebookLoginButton;
	private EditText mEtEmail;
	private EditText mEtPassword;

	private ProgressDialog mProgressDialog;

	/**
	 * Handles replies to email login, email registration and Facebook login alike. The dialog is
	 * closed first, and then the "error" field decides the outcome: an empty string means success
	 * and any other text is shown as a toast. A reply without an "error" key makes getString
	 * throw, so that case is only logged.
	 */
	private Response.Listener<JSONObject> mResponseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {

			// The Facebook path never opens the dialog, so it may be null or already closed here.
			// Exceptions from cancel are swallowed so that closing the dialog cannot stop the
			// reply from being handled.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				try {
					mProgressDialog.cancel();
				} catch (Exception e) {
				}
			}

			if (response != null) {

				try {

					String error = response.getString("error");

					if (error == null) {

						API.iTunerLog("mResponseListener  [error == null]");

					} else if (error.isEmpty()) {

						LoginUtils.setUserToken(MyApplication.getInstance(), response.getString("bearerToken"));
						NavigationManager.getInstance().finishLogin(getActivity());

					} else {
						API.iTunerLog("mResponseListener  [{" + error + "}]");
						Utils.showToast(MyApplication.getInstance(), error);
					}

				} catch (JSONException e) {
					API.iTunerLog("mResponseListener  [JSONException: {" + e.toString() + "}]");
				}
			}
		}
	};

	/**
	 * Network or HTTP failures are only logged and the dialog is closed; the user sees no message.
	 */
	private Response.ErrorListener mResponseErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {

			API.iTunerLog("mResponseErrorListener error [{" + error.toString() + "}]");

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				try {
					mProgressDialog.cancel();
				} catch (Exception e) {
				}
			}

		}
	};

	private UiLifecycleHelper uiHelper;

	/**
	 * Runs on Facebook session changes. Only an opened session triggers the user lookup. The user's
	 * Facebook id it stores is sent to the backend with the session access token, and the reply is
	 * handled as an email login's.
	 */
	private Session.StatusCallback mCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Closed, opening or failed session states fall through, so a canceled Facebook login
			// leaves the screen as it was.
			if ((session != null) && (state.isOpened())) {
				LoginUtils.requestInfoUser(Utils.requireActivity(LoginFragment.this), session.getAccessToken(), new LoginUtils.OnGraphCallback() {
					@Override
					public void onUserFetch(String email) {
						API.loginWithFacebook(MyApplication.getInstance(), Preferences.getStringSetting(R.string.pref_key_other_login_facebook_id), session.getAccessToken(), mResponseListener, mResponseErrorListener);
					}
				});

			}
		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();
			if (id == R.id.btn_register) {
				register();
			} else if (id == R.id.btn_login) {
				login();
			} else if (id == R.id.btn_cancel) {
				MyApplication.getInstance().finishAllWithoutLogin();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		setupViews(view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is created here because onResume, onPause, onDestroy, onSaveInstanceState and
		// onActivityResult all forward to it.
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

		// Both fields give up the soft keyboard before the fragment pauses, so it is not left open
		// over whatever comes next.
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (mEtEmail != null)
			inputManager.hideSoftInputFromWindow(mEtEmail.getWindowToken(), 0);

		if (mEtPassword != null)
			inputManager.hideSoftInputFromWindow(mEtPassword.getWindowToken(), 0);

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
		// The Facebook login screen returns its result here because the LoginButton is bound to
		// this fragment. Passing the result on lets the helper complete the session and call
		// mCallback.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The email must pass LoginUtils.isValidEmail and the password must be non-empty; otherwise a
	 * toast is shown and nothing is sent. The email is saved as the user name before the request,
	 * so it stays stored even if the login then fails.
	 */
	private void login() {
		if (mEtEmail != null && mEtPassword != null) {

			String email = mEtEmail.getText().toString();
			String password = mEtPassword.getText().toString();

			if (LoginUtils.isValidEmail(email)) {
				if (password.isEmpty()) {
					Utils.showToast(getActivity(), getString(R.string.trans_login_error_empty_password));
					return;
				}

				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setMessage(getString(R.string.trans_general_loading));
				mProgressDialog.show();

				Preferences.setStringSetting(R.string.pref_key_other_login_user_name, email);

				API.loginWithEmail(getActivity(), email, password, mResponseListener, mResponseErrorListener);

			} else {
				Utils.showToast(getActivity(), getString(R.string.trans_login_error_invalid_email));
			}
		}
	}

	/**
	 * Uses the same checks as login plus a minimum length: "abcd" (4 characters) is rejected with
	 * a toast, while "abcde" (5) is sent. A successful registration reply goes through the same
	 * listener as a login, so it also stores the token and finishes the login.
	 */
	private void register() {
		if (mEtEmail != null && mEtPassword != null) {

			String email = mEtEmail.getText().toString();
			String password = mEtPassword.getText().toString();

			if (LoginUtils.isValidEmail(email)) {
				if (password.isEmpty()) {
					Utils.showToast(getActivity(), getString(R.string.trans_login_error_empty_password));
					return;
				} else if (password.length() < 5) {
					Utils.showToast(getActivity(), getString(R.string.trans_login_error_invalid_password_length));
					return;
				}

				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setMessage(getString(R.string.trans_general_loading));
				mProgressDialog.show();

				Preferences.setStringSetting(R.string.pref_key_other_login_user_name, email);

				API.registerUserWithEmail(getActivity(), email, password, mResponseListener, mResponseErrorListener);

			} else {
				Utils.showToast(getActivity(), getString(R.string.trans_login_error_invalid_email));
			}
		}
	}

	/**
	 * Each view is wired only if the layout contains it, so a layout without one of the buttons
	 * still works. setFragment makes the Facebook button start its login from this fragment,
	 * asking for the email and public profile permissions.
	 */
	private void setupViews(View view) {
		mRegisterButton = (Button) view.findViewById(R.id.btn_register);
		if (mRegisterButton != null) {
			mRegisterButton.setOnClickListener(mOnClickListener);
		}

		mLoginButton = (Button) view.findViewById(R.id.btn_login);
		if (mLoginButton != null) {
			mLoginButton.setOnClickListener(mOnClickListener);
		}

		mCancelButton = (Button) view.findViewById(R.id.btn_cancel);
		if (mCancelButton != null) {
			mCancelButton.setOnClickListener(mOnClickListener);
		}

		mFacebookLoginButton = (LoginButton) view.findViewById(R.id.facebook_login_button);
		if (mFacebookLoginButton != null) {
			mFacebookLoginButton.setFragment(this);
			mFacebookLoginButton.setReadPermissions("email", "public_profile");
		}

		mEtEmail = (EditText) view.findViewById(R.id.et_register_email);
		mEtPassword = (EditText) view.findViewById(R.id.et_register_password);

	}

}
