package com.bravotra.sdk.customevents;

import android.content.Context;

import java.util.Map;

/**
 * An interstitial of another network. Implementations are named
 * "com.bravotra.sdk.customevents." + class + "Interstitial", have a public no-argument constructor
 * and report through the listener.
 */
public interface CustomEventInterstitial {
    void loadInterstitial(Context context, CustomEventInterstitialListener listener, String parameter, Map<String, String> params);
    void showInterstitial();
}
