/*
 * A navigation list of states that is read from the database. It checks mFilters, which the
 * previous entity fills, for a CountryObject. That filter also decides the title, and rows use the
 * text-only layout.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.data.objects.StateObject;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;

import java.util.List;

/**
 * States that have radios, limited to the country filter when there is one. A tap filters the next
 * entity by the state.
 */
public class StateEntity extends NavigationEntity<StateObject> {

	/**
	 * Entities are serializable so that they can be saved into fragment state bundles.
	 */
	private static final long serialVersionUID = -1240697736012349841L;

	public StateEntity(Context context, int containerResourceId) {
		super(context, containerResourceId);
	}

	@Override
	public List<StateObject> getEntityItems(Bundle args) {
		CountryObject country = (CountryObject) mFilters.get(CountryObject.class);
		// mFilters is keyed by class, so only a CountryObject placed by a previous entity narrows
		// the list.
		return country != null ? StateObject.getAllWithRadiosFromCountry(country) : StateObject.getAllWithRadios();
	}

	@Override
	public boolean isRefreshable() {
		// The state list is never refreshed, because it comes from local data.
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
		String title = context.getString(R.string.trans_radios_menu_by_state);
		// With a country filter, the title is the menu string followed by " - " and the country's
		// name.
		return country != null ? title + " - " + country.mName : title;
	}

	@Override
	public Fragment getFragment() {
		return new NavigationListFragment(this);
	}
}
