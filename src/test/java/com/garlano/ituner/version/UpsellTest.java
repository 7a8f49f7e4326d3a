/*
 * Checks that the ad settings fetched from the local server at app startup let the conversion
 * dialog appear once enough play time is stored, and that pressing its buy button leaves the
 * version free. The server is started once for the class. The test then polls, running the main
 * looper each round, until the settings have arrived and a dialog exists.
 */
package com.garlano.ituner.version;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The ad settings that MyApplication asks the backend for at its creation bring the upsell. A class of its own: the
 * app's singletons are made once per JVM, at the first creation of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class UpsellTest {

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
    }

    @Test
    public void serverSettingsShowTheUpsellWhoseBuyButtonEndsUnpaid() throws Exception {
        // A played time of 100 * 3600 = 360000 is stored up front, so the dialog is not held back
        // for too little play.
        Preferences.setLongSetting(R.string.pref_key_other_played_time, 100 * 3600);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager.getInstance().init(activity);
        AlertDialog dialog = null;
        // Polls at most 100 times, 50 ms apart (about 5 s). Each round runs the main looper so the
        // server's reply can be handled, then asks for the dialog again. The loop stops as soon as
        // ShadowAlertDialog has recorded one.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            VersionManager.getInstance().showConversionDialog(activity, true);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        // Clicking buy starts a purchase that never completes here, so isFree must still read true
        // afterwards.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VersionManager.getInstance().isFree());
    }
}
