/*
 * Stand-in for Google Play services' GoogleCloudMessaging (a client of the Play services app, not
 * available here): register() gives a registration id made once per sender and kept on the device,
 * as the push service would keep answering the same id for this app.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final SharedPreferences mPreferences;

    private GoogleCloudMessaging(Context context) {
        mPreferences = context.getSharedPreferences("gcm_registrations", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public synchronized String register(String... senderIds) throws IOException {
        // The id is made locally and at once, so this call never blocks or fails for lack of a
        // network as the real register() can.
        if (senderIds.length == 0 || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String key = String.join(",", senderIds);
        String id = mPreferences.getString(key, null);
        if (id == null) {
            id = "gcm-" + UUID.randomUUID();
            mPreferences.edit().putString(key, id).commit();
        }
        return id;
    }
}
