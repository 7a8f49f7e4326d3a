/*
 * Stand-in for Amazon Mobile Ads' AdRegistration (com.amazon.device.ads): keeps the app key that ad
 * requests are made with.
 */
package com.amazon.device.ads;

public class AdRegistration {
    static String sAppKey;

    public static void setAppKey(String appKey) {
        sAppKey = appKey;
    }
}
