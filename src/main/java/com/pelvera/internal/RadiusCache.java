/*
 * Keeps a disk-backed list of circles (centre, radius in metres, time added) and answers whether a
 * location falls inside any of them. The list is loaded once by the private constructor. Each
 * addRadius appends, prunes by age and count, then saves. containsLocation prunes first and saves
 * only if something was removed. Entries stay in insertion order, so the oldest sit at the front,
 * which the count trim in prune relies on.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;

public class RadiusCache {

    private static final String TAG = "RadiusCache";
    private static final String FILE_NAME = "RadiusCache";

    private DiskManager mDiskManager = new DiskManager();
    private List<Radius> mRadii;

    private static class SingletonHolder {
        private static RadiusCache INSTANCE = new RadiusCache();
    }

    public static RadiusCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private RadiusCache() {
        load();
    }

    /**
     * Any failure, such as a missing file, bad JSON or failed deserialization, starts an empty
     * list and writes it to disk.
     */
    private void load() {
        try {
            File file = mDiskManager.getApplicationFile(FILE_NAME);
            JSONArray jsonArray = new JSONArray(mDiskManager.readFile(file));
            mRadii = Json.deserializeList(ArrayList.class, Radius.class, jsonArray);

            DebugLog.i(TAG, "Loaded " + mRadii.size() + " server radii:");
        } catch (Exception e) {
            DebugLog.w(TAG, "Unable to load radii; creating new file", e);
            mRadii = new ArrayList<Radius>();
            save();
        }
    }

    /**
     * First drops entries older than serverRadiusMaxAge seconds; with 3600, anything added over an
     * hour ago goes. Then it trims the front down to maxServerRadii: 7 entries with a maximum of 5
     * lose the first 2. Returns the total removed.
     */
    private int prune() {
        Date earliest = new Date(new Date().getTime() - ConfigManager.getInstance().serverRadiusMaxAge * 1000);
        int maxRadii = ConfigManager.getInstance().maxServerRadii;

        int start = mRadii.size();
        int count = 0;

        for (ListIterator<Radius> l = mRadii.listIterator(); l.hasNext();) {
            Radius radius = l.next();
            if (radius.date.before(earliest)) {
                DebugLog.d(TAG, "Removing " + radius);
                l.remove();
                count++;
            }
        }

        if (mRadii.size() > maxRadii) {
            int sublistEnd = mRadii.size() - maxRadii;
            DebugLog.d(TAG, "Removing oldest " + sublistEnd + " radii");
            mRadii.subList(0, sublistEnd).clear();
            count += sublistEnd;
        }

        if (count > 0) {
            DebugLog.d(TAG,
                    String.format("Removed %d of %d server radii (max %d)",
                            count, start, maxRadii));
        }

        return count;
    }

    /**
     * If writing fails, the in-memory list is emptied, so lookups find nothing until new radii are
     * added.
     */
    private void save() {
        File file = mDiskManager.getApplicationFile(FILE_NAME);

        try {
            mDiskManager.writeFile(file, Json.serialize(mRadii).toString());
        } catch (IOException | SerializationException e) {
            DebugLog.e(TAG, "Unable to save radii; clearing cache", e);
            mRadii.clear();
        }
    }

    public void addRadius(Location location, double radius) {
        Radius serverRadius = new Radius();
        serverRadius.latitude = location.getLatitude();
        serverRadius.longitude = location.getLongitude();
        serverRadius.radius = radius;
        serverRadius.date = new Date();

        DebugLog.i(TAG, "Adding " + serverRadius);

        mRadii.add(serverRadius);

        prune();
        save();
    }

    /**
     * Compares against each stored circle in order and returns true on the first whose centre is
     * within its radius, boundary included.
     */
    public boolean containsLocation(Location location) {
        if (prune() > 0) {
            save();
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float[] distance = new float[1];

        for (Radius radius : mRadii) {
            Location.distanceBetween(latitude, longitude, radius.latitude, radius.longitude, distance);

            if (distance[0] <= radius.radius) {
                DebugLog.d(TAG,
                        String.format("Location [%f, %f] is %fm away from %s",
                                location.getLatitude(), location.getLongitude(), distance[0], radius.toString()));
                return true;
            }
        }

        return false;
    }

    /**
     * Serialized field by field through Json; date drives age pruning, and toString reports the
     * age in whole seconds.
     */
    private static class Radius {
        public double latitude;
        public double longitude;
        public double radius;
        public Date date;

        @Override
        public String toString() {
            long ageInSeconds = (new Date().getTime() - date.getTime()) / 1000;

            return String.format("Radius %f@[%f, %f] (%ds old)",
                    radius, latitude, longitude, ageInSeconds);
        }
    }
}
