/*
 * Base for every navigation screen. An entity supplies its list items, title, row layout and
 * fragment, and carries a filter map keyed by DataObject class that narrows what it loads. Filters
 * flow downward: setFilters copies a parent entity's whole map and can add one more object, such
 * as the item just picked. Entities are Serializable but the context is transient, so subclasses
 * must handle getContext returning null after a restore.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.data.objects.DataObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * A navigation entity represents any type of data that can be mapped into a list.
 */
public abstract class NavigationEntity<T extends NavigationEntityItem> implements Serializable {
	
	private static final long serialVersionUID = -5621752981570981183L;
	private transient Context mContext;
	protected final int mContainerResourceId;
	protected NavigationEntity<? extends NavigationEntityItem> mNextEntity;
	/**
	 * Holds one value per concrete class, so adding a second object of the same class replaces the
	 * first.
	 */
	protected HashMap<Class<? extends DataObject>, DataObject> mFilters;
	protected UUID mUniqueId;
	
	public NavigationEntity(Context context, int containerResourceId) {
		mContext = context;
		mFilters = new HashMap<Class<? extends DataObject>, DataObject>();
		mContainerResourceId = containerResourceId;
	}

	public NavigationEntity(Context context, NavigationEntity<? extends NavigationEntityItem> nextEntity, int containerResourceId) {
		mContext = context;
		mFilters = new HashMap<Class<? extends DataObject>, DataObject>();
		mNextEntity = nextEntity;
		mContainerResourceId = containerResourceId;
	}

	public int getContainerResourceId() {
		return mContainerResourceId;
	}

	public Context getContext() {
		return mContext;
	}
	
	public void setNextEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
		mNextEntity = nextEntity;
	}
	
	public void setFilters(NavigationEntity<? extends NavigationEntityItem> parentEntity) {
		setFilters(parentEntity, null);
	}
	
	public void setFilters(NavigationEntity<? extends NavigationEntityItem> parentEntity, DataObject dataObject) {
		if (parentEntity != null) {
			// putAll copies the parent's entries into this map, overwriting keys that match and
			// removing none. The two maps stay separate objects, though they share the filter
			// values.
			mFilters.putAll(parentEntity.getFilters());
		}
		if (dataObject != null)
			mFilters.put(dataObject.getClass(), dataObject);
	}
	
	public HashMap<Class<? extends DataObject>, DataObject> getFilters() {
		return mFilters;
	}
	
	public NavigationEntity<? extends NavigationEntityItem> getNextEntity() {
		return mNextEntity;
	}
	
	public String getEntityTag() {
		// The tag is created on the first call and then reused, so it stays stable. It is not
		// transient, so it survives serialization too.
		if (mUniqueId == null) {
			mUniqueId = UUID.randomUUID();
		}

		return mUniqueId.toString();
	}
	
	public abstract List<T> getEntityItems(Bundle args);
	
	public abstract boolean isRefreshable();
	
	public abstract boolean isFilterable();
	
	public abstract int getItemLayoutId();
	
	public abstract String getTitle();
	
	public abstract Fragment getFragment();
}
