/*
 * Sends a GET to the URL in the first argument on a background thread and only logs the outcome;
 * other arguments are ignored and nothing is returned.
 */
package com.bravotra.sdk;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class FirePixel extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(params[0]);
            conn = (HttpURLConnection) url.openConnection();
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                Log.d("BravoTraCustomLog", "pixel ok");
            } else if (code == HttpURLConnection.HTTP_BAD_GATEWAY) {
                Log.d("BravoTraCustomLog", "pixel bad");
            }
        } catch (Exception e) {
            Log.d("BravoTraCustomLog", "pixel error: " + e.getMessage());
        } finally {
            // Disconnect runs on every path, including when getResponseCode throws; conn stays
            // null if the URL is malformed.
            if (conn != null) conn.disconnect();
        }
        return null;
    }
}
