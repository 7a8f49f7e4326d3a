package com.garlano.ituner.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.api.API;
import com.garlano.ituner.data.objects.CityObject;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.SettingObject;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;

/** The backend jobs against the local server. */
@RunWith(RobolectricTestRunner.class)
public class BackendSyncTest {

    @Before
    public void start() throws Exception {
        LocalServer.start();
        MyApplication.getInstance().initializeDatabase();
    }

    private static String await(final boolean favorites) throws InterruptedException {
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
        if (favorites) {
            API.getFavorites(MyApplication.getInstance(), "unknown-token", listener);
        } else {
            API.sendStatistics(MyApplication.getInstance(), listener);
        }
        for (int i = 0; i < 200 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return outcome[0];
    }

    @Test
    public void catalogueUpdateAddsAndRemovesRadiosOnce() {
        API.updateRadios(MyApplication.getInstance(), 1000, System.currentTimeMillis() / 1000);
        assertEquals("2000", SettingObject.getSetting("setting_key.server_timestamp"));
        assertEquals("[102, 106]", String.valueOf(idsOf(RadioObject.getAllForCity(CityObject.get(2)))));
        assertNull(RadioObject.get(402));
        Preferences.setStringSetting(R.string.pref_key_default_country, "us");
        assertEquals(106L, RadioObject.searchForStringFTS("golden").get(0).mId);
        // links of a radio that stays are replaced, not added to
        API.updateRadios(MyApplication.getInstance(), 1000, System.currentTimeMillis() / 1000);
        assertEquals(1, RadioObject.getAllForCity(CityObject.get(1)).size());
    }

    @Test
    public void deviceRegistersOnceAndStatisticsAreAccepted() throws Exception {
        API.registerDevice(MyApplication.getInstance());
        String token = Preferences.getStringSetting(R.string.pref_key_other_device_token);
        assertFalse(token.isEmpty());
        API.registerDevice(MyApplication.getInstance());
        assertEquals(token, Preferences.getStringSetting(R.string.pref_key_other_device_token));
        API.registerPushToken(MyApplication.getInstance());
        assertTrue(Preferences.getStringSetting(R.string.pref_key_push_token).startsWith("gcm-"));
        assertEquals("ok", await(false));
    }

    @Test
    public void favoritesOfAnUnknownUserAreRefused() throws Exception {
        assertEquals("error", await(true));
    }

    private static java.util.List<Long> idsOf(java.util.List<RadioObject> radios) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (RadioObject r : radios) {
            ids.add(r.mId);
        }
        return ids;
    }
}
