/*
 * A navigation list of cities that is read from the database. It checks mFilters, which the
 * previous entity fills, for a CountryObject. That filter also decides the title, and rows use the
 * text-only layout.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.data.objects.CityObject;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;

import java.util.List;

/**
 * Cities that have radios, limited to the country filter when there is one. A tap filters the next
 * entity by the city.
 */
public class CityEntity extends NavigationEntity<CityObject> {

	/**
	 * Entities are serializable so that they can be saved into fragment state bundles.
	 */
	private static final long serialVersionUID = 6829414570185312047L;

	public CityEntity(Context context, int containerResourceId) {
		super(context, containerResourceId);
	}

	@Override
	public List<CityObject> getEntityItems(Bundle args) {
		// mFilters is keyed by class, so only a CountryObject placed by a previous entity narrows
		// the list.
		CountryObject country = (CountryObject) mFilters.get(CountryObject.class);
		return country != null ? CityObject.getAllWithRadiosFromCountry(country) : CityObject.getAllWithRadios();
	}

	@Override
	public boolean isRefreshable() {
		// The city list is never refreshed, because it comes from local data.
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
		String title = context.getString(R.string.trans_radios_menu_by_city);
		// With a country filter, the title is the menu string followed by " - " and the country's
		// name.
		return country != null ? title + " - " + country.mName : title;
	}

	@Override
	public Fragment getFragment() {
		return new NavigationListFragment(this);
	}
}
