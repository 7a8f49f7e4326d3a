/*
 * Loads the podcasts for the country held in the filter map and shows them through the generic
 * NavigationListFragment. The list comes from a Volley request sent through the shared
 * RequestsManager queue and awaited via a RequestFuture, so loading is synchronous for the caller.
 * The title names the country when that filter is set. The entity is both refreshable and
 * filterable.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Request.Method;
import com.android.volley.toolbox.RequestFuture;
import com.garlano.ituner.data.DataObjectRequest;
import com.garlano.ituner.data.RequestsManager;
import com.garlano.ituner.data.objects.CountryObject;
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

public class PodcastEntity extends NavigationEntity<PodcastObject> {

	private static final long serialVersionUID = -4103594373557002405L;
	/**
	 * Request parameter name under which the country's mCode is sent.
	 */
	private static final String PARAM_COUNTRY = "country";

	public PodcastEntity(Context context, int containerResourceId) {
		super(context, containerResourceId);
	}
	
	public PodcastEntity(Context context, NavigationEntity<? extends NavigationEntityItem> nextEntity, int containerResourceId) {
		super(context, nextEntity, containerResourceId);
	}

	/**
	 * Fetches the podcasts for the country filter with a blocking POST that waits up to 10
	 * seconds, so it must not run on the main thread. Returns null when there is no country
	 * filter or no context (a restored entity), or on interruption, failure or timeout.
	 */
	@Override
	public List<PodcastObject> getEntityItems(Bundle args) {
		final CountryObject theCountry = (CountryObject)mFilters.get(CountryObject.class);
		if (theCountry != null && getContext() != null) {
			try{
				final String url = getContext().getString(R.string.url_podcast_list);

				Map<String,String> params = new HashMap<String,String>();
				params.put(PARAM_COUNTRY, theCountry.mCode);
				
				// The same future is passed as both the success listener and the error listener. A
				// response completes it with the parsed array, and a failed request surfaces from
				// get as ExecutionException.
				RequestFuture<PodcastObject[]> future = RequestFuture.newFuture();
				DataObjectRequest<PodcastObject[]> request = new DataObjectRequest<PodcastObject[]>(Method.POST, url, PodcastObject[].class,
						new HashMap<String, String>(), params, future, future);
				// With caching off, each refresh goes to the server rather than reusing a cached
				// Volley response.
				request.setShouldCache(false);
				
				RequestsManager.getInstance().addToRequestQueue(request);
				// Arrays.asList wraps the array in a fixed-size list, so callers can replace
				// elements but cannot add or remove them.
				return Arrays.asList(future.get(10,TimeUnit.SECONDS));
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
				return null;
			}
			catch(ExecutionException e)
			{
				e.printStackTrace();
				return null;
			}
			catch(TimeoutException e)
			{
				e.printStackTrace();
				return null;
			}
		} else
			return null;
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
		if (getContext() == null)
			return "";
		CountryObject country = (CountryObject) mFilters.get(CountryObject.class);
		if (country != null)
			return getContext().getString(R.string.trans_title_podcasts, new Object[] {country.mName});
		else
			return getContext().getString(R.string.trans_title_podcasts_no_args);
	}

	@Override
	public Fragment getFragment() {
		return new NavigationListFragment(this);
	}
}
