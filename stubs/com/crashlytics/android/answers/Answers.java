/*
 * Stand-in for Answers (com.crashlytics.android.answers), Fabric's remote analytics service. Events
 * are recorded locally in the Android log under the tag "Answers".
 */
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logSearch(SearchEvent event) {
        Log.i("Answers", "search " + event.mAttributes);
    }
}
