package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.browse.DedupListener;
import app.filebrowser.BackupListFragment;
import listeners.DeleteListener;
import listeners.NicknameListener;
import listeners.ShareListener;
import app.permission.PermissionUtils;
import app.permissions.PermissionGroups;
import permission2.PermissionType;
import sharing.FacebookPhoto;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.FileInfoStore;
import app.util.FileItem;
import app.util.FileListAdapter2;
import app.util.FileListCache;
import app.util.GetTokenTask;
import app.util.Md5Util;
import app.util.Refreshable;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UploadColumns;
import app.util.UrlListener;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment lists the files under currentPath, opens items, and keeps a multi-item selection
 * shown through an ActionMode. It also starts the sharing, dialog and permission flows.
 */
public class FileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>, ShareResultCallback, Refreshable, StateCallback, ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener, UpdateListener, UrlListener, BackupListFragment.ItemsListener, GetTokenTask.ResultListener, NicknameListener, DeleteListener, DedupListener {
    private static Boolean FALSE_VALUE = Boolean.FALSE;
    HashMap<String, String> selectedItems;
    DialogCallback listener;
    Context appContext;
    OfflineJobIntentService offlineJobService;
    CheckBox selectAllBox;
    private DialogFragment dialogFragment = null;
    public FileListAdapter2 adapter = null;
    private FileInfoStore dbHelper = null;
    public String currentPath = "";
    private String accountId;
    private String accountName;
    public ActionMode actionMode;
    public Boolean folderChecked;
    private Boolean anyChecked;
    private Boolean isOfflineAllowed;
    private boolean isDirty;
    public String displayPath;
    public Boolean autoLoadMore;
    private LinearLayout bottomBar;
    public LinearLayout bottomBar2;
    private Button actionButton, selectAllButton;
    private int selectedCount;
    String lastResult;
    private int selectedIndex;
    public String phoneInfo;
    public boolean isDownloadMode;
    private boolean isBusy;
    private boolean awaitingBackupPermission;
    String lastActionMessage;
    String pasteAction;
    public String deviceServerId;
    public boolean hidden;
    private boolean isPrivateAccount;
    String folderId;

    // Facebook
    private com.facebook.h_2<FacebookPhoto> facebookCallback;

    private BroadcastReceiver uploadReceiver;
    private final BroadcastReceiver accountTypeReceiver;
    private BroadcastReceiver syncUpdateReceiver;
    private String tweetBody;
    public boolean isMultiShare;
    Activity hostActivity;


    /**
     * In VIEW_MODE_LIST a tap opens the item. In any other mode it toggles the item in the
     * selection and updates the bottom bar and action mode.
     */
    private void toggleItemSelection(String fileName, String itemType, String lastModified, String thumbnail, String version, String deviceUniqueId, CheckBox box) {
        try {
            // This joins with exactly one slash. "/a/" + "b" and "/a" + "b" both give "/a/b", and
            // an empty currentPath gives "/b".
            String fullPath = currentPath.endsWith("/") ? currentPath +
                    fileName : currentPath + "/" + fileName;
            SharedPreferences prefs = AppPrefs.getPrefs();
            String dedup  = prefs.getString("dedup","no");
            boolean isBackup = prefs.getBoolean("isbackup", false);

            FALSE_VALUE = false;

            if (adapter.getViewMode() == UploadColumns.VIEW_MODE_LIST) {

                // Inside a path containing accountId, hidden is only ever set true. It is reset
                // only when the path lacks accountId. With dedup on, the name is compared to
                // current_device; otherwise accountName is matched as a substring.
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

                // itemType "0" is a folder, as the extras below show. Every branch opens it
                // through pasteIntoFolder only when the network is up, and otherwise shows the
                // no-internet toast.
                if (itemType.equals("0")) {
                    isDownloadMode = false;

                    if (!isBackup) {

                        dbHelper = new FileInfoStore(requireActivity().getApplicationContext());

                        if (dbHelper.isCurrentDevicePath(fullPath)) {
                            Fragment fragmentById = requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);

                            // A BrandingFragment is created for id_detailfragment only when that
                            // container already holds a fragment.
                            if (fragmentById != null) {
                                BrandingFragment brandingFragment = new BrandingFragment();
                                getFragmentManager().p().s(R.id.id_detailfragment, brandingFragment).i();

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
                    String hash = Md5Util.md5(currentPath + fileName + lastModified);
                    FileItem currentItem = new FileItem(fileName, currentPath,hash, "0", deviceUniqueId);
                    // indexOf gives -1 when no cached item equals this one, and that -1 is passed
                    // to the listener unchanged.
                    int index = fileItems.indexOf(currentItem);


                    listener.onDialogConfirmed(index, fileName,fullPath,lastModified, currentPath);
                }
            } else {

                folderChecked = false;
                bottomBar.setVisibility(View.VISIBLE);

                if (!adapter.selection.isSelected(fullPath)) {
                    HashMap<String, String> extras = new HashMap<>();
                    try {
                        dbHelper = new FileInfoStore(requireActivity().getApplicationContext());

                        // A path counts as a device folder when it is a known device path, or one
                        // of the fixed category names inside one. Database exceptions are
                        // swallowed and leave folderChecked false.
                        if (dbHelper.existsDevicePath(fullPath)) {
                            if (dbHelper.isCurrentDevicePath(fullPath)) {
                                anyChecked = true;
                            }

                            folderChecked = true;
                        } else {
                            if (dbHelper.existsDevicePath(currentPath)) {
                                // endsWith compares suffixes, so any name ending in one of these
                                // words matches, e.g. "OldMusic".
                                if (fullPath.endsWith("Contacts") || fullPath.endsWith("Photos") || fullPath.endsWith("Videos") || fullPath.endsWith("Calendar") || fullPath.endsWith("Call Logs") || fullPath.endsWith("Other Files") || fullPath.endsWith("SMS") || fullPath.endsWith("Apps") || fullPath.endsWith("Music")) {
                                    anyChecked = true;
                                    folderChecked = true;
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
                        // selectedCount rises only for folder additions, while every removal below
                        // lowers it.
                        selectedCount++;
                        // The map value marks the kind: "false" for a folder, "true" for a file.
                        // Entries are keyed by bare file name, not full path.
                        selectedItems.put(fileName, "false");

                        // Selecting any folder turns offline off.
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
                    // The label switches to deselect-all once every adapter item is selected.
                    if (adapter.getItemCount() == adapter.selection.getSelectedCount()) {
                        selectAllButton.setText(R.string.restore_deselect_all);
                    }
                } else {
                    try {
                        dbHelper = new FileInfoStore(requireActivity().getApplicationContext());

                        if (dbHelper.existsDevicePath(fullPath)) {
                            if (dbHelper.isCurrentDevicePath(fullPath)) {
                                // On removal anyChecked is cleared only for the current device
                                // path. The category branch below still sets it true.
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
                    adapter.selection.remove(fullPath,folderChecked);
                    // Any removal puts the label back to select-all.
                    selectAllButton.setText(R.string.restore_select_all);
                    // The guard keeps selectedCount at zero or above.
                    if (selectedCount != 0)
                        selectedCount--;

                    selectedItems.remove(fileName);
                    // Offline becomes allowed again only when no selected folder remains. An empty
                    // map also counts as allowed.
                    if (!selectedItems.containsValue("false")) {
                        isOfflineAllowed = true;
                    } else {
                        isOfflineAllowed = false;
                    }
                }


                // This re-prepares the action mode's menu for the new selection. actionMode must
                // be non-null here.
                actionMode.invalidate();

            }
        } catch (IndexOutOfBoundsException ex) {
            AppLogger.appendLog(appContext,"In myClickListener::Exception occured");
        }
    }

    /**
     * This starts selection mode with this item, or shows a dialog instead. pasteAction must be
     * non-null.
     */
    private void addItemSelection(String fileName, String itemType, String lastModified,
                                  String thumbnail, String version, String deviceUniqueId,
                                  CheckBox box, String deviceType) {

        // Nothing is selected while a copy or move is pending
        if (pasteAction.equalsIgnoreCase("copy") || pasteAction.equalsIgnoreCase("move")) {
            return;
        }
        // Nothing changes while an action mode is already active.
        if (actionMode != null) {
            return;
        }
        // With dedup on at the root, a dialog is shown instead of selecting. It uses id 38 when
        // the name equals current_device and 35 otherwise.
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
            // This is -1 when the item is not in the pending cache.
            selectedIndex = fileItems.indexOf(currentItem);
            FALSE_VALUE = false;
            folderChecked = false;
            HashMap<String, String> extras = new HashMap<>();

            try {
                dbHelper = new FileInfoStore(requireActivity().getApplicationContext());
                if (dbHelper.existsDevicePath(fullPath)) {
                    // Unlike the toggle path, anyChecked is assigned outright here, so a device
                    // path that is not the current device clears it.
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
            // folderChecked is only true after one of the branches above ran, so anyChecked and
            // isPrivateAccount are freshly set whenever they are read here. Dialog 43 is shown
            // only for a device path that is the current device. Category folders under a device,
            // and all other items, go straight into selection mode.
            if (folderChecked && anyChecked && !isPrivateAccount) {
                showShareOrResetIdDialog(43, fileName,deviceType, configType,advertisingId);
            } else {
                // actionMode was null on entry, so the invalidate below depends on
                // startSelectionMode having set it.
                startSelectionMode(false);
                box.setChecked(true);
                if (adapter.getItemCount() == adapter.selection.getSelectedCount()) {
                    selectAllButton.setText(R.string.restore_deselect_all);
                }
                actionMode.invalidate();
            }
        }
    }

    private void requestStoragePermissions(boolean isBackup, String action) {
        // This is set before any early return, so it is also true when nothing is missing and
        // checkTrustedDevice runs at once.
        awaitingBackupPermission = true;

        ArrayList<String> permissionsToRequest = new ArrayList<>();

        if (isBackup) {
            if (!PermissionUtils.hasContactsPermission(appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.instance.getPermissionsForCategories(PermissionType.CONTACTS)));
            }
            if (!PermissionUtils.hasCalendarPermission(appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.instance.getPermissionsForCategories(PermissionType.CALENDAR)));
            }
            if (!PermissionUtils.hasSmsPermission(appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.instance.getPermissionsForCategories(PermissionType.SMS)));
            }
            if (!PermissionUtils.hasCallLogPermission(appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.instance.getPermissionsForCategories(PermissionType.CALL_LOGS)));
            }

            if (!PermissionUtils.hasAllFilesPermission(appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.instance.getPermissionsForCategories(PermissionType.MANAGE_STORAGE)));
            }


            if (!permissionsToRequest.isEmpty()) {
                String[] permissions = new String[permissionsToRequest.size()];
                for (int i = 0; i < permissionsToRequest.size(); i++) {
                    permissions[i] = permissionsToRequest.get(i);
                }

                // Only one request goes out per call. While all-files access is missing, it alone
                // is requested, and the runtime permissions collected above are not asked for in
                // this call.
                if (!PermissionUtils.hasAllFilesPermission(appContext)) {
                    PermissionUtils.requestAllFilesAccess(requireActivity(), 767785);
                } else {
                     ActivityCompat.requestPermissions(requireActivity(), permissions, 767785);
                }

                return;
            }

        } else {
            // Outside backup, only all-files access is checked, and its request code differs from
            // the backup one so the two results can be told apart.
            if (!PermissionUtils.hasAllFilesPermission(hostActivity)) {
                PermissionUtils.requestAllFilesAccess(requireActivity(), 929296);
                return;
            }
        }
        // Reached only when no permission in the checked set is missing.
        checkTrustedDevice();

    }

    /**
     * requestWindowFeature has to come before setContentView, as Android requires. The transparent
     * window background leaves only the inflated layout visible.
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
     * This shows a FileDialogFragment tagged "<id>_dialog". Nothing is shown when the host is
     * finishing, this fragment is being removed, or msg is empty; msg must be non-null.
     * dialogFragment is always null again on return.
     */
    private void showDeviceDialog(int id, String msg, String serviceCmd, String extra) {
        FragmentTransaction ft = getFragmentManager().p();
        // Any fragment already under this tag is handed to the same transaction the new dialog is
        // shown with.
        final Fragment prevDialog = getFragmentManager().findFragmentByTag(id + "_dialog");
        if (prevDialog != null) {
            ft.m(prevDialog);
        }
        try {
            if (!hostActivity.isFinishing() && !isRemoving() && !msg.equals("")) {

                dialogFragment = new FileDialogFragment(this, id);
                if (!dialogFragment.isVisible()) {
                    dialogFragment.setTargetFragment(this, id);
                    Bundle args = new Bundle();
                    // The keys do not follow the parameter names: msg goes to device_name,
                    // serviceCmd to device_id, and extra to deviceType.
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
        FragmentTransaction ft = getFragmentManager().p();
        final Fragment prevDialog = getFragmentManager().findFragmentByTag(id + "_dialog");
        if (prevDialog != null) {
            ft.m(prevDialog);
        }
        try {
            // The gate checks lastActionMessage, not msg, so msg may be empty here and
            // lastActionMessage must be non-null.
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
     * This builds share text around url and opens a chooser that leaves out the listed apps.
     */
    private void shareFileSummary(Context appContext, final String url, int fileCount, boolean hasFolder, boolean hasFile) {
        try {
            String content = "";
            // For example, three mixed items give "3 " plus files_folders, and one folder gives "1
            // " plus folder_small. When neither flag is set, or fileCount is 0 or less, content
            // stays empty and the subject keeps the spaces around it.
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
            // The username is used only when both name parts are empty.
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
            Intent chooser = Intent.createChooser(textIntent, appContext.getResources().getText(R.string.share_with));
            // EXTRA_EXCLUDE_COMPONENTS takes a Parcelable array of ComponentName, hence the
            // conversion.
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
     * This adds an OtpDialogFragment under the shared "dialog" tag. An existing dialogFragment is
     * reused as is, so id only applies when the field is null or a fresh instance is built below.
     */
    private void showSelectionDialog(int id) {
        try {
            Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialogFragment == null) {
                dialogFragment = new OtpDialogFragment(id);
            }

            FragmentTransaction ft2;
            // When an OtpDialogFragment already holds the tag, the current instance is added again
            // if the condition below holds. Otherwise a new one with this id replaces the field.
            if (prev != null && prev instanceof OtpDialogFragment) {
                if (dialogFragment.e0() != null && dialogFragment.e0().isShowing()) {
                    requireActivity().getSupportFragmentManager().p().r(dialogFragment).i();
                    ft2 = requireActivity().getSupportFragmentManager().p();
                    ft2.add(dialogFragment, "dialog");
                } else {
                    dialogFragment = new OtpDialogFragment(id);
                    ft2 = requireActivity().getSupportFragmentManager().p();
                    ft2.add(dialogFragment, "dialog");
                }

            } else {
                ft2 = requireActivity().getSupportFragmentManager().p();
                ft2.add(dialogFragment, "dialog");
            }
            ft2.i();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
