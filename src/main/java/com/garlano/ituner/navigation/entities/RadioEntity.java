/*
 * Loads radio stations for a navigation list, either the stations closest to the user or a set
 * chosen by the filters and an optional result limit in the load arguments. RadioObject's static
 * queries do the lookup; this class only picks which query to call and builds a title that follows
 * the same choice. When the nearby search has nothing and location is unavailable, it offers a
 * dialog that leads to the system location settings. The entity is filterable but not refreshable.
 */
package com.garlano.ituner.navigation.entities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.garlano.ituner.data.objects.CityObject;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.data.objects.GenreObject;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.StateObject;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;

import java.util.List;

public class RadioEntity extends NavigationEntity<RadioObject> {

	private static final long serialVersionUID = 2975531977742575719L;
	/**
	 * Bundle key for a long maximum result count. If the key is absent or holds -1, no limit
	 * applies and the filter-based queries are used.
	 */
	public static final String BUNDLE_LIMIT_ARG = "ResultLimit";
	/**
	 * Set only by the three-argument constructor. When true, the filters and limit are ignored for
	 * loading and the title is always the near-me string.
	 */
	private boolean mProximitySearch = false;

	public RadioEntity(Context context, int containerResourceId) {
		super(context, containerResourceId);
	}
	
	public RadioEntity(Context context, int containerResourceId, boolean proximitySearch) {
		super(context, containerResourceId);
		this.mProximitySearch = proximitySearch;
	}

	public RadioEntity(Context context, NavigationEntity<? extends NavigationEntityItem> nextEntity, int containerResourceId) {
		super(context, nextEntity, containerResourceId);
	}

	@Override
	public List<RadioObject> getEntityItems(Bundle args) {
		final CountryObject country = (CountryObject) mFilters.get(CountryObject.class);
		final StateObject state = (StateObject) mFilters.get(StateObject.class);
		final CityObject city = (CityObject) mFilters.get(CityObject.class);
		final GenreObject genre = (GenreObject) mFilters.get(GenreObject.class);
		// A null args bundle is treated the same as having no limit.
		final long limit = args != null ? args.getLong(BUNDLE_LIMIT_ARG, -1) : -1;

		List<RadioObject> items;
		if (mProximitySearch) {
			items = RadioObject.getClosest();
			// When getClosest gives null, the location manager is checked and the dialog is shown
			// if location is not available. Either way, items stays null and null is returned.
			if (items == null) {

				final MytunerLocationManager locationManager = MytunerLocationManager.getInstance();
				if (!locationManager.isAvailable()) {
					showNoLocationDialog(getContext());
				}
			}
		} else {
			// The first matching branch wins. A limit overrides every filter and combines only
			// with a country, and a genre combines only with a country. After those, city, state
			// and country are each used alone. Example: limit 20 with a genre and a country set
			// calls getTopRadiosForCountry(country, 20) and ignores the genre. With no limit and
			// both a city and a state set, only the city is used.
			if ((limit != -1) && (country != null)) {
				items = RadioObject.getTopRadiosForCountry(country, limit);
			} else if (limit != -1)
				items = RadioObject.getTopRadios(limit);
			else if ((genre != null) && (country != null))
				items = RadioObject.getAllForGenreAndCountry(genre, country);
			else if (genre != null)
				items = RadioObject.getAllForGenre(genre);
			else if (city != null)
				items = RadioObject.getAllForCity(city);
			else if (state != null)
				items = RadioObject.getAllForState(state);
			else if (country != null)
				items = RadioObject.getAllForCountry(country);
			else
				items = RadioObject.getAll();
		}

		return items;
	}

	private void showNoLocationDialog(final Context context) {
		// An Activity is needed to build and show the dialog. Any other context, or null, results
		// in nothing being shown.
		if (context instanceof Activity) {
			final Activity activity = (Activity) context;

			// Check if any action for location settings is available
			final Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			final PackageManager packageManager = activity.getPackageManager();
			List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			// The dialog is skipped when no activity can handle the location-settings intent, so
			// the positive button only ever starts an intent that resolves.
			if (resolveInfo.size() > 0) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// The dialog cannot be cancelled, so the user has to press one of its two buttons.
				builder.setCancelable(false);
				builder.setTitle("Location disabled?");
				builder.setMessage("Could not get your location. Please make sure the locations services are enabled.");
				builder.setNegativeButton("Go back", new DialogInterface.OnClickListener( ) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss( );
					}   
				});
				builder.setPositiveButton("Location Settings", new DialogInterface.OnClickListener( ) {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(i);
					}   
				});

				// The dialog is built on the UI thread
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						builder.show( );
					}
				});
			}
		}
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

		if (context == null)
			return "";

		// Chooses the title with the same priority as the query above, but the limit plays no
		// part. Example: genre "Jazz" with country "Spain" gives "Jazz - Spain", while a genre
		// alone gives just the genre name.
		GenreObject genre = (GenreObject) mFilters.get(GenreObject.class);
		CountryObject country = (CountryObject) mFilters.get(CountryObject.class);
		StateObject state = (StateObject) mFilters.get(StateObject.class);
		CityObject city = (CityObject) mFilters.get(CityObject.class);

		if (mProximitySearch){
			return context.getString(R.string.trans_title_near_me);
		}
		else if (genre != null) {
			return (genre.mName + ((country != null) ? (" - " + country.mName) : ""));
		} else if (city != null) {
			return context.getString(R.string.trans_title_by_city, new Object[] {city.mName});
		} else if (state != null) {
			return context.getString(R.string.trans_title_by_state, new Object[] {state.mName});
		} else if (country != null) {
			return context.getString(R.string.trans_title_most_popular, new Object[] {country.mName});
		} else {
			return context.getString(R.string.trans_title_most_popular_no_args);
		}
	}

	@Override
	public Fragment getFragment() {
		return new NavigationListFragment(this);
	}
}
