/*
 * Schedules repeating wake-up alarms that broadcast to ScheduleBroadcastReciever at the backup
 * hour and minute stored in the per-user preference file. setAlarmManager first cancels any alarm
 * under request codes 0 through 7. If all seven weekdays are selected, it sets one daily alarm
 * under request code 0. Otherwise it sets one weekly alarm per selected day, using that day's
 * Calendar number (Sunday 1 to Saturday 7) as the request code. Each alarm first fires at the next
 * future occurrence of the chosen time on its day. Any exception is caught and printed, so a
 * failure part-way leaves only the alarms set before it.
 */
package com.dordero.android.idriveonline.util;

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
import java.util.Iterator;
import java.util.Set;

public class SetAlarmForScheduleBackup {
    /**
     * Holds the application context, not the one passed in, so this object does not keep a calling
     * Activity referenced.
     */
    private Context context;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor = null;
    /**
     * Request code of the daily alarm; 0 lies outside the day numbers 1 to 7, so it never matches
     * a weekly alarm's PendingIntent.
     */
    private int REQ_CODE_ALARM_DAILY = 0;

    public SetAlarmForScheduleBackup(Context context) {
        this.context = context.getApplicationContext();
        pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
        editor = pref.edit();
    }

    public void setAlarmManager() {
        try {
            // Missing keys default to 0, so an unset schedule means midnight, 00:00.
            int hour = pref.getInt("PREF_SCHEDULE_HOUR", 0);
            int minute = pref.getInt("PREF_SCHEDULE_MINUTE", 0);
            AppLogger.log(context, "In SetAlarmForScheduleBackup:setAlarmManager:::HOUR::" + hour + " MINUTE::" + minute);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Entries are day numbers stored as strings, "1" for Sunday to "7" for Saturday,
            // matching the Calendar constants. A missing key gives an empty set, which schedules
            // no weekly alarm.
            Set<String> set = pref.getStringSet("scheduled_days", new HashSet<String>());
            Intent broadcastReceiverIntent = new Intent(context, ScheduleBroadcastReciever.class);
            // First remove all pending the existing the alarm
            for (int reqid = 0; reqid <= 7; reqid++) {
                PendingIntent pendingIntentAlarmDaily = PendingIntent.getBroadcast(context, reqid, broadcastReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntentAlarmDaily);
                }
            }

            //If backup scheduled on 'ALL DAYS' Daily AlarmManager required
            if (set.contains(String.valueOf(Calendar.SUNDAY)) && set.contains(String.valueOf(Calendar.MONDAY)) && set.contains(String.valueOf(Calendar.TUESDAY)) && set.contains(String.valueOf(Calendar.WEDNESDAY)) && set.contains(String.valueOf(Calendar.THURSDAY)) && set.contains(String.valueOf(Calendar.FRIDAY)) && set.contains(String.valueOf(Calendar.SATURDAY))) {
                Calendar alarmDailyOn = Calendar.getInstance();
                alarmDailyOn.set(Calendar.HOUR_OF_DAY, hour);
                alarmDailyOn.set(Calendar.MINUTE, minute);
                alarmDailyOn.set(Calendar.SECOND, 0);
                alarmDailyOn.set(Calendar.MILLISECOND, 0);

                Intent broadcastReceiverAlarmDailyIntent = new Intent(context, ScheduleBroadcastReciever.class);
                PendingIntent pendingIntentAlarmDaily = PendingIntent.getBroadcast(context, REQ_CODE_ALARM_DAILY, broadcastReceiverAlarmDailyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Example: at 22:00 with the backup set to 21:30, today's 21:30 has passed, so the
                // first trigger moves to 21:30 tomorrow.
                if (alarmDailyOn.getTimeInMillis() < new Date().getTime()) {
                    AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar 1 = " + alarmDailyOn.getTimeInMillis());
                    alarmDailyOn.add(Calendar.DATE, 1); // alarm for next day, as this time of alarm is gone for current day
                }

                // From API 24 the inexact call is used, so the system may shift the trigger;
                // earlier versions use setRepeating.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (alarmManager != null) {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar 2 = " + alarmDailyOn.getTimeInMillis());
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmDailyOn.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntentAlarmDaily);
                    }
                } else {
                    if (alarmManager != null) {
                        AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar 3 = " + alarmDailyOn.getTimeInMillis());
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmDailyOn.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntentAlarmDaily);
                    }
                }
                AppLogger.log(context, "In SetAlarmForScheduleBackup:setAlarmManager:::setting ALARAM Daily");
            } else {
                // here number of alarms created are ( list of days) = set.size()
                Calendar alarmOn = Calendar.getInstance();
                alarmOn.set(Calendar.HOUR_OF_DAY, hour);
                alarmOn.set(Calendar.MINUTE, minute);
                alarmOn.set(Calendar.SECOND, 0);
                alarmOn.set(Calendar.MILLISECOND, 0);

                Iterator it = set.iterator();
                while (it.hasNext()) {
                    String value = (String) it.next();
//                value has value like this : 2
                    Calendar alarmOnCal = Calendar.getInstance();
                    alarmOnCal.set(Calendar.HOUR_OF_DAY, hour);
                    alarmOnCal.set(Calendar.MINUTE, minute);
                    alarmOnCal.set(Calendar.SECOND, 0);
                    alarmOnCal.set(Calendar.MILLISECOND, 0);

                    // The offset in days works like this. If the target day is today, the offset
                    // is 0 while the time is still ahead and 7 once it has passed. If today is
                    // later in the week, it is 7 - today + target; if today is earlier, it is
                    // target - today. Example: today Thursday (5), target Monday (2): 7 - 5 + 2 =
                    // 4 days.
                    switch (Integer.parseInt(value)) {
                        case Calendar.SUNDAY:
                            if (alarmOn.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                // first check this alarm is already passed or its within future
                                if (alarmOn.getTimeInMillis() < new Date(System.currentTimeMillis()).getTime()) {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 7); // if alarm is already elapsed set it for next week same day same time.
                                } else {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 0); // if alarm yet to be executed assign 0
                                }
                            } else if (alarmOn.get(Calendar.DAY_OF_WEEK) > Calendar.SUNDAY) {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, 7 - alarmOn.get(Calendar.DAY_OF_WEEK) + Calendar.SUNDAY);
                            }
                            break;
                        case Calendar.MONDAY:
                            if (alarmOn.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                                if (alarmOn.getTimeInMillis() < new Date(System.currentTimeMillis()).getTime()) {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 7);
                                } else {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 0);
                                }
                            } else if (alarmOn.get(Calendar.DAY_OF_WEEK) > Calendar.MONDAY) {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, 7 - alarmOn.get(Calendar.DAY_OF_WEEK) + Calendar.MONDAY);
                            } else {
                                // Example: today Sunday (1), target Monday (2) gives 2 - 1 = 1 day
                                // ahead.
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, Calendar.MONDAY - alarmOn.get(Calendar.DAY_OF_WEEK));
                            }
                            break;
                        case Calendar.TUESDAY:
                            if (alarmOn.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                                if (alarmOn.getTimeInMillis() < new Date(System.currentTimeMillis()).getTime()) {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 7);
                                } else {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 0);
                                }
                            } else if (alarmOn.get(Calendar.DAY_OF_WEEK) > Calendar.TUESDAY) {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, 7 - alarmOn.get(Calendar.DAY_OF_WEEK) + Calendar.TUESDAY);
                            } else {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, Calendar.TUESDAY - alarmOn.get(Calendar.DAY_OF_WEEK));
                            }
                            break;
                        case Calendar.WEDNESDAY:
                            if (alarmOn.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                                if (alarmOn.getTimeInMillis() < new Date(System.currentTimeMillis()).getTime()) {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 7);
                                } else {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 0);
                                }
                            } else if (alarmOn.get(Calendar.DAY_OF_WEEK) > Calendar.WEDNESDAY) {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, 7 - alarmOn.get(Calendar.DAY_OF_WEEK) + Calendar.WEDNESDAY);
                            } else {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, Calendar.WEDNESDAY - alarmOn.get(Calendar.DAY_OF_WEEK));
                            }
                            break;
                        case Calendar.THURSDAY:
                            if (alarmOn.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                                if (alarmOn.getTimeInMillis() < new Date(System.currentTimeMillis()).getTime()) {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 7);
                                } else {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 0);
                                }
                            } else if (alarmOn.get(Calendar.DAY_OF_WEEK) > Calendar.THURSDAY) {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, 7 - alarmOn.get(Calendar.DAY_OF_WEEK) + Calendar.THURSDAY);
                            } else {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, Calendar.THURSDAY - alarmOn.get(Calendar.DAY_OF_WEEK));
                            }
                            break;
                        case Calendar.FRIDAY:
                            if (alarmOn.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                                if (alarmOn.getTimeInMillis() < new Date(System.currentTimeMillis()).getTime()) {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 7);
                                } else {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 0);
                                }
                            } else if (alarmOn.get(Calendar.DAY_OF_WEEK) > Calendar.FRIDAY) {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, 7 - alarmOn.get(Calendar.DAY_OF_WEEK) + Calendar.FRIDAY);
                            } else {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, Calendar.FRIDAY - alarmOn.get(Calendar.DAY_OF_WEEK));
                            }
                            break;
                        case Calendar.SATURDAY:
                            if (alarmOn.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                if (alarmOn.getTimeInMillis() < new Date(System.currentTimeMillis()).getTime()) {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 7);
                                } else {
                                    alarmOnCal.add(Calendar.DAY_OF_MONTH, 0);
                                }
                            } else {
                                alarmOnCal.add(Calendar.DAY_OF_MONTH, Calendar.SATURDAY - alarmOn.get(Calendar.DAY_OF_WEEK));
                            }
                            break;
                    }

                    Intent broadcastReceiverIntentInLoop = new Intent(context, ScheduleBroadcastReciever.class);
                    // Each day's own request code gives it a separate PendingIntent, which the 0
                    // to 7 cancel loop reaches on the next call. parseInt throws on a non-numeric
                    // entry, and the catch below then skips the days not yet set.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(value), broadcastReceiverIntentInLoop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (alarmManager != null) {
                            AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar 4 = " + alarmOn.getTimeInMillis());
                            // The repeat interval is seven days, so each alarm recurs on the same
                            // weekday.
                            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmOnCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                        }
                    } else {
                        if (alarmManager != null) {
                            AppLogger.log(context, " In SetAlarmForScheduleBackup  calendar 5 = " + alarmOn.getTimeInMillis());
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmOnCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                        }
                    }
                    AppLogger.log(context, "In SetAlarmForScheduleBackup:setAlarmManager:::setting ALARAM on day:" + alarmOnCal.get(Calendar.DAY_OF_WEEK));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
