/*
 * Stand-in for AdMob's AdListener (com.google.android.gms.ads): the load callbacks of an AdView or
 * an InterstitialAd.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
