/*
 * A pair of callbacks that marks the start and stop of each scan cycle.
 */
package com.pelvera;

/**
 * Hears, on the main thread, when a bluetooth scan cycle starts and stops.
 */
public interface XoneBluetoothListener {
    void onBluetoothStart();

    void onBluetoothStop();
}
