/*
 * Builds backend requests through a nested factory and hands the reply on as a JSONObject. The
 * factory joins the base URL string resource with the request name, encodes GET arguments into the
 * query string and passes POST bodies to JsonObjectRequest. The request keeps its own reference to
 * the success listener so that it can test that listener before delivering.
 */
package com.garlano.ituner.data.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garlano.itunerlib.R;

import org.json.JSONObject;

import java.util.Map;

/**
 * A request to the backend: the URL is R.string.url_api_base plus "/" and the request name. GET
 * requests carry their arguments in the query string, POST requests as a JSON body; the reply is a
 * JSONObject. A null listener is allowed and drops the reply.
 */
public class APIRequest extends JsonObjectRequest {

    private final Response.Listener<JSONObject> mListener;

    private APIRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
        // Stored so that deliverResponse can test it; the superclass receives the same listener.
        mListener = listener;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // With no listener the superclass is never called, so a successful reply is parsed and
        // then dropped; errors still reach errorListener.
        if (mListener != null) {
            super.deliverResponse(response);
        }
    }

    public static class Factory {

        private static String url(Context context, String name) {
            // A base B and the name "radios" give "B/radios"; a name that starts with "/" produces
            // a double slash.
            return context.getString(R.string.url_api_base) + "/" + name;
        }

        public static APIRequest createGETRequest(Context context, String name, Map<String, String> query, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            Uri.Builder builder = Uri.parse(url(context, name)).buildUpon();
            // query must not be null; Uri.Builder percent-encodes each key and value and appends
            // them in the map's iteration order, so a HashMap gives no fixed parameter order.
            for (Map.Entry<String, String> entry : query.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            // A null body means JsonObjectRequest sends no request body.
            return new APIRequest(Method.GET, builder.build().toString(), null, listener, errorListener);
        }

        public static APIRequest createPOSTRequest(Context context, String name, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            return new APIRequest(Method.POST, url(context, name), body, listener, errorListener);
        }
    }
}
