package com.bravotra.sdk;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebSettings;

import org.json.JSONObject;

/**
 * Loads one native ad: BuildNativeRequest gathers the parameters and the advertising id, the
 * request is fetched off the main thread and parsed by BravoTraJsonParser, the ad's trackers are
 * fired and the ad goes to NativeListener.onNativeReady. Its images are then fetched with
 * BravoTraNativeObject.getIconFromURL / getMainFromURL. Callbacks run on the main thread.
 */
public class Native {

    public interface InternalListener {
        void onErrorToNativeListener(BravoTraNativeObject nativeObject, Exception e);
        void onAndAdvId(String andAdvId, Exception e);
        void onRequestReady(String requestUrl, Exception e);
    }

    Context context;
    String invh;
    NativeListener listener;
    Handler handler;
    String userAgent;
    BuildNativeRequest request;

    InternalListener internalListener = new InternalListener() {
        @Override
        public void onErrorToNativeListener(final BravoTraNativeObject nativeObject, final Exception e) {
            handler.post(new Runnable() { @Override public void run() { listener.onNativeError(nativeObject, e); } });
        }

        @Override
        public void onAndAdvId(String andAdvId, Exception e) {
            request.build(andAdvId);
        }

        @Override
        public void onRequestReady(final String requestUrl, Exception e) {
            new Thread(new Runnable() { @Override public void run() { fetch(requestUrl); } }).start();
        }
    };

    public Native(Context context, String inventoryHash, NativeListener listener) {
        this.context = context;
        this.invh = inventoryHash;
        this.listener = listener;
        handler = new Handler(context.getMainLooper());
        userAgent = WebSettings.getDefaultUserAgent(context);
    }

    /**
     * Requests a native ad for the page at pageUrl.
     */
    public void load(String pageUrl) {
        request = new BuildNativeRequest(context, invh, pageUrl, internalListener, true);
    }

    private void fetch(String requestUrl) {
        JSONObject data = HttpManager.getData(requestUrl, userAgent);
        final BravoTraNativeObject nativeObject = data == null ? null
                : BravoTraJsonParser.parseFeed(data.optString("bravotraObject"), internalListener);
        if (nativeObject == null) {
            internalListener.onErrorToNativeListener(null, new Exception(data == null ? "native request failed" : "native response not readable"));
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Tracker tracker : nativeObject.getTrackerList()) new FirePixel().execute(tracker.getUrl());
                listener.onNativeReady(nativeObject);
            }
        });
    }
}
