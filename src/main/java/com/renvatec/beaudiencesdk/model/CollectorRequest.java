/*
 * Performs one acquisition as a chain of asynchronous steps. The advertising id lookup runs first.
 * Its success callback builds fresh precise stats, which also become the last stats used by
 * coverage pings, and then posts the JSON body. Every failure, whether from the lookup, the JSON
 * assembly or the request, ends only in a log line; nothing is retried or returned to a caller.
 */
package com.renvatec.beaudiencesdk.model;

import android.content.Context;

import com.renvatec.beaudiencesdk.BeAudienceImpl;
import com.renvatec.beaudiencesdk.model.wrapper.GeoLocationStats;
import com.renvatec.beaudiencesdk.task.CheckGAITask;
import com.renvatec.beaudiencesdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One acquisition: the device's precise stats with its advertising id, the app id and the time,
 * sent to the server's "collect" call.
 */
public class CollectorRequest {

    public void collect(final Context context) {
        new CheckGAITask(context, new IActionCallBack() {
            @Override
            public void onSuccess(Object response) {
                // The configuration is read inside the callback, so values stored while the lookup
                // was running are used.
                BeAudienceImpl.Configuration config = BeAudienceImpl.getBeAudienceConfiguration(context);
                GeoLocationStats stats = GeoLocationStats.build(context, true);
                stats.setGoogleAid((String) response);
                JSONObject body;
                try {
                    body = stats.toJson();
                    body.put("appId", config.getAppId());
                    body.put("timestamp", System.currentTimeMillis());
                } catch (JSONException e) {
                    // This onFail is the enclosing anonymous callback's own method, so a JSON
                    // error is logged like a lookup failure and the request is skipped.
                    onFail(e.getMessage());
                    return;
                }
                Utils.request(config.getEnvironment().getBaseUrl() + "/collect", body, new IActionCallBack() {
                    @Override
                    public void onSuccess(Object response) {
                        BeAudienceImpl.log("CollectorRequest -> acquisition sent");
                    }

                    @Override
                    public void onFail(String message) {
                        BeAudienceImpl.log("CollectorRequest -> acquisition error: " + message);
                    }
                });
            }

            @Override
            public void onFail(String message) {
                BeAudienceImpl.log("CollectorRequest -> acquisition error: " + message);
            }
        }).execute();
    }
}
