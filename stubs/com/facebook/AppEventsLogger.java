/*
 * Stand-in for the Facebook SDK's AppEventsLogger (app events service, not reachable here): the events
 * are written to the log.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private final String mPackageName;

    private AppEventsLogger(String packageName) {
        mPackageName = packageName;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getPackageName());
    }

    public void logEvent(String eventName) {
        Log.i("AppEventsLogger", mPackageName + ": " + eventName);
    }
}
