/*
 * Hosts one pager page per FavoriteEntity of a FavoriteTabsEntity, and the pages live in the child
 * fragment manager. The entity comes from the constructor or, after recreation, from the saved
 * state. It must be set before onCreateView reads its tab list. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, forces every child list to reload.
 */
package com.garlano.ituner.navigation.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.FavoriteTabsEntity;
import com.garlano.itunerlib.R;

/**
 * Shows the FavoriteEntity tabs of a FavoriteTabsEntity in a pager, with a tab strip when there
 * is more than one. The tabs reload when favourites or recents change.
 */
public class FavoritesTabsFragment extends Fragment {

    /**
     * Saved in onSaveInstanceState and restored in onCreate, because the no-argument constructor
     * leaves it null.
     */
    private FavoriteTabsEntity mEntity;

    private BroadcastReceiver mChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives after the fragment is detached is ignored, because it no
            // longer has child fragments to reload.
            if (getActivity() == null)
                return;
            // Only children that are already created get reloaded; pages created later load fresh
            // data anyway.
            for (Fragment tab : getChildFragmentManager().getFragments()) {
                if (tab instanceof NavigationListFragment)
                    ((NavigationListFragment) tab).forceReload();
            }
        }
    };

    /**
     * The system uses this constructor on recreation; mEntity is then filled from the saved state.
     */
    public FavoritesTabsFragment() {
    }

    public FavoritesTabsFragment(FavoriteTabsEntity entity) {
        mEntity = entity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            mEntity = (FavoriteTabsEntity) savedInstanceState.getSerializable("mEntity");
        // Registered for the fragment's whole life, so a change made while another screen is on
        // top (e.g. from the notification) is shown on return.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garlano.ituner.UserSelectedEntities.favoritesUpdated");
        filter.addAction("com.garlano.ituner.UserSelectedEntities.recentsUpdated");
        // Uses the activity's LocalBroadcastManager, and onDestroy must unregister from the same
        // one so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mChangeReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mChangeReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_tabs, container, false);
        // Final so that the adapter below can use it; the tab count is fixed for the life of this
        // view.
        final FavoriteEntity[] tabs = mEntity.getEntitiesList();
        ViewPager pager = (ViewPager) view.findViewById(R.id.favorites_pager);
        // The child fragment manager keeps the tab fragments tied to this fragment. getItem is
        // asked only for pages that the manager does not already hold.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position].getFragment();
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabs[position].getTitle();
            }
        });
        // With a single tab the strip is hidden, and only the list is shown.
        view.findViewById(R.id.favorites_tabs).setVisibility(tabs.length > 1 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mEntity != null)
            outState.putSerializable("mEntity", mEntity);
    }
}
