/*
 * Groups an identifier with an optional beacon region, geofence and proximity condition. Equality
 * and hashing depend on the identifier alone.
 */
package com.pelvera.internal;

class RegionInfo {
    public String identifier;
    public Beacon beaconRegion;
    public YextGeofence geofence;
    public ProximityCondition proximityCondition;

    @Override
    public boolean equals(Object o) {
        // Two objects with null identifiers are equal only if they are the same object, since
        // Object.equals compares identity. A non-null identifier compares by string, and a null
        // identifier never equals a non-null one.
        boolean result = true;
        if (!(o instanceof RegionInfo)) {
            result = false;
        } else if (o != this) {
            RegionInfo other = (RegionInfo) o;
            if (this.identifier == null && other.identifier == null) {
                result = super.equals(other);
            } else if (this.identifier != null) {
                result = this.identifier.equals(other.identifier);
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: identity hash when identifier is null, string hash otherwise.
        if (identifier == null) {
            return super.hashCode();
        } else {
            return identifier.hashCode();
        }
    }

    @Override
    public String toString() {
        return identifier + ", "
            + (beaconRegion != null ? beaconRegion.getIdentifier() : "null") + ", "
            + (geofence != null ? geofence.identifier : "null");
    }
}
