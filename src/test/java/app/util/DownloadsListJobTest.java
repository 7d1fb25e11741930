package app.util;

import static app.util.DownloadJobTest.appLog;
import static app.util.DownloadJobTest.offMain;
import static app.util.DownloadJobTest.signIn;
import static app.util.DownloadJobTest.store;
import static app.util.DownloadJobTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/** Downloads (issue 16): chosen files and a folder queue in the downloads list and leave it once on the device. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsListJobTest {

    /** Runs the app's download worker for the next queued row, with the input the app's scheduler gives it. */
    public static boolean runNextDownload(Activity activity) throws Exception {
        HashMap<String, String> row = AppUtils.loadSettingsMap(activity, "fileinqueue");
        if (row == null || row.get("downloadsrcfilepath") == null) return false;
        com.dordero.android.workmanager.FilesDownloadWorkManager worker = downloadWorker(activity, row);
        offMain(worker::doWork);
        return true;
    }

    /** The app's download worker for a queued row, with the input the app's scheduler gives it. */
    static com.dordero.android.workmanager.FilesDownloadWorkManager downloadWorker(Activity activity, HashMap<String, String> row) {
        androidx.work.Data data = new androidx.work.Data.Builder()
                .putString("downloadsrcfilepath", row.get("downloadsrcfilepath"))
                .putString("downloadisfromsync", row.get("downloadisfromsync"))
                .putString("downloaddestfilepath", row.get("downloaddestfilepath"))
                .putString("device_id_byserver", row.get("device_id_byserver"))
                .putString("downloadisfromshare", row.get("downloadisfromshare")).build();
        com.dordero.android.workmanager.FilesDownloadWorkManager worker = new com.dordero.android.workmanager.FilesDownloadWorkManager(
                activity.getApplicationContext(), new androidx.work.WorkerParameters(java.util.UUID.randomUUID(), data,
                java.util.Collections.emptyList(), new androidx.work.WorkerParameters.RuntimeExtras(), 0, Runnable::run,
                null, null, null, null));
        return worker;
    }

    @Test
    public void twoFilesAndAFolderDownloadAndLeaveTheDownloadsList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String user = signIn();
        String[] paths = {"/Dev/docs/a.txt", "/Dev/docs/b.txt", "/Dev/album/c.txt"};
        for (String p : paths) store(user, p, (p + " of " + user).getBytes(StandardCharsets.UTF_8));

        ArrayList<String> files = new ArrayList<>();
        files.add(paths[0]);
        files.add(paths[1]);
        ArrayList<String> folders = new ArrayList<>();
        folders.add("/Dev/album");
        final String[] done = new String[1];
        new RestoreFilesTask(activity, new UrlListener() {
            @Override
            public void onUrlReceived(String result) {
                done[0] = result;
            }
        }, files, folders, "0", "").execute(new String[0]);
        assertTrue(appLog(), waitFor(() -> "SUCCESS".equals(done[0]), 15000));

        DownloadsListActivity list = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.id_recyclerView);
        assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3, 15000));

        for (int i = 0; i < 5 && runNextDownload(activity); i++) {
            // the next queued download
        }
        for (String p : paths) {
            File target = new File(AppUtils.getDownloadPath(activity) + p);
            assertTrue(target + "\n" + appLog(), target.isFile());
            assertArrayEquals((p + " of " + user).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target.toPath()));
        }
        // none is left in the list: it closes
        DownloadsListActivity after = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
        assertTrue(waitFor(after::isFinishing, 15000));
    }

    @Test
    public void aDownloadCancelledInTheListLeavesTheQueueAndIsNotFetched() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String user = signIn();
        store(user, "/Dev/docs/a.txt", "a".getBytes(StandardCharsets.UTF_8));
        ArrayList<String> files = new ArrayList<>();
        files.add("/Dev/docs/a.txt");
        final String[] done = new String[1];
        new RestoreFilesTask(activity, new UrlListener() {
            @Override
            public void onUrlReceived(String result) {
                done[0] = result;
            }
        }, files, new ArrayList<>(), "0", "").execute(new String[0]);
        assertTrue(appLog(), waitFor(() -> "SUCCESS".equals(done[0]), 15000));

        DownloadsListActivity list = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.id_recyclerView);
        assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1, 15000));
        rows.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).findViewById(R.id.id_download_cancel).performClick();

        assertEquals(false, runNextDownload(activity));
        assertTrue(!new File(AppUtils.getDownloadPath(activity) + "/Dev/docs/a.txt").exists());
        assertTrue(waitFor(list::isFinishing, 15000));
    }
}
