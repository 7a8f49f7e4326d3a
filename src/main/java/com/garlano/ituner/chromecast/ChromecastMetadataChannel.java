/*
 * Names the app's custom cast message channel by its namespace and, as the message callback
 * registered for it, writes each incoming message to the debug log without acting on it.
 */
package com.garlano.ituner.chromecast;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

/**
 * The custom channel to the receiver app, carrying the "title:" and "image:" messages. Messages from
 * the receiver are only logged.
 */
public class ChromecastMetadataChannel implements Cast.MessageReceivedCallback {

    private static final String TAG = ChromecastMetadataChannel.class.getSimpleName();
    /**
     * Sender and receiver must use exactly this namespace, and getNamespace is how the code that
     * registers the channel gets it.
     */
    private static final String NAMESPACE = "urn:x-cast:com.garlano.ituner.metadata";

    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        Log.d(TAG, "onMessageReceived: " + message);
    }
}
