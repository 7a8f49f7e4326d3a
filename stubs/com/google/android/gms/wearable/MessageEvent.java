/* Stand-in for Google Play services' wearable MessageEvent: a message (path and bytes) from the watch. */
package com.google.android.gms.wearable;

/**
 * Only the path and the data are kept. The library's MessageEvent is an interface that also gives
 * the sending node id and a request id.
 */
public class MessageEvent {
    private final String mPath;
    private final byte[] mData;

    public MessageEvent(String path, byte[] data) {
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
