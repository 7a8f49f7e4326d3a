/*
 * Turns each analytics call into a hit sent through one Google Analytics tracker that is created
 * at construction for the tracking id. Activity start and stop go to the shared GoogleAnalytics
 * object, and transactions, screens and timings are built with their own hit builders. Pause,
 * resume, configuration and service hooks are not overridden, so they do nothing here.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Google Analytics: one tracker for the tracking id. Goals and checkout steps have no hit type of
 * their own there, so they go as events of the categories "GOAL" and "CHECKOUT".
 */
public class GoogleAnalyticsAdapter extends AnalyticsNetworkAdapter {

    private final GoogleAnalytics mAnalytics;
    private final Tracker mTracker;

    public GoogleAnalyticsAdapter(Context appContext, String trackingId) {
        // getInstance returns the app-wide GoogleAnalytics object for the context, and newTracker
        // binds a tracker to trackingId that carries every hit this adapter sends.
        mAnalytics = GoogleAnalytics.getInstance(appContext);
        mTracker = mAnalytics.newTracker(trackingId);
    }

    @Override
    public void onActivityStart(Activity activity) {
        // Start and stop go to the GoogleAnalytics object, not to the tracker.
        mAnalytics.reportActivityStart(activity);
    }

    @Override
    public void onActivityStop(Activity activity) {
        mAnalytics.reportActivityStop(activity);
    }

    @Override
    public void reportEcommerceCheckoutStep(int step) {
        // The step becomes the event value with an empty label, so step 2 is sent as category
        // CHECKOUT, action STEP, value 2.
        reportEvent("CHECKOUT", "STEP", "", step);
    }

    @Override
    public void reportEcommerceTransaction(String transactionId, String affiliation, String category, double total, String currency) {
        // The category has no setter on the builder, so it is set as the raw parameter "&iv"; the
        // id, affiliation, revenue and currency code go through the builder methods.
        mTracker.send(new HitBuilders.TransactionBuilder().setTransactionId(transactionId).setAffiliation(affiliation)
                .setRevenue(total).setCurrencyCode(currency).set("&iv", category).build());
    }

    @Override
    public void reportEvent(String category, String action, String title, long value) {
        mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(title).setValue(value).build());
    }

    @Override
    public void reportGoal(String goalName, int goalNumber) {
        // goalNumber widens to the long event value, so goal "signup" number 3 is sent as category
        // GOAL, action "signup", value 3.
        reportEvent("GOAL", goalName, "", goalNumber);
    }

    @Override
    public void reportScreenView(String name) {
        // The screen name is set on the tracker itself before the hit is built, so it stays on the
        // tracker and also goes with later hits.
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void reportTimedEvent(String category, String action, String title, long value) {
        // Sent as a timing hit: action becomes the timing variable, title the label and value the
        // timing value.
        mTracker.send(new HitBuilders.TimingBuilder().setCategory(category).setVariable(action).setLabel(title).setValue(value).build());
    }
}
