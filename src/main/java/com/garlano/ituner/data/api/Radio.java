/*
 * A field holder filled from the reply; the flags are ints while enabled is a boolean, and absent
 * fields stay at 0, false or null.
 */
package com.garlano.ituner.data.api;

/**
 * One radio of the /radios reply, before it is written to table radio.
 */
public class Radio {
    public long radioId;
    public String radioName;
    public int radioOrd;
    public int radioCountryId;
    public String radioImageUrl;
    public String radioSearchTerms;
    public int radioHasMetadata;
    public int radioHidden;
    public boolean enabled;
}
