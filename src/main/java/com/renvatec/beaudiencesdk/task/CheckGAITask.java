/*
 * A one-shot AsyncTask. The background step records any exception in mError and returns null.
 * onPostExecute picks the callback branch from mError, not from the id, so a null id without an
 * error still arrives as a success.
 */
package com.renvatec.beaudiencesdk.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.renvatec.beaudiencesdk.model.IActionCallBack;

/**
 * Reads the Google advertising id off the main thread; the callback gets it as a String, or the
 * error's text, on the main thread.
 */
public class CheckGAITask extends AsyncTask<Void, Void, String> {
    private final Context mContext;
    private final IActionCallBack mCallBack;
    private Exception mError;

    public CheckGAITask(Context context, IActionCallBack callBack) {
        mContext = context.getApplicationContext();
        mCallBack = callBack;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(mContext).getId();
        } catch (Exception e) {
            mError = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String googleAid) {
        // The failure text is the exception's toString, its class name plus its message.
        if (mError != null) mCallBack.onFail(String.valueOf(mError));
        else mCallBack.onSuccess(googleAid);
    }
}
