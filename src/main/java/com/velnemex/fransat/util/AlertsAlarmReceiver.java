/*
 * Turns a scheduled alarm broadcast into a user notification for a TV airing. The broadcast
 * carries the airing as a serializable extra, which AlertsHelper.addAlert puts there. The receiver
 * fills the ticker, title and message resource templates from that airing and posts the result
 * under a fixed id, so a newer alert replaces one still on screen. Tapping the notification opens
 * the splash screen.
 */
package com.velnemex.fransat.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velnemex.fransat.R;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.fransat.ui.SplashScreenActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlertsAlarmReceiver extends BroadcastReceiver {
	public static final String EXTRA_PROGRAM_AIRING = "EXTRA_PROGRAM_AIRING";
	private static final String TAG = "AlertsAlarmReceiver";
	public static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.w(TAG, "onReceive(" + context + ", " + intent + ")");
			// A missing extra gives null and the broadcast is ignored; an extra of another type
			// throws ClassCastException, which the catch below swallows.
			TVProgramAiring item = (TVProgramAiring) intent.getSerializableExtra(EXTRA_PROGRAM_AIRING);
			if (item != null) {
				// prepare the content intent
				Intent showSplashScreenIntent = new Intent(context, SplashScreenActivity.class);
				showSplashScreenIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// Request code 0 with FLAG_UPDATE_CURRENT makes every alert reuse one
				// PendingIntent to the splash screen.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, showSplashScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// prepare the details of the notification
				String tickerTemplate = context.getString(R.string.alert_ticker);
				String titleTemplate = context.getString(R.string.alert_title);
				String messageTemplate = context.getString(R.string.alert_message);
				SimpleDateFormat timeFormat = new SimpleDateFormat("H'h'mm");
				// item.start is in seconds, hence the * 1000L for Date's milliseconds; the H'h'mm
				// pattern prints a 9:05 start as 9h05 and a 20:30 start as 20h30.
				String ticker = String.format(tickerTemplate, item.title, item.channel.name, timeFormat.format(new Date(item.start * 1000L)));
				String title = String.format(titleTemplate, item.title);
				String message = String.format(messageTemplate, item.channel.name, timeFormat.format(new Date(item.start * 1000L)));
				Notification notification = new Notification.Builder(context, "CH1")
				.setTicker(ticker)
				.setSmallIcon(R.drawable.ic_launcher)
				.setLights(0xffb60f1d, 1000, 1000)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.build();
				// Lights, sound and vibration are set on the built notification's flags and
				// defaults fields, not through the builder.
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
				
				// Get the notification manager service and give back our notification
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(NOTIFICATION_ID, notification);
			}
		} catch (Exception e) {
			// Any failure, such as a wrong extra, an airing without a channel or a bad template,
			// is only printed, and no notification is shown.
			e.printStackTrace();
		}
	}
}
