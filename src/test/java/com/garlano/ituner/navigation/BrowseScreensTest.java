/*
 * Robolectric tests that walk the browse screens as a user would. Each test builds a navigation
 * entity and shows it in a plain AppCompatActivity with ListScreens.show. It then reads the
 * visible rows with list and rows, and moves to the next screen with tap. Expected rows come from
 * the same data-object queries the screens draw on, such as
 * GenreObject.getAllWithRadiosFromCountry and RadioObject.getAllForGenreAndCountry. So the tests
 * check how entities are wired and ordered, not fixed catalogue contents. Other tests cover entity
 * serialization, the chaining of playables and the bundled-music toggle.
 */
package com.garlano.ituner.navigation;

import static com.garlano.ituner.navigation.ListScreens.list;
import static com.garlano.ituner.navigation.ListScreens.rows;
import static com.garlano.ituner.navigation.ListScreens.show;
import static com.garlano.ituner.navigation.ListScreens.tap;
import static com.garlano.ituner.navigation.ListScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.BundledMusic;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.data.objects.GenreObject;
import com.garlano.ituner.data.objects.MusicObject;
import com.garlano.ituner.data.objects.PodcastObject;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.navigation.entities.BundledMusicEntity;
import com.garlano.ituner.navigation.entities.CountryEntity;
import com.garlano.ituner.navigation.entities.NavigationEntityItem;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.navigation.entities.RadiosMenuEntity;
import com.garlano.ituner.navigation.entities.TopsEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseScreensTest {

    /**
     * Hosts every fragment the tests show; android.R.id.content is passed to each entity as its
     * container id.
     */
    private AppCompatActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The local server is started before the activity is built, so it is already running when
        // the first screen loads its rows.
        LocalServer.start();
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // As the splash screen does at start.
        MyApplication.getInstance().initializeDatabase();
    }

    /**
     * Keeps the order of the items, so comparing two title lists also checks row order.
     * getTitle(false) is used on both sides: the screen rows and the query results.
     */
    private static List<String> titles(List<NavigationEntityItem> items) {
        List<String> titles = new ArrayList<>();
        for (NavigationEntityItem item : items)
            titles.add(item.getTitle(false).toString());
        return titles;
    }

    /**
     * Reads the title of the screen shown now; it expects the current layout to hold a
     * tv_list_title view.
     */
    private String listTitle() {
        return ((TextView) mActivity.findViewById(R.id.tv_list_title)).getText().toString();
    }

    @Test
    public void radiosMenuLeadsToTheCountrysGenresAndThenToTheirRadios() {
        CountryObject country = ListScreens.country();
        RadiosMenuEntity menu = new RadiosMenuEntity(mActivity, android.R.id.content);
        // With no country set, the menu would be the global one without "By genre", as the
        // country-picker test shows; setting the country here brings that entry in.
        menu.setFilters(null, country);
        show(mActivity, menu);
        List<String> entries = titles(rows(list(mActivity)));
        // Only the first and last entries are pinned, so entries can be added between them without
        // breaking this test.
        assertEquals("Most popular", entries.get(0));
        assertEquals("Near me", entries.get(entries.size() - 1));

        // Rows are picked by title rather than by a fixed index, so reordering the middle of the
        // menu keeps this test valid.
        tap(list(mActivity), entries.indexOf("By genre"));
        List<GenreObject> genres = GenreObject.getAllWithRadiosFromCountry(country);
        // The genre screen must list exactly the genres that have radios in the country, in the
        // order the query returns them.
        assertEquals(titles(new ArrayList<NavigationEntityItem>(genres)), titles(rows(list(mActivity))));

        tap(list(mActivity), 0);
        // The radio list title joins the genre and country names with " - ", for example a genre
        // named G in country C gives "G - C".
        assertEquals(genres.get(0).mName + " - " + country.mName, listTitle());
        List<RadioObject> radios = RadioObject.getAllForGenreAndCountry(genres.get(0), country);
        assertEquals(titles(new ArrayList<NavigationEntityItem>(radios)), titles(rows(list(mActivity))));
    }

    @Test
    public void theListFilterFindsARadioWithStreamMetadataByTheStartOfItsName() {
        RadiosMenuEntity menu = new RadiosMenuEntity(mActivity, android.R.id.content);
        menu.setFilters(null, ListScreens.country());
        show(mActivity, menu);
        // Opens the "Most popular" list, which is where the filter field is typed into.
        tap(list(mActivity), titles(rows(list(mActivity))).indexOf("Most popular"));
        ((EditText) mActivity.findViewById(R.id.et_search)).setText("bay");
        // The filter applies asynchronously, so the test polls until only one row is left instead
        // of reading the list at once.
        waitFor(() -> rows(list(mActivity)).size() == 1);
        // The match is read with getTitle(true), unlike the false used by titles(), and must equal
        // the full radio name.
        assertEquals("Bay Jazz FM", rows(list(mActivity)).get(0).getTitle(true).toString());
    }

    @Test
    public void aCountryPickedFromTheMenuGivesItsOwnMenuWithoutTheCountryPicker() {
        CountryObject country = ListScreens.country();
        // No filters are set here, so this is the menu shown before any country is chosen.
        show(mActivity, new RadiosMenuEntity(mActivity, android.R.id.content));
        List<String> entries = titles(rows(list(mActivity)));
        assertFalse(entries.contains("By genre"));

        tap(list(mActivity), entries.indexOf("By country"));
        List<NavigationEntityItem> countries = rows(list(mActivity));
        // The country picker has one row for each CountryObject.getAll() entry, with none left out
        // or doubled.
        assertEquals(CountryObject.getAll().size(), countries.size());

        tap(list(mActivity), titles(countries).indexOf(country.mName));
        // Picking a country opens a menu titled "Radios in " plus the country name. That menu has
        // "By genre" and no "By country" entry, since its country is already fixed.
        assertEquals("Radios in " + country.mName, listTitle());
        entries = titles(rows(list(mActivity)));
        assertTrue(entries.contains("By genre"));
        assertFalse(entries.contains("By country"));
    }

    @Test
    public void countryListUsesTheFlagOfEachCountry() {
        show(mActivity, new CountryEntity(mActivity, android.R.id.content));
        List<NavigationEntityItem> countries = rows(list(mActivity));
        assertFalse(countries.isEmpty());
        // getIdentifier returns 0 when no resource matches, so each country's getImageURL must
        // resolve, as a full resource name, to a resource in the app package.
        for (NavigationEntityItem country : countries)
            assertTrue(mActivity.getResources().getIdentifier(country.getImageURL(), null, mActivity.getPackageName()) != 0);
    }

    @Test
    public void podcastsOfTheCountryOpenTheirEpisodes() {
        // Uses the preferred default country rather than ListScreens.country(), so the podcast
        // list follows the user's setting.
        CountryObject country = Preferences.getDefaultCountry();
        PodcastEntity podcasts = new PodcastEntity(mActivity, android.R.id.content);
        // The episodes entity is linked as the next entity, so tapping a podcast row shows its
        // episodes.
        podcasts.setNextEntity(new PodcastEpisodeEntity(mActivity, android.R.id.content));
        podcasts.setFilters(null, country);
        show(mActivity, podcasts);
        assertEquals("Podcasts in " + country.mName, listTitle());
        List<NavigationEntityItem> shows = rows(list(mActivity));
        assertFalse(shows.isEmpty());

        tap(list(mActivity), 0);
        // The episodes screen is titled with the name of the tapped PodcastObject, read from the
        // row list taken before the tap.
        assertEquals(((PodcastObject) shows.get(0)).mName, listTitle());
        assertFalse(rows(list(mActivity)).isEmpty());
    }

    @Test
    public void aRestoredPodcastListHasNoContextAndLoadsNothingInsteadOfFailing() throws Exception {
        PodcastEntity podcasts = new PodcastEntity(mActivity, android.R.id.content);
        podcasts.setFilters(null, Preferences.getDefaultCountry());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The entity goes through a full Java serialization round trip in memory. The test then
        // requires the restored copy to return null from getEntityItems rather than throw.
        new ObjectOutputStream(bytes).writeObject(podcasts);
        PodcastEntity restored = (PodcastEntity) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertNull(restored.getEntityItems(null));
    }

    @Test
    public void topSongsOfTheCountryAreChainedBothWays() {
        CountryObject country = Preferences.getDefaultCountry();
        TopsEntity tops = new TopsEntity(mActivity, android.R.id.content);
        tops.setFilters(null, country);
        show(mActivity, tops);
        assertEquals("Top songs in " + country.mName, listTitle());
        List<NavigationEntityItem> songs = rows(list(mActivity));
        // The list must hold at least two songs. rows returns the adapter's own objects, so
        // assertSame checks that the items on screen are linked to each other, not to copies.
        MusicObject first = (MusicObject) songs.get(0), second = (MusicObject) songs.get(1);
        assertSame(second, first.getNextPlayable());
        assertSame(first, second.getPreviousPlayable());
    }

    @Test
    public void aBundledSongToggledOffAndOnTellsTheUserAndKeepsTheChain() {
        show(mActivity, new BundledMusicEntity(mActivity, android.R.id.content));
        ListView list = list(mActivity);
        List<NavigationEntityItem> songs = rows(list);
        BundledMusic first = (BundledMusic) songs.get(0);
        // The bundled songs are chained as well: the second song's previous playable is the first
        // row object itself.
        assertSame(first, ((BundledMusic) songs.get(1)).getPreviousPlayable());

        // getView at getHeaderViewsCount builds the view of the first song row, skipping the
        // filter header. Its toggle is clicked directly because the view is not attached to the
        // list.
        ToggleButton toggle = list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.toggle);
        toggle.performClick();
        // Idling the main looper runs the work the click posted, including the toast, before the
        // state and message are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(first.isEnabled());
        assertEquals(mActivity.getString(R.string.trans_bundled_music_song_disabled, first.getTitle(true)), ShadowToast.getTextOfLatestToast());
        // A second click turns the same song back on and must give the matching "enabled" toast
        // with the song title.
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(first.isEnabled());
        assertEquals(mActivity.getString(R.string.trans_bundled_music_song_enabled, first.getTitle(true)), ShadowToast.getTextOfLatestToast());
    }
}
