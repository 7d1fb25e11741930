package com.dordero.android.idriveonline;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

/**
 * a fragment to display list of files.
 */
public class FileFragment_new extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
        MultipleDeleteInterFace, CopyInterface,
        RenameInterface, CommonShareInterface, ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface,
        ShareSettingInterface, MoveInterface, DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface,
        AddNickNameInterface, DeleteDeviceFolderInterface, UpdateUniqueIDInterface {
    /**
     * This holds the dialog being shown. showDialog and showDialog_folderRestore reset it to null
     * once they finish.
     */
    private DialogFragment newFragment = null;
    public FileListAdapter_new myListAdapter = null;
    private FileInfoDB fileDb = null;
    /**
     * This is the path of the folder now listed. isPhoneFolder is asked about it on each tap.
     */
    public String strSelectedDrivePath = "";

    public ActionMode oActionMode;
    private LinearLayout restore_bottom_layout;
    private Button but_select_all;

    public boolean isRootPhoneFolder;
    /**
     * This is the request code passed with every permission request made from this fragment.
     */
    public int fileFragment;
    /**
     * Permissions for file Fragment
     */
    private boolean showRationale;
    private boolean list_item_click;
    private boolean list_item_long_click;
    String filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ;
    private boolean isFromEditMenu;

    public void onListitemClicking(String filename, final String filetype, String lmd, String fileThumb, String fileVersion, String fileDeviceIdbyServ, CheckBox checkBox, String status) {
        // Items whose status is "new" or "started" ignore a tap. The check ignores case, so "NEW"
        // is skipped too.
        if (!status.equalsIgnoreCase("new") && !status.equalsIgnoreCase("started")) {

            /**
             * maintain Runtime permissions
             *
             */
            this.filename = filename;
            this.filetype = filetype;
            this.lmd = lmd;
            this.fileThumb = fileThumb;
            this.fileVersion = fileVersion;
            this.fileDeviceIdbyServ = fileDeviceIdbyServ;
            this.checkBox = checkBox;
            // This stays true when permissions are requested and when callItemListClicking runs
            // directly. It is set back to false only for items that need no permission.
            list_item_click = true;

            // The stored "isNeverAskAgain" flag is read with the current showRationale as its
            // default. The flag keeps its old value until this preference is written.
            showRationale = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).getBoolean("isNeverAskAgain", showRationale);
            // The list starts empty on each tap, so it holds at most two permissions: the
            // item-specific one first, then WRITE_EXTERNAL_STORAGE.
            List<String> permissionList = new ArrayList<>();
            // A new FileInfoDB is made on every tap. isRootPhoneFolder is worked out again each
            // time from strSelectedDrivePath, so it always follows the folder now shown.
            fileDb = new FileInfoDB(getActivity().getApplicationContext());
            isRootPhoneFolder = fileDb.isPhoneFolder(strSelectedDrivePath);

            // Names are matched only inside the root phone folder. The first four entries compare
            // against string resources, while the media folders at the Apps branch compare against
            // fixed English names.
            if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS) && !permissionList.contains(Manifest.permission.WRITE_CONTACTS)) {
                    permissionList.add(Manifest.permission.WRITE_CONTACTS);
                }
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                // If any permission is still missing, the click is not run here. Only when both
                // are already granted does the click go straight through.
                if (permissionList.size() > 0) {
                    String[] deniedPermissions = new String[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        deniedPermissions[i] = permissionList.get(i);
                    }
                    // Both outcomes of the rationale check send the same request with the same
                    // code fileFragment.
                    if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    } else {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    }
                } else {
                    callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
                }
            } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR) && !permissionList.contains(Manifest.permission.WRITE_CALENDAR)) {
                    permissionList.add(Manifest.permission.WRITE_CALENDAR);
                }
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (permissionList.size() > 0) {
                    String[] deniedPermissions = new String[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        deniedPermissions[i] = permissionList.get(i);
                    }
                    if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    } else {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    }
                } else {
                    callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
                }
            } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS) && !permissionList.contains(Manifest.permission.READ_SMS)) {
                    permissionList.add(Manifest.permission.READ_SMS);
                }
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (permissionList.size() > 0) {
                    String[] deniedPermissions = new String[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        deniedPermissions[i] = permissionList.get(i);
                    }
                    if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    } else {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    }
                } else {
                    callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
                }
            } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG) && !permissionList.contains(Manifest.permission.WRITE_CALL_LOG)) {
                    permissionList.add(Manifest.permission.WRITE_CALL_LOG);
                }
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (permissionList.size() > 0) {
                    String[] deniedPermissions = new String[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        deniedPermissions[i] = permissionList.get(i);
                    }
                    if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    } else {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    }
                } else {
                    callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
                }
            } else if (isRootPhoneFolder && (filename.equals("Apps") || filename.equals("Photos") || filename.equals("Videos") || filename.equals("Music") || filename.equals("Other Files"))) {
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (permissionList.size() > 0) {
                    String[] deniedPermissions = new String[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        deniedPermissions[i] = permissionList.get(i);
                    }
                    if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    } else {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    }
                } else {
                    callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
                }
            } else {
                list_item_click = false;
                callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
            }
        }
    }

    /**
     * This mirrors onListitemClicking but ends in callOnLongItemClick and also keeps deviceType.
     */
    public void onListitemLongClicking(String filename, String filetype, String lmd, String fileThumb, String fileVersion, String fileDeviceIdbyServ, CheckBox checkBox, String deviceType, String status) {


        // In edit mode, a long press on a "new" or "started" item does nothing at all.
        if (!(isFromEditMenu && (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started")))) {
            if (!status.equalsIgnoreCase("new") && !status.equalsIgnoreCase("started")) {

                this.filename = filename;
                this.filetype = filetype;
                this.lmd = lmd;
                this.fileThumb = fileThumb;
                this.fileVersion = fileVersion;
                this.fileDeviceIdbyServ = fileDeviceIdbyServ;
                this.checkBox = checkBox;
                // deviceType is kept with the other item values so the long click can be run after
                // the permission result.
                this.deviceType = deviceType;
                // This is set back to false only for items that need no permission.
                list_item_long_click = true;
                List<String> permissionList = new ArrayList<>();

                showRationale = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).getBoolean("isNeverAskAgain", showRationale);
                fileDb = new FileInfoDB(getActivity().getApplicationContext());
                isRootPhoneFolder = fileDb.isPhoneFolder(strSelectedDrivePath);

                if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS) && !permissionList.contains(Manifest.permission.WRITE_CONTACTS)) {
                        permissionList.add(Manifest.permission.WRITE_CONTACTS);
                    }
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionList.size() > 0) {
                        String[] deniedPermissions = new String[permissionList.size()];
                        for (int i = 0; i < permissionList.size(); i++) {
                            deniedPermissions[i] = permissionList.get(i);
                        }
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        } else {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        }
                    } else {
                        callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                    }
                } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR) && !permissionList.contains(Manifest.permission.WRITE_CALENDAR)) {
                        permissionList.add(Manifest.permission.WRITE_CALENDAR);
                    }
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionList.size() > 0) {
                        String[] deniedPermissions = new String[permissionList.size()];
                        for (int i = 0; i < permissionList.size(); i++) {
                            deniedPermissions[i] = permissionList.get(i);
                        }
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        } else {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        }
                    } else {
                        callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                    }
                } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS) && !permissionList.contains(Manifest.permission.READ_SMS)) {
                        permissionList.add(Manifest.permission.READ_SMS);
                    }
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionList.size() > 0) {
                        String[] deniedPermissions = new String[permissionList.size()];
                        for (int i = 0; i < permissionList.size(); i++) {
                            deniedPermissions[i] = permissionList.get(i);
                        }
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        } else {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        }
                    } else {
                        callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                    }
                } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG) && !permissionList.contains(Manifest.permission.WRITE_CALL_LOG)) {
                        permissionList.add(Manifest.permission.WRITE_CALL_LOG);
                    }
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionList.size() > 0) {
                        String[] deniedPermissions = new String[permissionList.size()];
                        for (int i = 0; i < permissionList.size(); i++) {
                            deniedPermissions[i] = permissionList.get(i);
                        }
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        } else {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        }
                    } else {
                        callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                    }
                } else if (isRootPhoneFolder && (filename.equals("Apps") || filename.equals("Photos") || filename.equals("Videos") || filename.equals("Music") || filename.equals("Other Files"))) {
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionList.size() > 0) {
                        String[] deniedPermissions = new String[permissionList.size()];
                        for (int i = 0; i < permissionList.size(); i++) {
                            deniedPermissions[i] = permissionList.get(i);
                        }
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        } else {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        }
                    } else {
                        callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                    }
                } else {
                    list_item_long_click = false;
                    callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                }
            } else {
                // Outside edit mode, a long press on a "new" or "started" item drops the adapter
                // back to NON_EDIT_MODE and redraws the list.
                myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
                myListAdapter.notifyDataSetChanged();
            }
        }

    }

    CheckBox checkBox;
    Context context;
    public String deviceType;

    /**
     * This needs but_select_all, restore_bottom_layout and myListAdapter set up first. It also
     * needs an attached activity to start the action mode.
     */
    public void getEditMode(boolean isFromEditMenu) {
        this.isFromEditMenu = isFromEditMenu;
        but_select_all.setText(R.string.restore_select_all);
        restore_bottom_layout.setVisibility(View.VISIBLE);
        myListAdapter.setMode(Constants.EDIT_MODE, "");
        // Clearing the map first means no checks from an earlier selection carry into the new edit
        // session.
        myListAdapter.checkBoxMap.clear();
        myListAdapter.notifyDataSetChanged();
        // The returned mode is kept in oActionMode so it can be finished later.
        oActionMode = getActivity().startActionMode(fileListingActionModeCallback);
    }

    /**
     * This activity is used for permission checks and to test isFinishing before a dialog is
     * shown.
     */
    Activity act;

    public ActionMode.Callback fileListingActionModeCallback;

    public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;

    /**
     * remove the visible dialog
     *
     * @param id
     */
    public void removeDialog(int id) {
        try {
            DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag(String.valueOf(id) + "_dialog");
            if (prev != null) {

                prev.dismiss();

            }
        } catch (Exception e) {

        }
    }

    /**
     * Dialogs are tagged id + "_dialog", matching removeDialog. An earlier dialog with the same
     * tag is detached in the same transaction that shows the new one.
     */
    public void showDialog(int id) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        //Retrieve an existing Fragment instance associated with an id.
        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id) + "_dialog");
        if (prev != null)
            ft.detach(prev);
        newFragment = new MyDialogfileFragment(this, id);
        try {
            // The dialog is shown only while the activity is not finishing and this fragment is
            // not being removed.
            if (!act.isFinishing() && !this.isRemoving() && newFragment != null && !newFragment.isVisible()) {
                newFragment.show(ft, String.valueOf(id) + "_dialog");
                // Dialog 5 is made non-cancelable right after show, so back or an outside touch
                // does not close it.
                if (id == 5) {
                    newFragment.setCancelable(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs whether or not the dialog was shown, so no reference to it stays on the
            // fragment.
            newFragment = null;
        }
    }

    /**
     * The earlier dialog is looked up by the bare id, but the new one is shown under the fixed tag
     * "upgrade".
     */
    public void showUpgradeDialog(int id) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if (prev != null)
            ft.detach(prev);
        newFragment = new MyDialogfileFragment(this, id);
        newFragment.show(ft, "upgrade");
    }

    /**
     * The earlier dialog is looked up by the bare id, and the new one is shown under the fixed tag
     * "auto".
     */
    void showDialog_forautoUpload(int id) {
        FragmentTransaction fm = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if (prev != null)
            fm.detach(prev);
        newFragment = new MyDialogfileFragment(this, id);
        newFragment.show(fm, "auto");
    }

    /**
     * This works like showDialog but passes the server device id to the dialog as the argument
     * "deviceIdbyServ".
     */
    private void showDialog_folderRestore(int id, String deviceId) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id) + "_dialog");
        if (prev != null)
            ft.detach(prev);

        newFragment = new MyDialogfileFragment(this, id);
        try {
            if (!act.isFinishing() && !this.isRemoving() && newFragment != null && !newFragment.isVisible()) {
                Bundle args = new Bundle();
                args.putString("deviceIdbyServ", deviceId);

                // Arguments are set before show so the dialog has them when it is created.
                newFragment.setArguments(args);
                newFragment.show(ft, String.valueOf(id) + "_dialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            newFragment = null;
        }
    }

    /**
     * download receiver.
     */
    private BroadcastReceiver downloadReceiver;

    /**
     * Broadcastreceiver when the offline download progress is running in file listing.
     */
    private BroadcastReceiver offlineprogressReceiver;

    @Override
    public void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(downloadReceiver);
            // This receiver is removed from the activity itself. The others here are removed
            // through LocalBroadcastManager.
            getActivity().unregisterReceiver(updateFileAdapterReceiver);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(offlineprogressReceiver);

            // The selective upload service is unbound before its progress and finished receivers
            // are removed.
            doUnbindSelectiveUploadService();
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressReciever);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSelectiveProgressReciever);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSelectiveUploadFinishedReciever);
            super.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private BroadcastReceiver mProgressReciever;


    private BroadcastReceiver mSelectiveProgressReciever;
    private BroadcastReceiver mSelectiveUploadFinishedReciever;
}
