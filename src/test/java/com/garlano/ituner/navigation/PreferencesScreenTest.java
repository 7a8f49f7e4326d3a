/*
 * Tests the settings screen shown through PreferencesEntity. setUp creates one favourite radio
 * from ListScreens.country so the alarm-radio choice has something to offer. click calls
 * onPreferenceTreeClick, as a tap on that preference would. armedDays reads Robolectric's
 * scheduled alarms, keeps only those aimed at AlarmScheduler and returns their weekdays sorted.
 * Tests cover the alarm-radio list, the suggestion form, alarm scheduling from the time and days
 * preferences, and switching between login and logout.
 */
package com.garlano.ituner.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.garlano.ituner.activities.SuggestRadioActivity;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.navigation.entities.PreferencesEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.AlarmScheduler;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {

    private AppCompatActivity mActivity;
    /**
     * Set by open(), so click and the findPreference calls need open() to run first.
     */
    private PreferenceFragmentCompat mFragment;

    @Before
    public void setUp() {
        // Called before the activity is built; it also initialises the database that the favourite
        // below is read from.
        CountryObject country = ListScreens.country();
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        UserSelectedEntitiesObject.createFavorite(mActivity, RadioObject.getAllForCountry(country).get(0));
    }

    private void open() {
        mFragment = (PreferenceFragmentCompat) ListScreens.show(mActivity, new PreferencesEntity(mActivity, android.R.id.content));
    }

    /**
     * key is a string resource id, turned into the preference key before the lookup.
     */
    private void click(int key) {
        mFragment.onPreferenceTreeClick(mFragment.findPreference(mActivity.getString(key)));
    }

    /** Weekdays of the armed alarm-clock alarms (the app's start arms other alarms of its own), each checked for 07:30 ahead. */
    private String armedDays() {
        List<Integer> days = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms whose intent does not target AlarmScheduler are skipped.
            if (!new ComponentName(mActivity, AlarmScheduler.class).equals(shadowOf(alarm.operation).getSavedIntent().getComponent()))
                continue;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // Each kept alarm must be in the future and at 7 * 60 + 30 = 450 minutes after
            // midnight.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
            days.add(at.get(Calendar.DAY_OF_WEEK));
        }
        Collections.sort(days);
        // Days are Calendar.DAY_OF_WEEK values, where Sunday is 1, so Monday and Tuesday give "[2,
        // 3]".
        return days.toString();
    }

    @Test
    public void settingsOfferTheFavouriteRadiosForTheAlarmAndKeepAChange() {
        open();
        ListPreference alarmRadio = (ListPreference) mFragment.findPreference(mActivity.getString(R.string.pref_key_alarm_radio));
        // With one favourite created in setUp, the list offers two values.
        assertEquals(2, alarmRadio.getEntryValues().length);
        alarmRadio.setValue(alarmRadio.getEntryValues()[1].toString());
        // Setting the value must store it in the shared preferences read by Preferences. The "0"
        // is only the default used when nothing is stored.
        assertEquals(alarmRadio.getEntryValues()[1], Preferences.getStringSetting(R.string.pref_key_alarm_radio, "0"));
    }

    @Test
    public void suggestEntryOpensTheSuggestionForm() {
        open();
        click(R.string.pref_key_suggest_radio);
        // Clicking the entry must start SuggestRadioActivity, as seen by Robolectric's record of
        // started activities.
        assertEquals(SuggestRadioActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingAlarmDaysArmsOneWeeklyAlarmPerDayAndOffCancelsThem() {
        open();
        // The preferences are written directly, not through the screen. armedDays is read right
        // after commit with no looper idle, so the alarms must already be rescheduled when commit
        // returns.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putString(mActivity.getString(R.string.pref_key_alarm_time), "07:30")
                .putString(mActivity.getString(R.string.pref_key_alarm_days), "23456").commit();
        // "23456" must give one alarm on each of Calendar days 2 to 6, Monday to Friday, each at
        // 07:30.
        assertEquals("[2, 3, 4, 5, 6]", armedDays());

        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putString(mActivity.getString(R.string.pref_key_alarm_days), "0").commit();
        // Setting the days to "0" must cancel every AlarmScheduler alarm.
        assertEquals("[]", armedDays());
    }

    @Test
    public void loginEntryLogsOutALoggedInUser() {
        // A stored token and user name make the user count as logged in, so the entry shows the
        // logout title.
        Preferences.setStringSetting(R.string.pref_key_other_login_user_token, "token");
        Preferences.setStringSetting(R.string.pref_key_other_login_user_name, "Ann");
        open();
        assertEquals(mActivity.getString(R.string.trans_prefs_logout), mFragment.findPreference(mActivity.getString(R.string.pref_key_login)).getTitle());

        click(R.string.pref_key_login);
        // One click on the login entry logs the user out and turns its title back to the login
        // text.
        assertFalse(LoginUtils.isLogged());
        assertEquals(mActivity.getString(R.string.trans_prefs_login), mFragment.findPreference(mActivity.getString(R.string.pref_key_login)).getTitle());
    }
}
