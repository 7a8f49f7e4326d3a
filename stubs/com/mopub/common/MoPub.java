/*
 * Stand-in for MoPub's Fabric kit (com.mopub.common.MoPub), the MoPub ad service's start-up. The ad
 * service is not reachable here; the kit only starts with the others.
 */
package com.mopub.common;

import io.fabric.sdk.android.Kit;

public class MoPub extends Kit {
}
