package com.dordero.android.idriveonline.sharelist;

import static app.util.DownloadJobTest.appLog;
import static app.util.DownloadJobTest.signIn;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static app.util.DownloadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.FileEntry;
import app.util.FileListCache;
import app.util.ShareLinkTask;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareJobSupport;
import listeners.ShareListener;

/** Links I shared: the shared-by-me tab lists them and unshare removes one, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SharedLinksJobTest {

    /** Makes a link for one cloud file through the app's ShareLinkTask, as the file list's share menu does. */
    static String[] makeLink(String path) throws Exception {
        FileListCache.setHistoryItems(null);
        FileListCache.getHistoryItems().add(new FileEntry(path, "file", path.substring(path.lastIndexOf('/') + 1), "", "", "0",
                RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).getString("device_id_byserver", ""))); // the item's device, as the list gives it
        String[][] links = new String[1][];
        boolean[] done = new boolean[1];
        ShareLinkTask task = new ShareLinkTask(RuntimeEnvironment.getApplication(), new ShareListener() {
            @Override
            public void onShareTaskCompleted(String[] l, int count, boolean hasFolders, boolean hasFiles) {
                links[0] = l;
                done[0] = true;
            }
        }, false);
        task.execute("NO", "");
        assertTrue(waitFor(() -> done[0], 15000));
        assertEquals(appLog(), "SUCCESS", task.getResultMessage());
        return links[0];
    }

    @Test
    public void theSharedByMeTabListsALinkAndUnshareRemovesIt() throws Exception {
        String user = signIn();
        ShareJobSupport.upload(user, "/" + dev() + "docs/", "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        String[] link = makeLink("/" + dev() + "docs/a.txt");
        assertEquals("/" + dev() + "docs/a.txt", link[0]);

        SharedWithMeTabActivity screen = Robolectric.buildActivity(SharedWithMeTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SharedWithMeTabActivity.class)).setup().get();
        SharedLinksFragment byMe = (SharedLinksFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView list = byMe.getView().findViewById(R.id.mylistview);
        assertTrue(appLog(), waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 15000));
        SharedLinksFragment.SharedLink row = (SharedLinksFragment.SharedLink) list.getAdapter().getItem(0);
        assertEquals(link[1], row.link);
        assertEquals("/" + dev() + "docs/a.txt", new org.json.JSONArray(row.getName()).getJSONObject(0).getString("path")); // the shared items

        // the row's delete button, then Yes in the confirmation
        View item = list.getAdapter().getView(0, null, list);
        item.findViewById(R.id.id_delete_share).performClick();
        androidx.fragment.app.FragmentManager fm = screen.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag("dialog") != null, 5000);
        AlertDialog confirm = (AlertDialog) ((DialogFragment) fm.findFragmentByTag("dialog")).getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(appLog(), waitFor(() -> list.getAdapter().getCount() == 0, 15000));

        // the stand-in no longer has it: a fresh tab lists nothing
        SharedWithMeTabActivity again = Robolectric.buildActivity(SharedWithMeTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SharedWithMeTabActivity.class)).setup().get();
        SharedLinksFragment fresh = (SharedLinksFragment) again.getSupportFragmentManager().findFragmentById(android.R.id.content);
        android.widget.TextView none = fresh.getView().findViewById(R.id.no_files);
        String noLinks = screen.getString(R.string.sharedbyme_links_appear_here);
        assertTrue(waitFor(() -> none.getVisibility() == View.VISIBLE && noLinks.equals(none.getText().toString()), 15000));
        assertEquals(0, ((ListView) fresh.getView().findViewById(R.id.mylistview)).getAdapter().getCount());
    }

    @Test
    public void aReloadLeavesTheShownListAloneUntilItEnds() throws Exception {
        String user = signIn();
        ShareJobSupport.upload(user, "/" + dev() + "docs/", "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        makeLink("/" + dev() + "docs/a.txt");
        SharedWithMeTabActivity screen = Robolectric.buildActivity(SharedWithMeTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SharedWithMeTabActivity.class)).setup().get();
        SharedLinksFragment byMe = (SharedLinksFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView list = byMe.getView().findViewById(R.id.mylistview);
        assertTrue(appLog(), waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 15000));
        android.widget.ListAdapter shown = list.getAdapter();
        SharedWithMeJobTest.pullToRefreshInBackground(byMe); // the refresh empties the shown list, on the main thread, and tells its adapter
        assertEquals(0, shown.getCount()); // the load, ended in the background, did not refill it behind the adapter's back
        assertTrue(appLog(), waitFor(() -> list.getAdapter().getCount() == 1, 15000));
    }

    @Test
    public void aLinkWithAnEmptyCreationDateIsStillListed() throws Exception {
        String user = signIn();
        ShareJobSupport.upload(user, "/" + dev() + "docs/", "a.txt", "hello".getBytes(StandardCharsets.UTF_8));
        String[] link = makeLink("/" + dev() + "docs/a.txt");
        // the server gives the link no creation date
        SharedWithMeJobTest.serverDropsTheDateOf(link[1].substring(link[1].lastIndexOf('=') + 1));
        SharedWithMeTabActivity screen = Robolectric.buildActivity(SharedWithMeTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SharedWithMeTabActivity.class)).setup().get();
        SharedLinksFragment byMe = (SharedLinksFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView list = byMe.getView().findViewById(R.id.mylistview);
        assertTrue(appLog(), waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 15000));
    }
}
