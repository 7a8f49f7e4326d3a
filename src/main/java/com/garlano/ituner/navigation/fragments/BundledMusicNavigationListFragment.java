/*
 * Adds nothing to NavigationListFragment. It exists as a distinct type that is built for a
 * BundledMusicEntity.
 */
package com.garlano.ituner.navigation.fragments;

import com.garlano.ituner.navigation.entities.BundledMusicEntity;

/**
 * The list of the songs bundled with the app. Its rows (row_toggle) switch a song on or off.
 */
public class BundledMusicNavigationListFragment extends NavigationListFragment {

    /**
     * The system needs a no-argument constructor to recreate the fragment.
     */
    public BundledMusicNavigationListFragment() {
    }

    public BundledMusicNavigationListFragment(BundledMusicEntity entity) {
        super(entity);
    }
}
