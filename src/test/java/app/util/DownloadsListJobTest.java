package app.util;

import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static app.util.DownloadJobTest.appLog;
import static app.util.DownloadJobTest.signIn;
import static app.util.DownloadJobTest.store;
import static app.util.DownloadJobTest.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/** Downloads: a download chosen while offline waits in the downloads list, where it can be cancelled. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsListJobTest {

    /** Waits while the phone's WorkManager runs the download work the app scheduled, until no download is left (new, queued or started) and the work has ended. */
    public static boolean awaitDownloads(Activity activity) throws Exception {
        return waitFor(() -> com.dordero.android.idriveonline.util.Utility.areFilesExistsForRestore(activity) == 0
                && PhoneJobSupport.workEnded("downloadServiceWorkManagerTag"), 60000);
    }

    @Test
    public void aDownloadCancelledInTheListLeavesTheQueueAndIsNotFetched() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String user = signIn();
        store(user, "/" + dev() + "docs/a.txt", "a".getBytes(StandardCharsets.UTF_8));
        ArrayList<String> files = new ArrayList<>();
        files.add("/" + dev() + "docs/a.txt");
        final String[] done = new String[1];
        // chosen while the phone is offline: the downloads wait in the list
        PhoneJobSupport.onNetwork(-1);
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

        // back on Wi-Fi nothing is left to download: the list closes
        PhoneJobSupport.onNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        assertTrue(waitFor(list::isFinishing, 15000));
        HashMap<String, String> queued = AppUtils.loadSettingsMap(activity, "fileinqueue");
        assertTrue(queued == null || queued.get("downloadsrcfilepath") == null);
        assertTrue(!new File(AppUtils.getDownloadPath(activity) + "/" + dev() + "docs/a.txt").exists());
    }
}
