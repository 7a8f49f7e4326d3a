package com.bravotra.sdk;

/**
 * App-side callbacks of an Interstitial; they run on the main thread.
 */
public interface InterstitialListener {
    void onInterstitialLoaded(Interstitial interstitial);
    void onInterstitialFailed(Interstitial interstitial, Exception e);
    void onInterstitialFinished();
    void onInterstitialClosed(Interstitial interstitial);
    void onInterstitialClicked(Interstitial interstitial);
    void onInterstitialShown(Interstitial interstitial);
}
