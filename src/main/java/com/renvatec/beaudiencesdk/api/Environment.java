/*
 * Each constant names a system property, not a URL; getBaseUrl reads that property on every call
 * and returns null when it is unset.
 */
package com.renvatec.beaudiencesdk.api;

/**
 * The BeAudience server an app reports to. Its base URL is a setting of the run: the system
 * property "beaudience.server" (production has no other known address).
 */
public enum Environment {
    PRODUCTION("beaudience.server");

    private final String mUrlProperty;

    Environment(String urlProperty) {
        mUrlProperty = urlProperty;
    }

    public String getBaseUrl() {
        return System.getProperty(mUrlProperty);
    }
}
