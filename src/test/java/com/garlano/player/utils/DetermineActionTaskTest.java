/*
 * Checks how DetermineActionTask turns a URI into a Playlist: a direct stream, playlist documents
 * in four formats, nested and relative entries, non-HTTP schemes, and failures. determine runs the
 * task on the thread pool and pumps the main looper until the listener fires, so each test sees
 * the result the way a main-thread caller would. The plain Application keeps the app's own startup
 * out of these tests.
 */
package com.garlano.player.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.garlano.player.playlist.Playlist;
import com.garlano.player.playlist.PlaylistEntry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DetermineActionTaskTest {

    /**
     * Every playlist format is served as this same stream path with an extension added, and each
     * must resolve back to it.
     */
    private static final String STREAM = LocalServer.BASE_URL + "/stream/7";

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    /** Runs the task as MediaService does and returns what reached the listener on the main thread. */
    private static Playlist determine(String uri) throws Exception {
        // Holds the string "null" when the listener got a null playlist, which keeps "called with
        // null" apart from "not called yet".
        final Object[] result = new Object[1];
        final Thread main = Thread.currentThread();
        new DetermineActionTask(uri, new DetermineActionTask.MusicRetrieverPreparedListener() {
            @Override
            public void onMusicRetrieverPrepared(String feedUrl, Playlist playlist) {
                // Fails the run if the result is delivered off the main thread.
                assertEquals(main, Thread.currentThread());
                result[0] = playlist == null ? "null" : playlist;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Gives the task up to 20 s, sleeping 10 ms and running the main looper each round so the
        // posted result can reach the listener.
        for (long end = System.currentTimeMillis() + 20000; result[0] == null && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("listener not called", result[0]);
        // The "null" marker turns back into a null return, which failureGivesNull relies on.
        return result[0] instanceof Playlist ? (Playlist) result[0] : null;
    }

    @Test
    public void directStreamIsOnePlayableEntry() throws Exception {
        List<PlaylistEntry> entries = determine(STREAM).getPlaylistEntries();
        assertEquals(1, entries.size());
        // A direct stream comes back unchanged as one entry that is marked playable.
        assertEquals(STREAM, entries.get(0).get("uri"));
        assertNotNull(entries.get(0).get("playable"));
    }

    @Test
    public void playlistDocumentsGiveTheirEntries() throws Exception {
        for (String format : new String[] { "m3u", "pls", "asx", "xspf" }) {
            List<PlaylistEntry> entries = determine(STREAM + "." + format).getPlaylistEntries();
            assertEquals(format, 1, entries.size());
            assertEquals(format, STREAM, entries.get(0).get("uri"));
            // The title is read from each document, so all four formats must carry the entry's
            // name.
            assertEquals(format, "Stream 7", entries.get(0).get("title"));
            assertNotNull(format, entries.get(0).get("playable"));
        }
    }

    @Test
    public void nestedPlaylistIsLeftToResolveAndRelativeItemsAreResolved() {
        // Parsed without any network. Entries come back ordered by their index, not by their order
        // in the text. "/stream/3" resolves against the host root and "more.pls" against the
        // list's directory. The nested .pls entry gets no playable key, so it is left to be
        // resolved later.
        List<PlaylistEntry> entries = Playlist.parse("[playlist]\nFile2=more.pls\nFile1=/stream/3\nTitle1=One\n",
                "http://host:1/dir/list.pls").getPlaylistEntries();
        assertEquals("http://host:1/stream/3", entries.get(0).get("uri"));
        assertEquals("One", entries.get(0).get("title"));
        assertEquals("http://host:1/dir/more.pls", entries.get(1).get("uri"));
        assertNull(entries.get(1).get("playable"));
    }

    @Test
    public void nonHttpSchemesArePlayableAsTheyAre() throws Exception {
        // mms, rtsp and file URIs come back as they are, as one playable entry.
        for (String uri : new String[] { "mms://host/radio", "rtsp://host/radio", "file:///sdcard/a.mp3" }) {
            List<PlaylistEntry> entries = determine(uri).getPlaylistEntries();
            assertEquals(uri, entries.get(0).get("uri"));
            assertTrue(entries.get(0).get("playable") != null);
        }
    }

    @Test
    public void failureGivesNull() throws Exception {
        // Both a missing resource on the server and a refused connection on port 1 end with the
        // listener getting a null playlist.
        assertNull(determine(LocalServer.BASE_URL + "/stream/none"));
        assertNull(determine("http://127.0.0.1:1/closed"));
    }
}
