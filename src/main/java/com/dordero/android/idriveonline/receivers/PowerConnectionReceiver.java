/*
 * Reacts to the device being plugged in by starting a charge-time backup once the clock has passed
 * a stored start time. onReceive runs only for a logged-in user and acts only on
 * ACTION_POWER_CONNECTED. When the "Backuponcharge" preference exists, it compares today with the
 * stored "startDate" and "startTime" and may run OnChargeUpload.handleChargeUpload2 on a new
 * thread. The "uploadStartedithDiffrenceDate" flag and the "backupOnChargeStartedForCurrentDay"
 * date, both read from shared preferences, decide whether another start is allowed. Every
 * power-connected path except the first-start one ends in startCategoryUpload for categories still
 * waiting to be processed.
 */
package com.dordero.android.idriveonline.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.chargeupload.OnChargeUpload;

import app.util.UploadCategoriesHandler;
import app.util.AppLogger;
import util.AppUtils;

public class PowerConnectionReceiver extends  BroadcastReceiver {
    private String logTag =PowerConnectionReceiver.class.getName();
     /**
      * Loaded from "uploadStartedithDiffrenceDate" when that key exists; otherwise it keeps its
      * current value, which is false for a fresh instance. True blocks another start on the same
      * day as startDate.
      */
     private boolean uploadStarted = false;
    /**
     * Date text in MM/dd/yyyy form read from "backupOnChargeStartedForCurrentDay". It stays empty
     * when that key is absent, and then no comparison with today is made.
     */
    private String lastBackupDate = "";
    /**
     * Result of comparing lastBackupDate with today, where 0 means the same day. It stays -1 when
     * no date is stored, so the later-day branch goes ahead.
     */
    private int lastDateComparison = -1 ;
    /**
     * Both checks run on the new thread, not the receiver's thread. onChargeUploadSettingsCheck is
     * called only when unprocessed categories exist and auto upload is enabled.
     */
    private void startCategoryUpload(Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if(AppUtils.hasUnprocessedCategories(context) && AppUtils.isAutoUploadEnabled(context)){
                    AppLogger.log(context,logTag+":unprocessed category case:calling UploadCategoriesHandler");
                    new UploadCategoriesHandler(context).onChargeUploadSettingsCheck();
                }

            }
        }).start();


    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For a logged-out user nothing happens at all, not even the log line.
        if (AppUtils.isUserLoggedIn(context.getApplicationContext())) {
            final String action = intent.getAction();
            AppLogger.log(context, logTag + " action = " + action);
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {

                SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPreferencesName(context), 0);
                // Without the "Backuponcharge" key the whole charge-backup branch is skipped, and
                // only the category upload at the end runs.
                if (prefs.contains("Backuponcharge")) {

                    final SharedPreferences settings = context.getSharedPreferences(AppUtils.getPreferencesName(context), 0);
                    final SharedPreferences preferences = context.getSharedPreferences(AppUtils.getPreferencesName(context), 0);
                    final SharedPreferences.Editor editorBackgroundUpload = preferences.edit();

                    if (preferences.contains("uploadStartedithDiffrenceDate")) {
                        uploadStarted = preferences.getBoolean("uploadStartedithDiffrenceDate", false);
                    }

                    if (preferences.contains("backupOnChargeStartedForCurrentDay")) {
                        lastBackupDate =
                                preferences.getString("backupOnChargeStartedForCurrentDay", "");
                    }

                    // Today's date and time are captured as text in the same patterns as the
                    // stored values, so both sides parse the same way below.
                    SimpleDateFormat currentDate =
                            new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                    String dateString = currentDate.format(new Date());

                    SimpleDateFormat currentTime =
                            new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    String tiemString =
                            currentTime.format(new Date());

                    SharedPreferences.Editor editor = settings.edit();
                    // On the first power connection with backup on charge, the current date and
                    // time become the reference start point. An upload starts at once, and the
                    // method returns before startCategoryUpload.
                    if (!settings.contains("startDate")) {
                        editor.putString("startDate", dateString);
                        editor.putString("startTime", tiemString);
                        editor.apply();
                        // Run in thread instead of on main ui thread


                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {

                                new OnChargeUpload(context).handleChargeUpload2();

                            }
                        };
                        Thread thread = new Thread(runnable);
                        thread.start();
                        return;

                    } else {
                        long elapsedDays = 0;
                        String getDate = settings.getString("startDate", "");
                        String getTime = settings.getString("startTime", "");
                        Date startDate = null;

                        Date dateNow = null;
                        Date timeNow = null;
                        Date startTime = null;
                        try {
                            // The times are parsed with HH:mm:ss alone, so startTime and timeNow
                            // fall on the same base day and after() compares only the time of day.
                            // For example, 08:59:59 is not after a start of 09:00:00.
                            SimpleDateFormat datePattern = new SimpleDateFormat("MM/dd/yyyy");
                            SimpleDateFormat timePattern = new SimpleDateFormat("HH:mm:ss");
                            startDate = datePattern.parse(getDate);
                            startTime = timePattern.parse(getTime);
                            dateNow = datePattern.parse(dateString);
                            timeNow=timePattern.parse(tiemString);
                            if(!lastBackupDate.isEmpty()) {
                                SimpleDateFormat datePatternFully = new SimpleDateFormat("MM/dd/yyyy");
                                Date dateFullNow = datePatternFully.parse(lastBackupDate);
                                lastDateComparison = dateFullNow.compareTo(dateNow);
                            }
                            // Days between the stored start date and today, with the sign dropped.
                            // Rounding absorbs days that are not exactly 24 hours long: a 23-hour
                            // gap gives 0.958, which rounds to 1. A start date two days back gives
                            // -2.0, so the result is 2.
                            elapsedDays = Math.abs(Math.round(
                                    (startDate.getTime() - dateNow.getTime()) / (double) (24 * 60 * 60 * 1000)));


                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLogger.log(context, logTag + ": could not parse stored start date or time: " + e);
                            startCategoryUpload(context);
                            return;
                        }

                        // On the same day as startDate, an upload starts once the start time has
                        // passed. Setting the flag means later connections that day do nothing
                        // here.
                        if (elapsedDays == 0 && !uploadStarted && timeNow.after(startTime)) {
                            editorBackgroundUpload.putBoolean("uploadStartedithDiffrenceDate", true);
                            editorBackgroundUpload.apply(); // applying value true;
                            // Run in thread instead of on main ui thread


                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {

                                    new OnChargeUpload(context).handleChargeUpload2();

                                }
                            };
                            Thread thread = new Thread(runnable);
                            thread.start();

                        } else if ((elapsedDays == 1 || elapsedDays > 1) && timeNow.after(startTime)) {

                            if(lastDateComparison!=0) {
                                editorBackgroundUpload.putBoolean("uploadStartedithDiffrenceDate", false);
                                // commit writes synchronously before the upload thread starts,
                                // unlike the apply used in the same-day branch.
                                editorBackgroundUpload.commit();

                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {

                                        new OnChargeUpload(context).handleChargeUpload2();

                                    }
                                };
                                Thread thread = new Thread(runnable);
                                thread.start();
                            }

                        }

                    }

                }
                // Reached for every power connection that did not return above, whether or not a
                // charge backup started.
                startCategoryUpload(context);

            }
        }
    }
}
