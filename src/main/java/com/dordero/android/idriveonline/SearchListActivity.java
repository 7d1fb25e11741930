/*
 * Runs the search results screen, with a list fragment in one container and, on layouts that also
 * have a detail container, a detail fragment beside it. On single-pane layouts a selected result
 * opens a separate pager activity instead. The dualPane flag set in onCreate drives most choices:
 * openDetail versus openPager, and in-pane thumbnails versus a thumbnail activity. Download
 * progress arrives as a local broadcast, registered in onResume and unregistered in onPause, which
 * updates the matching row and refreshes the list. The cancel and remove methods take entries off
 * the download queue and the task scheduler, then reload the list fragment, which is looked up by
 * container id on each call.
 */
package com.dordero.android.idriveonline;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.filebrowser.BackupListFragment;
import filebrowser.FileDetailFragment;
import app.filebrowser.ThumbnailFragment;
import util.AppUtils;
import app.util.HttpDiskCache;
import app.util.ImageCache;
import listeners.ResultCallback;

import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.PagerActivityNew;
import com.dordero.android.idriveonline.activities.ThumbnailContentProviderActivity;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.workmanager.FilesDownloadWorkManager;

import java.util.HashMap;

import listeners.ActivityCallback;
import scheduler.TaskScheduler;

public class SearchListActivity extends IDriveActivity implements SearchListFragment.OnSearchItemSelectedListener,
                            BackupListFragment.ImageDetailListener, BackupListFragment.ImageDetailCallback,
                            BackupListFragment.ImageDetailAction, ThumbnailFragment.ThumbnailCallbacks, BackupListFragment.ImageDetailHost,
                            ThumbnailFragment.PagerState, BackupListFragment.ImageDetailNav, ActivityCallback, BackupListFragment.ItemsListener,
						   FileDetailFragment.VideoDetailHost, FileDetailFragment.VideoDetailCallback,
						   FileDetailFragment.OptionsListener
{
    /**
     * Set once in onCreate from whether the inflated layout contains the detail container, and
     * read afterwards to route selections, thumbnails and new intents.
     */
    private Boolean dualPane = false;
    private ProgressDialog progressDialog = null;
    /**
     * Created in onCreate only on dual-pane layouts, so it stays null on single-pane ones, where
     * getImageFetcher also returns null.
     */
    public HttpDiskCache imageFetcher = null;
    /**
     * Read from the launching intent only when its extras contain "isFromSync", then passed as an
     * argument to a newly created list fragment.
     */
    public String selectedFullPath;
    private boolean syncFlag = false;
    /**
     * Copied into the "isfromSyncSearch" entry of every bundle that openPager and openDetail
     * build.
     */
    public boolean isFromSync = false;
    /**
     * Written only by the setSelectedPath callback.
     */
    String selectedPath;
    /**
     * Updated by openPager and openDetail from the result's hasThumbnails flag.
     * removeDetailFragment reads it to decide which detail fragment type to cast to.
     */
    boolean thumbnailsEnabled = true;

    /**
     * Handles broadcasts carrying a "path" and a "progress" extra. A progress of 200 refreshes the
     * list first, 100 or -1 is treated as an end state, and other values are shown as progress
     * text on the row. Any exception, such as a missing list fragment, is caught and ignored, so
     * the update simply stops.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    SearchListFragment listFragment = (SearchListFragment) getSupportFragmentManager().findFragmentById(
                                                                R.id.id_listfragment);
                    String path = intent.getStringExtra("path");
                    Integer progress = intent.getIntExtra("progress", 0);
                    // The 200 case refreshes the list and then goes on to the row search below, so
                    // it can also match the 100/-1 or progress branches.
                    if (progress == 200)
                    {
                        listFragment.refreshList();
                    }
                    // Row of the list whose content description matches the path, or null
                    View v = null;
                    int i = 0;
                    // Only rows currently attached to the ListView are checked, so an off-screen
                    // result is never found here.
                    for (i = 0; i < listFragment.listView.getChildCount(); i++)
                    {
                        View child = listFragment.listView.getChildAt(i);
                        if (child.getContentDescription().equals(path))
                        {
                            v = child;
                            break;
                        }
                    }
                    // When no visible row matches, nothing can be updated in place. An end state
                    // still refreshes the list so that the row shows its new state once it scrolls
                    // into view.
                    if (v == null)
                    {
                        if (progress == 100 || progress == -1)
                        {
                            listFragment.refreshList();
                        }
                        return;
                    }
                    TextView t = (TextView) v.findViewById(R.id.filefoldermoddate);
                    if (progress == 100 || progress == -1)
                    {
                        // Example: for "/Photos/a.jpg" fileName is "a.jpg", and
                        // lastIndexOf(fileName) is 8, so folderName is "/Photos". For "/a.jpg" the
                        // folder comes out as "", which is replaced by "/" in the lookup below.
                        String fileName = path.substring(path.lastIndexOf("/") + 1);
                        String folderName = path.substring(0, path.lastIndexOf(fileName) - 1);
                        HashMap<String, String> metaInfo =
                            AppUtils.getFileDetails(fileName, !folderName.equals("") ? folderName : "/", getApplicationContext());

                        // The date text is replaced only when the lookup returns a last-modified
                        // value; otherwise the old text stays and only the list refresh runs.
                        if (metaInfo != null && metaInfo.get("lastmodifieddate") != null)
                        {
                            t.setText(metaInfo.get("lastmodifieddate"));
                        }
                        listFragment.refreshList();
                    }
                    else
                    {
                        // Example: a progress of 42 shows "42" followed by the downloaded string,
                        // coloured red.
                        t.setText(progress + getResources().getString(R.string.downloaded));
                        t.setTextColor(Color.RED);
                    }
                }
                catch (Exception e)
                {
                }
            }

        };

    /**
     * Both callbacks have empty bodies, so any result passed to this object is ignored.
     */
    ResultCallback resultCallback = new ResultCallback()
        {
            @Override
            public void onSuccess(String value, String[] values)
            {
            }

            @Override
            public void onFailure(String value, String[] values)
            {
            }
        };

    /**
     * Asks AppUtils whether records exist for the folder under the "search" category.
     * onCreateOptionsMenu uses the answer to decide whether the thumbnails menu item is shown.
     */
    private boolean hasRecord(String referenceFolder)
    {
        return AppUtils.hasRecords(getApplicationContext(),
                                    referenceFolder, "search");
    }


    /**
     * Single-pane route: packs the selection into a Bundle under the "pagerdata" extra and starts
     * the pager activity. "drivepath" and "selectedFullPath" both receive the driveName argument,
     * while "drivename" comes from the list fragment. deviceName is the server id that
     * onSearchItemSelected resolved. The list fragment must be present, because its driveName is
     * read directly.
     */
    private void openPager(int indexInCategory, String fileName,
                           		  String filePath, String lastModifiedDate, String driveName,
                                  String deviceName, int selectedRowId,
                                  String hasThumbnails)
    {
        SearchListFragment listFragment = (SearchListFragment) getSupportFragmentManager().findFragmentById(
                                                    R.id.id_listfragment);
        Bundle pagerData = new Bundle();
        pagerData.putInt("position", indexInCategory);
        pagerData.putString("category", "search");
        pagerData.putBoolean("isDualPane", dualPane);
        pagerData.putString("filename", fileName);
        pagerData.putString("filepath", filePath);
        pagerData.putString("filelmd", lastModifiedDate);
        pagerData.putString("drivepath", driveName);
        pagerData.putString("drivename", listFragment.driveName);
        pagerData.putString("selectedFullPath", driveName);
		pagerData.putString("deviceserverID", deviceName);
		pagerData.putInt("selectedFileRowId", selectedRowId);
        pagerData.putString("hasThumbnails", hasThumbnails);
        pagerData.putBoolean("isFromThumbnailListing", false);
        if(isFromSync)
        {
            pagerData.putBoolean("isfromSyncSearch", true);
        }
        else
        {
            pagerData.putBoolean("isfromSyncSearch", false);
        }

        // Any value other than "Y" (case-insensitive), including "N", turns thumbnailsEnabled off.
        if (hasThumbnails.equalsIgnoreCase("Y"))
        {
            thumbnailsEnabled = true;
        }
        else
        {
            thumbnailsEnabled = false;
        }

        Intent pagerIntent = new Intent(this, PagerActivityNew.class);
        pagerIntent.putExtra("pagerdata", pagerData);
        startActivity(pagerIntent);
    }

    /**
     * Dual-pane route: first removes whatever detail fragment is present, in its own transaction
     * whose failure is ignored. It then builds the same arguments as openPager and places a
     * BackupListFragment for "Y" or a FileDetailFragment for "N". For any other hasThumbnails
     * value, nothing is added after the removal.
     */
    private void openDetail(int indexInCategory, String fileName,
                            String filePath, String lastModifiedDate, String driveName,
                            String deviceName, int selectedRowId,
                            String hasThumbnails)
    {
        try
        {

            Fragment backupListFragment = getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
            if (backupListFragment != null)
            {
                getSupportFragmentManager().beginTransaction().remove(
                                        backupListFragment).commit();
            }
        }
        catch (Exception e)
        {
        }

        SearchListFragment listFragment = (SearchListFragment) getSupportFragmentManager().findFragmentById(
                                                    R.id.id_listfragment);
        Bundle args = new Bundle();
        args.putInt("position", indexInCategory);
        args.putString("category", "search");
        args.putBoolean("isDualPane", dualPane);
        args.putString("filename", fileName);
        args.putString("filepath", filePath);
        args.putString("filelmd", lastModifiedDate);
        args.putString("drivepath", driveName);
        args.putString("drivename", listFragment.driveName);
        args.putString("selectedFullPath", driveName);
		args.putInt("selectedFileRowId", selectedRowId);
		args.putString("deviceserverID", deviceName);
        args.putString("hasThumbnails", hasThumbnails);
        args.putBoolean("isFromThumbnailListing", false);
        if(isFromSync)
        {
            args.putBoolean("isfromSyncSearch", true);
        }
        else
        {
            args.putBoolean("isfromSyncSearch", false);
        }

        // thumbnailsEnabled is set here to match the fragment type placed in the detail container,
        // which removeDetailFragment relies on when casting.
        if (hasThumbnails.equalsIgnoreCase("Y"))
        {
            thumbnailsEnabled = true;
            if (!getSupportFragmentManager().beginTransaction().isEmpty())
            {
                Fragment backupListFragment = BackupListFragment
                                .newInstance(args);
                getSupportFragmentManager().beginTransaction()
                                .replace(R.id.id_detailfragment, backupListFragment)
                                .commit();
            }
            else
            {
                Fragment backupListFragment = BackupListFragment
                                .newInstance(args);
                getSupportFragmentManager().beginTransaction()
                                .add(R.id.id_detailfragment, backupListFragment)
                                .commit();
            }
        }
        else if (hasThumbnails.equalsIgnoreCase("N"))
        {
            thumbnailsEnabled = false;
            if (!getSupportFragmentManager().beginTransaction().isEmpty())
            {
                Fragment backupListFragment = FileDetailFragment
                                .newInstance(args);
                getSupportFragmentManager().beginTransaction()
                                .replace(R.id.id_detailfragment, backupListFragment)
                                .commit();
            }
            else
            {
                Fragment backupListFragment = FileDetailFragment
                                .newInstance(args);
                getSupportFragmentManager().beginTransaction()
                                .add(R.id.id_detailfragment, backupListFragment)
                                .commit();
            }
        }

    }


    /**
     * Shows the account settings as a dialog fragment tagged "dialog" on the support fragment
     * manager.
     */
    private void showAccountInfo()
    {
        AccountSettingsDialog fragment = new AccountSettingsDialog();
        fragment.show(getSupportFragmentManager(), "dialog");
    }


    /**
     * Adds fragments only to containers that are still empty. After a configuration change the
     * fragment manager restores the existing ones, so they are not created a second time. On
     * dual-pane layouts the detail container starts with a BrandingFragment placeholder.
     */
    private void setupFragments(boolean dualPane)
    {
        if (dualPane)
        {
            if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null)
            {
                Fragment listFragment = new SearchListFragment();
                Bundle fragmentBundle = new Bundle();
                fragmentBundle.putString("selectedFullPath", selectedFullPath);
                listFragment.setArguments(fragmentBundle);
                getSupportFragmentManager().beginTransaction()
                                .replace(R.id.id_listfragment, listFragment)
                                .commit();
            }

            if (getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) == null)
            {
                Fragment brandingFragment = new BrandingFragment();
                getSupportFragmentManager().beginTransaction()
                                .add(R.id.id_detailfragment, brandingFragment)
                                .commit();
            }
        }
        else
        {
            if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null)
            {
                SearchListFragment listFragment = new SearchListFragment();
                Bundle fragmentBundle = new Bundle();
                fragmentBundle.putString("selectedFullPath", selectedFullPath);
                listFragment.setArguments(fragmentBundle);
                getSupportFragmentManager().beginTransaction()
                                .replace(R.id.id_listfragment, listFragment)
                                .commit();
            }
        }
    }

    /**
     * Reads the "referencefolder" column from the first row of the selected-drive content URI. It
     * returns "" when the query yields no cursor or no rows, and the cursor is closed in both
     * outcomes.
     */
    private String readReferenceFolder()
    {
        String referenceFoldernew = "";
        String[] SELECTED_DRIVE_PROJECTION = {"referencefolder"};
        Uri uri = MyIDriveOnlineProvider.SELECTED_DRIVE_URI;
        Cursor drvCursor = getContentResolver().query(uri,
                        SELECTED_DRIVE_PROJECTION, null, null, null);
        int cursorCount = drvCursor != null ? drvCursor.getCount() : 0;
        if (cursorCount > 0)
        {
            drvCursor.moveToFirst();
            referenceFoldernew = drvCursor
                            .getString(drvCursor
                                            .getColumnIndex("referencefolder"));
        }
        if (drvCursor != null)
        {
            drvCursor.close();
        }
        return referenceFoldernew;
    }

    /**
     * Brings the list pane, its container and the action bar back if the list was hidden. It then
     * forwards a back key to the list fragment and finishes the activity in every case.
     */
    private void handleHome()
    {
        SearchListFragment grpViewFrg = (SearchListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        if (grpViewFrg == null || grpViewFrg.isHidden())
        {
            getSupportFragmentManager().beginTransaction().show(grpViewFrg).commit();
            FrameLayout f = (FrameLayout) findViewById(R.id.id_listfragment);
            f.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
        }
        if (grpViewFrg != null)
        {
            grpViewFrg.onKeyPressed(KeyEvent.KEYCODE_BACK);
        }
        finish();
    }

    /**
     * Starts the dashboard and finishes this activity so the search screen is not left on the back
     * stack.
     */
    private void goToDashboard()
    {
        Intent dashboardIntent = new Intent(this, DashboardActivityNew.class);
        startActivity(dashboardIntent);
        finish();
    }

    /**
     * True only while the detail container holds one of the two file detail fragment types. A
     * branding placeholder, a thumbnail fragment or an empty container gives false.
     */
    boolean isDetailFragmentShown()
    {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
        return (f instanceof BackupListFragment || f instanceof FileDetailFragment);
    }

    /**
     * Registers progressReceiver for the download-progress action. onResume calls this and onPause
     * unregisters it, so broadcasts are handled only while the activity is in the foreground.
     */
    public void registerProgressReceiver()
    {
        AppUtils.registerLocalReceiver(this, progressReceiver,
                        new IntentFilter("com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS"));
    }


    /**
     * Stops all downloads: it sets the worker's cancel-all flag, cancels scheduled work under the
     * download tag and clears the stored current download path. It refreshes the list only if the
     * fragment exists.
     */
    public void cancelDownloads()
    {
        SearchListFragment listFragment = (SearchListFragment) getSupportFragmentManager().findFragmentById(
                        R.id.id_listfragment);
        FilesDownloadWorkManager.setCancelAll(true);
        TaskScheduler.getInstance(getApplicationContext()).cancelByTag("downloadServiceWorkManagerTag");
        AppUtils.setCurrentDownloadPath(getApplicationContext(), "");
        if(listFragment!=null)
        {
            listFragment.refreshList();
        }

    }


    /**
     * The names the list adapters and fragments call: cancel one download, cancel all of them,
     * reload the results.
     */
    public void removeAllFileFromDownloadList()
    {
        cancelDownloads();
    }

    /**
     * Each single-path cancel or remove overload below delegates to removeFileEntry and ignores
     * any extra argument.
     */
    public void cancelDownload(String path)
    {
        removeFileEntry(path);
    }

    /** isFromSync ("1" for a Sync drive file) needs no other handling: the queue is shared. */
    public void cancelDownload(String path, String isFromSync)
    {
        removeFileEntry(path);
    }

    public void removeFileFromDownloadList(String path)
    {
        removeFileEntry(path);
    }

    public void removeFileFromDownloadList(String path, String isFromSync)
    {
        removeFileEntry(path);
    }

    /**
     * Refreshes the list if the fragment exists; it is a no-op otherwise.
     */
    public void refreshList()
    {
        SearchListFragment listFragment = (SearchListFragment) getSupportFragmentManager().findFragmentById(
                        R.id.id_listfragment);
        if (listFragment != null)
        {
            listFragment.refreshList();
        }
    }

    /**
     * Picks the cast from thumbnailsEnabled, which the last openDetail set to match the fragment
     * it placed. onNewIntent calls this only after isDetailFragmentShown confirms that a detail
     * fragment is there.
     */
    void removeDetailFragment()
    {
        Fragment f =
                        (thumbnailsEnabled ? (BackupListFragment) getSupportFragmentManager()
                                        .findFragmentById(R.id.id_detailfragment)
                                        : (FileDetailFragment) getSupportFragmentManager().findFragmentById(
                                                        R.id.id_detailfragment));
        getSupportFragmentManager().beginTransaction().remove(f).commit();
    }

    /**
     * Removes the path from the download queue. If its restore has already started, it also raises
     * the worker's cancel-current flag so the running transfer stops. It then cancels any
     * scheduled task named by the path and reloads the list. This method dereferences the list
     * fragment without a null check.
     */
    public void removeFileEntry(String localFolderString)
    {
        SearchListFragment listFragment =
            (SearchListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);

            if (AppUtils.isStatusStartedForRestore(this, localFolderString))
            {
                AppUtils.removeFromDownloadQueue(getApplicationContext(), localFolderString);
                FilesDownloadWorkManager.setCancelCurrent(true);
            }
            else
            {
                AppUtils.removeFromDownloadQueue(getApplicationContext(), localFolderString);
            }

        TaskScheduler.getInstance(getApplicationContext()).cancelByName(localFolderString);
        listFragment.reloadList();
    }

    /**
     * Like removeFileEntry, but it also deletes the stored file record for fileEntry. The
     * scheduled task is cancelled before the queue is touched, and the list is reloaded only if
     * the fragment exists.
     */
    public void removeFile(String path, String fileEntry)
    {
        SearchListFragment listFragment =
            (SearchListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        TaskScheduler.getInstance(getApplicationContext()).cancelByName(path);
        if (AppUtils.isStatusStartedForRestore(this, path))
        {
            Log.e("removeFile", " isStatusStartedForRestore path = " + path);
            AppUtils.removeFromDownloadQueue(getApplicationContext(), path);
            FilesDownloadWorkManager.setCancelCurrent(true);
            AppUtils.removeFileRecord(getApplicationContext(), fileEntry);
        }
        else
        {
            Log.e("removeFile", " else path = " + path);
            AppUtils.removeFileRecord(getApplicationContext(), fileEntry);
            AppUtils.removeFromDownloadQueue(getApplicationContext(), path);
        }
        if (listFragment != null)
        {
            listFragment.reloadList();
        }
    }


    /**
     * Resolves the drive name to its device server id and then routes by layout: openDetail in the
     * side pane when dual-pane, or the pager activity otherwise.
     */
    @Override
    public void onSearchItemSelected(int indexInCategory,
                                     String fileName, String filePath, String lastModifiedDate,
                                     String driveName, int selectedRowId, String hasThumbnails)
    {
        String rfNew = AppUtils.getDeviceServerId(this, driveName);
        if (dualPane)
        {
            openDetail(indexInCategory, fileName, filePath, lastModifiedDate,
                            driveName, rfNew, selectedRowId, hasThumbnails);
        }
        else
        {
            openPager(indexInCategory, fileName, filePath, lastModifiedDate,
                            driveName, rfNew, selectedRowId,hasThumbnails);
        }
    }


    /**
     * Puts the branding placeholder back only when the detail container still holds a fragment, so
     * an empty pane stays empty.
     */
    @Override
    public void onDetailClosed()
    {

        if (getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null)
        {
            Fragment brandingFragment = new BrandingFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.id_detailfragment, brandingFragment)
                    .commit();
        }
    }

    @Override
    public void setSelectedPath(String selectedPath)
    {
        this.selectedPath = selectedPath;
    }

    /**
     * Ignores its argument and only refreshes the list, if the list fragment exists.
     */
    @Override
    public void showDetail(String selectedFullPath)
    {
        SearchListFragment listFragment =
                        (SearchListFragment) getSupportFragmentManager().findFragmentById(
                                        R.id.id_listfragment);
        if (listFragment != null)
        {
            listFragment.refreshList();
        }
    }

    /**
     * Toggles the list pane. A visible list is hidden, its container is set to GONE and the method
     * returns true. Otherwise the list is shown, its container is set to VISIBLE and the method
     * returns false. The fragment's isListShown flag is kept in step with each change.
     */
    @Override
    public boolean isPagerVisible()
    {
        boolean isListFragmentShow = true;
        FrameLayout f = (FrameLayout) findViewById(R.id.id_listfragment);
        FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
        SearchListFragment listFragment =
			     (SearchListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        if ((listFragment != null) && (listFragment.isVisible()))
        {
            listFragment.isListShown = false;
            txn.hide(listFragment).commit();
            f.setVisibility(View.GONE);
            isListFragmentShow = true;
        }
        else
        {
            if (listFragment != null)
            {
                listFragment.isListShown = true;
            }
            txn.show(listFragment).commit();
            f.setVisibility(View.VISIBLE);
            isListFragmentShow = false;
        }
        return isListFragmentShow;
    }

    /**
     * Notifies the list adapter only while the detail container holds a fragment. Exceptions, such
     * as a missing list fragment, are swallowed.
     */
    @Override
    public void onDataChanged()
    {
        try
        {
            Fragment backupListFragment =
                            getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
            if (backupListFragment != null)
            {
                ((SearchListFragment) getSupportFragmentManager().findFragmentById(
                                R.id.id_listfragment)).adapter.notifyDataSetChanged();
            }
        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Reads the selected drive's reference folder and maps it to a device server id. On dual-pane
     * layouts a ThumbnailFragment is added over the detail pane on the "thumbnailfragment" back
     * stack entry, so back returns to the previous detail. On single-pane layouts the same values
     * are sent as extras to the thumbnail activity.
     */
    @Override
    public void openThumbnails(String category)
    {
        String referenceFoldernew = readReferenceFolder();
        String referenceFolder =
                        AppUtils.getDeviceServerId(SearchListActivity.this, referenceFoldernew);
        SearchListFragment listFragment =
                        (SearchListFragment) getSupportFragmentManager().findFragmentById(
                                        R.id.id_listfragment);
        if (dualPane)
        {
            Bundle bundle = new Bundle();
            Fragment thumbnailFragment;
            thumbnailFragment = ThumbnailFragment.newInstance(bundle);
            // The keys are written after newInstance and then merged into the fragment's arguments
            // with putAll, so they reach the fragment through its arguments.
            bundle.putString("drivepath", listFragment.drivePath);
            bundle.putString("drivename", listFragment.driveName);
            bundle.putString("category", "search");
            bundle.putBoolean("isDualPane", dualPane);
            bundle.putString("selectedFullPath", referenceFoldernew);
            bundle.putString("deviceserverID", referenceFolder);
            thumbnailFragment.getArguments().putAll(bundle);
            getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
            getSupportFragmentManager().beginTransaction()
                            .add(R.id.id_detailfragment, thumbnailFragment)
                            .addToBackStack("thumbnailfragment").commit();
        }
        else
        {
            Intent activityIntent =
                            new Intent(this,ThumbnailContentProviderActivity.class);
            activityIntent.putExtra("drivepath", listFragment.drivePath);
            activityIntent.putExtra("drivename", listFragment.driveName);
            activityIntent.putExtra("category", "search");
            activityIntent.putExtra("isDualPane", dualPane);
            activityIntent.putExtra("selectedFullPath", referenceFoldernew);
            activityIntent.putExtra("deviceserverID", referenceFolder);
            startActivity(activityIntent);
        }
    }

    /**
     * Returns null on single-pane layouts, because the fetcher is created only for dual-pane ones.
     */
    public HttpDiskCache getImageFetcher()
    {
        return imageFetcher;
    }

    @Override
    public void onItemEvent(Integer progress, String finalDeviceID, String finalDeviceName, String filePath, String fileName)
    {
    }

    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The superclass overload also receives this class's name.
        super.onCreate(savedInstanceState, this.getClass().getName());
        setContentView(R.layout.search);

        // Support Toolbar
        Toolbar supportToolbar = findViewById(R.id.toolbar);
        supportToolbar.setTitle(R.string.search);
        supportToolbar.setPadding(0,0,0,0);
        supportToolbar.setContentInsetsAbsolute(0,0);
        setSupportActionBar(supportToolbar);

        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

        // The detail container exists only in dual-pane layouts, so its presence after
        // setContentView decides the mode.
        dualPane =
                        findViewById(R.id.id_detailfragment) == null
                                        ? false
                                        : true;
        if (dualPane)
        {
            ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(this,
                            "pager");
            DisplayMetrics displaymetrics =
                            new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int h = displaymetrics.heightPixels;
            int w = displaymetrics.widthPixels;
            // The longer screen side is halved, because each pane takes about half of it. Example:
            // 1080 by 1920 gives a targetwidth of 1920 and a calculatedWidth of 960.
            int targetwidth = h > w ? h : w;
            int calculatedWidth = (targetwidth / 2);
            // Sizes the memory cache at 10 percent, set before the builder is handed to
            // addImageCache below.
            cacheBuilder.setMemCacheSizePercent(this, 0.1f);
            imageFetcher =
                            new HttpDiskCache(this,
                                            calculatedWidth);
            imageFetcher.setLoadingImage(R.drawable.jpeg_ft);
            imageFetcher.addImageCache(getSupportFragmentManager(), cacheBuilder);
            imageFetcher.setImageFadeIn(false);
        }
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null)
        {
            // Both values are read only when the "isFromSync" key is present; otherwise isFromSync
            // stays false and selectedFullPath stays null.
            if (intentBundle.containsKey("isFromSync"))
            {
                isFromSync = intentBundle.getBoolean("isFromSync", false);
                selectedFullPath = intentBundle.getString("selectedFullPath");
            }
        }

        // Must run after the extras are read, because selectedFullPath is copied into the new list
        // fragment's arguments.
        setupFragments(dualPane);

    }

    /**
     * Search, home and thumbnail items stay hidden until the list fragment reports
     * loadingFinished. After that, the thumbnail item appears only if hasRecord finds records for
     * the fragment's drive path.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        SearchListFragment grpViewFrg = (SearchListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        MenuInflater mif = getMenuInflater();
        mif.inflate(R.menu.search_menu, menu);
        if (grpViewFrg != null && grpViewFrg.loadingFinished)
        {
            menu.findItem(R.id.menu_search).setVisible(true);
            menu.findItem(R.id.menu_home).setVisible(true);
            if (hasRecord(grpViewFrg.drivePath))
            {
                menu.findItem(R.id.menu_thumb).setVisible(true);
            }
            else
            {
                menu.findItem(R.id.menu_thumb).setVisible(false);
            }
        }
        else
        {
            menu.findItem(R.id.menu_home).setVisible(false);
            menu.findItem(R.id.menu_search).setVisible(false);
            menu.findItem(R.id.menu_thumb).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Any exception thrown by the superclass teardown is printed instead of being propagated.
        try
        {
            super.onDestroy();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Whenever the list container is GONE, any key restores the list, its container and the action
     * bar, and the key is consumed. With the list visible, back is forwarded to the list fragment
     * and the activity finishes; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        SearchListFragment listFragment = (SearchListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        FrameLayout f = (FrameLayout) findViewById(R.id.id_listfragment);
        if (f.getVisibility() == View.GONE)
        {
            getSupportFragmentManager().beginTransaction().show(listFragment).commit();
            f.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
            return true;
        }

        switch (keyCode)
        {

            case KeyEvent.KEYCODE_BACK:
                listFragment.onKeyPressed(keyCode);
                finish();
                return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the current file detail before the new search intent is handled.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (isDetailFragmentShown())
        {
            removeDetailFragment();
        }
        // The removal above is committed asynchronously, so the container can still report the old
        // fragment here. In that case a branding placeholder is added on the back stack, allowing
        // state loss because this can run after state is saved.
        if (dualPane && getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null
                        && !(getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) instanceof BrandingFragment))
        {
            Fragment brandingFragment = new BrandingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.id_detailfragment, brandingFragment)
                            .addToBackStack(null).commitAllowingStateLoss();
        }
        SearchListFragment listFragment =
                        (SearchListFragment) getSupportFragmentManager().findFragmentById(
                                        R.id.id_listfragment);
        // setIntent comes first so that later getIntent calls return this intent rather than the
        // one that started the activity.
        setIntent(intent);
        listFragment.handleNewIntent(intent);
    }

    /**
     * Every case still falls through to the superclass, whose return value is passed back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                handleHome();
                break;

            case R.id.menu_accinfo:
                showAccountInfo();
                break;

            case R.id.menu_home:
                goToDashboard();
                break;
            case R.id.menu_thumb:
                openThumbnails("search");
                break;
            case R.id.menu_search:
                onSearchRequested();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing())
        {
            // The superclass focus handler is called with the current focus state only while the
            // progress dialog is showing.
            super.onWindowFocusChanged(hasWindowFocus());
        }
        try
        {
            // Unregistering pairs with the registration in onResume. An exception, such as the
            // receiver not being registered, is ignored.
            AppUtils.unregisterLocalReceiver(this, progressReceiver);
        }
        catch (Exception e)
        {
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        registerProgressReceiver();
    }

    @Override
    public boolean onSearchRequested()
    {
        // Starts the search UI with an empty initial query, no preselected text, no app data and a
        // local rather than global search, and reports the request as handled.
        startSearch("", false, null, false);
        return true;
    }

}
