package com.garlano.agcrossselling2.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The device's OpenUDID: the id kept in "openudid_prefs" under "openudid" (the one OpenUDID_service
 * hands to other apps), made once from 64 random bits as 16 hex digits when none is kept yet.
 */
public class OpenUDIDFuture implements Future<String> {

    private final Context mContext;
    private String mId;

    public OpenUDIDFuture(Context context) {
        mContext = context;
    }

    @Override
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

    @Override
    public String get(long timeout, TimeUnit unit) {
        return get();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public synchronized boolean isDone() {
        return mId != null;
    }
}
