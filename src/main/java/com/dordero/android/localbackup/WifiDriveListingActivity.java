/*
 * Browses the backup folders kept on a Wi-Fi SMB drive and starts restores from them. On a normal
 * start LoginTask checks the saved drive credentials through validateDeviceLogin. When they are
 * accepted, setupRestoreRoot finds or creates the account's backup folder, and loadFolderContents
 * lists it on a worker thread into the shared items array; loadFinishedHandler then rebuilds
 * FileListAdapter on the main thread. Taps and long presses either open folders, toggle selection
 * or hand off to RestorePermissionHelper, and the public onRestore and onSelect methods lead back
 * to downloadFile or selectItemFromLongPress. Restores start a LocalBackupRestoreTask directly or
 * after a LocalDriveScanTask, paired with the bound LocalBackupDownloadService, whose progress
 * reaches the rows through local broadcasts.
 */
package com.dordero.android.localbackup;

import app.localbackup.BackupState;
import app.localbackup.LocalBackupRestoreTask;
import app.localbackup.LocalDriveScanTask;
import app.localbackup.LocalDriveStore;
import app.localbackup.ServiceBinder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.idriveonline.DashboardActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.util.ClearableEditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import permissions.PermissionUtils;
import com.encryptiondemo.CryptLib;
import listeners.BackupCallback;
import listeners.ScanCallback;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.NtlmPasswordAuthentication;

import common.AppPrefs;
import common.AppUtils;
import app.util.BackgroundTask;
import app.util.ImageCache;
import app.util.UploadColumns;

/**
 * The activity is its own listener for the bottom buttons, the BackupCallback and ScanCallback of
 * the restore and scan tasks, and the swipe-to-refresh listener. HandlerLeak lint is suppressed
 * for the anonymous Handler fields declared further down.
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class WifiDriveListingActivity extends IDriveActivity implements View.OnClickListener,BackupCallback,ScanCallback,SwipeRefreshLayout.OnRefreshListener{

    public static ArrayList<String> downloadList = new ArrayList<>();
    private TextView titleView=null;
    public int loadCount=0;
    // Current listing, folders first and then files. The loader thread replaces it; the adapter,
    // both item listeners and select-all index it by list position, so a position past its end
    // (such as the footer row) has no entry.
    FileItem[] items;
    // Action bar title applied by refreshFileList. loadFolderContents and navigateUp set it,
    // cutting a name at its first underscore when BackupState reports it as a recorded path.
    String folderTitle="";
     WifiManager wifiManager;
    // True while the select-all button should select every row, false while it should clear them.
    // onPrepareActionMode recomputes it from whether every item is selected.
    boolean selectAllFlag=true;
    FileListAdapter fileAdapter;
    private ListView listView;
    // Created lazily by registerReceivers and then reused for every later registration.
    DownloadProgressReceiver progressReceiver=null;
    // Set by every bindDownloadService call and cleared by unbindDownloadService, so onPause
    // unbinds at most once per bind cycle.
    private boolean serviceBound = false;
    // Filled in by serviceConnection once the bind completes and null before then. Callers either
    // test it or catch the exception from calling it.
    LocalBackupDownloadService downloadService = null;
    // SMB URL of the account's backup folder, ending in "/". Going back from this folder closes
    // the screen instead of moving up.
    String rootPath="";
    // Credential dialog (id 4) and its widgets. onCreateDialog fills these from a fresh inflate
    // each time it builds that dialog.
    AlertDialog passwordDialog = null;
    Button okButton = null;
    Button cancelButton = null;
    ClearableEditText usernameField = null;
    ClearableEditText passwordField = null;
    ArrayList<String> pendingPaths = new ArrayList<>();
    // Last progress dialog built by onCreateDialog for id 0, 2 or 3. startSingleDownload reads it
    // to decide whether dialog 0 needs showing.
    private ProgressDialog progressDialog=null;
    private AlertDialog restoreConfirmDialog=null;
    // SMB URL of the folder on screen. setupRestoreRoot, loadFolderContents and navigateUp keep it
    // ending in "/", so a row name can be appended directly to form that row's full path.
    private String currentPath=null;
    private Button restoreButton=null;
    private Button selectAllButton=null;
    private LinearLayout bottomBar=null;
    private LinearLayout downloadProgressBar=null;
    private ImageView downloadCancelButton=null;
    private TextView emptyTextView=null;
    private View footerView=null;
    private TextView countView=null;
    public ServiceStatusReceiver serviceStatusReceiver=null;
    // Non-null while selection mode is active. The long-click listener returns early while it is
    // set, and onDestroyActionMode clears it.
    public ActionMode actionMode=null;
    // Host part of the drive's SMB URLs. It comes from the launch extras or, for a start from the
    // download notification, is parsed out of the currentpath extra.
    String deviceIp="";
    // The restore task and scan task are held in fields so that taskStartHandler can start them on
    // the main thread after a worker thread builds them, and so cancelAllDownloads can cancel the
    // restore.
    LocalBackupRestoreTask downloadTask=null;
    LocalDriveScanTask pendingDownloadTask=null;
    // Read only by compactItems, when a listing ends with no items left.
    private String[] folderNames=null;
    private String[]fileNames=null;
    // Name of the last tapped or long-pressed row. handleItemClick and selectItemFromLongPress
    // read it instead of taking the name as a parameter, so it must be set before they run.
    private String currentItemName=null;
    // Created by the first loadThumbnail call and reused afterwards; its memory cache is keyed by
    // the full SMB path of the image.
    private ImageCache thumbnailCache = null;
    // Monitor that ThumbnailTask waits on while thumbnailPaused is true. onCancelled notifies it
    // so a cancelled task blocked here can recheck and leave.
    final Object thumbnailLock = new Object();
    protected boolean thumbnailPaused = false;
    private boolean thumbnailsDisabled=false;
    boolean restoreInProgress=false;
    boolean autoRefresh=true;
    SwipeRefreshLayout swipeRefresh=null;
    // When true, a listing of an empty path records each listed folder name in BackupState.
    // onRefresh and setupRestoreRoot set it; a successful empty-path listing clears it.
    boolean forceReload=false;
    // Folder and file counts of the last successful listing, shown in the list footer by
    // refreshFileList.
    private int folderCount=0;
    private int fileCount=0;
    private Dialog permissionDialog=null;
    // Permission sets checked before each kind of restore. Every set except the storage one adds
    // its own data permissions to external storage access; allPermissions covers every kind
    // together.
    private String []storagePermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    // Set by the click handlers when a set is neither fully granted nor due for a rationale while
    // neverAskAgain is false. onRequestPermissionsResult then shows the open-settings dialog
    // instead of passing the result on.
    private boolean permissionDenied = false;
    private boolean permissionsRequested = false;
    private String[] contactPermissions = {
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private String[] calendarPermissions = {
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private String[] callLogPermissions = {
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private String[] smsPermissions = {
            "android.permission.READ_SMS",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    // Reloaded from the isNeverAskAgain preference before each permission check.
    // onRequestPermissionsResult rewrites it from shouldShowRequestPermissionRationale and saves
    // it back.
    private boolean neverAskAgain = true;
    private String[] allPermissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS",
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR",
            "android.permission.READ_SMS",
            "android.permission.READ_CALL_LOG",
            "android.permission.WRITE_CALL_LOG"};

    /**
     * Checks the drive credentials in the background and opens the backup root
     * when they are accepted
     */
    public class LoginTask extends BackgroundTask<Void,Void,Void>
    {
        String []credentialsBuffer=null;
        String username;
        String password;
        /**
         * Code returned by validateDeviceLogin: "" means accepted, "1" a single share, "2" a
         * failed login or no shares. It is written on the worker thread and read in onPostExecute.
         */
        String validationResult="";

        public LoginTask(String username,String password)
        {
            this.username=username;
            this.password=password;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Dialog 3 is the non-cancellable authenticating progress dialog; onPostExecute
            // removes it whatever the result.
            showDialog(3);
        }
        @Override
        protected Void doInBackground(Void... params)
        {
            // The SMB share listing runs here, off the main thread.
            validationResult=validateDeviceLogin(username,password);
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            removeDialog(3);
            // Accepted: the credentials and address are saved so that the listing and thumbnail
            // code can build their SMB sessions from them, and then the backup root is located.
            if(validationResult.equals(""))
            {
                SharedPreferences.Editor editor;
                SharedPreferences prefs = AppPrefs.get();
                editor = prefs.edit();
                editor.putString("wifidevice_username", username);
                editor.putString("wifidevice_password", password);
                editor.putString("wifidevice_ipaddress", deviceIp);
                // commit updates the preferences before setupRestoreRoot starts the worker that
                // reads these keys back.
                editor.commit();
                setupRestoreRoot();

            }
            else if(validationResult.equals("1"))
            {
                // Only one share was found: the credential dialog is shown again along with the
                // unreachable-drive message.
                showDialog(4);
                Toast.makeText(getApplicationContext(),R.string.unabletoaccessdrive,Toast.LENGTH_SHORT).show();
            }
            else if(validationResult.equals("2"))
            {
                // Login failed or no shares were listed: the failing address is reported and the
                // credential dialog reopened.
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.authentication_to)+deviceIp+getResources().getString(R.string.isfailed),Toast.LENGTH_SHORT).show();
                showDialog(4);
            }
        }
    }

    /**
     * Convenience class for the items in the file list
     */
    class FileItem {
        /**
         * Display name. For folders the trailing "/" from the SMB listing has already been removed
         * by loadFolderContents.
         */
        private String itemName;
        /**
         * Drawable id for rows without a thumbnail, picked from the file extension or the folder
         * icon.
         */
        private int iconResId;
        private boolean folderFlag;

        public boolean isFolder()
        {
            return folderFlag;
        }
        public Integer getIconRes() {
            return iconResId;
        }

        public FileItem(String itemName, Integer icon,boolean folderFlag) {
            this.itemName = itemName;
            this.iconResId = icon;
            this.folderFlag=folderFlag;
        }

        /**
         * getView uses this to get the row name, so it must stay the bare item name.
         */
        @Override
        public String toString() {
            return itemName;
        }
    }

    // Widget references for one row. getView fills a new holder for each row it inflates.
    static class ItemViewHolder {
        RelativeLayout checkboxLayout;
        TextView nameView;
        ImageView iconView;
        TextView dateView;
        CheckBox checkBox;
        ImageView restoreIcon;
        ImageView cancelIcon;
        ImageView videoIcon;
    }

    // Asks for confirmation before all downloads are cancelled
    private View.OnClickListener restoreDialogClickListener = new View.OnClickListener() {

        // Bound in onCreate to the status bar's cancel icon. Dialog 1 asks for confirmation before
        // cancelAllDownloads runs.
        public void onClick(View v) {
            showDialog(1);
        }
    };

    // Listener for the individual file click in the list
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Routes a tap by the row's name. The contacts, calendar, SMS and call-log names, and the
        // fixed media and app folder names, go to RestorePermissionHelper, each after checking its
        // own permission set. Any other row goes to handleItemClick. Before handing off,
        // permissionDenied is set when the set is not granted, no rationale is due and
        // neverAskAgain is false. A tap on the footer row indexes past items, and the catch below
        // absorbs that.
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

            // Get the name of the selected file or folder
            try
            {
                currentItemName = items[position].itemName;
                boolean folderFlag=items[position].isFolder();
                SharedPreferences prefs;
                // Same preferences file that onRequestPermissionsResult writes the isNeverAskAgain
                // flag into.
                prefs = getSharedPreferences("IDrivePremissionFile", MODE_PRIVATE);
                neverAskAgain = prefs.getBoolean("isNeverAskAgain",neverAskAgain );

                if (currentItemName.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                    if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,contactPermissions) && !PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,contactPermissions)) {
                        if (!neverAskAgain) {
                            permissionDenied = true;
                        }
                    }
                    RestorePermissionHelper.onContactsClick(WifiDriveListingActivity.this, view,folderFlag);
                } else if (currentItemName.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                    if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,calendarPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,calendarPermissions)) {
                        if (!neverAskAgain) {
                            permissionDenied = true;
                        }
                    }
                    RestorePermissionHelper.onCalendarClick(WifiDriveListingActivity.this, view,folderFlag);
                } else if (currentItemName.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                    if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,smsPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,smsPermissions)) {
                        if (!neverAskAgain) {
                            permissionDenied = true;
                        }
                    }
                    RestorePermissionHelper.onSmsClick(WifiDriveListingActivity.this, view,folderFlag);
                } else if (currentItemName.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                    if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,callLogPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,callLogPermissions)) {
                        if (!neverAskAgain) {
                            permissionDenied = true;
                        }
                    }
                    RestorePermissionHelper.onCallLogsClick(WifiDriveListingActivity.this, view,folderFlag);
                } else if (currentItemName.equals("Apps")||currentItemName.equals("Photos")
                        ||currentItemName.equals("Videos")||currentItemName.equals("Music")||currentItemName.equals("Call Logs")||currentItemName.equals("Other Files")) {
                    // Media and app folders need only external storage access.
                    if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,storagePermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,storagePermissions)) {
                        if (!neverAskAgain) {
                            permissionDenied = true;
                        }
                    }
                    RestorePermissionHelper.onStorageItemClick(WifiDriveListingActivity.this, view,folderFlag);
                } else {
                    // Ordinary files and folders: toggles selection in selection mode, otherwise
                    // opens the folder.
                    handleItemClick(view,folderFlag);
                }
                return;
            } catch (Exception e) {

             }
        }
    };


    /**
     * AdapterView.OnItemLongClickListener used for items in the list
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener(){

        // Uses the same name routing as a tap, but through the long-click helpers, which also
        // receive the name. Names that match no kind are checked against allPermissions. It
        // returns false, leaving the press unconsumed, while a selection mode is already active.
        // That way a second long press cannot start another action mode.
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            currentItemName = items[position].itemName;
            boolean folderFlag=items[position].isFolder();
            if(actionMode!=null)
            {
                return false;
            }
            SharedPreferences prefs;
            prefs = getSharedPreferences("IDrivePremissionFile", MODE_PRIVATE);
            neverAskAgain = prefs.getBoolean("isNeverAskAgain", neverAskAgain);
            if (currentItemName.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,contactPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,contactPermissions)) {
                    if (!neverAskAgain) {
                        permissionDenied = true;
                    }
                }
                RestorePermissionHelper.onContactsLongClick(WifiDriveListingActivity.this, currentItemName, view,folderFlag);

            } else if (currentItemName.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,calendarPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,calendarPermissions)) {
                    if (!neverAskAgain) {
                        permissionDenied = true;
                    }
                }
                RestorePermissionHelper.onCalendarLongClick(WifiDriveListingActivity.this, currentItemName, view,folderFlag);

            } else if (currentItemName.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,smsPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,smsPermissions)) {
                    if (!neverAskAgain) {
                        permissionDenied = true;
                    }
                }
                RestorePermissionHelper.onSmsLongClick(WifiDriveListingActivity.this, currentItemName, view,folderFlag);

            } else if (currentItemName.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,callLogPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,callLogPermissions)) {
                    if (!neverAskAgain) {
                        permissionDenied = true;
                    }
                }
                RestorePermissionHelper.onCallLogsLongClick(WifiDriveListingActivity.this, currentItemName, view,folderFlag);

            } else if (currentItemName.equals("Apps")||currentItemName.equals("Photos")
                    ||currentItemName.equals("Videos")||currentItemName.equals("Music")||currentItemName.equals("Call Logs")||currentItemName.equals("Other Files")) {
                if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,storagePermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,storagePermissions)) {
                    if (!neverAskAgain) {
                        permissionDenied = true;
                    }
                }
                    RestorePermissionHelper.onStorageItemLongClick(WifiDriveListingActivity.this, currentItemName, view,folderFlag);
            } else {
                if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,allPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,allPermissions)) {
                    if (!neverAskAgain) {
                        permissionDenied = true;
                    }
                }
                RestorePermissionHelper.onOtherLongClick(WifiDriveListingActivity.this, currentItemName, view,folderFlag);

            }
            // Redraws the rows so that any selection the helper made shows its checkbox.
            fileAdapter.notifyDataSetChanged();
            return true;
        }

    };
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    // Created on the main thread, so its messages run there. Every listing attempt ends here: the
    // adapter is rebuilt from items, loading dialog 2 is removed and swipe refresh is re-enabled.
    Handler loadFinishedHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
             refreshFileList();
             removeDialog(2);
            swipeRefresh.setEnabled(true); //enable swipe gesture
            swipeRefresh.setRefreshing(false); //stop refreshing
        }
    };
    // Posted at the start of a listing, so the swipe gesture is off and the spinner shows while
    // the worker runs.
    Handler loadStartedHandler = new Handler()
    {
        public void handleMessage(Message msg) {
            swipeRefresh.setEnabled(false); //disable swipe gesture
            swipeRefresh.setRefreshing(true);
        }
    };
    // Lets startDownloadQueue, which runs on a plain thread, start its task from the main thread.
    // A message with what 0 runs downloadTask and one with what 1 runs pendingDownloadTask. Each
    // field must be assigned before its message is sent.
    Handler taskStartHandler = new Handler()
    {
        public void handleMessage(Message msg) {
             switch (msg.what) {
                case 0:
                    downloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
                    break;
                case 1:
                    pendingDownloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
                    break;
            }
        }
    };

    /**
     * Cancels the thumbnail task bound to the image view if it serves another request.
     * Returns false if the same request is already being loaded.
     */
    public  static boolean cancelOldThumbnailTask(int requestId, ImageView imageView) {
        // The view's current drawable is the only link to a running load.
        ThumbnailTask oldTask = getThumbnailTask(imageView);
        if (oldTask != null) {
            if (oldTask.requestId == requestId) {
                // same request so do nothing
                return false;
            }//otherwise fall through and cancel the old task
            // The view has been reused for another position, so its old load is cancelled;
            // cancel(true) may also interrupt the worker.
            oldTask.cancel(true);
        }
        return true;
    }
    /**
     * @param imageView
     *            Any imageView
     * @return Retrieve the currently active download task (if any) associated with a given ImageView.
     *
     */
    private static ThumbnailTask getThumbnailTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Only the AsyncDrawable placeholder points back to a task. Once a real bitmap is set,
            // the view has no task.
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable downloadedDrawable = (AsyncDrawable) drawable;
                return downloadedDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Class combining a BackgroundTask and BitmapDrawable
     */
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the placeholder does not keep a finished or cancelled task alive;
         * getTask may therefore return null.
         */
        private final WeakReference<ThumbnailTask> taskRef;

        public ThumbnailTask getTask() {
            return taskRef.get();
        }

        public AsyncDrawable(Resources res, Bitmap bitmap, ThumbnailTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<ThumbnailTask>(task);
        }
    }

    /**
     * Opens the dashboard and closes this screen
     */

    private void goToDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Show the download status bar only if there is something to show
     */
     public void updateDownloadBar()
     {
         // The count comes from the download queue kept by AppUtils rather than from the service,
         // so the bar works before downloadService is bound.
         if(AppUtils.getPendingDownloadCount(this)>0)
             downloadProgressBar.setVisibility(View.VISIBLE);
         else
             downloadProgressBar.setVisibility(View.GONE);
     }

    // Each of these five item callbacks forwards to handleItemClick and passes its boolean as the
    // folder flag. handleItemClick reads currentItemName, so that field must name the right row
    // before any of them is called.
    public void onItemChecked(View  view, boolean checkStatus) {
        handleItemClick( view, checkStatus);
    }
    public void onItemToggled(View view, boolean selectStatus) {
        handleItemClick(view,selectStatus);
    }
    public void onItemSelectChanged(View view, boolean selectStatus) {
        handleItemClick(view,selectStatus);
    }
    public void onItemMarked(View view, boolean markStatus) {
        handleItemClick(view,markStatus);
    }
    public void onItemCheckChanged(View view, boolean checkStatus){
        handleItemClick(view,checkStatus);
    }
    // Shows a cached thumbnail at once, or sets a placeholder and starts a ThumbnailTask. The
    // placeholder is the movie icon for MIME types containing "video" and the image icon
    // otherwise. requestId is the list position, so a view asked again for the position it is
    // already loading keeps its running task. The width and height come from views that have just
    // been inflated.
    public void loadThumbnail(Context context,int requestId,
                                      String imageUrl, int imageViewWidth,
                                      int imageViewHeight,String type, ImageView imageView) {
        // A builder is made on every call but is only used the first time, while thumbnailCache is
        // still null.
        ImageCache.ImageCacheBuilder cacheMemBuilder = new ImageCache.ImageCacheBuilder(
                context, "local_thumbs");

        Bitmap defaultBitmap;
        if(type.indexOf("video")!=-1)
            defaultBitmap= BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.mov);
        else
            defaultBitmap= BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.jpeg);
        cacheMemBuilder.setMemCacheSizePercent(context, 0.25f);
        if (thumbnailCache == null) {
            thumbnailCache = new ImageCache(cacheMemBuilder);
        }
        // The memory cache key is the full SMB path, the same key the task later stores under.
        final Bitmap value = thumbnailCache != null ? thumbnailCache.getBitmapFromMemCache(String
                .valueOf(imageUrl)) : null;
        if (value != null) {
            imageView.setImageBitmap(value);
        } else if (cancelOldThumbnailTask(requestId, imageView)) {
            final ThumbnailTask task = new ThumbnailTask(context, imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(),defaultBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            // The parameters travel as strings in a fixed order: position, path, width, height,
            // MIME type. doInBackground parses them back by index, so both sides must keep this
            // order.
            task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, ""+requestId,imageUrl, ""+imageViewWidth,
                    ""+imageViewHeight,type);
        }
    }

    /**
     * Load a thumbnail as a background task
     */
    class ThumbnailTask extends BackgroundTask<String, Void, Bitmap>
    {
        /**
         * Set from params[0] only once doInBackground starts. A comparison in
         * cancelOldThumbnailTask made before then sees 0.
         */
        private int requestId=0;
        private final WeakReference<ImageView> imageRef;
        Context appContext=null;

        /**
         * Tries the disk cache, then decrypts the thumbnail from the drive, caches any result and
         * returns it. Each of the first two stages is skipped if the task was cancelled, its view
         * has moved to another task or thumbnails are disabled. If the earlier stages yield
         * nothing, one more decode runs without those checks. Any exception leaves the result
         * null.
         */
        @Override
        protected Bitmap doInBackground(String... params)
        {
            requestId=Integer.parseInt(params[0]);
            String url=params[1];
            int width=0,height=0;
            width=Integer.parseInt(params[2]);
            height=Integer.parseInt(params[3]);
            String fileType = params[4];
            Bitmap bitmap=null;

            // Wait here if work is paused and not cancelled
            synchronized (thumbnailLock) {
                // A loop rather than a single wait, so each wakeup rechecks both the pause flag
                // and cancellation.
                while (thumbnailPaused && !isCancelled())
                {
                    try {
                        thumbnailLock.wait();
                    } catch (InterruptedException e) {}
                }
            }
            try
            {
                Bitmap loaded=null;
                if (thumbnailCache != null && !isCancelled()
                        && getTargetView() != null
                        && !thumbnailsDisabled) {
                    if (thumbnailCache != null) {
                        // The disk cache is opened here on the worker thread before the lookup.
                        thumbnailCache.initDiskCache();
                    }
                    loaded = thumbnailCache.getBitmapFromDiskCache(String.valueOf(url));
                }

                // Finally download the image
                if (loaded == null && !isCancelled()
                        && getTargetView() != null
                        && !thumbnailsDisabled) {
                    loaded = decodeThumbnail(appContext, url, width, height,fileType);
                }
                if (loaded != null && thumbnailCache != null) {
                    thumbnailCache.addBitmapToCache(String.valueOf(url), loaded);
                }
                // Last decode attempt, made without the cancellation and target-view checks above.
                if(loaded==null)
                    loaded = decodeThumbnail(appContext, url, width, height,fileType);
                bitmap = loaded;

            }
            catch (Exception e)
            {
            }
            return bitmap;
        }
        @Override
        protected void onCancelled(Bitmap bitmap)
        {
            // Wakes any task waiting on thumbnailLock so it can see that it was cancelled.
            synchronized (thumbnailLock) {
                thumbnailLock.notifyAll();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A result that arrives after cancellation is not shown.
            if (isCancelled()) {
                bitmap = null;
            }
            if (imageRef != null && bitmap != null) {
                final ImageView imageView = imageRef.get();
                final ThumbnailTask bitmapWorkerTask =  getThumbnailTask(imageView);
                // The bitmap is set only if the view still points to this task. A view recycled
                // for another position keeps the load it has now.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        /**
         * Reads the encrypted thumbnail stored next to the file, in a thumbnails subfolder of the
         * same SMB folder. It is decrypted with the stored key and IV into a temporary local file,
         * decoded from there, and the file is deleted in finally. Returns null when no cipher can
         * be built, the thumbnail is missing, or any step throws.
         */
        public Bitmap decodeThumbnail(Context context,String url, int reqWidth, int reqHeight,String type) {
            File tempFile=null;
            SmbFileInputStream dlThumbStream = null;
            FileOutputStream fileOS=null;
            try {

                // First decode with inJustDecodeBounds=true to check dimensions
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(url, options);

                // Calculate inSampleSize
                options.inSampleSize = calculateSampleSize(options, reqWidth,
                        reqHeight);

                options.inJustDecodeBounds = false;
                SharedPreferences prefs = AppPrefs
                        .get();
                String username = prefs.getString(
                        "wifidevice_username", "admin");
                String password = prefs.getString(
                        "wifidevice_password", "");
                String encKey=prefs.getString("keyForEncryption","REPLACE_WITH_DEFAULT_KEY");
                String encIV=prefs.getString("IVValue","REPLACE_WITH_DEFAULT_IV");
                // Same saved credentials the folder listing uses, with a null domain.
                NtlmPasswordAuthentication sess = new NtlmPasswordAuthentication(null,username, password);
                Cipher cipher;
                try
                {
                    cipher= CryptLib.getCipherInstance();
                }catch(NoSuchAlgorithmException e){e.printStackTrace(); cipher=null;}
                catch(NoSuchPaddingException e){e.printStackTrace(); cipher=null;}
                // Without a cipher nothing can be decrypted, so no thumbnail is returned.
                if(cipher==null)
                {
                    return null;
                }
                // The key and IV are copied from their UTF-8 bytes into fixed 32-byte and 16-byte
                // buffers. Longer text is cut at the buffer length; shorter text leaves the rest
                // of the buffer as zero bytes. For example, a 20-byte key fills bytes 0 to 19 and
                // leaves 20 to 31 untouched.
                byte []keyBuffer=new byte[32];
                byte []ivBuffer=new byte[16];

                int len=encKey.getBytes("UTF-8").length;
                if (encKey.getBytes("UTF-8").length > keyBuffer.length)
                {len=keyBuffer.length;}
                int ivLen=encIV.getBytes("UTF-8").length;
                if (encIV.getBytes("UTF-8").length > ivBuffer.length)
                { ivLen=ivBuffer.length;}

                System.arraycopy(encKey.getBytes("UTF-8"), 0,  keyBuffer, 0, len);
                System.arraycopy(encIV.getBytes("UTF-8"), 0,  ivBuffer, 0, ivLen);
                // SecretKeySpec takes the whole 32-byte buffer, so the AES key is 256 bits
                // whatever the length of the stored text.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBuffer, "AES"),new IvParameterSpec(ivBuffer));

                String fileName=url.substring(url.lastIndexOf("/")+1);
                String thumbUrl=url.substring(0,url.lastIndexOf("/"+fileName))+"/idrive.thumbs/"+fileName;
                SmbFile f=new SmbFile(thumbUrl, sess);
                if(f.exists())
                {
                    dlThumbStream = new  SmbFileInputStream(f);
                }
                // Missing thumbnail: no stream was opened, so null is returned before any local
                // file is made.
                if(dlThumbStream==null)
                {
                    return null;
                }

                //Decrypt thumb into file
                File folder = new File(AppUtils.getThumbnailDir("", context
                        .getApplicationContext()));
                // The local thumbnail directory is created on first use. Its .nomedia file keeps
                // the Android media scanner from indexing the temporary images.
                if (!folder.exists()){
                    folder.mkdirs();
                }
                File nomedia=new File(folder,".nomedia");
                if(!nomedia.exists())
                {
                    try {
                        nomedia.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // A leftover file with the same name is replaced by a fresh, empty one.
                tempFile=new File(folder, fileName);
                if(tempFile.exists())
                {
                    tempFile.delete();
                }
                tempFile.createNewFile();
                fileOS= new FileOutputStream(tempFile);
                // The buffer holds 1,048,592 bytes (1 MiB plus 16). Each read is decrypted by its
                // own doFinal call, which treats that chunk as a complete cipher message and
                // resets the cipher for the next chunk.
                byte[] chunkBuffer=new byte[1024*1024+16];
                int bytesRead=0;
                while((bytesRead = dlThumbStream.read(chunkBuffer)) > 0) {
                    byte []dataBytes= cipher.doFinal(chunkBuffer,0,bytesRead);
                    fileOS.write(dataBytes);
                }
                // The bitmap is fully in memory after this call, so finally can delete the file it
                // was read from.
                return BitmapFactory.decodeFile(tempFile
                        .getCanonicalPath());

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (dlThumbStream != null) {
                    try {
                        dlThumbStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fileOS!=null) {
                    try {
                        fileOS.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The temporary decrypted copy is removed whether decoding worked or not, once it
                // has been created.
                if(tempFile!=null)
                {
                    try
                    {
                        tempFile.delete();
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }


        /**
         * Calculates the sample size from the smaller image side and the
         * matching requested size, or 1 if the image already fits
         */
        public int calculateSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            // The smaller side of the image is compared with the requested size on the same axis.
            final int width = options.outWidth;
            int inSampleSize = 1;

            // Example: a 4000x3000 image for a 200x200 view has the larger width, so 3000/200 = 15
            // and the sample size is 15. A 500x90 image for 200x200 passes the check on width, but
            // 90/200 = 0.45 rounds to 0.
            if (height > reqHeight || width > reqWidth) {
                float largestDimension;
                float reqDimension;
                if (width > height) {
                    largestDimension = height;
                    reqDimension = reqHeight;
                } else {
                    largestDimension = width;
                    reqDimension = reqWidth;
                }
                inSampleSize = Math.round(largestDimension / reqDimension);
            }
            return inSampleSize;
        }

        /**
         * Returns the view only while it still points to this task. A null result means the view
         * was collected or now serves another task, and loading stops.
         */
        private ImageView getTargetView()
        {
            final ImageView imageView = imageRef.get();
            return (this == getThumbnailTask(imageView)) ? imageView : null;
        }

        /**
         * The view is held weakly, so a pending task does not keep a discarded row alive.
         */
        public ThumbnailTask(Context context, ImageView imageView)
        {
            this.imageRef = new WeakReference<ImageView>(imageView);
            appContext=context;
        }
    }

    /**
     * Convenience routine to move up one level in the download list
     */
     public void navigateUp() {
        IDriveActivity.isBackPressed = true;
        // At the backup root, back leaves the screen.
        if (this.currentPath.equalsIgnoreCase(this.rootPath)) {
            finish();
        } else {
            String path = currentPath.substring(0, currentPath.length() - 1);
            currentPath = path.substring(0, path.lastIndexOf("/") + 1);
            if (path.lastIndexOf("/") == -1) {
                finish();
            }
            String parent = currentPath.substring(0, path.lastIndexOf("/"));
            if (parent.lastIndexOf("/") == -1) {
                finish();
            }
            String title = parent.substring(parent.lastIndexOf("/") + 1);
            this.folderTitle = title;
            // Folder names recorded in BackupState are shown only up to the first underscore, the
            // same way loadFolderContents and getView show them.
            if (title.indexOf("_") != -1&&BackupState.isExcludedPath(title)) {
                this.folderTitle = title.substring(0, title.indexOf("_"));
            }
            // An empty name lists currentPath itself, which now points at the parent folder.
            loadFolderContents("");
        }
    }

   // Filled by restoreSelectedItems: downloadPaths holds the selected folders and queuePaths the
   // selected files, both as full SMB paths. The worker thread started there reads them.
   ArrayList<String>downloadPaths=null;
   ArrayList<String>queuePaths=null;

    // In selection mode this toggles currentItemName in the adapter's selection, together with the
    // row's checkbox. Otherwise it opens the item if it is a folder, except for the Contacts,
    // Calendar, Call Logs and SMS folders, which do not open from here.
    private void handleItemClick(View info,boolean folderFlag) {
        if (fileAdapter.getViewMode() == UploadColumns.SELECTION_MODE) {
            final CheckBox selectBox;

            selectBox = (CheckBox) info.findViewById(R.id.id_checkbox);
            boolean checkBoxState = true;
            // If the item in the list has already been selected remove it from
            // the selection and leave the checkbox clear, otherwise add it to
            // the selection and check the checkbox
            if (fileAdapter.selection.contains(currentItemName)) {
                checkBoxState = false;
                fileAdapter.selection.remove(currentItemName);
            } else {
                fileAdapter.selection.put(currentItemName,folderFlag);
            }
            selectBox.setChecked(checkBoxState);
            // invalidate reruns onPrepareActionMode, which updates the count title, the restore
            // button and the select-all label.
            actionMode.invalidate();
            fileAdapter.notifyDataSetChanged();
        } else {
            // Load the selected folder
            if (folderFlag && !currentItemName.equals("Contacts") && !currentItemName.equals("Calendar") && !currentItemName.equals("Call Logs") && !currentItemName.equals("SMS"))
                loadFolderContents(currentItemName);
        }
    }
    // Starts selection mode, which clears any earlier selection, then selects the pressed row
    // under currentItemName and ticks its checkbox.
    private void selectItemFromLongPress(String currentItemPath,View info,boolean isDirectory)
    {
                // Switch to selection mode and select the long-pressed item
                startSelectionAction();
                final CheckBox selectBox;

                selectBox = (CheckBox) info.findViewById(R.id.id_checkbox);
                fileAdapter.selection.put(currentItemName,isDirectory);
                selectBox.setChecked(true);
                actionMode.invalidate();
    }

    // Each onRestore callback queues the named item through downloadFile, passing the boolean as
    // the item's folder flag.
    public void onRestoreRequested(String name, boolean folderFlag) {
        downloadFile(name, folderFlag);
    }
    public void onRestoreConfirmed(String name, boolean folderFlag) {
        downloadFile(name, folderFlag);
    }
    public void onRestoreAllowed(String name, boolean folderFlag) {
        downloadFile(name, folderFlag);
    }
    public void onRestoreGranted(String name, boolean folderFlag) {
        downloadFile(name, folderFlag);
    }
    public void onRestoreApproved(String name, boolean folderFlag) {
        downloadFile(name, folderFlag);
    }
    // Each onSelect callback starts selection mode with the pressed row selected.
    public void onSelectRequested(String name, View view, boolean folderFlag) {
        selectItemFromLongPress(name, view, folderFlag);
    }
    public void onSelectConfirmed(String name, View view, boolean folderFlag) {
        selectItemFromLongPress(name, view, folderFlag);
    }
    public void onSelectAllowed(String name, View view, boolean folderFlag) {
        selectItemFromLongPress(name, view, folderFlag);
    }
    public void onSelectGranted(String name, View view, boolean folderFlag) {
        selectItemFromLongPress(name, view, folderFlag);
    }
    public void onSelectApproved(String name, View view, boolean folderFlag) {
        selectItemFromLongPress(name, view, folderFlag);
    }
    public void onSelectAccepted(String name, View view, boolean folderFlag) {
        selectItemFromLongPress(name, view, folderFlag);
    }
    public void onRestoreAccepted(String name, boolean folderFlag) {
        downloadFile(name, folderFlag);
    }

    // Builds the managed dialogs by id: 0 restore progress, 1 cancel-all confirmation, 2 loading,
    // 3 authenticating, 4 credentials. showDialog reuses a built dialog until removeDialog
    // discards it, so an id that was removed is built again on its next use.
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog restoreDialog;
        switch (id) {
            case 1:
                DialogInterface.OnClickListener confirmOkClickListener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // OK runs cancelAllDownloads, which stops the restore task, the queued
                        // entries and the service's downloads.
                        restoreConfirmDialog.dismiss();
                        cancelAllDownloads();
                    }
                };
                DialogInterface.OnClickListener confirmCancelClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        restoreConfirmDialog.dismiss();
                    }
                };
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View enclLayout = inflater.inflate(
                        R.layout.custom_dialog,
                        (ViewGroup) findViewById(R.id.enclayout));
                TextView information = (TextView) enclLayout
                        .findViewById(R.id.text);
                information.setText(R.string.MESG_CONFIRM_RESTORE_CANCEL);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(enclLayout);
                builder.setPositiveButton(R.string.ok,confirmOkClickListener);
                builder.setNegativeButton(R.string.cancel, confirmCancelClickListener);
                restoreConfirmDialog = builder.create();

                // Back dismisses the confirmation, but touches outside it do not.
                restoreConfirmDialog.setCancelable(true);
                restoreConfirmDialog.setCanceledOnTouchOutside(false);
                restoreDialog = restoreConfirmDialog;
                break;

            case 0:
                // The progress dialogs cannot be dismissed by the user. They stay up until code
                // removes ids 0, 2 or 3.
                progressDialog = new ProgressDialog(WifiDriveListingActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getApplicationContext().getResources().getString(
                        R.string.MESG_DOWNLOAD_PROGRESS));
                restoreDialog = progressDialog;
                break;
            case 2:

                progressDialog = new ProgressDialog(
                        WifiDriveListingActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(
                        R.string.MESG_LOADING));
                restoreDialog = progressDialog;
                break;
            case 3:

                progressDialog = new ProgressDialog(
                        WifiDriveListingActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(
                        R.string.authenticating));
                restoreDialog = progressDialog;
                break;
            case 4:

                // Credential dialog: OK hides the keyboard and starts LoginTask with the entered
                // values, and Cancel closes the screen. Neither button closes the dialog on its
                // own, because it is neither cancelable nor cancelled on outside touch.
                passwordDialog = new AlertDialog.Builder(this).create();
                View.OnClickListener OKButListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        InputMethodManager imm = (InputMethodManager) passwordField
                                .getContext().getSystemService(
                                        INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passwordField
                                .getApplicationWindowToken(), 0);
                        String username="",password="";
                        username=usernameField.getText().toString();
                        password=passwordField.getText().toString();
                        LoginTask lt= new LoginTask(username,password);
                        lt.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);

                        // The dialog is discarded, so a failed login builds it again from the
                        // layout.
                        removeDialog(4);
                    }
                };
                View.OnClickListener cancelListener = new View.OnClickListener() {

                    public void onClick(View v) {
                        removeDialog(1);
                        finish();
                    }
                };
                passwordDialog.setCanceledOnTouchOutside(false);
                passwordDialog.setCancelable(false);
                passwordDialog.setTitle(deviceIp);
                final View textEntryView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.enterwifidevicepassword,
                        (ViewGroup) findViewById(R.id.wifipasswordlayout));
                usernameField=(ClearableEditText) textEntryView.findViewById(R.id.wifideviceusername);

                passwordField=(ClearableEditText) textEntryView.findViewById(R.id.wifidevicepassword);
                okButton = (Button) textEntryView
                        .findViewById(R.id.id_but_ok);
                cancelButton = (Button) textEntryView
                        .findViewById(R.id.id_but_cancel);
                okButton.setOnClickListener(OKButListener);
                cancelButton.setOnClickListener(cancelListener);
                passwordDialog.setView(textEntryView, 0, 0, 0, 0);
                passwordDialog.setInverseBackgroundForced(true);
                passwordDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                restoreDialog = passwordDialog;
                break;
            default:
                restoreDialog = super.onCreateDialog(id);
                break;
        }

        return restoreDialog;
    }
    // Splits the selection into folder paths and file paths under currentPath, ends selection mode
    // and shows progress dialog 0. Both lists then go to startDownloadQueue on a new thread, so
    // the store lookups there run off the main thread.
    public void restoreSelectedItems() {
        downloadPaths=new ArrayList<String>();
        queuePaths=new ArrayList<String>();
        FileListAdapter.SelectionState adapterState=fileAdapter.selection;
        Iterator<String> itemKeyIterator= adapterState.keys().iterator();
        while(itemKeyIterator.hasNext())
        {
            String fileName=itemKeyIterator.next();
            if(fileAdapter.selection.isFolder(fileName))
            {
                downloadPaths.add(currentPath+fileName);
            }
            else
                queuePaths.add(currentPath+fileName);
        }
        // The selection has already been copied into the two lists, so ending the mode here, which
        // returns the adapter to normal mode, loses nothing.
        actionMode.finish();
        showDialog(0);
        fileAdapter.notifyDataSetChanged();
        Thread downloadThread=new Thread(new Runnable(){
            public void run(){
                startDownloadQueue(downloadPaths, queuePaths);
            }});
        downloadThread.start();

    }

    /**
     * Reloads the current folder when the list is swiped down
     */
    @Override
    public void onRefresh()
    {
        // forceReload makes this listing record its folder names in BackupState again.
        forceReload=true;
        loadFolderContents("");
    }

    /**
     * Lists the folders and files of the given sub folder of the current path on a
     * background thread. If the listing fails the refresh indicator is reset and the
     * list is left as is.
     */
    private void loadFolderContents(final String path) {
        // creates and starts thread

        showDialog(2);
        // Swipe-refresh changes are sent through handlers so they run on the main thread.
        loadStartedHandler.sendEmptyMessage(0);
        Runnable loadFinished = new Runnable() {
            public void run() {
                // Folders exclude hidden entries and the thumbnails folder. jcifs reports
                // directory names with a trailing "/", which is why the comparison includes it.
                SmbFileFilter dirFilter = new SmbFileFilter() {
                    @Override
                    public boolean accept(SmbFile f) throws SmbException {

                         if (!f.isDirectory() || f.isHidden()||f.getName().equalsIgnoreCase("idrive.thumbs/")) {
                            return false;
                        }
                        return true;
                    }};
                // Files exclude hidden entries, anything named temp, and names ending in .temp.
                SmbFileFilter fileFilter = new SmbFileFilter() {
                    @Override
                    public boolean accept(SmbFile f) throws SmbException {
                        if (!f.isFile() || f.isHidden()
                                || f.getName().equalsIgnoreCase("temp")||f.getName().endsWith(".temp")) {
                            return false;
                        }
                        return true;
                    }
                };
                String fileName="";
                int fileIndex=0;
                SmbFile f =null;
                // Credentials saved by LoginTask. Before any login, admin and an empty password
                // are used.
                SharedPreferences prefs = AppPrefs.get();
                String username = prefs.getString("wifidevice_username", "admin");
                String password = prefs.getString("wifidevice_password", "");
                NtlmPasswordAuthentication sess = new NtlmPasswordAuthentication(null, username, password);
                // An empty path lists currentPath itself; a name lists that child folder, whose
                // URL gets the trailing slash jcifs expects for directories.
                try{if(path.equals("")){f = new SmbFile(currentPath+path,sess); }
                else{f = new SmbFile(currentPath+path+"/",sess);}}
                catch(MalformedURLException e){e.printStackTrace();}
                try
                {
                    if(f != null)
                    {
                        if(f.isDirectory())
                        {
                            // The same folder is listed twice, once with each filter.
                            SmbFile folders[] = f.listFiles(dirFilter);
                            SmbFile files[] = f.listFiles(fileFilter);
                            folderCount=0;
                            fileCount=0;
                            // items is sized for whichever arrays came back, with folders first.
                            if(folders != null && files != null)
                            {
                                folderCount=folders.length;
                                fileCount=files.length;
                                items = new FileItem[folders.length + files.length];
                            }
                            else if(files != null)
                            {
                                fileCount=files.length;
                                items = new FileItem[files.length];
                            }
                            else if(folders!=null)
                            {
                                folderCount=folders.length;
                                items = new FileItem[folders.length];
                            }
                            else
                            {
                                items = new FileItem[0];
                            }

                         // fileIndex ends at folders.length, or stays 0 without folders, which is
                         // where the file entries start in items.
                         for(fileIndex = 0; folders != null && fileIndex < folders.length; fileIndex++)
                            {
                                String prefName = "";
                                String truncatedFolderName = folders[fileIndex].getName();
                                // Drops jcifs' trailing "/" so the stored name is the bare folder
                                // name.
                                fileName = truncatedFolderName.substring(0, folders[fileIndex].getName().length() - 1);
                                items[fileIndex] =new FileItem(fileName,R.drawable.folder_ft,true);
                                // Any empty-path listing with forceReload set records the listed
                                // folder names, so a swipe refresh inside a subfolder records that
                                // subfolder's folders too. BackupState.isExcludedPath later
                                // decides which names are shown cut at the first underscore.
                                if(path.equals("")&&forceReload)
                                {
                                    prefName = fileName;
                                    BackupState.addExcludedPath(prefName);
                                }
                            }
                            if(files != null)
                            for(int i=0;i<files.length;i++)
                            {
                                String fullfilename=files[i].getName();
                                int extIndex=fullfilename.lastIndexOf(".");
                                String fileExtension="";
                                if(extIndex!=-1)
                                    fileExtension=fullfilename.substring(extIndex+1);
                                // Example: photo.JPG gives the extension JPG, archive.tar.gz gives
                                // gz, and a name without a dot gives an empty extension.
                                items[fileIndex+i]=new FileItem(fullfilename,AppUtils.getIconForExtension(fileExtension),false);
                            }
                            // Removes empty slots so that list positions match array indexes.
                            items=compactItems();

                            // currentPath moves into the child only after its listing succeeds. A
                            // listing that throws leaves the previous folder current.
                            if(!path.equals("")) {
                                currentPath = currentPath + path + "/";
                            }
                            if(!path.equals(""))
                            {
                                folderTitle=path;
                                // A recorded folder name is shown cut at its first underscore.
                                if(folderTitle.indexOf("_") != -1&&BackupState.isExcludedPath(folderTitle)) {
                                    folderTitle=path.substring(0, folderTitle.indexOf("_"));
                                }
                            }
                            else
                            {
                                if(currentPath.equalsIgnoreCase(rootPath)) {
                                    folderTitle = getResources().getString(R.string.local_backup);
                                }
                            }
                        }
                    }
                    // The root title is also set when f was null or not a directory.
                    if(currentPath.equalsIgnoreCase(rootPath)) {
                        folderTitle = getResources().getString(R.string.local_backup);
                    }
                    // Only an empty-path listing clears forceReload. If the listing throws, the
                    // flag stays set for the next attempt.
                    if(path.equals("")) {
                    forceReload=false;
                    }
                }
                catch (SmbException e) {
                    e.printStackTrace();
                // The refresh indicator is reset here as well, and loadFinishedHandler does it
                // again on the main thread.
                try{
                    swipeRefresh.setEnabled(true); //enable
                    swipeRefresh.setRefreshing(false);

                    }catch(Exception e1){e1.printStackTrace();}
                }
                //data is ready so post to anything waiting
                loadFinishedHandler.sendEmptyMessage(0);
            }


        };
        // The listing runs on a plain thread. After success or an SmbException it posts to
        // loadFinishedHandler, which removes dialog 2 and redraws.
        Thread loadThread=new Thread(loadFinished);
        loadThread.start();
    }
    // Returns items without its empty slots, in order; for example [A, null, B] gives [A, B]. When
    // nothing is left and both name arrays are set, it instead returns an array of their combined
    // length with no entries filled in.
    private FileItem[] compactItems()
    {
        FileItem []compactedItems=null;
        int dummyItemCount=0;
        for(int x=0;x<items.length;x++)
        {
            if(items[x]==null)
            {
                dummyItemCount++;
            }
        }
        int itemsCount=items.length-dummyItemCount;
        compactedItems=new FileItem[itemsCount];
        int compactedIndex=0;
        for(int x=0;x<items.length;x++)
        {

            if(items[x]!=null)
            {
                compactedItems[compactedIndex]=items[x];
                compactedIndex++;
            }
        }
        if(itemsCount==0&&folderNames!=null&&fileNames!=null)
        {
            compactedItems=new FileItem[folderNames.length+fileNames.length];
        }
        return  compactedItems;

    }

    // Matches the service to the queue. When entries with status new exist, the service is started
    // if not running and then bound; an empty queue stops a running service. Called from onResume.
    private void syncDownloadService()
    {
        String cbStatus = AppUtils.getDownloadsWithStatus(
                getApplicationContext(), "new");
        // The service is matched by its full class name as text, so renaming or moving the class
        // means changing this string.
        boolean service_running=AppUtils.isServiceRunning(getApplicationContext(), "com.dordero.android.localbackup.LocalBackupDownloadService");
        if(cbStatus!=null&&!cbStatus.equalsIgnoreCase(""))
        {

            if(!service_running)
            {
                Intent downloadServiceIntent = new Intent(getApplicationContext(),
                        LocalBackupDownloadService.class);
                getApplicationContext().startService(downloadServiceIntent);

            }
            bindDownloadService();
        }
        else
        {
            if(service_running)
            {
                Intent downloadServiceIntent = new Intent(getApplicationContext(),LocalBackupDownloadService.class);
                getApplicationContext().stopService(downloadServiceIntent);
            }
        }
    }

    /**
     * Queues a single item for download, scanning its backup set first when
     * the local drive store has no entries for it
     */
   private void downloadFile(String currentItemName, boolean filePath) {
       String fullPath = "";
       LocalDriveStore store = new LocalDriveStore(getApplicationContext());
       SharedPreferences prefs =
               AppPrefs.get();
       String userName = prefs.getString(
               "username", "");
       try {
           fullPath = currentPath + currentItemName;
           // The local store is used only when the user's table exists and already holds rows
           // under this path. Otherwise the item's backup set is scanned first.
           boolean isFirstTime = store.tableExists(userName);
           if (isFirstTime && store.countByPathPrefix(fullPath, userName) > 0)
           {
               startSingleDownload(fullPath, filePath);
           } else
           {
               String appKey = userName;
               AppUtils.prepareLocalDriveScan(getApplicationContext(), appKey);
               ArrayList<String> downloadPaths = new ArrayList<String>();
               downloadPaths.add(fullPath);
               // Example: for .../backup folder/u1/Photos/a.jpg with user u1, parentUrl ends at
               // .../backup folder/u1/ and folderToScan becomes .../backup folder/u1/Photos. An
               // item directly under u1 is scanned by itself. A path without that segment makes
               // substring throw, and the empty catch drops the request.
               String baseString = "/Examplesoft Mobile Backup/"+appKey+"/";
               String parentUrl=fullPath.substring(0, fullPath
                       .indexOf(baseString)) + baseString;
               String folderToScan=fullPath.replaceFirst(parentUrl,"");
               if (folderToScan.indexOf("/") == -1)
                   folderToScan = parentUrl + folderToScan;
               else
                   folderToScan = parentUrl + folderToScan.substring(0, folderToScan.indexOf("/"));
               // Progress dialog 0 stays up until onRestoreQueued removes it.
               showDialog(0);
               // The activity is passed as the ScanCallback, so the scan result comes back to
               // onSingleScanCompleted or onScanCompleted.
               pendingDownloadTask = new LocalDriveScanTask(downloadPaths,filePath,
                       getApplicationContext(), this, folderToScan);

               pendingDownloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);

           }
       }catch(Exception e){}

    }

   // Removes one path from the persistent queue and, if bound, from the service. The row then
   // redraws from its new status.
   public void cancelFileDownload(String currentItemPath)
    {
        AppUtils.removeFromDownloadQueue(getApplicationContext(), currentItemPath);
        if(downloadService!=null)
            downloadService.cancelDownload(currentItemPath);
        fileAdapter.notifyDataSetChanged();
    }
    // Cancels the restore task unless it has finished, removes every queued entry with status new
    // and the service's downloads, then refreshes the rows and the status bar.
    public void cancelAllDownloads() {
          if(downloadTask!=null)
          {
              if(downloadTask.getStatus()!=BackgroundTask.TaskStatus.FINISHED)
                downloadTask.cancel(true);
          }
        AppUtils.removeDownloadsWithStatus(getApplicationContext(),
                "new");
        if(downloadService!=null)
        downloadService.cancelAllDownloads();
        fileAdapter.notifyDataSetChanged();
        updateDownloadBar();
    }
    //----Convenience method to start a single download from its full original path
    public  void startSingleDownload(String currentItemPath,boolean filePath) {
        String currentItemPath1 = currentItemPath;
        ArrayList<String> downloadPaths1 = new ArrayList<String>();
        downloadPaths1.add(currentItemPath1);
        // Dialog 0 is shown only when a progress dialog has been built before and is not currently
        // up.
        if (progressDialog != null &&
                !progressDialog.isShowing() && !isFinishing()) {
            showDialog(0);
        }
        downloadTask = new LocalBackupRestoreTask(downloadPaths1, filePath,
                                getApplicationContext(), this, deviceIp);
        downloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);

        // A started service keeps running after onPause unbinds from it.
        startService(new Intent(
                getApplicationContext(),
                LocalBackupDownloadService.class));
        bindDownloadService();
        fileAdapter.notifyDataSetChanged();
    }

    // BackupCallback from the restore task: removes progress dialog 0, binds again and refreshes
    // the status bar.
    @Override
    public void onRestoreQueued() {
        removeDialog(0);
        bindDownloadService();
        updateDownloadBar();
    }

    // ScanCallback for multi-item scans: starts the restore with the folder and file lists and
    // brings up the service.
    @Override
    public void onScanCompleted(ArrayList<String> restorePaths, ArrayList<String> restoreQueue) {
        downloadTask = new LocalBackupRestoreTask(restorePaths, restoreQueue,
                getApplicationContext(), this, deviceIp);
        downloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
        startService(new Intent(getApplicationContext(),
                LocalBackupDownloadService.class));
        bindDownloadService();
    }

    // Single-item scan: only the first path is restored.
    @Override
    public void onSingleScanCompleted(ArrayList<String> restorePaths, boolean filePath) {
        startSingleDownload(restorePaths.get(0), filePath);
    }

    //---Used for restore case, when there are multiple files in download queue----//
    public void startDownloadQueue(ArrayList<String> downloadPaths,ArrayList<String> queuePaths) {
        // Runs on the thread started by restoreSelectedItems. The scan folder is derived from the
        // first folder path, or from the first file path when no folders were chosen; with both
        // lists empty nothing happens. If the store holds rows under that folder the restore
        // starts directly, otherwise a scan runs first. Either task is started through
        // taskStartHandler.
        LocalDriveStore store = new LocalDriveStore(getApplicationContext());
        SharedPreferences prefs = AppPrefs.get();
        String userName = prefs.getString(
                "username", "");
        try {
            String baseString = "/Examplesoft Mobile Backup/" + userName + "/";
            String fullPath = "";
            if (downloadPaths.size() > 0)
                fullPath = downloadPaths.get(0);
            else if (queuePaths.size() > 0)
                fullPath = queuePaths.get(0);
            else
                return;
            String parentUrl = fullPath.substring(0, fullPath
                    .indexOf(baseString)) + baseString;
            String folderToScan=fullPath.replaceFirst(parentUrl,"");
            if (folderToScan.indexOf("/") == -1)
                folderToScan = parentUrl + folderToScan;
            else
                folderToScan = parentUrl + folderToScan.substring(0, folderToScan.indexOf("/"));

            boolean isFirstTime = store.tableExists(userName);
            if (isFirstTime && store.countByPathPrefix(folderToScan, userName) > 0) {
                downloadTask = new LocalBackupRestoreTask(
                        downloadPaths, queuePaths, getApplicationContext(),
                        this, deviceIp);
                // The task object is assigned before the message, so the handler finds it when the
                // message runs.
                taskStartHandler
                        .sendEmptyMessage(0);
                startService(new Intent(getApplicationContext(),
                        LocalBackupDownloadService.class));
                bindDownloadService();
            }
            else {
                String appKey = userName;
                AppUtils.prepareLocalDriveScan(getApplicationContext(), appKey);
                pendingDownloadTask = new LocalDriveScanTask(
                        downloadPaths, queuePaths, getApplicationContext(),
                        this, folderToScan);
                taskStartHandler
                        .sendEmptyMessage(1);
            }
        }
        catch(Exception e){e.printStackTrace();}

    }
    //---connect to download service
    public ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder to reach the service object.
            // onServiceDisconnected leaves downloadService as it was.
            downloadService = (LocalBackupDownloadService) ((ServiceBinder) binder).getService();
        }
        public void onServiceDisconnected(ComponentName arg) {}
    };
    // binds to the download service
    void bindDownloadService()
    {
        // BIND_AUTO_CREATE creates the service for the binding if it is not already running.
        bindService(
                new Intent(getApplicationContext(),
                        LocalBackupDownloadService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound=true;
    }
    //disconnects from download service
    void unbindDownloadService()
    {
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    // -----Refreshes the file listing after a folder navigation------ //

    void refreshFileList() {
        // Runs on the main thread after each listing. A new adapter is built over the new items,
        // keeping the current selection and selection mode if one is active. The empty text and
        // the footer counts are then set.
        getSupportActionBar().setTitle(folderTitle);
        if (fileAdapter != null
                && fileAdapter.getViewMode() == UploadColumns.SELECTION_MODE) {
            FileListAdapter.SelectionState columnProp = fileAdapter.selection;
            fileAdapter = new FileListAdapter(this,items,columnProp);
        } else {
            fileAdapter = new FileListAdapter(this,items);

        }

        // A null items array, before any listing succeeds, takes the else branch, where the zero
        // counts hide the footer.
        if(items!=null&&items.length==0)
        {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setAdapter(fileAdapter);
            countView.setVisibility(View.GONE);
        }
        else
        {
            emptyTextView.setVisibility(View.INVISIBLE);
            listView.setAdapter(fileAdapter);
            if(folderCount!=0||fileCount!=0)
            {
                // Example: 3 folders and 12 files give "3", the folders string, "12" and the files
                // string joined without extra spaces.
                countView.setText(""+folderCount+getResources().getString(R.string.folders)+""+fileCount+getResources().getString(R.string.files));
                countView.setVisibility(View.VISIBLE);
            }
            else
            {
                countView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Nested adapter class used to display a list of files or folders
     *
     */
      public class FileListAdapter extends BaseAdapter {

          private WifiDriveListingActivity activity;
          private FileItem[] items;
          private int viewMode = UploadColumns.NORMAL_MODE;


          public int getViewMode() {
              return viewMode;
          }

          public void setViewMode(int viewMode) {
              this.viewMode = viewMode;
          }

          /**
           * Passed on to the next adapter when refreshFileList rebuilds during selection mode.
           */
          public SelectionState selection;

          /**
           * Selected names mapped to their folder flag. The name is the key, so two rows with the
           * same name share one entry.
           */
          public class SelectionState
          {
              public HashMap<String,Boolean> selectedItems=new HashMap<String,Boolean> ();
              public void clear()
              {
                  selectedItems.clear();
              }
              public  boolean contains(String s)
              {
                  return selectedItems.containsKey(s);

              }
              /**
               * Returns null for a name that is not selected.
               */
              public Boolean isFolder(String s)
              {
                return  selectedItems.get(s);
              }
              public Set<String> keys()
              {
                  return  selectedItems.keySet();
              }
              public void put(String s,Boolean b)
              {
                  selectedItems.put(s, b);
              }
              public void remove(String s)
              {
                  selectedItems.remove(s);
              }
              public int size()
              {
                  return selectedItems.size();
              }

          }

          public FileListAdapter(WifiDriveListingActivity activity,
                  FileItem[] values) {
              this.activity = activity;
              this.items = values;
              selection=new SelectionState();


          }

          /**
           * Starts in selection mode with an existing selection.
           */
          public FileListAdapter(WifiDriveListingActivity activity, FileItem[] files,SelectionState selectionColumnProperties) {
              this.activity = activity;
              this.items = files;
              viewMode = UploadColumns.SELECTION_MODE;
              selection = selectionColumnProperties;


          }

          /**
           * A null items array counts as 0 rows through the caught exception.
           */
          @Override
          public int getCount() {
              int count = 0;
              try {
                  count = items.length;
              } catch (Exception e) {
              }

              return count;
          }

          @Override
          public Object getItem(int position) {
              // Rows are read from items by position instead of through this method.
              return null;
          }

          @Override
          public long getItemId(int position) {
              return position;
          }


          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
              // Builds each row. The content description is the full SMB path, which
              // DownloadProgressReceiver uses to find the row. The restore and cancel icons act on
              // that path, and image and video types get a thumbnail. Queue status from AppUtils
              // and progress from the service decide which of the restore icon, cancel icon,
              // status text and checkbox show.
              View rowView = null;
              ItemViewHolder holder= new ItemViewHolder();

                rowView = activity.getLayoutInflater().inflate(
                        R.layout.itemwifidrivefiles, null);

                holder.checkboxLayout = (RelativeLayout) rowView
                        .findViewById(R.id.ck_rllayout);

                holder.iconView = (ImageView) rowView
                        .findViewById(R.id.id_ImageView_shortcut);

                holder.nameView = (TextView) rowView.findViewById(R.id.filefoldername);

                holder.dateView = (TextView) rowView
                        .findViewById(R.id.filefoldermoddate);

                holder.restoreIcon = (ImageView) rowView
                        .findViewById(R.id.id_restore);

                holder.cancelIcon = (ImageView) rowView
                        .findViewById(R.id.id_download_cancel);

                holder.checkBox = (CheckBox) rowView
                        .findViewById(R.id.id_checkbox);
                holder.videoIcon=(ImageView)rowView.findViewById(R.id.vdoIcon);

            final String name=items[position].toString();
            final boolean folder= items[position].isFolder();
            final String path=currentPath+name;
            // Lookup key for progress broadcasts, which carry the same full path.
            rowView.setContentDescription(path);
            holder.cancelIcon.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                    cancelFileDownload(path);
                }
            });
            // Uses the same permission gate as a tap. Files inside a media folder, found by
            // currentPath containing a media name, also need only storage. Data kinds go to their
            // own restore helpers, media to restoreStorageItem, and everything else to
            // restoreOther.
            holder.restoreIcon.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v)
                {
                            SharedPreferences prefs = getSharedPreferences("IDrivePremissionFile", MODE_PRIVATE);
                            neverAskAgain = prefs.getBoolean("isNeverAskAgain", neverAskAgain);
                            if (name.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                                if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,contactPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,contactPermissions)) {
                                    if (!neverAskAgain) {
                                        permissionDenied = true;
                                    }
                                }
                                RestorePermissionHelper.restoreContacts(WifiDriveListingActivity.this, name, folder);

                            } else if (name.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                                if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,calendarPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,calendarPermissions)) {
                                    if (!neverAskAgain) {
                                        permissionDenied = true;
                                    }
                                }
                                RestorePermissionHelper.restoreCalendar(WifiDriveListingActivity.this, name, folder);

                            } else if (name.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                                if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,smsPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,smsPermissions)) {
                                    if (!neverAskAgain) {
                                        permissionDenied = true;
                                    }
                                }
                                RestorePermissionHelper.restoreSms(WifiDriveListingActivity.this, name, folder);

                            } else if (name.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                                if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,callLogPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,callLogPermissions)) {
                                    if (!neverAskAgain) {
                                        permissionDenied = true;
                                    }
                                }
                                RestorePermissionHelper.restoreCallLogs(WifiDriveListingActivity.this, name, folder);

                            }
                            else {
                                if (name.equals(getResources().getString(R.string.PHOTOS_lISTITEM))
                                        ||name.equals(getResources().getString(R.string.VIDEOS_lISTITEM))
                                        ||name.equals(getResources().getString(R.string.MUSIC_lISTITEM))
                                        ||name.equals(getResources().getString(R.string.APPS_lISTITEM))
                                        ||name.equals(getResources().getString(R.string.OTHERFILES_lISTITEM_TEXT))) {
                                    if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,storagePermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,storagePermissions)) {
                                        if (!neverAskAgain) {
                                            permissionDenied = true;
                                        }
                                    }
                                }

                                else if (currentPath.contains(getResources().getString(R.string.PHOTOS_lISTITEM))
                                        || currentPath.contains(getResources().getString(R.string.VIDEOS_lISTITEM))
                                        || currentPath.contains(getResources().getString(R.string.MUSIC_lISTITEM))
                                        || currentPath.contains(getResources().getString(R.string.APPS_lISTITEM))
                                        || currentPath.contains(getResources().getString(R.string.OTHERFILES_lISTITEM_TEXT))) {
                                    if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,storagePermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,storagePermissions)) {
                                        if (!neverAskAgain) {
                                            permissionDenied = true;
                                        }
                                    }
                                }

                                else {
                                    if (!PermissionUtils.hasPermissions(WifiDriveListingActivity.this,allPermissions)&&!PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,allPermissions)) {
                                        if (!neverAskAgain) {
                                            permissionDenied = true;
                                        }
                                    }
                                    RestorePermissionHelper.restoreOther(WifiDriveListingActivity.this, name, folder);
                                    return;
                                }
                                RestorePermissionHelper.restoreStorageItem(WifiDriveListingActivity.this, name, folder);
                            }
                }
            });
            String nameToShow=name;
            // Folder names are shortened the same way as the title.
            if(folder&&nameToShow.indexOf("_")!=-1&&BackupState.isExcludedPath(nameToShow))
                nameToShow=nameToShow.substring(0,nameToShow.indexOf("_"));
            holder.nameView.setText(nameToShow);
            String mimeType=AppUtils.getMimeType(name);
            // The position doubles as the request id for thumbnail loads.
            if(mimeType.indexOf("image")!=-1){
                activity.loadThumbnail(activity,position, path, holder.iconView.getWidth(),
                        holder.iconView.getHeight(),mimeType, holder.iconView);
            }
            else if(mimeType.indexOf("video")!=-1){
                activity.loadThumbnail(activity,position,
                        path, holder.iconView.getWidth(),
                        holder.iconView.getHeight(),mimeType, holder.iconView);
            }

            else
            {
                holder.iconView.setImageResource(items[position].getIconRes());
            }
            // The video badge is only ever turned on here. Each new row starts from the layout's
            // default visibility.
            if(mimeType.indexOf("video")!=-1)
            {
                holder.videoIcon.setVisibility(View.VISIBLE);
            }

              String downloadStatus=AppUtils.getDownloadStatus(activity, path);
              // When unbound, this returns "0", so no row reaches the 100 case.
              String progress=WifiDriveListingActivity.this.getDownloadProgress(path);
              // 100% progress shows the restore icon whatever the queue says. Otherwise the queue
              // status decides: absent, finished or not in queue shows the restore icon; new shows
              // the cancel icon with progress or a waiting note; started shows the percentage.
              if(progress.equalsIgnoreCase("100"))
              {
                  holder.dateView.setVisibility(View.GONE);
                  holder.cancelIcon.setVisibility(View.GONE);
                  holder.restoreIcon.setVisibility(View.VISIBLE);
              }
              else if(downloadStatus==null||downloadStatus.equals("finished")||downloadStatus.equals("not in queue"))
              {
                  holder.cancelIcon.setVisibility(View.GONE);
                  holder.dateView.setVisibility(View.GONE);
                  holder.restoreIcon.setVisibility(View.VISIBLE);
              }
              else if(downloadStatus.equals("new"))
              {
                  holder.cancelIcon.setVisibility(View.VISIBLE);
                  holder.restoreIcon.setVisibility(View.GONE);
                  String status=WifiDriveListingActivity.this.getDownloadStatus(path);

                // A new entry that the service reports as started, or that is its current
                // download, shows its percentage instead of the waiting note.
                if(status.equals("started")||LocalBackupDownloadService.currentDownloadPath.equals(path))
                {
                      holder.dateView.setTextColor(Color.RED);
                      holder.dateView.setText(progress+"% downloaded");
                  }
                  else{
                         holder.dateView.setTextColor(Color.RED);
                         holder.dateView.setText("Waiting to download...");
                  }
                      holder.dateView.setVisibility(View.VISIBLE);
              }
              else if(downloadStatus.equals("started"))
              {
                  holder.restoreIcon.setVisibility(View.GONE);
                  holder.cancelIcon.setVisibility(View.VISIBLE);
                  holder.dateView.setTextColor(Color.RED);
                  holder.dateView.setText(progress+"% downloaded");
                  holder.dateView.setVisibility(View.VISIBLE);
              }
              else
              {
                  holder.restoreIcon.setVisibility(View.VISIBLE);
                  holder.cancelIcon.setVisibility(View.GONE);
                  holder.dateView.setVisibility(View.GONE);
              }

              // This pass overrides the one above. Normal mode hides every checkbox. Selection
              // mode shows checkboxes, reflecting the selection, only on rows outside the queue,
              // while queued rows keep the cancel icon.
              if (viewMode == UploadColumns.NORMAL_MODE){

                  if(downloadStatus==null||downloadStatus.equals("finished")||downloadStatus.equals("not in queue")) //not in download queue
                  {
                      holder.checkBox.setVisibility(View.GONE);
                      holder.restoreIcon.setVisibility(View.VISIBLE);
                      holder.cancelIcon.setVisibility(View.GONE);
                      holder.dateView.setVisibility(View.GONE);
                  }
                  else if(downloadStatus.equals("new")||downloadStatus.equals("started"))
                  {
                      holder.checkBox.setVisibility(View.GONE);
                      holder.restoreIcon.setVisibility(View.GONE);
                      holder.cancelIcon.setVisibility(View.VISIBLE);
                  }

             }
              else
              {
                  if(downloadStatus==null||downloadStatus.equals("finished")||downloadStatus.equals("not in queue")) {


                      holder.checkBox.setVisibility(View.VISIBLE);
                      holder.restoreIcon.setVisibility(View.GONE);
                      holder.cancelIcon.setVisibility(View.GONE);
                      if (!selection.contains(name))
                          holder.checkBox.setChecked(false);
                      else
                          holder.checkBox.setChecked(true);
                      }
                      else if(downloadStatus.equals("new")||downloadStatus.equals("started"))
                      {
                          holder.checkBox.setVisibility(View.GONE);
                          holder.restoreIcon.setVisibility(View.GONE);
                          holder.cancelIcon.setVisibility(View.VISIBLE);
                          if (!selection.contains(name))
                              holder.checkBox.setChecked(false);
                          else
                              holder.checkBox.setChecked(true);
                      }

                  }


            return rowView;
          }
      }

    /**
     * Restarts the download service connection and the receivers
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs with the queue each time the screen returns, since onPause unbinds from the
        // service.
        syncDownloadService();
        registerReceivers();
        updateDownloadBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindDownloadService();
        try
        {
            // The receivers are registered again in onResume.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceStatusReceiver);
        }
        catch (Exception e)
        {}
    }
    public void registerReceivers()
    {
           // Progress broadcasts go to one reused DownloadProgressReceiver. The status receiver
           // listens on an action named after the service class.
           IntentFilter progressFilter = new IntentFilter("com.dordero.intent.action.idrive.LOCAL_DOWNLOAD_PROGRESS");
            progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if(progressReceiver==null)
                progressReceiver=new DownloadProgressReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    progressReceiver,
                    progressFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceStatusReceiver,
                new IntentFilter("com.dordero.android.localbackup.LocalBackupDownloadService"));
    }
    public String getDownloadStatus(String filePath)
    {
        // Returns "not connected" when the service is not bound, because the call on null throws
        // and is caught.
        String progress="not connected";
        try
        {
            progress = downloadService.getDownloadStatus(filePath);
        }
        catch (Exception e)
        {
        }
        return progress;
    }
    public String getDownloadProgress(String filePath) {
        // Returns "0" when the service is not bound.
        String progress = "0";
        try {
            progress = downloadService.getDownloadProgress(filePath);
        }catch (Exception e){
        }
        return progress;
    }
    private class DownloadProgressReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Finds the visible row whose content description equals the broadcast path and
            // updates it in place without rebuilding the adapter. Progress 100 or -1 restores the
            // idle look; any other value shows the percentage. A path that is not on screen leaves
            // row null, and the resulting exception is caught.
            try
            { String filePath = intent.getStringExtra("path");
            Integer progress = intent.getIntExtra("progress",
            0);
            View row=null;
            for(int k=0;k<listView.getChildCount();k++)
            {
            View child=listView.getChildAt(k);
            if(child.getContentDescription().equals(filePath))
            {
            row=child;
            break;
            }
            }
            TextView dateView=(TextView)row.findViewById(R.id.filefoldermoddate);
            ImageView restoreIcon=(ImageView)row.findViewById(R.id.id_restore);
            ImageView cancelIcon=(ImageView)row.findViewById(R.id.id_download_cancel);
            if(progress==100||progress==-1)
            {
                dateView.setVisibility(View.GONE);
                cancelIcon.setVisibility(View.GONE);
                restoreIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                cancelIcon.setVisibility(View.VISIBLE);
                restoreIcon.setVisibility(View.GONE);
                dateView.setTextColor(Color.RED);
                dateView.setText(progress + getResources().getString(R.string.downloaded));
                dateView.setVisibility(View.VISIBLE);

            }
            }catch(Exception e){}
        }
    }

    public class ServiceStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any broadcast from the service refreshes the status bar and all rows. fileAdapter is
            // null before the first listing, which the catch covers.
            try
            {
                updateDownloadBar();
                fileAdapter.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void verifyStoredCredentials() {

        // Used on a normal start: the saved credentials, or admin with an empty password, are
        // tried first, so the credential dialog only appears when they fail.
        SharedPreferences prefs = AppPrefs
                .get();
        String username = prefs.getString(
                "wifidevice_username", "admin");
        String password = prefs.getString(
                "wifidevice_password", "");
        LoginTask lt= new LoginTask(username,password);
        lt.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns "" if the shares of the drive can be read, "1" if the drive has a single
     * share and "2" if the login failed or no share was found
     */
    public String validateDeviceLogin(String username,String password)
    {
        String []credentialsBuffer=null;
            NtlmPasswordAuthentication remoteSession= new NtlmPasswordAuthentication(null, username, password);
            // Lists the shares at the host root.
            String smbPath = "smb://" + deviceIp + "/";
            SmbFile currentfolder = null;
            try {
                currentfolder = new SmbFile(smbPath,
                        remoteSession);
                credentialsBuffer = currentfolder.list();

            } catch (SmbAuthException e){e.printStackTrace();}
            catch (SmbException e){e.printStackTrace();}
            catch (MalformedURLException e){e.printStackTrace();}
            String response="2";
            if (credentialsBuffer != null && credentialsBuffer.length > 0) {
                // Example: a host with shares A and B returns "" when both can be opened; a host
                // with only share A returns "1".
                if (credentialsBuffer.length == 1) {response="1";}
                else
                {
                    // Each visible share is opened and listed. The first authentication, URL or
                    // SMB error fails the whole check with "2".
                    for(int i=0;i<credentialsBuffer.length;i++)
                    {
                        try
                        {
                            smbPath = "smb://" + deviceIp +"/" ;
                            currentfolder = new SmbFile(smbPath+credentialsBuffer[i]+"/",
                                    remoteSession);
                            if (currentfolder.isDirectory()&&!currentfolder.isHidden())
                            {
                                currentfolder.list();

                            }
                        } catch (SmbAuthException e)
                        { e.printStackTrace();
                            return "2";

                        } catch (MalformedURLException e)
                        { e.printStackTrace();
                            return "2";

                        } catch (SmbException e)
                        { e.printStackTrace();
                            return "2";
                        }
                    }
                    response="";

                }

            }
            return response;
    }

    public void setupRestoreRoot() {

        // Runs on a worker thread to find the backup folder. With one visible share, the folder
        // path is created there if missing. With several, the first share that already has the
        // backup folder gets the account folder. If none has it, the whole path is created on the
        // last share. rootPath and currentPath then point at the account folder, and the root is
        // listed with forceReload set.
        final SmbFileFilter dirFilter = new SmbFileFilter() {
            @Override
            public boolean accept(SmbFile f) throws SmbException {
                if (f.isDirectory()&&! f.isHidden())
                {
                    return true;
                }
                return false;
            }
        };

        final String baseUrl="smb://" + deviceIp + "/";
        // Dialog 2 is removed by loadFinishedHandler, reached either through loadFolderContents or
        // through the catch blocks here.
        showDialog(2);
        Runnable loadFinishedTask = new Runnable() {
            public void run() {
                try {
                    int fileIndex=0;
                    SharedPreferences prefs = AppPrefs.get();
                    String username = prefs.getString("wifidevice_username", "admin");
                    String password = prefs.getString("wifidevice_password", "");
                    String appKey=prefs.getString("username", "");
                    NtlmPasswordAuthentication sess = new NtlmPasswordAuthentication(null, username, password);
                    SmbFile f = new SmbFile(baseUrl,sess);
                    if(f.isDirectory())
                    {
                        SmbFile[] files=f.listFiles(dirFilter);
                        if(files.length==1)
                        {
                            // jcifs share paths end in "/", so the folder name is appended
                            // directly.
                            String path = files[0].getPath() + "Examplesoft Mobile Backup";
                            path+="/"+appKey;
                            f = new SmbFile(path, sess);
                            if(!f.exists())
                            {
                                f.mkdirs();
                            }
                         // Kept ending in "/" so names can be appended later.
                         if(!f.getPath().endsWith("/"))
                                 currentPath=f.getPath() + "/";
                            else
                                 currentPath = f.getPath();
                            rootPath=currentPath;
                        }
                        else
                        {
                            for (fileIndex = 0; fileIndex < files.length; fileIndex++) {
                                String path=files[fileIndex].getPath()+"Examplesoft Mobile Backup";
                                f = new SmbFile(path,sess);
                                if(!f.exists())
                                {
                                    if(fileIndex==(files.length-1)) //last directory and not found
                                    {
                                        path+="/"+appKey;
                                        f = new SmbFile(path, sess);
                                        if(!f.exists())
                                        {
                                            f.mkdirs();
                                        }
                                        if(!f.getPath().endsWith("/"))
                                                currentPath=f.getPath() + "/";
                                                else
                                                currentPath = f.getPath();
                                                rootPath=currentPath;
                                    }
                               }
                                else
                                {
                                            path+="/"+appKey;
                                            f = new SmbFile(path, sess);
                                            if(!f.exists())
                                            {
                                                f.mkdir();
                                            }
                                             if(!f.getPath().endsWith("/"))
                                                     currentPath=f.getPath() + "/";
                                                else
                                                     currentPath = f.getPath();
                                                rootPath=currentPath;
                                                break;

                                }
                            }
                        }
                    }
                    // With forceReload set, the new root's top-level folders are recorded in
                    // BackupState during this listing.
                    forceReload=true;
                    loadFolderContents("");
                } catch (MalformedURLException e) {
                   e.printStackTrace();
                   // On failure the current items are redrawn and the loading dialog is closed.
                   loadFinishedHandler.sendEmptyMessage(0);
                } catch (SmbAuthException e) {
                    e.printStackTrace();
                    loadFinishedHandler.sendEmptyMessage(0);
                } catch (SmbException e) {
                    e.printStackTrace();
                    loadFinishedHandler.sendEmptyMessage(0);
                }
            }
        };
        Thread loadFinishedThread=new Thread(loadFinishedTask);
        loadFinishedThread.start();

    }

    /**
     * Button click processor bound to the bottom buttons
     */

    @Override
    public void onClick(View v) {
        // Restore sends the selection to restoreSelectedItems. Select-all either selects every
        // listed item or clears the selection, as selectAllFlag says, then invalidates the action
        // mode so the label flips.
        switch (v.getId()) {

            case R.id.id_restore:
                restoreSelectedItems();
                break;
            case R.id.id_selectall:
                if(selectAllFlag)
                {
                 for(int i=0;i<items.length;i++)
                 {
                     String currentItemName=items[i].itemName;
                     boolean folderFlag=items[i].isFolder();
                             fileAdapter.selection.put(currentItemName,folderFlag);
                 }
                }
                else
                {
                    fileAdapter.selection.clear();
                }
                actionMode.invalidate();
                fileAdapter.notifyDataSetChanged();
                break;

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState,getClass().getName());
        setContentView(R.layout.wifidrivefilelisting);
        getSupportActionBar().setTitle(R.string.local_backup);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.whitefolder);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        // A start from the download notification carries a folder path instead of an address and
        // skips the login.
        boolean startedFromNotification=getIntent().getBooleanExtra("fromlocaldownloadnotification", false);
        bottomBar = (LinearLayout) findViewById(R.id.id_bottombar);
        downloadProgressBar=(LinearLayout)findViewById(R.id.bottom_progress_bar);
        downloadCancelButton=(ImageView)findViewById(R.id.id_download_cancel);
        emptyTextView = (TextView) findViewById(R.id.empty);
        restoreButton = (Button) findViewById(R.id.id_restore);
        selectAllButton = (Button) findViewById(R.id.id_selectall);
        selectAllButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        bottomBar.setVisibility(View.GONE);
        emptyTextView.setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        final LayoutInflater layoutInflater =
                (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         footerView =  layoutInflater.inflate(R.layout.countfooter, null, false);
         footerView.setClickable(false);
        // The footer row holds the folder and file counts.
        listView.addFooterView(footerView);
        countView=(TextView)footerView.findViewById(R.id.id_count);
        countView.setVisibility(View.GONE);
        // The cancel icon on the status bar asks before cancelling all downloads.
        downloadCancelButton.setOnClickListener(restoreDialogClickListener);
        permissionDialog = new Dialog(this);
        serviceStatusReceiver=new ServiceStatusReceiver();
        //This is the swipe-action on Listview
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#f05d5a"),
                Color.parseColor("#ecb24e"),
                Color.parseColor("#0086cb"),
                Color.parseColor("#a685b4"));
        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        registerReceivers();
        updateDownloadBar();

            if(startedFromNotification)
            {
                SharedPreferences prefs = AppPrefs
                        .get();
                String username = prefs.getString(
                        "username", "");
            currentPath=b.getString("currentpath");
            String ipAdrress=currentPath.replaceFirst("smb://", "");
                deviceIp=ipAdrress.substring(0,ipAdrress.indexOf("/"));
            rootPath="smb://" + ipAdrress.substring(0, ipAdrress.indexOf("Examplesoft Mobile Backup/"+username+"/")) +"Examplesoft Mobile Backup/"+username+"/";
           String folderName= b.getString("foldername");
            loadFolderContents(folderName);
            }
            else
            {
                // Without extras, the drive is taken to be at the same fixed address that
                // onCreateOptionsMenu compares the gateway against.
                deviceIp = (b == null) ? "10.10.10.254" : b.getString("ipaddress");
                // currentPath starts at the host root until setupRestoreRoot replaces it.
                currentPath="smb://" + deviceIp + "/";
            verifyStoredCredentials();
            }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wifi_drive_listing, menu);
        MenuItem passthroughItem = menu.findItem(R.id.id_wifi_passthrough);
        // The pass-through item is enabled only with a Wi-Fi SSID that is neither empty nor "0x",
        // and a DHCP gateway equal to the fixed default drive address.
        String ssid = wifiManager.getConnectionInfo().getSSID();
        String gateway;
        // The pass-through page is only offered while the gateway is the drive's default address
        if (ssid != null && !ssid.equals("") && !ssid.equals("0x")
                && (gateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway)) != null
                && gateway.equals("10.10.10.254")) {
            passthroughItem.setIcon(R.drawable.wifi_enable_white);
            passthroughItem.setEnabled(true);
        } else {
            passthroughItem.setIcon(R.drawable.wifi_disable);
            passthroughItem.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Handle back button presses
     */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // Back moves up one folder instead of leaving, until the root is reached.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateUp();
            return true;
        }
        return super.onKeyDown(keyCode, e);
    }


    /**
     * Handle Option Item Selections
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                navigateUp();
                break;
            case R.id.id_wifi_home:
                goToDashboard();
                break;
            // Opens the gateway's web page over http in a browser. If no browser is installed, a
            // toast is shown.
            case R.id.id_wifi_passthrough:
                try
                {
                    String connectionInfo=wifiManager.getConnectionInfo().getSSID();
                    if(!connectionInfo.equals("")){
                        int ipAddress = wifiManager.getDhcpInfo().gateway;
                        String ipAddressString = Formatter.formatIpAddress(ipAddress);
                        Uri uri = Uri.parse("http://"+ipAddressString+"/");
                        Intent webIntent= new Intent(Intent.ACTION_VIEW,uri);
                        startActivity(webIntent);
                    }
                }catch(ActivityNotFoundException e){
                    Toast.makeText(this, getResources().getString(R.string.please_install_webbrowser), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;

            case R.id.id_wifi_shorcut:
                // Switching networks replaces this screen.
                startActivity(new Intent(getApplicationContext(), WifiNetworksListingActivity.class));
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On any denial, the stored never-ask flag is updated and, if permissionDenied was set by
        // a click handler, an open-settings dialog is shown, worded by the permissions that were
        // requested. Both branches of the rationale check run the same steps. With no denial, or
        // no dialog needed, the result goes to RestorePermissionHelper. An open settings dialog
        // makes the method return early.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SharedPreferences prefs;
        prefs = getSharedPreferences("IDrivePremissionFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        permissionDialog.setContentView(R.layout.permission_open_settings_dialog);
        TextView title = (TextView) permissionDialog.findViewById(R.id.textView);

        if (grantResults.length > 0
                && ArrayUtils.contains(grantResults,
                PackageManager.PERMISSION_DENIED)) {
            if (PermissionUtils.shouldShowRationale(WifiDriveListingActivity.this,allPermissions)) {
                // After the loop, neverAskAgain holds the rationale value of the last permission;
                // a true value for any permission clears permissionDenied.
                for (String per : permissions) {
                    neverAskAgain = shouldShowRequestPermissionRationale(per);
                    if (neverAskAgain) {
                        permissionDenied = false;

                    }
                }
                editor.putBoolean("isNeverAskAgain", neverAskAgain);
                editor.commit();
                if (permissionDenied) {
                    if (permissionDialog.isShowing()) {
                        return;
                    }
                    // Paired checks come first so a combined request gets the combined message. A
                    // request with only storage, or with nothing matched, gets the storage
                    // message.
                    if (Arrays.asList(permissions).contains("android.permission.WRITE_CONTACTS") && Arrays.asList(permissions).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        title.setText(R.string.permission_deny_contacts_storage_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.WRITE_CALENDAR") && Arrays.asList(permissions).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        title.setText(R.string.permission_deny_calendar_storage_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.WRITE_CALL_LOG") && Arrays.asList(permissions).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        title.setText(R.string.permission_deny_phone_storage_state_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.READ_SMS") && Arrays.asList(permissions).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        title.setText(R.string.permission_deny_sms_storage_rationale);
                    } else
                        if (Arrays.asList(permissions).contains("android.permission.WRITE_CONTACTS")) {
                        title.setText(R.string.permission_deny_contacts_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.WRITE_CALENDAR")) {
                        title.setText(R.string.permission_deny_calendar_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.WRITE_CALL_LOG")) {
                        title.setText(R.string.permission_deny_phone_state_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.READ_SMS")) {
                        title.setText(R.string.permission_deny_sms_rationale);
                    }  else {
                        title.setText(R.string.permission_deny_storage_rationale);
                    }
                    Button done = (Button) permissionDialog.findViewById(R.id.button);
                    done.setText(R.string.open_settings);
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionDialog.dismiss();
                            // The dialog closes before the app settings screen opens.
                            AppUtils.openAppSettings(WifiDriveListingActivity.this);
                        }
                    });
                    permissionDialog.show();
                    return;
                }
            }

            else{
                for (String per : permissions) {
                    neverAskAgain = shouldShowRequestPermissionRationale(per);
                    if (neverAskAgain) {
                        permissionDenied = false;

                    }
                }
                editor.putBoolean("isNeverAskAgain", neverAskAgain);
                editor.commit();
                if (permissionDenied) {
                    if (permissionDialog.isShowing()) {
                        return;
                    }
                    if (Arrays.asList(permissions).contains("android.permission.WRITE_CONTACTS") && Arrays.asList(permissions).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        title.setText(R.string.permission_deny_contacts_storage_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.WRITE_CALENDAR") && Arrays.asList(permissions).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        title.setText(R.string.permission_deny_calendar_storage_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.WRITE_CALL_LOG") && Arrays.asList(permissions).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        title.setText(R.string.permission_deny_phone_storage_state_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.READ_SMS") && Arrays.asList(permissions).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        title.setText(R.string.permission_deny_sms_storage_rationale);
                    } else
                        if (Arrays.asList(permissions).contains("android.permission.WRITE_CONTACTS")) {
                        title.setText(R.string.permission_deny_contacts_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.WRITE_CALENDAR")) {
                        title.setText(R.string.permission_deny_calendar_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.WRITE_CALL_LOG")) {
                        title.setText(R.string.permission_deny_phone_state_rationale);
                    } else if (Arrays.asList(permissions).contains("android.permission.READ_SMS")) {
                        title.setText(R.string.permission_deny_sms_rationale);
                    }  else {
                        title.setText(R.string.permission_deny_storage_rationale);
                    }
                    Button done = (Button) permissionDialog.findViewById(R.id.button);
                    done.setText(R.string.open_settings);
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionDialog.dismiss();
                            AppUtils.openAppSettings(WifiDriveListingActivity.this);
                        }
                    });
                    permissionDialog.show();
                    return;
                }
            }
        }
        RestorePermissionHelper.onRequestPermissionsResult(WifiDriveListingActivity.this, requestCode, grantResults);
    }

    // Handler added to the list that responds to the action bar actions

    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The bottom restore and select-all bar is shown for as long as the mode lasts.
            mode.setTitle("Select items");
            selectAllFlag=true;
            bottomBar.setVisibility(View.VISIBLE);
            return true;
        }


        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is cleared, so the mode shows no action items. The title, the restore
            // button and the select-all label follow the selection size. Example: with 5 items and
            // all 5 selected, the button offers deselect-all and selectAllFlag becomes false.
            menu.clear();
            mode.setTitle(fileAdapter.selection.size()==0?getResources().getString(R.string.MESG_SELECT_ITEM):
                    fileAdapter.selection.size()+" "+getResources().getString(R.string.selected));
            if(fileAdapter.selection.size()>0)
            {
                restoreButton.setEnabled(true);
            }
            else
            {
                restoreButton.setEnabled(false);
            }
            if(items.length==fileAdapter.selection.size())
            {
                selectAllButton.setText(R.string.restore_deselect_all);
                selectAllFlag=false;
            }
            else
            {
                selectAllButton.setText(R.string.restore_select_all);
                selectAllFlag=true;
            }
            return true;
        }

        // Called when the user selects a contextual menu item

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.id_delete: {
                    // Requires a network and a non-empty selection, then shows dialog 0 and ends
                    // the mode.
                    if(AppUtils.isNetworkAvailable(getApplicationContext()))
                    {
                        if (fileAdapter.selection == null || fileAdapter.selection.size() <= 0) {
                              Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE), Toast.LENGTH_SHORT).show();
                              return true;
                        }
                        showDialog(0);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.ERROR), Toast.LENGTH_SHORT).show();
                    }

                    mode.finish();
                    break;
                }
                default:
                    return false;
            }
            return true;
        }

        // Called when the user exits the action mode

        public void onDestroyActionMode(ActionMode mode) {
           // Hides the bar, clears actionMode so long presses work again and returns the adapter
           // to normal mode. The selection map itself is not cleared.
           bottomBar.setVisibility(View.GONE);
           selectAllFlag=false;
           actionMode = null;
            fileAdapter.setViewMode(UploadColumns.NORMAL_MODE);
            fileAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Starts the selection action mode with an empty selection
     */
    public void startSelectionAction() {
        // The adapter switches mode and clears its selection before the action mode starts,
        // because onPrepareActionMode reads the selection size.
        fileAdapter.setViewMode(UploadColumns.SELECTION_MODE);
        fileAdapter.selection.clear();
          fileAdapter.notifyDataSetChanged();
         actionMode = this.startActionMode(actionModeCallback);
    }
}
