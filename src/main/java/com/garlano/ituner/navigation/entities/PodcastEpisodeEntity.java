/*
 * Loads the episodes of the podcast held in the filter map with a blocking Volley POST, then
 * attaches that podcast to each episode before returning them. The PodcastObject must already be
 * in the filters, placed there by setFilters with that podcast, and the title reads the same
 * object. Rows render in NavigationListFragment with the icon-and-text layout.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Request.Method;
import com.android.volley.toolbox.RequestFuture;
import com.garlano.ituner.data.DataObjectRequest;
import com.garlano.ituner.data.RequestsManager;
import com.garlano.ituner.data.objects.PodcastEpisodeRemoteObject;
import com.garlano.ituner.data.objects.PodcastObject;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PodcastEpisodeEntity extends NavigationEntity<PodcastEpisodeRemoteObject> {

	private static final long serialVersionUID = -2977640005417219677L;
	private static final String PARAM_PODCAST_ID = "podcast_id";

	public PodcastEpisodeEntity(Context context, int containerResourceId) {
		super(context, containerResourceId);
	}
	
	public PodcastEpisodeEntity(Context context, NavigationEntity<? extends NavigationEntityItem> nextEntity, int containerResourceId) {
		super(context, nextEntity, containerResourceId);
	}

	@Override
	public List<PodcastEpisodeRemoteObject> getEntityItems(Bundle args) {
		// Stays null when there is no context, or when the request is interrupted, fails or runs
		// past 10 seconds. In those cases the exception is only printed.
		List<PodcastEpisodeRemoteObject> resultList = null;

		Context context = getContext();
		if (context != null) {
			final PodcastObject thePodcast = (PodcastObject)mFilters.get(PodcastObject.class);
			try{
				final String url = context.getString(R.string.url_podcast_episode);
			
				Map<String,String> params = new HashMap<String,String>();
				// Sends the numeric id as a decimal string; for example, mId 42 becomes "42".
				params.put(PARAM_PODCAST_ID, thePodcast.mId + "");
				
				RequestFuture<PodcastEpisodeRemoteObject[]> future = RequestFuture.newFuture();
				DataObjectRequest<PodcastEpisodeRemoteObject[]> request = new DataObjectRequest<PodcastEpisodeRemoteObject[]>(Method.POST, url, PodcastEpisodeRemoteObject[].class,
						new HashMap<String, String>(), params, future, future);
				request.setShouldCache(false);

				RequestsManager.getInstance().addToRequestQueue(request);
				// Blocks the calling thread for up to 10 seconds while the queued request runs, so
				// this must not be called on the main thread.
				resultList = Arrays.asList(future.get(10,TimeUnit.SECONDS));
				
				// Runs only after a successful response, and gives every episode a reference to
				// the podcast object taken from the filters.
				for (PodcastEpisodeRemoteObject episode : resultList)
					episode.setPodcast(thePodcast);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			catch(ExecutionException e)
			{
				e.printStackTrace();
			}
			catch(TimeoutException e)
			{
				e.printStackTrace();
			}
		}

		return resultList;
	}

	@Override
	public boolean isRefreshable() {
		return true;
	}
	
	@Override
	public boolean isFilterable() {
		return true;
	}
	
	@Override
	public int getItemLayoutId() {
		return R.layout.row_icon_and_text;
	}
	
	@Override
	public String getTitle() {
		Context activity = getContext();
		if (activity == null)
			return "";
		PodcastObject podcast = (PodcastObject) mFilters.get(PodcastObject.class);
		if (podcast != null)
			return activity.getString(R.string.trans_title_podcasts_episodes, new Object[] {podcast.mName});
		else
			return activity.getString(R.string.trans_title_podcasts_episodes_no_args);
	}

	@Override
	public Fragment getFragment() {
		return new NavigationListFragment(this);
	}
}
