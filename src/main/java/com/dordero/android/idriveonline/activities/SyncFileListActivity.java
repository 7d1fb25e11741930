package com.dordero.android.idriveonline.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.fragments.SyncFileListFragment;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.workmanager.FilesDownloadWorkManager;

import permissions.dispatcher.PermissionUtils;
import scheduler.TaskScheduler;
import util.AppUtils;

/**
 * The Sync drive's file list. Opened with the extras "drivename" and "drivepath" ("/" is the root
 * of the Sync drive), and "category" when it comes from search or shortcuts. It hosts
 * SyncFileListFragment, which reads those extras from this activity's intent, and answers the
 * download and restore calls of the list and its adapters.
 */
public class SyncFileListActivity extends IDriveActivity implements SyncFileListFragment.OnItemSelectedListener,
        app.filebrowser.SyncFileListFragment.ActionListener {

    /**
     * Set while the storage permission asked for a restore icon tap is pending; the fragment's
     * permission result then calls callRestoreIconClick.
     */
    public boolean restore_icon_click = false;
    /** The same flag under the name the app.filebrowser list uses (retryPendingDownload). */
    public boolean waitingForStorage = false;

    private OfflineUtility offlineUtility = new OfflineUtility();
    /** The row whose restore icon was tapped last, restored once storage may be written. */
    private int pendingPosition = -1;
    private String pendingFileName = "";
    private String pendingFileType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this.getClass().getName());
        setContentView(R.layout.activity_sync_filelist);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.sync);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

        // The fragment reads drivepath/drivename/category from getIntent(), so it needs no
        // arguments of its own. After a configuration change the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.id_listfragment, new SyncFileListFragment())
                    .commit();
        }
    }

    private SyncFileListFragment getListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        if (fragment instanceof SyncFileListFragment) {
            return (SyncFileListFragment) fragment;
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification opens another folder of the Sync drive: the list is rebuilt for it.
        setIntent(intent);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.id_listfragment, new SyncFileListFragment())
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back climbs one folder; at the root the fragment goes back to the dashboard.
        SyncFileListFragment listFragment = getListFragment();
        if (keyCode == KeyEvent.KEYCODE_BACK && listFragment != null) {
            listFragment.onback(keyCode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // the list's upload item (menu_upload), whose visibility the fragment sets
        getMenuInflater().inflate(R.menu.sync_filelist_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return true;
        }
        SyncFileListFragment listFragment = getListFragment();
        if (item.getItemId() == R.id.menu_upload && listFragment != null) {
            // device files chosen there are uploaded into the Sync folder shown
            startActivity(new Intent(this, OtherFilesSelectingActivity.class).putExtra("isFromSync", true)
                    .putExtra("drivepath", listFragment.strSelectedDrivePath)
                    .putExtra("drivename", listFragment.strSelectedDriveName));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The list asks for permissions through this activity (ActivityCompat with the activity),
        // so the answer is handed on to it here.
        SyncFileListFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // ---- OnItemSelectedListener (fragments.SyncFileListFragment) ----

    @Override
    public void updatePagerFragment(int position, String itemValue) {
        // Single pane: there is no pager beside the list to refresh, only a stale detail to drop.
        removePager1();
    }

    @Override
    public void updatePagerFragment(int position, String itemValue, String name) {
        removePager1();
    }

    /**
     * Opens a tapped file full screen. The list passes (index in the Sync thumbnail list, file
     * name, full path, last-modified date, folder).
     */
    @Override
    public void onItemSelected(int listValue, String type, String fullPath, String name, String items_count) {
        SyncFileListFragment listFragment = getListFragment();
        Bundle pagerData = new Bundle();
        pagerData.putInt("position", listValue);
        pagerData.putString("category", "sync");
        pagerData.putBoolean("isDualPane", false);
        pagerData.putString("filename", type);
        pagerData.putString("filepath", fullPath);
        pagerData.putString("filelmd", name);
        pagerData.putString("drivepath", items_count);
        pagerData.putString("drivename", listFragment != null ? listFragment.strSelectedDriveName : "");
        pagerData.putString("selectedFullPath", items_count);
        pagerData.putString("isSyncFile", "1");
        pagerData.putBoolean("isFromThumbnailListing", false);
        Intent pagerIntent = new Intent(this, PagerActivityNew.class);
        pagerIntent.putExtra("pagerdata", pagerData);
        startActivity(pagerIntent);
    }

    @Override
    public void removePager1() {
        Fragment detail = getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
        if (detail != null) {
            getSupportFragmentManager().beginTransaction().remove(detail).commitAllowingStateLoss();
        }
    }

    // ---- ActionListener (app.filebrowser.SyncFileListFragment): the same calls, renamed ----

    @Override
    public void onItemChosen(int index, String path, String name) {
        updatePagerFragment(index, path, name);
    }

    @Override
    public void onItemRemoved(int index, String path) {
        updatePagerFragment(index, path);
    }

    @Override
    public void hideProgress() {
        removePager1();
    }

    @Override
    public void onItemsAction(int count, String path, String name, String errorMessage, String jobResponseError) {
        onItemSelected(count, path, name, errorMessage, jobResponseError);
    }

    @Override
    public void openFolder(int index, String path) {
        updatePagerFragment(index, path);
    }

    // ---- restore (download to the device) ----

    /**
     * Restore icon of one row. Restoring writes to storage: without that permission it is asked
     * first and the restore continues in callRestoreIconClick once the list has the answer.
     */
    public void callRestoreFiles(int position, String fileName, String fileType) {
        pendingPosition = position;
        pendingFileName = fileName;
        pendingFileType = fileType != null ? fileType : "";
        SyncFileListFragment listFragment = getListFragment();
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!PermissionUtils.hasSelfPermissions(this, perms)) {
            restore_icon_click = true;
            waitingForStorage = true;
            ActivityCompat.requestPermissions(this, perms,
                    listFragment != null ? listFragment.fileFragment : 101);
        } else {
            callRestoreIconClick();
        }
    }

    public void downloadFileAt(int position, String fileName, String fileType) {
        callRestoreFiles(position, fileName, fileType);
    }

    /** Restores the row kept by callRestoreFiles from the folder the list shows. */
    public void callRestoreIconClick() {
        restore_icon_click = false;
        waitingForStorage = false;
        SyncFileListFragment listFragment = getListFragment();
        if (listFragment == null || pendingFileName == null || pendingFileName.equals("")) {
            return;
        }
        String folder = listFragment.strSelectedDrivePath;
        String path = folder.endsWith("/") ? folder + pendingFileName : folder + "/" + pendingFileName;
        listFragment.singleRestore(path, pendingFileType);
        pendingFileName = "";
        pendingPosition = -1;
    }

    public void retryPendingDownload() {
        callRestoreIconClick();
    }

    /**
     * Drops one path from the download queue; a download already running for it is told to stop.
     */
    public void removeFileFromDownloadList(String path) {
        TaskScheduler.getInstance(getApplicationContext()).cancelByName(path);
        if (AppUtils.isStatusStartedForRestore(this, path)) {
            AppUtils.removeFromDownloadQueue(getApplicationContext(), path);
            FilesDownloadWorkManager.setCancelCurrent(true);
        } else {
            AppUtils.removeFromDownloadQueue(getApplicationContext(), path);
        }
        SyncFileListFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.updateListAdapter();
        }
    }

    /** isFromSync is always "1" here: every file of this list is on the Sync drive. */
    public void removeFileFromDownloadList(String path, String isFromSync) {
        removeFileFromDownloadList(path);
    }

    public void onDownloadFinished(String path) {
        removeFileFromDownloadList(path);
    }

    public void onDownloadFinishedToPath(String path, String isFromSync) {
        removeFileFromDownloadList(path, isFromSync);
    }

    /** Cancels every queued and running download of the list. */
    public void removeAllFileFromDownloadList() {
        FilesDownloadWorkManager.setCancelAll(true);
        TaskScheduler.getInstance(getApplicationContext()).cancelByTag("downloadServiceWorkManagerTag");
        AppUtils.setCurrentDownloadPath(getApplicationContext(), "");
        SyncFileListFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.updateListAdapter();
        }
    }

    public void cancelDownloadWork() {
        removeAllFileFromDownloadList();
    }

    // ---- offline copies ----

    /** "1" when the file is kept offline, "0" when not. */
    public String isFileInOffline(Context context, String fileName, String folderName, String isFromSync) {
        return offlineUtility.isFileInOffline(context, fileName, folderName, isFromSync);
    }

    public String resolveFileDirectory(Context context, String fileName, String folderName, String isFromSync) {
        return isFileInOffline(context, fileName, folderName, isFromSync);
    }

    /** Download state of an offline copy ("FAILED" when its download failed); "" when unknown. */
    public String getDownloadStatusForOffline(Context context, String fileName, String folderName, String isFromSync) {
        String status = OfflineUtility.getOfflineFileDownloadstatus(context, fileName, folderName, isFromSync);
        return status != null ? status : "";
    }

    public String resolveDestinationName(Context context, String fileName, String folderName, String isFromSync) {
        return getDownloadStatusForOffline(context, fileName, folderName, isFromSync);
    }

    // ---- upgrade (Sync quota full) ----

    /** Fetches a token and opens the upgrade page, through the list. */
    public void getUpgradeURL() {
        SyncFileListFragment listFragment = getListFragment();
        if (listFragment != null) {
            listFragment.getUpgradeURL();
        }
    }

    public void startUpgradeCheck() {
        getUpgradeURL();
    }
}
