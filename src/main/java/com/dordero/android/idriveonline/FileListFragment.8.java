package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.trustedDevice.TrustedDeviceActivity;
import app.browse.DedupListener;
import app.browse.DedupTask;
import app.browse.UpdateUniqueIdTask;
import app.cursor.FileListLoader;
import app.filebrowser.BackupListFragment;
import listener.ActivityCallback;
import listener.DeleteListener;
import listener.NicknameListener;
import listener.ShareListener;
import app.login.UpdateNicknameTask;
import app.offline.OfflineStore;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import util.BackgroundTask;
import app.util.FileInfoStore;
import app.util.FileListAdapter2;
import app.util.FolderDetailsTask;
import app.util.GetTokenTask;
import app.util.RenameTask;
import app.util.Refreshable;
import app.util.RestoreFilesTask;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UploadColumns;
import app.util.UrlListener;
import java.util.HashMap;

public class FileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, ShareResultCallback, Refreshable, StateCallback, ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener, UpdateListener, UrlListener, BackupListFragment.ItemsListener, GetTokenTask.ResultListener, NicknameListener, DeleteListener, DedupListener {
    DialogCallback listener;
    public RefreshReceiver refreshReceiver;
    ShareMode shareTarget;
    TwitterAuthTask connectTask;
    private TextView restoreStatusText;
    private boolean hidden;
    SwipeRefreshLayout swipeRefresh;
    private com.facebook.f_2 fbCallbackManager = null;

    private View rootView = null;
    public RecyclerView recyclerView = null;

    public TextView emptyText2 = null;

    public FileListAdapter2 adapter = null;
    private FileInfoStore dbHelper = null;

    public String currentPath = "";

    public String deviceId = "";

    boolean awaitingStoragePermission = false;

    public TextView emptyText = null;

    boolean isVisibleToUser = true;

    public FileListLoader fileLoader;

    private String lastPath;

    private String accountStatus;

    public String oldFolderName;

    public ActionMode actionMode;

    private RenameTask renameTo;

    private UpdateNicknameTask downloadManager;

    public Boolean folderChecked;
    private Boolean anyChecked;
    private Boolean isOfflineAllowed;
    private boolean isOfflineQueued;

    private boolean cancelled;
    private boolean isDirty;

    public String sortField;

    private Boolean isGalleryVisible;

    private Button selectAllButton;

    private ImageView emptyIcon;

    private int selectedCount;

    public RestoreFilesTask activeTask;
    private int retryCount;
    public String displayPath;
    public boolean downloading;
    public boolean backupRunning;
    private boolean awaitingFirstPermission;
    private boolean awaitingBackupPermission;
    public String deviceServerId;
    public boolean hasItems;
    public boolean hasAccountSupport;

    private String currentToken;

    private boolean isPrivateAccount;

    String folderId;
    String parentPath;
    String accountId2;
    boolean isExpressQueue;

    private BroadcastReceiver statusReceiver;
    private final BroadcastReceiver refreshBroadcastReceiver;
    private BroadcastReceiver deviceReceiver;

    Activity hostActivity;

    private boolean isRefreshing;

    Handler refreshHandler;

    void dismissTwitterAuthDialog() {
        // Does nothing when no fragment carries this tag.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("twitterauthdialog");
        if (dialog != null) {
            dialog.c0();
        }
    }

    /**
     * Any exception from the lookup or the dismissal is ignored, so this can be called whether or
     * not the dialog is still shown.
     */
    void dismissTwitterPostDialog() {
        try {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("twitterpostdialog");
            if (dialog != null) {
                dialog.c0();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The name is validated in this order: empty, unchanged, invalid characters. Only a name that
     * passes all three dismisses dialog 3 and starts the rename. The entered name is trimmed but
     * oldFolderName is not, so old "Docs" and typed " Docs " are rejected as the same name.
     * oldFolderName must be set before this is called.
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
                renameTo = new RenameTask(requireActivity().getApplicationContext(), this, false);
                // The outcome arrives in onFinish, which reads renameTo. This field must therefore
                // still refer to this task when that callback runs.
                renameTo.executeOn(BackgroundTask.executor, oldFolderName, newFolderName, currentPath);
            }
        }
    }

    @Override
    public void postOnWall() {
        // The wall-post share mode is recorded before the load starts.
        shareTarget = ShareMode.POST_ON_WALL;
        loadDeviceFiles("", "");
    }

    /**
     * A stored "user_token" skips authorization. Otherwise the host activity must implement
     * ActivityCallback, and it records this fragment's class name before progress dialog 13 and
     * the auth task start.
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
     * Dialog 42 is shown before either task starts. When "dedup" is "yes", the stored server id
     * and nickname are sent with the phone state. Otherwise a DedupTask runs with Build.MODEL and
     * the stored "evsidentifier".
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
     * Uses the same validation order as renameFolder. The invalid-character message lists the
     * rejected characters after the resource text. Dialog 27 is dismissed and progress dialog 2 is
     * shown before the task starts.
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
     * isOfflineQueued is set before the trust check, so it is set even when an OTP is needed. If
     * sending the OTP fails, TrustedDeviceActivity is opened with request code 3023. A trusted
     * device needs at least one selected item to go on.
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

    public void cancelRestore() {
        // The static stop flag is set before anything else and is shared by every
        // RestoreFilesTask. Work that polls it stops even when activeTask is null. Nothing here
        // resets it.
        RestoreFilesTask.stopRequested = true;
        if (activeTask != null && activeTask.getTaskStatus() != BackgroundTask.TaskStatus.FINISHED) {
            activeTask.cancel(true);
        }
        // Running downloads are stopped only when the host is a FileListActivity.
        if (hostActivity instanceof FileListActivity) {
            ((FileListActivity) hostActivity).stopDownloads();
        }
    }

    /**
     * Dismisses progress dialog 13, shown by connectTwitter, and passes the auth URL under the key
     * "url".
     */
    @Override
    public void onAuthUrlReady(String url) {
        dismissNumberedDialog(13);
        Bundle paordparams = new Bundle();
        paordparams.putString("url", url);

        showTwitterAuthDialog(paordparams);
    }

    public void scheduleRefresh() {
        // Posts message 0 after a delay of ShareLinkTask.taskCount milliseconds.
        refreshHandler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
    }

    // Handles the result of the folder rename task.
    @Override
    public void onFinish() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                com.bumptech.glide.b_2.d(requireActivity().getApplicationContext()).b();
            }
        }).start();

        com.bumptech.glide.b_2.d(requireActivity().getApplicationContext()).c();

        dismissNumberedDialog(2);
        String resultString = renameTo.getResult();
        // On success, the local records are rewritten in a fixed order: folder moved, then version
        // records, then offline names and temp file. The loader is reloaded last, so the new list
        // reads the renamed records.
        if (resultString.equalsIgnoreCase("SUCCESS")) {
            new FolderDetailsTask(requireActivity().getApplicationContext()).executeOn(BackgroundTask.executor);
            AppUtils.moveFolder(requireActivity().getApplicationContext(), currentPath, renameTo.getItemName(), renameTo.getNewName());
            AppUtils.updateFileVersionRecord(requireActivity().getApplicationContext(), renameTo.getNewName(), renameTo.getItemName(), currentPath, renameTo.getNewPath(), false);
            OfflineStore.updateFileName(requireActivity().getApplicationContext(), renameTo.getNewName(), renameTo.getItemName(), currentPath, renameTo.getNewPath(), "0");
            OfflineStore.renameTempFile(requireActivity().getApplicationContext(), currentPath, renameTo.getItemName(), renameTo.getNewName(), "0");

            reloadLoader("", 0);

            // listener must be set by now. Tablet layouts get the new name, and other layouts only
            // get the dismissal.
            if (AppUtils.isTabletLayoutFromWrapper(requireActivity())) {
                listener.showQuotaFullDialog(retryCount, "gallery", renameTo.getNewName());
            } else {
                listener.onDialogDismissed(retryCount, "gallery");
            }

            Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_RENAME_FOLDER, Toast.LENGTH_SHORT).show();

            return;
        } else if (!resultString.equals("")) {
            // Credential and account failures are matched on server text, partly by substring and
            // partly case-insensitively. Each of these wipes all local data before showing its
            // message.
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
            // An empty result is reported only as a generic rename error.
            Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_RENAME, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns off swipe-to-refresh and shows the spinner while the loader runs, and marks the
     * fragment as refreshing. The sort preference is reread each time a loader is created.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        sortField = AppPrefs.getPrefs().getString("syncEnabled", "");
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(true);

        FileInfoStore fileInfoStore = new FileInfoStore(requireActivity().getApplicationContext());
        isRefreshing = true;
        lastPath = buildFileInfoQuery(currentPath);
        // The folder path is escaped before it goes into SQL. For example, Bob's becomes 'Bob''s',
        // so a quote in a folder name cannot end the literal early.
        String selection = "fileinfo.referencefolder=" + DatabaseUtils.sqlEscapeString(currentPath);

        String sortQuery = getSortQuery();

        fileLoader = new FileListLoader(requireActivity().getApplicationContext(), fileInfoStore, lastPath, null, currentPath, id, selection, sortQuery, deviceId);
        androidx.core.app.b_2.q(requireActivity());

        return fileLoader;
    }

    /**
     * Copies the loaded rows into adapter.selection. Folder rows have filetype "0", and every
     * other row is treated as a file. Files are always added, while checked folders are filtered
     * by selectedItems.
     */
    public void populateFileList(Cursor cursor, HashMap<Integer, String> selectedItems) {
        try {
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                do {
                    // This is checked on every row, so in MODE_ALL the pass exits on the first row
                    // without adding anything.
                    if (adapter.getViewMode() == UploadColumns.MODE_ALL)
                        break;
                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    String fileType = cursor.getString(cursor.getColumnIndex("filetype"));
                    cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                    String thumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                    String version = cursor.getString(cursor.getColumnIndex("version"));
                    String origin = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                    // The joined path never gets a doubled slash. "/Docs/" + "a.txt" and "/Docs" +
                    // "a.txt" both give "/Docs/a.txt".
                    String filePath = currentPath.endsWith("/") ? currentPath + fileName : (currentPath + "/" + fileName);
                    folderChecked = false;
                    CheckBox checkBox = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);
                    HashMap<String, String> details = new HashMap<String, String>();

                    try {
                        dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
                        // A folder is checked when its own path is a registered device path. It is
                        // also checked when its parent is a device path and its name ends with one
                        // of the backup category names. anyChecked is set only for the current
                        // device's path or for those category folders.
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
                            // A folder that counts as checked is added only when its category key
                            // is in selectedItems: Contacts 0, Photos 1, Videos 2, Calendar 4, SMS
                            // 5, Call Logs 6, Music 7, Apps 8, Other Files 9. Any other checked
                            // folder name is never added.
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

                        // This counts every folder row, including checked folders skipped above.
                        // checkTrustedDevice relies on it to choose between progress dialog 19 and
                        // starting the share directly.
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
            // The label reads "deselect all" whenever selection and list sizes match. For example,
            // 5 rows with 5 selected gives "deselect all", and so does an empty list, because 0
            // equals 0.
            if (adapter.getItemCount() == adapter.selection.count()) {
                selectAllButton.setText(R.string.restore_deselect_all);
            } else {
                selectAllButton.setText(R.string.restore_select_all);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
