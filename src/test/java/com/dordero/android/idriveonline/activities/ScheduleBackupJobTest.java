package com.dordero.android.idriveonline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.ScheduleBroadcastReciever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.AppUtils;
import app.util.BackupScheduler;
import app.util.UploadColumns;

@RunWith(RobolectricTestRunner.class)
public class ScheduleBackupJobTest {

    static void signIn(Context context) {
        context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit()
                .putString("username", "u" + System.nanoTime() + "@example.com").commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static List<int[]> categoryRows(Context context) {
        List<int[]> rows = new ArrayList<>();
        Cursor c = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, null);
        while (c != null && c.moveToNext()) {
            rows.add(new int[]{c.getInt(c.getColumnIndex(UploadColumns.category)), c.getInt(c.getColumnIndex(UploadColumns.module))});
        }
        if (c != null) c.close();
        return rows;
    }

    /** Automatic backup → schedule → Photos, Monday 09:30 → one exact alarm for the next Monday 09:30. */
    @Test
    public void aScheduleSavedOnItsScreensArmsTheAlarm() {
        Context context = RuntimeEnvironment.getApplication();
        signIn(context);
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // "Alarms & reminders" allowed on the device
        AutomaticBackupSelectionActivity automatic = Robolectric.buildActivity(AutomaticBackupSelectionActivity.class).setup().get();
        clickRow((RecyclerView) automatic.findViewById(R.id.recyclerView), 1);
        Intent next = shadowOf(automatic).getNextStartedActivity();
        assertEquals(ScheduleBackupCategorySelectingActivity.class.getName(), next.getComponent().getClassName());

        ScheduleBackupCategorySelectingActivity screen = Robolectric.buildActivity(ScheduleBackupCategorySelectingActivity.class, next).setup().get();
        clickRow((RecyclerView) screen.findViewById(R.id.recyclerView), 1); // Photos
        screen.findViewById(R.id.id_save).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("schedule_dialog");
        assertNotNull(dialog);
        CheckBox monday = dialog.getView().findViewById(R.id.checkBox_mon);
        monday.performClick();
        dialog.getView().findViewById(R.id.id_setTime).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        dialog.getView().findViewById(R.id.id_save).performClick();
        idle();

        assertTrue(screen.isFinishing());
        SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        assertEquals(new HashSet<>(Arrays.asList("1")), prefs.getStringSet("scheduled_categories", null));
        assertEquals(new HashSet<>(Arrays.asList("2")), prefs.getStringSet("scheduled_days", null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() <= 7L * 24 * 3600 * 1000);
    }

    /**
     * The alarm fires: each scheduled category that no upload module has queued yet is queued
     * from module 3; one already queued (call logs, from module 1) is not queued again; the alarm
     * is set again for the next run.
     */
    @Test
    public void theFiredAlarmQueuesTheScheduledCategoriesAndRearms() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signIn(context);
        SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        prefs.edit().putStringSet("scheduled_categories", new HashSet<>(Arrays.asList("1", "5")))
                .putStringSet("scheduled_days", new HashSet<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7")))
                .putInt("PREF_SCHEDULE_HOUR", 0).putInt("PREF_SCHEDULE_MINUTE", 0).commit();
        ContentValues queued = new ContentValues();
        queued.put(UploadColumns.category, 5);
        queued.put(UploadColumns.module, 1);
        queued.put(UploadColumns.IS_CURRENT, 0);
        context.getContentResolver().insert(MyIDriveOnlineProvider.uploadCategoryTableUri, queued);
        new BackupScheduler(context).scheduleAlarms();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm armed = alarms.peekNextScheduledAlarm();
        // midnight already passed today: the daily alarm is for tomorrow
        assertTrue(armed.triggerAtTime > System.currentTimeMillis());

        // the clock reaches the alarm
        alarms.fireAlarm(armed);
        idle();

        List<String> rows = new ArrayList<>();
        for (int[] r : categoryRows(context)) rows.add(r[0] + "/" + r[1]);
        assertTrue(rows.toString(), rows.contains("1/3"));
        assertEquals(rows.toString(), 1, countStartingWith(rows, "5/"));
        assertTrue(rows.toString(), rows.contains("5/1"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(ScheduleBroadcastReciever.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    private static int countStartingWith(List<String> rows, String prefix) {
        int n = 0;
        for (String r : rows) if (r.startsWith(prefix)) n++;
        return n;
    }
}
