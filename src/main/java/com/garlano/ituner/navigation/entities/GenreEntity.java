/*
 * A navigation list of genres that is read from the database. It checks mFilters, which the
 * previous entity fills, for a CountryObject. That filter also decides the title, and rows use the
 * text-only layout.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.data.objects.GenreObject;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;

import java.util.List;

/**
 * Genres that have radios in the country filter (all genres without one). A tap filters the next
 * entity by the genre.
 */
public class GenreEntity extends NavigationEntity<GenreObject> {

	/**
	 * Entities are serializable so that they can be saved into fragment state bundles.
	 */
	private static final long serialVersionUID = -3318640216457815920L;

	public GenreEntity(Context context, int containerResourceId) {
		super(context, containerResourceId);
	}

	@Override
	public List<GenreObject> getEntityItems(Bundle args) {
		CountryObject country = (CountryObject) mFilters.get(CountryObject.class);
		// Without a country this calls getAll instead of a "with radios" query, so genres that
		// have no radios can be listed.
		return country != null ? GenreObject.getAllWithRadiosFromCountry(country) : GenreObject.getAll();
	}

	@Override
	public boolean isRefreshable() {
		// The genre list is never refreshed, because it comes from local data.
		return false;
	}

	@Override
	public boolean isFilterable() {
		return true;
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.row_text_only;
	}

	@Override
	public String getTitle() {
		Context context = getContext();
		// Returns an empty title while the entity has no context, for example after it was
		// restored from a bundle.
		if (context == null)
			return "";
		CountryObject country = (CountryObject) mFilters.get(CountryObject.class);
		String title = context.getString(R.string.trans_radios_menu_by_genre);
		// With a country filter, the title is the menu string followed by " - " and the country's
		// name.
		return country != null ? title + " - " + country.mName : title;
	}

	@Override
	public Fragment getFragment() {
		return new NavigationListFragment(this);
	}
}
