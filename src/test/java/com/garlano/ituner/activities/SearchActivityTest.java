/*
 * Exercises SearchActivity through the search view in its toolbar menu. setUp picks the first
 * radio of the country that ListScreens reports, builds the activity, idles the main looper, and
 * takes the search item's action view. The tests then type that radio's name and tap its row in
 * the results, clear the query, or check up navigation. The list helpers and the polling waitFor
 * come from ListScreens.
 */
package com.garlano.ituner.activities;

import static com.garlano.ituner.navigation.ListScreens.list;
import static com.garlano.ituner.navigation.ListScreens.rows;
import static com.garlano.ituner.navigation.ListScreens.tap;
import static com.garlano.ituner.navigation.ListScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.NavUtils;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.navigation.ListScreens;
import com.garlano.itunerlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private SearchActivity mActivity;
    private SearchView mSearchView;
    private RadioObject mRadio;

    @Before
    public void setUp() {
        // A real radio's name is used as the query, so once results load the list must contain
        // that same radio.
        mRadio = RadioObject.getAllForCountry(ListScreens.country()).get(0);
        mActivity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The toolbar's menu is read only after idling, so any work the activity posted during
        // setup has run.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        mSearchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    @Test
    public void typingAQueryListsTheRadioAndATapClosesTheScreen() {
        // false leaves the query unsubmitted, so the results come from typing alone.
        mSearchView.setQuery(mRadio.mName, false);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.container).getVisibility());
        waitFor(() -> rows(list(mActivity)).contains(mRadio));

        // Tapping the radio's own row is expected to pick it and finish the screen.
        tap(list(mActivity), rows(list(mActivity)).indexOf(mRadio));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void theClearButtonEmptiesTheQueryAndHidesTheResults() {
        mSearchView.setQuery(mRadio.mName, false);
        View clear = mActivity.findViewById(R.id.search_close_btn);
        assertEquals(View.VISIBLE, clear.getVisibility());

        // Clearing must empty the query, hide the results container and show the empty-search
        // background.
        clear.performClick();
        assertEquals("", mSearchView.getQuery().toString());
        assertEquals(View.GONE, mActivity.findViewById(R.id.container).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.search_background).getVisibility());
    }

    @Test
    public void upGoesToThePhoneMainScreen() {
        assertEquals(DrawerMainActivity.class.getName(), NavUtils.getParentActivityIntent(mActivity).getComponent().getClassName());
        // true means the activity handles home itself, as up toward the parent checked above.
        assertTrue(mActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }
}
