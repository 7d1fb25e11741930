package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.browse.DedupListener;
import app.util.HttpDiskCache;
import app.cursor.FileListLoader;
import app.filebrowser.BackupListFragment;
import app.login.UpdateNicknameTask;
import app.permission.PermissionUtils;
import share.DeleteListener;
import com.dordero.android.idriveonline.DialogCallback;
import share.NicknameListener;
import share.ShareListener;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import util.BackgroundTask;
import app.util.CopyPasteTask;
import app.util.DeleteFilesTask;
import app.util.FileEntry;
import app.util.FileListAdapter2;
import app.util.FileListCache;
import app.util.GetTokenTask;
import app.util.LinkClipboard;
import app.util.MoveRequestTask;
import app.util.Refreshable;
import app.util.RenameTask;
import app.util.ResponseListener;
import app.util.RestoreFilesTask;
import app.util.ShareHelper;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import util.SynchronizedDataAsyncTask;
import app.util.UpdateListener;
import app.util.UploadColumns;
import app.util.UrlListener;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.trustedDevice.TrustedDeviceActivity;
import java.util.HashMap;

/**
 * File list screen with selection via a contextual action mode (copy, move, delete, offline,
 * rename, share, paste) and receivers that refresh rows while uploads, syncs and restores run. It
 * implements many task and dialog callbacks, so several fields carry state from one step of a flow
 * to a later callback.
 */
public class FileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>
        , ShareResultCallback, Refreshable, StateCallback,
        ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener,
        TweetTask.TweetFinishedListener,
        TwitterAuthDialog.TwitterLoginListener, UpdateListener, UrlListener,
        BackupListFragment.ItemsListener,
        GetTokenTask.ResultListener, NicknameListener, DeleteListener, DedupListener {
    public final int cameraRequestCode = 5865735;
    public final int galleryRequestCode = 4578566;
    public final int shareRequestCode = 929296;
    public final int deleteRequestCode = 767785;
    public final int moveRequestCode = 1233444;
    private String category = null;
    private TextView countText = null;
    public FileListLoader fileLoader = null;
    private String lastPath = "";
    private String accountId = "", accountStatus = "", accountName = "";
    private String initialPath = "";
    private String lastPath2 = "";
    public String oldFolderName = "";
    public Boolean isOfflineEnabled = false, isBackupMode = false;
    private String pendingName = "";
    public ActionMode actionMode = null;
    private RestoreFilesTask copyTask = null;
    private boolean isPasteMode = false;
    private MoveRequestTask fileActionTask = null;
    private CopyPasteTask currentTask = null;
    private RenameTask loaderCallbacks = null;
    private UpdateNicknameTask downloadManager = null;
    public Boolean folderChecked = false;
    private Boolean anyChecked = false, isOfflineAllowed = true;
    private boolean isOfflineQueued = false;
    private boolean cancelled = false, isDirty = false;
    private Boolean pendingReload = false;
    private DeleteFilesTask deleteTask = null;
    public String selectedPath = "", selectedName = "";

    HashMap<String, String> selectedItems;
    ContentReloader contentReloader;
    public Boolean fullScreenMode = false, autoLoadMore = false;
    private Boolean hasPendingOffline = false, isGalleryVisible = false;
    private LinearLayout bottomBar = null;
    public LinearLayout bottomBar2 = null;
    private Button actionButton = null, selectAllButton = null;
    private ImageView emptyIcon = null;
    private int selectedCount = 0;
    String lastResult = "", lastFolderName = "";
    public ProgressBar progressBar = null;
    private com.facebook.f_2 facebookManager = null;
    private t3.a_2 shareDialog = null;
    private androidx.appcompat.app.c_2 alertDialog = null;
    private View rootView = null;
    public RecyclerView recyclerView = null;
    public TextView emptyText = null;
    public FileListAdapter2 adapter = null;
    public String currentPath = "";
    public String backupName = "";
    boolean isFirstVisible = true;
    public SynchronizedDataAsyncTask downloadTask = null;
    Context appContext;
    private androidx.appcompat.app.a_2 actionBar;
    ShareMethod shareTarget;
    ShareLinkTask fetchTask;
    Intent pendingIntent;
    private TweetTask folderAdapter;
    private String shareText;
    CheckBox selectAllCheckBox;
    private ActionMode actionMode2;
    private TextView restoreStatusText;

    private SharedPreferences preferences;
    private boolean hasAccountSupport;
    SwipeRefreshLayout swipeRefresh;
    public boolean isDownloadMode = false;
    public boolean isRefreshing = false;
    public boolean downloading = false;
    public boolean isRestoreMode = false;
    String selectedFileName = "";
    HttpDiskCache diskCache = new HttpDiskCache();
    private GalleryFileUploadJobIntentService uploadService = null;
    private boolean isBusy2 = false;
    LinearLayoutManager layoutManager = null;
    private String[] permissions = PermissionUtils.getRequiredPermissions();
    public int permissionRequestCode = 101;
    private boolean isFirstLoad = true;
    private Dialog progressDialog = null;
    public boolean isSelectionMode = false;
    private boolean isLoadingMore = false;
    private boolean isDeviceFolder = false;
    private boolean isSharedFolder = false;
    String fileName = "", fileType = "", fileVersion = "", fileThumb = "", fileDeviceId = "";
    String pasteAction = "";
    String dedupPath = "";
    public String parentFolder = "";
    public boolean showThumbnails = true;
    private boolean isScrolling = false;
    public boolean isEditMode = false;
    private String lastUploadPath = "";
    private boolean receiversRegistered = false;
    String accountId2 = "", folderId = "", parentPath = "";
    boolean deduplicated = false;
    boolean firstResume = true;
    private String shareFilePath = "", shareFileType = "", shareFileName = "", shareFileId = "";
    public boolean isDialogShown = false;
    Activity hostActivity = null;
    private boolean isBackgroundTask = false;

    public String currentDeviceId = "0", deviceServerId = "";
    private int retryCount = 0;

    /**
     * Only a successful post gives the user feedback; b() and onCancel() only log.
     */
    private com.facebook.h_2<q3.b_2> facebookCallback = new com.facebook.h_2<q3.b_2>() {
        @Override
        public void onSuccess(q3.b_2 result) {

            Log.d("sharecallback", "onSuccess");

            Toast.makeText(appContext, appContext.getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void b(com.facebook.j_2 error) {
            Log.d("sharecallback", "onError");
        }

        @Override
        public void onCancel() {
            Log.d("sharecallback", "dialog got canceled");

        }


    };

    /**
     * Reloads only when the broadcast's path equals currentPath exactly (case-sensitive, unlike
     * the progress receivers). With no extras the path is compared against an empty string. The
     * list restarts from the gallery at position 0.
     */
    private BroadcastReceiver uploadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                BaseBundle extras = intent.getExtras();
                String uploadPath = extras != null ? extras.getString("uploadpath") : "";
                if (currentPath.equals(uploadPath)) {
                    fileLoader.refresh();
                    contentReloader.reload(0, "gallery");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final BroadcastReceiver accountTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only account type "F" (any case) refreshes the view. Any exception, including a
                // missing preference store, is swallowed silently.
                if (AppPrefs.get().getString("accounttype", "").equalsIgnoreCase("F")) {
                    refreshAccountView();
                }
            } catch (Exception e) {
            }
        }
    };

    private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String path = intent.getStringExtra("path");
                int progress = intent.getIntExtra("progress", 0);
                // adapter.m() runs once each time the reported path changes, not on every progress
                // tick, because lastUploadPath remembers the last file seen.
                if (!lastUploadPath.equalsIgnoreCase(path)) {
                    adapter.m();
                    lastUploadPath = path;
                }
                // Find the visible row that shows this file
                View view = null;
                // Rows are found by content description matching the file path, ignoring case, so
                // only rows currently laid out can show progress. A row with no content
                // description throws here and the outer catch ends the whole update.
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View child = recyclerView.getChildAt(i);
                    if (child.getContentDescription().toString().equalsIgnoreCase(path)) {
                        view = child;
                        break;
                    }
                }
                ProgressBar bar = null;
                if (view != null) {
                    bar = (ProgressBar) view.findViewById(R.id.upload_progress);
                }
                // Progress only moves forward; a late broadcast with a lower value never rolls the
                // bar back.
                if (bar != null && progress >= bar.getProgress()) {
                    bar.setProgress(progress);
                }
                // At 100 the list is reloaded so the finished file shows its final state.
                if (progress == 100) {
                    fileLoader.refresh();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver syncUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "progress" extra reads as 0, which takes the early refresh-and-return path
            // below.
            int progress = intent.getIntExtra("progress", 0);
            String uploadResult = intent.getStringExtra("uploadresult");
            String uploadPath = intent.getStringExtra("uploadpath");
            String path = intent.getStringExtra("path");
            try {
                int childCount = recyclerView.getChildCount();
                ProgressBar bar = null;
                View view = null;
                for (int i = 0; i < childCount; i++) {
                    try {
                        View child = recyclerView.getChildAt(i);
                        // Here a failing row is skipped by the inner catch, so the scan goes on to
                        // the remaining rows.
                        if (child.getContentDescription().toString().equalsIgnoreCase(path)) {
                            view = child;
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
                if (view != null) {
                    bar = (ProgressBar) view.findViewById(R.id.upload_progress);
                }
                if (bar != null && progress >= bar.getProgress()) {
                    bar.setProgress(progress);
                }
                // Any value other than 100 or -1 counts as in flight: refresh and stop. Only 100
                // or -1 reach the success check below.
                if (progress != 100 && progress != -1) {
                    fileLoader.refresh();
                    return;
                }
                // A full reload from offset 0 happens only on "SUCCESS" (any case) for the folder
                // being shown; uploads into other folders change nothing here.
                if (uploadResult != null && uploadResult.equalsIgnoreCase("SUCCESS")
                        && currentPath.equals(uploadPath)) {
                    fileLoader.setOffset(0);
                    fileLoader.refresh();
                    contentReloader.reload(0, "gallery");
                }
            } catch (Exception e) {
                Log.e("Exception", "Sync Update receiver:" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                stopRefreshing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Both callbacks are intentionally no-ops; responses are ignored.
     */
    ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(String path, String[] values) {
        }

        @Override
        public void onError(String path, String[] values) {
        }
    };

    /**
     * configType is read in onCreateActionMode and reused by onPrepareActionMode, so create must
     * run before prepare.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        private String configType = "";

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            actionMode2 = mode;
            // These flags are reset on every menu click. The OTP failure callbacks below set them
            // again before opening TrustedDeviceActivity, so a flag never carries over from an
            // earlier action.
            isDirty = false;
            cancelled = false;
            deduplicated = false;
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.id_cancel_paste:
                    selectAllButton.setText(R.string.restore_select_all);
                    bottomBar.setVisibility(View.GONE);

                    isPasteMode = false;
                    folderChecked = false;
                    rootView.setSelected(false);
                    actionMode = null;
                    adapter.setModeAndAction(UploadColumns.NORMAL, "");
                    adapter.m();
                    isOfflineAllowed = true;

                    selectedItems.clear();
                    // Swipe refresh was turned off in onCreateActionMode. It is turned back on
                    // only when k2() reports 0 and the first child is missing or sits at top 0;
                    // otherwise it stays off.
                    int enableSwipe = (layoutManager.k2() == 0
                            && (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() == 0)) ? 1 : 0;
                    swipeRefresh.setEnabled(enableSwipe != 0);
                    mode.finish();
                    return true;
                case R.id.id_copy:
                    if (!AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                    }
                    // Copy needs at least one selected item; with none the mode stays open so the
                    // user can keep selecting.
                    if (adapter.selection == null || adapter.selection.count() < 1) {
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_COPY));
                        return true;
                    }
                    actionBar.K(R.string.copy_to);
                    pasteAction = "copy";
                    isPasteMode = true;
                    if (mode != null) {
                        mode.finish();
                    }

                    enterPasteMode();
                    return true;
                case R.id.id_cut:
                    if (!AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                    }
                    if (adapter.selection == null || adapter.selection.count() < 1) {
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
                    } else {
                        actionBar.K(R.string.move_to);
                        pasteAction = "move";
                        isPasteMode = true;
                        if (mode != null) {
                            mode.finish();
                        }

                        enterPasteMode();
                    }

                    return true;
                case R.id.id_delete:
                    if (!AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                    }
                    if (adapter.selection == null || adapter.selection.count() < 1) {
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE));
                    } else {
                        isOfflineQueued = false;
                        // Delete needs a trusted device. When untrusted, an OTP is sent and
                        // deleteSelected() is not called from this path at all. On a failed send,
                        // cancelled is set and TrustedDeviceActivity starts with request code
                        // 3023.
                        if (!AppPrefs.get().getBoolean("isThisDeviceIPTrusted", false)) {
                            AppUtils.sendTrustedDeviceOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {

                                @Override
                                public void onSendTrustedDeviceOTPTaskCompleted(boolean sent) {
                                    if (!sent) {
                                        cancelled = true;
                                        Intent trustedDevice = new Intent(requireActivity(), TrustedDeviceActivity.class);
                                        startActivityForResult(trustedDevice, 3023);
                                    }

                                }
                            });
                        } else {
                            deleteSelected(mode);
                        }
                    }

                    return true;
                case R.id.id_offline:
                    if (!AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                    }
                    if (adapter.selection == null || adapter.selection.count() < 1) {
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_OFFLINE));
                    } else {
                        mode.finish();
                        // The progress dialog is shown only for more than 100 items, but
                        // dismissProgressDialog(39) below runs in every case.
                        if (adapter.selection != null && adapter.selection.count() > 100)
                            showProgressDialog(39);

                        isOfflineQueued = false;
                        if (!AppPrefs.get().getBoolean("isThisDeviceIPTrusted", false)) {
                            AppUtils.sendTrustedDeviceOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {

                                @Override
                                public void onSendTrustedDeviceOTPTaskCompleted(boolean sent) {
                                    if (!sent) {
                                        Intent trustedDevice = new Intent(appContext, TrustedDeviceActivity.class);
                                        startActivityForResult(trustedDevice, 3023);
                                    }
                                }
                            });
                        } else {
                            // Start a new thread to add files to offline
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    addSelectedToOffline();
                                    if (requireActivity() != null) {
                                        requireActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgressDialog(39);
                                                adapter.m();
                                                Toast.makeText(requireActivity().getApplicationContext(), R.string.FILES_ADDED_TO_OFFLINE, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                    return true;
                case R.id.id_paste:
                    // While downloading, these five backup names (any case) refuse pasted items;
                    // the mode stays open so the user can choose another target.
                    if (downloading && (backupName.equalsIgnoreCase("photos") || backupName.equalsIgnoreCase("other files") || backupName.equalsIgnoreCase("videos") || backupName.equalsIgnoreCase("music") || backupName.equalsIgnoreCase("apps"))) {
                        // device folders do not accept pasted items
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER));
                    } else {
                        // Only "move" (any case) moves; every other value, including an empty one,
                        // copies.
                        if (pasteAction.equalsIgnoreCase("move")) {
                            pasteMove();
                        } else {
                            pasteCopy();
                        }

                        // Paste state is cleared only after a paste was started, so a refused
                        // paste keeps the pending copy or move.
                        isPasteMode = false;
                        mode.finish();
                        pasteAction = "";
                    }
                    return true;
                case R.id.id_rename:
                    if (!AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                    } else {
                        // Rename needs exactly one item. 0 and 2+ get different messages and
                        // return with the mode still open.
                        if (adapter.selection == null || adapter.selection.count() != 1) {
                            if (adapter.selection != null && adapter.selection.count() > 1) {
                                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_MORE_FILES__SELECTED_RENAME));
                            } else {
                                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RENAME));
                            }
                            return true;
                        }
                        showRenameDialog();
                    }
                    // Also reached when offline, so the mode closes after the no-internet toast.
                    mode.finish();
                    return true;
                case R.id.id_share:
                    FileListAdapter2.SelectionState selection = adapter.selection;
                    if (selection == null || selection.count() < 1) {
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
                        return true;
                    }
                    // At most 500 items can be shared; 501 or more shows the limit message and
                    // leaves the mode open.
                    if (adapter.selection.count() > 500) {
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.share_files_limit_message));
                        return true;
                    }
                    // The history list is cleared and refilled in selection order. Each entry's
                    // sixth argument is the constant "0", and getHistoryItems() must return a list
                    // again after being set to null.
                    FileListCache.setHistoryItems(null);
                    int index = 0;
                    for (String key : adapter.selection.getSelectedKeys()) {
                        HashMap<String, String> details = adapter.selection.getDetails(key);
                        FileListCache.getHistoryItems().add(index++, new FileEntry(key, details.get("filetype"), details.get("filename"), details.get("filethumb"), details.get("fileversion"), "0", details.get("filedeviceuniqueid")));
                    }

                    shareSelectedFiles();
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Pull-to-refresh is disabled while selecting; both exit paths re-enable it under the
            // same top-of-list condition.
            swipeRefresh.setEnabled(false);
            SharedPreferences sp = AppPrefs.get();
            configType = sp.getString("configtype", "");
            String dedupeSetting = sp.getString("dedup", "no");

            mode.setTitle(R.string.MESG_SELECT_ITEM);

            // Inflate a menu resource providing context menu items
            MenuInflater inflater = requireActivity().getMenuInflater();
            // Dedup at the root folder picks the same menu whatever the config type.
            if (configType.equalsIgnoreCase("private")) {
                if (dedupeSetting.equalsIgnoreCase("yes") && isRootFolder()) {
                    inflater.inflate(R.menu.filelist_edit_actionmode_root_dedup, menu);
                } else {
                    inflater.inflate(R.menu.filelist_edit_actionmode_private_enc, menu);
                }

            } else {
                if (dedupeSetting.equalsIgnoreCase("yes") && isRootFolder()) {
                    inflater.inflate(R.menu.filelist_edit_actionmode_root_dedup, menu);
                } else {
                    inflater.inflate(R.menu.filelist_edit_actionmode, menu);
                }
            }

            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectAllButton.setText(R.string.restore_select_all);
            bottomBar.setVisibility(View.GONE);
            isPasteMode = false;
            folderChecked = false;
            rootView.setSelected(false);
            actionMode = null;
            adapter.setModeAndAction(UploadColumns.NORMAL, "");
            adapter.m();
            isOfflineAllowed = true;


            selectedItems.clear();
            int enableSwipe = (layoutManager.k2() == 0
                    && (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() == 0)) ? 1 : 0;
            swipeRefresh.setEnabled(enableSwipe != 0);
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode,
        // but may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The menu is rebuilt from scratch on every invalidate. Priority order: dedup root,
            // then selection type 1, then normal edit, then paste.
            menu.clear();
            String dedupeSetting = AppPrefs.get().getString("dedup", "no");
            if (dedupeSetting.equalsIgnoreCase("yes") && isRootFolder()) {
                MenuInflater inflater = requireActivity().getMenuInflater();
                inflater.inflate(R.menu.filelist_edit_actionmode_root_dedup, menu);
            } else if (getSelectionType() == 1) {
                MenuInflater inflater = requireActivity().getMenuInflater();
                if (configType.equalsIgnoreCase("private")) {
                    // With anyChecked set, the shortcut or share-only menu is used; otherwise only
                    // delete or share-delete is offered.
                    if (anyChecked)
                        inflater.inflate(R.menu.enc_shortcut_actionmode, menu);
                    else
                        inflater.inflate(R.menu.only_delete_actionmode, menu);
                }

                else {
                    if (anyChecked)
                        inflater.inflate(R.menu.share_only_actionmode, menu);
                    else
                        inflater.inflate(R.menu.share_delete_actionmode, menu);
                }
                bottomBar.setVisibility(View.GONE);
            } else {
                // The bottom bar is shown only for normal multi-select; the other menus hide it.
                if (!isPasteMode) {
                    mode.setTitle(getResources().getString(R.string.MESG_SELECT_ITEM));

                    // Inflate a menu resource providing context menu items
                    MenuInflater inflater = requireActivity().getMenuInflater();
                    if (configType.equalsIgnoreCase("private")) {
                        if (isOfflineAllowed) {
                            if (dedupeSetting.equalsIgnoreCase("yes")) {
                                inflater.inflate(R.menu.filelist_edit_actionmode_private_enc_dedup, menu);
                            } else {
                                inflater.inflate(R.menu.filelist_edit_actionmode_private_enc, menu);

                            }
                        } else {
                            if (dedupeSetting.equalsIgnoreCase("yes")) {
                                inflater.inflate(R.menu.filelist_edit_actionmode_no_offline_private_enc_dedup, menu);
                            } else {
                                inflater.inflate(R.menu.filelist_edit_actionmode_no_offline_private_enc, menu);


                            }


                        }

                    } else {
                        if (isOfflineAllowed) {
                            if (dedupeSetting.equalsIgnoreCase("yes")) {
                                inflater.inflate(R.menu.filelist_edit_actionmode_dedup, menu);
                            } else {
                                inflater.inflate(R.menu.filelist_edit_actionmode, menu);
                            }
                        } else {
                            if (dedupeSetting.equalsIgnoreCase("yes")) {
                                inflater.inflate(R.menu.filelist_edit_no_offline_actionmode_dedup, menu);
                            } else {
                                inflater.inflate(R.menu.filelist_edit_no_offline_actionmode, menu);
                            }

                        }

                    }
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    // Paste mode drops the row selection UI and shows the paste menu.
                    mode.setTitle(R.string.SUCCESS_MOVE_SELECTED);

                    MenuInflater inflater = requireActivity().getMenuInflater();
                    inflater.inflate(R.menu.paste_actionmode, menu);
                    adapter.setModeAndAction(UploadColumns.NORMAL, "");
                    adapter.m();
                    selectAllButton.setText(R.string.restore_select_all);
                    bottomBar.setVisibility(View.GONE);
                }
            }
            if (menu.findItem(R.id.id_rename) != null) {
                // adapter.selection must not be null here; it is read without a check.
                int count = adapter.selection.count();
                MenuItem modeRenameItem = menu.findItem(R.id.id_rename);
                // Rename is hidden once two or more items are selected, matching the exactly-one
                // rule in onActionItemClicked.
                if (count >= 2) {
                    modeRenameItem.setVisible(false);
                } else {
                    modeRenameItem.setVisible(true);
                }
            }
            if (adapter.selection.count() == 0) {
                mode.setTitle(R.string.MESG_SELECT_ITEM);

            } else {
                // Title gives the count, for example 3 items gives "3 " followed by the "selected"
                // string.
                mode.setTitle(adapter.selection.count() + " " + getResources().getString(R.string.selected));
            }

            return true;
        }
    };

    DialogCallback dialogHelper = new DialogCallback() {
        @Override
        public void onRenameClicked(String path, String currentName) {
            performFileOperation(27, path, currentName);
        }

        @Override
        public void onDedupClicked(String id) {
            // Uses the same rules as the share menu item (at least 1, at most 500 items); the id
            // argument is not used.
            if (adapter.selection != null && adapter.selection.count() > 0) {
                if (adapter.selection.count() > 500) {
                    AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.share_files_limit_message));
                    return;
                }
                FileListCache.setHistoryItems(null);
                int index = 0;
                for (String key : adapter.selection.getSelectedKeys()) {
                    HashMap<String, String> details = adapter.selection.getDetails(key);
                    FileListCache.getHistoryItems().add(index++, new FileEntry(key, details.get("filetype"), details.get("filename"), details.get("filethumb"), details.get("fileversion"), "0", details.get("filedeviceuniqueid")));
                }

                shareSelectedFiles();

            } else {
                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
            }
        }

        @Override
        public void onDeduplicateNormalClicked(Context context, String name, String uc, String pc) {
            // The dedup arguments are kept in fields so they outlive this call. On the untrusted
            // path startDedup() is not run here, and a failed OTP send sets deduplicated before
            // opening TrustedDeviceActivity with 3023.
            accountId2 = name;
            folderId = uc;
            parentPath = pc;
            boolean isIPTrusted = AppPrefs.get().getBoolean("isThisDeviceIPTrusted", false);
            if (!isIPTrusted) {
                AppUtils.sendTrustedDeviceOtp(context, false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                    @Override
                    public void onSendTrustedDeviceOTPTaskCompleted(boolean sent) {
                        if (!sent) {
                            deduplicated = true;
                            Intent trustedDevice = new Intent(context, TrustedDeviceActivity.class);
                            startActivityForResult(trustedDevice, 3023);
                        }
                    }
                });
            } else {
                startDedup(37, name, uc, pc);
            }
        }

        @Override
        public void onNicknameClicked(String name, String id) {
            // Only name is passed on, with code 41; id is not used.
            startDedupById(41, name);
        }
    };

    ShareListener shareListener = new ShareListener() {
        @Override
        public void shareNormal() {
            // shareTarget must be set before the link is requested, because onShareTaskCompleted
            // routes the result by it.
            shareTarget = ShareMethod.NORMAL_SHARE;
            startShare("NO", "");
        }

        @Override
        public void onShareTaskCompleted(String[] pending, int result, boolean isMulti, boolean dedupRoot) {
            // Closes the dialog that refreshHandler opened with the same code 11.
            dismissProgressDialog(11);
            String summary = fetchTask.getResultMessage();
            // A null result message gets a generic error, so the branches below can treat summary
            // as non-null.
            if (summary == null) {
                AppUtils.showMessage(requireActivity(), appContext, appContext.getResources().getString(R.string.ERROR_EXCEPTION));
                return;
            }

            if (summary != null && summary.equalsIgnoreCase("SUCCESS")) {
                String url = fetchTask.getLink();
                String path = fetchTask.getItemName();
                String type = fetchTask.getItemType();
                String id = fetchTask.getAccountId();
                String parentpath = fetchTask.getParentPath();
                if (shareTarget == ShareMethod.POST_ON_WALL) {
                    // The name is the text after the last '/'; a path with no slash is used whole
                    // (lastIndexOf gives -1, plus 1 is 0). Example: "/a/b/c.jpg" gives "c.jpg".
                    String name = path.substring(path.lastIndexOf("/") + 1);

                    postToFacebookWall(path, type, name, url, id, parentpath);
                } else if (shareTarget == ShareMethod.POST_ON_FRIENDS_WALL) {
                    String name = path.substring(path.lastIndexOf("/") + 1);
                    postToFriendsWall(path, type, name, url, id);
                } else if (shareTarget == ShareMethod.COPY_PUBLIC_LINK) {
                    LinkClipboard.copyLink(appContext, url);
                } else if (shareTarget == ShareMethod.TWEET)
                    postTweet(url);
                else if (shareTarget == ShareMethod.NORMAL_SHARE) {
                    // NORMAL_SHARE sends to the component of pendingIntent, so pendingIntent must
                    // be set before shareNormal() is used.
                    ShareHelper.sendShareFiles(pendingIntent.getComponent(), appContext, pending);
                }
            } else {
                // Credential, unconfigured-account and authentication failures wipe all local data
                // via deleteAllData(). Maintenance, server-connection and other messages are only
                // shown. An empty summary shows nothing.
                if ((summary != null && summary.toLowerCase().contains("invalid username or password")) || summary.equalsIgnoreCase("INVALID PASSWORD")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onShareTaskCompleted() :: " + summary);
                    AppUtils.deleteAllData(appContext);
                    AppUtils.showToast(appContext, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else if (summary.indexOf("INVALID SERVER ADDRESS") != -1) {
                    handleInvalidServer();
                    AppUtils.showMessage(requireActivity(), appContext, requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                } else if (summary.contains("ACCOUNT NOT YET CONFIGURED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onShareTaskCompleted() 1:: " + summary);
                    AppUtils.deleteAllData(appContext);
                    AppUtils.showToast(appContext, requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                } else if (summary.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onShareTaskCompleted() 2:: " + summary);
                    AppUtils.deleteAllData(appContext);
                    AppUtils.showToast(appContext, requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (summary.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    AppUtils.showAlert(requireActivity(), appContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (summary.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                    AppUtils.showMessage(requireActivity(), appContext, getResources().getString(R.string.server_error_connection_msg));
                } else if (!summary.equalsIgnoreCase("")) {
                    AppUtils.showMessage(requireActivity(), appContext, summary);
                }
            }
        }

        @Override
        public void onShareTextEntered(String text) {
            shareText = text;
            // Every " \n" becomes " ", for example "hi \nthere" becomes "hi there". Text that is
            // empty after trim() is ignored and the dialog stays open.
            shareText = shareText.replace(" \n", " ");
            if (shareText.trim().length() > 0) {
                closeShareDialog();
                showProgressDialog(14);
                folderAdapter = new TweetTask(requireActivity(), FileListFragment.this);
                folderAdapter.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{shareText});
            }
        }

        @Override
        public void onShareToTwitter() {
            shareTarget = ShareMethod.TWEET;
            startTwitterShare();
        }

        @Override
        public void postOnWall() {
            shareTarget = ShareMethod.POST_ON_WALL;
            requestShareLink("", "");
        }

        @Override
        public void copyPublicLink() {
            shareTarget = ShareMethod.COPY_PUBLIC_LINK;
            requestShareLink("", "");
        }
    };

    /**
     * Every message shows dialog 11 and starts a fresh ShareLinkTask; onShareTaskCompleted
     * dismisses dialog 11 when it ends.
     */
    Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            showProgressDialog(11);
            fetchTask = new ShareLinkTask(requireActivity(), FileListFragment.this, false);
            fetchTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{"", ""});
        }
    };
    String shareName = "";
    String pendingNickname = "";

    private BroadcastReceiver backupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Show restore progress while files are still being downloaded
                if (AppUtils.getTotalFilesCountDownload(context) > 0) {
                    bottomBar2.setVisibility(View.VISIBLE);
                    // The counts are read again inside the check; total and completed feed the
                    // status text.
                    int total = AppUtils.getTotalFilesCountDownload(context);
                    int completed = AppUtils.getDownloadedFilesCount(context);
                    // completed is raised to at least 1 so the text never reads "0 of N"; for
                    // example 0 of 5 shows as "1 of 5".
                    if (completed == 0) completed = 1;

                    if (total == 0) {
                        restoreStatusText.setText(getResources().getString(R.string.MESG_RESTORING));
                    } else {
                        restoreStatusText.setText(
                                getResources().getString(R.string.restoring_file) +
                                        completed + getResources().getString(R.string.of) +
                                        total + getResources().getString(R.string.dots)
                        );
                    }
                } else {
                    // When nothing is left to download, the bar is hidden and both stored counts
                    // are reset to 0.
                    bottomBar2.setVisibility(View.GONE);
                    AppUtils.saveDownloadCounts(context, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver mediaRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.m();
        }


    };

    /**
     * Public, non-static receiver; each instance holds a reference to its enclosing fragment.
     */
    public class AdapterRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.m();
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after
     * configuration changes or process death.
     */
    public FileListFragment() {
    }

}
