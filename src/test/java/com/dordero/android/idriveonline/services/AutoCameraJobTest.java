package com.dordero.android.idriveonline.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;

import app.util.AppUtils;
import app.util.UploadColumns;

@RunWith(RobolectricTestRunner.class)
public class AutoCameraJobTest {

    /** The device's MediaStore: answers every query with the photo row the test puts there. */
    public static class DeviceMedia extends ContentProvider {
        static MatrixCursor row;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return row; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** JobParameters as the system hands them to a content-trigger job (its constructor is hidden). */
    static JobParameters triggered(int jobId, Uri uri) throws Exception {
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            Class<?>[] types = c.getParameterTypes();
            boolean hasUris = false;
            for (Class<?> t : types) hasUris |= t == Uri[].class;
            if (!hasUris) continue;
            Object[] args = new Object[types.length];
            boolean firstInt = true;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == int.class) { args[i] = firstInt ? jobId : 0; firstInt = false; }
                else if (types[i] == boolean.class) args[i] = false;
                else if (types[i] == long.class) args[i] = 0L;
                else if (types[i] == Uri[].class) args[i] = new Uri[]{uri};
                else if (types[i] == String[].class) args[i] = new String[]{uri.getAuthority()};
            }
            c.setAccessible(true);
            return (JobParameters) c.newInstance(args);
        }
        throw new AssertionError("no JobParameters constructor");
    }

    /**
     * Camera upload on: the content-trigger job is registered on MediaStore; a new photo fires it,
     * and the photo category is queued for upload (from module 2, the automatic one) and the job
     * registers its trigger again.
     */
    @Test
    public void aNewCameraPhotoIsQueuedByTheContentTriggerJob() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit()
                .putString("username", "u" + System.nanoTime() + "@example.com").commit();
        context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE).edit()
                .putBoolean("Autocameraupload", true).commit();

        new AutoCameraEventReceiverForNougatAndAbove().scheduleJob(context);
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(111100);
        assertEquals(4, job.getTriggerContentUris().length);

        File dir = new File(context.getExternalFilesDir(null), "DCIM/Camera");
        dir.mkdirs();
        File photo = new File(dir, "IMG_0001.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}); }
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42");
        MatrixCursor row = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATE_MODIFIED, MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE});
        row.addRow(new Object[]{42, 7, photo.getAbsolutePath(), "Camera", String.valueOf(System.currentTimeMillis()), 0, 0.0, 0.0});
        DeviceMedia.row = row;
        Robolectric.buildContentProvider(DeviceMedia.class).create(MediaStore.AUTHORITY);

        AutoCameraEventReceiverForNougatAndAbove service = Robolectric.setupService(AutoCameraEventReceiverForNougatAndAbove.class);
        assertTrue(service.onStartJob(triggered(111100, uri)));

        boolean queued = false;
        for (int i = 0; i < 100 && !queued; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Cursor c = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, null);
            while (c != null && c.moveToNext()) {
                queued |= c.getInt(c.getColumnIndex(UploadColumns.category)) == 1
                        && c.getInt(c.getColumnIndex(UploadColumns.module)) == 2;
            }
            if (c != null) c.close();
            if (!queued) Thread.sleep(50);
        }
        assertTrue(queued);
        assertTrue(context.getSystemService(JobScheduler.class).getPendingJob(111100) != null);
    }
}
