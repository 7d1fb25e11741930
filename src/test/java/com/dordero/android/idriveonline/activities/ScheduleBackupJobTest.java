package com.dordero.android.idriveonline.activities;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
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
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import app.util.AppUtils;
import app.util.UploadColumns;

@RunWith(RobolectricTestRunner.class)
public class ScheduleBackupJobTest {

    public static void signIn(Context context) {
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

    public static List<int[]> categoryRows(Context context) {
        List<int[]> rows = new ArrayList<>();
        Cursor c = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, null);
        while (c != null && c.moveToNext()) {
            rows.add(new int[]{c.getInt(c.getColumnIndex(UploadColumns.category)), c.getInt(c.getColumnIndex(UploadColumns.module))});
        }
        if (c != null) c.close();
        return rows;
    }

    /**
     * Automatic backup → schedule → Photos, Monday 09:30 → one exact alarm for the next Monday 09:30;
     * when the clock reaches it, the photos on the device are backed up to the server.
     */
    @Test
    public void aScheduleSavedOnItsScreensBacksUpThePhotosWhenItsTimeComes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String user = MediaBackupJobTest.signUp();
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

        File photo = host.Phone.media("photo", "DCIM/Camera", "IMG_0301.jpg");
        alarms.fireAlarm(alarm);
        assertTrue(appLog(), PhoneJobSupport.waitFor(() -> MediaBackupJobTest.queuedUploads((Application) context) > 0, 15000));
        MediaBackupJobTest.runQueuedUploads((Application) context);
        Path up = serverFile(user, photo.getName());
        assertNotNull(appLog(), up);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(up));
    }
}
