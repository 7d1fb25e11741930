package com.dordero.android.idriveonline.offline;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.fragments.SyncFileListFragment;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.jobIntentService.GalleryUploadJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.util.AppPrefs;

/** Offline files: a file of the sync drive's list kept on the device, listed and opened without the server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest {

    static View row(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = row(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Opens the sync drive's /docs list, waits for its rows and gives back the fragment showing them. */
    static SyncFileListFragment docs(Application context, int rows) throws Exception {
        Intent intent = new Intent(context, SyncFileListActivity.class).putExtra("drivepath", "/docs").putExtra("drivename", "docs");
        SyncFileListActivity activity = Robolectric.buildActivity(SyncFileListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.mylistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows, 15000);
        SyncFileListFragment files = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SyncFileListFragment) files = (SyncFileListFragment) f;
        }
        return files;
    }

    /** Long-presses the row showing name and taps Offline in the action mode it opens. */
    static void makeOffline(SyncFileListFragment files, String name) {
        RecyclerView list = files.requireActivity().findViewById(R.id.mylistview);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View r = row(list, name);
        while (r.getParent() != list) r = (View) r.getParent();
        r.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        files.fileListingActionModeCallback.onActionItemClicked(files.oActionMode, new RoboMenuItem(R.id.id_offline));
    }

    /** A new account with Sync on and a.txt, b.txt in its Sync folder docs; returns that folder on the server. */
    static Path syncDocsWithTwoFiles() throws Exception {
        String user = GalleryUploadJobTest.signUp();
        com.dordero.android.idriveonline.AccountJobsTest.enableSync();
        Path docs = GalleryUploadJobTest.serverFiles("sync_" + user).resolve("docs");
        Files.createDirectories(docs);
        Files.write(docs.resolve("a.txt"), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(docs.resolve("b.txt"), "b".getBytes(StandardCharsets.UTF_8));
        AppPrefs.get().edit().putBoolean("isThisDeviceIPTrusted", true).commit();
        return docs;
    }

    @Test
    public void aFileMadeOfflineIsKeptListedAndOpensWithoutTheServer() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = GalleryUploadJobTest.signUp();
        com.dordero.android.idriveonline.AccountJobsTest.enableSync();
        byte[] bytes = ("notes of " + user).getBytes(StandardCharsets.UTF_8);
        Path stored = GalleryUploadJobTest.serverFiles("sync_" + user).resolve("docs/notes.txt");
        Files.createDirectories(stored.getParent());
        Files.write(stored, bytes);
        AppPrefs.get().edit().putBoolean("isThisDeviceIPTrusted", true).commit();

        Intent intent = new Intent(context, SyncFileListActivity.class).putExtra("drivepath", "/docs").putExtra("drivename", "docs");
        SyncFileListActivity activity = Robolectric.buildActivity(SyncFileListActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.mylistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 15000);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        SyncFileListFragment files = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SyncFileListFragment) files = (SyncFileListFragment) f;
        }
        assertNotNull(files);
        assertNotNull(files.oActionMode);
        files.fileListingActionModeCallback.onActionItemClicked(files.oActionMode, new RoboMenuItem(R.id.id_offline));
        String added = context.getString(R.string.FILES_ADDED_TO_OFFLINE);
        assertTrue(appLog(), waitFor(() -> added.equals(ShadowToast.getTextOfLatestToast()), 15000));

        // the phone's job scheduler runs the offline job that the app enqueued
        File kept = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/Offline/Sync/files/temp/docs/notes.txt/notes.txt");
        assertTrue(appLog(), waitFor(() -> kept.isFile() && kept.length() == bytes.length, 15000));
        assertArrayEquals(bytes, Files.readAllBytes(kept.toPath()));

        // the offline list shows it, and a tap opens it in the viewer
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        android.widget.ListView rows = offline.findViewById(R.id.offlinelist);
        assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 15000));
        View first = rows.getAdapter().getView(0, null, rows);
        assertNotNull(row(first, "notes.txt"));
        rows.performItemClick(first, 0, rows.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(offline).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(com.dordero.android.idriveonline.activities.PagerActivityNew.class.getName(), opened.getComponent().getClassName());

        // without the server (the account's server is a closed port): the viewer's Open hands the kept copy to a text viewer
        context.getSharedPreferences("IDrivePrefFile", 0).edit().putString("servername", "127.0.0.1:1").commit();
        shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        com.dordero.android.idriveonline.activities.PagerActivityNew pager =
                Robolectric.buildActivity(com.dordero.android.idriveonline.activities.PagerActivityNew.class, opened).setup().get();
        pager.findViewById(R.id.id_open).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog choose = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ShadowToast.getTextOfLatestToast(), choose);
        shadowOf(choose).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(pager).getNextStartedActivity();
        assertNotNull(view);
        assertEquals("org.example.viewer", view.getPackage());
        try (java.io.InputStream in = context.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void aPartFileLeftByAnEarlierAttemptIsNotKeptInTheOfflineCopy() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = GalleryUploadJobTest.signUp();
        com.dordero.android.idriveonline.AccountJobsTest.enableSync();
        byte[] bytes = ("notes of " + user).getBytes(StandardCharsets.UTF_8);
        Path stored = GalleryUploadJobTest.serverFiles("sync_" + user).resolve("docs/notes.txt");
        Files.createDirectories(stored.getParent());
        Files.write(stored, bytes);
        AppPrefs.get().edit().putBoolean("isThisDeviceIPTrusted", true).commit();
        // an earlier download of the file stopped half-way and left its temp file
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/Offline/Sync/files/temp/docs/notes.txt");
        folder.mkdirs();
        Files.write(new File(folder, "favtempfile.file").toPath(), "notes".getBytes(StandardCharsets.UTF_8));

        makeOffline(docs(context, 1), "notes.txt");

        File kept = new File(folder, "notes.txt");
        assertTrue(appLog(), waitFor(() -> kept.isFile(), 15000));
        assertArrayEquals(bytes, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void aVersionCheckTheSyncServerRefusesDoesNotCrashTheOfflineList() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String user = GalleryUploadJobTest.signUp();
        com.dordero.android.idriveonline.AccountJobsTest.enableSync();
        Path stored = GalleryUploadJobTest.serverFiles("sync_" + user).resolve("docs/notes.txt");
        Files.createDirectories(stored.getParent());
        Files.write(stored, ("notes of " + user).getBytes(StandardCharsets.UTF_8));
        AppPrefs.get().edit().putBoolean("isThisDeviceIPTrusted", true).commit();

        makeOffline(docs(context, 1), "notes.txt");
        File kept = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/Offline/Sync/files/temp/docs/notes.txt/notes.txt");
        assertTrue(appLog(), waitFor(() -> kept.isFile(), 15000));

        // the sync password was changed elsewhere, so the version check on opening the list gets an error reply
        AppPrefs.get().edit().putString("idrivesync_password", "changed").commit();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            Robolectric.buildActivity(OfflineActivity.class).setup().get();
            waitFor(() -> crash[0] != null, 10000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0] == null ? "" : String.valueOf(crash[0].getCause()), crash[0]);
    }

    @Test
    public void aFileThatCannotBeDownloadedDoesNotHoldBackTheFilesQueuedAfterIt() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Path docs = syncDocsWithTwoFiles();

        SyncFileListFragment files = docs(context, 2);
        // another device removed a.txt after the list was shown; a.txt, then b.txt, is made offline
        Files.delete(docs.resolve("a.txt"));
        for (String name : new String[]{"a.txt", "b.txt"}) {
            makeOffline(files, name);
            waitFor(() -> false, 3000);
        }

        File kept = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/Offline/Sync/files/temp/docs/b.txt/b.txt");
        assertTrue(appLog(), waitFor(() -> kept.isFile(), 30000));
    }

    @Test
    public void aFileRemovedOnTheServerLeavesTheOtherKeptFilesAlone() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Path docs = syncDocsWithTwoFiles();

        SyncFileListFragment files = docs(context, 2);
        for (String name : new String[]{"a.txt", "b.txt"}) {
            makeOffline(files, name);
            waitFor(() -> false, 3000);
        }
        assertTrue(appLog(), waitFor(() -> OfflineUtility.getSpecificFiles_count(context, "1") == 2, 30000));
        String version = OfflineUtility.getFileVersion(context, "b.txt", "/docs", "1");

        // another device removes a.txt; opening the offline list checks the kept files' versions and drops a.txt
        Files.delete(docs.resolve("a.txt"));
        Robolectric.buildActivity(OfflineActivity.class).setup().get();
        assertTrue(appLog(), waitFor(() -> "0".equals(OfflineUtility.getFileVersion(context, "a.txt", "/docs", "1")), 15000));
        waitFor(() -> !version.equals(OfflineUtility.getFileVersion(context, "b.txt", "/docs", "1")), 3000);
        assertEquals(version, OfflineUtility.getFileVersion(context, "b.txt", "/docs", "1"));
    }
}
