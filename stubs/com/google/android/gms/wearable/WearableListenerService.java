/*
 * Stand-in for Google Play services' WearableListenerService: the app's service that hears messages
 * from the watch. The stand-in watch (StandInWatch) creates it like a bound service for each message.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder. The library's service returns the binder through which Play services
        // delivers events to it.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    void attach(Context base) {
        attachBaseContext(base);
    }
}
