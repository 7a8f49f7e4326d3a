/*
 * A podcast episode read from JSON through Gson and played as a remote stream through its single
 * URL. It borrows its id and artwork from the owning PodcastObject, which must be attached with
 * setPodcast before getId is called. Equality uses the episode URL instead.
 */
package com.garlano.ituner.data.objects;

import android.support.v4.app.FragmentActivity;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.media.StreamWrapper;
import com.garlano.ituner.media.URLWrapper;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.version.VersionManager;
import com.google.gson.annotations.SerializedName;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

// this class describes a podcast episode in a podcast
public class PodcastEpisodeRemoteObject extends Playable
{
    private static final long serialVersionUID = 7221644555389964947L;

    @SerializedName("title")
    public String mTitle;

    @SerializedName("release_date")
    public String mReleaseDate;

    @SerializedName("url")
    public String mUrl;

    @SerializedName("ranking")
    public long mRanking;

    private PodcastObject mPodcast;

    /**
     * Every episode of one podcast returns the same id, so the id cannot tell episodes apart.
     */
    @Override
    public long getId()
    {
        // the id of the owning podcast
        return mPodcast.mId;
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
    public List<StreamWrapper> getUrls()
    {
        // Each call builds a new list holding exactly one stream made from mUrl.
        List<StreamWrapper> urls = new ArrayList<>();
        urls.add(new StreamWrapper(new URLWrapper(mUrl)));
        return urls;
    }

    /**
     * Two episodes are equal when their URLs match, even if they belong to different podcasts.
     * This throws a NullPointerException when this episode's mUrl is null.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof PodcastEpisodeRemoteObject)
        {
            PodcastEpisodeRemoteObject podcastEpisode = (PodcastEpisodeRemoteObject) o;
            return this.mUrl.equals(podcastEpisode.mUrl);
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean isPausable()
    {
        return true;
    }

    @Override
    public int getSelectedEntityType()
    {
        return UserSelectedEntitiesObject.TYPE_PODCAST;
    }

    @Override
    public long getFileDescriptorOffset()
    {
        // Together with the null file descriptor, -1 means there is no local file to read.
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
        // Returns an empty string until a podcast is attached.
        if (mPodcast != null)
        {
            return mPodcast.getImageURL();
        }
        else
        {
            return "";
        }
    }

    @Override
    public String getSearchString()
    {
        // Title and release date joined by one space. A null field shows up as the text "null".
        return mTitle + " " + mReleaseDate;
    }

    @Override
    public CharSequence getSubTitle(boolean includeStyling)
    {
        return mReleaseDate;
    }

    @Override
    public CharSequence getTitle(boolean includeStyling)
    {
        return mTitle;
    }

    @Override
    public int getPlayerTypeFlags()
    {
        // Value 1: the episode can be sought but not recorded.
        return PLAYER_SEEKABLE;
    }

    @Override
    public void onClick(FragmentActivity activity)
    {
        // only if the user bought a conversion can play podcasts
        if (VersionManager.getInstance().isPodcastAvailable())
        {
            // When the service is null, nothing happens: no analytics event is sent and no dialog
            // is shown.
            MediaService service = MediaService.sService;
            if (service != null)
            {
                // Order: the attempt is reported first, then the episode is opened in the service,
                // then the base click handling runs.
                AnalyticsManager.getInstance().reportEvent("TRIED_TO_PLAY", "PODCAST", "", 0);
                service.open(this);

                super.onClick(activity);
            }
        }
        else
        {
            // otherwise show the conversion dialog
            VersionManager.getInstance().showConversionDialog(activity, true);
        }
    }

    public PodcastObject getPodcast()
    {
        return mPodcast;
    }

    public void setPodcast(PodcastObject podcast)
    {
        mPodcast = podcast;
    }
}
