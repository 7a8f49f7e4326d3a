/*
 * Static helpers that read and write the app's default shared preferences, where each key is the
 * text of a string resource looked up by id through the application context. Each setter commits
 * synchronously, so a following getter sees the new value. getDefaultCountryCode builds on these
 * to work out a country once and persist it, so later calls return the stored code directly.
 */
package com.garlano.ituner.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.CityObject;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;

import java.util.Locale;

public class Preferences {
	
	public static boolean getBooleanSetting(int resourceId, boolean defaultValue) {
		Context context = MyApplication.getInstance ().getApplicationContext ();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getResources ().getString (resourceId), defaultValue);
	}
	
	public static CountryObject getDefaultCountry() {
		return CountryObject.get (getDefaultCountryCode ());
	}
	
	/**
	 * Returns the saved country code, or derives one by trying, in order, the app's local country,
	 * the country of the closest city, a country matching the device locale, and finally "us".
	 */
	public static String getDefaultCountryCode() {
		String defaultCountryCode;
		Context context = MyApplication.getInstance ().getApplicationContext ();
		defaultCountryCode = getStringSetting (R.string.pref_key_default_country, null);
		if(defaultCountryCode == null) {
			CountryObject appCountry = VersionManager.getInstance().getLocalAppCountry ();
			// The closest city is looked up even when the app country wins; only its country is
			// used, and only as the second choice.
			CityObject city = CityObject.getClosestCity ();
			if( appCountry != null ) {
				defaultCountryCode = appCountry.mCode;
			} else if ( city != null && city.mCountry != null ) {
				defaultCountryCode = city.mCountry.mCode;
			} else {
				// Locale regions are upper case, so they are lowered first: a device region "ES"
				// is looked up as "es", and an unknown code leaves the result null.
				CountryObject c = CountryObject.get (context.getResources().getConfiguration().locale.getCountry ().toLowerCase(Locale.US));
				if( c != null ) {
					defaultCountryCode = c.mCode;
				}
			}
			if( defaultCountryCode == null ) {
				defaultCountryCode = Locale.US.getCountry().toLowerCase(Locale.US);
			}
			// Persisting the result means the fallback chain runs only until a code has been
			// stored once; what is stored is never null because the step above guarantees a code.
			setStringSetting (R.string.pref_key_default_country, defaultCountryCode);
		}
		
		return defaultCountryCode;
	}
	
	public static int getIntSetting (int resourceId, int defaultValue) {
		Context context = MyApplication.getInstance().getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getInt(context.getString(resourceId), defaultValue);
	}
	
	public static long getLongSetting(int resourceId, long defaultValue) {
		Context context = MyApplication.getInstance().getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getLong(context.getResources().getString(resourceId), defaultValue);
	}

	/**
	 * Unlike the two-argument form, a missing key yields the empty string, not null.
	 */
	public static String getStringSetting(int resourceId) {
		return getStringSetting(resourceId, "");
	}
	public static String getStringSetting(int resourceId, String defaultValue) {
		Context context = MyApplication.getInstance ().getApplicationContext ();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences (context);
		return sharedPreferences.getString (context.getResources().getString(resourceId), defaultValue );
	}
	
	public static void setBooleanSetting(int resourceId, boolean value) {
		Context context = MyApplication.getInstance ().getApplicationContext ();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences (context).edit();
		editor.putBoolean (context.getResources ().getString (resourceId), value);
		// commit writes synchronously before returning, so the value is on disk when this method
		// ends.
		editor.commit ();
	}
	
	public static void setIntSetting(int resourceId, int value) {
		Context context = MyApplication.getInstance().getApplicationContext();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(context.getResources().getString(resourceId), value);
		editor.commit();
	}
	
	public static void setLongSetting(int resourceId, long value) {
		Context context = MyApplication.getInstance().getApplicationContext();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(context.getResources().getString(resourceId), value);
		editor.commit();
	}
	
	/**
	 * A null value is dropped without writing, so a stored string can be cleared only by writing
	 * "", which is what callers resetting a key pass.
	 */
	public static void setStringSetting(int resourceId, String value) {
		if( value == null ) return;

		Context context = MyApplication.getInstance ().getApplicationContext ();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences (context).edit();
		editor.putString (context.getResources ().getString (resourceId), value);
		editor.commit ();
	}
	
}
