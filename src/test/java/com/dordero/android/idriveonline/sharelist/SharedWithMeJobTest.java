package com.dordero.android.idriveonline.sharelist;

import static app.util.DownloadJobTest.appLog;
import static app.util.DownloadJobTest.signIn;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static app.util.DownloadJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.BackgroundTask;
import com.dordero.android.idriveonline.AccountJobsTest;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareJobSupport;
import com.dordero.android.idriveonline.task.ShareRequestTask;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.RequestCodes;
import com.dordero.android.idriveonline.util.ShareInfo;
import listeners.ShareCallback;
import util.AppPrefs;

/** Items shared with me: the recipient opens a shared file from the "shared with me" tab and sees only it. */
@RunWith(RobolectricTestRunner.class)
public class SharedWithMeJobTest {

    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The owner shares a.txt (of a.txt and b.txt) with a friend, who signs up and opens "shared with me": one row. */
    static ShareListFragment friendOpensSharedWithMe() throws Exception {
        String owner = signIn();
        ShareJobSupport.upload(owner, "/" + dev() + "docs/", "a.txt", "a".getBytes(StandardCharsets.UTF_8));
        ShareJobSupport.upload(owner, "/" + dev() + "docs/", "b.txt", "b".getBytes(StandardCharsets.UTF_8));
        String friend = "f" + System.nanoTime() + "@example.com";
        // the owner shares a.txt with the friend by e-mail, as the collaborators screen does
        ArrayListContainer.setFilesForShare(null);
        ArrayListContainer.getFilesForShare().add(new ShareInfo("/" + dev() + "docs/a.txt", "file", "a.txt", "Y", "", "0",
                RuntimeEnvironment.getApplication().getSharedPreferences("IDrivePrefFile", 0).getString("device_id_byserver", ""))); // its device, as the list gives it
        String[] done = new String[1];
        ShareRequestTask share = new ShareRequestTask(RuntimeEnvironment.getApplication(), new ShareCallback() {
            public void sendShareRequest() { }
            public void onShareResult(String[] result) { done[0] = "done"; }
            public void onError(String message) { }
        }, false, false);
        share.executeRequest(RequestCodes.SHARE, new String[]{"NO", "", friend, ""});
        assertTrue(waitFor(() -> done[0] != null, 15000));
        assertEquals(appLog(), "SUCCESS", share.getResultMessage());

        // the friend signs up, opens "shared with me" and taps the item
        ShareJobSupport.signUp(friend);
        AppPrefs.getPrefs().edit().putInt(SharedWithMeTabActivity.ACTIVE_TAB_KEY, 1).commit();
        SharedWithMeTabActivity tabs = Robolectric.buildActivity(SharedWithMeTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SharedWithMeTabActivity.class)).setup().get();
        ShareListFragment withMe = (ShareListFragment) tabs.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView rows = withMe.getView().findViewById(R.id.mylistview);
        assertTrue(appLog(), waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 15000));
        return withMe;
    }

    /** Pulls the fragment's list to refresh, then waits, without running the main thread, until the load it starts has ended. */
    static void pullToRefreshInBackground(Fragment fragment) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.EXECUTOR;
        assertTrue(waitFor(AccountJobsTest::backgroundIdle, 15000));
        long ended = pool.getCompletedTaskCount();
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(R.id.swipe_refresh))).onRefresh();
        for (int i = 0; i < 300 && !(pool.getCompletedTaskCount() > ended && AccountJobsTest.backgroundIdle()); i++) Thread.sleep(50);
        assertTrue("the load did not end", pool.getCompletedTaskCount() > ended && AccountJobsTest.backgroundIdle());
    }

    @Test
    public void theRecipientOpensTheSharedFileAndSeesOnlyIt() throws Exception {
        ShareListFragment withMe = friendOpensSharedWithMe();
        SharedWithMeTabActivity tabs = (SharedWithMeTabActivity) withMe.requireActivity();
        ListView rows = withMe.getView().findViewById(R.id.mylistview);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ShareListActivity.class.getName(), open.getComponent().getClassName());

        ShareListActivity shared = Robolectric.buildActivity(ShareListActivity.class, open).setup().get();
        View root = shared.getWindow().getDecorView();
        ListView files = shared.findViewById(R.id.mylistview);
        assertTrue(appLog(), waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0, 15000));
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 800);
        assertTrue(appLog(), waitFor(() -> shows(root, "a.txt"), 15000));
        assertFalse(shows(root, "b.txt"));
    }

    @Test
    public void aReloadLeavesTheShownListAloneUntilItEnds() throws Exception {
        ShareListFragment withMe = friendOpensSharedWithMe();
        ListView rows = withMe.getView().findViewById(R.id.mylistview);
        ListAdapter shown = rows.getAdapter();
        pullToRefreshInBackground(withMe); // the refresh empties the shown list, on the main thread, and tells its adapter
        assertEquals(0, shown.getCount()); // the load, ended in the background, did not refill it behind the adapter's back
        assertTrue(appLog(), waitFor(() -> rows.getAdapter().getCount() == 1, 15000));
    }

    @Test
    public void aShareWithAnEmptyAcceptDateIsStillListed() throws Exception {
        ShareListFragment withMe = friendOpensSharedWithMe();
        ListView rows = withMe.getView().findViewById(R.id.mylistview);
        // the server gives the share no accept date
        serverDropsTheDateOf(((ShareListFragment.ShareItem) rows.getAdapter().getItem(0)).getShareId());
        pullToRefreshInBackground(withMe);
        assertTrue(appLog(), waitFor(() -> rows.getAdapter().getCount() == 1, 15000));
    }

    /** Empties the date the stand-in server keeps for this share (sent as its accept or creation date). */
    static void serverDropsTheDateOf(String id) throws Exception {
        Path stored = Paths.get("target/stubserver/data/shares", URLEncoder.encode(id.toLowerCase(), StandardCharsets.UTF_8) + ".properties");
        Properties share = new Properties();
        try (Reader in = Files.newBufferedReader(stored)) { share.load(in); }
        share.setProperty("created", "");
        try (Writer out = Files.newBufferedWriter(stored)) { share.store(out, null); }
    }
}
