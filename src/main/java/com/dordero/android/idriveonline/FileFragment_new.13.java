package com.dordero.android.idriveonline;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.view.ActionMode;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.android10.UpdateDeviceNameWithAdIdForEVSAccountsTask;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.android10.UpdateUniqueIdWithAdIdForDedupAccountsTask;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

public class FileFragment_new extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MultipleDeleteInterFace, CopyInterface,
        RenameInterface, CommonShareInterface,
        ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface,
        TwitterWebviewFragment.TwitterCallBackInterface,
        ShareSettingInterface,
        MoveInterface,
        DownloadProcessInterface,
        PagerFragmentNew.UpdateListAdapterInterface,
        GetTokenTask.GetTokenTaskInterface,
        AddNickNameInterface, DeleteDeviceFolderInterface, UpdateUniqueIDInterface {
    public int fileFragment;
    public String strSelectedDrivePath = "";
    public RecyclerView listView = null;
    public FileListAdapter_new myListAdapter = null;
    public ActionMode oActionMode;
    Context context;
    LinearLayoutManager mLayoutManager;
    String pasteFrom;
    SwipeRefreshLayout swipeView;
    private boolean mIsBound;
    private boolean restore_button_click;
    Activity act;

    /**
     * Restores after checking runtime permissions. When bval is true it needs the contacts,
     * calendar, SMS, call log and storage permissions; otherwise it needs only write-storage. If
     * nothing is missing, the restore runs at once. Otherwise the restore does not start here.
     */
    private void callRestoreAllFilesFolders(boolean bval, String strItemType)// if
    // true
    // android
    // else
    // files
    {
        // Set before any permission request is sent, so the flag is already true when a grant
        // result comes back.
        restore_button_click = true;
        if (bval) {
            List<String> permissionsNeeded = new ArrayList<String>();

            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.WRITE_CONTACTS)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.WRITE_CONTACTS)) {
                    permissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.WRITE_CALENDAR)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.WRITE_CALENDAR)) {
                    permissionsNeeded.add(Manifest.permission.WRITE_CALENDAR);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.READ_SMS)) {
                    permissionsNeeded.add(Manifest.permission.READ_SMS);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.WRITE_CALL_LOG)) {
                    permissionsNeeded
                            .add(Manifest.permission.WRITE_CALL_LOG);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionsNeeded
                            .add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.READ_CONTACTS)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.READ_CONTACTS)) {
                    permissionsNeeded.add(Manifest.permission.READ_CONTACTS);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.READ_CALENDAR)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.READ_CALENDAR)) {
                    permissionsNeeded.add(Manifest.permission.READ_CALENDAR);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CALL_LOG)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.READ_CALL_LOG)) {
                    permissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    permissionsNeeded
                            .add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }

            // The request goes through the activity, so the grant result arrives in the activity's
            // permission callback with fileFragment as its request code, not in this fragment.
            if (permissionsNeeded.size() > 0) {

                String[] stringArray = new String[permissionsNeeded.size()];
                for (int idx = 0; idx < permissionsNeeded.size(); idx++) {
                    stringArray[idx] = permissionsNeeded.get(idx);
                }
                // The same request is sent whether or not a rationale is due. No explanation is
                // shown here.
                if (PermissionUtils.shouldShowRequestPermissionRationale(act,
                        stringArray)) {
                    ActivityCompat.requestPermissions(act, stringArray,
                            fileFragment);
                } else {
                    ActivityCompat.requestPermissions(act, stringArray,
                            fileFragment);
                }

            } else {
                restoreAllFilesAndFolder();
            }

        } else {
            List<String> permissionsNeeded = new ArrayList<String>();

            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionsNeeded
                            .add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            // Only write-storage can be missing in this branch, so the array holds at most one
            // entry.
            if (permissionsNeeded.size() > 0) {
                String[] stringArray = new String[permissionsNeeded.size()];
                for (int idx = 0; idx < permissionsNeeded.size(); idx++) {
                    stringArray[idx] = permissionsNeeded.get(idx);
                }

                if (PermissionUtils.shouldShowRequestPermissionRationale(act,
                        stringArray)) {
                    ActivityCompat.requestPermissions(act, stringArray,
                            fileFragment);
                } else {
                    ActivityCompat.requestPermissions(act, stringArray,
                            fileFragment);
                }
            } else {
                restoreAllFilesAndFolder();
            }
        }
    }

    /**
     * Only clears the bound flag. Calling it when not bound changes nothing.
     */
    public void doUnbindSelectiveUploadService() {
        if (mIsBound) {
            mIsBound = false;
        }
    }

    /**
     * The empty string and "/" both count as root. strSelectedDrivePath must not be null.
     */
    public boolean isRootPath() {
        return (strSelectedDrivePath.equals("") | strSelectedDrivePath
                .equals("/"));
    }

    /**
     * Shows dialog 42 before starting the task. Both result callbacks remove dialog 42, so the two
     * ids must stay the same.
     */
    public void resetDeviceID(String strNickname) {
        SharedPreferences mSettings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        // A missing "dedup" value falls back to "no", which takes the second branch. Only "yes",
        // in any case, picks the first task.
        String isDedupAccountAlreadyAdded = mSettings.getString("dedup", "no");
        showDeviceIDResetDialog(42, "");

        if (isDedupAccountAlreadyAdded.equalsIgnoreCase("yes")) {
            String strDeviceIdByServer = mSettings.getString("device_id_byserver", "");
            String nickNameCurrentDevice = mSettings.getString("nick_name_of_current_device", "");
            String strCurrentDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
            UpdateUniqueIdWithAdIdForDedupAccountsTask mUpdateUniqueIDTask = new UpdateUniqueIdWithAdIdForDedupAccountsTask(getActivity().getApplicationContext(), strDeviceIdByServer, strCurrentDeviceID, this, nickNameCurrentDevice,true);
            // The task runs on the thread-pool executor with no extra parameters. Its result comes
            // back through updatedUniqueID.
            mUpdateUniqueIDTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        } else {
            String strPassword = mSettings.getString("evsidentifier", "");
            // This task reports back through updatedDeviceNameWithAdID. Build.MODEL is passed as
            // the device name.
            UpdateDeviceNameWithAdIdForEVSAccountsTask mUpdatedeviceNameTask = new UpdateDeviceNameWithAdIdForEVSAccountsTask(getActivity().getApplicationContext(), this, Build.MODEL, strPassword, "",true);
            mUpdatedeviceNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        }

    }

    /**
     * Result handler for the first task in resetDeviceID. The fragment must still be attached,
     * because getActivity() is dereferenced on every path. strvalue must be non-null.
     */
    @Override
    public void updatedUniqueID(String strvalue, String cuid, String nickname) {
        // The dialog is removed first, so it goes away on every outcome.
        removeDialog(42);
        // On SUCCESS all local data is deleted before the toast is shown.
        if (strvalue.equalsIgnoreCase("SUCCESS")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.reset_account));
        } else if (strvalue.equalsIgnoreCase("ERROR")) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (strvalue.toLowerCase().contains(
                "invalid username or password")
                || strvalue.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (strvalue.contains("INVALID SERVER ADDRESS")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        } else if (strvalue.contains("ACCOUNT NOT YET CONFIGURED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (strvalue.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (strvalue.contains("ACCOUNT IS BLOCKED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
        } else if (strvalue.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (strvalue.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (strvalue.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (strvalue.equalsIgnoreCase("INVALID DEVICE ID")) {
            Utility.showToast(getActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), strvalue, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Result handler for the second task in resetDeviceID. It follows the same order,
     * preconditions and matching rules as updatedUniqueID.
     */
    @Override
    public void updatedDeviceNameWithAdID(String strvalue) {
        removeDialog(42);
        if (strvalue.equalsIgnoreCase("SUCCESS")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.reset_account));
        } else if (strvalue.equalsIgnoreCase("ERROR")) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (strvalue.toLowerCase().contains(
                "invalid username or password")
                || strvalue.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (strvalue.contains("INVALID SERVER ADDRESS")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        } else if (strvalue.contains("ACCOUNT NOT YET CONFIGURED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (strvalue.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (strvalue.contains("ACCOUNT IS BLOCKED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
        } else if (strvalue.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (strvalue.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (strvalue.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (strvalue.equalsIgnoreCase("INVALID DEVICE ID")) {
            Utility.showToast(getActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), strvalue, Toast.LENGTH_SHORT).show();
        }

    }

    public void OnImageselected(Integer pos, String path) {

    }

    public void OnImageselected1(Integer p, String nm, String id, String ct,
                                 String type) {
    }

    void doBindSelectiveUploadService() {

    }

    /**
     * LEFT JOIN keeps every fileinfo row. Files with no matching download row get a null
     * downloadfilestatus. A download row matches only when both the folder and the filename are
     * equal.
     */
    public String getQuery(String table) {
        String strQuery = "SELECT fileinfo._id,downloadinfo.downloadfilestatus,"
                + "fileinfo.filename,fileinfo.contentlength,"
                + "fileinfo.lastmodifieddate,fileinfo.savedate,"
                + "fileinfo.filetype,fileinfo.hasthumbnail,"
                + "fileinfo.version,fileinfo.referencefolder,"
                + "fileinfo.devicetype,fileinfo.version,"
                + "fileinfo.isdevice,fileinfo.isshortcut,"
                + "fileinfo.uploadstatus,fileinfo.filesrcpath,"
                + "fileinfo.device_id_byserver"
                + " FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename";
        return strQuery;
    }

    @Override
    public void onDownloadProcessStarted() {
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int id, String strFileName, String strVersion,
                            String strCurrentParentFolder, String fileType);

        void updatePagerFragment(int position, String filename);

        void updatePagerFragment(int id, String strFileName,
                                 String mIntFileType);

        void removePager1();
    }

    /**
     * Sort keys, in order: current-device rows, then device rows, then filetype ascending, then
     * upload state ('started'=2, 'new'=1, anything else 0, highest first), then name ignoring
     * case. For example, among items with the same other keys, 'started' comes before 'new', and
     * 'new' comes before finished.
     */
    private String getDefaultSort() {
        String strOrderBy = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 "
                + "when fileinfo.uploadstatus='new' then 1 "
                + "else 0 end DESC"
                + ","
                + "fileinfo.filename"
                + " COLLATE NOCASE";
        return strOrderBy;
    }

    /**
     * Same leading keys as the default sort, but the last key is lastmodifieddate with the newest
     * first.
     */
    private String getLmdSort() {
        String strOrderBy = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 "
                + "when fileinfo.uploadstatus='new' then 1 "
                + "else 0 end DESC"
                + ","
                + "fileinfo.lastmodifieddate"
                + " DESC";
        return strOrderBy;
    }

    /**
     * Unlike the other two sorts, this has no upload-state key. Rows go straight from filetype to
     * savedate, newest first.
     */
    private String getSaveDateSort() {
        String strOrderBy = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,"
                + "fileinfo.savedate"
                + " DESC";
        return strOrderBy;

    }

    /**
     * Allows pull-to-refresh only when the list is scrolled fully to the top.
     */
    class ScrollListenerForRecyclerView extends RecyclerView.OnScrollListener {
        public ScrollListenerForRecyclerView() {
        }

        public void onScrollStateChanged(RecyclerView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
        }

        public void onScrolled(RecyclerView view, int firstVisibleItem,
                               int visibleItemCount) {
            super.onScrolled(view, firstVisibleItem, visibleItemCount);
            // pasteFrom must be non-null here. While pasting a copy or move, refresh stays off
            // whatever the scroll position.
            if (pasteFrom.equalsIgnoreCase("copy")
                    || pasteFrom.equalsIgnoreCase("move")) {
                // swipeView is not null-checked on this path, so it must already exist.
                swipeView.setEnabled(false);
            } else {
                if (swipeView != null && view != null && mLayoutManager != null) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = mLayoutManager
                            .findFirstVisibleItemPosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listView.getChildAt(0) == null || listView
                            .getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    boolean enable = !swipeView.isRefreshing()
                            && firstItemVisible && topOfFirstItemVisible;
                    // While an action mode is open, the enabled state is left as it is.
                    if (oActionMode == null) {
                        swipeView.setEnabled(enable);
                    }
                }
            }
        }
    }

    /**
     * Redraws every row on each broadcast. myListAdapter must be set before this receiver is
     * registered.
     */
    public class ResponseReceiverForUpdateFileAdapter extends
            BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            myListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches the quota off the UI thread and then calls onQuotaTaskCompleted on the UI thread.
     * The caller reads the outcome through getResult.
     */
    private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
        private String result = "";

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... arg0) {

            // When offline, result holds the no-internet message instead of a quota, so it is
            // never left empty after a run.
            if (Utility.isOnline1(context)) {
                result = getAccQuota();
            } else {
                result = context.getResources().getString(
                        R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        /**
         * The Void parameter shadows the field of the same name. The fetched value stays in the
         * field.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            onQuotaTaskCompleted();
        }

        public String getResult() {
            return result;
        }
    }

    public interface OnOtherFileSelectedListener

    {
        void onOtherFileSelected(String strFileName, String strVersion,
                                 String strCurrentParentFolder);
    }

}
