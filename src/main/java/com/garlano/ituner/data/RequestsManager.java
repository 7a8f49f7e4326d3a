/*
 * Holds one lazily built Volley RequestQueue for the whole app, through which every request is
 * queued, optionally with a tag. The queue uses a custom delivery that chooses, for each request,
 * between posting to the main looper and running inline on the Volley thread that finished the
 * request. The choice rests on whether a RequestFuture is the request's error listener.
 */
package com.garlano.ituner.data;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.garlano.ituner.MyApplication;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * The app's one Volley queue. Listener replies are delivered on the main thread; a RequestFuture,
 * which a worker thread waits on, gets its reply on the network thread, so the waiting thread never
 * depends on the main looper.
 */
public class RequestsManager {

    private static RequestsManager sInstance;

    private RequestQueue mRequestQueue;

    /**
     * A synchronized lazy singleton; the queue itself is not built until the first request is
     * added.
     */
    public static synchronized RequestsManager getInstance() {
        if (sInstance == null) {
            sInstance = new RequestsManager();
        }
        return sInstance;
    }

    private synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Both deliveries are created once per queue and shared by every request.
            final ResponseDelivery main = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
            final ResponseDelivery direct = new ExecutorDelivery(new Executor() {
                @Override
                public void execute(Runnable command) {
                    // Runs the callback on whichever Volley thread produced the result, with no
                    // hop to another thread.
                    command.run();
                }
            });
            ResponseDelivery delivery = new ResponseDelivery() {
                private ResponseDelivery of(Request<?> request) {
                    // Only the error listener is checked: a RequestFuture given only as the
                    // success listener is still delivered through the main looper, and a thread
                    // blocked in get() on the main thread could then never receive its result.
                    return request.getErrorListener() instanceof RequestFuture ? direct : main;
                }

                @Override
                public void postResponse(Request<?> request, Response<?> response) {
                    of(request).postResponse(request, response);
                }

                @Override
                public void postResponse(Request<?> request, Response<?> response, Runnable runnable) {
                    of(request).postResponse(request, response, runnable);
                }

                @Override
                public void postError(Request<?> request, VolleyError error) {
                    of(request).postError(request, error);
                }
            };
            // MyApplication.getInstance() must be available by the time the first request is
            // added, because the cache folder lives under the app cache directory.
            File cacheDir = new File(MyApplication.getInstance().getCacheDir(), "volley");
            // Four network dispatcher threads; start() launches them along with the cache thread,
            // so requests added afterwards are processed at once.
            mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()), 4, delivery);
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The tag is set before the request is queued, so it carries the tag from the moment it
        // enters the queue.
        request.setTag(tag);
        getRequestQueue().add(request);
    }
}
