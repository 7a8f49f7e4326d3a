/*
 * A value type for a beacon's identity whose equality ignores the letter case of the UUID. getUuid
 * lowercases it under Locale.US, and equals and hashCode are both built on that lowercased form,
 * so beacons that are equal always hash alike.
 */
package com.pelvera.internal;

import java.util.Locale;

/**
 * The identity of an iBeacon: proximity UUID, major and minor. The field names are the JSON keys
 * used with the server and the disk cache.
 */
class Beacon {
    public String proximityUUID;
    public int major;
    public int minor;

    Beacon() { }

    Beacon(String proximityUUID, int major, int minor) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Example: UUID "ABC-1", major 7, minor 2 gives "abc-1:7:2"; a null UUID gives "null:7:2"
     * through string concatenation.
     */
    String getIdentifier() {
        return getUuid() + ":" + major + ":" + minor;
    }

    private String getUuid() {
        return proximityUUID == null ? null : proximityUUID.toLowerCase(Locale.US);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        return major == other.major && minor == other.minor
                && (getUuid() == null ? other.getUuid() == null : getUuid().equals(other.getUuid()));
    }

    @Override
    public int hashCode() {
        return getIdentifier().hashCode();
    }

    @Override
    public String toString() {
        return "Beacon " + getIdentifier();
    }
}
