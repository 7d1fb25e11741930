package com.dordero.android.idriveonline.activities;

import static com.dordero.android.idriveonline.activities.ScheduleBackupJobTest.categoryRows;
import static com.dordero.android.idriveonline.activities.ScheduleBackupJobTest.clickRow;
import static com.dordero.android.idriveonline.activities.ScheduleBackupJobTest.idle;
import static com.dordero.android.idriveonline.activities.ScheduleBackupJobTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupAllJobTest {

    /**
     * Back up all: Contacts and Call logs chosen on the screen, Backup → both categories are queued
     * for upload. (Photos cannot be chosen here yet: the tap asks Environment.isExternalStorageManager(),
     * which throws under Robolectric.)
     */
    @Test
    public void backupNowQueuesTheChosenCategories() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        signIn(context);
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the device has its shared storage (all-files access is asked of it)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(context.getExternalFilesDir(null).toPath());
        BackupallActivtiy_New screen = Robolectric.buildActivity(BackupallActivtiy_New.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        idle();
        assertTrue(list.getAdapter().getItemCount() >= 8);
        clickRow(list, 0); // Contacts
        clickRow(list, 6); // CallLogs
        screen.findViewById(R.id.id_backup_button).performClick();
        // the chosen categories are queued on the tap itself, before the background upload starts
        List<Integer> queued = new ArrayList<>();
        for (int[] r : categoryRows(context)) queued.add(r[0]);
        assertTrue(queued.toString(), queued.contains(0) && queued.contains(5));
    }

}
