/*
 * Maps each analytics call onto the tracker's single track(type, name, detail) call, folding any
 * number into the detail string.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;

import com.garlano.agcrossselling2.AGCrossSelling;

/**
 * The AG cross-selling tracker: it counts the opens, events, goals and purchases of this app for
 * the app that sent the user here.
 */
public class AGCrossSellingAdapter extends AnalyticsNetworkAdapter {

    private final AGCrossSelling mTracker;

    public AGCrossSellingAdapter(long myAppId, String fromAppId) {
        mTracker = new AGCrossSelling(myAppId, fromAppId);
    }

    @Override
    public void onActivityStart(Activity activity) {
        // The name of the started activity's class, without its package, is recorded as the name.
        mTracker.track("OPEN", activity.getClass().getSimpleName(), "");
    }

    @Override
    public void reportEcommerceTransaction(String transactionId, String affiliation, String category, double total, String currency) {
        // Example: a total of 4.99 in EUR gives the detail "4.99 EUR".
        mTracker.track("PURCHASE", transactionId, total + " " + currency);
    }

    @Override
    public void reportEvent(String category, String action, String title, long value) {
        // Example: title "x" with value 5 gives the detail "x 5".
        mTracker.track(category, action, title + " " + value);
    }

    @Override
    public void reportGoal(String goalName, int goalNumber) {
        // The goal number travels as text, for example goal 3 as "3".
        mTracker.track("GOAL", goalName, "" + goalNumber);
    }
}
