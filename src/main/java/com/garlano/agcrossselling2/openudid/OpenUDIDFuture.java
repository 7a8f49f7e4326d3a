package com.garlano.agcrossselling2.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * The device's OpenUDID: the id kept in "openudid_prefs" under "openudid" (the one OpenUDID_service
 * hands to other apps), made once from 64 random bits as 16 hex digits when none is kept yet.
 */
public class OpenUDIDFuture {

    private final Context mContext;
    private String mId;

    public OpenUDIDFuture(Context context) {
        mContext = context;
    }

    public synchronized String get() {
        if (mId == null) {
            SharedPreferences preferences = mContext.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
            mId = preferences.getString("openudid", null);
            if (mId == null) {
                mId = String.format("%016x", new SecureRandom().nextLong());
                preferences.edit().putString("openudid", mId).commit();
            }
        }
        return mId;
    }
}
