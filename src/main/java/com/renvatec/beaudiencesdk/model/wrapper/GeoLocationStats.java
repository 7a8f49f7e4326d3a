/*
 * Builds device snapshots and encodes them as JSON. build picks the GPS or the network provider
 * from the precise flag. It swallows any failure so the snapshot simply lacks a location, then
 * records the snapshot as the shared last one. build and getLast synchronize on the class. Callers
 * set the advertising id fields afterwards.
 */
package com.renvatec.beaudiencesdk.model.wrapper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a coverage ping or a collection reports about the device: its last known location (GPS
 * when precise, else the network fix), system, advertising id and whether that id is opted out.
 * The last one built is what the next coverage ping sends.
 */
public class GeoLocationStats {
    private static GeoLocationStats sLast;

    private Location mLocation;
    private String mGoogleAid;
    private boolean mIsGAIDOptout;

    public static synchronized GeoLocationStats build(Context context, boolean precise) {
        GeoLocationStats stats = new GeoLocationStats();
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            stats.mLocation = locationManager.getLastKnownLocation(precise ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            // no permission or no provider: sent without a location
        }
        // Set even when the location lookup failed, so once build has run the next coverage ping
        // always has a snapshot.
        sLast = stats;
        return stats;
    }

    public static synchronized GeoLocationStats getLast() {
        return sLast;
    }

    public void setGoogleAid(String googleAid) {
        mGoogleAid = googleAid;
    }

    public void setIsGAIDOptout(boolean isGAIDOptout) {
        mIsGAIDOptout = isGAIDOptout;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null advertising id leaves the gaid key out, because put with a null value removes the
        // mapping.
        json.put("gaid", mGoogleAid);
        json.put("gaidOptout", mIsGAIDOptout);
        // Without a fix, the three location keys are left out entirely.
        if (mLocation != null) {
            json.put("latitude", mLocation.getLatitude());
            json.put("longitude", mLocation.getLongitude());
            json.put("accuracy", mLocation.getAccuracy());
        }
        json.put("osVersion", Build.VERSION.SDK_INT);
        json.put("model", Build.MODEL);
        return json;
    }
}
