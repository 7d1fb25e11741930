package com.dordero.android.idriveonline.activities;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Back up all: the music scan queues only what the server's search does not list. */
@RunWith(RobolectricTestRunner.class)
public class MusicBackupRuleTest {

    /** A song backed up once is, on the next Backup, found in the server's listing: nothing is queued and music is up to date. */
    @Test
    public void aSongTheServerHoldsIsNotQueuedAgain() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = MediaBackupJobTest.signUp();
        File song = host.Phone.media("music", "Music/Rock", "song.mp3");
        RecyclerView list = MediaBackupJobTest.backupScreenList();
        MediaBackupJobTest.backUp(list, 7); // the Music row
        assertNotNull(appLog(), serverFile(user, song.getName()));

        ScheduleBackupJobTest.clickRow(list, 7);
        ((android.app.Activity) list.getContext()).findViewById(com.dordero.android.idriveonline.R.id.id_backup_button).performClick();
        assertTrue(appLog(), PhoneJobSupport.waitFor(() -> appLog().contains("UploadCategoriesHandler :: backupMusic removeCurrentAndProcessNext"), 15000));
        try (Cursor c = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
