/*
 * Keeps the user's program alerts. Each alert is scheduled with AlarmManager to wake
 * AlertsAlarmReceiver five minutes before the airing, and is recorded as a channel-id/start pair
 * in a private preferences file. The whole set is read and rewritten on every change, and
 * getInstance drops alerts whose reminder time has passed before handing out the instance.
 * getAlerts turns the stored pairs back into airings through asynchronous lookups. When calendar
 * sync is enabled, adding or removing an alert also updates the device calendar through
 * CalendarHelper.
 */
package com.velnemex.fransat.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.velnemex.fransat.FransatApplication;
import com.velnemex.fransat.model.Callbacks;
import com.velnemex.fransat.model.TVChannel;
import com.velnemex.fransat.model.TVChannelLineup;
import com.velnemex.fransat.model.TVProgramAiring;
import com.velnemex.util.SerialOperationsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlertsHelper {
	/**
	 * Key of one stored alert: equality and hashing use only the channel id and the start in
	 * seconds, so two airings with the same channel and start count as one alert.
	 */
	private static class AlertData {
		int mChannelId;
		long mStart;
		
		AlertData(int channelId, long start) {
			mChannelId = channelId;
			mStart = start;
		}
		
		public boolean isPassed() {
			long now = TimeHelper.now();
			// Passed once now reaches five minutes before start, the moment the alarm fires; e.g.
			// start 1000 and now 700 gives 1000 - 300 = 700 <= 700, so it is passed.
			return (mStart - 5L * 60) <= now;
		}
		
		@Override
		public boolean equals(Object object) {
			if (object instanceof AlertData == false) {
				return false;
			} else {
				AlertData other = (AlertData) object;
				return this.mChannelId == other.mChannelId && this.mStart == other.mStart;
			}
		}
		
		@Override
		public int hashCode() {
			// Only the low 32 bits of the start take part; equal alerts still get equal hashes,
			// which is what HashSet relies on.
			return mChannelId ^ (int) mStart;
		}
	}
	
	private Context mContext;
	private SharedPreferences mSharedPreferences;
	private static final String PREFS_ALERTS_SET = "PREFS_ALERTS_SET";
	private static final int ALERTS_REQUEST_CODE = 1;

	private static AlertsHelper sInstance;
	/**
	 * Every call prunes passed alerts and rewrites the stored set, not just the first call.
	 */
	public static AlertsHelper getInstance() {
		if (sInstance == null) {
			sInstance = new AlertsHelper();
		}
		
		sInstance.cleanOldAlerts();
		return sInstance; 
	}
	
	private AlertsHelper() {
		mContext = FransatApplication.getAppContext();
		mSharedPreferences = mContext.getSharedPreferences("alerts", Context.MODE_PRIVATE);
	}
	
	public int getAlertsCount() {
		Set<AlertData> set = this.getAlertDataSet();
		return set.size();
	}

	/**
	 * Each stored alert becomes one job on a SerialOperationsHelper sized to the set, and each job
	 * ends in exactly one rejoin call, with an add step or with null, so the rejoins match that
	 * count. With no alerts the callback runs at once with an empty list.
	 */
	public void getAlerts(final TVChannelLineup list, final Callbacks.ProgramAiringsCallback callback) {
		Set<AlertData> set = this.getAlertDataSet();
		final List<TVProgramAiring> all = new ArrayList<TVProgramAiring>();
		if (set.size() > 0) {
			final SerialOperationsHelper serial = new SerialOperationsHelper("PrefsLoad", set.size(), new Runnable() {
				@Override public void run() {
					callback.run(all);
				}
			});
			for (final AlertData data : set) {
				serial.dispatch(new Runnable() {
					@Override public void run() {
						// Channels are looked up in the active lineup; an alert whose channel is
						// absent rejoins with nothing, so the result can be shorter than the
						// stored set.
						TVChannel channel = TVChannelLineup.activeInstance().channelForId(data.mChannelId);
						if (channel != null) {
							TVProgramAiring.airingForChannel(channel, data.mStart, new Callbacks.AiringCallback() {
								@Override public void run(final TVProgramAiring airing) {
									serial.rejoin(new Runnable() {
										@Override public void run() {
											all.add(airing);
										}
									});
								}
							});
						} else {
							serial.rejoin(null);
						}
					}
				});
			}			
		} else {
			callback.run(all);
		}
	}
	
	public boolean addAlert(TVProgramAiring item) {
		Set<AlertData> set = this.getAlertDataSet();
		// Alerts are keyed by channel id and start only, so adding the same airing twice returns
		// false and schedules nothing.
		AlertData data = new AlertData(item.channel.channelId, item.start);
		if (set.contains(data) == false) {
			// prepare for execution through the alarm manager
			Intent intent = new Intent(mContext, AlertsAlarmReceiver.class);
			// All alerts share request code 1, so this per-alert data URI is what keeps their
			// PendingIntents apart; without it each new alert would update the previous alarm's
			// intent instead of adding one.
			intent.setData(Uri.parse("telestar://airing:" + item.channel.channelId + ":" + item.start));
			intent.putExtra(AlertsAlarmReceiver.EXTRA_PROGRAM_AIRING, item);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALERTS_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			// schedule it
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			// Fires five minutes before the airing, with seconds turned into milliseconds: a start
			// of 3600 triggers at (3600 - 300) * 1000 = 3300000.
			alarmManager.set(AlarmManager.RTC_WAKEUP, (item.start - 5L * 60) * 1000L, pendingIntent);
			
			// record it
			set.add(data);
			this.setAlertDataSet(set);
		
			// add it into Calendar if setting allows 
			if ( CalendarHelper.isSyncCalendarEnabled(mContext) ) CalendarHelper.addToCalendar(mContext, item);
			
			return true;
		} else {
			return false;
		}
	}
	
	public void removeAlert(TVProgramAiring item) {
		// prepare for execution through the alarm manager
		Intent intent = new Intent(mContext, AlertsAlarmReceiver.class);
		// Rebuilds an intent that matches the one made in addAlert (same component and data URI)
		// so the system finds that alarm; extras play no part in the match.
		intent.setData(Uri.parse("telestar://airing:" + item.channel.channelId + ":" + item.start));
		intent.putExtra(AlertsAlarmReceiver.EXTRA_PROGRAM_AIRING, item);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALERTS_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// cancel it
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		
		// record it
		Set<AlertData> set = this.getAlertDataSet();
		// Removing an alert that was never stored leaves the set unchanged, and the set is still
		// written back.
		set.remove(new AlertData(item.channel.channelId, item.start));
		this.setAlertDataSet(set);
		
		// remove it from Calendar if setting allows 
		if ( CalendarHelper.isSyncCalendarEnabled(mContext) ) CalendarHelper.removeFromCalendar(mContext, item);
	}
		
	/**
	 * Keeps only alerts whose reminder time is still ahead (see isPassed), so fired or missed
	 * alerts drop out of counts and lists.
	 */
	private void cleanOldAlerts() {
		Set<AlertData> oldSet = this.getAlertDataSet();
		Set<AlertData> newSet = new HashSet<AlertData>();
		
		for (AlertData data : oldSet) {				
			if (!data.isPassed()) {
				newSet.add(data);
			}
		}
		
		this.setAlertDataSet(newSet);
	}
	
	/**
	 * Parses channelId:start pairs joined by '|', e.g. 12:3600|7:7200 gives two alerts. A
	 * malformed token throws NumberFormatException or ArrayIndexOutOfBoundsException, which is not
	 * caught here.
	 */
	private Set<AlertData> getAlertDataSet() {
		Set<AlertData> set = new HashSet<AlertData>();
		
		if (mSharedPreferences != null) {
			String prefs = mSharedPreferences.getString(PREFS_ALERTS_SET, "");
			if (prefs.length() > 0) {
				String[] tokens = prefs.split("\\|");
				for (String token : tokens) {
					String[] subtokens = token.split("\\:");
					int channelId = Integer.parseInt(subtokens[0]);
					long start = Long.parseLong(subtokens[1]);
					AlertData data = new AlertData(channelId, start);  
					set.add(data);
				}
			}
		}
		
		return set;	
	}
	
	private void setAlertDataSet(Set<AlertData> set) {
		if (mSharedPreferences != null) {
			String prefs = new String();
			for (AlertData data : set) {
				prefs += String.valueOf(data.mChannelId) + ":" + String.valueOf(data.mStart) + "|";
			}
			if (prefs.length() > 0) {
				// Cuts the trailing '|' so 12:3600|7:7200| is stored as 12:3600|7:7200; an empty
				// set stores an empty string, which reads back as no alerts. commit writes before
				// returning.
				prefs = prefs.substring(0, prefs.length() - 1);
			}
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(PREFS_ALERTS_SET, prefs);
			editor.commit();
		}
	}
}
