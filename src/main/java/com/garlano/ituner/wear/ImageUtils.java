/*
 * Fetches an image over HTTP with bounded waits and decodes it into a Bitmap, returning null on
 * any failure.
 */
package com.garlano.ituner.wear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image download for the watch.
 */
public class ImageUtils {

    /**
     * Ten seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Downloads and decodes an image; null when that fails.
     */
    public static Bitmap getImageBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null when the bytes are not a decodable image;
                // try-with-resources closes the stream either way.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or an HTTP error status, is logged and
            // returns null.
            Log.e(ImageUtils.class.getSimpleName(), "could not load " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                // In finally so the connection is released on success and on failure.
                connection.disconnect();
            }
        }
    }
}
