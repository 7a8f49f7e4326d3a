/*
 * Resolves a URI off the main thread into a Playlist and hands it to a listener. resolve fetches
 * HTTP URIs, decides from the content type and the final path whether the body is a playlist
 * document, and only then reads a capped amount of it for Playlist.parse; other schemes need no
 * fetch.
 */
package com.garlano.player.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.garlano.player.playlist.Playlist;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Decides what a URI is: a direct stream or file becomes a playlist of itself; a playlist document
 * (by content type or extension) becomes its items. URIs HTTP cannot fetch (mms, rtsp, file, ...)
 * are returned as playable. Any failure gives a null playlist. The listener is called on the main
 * thread; a cancelled task does not call it.
 */
public class DetermineActionTask extends AsyncTask<Void, Void, Playlist> {

    public interface MusicRetrieverPreparedListener {
        void onMusicRetrieverPrepared(String feedUrl, Playlist playlist);
    }

    /**
     * Fifteen seconds for connecting and for each read.
     */
    private static final int TIMEOUT = 15000;
    /**
     * Caps how much of a document is read, so an endless stream served with a playlist type cannot
     * fill memory.
     */
    private static final int MAX_DOCUMENT = 256 * 1024;

    private final String mUri;
    private final MusicRetrieverPreparedListener mListener;

    public DetermineActionTask(String uri, MusicRetrieverPreparedListener listener) {
        mUri = uri;
        mListener = listener;
    }

    @Override
    protected Playlist doInBackground(Void... params) {
        try {
            // Network errors, timeouts and malformed URLs all become a null playlist via the catch
            // below.
            return resolve(mUri);
        } catch (Exception e) {
            Log.e(DetermineActionTask.class.getSimpleName(), "could not resolve " + mUri + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Playlist playlist) {
        // A null listener is allowed; the result is then dropped.
        if (mListener != null) {
            mListener.onMusicRetrieverPrepared(mUri, playlist);
        }
    }

    static Playlist resolve(String uri) throws Exception {
        String lower = uri.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return new Playlist(uri);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            // Redirects within the same protocol are followed here, which is why the final URL
            // below can differ from uri.
            int code = connection.getResponseCode();
            // -1: not an HTTP status line, e.g. a SHOUTcast "ICY 200 OK" stream.
            if (code == -1) {
                return new Playlist(uri);
            } else if (code / 100 != 2) {
                return null;
            }
            String type = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase(Locale.US);
            // Relative items in the document are resolved against this final address, not the one
            // requested.
            String finalUri = connection.getURL().toString();

            // Not a playlist by type or by final path, e.g. "audio/mpeg" at "/live": the original
            // URI is played directly.
            if (!isPlaylistType(type) && !Playlist.isPlaylistPath(connection.getURL().getPath())) {
                return new Playlist(uri);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                // Stops at end of stream or once 256 KiB is reached; the size is checked before
                // each read, so up to one more buffer (8192 bytes) may be added.
                for (int n; out.size() < MAX_DOCUMENT && (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            }
            // The bytes are decoded as UTF-8 whatever charset the server declared.
            return Playlist.parse(new String(out.toByteArray(), StandardCharsets.UTF_8), finalUri);
        } finally {
            connection.disconnect();
        }
    }

    private static boolean isPlaylistType(String type) {
        // Any text/plain body counts as a playlist, so it is read and parsed as M3U when no other
        // format matches.
        return type.contains("mpegurl") || type.contains("scpls") || type.contains("x-ms-asf") || type.contains("x-ms-asx")
                || type.contains("x-ms-wax") || type.contains("xspf") || type.startsWith("text/plain");
    }
}
