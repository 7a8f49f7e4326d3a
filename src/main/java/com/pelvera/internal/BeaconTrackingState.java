/*
 * A read-only view that supplies timing inputs: the beacons inside with their statuses, the plug
 * state and the power level.
 */
package com.pelvera.internal;

import java.util.Map;

/**
 * What a scan cycler needs to know to pick its timing: the beacons the device is inside and the
 * device's power state.
 */
interface BeaconTrackingState {
    Map<Beacon, BeaconStatus> getBeaconsInside();

    boolean getPluggedIn();

    int getPower();
}
