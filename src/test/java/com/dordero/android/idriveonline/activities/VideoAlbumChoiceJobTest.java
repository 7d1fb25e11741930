package com.dordero.android.idriveonline.activities;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Path;

import app.util.AppUtils;

/** Back up all: the videos to back up are chosen album by album. */
@RunWith(RobolectricTestRunner.class)
public class VideoAlbumChoiceJobTest {

    /** Videos row's check box → the album list → the Trip album chosen, Upload → Backup: only Trip's video reaches the server. */
    @Test
    public void onlyTheChosenAlbumIsBackedUp() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = MediaBackupJobTest.signUp();
        File trip = host.Phone.media("video", "DCIM/Trip", "VID_0001.mp4");
        File party = host.Phone.media("video", "DCIM/Party", "VID_0002.mp4");
        RecyclerView list = MediaBackupJobTest.backupScreenList();
        Activity screen = (Activity) list.getContext();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.id_checkBox).performClick(); // Videos
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(open);

        LoadGalleryForBackupAllActivity albums = Robolectric.buildActivity(LoadGalleryForBackupAllActivity.class, open.intent).setup().get();
        RecyclerView grid = albums.findViewById(R.id.recyclerView);
        assertTrue(appLog(), PhoneJobSupport.waitFor(() -> grid.getAdapter().getItemCount() >= 4, 15000));
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        int header = -1;
        for (int i = 0; i < grid.getAdapter().getItemCount() && header < 0; i++) {
            RecyclerView.ViewHolder h = grid.findViewHolderForAdapterPosition(i);
            android.widget.TextView title = h == null ? null : h.itemView.findViewById(R.id.album_header_text);
            if (title != null && "Trip".contentEquals(title.getText())) header = i;
        }
        assertTrue(header >= 0);
        assertNull(grid.findViewHolderForAdapterPosition(header + 1).itemView.findViewById(R.id.checkbox_select_album)); // a video row: no album box
        grid.findViewHolderForAdapterPosition(header).itemView.findViewById(R.id.layout_header).performClick();
        albums.findViewById(R.id.id_upload).performClick();
        assertTrue(appLog(), PhoneJobSupport.waitFor(albums::isFinishing, 15000));
        shadowOf(screen).receiveResult(open.intent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        String chosen = "1" + context.getString(R.string.videos_selected);
        assertTrue(MediaBackupJobTest.rowText(list, 2), PhoneJobSupport.waitFor(() -> MediaBackupJobTest.rowText(list, 2).contains(chosen), 15000));

        screen.findViewById(R.id.id_backup_button).performClick();
        assertTrue(appLog(), PhoneJobSupport.waitFor(() -> MediaBackupJobTest.uploadWork(context) > 0, 15000));
        MediaBackupJobTest.awaitQueuedUploads(context);

        Path up = serverFile(user, trip.getName());
        assertNotNull(appLog(), up);
        assertEquals("/" + AppUtils.getDeviceName(context) + "/Videos/Trip", serverFolder(user, up));
        assertNull(serverFile(user, party.getName()));
    }
}
