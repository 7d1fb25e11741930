package com.dordero.android.idriveonline;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;

/**
 * List all files in the selected path
 */

public class FileFragment_new extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
        MultipleDeleteInterFace, CopyInterface, RenameInterface, CommonShareInterface, ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface,
        ShareSettingInterface, MoveInterface, DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface,
        GetTokenTask.GetTokenTaskInterface, AddNickNameInterface, DeleteDeviceFolderInterface, UpdateUniqueIDInterface {

    public boolean fromBack;
    public RecyclerView listView = null;
    public Boolean isphonefolder_selected;
    public ActionMode oActionMode;
    public boolean selectall_clicked;
    public String deviceType;
    public String strSelectedDrivePath = "";
    public FileListAdapter_new myListAdapter = null;
    public boolean isFromCurrentDevice;
    private String strDeviceID;
    private String strDeviceName;
    private Boolean ismyphonefolder_selected;
    private Boolean is_only_files_selected;
    /**
     * Keyed by the file name of each selected entry: "false" for a folder, "true" for a file.
     * is_only_files_selected is true only when no "false" remains.
     */
    HashMap<String, String> offline_menu_item;
    /**
     * Set while an action waits on a permission request. onRequestPermissionsResult clears it and
     * then runs or drops the action.
     */
    private boolean list_item_click;
    private boolean list_item_long_click;
    private boolean restore_button_click;
    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    private static Boolean isBackPressed = false;
    /**
     * Number of selected folders, kept at zero or above on deselect.
     */
    private int resfolderCount;
    private String[] requestPermissions_selecAll;
    private Dialog dialogForOpenSettings;
    private boolean showRationale;
    private LinearLayout restore_bottom_layout;
    /**
     * These fields and checkBox hold the arguments of the last click that had to wait for a
     * permission, so onRequestPermissionsResult can replay it.
     */
    String filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ;
    CheckBox checkBox;
    Activity act;

    private FileInfoDB fileDb = null;
    private SharedPreferences sharedPreferences;
    private Button but_select_all;

    OnItemSelectedListener mListener;

    Context context;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SharedPreferences permissionStatus = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = permissionStatus.edit();

        // The shared dialog gets its layout reset on every result, even when it is not shown.
        // dialogForOpenSettings and requestPermissions_selecAll must be set before this callback
        // runs.
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        TextView info = (TextView) dialogForOpenSettings.findViewById(R.id.textView);

        ArrayList<String> deniedPermissionList = new ArrayList<>();
        ArrayList<String> tobeRequestedPermissions = new ArrayList<>();
        for (int i = 0; i < requestPermissions_selecAll.length; i++) {
            deniedPermissionList.add(requestPermissions_selecAll[i]);
        }
        for (int i = 0; i < permissions.length; i++) {
            tobeRequestedPermissions.add(permissions[i]);
        }

        ArrayList<String> permissionTobeRequested = new ArrayList<>();
        // After this removal and the loop below, the list holds every permission of
        // requestPermissions_selecAll that was not asked for in this round, plus each one granted
        // in this round. A permission denied in this round is absent from it.
        deniedPermissionList.removeAll(tobeRequestedPermissions);
        for (int i = 0; i < permissions.length; i++) {
            // grantResults is indexed in step with permissions. Any result other than
            // PERMISSION_DENIED counts as granted.
            if (!(grantResults[i] == PackageManager.PERMISSION_DENIED)) {
                deniedPermissionList.add(permissions[i]);
            }
        }

        ArrayList<String> allPermissionDenyList = new ArrayList<>();
        for (int j = 0; j < requestPermissions_selecAll.length; j++) {
            // A permission lands in allPermissionDenyList only when the system offers no rationale
            // for it and it is absent from deniedPermissionList. Only those groups are named in
            // the Open Settings dialog. showRationale keeps the value from the last permission
            // checked.
            showRationale = shouldShowRequestPermissionRationale(requestPermissions_selecAll[j]);

            if (!showRationale && !deniedPermissionList.contains(requestPermissions_selecAll[j])) {
                allPermissionDenyList.add(requestPermissions_selecAll[j]);
            }


        }

        if (allPermissionDenyList.size() > 0) {
            ArrayList<String> perGroupToBeShownList = new ArrayList<>();
            for (int k = 0; k < allPermissionDenyList.size(); k++) {

                if (allPermissionDenyList.get(k).equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        allPermissionDenyList.get(k).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    if (!perGroupToBeShownList.contains("Storage")) {
                        perGroupToBeShownList.add("Storage");
                    }

                } else if (allPermissionDenyList.get(k).equals(Manifest.permission.READ_CONTACTS) ||
                        allPermissionDenyList.get(k).equals(Manifest.permission.WRITE_CONTACTS)) {

                    if (!perGroupToBeShownList.contains("Contacts")) {
                        perGroupToBeShownList.add("Contacts");
                    }

                } else if (allPermissionDenyList.get(k).equals(Manifest.permission.READ_CALENDAR) ||
                        allPermissionDenyList.get(k).equals(Manifest.permission.WRITE_CALENDAR)) {

                    if (!perGroupToBeShownList.contains("Calendar")) {
                        perGroupToBeShownList.add("Calendar");
                    }

                } else if (allPermissionDenyList.get(k).equals(Manifest.permission.READ_CALL_LOG) ||
                        allPermissionDenyList.get(k).equals(Manifest.permission.WRITE_CALL_LOG)) {
                    if (!perGroupToBeShownList.contains("Phone")) {
                        perGroupToBeShownList.add("Phone");
                    }
                } else if (allPermissionDenyList.get(k).equals(Manifest.permission.READ_SMS)) {

                    if (!perGroupToBeShownList.contains("SMS")) {
                        perGroupToBeShownList.add("SMS");
                    }
                }
            }

            // Group names are deduplicated above. List.toString gives "[Storage, Contacts]", and
            // stripping both brackets leaves "Storage, Contacts" for the dialog text.
            String name = perGroupToBeShownList.toString();
            String rep = name.replace("[", "");
            String yourStringWithoutLeadingAndTrailingBrackets = rep.replace("]", "");

            info.setText(getResources().getString(R.string.permission_deny_rationale) + " " + yourStringWithoutLeadingAndTrailingBrackets);
            Button btnOk = (Button) dialogForOpenSettings.findViewById(R.id.button);
            btnOk.setText(R.string.open_settings);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogForOpenSettings.dismiss();
                    Utility.startInstalledAppDetailsActivity(act);
                }
            });

            dialogForOpenSettings.show();

        }

        // Only the first pending action is handled, tested in this order. Select all runs even
        // after a partial denial; the other actions run only when no result is PERMISSION_DENIED,
        // and their flag is cleared either way.
        if (selectall_clicked) {
            Cursor cursor = myListAdapter.getCursor();
            // Keys are the category slots read in callSelectAll: 0 Contacts, 1 Photos, 2 Videos, 4
            // Calendar, 5 SMS, 6 Call Logs, 7 Music, 8 Apps, 9 Other Files. Only the keys are
            // read. Storage alone fills five of them, and key 3 is never set.
            HashMap<Integer, String> hasmapofsystemcatogory = new HashMap<>();
            for (int i = 0; i < deniedPermissionList.size(); i++) {
                if (deniedPermissionList.get(i).equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        deniedPermissionList.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    hasmapofsystemcatogory.put(1, "");
                    hasmapofsystemcatogory.put(2, "");
                    hasmapofsystemcatogory.put(7, "");
                    hasmapofsystemcatogory.put(8, "");
                    hasmapofsystemcatogory.put(9, "");
                } else if (deniedPermissionList.get(i).equals(Manifest.permission.READ_CONTACTS) ||
                        deniedPermissionList.get(i).equals(Manifest.permission.WRITE_CONTACTS)) {

                    hasmapofsystemcatogory.put(0, "");
                } else if (deniedPermissionList.get(i).equals(Manifest.permission.READ_CALENDAR) ||
                        deniedPermissionList.get(i).equals(Manifest.permission.WRITE_CALENDAR)) {
                    hasmapofsystemcatogory.put(4, "");
                } else if (deniedPermissionList.get(i).equals(Manifest.permission.READ_CALL_LOG) ||
                        deniedPermissionList.get(i).equals(Manifest.permission.WRITE_CALL_LOG)) {
                    hasmapofsystemcatogory.put(6, "");
                } else if (deniedPermissionList.get(i).equals(Manifest.permission.READ_SMS)) {
                    hasmapofsystemcatogory.put(5, "");
                }
            }

            // Cleared before the call, so a later result does not replay select all.
            selectall_clicked = false;
            callSelectAll(cursor, hasmapofsystemcatogory);


        } else if (list_item_click) {
            // An empty grantResults is not treated as a denial, so the stored action is still run;
            // the same holds in the branches below.
            if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                list_item_click = false;
                return;
            }
            list_item_click = false;
            callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
        } else if (list_item_long_click) {
            if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                list_item_long_click = false;
                return;
            }
            list_item_long_click = false;
            callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox,deviceType);
        } else if (((FileListActivity) act).restore_icon_click) {
            if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                ((FileListActivity) act).restore_icon_click = false;
                return;
            }
            ((FileListActivity) act).restore_icon_click = false;
            ((FileListActivity) act).callRestoreIconClick();
        } else if (restore_button_click) {
            if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                restore_button_click = false;
                return;
            }
            restore_button_click = false;
            restoreAllFilesAndFolder();
        }
    }

    /**
     * Handles a row tap. Outside edit mode it opens a folder (filetype "0") or hands a file to
     * mListener. In edit mode it toggles the row in checkBoxMap and keeps resfolderCount,
     * offline_menu_item and is_only_files_selected in step. Only IndexOutOfBoundsException is
     * caught and logged; other exceptions reach the caller.
     */
    private void callItemListClicking(String filename, String filetype, String lmd, String fileThumb, String fileVersion, String fileDeviceIdbyServ, CheckBox box) {

        try {
            String strFullPath = "";
            // Avoids a double slash: "/Backup/" or "/Backup" with "a.txt" both give
            // "/Backup/a.txt".
            if (strSelectedDrivePath.endsWith("/"))
                strFullPath = strSelectedDrivePath + filename;
            else
                strFullPath = strSelectedDrivePath + "/" + filename;

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            String isDedup = sharedPreferences.getString("dedup", "no");
            boolean isBackup = sharedPreferences.getBoolean("isbackup", false);
            isBackPressed = false;
            if (myListAdapter.getMode() == Constants.NON_EDIT_MODE) {
                // isFromCurrentDevice is set true only for a path that contains strDeviceID. With
                // dedup on, the name must match the stored current_device ignoring case; otherwise
                // it must contain strDeviceName.
                if (strFullPath.contains(strDeviceID)) {
                    if (isDedup.equalsIgnoreCase("yes")) {
                        String current_DeviceName = sharedPreferences.getString("current_device", "");
                        if (filename.equalsIgnoreCase(current_DeviceName))
                            isFromCurrentDevice = true;
                    } else if (filename.contains(strDeviceName)) {
                        isFromCurrentDevice = true;
                    }

                }else {
                    isFromCurrentDevice = false;
                }

                if (filetype.equals("0"))
                    fromBack = false;

                if (filetype.equals("0")) {
                    if (!isBackup) {
                        fileDb = new FileInfoDB(getActivity().getApplicationContext());
                        if (fileDb.isMyPhoneFolder(strFullPath)) {
                            // A detail pane exists only in the two-pane layout. It is reset to
                            // BrandingFragment before a My Phone folder is opened.
                            if (getActivity().
                                    getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
                                BrandingFragment detailsTwoFragment = new BrandingFragment();
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.id_detailfragment, detailsTwoFragment);
                                fragmentTransaction.commit();
                            }

                            // Opening a folder needs a connection. Offline, only a toast is shown
                            // and the list stays as it is.
                            if (Utility.isOnline(getActivity().getApplicationContext()))
                                goToFilesScreen(filename, strFullPath);
                            else {
                                Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (Utility.isOnline(getActivity().getApplicationContext()))
                                goToFilesScreen(filename, strFullPath);
                            else {
                                Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // we are in Backed Up Files View
                        if (Utility.isOnline(getActivity().getApplicationContext()))
                            goToFilesScreen(filename, strFullPath);
                        else {
                            Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    String fileExtnFromFileName = "";

                    // With no dot, lastIndexOf gives -1, so the whole name is taken as the
                    // extension.
                    fileExtnFromFileName = filename.substring(filename.lastIndexOf(".") + 1);

                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    myMime.getMimeTypeFromExtension(fileExtnFromFileName);

                    ArrayList<FileInfo> alist = ArrayListContainer.getGalleryFilesWithThumb();
                    // The FileInfo is matched in the gallery list through its equals. indexOf
                    // gives -1 when no entry matches, and that -1 is passed to mListener as is.
                    String cfileID = MD5.md5(strSelectedDrivePath + filename + lmd);
                    FileInfo fileInfo = new FileInfo(filename, strSelectedDrivePath, cfileID,
                            "0", fileDeviceIdbyServ);

                    mListener.onItemSelected(alist.indexOf(fileInfo), filename, strFullPath, lmd, strSelectedDrivePath);

                }
            } else {
                // Edit Mode

                isphonefolder_selected = false;
                restore_bottom_layout.setVisibility(View.VISIBLE);
                // checkBoxMap is keyed by full path, so a second tap on the same row takes the
                // else branch and deselects it.
                if (!myListAdapter.checkBoxMap.containsKey(strFullPath)) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    try {
                        fileDb = new FileInfoDB(getActivity().getApplicationContext());
                        if (fileDb.isPhoneFolder(strFullPath)) {
                            if (fileDb.isMyPhoneFolder(strFullPath)) {
                                ismyphonefolder_selected = true;
                            }
                            isphonefolder_selected = true;
                        } else if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
                            // Inside a phone folder, a child whose path ends in one of these
                            // category names sets both phone folder flags.
                            if (strFullPath.endsWith("Contacts") || strFullPath.endsWith("Photos") || strFullPath.endsWith("Videos") || strFullPath.endsWith("Calendar")
                                    || strFullPath.endsWith("Call Logs") || strFullPath.endsWith("Other Files") || strFullPath.endsWith("SMS") ||
                                    strFullPath.endsWith("Apps") || strFullPath.endsWith("Music")) {
                                ismyphonefolder_selected = true;
                                isphonefolder_selected = true;
                            }
                        }
                    } catch (Exception e) {
                        // phone folder lookup failures are ignored
                    }
                    if (filetype.equals("0")) {
                        hm.put("filetype", "folder");
                        hm.put("filethumb", fileThumb);
                        hm.put("filename", filename);
                        hm.put("fileversion", fileVersion);
                        hm.put("filedeviceuniqueid", fileDeviceIdbyServ);
                        myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);

                        resfolderCount++;
                        offline_menu_item.put(filename, "false");
                        // is_only_files_selected is a Boolean. It must be non-null here, or
                        // unboxing throws NullPointerException, which this method does not catch.
                        if (is_only_files_selected) {
                            is_only_files_selected = false;
                        }
                    } else {
                        hm.put("filetype", "file");
                        hm.put("filethumb", fileThumb);
                        hm.put("filename", filename);
                        hm.put("fileversion", fileVersion);
                        hm.put("filedeviceuniqueid", fileDeviceIdbyServ);
                        myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                        offline_menu_item.put(filename, "true");
                    }

                    box.setChecked(true);
                    // When every row is selected the button switches to deselect all; any removal
                    // switches it back to select all.
                    if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
                        but_select_all.setText(R.string.restore_deselect_all);
                    }
                } else {

                    try {
                        fileDb = new FileInfoDB(getActivity().getApplicationContext());
                        if (fileDb.isPhoneFolder(strFullPath)) {
                            if (fileDb.isMyPhoneFolder(strFullPath)) {
                                ismyphonefolder_selected = false;
                            }
                            isphonefolder_selected = true;
                        } else if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
                            if (strFullPath.endsWith("Contacts") || strFullPath.endsWith("Photos") || strFullPath.endsWith("Videos") || strFullPath.endsWith("Calendar")
                                    || strFullPath.endsWith("Call Logs") || strFullPath.endsWith("Other Files") || strFullPath.endsWith("SMS") ||
                                    strFullPath.endsWith("Apps") || strFullPath.endsWith("Music")) {
                                ismyphonefolder_selected = true;
                                isphonefolder_selected = true;
                            }
                        }
                    } catch (Exception e) {
                        // phone folder lookup failures are ignored
                    }
                    box.setChecked(false);
                    myListAdapter.checkBoxMap.remove(strFullPath, isphonefolder_selected);
                    but_select_all.setText(R.string.restore_select_all);
                    // The count never goes below zero.
                    if (resfolderCount != 0) {
                        resfolderCount = resfolderCount - 1;
                    }
                    offline_menu_item.remove(filename);
                    // Once the last folder is deselected only files remain, so
                    // is_only_files_selected turns true. With nothing selected it is also true.
                    if (offline_menu_item.containsValue("false")) {
                        is_only_files_selected = false;
                    } else {
                        is_only_files_selected = true;
                    }
                }
                // Re-runs onPrepareActionMode so the action menu matches the new selection.
                // oActionMode must be non-null in edit mode.
                oActionMode.invalidate();
            }

        } catch (IndexOutOfBoundsException ioobe) {
            AppLogger.log(context, "In myClickListener::Exception occured");
        }
    }

    /**
     * Adds every row of cursor to checkBoxMap while the adapter stays in edit mode. A phone
     * category folder is added only when its key is in hasmaprequestpermission_sel, using the
     * slots set in onRequestPermissionsResult; other folders and all files are always added. Any
     * exception is printed and ends the loop, leaving the rows added so far selected. The cursor
     * is left past its last row.
     */
    public void callSelectAll(Cursor cursor, HashMap<Integer, String> hasmaprequestpermission_sel) {
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        if (myListAdapter.getMode() == Constants.NON_EDIT_MODE) {
                            break;
                        }

                        // getColumnIndex gives -1 for a missing column, and getString then throws;
                        // the outer catch ends the whole select all.
                        String filename = cursor.getString(cursor.getColumnIndex("filename"));
                        String filetype = cursor.getString(cursor.getColumnIndex("filetype"));
                        String lmd = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                        String fileThumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                        String fileVersion = cursor.getString(cursor.getColumnIndex("version"));
                        String fileDeviceIdbyServ = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        String strFullPath = null;
                        if (strSelectedDrivePath.endsWith("/")) {
                            strFullPath = strSelectedDrivePath + filename;
                        } else {
                            strFullPath = strSelectedDrivePath + "/" + filename;
                        }
                        // Reset for each row, so one phone folder does not mark the next row.
                        isphonefolder_selected = false;
                        // findViewById returns the first view with this ID in the list's view
                        // tree, or null when no row is laid out.
                        CheckBox checkBox = (CheckBox) listView.findViewById(R.id.id_checkBox);
                        HashMap<String, String> hm = new HashMap<String, String>();
                        try {
                            fileDb = new FileInfoDB(getActivity().getApplicationContext());
                            if (fileDb.isPhoneFolder(strFullPath)) {
                                if (fileDb.isMyPhoneFolder(strFullPath)) {
                                    ismyphonefolder_selected = true;
                                }
                                isphonefolder_selected = true;
                            } else if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
                                if (strFullPath.endsWith("Contacts") || strFullPath.endsWith("Photos") || strFullPath.endsWith("Videos") || strFullPath.endsWith("Calendar")
                                        || strFullPath.endsWith("Call Logs") || strFullPath.endsWith("Other Files") || strFullPath.endsWith("SMS") ||
                                        strFullPath.endsWith("Apps") || strFullPath.endsWith("Music")) {
                                    ismyphonefolder_selected = true;
                                    isphonefolder_selected = true;
                                }
                            }
                        } catch (Exception exp) {
                            exp.getStackTrace();
                        }

                        if (filetype.equals("0")) {
                            hm.put("filetype", "folder");
                            hm.put("filethumb", fileThumb);
                            hm.put("filename", filename);
                            hm.put("fileversion", fileVersion);
                            hm.put("filedeviceuniqueid", fileDeviceIdbyServ);
                            if (isphonefolder_selected) {
                                if (filename.equals("Contacts") && hasmaprequestpermission_sel.containsKey(0)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Photos") && hasmaprequestpermission_sel.containsKey(1)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Videos") && hasmaprequestpermission_sel.containsKey(2)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Calendar") && hasmaprequestpermission_sel.containsKey(4)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Call Logs") && hasmaprequestpermission_sel.containsKey(6)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Other Files") && hasmaprequestpermission_sel.containsKey(9)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("SMS") && hasmaprequestpermission_sel.containsKey(5)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Apps") && hasmaprequestpermission_sel.containsKey(8)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Music") && hasmaprequestpermission_sel.containsKey(7)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                }

                            } else {
                                myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                            }
                            resfolderCount++;
                            if (is_only_files_selected) {
                                is_only_files_selected = false;
                            }
                        } else {
                            hm.put("filetype", "file");
                            hm.put("filethumb", fileThumb);
                            hm.put("filename", filename);
                            hm.put("fileversion", fileVersion);
                            hm.put("filedeviceuniqueid", fileDeviceIdbyServ);
                            myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                        }
                        if (checkBox != null && myListAdapter.getMode() == Constants.EDIT_MODE)
                            checkBox.setChecked(true);

                    } while (cursor.moveToNext());
                }
            }
            // oActionMode may be null here, so it is checked before use.
            if (oActionMode != null) {
                oActionMode.invalidate();
            }
            if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
                but_select_all.setText(R.string.restore_deselect_all);
            } else {
                but_select_all.setText(R.string.restore_select_all);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }



}
