/* Stand-in for Google Play services' wearable PutDataRequest: a data item (path and bytes) to send to the watch. */
package com.google.android.gms.wearable;

/**
 * Holds only a path and bytes. The library's request also carries its assets apart from the data
 * and can be marked urgent.
 */
public final class PutDataRequest {
    private final String mPath;
    private final byte[] mData;

    PutDataRequest(String path, byte[] data) {
        mPath = path;
        mData = data;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }
}
