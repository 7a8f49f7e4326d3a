/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper (sign-in service, not reachable here): it keeps
 * the screen's status callback on the active stand-in Session while the screen is resumed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.activeSession();
    }

    public void onResume() {
        if (mCallback != null) {
            Session.activeSession().addCallback(mCallback);
        }
    }

    public void onPause() {
        Session.activeSession().removeCallback(mCallback);
    }

    public void onDestroy() {
        Session.activeSession().removeCallback(mCallback);
    }

    /** The stand-in session is kept by the process: there is nothing to save. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** The stand-in login opens the session without a login screen, so no result comes back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
