/*
 * Shows the files kept for offline use and lets the user open one or select several to remove from
 * offline storage. The list comes from the local offlineinfo table through a cursor loader. When
 * the device is online, a background task posts the stored paths to the server's file-properties
 * endpoint and removes rows the server reports as errors. For files whose server version differs
 * from the stored one, it deletes the local copy and marks the row "new" with the new version,
 * size and modified date, then restarts the loader. Selection state lives in three maps keyed by
 * full path, which the click handlers, the action-mode callback and the removal method keep in
 * step. Two local broadcast receivers, registered in onCreate and unregistered in onDestroy, keep
 * a bottom download bar and per-file progress current.
 */
package com.dordero.android.idriveonline.offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.cursorloader.DatabaseHelper;
import com.dordero.android.idriveonline.cursorloader.OfflineSQLiteCursorLoader;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.FavInfoDB;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.OtherFileInfo;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Must be hosted by an OfflineActivity: onCreate, refreshLoader and loadLoader cast the activity
 * to it, and onAttach requires it to implement OnOfflineItemSelectedListener. The list is fed by
 * loader id 0 through the LoaderCallbacks methods below. Both pager UpdateListAdapterInterface
 * callbacks share the one empty updateListAdapter method.
 */
public class OfflineListingFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, PagerFragmentNew.UpdateListAdapterInterface, PagerFragmentOtherFiles.UpdateListAdapterInterface {
    public ListView listView;
    /**
     * Drive path and name come from the activity's intent extras. onCreateView replaces a missing
     * or empty path with "/" and a missing or empty name with "My Files". OnImageselected uses the
     * path to count favourite rows.
     */
    public String strSelectedDrivePath = "";
    public String strSelectedDriveName = "";
    /**
     * Created in onCreateView and used only by removeOfflineTasksWithPath to drop queued tasks for
     * a path.
     */
    OfflineJobIntentService mOfflineService;
    /**
     * The hosting activity, cast in onAttach. It receives item opens, the request to remove the
     * first pager and the request to refresh the offline pager.
     */
    OnOfflineItemSelectedListener mListener;
    /**
     * Set to true by loadLoader, by CheckVersions on its worker thread and by
     * removefilesFromOffline. onLoadFinished sets it back to false when the list has rows or is
     * shown as empty.
     */
    boolean isLoading = false;
    boolean moveTaskToBackCalled = false;
    private View oView = null;
    private TextView textMiddle = null;
    private DatabaseHelper oDatabaseHelper = null;
    /**
     * Copy of the SQL text built by the most recent onCreateLoader call.
     */
    private String rawQuery = "";
    public Boolean isMyPhone = false;
    /**
     * Thumbnail fetcher handed to the adapter. It is built in onCreate with a memory cache sized
     * as a share of app memory.
     */
    private ImageFetcher mImageFetcher = null;

    /**
     * Non-null while the selection action mode is showing. Long clicks check it so a second mode
     * is never started, and onDestroyActionMode sets it back to null.
     */
    public ActionMode oActionMode = null;

    private SharedPreferences settings = null;
    private ProgressBar Progressbar = null;

    /**
     * Cursor adapter for the list. Its checkBoxMap maps each selected full path to "folder" or
     * "file", and its mode decides whether a click opens a file or toggles a selection.
     */
    public OfflineListAdapter offlineListAdapter = null;
    /**
     * The loader built in onCreateLoader, kept so onLoadFinished can read its result string
     * alongside the cursor.
     */
    public OfflineSQLiteCursorLoader offlineListLoader = null;

    private TextView textview_offline_text = null;

    /**
     * Key - full path of the selected item
     * Value - reference folder and file name
     */

    private Hashtable<String, ArrayList<String>> tableFileInfo = null;

    /**
     * Maps each selected full path to that row's isfromsync value, which the removal call uses to
     * pick the right store. getEditMode creates it afresh, so it stays null until the first long
     * click.
     */
    private Hashtable<String, String> Mark_IsSync = null;


    boolean pauseOnScroll = false;
    boolean pauseOnFling = true;
    /**
     * Taken from the arguments. When it is true and every row is selected for removal, the host is
     * asked to remove its first pager.
     */
    private boolean isDualPane = false;

    /**
     * Bottom bar showing download progress. A tap opens the downloads list, and its cancel icon
     * opens a confirmation dialog through showDialog.
     */
    public LinearLayout restore_bottom_layout = null;

    /**
     * Instance used for the per-row status, version, size and modified-date updates and for
     * removals. Counting and lookup helpers on OfflineUtility are called statically instead.
     */
    public OfflineUtility oOfflineUtility = new OfflineUtility();

    private ImageView img_cancel_restore = null;
    /**
     * Activity captured in onAttach, which runs before onCreate, so onCreate and onCreateView can
     * already use it.
     */
    Activity act = null;
    /**
     * Sync flag read in onCreate. CheckVersions checks sync files only when it equals YES,
     * ignoring case.
     */
    private String strSyncEnabled = "";

    public boolean isFragmentVisisble = true;

    /**
     * Lets the first onResume skip refreshLoader, because onCreateView has just started the loader
     * through loadLoader. Every later resume restarts it so the list picks up outside changes.
     */
    boolean isActivityFreshlyStarted = true;

    /**
     * Stores the extras as the fragment's arguments. onCreateView reads isDualPane from them and
     * cannot run without them, so the fragment should be created here.
     */
    public static OfflineListingFragment newInstance(Bundle extras) {
        OfflineListingFragment instance = new OfflineListingFragment();
        instance.setArguments(extras);
        return instance;
    }

    /**
     * Public no-argument constructor that the framework uses to recreate the fragment; state
     * arrives through arguments, not constructor parameters.
     */
    public OfflineListingFragment() {

    }

    /**
     * Application context taken in onAttach. The server request builders, the address-lookup
     * thread and the downloads-list intent use it.
     */
    Context con;

    public boolean mDualFragments = false;

    /**
     * Sets up image loading, reads the sync flag and registers both receivers with the
     * application-wide LocalBroadcastManager. onDestroy unregisters the same two receiver objects,
     * so those fields must not be replaced in between.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //for image Cache
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(act, "thumbs");
        // Set memory cache to 10% of app memory
        cacheParams.setMemCacheSizePercent(act, 0.1f);

        // The placeholder drawable shows until a row's thumbnail arrives. The cache is attached
        // through the activity's fragment manager, which again requires an OfflineActivity host.
        mImageFetcher = new ImageFetcher(act, 50);
        mImageFetcher.setLoadingImage(R.drawable.jpeg_ft);
        mImageFetcher.addImageCache(((OfflineActivity) act).getSupportFragmentManager(), cacheParams);

        // The field's current empty value is the fallback when the preference key is missing.
        strSyncEnabled = act.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).getString("syncEnabled", strSyncEnabled);
        // Progress broadcasts update fullPath and progress, which getProgressForOffline then
        // serves per path.
        LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(offlineprogressReceiver, new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));

        // Download-worker broadcasts refresh the bottom bar's visibility and its count text.
        LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(downloadReceiver, new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These preferences supply the server name, user names, passwords and key read by the two
        // request builders.
        settings = act.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

        oView = inflater.inflate(R.layout.offlinelist, container, false);
        // Drive path, name and dual-pane flag are read first from the intent that started the host
        // activity.
        Bundle bundle = act.getIntent().getExtras();
        if (bundle != null) {
            strSelectedDrivePath = bundle.getString("drivepath");
            strSelectedDriveName = bundle.getString("drivename");
            isDualPane = bundle.getBoolean("isDualPane");
        }

        Bundle bnd = getArguments();
        // The argument value overwrites the intent's dual-pane flag. getArguments is null unless
        // arguments were set, as newInstance does.
        isDualPane = bnd.getBoolean("isDualPane");

        if ((strSelectedDrivePath == null) || strSelectedDrivePath.equalsIgnoreCase("")) {
            strSelectedDrivePath = "/";
        }

        if ((strSelectedDriveName == null) || strSelectedDriveName.equalsIgnoreCase("")) {
            strSelectedDriveName = "My Files";
        }


        // Plain instance, not a started service; only its removeTasksWithpath method is used from
        // here.
        mOfflineService = new OfflineJobIntentService();

        textMiddle = oView.findViewById(R.id.empty);
        Progressbar = oView.findViewById(R.id.progressBar);
        Progressbar.setVisibility(View.GONE);
        listView = oView.findViewById(R.id.offlinelist);


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                if (absListView != null && listView != null
                        && listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0) != null) {
                    @SuppressWarnings("unused")
                    int top = listView.getChildAt(0).getTop();
                }

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (absListView != null && listView != null
                            && listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0) != null) {
                        @SuppressWarnings("unused")
                        int top = listView.getChildAt(0).getTop();
                }
            }
        });


        textview_offline_text = oView.findViewById(R.id.shortcut_logo_textview);

        // The adapter starts without a cursor; onLoadFinished swaps one in once the query has run.
        offlineListAdapter = new OfflineListAdapter(act, null, mImageFetcher);

        restore_bottom_layout = oView.findViewById(R.id.bottom_progress_bar);
        restore_bottom_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Built with the application context held in con, and launched through the
                // fragment's own startActivity.
                Intent  intent = new Intent(con,DownloadsListActivity.class);

                startActivity(intent);
            }
        });
        restoringCountText = oView.findViewById(R.id.progressText);

        img_cancel_restore = oView.findViewById(R.id.id_download_cancel);

        img_cancel_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MyDialogfileFragment receives this fragment and the dialog id, so the dialog can
                // call back, for example into restoreCancelDialog.
                showDialog(22);
            }
        });

        // At creation the bar shows only when the pending download list is non-empty. onResume and
        // both receivers keep it current afterwards.
        if (Utility.getAllFilesForDownload(getActivity().getApplicationContext()).size()>0) {

            restore_bottom_layout.setVisibility(View.VISIBLE);
        } else {
            restore_bottom_layout.setVisibility(View.GONE);
        }

        listView.setAdapter(offlineListAdapter);

        // Created once per fragment instance, with a version taken from Utility, and closed in
        // onDestroy. The loader reads through it.
        if (oDatabaseHelper == null) {
            oDatabaseHelper = new DatabaseHelper(act.getApplicationContext(), Utility.getVersion(act.getApplicationContext()));

        }

        // The server version check needs a network connection. Its onPostExecute restarts the
        // loader so the list shows any rows it updated.
        if (Utility.isOnline(act)) {
            new CheckVersions().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Starts loader 0. Until onLoadFinished runs, the middle text shows the fetching message.
        loadLoader();

        listView.setTextFilterEnabled(true);
        listView.setItemsCanFocus(true);
        // The row's meaning depends on the adapter mode: in normal mode a click opens the file
        // through the host, and in edit mode it toggles the row's selection.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Cursor adapter items are the shared cursor moved to the clicked row, so the
                // columns must be read before anything else moves it.
                Cursor c = (Cursor) (listView.getItemAtPosition(position));
                if (c != null) {
                    String filetype = c.getString(c
                            .getColumnIndex("filetype"));

                    String summaryName = c
                            .getString(c
                                    .getColumnIndex("filename"));
                    String strReferenceFolder = c
                            .getString(c
                                    .getColumnIndex("referencefolder"));
                    String lastModifiedDate = c.getString(c
                            .getColumnIndex("lastmodifieddate"));
                    String hasthumbnail = c.getString(c
                            .getColumnIndex("hasthumbnail"));
                    c.getString(c
                            .getColumnIndex("version"));
                    String isFromSync = c.getString(c
                            .getColumnIndex("isfromsync"));
                    // Joins folder and name without doubling the slash: "/" with "a.txt" gives
                    // "/a.txt", and "/docs" with "a.txt" gives "/docs/a.txt". This key is the one
                    // used by checkBoxMap, tableFileInfo and Mark_IsSync.
                    String fullPath = "";
                    if (strReferenceFolder.endsWith("/")) {
                        fullPath = strReferenceFolder + summaryName;
                    } else {
                        fullPath = strReferenceFolder + "/" + summaryName;
                    }
                    String deviceId = c.getString(c
                            .getColumnIndex("device_id_byserver"));

                    int dbId = c.getInt(c
                            .getColumnIndex("_id"));
                    ImageView ivCancel = view.findViewById(R.id.id_download_cancel_offline);
                    String status = ivCancel.getTag().toString();

                    // Normal mode: the host is told which entry of the shared offline lists was
                    // opened, with the row's details and database id.
                    if (offlineListAdapter.getMode() == Constants.NON_EDIT_MODE) {
                        ArrayList<FileInfo> offlineListThumb = ArrayListContainer.getOfflineFilesWithThumb();
                        // Same key formula as getThumbDetailsForOffline and
                        // getNon_ThumbFileDetailsForOffline, so the info objects built here can be
                        // found by indexOf in the lists those methods fill.
                        String cachekey = MD5.md5(strReferenceFolder + summaryName + lastModifiedDate);
                        FileInfo fileinfo = new FileInfo(
                                summaryName, strReferenceFolder,
                                cachekey, isFromSync,
                                deviceId);
                        OtherFileInfo fileinfo_non_thumb = new OtherFileInfo(
                                summaryName, strReferenceFolder,
                                cachekey, isFromSync,
                                deviceId);
                        // The non-thumbnail list is searched first. If the file is there, its
                        // index in that list is sent; otherwise its index in the thumbnail list is
                        // sent, which is -1 when the file is in neither list.
                        int index = ArrayListContainer.getOfflineFilesWithOutThumb().indexOf(fileinfo_non_thumb);
                        if (index != -1) {
                            mListener.onOfflineItemSelected(
                                    ArrayListContainer.getOfflineFilesWithOutThumb().indexOf(fileinfo_non_thumb), summaryName, fullPath,
                                    lastModifiedDate, strReferenceFolder,
                                    isFromSync, hasthumbnail, deviceId, dbId);
                        } else {
                            mListener.onOfflineItemSelected(
                                    offlineListThumb.indexOf(fileinfo), summaryName, fullPath,
                                    lastModifiedDate, strReferenceFolder,
                                    isFromSync, hasthumbnail, deviceId, dbId);

                        }
                    } else {
                        // Edit mode: the pair [folder, name] is what removefilesFromOffline later
                        // reads back at positions 0 and 1.
                        ArrayList<String> listOfPath = new ArrayList<String>();
                        listOfPath.add(strReferenceFolder);
                        listOfPath.add(summaryName);
                        CheckBox cb = view.findViewById(R.id.id_checkBox);
                        // Toggle: a checked path is removed from all three maps and an unchecked
                        // one is added to all three, so the maps always hold the same set of keys.
                        if (offlineListAdapter.checkBoxMap.containsKey(fullPath)) {
                            cb.setChecked(false);
                            offlineListAdapter.checkBoxMap
                                    .remove(fullPath);
                            if (tableFileInfo
                                    .containsKey(fullPath)) {
                                tableFileInfo.remove(fullPath);
                            }

                            if (Mark_IsSync.containsKey(fullPath)) {
                                Mark_IsSync.remove(fullPath);
                            }
                        } else {
                            cb.setChecked(true);

                            // filetype "0" is recorded as a folder; any other value is recorded as
                            // a file.
                            if (filetype.equals("0")) {
                                offlineListAdapter.checkBoxMap
                                        .put(fullPath,
                                                "folder");
                            } else {
                                offlineListAdapter.checkBoxMap
                                        .put(fullPath,
                                                "file");
                            }

                            if (!tableFileInfo
                                    .containsKey(fullPath)) {
                                tableFileInfo.put(fullPath, listOfPath);
                            }

                            if (!Mark_IsSync
                                    .containsKey(fullPath)) {
                                Mark_IsSync.put(fullPath, isFromSync);
                            }
                        }

                        // Re-runs onPrepareActionMode so the title count and the
                        // select-all/deselect-all item follow the new selection. In this class,
                        // only getEditMode switches the adapter to edit mode, and it also starts
                        // the action mode, so oActionMode is set here.
                        oActionMode.invalidate();
                    }
                }
            }
        });


        // A long press enters selection mode with the pressed row as the first selected item.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {

                // While a selection is already running, the press returns false, leaving the event
                // unconsumed and the selection unchanged.
                if (oActionMode != null) {
                    // action mode is already active
                    return false;
                }

                // Creates fresh selection maps, clears checkBoxMap and starts the action mode
                // before the pressed row is added. The title therefore reads a count of 1 after
                // the invalidate below.
                getEditMode();
                Cursor c = (Cursor) (listView.getItemAtPosition(position));
                if (c != null) {
                    String filetype = c.getString(c
                            .getColumnIndex("filetype"));

                    String summaryName = c
                            .getString(c
                                    .getColumnIndex("filename"));
                    String strReferenceFolder = c
                            .getString(c
                                    .getColumnIndex("referencefolder"));
                    c.getString(c
                            .getColumnIndex("lastmodifieddate"));

                    c.getString(c
                            .getColumnIndex("hasthumbnail"));
                    c.getString(c
                            .getColumnIndex("version"));
                    String isFromSync = c.getString(c
                            .getColumnIndex("isfromsync"));
                    String fullPath = "";
                    if (strReferenceFolder.endsWith("/")) {
                        fullPath = strReferenceFolder + summaryName;
                    } else {
                        fullPath = strReferenceFolder + "/" + summaryName;
                    }

                    ImageView ivCancel = view.findViewById(R.id.id_download_cancel_offline);
                    ArrayList<String> listOfPath = new ArrayList<String>();
                    listOfPath.add(strReferenceFolder);
                    listOfPath.add(summaryName);
                    CheckBox cb = view.findViewById(R.id.id_checkBox);
                    cb.setChecked(true);
                    if (filetype.equals("0")) {
                        offlineListAdapter.checkBoxMap.put(
                                fullPath, "folder");
                    } else {
                        offlineListAdapter.checkBoxMap.put(
                                fullPath, "file");
                    }
                    // Entries already present are kept; in a fresh selection both maps are empty,
                    // so the pressed row is always added.
                    if (!tableFileInfo.containsKey(fullPath)) {
                        tableFileInfo.put(fullPath, listOfPath);
                    }

                    if (!Mark_IsSync.containsKey(fullPath))
                        Mark_IsSync.put(fullPath, isFromSync);
                }
                // Refreshes the menu and title for the single selected row.
                oActionMode.invalidate();
                return true;
            }
        });
        return oView;
    }


    /**
     * Restarts the loader on every resume except the first, then updates the bottom bar from the
     * stored download counts.
     */
    @Override
    public void onResume() {

        super.onResume();
        try {
            // A failure while restarting is printed so the rest of onResume still runs.
            if (!isActivityFreshlyStarted) {
                refreshLoader();
            } else {
                isActivityFreshlyStarted = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A completed count of 0 is shown as 1, so with 5 queued and none finished the text is the
        // restoring_file string, 1, the of string, 5 and the dots string. A stored total of 0
        // shows the generic restoring message instead.
        if (Utility.getAllFilesForDownload(getActivity().getApplicationContext()).size()>0) {

            restore_bottom_layout.setVisibility(View.VISIBLE);

            int totalCount = Utility.getTotalFilesCountForDownloadFromPref(getActivity().getApplicationContext());
            int completeCount = Utility.getDownloadedFilesCountFromPref(getActivity().getApplicationContext());

            if (completeCount ==0){
                completeCount =1;
            }

            if (totalCount ==0) {

                restoringCountText.setText(getResources().getString(R.string.MESG_RESTORING));
            }else
                restoringCountText.setText(getResources().getString(R.string.restoring_file)+  (completeCount) + getResources().getString(R.string.of)+ totalCount +getResources().getString(R.string.dots));
        }
    }

    /**
     * Tells which kinds of offline files exist.
     *
     * @return 1 both thumbnail and other files, 0 none, -2 only thumbnail files, -1 only other files
     */
    public int numberListItems()
    {
        // With no adapter yet, the method reports no files without touching the database.
        if (offlineListAdapter == null)
        {
            return 0;
        }
        Cursor cursor1 = null, cursor2 = null;
        int iCount_thumb = 0;
        int iCount_nonThumb = 0;
        try
        {
            // Both queries run fresh on the offline table. Only their row counts are kept, so 4
            // thumbnail rows and 0 others give -2, and 0 and 3 give -1.
            OfflineInfoDB oFavInfoDB = new OfflineInfoDB(act.getApplicationContext());

            cursor1 = oFavInfoDB.getThumbnails();

            cursor2 = oFavInfoDB.getNon_ThumbnailFiles();

            if ((cursor1 != null) && (cursor1.getCount() > 0))
            {
                iCount_thumb = cursor1.getCount();
            }

            if ((cursor2 != null) && (cursor2.getCount() > 0))
            {
                iCount_nonThumb = cursor2.getCount();
            }
            try
            {
                cursor1.close();
                cursor2.close();
            } catch (Exception ee)
            {
                ee.printStackTrace();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                cursor1.close();
                cursor2.close();
            } catch (Exception ee)
            {
                ee.printStackTrace();
            }
        } finally
        {
            try
            {
                cursor1.close();
                cursor2.close();
            } catch (Exception ee)
            {
                ee.printStackTrace();
            }
        }
        if (iCount_thumb > 0 && iCount_nonThumb > 0)
        {
            return 1;
        } else if (iCount_thumb == 0 && iCount_nonThumb == 0)
        {
            return 0;
        } else if (iCount_thumb > 0 && iCount_nonThumb == 0)
        {
            return -2;
        } else if (iCount_thumb == 0 && iCount_nonThumb > 0)
        {
            return -1;
        }

        return 0;
    }

    /**
     * restartLoader drops loader 0 and calls onCreateLoader again, so the query is rebuilt and the
     * table re-read. The bottom bar is updated from the stored download total at the same time.
     * The method returns true even when an exception was printed.
     */
    public boolean refreshLoader()
    {
        try
        {
            ((OfflineActivity)act).getSupportLoaderManager().restartLoader(0, null, this);
            if (Utility.getTotalFilesForDownload(act.getApplicationContext())>0) {
                restore_bottom_layout.setVisibility(View.VISIBLE);
            } else {
                restore_bottom_layout.setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }


        return true;
    }

    /**
     * The maps must exist before startActionMode, because onCreateActionMode clears Mark_IsSync at
     * once. The adapter is then switched to edit mode and redrawn with no boxes checked.
     */
    public void getEditMode() {
        tableFileInfo = new Hashtable<String, ArrayList<String>>();

        Mark_IsSync = new Hashtable<String, String>();

        offlineListAdapter.setMode(Constants.EDIT_MODE);
        offlineListAdapter.checkBoxMap.clear();
        offlineListAdapter.notifyDataSetChanged();
        oActionMode = getActivity().startActionMode(offlineListingActionModeCallback);
    }

    /**
     * Action Mode call back
     */
    public final ActionMode.Callback offlineListingActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, final Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.setTitle(R.string.MESG_SELECT_ITEM);
            // The host activity's menu inflater supplies the contextual menu.
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.shortcut_edit_actionmode, menu);
            // Clears the map getEditMode has just created; selections are added only after
            // startActionMode returns.
            Mark_IsSync.clear();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The menu is rebuilt on every invalidate, so item visibility always reflects the
            // current selection.
            menu.clear();
            mode.setTitle(R.string.MESG_SELECT_ITEM);
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.shortcut_edit_actionmode, menu);

            // Comparing the selected count with the adapter's row count decides the toggle. With 7
            // rows and 7 selected, only Deselect all is shown; with 6 selected, only Select all is
            // shown.
            if (offlineListAdapter.checkBoxMap.size() == offlineListAdapter.getCount()) {
                MenuItem item1 = menu.findItem(R.id.id_select_all);
                MenuItem item2 = menu.findItem(R.id.id_deselect_all);

                item1.setVisible(false);
                item2.setVisible(true);
            } else {

                MenuItem item1 = menu.findItem(R.id.id_select_all);
                MenuItem item2 = menu.findItem(R.id.id_deselect_all);

                item1.setVisible(true);
                item2.setVisible(false);
            }
            // The title is the count, a space and the localized word, such as "3 " plus the
            // selected string. With nothing selected, it goes back to the prompt.
            if (offlineListAdapter.checkBoxMap.size()==0){
                mode.setTitle(R.string.MESG_SELECT_ITEM);
            }else{
                mode.setTitle(offlineListAdapter.checkBoxMap.size()+" "+getResources().getString(R.string.selected));
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.id_delete:

                    // Removal needs at least one selected path. Finishing the mode afterwards runs
                    // onDestroyActionMode, which returns the list to normal mode.
                    if (offlineListAdapter.checkBoxMap != null && offlineListAdapter.checkBoxMap.size()>0) {

                        removefilesFromOffline();
                        mode.finish(); // Action picked, so close the CAB

                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.ERROR_FILES_NOT_SELECTED_REMOVE_SHORTCUT,
                                Toast.LENGTH_SHORT).show();
                    }

                    return true;
                // Both selection actions keep the mode open so the user can go on choosing.
                case R.id.id_select_all:

                    selectAll();

                    return true;
                case R.id.id_deselect_all:

                    deSelectAll();
                    return true;
                default:
                    return false;
            }
        }

        // Clears the selection when every row is selected, then refreshes the action bar and
        // redraws the rows from checkBoxMap.
        public void deSelectAll() {
            Cursor c = offlineListAdapter.getCursor();
            if ((c != null) && (c.getCount() > 0)) {

                c.moveToFirst();
                do {
                    String summaryName = c
                            .getString(c
                                    .getColumnIndex("filename"));
                    String strReferenceFolder = c
                            .getString(c
                                    .getColumnIndex("referencefolder"));


                    String fullPath = "";
                    if (strReferenceFolder
                            .endsWith("/")) {
                        fullPath = strReferenceFolder + summaryName;
                    } else {
                        fullPath = strReferenceFolder
                                + "/"
                                + summaryName;
                    }

                    ArrayList<String> listOfPath = new ArrayList<String>();
                    if (offlineListAdapter.getCount() == offlineListAdapter.checkBoxMap.size()) {
                        offlineListAdapter.checkBoxMap.clear();
                        CheckBox cb = listView.findViewById(R.id.id_checkBox);
                        ImageView ivcancel = listView.findViewById(R.id.id_download_cancel_offline);

                        String status = ivcancel.getTag().toString();
                        cb.setChecked(false);
                        if (tableFileInfo.containsKey(fullPath)) {
                            tableFileInfo.remove(fullPath);
                        }

                        if (Mark_IsSync.containsKey(fullPath)) {
                            Mark_IsSync.remove(fullPath);
                        }
                    }


                } while (c.moveToNext());
            }

            // Guarded because the mode may already be gone. The invalidate shows Select all again
            // and resets the title.
            if (oActionMode != null) {
                oActionMode.invalidate();
            }

            offlineListAdapter.notifyDataSetChanged();
        }

        // Walks every row of the adapter's cursor and adds it under the same path key the click
        // handler uses. Existing entries in tableFileInfo and Mark_IsSync are kept, and
        // checkBoxMap gets the same folder or file value again.
        public void selectAll() {
            Cursor c = offlineListAdapter.getCursor();
            if ((c != null) && (c.getCount() > 0)) {

                c.moveToFirst();
                do {
                    String summaryName = c
                            .getString(c
                                    .getColumnIndex("filename"));
                    String strReferenceFolder = c
                            .getString(c
                                    .getColumnIndex("referencefolder"));

                    String filetype = c.getString(c
                            .getColumnIndex("filetype"));

                    String downlaodType = c
                            .getString(c
                                    .getColumnIndex("version"));


                    String strReferenceFolderTemp = c
                            .getString(c
                                    .getColumnIndex("referencefolder"));

                    String isFromSync = c.getString(c
                            .getColumnIndex("isfromsync"));
                    String fullPath = "";
                    if (strReferenceFolder
                            .endsWith("/")) {
                        fullPath = strReferenceFolder + summaryName;
                    } else {
                        fullPath = strReferenceFolder
                                + "/"
                                + summaryName;
                    }
                    CheckBox cb = listView.findViewById(R.id.id_checkBox);
                    ImageView ivCancel = listView.findViewById(R.id.id_download_cancel_offline);

                    String status = ivCancel.getTag().toString();
                    cb.setChecked(true);

                    ArrayList<String> listOfPath = new ArrayList<String>();
                    {
                        listOfPath.add(strReferenceFolderTemp);
                        listOfPath.add(summaryName);
                        if (filetype.equals("0")) {
                            offlineListAdapter.checkBoxMap
                                    .put(fullPath,
                                            "folder");
                        } else {
                            offlineListAdapter.checkBoxMap
                                    .put(fullPath,
                                            "file");
                            cb.setChecked(true);
                        }
                        if (!tableFileInfo
                                .containsKey(fullPath)) {
                            tableFileInfo.put(fullPath, listOfPath);
                        }

                        if (!Mark_IsSync.containsKey(fullPath))
                            Mark_IsSync.put(fullPath, isFromSync);

                    }
                } while (c.moveToNext());
            }
            // The redraw makes every visible checkbox follow checkBoxMap; the invalidate switches
            // the menu to Deselect all and the title to the full count.
            oActionMode.invalidate();
            offlineListAdapter.notifyDataSetChanged();
        }

        // Runs when the user closes the bar and after a removal finishes. It returns the adapter
        // to normal mode so clicks open files again, and nulls oActionMode so a later long press
        // can start a new selection. The selection maps are left as they are until getEditMode
        // replaces them.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            oView.setSelected(false);
            oActionMode = null;
            offlineListAdapter.setMode(Constants.NON_EDIT_MODE);
            offlineListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Star-update callback whose success and failure handlers both do nothing.
     */
    UpdateStarInterface updateStarCallback = new UpdateStarInterface() {

        @Override
        public void onSuccess(String fileName, String... adref) {
        }

        @Override
        public void onFailure(String t, String... adref) {
        }
    };

    /**
     * Runs before onCreate and onCreateView, which both depend on act and con being set here.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            act=activity;
            con= act.getApplicationContext();
            // A host that does not implement the listener fails here; the rethrown exception names
            // the host in its message.
            mListener = (OnOfflineItemSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemSelectedListener");
        }
    }

    /**
     * Dismisses the fragment shown by showDialog, which always uses the tag "dialog". Any error,
     * such as having no fragment manager, is ignored.
     */
    public void removeDialog() {
        try {
            DialogFragment ff = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("dialog");
            if (ff != null)
                ff.dismiss();
        } catch (Exception e) {
        }
    }

    void showDialog(int dialogId) {
        // Detaches any fragment tagged with the dialog id, then shows a new MyDialogfileFragment
        // for that id under the tag "dialog". The dialog gets this fragment so it can call back
        // into it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(dialogId));
        if (prev != null) {
            ft.detach(prev);
        }

        MyDialogfileFragment f=new MyDialogfileFragment(this, dialogId);

        f.show(ft, "dialog");
    }

    /**
     * Opens the screen matching the given drive.
     */
    private void goToFilesScreen(String driveName, String drivePath, String phoneFolderPath) {
        // Chooses the screen for a drive from its name and whether its folder is a phone folder,
        // then passes the flags along as extras.
        boolean isRootPhoneFolder = false;
        boolean isRootMyPhoneFolder;
        // For ordinary drive names, the phone-folder check uses drivePath and isRootPhoneFolder
        // stays false, so such names always open FileListActivity. The listed names check
        // phoneFolderPath instead, and a database error clears the my-phone flag.
        if (!driveName.equals("Contacts") && !driveName.equals("Photos") && !driveName.equals("Videos")
                && !driveName.equals("Calendar") && !driveName.equals("Call Logs") && !driveName.equals("SMS")) {
            try {
                FileInfoDB oFileInfoDB = new FileInfoDB(act.getApplicationContext());
                if (oFileInfoDB.isPhoneFolder(drivePath)) {
                    isRootMyPhoneFolder = oFileInfoDB.isMyPhoneFolder(drivePath);
                } else {
                    isRootMyPhoneFolder = false;
                }
            } catch (Exception e) {
                isRootMyPhoneFolder = false;
            }
        } else {
            try {
                FileInfoDB oFileInfoDB = new FileInfoDB(act.getApplicationContext());
                isRootPhoneFolder = oFileInfoDB.isPhoneFolder(phoneFolderPath);
                isRootMyPhoneFolder = isRootPhoneFolder && oFileInfoDB.isMyPhoneFolder(phoneFolderPath);
            } catch (Exception e) {
                isRootMyPhoneFolder = false;
            }
        }

        // A dedicated screen opens only when phoneFolderPath is a phone folder and the name is
        // Contacts, Calendar, Call Logs or SMS. Photos and Videos, and any name whose folder check
        // fails, fall through to the file list with category "search".
        if (isRootPhoneFolder && driveName.equals("Contacts")) {
            Intent intent = new Intent(act.getApplicationContext(), ContactActivity.class);
            intent.putExtra("drivename", driveName);
            intent.putExtra("drivepath", drivePath);
            intent.putExtra("isrootphonefolder", isRootPhoneFolder);
            intent.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
            intent.putExtra("displaytype", "contact");
            startActivity(intent);
        } else if (isRootPhoneFolder && driveName.equals("Calendar")) {
            Intent intent = new Intent(act.getApplicationContext(), CalendarActivity.class);
            intent.putExtra("drivename", driveName);
            intent.putExtra("drivepath", drivePath);
            intent.putExtra("isrootphonefolder", isRootPhoneFolder);
            intent.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
            startActivity(intent);
        } else if (isRootPhoneFolder && driveName.equals("Call Logs")) {
            Intent intent = new Intent(act.getApplicationContext(), CallLogActivity.class);
            intent.putExtra("drivename", driveName);
            intent.putExtra("drivepath", drivePath);
            intent.putExtra("isrootphonefolder", isRootPhoneFolder);
            intent.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
            startActivity(intent);
        } else if (isRootPhoneFolder && driveName.equals("SMS")) {
            Intent intent = new Intent(act.getApplicationContext(), MySMSActivity.class);
            intent.putExtra("drivename", driveName);
            intent.putExtra("drivepath", drivePath);
            intent.putExtra("isrootphonefolder", isRootPhoneFolder);
            intent.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
            startActivity(intent);
        } else {
            Intent intent = new Intent(act.getApplicationContext(), FileListActivity.class);
            intent.putExtra("drivename", driveName);
            intent.putExtra("drivepath", drivePath);
            intent.putExtra("category", "search");
            startActivity(intent);
        }
    }

    /**
     * Selects shortcut rows from favinfo. Rows are ordered by filetype and then by name, ignoring
     * case. sqlEscapeString quotes the value, giving isshortcut='1'.
     */
    public String getQuery_old() {

        String query = "";

        String shortcutNok = "isshortcut" + "=" + DatabaseUtils.sqlEscapeString("1");

        query = "SELECT * FROM favinfo WHERE "
                + shortcutNok + " ORDER BY filetype ,filename COLLATE NOCASE ASC";
        return query;
    }

    /**
     * Builds the loader's query over offlineinfo rows flagged isoffline='1', sorted by name
     * ignoring case. The column array is joined by index, so a new column must be added to the
     * array and to the concatenation. The click handlers read columns by name, and the cursor
     * adapter needs _id.
     */
    public String getQuery() {
        String query = "";
        String shortcutNok = "offlineinfo.isoffline" + "=" + DatabaseUtils.sqlEscapeString("1");
        String columns[] = new String[]{"offlineinfo._id", "offlineinfo.filename",
                "offlineinfo.contentlength", "offlineinfo.lastmodifieddate",
                "offlineinfo.filetype", "offlineinfo.hasthumbnail",
                "offlineinfo.version", "offlineinfo.referencefolder",
                "offlineinfo.version",
                "offlineinfo.isoffline",
                "offlineinfo.status",
                "offlineinfo.isfromsync",
                "offlineinfo.device_id_byserver"

        };

        query = "SELECT " + columns[0] + "," + columns[1] + "," + columns[2] + "," + columns[3]
                + "," + columns[4] + "," + columns[5] + "," + columns[6] + "," + columns[7] + "," + columns[8] + ","
                + columns[9] + "," + columns[10] + "," + columns[11] + "," + columns[12] +
                " FROM offlineinfo  WHERE  " + shortcutNok
                + "  ORDER BY  offlineinfo.filename COLLATE NOCASE ASC";
        return query;
    }

    /**
     * Back during selection only closes the action mode. Otherwise it clears the shared favourite
     * thumbnail list and deletes shortcut data through Utility.
     */
    void onback(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (offlineListAdapter.getMode() == Constants.EDIT_MODE) {
                if (oActionMode != null)
                    oActionMode.finish();
            } else {

                ArrayListContainer.setFavFilesWithThumb(null);
                Utility.deleteshortcutdata(act.getApplicationContext());
            }
        }

    }

    /**
     * Called for loader 0 by initLoader or restartLoader. The query is rebuilt each time, and the
     * loader is kept so onLoadFinished can read its result string.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String query = getQuery();
        rawQuery = query;

        offlineListLoader = new OfflineSQLiteCursorLoader(act, oDatabaseHelper, query, null, "");
        return offlineListLoader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // changeCursor also closes the adapter's previous cursor, so nothing keeps using data the
        // loader is releasing.
        offlineListAdapter.changeCursor(null);
        loader.reset();
    }

    /**
     * Handles the loader's result string and cursor together: it updates the empty-list label,
     * refreshes the shared lists, reacts to account errors and hands the cursor to the adapter.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
        try {

            String result = offlineListLoader.getResult();

            // The outer branch runs for a non-empty result other than SUCCESS, or whenever there
            // are rows, but only SUCCESS with rows clears the labels and rebuilds the shared lists
            // that item clicks search. For example, an empty result with 0 rows reaches the else
            // branch and shows the empty-list text. An error result with 0 rows changes neither
            // label.
            if ((!result.equalsIgnoreCase("") && !result.equalsIgnoreCase("SUCCESS")) || c.getCount() > 0) {
                if (result.equalsIgnoreCase("SUCCESS") && c.getCount() > 0) {
                    isLoading = false;
                    textMiddle.setText("");
                    textview_offline_text.setVisibility(View.GONE);
                    getThumbDetailsForOffline();
                    getNon_ThumbFileDetailsForOffline();
                }
            } else {
                isLoading = false;
                textMiddle.setText("");
                textview_offline_text.setVisibility(View.VISIBLE);
            }

            // Account-level errors are matched by their text. Each calls Utility.deleteAlldata and
            // shows a localized toast, while an invalid server address instead starts a background
            // lookup of the server address.
            if (result
                    .equalsIgnoreCase("invalid username or password")
                    || result
                    .equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        getResources().getString(
                                R.string.ERROR_PASSWORD_CHANGE));
            } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                getServerThreadCall();
            } else if (result
                    .equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(getActivity()
                        .getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        getActivity().getResources().getString(
                                R.string.try_to_access_cancelled_account));

            } else if (result != null&& result
                    .indexOf("ACCOUNT IS BLOCKED") != -1) {
                Utility.deleteAlldata(getActivity()
                        .getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        getActivity().getResources().getString(
                                R.string.account_blocked));

            } else if (result
                    .indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

                Utility.deleteAlldata(getActivity()
                        .getApplicationContext());

                Utility.showToast(
                        getActivity().getApplicationContext(),
                        getResources()
                                .getString(
                                        R.string.accountnotyetconfigured));

            } else if (result
                    .equalsIgnoreCase("AUTHENTICATION FAILED")) {

                Utility.deleteAlldata(getActivity().getApplicationContext());

                Utility.showToast(
                        getActivity().getApplicationContext(),
                        getActivity().getResources().getString(
                                R.string.MSG_AUTHEHTICATION_FAILED));

            }

            // The cursor is handed to the adapter whenever nothing above threw, even after an
            // error result. changeCursor closes the previous cursor.
            offlineListAdapter.changeCursor(c);

            // Lets the host rebuild its options menu for the new list state.
            getActivity().invalidateOptionsMenu();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * The address lookup runs on a plain background thread so no network work happens on the main
     * thread. The credentials are read from preferences inside the thread, and con is passed as
     * the context.
     */
    private void getServerThreadCall() {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences m_settings = (getActivity()).getSharedPreferences(
                        "IDrivePrefFile", Context.MODE_PRIVATE);
                String strUserName = m_settings.getString(
                        "username", "");
                String strPWD = m_settings
                        .getString("password", "");

                HttpUtils.getServerAddress(strUserName, strPWD, con, false);
            }
        };

        Thread myThread = new Thread(myRunnable);
        myThread.start();
    }

    /**
     * Hides the empty-list text, has the host rebuild its menu and restarts the loader.
     * onLoadFinished then decides again whether the empty text shows.
     */
    public void refreshOfflineList() {
        textview_offline_text.setVisibility(View.GONE);

        getActivity().invalidateOptionsMenu();

        refreshLoader();
    }

    /**
     * Background pass that asks the server for the current version of each offline file and
     * updates the table before the list reloads. Files with isfromsync "0" are checked against the
     * main account, one request per device when Utility.isDedubServer returns yes. Files with "1"
     * are checked against the sync account when sync is on.
     */
    public class CheckVersions extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Written from the worker thread; onLoadFinished resets it after the reload that
                // onPostExecute starts.
                isLoading = true;

                // Nothing is requested when there are no offline files of the "0" kind.
                int count_idrive = OfflineUtility.getSpecificFiles_count(act, "0");

                if (count_idrive > 0) {
                    if ((Utility.isDedubServer(act)).equalsIgnoreCase("yes")) {

                        // Collects the distinct non-empty device ids of the offline rows through
                        // the provider, then sends one request per id.
                        ArrayList<String> deviceIds = new ArrayList<String>();
                        // the where clause also closes the selection to add a GROUP BY
                        String where = "device_id_byserver" + "<>" + DatabaseUtils.sqlEscapeString("") + ") GROUP BY ("
                                + "device_id_byserver";
                        Cursor mcursor = null;
                        try {
                            mcursor = act.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, where, null, null);
                            if (mcursor != null) {
                                if (mcursor.getCount() > 0) {
                                    mcursor.moveToFirst();
                                    do {
                                        String devId = mcursor.getString(mcursor.getColumnIndex("device_id_byserver"));
                                        deviceIds.add(devId);
                                    } while (mcursor.moveToNext());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (mcursor != null) {
                                mcursor.close();
                            }
                        }

                        // Each device gets its own request carrying only that device's files.
                        for (String deviceId : deviceIds) {
                            checkFileDetaisFromIDrive_Dedup(deviceId);
                        }
                    } else {
                        checkFileDetaisFromIDrive();
                    }
                }

                if (strSyncEnabled.equalsIgnoreCase("YES") && OfflineUtility.getSpecificFiles_count(act, "1") > 0) {
                    checkFileDetaisFromSync();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread, where restarting the loader is allowed. This happens even when
         * the checks above failed and printed their errors.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            refreshLoader();

        }
    }

    /**
     * This method checks the file version details from IDrive
     *
     * @throws java.io.IOException
     */
    public void checkFileDetaisFromIDrive() throws IOException {
        try {

            // The request lists every file of the "0" kind. The response is one XML document,
            // already unzipped by getFilePropertiesFromServer when the server sent it as gzip.
            InputStream is = getFilePropertiesFromServer("0");
            ByteArrayOutputStream output_str = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            // Copies the stream in chunks of up to 1024 bytes until read returns -1, then decodes
            // all the bytes as UTF-8.
            while ((bytesRead = is.read(buffer)) >= 0) {
                output_str.write(buffer, 0, bytesRead);
            }
            is.close();
            byte[] byt = output_str.toByteArray();
            String contents = new String(byt, "UTF-8");


            // Enqueues the offline job service with a fixed job id when no instance is running;
            // this happens before the response is parsed.
            if (!Utility.isMyServiceRunning(getActivity().getApplicationContext(), "com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {
                Intent offLineIntent = new Intent(getActivity().getApplicationContext(), OfflineJobIntentService.class);
                OfflineJobIntentService.enqueueWork(getActivity().getApplicationContext(), offLineIntent, 99004);
            }
            // In the parsed list, entry 0 holds the overall message, and entries from 1 on carry a
            // path, a ver and a message for the requested files.
            XMLParser oXMLParser = new XMLParser(14, act);
            oXMLParser.parseDocument(contents);
            ArrayList<Hashtable<String, String>> responseList = new ArrayList<Hashtable<String, String>>();
            responseList = oXMLParser.getTotalList();

            ArrayList<Hashtable<String, String>> filesVersionList = new ArrayList<Hashtable<String, String>>();
            for (int i = 0; i < responseList.size(); i++) {
                filesVersionList.add(responseList.get(i));
            }

            // After an overall SUCCESS, each entry whose message is error names a path that is
            // removed from the offline table. "/docs/a.txt" splits into folder "/docs" and name
            // "a.txt"; "/a.txt" leaves an empty folder, which becomes "/".
            if ((filesVersionList.get(0).get("message")).equals("SUCCESS")) {
                for (int i = 1; i < filesVersionList.size(); i++) {
                    if ((filesVersionList.get(i).get("message")).equalsIgnoreCase("error")) {
                        String deletePath = filesVersionList.get(i).get("path");
                        String name = deletePath.substring(deletePath.lastIndexOf("/") + 1);
                        String referenceFolder = deletePath.substring(0, deletePath.lastIndexOf("/"));
                        if (referenceFolder.equals("")) {
                            referenceFolder = "/";
                        }
                        OfflineUtility.deleteFileDataForOffline(act, referenceFolder, name, "0");
                    }
                }
            }
            String currentVersion = "";

            // index walks the response entries in step with the local rows. A row whose full path
            // equals the path at index takes that entry's ver and moves index on; a row that does
            // not match gets no version and is left alone. For example, after sending /a.txt and
            // /b.txt and getting back [SUCCESS, /a.txt ver 3, /b.txt ver 5], the two rows read
            // entries 1 and 2.
            int index = 1;
            // Rows are read after the error deletions above, so removed files no longer appear
            // here.
            Cursor oCursor = OfflineUtility.getSpecificFiles(act, "0", "");
            if (oCursor != null && oCursor.getCount() > 0) {
                oCursor.moveToFirst();
                try {
                do {
                    currentVersion = null;
                    String fname = oCursor.getString(oCursor.getColumnIndex("filename"));
                    String rfolder = oCursor.getString(oCursor.getColumnIndex("referencefolder"));
                    String syn = oCursor.getString(oCursor.getColumnIndex("isfromsync"));
                    String version = oCursor.getString(oCursor.getColumnIndex("version"));


                    if (syn.equals("0")) {
                        String fullpath = "";
                        if (rfolder.endsWith("/")) {
                            fullpath = rfolder + fname;
                        } else {
                            fullpath = rfolder + "/" + fname;
                        }

                        // This relies on the rows coming back in the same order as the paths were
                        // sent in the request.
                        if ((filesVersionList.get(index).get("path")).equals(fullpath)) {
                            currentVersion = filesVersionList.get(index).get("ver");
                            index++;
                        }
                    }

                    // Size and modified date are looked up for every row but written only when the
                    // version changed.
                    String size = Utility.getFileSize(act.getApplicationContext(), fname, rfolder, syn);
                    String lmd = Utility.getFileLMD(act.getApplicationContext(), fname, rfolder, syn);
                    // A changed version discards the local copy. Its location is built under
                    // Android/data/<package>/Offline on external storage, in files/temp for "0"
                    // rows and Sync/files/temp for "1" rows, with the reference folder appended
                    // unless it is the root.
                    if (currentVersion != null && !version.equalsIgnoreCase(currentVersion)) {
                        String rootDirectoryName = "", path = null;
                        File extStore = Environment.getExternalStorageDirectory();
                        if (syn.equalsIgnoreCase("0")) {
                            rootDirectoryName = "files" + "/" + "temp";

                            if (rfolder.equals("/")) {
                                path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName;
                            } else {
                                path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName + rfolder;
                            }
                        } else if (syn.equalsIgnoreCase("1")) {
                            rootDirectoryName = "Sync" + "/" + "files" + "/" + "temp";

                            if (rfolder.equals("/")) {
                                path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName;
                            } else {
                                path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName + rfolder;
                            }
                        }
                        File file = null;
                        path = Utility.modifiedStringForLinuxSystem(path + "/" + fname);
                        fname = Utility.modifiedStringForLinuxSystem(fname);
                        file = new File(path + "/" + fname);
                        // The file is deleted only when it exists and can be read; otherwise the
                        // row is still reset below.
                        if (file.exists() && file.canRead()) {
                            file.delete();
                        }
                        // The row is marked "new" with the server's version and an empty device
                        // id. Size and modified date are written only when Utility found values
                        // for them.
                        oOfflineUtility.updateStatus_VersionToOfflineInfo(act.getApplicationContext(), fname, rfolder, "new", currentVersion, syn, "");

                        if (size != null)
                            oOfflineUtility.updateSizeToOfflineInfo(act.getApplicationContext(), fname, rfolder, size, syn);

                        if (lmd != null)
                            oOfflineUtility.updateLMDToOfflineInfo(act.getApplicationContext(), fname, rfolder, lmd, syn);
                    }

                } while (oCursor.moveToNext());
                } finally {
                if (oCursor != null) {
                    oCursor.close();
                }
                }
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * This method checks the file version details from IDrive for a dedup device
     *
     * @throws java.io.IOException
     */
    public void checkFileDetaisFromIDrive_Dedup(String deviceId) throws IOException {
        // Same steps as the main-account pass, limited to one device's files, with device-relative
        // paths on both sides.
        try {
            InputStream is = getFilePropertiesFromServer_dedup(deviceId, "0");

            // A null stream means this device has no offline rows, so nothing is parsed or
            // updated.
            if (is != null) {
                ByteArrayOutputStream output_str = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = is.read(buffer)) >= 0) {
                    output_str.write(buffer, 0, bytesRead);
                }
                is.close();
                byte[] byt = output_str.toByteArray();
                String contents = new String(byt, "UTF-8");

                XMLParser oXMLParser = new XMLParser(14, act);
                oXMLParser.parseDocument(contents);
                ArrayList filesVersionList = oXMLParser.getTotalList();

                ArrayList<Hashtable<String, String>> fileDetails = new ArrayList<Hashtable<String, String>>();

                for (int i = 0; i < filesVersionList.size(); i++) {
                    fileDetails.add((Hashtable<String, String>) filesVersionList.get(i));
                }

                if (!Utility.isMyServiceRunning(getActivity().getApplicationContext(), "com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {
                    Intent offLineIntent = new Intent(getActivity().getApplicationContext(), OfflineJobIntentService.class);
                    OfflineJobIntentService.enqueueWork(getActivity().getApplicationContext(), offLineIntent, 99004);
                }
                if ((fileDetails.get(0).get("message")).equals("SUCCESS")) {
                    for (int i = 1; i < fileDetails.size(); i++) {
                        if ((fileDetails.get(i).get("message")).equalsIgnoreCase("error")) {

                            // Error paths from the server are relative to the device, so the
                            // device's folder name from the device list is put in front before the
                            // path is split into folder and name.
                            String deletePath = (String) Utility.getDeviceFolderName(deviceId, DeviceList.getDeviceList(con)) + fileDetails.get(i).get("path");
                            String name = deletePath.substring(deletePath.lastIndexOf("/") + 1);
                            String referenceFolder = deletePath.substring(0, deletePath.lastIndexOf("/"));
                            if (referenceFolder.equals("")) {
                                referenceFolder = "/";
                            }
                            OfflineUtility.deleteFileDataForOffline(act, referenceFolder, name, "0");
                        }
                    }
                }

                String currentVersion = "";

                int index = 1;
                // Only rows for this device id are read and matched against the response.
                Cursor oCursor = OfflineUtility.getSpecificFiles(act, "0", deviceId);
                if (oCursor != null && oCursor.getCount() > 0) {
                    oCursor.moveToFirst();
                    try {
                    do {
                        currentVersion = null;
                        String fname = oCursor.getString(oCursor.getColumnIndex("filename"));
                        String rfolder = oCursor.getString(oCursor.getColumnIndex("referencefolder"));
                        // The local reference folder goes through getFilePathforDedupUsers before
                        // the comparison. The request was built with the same mapping, so response
                        // paths can match.
                        String filePathforDedubMigratedUser = Utility.getFilePathforDedupUsers(rfolder);
                        String syn = oCursor.getString(oCursor.getColumnIndex("isfromsync"));
                        String version = oCursor.getString(oCursor.getColumnIndex("version"));

                        if (syn.equals("0")) {
                            String fullpath = "";
                            if (filePathforDedubMigratedUser.endsWith("/")) {
                                fullpath = filePathforDedubMigratedUser + fname;
                            } else {
                                fullpath = filePathforDedubMigratedUser + "/" + fname;
                            }

                            if ((fileDetails.get(index).get("path")).equals(fullpath)) {
                                currentVersion = fileDetails.get(index).get("ver");
                                index++;
                            }
                        }

                        String size = Utility.getFileSize(act.getApplicationContext(), fname, rfolder, syn);
                        String lmd = Utility.getFileLMD(act.getApplicationContext(), fname, rfolder, syn);
                        if (currentVersion != null && !version.equalsIgnoreCase(currentVersion)) {
                            String rootDirectoryName = "", path = null;
                            File extStore = Environment.getExternalStorageDirectory();
                            if (syn.equalsIgnoreCase("0")) {
                                rootDirectoryName = "files" + "/" + "temp";

                                if (filePathforDedubMigratedUser.equals("/")) {
                                    path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName;
                                } else {
                                    path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName + rfolder;
                                }
                            } else if (syn.equalsIgnoreCase("1")) {
                                rootDirectoryName = "Sync" + "/" + "files" + "/" + "temp";

                                if (filePathforDedubMigratedUser.equals("/")) {
                                    path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName;
                                } else {
                                    path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName + rfolder;
                                }
                            }
                            File file = null;
                            path = Utility.modifiedStringForLinuxSystem(path + "/" + fname);
                            fname = Utility.modifiedStringForLinuxSystem(fname);
                            file = new File(path + "/" + fname);
                            if (file.exists() && file.canRead()) {
                                file.delete();
                            }
                            // The device id is written together with the status and version, where
                            // the main-account pass writes an empty id.
                            oOfflineUtility.updateStatus_VersionToOfflineInfo(act.getApplicationContext(), fname, rfolder, "new", currentVersion, syn, deviceId);

                            if (size != null)
                                oOfflineUtility.updateSizeToOfflineInfo(act.getApplicationContext(), fname, rfolder, size, syn);

                            if (lmd != null)
                                oOfflineUtility.updateLMDToOfflineInfo(act.getApplicationContext(), fname, rfolder, lmd, syn);
                        }

                    } while (oCursor.moveToNext());
                    } finally {
                    if (oCursor != null) {
                        oCursor.close();
                    }
                    }
                }
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }

    }

    /**
     * This method gets the file properties of a dedup device from the server
     *
     * @param deviceId device id given by the server
     * @param isFrom
     * @return the response stream, or null when the device has no offline files
     * @throws java.io.IOException
     */
    public InputStream getFilePropertiesFromServer_dedup(String deviceId, String isFrom) throws IOException {


        // The server, user name, password and key come from the app preferences loaded in
        // onCreateView.
        String strServerName = settings.getString("servername", "");

        String strUserName = settings.getString("username", "");

        String strPassword = settings.getString("password", "");

        String privateKey = settings.getString("encpassword", "");

        String newMsg = "";

        String url = "https://" + strServerName
                + "/sc/evs/getFileListProperties";

        // The body is form-encoded: uid and pwd always, pvtkey only when a key is stored, then
        // device_id, then one p per file. URLEncoder turns "/" into %2F, so "/docs/a.txt" is sent
        // as p=%2Fdocs%2Fa.txt.
        newMsg = "uid" + "=" + URLEncoder.encode(strUserName, "UTF-8")
                + "&" + "pwd" + "="
                + URLEncoder.encode(strPassword, "UTF-8");

        if (privateKey != null && !privateKey.equals("")) {
            newMsg = newMsg + "&" + "pvtkey" + "=" + URLEncoder.encode(privateKey, "UTF-8");
        }

        newMsg = newMsg + "&" + "device_id" + "=" + URLEncoder.encode(deviceId, "UTF-8");


        Cursor oCursor = null;
        try {

            // Selects this device's rows that have a device id and are not from sync;
            // sqlEscapeString quotes each value.
            String where = "device_id_byserver" + "=" + DatabaseUtils.sqlEscapeString(deviceId) + " AND " + "device_id_byserver"
                    + "<>" + DatabaseUtils.sqlEscapeString("") + " AND " + "isfromsync" + "<>" + DatabaseUtils.sqlEscapeString("1");
            oCursor = act.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE,
                    null, where, null, null);

            if (oCursor != null && oCursor.getCount() > 0) {
                oCursor.moveToFirst();
                do {
                    String fname = oCursor.getString(oCursor.getColumnIndex("filename"));
                    String refFolder = oCursor.getString(oCursor.getColumnIndex("referencefolder"));
                    String filePathforDedubMigratedUser = Utility.getFilePathforDedupUsers(refFolder);

                    if (refFolder.endsWith("/")) {
                        newMsg = newMsg + "&" + "p"
                                + "="
                                + URLEncoder.encode(filePathforDedubMigratedUser + fname, "UTF-8");
                    } else {
                        newMsg = newMsg + "&" + "p"
                                + "="
                                + URLEncoder.encode(filePathforDedubMigratedUser + "/" + fname, "UTF-8");

                    }

                } while (oCursor.moveToNext());
            } else {
                // With no rows, no request is sent. The null return tells the caller to skip this
                // device, and the finally block still closes the cursor.
                return null;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }

        try {
            URL urlConnection = new URL(url);
            HttpsURLConnection connection = (HttpsURLConnection) urlConnection.openConnection();
            try {
                // Uses the socket factory from Utility. A certificate, algorithm, keystore or
                // key-management error becomes an IOException carrying the localized
                // client-certificate message.
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(con.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(
                        con.getApplicationContext()
                                .getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(
                        con.getApplicationContext()
                                .getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(
                        con.getApplicationContext()
                                .getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(
                        con.getApplicationContext()
                                .getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            }
            // POST with gzip accepted and a User-Agent carrying the app version name. Caches are
            // off, and the connection both writes the body and reads the reply.
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Accept-Encoding", "gzip");

            connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(con) + ")");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // writeBytes sends only the low byte of each char. That is enough here because the
            // body is already URL-encoded ASCII.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(newMsg);
            outputStream.flush();
            outputStream.close();

            InputStream is = connection.getInputStream();

            String contentEncoding = connection.getContentEncoding();

            // The reply is unzipped only when the server reports gzip encoding, so the caller
            // always gets a plain stream, which it must close.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                GZIPInputStream zin = new GZIPInputStream(is);
                is = zin;
            }
            return is;
        } catch (IOException ie) {
            // An IOException without a message is replaced by the localized connection error, so
            // callers always get text.
            String msg = ie.getMessage();

            if (msg != null) {
                throw new IOException(msg);
            } else {
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
            }
        }
    }

    /**
     * This method gets the file properties from the server
     *
     * @param isFrom "1" for sync files, otherwise IDrive files
     * @return the response stream
     * @throws java.io.IOException
     */
    public InputStream getFilePropertiesFromServer(String isFrom) throws IOException {
        // Rows of the requested kind are read first. The finally block closes the cursor once the
        // stream is returned or the request fails.
        Cursor oCursor = OfflineUtility.getAllFiles(act.getApplicationContext(), isFrom);
        String strServerName = "";
        String strUserName = "";
        String strPassword = "";
        // Sync files use the sync server address, user name and password; any other value uses the
        // main account's. The private key always comes from the same preference.
        if (isFrom.equals("1")) {
            strServerName = settings.getString("idrive_sync_server_address", "");
            strUserName = settings.getString("idrivesync_username", "");
            strPassword = settings.getString("idrivesync_password", "");
        } else {
            strServerName = settings.getString("servername", "");
            strUserName = settings.getString("username", "");
            strPassword = settings.getString("password", "");
        }

        String privateKey = settings.getString("encpassword", "");

        String filePath = "";

        String newMsg = "";

        try {
            String url = "https://" + strServerName
                    + "/sc/evs/getFileListProperties";

            newMsg = "uid" + "="
                    + URLEncoder.encode(strUserName, "UTF-8")
                    + "&" + "pwd" + "="
                    + URLEncoder.encode(strPassword, "UTF-8");

            if (privateKey != null && !privateKey.equals("")) {
                newMsg = newMsg
                        + "&"
                        + "pvtkey"
                        + "="
                        + URLEncoder.encode(privateKey,
                        "UTF-8");
            }

            // One p parameter per row, built from folder and name as elsewhere. With no rows, the
            // request carries only the credentials.
            if (oCursor != null) {
                if (oCursor.getCount() > 0) {
                    oCursor.moveToFirst();
                    do {
                        String strFileName = oCursor.getString(oCursor.getColumnIndex("filename"));
                        String strReferenceFolder = oCursor.getString(oCursor.getColumnIndex("referencefolder"));
                        String syn = oCursor.getString(oCursor.getColumnIndex("isfromsync"));
                        if (strReferenceFolder.endsWith("/")) {
                            filePath = strReferenceFolder + strFileName;
                            newMsg = newMsg
                                    + "&"
                                    + "p"
                                    + "="
                                    + URLEncoder.encode(filePath,
                                    "UTF-8");
                        } else {
                            filePath = strReferenceFolder + "/" + strFileName;
                            newMsg = newMsg
                                    + "&"
                                    + "p"
                                    + "="
                                    + URLEncoder.encode(filePath,
                                    "UTF-8");
                        }
                    } while (oCursor.moveToNext());
                }
            }
            try {
                URL urlConnection = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) urlConnection
                        .openConnection();

                try {
                    connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(con.getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(
                            con.getApplicationContext()
                                    .getResources()
                                    .getString(
                                            R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(
                            con.getApplicationContext()
                                    .getResources()
                                    .getString(
                                            R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(
                            con.getApplicationContext()
                                    .getResources()
                                    .getString(
                                            R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(
                            con.getApplicationContext()
                                    .getResources()
                                    .getString(
                                            R.string.client_certificate_exception));
                }
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Accept-Encoding", "gzip");

                connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(con) + ")");

                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(newMsg);
                outputStream.flush();
                outputStream.close();

                InputStream is = connection.getInputStream();

                String contentEncoding = connection.getContentEncoding();

                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    GZIPInputStream zin = new GZIPInputStream(is);
                    is = zin;
                }
                return is;
            } catch (ClientProtocolException e) {
                // Client protocol errors are rethrown as the same type with the same message.
                throw new ClientProtocolException(e.getMessage());
            } catch (IOException ie) {
                // As in the device variant, a message-less IOException is given the localized
                // connection error.
                String msg = ie.getMessage();

                if (msg != null) {
                    throw new IOException(msg);
                } else {
                    throw new IOException(getResources().getString(R.string.server_error_connection_msg));
                }
            }
        } finally {
            if (oCursor != null) {
                oCursor.close();
            }
        }
    }

    /**
     * This method checks the file version details from sync
     *
     * @throws java.io.IOException
     */
    public void checkFileDetaisFromSync() throws IOException {
        // Runs the version pass for files of the "1" kind against the sync account. Error entries
        // remove rows with isfromsync "1", and only rows with "1" are matched against the
        // response.
        try {
            InputStream is = getFilePropertiesFromServer("1");
            ByteArrayOutputStream output_str = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = is.read(buffer)) >= 0) {
                output_str.write(buffer, 0, bytesRead);
            }
            is.close();
            byte[] byt = output_str.toByteArray();
            String contents = new String(byt, "UTF-8");

            if (!Utility.isMyServiceRunning(getActivity().getApplicationContext(), "com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {
                Intent offLineIntent = new Intent(getActivity().getApplicationContext(), OfflineJobIntentService.class);
                OfflineJobIntentService.enqueueWork(getActivity().getApplicationContext(), offLineIntent, 99004);
            }
            XMLParser oXMLParser = new XMLParser(14, act);
            oXMLParser.parseDocument(contents);
            ArrayList<Hashtable<String, String>> responseList = new ArrayList<Hashtable<String, String>>();
            responseList = oXMLParser.getTotalList();

            ArrayList<Hashtable<String, String>> filesVersionList = new ArrayList<Hashtable<String, String>>();
            for (int i = 0; i < responseList.size(); i++) {
                filesVersionList.add(responseList.get(i));
            }

            if ((filesVersionList.get(0).get("message")).equals("SUCCESS")) {

                for (int i = 1; i < filesVersionList.size(); i++) {
                    // The error message is matched ignoring case, as in the main-account pass.
                    if ((filesVersionList.get(i).get("message")).equalsIgnoreCase("ERROR")) {
                        String deletePath = filesVersionList.get(i).get("path");
                        String name = deletePath.substring(deletePath.lastIndexOf("/") + 1);
                        String referenceFolder = deletePath.substring(0, deletePath.lastIndexOf("/"));
                        if (referenceFolder.equals("")) {
                            referenceFolder = "/";
                        }
                        OfflineUtility.deleteFileDataForOffline(act, referenceFolder, name, "1");
                    }
                }
            }

            String currentVersion = "";

            int index = 1;
            // Rows are read after the deletions above, in the order their paths were sent.
            Cursor oCursor = OfflineUtility.getSpecificFiles(act, "1", "");
            if (oCursor != null && oCursor.getCount() > 0) {
                oCursor.moveToFirst();
                try {
                do {
                    currentVersion = null;
                    String fname = oCursor.getString(oCursor.getColumnIndex("filename"));
                    String rfolder = oCursor.getString(oCursor.getColumnIndex("referencefolder"));
                    String syn = oCursor.getString(oCursor.getColumnIndex("isfromsync"));
                    String version = oCursor.getString(oCursor.getColumnIndex("version"));

                    if (syn.equals("1")) {
                        String fullpath = "";
                        if (rfolder.endsWith("/")) {
                            fullpath = rfolder + fname;
                        } else {
                            fullpath = rfolder + "/" + fname;
                        }

                        if ((filesVersionList.get(index).get("path")).equals(fullpath)) {
                            currentVersion = filesVersionList.get(index).get("ver");
                            index++;
                        }
                    }
                    String size = Utility.getFileSize(act, fname, rfolder, syn);
                    String lmd = Utility.getFileLMD(act, fname, rfolder, syn);
                    // A changed version deletes the local copy under the Sync/files/temp tree and
                    // resets the row to "new" with the server's version.
                    if (currentVersion != null && !version.equalsIgnoreCase(currentVersion)) {
                        String rootDirectoryName = "", path = null;
                        File extStore = Environment.getExternalStorageDirectory();
                        if (syn.equalsIgnoreCase("0")) {
                            rootDirectoryName = "files" + "/" + "temp";

                            if (rfolder.equals("/")) {
                                path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName;
                            } else {
                                path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName + rfolder;
                            }
                        } else if (syn.equalsIgnoreCase("1")) {
                            rootDirectoryName = "Sync" + "/" + "files" + "/" + "temp";

                            if (rfolder.equals("/")) {
                                path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName;
                            } else {
                                path = extStore.getAbsolutePath() + "/" + "Android/data/" + act.getApplicationContext().getPackageName() + "/" + "Offline/" + rootDirectoryName + rfolder;
                            }
                        }
                        File file = null;
                        path = Utility.modifiedStringForLinuxSystem(path + "/" + fname);
                        fname = Utility.modifiedStringForLinuxSystem(fname);
                        file = new File(path + "/" + fname);
                        if (file.exists() && file.canRead()) {
                            file.delete();
                        }
                        oOfflineUtility.updateStatus_VersionToOfflineInfo(act.getApplicationContext(), fname, rfolder, "new", currentVersion, syn, "");

                        if (size != null)
                            oOfflineUtility.updateSizeToOfflineInfo(act.getApplicationContext(), fname, rfolder, size, syn);

                        if (lmd != null)
                            oOfflineUtility.updateLMDToOfflineInfo(act.getApplicationContext(), fname, rfolder, lmd, syn);

                    }

                } while (oCursor.moveToNext());
                } finally {
                if (oCursor != null) {
                    oCursor.close();
                }
                }
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * initLoader creates loader 0 once and reuses it afterwards, delivering any existing data
     * again. The fetching text stays until onLoadFinished clears it.
     */
    private void loadLoader() {
        isLoading = true;
        textMiddle.setText(R.string.fetching_offline_data);
        textview_offline_text.setVisibility(View.GONE);
        // A failure while rebuilding the host menu is ignored so the load still starts.
        try {
            ((OfflineActivity)act).invalidateOptionsMenu();
        } catch (Exception e) {
        }

        ((OfflineActivity)act).getSupportLoaderManager().initLoader(0, null, (OfflineListingFragment)this);
    }

    /**
     * Implemented by the host activity. onOfflineItemSelected gets the row's index in the shared
     * thumbnail or non-thumbnail list, its name, full path, modified date, folder, sync flag,
     * thumbnail flag, device id and _id.
     */
    public interface OnOfflineItemSelectedListener {
        public void onOfflineItemSelected(int position, String name, String path, String date, String backUpfromPCname, String fromSyncEnabled, String isGridView, String deviceId, int dbID);

        /**
         * Called when every row is removed while the fragment is in dual-pane mode.
         */
        public void removePager1();

        /**
         * Called after a removal with index 0 and the name "offline".
         */
        public void updatePagerFragment(int fragmentIndex3, String name);
    }

    /**
     * Removes every selected path from offline storage, then reloads the list. Every key in
     * checkBoxMap needs an entry in tableFileInfo; the click, long-click and select-all handlers
     * add both together.
     */
    void removefilesFromOffline() {
        // Removing every row in dual-pane mode also asks the host to remove its first pager.
        if (offlineListAdapter.checkBoxMap.keySet().size() == offlineListAdapter.getCount()) {
            if(isDualPane) {
                mListener.removePager1();
            }
        }

        Set<String> fullPath = offlineListAdapter.checkBoxMap.keySet();
        String[] keyString = new String[fullPath.size()];
        int count = 0;
        for (String path : fullPath) {
            keyString[count] = path;
            // Each pair holds the folder at position 0 and the name at position 1, as the click
            // handlers stored them.
            ArrayList<String> listOfPathL1 = tableFileInfo.get(path);
            fullPath.size();
            listOfPathL1.size();

            String mName = listOfPathL1.get(1).toString();

            String mRefFolder = listOfPathL1.get(0).toString();

            // A path missing from Mark_IsSync is treated as a non-sync file, "0".
            String Mark_IsSync_Value = "0";

            if (Mark_IsSync.containsKey(path)) {
                Mark_IsSync_Value = Mark_IsSync.get(path);
            }

            oOfflineUtility.removeFileFromOfflineDownload(act, mName, mRefFolder, Mark_IsSync_Value);
            count++;
        }

        // Shows the fetching text, tells the host's offline pager to update and restarts the
        // loader so the list reflects the removals.
        isLoading = true;
        textMiddle.setText(R.string.fetching_offline_data);
        textview_offline_text.setVisibility(View.GONE);

        getActivity().invalidateOptionsMenu();

        mListener.updatePagerFragment(0, "offline");

        refreshLoader();
    }

    /**
     * Highlights the drawn row whose content description equals the cache key and resets the rest.
     * A match in the first or last visible row scrolls the list by one item so it comes into view.
     */
    public void OnImageselected(Integer postion, String cacheKey) {


        Boolean moving = false;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View v = listView.getChildAt(i);
            if (v.getContentDescription().equals(cacheKey)) {
                moving = true;
                v.setFocusable(true);
                v.setBackgroundResource(R.drawable.strip_hover_ft);
                if (i == listView.getChildCount() - 1) {
                    listView.smoothScrollByOffset(1);
                }
                if (i == 0) {
                    listView.smoothScrollByOffset(-1);
                }
            } else {
                v.setFocusable(false);
                v.setBackgroundResource(R.drawable.strip_ft);
            }
        }
        // the selected file is not among the visible rows, so scroll to it
        if (!moving) {
            // When no drawn row matched, FavInfoDB's count for the current drive path is added to
            // the position. That row is selected 1 pixel from the top, and the child at index 1 is
            // highlighted.
            FavInfoDB oFavInfoDB = new FavInfoDB(con);
            Integer favfilecount = oFavInfoDB.getFileCount(
                    strSelectedDrivePath, "0");
            listView.setSelectionFromTop(postion + favfilecount, 1);
            listView.getChildAt(1).setBackgroundResource(R.drawable.strip_hover_ft);
        }
    }

    /**
     * Rebuilds the shared thumbnail list from the offline table. The reset to null followed by add
     * relies on the getter handing back a list after the reset. Each entry's cache key is the MD5
     * of folder, name and modified date, the same formula the item click handler uses.
     */
    void getThumbDetailsForOffline() {
        OfflineInfoDB oFavInfoDB = new OfflineInfoDB(con);
        Cursor cursor1 = oFavInfoDB.getThumbnails();
        ArrayListContainer.setOfflineFilesWithThumb(null);
        if ((cursor1 != null) && (cursor1.getCount() > 0)) {
            cursor1.moveToFirst();
            do {
                String summaryName = cursor1
                        .getString(cursor1
                                .getColumnIndex("filename"));
                String lastModifiedDate = cursor1
                        .getString(cursor1
                                .getColumnIndex("lastmodifieddate"));
                String referenceFolder = cursor1
                        .getString(cursor1
                                .getColumnIndex("referencefolder"));
                String cachekey = MD5.md5(referenceFolder + summaryName + lastModifiedDate);
                String synchfrom = cursor1.getString(cursor1.getColumnIndex("isfromsync"));
                String deviceid = cursor1.getString(cursor1.getColumnIndex("device_id_byserver"));
                FileInfo fileInfo = new FileInfo(summaryName, referenceFolder, cachekey, synchfrom, deviceid);
                ArrayListContainer.getOfflineFilesWithThumb().add(fileInfo);
            } while (cursor1.moveToNext());
        }

        // Closing is attempted even when the query returned no cursor; the error is printed.
        try {
            cursor1.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the shared non-thumbnail list in the same way, so item clicks can find files
     * without thumbnails by index.
     */
    void getNon_ThumbFileDetailsForOffline() {
        OfflineInfoDB oFavInfoDB = new OfflineInfoDB(con);
        Cursor cursor2 = oFavInfoDB.getNon_ThumbnailFiles();
        ArrayListContainer.setOfflineFilesWithOutThumb(null);
        if ((cursor2 != null) && (cursor2.getCount() > 0)) {
            cursor2.moveToFirst();
            do {
                String summaryName = cursor2
                        .getString(cursor2
                                .getColumnIndex("filename"));
                String lastModifiedDate = cursor2
                        .getString(cursor2
                                .getColumnIndex("lastmodifieddate"));
                String referenceFolder = cursor2
                        .getString(cursor2
                                .getColumnIndex("referencefolder"));
                String cachekey = MD5.md5(referenceFolder + summaryName + lastModifiedDate);
                String synchfrom = cursor2.getString(cursor2.getColumnIndex("isfromsync"));
                String deviceid = cursor2.getString(cursor2.getColumnIndex("device_id_byserver"));
                OtherFileInfo fileInfoNonThumb = new OtherFileInfo(summaryName, referenceFolder, cachekey, synchfrom, deviceid);
                ArrayListContainer.getOfflineFilesWithOutThumb().add(fileInfoNonThumb);

            } while (cursor2.moveToNext());
        }

        try {
            cursor2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Count label inside the bottom bar, filled from the stored total and completed download
     * counts.
     */
    private TextView restoringCountText;

    /**
     * Asks the host to drop every queued download; does nothing when the host is not an
     * OfflineActivity.
     */
    public void restoreCancelDialog() {
        if (act instanceof OfflineActivity) {
            ((OfflineActivity) act).removeAllFileFromDownloadList();
        }
    }

    /**
     * Only the path named by the latest progress broadcast has a progress value, compared ignoring
     * case. Before any broadcast, this.fullPath is null, equalsIgnoreCase returns false, and null
     * is returned.
     */
    public String getProgressForOffline(String fullPath) {
        String status =progress;
        if(fullPath.equalsIgnoreCase(this.fullPath)){
            return status;
        }
        return null;
    }

    /**
     * Pager callback required by both interfaces; the loader already keeps this list current.
     */
    @Override
    public void updateListAdapter() {

    }

    /**
     * Forwards to the service instance created in onCreateView, so onCreateView must have run
     * first.
     */
    public void removeOfflineTasksWithPath(String mPath,String sourcePath) throws IOException {
        mOfflineService.removeTasksWithpath(mPath,sourcePath);
    }

    /**
     * Path and progress text from the latest progress broadcast; each new broadcast overwrites
     * both.
     */
    public String fullPath;
    public String progress;
    /**
     * Stores the broadcast's path and progress and shows or hides the bottom bar by the pending
     * download list. It then redraws the list so the adapter can show the new progress. If the
     * lookup throws, the bar is hidden.
     */
    private BroadcastReceiver offlineprogressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fullPath = intent.getStringExtra("path");
            progress = intent.getStringExtra("progress");

            try {
                if (Utility.getAllFilesForDownload(getActivity().getApplicationContext()).size()>0) {

                    restore_bottom_layout.setVisibility(View.VISIBLE);


                } else {

                    restore_bottom_layout.setVisibility(View.GONE);
                }
            }catch (Exception e){
                restore_bottom_layout.setVisibility(View.GONE);
            }
            offlineListAdapter.notifyDataSetChanged();
        }
    };



    /**
     * Uses the stored counts rather than the download list. A positive total shows the bar with
     * the same count text as onResume, where a completed count of 0 is shown as 1. A zero total
     * hides the bar and resets both stored counts to 0.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Utility.getTotalFilesCountForDownloadFromPref(context)>0
            ) {

                restore_bottom_layout.setVisibility(View.VISIBLE);
                int totalCount = Utility.getTotalFilesCountForDownloadFromPref(context);
                int completeCount = Utility.getDownloadedFilesCountFromPref(context);
                if (completeCount ==0 ){
                    completeCount = 1;
                }

                if (totalCount ==0) {

                    restoringCountText.setText(getResources().getString(R.string.MESG_RESTORING));
                }else
                    restoringCountText.setText(getResources().getString(R.string.restoring_file)+  (completeCount)+ getResources().getString(R.string.of)+ totalCount +getResources().getString(R.string.dots));
            }else{
                restore_bottom_layout.setVisibility(View.GONE);

                Utility.updateFilesDownloadCountInPref(context,0,0);
            }

        }
    };

    /**
     * Closes the database helper and unregisters the two receivers added in onCreate through the
     * same application context's LocalBroadcastManager. Any error is printed.
     */
    @Override
    public void onDestroy() {

        try {


            oDatabaseHelper.close();
            LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(offlineprogressReceiver);
            LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(downloadReceiver);
            super.onDestroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
