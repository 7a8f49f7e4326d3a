/*
 * Checks the "near me" and "most popular" radio lists on the installed database. The near-me test
 * feeds a simulated network location through Robolectric's LocationManager shadow, then checks the
 * distance order of getClosest, the subtitle of the nearest radio and the default country that the
 * location sets.
 */
package com.garlano.ituner.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.preference.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** "Near me" and "most popular" lists, with the fix the location manager got from the device. */
@RunWith(RobolectricTestRunner.class)
public class NearMeTest {

    /**
     * Returns the ids as a string in list order, so each assertion checks order as well as
     * content.
     */
    private static String ids(List<RadioObject> radios) {
        List<Long> ids = new ArrayList<>();
        for (RadioObject r : radios) {
            ids.add(r.mId);
        }
        return ids.toString();
    }

    @Test
    public void nearMeRanksRadiosByTheirCitysDistanceAndSetsTheDefaultCountry() {
        MyApplication app = MyApplication.getInstance();
        app.initializeDatabase();
        // MyApplication.onCreate started the location manager; it connects on the main thread
        shadowOf(Looper.getMainLooper()).idle();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(53.40);
        here.setLongitude(-2.30);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The simulated fix is delivered through the main looper, so idling again lets the app
        // receive it before the queries run.
        shadowOf(Looper.getMainLooper()).idle();

        List<RadioObject> near = RadioObject.getClosest(2);
        // With the device at latitude 53.40, longitude -2.30, radio 202 ranks before 201, and the
        // fix also makes "gb" the default country.
        assertEquals("[202, 201]", ids(near));
        assertEquals("Manchester - 104.2", near.get(0).getSubTitle(false).toString());
        assertEquals("gb", Preferences.getDefaultCountryCode());
    }

    @Test
    public void mostPopularListsVisibleRadiosByRank() {
        // Reinstalls the database so the rank order comes from unchanged rows.
        MyApplication.getInstance().initializeDatabase();
        // radio 105 (rank 9) is hidden
        assertEquals("[101, 103, 201, 301, 102, 202, 203, 104, 302, 401]", ids(RadioObject.getTopRadios(10)));
    }
}
