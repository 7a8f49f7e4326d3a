/*
 * A single-method hook through which every service-starting intent is delivered.
 */
package com.pelvera.internal;

import android.content.Intent;

/**
 * Receives every intent that starts XoneService (alarm wake-ups, location updates).
 */
interface IntentHandler {
    void handleIntent(Intent intent);
}
