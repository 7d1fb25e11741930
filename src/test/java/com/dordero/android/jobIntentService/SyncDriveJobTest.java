package com.dordero.android.jobIntentService;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.offMain;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.signUpAndIn;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordero.android.idriveonline.MyDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.OtherFilesSelectingActivity;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.upload.SyncUploadIntentService;
import com.dordero.android.idriveonline.upload.SyncUploadTabActivity;
import com.dordero.android.idriveonline.util.Utility;

import app.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The Sync drive (issue 8): enabling it, files from the device into it, its queue, folder and quota. */
@RunWith(RobolectricTestRunner.class)
public class SyncDriveJobTest {

    private Application context;

    @Before
    public void signUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signUpAndIn(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (g.getWidth() == 0 && g.getChildCount() > 0 && g instanceof androidx.recyclerview.widget.RecyclerView) {
                g.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                g.layout(0, 0, 480, 800);
            }
            for (int i = 0; i < g.getChildCount(); i++) b.append(texts(g.getChildAt(i)));
        }
        return b.toString();
    }

    static String screen(android.app.Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static File deviceFile(String name, String text) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** The Sync chooser (upload from the Sync folder "/") with the given files checked, then Upload. */
    void chooseForSync(File... files) throws Exception {
        Intent choose = new Intent(context, OtherFilesSelectingActivity.class)
                .putExtra("isFromSync", true).putExtra("drivepath", "/").putExtra("drivename", "Home");
        OtherFilesSelectingActivity chooser = Robolectric.buildActivity(OtherFilesSelectingActivity.class, choose).setup().get();
        for (File f : files) chooser.onPathChecked(f.getPath());
        chooser.findViewById(R.id.id_upload).performClick();
        // the chooser closes once the files are queued and the upload job is enqueued
        waitFor(chooser::isFinishing, 15000);
        assertTrue(appLog(), chooser.isFinishing());
        assertEquals(files.length, Utility.getSyncUploadCount(context));
    }

    /** The queued work as the job scheduler runs it: the service, created, handles the enqueued intent. */
    static void runSyncUploadJob() throws Exception {
        SyncFileUploadJobIntentService service = Robolectric.buildService(SyncFileUploadJobIntentService.class).create().get();
        offMain(() -> service.onHandleWork(new Intent()));
        service.onDestroy();
    }

    /** The queue screen, whose bind the system answers with the upload service's binder. */
    SyncUploadTabActivity uploadQueue() {
        SyncUploadIntentService service = Robolectric.buildService(SyncUploadIntentService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, SyncUploadIntentService.class),
                service.onBind(new Intent()));
        return Robolectric.buildActivity(SyncUploadTabActivity.class, new Intent(context, SyncUploadTabActivity.class)
                .putExtra("drivepath", "/").putExtra("drivename", "Home")).setup().get();
    }

    @Test
    public void twoFilesGoThroughTheQueueIntoTheSyncFolderAndItsQuota() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        chooseForSync(deviceFile("one.txt", "first file"), deviceFile("two.txt", "second file!"));

        SyncUploadTabActivity queue = uploadQueue();
        String waiting = context.getString(R.string.Upload_wait);
        waitFor(() -> screen(queue).contains("one.txt | " + waiting) && screen(queue).contains("two.txt | " + waiting), 10000);
        assertTrue(screen(queue), screen(queue).contains("two.txt | " + waiting));

        runSyncUploadJob();

        SyncUploadTabActivity done = uploadQueue();
        done.getSupportActionBar().selectTab(done.getSupportActionBar().getTabAt(1));
        waitFor(() -> screen(done).contains("one.txt") && screen(done).contains("two.txt"), 10000);
        assertTrue(screen(done) + appLog(), screen(done).contains("two.txt"));

        SyncFileListActivity folder = Robolectric.buildActivity(SyncFileListActivity.class,
                new Intent(context, SyncFileListActivity.class).putExtra("drivepath", "/").putExtra("drivename", "Sync")).setup().get();
        waitFor(() -> screen(folder).contains("two.txt"), 10000);
        assertTrue(screen(folder), screen(folder).contains("one.txt"));

        // 22 bytes in the Sync space
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> screen(settings).contains("0.02 KB of"), 10000);
        assertTrue(screen(settings), screen(settings).contains(context.getString(R.string.sync_quota) + " | 0.02 KB of"));
    }

    @Test
    public void withoutAccessToAllFilesTheSyncJobDropsTheQueueAndSendsNothing() throws Exception {
        // the user turned all-files access off for the app
        android.app.AppOpsManager appOps = context.getSystemService(android.app.AppOpsManager.class);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                context.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
        chooseForSync(deviceFile("three.txt", "third"));

        runSyncUploadJob();

        assertEquals(0, Utility.getSyncUploadCount(context));
        SyncFileListActivity folder = Robolectric.buildActivity(SyncFileListActivity.class,
                new Intent(context, SyncFileListActivity.class).putExtra("drivepath", "/").putExtra("drivename", "Sync")).setup().get();
        String none = context.getString(R.string.no_files);
        waitFor(() -> screen(folder).contains(none), 10000);
        assertTrue(screen(folder), screen(folder).contains(none));
    }

    @Test
    public void enablingSyncOnTheDashboardStoresTheSyncAccount() throws Exception {
        // an account whose Sync is not on yet on this phone: its Sync entries are not stored
        SharedPreferences prefs = AppPrefs.getPreferences();
        java.util.Map<String, Object> syncAccount = new java.util.TreeMap<>();
        for (java.util.Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().contains("sync_") || e.getKey().equals("syncEnabled")) syncAccount.put(e.getKey(), e.getValue());
        }
        SharedPreferences.Editor off = prefs.edit();
        for (String k : syncAccount.keySet()) off.remove(k);
        off.commit();
        assertEquals(4, syncAccount.size());

        DashboardActivityNew dashboard = Robolectric.buildActivity(DashboardActivityNew.class).setup().get();
        new MyDialogFragment(8).show(dashboard.getSupportFragmentManager(), "dialog8");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.ENABLE_SYNC), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> "YES".equals(prefs.getString("syncEnabled", "")), 15000);
        java.util.Map<String, Object> stored = new java.util.TreeMap<>();
        for (String k : syncAccount.keySet()) stored.put(k, prefs.getAll().get(k));
        assertEquals(appLog(), syncAccount, stored);
    }
}
