/*
 * Static helpers: API level and opt-out checks, and the SDK's only HTTP client. request creates a
 * Handler on the main looper when called and does all network work on a new Thread. It then posts
 * exactly one callback back to the main thread, carrying either the parsed reply or the exception
 * through a single Object.
 */
package com.renvatec.beaudiencesdk.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.renvatec.beaudiencesdk.model.IActionCallBack;
import com.renvatec.beaudiencesdk.model.PersistenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Utils {

    public static boolean isAndroidVersionSupported(int minimumApiLevel) {
        // The test is inclusive: with minimumApiLevel 14, a device at API 14 passes and one at 13
        // does not.
        return Build.VERSION.SDK_INT >= minimumApiLevel;
    }

    public static boolean isOptedOut(Context context) {
        return PersistenceManager.isOptout(context);
    }

    /**
     * Sends a GET (body null) or a JSON POST on a thread of its own; the callback gets the answer's
     * JSON object, or the error, on the main thread.
     */
    public static void request(final String url, final JSONObject body, final IActionCallBack callBack) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // A body turns the call into a POST by enabling output; with no body the
                    // connection stays a GET.
                    if (body != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(body.toString().getBytes("UTF-8"));
                        }
                    }
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[4096];
                        // Copies the whole reply into memory; getInputStream throws for HTTP error
                        // statuses, which lands in the catch and is reported as a failure.
                        for (int n; (n = in.read(buf)) > 0;) text.write(buf, 0, n);
                    }
                    // A reply that is not a JSON object, such as an array or plain text, fails to
                    // parse and is reported through onFail.
                    result = new JSONObject(text.toString("UTF-8"));
                } catch (Exception e) {
                    result = e;
                }
                final Object outcome = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (outcome instanceof Exception) callBack.onFail(String.valueOf(outcome));
                        else callBack.onSuccess(outcome);
                    }
                });
            }
        }).start();
    }
}
