/*
 * Loads every stored row of each event table through its getAll method and converts the rows to
 * JSON arrays, one object per row. A shared helper does the iteration and failure handling, and
 * each table supplies only its column mapping. Also builds the small object that identifies one
 * favorite element. Every call builds fresh arrays, and the methods share no state.
 */
package com.garlano.ituner.data.api;

import com.garlano.ituner.data.objects.AppPlaybackEventsObject;
import com.garlano.ituner.data.objects.AppSearchEventsObject;
import com.garlano.ituner.data.objects.AppSongEventsObject;
import com.garlano.ituner.data.objects.AppUsageEventsObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * JSON forms of the local event rows for /statistics (one object per row, keyed by the table's
 * column names) and of a favorite element for /favorites. Null when the rows cannot be read.
 */
public class APIUtils {

    /**
     * A null list gives null and an empty list gives an empty array; a JSONException from any row
     * makes the whole result null, never a partial array.
     */
    private static <T> JSONArray toArray(List<T> rows, Row<T> row) {
        if (rows == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        try {
            for (T o : rows) {
                // put appends in list order, so the array keeps the order that getAll returned.
                array.put(row.json(o));
            }
        } catch (JSONException e) {
            return null;
        }
        return array;
    }

    /**
     * Lets each getter supply only its column mapping, while toArray does the looping and turns a
     * conversion failure into null.
     */
    private interface Row<T> {
        JSONObject json(T row) throws JSONException;
    }

    public static JSONArray getAllPlaybackEvents() {
        return toArray(AppPlaybackEventsObject.getAll(), new Row<AppPlaybackEventsObject>() {
            @Override
            public JSONObject json(AppPlaybackEventsObject e) throws JSONException {
                // put with a null value removes the key, so a null field is left out of the object
                // instead of being written as JSON null; a NaN or infinite double would throw and
                // null the whole array.
                return new JSONObject().put("radio", e.mRadio).put("stream", e.mStream).put("stream_url", e.mStreamUrl)
                        .put("metadata", e.mMetadata).put("success", e.mSuccess).put("play_date", e.mPlayDate)
                        .put("start_date", e.mStartDate).put("end_date", e.mEndDate).put("error_domain", e.mErrorDomain)
                        .put("error_code", e.mErrorCode).put("error_description", e.mErrorDescription);
            }
        });
    }

    public static JSONArray getAllSearchEvents() {
        return toArray(AppSearchEventsObject.getAll(), new Row<AppSearchEventsObject>() {
            @Override
            public JSONObject json(AppSearchEventsObject e) throws JSONException {
                // The same null rule holds here: for example, a row whose country code is null is
                // sent without the country_code key.
                return new JSONObject().put("search_term", e.mSearchTerm).put("origin_of_search", e.mOriginOfSearch)
                        .put("country_code", e.mCountryCode).put("date", e.mDate);
            }
        });
    }

    public static JSONArray getAllUsageEvents() {
        return toArray(AppUsageEventsObject.getAll(), new Row<AppUsageEventsObject>() {
            @Override
            public JSONObject json(AppUsageEventsObject e) throws JSONException {
                // Three keys per usage row; a null field drops its key, as with the other tables.
                return new JSONObject().put("session_id", e.mSessionId).put("startup", e.mStartup).put("date", e.mDate);
            }
        });
    }

    public static JSONArray getAllSongEvents() {
        return toArray(AppSongEventsObject.getAll(), new Row<AppSongEventsObject>() {
            @Override
            public JSONObject json(AppSongEventsObject e) throws JSONException {
                // zapping is sent under the key was_zapping, next to the song's start and end
                // dates.
                return new JSONObject().put("radio", e.mRadio).put("song", e.mSong).put("metadata", e.mMetadata)
                        .put("was_zapping", e.mWasZapping).put("start_date", e.mStartDate).put("end_date", e.mEndDate);
            }
        });
    }

    /**
     * The favorite element: its type name (radio, podcast, music, app_music), id and, for songs and
     * podcasts, the country code they belong to.
     */
    public static JSONObject createElementJSON(int type, long id, String countryCode) {
        JSONObject element = new JSONObject();
        try {
            // If translateTypeIntToString returns null, the type key is left out, because put with
            // a null value removes it.
            element.put("type", UserSelectedEntitiesObject.translateTypeIntToString(type)).put("id", id);
            // Elements without a country code carry only type and id.
            if (countryCode != null) {
                element.put("country_code", countryCode);
            }
        } catch (JSONException e) {
            // The element is still returned after a failure, holding whatever was put before the
            // exception, possibly nothing.
            e.printStackTrace();
        }
        return element;
    }
}
