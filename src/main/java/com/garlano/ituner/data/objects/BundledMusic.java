/*
 * Describes one song packaged in the app's assets and makes it playable like any other Playable.
 * Looking up a song by id reads the asset list again on every call. Its audio is found lazily as
 * an asset file descriptor, whose offset and length tell the player which slice of the package to
 * read. A click either opens the song in the running media service or shows the conversion dialog,
 * as the build allows.
 */
package com.garlano.ituner.data.objects;

import android.content.res.AssetFileDescriptor;
import android.support.v4.app.FragmentActivity;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.StreamWrapper;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.version.VersionManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A song shipped with the app: listed in assets/music.json, played from the asset file mFileName.
 * Songs without the free flag play only in the paid build; the free build shows the conversion
 * dialog for them.
 */
public class BundledMusic extends Playable implements Comparable<BundledMusic> {

    private static final long serialVersionUID = 3304811658302427416L;

    public long mId;
    public String mTitle;
    public String mArtist;
    public String mImageUrl;
    public String mFileName;
    public String mWikiUrl;
    public boolean mFreeVersion;

    /**
     * Transient, so a deserialized copy comes back without it and descriptor() reopens it on first
     * use.
     */
    private transient AssetFileDescriptor mDescriptor;

    /**
     * The song with this id in assets/music.json, or null.
     */
    public static BundledMusic get(long id) {
        // Each call reopens and reparses the whole file; try-with-resources closes the Scanner and
        // the asset stream, even on the early return.
        try (Scanner in = new Scanner(MyApplication.getInstance().getAssets().open("music.json"), "UTF-8")) {
            // The \A delimiter matches only the start of the input, so next() returns the whole
            // file as one token; an empty file throws and ends as null.
            JSONArray list = new JSONArray(in.useDelimiter("\\A").next());
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.optJSONObject(i);
                // optLong defaults to 0, so an entry without an id matches only get(0), and if ids
                // repeat, the first matching entry wins.
                if (obj != null && obj.optLong("id", 0) == id) {
                    BundledMusic music = new BundledMusic();
                    music.mId = id;
                    // Missing text keys become empty strings, and a missing free flag counts as
                    // false.
                    music.mTitle = obj.optString("title", "");
                    music.mArtist = obj.optString("author", "");
                    music.mImageUrl = obj.optString("image", "");
                    music.mFileName = obj.optString("filename", "");
                    music.mWikiUrl = obj.optString("wikipedia", "");
                    music.mFreeVersion = obj.optBoolean("free", false);
                    return music;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private AssetFileDescriptor descriptor() {
        // Opened once and then cached; if openFd fails, the field stays null and the next call
        // tries again.
        if (mDescriptor == null) {
            try {
                mDescriptor = MyApplication.getInstance().getAssets().openFd(mFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mDescriptor;
    }

    @Override
    public int compareTo(BundledMusic other) {
        // Orders by title, ignoring case; a null title on either side throws NullPointerException.
        return mTitle.compareToIgnoreCase(other.mTitle);
    }

    @Override
    public void onClick(FragmentActivity activity) {
        // The free-build check comes first, so a song without the free flag never reaches the
        // player there; if no media service is running, the click does nothing.
        if (!mFreeVersion && VersionManager.getInstance().isFree()) {
            VersionManager.getInstance().showConversionDialog(activity, true);
        } else if (MediaService.sService != null) {
            MediaService.sService.open(this);
        }
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        // Each getter calls descriptor() itself, so whichever one is asked first opens the file; a
        // null descriptor and an offset and length of -1 mean the asset could not be opened.
        return descriptor() == null ? null : descriptor().getFileDescriptor();
    }

    @Override
    public long getFileDescriptorOffset() {
        return descriptor() == null ? -1 : descriptor().getStartOffset();
    }

    @Override
    public long getFileDescriptorLength() {
        return descriptor() == null ? -1 : descriptor().getLength();
    }

    /**
     * Played from its file descriptor only, so there are no URLs.
     */
    @Override
    public List<StreamWrapper> getUrls() {
        return new ArrayList<>();
    }

    @Override
    public boolean isPausable() {
        return true;
    }

    @Override
    public int getSelectedEntityType() {
        return UserSelectedEntitiesObject.TYPE_BUNDLED_MUSIC;
    }

    @Override
    public int getPlayerTypeFlags() {
        // Only the seekable flag is set.
        return PLAYER_SEEKABLE;
    }

    @Override
    public MusicObject getMusic() {
        // Always null for a bundled song, so callers must handle a Playable that has no
        // MusicObject.
        return null;
    }

    @Override
    public String getImageURL() {
        return mImageUrl;
    }

    @Override
    public String getSearchString() {
        // Title and artist joined by one space, so title T and artist A give "T A".
        return mTitle + " " + mArtist;
    }

    @Override
    public CharSequence getTitle(boolean selected) {
        return mTitle;
    }

    @Override
    public CharSequence getSubTitle(boolean selected) {
        return mArtist;
    }
}
