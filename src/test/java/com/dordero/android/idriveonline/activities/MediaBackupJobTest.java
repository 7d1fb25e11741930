package com.dordero.android.idriveonline.activities;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFolder;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.signUpAndIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import app.util.AppUtils;

/** Back up all: photos the device holds are scanned, queued and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class MediaBackupJobTest {

    /** Files handed to the upload work (status 4, as the scan leaves a file it has scheduled). */
    public static int queuedUploads(Application app) {
        try (android.database.Cursor c = app.getContentResolver().query(com.dordero.android.idriveonline.database.MyIDriveOnlineProvider.uploadInfoUri, null,
                "uploadstatus=?", new String[]{"4"}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** How many upload work requests the app has given WorkManager so far (it keeps those that have ended too). */
    public static int uploadWork(Application app) {
        try {
            return androidx.work.WorkManager.getInstance(app).getWorkInfosByTag("uploadServiceWorkManagerTag").get().size();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The Backup screen, its list laid out. */
    public static androidx.recyclerview.widget.RecyclerView backupScreenList() {
        BackupallActivtiy_New screen = Robolectric.buildActivity(BackupallActivtiy_New.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = screen.findViewById(com.dordero.android.idriveonline.R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The texts a row of the Backup screen shows. */
    public static String rowText(androidx.recyclerview.widget.RecyclerView list, int row) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        StringBuilder b = new StringBuilder();
        if (holder != null) texts(holder.itemView, b);
        return b.toString();
    }

    private static void texts(android.view.View v, StringBuilder b) {
        if (v instanceof android.widget.TextView && v.getVisibility() == android.view.View.VISIBLE) b.append(((android.widget.TextView) v).getText()).append('|');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), b);
        }
    }

    /**
     * Backs up one media row as a user does: chosen on the Backup screen, Backup tapped; the scan queues the files the
     * server lacks and schedules their upload work, which the phone runs.
     */
    public static void backUp(androidx.recyclerview.widget.RecyclerView list, int row) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int before = uploadWork(app);
        ScheduleBackupJobTest.clickRow(list, row);
        ((android.app.Activity) list.getContext()).findViewById(com.dordero.android.idriveonline.R.id.id_backup_button).performClick();
        org.junit.Assert.assertTrue(appLog(), PhoneJobSupport.waitFor(() -> uploadWork(app) > before, 15000));
        awaitQueuedUploads(app);
    }

    /** Waits while the phone's WorkManager runs the upload work of the queued files, until none is queued and the work has ended. */
    public static void awaitQueuedUploads(Application app) throws Exception {
        org.junit.Assert.assertTrue(appLog(), PhoneJobSupport.waitFor(() -> queuedUploads(app) == 0
                && PhoneJobSupport.workEnded("uploadServiceWorkManagerTag"), 60000));
    }

    public static String signUp() throws Exception {
        String user = signUpAndIn(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return user;
    }

    @Test
    public void photosOnTheDeviceAreBackedUpToTheirAlbumFolder() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = signUp();
        File photo = host.Phone.media("photo", "DCIM/Camera", "IMG_0101.jpg");

        String notBackedUp = "1" + context.getString(com.dordero.android.idriveonline.R.string.PHOTOS_ARE_NOT_PROTECTED);
        androidx.recyclerview.widget.RecyclerView list = backupScreenList();
        assertTrue(rowText(list, 1), PhoneJobSupport.waitFor(() -> rowText(list, 1).contains(notBackedUp), 15000));

        backUp(list, 1); // the Photos row

        Path up = serverFile(user, photo.getName());
        assertNotNull(appLog(), up);
        assertEquals("/" + AppUtils.getDeviceName(context) + "/Photos/Camera", serverFolder(user, up));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(up));
        // the screen counts the photo as backed up
        String upToDate = context.getString(com.dordero.android.idriveonline.R.string.PHOTOS_All_UPTODATE);
        assertTrue(rowText(list, 1) + appLog(), PhoneJobSupport.waitFor(() -> rowText(list, 1).contains(upToDate), 15000));
    }

    /**
     * Photos and videos chosen together on a phone that grants media access as Android 13 and later do: the photos
     * and then the videos reach the server, and both rows count them as backed up.
     */
    @Test
    public void photosAndVideosChosenTogetherAreBothBackedUpWithMediaAccess() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = signUpAndIn(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = host.Phone.media("photo", "DCIM/Camera", "IMG_0201.jpg");
        File video = host.Phone.media("video", "DCIM/Camera", "VID_0201.mp4");
        androidx.recyclerview.widget.RecyclerView list = backupScreenList();
        String videos = "1" + context.getString(com.dordero.android.idriveonline.R.string.VIDEOS_ARE_NOT_PROTECTED);
        assertTrue(rowText(list, 2), PhoneJobSupport.waitFor(() -> rowText(list, 2).contains(videos), 15000));
        ScheduleBackupJobTest.clickRow(list, 1);
        backUp(list, 2); // the photos, then the videos
        // the videos' scan follows the photos' uploads; their uploads run in turn
        assertTrue(appLog(), PhoneJobSupport.waitFor(() -> uploadWork(context) > 1 && queuedUploads(context) == 0
                && PhoneJobSupport.workEnded("uploadServiceWorkManagerTag"), 60000));

        assertNotNull(appLog(), serverFile(user, photo.getName()));
        assertNotNull(appLog(), serverFile(user, video.getName()));
        String photosUp = context.getString(com.dordero.android.idriveonline.R.string.PHOTOS_All_UPTODATE);
        String videosUp = context.getString(com.dordero.android.idriveonline.R.string.VIDEO_All_UPTODATE);
        assertTrue(rowText(list, 1) + rowText(list, 2), PhoneJobSupport.waitFor(() -> rowText(list, 1).contains(photosUp)
                && rowText(list, 2).contains(videosUp), 15000));
    }
}
