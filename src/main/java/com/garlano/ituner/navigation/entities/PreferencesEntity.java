/*
 * A navigation entity whose only job is to open PreferencesFragment. It has no list, so every
 * list-related method throws an Error. Only getFragment, the filter methods and the inherited
 * accessors are usable.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.navigation.fragments.PreferencesFragment;

import java.util.List;

public class PreferencesEntity extends NavigationEntity<NavigationEntityItem> {

	private static final long serialVersionUID = 2186455066746967002L;

	public PreferencesEntity(Context context, int containerResourceId) {
		super(context, containerResourceId);
	}
	
	public PreferencesEntity(Context context, NavigationEntity<? extends NavigationEntityItem> nextEntity, int containerResourceId) {
		super(context, nextEntity, containerResourceId);
	}

	@Override
	public List<NavigationEntityItem> getEntityItems(Bundle args) {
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
		// The fragment is built without a reference to this entity, so nothing set on the entity
		// reaches it through this call.
		return new PreferencesFragment();
	}
}
