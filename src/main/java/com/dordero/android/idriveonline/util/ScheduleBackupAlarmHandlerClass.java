/*
 * Runs the scheduled backup when its alarm fires, and works out and registers the next alarm. On a
 * trigger, handleAlarmTriggeredCase starts a photo/video count task through the main looper. It
 * then reads the upload category table into a map from category to the modules that queued it. It
 * inserts, as module 3, each category from the per-user "scheduled_categories" preference that
 * modules 1 to 4 have not already queued, and then starts UploadCategoriesHandler on a new thread.
 * setNextScheduledDay picks the next weekday from "scheduled_days", saves it under
 * PREF_SCHEDULE_DAY and registers a wake-up broadcast to ScheduleBroadcastReciever for that day.
 * Both paths share the preferences and editor opened in the constructor.
 */
package com.dordero.android.idriveonline.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dordero.android.idriveonline.Task.CountForPhotosVideosTask;
import com.dordero.android.idriveonline.Task.InternetAvailableOrNotTask;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.ScheduleBroadcastReciever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implements InternetCallBack so that isInternetAvailable can receive the result of a connectivity
 * check and start the upload from there.
 */
public class ScheduleBackupAlarmHandlerClass implements InternetAvailableOrNotTask.InternetCallBack {
    private String TAG = ScheduleBackupAlarmHandlerClass.class.getSimpleName();
    Context context = null;
    /**
     * Per-user preferences holding the scheduled categories, days and hour/minute; read by both
     * handleAlarmTriggeredCase and setNextScheduledDay.
     */
    private SharedPreferences settings_username = null;
    /**
     * A single editor created once and reused by setNextScheduledDay to commit the chosen day.
     */
    private SharedPreferences.Editor editor = null;
    private Handler handler = null;



    /**
     * The preference file name comes from Utility.getPreferenceNameWithUsername for this context,
     * so every read and write in this class targets that one file.
     */
    public ScheduleBackupAlarmHandlerClass(Context context) {
        this.context = context;
        settings_username = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        editor = settings_username.edit();
        handler = new Handler(Looper.getMainLooper());

    }

    /**
     * Order matters here: the category rows are bulk-inserted before the upload thread starts, so
     * UploadCategoriesHandler sees them. The count task is only posted, so this method does not
     * wait for it.
     */
    public void handleAlarmTriggeredCase() {
        // Posting to the main looper starts the AsyncTask from the main thread, whatever thread
        // this method runs on.
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    (new CountForPhotosVideosTask(context, 3))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } catch (Exception e) {
                    // A failure to start the count task is only logged, and category processing
                    // below still runs.
                    AppLogger.log(context, TAG + " :: CountForPhotosVideosTask Exception in ScheduleBackupAlarmHandlerClass= " + Utility.getStackTrace(e));
                    e.printStackTrace();
                }
            }
        });


        AppLogger.log(context, "ScheduleBackupAlarmHandlerClass:ALARAM triggered");

        // Maps each category id to the from_module value of every row for it; a category queued
        // twice by the same module lists that module twice.
        HashMap<Integer, ArrayList<Integer>> category_from_module = new HashMap<Integer, ArrayList<Integer>>();
        Cursor categoryCursor = null;

        try {
            // Reads every row and column of the upload category table; the map is built only from
            // the name and from_module columns.
            categoryCursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null, null);

            if (null != categoryCursor && categoryCursor.getCount() > 0) {
                if (categoryCursor.moveToFirst()) {
                    do {
                        int categoryId = categoryCursor.getInt(categoryCursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
                        int from_module = categoryCursor.getInt(categoryCursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));

                        AppLogger.log(context, "ScheduleBackupAlarmHandlerClass:   module: " + from_module + " category: " + categoryId);

                        if (category_from_module.containsKey(categoryId)) {
                            ArrayList<Integer> temp_modules = category_from_module.get(categoryId);
                            temp_modules.add(from_module);
                            category_from_module.put(categoryId, temp_modules);
                        } else {
                            ArrayList<Integer> temp_modules = new ArrayList<Integer>();
                            temp_modules.add(from_module);
                            category_from_module.put(categoryId, temp_modules);
                        }

                    } while (categoryCursor.moveToNext());

                }

            }
        } catch (Exception e) {
            // Query errors are swallowed, so the map may be partial or empty; then more scheduled
            // categories look unqueued and get inserted below.
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is released even when reading a row throws.
            if (categoryCursor != null)
                categoryCursor.close();


        }


        // The default empty set means no categories are added when the schedule has none stored;
        // the set holds category ids as decimal strings.
        Set<String> scheduled_categories_string = settings_username.getStringSet("scheduled_categories", new HashSet<String>());
        AppLogger.log(context, "ScheduleBackupAlarmHandlerClass:scheduled categories:" + Arrays.toString(scheduled_categories_string.toArray(new String[scheduled_categories_string.size()])));


        ArrayList<Integer> temp_categories_to_be_added = new ArrayList<Integer>();

        // Example: table rows (5, module 1) and (7, module 9) with scheduled {"5","7","8"} add 7
        // and 8. 5 is skipped because module 1 already queued it, and 7 is added because module 9
        // is not among 1 to 4.
        for (String string_categoryId : scheduled_categories_string) {

            // Integer.parseInt throws NumberFormatException for a non-numeric entry, and nothing
            // in this method catches it here.
            if (category_from_module.containsKey(Integer.parseInt(string_categoryId))) {

                ArrayList<Integer> modules = category_from_module.get(Integer.parseInt(string_categoryId));

                // A category is skipped when any of modules 1, 2, 3 or 4 already has a row for it;
                // rows from other module values do not block it.
                AppLogger.log(context, "ScheduleBackupAlarmHandlerClass:  from module: " + Arrays.toString(modules.toArray()));
                //check whether this categoryID is already queued by a module or not
                if (!modules.contains(3) && !modules.contains(1) && !modules.contains(2) && !modules.contains(4)) {
                    //add this categoryId to be added in category table
                    temp_categories_to_be_added.add(Integer.parseInt(string_categoryId));
                }


            } else {
                // A scheduled category with no row in the table at all is always queued.
                temp_categories_to_be_added.add(Integer.parseInt(string_categoryId));


            }

        }

        if (temp_categories_to_be_added.size() > 0) {

            // The array is sized exactly to the list, so every slot is filled by the loop below
            // before bulkInsert.
            ContentValues[] allContentValues = new ContentValues[temp_categories_to_be_added.size()];

            int i = 0;
            for (Integer categoryId : temp_categories_to_be_added) {
                ContentValues contentValues = new ContentValues();

                contentValues.put(Constants.UPLOAD_CATEGORY_COL_NAME, categoryId);
                // The rows are tagged with module 3, so the next alarm sees them as already queued
                // and does not insert them again while they remain.
                contentValues.put(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE, 3);
                // New rows start with is-current-upload set to 0.
                contentValues.put(Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD, 0);


                allContentValues[i] = contentValues;
                i++;
            }
            // One bulkInsert call sends all rows to the provider together.
            context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, allContentValues);


            AppLogger.log(context, "ScheduleBackupAlarmHandlerClass:categories added to DB:" + temp_categories_to_be_added.toString());
        } else {

            AppLogger.log(context, "ScheduleBackupAlarmHandlerClass:categories added to DB:nil");

        }


        // The upload runs on a fresh background thread so this method returns without waiting for
        // it.
        new Thread(new Runnable() {
            public void run() {
                (new UploadCategoriesHandler(context)).onBackupNowButtonClicked();
            }
        }).start();

    }


    /**
     * Only the boolean is used; the view, list position and type arguments are ignored. The upload
     * starts on whatever thread delivers this callback.
     */
    @Override
    public void isInternetAvailable(boolean isNetAvailable, View v, int listPosition, String type_to_backup) {

        if (isNetAvailable) {
            AppLogger.log(context, TAG + ":Internet is available:calling UploadCategoriesHandler");
            (new UploadCategoriesHandler(context)).onBackupNowButtonClicked();
        } else {
            AppLogger.log(context, TAG + ":Internet is not available");

        }

    }


    /**
     * Picks the next scheduled weekday after now, stores it as the only element of
     * PREF_SCHEDULE_DAY, and sets an alarm at the stored hour and minute on that day.
     */
    private void setNextScheduledDay(final Context context) {

        // Re-opens the preferences from the given context if the field is null; the editor used
        // later still comes from the constructor.
        if (settings_username == null) {
            settings_username = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        }
        // Day entries are the strings "1" to "7" (Sunday to Saturday). Being single characters,
        // their TreeSet string order matches numeric order.
        Set<String> scheduleSetToSet = settings_username.getStringSet("scheduled_days", new HashSet<String>());
        SortedSet<String> sortedDays = new TreeSet<String>(scheduleSetToSet);
        // A missing hour or minute defaults to 0.
        int scheduleHour = settings_username.getInt("PREF_SCHEDULE_HOUR", 0);// by default midnight
        int scheduleMinute = settings_username.getInt("PREF_SCHEDULE_MINUTE", 0);// by default midnight


        Calendar currentTimeCalendar = Calendar.getInstance();//current
        int dayFromCalender = currentTimeCalendar.get(Calendar.DAY_OF_WEEK); //Sunday=1 and saturday=7
        int currentHour = currentTimeCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = currentTimeCalendar.get(Calendar.MINUTE);

        Set<String> nextScheduledDaySet = new HashSet<>();//days to schedule
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // With no scheduled days, nothing is stored and no alarm is set.
        if (scheduleSetToSet.size() == 0) {
            return;
        }
        // A time of exactly 00:00 is treated like no schedule, so midnight can never be scheduled.
        if (scheduleHour == 0 && scheduleMinute == 0) {
            return;
        }


        String nextScheduleDay = "";
        // With only one day there is no search: that day is chosen even if today's time has
        // already passed, and the offset switch below moves it a week ahead.
        if (sortedDays.size() == 1) {
            nextScheduleDay = sortedDays.first();
        } else {
            // tailSet holds the scheduled days on or after today. Example: days {"2","4","6"} on
            // Thursday (5) give {"6"}, while on Saturday (7) they give an empty set and wrap to
            // "2".
            SortedSet<String> tailSet = sortedDays.tailSet(String.valueOf(dayFromCalender));
            if (tailSet.isEmpty()) {
                nextScheduleDay = sortedDays.first();
            } else {
                // When today is itself a scheduled day, only hours are compared. At 09:45 with a
                // 09:30 schedule, 9 is not less than 9, so the next day is chosen.
                if (Integer.parseInt(tailSet.first()) == dayFromCalender) {

                    if (currentHour < scheduleHour) {
                        nextScheduleDay = tailSet.first();

                        AppLogger.log(context, "hour < scheduled_hour :  hour = " + currentHour + " scheduled_hour = " + scheduleHour + " nextScheduleDay = " + nextScheduleDay);
                    } else {

                        // Example: days {"2","4","6"}, Wednesday (4) at 10:00, schedule 09:30:
                        // tailSet("5") is {"6"}, so Friday. On Saturday the key "8" sorts after
                        // every day, so the set is empty and it wraps to the first day.
                        SortedSet<String> tailSet_next = sortedDays.tailSet(String.valueOf(dayFromCalender + 1));
                        if (tailSet_next.isEmpty()) {
                            nextScheduleDay = sortedDays.first();
                        } else {
                            nextScheduleDay = tailSet_next.first();
                        }

                        AppLogger.log(context, "tailSet_next = " + tailSet_next + " nextScheduleDay = " + nextScheduleDay);

                    }

                } else {

                    nextScheduleDay = tailSet.first();
                    AppLogger.log(context, " nextScheduleDay = " + nextScheduleDay);


                }
            }
        }
        // nextScheduleDay is never empty here, because sortedDays has at least one element once
        // the early returns are passed.
        nextScheduledDaySet.add(nextScheduleDay);

        editor.putStringSet("PREF_SCHEDULE_DAY", nextScheduledDaySet);
        // commit writes synchronously, so the chosen day is stored before the alarm is registered.
        editor.commit();


        AppLogger.log(context, "SetAlarmForScheduleBackup nextScheduledDaySet :" + Arrays.toString(nextScheduledDaySet.toArray(new String[nextScheduledDaySet.size()])));

        // This is today at the scheduled hour and minute. Its weekday gives the offset, and its
        // time is compared with now when the target day is today.
        Calendar scheduledCalendar = Calendar.getInstance();
        scheduledCalendar.set(Calendar.HOUR_OF_DAY, scheduleHour);
        scheduledCalendar.set(Calendar.MINUTE, scheduleMinute);
        scheduledCalendar.set(Calendar.SECOND, 0);
        scheduledCalendar.set(Calendar.MILLISECOND, 0);

        // The set always holds exactly one day here, so the loop body runs once.
        if (nextScheduledDaySet.size() > 0) {


            for (String dayToBackUpOnString : nextScheduledDaySet) {
                //Sunday=1 and saturday=7

                //For all schedule days create alarams
                currentTimeCalendar.set(Calendar.HOUR_OF_DAY, scheduleHour);
                // Resets the base calendar to today at the scheduled time before the day offset is
                // added.
                currentTimeCalendar.set(Calendar.MINUTE, scheduleMinute);
                currentTimeCalendar.set(Calendar.SECOND, 0);
                currentTimeCalendar.set(Calendar.MILLISECOND, 0);
                // Each case adds the days from today to the target weekday. When today is the
                // target, it adds 7 if the time has passed and 0 if not; when today is later, it
                // adds 7 - today + target; when earlier, it adds target - today.
                switch (Integer.parseInt(dayToBackUpOnString)) {
                    case 1:
                        // Sunday is weekday 1, so today can never be earlier than it and only two
                        // branches are needed.
                        if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                            if (scheduledCalendar.getTimeInMillis() < (new Date()).getTime()) {
                                currentTimeCalendar.add(Calendar.DATE, 7);
                            } else {
                                currentTimeCalendar.add(Calendar.DATE, 0);
                            }
                        } else if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) > Calendar.SUNDAY) {
                            // Example: target Sunday (1) on Wednesday (4) adds 7 - 4 + 1 = 4 days.
                            currentTimeCalendar.add(Calendar.DATE, 7 - scheduledCalendar.get(Calendar.DAY_OF_WEEK) + Calendar.SUNDAY);
                        }
                        break;

                    case 2:
                        if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                            if (scheduledCalendar.getTimeInMillis() < (new Date()).getTime()) {
                                currentTimeCalendar.add(Calendar.DATE, 7);
                            } else {
                                currentTimeCalendar.add(Calendar.DATE, 0);
                            }
                        } else if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) > Calendar.MONDAY) {
                            // Example: target Monday (2) on Thursday (5) adds 7 - 5 + 2 = 4 days.
                            currentTimeCalendar.add(Calendar.DATE, 7 - scheduledCalendar.get(Calendar.DAY_OF_WEEK) + Calendar.MONDAY);
                        } else {
                            // Only reachable on Sunday: target Monday adds 2 - 1 = 1 day.
                            currentTimeCalendar.add(Calendar.DATE, Calendar.MONDAY - scheduledCalendar.get(Calendar.DAY_OF_WEEK));
                        }
                        break;

                    case 3:
                        if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                            if (scheduledCalendar.getTimeInMillis() < (new Date()).getTime()) {
                                currentTimeCalendar.add(Calendar.DATE, 7);
                            } else {
                                currentTimeCalendar.add(Calendar.DATE, 0);
                            }
                        } else if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) > Calendar.TUESDAY) {
                            currentTimeCalendar.add(Calendar.DATE, 7 - scheduledCalendar.get(Calendar.DAY_OF_WEEK) + Calendar.TUESDAY);
                        } else {
                            currentTimeCalendar.add(Calendar.DATE, Calendar.TUESDAY - scheduledCalendar.get(Calendar.DAY_OF_WEEK));
                        }

                        break;

                    case 4:
                        if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                            if (scheduledCalendar.getTimeInMillis() < (new Date()).getTime()) {
                                currentTimeCalendar.add(Calendar.DATE, 7);
                            } else {
                                currentTimeCalendar.add(Calendar.DATE, 0);
                            }
                        } else if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) > Calendar.WEDNESDAY) {
                            currentTimeCalendar.add(Calendar.DATE, 7 - scheduledCalendar.get(Calendar.DAY_OF_WEEK) + Calendar.WEDNESDAY);
                        } else {
                            currentTimeCalendar.add(Calendar.DATE, Calendar.WEDNESDAY - scheduledCalendar.get(Calendar.DAY_OF_WEEK));
                        }
                        break;

                    case 5:
                        if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                            if (scheduledCalendar.getTimeInMillis() < (new Date()).getTime()) {
                                currentTimeCalendar.add(Calendar.DATE, 7);
                            } else {
                                currentTimeCalendar.add(Calendar.DATE, 0);
                            }
                        } else if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) > Calendar.THURSDAY) {
                            currentTimeCalendar.add(Calendar.DATE, 7 - scheduledCalendar.get(Calendar.DAY_OF_WEEK) + Calendar.THURSDAY);
                        } else {
                            currentTimeCalendar.add(Calendar.DATE, Calendar.THURSDAY - scheduledCalendar.get(Calendar.DAY_OF_WEEK));
                        }
                        break;

                    case 6:
                        if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                            if (scheduledCalendar.getTimeInMillis() < (new Date()).getTime()) {
                                currentTimeCalendar.add(Calendar.DATE, 7);
                            } else {
                                currentTimeCalendar.add(Calendar.DATE, 0);
                            }
                        } else if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) > Calendar.FRIDAY) {
                            currentTimeCalendar.add(Calendar.DATE, 7 - scheduledCalendar.get(Calendar.DAY_OF_WEEK) + Calendar.FRIDAY);
                        } else {
                            currentTimeCalendar.add(Calendar.DATE, Calendar.FRIDAY - scheduledCalendar.get(Calendar.DAY_OF_WEEK));
                        }
                        break;

                    case 7:
                        if (scheduledCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            if (scheduledCalendar.getTimeInMillis() < (new Date()).getTime()) {
                                currentTimeCalendar.add(Calendar.DATE, 7);
                            } else {
                                currentTimeCalendar.add(Calendar.DATE, 0);
                            }
                        } else {
                            // Saturday is weekday 7, so today is never later than it. Example:
                            // target Saturday on Tuesday (3) adds 7 - 3 = 4 days.
                            currentTimeCalendar.add(Calendar.DATE, Calendar.SATURDAY - scheduledCalendar.get(Calendar.DAY_OF_WEEK));
                        }
                        break;


                }
                Intent intent = new Intent(context, ScheduleBroadcastReciever.class);
                // The request code is the weekday number, so each weekday has its own
                // PendingIntent. Setting a new alarm with the same code replaces the earlier alarm
                // for that day.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(dayToBackUpOnString), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The alarm API is chosen by SDK level, newest first; each branch sets the same
                // trigger time.
                if (Build.VERSION.SDK_INT >= 23)
                {
                    if (am != null) {
                        // From API 23, this alarm fires at the exact time and also in Doze idle
                        // mode.
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, currentTimeCalendar.getTimeInMillis(), pendingIntent);
                    }

                } else if (Build.VERSION.SDK_INT >= 21) {
                    // On API 21 and 22, the alarm-clock form is used, with the same PendingIntent
                    // as the show intent.
                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(currentTimeCalendar.getTimeInMillis(), pendingIntent);
                    if (am != null) {
                        am.setAlarmClock(alarmClockInfo, pendingIntent);
                    }

                } else if (Build.VERSION.SDK_INT >= 19) {
                    if (am != null) {
                        // On API 19 and 20, setExact keeps the time exact, since plain set may be
                        // batched there.
                        am.setExact(AlarmManager.RTC_WAKEUP, currentTimeCalendar.getTimeInMillis(), pendingIntent);
                    }

                } else {
                    if (am != null) {
                        am.set(AlarmManager.RTC_WAKEUP, currentTimeCalendar.getTimeInMillis(), pendingIntent);
                    }

                }

                // Logs the weekday number of the alarm that was just computed.
                AppLogger.log(context, "In SetAlarmForScheduleBackup:setAlarmManager  123 :::setting ALARAM on day:" + currentTimeCalendar.get(Calendar.DAY_OF_WEEK));
            }
        }

    }
}
