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
import android.database.MatrixCursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.util.AppUtils;

/** Back up all: videos, music and documents the device holds are scanned, queued and uploaded, one category after the other. */
@RunWith(RobolectricTestRunner.class)
public class VideosMusicBackupJobTest {

    /** Queued files whose upload the app has handed to WorkManager (unique work named by the file's path). */
    static int scheduled(Application app) {
        int n = 0;
        try (android.database.Cursor c = app.getContentResolver().query(com.dordero.android.idriveonline.database.MyIDriveOnlineProvider.uploadInfoUri, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                try {
                    for (androidx.work.WorkInfo w : androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork(c.getString(c.getColumnIndex("uploadfilepath"))).get()) {
                        if (w.getState() == androidx.work.WorkInfo.State.ENQUEUED) n++;
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return n;
    }

    /**
     * Videos, music and documents chosen together: the screen counts each as not backed up, each category is
     * scanned in turn, its files go to the folder the code names, and the music and other files counts then show them backed up.
     */
    @Test
    public void videosMusicAndDocumentsAreBackedUpOneCategoryAfterTheOther() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = MediaBackupJobTest.signUp();
        File video = host.Phone.media("video", "DCIM/Trip", "VID_0001.mp4");
        File song = host.Phone.media("music", "Music/Rock", "song.mp3");
        File doc = new File(Environment.getExternalStorageDirectory(), "Documents/report.pdf");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), ("report " + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
        androidx.recyclerview.widget.RecyclerView list = MediaBackupJobTest.backupScreenList();
        String music = "1" + context.getString(R.string.music_files), docs = "1" + context.getString(R.string.files_new);
        assertTrue(MediaBackupJobTest.rowText(list, 7), PhoneJobSupport.waitFor(() -> MediaBackupJobTest.rowText(list, 7).contains(music)
                && MediaBackupJobTest.rowText(list, 8).contains(docs), 15000));
        ScheduleBackupJobTest.clickRow(list, 2); // Videos
        ScheduleBackupJobTest.clickRow(list, 7); // Music
        ScheduleBackupJobTest.clickRow(list, 8); // Other files
        ((android.app.Activity) list.getContext()).findViewById(R.id.id_backup_button).performClick();
        // each category's scan hands its files to the upload work, which runs here
        for (int i = 0; i < 3 && PhoneJobSupport.waitFor(() -> scheduled(context) > 0, 15000); i++) MediaBackupJobTest.awaitQueuedUploads(context);

        String device = "/" + AppUtils.getDeviceName(context);
        Path upVideo = serverFile(user, video.getName());
        Path upSong = serverFile(user, song.getName());
        Path upDoc = serverFile(user, doc.getName());
        assertNotNull(appLog(), upVideo);
        assertNotNull(appLog(), upSong);
        assertNotNull(appLog(), upDoc);
        assertEquals(device + "/Videos/Trip", serverFolder(user, upVideo));
        assertEquals(device + "/Music/Rock", serverFolder(user, upSong));
        assertEquals(device + "/Other Files/Internal Storage/Documents", serverFolder(user, upDoc));
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(upSong));
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(upDoc));
        // the screen counts the music and the other files as backed up
        String musicUp = context.getString(R.string.MUSIC_UPTODATE), docsUp = context.getString(R.string.OTHERFILES_UPTODATE);
        assertTrue(MediaBackupJobTest.rowText(list, 7) + appLog(), PhoneJobSupport.waitFor(() -> MediaBackupJobTest.rowText(list, 7).contains(musicUp), 15000));
        assertTrue(MediaBackupJobTest.rowText(list, 8) + appLog(), PhoneJobSupport.waitFor(() -> MediaBackupJobTest.rowText(list, 8).contains(docsUp), 15000));
    }

}
