/*
 * Builds the radio browsing menu again on every request for its items, using the current country
 * filter, and then hands the result to the parent class. Each menu entry holds the navigation
 * entity it opens next. Genre, city and state entries appear only when the filtered country
 * reports support for them. The by-country entry opens a country list whose next step is a nested
 * menu with country search turned off, so that nested level cannot offer by-country again.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.navigation.fragments.NavigationListFragment;
import com.garlano.itunerlib.R;

import java.util.List;

public class RadiosMenuEntity extends MenuEntity {
    // ------------------------------------------------------------ FINALS

    private static final long serialVersionUID = 7893808670948872764L;

    // ------------------------------------------------------------ VARS

    private boolean mSearchByCountry = true;

    // ------------------------------------------------------------ CONSTRUCTORS

    public RadiosMenuEntity(@Nullable Context context, int containerResourceId) {
        super(context, containerResourceId);
        // The field initializer already sets this to true, so these two constructors keep the
        // default and do not turn country search off.
        mSearchByCountry = true;
    }

    public RadiosMenuEntity(@Nullable Context context, @NonNull NavigationEntity<? extends NavigationEntityItem> nextEntity, int containerResourceId) {
        super(context, nextEntity, containerResourceId);
        mSearchByCountry = true;
    }

    public RadiosMenuEntity(@Nullable Context context, @NonNull NavigationEntity<? extends NavigationEntityItem> nextEntity, boolean searchByCountry, int containerResourceId) {
        super(context, nextEntity, containerResourceId);
        mSearchByCountry = searchByCountry;
    }

    public RadiosMenuEntity(@Nullable Context context, boolean searchByCountry, int containerResourceId) {
        super(context, containerResourceId);
        mSearchByCountry = searchByCountry;
    }

    // ------------------------------------------------------------ METHODS

    private void setupMenuItems() {

        // Without a context, no strings can be resolved, so the method returns early and
        // mMenuItems keeps whatever an earlier call left in it.
        Context context = getContext();
        if(context == null) {
            return;
        }

        // The list is cleared first because it is rebuilt on every getEntityItems call; without
        // this, each call would append a second copy of every entry.
        mMenuItems.clear();

        // The country filter may be absent. With no country, only most-popular, by-country (when
        // enabled) and near-me are added: three entries, or two when mSearchByCountry is false.
        CountryObject country = (CountryObject) mFilters.get(CountryObject.class);

        NavigationEntity<? extends NavigationEntityItem> nextEntity;


        nextEntity = new RadioEntity(context, mContainerResourceId);
        mMenuItems.add(new MenuEntityItem("MOST_POPULAR", context.getString(R.string.trans_radios_menu_tops), this, nextEntity));

        if(country != null && country.hasGenresWithRadios()) {
            GenreEntity genreEntity = new GenreEntity(context, mContainerResourceId);
            genreEntity.setNextEntity(new RadioEntity(context, mContainerResourceId));
            mMenuItems.add(new MenuEntityItem("SEARCH_BY_GENRE", getContext().getString(R.string.trans_radios_menu_by_genre), this, genreEntity));
        }

        if(mSearchByCountry) {
            CountryEntity countryEntity = new CountryEntity(context, mContainerResourceId);
            // The nested menu is built with searchByCountry false, so choosing a country leads to
            // a menu without another by-country entry, which stops the chain from looping.
            countryEntity.setNextEntity(new RadiosMenuEntity(context, false, mContainerResourceId));
            mMenuItems.add(new MenuEntityItem("SEARCH_BY_COUNTRY", getContext().getString(R.string.trans_radios_menu_by_country), this, countryEntity));
        }

        if(country != null && country.hasCitiesWithRadios()) {
            CityEntity cityEntity = new CityEntity(context, mContainerResourceId);
            cityEntity.setNextEntity(new RadioEntity(context, mContainerResourceId));
            mMenuItems.add(new MenuEntityItem("SEARCH_BY_CITY", getContext().getString(R.string.trans_radios_menu_by_city), this, cityEntity));
        }

        if(country != null && country.mUseStates) {
            StateEntity stateEntity = new StateEntity(context, mContainerResourceId);
            stateEntity.setNextEntity(new RadioEntity(context, mContainerResourceId));
            mMenuItems.add(new MenuEntityItem("SEARCH_BY_STATE", getContext().getString(R.string.trans_radios_menu_by_state), this, stateEntity));
        }

        // Near-me uses the RadioEntity constructor with the extra true flag, unlike the
        // most-popular entry, and it is always added as the last entry.
        nextEntity = new RadioEntity(context, mContainerResourceId, true);
        mMenuItems.add(new MenuEntityItem("SEARCH_NEAR_ME", context.getString(R.string.trans_radios_menu_near_me), this, nextEntity));
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public Fragment getFragment() {
        return new NavigationListFragment(this);
    }

    @Override
    public List<MenuEntityItem> getEntityItems(Bundle arguments) {

        // Items are rebuilt just before the parent returns them, so the entries follow whatever
        // country filter is set at the time of the call.
        setupMenuItems();

        return super.getEntityItems(arguments);
    }
}
