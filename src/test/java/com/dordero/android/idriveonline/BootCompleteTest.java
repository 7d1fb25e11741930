package com.dordero.android.idriveonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.dordero.android.idriveonline.upload.ScheduleBroadcastReciever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteTest {

    /** After a reboot the camera, network and battery jobs and the schedule alarm are set again. */
    @Test
    public void bootReArmsTheJobsAndTheScheduleAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit()
                .putString("username", "u" + System.nanoTime() + "@example.com").commit();
        context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE).edit()
                .putStringSet("scheduled_categories", new HashSet<>(Arrays.asList("1")))
                .putStringSet("scheduled_days", new HashSet<>(Arrays.asList("4")))
                .putInt("PREF_SCHEDULE_HOUR", 22).putInt("PREF_SCHEDULE_MINUTE", 15).commit();

        host.Phone.boot();

        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 100 && (ids.size() < 3 || alarms.peekNextScheduledAlarm() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            ids.clear();
            for (JobInfo job : jobs.getAllPendingJobs()) ids.add(job.getId());
        }
        assertTrue(ids.toString(), ids.containsAll(Arrays.asList(111100, 11111000, 1111100000)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(ScheduleBroadcastReciever.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
    }
}
