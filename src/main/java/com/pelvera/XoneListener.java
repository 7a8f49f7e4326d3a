/*
 * A pair of callbacks for venue entry and exit, each given that venue's LocationContext.
 */
package com.pelvera;

/**
 * Hears, on the main thread, when the device enters or leaves a venue.
 */
public interface XoneListener {
    void onEnteredXoneLocation(LocationContext context);

    void onExitedXoneLocation(LocationContext context);
}
