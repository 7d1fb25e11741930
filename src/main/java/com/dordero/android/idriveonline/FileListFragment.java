package com.dordero.android.idriveonline;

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
import common.AppUtils;
import common.BackgroundTask;
import common.Constants;
import app.util.CopyPasteTask;
import app.util.DeleteFilesTask;
import common.FileListAdapter;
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
import common.SortHelper;
import app.util.StateCallback;
import common.ThumbnailCache;
import app.util.UpdateListener;
import app.util.UrlListener;
import app.filebrowser.BackupListFragment;
import listeners.DeleteListener;
import listeners.FileActionListener;
import listeners.NicknameListener;
import listeners.ShareListener;
import app.offline.OfflineStore;
import share.ShareDialogHelper;
import sharer.ShareResult;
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

/**
 * This fragment is the listener for many tasks, dialogs and receivers. Their results all land on
 * the fields below, so those fields are shared state across every callback.
 */
public class FileListFragment extends Fragment
        implements SwipeRefreshLayout.j_2, androidx.loader.app.a_2.a_3<Cursor>, ShareResultCallback,
        Refreshable, StateCallback, ShareListener, ShareTargetFragment.TargetListener,
        TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener,
        UpdateListener, UrlListener, BackupListFragment.ItemsListener, GetTokenTask.ResultListener, NicknameListener,
        DeleteListener, DedupListener {

    /**
     * This flag is static, so every instance of this fragment shares one value.
     */
    private static Boolean isPasteMode = Boolean.FALSE;
    HashMap<String, String> selectedItems;
    private Cursor currentCursor;
    DialogCallback listener;
    TextView dialogText;
    public RefreshReceiver refreshReceiver;
    Context appContext;
    private androidx.appcompat.app.a_2 actionBar;
    OfflineJobIntentService offlineJobService;
    private ShareEmailTask dataHelper;
    FileActionHandler fileActionHandler;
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
    private TextView countText;
    private SharedPreferences preferences;
    private boolean isBusy;
    SwipeRefreshLayout swipeRefresh;
    ListScrollListener scrollListener;
    private com.facebook.f_2 facebookManager = null;
    private ShareDialogHelper cloudClient = null;
    private androidx.appcompat.app.c_2 alertDialog = null;
    private androidx.fragment.app.e_2 dialogFragment = null;
    private View rootView = null;
    public RecyclerView recyclerView = null;
    public TextView emptyText2 = null;
    public ImageView dummyImage = null;
    public FileListAdapter adapter = null;
    private FileListLoader fileLoader = null;
    /**
     * The path and name fields start as "" rather than null, so string calls on them work before
     * any folder is opened.
     */
    public String currentPath = "";
    public String backupName = "";
    public String deviceId = "";
    public String backupPath = "";
    boolean awaitingStoragePermission = false;
    boolean isDeviceOnline = false;
    public TextView emptyText = null;
    public TextView centerMessageView = null;
    boolean hasMoreData = false;
    boolean isActive = true;
    public final int cameraRequestCode;
    public final int galleryRequestCode;
    public final int shareRequestCode;
    public final int deleteRequestCode;
    public final int moveRequestCode;
    public ProgressBar progressBar;
    private String friendsWallText;
    private TextView restoreStatusText;
    public RestoreFilesTask activeTask;
    private String publicLinkText;
    private String accountId;
    private String accountEmail;
    private String accountName;
    private String pendingName;
    private String initialPath;
    public String oldFolderName;
    public Boolean fullScreenMode;
    public Boolean isBackupMode;
    private String category;
    public ActionMode actionMode;
    private SortHelper sortHelper;
    private boolean selectedAll;
    private DeleteFilesTask deleteTask;
    private CopyPasteTask performCopyMove;
    private MoveRequestTask fileActionTask;
    private HttpDiskCache diskCache;
    public Boolean autoLoadMore;
    private Boolean isPrivateAccount;
    private Boolean isOfflineAllowed;
    private boolean isOfflineQueued;
    private boolean cancelled;
    private boolean isDirty;
    private Boolean autoRetry;
    private ThumbnailCache thumbnailCache;
    public String deviceServerId;
    public String parentFolderId;
    public Boolean isOfflineEnabled;
    public Boolean folderChecked;
    private Boolean anyChecked;
    private Boolean hasPendingOffline;
    private LinearLayout bottomBar;
    public LinearLayout bottomBar2;
    private Button actionButton;
    private Button selectAllButton;
    private ImageView emptyIcon;
    private int selectedCount;
    String fileName;
    String fileType;
    public FileListAdapter2 adapter2;
    public String accountNickname;
    private int retryCount;
    public String newFolderName;
    public boolean downloading;
    public boolean isDownloadMode;
    public boolean backupRunning;
    public boolean isRefreshing;
    String otpVerificationResponse;
    OfflineStore offlineStore;
    private GalleryFileUploadJobIntentService galleryUploadService;
    private boolean isBackgroundTask;
    LinearLayoutManager layoutManager;
    private String[] requiredPermissions;
    public int permissionRequestCode;
    private boolean awaitingFirstPermission;
    private Dialog progressDialog;
    public boolean isDownloadPending;
    private boolean isMultiShare;
    private boolean isUpdated;
    private boolean isDeletedThisSession;
    String otpDate;
    String lastActionMessage;
    String shareLink;
    String folderName;
    String renameTo;
    String pasteAction;
    String fileType2;
    public String deviceType;
    public boolean hidden;
    private boolean hasPendingPaste;
    public boolean canRestore;
    private String lastFolderName;
    private boolean isLoadingMore;
    String shareName;
    String shareText;
    String copiedPath;
    boolean awaitingBackupPermission;
    private com.facebook.h_2<ShareResult> shareCallback;
    private BroadcastReceiver downloadReceiver;
    private final BroadcastReceiver accountTypeReceiver;
    private BroadcastReceiver backupReceiver;
    private BroadcastReceiver syncUpdateReceiver;
    private BroadcastReceiver fileRefreshReceiver;
    boolean awaitingSecondPermission;
    private String uploadPath;
    private String uploadName;
    private String shareSubject;
    private String shareUrl;
    public boolean hasSessionSupport;
    Activity hostActivity;
    ResponseListener progressListener;
    public ActionMode.Callback actionModeCallback;
    private boolean hasAccountSupport;
    FileActionListener dialogHelper;
    ShareListener fileOperationListener;
    Handler refreshHandler;
    String lastResult;
    String adid;
    private BroadcastReceiver sortReceiver;
    private BroadcastReceiver trustedIpReceiver;

    /*
     * Shows the rename dialog for the given file, targeting this fragment.
     */
    private void showRenameDialog(int dialogId, String oldFileName, String fileDeviceId) {
        androidx.fragment.app.g0_2 ft = getFragmentManager().p();
        // The tag follows the pattern dialogId + "_dialog", so 5 gives "5_dialog", the same tag
        // the new dialog is given below.
        Fragment prev = getFragmentManager().i0(dialogId + "_dialog");
        if (prev != null) {
            ft.m(prev);
        }
        try {
            // The checks short-circuit, so the dialog is built only when the host is not
            // finishing, this fragment is not being removed and the name is non-empty. An empty
            // oldFileName shows nothing.
            if (!hostActivity.isFinishing() && !isRemoving() && !oldFileName.equals("")
                    && !(dialogFragment = new FileDialogFragment(this, dialogId)).isVisible()) {
                dialogFragment.setTargetFragment(this, dialogId);
                Bundle args = new Bundle();
                args.putString("oldFileName", oldFileName);
                args.putString("device_id", fileDeviceId);
                dialogFragment.setArguments(args);
                dialogFragment.x0(ft, dialogId + "_dialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The field is cleared on every path, including exceptions, so it never keeps a dialog
            // after this method returns.
            dialogFragment = null;
        }
    }

    private void setCurrentFolder() {
        for (String path : adapter.selection.getKeys()) {
            // Only the first key the selection yields is used, and it is cut to its last path
            // segment, so "/a/b/c.txt" gives "c.txt". With no selection, oldFolderName keeps its
            // old value but the progress dialog still opens.
            oldFolderName = path.substring(path.lastIndexOf("/") + 1);
            break;
        }
        showProgressDialog(3);
    }

    private void refreshDeviceList() {
        AppUtils.countBackupItems(currentPath, requireActivity().getApplicationContext(), false);
        adapter.swapCursor(null);
        // The old cursor is dropped and the loading text shown before the reload, so stale rows
        // are not visible while loading.
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.MESG_LOADING);
        progressBar.setVisibility(View.VISIBLE);
        reloadLoader("", 0);
        requireActivity().invalidateOptionsMenu();
    }

    private String getSortQuery() {
        // Only "SORTA2Z", in any letter case, selects the alphabetical order. Every other value
        // falls back to getSortOrder.
        if (AppUtils.getSortTechnique(requireActivity().getApplicationContext()).equalsIgnoreCase("SORTA2Z")) {
            return getSortOrder2();
        } else {
            return getSortOrder();
        }
    }

    private void returnToDashboard() {
        // Both static flags are set before the dashboard starts and this activity finishes, so
        // they are already in place when the dashboard reads them.
        IDriveApplication.isForeground = false;
        IDriveActivity.isBackPressed = true;
        startActivity(new Intent(requireActivity(), DashboardActivityNew.class));
        requireActivity().finish();
    }

    private void exitRestoreMode() {
        adapter.setModeAndAction(Constants.BROWSE_MODE, "");
        adapter.m();
        actionButton.setText(R.string.retore_button_text);
        selectAllButton.setText(R.string.restore_select_all);
        bottomBar.setVisibility(View.GONE);
        pasteAction = "";

        // The name is rewritten only when it contains accountId. If it also contains accountName
        // it becomes "My Device Backup" and backup mode is switched on before the display name is
        // derived.
        if (backupName.indexOf(accountId) != -1) {
            if (backupName.indexOf(accountName) != -1) {
                backupName = "My Device Backup";
                isBackupMode = Boolean.TRUE;
            }
            backupName = getDisplayName(backupName);
            actionBar.L(backupName);
        } else {
            if (backupName.contains("_")) {
                // Everything from the last underscore on is dropped from the title, so
                // "Laptop_1234" shows as "Laptop".
                String trimmedBackupName = backupName.substring(0, backupName.lastIndexOf("_"));
                actionBar.L(trimmedBackupName);
            } else {
                actionBar.L(backupName);
            }
        }
        requireActivity().invalidateOptionsMenu();
        swipeRefresh.setEnabled(false);
    }

    private void enterCopyOrMoveMode() {
        adapter.setModeAndAction(Constants.BROWSE_MODE, "copyOrMove");
        adapter.m();
        requireActivity().invalidateOptionsMenu();
        bottomBar.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.cancel);

        // Any pasteAction other than "copy", in any case and including "", labels the button as
        // move. pasteAction must be non-null.
        if (pasteAction.equalsIgnoreCase("copy")) {
            selectAllButton.setText(R.string.paste);
        } else {
            selectAllButton.setText(R.string.move);
        }
    }

    private void loadDeviceFiles(String accountId, String devicePath) {
        showProgressDialog(11);
        performGetLink = new ShareLinkTask(requireActivity(), this, false);
        // The argument order is account id first, then device path. The progress dialog is shown
        // before the task starts so it covers the whole request.
        performGetLink.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{accountId, devicePath});
    }

    private void checkTrustedDeviceAndLoad() {
        // These flags are reset before either branch runs, so they change whether or not the
        // device is trusted.
        isDirty = true;
        isOfflineQueued = false;
        SharedPreferences preferences = AppPrefs.getPreferences();
        // A missing key reads as false, so a device with no stored answer is treated as untrusted
        // and goes through the OTP request.
        boolean trustedDevice = preferences.getBoolean("isThisDeviceIPTrusted", false);

        if (!trustedDevice) {
            // Request an OTP; open the verification screen if the device is not trusted yet
            AppUtils.sendTrustedDeviceOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {

                @Override
                public void onSendTrustedDeviceOTPTaskCompleted(boolean isTrustedDevice) {
                    // The verification screen opens only when the OTP task reports the device as
                    // not trusted. Its result comes back under request code 3023.
                    if (!isTrustedDevice) {
                        Intent trustedDeviceIntent = new Intent(requireActivity(), TrustedDeviceActivity.class);
                        startActivityForResult(trustedDeviceIntent, 3023);
                    }
                }
            });
        } else {
            showSelectionDialog(70);

            dataHelper = new ShareEmailTask(requireActivity().getApplicationContext(), this, false, false);
            dataHelper.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    private void dismissPendingDialog() {
        try {
            // Any exception here, such as no fragment tagged "dialog" or a null response string,
            // is swallowed, so a failed dismiss never reaches the caller.
            if (otpVerificationResponse.isEmpty()) {
                androidx.fragment.app.e_2 progress2 = (androidx.fragment.app.e_2) requireActivity().getSupportFragmentManager().i0("dialog");

                if (progress2.e0() != null && progress2.e0().isShowing()) {
                    progress2.c0();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void deleteUploadRecord(String filePathValue, String fileIdValue) {
        // Both values go through sqlEscapeString, so quotes inside a name stay literal. The file
        // name matches case-insensitively (COLLATE NOCASE), but the destination path must match
        // case exactly.
        String whereStatement = "uploadfilename = " + DatabaseUtils.sqlEscapeString(filePathValue) + " COLLATE NOCASE AND uploaddestpath = "
                + DatabaseUtils.sqlEscapeString(fileIdValue);

        try {
            // A failed delete is only printed, and the caller is not told.
            requireActivity().getContentResolver().delete(MyIDriveOnlineProvider.selectiveUploadInfoUri, whereStatement, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.m();
        }
    }

    private void loadInitialRecords() {
        // Keys 0 to 9 are all seeded with empty values except 3.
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

        isDownloadPending = false;
        populateFileList(currentCursor, selectList);
    }

    /*
     * Adds every selected file to offline storage when needed and refreshes its thumbnail.
     */
    private void addSelectedFilesToOffline() {
        // Each key must contain a "/", or substring(0, -1) below throws. For example,
        // "/docs/a.pdf" gives name "a.pdf" and folder "/docs", while "/a.pdf" gives an empty
        // folder, which falls back to parentPath "/".
        for (String path : adapter.selection.getKeys()) {
            String parentPath = "/";
            int lastSlash = path.lastIndexOf("/");
            String name = path.substring(lastSlash + 1);
            String fileDeviceId = (String) adapter.selection.getItem(path).get("filedeviceuniqueid");
            String folder = path.substring(0, lastSlash);
            if (!folder.equalsIgnoreCase("")) {
                parentPath = folder;
            }
            HashMap<String, String> fileInfo = AppUtils.getFileInfo(name, parentPath, requireActivity().getApplicationContext(), "0");
            String fileKey = AppUtils.getFileKey(name, parentPath, requireActivity().getApplicationContext(), "0");
            // The file is queued for offline storage only when the store reports it needs an
            // update, so files already up to date are not re-added.
            if (offlineStore.isOfflineUpdateNeeded(requireActivity().getApplicationContext(), fileInfo, fileKey, "0")) {
                AppLogger.log(appContext, " FileFragmentNew  :: addtoOffline ");
                offlineJobService.addToOffline(requireActivity().getApplicationContext(), parentPath, name, false, fileDeviceId);
            }
            if (fileInfo.get("hasthumbnail").equalsIgnoreCase("Y")) {
                ThumbnailCache activityCache = ((FileListActivity) requireActivity()).thumbnailCache;
                String thumbnailUrl = buildThumbnailUrl(name, parentPath, fileInfo.get("lastmodifieddate"));
                if (requireActivity() != null) {
                    // The thumbnail load touches dummyImage, a view, so it is posted to the UI
                    // thread rather than run on the calling thread.
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.loadThumbnail(appContext.getApplicationContext(), dummyImage, thumbnailUrl);
                        }
                    });
                }
            }
        }
    }

    private void finishActionMode(ActionMode mode) {
        showProgressDialog(0);
        mode.finish();
    }

    private void showFileDialog(int action, String fileName, String fileType, String typeExt) {
        androidx.fragment.app.g0_2 ft = requireActivity()
                .getSupportFragmentManager().p();
        Fragment prev = requireActivity().getSupportFragmentManager().i0(action + "dialog");
        if (prev != null) {
            ft.m(prev);
        }

        FileDialogFragment newFragment = new FileDialogFragment(dialogHelper, requireActivity(), action);

        Bundle args = new Bundle();

        args.putString("filename", fileName);
        // The fileType argument is stored under "device_id", not under a type key.
        args.putString("device_id", fileType);
        args.putString("deviceType", typeExt);

        newFragment.setArguments(args);
        newFragment.x0(ft, "dialog");
    }

    private void showQuotaFullDialog() {
        try {
            // Only one quota dialog is built at a time. A new one is skipped while the previous
            // one is still showing.
            if (alertDialog == null || !alertDialog.isShowing()) {
                androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(requireActivity());
                builder.h(R.string.MESG_QUOTA_FULL);
                builder.r("");

                builder.m(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startUpgradeTask();
                    }
                });

                builder.j(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });
                alertDialog = builder.a();

                // The dialog cannot be dismissed by back or an outside tap, so the user must pick
                // upgrade or cancel.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);

                alertDialog.show();

                Button nbutton = alertDialog.j(DialogInterface.BUTTON_POSITIVE);
                // setting the allcaps property to false
                nbutton.setAllCaps(false);
                Button pbutton = alertDialog.j(DialogInterface.BUTTON_NEGATIVE);
                // setting the allcaps property to false
                pbutton.setAllCaps(false);

                // The loader reloads each time a new quota dialog is shown, not when it is
                // dismissed.
                reloadLoader("", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showShareOrResetIdDialog(int shareMode, String filename, String deviceType, String encStatus, String adid) {
        boolean isFromDefaultFolder = false;
        androidx.fragment.app.g0_2 ft;
        FileDialogFragment newFragment;
        Bundle args;

        AppLogger.log(requireActivity().getApplicationContext(), " showShareAndResetIDMenuDialogForEVS  :::::::  filename = " + filename + " adID  = " + adid);

        // Four cases: a non-private file whose name holds a non-empty adid opens the dialog with
        // shouldShowShareOrResetID true. A non-private file otherwise opens it with the flag
        // false. A private file whose name does not hold the adid, or with an empty adid, opens it
        // with isFromDefaultFolder false. A private file whose name holds a non-empty adid shows
        // no dialog. encStatus, adid and filename must be non-null.
        if (encStatus.equalsIgnoreCase("private") || (!adid.isEmpty() && filename.contains(adid))) {
            if (encStatus.equalsIgnoreCase("private") || !filename.contains(adid)) {
                if (encStatus.equalsIgnoreCase("private") && (adid.isEmpty() || !filename.contains(adid))) {
                    ft = requireActivity().getSupportFragmentManager().p();
                    Fragment prev = requireActivity().getSupportFragmentManager().i0(shareMode + "dialog");
                    if (prev != null) {
                        ft.m(prev);
                    }

                    newFragment = new FileDialogFragment(dialogHelper, requireActivity(), shareMode);

                    args = new Bundle();

                    args.putString("filename", filename);
                    args.putString("deviceType", deviceType);
                    args.putString("encStatus", encStatus);
                    args.putString("adid", adid);
                    args.putBoolean("isFromDefaultFolder", isFromDefaultFolder);

                    newFragment.setArguments(args);
                    newFragment.x0(ft, "dialog");
                }

            } else {
                ft = requireActivity().getSupportFragmentManager().p();
                Fragment prev = requireActivity().getSupportFragmentManager().i0(shareMode + "dialog");
                if (prev != null) {
                    ft.m(prev);
                }

                newFragment = new FileDialogFragment(dialogHelper, requireActivity(), shareMode);

                args = new Bundle();

                args.putString("filename", filename);
                args.putString("deviceType", deviceType);
                args.putString("encStatus", encStatus);
                args.putString("adid", adid);
                args.putBoolean("shouldShowShareOrResetID", true);

                newFragment.setArguments(args);
                newFragment.x0(ft, "dialog");
            }
        } else {
            ft = requireActivity().getSupportFragmentManager().p();
            Fragment prev = requireActivity().getSupportFragmentManager().i0(shareMode + "dialog");
            if (prev != null) {
                ft.m(prev);
            }

            newFragment = new FileDialogFragment(dialogHelper, requireActivity(), shareMode);

            args = new Bundle();

            args.putString("filename", filename);
            args.putString("deviceType", deviceType);
            args.putString("encStatus", encStatus);
            args.putString("adid", adid);
            args.putBoolean("shouldShowShareOrResetID", false);

            newFragment.setArguments(args);
            newFragment.x0(ft, "dialog");
        }
    }

    private void reauthenticate() {
        // The stored username and password are read on a new plain thread. Missing values become
        // empty strings. The thread is neither kept nor joined, so nothing here learns when it
        // ends.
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

    public interface DialogCallback {

        void onDialogAction(int dialogId, String filePath, String fileId);

        void onDialogDismissed(int dialogId, String answer);

        void onDialogCancelled();

        void onDialogConfirmed(int dialogId, String fileName, String fileEtag, String filePath, String fileType);
    }

    private String getSortOrder() {
        // Ordering: current device first, then other devices, then by filetype ascending, then
        // uploads marked 'started' (rank 2) before 'new' (rank 1) before all others (rank 0), and
        // finally the newest lastmodifieddate first.
        return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.lastmodifieddate DESC";
    }
}
