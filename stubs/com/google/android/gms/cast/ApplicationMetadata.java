/* Stand-in for Google Play services' ApplicationMetadata: the receiver application a cast session runs. */
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private final String mApplicationId;

    ApplicationMetadata(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getName() {
        // This name is made up from the id; the real getName gives the name registered for the
        // receiver application.
        return "Receiver " + mApplicationId;
    }
}
