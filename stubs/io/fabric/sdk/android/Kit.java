/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android), the base of the services Fabric.with starts.
 * The Fabric service is not reachable here: a kit only keeps the context it was started with.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected Context mContext;

    void start(Context context) {
        mContext = context.getApplicationContext();
    }
}
