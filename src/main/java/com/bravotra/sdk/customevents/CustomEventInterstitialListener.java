package com.bravotra.sdk.customevents;

/**
 * Callbacks from a custom interstitial event, each naming its source.
 */
public interface CustomEventInterstitialListener {
    void onInterstitialLoaded(CustomEventInterstitial interstitial);
    void onInterstitialFailed(CustomEventInterstitial interstitial, Exception e);
    void onInterstitialFinished();
    void onInterstitialClosed(CustomEventInterstitial interstitial);
    void onInterstitialClicked(CustomEventInterstitial interstitial);
    void onInterstitialShown(CustomEventInterstitial interstitial);
}
