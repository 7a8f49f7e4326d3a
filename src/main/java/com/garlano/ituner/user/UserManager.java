/*
 * Singleton, created on the first getInstance call, that keeps two advertising identifiers in
 * preferences: one the app generates itself and one fetched through GoogleAdvertisingHelper. The
 * getters only read back what init stored, so they return null before init has run.
 */
package com.garlano.ituner.user;

import android.content.Context;
import android.os.AsyncTask;

import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import java.util.UUID;

public class UserManager {
	
	private static final String TAG = UserManager.class.getSimpleName();
	
	private static UserManager sInstance = null;
	
	public static UserManager getInstance() {
		if( sInstance == null ) {
			sInstance = new UserManager();
		}
		return sInstance;
	}
	
	private UserManager() { 
	}
	
	private void initAdvertisingIdentifier(Context context) {
		String id = Preferences.getStringSetting (R.string.pref_key_other_app_advertising_id, null);
		// The random UUID is made only when no non-empty id is saved, so it stays stable across
		// launches.
		if( id == null || id.isEmpty () ) {
			UUID uuid = UUID.randomUUID ();
			Preferences.setStringSetting (R.string.pref_key_other_app_advertising_id, uuid.toString ());
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override protected Void doInBackground (Void... params) {
				GoogleAdvertisingHelper helper = new GoogleAdvertisingHelper(context);
				helper.initInMainThread();
				// Runs off the main thread; if getId returns null, setStringSetting skips the
				// write and any earlier Google id stays.
				Preferences.setStringSetting (R.string.pref_key_other_google_advertising_id, helper.getId ());
				return null;
			}
		}.execute ();
	}
	
	public String getAppGeneratedAdvertisingId () {
		return Preferences.getStringSetting (R.string.pref_key_other_app_advertising_id, null);
	}
	
	public String getGoogleAdvertisingIdentifier () {
		return Preferences.getStringSetting (R.string.pref_key_other_google_advertising_id, null);
	}
	
	public void init(Context context) {
		initAdvertisingIdentifier (context);
	}

}
