/*
 * Stand-in for Google Play services' CastDevice, and the stand-in cast device itself (a receiver on
 * the network, which can't be had here): STAND_IN runs one receiver application at a time, keeps its
 * volume, the messages it received by namespace, and the media it was told to load and play over
 * the media namespace (LOAD / PLAY / STOP, as JSON).
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CastDevice {
    public static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";
    private static final String EXTRA_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";

    public static final CastDevice STAND_IN = new CastDevice("stand-in-cast-device");

    private final String mDeviceId;
    String mApplicationId;
    String mSessionId;
    int mSessions;
    double mVolume = 0.5;
    private final List<String> mMessages = new ArrayList<>();
    private String mContentId;
    private String mPlayerState = "IDLE";

    private CastDevice(String deviceId) {
        mDeviceId = deviceId;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return extras != null && STAND_IN.mDeviceId.equals(extras.getString(EXTRA_DEVICE_ID)) ? STAND_IN : null;
    }

    public void putInBundle(Bundle bundle) {
        bundle.putString(EXTRA_DEVICE_ID, mDeviceId);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    // ---- the receiver's side ----

    synchronized boolean receive(String namespace, String message) {
        if (mApplicationId == null) {
            return false;
        }
        mMessages.add(namespace + " " + message);
        if (MEDIA_NAMESPACE.equals(namespace)) {
            try {
                JSONObject json = new JSONObject(message);
                switch (json.getString("type")) {
                    case "LOAD":
                        mContentId = json.getJSONObject("media").getString("contentId");
                        mPlayerState = json.optBoolean("autoplay", true) ? "PLAYING" : "PAUSED";
                        break;
                    case "PLAY":
                        mPlayerState = mContentId != null ? "PLAYING" : "IDLE";
                        break;
                    case "STOP":
                        mContentId = null;
                        mPlayerState = "IDLE";
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    synchronized void stop() {
        mApplicationId = null;
        mSessionId = null;
        mContentId = null;
        mPlayerState = "IDLE";
    }

    /** The receiver application running now (null when none). */
    public synchronized String getRunningApplicationId() {
        return mApplicationId;
    }

    public synchronized double getVolume() {
        return mVolume;
    }

    /** Every message received, as "namespace message", oldest first. */
    public synchronized List<String> getReceivedMessages() {
        return new ArrayList<>(mMessages);
    }

    /** The media loaded on the receiver (null when none) and its state: IDLE, PAUSED, PLAYING. */
    public synchronized String getLoadedContentId() {
        return mContentId;
    }

    public synchronized String getPlayerState() {
        return mPlayerState;
    }
}
