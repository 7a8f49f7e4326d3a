/*
 * Stand-in for CrashlyticsNdk (com.crashlytics.android.ndk), the native crash-report kit of
 * Crashlytics. No native crash handler is installed here.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
