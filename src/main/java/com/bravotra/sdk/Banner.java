package com.bravotra.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests an HTML creative for its inventory hash from the ad server (the system property
 * "bravotra.server", by default the SDK's host) and shows it in a WebView. The creative talks back
 * through the JSBridge named "bravotra" with {"event": "click" (optional "url"), "close" or
 * "finish"}. When the server sends custom events instead, they go to onCustomEvent; a listener
 * that does not take them gets the creative, if any. Callbacks run on the main thread.
 */
public class Banner extends FrameLayout {

    private static final String SERVER = "https://my.bravotra.com";

    int width;
    int height;
    BannerListener listener;
    Handler handler;
    WebView webView;
    TextView skipButton;
    AsyncTask<Void, Void, JSONObject> task;
    String invh;
    String latitude = "";
    String longitude = "";
    String demo_age = "";
    String demo_gender = "";
    String demo_keywords = "";

    public Banner(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        handler = new Handler(context.getMainLooper());
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        JSBridge bridge = new JSBridge();
        bridge.setListener(new JSBridge.Listener() {
            @Override
            public void onCallback(String data) {
                Log.d("BravoTraBanner", "callback: " + data);
            }

            @Override
            public void onMessage(final JSONObject data) {
                handler.post(new Runnable() { @Override public void run() { onCreativeMessage(data); } });
            }

            @Override
            public void onError(Exception ex) {
                Log.d("BravoTraBanner", "bridge error: " + ex.getMessage());
            }
        });
        webView.addJavascriptInterface(bridge, "bravotra");
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows or hides a close control that reports onBannerClosed.
     */
    public void setSkip(boolean skip) {
        if (skip && skipButton == null) {
            skipButton = new TextView(getContext());
            skipButton.setText("\u00D7");
            skipButton.setTextSize(28);
            skipButton.setTextColor(Color.WHITE);
            skipButton.setPadding(24, 8, 24, 8);
            skipButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onBannerClosed(Banner.this);
                }
            });
            addView(skipButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        if (skipButton != null) skipButton.setVisibility(skip ? VISIBLE : GONE);
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public void load() {
        final String url = Uri.parse(System.getProperty("bravotra.server", SERVER)).buildUpon()
                .appendPath("request.php")
                .appendQueryParameter("rt", "android_app")
                .appendQueryParameter("r_type", "banner")
                .appendQueryParameter("r_resp", "html")
                .appendQueryParameter("s", invh)
                .appendQueryParameter("w", String.valueOf(width))
                .appendQueryParameter("h", String.valueOf(height))
                .appendQueryParameter("longitude", longitude)
                .appendQueryParameter("latitude", latitude)
                .appendQueryParameter("demo_gender", demo_gender)
                .appendQueryParameter("demo_keywords", demo_keywords)
                .appendQueryParameter("demo_age", demo_age)
                .appendQueryParameter("c_customevents", "1")
                .build().toString();
        final String userAgent = webView.getSettings().getUserAgentString();
        task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return HttpManager.getData(url, userAgent);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                onResponse(url, result);
            }
        }.execute();
    }

    private void onResponse(String url, JSONObject result) {
        if (listener == null) return;
        if (result == null) {
            listener.onBannerError(this, new Exception("ad request failed"));
            return;
        }
        JSONArray events = result.optJSONArray("customEvents");
        if (events != null && listener.onCustomEvent(events)) return;
        String creative = result.optString("bravotraObject").trim();
        if (creative.isEmpty()) {
            listener.onBannerError(this, new Exception("no ad"));
            return;
        }
        webView.loadDataWithBaseURL(url, creative, "text/html", "utf-8", null);
        listener.onBannerLoaded(this);
    }

    private void onCreativeMessage(JSONObject message) {
        if (listener == null) return;
        String event = message.optString("event");
        if (event.equals("click")) {
            String target = message.optString("url");
            if (!target.isEmpty()) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            listener.onBannerClicked(this);
        } else if (event.equals("close")) {
            listener.onBannerClosed(this);
        } else if (event.equals("finish")) {
            listener.onBannerFinished(this);
        }
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public void onDestroy() {
        if (task != null) task.cancel(true);
        webView.destroy();
    }

    public void setInventoryHash(String inventoryHash) {
        invh = inventoryHash;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setDemo_age(String demo_age) {
        this.demo_age = demo_age;
    }

    public void setDemo_gender(String demo_gender) {
        this.demo_gender = demo_gender;
    }

    public void setDemo_keywords(String demo_keywords) {
        this.demo_keywords = demo_keywords;
    }
}
