package com.bravotra.sdk;

/**
 * Gets the advertising id, or the error that kept it from being read.
 */
public interface AndAdvIdListener {
    void onIdReady(String andAdvId, Exception e);
}
