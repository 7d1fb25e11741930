package app.filebrowser;

import app.adapters.FileListAdapter;
import account.ShareEmailTask;
import app.cursor.FileListLoader;
import share.ShareListener;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import util.AppPrefs;
import util.AppUtils;
import util.BackgroundTask;
import util.BackupColumns;
import app.util.GetTokenTask;
import app.util.Refreshable;
import app.util.ResponseListener;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareMethod;
import java.util.HashMap;

/**
 * Lists synced files and drives the contextual action mode for delete, share, move, copy, rename
 * and offline. Upload, download, connectivity and list-update broadcasts keep the rows current.
 */
public class SyncFileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>, ShareResultCallback,
        Refreshable, StateCallback, ShareListener,
        ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener,
        TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener,
        UpdateListener, UrlListener, FileActionFragment.ActionListener, GetTokenTask.ResultListener,
        FileChoiceFragment.ChoiceListener {

    private TextView statusText;
    Context appContext;
    SyncFileAdapter adapter2;
    ShareMethod accountInfo;
    private ShareEmailTask listAdapter;
    ShareLinkTask fileTask;
    HashMap<String, String> attributes;
    private TweetTask contextMenuHelper;
    private androidx.appcompat.app.a_2 actionBar;
    public SwipeRefreshLayout swipeRefresh;
    private com.facebook.f_2 facebookSession = null;
    private t3.a_2 facebookAdsHelper = null;
    private View rootView = null;
    public RecyclerView recyclerView = null;

    public FileListAdapter adapter = null;

    public String currentPath = "";
    public String currentCategory = "";
    public TextView loadingText = null;
    public ProgressBar progressBar = null;
    public FileListLoader syncTask2 = null;
    public ActionMode actionMode = null;

    /**
     * True while a move or copy waits for a target folder. In that state the action mode shows the
     * paste menu instead of the edit menu.
     */
    private boolean isBusy = false;
    public boolean allSelected = false;
    private boolean canShare = false;
    /**
     * Chooses between the full edit menu and the variant without offline. It starts true and is
     * set back to true whenever the action mode ends.
     */
    private boolean allSelected2 = true;
    public boolean isFullscreen = false;
    private boolean downloadPending = false;
    private LinearLayout actionPanel = null;
    public LinearLayout bottomBar = null;
    private Button selectAllButton = null;

    private int viewMode = 0;
    private int folderId = 0;
    public String breadcrumbPath = "";
    public boolean isDeviceFolder = false;

    LinearLayoutManager layoutManager = null;

    public final int requestCode = 766878;
    public int listPosition = 101;

    private boolean isCancelled = true;

    private Dialog progressDialog = null;
    public boolean isDialogShowing = false;
    private boolean isLoadingSelection = false;

    private boolean isPaused = false;
    private boolean isPaused2 = false;

    private androidx.appcompat.app.c_2 alertDialog = null;

    String oldName = "";
    String newName = "";
    String copyPath = "";
    String movePath = "";
    String errorMessage = "";
    private String actionType = "";
    private boolean actionPending = false;
    private String lastPath = "";

    public boolean backgroundFlag = true;
    /**
     * Only a successful share shows a toast; errors and cancels are just logged. appContext must
     * be set before a share result arrives.
     */
    private FacebookCallback<q3.b_2> callbackManager = new FacebookCallback<q3.b_2>() {
        @Override
        public void onSuccess(q3.b_2 result) {
            Log.d("sharecallback", "onSuccess");
            Toast.makeText(appContext.getApplicationContext(),
                    appContext.getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("sharecallback", "onError");
        }

        @Override
        public void onCancel() {
            Log.d("sharecallback", "dialog got canceled");
        }
    };

    // Shows the quota dialog when a free account has run out of sync space
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        // The dialog shows only for account type "F" with the flag stored as the string "true".
        // Any exception is swallowed so a bad preference never breaks the receiver.
        public void onReceive(Context context, Intent intent) {
            try {
                SharedPreferences myPrefs = AppPrefs.getPreferences();
                String accountType = myPrefs.getString("accounttype", "");
                String isQuotaFull = myPrefs.getString("issyncquotafull", "false");
                if (accountType.equalsIgnoreCase("F") && isQuotaFull.equals("true")) {
                    showQuotaFullDialog();
                }
            } catch (Exception e) {
                //ignore
            }

        }
    };

    // Updates the progress bar of the list row that belongs to the file being uploaded
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);
            String uploadResult = intent.getStringExtra("uploadresult");
            String uploadPath = intent.getStringExtra("uploadpath");
            String currentUploadingFile = intent.getStringExtra("path");

            // The whole adapter is rebuilt once each time the uploading path changes, not on every
            // progress tick. lastPath starts as "", so the first named file always triggers one
            // refresh.
            if (!lastPath.equalsIgnoreCase(currentUploadingFile)) {
                adapter.refresh();
                lastPath = currentUploadingFile;
            }
            try {
                View currentview = null;
                ProgressBar currentProgress = null;
                int count = recyclerView.getChildCount();
                // Only attached children are searched, so a row scrolled off screen gets no
                // progress update. A row is matched when its content description equals the file
                // path, ignoring case. currentview is reset on each mismatch, so after the loop it
                // stays set only for the row that matched.
                for (int i = 0; i < count; i++) {
                    try {
                        currentview = recyclerView.getChildAt(i);
                        String nativeFileUri = currentview.getContentDescription().toString();
                        if (nativeFileUri.equalsIgnoreCase(currentUploadingFile)) {
                            break;
                        } else {
                            currentview = null;
                        }

                    } catch (Exception e) {

                    }
                }

                if (currentview != null) {
                    currentProgress = (ProgressBar) currentview.findViewById(R.id.upload_progress);

                }
                if (currentProgress != null) {
                    // Progress only moves forward. With the bar at 60, a late broadcast carrying
                    // 40 is ignored.
                    if (progress >= currentProgress.getProgress()) {
                        currentProgress.setProgress(progress);
                    }
                }

                // Both 100 and -1 end an upload, and the list is reloaded either way. The loader
                // re-runs only on a SUCCESS result whose upload path is the folder now on screen.
                if ((progress == 100) || (progress == -1)) {
                    if (uploadResult != null && uploadResult.equalsIgnoreCase("SUCCESS")) {
                        if (currentPath.equals(uploadPath)) {
                            syncTask2.setMode(0);
                            syncTask2.load();
                        }
                    }
                    reloadList("", 0);

                }
            } catch (Exception e) {
                Log.e("Exception", "Sync Update receiver:" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Any upload broadcast just redraws the rows; nothing is reloaded.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.refresh();
        }
    };

    boolean hasLoaded = true;

    public boolean isActive = false;
    Activity hostActivity = null;
    ResponseListener listener = new ResponseListener() {

        @Override
        public void onResponse(String message, String[] methodArgs) {

        }

        @Override
        public void onError(String message, String[] methodArgs) {

        }
    };

    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Read once when the mode is created. "private", ignoring case, selects the encrypted menu
        // variants in both create and prepare.
        String configType = "";

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Pull-to-refresh is off while items are selected. It is turned back on only when the
            // mode is destroyed or paste is cancelled.
            swipeRefresh.setEnabled(false);
            SharedPreferences sharedPrefs = AppPrefs.getPreferences();
            configType = sharedPrefs.getString("configtype", "");

            mode.setTitle(R.string.MESG_SELECT_ITEM);
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = requireActivity().getMenuInflater();
            if (configType.equalsIgnoreCase("private")){
                inflater.inflate(R.menu.filelist_edit_actionmode_private_enc, menu);
            }  else {
                inflater.inflate(R.menu.filelist_edit_actionmode, menu);
            }
            // A new map for each action mode; it is cleared again when the mode ends.
            attributes = new HashMap();


            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The menu is rebuilt from scratch on every invalidate. The branch order matters:
            // selection flag 1 wins first, then a pending move or copy, then the normal edit menu.
            menu.clear();
            if (getSelectionFlag() == 1) {
                if (configType.equalsIgnoreCase("private")){
                    if (canShare) {
                        requireActivity().getMenuInflater().inflate(R.menu.enc_shortcut_actionmode, menu);
                    } else {
                        requireActivity().getMenuInflater().inflate(R.menu.only_delete_actionmode, menu);
                    }
                } else {
                    if (canShare) {
                        requireActivity().getMenuInflater().inflate(R.menu.share_only_actionmode, menu);
                    } else {
                        requireActivity().getMenuInflater().inflate(R.menu.share_delete_actionmode, menu);
                    }

                }

            } else if (isBusy) {
                // A pending move or copy drops the row selection mode and hides the action panel,
                // leaving only paste.
                mode.setTitle(R.string.SUCCESS_MOVE_SELECTED);
                requireActivity().getMenuInflater().inflate(R.menu.paste_actionmode, menu);
                adapter.setMode(BackupColumns.DEFAULT_COLUMN, "");
                adapter.refresh();
                selectAllButton.setText(R.string.restore_select_all);
                actionPanel.setVisibility(View.GONE);
            } else {
                mode.setTitle(getResources().getString(R.string.MESG_SELECT_ITEM));
                if (configType.equalsIgnoreCase("private")){
                    if (allSelected2) {
                        requireActivity().getMenuInflater().inflate(R.menu.filelist_edit_actionmode_private_enc, menu);
                    } else {
                        requireActivity().getMenuInflater().inflate(R.menu.filelist_edit_actionmode_no_offline_private_enc, menu);
                    }
                } else {
                if (allSelected2) {
                    requireActivity().getMenuInflater().inflate(R.menu.filelist_edit_actionmode, menu);
                } else {
                    requireActivity().getMenuInflater().inflate(R.menu.filelist_edit_no_offline_actionmode, menu);
                }
                }
            }

            // Rename is hidden once two or more items are selected. This is checked only when the
            // inflated menu contains a rename item.
            if (menu.findItem(R.id.id_rename) != null) {
                int selectedFiles = adapter.selection.size2();
                MenuItem renameMenu = menu.findItem(R.id.id_rename);
                if (selectedFiles >= 2) {
                    renameMenu.setVisible(false);
                } else {
                    renameMenu.setVisible(true);
                }
            }

            // The title shows the count, for example "3 selected", or the prompt when nothing is
            // selected.
            if (adapter.selection.size2() == 0) {
                mode.setTitle(R.string.MESG_SELECT_ITEM);
            } else {
                mode.setTitle(adapter.selection.size2() + " " + getResources().getString(R.string.selected));
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case R.id.id_delete:
                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        if (adapter.selection != null && adapter.selection.size2() > 0) {
                            // The mode closes after the delete dialog opens. An empty selection
                            // returns early so the user can keep selecting.
                            showDialog(0);
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE));
                            return true;
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();

                    }
                    mode.finish();
                    return true;

                case R.id.id_share:
                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        shareSelected(mode);

                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    return true;

                // Resets the same state as onDestroyActionMode. Pull-to-refresh comes back only
                // when k2() is 0 and the first child is absent or has top 0.
                case R.id.id_cancel_paste:
                    selectAllButton.setText(R.string.restore_select_all);

                    actionPanel.setVisibility(View.GONE);
                    isBusy = false;
                    allSelected = false;
                    rootView.setSelected(false);
                    actionMode = null;
                    adapter.setMode(BackupColumns.DEFAULT_COLUMN, "");
                    adapter.refresh();
                    allSelected2 = true;
                    attributes.clear();
                    boolean enable = (layoutManager.k2()
                            == 0) && (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() == 0);
                    swipeRefresh.setEnabled(enable);
                    mode.finish();

                    return true;

                case R.id.id_cut:

                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        if (adapter.selection != null && adapter.selection.size2() > 0) {
                            actionBar.K(R.string.move_to);

                            // The action type is recorded so the later paste knows whether to move
                            // or copy.
                            actionType = "move";
                            isBusy = true;

                            if (mode != null) {
                                mode.finish();
                            }
                            moveSelectedItems();
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();

                    }
                    return true;

                case R.id.id_rename:
                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        // Rename needs exactly one selected item. It is refused while
                        // AppUtils.getSomeCount is not 0, with the upload-in-progress message.
                        if (adapter.selection != null && adapter.selection.size2() == 1) {
                            if (AppUtils.getSomeCount(requireActivity().getApplicationContext()) != 0) {
                                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.rename_folder_upload_is_in_progress));
                                return true;

                            } else {
                                prepareMove();
                            }

                        } else if (adapter.selection != null && adapter.selection.size2() > 1) {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_MORE_FILES__SELECTED_RENAME));
                            return true;
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RENAME));
                            return true;
                        }

                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                    }
                    mode.finish();
                    return true;

                case R.id.id_copy:
                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        if (adapter.selection != null && adapter.selection.size2() > 0) {
                            actionBar.K(R.string.copy_to);
                            actionType = "copy";
                            isBusy = true;

                            if (mode != null) {
                                mode.finish();
                            }
                            moveSelectedItems();
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_COPY));
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();

                    }
                    return true;

                case R.id.id_paste:
                    // Paste is refused in device folders of the categories photos, other files,
                    // videos, music and apps, ignoring case.
                    if (isDeviceFolder && (currentCategory.equalsIgnoreCase("photos") || currentCategory.equalsIgnoreCase("other files") ||
                            currentCategory.equalsIgnoreCase("videos") || currentCategory.equalsIgnoreCase("music") ||
                            currentCategory.equalsIgnoreCase("apps"))) {
                        AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER));
                    } else {

                        // "move" goes to pasteSelectedItems; any other action type goes to
                        // checkMoveTarget.
                        if (actionType.equalsIgnoreCase("move")) {
                            pasteSelectedItems();
                        } else {
                            checkMoveTarget();
                        }
                        isBusy = false;


                        // Action picked, so close the CAB
                        mode.finish();
                    }
                    return true;

                case R.id.id_offline:

                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        if (adapter.selection != null && adapter.selection.size2() > 0) {
                            mode.finish();
                            // Dialog 39 appears only above 100 items. With 150 selected it shows;
                            // with 100 the work runs without it.
                            if (adapter.selection != null && adapter.selection.size2() > 100) {
                                showDialog(39);
                            }
                            // The offline work runs off the main thread. Only the dialog, refresh
                            // and toast are posted back to the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadThumbnails();
                                    if (requireActivity() != null) {
                                        requireActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissDialog(39);
                                                adapter.refresh();
                                                Toast.makeText(requireActivity().getApplicationContext(), R.string.FILES_ADDED_TO_OFFLINE, Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }
                                }
                            }).start();
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_OFFLINE));
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }

                    return true;

                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            selectAllButton.setText(R.string.restore_select_all);
            actionPanel.setVisibility(View.GONE);
            isBusy = false;
            allSelected = false;
            rootView.setSelected(false);
            actionMode = null;
            adapter.setMode(BackupColumns.DEFAULT_COLUMN, "");
            adapter.refresh();
            allSelected2 = true;
            attributes.clear();
            boolean enable = (layoutManager.k2()
                    == 0) && (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() == 0);
            swipeRefresh.setEnabled(enable);
        }

    };

    private boolean isUpdating = false;

    /**
     * True only when a "sync" record exists for the given account id.
     */
    private boolean hasSyncPermission(String accountId) {
        Boolean isBackup = AppUtils.checkRecordExists(hostActivity.getApplicationContext(), accountId, "sync");
        return isBackup;
    }

    /**
     * Dialog 70 stays up while the task runs with no arguments. Its results come back to this
     * fragment as the listener.
     */
    private void startFolderLoader() {


        showDialog2(70);
        listAdapter = new ShareEmailTask(requireActivity().getApplicationContext(), this, false, false);
        listAdapter.execute(BackgroundTask.MODE, new String[]{});
        return;
    }


    /**
     * The parameter hides the field of the same name. This string, not the map, is passed as the
     * second task argument after the path.
     */
    private void startFileTask(String filePath, String attributes) {
        showDialog(11);
        fileTask = new ShareLinkTask(requireActivity(), this, false);
        fileTask.execute(BackgroundTask.MODE, new String[]{filePath, attributes});
        return;
    }

    /**
     * The filter is cleared and the loading text and bar are shown before the reload starts. The
     * options menu is then invalidated to match the new list.
     */
    private void reloadFileList() {
        AppUtils.countBackupItems(currentPath, requireActivity().getApplicationContext(), true);
        adapter.setFilter(null);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.MESG_LOADING);
        progressBar.setVisibility(View.VISIBLE);

        reloadList("", 0);


        requireActivity().invalidateOptionsMenu();

    }

    /**
     * Any message starts the link task with two empty arguments; the message content is never
     * read.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showDialog(11);
            fileTask = new ShareLinkTask(requireActivity(), SyncFileListFragment.this, false);
            fileTask.execute(BackgroundTask.MODE, new String[]{"", ""});
        }
    };

    String lastSearch = "";
    String deepLink = "";


    // Shows the restore progress in the bottom bar while files are being downloaded
    BroadcastReceiver downloadReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The total is only positive inside this branch. When nothing remains, the counts
                // are reset.
                if (AppUtils.getTotalFilesCountDownload(context) > 0) {
                    bottomBar.setVisibility(View.VISIBLE);


                    int totalFiles = AppUtils.getTotalFilesCountDownload(context);
                    int downLoadFilesCount = AppUtils.getDownloadedFilesCount(context);
                    // The shown index is never 0. With 0 of 5 done the text reads as file 1 of 5.
                    if (downLoadFilesCount == 0) downLoadFilesCount = 1;
                    // The total is read a second time here. If it now reads 0, the generic
                    // restoring text is shown instead of a count.
                    if (totalFiles == 0) {
                        statusText.setText(getResources().getString(R.string.MESG_RESTORING));
                    } else {
                        statusText.setText(getResources().getString(R.string.restoring_file) + downLoadFilesCount + getResources().getString(R.string.of) + totalFiles + getResources().getString(R.string.dots));
                    }

                } else {
                    bottomBar.setVisibility(View.GONE);
                    // Zeroing both counts lets the next restore start from a clean count.
                    AppUtils.saveDownloadCounts(context, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * A connectivity change only redraws rows, so their state matches the network.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            adapter.refresh();
        }
    };

    /**
     * A list update broadcast only redraws rows; the loader is not re-run.
     */
    BroadcastReceiver fileListUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            adapter.refresh();
        }
    };


}
