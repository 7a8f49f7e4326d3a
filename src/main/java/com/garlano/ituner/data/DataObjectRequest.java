/*
 * A Volley request that turns a JSON reply into a typed object with Gson, decoding the bytes with
 * the charset named in the reply headers and caching according to its cache headers. The header
 * and param maps are fixed at construction and handed to Volley as given. A parsed result goes to
 * the listener, and a decoding or syntax failure becomes a ParseError for the error listener.
 */
package com.garlano.ituner.data;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A request whose JSON reply is read by Gson into an object of the given class (an array class for
 * a top-level JSON array). The params are sent as a form body.
 */
public class DataObjectRequest<T> extends Request<T> {

    private final Class<T> mClass;
    private final Map<String, String> mHeaders;
    private final Map<String, String> mParams;
    private final Response.Listener<T> mListener;

    public DataObjectRequest(int method, String url, Class<T> clazz, Map<String, String> headers, Map<String, String> params,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClass = clazz;
        mHeaders = headers;
        mParams = params;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The same map object that was passed to the constructor, so changes the caller makes to
        // it later still reach the request.
        return mHeaders;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley form-encodes this map into the request body.
        return mParams;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // An empty body makes Gson return null, which is delivered as a successful null result
            // instead of an error.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new Gson().fromJson(json, mClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
