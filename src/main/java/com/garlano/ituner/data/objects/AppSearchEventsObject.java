/*
 * Stores search events as rows in app_search_events and reports each search to analytics.
 * registerSearchEvent drops short terms, adds a timestamp and the default country code, inserts
 * the row through the DAO, and then always sends the analytics event. It also reports a goal for
 * the terms news and jazz. deleteAll and getAll act on the whole table and only log SQL errors.
 */
package com.garlano.ituner.data.objects;

import android.content.Context;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@DatabaseTable(tableName = "app_search_events")
public class AppSearchEventsObject {

    private final static String TAG = AppSearchEventsObject.class.getSimpleName();

    public static final String FIELD_ID = "id";
    public static final String FIELD_SEARCH_TERM = "search_term";
    public static final String FIELD_ORIGIN_OF_SEARCH = "origin_of_search";
    public static final String FIELD_COUNTRY_CODE = "country_code";
    public static final String FIELD_DATE = "date";

    public static Dao<AppSearchEventsObject, Long> getDao() throws SQLException {
        return MyApplication.getInstance().getHelper().getDao(AppSearchEventsObject.class);
    }

    public static void deleteAll() {
        try {
            DeleteBuilder<AppSearchEventsObject, Long> deleteBuilder = getDao().deleteBuilder();
            deleteBuilder.delete();
        } catch (SQLException e) {
            // A failure is only printed, and the table keeps its rows.
            e.printStackTrace();
        }
    }

    public static List<AppSearchEventsObject> getAll() {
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
    @DatabaseField(columnName = FIELD_SEARCH_TERM)
    public String mSearchTerm;
    @DatabaseField(columnName = FIELD_ORIGIN_OF_SEARCH)
    public String mOriginOfSearch;
    @DatabaseField(columnName = FIELD_COUNTRY_CODE)
    public String mCountryCode;
    /**
     * Holds the time text built in registerSearchEvent, or an empty string.
     */
    @DatabaseField(columnName = FIELD_DATE)
    public String mDate;

    public AppSearchEventsObject() {
    }

    public static void registerSearchEvent(Context context, String search) {

        // Terms of two characters or fewer are dropped and reported nowhere: "ab" is skipped and
        // "abc" is recorded.
        if(search == null || search.length() <= 2) return;

        // Locale.UK keeps the digits ASCII, and Z appends the numeric UTC offset, such as +0100.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
        Date dateToFormat = Utils.getCurrentDate();
        // Stays empty when Utils.getCurrentDate returns null, so the row is still stored, with no
        // date.
        String dateFormated = "";
        if(dateToFormat != null) {
            dateFormated = dateFormat.format(dateToFormat);
        }

        AppSearchEventsObject event = new AppSearchEventsObject();
        event.mSearchTerm = search;
        // Every row written here has an empty origin.
        event.mOriginOfSearch = "";
        event.mCountryCode = Preferences.getDefaultCountryCode();
        event.mDate = dateFormated;

        try {
            getDao().create(event);
            Log.e(TAG, "search event created for: " + search);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Inside finally, so the analytics event is sent even when the insert fails.
            AnalyticsManager.getInstance().reportEvent("SEARCHED", "GENERAL", search, 0L);
            // Matches only the exact word, ignoring case: "News" counts, but "jazz music" does
            // not.
            if (search.equalsIgnoreCase("news")) {
                AnalyticsManager.getInstance().reportGoalReached(
                        "SEARCHED_FOR_NEWS",
                        8,
                        R.string.pref_key_goal_searched_for_news
                );
            } else if (search.equalsIgnoreCase("jazz")) {
                AnalyticsManager.getInstance().reportGoalReached(
                        "SEARCHED_FOR_JAZZ",
                        4,
                        R.string.pref_key_goal_searched_for_jazz
                );
            }
        }

    }

}
