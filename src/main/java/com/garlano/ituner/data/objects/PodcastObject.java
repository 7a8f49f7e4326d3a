/*
 * An ORMLite row in the "podcasts" table, keyed by id, that Gson can also fill from JSON. get
 * looks a podcast up by primary key. OperationObject uses that lookup to read mCountry as the
 * country code for favorite requests. getUrls and isPausable throw an Error, so a podcast cannot
 * be handed to the player the way its episodes are.
 */
package com.garlano.ituner.data.objects;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.StreamWrapper;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.FileDescriptor;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "podcasts")
public class PodcastObject extends Playable
{
    private static final long serialVersionUID = 778977609724104252L;

    // database fields
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_ARTIST = "artist";
    public static final String FIELD_IMAGE_URL = "image_url";
    public static final String FIELD_COUNTRY_CODE = "country_code";
    public static final String FIELD_STREAM_URL = "stream_url";

    // database fields
    @SerializedName("id")
    @DatabaseField(columnName = FIELD_ID, id = true)
    public long mId;

    /**
     * The JSON key "name" supplies the title.
     */
    @SerializedName("name")
    @DatabaseField(columnName = FIELD_NAME)
    public String mName;

    /**
     * The JSON key "artists" is stored in the single artist column and shown as the subtitle.
     */
    @SerializedName("artists")
    @DatabaseField(columnName = FIELD_ARTIST)
    public String mArtist;

    @SerializedName("image")
    @DatabaseField(columnName = FIELD_IMAGE_URL)
    public String mImageUrl;

    /**
     * This column has no JSON name. OperationObject sends this value as the country code when
     * syncing podcast favorites.
     */
    @DatabaseField(columnName = FIELD_COUNTRY_CODE)
    public String mCountry;

    @DatabaseField(columnName = FIELD_STREAM_URL)
    public String mStreamUrl;

    /**
     * This field has JSON only, with no database column, so its value is lost once the object is
     * reloaded from the database.
     */
    @SerializedName("ranking")
    public long mRanking;

    @Override
    public long getId()
    {
        return mId;
    }

    @Override
    public MusicObject getMusic()
    {
        return null;
    }

    @Override
    public FileDescriptor getFileDescriptor()
    {
        return null;
    }

    @Override
    public long getFileDescriptorOffset()
    {
        // Together with the null file descriptor, -1 means there is no local file.
        return -1;
    }

    @Override
    public long getFileDescriptorLength()
    {
        return -1;
    }

    @Override
    public String getImageURL()
    {
        return mImageUrl;
    }

    @Override
    public String getSearchString()
    {
        return mName + " " + mArtist;
    }

    @Override
    public CharSequence getSubTitle(boolean includeStyling)
    {
        return mArtist;
    }

    @Override
    public CharSequence getTitle(boolean includeStyling)
    {
        return mName;
    }

    @Override
    public int getPlayerTypeFlags()
    {
        return PLAYER_SEEKABLE;
    }

    @Override
    public List<StreamWrapper> getUrls()
    {
        // This throws Error, not Exception, so catch (Exception) blocks will not stop it. Callers
        // must never ask a podcast for streams.
        throw new Error("unusable in this scope");
    }

    @Override
    public boolean isPausable()
    {
        // This also throws Error, so a player must not query pausability on a podcast.
        throw new Error("unusable in this scope");
    }

    @Override
    public int getSelectedEntityType()
    {
        // This is the same type its episodes report, so favorites use one type for both.
        return UserSelectedEntitiesObject.TYPE_PODCAST;
    }

    /**
     * Returns a Dao for the {@link PodcastObject}
     *
     * @return Dao instance
     * @throws java.sql.SQLException
     */
    public static Dao<PodcastObject, Long> getDao() throws SQLException
    {
        return MyApplication.getInstance().getHelper().getDao(PodcastObject.class);
    }

    /**
     * Will get a {@link PodcastObject} from the database or null if it doesn't exist
     *
     * @param id The id of the object
     * @return The PodcastObject instance or null
     */
    public static PodcastObject get(long id)
    {
        try
        {
            // queryForId returns null when no row matches. A SQLException is printed and also
            // gives null, so callers cannot tell a missing row from a failure.
            return getDao().queryForId(id);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return null;
    }

}
