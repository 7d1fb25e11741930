package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import app.browse.DedupListener;
import callbacks.DeleteListener;
import callbacks.NicknameListener;
import callbacks.ShareListener;
import app.filebrowser.BackupListFragment;
import instagram.DeleteInstagramTask;
import app.offline.OfflineStore;
import share.ShareDialogHelper;
import sharemodel.SharedLink;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.upload.UtilityWorkManager;
import app.util.AppLogger;
import utils.AppPrefs;
import utils.AppUtils;
import app.util.BackgroundTask;
import app.util.CopyPasteTask;
import app.util.DeleteFacebookTask;
import app.util.DeleteFilesTask;
import app.util.FileListAdapter2;
import app.util.FileListCache;
import app.util.FolderDetailsTask;
import app.util.GetTokenTask;
import app.util.Refreshable;
import app.util.RestoreFilesTask;
import app.util.SelectionInfo;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;

public class FileListFragment extends Fragment implements androidx.swiperefreshlayout.widget.SwipeRefreshLayout.j_2,
                        LoaderManager.LoaderCallbacks<Cursor>, ShareResultCallback,
                        Refreshable, StateCallback, ShareListener, ShareTargetFragment.TargetListener,
                        TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener,
                        UpdateListener, UrlListener, BackupListFragment.ItemsListener, GetTokenTask.ResultListener, NicknameListener, DeleteListener, DedupListener {

    private String accountStatus;
    String lastFolder;

    Context appContext;
    private com.facebook.f_2 facebookManager = null;
    public boolean backupRunning;

    private androidx.appcompat.app.c_2 alertDialog = null;
    private DialogFragment dialogFragment = null;
    private View rootView = null;
    public ImageView dummyImage = null;
    public FileListAdapter2 adapter = null;
    public RestoreFilesTask activeTask;
    public String currentPath = "";

    public String currentDeviceId, deviceServerId;
    private BroadcastReceiver uploadReceiver, downloadReceiver;
    public boolean isActive;

    public boolean isRefreshing;
    private SharedPreferences objPreferences;
    private boolean isPendingRequest;
    private String lastPath2;
    private DeleteFilesTask copyTask;
    private CopyPasteTask currentTask;
    private Button selectAllButton;
    private String lastFolderName;
    public String displayPath;
    boolean isVisibleToUser = true;
    boolean isNetworkAvailable = false;
    DialogCallback listener;
    private String fileId;
    public String accountName2;
    String savedPath;
    private int selectedCount;

    public Boolean autoLoadMore;
    ShareMode shareTarget;
    private ShareDialogHelper cloudClient = null;
    Activity hostActivity;
    boolean isBusy;
    private boolean isLoading, hasError;


    /**
     * shareTarget is set first, so it is already in place when loadDeviceFiles runs with empty
     * arguments.
     */
    @Override
    public void copyPublicLink() {
        shareTarget = ShareMode.COPY_PUBLIC_LINK;
        loadDeviceFiles("", "");
    }

    void startCopyOrMove() {
        try {
            // lastPath2 is the folder the items were picked from and must be set before this runs;
            // the comparison ignores case.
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
                // Joins the folder and file name with exactly one slash, so "/Photos" + "a.jpg"
                // and "/Photos/" + "a.jpg" both give "/Photos/a.jpg".
                String sourceFullPath = sourcePath.endsWith("/") ? sourcePath + sourceFileName : sourcePath + "/" + sourceFileName;

                // Sticky across the loop: if any selected item is itself the destination folder,
                // the whole paste is refused.
                isSameFolder = sourceFullPath.equalsIgnoreCase(currentPath) || isSameFolder;
                // Also sticky: the paste goes ahead if at least one selected name is not already
                // present in the destination.
                hasItemsToCopy = !AppUtils.isRecordPresent(requireActivity().getApplicationContext(), currentPath, sourceFileName,false) || hasItemsToCopy;
            }
            if (isSameFolder) {
                AppUtils.showAlert(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
            } else if (hasItemsToCopy) {
                // The progress dialog is shown before the task starts, so the task's callback
                // always has a dialog to close.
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

    @Override
    public void onSharedItems(String errorMessage, ArrayList<String> shareFilePaths, String deviceServerId, boolean success) {

        // The disk cache has to be cleared off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(requireActivity().getApplicationContext()).clearDiskCache();
            }
        }).start();
        // Glide allows clearMemory only on the main thread, unlike clearDiskCache above, so this
        // call stays on the calling thread.
        Glide.get(requireActivity().getApplicationContext()).clearMemory();
        (new FolderDetailsTask(hostActivity.getApplicationContext())).executeOn(BackgroundTask.EXECUTOR, new String[0]);
        // The delete dialog is closed before the finishing check, so it is not left open when the
        // activity is going away.
        dismissNumberedDialog(5);
        if (hostActivity.isFinishing()) {
            return;
        }
        String status = copyTask.getResult();
        Toast objToast;
        // A null result means there is nothing to report, so no message is shown.
        if (status == null) {
            return;
        }
        if (status.equalsIgnoreCase("SUCCESS")) {
            SharedPreferences objPref = AppPrefs.getPreferences();
            SharedPreferences.Editor editor = objPref.edit();
            String dedupValue = objPref.getString("dedup", "no");

            for (String filepath : shareFilePaths) {
                String path2 = filepath;
                // A trailing slash marks a folder. "/Docs/Sub/" gives path2 "/Docs/Sub", filename
                // "Sub" and folder "/Docs". A file at the root, "/a.jpg", gives an empty folder,
                // which is mapped to "/".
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
                // In dedup mode the row is looked up by the transformed path from getPathSuffix,
                // not by the raw path.
                if (dedupValue.equalsIgnoreCase("yes")) {
                    fullpath = AppUtils.getPathSuffix(path2);
                }

                String where;
                // A folder removes every row whose parent path starts with it, so rows for nested
                // files go too. A file removes only its own row. Both values are quoted by
                // sqlEscapeString.
                if (filepath.endsWith("/")) {
                    where = "fileparentpath LIKE " + DatabaseUtils.sqlEscapeString(fullpath + "%");
                } else {
                    where = "sourcepath=" + DatabaseUtils.sqlEscapeString(fullpath);
                }
                // In dedup mode the delete is limited to rows of this device, so rows with the
                // same path on other devices stay.
                if (dedupValue.equalsIgnoreCase("yes")) {
                    where += " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(deviceServerId);
                }

                requireActivity().getContentResolver().delete(MyIDriveOnlineProvider.FILE_LIST_URI, where, null);

                if (filepath.endsWith("/")) {
                    UtilityWorkManager.handleFolderRemoved(requireActivity().getApplicationContext(), fullpath);
                } else {
                    UtilityWorkManager.handleFileRemoved(requireActivity().getApplicationContext(), fullpath, filename);
                }
                AppUtils.deleteTempFile(requireActivity().getApplicationContext(), fullReferenceFolder, filename);
                AppUtils.removeCacheEntry(requireActivity().getApplicationContext(), fullReferenceFolder, filename);
                // Freeing space clears the quota-full flag. After the first commit the stored
                // value reads "false", so later passes do not write it again.
                final String isQuotaFull = objPref.getString("isquotafull", "true");
                if (isQuotaFull.equalsIgnoreCase("true")) {
                    editor.putString("isquotafull", "false");
                    editor.commit();
                }
                try {
                    // The cast fails when the host is another activity type. The exception is
                    // caught, so the remaining paths are still processed.
                    FileListActivity hostParent = (FileListActivity) hostActivity;
                    hostParent.cancelDownload(path2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            adapter.selection.clearAll();
            reloadLoader("", 0);

            // If the adapter count equals the number of deleted items, the listener gets a cancel.
            // Otherwise it is dismissed with 0 and "gallery".
            if (adapter.getItemCount() != shareFilePaths.size()) {
                listener.onDialogDismissed(0, "gallery");
            } else {
                listener.onDialogCancelled();
            }
            if (shareFilePaths.size() > 1) {
                objToast = Toast.makeText(appContext, R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT);
            } else {
                objToast = Toast.makeText(appContext, R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT);
            }
            objToast.show();
        } else {
            // An empty status falls to the generic delete error. Otherwise the first matching
            // branch wins, so the order of the checks decides the message.
            if (!status.equals("")) {
                if ((status.toLowerCase().indexOf("invalid username or password") != -1) || status.equalsIgnoreCase("INVALID PASSWORD")) {
                    // Credential, cancelled, blocked, unconfigured and failed-authentication cases
                    // all wipe local data through deleteAllData before telling the user.
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskMultipleDeleteCompleted() :: " + status);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else if (accountStatus.equalsIgnoreCase(requireActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskMultipleDeleteCompleted() :: " + status);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                } else if (status.indexOf("ACCOUNT IS BLOCKED") != -1) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskMultipleDeleteCompleted() :: " + status);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
                } else if (accountStatus.contains("INVALID SERVER ADDRESS")) {
                    reauthenticate();
                    AppUtils.showAlert(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                } else if (accountStatus.contains("ACCOUNT NOT YET CONFIGURED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskMultipleDeleteCompleted() :: " + status);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                } else if (accountStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onTaskMultipleDeleteCompleted() :: " + status);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (accountStatus.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (accountStatus.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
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
     * Dialogs are tagged by type, e.g. "5_dialog". An existing dialog with the same tag is removed
     * in the same transaction, so only one of each type is shown.
     */
    public void showProgressDialog(int type) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment progDialogFragment = getFragmentManager().findFragmentByTag(String.valueOf(type) + "_dialog");
        if (progDialogFragment != null) {
            fragmentTransaction.remove(progDialogFragment);
        }

        dialogFragment = new FileDialogFragment(this, type);

        try {
            // Nothing is shown while the host is finishing or this fragment is being removed,
            // since a fragment transaction then can fail.
            if (!hostActivity.isFinishing() && !isRemoving() && dialogFragment != null && !dialogFragment.isVisible()) {
                dialogFragment.show(fragmentTransaction, String.valueOf(type) + "_dialog");
                // Type 5 is the delete progress dialog, and the user cannot dismiss it. It is
                // closed by dismissNumberedDialog(5).
                if (type == 5) {
                    dialogFragment.setCancelable(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The field is cleared in every case, so it never holds a dialog after this method
            // returns.
            dialogFragment = null;
        }
    }

    /**
     * Returns isMultiple for two or more selected items. The file type is filled only when exactly
     * one is selected. With none selected it gives false and "".
     */
    public SelectionInfo getSelectionInfo() {
        SelectionInfo returnValue = new SelectionInfo();
        String key = null, fileType;
        boolean moreThanOne;
        moreThanOne = (adapter.selection.getCount() > 1) ? true : false;

        if (adapter.selection.getCount() == 1) {
            // With exactly one selection, this loop leaves key set to that single entry.
            for (String item : adapter.selection.getKeys()) {
                key = item;
            }
            fileType = (String) adapter.selection.getItem(key).get("filetype");
        } else {
            fileType = "";
        }
        returnValue.isMultiple = moreThanOne;
        returnValue.fileType = fileType;
        return returnValue;
    }

    @Override
    public void onDeleteCompleted(String errorMsg, String postId,String intentType) {
        Toast toast;
        if (errorMsg != null && errorMsg.equalsIgnoreCase("SUCCESS")) {
            if (intentType.equalsIgnoreCase("FACEBOOK")) {
                // For Facebook the post id is resolved through the device list before the remote
                // delete starts.
                String filename = AppUtils.findIdentifier(postId, DeviceList.getDevices(hostActivity));
                String[] deleteParams = new String[]{filename};
                DeleteFacebookTask task = new DeleteFacebookTask(requireActivity().getApplicationContext());
                task.executeOn(BackgroundTask.EXECUTOR, deleteParams);


            } else if(intentType.equalsIgnoreCase("INSTAGRAM")) {
                String[] deleteParams = new String[]{AppUtils.getInstagramId(appContext)};
                DeleteInstagramTask task = new DeleteInstagramTask(requireActivity().getApplicationContext());
                task.executeOn(BackgroundTask.EXECUTOR, deleteParams);
            }
            new FolderDetailsTask(hostActivity.getApplicationContext()).executeOn(BackgroundTask.EXECUTOR, new String[0]);
            // Returns before the list reload and toast, which need a live activity.
            if (hostActivity.isFinishing()) {
                return;
            }
            reloadLoader("", 0);
            toast = Toast.makeText(appContext, R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT);
            toast.show();
        } else if (errorMsg != null) {
            // The device folder is gone on the server, so the backup count is redone and the list
            // reloaded with mode 1.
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
     * The tag "exportdialog" keeps a single export dialog. Request code 4000 with this fragment as
     * target routes the picked choice back here.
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

    void shareContent(String postMsg, String caption, String description, String url, String postImageUrl,String intentType) {
        // When the helper cannot show a SharedLink, nothing is shown and no other message is
        // given.
        if (ShareDialogHelper.canShow(SharedLink.class)) {
            Uri uri = Uri.parse(url);

            SharedLink content = new SharedLink.Builder()
                    .setContentUrl(uri)
                    .build();
            cloudClient.show(content);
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
                // A device matches when any of its values equals the folder name in slashes, e.g.
                // "abc" matches "/abc/".
                if (objhashtable.containsValue("/" + folderName + "/")) {
                    displayName = objhashtable.get("Name");
                    break;
                }
            }
        }
        if (displayName != null) {
            try {
                // Stored names are URL-encoded, e.g. "My%20Phone" becomes "My Phone"; a '+' also
                // becomes a space.
                displayName = URLDecoder.decode(displayName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // Set before decoding, so a malformed escape such as a lone '%'
            // (IllegalArgumentException, caught below) leaves the raw folder name.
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

    void openFbFriendShare(String currentFolderName, String subFolderName, String fileName, String fileCreatedDate, String pathsList) {
        // Each value goes under a key other than its parameter name, e.g. subFolderName under
        // "filetype" and fileCreatedDate under "fileLink". The receiving activity must read these
        // keys.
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
}
