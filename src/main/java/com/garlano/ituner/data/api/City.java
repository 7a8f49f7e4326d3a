/*
 * A field holder filled from the JSON reply; fields missing from the JSON stay at 0 or null.
 */
package com.garlano.ituner.data.api;

/**
 * One radios_cities link of the /radios reply.
 */
public class City {
    public long radioId;
    public int cityId;
    public String cityFrequency;
}
