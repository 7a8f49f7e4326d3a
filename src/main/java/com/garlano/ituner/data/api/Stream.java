/*
 * Holds one stream row; quality and rank are strings, so their JSON values are kept as text.
 */
package com.garlano.ituner.data.api;

/**
 * One stream of the /radios reply; the URL stays obfuscated as served.
 */
public class Stream {
    public long radioId;
    public int streamId;
    public String streamQuality;
    public String streamUrl;
    public String streamRank;
}
