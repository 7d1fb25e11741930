/*
 * Shows the files and folders of one share link, either shared by the user or shared with the
 * user, in a list fed by a cursor loader, and lets the user open folders, select items and restore
 * or share them. Navigation keeps currentPath, currentName and previousPath in step: openFolder
 * changes them and restarts the loader, onCreateLoader builds a ShareFileCursorProvider from them,
 * and onLoadFinished swaps in the cursor and reacts to the server result text. Taps, long presses,
 * Select All and Restore first check runtime permissions for phone-data categories. When a prompt
 * is needed, the row is saved in the selected* fields with a pending flag, and
 * onRequestPermissionsResult replays the action. Sharing runs ShareLinkTask, and onLoginComplete
 * sends the returned link to a copy, tweet, Facebook or intent-based share according to shareType.
 */
package com.dordero.android.idriveonline.sharelist;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.FbFriendShareActivity;
import com.dordero.android.idriveonline.FileDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SharedWithMeTabNew;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;

import listeners.ActivityCallback;
import listeners.ShareListener;

import app.filebrowser.BackupListFragment;
import app.filebrowser.ListFragment;

import app.cursor.ShareFileCursorProvider;

import app.offline.OfflineStore;

import app.twitter.TweetDialogFragment;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.FileItem;
import app.util.FileListCache;
import app.util.FileReferenceStore;
import app.util.HttpDiskCache;
import app.util.ImageCache;
import app.util.LinkClipboard;
import app.util.Md5Util;
import app.util.ResponseListener;
import app.util.RestoreFilesTask;
import app.util.ShareHelper;
import app.util.ShareLinkTask;
import app.util.ShareTargetFragment;
import app.util.UploadColumns;
import app.util.UrlListener;

import permissions.dispatcher.PermissionUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

/**
 * The fragment is the callback target for its loader, ShareLinkTask, TweetTask, TwitterAuthTask,
 * the share-target, tweet and login dialogs and the file-list fragments' listeners, so most
 * methods below are entered from those objects rather than called by the host activity.
 */
public class ShareFileListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ShareListener,
        ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener,
        TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener, UrlListener,
        BackupListFragment.ItemsListener, ListFragment.OptionsListener {


    // Preference key of the active tab
    public static String ACTIVE_TAB_KEY = "activeTab";
    /**
     * Reports loadingInProgress, which onCreateLoader sets and onLoadFinished clears, so it is
     * true while a listing request is outstanding.
     */
    public boolean isLoading() {
        return loadingInProgress;
    }

    /**
     * Registered in onCreate for the updatefilelist action and unregistered in onDestroy; it only
     * redraws the rows from the cursor already held by the adapter, without starting a new load.
     */
    public class ShareListUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }

    }


    /**
     * Prepended to the share result and description that onLoadFinished writes through AppLogger.
     */
    private String logPrefix = ShareFileListFragment.class.getName() + " :: ";
    /**
     * Read from the "fromSharedWithMe" extra; on an invalid share it decides between finishing the
     * activity and opening the dashboard.
     */
    private boolean sharedWithMe;
    /**
     * Read from the "fromSharedByMe" extra. It picks the loader variant, the header text, the root
     * title, whether a restore runs directly or through the host activity, and whether leaving or
     * destroying the screen cancels a restore.
     */
    private boolean sharedByMe;
    private String pendingPath = "";
    /**
     * Filled in onCreateView from Build.MODEL; with deviceId it forms deviceKey and is matched
     * against currentName to label this device's own backup folder.
     */
    private String deviceModel = "";
    /**
     * Filled in onCreateView from AppUtils.getPhoneState; back navigation uses model and id joined
     * by "_" to turn the default phone title back into its folder name.
     */
    private String deviceId = "";
    /**
     * The starting path captured in onCreateView; in the search branch of back navigation,
     * reaching it closes the screen.
     */
    private String rootFolderPath = "";
    private String pendingName = "";
    public String selectedPath = "";
    public boolean selectionActive = false;
    public boolean isBackupDevice = false;

    private String pendingShareId = "";
    /**
     * Non-null only while the selection action mode is showing: enterSelectionMode sets it and
     * onDestroyActionMode clears it, and the long-click listener uses it to refuse starting a
     * second selection.
     */
    public ActionMode actionMode = null;


    /**
     * Recomputed for each item added to or removed from the selection: true when the item's path
     * is a known reference folder, or when the current folder is one and the item is a category
     * folder. It is passed with the key to adapter.selection.
     */
    public boolean alreadyDownloaded = false;

    /**
     * Tracks whether the selection holds no folders. Adding a folder clears it, removing an item
     * sets it from whether selectedItems still has a "false" (folder) entry, and
     * onDestroyActionMode resets it to true.
     */
    private boolean allSelected = true;

    /**
     * Share identifier from the "shareid" extra; every ShareFileCursorProvider built in
     * onCreateLoader receives it.
     */
    private String shareId = "";
    /**
     * Read from extras only for shared-by-me lists and passed only to the shared-by-me loader
     * variant.
     */
    private String sharedResources = "";

    // Flag for checking if the account is a sync account or not
    private boolean syncAccount = false;

    // Keep track of share via browser option or in app
    private boolean fromBrowser = false;


    /**
     * Name handed to the next loader by reloadWithName; onCreateLoader passes it once and then
     * clears it, so later loads do not pass it again.
     */
    private String pendingFileName = "";
    /**
     * Thumbnail loader configured in onCreate with a disk cache and fade-in, then handed to
     * ShareListAdapter in onCreateView.
     */
    private HttpDiskCache imageLoader = null;
    /**
     * deviceModel and deviceId joined by an underscore, e.g. model "ModelX" and id "42" give
     * "ModelX_42".
     */
    public String deviceKey = "";
    public String syncEnabled = "";

    private Context appContext;
    private ActionBar actionBar;
    /**
     * Created in onCreate; onActivityResult forwards every activity result to it, which is how
     * Facebook login and share-dialog outcomes reach their registered callbacks.
     */
    private CallbackManager callbackManager = null;
    private com.facebook.share.widget.ShareDialog fbShareHelper = null;
    public ShareListUpdateReceiver updateReceiver;
    public String pendingUser = "";
    /**
     * Taken from the chosen share target's "name" extra; a name containing "facebook" switches the
     * share to a wall post in onTargetChosen.
     */
    private String sharedName = "";
    /**
     * Read in onCreateView to open a progress dialog before the first load finishes.
     */
    private boolean showProgressOnStart = false;

    /**
     * Holds a dialog only inside showProgressDialog or showDeviceDialog and is set back to null
     * right after; later dismissal looks the dialog up by its fragment tag instead.
     */
    private DialogFragment progressDialog = null;
    private View rootView = null;
    public ListView listView = null;
    public ImageView dummyView = null;
    public ShareListAdapter adapter = null;
    private FileReferenceStore dbHelper = null;
    /**
     * The folder being listed. openFolder stores it without a trailing slash except for the root
     * "/", while onCreateLoader appends one, so its form depends on which of the two ran last.
     */
    public String currentPath = "";
    /**
     * Last segment of currentPath as shown to the user, or "Shared by me"/"Shared with me" at the
     * root; back navigation cuts the path at lastIndexOf(currentName).
     */
    public String currentName = "";
    /**
     * The folder listed before currentPath; openFolder sets it before moving, and onCreateLoader
     * uses it to build the remote-path mapping.
     */
    public String previousPath = "";
    public String initialPath = "";
    boolean listFlag = false;
    boolean loadFlag = false;
    public TextView emptyView = null;
    public TextView noFilesView = null;
    /**
     * Set true by back navigation and false by taps and long presses; openFolder restarts loader 1
     * when it is true, which makes onCreateLoader trim previousPath to the parent.
     */
    private Boolean cancelled = false;
    public ProgressBar titleProgressBar = null;
    /**
     * Chooses between the two back-navigation branches, and when it equals "search" onCreateView
     * opens currentPath right away.
     */
    private String searchQuery = null;
    private View footerView = null;
    /**
     * Footer text with the folder and file counts; hidden whenever a load with an empty query
     * starts and shown only after a successful load with rows.
     */
    private TextView countView = null;
    /**
     * The loader last built by onCreateLoader; onLoadFinished reads its result and error
     * description, and onResume forces it to reload.
     */
    public ShareFileCursorProvider cursorLoader = null;
    boolean viewFlag = false;
    boolean enabledFlag = true;
    private String extraInfo = "";

    private LinearLayout bottomBar = null;
    /**
     * Visible while AppUtils.getNewItems2 reports pending downloads; tapping it opens
     * DownloadsListActivity.
     */
    public LinearLayout bottomProgressBar = null;
    private Button restoreButton = null;
    private Button selectAllButton = null;
    private ImageView cancelDownloadButton = null;
    private TextView progressText;
    private TextView sharedUsernameView;
    private String fileDate;
    String shareUsername;
    /**
     * Number of folders in the current selection. At zero, startRestoreTask treats every key as a
     * file; above zero, restoreSelectedFiles shows a dialog first instead of starting the task.
     */
    private int selectedFolderCount = 0;
    /**
     * The most recent RestoreFilesTask, kept so cancelRestore can cancel it while it is not
     * finished.
     */
    public RestoreFilesTask restoreTask = null;
    public String rootDeviceId = "0";
    /**
     * Position of the long-pressed item in the upload cache, or -1 when indexOf finds no equal
     * entry.
     */
    private int currentIndex = 0;

    /**
     * isRootPhoneFolder marks a backup category folder or a folder inside Photos, Videos, Apps,
     * Music or Other Files under one; isRootShareFolder marks a target that is itself a reference
     * folder; isRootMyPhoneFolder marks that reference folder as this device's. openFolder sets
     * them and picks the title from them.
     */
    public boolean isRootPhoneFolder = false;
    public boolean isRootShareFolder = false;
    public boolean isRootMyPhoneFolder = false;

    OfflineStore selectedSet = new OfflineStore();

    private boolean showSettingsDialog = false;
    private String[] contactsPermissions = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private String[] calendarPermissions = {Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private String[] callLogPermissions = {Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private String[] smsPermissions = {Manifest.permission.READ_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Checked with PermissionUtils.shouldShowRequestPermissionRationale in
     * onRequestPermissionsResult to choose between its two never-ask-again branches.
     */
    private String[] allPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS};
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Loaded from the "isNeverAskAgain" preference on each tap and long press, overwritten while
     * checking rationale flags, and saved back after a denial.
     */
    private boolean neverAskAgain = true;
    /**
     * Built once in onCreateView from the open-settings layout; onRequestPermissionsResult fills
     * its text with the refused permission groups and shows it.
     */
    private Dialog settingsDialog = null;
    /**
     * True from a Select All tap until its selection is applied, either at once when nothing is
     * missing or in onRequestPermissionsResult after the system prompt.
     */
    private boolean selectAllPending = false;
    /**
     * Every runtime permission this screen may ask for; onRequestPermissionsResult checks each
     * against the latest answers to build both the refused list and the Select All category map.
     */
    private String[] allPermissionsList = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALENDAR, Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_CALL_LOG};
    /**
     * Snapshot of the row last tapped or long-pressed, kept so onRequestPermissionsResult can
     * replay the action with the same values after the prompt closes.
     */
    public String selectedFileName = "";
    public String selectedFileType = "";
    public String selectedLastModified = "";
    public String selectedThumb = "";
    public String selectedVersion = "";
    public String selectedReferenceFolder = "";
    public String selectedDeviceType = "";
    public int selectedId = 0;
    public String selectedHasThumb = "";
    public android.view.View selectedView = null;
    /**
     * pendingDownload, pendingLongPress and pendingRestore mark which action waits on a prompt.
     * onRequestPermissionsResult checks select-all, tap, long press, activity reload and restore
     * in that order and resumes only the first one set.
     */
    boolean pendingDownload = false;
    boolean pendingLongPress = false;
    private boolean pendingRestore = false;
    /**
     * Request code used for every ActivityCompat.requestPermissions call in this class.
     */
    public int permissionRequestCode = 103;
    /**
     * Computed for each tap and long press from the device lists. It gates the permission request
     * and is also passed as the sync argument of handleFileClick and openFolder, so it decides
     * whether category folders open their own screens.
     */
    private boolean needsPermission = false;
    /**
     * Server device id of the last tapped or long-pressed row; openFolder adds it as "device_id"
     * for category screens.
     */
    private String selectedDeviceId = "";
    public boolean isSelectable = true;

    /**
     * Registered on fbShareHelper in onCreate; only a successful post shows a message, while
     * cancel and error are just logged.
     */
    private FacebookCallback<com.facebook.share.Sharer.Result> shareCallback = new FacebookCallback<com.facebook.share.Sharer.Result>() {
        @Override
        public void onCancel() {

            Log.d("sharecallback", "dialog got canceled");
        }

        @Override
        public void onSuccess(com.facebook.share.Sharer.Result result) {
            Log.d("sharecallback FbExc", "dialog got canceled");
            Toast.makeText(appContext, appContext.getResources()
                            .getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException exp) {
            Log.d("sharecallback FbExc", "dialog got canceled");
        }
    };


    /**
     * Set by whichever share action started ShareLinkTask; onLoginComplete reads it to decide what
     * to do with the returned link.
     */
    ShareMethod shareType;
    /**
     * The running ShareLinkTask; onLoginComplete reads the result message, link, item name, type,
     * account id and parent path from it.
     */
    ShareLinkTask fileListTask;
    /**
     * Selected file names mapped to "true" for files and "false" for folders. onCreateActionMode
     * creates a new map, so selection code must run after the action mode starts;
     * onDestroyActionMode empties it.
     */
    HashMap<String, String> selectedItems;
    /**
     * The host activity, cast in onAttach; it receives file taps made in normal mode.
     */
    OnShareItemSelectedListener listener;
    /**
     * Intent from the chosen share target; for NORMAL_SHARE its component receives the link in
     * onLoginComplete.
     */
    Intent shareIntent;

    private TweetTask tweetTask;
    TwitterAuthTask authTask;
    /**
     * Tweet text after newline cleanup, kept so a "retweet" result can quote it in the error
     * message.
     */
    private String tweetText;

    // Facebook API support
    private boolean facebookShareEnabled, pluginShareEnabled;
    public boolean shareFlag = false;

    /**
     * Host activity stored in onAttach. Several paths cast it to ShareListActivity, so they assume
     * that host.
     */
    Activity activity = null;
    /**
     * True until the first onResume, so the listing started in onCreateView is not loaded twice;
     * every later resume forces the current loader to reload.
     */
    boolean skipResume = true;
    /**
     * Root path given to openFolder as crootPath. Taps extend it by the device type, e.g. "/Home"
     * and "android" give "/Home/android", and back navigation passes its parent.
     */
    String homePath = "/Home";
    /**
     * Set by long presses to "/Home/" plus the row's device type; Select All compares it with the
     * Android and iOS device roots to choose which permissions to request.
     */
    String deviceRootPath = "/Home";


    /**
     * Handles a tap: it copies the row into the selected* fields, decides needsPermission,
     * requests any missing runtime permissions for the tapped category, and otherwise hands the
     * row to handleFileClick.
     */
    final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long id) {

            // The adapter returns its cursor moved to the tapped row, so the reads below come from
            // that row; the footer was added with null data, so a tap on it gives null and is
            // ignored.
            Cursor cursor = (Cursor) listView.getItemAtPosition(position);
            if (cursor != null) {
                String filename = cursor.getString(cursor.getColumnIndex("filename"));
                String filetype = cursor.getString(cursor.getColumnIndex("filetype"));
                String lastModified = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                String thumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                String version = cursor.getString(cursor.getColumnIndex("version"));
                String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
                String deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
                String deviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                int selectedId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                String hasThumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                selectedDeviceId = deviceId;

                selectedFileName = filename;
                selectedFileType = filetype;
                selectedLastModified = lastModified;
                selectedThumb = thumb;
                selectedVersion = version;
                selectedReferenceFolder = referenceFolder;
                selectedView = arg1;
                selectedDeviceType = deviceType;
                ShareFileListFragment.this.selectedId = selectedId;
                // Set before the permission checks so that, if a prompt is shown,
                // onRequestPermissionsResult knows to replay this tap; it is cleared just before
                // handleFileClick on the direct path.
                pendingDownload = true;

                final ArrayList<String> permissionArray = new ArrayList<String>();

                // Reads the saved never-ask-again flag from the permission state file, keeping the
                // current field value as the default.
                SharedPreferences permissionStatus = activity.getSharedPreferences("IDrivePremissionFile", 0);
                neverAskAgain = permissionStatus.getBoolean("isNeverAskAgain", neverAskAgain);

                needsPermission = AppUtils.hasStoredEntry(appContext, referenceFolder);


                // For a row with a server device id in a non-sync account, the registered device
                // list decides: no list means no request, shared-with-me rows always need one, and
                // shared-by-me rows need one only when the reference folder is not "/" and
                // contains the device name getDeviceName returns for it.
                if (deviceId != null && !deviceId.isEmpty() && !syncAccount) {
                    if (DeviceList.getDevices(appContext) == null) {
                        needsPermission = false;
                    } else {
                        if (!sharedByMe) {
                            needsPermission = true;
                        } else {
                            if (!referenceFolder.equals("/") && referenceFolder.contains(AppUtils
                                    .getDeviceName(referenceFolder, DeviceList.getDevices(appContext)))) {
                                needsPermission = true;
                            } else {
                                needsPermission = false;
                            }
                        }
                    }

                } else {

                    // Otherwise the alternate device list decides: with no list, or a reference
                    // folder of "/", nothing is requested; else the folder's last segment is
                    // checked for the identifier that findIdentifier returns.
                    if (DeviceList.getAltDevices() == null) {
                        needsPermission = false;
                    } else {
                        if (!referenceFolder.equals("/")) {
                            // Drops the final character and keeps the last segment, e.g.
                            // "/Home/android/Dev_1/" becomes "/Home/android/Dev_1" and then
                            // "Dev_1".
                            String selectedDeviceWithShare = referenceFolder.substring(0, referenceFolder.length() - 1);
                            selectedDeviceWithShare = selectedDeviceWithShare.substring(selectedDeviceWithShare
                                    .lastIndexOf("/") + 1);
                            if (selectedDeviceWithShare.contains(AppUtils.findIdentifier(referenceFolder, DeviceList.
                                    getAltDevices()))) {
                                needsPermission = true;
                            } else {
                                needsPermission = false;
                            }
                        } else {
                            needsPermission = false;
                        }

                    }
                }



                // Each category asks only for permissions for which hasSelfPermissions returns false. If any
                // are missing, the tap stops here and resumes from onRequestPermissionsResult. If
                // none are missing, it falls through to handleFileClick.
                if (needsPermission && filename.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CONTACTS) && !permissionArray.contains(Manifest.permission.WRITE_CONTACTS)) {
                        permissionArray.add(Manifest.permission.WRITE_CONTACTS);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CONTACTS) && !permissionArray.contains(Manifest.permission.READ_CONTACTS)) {
                        permissionArray.add(Manifest.permission.READ_CONTACTS);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (permissionArray.size() > 0) {
                        String[] permissions = new String[permissionArray.size()];
                        for (int i = 0; i < permissionArray.size(); i++) {
                            permissions[i] = permissionArray.get(i);
                        }
                        PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                        return;
                    }
                } else if (needsPermission && filename.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CALENDAR) && !permissionArray.contains(Manifest.permission.WRITE_CALENDAR)) {
                        permissionArray.add(Manifest.permission.WRITE_CALENDAR);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CALENDAR) && !permissionArray.contains(Manifest.permission.READ_CALENDAR)) {
                        permissionArray.add(Manifest.permission.READ_CALENDAR);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }


                    if (permissionArray.size() > 0) {
                        String[] permissions = new String[permissionArray.size()];
                        for (int i = 0; i < permissionArray.size(); i++) {
                            permissions[i] = permissionArray.get(i);
                        }
                        PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                        return;
                    }
                } else if (needsPermission && filename.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                    // SMS rows check READ_SMS and WRITE_EXTERNAL_STORAGE only; the long-press
                    // version of this check adds READ_EXTERNAL_STORAGE.
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_SMS) && !permissionArray.contains(Manifest.permission.READ_SMS)) {
                        permissionArray.add(Manifest.permission.READ_SMS);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionArray.size() > 0) {
                        String[] permissions = new String[permissionArray.size()];
                        for (int i = 0; i < permissionArray.size(); i++) {
                            permissions[i] = permissionArray.get(i);
                        }
                        PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);

                        return;
                    }
                } else if (needsPermission && filename.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                    // This branch matches the call-logs resource string; a row named literally
                    // "Call Logs" that does not match it reaches the media branch below, which
                    // asks for storage only.
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CALL_LOG) && !permissionArray.contains(Manifest.permission.WRITE_CALL_LOG)) {
                        permissionArray.add(Manifest.permission.WRITE_CALL_LOG);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CALL_LOG) && !permissionArray.contains(Manifest.permission.READ_CALL_LOG)) {
                        permissionArray.add(Manifest.permission.READ_CALL_LOG);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }

                    if (permissionArray.size() > 0) {
                        String[] permissions = new String[permissionArray.size()];
                        for (int i = 0; i < permissionArray.size(); i++) {
                            permissions[i] = permissionArray.get(i);
                        }
                        PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                        return;
                    }
                } else if (needsPermission && (filename.equals("Apps")
                        || filename.equals("Photos")
                        || filename.equals("Videos") || filename.equals("Music") || filename.equals
                        ("Call Logs") || filename
                        .equals("Other Files"))) {
                    // Media and file categories need only the two storage permissions; the names
                    // are compared exactly, so any other folder name skips the request.
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (permissionArray.size() > 0) {
                        String[] permissions = new String[permissionArray.size()];
                        for (int i = 0; i < permissionArray.size(); i++) {
                            permissions[i] = permissionArray.get(i);
                        }
                        PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                        return;
                    }

                }

                // No prompt was needed, so the tap runs now, with needsPermission passed as the
                // sync flag.
                pendingDownload = false;
                handleFileClick(filename, filetype, lastModified, thumb, version, referenceFolder, arg1,
                        deviceType, needsPermission, deviceId, selectedId, hasThumb);
            }
        }


    };


    /**
     * A ResponseListener that ignores both responses and errors.
     */
    ResponseListener noOpCallback = new ResponseListener() {
        @Override
        public void onResponse(String tag, String[] response) {

        }

        @Override
        public void onError(String tag, String[] params) {

        }
    };


    /**
     * Action mode callback for selecting files and folders with a long click.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        String configType = "";

        // No menu item is handled here; returning false leaves the click unhandled.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            return false;
        }

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            configType = AppPrefs.getPreferences().getString("configtype", "");
            mode.setTitle(R.string.MESG_SELECT_ITEM);
            // A fresh map for each action mode; handleFileClick and handleLongPressFile write into
            // it, so any selection must follow startActionMode.
            selectedItems = new HashMap<String, String>();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            //clear all the selection made by the user
            selectAllButton.setText(R.string.restore_select_all);
            bottomBar.setVisibility(android.view.View.GONE);
            alreadyDownloaded = false;
            rootView.setSelected(false);
            actionMode = null;
            // Back in MODE_NORMAL, the next tap opens the item in handleFileClick instead of
            // toggling it; adapter.selection itself is not cleared here.
            adapter.setViewMode(UploadColumns.MODE_NORMAL);
            adapter.notifyDataSetChanged();
            allSelected = true;
            selectedItems.clear();

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // get the checked count. Update the title bar with selected count.
            if (adapter.selection.getSelectedCount() == 0) {
                mode.setTitle(R.string.MESG_SELECT_ITEM);
            } else {
                // Runs on each actionMode.invalidate() from the selection code, e.g. 3 selected
                // items give "3 " followed by the selected string.
                mode.setTitle(adapter.selection.getSelectedCount() + " " + getResources().getString(R.string.selected));
            }
            return true;
        }

    };


    public boolean loadingInProgress = false;

    /**
     * Uses the Looper of the thread that builds the fragment. A message starts a new ShareLinkTask
     * with empty credentials, which is how scheduleLoginRetry repeats the share request after a
     * delay.
     */
    Handler fileLoadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            showProgressDialog(11);
            fileListTask = new ShareLinkTask(requireActivity(), ShareFileListFragment.this, false);
            fileListTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{"", ""});

        }
    };

    /**
     * Receives the delayed message that onLoadFinished sends after password results and shows the
     * FileDialogFragment again through showProgressDialog.
     */
    Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showProgressDialog(29);
        }
    };

    /**
     * Folder path saved by restoreFileForPath while the device dialog is open;
     * restoreCachedPending restores it and then clears it.
     */
    String pendingFilePath = "";


    /**
     * Updates the bottom progress strip on each download broadcast: it is visible with "n of
     * total" text while items are pending, and hidden with the stored counts reset to zero once
     * none are.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int pendingServices = AppUtils.getNewItems2(requireActivity().getApplicationContext()).size();
                if (pendingServices > 0) {
                    bottomProgressBar.setVisibility(android.view.View.VISIBLE);
                    int totalFiles = AppUtils.getTotalFilesCountDownload(context);
                    int downloadedFiles = AppUtils.getDownloadedFilesCount(context);
                    // A count of 0 is shown as 1, so with 10 files and none finished the text
                    // reads "1 of 10" while the first is in progress.
                    if (downloadedFiles == 0) {
                        downloadedFiles = 1;
                    }
                    // Without a known total the plain restoring message is shown instead of
                    // counts.
                    if (totalFiles == 0) {
                        progressText.setText(getResources().getString(R.string.MESG_RESTORING));
                    } else {
                        progressText.setText(getResources().getString(R.string.restoring_file) + downloadedFiles
                                + getResources().getString(R.string.of) + totalFiles + getResources()
                                .getString(R.string.dots));
                    }
                } else {
                    bottomProgressBar.setVisibility(android.view.View.GONE);
                    // Resets the stored counts so the next batch starts from zero.
                    AppUtils.saveDownloadCounts(context, 0, 0);

                }
            } catch (Exception ex) {

            }
        }
    };


    /**
     * Acts on a row once permissions are settled. In MODE_NORMAL a folder (filetype "0") opens
     * through openFolder and a file goes to the host listener; in MODE_SELECT the row's selection
     * is toggled and the action-mode title refreshed.
     */
    private void handleFileClick(String filename, String filetype, String lastModified,
                                 String thumb, String version, String referenceFolder,
                                 android.view.View view, String deviceType,
                                 boolean sync, String selectedDeviceId, int selectedId,
                                 String hasThumb) {
        String cFilePath;

        // Joins currentPath and the name without doubling the slash, e.g. "/" and "a.txt" give
        // "/a.txt", "/Docs" and "a.txt" give "/Docs/a.txt".
        if (currentPath.endsWith("/")) {
            cFilePath = currentPath + filename;
        } else {
            cFilePath = currentPath + "/" + filename;
        }


        // Only decides whether the current-device check runs; every branch opens the folder the
        // same way when online.
        Boolean isBackup = AppPrefs.getPreferences()
                .getBoolean("isbackup", false);
        // A forward move, so openFolder restarts loader 0 rather than the back-navigation loader
        // 1.
        cancelled = false;
        // first check if the item is already checked, then uncheck it
        if (adapter.getViewMode() == UploadColumns.MODE_NORMAL.intValue()) {

            if (filetype.equals("0")) {
                if (!isBackup) {

                    dbHelper = new FileReferenceStore(requireActivity().getApplicationContext());

                    // For this device's own folder the detail pane, if present, is replaced by
                    // BrandingFragment before the folder opens.
                    if (dbHelper.isCurrentDevice(cFilePath)) {

                        Fragment fragment = requireActivity().getSupportFragmentManager()
                                .findFragmentById(R.id.id_detailfragment);
                        if (fragment != null) {
                            Fragment dueFrag = new BrandingFragment();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction()
                                    .replace(R.id.id_detailfragment, dueFrag);
                            transaction.commit();
                        }

                        if (AppUtils
                                .isNetworkConnected(requireActivity().getApplicationContext())) {

                            // The new root is homePath plus the device type, e.g. "/Home" and
                            // "android" give "/Home/android".
                            openFolder(filename, cFilePath, homePath + "/" + deviceType, sync);


                        } else {
                            // Offline: the path stays unchanged and a toast shows the no-internet
                            // message.
                            Toast.makeText(requireActivity().getApplicationContext(), AppUtils
                                    .getNoInternetMessage(requireActivity().getApplicationContext()),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        if (AppUtils
                                .isNetworkConnected(requireActivity().getApplicationContext())) {
                            openFolder(filename, cFilePath, homePath + "/" + deviceType, sync);

                        } else {
                            Toast.makeText(requireActivity().getApplicationContext(),
                                    AppUtils.getNoInternetMessage(requireActivity().getApplicationContext()),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                } else {

                    if (AppUtils
                            .isNetworkConnected(requireActivity().getApplicationContext())) {
                        openFolder(filename, cFilePath, homePath + "/" + deviceType, sync);

                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(),
                                AppUtils
                                        .getNoInternetMessage(requireActivity().getApplicationContext()),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                String fileExtension = filename.substring(filename
                        .lastIndexOf(".") + 1);
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension);
                ArrayList<FileItem> uploadedItems;


                uploadedItems = FileListCache.getUploadItems();
                // Same hash recipe as cacheCursorItems, so this lookup can match the entry cached
                // when the listing loaded.
                String fileHash = Md5Util.md5(currentPath + filename + lastModified);
                int position;
                if (syncAccount) {
                    FileItem cfg = new FileItem(filename, currentPath, fileHash, "1", selectedDeviceId);
                    // indexOf gives -1 when no equal entry is cached, and that value is passed on
                    // unchanged.
                    position = uploadedItems.indexOf(cfg);

                } else {
                    FileItem cfg = new FileItem(filename, currentPath, fileHash, "0", selectedDeviceId);
                    position = uploadedItems.indexOf(cfg);

                }

                // Hands the file to the host activity with its cache position, full path, date,
                // device id, row id and thumbnail flag.
                listener.onShareItemSelected(position, filename, cFilePath, lastModified, selectedDeviceId, selectedId, hasThumb);
            }
        } else {
            // Selection mode: alreadyDownloaded is recomputed for this row before the toggle.
            alreadyDownloaded = false;
            // The selection key is the reference folder plus the name, e.g. "/Home/x/" and "a.txt"
            // give "/Home/x/a.txt"; a folder without a trailing separator gets one inserted.
            String nameId = referenceFolder;
            if (!nameId.endsWith(File.separator)) {
                nameId = nameId + File.separator + filename;
            } else {
                nameId = nameId + filename;
            }


            // The tapped row's own check box is changed directly so the tick matches the new
            // selection state.
            CheckBox checkBox = view.findViewById(R.id.id_checkBox);

            if (adapter.selection.isSelected(nameId)) {
                try {
                    dbHelper = new FileReferenceStore(requireActivity().getApplicationContext());
                    // True when the item path is itself a reference folder, or when the current
                    // folder is one and the item is one of the nine category folders; store errors
                    // are ignored and leave the value reached so far.
                    if (dbHelper.hasReferenceFolder(cFilePath)) {
                        dbHelper.isCurrentDevice(cFilePath);
                        alreadyDownloaded = true;
                    } else if (dbHelper.hasReferenceFolder(currentPath)) {
                        if (cFilePath.endsWith("Contacts")
                                || cFilePath.endsWith("Photos") || cFilePath.endsWith("Videos")
                                || cFilePath.endsWith("Calendar") || cFilePath.endsWith("Call Logs") ||
                                cFilePath.endsWith("Other Files")
                                || cFilePath.endsWith("SMS") || cFilePath.endsWith("Apps")
                                || cFilePath.endsWith("Music")) {
                            alreadyDownloaded = true;
                        }
                    }
                } catch (Exception ex) {

                }

                checkBox.setChecked(false);
                adapter.selection.removeItem(nameId, alreadyDownloaded);
                // Any deselection means not every row is selected, so the button offers Select All
                // again.
                selectAllButton.setText(R.string.restore_select_all);
                // The folder counter is decremented when a folder is deselected and never goes
                // below zero.
                if (filetype.equals("0") && selectedFolderCount != 0) {
                    selectedFolderCount = selectedFolderCount - 1;
                }
                // Entries are keyed by file name only, so two selected rows with the same name
                // share one entry.
                selectedItems.remove(filename);
                // allSelected returns to true once no folder ("false") entry is left.
                if (selectedItems.containsValue("false")) {
                    allSelected = false;
                } else {
                    allSelected = true;
                }
            } else {

                HashMap<String, String> data = new HashMap<String, String>();
                try {
                    dbHelper = new FileReferenceStore(requireActivity().getApplicationContext());
                    if (dbHelper.hasReferenceFolder(cFilePath)) {
                        dbHelper.isCurrentDevice(cFilePath);
                        alreadyDownloaded = true;
                    } else if (dbHelper.hasReferenceFolder(currentPath)) {
                        if (cFilePath.endsWith("Contacts")
                                || cFilePath.endsWith("Photos") || cFilePath.endsWith("Videos")
                                || cFilePath.endsWith("Calendar") || cFilePath.endsWith("Call Logs") ||
                                cFilePath.endsWith("Other Files")
                                || cFilePath.endsWith("SMS") || cFilePath.endsWith("Apps")
                                || cFilePath.endsWith("Music")) {
                            alreadyDownloaded = true;
                        }
                    }
                } catch (Exception ex) {

                }
                // Folders are counted in selectedFolderCount and stored as "false" in
                // selectedItems; files are stored as "true".
                if (filetype.equals("0")) {
                    data.put("filetype", "folder");
                    data.put("filethumb", thumb);
                    data.put("filename", filename);
                    data.put("fileversion", version);
                    data.put("filedeviceuniqueid", selectedDeviceId);
                    adapter.selection.addItem(nameId, data, alreadyDownloaded);
                    selectedFolderCount++;
                    selectedItems.put(filename, "false");
                    if (allSelected) {
                        allSelected = false;
                    }
                } else {
                    data.put("filetype", "file");
                    data.put("filethumb", thumb);
                    data.put("filename", filename);
                    data.put("fileversion", version);
                    data.put("filedeviceuniqueid", selectedDeviceId);
                    adapter.selection.addItem(nameId, data, alreadyDownloaded);
                    selectedItems.put(filename, "true");
                }

                checkBox.setChecked(true);


                // When every adapter row is selected, e.g. 4 rows and 4 selected, the button
                // switches to Deselect All.
                if (adapter.getCount() == adapter.selection.getSelectedCount()) {
                    selectAllButton.setText(R.string.restore_deselect_all);
                }

            }

            // Triggers onPrepareActionMode, which rewrites the title with the new count.
            actionMode.invalidate();
        }

    }


    /**
     * Starts selection mode and selects the long-pressed row as its first item. enterSelectionMode
     * clears any old selection and starts the action mode, which creates selectedItems, so it must
     * run before the row is added.
     */
    private void handleLongPressFile(String filename, String filetype, String lastModified,
                                     String thumb, String version, String referenceFolder,
                                     android.view.View view, String selectedDeviceId, String deviceType) {
        enterSelectionMode();
        String cFilePath;

        if (currentPath.endsWith("/")) {
            cFilePath = currentPath + filename;
        } else {
            cFilePath = currentPath + "/" + filename;
        }

        ArrayList<FileItem> uploadedItems;

        uploadedItems = FileListCache.getUploadItems();

        String fileHash = Md5Util.md5(currentPath + filename + lastModified);
        // Uses the three-argument FileItem, unlike the lookups in handleFileClick; the result only
        // sets currentIndex.
        currentIndex = uploadedItems.indexOf(new FileItem(filename, currentPath, fileHash));

        // Remembered for Select All, which chooses its permission set from the device type, e.g.
        // "android" gives "/Home/android".
        deviceRootPath = "/Home" + '/' + deviceType;


        cancelled = false;
        // Reset for each press; set below only if the row is a reference folder or a category
        // folder under one.
        alreadyDownloaded = false;

        CheckBox checkBox = view.findViewById(R.id.id_checkBox);


        HashMap<String, String> data = new HashMap<String, String>();
        try {
            dbHelper = new FileReferenceStore(requireActivity().getApplicationContext());
            if (dbHelper.hasReferenceFolder(cFilePath)) {
                dbHelper.isCurrentDevice(cFilePath);
                alreadyDownloaded = true;
            } else if (dbHelper.hasReferenceFolder(currentPath)) {
                if (cFilePath.endsWith("Contacts")
                        || cFilePath.endsWith("Photos") || cFilePath.endsWith("Videos")
                        || cFilePath.endsWith("Calendar") || cFilePath.endsWith("Call Logs") ||
                        cFilePath.endsWith("Other Files")
                        || cFilePath.endsWith("SMS") || cFilePath.endsWith("Apps")
                        || cFilePath.endsWith("Music")) {
                    alreadyDownloaded = true;
                }
            }
        } catch (Exception ex) {

        }

        String nameId = referenceFolder;
        if (!nameId.endsWith(File.separator)) {
            nameId = nameId + File.separator + filename;
        } else {
            nameId = nameId + filename;
        }


        if (filetype.equals("0")) {
            data.put("filetype", "folder");
            data.put("filethumb", thumb);
            data.put("filename", filename);
            data.put("fileversion", version);
            data.put("filedeviceuniqueid", selectedDeviceId);
            adapter.selection.addItem(nameId, data, alreadyDownloaded);
            selectedFolderCount++;
            selectedItems.put(filename, "false");
            if (allSelected) {
                allSelected = false;
            }
        } else {
            data.put("filetype", "file");
            data.put("filethumb", thumb);
            data.put("filename", filename);
            data.put("fileversion", version);
            data.put("filedeviceuniqueid", selectedDeviceId);
            adapter.selection.addItem(nameId, data, alreadyDownloaded);
            selectedItems.put(filename, "true");
        }

        checkBox.setChecked(true);


        if (adapter.getCount() == adapter.selection.getSelectedCount()) {
            selectAllButton.setText(R.string.restore_deselect_all);
        }


        // Makes onPrepareActionMode show the count, which is 1 right after a fresh start.
        actionMode.invalidate();

    }


    /**
     * Replaces this screen with the dashboard; used when the share is invalid or access is denied.
     */
    private void openDashboard() {
        Intent dashboard = new Intent(requireActivity(), DashboardActivityNew.class);
        startActivity(dashboard);
        requireActivity().finish();
    }

    /**
     * Leaving from the root: for shared-with-me lists the local database is set up again before
     * the activity finishes.
     */
    private void exitScreen() {
        if (!sharedByMe) {
            AppUtils.initDatabase(activity.getApplicationContext());
        }
        requireActivity().finish();
    }

    /**
     * Starts ShareLinkTask with the given view credentials; its answer arrives in onLoginComplete.
     * Empty strings are passed when no password applies.
     */
    private void startShareLinkTask(String userName, String password) {
        showProgressDialog(11);
        fileListTask = new ShareLinkTask(requireActivity(), ShareFileListFragment.this, false);
        fileListTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{userName, password});
    }

    /**
     * Clears the list, shows the loading text and spinner, and reloads the current folder through
     * loader 0.
     */
    private void resetListing() {
        adapter.swapCursor(null);
        emptyView.setVisibility(android.view.View.VISIBLE);
        emptyView.setText(R.string.MESG_LOADING);
        titleProgressBar.setVisibility(android.view.View.VISIBLE);
        restartLoader("", 0);
        requireActivity().invalidateOptionsMenu();
    }



    /**
     * Opens a FileDialogFragment of the given type tagged with the id plus "_dialog", e.g. type 21
     * gives "21_dialog", with path stored under "deviceIdbyServ"; an older dialog with that tag is
     * removed in the same transaction.
     */
    private void showDeviceDialog(int requestId, String path) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(
                String.valueOf(requestId) + "_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        progressDialog = new FileDialogFragment(this, requestId);

        try {
            // The dialog is shown only while the activity is not finishing and the fragment is not
            // being removed; a failure while showing is printed and ignored.
            if (!activity.isFinishing() && !isRemoving()) {

                if (progressDialog != null && !progressDialog.isVisible()) {
                    Bundle args = new Bundle();
                    args.putString("deviceIdbyServ", path);
                    progressDialog.setArguments(args);
                    progressDialog.show(ft, String.valueOf(requestId) + "_dialog");


                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The field is cleared in every case; the fragment manager keeps the shown dialog.
            progressDialog = null;
        }

    }

    //login dialog callback


    @Override
    public void onResult(Integer result) {
        // The login dialog is closed first whatever the result; a null or unsuccessful result ends
        // the flow here.
        dismissProgressDialog();
        if (result != null) {
            // AUTH_SUCCESS retries the share link after ShareLinkTask.taskCount through
            // fileLoadHandler.
            if (result.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS) {
                scheduleLoginRetry();
            }
        }
    }

    //login dialog callback end

    void startAuthentication() {
        // A stored "user_token" preference skips the login and requests the share link at once.
        // Otherwise the activity is told the caller name and TwitterAuthTask fetches a login URL,
        // which arrives in onAuthUrlReady.
        if (AppPrefs.getPreferences()
                .contains("user_token")) {
            // directly go to share workflow
            startShareLinkTask("", "");
        } else {
            ((ActivityCallback) requireActivity()).setCallerName(getClass().getName());
            showProgressDialog(13);
            authTask = new TwitterAuthTask(requireActivity(), this);
            authTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
        }
    }


    //ShareTargetFragment interface methods starts

    @Override
    public void onShareTextByMail() {
        // Mail sharing marks a normal share and reopens ShareTargetFragment with mail and share
        // flags set; the chosen target returns through onTargetChosen.
        shareType = ShareMethod.NORMAL_SHARE;
        Bundle mailInfo = new Bundle();
        mailInfo.putString("mimetype", "text");
        mailInfo.putString("mail", "yes");
        mailInfo.putString("share", "yes");
        showMailDialog(mailInfo);
    }

    //ShareTargetFragment interface methods ends

    public void requestSharePermissions(boolean contactsPermission, String childDeviceId) {
        // Called by the Restore button. pendingRestore tells onRequestPermissionsResult to finish
        // the restore if a prompt appears. With contactsPermission every phone-data and storage
        // permission is checked; otherwise only storage.
        pendingRestore = true;
        ArrayList<String> permissionArray = new ArrayList<String>();
        if (contactsPermission) {

            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CONTACTS) && !permissionArray.contains(Manifest.permission.WRITE_CONTACTS)) {
                permissionArray.add(Manifest.permission.WRITE_CONTACTS);
            }
            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CALENDAR) && !permissionArray.contains(Manifest.permission.WRITE_CALENDAR)) {
                permissionArray.add(Manifest.permission.WRITE_CALENDAR);
            }
            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_SMS) && !permissionArray.contains(Manifest.permission.READ_SMS)) {
                permissionArray.add(Manifest.permission.READ_SMS);
            }
            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CALL_LOG) && !permissionArray.contains(Manifest.permission.WRITE_CALL_LOG)) {
                permissionArray.add(Manifest.permission.WRITE_CALL_LOG);
            }
            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CONTACTS) && !permissionArray.contains(Manifest.permission.READ_CONTACTS)) {
                permissionArray.add(Manifest.permission.READ_CONTACTS);
            }
            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CALENDAR) && !permissionArray.contains(Manifest.permission.READ_CALENDAR)) {
                permissionArray.add(Manifest.permission.READ_CALENDAR);
            }
            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CALL_LOG) && !permissionArray.contains(Manifest.permission.READ_CALL_LOG)) {
                permissionArray.add(Manifest.permission.READ_CALL_LOG);
            }
            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }


            if (permissionArray.size() > 0) {
                String[] permissions = new String[permissionArray.size()];
                for (int i = 0; i < permissionArray.size(); i++) {
                    permissions[i] = permissionArray.get(i);
                }

                PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                return;
            }
            // Everything already granted: the pending flag is cleared and the restore proceeds
            // now, directly for shared-by-me lists and through the host activity's dialog
            // otherwise.
            pendingRestore = false;
            if (sharedByMe) {
                restoreSelectedFiles();
            }else{
                ((ShareListActivity)activity).showDialogFragment(37);
            }


        } else {
            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (permissionArray.size() > 0) {
                String[] permissions = new String[permissionArray.size()];
                for (int i = 0; i < permissionArray.size(); i++) {
                    permissions[i] = permissionArray.get(i);
                }

                PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);

                return;
            }
            pendingRestore = false;

            if (sharedByMe) {
                restoreSelectedFiles();
            }else{
                ((ShareListActivity)activity).showDialogFragment(37);
            }

        }


    }

    /**
     * Adds every cursor row to adapter.selection. dataMap lists the allowed categories by key: 0
     * Contacts, 1 Photos, 2 Videos, 4 Calendar, 5 SMS, 6 Call Logs, 7 Music, 8 Apps, 9 Other
     * Files. It applies only to category folders that are already downloaded.
     */
    public void selectAllFromCursor(Cursor cursor, HashMap<Integer, String> dataMap) {

        if (cursor != null && cursor.getCount() > 0) {

            // moveToFirst leaves the shared adapter cursor at the last row when the loop ends, and
            // its earlier position is not restored.
            cursor.moveToFirst();
            do {
                String filename = cursor.getString(cursor.getColumnIndex("filename"));
                String filetype = cursor.getString(cursor.getColumnIndex("filetype"));
                cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                String hasThumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                String version = cursor.getString(cursor.getColumnIndex("version"));
                String cFilePath;

                if (currentPath.endsWith("/")) {
                    cFilePath = currentPath + filename;
                } else {
                    cFilePath = currentPath + "/" + filename;
                }


                String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
                String nameId = referenceFolder;
                if (!nameId.endsWith(File.separator)) {
                    nameId = nameId + File.separator + filename;
                } else {
                    nameId = nameId + filename;
                }


                alreadyDownloaded = false;
                // findViewById on the list returns the first matching check box it finds, which is
                // the box ticked at the end of each pass.
                CheckBox checkBox = listView.findViewById(R.id.id_checkBox);
                String selectedDeviceId;
                selectedDeviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                HashMap<String, String> data = new HashMap<String, String>();
                try {
                    dbHelper = new FileReferenceStore(requireActivity().getApplicationContext());
                    if (dbHelper.hasReferenceFolder(cFilePath)) {
                        dbHelper.isCurrentDevice(cFilePath);
                        alreadyDownloaded = true;
                    } else if (dbHelper.hasReferenceFolder(currentPath)) {
                        if (cFilePath.endsWith("Contacts")
                                || cFilePath.endsWith("Photos") || cFilePath.endsWith("Videos")
                                || cFilePath.endsWith("Calendar") || cFilePath.endsWith("Call Logs") ||
                                cFilePath.endsWith("Other Files")
                                || cFilePath.endsWith("SMS") || cFilePath.endsWith("Apps")
                                || cFilePath.endsWith("Music")) {
                            alreadyDownloaded = true;
                        }
                    }
                } catch (Exception ex) {

                }
                if (filetype.equals("0")) {
                    data.put("filetype", "folder");
                    data.put("filethumb", hasThumb);
                    data.put("filename", filename);
                    data.put("fileversion", version);
                    data.put("filedeviceuniqueid", selectedDeviceId);
                    // An already downloaded category folder is keyed by cFilePath instead of
                    // nameId, and only when its category key is in dataMap; otherwise it is left
                    // out of the selection.
                    if (alreadyDownloaded) {
                        if (filename.equals("Contacts") && dataMap.containsKey(0)
                                || filename
                                .equals("Photos") && dataMap.containsKey(1)
                                || filename
                                .equals("Videos") && dataMap.containsKey(2)
                                || filename
                                .equals("Calendar") && dataMap.containsKey(4)
                                || filename
                                .equals("Call Logs") && dataMap.containsKey(6) ||
                                filename
                                        .equals("Other Files") && dataMap.containsKey(9)) {
                            adapter.selection.addItem(cFilePath, data, alreadyDownloaded);
                        } else if (filename.equals("SMS") && dataMap.containsKey(5)) {

                            adapter.selection.addItem(cFilePath, data, alreadyDownloaded);
                        } else if (filename.equals("Apps") && dataMap.containsKey(8)) {

                            adapter.selection.addItem(cFilePath, data, alreadyDownloaded);
                        } else if (filename.equals("Music") && dataMap.containsKey(7)) {

                            adapter.selection.addItem(cFilePath, data, alreadyDownloaded);
                        }
                    } else {
                        // Folders that are not downloaded are added under nameId whatever dataMap
                        // holds.
                        adapter.selection.addItem(nameId, data, alreadyDownloaded);
                    }
                    // Counted for every folder row, including downloaded ones that dataMap kept
                    // out of the selection.
                    selectedFolderCount++;
                    if (allSelected) {
                        allSelected = false;
                    }
                } else {
                    data.put("filetype", "file");
                    data.put("filethumb", hasThumb);
                    data.put("filename", filename);
                    data.put("fileversion", version);
                    data.put("filedeviceuniqueid", selectedDeviceId);
                    adapter.selection.addItem(nameId, data, alreadyDownloaded);

                }

                checkBox.setChecked(true);

            } while (cursor.moveToNext());
        }
    }

    /**
     * Maps a folder name to a device display name: it finds a device whose entry has a value equal
     * to "/name/", takes its "Name" and URL-decodes it, e.g. "My%20Phone" gives "My Phone".
     * Without a match the given name itself is decoded.
     */
    String decodeDisplayName(String displayName) {
        ArrayList<Hashtable<String, String>> devices = DeviceList.getDevices(activity);
        String name = null;
        if (devices != null && devices.size() > 0) {

            for (Hashtable<String, String> device : devices) {
                if (device.containsValue("/" + displayName + "/")) {
                    name = device.get("Name");
                    break;
                }
            }
        }

        if (name != null) {
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
        } else {
            // falls back to the undecoded name if decoding fails
            name = displayName;
            try {
                // URLDecoder also turns "+" into a space, so "A+B" is shown as "A B".
                name = URLDecoder.decode(displayName, "UTF-8");
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return name;
    }


    /**
     * Switches the adapter to MODE_SELECT with an empty selection and shows the restore bar.
     */
    public void enterSelectionMode() {
        selectAllButton.setText(R.string.restore_select_all);
        bottomBar.setVisibility(android.view.View.VISIBLE);
        adapter.setViewMode(UploadColumns.MODE_SELECT);
        adapter.selection.clear();
        // Update adapter and UI
        adapter.notifyDataSetChanged();
        // startActionMode runs onCreateActionMode, which sets the title and creates a new
        // selectedItems map.
        actionMode = requireActivity().startActionMode(actionModeCallback);
    }

    /**
     * Rebuilds FileListCache's upload items from the local store for currentPath after each
     * successful load: one FileItem per row, with md5(currentPath + name + lastModified) and "1"
     * or "0" from syncAccount. handleFileClick, handleLongPressFile and highlightItem look items
     * up in this list.
     */
    void cacheCursorItems() {

        // The store query needs a trailing slash, e.g. "/Docs" becomes "/Docs/", while the hash
        // still uses currentPath unchanged.
        String prefix = currentPath;
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }

        Cursor cursor = new FileReferenceStore(requireActivity().getApplicationContext()).queryThumbnailShares(prefix);

        FileListCache.setUploadItems(null);
        if (null == cursor || cursor.getCount() <= 0) {
            // Nothing available in cache
        } else {

            cursor.moveToFirst();

            do {
                String name = cursor.getString(cursor
                        .getColumnIndex("filename"));
                String lastModified = cursor.getString(cursor
                        .getColumnIndex("lastmodifieddate"));
                String fileHash = Md5Util.md5(currentPath + name + lastModified);
                String selectedDeviceId;
                selectedDeviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                FileItem cfg;
                if (syncAccount) {
                    cfg = new FileItem(name, currentPath, fileHash, "1", selectedDeviceId);
                } else {
                    cfg = new FileItem(name, currentPath, fileHash, "0", selectedDeviceId);
                }
                FileListCache.getUploadItems().add(cfg);


            } while (cursor.moveToNext());
        }
        try {
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles TweetTask's result: "SUCCESS" shows a confirmation, "Authenticate" restarts the
     * login flow, "retweet" quotes the tweet in a cannot-send message, and any other text is shown
     * as is, or the no-internet message when offline. A null result shows nothing.
     */
    @Override
    public void onTweetFinished() {
        dismissProgressDialog();
        String result = tweetTask.getResult();
        if (result == null) {


        } else if (result.equalsIgnoreCase("SUCCESS")) {
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    getResources().getString(R.string.SUCCESS_TWEET));

        } else if (result.equalsIgnoreCase("Authenticate")) {
            startAuthentication();
        } else if (result.equalsIgnoreCase("retweet")) {
            AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(),
                    appContext.getResources()
                            .getString(R.string.THE_TWEET) + tweetText + appContext
                            .getResources()
                            .getString(
                                    R.string.CAN_NOT_SENT));
        } else {
            if (AppUtils.isNetworkConnected(requireActivity())) {
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                        result);

            } else {
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                        AppUtils.getNoInternetMessage(requireActivity().getApplicationContext()));

            }
        }
    }


    /**
     * Always returns an empty string; onCreateLoader passes the result as extraInfo.
     */
    public String getFolderPrefix(String cFilePath) {
        return "";
    }


    /**
     * Moves the listing to cruntPath. It works out whether the target is a backup category or a
     * share root, opens the Contacts, Calendar, Call Logs or SMS screen for those categories, and
     * otherwise updates path, name, previousPath and title and restarts the loader. isSync is the
     * needsPermission flag from the caller.
     */
    public void openFolder(String cfilename, String cruntPath, String crootPath, boolean isSync) {
        // homePath follows the caller's root so back navigation can pass its parent.
        homePath = crootPath;
        adapter.swapCursor(null);
        // In landscape the detail pane is reset to BrandingFragment so it no longer shows an item
        // from the old folder.
        if (requireActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
            if (fragment != null) {
                Fragment dueFrag = new BrandingFragment();
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, dueFrag);
                transaction.commit();
            }

        }
        requireActivity().invalidateOptionsMenu();
        countView.setVisibility(android.view.View.GONE);


        emptyView.setText(R.string.MESG_LOADING);
        titleProgressBar.setVisibility(android.view.View.VISIBLE);
        noFilesView.setVisibility(android.view.View.GONE);

        // For a category folder name, the store gives its reference folder under the current path;
        // isRootPhoneFolder says whether that folder is known and, if so, isRootMyPhoneFolder
        // whether it is this device's. Store errors are ignored.
        if (isSync && (cfilename.equals("Contacts")
                || cfilename.equals("Photos") || cfilename.equals("Videos")
                || cfilename.equals("Calendar") || cfilename.equals("Call Logs") || cfilename.equals
                ("Other Files")
                || cfilename.equals("SMS") || cfilename.equals("Apps") || cfilename.equals("Music"))) {
            try {


                dbHelper = new FileReferenceStore(requireActivity().getApplicationContext());
                String reference_folder = dbHelper.getReferenceFolder(cfilename, this.currentPath);
                isRootPhoneFolder = dbHelper.hasReferenceFolder(reference_folder);
                if (isRootPhoneFolder) {
                    isRootMyPhoneFolder = dbHelper.isCurrentDevice(reference_folder);

                }
            } catch (Exception e) {

            }

        } else {
            // Not a category by name, but it may be inside one, so the part of currentPath before
            // the category name is checked as a reference folder.
            isRootPhoneFolder = false;
            if (isSync && (cruntPath.indexOf("/Photos/") != -1
                    || cruntPath.indexOf("/Videos/") != -1
                    || cruntPath.indexOf("/Apps/") != -1
                    || cruntPath.indexOf("/Music/") != -1
                    || cruntPath.indexOf("/Other Files/") != -1)) {
                try {
                    String cPath = "";
                    // The index is found in cruntPath and applied to currentPath, e.g. currentPath
                    // "/Home/Dev/Photos" and cruntPath "/Home/Dev/Photos/Trip" give "/Home/Dev/".
                    // An index past the end of currentPath throws, and the flag becomes false.
                    if (cruntPath.indexOf("/Photos/") != -1) {
                        cPath = currentPath.substring(0, cruntPath.indexOf("Photos"));
                    } else if (cruntPath.indexOf("/Videos/") != -1) {
                        cPath = currentPath.substring(0, cruntPath.indexOf("Videos"));
                    } else if (cruntPath.indexOf("/Apps/") != -1) {
                        cPath = currentPath.substring(0, cruntPath.indexOf("Apps"));
                    } else if (cruntPath.indexOf("/Music/") != -1) {
                        cPath = currentPath.substring(0, cruntPath.indexOf("Music"));
                    } else if (cruntPath.indexOf("/Other Files/") != -1) {
                        cPath = currentPath.substring(0, cruntPath.indexOf("Other Files"));
                    }
                    isRootPhoneFolder = dbHelper.hasReferenceFolder(cPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    isRootPhoneFolder = false;
                }
            }
            // Separately checks whether the target is itself a share-root reference folder and
            // whether it belongs to this device; a failure leaves both flags as they were.
            try {
                dbHelper = new FileReferenceStore(requireActivity().getApplicationContext());
                String reference_folder = dbHelper.getReferenceFolder(cfilename, this.currentPath);
                isRootShareFolder = dbHelper.hasReferenceFolder(reference_folder);
                if (isRootShareFolder) {
                    isRootMyPhoneFolder = dbHelper.isCurrentDevice(reference_folder);
                } else {
                    isRootMyPhoneFolder = false;
                }
            } catch (Exception e) {

            }
        }


        // Category screens replace the list only for backup categories opened with isSync; the
        // list path and title are not changed in these branches.
        if (isSync && isRootPhoneFolder && cfilename.equals("Contacts")) {
            if (sharedByMe) {

                String reference_folder = dbHelper.getReferenceFolder(cfilename, this.currentPath);
                Intent next = new Intent(requireActivity().getApplicationContext(),
                        ContactActivity.class);
                next.putExtra("drivename", cfilename);
                next.putExtra("isrootphonefolder", isRootPhoneFolder);
                next.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
                next.putExtra("displaytype", "contact");
                // With the dedup setting "yes" in a non-sync account, the screen gets a path from
                // getPathSuffix of the reference folder plus the name, together with the server
                // device id; otherwise the bare reference folder.
                if (AppUtils.getDedupSetting(appContext).equalsIgnoreCase("yes")
                        && !syncAccount) {
                    next.putExtra("drivepath",
                            AppUtils.getPathSuffix(reference_folder + cfilename));
                    next.putExtra("device_id", selectedDeviceId);
                } else {
                    next.putExtra("drivepath", reference_folder);
                }

                startActivity(next);
                return;
            } else {
                String reference_folder = dbHelper.getReferenceFolder(cfilename, this.currentPath);
                Intent next = new Intent(requireActivity().getApplicationContext(),
                        ContactActivity.class);
                next.putExtra("drivename", cfilename);
                next.putExtra("isrootphonefolder", isRootPhoneFolder);
                next.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
                next.putExtra("displaytype", "contact");
                // Shared-with-me callers mark the screen as opened from a share and pass the
                // device id only when one is set and the account is not a sync account.
                next.putExtra("isfromShare", "yes");
                next.putExtra("fromSharedByme", sharedByMe);

                if (selectedDeviceId == null || selectedDeviceId.isEmpty() || syncAccount) {
                    next.putExtra("drivepath", reference_folder);

                } else {
                    next.putExtra("drivepath", reference_folder);
                    next.putExtra("device_id", selectedDeviceId);
                }
                startActivity(next);
            }

        } else if (isSync && isRootPhoneFolder && cfilename.equals("Calendar")) {
            // Calendar follows the Contacts pattern, without the "displaytype" and
            // "fromSharedByme" extras.
            if (sharedByMe) {

                String reference_folder = dbHelper.getReferenceFolder(cfilename, this.currentPath);
                Intent next = new Intent(requireActivity().getApplicationContext(),
                        CalendarActivity.class);
                next.putExtra("drivename", cfilename);
                next.putExtra("isrootphonefolder", isRootPhoneFolder);
                next.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
                if (AppUtils.getDedupSetting(appContext).equalsIgnoreCase("yes")
                        && !syncAccount) {
                    next.putExtra("drivepath",
                            AppUtils.getPathSuffix(reference_folder + cfilename));
                    next.putExtra("device_id", selectedDeviceId);
                } else {
                    next.putExtra("drivepath", reference_folder);
                }

                startActivity(next);
                return;
            } else {
                String reference_folder = dbHelper.getReferenceFolder(cfilename, this.currentPath);
                Intent next = new Intent(requireActivity().getApplicationContext(),
                        CalendarActivity.class);
                next.putExtra("drivename", cfilename);
                next.putExtra("isrootphonefolder", isRootPhoneFolder);
                next.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
                next.putExtra("isfromShare", "yes");

                if (selectedDeviceId == null || selectedDeviceId.isEmpty() || syncAccount) {
                    next.putExtra("drivepath", reference_folder);

                } else {
                    next.putExtra("drivepath", reference_folder);
                    next.putExtra("device_id", selectedDeviceId);
                }

                startActivity(next);
            }

        } else if (isSync && isRootPhoneFolder && cfilename.equals
                ("Call Logs")) {
            // Call Logs follow the Calendar pattern, opening CallLogActivity.
            if (sharedByMe) {

                String reference_folder = dbHelper.getReferenceFolder(cfilename, this.currentPath);
                Intent next = new Intent(requireActivity().getApplicationContext(),
                        CallLogActivity.class);
                next.putExtra("drivename", cfilename);
                next.putExtra("isrootphonefolder", isRootPhoneFolder);
                next.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
                if (AppUtils.getDedupSetting(appContext).equalsIgnoreCase("yes")
                        && !syncAccount) {
                    next.putExtra("drivepath",
                            AppUtils.getPathSuffix(reference_folder + cfilename));
                    next.putExtra("device_id", selectedDeviceId);
                } else {
                    next.putExtra("drivepath", reference_folder);
                }

                startActivity(next);
                return;
            } else {
                String reference_folder = dbHelper.getReferenceFolder(cfilename, this.currentPath);
                Intent next = new Intent(requireActivity().getApplicationContext(),
                        CallLogActivity.class);
                next.putExtra("drivename", cfilename);
                next.putExtra("isrootphonefolder", isRootPhoneFolder);
                next.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
                next.putExtra("isfromShare", "yes");

                if (selectedDeviceId == null || selectedDeviceId.isEmpty() || syncAccount) {
                    next.putExtra("drivepath", reference_folder);

                } else {
                    next.putExtra("drivepath", reference_folder);
                    next.putExtra("device_id", selectedDeviceId);
                }

                startActivity(next);
            }

        } else if (isSync && isRootPhoneFolder && cfilename.equals("SMS")) {
            // SMS follows the Calendar pattern, opening MySMSActivity.
            if (sharedByMe) {

                String reference_folder = dbHelper.getReferenceFolder(cfilename, this.currentPath);
                Intent next = new Intent(requireActivity().getApplicationContext(),
                        MySMSActivity.class);
                next.putExtra("drivename", cfilename);
                next.putExtra("isrootphonefolder", isRootPhoneFolder);
                next.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
                if (AppUtils.getDedupSetting(appContext).equalsIgnoreCase("yes")
                        && !syncAccount) {
                    next.putExtra("drivepath",
                            AppUtils.getPathSuffix(reference_folder + cfilename));
                    next.putExtra("device_id", selectedDeviceId);
                } else {
                    next.putExtra("drivepath", reference_folder);
                }

                startActivity(next);
                return;
            } else {
                String reference_folder = dbHelper.getReferenceFolder(cfilename, this.currentPath);
                Intent next = new Intent(requireActivity().getApplicationContext(),
                        MySMSActivity.class);
                next.putExtra("drivename", cfilename);
                next.putExtra("isrootphonefolder", isRootPhoneFolder);
                next.putExtra("isrootmyphonefolder", isRootMyPhoneFolder);
                next.putExtra("isfromShare", "yes");

                if (selectedDeviceId == null || selectedDeviceId.isEmpty() || syncAccount) {
                    next.putExtra("drivepath", reference_folder);

                } else {
                    next.putExtra("drivepath", reference_folder);
                    next.putExtra("device_id", selectedDeviceId);
                }

                startActivity(next);
            }

        } else {

            // Plain folder: the inside-a-category check runs here when the flag is still false.
            if (!isRootPhoneFolder && (cruntPath.indexOf("/Photos/") != -1
                    || cruntPath.indexOf("/Videos/") != -1
                    || cruntPath.indexOf("/Apps/") != -1
                    || cruntPath.indexOf("/Music/") != -1
                    || cruntPath.indexOf("/Other Files/") != -1)) {
                try {
                    String cPath = "";
                    if (cruntPath.indexOf("/Photos/") != -1) {
                        cPath = currentPath.substring(0, cruntPath.indexOf("Photos"));
                    } else if (cruntPath.indexOf("/Videos/") != -1) {
                        cPath = currentPath.substring(0, cruntPath.indexOf("Videos"));
                    } else if (cruntPath.indexOf("/Apps/") != -1) {
                        cPath = currentPath.substring(0, cruntPath.indexOf("Apps"));
                    } else if (cruntPath.indexOf("/Music/") != -1) {
                        cPath = currentPath.substring(0, cruntPath.indexOf("Music"));
                    } else if (cruntPath.indexOf("/Other Files/") != -1) {
                        cPath = currentPath.substring(0, cruntPath.indexOf("Other Files"));
                    }
                    isRootPhoneFolder = dbHelper.hasReferenceFolder(cPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    isRootPhoneFolder = false;
                }
            }
            // The old path becomes previousPath before currentPath moves; onCreateLoader relies on
            // this order.
            previousPath = currentPath;

            currentPath = cruntPath;
            currentName = cfilename;
            // An empty target means the share root: path "/" and the root name for the list type.
            if (null == currentPath || currentPath.equalsIgnoreCase("")) {
                currentPath = "/";
            }
            if (null == currentName || currentName.equalsIgnoreCase("")) {
                if (sharedByMe) {
                    currentName = "Shared by me";
                } else {
                    currentName = "Shared with me";
                }
            }
            // Strips one trailing slash except at the root, e.g. "/A/B/" becomes "/A/B".
            if ((currentPath.length() > 1) && (currentPath.endsWith("/"))) {
                currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            }

            // Title rules: this device's share root shows the default phone name unless it is a
            // backup category, another device's share root shows its nickname from the alternate
            // device list, and other folders show their name, with the two root names mapped to
            // localized strings.
            if (isRootShareFolder && isRootMyPhoneFolder) {
                if (!isRootPhoneFolder) {
                    actionBar.setTitle(AppUtils.abbreviateString(AppUtils.abbreviateString(getResources().getString(R.string.DEFAULT_PHONE_NAME))));
                } else {
                    if (currentName.equalsIgnoreCase("Shared by me")) {
                        actionBar.setTitle(AppUtils.abbreviateString(activity.getApplicationContext().getResources()
                                .getString(R.string.shared_by_me)));
                    } else if (currentName.equalsIgnoreCase("Shared with me")) {
                        actionBar.setTitle(AppUtils.abbreviateString(activity.getApplicationContext().getResources()
                                .getString(R.string.shared_with_me)));
                    } else {
                        actionBar.setTitle(AppUtils.abbreviateString(currentName));
                    }
                }
            } else if (isRootShareFolder && !isRootMyPhoneFolder) {
                if (currentName.equalsIgnoreCase("Shared by me")) {
                    actionBar.setTitle(AppUtils.abbreviateString(activity.getApplicationContext().getResources()
                            .getString(R.string.shared_by_me)));
                } else if (currentName.equalsIgnoreCase("Shared with me")) {
                    actionBar.setTitle(AppUtils.abbreviateString(activity.getApplicationContext().getResources()
                            .getString(R.string.shared_with_me)));
                } else {
                    actionBar.setTitle(AppUtils.abbreviateString(AppUtils.findNicknameOrName(currentName, DeviceList.getAltDevices())));

                }
            } else {
                if (currentName.equalsIgnoreCase("Shared by me")) {
                    actionBar.setTitle(AppUtils.abbreviateString(activity.getApplicationContext().getResources()
                            .getString(R.string.shared_by_me)));
                } else if (currentName.equalsIgnoreCase("Shared with me")) {
                    actionBar.setTitle(AppUtils.abbreviateString(activity.getApplicationContext().getResources()
                            .getString(R.string.shared_with_me)));
                } else {
                    actionBar.setTitle(AppUtils.abbreviateString(currentName));
                }
            }


            // force a load
            if (cancelled) {
                // Loader 1 tells onCreateLoader this is a move up, so it trims previousPath;
                // forward moves use loader 0.
                restartLoader("", 1);
            } else {
                restartLoader("", 0);
            }
            requireActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Drops the cursor so the adapter holds none that the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        adapter.swapCursor(null);

    }

    /**
     * Called by ShareTargetFragment with the chosen app's intent; its "sharecanview" and
     * "sharepassword" extras become the ShareLinkTask credentials. A name containing "facebook"
     * switches shareType to POST_ON_WALL; otherwise the type set earlier stays.
     */
    @Override
    public void onTargetChosen(Intent shareIntent) {
        dismissDialog();//dismiss of the previous share target fragment
        this.shareIntent = shareIntent;
        Bundle values = shareIntent.getExtras();
        sharedName = values.getString("name");
        if (sharedName.indexOf("facebook") != -1) {
            shareType = ShareMethod.POST_ON_WALL;
        }


        startShareLinkTask(values.getString("sharecanview"), values.getString("sharepassword"));


    }

    /**
     * Reloads the listing after a successful URL call unless the activity is finishing; any other
     * status only closes the dialog.
     */
    @Override
    public void onUrlReceived(String status) {
        dismissProgressDialog();

        if (null != status) {
            if (status.equalsIgnoreCase("SUCCESS")) {
                if (activity != null && !activity.isFinishing()) {
                    restartLoader("", 0);
                }

            }

        }
    }

    /**
     * Splits the selected keys into file and folder lists and starts RestoreFilesTask with them
     * after showing the progress dialog.
     */
    public void startRestoreTask() {
        Set<String> keys = adapter.selection.getKeys();
        ArrayList<String> selectedList = new ArrayList<String>();
        ArrayList<String> selectedFolderList = new ArrayList<String>();
        String selectedDeviceId = "";
        int i = 0;
        for (String key : keys) {

            String eachSet = key.substring(key.lastIndexOf("/"), key.length());

            AppUtils.getRemotePath(activity.getApplicationContext(), eachSet, currentPath);

            // With no folder selected every key goes to the file list; otherwise folder-typed keys
            // go to the folder list, e.g. with selectedFolderCount 1 a folder key and a file key
            // land in different lists.
            if (selectedFolderCount == 0 || !((String) adapter.selection.getItem(key).get("filetype"))
                    .equalsIgnoreCase("folder")) {

                selectedList.add(key);

            } else {
                selectedFolderList.add(key);

            }
            // The device id comes from the first key in iteration order only.
            if (i == 0) {
                selectedDeviceId = (String) adapter.selection.getItem(key).get("filedeviceuniqueid");
                i++;
            }
        }

        showProgressDialog(18);
        restoreTask = new RestoreFilesTask(requireActivity(), this, selectedList, selectedFolderList, sharedByMe, selectedDeviceId, syncAccount);
        restoreTask.execute(new String[0]);
    }

    /**
     * Scrolls to and highlights the visible row whose content description equals thumb. The scroll
     * position is the item's index in the upload cache plus the count of type "0" records in
     * currentPath, e.g. index 2 with 3 such records gives position 5.
     */
    public void highlightItem(Integer start, String end, String name, String hash, String thumb) {
        Integer targetItem;

        ArrayList<FileItem> uploadedItems = FileListCache.getUploadItems();
        targetItem = uploadedItems.indexOf(new FileItem(name, currentPath, hash));
        Boolean matched = false;
        for (int i = 0; i < listView.getChildCount(); i++) {

            android.view.View childView = listView.getChildAt(i);
            if (childView.getContentDescription().equals(thumb)) {
                childView.setFocusable(true);

                Integer count = new FileReferenceStore(requireActivity()
                        .getApplicationContext()).countFiles(currentPath, "0");
                int topMargin = 1;
                listView.setSelectionFromTop(targetItem + count, topMargin);

                // The matched row gets a fixed colour, and every other visible row is reset to the
                // strip_ft background.
                childView.setBackgroundColor(0xff00ffff);

                matched = true;

                // When the match is the first or last visible row, the list is nudged by one item
                // away from that edge.
                if (i == listView.getChildCount() - 1) {
                    listView.smoothScrollByOffset(1);
                }
                if (i == 0) {
                    listView.smoothScrollByOffset(-1);
                }

            } else {
                childView.setFocusable(false);
                childView.setBackgroundResource(R.drawable.strip_ft);

            }
        }

        // Row not on screen: only the scroll position is set. An item missing from the cache gives
        // index -1, so the position is the count minus one.
        if (!matched) {

            Integer count = new FileReferenceStore(requireActivity()
                    .getApplicationContext()).countFiles(currentPath, "0");

            int topMargin = 1;

            listView.setSelectionFromTop(targetItem + count, topMargin);

        }

    }


    /**
     * Handles each finished load: it sets the header line, reacts to the result and description
     * from cursorLoader, swaps in the cursor, and then shows the empty message, counts, a retry or
     * an error according to the result.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor cursor) {
        shareUsername = AppPrefs.getPreferences().getString("shareusername", "");

        // Shared-by-me lists show the share date from the intent, with a trailing ".0" removed
        // first; shared-with-me lists show the sharer's name from preferences.
        if (sharedByMe) {
            if (fileDate.endsWith(".0")) {
                fileDate = fileDate.substring(0, fileDate.length() - 2);
            }
            sharedUsernameView.setText(appContext.getResources().getString(R.string.shared_on) + fileDate);
        } else {
            sharedUsernameView.setText(shareUsername + " " + requireActivity().getResources()
                    .getString(R.string.shared_files));
        }

        sharedUsernameView.setVisibility(android.view.View.VISIBLE);
        String result;
        String description;
        if (cursorLoader != null) {
            result = cursorLoader.getResult();
            description = cursorLoader.getErrorDesc();
            // log the share link result for debugging
            AppLogger.appendLog(activity, logPrefix + " result = " + result + " description = " + description);

            // These three results also leave the screen, but they do not return, so the cursor is
            // still swapped in below.
            if (result.equalsIgnoreCase(
                    "INVALID SHARE")) {
                Toast.makeText(requireActivity().getApplicationContext(),
                        R.string.INVALID_SHARE_LINK, android.widget.Toast.LENGTH_SHORT)
                        .show();
                if (!sharedWithMe) {
                    openDashboard();
                } else {
                    requireActivity().finish();
                }
            } else if (description.equalsIgnoreCase("INVALID PATH")) {
                Toast.makeText(requireActivity().getApplicationContext(),
                        R.string.INVALID_SHARE_FILE_PATH,
                        android.widget.Toast.LENGTH_SHORT).show();
                requireActivity().finish();

            } else if (result.equalsIgnoreCase("access denied")) {
                //displays the message that your access to this folder is denied by the user
                Toast.makeText(requireActivity().getApplicationContext(),
                        R.string.share_access_denied,
                        android.widget.Toast.LENGTH_SHORT).show();
                openDashboard();
            }
        } else {
            result = "";
            description = "";
        }

        // Cleared before the swap so isLoading reports false from here on.
        loadingInProgress = false;

        adapter.swapCursor(cursor);

        emptyView.setText("");
        emptyView.setVisibility(android.view.View.GONE);
        noFilesView.setVisibility(android.view.View.INVISIBLE);
        titleProgressBar.setVisibility(android.view.View.INVISIBLE);

        // Only in landscape is the progress dialog closed here.
        if (requireActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            dismissProgressDialog();
        }


        // An empty successful folder shows a category message for photos, videos, Other Files and
        // Apps, or else the generic no-files text.
        if (result.equalsIgnoreCase("SUCCESS") && cursor.getCount() <= 0) {

            titleProgressBar.setVisibility(android.view.View.INVISIBLE);
            countView.setVisibility(android.view.View.GONE);

            if (currentName.equalsIgnoreCase("photos")) {
                noFilesView.setText(R.string.no_photos);
                noFilesView.setVisibility(android.view.View.VISIBLE);
            } else if (currentName.equalsIgnoreCase("videos")) {
                noFilesView.setVisibility(android.view.View.VISIBLE);
                noFilesView.setText(R.string.NOVIDEO_TOUPLOAD);
            } else if (currentName.equalsIgnoreCase("Other Files")) {
                noFilesView.setVisibility(android.view.View.VISIBLE);
                noFilesView.setText(R.string.no_files);
            } else if (currentName.equalsIgnoreCase("Apps")) {
                noFilesView.setVisibility(android.view.View.VISIBLE);
                noFilesView.setText(R.string.no_apps);
            } else {
                emptyView.setVisibility(android.view.View.VISIBLE);
                emptyView.setText(R.string.no_files);
            }


        } else if (result.equalsIgnoreCase("SUCCESS") && cursor.getCount() > 0) {

            titleProgressBar.setVisibility(android.view.View.INVISIBLE);
            emptyView.setText("");
            // Rebuilds the upload cache for this folder; the footer then shows the count of type
            // "0" records followed by the folders label and the count of type "1" records followed
            // by the files label.
            cacheCursorItems();
            countView.setVisibility(android.view.View.VISIBLE);

            countView.setText(
                    AppUtils.countShareRecords(requireActivity(), currentPath, "0") + getResources().getString(R.string
                            .folders) + AppUtils.countShareRecords(requireActivity(), currentPath, "1") +
                            getResources().getString(
                                    R.string.files));

        } else if (result.equalsIgnoreCase("PASSWORD REQUIRED")) {

            // Password needed: the header is hidden and, after ShareLinkTask.taskCount
            // milliseconds, retryHandler opens the dialog again.
            sharedUsernameView.setVisibility(android.view.View.GONE);
            retryHandler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
        } else if (result.equalsIgnoreCase("invalid username or password")) {
            sharedUsernameView.setVisibility(android.view.View.GONE);
            retryHandler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    getResources().getString(R.string.ERROR_PASSWORD_INVALID));
        } else if (result.equalsIgnoreCase("INVALID PASSWORD")) {
            // For shared-by-me lists this shows the password-change message and deletes local
            // data; shared-with-me lists retry as for a wrong username or password.
            if (sharedByMe) {
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
            } else {
                sharedUsernameView.setVisibility(android.view.View.GONE);
                retryHandler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_PASSWORD_INVALID));

            }
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            // Authentication failure, an unconfigured account and a blocked account delete all
            // local data before their message; the canceled-account and maintenance cases only
            // show a message.
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    requireActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    requireActivity().getResources().getString(R.string.account_blocked));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(getResources()
                .getString(R.string.server_error_connection_msg))) {
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    getResources().getString(R.string.server_error_connection_msg));
        } else if (result.equalsIgnoreCase("ERROR")) {
            // An "ERROR" with description "same user" opens the shared-with-me tabs with tab 0
            // active, committing that preference before the activity starts and this one finishes.
            if (description.equalsIgnoreCase("same user")) {
                SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
                editor.putInt(ACTIVE_TAB_KEY, 0);
                editor.commit();
                Intent shareTabHolder = new Intent(activity
                        .getApplicationContext(), SharedWithMeTabNew.class);
                startActivity(shareTabHolder);

                requireActivity().finish();
            }
        } else if (result.equalsIgnoreCase(AppUtils.getNoInternetMessage(requireActivity().getApplicationContext()))) {
            noFilesView.setVisibility(android.view.View.VISIBLE);
            noFilesView.setText(AppUtils.getNoInternetMessage(requireActivity().getApplicationContext()));
            titleProgressBar.setVisibility(android.view.View.INVISIBLE);
        }

        requireActivity().invalidateOptionsMenu();
    }

    /**
     * Handles Back for the list. At the root a shared-with-me restore is cancelled first. In
     * selection mode Back only ends the action mode; at the root it leaves the screen; otherwise
     * it trims currentPath to its parent and reopens it as a move up.
     */
    void cancelRestoreOnBack(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentPath.equals("/")) {
                if (sharedByMe) {
                    Log.i("Restore cancel", "Don't cancel restore for shared by me");

                } else {
                    cancelRestore(false);
                }
            }

            // Makes openFolder restart loader 1 for the parent folder.
            cancelled = true;
            String cfilename;
            if (searchQuery == null) {
                if (adapter.getViewMode() == UploadColumns.MODE_SELECT.intValue()) {
                    if (null != actionMode) {
                        actionMode.finish();
                    }
                    return;
                }

                if (currentPath.equalsIgnoreCase("/")) {
                    if (null != actionMode) {
                        actionMode.finish();
                    }
                    exitScreen();
                    return;
                }

                if (!currentPath.endsWith("/")) {
                    currentPath += "/";
                }

                // The default phone title stands for the folder named model plus "_" plus id, so
                // that name is restored before the path is cut.
                if (currentName.equalsIgnoreCase(getResources().getString(
                        R.string.DEFAULT_PHONE_NAME))) {
                    currentName = deviceModel + "_" + deviceId;
                }
                // For currentPath "/A/B/" and currentName "B", lastIndexOf gives 3, so the path
                // becomes "/A/" and currentName becomes "A".
                int end = currentPath.lastIndexOf(currentName);
                currentPath = currentPath.substring(0, end);
                if (!currentPath.equalsIgnoreCase("/")
                        && !currentPath.equalsIgnoreCase("")) {
                    currentName = currentPath.substring(0,
                            currentPath.lastIndexOf("/"));
                    currentName = currentName.substring(
                            currentName.lastIndexOf("/") + 1,
                            currentName.length());
                } else {
                    // Reaching the top resets to the root with an empty name, which openFolder
                    // turns into the root name.
                    currentPath = "/";
                    currentName = "";
                }


                cfilename = currentName;
            } else {

                // From the starting folder or the root, Back shows the closing dialog and finishes
                // the activity.
                if (currentPath.equalsIgnoreCase(this.rootFolderPath)
                        || currentPath.equalsIgnoreCase("/")) {
                    showProgressDialog(28);
                    requireActivity().finish();


                    return;
                }

                if (!currentPath.endsWith("/")) {
                    currentPath += "/";
                }

                // As above, "/A/B/" with name "B" becomes "/A/", and the name becomes "A".
                int end = currentPath.lastIndexOf(currentName);
                currentPath = currentPath.substring(0, end);
                currentName = currentPath.substring(0,
                        currentPath.lastIndexOf("/"));
                cfilename = currentName.substring(currentName.lastIndexOf("/") + 1, currentName.length());
                currentName = cfilename;
            }
            // The root passed is homePath's parent, e.g. "/Home/android" gives "/Home", and the
            // last computed needsPermission is reused as isSync.
            openFolder(cfilename, currentPath, homePath.substring(0, homePath.lastIndexOf("/")), needsPermission);
        }
    }


    /**
     * Receives the ShareLinkTask outcome. On "SUCCESS" the link and item details go to the action
     * chosen by shareType; password and authentication failures delete local data; maintenance and
     * connection errors show their messages; any other non-empty result is shown as text.
     */
    @Override
    public void onLoginComplete(String[] processedUrl, int resultCode,
                                boolean isList, boolean isMessage) {
        dismissProgressDialog();
        String result = fileListTask.getResultMessage();
        String fileURL, cFilePath, contentType, accountName, filePath;

        if (result.equalsIgnoreCase(("SUCCESS"))) {


            fileURL = fileListTask.getLink();
            cFilePath = fileListTask.getItemName();
            contentType = fileListTask.getItemType();
            accountName = fileListTask.getAccountId();
            filePath = fileListTask.getParentPath();

            if (shareType == ShareMethod.POST_ON_WALL) {

                // Item name after the last slash, e.g. "/Docs/a.txt" gives "a.txt".
                String fileName = cFilePath.substring(cFilePath.lastIndexOf("/") + 1);

                // With a current access token the link goes to the share dialog; otherwise a login
                // with publishing permissions starts, and its result returns through
                // onActivityResult into callbackManager.
                if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                    postOnFacebookWall(cFilePath, contentType, fileName, fileURL, accountName, filePath);
                } else {
                    com.facebook.login.LoginManager.getInstance().logInWithPublishPermissions(this,
                            Arrays.asList(new String[]{"publish_stream,publish_actions"}));
                }

            } else if (shareType == ShareMethod.POST_ON_FRIENDS_WALL) {
                String fileName = cFilePath.substring(cFilePath.lastIndexOf("/") + 1);
                shareOnFacebookFriendsWall(cFilePath, contentType, fileName, fileURL, accountName);
            } else if (shareType == ShareMethod.COPY_PUBLIC_LINK) {

                LinkClipboard.copyLink(requireActivity().getApplicationContext(), fileURL);

            } else if (shareType == ShareMethod.TWEET) {
                showTweetDialog(fileURL);

            } else if (shareType == ShareMethod.NORMAL_SHARE) {

                // A normal share sends processedUrl to the component of the intent chosen in
                // onTargetChosen.
                ShareHelper.sendShareFiles(shareIntent.getComponent(), requireActivity(), processedUrl);

            }
        } else if (result.toLowerCase().indexOf("invalid username or password") != -1
                || result.equalsIgnoreCase("INVALID PASSWORD")) {
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(),
                    getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(getResources()
                .getString(R.string.server_error_connection_msg))) {
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    getResources().getString(R.string.server_error_connection_msg));
        } else if (!result.equalsIgnoreCase("")) {
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    result);
        }
    }


    /**
     * Called from TweetDialogFragment; the current dialog is replaced by a progress dialog and
     * TweetTask runs, reporting to onTweetFinished.
     */
    @Override
    public void sendTweet(String tweet) {
        tweetText = tweet;
        // A space before a newline is folded, e.g. "Look \nhere" becomes "Look here"; text that is
        // blank after trimming sends nothing.
        tweetText = tweetText.replace(" \n", " ");
        if (tweetText.trim().length() > 0) {
            dismissProgressDialog();
            showProgressDialog(13);
            tweetTask = new TweetTask(requireActivity(), this);
            tweetTask.executeOnExecutor(BackgroundTask.EXECUTOR,
                    new String[]{tweetText});
        }

    }

    /**
     * Restarts the loader whose id is direction (0 for forward loads, 1 after Back), building a
     * new loader through onCreateLoader, then syncs the download strip with pending items. It
     * always returns true.
     */
    public boolean restartLoader(String searchQuery, int direction) {
        if (searchQuery.equals("")) {
            countView.setVisibility(android.view.View.GONE);
        }

        requireActivity().getSupportLoaderManager().restartLoader(direction, null, this);

        if (AppUtils.getNewItems2(requireActivity().getApplicationContext()).size() > 0) {
            bottomProgressBar.setVisibility(android.view.View.VISIBLE);
        } else {
            bottomProgressBar.setVisibility(android.view.View.GONE);
        }
        if (listView != null) {
            if (listView.getCount() == 0) {
                emptyView.setVisibility(android.view.View.VISIBLE);
                emptyView.setText(R.string.MESG_LOADING);
            }
        }
        return true;
    }


    /**
     * Starts the tweet flow: after login and a successful share link, onLoginComplete opens the
     * tweet dialog with the link.
     */
    @Override
    public void onTweetRequested() {
        shareType = ShareMethod.TWEET;
        startAuthentication();
    }

    /**
     * Dismisses whatever dialog holds the shared "dialog" tag: progress, share target, login or
     * tweet dialog alike. Exceptions, such as no fragment manager after detaching, are ignored.
     */
    public void dismissProgressDialog() {

        try {
            DialogFragment prev = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("dialog");
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception ex) {
        }


    }

    /**
     * Callback from the list fragments; it redraws rows from the current cursor.
     */
    @Override
    public void onDataChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Same body as dismissProgressDialog; onTargetChosen uses it to close the share-target
     * chooser.
     */
    public void dismissDialog() {

        try {
            DialogFragment prev = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("dialog");
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception ex) {
        }


    }


    /**
     * Entry point of a restore. With nothing selected an error message is shown.
     */
    public void restoreSelectedFiles() {
        if (adapter.selection.getSelectedCount() > 0) {

            // Folders in the selection open a FileDialogFragment first instead of starting the
            // task; a files-only selection starts startRestoreTask at once.
            if (selectedFolderCount > 0) {
                showProgressDialog(19);
            } else {
                startRestoreTask();
            }
        } else {
            AppUtils.showMessage2(requireActivity(), requireActivity(), getResources().getString(R.string
                    .ERROR_FILES_NOT_SELECTED_RESTORE));
        }
    }

    /**
     * Acts only when hosted by ShareListActivity: it sets RestoreFilesTask.stopRequested, cancels
     * an unfinished task, asks the activity to stop its download service if downloads are pending,
     * and reloads the listing. fromBackup is passed to stopDownloadService.
     */
    public void cancelRestore(boolean fromBackup) {

        if (activity instanceof ShareListActivity) {
            RestoreFilesTask.stopRequested = true;
            if (restoreTask != null && restoreTask.getTaskStatus() != BackgroundTask.Status.FINISHED) {
                restoreTask.cancel(true);
            }
            if (AppUtils.countPendingDownloads2(requireActivity().getApplicationContext()) > 0) {
                ((ShareListActivity) activity).stopDownloadService(fromBackup);
            }
            restartLoader("", 0);
        }
    }

    /**
     * Reloads the current folder, passing fileName to the next loader once.
     */
    public void reloadWithName(String fileName) {
        pendingFileName = fileName;
        resetListing();
    }

    /**
     * Post on the user's own wall: a share link is requested with no credentials, and
     * onLoginComplete then posts it.
     */
    @Override
    public void onPostOnWall() {

        shareType = ShareMethod.POST_ON_WALL;
        startShareLinkTask("", "");
    }


    // AUTHENTICATION RETRY REQUEST
    public void scheduleLoginRetry() {
        // ShareLinkTask.taskCount is the delay in milliseconds; fileLoadHandler then starts a
        // fresh ShareLinkTask.
        fileLoadHandler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
    }

    /**
     * Shows a FileDialogFragment of the given type under the shared "dialog" tag, removing any
     * dialog already holding that tag in the same transaction, so at most one tagged dialog is
     * open.
     */
    public void showProgressDialog(int progressType) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        progressDialog = new FileDialogFragment(this, progressType);


        progressDialog.show(ft, "dialog");
        progressDialog = null;

    }

    /**
     * Called by TwitterAuthTask with the login URL: the progress dialog closes and
     * TwitterAuthDialog opens on that URL, and its result returns through onResult.
     */
    @Override
    public void onAuthUrlReady(String url) {

        dismissProgressDialog();
        Bundle data = new Bundle();
        data.putString("url", url);
        showUrlDialog(data);
    }

    // ShareTargetFragment Code Starts
    void showMailDialog(Bundle bundle) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ShareTargetFragment fragment = new ShareTargetFragment();
        fragment.setArguments(bundle);
        // The target fragment lets the chooser call back into this fragment, e.g. onTargetChosen
        // or onCopyPublicLink.
        fragment.setTargetFragment(this, 4000);
        fragment.show(ft, "dialog");

    }

    /**
     * Shows the Facebook share dialog with the link URL only; when the dialog cannot show link
     * content, nothing happens and no message is shown.
     */
    void postOnFacebookWall(String path, String type, String fileName, String url, String accountId, String parentPath) {
        if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {
            com.facebook.share.model.ShareLinkContent shareContent = new com.facebook.share.model.ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            fbShareHelper.show(shareContent);
        }
    }

    /**
     * Builds a ShareFileCursorProvider for currentPath. It sets loadingInProgress, gives
     * currentPath a trailing slash, and for loader 1 cuts previousPath at currentName, e.g. "/A/"
     * with name "A" becomes "/". The remote path for currentName under previousPath plus
     * "currentName/" is passed as the device-to-path mapping.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

        syncEnabled = AppPrefs.getPreferences().getString("syncEnabled", "");

        FileReferenceStore store = new FileReferenceStore(requireActivity().getApplicationContext());

        loadingInProgress = true;
        if (!currentPath.endsWith("/")) {
            currentPath = currentPath + "/";
        }
        if (arg0 == 1) {
            try {
                previousPath = previousPath.substring(0,
                        previousPath.lastIndexOf(currentName));
            } catch (Exception ex) {
                // If currentName is not in previousPath, substring(0, -1) throws and previousPath
                // falls back to "/".
                ex.printStackTrace();
                previousPath = "/";
            }
        }
        String selectedDeviceToPathMapping = AppUtils.getRemotePath(requireActivity().getApplicationContext(),
                currentName, previousPath) + currentName + "/";

        extraInfo = getFolderPrefix(currentPath);
        // The shared-by-me variant also receives sharedResources and syncAccount.
        if (sharedByMe) {
            cursorLoader = new ShareFileCursorProvider(requireActivity().getApplicationContext(), store, extraInfo, shareId, pendingFileName, selectedDeviceToPathMapping, Boolean.valueOf(fromBrowser), Boolean.TRUE, sharedResources, syncAccount, currentPath);
        } else {
            cursorLoader = new ShareFileCursorProvider(requireActivity().getApplicationContext(), store, extraInfo, shareId, pendingFileName, selectedDeviceToPathMapping, Boolean.valueOf(fromBrowser), Boolean.FALSE, currentPath);
        }
        // Consumed once, so later reloads do not pass it again.
        pendingFileName = "";

        ActivityCompat.invalidateOptionsMenu(requireActivity());
        return cursorLoader;
    }

    /**
     * Opens FbFriendShareActivity with the item path, type, name and link; accountId travels under
     * the "isSyncFile" key.
     */
    void shareOnFacebookFriendsWall(String itemPath, String contentType, String filename, String fileURL,
                                    String accountId) {
        Intent fbFriends = new Intent(requireActivity(), FbFriendShareActivity.class);
        Bundle data = new Bundle();
        data.putString("filepath", itemPath);
        data.putString("filetype", contentType);
        data.putString("fileName", filename);
        data.putString("fileLink", fileURL);
        data.putString("isSyncFile", accountId);
        fbFriends.putExtras(data);
        startActivity(fbFriends);
    }

    /**
     * Requests a share link with no credentials; onLoginComplete then copies it with
     * LinkClipboard.
     */
    @Override
    public void onCopyPublicLink() {

        shareType = ShareMethod.COPY_PUBLIC_LINK;
        startShareLinkTask("", "");
    }
    // ShareTargetFragment Code Ends

    // TwitterAuthDialog Code Starts
    void showUrlDialog(Bundle data) {
        // Replaces any "dialog"-tagged fragment with TwitterAuthDialog for the URL stored in the
        // bundle.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment fragment = new TwitterAuthDialog(requireActivity(), this,
                data.getString("url"));
        fragment.show(ft, "dialog");
    }
    // TwitterAuthDialog Code Ends

    // TweetDialogFragment Code Starts
    void showTweetDialog(String url) {
        // Works through the activity's fragment manager; the tweet dialog gets the share link and
        // this fragment as its listener, so sendTweet is called back.
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment fragmentDialog = new TweetDialogFragment(requireActivity(), url, this);
        fragmentDialog.show(ft, "dialog");
    }
// TweetDialogFragment Code Ends


    public void restoreFileForPath(String selectedFilePath, String filetype, String selectedDeviceId) {
        // Restores one item. A file starts RestoreFilesTask at once; a folder is saved in
        // pendingFilePath and the device dialog opens with selectedDeviceId, and
        // restoreCachedPending later restores it.
        ArrayList<String> selectedList = new ArrayList<String>();
        ArrayList<String> selectedFolderList = new ArrayList<String>();
         if (filetype.equals("0")) {
             pendingFilePath = selectedFilePath;
             selectedFolderList.add(selectedFilePath);
             showDeviceDialog(21, selectedDeviceId);
        } else {
             selectedList.add(selectedFilePath);
             showProgressDialog(18);
            restoreTask = new RestoreFilesTask(requireActivity(), this, selectedList, selectedFolderList, sharedByMe, selectedDeviceId, syncAccount);
             restoreTask.execute(new String[0]);
        }
    }

    /**
     * Second step of a folder restore: it restores the folder saved by restoreFileForPath with
     * value as the device id, then clears the saved path. Called without a saved folder, it sends
     * an empty path.
     */
    public void restoreCachedPending(String value) {
        ArrayList<String> selectedList = new ArrayList<String>();
        ArrayList<String> selectedFolderList = new ArrayList<String>();
        selectedFolderList.add(pendingFilePath);
        showProgressDialog(18);
        restoreTask = new RestoreFilesTask(requireActivity(), this, selectedList, selectedFolderList, sharedByMe, value, syncAccount);
        restoreTask.execute(new String[0]);
        pendingFilePath = "";
    }

    /**
     * Same visibility rule as restartLoader and onResume: the strip shows only while pending
     * downloads exist.
     */
    public void updateBottomBarVisibility() {
        int pendingServices = AppUtils.getNewItems2(requireActivity().getApplicationContext()).size();
        if (pendingServices > 0) {
            bottomProgressBar.setVisibility(android.view.View.VISIBLE);
        } else {
            bottomProgressBar.setVisibility(android.view.View.GONE);
        }
    }


    /********************************************************
     * Forwards activity results to the Facebook callback manager.
     * @param requestCode
     * @param responseCode
     * @param data
     *********************************************************/
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {

        // The callback manager sees every result first, which is how Facebook login and
        // share-dialog outcomes reach shareCallback and the login callback.
        callbackManager.onActivityResult(requestCode, responseCode, data);
        super.onActivityResult(requestCode, responseCode, data);
    }

    /********************************************************
     * Methods called when fragment is attached to activity.
     *
     * @param activity Activity where this fragment is attached.
     *********************************************************/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

            this.activity = activity;
            // The cast fails at attach time if the host does not implement
            // OnShareItemSelectedListener, and the rethrown exception names the activity.
            this.listener = (OnShareItemSelectedListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnShareItemSelectedListener");
        }
    }

    /********************************************************
     * API method called on creation of a fragment.
     *
     * @param savedInstanceState
     *********************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so activity is already stored for the cast below.
        appContext = requireActivity().getApplicationContext();
        actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        ImageCache.ImageCacheBuilder imageCacheBuilder = new ImageCache.ImageCacheBuilder(requireActivity(), "thumbs");
        imageCacheBuilder.setMemoryCachePercent(requireActivity(), 0.1f);
        imageLoader = new HttpDiskCache(requireActivity(), 50);
        imageLoader.setLoadingImage(R.drawable.jpeg_ft);
        imageLoader.addImageCache(requireActivity().getSupportFragmentManager(), imageCacheBuilder);
        imageLoader.setImageFadeIn(true);
        updateReceiver = new ShareListUpdateReceiver();
        // Both receivers are registered on the application context, and onDestroy unregisters them
        // from the same context.
        AppUtils.registerReceiverCompat(activity.getApplicationContext(), downloadReceiver,
                new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        AppUtils.registerReceiverCompat(activity.getApplicationContext(), updateReceiver,
                new IntentFilter("com.dordero.android.idriveonline.FileFragment_new.updatefilelist"));
        // The SDK is initialised before CallbackManager and ShareDialog are created below.
        com.facebook.FacebookSdk.sdkInitialize(requireActivity().getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        // Login outcomes are ignored; the callback is registered so LoginManager delivers results
        // through callbackManager.
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult result) {
            }

            @Override
            public void onError(FacebookException error) {
            }

            @Override
            public void onCancel() {
            }
        });
        fbShareHelper = new com.facebook.share.widget.ShareDialog(this);
        fbShareHelper.registerCallback(callbackManager, shareCallback);
        facebookShareEnabled = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class);
        pluginShareEnabled = com.facebook.share.widget.ShareDialog.canShow(
                com.facebook.share.model.ShareVideoContent.class);
    }

    /********************************************************
     * API method called during creating a view for this fragment.
     * @param layoutInflater
     * @param container
     * @param savedState
     * @return returns resultant view.
     *********************************************************/
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedState) {

        // Reads device identity and then the share extras, which decide sharedByMe, syncAccount
        // and the root name used by everything below.
        deviceId = AppUtils
                .getPhoneState(requireActivity().getApplicationContext());
        deviceModel = Build.MODEL;
        rootView = layoutInflater.inflate(R.layout.sharefilelist, container, false);
        deviceKey = deviceModel + "_" + deviceId;
        requireActivity().invalidateOptionsMenu();
        Bundle extras = requireActivity().getIntent().getExtras();

        if (extras != null) {
            shareId = extras.getString("shareid");
            fromBrowser = extras.getBoolean("isfrombrowser");
            sharedByMe = extras.getBoolean("fromSharedByMe");
            sharedWithMe = extras.getBoolean("fromSharedWithMe");
            fileDate = extras.getString("filedate");

            // sharedResources and syncAccount are read only for shared-by-me lists; shared-with-me
            // lists keep their defaults.
            if (sharedByMe) {
                sharedResources = extras.getString("shared_resources");
                syncAccount = extras.getBoolean("syncAcc");
            }
        }

        // A fresh fragment starts at the root "/" with the root name for its list type, and
        // rootFolderPath and initialPath copy that start.
        if (null == currentPath || currentPath.equalsIgnoreCase("")) {
            currentPath = "/";
        }

        rootFolderPath = currentPath;

        if (null == currentName || currentName.equalsIgnoreCase("")) {
            if (sharedByMe) {
                currentName = "Shared by me";
            } else {
                currentName = "Shared with me";
            }
        }

        initialPath = currentPath;

        listView = rootView.findViewById(R.id.mylistview);
        dummyView = rootView.findViewById(R.id.dummyview);
        dummyView.setVisibility(android.view.View.GONE);
        bottomBar = rootView.findViewById(R.id.id_bottom_bar);
        bottomProgressBar = rootView.findViewById(R.id.bottom_progress_bar);
        bottomProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View arg0) {
                Intent downloadIntent = new Intent(requireActivity().getApplicationContext(), DownloadsListActivity.class);
                startActivity(downloadIntent);
            }
        });
        progressText = rootView.findViewById(R.id.progressText);
        sharedUsernameView = rootView.findViewById(R.id.shared_username);
        restoreButton = rootView.findViewById(R.id.id_restore);
        selectAllButton = rootView.findViewById(R.id.id_selectall);
        cancelDownloadButton = rootView.findViewById(R.id.id_download_cancel);
        sharedUsernameView.setVisibility(android.view.View.GONE);
        syncEnabled = AppPrefs.getPreferences().getString("syncEnabled", "");

        listView.setOnItemClickListener(itemClickListener);

        // The settings dialog is built once and reused by onRequestPermissionsResult.
        settingsDialog = new Dialog(activity);
        settingsDialog.setContentView(R.layout.permission_open_settings_dialog);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        int pendingServices = AppUtils.getNewItems2(requireActivity().getApplicationContext()).size();
        if (pendingServices > 0) {
            bottomProgressBar.setVisibility(android.view.View.VISIBLE);
        } else {
            bottomProgressBar.setVisibility(android.view.View.GONE);
        }

        Bundle loaderArgs = new Bundle();
        loaderArgs.putBoolean("fromSharedByme", sharedByMe);
        AppUtils.initDatabase(activity.getApplicationContext());
        // Loader 0 starts after the share extras and root path are set, because onCreateLoader
        // reads them.
        requireActivity().getSupportLoaderManager().initLoader(0, loaderArgs, this);
        cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                showProgressDialog(22);
            }
        });
        // Toggles between selecting every row and clearing the selection. When everything is
        // already selected it clears; otherwise it gathers missing permissions for category rows,
        // requests them and leaves the selection to onRequestPermissionsResult, or with none
        // missing selects every row with all categories allowed.
        selectAllButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // Set first so a permission prompt can finish the selection later.
                selectAllPending = true;
                Cursor cursor = adapter.getCursor();
                if (adapter.getCount() == adapter.selection.getSelectedCount()) {
                    adapter.selection.clear();
                    CheckBox checkBox = listView.findViewById(R.id.id_checkBox);
                    checkBox.setChecked(false);
                    // Clearing the selection also zeroes the folder count, so restore no longer
                    // opens the folder dialog.
                    selectedFolderCount = 0;
                    selectAllButton.setText(R.string.restore_select_all);
                } else {
                    ArrayList<String> permissionArray = new ArrayList<String>();
                    if (cursor.moveToFirst()) {
                        do {
                            String filename = cursor.getString(cursor.getColumnIndex("filename"));
                            cursor.getString(cursor.getColumnIndex("devicetype"));
                            String refFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
                            AppUtils.isReferencedFolder(refFolder + "/", DeviceList.getDevices(activity));
                            // Android roots ask per category: contacts, calendar, SMS and call-log
                            // pairs, and storage for media and file folders.
                            if (deviceRootPath.equalsIgnoreCase("/Home/android")) {
                                if (filename.equals("Contacts")) {
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CONTACTS) && !permissionArray.contains(Manifest.permission.WRITE_CONTACTS)) {
                                        permissionArray.add(Manifest.permission.WRITE_CONTACTS);
                                    }
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CONTACTS) && !permissionArray.contains(Manifest.permission.READ_CONTACTS)) {
                                        permissionArray.add(Manifest.permission.READ_CONTACTS);
                                    }

                                } else if (filename.equals("Calendar")) {
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CALENDAR) && !permissionArray.contains(Manifest.permission.WRITE_CALENDAR)) {
                                        permissionArray.add(Manifest.permission.WRITE_CALENDAR);
                                    }
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CALENDAR) && !permissionArray.contains(Manifest.permission.READ_CALENDAR)) {
                                        permissionArray.add(Manifest.permission.READ_CALENDAR);
                                    }

                                } else if (filename.equals("SMS")) {
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_SMS) && !permissionArray.contains(Manifest.permission.READ_SMS)) {
                                        permissionArray.add(Manifest.permission.READ_SMS);
                                    }

                                } else if (filename.equals("Call Logs")) {
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CALL_LOG) && !permissionArray.contains(Manifest.permission.WRITE_CALL_LOG)) {
                                        permissionArray.add(Manifest.permission.WRITE_CALL_LOG);
                                    }
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CALL_LOG) && !permissionArray.contains(Manifest.permission.READ_CALL_LOG)) {
                                        permissionArray.add(Manifest.permission.READ_CALL_LOG);
                                    }

                                } else if (filename.equals("Photos")
                                        || filename.equals("Videos") || filename.equals
                                        ("Music") || filename.equals("Apps") || filename.equals("Other Files")) {
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    }

                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                        permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                    }

                                }
                            } else if (deviceRootPath.equalsIgnoreCase("/Home/iphone")
                                    ||
                                    deviceRootPath.equalsIgnoreCase("/Home/ipad")
                                    ||
                                    deviceRootPath.equalsIgnoreCase("/Home/ipod touch")) {
                                // iPhone, iPad and iPod touch roots have no SMS or call-log
                                // checks, and only Photos and Videos need storage.
                                if (filename.equals("Contacts")) {
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CONTACTS) && !permissionArray.contains(Manifest.permission.WRITE_CONTACTS)) {
                                        permissionArray.add(Manifest.permission.WRITE_CONTACTS);
                                    }
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CONTACTS) && !permissionArray.contains(Manifest.permission.READ_CONTACTS)) {
                                        permissionArray.add(Manifest.permission.READ_CONTACTS);
                                    }


                                } else if (filename.equals("Calendar")) {
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CALENDAR) && !permissionArray.contains(Manifest.permission.WRITE_CALENDAR)) {
                                        permissionArray.add(Manifest.permission.WRITE_CALENDAR);
                                    }
                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CALENDAR) && !permissionArray.contains(Manifest.permission.READ_CALENDAR)) {
                                        permissionArray.add(Manifest.permission.READ_CALENDAR);
                                    }

                                } else if (filename.equals("Photos") || filename.equals("Videos")) {

                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    }

                                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                        permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                    }


                                }
                            } else {
                                // Any other device root asks for storage for every row.
                                if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                    permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                }
                            }


                        } while (cursor.moveToNext());
                    }
                    if (permissionArray.size() > 0) {
                        String[] permissions = new String[permissionArray.size()];
                        for (int i = 0; i < permissionArray.size(); i++) {
                            permissions[i] = permissionArray.get(i);
                        }
                        PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                        ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                    } else {
                        // All nine category keys are allowed, so selectAllFromCursor also adds
                        // every downloaded category folder.
                        HashMap<Integer, String> data = new HashMap<Integer, String>();
                        data.put(1, "");
                        data.put(2, "");
                        data.put(7, "");
                        data.put(8, "");
                        data.put(9, "");
                        data.put(0, "");
                        data.put(4, "");
                        data.put(6, "");
                        data.put(5, "");
                        selectAllPending = false;
                        selectAllFromCursor(cursor, data);


                    }
                    if (adapter.getCount() == adapter.selection.getSelectedCount()) {
                        selectAllButton.setText(R.string.restore_deselect_all);
                    } else {
                        selectAllButton.setText(R.string.restore_select_all);
                    }
                    if (actionMode != null) actionMode.invalidate();
                }
                adapter.notifyDataSetChanged();

            }

        });
        // Restores when online. A row whose devicetype is android, iphone, ipad, ipod touch or
        // WindowsPhone turns on the full phone-data permission check.
        restoreButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                    Cursor cursor = adapter.getCursor();
                    boolean child = false;
                    if (cursor.moveToFirst()) {
                        do {
                            String deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
                            cursor.getString(cursor.getColumnIndex("filename"));

                            if (deviceType.equalsIgnoreCase("android") || deviceType
                                    .equalsIgnoreCase("iphone") || deviceType
                                    .equalsIgnoreCase("ipad") || deviceType
                                    .equalsIgnoreCase("ipod touch") || deviceType
                                    .equalsIgnoreCase(
                                            "WindowsPhone")) {
                                child = true;
                            }

                        } while (cursor.moveToNext());
                    }
                    requestSharePermissions(child, "");
                    // Ending the action mode clears selectedItems and returns the adapter to
                    // normal mode, but leaves adapter.selection, which the restore reads,
                    // untouched.
                    if (actionMode != null) actionMode.finish();
                } else {

                    Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage
                            (requireActivity().getApplicationContext()), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Starts selection with a long press, behind the same permission gate as a tap. The
        // needsPermission rule differs: the device-list check applies when the dedup setting is
        // "yes" in a non-sync account, rather than when the row has a server device id.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, android.view.View arg1,
                                           int position, long arg3) {

                // Marks the long press for replay in onRequestPermissionsResult if a prompt
                // appears.
                pendingLongPress = true;
                ArrayList<String> permissionArray = new ArrayList<String>();
                if (actionMode != null) {
                    //DONT ALLOW TO DOUBLE SELECT
                    bottomBar.setVisibility(android.view.View.GONE);
                    pendingLongPress = false;
                    // Returning false leaves the long press unconsumed while a selection is
                    // already active.
                    return false;

                }

                Cursor cursor = (Cursor) listView.getItemAtPosition(position);
                if (cursor != null) {

                    String filename = cursor.getString(cursor.getColumnIndex("filename"));
                    String filetype = cursor.getString(cursor.getColumnIndex("filetype"));
                    String lastModified = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                    String thumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                    String version = cursor.getString(cursor.getColumnIndex("version"));
                    String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
                    String selectedDeviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                    String deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
                    ShareFileListFragment.this.selectedDeviceId = selectedDeviceId;
                    int selectedId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                    String hasThumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                    SharedPreferences permissionStatus = activity.getSharedPreferences("IDrivePremissionFile", 0);
                    neverAskAgain = permissionStatus.getBoolean("isNeverAskAgain", neverAskAgain);

                    selectedFileName = filename;
                    selectedFileType = filetype;
                    selectedLastModified = lastModified;
                    selectedThumb = thumb;
                    selectedVersion = version;
                    selectedReferenceFolder = referenceFolder;
                    selectedView = arg1;
                    selectedDeviceType = deviceType;
                    ShareFileListFragment.this.selectedId = selectedId;
                    selectedHasThumb = hasThumb;

                    needsPermission = AppUtils.hasStoredEntry(appContext, referenceFolder);

                    if (AppUtils.getDedupSetting(appContext).equalsIgnoreCase("yes")
                            && !syncAccount) {
                        if (DeviceList.getDevices(appContext) == null) {
                            needsPermission = false;
                        } else {
                            if (!sharedByMe) {
                                needsPermission = true;
                            } else {
                                if (referenceFolder.equals("/")) {
                                    needsPermission = false;
                                } else if (referenceFolder.contains(AppUtils.getDeviceName(referenceFolder,
                                        DeviceList
                                                .getDevices(appContext)))) {
                                    needsPermission = true;
                                } else {
                                    needsPermission = false;
                                }

                            }
                        }
                    } else {

                        if (DeviceList.getAltDevices() == null) {
                            needsPermission = false;
                        } else {
                            if (!referenceFolder.equals("/")) {
                                String selectedDeviceWithShare = referenceFolder.substring(0, referenceFolder.length() - 1);
                                selectedDeviceWithShare = selectedDeviceWithShare.substring(selectedDeviceWithShare
                                        .lastIndexOf("/") + 1);
                                if (selectedDeviceWithShare.contains(AppUtils.findIdentifier(referenceFolder, DeviceList.
                                        getAltDevices()))) {
                                    needsPermission = true;
                                } else {
                                    needsPermission = false;
                                }
                            } else {
                                needsPermission = false;
                            }

                        }


                    }


                    if (needsPermission && filename.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CONTACTS) && !permissionArray.contains(Manifest.permission.WRITE_CONTACTS)) {
                            permissionArray.add(Manifest.permission.WRITE_CONTACTS);
                        }

                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CONTACTS) && !permissionArray.contains(Manifest.permission.READ_CONTACTS)) {
                            permissionArray.add(Manifest.permission.READ_CONTACTS);
                        }

                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }

                        if (permissionArray.size() > 0) {
                            String[] permissions = new String[permissionArray.size()];
                            for (int i = 0; i < permissionArray.size(); i++) {
                                permissions[i] = permissionArray.get(i);
                            }
                            PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                            ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                            return true;
                        }
                    } else if (needsPermission && filename.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CALENDAR) && !permissionArray.contains(Manifest.permission.WRITE_CALENDAR)) {
                            permissionArray.add(Manifest.permission.WRITE_CALENDAR);
                        }

                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CALENDAR) && !permissionArray.contains(Manifest.permission.READ_CALENDAR)) {
                            permissionArray.add(Manifest.permission.READ_CALENDAR);
                        }

                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }

                        if (permissionArray.size() > 0) {
                            String[] permissions = new String[permissionArray.size()];
                            for (int i = 0; i < permissionArray.size(); i++) {
                                permissions[i] = permissionArray.get(i);
                            }
                            PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                            ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                            return true;
                        }
                    } else if (needsPermission && filename.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_SMS) && !permissionArray.contains(Manifest.permission.READ_SMS)) {
                            permissionArray.add(Manifest.permission.READ_SMS);
                        }
                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }

                        if (permissionArray.size() > 0) {
                            String[] permissions = new String[permissionArray.size()];
                            for (int i = 0; i < permissionArray.size(); i++) {
                                permissions[i] = permissionArray.get(i);
                            }
                            PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                            ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                            return true;
                        }
                    } else if (needsPermission && filename.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_CALL_LOG) && !permissionArray.contains(Manifest.permission.WRITE_CALL_LOG)) {
                            permissionArray.add(Manifest.permission.WRITE_CALL_LOG);
                        }
                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_CALL_LOG) && !permissionArray.contains(Manifest.permission.READ_CALL_LOG)) {
                            permissionArray.add(Manifest.permission.READ_CALL_LOG);
                        }

                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }

                        if (permissionArray.size() > 0) {
                            String[] permissions = new String[permissionArray.size()];
                            for (int i = 0; i < permissionArray.size(); i++) {
                                permissions[i] = permissionArray.get(i);
                            }
                            PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                            ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                            return true;
                        }
                    } else if (needsPermission && (filename.equals("Apps")
                            || filename.equals("Photos")
                            || filename.equals("Videos") || filename.equals("Music") || filename.equals
                            ("Call Logs") || filename
                            .equals("Other Files"))) {
                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !permissionArray.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }

                        if (permissionArray.size() > 0) {
                            String[] permissions = new String[permissionArray.size()];
                            for (int i = 0; i < permissionArray.size(); i++) {
                                permissions[i] = permissionArray.get(i);
                            }
                            PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
                            ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                            return true;
                        }

                    }

                    // No prompt needed: the flag is cleared and the row is selected now.
                    pendingLongPress = false;
                    //Handle item select here.
                    handleLongPressFile(filename, filetype, lastModified, thumb, version, referenceFolder, arg1, selectedDeviceId, deviceType);
                }
                // true consumes the press, also when a permission prompt was started.
                return true;
            }
        });
        emptyView = rootView.findViewById(R.id.empty);
        noFilesView = rootView.findViewById(R.id.no_files);
        titleProgressBar = rootView.findViewById(R.id.title_progress_bar);
        emptyView.setText(R.string.MESG_LOADING);
        noFilesView.setVisibility(android.view.View.GONE);

        new ShareListActivity();

        if (showProgressOnStart) {
            showProgressDialog(1);
        }
        titleProgressBar.setVisibility(android.view.View.VISIBLE);

        // A currentName holding both this device's id and model is its own backup; it is
        // relabelled and isBackupDevice set before the display-name lookup.
        if (!currentName.equals("")) {
            try {
                if (currentName.indexOf(
                        deviceId) != -1 && currentName
                        .indexOf(deviceModel) != -1) {
                    currentName = "My Device Backup";
                    isBackupDevice = true;
                }
                currentName = decodeDisplayName(currentName);
            } catch (Exception ex) {
            }
        }


        // Title at start: the localized root names, the share title when the name is empty or the
        // list came from a browser, else the abbreviated folder name.
        if (!fromBrowser) {
            if (currentName.equalsIgnoreCase("Shared by me")) {
                actionBar.setTitle(AppUtils.abbreviateString(AppUtils.passThrough(activity.getApplicationContext().getResources()
                        .getString(R.string.shared_by_me))));
            } else if (currentName.equalsIgnoreCase("Shared with me")) {
                actionBar.setTitle(AppUtils.abbreviateString(AppUtils.passThrough(activity.getApplicationContext().getResources()
                        .getString(R.string.shared_with_me))));
            } else {
                if (currentName.equals("")) {
                    actionBar.setTitle(R.string.name_share);
                } else {
                    actionBar.setTitle(AppUtils.abbreviateString(AppUtils.passThrough(currentName)));
                }
            }
        } else {
            actionBar.setTitle(R.string.name_share);
        }

        // The footer holds countView and is attached before setAdapter, which older platform
        // versions need for a footer to show.
        footerView = layoutInflater.inflate(R.layout.countfooter, null);
        footerView.setClickable(false);

        adapter = new ShareListAdapter(requireActivity(), null, imageLoader, sharedByMe);
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        countView = footerView.findViewById(R.id.id_count);
        countView.setVisibility(android.view.View.GONE);

        // A "search" query opens currentPath at once with "/Home" as root.
        if (searchQuery != null) {
            if (searchQuery.equalsIgnoreCase("search")) {
                String folderName = currentName;
                String folderPath = currentPath;


                openFolder(folderName, folderPath, "/Home", needsPermission);

            }
        }

        // A pending refresh flag forces one full reload and is then cleared, so the reload runs
        // once.
        if (AppUtils
                .getFacebookBackupRefresh(requireActivity())) {
            resetListing();
            AppUtils.setFacebookFileListRefresh(requireActivity(),
                    Boolean.FALSE);
        }


        return rootView;
    }

    /********************************************************
     * Methods used to handle operations to be performed on the screen destroy event.
     *
     *********************************************************/
    @Override
    public void onDestroy() {
        // Unregisters both receivers registered in onCreate and, for shared-with-me lists, stops
        // any running restore; errors are printed and ignored.
        try {
            AppUtils.unregisterReceiverSafely(activity.getApplicationContext(), downloadReceiver);
            AppUtils.unregisterReceiverSafely(activity.getApplicationContext(), updateReceiver);
            if (!sharedByMe) {
                cancelRestore(false);
            }
            super.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Handles every permission answer from this screen. It rebuilds the usable permission list,
     * shows the settings dialog naming refused groups, resumes at most one pending action, saves
     * the never-ask-again state after a denial, and forwards the answer to the dispatcher.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SharedPreferences permissionStatus = this.activity.getSharedPreferences("IDrivePremissionFile", 0);
        SharedPreferences.Editor editor = permissionStatus.edit();
        TextView settingsText = settingsDialog.findViewById(R.id.textView);
        ArrayList<String> permissionList = new ArrayList<String>();
        for (int i = 0; i < allPermissionsList.length; i++) {
            permissionList.add(allPermissionsList[i]);

        }
        ArrayList<String> darray = new ArrayList<String>();

        // Rebuilds the set of permissions to treat as usable. It starts from every entry in
        // allPermissionsList, drops the ones just requested, then adds back each requested one
        // whose result is not PERMISSION_DENIED. For example, a request for READ_SMS and
        // WRITE_EXTERNAL_STORAGE answered with PERMISSION_GRANTED and PERMISSION_DENIED keeps
        // READ_SMS and leaves WRITE_EXTERNAL_STORAGE out.
        for (int i = 0; i < permissions.length; i++) {
            darray.add(permissions[i]);
        }
        ArrayList<String> deleteList = new ArrayList<String>();

        permissionList.removeAll(darray);


        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                permissionList.add(permissions[i]);
            }
        }
        ArrayList<String> deniedArray = new ArrayList<String>();
        // A permission counts as refused when it is not in permissionList and the system would
        // show no rationale for it; since unrequested ones stay in the list, only permissions just
        // denied can qualify.
        for (int i = 0; i < allPermissionsList.length; i++) {
            neverAskAgain = shouldShowRequestPermissionRationale(allPermissionsList[i]);
            if (!neverAskAgain && !permissionList.contains(allPermissionsList[i])) {
                deniedArray.add(allPermissionsList[i]);
            }
        }
        // Refused permissions are grouped by the names of the settings-screen sections, each group
        // listed once.
        if (deniedArray.size() > 0) {
            ArrayList<String> settingsArray = new ArrayList<String>();

            for (int i = 0; i < deniedArray.size(); i++) {
                if ((deniedArray.get(i)).equals(Manifest.permission.READ_EXTERNAL_STORAGE) || ((deniedArray.get(i)).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    if (!settingsArray.contains("Storage")) {
                        settingsArray.add("Storage");
                    }
                } else if ((deniedArray.get(i)).equals(Manifest.permission.READ_CONTACTS) || ((deniedArray.get(i)).equals(Manifest.permission.WRITE_CONTACTS))) {
                    if (!settingsArray.contains("Contacts")) {
                        settingsArray.add("Contacts");
                    }
                } else if ((deniedArray.get(i)).equals(Manifest.permission.READ_CALENDAR) || ((deniedArray.get(i)).equals(Manifest.permission.WRITE_CALENDAR))) {
                    if (!settingsArray.contains("Calendar")) {
                        settingsArray.add("Calendar");
                    }

                } else if ((deniedArray.get(i)).equals(Manifest.permission.READ_CALL_LOG) || ((deniedArray.get(i)).equals(Manifest.permission.WRITE_CALL_LOG))) {
                    if (!settingsArray.contains("Phone")) {
                        settingsArray.add("Phone");
                    }

                } else if ((deniedArray.get(i)).equals(Manifest.permission.READ_SMS)) {
                    if (!settingsArray.contains("SMS")) {
                        settingsArray.add("SMS");
                    }
                }
            }
            // e.g. the list [Storage, Contacts] becomes "Storage, Contacts" in the dialog text.
            String message = settingsArray.toString().replace("[", "").replace("]", "");
            settingsText.setText(getResources().getString(R.string.permission_deny_rationale) + " " + message);
            Button yesButton = settingsDialog.findViewById(R.id.button);
            yesButton.setText(R.string.open_settings);
            yesButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    settingsDialog.dismiss();
                    AppUtils.openAppSettings(activity);
                }
            });
            settingsDialog.show();
        }
        // Select All resumes with each category whose permission pair still has an entry in
        // permissionList, e.g. a denied READ_CONTACTS still allows key 0 when WRITE_CONTACTS was
        // not requested and so stayed in the list.
        if (selectAllPending) {
            Cursor cursor = adapter.getCursor();
            HashMap<Integer, String> data = new HashMap<Integer, String>();
            for (int i = 0; i < permissionList.size(); i++) {

                if ((permissionList.get(i)).equals(Manifest.permission.READ_EXTERNAL_STORAGE) || ((permissionList
                        .get(i)).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                    data.put(1, "");
                    data.put(2, "");
                    data.put(7, "");
                    data.put(8, "");
                    data.put(9, "");
                } else if ((permissionList.get(i)).equals(Manifest.permission.READ_CONTACTS) ||
                        ((permissionList.get(i)).equals(Manifest.permission.WRITE_CONTACTS))) {
                    data.put(0, "");
                } else if ((permissionList.get(i)).equals(Manifest.permission.READ_CALENDAR) || ((permissionList
                        .get(i)).equals(Manifest.permission.WRITE_CALENDAR))) {
                    data.put(4, "");
                } else if ((permissionList.get(i)).equals(Manifest.permission.READ_CALL_LOG) || ((permissionList
                        .get(i)).equals(Manifest.permission.WRITE_CALL_LOG))) {
                    data.put(6, "");
                } else if ((permissionList.get(i)).equals(Manifest.permission.READ_SMS)) {
                    data.put(5, "");
                }

            }
            selectAllPending = false;
            selectAllFromCursor(cursor, data);
        } else if (pendingDownload) {

            // When grantResults is non-empty and holds a denial, the tap
            // is dropped. Otherwise it is replayed with the row snapshot saved in the click
            // listener.
            if (grantResults.length > 0 && kotlin.collections.ArraysKt.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                pendingDownload = false;
                return;
            }
            pendingDownload = false;
            handleFileClick(selectedFileName, selectedFileType, selectedLastModified, selectedThumb, selectedVersion,
                    selectedReferenceFolder, selectedView, selectedDeviceType,
                    needsPermission, selectedDeviceId, selectedId, selectedHasThumb);
        } else if (pendingLongPress) {

            // Same rule as for the tap: the long press is replayed from the saved snapshot unless
            // grantResults holds a denial (-1).
            if (grantResults.length > 0 && kotlin.collections.ArraysKt.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                pendingLongPress = false;
                return;
            }
            pendingLongPress = false;
            //Handle item select here.
            handleLongPressFile(selectedFileName, selectedFileType, selectedLastModified, selectedThumb, selectedVersion,
                    selectedReferenceFolder, selectedView, selectedDeviceId, selectedDeviceType);
        } else if (((ShareListActivity) this.activity).permissionPending) {

            // A reload asked for by the host activity is resumed only when nothing was denied,
            // through reloadCurrentPosition.
            if (grantResults.length > 0 && kotlin.collections.ArraysKt.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                ((ShareListActivity) this.activity).permissionPending = false;
                return;
            }

            ((ShareListActivity) this.activity).permissionPending = false;
            ((ShareListActivity) this.activity).reloadCurrentPosition();
        } else if (pendingRestore) {

            // A restore waiting from requestSharePermissions resumes as it would have without a
            // prompt, unless something was denied.
            if (grantResults.length > 0 && kotlin.collections.ArraysKt.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                pendingRestore = false;
                return;
            }

            pendingRestore = false;
            if (sharedByMe) {
                restoreSelectedFiles();
            }else{
                ((ShareListActivity)activity).showDialogFragment(37);
            }


        }
        // After any denial, the never-ask-again state is saved to the preference file that taps
        // and long presses read back; the value saved is the rationale result for the last
        // permission in the request.
        if (grantResults.length > 0 && kotlin.collections.ArraysKt.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, allPermissions)) {
                for (int i = 0; i < permissions.length; i++) {
                    neverAskAgain = shouldShowRequestPermissionRationale(permissions[i]);
                    if (neverAskAgain) {
                        showSettingsDialog = false;
                    }
                }

                editor.putBoolean("isNeverAskAgain", neverAskAgain);
                editor.commit();


                if (showSettingsDialog) {

                    if (((ShareListActivity) this.activity).settingsDialog.isShowing()) {
                        return;
                    }
                    if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CONTACTS) && Arrays.asList(permissions)
                            .contains
                                    (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_contacts_storage_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CALENDAR) && Arrays.asList(permissions)
                            .contains
                                    (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_calendar_storage_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CALL_LOG) && Arrays.asList(permissions)
                            .contains
                                    (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources()
                                .getString(R.string.permission_deny_phone_storage_state_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.READ_SMS) && Arrays.asList(permissions)
                            .contains
                                    (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_sms_storage_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CONTACTS)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_contacts_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CALENDAR)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_calendar_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CALL_LOG)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_phone_state_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.READ_SMS)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_sms_rationale));
                    } else {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_storage_rationale));
                    }
                    Button yesButton = ((ShareListActivity) this.activity).settingsDialog.findViewById(R.id.button);
                    yesButton.setText(R.string.open_settings);
                    yesButton.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View view) {
                            ((ShareListActivity) ShareFileListFragment.this.activity).settingsDialog.dismiss();
                            AppUtils.openAppSettings(activity);
                        }
                    });
                    ((ShareListActivity) this.activity).settingsDialog.show();
                    return;

                }
            } else {
                for (int i = 0; i < permissions.length; i++) {
                    neverAskAgain = shouldShowRequestPermissionRationale(permissions[i]);
                    if (neverAskAgain) {
                        showSettingsDialog = false;
                    }
                }
                editor.putBoolean("isNeverAskAgain", neverAskAgain);
                editor.commit();
                if (showSettingsDialog) {
                    if (((ShareListActivity) this.activity).settingsDialog.isShowing()) {
                        return;
                    }
                    if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CONTACTS) && Arrays.asList(permissions)
                            .contains
                                    (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_contacts_storage_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CALENDAR) && Arrays.asList(permissions)
                            .contains
                                    (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_calendar_storage_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CALL_LOG) && Arrays.asList(permissions)
                            .contains
                                    (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources()
                                .getString(R.string.permission_deny_phone_storage_state_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.READ_SMS) && Arrays.asList(permissions)
                            .contains
                                    (Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_sms_storage_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CONTACTS)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_contacts_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CALENDAR)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_calendar_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_CALL_LOG)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_phone_state_rationale));
                    } else if (Arrays.asList(permissions).contains(Manifest.permission.READ_SMS)) {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_sms_rationale));
                    } else {
                        ((ShareListActivity) this.activity).permissionText.setText(getResources().getString(R.string.permission_deny_storage_rationale));
                    }
                    Button yesButton = ((ShareListActivity) this.activity).settingsDialog.findViewById(R.id.button);
                    yesButton.setText(R.string.open_settings);
                    yesButton.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View view) {
                            ((ShareListActivity) ShareFileListFragment.this.activity).settingsDialog.dismiss();
                            AppUtils.openAppSettings(activity);
                        }
                    });
                    ((ShareListActivity) this.activity).settingsDialog.show();
                    return;
                }
            }
        }
        // Reached when no denial branch returned early; the same request code and results go on to
        // ShareListFragmentPermissionsDispatcher.
        ShareListFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
    //end of operations on screen event


    /********************************************************
     * Methods used to perform operations to be done when the fragment resumes.
     *
     *********************************************************/
    @Override
    public void onResume() {
        // Reloads the current folder on every resume after the first and refreshes the download
        // text; unlike the broadcast receiver, it does not hide the strip when nothing is pending.
        super.onResume();
        AppUtils.hideKeyboard(requireActivity());
        dummyView.setVisibility(android.view.View.GONE);
        if (!skipResume) {
            if (cursorLoader != null) {
                cursorLoader.forceLoad();
            }
        } else {
            skipResume = false;
        }
        int pendingServices = AppUtils.getNewItems2(requireActivity().getApplicationContext()).size();
        if (pendingServices > 0) {
            bottomProgressBar.setVisibility(android.view.View.VISIBLE);
            int totalFiles = AppUtils.getTotalFilesCountDownload(requireActivity().getApplicationContext());
            int downloadedFiles = AppUtils.getDownloadedFilesCount(requireActivity().getApplicationContext());
            if (downloadedFiles == 0) {
                downloadedFiles = 1;
            }
            if (totalFiles == 0) {
                progressText.setText(getResources().getString(R.string.MESG_RESTORING));
            } else {
                progressText.setText(getResources().getString(R.string.restoring_file) + downloadedFiles
                        + getResources().getString(R.string.of) + totalFiles + getResources().getString(R.string
                        .dots));
            }

        }


    }

    /**
     * Interface that every activity using this fragment should implement.
     * The callback onShareItemSelected is called when a file in the list is opened.
     *
     */

    public interface OnShareItemSelectedListener {
        /**
         * itemIndex is the file's position in the upload cache, or -1 when it is not cached;
         * currentUri is the full path built from currentPath and the file name.
         */
        void onShareItemSelected(int itemIndex, String selectedPath, String currentUri, String createdOn, String
                selectedDeviceId, int selectedId, String hasThumb);
    }
}
