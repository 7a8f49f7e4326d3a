/*
 * Broadcast receiver for a weekly alarm: each delivery asks MediaService to handle an "ALARM"
 * notification command, then, if the intent carries a request code, arms the same alarm again one
 * week from now.
 */
package com.garlano.ituner.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garlano.ituner.media.service.MediaService;

import java.util.Calendar;

public class AlarmScheduler extends BroadcastReceiver {
	
	@SuppressLint("NewApi")
	private void reSchedule (Context context, int alarmId) {
		// Calcula la fecha dentro de una semana
		Calendar calendar = Calendar.getInstance ();
		calendar.add ( Calendar.WEEK_OF_YEAR, 1 );
		
		// Programa la alarma
		Intent intent = new Intent ( context, AlarmScheduler.class );
		intent.putExtra ( "requestCode", alarmId );
		// The alarm id is both the PendingIntent request code and an extra; FLAG_CANCEL_CURRENT
		// replaces any earlier pending intent with that code, so only the newest schedule for an
		// id stays valid.
		PendingIntent pendingIntent = PendingIntent.getBroadcast ( context, alarmId, intent,
			PendingIntent.FLAG_CANCEL_CURRENT );
		AlarmManager manager = (AlarmManager) context.getSystemService ( Context.ALARM_SERVICE );
		// From KitKat on, set may be deferred and batched, so setExact keeps the weekly time
		// precise.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			manager.setExact ( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis (), pendingIntent );
		} else {
			manager.set ( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis (), pendingIntent );
		}
	}
	
	@Override
	public void onReceive (Context context, Intent intent) {
		Intent mediaSyncIntent = new Intent (context, MediaService.class);
		mediaSyncIntent.setAction ("NOTIFICATION_COMMAND");
		mediaSyncIntent.putExtra ("NOTIFICATION_COMMAND", "ALARM");
		context.startService (mediaSyncIntent);
		
		// An intent without the extra reads as -1 and is not rearmed.
		int requestCode = intent.getIntExtra ( "requestCode", -1 );
		if ( requestCode != -1 ) {
			reSchedule ( context, requestCode );
		}
	}
}
