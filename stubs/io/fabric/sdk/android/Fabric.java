/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), the crash-report and analytics service loader.
 * It starts the kits it is given in this process; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Only logs each kit; Fabric initializes them.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
    }
}
