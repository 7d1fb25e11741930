package com.dordero.android.idriveonline.activities;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFolder;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import app.util.AppUtils;

/** Upload from the device: music picked by album on its screens is backed up from the Backup screen. */
@RunWith(RobolectricTestRunner.class)
public class MusicUploadJobTest {

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static int picked(Application app) {
        try (Cursor c = app.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, "uploadstatus=? AND uploadfilemime=?", new String[]{"3", "6"}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void aSongPickedInItsAlbumIsBackedUp() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = MediaBackupJobTest.signUp();
        File song = host.Phone.media("music", "Music/Rock", "a song.mp3");
        File other = host.Phone.media("music", "Music/Rock", "b song.mp3");

        // on the Backup screen, the Music row's check box opens the music albums
        RecyclerView backup = MediaBackupJobTest.backupScreenList();
        BackupallActivtiy_New backupScreen = (BackupallActivtiy_New) backup.getContext();
        assertTrue(waitFor(() -> laidOut(backup).findViewHolderForAdapterPosition(7) != null, 15000));
        backup.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.id_checkBox).performClick();
        Intent albumsIntent = shadowOf(backupScreen).getNextStartedActivity();
        MusicAlbumsListActivity albums = Robolectric.buildActivity(MusicAlbumsListActivity.class, albumsIntent).setup().get();
        RecyclerView albumList = albums.findViewById(R.id.id_gallery_album_list);
        assertTrue(appLog(), waitFor(() -> laidOut(albumList).getChildCount() > 0, 15000));
        albumList.getChildAt(0).performClick();
        Intent filesIntent = shadowOf(albums).getNextStartedActivity();

        // the album's first song is picked and Upload tapped; the screens return to the Backup screen
        MusicFilesListingActivity files = Robolectric.buildActivity(MusicFilesListingActivity.class, filesIntent).setup().get();
        RecyclerView fileList = files.findViewById(R.id.recyclerView);
        assertTrue(appLog(), waitFor(() -> laidOut(fileList).getChildCount() > 1, 15000));
        fileList.getChildAt(0).performClick();
        files.findViewById(R.id.id_upload).performClick();
        assertTrue(appLog(), waitFor(() -> files.isFinishing() && picked(context) == 1, 15000));
        shadowOf(albums).receiveResult(filesIntent, shadowOf(files).getResultCode(), null);
        shadowOf(backupScreen).receiveResult(albumsIntent, shadowOf(albums).getResultCode(), null);

        String selected = "1" + context.getString(R.string.music_files_selected);
        assertTrue(appLog(), waitFor(() -> MediaBackupJobTest.rowText(backup, 7).contains(selected), 15000));
        backupScreen.findViewById(R.id.id_backup_button).performClick();
        assertTrue(appLog(), waitFor(() -> MediaBackupJobTest.uploadWork(context) > 0, 15000));
        MediaBackupJobTest.awaitQueuedUploads(context);

        Path up = serverFile(user, song.getName());
        assertNotNull(appLog(), up);
        assertEquals("/" + AppUtils.getDeviceName(context) + "/Music/Rock", serverFolder(user, up));
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(up));
        assertNull(serverFile(user, other.getName()));
    }

    @Test
    public void aSongWhoseNameEndsAnothersIsListedInItsAlbum() throws Exception {
        MediaBackupJobTest.signUp();
        host.Phone.media("music", "Music/Pop", "Love Song.mp3");
        host.Phone.media("music", "Music/Pop", "Song.mp3");

        // the Music row opens the albums, and the album opens its songs
        RecyclerView backup = MediaBackupJobTest.backupScreenList();
        BackupallActivtiy_New backupScreen = (BackupallActivtiy_New) backup.getContext();
        assertTrue(waitFor(() -> laidOut(backup).findViewHolderForAdapterPosition(7) != null, 15000));
        backup.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.id_checkBox).performClick();
        MusicAlbumsListActivity albums = Robolectric.buildActivity(MusicAlbumsListActivity.class, shadowOf(backupScreen).getNextStartedActivity()).setup().get();
        RecyclerView albumList = albums.findViewById(R.id.id_gallery_album_list);
        assertTrue(appLog(), waitFor(() -> laidOut(albumList).getChildCount() > 0, 15000));
        albumList.getChildAt(0).performClick();
        MusicFilesListingActivity files = Robolectric.buildActivity(MusicFilesListingActivity.class, shadowOf(albums).getNextStartedActivity()).setup().get();
        RecyclerView fileList = files.findViewById(R.id.recyclerView);

        // both songs of the album are listed
        assertTrue(appLog(), waitFor(() -> laidOut(fileList).getChildCount() == 2, 15000));
    }
}
