package com.dordero.android.idriveonline.activities;

import static com.dordero.android.idriveonline.activities.ScheduleBackupJobTest.categoryRows;
import static com.dordero.android.idriveonline.activities.ScheduleBackupJobTest.clickRow;
import static com.dordero.android.idriveonline.activities.ScheduleBackupJobTest.idle;
import static com.dordero.android.idriveonline.activities.ScheduleBackupJobTest.signIn;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BackupOnChargeJobTest {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
    }

    private static boolean waitFor(Context context, String key) throws InterruptedException {
        for (int i = 0; i < 80; i++) {
            idle();
            if (prefs(context).contains(key)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static void powerConnected(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
    }

    /** Automatic backup → on charge → Photos; power connected: the photos are backed up to the server, once for the day. */
    @Test
    public void powerConnectedRunsTheOnChargeBackupOnceADay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String user = MediaBackupJobTest.signUp();
        File photo = host.Phone.media("photo", "DCIM/Camera", "IMG_0401.jpg");
        ActivityController<AutomaticBackupSelectionActivity> automatic = Robolectric.buildActivity(AutomaticBackupSelectionActivity.class).setup();
        clickRow((RecyclerView) automatic.get().findViewById(R.id.recyclerView), 0);
        Intent next = shadowOf(automatic.get()).getNextStartedActivity();
        assertEquals(BackupOnChargeSelectingActivity.class.getName(), next.getComponent().getClassName());
        BackupOnChargeSelectingActivity screen = Robolectric.buildActivity(BackupOnChargeSelectingActivity.class, next).setup().get();
        clickRow((RecyclerView) screen.findViewById(R.id.recyclerView), 1); // Photos
        screen.findViewById(R.id.id_save).performClick();
        assertTrue(screen.isFinishing());
        automatic.pause().resume();
        assertTrue(prefs(context).getBoolean("Backuponcharge", false));
        assertEquals(new HashSet<>(Arrays.asList("1")), prefs(context).getStringSet("selected_categories", null));

        host.Phone.power();
        idle();
        assertTrue(waitFor(context, "backupOnChargeStartedForCurrentDay"));
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(new Date());
        assertEquals(today, prefs(context).getString("backupOnChargeStartedForCurrentDay", ""));
        assertTrue(prefs(context).getBoolean("uploadStartedithDiffrenceDate", false));
        assertTrue(appLog(), PhoneJobSupport.waitFor(() -> MediaBackupJobTest.queuedUploads((Application) context) > 0, 15000));
        MediaBackupJobTest.runQueuedUploads((Application) context);
        Path up = serverFile(user, photo.getName());
        assertNotNull(appLog(), up);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(up));

        // plugged in again the same day: the on-charge backup does not start again
        prefs(context).edit().remove("backupOnChargeStartedForCurrentDay").commit();
        powerConnected(context);
        assertFalse(waitFor(context, "backupOnChargeStartedForCurrentDay"));
    }

    /** The charge condition: signed out nothing happens; not charging records the start but queues nothing. */
    @Test
    public void onlyASignedInChargingDeviceStartsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit().putString("username", "").commit();
        prefs(context).edit().putBoolean("Backuponcharge", true)
                .putStringSet("selected_categories", new HashSet<>(Arrays.asList("1"))).commit();
        powerConnected(context);
        assertFalse(waitFor(context, "startDate"));

        signIn(context);
        prefs(context).edit().putBoolean("Backuponcharge", true)
                .putStringSet("selected_categories", new HashSet<>(Arrays.asList("1"))).commit();
        host.Phone.battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        powerConnected(context);
        assertTrue(waitFor(context, "startDate"));
        assertFalse(waitFor(context, "backupOnChargeStartedForCurrentDay"));
        for (int[] r : categoryRows(context)) assertFalse(r[0] == 1 && r[1] == 4);
    }
}
