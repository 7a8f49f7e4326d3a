/*
 * A thin public facade over BeAudienceImpl and the model classes. initialize must run first,
 * because it stores the app id and environment that later collection and coverage calls read back
 * from preferences. onCreate then records the opt-out choice at once and starts an asynchronous
 * advertising id lookup whose success feeds the coverage ping.
 */
package com.renvatec.beaudiencesdk;

import android.app.Activity;
import android.content.Context;

import com.renvatec.beaudiencesdk.api.Environment;
import com.renvatec.beaudiencesdk.model.BeAnalytics;
import com.renvatec.beaudiencesdk.model.IActionCallBack;
import com.renvatec.beaudiencesdk.model.PersistenceManager;
import com.renvatec.beaudiencesdk.task.CheckGAITask;

/**
 * The SDK's public calls: initialize once from the Application, onCreate from the main activity.
 */
public class BeAudience {

    /**
     * Stores the app id and environment, asks the server for the app's configuration and schedules
     * the Collector service.
     */
    public static void initialize(Context context, String appId, Environment environment) {
        // The application context is used so that nothing long-lived keeps a reference to the
        // caller's Activity.
        BeAudienceImpl.initialize(context.getApplicationContext(), appId, environment);
    }

    /**
     * Stores the user's opt-out choice (an opted-out device collects nothing) and counts the app
     * open once the advertising id is known; the coverage ping goes out after the configured number
     * of opens. The callback (may be null) gets the advertising id or the error.
     */
    public static void onCreate(Activity activity, boolean optout, final IActionCallBack callBack) {
        final Context context = activity.getApplicationContext();
        // The flag is written before the lookup starts, and apply updates the in-memory
        // preferences at once, so code run from the callback already sees the new value.
        PersistenceManager.setOptout(context, optout);
        new CheckGAITask(context, new IActionCallBack() {
            @Override
            public void onSuccess(Object response) {
                new BeAnalytics().pingCoverageAfterXAppOpenFromOptout(context, (String) response);
                if (callBack != null) callBack.onSuccess(response);
            }

            @Override
            public void onFail(String message) {
                BeAudienceImpl.log("BeAudience -> onCreate error: " + message);
                if (callBack != null) callBack.onFail(message);
            }
        }).execute();
    }
}
