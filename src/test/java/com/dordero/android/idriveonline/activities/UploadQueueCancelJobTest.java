package com.dordero.android.idriveonline.activities;

import static com.dordero.android.idriveonline.activities.MusicUploadJobTest.laidOut;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Upload from the device: a photo cancelled in the backup's upload queue leaves it and is not sent. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueCancelJobTest {

    @Test
    public void aPhotoCancelledInTheQueueIsNotSent() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = MediaBackupJobTest.signUp();
        File[] photos = {host.Phone.media("photo", "DCIM/Camera", "IMG_0201.jpg"),
                host.Phone.media("photo", "DCIM/Camera", "IMG_0202.jpg")};
        RecyclerView backup = MediaBackupJobTest.backupScreenList();
        // on a Wi-Fi network not yet validated (behind its sign-in page) the photos' upload work waits
        host.HostApplication.wifiValidated(false);
        ScheduleBackupJobTest.clickRow(backup, 1); // Photos
        ((android.app.Activity) backup.getContext()).findViewById(R.id.id_backup_button).performClick();
        assertTrue(appLog(), waitFor(() -> MediaBackupJobTest.queuedUploads(context) == 2, 15000));

        // the queue of the photos being backed up, as the Backup screen opens it
        UploadProgressActivity queue = Robolectric.buildActivity(UploadProgressActivity.class,
                new Intent(context, UploadProgressActivity.class).putExtra("category", 1)).setup().get();
        RecyclerView rows = queue.findViewById(R.id.recyclerView);
        assertTrue(appLog(), waitFor(() -> laidOut(rows).getChildCount() == 2, 15000));
        String cancelled = String.valueOf(rows.getChildAt(0).getContentDescription());
        rows.getChildAt(0).findViewById(R.id.id_upload_cancel).performClick();
        assertTrue(appLog(), waitFor(() -> MediaBackupJobTest.queuedUploads(context) == 1, 15000));

        // the Wi-Fi validated, the other photo goes up
        host.HostApplication.wifiValidated(true);
        MediaBackupJobTest.awaitQueuedUploads(context);
        int sent = 0;
        for (File p : photos) {
            boolean up = serverFile(user, p.getName()) != null;
            assertTrue(p.getPath() + " " + appLog(), !(up && p.getPath().equals(cancelled)));
            sent += up ? 1 : 0;
        }
        assertEquals(appLog(), 1, sent);
    }
}
