package app.filebrowser;

import app.adapters.FileListAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import app.cursor.FileListLoader;
import share.ShareListener;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import util.AppUtils;
import util.BackgroundTask;
import app.util.DeleteFilesTask;
import util.ErrorLogger;
import app.util.FileInfoStore;
import app.util.FileListCache;
import app.util.GetTokenTask;
import app.util.MoveRequestTask;
import app.util.Refreshable;
import app.util.ResponseListener;
import app.util.RestoreFilesTask;
import app.util.ShareResultCallback;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UploadColumns;
import app.util.UrlListener;

public class SyncFileListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>, StateCallback, UpdateListener,
        Refreshable, ShareListener, GetTokenTask.ResultListener,
        TwitterAuthDialog.TwitterLoginListener, TwitterAuthTask.AuthUrlListener,
        TweetTask.TweetFinishedListener,
        UrlListener, ShareResultCallback,
        BackupListFragment.ItemsListener,
        ErrorLogger.ChoiceListener,
        ShareTargetFragment.TargetListener {

    private Dialog progressDialog;

    public RecyclerView recyclerView = null;
    public FileListAdapter adapter = null;
    private FileInfoStore accessChecker = null;
    public String currentPath = "";
    public String currentCategory = "";
    private ActionBar actionBar;
    public String backupFolder = "";
    public TextView loadingText = null;
    public TextView emptyText = null;

    public ProgressBar progressBar = null;
    private TextView countView = null;

    public FileListLoader syncTask2 = null;
    private String cloudRoot = "";
    private String destinationRoot = "";
    private String accountName = "";

    private String deletePath = "";
    public boolean inMyDeviceBackup = false;
    private DeleteFilesTask copyTask = null;
    private MoveRequestTask moveTask = null;

    private boolean allSelected2 = true;
    private boolean isLoading = false;
    public boolean isFullscreen = false;
    public boolean restoreOnResume = false;


    private LinearLayout actionPanel = null;
    public LinearLayout bottomBar = null;
    private Button restoreButton = null;
    private Button selectAllButton = null;

    public SwipeRefreshLayout swipeRefresh;
    private ImageView emptyIcon = null;
    private int folderOnlyMode = 0;
    public RestoreFilesTask fileSelector = null;
    public String defaultValue = "1";
    public String breadcrumbPath = "";
    public boolean canUpload = false;
    public boolean backupInProgress = false;
    private Cursor cursor;
    Context appContext;
    private String actionType;
    private String lastPath;


    private SyncFileUploadJobIntentService uploadService = null;

    LinearLayoutManager layoutManager = null;

    public int listPosition;

    ShareMethod shareMethod;

    ResponseListener listener;
    HashMap<String, String> attributes;

    Handler uiHandler;

    private boolean isCancelled;
    private boolean isCreated;
    private boolean isPaused;
    private boolean isLoadingSelection;
    public boolean backgroundFlag;

    CheckBox optionCheckBox;

    private boolean actionPending;

    String oldName, newName, copyPath, movePath, errorMessage;

    private BroadcastReceiver downloadReceiver;

    String lastSearch;

    private TextView statusText;

    private AlertDialog alertDialog;

    private void resetRestoreView() {

        adapter.setMode(UploadColumns.MODE_COLUMN, "");

        adapter.notifyDataSetChanged();

        restoreButton.setText(R.string.retore_button_text);
        selectAllButton.setText(R.string.restore_select_all);
        actionPanel.setVisibility(View.GONE);
        // actionType is reset to "", not null, because showCopyOrMoveMode calls equalsIgnoreCase
        // on it.
        actionType = "";
        String newTitle = "";
        // Title rule: a category containing cloudRoot is decoded for display, and if it also
        // contains accountName it becomes "My Device Backup" and sets inMyDeviceBackup.
        if (this.currentCategory.indexOf(cloudRoot) != -1) {
            if (this.currentCategory.indexOf(accountName) != -1) {
                this.currentCategory = "My Device Backup";
                inMyDeviceBackup = true;
            }
            newTitle = this.decodeFileName(this.currentCategory);
            this.currentCategory = newTitle;
            actionBar.setTitle(newTitle);
        } else if (!this.currentCategory.contains("_")) {
            actionBar.setTitle(this.currentCategory);
        } else {
            // A category containing "_" is shown without its last underscore suffix, so "Trip_42"
            // is titled "Trip".
            String foldername = this.currentCategory;
            foldername = foldername.substring(0, foldername.lastIndexOf("_"));
            actionBar.setTitle(foldername);
        }
        requireActivity().invalidateOptionsMenu();
        // Pull-to-refresh is turned off when leaving copy or move mode. onLoadFinished turns it
        // back on.
        swipeRefresh.setEnabled(false);


    }

    private void showCopyOrMoveMode() {

        adapter.setMode(UploadColumns.MODE_COLUMN, "copyOrMove");

        adapter.notifyDataSetChanged();
        requireActivity().invalidateOptionsMenu();


        actionPanel.setVisibility(View.VISIBLE);
        // In this mode the restore button acts as cancel.
        restoreButton.setText(R.string.cancel);
        // Only "copy", in any case, gives the paste label. Any other action type gives the move
        // label.
        if (actionType.equalsIgnoreCase("copy")) {
            selectAllButton.setText(R.string.paste);
        } else {
            selectAllButton.setText(R.string.move);
        }
    }


    public Boolean getLoadInProgress() {
        // Reports isCreated, which onLoadFinished clears as soon as a load is delivered.
        return isCreated;
    }

    @Override
    public void onResult(Integer file) {

        // The auth dialog is dismissed for every result, including null. Only 10001 goes on to
        // schedule a refresh.
        this.dismissTwitterAuthDialog();
        if (file != null) {

            int fileId = file.intValue();
            switch (fileId) {
                case 10001: {

                    this.scheduleRefresh();
                    break;
                }
            }
        }


    }






    public int getSelectionFlag() {
        // Returns 1 when anything is selected and 0 otherwise.
        if (this.adapter.selection.hasSelection()) {
            return 1;
        } else
            return 0;
    }

    @Override
    public void onNormalShare() {
        this.shareMethod = ShareMethod.NORMAL_SHARE;
        // A normal share uses "NO" with an empty password.
        this.shareViaEmail("NO", "");
    }

    void pasteSelectedItems() {
        try {

            int isCheckFlag = 0;
            int checkfile = 0;
            // deletePath holds the folder the items were cut from. Pasting back into that same
            // folder is rejected, with a case-insensitive comparison.
            if (deletePath.equalsIgnoreCase(currentPath)) {
                AppUtils.showMessage(requireActivity(),
                        requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
            } else {
                ArrayList<HashMap<String, String>> copyCache = FileListCache.getItems();
                for (int i = 0; i <= copyCache.size() - 1; i++) {
                    HashMap<String, String> hashMap = copyCache.get(i);
                    String sourceFolder = hashMap.get("referencefolder");
                    String filename = hashMap.get("filename");
                    String sourcePAth = "";
                    // Joins folder and name without doubling the slash: "/docs/" + "a.txt" and
                    // "/docs" + "a.txt" both give "/docs/a.txt".
                    if (sourceFolder.endsWith("/")) {
                        sourcePAth = sourceFolder + filename;
                    } else {
                        sourcePAth = sourceFolder + "/" + filename;
                    }
                    // The item being pasted is the current folder itself, so the paste would go
                    // inside its own source.
                    if (sourcePAth.equalsIgnoreCase(currentPath)) {
                        isCheckFlag = 1;
                    }
                    // checkfile becomes 1 if even one item is missing from the destination. The
                    // paste is refused only when every item already exists there.
                    if (!AppUtils.fileExists(requireActivity().getApplicationContext(), currentPath, filename, true)) {
                        checkfile = 1;
                    }

                }
                if (isCheckFlag == 1) {
                    AppUtils.showMessage(requireActivity(),
                            requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));

                } else if (checkfile == 1) {
                    showDialog(6);
                    moveTask = new MoveRequestTask(
                            requireActivity().getApplicationContext(), this, true);
                    moveTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{currentPath});

                } else {

                    AppUtils.showMessage(requireActivity(),
                            requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_FOLDERS_EXISTS));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Splits the selection into files and folders and starts the selection task.
    public void loadSelectionList() {
        Set<String> selections = this.adapter.selection.getSelectedKeys();
        ArrayList<String> files = new ArrayList<String>();
        ArrayList<String> folders = new ArrayList<String>();
        Iterator<String> iterator = selections.iterator();
        while (iterator.hasNext()) {
            String path = iterator.next();

            // When folderOnlyMode is 0, every selected path goes into files and the folders list
            // stays empty.
            if (folderOnlyMode == 0 || !adapter.selection.getItem(path).get("filetype").equalsIgnoreCase("folder")) {
                files.add(path);
            } else {
                folders.add(path);
            }
        }
        this.showDialog(18);
        fileSelector = new RestoreFilesTask(
                this.requireActivity(), this, files, folders, defaultValue, "");
        this.fileSelector.execute(new String[0]);
    }

    public void startCopyTask() {
        Set<String> selectedItems = this.adapter.selection.getSelectedKeys();
        // The array is sized to the selection, and index advances once per key, so every slot is
        // filled.
        String paths[] = new String[selectedItems.size()];
        Iterator<String> iterator = selectedItems.iterator();
        int index = 0;

        while (iterator.hasNext()) {
            String path = iterator.next();
            // Folder paths are sent with a trailing slash, as in "/docs/x" to "/docs/x/". File
            // paths are sent unchanged.
            if (adapter.selection.getItem(path).get("filetype").equalsIgnoreCase("folder")) {
                if (path.endsWith("/")) {
                    paths[index] = path;
                } else {
                    paths[index] = path + "/";
                }
            } else {
                paths[index] = path;
            }
            index++;
        }
        this.showDialog(5);
        this.copyTask = new DeleteFilesTask(this.requireActivity().getApplicationContext(),
                this, "1", "");
        this.copyTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[][]{paths});

    }


    void moveSelectedItems() {

        if (this.adapter.selection.getCount() > 0) {

            // Records the source folder so that pasteSelectedItems can reject a paste into the
            // same place.
            this.deletePath = this.currentPath;
            // The cut list is cleared before it is filled, so only the current selection is
            // carried to the paste.
            FileListCache.setItems(null);

            Set<String> selectedItems = this.adapter.selection.getSelectedKeys();
            String folderPath = "";
            Iterator<String> iterator = selectedItems.iterator();

            while (iterator.hasNext()) {
                String path = iterator.next();
                // Splits a selected path at its last slash: "/docs/a.txt" gives folder "/docs" and
                // name "a.txt". A root item such as "/a.txt" gives an empty folder, which becomes
                // "/".
                int index = path.lastIndexOf("/");
                String filename = path.substring(index + 1);
                folderPath = path.substring(0, index);
                if (folderPath.equalsIgnoreCase("")) {
                    folderPath = "/";
                }
                HashMap<String, String> hashMap = AppUtils.getFileDetails(
                        filename,
                        folderPath, requireActivity().getApplicationContext(), "1");
                FileListCache.getItems().add(hashMap);

            }
            showCopyOrMoveMode();
            AppUtils.showMessage(requireActivity(),
                    requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_MOVE_SELECTED));
        } else {

            AppUtils.showMessage(requireActivity(),
                    requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
        }
    }

    public void beginSelectedAction(String old, String name, String copyPath, String movePath, String getErrorMessage, CheckBox checkbox, String status) {
        // Items whose status is "new" or "started" are ignored here. Only other statuses store the
        // arguments and go on to toggleItemSelection.
        if (!status.equalsIgnoreCase("new") && !status.equalsIgnoreCase("started")) {
            oldName = old;
            newName = name;
            this.copyPath = copyPath;
            this.movePath = movePath;
            errorMessage = getErrorMessage;
            optionCheckBox = checkbox;


            isLoadingSelection = true;

            SharedPreferences sharedPreferences = this.appContext.getSharedPreferences("IDrivePremissionFile", 0);
            // The stored "isNeverAskAgain" flag overrides isCancelled. If the key is absent, the
            // current value is kept.
            isCancelled = sharedPreferences.getBoolean("isNeverAskAgain", isCancelled);

            ArrayList<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
            this.accessChecker = new FileInfoStore(
                    this.requireActivity().getApplicationContext());
            // canUpload is recomputed for the current path before the selection changes, because
            // onLoadFinished relies on it when choosing the empty-list text.
            this.canUpload = this.accessChecker.existsDevicePath(this.currentPath);
            isLoadingSelection = false;
            toggleItemSelection(oldName, newName, this.copyPath, this.movePath, errorMessage, optionCheckBox);


        }


    }

    @Override
    public void onRefresh() {

        // Backup item counts for the current path are refreshed before the list is reloaded.
        AppUtils.countBackupItems(
                currentPath, this.requireActivity().getApplicationContext(), true);
        // The old cursor is dropped first, so stale rows are not shown while the reload runs.
        adapter.changeCursor(null);
        this.loadingText.setVisibility(View.VISIBLE);
        this.loadingText.setText(R.string.MESG_LOADING);
        this.progressBar.setVisibility(View.VISIBLE);
        this.swipeRefresh.setRefreshing(true);
        this.reloadList("", 1);
        requireActivity().invalidateOptionsMenu();

    }


    public void handleSelectedAction(String old, String name, String copyPath, String movePath, String getErrorMessage, CheckBox checkbox, String status) {
        // While an action is pending, taps on "new" or "started" items are dropped.
        if (this.actionPending && (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started"))) {
            return;
        } else {
            // A "new" or "started" item clears the adapter mode instead of being selected.
            if (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started")) {
                this.adapter.setMode(UploadColumns.MODE_COLUMN, "");
                this.adapter.notifyDataSetChanged();
            } else {
                oldName = old;
                newName = name;
                this.copyPath = copyPath;
                this.movePath = movePath;
                errorMessage = getErrorMessage;
                optionCheckBox = checkbox;

                // isPaused is true only for the synchronous preference and path check, and is
                // cleared before selectItem runs.
                isPaused = true;
                ArrayList<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
                SharedPreferences sharedPreferences = this.appContext.getSharedPreferences("IDrivePremissionFile", 0);
                isCancelled = sharedPreferences.getBoolean("isNeverAskAgain", isCancelled);

                this.accessChecker = new FileInfoStore(
                        this.requireActivity().getApplicationContext());
                this.canUpload = this.accessChecker.existsDevicePath(this.currentPath);

                isPaused = false;
                selectItem(oldName, newName, copyPath, movePath, errorMessage, checkbox);

            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            isCreated = false;
            isFullscreen = true;
            String taskStatus = "";
            // The status comes from the current loader task. With no task it stays "", matches no
            // branch, and ends in the final else, which shows "no files" without a message.
            if (this.syncTask2 != null) {
                taskStatus = this.syncTask2.getStatus();
            }
            adapter.swapCursor(data);
            this.emptyText.setText("");
            this.loadingText.setText("");
            this.loadingText.setVisibility(View.GONE);
            this.requireActivity().getSupportFragmentManager().h0(R.id.id_detailfragment);
            this.emptyText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            // An empty result is handled only when the task reports SUCCESS and a cursor is
            // present. A null cursor with SUCCESS falls through to the status checks instead.
            if (taskStatus.equalsIgnoreCase("SUCCESS") && data != null && data.getCount() <= 0) {
                progressBar.setVisibility(View.INVISIBLE);
                this.loadingText.setVisibility(View.GONE);
                if (this.currentCategory.equalsIgnoreCase("photos")) {
                    // "Backup in progress" replaces the empty-folder text only when all three
                    // hold: a backup is running, this fragment flagged one, and the folder shown
                    // is the backup folder.
                    if (AppUtils.isBackupRunning(this.requireActivity().getApplicationContext())
                            && this.backupInProgress
                            && this.currentPath.equals(this.backupFolder)) {
                        this.emptyText.setVisibility(View.VISIBLE);
                        this.emptyText.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);

                    } else {
                        // canUpload decides where the empty message goes: emptyText when true,
                        // loadingText when false. Apps is the exception and always uses emptyText.
                        if (this.canUpload) {
                            this.emptyText.setText(R.string.no_photos);
                            this.emptyText.setVisibility(View.VISIBLE);
                        } else {
                            this.loadingText.setVisibility(View.VISIBLE);
                            this.loadingText.setText(R.string.no_files);
                        }
                    }

                } else if (this.currentCategory.equalsIgnoreCase("videos")) {

                    if (AppUtils.isBackupRunning(this.requireActivity().getApplicationContext())
                            && this.backupInProgress
                            && this.currentPath.equals(this.backupFolder)) {
                        this.emptyText.setVisibility(View.VISIBLE);
                        this.emptyText
                                .setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
                    } else {
                        if (this.canUpload) {
                            this.emptyText.setVisibility(View.VISIBLE);
                            this.emptyText.setText(R.string.NOVIDEO_TOUPLOAD);
                        } else {
                            this.loadingText.setVisibility(View.VISIBLE);
                            this.loadingText.setText(R.string.no_files);
                        }
                    }

                } else if (this.currentCategory.equalsIgnoreCase("Other Files")) {
                    if (this.canUpload) {
                        this.emptyText.setVisibility(View.VISIBLE);
                        this.emptyText.setText(R.string.no_files);
                    } else {
                        this.loadingText.setVisibility(View.VISIBLE);
                        this.loadingText.setText(R.string.no_files);
                    }

                } else if (this.currentCategory.equalsIgnoreCase("Apps")) {
                    if (this.canUpload) {
                        this.emptyText.setVisibility(View.VISIBLE);
                        this.emptyText.setText(R.string.no_apps);
                    } else {
                        this.emptyText.setText(R.string.no_files);
                        this.emptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.loadingText.setVisibility(View.VISIBLE);
                    this.loadingText.setText(R.string.no_files);
                }

                this.countView.setVisibility(View.GONE);
                // After an empty result during a load, the dialog is closed and the list is
                // reloaded once more.
                if (isLoading) {
                    this.dismissDialog(1);
                    this.reloadFileList();
                }
            } else if (taskStatus.equalsIgnoreCase("SUCCESS") && data != null && data.getCount() > 0) {
                progressBar.setVisibility(View.INVISIBLE);
                this.loadingText.setText("");
                this.loadingText.setVisibility(View.GONE);
                this.loadHomeRows();
                // The folder and file count line appears only while the bottom bar is hidden. The
                // text is folder count + label + file count + label.
                if (this.bottomBar.getVisibility() != View.VISIBLE) {
                    this.countView.setVisibility(View.VISIBLE);
                    this.countView.setText(AppUtils
                            .getFolderCount(
                                    this.requireActivity(), this.currentPath,
                                    "0", true)
                            + this.getResources().getString(R.string.folders)
                            + AppUtils
                            .getFileCount(this.requireActivity(),
                                    this.currentPath, "1", true)
                            + this.getResources().getString(R.string.files));

                } else {
                    this.countView.setVisibility(View.GONE);
                }
                if (this.restoreOnResume) {

                    // On resume after a restore, a result with fewer than 4 rows triggers one more
                    // reload before the dialog closes. The flag is cleared so this happens only
                    // once.
                    if (data.getCount() >= 4) {
                        this.dismissDialog(1);
                    } else {
                        this.reloadFileList();
                        this.dismissDialog(1);
                    }
                    this.restoreOnResume = false;
                } else {
                    this.dismissDialog(1);
                }

            } else if (taskStatus.equalsIgnoreCase("invalid username or password")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() :: " + taskStatus);
                // Each of the account-failure statuses below wipes all local data through
                // deleteAllData before showing the account message, so adding a status here has
                // that cost.
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (taskStatus.equalsIgnoreCase("INVALID PASSWORD")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() :: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

            } else if (taskStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
                // nothing is shown for an invalid server address
            } else if (taskStatus
                    .contains("ACCOUNT NOT YET CONFIGURED")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() 1:: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.accountnotyetconfigured));


            } else if (taskStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() 2:: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if (taskStatus.equalsIgnoreCase("you are trying to access a canceled account.")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() 3:: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));

            } else if (taskStatus.contains("ACCOUNT IS BLOCKED")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() 4:: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));

            } else if (taskStatus.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (taskStatus.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.showAlertMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (taskStatus.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {

                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (taskStatus.equalsIgnoreCase(getResources().getString(R.string.invalid_path))) {

                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.invalid_path_error_message));
            } else if (taskStatus.equalsIgnoreCase(AppUtils.getConnectionErrorMessage(this.appContext))) {
                // A connection error goes inline in the loading text when the list is empty. When
                // rows are already shown it becomes a short toast, so they stay visible.
                if (this.adapter != null && this.adapter.getItemCount() == 0) {
                    this.loadingText.setVisibility(View.VISIBLE);
                    this.loadingText.setText(AppUtils.getConnectionErrorMessage(this.appContext));
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    Toast.makeText(
                            this.appContext, AppUtils.getConnectionErrorMessage(this.appContext), Toast.LENGTH_SHORT).show();

                }

            } else {
                // Any status not matched above is shown to the user as-is. The only exception is
                // "", which shows just the "no files" text.
                if (!taskStatus.equals("")) {
                    AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), taskStatus);
                }
                this.emptyText.setVisibility(View.VISIBLE);
                this.emptyText.setText(R.string.no_files);
            }

            requireActivity().invalidateOptionsMenu();
            this.swipeRefresh.setRefreshing(false);
            boolean enable = false;
            // Pull-to-refresh is turned on only when layoutManager.k2() reports 0 and the first
            // child view is absent or flush with the top; in every other case it stays off after a
            // load.
            if (this.layoutManager.k2() == 0) {
                View view =  this.recyclerView.getChildAt(0);
                if (view == null || (view.getTop() == 0)) {
                    enable = true;
                }
            }
            this.swipeRefresh.setEnabled(enable);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    public void shareViaEmail(String status, String password) {
        Bundle passBundle = new Bundle();

        passBundle.putString("mimetype", "text/*");
        passBundle.putString("mail", "yes");
        passBundle.putString("share", "yes");
        passBundle.putString("sharecanview", status);
        passBundle.putString("sharepassword", password);
        this.showExportDialog(passBundle);


    }

    @Override
    public void onProgressStarted() {
        this.showDialog(2);
    }
}
