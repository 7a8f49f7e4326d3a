/*
 * Base for table-backed list entries: a click does nothing, and the entry always reports enabled
 * while ignoring setEnabled; subclasses supply titles, images and search text.
 */
package com.garlano.ituner.data.objects;

import android.support.v4.app.FragmentActivity;

import com.garlano.ituner.navigation.entities.NavigationEntityItem;

public abstract class DataObject extends NavigationEntityItem {
    private static final long serialVersionUID = 8933086813975005875L;

    @Override
    public void onClick(FragmentActivity a) {
        // Do nothing
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Do nothing
    }

}
