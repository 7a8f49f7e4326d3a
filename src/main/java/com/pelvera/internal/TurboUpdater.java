/*
 * Polls an update URL in a loop and hands new content to a callback. Each request carries an SDK
 * version parameter and, once the server has sent one, the last timestamp it returned. A parsed
 * response with HTML or a venue description goes to the callback, and the response's retry flag
 * decides whether the next request is issued at once. Network exceptions retry after five seconds
 * on the service thread. mFuture holds the current request or delayed retry so start and stop can
 * cancel it, and mStopped ends the loop.
 */
package com.pelvera.internal;

import android.net.Uri;

import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class TurboUpdater
{
    private static final String TAG = "TurboUpdater";

    private String mUpdateUrl;
    private Callback mCallback;
    private Future<?> mFuture;
    /**
     * Null until the server returns a timestamp; after that the latest one is sent back on every
     * request.
     */
    private Long mTimestamp = null;
    private boolean mStopped = false;

    public interface Callback
    {
        public void onUpdate(String contentHtml, Map<String, String> contentOptions,
                VenueResponse.VenueInfo venueDescription);
    }

    /**
     * Filled by Json.deserialize from the response body; timestamp arrives as a string and is
     * parsed to a long.
     */
    private static class TurboResponse
    {
        public String html;
        public Map<String, String> contentOptions;
        public VenueResponse.VenueInfo venueDescription;
        public String timestamp;
        public boolean retry;
    }

    public TurboUpdater(String updateUrl, Callback callback)
    {
        // An empty URL is rejected as well as a null one.
        if (updateUrl == null || updateUrl.isEmpty() || callback == null)
        {
            throw new IllegalArgumentException("Update URL and callback are required");
        }

        mUpdateUrl = updateUrl;
        mCallback = callback;
        mFuture = null;
    }

    private void issueRequest()
    {
        // This check ends re-issues after stop. A delayed retry is also held in mFuture, so stop
        // and start cancel it.
        if (mStopped)
        {
            return;
        }

        Uri.Builder uriBuilder = Uri.parse(mUpdateUrl).buildUpon();
        uriBuilder.appendQueryParameter(WebContentLoader.SDK_VERSION_PARAMETER_NAME, "1.1.6");
        if (mTimestamp != null)
        {
            uriBuilder.appendQueryParameter("timestamp", String.valueOf(mTimestamp));
        }
        final String url = uriBuilder.build().toString();

        mFuture = WebRequestManager.getInstance()
                .get(url, new WebRequestManager.WebCallback()
        {
            @Override
            public void onSuccess(String response, Map<String, List<String>> headers)
            {
                // Starts true so that a body that fails to parse still leads to another request.
                boolean retry = true;
                try
                {
                    TurboResponse turboResponse = Json.deserialize(TurboResponse.class, new JSONObject(response));
                    // The callback runs only when there is HTML or a venue description;
                    // contentOptions is passed through unchecked and may be null.
                    if (turboResponse.venueDescription != null || turboResponse.html != null)
                    {
                        DebugLog.i(TAG, "Got updated content from url: " + url);
                        mCallback.onUpdate(turboResponse.html, turboResponse.contentOptions, turboResponse.venueDescription);
                    }

                    if (turboResponse.timestamp != null)
                    {
                        mTimestamp = Long.valueOf(turboResponse.timestamp);
                    }

                    // A false retry ends the loop until start is called again.
                    retry = turboResponse.retry;
                }
                catch (SerializationException|JSONException e)
                {
                    (new TrackedError(e)).record();
                    retry = true; // Try again
                }
                finally
                {
                    // Re-issues straight from the success callback with no delay, so polling runs
                    // as fast as the server answers.
                    if (retry)
                    {
                        issueRequest();
                    }
                }
            }

            @Override
            public void onException(Exception e)
            {
                DebugLog.e(TAG, "Could not load content from update url: " + mUpdateUrl, e);
                // Retry request after some delay.
                mFuture = XoneService.runOnServiceThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        issueRequest();
                    }
                }, 5, TimeUnit.SECONDS);
            }
        })
        .withReadTimeout(ConfigManager.getInstance().turboReadTimeout)
        .send();
    }

    /**
     * Clears the stopped flag and cancels any request or retry still in progress so only one loop
     * runs, then issues the first request; the stored timestamp is kept.
     */
    public void start()
    {
        mStopped = false;
        if (mFuture != null && !mFuture.isDone())
        {
            // cancel(true) allows a request that is already running to be interrupted.
            mFuture.cancel(true);
            mFuture = null;
        }

        issueRequest();
    }

    public void stop()
    {
        if (mFuture != null && !mFuture.isDone())
        {
            mFuture.cancel(true);
            mFuture = null;
        }

        // Set after the cancel, so any request the loop would still issue returns at the check in
        // issueRequest.
        mStopped = true;
    }
}
