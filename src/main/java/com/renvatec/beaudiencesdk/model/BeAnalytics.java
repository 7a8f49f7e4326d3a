package com.renvatec.beaudiencesdk.model;

import android.content.Context;

import com.renvatec.beaudiencesdk.BeAudienceImpl;
import com.renvatec.beaudiencesdk.model.wrapper.GeoLocationStats;
import com.renvatec.beaudiencesdk.task.CheckGAITask;

public class BeAnalytics {

    /**
     * Counts calls and starts the coverage ping once the counter reaches the configured threshold.
     * Returns true when the ping was started, not when it finished.
     */
    public boolean pingCoverageAfterXAcquisition(Context context) {
        if (PersistenceManager.getCoverageCounter(context) >= BeAudienceImpl.getBeAudienceConfiguration(context).getAncc()) {
            new CheckGAITask(context, new IActionCallBack() {
                @Override
                public void onSuccess(Object response) {
                    String gai = (String) response;

                    // With no advertising id nothing is sent and the counter is left at or above
                    // the threshold, so the next call tries again.
                    if (gai != null && !gai.isEmpty()) {
                        GeoLocationStats stats = GeoLocationStats.build(context, false);
                        stats.setGoogleAid(gai);

                        // The counter is reset only on success, so a failed check keeps it high
                        // and the ping is retried next call.
                        CoverageManager.get().checkCoverage(context, new IActionCallBack() {
                            @Override
                            public void onSuccess(Object response) {
                                PersistenceManager.resetCoverageCounter(context); //ping completed -> reset counter
                            }

                            @Override
                            public void onFail(String message) {
                                BeAudienceImpl.log("BeAnalytics -> pingCoverageAfterXAcquisition error: " + message);
                            }
                        });
                    }
                }

                @Override
                public void onFail(String message) {
                    BeAudienceImpl.log("BeAnalytics -> pingCoverageAfterXAcquisition error: " + message);
                }
            }).execute();
            return true;
        } else {
            // Below the threshold only the counter moves; no request is made.
            PersistenceManager.increaseCoverageCounter(context);
        }

        return false;
    }

    public void pingCoverageAfterXAppOpenFromOptout(Context context, String googleAid) {
        // Same scheme as above, counting app opens against the opt-out threshold.
        if (PersistenceManager.getAppOpenCounter(context) >= BeAudienceImpl.getBeAudienceConfiguration(context).getAnao()) {

            GeoLocationStats stats = GeoLocationStats.build(context, false);
            stats.setGoogleAid(googleAid);
            stats.setIsGAIDOptout(true);

            CoverageManager.get().checkCoverage(context, true, new IActionCallBack() {
                @Override
                public void onSuccess(Object response) {
                    PersistenceManager.resetAppOpenCounter(context);
                }

                @Override
                public void onFail(String message) {
                    BeAudienceImpl.log("BeAnalytics -> pingCoverageAfterXAppOpenFromOptout error: " + message);
                }
            });
        } else {
            PersistenceManager.increaseAppOpenCounter(context);
        }
    }
}
