package com.garlano.ituner.navigation.entities;

import android.support.v4.app.FragmentActivity;

import java.io.Serializable;

/**
 * A navigation entity item can be any object that you want to map into the list. However, at the very least it must
 * be capable of returning a search string for the search filter.
 */
public abstract class NavigationEntityItem implements Serializable {
	
	public abstract String getImageURL();
	
	public abstract void onClick(FragmentActivity activity);
	
	/**
	 * Text the list's search filter matches against. This is the minimum every item has to supply.
	 */
	public abstract String getSearchString();
	
	public abstract CharSequence getTitle(boolean selected);
	
	public abstract CharSequence getSubTitle(boolean selected);
	
	public abstract void setEnabled(boolean enable);
	
	public abstract boolean isEnabled();
}
