/*
 * Records how a song was heard on a radio as a row in app_song_events. report works out the time
 * from the start date until now, keeps the zapping flag only for short stays, formats both dates
 * with Utils.formatDateToServer and inserts the row through the DAO. The static helpers and delete
 * reach the same DAO and only log or print SQL errors.
 */
package com.garlano.ituner.data.objects;

import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.utils.Utils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@DatabaseTable(tableName = "app_song_events")
public class AppSongEventsObject {

    public static final String FIELD_ID = "id";
    public static final String FIELD_RADIO = "radio";
    public static final String FIELD_SONG = "song";
    public static final String FIELD_METADATA = "metadata";
    public static final String FIELD_WAS_ZAPPING = "was_zapping";
    public static final String FIELD_START_DATE = "start_date";
    public static final String FIELD_END_DATE = "end_date";

    public static void report(long radioId, long songId, String metadata, boolean wasZapping, Date startDate) {

        // Nothing is stored without song metadata or a start time.
        if (metadata == null || metadata.isEmpty() || startDate == null) return;

        // The end of the stay is the moment report is called.
        Date endDate = Utils.getCurrentDate();
        long timeEnding = endDate.getTime();
        long timeStarting = startDate.getTime();
        long diff = timeEnding - timeStarting;
        // Conversion truncates: 15,999 ms gives 15 seconds and keeps the flag, but 16,000 ms gives
        // 16 and clears it.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        // A caller's false always stays false. A true is kept only for stays of 15 seconds or
        // less, including a negative gap when startDate is later than now.
        if (wasZapping && seconds <= 15) { //if it was considered zapping and the stay was at most 15 seconds then it was zapping
            wasZapping = true;
        } else {
            wasZapping = false;
        }

        AppSongEventsObject songEvent = new AppSongEventsObject();
        songEvent.mRadio = radioId;
        songEvent.mSong = songId;
        songEvent.mMetadata = metadata;
        songEvent.mWasZapping = wasZapping;
        songEvent.mStartDate = Utils.formatDateToServer(startDate);
        songEvent.mEndDate = Utils.formatDateToServer(endDate);

        try {
            // create returns the number of rows inserted, which is logged.
            int createdLines = getDao().create(songEvent);
            Log.e(AppSongEventsObject.class.getSimpleName(), "createdLines: " + createdLines);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static Dao<AppSongEventsObject, Long> getDao() throws SQLException {
        return MyApplication.getInstance().getHelper().getDao(AppSongEventsObject.class);
    }

    public static void deleteAll() {
        try {
            DeleteBuilder<AppSongEventsObject, Long> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(AppSongEventsObject.class.getSimpleName(), e.getMessage());
        }
    }

    public static List<AppSongEventsObject> getAll() {
        try {
            return getDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            // Returns null on failure, not an empty list.
            return null;
        }
    }

    /**
     * The database assigns the id on insert unless a non-zero id is already set.
     */
    @DatabaseField(allowGeneratedIdInsert = true, columnName = FIELD_ID, generatedId = true)
    public long mId;
    @DatabaseField(columnName = FIELD_RADIO)
    public long mRadio;
    @DatabaseField(columnName = FIELD_SONG)
    public long mSong;
    /**
     * Never null or empty, because report returns early in that case.
     */
    @DatabaseField(columnName = FIELD_METADATA)
    public String mMetadata;
    @DatabaseField(columnName = FIELD_WAS_ZAPPING)
    public boolean mWasZapping;
    @DatabaseField(columnName = FIELD_START_DATE)
    public String mStartDate;
    @DatabaseField(columnName = FIELD_END_DATE)
    public String mEndDate;

    public AppSongEventsObject() {
    }

    /**
     * Removes the row matching this object's mId. A failure is only logged.
     */
    public void delete() {
        try {
            getDao().delete(this);
        } catch (SQLException e) {
            Log.e(AppSongEventsObject.class.getSimpleName(), e.getMessage());
        }
    }

}
