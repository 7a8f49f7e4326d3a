/*
 * Fills the settings screen from R.xml.preferences. It loads the country and alarm-radio choices
 * from the database, and handles the suggestion and login entries itself. While the screen is
 * resumed it listens to shared preference changes. A change to the alarm days or time calls
 * scheduleAlarms, which cancels the alarm of every weekday and arms one again for each chosen day.
 */
package com.garlano.ituner.navigation.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.garlano.ituner.activities.SuggestRadioActivity;
import com.garlano.ituner.data.objects.CountryObject;
import com.garlano.ituner.data.objects.Playable;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.AlarmScheduler;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The settings screen (R.xml.preferences). Besides the stored values it opens the radio
 * suggestion form, logs in or out, and arms the weekly alarms that AlarmScheduler then repeats.
 */
public class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // The country and alarm radio choices come from the database.
        ListPreference countries = (ListPreference) findPreference(getString(R.string.pref_key_default_country));
        // Country names and codes are collected in step, so entry i and value i always describe
        // the same country.
        List<CountryObject> countryList = CountryObject.getAll();
        // If the preference or the list is missing, the XML entries are left as they are.
        if (countries != null && countryList != null) {
            List<String> names = new ArrayList<String>(), codes = new ArrayList<String>();
            for (CountryObject country : countryList) {
                names.add(country.mName);
                codes.add(country.mCode);
            }
            setEntries(countries, names, codes);
        }

        ListPreference alarmRadio = (ListPreference) findPreference(getString(R.string.pref_key_alarm_radio));
        if (alarmRadio != null) {
            List<String> names = new ArrayList<String>(), ids = new ArrayList<String>();
            names.add(getString(R.string.trans_prefs_alarm_last_radio));
            // "0" stands for the first entry, which uses the last radio; the favourite radios' ids
            // follow it.
            ids.add("0");
            List<UserSelectedEntitiesObject> favorites = UserSelectedEntitiesObject.getAll(UserSelectedEntitiesObject.SUBTYPE_FAVORITE,
                    new int[] {UserSelectedEntitiesObject.TYPE_RADIO});
            if (favorites != null) {
                for (UserSelectedEntitiesObject favorite : favorites) {
                    Playable radio = favorite.getDBObject();
                    if (radio != null) {
                        names.add(radio.getTitle(true).toString());
                        // ListPreference values are strings, so the id is converted to text.
                        ids.add("" + radio.getId());
                    }
                }
            }
            setEntries(alarmRadio, names, ids);
        }
    }

    private static void setEntries(ListPreference preference, List<String> entries, List<String> values) {
        // Needs two lists of the same length; the preference pairs entries and values by position.
        preference.setEntries(entries.toArray(new CharSequence[entries.size()]));
        preference.setEntryValues(values.toArray(new CharSequence[values.size()]));
    }

    private void updateLoginEntry() {
        Preference login = findPreference(getString(R.string.pref_key_login));
        if (login != null) {
            boolean logged = LoginUtils.isLogged();
            login.setTitle(logged ? R.string.trans_prefs_logout : R.string.trans_prefs_login);
            // The summary shows the stored user name only while logged in and is blank otherwise.
            login.setSummary(logged ? Preferences.getStringSetting(R.string.pref_key_other_login_user_name, "") : "");
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        if (getString(R.string.pref_key_suggest_radio).equals(key)) {
            startActivity(new Intent(getActivity(), SuggestRadioActivity.class));
            // Returning true consumes the click, so the default handling does not run.
            return true;
        } else if (getString(R.string.pref_key_login).equals(key)) {
            if (LoginUtils.isLogged()) {
                LoginUtils.logout(getActivity());
                // Logout takes effect at once, so the entry is refreshed right away. A login
                // finishes elsewhere, and onResume refreshes the entry on return.
                updateLoginEntry();
            } else {
                NavigationManager.getInstance().setupLogin(getActivity());
            }
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (getString(R.string.pref_key_alarm_days).equals(key) || getString(R.string.pref_key_alarm_time).equals(key)) {
            // Any change to either key re-arms every alarm from the stored values.
            scheduleAlarms(getActivity());
        }
    }

    /**
     * One alarm per chosen weekday, its request code being the Calendar day (1 Sunday .. 7
     * Saturday), so AlarmScheduler re-arms each one a week later. Days not chosen are cancelled.
     */
    private static void scheduleAlarms(Context context) {
        // The days value is a string of Calendar day digits, for example "26" for Monday and
        // Friday. The default "0" contains no day from 1 to 7, so no alarm is armed.
        String days = Preferences.getStringSetting(R.string.pref_key_alarm_days, "0");
        // "07:30" splits into ["07","30"] and gives 7 and 30. "9" gives 9 and minute 0.
        String[] time = Preferences.getStringSetting(R.string.pref_key_alarm_time, "08:00").trim().split(":");
        int hour = 0, minute = 0;
        try {
            hour = Integer.parseInt(time[0]);
            minute = time.length > 1 ? Integer.parseInt(time[1]) : 0;
        } catch (NumberFormatException e) {
            // A time that can't be read arms nothing.
            days = "0";
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            Intent intent = new Intent(context, AlarmScheduler.class);
            intent.putExtra("requestCode", day);
            // The request code is the day, which keeps the seven PendingIntents separate.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, day, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // The cancel runs for every day before the check, so a day removed from the set loses
            // its alarm.
            manager.cancel(pendingIntent);
            // '0' + day is the character code of the digit, so day 2 is looked up as '2' in the
            // string.
            if (days.indexOf('0' + day) < 0)
                continue;
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Day and time are set within the current week. If that moment has passed, for example
            // Monday 08:00 seen on Wednesday, the alarm moves to next week's Monday.
            calendar.set(Calendar.DAY_OF_WEEK, day);
            if (calendar.getTimeInMillis() <= System.currentTimeMillis())
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
            // From KitKat on, set() may be delayed by the system, so setExact keeps the alarm at
            // the chosen minute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLoginEntry();
        // Listens only while resumed; changes made while the screen is paused do not reschedule
        // from here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
}
