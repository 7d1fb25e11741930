package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import account.ShareEmailTask;
import app.browse.DedupListener;
import detail.DetailFragment;
import detail.DetailPagerFragment;
import listeners.DeleteListener;
import listeners.NicknameListener;
import listeners.ShareListener;
import app.cursor.FileListLoader;
import social.SocialShareDialog;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import util.AppUtils;
import util.BackgroundTask;
import util.FileListAdapter;
import app.filebrowser.ItemsListener;
import app.util.Refreshable;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import util.TokenResultListener;
import util.UrlHelper;
import util.ViewModes;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;

public class FileListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        ShareResultCallback,
        Refreshable,
        StateCallback,
        ShareListener,
        ShareTargetFragment.TargetListener,
        TwitterAuthTask.AuthUrlListener,
        TweetTask.TweetFinishedListener,
        TwitterAuthDialog.TwitterLoginListener,
        ItemsListener,
        TokenResultListener,
        DetailFragment.UpdateListener, UrlHelper.UrlListener, NicknameListener,
        DeleteListener, DedupListener {
    /**
     * Static, so the flag is shared by every instance of this fragment. handleBack sets it to
     * TRUE.
     */
    private static Boolean backNavigated = Boolean.FALSE;
    Context appContext;
    private ActionBar actionBar;
    OfflineJobIntentService offlineService;
    private ShareEmailTask dataHelper;
    ShareMethod shareTarget;
    private TweetTask folderAdapter;
    private String tweetText;
    CheckBox selectAllBox;
    public String selectedFileName;
    private TextView restoreStatusText;
    SwipeRefreshLayout swipeRefresh;
    private com.facebook.f_2 callbackManager = null;
    private SocialShareDialog shareDialog = null;
    public RecyclerView recyclerView = null;
    public FileListAdapter adapter = null;
    public String currentPath = "";
    public String backupName = "";
    public String backupPath = "";
    public TextView emptyText = null;
    public TextView center_messageView = null;
    public final int listType;
    public ProgressBar progressBar;
    private String initialPath;
    private TextView countText;
    public FileListLoader fileLoader;
    private String accountId;
    private String accountName;
    private String rootPath;
    public ActionMode actionMode;
    private Boolean isGalleryVisible;
    private Boolean isOfflineAllowed;
    private boolean isDirty;
    private boolean cancelled;
    private Boolean autoRetry;
    public Boolean fullScreenMode;
    public Boolean autoLoadMore;
    private Boolean anyChecked;
    public LinearLayout bottomBar2;
    String shareText;
    public String displayPath;
    public boolean isDownloadMode;
    public boolean canRestore;
    public boolean backupRunning;
    String otpVerificationResponse;
    private GalleryFileUploadJobIntentService galleryUploadService;
    private boolean isLoading;
    LinearLayoutManager layoutManager;
    String pasteAction;
    String pendingPath;
    public String pendingName;
    public boolean isSearchMode;
    private boolean isBusy2;
    public boolean isSelectAll;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver uploadReceiver;
    boolean isDualPane;
    private String friendsWallText;
    Activity hostActivity;
    private boolean isBackgroundTask;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        try {

            isBackgroundTask = false;
            fullScreenMode = true;

            // When there is no loader, the status is "". That drops into the final else branch,
            // which shows no dialog for an empty status but still shows the no_files message.
            String loadStatus = fileLoader != null ? fileLoader.getStatus() : "";
            // The new cursor is swapped in before any branch runs, so the adapter always holds the
            // latest rows, even when the status is an error.
            adapter.swapCursor(cursor);

            // Every message view and the progress bar is cleared first. Each branch below then
            // turns on only the one view it needs.
            center_messageView.setText("");
            emptyText.setText("");
            emptyText.setVisibility(View.GONE);
            if (requireActivity() != null) {
                requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
            }
            center_messageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            // A SUCCESS status with a null cursor fails both success checks and is handled as an
            // error status.
            if (loadStatus.equalsIgnoreCase("SUCCESS") && cursor != null && cursor.getCount() <= 0) {
                progressBar.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.GONE);
                if (backupName.equalsIgnoreCase("photos")) {
                    // The backup-in-progress message needs three things: the feature is enabled, a
                    // backup is running, and the shown folder equals backupPath exactly. The
                    // comparison is case-sensitive and treats a trailing slash as different.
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
                // autoRetry is a Boolean, so a null value throws on unboxing and the outer catch
                // skips the rest of the update, including the swipe reset. When it is true, an
                // empty result closes dialog 1 and refreshes the device list again.
                if (autoRetry) {
                    dismissNumberedDialog(1);
                    refreshDeviceList();
                }
            } else if (loadStatus.equalsIgnoreCase("SUCCESS") && cursor != null && cursor.getCount() > 0) {
                progressBar.setVisibility(View.INVISIBLE);
                emptyText.setText("");
                emptyText.setVisibility(View.GONE);
                loadFileRecords();

                // The folder/file count line and bottomBar2 are never shown together.
                switch (bottomBar2.getVisibility()) {
                    case View.VISIBLE:
                        countText.setVisibility(View.GONE);
                        break;
                    default:
                        countText.setVisibility(View.VISIBLE);
                        // The count is built as folders then files, from "0" and "1" queries:
                        // counts of 3 and 5 give "3" + folders text + "5" + files text.
                        countText.setText(AppUtils.countItems(requireActivity().getApplicationContext(), currentPath, "0", false) + requireActivity().getApplicationContext().getResources().getString(R.string.folders) + AppUtils.queryCount(requireActivity().getApplicationContext(), currentPath, "1", false) + requireActivity().getApplicationContext().getResources().getString(R.string.files));

                        break;
                }


                // Autoload is a one-shot. With fewer than 4 rows, say 2, one more refresh is
                // requested. With 4 or more, nothing is requested. In both cases the flag is
                // cleared, so it cannot repeat on the next load.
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
                // Credential and account statuses wipe local data through deleteAllData. Some
                // checks use case-insensitive equality and others use case-sensitive contains or
                // indexOf, so the earlier branch wins whenever a status would match several.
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
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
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

                        // An empty status shows no dialog, but the no_files center message still
                        // appears.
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
            // Pull-to-refresh is enabled when the layout manager reports position 0 and the first
            // child sits at top 0, or when there are no children at all.
            if (layoutManager.k2() == 0) {
                View v = recyclerView.getChildAt(0);
                enable = v == null || v.getTop() == 0;
            }
            swipeRefresh.setEnabled(enable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * All values are passed to the export dialog as strings. canView and passwordMode are
     * forwarded unchanged.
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
     * Acts only on KEYCODE_BACK. With initialPath set, the activity finishes at rootPath or "/".
     * Otherwise folder view mode only ends the action mode. Every exception inside is swallowed
     * silently.
     */
    public void handleBack(final int keyCode) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (!currentPath.equals("/")) {

                    // Drops the last segment of displayPath, so "/A/B" becomes "/A". A displayPath
                    // with no slash makes substring throw. The empty catch then swallows it, and
                    // none of the later steps run.
                    displayPath = displayPath.substring(0, displayPath.lastIndexOf("/"));
                }
                isDownloadMode = true;
                backNavigated = Boolean.TRUE;
                isGalleryVisible = Boolean.FALSE;
                if (initialPath != null) {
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
                        // Worked example: with currentPath "/Backups/Photos/" and backupName
                        // "Photos", lastIndexOf gives 9, so currentPath becomes "/Backups/".
                        // backupName becomes "Backups", taken from the text between the last two
                        // slashes. If backupName is not in the path, the index is -1, substring
                        // throws, and the catch below ends the call with the state partly changed.
                        int backupNameStartIndex = currentPath.lastIndexOf(backupName);
                        currentPath = currentPath.substring(0, backupNameStartIndex);
                        backupName = currentPath.substring(0, currentPath.lastIndexOf("/"));
                        backupName = backupName.substring(backupName.lastIndexOf("/") + 1, backupName.length());
                    }
                } else {

                    if (adapter.getViewMode() == ViewModes.FOLDER.intValue()) {
                        if (actionMode != null)
                            actionMode.finish();
                        this.isBusy2 = false;
                        return;
                    } else if (currentPath.equalsIgnoreCase("/")) {
                        if (actionMode != null)
                            actionMode.finish();
                        isBusy2 = false;
                        // At the root, a pending copy or move is pasted into the current folder
                        // and restore mode is left. Any other value returns to the dashboard.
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
                        // In the path, the default phone name is replaced by the folder named
                        // accountName + "_" + accountId. The swap happens before searching,
                        // otherwise lastIndexOf would not find the segment.
                        if (backupName.equalsIgnoreCase(getResources().getString(R.string.DEFAULT_PHONE_NAME)))
                            backupName = accountName + "_" + accountId;
                        int backupNameStartIndex = currentPath.lastIndexOf(backupName);
                        // When the name is not found, currentPath stays as it is and only
                        // backupName is recomputed below.
                        if (backupNameStartIndex != -1)
                            currentPath = currentPath.substring(0, backupNameStartIndex);
                        // Reaching the top, whether "/" or empty, pins the path to "/" and clears
                        // backupName, so the root listing is loaded next.
                        if (currentPath.equalsIgnoreCase("/") || currentPath.equalsIgnoreCase("")) {
                            currentPath = "/";
                            backupName = "";
                        } else {
                            backupName = currentPath.substring(0, currentPath.lastIndexOf("/"));
                            backupName = backupName.substring(backupName.lastIndexOf("/") + 1, backupName.length());
                        }
                    }

                }

                // Reloads the listing for the new folder. Every branch that ends browsing, or that
                // stays in place, has already returned before this point.
                pasteIntoFolder(backupName, currentPath);
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onShareTaskCompleted2(String[] data, final int mode, final boolean isConfirmed, final boolean isPassword) {
        // The pending dialog is closed before any result is shown. A null result only shows the
        // generic exception message.
        otpVerificationResponse = "";
        dismissPendingDialog();
        String result = dataHelper.getResultMessage();
        if (result == null) {
            AppUtils.showMessage2(requireActivity(), appContext, appContext.getResources().getString(R.string.ERROR_EXCEPTION));
            return;
        }

        if (result != null && result.equalsIgnoreCase("SUCCESS")) {
            String path = dataHelper.getLastPath();
            dataHelper.getName();
            dataHelper.getType();
            dataHelper.getShareId();
            dataHelper.getPrefix();
            shareFileSummary(appContext, path, mode, isConfirmed, isPassword);
        } else {
            // The credential check matches any casing of "invalid username or password" anywhere
            // in the text, so it wins over the later branches.
            if (result != null && (result.toLowerCase().contains("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD"))) {
                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from Filefragment_new - > onShareTaskCompleted() :: " + result);
                AppUtils.deleteAllData(appContext);
                AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (result.contains("INVALID SERVER ADDRESS")) {
                // Re-authentication starts before the invalid-server message is shown.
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

    @Override
    public void postTweet(String text) {
        tweetText = text;
        // " \n" is replaced by a single space, so "hi \nthere" becomes "hi there". Text that is
        // blank after trimming posts nothing and leaves the dialog open.
        if ((tweetText = text.replace(" \n", " ")).trim().length() > 0) {
            dismissTwitterPostDialog();
            // The tweet runs on BackgroundTask.DEFAULT_EXECUTOR, and progress dialog 14 is shown
            // for it.
            showProgressDialog(14);
            (folderAdapter = new TweetTask(requireActivity(), this)).executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR, new String[]{tweetText});
        }
    }

    @Override
    public void onTokenReceived(String result) {
        dismissNumberedDialog(16);
        // the result has the form "<status>:<message>"
        if (result.indexOf(":") != -1) {
            String[] parts = result.split(":");
            String message = parts[1];
            if (parts[0].equalsIgnoreCase("SUCCESS")) {
                handleTokenSuccess(message);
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
     * Restarting loader id makes onLoadFinished run again for the new folder. The loading
     * placeholder appears only when the adapter is empty, so existing rows stay visible during a
     * reload. Always returns true.
     */
    public boolean loadFolder(String folderName, int id) {
        Fragment detailFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
        new DetailFragment();
        new DetailPagerFragment();
        if (detailFragment != null && (detailFragment.getClass() == DetailFragment.class || detailFragment.getClass() == DetailPagerFragment.class)) {
            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment dialog = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialog != null) {
                ft.remove(dialog);
            }
        }
        countText.setVisibility(View.GONE);
        requireActivity().getSupportLoaderManager().restartLoader(id, null, this);
        // bottomBar2 is visible only while the pending count for "0" is above zero.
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

        // The target is recorded before connecting, so the later Twitter callbacks know this share
        // is a tweet.
        this.shareTarget = ShareMethod.TWEET;
        connectTwitter();

    }

    /**
     * Progress dialogs are tagged key + "_dialog", so key 1 looks up "1_dialog". A missing tag
     * does nothing, and any exception, such as a failed cast, is ignored.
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
     * Same lookup as dismissNumberedDialog, but with the fixed tag "exportdialog".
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
        // Rebinds every row, since no item range is known.
        adapter.notifyDataSetChanged();
    }

}
