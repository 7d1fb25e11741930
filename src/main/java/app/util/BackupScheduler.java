/*
 * Turns the saved backup schedule (hour, minute and a set of weekday numbers in shared
 * preferences) into exact wake-up alarms that broadcast to ScheduleBroadcastReciever. A scheduler
 * is built from a context, then scheduleAlarms clears any alarms under request codes 0 through 7
 * and sets new ones. When all seven weekdays are selected, one alarm under request code 0 is set
 * for the next occurrence of the saved time. Otherwise each selected day gets its own alarm keyed
 * by its Calendar day number. Any exception during scheduling is logged and swallowed.
 */
package app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.idriveonline.upload.ScheduleBroadcastReciever;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BackupScheduler  {

	/**
	 * The application context is kept rather than the caller's, so the alarms and PendingIntents
	 * are tied to the application, not to the component that built the scheduler.
	 */
	private Context appContext;
	private SharedPreferences scheduleBackupFilters;
	/**
	 * Request code of the single daily alarm; it stays 0, and code 0 is also cleared by the cancel
	 * loop.
	 */
	private int requestCode = 0;
	private SharedPreferences.Editor prefsEditor = null;
	
	public BackupScheduler(Context context) {
		this.appContext = context.getApplicationContext();
		
		// The preference file name comes from AppUtils.getPrefsName and is opened in private mode;
		// the schedule keys are read from it.
		scheduleBackupFilters = context.getSharedPreferences(
				AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
		prefsEditor = scheduleBackupFilters.edit();

	}

	/*
	 * Cancels the existing schedule alarms and sets new ones for the
	 * selected days at the saved hour and minute.
	 */
	public void scheduleAlarms() {
		try
		{
		int hourOfTheDay = 00;
		int minute = 00;

		// A missing hour or minute defaults to 0, so a schedule with no saved time fires at
		// midnight.
		hourOfTheDay = scheduleBackupFilters.getInt(
				"PREF_SCHEDULE_HOUR", 00);
		minute = scheduleBackupFilters.getInt(
				"PREF_SCHEDULE_MINUTE", 00);
			AppLogger.appendLog(appContext,"In SetAlarmForScheduleBackup:setAlarmManager:::HOUR::"+hourOfTheDay+" MINUTE::"+minute);
		AlarmManager alarm = (AlarmManager) appContext
				.getSystemService(Context.ALARM_SERVICE);
			// SET ALARM AS PER THE DAYS.
			Set<String> daysOfTheWeek = scheduleBackupFilters
					.getStringSet("scheduled_days", new HashSet<String>());

			// Cancelling matches on the intent's target and the request code, so this plain intent
			// lets the loop reach alarms set below under any code from 0 to 7.
			Intent intent = new Intent(appContext,
					ScheduleBroadcastReciever.class);
			
			// Cancel any previously scheduled alarms
			for (int day = 0; day <= 7; day++) {
				
				// Codes 0 through 7 cover the daily alarm (0) and each weekday alarm
				// (Calendar.SUNDAY = 1 to SATURDAY = 7); getBroadcast creates the PendingIntent if
				// none exists, and cancelling it then removes nothing.
				PendingIntent pending = PendingIntent.getBroadcast(appContext,
						day, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				if (alarm != null){
					alarm.cancel(pending);
				}
				
			}

			// Weekdays are stored as their Calendar number strings ("1" to "7"); only a set
			// holding all seven counts as daily. A set missing any one goes to the per-day branch,
			// and an empty set sets no alarm at all.
			if (daysOfTheWeek.contains(String.valueOf(Calendar.SUNDAY))
					&& daysOfTheWeek.contains(String.valueOf(Calendar.MONDAY))
					&& daysOfTheWeek.contains(String.valueOf(Calendar.TUESDAY))
					&& daysOfTheWeek
							.contains(String.valueOf(Calendar.WEDNESDAY))
					&& daysOfTheWeek.contains(String.valueOf(Calendar.THURSDAY))
					&& daysOfTheWeek.contains(String.valueOf(Calendar.FRIDAY))
					&& daysOfTheWeek.contains(String.valueOf(Calendar.SATURDAY))) {

				// Set the alarm
				Calendar calendar = Calendar.getInstance();
				// Today's date at the saved time, with seconds and milliseconds zeroed so the
				// alarm fires on the minute.
				calendar.set(Calendar.HOUR_OF_DAY, hourOfTheDay);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				
				Intent intent1 = new Intent(appContext,
							ScheduleBroadcastReciever.class);
				PendingIntent pending = null;
				// From API level S a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
				// passed there; older levels get flags 0.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					pending = PendingIntent.getBroadcast(appContext,
							requestCode, intent1,
							PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
				pending = PendingIntent.getBroadcast(appContext,
						requestCode, intent1,
							0);
				}
					
					// If today's time has already passed, the alarm moves to tomorrow; for
					// example, at 14:00 with a saved 09:30 it fires at 09:30 the next day.
					if (calendar.getTimeInMillis() < new Date().getTime()){
					AppLogger.appendLog(appContext," In SetAlarmForScheduleBackup  calendar 1 = "+ calendar.getTimeInMillis());
					calendar.add(Calendar.DATE, 1);
					}
					if (alarm != null) {
					AppLogger.appendLog(appContext," In SetAlarmForScheduleBackup  calendar 2 = "+ calendar.getTimeInMillis());
					// setExactAndAllowWhileIdle fires once at this time, even while the device is
					// idle.
					alarm.setExactAndAllowWhileIdle(
									AlarmManager.RTC_WAKEUP,
									calendar.getTimeInMillis(), pending);
					}
						
					
					AppLogger.appendLog(appContext,"In SetAlarmForScheduleBackup:setAlarmManager:::setting ALARAM Daily");
				
			} else {
				// Set the alarm
				Calendar calendar = Calendar.getInstance();
				// calendar is only read, for today's weekday and for whether today's slot has
				// passed; calendar1 is the fresh per-day copy that gets shifted forward.
				calendar.set(Calendar.HOUR_OF_DAY, hourOfTheDay);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				for (String currentDay : daysOfTheWeek) {

					Calendar calendar1 = Calendar.getInstance();
					calendar1.set(Calendar.HOUR_OF_DAY, hourOfTheDay);
					calendar1.set(Calendar.MINUTE, minute);
					calendar1.set(Calendar.SECOND, 0);
					calendar1.set(Calendar.MILLISECOND, 0);

					// Each case moves calendar1 to the next occurrence of the selected weekday.
					// That is the same day if its time is still ahead, seven days on if it has
					// passed, and otherwise the day gap, wrapping past Saturday. A number outside
					// 1 to 7 matches no case and keeps today's time; a non-numeric entry throws,
					// which ends the loop through the outer catch.
					switch (Integer.parseInt(currentDay)) {
				case Calendar.SUNDAY:
						if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
							if (calendar.getTimeInMillis() < new Date()
									.getTime()) {
								calendar1.add(Calendar.DATE, 7);
							} else {
								calendar1.add(Calendar.DATE, 0);
							}

						} else if (calendar.get(Calendar.DAY_OF_WEEK) > Calendar.SUNDAY) {
							// Sunday has the lowest value (1), so every other day lands here; for
							// example, on Wednesday (4) it adds 7 - 4 + 1 = 4 days.
							calendar1.add(Calendar.DATE, 7
									- calendar.get(Calendar.DAY_OF_WEEK) + 1);
						}
					break;
	
					case Calendar.MONDAY:
						if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
							if (calendar.getTimeInMillis() < new Date()
									.getTime()) {
								calendar1.add(Calendar.DATE, 7);
							} else {
								calendar1.add(Calendar.DATE, 0);
							}

						} else if (calendar.get(Calendar.DAY_OF_WEEK) > Calendar.MONDAY) {
							// When today is later in the week than Monday, this wraps into next
							// week; for example, on Thursday (5) it adds 7 - 5 + 2 = 4 days.
							calendar1.add(Calendar.DATE, 7
									- calendar.get(Calendar.DAY_OF_WEEK) + 2);
						} else {
							// Only Sunday comes before Monday, giving 2 - 1 = 1 day.
							calendar1.add(Calendar.DATE, Calendar.MONDAY
									- calendar.get(Calendar.DAY_OF_WEEK));
						}
					break;
	
					case Calendar.TUESDAY:
						if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
							if (calendar.getTimeInMillis() < new Date()
									.getTime()) {
								calendar1.add(Calendar.DATE, 7);
							} else {
								calendar1.add(Calendar.DATE, 0);
							}

						} else if (calendar.get(Calendar.DAY_OF_WEEK) > Calendar.TUESDAY) {
							calendar1.add(Calendar.DATE, 7
									- calendar.get(Calendar.DAY_OF_WEEK) + 3);
						} else {
							calendar1.add(Calendar.DATE, Calendar.TUESDAY
									- calendar.get(Calendar.DAY_OF_WEEK));
						}
					break;
	
					case Calendar.WEDNESDAY:
						if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
							if (calendar.getTimeInMillis() < new Date()
									.getTime()) {
								calendar1.add(Calendar.DATE, 7);
							} else {
								calendar1.add(Calendar.DATE, 0);
							}

						} else if (calendar.get(Calendar.DAY_OF_WEEK) > Calendar.WEDNESDAY) {
							calendar1.add(Calendar.DATE, 7
									- calendar.get(Calendar.DAY_OF_WEEK) + 4);
						} else {
							// For example, on Monday (2) it adds 4 - 2 = 2 days to reach
							// Wednesday.
							calendar1.add(Calendar.DATE, Calendar.WEDNESDAY
									- calendar.get(Calendar.DAY_OF_WEEK));
						}
					break;
	
					case Calendar.THURSDAY:
						if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
							if (calendar.getTimeInMillis() < new Date()
									.getTime()) {
								calendar1.add(Calendar.DATE, 7);
							} else {
								calendar1.add(Calendar.DATE, 0);
							}

						} else if (calendar.get(Calendar.DAY_OF_WEEK) > Calendar.THURSDAY) {
							calendar1.add(Calendar.DATE, 7
									- calendar.get(Calendar.DAY_OF_WEEK) + 5);
						} else {
							calendar1.add(Calendar.DATE, Calendar.THURSDAY
									- calendar.get(Calendar.DAY_OF_WEEK));
						}
					break;
	
					case Calendar.FRIDAY:
						if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
							if (calendar.getTimeInMillis() < new Date()
									.getTime()) {
								calendar1.add(Calendar.DATE, 7);
							} else {
								calendar1.add(Calendar.DATE, 0);
							}

						} else if (calendar.get(Calendar.DAY_OF_WEEK) > Calendar.FRIDAY) {
							calendar1.add(Calendar.DATE, 7
									- calendar.get(Calendar.DAY_OF_WEEK) + 6);
						} else {
							calendar1.add(Calendar.DATE, Calendar.FRIDAY
									- calendar.get(Calendar.DAY_OF_WEEK));
						}
					break;
	
					case Calendar.SATURDAY:
						if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
							if (calendar.getTimeInMillis() < new Date()
									.getTime()) {
								calendar1.add(Calendar.DATE, 7);
							} else {
								calendar1.add(Calendar.DATE, 0);
							}

						} else {
							// Saturday has the highest value (7), so every other day comes before
							// it; for example, on Tuesday (3) it adds 7 - 3 = 4 days.
							calendar1.add(Calendar.DATE, 7
									- (calendar.get(Calendar.DAY_OF_WEEK)));
						}
					break;
	
					}

					// Each day uses its DAY_OF_WEEK value as request code, so each day keeps
					// its own PendingIntent and alarm.
					Intent i = new Intent(appContext,
							ScheduleBroadcastReciever.class);
					PendingIntent pendingIntent = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						pendingIntent = PendingIntent.getBroadcast(appContext,
								Integer.parseInt(currentDay), i,
								PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
					} else {
					pendingIntent = PendingIntent.getBroadcast(appContext,
							Integer.parseInt(currentDay), i,
								0);
					}
					
					if (alarm != null) {
						AppLogger.appendLog(appContext," In SetAlarmForScheduleBackup  calendar 4 = "+ calendar.getTimeInMillis());
							alarm.setExactAndAllowWhileIdle(
									AlarmManager.RTC_WAKEUP,
									calendar1.getTimeInMillis(), pendingIntent);
					}

					AppLogger.appendLog(appContext,
							"In SetAlarmForScheduleBackup:setAlarmManager:::setting ALARAM on day:"
									+ calendar1.get(Calendar.DAY_OF_WEEK));
				}
			}
		}catch (Exception e) {
			// Failures are logged with the full stack trace and not rethrown, so the caller cannot
			// tell whether any alarm was set; alarms cancelled before the failure stay cancelled.
			AppLogger.appendLog(appContext,"Exception in SetAlarmForScheduleBackup -> setAlarmManager() :: "+AppUtils.stackTraceToString(e));
			e.printStackTrace();
		}
	}
	
}
