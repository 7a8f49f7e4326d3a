package com.bravotra.sdk.customevents;

/**
 * One fallback network sent by the ad server: the network's class name (without the
 * "Interstitial" suffix), its parameter (the network's placement id) and the pixel fired when it
 * loads.
 */
public class CustomEvent {
    public String className;
    public String networkId;
    public String pixel;
}
