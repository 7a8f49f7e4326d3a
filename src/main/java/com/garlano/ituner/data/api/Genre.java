/*
 * A plain pair of ids; any id missing from the JSON stays at 0.
 */
package com.garlano.ituner.data.api;

/**
 * One radios_genres link of the /radios reply.
 */
public class Genre {
    public long radioId;
    public long genreId;
}
