package app.filebrowser;

import app.adapters.FileListAdapter;
import arrays.ArrayUtils;
import app.cursor.FileListLoader;
import app.offline.OfflineStore;
import app.permission.PermissionUtils;
import app.permissions.PermissionGroups;
import permission2.PermissionType;
import share.ShareListener;
import sharing.ShareDialogHelper;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.FileItem;
import app.util.FileListCache;
import app.util.GetTokenTask;
import app.util.Md5Util;
import app.util.PushNotifier;
import app.util.RenameTask;
import app.util.Refreshable;
import util.ShareResultTask;
import app.util.StateCallback;
import app.util.SyncFileInfoDao;
import app.util.TargetListener;
import app.util.UpdateListener;
import app.util.UrlListener;
import websocket2.WebSocketManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;
import java.util.ArrayList;
import java.util.HashMap;

public class SyncFileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, TargetListener,
        UpdateListener, UrlListener, ShareListener, GetTokenTask.ResultListener, TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener,
        TwitterAuthDialog.TwitterLoginListener, Refreshable, StateCallback, BackupListFragment.ItemsListener, ShareResultTask.Callback, ListFragment.OptionsListener {

    /**
     * Static, so one value is shared by every instance of this fragment.
     */
    private static Boolean DEFAULT_SYNC_FLAG = false;
    private com.facebook.f_2 facebookSession = null;
    private ShareDialogHelper facebookAdsHelper = null;
    public ImageView dummyView = null;
    public FileListAdapter adapter = null;
    public String currentPath = "";
    public TextView loadingText = null;
    public TextView emptyText = null;
    CheckBox optionCheckBox;
    boolean hasMoreItems = false;
    public FileListLoader syncTask2 = null;
    private String lastQuery = "";
    private RenameTask dialogHelper = null;
    private boolean allSelected2 = true;
    private boolean isLoading = false;
    public String pendingQuery = "";
    public boolean isFullscreen = false;
    public LinearLayout bottomBar = null;
    private Button selectAllButton = null;
    private TextView statusText;
    private ImageView emptyIcon = null;
    private int viewMode = 0;
    private int folderId = 0;
    public String breadcrumbPath = "";
    public boolean canUpload = false;
    public boolean isDeviceFolder = false;
    ActionListener actionListener;
    OfflineStore itemSorter = new OfflineStore();
    private SyncFileUploadJobIntentService uploadService = null;
    private String[] requiredPermissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.MANAGE_STORAGE);
    private boolean isCancelled;
    private Dialog progressDialog;
    public boolean isDialogShowing;
    private boolean isLoadingSelection;
    private boolean isPaused;
    private boolean isPaused2;
    String oldName, newName, copyPath, movePath, errorMessage;
    private String actionType;

    boolean hasLoaded;

    Activity hostActivity;
    Intent intent;
    Context appContext;

    private boolean isInitialized;
    private androidx.appcompat.app.a_2 actionBar;
    public SwipeRefreshLayout swipeRefresh;
    OfflineJobIntentService offlineService;
    ScrollListener scrollListener;
    public boolean refreshPending;
    public boolean selectionMode;
    private boolean isCreated;
    String pendingFileName;

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // actionType must be set before the menu is prepared, because equalsIgnoreCase is called
        // on it directly.
        if (actionType.equalsIgnoreCase("copy") || actionType.equalsIgnoreCase("move")) {
            menu.findItem(R.id.menu_edit).setVisible(false);
            menu.findItem(R.id.menu_search).setVisible(false);
            menu.findItem(R.id.menu_createFolder).setVisible(false);
            menu.findItem(R.id.menu_sort).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(false);
            menu.findItem(R.id.menu_home).setVisible(false);
            menu.findItem(R.id.menu_thumb).setVisible(false);
            menu.findItem(R.id.menu_upload).setVisible(false);
            // Comes after the hide above, so create-folder ends up visible in copy and move mode.
            menu.findItem(R.id.menu_createFolder).setVisible(true);
            menu.findItem(R.id.menu_settings).setVisible(false);
            menu.findItem(R.id.menu_show_full_filename).setVisible(false);
            menu.findItem(R.id.menu_new_file).setVisible(false);
        } else {
            // Any exception, such as a missing menu item, is only printed. Items set before the
            // failure keep their new state.
            try {
                if (hasSelection()) {
                    menu.findItem(R.id.menu_edit).setVisible(true);
                    menu.findItem(R.id.menu_search).setVisible(true);
                    menu.findItem(R.id.menu_createFolder).setVisible(true);
                    menu.findItem(R.id.menu_sort).setVisible(true);
                    menu.findItem(R.id.menu_show_full_filename).setVisible(true);
                    menu.findItem(R.id.menu_refresh).setVisible(true);
                    menu.findItem(R.id.menu_home).setVisible(true);
                    if (hasSyncPermission(currentPath)) {
                        menu.findItem(R.id.menu_thumb).setVisible(true);
                    } else {
                        menu.findItem(R.id.menu_thumb).setVisible(false);
                    }
                    if (canUpload || isDeviceFolder) {
                        menu.findItem(R.id.menu_upload).setVisible(false);
                        menu.findItem(R.id.menu_createFolder).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_upload).setVisible(true);
                        menu.findItem(R.id.menu_createFolder).setVisible(true);
                        menu.findItem(R.id.menu_new_file).setVisible(true);
                    }
                } else {
                    menu.findItem(R.id.menu_edit).setVisible(false);
                    menu.findItem(R.id.menu_sort).setVisible(false);
                    menu.findItem(R.id.menu_show_full_filename).setVisible(false);
                    menu.findItem(R.id.menu_thumb).setVisible(false);
                    if (getLoadInProgress()) {
                        menu.findItem(R.id.menu_createFolder).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_createFolder).setVisible(true);
                        menu.findItem(R.id.menu_new_file).setVisible(true);
                    }
                    menu.findItem(R.id.menu_upload).setVisible(false);
                    // Create-folder is hidden here whatever the load state was above. Its final
                    // state is decided by the branch below, which shows it again only when not
                    // loading and neither canUpload nor isDeviceFolder is set.
                    menu.findItem(R.id.menu_createFolder).setVisible(false);
                    menu.findItem(R.id.menu_search).setVisible(false);

                    //But enable refresh
                    menu.findItem(R.id.menu_refresh).setVisible(true);
                    // New-file is not touched in this branch, so it keeps whatever the load check
                    // above gave it.
                    if (getLoadInProgress()) {
                        menu.findItem(R.id.menu_refresh).setVisible(false);
                        menu.findItem(R.id.menu_upload).setVisible(false);
                        menu.findItem(R.id.menu_createFolder).setVisible(false);
                        menu.findItem(R.id.menu_settings).setVisible(false);
                        menu.findItem(R.id.menu_home).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_refresh).setVisible(true);
                        menu.findItem(R.id.menu_home).setVisible(true);
                        if (canUpload || isDeviceFolder) {
                            menu.findItem(R.id.menu_upload).setVisible(false);
                            menu.findItem(R.id.menu_createFolder).setVisible(false);
                        } else {
                            menu.findItem(R.id.menu_upload).setVisible(true);
                            menu.findItem(R.id.menu_createFolder).setVisible(true);
                            menu.findItem(R.id.menu_new_file).setVisible(true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // All-files access request
        if (requestCode == 766878) {
            // For this request code only restoreSelected or the denial dialog runs. None of the
            // pending flags below are checked.
            if (PermissionUtils.hasAllFilesPermission(appContext)) {
                restoreSelected();
            } else {
                PermissionUtils.showPermissionDeniedDialog(requireActivity(), 1, true);
            }
        } else {
            SharedPreferences.Editor sharedPreferences = appContext.getSharedPreferences("IDrivePremissionFile", 0).edit();
            // progressDialog is reused as the holder for the open-settings layout, so it must
            // exist before any permission result arrives.
            progressDialog.setContentView(R.layout.permission_open_settings_dialog);
            TextView txtTitle = progressDialog.findViewById(R.id.textView);
            ArrayList<String> totalPermissions = new ArrayList<>();
            for (int i = 0; i < requiredPermissions.length; i++) {
                totalPermissions.add(requiredPermissions[i]);
            }
            ArrayList<String> permissionsRequested = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                permissionsRequested.add(permissions[i]);
            }
            ArrayList<String> permissionsUnknown = new ArrayList<>();
            // Start from every required permission, drop those in this request, then add back the
            // ones this request granted. For example, with required {A, B}, a request for {A} and
            // A denied, this leaves {B}, so only A can count as never-ask below.
            totalPermissions.removeAll(permissionsRequested);
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                    totalPermissions.add(permissions[i]);
                }
            }
            ArrayList<String> neverAskPermissions = new ArrayList<>();

            for (int i = 0; i < requiredPermissions.length; i++) {
                boolean showRationale = shouldShowRequestPermissionRationale(requiredPermissions[i]);
                // Overwritten on every pass, so after the loop it holds the rationale flag of the
                // last required permission only.
                isCancelled = showRationale;
                // A required permission counts as never-ask when no rationale would be shown and
                // it is not in the set built above.
                if (!showRationale && !totalPermissions.contains(requiredPermissions[i])) {
                    neverAskPermissions.add(requiredPermissions[i]);
                }
            }
            if (neverAskPermissions.size() > 0) {
                ArrayList<String> names = new ArrayList<>();
                // Only "Storage" is ever listed, and only while all-files access is missing. With
                // that access granted the title ends with the rationale text and an empty list.
                if (!PermissionUtils.hasAllFilesPermission(appContext)) {
                    if (!names.contains("Storage")) {
                        names.add("Storage");
                    }
                }

                // ArrayList.toString gives "[a, b]"; stripping the brackets leaves "a, b".
                String list = names.toString().replace("[", "").replace("]", "");
                txtTitle.setText(getResources().getString(R.string.permission_deny_rationale) + " " + list);

                Button openSettings = progressDialog.findViewById(R.id.button);
                openSettings.setText(R.string.open_settings);
                openSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        progressDialog.dismiss();
                        AppUtils.openAppSettings(hostActivity);

                    }
                });
                progressDialog.show();
            }
            // Runs whether or not the settings dialog was shown. Only the first pending flag in
            // this chain is handled, and that flag is cleared. The cast requires the host to be a
            // SyncFileListActivity.
            if (isDialogShowing) {
                Cursor c = adapter.getCursor();
                // Every value is an empty string, so only the key set matters to addCursorFiles.
                // Keys 8 and 9 are added only with all-files access.
                HashMap<Integer, String> nativeFolders = new HashMap<>();
                if (PermissionUtils.hasAllFilesPermission(appContext)) {
                    nativeFolders.put(1, "");
                    nativeFolders.put(2, "");
                    nativeFolders.put(7, "");
                    nativeFolders.put(8, "");
                    nativeFolders.put(9, "");
                } else {

                    if (PermissionUtils.hasPhotosPermission(appContext)) {
                        nativeFolders.put(1, "");
                    }
                    if (PermissionUtils.hasVideosPermission(appContext)) {
                        nativeFolders.put(2, "");
                    }
                    if (PermissionUtils.hasMusicPermission(appContext)) {
                        nativeFolders.put(7, "");
                    }
                }

                if (PermissionUtils.hasContactsPermission(appContext)) {
                    nativeFolders.put(0, "");
                }
                if (PermissionUtils.hasCalendarPermission(appContext)) {
                    nativeFolders.put(4, "");
                }
                if (PermissionUtils.hasCallLogPermission(appContext)) {
                    nativeFolders.put(6, "");
                }
                if (PermissionUtils.hasSmsPermission(appContext)) {
                    nativeFolders.put(5, "");
                }
                isDialogShowing = false;
                addCursorFiles(c, nativeFolders);
            } else if (isLoadingSelection) {
                // An empty grantResults is not treated as a denial, so the pending action still
                // runs. The flag is cleared on both paths.
                if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    isLoadingSelection = false;
                    return;
                } else {
                    isLoadingSelection = false;
                    toggleItemSelection(oldName, newName, copyPath, movePath, errorMessage, optionCheckBox);
                }
            } else if (isPaused) {
                if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    isPaused = false;
                    return;
                } else {
                    isPaused = false;
                    selectItem(oldName, newName, copyPath, movePath, errorMessage, optionCheckBox);
                }

            } else if (((SyncFileListActivity) hostActivity).waitingForStorage) {
                if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    ((SyncFileListActivity) hostActivity).waitingForStorage = false;
                    return;
                } else {
                    ((SyncFileListActivity) hostActivity).waitingForStorage = false;
                    ((SyncFileListActivity) hostActivity).retryPendingDownload();
                }
            } else if (isPaused2) {
                if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    isPaused2 = false;
                    return;
                } else {
                    isPaused2 = false;
                    restoreSelected();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        dummyView.setVisibility(View.GONE);

        if (AppUtils.getSyncUploadFileCount(appContext) == 0) {
            SharedPreferences.Editor sharedPreferences = AppPrefs.getPreferences().edit();
            sharedPreferences.putInt("sync_upload_filecount", 0);
            sharedPreferences.apply();

        }
        // hasLoaded suppresses exactly one reload. It is cleared here, so the next resume reloads
        // again.
        if (!hasLoaded) {
            // The second argument is 1 when the static flag is set or when the app is neither in
            // the foreground nor online, and 0 otherwise. No reload happens until a loader exists.
            if (syncTask2 != null && DEFAULT_SYNC_FLAG) {
                emptyText.setVisibility(View.GONE);

                AppUtils.countBackupItems(currentPath, requireActivity().getApplicationContext(), true);

                reloadList("", 1);
            } else if (syncTask2 != null) {
                if (IDriveApplication.isForeground || AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                    reloadList("", 0);
                } else {
                    reloadList("", 1);
                }
            }
        } else {
            hasLoaded = false;
        }
        onNoUploadService();

        if (AppUtils.getPendingCount(hostActivity, "1") > 0) {
            bottomBar.setVisibility(View.VISIBLE);

            int total = AppUtils.getTotalFilesCountDownload(appContext);
            int downloadCountFromPref = AppUtils.getDownloadedFilesCount(appContext);
            // A count of 0 is shown as 1, so the first file reads as file 1 of total. For example,
            // 0 downloaded of 5 shows 1 of 5.
            int value = downloadCountFromPref == 0 ? 1 : downloadCountFromPref;
            // With no known total the generic restoring message is shown instead of a count. The
            // bar is only ever shown here, never hidden.
            if (total == 0) {
                statusText.setText(getResources().getString(R.string.MESG_RESTORING));
            } else {
                statusText.setText(getResources().getString(R.string.restoring_file) + value + getResources().getString(R.string.of) + total + getResources().getString(R.string.dots));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAuthUrlReady(String twitterUrl) {
        dismissDialog(13);
        Bundle infoBundle = new Bundle();
        // showTwitterAuth reads the address under the key "url".
        infoBundle.putString("url", twitterUrl);
        showTwitterAuth(infoBundle);
    }

    public String buildSyncQuery(String path) {
        // The LEFT JOIN keeps files that have no download row; downloadfilestatus is then null.
        // There is no WHERE clause; onCreateLoader passes the folder filter separately.
        return "SELECT syncfileinfo._id," + "downloadinfo.downloadfilestatus," + "syncfileinfo.filename," +
                "syncfileinfo.contentlength," + "syncfileinfo.lastmodifieddate," + "syncfileinfo.filetype," +
                "syncfileinfo.hasthumbnail," + "syncfileinfo.version," + "syncfileinfo.referencefolder," +
                "syncfileinfo.devicetype," + "syncfileinfo.version," + "syncfileinfo.isdevice," + "syncfileinfo.isshortcut," +
                "syncfileinfo.uploadstatus" + "," + "syncfileinfo.filesrcpath" +
                " FROM syncfileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = syncfileinfo.referencefolder " +
                "AND downloadinfo.filename = syncfileinfo.filename";
    }

    void loadOfflineItems() {
        SyncFileInfoDao d = new SyncFileInfoDao(requireActivity().getApplicationContext());
        Cursor c = d.queryThumbnailsByCaptureDate(currentPath);
        // The cache is cleared before it is rebuilt, so an empty or null cursor leaves no offline
        // items.
        FileListCache.setOfflineItems(null);
        if (c != null && c.getCount() > 0) {
            int nameIndex, lastModifiedIndex, captureDateIndex;
            c.moveToFirst();
            do {
                nameIndex = c.getColumnIndex("filename");
                lastModifiedIndex = c.getColumnIndex("lastmodifieddate");
                String name = c.getString(nameIndex);
                String lastModified = c.getString(lastModifiedIndex);
                // The id is the MD5 of path, name and modified date joined without separators. For
                // example, "/a", "b.jpg" and "123" hash "/ab.jpg123", so a change to any of the
                // three gives a new id.
                String idPath = Md5Util.md5(currentPath + name + lastModified);

                captureDateIndex = c.getColumnIndex("capturedate");
                String captureValue = c.getString(captureDateIndex);
                FileItem fItem = new FileItem(name, currentPath, idPath, "1", captureValue, "");
                FileListCache.getOfflineItems().add(fItem);

            } while (c.moveToNext());
        }
        // The cursor is closed whether or not it had rows.
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public void onFinish() {
        dismissDialog(2);
        // dialogHelper and its result must be non-null here; the result is compared directly.
        String dialogResult = dialogHelper.getResult();
        if (dialogResult.equalsIgnoreCase("SUCCESS")) {
            // Without a stored web socket server name the change goes out as a push notification,
            // and otherwise as a web socket event.
            if (AppPrefs.getPreferences().getString("syncWebSocketServerName", "").isEmpty()) {
                PushNotifier pNotifier = new PushNotifier(requireActivity().getApplicationContext());
                String info[] = {"", "1006"};
                pNotifier.sendNotification(info);
            } else {
                WebSocketManager.INSTANCE.getController().sendEvent(1006);
            }

            // Local records are renamed before the reload so the refreshed list shows the new
            // name.
            AppUtils.moveFolder(requireActivity().getApplicationContext(), currentPath, dialogHelper.getItemName(), dialogHelper.getNewName());

            AppUtils.updateFileVersionRecord(requireActivity().getApplicationContext(), dialogHelper.getNewName(), dialogHelper.getItemName(), currentPath, dialogHelper.getNewPath(), true);

            OfflineStore.updateFileName(requireActivity().getApplicationContext(), dialogHelper.getNewName(), dialogHelper.getItemName(), currentPath, dialogHelper.getNewPath(), "1");

            OfflineStore.renameTempFile(requireActivity().getApplicationContext(), currentPath, dialogHelper.getItemName(), dialogHelper.getNewName(), "1");

            reloadList("", 0);

            // On tablet layouts the detail pane is pointed at the renamed item, and on phones it
            // is told the item is gone.
            if (AppUtils.isTabletLayoutFromWrapper(requireActivity())) {
                actionListener.onItemChosen(folderId, "sync", dialogHelper.getNewName());
            } else {
                actionListener.onItemRemoved(folderId, "sync");
            }
            Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_RENAME_FOLDER, Toast.LENGTH_SHORT).show();
        } else if (dialogResult.equals("")) {
            Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_RENAME, Toast.LENGTH_SHORT).show();
        } else if (dialogResult.toLowerCase().contains("invalid username or password") || dialogResult.equalsIgnoreCase("INVALID PASSWORD")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskRenameCompleted() :: " + dialogResult);
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (dialogResult.indexOf("INVALID SERVER ADDRESS") != -1) {
            startSyncLogin();

            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        } else if (dialogResult.contains("ACCOUNT NOT YET CONFIGURED")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskRenameCompleted() 1:: " + dialogResult);
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (dialogResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskRenameCompleted() 2:: " + dialogResult);
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (dialogResult.contains("ACCOUNT IS BLOCKED")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskRenameCompleted() 3:: " + dialogResult);
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
        } else if (dialogResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskRenameCompleted() 4:: " + dialogResult);
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (dialogResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (dialogResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (dialogResult.equalsIgnoreCase(getResources().getString(R.string.invalid_path))) {
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.invalid_path_error_message));
        } else {
            // Any unrecognised result is shown to the user as is.
            Toast.makeText(requireActivity().getApplicationContext(), dialogResult, Toast.LENGTH_SHORT).show();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Defaults to an empty string when the preference is absent.
        pendingQuery = AppPrefs.getPreferences().getString("syncEnabled", "");

        // Pull-to-refresh is disabled and the spinner is shown for as long as this loader is
        // loading.
        swipeRefresh.setEnabled(false);

        swipeRefresh.setRefreshing(true);

        SyncFileInfoDao d = new SyncFileInfoDao(requireActivity().getApplicationContext());

        isCreated = true;

        lastQuery = buildSyncQuery(currentPath);
        // sqlEscapeString quotes the path as an SQL literal and doubles embedded single quotes, so
        // O'Brien becomes 'O''Brien'.
        String where = "syncfileinfo.referencefolder" + "=" + DatabaseUtils.sqlEscapeString(currentPath);
        String order = getCurrentSortOrder();
        // Kept in syncTask2, which onResume checks before it reloads.
        syncTask2 = new FileListLoader(requireActivity().getApplicationContext(), d, lastQuery, null, currentPath, id, where, order);
        androidx.core.app.b_2.q(requireActivity());
        return syncTask2;
    }
}
