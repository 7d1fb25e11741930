package com.dordero.android.idriveonline.activities;

import static com.dordero.android.idriveonline.activities.MusicUploadJobTest.laidOut;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Upload from the device: a document picked while browsing the device's storage is backed up from the Backup screen. */
@RunWith(RobolectricTestRunner.class)
public class OtherFilesUploadJobTest {

    /** The list's row that shows the name, once the list shows it. */
    static View row(RecyclerView list, String name) throws Exception {
        View[] found = new View[1];
        waitFor(() -> {
            laidOut(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView n = list.getChildAt(i).findViewById(R.id.file_name);
                if (n != null && name.equals(n.getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        }, 15000);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView n = list.getChildAt(i).findViewById(R.id.file_name);
            shown.append(n == null ? "?" : n.getText()).append('|');
        }
        assertNotNull(name + " not in " + shown + appLog(), found[0]);
        return found[0];
    }

    static File document(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), (name + " " + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void aDocumentPickedInStorageIsBackedUp() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = MediaBackupJobTest.signUp();
        File doc = document("report.pdf");
        File other = document("notes.txt");

        // on the Backup screen, the Other files row's check box opens the storage browser
        RecyclerView backup = MediaBackupJobTest.backupScreenList();
        BackupallActivtiy_New backupScreen = (BackupallActivtiy_New) backup.getContext();
        assertTrue(waitFor(() -> laidOut(backup).findViewHolderForAdapterPosition(8) != null, 15000));
        backup.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.id_checkBox).performClick();
        Intent browserIntent = shadowOf(backupScreen).getNextStartedActivity();
        assertNotNull(appLog(), browserIntent);
        OtherFilesListingActivity browser = Robolectric.buildActivity(OtherFilesListingActivity.class, browserIntent).setup().get();
        RecyclerView list = browser.findViewById(R.id.recyclerView);

        row(list, "Documents").performClick();
        row(list, doc.getName()).performClick();
        browser.findViewById(R.id.id_upload).performClick();
        assertTrue(appLog(), waitFor(browser::isFinishing, 15000));
        shadowOf(backupScreen).receiveResult(browserIntent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

        String selected = "1" + context.getString(R.string.files_selected);
        assertTrue(appLog(), waitFor(() -> MediaBackupJobTest.rowText(backup, 8).contains(selected), 15000));
        backupScreen.findViewById(R.id.id_backup_button).performClick();
        assertTrue(appLog(), waitFor(() -> MediaBackupJobTest.uploadWork(context) > 0, 15000));
        MediaBackupJobTest.awaitQueuedUploads(context);

        Path up = serverFile(user, doc.getName());
        assertNotNull(appLog(), up);
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(up));
        assertNull(serverFile(user, other.getName()));
    }
}
