/*
 * Stand-in for Facebook Audience Network's AdListener (com.facebook.ads): the load callbacks of an
 * AdView or an InterstitialAd.
 */
package com.facebook.ads;

public interface AdListener {
    void onAdLoaded();

    /**
     * The SDK passes the Ad and an AdError object.
     */
    void onError(String error);
}
