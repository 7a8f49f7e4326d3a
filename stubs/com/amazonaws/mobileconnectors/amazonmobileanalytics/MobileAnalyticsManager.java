/*
 * Stand-in for Amazon Mobile Analytics' MobileAnalyticsManager
 * (com.amazonaws.mobileconnectors.amazonmobileanalytics), the client of Amazon's remote analytics
 * service. Sessions and events are kept in this process: recorded events wait until submitEvents(),
 * which writes them to the Android log (tag "AmazonAnalytics") instead of sending them.
 */
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final String TAG = "AmazonAnalytics";
    private static final Map<String, MobileAnalyticsManager> sInstances = new LinkedHashMap<>();

    private final String mAppId;
    private final EventClient mEventClient = new EventClient();
    private final SessionClient mSessionClient = new SessionClient();

    private MobileAnalyticsManager(String appId) {
        mAppId = appId;
    }

    /**
     * The context is ignored here, while Amazon's client uses it to keep sessions and events on
     * the device between runs.
     */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId) {
        MobileAnalyticsManager manager = sInstances.get(appId);
        if (manager == null) {
            manager = new MobileAnalyticsManager(appId);
            sInstances.put(appId, manager);
        }
        return manager;
    }

    public EventClient getEventClient() {
        return mEventClient;
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }

    public static class AnalyticsEvent {
        private final String mType;
        /**
         * Attributes and metrics share this one map, so an attribute and a metric with the same
         * name overwrite each other; Amazon's event keeps attributes and metrics apart.
         */
        private final Map<String, Object> mValues = new LinkedHashMap<>();

        AnalyticsEvent(String type) {
            mType = type;
        }

        public AnalyticsEvent withAttribute(String name, String value) {
            mValues.put(name, value);
            return this;
        }

        public AnalyticsEvent withMetric(String name, Double value) {
            mValues.put(name, value);
            return this;
        }

        @Override
        public String toString() {
            return mType + " " + mValues;
        }
    }

    public class EventClient {
        private final List<AnalyticsEvent> mPending = new ArrayList<>();

        public AnalyticsEvent createEvent(String eventType) {
            return new AnalyticsEvent(eventType);
        }

        public synchronized void recordEvent(AnalyticsEvent event) {
            mPending.add(event);
        }

        public synchronized void submitEvents() {
            for (AnalyticsEvent event : mPending) {
                Log.i(TAG, mAppId + " " + event);
            }
            mPending.clear();
        }
    }

    public class SessionClient {
        public void pauseSession() {
            Log.i(TAG, mAppId + " session paused");
        }

        public void resumeSession() {
            Log.i(TAG, mAppId + " session resumed");
        }
    }
}
