/*
 * Base for menu-style entities whose items are an in-memory list that subclasses fill into
 * mMenuItems rather than loading. It cuts the next-entity chain: getNextEntity always returns null
 * and setNextEntity ignores its argument, even though the constructor stores one. Rows use the
 * text-only layout, and the title names the country filter when one is set.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;

import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.data.objects.DataObject;
import com.garlano.itunerlib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class MenuEntity extends NavigationEntity<MenuEntityItem> {

	private static final long serialVersionUID = 1791204333296139773L;
	/**
	 * A public field of this class, separate from the protected mUniqueId in NavigationEntity that
	 * getEntityTag reads and writes.
	 */
	public UUID mUniqueId;
	protected List<MenuEntityItem> mMenuItems;
	
	public MenuEntity(Context context, int containerResourceId) {
		super(context, containerResourceId);
		mMenuItems = new ArrayList<MenuEntityItem>();
		mFilters   = new HashMap<Class<? extends DataObject>, DataObject>();
	}

	public MenuEntity(Context context, NavigationEntity<? extends NavigationEntityItem> nextEntity, int containerResourceId) {
		super(context, nextEntity, containerResourceId);
		mNextEntity = nextEntity;
		mMenuItems  = new ArrayList<MenuEntityItem>();
		mFilters    = new HashMap<Class<? extends DataObject>, DataObject>();
	}
	
	@Override
	public List<MenuEntityItem> getEntityItems(Bundle args) {
		// Returns the live list rather than a copy, and ignores args.
		return mMenuItems;
	}
	
	@Override
	public void setNextEntity(NavigationEntity<?> nextEntity) {
	}
	
	@Override
	public NavigationEntity<?> getNextEntity() {
		return null;
	}
	
	@Override
	public int getItemLayoutId() {
		return R.layout.row_text_only;
	}
	
	@Override
	public String getTitle() {
		Context context = getContext();
		if (context == null)
			return "";
		CountryObject country = (CountryObject) mFilters.get(CountryObject.class);
		if (country != null)
			return (context.getString(R.string.trans_title_menu, new Object[] {country.mName}));
		else
			return (context.getString(R.string.trans_title_menu_no_args));
	}
}
