package com.dordero.android.idriveonline;

import static app.util.DownloadsListJobTest.awaitDownloads;
import static com.dordero.android.idriveonline.CloudBrowseTest.shows;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.appLog;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.dev;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.signUpNewUser;
import static com.dordero.android.idriveonline.util.CloudFileActionsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Download from the cloud file list: rows chosen in its action mode, then the bottom bar's Restore. */
@RunWith(RobolectricTestRunner.class)
public class FileListDownloadJobTest {

    private RecyclerView list;

    private void tap(String name, boolean longPress) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), name)) {
                if (longPress) list.getChildAt(i).performLongClick(); else list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void twoFilesAndAFolderChosenInTheListDownloadWithTheSameBytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Path files = signUpNewUser(context);
        String[] paths = {dev() + "docs/a.txt", dev() + "docs/b.txt", dev() + "docs/sub/c.txt"};
        for (String p : paths) {
            Files.createDirectories(files.resolve(p).getParent());
            Files.write(files.resolve(p), (p + " " + files).getBytes(StandardCharsets.UTF_8));
        }
        Intent intent = new Intent(context, FileListActivity.class).putExtra("drivepath", "/" + dev() + "docs").putExtra("drivename", "docs");
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.mylistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        tap("a.txt", true);
        tap("b.txt", false);
        tap("sub", false);

        // offline from here: the downloads wait in the list
        PhoneJobSupport.onNetwork(-1);
        // the bottom bar's Restore (the rows have restore icons under the same id)
        FileFragment_new fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FileFragment_new) fragment = (FileFragment_new) f;
        }
        ViewGroup root = (ViewGroup) fragment.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getId() == R.id.id_restore) root.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // storage is asked for and allowed, then the folder restore is confirmed
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("19_dialog");
        assertNotNull(confirm);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DownloadsListActivity downloads = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
        RecyclerView rows = downloads.findViewById(R.id.id_recyclerView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        // back on Wi-Fi the app schedules the downloads, which the phone runs
        PhoneJobSupport.onNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        assertTrue(appLog(context), awaitDownloads(activity));
        for (String p : paths) {
            File target = new File(Utility.getRootDownloadPath(context) + "/" + p);
            assertTrue(target + "\n" + appLog(context), target.isFile());
            assertArrayEquals(Files.readAllBytes(files.resolve(p)), Files.readAllBytes(target.toPath()));
        }
        // none is left in the downloads list: it closes
        DownloadsListActivity after = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
        waitFor(after::isFinishing);
    }

    @Test
    public void threeFilesRestoredSideBySideEndInTheSummaryNotice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Path files = signUpNewUser(context);
        java.util.ArrayList<String> chosen = new java.util.ArrayList<>();
        Files.createDirectories(files.resolve(dev() + "docs"));
        for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
            Files.write(files.resolve(dev() + "docs/" + name), name.getBytes(StandardCharsets.UTF_8));
            chosen.add("/" + dev() + "docs/" + name);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        String[] done = new String[1];
        // the list's restore task, as mulitpleRestore starts it: each file its own download work
        new com.dordero.android.idriveonline.util.DownloadProcessTask(context, new com.dordero.android.idriveonline.util.DownloadProcessInterface() {
            public void onDownloadProcessStarted() { }
            public void onDownloadProcessCompleted(String result) { done[0] = result; }
        }, chosen, new java.util.ArrayList<>(), "0", "").execute();
        waitFor(() -> "SUCCESS".equals(done[0]));
        assertTrue(appLog(context), awaitDownloads(activity));
        android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("3" + context.getString(R.string.files_downloaded), shadowOf(shadowOf(nm).getNotification(123456777)).getContentText());
        // a tap on the notice (its intent carries no extras) opens the file list
        Intent tapped = shadowOf(shadowOf(nm).getNotification(123456777).contentIntent).getSavedIntent();
        RecyclerView rows = Robolectric.buildActivity(FileListActivity.class, tapped).setup().get().findViewById(R.id.mylistview);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        assertTrue(appLog(context), rows.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aDownloadWithTheServerUnreachableEndsInTheCodesError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Path files = signUpNewUser(context);
        Files.createDirectories(files.resolve(dev() + "docs"));
        Files.write(files.resolve(dev() + "docs/a.txt"), "a".getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        java.util.ArrayList<String> chosen = new java.util.ArrayList<>();
        chosen.add("/" + dev() + "docs/a.txt");
        String[] done = new String[1];
        // the account's server is a closed port of this machine
        context.getSharedPreferences("IDrivePrefFile", 0).edit().putString("servername", "127.0.0.1:1").commit();
        // the list's restore task, as mulitpleRestore starts it
        new com.dordero.android.idriveonline.util.DownloadProcessTask(context, new com.dordero.android.idriveonline.util.DownloadProcessInterface() {
            public void onDownloadProcessStarted() { }
            public void onDownloadProcessCompleted(String result) { done[0] = result; }
        }, chosen,
                new java.util.ArrayList<>(), "0", "").execute();
        waitFor(() -> "SUCCESS".equals(done[0]));
        // the phone runs the download work the task scheduled
        waitFor(() -> PhoneJobSupport.workEnded("downloadServiceWorkManagerTag"));
        File target = new File(Utility.getRootDownloadPath(context) + "/" + dev() + "docs/a.txt");
        assertTrue(!target.exists());
        assertTrue(appLog(context), appLog(context).contains("/" + dev() + "docs/a.txt :: ACCOUNT IS UNDER MAINTENANCE"));
    }
}
