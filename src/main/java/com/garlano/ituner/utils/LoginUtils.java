/*
 * Login state helpers built on stored preferences and a Facebook session. makeMeRequest fetches
 * the signed-in Facebook user, stores profile fields, registers the account with the backend and,
 * on success, hands the returned token to setUserToken, which broadcasts the login and starts
 * syncing; logout reverses this by syncing, clearing the stored fields and broadcasting the
 * logout. A user counts as logged in only while a non-empty token is stored, and state changes are
 * announced through local broadcasts.
 */
package com.garlano.ituner.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.data.api.API;
import com.garlano.ituner.data.objects.APIResultObject;
import com.garlano.ituner.data.objects.OperationObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LoginUtils {
	
	private static final String TAG = LoginUtils.class.getSimpleName ();
	
	// This value is considered to mean that there is no error.
	public static final int ERROR_NONE = 0;
	// Error codes returned by the backend.
	public static final int ERROR_INVALID_ACTION = 5;
	public static final int ERROR_UNKNOWN_USER = 4;
	public static final int ERROR_NO_EMAIL_OR_ID = 3;
	public static final int ERROR_INVALID_PASSWORD = 2;
	public static final int ERROR_INVALID_APP = 1;
	public static final int ERROR_UNKNOWN = -1;
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app process get them.
	 */
	public static final String BROADCAST_LOGOUT = "com.garlano.ituner.LOGGED_OUT";
	public static final String BROADCAST_LOGIN = "com.garlano.ituner.LOGGED_IN";
	public static final String BROADCAST_LOGIN_IN_PROGRESS = "com.garlano.ituner.LOGGING_IN";
	
	/**
	 * Empty counts as logged out because logout stores "" and the getter's default is also "".
	 */
	public static boolean isLogged() {
		String token = getUserToken ();
		return token != null && !token.isEmpty ();
	}
	
	public static boolean isValidEmail(String email){
		String  emailRegex="^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@"
				+"[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		
		return email.matches(emailRegex);
	}
	
	public static String getUserToken() {
		return Preferences.getStringSetting (R.string.pref_key_other_login_user_token);
	}
	
	/**
	 * Subtracts birth year from current year and takes one off while this year's birthday
	 * day-of-year is still ahead: born on day 166 of 1990, on day 100 of 2020 gives 30 - 1 = 29.
	 * With no stored birthday getBirthday yields now, so the result is 0.
	 */
	public static int getAge () {
		Date birthday = getBirthday ();
		if(birthday != null) {
			Calendar dob = Calendar.getInstance();
			dob.setTime(birthday);
			Calendar today = Calendar.getInstance();
			int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
			if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
				age--;
			}
			
			return age;
		}
		return -1;
	}
	
	/**
	 * Accepts "MM/dd/yyyy" with one- or two-digit month and day, such as "6/15/1990", or a bare
	 * year like "1990", which parses to 1 January of that year; any other text or a failed parse
	 * leaves the current date.
	 */
	public static Date getBirthday () {
		Date birthday = new Date ();
		String unformattedBirthday = Preferences.getStringSetting (R.string.pref_key_other_login_facebook_birthday, "");
		if ( ! unformattedBirthday.isEmpty ()) {
			try {
				if ( unformattedBirthday.matches ( "^\\d{1,2}/\\d{1,2}/\\d{4}$" ) ) {
					SimpleDateFormat formatter = new SimpleDateFormat ( "MM/dd/yyyy", Locale.ENGLISH );
					birthday = formatter.parse ( unformattedBirthday );
				} else if ( unformattedBirthday.matches( "^\\d{4}$" ) ) {
					SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy", Locale.ENGLISH );
					birthday = formatter.parse ( unformattedBirthday );
				}
			} catch ( Exception e ) {
				// Ignore, keep the current date
			}
		}
		return birthday;
	}
	
	public static String getUserGender () {
		return Preferences.getStringSetting( R.string.pref_key_other_login_facebook_gender, "male");
	}
	
	/**
	 * Stores the token before broadcasting, so receivers that call isLogged already see the new
	 * token; it then syncs pending operations and requests favorites, ignoring that result.
	 */
	public static void setUserToken(Context context, String token) {
		Preferences.setStringSetting (R.string.pref_key_other_login_user_token, token);
		LoginUtils.notifyLoggedIn (context);
		OperationObject.syncPendingOperations (context);
		
		API.getFavorites (context, token, new AsyncTasksUtils.JsonSyncResultTask () {
			@Override protected void onPostExecute (APIResultObject o) {
				// Nothing to do with the result
			}
		});
	}
	
	/**
	 * Invoked only when requestInfoUser accepts the reply, so it may never be called.
	 */
	public interface OnGraphCallback {
		void onUserFetch(String email);
	}
	
	/**
	 * Asks the sign-in service for the user of the open session holding accessToken and stores the
	 * profile as makeMeRequest does, with the user's name. The callback gets the user's e-mail; a
	 * reply for a session that is no longer active, or without a user, is dropped.
	 */
	public static void requestInfoUser (Context context, final String accessToken, final OnGraphCallback callback) {
		final Session session = Session.getActiveSession ();
		Request.newMeRequest (session, new GraphUserCallback () {
			@Override
			public void onCompleted (GraphUser user, Response response) {
				// The session captured at request time must still be the active one and hold the
				// same token; otherwise a late reply would write another login's profile.
				if (user != null && session == Session.getActiveSession () && accessToken.equals (session.getAccessToken ())) {
					String s = user.toString ();
					Preferences.setStringSetting (R.string.pref_key_other_login_facebook_id, user.getId ());
					Preferences.setStringSetting (R.string.pref_key_other_login_facebook_token, accessToken);
					Preferences.setStringSetting (R.string.pref_key_other_login_user_name, Utils.getJSONObjectValueString (s, "name"));
					Preferences.setStringSetting (R.string.pref_key_other_favs_timestamp, "");
					Preferences.setStringSetting (R.string.pref_key_other_login_facebook_birthday, Utils.getJSONObjectValueString (s, "birthday"));
					Preferences.setStringSetting (R.string.pref_key_other_login_facebook_gender, Utils.getJSONObjectValueString (s, "gender"));
					callback.onUserFetch (Utils.getJSONObjectValueString (s, "email"));
				}
			}
		}).executeAsync ();
	}
	
	public interface LoginListener {
		void onSuccess();
		void onFailure();
	}
	
	/**
	 * Only wrong-password and unknown-user codes get their own message; every other code,
	 * ERROR_NONE included, shows the generic error. A null context shows nothing.
	 */
	public static void showErrorToast(Context context, int errorCode) {
		if(context != null) {
			String error;
			switch(errorCode) {
			case LoginUtils.ERROR_INVALID_PASSWORD:
				error = context.getString (R.string.trans_login_error_invalid_password);
				break;
			case LoginUtils.ERROR_UNKNOWN_USER:
				error = context.getString (R.string.trans_login_error_unknown_user);
				break;
			default:
				error = context.getString (R.string.trans_login_error_unknown_error);
				break;
			}
			if(!error.isEmpty()) {
				Utils.showToast (context, error);
			}
		}
	}
	
	/**
	 * Shows a blocking progress dialog while the Facebook user is fetched, stores the profile,
	 * then registers with the backend; the listener gets onSuccess or onFailure, except when the
	 * session is no longer active at reply time, in which case it gets neither.
	 */
	public static void makeMeRequest ( final Context context, final Session session, final LoginListener listener) {
		final ProgressDialog progress = new ProgressDialog (context);
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.setMessage (context.getString (R.string.trans_general_loading));
		progress.show ();
		Request request = Request.newMeRequest(session, new GraphUserCallback () {
			
			@Override
			public void onCompleted(GraphUser user, Response response) {
				// Dismissed before any check so the dialog closes on every reply, including ones
				// for a stale session.
				progress.dismiss ();
				if( session == Session.getActiveSession () ) {
					if (user != null) {
						String fbid = user.getId ();
						String s = user.toString();
						Preferences.setStringSetting (R.string.pref_key_other_login_facebook_id, fbid);
						Preferences.setStringSetting (R.string.pref_key_other_login_facebook_token, session.getAccessToken ());
						// Unlike requestInfoUser, the user-name setting receives the account id
						// here.
						Preferences.setStringSetting (R.string.pref_key_other_login_user_name, fbid);
						Preferences.setStringSetting (R.string.pref_key_other_favs_timestamp, "");
						Preferences.setStringSetting (R.string.pref_key_other_login_facebook_birthday, Utils.getJSONObjectValueString (s, "birthday") );
						Preferences.setStringSetting (R.string.pref_key_other_login_facebook_gender, Utils.getJSONObjectValueString (s, "gender") );
						
						API.registerFacebook (context, fbid, session.getAccessToken (), new AsyncTasksUtils.JsonSyncResultTask () {
							@Override protected void onPostExecute (APIResultObject result) {
								// Success needs a non-null result with ERROR_NONE; a null result
								// or any backend code gets the generic toast, not the
								// code-specific one from showErrorToast.
								if (result != null) {
									if (result.mError == LoginUtils.ERROR_NONE) {
										// The token is saved and the login broadcast before
										// onSuccess runs, so the listener already sees the stored
										// token.
										LoginUtils.setUserToken (context, result.mToken);
										if (listener != null) listener.onSuccess ();
										return;
									}
								}
								Utils.showToast (context, context.getString (R.string.trans_login_error_unknown_error));
								if (listener != null) {
									listener.onFailure ();
								}
							}
						});
					} else {
						if (listener != null) {
							listener.onFailure ();
						}
					}
					
				}
			}
		});
		request.executeAsync();
	}

	/**
	 * The order matters: the analytics check runs while the token still exists, pending operations
	 * sync before the token is cleared, and the logout broadcast goes last so receivers see the
	 * cleared state.
	 */
	public static void logout (Context context) {
		if( isLogged () ) {
			AnalyticsManager.getInstance ().reportEvent ("SOCIAL", "LOGGED_OUT", "", 0L);
		}
		// Reset user preferences (favorites etc)
		UserSelectedEntitiesObject.deleteAllFavorites ();
		// Sync operations before logging out.
		OperationObject.syncPendingOperations (context, true);
		
		Session session = Session.getActiveSession ();
		if ( session != null && session.isOpened() ) {
			session.closeAndClearTokenInformation();
		}
		
		// Keys are blanked with "" because setStringSetting ignores null.
		Preferences.setStringSetting (R.string.pref_key_other_login_user_token, "");
		Preferences.setStringSetting (R.string.pref_key_other_login_facebook_id, "");
		Preferences.setStringSetting (R.string.pref_key_other_login_facebook_token, "");
		Preferences.setStringSetting (R.string.pref_key_other_login_user_name, "");
		Preferences.setStringSetting (R.string.pref_key_other_favs_timestamp, "");
		Preferences.setLongSetting (R.string.pref_key_other_operations_last_sync_timestamp, 0L);
		
		notifyLoggedOut (context);
	}

	/**
	 * Sends an intent that carries only the action string, with no extras.
	 */
	private static void notify(Context context, String broadcast) {
		Intent intent = new Intent( broadcast );
		LocalBroadcastManager.getInstance( context ).sendBroadcast(intent);
	}
	
	public static void notifyLoginInProgress(Context context) {
		notify(context, BROADCAST_LOGIN_IN_PROGRESS);
	}
	
	public static void notifyLoggedIn(Context context) {
		notify(context, BROADCAST_LOGIN);
	}
	
	public static void notifyLoggedOut(Context context) {
		notify(context, BROADCAST_LOGOUT);
	}
}
