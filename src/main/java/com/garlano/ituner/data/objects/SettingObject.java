/*
 * Persists string key/value pairs in the "settings" table, with the key as primary id so each key
 * has at most one row. setSetting writes through createOrUpdate, and getSetting reads a value
 * back, giving "" for an absent key or on any error. getLongSetting parses that string and falls
 * back to a default. The display getters throw because setting rows are not meant to be listed.
 */
package com.garlano.ituner.data.objects;

import com.garlano.ituner.MyApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "settings")
public class SettingObject extends DataObject {

	public static final String FIELD_KEY = "key";
	public static final String FIELD_VALUE = "value";
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 746579562740647841L;

	/**
	 * Known values for mKey. Callers pass them to getSetting and setSetting.
	 */
	public static final String SETTING_SERVER_TIMESTAMP = "setting_key.server_timestamp";
	public static final String SETTING_SERVER_TIMESTAMP_SYNC = "setting_key.server_timestamp.sync";
	public static final String SETTING_DATABASE_VERSION = "setting_key.database_version";
	public static final String SETTING_NETWORK_REQUESTS_LAST_RECEIVED = "setting_key.network_requests.last_received";
	public static final String SETTING_NETWORK_REQUESTS_LAST_REQUESTED = "setting_key.network_requests.last_requested";
	public static final String SETTING_NETWORK_REQUESTS_EVENTS_INTERVAL = "setting_key.network_requests.dispatch_events.time_interval";
	public static final String SETTING_NETWORK_REQUESTS_UPDATE_INTERVAL = "setting_key.network_requests.updated_data.time_interval";

	//---------------------------------------------------------------------------------------------
	// FIELDS
	//---------------------------------------------------------------------------------------------

	@DatabaseField(id = true, columnName = FIELD_KEY)
	public String mKey;

	/**
	 * Stored as text whatever its meaning; numeric settings are parsed by getLongSetting.
	 */
	@DatabaseField(columnName = FIELD_VALUE)
	public String mValue;

	//---------------------------------------------------------------------------------------------
	// OVERRIDES
	//---------------------------------------------------------------------------------------------

	@Override
	public CharSequence getTitle(boolean redundancyPrevention) {
		// Throws Error rather than Exception, so a catch of Exception around a display call will
		// not stop it.
		throw new Error("Unusable in this object!");
	}

	@Override
	public CharSequence getSubTitle(boolean redundancyPrevention) {
		throw new Error("Unusable in this object!");
	}

	@Override
	public String getImageURL() {
		throw new Error("Unusable in this object!");
	}

	@Override
	public String getSearchString() {
		throw new Error("Unusable in this object!");
	}

	//---------------------------------------------------------------------------------------------
	// STATIC METHODS
	//---------------------------------------------------------------------------------------------


	/**
	 * Get DAO of this table
	 *
	 * @return the Dao
	 * @throws SQLException
	 */
	public static Dao<SettingObject, String> getDao() throws SQLException {

		return MyApplication.getInstance().getHelper().getDao(SettingObject.class);
	}

	public static long getLongSetting(String key, long defValue) {
		try {
			// An empty result, a null value or non-numeric text all raise NumberFormatException
			// and yield defValue; for example "abc" gives the default, while "42" gives 42.
			return Long.parseLong(getSetting(key));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static String getSetting(String key) {

		try {

			// Any Exception, not only SQLException, is caught here and turned into the
			// empty-string result.
			SettingObject object = getDao().queryForId(key);
			// A row that exists with a null value returns null rather than "".
			return object != null ? object.mValue : "";

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	public static void setSetting(String key, String value) {

		SettingObject object = new SettingObject();
		object.mKey = key;
		object.mValue = value;

		try {
			// Inserts a new key or overwrites the value of an existing one, keeping one row per
			// key.
			getDao().createOrUpdate(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
