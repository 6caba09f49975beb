/*
 * Mirrors alerts into the device calendar through the calendar content provider, and keeps the
 * on/off switch for that mirroring in the default shared preferences. addToCalendar inserts an
 * event into one fixed calendar and then a five-minute reminder tied to the new event id.
 * removeFromCalendar deletes by calendar id, title and start time. syncWithCalendar applies either
 * step to every airing that AlertsHelper currently holds.
 */
package com.velnemex.fransat.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;

import java.util.List;

public class CalendarHelper {
	/**
	 * Both inserts and deletes target this single calendar id.
	 */
	static int calendarId = 1;
	static String eventUriString = "content://com.android.calendar/events";
	static String reminderUriString = "content://com.android.calendar/reminders";

	public static void addToCalendar(final Context context,final TVProgramAiring airing) {

		ContentValues eventValues = new ContentValues();
		eventValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		eventValues.put(CalendarContract.Events.TITLE, airing.title);
		eventValues.put(CalendarContract.Events.DESCRIPTION, airing.summary);
		eventValues.put(CalendarContract.Events.EVENT_LOCATION, airing.channel.name);
		eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Paris");
		eventValues.put(CalendarContract.Events.ALL_DAY, 0);
		// Airing start and runtime are in seconds and the provider wants milliseconds; e.g. start
		// 3600 with runtime 1800 spans 3600000 to 5400000.
		eventValues.put(CalendarContract.Events.DTSTART, airing.start * 1000L);
		eventValues.put(CalendarContract.Events.DTEND, (airing.start + airing.runtime) * 1000L);
		eventValues.put(CalendarContract.Events.HAS_ALARM, 1);

		ContentResolver cr = context.getApplicationContext().getContentResolver();
		Uri eventUri = cr.insert(Uri.parse(eventUriString.toString()), eventValues);
		// No writable calendar with this id: the event is not added, and takes no reminder.
		if (eventUri == null)
			return;
		// The returned URI ends with the new row's id, which the reminder row must reference.
		long eventID = Long.parseLong(eventUri.getLastPathSegment());

		//schedule a 5 min reminder
		ContentValues reminderValues = new ContentValues();
		reminderValues.put(CalendarContract.Reminders.EVENT_ID, eventID);
		reminderValues.put(CalendarContract.Reminders.MINUTES, 5);
		// Method 0 is the provider's default reminder method; MINUTES sets the reminder five
		// minutes before DTSTART.
		reminderValues.put(CalendarContract.Reminders.METHOD, 0);
		context.getContentResolver().insert(Uri.parse(reminderUriString.toString()), reminderValues);
	}

	public static void removeFromCalendar(final Context context,final TVProgramAiring airing) {
		ContentResolver cr = context.getContentResolver();
		// Matches title and start in milliseconds inside calendar 1, so any event there with the
		// same title and start is deleted, whoever created it.
		cr.delete(Uri.parse(eventUriString.toString()), "calendar_id=? and title=? and dtstart=?",   new String[] { String.valueOf(calendarId), airing.title ,String.valueOf(airing.start * 1000L) }  );
	}


	/**
	 * The add or remove happens inside the getAlerts callback, which may run after this method
	 * returns; alerts already past are left out, since getInstance prunes them first.
	 */
	public static void syncWithCalendar(final Context context,final boolean sync){

		AlertsHelper.getInstance().getAlerts(TVChannelLineup.activeInstance(), new Callbacks.ProgramAiringsCallback(){

			@Override
			public void run(List<TVProgramAiring> airings) {

				for (TVProgramAiring airing : airings) {
					if (sync) addToCalendar(context, airing);
					else removeFromCalendar(context, airing);
				}			
			}});
	}

	public static void recordPreference(final String key, final String value, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getPreference(final String key, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);		
		return preferences.getString(key,"");
	}

	public static boolean isSyncCalendarEnabled(Context context) {
		// Only the stored string "1" (in any case) counts as enabled; a missing key reads as ""
		// and means disabled.
		if ("1".equalsIgnoreCase(CalendarHelper.getPreference("isSyncCalendarActive", context)))
			return true;
		else
			return false;
	}

	public static void enableSyncCalendar(Context context) {
		CalendarHelper.recordPreference("isSyncCalendarActive", "1", context);
	}

	public static void desableSyncCalendar(Context context) {
		CalendarHelper.recordPreference("isSyncCalendarActive", "0", context);
	}
}
