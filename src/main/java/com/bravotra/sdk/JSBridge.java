/*
 * Receives calls from JavaScript in a WebView and forwards them to one Listener: callback passes
 * its string as given, while send parses it into a JSONObject first. Calls made with no listener
 * set are dropped.
 */
package com.bravotra.sdk;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JSBridge {
    public interface Listener{
        void onCallback(String data);
        void onMessage(JSONObject data);
        void onError(Exception ex);
    }

    private Listener listener = null;
    @JavascriptInterface
    public void callback(final String data){
        if(listener!=null) listener.onCallback(data);

    }
    @JavascriptInterface
    public void send(String data) {
         if(listener!=null) {
             try {
                 JSONObject jObject = new JSONObject(data);
                 listener.onMessage(jObject);
             } catch (JSONException e) {
                 listener.onError(e);
                 return;
             }
         }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
