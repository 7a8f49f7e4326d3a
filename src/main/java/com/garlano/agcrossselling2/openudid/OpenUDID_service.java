/*
 * Bound service whose binder answers every transaction the same way, whatever the code: it echoes
 * the caller's leading int, then the string stored under "openudid" in the private
 * "openudid_prefs" preferences.
 */
package com.garlano.agcrossselling2.openudid;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class OpenUDID_service extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                SharedPreferences preferences = OpenUDID_service.this.getSharedPreferences("openudid_prefs", MODE_PRIVATE);
                // The int is echoed before the value, so a caller reads the reply in that order;
                // if the key is absent, the string written is null.
                reply.writeInt(data.readInt());
                reply.writeString(preferences.getString("openudid", null));
                return true;
            }
        };
    }
}
