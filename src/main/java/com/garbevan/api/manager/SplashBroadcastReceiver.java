/*
 * Turns a scheduled splash broadcast into a system notification that opens SplashActivity when
 * tapped. The splash id set by SplashManager.setToAlarmManager serves as both the pending-intent
 * request code and the notification id. So each splash gets its own notification, and a repeated
 * id replaces the earlier one.
 */
package com.garbevan.api.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbevan.R;
import com.garbevan.SplashActivity;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

public class SplashBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PNLog.d(LogFilter.SPLASH, "Start");
		
		Intent notify_intent = new Intent(context, SplashActivity.class);
 		
		// -1 is the fallback when splash_id is missing; in that case no notification is posted and
		// only a warning is logged.
		int splash_id = intent.getIntExtra("splash_id", -1);
		String notif_text = intent.getStringExtra("text");
		
		if(-1 != splash_id) {
			notify_intent.putExtra("splash_id", splash_id);
			// Game key and secret are passed on in the encrypted form they arrived in from
			// SplashManager.setToAlarmManager.
			notify_intent.putExtra("game_key", intent.getStringExtra("game_key"));
			notify_intent.putExtra("game_secret", intent.getStringExtra("game_secret"));

			PendingIntent pendingIntent = PendingIntent.getActivity(context, splash_id, notify_intent, PendingIntent.FLAG_IMMUTABLE);
			
			Notification notify = new Notification.Builder(context).setAutoCancel(true)
					.setSmallIcon(R.drawable.pn_notification_garbevan_icon).setTicker(notif_text)
					.setContentTitle(notif_text).setContentText("").setContentIntent(pendingIntent).build();
			
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(splash_id, notify);
		} else {
			PNLog.w("Splash id doesn't specify.");
		}
		PNLog.d(LogFilter.SPLASH, "End");
	}
}
