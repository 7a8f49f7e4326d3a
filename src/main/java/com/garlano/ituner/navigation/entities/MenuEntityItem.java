/*
 * A row that carries only a title, a parent list and an optional target entity. On a tap it copies
 * the parent's filters into the target and asks NavigationManager to show it. It has no image and
 * no subtitle, and it is always enabled.
 */
package com.garlano.ituner.navigation.entities;

import android.support.v4.app.FragmentActivity;

import com.garlano.ituner.navigation.NavigationManager;

/**
 * One row of a MenuEntity, or a section header of a FavoriteEntity. Menus have no next entity of
 * their own, so a tap on a row opens the entity the row leads to (if any), filtered by the list it
 * sits in.
 */
public class MenuEntityItem extends NavigationEntityItem {

	private static final long serialVersionUID = 4208791734016262183L;
	private final String mTitle;
	/**
	 * The list this row sits in; its filters are copied into the target on every tap.
	 */
	private final NavigationEntity<? extends NavigationEntityItem> mParent;
	/**
	 * When this is null the row is inert, as with a FavoriteEntity header that has no "more" link.
	 */
	private final NavigationEntity<? extends NavigationEntityItem> mNextEntity;

	public MenuEntityItem(String id, String title, NavigationEntity<? extends NavigationEntityItem> parent, NavigationEntity<? extends NavigationEntityItem> nextEntity) {
		mTitle = title;
		mParent = parent;
		mNextEntity = nextEntity;
	}

	@Override
	public void onClick(FragmentActivity activity) {
		if (mNextEntity != null && activity != null) {
			// Filters are set at tap time, not at construction, so the target picks up the
			// parent's filters as they are when tapped.
			mNextEntity.setFilters(mParent);
			NavigationManager.getInstance().showFragment(activity.getSupportFragmentManager(), mNextEntity);
		}
	}

	@Override
	public String getImageURL() {
		// An empty URL rather than null, so callers always receive a string.
		return "";
	}

	@Override
	public String getSearchString() {
		return mTitle;
	}

	@Override
	public CharSequence getTitle(boolean selected) {
		return mTitle;
	}

	@Override
	public CharSequence getSubTitle(boolean selected) {
		return "";
	}

	@Override
	public void setEnabled(boolean enable) {
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
