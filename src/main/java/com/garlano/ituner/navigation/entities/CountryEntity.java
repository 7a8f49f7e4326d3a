/*
 * The first level of country browsing. It lists every CountryObject with icon-and-text rows, so
 * that the chosen country can become the filter of the next entity. It reads no filters of its
 * own.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;

import java.util.List;

/**
 * All countries, shown with their flags. A tap filters the next entity by the country.
 */
public class CountryEntity extends NavigationEntity<CountryObject> {

	/**
	 * Entities are serializable so that they can be saved into fragment state bundles.
	 */
	private static final long serialVersionUID = 5104883390227610845L;

	public CountryEntity(Context context, int containerResourceId) {
		super(context, containerResourceId);
	}

	@Override
	public List<CountryObject> getEntityItems(Bundle args) {
		// Unlike the city, state and genre lists, this list ignores mFilters and is not narrowed
		// to countries that have radios.
		return CountryObject.getAll();
	}

	@Override
	public boolean isRefreshable() {
		return false;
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
		Context context = getContext();
		// Returns an empty title while the entity has no context, for example after it was
		// restored from a bundle.
		if (context == null)
			return "";
		return context.getString(R.string.trans_radios_menu_by_country);
	}

	@Override
	public Fragment getFragment() {
		return new NavigationListFragment(this);
	}
}
