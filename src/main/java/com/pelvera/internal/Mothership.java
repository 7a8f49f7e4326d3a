/*
 * Builds and posts requests to the beacon service. sendRequest merges device and app base
 * parameters with the caller's parameters into a URL query, and drains pending tracked events and
 * errors into a form-encoded POST body. It hands both to WebRequestManager along with a Request
 * callback. On success the parsed JSON goes to the caller first, then its "config" object updates
 * configuration, and its "disable" flag can turn the SDK off through XoneManager. On failure the
 * drained events and errors go back to their managers through itemsFailedToSend. The application
 * key and debug flag are shared state read by every later request.
 */
package com.pelvera.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.pelvera.XoneManager;
import com.pelvera.internal.utilities.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(19)
class Mothership {

    private static final String TAG = "Mothership";

    private static final String CONFIG_JSON_KEY = "config";
    private static final String DISABLE_JSON_KEY = "disable";
    private static final String PLATFORM_STRING = "ANDROID";

    private String mApplicationKey;
    private boolean mDebugMode;
    private AdvertisingIdClient.Info mCachedAdvertisingIdInfo;

    /**
     * Holder-class idiom: the JVM creates INSTANCE lazily and once, on the first getInstance call.
     */
    private static class SingletonHolder {
        private static Mothership INSTANCE = new Mothership();
    }

    public static Mothership getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * onRequestComplete receives the parsed response before config and killswitch handling run.
     * onRequestFailure receives either a JSON parse error or the transport exception.
     */
    public interface MothershipCallbacks {
        public void onRequestComplete(JSONObject response);
        public void onRequestFailure(Exception e);
    }

    /**
     * Sent as "appId" on every request; while it is null, buildRequestUrl drops it from the query,
     * because it skips null values.
     */
    public void setApplicationKey(String applicationKey) {
        mApplicationKey = applicationKey;
    }

    public void setDebugMode(boolean value) {
        mDebugMode = value;
    }

    /**
     * path and callbacks are required; params may be null. Caller params are merged after the base
     * params, so a caller key such as "dev" replaces the base value.
     */
    public void sendRequest(String path, Map<String, String> params, MothershipCallbacks callbacks) {
        if (path == null || callbacks == null) {
            throw new NullPointerException("path and callbacks must not be null");
        }
        DebugLog.i(TAG, "Starting mothership request");

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        Map<String, String> allParams = getBaseParams();
        if (params != null) {
            allParams.putAll(params);
        }
        String url = buildRequestUrl(path, allParams);

        // The drained arrays belong to this request until it finishes; Request hands them back if
        // the request fails.
        JSONArray trackedEvents = TrackedEventsManager.getInstance().fetchItemsToSend();
        JSONArray trackedErrors = TrackedErrorsManager.getInstance().fetchItemsToSend();
        String postBody = null;
        // With two empty arrays the body is trackedEvents=%5B%5D&loggedErrors=%5B%5D. Errors
        // travel under the key "loggedErrors".
        try {
            postBody =
                    URLEncoder.encode("trackedEvents", "UTF-8") +
                    "=" +
                    URLEncoder.encode(trackedEvents.toString(), "UTF-8") +
                    "&" +
                    URLEncoder.encode("loggedErrors", "UTF-8") +
                    "=" +
                    URLEncoder.encode(trackedErrors.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure the items are handed back here, and the locals are nulled so
            // Request.onException does not hand them back a second time; the post still goes out
            // with a null body.
            TrackedEventsManager.getInstance().itemsFailedToSend(trackedEvents);
            trackedEvents = null;

            TrackedErrorsManager.getInstance().itemsFailedToSend(trackedErrors);
            trackedErrors = null;

            new TrackedError(e).record();
        }

        WebRequestManager.getInstance().
                post(url, headers, postBody, new Request(trackedEvents, trackedErrors, callbacks))
                .send();
    }

    /**
     * optBoolean treats a missing "disable" key as false, so only an explicit true disables the
     * SDK.
     */
    private void checkKillswitch(JSONObject responseJson) {
        if (responseJson.optBoolean(DISABLE_JSON_KEY)) {
            Context context = XoneService.getInstance().getApplicationContext();
            XoneManager.disable(context);
        }
    }

    /**
     * Returns a new map on each call, so the caller may add to it. The advertising ID lookup is a
     * blocking Play Services call repeated on every request while the service runs. If it throws,
     * or the service is stopped, the previously cached info is reused.
     */
    private Map<String, String> getBaseParams() {
        Map<String, String> baseParams = new HashMap<String, String>();

        baseParams.put("dev", mDebugMode ? "true" : "false");

        baseParams.put("appId", mApplicationKey);

        baseParams.put("platform", PLATFORM_STRING);
        baseParams.put(WebContentLoader.SDK_VERSION_PARAMETER_NAME, "1.1.6");

        baseParams.put("manufacturer", Build.MANUFACTURER);
        baseParams.put("model", Build.MODEL);
        baseParams.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));

        String configVersion = ConfigManager.getInstance().configVersion;
        if (configVersion != null) {
            baseParams.put("configVersion", configVersion);
        }

        
        if(!XoneService.getInstance().isStopped()){
            try {
            	mCachedAdvertisingIdInfo =
                        AdvertisingIdClient.getAdvertisingIdInfo(XoneService.getInstance());
			} catch (IOException e) {
				DebugLog.e(TAG, "Google Play Servies not available,");
			} catch (GooglePlayServicesNotAvailableException e) {
				DebugLog.e(TAG, "Google Play Servies not available,");
			} catch (GooglePlayServicesRepairableException e) {
				DebugLog.e(TAG, "Google Play Servies not available,");
			}
        }
        
        // If no lookup has ever succeeded, both advertising fields are left out of the request.
        if(mCachedAdvertisingIdInfo != null){
            if (mCachedAdvertisingIdInfo.getId() != null) {
                baseParams.put("advertisingId", mCachedAdvertisingIdInfo.getId());
            }

            // Inverts the limit flag: limit-ad-tracking true is sent as trackingEnabled=false.
            baseParams.put("trackingEnabled", mCachedAdvertisingIdInfo.isLimitAdTrackingEnabled() ? "false" : "true");
        }
        
        return baseParams;
    }

    /**
     * Concatenates base URL, base path and path, then appends key=value& for each non-null value
     * and strips the final character. For {appId=k, dev=false} the result is
     * ...path?appId=k&dev=false, with HashMap order unspecified. If every value is null, the
     * stripped character is the "?" itself.
     */
    private String buildRequestUrl(String path, Map<String, String> params) {
        StringBuilder baseUrlSb = new StringBuilder(ConfigManager.getInstance().beaconServiceBaseUrl);
        baseUrlSb.append(ConfigManager.getInstance().beaconServiceBasePath);
        baseUrlSb.append(path);

        if (params.size() > 0) {
            baseUrlSb.append("?");

            for (String key : params.keySet()) {
                String value = params.get(key);
                if (null == value) {
                    continue;
                }

                try {
                    baseUrlSb.append(URLEncoder.encode(key, "UTF-8"));
                    baseUrlSb.append("=");
                    baseUrlSb.append(URLEncoder.encode(value, "UTF-8"));
                    baseUrlSb.append("&");
                } catch (UnsupportedEncodingException e) {
                    DebugLog.e(TAG, e.getMessage());
                }
            }
            baseUrlSb.setLength(baseUrlSb.length() - 1); // remove trailing &
        }

        return baseUrlSb.toString();
    }

    /**
     * Keeps the drained arrays so they can be returned on failure; a null array means it was
     * already returned in sendRequest.
     */
    private class Request implements WebRequestManager.WebCallback {

        private JSONArray mTrackedEvents;
        private JSONArray mTrackedErrors;
        private MothershipCallbacks mCallbacks;

        public Request(
                JSONArray trackedEvents,
                JSONArray trackedErrors,
                MothershipCallbacks callbacks
        ) {
            mTrackedEvents = trackedEvents;
            mTrackedErrors = trackedErrors;
            mCallbacks = callbacks;
        }

        @Override
        public void onSuccess(String response, Map<String, List<String>> headers) {
            DebugLog.d(TAG, "Mothership Response: " + response);
            JSONObject responseJson;
            try {
                responseJson = new JSONObject(response);
            } catch (JSONException e) {
                mCallbacks.onRequestFailure(e);
                return;
            }

            mCallbacks.onRequestComplete(responseJson);

            processConfigResponse(responseJson);
            checkKillswitch(responseJson);
        }

        @Override
        public void onException(Exception e) {
            if (mTrackedEvents != null) {
                TrackedEventsManager.getInstance().itemsFailedToSend(mTrackedEvents);
            }
            if (mTrackedErrors != null) {
                TrackedErrorsManager.getInstance().itemsFailedToSend(mTrackedErrors);
            }
            mCallbacks.onRequestFailure(e);
        }
    }

    /**
     * A missing or non-object "config" value leaves the configuration unchanged.
     */
    private void processConfigResponse(JSONObject response) {
        JSONObject config = response.optJSONObject(CONFIG_JSON_KEY);
        if (config != null) {
            ConfigManagerHelper.updateConfig(config);
        }
    }
}
