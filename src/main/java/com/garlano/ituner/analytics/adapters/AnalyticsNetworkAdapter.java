/*
 * Defines the callbacks that an analytics network receives: activity, service and configuration
 * hooks, plus report calls for screens, events, goals, timings and ecommerce. Only the
 * transaction, event and goal reports are abstract, so every network must handle those three,
 * while every other call does nothing unless a subclass overrides it.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.res.Configuration;

/**
 * What AnalyticsManager forwards to each analytics network. A network that has no use for a call
 * leaves it as it is here and ignores it.
 */
public abstract class AnalyticsNetworkAdapter {

    public void onActivityPause(Activity activity) {
    }

    public void onActivityResume(Activity activity) {
    }

    public void onActivityStart(Activity activity) {
    }

    public void onActivityStop(Activity activity) {
    }

    public void onConfigChanged(Configuration newConfig) {
    }

    public void onServiceCreate(Service service) {
    }

    public void onServiceDestroy(Service service) {
    }

    /**
     * The step number is the only input, so a network that records checkout steps must carry the
     * step itself, for example as an event value.
     */
    public void reportEcommerceCheckoutStep(int step) {
    }

    /**
     * Every subclass must implement these three; total is a double amount in the given currency,
     * and category arrives together with the transaction.
     */
    public abstract void reportEcommerceTransaction(String transactionId, String affiliation, String category, double total, String currency);

    public abstract void reportEvent(String category, String action, String title, long value);

    public abstract void reportGoal(String goalName, int goalNumber);

    public void reportScreenView(String name) {
    }

    public void reportTimedEvent(String category, String action, String title, long value) {
    }
}
