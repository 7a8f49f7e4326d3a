/*
 * ORMLite entity for the app_playback_events table, with static helpers that reach the DAO through
 * the application's database helper. deleteAll and getAll act on the whole table and delete
 * removes one row. SQL errors are logged instead of thrown.
 */
package com.garlano.ituner.data.objects;

import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "app_playback_events")
public class AppPlaybackEventsObject {

    /**
     * These names are used in the field annotations below, so each constant is the real column
     * name in the table.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_RADIO = "radio";
    public static final String FIELD_STREAM = "stream";
    public static final String FIELD_STREAM_URL = "stream_url";
    public static final String FIELD_METADATA = "metadata";
    public static final String FIELD_SUCCESS = "success";
    public static final String FIELD_PLAY_DATE = "play_date";
    public static final String FIELD_START_DATE = "start_date";
    public static final String FIELD_END_DATE = "end_date";
    public static final String FIELD_ERROR_DOMAIN = "error_domain";
    public static final String FIELD_ERROR_CODE = "error_code";
    public static final String FIELD_ERROR_DESCRIPTION = "error_description";

    public static Dao<AppPlaybackEventsObject, Long> getDao() throws SQLException {
        return MyApplication.getInstance().getHelper().getDao(AppPlaybackEventsObject.class);
    }

    public static void deleteAll() {
        try {
            // A DeleteBuilder with no where clause removes every row in the table.
            DeleteBuilder<AppPlaybackEventsObject, Long> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(AppPlaybackEventsObject.class.getSimpleName(), e.getMessage());
        }
    }

    public static List<AppPlaybackEventsObject> getAll() {
        try {
            return getDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            // Returns null, not an empty list, on failure, so callers must check for null.
            return null;
        }
    }

    /**
     * generatedId lets the database assign the id when the row is created. allowGeneratedIdInsert
     * lets an object with a non-zero id keep that id when inserted.
     */
    @DatabaseField(allowGeneratedIdInsert = true, columnName = FIELD_ID, generatedId = true)
    public long mId;
    @DatabaseField(columnName = FIELD_RADIO)
    public long mRadio;
    @DatabaseField(columnName = FIELD_STREAM)
    public long mStream;
    @DatabaseField(columnName = FIELD_STREAM_URL)
    public String mStreamUrl;
    /**
     * Unlike the song event table, metadata here is a boolean flag rather than text.
     */
    @DatabaseField(columnName = FIELD_METADATA)
    public boolean mMetadata;
    @DatabaseField(columnName = FIELD_SUCCESS)
    public long mSuccess;
    /**
     * Dates are stored as strings in whatever format the caller supplies.
     */
    @DatabaseField(columnName = FIELD_START_DATE)
    public String mStartDate;
    @DatabaseField(columnName = FIELD_END_DATE)
    public String mEndDate;
    @DatabaseField(columnName = FIELD_ERROR_DOMAIN)
    public String mErrorDomain;
    @DatabaseField(columnName = FIELD_ERROR_CODE)
    public long mErrorCode;
    @DatabaseField(columnName = FIELD_ERROR_DESCRIPTION)
    public String mErrorDescription;
    @DatabaseField(columnName = FIELD_PLAY_DATE)
    public String mPlayDate;

    /**
     * ORMLite needs a no-argument constructor to build objects from query rows.
     */
    public AppPlaybackEventsObject() {
    }

    public void delete() {
        try {
            // Deletes the row matching this object's mId. A failure is only logged.
            getDao().delete(this);
        } catch (SQLException e) {
            Log.e(AppPlaybackEventsObject.class.getSimpleName(), e.getMessage());
        }
    }

}
