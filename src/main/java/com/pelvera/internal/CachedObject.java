package com.pelvera.internal;

import com.pelvera.internal.utilities.Json;
import com.pelvera.internal.utilities.SerializationException;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cachable wrapper around an object that expires at a certain time interval.
 *
 */
abstract class CachedObject <T> implements Serializable, DiskBackedCache.DiskCachable<T> {

    protected Date mTimeReceived;

    public CachedObject() {
        this(new Date());
    }

    public CachedObject(Date timeReceived) {
        mTimeReceived = timeReceived;
    }

    @Override
    public DiskBackedCache.DiskCachable<T> deserializeFromString(String input) throws ClassNotFoundException {
        try {
            JSONObject objectJson = new JSONObject(input);
            mTimeReceived = new Date(objectJson.optLong("timeReceived", new Date().getTime()));
            if(objectJson.has("timeReceived")) {
                objectJson.remove("timeReceived");
            }
            CachedObject<T> cachedObject = Json.deserialize((Class<CachedObject<T>>) getClass(), objectJson);
            cachedObject.mTimeReceived = mTimeReceived;
            return cachedObject;
        } catch (JSONException e) {
            throw new ClassNotFoundException("Could not deserialize object", e);
        } catch (SerializationException e) {
            throw new ClassNotFoundException("Could not deserialize object", e);
        }
    }

    /**
     * Calculate the expiration date of this object to live in the cache
     * @return the time received plus the max age
     */
    public Date getExpirationDate() {
        // The product is computed in int, so the max age must stay below 2,147,483 s (about 24.8
        // days). For example, 3600 s gives 3,600,000 ms.
        return new Date(mTimeReceived.getTime() + getMaxAgeSeconds() * 1000);
    }

    /**
     * Return the max number of seconds to cache this object for
     * @return the max age in seconds
     */
    abstract public int getMaxAgeSeconds();

    /**
     * Returns true if this object's expiration date has passed
     */
    public boolean isExpired() {
        return isExpiredAtTime(new Date());
    }

    /**
     * Returns true if the specified date is after this object's time received plus the maxAgeSeconds time interval
     * @param testTime
     * @return true if expired, false otherwise
     * @pre non null testtime
     */
    public boolean isExpiredAtTime(Date testTime) {
        // Strictly after, so an object is not yet expired at exactly its expiration time.
        if (testTime.getTime() > getExpirationDate().getTime()) {
            return true;
        }
        return false;
    }

    @Override
    public String serializeToString() {
        try {
            // timeReceived is added after serialization under the same key that
            // deserializeFromString reads. A null date is omitted, and failures are recorded and
            // yield null.
            JSONObject objectJson = (JSONObject) Json.serialize(this);
            if(mTimeReceived != null) {
                objectJson.put("timeReceived", mTimeReceived.getTime());
            }
            return objectJson.toString();
        } catch (JSONException e) {
            new TrackedError(e).record();
            return null;
        } catch (SerializationException e) {
            new TrackedError(e).record();
            return null;
        }
    }

}
