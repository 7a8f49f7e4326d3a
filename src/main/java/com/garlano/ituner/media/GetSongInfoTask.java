/*
 * Background task that looks up song metadata for each query string through a JSON web service.
 * For each query it builds a search URL, or a lookup URL when id lookup is on, from string
 * resources with the country code and query URL-encoded. It puts the request on the shared Volley
 * queue and blocks the worker thread up to 10 seconds on a RequestFuture. The first entry of the
 * response's "results" array becomes a MusicObject. The listener is called once per query, from
 * the background thread, with that object or with null when the call, the parsing or any required
 * field fails.
 */
package com.garlano.ituner.media;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.garlano.ituner.data.RequestsManager;
import com.garlano.ituner.data.objects.MusicObject;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSongInfoTask extends AsyncTask<String, Void, Void> {

    /**
     * Invoked from doInBackground, so on the worker thread, once per query string; the argument is
     * null when nothing usable was found.
     */
    public interface MetadataRetrieverPreparedListener {
        void onMetadataRetrieverPrepared(MusicObject musicObject);

    }

    private static final String TAG = GetSongInfoTask.class.getSimpleName();

    private Context mContext;
    private MetadataRetrieverPreparedListener mListener;
    private boolean mLookupId;

    private static final String METADATA_RESULTS = "results";

    /**
     * Keys read from each result object; all but the error key are required for a MusicObject to
     * be returned.
     */
    public static final String JSON_KEY_ID = "trackId";
    public static final String JSON_TITLE = "trackName";
    public static final String JSON_ARTIST = "artistName";
    public static final String JSON_ARTWORK = "artworkUrl100";
    public static final String JSON_PREVIEW_URL = "previewUrl";
    public static final String JSON_ERROR = "errorMessage";

    /**
     * May be null or empty; the first query then fills it from preferences, and later queries of
     * the same task reuse that value.
     */
    private String mCountryCode;


    /**
     * Search mode with no country code, so the preference default is used.
     */
    public GetSongInfoTask(Context context, MetadataRetrieverPreparedListener listener) {
        super();

        mContext = context;
        mListener = listener;
        mLookupId = false;
    }

    public GetSongInfoTask(Context context, boolean lookupId, String countryCode, MetadataRetrieverPreparedListener listener) {
        super();

        mContext = context;
        mListener = listener;
        mLookupId = lookupId;
        mCountryCode = countryCode;
    }

    /**
     * Returns null as soon as the track id, artist, title, artwork URL or preview URL is missing,
     * and also when an error message is present. A null result gives a MusicObject that holds only
     * the country code.
     */
    private MusicObject parseMusicFromResult(JSONObject result, String countryCode) throws JSONException {
        MusicObject music = new MusicObject();
        music.mCountryCode = countryCode;

        if (result != null) {
            // idTrack.
            long idTrack = result.optLong(JSON_KEY_ID, -1);
            // -1 is the fallback, returned when the id key is absent or cannot be read as a long.
            if (idTrack == -1) {
                return null;
            }
            music.mId = idTrack;

            // artist.
            String artist = result.optString(JSON_ARTIST, null);
            if (artist == null) {
                return null;
            }
            music.mArtist = artist;

            // title.
            String title = result.optString(JSON_TITLE, null);
            if (title == null) {
                return null;
            }
            music.mName = title;

            // image-url.
            String artworkUrl = result.optString(JSON_ARTWORK, null);
            if (artworkUrl == null) {
                return null;
            }
            // Request a larger artwork by replacing the resolution size in the url.
            artworkUrl = artworkUrl.replace("100x100", "225x225");
            music.mImageUrl = artworkUrl;

            // stream-url.
            String previewUrl = result.optString(JSON_PREVIEW_URL, null);
            if (previewUrl == null) {
                return null;
            }
            music.mStreamUrl = previewUrl;

            // check for error-message.
            String errorMessage = result.optString(JSON_ERROR, null);
            // Even with every required field present, an error message discards the whole object.
            if (errorMessage != null) {
                music = null;
            }
        }

        return music;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Each query is handled on its own with a fresh null result, so one failure does not
        // affect the others.
        for (String query : params) {
            MusicObject music = null;

            // If there is no country code, use the default country setting (or "us").
            if (mCountryCode == null || mCountryCode.isEmpty()) {
                // Falls back to "us" when the preference is unset; the result is stored in the
                // field, so it is read from preferences only once.
                mCountryCode = Preferences.getStringSetting(R.string.pref_key_default_country, "us");
            }

            String formattedUrl = mContext.getResources().getString(R.string.url_search_song, Uri.encode(mCountryCode), Uri.encode(query));

            // In lookup mode the query is put into the lookup URL instead, replacing the search
            // URL built just above.
            if (mLookupId) {
                formattedUrl = mContext.getResources().getString(R.string.url_lookup_song, Uri.encode(mCountryCode), Uri.encode(query));
            }

            JsonObjectRequest request;
            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            // The future serves as both the success and the error listener, so get() either
            // returns the parsed response or throws an ExecutionException that wraps the Volley
            // error.
            request = new JsonObjectRequest(formattedUrl, new JSONObject(), future, future);
            RequestsManager.getInstance().addToRequestQueue(request);

            try {
                // Blocking here is only workable off the main thread, where doInBackground runs;
                // after 10 seconds a TimeoutException ends this query with a null result.
                JSONObject response = future.get(10, TimeUnit.SECONDS);

                JSONArray results = response.optJSONArray(METADATA_RESULTS);

                // A missing or empty results array leaves music null.
                if (results != null && results.length() > 0) {
                    music = parseMusicFromResult(results.optJSONObject(0), mCountryCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }

            // The listener receives a value for every query, including the null results.
            if (mListener != null) {
                mListener.onMetadataRetrieverPrepared(music);
            }
        }

        // Results go only through the listener, so nothing is passed to onPostExecute.
        return null;
    }
}
