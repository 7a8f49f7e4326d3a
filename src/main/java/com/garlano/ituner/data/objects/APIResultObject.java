/*
 * Reads the error code and the token from a backend reply once, in the constructor; after that the
 * fields are plain public values that callers may change.
 */
package com.garlano.ituner.data.objects;

import com.garlano.ituner.utils.LoginUtils;

import org.json.JSONObject;

/**
 * The outcome of a /login, /register_user or /favorites reply: its error code (LoginUtils.ERROR_*,
 * ERROR_UNKNOWN when the reply has none) and the user token it gives, if any.
 */
public class APIResultObject {

    public int mError;
    public String mToken;

    public APIResultObject(JSONObject reply) {
        mError = reply.optInt("error_code", LoginUtils.ERROR_UNKNOWN);
        // An absent key leaves mToken as null, not as an empty string.
        mToken = reply.optString("bearerToken", null);
    }
}
