/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: tells whether the Play services app can serve the
 * caller. Here the stand-in services of stubs/com/google/android/gms are always present, so it answers SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Whether the user can fix the error (install or update the Play services app). */
    public static boolean isUserRecoverableError(int errorCode) {
        // Only SERVICE_MISSING counts here; the real method also counts other codes, such as an
        // update being required or the service being disabled.
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }
}
