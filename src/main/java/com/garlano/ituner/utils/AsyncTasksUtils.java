/*
 * Holds AsyncTask helpers for waiting on Volley request futures. The caller queues the request
 * with a RequestFuture, passes that future to execute, and receives the wrapped reply in
 * onPostExecute.
 */
package com.garlano.ituner.utils;

import android.os.AsyncTask;

import com.android.volley.toolbox.RequestFuture;
import com.garlano.ituner.data.objects.APIResultObject;

import org.json.JSONObject;

/**
 * Tasks around backend calls.
 */
public class AsyncTasksUtils {

    /**
     * Waits off the main thread for the reply of a queued backend request (the future given to
     * execute) and hands its APIResultObject, or null when the request failed, to onPostExecute on
     * the main thread.
     */
    public abstract static class JsonSyncResultTask extends AsyncTask<RequestFuture<JSONObject>, Void, APIResultObject> {

        @SafeVarargs
        @Override
        protected final APIResultObject doInBackground(RequestFuture<JSONObject>... futures) {
            try {
                return new APIResultObject(futures[0].get());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
