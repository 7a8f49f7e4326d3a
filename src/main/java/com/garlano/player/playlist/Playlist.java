/*
 * Turns a URI or a fetched playlist document into an ordered list of PlaylistEntry items. parse
 * picks the format from the document's text, the format-specific branch extracts raw item URIs and
 * titles, and addItem resolves each against the document's address and marks whether it can play
 * directly. isPlaylistPath decides that mark and is also used by callers to decide whether a URI
 * needs fetching first.
 */
package com.garlano.player.playlist;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The entries a URI resolves to: the URI itself for a direct stream, or the items of an M3U, PLS,
 * ASX or XSPF document.
 */
public class Playlist {

    /**
     * Matched against the end of a lower-cased path after the query string is cut off.
     */
    private static final String[] PLAYLIST_EXTENSIONS = { ".m3u", ".m3u8", ".pls", ".asx", ".wax", ".wvx", ".xspf" };

    /**
     * Entries in document order; callers receive only copies.
     */
    private final List<PlaylistEntry> mEntries = new ArrayList<>();

    public Playlist() {
    }

    public Playlist(String uri) {
        // One untitled entry, always marked playable even if the URI looks like a playlist.
        add(uri, null, true);
    }

    /**
     * A copy, so the caller may reorder it.
     */
    public List<PlaylistEntry> getPlaylistEntries() {
        return new ArrayList<>(mEntries);
    }

    private void add(String uri, String title, boolean playable) {
        mEntries.add(new PlaylistEntry(uri, title, playable));
    }

    public static boolean isPlaylistPath(String path) {
        String p = path.toLowerCase(Locale.US);
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        for (String ext : PLAYLIST_EXTENSIONS) {
            if (p.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a playlist document fetched from baseUri; relative items are resolved against it.
     * Items that are playlists again are left unplayable. An HLS index is a stream in itself.
     */
    public static Playlist parse(String text, String baseUri) {
        Playlist playlist = new Playlist();
        // Format detection uses a trimmed, lower-cased copy; parsing reads the original text.
        String head = text.trim().toLowerCase(Locale.US);

        // Checked first because an HLS index is also M3U text and would otherwise be split into
        // segments; baseUri is the address the document came from.
        if (head.contains("#ext-x-")) {
            return new Playlist(baseUri);
        } else if (head.startsWith("[playlist]")) {
            // Integer keys keep numeric order, so File2 precedes File10, which string order would
            // reverse.
            Map<Integer, String[]> items = new TreeMap<>();
            for (String line : text.split("\\r?\\n")) {
                // Matches "File1=..." or "Title1=..." in any case and trims the value; other lines
                // are ignored.
                Matcher m = Pattern.compile("(?i)^\\s*(file|title)(\\d+)\\s*=\\s*(.*?)\\s*$").matcher(line);
                if (m.find()) {
                    String[] item = items.get(Integer.valueOf(m.group(2)));
                    if (item == null) {
                        item = new String[2];
                        items.put(Integer.valueOf(m.group(2)), item);
                    }
                    // A Title with no matching File leaves slot 0 null, and addItem drops that
                    // item.
                    item[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3);
                }
            }
            for (String[] item : items.values()) {
                playlist.addItem(baseUri, item[0], item[1]);
            }
        } else if (head.contains("<asx")) {
            // Each piece after an "<entry" marker is one entry; its first title is shared by every
            // ref href inside it.
            for (String entry : text.split("(?i)<entry")) {
                String title = tag(entry, "title");
                Matcher m = Pattern.compile("(?i)<(ref|entryref)\\s[^>]*href\\s*=\\s*[\"']([^\"']*)[\"']").matcher(entry);
                while (m.find()) {
                    playlist.addItem(baseUri, unescape(m.group(2)), title);
                }
            }
        } else if (head.contains("<playlist") || head.contains("<tracklist")) {
            // The piece before the first track holds the playlist's own title but no location, so
            // it adds nothing.
            for (String track : text.split("(?i)<track>")) {
                String location = tag(track, "location");
                if (location != null) {
                    playlist.addItem(baseUri, location, tag(track, "title"));
                }
            }
        } else {
            String title = null;
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    playlist.addItem(baseUri, line, title);
                    title = null;
                }
            }
        }
        return playlist;
    }

    private void addItem(String baseUri, String uri, String title) {
        // Null or blank URIs are dropped, so parse never yields an empty address.
        if (uri == null || uri.trim().isEmpty()) {
            return;
        }
        uri = uri.trim();
        if (!uri.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
            try {
                uri = new URL(new URL(baseUri), uri).toString();
            } catch (Exception e) {
                // An item that cannot be resolved, for example because the base is not a URL, is
                // dropped.
                return;
            }
        }
        // An item that is itself a playlist is kept but marked unplayable so it gets resolved
        // later.
        add(uri, title, !isPlaylistPath(uri));
    }

    private static String tag(String text, String name) {
        // Case-insensitive and spanning lines; takes the first element with that name, attributes
        // allowed, and its trimmed, unescaped text.
        Matcher m = Pattern.compile("(?is)<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + "\\s*>").matcher(text);
        return m.find() ? unescape(m.group(1).trim()) : null;
    }

    private static String unescape(String s) {
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
