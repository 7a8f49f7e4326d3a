package com.bravotra.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id off the main thread and hands it to the listener on the main
 * thread.
 */
public class MyAdvertisingIdClient extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final AndAdvIdListener listener;
    private Exception error;

    public MyAdvertisingIdClient(Context context, AndAdvIdListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String andAdvId) {
        listener.onIdReady(andAdvId, error);
    }
}
