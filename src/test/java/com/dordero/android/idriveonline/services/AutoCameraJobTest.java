package com.dordero.android.idriveonline.services;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFolder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.activities.MediaBackupJobTest;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;
import com.dordero.android.idriveonline.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class AutoCameraJobTest {

    /**
     * Camera upload turned on from the Backup screen (photos only): the content-trigger job is
     * registered on MediaStore; a new camera photo (the host's camera step) fires it, the app backs it up to the photos
     * folder on the server, and the job registers its trigger again.
     */
    @Test
    public void aNewCameraPhotoIsUploaded() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = MediaBackupJobTest.signUp();
        BackupallActivtiy_New screen = Robolectric.buildActivity(BackupallActivtiy_New.class).setup().get();
        screen.findViewById(R.id.switch_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment videos = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("28_dialog");
        ((AlertDialog) videos.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // photos only
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("Autocameraupload", false));
        // turning it on backs up the photos already there (none): wait until that run is over
        assertTrue(appLog(), PhoneJobSupport.waitFor(() -> Utility.getCurrentlyUploadingCategory(context) == -1 && categoryRows(context) == 0, 15000));
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(111100);
        assertEquals(4, job.getTriggerContentUris().length);

        host.Phone.camera("IMG_0001.jpg");
        File photo = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        assertTrue(appLog(), PhoneJobSupport.waitFor(() -> MediaBackupJobTest.queuedUploads(context) > 0, 15000));
        MediaBackupJobTest.runQueuedUploads(context);

        Path up = serverFile(user, photo.getName());
        assertNotNull(appLog(), up);
        assertEquals("/" + AppUtils.getDeviceName(context) + "/Photos/Camera", serverFolder(user, up));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(up));
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(111100));
    }

    private static int categoryRows(Context context) {
        try (Cursor c = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
