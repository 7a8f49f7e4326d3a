/* Stand-in for Google Play services' wearable PutDataMapRequest: a DataMap to fill for a path. */
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
    private final String mPath;
    private final DataMap mDataMap = new DataMap();

    private PutDataMapRequest(String path) {
        mPath = path;
    }

    /**
     * Any path, even null, is accepted here. The library's create rejects a path that does not
     * start with a single slash.
     */
    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    /** A snapshot of the map as it is now. */
    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(mPath, mDataMap.toByteArray());
    }
}
