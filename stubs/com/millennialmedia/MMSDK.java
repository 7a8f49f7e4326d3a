/*
 * Stand-in for Millennial Media's MMSDK (com.millennialmedia), an ad service SDK. Initialising it
 * reaches no ad service; it is recorded in the Android log.
 */
package com.millennialmedia;

import android.app.Activity;
import android.util.Log;

public class MMSDK {
    public static void initialize(Activity activity) {
        Log.i("MMSDK", "initialized for " + activity.getPackageName());
    }
}
