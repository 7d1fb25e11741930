package app.filebrowser;

import app.adapters.FileListAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.util.IDriveApplication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import account.ShareEmailTask;
import app.offline.OfflineStore;
import app.permission.PermissionUtils;
import app.permissions.PermissionGroups;
import permission2.PermissionType;
import sharing.ShareListener;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;

import app.util.AppLogger;
import utils.AppPrefs;
import utils.AppUtils;
import app.util.FileInfoStore;
import app.util.FileItem;
import app.util.FileListCache;
import app.util.GetTokenTask;
import app.util.HttpUtils;
import app.util.Md5Util;
import app.util.Refreshable;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UploadColumns;
import app.util.UploadRecordStore;
import app.util.UrlListener;

/**
 * Fragment responsible for displaying sync file list
 *
 */
public class SyncFileListFragment extends Fragment implements SwipeRefreshLayout.j_2, LoaderManager.LoaderCallbacks<Cursor>,
        Refreshable, ShareResultCallback, StateCallback, ShareListener, GetTokenTask.Callback, TweetTask.Listener,
        TwitterAuthDialog.Listener, TwitterAuthTask.Listener, UpdateListener, UrlListener, FileListFragment.ItemListener,
        ShareTargetFragment.Listener, FileGridFragment.ItemListener {
    private static final int PERMISSION_RESTORE_REQUEST_CODE = 766878;
    /**
     * Static, so the value is shared by every instance of this fragment. Both selection paths
     * reset it to false.
     */
    private static Boolean DEFAULT_SYNC_FLAG = Boolean.FALSE;
    private final BroadcastReceiver networkReceiver;
    private com.facebook.f_2 facebookSession = null;
    private t3.a_2 facebookAdsHelper = null;
    SyncFileAdapter adapter2;
    private View rootView = null;
    public ImageView dummyView = null;
    public FileListAdapter adapter = null;
    private FileInfoStore accessChecker = null;
    public String currentPath = "";
    public String currentFolder = "";
    public boolean isActive;
    public ActionMode.Callback actionModeCallback;
    public ActionMode actionMode = null;
    public boolean allSelected = false;
    private boolean canShare = false;
    private boolean allSelected2 = true;
    private boolean isLoading = false;
    public String deviceId = "";
    public LinearLayout bottomBar = null;
    private Button restoreButton = null;
    private Button selectAllButton = null;
    private int selectedFolderCount = 0;
    private int selectedIndex = 0;
    public String breadcrumbPath = "";
    public boolean hasSelection = false;
    public boolean canUpload = false;
    public boolean isDeviceFolder = false;
    OfflineStore itemSorter = new OfflineStore();
    private boolean isConnected = false;
    private boolean hasLoaded = false;
    LinearLayoutManager layoutManager = null;
    boolean isCreated;
    private boolean isPaused2;
    private String[] requiredPermissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.MANAGE_STORAGE);
    private String actionType;
    ActionListener actionListener;
    private boolean adapterUpdated;
    private TextView statusText;
    private ShareEmailTask listAdapter;
    HashMap<String, String> attributes;
    private androidx.appcompat.app.a_2 actionBar;
    ShareMethod accountInfo;
    Context appContext;
    ShareLinkTask fileTask;
    OfflineJobIntentService offlineService;
    private AlertDialog alertDialog;



    /**
     * Runs over each pending selected path. It queues an offline download when registerFile
     * returns true, and loads a thumbnail into dummyView when the record says one exists.
     */
    private void loadThumbnails()  {
        String thumburl = "";
        for (String item : adapter.selection.getPendingItems()) {
            // Each pending item must contain a '/'. "/a.txt" yields the name "a.txt" and an empty
            // parent, which becomes "/"; "docs/a.txt" yields the parent "docs".
            int idx = item.lastIndexOf("/");
            String currname = item.substring(idx+1);
            String currpath = item.substring(0, idx);
            if (currpath.equalsIgnoreCase("")) {
                currpath = "/";
            }
            HashMap<String,String> filerecord = AppUtils.loadFileRecord(currname, currpath, requireActivity().getApplicationContext(), "1");
            String down_location = AppUtils.loadStringValue(currname, currpath, requireActivity().getApplicationContext(), "1");
            boolean doQueue = itemSorter.registerFile(requireActivity().getApplicationContext(), filerecord, down_location, "1");
            if (doQueue)
                offlineService.queueDownload(requireActivity().getApplicationContext(), currpath, currname, true, "");
            // The record must hold a "hasthumbnail" entry; only "Y" (any case) triggers a
            // thumbnail load.
            if (filerecord.get("hasthumbnail").equalsIgnoreCase("Y")) {
                SyncFileListActivity gActivityCurr = (SyncFileListActivity)requireActivity();
                thumburl = getThumbnailUrl(currname, currpath, filerecord.get("lastmodifieddate"));
                // The anonymous Runnable can only capture an effectively final local, and thumburl
                // is reassigned on every pass through the loop.
                final String _thumbFilePath = thumburl;
                if(requireActivity() != null)
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.loadThumbnail(appContext.getApplicationContext(), dummyView, _thumbFilePath);
                        }
                    });

            }
        }
    }

    /**
     * Looks up the fragment tagged "dialog". Any exception is swallowed, including the case where
     * no such fragment exists, so calling this with nothing shown does nothing.
     */
    private void dismissDialog() {
        try {
            DialogFragment dFrag2 = (DialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if ((dFrag2.e0() != null) && (dFrag2.e0().isShowing())) {
                dFrag2.c0();
            }
        } catch(Exception ex) {
            // Do Nothing
        }
    }

    /**
     * Handles a tap on a row. In browse mode a folder (ndeType "0") is opened and a file is handed
     * to actionListener. In any other mode the tap toggles the item in the selection.
     */
    private void toggleItemSelection(String name, String ndeType, String filemodifieddate, String thumb, String fileversion_, CheckBox cb) {
        try {
            // Joins with exactly one slash: "/a" and "b" give "/a/b", while "/" and "b" give "/b".
            String currentpath = (currentPath.endsWith("/")) ? currentPath+name : currentPath+"/"+name;
            SharedPreferences pref = AppPrefs.getPreferences();
            boolean isbackup = pref.getBoolean("isbackup", false);
            DEFAULT_SYNC_FLAG = false;
            if (adapter.getListMode() == UploadColumns.BROWSE_MODE.intValue()) {
                if (ndeType.equals("0")) {
                    hasSelection = false;
                    if(!isbackup) {
                        accessChecker = new FileInfoStore(requireActivity().getApplicationContext());
                        // All three branches open the folder only when the network is connected
                        // and otherwise show a toast. This branch also replaces the detail pane
                        // with a BrandingFragment, but only when a detail pane already exists.
                        if (accessChecker.isCurrentDevicePath(currentpath)) {
                            if (requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
                                BrandingFragment detailFragment = new BrandingFragment();
                                this.getFragmentManager().p().s(R.id.id_detailfragment, detailFragment).i();
                            }
                            if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                                openFolder(name, currentpath);
                            } else {
                                Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                                openFolder(name, currentpath);
                            } else {
                                Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                            openFolder(name, currentpath);
                        } else {
                            Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    String extensionName = name.substring(name.lastIndexOf(".") + 1);
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionName);
                    // Find index of the item
                    int idx = 0;
                    ArrayList<FileItem> currList = FileListCache.getOfflineItems();
                    // The key is the MD5 of parent path, name and modified date joined with no
                    // separator. idx is -1 when no cached item equals this probe record.
                    String filekey = Md5Util.md5(currentPath+name+filemodifieddate);
                    FileItem filerecord = new FileItem(name, currentPath,filekey, "1", "");
                    idx = currList.indexOf(filerecord);
                    // Launch the file
                    actionListener.onItemsAction(idx, name, currentpath, filemodifieddate, currentPath);
                }
            } else {
                allSelected = false;
                if (!adapter.selection.isSelected(currentpath)) {
                    final HashMap<String, String> currItem = new HashMap<String, String>();
                    try  {
                        accessChecker = new FileInfoStore(requireActivity().getApplicationContext());
                        if(accessChecker.existsDevicePath(currentpath)) {
                            if(accessChecker.isCurrentDevicePath(currentpath)) {
                                canShare = true;
                            }
                            allSelected = true;
                        } else if (accessChecker.existsDevicePath(currentPath)) {
                            // A direct child of a device folder counts as whole-category content
                            // only when its name ends with one of these category labels. Such a
                            // child marks the selection as shareable and allSelected.
                            if(currentpath.endsWith("Contacts") || currentpath.endsWith("Photos") || currentpath.endsWith("Videos") || currentpath.endsWith("Calendar") || currentpath.endsWith("Call Logs") || currentpath.endsWith("Other Files") || currentpath.endsWith("SMS") || currentpath.endsWith("Apps") || currentpath.endsWith("Music")) {
                                canShare = true;
                                allSelected = true;
                            }
                        }
                    } catch(Exception ex) {
                        //exception in file path
                    }
                    if (ndeType.equals("0")) {
                        currItem.put("filetype", "folder");
                        currItem.put("filethumb", thumb);
                        currItem.put("filename", name);
                        currItem.put("fileversion", fileversion_);
                        // attributes maps a name to "false" for folders and "true" for files.
                        // allSelected2 stays true only while no folder is selected, and is
                        // recomputed from attributes on removal.
                        adapter.selection.addSelectedItem(currentpath, currItem, allSelected);
                        selectedFolderCount++;
                        attributes.put(name, "false");
                        if(allSelected2)
                            allSelected2 = false;
                    } else {
                        currItem.put("filetype", "file");
                        currItem.put("filethumb", thumb);
                        currItem.put("filename", name);
                        currItem.put("fileversion", fileversion_);
                        adapter.selection.addSelectedItem(currentpath, currItem, allSelected);
                        attributes.put(name, "true");
                    }
                    cb.setChecked(true);
                    // The label flips to "deselect all" only when every visible item is selected.
                    if (adapter.getItemCount() == adapter.selection.getSelectedCount())
                        selectAllButton.setText(R.string.restore_deselect_all);
                } else {
                    try  {
                        accessChecker = new FileInfoStore(requireActivity().getApplicationContext());
                        if(accessChecker.existsDevicePath(currentpath)) {
                            if(accessChecker.isCurrentDevicePath(currentpath)) {
                                canShare = false;
                            }
                            allSelected = true;
                        } else if (accessChecker.existsDevicePath(currentPath)) {
                            if(currentpath.endsWith("Contacts") || currentpath.endsWith("Photos") || currentpath.endsWith("Videos") || currentpath.endsWith("Calendar") || currentpath.endsWith("Call Logs") || currentpath.endsWith("Other Files") || currentpath.endsWith("SMS") || currentpath.endsWith("Apps") || currentpath.endsWith("Music")) {
                                canShare = true;
                                allSelected = true;
                            }
                        }
                    } catch(Exception ex) {
                    }
                    cb.setChecked(false);
                    adapter.selection.removeSelectedItem(currentpath, allSelected);
                    selectAllButton.setText(R.string.restore_select_all);
                    // Guarded so the folder count never goes below zero, even if a deselect
                    // happens without a matching increment.
                    if(selectedFolderCount!=0)
                        selectedFolderCount--;
                    attributes.remove(name);
                    if(attributes.containsValue("false"))
                        allSelected2 = false;
                    else
                        allSelected2 = true;
                }
                // Refreshes the action-mode menu so it reflects the new selection. actionMode must
                // be non-null whenever the list is not in browse mode.
                actionMode.invalidate();
            }
        } catch (IndexOutOfBoundsException ex) {
            AppLogger.appendLog(appContext, "In myClickListener::Exception occured");
        }
    }

    /**
     * Long-press entry into selection mode. It is ignored during a copy or move, and also when an
     * action mode is already running. actionType must be non-null here.
     */
    private void selectItem(String name, String ndeType, String filemodifieddate, String thumb, String fileversion_, CheckBox cb) {
        if(actionType.equalsIgnoreCase("copy") || actionType.equalsIgnoreCase("move"))
            return;
        if(actionMode != null)
            return;
        // Must run before the invalidate at the end, which needs actionMode to be set.
        startSelectionMode(false);
        String currentpath = (currentPath.endsWith("/")) ? currentPath+name : currentPath+"/"+name;
        // Find index of the item
        int idx = 0;
        ArrayList<FileItem> currList = FileListCache.getOfflineItems();
        String filekey = Md5Util.md5(currentPath+name+filemodifieddate);
        FileItem filerecord = new FileItem(name, currentPath,filekey, "1", "");
        idx = currList.indexOf(filerecord);
        // Remembers the item's position in the offline cache; this is -1 when it is not found
        // there.
        selectedIndex = idx;
        DEFAULT_SYNC_FLAG = false;
        allSelected = false;
        final HashMap<String, String> currItem = new HashMap<String, String>();
        try  {
            accessChecker = new FileInfoStore(requireActivity().getApplicationContext());
            if(accessChecker.existsDevicePath(currentpath)) {
                if(accessChecker.isCurrentDevicePath(currentpath)) {
                    canShare = true;
                }
                allSelected = true;
            } else if (accessChecker.existsDevicePath(currentPath)) {
                if(currentpath.endsWith("Contacts") || currentpath.endsWith("Photos") || currentpath.endsWith("Videos") || currentpath.endsWith("Calendar") || currentpath.endsWith("Call Logs") || currentpath.endsWith("Other Files") || currentpath.endsWith("SMS") || currentpath.endsWith("Apps") || currentpath.endsWith("Music")) {
                    canShare = true;
                    allSelected = true;
                }
            }
        } catch(Exception ex) {
            //exception in file path
        }
        if (ndeType.equals("0")) {
            currItem.put("filetype", "folder");
            currItem.put("filethumb", thumb);
            currItem.put("filename", name);
            currItem.put("fileversion", fileversion_);
            adapter.selection.addSelectedItem(currentpath, currItem, allSelected);
            selectedFolderCount++;
            attributes.put(name, "false");
            if(allSelected2)
                allSelected2 = false;
        } else {
            currItem.put("filetype", "file");
            currItem.put("filethumb", thumb);
            currItem.put("filename", name);
            currItem.put("fileversion", fileversion_);
            adapter.selection.addSelectedItem(currentpath, currItem, allSelected);
            attributes.put(name, "true");
        }
        cb.setChecked(true);
        if (adapter.getItemCount() == adapter.selection.getSelectedCount())
            selectAllButton.setText(R.string.restore_deselect_all);
        actionMode.invalidate();
    }

    /**
     * Only deletes the upload record that matches this path and name. Failures are printed and
     * swallowed.
     */
    private void openFileExternally(String fileName, String filePath) {
        try {
            new UploadRecordStore(this.requireActivity()).deleteByPathAndName(filePath, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /* Permission Related Code - Start */
    private void checkStoragePermission(boolean checkedFromOnStart, String callingFrom) {
        isPaused2 = true;
        if(!PermissionUtils.hasAllFilesPermission(appContext)) {
            PermissionUtils.requestAllFilesAccess(requireActivity(), PERMISSION_RESTORE_REQUEST_CODE);
        } else {
            restoreSelected();
        }
    }
    /* Permission Related Code - End */

    private void prepareMove() {
        int selectedItems = adapter.selection.getSelectedCount();
        if (selectedItems  == 1) {
            for (String item : adapter.selection.getPendingItems()) {
                currentFolder = item.substring(item.lastIndexOf("/")+1);
            }
        } else {
            AppUtils.showMessage2(requireActivity(),requireActivity(),getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
        }
        showDialog(3);
    }

    /**
     * Builds the count phrase for the share text. Folders plus files gives, for example, "3
     * <files_folders>"; one folder gives "1 <folder_small>". If neither flag is set, or the count
     * is 0 with a single kind, the phrase stays empty.
     */
    private void shareFiles(Context ctx, String accountId, int selectedItem_, boolean foldersSelected, boolean filesSelected) {
        String selectedItems = "";
        if (foldersSelected && filesSelected) {
            selectedItems = selectedItem_+" "+ctx.getResources().getString(R.string.files_folders);
        } else if (foldersSelected && selectedItem_ == 1) {
            selectedItems = selectedItem_+" "+ctx.getResources().getString(R.string.folder_small);
        } else if (foldersSelected && selectedItem_ > 1) {
            selectedItems = selectedItem_+" "+ctx.getResources().getString(R.string.folders_small);
        } else if (filesSelected && selectedItem_ == 1) {
            selectedItems = selectedItem_+" "+ctx.getResources().getString(R.string.file_small);
        } else if (filesSelected && selectedItem_ > 1) {
            selectedItems = selectedItem_+" "+ctx.getResources().getString(R.string.files_small);
        }

        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        SharedPreferences myprefs = AppPrefs.getPreferences();
        String firstname = myprefs.getString("firstname","");
        String lastname = myprefs.getString("lastname","");
        String email_subject = "";
        // Falls back to the stored username only when both the first and the last name are empty.
        if(firstname.equalsIgnoreCase("") && lastname.equalsIgnoreCase("")) {
            email_subject = myprefs.getString("username","")+" "+ctx.getResources().getString(R.string.share_email_subject_content1)+" "+selectedItems+" "+ctx.getResources().getString(R.string.share_email_subject_content2);
        } else {
            email_subject = firstname+" "+lastname+" "+ctx.getResources().getString(R.string.share_email_subject_content1)+" "+selectedItems+" "+ctx.getResources().getString(R.string.share_email_subject_content2);
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
        String email_body = ctx.getResources().getString(R.string.share_email_body_content)+"\n\n"+ctx.getResources().getString(R.string.share_email_body_content1)+" "+selectedItems+" "+ctx.getResources().getString(R.string.share_email_body_content2)+"\n"+accountId;
        shareIntent.putExtra(Intent.EXTRA_TEXT, email_body);
        // Resolves every activity that can take this intent. Any whose package name contains one
        // of the listed substrings is collected into the exclude list. The match is a substring
        // match, so related packages are excluded too.
        final List<ResolveInfo> resInfo = ctx.getPackageManager().queryIntentActivities(shareIntent, 0);
        // Apps that are hidden from the share chooser
        List<ComponentName> exclude = new ArrayList<ComponentName>();
        for (ResolveInfo info : resInfo) {
            String pname = info.activityInfo.packageName;
            if (pname.contains("com.examplesoft.android")
                    || pname.contains("com.exampleapp.photos.android")
                    || pname.contains("facebook")
                    || pname.contains("twitter")
                    || pname.contains("bluetooth")
                    || pname.contains("dropbox")
                    || pname.contains("instagram")
                    || pname.contains("vlc")
                    || pname.contains("skype")
                    || pname.contains("org.chromium.arc.intent_helper")
                    || pname.contains("com.brave.browser")
                    || pname.contains("com.chrome.beta")
                    || pname.contains("com.android.chrome")
                    || pname.contains("com.microsoft.emmx")
                    || pname.contains("org.mozilla.firefox")
                    || pname.contains("com.opera")) {
                exclude.add(new ComponentName(pname, info.activityInfo.name));
            }
        }
        final Intent chooser = Intent.createChooser(shareIntent, ctx.getResources().getText(R.string.share_with));
        // EXTRA_EXCLUDE_COMPONENTS expects a Parcelable array of ComponentName, and the chooser
        // honours it only from API 24.
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclude.toArray(new Parcelable[]{}));
        startActivity(chooser);
    }

    /**
     * Shows the success layout with no title bar and a transparent window background, so only the
     * inflated view's own drawing is visible. Tapping outside dismisses it.
     */
    private void showShareSuccessDialog() {
        final Dialog dialog = new Dialog(requireActivity());
        final View view = getLayoutInflater().inflate(R.layout.collaborator_share_success_dialog, null);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Every path ends by adding a new OtpDialogFragment under the "dialog" tag. An
     * IllegalStateException from the commit, such as one raised after the state has been saved, is
     * printed rather than thrown.
     */
    private void showDialog2(int typeDialog) {
        DialogFragment dFragment;
        FragmentTransaction transaction;
        try {
            Fragment prev = this.requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev == null) {
                dFragment = new OtpDialogFragment(typeDialog);
                transaction = this.requireActivity().getSupportFragmentManager().p();
                transaction.add(dFragment, "dialog");
            } else {
                if(prev instanceof OtpDialogFragment) {
                    dFragment = new OtpDialogFragment(typeDialog);
                    if ((dFragment.e0() != null) && (dFragment.e0().isShowing())) {
                        this.requireActivity().getSupportFragmentManager().p().r(dFragment).i();
                        transaction = this.requireActivity().getSupportFragmentManager().p();
                        transaction.add(dFragment, "dialog");
                    } else {
                        dFragment = new OtpDialogFragment(typeDialog);
                        transaction = this.requireActivity().getSupportFragmentManager().p();
                        transaction.add(dFragment, "dialog");
                    }
                } else {
                    dFragment = new OtpDialogFragment(typeDialog);
                    transaction = this.requireActivity().getSupportFragmentManager().p();
                    transaction.add(dFragment, "dialog");
                }
            }
            transaction.i();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void showQuotaFullDialog() {
        try {
            // This guard stops a second quota dialog from stacking on one that is already showing.
            if (alertDialog == null || !alertDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.h(R.string.MESG_QUOTA_FULL);
                builder.r("");
                builder.m(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        checkUpgrade();
                    }
                });
                builder.j(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alertDialog = builder.a();
                // Not cancelable, so the user has to pick upgrade or cancel.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                // The buttons exist only after show(); calling getButton before that returns null.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                // The list reload happens only when the dialog is actually shown.
                reloadList("", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no adapter or when it has zero items.
     */
    private boolean hasItems() {
        if (adapter == null) {
            return false;
        }
        if (adapter.getItemCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the SQL ORDER BY text for A-to-Z sorting. Rows for the current device come first,
     * then other device rows, then rows ordered by filetype ascending. Within those, uploads in
     * state 'started' (rank 2) come before 'new' (rank 1), and all other states rank 0. The last
     * key is the filename, compared case-insensitively.
     */
    private String getNameSortOrder() {
        return "syncfileinfo.iscurrentdevice DESC ," +
                "syncfileinfo.isdevice DESC ," +
                "syncfileinfo.filetype ," +
                "case when syncfileinfo.uploadstatus='started' then 2 when syncfileinfo.uploadstatus='new' then 1 else 0 end DESC,"+
                "syncfileinfo.filename COLLATE NOCASE";
    }
    /**
     * Uses the same leading keys as the name order, so device rows and active uploads stay on top
     * in both modes. Only the last key differs: newest lastmodifieddate first. Keep the shared
     * prefix in step with the name order.
     */
    private String getDateSortOrder() {
        return "syncfileinfo.iscurrentdevice DESC ," +
                "syncfileinfo.isdevice DESC ," +
                "syncfileinfo.filetype ," +
                "case when syncfileinfo.uploadstatus='started' then 2 when syncfileinfo.uploadstatus='new' then 1 else 0 end DESC,"+
                "syncfileinfo.lastmodifieddate DESC";
    }

    /**
     * Runs the server lookup on a new background thread, keeping it off the UI thread. The thread
     * is neither kept nor joined, so callers get no completion signal.
     */
    private void startSyncLogin() {
        Runnable r = new Runnable() {
            public void run() {
                SharedPreferences pref = AppPrefs.getPreferences();
                HttpUtils.getServerAddress2(pref.getString("idrivesync_username", ""), pref.getString("idrivesync_password",""), appContext, true);
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Only "SORTA2Z" (compared ignoring case) selects name order; any other stored value,
     * including an empty one, falls back to date order.
     */
    private String getCurrentSortOrder() {
        final Context  mainContext = requireActivity().getApplicationContext();
        if(AppUtils.getSortTechnique(mainContext).equalsIgnoreCase("SORTA2Z"))
            return getNameSortOrder();
        else
            return getDateSortOrder();
    }

    /**
     * The two static flags are set before the dashboard starts. finish() then removes this
     * activity from the back stack.
     */
    private void returnToDashboard() {
        IDriveApplication.isForeground = false;
        IDriveActivity.isBackPressed = true;
        Intent it = new Intent(requireActivity(), DashboardActivityNew.class);
        startActivity(it);
        requireActivity().finish();
    }
}
