/*
 * Runs the app's API calls and sync service against LocalServer on a freshly installed database,
 * then checks what they leave behind in the model tables, settings and preferences. Every test
 * begins in start(), so each one sees the same catalogue with the server timestamp setting at
 * "1000". The API reports results through listener callbacks on the main looper, which Robolectric
 * keeps paused. waitFor therefore idles that looper while polling a condition, and both the login
 * step and the service run depend on it.
 */
package com.garlano.ituner.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.api.API;
import com.garlano.ituner.data.api.APISyncService;
import com.garlano.ituner.data.objects.AppSearchEventsObject;
import com.garlano.ituner.data.objects.CityObject;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.OperationObject;
import com.garlano.ituner.data.objects.SettingObject;
import com.garlano.ituner.data.objects.StreamObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/** The backend jobs against the local server. */
@RunWith(RobolectricTestRunner.class)
public class BackendSyncTest {

    /**
     * Runs before each test. The server has to be up before any API call, and reinstalling the
     * database undoes rows that earlier tests added or removed.
     */
    @Before
    public void start() throws Exception {
        LocalServer.start();
        MyApplication.getInstance().initializeDatabase();
    }

    /**
     * Asks for favourites with a token the server has never issued and blocks until one of the
     * listener methods has run. It returns "ok" or "error" according to which method fired.
     */
    private static String awaitFavorites() throws InterruptedException {
        // A one-element array holds the result because the anonymous listener cannot assign to a
        // local variable of this method.
        final String[] outcome = {null};
        API.APIRequestFinishedListener listener = new API.APIRequestFinishedListener() {
            @Override
            public void onSuccess() {
                outcome[0] = "ok";
            }

            @Override
            public void onError(String errorMessage) {
                outcome[0] = "error";
            }
        };
        API.getFavorites(MyApplication.getInstance(), "unknown-token", listener);
        waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    /**
     * Polls up to 500 times, 20 ms apart, which is roughly 10 s of sleeping. The final assertTrue
     * fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Without idling, callbacks posted to the paused main looper would never run and every
            // wait would time out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void catalogueUpdateAddsAndRemovesRadiosOnce() throws Exception {
        // The favourite on radio 402 is created raw so the test can watch it disappear when the
        // update drops that radio.
        UserSelectedEntitiesObject.createFavoriteRaw(402, UserSelectedEntitiesObject.TYPE_RADIO);
        // The second argument is 1000, the same server timestamp the freshly installed database
        // holds. The third argument is the current time in seconds.
        API.updateRadios(MyApplication.getInstance(), 1000, System.currentTimeMillis() / 1000);
        assertEquals("2000", SettingObject.getSetting("setting_key.server_timestamp"));
        // idsOf keeps the list's order, so the string comparison checks order as well as
        // membership.
        assertEquals("[102, 106]", String.valueOf(idsOf(RadioObject.getAllForCity(CityObject.get(2)))));
        // the server disabled 402: its links and the user's favourite go with it
        assertNull(RadioObject.get(402));
        assertTrue(StreamObject.getAllForRadio(402).isEmpty());
        assertEquals(0, UserSelectedEntitiesObject.getDao().countOf());
        // FTS results are ordered partly by the default country, so fixing it to "us" makes the
        // first hit predictable.
        Preferences.setStringSetting(R.string.pref_key_default_country, "us");
        assertEquals(106L, RadioObject.searchForStringFTS("golden").get(0).mId);
        // links of a radio that stays are replaced, not added to
        API.updateRadios(MyApplication.getInstance(), 1000, System.currentTimeMillis() / 1000);
        // A second identical update must still leave exactly one radio in city 1, so repeating an
        // update does not duplicate rows.
        assertEquals(1, RadioObject.getAllForCity(CityObject.get(1)).size());
    }

    /** The sync service as MyApplication.startUpdateService starts it. */
    @Test
    public void syncServiceRegistersPushesUploadsThenUpdatesTheCatalogueAndStops() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // a favourite queued while logged out, then a login and a search to report
        UserSelectedEntitiesObject.createFavorite(app, RadioObject.get(101));
        String[] token = {null};
        // A nanoTime-based address is unique on every run, so registration never collides with an
        // earlier account on the shared server. The success listener stores the bearer token, and
        // no error listener is given.
        API.registerUserWithEmail(app, "sync" + System.nanoTime() + "@example.com", "secret1", r -> token[0] = r.optString("bearerToken"), null);
        waitFor(() -> token[0] != null);
        LoginUtils.setUserToken(app, token[0]);
        AppSearchEventsObject.registerSearchEvent(app, "jazz");
        // Exactly one operation is pending before the service runs, and the service must leave
        // none.
        assertEquals(1, OperationObject.getDao().countOf());

        // Robolectric only records the intent that startUpdateService sends. The next line builds
        // the service from that same intent and drives create and startCommand by hand.
        app.startUpdateService();
        ServiceController<APISyncService> service = Robolectric.buildService(APISyncService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Both timestamps default to 0, so a positive value for each shows that both uploads have
        // finished.
        waitFor(() -> Preferences.getLongSetting(R.string.pref_key_other_playback_events_last_sync_timestamp, 0) > 0
                && Preferences.getLongSetting(R.string.pref_key_other_operations_last_sync_timestamp, 0) > 0);
        assertFalse(Preferences.getStringSetting(R.string.pref_key_other_device_token).isEmpty());
        assertTrue(Preferences.getStringSetting(R.string.pref_key_push_token).startsWith("gcm-"));
        assertEquals(0, OperationObject.getDao().countOf());
        assertTrue(AppSearchEventsObject.getAll().isEmpty());
        // the catalogue waits 20 s
        assertEquals("1000", SettingObject.getSetting("setting_key.server_timestamp"));
        // The timestamp still reads "1000" until the delayed catalogue step runs. Advancing the
        // looper clock by 20 s lets that step fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The service stops itself once the catalogue step is done, so waiting for that is what
        // makes the next assertion meaningful.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("2000", SettingObject.getSetting("setting_key.server_timestamp"));
    }

    @Test
    public void favoritesOfAnUnknownUserAreRefused() throws Exception {
        assertEquals("error", awaitFavorites());
    }

    /**
     * Collects the ids in list order so the result's toString can be compared directly.
     */
    private static java.util.List<Long> idsOf(java.util.List<RadioObject> radios) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (RadioObject r : radios) {
            ids.add(r.mId);
        }
        return ids;
    }
}
