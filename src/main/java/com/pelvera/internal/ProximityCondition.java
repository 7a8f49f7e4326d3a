/*
 * Tests whether a location lies within a circle of radius metres around lat/long. The JSON names
 * "lat" and "long" map to the fields through @Name.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.Name;

public class ProximityCondition {
    @Name("lat")
    public Double latitude;

    @Name("long")
    public Double longitude;

    public Double radius;

    /**
     * If any field is null there is no condition, so the result is true; otherwise a null location
     * fails. The distance must be strictly less than the radius.
     */
    public boolean isSatisfiedByLocation(Location location) {
        if (latitude == null || longitude == null || radius == null) {
            return true;
        } else if (location == null) {
            return false;
        } else {
            Location geofenceLocation = new Location("noProvider");
            geofenceLocation.setLatitude(latitude);
            geofenceLocation.setLongitude(longitude);
            return location.distanceTo(geofenceLocation) < radius;
        }
    }
}
