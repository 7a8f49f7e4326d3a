/*
 * Holds one resolved playlist item as a small string map with fixed keys, filled once at
 * construction.
 */
package com.garlano.player.playlist;

import java.util.HashMap;
import java.util.Map;

/**
 * One item of a playlist, read by key: "uri", "title", and "playable" (set only when the uri can be
 * handed to a player as it is; unset when it is again a playlist to resolve).
 */
public class PlaylistEntry {

    private final Map<String, String> mValues = new HashMap<>();

    public PlaylistEntry(String uri, String title, boolean playable) {
        mValues.put("uri", uri);
        mValues.put("title", title);
        // For a nested playlist the key is left absent, not "false", so get("playable") returns
        // null there.
        if (playable) {
            mValues.put("playable", "true");
        }
    }

    public String get(String key) {
        return mValues.get(key);
    }
}
