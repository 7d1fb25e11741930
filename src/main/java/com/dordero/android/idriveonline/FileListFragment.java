/*
 * Shows the entries of one account folder, read from the fileinfo table through a FileListLoader,
 * in a RecyclerView, and lets the user browse, select and act on them. Taps go through
 * toggleItemSelection and pasteIntoFolder, and long presses go through addItemSelection and an
 * ActionMode whose menu starts copy, move, delete, rename, offline, share and restore tasks. Each
 * task reports back through one of the callback interfaces the class implements, and those
 * callbacks update local records, restart the loader and show messages. currentPath, backupName,
 * pasteAction, adapter.selection and the FileListCache lists are read and written by many methods,
 * so a copy or move must pass collectSelectedItems, which snapshots the selection, before
 * validateCopyDestination or startCopyOrMove runs. Actions on a device that is not yet trusted
 * first send an OTP and open TrustedDeviceActivity with request code 3023, and onActivityResult
 * resumes the interrupted action from flags set beforehand.
 */
package com.dordero.android.idriveonline;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import account.ShareEmailTask;
import app.browse.DedupListener;
import app.util.HttpDiskCache;
import app.util.AppLogger;
import common.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import com.dordero.android.idriveonline.util.Constants;
import app.util.CopyPasteTask;
import app.util.DeleteFilesTask;
import app.util.FileListAdapter2;
import app.cursor.FileListLoader;
import app.util.GetTokenTask;
import app.util.HttpUtils;
import app.util.MoveRequestTask;
import app.util.Refreshable;
import app.util.ResponseListener;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import common.ThumbnailCache;
import app.util.UpdateListener;
import app.util.UrlListener;
import app.filebrowser.BackupListFragment;
import app.login.DeleteFileTask;
import listeners.DeleteListener;
import listeners.FileActionListener;
import listeners.NicknameListener;
import listeners.ShareListener;
import app.offline.OfflineStore;
import com.facebook.share.widget.ShareDialog;
import com.facebook.share.Sharer;
import app.util.RestoreFilesTask;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.trustedDevice.TrustedDeviceActivity;
import java.util.HashMap;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.util.Log;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import app.permission.PermissionUtils;
import app.permissions.PermissionGroups;
import permission2.PermissionType;
import app.util.FileInfoStore;
import app.util.FileItem;
import app.util.FileListCache;
import app.util.Md5Util;
import app.util.UploadColumns;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import androidx.appcompat.app.ActionBar;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import app.util.ResultListener;
import app.twitter.TweetDialogFragment;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import app.util.DeleteFacebookTask;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;
import androidx.loader.content.Loader;
import java.util.Hashtable;
import java.util.Set;
import util.Utility;
import android.content.res.Resources;
import androidx.fragment.app.FragmentActivity;
import app.util.FolderDetailsTask;
import android.view.KeyEvent;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import com.dordero.android.idriveonline.util.ClearableEditText;
import app.browse.DedupTask;
import app.browse.UpdateUniqueIdTask;
import listeners.ActivityCallback;
import app.login.UpdateNicknameTask;
import app.util.RenameTask;
import com.bumptech.glide.Glide;
import java.net.URLDecoder;
import java.util.Iterator;
import com.dordero.android.idriveonline.instagram.DeleteInstagramBackupRequest;
import com.facebook.share.model.ShareLinkContent;
import app.upload.UtilityWorkManager;
import app.util.SelectionInfo;
import android.os.BaseBundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import app.util.FileEntry;
import app.util.LinkClipboard;
import app.util.ShareHelper;
import android.content.IntentFilter;
import app.util.ImageCache;
import listeners.ResultHandler;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import permission.PermissionChecker;
import android.content.pm.PackageManager;
import androidx.annotation.NonNull;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements the listener interfaces of its tasks and dialogs, so each task is built with this
 * fragment as its callback target. Each completion method here then reads the task's result from
 * the field that holds it (currentTask, fileActionTask, copyTask, loaderCallbacks, shareEmailTask,
 * tweetPostTask, fetchTask). That field must still point to the same task when the callback runs.
 */
public class FileListFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, ShareResultCallback,
        Refreshable, StateCallback, ShareListener, ShareTargetFragment.TargetListener,
        TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener,
        UpdateListener, UrlListener, BackupListFragment.ItemsListener, GetTokenTask.ResultListener, NicknameListener,
        DeleteListener, DedupListener {

    /**
     * Static, so every instance of this fragment shares it. onPrepareActionMode shows the paste
     * menu while it is true. The cancel-paste item, the paste item and onDestroyActionMode set it
     * back to false.
     */
    private static Boolean isPasteMode = Boolean.FALSE;
    /**
     * Selected entries keyed by file name only: a folder maps to "false" and a file to "true".
     * After each deselection, toggleItemSelection enables the offline action again only when no
     * "false" value is left, that is, when no folder remains selected.
     */
    HashMap<String, String> selectedItems;
    /**
     * Cursor that loadInitialRecords hands to populateFileList together with the full set of
     * category codes.
     */
    private Cursor currentCursor;
    /**
     * Host activity, cast in onAttach. The copy, move, delete and rename callbacks report their
     * outcomes to it, and toggleItemSelection passes it the list position of a tapped file.
     */
    DialogCallback listener;
    TextView dialogText;
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Application context saved in onAttach. Worker threads, toasts and message helpers use it
     * where the activity may be gone, and the onCreate receivers are unregistered from it.
     */
    Context appContext;
    private androidx.appcompat.app.ActionBar actionBar;
    /**
     * Service object whose queueDownload is called for each selected file in
     * addSelectedFilesToOffline; onCreate assigns it.
     */
    OfflineJobIntentService offlineJobService;
    private ShareEmailTask shareEmailTask;
    ShareLinkTask performGetLink;
    Intent pendingIntent;
    TwitterAuthTask connectTask;
    private TweetTask tweetTask;
    private String tweetBody;
    GetTokenTask tokenTask;
    CheckBox selectAllBox;
    public String fileList;
    private ActionMode actionMode2;
    private boolean isLoading;
    /**
     * Shows the folder and file counts after a successful non-empty load. loadFolder and
     * pasteIntoFolder hide it on every restart, and onLoadFinished keeps it hidden while the
     * restore bar bottomBar2 is visible.
     */
    private TextView countText = null;
    private SharedPreferences preferences;
    private boolean showRationale;
    /**
     * Pull-to-refresh control. onCreateLoader and onCreateActionMode turn it off. onLoadFinished,
     * onDestroyActionMode and the scroll listener turn it back on only when the first row is
     * visible at its top edge, or when no row is laid out.
     */
    SwipeRefreshLayout swipeRefresh;
    ListScrollListener scrollListener;
    private com.facebook.CallbackManager facebookManager = null;
    private ShareDialog facebookShareDialog = null;
    private androidx.appcompat.app.AlertDialog alertDialog = null;
    private androidx.fragment.app.DialogFragment dialogFragment = null;
    private View rootView = null;
    public RecyclerView recyclerView = null;
    public TextView emptyText2 = null;
    public ImageView dummyImage = null;
    public FileListAdapter2 adapter = null;
    /**
     * Loader returned by onCreateLoader. The upload receivers call forceLoad on it directly, so
     * they expect a loader to exist before their broadcasts arrive. onResume reloads only when it
     * is non-null.
     */
    private FileListLoader fileLoader = null;
    /**
     * Path of the folder on display, used as the loader's selection and as the parent of every
     * path the list builds. Root is "/", and pasteIntoFolder strips a trailing slash from any
     * other path, e.g. "/Docs/" becomes "/Docs".
     */
    public String currentPath = "";
    /**
     * Last segment of currentPath, used for the title and by handleBack to cut currentPath back to
     * its parent. pasteIntoFolder sets it together with currentPath.
     */
    public String backupName = "";
    public String deviceId = "";
    public String backupPath = "";
    boolean awaitingStoragePermission = false;
    boolean isDeviceOnline = false;
    public TextView emptyText = null;
    public TextView centerMessageView = null;
    boolean hasMoreData = false;
    boolean isActive = true;
    /**
     * The same number appears as a literal in prepareItemMove, which opens the all-files access
     * screen with it. onActivityResult matches it to replay toggleItemSelection once access is
     * held.
     */
    public final int cameraRequestCode = 5865735;
    /**
     * Literal twin in prepareDeviceMove. Its result in onActivityResult replays addItemSelection
     * after all-files access is granted.
     */
    public final int galleryRequestCode = 4578566;
    /**
     * Literal twin in requestStoragePermissions for restores that are not backups. Its result in
     * onActivityResult continues with checkTrustedDevice when access is held.
     */
    public final int shareRequestCode = 929296;
    /**
     * Backup restore permission code, equal to REQUEST_FIRST_PERMISSION_DENIED. When every
     * category is held, both result handlers continue with checkTrustedDevice.
     */
    public final int deleteRequestCode = 767785;
    /**
     * Equal to REQUEST_SECOND_PERMISSION_DENIED. When every category is held, both result handlers
     * continue with loadInitialRecords.
     */
    public final int moveRequestCode = 1233444;
    public ProgressBar progressBar = null;
    private String friendsWallText;
    private TextView restoreStatusText;
    /**
     * Restore task started by startShare. cancelRestore and updateBottomBarVisibility cancel it
     * while it has not finished.
     */
    public RestoreFilesTask activeTask;
    private String publicLinkText;
    private String accountId = "";
    private String accountEmail;
    private String accountName = "";
    private String pendingName = "";
    private String initialPath = "";
    public String oldFolderName = "";
    /**
     * Set true by every onLoadFinished. On a landscape reset, pasteIntoFolder arms autoLoadMore
     * and may show dialog 1 only while this is still false, i.e. before the first load has
     * finished.
     */
    public Boolean fullScreenMode = false;
    /**
     * Set by exitRestoreMode when the backup name contains both the account id and the account
     * name.
     */
    public Boolean isBackupMode = false;
    private String category = null;
    public ActionMode actionMode = null;
    private boolean selectedAll;
    private DeleteFilesTask deleteTask = null;
    private CopyPasteTask performCopyMove;
    private MoveRequestTask fileActionTask = null;
    private HttpDiskCache diskCache = null;
    /**
     * Set by pasteIntoFolder on a landscape reset before the first load. The next non-empty
     * onLoadFinished clears it, and when fewer than 4 rows came back it first calls
     * refreshDeviceList once more.
     */
    public Boolean autoLoadMore = false;
    private Boolean isPrivateAccount;
    /**
     * False while any folder is selected, which makes onPrepareActionMode inflate the menu
     * variants without the offline action. onDestroyActionMode and the cancel-paste item reset it
     * to true.
     */
    private Boolean isOfflineAllowed = true;
    /**
     * Marks that the restore flow is waiting on trusted-device verification. checkTrustedDevice
     * sets it; the delete and offline actions and checkTrustedDeviceAndLoad clear it.
     * onActivityResult for request 3023 checks it first.
     */
    private boolean isOfflineQueued = false;
    /**
     * Set when the delete action had to wait for OTP verification. After a successful
     * verification, onActivityResult(3023) finishes actionMode2 through finishActionMode.
     */
    private boolean cancelled = false;
    /**
     * Set by checkTrustedDeviceAndLoad so that a successful OTP verification re-enters that
     * method. Each action-menu click resets it.
     */
    private boolean isDirty = false;
    /**
     * Armed by pasteIntoFolder on a landscape reset. onLoadFinished treats null as false, and on
     * an empty successful load it clears the flag and refreshes the device list once.
     */
    private Boolean autoRetry;
    private ThumbnailCache thumbnailCache;
    public String deviceServerId = "";
    public String parentFolderId;
    public Boolean isOfflineEnabled = false;
    /**
     * True when the item being handled is a device folder, or one of the nine category folders
     * directly under a device folder. It is passed to adapter.selection with every add and remove.
     */
    public Boolean folderChecked = false;
    /**
     * True after the current device's folder, or a category folder under a device folder, was
     * selected. It picks among the short menus in onPrepareActionMode, and together with
     * folderChecked it lets addItemSelection open dialog 43.
     */
    private Boolean anyChecked = false;
    private Boolean hasPendingOffline = false;
    /**
     * Bar with actionButton and selectAllButton, shown while selecting or while choosing a copy or
     * move destination.
     */
    private LinearLayout bottomBar = null;
    /**
     * Restore progress bar. It is shown while downloads are pending; see backupReceiver, onResume,
     * loadFolder and updateBottomBarVisibility.
     */
    public LinearLayout bottomBar2 = null;
    private Button actionButton = null;
    private Button selectAllButton = null;
    private ImageView emptyIcon = null;
    /**
     * Number of folders currently selected. startShare sends every item as a file when it is 0,
     * and checkTrustedDevice shows dialog 19 instead of starting the restore when it is above 0.
     */
    private int selectedCount = 0;
    String fileName = "";
    String fileType = "";
    public FileListAdapter2 adapter2;
    public String accountNickname;
    private int retryCount = 0;
    public String newFolderName;
    /**
     * True when the folder just opened is a device folder, or a category path resolved back to
     * one. It blocks pasting while inside a device category and picks the title style in
     * pasteIntoFolder.
     */
    public boolean downloading = false;
    /**
     * Set by handleBack so that the next pasteIntoFolder does not append backupName to
     * displayPath, because handleBack has already shortened it. toggleItemSelection clears it when
     * a folder row is opened.
     */
    public boolean isDownloadMode = false;
    /**
     * True when the opened device folder belongs to this device, according to isCurrentDevicePath.
     */
    public boolean backupRunning;
    public boolean isRefreshing = false;
    /**
     * Extra returned by TrustedDeviceActivity for request 3023; only "SUCCESS" resumes the pending
     * action. dismissPendingDialog acts only while this is empty.
     */
    String otpVerificationResponse;
    OfflineStore offlineStore;
    private GalleryFileUploadJobIntentService galleryUploadService;
    private boolean isBackgroundTask = false;
    LinearLayoutManager layoutManager = null;
    private String[] requiredPermissions;
    /**
     * Code 101, used for runtime permission requests in prepareItemMove and prepareDeviceMove. The
     * outcome is routed through the awaitingFirstPermission and awaitingSecondPermission flags,
     * not by this code.
     */
    public int permissionRequestCode = 101;
    /**
     * Set while prepareItemMove waits for a permission. onRequestPermissionsResult clears it and
     * replays toggleItemSelection when nothing was denied.
     */
    private boolean awaitingFirstPermission;
    private Dialog progressDialog = null;
    /**
     * When set, the next permission result re-runs populateFileList with only the categories whose
     * permissions are now held.
     */
    public boolean isDownloadPending;
    private boolean isMultiShare;
    private boolean isUpdated;
    private boolean isDeletedThisSession;
    String otpDate;
    String lastActionMessage;
    String shareLink;
    String folderName;
    String renameTo;
    /**
     * "copy", "move" or empty. While it is copy or move, long presses are ignored, category
     * folders cannot be opened as a destination, and the scroll listener keeps pull-to-refresh
     * off.
     */
    String pasteAction = "";
    String fileType2;
    public String deviceType;
    public boolean hidden;
    private boolean hasPendingPaste;
    /**
     * True when currentPath is a device folder. For the Contacts, Calendar, Call Logs and SMS
     * categories, pasteIntoFolder then opens a dedicated activity instead of listing files.
     */
    public boolean canRestore;
    private String lastFolderName = "";
    private boolean isLoadingMore = false;
    String shareName = "";
    String shareText;
    String copiedPath;
    /**
     * Set by requestStoragePermissions and checked last in onRequestPermissionsResult, which
     * continues with checkTrustedDevice if nothing was denied.
     */
    boolean awaitingBackupPermission;
    private com.facebook.FacebookCallback<Sharer.Result> shareCallback;
    private BroadcastReceiver downloadReceiver;
    private final BroadcastReceiver accountTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (AppPrefs.get().getString("accounttype", "").equalsIgnoreCase("F")) {
                    showQuotaFullDialog();
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Updates the restore line in bottomBar2 from the stored download counts each time the
     * download worker broadcasts.
     */
    private BroadcastReceiver backupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Show restore progress while files are still being downloaded
                if (AppUtils.getTotalFilesCountDownload(context) > 0) {
                    bottomBar2.setVisibility(View.VISIBLE);
                    int total = AppUtils.getTotalFilesCountDownload(context);
                    int completed = AppUtils.getDownloadedFilesCount(context);
                    // Before the first file finishes, the line reads 1 of N rather than 0 of N.
                    // E.g. total 12 and completed 0 give restoring_file + 1 + of + 12 + dots.
                    if (completed == 0) completed = 1;

                    // The total is read again here, so it can be 0 if the counts changed since the
                    // check above; that case shows the plain restoring text.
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
                    bottomBar2.setVisibility(View.GONE);
                    // With nothing left to download, the bar hides and the stored counts reset to
                    // 0 and 0, so the next restore starts from a clean count.
                    AppUtils.saveDownloadCounts(context, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Follows the upload queue. It moves the matching row's progress bar, forces a reload on each
     * intermediate tick, and restarts the loader when an upload into the folder on display
     * succeeds.
     */
    private BroadcastReceiver syncUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);
            String uploadResult = intent.getStringExtra("uploadresult");
            String uploadPath = intent.getStringExtra("uploadpath");
            String path = intent.getStringExtra("path");
            try {
                // Only rows currently laid out are searched. A row matches when its content
                // description equals the broadcast path, ignoring case; rows without a description
                // throw and are skipped by the inner catch.
                int childCount = recyclerView.getChildCount();
                ProgressBar bar = null;
                View view = null;
                for (int i = 0; i < childCount; i++) {
                    try {
                        View child = recyclerView.getChildAt(i);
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
                // The bar never moves backwards: with the bar at 60, a late broadcast of 40 is
                // ignored, while 75 is applied.
                if (bar != null && progress >= bar.getProgress()) {
                    bar.setProgress(progress);
                }
                // Progress 100 and -1 both count as finished. Any other value only forces the
                // current load to run again and stops here.
                if (progress != 100 && progress != -1) {
                    fileLoader.forceLoad();
                    return;
                }
                // Only a SUCCESS for this folder resets the loader mode to 0 and restarts loader
                // 0; uploads into other folders leave the list as it is.
                if (uploadResult != null && uploadResult.equalsIgnoreCase("SUCCESS")
                        && currentPath.equals(uploadPath)) {
                    fileLoader.setMode(0);
                    fileLoader.forceLoad();
                    reloadLoader("", 0);
                }
            } catch (Exception e) {
                Log.e("Exception", "Sync Update receiver:" + e.getMessage());
                e.printStackTrace();
            }
        }
    };
    private BroadcastReceiver fileRefreshReceiver;
    boolean awaitingSecondPermission;
    private String uploadPath;
    private String uploadName;
    private String shareSubject;
    private String shareUrl;
    public boolean hasSessionSupport;
    Activity hostActivity = null;
    ResponseListener progressListener;
    /**
     * Drives the contextual selection bar. The menu depends on config type, dedup setting, root
     * path and what is selected, and each item checks network and selection before starting its
     * task.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Config type read in onCreateActionMode and reused by onPrepareActionMode for the same
        // mode.
        private String configType = "";

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The mode is kept so onActivityResult can finish it after OTP verification. The four
            // resume flags are cleared so that a later trusted-device round trip resumes only this
            // click's action.
            actionMode2 = mode;
            isDirty = false;
            cancelled = false;
            deduplicated = false;
            // Handle item selection
            switch (item.getItemId()) {
                // Undoes a copy or move selection the same way onDestroyActionMode does, including
                // clearing the name map and deciding again whether pull-to-refresh is allowed,
                // then finishes the mode.
                case R.id.id_cancel_paste:
                    selectAllButton.setText(R.string.restore_select_all);
                    bottomBar.setVisibility(View.GONE);

                    isPasteMode = false;
                    folderChecked = false;
                    rootView.setSelected(false);
                    actionMode = null;
                    adapter.setModeAndAction(UploadColumns.NORMAL, "");
                    adapter.notifyDataSetChanged();
                    isOfflineAllowed = true;

                    selectedItems.clear();
                    // Swipe refresh was turned off in onCreateActionMode. It is turned back on
                    // only when findFirstVisibleItemPosition() reports 0 and the first child is missing or sits at top 0;
                    // otherwise it stays off.
                    int enableSwipe = (layoutManager.findFirstVisibleItemPosition() == 0
                            && (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() == 0)) ? 1 : 0;
                    swipeRefresh.setEnabled(enableSwipe != 0);
                    mode.finish();
                    return true;
                case R.id.id_copy:
                    // Copy, cut, delete and offline all refuse to work without a network: a toast
                    // is shown and the mode closes.
                    if (!AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                    }
                    // With nothing selected, the message is shown but the mode stays open so the
                    // user can still pick items.
                    if (adapter.selection == null || adapter.selection.count() < 1) {
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_COPY));
                        return true;
                    }
                    // The pending action lives on in pasteAction after the mode finishes.
                    // collectSelectedItems then copies the selected records into FileListCache and
                    // switches the adapter to copyOrMove browsing.
                    actionBar.setTitle(R.string.copy_to);
                    pasteAction = "copy";
                    isPasteMode = true;
                    if (mode != null) {
                        mode.finish();
                    }

                    collectSelectedItems();
                    return true;
                case R.id.id_cut:
                    if (!AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();
                        return true;
                    }
                    // Same checks as copy. pasteAction "move" later routes the paste to
                    // validateCopyDestination and MoveRequestTask instead of CopyPasteTask.
                    if (adapter.selection == null || adapter.selection.count() < 1) {
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
                    } else {
                        actionBar.setTitle(R.string.move_to);
                        pasteAction = "move";
                        isPasteMode = true;
                        if (mode != null) {
                            mode.finish();
                        }

                        collectSelectedItems();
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
                        // Marks this as outside the restore flow, so a later OTP success is not
                        // routed to checkTrustedDevice.
                        isOfflineQueued = false;
                        // An untrusted device must pass OTP verification first. When the OTP task
                        // reports false, cancelled is set and TrustedDeviceActivity opens; its
                        // success makes onActivityResult call finishActionMode, which shows dialog
                        // 0 and closes the mode. A trusted device goes to finishActionMode
                        // directly.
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
                            finishActionMode(mode);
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
                        // dismissNumberedDialog(39) below runs in every case.
                        if (adapter.selection != null && adapter.selection.count() > 100)
                            showProgressDialog(39);

                        isOfflineQueued = false;
                        // No resume flag is set on this path, so after a successful verification
                        // onActivityResult falls through to its last branch. That branch runs
                        // addSelectedFilesToOffline on a new thread and then closes dialog 39.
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
                                    addSelectedFilesToOffline();
                                    // The file work runs off the main thread. The dialog
                                    // dismissal, list refresh and toast are posted back to it and
                                    // skipped when the fragment has already lost its activity.
                                    final Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissNumberedDialog(39);
                                                adapter.notifyDataSetChanged();
                                                Toast.makeText(activity.getApplicationContext(), R.string.FILES_ADDED_TO_OFFLINE, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                    }
                    return true;
                case R.id.id_paste:
                    if (downloading && (backupName.equalsIgnoreCase("photos") || backupName.equalsIgnoreCase("other files") || backupName.equalsIgnoreCase("videos") || backupName.equalsIgnoreCase("music") || backupName.equalsIgnoreCase("apps"))) {
                        // device folders do not accept pasted items
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER));
                    } else {
                        // A move goes through validateCopyDestination, which starts
                        // MoveRequestTask; anything else is treated as a copy through
                        // startCopyOrMove. pasteAction is cleared and the mode closed only on this
                        // branch, so a refused paste keeps the pending action.
                        if (pasteAction.equalsIgnoreCase("move")) {
                            validateCopyDestination();
                        } else {
                            startCopyOrMove();
                        }

                        isPasteMode = false;
                        mode.finish();
                        pasteAction = "";
                    }
                    return true;
                case R.id.id_rename:
                    if (!AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                    } else {
                        // Rename needs exactly one item. More than one and none each give their
                        // own message, and both leave the mode open.
                        if (adapter.selection == null || adapter.selection.count() != 1) {
                            if (adapter.selection != null && adapter.selection.count() > 1) {
                                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_MORE_FILES__SELECTED_RENAME));
                            } else {
                                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RENAME));
                            }
                            return true;
                        }
                        // setCurrentFolder records the selected name in oldFolderName and shows
                        // dialog 3, and renameFolder later compares the typed name with it. The
                        // mode closes both when offline and after this call.
                        setCurrentFolder();
                    }
                    mode.finish();
                    return true;
                case R.id.id_share:
                    FileListAdapter2.SelectionState selection = adapter.selection;
                    if (selection == null || selection.count() < 1) {
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
                        return true;
                    }
                    // More than 500 selected items are refused before any link is requested.
                    if (adapter.selection.count() > 500) {
                        AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.share_files_limit_message));
                        return true;
                    }
                    // The history list is reset and refilled with one FileEntry per selected key,
                    // using the type, name, thumbnail, version and device id from the selection
                    // details and "0" in the sixth position. share() then opens the target picker
                    // that leads to the link request.
                    FileListCache.setHistoryItems(null);
                    int index = 0;
                    for (String key : adapter.selection.getSelectedKeys()) {
                        HashMap<String, String> details = adapter.selection.getDetails(key);
                        FileListCache.getHistoryItems().add(index++, new FileEntry(key, details.get("filetype"), details.get("filename"), details.get("filethumb"), details.get("fileversion"), "0", details.get("filedeviceuniqueid")));
                    }

                    share();
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Pull-to-refresh stays off for the whole selection; onDestroyActionMode and the
            // cancel item decide whether to turn it back on.
            swipeRefresh.setEnabled(false);
            SharedPreferences sp = AppPrefs.get();
            configType = sp.getString("configtype", "");
            String dedupeSetting = sp.getString("dedup", "no");

            mode.setTitle(R.string.MESG_SELECT_ITEM);

            // Inflate a menu resource providing context menu items
            MenuInflater inflater = requireActivity().getMenuInflater();
            // At root with dedup on, both config types use the dedup root menu; otherwise private
            // accounts get the private menu. onPrepareActionMode clears and replaces this menu
            // when it runs.
            if (configType.equalsIgnoreCase("private")) {
                if (dedupeSetting.equalsIgnoreCase("yes") && isRootPath()) {
                    inflater.inflate(R.menu.filelist_edit_actionmode_root_dedup, menu);
                } else {
                    inflater.inflate(R.menu.filelist_edit_actionmode_private_enc, menu);
                }

            } else {
                if (dedupeSetting.equalsIgnoreCase("yes") && isRootPath()) {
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
            adapter.notifyDataSetChanged();
            isOfflineAllowed = true;


            selectedItems.clear();
            int enableSwipe = (layoutManager.findFirstVisibleItemPosition() == 0
                    && (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() == 0)) ? 1 : 0;
            swipeRefresh.setEnabled(enableSwipe != 0);
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode,
        // but may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The menu is rebuilt from scratch on every invalidate, which toggleItemSelection and
            // addItemSelection trigger after each change.
            menu.clear();
            String dedupeSetting = AppPrefs.get().getString("dedup", "no");
            if (dedupeSetting.equalsIgnoreCase("yes") && isRootPath()) {
                MenuInflater inflater = requireActivity().getMenuInflater();
                inflater.inflate(R.menu.filelist_edit_actionmode_root_dedup, menu);
            } else if (hasSelection() == 1) {
                MenuInflater inflater = requireActivity().getMenuInflater();
                if (configType.equalsIgnoreCase("private")) {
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
                // Outside paste mode the menu depends on private config, isOfflineAllowed and
                // dedup, which gives eight possible layouts; the bottom bar is shown with them.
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
                    // In paste mode only the paste menu is shown and the adapter returns to normal
                    // mode, so the list can be browsed to a destination.
                    mode.setTitle(R.string.SUCCESS_MOVE_SELECTED);

                    MenuInflater inflater = requireActivity().getMenuInflater();
                    inflater.inflate(R.menu.paste_actionmode, menu);
                    adapter.setModeAndAction(UploadColumns.NORMAL, "");
                    adapter.notifyDataSetChanged();
                    selectAllButton.setText(R.string.restore_select_all);
                    bottomBar.setVisibility(View.GONE);
                }
            }
            // Rename stays visible for 0 or 1 selected items and is hidden for 2 or more.
            if (menu.findItem(R.id.id_rename) != null) {
                int count = adapter.selection.count();
                MenuItem modeRenameItem = menu.findItem(R.id.id_rename);
                if (count >= 2) {
                    modeRenameItem.setVisible(false);
                } else {
                    modeRenameItem.setVisible(true);
                }
            }
            // The title shows the count, e.g. 3 selected items give "3 " followed by the selected
            // string.
            if (adapter.selection.count() == 0) {
                mode.setTitle(R.string.MESG_SELECT_ITEM);

            } else {
                mode.setTitle(adapter.selection.count() + " " + getResources().getString(R.string.selected));
            }

            return true;
        }
    };
    private boolean hasAccountSupport;
    /**
     * Callbacks from the FileDialogFragment instances that showFileDialog and
     * showShareOrResetIdDialog create with this helper.
     */
    FileActionListener dialogHelper = new FileActionListener() {
        @Override
        public void onRenameClicked(String path, String currentName) {
            // In showRenameDialog the path argument becomes oldFileName and the current-name
            // argument becomes device_id.
            showRenameDialog(27, path, currentName);
        }

        // Follows the same link-sharing path as the share menu item, including the 500-item limit
        // and the history list refill.
        @Override
        public void onDedupClicked(String id) {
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

                share();

            } else {
                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
            }
        }

        @Override
        public void onDeduplicateNormalClicked(Context context, String name, String uc, String pc) {
            // The arguments are stored so that, if OTP verification is needed,
            // onActivityResult(3023) can reopen dialog 37 with them once deduplicated is set.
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
                // A trusted device goes straight to device dialog 37, with name, uc and pc as
                // device name, id and type.
                showDeviceDialog(37, name, uc, pc);
            }
        }

        @Override
        public void onNicknameClicked(String name, String id) {
            // Opens nickname dialog 41 for the given name.
            showDeviceNameDialog(41, name);
        }
    };
    ShareListener fileOperationListener;
    /**
     * Any message starts a fresh ShareLinkTask with empty arguments behind progress dialog 11.
     * scheduleRefresh posts the message, and shareListener.onShareTaskCompleted reads fetchTask's
     * result and closes the dialog.
     */
    Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            showProgressDialog(11);
            fetchTask = new ShareLinkTask(requireActivity(), FileListFragment.this, false);
            fetchTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{"", ""});
        }
    };
    String lastResult = "";
    String adid;
    private BroadcastReceiver sortReceiver;
    private BroadcastReceiver trustedIpReceiver;

    /*
     * Shows the rename dialog for the given file, targeting this fragment.
     */
    private void showRenameDialog(int dialogId, String oldFileName, String fileDeviceId) {
        // Any dialog already tagged with this id is removed in the same transaction that shows the
        // new one. Nothing is shown while the activity finishes, the fragment is being removed or
        // the name is empty, and the field is cleared in finally so it never keeps the dialog.
        androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(dialogId + "_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        try {
            if (!hostActivity.isFinishing() && !isRemoving() && !oldFileName.equals("")
                    && !(dialogFragment = new FileDialogFragment(this, dialogId)).isVisible()) {
                dialogFragment.setTargetFragment(this, dialogId);
                Bundle args = new Bundle();
                args.putString("oldFileName", oldFileName);
                args.putString("device_id", fileDeviceId);
                dialogFragment.setArguments(args);
                dialogFragment.show(ft, dialogId + "_dialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dialogFragment = null;
        }
    }

    /**
     * Only the first selected key is read, e.g. "/Docs/report.pdf" gives oldFolderName
     * "report.pdf". Dialog 3 then asks for the new name, and renameFolder closes it.
     */
    private void setCurrentFolder() {
        for (String path : adapter.selection.getKeys()) {
            oldFolderName = path.substring(path.lastIndexOf("/") + 1);
            break;
        }
        showProgressDialog(3);
    }

    /**
     * Recounts backup items for this path, empties the list, shows the loading state and restarts
     * loader 0.
     */
    private void refreshDeviceList() {
        AppUtils.countBackupItems(currentPath, requireActivity().getApplicationContext(), false);
        adapter.swapCursor(null);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.MESG_LOADING);
        progressBar.setVisibility(View.VISIBLE);
        reloadLoader("", 0);
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * Both orders put the current device first, then other devices, then file type ascending,
     * which puts folder rows ("0") before files. Next come uploads that started (rank 2) and new
     * ones (rank 1) before all others. The A to Z setting then sorts by name, the other setting by
     * newest modification date.
     */
    private String getSortQuery() {
        if (AppUtils.getSortTechnique(requireActivity().getApplicationContext()).equalsIgnoreCase("SORTA2Z")) {
            return getSortOrder2();
        } else {
            return getSortOrder();
        }
    }

    /**
     * Used when back is pressed at root with no copy or move pending.
     */
    private void returnToDashboard() {
        IDriveApplication.isForeground = false;
        IDriveActivity.isBackPressed = true;
        startActivity(new Intent(requireActivity(), DashboardActivityNew.class));
        requireActivity().finish();
    }

    /**
     * Returns from copy, move or restore selection to plain browsing: resets the adapter and
     * bottom bar, clears pasteAction and retitles the bar.
     */
    private void exitRestoreMode() {
        adapter.setModeAndAction(Constants.BROWSE_MODE, "");
        adapter.notifyDataSetChanged();
        actionButton.setText(R.string.retore_button_text);
        selectAllButton.setText(R.string.restore_select_all);
        bottomBar.setVisibility(View.GONE);
        pasteAction = "";

        // A backup name holding the account id is this account's device folder. If it also holds
        // the account name, it is renamed for display and isBackupMode is set; getDisplayName then
        // maps the name through the device list.
        if (backupName.indexOf(accountId) != -1) {
            if (backupName.indexOf(accountName) != -1) {
                backupName = "My Device Backup";
                isBackupMode = Boolean.TRUE;
            }
            backupName = getDisplayName(backupName);
            actionBar.setTitle(backupName);
        } else {
            // Other names lose their last underscore suffix, e.g. "Laptop_77" shows as "Laptop".
            if (backupName.contains("_")) {
                String trimmedBackupName = backupName.substring(0, backupName.lastIndexOf("_"));
                actionBar.setTitle(trimmedBackupName);
            } else {
                actionBar.setTitle(backupName);
            }
        }
        requireActivity().invalidateOptionsMenu();
        swipeRefresh.setEnabled(false);
    }

    /**
     * Switches the adapter to copyOrMove browsing. actionButton becomes Cancel, and
     * selectAllButton becomes Paste or Move to match pasteAction.
     */
    private void enterCopyOrMoveMode() {
        adapter.setModeAndAction(Constants.BROWSE_MODE, "copyOrMove");
        adapter.notifyDataSetChanged();
        requireActivity().invalidateOptionsMenu();
        bottomBar.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.cancel);

        if (pasteAction.equalsIgnoreCase("copy")) {
            selectAllButton.setText(R.string.paste);
        } else {
            selectAllButton.setText(R.string.move);
        }
    }

    /**
     * Requests a link for the selection behind dialog 11, passing the two strings. onTargetChosen
     * passes sharecanview and sharepassword; the Twitter, wall and copy-link paths pass empty
     * strings.
     */
    private void loadDeviceFiles(String accountId, String devicePath) {
        showProgressDialog(11);
        performGetLink = new ShareLinkTask(requireActivity(), this, false);
        performGetLink.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{accountId, devicePath});
    }

    /**
     * isDirty makes a later OTP success come back here. A trusted device shows OTP dialog 70 and
     * starts ShareEmailTask, whose result arrives in onShareTaskCompleted2.
     */
    private void checkTrustedDeviceAndLoad() {
        isDirty = true;
        isOfflineQueued = false;
        SharedPreferences preferences = AppPrefs.getPreferences();
        boolean trustedDevice = preferences.getBoolean("isThisDeviceIPTrusted", false);

        if (!trustedDevice) {
            // Request an OTP; open the verification screen if the device is not trusted yet
            AppUtils.sendTrustedDeviceOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {

                @Override
                public void onSendTrustedDeviceOTPTaskCompleted(boolean isTrustedDevice) {
                    if (!isTrustedDevice) {
                        Intent trustedDeviceIntent = new Intent(requireActivity(), TrustedDeviceActivity.class);
                        startActivityForResult(trustedDeviceIntent, 3023);
                    }
                }
            });
        } else {
            showSelectionDialog(70);

            shareEmailTask = new ShareEmailTask(requireActivity().getApplicationContext(), this, false, false);
            shareEmailTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    /**
     * Closes the fragment tagged "dialog", as added by showSelectionDialog, only while
     * otpVerificationResponse is empty. A missing fragment or one of another type throws, and the
     * exception is ignored.
     */
    private void dismissPendingDialog() {
        try {
            if (otpVerificationResponse.isEmpty()) {
                androidx.fragment.app.DialogFragment progress2 = (androidx.fragment.app.DialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");

                if (progress2.getDialog() != null && progress2.getDialog().isShowing()) {
                    progress2.dismiss();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes the queued upload row for one file. The name matches ignoring case, the destination
     * folder matches exactly, and both values are quoted by sqlEscapeString.
     */
    private void deleteUploadRecord(String filePathValue, String fileIdValue) {
        String whereStatement = "uploadfilename = " + DatabaseUtils.sqlEscapeString(filePathValue) + " COLLATE NOCASE AND uploaddestpath = "
                + DatabaseUtils.sqlEscapeString(fileIdValue);

        try {
            requireActivity().getContentResolver().delete(MyIDriveOnlineProvider.selectiveUploadInfoUri, whereStatement, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered in onCreate for the list-update action; each broadcast only redraws the rows.
     */
    public class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Allows every category code that populateFileList knows: 0 Contacts, 1 Photos, 2 Videos, 4
     * Calendar, 5 SMS, 6 Call Logs, 7 Music, 8 Apps, 9 Other Files.
     */
    private void loadInitialRecords() {
        HashMap<Integer, String> selectList = new HashMap<>();
        selectList.put(1, "");
        selectList.put(2, "");
        selectList.put(7, "");
        selectList.put(8, "");
        selectList.put(9, "");
        selectList.put(0, "");
        selectList.put(4, "");
        selectList.put(6, "");
        selectList.put(5, "");

        // Clearing isDownloadPending first stops a later permission result from repeating this
        // selection.
        isDownloadPending = false;
        populateFileList(currentCursor, selectList);
    }

    /*
     * Adds every selected file to offline storage when needed and refreshes its thumbnail.
     */
    private void addSelectedFilesToOffline() {
        // Runs on a worker thread. Each selected key is split at its last slash, e.g.
        // "/Docs/a.txt" into "a.txt" and "/Docs", and "/a.txt" into "a.txt" and "/".
        for (String path : adapter.selection.getKeys()) {
            String parentPath = "/";
            int lastSlash = path.lastIndexOf("/");
            String name = path.substring(lastSlash + 1);
            String fileDeviceId = adapter.selection.getItem(path).get("filedeviceuniqueid");
            String folder = path.substring(0, lastSlash);
            if (!folder.equalsIgnoreCase("")) {
                parentPath = folder;
            }
            HashMap<String, String> fileInfo = AppUtils.getFileInfo(name, parentPath, appContext, "0");
            String fileKey = AppUtils.getFileKey(name, parentPath, appContext, "0");
            // A download is queued only when isOfflineUpdateNeeded returns true for this file's
            // record and key.
            if (offlineStore.isOfflineUpdateNeeded(appContext, fileInfo, fileKey, "0")) {
                AppLogger.log(appContext, " FileFragmentNew  :: addtoOffline ");
                offlineJobService.queueDownload(appContext, parentPath, name, false, fileDeviceId);
            }
            final Activity activity = getActivity();
            // For files with a thumbnail, the URL is built here and loading it into dummyImage is
            // posted to the main thread.
            if (activity != null && fileInfo.get("hasthumbnail").equalsIgnoreCase("Y")) {
                ThumbnailCache activityCache = ((FileListActivity) activity).thumbnailCache;
                String thumbnailUrl = buildThumbnailUrl(name, parentPath, fileInfo.get("lastmodifieddate"));
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.loadThumbnail(appContext.getApplicationContext(), dummyImage, thumbnailUrl);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows dialog 0 before finishing the mode. It is used by delete directly and after a
     * successful OTP check.
     */
    private void finishActionMode(ActionMode mode) {
        showProgressDialog(0);
        mode.finish();
    }

    /**
     * Builds a FileDialogFragment bound to dialogHelper. The caller's device unique id goes in as
     * device_id and its device type as deviceType, and the dialog is shown under the tag "dialog".
     */
    private void showFileDialog(int action, String fileName, String fileType, String typeExt) {
        androidx.fragment.app.FragmentTransaction ft = requireActivity()
                .getSupportFragmentManager().beginTransaction();
        Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(action + "dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        FileDialogFragment newFragment = new FileDialogFragment(dialogHelper, requireActivity(), action);

        Bundle args = new Bundle();

        args.putString("filename", fileName);
        args.putString("device_id", fileType);
        args.putString("deviceType", typeExt);

        newFragment.setArguments(args);
        newFragment.show(ft, "dialog");
    }

    /**
     * accountTypeReceiver calls this when the stored account type is F. At most one copy is open,
     * because a dialog that is already showing skips the builder.
     */
    private void showQuotaFullDialog() {
        try {
            if (alertDialog == null || !alertDialog.isShowing()) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.MESG_QUOTA_FULL);
                builder.setTitle("");

                // Upgrade starts the token request in startUpgradeTask; Cancel only dismisses the
                // dialog.
                builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startUpgradeTask();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                alertDialog = builder.create();

                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);

                alertDialog.show();

                // Dialog buttons exist only after show(), so the all-caps styling is applied
                // afterwards.
                Button nbutton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // setting the allcaps property to false
                nbutton.setAllCaps(false);
                Button pbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                // setting the allcaps property to false
                pbutton.setAllCaps(false);

                // Loader 1 is restarted once the dialog is up.
                reloadLoader("", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the dialog arguments from the config type and whether the file name contains the
     * advertising id.
     */
    private void showShareOrResetIdDialog(int shareMode, String filename, String deviceType, String encStatus, String adid) {
        boolean isFromDefaultFolder = false;
        androidx.fragment.app.FragmentTransaction ft;
        FileDialogFragment newFragment;
        Bundle args;

        AppLogger.log(requireActivity().getApplicationContext(), " showShareAndResetIDMenuDialogForEVS  :::::::  filename = " + filename + " adID  = " + adid);

        // Four outcomes. Not private with no id match shows the dialog with
        // shouldShowShareOrResetID false. Not private with a non-empty id in the name shows it
        // with true. Private with an empty or unmatched id shows it with isFromDefaultFolder
        // false. Private with a matching id shows nothing.
        if (encStatus.equalsIgnoreCase("private") || (!adid.isEmpty() && filename.contains(adid))) {
            if (encStatus.equalsIgnoreCase("private") || !filename.contains(adid)) {
                if (encStatus.equalsIgnoreCase("private") && (adid.isEmpty() || !filename.contains(adid))) {
                    ft = requireActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(shareMode + "dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    newFragment = new FileDialogFragment(dialogHelper, requireActivity(), shareMode);

                    args = new Bundle();

                    args.putString("filename", filename);
                    args.putString("deviceType", deviceType);
                    args.putString("encStatus", encStatus);
                    args.putString("adid", adid);
                    args.putBoolean("isFromDefaultFolder", isFromDefaultFolder);

                    newFragment.setArguments(args);
                    newFragment.show(ft, "dialog");
                }

            } else {
                ft = requireActivity().getSupportFragmentManager().beginTransaction();
                Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(shareMode + "dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                newFragment = new FileDialogFragment(dialogHelper, requireActivity(), shareMode);

                args = new Bundle();

                args.putString("filename", filename);
                args.putString("deviceType", deviceType);
                args.putString("encStatus", encStatus);
                args.putString("adid", adid);
                args.putBoolean("shouldShowShareOrResetID", true);

                newFragment.setArguments(args);
                newFragment.show(ft, "dialog");
            }
        } else {
            ft = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(shareMode + "dialog");
            if (prev != null) {
                ft.remove(prev);
            }

            newFragment = new FileDialogFragment(dialogHelper, requireActivity(), shareMode);

            args = new Bundle();

            args.putString("filename", filename);
            args.putString("deviceType", deviceType);
            args.putString("encStatus", encStatus);
            args.putString("adid", adid);
            args.putBoolean("shouldShowShareOrResetID", false);

            newFragment.setArguments(args);
            newFragment.show(ft, "dialog");
        }
    }

    /**
     * Runs the server-address lookup on a plain background thread with the stored user name and
     * password. The error branches call it when a result contains INVALID SERVER ADDRESS.
     */
    private void reauthenticate() {
        Runnable mBackgroundRunnable2 = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = AppPrefs.getPreferences();
                String accountName = prefs.getString("username", "");
                String accountPassword = prefs.getString("password", "");

                HttpUtils.getServerAddress2(accountName, accountPassword, appContext, false);
            }
        };

        Thread myThread = new Thread(mBackgroundRunnable2);
        myThread.start();
    }

    /**
     * The host activity must implement this; otherwise onAttach fails with a ClassCastException.
     */
    public interface DialogCallback {

        /**
         * Called after a successful rename on tablet layouts, with the new name.
         */
        void onDialogAction(int dialogId, String filePath, String fileId);

        /**
         * Called with "gallery" after a copy, move, delete or rename succeeded.
         */
        void onDialogDismissed(int dialogId, String answer);

        /**
         * Called when a delete removed as many entries as the list showed.
         */
        void onDialogCancelled();

        /**
         * Called when a file row is tapped, with the file's position in the pending item list as
         * the first argument; List.indexOf gives -1 when the file is absent.
         */
        void onDialogConfirmed(int dialogId, String fileName, String fileEtag, String filePath, String fileType);
    }

    /**
     * Date ordering, used unless the stored sort technique is SORTA2Z; see getSortQuery.
     */
    private String getSortOrder() {
        return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.lastmodifieddate DESC";
    }

    /**
     * Static flag that toggleItemSelection and addItemSelection set to false.
     */
    private static Boolean FALSE_VALUE = Boolean.FALSE;
    private FileInfoStore dbHelper = null;
    public String displayPath;
    private int selectedIndex;
    public String phoneInfo;

    private BroadcastReceiver uploadReceiver;


    // Click callbacks of FileListAdapter2; the upload status is not used.
    public void onItemClicked(String fileName, String itemType, String lastModified, String thumbnail, String version, String deviceUniqueId, CheckBox box, String uploadStatus) {
        toggleItemSelection(fileName, itemType, lastModified, thumbnail, version, deviceUniqueId, box);
    }

    public void onItemLongClicked(String fileName, String itemType, String lastModified, String thumbnail, String version, String deviceUniqueId, CheckBox box, String deviceType, String uploadStatus) {
        addItemSelection(fileName, itemType, lastModified, thumbnail, version, deviceUniqueId, box, deviceType);
    }

    /**
     * Handles a tap. In list view a folder is opened and a file is reported to the host. Otherwise
     * the tap toggles the item in adapter.selection and updates the counters, the offline
     * permission and the action mode.
     */
    private void toggleItemSelection(String fileName, String itemType, String lastModified, String thumbnail, String version, String deviceUniqueId, CheckBox box) {
        try {
            // Paths are joined without doubling the slash: "/" with "a" gives "/a", and "/Docs"
            // with "a" gives "/Docs/a".
            String fullPath = currentPath.endsWith("/") ? currentPath +
                    fileName : currentPath + "/" + fileName;
            SharedPreferences prefs = AppPrefs.getPrefs();
            String dedup  = prefs.getString("dedup","no");
            boolean isBackup = prefs.getBoolean("isbackup", false);

            FALSE_VALUE = false;

            if (adapter.getViewMode() == UploadColumns.VIEW_MODE_LIST) {

                // hidden is set for this account's own device entry. With dedup on, the name must
                // equal current_device; otherwise it must contain the account name. Other names
                // under the account path leave hidden unchanged.
                if (fullPath.contains(accountId)) {
                    if (dedup.equalsIgnoreCase("yes")) {
                        if (fileName.equalsIgnoreCase(prefs.getString("current_device","")))
                            hidden = true;
                    }else {
                        if (fileName.contains(accountName))
                            hidden = true;
                    }

                } else {
                    hidden = false;
                }

                // Folder rows (type "0") are opened when online. With isbackup off and a detail
                // pane present, the current device's folder first swaps that pane to
                // BrandingFragment. A missing connection only shows a toast.
                if (itemType.equals("0")) {
                    isDownloadMode = false;

                    if (!isBackup) {

                        dbHelper = new FileInfoStore(requireActivity().getApplicationContext());

                        if (dbHelper.isCurrentDevicePath(fullPath)) {
                            Fragment fragmentById = requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);

                            if (fragmentById != null) {
                                BrandingFragment brandingFragment = new BrandingFragment();
                                getFragmentManager().beginTransaction().replace(R.id.id_detailfragment, brandingFragment).commit();

                            }
                            if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                                pasteIntoFolder(fileName, fullPath);
                            } else {
                                Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {

                                pasteIntoFolder(fileName, fullPath);

                            } else {
                                Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                            pasteIntoFolder(fileName, fullPath);

                        } else {
                            Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        }
                    }


                } else {
                    String ext = fileName.substring(fileName.lastIndexOf(".") + 1);

                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    mime.getMimeTypeFromExtension(ext);

                    ArrayList<FileItem> fileItems = FileListCache.getPendingItems();
                    // The key is the md5 of currentPath + name + modification date, the same
                    // recipe loadFileRecords uses for its tags, so the tapped file can match an
                    // item loaded for this folder.
                    String hash = Md5Util.md5(currentPath + fileName + lastModified);
                    FileItem currentItem = new FileItem(fileName, currentPath,hash, "0", deviceUniqueId);
                    int index = fileItems.indexOf(currentItem);


                    listener.onDialogConfirmed(index, fileName,fullPath,lastModified, currentPath);
                }
            } else {

                // Selection mode: folderChecked is recomputed from the database on every tap, and
                // the bottom bar stays visible.
                folderChecked = false;
                bottomBar.setVisibility(View.VISIBLE);

                if (!adapter.selection.isSelected(fullPath)) {
                    HashMap<String, String> extras = new HashMap<>();
                    try {
                        dbHelper = new FileInfoStore(requireActivity().getApplicationContext());

                        // A device folder is flagged, and the current device's folder also sets
                        // anyChecked; the nine category names under a device folder count as both.
                        // Lookup failures are ignored and leave the flags as computed so far.
                        if (dbHelper.existsDevicePath(fullPath)) {
                            if (dbHelper.isCurrentDevicePath(fullPath)) {
                                anyChecked = true;
                            }

                            folderChecked = true;
                        } else {
                            if (dbHelper.existsDevicePath(currentPath)) {
                                if (fullPath.endsWith("Contacts") || fullPath.endsWith("Photos") || fullPath.endsWith("Videos") || fullPath.endsWith("Calendar") || fullPath.endsWith("Call Logs") || fullPath.endsWith("Other Files") || fullPath.endsWith("SMS") || fullPath.endsWith("Apps") || fullPath.endsWith("Music")) {
                                    anyChecked = true;
                                    folderChecked = true;
                                }
                            }
                        }

                    } catch (Exception ex) {

                    }
                    // Folders are stored with filetype folder, counted in selectedCount and
                    // recorded as "false", which turns off the offline action. Files are stored as
                    // file and recorded as "true".
                    if (itemType.equals("0")) {
                        extras.put("filetype", "folder");
                        extras.put("filethumb", thumbnail);
                        extras.put("filename", fileName);
                        extras.put("fileversion", version);
                        extras.put("filedeviceuniqueid", deviceUniqueId);
                        adapter.selection.add(fullPath, extras,folderChecked);
                        // selectedCount rises only for folder additions and falls only for folder
                        // removals below.
                        selectedCount++;
                        selectedItems.put(fileName, "false");

                        if (isOfflineAllowed)
                            isOfflineAllowed = false;
                    } else {
                        extras.put("filetype", "file");
                        extras.put("filethumb", thumbnail);
                        extras.put("filename", fileName);
                        extras.put("fileversion", version);
                        extras.put("filedeviceuniqueid", deviceUniqueId);
                        adapter.selection.add(fullPath, extras,folderChecked);
                        selectedItems.put(fileName, "true");
                    }
                    box.setChecked(true);
                    // When every row is selected, the button switches to Deselect all.
                    if (adapter.getItemCount() == adapter.selection.getSelectedCount()) {
                        selectAllButton.setText(R.string.restore_deselect_all);
                    }
                } else {
                    // On removal the same checks run, but the current device's folder clears
                    // anyChecked while a category folder sets it.
                    try {
                        dbHelper = new FileInfoStore(requireActivity().getApplicationContext());

                        if (dbHelper.existsDevicePath(fullPath)) {
                            if (dbHelper.isCurrentDevicePath(fullPath)) {
                                anyChecked = false;
                            }

                            folderChecked = true;
                        } else {
                            if (dbHelper.existsDevicePath(currentPath)) {
                                if (fullPath.endsWith("Contacts") || fullPath.endsWith("Photos") || fullPath.endsWith("Videos") || fullPath.endsWith("Calendar") || fullPath.endsWith("Call Logs") || fullPath.endsWith("Other Files") || fullPath.endsWith("SMS") || fullPath.endsWith("Apps") || fullPath.endsWith("Music")) {
                                    anyChecked = true;
                                    folderChecked = true;
                                }
                            }
                        }

                    } catch (Exception ex) {

                    }
                    box.setChecked(false);
                    // The selection entry is removed, and the button always returns to Select all.
                    adapter.selection.remove(fullPath,folderChecked);
                    selectAllButton.setText(R.string.restore_select_all);
                    // The folder count is lowered only while it is above 0, so it cannot go
                    // negative.
                    if (itemType.equals("0") && selectedCount != 0)
                        selectedCount--;

                    selectedItems.remove(fileName);
                    // Offline becomes available again as soon as no folder is left among the
                    // selected names.
                    if (!selectedItems.containsValue("false")) {
                        isOfflineAllowed = true;
                    } else {
                        isOfflineAllowed = false;
                    }
                }


                // Invalidating reruns onPrepareActionMode, so the menu and the count title follow
                // the new selection.
                actionMode.invalidate();

            }
        } catch (IndexOutOfBoundsException ex) {
            AppLogger.appendLog(appContext,"In myClickListener::Exception occured");
        }
    }

    /**
     * Handles a long press. It does nothing while a copy or move is pending or a selection is
     * already active, and at a dedup root it opens device dialogs instead of selecting.
     */
    private void addItemSelection(String fileName, String itemType, String lastModified,
                                  String thumbnail, String version, String deviceUniqueId,
                                  CheckBox box, String deviceType) {

        // Nothing is selected while a copy or move is pending
        if (pasteAction.equalsIgnoreCase("copy") || pasteAction.equalsIgnoreCase("move")) {
            return;
        }
        if (actionMode != null) {
            return;
        }
        // At a dedup root, the long-pressed device opens dialog 38 when it is this device and
        // dialog 35 otherwise.
        if (AppUtils.getDedupSetting(requireActivity()).equalsIgnoreCase("yes") && isRootPath()) {
            if(AppPrefs.getPrefs().getString("current_device","").equalsIgnoreCase(fileName)) {
                showFileDialog(38, fileName,deviceUniqueId,deviceType);
            } else {
                showFileDialog(35, fileName,deviceUniqueId,deviceType);
            }
        } else {
            String fullPath = currentPath.endsWith("/") ? currentPath + fileName : currentPath + "/" + fileName;
            ArrayList<FileItem> fileItems = FileListCache.getPendingItems();
            String hash = Md5Util.md5(currentPath + fileName + lastModified);
            FileItem currentItem = new FileItem(fileName, currentPath,hash, "0", deviceUniqueId);
            // selectedIndex keeps the item's position in the pending list built by
            // loadFileRecords, or -1 when the item is not there.
            selectedIndex = fileItems.indexOf(currentItem);
            FALSE_VALUE = false;
            folderChecked = false;
            HashMap<String, String> extras = new HashMap<>();

            try {
                dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
                // A device folder sets anyChecked to whether it is this device and sets
                // isPrivateAccount false. A category folder under a device folder sets anyChecked
                // and sets isPrivateAccount true.
                if (dbHelper.existsDevicePath(fullPath)) {
                    anyChecked = dbHelper.isCurrentDevicePath(fullPath);
                    isPrivateAccount = false;
                    folderChecked = true;
                } else {
                    if (dbHelper.existsDevicePath(currentPath)) {
                        if (fullPath.endsWith("Contacts") || fullPath.endsWith("Photos") || fullPath.endsWith("Videos") || fullPath.endsWith("Calendar") || fullPath.endsWith("Call Logs") || fullPath.endsWith("Other Files") || fullPath.endsWith("SMS") || fullPath.endsWith("Apps") || fullPath.endsWith("Music")) {
                            anyChecked = true;
                            folderChecked = true;
                            isPrivateAccount = true;
                        }
                    }
                }

            } catch (Exception ex) {
            }
            if (itemType.equals("0")) {

                extras.put("filetype", "folder");
                extras.put("filethumb", thumbnail);
                extras.put("filename", fileName);
                extras.put("fileversion", version);
                extras.put("filedeviceuniqueid", deviceUniqueId);
                adapter.selection.add(fullPath, extras,folderChecked);
                selectedCount++;
                selectedItems.put(fileName, "false");

                if (isOfflineAllowed)
                    isOfflineAllowed = false;
            } else {
                extras.put("filetype", "file");
                extras.put("filethumb", thumbnail);
                extras.put("filename", fileName);
                extras.put("fileversion", version);
                extras.put("filedeviceuniqueid", deviceUniqueId);
                adapter.selection.add(fullPath, extras,folderChecked);
                selectedItems.put(fileName, "true");
            }



            SharedPreferences prefs = AppPrefs.getPrefs();
            String configType = prefs.getString("configtype", "");
            String advertisingId = prefs.getString("advertising_id", "");

            AppLogger.appendLog(requireActivity().getApplicationContext(), " from file fragment id = "+advertisingId);
            // Dialog 43 (share or reset id) opens only for the current device's own folder. Any
            // other item starts selection mode, ticks its box and refreshes the menu.
            if (folderChecked && anyChecked && !isPrivateAccount) {
                showShareOrResetIdDialog(43, fileName,deviceType, configType,advertisingId);
            } else {
                startSelectionMode(false);
                box.setChecked(true);
                if (adapter.getItemCount() == adapter.selection.getSelectedCount()) {
                    selectAllButton.setText(R.string.restore_deselect_all);
                }
                actionMode.invalidate();
            }
        }
    }

    /**
     * Collects what the restore still lacks. Backups ask for contacts, calendar, SMS, call log and
     * all-files access under 767785 and stop there; other restores need only all-files access
     * under 929296. When everything is held, checkTrustedDevice runs at once.
     */
    private void requestStoragePermissions(boolean isBackup, String action) {
        awaitingBackupPermission = true;

        ArrayList<String> permissionsToRequest = new ArrayList<>();

        if (isBackup) {
            if (!PermissionUtils.hasContactsPermission(appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CONTACTS)));
            }
            if (!PermissionUtils.hasCalendarPermission(appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CALENDAR)));
            }
            if (!PermissionUtils.hasSmsPermission(appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.SMS)));
            }
            if (!PermissionUtils.hasCallLogPermission(appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CALL_LOGS)));
            }

            if (!PermissionUtils.hasAllFilesPermission(appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.MANAGE_STORAGE)));
            }


            if (!permissionsToRequest.isEmpty()) {
                String[] permissions = new String[permissionsToRequest.size()];
                for (int i = 0; i < permissionsToRequest.size(); i++) {
                    permissions[i] = permissionsToRequest.get(i);
                }

                // All-files access is granted on a settings screen, so it is asked for first, and
                // onActivityResult for 767785 then requests any runtime groups still missing. Only
                // when all-files access is already held are the collected runtime permissions
                // requested here.
                if (!PermissionUtils.hasAllFilesPermission(appContext)) {
                    PermissionUtils.requestAllFilesAccess(requireActivity(), 767785);
                } else {
                     ActivityCompat.requestPermissions(requireActivity(), permissions, 767785);
                }

                return;
            }

        } else {
            if (!PermissionUtils.hasAllFilesPermission(hostActivity)) {
                PermissionUtils.requestAllFilesAccess(requireActivity(), 929296);
                return;
            }
        }
        checkTrustedDevice();

    }

    /**
     * Plain confirmation dialog with a transparent window and no title, closed by back or by an
     * outside touch. onActivityResult shows it when result 331 carries SUCCESS.
     */
    private void showShareSuccessDialog() {
        Dialog dialog = new Dialog(requireActivity());

        View view = getLayoutInflater().inflate(R.layout.collaborator_share_success_dialog, null);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.show();
    }


    /**
     * Same show pattern as showRenameDialog, carrying device name, id and type arguments.
     * onDeduplicateNormalClicked and onActivityResult open it as dialog 37.
     */
    private void showDeviceDialog(int id, String msg, String serviceCmd, String extra) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        final Fragment prevDialog = getFragmentManager().findFragmentByTag(id + "_dialog");
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        try {
            if (!hostActivity.isFinishing() && !isRemoving() && !msg.equals("")) {

                dialogFragment = new FileDialogFragment(this, id);
                if (!dialogFragment.isVisible()) {
                    dialogFragment.setTargetFragment(this, id);
                    Bundle args = new Bundle();
                    args.putString("device_name", msg);
                    args.putString("device_id", serviceCmd);
                    args.putString("deviceType", extra);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(ft, id + "_dialog");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dialogFragment = null;
        }
    }

    private void showDeviceNameDialog(int id, String msg) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        final Fragment prevDialog = getFragmentManager().findFragmentByTag(id + "_dialog");
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        try {
            // The guard tests lastActionMessage, which prepareItemMove and prepareDeviceMove set;
            // msg only fills the device_name argument.
            if (!hostActivity.isFinishing() && !isRemoving() && !lastActionMessage.equals("")) {
                dialogFragment = new FileDialogFragment(this, id);
                if (!dialogFragment.isVisible()) {
                    dialogFragment.setTargetFragment(this, id);
                    Bundle args = new Bundle();
                    args.putString("device_name", msg);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(ft, id + "_dialog");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dialogFragment = null;
        }
    }


    /**
     * Builds the send intent for a shared link: a subject with the sender's name and an item
     * summary, a body with the link, and a chooser that leaves out apps whose package names
     * contain any of the listed substrings.
     */
    private void shareFileSummary(Context appContext, final String url, int fileCount, boolean hasFolder, boolean hasFile) {
        try {
            String content = "";
            // The summary gives the count and the kind. Files and folders together give
            // files_folders; folders alone give folder_small for 1 and folders_small above 1;
            // files alone give file_small or files_small. With neither flag the summary is empty.
            // E.g. count 3 with only folders gives "3 " + folders_small.
            if (hasFolder && hasFile) {
                content = fileCount + " " + appContext.getResources().getString(R.string.files_folders);
            } else if (hasFolder && fileCount == 1) {
                content = fileCount + " " + appContext.getResources().getString(R.string.folder_small);
            } else if (hasFolder && fileCount > 1) {
                content = fileCount + " " + appContext.getResources().getString(R.string.folders_small);
            } else if (hasFile && fileCount == 1) {
                content = fileCount + " " + appContext.getResources().getString(R.string.file_small);
            } else if (hasFile && fileCount > 1) {
                content = fileCount + " " + appContext.getResources().getString(R.string.files_small);
            }

            Intent textIntent = new Intent();
            textIntent.setAction(Intent.ACTION_SEND);
            textIntent.setType("text/plain");
            SharedPreferences prefs = AppPrefs.getPrefs();
            String fName =prefs.getString("firstname", "");
            String lName = prefs.getString("lastname", "");
            // The subject starts with the first and last name when either is stored, otherwise
            // with the user name.
            if (fName.equalsIgnoreCase("") && lName.equalsIgnoreCase("")) {
                textIntent.putExtra(Intent.EXTRA_SUBJECT, prefs.getString("username", "") + " " + appContext.getResources().getString(R.string.share_email_subject_content1) + " " + content + " " + appContext.getResources().getString(R.string.share_email_subject_content2));
            } else {
                textIntent.putExtra(Intent.EXTRA_SUBJECT, fName + " " + lName + " " + appContext.getResources().getString(R.string.share_email_subject_content1) + " " + content + " " + appContext.getResources().getString(R.string.share_email_subject_content2));
            }

            textIntent.putExtra(Intent.EXTRA_TEXT, appContext.getResources().getString(R.string.share_email_body_content) + "\n\n" + appContext.getResources().getString(R.string.share_email_body_content1) + " " + content + " " + appContext.getResources().getString(R.string.share_email_body_content2) + "\n" + url);

            List<ComponentName> RemoveCompnentNames = new ArrayList<>();

            List<ResolveInfo> resInfoList = appContext.getPackageManager().queryIntentActivities(textIntent, 0);

            for (ResolveInfo app : resInfoList) {
                String packageName = app.activityInfo.packageName;
                Log.w("PACKAGES_TO_SEND", packageName);

                // These apps are excluded from the chooser
                if (packageName.contains("com.dordero.android") || packageName.contains("com.idrive.photos.android") || packageName.contains("facebook") || packageName.contains("twitter") || packageName.contains("bluetooth") || packageName.contains("dropbox") || packageName.contains("instagram") || packageName.contains("vlc") || packageName.contains("skype") || packageName.contains("org.chromium.arc.intent_helper") || packageName.contains("com.brave.browser") || packageName.contains("com.chrome.beta") || packageName.contains("com.android.chrome") || packageName.contains("com.microsoft.emmx") || packageName.contains("org.mozilla.firefox") || packageName.contains("com.opera")) {
                    ComponentName component = new ComponentName(packageName, app.activityInfo.name);
                    RemoveCompnentNames.add(component);

                }

            }
            // The excluded components go in EXTRA_EXCLUDE_COMPONENTS, so the system chooser hides
            // them. Only ActivityNotFoundException is caught.
            Intent chooser = Intent.createChooser(textIntent, appContext.getResources().getText(R.string.share_with));
            chooser.putExtra(
                    Intent.EXTRA_EXCLUDE_COMPONENTS,
                    RemoveCompnentNames.toArray(new Parcelable[]{})
            );
            startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            Log.e("Exeception creating chooser ", ex.getMessage());
            ex.printStackTrace();

        }
    }

    /**
     * Shows OtpDialogFragment under the tag "dialog", reusing the dialogFragment field when it is
     * set. A commit after the state was saved throws IllegalStateException, which is printed.
     */
    private void showSelectionDialog(int id) {
        try {
            Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialogFragment == null) {
                dialogFragment = new OtpDialogFragment(id);
            }

            FragmentTransaction ft2;
            // If an OTP dialog already holds the tag, a showing instance is removed and added
            // again; otherwise a new instance with this id replaces the field's one.
            if (prev != null && prev instanceof OtpDialogFragment) {
                if (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
                    requireActivity().getSupportFragmentManager().beginTransaction().remove(dialogFragment).commit();
                    ft2 = requireActivity().getSupportFragmentManager().beginTransaction();
                    ft2.add(dialogFragment, "dialog");
                } else {
                    dialogFragment = new OtpDialogFragment(id);
                    ft2 = requireActivity().getSupportFragmentManager().beginTransaction();
                    ft2.add(dialogFragment, "dialog");
                }

            } else {
                ft2 = requireActivity().getSupportFragmentManager().beginTransaction();
                ft2.add(dialogFragment, "dialog");
            }
            ft2.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

	private ActionBar ab;
	ShareMethod shareTarget;
	GetTokenTask upgradeTask = null;
	CheckBox selectAllCB;
	private DialogFragment verifyDialog = null;
	public ActionMode homeActionMode;
	public RestoreFilesTask downloadFiles;
	public boolean isdevice;
	public boolean isdownloadFile;
	String shareTargetName;
	private boolean moveActionDone;
	String pendingFileName;

	@SuppressWarnings("deprecation")
	private void showDialogFragment(int requestCode, String device_id_byserver) {
		// Verification dialog for a device's files, shown under "<code>_dialog" with the server
		// device id. downloadFile opens it as 21, and the field is cleared once the dialog is
		// shown.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(requestCode + "_dialog");
		if (null != prev) {
			ft.remove(prev);
		}

		verifyDialog = new FileDialogFragment(this, requestCode);
		try {
			if ((hostActivity.isFinishing()) || (this.isRemoving())) {
				// Do Nothing
			} else {
				if ((verifyDialog != null) && !verifyDialog.isVisible()) {

					Bundle args = new Bundle();
					args.putString("deviceIdbyServ", device_id_byserver);
					verifyDialog.setArguments(args);

					verifyDialog.show(ft, requestCode + "_dialog");
				}
			}
		} catch (Exception eex) {
			eex.printStackTrace();
		} finally {
			verifyDialog = null;
		}
	}

	// Current device first, then devices, folders, uploads in progress and file name.
	private String getSortOrder2() {
		String order = "";
		order = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.filename COLLATE NOCASE";
		return order;
	}

	/**
	 * Starts a fresh selection. The adapter returns to normal mode, adapter.selection is emptied,
	 * and the contextual bar starts with actionModeCallback; the new mode is stored in
	 * homeActionMode.
	 */
	public void startSelectionMode(boolean isBusy2) {
		this.isBusy2 = isBusy2;
		selectAllButton.setText(R.string.restore_select_all);
		bottomBar.setVisibility(View.VISIBLE);
		adapter.setModeAndAction(UploadColumns.NORMAL, "");
		adapter.selection.clear();
		adapter.notifyDataSetChanged();
		homeActionMode = requireActivity().startActionMode(actionModeCallback);
	}

	/**
	 * NicknameListener entry; it forwards to addNickNameTaskCompleted with the arguments
	 * reordered.
	 */
	@Override
	public void onNicknameUpdated(String oldReference, String nickName, String result) {
		addNickNameTaskCompleted(result, nickName, oldReference);
	}

	/**
	 * Result of a nickname update. Dialog 2 closes first. SUCCESS restarts loader 0 and shows a
	 * toast; an empty result means the server gave no response.
	 */
	@Override
	public void addNickNameTaskCompleted(String result, String nickName, String oldNickName) {
		dismissNumberedDialog(2);
		if (!hostActivity.isFinishing()) {
			Toast toast = null;
			if (result.equalsIgnoreCase("SUCCESS")) // Device NickName updated successful.
			{
				reloadLoader("", 0);

				toast = Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_NICKNAME_FOLDER,
						Toast.LENGTH_SHORT);
			} else if (result.equals("")) // NO response from the server
			{
				toast = Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_NICKNAME,
						Toast.LENGTH_SHORT);
			} else if (result.toLowerCase().contains("invalid username or password")
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				// Password, not-configured, authentication, blocked and cancelled-account results
				// wipe local data and log out with a matching message. Server-address errors
				// re-resolve the server. These branches return before the toast.
				AppLogger.log(requireActivity().getApplicationContext(),
						"Utility.deleteAlldata() called from Filefragment_new - > addNickNameTaskCompleted() :: "
								+ result);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
				return;
			} else if (result.contains("INVALID SERVER ADDRESS")) {

				reauthenticate();
				AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
				return;
			} else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
				AppLogger.log(requireActivity().getApplicationContext(),
						"Utility.deleteAlldata() called from Filefragment_new - > addNickNameTaskCompleted() 1:: "
								+ result);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.accountnotyetconfigured));
				return;
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.log(requireActivity().getApplicationContext(),
						"Utility.deleteAlldata() called from Filefragment_new - > addNickNameTaskCompleted() 2:: "
								+ result);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
				return;
			} else if (result.contains("ACCOUNT IS BLOCKED")) {
				AppLogger.log(requireActivity().getApplicationContext(),
						"Utility.deleteAlldata() called from Filefragment_new - > addNickNameTaskCompleted() 3:: "
								+ result);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.account_blocked));
				return;
			} else if (result.equalsIgnoreCase(requireActivity().getApplicationContext().getResources()
					.getString(R.string.cancelled_account))) {
				AppLogger.log(requireActivity().getApplicationContext(),
						"Utility.deleteAlldata() called from Filefragment_new - > addNickNameTaskCompleted() 4:: "
								+ result);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
				return;
			} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMaintenanceDialog(requireActivity(), requireActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				return;
			} else if (result.equalsIgnoreCase((getResources().getString(R.string.server_error_connection_msg)))) {
				AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
						getResources().getString(R.string.server_error_connection_msg));
				return;
			} else if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
				AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplication(),
						getResources().getString(R.string.other_device_folder_deleted));
				return;
			} else {
				toast = Toast.makeText(requireActivity().getApplicationContext(), result, Toast.LENGTH_SHORT);
			}

			toast.show();
		}

	}

	/**
	 * After the Twitter sign-in dialog closes, result 10001 schedules the link request through
	 * refreshHandler.
	 */
	@Override
	public void onResult(Integer result) {
		dismissTwitterAuthDialog();
		if (null != result && result == 10001) {
			scheduleRefresh();
		}
	}

	/**
	 * Returns the gallery service's progress for the path, or null when no service object exists.
	 */
	public Integer getUploadPercent(String filepath) {
		if (galleryUploadService != null)
			return galleryUploadService.getUploadProgress(filepath);
		else {
			onCancelled();
			return null;

		}
	}

	/**
	 * Result of the dedup request from registerDevice. SUCCESS wipes local data and logs out with
	 * reset_account; error results only show dialogs here, without logging out.
	 */
	@Override
	public void onDedupResult(String result) {
		dismissNumberedDialog(42);
		if (result.equalsIgnoreCase("SUCCESS")) {
			AppLogger.log(requireActivity().getApplicationContext(),
					"Utility.deleteAlldata() called from Filefragment_new - > updatedDeviceNameWithAdID() :: "
							+ result);
			AppUtils.deleteAllData(requireActivity().getApplicationContext());
			AppUtils.logoutWithMessage(requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.reset_account));
		} else if (result.equalsIgnoreCase("ERROR")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					getResources().getString(R.string.server_error_connection_msg));
			return;
		} else if (result.toLowerCase().contains("invalid username or password")
				|| result.equalsIgnoreCase("INVALID PASSWORD")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			return;
		} else if (result.contains("INVALID SERVER ADDRESS")) {
			reauthenticate();
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
			return;
		} else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.accountnotyetconfigured));
			return;
		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			return;
		} else if (result.contains("ACCOUNT IS BLOCKED")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.account_blocked));
			return;
		} else if (result.equalsIgnoreCase(requireActivity().getApplicationContext().getResources()
				.getString(R.string.cancelled_account))) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
			return;
		} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			AppUtils.showMaintenanceDialog(requireActivity(), requireActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			return;
		} else if (result.equalsIgnoreCase((getResources().getString(R.string.server_error_connection_msg)))) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
					getResources().getString(R.string.server_error_connection_msg));
			return;
		} else if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
			AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplication(),
					getResources().getString(R.string.other_device_folder_deleted));
			return;
		} else {
			Toast.makeText(requireActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Base SELECT over fileinfo, with the download status left-joined by folder and name, so rows
	 * without a download record still appear with a null status. onCreateLoader adds the folder
	 * condition and sort order through FileListLoader.
	 */
	public String buildFileInfoQuery(String path) {
		String str = "";
		str = "SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.savedate,fileinfo.filetype,fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,fileinfo.isdevice,fileinfo.isshortcut,fileinfo.uploadstatus,fileinfo.filesrcpath,fileinfo.device_id_byserver FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename";
		return str;

	}

	/**
	 * showTwitterAuthDialog
	 */
	@SuppressWarnings("deprecation")
	void showTwitterAuthDialog(Bundle params) {
		// Replaces any open sign-in dialog and shows the Twitter sign-in page for the url in
		// params.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("twitterauthdialog");
		if (null != prev) {
			ft.remove(prev);
		}

		new TwitterAuthDialog(requireActivity(), this, params.getString("url")).show(ft, "twitterauthdialog");
	}

	/*
	 * share file link.
	 */
	@Override
	public void share() {
		// Normal share: canView "NO" and an empty password mode open the share target picker, and
		// the chosen target arrives in onTargetChosen.
		this.shareTarget = ShareMethod.NORMAL_SHARE;
		CharSequence countStr = "NO";
		shareFileLink(countStr.toString(), "");
	}

	/**
	 * showTwitterPostDialog
	 */
	void showTwitterPostDialog(String link) {
		// Replaces any open tweet composer and opens one prefilled with the link.
		FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("twitterpostdialog");
		if (null != prev) {
			ft.remove(prev);
		}

		new TweetDialogFragment(requireActivity(), link, this).show(ft, "twitterpostdialog");
	}

	/**
	 * Rebuilds FileListCache's pending items for currentPath from the thumbnail query, one
	 * FileItem per row. It runs after each non-empty load so taps can find a file's position.
	 */
	void loadFileRecords() {
		Cursor cursor = new FileInfoStore(appContext).queryCapturedThumbnails(currentPath);
		FileListCache.setPendingItems(null);

		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String fileName = cursor.getString(cursor.getColumnIndex("filename"));
						String mtime = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
						// Each item's tag is the md5 of currentPath + filename + lastmodifieddate,
						// the same key toggleItemSelection and addItemSelection rebuild for
						// lookup.
						String tag = Md5Util.md5(currentPath + fileName + mtime);
						String captureDate = cursor.getString(cursor.getColumnIndex("capturedate"));
						String device_id_byserver = cursor.getString(cursor.getColumnIndex("device_id_byserver"));

						FileItem file1 = new FileItem(fileName, currentPath, tag, "0", captureDate, device_id_byserver);
						FileListCache.getPendingItems().add(file1);
					} while (cursor.moveToNext());
				}
			} catch (Exception ex) {
				// a failing row ends the scan; the records read so far stay cached
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Files of a device that needs verification (usePath "0") wait in pendingFileName until dialog
	 * 21 completes and startPendingTask runs. Otherwise RestoreFilesTask starts at once with the
	 * name as its source path.
	 */
	public void downloadFile(String fileName, String usePath, String device_id_byserver) {
		ArrayList<String> sourcePath = new ArrayList<>();
		ArrayList<String> targetPath = new ArrayList<>();

		if (usePath.equals("0")) {
			// file of an unverified device: ask for verification first
			pendingFileName = fileName;
			targetPath.add(fileName);
			showDialogFragment(21, device_id_byserver);
		} else {
			sourcePath.add(fileName);

			downloadFiles = new RestoreFilesTask(requireActivity(), this, sourcePath, targetPath, currentDeviceId,
					device_id_byserver);
			downloadFiles.execute(new String[0]);
		}

	}

	// get file thumbnail if exist else create thumbnail in server.
	public String buildThumbnailUrl(String fileName, String iDevFolder, String md5) {
		// Builds the thumbnail URL for one file from the stored server and account values; a
		// stored private key is decrypted first when present.
		SharedPreferences prefs = AppPrefs.getPreferences();
		String url = "";
		String pvtKey = prefs.getString("encpassword", "");
		String serverName = prefs.getString("servername", "");
		String userName = prefs.getString("username", "");
		String pwd = prefs.getString("password", "");

		if (pvtKey == null)
			pvtKey = "";
		if (!pvtKey.equalsIgnoreCase("")) {
			pvtKey = AppUtils.decryptKey(appContext, pvtKey);
		}
		// The locally recorded version is placed in the query without URL encoding.
		String version = AppUtils.getFileVersion(appContext, fileName, iDevFolder,
				false);
		Md5Util.md5(iDevFolder + fileName + md5);
		String filePath;
		// E.g. "/Docs" + "a.jpg" gives "/Docs/a.jpg", and "/" + "a.jpg" gives "/a.jpg".
		if (iDevFolder.endsWith("/"))
			filePath = iDevFolder + fileName;
		else
			filePath = iDevFolder + "/" + fileName;
		if (pvtKey == null)
			pvtKey = "";
		try {
			// User name, password, path and key are URL-encoded as UTF-8. An
			// UnsupportedEncodingException leaves url as the empty string it started with.
			url = "https://" + serverName + "/sc/evs/getThumbnail?" + "uid="
					+ URLEncoder.encode(userName, "UTF-8") + "&" + "pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&" + "p="
					+ URLEncoder.encode(filePath, "UTF-8") + "&thumbnail_type=I&" + "version="
					+ version + "&" + "pvtkey="
					+ URLEncoder.encode(pvtKey, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}

		return url;
	}

	// Downloads the file held back until the device was verified.
	public void startPendingTask(String deviceId) {
		// Starts the held file as a target path behind dialog 18 with the verified device id, then
		// clears pendingFileName.
		ArrayList<String> sourcePath = new ArrayList<>();
		ArrayList<String> targetPath = new ArrayList<>();
		targetPath.add(pendingFileName);
		showProgressDialog(18);
		downloadFiles = new RestoreFilesTask(requireActivity(), this, sourcePath, targetPath, currentDeviceId, deviceId);
		downloadFiles.execute(new String[0]);
		pendingFileName = "";
	}

	/**
	 * Dialog 16 stays up until onTokenReceived, which on SUCCESS opens the web sign-in with the
	 * returned token.
	 */
	public void startUpgradeTask() {
		showProgressDialog(16);
		upgradeTask = new GetTokenTask(requireActivity().getApplicationContext(), this);
		upgradeTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[] { "upgrade" });
	}

	/**
	 * Resets the row's upload status to 0, removes the queued upload record, reloads, and then
	 * cancels the file in the upload service. Without a service object only onCancelled runs.
	 */
	public void stopUpload(String filePath, String fileName, String referenceFolder) {
		if (galleryUploadService != null) {
			AppUtils.updateUploadStatus(requireActivity(), referenceFolder, fileName, "0");
			deleteUploadRecord(fileName, referenceFolder);
			fileLoader.forceLoad();
			galleryUploadService.cancelUploadingFile2(requireActivity().getApplicationContext(), filePath);
		} else {
			Log.e("at stop upload Service=", "null");
			onCancelled();
		}
	}

	/**
	 * Dialog 2 stays open until the nickname result arrives.
	 */
	@Override
	public void addNickName(String nickName, String folderPath, String deviceId) {
		showProgressDialog(2);
		new UpdateNicknameTask(requireActivity(), this)
				.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{folderPath, "", nickName, deviceId});
	}

	public String accountName2;
	OfflineStore fileSelector;
	private String[] mPermission;
	private TweetTask tweetPostTask;

	/**
	 * Opens folder toName at toPath, or a dedicated screen for Contacts, Calendar, Call Logs or
	 * SMS of a device. It refuses category folders as copy or move destinations, clears the list,
	 * recomputes canRestore, downloading and backupRunning, then sets path, title and breadcrumb
	 * and restarts loader 0.
	 */
	public void pasteIntoFolder(String toName, String toPath) {

		if ((pasteAction.equalsIgnoreCase("copy") || pasteAction
				.equalsIgnoreCase("move"))
				&& (toName.equals("Contacts")
				|| toName.equals("Photos")
				|| toName.equals("Videos")
				|| toName.equals("Calendar")
				|| toName.equals("Call Logs")
				|| toName.equals("Other Files")
				|| toName.equals("SMS")
				|| toName.equals("Apps") ||
				toName.equals("Music"))) { // device folders cannot be a copy or move target
			AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(),
					requireActivity().getApplicationContext()
							.getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER)
			);
		} else {

			final String dedup = AppPrefs.getPreferences()
					.getString("dedup", "no");

			// A folder whose resolved name is in the completed folder list starts a
			// DeleteFacebookTask for that name.
			ArrayList<String> folders = AppUtils.getFolderList(requireActivity().getApplicationContext(), "completed");

			String folderActualName = AppUtils.getActualFolderName(toName, DeviceList.getDevices(hostActivity));
			for (int i = 0; i < folders.size(); i++) {
				if (folderActualName.equalsIgnoreCase(folders.get(i))) {
					DeleteFacebookTask task = new DeleteFacebookTask(requireActivity().getApplicationContext());
					task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{folderActualName});
				}
			}
			this.adapter.swapCursor(null);

			if (requireActivity().getSupportFragmentManager().findFragmentById(
					R.id.id_detailfragment) != null) {
				Fragment newFragment = new BrandingFragment();
				requireActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.id_detailfragment, newFragment)
						.commit();
			}

			// Releases a landscape lock and arms autoRetry. Before the first load has finished, it
			// also arms autoLoadMore and may show dialog 1.
			if (requireActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				this.autoRetry = true;
				if (!this.fullScreenMode) {
					if (this.dialogFragment != null
							&& !this.dialogFragment.isVisible()) {
						this.showProgressDialog(1);
					}
					this.autoLoadMore = true;
				}
				requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			requireActivity().invalidateOptionsMenu();
			this.countText.setVisibility(View.GONE);
			adapter.swapCursor(null);
			emptyText.setText(R.string.MESG_LOADING);
			emptyText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			centerMessageView.setVisibility(View.GONE);
			// For a category folder, canRestore means the parent (currentPath, not yet changed) is
			// a device folder, and backupRunning means it is this device's folder.
			if (toName.equals("Contacts")
					|| toName.equals("Photos")
					|| toName.equals("Videos")
					|| toName.equals("Calendar")
					|| toName.equals("Call Logs")
					|| toName.equals("Other Files")
					|| toName.equals("SMS")
					|| toName.equals("Apps") ||
					toName.equals("Music")) {
				try {
					this.dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
					this.canRestore = dbHelper
							.existsDevicePath(currentPath);
					if (this.canRestore) {
						backupRunning = dbHelper.isCurrentDevicePath(currentPath);
					}
				} catch (Exception e) {
					// lookup failures leave the flags as they are
				}
			} else {
				// Deeper paths inside a category resolve back to the device folder. E.g. toPath
				// "/Dev_1/Photos/Trip" with currentPath "/Dev_1/Photos" cuts currentPath at the
				// index of "Photos" in toPath, which is 7, giving "/Dev_1/", and that path is then
				// checked as a device folder.
				this.canRestore = false;
				if (toPath.indexOf("/Photos/") != -1
						|| toPath.indexOf("/Videos/") != -1
						|| toPath.indexOf("/Apps/") != -1
						|| toPath.indexOf("/Music/") != -1
						|| toPath.indexOf("/Other Files/") != -1) {
					try {
						String newToPath = "";
						if (toPath.indexOf("/Photos/") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Photos"));
						} else if (toPath.indexOf("/Videos/") != -1) {
							newToPath =
									currentPath.substring(0, toPath.indexOf("Videos"));
						} else if (toPath.indexOf("/Apps/") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Apps"));
						} else if (toPath.indexOf("/Music/") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Music"));
						} else if (toPath.indexOf("/Other Files/") != -1) {
							newToPath =
									currentPath.substring(0, toPath.indexOf("Other Files"));
						}
						this.canRestore = dbHelper.existsDevicePath(newToPath);
					} catch (Exception e) {
						e.printStackTrace();
						this.canRestore = false;
					}
				}

				// downloading tells whether the target itself is a device folder; backupRunning is
				// looked up only in that case.
				try {
					this.dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
					downloading = dbHelper
							.existsDevicePath(toPath);
					if (this.downloading) {
						this.backupRunning = dbHelper
								.isCurrentDevicePath(toPath);
					} else {
						this.backupRunning = false;
					}
				} catch (Exception e) {
					// lookup failures leave the flags as they are
				}
			}

			Intent intent = null;
			// Contacts, Calendar, Call Logs and SMS under a device folder open their own activity.
			// With dedup on, the device id and path come from getDedupInfo; otherwise the raw path
			// goes with an empty device id.
			if ((this.canRestore)
					&& (toName
					.equals("Contacts"))) {

				intent = new Intent(
						requireActivity().getApplicationContext(),
						ContactActivity.class);
				intent.putExtra("drivename", toName);
				if (dedup.equalsIgnoreCase("yes")) {
					HashMap<String, String> dedupData = AppUtils.getDedupInfo(requireActivity(), toPath);
					String deviceId = dedupData.get("device_id");
					String filePath = dedupData.get("path");
					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", filePath);
				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", toPath);
				}
				intent.putExtra("isrootphonefolder", this.canRestore);
				intent.putExtra("isrootmyphonefolder", this.backupRunning);
				intent.putExtra("displaytype", "contact");

			} else if ((this.canRestore)
					&& (toName
					.equals("Calendar"))) {

				intent = new Intent(
						requireActivity().getApplicationContext(),
						CalendarActivity.class);
				intent.putExtra("drivename", toName);
				if (dedup.equalsIgnoreCase("yes")) {
					HashMap<String, String> dedupData = AppUtils.getDedupInfo(requireActivity(), toPath);
					String deviceId = dedupData.get("device_id");
					String filePath = dedupData.get("path");
					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", filePath);
				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", toPath);
				}
				intent.putExtra("isrootphonefolder", this.canRestore);
				intent.putExtra("isrootmyphonefolder", this.backupRunning);
			} else if ((this.canRestore)
					&& (toName
					.equals("Call Logs"))) {

				intent = new Intent(
						requireActivity(),
						CallLogActivity.class);
				intent.putExtra("drivename", toName);
				if (dedup.equalsIgnoreCase("yes")) {
					HashMap<String, String> dedupData = AppUtils.getDedupInfo(requireActivity(), toPath);
					String deviceId = dedupData.get("device_id");
					String filePath = dedupData.get("path");
					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", filePath);
				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", toPath);
				}
				intent.putExtra("isrootphonefolder", this.canRestore);
				intent.putExtra("isrootmyphonefolder", this.backupRunning);
			} else if ((this.canRestore)
					&& (toName.equals("SMS"))) {

				intent = new Intent(
						requireActivity().getApplicationContext(),
						MySMSActivity.class);
				intent.putExtra("drivename", toName);
				if (dedup.equalsIgnoreCase("yes")) {
					HashMap<String, String> dedupData = AppUtils.getDedupInfo(requireActivity(), toPath);
					String deviceId = dedupData.get("device_id");
					String filePath = dedupData.get("path");
					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", filePath);
				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", toPath);
				}
				intent.putExtra("isrootphonefolder", this.canRestore);
				intent.putExtra("isrootmyphonefolder", this.backupRunning);
			} else {
				// This check also matches category names without a trailing slash, and a match
				// sets downloading, so the title is shown in device-folder style.
				if (!this.canRestore
						&& (toPath.indexOf("/Photos/") != -1
						|| toPath.indexOf("/Videos/") != -1
						|| toPath.indexOf("/Apps/") != -1
						|| toPath.indexOf("/Music/") != -1
						|| toPath.indexOf("/Other Files/") != -1 ||
						toPath.indexOf("/Photos") != -1 ||
						toPath.indexOf("/Videos") != -1
						|| toPath.indexOf("/Apps") != -1 ||
						toPath.indexOf("/Music") != -1 ||
						toPath.indexOf("/Other Files") != -1)
				) {

					try {
						String newToPath = "";
						if (toPath.indexOf("/Photos/") != -1 ||
								toPath.indexOf("/Photos") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Photos"));
						} else if (toPath.indexOf("/Videos/") != -1
								|| toPath.indexOf("/Videos") != -1) {
							newToPath =
									currentPath.substring(0, toPath.indexOf("Videos"));
						} else if (toPath.indexOf("/Apps/") != -1 ||
								toPath.indexOf("/Apps") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Apps"));
						} else if (toPath.indexOf("/Music/") != -1
								|| toPath.indexOf("/Music") != -1) {
							newToPath = currentPath.substring(0, toPath.indexOf("Music"));
						} else if (toPath.indexOf("/Other Files/") != -1
								|| toPath.indexOf("/Other Files") != -1) {
							newToPath =
									currentPath.substring(0, toPath.indexOf("Other Files"));
						}
						this.canRestore = dbHelper
								.existsDevicePath(newToPath);
						this.downloading = this.canRestore ? true
								: this.downloading;
					} catch (Exception e) {
						e.printStackTrace();
						this.canRestore = false;
					}
				}

				this.countText.setVisibility(View.GONE);
				// An empty path becomes root "/", and an empty name becomes the default title.
				this.currentPath = toPath;
				this.backupName = toName;
				this.currentPath = (this.currentPath == null || this.currentPath
						.equalsIgnoreCase("")) ? "/" : this.currentPath;

				this.backupName = (this.backupName == null || this.backupName
						.equalsIgnoreCase("")) ? "CloudVault" : this.backupName;

				// To avoid more forward slashes in path in the title
				if ((this.currentPath.length() > 1)
						&& (this.currentPath.endsWith("/"))) {
					this.currentPath = this.currentPath
							.substring(0, this.currentPath
									.lastIndexOf("/"));
				}
				// The title depends on where the target sits. This device's folder shows the
				// default phone name, and a category inside it shows backupName. Another device's
				// folder maps the name through the device list. Any other folder shows Copy to or
				// Move to while pasting, otherwise backupName.
				if (downloading && backupRunning) {
					if (canRestore) {
						actionBar.setTitle(AppUtils.toDisplayName(AppUtils.toDisplayName(backupName)));
						if (currentPath.equals("/") || currentPath.equals("")) {
							emptyText2.setVisibility(View.GONE);
						} else {
							// The breadcrumb grows by one segment per opened folder, unless
							// handleBack set isDownloadMode after already removing the last
							// segment.
							if (!isDownloadMode) {
								displayPath =
										displayPath + "/"
												+ AppUtils.toDisplayName(AppUtils.toDisplayName(backupName));
							}
							if (!displayPath.contains(accountId)) {
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(displayPath);
							} else {
								// The account id suffix is removed for display, e.g.
								// "/Phone_123/Photos" with account id 123 shows as
								// "/Phone/Photos".
								String shownPath =
										displayPath.replace("_" + accountId, "");
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(shownPath);
							}
						}
					} else {
						actionBar.setTitle(AppUtils.toDisplayName(AppUtils.toDisplayName(
								getResources().getString(
										R.string.DEFAULT_PHONE_NAME))));
						if (currentPath.equals("/") || currentPath.equals("")) {
							emptyText2.setVisibility(View.GONE);
						} else {
							if (!isDownloadMode) {
								displayPath =
										displayPath
												+ "/"
												+ AppUtils.toDisplayName(AppUtils.toDisplayName(getResources()
														.getString(
																R.string.DEFAULT_PHONE_NAME)));
							}
							if (!displayPath.contains(accountId)) {
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(displayPath);
							} else {
								String shownPath =
										displayPath.replace("_" + accountId, "");
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(shownPath);
							}
						}
					}
				} else {
					if ((downloading) && (!backupRunning)) {
						actionBar.setTitle(AppUtils.toDisplayName(AppUtils.toDeviceDisplayName(
								backupName, DeviceList.getDevices(hostActivity))));
						if (currentPath.equals("/") || currentPath.equals("")) {
							emptyText2.setVisibility(View.GONE);
						} else {
							if (!isDownloadMode) {
								displayPath =
										(displayPath.equals("") ? displayPath
												: AppUtils.toDeviceDisplayName(
												displayPath,
												DeviceList.getDevices(hostActivity)))
												+ "/"
												+ AppUtils.toDisplayName(AppUtils.toDeviceDisplayName(
												backupName,
												DeviceList.getDevices(hostActivity)));
							}
							if (!displayPath.contains(accountId)) {
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(displayPath);
							} else {
								String shownPath =
										displayPath.replace("_" + accountId, "");
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(shownPath);
							}
						}
					} else {

						if (pasteAction
								.equalsIgnoreCase("copy")) {
							actionBar
									.setTitle(R.string.copy_to);
						} else if (pasteAction
								.equalsIgnoreCase("move")) {
							actionBar
									.setTitle(R.string.move_to);
						} else {
							actionBar.setTitle(AppUtils.toDisplayName(AppUtils.toDisplayName(this.backupName)));
						}
						if (currentPath.equals("/") || currentPath.equals("")) {
							emptyText2.setVisibility(View.GONE);
						} else {
							if (!isDownloadMode) {
								displayPath =
										displayPath + "/"
												+ AppUtils.toDisplayName(AppUtils.toDisplayName(this.backupName));
							}
							if (!displayPath.contains(accountId)) {
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(displayPath);
							} else {
								String shownPath =
										displayPath.replace("_" + accountId, "");
								emptyText2.setVisibility(View.VISIBLE);
								emptyText2.setText(shownPath);
							}
						}
					}
				}
				FALSE_VALUE.booleanValue();
				// Navigation ends here with loader 0 restarted; only the dedicated category
				// screens reach startActivity below.
				reloadLoader("", 0);
				requireActivity().invalidateOptionsMenu();
				return;
			}

			startActivity(intent);
		}
	}

	/**
	 * Shows the restore bar while selected downloads remain. Otherwise an unfinished restore task
	 * is cancelled and the bar is hidden.
	 */
	public void updateBottomBarVisibility() {
		if (AppUtils.getSelectedCount(
				this.hostActivity, "0") > 0) {
			this.bottomBar2.setVisibility(View.VISIBLE);
		} else {
			if ((activeTask != null)
					&& (activeTask.getStatus() != BackgroundTask.TaskStatus.FINISHED)) {
				activeTask.cancel(true);
			}
			bottomBar2.setVisibility(View.GONE);
		}

	}

	/**
	 * Pull-to-refresh marks the folder stale, empties the list and restarts loader 1, the same id
	 * the quota dialog and the deleted-device result use.
	 */
	@Override
	public void onRefresh() {

		AppUtils.invalidateFolder(this.currentPath, requireActivity().getApplicationContext(),
				false);
		this.adapter.swapCursor(null);
		emptyText.setVisibility(View.VISIBLE);
		emptyText.setText(R.string.MESG_LOADING);
		progressBar.setVisibility(View.VISIBLE);
		swipeRefresh.setRefreshing(true);
		reloadLoader("", 1);
		requireActivity().invalidateOptionsMenu();
	}

	/**
	 * Opens the browser on the desktop sign-in page with the token appended to the query.
	 */
	public void openDesktopAuto(String EvsToken) {
		String url = "https://www.cloudvault.example/desktop/Auto?token="
				+ EvsToken;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Shows dialog 2 when a task reports that it has started.
	 */
	@Override
	public void onTaskStarted() {
		this.showProgressDialog(2);
	}

	/**
	 * Result of a tweet, read from tweetPostTask after dialog 14 closes. "Authenticate" restarts
	 * the Twitter connection, and "retweet" shows an alert built around shareText. Any other text
	 * is shown when online, and a network message is shown otherwise.
	 */
	@Override
	public void onTweetFinished() {
		this.dismissNumberedDialog(14);
		String result = this.tweetPostTask.getResult();
		if (result != null) {
			if (result.equalsIgnoreCase("SUCCESS")) {
				AppUtils.showMessage(requireActivity(), requireActivity()
						.getApplicationContext(), getResources().getString(
						R.string.SUCCESS_TWEET));
			} else if (result.equalsIgnoreCase("Authenticate")) {
				this.connectTwitter();
			} else if (result.equalsIgnoreCase("retweet")) {
				AppUtils.showAlert(requireActivity(), requireActivity()
						.getApplicationContext(),
						appContext.getResources().getString(R.string.THE_TWEET)
								+ shareText
								+ appContext.getResources().getString(
								R.string.CAN_NOT_SENT));
			} else {
				if (AppUtils.isOnline(requireActivity())) {
					AppUtils.showMessage(requireActivity(), requireActivity()
							.getApplicationContext(), result);
				} else {
					AppUtils.showMessage(requireActivity(),
							requireActivity().getApplicationContext(),
							AppUtils.getNetworkErrorMessage(appContext));
				}
			}
		}
	}

	/**
	 * Delegates to fileSelector, and answers "0" when it is not set.
	 */
	public String resolveShareText(Context context, String line1, String line3,
								   String path) {
		if (this.fileSelector != null) {
			return this.fileSelector.resolve(context, line1, line3, path);
		} else
			return "0";
	}

	/**
	 * Returns isBackgroundTask, which onLoadFinished clears.
	 */
	public Boolean getSelectionMode() {
		return isBackgroundTask;
	}

	/**
	 * Root is either the empty string or "/".
	 */
	public boolean isRootPath() {
		return currentPath.equals("") | currentPath.equals("/");
	}

    private DeleteFilesTask copyTask = null;
    private boolean pendingReload = false;
    private boolean isSelecting;
    public boolean refreshRequested;


    /**
     * Result of UpdateUniqueIdTask from registerDevice. SUCCESS wipes local data and shows
     * reset_account; every other result only shows a message, without logging out.
     */
    @Override
    public void onStatusChanged(String isChecked, String nickName, String deviceId) {

        dismissNumberedDialog(42);

        if (isChecked.equalsIgnoreCase("SUCCESS")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > updatedUniqueID() :: " + isChecked);
            Utility.deleteAllData(requireActivity().getApplicationContext());
            Utility.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.reset_account));
        } else {


            if (isChecked.equalsIgnoreCase("ERROR")) {
                Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));

            } else {
                if (isChecked.toLowerCase().contains("invalid username or password") || isChecked.equalsIgnoreCase("INVALID PASSWORD")) {
                    Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else {
                    if (isChecked.contains("INVALID SERVER ADDRESS")) {
                        reauthenticate();
                        Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                    } else {

                        if (isChecked.contains("ACCOUNT NOT YET CONFIGURED")) {
                            Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                        } else {
                            if (isChecked.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                                Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                            } else {
                                if (isChecked.contains("ACCOUNT IS BLOCKED")) {
                                    Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
                                } else {
                                    if (isChecked.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                                        Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                                    } else {
                                        if (isChecked.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                                            Utility.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                                        } else if (isChecked.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                                            Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                                        } else if (isChecked.equalsIgnoreCase("INVALID DEVICE ID")) {
                                            Utility.showMessage2(requireActivity(), requireActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
                                        } else {
                                            Toast.makeText(requireActivity().getApplicationContext(), isChecked, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copy result from CopyPasteTask (currentTask). The list leaves copy mode first; nothing runs
     * while the activity is finishing.
     */
    @Override
    public void onCopyTaskCompleted() {

        if (hostActivity.isFinishing())
            return;

        exitRestoreMode();
        String result = currentTask.getResult();
        if (result.equalsIgnoreCase("SUCCESS")) {
            String path = currentTask.getPath();
            ArrayList<Hashtable<String, String>> records = currentTask.getCopiedFiles();
            int success = 0;
            // Result x belongs to FileListCache map item x, the record collectSelectedItems stored
            // in selection order. Each copied record is rewritten with the destination folder,
            // then updated if a local record exists or inserted if not.
            for (int x = 0; x < records.size(); x++) {
                if (records.get(x).get("result").equalsIgnoreCase("SUCCESS")) {
                    success += 1;

                    HashMap<String, String> map = FileListCache.getMapItems().get(x);
                    map.remove("referencefolder");
                    map.put("referencefolder", path);
                    if (Utility.verifyCredentialsLocal(this.requireActivity().getApplicationContext(), map.get("referencefolder"), map.get("filename"))) {
                        Utility.updateFileAttributes(this.requireActivity().getApplicationContext(), map.get("filename"), map.get("referencefolder"), map.get("contentlength"), map.get("lastmodifieddate"), map.get("hasthumbnail"), map.get("version"), false);
                    } else {
                        Utility.saveFileRecord(map, this.requireActivity().getApplicationContext(), false);
                    }
                }
            }
            // E.g. 3 results with 2 SUCCESS give a count of 2: the success message, loader 0 and
            // the host's gallery refresh follow. A count of 0 reports that the items already
            // exist.
            if (success > 0) {
                Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_COPY_FILE_FOLDER));
                reloadLoader("", 0);
                listener.onDialogDismissed(0, "gallery");
            } else {
                Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS));
            }
        } else {
            // Account-level failures wipe local data and show a toast; other text is shown as a
            // toast unless it is empty.
            if (result.toLowerCase().contains("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD")) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onCopyTaskCompleted()) :: " + result);
                Utility.deleteAllData(requireActivity().getApplicationContext());
                Utility.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else {
                if (result.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onCopyTaskCompleted()) 1:: " + result);
                    Utility.deleteAllData(requireActivity().getApplicationContext());
                    Utility.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                } else {
                    if (result.contains("ACCOUNT IS BLOCKED")) {
                        AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onCopyTaskCompleted()) 2:: " + result);
                        Utility.deleteAllData(requireActivity().getApplicationContext());
                        Utility.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
                    } else {
                        if (result.contains("INVALID SERVER ADDRESS")) {
                            reauthenticate();
                            Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                        } else {
                            if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onCopyTaskCompleted()) 3:: " + result);
                                Utility.deleteAllData(requireActivity().getApplicationContext());
                                Utility.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                            } else {
                                if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onCopyTaskCompleted()) 4:: " + result);
                                    Utility.deleteAllData(requireActivity().getApplicationContext());
                                    Utility.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                                } else {
                                    if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                                        Utility.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                                    } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                                        Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                                    } else {
                                        if (!result.equalsIgnoreCase(""))
                                            Toast.makeText(requireActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Closes progress dialog 7, shown by startCopyOrMove.
        dismissNumberedDialog(7);
    }

    /**
     * 1 while adapter.selection has items, else 0.
     */
    public int hasSelection() {
        if (adapter.selection.hasItems())
            return 1;
        else
            return 0;
    }

    /**
     * Drops the cursor, so the adapter no longer holds the loader's cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Checks a move into currentPath. It stops when the destination is the source folder, when a
     * selected folder would move into itself, or when every item is already present. Otherwise
     * MoveRequestTask starts behind dialog 6 and reports to onUpdate.
     */
    void validateCopyDestination() {

        try {
            boolean back = lastPath2.equalsIgnoreCase(currentPath);
            if (back) {

                Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
                return;
            }
            ArrayList<HashMap<String, String>> mapList = FileListCache.getMapItems();
            boolean fileExists = false;
            boolean folderExits = false;
            for (int x = 0; x < mapList.size(); x++) {
                HashMap<String, String> map = mapList.get(x);
                String refFolder = map.get("referencefolder");
                String filename = map.get("filename");

                String path2 = "";
                if (refFolder.endsWith("/"))
                    path2 = refFolder + filename;
                else
                    path2 = refFolder + "/" + filename;

                // E.g. moving folder "/A/B" while /A/B is open counts as moving it into itself.
                if (path2.equalsIgnoreCase(currentPath))
                    folderExits = true;

                // set when at least one item is not yet present at the destination
                if (!Utility.fileExists(this.requireActivity().getApplicationContext(), currentPath, filename, false))
                    fileExists = true;
            }

            if (folderExits) {
                Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
            } else {
                if (fileExists) {
                    showProgressDialog(6);
                    fileActionTask = new MoveRequestTask(requireActivity().getApplicationContext(), this, false);
                    fileActionTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{currentPath});
                } else {
                    Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_FOLDERS_EXISTS));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Target picked in the share sheet. The intent is kept for its component, which a normal share
     * later sends files to, and its view and password options start the link request. A target
     * name containing facebook switches to posting on the wall.
     */
    @Override
    public void onTargetChosen(Intent intent) {

        this.dismissExportDialog();

        this.pendingIntent = intent;
        shareName = intent.getExtras().getString("name");

        String shareCanView = intent.getExtras().getString("sharecanview");
        String sharePassword = intent.getExtras().getString("sharepassword");

        loadDeviceFiles(shareCanView, sharePassword);

        if (shareName.indexOf("facebook") != -1) {

            shareTarget = ShareMethod.POST_ON_WALL;
        }

    }

    /**
     * Restores the selection. Files and folders go to RestoreFilesTask as separate lists, together
     * with the first item's device id, behind dialog 18; onUrlReceived closes the dialog.
     */
    public void startShare() {

        this.otpVerificationResponse = "";

        Set<String> source = adapter.selection.getKeys();
        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<String> folderPaths = new ArrayList<>();

        String deviceId2 = "";
        int count = 0;

        for (String path : source) {

            // With no folder counted, every item is sent as a file.
            if (selectedCount == 0 || !adapter.selection.getItem(path).get("filetype").
                    equalsIgnoreCase("folder")) {
                filePaths.add(path);
            } else {
                folderPaths.add(path);
            }

            if (count == 0) {
                deviceId2 = adapter.selection.getItem(path).get("filedeviceuniqueid");
                count++;
            }
        }

        showProgressDialog(18);

        activeTask = new RestoreFilesTask(requireActivity(), this,
                filePaths, folderPaths, currentDeviceId, deviceId2);
        activeTask.execute(new String[0]);
    }

    /**
     * Restore finished: dialog 18 closes, and SUCCESS restarts loader 0.
     */
    @Override
    public void onUrlReceived(String contents) {

        try {

            dismissNumberedDialog(18);
            if (contents != null && contents.equalsIgnoreCase("SUCCESS")) {
                reloadLoader("", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the selection. Folders get a trailing slash, e.g. "/Docs" becomes "/Docs/", which
     * onSharedItems uses to tell folders from files. With dedup on, the device id of the last item
     * iterated goes with the request.
     */
    void startCopySelection() {

        Set<String> source = adapter.selection.getKeys();
        String[] paths = new String[source.size()];

        int index = 0;
        String deviceId2 = "";
        for (String path : source) {

            String fileType = adapter.selection.getItem(path).get("filetype");
            deviceId2 = adapter.selection.getItem(path).get("filedeviceuniqueid");
            // folders are passed with a trailing slash
            if (fileType.equalsIgnoreCase("folder")) {
                if (path.endsWith("/")) {
                    paths[index] = path;
                } else
                    paths[index] = path + "/";
            } else {
                paths[index] = path;
            }

            index += 1;

        }

        showProgressDialog(5);

        if (Utility.getDedupSetting(requireActivity().getApplicationContext()).equalsIgnoreCase("yes")) {
            copyTask = new DeleteFilesTask(this.requireActivity().getApplicationContext(), this, "0", deviceId2);
        } else {
            copyTask = new DeleteFilesTask(this.requireActivity().getApplicationContext(), this, "0", "");
        }
        copyTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[][]{paths});
    }

	String fileId;	
	public boolean inColumnDrag;
	private BroadcastReceiver receiver;
	
	 /**
	  * Move result from MoveRequestTask (fileActionTask). Each successful item i is moved locally
	  * from map item i's folder to the request folder, covering file and version records, temp
	  * files and offline copies; e.g. "x.txt" from "/A" to "/B" moves "/A/x.txt" to "/B/x.txt".
	  * Dialog 6 closes at the end.
	  */
	 @Override
	public void onUpdate() {
		exitRestoreMode();
		String response = fileActionTask.getResult();
		if(response != null) {
			if(response.equalsIgnoreCase("SUCCESS")) {
				FolderDetailsTask folderDetailsTask  = new FolderDetailsTask(appContext);
				folderDetailsTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[] {});
				String remotePath = fileActionTask.getRequestParam();
				int successCount = 0;	
				ArrayList<Hashtable<String, String>> themaps = fileActionTask.getResults();
				for(int i = 0; i<themaps.size(); i++) {
					if(themaps.get(i).get("result").equalsIgnoreCase("SUCCESS")) {
						successCount ++;
						HashMap<String, String> myMap = FileListCache.getMapItems().get(i);
						String oldReference = myMap.get("referencefolder");
						String filename = myMap.get("filename");
						String newLocation = remotePath.endsWith("/") ? remotePath + filename : remotePath + "/" + filename;
						String oldLocation = oldReference.endsWith("/") ? oldReference + filename : oldReference + "/" + filename;

						AppUtils.updateFileRecord(requireActivity().getApplicationContext(), filename, filename, oldReference, remotePath);
						AppUtils.updateFileVersionRecord(requireActivity().getApplicationContext(), filename, filename, oldReference, remotePath, false);
						AppUtils.moveTempFile(requireActivity().getApplicationContext(), oldLocation, newLocation, filename);
						AppUtils.onSyncStub(requireActivity().getApplicationContext(), filename, filename, oldReference, remotePath);
						OfflineStore.updateReferenceFolder(requireActivity().getApplicationContext(), filename, oldReference, remotePath, "0");
						OfflineStore.moveTempFile(requireActivity().getApplicationContext(), oldLocation, newLocation, filename, "0");
					}
	        	}

				FragmentActivity activity = requireActivity();
				Context context = requireActivity().getApplicationContext();
				Resources res = getResources();
				// Any success shows the move message, restarts loader 0 and tells the host; no
				// success reports that the files already exist.
				if(successCount > 0) {
					AppUtils.showMessage2(activity, context, res.getString(R.string.SUCCESS_MOVE_FILE_FOLDER));
					reloadLoader("", 0);
					listener.onDialogDismissed(0, "gallery");
				} else {
					AppUtils.showMessage2(activity, context, res.getString(R.string.ERROR_FILE_EXISTS));
				}				
			} else if(response.toLowerCase().indexOf("invalid username or password") != -1 || response.equalsIgnoreCase("INVALID PASSWORD")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onMoveTaskCompleted() :: "+ response);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			} else if (response.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onMoveTaskCompleted() 1:: "+ response);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
			} else if ( response.indexOf("ACCOUNT IS BLOCKED") != -1) {
				// Account is blocked, so delete the stored data
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onMoveTaskCompleted() 2:: "+ response);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
			} else if(response.contains("INVALID SERVER ADDRESS")) {
				reauthenticate();
				FragmentActivity act = requireActivity();
				String title = requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER);
				AppUtils.showMessage2(act, act.getApplicationContext(), title);
			} else if (response.contains("ACCOUNT NOT YET CONFIGURED")){
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onMoveTaskCompleted() 3:: "+ response);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
			} else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onMoveTaskCompleted() 4:: "+ response);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if(response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if(response.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				FragmentActivity activity = requireActivity();
				Context context1 = requireActivity().getApplicationContext();
				String title1 = getResources().getString(R.string.server_error_connection_msg);
				AppUtils.showMessage2(activity, context1, title1);
			} else if (!response.equalsIgnoreCase("")) {
				Toast.makeText(requireActivity().getApplicationContext(), response, Toast.LENGTH_SHORT).show();	
			}
		} 
		dismissNumberedDialog(6);	
	}
		
	/**
	 * Snapshots the selection for copy or move. lastPath2 keeps the source folder, and
	 * FileListCache gets each item's stored record in selection order; the list then enters copy
	 * or move browsing.
	 */
	void collectSelectedItems() {
		if(adapter.selection.getCount() > 0) {
			lastPath2 = currentPath;
			FileListCache.setMapItems(null);
			for(String thePath : adapter.selection.getItems()) {
				// E.g. "/Docs/a.txt" splits into "a.txt" in "/Docs", and a top-level "/a.txt" gets
				// the folder "/".
				int index = thePath.lastIndexOf("/");
				String fileName = thePath.substring(index + 1);
				String refPath = thePath.substring(0, index);
				if(refPath.equalsIgnoreCase("")) {
					refPath = "/";
				}
				HashMap<String, String> entry = AppUtils.loadFileRecord(fileName, refPath, requireActivity().getApplicationContext(), "0");
				FileListCache.getMapItems().add(entry);
			}
			enterCopyOrMoveMode();	
			FragmentActivity activity = requireActivity();
			Context context1 = requireActivity().getApplicationContext();
			String moveMsg = getResources().getString(R.string.SUCCESS_MOVE_SELECTED);
			AppUtils.showMessage2(activity, context1, moveMsg);
		} else {
			FragmentActivity activity = requireActivity();
			Context context1 = requireActivity().getApplicationContext();
			String moveMsg = getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE);
			AppUtils.showMessage2(activity, context1, moveMsg);
		}
	}

	/**
	 * Tap handler that first makes sure the permission for a device category is held; rows with
	 * status new or started are ignored. The arguments are kept in fields so the permission
	 * callbacks can replay toggleItemSelection with them. They are passed positionally, so message
	 * is the file name and folderName the item type.
	 */
	public void prepareItemMove(final String message, final String folderName, final String newFolderName,
			final String renameTo, final String fileId, final String copiedPath, final CheckBox headerBox,
			final String response) {
		if (!response.equalsIgnoreCase("new") && !response.equalsIgnoreCase("started")) {
			lastActionMessage = message;
			FileListFragment.this.folderName = folderName;
			FileListFragment.this.newFolderName = newFolderName;
			FileListFragment.this.renameTo = renameTo;
			FileListFragment.this.fileId = fileId;
			FileListFragment.this.copiedPath = copiedPath;
			selectAllBox = headerBox;
			awaitingFirstPermission = true;
			// showRationale is seeded from the stored never-ask-again flag.
			SharedPreferences prefs = appContext.getSharedPreferences("IDrivePremissionFile",0);
			showRationale = prefs.getBoolean("isNeverAskAgain", showRationale);
			ArrayList<HashMap<String, String>> thelist = new ArrayList<>();
			dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
			// Permission checks apply only inside a device folder. Contacts, Calendar, SMS and
			// Call Logs need their runtime group under code 101; the app and media categories need
			// all-files access under 5865735.
			canRestore = dbHelper.existsDevicePath(currentPath);
			String[] permissions;
			if (canRestore && message.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
				if (!PermissionUtils.hasContactsPermission(hostActivity)) {
					permissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CONTACTS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
				if (!PermissionUtils.hasCalendarPermission(hostActivity)) {
					permissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CALENDAR);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
				if (!PermissionUtils.hasSmsPermission(hostActivity)) {
					permissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.SMS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
				if (!PermissionUtils.hasCallLogPermission(hostActivity)) {
					permissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CALL_LOGS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && (message.equals("Apps") || message.equals("Photos") || message.equals("Videos")
					|| message.equals("Music") || message.equals("Other Files"))) {
				if (!PermissionUtils.hasAllFilesPermission(hostActivity)) {
					PermissionUtils.requestAllFilesAccess(hostActivity, 5865735);
					return;
				}
			} else {
				awaitingFirstPermission = false;
			}
		  // No permission request pending; continue with the selection
			toggleItemSelection(message, folderName, newFolderName, renameTo, fileId, copiedPath, headerBox);
		}
	}
	
	public void onItemsUpdated(Integer count, String title, String listItem, String accountName, String deviceType) {}

	/**
	 * Long-press counterpart of prepareItemMove; it replays addItemSelection after permission
	 * grants. Photo-only device types are ignored, and so is a new or started item during a busy
	 * selection. Outside a busy selection, such an item just returns the adapter to its default
	 * mode.
	 */
	public void prepareDeviceMove(final String message, final String folderName, final String newFolderName, 
			final String renameTo, final String fileId, final String copiedPath, final CheckBox headerBox, final String deviceType, String response) {
		if(deviceType.equalsIgnoreCase("Photos-android") || deviceType.equalsIgnoreCase("Photos-IOS")) {
			return;
		}
		if(isBusy2 && (response.equalsIgnoreCase("new") || response.equalsIgnoreCase("started"))) {
			return;
		}

		if (!response.equalsIgnoreCase("new") && !response.equalsIgnoreCase("started")) {
			lastActionMessage = message;
			 FileListFragment.this.folderName = folderName;
			 FileListFragment.this.newFolderName = newFolderName;
			 FileListFragment.this.renameTo = renameTo;
			 FileListFragment.this.fileId = fileId;
			 FileListFragment.this.copiedPath = copiedPath;
			 selectAllBox = headerBox;
			 FileListFragment.this.deviceType = deviceType;
			awaitingSecondPermission = true;
			ArrayList<HashMap<String, String>> thelist = new ArrayList<>();
			SharedPreferences prefs = appContext.getSharedPreferences("IDrivePremissionFile",0);
			showRationale = prefs.getBoolean("isNeverAskAgain", showRationale);
			dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
			canRestore = dbHelper.existsDevicePath(currentPath);
			String[] permissions;
			if (canRestore && message.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
				if (!PermissionUtils.hasContactsPermission(hostActivity)) {
					permissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CONTACTS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
				if (!PermissionUtils.hasCalendarPermission(hostActivity)) {
					permissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CALENDAR);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
				if (!PermissionUtils.hasSmsPermission(hostActivity)) {
					permissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.SMS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && message.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
				if (!PermissionUtils.hasCallLogPermission(hostActivity)) {
					permissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CALL_LOGS);
					ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
					return;
				}
			} else if (canRestore && (message.equals("Apps") || message.equals("Photos") || message.equals("Videos")
					|| message.equals("Music") || message.equals("Other Files"))) {
				if (!PermissionUtils.hasAllFilesPermission(hostActivity)) {
					PermissionUtils.requestAllFilesAccess(hostActivity, 4578566);
					return;
				}
			} else {
				awaitingSecondPermission = false;
			}
			addItemSelection(message, folderName, newFolderName, renameTo, fileId, copiedPath, headerBox, deviceType);
			return;
		}
		adapter.setModeAndAction(UploadColumns.MODE_DEFAULT, "");
		adapter.notifyDataSetChanged();
	}

    private static Boolean backNavigated = Boolean.FALSE;
    OfflineJobIntentService offlineService;
    private String tweetText;
    private com.facebook.CallbackManager callbackManager = null;
    public TextView center_messageView = null;
    public int listType;
    private String rootPath;
    String pendingPath;
    public boolean isSearchMode;
    public boolean isSelectAll;
    boolean isDualPane;

    /**
     * Loader result. Swaps in the cursor, decides what to show from the loader's status and row
     * count, and finally sets pull-to-refresh from the scroll position.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {

            isBackgroundTask = false;
            fullScreenMode = true;

            // The status is read before the swap. A missing loader counts as an empty status,
            // which reaches the last error branch and shows no message, only the no-files text.
            String loadStatus = fileLoader != null ? fileLoader.getStatus() : "";
            adapter.swapCursor(cursor);

            center_messageView.setText("");
            emptyText.setText("");
            emptyText.setVisibility(View.GONE);
            if (requireActivity() != null) {
                requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
            }
            center_messageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            // Empty folder. Photos and Videos show backup in progress when the feature is on, this
            // device is backing up and the path is the backup path. The category folders otherwise
            // put their message in the centre view, and any other folder shows no files in
            // emptyText.
            if (loadStatus.equalsIgnoreCase("SUCCESS") && cursor != null && cursor.getCount() <= 0) {
                progressBar.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.GONE);
                if (backupName.equalsIgnoreCase("photos")) {
                    if (AppUtils.isFeatureEnabled(requireActivity().getApplicationContext()) && backupRunning && currentPath.equals(backupPath)) {
                        center_messageView.setVisibility(View.VISIBLE);
                        center_messageView.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
                    } else if (canRestore) {
                        center_messageView.setText(R.string.no_photos);
                        center_messageView.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.no_files);
                    }
                } else if (backupName.equalsIgnoreCase("videos")) {
                    if (AppUtils.isFeatureEnabled(requireActivity().getApplicationContext()) && backupRunning && currentPath.equals(backupPath)) {
                        center_messageView.setVisibility(View.VISIBLE);
                        center_messageView.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
                    } else if (canRestore) {
                        center_messageView.setVisibility(View.VISIBLE);
                        center_messageView.setText(R.string.NOVIDEO_TOUPLOAD);
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.no_files);
                    }
                } else if (backupName.equalsIgnoreCase("Other Files")) {
                    if (canRestore) {
                        center_messageView.setVisibility(View.VISIBLE);
                        center_messageView.setText(R.string.no_files);
                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.no_files);
                    }
                } else if (backupName.equalsIgnoreCase("Apps")) {
                    if (canRestore) {
                        center_messageView.setVisibility(View.VISIBLE);
                        center_messageView.setText(R.string.no_apps);
                    } else {
                        center_messageView.setText(R.string.no_files);
                        center_messageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.no_files);
                }
                countText.setVisibility(View.GONE);
                // A null autoRetry counts as false. When it is true, an empty result clears it,
                // closes dialog 1 and refreshes the device list once more.
                if (Boolean.TRUE.equals(autoRetry)) {
                    autoRetry = false;
                    dismissNumberedDialog(1);
                    refreshDeviceList();
                }
            } else if (loadStatus.equalsIgnoreCase("SUCCESS") && cursor != null && cursor.getCount() > 0) {
                progressBar.setVisibility(View.INVISIBLE);
                emptyText.setText("");
                emptyText.setVisibility(View.GONE);
                // Non-empty folder: the pending items are rebuilt for tap lookup, and the count
                // line shows unless the restore bar is up.
                loadFileRecords();

                switch (bottomBar2.getVisibility()) {
                    case View.VISIBLE:
                        countText.setVisibility(View.GONE);
                        break;
                    default:
                        countText.setVisibility(View.VISIBLE);
                        // E.g. 3 folders and 5 files show "3" + the folders string + "5" + the
                        // files string.
                        countText.setText(AppUtils.countItems(requireActivity().getApplicationContext(), currentPath, "0", false) + requireActivity().getApplicationContext().getResources().getString(R.string.folders) + AppUtils.queryCount(requireActivity().getApplicationContext(), currentPath, "1", false) + requireActivity().getApplicationContext().getResources().getString(R.string.files));

                        break;
                }


                // After a landscape reset, fewer than 4 rows trigger one more device list refresh;
                // dialog 1 closes either way.
                if (autoLoadMore) {
                    if (cursor.getCount() >= 4) {
                        dismissNumberedDialog(1);
                        autoLoadMore = false;
                    } else {
                        refreshDeviceList();
                        dismissNumberedDialog(1);
                        autoLoadMore = false;
                    }
                } else {
                    dismissNumberedDialog(1);
                }
            } else {
                // Failures. Credential, not-configured, authentication, cancelled and blocked
                // statuses wipe local data. INVALID SERVER ADDRESS shows nothing. No-internet is
                // shown inline, and an invalid path gets its own message. Anything else is shown,
                // followed by the no-files text.
                if (loadStatus.equalsIgnoreCase("invalid username or password") || loadStatus.equalsIgnoreCase("INVALID PASSWORD")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onLoadFinished() :: " + loadStatus);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else if (loadStatus.contains("INVALID SERVER ADDRESS")) {
                    // no message is shown for this status
                } else if (loadStatus.contains("ACCOUNT NOT YET CONFIGURED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onLoadFinished() 1:: " + loadStatus);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.accountnotyetconfigured));
                } else if (loadStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onLoadFinished() 2:: " + loadStatus);
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                } else if (loadStatus.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onLoadFinished() 3:: " + loadStatus);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                } else if (loadStatus.indexOf("ACCOUNT IS BLOCKED") != -1) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onLoadFinished() 4:: " + loadStatus);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
                } else if (loadStatus.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (loadStatus.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
                    AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                else if (loadStatus.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                    AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                } else if (loadStatus.equalsIgnoreCase(AppUtils.getNoInternetMessage(appContext))) {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(AppUtils.getNoInternetMessage(appContext));
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (loadStatus.equalsIgnoreCase(getResources().getString(R.string.invalid_path))) {
                        AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.invalid_path_error_message));
                    } else {

                        if (!loadStatus.equals(""))
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), loadStatus);
                        center_messageView.setVisibility(View.VISIBLE);
                        center_messageView.setText(R.string.no_files);
                    }
                }
            }
            requireActivity().invalidateOptionsMenu();
            swipeRefresh.setRefreshing(false);
            // pull-to-refresh is only allowed while the list is scrolled to the top
            boolean enable = false;
            // Same rule as the scroll listener: pull-to-refresh is allowed only when row 0 is
            // visible at offset 0, or when no row is laid out.
            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                View v = recyclerView.getChildAt(0);
                enable = v == null || v.getTop() == 0;
            }
            swipeRefresh.setEnabled(enable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the share target picker with mail and share enabled and the view and password
     * settings; the picked target comes back in onTargetChosen.
     */
    public void shareFileLink(final String canView, final String passwordMode) {
        Bundle b = new Bundle();
        b.putString("mimetype", "text/*");
        b.putString("mail", "yes");
        b.putString("share", "yes");
        b.putString("sharecanview", canView);
        b.putString("sharepassword", passwordMode);

        showExportDialog(b);

    }

    /**
     * Back-key handling. It trims displayPath, then either closes the activity, ends the
     * selection, returns to the dashboard, or opens the parent folder through pasteIntoFolder.
     * Exceptions are swallowed.
     */
    public void handleBack(final int keyCode) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // The breadcrumb loses its last segment, e.g. "/Docs/Work" becomes "/Docs".
                if (!currentPath.equals("/")) {

                    displayPath = displayPath.substring(0, displayPath.lastIndexOf("/"));
                }
                isDownloadMode = true;
                backNavigated = Boolean.TRUE;
                isGalleryVisible = Boolean.FALSE;
                // When the screen opened at an initial folder, backing out of its root, or out of
                // "/", closes the activity.
                if (initialPath != null && !initialPath.equals("")) {
                    if (currentPath.equalsIgnoreCase(rootPath)) {
                        IDriveApplication.isBrowsing = false;
                        requireActivity().finish();
                        return;
                    } else if (currentPath.equalsIgnoreCase("/")) {
                        IDriveApplication.isBrowsing = false;
                        requireActivity().finish();
                        return;
                    } else {
                        // move up one folder
                        if (!currentPath.endsWith("/"))
                            currentPath += "/";
                        // E.g. currentPath "/Docs/Work" with backupName "Work" becomes "/Docs/",
                        // and backupName is recomputed as "Docs".
                        int backupNameStartIndex = currentPath.lastIndexOf(backupName);
                        currentPath = currentPath.substring(0, backupNameStartIndex);
                        backupName = currentPath.substring(0, currentPath.lastIndexOf("/"));
                        backupName = backupName.substring(backupName.lastIndexOf("/") + 1, backupName.length());
                    }
                } else {

                    // In selection mode, back only ends the action mode.
                    if (adapter.getViewMode() == UploadColumns.SELECTION_MODE.intValue()) {
                        if (actionMode != null)
                            actionMode.finish();
                        this.isBusy2 = false;
                        return;
                    } else if (currentPath.equalsIgnoreCase("/")) {
                        if (actionMode != null)
                            actionMode.finish();
                        isBusy2 = false;
                        if (pasteAction.equalsIgnoreCase("copy") || pasteAction.equalsIgnoreCase("move")) {
                            pasteIntoFolder(backupName, currentPath);
                            exitRestoreMode();
                        } else
                            returnToDashboard();
                        return;
                    } else {
                        // move up one folder
                        if (!currentPath.endsWith("/"))
                            currentPath += "/";
                        // The default phone title maps back to the real folder name
                        // accountName_accountId, so that name can be found in the path.
                        if (backupName.equalsIgnoreCase(getResources().getString(R.string.DEFAULT_PHONE_NAME)))
                            backupName = accountName + "_" + accountId;
                        int backupNameStartIndex = currentPath.lastIndexOf(backupName);
                        if (backupNameStartIndex != -1)
                            currentPath = currentPath.substring(0, backupNameStartIndex);
                        // Reaching "" or "/" resets to root with an empty name.
                        if (currentPath.equalsIgnoreCase("/") || currentPath.equalsIgnoreCase("")) {
                            currentPath = "/";
                            backupName = "";
                        } else {
                            backupName = currentPath.substring(0, currentPath.lastIndexOf("/"));
                            backupName = backupName.substring(backupName.lastIndexOf("/") + 1, backupName.length());
                        }
                    }

                }

                // pasteIntoFolder strips the trailing slash, and because isDownloadMode is set it
                // does not extend the breadcrumb again.
                pasteIntoFolder(backupName, currentPath);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Result of ShareEmailTask. The OTP dialog closes and a null result shows a generic error.
     * SUCCESS opens the send chooser, and failures follow the usual ladder.
     */
    @Override
    public void onShareTaskCompleted2(String[] data, final int mode, final boolean isConfirmed, final boolean isPassword) {
        otpVerificationResponse = "";
        dismissPendingDialog();
        String result = shareEmailTask.getResultMessage();
        if (result == null) {
            AppUtils.showMessage2(requireActivity(), appContext, appContext.getResources().getString(R.string.ERROR_EXCEPTION));
            return;
        }

        if (result != null && result.equalsIgnoreCase("SUCCESS")) {
            String path = shareEmailTask.getLastPath();
            shareEmailTask.getName();
            shareEmailTask.getType();
            shareEmailTask.getShareId();
            shareEmailTask.getPrefix();
            // mode, isConfirmed and isPassword become the item count and the has-folder and
            // has-file flags of the summary.
            shareFileSummary(appContext, path, mode, isConfirmed, isPassword);
        } else {
            if (result != null && (result.toLowerCase().contains("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD"))) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onShareTaskCompleted() :: " + result);
                AppUtils.deleteAllData(appContext);
                AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (result.contains("INVALID SERVER ADDRESS")) {
                reauthenticate();
                AppUtils.showMessage2(requireActivity(), appContext, requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
            } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onShareTaskCompleted() 1:: " + result);
                AppUtils.deleteAllData(appContext);
                AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onShareTaskCompleted() 2:: " + result);
                AppUtils.deleteAllData(appContext);
                AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
                AppUtils.showMessage(requireActivity(), appContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            else {
                if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                    AppUtils.showMessage2(requireActivity(), appContext, getResources().getString(R.string.server_error_connection_msg));
                } else
               if (!result.equalsIgnoreCase(""))
                        AppUtils.showMessage2(requireActivity(), appContext, result);

            }

        }
    }

    /**
     * Each space followed by a line break becomes a single space, and blank text starts nothing.
     * Otherwise the composer closes and TweetTask runs behind dialog 14.
     */
    @Override
    public void postTweet(String text) {
        tweetText = text;
        if ((tweetText = text.replace(" \n", " ")).trim().length() > 0) {
            dismissTwitterPostDialog();
            showProgressDialog(14);
            (tweetPostTask = new TweetTask(requireActivity(), this)).executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR, new String[]{tweetText});
        }
    }

    /**
     * Result of the upgrade token request. E.g. "SUCCESS:abc" opens the web sign-in with abc,
     * while a result with no colon shows nothing.
     */
    @Override
    public void onTokenReceived(String result) {
        dismissNumberedDialog(16);
        // the result has the form "<status>:<message>"
        if (result.indexOf(":") != -1) {
            String[] parts = result.split(":");
            String message = parts[1];
            if (parts[0].equalsIgnoreCase("SUCCESS")) {
                openDesktopAuto(message);
            } else if (message.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (message.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else {
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), message);
            }
        }
    }

    /**
     * loadFolder under the name the list's tasks and receivers call.
     */
    public boolean reloadLoader(String folderName, int id) {
        return loadFolder(folderName, id);
    }

    /**
     * Restarts the loader with this id and this fragment as callbacks. It shows the restore bar
     * when downloads are pending and the loading placeholder while the adapter is empty, and
     * always returns true.
     */
    public boolean loadFolder(String folderName, int id) {
        Fragment detailFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
        new PagerFragmentNew();
        new PagerFragmentOtherFiles();
        if (detailFragment != null && (detailFragment.getClass() == PagerFragmentNew.class || detailFragment.getClass() == PagerFragmentOtherFiles.class)) {
            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment dialog = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialog != null) {
                ft.remove(dialog);
            }
        }
        countText.setVisibility(View.GONE);
        requireActivity().getSupportLoaderManager().restartLoader(id, null, this);
        if (AppUtils.countPending(hostActivity, "0") > 0) {
            bottomBar2.setVisibility(View.VISIBLE);
        } else {
            bottomBar2.setVisibility(View.GONE);
        }
        if (adapter.getItemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.MESG_LOADING);
            progressBar.setVisibility(View.VISIBLE);
            center_messageView.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    @Override
    public void onShareToTwitter() {

        this.shareTarget = ShareMethod.TWEET;
        connectTwitter();

    }

    /**
     * Dismisses the dialog that showProgressDialog tagged "<key>_dialog". Exceptions, such as a
     * missing fragment manager or a fragment of another type, are ignored.
     */
    public void dismissNumberedDialog(int key) {
        try {
            Fragment progressDialog = getFragmentManager().findFragmentByTag(String.valueOf(key) + "_dialog");

            if (progressDialog != null) {
                DialogFragment df = (DialogFragment) progressDialog;
                df.dismiss();
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Closes the share target picker shown by showExportDialog.
     */
    public void dismissExportDialog() {
        try {
            Fragment progressDialog = getFragmentManager().findFragmentByTag("exportdialog");

            if (progressDialog != null) {
                DialogFragment df = (DialogFragment) progressDialog;
                df.dismiss();
            }
        } catch (Exception ex) {

        }

    }

    @Override
    public void onDataChanged() {
        adapter.notifyDataSetChanged();
    }

    private com.facebook.CallbackManager fbCallbackManager = null;

    boolean isVisibleToUser = true;

    public String sortField;
    public boolean hasItems;

    private String currentToken;
    boolean isExpressQueue;

    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver refreshBroadcastReceiver;
    private BroadcastReceiver deviceReceiver;

    /**
     * Closes the sign-in dialog tagged by showTwitterAuthDialog.
     */
    void dismissTwitterAuthDialog() {
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("twitterauthdialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    void dismissTwitterPostDialog() {
        try {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("twitterpostdialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Validates the new name from rename dialog 3. Empty names, unchanged names and names with
     * invalid characters are refused with a message. A valid name closes the dialog and starts
     * RenameTask for oldFolderName in currentPath.
     */
    void renameFolder(ClearableEditText oldName) {
        InputMethodManager inputManager =
                (InputMethodManager) requireActivity().getApplicationContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(oldName.getApplicationWindowToken(), 0);

        String newFolderName = oldName.getText().toString().trim();
        accountStatus = "";
        if (newFolderName.equals("") || newFolderName.length() <= 0) {

            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_RENAME_EMPTY));

        } else if (oldFolderName.equals(newFolderName)) {

            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS));

        } else {
            if (AppUtils.hasInvalidFileNameChars(newFolderName)) {

                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                        requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILENAME_CHARACTERS_TEXT));
            } else {
                dismissNumberedDialog(3);
                loaderCallbacks = new RenameTask(requireActivity().getApplicationContext(), this, false);
                // The outcome arrives in onFinish, which reads loaderCallbacks. This field must therefore
                // still refer to this task when that callback runs.
                loaderCallbacks.executeOn(BackgroundTask.executor, oldFolderName, newFolderName, currentPath);
            }
        }
    }

    /**
     * Wall post: the link request starts without view or password options.
     */
    @Override
    public void postOnWall() {
        shareTarget = ShareMethod.POST_ON_WALL;
        loadDeviceFiles("", "");
    }

    /**
     * With a stored user token, the link request starts at once. Otherwise the host records this
     * class as the pending page, dialog 13 shows, and TwitterAuthTask fetches the sign-in URL for
     * onAuthUrlReady.
     */
    void connectTwitter() {
        if (AppPrefs.getPrefs().contains("user_token")) {

            loadDeviceFiles("", "");

        } else {
            ActivityCallback activityCallback = (ActivityCallback) requireActivity();
            activityCallback.setPendingMessage(this.getClass().getName());
            showProgressDialog(13);
            connectTask = new TwitterAuthTask(requireActivity(), this);
            connectTask.executeOn(BackgroundTask.executor);

        }
    }

    /**
     * Shows dialog 42 and starts device registration. With dedup on, UpdateUniqueIdTask answers in
     * onStatusChanged; otherwise DedupTask, given the model name and stored identifier, answers in
     * onDedupResult. Both callbacks close dialog 42.
     */
    public void registerDevice(String deviceName) {
        SharedPreferences prefs = AppPrefs.getPrefs();
        String isFirstBackup = prefs.getString("dedup", "no");
        showDeviceNameDialog(42, "");
        if (isFirstBackup.equalsIgnoreCase("yes")) {
            String deviceUniqueId = prefs.getString("device_id_byserver", "");
            String existingDevice = prefs.getString("nick_name_of_current_device", "");
            String phoneState = AppUtils.getPhoneState(requireActivity().getApplicationContext());
            new UpdateUniqueIdTask(requireActivity().getApplicationContext(), deviceUniqueId, phoneState, this, existingDevice, true)
                    .executeOn(BackgroundTask.executor);
        } else {
            String evsid = prefs.getString("evsidentifier", "");
            String phoneState = Build.MODEL;
            DedupTask dedupTask = new DedupTask(requireActivity().getApplicationContext(), this, phoneState, evsid, "", true);
            dedupTask.executeOn(BackgroundTask.executor);
        }
    }

    /**
     * Validates a device nickname the same way renameFolder validates names. A valid one closes
     * nickname dialog 27, shows dialog 2 and starts UpdateNicknameTask; the result is handled by
     * addNickNameTaskCompleted, directly or through onNicknameUpdated.
     */
    @Override
    public void updateNickName(String deviceId, String prevName, String newNickName, String phoneState) {
        if (newNickName.equals("") || newNickName.length() <= 0) {

            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_NICK_NAME_EMPTY));

        } else if (prevName.equals(newNickName)) {

            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_NICK_NAME_SAME_EMPTY));

        } else {
            if (AppUtils.hasInvalidFileNameChars(newNickName)) {

                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NICK_NAME_CHARACTERS_TEXT) + " < > ` / ? | : * " + "\"" + " .");
            } else {
                dismissNumberedDialog(27);
                showProgressDialog(2);
                downloadManager = new UpdateNicknameTask(requireActivity(), this);
                downloadManager.executeOn(BackgroundTask.executor, deviceId, prevName, newNickName, phoneState);
            }
        }
    }

    /**
     * Restore entry point after permissions; isOfflineQueued brings an OTP success back here. On a
     * trusted device, a selection with folders shows dialog 19, and one with only files starts the
     * restore.
     */
    public void checkTrustedDevice() {
        isOfflineQueued = true;
        SharedPreferences preferences = AppPrefs.getPrefs();
        if (!preferences.getBoolean("isThisDeviceIPTrusted", false)) {
            AppUtils.sendTrustedDeviceOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                @Override
                public void onSendTrustedDeviceOTPTaskCompleted(boolean result) {
                    if (result == false) {
                        Intent intent = new Intent(requireActivity(), TrustedDeviceActivity.class);
                        startActivityForResult(intent, 3023);
                    }

                }
            });
        } else {
            if (adapter.selection.count() > 0) {
                if (selectedCount > 0) {

                    showProgressDialog(19);
                } else {

                    startShare();
                }
            } else {

                AppUtils.showMessage2(requireActivity(), requireActivity(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
            }
        }
    }

    /**
     * Stops a restore: sets the task's static stop flag, cancels an unfinished task and asks the
     * host to stop its downloads.
     */
    public void cancelRestore() {
        RestoreFilesTask.stopRequested = true;
        if (activeTask != null && activeTask.getTaskStatus() != BackgroundTask.TaskStatus.FINISHED) {
            activeTask.cancel(true);
        }
        if (hostActivity instanceof FileListActivity) {
            ((FileListActivity) hostActivity).stopDownloads();
        }
    }

    /**
     * The sign-in URL is ready: dialog 13 closes and the sign-in dialog opens on that URL.
     */
    @Override
    public void onAuthUrlReady(String url) {
        dismissNumberedDialog(13);
        Bundle paordparams = new Bundle();
        paordparams.putString("url", url);

        showTwitterAuthDialog(paordparams);
    }

    /**
     * Posts an empty message to refreshHandler after ShareLinkTask.taskCount milliseconds.
     */
    public void scheduleRefresh() {
        refreshHandler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
    }

    // Handles the result of the folder rename task.
    @Override
    public void onFinish() {

        // Glide's disk cache is cleared on a new thread, because clearDiskCache must not run on
        // the main thread; the memory cache is cleared right here on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                com.bumptech.glide.Glide.get(requireActivity().getApplicationContext()).clearDiskCache();
            }
        }).start();

        com.bumptech.glide.Glide.get(requireActivity().getApplicationContext()).clearMemory();

        dismissNumberedDialog(2);
        String resultString = loaderCallbacks.getResult();
        // On SUCCESS, the local folder, version records and offline copies follow the new name and
        // loader 0 restarts. The host is then told: tablet layouts get the new name, phones get a
        // dismissal.
        if (resultString.equalsIgnoreCase("SUCCESS")) {
            new FolderDetailsTask(requireActivity().getApplicationContext()).executeOn(BackgroundTask.executor);
            AppUtils.moveFolder(requireActivity().getApplicationContext(), currentPath, loaderCallbacks.getItemName(), loaderCallbacks.getNewName());
            AppUtils.updateFileVersionRecord(requireActivity().getApplicationContext(), loaderCallbacks.getNewName(), loaderCallbacks.getItemName(), currentPath, loaderCallbacks.getNewPath(), false);
            OfflineStore.updateFileName(requireActivity().getApplicationContext(), loaderCallbacks.getNewName(), loaderCallbacks.getItemName(), currentPath, loaderCallbacks.getNewPath(), "0");
            OfflineStore.renameTempFile(requireActivity().getApplicationContext(), currentPath, loaderCallbacks.getItemName(), loaderCallbacks.getNewName(), "0");

            reloadLoader("", 0);

            if (AppUtils.isTabletLayoutFromWrapper(requireActivity())) {
                listener.onDialogAction(retryCount, "gallery", loaderCallbacks.getNewName());
            } else {
                listener.onDialogDismissed(retryCount, "gallery");
            }

            Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_RENAME_FOLDER, Toast.LENGTH_SHORT).show();

            return;
        } else if (!resultString.equals("")) {
            // Failures follow the usual ladder, and an empty result shows the generic rename
            // error.
            if (resultString.toLowerCase().contains("invalid username or password") || resultString.equalsIgnoreCase("INVALID PASSWORD")) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskRenameCompleted() :: " + resultString);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (resultString.contains("INVALID SERVER ADDRESS")) {
                reauthenticate();
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));

            } else if (resultString.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskRenameCompleted() 1:: " + resultString);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());

                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (resultString.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskRenameCompleted() 2:: " + resultString);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());

                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (resultString.contains("ACCOUNT IS BLOCKED")) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskRenameCompleted() 3:: " + resultString);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());

                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
            } else if (resultString.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskRenameCompleted() 4:: " + resultString);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
            } else if (resultString.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (resultString.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (resultString.equalsIgnoreCase(getResources().getString(R.string.invalid_path))) {
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.invalid_path_error_message));
            } else {
                Toast.makeText(requireActivity().getApplicationContext(), resultString, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_RENAME, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the loader for currentPath. The spinner is on and pull-to-refresh off until
     * onLoadFinished; the base query goes in lastPath, along with the folder condition and the
     * stored sort order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        sortField = AppPrefs.getPrefs().getString("syncEnabled", "");
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(true);

        FileInfoStore fileInfoStore = new FileInfoStore(requireActivity().getApplicationContext());
        isRefreshing = true;
        lastPath = buildFileInfoQuery(currentPath);
        // currentPath is quoted by sqlEscapeString, e.g. "/Bob's" becomes '/Bob''s'.
        String selection = "fileinfo.referencefolder=" + DatabaseUtils.sqlEscapeString(currentPath);

        String sortQuery = getSortQuery();

        fileLoader = new FileListLoader(requireActivity().getApplicationContext(), fileInfoStore, lastPath, null, currentPath, id, selection, sortQuery, deviceId);
        androidx.core.app.ActivityCompat.invalidateOptionsMenu(requireActivity());

        return fileLoader;
    }

    /**
     * Selects every row of the cursor at once. Plain folders and files are always added. Device
     * and category folders are added only when their category code is in selectedItems; see
     * loadInitialRecords for the codes.
     */
    public void populateFileList(Cursor cursor, HashMap<Integer, String> selectedItems) {
        try {
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                do {
                    // Stops at once when the adapter is in MODE_ALL.
                    if (adapter.getViewMode() == UploadColumns.MODE_ALL)
                        break;
                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    String fileType = cursor.getString(cursor.getColumnIndex("filetype"));
                    cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                    String thumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                    String version = cursor.getString(cursor.getColumnIndex("version"));
                    String origin = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                    String filePath = currentPath.endsWith("/") ? currentPath + fileName : (currentPath + "/" + fileName);
                    folderChecked = false;
                    CheckBox checkBox = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);
                    HashMap<String, String> details = new HashMap<String, String>();

                    try {
                        dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
                        if (dbHelper.existsDevicePath(filePath)) {
                            if (dbHelper.isCurrentDevicePath(filePath))
                                anyChecked = true;
                            folderChecked = true;
                        } else if (dbHelper.existsDevicePath(currentPath)) {
                            // default backup category folders under a device folder count as checked
                            if (filePath.endsWith("Contacts") || filePath.endsWith("Photos") || filePath.endsWith("Videos") || filePath.endsWith("Calendar") || filePath.endsWith("Call Logs") || filePath.endsWith("Other Files") || filePath.endsWith("SMS") || filePath.endsWith("Apps") || filePath.endsWith("Music")) {
                                folderChecked = true;
                                anyChecked = true;
                            }
                        }
                    } catch (Exception e) {
                    }

                    if (fileType.equals("0")) {
                        details.put("filetype", "folder");
                        details.put("filethumb", thumbnail);
                        details.put("filename", fileName);
                        details.put("fileversion", version);
                        details.put("filedeviceuniqueid", origin);
                        if (folderChecked) {
                            if (fileName.equals("Contacts") && selectedItems.containsKey(0)) {
                                this.adapter.selection.addItem(filePath, details, folderChecked);
                            } else if (fileName.equals("Photos") && selectedItems.containsKey(1)) {
                                this.adapter.selection.addItem(filePath, details, folderChecked);
                            } else if (fileName.equals("Videos") && selectedItems.containsKey(2)) {
                                this.adapter.selection.addItem(filePath, details, folderChecked);
                            } else if (fileName.equals("Calendar") && selectedItems.containsKey(4)) {
                                this.adapter.selection.addItem(filePath, details, folderChecked);
                            } else if (fileName.equals("Call Logs") && selectedItems.containsKey(6)) {
                                this.adapter.selection.addItem(filePath, details, folderChecked);
                            } else if (fileName.equals("Other Files") && selectedItems.containsKey(9)) {
                                this.adapter.selection.addItem(filePath, details, folderChecked);
                            } else if (fileName.equals("SMS") && selectedItems.containsKey(5)) {
                                this.adapter.selection.addItem(filePath, details, folderChecked);
                            } else if (fileName.equals("Apps") && selectedItems.containsKey(8)) {
                                this.adapter.selection.addItem(filePath, details, folderChecked);
                            } else if (fileName.equals("Music") && selectedItems.containsKey(7)) {
                                this.adapter.selection.addItem(filePath, details, folderChecked);
                            }
                        } else {
                            this.adapter.selection.addItem(filePath, details, folderChecked);
                        }

                        // Every folder row is counted, including category folders whose code was
                        // absent, and each folder turns off the offline action.
                        selectedCount++;
                        if (isOfflineAllowed)
                            isOfflineAllowed = false;

                    } else {
                        details.put("filetype", "file");
                        details.put("filethumb", thumbnail);
                        details.put("filename", fileName);
                        details.put("fileversion", version);
                        details.put("filedeviceuniqueid", origin);
                        this.adapter.selection.addItem(filePath, details, folderChecked);
                    }
                    if ((checkBox != null) && (adapter.getViewMode() == UploadColumns.MODE_SELECTED)) {
                        checkBox.setChecked(true);
                    }

                }
                while (cursor.moveToNext());

            }
            if (actionMode != null) {
                actionMode.invalidate();
            }
            // The button offers Deselect all once the selection covers every row, and Select all
            // otherwise.
            if (adapter.getItemCount() == adapter.selection.count()) {
                selectAllButton.setText(R.string.restore_deselect_all);
            } else {
                selectAllButton.setText(R.string.restore_select_all);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String lastFolder;
    private SharedPreferences objPreferences;
    private boolean isPendingRequest;
    boolean isNetworkAvailable = false;
    String savedPath;
    private boolean hasError;


    /**
     * Copy link: the link request starts without options, and the result is copied to the
     * clipboard.
     */
    @Override
    public void copyPublicLink() {
        shareTarget = ShareMethod.COPY_PUBLIC_LINK;
        loadDeviceFiles("", "");
    }

    /**
     * Copy counterpart of validateCopyDestination: the same checks using isRecordPresent, then
     * CopyPasteTask behind dialog 7, reporting to onCopyTaskCompleted. E.g. two items both already
     * in the destination give ERROR_FILES_FOLDERS_EXISTS.
     */
    void startCopyOrMove() {
        try {
            if (lastPath2.equalsIgnoreCase(currentPath)) {
                AppUtils.showAlert(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
                return;
            }
            ArrayList<HashMap<String, String>> items = FileListCache.getMapItems();
            boolean isSameFolder = false;
            boolean hasItemsToCopy = false;

            for (int i = 0; i < items.size(); i++) {
                HashMap<String, String> cachedMap = items.get(i);
                String sourcePath = cachedMap.get("referencefolder");
                String sourceFileName = cachedMap.get("filename");
                String sourceFullPath = sourcePath.endsWith("/") ? sourcePath + sourceFileName : sourcePath + "/" + sourceFileName;

                isSameFolder = sourceFullPath.equalsIgnoreCase(currentPath) || isSameFolder;
                hasItemsToCopy = !AppUtils.isRecordPresent(requireActivity().getApplicationContext(), currentPath, sourceFileName,false) || hasItemsToCopy;
            }
            if (isSameFolder) {
                AppUtils.showAlert(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
            } else if (hasItemsToCopy) {
                showProgressDialog(7);
                currentTask = new CopyPasteTask(requireActivity().getApplicationContext(), this, false);
                currentTask.executeOn(BackgroundTask.EXECUTOR, new String[]{currentPath});
            } else {
                AppUtils.showAlert(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_FOLDERS_EXISTS));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete result from DeleteFilesTask (copyTask). After the caches are cleared and dialog 5
     * closes, SUCCESS removes each deleted path from the local records; other statuses show
     * messages.
     */
    @Override
    public void onSharedItems(String errorMessage, ArrayList<String> shareFilePaths, String deviceServerId, boolean success) {

        // The disk cache has to be cleared off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(requireActivity().getApplicationContext()).clearDiskCache();
            }
        }).start();
        Glide.get(requireActivity().getApplicationContext()).clearMemory();
        (new FolderDetailsTask(hostActivity.getApplicationContext())).executeOn(BackgroundTask.EXECUTOR, new String[0]);
        dismissNumberedDialog(5);
        // A finishing activity or a null status stops here.
        if (hostActivity.isFinishing()) {
            return;
        }
        String status = copyTask.getResult();
        Toast objToast;
        if (status == null) {
            return;
        }
        if (status.equalsIgnoreCase("SUCCESS")) {
            SharedPreferences objPref = AppPrefs.getPreferences();
            SharedPreferences.Editor editor = objPref.edit();
            String dedupValue = objPref.getString("dedup", "no");

            // Each path is split after a folder's trailing slash is dropped, e.g. "/Docs/" gives
            // name "Docs" in "/".
            for (String filepath : shareFilePaths) {
                String path2 = filepath;
                if (path2.endsWith("/")) {
                    path2 = path2.substring(0, path2.lastIndexOf("/"));
                }
                String filename = path2.substring(path2.lastIndexOf("/") + 1);
                String fullReferenceFolder = path2.substring(0, path2.lastIndexOf("/"));
                if (fullReferenceFolder.equalsIgnoreCase("")) {
                    fullReferenceFolder = "/";
                }
                AppUtils.updateDownloadRecord(requireActivity().getApplicationContext(), fullReferenceFolder, filename, "0");
                OfflineStore.setFolderFlag(requireActivity().getApplicationContext(), fullReferenceFolder, filename, "0");
                AppUtils.deleteFileRecord(requireActivity().getApplicationContext(), fullReferenceFolder, filename);
                AppUtils.setFileField(fullReferenceFolder, filename, requireActivity().getApplicationContext(), "0");
                String fullpath = path2;
                // With dedup on, the path is reduced by getPathSuffix, and the delete is limited
                // to rows of the given server device id.
                if (dedupValue.equalsIgnoreCase("yes")) {
                    fullpath = AppUtils.getPathSuffix(path2);
                }

                String where;
                String[] whereArgs = null;
                // A folder removes every row whose parent path is it or lies below it, so rows for
                // nested files go too; its values go as arguments. A file removes only its own
                // row, its value quoted by sqlEscapeString.
                if (filepath.endsWith("/")) {
                    where = "(fileparentpath=? OR fileparentpath LIKE ?)";
                    whereArgs = new String[]{fullpath, fullpath + "/%"};
                } else {
                    where = "sourcepath=" + DatabaseUtils.sqlEscapeString(fullpath);
                }
                if (dedupValue.equalsIgnoreCase("yes")) {
                    where += " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(deviceServerId);
                }

                requireActivity().getContentResolver().delete(MyIDriveOnlineProvider.FILE_LIST_URI, where, whereArgs);

                // Folders drop all their upload bucket entries; files drop their one gallery
                // entry.
                if (filepath.endsWith("/")) {
                    UtilityWorkManager.deleteBucketEntries(requireActivity().getApplicationContext(), fullpath);
                } else {
                    UtilityWorkManager.deleteGalleryEntry(requireActivity().getApplicationContext(), fullpath, filename);
                }
                AppUtils.deleteTempFile(requireActivity().getApplicationContext(), fullReferenceFolder, filename);
                AppUtils.removeCacheEntry(requireActivity().getApplicationContext(), fullReferenceFolder, filename);
                // A delete clears the stored quota-full flag.
                final String isQuotaFull = objPref.getString("isquotafull", "true");
                if (isQuotaFull.equalsIgnoreCase("true")) {
                    editor.putString("isquotafull", "false");
                    editor.commit();
                }
                // The host is asked to cancel any download of the path; a host of another type
                // throws, and the exception is printed.
                try {
                    FileListActivity hostParent = (FileListActivity) hostActivity;
                    hostParent.cancelDownload(path2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // After all paths, the selection is cleared and loader 0 restarts. The host is told to
            // cancel when the adapter's row count equals the number deleted, and to dismiss
            // otherwise.
            adapter.selection.clearAll();
            reloadLoader("", 0);

            if (adapter.getItemCount() != shareFilePaths.size()) {
                listener.onDialogDismissed(0, "gallery");
            } else {
                listener.onDialogCancelled();
            }
            // The toast wording is plural for more than one path.
            if (shareFilePaths.size() > 1) {
                objToast = Toast.makeText(appContext, R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT);
            } else {
                objToast = Toast.makeText(appContext, R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT);
            }
            objToast.show();
        } else {
            // An empty status gives the generic delete error.
            if (!status.equals("")) {
                if ((status.toLowerCase().indexOf("invalid username or password") != -1) || status.equalsIgnoreCase("INVALID PASSWORD")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskMultipleDeleteCompleted() :: " + status);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else if (status.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskMultipleDeleteCompleted() :: " + status);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                } else if (status.indexOf("ACCOUNT IS BLOCKED") != -1) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskMultipleDeleteCompleted() :: " + status);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
                } else if (status.contains("INVALID SERVER ADDRESS")) {
                    reauthenticate();
                    AppUtils.showAlert(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                } else if (status.contains("ACCOUNT NOT YET CONFIGURED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskMultipleDeleteCompleted() :: " + status);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                } else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskMultipleDeleteCompleted() :: " + status);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (status.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (status.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                    AppUtils.showAlert(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                } else if (status.equalsIgnoreCase("INVALID DEVICE ID")) {
                    AppUtils.showAlert(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.device_folder_deleted));
                } else if (!status.equalsIgnoreCase("")) {
                    objToast = Toast.makeText(requireActivity().getApplicationContext(), status, Toast.LENGTH_SHORT);
                    objToast.show();
                }
            } else {
                objToast = Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_DELETE, Toast.LENGTH_SHORT);
                objToast.show();
            }
        }
    }

    /**
     * Shows a FileDialogFragment of the given type tagged "<type>_dialog", replacing one already
     * tagged so; dismissNumberedDialog closes it. Type 5, used while deleting, cannot be
     * cancelled. Nothing shows while the activity is finishing or the fragment is being removed.
     */
    public void showProgressDialog(int type) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment progDialogFragment = getFragmentManager().findFragmentByTag(String.valueOf(type) + "_dialog");
        if (progDialogFragment != null) {
            fragmentTransaction.remove(progDialogFragment);
        }

        dialogFragment = new FileDialogFragment(this, type);

        try {
            if (!hostActivity.isFinishing() && !isRemoving() && dialogFragment != null && !dialogFragment.isVisible()) {
                dialogFragment.show(fragmentTransaction, String.valueOf(type) + "_dialog");
                if (type == 5) {
                    dialogFragment.setCancelable(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dialogFragment = null;
        }
    }

    /**
     * Describes the selection: isMultiple for two or more items, and a fileType only for exactly
     * one. An empty selection gives an empty type and false.
     */
    public SelectionInfo getSelectionInfo() {
        SelectionInfo returnValue = new SelectionInfo();
        String key = null, fileType;
        boolean moreThanOne;
        moreThanOne = (adapter.selection.getCount() > 1) ? true : false;

        if (adapter.selection.getCount() == 1) {
            for (String item : adapter.selection.getKeys()) {
                key = item;
            }
            fileType = adapter.selection.getItem(key).get("filetype");
        } else {
            fileType = "";
        }
        returnValue.isMultiple = moreThanOne;
        returnValue.fileType = fileType;
        return returnValue;
    }

    /**
     * Deletes a device folder with DeleteFileTask behind dialog 5; onDeleteCompleted reports the
     * result.
     */
    @Override
    public void deleteDevice(String deviceName, String deviceId, String deviceType) {
        showProgressDialog(5);
        new DeleteFileTask(appContext, this, deviceName, deviceId, deviceType).executeOn(BackgroundTask.EXECUTOR);
    }

    /**
     * Device delete result. On SUCCESS, a Facebook or Instagram backup also starts its own cleanup
     * task, folder details refresh, loader 0 restarts and a toast shows. INVALID DEVICE ID
     * recounts and restarts loader 1. Dialog 5 closes at the end, except when the activity is
     * finishing after a success.
     */
    @Override
    public void onDeleteCompleted(String errorMsg, String postId,String intentType) {
        Toast toast;
        if (errorMsg != null && errorMsg.equalsIgnoreCase("SUCCESS")) {
            if (intentType.equalsIgnoreCase("FACEBOOK")) {
                String filename = AppUtils.findIdentifier(postId, DeviceList.getDevices(hostActivity));
                String[] deleteParams = new String[]{filename};
                DeleteFacebookTask task = new DeleteFacebookTask(requireActivity().getApplicationContext());
                task.executeOn(BackgroundTask.EXECUTOR, deleteParams);


            } else if(intentType.equalsIgnoreCase("INSTAGRAM")) {
                String[] deleteParams = new String[]{AppUtils.getInstagramId(appContext)};
                DeleteInstagramBackupRequest task = new DeleteInstagramBackupRequest(requireActivity().getApplicationContext());
                task.executeOnExecutor(BackgroundTask.EXECUTOR, deleteParams);
            }
            new FolderDetailsTask(hostActivity.getApplicationContext()).executeOn(BackgroundTask.EXECUTOR, new String[0]);
            if (hostActivity.isFinishing()) {
                return;
            }
            reloadLoader("", 0);
            toast = Toast.makeText(appContext, R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT);
            toast.show();
        } else if (errorMsg != null) {
            if (errorMsg.equalsIgnoreCase("INVALID DEVICE ID")) {
                AppUtils.countBackupItems(currentPath, requireActivity().getApplicationContext(), false);
                reloadLoader("",1);
                toast = Toast.makeText(appContext, getResources().getString(R.string.other_device_folder_deleted), Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(appContext, errorMsg, Toast.LENGTH_SHORT);
            }
            toast.show();
        }
        dismissNumberedDialog(5);
    }

    void onCancelled() {
    }

    public void resetLoading() {
        if (isLoading)
            isLoading = false;
    }

    /**
     * Shows ShareTargetFragment with this fragment as its target under request 4000, replacing an
     * open one; the choice returns through onTargetChosen.
     */
    void showExportDialog(Bundle args) {
        FragmentTransaction objTran2 = getFragmentManager().beginTransaction();
        Fragment exprtDialogFrag = getFragmentManager().findFragmentByTag("exportdialog");
        if (exprtDialogFrag != null) {
            objTran2.remove(exprtDialogFrag);
        }
        ShareTargetFragment dialogFragment = new ShareTargetFragment();
        dialogFragment.setArguments(args);
        dialogFragment.setTargetFragment(this, 4000);
        dialogFragment.show(objTran2, "exportdialog");
    }

    /**
     * Posts the link through facebookShareDialog, whose callback was registered in onCreate.
     */
    void shareContent(String postMsg, String caption, String description, String url, String postImageUrl,String intentType) {
        // When the helper cannot show a ShareLinkContent, nothing is shown and no other message is
        // given.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            Uri uri = Uri.parse(url);

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(uri)
                    .build();
            facebookShareDialog.show(content);
        }
    }

    // Prefers the stored device name; otherwise falls back to the decoded folder name
    String getDisplayName(String folderName) {
        String displayName = null;
        ArrayList<Hashtable<String, String>> devices = DeviceList.getDevices(hostActivity);
        if (devices != null && devices.size() > 0) {
            Iterator<Hashtable<String, String>> objiter = devices.iterator();
            while (objiter.hasNext()) {
                Hashtable<String, String> objhashtable = objiter.next();
                // A device row matches when any of its values equals "/" + folderName + "/", e.g.
                // "Dev_1" matches "/Dev_1/". Its Name is URL-decoded, so "My%20Phone" shows as "My
                // Phone".
                if (objhashtable.containsValue("/" + folderName + "/")) {
                    displayName = objhashtable.get("Name");
                    break;
                }
            }
        }
        if (displayName != null) {
            try {
                displayName = URLDecoder.decode(displayName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // Without a match, the folder name itself is URL-decoded, where "+" becomes a space;
            // decoding errors keep the raw name.
            displayName = folderName;
            try {
                displayName = URLDecoder.decode(folderName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return displayName;
    }

    /**
     * Opens the friend-share screen with the five values under the bundle keys shown.
     */
    void openFbFriendShare(String currentFolderName, String subFolderName, String fileName, String fileCreatedDate, String pathsList) {
        Intent fbShareIntent = new Intent(requireActivity(), FbFriendShareActivity.class);
        Bundle bundledData = new Bundle();
        bundledData.putString("filepath", currentFolderName);
        bundledData.putString("filetype", subFolderName);
        bundledData.putString("fileName", fileName);
        bundledData.putString("fileLink", fileCreatedDate);
        bundledData.putString("isSyncFile", pathsList);
        fbShareIntent.putExtras(bundledData);
        startActivity(fbShareIntent);
    }

    /**
     * SQL built by buildFileInfoQuery for the current loader.
     */
    private String lastPath = "";
    private String accountStatus = "";
    /**
     * Source folder of a pending copy or move, saved by collectSelectedItems and compared with the
     * destination before any task starts.
     */
    private String lastPath2 = "";
    /**
     * CopyPasteTask whose result onCopyTaskCompleted reads.
     */
    private CopyPasteTask currentTask = null;
    /**
     * RenameTask whose result onFinish reads; see renameFolder.
     */
    private RenameTask loaderCallbacks = null;
    /**
     * UpdateNicknameTask started by updateNickName.
     */
    private UpdateNicknameTask downloadManager = null;
    public String selectedPath = "", selectedName = "";
    private Boolean isGalleryVisible = false;
    boolean isFirstVisible = true;
    ShareLinkTask fetchTask;
    CheckBox selectAllCheckBox;
    public boolean isRestoreMode = false;
    String selectedFileName = "";
    private GalleryFileUploadJobIntentService uploadService = null;
    /**
     * Passed in through startSelectionMode. While it is set, prepareDeviceMove ignores new or
     * started items; handleBack clears it.
     */
    private boolean isBusy2 = false;
    private String[] permissions = PermissionUtils.getAllPermissions();
    private boolean isFirstLoad = true;
    public boolean isSelectionMode = false;
    private boolean isDeviceFolder = false;
    private boolean isSharedFolder = false;
    String fileVersion = "", fileThumb = "", fileDeviceId = "";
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

    /**
     * Current device id passed to each RestoreFilesTask.
     */
    public String currentDeviceId = "0";

    /**
     * Restarts the loader when an upload finishes in the folder on display; a missing extras
     * bundle counts as an empty path.
     */
    private BroadcastReceiver uploadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                BaseBundle extras = intent.getExtras();
                String uploadPath = extras != null ? extras.getString("uploadpath") : "";
                if (currentPath.equals(uploadPath)) {
                    fileLoader.forceLoad();
                    reloadLoader("", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Progress ticks for visible rows. A row without a content description throws, and the outer
     * catch ends handling of that broadcast.
     */
    private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String path = intent.getStringExtra("path");
                int progress = intent.getIntExtra("progress", 0);
                // adapter.notifyDataSetChanged() runs once each time the reported path changes, not on every progress
                // tick, because lastUploadPath remembers the last file seen.
                if (!lastUploadPath.equalsIgnoreCase(path)) {
                    adapter.notifyDataSetChanged();
                    lastUploadPath = path;
                }
                // Find the visible row that shows this file
                View view = null;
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
                if (bar != null && progress >= bar.getProgress()) {
                    bar.setProgress(progress);
                }
                // At 100 the loader is forced to reload.
                if (progress == 100) {
                    fileLoader.forceLoad();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(String path, String[] values) {
        }

        @Override
        public void onError(String path, String[] values) {
        }
    };

    /**
     * Share callbacks. onShareTaskCompleted reads fetchTask and acts according to shareTarget.
     */
    ShareListener shareListener = new ShareListener() {
        @Override
        public void shareNormal() {
            shareTarget = ShareMethod.NORMAL_SHARE;
            shareFileLink("NO", "");
        }

        // The link is ready: dialog 11 closes, and a null message gives a generic error. On
        // SUCCESS the link goes to the wall post, the friend share, the clipboard or a tweet; a
        // normal share sends the files to the component saved from the chosen target's intent.
        @Override
        public void onShareTaskCompleted(String[] pending, int result, boolean isMulti, boolean dedupRoot) {
            dismissNumberedDialog(11);
            String summary = fetchTask.getResultMessage();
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
                    String name = path.substring(path.lastIndexOf("/") + 1);

                    shareContent(path, type, name, url, id, parentpath);
                } else if (shareTarget == ShareMethod.POST_ON_FRIENDS_WALL) {
                    String name = path.substring(path.lastIndexOf("/") + 1);
                    openFbFriendShare(path, type, name, url, id);
                } else if (shareTarget == ShareMethod.COPY_PUBLIC_LINK) {
                    LinkClipboard.copyLink(appContext, url);
                } else if (shareTarget == ShareMethod.TWEET)
                    postTweet(url);
                else if (shareTarget == ShareMethod.NORMAL_SHARE) {
                    ShareHelper.sendShareFiles(pendingIntent.getComponent(), appContext, pending);
                }
            } else {
                // Failures: credential, not-configured and authentication errors wipe data,
                // server-address errors re-resolve the server, and other text is shown unless
                // empty.
                if ((summary != null && summary.toLowerCase().contains("invalid username or password")) || summary.equalsIgnoreCase("INVALID PASSWORD")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onShareTaskCompleted() :: " + summary);
                    AppUtils.deleteAllData(appContext);
                    AppUtils.showToast(appContext, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else if (summary.indexOf("INVALID SERVER ADDRESS") != -1) {
                    reauthenticate();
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

        // Tweet text from the composer, handled like postTweet but run on the thread-pool
        // executor.
        @Override
        public void onShareTextEntered(String text) {
            shareText = text;
            shareText = shareText.replace(" \n", " ");
            if (shareText.trim().length() > 0) {
                dismissTwitterPostDialog();
                showProgressDialog(14);
                tweetPostTask = new TweetTask(requireActivity(), FileListFragment.this);
                tweetPostTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{shareText});
            }
        }

        @Override
        public void onShareToTwitter() {
            shareTarget = ShareMethod.TWEET;
            connectTwitter();
        }

        @Override
        public void postOnWall() {
            shareTarget = ShareMethod.POST_ON_WALL;
            loadDeviceFiles("", "");
        }

        @Override
        public void copyPublicLink() {
            shareTarget = ShareMethod.COPY_PUBLIC_LINK;
            loadDeviceFiles("", "");
        }
    };
    String pendingNickname = "";

    /**
     * Redraws the rows on each offline-progress broadcast; registered in onCreate.
     */
    private BroadcastReceiver mediaRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }


    };

    /**
     * Receiver that only redraws the rows.
     */
    public class AdapterRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Public no-argument constructor, so the framework can recreate the fragment.
     */
    public FileListFragment() {
    }

    private HttpDiskCache adapterCallback;
    /**
     * Result of a wall post: success shows a toast, while errors and cancellation are only logged.
     */
    private FacebookCallback<com.facebook.share.Sharer.Result> facebookCallback = new com.facebook.FacebookCallback<com.facebook.share.Sharer.Result>() {
        @Override
        public void onSuccess(com.facebook.share.Sharer.Result result) {

            Log.d("sharecallback", "onSuccess");

            Toast.makeText(appContext, appContext.getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(com.facebook.FacebookException error) {
            Log.d("sharecallback", "onError");
        }

        @Override
        public void onCancel() {
            Log.d("sharecallback", "dialog got canceled");

        }


    };

    /**
     * Facebook results go to facebookManager first. Then 331 carries a collaborator-share status,
     * 3023 resumes the action that waited for the OTP, and the all-files codes replay the waiting
     * step or show the denied dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        facebookManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 331 carries a server status in the "Result" extra
        if (resultCode == 331) {
            // A missing intent returns quietly; a missing Result extra shows a generic error.
            if (data == null)
                return;
            String result = data.getStringExtra("Result");
            if (result == null) {
                AppUtils.showErrorDialog(requireActivity(), appContext, appContext.getResources().getString(R.string.ERROR_EXCEPTION));
                return;
            }
            if (result != null && result.equalsIgnoreCase("SUCCESS")) {
                showShareSuccessDialog();
            } else {
                // Credential errors and not-configured accounts wipe data and log out;
                // server-address errors re-resolve the server.
                if (result != null && !result.toLowerCase().contains("invalid username or password") && !result.equalsIgnoreCase("INVALID PASSWORD")) {
                    if (result.contains("INVALID SERVER ADDRESS") || result.contains("ACCOUNT NOT YET CONFIGURED")) {
                        if (!result.contains("INVALID SERVER ADDRESS")) {
                            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onActivityResult() 1:: " + result);
                            AppUtils.deleteAllData(appContext);
                            AppUtils.showLogoutMessage(appContext, requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                        } else {
                            reauthenticate();
                            AppUtils.showErrorDialog(requireActivity(), appContext, requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                        }
                    } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onActivityResult() 2:: " + result);
                        AppUtils.deleteAllData(appContext);
                        AppUtils.showLogoutMessage(appContext, requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                    } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                        AppUtils.showMaintenanceDialog(requireActivity(), appContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                        AppUtils.showErrorDialog(requireActivity(), appContext, getResources().getString(R.string.server_error_connection_msg));
                    } else if (!result.equalsIgnoreCase("")) {
                        AppUtils.showErrorDialog(requireActivity(), appContext, result);
                    }
                } else {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onActivityResult() :: " + result);
                    AppUtils.deleteAllData(appContext);
                    AppUtils.showLogoutMessage(appContext, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                }
            }
        } else if (requestCode == 3023) {
            if (data == null)
                return;
            otpVerificationResponse = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
            if (otpVerificationResponse == null)
                return;
            if (!otpVerificationResponse.equals("SUCCESS"))
                return;
            // Resume order: restore (isOfflineQueued), email share (isDirty), delete (cancelled),
            // dedup dialog (deduplicated), and otherwise adding the selection to offline.
            if (isOfflineQueued)
                checkTrustedDevice();
            else if (isDirty)
                checkTrustedDeviceAndLoad();
            else if (cancelled) {
                finishActionMode(actionMode2);
            } else if (deduplicated)
                showDeviceDialog(37, accountId2, folderId, parentPath);
            else {
                new Thread(new Runnable() {
                    public void run() {
                        addSelectedFilesToOffline();
                        if (requireActivity() != null) {
                            requireActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissNumberedDialog(39);
                                    adapter.notifyDataSetChanged();
                                    Toast.makeText(requireActivity().getApplicationContext(), R.string.FILES_ADDED_TO_OFFLINE, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        } else if (requestCode == 5865735) {
            // All-files access granted from prepareItemMove replays the tap; without it, the
            // denied dialog shows.
            if (PermissionUtils.hasAllFilesPermission(hostActivity))
                toggleItemSelection(lastActionMessage, folderName, newFolderName, renameTo, fileId, copiedPath, selectAllBox);
            else
                PermissionUtils.showPermissionDeniedDialog(requireActivity(), 1, true);
        } else if (requestCode == 4578566) {
            // All-files access granted from prepareDeviceMove replays the long press; without it,
            // the denied dialog shows.
            if (PermissionUtils.hasAllFilesPermission(hostActivity))
                addItemSelection(lastActionMessage, folderName, newFolderName, renameTo, fileId, copiedPath, selectAllBox, deviceType);
            else
                PermissionUtils.showPermissionDeniedDialog(requireActivity(), 1, true);
        } else if (requestCode == 929296) {
            // Returning from the settings screen opened for a restore continues with
            // checkTrustedDevice once access is held.
            if (!PermissionUtils.hasAllFilesPermission(hostActivity))
                PermissionUtils.showPermissionDeniedDialog(requireActivity(), 1, true);
            else
                checkTrustedDevice();
        } else if (requestCode == 767785 || requestCode == 1233444) {
            // After the backup or records settings screen: if some category is still missing but
            // all-files access is held, the missing runtime groups are requested under the same
            // code. Without all-files access the denied dialog shows. With everything held, 767785
            // continues to checkTrustedDevice and 1233444 to loadInitialRecords.
            PermissionChecker instance = PermissionChecker.INSTANCE;
            Context context = appContext;
            if (!instance.checkCategoryArray(context, new PermissionType[]{PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS, PermissionType.CALENDAR, PermissionType.CALL_LOGS, PermissionType.SMS})) {
                if (PermissionUtils.hasAllFilesPermission(appContext)) {
                    ArrayList<String> permissions = new ArrayList<>();
                    if (!PermissionUtils.hasContactsPermission(appContext))
                        permissions.addAll(Arrays.asList(app.permissions.PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CONTACTS)));
                    if (!PermissionUtils.hasCalendarPermission(appContext))
                        permissions.addAll(Arrays.asList(app.permissions.PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CALENDAR)));
                    if (!PermissionUtils.hasSmsPermission(appContext))
                        permissions.addAll(Arrays.asList(app.permissions.PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.SMS)));
                    if (!PermissionUtils.hasCallLogPermission(appContext))
                        permissions.addAll(Arrays.asList(app.permissions.PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.CALL_LOGS)));
                    if (requestCode == 767785) {
                        // The incoming request code is reused so the permission result can still
                        // tell which flow asked: 767785 goes on to the trusted-device check,
                        // 1233444 to loadInitialRecords.
                        String[] strings = permissions.toArray(new String[0]);
                        ActivityCompat.requestPermissions(requireActivity(), strings, 767785);
                    } else if (requestCode == 1233444) {
                        String[] strings = permissions.toArray(new String[0]);
                        ActivityCompat.requestPermissions(requireActivity(), strings, 1233444);
                    }
                } else
                    PermissionUtils.showPermissionDeniedDialog(requireActivity(), 1, true);
            } else {
                if (requestCode == 767785) {
                    checkTrustedDevice();
                } else if (requestCode == 1233444) {
                    loadInitialRecords();
                }
            }
        }
    }

    /**
     * Keeps the activity, its application context and its DialogCallback, using the Activity
     * overload of onAttach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            hostActivity = activity;
            listener = (DialogCallback) activity;
            appContext = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    /**
     * Sets up the thumbnail cache (memory share 0.1), the service objects, the three receivers
     * registered on the application context for the fragment's lifetime, and the Facebook share
     * dialog with its callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(
                requireActivity(), "thumbs");
        cacheBuilder.setMemCacheSizePercent(requireActivity(), 0.1f);
        adapterCallback = new HttpDiskCache(requireActivity(), 50);
        adapterCallback.setLoadingImage(R.drawable.jpeg_ft);
        adapterCallback.addImageCache(
                requireActivity().getSupportFragmentManager(),
                cacheBuilder);
        adapterCallback.setImageFadeIn(true);

        refreshReceiver = new RefreshReceiver();
        galleryUploadService = new GalleryFileUploadJobIntentService();
        offlineJobService = new OfflineJobIntentService();

        AppUtils.registerReceiver(hostActivity.getApplicationContext(), backupReceiver, new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        AppUtils.registerReceiver(hostActivity.getApplicationContext(), refreshReceiver, new IntentFilter("com.dordero.android.idriveonline.FileFragment_new.updatefilelist"));
        AppUtils.registerReceiver(hostActivity.getApplicationContext(), mediaRefreshReceiver, new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));

        //Initialize the facebook instance and the required callbacks.
        FacebookSdk.sdkInitialize(requireActivity().getApplicationContext());
        facebookManager = CallbackManager.Factory.create();
        com.facebook.login.LoginManager.getInstance().registerCallback(facebookManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        facebookShareDialog = new com.facebook.share.widget.ShareDialog(this);
        facebookShareDialog.registerCallback(facebookManager, facebookCallback);
        // hasSessionSupport starts as whether link sharing can be shown; onResume uses it once to
        // skip the first reload.
        this.hasSessionSupport = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class);
        hasAccountSupport = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareVideoContent.class);
    }

    /**
     * Unregisters the onCreate receivers from the application context they were registered on.
     */
    @Override
    public void onDestroy() {
        try {
            AppUtils.unregisterReceiver(appContext, backupReceiver);
            AppUtils.unregisterReceiver(appContext, refreshReceiver);
            AppUtils.unregisterReceiver(appContext, mediaRefreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

	/**
	 * Same values as deleteRequestCode and moveRequestCode.
	 */
	private final int REQUEST_FIRST_PERMISSION_DENIED = 767785;
	private final int REQUEST_SECOND_PERMISSION_DENIED = 1233444;

	/**
	 * The two storage codes continue their flows when every category is held. Other results show
	 * the settings dialog when a permission is permanently denied. They then resume one waiting
	 * step, chosen by flag priority: pending download selection, tap, long press, the host's
	 * pending request, then the backup restore.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_FIRST_PERMISSION_DENIED || requestCode == REQUEST_SECOND_PERMISSION_DENIED) {
			// Check storage access and the other required permission categories
			if (PermissionChecker.INSTANCE.checkCategoryArray(
					appContext,
					PermissionType.MANAGE_STORAGE,
					PermissionType.CONTACTS,
					PermissionType.CALENDAR,
					PermissionType.CALL_LOGS,
					PermissionType.SMS
			)) {
				// Only when every category is granted does the first code continue to
				// checkTrustedDevice and the second to loadInitialRecords.
				if (requestCode == REQUEST_FIRST_PERMISSION_DENIED) {
					checkTrustedDevice();
				} else if (requestCode == REQUEST_SECOND_PERMISSION_DENIED) {
					loadInitialRecords();
				}
			} else {
				PermissionUtils.showPermissionDeniedDialog(requireActivity(), 1, true);
			}
			return;
		}

		SharedPreferences sharedpreferences = appContext.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();

		// The list asked for last time is preferred; without it, this result's permissions are
		// used.
		String[] requiredPermissions = this.requiredPermissions != null ? this.requiredPermissions : permissions;
		ArrayList<String> permissionNotGranted = new ArrayList<>();
		for (int i = 0; i < requiredPermissions.length; i++) {
			permissionNotGranted.add(requiredPermissions[i]);
		}

		ArrayList<String> permissionGranted = new ArrayList<>();
		for (int i = 0; i < permissions.length; i++) {
			permissionGranted.add(permissions[i]);
		}

		ArrayList<String> pendingRequest = new ArrayList<>();

		// permissionNotGranted ends up holding the required permissions that were not in this
		// request, plus every permission granted in it.
		permissionNotGranted.removeAll(permissionGranted);

		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
				permissionNotGranted.add(permissions[i]);
			}
		}

		final ArrayList<String> permissionDeniedPermanently = new ArrayList<>();

		// A required permission counts as permanently denied when no rationale would be shown and
		// it is not in that list. showRationale is overwritten on each pass and keeps only the last
		// permission's answer.
		for (String vstrpermission : requiredPermissions) {
			showRationale = shouldShowRequestPermissionRationale(vstrpermission);
			if (!showRationale && !permissionNotGranted.contains(vstrpermission)) {
				permissionDeniedPermanently.add(vstrpermission);
			}
		}

		// Permanently denied permissions can only be granted from the app settings
		if (permissionDeniedPermanently.size() > 0) {
			final ArrayList<String> permissionsNeeded = new ArrayList<>();
			for (int a = 0; a < permissionDeniedPermanently.size(); a++) {
				// Each permanently denied permission maps to one settings label, and each label
				// appears once; e.g. READ_CONTACTS and WRITE_CONTACTS both give Contacts.
				switch (permissionDeniedPermanently.get(a)) {
					case Manifest.permission.WRITE_CONTACTS:
					case Manifest.permission.READ_CONTACTS:
						if (!permissionsNeeded.contains("Contacts")) permissionsNeeded.add("Contacts");
						break;

					case Manifest.permission.WRITE_CALENDAR:
					case Manifest.permission.READ_CALENDAR:
						if (!permissionsNeeded.contains("Calendar")) permissionsNeeded.add("Calendar");
						break;

					case Manifest.permission.WRITE_CALL_LOG:
					case Manifest.permission.READ_CALL_LOG:
						if (!permissionsNeeded.contains("Phone")) permissionsNeeded.add("Phone");
						break;

					case Manifest.permission.READ_SMS:
						if (!permissionsNeeded.contains("SMS")) permissionsNeeded.add("SMS");
						break;
				}
			}

			// The list text loses its brackets, e.g. [Contacts, SMS] becomes "Contacts, SMS".
			String permmissionEdit = permissionsNeeded.toString()
					.replace("[", "")
					.replace("]", "");

			dialogText.setText(getResources().getString(R.string.permission_deny_rationale) + " " + permmissionEdit);

			// The dialog's button closes it and opens the app settings page.
			final Button openBtn = progressDialog.findViewById(R.id.button);
			openBtn.setText(R.string.open_settings);
			openBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressDialog.dismiss();

					AppUtils.openAppSettings(hostActivity);
				}
			});

			if(requireActivity() !=null) {
				if(!requireActivity().isFinishing()) {
					progressDialog.show();
				}
			}

		}

		if (isDownloadPending) {
			Cursor cursor = adapter.getCursor();

			HashMap<Integer, String> categories = new HashMap<>();

			// With all-files access, Photos, Videos, Music, Apps and Other Files (1, 2, 7, 8, 9)
			// are allowed; otherwise only the media codes whose permission is held.
			if (PermissionUtils.hasAllFilesPermission(appContext)){
				categories.put(1,"");
				categories.put(2,"");
				categories.put(7,"");
				categories.put(8,"");
				categories.put(9,"");
			}else {
				if (PermissionUtils.hasPhotosPermission(appContext)){
					categories.put(1,"");
				}

				if (PermissionUtils.hasVideosPermission(appContext)){
					categories.put(2,"");
				}

				if (PermissionUtils.hasMusicPermission(appContext)){
					categories.put(7,"");
				}
			}

			// Contacts 0, Calendar 4, Call Logs 6 and SMS 5 each depend on their own permission.
			if (PermissionUtils.hasContactsPermission(appContext))categories.put(0,"");

			if (PermissionUtils.hasCalendarPermission(appContext))categories.put(4,"");

			if (PermissionUtils.hasCallLogPermission(appContext))categories.put(6,"");

			if (PermissionUtils.hasSmsPermission(appContext))categories.put(5,"");

			isDownloadPending = false;

			populateFileList(cursor, categories);

		} else if (awaitingFirstPermission) {
			// Any denial only clears the waiting flag; an all-granted or empty result replays the
			// stored tap.
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults,PackageManager.PERMISSION_DENIED)) {
				awaitingFirstPermission = false;
			} else {
				awaitingFirstPermission = false;
				toggleItemSelection(lastActionMessage, folderName, newFolderName, renameTo, fileId, copiedPath, selectAllBox);
			}
		} else if (awaitingSecondPermission) {
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults,PackageManager.PERMISSION_DENIED)) {
				awaitingSecondPermission = false;
			} else {
				awaitingSecondPermission = false;
				addItemSelection(lastActionMessage, folderName, newFolderName, renameTo, fileId, copiedPath, selectAllBox, deviceType);
			}
		}else if (((FileListActivity)hostActivity).isPermissionPending) {
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults,PackageManager.PERMISSION_DENIED)) {
				((FileListActivity)hostActivity).isPermissionPending = false;
			} else {
				((FileListActivity)hostActivity).isPermissionPending = false;
				((FileListActivity)hostActivity).reopenSelected();
			}
		}else if (awaitingBackupPermission){
			if (grantResults.length > 0 && ArrayUtils.contains(grantResults,PackageManager.PERMISSION_DENIED)) {
				awaitingBackupPermission = false;
			} else {
				awaitingBackupPermission = false;
				checkTrustedDevice();
			}
		}
	}

	/**
	 * Registers the upload receivers on the activity again. It reloads on every resume except the
	 * first one after onCreate when link sharing is supported, and refreshes the restore line the
	 * same way backupReceiver does.
	 */
	@Override
	public void onResume() {
		super.onResume();

		dummyImage.setVisibility(View.GONE);

		AppUtils.registerReceiver(requireActivity(), syncUpdateReceiver, new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue"));
		AppUtils.registerReceiver(requireActivity(), uploadProgressReceiver, new IntentFilter("com.dordero.android.idriveonline.upload.selectiveprogressreceiver"));
		AppUtils.registerReceiver(requireActivity(), uploadCompleteReceiver, new IntentFilter("com.dordero.android.idriveonline.upload.selectivefinishedreceiver"));

		if(!hasSessionSupport){
			if(fileLoader !=null)
				reloadLoader("",0);
		}else {
			hasSessionSupport = false;
		}

		onCancelled();
		if(AppUtils.getPendingCount(hostActivity,"0")>0) {
			bottomBar2.setVisibility(View.VISIBLE);

			int total = AppUtils.getTotalFilesCountDownload(appContext);
			int downloaded = AppUtils.getDownloadedFilesCount(appContext);
			// As in backupReceiver, 0 finished files shows as 1.
			if (downloaded == 0) {
				downloaded = 1;
			}

			if (total == 0) {
				restoreStatusText.setText(getResources().getString(R.string.MESG_RESTORING));
			} else {
				String newString = getResources().getString(R.string.restoring_file)
						+ downloaded
						+ getResources().getString(R.string.of)
						+ total
						+ getResources().getString(R.string.dots);
				restoreStatusText.setText(newString);
			}
		}
	}


	/**
	 * Unregisters the three upload receivers registered in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			AppUtils.unregisterReceiver(requireActivity(), syncUpdateReceiver);
			AppUtils.unregisterReceiver(requireActivity(), uploadProgressReceiver);
			AppUtils.unregisterReceiver(requireActivity(), uploadCompleteReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Enables pull-to-refresh only at the very top of the list while no refresh is running. Copy
	 * or move browsing keeps it off, and an open action mode leaves it as it is.
	 */
	class ListScrollListener extends RecyclerView.OnScrollListener {
		@Override
		public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			boolean canScroll = false;

			if (pasteAction.equalsIgnoreCase("copy") || pasteAction.equalsIgnoreCase("move")) {
				swipeRefresh.setEnabled(false);
			} else {
				if (swipeRefresh != null && recyclerView != null && layoutManager != null) {
					int position = layoutManager.findFirstVisibleItemPosition();

					// Pull-to-refresh only when the list is scrolled to the very top
					if (!swipeRefresh.isRefreshing() && position == 0) {
						View child = FileListFragment.this.recyclerView.getChildAt(0);
						if (child == null || child.getTop() == 0) {
							canScroll = true;
						}
					}
					if (actionMode == null) {
						swipeRefresh.setEnabled(canScroll);
					}
				}
			}
		}

		public ListScrollListener() {}
	}
}
