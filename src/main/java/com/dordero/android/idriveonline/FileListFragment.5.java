package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import app.browse.DedupListener;
import app.filebrowser.BackupListFragment;
import listeners.DeleteListener;
import listeners.NicknameListener;
import listeners.ShareListener;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import app.util.BackgroundTask;
import app.util.CopyPasteTask;
import app.util.DeleteFilesTask;
import app.util.FileListAdapter2;
import app.util.FileListCache;
import app.util.GetTokenTask;
import app.util.MoveRequestTask;
import app.util.Refreshable;
import app.util.RestoreFilesTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;
import util.Utility;

public class FileListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
        ShareResultCallback, Refreshable, StateCallback, ShareListener,
        ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener,
        TwitterAuthDialog.TwitterLoginListener, TweetTask.TweetFinishedListener, UpdateListener,
        UrlListener, BackupListFragment.ItemsListener, GetTokenTask.ResultListener,
        NicknameListener, DeleteListener, DedupListener {

    DialogCallback listener;
    public FileListAdapter2 adapter = null;
    Activity hostActivity;
    ShareMethod shareTarget;
    Intent pendingIntent;
    String shareName;
    private DeleteFilesTask copyTask;
    public String currentPath = "";
    private String lastPath2;
    private MoveRequestTask fileActionTask;
    private CopyPasteTask currentTask;
    private boolean cancelled;
    private boolean isDirty;
    public String accountName2;
    private int selectedCount;
    public RestoreFilesTask activeTask;
    public String currentDeviceId;
    public boolean backupRunning;
    String otpVerificationResponse;

    private boolean isLoading;
    private Dialog progressDialog;
    private boolean isBusy2;
    private boolean pendingReload;
    public boolean hidden;
    private boolean isSelecting;
    public boolean refreshRequested;
    private BroadcastReceiver uploadReceiver;
    private BroadcastReceiver downloadReceiver;
    private boolean awaitingBackupPermission;
    String lastActionMessage;
    public String deviceServerId;


    /**
     * Maps a status string to a user message. Only SUCCESS wipes local data; every other outcome
     * only shows a message.
     */
    @Override
    public void onStatusChanged(String isChecked, String nickName, String deviceId) {

        // Dialog 42 is closed before any branch runs, so it goes away whatever the status is.
        dismissNumberedDialog(42);

        if (isChecked.equalsIgnoreCase("SUCCESS")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > updatedUniqueID() :: " + isChecked);
            Utility.deleteAllData(requireActivity().getApplicationContext());
            Utility.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.reset_account));
        } else {


            if (isChecked.equalsIgnoreCase("ERROR")) {
                Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));

            } else {
                // This is the only check that lower-cases first. The contains checks further down
                // are case-sensitive, so "account is blocked" in lower case falls through to the
                // raw toast.
                if (isChecked.toLowerCase().contains("invalid username or password") || isChecked.equalsIgnoreCase("INVALID PASSWORD")) {
                    Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else {
                    if (isChecked.contains("INVALID SERVER ADDRESS")) {
                        // Re-authentication starts before the message is shown.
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
                                            // Any status not matched above is shown to the user as
                                            // it is.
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
     * Handles the copy result. Credential, cancelled, blocked, not-configured and authentication
     * failures all wipe local data.
     */
    @Override
    public void onCopyTaskCompleted() {

        // Returns before any UI work, including closing dialog 7 at the end.
        if (hostActivity.isFinishing())
            return;

        exitRestoreMode();
        String result = currentTask.getResult();
        if (result.equalsIgnoreCase("SUCCESS")) {
            String path = currentTask.getPath();
            ArrayList<Hashtable<String, String>> records = currentTask.getCopiedFiles();
            int success = 0;
            // Record x is paired with cached map item x, so the copied-file list must be in the
            // same order as FileListCache.getMapItems().
            for (int x = 0; x < records.size(); x++) {
                if (records.get(x).get("result").equalsIgnoreCase("SUCCESS")) {
                    success += 1;

                    HashMap<String, String> map = FileListCache.getMapItems().get(x);
                    // Mutates the cached map in place so that it points at the copy's destination
                    // folder.
                    map.remove("referencefolder");
                    map.put("referencefolder", path);
                    // If the destination already has a local record, its attributes are updated;
                    // otherwise a new record is saved.
                    if (Utility.verifyCredentials(this.requireActivity().getApplicationContext(), map.get("referencefolder"), map.get("filename"))) {
                        Utility.updateFileAttributes(this.requireActivity().getApplicationContext(), map.get("filename"), map.get("referencefolder"), map.get("contentlength"), map.get("lastmodifieddate"), map.get("hasthumbnail"), map.get("version"), false);
                    } else {
                        Utility.saveFileRecord(map, this.requireActivity().getApplicationContext(), false);
                    }
                }
            }
            // Reloads and notifies the listener only if at least one item copied. If none did,
            // they are reported as already existing.
            if (success > 0) {
                Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_COPY_FILE_FOLDER));
                reloadLoader("", 0);
                listener.onDialogDismissed(0, "gallery");
            } else {
                Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS));
            }
        } else {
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
                        // An invalid server address triggers re-authentication and keeps local
                        // data, unlike the failures above.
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
                                    // Maintenance and connection errors keep local data.
                                    if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                                        Utility.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                                    } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                                        Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                                    } else {
                                        // An empty result shows nothing.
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
        // Runs after every branch except the early return for a finishing activity.
        dismissNumberedDialog(7);
    }

    /**
     * Returns 1 or 0 rather than a boolean.
     */
    public int hasSelection() {
        if (adapter.selection.hasItems())
            return 1;
        else
            return 0;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's data is about to become unavailable, so the adapter must drop its cursor.
        adapter.swapCursor(null);
    }

    /**
     * Checks the current folder as a copy destination before the move request starts.
     */
    void validateCopyDestination() {

        try {
            // Case-insensitive, so paths that differ only in case count as the same folder.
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

                // Joins the folder and name with exactly one slash. For example, "/a/" + "b" and
                // "/a" + "b" both give "/a/b".
                String path2 = "";
                if (refFolder.endsWith("/"))
                    path2 = refFolder + filename;
                else
                    path2 = refFolder + "/" + filename;

                // The destination is one of the selected items itself, such as copying a folder
                // into itself.
                if (path2.equalsIgnoreCase(currentPath))
                    folderExits = true;

                // set when at least one item is not yet present at the destination
                if (!Utility.containsFile(this.requireActivity().getApplicationContext(), currentPath, filename, false))
                    fileExists = true;
            }

            // The self-destination check takes priority over the per-file existence check.
            if (folderExits) {
                Utility.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
            } else {
                // The request starts only if at least one selected item is missing at the
                // destination. If all are present, nothing is sent.
                if (fileExists) {
                    showProgressDialog(6);
                    fileActionTask = new MoveRequestTask(requireActivity().getApplicationContext(), this, false);
                    // The destination path is the task's only argument.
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
     * Stores the chosen intent and reads its name, view permission and password extras.
     */
    @Override
    public void onTargetChosen(Intent intent) {

        this.dismissExportDialog();

        this.pendingIntent = intent;
        shareName = intent.getExtras().getString("name");

        String shareCanView = intent.getExtras().getString("sharecanview");
        String sharePassword = intent.getExtras().getString("sharepassword");

        loadDeviceFiles(shareCanView, sharePassword);

        // A name containing "facebook" selects POST_ON_WALL. Any other name leaves shareTarget
        // unchanged.
        if (shareName.indexOf("facebook") != -1) {

            shareTarget = ShareMethod.POST_ON_WALL;
        }

    }

    public void startShare() {

        // Clears the OTP response from any earlier request before a new one starts.
        this.otpVerificationResponse = "";

        Set<String> source = adapter.selection.getKeys();
        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<String> folderPaths = new ArrayList<>();

        String deviceId2 = "";
        int count = 0;

        for (String path : source) {

            // When selectedCount is 0, every key counts as a file whatever its filetype.
            if (selectedCount == 0 || !((String) adapter.selection.getItem(path).get("filetype")).
                    equalsIgnoreCase("folder")) {
                filePaths.add(path);
            } else {
                folderPaths.add(path);
            }

            // Only the device id of the first key the iteration yields is passed on.
            if (count == 0) {
                deviceId2 = (String) adapter.selection.getItem(path).get("filedeviceuniqueid");
                count++;
            }
        }

        // Dialog 18 is the one that onUrlReceived dismisses.
        showProgressDialog(18);

        activeTask = new RestoreFilesTask(requireActivity(), this,
                filePaths, folderPaths, currentDeviceId, deviceId2);
        // Runs on the task's default executor, unlike the copy and move tasks, which use
        // BackgroundTask.EXECUTOR.
        activeTask.execute(new String[0]);
    }

    @Override
    public void onUrlReceived(String contents) {

        try {

            dismissNumberedDialog(18);
            // Null-safe. Only SUCCESS reloads the list; any other result just closes the dialog.
            if (contents != null && contents.equalsIgnoreCase("SUCCESS")) {
                reloadLoader("", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void startCopySelection() {

        Set<String> source = adapter.selection.getKeys();
        // Sized to the selection, and each key fills exactly one slot.
        String[] paths = new String[source.size()];

        int index = 0;
        String deviceId2 = "";
        for (String path : source) {

            String fileType = (String) adapter.selection.getItem(path).get("filetype");
            // Overwritten on each pass, so the last key's device id is the one used.
            deviceId2 = (String) adapter.selection.getItem(path).get("filedeviceuniqueid");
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

        // Dialog 5 stays open while the copy task runs.
        showProgressDialog(5);

        // The device id is passed only when the dedup setting is "yes"; otherwise an empty id is
        // sent.
        if (Utility.getDedupSetting(requireActivity().getApplicationContext()).equalsIgnoreCase("yes")) {
            copyTask = new DeleteFilesTask(this.requireActivity().getApplicationContext(), this, "0", deviceId2);
        } else {
            copyTask = new DeleteFilesTask(this.requireActivity().getApplicationContext(), this, "0", "");
        }
        // All paths go to the task as a single String[] argument.
        copyTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[][]{paths});
    }

}
