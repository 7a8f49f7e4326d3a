package com.bravotra.sdk;

import android.graphics.Bitmap;

/**
 * App-side callbacks of a native ad; they run on the main thread. The native object given to
 * onNativeError may be null.
 */
public interface NativeListener {
    void onNativeReady(BravoTraNativeObject nativeObject);
    void onNativeError(BravoTraNativeObject nativeObject, Exception e);
    void onNativeIcon(Bitmap icon);
    void onNativeMain(Bitmap main);
}
