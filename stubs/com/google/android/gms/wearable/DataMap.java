/*
 * Stand-in for Google Play services' wearable DataMap: typed values by key, turned into bytes and
 * back (here with Java serialisation) to travel between the phone and the stand-in watch.
 */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Only assets, longs, ints, strings and nested maps can be put. The library's DataMap also takes
 * byte arrays, booleans, floats, doubles, lists and more.
 */
public class DataMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Object> mValues = new LinkedHashMap<>();

    public void putAsset(String key, Asset value) {
        mValues.put(key, value);
    }

    public void putLong(String key, long value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putDataMap(String key, DataMap value) {
        mValues.put(key, value);
    }

    public int getInt(String key) {
        Object value = mValues.get(key);
        // A missing key gives 0, as in the library. A value of another type throws
        // ClassCastException here, where the library logs a warning and returns 0.
        return value == null ? 0 : (Integer) value;
    }

    public String getString(String key) {
        return (String) mValues.get(key);
    }

    public byte[] getByteArray(String key) {
        return (byte[]) mValues.get(key);
    }

    public DataMap getDataMap(String key) {
        return (DataMap) mValues.get(key);
    }

    public Set<String> keySet() {
        return mValues.keySet();
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (DataMap) objects.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a DataMap", e);
        }
    }
}
