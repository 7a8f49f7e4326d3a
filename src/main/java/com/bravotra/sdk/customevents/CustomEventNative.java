package com.bravotra.sdk.customevents;

/**
 * A native ad of another network, the native counterpart of CustomEventInterstitial; it reports
 * through CustomEventNativeListener.
 */
public interface CustomEventNative {
}
