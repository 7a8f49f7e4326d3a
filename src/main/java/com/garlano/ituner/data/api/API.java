/*
 * Talks to the app's backend over Volley for usage statistics, push and device registration, the
 * radio catalogue, ad configuration, account sign-up and login, favorites, suggestions and radio
 * lists. Most methods build a JSON body or a query map, wrap it in an APIRequest from its factory
 * and queue it on the shared RequestsManager. Some report back through listener callbacks; others
 * block on a RequestFuture and then return or store the reply. updateRadios is the largest path:
 * it downloads the catalogue changes, parses them into lists in memory, then rewrites the radio,
 * stream, city, genre, user-list and radio-list tables in one SQLite transaction, using statements
 * held in static fields. Stored preferences and settings carry state between calls, such as the
 * device token, the favorites timestamp and the radios timestamp.
 */
package com.garlano.ituner.data.api;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.garlano.agcrossselling2.openudid.OpenUDIDFuture;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.data.RequestsManager;
import com.garlano.ituner.data.database.DatabaseHelper;
import com.garlano.ituner.data.objects.RadioListObject;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.SettingObject;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.AsyncTasksUtils;
import com.garlano.ituner.utils.Constants;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.SimpleSHA256;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.version.VersionManager;
import com.garlano.itunerlib.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.misc.TransactionManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

/**
 * All members are static. State that lasts between calls lives in the compiled statement fields
 * and in stored settings and preferences.
 */
public class API {

    /**
     * Callback for requests that end in either success or an error message. The message comes from
     * the VolleyError or JSONException and may be null when the throwable carries none.
     */
    public interface APIRequestFinishedListener {

        void onSuccess();

        void onError(String errorMessage);
    }

    /**
     * Callback for requests that only report whether they succeeded.
     */
    public interface OnSuccess {

        void onSuccess(boolean success);
    }

    /**
     * Writes a debug-level log line under this class's TAG.
     */
    public static void iTunerLog(String message) {
        Log.d(TAG, message);
    }

    protected static final String TAG = API.class.getSimpleName();

    /**
     * Endpoint names passed to APIRequest.Factory as the request path. Several are also passed to
     * the queue as a second argument next to the request.
     */
    private static final String REQUEST_STATISTICS = "statistics";
    private static final String REQUEST_REGISTER_PUSH_TOKEN = "pushtoken";
    private static final String REQUEST_SUGGEST_RADIO = "suggest_radio";
    private static final String REQUEST_RADIOS = "radios";
    private static final String REQUEST_REGISTER_DEVICE = "register_device";
    private static final String REQUEST_AD_SETTINGS = "adsettings";
    private static final String REQUEST_AD_PRIORITIES = "adnetworks";
    private static final String REQUEST_REGISTER_USER = "register_user";
    private static final String REQUEST_LOGIN = "login";
    private static final String REQUEST_FAVORITES = "favorites";
    private static final String REQUEST_RECOMMENDED = "recommended";
    private static final String REQUEST_RADIOLIST = "radiolist";


    /**
     * Values for the "list" parameter of the radiolist request. getYouMayLikeList picks one
     * according to the app flavour reported by VersionManager.
     */
    private static final String YOUMAYLIKE = "YOUMAYLIKE";
    private static final String YOUMAYLIKE_JAZZ = "YOUMAYLIKEJAZZ";
    private static final String YOUMAYLIKE_RELAX = "YOUMAYLIKERELAX";
    private static final String YOUMAYLIKE_CLASSICAL = "YOUMAYLIKECLASSICAL";

    /**
     * Values for the "action" field of the favorites request body built in synchFavorites.
     */
    private static final String FAVORITES_ACTION_GET = "get";
    private static final String FAVORITES_ACTION_ADD = "add";
    private static final String FAVORITES_ACTION_REMOVE = "remove";

    /**
     * Compiled statements used only inside updateRadios. Each call recompiles all twelve against
     * the current writable database and overwrites these fields before the transaction that uses
     * them. Bind positions follow the column order written in each SQL string.
     */
    private static SQLiteStatement mRadiosPrepared;
    private static SQLiteStatement mRadiosDeletePrepared;
    private static SQLiteStatement mStreamsDeletePrepared;
    private static SQLiteStatement mStreamsUpdatePrepared;
    private static SQLiteStatement mRadiosCitiesDeletePrepared;
    private static SQLiteStatement mRadiosCitiesUpdatePrepared;
    private static SQLiteStatement mRadiosGenresDeletePrepared;
    private static SQLiteStatement mRadiosGenresUpdatePrepared;
    private static SQLiteStatement mUserRadiosDeletePrepared;
    private static SQLiteStatement mGlobalOpsPrepared;
    private static SQLiteStatement mRadioListUpdatePrepared;
    private static SQLiteStatement mRadioListDetailUpdatePrepared;

    /**
     * Sends usage statistics to the server.
     *
     * @param context  the application context.
     * @param listener a listener that will be fired when the call has finished. Cannot be null.
     */
    public static void sendStatistics(Context context, APIRequestFinishedListener listener) {

        // A null listener is treated as a programming error: Error is thrown before any work is
        // done, so no request is built.
        if (listener == null) {
            throw new Error("listener must not be null!");
        }

        JSONObject jsonObj = new JSONObject();
        APIRequest statisticsRequest;

        try {
            // Each getter yields a JSON array of stored events, or null. An array goes into the
            // body only when it is non-null and non-empty, so a run with no events sends only the
            // three identifying fields. For example, two plays and no searches give a body with a
            // two-entry "plays" and no "searches" key.
            JSONArray playbackEventsList = APIUtils.getAllPlaybackEvents(),
                    searchEventsList = APIUtils.getAllSearchEvents(),
                    usageEventsList = APIUtils.getAllUsageEvents(),
                    songEventsList = APIUtils.getAllSongEvents();

            if (playbackEventsList != null) {
                if (playbackEventsList.length() > 0) {
                    jsonObj.put("plays", playbackEventsList);
                }
            }

            if (searchEventsList != null) {
                if (searchEventsList.length() > 0) {
                    jsonObj.put("searches", searchEventsList);
                }
            }

            if (usageEventsList != null) {
                if (usageEventsList.length() > 0) {
                    jsonObj.put("app_usage", usageEventsList);
                }
            }

            if (songEventsList != null) {
                if (songEventsList.length() > 0) {
                    jsonObj.put("songs", songEventsList);
                }
            }

            // If the stored device token or the user token is null, org.json's put with a null
            // value leaves that key out of the body instead of sending null.
            jsonObj.put("app_codename", VersionManager.getInstance().getAppCodename());
            jsonObj.put("device_token", Preferences.getStringSetting(R.string.pref_key_other_device_token));
            jsonObj.put("user_token", LoginUtils.getUserToken());

            // On success the response body is ignored and only onSuccess fires. On a Volley error,
            // the error's message is handed to onError.
            statisticsRequest = APIRequest.Factory.createPOSTRequest(context, REQUEST_STATISTICS,
                    jsonObj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            listener.onSuccess();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onError(error.getMessage());
                        }
                    }
            );

        } catch (JSONException e) {
            // A JSON failure while building the body is reported through onError, and nothing is
            // queued.
            listener.onError(e.getMessage());
            e.printStackTrace();
            return;
        }

        // Zero retries with the default timeout and backoff, so each call makes a single attempt.
        // A timeout or failure goes to onError and Volley does not send the batch again.
        statisticsRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        // The reply is not kept in Volley's response cache.
        statisticsRequest.setShouldCache(false);
        RequestsManager.getInstance().addToRequestQueue(statisticsRequest, REQUEST_STATISTICS);
    }

    /**
     * Sends current push information to the server in order to allow the server to send push notifications to this phone.
     * No request is made if the sender id or the device token is missing.
     *
     * @param context the application context.
     */
    public static void registerPushToken(Context context) {

        // The sender id is read from the app's manifest metadata, defaults to an empty string, and
        // has every uppercase 'L' character removed before use.
        String senderId = MyApplication.getInstance().getMetadataBundle().getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_cross_selling_sender_id), "").replace("L", "");
        String deviceToken = Preferences.getStringSetting(R.string.pref_key_other_device_token);
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

        // Nothing is attempted without a sender id, a stored device token or a GCM instance. The
        // device token is the one registerDevice stores, so registerDevice has to have succeeded
        // first.
        if (senderId.isEmpty() || deviceToken == null || deviceToken.isEmpty() || gcm == null) {
            Log.e(TAG, "Could not register push token!");
            return;
        }

        try {
            // gcm.register blocks on the network and may throw. Any exception from here to the end
            // of the method is only logged by the catch below, and the stored push token stays
            // unchanged.
            String token = gcm.register(senderId);

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("app_codename", VersionManager.getInstance().getAppCodename());

            jsonObj.put("device_token", deviceToken);
            jsonObj.put("push_token", token);

            Log.e(TAG, "pushtoken -> sending registration");

            // The future serves as both the success and the error listener. future.get therefore
            // blocks this thread, with no timeout, until the reply arrives, and throws
            // ExecutionException on a Volley error.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            APIRequest registerRequest = APIRequest.Factory.createPOSTRequest(context, REQUEST_REGISTER_PUSH_TOKEN, jsonObj, future, future);
            RequestsManager.getInstance().addToRequestQueue(registerRequest, REQUEST_REGISTER_PUSH_TOKEN);

            JSONObject response = future.get();
            JSONObject objectToRead = response.getJSONObject("objects");

            // The reply must hold objects.error. getJSONObject and getBoolean throw when a key is
            // missing, and that lands in the catch. A true flag ends the method without saving
            // anything.
            boolean error = objectToRead.getBoolean("error");
            if (error) {
                return;
            }

            // Only when the reply has error=false are the push token and the current version code
            // saved together.
            Preferences.setIntSetting(R.string.pref_key_push_token_app_version, MyApplication.getInstance().getVersionCode());
            Preferences.setStringSetting(R.string.pref_key_push_token, token);

        } catch (Exception e) {
            Log.e(TAG, "registerPushToken", e);
        }
    }

    /**
     * Updates the current list of radios according to those receives from the API.
     *
     * @param context                  the application context
     * @param clientTimestamp          current radio version
     * @param lastServerCallTimeInSecs last call to the server (used for statistics)
     */
    public static void updateRadios(Context context, long clientTimestamp, long lastServerCallTimeInSecs) {

        // The client's catalogue timestamp goes out as a string. The timestamp in the reply is
        // compared against it below to decide whether anything needs writing.
        Map<String, String> map = new HashMap<>();
        map.put("timestamp", clientTimestamp + "");
        map.put("app_codename", VersionManager.getInstance().getAppCodename());
        map.put("app_version", MyApplication.getInstance().getVersionName());
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        APIRequest radiosRequest = APIRequest.Factory.createGETRequest(context, REQUEST_RADIOS,
                map, future, future);
        radiosRequest.setShouldCache(false);

        try {
            DatabaseHelper dbHelper = MyApplication.getInstance().getHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Without a writable database the method returns before the request is queued, so no
            // network call is made.
            if (db == null) {
                Log.e(TAG, "Error: db == null");
                return;
            }

            dbHelper.setWriteAheadLoggingEnabled(true);

            // WAL journaling lets readers keep working while the bulk write runs. synchronous=OFF
            // lets SQLite hand writes to the OS without waiting for them to reach storage. Both
            // are set through ORMLite's raw query on the radio DAO.
            dbHelper.getRuntimeExceptionDao(RadioObject.class).queryRaw("PRAGMA journal_mode=WAL;");
            dbHelper.getRuntimeExceptionDao(RadioObject.class).queryRaw("PRAGMA synchronous=OFF;");

            // Statements are compiled before the request is queued, so the transaction later only
            // binds and executes. INSERT OR REPLACE makes a re-sent radio id overwrite its
            // existing row instead of failing.
            mRadiosPrepared = db.compileStatement("INSERT OR REPLACE INTO radio (id, name, ord, country, image_url, search_terms, has_metadata, hidden) VALUES (?,?,?,?,?,?,?,?)");
            mRadiosDeletePrepared = db.compileStatement("DELETE FROM radio WHERE id=(?)");

            // With one bound value, "IN (?)" matches a single radio id, the same as "radio = ?".
            // The transaction binds one radio id at a time.
            mStreamsDeletePrepared = db.compileStatement("DELETE FROM stream WHERE radio IN (?)");
            mStreamsUpdatePrepared = db.compileStatement("INSERT OR REPLACE INTO stream(id, radio, quality, url, rank) VALUES(?, ?, ?, ?, ?)");

            mRadiosCitiesDeletePrepared = db.compileStatement("DELETE FROM radios_cities WHERE radio IN (?)");
            mRadiosCitiesUpdatePrepared = db.compileStatement("INSERT OR REPLACE INTO radios_cities(radio, city, frequency) VALUES(?, ?, ?)");

            mRadiosGenresDeletePrepared = db.compileStatement("DELETE FROM radios_genres WHERE radio IN (?)");
            mRadiosGenresUpdatePrepared = db.compileStatement("INSERT OR REPLACE INTO radios_genres(radio, genre) VALUES(?, ?)");

            // Rows of type 0 in user_selected_entities are matched against radio ids, so this
            // removes one radio from the user's selections.
            mUserRadiosDeletePrepared = db.compileStatement("DELETE FROM user_selected_entities WHERE type=0 AND id=(?)");

            // Sets hidden and order on an existing radio by id. An id that has no row is updated
            // nowhere, and no row is created.
            mGlobalOpsPrepared = db.compileStatement("UPDATE radio SET hidden=(?),ord=(?) WHERE id=(?)");

            mRadioListUpdatePrepared = db.compileStatement("INSERT OR REPLACE INTO radio_list (id, name, rank) VALUES (?,?,?)");
            mRadioListDetailUpdatePrepared = db.compileStatement("INSERT OR REPLACE INTO radio_list_detail (radio_list, radio, rank) VALUES (?,?,?)");

            // The request is queued only after every statement has been compiled without error.
            RequestsManager.getInstance().addToRequestQueue(radiosRequest);

            // last_requested is written with the caller's call time before waiting, so it is
            // recorded even if the reply never comes.
            SettingObject.setSetting("setting_key.network_requests.last_requested", lastServerCallTimeInSecs + "");
            // Blocks with no timeout. A Volley error surfaces as ExecutionException, which the
            // outer catch logs; nothing has been written to the tables yet, so they stay as they
            // were.
            JSONObject response = future.get();
            Log.e(API.class.getName(), "transaction received");
            long nowInSecs = Utils.getCurrentTimeInSeconds();
            // The reported duration is in milliseconds. For example, a call started at 1000 s with
            // the reply at 1003 s reports (1003 - 1000) * 1000 = 3000 ms.
            AnalyticsManager.getInstance().reportTimedEvent("DATABASE_UPDATE", "SERVER_RESPONSE", "", (nowInSecs - lastServerCallTimeInSecs) * 1000);
            SettingObject.setSetting("setting_key.network_requests.last_received", nowInSecs + "");
            JSONObject objectToRead = response.optJSONObject("objects");

            // optInt gives 0 when the timestamp is missing or not numeric. Both that case and a
            // value not newer than the client's end the call here, after last_received has already
            // been written. For example, client 500 and server 500 means nothing is updated.
            int newTimestamp = objectToRead.optInt("timestamp");
            if (newTimestamp == 0 || newTimestamp <= clientTimestamp) {
                Log.e(API.class.getName(), "Transaction finished! nothing to update");
                return;
            }

            JSONArray radios = objectToRead.optJSONArray("radios"),
                    globalOps = objectToRead.optJSONArray("global_ops"),
                    appRadioLists = objectToRead.optJSONArray("radio_app_list"),
                    appRadioListsDetails = objectToRead.optJSONArray("radio_app_list_detail");

            // All parsing finishes into these lists before any table is touched, so a parse
            // failure stops the update with no partial writes.
            List<Radio> radiosList = new ArrayList<>();
            List<City> citiesList = new ArrayList<>();
            List<Genre> genresList = new ArrayList<>();
            List<Stream> streamsList = new ArrayList<>();
            List<GlobalOP> globalOPsList = new ArrayList<>();
            List<RadioListObject> appRadioListList = new ArrayList<>();
            List<RadioListDetail> appRadioListDetailList = new ArrayList<>();
            String separator = "";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < radios.length(); i++) {

                JSONObject radio = radios.optJSONObject(i);
                // A radios entry that is not an object throws. The outer catch logs it, the whole
                // update is dropped, and the radios timestamp setting is not advanced.
                if (radio == null) {
                    throw new JSONException("Malformed radio object");
                }

                Radio rObj = new Radio();
                // Missing fields take the opt defaults: 0 for numbers, an empty string for strings
                // and false for flags. enabled defaults to true, so a radio is deleted only when
                // the server explicitly sends enabled=false.
                rObj.radioId = radio.optLong("id");
                rObj.radioName = radio.optString("name");
                rObj.radioOrd = radio.optInt("n_ord");
                rObj.radioCountryId = radio.optInt("country_id");
                rObj.radioImageUrl = radio.optString("image_url");
                rObj.radioSearchTerms = radio.optString("search_terms");
                // Flags become 1 or 0 because these columns are bound with bindLong.
                rObj.radioHasMetadata = radio.optBoolean("has_metadata") ? 1 : 0;
                rObj.radioHidden = radio.optBoolean("hidden") ? 1 : 0;
                rObj.enabled = radio.optBoolean("enabled", true);
                radiosList.add(rObj);

                // Builds the quoted, comma-separated id list used by the NOT IN deletes in the
                // transaction. The separator is empty before the first id, a comma after it. Ids 5,
                // 9 and 12 give '5','9','12'.
                sb.append(separator).append("'").append(rObj.radioId).append("'");
                separator = ",";

                // A disabled radio still has its id in the list above, so the bulk NOT IN delete
                // does not touch it. Its row and its links are removed by id inside the
                // transaction, and its cities, genres and streams are never collected.
                if (!rObj.enabled) {//Just drop the rest of data
                    continue;
                }

                // The child arrays are optional. Because the transaction clears an enabled radio's
                // streams, cities and genres before inserting new ones, a missing array leaves
                // that radio with no rows of that kind.
                JSONArray cities = radio.optJSONArray("cities");
                JSONArray genres = radio.optJSONArray("genres");
                JSONArray streams = radio.optJSONArray("streams");

                if (cities != null) {
                    for (int j = 0; j < cities.length(); j++) {
                        // City and stream entries that are not objects are skipped silently,
                        // unlike radios, where such an entry aborts the whole update.
                        JSONObject object = cities.optJSONObject(j);
                        if (object != null) {
                            City city = new City();
                            city.radioId = rObj.radioId;
                            city.cityId = object.optInt("city_id");
                            city.cityFrequency = object.optString("frequency");
                            citiesList.add(city);
                        }
                    }
                }

                if (genres != null) {
                    for (int j = 0; j < genres.length(); j++) {
                        // genres is a plain array of ids. optLong gives 0 for a non-numeric entry,
                        // and that entry is still stored as genre 0.
                        Genre genre = new Genre();
                        genre.radioId = rObj.radioId;
                        genre.genreId = genres.optLong(j);
                        genresList.add(genre);
                    }
                }

                if (streams != null) {
                    JSONObject object;
                    for (int j = 0; j < streams.length(); j++) {
                        object = streams.optJSONObject(j);

                        if (object != null) {
                            Stream stream = new Stream();
                            stream.radioId = rObj.radioId;
                            // Stream id is read as an int, while quality, url and rank are read
                            // and later bound as strings.
                            stream.streamId = object.optInt("id");
                            stream.streamQuality = object.optString("quality");
                            stream.streamUrl = object.optString("stream_url");
                            stream.streamRank = object.optString("rank");
                            streamsList.add(stream);
                        }
                    }
                }
            }

            // Global ops are optional. Non-object entries are skipped. id, n_ord and hidden take
            // the same defaults as radio fields, so a missing n_ord reads as 0.
            if (globalOps != null) {
                JSONObject globalOp;
                for (int i = 0; i < globalOps.length(); i++) {
                    globalOp = globalOps.optJSONObject(i);
                    if (globalOp == null) {
                        continue;
                    }
                    GlobalOP gOP = new GlobalOP();

                    gOP.opId = globalOp.optInt("id");
                    gOP.opOrd = globalOp.optInt("n_ord");
                    gOP.opHidden = globalOp.optBoolean("hidden") ? 1 : 0;

                    globalOPsList.add(gOP);
                }
            }

            // Radio lists shown by the app: id, name and rank per list. Non-object entries are
            // skipped.
            if (appRadioLists != null) {
                JSONObject appRadioList;
                for (int i = 0; i < appRadioLists.length(); i++) {
                    appRadioList = appRadioLists.optJSONObject(i);
                    if (appRadioList == null) {
                        continue;
                    }
                    RadioListObject rList = new RadioListObject();

                    rList.mId = appRadioList.optInt("id");
                    rList.mName = appRadioList.optString("name");
                    rList.mRank = appRadioList.optInt("rank");

                    appRadioListList.add(rList);
                }
            }

            // Each detail row ties a radio to a list with its rank inside that list. Non-object
            // entries are skipped.
            if (appRadioListsDetails != null) {
                JSONObject appRadioListDetails;
                for (int i = 0; i < appRadioListsDetails.length(); i++) {
                    appRadioListDetails = appRadioListsDetails.optJSONObject(i);
                    if (appRadioListDetails == null) {
                        continue;
                    }
                    RadioListDetail rDList = new RadioListDetail();

                    rDList.mListId = appRadioListDetails.optInt("radio_app_list_id");
                    rDList.mRadioId = appRadioListDetails.optInt("radio_id");
                    rDList.mRank = appRadioListDetails.optInt("rank");

                    appRadioListDetailList.add(rDList);
                }
            }

            // Final copies of the locals, captured by the anonymous Callable below.
            final List<Radio> finalRadiosList = radiosList;
            final List<City> finalCitiesList = citiesList;
            final List<Genre> finalGenresList = genresList;
            final List<Stream> finalStreamsList = streamsList;
            final List<GlobalOP> finalGlobalOPsList = globalOPsList;
            final List<RadioListObject> finalRadioListList = appRadioListList;
            final List<RadioListDetail> finalRadioListDetailList = appRadioListDetailList;
            final StringBuilder finalRadioIds = sb;
            final int finalTimestamp = newTimestamp;
            final SQLiteDatabase finalDb = db;
            final long finalLastServerCallTime = lastServerCallTimeInSecs;
            // ORMLite runs the callable inside its own transaction on the helper's connection.
            // Inside it, the raw database's begin/end pair commits only if
            // setTransactionSuccessful is reached. Any exception rolls the writes back and
            // propagates to the outer catch, which logs it.
            TransactionManager.callInTransaction(MyApplication.getInstance().getHelper().getConnectionSource(), new Callable<Object>() {
                @Override
                public Object call() throws Exception {

                    finalDb.beginTransaction();
                    try {
                    Log.e(API.class.getName(), "transaction started");
                    //Radios
                    for (Radio r : finalRadiosList) {
                        // Radios are processed in reply order. A disabled radio loses its row and
                        // all linked rows. An enabled one has its old child rows cleared, then its
                        // row inserted or replaced.
                        if (!r.enabled) {
                            // Its streams, cities, genres and user-list entries go with it.
                            for (SQLiteStatement delete : new SQLiteStatement[]{mRadiosDeletePrepared, mStreamsDeletePrepared, mRadiosCitiesDeletePrepared, mRadiosGenresDeletePrepared, mUserRadiosDeletePrepared}) {
                                delete.bindLong(1, r.radioId);
                                delete.execute();
                            }
                        } else {
                            // Its streams, cities and genres are written anew below.
                            for (SQLiteStatement delete : new SQLiteStatement[]{mStreamsDeletePrepared, mRadiosCitiesDeletePrepared, mRadiosGenresDeletePrepared}) {
                                delete.bindLong(1, r.radioId);
                                delete.execute();
                            }
                            // Bind order matches the column list: id, name, ord, country,
                            // image_url, search_terms, has_metadata, hidden.
                            mRadiosPrepared.bindLong(1, r.radioId);
                            mRadiosPrepared.bindString(2, r.radioName);
                            mRadiosPrepared.bindLong(3, r.radioOrd);
                            mRadiosPrepared.bindLong(4, r.radioCountryId);
                            mRadiosPrepared.bindString(5, r.radioImageUrl);
                            mRadiosPrepared.bindString(6, r.radioSearchTerms);
                            mRadiosPrepared.bindLong(7, r.radioHasMetadata);
                            mRadiosPrepared.bindLong(8, r.radioHidden);
                            mRadiosPrepared.execute();
                        }
                    }

                    // Removes radios the server no longer lists. Dependent rows are deleted first
                    // because their subqueries look up the stale ids in the radio table; deleting
                    // radio rows first would leave those rows behind. For example, local radios 1,
                    // 2 and 3 with a reply listing 1 and 3 removes radio 2 from radios_cities,
                    // radios_genres, stream, user selections, radio_list_detail and then radio.
                    String radioIds = finalRadioIds.toString();
                    if (!radioIds.isEmpty()) {
                        //Delete all related data
                        finalDb.execSQL("DELETE FROM radios_cities WHERE radio IN (SELECT id FROM radio WHERE id NOT IN (" + radioIds + "))");
                        finalDb.execSQL("DELETE FROM radios_genres WHERE radio IN (SELECT id FROM radio WHERE id NOT IN (" + radioIds + "))");
                        finalDb.execSQL("DELETE FROM stream WHERE radio IN (SELECT id FROM radio WHERE id NOT IN (" + radioIds + "))");

                        //Delete from user's lists
                        finalDb.execSQL("DELETE FROM user_selected_entities WHERE type=0 AND id IN (SELECT id FROM radio WHERE id NOT IN (" + radioIds + "))");
                        finalDb.execSQL("DELETE FROM radio_list_detail WHERE radio IN (SELECT id FROM radio WHERE id NOT IN (" + radioIds + "))");

                        //Delete all from radios table
                        finalDb.execSQL("DELETE FROM radio WHERE id NOT IN (" + radioIds + ")");
                    } else {
                        // An empty id list means the reply held no radios, so every radio and
                        // every row that depends on one is removed, including all radio-list
                        // entries.
                        finalDb.execSQL("DELETE FROM radios_cities");
                        finalDb.execSQL("DELETE FROM radios_genres");
                        finalDb.execSQL("DELETE FROM stream");
                        finalDb.execSQL("DELETE FROM user_selected_entities WHERE type=0");
                        finalDb.execSQL("DELETE FROM radio_list_detail");
                        finalDb.execSQL("DELETE FROM radio");
                    }

                    //Cities
                    for (City c : finalCitiesList) {
                        mRadiosCitiesUpdatePrepared.bindLong(1, c.radioId);
                        mRadiosCitiesUpdatePrepared.bindLong(2, c.cityId);
                        mRadiosCitiesUpdatePrepared.bindString(3, c.cityFrequency);
                        mRadiosCitiesUpdatePrepared.execute();
                    }

                    //Genres
                    for (Genre g : finalGenresList) {
                        mRadiosGenresUpdatePrepared.bindLong(1, g.radioId);
                        mRadiosGenresUpdatePrepared.bindLong(2, g.genreId);
                        mRadiosGenresUpdatePrepared.execute();
                    }

                    //Streams
                    for (Stream st : finalStreamsList) {
                        mStreamsUpdatePrepared.bindLong(1, st.streamId);
                        mStreamsUpdatePrepared.bindLong(2, st.radioId);
                        mStreamsUpdatePrepared.bindString(3, st.streamQuality);
                        mStreamsUpdatePrepared.bindString(4, st.streamUrl);
                        mStreamsUpdatePrepared.bindString(5, st.streamRank);
                        mStreamsUpdatePrepared.execute();
                    }

                    // Lists are inserted or replaced by id. radio_list rows absent from the reply
                    // are not deleted here.
                    for (RadioListObject rList : finalRadioListList) {
                        mRadioListUpdatePrepared.bindLong(1, rList.mId);
                        mRadioListUpdatePrepared.bindString(2, rList.mName);
                        mRadioListUpdatePrepared.bindLong(3, rList.mRank);
                        mRadioListUpdatePrepared.execute();
                    }

                    // Whether a re-sent list and radio pair replaces its row or adds another
                    // depends on the table's unique keys, which INSERT OR REPLACE relies on.
                    for (RadioListDetail rListDetail : finalRadioListDetailList) {
                        mRadioListDetailUpdatePrepared.bindLong(1, rListDetail.mListId);
                        mRadioListDetailUpdatePrepared.bindLong(2, rListDetail.mRadioId);
                        mRadioListDetailUpdatePrepared.bindLong(3, rListDetail.mRank);
                        mRadioListDetailUpdatePrepared.execute();
                    }

                    //Set timestamp so that we don't need to make an additional call
                    SettingObject.setSetting(Constants.SETTING_KEY_RADIOS_TIMESTAMP, "" + finalTimestamp);
                    // last_received is set again here to the request's start time, replacing the
                    // receive time written when the reply arrived. Both settings commit with the
                    // table changes.
                    SettingObject.setSetting("setting_key.network_requests.last_received", "" + finalLastServerCallTime);

                    //Now do the global OPs stuff and cleanup
                    for (GlobalOP rOP : finalGlobalOPsList) {
                        mGlobalOpsPrepared.bindLong(1, rOP.opHidden);
                        mGlobalOpsPrepared.bindLong(2, rOP.opOrd);
                        mGlobalOpsPrepared.bindLong(3, rOP.opId);
                        mGlobalOpsPrepared.execute();

                        //Also drop hidden radios from the user lists
                        if (rOP.opHidden == 1 || rOP.opOrd == 0) {
                            mUserRadiosDeletePrepared.bindLong(1, rOP.opId);
                            mUserRadiosDeletePrepared.execute();
                        }
                    }

                    finalDb.setTransactionSuccessful();
                    } finally {
                        // Runs even when a step above throws. Without the success flag,
                        // endTransaction rolls back everything done since beginTransaction.
                        finalDb.endTransaction();
                    }

                    Log.e(API.class.getName(), "transaction finished successfully!");

                    // The success event is reported only after the commit. A failure produces only
                    // the log line in the outer catch.
                    AnalyticsManager.getInstance().reportEvent("DATABASE_UPDATE", AnalyticsManager.EVENT_COMPLETE_SUCCESS, "");
                    return null;
                }
            });

        } catch (Exception e) {
            Log.e(API.class.getName(), "Transaction finished with error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the current list of ad networks and their respective priorities.
     *
     * @param context  the application context
     * @param listener a listener that will be fired when the call has finished. Cannot be null.
     */
    public static void getAdNetworkPriorities(Context context, AdManager.AdPrioritiesRetrivedListener listener) {

        // A null listener throws Error before the request is built.
        if (listener == null) {
            throw new Error("AdPrioritiesRetrivedListener cannot be null");
        }

        // The query identifies the app by codename and numeric version code.
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_codename", VersionManager.getInstance().getAppCodename());
        map.put("version_code", MyApplication.getInstance().getVersionCode() + "");
        APIRequest adPrioritiesRequest = APIRequest.Factory.createGETRequest(
                context,
                REQUEST_AD_PRIORITIES,
                map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The listener gets the reply's "objects" object, or null when the reply
                        // lacks it.
                        listener.onAdPrioritiesRetrived(response.optJSONObject("objects"));
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley errors reach the listener as the raw VolleyError.
                        listener.onUnknownError(error);
                    }
                }
        );

        adPrioritiesRequest.setShouldCache(false);
        RequestsManager.getInstance().addToRequestQueue(adPrioritiesRequest);
    }

    /**
     * Retrieve current app's ad settings from the server.
     *
     * @param context  the application context
     * @param listener a listener that will be fired when the call has finished. Cannot be null.
     */
    public static void getAdSettings(Context context, VersionManager.AdSettingsRetrievedListener listener) {

        if (listener == null) {
            throw new Error("AdSettingsRetrievedListener cannot be null");
        }

        // Only the app codename is sent. The reply's "objects" object, or null when absent, goes
        // to the listener.
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_codename", VersionManager.getInstance().getAppCodename());
        APIRequest adPrioritiesRequest = APIRequest.Factory.createGETRequest(
                context,
                REQUEST_AD_SETTINGS,
                map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onAdSettingsRetrieved(response.optJSONObject("objects"));
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // errors are ignored; the listener is not notified
                    }
                }
        );

        adPrioritiesRequest.setShouldCache(false);
        RequestsManager.getInstance().addToRequestQueue(adPrioritiesRequest);
    }

    /**
     * Registers a new device to the backend.
     *
     * @param context the application context.
     */
    public static void registerDevice(Context context) {
        try {
            // Blocks until OpenUDID supplies the device identifier sent as serial_number.
            String serialNumber = new OpenUDIDFuture(context).get();

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            // getSize fills the point with the display's width and height in pixels.
            windowManager.getDefaultDisplay().getSize(size);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("serial_number", serialNumber);
            jsonObj.put("device_type", "android");
            jsonObj.put("os_version", android.os.Build.VERSION.RELEASE);
            // locale is sent in Locale.toString form, for example "en_US", and country_code is
            // just the country part, "US", which may be empty.
            jsonObj.put("locale", context.getResources().getConfiguration().locale.toString());
            jsonObj.put("hardware_model", Build.MANUFACTURER + " " + Build.MODEL);
            jsonObj.put("screen_height", size.y);
            jsonObj.put("screen_width", size.x);
            jsonObj.put("country_code", context.getResources().getConfiguration().locale.getCountry());
            jsonObj.put("app_codename", VersionManager.getInstance().getAppCodename());
            jsonObj.put("app_version", MyApplication.getInstance().getVersionName());

            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            APIRequest registerDeviceRequest = APIRequest.Factory.createPOSTRequest(
                    context,
                    REQUEST_REGISTER_DEVICE,
                    jsonObj,
                    future,
                    future
            );

            RequestsManager.getInstance().addToRequestQueue(registerDeviceRequest, REQUEST_REGISTER_DEVICE);

            // Blocks with no timeout. A Volley error arrives as ExecutionException and is only
            // printed.
            JSONObject jsonResponse = future.get();

            JSONObject objects = jsonResponse.optJSONObject("objects");

            // The returned device token is stored only when present and non-empty, so a reply
            // without one keeps any earlier token. Other calls read this token for their bodies.
            if (objects != null) {
                String deviceToken = objects.optString("device_token");

                if (deviceToken != null && !deviceToken.isEmpty()) {
                    Preferences.setStringSetting(R.string.pref_key_other_device_token, deviceToken);
                }
            }
        } catch (InterruptedException | JSONException | ExecutionException e) {
            // Failures are only printed, and the caller gets no signal. Exceptions outside the
            // three listed types are not caught here.
            e.printStackTrace();
        }
    }

    /**
     * Register a new user on the server.
     *
     * @param context       the application context.
     * @param jsonObj       the request body
     * @param listener      a listener that will handle the server's response.
     * @param errorListener a listener that will handle the server's error.
     */
    private static void registerUser(Context context, JSONObject jsonObj, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null body returns silently, and neither listener is called.
        if (jsonObj == null) {
            return;
        }

        APIRequest registerUserRequest = APIRequest.Factory.createPOSTRequest(
                context,
                REQUEST_REGISTER_USER,
                jsonObj,
                listener,
                errorListener);
        registerUserRequest.setShouldCache(false);
        RequestsManager.getInstance().addToRequestQueue(registerUserRequest, REQUEST_REGISTER_USER);

    }

    /**
     * Registers a new user with an email.
     *
     * @param context       the application context.
     * @param email         the user's email
     * @param password      the user's password
     * @param listener      a listener that will handle the server's response.
     * @param errorListener a listener that will handle the server's error.
     */
    public static void registerUserWithEmail(Context context, String email, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            // The password is passed through SimpleSHA256.SHA256 and its result is sent in place
            // of the raw password.
            String encryptedPass = SimpleSHA256.SHA256(password);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("email", email);
            jsonObj.put("password", encryptedPass);
            jsonObj.put("app_codename", VersionManager.getInstance().getAppCodename());

            API.registerUser(context, jsonObj, listener, errorListener);
        } catch (NoSuchAlgorithmException | JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // On a hashing or JSON failure the error listener is called with a null error, so it
            // has to cope with null.
            errorListener.onErrorResponse(null);
        }
    }

    /**
     * Registers a new user with facebook.
     *
     * @param context       the application context.
     * @param fbId          the user's id
     * @param fbToken       the user's authtoken
     * @param listener      a listener that will handle the server's response.
     * @param errorListener a listener that will handle the server's error.
     */
    public static void registerUserWithFacebook(Context context, String fbId, String fbToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            // Sends the Facebook id and its auth token together with the app codename.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("facebook_id", fbId);
            jsonObj.put("authtoken", fbToken);
            jsonObj.put("app_codename", VersionManager.getInstance().getAppCodename());

            API.registerUser(context, jsonObj, listener, errorListener);
        } catch (JSONException e) {
            // On a JSON failure nothing is sent, and neither listener is called.
            e.printStackTrace();
        }
    }

    /**
     * Registers a user with facebook; the task gets the reply's result (error code and user token),
     * or null on a failure.
     */
    public static void registerFacebook(Context context, String fbId, String fbToken, AsyncTasksUtils.JsonSyncResultTask task) {
        // One future serves as both listeners. The task receives it as its argument and runs on
        // AsyncTask's shared thread pool executor, so its wait runs in parallel with other tasks
        // and off the caller's thread.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        registerUserWithFacebook(context, fbId, fbToken, future, future);
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, future);
    }

    /**
     * Logs the user in with an email
     *
     * @param context       the application context.
     * @param email         the user's email
     * @param password      the user's password
     * @param listener      a listener that will be fired when the call has finished.
     * @param errorListener a listener that will handle the server's error.
     */
    public static void loginWithEmail(Context context, String email, String password, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            // The password goes through the same SimpleSHA256 step as registration, so login sends
            // the same digest the account was created with.
            String encryptedPass = SimpleSHA256.SHA256(password);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("email", email);
            jsonObj.put("password", encryptedPass);
            jsonObj.put("app_codename", VersionManager.getInstance().getAppCodename());

            API.login(context, jsonObj, listener, errorListener);
        } catch (NoSuchAlgorithmException | JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // As with registration, the error listener receives null when the body cannot be
            // built.
            errorListener.onErrorResponse(null);
        }
    }

    /**
     * Logs the user in with facebook.
     *
     * @param context       the application context.
     * @param fbId          the user's id
     * @param fbToken       the user's authtoken
     * @param listener      a listener that will be fired when the call has finished.
     * @param errorListener a listener that will handle the server's error.
     */
    public static void loginWithFacebook(Context context, String fbId, String fbToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("facebook_id", fbId);
            jsonObj.put("authtoken", fbToken);
            jsonObj.put("app_codename", VersionManager.getInstance().getAppCodename());

            API.login(context, jsonObj, listener, errorListener);
        } catch (JSONException e) {
            // On a JSON failure nothing is sent, and neither listener is called.
            e.printStackTrace();
        }
    }

    /**
     * Performs a network request to log the user in.
     *
     * @param context       the application context.
     * @param jsonObject    the request body
     * @param listener      a listener that will be fired when the call has finished.
     * @param errorListener a listener that will handle the server's error.
     */
    private static void login(Context context, JSONObject jsonObject, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null body returns silently, and neither listener is called.
        if (jsonObject == null) {
            return;
        }

        APIRequest loginRequest = APIRequest.Factory.createPOSTRequest(
                context,
                REQUEST_LOGIN,
                jsonObject,
                listener,
                errorListener);

        loginRequest.setShouldCache(false);
        // Not cached, and queued without a second argument, unlike registration.
        RequestsManager.getInstance().addToRequestQueue(loginRequest);
    }

    /**
     * Adds radios or stations to the user's favorites on the server.
     *
     * @param context              the application context
     * @param userToken            the current user's token.
     * @param elementType          the type of the element.
     * @param elementId            the element's id (either the radio id or the station id, according to selected <b>elementType</b>).
     * @param countryCode          country code of a song or podcast, or null.
     * @param favoritesListener    a listener that will be fired when the call has finished. Cannot be null.
     */
    public static void addFavorite(Context context, String userToken, int elementType, long elementId, String countryCode, APIRequestFinishedListener favoritesListener) {
        if (favoritesListener == null) {
            throw new Error("APIRequestFinishedListener cannot be null");
        }

        // A negative type or id is rejected through onError before any request is made.
        if (elementType < 0 || elementId < 0) {
            favoritesListener.onError("no element to add");
            return;
        }

        // APIUtils builds the element JSON from type, id and country code. synchFavorites then
        // puts it into the body as a string.
        synchFavorites(context, userToken, FAVORITES_ACTION_ADD, APIUtils.createElementJSON(elementType, elementId, countryCode), favoritesListener);
    }

    public static void addFavorite(Context context, String userToken, int elementType, long elementId, String countryCode, OnSuccess onSuccess) {
        // Wraps the boolean callback so success maps to true and any error to false.
        addFavorite(context, userToken, elementType, elementId, countryCode, finishedListener(onSuccess));
    }

    /**
     * Adapts an OnSuccess to the two-method listener. onSuccess becomes true and onError becomes
     * false, and the error message is dropped.
     */
    private static APIRequestFinishedListener finishedListener(final OnSuccess onSuccess) {
        return new APIRequestFinishedListener() {
            @Override
            public void onSuccess() {
                onSuccess.onSuccess(true);
            }

            @Override
            public void onError(String errorMessage) {
                onSuccess.onSuccess(false);
            }
        };
    }

    /**
     * Removes radios or stations from the user's favorites on the server.
     *
     * @param context              the application context
     * @param userToken            the current user's token.
     * @param elementType          the type of the element.
     * @param elementId            the element's id (either the radio id or the station id, according to selected <b>elementType</b>).
     * @param countryCode          country code of a song or podcast, or null.
     * @param favoritesListener    a listener that will be fired when the call has finished. Cannot be null.
     */
    public static void removeFavorite(Context context, String userToken, int elementType, long elementId, String countryCode, APIRequestFinishedListener favoritesListener) {
        if (favoritesListener == null) {
            throw new Error("APIRequestFinishedListener cannot be null");
        }

        // Same checks as addFavorite: a negative type or id fails through onError without a
        // request.
        if (elementType < 0 || elementId < 0) {
            favoritesListener.onError("no element to add");
            return;
        }

        synchFavorites(context, userToken, FAVORITES_ACTION_REMOVE, APIUtils.createElementJSON(elementType, elementId, countryCode), favoritesListener);
    }

    public static void removeFavorite(Context context, String userToken, int elementType, long elementId, String countryCode, OnSuccess onSuccess) {
        removeFavorite(context, userToken, elementType, elementId, countryCode, finishedListener(onSuccess));
    }

    /**
     * Retrieves the user's favorites from the server.
     *
     * @param context           the application context
     * @param userToken         the current user's token.
     * @param favoritesListener a listener that will be fired when the call has finished. Cannot be null.
     */
    public static void getFavorites(Context context, String userToken, APIRequestFinishedListener favoritesListener) {
        // A get sends no element. The listener learns only success or failure, not the favorites
        // themselves.
        synchFavorites(context, userToken, FAVORITES_ACTION_GET, null, favoritesListener);
    }

    /**
     * Retrieves the user's favorites; the task gets the reply's result, or null on a failure.
     */
    public static void getFavorites(Context context, String userToken, AsyncTasksUtils.JsonSyncResultTask task) {
        // The future receives the full server reply through synchFavorites' extra argument, and
        // the task reads it from there.
        final RequestFuture<JSONObject> future = RequestFuture.newFuture();
        synchFavorites(context, userToken, FAVORITES_ACTION_GET, null, new APIRequestFinishedListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String errorMessage) {
                // Failing the future makes the task's wait end with an ExecutionException carrying
                // this message.
                future.onErrorResponse(new VolleyError(errorMessage));
            }
        }, future);
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, future);
    }

    /**
     * Synchronizes favorites with the backend.
     *
     * @param context              the application context
     * @param userToken            the current user's token.
     * @param action               the action that has to be executed on the favorites.
     * @param element              the element the action applies to, or null.
     * @param favoritesListener    a listener that will be fired when the call has finished. Cannot be null.
     */
    private static void synchFavorites(final Context context, String userToken, String action, JSONObject element, APIRequestFinishedListener favoritesListener) {
        // Delegates with no reply future, so only the listener hears about the result.
        synchFavorites(context, userToken, action, element, favoritesListener, null);
    }

    /**
     * As above; reply, if given, also receives the server's reply.
     */
    private static void synchFavorites(final Context context, String userToken, String action, JSONObject element, APIRequestFinishedListener favoritesListener, final RequestFuture<JSONObject> reply) {

        // A null context returns silently before the listener check, so no callback fires.
        if (context == null) {
            return;
        }

        if (favoritesListener == null) {
            throw new Error("APIRequestFinishedListener cannot be null");
        }

        // userToken only gates the call. The body carries LoginUtils.getUserToken().
        if (userToken == null || userToken.isEmpty()) {
            favoritesListener.onError("no user token");
            return;
        }

        // The last sync time defaults to "0" when favorites have never synced, and is sent as
        // favorites_timestamp.
        String lastSynced = Preferences.getStringSetting(R.string.pref_key_other_favs_timestamp, "0");

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("user_token", LoginUtils.getUserToken());
            jsonObject.put("app_codename", VersionManager.getInstance().getAppCodename());
            jsonObject.put("action", action);
            jsonObject.put("favorites_timestamp", lastSynced);

            if (element != null) {
                // The element is embedded as a JSON string, not as a nested object.
                jsonObject.put("element", element.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        APIRequest favoritesSynchRequest = APIRequest.Factory.createPOSTRequest(
                context,
                REQUEST_FAVORITES,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The stored sync time becomes the current time in milliseconds only when
                        // "objects" is an array. A reply without one still counts as success.
                        JSONArray favorites = response.optJSONArray("objects");

                        if (favorites != null) {
                            Preferences.setStringSetting(R.string.pref_key_other_favs_timestamp, System.currentTimeMillis() + "");
                        }
                        // The listener is told first, then the reply future, if one was given,
                        // receives the whole response.
                        favoritesListener.onSuccess();
                        if (reply != null) {
                            reply.onResponse(response);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The Volley error's message, possibly null, goes to the listener. A reply
                        // future is not completed here; the caller's listener has to do that.
                        favoritesListener.onError(error.getMessage());
                    }
                }
        );

        favoritesSynchRequest.setShouldCache(false);
        RequestsManager.getInstance().addToRequestQueue(favoritesSynchRequest);
    }

    /**
     * Suggests a new radio on the server.
     *
     * @param context           the application context
     * @param radioName         the radio/station name
     * @param radioWebsite      the radio website
     * @param radioStreamingUrl the radio streaming url
     * @param listener          a listener that will be fired when the call has finished. Cannot be null.
     */
    public static void suggestRadio(Context context, String radioName, String radioWebsite, String radioStreamingUrl, APIRequestFinishedListener listener) {
        if (listener == null) {
            // A null listener throws Error before the body is built.
            throw new Error("AdPrioritiesRetrivedListener cannot be null");
        }

        JSONObject jsonObj = new JSONObject();
        try {

            // user_token is added only for a logged-in user. The device token and codename are
            // always sent.
            if (LoginUtils.isLogged()) {
                jsonObj.put("user_token", LoginUtils.getUserToken());
            }

            jsonObj.put("device_token", Preferences.getStringSetting(R.string.pref_key_other_device_token));
            jsonObj.put("app_codename", VersionManager.getInstance().getAppCodename());

            jsonObj.put("name", radioName);
            jsonObj.put("website", radioWebsite);
            jsonObj.put("stream_url", radioStreamingUrl);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError(e.getMessage());
            return;
        }

        APIRequest suggestRequest = APIRequest.Factory.createPOSTRequest(
                context,
                REQUEST_SUGGEST_RADIO,
                jsonObj,

                new Response.Listener<JSONObject>() {
                    // Success ignores the body and only calls onSuccess.
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onSuccess();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onError(error.getMessage());
                    }
                }
        );

        suggestRequest.setShouldCache(false);
        RequestsManager.getInstance().addToRequestQueue(suggestRequest, REQUEST_SUGGEST_RADIO);
    }

    public static List<RadioObject> getYouMayLikeList(Context context) {
        VersionManager vm = VersionManager.getInstance();
        Map<String, String> map = new HashMap<String, String>();
        // The first true flavour check wins, in the order classical, jazz, relax. An app matching
        // none asks for the general list.
        if (vm.isClassical()) {
            map.put("list", YOUMAYLIKE_CLASSICAL);
        } else if (vm.isJazz()) {
            map.put("list", YOUMAYLIKE_JAZZ);
        } else if (vm.isRelax()) {
            map.put("list", YOUMAYLIKE_RELAX);
        } else {
            map.put("list", YOUMAYLIKE);
        }

        List<RadioObject> radiosList = new ArrayList<RadioObject>();

        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        APIRequest youMayLikeRequest = APIRequest.Factory.createGETRequest(
                context,
                REQUEST_RADIOLIST,
                map,
                future,
                future
        );

        youMayLikeRequest.setShouldCache(false);
        RequestsManager.getInstance().addToRequestQueue(youMayLikeRequest);

        try {
            // Waits at most 10 seconds. A timeout, interrupt or Volley error is printed and the
            // list built so far, usually empty, is returned. A reply without "objects" or "radios"
            // returns null instead, so callers have to handle both.
            JSONObject allList = future.get(10L, TimeUnit.SECONDS);

            JSONObject listObject = allList.optJSONObject("objects");

            if (listObject != null) {

                JSONArray geoidsArray = listObject.optJSONArray("radios");

                if (geoidsArray != null) {

                    for (int k = 0; k < geoidsArray.length(); k++) {
                        // Non-numeric entries read as -1 and are skipped. Ids with no stored
                        // RadioObject are dropped. Reply order is kept, so [3, "x", 7] with 7
                        // unknown locally gives just radio 3.
                        long geoIdLong = geoidsArray.optLong(k, -1);

                        if (geoIdLong != -1) {
                            RadioObject radio = RadioObject.get(geoIdLong);
                            if (radio != null) {
                                radiosList.add(radio);
                            }
                        }
                    }

                } else {
                    return null;
                }

            } else {
                return null;
            }

        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            e.printStackTrace();
        }

        return radiosList;
    }

    public static List<RadioObject> getRecommendedList(Context context) {

        JSONObject jsonObj = new JSONObject();
        try {
            // The body carries the default country code, the device and user tokens, and the app
            // codename.
            jsonObj.put("country_code", Preferences.getDefaultCountryCode());

            jsonObj.put("device_token", Preferences.getStringSetting(R.string.pref_key_other_device_token));
            jsonObj.put("user_token", LoginUtils.getUserToken());
            jsonObj.put("app_codename", VersionManager.getInstance().getAppCodename());
        } catch (JSONException e1) {
            e1.printStackTrace();
            // A JSON failure while building the body returns null without making a request.
            return null;
        }

        List<RadioObject> radiosList = new ArrayList<RadioObject>();

        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        APIRequest recommendedRequest = APIRequest.Factory.createPOSTRequest(
                context,
                REQUEST_RECOMMENDED,
                jsonObj,
                future,
                future
        );

        recommendedRequest.setShouldCache(false);
        RequestsManager.getInstance().addToRequestQueue(recommendedRequest, REQUEST_RECOMMENDED);

        try {
            // Same handling as getYouMayLikeList: a 10-second wait, an empty or partial list on
            // timeout or error, null when "objects" or "radios" is missing, and ids kept only if
            // found locally.
            JSONObject allList = future.get(10L, TimeUnit.SECONDS);
            JSONObject objectToRead = allList.optJSONObject("objects");
            if (objectToRead != null) {
                JSONArray geoidsArray = objectToRead.optJSONArray("radios");

                if (geoidsArray != null) {

                    for (int k = 0; k < geoidsArray.length(); k++) {
                        long geoIdLong = geoidsArray.optLong(k, -1);

                        if (geoIdLong != -1) {
                            RadioObject radio = RadioObject.get(geoIdLong);
                            if (radio != null) {
                                radiosList.add(radio);
                            }
                        }
                    }

                } else {
                    return null;
                }

            } else {
                return null;
            }

        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            e.printStackTrace();
        }

        return radiosList;
    }
}
