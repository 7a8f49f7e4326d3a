/*
 * Stand-in for Fabric's Kit (io.fabric.sdk.android), the base of the services Fabric.with starts.
 * The Fabric service is not reachable here: starting a kit is only recorded in the log.
 */
package io.fabric.sdk.android;

/**
 * Empty, unlike Fabric's Kit with its abstract methods.
 */
public abstract class Kit {
}
