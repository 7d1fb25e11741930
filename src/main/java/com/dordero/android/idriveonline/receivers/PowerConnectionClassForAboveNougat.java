/*
 * Decides, when power is connected, whether to start an on-charge upload on a background thread.
 * It reads a stored start date and time and two progress markers from a per-user preferences file,
 * measures the gap between the start date and today in whole days, and picks one of three
 * branches. On the first call it records today's date and time as the start and uploads at once.
 * Once a start date exists, every call (including one whose parse fails) ends by checking for
 * unprocessed upload categories on its own thread.
 */
package com.dordero.android.idriveonline.receivers;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.activities.OnChargeUploadClass;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import com.dordero.android.idriveonline.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PowerConnectionClassForAboveNougat {

	private String TAG = PowerConnectionClassForAboveNougat.class.getName();
	private Context context;
	/**
	 * Mirrors the "uploadStartedithDiffrenceDate" preference: true once an upload began on the
	 * same day as the stored start date, which keeps a second same-day connection from starting
	 * another.
	 */
	private boolean uploadStartedwithDiffrenceDateAs0 = false;
    private String uploadStartedForCurrentDayString = "";
    /**
     * Holds Date.compareTo of the stored "current day" against today: 0 for the same day, -1 for
     * an earlier day, 1 for a later one; it stays -1 when no day is stored.
     */
    private int uploadStartedForCurrentDayInt = -1;

	public PowerConnectionClassForAboveNougat(Context context) {

		this.context = context;
		uploadStartedwithDiffrenceDateAs0 = false;
        uploadStartedForCurrentDayString = "";
	}

	public void powerConnected() {

        // Both preference objects come from the same per-user file name, so writes through either
        // editor land in the same file.
        final SharedPreferences userPrefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        final SharedPreferences uploadPref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = uploadPref.edit();
        Date startDate, currentDate, currentTime = null, startTime = null;
        String currentDateString, currentTimeString;
        // The key checks keep the fields' previous values when a key is absent rather than
        // resetting them.
        if (uploadPref.contains("uploadStartedithDiffrenceDate")) {
            uploadStartedwithDiffrenceDateAs0 = uploadPref.getBoolean("uploadStartedithDiffrenceDate", false);
        }
        if (uploadPref.contains("backupOnChargeStartedForCurrentDay")) {
            uploadStartedForCurrentDayString = uploadPref.getString("backupOnChargeStartedForCurrentDay", "");
        }

        // Today's date and time are formatted to text here and parsed back below with the same
        // patterns, so the date carries no time of day and the time carries no date.
        currentDateString = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date());
        currentTimeString = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());

        SharedPreferences.Editor prefEditor = userPrefs.edit();

        if (userPrefs.contains("startDate")) {

            String startDateString, startTimeString;
            startDateString = userPrefs.getString("startDate", "");
            startTimeString = userPrefs.getString("startTime", "");

            //we are getting diffrence in dates
            long diffDays = 0;

            long diff = 0;

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                startDate = dateFormat.parse(startDateString);
                // A time parsed on its own falls on the epoch day, so the after() checks below
                // compare time of day only.
                startTime = timeFormat.parse(startTimeString);
                currentDate = dateFormat.parse(currentDateString);
                currentTime = timeFormat.parse(currentTimeString);
                if (!uploadStartedForCurrentDayString.isEmpty()) {
                    // Runs only when a day was stored; otherwise the marker keeps -1 or its
                    // earlier value.
                    uploadStartedForCurrentDayInt = dateFormat.parse(uploadStartedForCurrentDayString).compareTo(currentDate);
                }

                diff = currentDate.getTime() - startDate.getTime();
                // The gap is divided by 86,400,000 ms per day and rounded, so a 23-hour gap (0.958
                // days) counts as 1. Math.abs makes a start date in the future count like one in
                // the past.
                diffDays = Math.round(Math.abs(diff) / (double) (1000 * 60 * 60 * 24));
            } catch (Exception e) {

                // A parse failure, such as an empty stored start time, skips all three branches
                // and runs only the unprocessed-category check.
                e.printStackTrace();
                checkForUploadNotStartedCase(context);
                return;
            }
            // Same day as the start, not yet flagged, and later than the start time: the flag is
            // set before the upload thread starts, so a repeat connection that day falls through.
            if (diffDays == 0 && !uploadStartedwithDiffrenceDateAs0 && currentTime.after(startTime)) {
                AppLogger.log(context, TAG + " Started for = " + diffDays);
                editor.putBoolean("uploadStartedithDiffrenceDate", true);
                editor.apply();
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        new OnChargeUploadClass(context).handleChargeUpload();
                    }
                };
                new Thread(task).start();
            } else if ((diffDays == 1 || diffDays > 1) && currentTime.after(startTime)) {
                // With a gap of one or more days and a later time of day, the upload is skipped
                // only when the stored day equals today.
                if (uploadStartedForCurrentDayInt != 0) {
                    AppLogger.log(context, TAG + " Started for next consequent days= " + diffDays);
                    editor.putBoolean("uploadStartedithDiffrenceDate", false);
                    // commit() writes synchronously here, unlike apply() in the same-day branch.
                    editor.commit();
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            new OnChargeUploadClass(context).handleChargeUpload();
                        }
                    };
                    new Thread(task).start();
                }
            } else if ((diffDays == 1 || diffDays > 1)) {

                // Gap of one or more days but not yet past the start time: the upload starts if
                // the same-day flag is clear or the stored day was not today (marker -1).
                if (!uploadStartedwithDiffrenceDateAs0 || uploadStartedForCurrentDayInt == -1) {
                    AppLogger.log(context, TAG + " Started for next consequent days 1 = " + diffDays);
                    editor.putBoolean("uploadStartedithDiffrenceDate", false);
                    editor.commit();
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            new OnChargeUploadClass(context).handleChargeUpload();
                        }
                    };
                    new Thread(task).start();
                }
            }
            // Runs after whichever branch was taken, including when none started an upload.
            checkForUploadNotStartedCase(context);

        } else {
            // First connection: today's date and time become the reference that later calls
            // measure the day gap and time of day against.
            prefEditor.putString("startDate", currentDateString);
            prefEditor.putString("startTime", currentTimeString);
            prefEditor.apply();
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    new OnChargeUploadClass(context).handleChargeUpload();
                }
            };
            new Thread(task).start();
        }
    }

	private void checkForUploadNotStartedCase(final Context context)
	{
		// The category and connectivity checks run on a separate thread, so powerConnected returns
		// without waiting for them.
		new Thread(new Runnable() {
            @Override
            public void run() {
				if (Utility.checkUnProcessedCategoriesExist(context) && Utility.isOnline(context))
				{
					AppLogger.log(context, TAG + ":unprocessed category case:calling UploadCategoriesHandler");
					new UploadCategoriesHandler(context).onChargeUploadSettingsCheck();
				}
			}
		}).start();
	}
}
