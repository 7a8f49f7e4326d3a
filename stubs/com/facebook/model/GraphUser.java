/*
 * Stand-in for the Facebook SDK's GraphUser (sign-in service, not reachable here): the stand-in user's
 * profile; toString gives its JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser {

    private final JSONObject mJson;

    public GraphUser(JSONObject json) {
        mJson = json;
    }

    public String getId() {
        return mJson.optString("id");
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
