package com.bravotra.sdk;

import org.json.JSONObject;

public interface JSONRetriever {
    interface Listener {
        void onFinish(Exception error, JSONObject result);
    }

    void retrieve(String url, Listener listener);
    void post(String url, JSONObject data, Listener listener);
}
