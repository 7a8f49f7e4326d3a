/*
 * Stand-in for Amazon Mobile Ads' AdListener (com.amazon.device.ads): the load callbacks of an
 * AdLayout or an InterstitialAd.
 */
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded();

    void onAdFailedToLoad(String error);
}
