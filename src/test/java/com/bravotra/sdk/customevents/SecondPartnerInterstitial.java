/*
 * Stores the parameter of the last load in the static sParameter for tests to read, keeps the
 * listener, and reports the load at once. When showInterstitial runs it reports shown to that
 * listener, so a load must come first.
 */
package com.bravotra.sdk.customevents;

import android.content.Context;

import java.util.Map;

/** Test network behind the custom event "SecondPartner": loads at once, shows when asked. */
public class SecondPartnerInterstitial implements CustomEventInterstitial {
    public static String sParameter;
    private CustomEventInterstitialListener mListener;

    @Override
    public void loadInterstitial(Context context, CustomEventInterstitialListener listener, String parameter, Map<String, String> params) {
        sParameter = parameter;
        mListener = listener;
        listener.onInterstitialLoaded(this);
    }

    @Override
    public void showInterstitial() {
        mListener.onInterstitialShown(this);
    }
}
