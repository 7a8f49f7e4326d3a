/*
 * Checks the long-time-no-see reminder, the daily alarm behind it, and the upsell when the server
 * sends a show_every of zero. awayFor fakes the stored start and leave times, then calls the
 * receiver directly, so the reminder tests can read the notification manager's state straight
 * after. The zero-interval test reaches the private settings listener by reflection and hands it a
 * JSON reply instead of waiting for the server.
 */
package com.garlano.ituner.version;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

    /**
     * Backdates the last leave by the given number of days, with the last start 600 s earlier,
     * then runs onReceive as the alarm would. For example, 8 days gives left = now - 691200.
     */
    private NotificationManager awayFor(long days) {
        Context context = RuntimeEnvironment.getApplication();
        long left = Utils.getCurrentTimeInSeconds() - days * 24 * 3600;
        Preferences.setLongSetting(R.string.pref_key_other_last_started_app_at, left - 600);
        Preferences.setLongSetting(R.string.pref_key_other_last_left_app_at, left);
        new LongTimeNoSeeReceiver().onReceive(context, new Intent(context, LongTimeNoSeeReceiver.class));
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void reminderAfterAWeekAwayOpensTheMainScreen() {
        NotificationManager notifications = awayFor(8);
        // Both reminder tests look the notification up under id 10.
        assertNotNull(shadowOf(notifications).getNotification(10));
        // The tap target is read from the intent saved in the notification's content
        // PendingIntent.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(10).contentIntent).getSavedIntent();
        assertEquals("com.garlano.ituner.activities.DrawerMainActivity", tap.getComponent().getClassName());
    }

    @Test
    public void noReminderWithinAWeek() {
        // Six days away is under a week, so nothing is posted under id 10.
        assertNull(shadowOf(awayFor(6)).getNotification(10));
    }

    @Test
    public void dailyReminderAlarmIsSet() {
        Context context = RuntimeEnvironment.getApplication();
        // The test schedules nothing itself, so any alarm repeating every INTERVAL_DAY must come
        // from the app's own startup.
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        org.junit.Assert.assertTrue(shadowOf(alarms).getScheduledAlarms().stream()
                .anyMatch(alarm -> alarm.interval == android.app.AlarmManager.INTERVAL_DAY));
    }

    @Test
    public void serverShowEveryOfZeroStillShowsTheUpsell() throws Exception {
        VersionManager manager = VersionManager.getInstance();
        // Tasks already posted at startup run first, so the hand-made reply below is the last one
        // the manager sees.
        shadowOf(Looper.getMainLooper()).idle();
        Field listener = VersionManager.class.getDeclaredField("mAdSettingsRetrievedListener");
        listener.setAccessible(true);
        ((VersionManager.AdSettingsRetrievedListener) listener.get(manager))
                .onAdSettingsRetrieved(new JSONObject().put("show_every", 0).put("should_show_dialog", true));
        Preferences.setLongSetting(R.string.pref_key_other_played_time, 100 * 3600);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The played time stored on the previous line meets the play requirement, so only
        // show_every of zero can keep the dialog away.
        manager.showConversionDialog(activity, false);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
