/*
 * Checks AnalyticsManager's session counting, rating prompt and event reporting through stored
 * preferences and log output. leftSecondsAgo back-dates the stored time the app was last left, so
 * the next onActivityResume sees that gap. The tests then read the session count, the latest alert
 * dialog, and the lines logged under the two analytics tags.
 */
package com.garlano.ituner.analytics;

import android.app.Activity;
import android.app.AlertDialog;

import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    private void leftSecondsAgo(long seconds) {
        Preferences.setLongSetting(R.string.pref_key_other_last_left_app_at, Utils.getCurrentTimeInSeconds() - seconds);
    }

    @Test
    public void sessionsCountAfterTwoHoursAwayAndTheRaterShowsOnTheFourth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsManager analytics = AnalyticsManager.getInstance();
        Preferences.setIntSetting(R.string.pref_key_other_sessions_count, 2);
        // 7000 s is under two hours (7200 s), so this resume does not count a new session and the
        // count stays at 2.
        leftSecondsAgo(7000);
        analytics.onActivityResume(activity);
        assertEquals(2, analytics.getSessionsCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 7300 s is over two hours, so each of the next two resumes adds a session: first 3, then
        // 4.
        leftSecondsAgo(7300);
        analytics.onActivityResume(activity);
        assertEquals(3, analytics.getSessionsCount());
        leftSecondsAgo(7300);
        analytics.onActivityResume(activity);
        assertEquals(4, analytics.getSessionsCount());
        // No dialog was shown at a count of 2; at 4 the rater dialog is shown, identified by its
        // title.
        AlertDialog rater = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rater);
        assertEquals(activity.getString(R.string.rater_title), shadowOf(rater).getTitle().toString());
    }

    @Test
    public void aGoalReachesEachAdapterOnce() {
        AnalyticsManager.getInstance().reportGoalReached("USED_SEARCH", 9, R.string.pref_key_goal_used_search);
        // The repeated report of the same goal must not log a second time.
        AnalyticsManager.getInstance().reportGoalReached("USED_SEARCH", 9, R.string.pref_key_goal_used_search);
        assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalytics").stream().filter(l -> l.msg.contains("USED_SEARCH")).count());
        // The second adapter's line is only checked after an activity pause, and exactly one must
        // be there.
        AnalyticsManager.getInstance().onActivityPause(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(1, ShadowLog.getLogsForTag("AmazonAnalytics").stream().filter(l -> l.msg.contains("USED_SEARCH")).count());
        AnalyticsManager.getInstance().reportScreenView(Analytics.SCREEN_HOME);
        assertEquals(1, ShadowLog.getLogsForTag("GoogleAnalytics").stream().filter(l -> l.msg.contains("screen=HOME")).count());
    }
}
