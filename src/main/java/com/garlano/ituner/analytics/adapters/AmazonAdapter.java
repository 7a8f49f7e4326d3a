/*
 * Turns each analytics call into a Mobile Analytics event: each report builds an event with
 * attributes and metrics and records it on the event client, while activity pause and resume drive
 * the session. Recorded events are sent only in onActivityPause, right after the session is
 * paused.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager.EventClient;
import com.garlano.ituner.MyApplication;

/**
 * Amazon Mobile Analytics: a session follows the activities' pause and resume, and the events
 * recorded meanwhile are submitted when the session pauses.
 */
public class AmazonAdapter extends AnalyticsNetworkAdapter {

    private final MobileAnalyticsManager mAnalytics;

    public AmazonAdapter(String trackingId) {
        // The application is passed rather than an activity, so the manager is not tied to one
        // screen's lifetime.
        mAnalytics = MobileAnalyticsManager.getOrCreateInstance(MyApplication.getInstance(), trackingId);
    }

    @Override
    public void onActivityPause(Activity activity) {
        mAnalytics.getSessionClient().pauseSession();
        // Submitting right after pausing sends the events recorded during the session that just
        // paused.
        mAnalytics.getEventClient().submitEvents();
    }

    @Override
    public void onActivityResume(Activity activity) {
        mAnalytics.getSessionClient().resumeSession();
    }

    @Override
    public void reportEcommerceTransaction(String transactionId, String affiliation, String category, double total, String currency) {
        EventClient events = mAnalytics.getEventClient();
        // The total is stored as a metric, and the other fields as string attributes.
        events.recordEvent(events.createEvent("TRANSACTION").withAttribute("id", transactionId).withAttribute("affiliation", affiliation)
                .withAttribute("category", category).withAttribute("currency", currency).withMetric("total", total));
    }

    @Override
    public void reportEvent(String category, String action, String title, long value) {
        EventClient events = mAnalytics.getEventClient();
        // The category becomes the event type; value is widened to double because metrics take a
        // double.
        events.recordEvent(events.createEvent(category).withAttribute("action", action).withAttribute("title", title)
                .withMetric("value", (double) value));
    }

    @Override
    public void reportGoal(String goalName, int goalNumber) {
        // Goals reuse reportEvent under the GOAL type, with the goal number as the value.
        reportEvent("GOAL", goalName, "", goalNumber);
    }

    @Override
    public void reportScreenView(String name) {
        // Screen views become SCREEN_VIEW events with a value of 0.
        reportEvent("SCREEN_VIEW", name, "", 0);
    }

    @Override
    public void reportTimedEvent(String category, String action, String title, long value) {
        EventClient events = mAnalytics.getEventClient();
        // Built like reportEvent, but the value is stored under "duration" instead of "value", so
        // timed events stay apart from plain ones.
        events.recordEvent(events.createEvent(category).withAttribute("action", action).withAttribute("title", title)
                .withMetric("duration", (double) value));
    }
}
