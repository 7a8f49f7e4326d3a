package com.garlano.ituner.data.objects;

import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.StreamWrapper;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;

import java.io.FileDescriptor;
import java.sql.SQLException;
import java.util.List;

/**
 * Base superclass for all playable objects in the app
 */
public abstract class Playable extends DataObject
{
    // data keys for the metadata mapped (more or less) from iTunes store search for the app
    public static final String METADATA_KEY_ID = "trackId";
    public static final String METADATA_TITLE = "trackName";
    public static final String METADATA_ARTIST = "artistName";
    public static final String METADATA_ARTWORK = "artworkUrl100";
    public static final String METADATA_PREVIEW_URL = "previewUrl";
    public static final String METADATA_ORIGINAL_STRING = "originalMetadataString";
    public static final String METADATA_SOURCE_ARTWORK = "sourceArtwork";
    public static final String METADATA_SOURCE_TITLE = "sourceTitle";
    public static final String METADATA_SOURCE_SUBTITLE = "sourceSubtitle";
    public static final String METADATA_RETRIEVED_FLAG = "retrievedFlag";
    public static final String METADATA_ERROR = "errorMessage";

    private static final long serialVersionUID = -1589094981643071885L;

    /**
     * The chain is doubly linked, but each link is set on its own. setNextPlayable does not update
     * the other entry's previous link.
     */
    private Playable mNextPlayable;
    private Playable mPreviousPlayable;

    /**
     * Returns a unique id for this playable entity
     */
    public abstract long getId();

    /**
     * Returns a valid file descriptor for the playable entity (or null)
     */
    public abstract FileDescriptor getFileDescriptor();

    /**
     * Returns the remote urls for the playable entity (or an empty list)
     */
    public abstract List<StreamWrapper> getUrls();

    /**
     * Returns the offset in the file descriptor
     */
    public abstract long getFileDescriptorOffset();

    /**
     * Returns the file descriptor length
     */
    public abstract long getFileDescriptorLength();

    /**
     * If the playable entity is pausable or not
     */
    public abstract boolean isPausable();

    /**
     * Returns the type of the selected entity (as by {@link UserSelectedEntitiesObject} constants)
     */
    public abstract int getSelectedEntityType();

    /**
     * Return a composition of player flag (as by {@link #PLAYER_RECORDABLE} and {@link #PLAYER_SEEKABLE}) to represent what operations are available for a Playable object
     */
    public abstract int getPlayerTypeFlags();

    /**
     * Returns the MusicObject associated with this Playable or null
     */
    public abstract MusicObject getMusic();


    /* Player type flags */

    /**
     * Default flag: a local MP3
     */
    public static final int PLAYER_NORMAL = 0;

    /**
     * The Playable in question can be sought
     */
    public static final int PLAYER_SEEKABLE = 1;

    /**
     * The Playable in question can be recorded
     */
    public static final int PLAYER_RECORDABLE = 1 << 1;

    /**
     * Return the next enabled Playable in the player chain
     */
    public Playable getNextPlayable()
    {
        // The recursive call already skips disabled entries, so the result is the nearest enabled
        // next playable, or null.
        Playable nextPlayable = mNextPlayable;
        while (nextPlayable != null && !nextPlayable.isEnabled())
        {
            nextPlayable = nextPlayable.getNextPlayable();
        }

        return nextPlayable;
    }

    /**
     * Return the previous enabled Playable in the player chain
     */
    public Playable getPreviousPlayable()
    {
        // Mirrors getNextPlayable: returns the nearest enabled previous playable, or null.
        Playable previousPlayable = mPreviousPlayable;
        while (previousPlayable != null && !previousPlayable.isEnabled())
        {
            previousPlayable = previousPlayable.getPreviousPlayable();
        }

        return previousPlayable;
    }

    /**
     * Set the next Playable in the player chain
     */
    public void setNextPlayable(Playable nextPlayable)
    {
        mNextPlayable = nextPlayable;
    }

    /**
     * Set the previous Playable in the player chain
     */
    public void setPreviousPlayable(Playable previousPlayable)
    {
        mPreviousPlayable = previousPlayable;
    }

    /**
     * If the metadata retries for this object reached the given limit
     */
    public boolean testReachedLimit(long maxPlayableMetadataRetriesCount)
    {
        // Default: the limit is never reached. Subclasses that count retries override this.
        return false;
    }

    /**
     * Whether the seekable flag is set for this Playable
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isSeekable()
    {
        // Bit test, e.g. flags 3 (seekable plus recordable) gives 3 & 1 = 1, which is true. Flags
        // 2 gives 0, which is false.
        return (getPlayerTypeFlags() & PLAYER_SEEKABLE) == PLAYER_SEEKABLE;
    }

    /**
     * Enabled is the default. Only a stored SUBTYPE_DISABLED marker row disables a playable.
     */
    @Override
    public boolean isEnabled()
    {
        return !UserSelectedEntitiesObject.isUserSelectedEntity(this, UserSelectedEntitiesObject.SUBTYPE_DISABLED);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // If the database call throws, no toast is shown and the enabled state stays as it was.
        try
        {
            Context context = MyApplication.getInstance().getApplicationContext();

            if (enabled)
            {
                UserSelectedEntitiesObject.delete(this, UserSelectedEntitiesObject.SUBTYPE_DISABLED);

                Utils.showToast(context, context.getString(R.string.trans_bundled_music_song_enabled, this.getTitle(true)));
            }
            else
            {
                UserSelectedEntitiesObject.createRaw(this, UserSelectedEntitiesObject.SUBTYPE_DISABLED);

                Utils.showToast(context, context.getString(R.string.trans_bundled_music_song_disabled, this.getTitle(true)));
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal only when the class is the same and the id matches. Objects of different Playable
        // subclasses with the same id are never equal.
        return o instanceof Playable && this.getClass().equals(o.getClass()) && this.getId() == ((Playable) o).getId();
    }

    @Override
    public String toString()
    {
        // A null title or subtitle throws NullPointerException here.
        return this.getClass().getSimpleName() + " - " + this.getId() + " (" + this.getTitle(true).toString() + " - " + this.getSubTitle(true).toString() + ")";
    }
}
