/*
 * Describes a circular geofence whose request ID encodes all of its fields, so a geofence reported
 * back by the location API can be rebuilt from its ID alone. The numeric constructors build the ID
 * from a prefix, the coordinates, radius, expiration and transition mask. The string constructor
 * parses such an ID back, and toGeofence turns the fields into a platform Geofence. Equality and
 * hashing use only the ID.
 */
package com.pelvera.internal;

import com.google.android.gms.location.Geofence;
import com.pelvera.internal.utilities.DebugLog;

class YextGeofence {
    private static final String TAG = "YextGeofence";
    private static final String ID_PREFIX = "YS-GEO";
    private static final String ID_DELIMETER = ",";
    private static final long EXPIRATION_MILLISECONDS = Geofence.NEVER_EXPIRE;
    public double latitude;
    public double longitude;
    public float radius;
    public long expirationDuration;
    public int transitionType;
    public String identifier;

    /**
     * Defaults to a geofence that never expires and fires on both enter and exit.
     */
    public YextGeofence(double latitude, double longitude, float radius) {
        this(latitude, longitude, radius, EXPIRATION_MILLISECONDS, Geofence.GEOFENCE_TRANSITION_ENTER |
                Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    public YextGeofence(double latitude, double longitude, float radius, long duration, int transitionTypes) {
        this(generateGeofenceId(latitude, longitude, radius, duration, transitionTypes));
    }

    public YextGeofence(Geofence geofence) {
        this(geofence.getRequestId());
    }

    /**
     * Expects exactly six comma-separated parts, the first being the prefix. Any other string
     * leaves every field at its default, including a null identifier.
     */
    public YextGeofence(String identifier) {
        String[] idComponents = identifier.split(ID_DELIMETER);

        if (idComponents.length != 6) {
            DebugLog.e(TAG, "Invalid geofence ID");
            return;
        }

        if (!idComponents[0].equals(ID_PREFIX)) {
            return;
        }

        this.identifier = identifier;
        this.latitude = Double.parseDouble(idComponents[1]);
        this.longitude = Double.parseDouble(idComponents[2]);
        this.radius = Float.parseFloat(idComponents[3]);
        this.expirationDuration = Long.parseLong(idComponents[4]);
        this.transitionType = Integer.parseInt(idComponents[5]);
    }

    /**
     * Joins the parts with the delimiter between them only. Example: latitude 40.5, longitude
     * -73.25, radius 100.0, duration -1 and type 3 give "YS-GEO,40.5,-73.25,100.0,-1,3".
     */
    private static String generateGeofenceId(double latitude, double longitude, float radius, long expirationDuration, int transitionType) {
        String[] components = new String[] {
                ID_PREFIX,
                Double.toString(latitude),
                Double.toString(longitude),
                Float.toString(radius),
                Long.toString(expirationDuration),
                Integer.toString(transitionType),
        };

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            builder.append(components[i]);
            if (i < (components.length - 1)) {
                builder.append(ID_DELIMETER);
            }
        }

        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof YextGeofence))
            return false;

        YextGeofence rhXoneGeofence = (YextGeofence)o;

        return identifier.equals(rhXoneGeofence.identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    /**
     * Builds the platform geofence from the parsed fields and reuses the encoded ID as its request
     * ID, so the string constructor can read it back.
     */
    public Geofence toGeofence() {
        return new Geofence.Builder().
                setRequestId(identifier).
                setTransitionTypes(transitionType).
                setCircularRegion(latitude, longitude, radius).
                setExpirationDuration(expirationDuration).
                build();
    }
}
