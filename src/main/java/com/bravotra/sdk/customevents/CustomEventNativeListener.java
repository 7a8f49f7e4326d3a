/*
 * Callbacks a custom native event uses to report a ready native object, a failure, or a click.
 */
package com.bravotra.sdk.customevents;

import com.bravotra.sdk.BravoTraNativeObject;

public interface CustomEventNativeListener {
    void onNativeReady(CustomEventNative customEventNative, BravoTraNativeObject bravoTraNativeObject);
    void onNativeError(CustomEventNative customEventNative, Exception e);
    void onNativeClicked(CustomEventNative customEventNative);
}
