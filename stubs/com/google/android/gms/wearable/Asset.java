/* Stand-in for Google Play services' wearable Asset: a blob (an image) sent with a data item. */
package com.google.android.gms.wearable;

import java.io.Serializable;

/**
 * Only in-memory bytes are held, and the class is Serializable so it can travel inside a
 * serialized DataMap. The library's Asset is Parcelable and can also come from a file descriptor,
 * a URI or a digest.
 */
public final class Asset implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] mData;

    private Asset(byte[] data) {
        mData = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        return new Asset(assetData.clone());
    }
}
