/*
 * A process-wide singleton that builds and sends the coverage body, passing results and failures
 * straight to the caller's callback. The body uses whichever stats were built last, so what a ping
 * sends depends on earlier calls.
 */
package com.renvatec.beaudiencesdk.model;

import android.content.Context;

import com.renvatec.beaudiencesdk.BeAudienceImpl;
import com.renvatec.beaudiencesdk.model.wrapper.GeoLocationStats;
import com.renvatec.beaudiencesdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the anonymous coverage ping (the last built GeoLocationStats, the app id and the opt-out
 * flag) to the server's "coverage" call.
 */
public class CoverageManager {
    private static final CoverageManager sInstance = new CoverageManager();

    public static CoverageManager get() {
        return sInstance;
    }

    public void checkCoverage(Context context, IActionCallBack callBack) {
        // The one-argument form always reports optout as false.
        checkCoverage(context, false, callBack);
    }

    public void checkCoverage(Context context, boolean optout, IActionCallBack callBack) {
        BeAudienceImpl.Configuration config = BeAudienceImpl.getBeAudienceConfiguration(context);
        GeoLocationStats stats = GeoLocationStats.getLast();
        JSONObject body;
        try {
            // If no stats have been built yet in this process, only appId and optout are sent.
            body = stats != null ? stats.toJson() : new JSONObject();
            body.put("appId", config.getAppId());
            body.put("optout", optout);
        } catch (JSONException e) {
            callBack.onFail(e.getMessage());
            return;
        }
        Utils.request(config.getEnvironment().getBaseUrl() + "/coverage", body, callBack);
    }
}
