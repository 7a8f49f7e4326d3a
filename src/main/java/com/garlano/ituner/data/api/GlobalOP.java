/*
 * All three fields are ints, so a missing JSON value reads as 0, not as unset.
 */
package com.garlano.ituner.data.api;

/**
 * One global_ops entry of the /radios reply: new order and hidden flag of a radio.
 */
public class GlobalOP {
    public int opId;
    public int opOrd;
    public int opHidden;
}
