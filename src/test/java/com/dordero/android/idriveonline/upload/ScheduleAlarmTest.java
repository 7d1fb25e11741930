package com.dordero.android.idriveonline.upload;

import static com.dordero.android.idriveonline.activities.ScheduleBackupJobTest.categoryRows;
import static com.dordero.android.idriveonline.activities.ScheduleBackupJobTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.util.AppUtils;
import app.util.BackupScheduler;
import app.util.UploadColumns;

/** The schedule alarm's target (ScheduleBroadcastReciever, which runs ScheduleBackupAlarmHandlerClass). */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmTest {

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

        // the phone's clock reaches the alarm
        host.Background.skip((armed.triggerAtTime - System.currentTimeMillis()) / 1000.0);
        host.Background.tick();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> rows = new ArrayList<>();
        for (int[] r : categoryRows(context)) rows.add(r[0] + "/" + r[1]);
        assertTrue(rows.toString(), rows.contains("1/3"));
        assertEquals(rows.toString(), 1, countStartingWith(rows, "5/"));
        assertTrue(rows.toString(), rows.contains("5/1"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(ScheduleBroadcastReciever.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    /** Two weekdays selected: each keeps an alarm of its own. */
    @Test
    public void eachSelectedWeekdayGetsItsOwnAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        signIn(context);
        context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE).edit()
                .putStringSet("scheduled_days", new HashSet<>(Arrays.asList("2", "4")))
                .putInt("PREF_SCHEDULE_HOUR", 9).putInt("PREF_SCHEDULE_MINUTE", 0).commit();
        new BackupScheduler(context).scheduleAlarms();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    private static int countStartingWith(List<String> rows, String prefix) {
        int n = 0;
        for (String r : rows) if (r.startsWith(prefix)) n++;
        return n;
    }
}
