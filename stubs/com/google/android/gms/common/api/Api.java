/*
 * Stand-in for Google Play services' client library (a client of the Play services app, which can't run here):
 * an API that a GoogleApiClient is built with. Each stand-in API (location, cast, wearable) is one instance.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
