package app.filebrowser;

import app.adapters.FileListAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareMode;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;
import java.util.HashMap;

import app.permission.PermissionUtils;

import share.ShareListener;

import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;

import app.util.AppLogger;
import utils.AppPrefs;
import utils.AppUtils;
import app.util.CopyPasteTask;
import app.util.FileInfoStore;
import app.util.GetTokenTask;
import app.util.HttpDiskCache;
import app.util.ImageCache;
import app.util.Refreshable;
import app.util.RestoreFilesTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;

/**
 * This fragment shows a synced folder's file list. It supports pull to refresh, select-all, paste
 * and move, and restore, and it handles results from the share and login flows.
 */
public class SyncFileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, ShareResultCallback, Refreshable, StateCallback,
        ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener, UpdateListener, UrlListener, FileActionsFragment.ItemActionListener, GetTokenTask.ResultListener, ChoiceFragment.ChoiceListener {
    private TextView statusText;
    ActionListener actionListener;
    Context appContext;
    ShareMode shareMode;
    private boolean busy;
    private boolean hasSecondaryLogin;
    private ActionBar actionBar;
    public SwipeRefreshLayout swipeRefresh;
    OfflineJobIntentService offlineService;
    ScrollListener scrollListener;
    private Cursor cursor;
    private CallbackManager callbackManager = null;
    private t3.a_2 shareHelper = null;
    private View rootView = null;
    public RecyclerView recyclerView = null;
    public TextView filePathView = null;
    public ImageView dummyView = null;
    public FileListAdapter adapter = null;
    private FileInfoStore accessChecker = null;
    public String currentPath = "";
    public String currentCategory = "";
    public String backupFolder = "";
    public TextView loadingText = null;
    public TextView emptyText = null;
    public ProgressBar progressBar = null;
    private String category = null;
    private TextView countView = null;
    private String phoneState = "";
    private String accountName = "";
    private String downloadPath = "";
    public ActionMode actionMode = null;
    private boolean isBusy = false;
    private CopyPasteTask copyTask2 = null;
    private HttpDiskCache diskCache = null;
    public String deviceId = "";
    public String pendingQuery = "";
    public boolean restoreOnResume = false;
    private boolean downloadPending = false;
    private LinearLayout actionPanel = null;
    public LinearLayout bottomBar = null;
    private Button restoreButton = null;
    private Button selectAllButton = null;
    private ImageView emptyIcon = null;
    private int viewMode = 0;
    public RestoreFilesTask fileSelector = null;
    public String breadcrumbPath = "";
    public boolean canUpload = false;
    public boolean isDeviceFolder = false;
    public boolean backupInProgress = false;
    private SyncFileUploadJobIntentService uploadService = null;
    LinearLayoutManager layoutManager = null;
    private boolean isCancelled;
    private Dialog progressDialog;
    public boolean isDialogShowing;
    private boolean isPaused2;
    private androidx.appcompat.app.c_2 alertDialog;
    private boolean actionPending;
    private String lastPath;
    private FacebookCallback<q3.b_2> shareCallback;
    private final BroadcastReceiver networkReceiver;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver uploadReceiver;
    boolean hasLoaded;
    public boolean isActive;
    Activity hostActivity;
    public ActionMode.Callback actionModeCallback;
    private boolean isCreated;
    BroadcastReceiver downloadReceiver2;
    private BroadcastReceiver connectivityReceiver;
    BroadcastReceiver fileListUpdateReceiver;

    /**
     * The host activity must implement this interface. It is cast in onAttach.
     */
    public interface ActionListener {
        void onItemChosen(int viewType, String path, String categoryName);

        void onItemRemoved(int position, String categoryName);

        void hideProgress();

        void onItemsAction(int position, String categoryName, String columnValue, String categoryValue, String counts);
    }

    @Override
    public void onPostToWall() {
        // The share mode is set before the task starts so the task acts on a wall post.
        shareMode = ShareMode.POST_ON_WALL;
        startFileTask("", "");
    }

    /**
     * This returns null when no upload service exists, after logging and calling
     * onNoUploadService, so callers must handle null. uploadService is assigned in onCreate.
     */
    public Integer getUploadProgress(String path) {
        if (uploadService != null) {
            return uploadService.getFileProgress(path);
        }
        Log.e("at progress Service=", "null");
        onNoUploadService();
        return null;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback manager gets the result first so the Facebook SDK sees its own login and
        // share results. It is created in onCreate, so this relies on onCreate having run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // The restore runs only if all-files access is granted by the time this request code
        // returns. Otherwise the denial dialog is shown and nothing is restored.
        if (requestCode == 766878) {
            if (PermissionUtils.hasAllFilesPermission(appContext)) {
                restoreSelected();
            } else {
                PermissionUtils.showPermissionDeniedDialog(requireActivity(), 1, true);
            }
        } else {
            if (resultCode == 331) {
                // With result code 331, missing data ends here silently, and a missing "Result"
                // extra shows the generic error instead.
                if (data == null)
                    return;
                //the share screen reports its outcome in the "Result" extra
                String result = data.getStringExtra("Result");
                if (result == null) {
                    AppUtils.showMessage2(requireActivity(), appContext, appContext.getResources().getString(R.string.ERROR_EXCEPTION));
                    return;
                }
                //if shared successfully.
                if (result != null && result.equalsIgnoreCase("SUCCESS")) {
                    showShareSuccessDialog();

                } else {
                    // The checks run top to bottom and the first match wins. Invalid credentials,
                    // an unconfigured account and failed authentication wipe all local data before
                    // the toast, while the other outcomes only show a message. An empty result
                    // shows nothing.
                    if ((result != null && result.toLowerCase().indexOf("invalid username or password") != -1)
                            || result.equalsIgnoreCase("INVALID PASSWORD")) {
                        AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onActivityResult() :: "+result);
                        AppUtils.deleteAllData(appContext);
                        AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

                    } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                        AppUtils.showMessage2(requireActivity(), appContext, requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                    } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                        AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onActivityResult() 1:: "+result);
                        AppUtils.deleteAllData(appContext);
                        AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                    } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onActivityResult() 2:: "+result);
                        AppUtils.deleteAllData(appContext);
                        AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                    } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                        AppUtils.showMessage(requireActivity(), appContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                        AppUtils.showMessage2(requireActivity(), appContext, getResources().getString(R.string.server_error_connection_msg));
                    } else if (!result.equalsIgnoreCase("")) {
                        //there may be an error, like server is down.
                        AppUtils.showMessage2(requireActivity(), appContext, result);
                    }
                }

            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //hold a reference to the activity
        try {
            hostActivity = activity;
            // The host activity must implement ActionListener, or attaching fails with a
            // ClassCastException.
            actionListener = (ActionListener) activity;
            appContext = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        //initialize the disk cache and image cache for Thumbnails display
        ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(requireActivity(), "thumbs");
        cacheBuilder.setMemCacheSizePercent(requireActivity(), 0.1f);

        diskCache = new HttpDiskCache(requireActivity(), 50);
        diskCache.setLoadingImage(R.drawable.jpeg_ft);
        diskCache.addImageCache(requireActivity().getSupportFragmentManager(), cacheBuilder);
        diskCache.setImageFadeIn(true);
        uploadService = new SyncFileUploadJobIntentService();
        offlineService = new OfflineJobIntentService();
        // Each receiver is registered on the application context and unregistered on the same
        // context in onDestroy, so registration and unregistration stay paired. hostActivity is
        // set in onAttach, which runs before onCreate.
        AppUtils.registerLocalReceiver(
                hostActivity.getApplicationContext(), downloadReceiver2,
                new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        AppUtils.registerLocalReceiver(
                hostActivity.getApplicationContext(), fileListUpdateReceiver,
                new IntentFilter("com.dordero.android.idriveonline.FileFragment_new.updatefilelist"));
        AppUtils.registerLocalReceiver(
                hostActivity.getApplicationContext(), connectivityReceiver,
                new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));
        AppUtils.registerLocalReceiver(hostActivity.getApplicationContext(), downloadReceiver,
                new IntentFilter("com.dordero.android.idriveonline.upload.SyncUploadTabActivity"));
        AppUtils.registerLocalReceiver(hostActivity.getApplicationContext(), uploadReceiver,
                new IntentFilter(
                        "com.dordero.android.idriveonline.upload.syncfinishedreceiver"));
        AppUtils.registerLocalReceiver(hostActivity.getApplicationContext(), networkReceiver,
                new IntentFilter("com.dordero.android.idriveonline.activities.BackupallActivtiy_New.errorDialogSync"));

        // The SDK must be initialized before the CallbackManager is created and handed to the
        // login and share helpers.
        FacebookSdk.sdkInitialize(hostActivity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        n3.m_2.e().p(callbackManager, new FacebookCallback<n3.o_2>() {
            @Override
            public void onSuccess(n3.o_2 result) {
                Log.e("First time login done", "");
            }

            @Override
            public void onError(FacebookException error) {

            }

            @Override
            public void onCancel() {

            }
        });
        // The share helper is bound to the same callbackManager that onActivityResult forwards
        // results to.
        shareHelper = new t3.a_2(this);
        shareHelper.g(callbackManager, shareCallback);
        //set boolean for available share APIs
        busy = t3.a_2.r(s3.f_2.class);
        hasSecondaryLogin = t3.a_2.r(s3.t_2.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SharedPreferences prefs = AppPrefs.getPreferences();

        // The device id joins the model and the identifier, so model "ModelX" and identifier
        // "1234" give "ModelX_1234".
        phoneState = AppUtils.getDeviceIdentifier(requireActivity().getApplicationContext());
        accountName = Build.MODEL;
        rootView = inflater.inflate(R.layout.filelist_new, container, false);
        deviceId = accountName + "_" + phoneState;

        requireActivity().invalidateOptionsMenu();
        //get the path of device
        Bundle extras = requireActivity().getIntent().getExtras();

        actionBar = ((AppCompatActivity) hostActivity).getSupportActionBar();
        // Any key missing from the extras leaves its field null. The checks below replace a null
        // or empty path and category.
        if (extras != null) {
            //path could be /foldername or /categoryname
            currentPath = extras.getString("drivepath");
            //this will be Name of the category to display
            currentCategory = extras.getString("drivename");
            //if category is present , then request will be for categories.
            category = extras.getString("category");
            downloadPending = extras.getBoolean("isFromSignup");
        }
        //if path is not present, set it to home
        if (currentPath == null || currentPath.equalsIgnoreCase("")) {
            currentPath = "/";

        } else {

            breadcrumbPath = currentPath;

        }
        // downloadPath and backupFolder both take the path after "/" has been filled in.
        downloadPath = currentPath;
        //if name of category is not present, set it to the sync title
        if (currentCategory == null || currentCategory.equalsIgnoreCase("")) {
            currentCategory = getResources().getString(R.string.sync);
        }
        //current path to download backupfolder
        backupFolder = currentPath;
        //initialize Recyclerview
        recyclerView = (RecyclerView) rootView.findViewById(R.id.mylistview);
        layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        filePathView = (TextView) rootView.findViewById(R.id.filepath);
        filePathView.setSelected(true);
        progressDialog = new Dialog(hostActivity);
        actionPanel = (LinearLayout) rootView.findViewById(R.id.id_bottom_bar);
        bottomBar = (LinearLayout) rootView.findViewById(R.id.bottom_progress_bar);
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(appContext, DownloadsListActivity.class));
            }
        });

        dummyView = (ImageView) rootView.findViewById(R.id.dummyview);
        dummyView.setVisibility(View.GONE);
        statusText = (TextView) rootView.findViewById(R.id.progressText);
        restoreButton = (Button) rootView.findViewById(R.id.id_restore);
        restoreButton.setTransformationMethod(null);
        selectAllButton = (Button) rootView.findViewById(R.id.id_selectall);
        selectAllButton.setTransformationMethod(null);
        emptyIcon = (ImageView) rootView.findViewById(R.id.id_download_cancel);
        pendingQuery = prefs.getString("syncEnabled", "");

        //pull to refresh
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"), Color.parseColor("#0086cb"), Color.parseColor("#a685b4"));

        // The pending-transfers bar is shown only when the pending count for "1" is above zero.
        // Tapping it opens the downloads list.
        if (AppUtils.getPendingCount(hostActivity, "1") > 0) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        emptyIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(22);

            }
        });

        //will select all the items or paste them depending on selectAll button's text
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("Range")
            public void onClick(View v) {
                //if the button is for paste
                if (selectAllButton.getText().equals(requireActivity().getApplicationContext().getResources().getString(R.string.paste))) {
                    // Items cannot be pasted into a device folder of these five built-in
                    // categories. The category is compared case-insensitively.
                    if (isDeviceFolder && (currentCategory.equalsIgnoreCase("photos")
                            || currentCategory.equalsIgnoreCase("other files")
                            || currentCategory.equalsIgnoreCase("videos")
                            || currentCategory.equalsIgnoreCase("music")
                            || currentCategory.equalsIgnoreCase("apps"))) {
                        AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                                requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER));
                        return;
                    }
                    pasteSelectedItems();
                } else if (selectAllButton.getText().equals(requireActivity().getApplicationContext().getResources().getString(R.string.move))) {
                    if (isDeviceFolder && (currentCategory.equalsIgnoreCase("photos")
                            || currentCategory.equalsIgnoreCase("other files")
                            || currentCategory.equalsIgnoreCase("videos")
                            || currentCategory.equalsIgnoreCase("music")
                            || currentCategory.equalsIgnoreCase("apps"))) {
                        AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                                requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER));
                        return;
                    }
                    moveSelectedItems();
                } else {
                    cursor = adapter.getCursor();
                    isDialogShowing = true;

                    accessChecker = new FileInfoStore(requireActivity().getApplicationContext());
                    canUpload = accessChecker.existsDevicePath(currentPath);
                    //select or deselect all
                    if (adapter.getItemCount() == adapter.selection.getCount()) {
                        adapter.selection.clear();
                        CheckBox boxChecked = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);
                        if (boxChecked != null) boxChecked.setChecked(false);
                        viewMode = 0;
                        selectAllButton.setText(R.string.restore_select_all);

                    } else {
                        HashMap<Integer, String> ids = new HashMap<Integer, String>();
                        ids.put(1, "");
                        ids.put(2, "");
                        ids.put(7, "");
                        ids.put(8, "");
                        ids.put(9, "");
                        ids.put(0, "");
                        ids.put(4, "");
                        ids.put(6, "");
                        ids.put(5, "");
                        isDialogShowing = false;
                        addCursorFiles(cursor, ids);
                    }
                    // The label is worked out again after the toggle, so it matches whether
                    // everything is now selected.
                    if (adapter.getItemCount() == adapter.selection.getCount()) {
                        selectAllButton.setText(R.string.restore_deselect_all);
                    } else {
                        selectAllButton.setText(R.string.restore_select_all);
                    }
                    if (actionMode != null) {
                        actionMode.invalidate();
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }

                // This is reached only after a paste or move, because the select-all branch
                // returns early.
                isBusy = false;
            }
        });

        //checks whether the selected files came from a phone and starts the restore
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (restoreButton.getText().equals(requireActivity().getApplicationContext().getResources().getString(R.string.cancel))) {
                    //cancel returns the list to its old state
                    resetRestoreView();
                } else {
                    boolean fromPhone = false;
                    Cursor cursor = adapter.getCursor();
                    try {
                        // Every row is scanned, and fromPhone becomes true if any row's devicetype
                        // is one of the listed phone types, compared case-insensitively. If any
                        // step throws, for example because the cursor is still null, the click
                        // ends without a message.
                        if (cursor.moveToFirst()) {
                            do {


                                String deviceName = cursor.getString(cursor.getColumnIndex("devicetype"));
                                cursor.getString(cursor.getColumnIndex("filename"));
                                if (deviceName.equalsIgnoreCase("android") || deviceName.equalsIgnoreCase("iphone") || deviceName.equalsIgnoreCase("ipad") || deviceName.equalsIgnoreCase("ipod touch") || deviceName.equalsIgnoreCase("WindowsPhone")) {
                                    fromPhone = true;
                                }


                            } while (cursor.moveToNext());
                        }
                        // A restore starts only when at least one item is selected. The action
                        // mode is closed after the permission check has been started.
                        if (adapter.selection.getCount() > 0) {
                            checkStoragePermission(fromPhone, "");
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                            actionPending = false;
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
                        }
                    } catch (Exception e) {
                    }

                }
            }
        });

        //initialize all view objects
        loadingText = (TextView) rootView.findViewById(R.id.empty);
        emptyText = (TextView) rootView.findViewById(R.id.no_files);
        progressBar = (ProgressBar) rootView.findViewById(R.id.title_progress_bar);
        //show them accordigly
        loadingText.setText(R.string.MESG_LOADING);
        loadingText.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // Arriving from signup shows dialog 1 straight away.
        if (downloadPending) {
            showDialog(1);
        }
        progressBar.setVisibility(View.VISIBLE);

        // Both "/" and "" are shown as the Home label rather than as a raw path.
        if (currentPath.equals("/") || currentPath.equals("")) {
            filePathView.setText(R.string.home);
        } else {
            filePathView.setText(currentPath);
        }

        //set the action bar title with the category name
        if (!currentCategory.equals("")) {
            try {
                // Only the exact value "Sync" maps to the localized title. If setting the title
                // throws, it falls back to the sync title.
                if (currentCategory.equals("Sync")) {
                    actionBar.setTitle(R.string.sync);
                } else {
                    actionBar.setTitle(currentCategory);
                }
            } catch (Exception e) {
                actionBar.setTitle(R.string.sync);
            }
        } else {
            actionBar.setTitle(R.string.sync);
        }
        //initialize adapter with cursor set to null if there are no files


        adapter = new FileListAdapter(requireActivity(), null, diskCache, this);

        recyclerView.setAdapter(adapter);
        // The scroll listener is created once and reused when the view is recreated.
        if (scrollListener == null) {
            scrollListener = new ScrollListener();
        }
        recyclerView.setOnScrollListener(scrollListener);
        countView = (TextView) rootView.findViewById(R.id.id_count);
        countView.setVisibility(View.GONE);
        // Search and shortcut entries open the folder directly instead of starting the loader, and
        // the breadcrumb drops its last segment, so "/a/b/c" becomes "/a/b". This needs
        // breadcrumbPath to contain a slash, because lastIndexOf returning -1 makes substring
        // throw.
        if (category != null && (category.equalsIgnoreCase("search") || category.equalsIgnoreCase("shortcut"))) {
            breadcrumbPath = breadcrumbPath.substring(0, breadcrumbPath.lastIndexOf("/"));
            openFolder(currentCategory, currentPath);
            IDriveApplication.isForeground = false;
        } else {
            AppUtils.countBackupItems(currentPath, requireActivity().getApplicationContext(), true);
            // Loader id 1 lists the current path, with this fragment receiving the callbacks.
            requireActivity().getSupportLoaderManager().initLoader(1, null, SyncFileListFragment.this);
        }

        // When either backup refresh flag is set, the list is reloaded once, and each flag is then
        // cleared so the reload does not repeat.
        if (AppUtils.getFacebookBackupRefresh(requireActivity()) || AppUtils.getInstagramBackupRefresh(requireActivity())) {
            reloadFileList();
            if (AppUtils.getFacebookBackupRefresh(requireActivity())) {
                AppUtils.setFacebookFileListRefresh(requireActivity(), false);
            }
            if (AppUtils.getInstagramBackupRefresh(requireActivity())) {
                AppUtils.setInstagramFileListRefresh(requireActivity(), false);
            }
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        return rootView;
    }



    @Override
    public void onDestroy() {
        try {
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), downloadReceiver2);
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), fileListUpdateReceiver);
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), connectivityReceiver);
            onEmptyResult();
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), downloadReceiver);
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), uploadReceiver);
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), networkReceiver);
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
