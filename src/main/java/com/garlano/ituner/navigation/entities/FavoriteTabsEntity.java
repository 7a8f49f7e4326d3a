/*
 * Groups one or more FavoriteEntity tabs behind a single navigation entity, and its
 * FavoritesTabsFragment receives this entity. The nested Factory builds the fixed tab sets: a
 * single home tab that mixes radio and podcast sections, and a two-tab favourites view split into
 * radios and music. Filters set on this entity are pushed down to every tab and then stored on
 * this entity itself. getEntityItems, isRefreshable, isFilterable, getItemLayoutId and getTitle
 * all throw an Error, so callers may only use getFragment, the filter methods and the accessors.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.data.objects.DataObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.navigation.fragments.FavoritesTabsFragment;
import com.garlano.itunerlib.R;

import java.util.List;

public class FavoriteTabsEntity extends NavigationEntity<NavigationEntityItem> {

	private static final long serialVersionUID = -7061051319879149511L;
	/**
	 * Tabs in the order they were passed in. The array may be null, and both setFilters overrides
	 * tolerate that.
	 */
	private FavoriteEntity mEntities [];
	
	public FavoriteTabsEntity( Context context, FavoriteEntity [] entities, int containerResourceId) {
		super(context, containerResourceId);
		this.mEntities = entities;
	}
	
	/**
	 * Returns the stored array itself rather than a copy, so writes to it change this entity's
	 * tabs.
	 */
	public FavoriteEntity[] getEntitiesList() {
		return mEntities;
	}


	public static class Factory {

		/**
		 * One tab with both flags true and six sections over the radio and podcast types. Its
		 * title is the literal "Home", not a string resource. The tabs entity takes the primary
		 * sidebar frame as its container, while secondarySidebarLayoutId goes only to the tab.
		 */
		public static FavoriteTabsEntity createHomeEntity(Context context, int primarySidebarContentFrame, int secondarySidebarLayoutId) {

			FavoriteEntity homeFavEntity = new FavoriteEntity(
				context,
				true,
				true,
				new int[] {FavoriteEntity.SECTION_RECENTS, FavoriteEntity.SECTION_FAVORITES, FavoriteEntity.SECTION_YOU_MAY_LIKE, FavoriteEntity.SECTION_RECOMMENDED, FavoriteEntity.SECTION_NEAR_ME, FavoriteEntity.SECTION_MOST_POPULAR},
				new int[] {UserSelectedEntitiesObject.TYPE_RADIO, UserSelectedEntitiesObject.TYPE_PODCAST},
				"Home",
				primarySidebarContentFrame,
				secondarySidebarLayoutId);

			return new FavoriteTabsEntity(context, new FavoriteEntity[] {homeFavEntity}, primarySidebarContentFrame);
		}

		/**
		 * Passes exactly the same arguments as createHomeEntity, so both factories return
		 * identically configured entities.
		 */
		public static FavoriteTabsEntity createTabletHomeEntity(Context context, int primarySidebarContentFrame, int secondarySidebarLayoutId) {

			FavoriteEntity newEntity = new FavoriteEntity(
				context,
				true,
				true,
				new int[] {FavoriteEntity.SECTION_RECENTS, FavoriteEntity.SECTION_FAVORITES, FavoriteEntity.SECTION_YOU_MAY_LIKE, FavoriteEntity.SECTION_RECOMMENDED, FavoriteEntity.SECTION_NEAR_ME, FavoriteEntity.SECTION_MOST_POPULAR},
				new int[] {UserSelectedEntitiesObject.TYPE_RADIO, UserSelectedEntitiesObject.TYPE_PODCAST},
				"Home",
				primarySidebarContentFrame,
				secondarySidebarLayoutId);

			return new FavoriteTabsEntity(context, new FavoriteEntity[] {newEntity}, primarySidebarContentFrame);
		}

		/**
		 * Builds two tabs with both flags false and the sections recents, favorites and records.
		 * The first tab covers radio and podcast types and the second covers music and bundled
		 * music. Both titles come from string resources.
		 */
		public static FavoriteTabsEntity createFavoritesEntity(Context context, int primarySidebarContentFrame, int secondarySidebarLayoutId) {

			FavoriteEntity newEntity1 = new FavoriteEntity(
				context,
				false,
				false,
				new int[] {FavoriteEntity.SECTION_RECENTS, FavoriteEntity.SECTION_FAVORITES, FavoriteEntity.SECTION_RECORDS},
				new int[] {UserSelectedEntitiesObject.TYPE_RADIO, UserSelectedEntitiesObject.TYPE_PODCAST},
				context.getString(R.string.trans_favs_tab_radios),
				primarySidebarContentFrame,
				secondarySidebarLayoutId);

			FavoriteEntity newEntity2 = new FavoriteEntity(
				context,
				false,
				false,
				new int[] {FavoriteEntity.SECTION_RECENTS, FavoriteEntity.SECTION_FAVORITES, FavoriteEntity.SECTION_RECORDS},
				new int[] {UserSelectedEntitiesObject.TYPE_MUSIC, UserSelectedEntitiesObject.TYPE_BUNDLED_MUSIC},
				context.getString(R.string.trans_favs_tab_musics),
				primarySidebarContentFrame,
				secondarySidebarLayoutId);

			return new FavoriteTabsEntity(context, new FavoriteEntity[] {newEntity1, newEntity2}, primarySidebarContentFrame);
		}
	}

	@Override
	public void setFilters(NavigationEntity<? extends NavigationEntityItem> parentEntity) {
		
		// Each tab merges the parent's filters into its own map first, and then this entity does
		// the same. Tabs and container all end up holding the parent's filters.
		if (mEntities != null) {
			for (FavoriteEntity entity : mEntities) {
				entity.setFilters(parentEntity);
			}
		}
		super.setFilters(parentEntity);
	}

	@Override
	public void setFilters(NavigationEntity<? extends NavigationEntityItem> parentEntity, DataObject dataObject) {

		// The data object is added to each tab's filters and to this entity's, keyed by its class
		// in every map.
		if (mEntities != null) {
			for (FavoriteEntity entity : mEntities) {
				entity.setFilters(parentEntity, dataObject);
			}
		}
		super.setFilters(parentEntity, dataObject);
	}

	@Override
	public List<NavigationEntityItem> getEntityItems(Bundle args) {
		// Error is not an Exception, so ordinary catch (Exception) blocks around navigation calls
		// will not catch this.
		throw new Error("Not supported here!");
	}

	@Override
	public boolean isRefreshable() {
		throw new Error("Not supported here!");
	}


	@Override
	public boolean isFilterable() {
		throw new Error("Not supported here!");
	}


	@Override
	public int getItemLayoutId() {
		throw new Error("Not supported here!");
	}


	@Override
	public String getTitle() {
		throw new Error("Not supported here!");
	}


	@Override
	public Fragment getFragment() {
		return new FavoritesTabsFragment(this);
	}
}
