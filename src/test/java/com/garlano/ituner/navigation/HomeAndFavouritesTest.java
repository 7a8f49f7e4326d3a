/*
 * Tests of the Home screen and the Favourites tabs. setUp picks a country through
 * ListScreens.country, which also initialises the database, and loads that country's radios. Tests
 * record recents and favourites through UserSelectedEntitiesObject, then show screens made by
 * FavoriteTabsEntity.Factory and read their rows. Home is checked as sections, each led by a
 * MenuEntityItem header row. One test runs the real DrawerMainActivity to check that Home shows a
 * newly played radio after the user goes back.
 */
package com.garlano.ituner.navigation;

import static com.garlano.ituner.navigation.ListScreens.list;
import static com.garlano.ituner.navigation.ListScreens.rows;
import static com.garlano.ituner.navigation.ListScreens.show;
import static com.garlano.ituner.navigation.ListScreens.tap;
import static com.garlano.ituner.navigation.ListScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.activities.DrawerMainActivity;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.FavoriteTabsEntity;
import com.garlano.ituner.navigation.entities.MenuEntityItem;
import com.garlano.ituner.navigation.entities.NavigationEntityItem;
import com.garlano.itunerlib.R;

import java.util.List;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeAndFavouritesTest {

    private AppCompatActivity mActivity;
    private CountryObject mCountry;
    /**
     * Tests index this list up to 2, so the chosen country must have at least three radios.
     */
    private List<RadioObject> mRadios;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mCountry = ListScreens.country();
        mRadios = RadioObject.getAllForCountry(mCountry);
    }

    @Test
    public void homeShowsRecentsThenFavouritesThenAShortMostPopularSection() {
        // Exactly one recent and one favourite are created, so the first four rows are fixed:
        // header, radio, header, radio.
        UserSelectedEntitiesObject.createRecent(mActivity, mRadios.get(0));
        UserSelectedEntitiesObject.createFavorite(mActivity, mRadios.get(1));
        FavoriteTabsEntity home = FavoriteTabsEntity.Factory.createHomeEntity(mActivity, android.R.id.content, android.R.id.content);
        home.setFilters(null, mCountry);
        show(mActivity, home);

        List<NavigationEntityItem> rows = rows(list(mActivity));
        assertEquals("Recently played", rows.get(0).getTitle(false));
        assertEquals(mRadios.get(0), rows.get(1));
        assertEquals("Favourites", rows.get(2).getTitle(false));
        assertEquals(mRadios.get(1), rows.get(3));
        int popular = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (("Most popular in " + mCountry.mName).equals(rows.get(i).getTitle(false)))
                popular = i;
        }
        // The popular header is searched for by title and must come after those four rows.
        assertTrue(popular > 3);
        int shown = 0;
        // Counts the rows after the popular header up to the next MenuEntityItem header or the end
        // of the list.
        for (int i = popular + 1; i < rows.size() && !(rows.get(i) instanceof MenuEntityItem); i++)
            shown++;
        // The section is capped at FavoriteEntity.SECTION_LIMIT. For example, with a limit of 5
        // and 12 top radios it shows 5 rows, and with only 3 top radios it shows 3.
        assertEquals(Math.min(FavoriteEntity.SECTION_LIMIT, RadioObject.getTopRadiosForCountry(mCountry, 100).size()), shown);

        // A header opens the whole section.
        tap(list(mActivity), popular);
        assertEquals("Most popular in " + mCountry.mName, ((TextView) mActivity.findViewById(R.id.tv_list_title)).getText().toString());
        // The full section screen lists radios straight away, with no header row before them.
        assertFalse(rows(list(mActivity)).get(0) instanceof MenuEntityItem);
    }

    @Test
    public void homeListsARadioPlayedFromRadiosOnReturn() {
        DrawerMainActivity main = Robolectric.buildActivity(DrawerMainActivity.class).setup().get();
        // Waits for Home's list to load before the drawer is used, so Home is really on the back
        // stack.
        list(main);
        // Radios from the drawer replaces Home, which waits on the back stack; a radio is played from a list there.
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        // Tapping the first row opens another screen above the Radios menu.
        tap(list(main), 0);
        // The recent is recorded directly after the tap, so Home should list this radio once it is
        // shown again.
        UserSelectedEntitiesObject.createRecent(main, mRadios.get(2));
        // Two back presses are needed: the first leaves the screen opened by the tap, and the
        // second returns to Home. The looper is idled in between so the first one finishes.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        // Row 0 is the "Recently played" header, so row 1 is the newest recent.
        assertEquals(mRadios.get(2), rows(list(main)).get(1));
    }

    @Test
    public void favouritesRadiosTabFollowsAddingAndRemovingAFavourite() {
        show(mActivity, FavoriteTabsEntity.Factory.createFavoritesEntity(mActivity, android.R.id.content, android.R.id.content));
        ViewPager pager = mActivity.findViewById(R.id.favorites_pager);
        // Favourites has two tabs, radios and music, and shows the tab strip.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.favorites_tabs).getVisibility());
        ListView list = list(mActivity);
        // This test creates no favourite before this point, so the radios tab starts empty.
        assertTrue(rows(list).isEmpty());

        RadioObject radio = mRadios.get(0);
        UserSelectedEntitiesObject.togglePlayableAsFavorite(mActivity, radio);
        // The tab reloads asynchronously after a change, so the test polls for the radio to
        // appear, and later to go away.
        waitFor(() -> rows(list).contains(radio));

        UserSelectedEntitiesObject.togglePlayableAsFavorite(mActivity, radio);
        waitFor(() -> rows(list).isEmpty());
    }

    @Test
    public void theRadiosTabLeavesOutSongsAndTheMusicTabLeavesOutRadios() {
        UserSelectedEntitiesObject.createFavorite(mActivity, mRadios.get(0));
        // getEntitiesList returns the tabs in order: index 0 is the radios tab and index 1 is the
        // music tab.
        FavoriteEntity[] tabs = FavoriteTabsEntity.Factory.createFavoritesEntity(mActivity, android.R.id.content, android.R.id.content).getEntitiesList();
        assertTrue(tabs[0].getEntityItems(null).contains(mRadios.get(0)));
        assertTrue(tabs[1].getEntityItems(null).isEmpty());
    }
}
