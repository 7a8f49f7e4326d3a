/*
 * Callers read a venue's name and two ids, set or clear a per-venue dismissal flag, and register
 * one Runnable for updates.
 */
package com.pelvera;

/**
 * A venue the device is at, as the app sees it: its name and ids, whether the user dismissed its
 * tip, and a hook called when the venue's details are updated.
 */
public interface LocationContext {
    String getLocationName();

    String getPartnerListingId();

    Integer getYextLocationId();

    boolean getDismissedByUser();

    void setDismissedByUser(boolean dismissedByUser);

    void setUpdateListener(Runnable updateListener);
}
