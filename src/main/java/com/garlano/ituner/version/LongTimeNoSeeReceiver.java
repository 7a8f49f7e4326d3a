/*
 * Builds the inactivity reminder when its broadcast arrives, which VersionManager's daily alarm
 * sends. It reads the stored last-start and last-leave timestamps and compares the leave time
 * against a cutoff one week before now. It posts a notification only when the user left after last
 * starting and that leave was before the cutoff. Tapping the notification opens the tablet or
 * phone main activity.
 */
package com.garlano.ituner.version;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.activities.DrawerMainActivity;
import com.garlano.ituner.activities.TabletMainActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import java.util.Calendar;
import java.util.Date;

public class LongTimeNoSeeReceiver extends BroadcastReceiver {
    private static final String TAG = LongTimeNoSeeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "LongTimeNoSeeReceiver.onReceive");

        showLongTimeNoSeeNotification(context);

    }

    public void showLongTimeNoSeeNotification(Context context) {

	    /* Get the last time-stamp of when the user started the app & when
         * he left it. Both are UNIX timestamps in seconds.
	     */
        Calendar c = Calendar.getInstance();
        // The cutoff is exactly one calendar week before now, so if now is day 10, the cutoff is
        // day 3.
        c.add(Calendar.WEEK_OF_YEAR, -1);
        Date oneWeekAgo = c.getTime();

        long lastStartedAt = Preferences.getLongSetting(R.string.pref_key_other_last_started_app_at, 0);
        long lastLeftAt = Preferences.getLongSetting(R.string.pref_key_other_last_left_app_at, 0);
        // Stored values are seconds and Date expects milliseconds, so 600 becomes 600000.
        Date d = new Date(lastLeftAt * 1000);

	    /* If he was using the app within the last week then he is not inactive
	     */
        if (lastStartedAt < lastLeftAt && d.compareTo(oneWeekAgo) < 0) {

	        /* The only case under which we should show the 'No long time see you'
	         * notification.
	         */

            Class mainActivity;
            // Tablets and phones have different main screens, so the tap target depends on the
            // device type.
            if (MyApplication.getInstance().isTablet()) {
                mainActivity = TabletMainActivity.class;
            } else {
                mainActivity = DrawerMainActivity.class;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs and
            // refreshes its intent each time.
            PendingIntent pi = PendingIntent.getActivity(context,
                    0, new Intent(context, mainActivity)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n;

            NotificationCompat.Builder b = new NotificationCompat.Builder(context);

            b.setContentTitle(context.getString(R.string.app_name));

            b.setContentText("Come back and listen to your favorite radios!");
            // Auto-cancel removes the notification from the bar once the user taps it.
            b.setAutoCancel(true);
            b.setContentIntent(pi);
            b.setSmallIcon(R.drawable.ic_launcher);

            n = b.build();

            // The fixed id 10 makes a later reminder replace an earlier one instead of stacking a
            // second copy.
            notificationManager.notify(10, n);
        }

    }


}
