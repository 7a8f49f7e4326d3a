/*
 * Keeps one shared, ordered copy of the car player's playables and answers previous and next
 * questions against it. setPlaylist replaces the copy and broadcasts
 * BROADCAST_CAR_PLAYLIST_CHANGED locally so listeners can re-query. The hasNext and hasPrevious
 * checks, and both getters, go through the same linear lookup by exact class and id.
 */
package com.garlano.ituner.navigation.car;

import android.content.Intent;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.Playable;

import java.util.ArrayList;
import java.util.List;

/**
 * The list the car player steps through with previous/next. A playable is found in it by type and
 * id; from a playable outside the list, next is the first item and previous the last.
 */
public class CarPlaylistManager {

    public static final String BROADCAST_CAR_PLAYLIST_CHANGED = "com.garlano.ituner.BROADCAST_CAR_PLAYLIST_CHANGED";

    /**
     * Created lazily by getInstance; the list inside it is not synchronized.
     */
    private static CarPlaylistManager sInstance;

    /**
     * Holds its own copy, so later changes to the list passed to setPlaylist are not seen here.
     */
    private final List<Playable> mPlaylist = new ArrayList<>();

    public static synchronized CarPlaylistManager getInstance() {
        if (sInstance == null) {
            sInstance = new CarPlaylistManager();
        }
        return sInstance;
    }

    public void setPlaylist(List<? extends Playable> playlist) {
        mPlaylist.clear();
        mPlaylist.addAll(playlist);
        MyApplication.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(BROADCAST_CAR_PLAYLIST_CHANGED));
    }

    public boolean hasNext(Playable playable) {
        return getNext(playable) != null;
    }

    public boolean hasPrevious(Playable playable) {
        return getPrevious(playable) != null;
    }

    /**
     * With three items and the playable at index 2, index becomes 3, which is not below the size,
     * so the result is null. A playable that is not in the list gives -1 + 1 = 0, which is the
     * first item. An empty list always gives null.
     */
    public Playable getNext(Playable playable) {
        int index = indexOf(playable) + 1;
        return index < mPlaylist.size() ? mPlaylist.get(index) : null;
    }

    /**
     * Index 0 gives -1 and so null. A playable that is not in the list gives size - 1, which is
     * the last item.
     */
    public Playable getPrevious(Playable playable) {
        int index = indexOf(playable);
        index = (index < 0 ? mPlaylist.size() : index) - 1;
        return index >= 0 ? mPlaylist.get(index) : null;
    }

    /**
     * Returns the first match, so duplicates after it are never reached. A null playable makes the
     * loop condition fail at once and returns -1.
     */
    private int indexOf(Playable playable) {
        for (int i = 0; playable != null && i < mPlaylist.size(); i++) {
            Playable item = mPlaylist.get(i);
            if (item.getClass() == playable.getClass() && item.getId() == playable.getId()) {
                return i;
            }
        }
        return -1;
    }
}
