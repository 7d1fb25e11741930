package com.dordero.android.jobIntentService;

import static com.dordero.android.idriveonline.phone.PhoneJobSupport.appLog;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.offMain;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.serverFile;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.signUpAndIn;
import static com.dordero.android.idriveonline.phone.PhoneJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.OtherFilesSelectingActivity;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.upload.SyncUploadTabActivity;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.phone.PhoneJobSupport;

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
import java.nio.file.Path;
import java.nio.file.Paths;

/** The Sync drive: enabling it, files from the device into it, its queue, folder and quota, and the change notices. */
@RunWith(RobolectricTestRunner.class)
public class SyncDriveJobTest {

    private Application context;
    private String user;

    @Before
    public void signUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        user = signUpAndIn(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            if (g instanceof androidx.recyclerview.widget.RecyclerView) { // read at the size of a tall screen, whatever the last layout was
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

    /** The dashboard's navigation row "Sync", tapped; returns the dashboard. */
    static DashboardActivityNew tapSyncRow() {
        DashboardActivityNew dashboard = Robolectric.buildActivity(DashboardActivityNew.class).setup().get();
        android.widget.ListView nav = dashboard.findViewById(R.id.nav_list);
        String sync = dashboard.getString(R.string.sync);
        for (int i = 0; i < nav.getCount(); i++) {
            if (sync.equals(((com.dordero.android.idriveonline.MenuItem2) nav.getItemAtPosition(i)).getTitle())) {
                nav.performItemClick(nav.getAdapter().getView(i, null, nav), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return dashboard;
            }
        }
        throw new AssertionError("no Sync row");
    }

    /**
     * The Sync folder as the dashboard opens it, then its Upload menu item: the chooser it starts, with the files checked, then
     * Upload. The phone is on mobile data, so the Sync upload job (Wi-Fi only) leaves them queued.
     */
    org.robolectric.android.controller.ActivityController<SyncFileListActivity> chooseForSync(File... files) throws Exception {
        PhoneJobSupport.onNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        Intent open = shadowOf(tapSyncRow()).getNextStartedActivity();
        assertEquals(SyncFileListActivity.class.getName(), open.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<SyncFileListActivity> shown = Robolectric.buildActivity(SyncFileListActivity.class, open).setup();
        SyncFileListActivity folder = shown.get();
        Toolbar bar = folder.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().findItem(R.id.menu_upload).isVisible());
        bar.getMenu().performIdentifierAction(R.id.menu_upload, 0);
        Intent choose = shadowOf(folder).getNextStartedActivity();
        assertEquals(OtherFilesSelectingActivity.class.getName(), choose.getComponent().getClassName());
        OtherFilesSelectingActivity chooser = Robolectric.buildActivity(OtherFilesSelectingActivity.class, choose).setup().get();
        for (File f : files) chooser.onPathChecked(f.getPath());
        chooser.findViewById(R.id.id_upload).performClick();
        // the chooser closes once the files are queued and the upload job is enqueued
        waitFor(chooser::isFinishing, 15000);
        assertTrue(appLog(), chooser.isFinishing());
        return shown; // what the queue then holds is the callers' to check: the phone may already run the Sync job
    }

    /** Back on Wi-Fi the app enqueues the Sync upload job again; waits while the phone runs it, until no file waits. */
    void syncOnWifi() throws Exception {
        PhoneJobSupport.onNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        assertTrue(appLog(), waitFor(() -> waiting() == 0 && scheduler.getPendingJob(99003) == null, 60000));
    }

    /** The files still waiting in the Sync queue (upload status 0) or still being sent ("started": not yet 1, Uploaded). */
    int waiting() {
        try (android.database.Cursor c = context.getContentResolver().query(
                com.dordero.android.idriveonline.database.MyIDriveOnlineProvider.syncUploadInfoUri, null, "uploadstatus IN (?, ?)", new String[]{"0", "started"}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** The queue screen (it binds the Sync upload service). */
    org.robolectric.android.controller.ActivityController<SyncUploadTabActivity> uploadQueue() {
        return Robolectric.buildActivity(SyncUploadTabActivity.class, new Intent(context, SyncUploadTabActivity.class)
                .putExtra("drivepath", "/").putExtra("drivename", "Home")).setup();
    }

    /**
     * A new account has no Sync: the dashboard's Sync row asks to enable it (dialog 8), Enable makes the account's Sync
     * account, and the row then opens the Sync folder.
     */
    void enableSyncFromDashboard() throws Exception {
        SharedPreferences prefs = AppPrefs.getPreferences();
        assertEquals("NO", prefs.getString("syncEnabled", ""));

        DashboardActivityNew dashboard = tapSyncRow();
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.ENABLE_SYNC), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> "YES".equals(prefs.getString("syncEnabled", "")), 15000);
        assertEquals(appLog(), "sync_" + user, prefs.getString("idrivesync_username", ""));
    }

    /** The stand-in's record of the change notices (push broadcasts) sent for this Sync user. */
    static String noticesFor(String syncUser) throws Exception {
        Path log = Paths.get("target/stubserver/data/log/broadcast.log");
        if (!Files.exists(log)) return "";
        StringBuilder b = new StringBuilder();
        for (String l : Files.readAllLines(log)) if (l.contains(syncUser)) b.append(l).append('\n');
        return b.toString();
    }

    @Test
    public void twoFilesGoThroughTheQueueIntoTheSyncFolderAndItsQuota() throws Exception {
        enableSyncFromDashboard();
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        org.robolectric.android.controller.ActivityController<SyncFileListActivity> back =
                chooseForSync(deviceFile("one.txt", "first file"), deviceFile("two.txt", "second file!"));
        // back in the Sync folder, the chosen files wait there to upload
        SyncFileListActivity list = back.pause().resume().get();
        String waiting = context.getString(R.string.Upload_wait);
        waitFor(() -> screen(list).contains("one.txt | " + waiting) && screen(list).contains("two.txt | " + waiting), 10000);
        assertTrue(screen(list), screen(list).contains("two.txt | " + waiting));

        org.robolectric.android.controller.ActivityController<SyncUploadTabActivity> shownQueue = uploadQueue();
        SyncUploadTabActivity queue = shownQueue.get();
        waitFor(() -> screen(queue).contains("one.txt | " + waiting) && screen(queue).contains("two.txt | " + waiting), 10000);
        assertTrue(screen(queue), screen(queue).contains("two.txt | " + waiting));
        // the user leaves the queue screen (the upload service it bound and started ends, its work paused off Wi-Fi)
        shownQueue.pause().stop().destroy();
        assertTrue(waitFor(() -> !Utility.isMyServiceRunning(context, com.dordero.android.idriveonline.upload.SyncUploadIntentService.class.getName()), 10000));

        syncOnWifi();

        // other clients are told of each new file (code 1001 with its path)
        String syncUser = AppPrefs.getPreferences().getString("idrivesync_username", "");
        waitFor(() -> { try { return noticesFor(syncUser).contains("one.txt") && noticesFor(syncUser).contains("two.txt"); } catch (Exception e) { return false; } }, 10000);
        String notices = noticesFor(syncUser);
        assertTrue(notices + appLog(), notices.contains("1001") && notices.contains("one.txt") && notices.contains("two.txt"));

        // the Sync job over, its finished uploads leave the Sync queue (its Uploaded tab lists them only meanwhile)
        waitFor(() -> Utility.getSyncUploadCount(context) == 0, 10000);
        assertEquals(appLog(), 0, Utility.getSyncUploadCount(context));

        SyncFileListActivity folder = Robolectric.buildActivity(SyncFileListActivity.class,
                new Intent(context, SyncFileListActivity.class).putExtra("drivepath", "/").putExtra("drivename", "Sync")).setup().get();
        // uploaded: no longer waiting
        waitFor(() -> screen(folder).contains("one.txt") && screen(folder).contains("two.txt") && !screen(folder).contains(waiting), 10000);
        assertTrue(screen(folder), screen(folder).contains("one.txt") && !screen(folder).contains(waiting));

        // 22 bytes in the Sync space
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> screen(settings).contains("0.02 KB of"), 10000);
        assertTrue(screen(settings), screen(settings).contains(context.getString(R.string.sync_quota) + " | 0.02 KB of"));
    }

    /** Remove all in the queue screen empties its list: the file's row goes and "No files" shows. */
    @Test
    public void removingAllQueuedFilesEmptiesTheShownQueue() throws Exception {
        enableSyncFromDashboard();
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        chooseForSync(deviceFile("one.txt", "first file"));
        SyncUploadTabActivity queue = uploadQueue().get();
        String waiting = context.getString(R.string.Upload_wait);
        waitFor(() -> screen(queue).contains("one.txt | " + waiting), 10000);
        shadowOf(queue).clickMenuItem(R.id.removeallitems);
        String none = context.getString(R.string.no_files);
        waitFor(() -> screen(queue).contains(none), 10000);
        assertTrue(screen(queue), screen(queue).contains(none) && !screen(queue).contains("one.txt"));
    }

    /** An account once found full checks its quota on the queue screen: with room left, no full-quota dialog shows. */
    @Test
    public void aQueueWithRoomLeftShowsNoFullQuotaDialog() throws Exception {
        enableSyncFromDashboard();
        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", 0);
        prefs.edit().putString("isquotafull", "true").remove("synctotalquota").commit();
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        uploadQueue();
        assertTrue(appLog(), waitFor(() -> prefs.contains("synctotalquota"), 10000));
        assertTrue(appLog(), !waitFor(() -> ShadowDialog.getLatestDialog() != before, 3000));
    }

    /** A file row tapped twice in the chooser (selected, then deselected) is left out: only the other file waits to upload. */
    @Test
    public void aFileDeselectedInTheChooserIsNotQueued() throws Exception {
        enableSyncFromDashboard();
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File kept = deviceFile("kept.txt", "kept file"), dropped = deviceFile("dropped.txt", "dropped file");
        PhoneJobSupport.onNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        org.robolectric.android.controller.ActivityController<SyncFileListActivity> shown =
                Robolectric.buildActivity(SyncFileListActivity.class, shadowOf(tapSyncRow()).getNextStartedActivity()).setup();
        ((Toolbar) shown.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_upload, 0);
        OtherFilesSelectingActivity chooser = Robolectric.buildActivity(OtherFilesSelectingActivity.class,
                shadowOf(shown.get()).getNextStartedActivity()).setup().get();
        // what the chooser's list does on a file row's taps: the first selects it, a second (it is selected) deselects it
        for (File f : new File[] {kept, dropped}) {
            chooser.selectPath(f.getPath(), false);
            chooser.onPathChecked(f.getPath());
        }
        assertTrue(chooser.isSelected(dropped.getPath()));
        chooser.deselectPath(dropped.getPath());
        chooser.findViewById(R.id.id_upload).performClick();
        waitFor(chooser::isFinishing, 15000);
        assertTrue(appLog(), chooser.isFinishing());

        SyncFileListActivity list = shown.pause().resume().get();
        String waiting = context.getString(R.string.Upload_wait);
        waitFor(() -> screen(list).contains("kept.txt | " + waiting), 10000);
        assertTrue(screen(list), screen(list).contains("kept.txt | " + waiting) && !screen(list).contains("dropped.txt"));
        assertEquals(1, waiting());
    }

    @Test
    public void withoutAccessToAllFilesTheSyncJobDropsTheQueueAndSendsNothing() throws Exception {
        enableSyncFromDashboard();
        // the user turned all-files access off for the app
        android.app.AppOpsManager appOps = context.getSystemService(android.app.AppOpsManager.class);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(),
                context.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
        chooseForSync(deviceFile("three.txt", "third"));

        syncOnWifi();

        assertEquals(0, Utility.getSyncUploadCount(context));
        assertEquals(null, serverFile(AppPrefs.getPreferences().getString("idrivesync_username", ""), "three.txt"));
    }

    @Test
    public void aSignedInSyncUserTellsOtherClientsOverTheWebSocket() throws Exception {
        enableSyncFromDashboard();
        // the app's sign-in stores the web socket host the service names for Sync
        app.login.LoginTask login = new app.login.LoginTask(context, user, "secret123", "captcha");
        offMain(login::loadInBackground);
        assertEquals(appLog(), "SUCCESS", login.getResult());
        // as the app's start does when Sync is on and that host is stored
        websocket2.WebSocketManager.connect();
        String socket = "/idrivesyncmsg/" + java.util.Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)) + "/\t";
        waitFor(() -> socketLog(socket).contains("\topen"), 10000);
        assertTrue(socketLog(socket), socketLog(socket).contains("\topen"));

        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        chooseForSync(deviceFile("three.txt", "third"));
        syncOnWifi();

        waitFor(() -> socketLog(socket).contains("@siblings:"), 10000);
        String sent = socketLog(socket);
        assertTrue(sent + appLog(), sent.contains("@siblings:"));
        String notice = new String(java.util.Base64.getDecoder().decode(sent.substring(sent.indexOf("@siblings:") + 10).trim()), StandardCharsets.UTF_8);
        assertTrue(notice, notice.contains("\"Id\":\"1001\"") && notice.contains("\"Path\":\"/three.txt\""));
        websocket2.WebSocketManager.disconnect();
    }

    /**
     * The chooser: a folder ticked, a file in its subfolder then unticked, then the folder unticked. Nothing stays chosen or
     * queued, the file the user had unticked included.
     */
    @Test
    public void untickingAFolderChoosesNoneOfItsFiles() throws Exception {
        enableSyncFromDashboard();
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStorageDirectory(), "Notes");
        File sub = new File(folder, "Old");
        sub.mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        File b = new File(sub, "b.txt");
        Files.write(b.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        PhoneJobSupport.onNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        SyncFileListActivity list = Robolectric.buildActivity(SyncFileListActivity.class, shadowOf(tapSyncRow()).getNextStartedActivity()).setup().get();
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_upload, 0);
        OtherFilesSelectingActivity chooser = Robolectric.buildActivity(OtherFilesSelectingActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // the folder's box, then b.txt's box, then the folder's box again
        chooser.markFile(folder, true);
        assertEquals(2, chooser.selectedFiles.size());
        chooser.markFile(b, false);
        chooser.markFile(folder, false);
        assertTrue(chooser.selectedFiles.toString(), chooser.selectedFiles.isEmpty());
        assertTrue(chooser.isSelected(b.getPath()) + " " + chooser.isSelected(sub.getPath()), !chooser.isSelected(b.getPath()) && !chooser.isSelected(sub.getPath()));
    }

    /** What the stand-in's web socket end got on the given path (its opening, then each message). */
    static String socketLog(String path) {
        try {
            Path log = Paths.get("target/stubserver/data/log/websocket.log");
            StringBuilder b = new StringBuilder();
            if (Files.exists(log)) for (String l : Files.readAllLines(log)) if (l.contains(path)) b.append(l.substring(l.indexOf(path) + path.length() - 1)).append('\n');
            return b.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
