/*
 * Exercises the static queries of the model classes on the database that initializeDatabase
 * installs before every test. The tests cover browsing by country, state, city and genre, text
 * search ordering, and upgrades to a newer database version that must keep user rows. They also
 * check that removing a recent entry deletes its base row only when nothing else refers to it.
 * Every assertion depends on the fixed ids and names in that installed data.
 */
package com.garlano.ituner.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.CityObject;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.data.objects.GenreObject;
import com.garlano.ituner.data.objects.MusicObject;
import com.garlano.ituner.data.objects.PodcastEpisodeRemoteObject;
import com.garlano.ituner.data.objects.PodcastObject;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.SettingObject;
import com.garlano.ituner.data.objects.StateObject;
import com.garlano.ituner.data.objects.StreamObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The bundled catalogue through the app's own queries. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Before
    public void install() {
        // Reinstalls the database so each test starts from the same rows, whatever the previous
        // test changed.
        MyApplication.getInstance().initializeDatabase();
    }

    /**
     * Keeps list order, so comparing toString output checks the order of results as well as their
     * content.
     */
    private static List<Long> ids(List<RadioObject> radios) {
        List<Long> ids = new ArrayList<>();
        for (RadioObject r : radios) {
            ids.add(r.mId);
        }
        return ids;
    }

    @Test
    public void browsesByCountryStateCityAndGenreWithoutHiddenRadios() {
        CountryObject us = CountryObject.get("us");
        assertEquals(5, CountryObject.getAll().size());
        // This is not id order. It matches the order in which these four radios appear in the rank
        // list that NearMeTest expects from getTopRadios: 101, 103, then 102, then 104.
        assertEquals("[101, 103, 102, 104]", ids(RadioObject.getAllForCountry(us)).toString());
        // The first state returned for the country is expected to be California.
        StateObject california = StateObject.getAllWithRadiosFromCountry(us).get(0);
        assertEquals("California", california.mName);
        assertEquals("[101, 102]", ids(RadioObject.getAllForState(california)).toString());
        assertEquals("[101]", ids(RadioObject.getAllForCity(CityObject.get(1))).toString());
        // the hidden rock radio 105 stays out of the genre lists
        GenreObject rock = GenreObject.get(1);
        assertEquals("[101, 202, 402]", ids(RadioObject.getAllForGenre(rock)).toString());
        // Narrowing the same genre to "us" leaves only 101 of the three.
        assertEquals("[101]", ids(RadioObject.getAllForGenreAndCountry(rock, us)).toString());
        // The first stream of radio 101 must resolve to an address on the local server.
        assertEquals("http://127.0.0.1:47810/stream/1011", StreamObject.getAllForRadio(101).get(0).deObfuscate());
    }

    @Test
    public void searchRanksByTextThenDefaultCountry() {
        // Both "jazz" hits match equally on text, so the default country decides their order. With
        // "es", 302 comes first. With "us", 102 does.
        Preferences.setStringSetting(R.string.pref_key_default_country, "es");
        assertEquals("[302, 102]", ids(RadioObject.searchForStringFTS("jazz")).toString());
        Preferences.setStringSetting(R.string.pref_key_default_country, "us");
        assertEquals("[102, 302]", ids(RadioObject.searchForStringFTS("jazz")).toString());
        // a name hit outweighs a search-terms hit
        assertEquals(202L, (long) ids(RadioObject.searchForStringFTS("indie")).get(0));
        // The plain search must match the accented two-word query and return only 301.
        assertEquals("[301]", ids(RadioObject.searchForString("pop música")).toString());
    }

    @Test
    public void newDatabaseVersionIsCopiedKeepingUserRows() throws Exception {
        // This user row has to survive the upgrade.
        UserSelectedEntitiesObject.createFavoriteRaw(101, UserSelectedEntitiesObject.TYPE_RADIO);
        // Storing an older version than the shipped one (1.10.8, as the next test shows) makes
        // initializeDatabase copy the new database in.
        SettingObject.setSetting("setting_key.database_version", "1.10.7");
        // The timestamp is set to 5000 so the copy can be seen replacing it with "1000" while the
        // favourite is kept.
        SettingObject.setSetting("setting_key.server_timestamp", "5000");
        // the next start of the app
        MyApplication.getInstance().onTerminate();
        MyApplication.getInstance().initializeDatabase();
        assertEquals("1000", SettingObject.getSetting("setting_key.server_timestamp"));
        assertEquals(1, UserSelectedEntitiesObject.getDao().queryForAll().size());
    }

    @Test
    public void newDatabaseVersionIsCopiedOverTheOpenDatabase() throws Exception {
        UserSelectedEntitiesObject.createFavoriteRaw(101, UserSelectedEntitiesObject.TYPE_RADIO);
        SettingObject.setSetting("setting_key.database_version", "1.10.7");
        // the splash runs again in the same process, on the database it left open in WAL mode
        MyApplication.getInstance().initializeDatabase();
        assertEquals("1.10.8", SettingObject.getSetting("setting_key.database_version"));
        assertEquals(1, UserSelectedEntitiesObject.getDao().queryForAll().size());
    }

    @Test
    public void removingAListEntryDropsTheBaseRowOnlyWhenNothingElseUsesIt() throws Exception {
        MyApplication app = MyApplication.getInstance();
        MusicObject song = new MusicObject();
        song.mId = 9001;
        song.mName = "Song";
        // The song exists only through this recent entry, so deleting that entry must remove the
        // MusicObject row too.
        UserSelectedEntitiesObject.createRecent(app, song);
        UserSelectedEntitiesObject.deleteRecent(app, song);
        assertNull(MusicObject.get(9001));
        // an episode played from a favourite podcast
        PodcastObject podcast = new PodcastObject();
        podcast.mId = 9002;
        podcast.mName = "Cast";
        PodcastEpisodeRemoteObject episode = new PodcastEpisodeRemoteObject();
        episode.setPodcast(podcast);
        // The favourite on the episode is a second use of the podcast, so deleting the recent
        // entry must leave the podcast row in place.
        UserSelectedEntitiesObject.createFavorite(app, episode);
        UserSelectedEntitiesObject.createRecent(app, episode);
        UserSelectedEntitiesObject.deleteRecent(app, episode);
        assertEquals("Cast", PodcastObject.get(9002).mName);
    }
}
