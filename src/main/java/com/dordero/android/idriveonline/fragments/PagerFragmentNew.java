/*
 * Shows the rows of one file category (gallery, sync, offline, shortcut, search or share list) as
 * a full-screen swipe pager, with a toolbar that acts on the file on the current page. A cursor
 * loader queries the category's content-provider table, and the cursor is shared state: the pager
 * adapter, the page listener and most toolbar actions move it to a page and read the filename,
 * referencefolder, version and device id columns. Actions start background tasks for delete,
 * download, save to storage, share links, starring, offline copies and stream tokens. Those tasks
 * report back through the implemented callbacks, which dismiss the progress dialog tagged "dialog"
 * and branch on the server result string. Actions that touch storage first request read and write
 * permission and set a pending flag, so the permission result can resume the right action.
 */
package com.dordero.android.idriveonline.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.FbFriendShareActivity;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.MyDialogFragment;
import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SearchListActivity;
import com.dordero.android.idriveonline.ShareType;
import com.dordero.android.idriveonline.activities.ShareAddCollaboratorsActivity;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.tasks.ShareTaskPager;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.CheckVersionTask;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.DownloadTask;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetStreamTokenShareTask;
import com.dordero.android.idriveonline.util.GetStreamTokenTask;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.MyThreadPoolExecutor;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.zoom.HackyViewPager;
import com.dordero.android.workmanager.UtilityWorkManager;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

import permissions.dispatcher.PermissionUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Also acts as the callback target for every task and dialog it starts, so one instance holds all
 * in-flight state (pending permission flags, export target, share type). The host activity must
 * implement the six listener interfaces that onAttach casts to, or attaching fails.
 */
public class PagerFragmentNew extends Fragment implements
        ViewPager.OnPageChangeListener, View.OnClickListener, MultipleDeleteInterFace,
        CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface
        , ShareSettingInterface, CheckVersionInterface, GetTokenInterface, ShowSDcardInterface, DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener, GetTokenShareInterface, View.OnLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created in onCreate and fed every activity result in onActivityResult, so the Facebook login
     * and share dialog callbacks registered with it can fire.
     */
    private CallbackManager callbackManager = null;
    /**
     * Shows link posts for wall sharing; its outcome goes to shareCallback through
     * callbackManager.
     */
    private ShareDialog shareDialog = null;
    private String deviceServerID;
    /**
     * The _id of the row the user opened, taken from the arguments; on the first non-empty load
     * the cursor is scanned for it to pick the starting page.
     */
    private int selectedFileRowId;
    /**
     * When true, each getSortString method returns its simpler fixed order instead of the
     * list-view order.
     */
    private boolean isFromThumbnailListing;
    /**
     * Set in onCreate from ShareDialog.canShow; showFBPostDialog runs its own canShow check rather
     * than reading these flags.
     */
    private boolean canPresentShareDialogWithPhotos;
    private boolean canPresentShareDialog;
    /**
     * Application context taken in onAttach, used for resources, preferences, providers and toasts
     * that may run after the view is gone.
     */
    private Context mContext;
    /**
     * The "name" extra of the intent returned by the export dialog; if it contains "facebook" the
     * share type is switched to a wall post.
     */
    private String strComponentSelectedName = "";
    ShareTaskPager shareTaskPager;
    /**
     * Local copy of an audio file found by Streaming; when it exists a version check runs instead
     * of a stream-token request.
     */
    private File toBeDisplayed;
    TwitterAuthenticateTask task;
    private GetStreamTokenShareTask getStreamTokenShareTask;
    private GetStreamTokenTask getTokenTask;
    /**
     * Used only to queue the download of a file just added to the offline table in toggleOffline.
     */
    OfflineJobIntentService mOfflineService;
    private View oView = null;
    private TextView countView = null;
    HackyViewPager viewPager = null;
    /**
     * Rebuilt on each setUpViewsForPager call with five core and five maximum threads and a
     * 100-second keep-alive, over myLinkedBlockingQueue.
     */
    MyThreadPoolExecutor myThreadPoolExecutor = null;

    /**
     * Credentials loaded in initializeViewsForPager; setUpViewsForPager replaces username and
     * password with the sync account's for the "sync" category.
     */
    String strPassword = "";
    /**
     * Holds the decrypted private key after initializeViewsForPager; it is appended as the pvtkey
     * parameter to share-list thumbnail URLs.
     */
    private String strEncPass = "";
    ShareType shareType;
    private MyPagerAdapter myPagerAdapter = null;
    /**
     * Index of the current page in the cursor. The first load counts it up while scanning for
     * selectedFileRowId, a shrunken result clamps it, and onPageSelected overwrites it.
     */
    private int position = 0;
    private SharedPreferences settings = null;
    private LinkedBlockingQueue<Runnable> myLinkedBlockingQueue = null;
    String strUsername = "";
    String strServerName = "";
    /**
     * Category argument that picks the provider table, selection, sort order, visible buttons and
     * whether offline copies are read. Nearly every method compares it with equalsIgnoreCase, so
     * it must be set in onCreateView before the loader starts.
     */
    private String category = null;
    /**
     * This and the following listener fields are the host activity cast in onAttach to each
     * interface declared at the end of the class.
     */
    private OnImageSelectedListener1 oImageSelectedListener1 = null;
    private SetHideFragment oSetHideFragment = null;
    private LaunchThumbnailFragment oLaunchThumbnailFragment = null;
    private UpdateListView oUpdateListView = null;
    private View bottomBar = null;
    View topBar = null;
    private ImageView delete_button = null;
    private ImageView share_button = null;
    private ImageView save_button = null;
    private ImageView export_button = null;
    private ImageView thumbnail_button = null;
    private ImageView offline_button = null;
    private ImageView open_button = null;
    private ImageButton hidefragmentButton = null;
    /**
     * Shows the current file name; set on first load and on every page change.
     */
    public TextView textFileName = null;
    /**
     * Dual-pane mode shows the hide-panel button and makes page changes, deletes, stars and
     * offline toggles notify the host's list.
     */
    private boolean isDualPane = false;
    private LauncBrandingFragment launchBrandingFrag = null;
    private UpdateListAdapterInterface updatelistInterface = null;
    private MultipleDeleteTask omultipleDeleteTask = null;
    private String strSelectedDrivePath = "";
    String strSelectedDriveName = "";
    /**
     * Tells doSomethingWithReceivedIntent whether the app chosen in the export dialog should
     * receive the file itself (true, set by export) or a share link (false, set by each share
     * entry point).
     */
    public boolean isExportCalled = false;
    /**
     * Points at the spinner of the page the adapter inflated most recently, which can be a
     * neighbour of the visible page; callOpenFile and onDownloadTaskCompleted toggle it.
     */
    private ProgressBar progressBar = null;
    /**
     * The target-app intent chosen in the export dialog; after a download it is given the file URI
     * and started, and for plain shares its component picks the mail app.
     */
    Intent imageReturnedIntent;
    /**
     * The host activity as a FragmentActivity, set in onAttach only when the context is an
     * Activity.
     */
    private FragmentActivity oActivity = null;
    /**
     * True only while onShareTaskCompleted runs.
     */
    public Boolean isfacebookshare = false;
    public DownloadProcessTask downloadProcesstask = null;
    public String strSyncEnabled = "";
    /**
     * The progress dialog most recently shown by showDialog; setProgress pushes values into its
     * bar, and it is cleared when the view or fragment is destroyed.
     */
    private MyDialogFragment newFragment = null;
    /**
     * exportPath, exportFileName and export_fromSync record the file being exported so
     * onDownloadTaskCompleted can find the downloaded copy and update the cache table;
     * callOpenFile also passes export_fromSync to DownloadTask.
     */
    private String exportPath = "";
    private String exportFileName = "";
    private String export_fromSync = "";
    int progress = 0;

    public String strFileName = "";
    public String selectedFileName = "";
    public String strFilePath = "";
    public String strFileLMD = "";
    public DownloadTask downloadTask = null;
    private boolean isFromSharedByMe;
    /**
     * One id serves initLoader, restartLoader and destroyLoader. The loader lives in the
     * activity's LoaderManager, so the id must not clash with other loaders of that activity.
     */
    private final int PAGERFRAGMENT_LOADER_ID = 500;
    private Cursor cursor = null;
    /**
     * "1" selects sync-server credentials and skips the device_id_byserver column; "0" uses the
     * main account. Decided in onCreateView from the category, the sync-search flag and the
     * isSyncFile argument.
     */
    private String isFromSync = "0";
    /**
     * True until the first non-empty load finishes; only that load searches for the opened row,
     * later loads keep the page the user is on.
     */
    private boolean isActivityCreated = true;
    public OfflineUtility oOfflineUtility = new OfflineUtility();
    private Timer m_bottomBarTimer = null;
    /**
     * isCalledSave, isCalledSaveForShareWithMe, isExportCalledForPermission and isCalledOpenFile
     * mark which action waits on a permission request; onRequestPermissionsResult resumes the
     * first set flag in that order and clears it.
     */
    private boolean isCalledSave = false;
    private boolean isCalledSaveForShareWithMe = false;
    Dialog dialogForOpenSettings = null;
    /**
     * Request code passed to every requestPermissions call from this fragment.
     */
    private int pagerFragmentNew = 302;
    private boolean isExportCalledForPermission = false;
    private boolean isCalledOpenFile = false;
    /**
     * These six fields keep openFile's arguments so callOpenFile can be called with them once
     * permission is granted.
     */
    private String strFileName_permission = "";
    private String strSelectedDrivePath_permission = "";
    private String fileVersion_permission = "";
    private String lmd_permission = "";
    private String isSyncThumb_permission = "";
    private String deviceServerID_permission = "";

    /**
     * Read and write storage: the only permissions this fragment requests, and the set
     * onRequestPermissionsResult evaluates.
     */
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Result of the last shouldShowRequestPermissionRationale check; false together with a
     * non-empty neverAskAgainList triggers the open-settings dialog.
     */
    private boolean showRationale = true;
    /**
     * Storage permissions the user denied with the rationale suppressed. It is set to null once a
     * request is fully granted, and callNeverAskAgainDialog and the request sites test for null.
     */
    ArrayList<String> neverAskAgainList = new ArrayList<String>();
    private boolean isfromSyncSearch = false;
    private String isSyncFile = "";
    private TextView textForDialogSettings;
    private CheckVersionTask versionTask;
    private TweetTask tweetTask;
    private String toTweet;
    /**
     * The PhotoView of the page instantiated last, not necessarily the visible page, since the
     * adapter also builds neighbouring pages.
     */
    private PhotoView imageView;

    /**
     * Result handler for the Facebook share dialog: cancel and error are only logged, success
     * shows a posted-file toast.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("sharecallback", "dialog got canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("sharecallback FbExc", "dialog got canceled");
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("sharecallback FbExc", "dialog got canceled");
            Toast.makeText(PagerFragmentNew.this.getContext(),
                    mContext.getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT)
                    .show();
        }
    };

    /**
     * Fragments are recreated by the framework through the no-argument constructor, so setup is
     * done from the arguments bundle in onCreateView.
     */
    public PagerFragmentNew() {

    }

    /**
     * The bundle must carry the keys read in onCreateView, chiefly "category", which every later
     * branch depends on.
     */
    public static PagerFragmentNew newInstance(Bundle args) {
        PagerFragmentNew pagerFragment = new PagerFragmentNew();
        pagerFragment.setArguments(args);
        return pagerFragment;
    }

    @Override
    public void onResume() {
        // Bringing the fragment back shows the bars again; for still images this also restarts the
        // five-second auto-hide timer.
        super.onResume();
        showBottomBar();
    }

    @Override
    public void onPause() {
        // Stopping the timer keeps hideBottomBar from posting to the UI while the fragment is
        // paused.
        clearBtmTimer();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        newFragment = null;
    }

    /**
     * Cancels a running download, drops the dialog reference and timer, and destroys the loader so
     * a new view starts cleanly with initLoader. Any exception is only printed.
     */
    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            if (downloadTask != null)
                downloadTask.cancel(true);

            newFragment = null;
            clearBtmTimer();
            getActivity().getSupportLoaderManager().destroyLoader(PAGERFRAGMENT_LOADER_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The Facebook SDK is initialised before the callback manager and ShareDialog are created. The
     * login callbacks only log empty strings, so a login result changes nothing here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.e("", "");
                    }

                    @Override
                    public void onCancel() {
                        Log.e("", "");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e("", "");
                    }
                });

        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
        // Capability checks stored once per fragment; they do not change later in this class.
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);
    }

    /**
     * Builds the query for the current category. Each selection is literal SQL with
     * sqlEscapeString quoting; for drive path "/Photos" the gallery selection is
     * referencefolder='/Photos' AND hasthumbnail='Y' COLLATE NOCASE, where the collation binds
     * only to the hasthumbnail comparison. An unmatched category returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        CursorLoader cursorLoader = null;

        if (category.equalsIgnoreCase("gallery")) {
            final String selection1 = "referencefolder"
                    + "=" + DatabaseUtils.sqlEscapeString(strSelectedDrivePath) + " AND " + "hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("Y") + " COLLATE NOCASE";

            final String sortstring2;
            // Sort order follows the list setting (A to Z or by modified date) unless the pager
            // was opened from the thumbnail listing.
            sortstring2 = getSortString();
            cursorLoader = new CursorLoader(mContext,
                    MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, null,
                    selection1, null, sortstring2);

        } else if (category.equalsIgnoreCase("sync")) {
            final String selection1 = "referencefolder"
                    + "=" + DatabaseUtils.sqlEscapeString(strSelectedDrivePath) + " AND " + "hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("Y") + " COLLATE NOCASE";
            final String sortstring2;
            sortstring2 = getSortString();
            cursorLoader = new CursorLoader(mContext,
                    MyIDriveOnlineProvider.CONTENT_URI_SYNC_FILE_INFO_TABLE,
                    null, selection1, null, sortstring2);

        } else if (category.equalsIgnoreCase("offline")) {
            // Offline rows are chosen by their isoffline flag rather than by folder, so every
            // offline file with a thumbnail appears regardless of location.
            final String selection1 = "isoffline" + "="
                    + DatabaseUtils.sqlEscapeString("1") + " AND " + "hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("Y") + " COLLATE NOCASE";
            final String sortstringOffline;
            sortstringOffline = getSortStringForOffline();
            cursorLoader = new CursorLoader(mContext,
                    MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE,
                    null, selection1, null, sortstringOffline);
        } else if (category.equalsIgnoreCase("shortcut")) {
            // Shortcut rows are the starred ones (isshortcut '1') that have a thumbnail.
            final String selection1 = "isshortcut"
                    + "=" + DatabaseUtils.sqlEscapeString("1")
                    + " AND " + "hasthumbnail"
                    + "=" + DatabaseUtils.sqlEscapeString("Y") + " COLLATE NOCASE";
            final String sortString = getSortStringForShortcut();
            cursorLoader = new CursorLoader(mContext, MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, null, selection1, null, sortString);

        } else if (category.equalsIgnoreCase("search")) {
            // Search has no selection: every row in the search table is paged.
            final String sortString = getSortStringForSearch();
            cursorLoader = new CursorLoader(mContext,
                    MyIDriveOnlineProvider.CONTENT_URI_SEARCH_INFO_TABLE,
                    null, null, null, sortString);
        } else if (category.equalsIgnoreCase("sharelist")) {
            // strSelectedDrivePath here is the share reference path that onCreateView computed for
            // share lists.
            final String selection1 = "referencefolder"
                    + "=" + DatabaseUtils.sqlEscapeString(strSelectedDrivePath)
                    + " AND " + "hasthumbnail"
                    + "=" + DatabaseUtils.sqlEscapeString("Y") + " COLLATE NOCASE";
            final String sortString = getSortStringForShareList();
            cursorLoader = new CursorLoader(mContext, MyIDriveOnlineProvider.CONTENT_URI_SHARE_INFO_TABLE, null, selection1, null, sortString);

        }

        return cursorLoader;
    }

    /**
     * Handles both the first load and each reload after a delete, star or offline change. A null
     * or empty cursor finishes the activity and nothing else runs. Otherwise the cursor becomes
     * the shared one and the views are rebuilt.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {

        int count = 0;

        if (arg1 != null && arg1.getCount() != 0) {
            count = arg1.getCount();
        } else {
            getActivity().finish();
        }

        String filename_selected = "";
        String referencefolder = "";

        if (arg1 != null && arg1.getCount() > 0) {


            // First load: walk rows until _id equals selectedFileRowId, counting position. With
            // ids 7, 12, 9 and selected 9, position ends at 2. If the id is absent, position goes
            // back to 0.
            if (isActivityCreated) {
                isActivityCreated = false;
                arg1.moveToFirst();
                boolean isFound = false;
                do {
                    int cursorRowID = arg1.getInt(arg1.getColumnIndex("_id"));
                    if (cursorRowID == selectedFileRowId) {
                        filename_selected = arg1.getString(arg1.getColumnIndex("filename"));
                        referencefolder = arg1.getString(arg1.getColumnIndex("referencefolder"));
                        isFound = true;
                        break;
                    } else {
                        position++;
                    }
                } while (arg1.moveToNext());

                if (!isFound) {
                    position = 0;
                }

                setCursor(arg1);
                setUpViewsForPager(filename_selected, count, referencefolder);
                return;
            }

            // Later loads swap in the new cursor before the adapter is notified, since the adapter
            // reads its count and rows from it.
            setCursor(arg1);
            // The result shrank below the current page, as after deleting the last file. With five
            // rows and position 4, a reload of four rows sets position to 3.
            if (position >= arg1.getCount()) {
                position = arg1.getCount() - 1;
                myPagerAdapter.notifyDataSetChanged();
                viewPager.setCurrentItem(position);
                getCursor().moveToPosition(position);
                filename_selected = arg1.getString(arg1
                        .getColumnIndex("filename"));
                referencefolder = arg1.getString(arg1
                        .getColumnIndex("referencefolder"));
                setUpViewsForPager(filename_selected, arg1.getCount(), referencefolder);
            } else {
                // Otherwise the page stays put and its name and folder are re-read at the pager's
                // current index.
                myPagerAdapter.notifyDataSetChanged();
                int current = viewPager.getCurrentItem();
                getCursor().moveToPosition(current);
                filename_selected = arg1.getString(arg1
                        .getColumnIndex("filename"));
                referencefolder = arg1.getString(arg1
                        .getColumnIndex("referencefolder"));
                setUpViewsForPager(filename_selected, arg1.getCount(), referencefolder);
            }

        }
    }

    /**
     * Jumps to a row by _id on the existing cursor. position is recounted from 0; if the id is
     * missing it ends at the row count and the loader is restarted to fetch fresh data.
     */
    public void onPagerItemSelected(int selectedFileRowId) {
        position = 0;

        boolean selectedFileExists = false;
        if (cursor != null) {
            cursor.moveToFirst();
            do {

                if (cursor.getInt(cursor.getColumnIndex("_id")) == selectedFileRowId) {
                    selectedFileExists = true;
                    break;
                } else {
                    position++;
                }
            } while (cursor.moveToNext());

            if (!selectedFileExists) {
                getActivity().getSupportLoaderManager().restartLoader(PAGERFRAGMENT_LOADER_ID, null, this);
            }

            viewPager.setCurrentItem(position);

            // The adapter returns POSITION_NONE, so this notification rebuilds every live page.
            myPagerAdapter.notifyDataSetChanged();

        }
    }

    /**
     * Copies the current row's columns into the map that OfflineUtility.addToOffine takes.
     * device_id_byserver is read only when isFromSync is "0". The cursor must already sit on the
     * wanted row.
     */
    private HashMap getFileDetailsFromCursor(Cursor cursor) {
        HashMap map = new HashMap();
        map.put("filename", cursor.getString(cursor
                .getColumnIndex("filename")));
        map.put("filetype", cursor.getString(cursor
                .getColumnIndex("filetype")));
        map.put("contentlength", cursor
                .getString(cursor
                        .getColumnIndex("contentlength")));
        map.put("referencefolder", cursor
                .getString(cursor
                        .getColumnIndex("referencefolder")));
        map.put("version", cursor.getString(cursor
                .getColumnIndex("version")));
        map.put("lastmodifieddate", cursor
                .getString(cursor
                        .getColumnIndex("lastmodifieddate")));
        map.put("hasthumbnail", cursor
                .getString(cursor
                        .getColumnIndex("hasthumbnail")));
        if (isFromSync.equals("0")) {
            map.put("device_id_byserver", cursor.getString(cursor
                    .getColumnIndex("device_id_byserver")));
        }
        map.put("chk", cursor.getString(cursor
                .getColumnIndex("chk")));
        return map;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {

    }

    /**
     * Result of the delete started in multipleDelete. The outcome is read from
     * omultipleDeleteTask's result, not from the what argument. On SUCCESS each deleted path is
     * purged from every local table and the loader restarts. Other results map to messages, and
     * credential or account failures also wipe local data.
     */
    @Override
    public void onTaskMultipleDeleteCompleted(String what, ArrayList<String> paths, String deviceServerID, boolean isSyncFile) {

        String strValue = "";
        try {
            // Read before the dialog is removed and while the cursor still holds the deleted row,
            // because the loader restart below replaces the cursor.
            String strSync = isSyncThumbnail();
            removeDialog();

            strValue = omultipleDeleteTask.getResult();
            if (strValue.equalsIgnoreCase("SUCCESS")) {
                updateDeletedBooleanValue();
                // Splits each path at its last slash: "/Photos/a.jpg" gives name "a.jpg" and
                // folder "/Photos", and "/a.jpg" gives an empty folder that becomes "/".
                for (String path : paths) {
                    String itemPath = path;
                    int idx = itemPath.lastIndexOf("/");
                    String name = itemPath.substring(idx + 1);
                    String refFolder = itemPath.substring(0, idx);
                    if (refFolder.equalsIgnoreCase("")) {
                        refFolder = "/";
                    }

                    if (category.equalsIgnoreCase("search")) {
                        Utility.deleteSearchDataForDelete(getActivity()
                                .getApplicationContext(), refFolder, name);
                    }

                    // Only non-sync files have rows in the timeline and uploaded-images tables. On
                    // a dedup server the timeline delete is narrowed to this device id, and the
                    // uploaded-images entry uses the dedup form of the path.
                    if (strSync.equals("0")) {
                        String selection = "sourcepath"
                                + " = "
                                + DatabaseUtils.sqlEscapeString(path);
                        if (Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) {
                            selection += " AND device_id_byserver" + "=" + DatabaseUtils.sqlEscapeString(deviceServerID);
                        }

                        getActivity()
                                .getContentResolver()
                                .delete(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                                        selection, null);
                        String delpath = path;
                        if (Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) {
                            delpath = Utility.getFilePathforDedupUsers(path);
                        }
                        UtilityWorkManager.deleteFileFromUploadedImagesTable(mContext, delpath, name);
                    }

                    // File, favourite and offline tables are cleared for every deleted path, keyed
                    // by folder, name and sync flag.
                    Utility.deleteFileDataForDelete(getActivity()
                                    .getApplicationContext(), refFolder, name,
                            strSync);

                    Utility.deleteFileDataForFav(refFolder, name,
                            getActivity().getApplicationContext(), strSync);

                    OfflineUtility.deleteFileDataForOffline(getActivity()
                                    .getApplicationContext(), refFolder, name,
                            strSync);

                    // The host may hold the path in a pending download list; only the two known
                    // host types are checked, and their errors are printed.
                    try {
                        if (FileListActivity.class.isInstance(getActivity())) {
                            FileListActivity actobj = (FileListActivity) getActivity();
                            actobj.removeFileFromDownloadList(itemPath);
                        }
                        if (SearchListActivity.class.isInstance(getActivity())) {
                            SearchListActivity actobj = (SearchListActivity) getActivity();
                            actobj.removeFileFromDownloadList(itemPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Restarting the loader drops the deleted row, and onLoadFinished then moves the
                // page back if it passed the new end.
                myPagerAdapter.notifyDataSetChanged();
                getActivity().getSupportLoaderManager().restartLoader(PAGERFRAGMENT_LOADER_ID, null, this);
                Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT).show();
                if (isDualPane) {
                    oUpdateListView.updateListview("");
                }
            } else if (strValue.equals("")) {
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
            } else if (strValue.toLowerCase(Locale.getDefault()).indexOf(
                    "invalid username or password") != -1
                    || strValue.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (strValue.equalsIgnoreCase(mContext.getResources().getString(R.string.cancelled_account))) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.try_to_access_cancelled_account));
            } else if (strValue != null
                    && strValue.indexOf("ACCOUNT IS BLOCKED") != -1) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.account_blocked));
            } else if (strValue.indexOf("INVALID SERVER ADDRESS") != -1) {

            } else if (strValue.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(),
                        mContext.getResources().getString(R.string.accountnotyetconfigured));
            } else if (strValue.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(),
                        mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (strValue.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (strValue.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.server_error_connection_msg));
            } else if (strValue.equalsIgnoreCase("INVALID DEVICE ID")) {
                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.device_folder_deleted));
            } else if (!strValue.equalsIgnoreCase("")) {
                Toast.makeText(oActivity.getApplicationContext(), strValue,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Long press on a toolbar icon shows its label as a centred toast. Returning true consumes the
     * press, so the normal click does not also fire.
     */
    @Override
    public boolean onLongClick(View v) {
        Toast toast = null;
        switch (v.getId()) {
            case R.id.id_delete:
                toast = Toast.makeText(oActivity, R.string.delete, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            case R.id.id_save:
                toast = Toast.makeText(oActivity, R.string.save, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            case R.id.id_export:
                toast = Toast.makeText(oActivity, R.string.menu_export, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            case R.id.id_share:
                toast = Toast.makeText(oActivity, R.string.share, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            case R.id.id_thumbnail:
                toast = Toast.makeText(oActivity, R.string.THUMBNAIL, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            case R.id.id_open:
                toast = Toast.makeText(oActivity, R.string.OPEN, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            case R.id.id_hide_fragment:
                toast = Toast.makeText(oActivity, R.string.FULL_VIEW, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            case R.id.id_offline_icon:
                toast = Toast.makeText(oActivity, R.string.btn_offline, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                break;
            default:
        }
        return true;
    }

    /**
     * Puts the host window in fullscreen once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Reads the launch arguments, settles the sync flag and share-list path, then builds the views
     * and starts the loader. The order matters: onCreateLoader and initializeViewsForPager read
     * category and settings, so both are set before those calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        oView = inflater.inflate(R.layout.myviewpager, container, false);

        dialogForOpenSettings = new Dialog(getActivity());
        isExportCalled = false;

        category = getArguments().getString("category");
        isDualPane = getArguments().getBoolean("isDualPane");
        strFileName = getArguments().getString("filename");
        strFilePath = getArguments().getString("filepath");
        strFileLMD = getArguments().getString("filelmd");
        isFromSharedByMe = getArguments().getBoolean("isfromSharedByme");
        strSelectedDrivePath = getArguments().getString("drivepath");
        strSelectedDriveName = getArguments().getString("drivename");
        isfromSyncSearch = getArguments().getBoolean("isfromSyncSearch");
        deviceServerID = getArguments().getString("deviceserverID");
        selectedFileRowId = getArguments().getInt("selectedFileRowId");
        isFromThumbnailListing = getArguments().getBoolean("isFromThumbnailListing");
        isSyncFile = getArguments().getString("isSyncFile");
        mOfflineService = new OfflineJobIntentService();
        // A file counts as sync when the category is "sync", when opened from sync search, or when
        // isSyncFile is "1"; anything else, including a null isSyncFile, gives "0".
        if (category.equalsIgnoreCase("sync") || isfromSyncSearch) {
            isFromSync = "1";
        } else if (isSyncFile != null && isSyncFile.equalsIgnoreCase("1")) {
            isFromSync = "1";
        } else {
            isFromSync = "0";
        }

        // Share lists query by their share reference path instead of the passed drive path;
        // oActivity was set in onAttach, which runs before this.
        if (category.equalsIgnoreCase("sharelist")) {
            strSelectedDrivePath = Utility.getshareRefrencepath(oActivity.getApplicationContext(), strFileName, strSelectedDrivePath);
        }

        settings = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

        initializeViewsForPager();

        getActivity().getSupportLoaderManager().initLoader(PAGERFRAGMENT_LOADER_ID, null, this);


        return oView;
    }

    /**
     * Loads stored credentials, binds the toolbar and starts the five-second auto-hide timer. The
     * private key is decrypted only when non-empty, so an absent key stays an empty string.
     */
    private void initializeViewsForPager() {
        strUsername = settings.getString("username", "");
        strPassword = settings.getString("password", "");
        strServerName = settings.getString("servername", "");
        strEncPass = settings.getString("encpassword", "");
        if (strEncPass != null && !strEncPass.equalsIgnoreCase("")) {
            strEncPass = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPass);
        }

        topBar = oView.findViewById(R.id.topbar);
        bottomBar = (View) oView.findViewById(R.id.id_footer);
        startBtmTimer();
        countView = (TextView) oView.findViewById(R.id.id_count_pager);
        textFileName = (TextView) oView.findViewById(R.id.id_pager_image_name);

        viewPager = (HackyViewPager) oView.findViewById(R.id.viewPager);
        // Tilts pages while swiping: the offset runs from -1 to 1, so rotationY runs from 10 to
        // -10 degrees, and a page halfway across at 0.5 turns -5 degrees.
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float pagePosition) {
                page.setRotationY(pagePosition * -10.0F);
            }
        });
        hidefragmentButton = (ImageButton) oView
                .findViewById(R.id.id_hide_fragment);
        delete_button = (ImageView) oView.findViewById(R.id.id_delete);
        save_button = (ImageView) oView.findViewById(R.id.id_save);
        share_button = (ImageView) oView.findViewById(R.id.id_share);
        export_button = (ImageView) oView.findViewById(R.id.id_export);
        open_button = (ImageView) oView.findViewById(R.id.id_open);
        thumbnail_button = (ImageView) oView
                .findViewById(R.id.id_thumbnail);
        offline_button = (ImageView) oView.findViewById(R.id.id_offline_icon);
        // A "private" config type hides sharing for that account.
        boolean isBackupOnlyUser = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE)
                .getString("configtype", "").equalsIgnoreCase("private");
        if (isBackupOnlyUser)
            share_button.setVisibility(View.GONE);

        if (isDualPane) {
            hidefragmentButton.setVisibility(View.VISIBLE);
        } else {
            hidefragmentButton.setVisibility(View.GONE);
        }

        // Every toolbar button shares this fragment's onClick and onLongClick, which switch on the
        // view id.
        delete_button.setOnClickListener(this);
        save_button.setOnClickListener(this);
        share_button.setOnClickListener(this);
        export_button.setOnClickListener(this);
        open_button.setOnClickListener(this);
        thumbnail_button.setOnClickListener(this);
        hidefragmentButton.setOnClickListener(this);
        offline_button.setOnClickListener(this);

        delete_button.setOnLongClickListener(this);
        save_button.setOnLongClickListener(this);
        share_button.setOnLongClickListener(this);
        export_button.setOnLongClickListener(this);
        open_button.setOnLongClickListener(this);
        thumbnail_button.setOnLongClickListener(this);
        hidefragmentButton.setOnLongClickListener(this);
        offline_button.setOnLongClickListener(this);

        // Share lists keep only save and, in dual pane, the hide-panel button.
        if (category.equalsIgnoreCase("sharelist")) {
            delete_button.setVisibility(View.GONE);
            share_button.setVisibility(View.GONE);
            export_button.setVisibility(View.GONE);
            open_button.setVisibility(View.GONE);
            thumbnail_button.setVisibility(View.GONE);
            offline_button.setVisibility(View.GONE);
        }


        // The open-settings dialog gets its layout here once; callNeverAskAgainDialog only fills
        // in its text and button.
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        textForDialogSettings = (TextView) dialogForOpenSettings.findViewById(R.id.textView);
    }

    /**
     * Refreshes button state for the page at position, swaps in sync credentials when needed, and
     * installs a new adapter. Called on the first load and after each reload. If the cursor cannot
     * move to position, the activity finishes.
     */
    public void setUpViewsForPager(String strFileName, int count, String refFolder) {
        if (category.equalsIgnoreCase("gallery") || category.equalsIgnoreCase("sync")) {
            String strstarvalue = Utility.getStarredValFromFileTable(
                    this.strFileName, refFolder, mContext, isFromSync);
            if (strstarvalue.equalsIgnoreCase("0")) {
                hidefragmentButton = (ImageButton) oView
                        .findViewById(R.id.id_hide_fragment);

                delete_button = (ImageView) oView.findViewById(R.id.id_delete);
                save_button = (ImageView) oView.findViewById(R.id.id_save);
                share_button = (ImageView) oView.findViewById(R.id.id_share);
                export_button = (ImageView) oView
                        .findViewById(R.id.id_export);
                open_button = (ImageView) oView
                        .findViewById(R.id.id_open);
                thumbnail_button = (ImageView) oView
                        .findViewById(R.id.id_thumbnail);
                offline_button = (ImageView) oView.findViewById(R.id.id_offline_icon);

            }
            // The offline icon shows the offline table's value: "0" gives the plain icon, anything
            // else the filled one.
            String offval = OfflineUtility.getOfflineValFromOfflineTable(
                    mContext, strFileName, refFolder, isFromSync);
            if (offval.equalsIgnoreCase("0")) {

                offline_button.setImageResource(R.drawable.offline_menu_icon);

            } else {
                offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);

            }

        } else if (category.startsWith("offline")) {

            // In the offline category every row is offline, so the icon is always filled; the star
            // lookup only decides whether listeners are reattached.
            String strstarvalue = OfflineUtility
                    .getStarredValFromOfflineTable(getActivity()
                                    .getApplicationContext(), strFileName, refFolder,
                            isFromSync);

            if (strstarvalue.equalsIgnoreCase("0")) {
                delete_button.setOnClickListener(this);
                save_button.setOnClickListener(this);
                share_button.setOnClickListener(this);
                export_button.setOnClickListener(this);
                open_button.setOnClickListener(this);
                thumbnail_button.setOnClickListener(this);
                hidefragmentButton.setOnClickListener(this);
                offline_button.setOnClickListener(this);
            }

            offline_button.setImageResource(R.drawable.addtooffline_fill_pager);

        } else if (category.equalsIgnoreCase("sharelist")) {


            delete_button.setVisibility(View.GONE);
            share_button.setVisibility(View.GONE);
            export_button.setVisibility(View.GONE);
            open_button.setVisibility(View.GONE);
            thumbnail_button.setVisibility(View.GONE);
            offline_button.setVisibility(View.GONE);


        } else if (category.equalsIgnoreCase("search")) {

            String offval = OfflineUtility.getOfflineValFromOfflineTable(
                    getActivity().getApplicationContext(), strFileName,
                    refFolder, isFromSync);
            if (offval.equalsIgnoreCase("0")) {

                offline_button.setImageResource(R.drawable.offline_menu_icon);

            } else {
                offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);

            }

        }

        if (category.equalsIgnoreCase("sync")) {
            strServerName = settings.getString("idrive_sync_server_address",
                    "");
            strUsername = settings.getString("idrivesync_username", "");
            strPassword = settings.getString("idrivesync_password", "");
        } else {
            strServerName = settings.getString("servername", "");
        }
        // A fresh queue, executor and adapter are made on every call; the new adapter makes the
        // pager drop and rebuild its pages from the current cursor.
        myLinkedBlockingQueue = new LinkedBlockingQueue<Runnable>();
        myThreadPoolExecutor = new MyThreadPoolExecutor(5, 5, 100L,
                TimeUnit.SECONDS, myLinkedBlockingQueue);
        myPagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(myPagerAdapter);

        if (getCursor().moveToPosition(position)) {
            viewPager.setCurrentItem(position);
            viewPager.addOnPageChangeListener(this);
        } else {
            getActivity().finish();
        }

        try {
            // Counter reads page number, the "of" string, then total: position 2 of 10 rows shows
            // "3", the string, then "10".
            countView.setText((position + 1) + getResources().getString(R.string.of)
                    + count);
            textFileName.setText(strFileName);
            this.strFileName = strFileName;
        } catch (IndexOutOfBoundsException e) {
            launchBrandingFrag.removePager();
        }
    }

    /**
     * Keeps the activity and application context and casts the host to each listener interface.
     * One missing interface turns into a ClassCastException saying the host must implement them
     * all.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            oActivity = (FragmentActivity) context;
        }
        mContext = context.getApplicationContext();
        try {
            oImageSelectedListener1 = ((OnImageSelectedListener1) (context));
            oSetHideFragment = ((SetHideFragment) context);
            oLaunchThumbnailFragment = ((LaunchThumbnailFragment) (context));
            oUpdateListView = ((UpdateListView) context);
            launchBrandingFrag = ((LauncBrandingFragment) context);
            updatelistInterface = ((UpdateListAdapterInterface) context);

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement all interface");
        }
    }

    /**
     * The adapter moves the shared cursor while building neighbouring pages, so handlers call this
     * to put it back on the visible page before reading columns.
     */
    private Cursor moveCursorToPosition() {
        Cursor cursor = getCursor();
        cursor.moveToPosition(viewPager.getCurrentItem());
        return cursor;
    }

    @Override
    public void onPageScrolled(int positionX, float positionOffset,
                               int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Runs when a new page settles. Reads that row's name and folder, refreshes the offline icon,
     * counter and title, and in dual pane tells the host which file is shown. The shared cursor is
     * moved to the new index first.
     */
    @Override
    public void onPageSelected(int positionX) {
        String offval = "";
        getCursor().moveToPosition(positionX);
        String tempFileName = cursor.getString(cursor
                .getColumnIndex("filename"));
        String referenceFolder = getCursor().getString(getCursor().getColumnIndex("referencefolder"));

        // Joins folder and name with exactly one slash: "/Photos" with "a.jpg" gives
        // "/Photos/a.jpg", and "/" with "a.jpg" gives "/a.jpg".
        String tempPath;
        if (!referenceFolder.endsWith("/"))
            tempPath = referenceFolder + "/" + tempFileName;
        else
            tempPath = referenceFolder + tempFileName;

        if (category.equalsIgnoreCase("gallery") || category.equalsIgnoreCase("sync")) {
            offval = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(), tempFileName, referenceFolder, isFromSync);
            if (offval.equalsIgnoreCase("0")) {
                offline_button.setImageResource(R.drawable.offline_menu_icon);

            } else {
                offline_button.setImageResource(R.drawable.addtooffline_fill_pager);

            }
        }

        // The offline category always shows the filled icon; gallery and sync rows were already
        // handled above.
        if (category.startsWith("offline")) {

            offline_button.setImageResource(R.drawable.addtooffline_fill_pager);


        } else if (category.equalsIgnoreCase("search")) {

            offval = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(), tempFileName, referenceFolder, isFromSync);
            if (offval.equalsIgnoreCase("0")) {

                offline_button.setImageResource(R.drawable.offline_menu_icon);

            } else {
                offline_button.setImageResource(R.drawable.addtooffline_fill_pager);

            }

        } else if (category.equalsIgnoreCase("shortcut")) {

            offval = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(), tempFileName, referenceFolder, isFromSync);
            if (offval.equalsIgnoreCase("0")) {

                offline_button.setImageResource(R.drawable.offline_menu_icon);

            } else {
                offline_button.setImageResource(R.drawable.addtooffline_fill_pager);

            }
        }
        // Rebuilds the live pages, then stores the new index before other actions read position.
        myPagerAdapter.notifyDataSetChanged();
        try {
            position = positionX;
            countView.setText((positionX + 1) + getResources().getString(R.string.of)
                    + getCursorCount());

            textFileName.setText(tempFileName);

            if (!tempPath.endsWith("/"))
                tempPath += "/";

            // Dual-pane notification is skipped on API level 13.
            if (Build.VERSION.SDK_INT != 13) {
                if (isDualPane == true) {
                    oImageSelectedListener1.onImageSelected(position,
                            tempPath, tempFileName, "", tempPath
                                    + tempFileName);
                }
            }

            Utility.getMimeTypeFromExtension(tempFileName);
            // The open button is hidden on every page change.
            open_button.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Zero before the first load, so the adapter shows no pages until a cursor arrives.
     */
    public int getCursorCount() {
        int count = 0;

        if (cursor != null) {
            count = cursor.getCount();
        }

        return count;
    }

    /**
     * Builds one page per cursor row. Each page picks its image source by category and network
     * state: a share-list URL, a thumbnail or full-download URL, a local offline copy, or a type
     * icon. The inflater and the icon and text fields point at the last page built.
     */
    private class MyPagerAdapter extends PagerAdapter {
        LayoutInflater inflater;
        TextView textMiddle;
        ImageView vdoIcon, gifIcon;

        /**
         * Releasing the bitmap before removing the page stops the recycled PhotoView from holding
         * the image.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View layout = (View) object;
            PhotoView img = (PhotoView) layout.findViewById(R.id.imgView1);
            img.setImageBitmap(null);
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return getCursorCount();
        }

        /**
         * Moves the shared cursor to this page's row and reads its name and folder; callers
         * needing the visible row must reposition it afterwards. The page is inflated with the
         * R.id.container child as layout parent, then added to the pager itself at index 0.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (inflater == null) {
                inflater = (LayoutInflater) container.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            ViewGroup containerX = (ViewGroup) container
                    .findViewById(R.id.container);

            View itemView = inflater.inflate(R.layout.viewpageritem, containerX,
                    false);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_pager);
            progressBar.setVisibility(ProgressBar.GONE);
            vdoIcon = (ImageView) itemView.findViewById(R.id.vdoIcon);
            vdoIcon.setOnClickListener(PagerFragmentNew.this);
            gifIcon = (ImageView) itemView.findViewById(R.id.gifIcon);
            Boolean isGif = false;
            imageView = (PhotoView) itemView.findViewById(R.id.imgView1);
            imageView.setOnPhotoTapListener(PagerFragmentNew.this);
            textMiddle = (TextView) itemView.findViewById(R.id.textMesg);
            getCursor().moveToPosition(position);
            String filename = getCursor().getString(
                    getCursor().getColumnIndex("filename"));
            String referencefolder = getCursor()
                    .getString(
                            getCursor()
                                    .getColumnIndex(
                                            "referencefolder"));
            String deviceServerID = "";
            // Device id is needed only for dedup servers and non-sync files; the sync tables are
            // not asked for that column.
            if (Utility.isDedubServer(mContext).equalsIgnoreCase("yes") && !isFromSync.equalsIgnoreCase("1")) {
                deviceServerID = getCursor().getString(getCursor().getColumnIndex("device_id_byserver"));
            } else {
                deviceServerID = "";
            }
            String referenceFolder = null;
            // Despite its name, referenceFolder holds the full file path, joined with one slash.
            if (!referencefolder.endsWith("/")) {
                referenceFolder = referencefolder + "/" + filename;
            } else {
                referenceFolder = referencefolder + filename;
            }

            textMiddle.setText("");

            Utility.getMimeTypeFromExtension(filename);
            // Extension is everything after the last dot; a name without a dot yields the whole
            // name, which never equals "gif".
            String ext = filename.substring(filename.lastIndexOf(".") + 1);
            boolean isVideo = Utility.willThumbFormForVideo(filename);

            // Videos, image MIME types and photo formats get a loaded image; all other files get a
            // large type icon.
            if (Utility.willThumbFormForVideo(filename)
                    || Utility.getMimeTypeFromExtension(filename).indexOf("image") != -1
                    || Utility.willThumbFormForPhoto(filename)) {
                if (category.equalsIgnoreCase("sharelist")) {
                    String urlServerPath;
                    String strUsername = "";
                    String strPassword = "";

                    String fileVersion = Utility.getFileVersionFromSharelistTable(
                            oActivity, filename, referencefolder);

                    try {
                        if (isFromSharedByMe) {

                            String servername = settings.getString(
                                    "servername", "");
                            String idrive_sync_server_address = settings
                                    .getString("idrive_sync_server_address",
                                            "");
                            String shareServer = settings.getString(
                                    "shareevsserver", "");
                            String strEncPass = settings.getString("encpassword", "");

                            // Shared by me: a share server equal to the sync server means the file
                            // belongs to the sync account, so sync credentials are used.
                            if (shareServer.equalsIgnoreCase(idrive_sync_server_address)) {
                                strUsername = settings.getString("idrivesync_username", "");
                                strPassword = settings.getString("idrivesync_password", "");
                                if (ext.equals("gif") || ext.equals("GIF")) {
                                    isGif = true;
                                    urlServerPath = "https://"
                                            + shareServer
                                            + "/sc/evs/downloadFile?"
                                            + "uid="
                                            + URLEncoder.encode(strUsername, "UTF-8")
                                            + "&"
                                            + "pwd="
                                            + URLEncoder.encode(strPassword, "UTF-8")
                                            + "&"
                                            + "p="
                                            + URLEncoder.encode(referenceFolder, "UTF-8")
                                            + "&"
                                            + "version="
                                            + fileVersion + "&" + "pvtkey="
                                            + URLEncoder.encode(strEncPass, "UTF-8");
                                } else {
                                    urlServerPath = "https://"
                                            + shareServer
                                            + "/sc/evs/getThumbnail?"
                                            + "uid="
                                            + URLEncoder.encode(strUsername, "UTF-8")
                                            + "&"
                                            + "pwd="
                                            + URLEncoder.encode(strPassword, "UTF-8")
                                            + "&"
                                            + "p="
                                            + URLEncoder.encode(referenceFolder, "UTF-8")
                                            + "&" + "thumbnail_type=I" + "&"
                                            + "version="
                                            + fileVersion
                                            + "&" + "pvtkey="
                                            + URLEncoder.encode(strEncPass, "UTF-8");
                                }
                            } else {
                                if (ext.equals("gif") || ext.equals("GIF"))
                                    isGif = true;
                                strUsername = settings.getString("username",
                                        "");
                                strPassword = settings.getString("password",
                                        "");
                                // Dedup main-account files use the dedup form of the path plus the
                                // device id parameter.
                                if (Utility.isDedubServer(mContext).equalsIgnoreCase("yes") && !isFromSync.equalsIgnoreCase("1")) {
                                    String mysCloudPath = Utility.getFilePathforDedupUsers(referenceFolder);
                                    if (ext.equals("gif") || ext.equals("GIF")) {
                                        urlServerPath = "https://" + servername + "/sc/evs/downloadFile?" + "uid=" + URLEncoder.encode(strUsername, "UTF-8") + "&" + "pwd=" + URLEncoder.encode(strPassword, "UTF-8") + "&" + "p=" + URLEncoder.encode(mysCloudPath, "UTF-8") + "&" + "version="
                                                + fileVersion + "&" + "pvtkey=" + URLEncoder.encode(strEncPass, "UTF-8") + "&device_id=" + URLEncoder.encode(deviceServerID, "UTF-8");

                                    } else {
                                        urlServerPath = "https://" + servername + "/sc/evs/getThumbnail?" + "uid=" + URLEncoder.encode(strUsername, "UTF-8") + "&" + "pwd=" + URLEncoder.encode(strPassword, "UTF-8") + "&" + "p=" + URLEncoder.encode(mysCloudPath, "UTF-8") + "&" + "thumbnail_type=I" + "&" + "version="
                                                + fileVersion + "&" + "pvtkey=" + URLEncoder.encode(strEncPass, "UTF-8") + "&device_id=" + URLEncoder.encode(deviceServerID, "UTF-8");
                                    }

                                } else {
                                    if (ext.equals("gif") || ext.equals("GIF")) {
                                        urlServerPath = "https://"
                                                + servername
                                                + "/sc/evs/downloadFile?"
                                                + "uid="
                                                + URLEncoder.encode(strUsername, "UTF-8")
                                                + "&"
                                                + "pwd="
                                                + URLEncoder.encode(strPassword, "UTF-8")
                                                + "&"
                                                + "p="
                                                + URLEncoder.encode(referenceFolder, "UTF-8")
                                                + "&"
                                                + "version="
                                                + fileVersion + "&" + "pvtkey="
                                                + URLEncoder.encode(strEncPass, "UTF-8");
                                    } else {
                                        urlServerPath = "https://"
                                                + servername
                                                + "/sc/evs/getThumbnail?"
                                                + "uid="
                                                + URLEncoder.encode(strUsername, "UTF-8")
                                                + "&"
                                                + "pwd="
                                                + URLEncoder.encode(strPassword, "UTF-8")
                                                + "&"
                                                + "p="
                                                + URLEncoder.encode(referenceFolder, "UTF-8")
                                                + "&" + "thumbnail_type=I" + "&"
                                                + "version="
                                                + fileVersion
                                                + "&" + "pvtkey="
                                                + URLEncoder.encode(strEncPass, "UTF-8");
                                    }
                                }

                            }
                        } else {


                            // Shared with me: no uid or pwd is sent, only path, version and, when
                            // the row has one, its device id.
                            String shareServer = settings.getString("shareevsserver", "");
                            String encPassword = settings.getString("encpassword", "");
                            String deviceIdByServer = getCursor().getString(getCursor().getColumnIndex("device_id_byserver"));

                            if (deviceIdByServer != null && !deviceIdByServer.isEmpty()) {

                                if (ext.equals("gif") || ext.equals("GIF")) {
                                    isGif = true;

                                    urlServerPath = "https://" + shareServer + "/sc/evs/downloadFile?" + "p=" + URLEncoder.encode(referenceFolder, "UTF-8") + "&" + "version=" + fileVersion + "&device_id=" + deviceIdByServer;
                                } else {

                                    urlServerPath = "https://" + shareServer + "/sc/evs/getThumbnail?" + "p=" + URLEncoder.encode(referenceFolder, "UTF-8") + "&" + "thumbnail_type=I" + "&" + "version=" + fileVersion + "&device_id=" + deviceIdByServer;
                                }
                            } else {
                                if (ext.equals("gif") || ext.equals("GIF")) {
                                    isGif = true;

                                    urlServerPath = "https://" + shareServer + "/sc/evs/downloadFile?" + "p=" + URLEncoder.encode(referenceFolder, "UTF-8") + "&" + "version=" + fileVersion;
                                } else {

                                    urlServerPath = "https://" + shareServer + "/sc/evs/getThumbnail?" + "p=" + URLEncoder.encode(referenceFolder, "UTF-8") + "&" + "thumbnail_type=I" + "&" + "version=" + fileVersion;
                                }
                            }
                            // The pvtkey parameter is added when a private key is stored; its
                            // value is the decrypted key from the field.
                            if (!encPassword.equals("")) {
                                urlServerPath += ("&" + "pvtkey=");
                                urlServerPath += URLEncoder.encode(strEncPass, "UTF-8");
                            }
                        }
                        Utility.loadImage(oActivity, imageView, urlServerPath, isGif, gifIcon, progressBar, isVideo);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (Utility.isOnline(mContext)) {
                    String serverPath;
                    if (ext.equals("gif") || ext.equals("GIF")) {
                        isGif = true;
                        serverPath = getServerDownloadURL(referenceFolder,
                                filename, isFromSync, deviceServerID);
                    } else {
                        serverPath = getServerURL(referenceFolder, filename,
                                isFromSync, deviceServerID);
                    }
                    Utility.loadImage(getActivity(), imageView, serverPath, isGif, gifIcon,
                            progressBar, isVideo);
                } else if (category.equalsIgnoreCase("offline")) {
                    File filefolderpath = Environment.getExternalStorageDirectory();
                    String finalFilePath;
                    // Local path is the external storage root, then
                    // Android/data/<package>/Offline/[Sync/]files/temp, then the full file path,
                    // "/" and the name. "a.jpg" in "/Photos" becomes
                    // .../Offline/files/temp/Photos/a.jpg/a.jpg.
                    if (isFromSync.equalsIgnoreCase("1")) {
                        finalFilePath = filefolderpath.getAbsolutePath()
                                + "/Android/data/"
                                + mContext.getPackageName()
                                + "/Offline/Sync/files/" + "temp"
                                + referenceFolder + "/" + filename;
                    } else {
                        finalFilePath = filefolderpath.getAbsolutePath()
                                + "/Android/data/"
                                + mContext.getPackageName()
                                + "/Offline/files/" + "temp"
                                + referenceFolder + "/" + filename;
                    }


                    File f = new File(finalFilePath);

                    Uri myUri = Uri.fromFile(f);
                    try {
                        if (f.exists()) {
                            Utility.loadImageOffline(
                                    getActivity(), imageView,
                                    myUri, isGif, gifIcon, progressBar);
                        } else {
                            String serverPath;
                            if (ext.equals("gif") || ext.equals("GIF")) {
                                isGif = true;
                                serverPath = getServerDownloadURL(referenceFolder,
                                        filename, isFromSync, deviceServerID);

                            } else {
                                serverPath = getServerURL(referenceFolder,
                                        filename, isFromSync, deviceServerID);

                            }
                            Utility.loadImage(getActivity(), imageView, serverPath, isGif, gifIcon, progressBar, isVideo);
                        }

                    } catch (Exception e) {
                    }

                } else {
                    String serverPath;
                    if (ext.equals("gif") || ext.equals("GIF")) {
                        isGif = true;
                        serverPath = getServerDownloadURL(referenceFolder,
                                filename, isFromSync, deviceServerID);

                    } else {
                        serverPath = getServerURL(referenceFolder, filename,
                                isFromSync, deviceServerID);

                    }
                    Utility.loadImage(getActivity(), imageView, serverPath, isGif, gifIcon, progressBar, isVideo);

                }
            } else {
                imageView.setImageResource(Utility
                        .getDrawableIDLargeIcon(ext));
            }

            container.addView(itemView, 0);

            // The video badge is visible only for video names, so vdoIcon clicks only come from
            // video pages.
            if (Utility.willThumbFormForVideo(filename)) {
                vdoIcon.setVisibility(View.VISIBLE);
            }

            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (View) object;
        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged destroy and recreate all live pages. That
         * reload is needed because the cursor behind them may have been replaced.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * Returning null and ignoring restoreState means no adapter state survives recreation; the
         * position is rebuilt from the loader instead.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {

        }
    }

    /**
     * Dispatches toolbar and video-badge clicks by view id. Storage actions (save for
     * shared-with-me, export) share the same steps: collect missing storage permissions, maybe
     * show the open-settings dialog, request them and leave a pending flag. With nothing missing,
     * the flag is cleared and the action runs at once.
     */
    @Override
    public void onClick(View view) {
        ArrayList<String> permissionsList = new ArrayList<String>();
        switch (view.getId()) {
            // Video badge: a readable local copy opens directly (offline store for the offline
            // category, cache otherwise). Otherwise a stream token is requested, through the share
            // task for share lists; the token result arrives in streamingFile or
            // streamingShareFile.
            case R.id.vdoIcon: {
                String strFileNamex = "";
                String syncThumb = isSyncThumbnail();
                Cursor cursor = moveCursorToPosition();
                strFileNamex = cursor.getString(cursor.getColumnIndex("filename"));
                String strSelectedDrivePathX = cursor.getString(cursor.getColumnIndex("referencefolder"));
                String strFileVersionX = cursor.getString(cursor.getColumnIndex("version"));
                String deviceServerID = "";
                if (Utility.isDedubServer(mContext).equalsIgnoreCase("yes") && !isFromSync.equalsIgnoreCase("1")) {
                    deviceServerID = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                }

                boolean isVideo = Utility.willThumbFormForVideo(strFileNamex);
                if (isVideo) {
                    if (category.startsWith("offline")) {
                        File file = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePathX, strFileNamex, syncThumb);
                        if (file != null && file.exists() && file.canRead()) {
                            openAudioVideoFile(file.getAbsolutePath(), strFileNamex);
                        } else {
                            Toast.makeText(oActivity, R.string.OFFLINE_DOWNLOAD_MSG, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        File file = Utility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePathX, strFileNamex);
                        if (file != null && file.exists() && file.canRead()) {
                            openFile(strFileNamex, strSelectedDrivePathX, strFileVersionX, "", syncThumb, deviceServerID);
                        } else {
                            if (category != null && category.equalsIgnoreCase("sharelist")) {
                                getStreamTokenShareTask = new GetStreamTokenShareTask(getActivity().getApplicationContext(), this,
                                        isFromSharedByMe, deviceServerID);
                                String shareFullFilePath = strSelectedDrivePathX;
                                if (!shareFullFilePath.endsWith("/"))
                                    shareFullFilePath += "/";
                                shareFullFilePath += strFileNamex;
                                getStreamTokenShareTask.execute(shareFullFilePath, "video", "y");

                            } else {
                                getTokenTask = new GetStreamTokenTask(getActivity().getApplicationContext(), this, syncThumb, deviceServerID);
                                String fullFilePath = strSelectedDrivePathX;
                                if (!fullFilePath.endsWith("/"))
                                    fullFilePath += "/";
                                fullFilePath += strFileNamex;
                                getTokenTask.execute(fullFilePath, "video", "y");
                            }
                        }
                    }
                }

                break;
            }

            case R.id.id_delete:
                try {
                    delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_save:
                try {
                    // Share lists need special handling only for files shared with me, which use
                    // the storage dialog 5 after permission; files shared by me go through
                    // callSave like any other save.
                    if (this.category.equalsIgnoreCase("sharelist")) {
                        if (isFromSharedByMe) {
                            callSave();
                        } else {
                            isCalledSaveForShareWithMe = true;
                            if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }

                            if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            }

                            if (Build.VERSION.SDK_INT >= 23) {
                                showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }

                            if (permissionsList.size() > 0) {
                                String[] permissions = new String[permissionsList.size()];
                                for (int i = 0; i < permissionsList.size(); i++) {
                                    permissions[i] = permissionsList.get(i);
                                }

                                // Shown when the rationale is suppressed and an earlier denial was
                                // recorded; the request is still issued after it.
                                if (!showRationale && neverAskAgainList != null && !neverAskAgainList.isEmpty()) {
                                    callNeverAskAgainDialog();
                                }

                                if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, permissions)) {
                                    requestPermissions(permissions, pagerFragmentNew);
                                } else {
                                    requestPermissions(permissions, pagerFragmentNew);
                                }
                            } else {
                                isCalledSaveForShareWithMe = false;
                                showDialog(5);
                            }
                        }
                    } else {
                        callSave();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_share:
                // Share goes to the collaborator screen. The static share list is reset and given
                // only this file, and isFromSync tells that screen which account owns it. Its
                // result is handled in onActivityResult.
                if (Utility.isOnline(oActivity)) {
                    try {
                        Cursor cursor2 = moveCursorToPosition();
                        String synctemp = isSyncThumbnail();
                        String strFileName = cursor2.getString(cursor2.getColumnIndex("filename"));
                        String strSelectedDrivePath = cursor2.getString(cursor2.getColumnIndex("referencefolder"));
                        String strFileVersion = cursor2.getString(cursor2.getColumnIndex("version"));
                        String deviceServerID = "";

                        // Device id is read whenever the file is not a sync file, without the
                        // dedup check used elsewhere.
                        if (synctemp.equalsIgnoreCase("0")) {
                            deviceServerID = cursor2.getString(cursor2.getColumnIndex("device_id_byserver"));
                        }

                        String completePath = "";
                        if (strSelectedDrivePath.endsWith("/")) {
                            completePath = strSelectedDrivePath + strFileName;
                        } else {
                            completePath = strSelectedDrivePath + "/"
                                    + strFileName;
                        }

                        ArrayListContainer.setFilesForShare(null);
                        ArrayListContainer.getFilesForShare().add(new ShareInfo(completePath, "file", strFileName, "Y", strFileVersion, synctemp, deviceServerID));
                        Intent intent = new Intent(
                                getActivity().getApplicationContext(),
                                ShareAddCollaboratorsActivity.class);
                        if (synctemp.equals("1")) {
                            intent.putExtra("isFromSync", true);
                        } else {
                            intent.putExtra("isFromSync", false);
                        }

                        startActivityForResult(
                                intent,
                                331);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            // Export needs storage permission because the file is downloaded before it is handed
            // to the chosen app.
            case R.id.id_export:
                try {
                    isExportCalledForPermission = true;
                    if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }

                    if (Build.VERSION.SDK_INT >= 23) {
                        showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionsList.size() > 0) {
                        String[] permissions = new String[permissionsList.size()];
                        for (int i = 0; i < permissionsList.size(); i++) {
                            permissions[i] = permissionsList.get(i);
                        }

                        if (!showRationale && neverAskAgainList != null && !neverAskAgainList.isEmpty()) {
                            callNeverAskAgainDialog();
                        }

                        if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, permissions)) {
                            requestPermissions(permissions, pagerFragmentNew);
                        } else {
                            requestPermissions(permissions, pagerFragmentNew);
                        }
                    } else {
                        isExportCalledForPermission = false;
                        export();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_thumbnail:
                try {
                    // The thumbnail grid is shown by the host for this category, and only while
                    // online.
                    if (Utility.isOnline(oActivity)) {
                        oLaunchThumbnailFragment.launchThumbnailFragment(category);
                    } else {
                        Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_open:
                try {
                    open();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_hide_fragment:
                if (Utility.isOnline(oActivity)) {
                    // The host reports the new panel state; true shows the right arrow, false the
                    // left.
                    if (oSetHideFragment.hideFragmentfrom_thumb()) {
                        hidefragmentButton
                                .setImageResource(R.drawable.tap_btn_right_arrow);
                    } else {
                        hidefragmentButton
                                .setImageResource(R.drawable.tap_btn_left_arrow);
                    }
                } else {
                    Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.id_offline_icon:
                try {
                    toggleOffline(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Flips whether the current file is kept offline. The offline category is treated as value "1"
     * without a lookup. "0" adds the row (with its star value) to the offline table and queues its
     * download. "1" removes it and cancels the download notification when nothing is left to
     * fetch. Any other value changes no table, only refreshes.
     */
    public void toggleOffline(View view) {
        String strFileName = "";
        String strSelectedDrivePath = "";
        String starredval = "";
        String deviceServerID = "";
        if (Utility.isOnline(oActivity)) {
            Cursor cursor = moveCursorToPosition();
            strFileName = cursor.getString(cursor
                    .getColumnIndex("filename"));
            strSelectedDrivePath = cursor
                    .getString(cursor
                            .getColumnIndex("referencefolder"));
            if (Utility.isDedubServer(mContext).equalsIgnoreCase("yes") && !isFromSync.equalsIgnoreCase("1")) {
                deviceServerID = cursor.getString(cursor
                        .getColumnIndex("device_id_byserver"));
            }
            String offline_val = "";
            if (category.startsWith("offline")) {
                offline_val = "1";

            } else {
                offline_val = OfflineUtility.getOfflineValFromOfflineTable(
                        getActivity().getApplicationContext(), strFileName,
                        strSelectedDrivePath, isFromSync);
            }


            if (offline_val.equalsIgnoreCase("0")) {
                offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);

                // All three branches build the same map from the current row.
                HashMap map = null;
                if (category.equalsIgnoreCase("search")) {
                    map = getFileDetailsFromCursor(getCursor());
                } else if (category.equalsIgnoreCase("shortcut")) {
                    map = getFileDetailsFromCursor(getCursor());
                } else {
                    map = getFileDetailsFromCursor(getCursor());
                }
                starredval = Utility.getStarredValFromFileTable(strFileName,
                        strSelectedDrivePath,

                        getActivity().getApplicationContext(), isFromSync);
                boolean is_add_success = oOfflineUtility
                        .addToOffine(getActivity().getApplicationContext(),
                                map, starredval, isFromSync);
                // The download is queued only if the row was added: sync files go without a device
                // id, other files with the dedup device id, which is empty on non-dedup servers.
                if (is_add_success) {
                    if (isFromSync.equalsIgnoreCase("1")) {
                        mOfflineService.addTasksWithpath(getActivity().getApplicationContext(), strSelectedDrivePath, strFileName, true, "");
                    } else {
                        mOfflineService.addTasksWithpath(getActivity().getApplicationContext(), strSelectedDrivePath, strFileName, false, deviceServerID);
                    }
                }

            } else if (offline_val.equals("1")) {
                offline_button.setImageResource(R.drawable.offline_menu_icon);
                oOfflineUtility.removeFileFromOfflineDownload(getActivity(),
                        strFileName, strSelectedDrivePath, isFromSync);
                int total_count = OfflineUtility
                        .getTotalFilesForDownload(getActivity());
                // With no files left to download, the notification with that fixed id is
                // cancelled.
                if (total_count <= 0) {

                    Utility.cancelNotificationswithId(getActivity(), 92345679);

                }
            }

            if (isDualPane && !category.startsWith("offline")) {
                updatelistInterface.updateListAdapter();
                if (myPagerAdapter != null) {
                    myPagerAdapter.notifyDataSetChanged();
                }
            }

            // Restarting the loader reflects the change; in the offline category a removed file
            // drops out and the page clamps in onLoadFinished.
            myPagerAdapter.notifyDataSetChanged();
            getActivity().getSupportLoaderManager().restartLoader(
                    PAGERFRAGMENT_LOADER_ID, null, this);

        } else {
            Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flips the star (isshortcut) flag of the current file, locally first and then on the server
     * through UpdateStarTask. Shortcut rows are starred by definition, so their current value is
     * taken as "1". Local tables are not rolled back if the server call fails.
     */
    public void toggleStar(View view) {
        String strFileName = "";
        String strSelectedDrivePath = "";
        String starval = "";
        String deviceServerID = "";
        if (Utility.isOnline(oActivity)) {
            String[] itemPath = new String[1];
            Cursor cursor = moveCursorToPosition();
            strFileName = cursor.getString(cursor
                    .getColumnIndex("filename"));
            strSelectedDrivePath = cursor
                    .getString(cursor
                            .getColumnIndex("referencefolder"));
            if (Utility.isDedubServer(mContext).equalsIgnoreCase("yes") && !isFromSync.equalsIgnoreCase("1")) {
                deviceServerID = cursor.getString(cursor
                        .getColumnIndex("device_id_byserver"));
            }
            if (category.equalsIgnoreCase("shortcut")) {
                starval = "1";
            } else {
                starval = cursor
                        .getString(cursor
                                .getColumnIndex("isshortcut"));
            }
            // 0-2: credentials and server, 3: private key, 4: unused, 5: new star value, 6: file name
            String[] request = new String[7];
            // Unstarred to starred: search, file, favourite and offline tables get the new value
            // before the server call runs. The offline update runs unless isFromSync is empty.
            if (starval.equalsIgnoreCase("0")) {
                String strstarvalue = "1";
                request[5] = strstarvalue;
                Utility.updatesearchdbForStar(strstarvalue, strFileName,
                        strSelectedDrivePath, getActivity()
                                .getApplicationContext());
                Utility.updatedbForStar(strstarvalue, strFileName,
                        strSelectedDrivePath, getActivity()
                                .getApplicationContext(), isFromSync);

                Utility.removefavdbForStar(strstarvalue, strFileName,
                        strSelectedDrivePath, getActivity()
                                .getApplicationContext(), isFromSync);

                ContentValues cv = new ContentValues();
                cv.put("isshortcut", "1");
                if (!"".endsWith(isFromSync)) {
                    OfflineUtility.updateOfflinedbForStar(getActivity()
                                    .getApplicationContext(), strFileName,
                            strSelectedDrivePath, isFromSync, cv);
                }

            } else if (starval.equals("1")) {
                String strstarvalue = "0";
                request[5] = strstarvalue;
                Utility.updatesearchdbForStar(strstarvalue, strFileName,
                        strSelectedDrivePath, getActivity()
                                .getApplicationContext());
                Utility.updatedbForStar(strstarvalue, strFileName,
                        strSelectedDrivePath, getActivity()
                                .getApplicationContext(), isFromSync);

                Utility.removefavdbForStar(strstarvalue, strFileName,
                        strSelectedDrivePath, getActivity()
                                .getApplicationContext(), isFromSync);

                ContentValues cv = new ContentValues();
                cv.put("isshortcut", "0");
                if (!"".endsWith(isFromSync)) {

                    OfflineUtility.updateOfflinedbForStar(getActivity()
                                    .getApplicationContext(), strFileName,
                            strSelectedDrivePath, isFromSync, cv);
                }

            }

            // Credentials start as the main account and are replaced with the sync account's for
            // sync files; the private key is decrypted only when non-empty.
            request[0] = settings.getString("username", null);
            request[1] = settings.getString("password", null);
            request[2] = settings.getString("servername", null);
            String strEncPassx = settings.getString("encpassword", "");
            if (strEncPassx == null) {
                strEncPassx = "";
            }
            if (strEncPassx != null && !strEncPassx.equalsIgnoreCase("")) {
                strEncPassx = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPassx);
            }

            String path = "";
            if (strSelectedDrivePath.endsWith("/")) {
                path = strSelectedDrivePath + strFileName;
            } else {
                path = strSelectedDrivePath + "/" + strFileName;
            }

            if (isFromSync.equals("1")) {
                request[2] = settings.getString("idrive_sync_server_address", "");
                request[0] = settings.getString("idrivesync_username", "");
                request[1] = settings.getString("idrivesync_password", "");
            } else {
                strServerName = settings.getString("servername", "");
            }
            request[3] = strEncPassx;
            request[4] = "";
            request[6] = strFileName;
            itemPath[0] = path;

            // Sync files go without a device id; others carry the dedup device id, empty on
            // non-dedup servers.
            if (isFromSync.equals("1")) {
                UpdateStarTask task = new UpdateStarTask(updateStarCallback,
                        getActivity().getApplicationContext(), isFromSync, "");
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request, itemPath);
            } else {
                UpdateStarTask task = new UpdateStarTask(updateStarCallback,
                        getActivity().getApplicationContext(), "0", deviceServerID);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request, itemPath);
            }

            if (isDualPane && !category.equalsIgnoreCase("shortcut") && !category.startsWith("offline")) {
                updatelistInterface.updateListAdapter();
            }
            myPagerAdapter.notifyDataSetChanged();
            getActivity().getSupportLoaderManager().restartLoader(PAGERFRAGMENT_LOADER_ID, null, this);

        } else {
            Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A success changes nothing more. A failure only refreshes the pager and, in dual pane, the
     * host list with "star"; the local star change stays.
     */
    UpdateStarInterface updateStarCallback = new UpdateStarInterface() {

        @Override
        public void onSuccess(String params, String[] m_path) {
        }

        @Override
        public void onFailure(String errorXml, String[] m_path) {
            myPagerAdapter.notifyDataSetChanged();
            if (isDualPane) {
                oUpdateListView.updateListview("star");
            }
        }

    };

    /**
     * Delete an file
     **/
    private void delete() {

        // Deletion asks for confirmation through dialog 0 rather than deleting here.
        if (Utility.isOnline(oActivity)) {
            showDialog(0);
        } else {
            Toast.makeText(oActivity.getApplicationContext(), Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Save an file to SDCard
     **/
    public void save() {

        // Chooses where a save goes, then calls showSDCardDialog to start it. With no stored
        // download path and a mounted secondary storage, API 19 and up save straight away and
        // older versions first ask which storage to use. If secondary storage is missing or
        // throws, spath stays empty.
        String spath = "", storageState;

        if (Utility.isOnline(oActivity)) {
            Context context = mContext;
            SharedPreferences prefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
            if (prefs.getString("downloadpath", null) == null) {
                try {

                    Environment2.updateDevices();
                    storageState = Environment2.getSecondaryExternalStorageState();
                    if (storageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                        spath = Environment2.getSecondaryExternalStorageDirectory()
                                .getAbsolutePath();

                } catch (NoSecondaryStorageException e) {
                    e.printStackTrace();
                }

                if (!spath.equals("")) {

                    if (Build.VERSION.SDK_INT >= 19) {
                        showSDCardDialog();
                    } else {
                        promptSDCardDilog();
                    }
                } else {
                    showSDCardDialog();

                }
            } else {

                try {

                    Environment2.updateDevices();
                    storageState = Environment2.getSecondaryExternalStorageState();
                    if (storageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                        spath = Environment2.getSecondaryExternalStorageDirectory()
                                .getAbsolutePath();

                } catch (NoSecondaryStorageException e) {
                    e.printStackTrace();
                }
                // A stored path with no secondary storage now is reset to null, so the next save
                // starts from the no-path branch again.
                if (spath.equals("")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("downloadpath", null);
                    editor.commit();
                }
                showSDCardDialog();

            }
        } else {
            Context mContext = this.mContext;
            Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks the save as pending before asking for permission, so a grant in
     * onRequestPermissionsResult calls save.
     */
    public void callSave() {

        isCalledSave = true;
        ArrayList<String> permissionsList = new ArrayList<String>();
        if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT >= 23) {
            showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionsList.size() > 0) {
            String[] permissions = new String[permissionsList.size()];
            for (int i = 0; i < permissionsList.size(); i++) {
                permissions[i] = permissionsList.get(i);
            }

            if (!showRationale && neverAskAgainList != null && !neverAskAgainList.isEmpty()) {
                callNeverAskAgainDialog();
            }

            if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, permissions)) {
                requestPermissions(permissions, pagerFragmentNew);
            } else {
                requestPermissions(permissions, pagerFragmentNew);
            }
        } else {
            isCalledSave = false;
            save();
        }
    }

    /**
     * Opens the current file. Outside the offline category every file takes the Streaming path,
     * which handles audio and video. In the offline category, non-audio files go to openFile and
     * audio plays from the local copy.
     */
    private void open() {
        String syncThumb = isSyncThumbnail();
        String strFileNamex = "";
        String strSelectedDrivePathx = "";
        String strFileVersionx = "";


        Cursor cursor = moveCursorToPosition();
        strFileNamex = cursor.getString(cursor
                .getColumnIndex("filename"));
        strSelectedDrivePathx = cursor
                .getString(cursor
                        .getColumnIndex("referencefolder"));
        strFileVersionx = cursor.getString(cursor
                .getColumnIndex("version"));
        String deviceServerIDx = "";
        if (Utility.isDedubServer(mContext).equalsIgnoreCase("yes") && !isFromSync.equalsIgnoreCase("1")) {
            deviceServerIDx = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
        }

        boolean isAudio = true;
        // isAudio is false only when the shown file's MIME type lacks "audio" and the category is
        // offline; the MIME test uses strFileName, the name of the page shown.
        if (Utility.getMimeTypeFromExtension(strFileName).indexOf("audio") == -1
                && category.startsWith("offline"))
            isAudio = false;
        if (isAudio) {

            if (category.startsWith("offline")) {
                File file = oOfflineUtility.doesFileExist(getActivity()
                        .getApplicationContext(), strSelectedDrivePathx,
                        strFileNamex, syncThumb);

                if (file != null && file.exists() && file.canRead()) {
                    openAudioVideoFile(file.getAbsolutePath(), strFileNamex);
                } else {
                    Toast.makeText(oActivity, R.string.OFFLINE_DOWNLOAD_MSG,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (Utility.isOnline(oActivity)) {
                    Streaming(strFileNamex, strSelectedDrivePathx,
                            strFileVersionx, "", syncThumb, deviceServerIDx);

                } else {
                    Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                }

            }
        } else {
            if (category.startsWith("offline")) {
                openFile(strFileNamex, strSelectedDrivePathx, strFileVersionx, "", syncThumb, deviceServerIDx);

            } else {
                if (Utility.isOnline(oActivity)) {
                    if (strFileVersionx.equals("1") || strFileVersionx.equals("0") || strFileVersionx.equals(""))
                        openFile(strFileNamex, strSelectedDrivePathx, strFileVersionx, "", syncThumb, deviceServerIDx);
                    else if (category.startsWith("sharelist")) {
                        openFile(strFileNamex, strSelectedDrivePathx, strFileVersionx, "", syncThumb, deviceServerIDx);
                    }


                } else {
                    Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Showing audio video based on online or offline
     */
    private void Streaming(String strFileNamex, String strSelectedDrivePathx, String strFileVersionx, String strFileLMDx, String syncThumb, String deviceServerIDx) {

        if (Utility.getMimeTypeFromExtension(strFileNamex).indexOf("audio") != -1) {

            if (category.startsWith("offline")) {

                toBeDisplayed = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePathx,
                        strFileNamex, syncThumb);
            } else {
                toBeDisplayed = Utility
                        .doesFileExist(getActivity().getApplicationContext(),
                                strSelectedDrivePathx, strFileNamex);
            }

            if ((toBeDisplayed != null) && toBeDisplayed.exists()
                    && toBeDisplayed.canRead()) {
                if (category.startsWith("offline")) {
                    versionTask = new CheckVersionTask(getActivity()
                            .getApplicationContext(), this, syncThumb);
                } else {
                    versionTask = new CheckVersionTask(getActivity()
                            .getApplicationContext(), this, syncThumb);
                }

                String url = strSelectedDrivePathx;

                versionTask.execute(strFileVersionx, url, strFileNamex);
            } else {

                if (category != null && category.equalsIgnoreCase("sharelist")) {
                    String shareFullFilePath = strSelectedDrivePathx;
                    if (!shareFullFilePath.endsWith("/"))
                        shareFullFilePath += "/";
                    shareFullFilePath += strFileNamex;

                    getStreamTokenShareTask = new GetStreamTokenShareTask(
                            getActivity()
                                    .getApplicationContext(), this,
                            isFromSharedByMe, deviceServerIDx);
                    getStreamTokenShareTask.execute(shareFullFilePath,
                            "audio", "N");
                } else {

                    // The non-share audio request uses strFilePath from the launch arguments as
                    // the path.
                    getTokenTask = new GetStreamTokenTask(getActivity()
                            .getApplicationContext(), this, syncThumb, deviceServerIDx);
                    getTokenTask.execute(strFilePath, "audio", "N");
                }
            }
        } else if (Utility.willThumbFormForVideo(strFileNamex)) {
            File f = Utility.doesFileExist(getActivity().getApplicationContext(),
                    strSelectedDrivePathx, strFileNamex);
            if (f != null && f.exists() && f.canRead()) {
                openFile(strFileNamex, strSelectedDrivePathx, strFileVersionx, "", syncThumb, deviceServerIDx);
            } else {
                if (category != null && category.equalsIgnoreCase("sharelist")) {
                    getStreamTokenShareTask = new GetStreamTokenShareTask(getActivity().getApplicationContext(), this, isFromSharedByMe, deviceServerIDx);
                    String fullFilePath1 = strSelectedDrivePathx;
                    if (!fullFilePath1.endsWith("/"))
                        fullFilePath1 += "/";
                    fullFilePath1 += strFileNamex;
                    getStreamTokenShareTask.execute(fullFilePath1, "video", "y");

                } else {
                    getTokenTask = new GetStreamTokenTask(getActivity().getApplicationContext(), this, syncThumb, deviceServerIDx);
                    String fullFilePath = strSelectedDrivePathx;
                    if (!fullFilePath.endsWith("/"))
                        fullFilePath += "/";
                    fullFilePath += strFileNamex;
                    getTokenTask.execute(fullFilePath, "video", "y");
                }
            }
        }
    }

    /**
     * Showing audio video based on offline
     */
    public void openAudioVideoFile(String path, String name) {
        Intent intent;
        String ext = name.substring(name.lastIndexOf(".") + 1);
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                ext.toLowerCase(Locale.getDefault()));

        if (Utility.getMimeTypeFromExtension(name).indexOf("audio") != -1) {

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(path)), "audio/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Without the read grant, the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(path)), "video/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            PackageManager manager = getActivity().getPackageManager();
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (infos.size() > 0) {
                startActivity(intent);
            } else {
                Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                        Toast.LENGTH_SHORT).show();
            }

        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Asks for storage permissions before opening the file; the request is
     * remembered so that it can be resumed once the permissions are granted.
     */
    public void openFile(String filename, String path, String version, String lastModifiedDate, String syncThumb, String deviceServerID) {
        isCalledOpenFile = true;

        ArrayList<String> permissionsList = new ArrayList<String>();
        this.strFileName_permission = filename;
        this.strSelectedDrivePath_permission = path;
        this.fileVersion_permission = version;
        this.lmd_permission = lastModifiedDate;
        this.isSyncThumb_permission = syncThumb;
        this.deviceServerID_permission = deviceServerID;

        if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT >= 23) {
            showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionsList.size() > 0) {
            String[] permissions = new String[permissionsList.size()];
            for (int i = 0; i < permissionsList.size(); i++) {
                permissions[i] = permissionsList.get(i);
            }

            if (!showRationale && neverAskAgainList != null && !neverAskAgainList.isEmpty()) {
                callNeverAskAgainDialog();
            }

            if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, permissions)) {
                requestPermissions(permissions, pagerFragmentNew);
            } else {
                requestPermissions(permissions, pagerFragmentNew);
            }
        } else {
            // Nothing missing: the flag is cleared at once and the file opens without waiting on a
            // callback.
            isCalledOpenFile = false;
            callOpenFile(filename, path, version, lastModifiedDate, syncThumb, deviceServerID);
        }
    }

    public void export() {

        if (Utility.isOnline(oActivity)) {
            Cursor cursor = moveCursorToPosition();

            String fileName = cursor.getString(cursor
                    .getColumnIndex("filename"));
            isExportCalled = true;
            String mimeType = Utility.getMimeTypeFromExtension(fileName);

            if (mimeType == null || mimeType.equalsIgnoreCase("")) {
                if (Utility.willThumbFormForPhoto(fileName)) {
                    mimeType = "image/*";
                } else if (Utility.willThumbFormForVideo(fileName)) {
                    mimeType = "video/*";
                }
            }

            exportFile(mimeType);
        } else {
            Toast.makeText(oActivity.getApplicationContext(), Utility.getNoInternetErrorMessage(mContext),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens a file, downloading it first when needed. When checkVersionForDownload is true, an
     * existing local copy opens and a missing one is downloaded; when false the file is always
     * downloaded, except in the offline category. With no network only the offline category can
     * open its local copy. Download results arrive in onDownloadTaskCompleted.
     */
    public void callOpenFile(String filename, String path, String version, String lastModifiedDate, String syncThumb, String deviceServerID) {

        if (Utility.isOnline(getActivity().getApplicationContext())) {
            if (Utility.checkVersionForDownload(path, lastModifiedDate, filename, getActivity().getApplicationContext())) {

                File file;

                if (category.startsWith("offline")) {
                    file = oOfflineUtility.doesFileExist(getActivity()
                            .getApplicationContext(), path, filename, syncThumb);
                } else {
                    file = Utility.doesFileExist1(getActivity().getApplicationContext(), path, filename, syncThumb);
                }

                if (file != null) {
                    Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                    openFileIntent(file.getAbsolutePath(), filename, uri);
                } else {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    if (category.startsWith("offline")) {
                        // Offline downloads pass an empty last-modified date, other categories the
                        // row's date.
                        downloadTask = new DownloadTask(getActivity().getApplicationContext(), this, false, syncThumb, "", deviceServerID);
                    } else {
                        downloadTask = new DownloadTask(getActivity().getApplicationContext(), this, false, syncThumb, lastModifiedDate, deviceServerID);
                    }
                    // Remote path is folder plus name with one slash: "/Photos" and "a.jpg" give
                    // "/Photos/a.jpg".
                    if (path.endsWith("/"))
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename,
                                path + filename, version);
                    else
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename,
                                path + "/" + filename, version);

                }
            } else {
                if (progressBar != null) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                if (category.startsWith("offline")) {
                    if (progressBar != null) {
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                    File file = oOfflineUtility.doesFileExist(getActivity()
                            .getApplicationContext(), path, filename, syncThumb);
                    if (file != null) {
                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                        openFileIntent(file.getAbsolutePath(), filename, uri);
                    } else {
                        Utility.showToast(getActivity()
                                        .getApplicationContext(),
                                getResources().getString(
                                        R.string.OFFLINE_DOWNLOAD_MSG));
                    }
                } else {
                    // For share lists, whether the file was shared by me picks the boolean
                    // DownloadTask form; other categories pass the export sync flag.
                    if (category.equalsIgnoreCase("sharelist")) {
                        if (isFromSharedByMe) {
                            downloadTask = new DownloadTask(getActivity().getApplicationContext(), this, false, false, lastModifiedDate, deviceServerID);
                        } else {
                            downloadTask = new DownloadTask(getActivity().getApplicationContext(), this, false, true, lastModifiedDate, deviceServerID);
                        }
                    } else {
                        downloadTask = new DownloadTask(getActivity().getApplicationContext(), this, false, export_fromSync, lastModifiedDate, deviceServerID);
                    }
                    if (path.endsWith("/"))
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename,
                                path + filename, version);
                    else
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename,
                                path + "/" + filename, version);

                }
            }
        } else if (category.startsWith("offline")) {
            File file;
            if (category.startsWith("offline")) {
                file = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(), path, filename, syncThumb);
            } else {
                file = Utility.doesFileExist1(getActivity().getApplicationContext(), path, filename, syncThumb);
            }

            if (file != null) {
                Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                openFileIntent(file.getAbsolutePath(), filename, uri);
            } else {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.FILE_NOT_AVAIL_MSG));
            }

        } else {
            Utility.showToast(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(mContext));
        }
    }

    /**
     * Handles the result of every request from this fragment. It first computes the storage
     * permissions now held: both, minus those just asked, plus those just granted. Asking for
     * write and read with write denied leaves only read. Each storage permission not held and with
     * rationale suppressed goes into neverAskAgainList. Only a non-empty, fully granted result
     * resumes the first pending action; a denial leaves the flags set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        ArrayList<String> requestedPermissionsResult = new ArrayList<String>();

        for (int i = 0; i < storagePermissions.length; i++) {
            requestedPermissionsResult.add(storagePermissions[i]);
        }

        ArrayList<String> copyPermissions = new ArrayList<String>();

        for (int i = 0; i < permissions.length; i++) {
            copyPermissions.add(permissions[i]);
        }

        requestedPermissionsResult.removeAll(copyPermissions);

        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                requestedPermissionsResult.add(permissions[i]);
            }
        }

        for (int i = 0; i < storagePermissions.length; i++) {
            showRationale = shouldShowRequestPermissionRationale(storagePermissions[i]);

            if (!showRationale && !requestedPermissionsResult.contains(storagePermissions[i])) {
                neverAskAgainList.add(storagePermissions[i]);
            }
        }

        if (grantResults.length > 0 && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
            neverAskAgainList = null;
            if (isCalledSaveForShareWithMe) {
                isCalledSaveForShareWithMe = false;
                showDialog(5);
            } else if (isCalledSave) {
                isCalledSave = false;
                save();
            } else if (isExportCalledForPermission) {
                isExportCalledForPermission = false;
                export();
            } else if (isCalledOpenFile) {
                isCalledOpenFile = false;
                callOpenFile(strFileName_permission, strSelectedDrivePath_permission, fileVersion_permission, lmd_permission, isSyncThumb_permission, deviceServerID_permission);
            }
        }
    }

    /**
     * Opens a local file by its content URI in an outside viewer chosen by MIME type. It requires
     * mounted external media and a known type, and reports each failure with a toast.
     */
    private void openFileIntent(String filePath, String filename, Uri uri) {
        if (Utility.checkExternalMedia().equals(Environment.MEDIA_MOUNTED)) {
            String type = Utility.getMimeTypeFromExtension(filename);
            if (type == null) {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_VIEWER));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, type);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_VIEWER));
                } catch (Exception e) {
                    Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_VIEWER));
                }

            }
        } else {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_MEDIA_NOT_CONNECTED));
        }
    }

    /**
     * Any dialog already under the "dialog" tag is detached before the file share dialog (type 10)
     * is shown under that tag.
     */
    private void showShareDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        MyDialogfileFragment shareDialog = new MyDialogfileFragment(this, getActivity(), 10);
        shareDialog.show(ft, "dialog");
    }

    /**
     * Dialog type 30 lets the user pick internal or external storage; this fragment, as
     * ShowSDcardInterface, is its callback.
     */
    private void promptSDCardDilog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        MyDialogfileFragment sdCardDialog = new MyDialogfileFragment(getActivity(), this, 30);
        sdCardDialog.show(ft, "dialog");
    }

    /**
     * Facebook gets every result first. Collaborator-share results are then handled only when the
     * result code is 331. A missing intent is ignored, a missing "Result" extra gives a generic
     * error, and SUCCESS shows the success dialog. Known failures map to messages, and credential
     * or account failures wipe local data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 331) {
            if (data == null) {
                return;
            }
            String strResult = data.getStringExtra("Result");
            if (strResult == null) {
                Context mContext = this.mContext;
                Utility.showToast(mContext, mContext.getResources().getString(R.string.ERROR_EXCEPTION));
                return;
            }
            if (strResult != null && strResult.equalsIgnoreCase("SUCCESS")) {
                showCollaboratorShareSuccessDialog();
            } else if (strResult != null && strResult.toLowerCase().indexOf("invalid username or password") != -1
                    || strResult.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.deleteAlldata(mContext);
                Utility.showToast(mContext, getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (strResult != null && strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
                Utility.showToast(mContext, getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
            } else if (strResult != null && strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(mContext);
                Utility.showToast(mContext,
                        getActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (strResult != null && strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(mContext);
                Utility.showToast(mContext,
                        getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(mContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (strResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                Utility.showToast(mContext, getResources().getString(R.string.server_error_connection_msg));
            } else if (strResult != null && !strResult.equalsIgnoreCase("")) {
                Utility.showToast(mContext, strResult);
            }
        }
    }

    /**
     * Builds the getThumbnail URL for a page. Path "/Photos/a.jpg" encodes as %2FPhotos%2Fa.jpg,
     * giving
     * .../sc/evs/getThumbnail?uid=..&pwd=..&p=%2FPhotos%2Fa.jpg&thumbnail_type=I&version=..&pvtkey=...
     * The version comes from the shared cursor, which instantiateItem has just moved to that page.
     */
    public String getServerURL(String serverFilePath, String searchfilename, String isfromsync, String deviceServerID) {
        SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        strSyncEnabled = settings.getString("syncEnabled", "");
        String strServerNamex = "";
        String strEncPassx = "";
        String uid = "";
        String pwd = "";
        Cursor cursor = getCursor();
        try {
            uid = URLEncoder.encode(settings.getString("username", ""), "UTF-8");
            pwd = URLEncoder.encode(settings.getString("password", ""), "UTF-8");
            strEncPassx = settings.getString("encpassword", "");
            // The private key is decrypted only when stored; an empty key encodes to an empty
            // pvtkey value.
            if (strEncPassx != null && !strEncPassx.equalsIgnoreCase(""))
                strEncPassx = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPassx);
            strEncPassx = URLEncoder.encode(strEncPassx, "UTF-8");
        } catch (Exception e) {
        }
        // Shortcut and offline rows carry their own sync marker, so those categories can mix sync
        // and main-account files.
        String isSyncThumb = "";
        if (category.equalsIgnoreCase("shortcut")) {
            isSyncThumb = cursor.getString(cursor.getColumnIndex("issyncthumb"));
        } else if (category.startsWith("offline")) {
            isSyncThumb = cursor.getString(cursor.getColumnIndex("isfromsync"));
        }
        String fileVersion = cursor.getString(cursor.getColumnIndex("version"));

        // Sync files use the sync server and its username and password, as read from preferences.
        if (isfromsync.equalsIgnoreCase("1") || isSyncThumb.equalsIgnoreCase("idrivesyncthumb") || isSyncThumb.equalsIgnoreCase("1")) {
            strServerNamex = settings.getString("idrive_sync_server_address", "");
            uid = settings.getString("idrivesync_username", "");
            pwd = settings.getString("idrivesync_password", "");
        } else {
            strServerNamex = settings.getString("servername", "");
        }
        String mServerUrlPart1 = "https://" + strServerNamex + "/sc/evs/getThumbnail";

        String urlServerPath = null;
        // Dedup accounts (stored "dedup" is "yes") use the dedup form of the path and add
        // device_id, but only for main-account files.
        if (settings.getString("dedup", "no").equalsIgnoreCase("yes")
                && !isfromsync.equalsIgnoreCase("1") && !isSyncThumb.equalsIgnoreCase("1")) {
            String mysCloudPath = Utility.getFilePathforDedupUsers(serverFilePath);
            try {
                mysCloudPath = URLEncoder.encode(mysCloudPath, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlServerPath = new String(mServerUrlPart1 + "?uid=" + uid + "&pwd=" + pwd + "&p=" + mysCloudPath + "&thumbnail_type=I&version=" + fileVersion + "&pvtkey=" + strEncPassx + "&device_id=" + deviceServerID);

        } else {
            try {
                serverFilePath = URLEncoder.encode(serverFilePath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlServerPath = new String(mServerUrlPart1 + "?uid=" + uid + "&pwd=" + pwd + "&p=" + serverFilePath + "&thumbnail_type=I&version=" + fileVersion + "&pvtkey=" + strEncPassx);
        }


        return urlServerPath;
    }

    /**
     * Same as getServerURL but builds a downloadFile URL without thumbnail_type; the adapter uses
     * it for GIFs so the full file is fetched.
     */
    public String getServerDownloadURL(String serverFilePath, String searchfilename, String isFromSync, String deviceServerID) {
        SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        strSyncEnabled = settings.getString("syncEnabled", "");
        String strServerNamex = "";
        String strEncPassx = "";
        String uid = "";
        String pwd = "";
        Cursor cursor = getCursor();

        try {
            uid = URLEncoder.encode(settings.getString("username", ""), "UTF-8");
            pwd = URLEncoder.encode(settings.getString("password", ""), "UTF-8");
            strEncPassx = settings.getString("encpassword", "");
            if (strEncPassx != null && !strEncPassx.equalsIgnoreCase(""))
                strEncPassx = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPassx);

            strEncPassx = URLEncoder.encode(strEncPassx, "UTF-8");
        } catch (Exception e) {
        }

        String isSyncThumb = "";
        if (category.equalsIgnoreCase("shortcut")) {
            isSyncThumb = cursor.getString(cursor
                    .getColumnIndex("issyncthumb"));
        } else if (category.startsWith("offline")) {
            isSyncThumb = cursor.getString(cursor
                    .getColumnIndex("isfromsync"));
        }
        String fileVersion = cursor.getString(cursor
                .getColumnIndex("version"));

        if (isFromSync.equalsIgnoreCase("1") || isSyncThumb.equalsIgnoreCase("idrivesyncthumb") || isSyncThumb.equalsIgnoreCase("1")) {
            strServerNamex = settings.getString("idrive_sync_server_address", "");
            uid = settings.getString("idrivesync_username", "");
            pwd = settings.getString("idrivesync_password", "");
        } else {

            strServerNamex = settings.getString("servername", "");
        }
        String mServerUrlPart1 = "https://" + strServerNamex + "/sc/evs/downloadFile";

        String urlServerPath = null;
        if (settings.getString("dedup", "no").equalsIgnoreCase("yes")
                && !isFromSync.equalsIgnoreCase("1") && !isSyncThumb.equalsIgnoreCase("1")) {
            String mysCloudPath = Utility.getFilePathforDedupUsers(serverFilePath);
            try {
                mysCloudPath = URLEncoder.encode(mysCloudPath, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlServerPath = new String(mServerUrlPart1 + "?uid=" + uid
                    + "&pwd=" + pwd + "&p=" + mysCloudPath + "&version="
                    + fileVersion + "&pvtkey=" + strEncPassx + "&device_id=" + deviceServerID);

        } else {

            try {
                serverFilePath = URLEncoder.encode(serverFilePath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlServerPath = new String(mServerUrlPart1 + "?uid=" + uid
                    + "&pwd=" + pwd + "&p=" + serverFilePath + "&version="
                    + fileVersion + "&pvtkey=" + strEncPassx);
        }

        return urlServerPath;
    }

    /**
     * Hands the file path, type, name, share link and sync flag to the friend-share screen through
     * its extras.
     */
    void showFacebookFriendList(String strSelectedDrivePath, String type, String name, String link, String isSyncFile) {
        Intent mIntent = new Intent(getActivity(), FbFriendShareActivity.class);
        Bundle b = new Bundle();
        b.putString("filepath", strSelectedDrivePath);
        b.putString("filetype", type);
        b.putString("fileName", name);
        b.putString("fileLink", link);
        b.putString("isSyncFile", isSyncFile);
        mIntent.putExtras(b);
        startActivity(mIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a thumbnail URL from explicit arguments instead of the cursor. The encoded path is
     * set only when the server is not dedup or the file is a sync file. A non-empty device id
     * switches to the dedup path form with device_id.
     */
    private String getImageURL(String searchfilename, String serverFilePath, String isfromsync, String strFileVersionx, String strFileVersion, String deviceServerID) {
        String urlServerPath = null;

        SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String strUsernamex = "";
        String strPasswordx = "";
        String strServerNamex = "";
        String uid = null;
        String pwd = null;

        if (isfromsync.equalsIgnoreCase("1")) {
            strServerNamex = settings.getString("idrive_sync_server_address", "");
            strUsernamex = settings.getString("idrivesync_username", "");
            strPasswordx = settings.getString("idrivesync_password", "");
        } else {
            strUsernamex = settings.getString("username", "");
            strPasswordx = settings.getString("password", "");
            strServerNamex = settings.getString("servername", "");
        }
        String mServerUrlPart1 = "https://" + strServerNamex + "/sc/evs/getThumbnail";
        String encodedPath = null;
        try {
            if (!Utility.isDedubServer(mContext).equalsIgnoreCase("yes")) {
                if (serverFilePath.endsWith("/"))
                    encodedPath = URLEncoder.encode(serverFilePath + searchfilename, "UTF-8");
                else
                    encodedPath = URLEncoder.encode(serverFilePath + "/" + searchfilename, "UTF-8");
            } else if (isfromsync.equalsIgnoreCase("1")) {

                if (serverFilePath.endsWith("/")) {
                    encodedPath = URLEncoder.encode(serverFilePath + searchfilename, "UTF-8");
                } else {

                    encodedPath = URLEncoder.encode(serverFilePath + "/" + searchfilename, "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        uid = URLEncoder.encode(strUsernamex);
        pwd = URLEncoder.encode(strPasswordx);

        if (deviceServerID != null && !deviceServerID.isEmpty()) {
            String mysCloudPath = Utility.getFilePathforDedupUsers(serverFilePath.endsWith("/")
                    ? serverFilePath + searchfilename : serverFilePath + "/" + searchfilename);
            try {
                mysCloudPath = URLEncoder.encode(mysCloudPath, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            urlServerPath = new String(mServerUrlPart1 + "?uid=" + uid + "&pwd=" + pwd + "&p=" + mysCloudPath + "&thumbnail_type=I&version=" + strFileVersion + "&device_id=" + deviceServerID);

        } else {
            urlServerPath = new String(mServerUrlPart1 + "?uid=" + uid + "&pwd=" + pwd + "&p=" + encodedPath + "&thumbnail_type=I&version=" + strFileVersion);
        }


        return urlServerPath;
    }

    /**
     * Stores the MIME type as the dialog's "mimetype" argument.
     */
    private void exportFile(String mimeType) {
        isExportCalled = true;
        Bundle mData = new Bundle();
        mData.putString("mimetype", mimeType);
        showExportDialog(mData);
    }

    public boolean updateDeletedBooleanValue() {
        return true;
    }

    /**
     * Share entry points clear isExportCalled so the app chosen later receives a link, and record
     * shareType so onShareTaskCompleted knows what to do with the link.
     */
    @Override
    public void copyPublicLink() {
        isExportCalled = false;
        shareType = ShareType.COPY_PUBLIC_LINK;
        launchShareTask("", "");
    }

    /**
     * Creates a share link for the current file. Shows progress dialog 3, builds the full path and
     * runs ShareTaskPager with the view permission and password. Device id is sent whenever the
     * file is not a sync file. The result arrives in onShareTaskCompleted.
     */
    void launchShareTask(String canView, String sharePassword) {
        showDialog(3);
        String deviceID = "";
        Cursor cursor = moveCursorToPosition();
        String synctemp = isSyncThumbnail();
        String strFileName = cursor.getString(cursor.getColumnIndex("filename"));
        String strSelectedDrivePath = cursor.getString(cursor.getColumnIndex("referencefolder"));
        String strFileVersion = cursor.getString(cursor.getColumnIndex("version"));
        if (synctemp.equalsIgnoreCase("0")) {
            deviceID = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
        }
        String referenceFolder = "";

        if (strSelectedDrivePath.endsWith("/"))
            referenceFolder = strSelectedDrivePath + strFileName;
        else
            referenceFolder = strSelectedDrivePath + "/" + strFileName;


        shareTaskPager = new ShareTaskPager(getActivity(), this, referenceFolder, strFileVersion,
                deviceID, synctemp, "Y");
        shareTaskPager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, canView, sharePassword);
    }

    /**
     * Email sharing first opens the export dialog in share mode with view permission "NO"; the app
     * picked there returns through doSomethingWithReceivedIntent.
     */
    @Override
    public void emailLink() {
        isExportCalled = false;
        shareType = ShareType.NORMAL_SHARE;
        onShareDirectSend("NO", "");
    }

    /**
     * Export dialog arguments for share mode; the view permission and password come back as extras
     * on the chosen intent.
     */
    public void onShareDirectSend(String canView, String sharePassword) {
        Bundle mData = new Bundle();
        mData.putString("mimetype", "text/*");
        mData.putString("mail", "yes");
        mData.putString("share", "yes");
        mData.putString("sharecanview", canView);
        mData.putString("sharepassword", sharePassword);
        showExportDialog(mData);
    }

    @Override
    public void postOnWall() {
        // The bottom bar is hidden while the wall post is prepared and shown again in
        // onShareTaskCompleted.
        bottomBar.setVisibility(View.INVISIBLE);
        isExportCalled = false;
        shareType = ShareType.POST_ON_WALL;
        launchShareTask("", "");
    }

    @Override
    public void postOnFriendWall() {
        isExportCalled = false;
        shareType = ShareType.POST_ON_FRIENDS_WALL;
        launchShareTask("", "");
    }

    @Override
    public void twtMesg() {
        isExportCalled = false;
        shareType = ShareType.TWEET;
        // Tweets authenticate first; a stored token goes straight to the share task.
        authenticateWithTwitter();

    }

    /**
     * Uses the link from ShareTaskPager according to shareType. Wall posts open the Facebook share
     * dialog, friend posts the friend screen, copy puts the link on the clipboard, tweets open the
     * post dialog, and plain shares open the chosen mail app. Errors map to messages as elsewhere.
     * Nothing happens if the activity is finishing.
     */
    @Override
    public void onShareTaskCompleted(String[] shareUsing) {
        if (oActivity.isFinishing()) {
            return;
        }
        isfacebookshare = true;
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
        }
        removeDialog();
        String strSelectedDrivePathx = "";
        String strResult;
        String isSyncFile = "";
        String deviceServerId = "";

        strResult = shareTaskPager.getResult();
        if (strResult.equalsIgnoreCase("SUCCESS")) {
            String shareLink = shareTaskPager.getShareLink();
            isSyncFile = shareTaskPager.get_isSyncFile();
            deviceServerId = shareTaskPager.getDeviceServerId();
            Cursor cursor = moveCursorToPosition();
            String strFileNamex = cursor.getString(cursor
                    .getColumnIndex("filename"));
            strSelectedDrivePathx = cursor
                    .getString(cursor
                            .getColumnIndex("referencefolder"));
            String hasthumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
            if (shareType == ShareType.POST_ON_WALL) {
                String referenceFolder;

                if (strSelectedDrivePathx.endsWith("/")) {
                    referenceFolder = strSelectedDrivePathx + strFileNamex;
                } else {
                    referenceFolder = strSelectedDrivePathx + "/" + strFileNamex;
                }
                showFBPostDialog(referenceFolder, "file", strFileNamex, shareLink, isSyncFile, deviceServerId, strSelectedDrivePathx, hasthumb);
            } else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
                String referenceFolder;

                if (strSelectedDrivePathx.endsWith("/")) {
                    referenceFolder = strSelectedDrivePathx + strFileNamex;
                } else {
                    referenceFolder = strSelectedDrivePathx + "/" + strFileNamex;
                }
                showFacebookFriendList(referenceFolder, "file", strFileNamex, shareLink, isSyncFile);
            } else if (shareType == ShareType.COPY_PUBLIC_LINK) {
                if (shareLink != null)
                    ClipboardInterface.copyLink(mContext, shareLink);
            } else if (shareType == ShareType.TWEET) {
                showTwitterPostDialog(shareLink);
            } else if (shareType == ShareType.NORMAL_SHARE && imageReturnedIntent.getComponent() != null) {
                EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), getActivity(), shareUsing);
            }

        } else if (strResult.toLowerCase(Locale.getDefault()).indexOf(
                "invalid username or password") != -1
                || strResult.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, getResources().getString(
                    R.string.ERROR_PASSWORD_CHANGE));
        } else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {

        } else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, mContext.getResources().getString(R.string.accountnotyetconfigured));
        } else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(mContext.getApplicationContext(),
                    getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (strResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(mContext.getApplicationContext(),
                    getResources().getString(R.string.server_error_connection_msg));
        } else if (!strResult.equalsIgnoreCase("")) {
            Utility.showToast(mContext, strResult);

        }

        isfacebookshare = false;
    }


    /**
     * The dialog is shown under the "dialog" tag with this fragment as its target (request 4000),
     * so its choice can come back to this fragment.
     */
    void showExportDialog(Bundle mData) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        ExportDialogFragment df = new ExportDialogFragment();
        df.setArguments(mData);
        df.setTargetFragment(this, 4000);

        df.show(ft, "dialog");


    }

    /**
     * Any message starts a share task; shareCallBack posts one after ShareTask.DELAY once Twitter
     * authentication succeeds.
     */
    Handler shareHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            launchShareTask("", "");
            return true;
        }
    });

    public void shareCallBack() {
        shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
    }

    /**
     * Dismisses whatever dialog fragment holds the "dialog" tag; errors are ignored.
     */
    public void removeExportDialog() {
        try {
            FragmentManager fManager = getFragmentManager();
            DialogFragment frag = (DialogFragment) fManager.findFragmentByTag("dialog");
            if (frag != null) {
                frag.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the link is used: a link post is shown when the SDK can show one, and nothing happens
     * otherwise. The other parameters are not read.
     */
    void showFBPostDialog(String strSelectedDrivePath, String type, String name, String link, String isSyncFile, String deviceServerId, String strSelectedDrivePath1, String hasThumbnail) {
        try {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(link))
                        .build();
                shareDialog.show(content);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only with a current access token that holds the publish_actions permission.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Receives the app chosen in the export dialog. For an export, the current file is sent to
     * that app: an existing local copy goes at once, otherwise it is downloaded and sent in
     * onDownloadTaskCompleted. For a share, a share task starts with the view permission and
     * password the dialog returned. A component name containing "facebook" forces a wall post.
     */
    @Override
    public void doSomethingWithReceivedIntent(Intent imageReturnIntent) {
        removeExportDialog();
        String strFileNamex = "";
        String strSelectedDrivePathx = "";
        String strFileVersionx = "";
        String lastModifiedDate = "";
        Cursor cursor = moveCursorToPosition();
        String syncThumb = isSyncThumbnail();
        String deviceServerID = "";
        strFileNamex = cursor
                .getString(cursor
                        .getColumnIndex("filename"));
        strSelectedDrivePathx = cursor
                .getString(cursor
                        .getColumnIndex("referencefolder"));
        strFileVersionx = cursor.getString(cursor
                .getColumnIndex("version"));
        lastModifiedDate = cursor
                .getString(cursor
                        .getColumnIndex("lastmodifieddate"));

        if (syncThumb.equalsIgnoreCase("0")) {
            deviceServerID = cursor
                    .getString(cursor
                            .getColumnIndex("device_id_byserver"));
        } else {
            deviceServerID = "";
        }


        this.selectedFileName = strFileNamex;
        this.imageReturnedIntent = imageReturnIntent;
        Bundle extras = imageReturnIntent.getExtras();
        strComponentSelectedName = extras.getString("name");
        if (strComponentSelectedName.indexOf("facebook") != -1) {
            shareType = ShareType.POST_ON_WALL;
        }
        if (isExportCalled) {
            this.imageReturnedIntent = imageReturnIntent;
            if (Utility
                    .isOnline(getActivity().getApplicationContext())) {

                imageReturnedIntent.getComponent().getPackageName();

                boolean isDownloadRequired = true;
                // Recorded so onDownloadTaskCompleted can find the downloaded copy and update the
                // cache table for it.
                this.exportPath = strSelectedDrivePathx;
                this.exportFileName = strFileNamex;
                this.export_fromSync = syncThumb;

                // In the offline category the local offline copy is always checked; elsewhere the
                // version check decides whether a local copy is worth checking.
                if (category.startsWith("offline")) {
                    isDownloadRequired = true;
                } else {
                    isDownloadRequired = Utility
                            .checkVersionForDownload(exportPath,
                                    lastModifiedDate, exportFileName,
                                    getActivity().getApplicationContext());
                }

                if (isDownloadRequired) {
                    File file = null;
                    if (category.startsWith("offline")) {
                        file = oOfflineUtility.doesFileExist(getActivity()
                                .getApplicationContext(), exportPath,
                                exportFileName, export_fromSync);
                    } else {

                        file = Utility.doesFileExist1(getActivity()
                                        .getApplicationContext(), exportPath,
                                exportFileName, export_fromSync);
                    }

                    // Local copy found: its content URI is attached as EXTRA_STREAM with a read
                    // grant, and the chosen app is started directly.
                    if (file != null) {
                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                        imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        imageReturnedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(imageReturnedIntent);
                    } else {
                        if (category.startsWith("offline")) {
                            downloadTask = new DownloadTask(
                                    getActivity().getApplicationContext(),
                                    this, false, export_fromSync,
                                    lastModifiedDate, deviceServerID);
                        } else {

                            downloadTask = new DownloadTask(
                                    getActivity().getApplicationContext(),
                                    this, false, export_fromSync, lastModifiedDate, deviceServerID);
                        }

                        if (exportPath.endsWith("/"))
                            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
                                    exportPath + exportFileName,
                                    strFileVersionx);
                        else
                            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
                                    exportPath + "/" + exportFileName,
                                    strFileVersionx);
                    }

                } else {

                    if (category.startsWith("offline")) {
                        downloadTask = new DownloadTask(
                                getActivity().getApplicationContext(),
                                this, false, export_fromSync,
                                lastModifiedDate, deviceServerID);
                    } else {

                        downloadTask = new DownloadTask(
                                getActivity().getApplicationContext(),
                                this, false, export_fromSync, lastModifiedDate, deviceServerID);
                    }
                    if (exportPath.endsWith("/"))
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
                                exportPath + exportFileName,
                                strFileVersionx);
                    else
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
                                exportPath + "/" + exportFileName,
                                strFileVersionx);

                }

            } else {
                Utility.showToast(getActivity().getApplicationContext(),
                        Utility.getNoInternetErrorMessage(mContext));
            }
        } else {

            String canView = extras.getString("sharecanview");
            String password = extras.getString("sharepassword");

            launchShareTask(canView, password);
        }
    }

    /**
     * Shows MyDialogFragment of the given type under the "dialog" tag, which removeDialog
     * dismisses. The previous-dialog lookup uses the number as tag. The instance is kept in
     * newFragment for progress updates; if showing fails, it is cleared.
     */
    void showDialog(int dialognumber) {

        try {
            FragmentTransaction ft = oActivity.getSupportFragmentManager().beginTransaction();
            Fragment prev = oActivity.getSupportFragmentManager().findFragmentByTag(String.valueOf(dialognumber));
            if (prev != null) {
                ft.detach(prev);
            }


            newFragment = new MyDialogFragment(this, dialognumber);

            newFragment.show(ft, "dialog");

        } catch (Exception e) {
            e.printStackTrace();
            newFragment = null;
        }
    }

    /**
     * Dismisses whatever dialog holds the "dialog" tag in the activity's fragment manager;
     * failures are logged.
     */
    public void removeDialog() {
        try {
            FragmentManager fManager = oActivity.getSupportFragmentManager();
            DialogFragment frag = (DialogFragment) fManager
                    .findFragmentByTag("dialog");

            if (frag != null) {
                frag.dismiss();
            }
        } catch (Exception e) {
            Log.i("Exception block", "Exception occured");
        }
    }

    /**
     * Deletes the current file on the server as a one-path list, with progress dialog 4. Device id
     * is sent only for dedup, non-sync files, and the result arrives in
     * onTaskMultipleDeleteCompleted.
     */
    public void multipleDelete() {

        try {
            String deviceID = "";
            Cursor cursor = moveCursorToPosition();

            String currentSync = isSyncThumbnail();

            String strFileNamex = cursor
                    .getString(cursor
                            .getColumnIndex("filename"));
            String strSelectedDrivePathx = cursor
                    .getString(cursor
                            .getColumnIndex("referencefolder"));

            if (Utility.isDedubServer(mContext).equalsIgnoreCase("yes") && !isFromSync.equalsIgnoreCase("1")) {
                deviceID = cursor.getString(cursor.getColumnIndex("device_id_byserver"));

            }

            String[] arrPath = new String[1];

            if (strSelectedDrivePathx.endsWith("/"))
                arrPath[0] = strSelectedDrivePathx + strFileNamex;
            else
                arrPath[0] = strSelectedDrivePathx + "/" + strFileNamex;

            showDialog(4);
            omultipleDeleteTask = new MultipleDeleteTask(getActivity()
                    .getApplicationContext(), this, currentSync, deviceID);
            // Start lengthy operation in a background thread
            omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{arrPath});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A stored "user_token" preference skips authentication. Otherwise the host is told this
     * class's name so its webview callback can find this fragment, and the authentication task
     * starts behind dialog 13.
     */
    void authenticateWithTwitter() {
        SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        if (settings.contains("user_token")) {
            launchShareTask("", "");
        } else {
            ((TargetFragmentInterface) getActivity()).setFragmentToCall(getClass().getName());
            showDialog(13);
            task = new TwitterAuthenticateTask(getActivity(), this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    /**
     * Only AUTH_SUCCESS continues, by posting the delayed share task; any other result just closes
     * the dialog.
     */
    @Override
    public void onTwitterAuthenticationFinished(Integer result) {
        removeDialog();
        if (result != null && result.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS) {
            shareCallBack();
        }
    }

    /**
     * Replaces the progress dialog with a webview dialog for the given authorisation URL.
     */
    @Override
    public void openTwitterWebview(String url) {
        removeDialog();
        Bundle mData = new Bundle();
        mData.putString("url", url);
        showTwitterAuthenticatonDialog(mData);
    }

    void showTwitterAuthenticatonDialog(Bundle mData) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }

        TwitterWebviewFragment df = new TwitterWebviewFragment(getActivity(), this, mData.getString("url"));
        df.show(ft, "dialog");
    }

    /**
     * Reports the tweet result. "Authenticate" starts authentication again. "retweet" shows the
     * tweet text between two fixed strings. Other results show as returned when online and as the
     * no-network message when offline.
     */
    @Override
    public void onTweetTaskCompleted() {
        removeDialog();
        String result = tweetTask.getResult();
        if (result != null) {
            if (result.equalsIgnoreCase("SUCCESS")) {
                Utility.showToast(mContext, getResources().getString(R.string.SUCCESS_TWEET));
            } else if (result.equalsIgnoreCase("Authenticate")) {
                authenticateWithTwitter();
            } else if (result.equalsIgnoreCase("retweet")) {
                Utility.showLongToast(getActivity(), mContext.getResources()
                        .getString(R.string.THE_TWEET)
                        + toTweet
                        + mContext.getResources().getString(R.string.CAN_NOT_SENT));
            } else {
                if (Utility.isOnline(getActivity())) {
                    Utility.showToast(mContext, result);
                } else {
                    Context context = mContext;
                    Utility.showToast(context, Utility.getNoInternetErrorMessage(context));
                }
            }
        }
    }

    /**
     * " \n" becomes " ", so "Look \nhere" is sent as "Look here"; text that is blank after
     * trimming sends nothing.
     */
    @Override
    public void tweet(String strTweet) {
        toTweet = strTweet;
        toTweet = toTweet.replace(" \n", " ");
        if (toTweet.trim().length() > 0) {
            removeDialog();
            showDialog(12);
            tweetTask = new TweetTask(getActivity(), this);
            tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, toTweet);
        }
    }

    void showTwitterPostDialog(String url) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        TwitterPostDialog df = new TwitterPostDialog(getActivity(), url, this);
        df.show(ft, "dialog");
    }

    /**
     * Completion for downloads started by export, open and streaming fallback. On SUCCESS the
     * downloaded copy is found and sent to imageReturnedIntent, and the cache table entry for the
     * export file is updated or inserted. Other results map to messages; credential and account
     * failures wipe local data.
     */
    @Override
    public void onDownloadTaskCompleted(String strVersion, String lastModifiedDate) {
        progressBar.setVisibility(ProgressBar.GONE);
        progressBar.setProgress(0);
        removeDialog();
        File filename;
        String strResult = "";
        if (downloadTask != null) {
            strResult = downloadTask.getResult();
        }

        if (strResult.equalsIgnoreCase("SUCCESS")) {

            // Once an export path has been recorded, the export file is looked up; until then the
            // drive path and file name fields are used.
            if (exportPath != "" && exportPath != "") {
                filename = Utility.doesFileExist1(getActivity().getApplicationContext(),
                        exportPath, exportFileName, export_fromSync);
            } else {
                filename = Utility.doesFileExist1(getActivity().getApplicationContext(),
                        strSelectedDrivePath, strFileName, isFromSync);
            }
            if (filename != null) {
                Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", filename);
                imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, uri);
                imageReturnedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(imageReturnedIntent);
            }

            // Keeps the cache table's version and last-modified date for the file, so later
            // version checks can find a current local copy.
            if (Utility.isFileExistsinCacheDB(exportFileName, exportPath, getActivity().getApplicationContext())) {
                Utility.updateDataToCacheDB(exportFileName, exportPath, strVersion, lastModifiedDate, getActivity().getApplicationContext());
            } else {
                Utility.insertDataToCacheDB(exportFileName, exportPath, strVersion, lastModifiedDate, getActivity().getApplicationContext());
            }
        } else if (strResult.toLowerCase(Locale.getDefault()).indexOf(
                "invalid username or password") != -1
                || strResult.equalsIgnoreCase("INVALID PASSWORD")) {

            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
                    .show();
        } else if (strResult
                .equalsIgnoreCase(mContext.getResources().getString(
                        R.string.cancelled_account))) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.try_to_access_cancelled_account,
                    Toast.LENGTH_SHORT).show();
        } else if (strResult != null
                && strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.account_blocked, Toast.LENGTH_SHORT).show();
        } else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {

        } else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), mContext.getResources().getString(R.string.accountnotyetconfigured));
        } else if (strResult.equalsIgnoreCase(
                "AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (strResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.server_error_connection_msg));
        } else if (strResult.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
            Utility.showLongToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.NO_INTERNET_CONNECTION));
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.ERROR_DOWNLOADING_FILE, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showMyDialog() {
        showDialog(14);

    }

    /**
     * Forwards progress into the dialog's bar only while that dialog and its bar exist.
     */
    @Override
    public void setProgress(Integer progress) {
        this.progress = progress;
        if (newFragment != null && newFragment.progressBar != null)
            newFragment.progressBar.setProgress(progress);

    }

    @Override
    public void showProgressForVersionCheck() {
    }

    @Override
    public void onTaskVersionCheckCompleted() {
    }

    @Override
    public void showDailogStreaming() {
        showDialog(1);
    }

    @Override
    public void streamingFile(String strResult, String fileType, String strToken,
                              String strPathUrl, String shouldPlayAsMP4DRMVideo, String syncThumb) {
        if (strResult != null && strResult.equalsIgnoreCase("SUCCESS")) {

            SharedPreferences settings = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            settings.getString("servername", "");
            // The extension is taken before encoding, which leaves the dot and the letters after
            // it unchanged.
            String extension = strPathUrl.substring(strPathUrl.lastIndexOf(".") + 1);

            try {
                strPathUrl = URLEncoder.encode(strPathUrl, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            String strConfigType = "";

            strSyncEnabled = settings.getString("syncEnabled", "");
            // Sync streams use the sync server address; all others the main server.
            if (syncThumb.equalsIgnoreCase("1")) {
                strConfigType = settings.getString("idrive_sync_server_address", "");
            } else {
                strConfigType = settings.getString("servername", "");
            }
            String strStreamURL = "https://" + strConfigType + "/evs/datafiles/"
                    + strPathUrl + "?token=" + strToken;

            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension.toLowerCase(Locale.getDefault()));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (fileType.equalsIgnoreCase("audio")) {
                intent.setDataAndType(Uri.parse(strStreamURL), mimetype);
            } else if (shouldPlayAsMP4DRMVideo.equalsIgnoreCase("y") || fileType.equalsIgnoreCase("video")) {
                strStreamURL = strStreamURL + "&mp4_stream=yes";
                intent.setDataAndType(Uri.parse(strStreamURL), "video/*");

            } else {
                intent.setDataAndType(Uri.parse(strStreamURL), "video/*");

            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                PackageManager manager = mContext.getPackageManager();
                List<ResolveInfo> infos = manager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

                if (infos.size() > 0) {
                    startActivity(intent);
                } else {
                    // No player can stream it, so download the file instead
                    String strFileVersion = "";
                    String lastModifiedDate = "";
                    // Version and last-modified date come from the table of the current category,
                    // keyed by the fields strFileName and strSelectedDrivePath; the download uses
                    // strFilePath.
                    if (category.equalsIgnoreCase("search")) {
                        strFileVersion = Utility.getFileVersionFromSearchTable(
                                mContext, strFileName, strSelectedDrivePath);
                        lastModifiedDate = Utility.getFileLMDFromSearchTable(
                                mContext, strFileName, strSelectedDrivePath);
                    } else if (category.equalsIgnoreCase("shortcut")) {
                        strFileVersion = Utility
                                .getFileVersionFromShortcutTable(mContext,
                                        strFileName, strSelectedDrivePath,
                                        syncThumb);
                        lastModifiedDate = Utility.getFileLMDFromShortcutTable(
                                mContext, strFileName, strSelectedDrivePath,
                                syncThumb);
                    } else if (category.equalsIgnoreCase("sync")) {
                        strFileVersion = Utility.getFileVersion(mContext,
                                strFileName, strSelectedDrivePath, true);
                        lastModifiedDate = Utility.getFileLMD(mContext,
                                strFileName, strSelectedDrivePath,
                                syncThumb);
                    } else {
                        strFileVersion = Utility.getFileVersion(mContext,
                                strFileName, strSelectedDrivePath, false);
                        lastModifiedDate = Utility.getFileLMD(mContext,
                                strFileName, strSelectedDrivePath,
                                syncThumb);
                    }

                    showDialog(1);
                    downloadTask = new DownloadTask(mContext, this,
                            false, syncThumb, lastModifiedDate, deviceServerID);
                    downloadTask.execute(
                            strFileName,
                            strFilePath,
                            strFileVersion);
                }

            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                        Toast.LENGTH_SHORT).show();
            }

        } else if (strResult.toLowerCase(Locale.getDefault()).indexOf(
                "invalid username or password") != -1
                || strResult
                .equalsIgnoreCase("INVALID PASSWORD")) {

            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE,
                    Toast.LENGTH_SHORT).show();
        } else if (strResult
                .equalsIgnoreCase(mContext.getResources().getString(
                        R.string.cancelled_account))) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.try_to_access_cancelled_account,
                    Toast.LENGTH_SHORT).show();
        } else if (strResult != null
                && strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext,
                    mContext.getResources().getString(R.string.account_blocked));
        } else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {

        } else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, mContext.getResources().getString(R.string.accountnotyetconfigured));
        } else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else {
            Toast.makeText(mContext, strResult, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void removeDailogStreaming() {
        removeDialog();
    }

    /**
     * Saves the current file to device storage. Files already in the media store are skipped, and
     * so are files already at <root download path><folder>/<name>, with an "already restored"
     * toast. Otherwise a DownloadProcessTask starts and a "restore initiated" toast shows.
     * Anything without an image MIME type is sent as "video".
     */
    private void showSDCardDialog() {
        Cursor cursor = moveCursorToPosition();

        String synctemp = isSyncThumbnail();
        String strFileNamex = "";
        String strSelectedDrivePathx = "";
        String strFileVersionx = "";
        String strFileSizex = "";
        String strFileLMDx = "";
        String deviceServerID = "";
        String mimetype = "";
        String chksum = "";

        strFileNamex = cursor.getString(cursor
                .getColumnIndex("filename"));
        strSelectedDrivePathx = cursor
                .getString(cursor
                        .getColumnIndex("referencefolder"));
        strFileVersionx = cursor.getString(cursor
                .getColumnIndex("version"));
        strFileSizex = cursor.getString(cursor
                .getColumnIndex("contentlength"));
        strFileLMDx = cursor
                .getString(cursor
                        .getColumnIndex("lastmodifieddate"));
        if (Utility.isDedubServer(mContext).equalsIgnoreCase("yes") && !isFromSync.equalsIgnoreCase("1")) {
            deviceServerID = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
        }
        chksum = cursor.getString(cursor
                .getColumnIndex("chk"));

        mimetype = Utility.getMimeTypeFromExtension(strFileNamex);
        String filetype = "";

        if (mimetype.indexOf("image") != -1) {
            filetype = "image";
        } else {
            filetype = "video";
        }

        String referenceFolder;
        if (strSelectedDrivePathx.endsWith("/")) {
            referenceFolder = strSelectedDrivePathx + strFileNamex;
        } else {
            referenceFolder = strSelectedDrivePathx + "/" + strFileNamex;
        }
        // Target folder mirrors the server folder under the root download path: folder "/Photos"
        // and "a.jpg" target <root>/Photos/a.jpg.
        String default_downloadpath = Utility.getRootDownloadPath(
                getActivity().getApplicationContext()) + strSelectedDrivePathx;

        // Without a usable checksum ("NA" or empty), the file size stands in for the media-store
        // match.
        if (chksum.equalsIgnoreCase("NA") || chksum.equals("")) {
            chksum = strFileSizex;
        }

        boolean isFileExist;
        // Images match on name, size and checksum, videos on name and size; other types are never
        // treated as present.
        if (mimetype.contains("image")) {
            isFileExist = Utility.isPhotoExistInMedia(mContext, strFileNamex, strFileSizex, chksum);
        } else if (mimetype.contains("video")) {
            isFileExist = Utility.isVideoExistInMedia(mContext, strFileNamex, strFileSizex);
        } else {
            isFileExist = false;
        }

        if (!isFileExist) {
            String filepath;
            if (default_downloadpath.endsWith("/")) {
                filepath = default_downloadpath + strFileNamex;
            } else {
                filepath = default_downloadpath + "/" + strFileNamex;
            }
            if (new File(filepath).exists()) {
                String toastMessage = mContext.getResources().getString(R.string.FILE_ALREADY_RESTORED);
                Toast.makeText(oActivity.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
            } else {
                // Share-list saves pass different task arguments, including whether the file was
                // shared by me.
                if (category != null && category.equalsIgnoreCase("sharelist")) {

                    downloadProcesstask = new DownloadProcessTask(getActivity(),
                            this, 5, 3, true, isFromSharedByMe);
                    downloadProcesstask.execute(strFileNamex, strSelectedDrivePathx,
                            strFileVersionx, "new", referenceFolder, filetype,
                            default_downloadpath, synctemp, strFileNamex, strFileLMDx, deviceServerID);

                } else {
                    downloadProcesstask = new DownloadProcessTask(getActivity(),
                            this, 0, 3, false, false);
                    downloadProcesstask.execute(strFileNamex, strSelectedDrivePathx,
                            strFileVersionx, "new", referenceFolder, filetype,
                            default_downloadpath, synctemp, strFileNamex, strFileLMDx, deviceServerID);
                }

                String toastMessage = mContext.getResources().getString(R.string.RESTORE_INITIATED);
                Toast.makeText(oActivity.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
            }

        } else {
            String toastMessage = mContext.getResources().getString(R.string.FILE_ALREADY_RESTORED);
            Toast.makeText(oActivity.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void onDownloadProcessStarted() {

    }

    /**
     * A successful save only refreshes the host list, and only in dual pane.
     */
    @Override
    public void onDownloadProcessCompleted(String strStatus) {

        if (strStatus.equalsIgnoreCase("SUCCESS")) {
            if (isDualPane) {
                oUpdateListView.updateListview("");

            }

        }

    }

    /**
     * Same share-mode export dialog as onShareDirectSend, using the view permission and password
     * just chosen.
     */
    @Override
    public void onShareSettingDilaogClosed(String canView, String sharePassword) {
        Bundle mData = new Bundle();
        mData.putString("mimetype", "text/*");
        mData.putString("mail", "yes");
        mData.putString("share", "yes");
        mData.putString("sharecanview", canView);
        mData.putString("sharepassword", sharePassword);
        showExportDialog(mData);

    }

    /**
     * A cancelled Timer cannot be scheduled again, so the old one is cleared and a new one fires
     * hideBottomBar once after 5000 ms on its own thread.
     */
    private void startBtmTimer() {
        clearBtmTimer();
        m_bottomBarTimer = new Timer();
        m_bottomBarTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                hideBottomBar();
            }
        }, 5000L);
    }

    private void hideBottomBar() {
        try {
            if (bottomBar != null) {
                // The Timer thread may not touch views, so hiding is posted to the UI thread.
                oActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bottomBar.setVisibility(View.INVISIBLE);
                            countView.setVisibility(View.INVISIBLE);
                            textFileName.setVisibility(View.INVISIBLE);
                            topBar.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows both bars, the counter and the title. The auto-hide timer restarts only for still
     * images (an image MIME type and not a video), so video pages keep their controls.
     */
    private void showBottomBar() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            countView.setVisibility(View.VISIBLE);
            textFileName.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            if (!Utility.willThumbFormForVideo(strFileName)
                    && Utility.getMimeTypeFromExtension(strFileName).indexOf("image") != -1) {
                startBtmTimer();
            }
        }
    }

    private void toggleBtmBarVisibility() {
        if (bottomBar != null) {
            if (bottomBar.getVisibility() == View.INVISIBLE) {
                showBottomBar();
            } else {
                hideBottomBar();
            }
        }
    }

    private void bottomBarHideAction() {
        toggleBtmBarVisibility();
    }

    /**
     * cancel stops the timer thread and nulling lets startBtmTimer and the null checks know no
     * timer is active.
     */
    private void clearBtmTimer() {
        if (m_bottomBarTimer != null) {
            m_bottomBarTimer.cancel();
            m_bottomBarTimer.purge();
            m_bottomBarTimer = null;
        }
    }

    /**
     * A tap on the photo toggles the bars. When the action bar is hidden, fullscreen is reapplied;
     * a missing action bar raises NullPointerException, which is caught.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        bottomBarHideAction();
        try {
            if (Build.VERSION.SDK_INT >= 11) {
                if (!getActivity().getActionBar().isShowing()) {
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(8);
                }
            } else {
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void onOutsidePhotoTap() {

    }

    /**
     * Storage choice callback: saves to a download folder under primary external storage, marks
     * the choice "int", then starts the save.
     */
    @Override
    public void path_InternalMemory() {
        File filefolderpath = Environment.getExternalStorageDirectory();
        SharedPreferences.Editor editor = getActivity()
                .getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE).edit();
        editor.putString("downloadpath", filefolderpath.getAbsolutePath() + "/Idrive_download");
        editor.putString("intextmemory", "int");
        editor.commit();
        showSDCardDialog();
    }

    /**
     * Saves to secondary storage when it is mounted ("ext"); otherwise falls back to primary
     * storage ("int"). The save then starts either way.
     */
    @Override
    public void path_ExternalMemory() {
        String spath;
        try {
            Environment2.updateDevices();
            if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                spath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
            } else {
                spath = "";
            }
        } catch (NoSecondaryStorageException e) {
            e.printStackTrace();
            spath = "";
        }
        SharedPreferences.Editor editor = getActivity()
                .getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE).edit();
        if (!spath.equals("")) {
            editor.putString("downloadpath", spath + "/Idrive_download");
            editor.putString("intextmemory", "ext");
            editor.commit();
        } else {
            editor.putString("downloadpath",
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/Idrive_download");
            editor.putString("intextmemory", "int");
            editor.commit();
        }
        showSDCardDialog();
    }

    /**
     * Like streamingFile but for share lists: files shared by me stream from the main server,
     * files shared with me from the share server. With no player it only shows an error, without a
     * download fallback.
     */
    @Override
    public void streamingShareFile(String strResult, String fileType, String strToken,
                                   String strPathUrl, String shouldPlayAsMP4DRMVideo, boolean isFromSharedbyMe) {
        if (strResult.equalsIgnoreCase("SUCCESS")) {
            try {
                strPathUrl = URLEncoder.encode(strPathUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            String extension = strPathUrl.substring(strPathUrl.lastIndexOf(".") + 1);
            String strStreamURL = "https://" + (isFromSharedbyMe ? settings.getString("servername", "")
                    : settings.getString("shareevsserver", "")) + "/evs/datafiles/" + strPathUrl + "?token=" + strToken;
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension.toLowerCase(Locale.getDefault()));

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (fileType.equalsIgnoreCase("audio")) {
                intent.setDataAndType(Uri.parse(strStreamURL), mimetype);
            } else if (shouldPlayAsMP4DRMVideo.equalsIgnoreCase("y") || fileType.equalsIgnoreCase("video")) {
                intent.setDataAndType(Uri.parse(strStreamURL + "&mp4_stream=yes"), "video/*");
            } else {
                intent.setDataAndType(Uri.parse(strStreamURL), "video/*");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try {
                PackageManager manager = getActivity().getPackageManager();
                List<ResolveInfo> infos = manager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

                if (infos.size() > 0) {
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                            Toast.LENGTH_SHORT).show();
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (strResult.toLowerCase(Locale.getDefault()).indexOf(
                "invalid username or password") != -1
                || strResult.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE,
                    Toast.LENGTH_SHORT).show();
        } else if (strResult != null
                && strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.account_blocked,
                    Toast.LENGTH_SHORT).show();
        } else if (strResult
                .equalsIgnoreCase(mContext.getResources().getString(
                        R.string.cancelled_account))) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.try_to_access_cancelled_account,
                    Toast.LENGTH_SHORT).show();
        } else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {

        } else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, mContext.getResources().getString(R.string.accountnotyetconfigured));
        } else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(mContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (strResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(mContext, getResources().getString(R.string.server_error_connection_msg));
        } else {
            Toast.makeText(mContext, strResult, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The offline table is sorted by name ignoring case.
     */
    private String getSortStringForOffline() {
        if (isFromThumbnailListing) {
            return "filename COLLATE NOCASE";
        }
        return "filename COLLATE NOCASE ASC";
    }

    /**
     * Share lists put rows with isdevice set first when not opened from the thumbnail listing.
     */
    private String getSortStringForShareList() {
        if (isFromThumbnailListing) {
            return "filetype ,filename COLLATE NOCASE ASC";
        }
        return "isdevice DESC ,filetype , filename COLLATE NOCASE";
    }

    /**
     * Thumbnail-listing launches show newest capture date first. Otherwise the list setting picks
     * name order (SORTA2Z) or last-modified order, so the pages follow the list's sequence.
     */
    private String getSortString() {
        if (isFromThumbnailListing) {
            return "capturedate DESC";
        }
        if (Utility.getSortTechnique(getActivity().getApplicationContext()).equalsIgnoreCase("SORTA2Z")) {
            return getDefaultSort();
        }
        return getLmdSort();
    }

    /**
     * Current device, then device rows, then file type. Next comes upload state, where CASE maps
     * 'started' to 2, 'new' to 1 and all else to 0, sorted descending so active uploads lead. Name
     * ignoring case comes last.
     */
    private String getDefaultSort() {
        return "iscurrentdevice DESC ,isdevice DESC ,filetype ,case when uploadstatus='started' then 2 when uploadstatus='new' then 1 else 0 end DESC,filename COLLATE NOCASE";
    }

    /**
     * Same grouping as getDefaultSort, but newest last-modified date last.
     */
    private String getLmdSort() {
        return "iscurrentdevice DESC ,isdevice DESC ,filetype ,case when uploadstatus='started' then 2 when uploadstatus='new' then 1 else 0 end DESC,lastmodifieddate DESC";
    }

    private String getSortStringForSearch() {
        return "filetype ,filename COLLATE NOCASE ASC";
    }

    private String getSortStringForShortcut() {
        return "filetype ,filename COLLATE NOCASE ASC";
    }

    private void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    private Cursor getCursor() {
        return cursor;
    }

    /**
     * Sync flag for the row the cursor is on, so callers move the cursor first. Shortcut rows turn
     * their issyncthumb marker into "1" or "0", offline rows return isfromsync as stored, and
     * other categories use isFromSync.
     */
    private String isSyncThumbnail() {
        String syncValue = isFromSync;
        if (category.equalsIgnoreCase("shortcut")) {
            syncValue = cursor.getString(cursor.getColumnIndex("issyncthumb")).equalsIgnoreCase("idrivesyncthumb")
                    ? "1" : "0";
        } else if (category.startsWith("offline")) {
            syncValue = cursor.getString(cursor.getColumnIndex("isfromsync"));
        }
        return syncValue;
    }

    /**
     * Untitled, transparent-background dialog that closes on back or an outside touch.
     */
    private void showCollaboratorShareSuccessDialog() {
        Dialog dialog = new Dialog(getActivity());
        View view = getLayoutInflater().inflate(R.layout.collaborator_share_success_dialog, null);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Labels any recorded storage permission as "Storage" once, and shows the rationale text with
     * that label. The list prints as "[Storage]" and loses its brackets. Its button opens the
     * app's system settings page, and the dialog cannot be dismissed by an outside touch.
     */
    private void callNeverAskAgainDialog() {

        ArrayList<String> askAgainPermissions = new ArrayList<>();

        if (neverAskAgainList != null) {
            for (int i = 0; i < neverAskAgainList.size(); i++) {
                if (neverAskAgainList.get(i).equals(Manifest.permission.READ_EXTERNAL_STORAGE) || neverAskAgainList.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (!askAgainPermissions.contains("Storage"))
                        askAgainPermissions.add("Storage");
                }
            }

            String askAgainPermissionString = askAgainPermissions.toString().replace("[", "");
            askAgainPermissionString = askAgainPermissionString.replace("]", "");
            textForDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + askAgainPermissionString);
            Button permissionForSettings = (Button) dialogForOpenSettings.findViewById(R.id.button);
            permissionForSettings.setText(R.string.open_settings);
            permissionForSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogForOpenSettings.dismiss();
                    Utility.startInstalledAppDetailsActivity(oActivity);
                }
            });
            dialogForOpenSettings.setCanceledOnTouchOutside(false);
            dialogForOpenSettings.show();
        }
    }

    /**
     * Host refresh after offline and star changes in dual pane.
     */
    public interface UpdateListAdapterInterface {
        void updateListAdapter();
    }

    /**
     * Called when setting the counter or title in setUpViewsForPager throws
     * IndexOutOfBoundsException.
     */
    public interface LauncBrandingFragment {
        void removePager();
    }

    /**
     * Host list refresh: "" after a delete or a saved file, "star" after a failed star update.
     */
    public interface UpdateListView {
        void updateListview(String type);
    }

    /**
     * Opens the thumbnail grid for the given category.
     */
    public interface LaunchThumbnailFragment {
        void launchThumbnailFragment(String category);
    }

    /**
     * Toggles the host's list panel and returns a flag that picks the arrow: true shows the right
     * arrow.
     */
    public interface SetHideFragment {
        boolean hideFragmentfrom_thumb();
    }

    public interface OnImageSelectedListener {
        public void onImageSelected(Integer refreshPosition,
                                    String newselect_path);
    }

    /**
     * Called on each page change in dual pane with the new position, the page's path, file name,
     * an empty date and a path argument.
     */
    public interface OnImageSelectedListener1 {
        public void onImageSelected(Integer refreshPosition,
                                    String newselect_path,
                                    String newselect_filename,
                                    String newselect_lmd, String newselect_ver);
    }

}
