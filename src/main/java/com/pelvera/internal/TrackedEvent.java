/*
 * A named event with a JSON data payload, queued and sent through TrackedEventsManager. Shorter
 * constructors default the date to now and the data to an empty object.
 */
package com.pelvera.internal;

import android.location.Location;

import com.pelvera.internal.utilities.Json;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TrackedEvent extends TrackedItem {
    private String mName;
    private JSONObject mData;

    public TrackedEvent(String name) {
        this(name, new Date());
    }

    public TrackedEvent(String name, Date date) {
        this(name, date, new JSONObject());
    }

    public TrackedEvent(String name, JSONObject data) {
        this(name, new Date(), data);
    }

    public TrackedEvent(String name, Date date, JSONObject data) {
        super(date);

        mName = name;
        mData = data;
    }

    /**
     * Rejected once recorded. A Location is converted by Json.serializeLocation first. putOpt
     * skips a null key or value, and a JSONException becomes unchecked. Returns this for chaining.
     */
    public TrackedEvent addParam(String key, Object value) {
        if (getRecorded()) {
            throw new IllegalStateException("Cannot change parameters after recording");
        }

        try {
            Object serialized = (value instanceof Location)
                    ? Json.serializeLocation((Location) value)
                    : value;
            mData.putOpt(key, serialized);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("eventString", mName);
        json.put("eventDate", getDate().getTime() / 1000);

        if (mData != null) {
            json.put("data", mData);
        }

        return json;
    }

    @Override
    TrackedItemManager getTrackedItemManager() {
        return TrackedEventsManager.getInstance();
    }

    private static JSONObject toJson(Location location) throws JSONException {
        return null;
    }

    public String getName() {
        return mName;
    }

    public JSONObject getData() {
        return mData;
    }

}
