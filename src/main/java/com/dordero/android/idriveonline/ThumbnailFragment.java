/*
 * Shows a grid of file thumbnails for one category (offline, shortcut, search, sharelist, gallery
 * or sync) and runs selection actions on them. onActivityCreated reads account settings and starts
 * LoadFilesTask. Its background step, loadFileList, fills the category's FileListCache list from a
 * local database cursor. populateGrid then turns each FileItem into a thumbnail URL and gives the
 * URL list to GalleryAdapter. A long press opens an action mode whose menu starts the delete,
 * offline, save/restore and share flows. Each flow reads the positions in adapter.checkedItems and
 * maps them back into the same cached list, so grid positions and list indexes must stay aligned.
 * Every dialog uses the fragment tag "dialog", so showing one removes whichever dialog was showing
 * before.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;

import app.db.DownloadBinder;
import app.db.DownloadService;
import listeners.ActivityCallback;
import listeners.DialogHost;
import listeners.ShareListener;
import app.offline.OfflineDownloadService;
import app.offline.OfflineStore;
import app.offline.SyncFileDao;
import storage.StorageException;
import storage.StorageUtils;
import app.twitter.TweetDialogFragment;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.DeleteFilesTask;
import app.util.FileDatabase;
import app.util.FileInfoStore;
import app.util.FileItem;
import app.util.FileListCache;
import util.FileRecordStore;
import app.util.FileReferenceStore;
import app.util.FolderDetailsTask;
import app.util.GalleryAdapter;
import app.util.HttpDiskCache;
import app.util.ImageCache;
import app.util.LinkClipboard;
import app.util.Md5Util;
import app.util.PushNotifier;
import app.util.ResponseListener;
import app.util.RestoreFilesTask;
import app.util.SelectionInfo;
import app.util.ShareHelper;
import util.ShareItem;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.SyncFileInfoDao;
import app.util.UploadColumns;
import app.util.UrlListener;
import permissions.dispatcher.PermissionUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * The tasks and dialogs this fragment starts call back through the implemented interfaces. The
 * host activity must also implement FileActionListener, ShareListListener and PaneState, which
 * onAttach casts it to.
 */
@SuppressLint("NewApi")
public class ThumbnailFragment extends Fragment implements ShareResultCallback,
        ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener,
        TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener, UrlListener,
        DialogHost {

    /**
     * Both thumbSpacing and thumbSize are pixel sizes read from dimension resources in onCreate.
     * onGlobalLayout uses them to work out the column count, and thumbSize also sets the decode
     * size of HttpDiskCache.
     */
    private int thumbSpacing;
    private int thumbSize;
    /**
     * Set from the "name" extra of the chosen share target in onShareTargetSelected. A name
     * containing "facebook" switches shareMethod to POST_ON_WALL.
     */
    private String shareTargetName = "";
    private Context appContext = null;
    /**
     * Created in onCreateView with an empty list. Its checkedItems map (grid position to TRUE) is
     * the selection state that delete, offline, restore and share all read.
     */
    public GalleryAdapter adapter = null;
    /**
     * populateGrid reads its result string, which is "SUCCESS", "ERROR" or the no-internet
     * message.
     */
    private LoadFilesTask loadTask = null;
    private String password = "";
    private String username = "";
    private SharedPreferences prefs = null;
    /**
     * Holds the last path segment of drivePath, worked out in onActivityCreated.
     */
    private String folderName = "";
    /**
     * Taken from the "drivepath" argument and never null after onActivityCreated. It is passed to
     * the adapter and used as the query key for the sharelist, gallery and sync cursors.
     */
    private String drivePath = "";
    /**
     * Chooses which FileListCache list every method works on. Comparisons ignore case, and offline
     * and sharelist are matched with startsWith, so values beginning with those words follow the
     * same branch.
     */
    private String category = "";
    /**
     * Result of the last load. populateGrid compares it against fixed server messages to choose an
     * error reaction.
     */
    private String loadResult = "";
    /**
     * Decrypted in onActivityCreated and used as the pvtkey value in the thumbnail URLs that
     * populateGrid builds for the gallery, search, shortcut and sync categories.
     */
    private String encPassword = "";
    /**
     * Overwritten for each item in populateGrid, because the server address depends on that item's
     * sync flag or on the share server.
     */
    private String thumbnailUrlBase = "";
    private String serverName = "";
    private String lastError = "";
    private GridView gridView = null;
    private TextView emptyView = null;

    /**
     * Non-null while the selection action mode is open. A long click is ignored while it is set,
     * and onDestroyActionMode sets it back to null.
     */
    public ActionMode actionMode = null;
    private View rootView = null;
    private DeleteFilesTask deleteTask = null;
    private DialogFragment progressDialog = null;
    private ImageButton hideButton = null;
    /**
     * Boxed value read from the "isDualPane" argument. Being unboxed in conditions, it must be set
     * before any dual-pane check runs.
     */
    private Boolean isDualPane = null;
    /**
     * Set in onAttach. showDialogFragment and dismissHostDialog use its support fragment manager.
     */
    private FragmentActivity hostActivity = null;
    private String syncEnabled = "";
    private FileActionListener fileActionListener = null;
    private ShareListListener shareListListener = null;
    /**
     * Host callback that toggles the detail pane. Its boolean return value chooses the arrow icon
     * on hideButton.
     */
    private PaneState paneState = null;
    public RestoreFilesTask restoreTask = null;
    /**
     * Download progress strip. It is visible only when downloads are not stopped and the stored
     * download URL list is non-empty.
     */
    public LinearLayout bottomBar = null;
    private ImageView cancelButton = null;
    public ImageView dummyThumbnail = null;
    /**
     * Records which files are kept offline. enqueueSelectedOffline adds entries to it, and the
     * static helpers read versions and remove entries.
     */
    public OfflineStore offlineStore = new OfflineStore();
    /**
     * Refers to the same object as hostActivity, kept with the plain Activity type for permission
     * helpers and for registering the receiver.
     */
    Activity attachedActivity = null;
    /**
     * Copy of the "drivepath" argument. postOnWall uses it as the folder for detail lookups, and
     * sharelist clicks pass it to the host.
     */
    private String basePath = "";
    private String driveName = "";
    /**
     * True from onCreateView until the end of the first onResume, so onResume does not apply
     * removed-index lists to a grid that has just been loaded.
     */
    private boolean viewJustCreated = false;
    /**
     * Set when offlineConnection connects and null until then. enqueueSelectedOffline queues
     * downloads through it.
     */
    OfflineDownloadService offlineService = null;
    boolean pendingRefresh = false;
    boolean resumeRefresh = true;
    /**
     * Persisted under "isNeverAskAgain" in the permission preference file. When set, the id_save
     * path does not arm the settings dialog.
     */
    private boolean neverAskAgain = true;
    private String[] storagePermissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Armed in the id_save handler when storage permission is missing, no rationale would be shown
     * and neverAskAgain is false. onRequestPermissionsResult reads it to decide whether to send
     * the user to app settings.
     */
    private boolean showSettingsDialog = false;
    /**
     * Created in onCreateView and reused. The permission result handler fills its layout and
     * returns early while it is already showing.
     */
    private Dialog permissionDialog = null;
    /**
     * Set by downloadConnection when that connection is bound to DownloadService.
     */
    public DownloadService downloadService = null;
    public boolean downloadBound = false;
    /**
     * onActivityResult must forward results here so the Facebook share dialog and login manager
     * receive them.
     */
    private CallbackManager callbackManager = null;
    /**
     * Created in onCreate with this fragment as host. postOnWall uses it when canShareContent is
     * true.
     */
    private com.facebook.share.widget.ShareDialog shareDialogHelper = null;

    /**
     * Bound in every onResume with BIND_AUTO_CREATE and unbound in onDestroyView. A connect casts
     * the binder to OfflineDownloadService.LocalBinder and keeps the service. A disconnect leaves
     * the old reference in place.
     */
    ServiceConnection offlineConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            OfflineDownloadService.LocalBinder binder = (OfflineDownloadService.LocalBinder) service;
            offlineService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Registered on shareDialogHelper and also passed to ShareApi.share. Only a success produces
     * user feedback, a short toast; an error is ignored and a cancel is only logged.
     */
    private FacebookCallback<com.facebook.share.Sharer.Result> facebookShareCallback = new FacebookCallback<com.facebook.share.Sharer.Result>() {

        @Override
        public void onSuccess(com.facebook.share.Sharer.Result sharedObject) {
            Toast.makeText(appContext,
                    appContext.getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException error) {

        }

        @Override
        public void onCancel() {
            Log.d("sharecallback", "dialog got canceled");
        }
    };

    ResponseListener responseListener = new ResponseListener() {

        @Override
        public void onResponse(String response, String[] values) {

        }

        @Override
        public void onError(String error, String[] values) {

        }
    };

    /**
     * Builds the selection menu from category and account configuration, keeps the title showing
     * the selection count, and sends menu clicks to the fragment's actions.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Refreshed from the "configtype" preference each time an action mode is created.
        String configType = "";

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.MESG_SELECT_ITEM);
            configType = AppPrefs.get().getString("configtype", "");

            MenuInflater inflater = requireActivity().getMenuInflater();
            int menuId;

            // Checks run in a fixed order. Sharelist wins first, then a private configuration,
            // then shortcut/offline with a dedup check, then the default menu. For example, an
            // offline category with a "private" configtype gets the plain private menu, never the
            // dedup variant.
            if (category.equalsIgnoreCase("sharelist")) {
                menuId = R.menu.sharelist_edit_actionmode;
                inflater.inflate(menuId, menu);
                return true;
            }
            if (configType.equalsIgnoreCase("private")) {
                menuId = R.menu.thumb_edit_actionmode_private_enc;
                inflater.inflate(menuId, menu);
                return true;
            }
            if (category.equalsIgnoreCase("shortcut") || category.equalsIgnoreCase("offline")) {
                // For shortcut and offline, a dedup status of "yes" picks the dedup variant of the
                // private menu. Any other status picks the plain private menu.
                if (AppUtils.getDedupStatus(appContext).equalsIgnoreCase("yes")) {
                    menuId = R.menu.thumb_edit_actionmode_private_enc_dedup;
                } else {
                    menuId = R.menu.thumb_edit_actionmode_private_enc;
                    inflater.inflate(menuId, menu);
                    return true;
                }
                inflater.inflate(menuId, menu);
                return true;
            }
            menuId = R.menu.thumb_edit_actionmode;

            inflater.inflate(menuId, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Puts the adapter back in view mode but leaves checkedItems as they are. Flows that
            // finish the mode and then read the selection still see it.
            rootView.setSelected(false);
            actionMode = null;
            adapter.setMode(UploadColumns.MODE_VIEW);
            adapter.notifyDataSetChanged();
            // Uses the same visibility rule for the bottom bar as onCreateView and
            // bottomBarReceiver. The bar is hidden when downloads are stopped, or when the URL
            // list is null or empty.
            if (AppUtils.isDownloadStopped(requireActivity().getApplicationContext())) {
                bottomBar.setVisibility(View.GONE);
            } else {
                ArrayList<String> urlsList = AppUtils.getDownloadUrls(requireActivity().getApplicationContext());
                if (urlsList != null && urlsList.size() > 0) {
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    bottomBar.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Called after each invalidate. With 3 checked items the title reads "3" followed by
            // the selected string. With none it falls back to the select prompt.
            if (adapter.checkedItems.size() == 0) {
                mode.setTitle(R.string.MESG_SELECT_ITEM);
            } else {
                mode.setTitle(adapter.checkedItems.size() + " " + getResources().getString(R.string.selected));
            }

            MenuItem offlinemMenuItem = menu.findItem(R.id.id_offline);
            // Hides the offline item in offline categories when dedup is on. findItem returns null
            // when the inflated menu has no such item, so the null check covers menus without it.
            if (category.startsWith("offline") && AppUtils.getDedupStatus(appContext).equalsIgnoreCase("yes")
                    && offlinemMenuItem != null) {
                offlinemMenuItem.setVisible(false);
            }

            category.equalsIgnoreCase("shortcut");

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Each handled item returns true so the mode treats the click as consumed. Ids not
            // listed return false.
            switch (item.getItemId()) {
                case R.id.id_delete:

                    // Deletion needs a network and at least one checked item. It opens dialog
                    // fragment 0 and finishes the mode. The checked positions stay in
                    // adapter.checkedItems for deleteSelected to read later.
                    if (AppUtils.isNetworkAvailable(requireActivity().getApplicationContext())) {
                        HashMap<Integer, Boolean> checkedItems = adapter.checkedItems;
                        if (checkedItems != null && checkedItems.size() > 0) {
                            showDialogFragment(0);
                            mode.finish();
                        } else {
                            AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
                                    getResources().getString(R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE));
                        }

                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(),
                                AppUtils.getNoNetworkMessage(appContext),
                                Toast.LENGTH_SHORT).show();
                    }

                    return true;
                case R.id.id_menu_deselect_all:
                    deselectAll(mode);
                    return true;
                case R.id.id_offline:
                    if (AppUtils.isNetworkAvailable(requireActivity().getApplicationContext())) {

                        // The mode is finished before enqueueSelectedOffline runs. This works
                        // because onDestroyActionMode does not clear checkedItems. In dual pane
                        // the list pane is refreshed afterward.
                        if (adapter.checkedItems.keySet().size() > 0) {
                            mode.finish();
                            enqueueSelectedOffline();
                            if (isDualPane) {
                                fileActionListener.refreshList("");
                            }

                        } else {
                            AppUtils.showErrorDialog(requireActivity(),
                                    requireActivity().getApplicationContext(),
                                    getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_OFFLINE));

                        }

                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(),
                                AppUtils.getNoNetworkMessage(appContext), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                case R.id.id_save:
                    // Loads the persisted neverAskAgain flag before checking storage permissions.
                    // The result of requestActionMode comes back through
                    // onRequestPermissionsResult, which decides whether to show the settings
                    // dialog.
                    SharedPreferences premSharedPreferences = appContext.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
                    neverAskAgain = premSharedPreferences.getBoolean("isNeverAskAgain", neverAskAgain);
                    if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(attachedActivity, storagePermissions)
                            && !permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(attachedActivity, storagePermissions) && !neverAskAgain) {
                        showSettingsDialog = true;

                    }
                    FileActionModePermissions.requestActionMode(ThumbnailFragment.this, mode);
                    return true;

                case R.id.id_selectall:
                    selectAll(mode);
                    return true;
                case R.id.id_share:

                    // Sharing needs a network. shareSelected finishes the mode itself after it
                    // opens the share dialog.
                    if (AppUtils.isNetworkAvailable(requireActivity().getApplicationContext())) {

                        shareSelected(mode);
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(),
                                AppUtils.getNoNetworkMessage(appContext),
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;

            }

            return false;
        }
    };

    /**
     * Handler() without a Looper argument binds to the Looper of the thread that creates the
     * fragment. Any message shows dialog 11 and starts ShareLinkTask with empty view and password
     * values. scheduleShareStart posts the message after Twitter authorization succeeds.
     */
    Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showDialogFragment(11);
            shareLinkTask = new ShareLinkTask(hostActivity,
                    ThumbnailFragment.this, false);
            shareLinkTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{"", ""});
        }
    };
    /**
     * tweetTask holds the last TweetTask started; onTweetFinished reads its status.
     */
    private TweetTask tweetTask;
    /**
     * Message with " \n" replaced by a space. The retweet error text repeats it back to the user.
     */
    private String tweetMessage;
    /**
     * Computed in onCreate from ShareDialog.canShow for link content. postOnWall uses the dialog
     * when it is true and otherwise tries ShareApi.
     */
    private boolean canShareContent;
    private boolean canShareVideo;
    /**
     * Read from the "isfromSharedByme" argument. For shared lists it chooses between URLs with
     * account credentials and key-only URLs, and it is passed on to the restore task.
     */
    private boolean isFromSharedByMe;
    /**
     * Intent of the chosen share target. Its component names the app used for NORMAL_SHARE.
     */
    Intent sharedIntent;
    TwitterAuthTask twitterAuthTask;
    HttpDiskCache thumbnailLoader;
    ShareLinkTask shareLinkTask;
    /**
     * Set by the share entry points (normal, wall, copy link, tweet). onShareLinkResult reads it
     * to decide what to do with the created link.
     */
    ShareMethod shareMethod;
    private ImageCache.ImageCacheBuilder imageCacheBuilder;
    /**
     * Read from the "selectedFullPath" argument. loadFileList resolves a single device id from it
     * for every search result.
     */
    String selectedFullPath;

    /**
     * Registered in onCreate for the download work broadcast and unregistered in onDestroy. Each
     * broadcast re-applies the bottom-bar visibility rule. Any exception is printed and leaves the
     * bar unchanged.
     */
    private BroadcastReceiver bottomBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (AppUtils.isDownloadStopped(hostActivity.getApplicationContext())) {
                    bottomBar.setVisibility(View.GONE);
                } else {
                    ArrayList<String> urlsList = AppUtils.getDownloadUrls(hostActivity.getApplicationContext());
                    if (urlsList.size() > 0) {
                        bottomBar.setVisibility(View.VISIBLE);
                    } else {
                        bottomBar.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores the DownloadService that DownloadBinder returns on connect. A disconnect leaves the
     * field unchanged.
     */
    public ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadService = (DownloadService) ((DownloadBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     * Arguments go through newInstance instead.
     */
    public ThumbnailFragment() {
    }

    /**
     * The arguments bundle should carry drivepath, category, drivename, isDualPane,
     * isfromSharedByme and selectedFullPath. onCreateView and onActivityCreated read these keys.
     */
    public static ThumbnailFragment newInstance(Bundle args) {
        ThumbnailFragment fragment = new ThumbnailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from LoadFilesTask.onPostExecute once the cached list is filled. It closes the
     * loading dialog and stops early if the host activity is finishing.
     */
    private void populateGrid() {
        dismissDialog();

        loadResult = loadTask.getResult();
        if (attachedActivity.isFinishing()) {
            return;
        }

        if (loadResult.equalsIgnoreCase("SUCCESS")) {
            ArrayList<FileItem> listToView = null;
            // The list is chosen by category in the same way as loadFileList. A category matching
            // none leaves listToView null, and the no-files text is shown.
            if (category.startsWith("offline")) {

                listToView = FileListCache.getOfflineList();
            } else if (category.equalsIgnoreCase("shortcut")) {

                listToView = FileListCache.getShortcutList();
            } else if (category.equalsIgnoreCase("search")) {

                listToView = FileListCache.getSearchList();
            } else if (category.equalsIgnoreCase("sharelist")) {

                listToView = FileListCache.getShareList();
            } else if (category.equalsIgnoreCase("gallery")) {
                listToView = FileListCache.getGalleryList();
            } else if (category.equalsIgnoreCase("sync")) {

                listToView = FileListCache.getSyncList();
            }

            if (listToView != null && listToView.size() > 0) {
                emptyView.setText("");

                // One URL is built per item, in list order, so adapter position i always matches
                // index i of the cached FileItem list.
                ArrayList<String> fileListToDisplay = new ArrayList<>();
                // These values carry over from one item to the next
                String encodedUsername = "";
                String encodedPassword = "";
                String encodedKey = "";
                String version = "";
                String thumbnailUrl = "";
                for (int i = 0; i < listToView.size(); i++) {
                    FileItem item = listToView.get(i);
                    String fileName = item.name;
                    fileName.substring(fileName.lastIndexOf(".") + 1);

                    // Offline items pick credentials and server per item. Sync flag "1" uses the
                    // sync account, any other value uses the backup account. A missing stored
                    // version becomes "", giving an empty version parameter.
                    if (category.startsWith("offline")) {
                        Context dirContext = requireActivity().getApplicationContext();
                        new SyncFileDao(dirContext);

                        String username;
                        String password;
                        String encKey;
                        String serverAddress;
                        if (item.syncFlag.equals("1")) {
                            username = prefs.getString("idrivesync_username", "");
                            password = prefs.getString("idrivesync_password", "");
                            encKey = prefs.getString("encpassword", "");
                            serverAddress = prefs.getString("idrive_sync_server_address", "");
                        } else {
                            username = prefs.getString("username", "");
                            password = prefs.getString("password", "");
                            serverAddress = prefs.getString("servername", "");
                            encKey = prefs.getString("encpassword", "");
                        }
                        String fileVersion = OfflineStore.getVersion(requireActivity().getApplicationContext(), item.name, item.folder, item.syncFlag);
                        if (fileVersion == null) {
                            fileVersion = "";
                        }
                        // Only a non-empty stored key is decrypted. An empty key is encoded as an
                        // empty pvtkey value.
                        if (encKey != null && !encKey.equalsIgnoreCase("")) {
                            encKey = AppUtils.decryptPassword(requireActivity().getApplicationContext(), encKey);
                        }

                        try {
                            // Joins folder and name with exactly one slash. Folder "/Photos" and
                            // name "a.jpg" give "/Photos/a.jpg", and folder "/" gives "/a.jpg".
                            String fullPath = item.folder.endsWith("/") ? item.folder
                                    + item.name
                                    : item.folder + "/" + item.name;
                            encodedUsername = URLEncoder.encode(username, "UTF-8");
                            encodedPassword = URLEncoder.encode(password, "UTF-8");
                            encodedKey = URLEncoder.encode(encKey, "UTF-8");
                            version = URLEncoder.encode(fileVersion, "UTF-8");
                            // The query carries uid, pwd, p (the encoded path), thumbnail_type=I,
                            // version and pvtkey. The dedup form also adds device_id.
                            thumbnailUrlBase = "https://" + serverAddress
                                    + "/sc/evs/getThumbnail";
                            // Dedup paths apply only to non-sync items. AppUtils.toDedupPath
                            // converts the path, and the item's server device id is appended.
                            if (AppUtils.getDedupStatus(appContext).equalsIgnoreCase("yes") && !item.syncFlag.equals("1")) {
                                String dedupPath = AppUtils.toDedupPath(fullPath);
                                String deviceIdByServer = item.deviceId;
                                thumbnailUrl = new String(thumbnailUrlBase + "?uid=" + encodedUsername
                                        + "&pwd=" + encodedPassword + "&p=" + URLEncoder.encode(dedupPath, "UTF-8")
                                        + "&thumbnail_type=I&version=" + version + "&device_id=" + deviceIdByServer + "&pvtkey=" + encodedKey);
                            } else {
                                thumbnailUrl = new String(thumbnailUrlBase + "?uid=" + encodedUsername
                                        + "&pwd=" + encodedPassword + "&p=" + URLEncoder.encode(fullPath, "UTF-8")
                                        + "&thumbnail_type=I&version=" + version
                                        + "&pvtkey=" + encodedKey);
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (category.startsWith("sharelist")) {

                        // Shared items take their version from the share table. The full path is
                        // encoded once, and the branches below reuse it.
                        String shareVersion = AppUtils.getShareFileVersion(requireActivity().getApplicationContext(), item.name, item.folder);

                        if (shareVersion == null) {
                            shareVersion = "";
                        }
                        String folder = item.folder;
                        try {
                            String fullPath = URLEncoder.encode(folder.endsWith("/") ? folder
                                    + item.name : folder + "/" + item.name, "UTF-8");
                            String encodedVersion = URLEncoder.encode(shareVersion, "UTF-8");
                            version = encodedVersion;
                            // Lists shared by this user include account credentials in the URL.
                            // Other shared lists identify the file only by path, version, key and
                            // device id.
                            if (isFromSharedByMe) {
                                prefs.getString("servername", "");
                                String idriveSyncServerAddress = prefs.getString("idrive_sync_server_address", "");
                                String shareServer = prefs.getString("shareevsserver", "");
                                String shareKey = prefs.getString("encpassword", "");
                                // Compares the share server with the sync server address, ignoring
                                // case. A match uses the sync account's credentials, and any other
                                // value uses the backup account with the dedup rule below.
                                if (shareServer
                                        .equalsIgnoreCase(idriveSyncServerAddress)) {
                                    String username = prefs.getString("idrivesync_username",
                                            "");
                                    String password = prefs.getString("idrivesync_password", "");
                                    thumbnailUrlBase = "https://" + shareServer
                                            + "/sc/evs/getThumbnail";
                                    thumbnailUrl = new String(thumbnailUrlBase + "?uid="
                                            + URLEncoder.encode(username, "UTF-8")
                                            + "&pwd="
                                            + URLEncoder.encode(password, "UTF-8")
                                            + "&p=" + fullPath
                                            + "&thumbnail_type=I&version=" + version + "&pvtkey="
                                            + URLEncoder.encode(shareKey, "UTF-8"));
                                } else {
                                    String username = prefs.getString("username", "");
                                    String password = prefs.getString("password", "");
                                    String dedupEnabled = prefs.getString("dedup", "no");
                                    thumbnailUrlBase = "https://" + shareServer + "/sc/evs/getThumbnail";
                                    // Here dedup comes from the raw "dedup" preference, which
                                    // defaults to "no", not from AppUtils.getDedupStatus as in the
                                    // offline branch. Sync-flagged items never use the dedup path.
                                    if (dedupEnabled.equalsIgnoreCase("yes") && !item.syncFlag.equals("1")) {

                                        String dedupPath;
                                        if (folder.endsWith("/")) {
                                            dedupPath = URLEncoder.encode(AppUtils.toDedupPath(folder + item.name), "UTF-8");
                                        } else {
                                            dedupPath = URLEncoder.encode(AppUtils.toDedupPath(folder + "/" + item.name), "UTF-8");
                                        }
                                        String deviceId = item.deviceId;
                                        thumbnailUrl = new String(thumbnailUrlBase + "?uid="
                                                + URLEncoder.encode(username, "UTF-8")
                                                + "&pwd="
                                                + URLEncoder.encode(password, "UTF-8")
                                                + "&p=" + dedupPath
                                                + "&thumbnail_type=I&version=" + version + "&pvtkey="
                                                + URLEncoder.encode(shareKey, "UTF-8") + "&device_id=" + deviceId);

                                    } else {
                                        // Uses the account credentials
                                        String plainPath = URLEncoder.encode(item.folder.endsWith("/")
                                                ? item.folder + item.name : item.folder + "/" + item.name, "UTF-8");
                                        thumbnailUrl = new String(thumbnailUrlBase + "?uid="
                                                + URLEncoder.encode(username, "UTF-8")
                                                + "&pwd="
                                                + URLEncoder.encode(password, "UTF-8")
                                                + "&p=" + plainPath
                                                + "&thumbnail_type=I&version=" + version + "&pvtkey="
                                                + URLEncoder.encode(shareKey, "UTF-8"));

                                    }
                                }
                            } else {
                                // Shared lists not owned by this user get URLs without uid and
                                // pwd. A non-empty item device id adds device_id. An empty one
                                // repeats the plain path with the key only.
                                String shareServer = prefs.getString("shareevsserver", "");
                                String shareKey = prefs.getString("encpassword", "");
                                String deviceId = item.deviceId;
                                prefs.getString("dedup", "no");
                                thumbnailUrlBase = "https://" + shareServer + "/sc/evs/getThumbnail";
                                if (!deviceId.isEmpty()) {
                                    thumbnailUrl = new String(thumbnailUrlBase + "?p=" + fullPath
                                            + "&thumbnail_type=I&version=" + version
                                            + "&pvtkey=" + URLEncoder.encode(shareKey, "UTF-8")
                                            + "&device_id=" + deviceId);
                                } else {
                                    String plainPath = URLEncoder.encode(item.folder.endsWith("/") ? item.folder
                                            + item.name : item.folder + "/" + item.name, "UTF-8");
                                    thumbnailUrl = new String(thumbnailUrlBase + "?p=" + plainPath
                                            + "&thumbnail_type=I&version=" + version
                                            + "&pvtkey=" + URLEncoder.encode(shareKey, "UTF-8"));
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Gallery, search, shortcut and sync items. The key comes from the
                        // encPassword field decrypted in onActivityCreated, not from a per-item
                        // lookup.
                        try {
                            String fullPath;

                            if (!item.folder.endsWith("/")) {
                                URLEncoder.encode(item.folder + "/" + item.name, "UTF-8");
                            } else {
                                URLEncoder.encode(item.folder + item.name, "UTF-8");
                            }
                            String username;
                            String password;
                            String serverAddress;
                            if (item.syncFlag.equals("1")) {
                                username = prefs
                                        .getString("idrivesync_username", "");
                                password = prefs
                                        .getString("idrivesync_password", "");
                                serverAddress = prefs.getString(
                                        "idrive_sync_server_address", "");
                            } else {
                                username = prefs.getString("username", "");
                                password = prefs.getString("password", "");
                                serverAddress = prefs.getString("servername",
                                        "");
                            }
                            encodedUsername = URLEncoder.encode(username, "UTF-8");
                            encodedPassword = URLEncoder.encode(password, "UTF-8");
                            encodedKey = URLEncoder.encode(encPassword, "UTF-8");
                            thumbnailUrlBase = "https://" + serverAddress + "/sc/evs/getThumbnail";

                            fullPath = item.folder.endsWith("/") ? item.folder + item.name
                                    : item.folder + "/" + item.name;
                            // Takes the parent folder from the joined path. "/Photos/a.jpg" has
                            // the name at index 8, so the folder is substring(0, 7), "/Photos".
                            // "/a.jpg" gives "", which becomes "/".
                            String folder;
                            if (!fullPath.equals("/")) {
                                int itemNameIndex = fullPath.lastIndexOf(item.name);
                                int folderEndIndex = itemNameIndex - 1;
                                folder = fullPath.substring(0, folderEndIndex);
                            } else {
                                folder = "";
                            }
                            if (folder.equals("")) {
                                folder = "/";
                            }

                            // Version lookup depends on the category: the search table, the
                            // shortcut table with the item's sync flag, or the file table with
                            // sync false for gallery and true for sync. Other categories keep the
                            // version from the previous item.
                            if (category.equalsIgnoreCase("search")) {
                                version = AppUtils.getSearchFileVersion(requireActivity(), item.name, folder);
                            } else if (category.equalsIgnoreCase("shortcut")) {
                                version = AppUtils.getShortcutFileVersion(requireActivity(), item.name, folder, item.syncFlag);
                            } else if (category.equalsIgnoreCase("gallery")) {
                                version = AppUtils.getFileVersion(
                                        requireActivity(), item.name, folder, false);
                            } else if (category.equalsIgnoreCase("sync")) {
                                version = AppUtils.getFileVersion(
                                        requireActivity(), item.name, folder, true);
                            }

                            // Dedup here again comes from the raw preference. Only non-sync items
                            // get the dedup path and the device_id parameter.
                            String dedup = prefs.getString("dedup", "no");
                            if (dedup.equalsIgnoreCase("yes") && !item.syncFlag.equals("1")) {
                                String fullpathyNew;
                                if (item.folder.endsWith("/")) {
                                    fullpathyNew = AppUtils.toDedupPath(item.folder + item.name);
                                } else {
                                    fullpathyNew = AppUtils.toDedupPath(item.folder + "/" + item.name);
                                }
                                fullPath = URLEncoder.encode(fullpathyNew, "UTF-8");
                                String deviceIdByServer = item.deviceId;
                                thumbnailUrl = new String(thumbnailUrlBase + "?uid=" + encodedUsername
                                        + "&pwd=" + encodedPassword + "&p="
                                        + fullPath + "&thumbnail_type=I&version="
                                        + version + "&device_id=" + deviceIdByServer
                                        + "&pvtkey=" + encodedKey);
                            } else {

                                fullPath = item.folder.endsWith("/") ? item.folder + item.name
                                        : item.folder + "/" + item.name;
                                fullPath = URLEncoder.encode(fullPath, "UTF-8");
                                thumbnailUrl = new String(thumbnailUrlBase + "?uid=" + encodedUsername
                                        + "&pwd=" + encodedPassword + "&p="
                                        + fullPath + "&thumbnail_type=I&version="
                                        + version + "&pvtkey="
                                        + encodedKey);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The URL is added even when building it threw and was caught, so the URL list
                    // stays the same length as the cached list.
                    fileListToDisplay.add(thumbnailUrl);

                }
                // The adapter is normally created in onCreateView. This fallback only runs if it
                // is missing.
                if (adapter == null) {
                    adapter = new GalleryAdapter(this, drivePath,
                            category, thumbnailLoader);
                }
                adapter.setItems(fileListToDisplay);
                adapter.notifyDataSetChanged();

            } else {
                emptyView.setText(R.string.no_files);
            }

        } else {
            FragmentActivity activity;
            Context ctx;
            int messageId;

            // Credential errors clear the stored login before the toast, so the next screen needs
            // a new login.
            if (loadResult
                    .equalsIgnoreCase("invalid username or password")
                    || loadResult.equalsIgnoreCase("INVALID PASSWORD")) {

                AppUtils.clearLoginData(requireActivity().getApplicationContext());
                messageId = (R.string.ERROR_PASSWORD_CHANGE);
                ctx = requireActivity().getApplicationContext();
                Toast.makeText(ctx, messageId, Toast.LENGTH_SHORT).show();

            } else if (loadResult.indexOf("INVALID SERVER ADDRESS") != -1) {
                // An invalid server address returns without any message or navigation.
                return;
            } else if (loadResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                AppUtils.clearLoginData(requireActivity().getApplicationContext());
                activity = requireActivity();
                ctx = requireActivity().getApplicationContext();
                AppUtils.showErrorDialog(activity, ctx, requireActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (loadResult
                    .equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppUtils.clearLoginData(requireActivity().getApplicationContext());
                activity = requireActivity();
                ctx = requireActivity().getApplicationContext();
                AppUtils.showErrorDialog(activity, ctx, requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (loadResult
                    .equalsIgnoreCase("you are trying to access a canceled account.")) {
                AppUtils.clearLoginData(requireActivity().getApplicationContext());
                messageId = R.string.try_to_access_cancelled_account;
                ctx = requireActivity().getApplicationContext();
                Toast.makeText(ctx, messageId, Toast.LENGTH_SHORT).show();
            } else if (loadResult != null && loadResult.contains("ACCOUNT IS BLOCKED")) {
                AppUtils.clearLoginData(requireActivity().getApplicationContext());
                messageId = R.string.account_blocked;
                ctx = requireActivity().getApplicationContext();
                Toast.makeText(ctx, messageId, Toast.LENGTH_SHORT).show();
            } else if (loadResult
                    .equalsIgnoreCase(appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                if (isDualPane) {
                    Fragment brandingPageFragment = requireActivity()
                            .getSupportFragmentManager().findFragmentById(
                                    R.id.id_detailfragment);
                    if (brandingPageFragment != null) {
                        BrandingFragment brandingFragment = new BrandingFragment();
                        requireActivity()
                                .getSupportFragmentManager().beginTransaction().replace(
                                        R.id.id_detailfragment,
                                        brandingFragment).commit();

                    }

                } else {
                    requireActivity().finish();
                }
                messageId = R.string.NO_INTERNET_CONNECTION;
                ctx = requireActivity().getApplicationContext();
                Toast.makeText(ctx, messageId, Toast.LENGTH_SHORT).show();
            } else {

                // Covers every other failure, including "ERROR" from loadFileList for an empty
                // cursor. An empty category therefore closes the single-pane activity with a
                // toast. A SUCCESS with an empty list would instead show the no-files text inside
                // the grid.
                if (isDualPane) {
                    Fragment brandingPageFragment = requireActivity()
                            .getSupportFragmentManager().findFragmentById(
                                    R.id.id_detailfragment);
                    if (brandingPageFragment != null) {
                        BrandingFragment brandingFragment = new BrandingFragment();
                        requireActivity()
                                .getSupportFragmentManager().beginTransaction().replace(
                                        R.id.id_detailfragment,
                                        brandingFragment).commit();

                    }

                } else {
                    requireActivity().finish();
                }

                messageId = R.string.NO_FILES_TO_DISPLAY;
                ctx = requireActivity().getApplicationContext();
                Toast.makeText(ctx, messageId, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows dialog 11 and runs ShareLinkTask on the thread pool with the view flag and link
     * password. The result arrives in onShareLinkResult.
     */
    private void startShareLink(String canView, String sharePassword) {
        showDialogFragment(11);
        shareLinkTask = new ShareLinkTask(requireActivity(),
                ThumbnailFragment.this, false);
        shareLinkTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{canView, sharePassword});

    }

    /**
     * True only when a Facebook access token exists and its granted permissions include
     * "publish_actions".
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * A stored "user_token" skips authorization and goes straight to creating the link. Otherwise
     * the host records this class name as the auth requester, and TwitterAuthTask runs. Its URL
     * comes back through onUrl.
     */
    void startTwitterAuth() {
        if (AppPrefs.get().contains("user_token")) {

            startShareLink("", "");
        } else {
            ((ActivityCallback) requireActivity()).setAuthRequester(this.getClass().getName());
            showDialogFragment(13);

            twitterAuthTask = new TwitterAuthTask(requireActivity(),
                    ThumbnailFragment.this);
            twitterAuthTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
        }


    }

    /**
     * Runs after a download location is chosen. For shared lists not owned by this user, dialog 32
     * is shown instead of starting the restore. Every other case starts the restore task at once.
     */
    private void continueAfterAction() {
        if (category.startsWith("sharelist")) {
            if (!isFromSharedByMe) {
                showDialogFragment(32);
            } else {

                startRestoreTask();
            }

        } else {

            startRestoreTask();
        }

    }

    /**
     * Opens FileDialogFragment 10 through the activity's support fragment manager after removing
     * any dialog with the same tag. Its choices come back through the ShareListener methods.
     */
    private void showShareDialog() {
        Fragment oldFragment = requireActivity().getSupportFragmentManager().findFragmentByTag(
                "dialog");
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }

        DialogFragment dialog = new FileDialogFragment(this, requireActivity(), 10);
        dialog.show(ft, "dialog");
    }

    /**
     * Called when authorization finishes. Only AUTH_SUCCESS continues, and it does so through the
     * delayed handler, not by calling startShareLink directly.
     */
    @Override
    public void onResult(Integer what) {
        dismissDialog();

        if (what != null && what.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS) {
            scheduleShareStart();
        }

    }

    /**
     * Normal share offers share targets with the view flag "NO" and no password.
     */
    @Override
    public void onNormalShare() {
        shareMethod = ShareMethod.NORMAL_SHARE;
        showShareTargets("NO", "");

    }

    /**
     * Restoring needs a network and at least one checked item. Before restoring, a saved download
     * path is cleared if external storage is no longer mounted.
     */
    public void restoreSelected(ActionMode mode) {

        if (AppUtils.isNetworkAvailable(requireActivity().getApplicationContext())) {

            if (adapter.checkedItems.keySet().size() > 0) {

                final SharedPreferences preferences = requireActivity().getSharedPreferences(AppUtils.getPreferenceFileName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE);
                // No path is saved yet in this case. Storage is refreshed and its root is read
                // only when the state is MEDIA_MOUNTED.
                if (preferences.getString("downloadpath", null) == null) {

                    String storage = "";
                    try {
                        StorageUtils.refresh();
                        if (StorageUtils.getState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                            storage = StorageUtils.getRootDirectory().getAbsolutePath();
                        }
                    } catch (StorageException e) {
                        e.printStackTrace();
                    }

                    storage.equals("");
                } else {

                    // Check whether the storage card is still available
                    String externalStoragePath = "";
                    try {
                        StorageUtils.refresh();
                        if (StorageUtils.getState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                            externalStoragePath = StorageUtils.getRootDirectory().getAbsolutePath();
                        }
                    } catch (StorageException e) {
                        e.printStackTrace();
                    }

                    // An empty path means storage was not mounted. Putting null through
                    // SharedPreferences.Editor removes the "downloadpath" key, and commit writes
                    // it before the restore starts.
                    if (externalStoragePath.equals("")) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("downloadpath", null);
                        editor.commit();

                    }

                }

                continueAfterAction();
                mode.finish();

            } else {
                AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));

            }

        } else {
            Toast.makeText(requireActivity().getApplicationContext(),
                    AppUtils.getNoNetworkMessage(appContext), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Clears every checked position and invalidates the mode, so onPrepareActionMode resets the
     * title to the select prompt.
     */
    public void deselectAll(ActionMode mode) {
        adapter.checkedItems.clear();
        adapter.notifyDataSetChanged();
        if (mode != null) {
            mode.invalidate();
        }

    }

    /**
     * For each checked position, reads the FileItem from the category's cached list and its stored
     * details and status flag. It adds the file to the offline store and queues a download on the
     * bound offline service when that add succeeds. Shortcut items always get status flag "1".
     * Gallery and sync items use fixed sync flags "0" and "1".
     */
    private void enqueueSelectedOffline() {

        Set<Integer> keys = adapter.checkedItems.keySet();
        HashMap<String, String> refData = new HashMap<>();
        FileItem currentItem = null;
        String flag = "";
        String syncFlag = "";
        for (Integer pos : keys) {
            if (category.equalsIgnoreCase("shortcut")) {
                currentItem = (FileItem) FileListCache.getShortcutList().get(pos);
                syncFlag = currentItem.syncFlag;
                refData = AppUtils.getShortcutFileDetails(currentItem.name,
                        currentItem.folder,
                        requireActivity().getApplicationContext(), syncFlag);
                flag = "1";
            } else if (category.equalsIgnoreCase("gallery")) {
                currentItem = (FileItem) FileListCache.getGalleryList().get(pos);
                refData = AppUtils.getFileDetails(currentItem.name, currentItem.folder,
                        requireActivity().getApplicationContext(), "0");
                flag = AppUtils.getFileStatus(currentItem.name,
                        currentItem.folder,
                        requireActivity().getApplicationContext(), "0");
                syncFlag = "0";
            } else if (category.equalsIgnoreCase("sync")) {
                currentItem = (FileItem) FileListCache.getSyncList().get(pos);
                refData = AppUtils.getFileDetails(currentItem.name, currentItem.folder,
                        requireActivity().getApplicationContext(), "1");
                flag = AppUtils.getFileStatus(currentItem.name,
                        currentItem.folder,
                        requireActivity().getApplicationContext(), "1");
                syncFlag = "1";
            } else if (category.equalsIgnoreCase("search")) {
                currentItem = (FileItem) FileListCache.getSearchList().get(pos);
                syncFlag = currentItem.syncFlag;
                refData = AppUtils.getSearchFileDetails(currentItem.name,
                        currentItem.folder,
                        requireActivity().getApplicationContext());
                flag = AppUtils.getFileStatus(currentItem.name,
                        currentItem.folder,
                        requireActivity().getApplicationContext(), syncFlag);
            }

            // addToOffline returns whether the file was added. Only then is the download queued.
            // Sync items pass true with no device id, and backup items pass their server device
            // id.
            boolean offline = offlineStore.addToOffline(requireActivity().getApplicationContext(), refData, flag, syncFlag);

            if (offline) {
                if (syncFlag.equals("1")) {
                    offlineService.addOfflineDownload(currentItem.folder, currentItem.name, true, "");
                } else {
                    offlineService.addOfflineDownload(currentItem.folder, currentItem.name, false, currentItem.deviceId);
                }
            }
            // Details missing from the store (null refData) skip the thumbnail URL rebuild for
            // that item.
            if (refData != null) {
                String modifiedDate = refData.get("lastmodifieddate");
                buildThumbUrl(currentItem.name, currentItem.folder, modifiedDate, syncFlag);
            }

        }
        // Redraws the grid after all items are processed, so the changed offline state shows.
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks multiple when more than one position is checked. The type is always "file", since this
     * grid lists only files.
     */
    public SelectionInfo buildSelectionInfo() {
        SelectionInfo info = new SelectionInfo();

        info.multiple = adapter.checkedItems.size() > 1;
        info.type = "file";

        return info;
    }

    /**
     * Picks the server and credentials by sync flag, and uses the dedup path with device_id only
     * when a device id is given. Unlike buildThumbUrl, the resulting URL has no pvtkey parameter.
     */
    private String buildThumbnailUrl(String fileName, String folder,
                                     String syncFlag, String hasThumbnail, String urlextension, String dedupOnDeviveId) {

        SharedPreferences preferences = AppPrefs.get();
        String thumbnailUrl;
        String thumbnailUrlBase;
        String username;
        String password;
        String serverName;

        if (syncFlag.equalsIgnoreCase("1")) {
            serverName = preferences.getString("idrive_sync_server_address",
                    "");
            username = preferences.getString("idrivesync_username", "");
            password = preferences.getString("idrivesync_password", "");

        } else {
            username = preferences.getString("username", "");
            password = preferences.getString("password", "");
            serverName = preferences.getString("servername", "");
        }
        thumbnailUrlBase = "https://" + serverName + "/sc/evs/getThumbnail";

        String fullPath = null;

        try {
            // The plain path is encoded when dedup is off, or for sync items even when dedup is
            // on. Otherwise fullPath stays null.
            if (!AppUtils.getDedupStatus(appContext).equalsIgnoreCase("yes")) {
                String path = folder.endsWith("/") ? folder + fileName : folder + "/"
                        + fileName;
                fullPath = URLEncoder.encode(path, "UTF-8");
            } else if (syncFlag.equalsIgnoreCase("1")) {
                String path = folder.endsWith("/") ? folder + fileName : folder
                        + "/" + fileName;
                fullPath = URLEncoder.encode(path, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The one-argument URLEncoder.encode uses the platform default charset, unlike the
        // explicit "UTF-8" calls elsewhere.
        username = URLEncoder.encode(username);
        password = URLEncoder.encode(password);

        if (dedupOnDeviveId == null || dedupOnDeviveId.isEmpty()) {
            thumbnailUrl = new String(thumbnailUrlBase + "?uid=" + username
                    + "&pwd=" + password + "&p=" + fullPath
                    + "&thumbnail_type=I&version=" + urlextension);
        } else {
            String fullpathyNew;
            if (folder.endsWith("/")) {
                fullpathyNew = AppUtils.toDedupPath(folder + fileName);
            } else {
                fullpathyNew = AppUtils.toDedupPath(folder + "/" + fileName);
            }
            try {
                fullpathyNew = URLEncoder.encode(fullpathyNew, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            thumbnailUrl = new String(thumbnailUrlBase + "?uid=" + username
                    + "&pwd=" + password + "&p=" + fullpathyNew
                    + "&thumbnail_type=I&version=" + urlextension
                    + "&device_id=" + dedupOnDeviveId);
        }

        return thumbnailUrl;

    }

    /**
     * Saves Backup_download under the public Downloads directory as the download path and marks it
     * "int". commit writes synchronously, so the path is stored before continueAfterAction starts
     * the restore.
     */
    @Override
    public void onInternalStorageChosen() {

        File downloadDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        SharedPreferences.Editor editor = requireActivity().getSharedPreferences(
                AppUtils.getPreferenceFileName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE).edit();
        editor.putString("downloadpath", downloadDir.getAbsolutePath() + "/Backup_download");
        editor.putString("intextmemory", "int");
        editor.commit();
        continueAfterAction();
    }

    /**
     * Switches the adapter to select mode, clears earlier selections, and starts the action mode.
     * The framework then calls onCreateActionMode on actionModeCallback.
     */
    public void startSelection() {
        adapter.setMode(UploadColumns.MODE_SELECT);
        adapter.checkedItems.clear();
        adapter.notifyDataSetChanged();
        actionMode = requireActivity().startActionMode(actionModeCallback);

    }

    /**
     * Runs in LoadFilesTask's background step. It resets the category's cached list and queries
     * the matching store. Each cursor row with a non-null filename becomes one FileItem. It
     * returns "SUCCESS" when the cursor had rows, and "ERROR" when the cursor was null or empty.
     */
    private String loadFileList() {

        prefs.getString("servername", "");
        Cursor cursor = null;

        if (category.equalsIgnoreCase("search")) {
            FileListCache.setSearchList(null);
            cursor = new FileDatabase(appContext).getSearchResults();
        } else if (category.equalsIgnoreCase("shortcut")) {
            FileListCache.setShortcutList(null);
            cursor = new FileRecordStore(appContext).getShortcuts();
        } else if (category.equalsIgnoreCase("sharelist")) {
            FileListCache.setShareList(null);
            cursor = new FileReferenceStore(appContext)
                    .getSharedFiles(drivePath);
        } else if (category.startsWith("offline")) {
            FileListCache.setOfflineList(null);
            cursor = new SyncFileDao(appContext)
                    .getOfflineFiles();
        } else if (category.equalsIgnoreCase("gallery")) {
            FileListCache.setGalleryList(null);
            cursor = new FileInfoStore(attachedActivity.getApplicationContext()).getFiles(drivePath);
        } else if (category.equalsIgnoreCase("sync")) {
            FileListCache.setSyncList(null);
            cursor = new SyncFileInfoDao(attachedActivity.getApplicationContext()).getFiles(drivePath);
        }

        Vector<String> seletedNames = new Vector<String>();

        // The cursor is moved to its first row before the do-while, so the loop body runs at least
        // once for a non-empty cursor.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Looked up once for the first search result and reused for the rest
            String deviceId = "";

            try {
                do {

                    String filename = cursor
                            .getString(cursor
                                    .getColumnIndex("filename"));

                    String lastModifiedDate = cursor
                            .getString(cursor
                                    .getColumnIndex("lastmodifieddate"));
                    String folder = cursor
                            .getString(cursor
                                    .getColumnIndex("referencefolder"));
                    cursor.getString(
                            cursor.getColumnIndex("version"));

                    // The item key hashes folder, name and modified date together before the
                    // folder is trimmed. A changed modified date therefore gives a new key.
                    String md5 = Md5Util.md5(folder + filename + lastModifiedDate);

                    // Removes one trailing slash except on the root. "/Photos/" becomes "/Photos"
                    // and "/" stays "/". findItemIndex relies on this form when it matches
                    // folders.
                    if (folder.endsWith("/") && folder.length() > 1) {
                        folder = folder.substring(0, folder.lastIndexOf("/"));
                    }

                    // Offline rows take their sync flag from the "isfromsync" column and their
                    // device id from "device_id_byserver".
                    if (category.startsWith("offline")) {
                        if (filename == null) {

                            continue;
                        }

                        seletedNames.add(filename);
                        String syncFlag = cursor
                                .getString(cursor.getColumnIndex("isfromsync"));
                        String itemDeviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        FileItem fileItem = new FileItem(filename, folder, md5, syncFlag, itemDeviceId);
                        FileListCache.getOfflineList().add(fileItem);
                    } else if (category.equalsIgnoreCase("sharelist")) {
                        if (filename == null) {

                            continue;
                        }
                        seletedNames.add(filename);
                        String itemDeviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        FileItem fileItem = new FileItem(filename, folder, md5, "", itemDeviceId);
                        FileListCache.getShareList().add(fileItem);
                    } else if (category.equalsIgnoreCase("shortcut")) {
                        if (filename == null) {

                            continue;
                        }

                        seletedNames.add(filename);

                        // Shortcut rows become "1" when "issyncthumb" matches the sync marker
                        // string, ignoring case, and "0" otherwise.
                        String syncFlag = cursor
                                .getString(cursor
                                        .getColumnIndex("issyncthumb")).equalsIgnoreCase("idrivesyncthumb") ? "1" : "0";
                        String itemDeviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        FileItem fileItem = new FileItem(filename, folder, md5, syncFlag, itemDeviceId);
                        FileListCache.getShortcutList().add(fileItem);
                    } else if (category.equalsIgnoreCase("search")) {
                        if (filename == null) {

                            continue;
                        }
                        seletedNames.add(filename);
                        // Search rows keep the raw "issyncthumb" value as the sync flag. Every
                        // search result shares the single device id resolved from
                        // selectedFullPath.
                        String syncFlag = cursor
                                .getString(cursor
                                        .getColumnIndex("issyncthumb"));

                        if (deviceId.equalsIgnoreCase("")) {
                            deviceId = AppUtils.getDeviceIdForPath(attachedActivity.getApplicationContext(), selectedFullPath);
                        }
                        FileItem fileItem = new FileItem(filename, folder, md5, syncFlag, deviceId);
                        FileListCache.getSearchList().add(fileItem);
                    } else if (category.equalsIgnoreCase("gallery")) {
                        if (filename == null) {

                            continue;
                        }
                        seletedNames.add(filename);
                        String itemDeviceId = cursor
                                .getString(cursor.getColumnIndex("device_id_byserver"));
                        // Gallery rows are always backup items, with "0" and the row's device id.
                        // Sync rows are always "1" with an empty device id.
                        FileItem fileItem = new FileItem(filename, folder, md5, "0", itemDeviceId);
                        FileListCache.getGalleryList().add(fileItem);
                    } else if (category.equalsIgnoreCase("sync")) {
                        if (filename == null) {

                            continue;
                        }
                        seletedNames.add(filename);
                        FileItem fileItem = new FileItem(filename, folder, md5, "1", "");
                        FileListCache.getSyncList().add(fileItem);
                    }

                } while (cursor.moveToNext());

            } catch (Exception e) {

                // An exception stops the loop, but rows added before it stay in the cache, and the
                // method still returns "SUCCESS".
                e.printStackTrace();
            } finally {
                // The finally block closes the cursor after both normal completion and a caught
                // exception.
                cursor.close();
            }
            return "SUCCESS";
        }
        if (cursor != null) {
            cursor.close();
        }
        return "ERROR";

    }

    /**
     * Picks credentials and server by the sync flag, decrypts the stored key, and reads the
     * version from the file table. It always adds pvtkey and never device_id. It returns "" if
     * encoding throws.
     */
    public String buildThumbUrl(String fileName, String folder,
                                String lastModifiedDate, String sync) {
        SharedPreferences preferences = AppPrefs.get();
        String username;
        String password;
        String serverName;
        String thumnailUrl = "";

        String encryptionKey = preferences.getString("encpassword", "");
        if (sync.equals("1")) {
            username = preferences.getString("idrivesync_username", "");
            password = preferences.getString("idrivesync_password", "");
            serverName = preferences.getString("idrive_sync_server_address",
                    "");
        } else {
            serverName = preferences.getString("servername", "");
            username = preferences.getString("username", "");
            password = preferences.getString("password", "");
        }

        if (encryptionKey == null) {
            encryptionKey = "";
        }
        if (!encryptionKey.equalsIgnoreCase("")) {
            encryptionKey = AppUtils.decryptPassword(requireActivity().getApplicationContext(), encryptionKey);
        }

        String version;

        if (sync.equals("1")) {
            version = AppUtils.getFileVersion(
                    requireActivity().getApplicationContext(), fileName, folder, true);
        } else {
            version = AppUtils.getFileVersion(
                    requireActivity().getApplicationContext(), fileName, folder, false);

        }
        Md5Util.md5(folder + fileName + lastModifiedDate);

        String fullPath = folder.endsWith("/") ? folder + fileName : folder + "/"
                + fileName;
        try {
            thumnailUrl = "https://" + serverName + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(username, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(fullPath, "UTF-8")
                    + "&thumbnail_type=I&version=" + version + "&pvtkey="
                    + URLEncoder.encode(encryptionKey, "UTF-8");

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        return thumnailUrl;
    }

    /**
     * Closes the target list and keeps the intent for NORMAL_SHARE. A target whose name contains
     * "facebook" switches to posting on the wall. The link is then created with the view flag and
     * password from the intent's extras.
     */
    @Override
    public void onShareTargetSelected(Intent intent) {
        dismissShareDialog();
        this.sharedIntent = intent;
        BaseBundle extras = intent.getExtras();
        shareTargetName = extras.getString("name");
        if (shareTargetName.indexOf("facebook") != -1) {
            shareMethod = ShareMethod.POST_ON_WALL;
        }
        startShareLink(extras.getString("sharecanview"), extras.getString("sharepassword"));
    }

    /**
     * Closes the host's dialog. On SUCCESS it starts DownloadService and, in dual pane, refreshes
     * the list. Any exception, such as one from a detached fragment, is printed.
     */
    @Override
    public void onRestoreFinished(String status) {
        try {
            dismissHostDialog();
            if (status.equalsIgnoreCase("SUCCESS")) {
                Intent intent = new Intent(requireActivity().getApplicationContext(), DownloadService.class);
                hostActivity.startService(intent);
                if (isDualPane) {
                    fileActionListener.refreshList("");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes two passes over the checked positions. The first counts sync and backup items to size
     * the arrays. The second fills them with full paths. For shortcut items with flags 0, 1 and 0,
     * backupPaths gets 2 entries and syncPaths gets 1.
     */
    void deleteSelected() {
        Set<Integer> keys = adapter.checkedItems.keySet();
        FileItem item = null;
        String syncFlag = "0";
        String deviceId = "";
        int backupCount = 0;
        int syncCount = 0;
        for (Integer pos : keys) {
            if (category.equalsIgnoreCase("shortcut")) {
                item = (FileItem) FileListCache.getShortcutList().get(pos);
                syncFlag = item.syncFlag;
                deviceId = item.deviceId;
            } else if (category.equalsIgnoreCase("gallery")) {
                item = (FileItem) FileListCache.getGalleryList().get(pos);
                deviceId = item.deviceId;
                syncFlag = "0";
            } else if (category.equalsIgnoreCase("sync")) {
                item = (FileItem) FileListCache.getSyncList().get(pos);
                syncFlag = "1";
            } else if (category.equalsIgnoreCase("search")) {
                item = (FileItem) FileListCache.getSearchList().get(pos);
                syncFlag = item.syncFlag;
                deviceId = item.deviceId;
            } else if (category.startsWith("offline")) {
                item = (FileItem) FileListCache.getOfflineList().get(pos);
                syncFlag = item.syncFlag;
                deviceId = item.deviceId;
            }
            if (syncFlag.equals("1")) {
                syncCount++;
            } else {
                backupCount++;
            }
        }
        // Both passes walk the same key set of the same map, so the indexes never pass the array
        // sizes counted in the first pass.
        String[] backupPaths = new String[backupCount];
        String[] syncPaths = new String[syncCount];
        int syncIndex = 0;
        int backupIndex = 0;
        for (Integer pos : keys) {
            if (category.equalsIgnoreCase("shortcut")) {
                item = (FileItem) FileListCache.getShortcutList().get(pos);
                syncFlag = item.syncFlag;
            } else if (category.equalsIgnoreCase("gallery")) {
                item = (FileItem) FileListCache.getGalleryList().get(pos);
                syncFlag = "0";
            } else if (category.equalsIgnoreCase("sync")) {
                item = (FileItem) FileListCache.getSyncList().get(pos);
                syncFlag = "1";
            } else if (category.equalsIgnoreCase("search")) {
                item = (FileItem) FileListCache.getSearchList().get(pos);
                syncFlag = item.syncFlag;
            } else if (category.startsWith("offline")) {
                item = (FileItem) FileListCache.getOfflineList().get(pos);
                syncFlag = item.syncFlag;
            }
            String fullPath;
            if (item.folder.endsWith("/")) {
                fullPath = item.folder + item.name;
            } else {
                fullPath = item.folder + "/" + item.name;
            }
            if (syncFlag.equals("1")) {
                syncPaths[syncIndex] = fullPath;
                syncIndex++;
            } else {
                backupPaths[backupIndex] = fullPath;
                backupIndex++;
            }
        }
        // One progress dialog covers both tasks. When both exist, deleteTask ends up holding the
        // sync task, and onSharedItems reads that task's result. The backup task receives the
        // device id of the last item visited in the first pass.
        showDialogFragment(5);
        if (backupCount > 0) {
            deleteTask = new DeleteFilesTask(requireActivity().getApplicationContext(), this, "0", deviceId);
            deleteTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[][]{backupPaths});
        }
        if (syncCount > 0) {
            deleteTask = new DeleteFilesTask(requireActivity().getApplicationContext(), this, "1", "");
            deleteTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[][]{syncPaths});
        }
    }

    /**
     * Passes the live checked key set and a category-specific mode number to RestoreFilesTask.
     * Only the sharelist variant passes true and the isFromSharedByMe flag. Unknown categories
     * start no task, but dialog 18 is still shown.
     */
    public void startRestoreTask() {
        showDialogFragment(18);
        Set<Integer> keys = adapter.checkedItems.keySet();
        if (category.equalsIgnoreCase("search")) {
            (restoreTask = new RestoreFilesTask(requireActivity(), this, keys, 1, 3, false, false)).execute(new String[0]);
        } else if (category.equalsIgnoreCase("shortcut")) {
            (restoreTask = new RestoreFilesTask(requireActivity(), this, keys, 2, 3, false, false)).execute(new String[0]);
        } else if (category.startsWith("offline")) {
            (restoreTask = new RestoreFilesTask(requireActivity(), this, keys, 4, 3, false, false)).execute(new String[0]);
        } else if (category.startsWith("sharelist")) {
            (restoreTask = new RestoreFilesTask(requireActivity(), this, keys, 5, 3, true, isFromSharedByMe)).execute(new String[0]);
        } else if (category.equalsIgnoreCase("gallery")) {
            (restoreTask = new RestoreFilesTask(requireActivity(), this, keys, 0, 3, false, false)).execute(new String[0]);
        } else if (category.equalsIgnoreCase("sync")) {
            (restoreTask = new RestoreFilesTask(requireActivity(), this, keys, 6, 3, false, false)).execute(new String[0]);
        }
    }

    /**
     * The bundle becomes the arguments of ShareTargetFragment. It asks for text targets with mail
     * and share enabled and carries the link view flag and password.
     */
    public void showShareTargets(String canView, String sharePassword) {
        Bundle bundle = new Bundle();
        bundle.putString("mimetype", "text/*");
        bundle.putString("mail", "yes");
        bundle.putString("share", "yes");
        bundle.putString("sharecanview", canView);
        bundle.putString("sharepassword", sharePassword);
        showShareTargetDialog(bundle);
    }

    /**
     * A null status ends without feedback. On SUCCESS, shareMethod picks the wall post, friend
     * post, clipboard copy, tweet dialog or app share. The file name is the text after the last
     * slash: "/Photos/a.jpg" gives "a.jpg".
     */
    @Override
    public void onShareLinkResult(String[] paths, int shareType, boolean multiple, boolean dedup) {
        dismissDialog();
        String status = shareLinkTask.getStatus();
        if (status == null) {
            return;
        }
        if (status.equalsIgnoreCase("SUCCESS")) {
            String link = shareLinkTask.getLink();
            String filePath = shareLinkTask.getFilePath();
            String fileType = shareLinkTask.getFileType();
            String syncFlag = shareLinkTask.getSyncFlag();
            String deviceId = shareLinkTask.getDeviceId();
            ShareMethod method = this.shareMethod;
            if (method == ShareMethod.POST_ON_WALL) {
                postOnWall(filePath, fileType, filePath.substring(filePath.lastIndexOf("/") + 1), link, syncFlag, deviceId);
            } else if (method == ShareMethod.POST_ON_FRIENDS_WALL) {
                postOnFriendsWall(filePath, fileType, filePath.substring(filePath.lastIndexOf("/") + 1), link, syncFlag);
            } else if (method == ShareMethod.COPY_PUBLIC_LINK) {
                LinkClipboard.copy(requireActivity().getApplicationContext(), link);
            } else if (method == ShareMethod.TWEET) {
                showTweetDialog(link);
            } else if (method == ShareMethod.NORMAL_SHARE) {
                ShareHelper.shareFiles(sharedIntent.getComponent(), requireActivity(), paths);
            }
        } else {
            FragmentActivity activity;
            Context ctx;
            String msg;
            // The error checks run in order: invalid credentials (a lower-case substring match), a
            // silent return for a bad server address, then not configured, authentication failed,
            // maintenance and connection errors. Any other non-empty status is shown word for
            // word.
            if (!status.toLowerCase().contains("invalid username or password") && !status.equalsIgnoreCase("INVALID PASSWORD")) {
                if (status.contains("INVALID SERVER ADDRESS")) {
                    return;
                }
                if (status.contains("ACCOUNT NOT YET CONFIGURED")) {
                    AppUtils.clearLoginData(requireActivity());
                    activity = requireActivity();
                    ctx = requireActivity().getApplicationContext();
                    msg = requireActivity().getResources().getString(R.string.accountnotyetconfigured);
                } else if (!status.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    if (status.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                        AppUtils.showInfoDialog(requireActivity(), requireActivity().getApplicationContext(),
                                getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                        return;
                    }
                    if (!status.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                        if (!status.equalsIgnoreCase("")) {
                            AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(), status);
                        }
                        return;
                    }
                    activity = requireActivity();
                    ctx = requireActivity().getApplicationContext();
                    msg = getResources().getString(R.string.server_error_connection_msg);
                } else {
                    AppUtils.clearLoginData(requireActivity());
                    activity = requireActivity();
                    ctx = requireActivity().getApplicationContext();
                    msg = requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED);
                }
            } else {
                AppUtils.clearLoginData(requireActivity());
                activity = requireActivity();
                ctx = requireActivity().getApplicationContext();
                msg = getResources().getString(R.string.ERROR_PASSWORD_CHANGE);
            }
            AppUtils.showErrorDialog(activity, ctx, msg);
        }
    }

    /**
     * Replaces " \n" with a space before sending. A message such as " \n " trims to empty and
     * sends nothing. In that case the compose dialog is not dismissed.
     */
    @Override
    public void onTweetComposed(String message) {
        this.tweetMessage = message;
        if ((this.tweetMessage = message.replace(" \n", " ")).trim().length() > 0) {
            dismissDialog();
            showDialogFragment(13);
            tweetTask = new TweetTask(requireActivity(), this);
            tweetTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{this.tweetMessage});
        }
    }

    /**
     * Tweeting first makes sure of Twitter authorization. The link is created once a token exists,
     * and onShareLinkResult then opens the tweet dialog.
     */
    @Override
    public void onTweet() {
        shareMethod = ShareMethod.TWEET;
        startTwitterAuth();
    }

    /**
     * Closes whatever is under the "dialog" tag in this fragment's manager. Exceptions are
     * swallowed, for example when the fragment is detached or the tagged fragment is not a
     * DialogFragment.
     */
    public void dismissDialog() {
        try {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Works the same way as dismissDialog: it closes whichever fragment holds the shared "dialog"
     * tag.
     */
    public void dismissShareDialog() {
        try {
            DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the tagged dialog through the host activity's support manager, the same manager
     * showDialogFragment added it to.
     */
    public void dismissHostDialog() {
        try {
            DialogFragment dialog = (DialogFragment) hostActivity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only a ThumbnailActivity host is asked to refresh its thumbnails. Other hosts are left
     * alone.
     */
    public void refreshHostActivity() {
        Activity activity = attachedActivity;
        if (activity instanceof ThumbnailActivity) {
            ((ThumbnailActivity) activity).refreshThumbnails();
        }
    }

    /**
     * Checks positions 0 to getCount()-1, overwriting any existing entries, then invalidates the
     * mode so the title shows the full count.
     */
    public void selectAll(ActionMode mode) {
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.checkedItems.put(i, Boolean.TRUE);
        }
        adapter.notifyDataSetChanged();
        if (mode != null) {
            mode.invalidate();
        }
    }

    @Override
    public void onPostOnWall() {
        shareMethod = ShareMethod.POST_ON_WALL;
        startShareLink("", "");
    }

    /**
     * Rebuilds the share item list from the checked positions for search, gallery, sync and
     * shortcut. Each entry gets its full path, type "file" and flag "Y", the version for its sync
     * flag, and its device id.
     */
    void shareSelected(ActionMode mode) {
        if (adapter.checkedItems.size() > 0) {
            ArrayList<FileItem> list = new ArrayList<>();
            if (category.equalsIgnoreCase("search")) {
                list = FileListCache.getSearchList();
            } else if (category.equalsIgnoreCase("gallery")) {
                list = FileListCache.getGalleryList();
            } else if (category.equalsIgnoreCase("sync")) {
                list = FileListCache.getSyncList();
            } else if (category.equalsIgnoreCase("shortcut")) {
                list = FileListCache.getShortcutList();
            }
            // With one item, shareMethod is chosen later in the share dialog. With several, it is
            // forced to NORMAL_SHARE before the dialog opens.
            if (adapter.checkedItems.size() == 1) {
                FileListCache.setShareItems(null);
                for (Integer pos : adapter.checkedItems.keySet()) {
                    FileItem item = list.get(pos);
                    String fullPath = item.folder.endsWith("/") ? item.folder + item.name
                            : item.folder + "/" + item.name;
                    String version = item.syncFlag.equals("1")
                            ? AppUtils.getFileVersion(requireActivity(), item.name, item.folder, true)
                            : AppUtils.getFileVersion(requireActivity(), item.name, item.folder, false);
                    FileListCache.getShareItems().add(new ShareItem(fullPath, "file", item.name, "Y", version, item.syncFlag, item.deviceId));
                }
            } else {
                shareMethod = ShareMethod.NORMAL_SHARE;
                FileListCache.setShareItems(null);
                for (Integer pos : adapter.checkedItems.keySet()) {
                    FileItem item = list.get(pos);
                    String fullPath = item.folder.endsWith("/") ? item.folder + item.name
                            : item.folder + "/" + item.name;
                    String version = item.syncFlag.equals("1")
                            ? AppUtils.getFileVersion(requireActivity(), item.name, item.folder, true)
                            : AppUtils.getFileVersion(requireActivity(), item.name, item.folder, false);
                    FileListCache.getShareItems().add(new ShareItem(fullPath, "file", item.name, "Y", version, item.syncFlag, item.deviceId));
                }
            }
            showShareDialog();
            mode.finish();
        } else {
            AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(),
                    getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
        }
    }

    /**
     * Delays the share start by ShareLinkTask.START_DELAY milliseconds through shareHandler, so
     * the auth dialog can close before dialog 11 opens.
     */
    public void scheduleShareStart() {
        shareHandler.sendEmptyMessageDelayed(0, ShareLinkTask.START_DELAY);
    }

    /**
     * Replaces any dialog with the shared tag by FileDialogFragment with this id.
     * commitAllowingStateLoss lets task callbacks call it after the activity saved its state
     * without throwing IllegalStateException.
     */
    void showDialogFragment(int id) {
        FragmentTransaction ft = hostActivity.getSupportFragmentManager().beginTransaction();
        Fragment oldFragment = hostActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }
        progressDialog = new FileDialogFragment(this, id);
        FragmentTransaction addTransaction = ft;
        addTransaction.add(progressDialog, "dialog");
        addTransaction.commitAllowingStateLoss();
    }

    /**
     * Receives the authorization URL from TwitterAuthTask and shows it in TwitterAuthDialog, in
     * place of the progress dialog.
     */
    @Override
    public void onUrl(String requestUrl) {
        dismissDialog();
        Bundle bundle = new Bundle();
        bundle.putString("url", requestUrl);
        showUrlDialog(bundle);
    }

    /**
     * Sets this fragment as the target with request code 4000, so ShareTargetFragment can report
     * the chosen intent back to onShareTargetSelected.
     */
    void showShareTargetDialog(Bundle args) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment oldFragment = getFragmentManager().findFragmentByTag("dialog");
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }
        ShareTargetFragment dialog = new ShareTargetFragment();
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 4000);
        dialog.show(ft, "dialog");
    }

    /**
     * For one shared item, details are looked up under basePath in the file, search and then
     * shortcut tables. For several items, the title counts folders and files. The post goes
     * through ShareDialog when possible. Otherwise it goes through ShareApi, but only with a
     * profile and publish permission, and nothing is posted if neither holds.
     */
    void postOnWall(String path, String fileType, String fileName, String link, String syncFlag, String deviceId) {
        String displayName = fileName;
        com.facebook.Profile profile = com.facebook.Profile.getCurrentProfile();
        int size = FileListCache.getShareItems().size();
        String title = "";
        com.facebook.share.model.ShareContent.Builder contentBuilder;
        com.facebook.share.model.ShareLinkContent.Builder linkBuilder;
        Uri imageUri;
        if (size <= 1) {
            HashMap<String, String> details = AppUtils.getFileDetails(fileName, basePath, requireActivity().getApplicationContext(), syncFlag);
            if (details == null) {
                details = AppUtils.getSearchFileDetails(fileName, basePath, requireActivity().getApplicationContext());
            }
            if (details == null) {
                details = AppUtils.getShortcutFileDetails(fileName, basePath, requireActivity().getApplicationContext(), syncFlag);
            }
            String version;
            String hasThumbnail;
            if (details != null) {
                hasThumbnail = details.get("hasthumbnail");
                details.get("lastmodifieddate");
                version = details.get("version");
                String isDevice = details.get("isdevice");
                // A missing isdevice field counts as "0". "1" swaps the title for a
                // device-specific file name built from the device name.
                title = isDevice == null ? "0" : isDevice;
            } else {
                hasThumbnail = null;
                version = "";
            }
            title = title.equals("1") ? AppUtils.getDeviceFileName(fileName, DeviceInfo.getDeviceName(requireActivity().getApplicationContext())) : displayName;
            // When details give no thumbnail flag, image and video names count as "y" and all
            // other names as "n".
            if (hasThumbnail == null) {
                if (!AppUtils.isImageFile(title) && !AppUtils.isVideoFile(title)) {
                    hasThumbnail = "n";
                } else {
                    hasThumbnail = "y";
                }
            }
            if (hasThumbnail.equalsIgnoreCase("y")) {
                contentBuilder = new com.facebook.share.model.ShareLinkContent.Builder().setContentTitle(title).setContentDescription(getResources().getString(R.string.via_idrive))
                        .setImageUrl(Uri.parse(AppUtils.getFileTypeIconUrl(title.substring(title.lastIndexOf(".") + 1))));
            } else {
                if (!fileType.equalsIgnoreCase("folder")) {
                    linkBuilder = new com.facebook.share.model.ShareLinkContent.Builder().setContentTitle(title).setContentDescription(getResources().getString(R.string.via_idrive));
                    imageUri = Uri.parse(AppUtils.getFileTypeIconUrl(title.substring(title.lastIndexOf(".") + 1)));
                } else {
                    linkBuilder = new com.facebook.share.model.ShareLinkContent.Builder().setContentTitle(title).setContentDescription(getResources().getString(R.string.via_idrive));
                    imageUri = Uri.parse("https://www.backupvendor.example/mailer/images/folder.png");
                }
                contentBuilder = linkBuilder.setImageUrl(imageUri);
            }
        } else {
            // Counts folders and files among the share items. With 2 folders and 3 files the title
            // is "2" plus the folders string, then ", 3" plus the files string. With 0 files, only
            // the folder part remains.
            int folderCount = 0;
            int fileCount = 0;
            for (ShareItem shareItem : FileListCache.getShareItems()) {
                if (shareItem.type.equalsIgnoreCase("folder")) {
                    folderCount++;
                    continue;
                }
                fileCount++;
            }
            if (folderCount > 0) {
                title = folderCount + getResources().getString(R.string.folders_new);
            }
            if (fileCount <= 1 && fileCount != 0) {
                if (folderCount != 0) {
                    title = title + ", " + fileCount + getResources().getString(R.string.files);
                } else {
                    title = title + fileCount + getResources().getString(R.string.files);
                }
            } else if (fileCount > 1) {
                if (folderCount != 0) {
                    title = title + ", " + fileCount + getResources().getString(R.string.files);
                } else {
                    title = title + fileCount + getResources().getString(R.string.files);
                }
            }
            linkBuilder = new com.facebook.share.model.ShareLinkContent.Builder().setContentTitle(title).setContentDescription(getResources().getString(R.string.via_idrive));
            imageUri = Uri.parse("https://www.backupvendor.example/mailer/images/folder.png");
            contentBuilder = linkBuilder.setImageUrl(imageUri);
        }
        // Every branch builds link content, so the cast back to ShareLinkContent.Builder holds
        // before the link URL is set.
        com.facebook.share.model.ShareLinkContent content = ((com.facebook.share.model.ShareLinkContent.Builder) contentBuilder.setContentUrl(Uri.parse(link))).build();
        if (canShareContent) {
            shareDialogHelper.show(content);
        } else if (profile != null && hasPublishPermission()) {
            com.facebook.share.ShareApi.share(content, facebookShareCallback);
        }
    }

    /**
     * Hands the link and file details to FbFriendShareActivity as extras. The sync flag travels
     * under "isSyncFile".
     */
    void postOnFriendsWall(String path, String fileType, String fileName, String link, String syncFlag) {
        Intent intent = new Intent(requireActivity(), FbFriendShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("filepath", path);
        bundle.putString("filetype", fileType);
        bundle.putString("fileName", fileName);
        bundle.putString("fileLink", link);
        bundle.putString("isSyncFile", syncFlag);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Copying works like the other share methods: the link is created first, and onShareLinkResult
     * puts it on the clipboard.
     */
    @Override
    public void onCopyPublicLink() {
        shareMethod = ShareMethod.COPY_PUBLIC_LINK;
        startShareLink("", "");
    }

    /**
     * Reports the end of a delete. The outcome comes from deleteTask.getResult(), not from the
     * status argument. On success, each deleted path's thumbnail, records, offline entry and
     * timeline row are removed. The matching entries then leave the grid and the cached list at
     * the same index.
     */
    @Override
    public void onSharedItems(String status, ArrayList<String> selectedItems, String deviceIdBySerevr, boolean isDedup) {

        dismissHostDialog();

        int messageId;
        Context ctx;
        Toast toast;
        String result = deleteTask.getResult();

        if (result.equalsIgnoreCase("SUCCESS")) {

            // After a sync-area delete, a push notification runs with a fixed device list. Every
            // category except offline also refreshes folder details.
            if (category.equalsIgnoreCase("sync")) {
                PushNotifier pushNotifier = new PushNotifier(requireActivity().getApplicationContext());
                String[] idriveDevicesArray = new String[]{"", "1004"};
                pushNotifier.execute(idriveDevicesArray);

            }
            if (!category.startsWith("offline")) {
                FolderDetailsTask folderDetailsTask = new FolderDetailsTask(
                        appContext);
                folderDetailsTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
            }

            for (String selectedSource : selectedItems) {

                // Splits the path into name and parent. "/Photos/a.jpg" gives "a.jpg" and
                // "/Photos". "/a.jpg" gives an empty parent, which becomes "/".
                String selectedfile = selectedSource.substring(selectedSource.lastIndexOf("/") + 1);
                String selectedFolder = selectedSource.substring(0, selectedSource.indexOf("/" + selectedfile));
                if (selectedFolder == null || selectedFolder.equals("")) {
                    selectedFolder = "/";
                }
                AppUtils.deleteLocalThumbnail(requireActivity().getApplicationContext(), selectedFolder, selectedfile);

                String syncFlag = "0";
                // The sync flag comes from the cached item when the path is still listed.
                // Otherwise it stays "0".
                int posToUpdate = findItemIndex(selectedSource.substring(selectedSource.lastIndexOf("/") + 1), selectedSource);
                if (posToUpdate != -1) {
                    if (category.startsWith("offline")) {
                        syncFlag = FileListCache.getOfflineList().get(posToUpdate).syncFlag;
                    } else if (category.equalsIgnoreCase("search")) {
                        syncFlag = FileListCache.getSearchList().get(posToUpdate).syncFlag;
                    } else if (category.equalsIgnoreCase("shortcut")) {
                        syncFlag = FileListCache.getShortcutList().get(posToUpdate).syncFlag;
                    } else if (category.equalsIgnoreCase("gallery")) {

                        syncFlag = "0";
                    } else if (category.equalsIgnoreCase("sync")) {

                        syncFlag = "1";
                    }
                }

                AppUtils.deleteFileRecord(requireActivity().getApplicationContext(), selectedFolder,
                        selectedfile, syncFlag);
                AppUtils.deleteShortcutRecord(selectedFolder, selectedfile, requireActivity().getApplicationContext(), syncFlag);

                OfflineStore.removeOfflineFile(requireActivity().getApplicationContext(), selectedFolder, selectedfile, syncFlag);

                // Backup deletes also remove the timeline row, matched by the escaped source path
                // and, when dedup is on, by the server device id.
                if (!syncFlag.equals("1")) {
                    String selection = "sourcepath"
                            + "=" + DatabaseUtils.sqlEscapeString(selectedSource);
                    if (AppUtils.getDedupStatus(requireActivity()).equalsIgnoreCase("yes")) {
                        selection = selection + " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(deviceIdBySerevr);

                    }
                    requireActivity().getContentResolver().delete(
                            MyIDriveOnlineProvider.TIMELINE_CONTENT_URI, selection,
                            null);
                }
                // After freeing space, the quota-full flag for the matching account is set to
                // "false" in the editor when it currently reads "true".
                SharedPreferences pre = AppPrefs.get();
                SharedPreferences.Editor editor = pre.edit();
                if (!syncFlag.equals("1")) {
                    if (pre.getString("isquotafull", "true")
                            .equalsIgnoreCase("true")) {
                        editor.putString("isquotafull", "false");
                    }
                } else {
                    if (pre.getString("issyncquotafull", "true")
                            .equalsIgnoreCase("true")) {
                        editor.putString("issyncquotafull", "false");
                    }
                }
                try {
                    // Hosts that keep their own lists are told about the removed path. Exceptions
                    // from these calls are printed.
                    if (FileListActivity.class.isInstance(requireActivity())) {
                        ((FileListActivity) requireActivity())
                                .removeDeletedItem(selectedSource);
                    }
                    if (SearchListActivity.class
                            .isInstance(requireActivity())) {
                        ((SearchListActivity) requireActivity())
                                .removeDeletedItem(selectedSource);
                    }
                    if (ShortcutActivity.class.isInstance(requireActivity())) {
                        ((ShortcutActivity) requireActivity())
                                .removeDeletedItem(selectedSource);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Each deleted path is looked up again and removed from both the adapter's list and
            // the cached list at the same index, after a 100 ms pause.
            for (String selectedSource : selectedItems) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Removing from grid
                int posToUpdate = findItemIndex(selectedSource.substring(selectedSource.lastIndexOf("/") + 1), selectedSource);
                ArrayList<String> gridList;
                if (posToUpdate != -1) {
                    gridList = adapter.getItems();
                    gridList.remove(posToUpdate);

                    if (category.startsWith("offline")) {
                        FileListCache.getOfflineList().remove(posToUpdate);
                    } else if (category.equalsIgnoreCase("search")) {
                        FileListCache.getSearchList().remove(posToUpdate);
                    } else if (category.equalsIgnoreCase("shortcut")) {
                        FileListCache.getShortcutList().remove(posToUpdate);
                    } else if (category.equalsIgnoreCase("gallery")) {
                        FileListCache.getGalleryList().remove(posToUpdate);
                    } else if (category.equalsIgnoreCase("sync")) {
                        FileListCache.getSyncList().remove(posToUpdate);
                    }
                } else {
                    gridList = adapter.getItems();
                }
                if (adapter == null) {
                    adapter = new GalleryAdapter(this, drivePath,
                            category, thumbnailLoader);
                }
                adapter.setMode(UploadColumns.MODE_VIEW);
                adapter.setItems(gridList);
                adapter.notifyDataSetChanged();
                gridView.invalidateViews();
                // An emptied grid closes the single-pane activity. In dual pane, the list is
                // refreshed and the host is told the list is empty.
                if (adapter.getCount() == 0) {
                    if (isDualPane) {
                        fileActionListener.refreshList("");
                        fileActionListener.onListEmpty();

                    } else {
                        requireActivity().finish();
                    }

                } else {
                    if (isDualPane) {
                        fileActionListener.refreshList("");

                    }
                }

            }

            // The plural success message is used when more than one path was deleted.
            if (selectedItems.size() > 1) {
                ctx = requireActivity().getApplicationContext();
                messageId = R.string.SUCCESS_DELETE_ITEM;
            } else {
                ctx = requireActivity().getApplicationContext();
                messageId = R.string.SUCCESS_DELETE_ITEM_SINGLE;
            }
            toast = Toast.makeText(ctx, messageId, Toast.LENGTH_SHORT);

        } else if (!result.equals("")) {

            // Error strings are checked in the same order as in the load and share flows. Most
            // show a dialog and return before the toast below.
            FragmentActivity activity;
            if (result.toLowerCase().contains("invalid username or password")
                    || result.equalsIgnoreCase("INVALID PASSWORD")) {

                AppUtils.clearLoginData(requireActivity().getApplicationContext());
                activity = requireActivity();
                ctx = requireActivity().getApplicationContext();
                AppUtils.showErrorDialog(activity, ctx, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

                return;
            } else if (result.contains("INVALID SERVER ADDRESS")) {
                return;
            } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppUtils.clearLoginData(requireActivity().getApplicationContext());
                activity = requireActivity();
                ctx = requireActivity().getApplicationContext();
                AppUtils.showErrorDialog(activity, ctx, requireActivity().getResources().getString(R.string.accountnotyetconfigured));

                return;
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppUtils.clearLoginData(requireActivity().getApplicationContext());
                activity = requireActivity();
                ctx = requireActivity().getApplicationContext();
                AppUtils.showErrorDialog(activity, ctx, requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

                return;
            } else if (result
                    .equalsIgnoreCase("you are trying to access a canceled account.")) {
                AppUtils.clearLoginData(requireActivity().getApplicationContext());
                activity = requireActivity();
                ctx = requireActivity().getApplicationContext();
                AppUtils.showErrorDialog(activity, ctx, getResources().getString(R.string.try_to_access_cancelled_account));
                return;
            } else if (result != null
                    && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
                AppUtils.clearLoginData(requireActivity().getApplicationContext());
                activity = requireActivity();
                ctx = requireActivity().getApplicationContext();
                AppUtils.showErrorDialog(activity, ctx, getResources().getString(R.string.account_blocked));
                return;
            } else if (result != null && result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.showInfoDialog(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                return;
            } else if (result != null && result.equalsIgnoreCase(this.getResources().getString(R.string.server_error_connection_msg))) {
                activity = requireActivity();
                ctx = requireActivity().getApplicationContext();
                AppUtils.showErrorDialog(activity, ctx, getResources().getString(R.string.server_error_connection_msg));
                return;
            } else {

                if (result.equalsIgnoreCase("")) {
                    return;
                }

                toast = Toast.makeText(requireActivity(),
                        result, Toast.LENGTH_SHORT);

            }
        } else {
            // An empty result still reaches the user, as a generic delete-failed toast.
            ctx = requireActivity().getApplicationContext();
            messageId = R.string.ERROR_DELETE;
            toast = Toast.makeText(ctx, messageId, Toast.LENGTH_SHORT);
        }

        toast.show();

    }

    /**
     * Finds a FileItem by exact name and parent folder. "/Photos/a.jpg" with "a.jpg" looks for
     * folder "/Photos", which matches the trimmed form loadFileList stores. It returns the first
     * match, or -1.
     */
    int findItemIndex(String selectedfileName, String selectedfullPath) {
        String folder = "/";
        int lastIndexOf = selectedfullPath.lastIndexOf("/" + selectedfileName);
        String parent = selectedfullPath.substring(0, lastIndexOf);
        if (!parent.equalsIgnoreCase("")) {
            folder = parent;
        }
        ArrayList<FileItem> itemList = null;

        if (category.startsWith("offline")) {

            itemList = FileListCache.getOfflineList();
        } else if (category.startsWith("shortcut")) {

            itemList = FileListCache.getShortcutList();
        } else if (category.startsWith("search")) {
            itemList = FileListCache.getSearchList();
        } else if (category.startsWith("gallery")) {
            itemList = FileListCache.getGalleryList();
        } else if (category.startsWith("sync")) {
            itemList = FileListCache.getSyncList();
        }

        for (int i = 0; i < itemList.size(); i++) {
            FileItem fi = itemList.get(i);

            if (fi.name.equals(selectedfileName) && (fi.folder.equals(folder))) {

                return i;
            }
        }

        return -1;
    }

    /**
     * Replaces the current dialog with TwitterAuthDialog, which loads the given authorization URL.
     * The login result comes back through TwitterLoginListener.
     */
    void showUrlDialog(Bundle args) {

        Fragment oldFragment = getFragmentManager().findFragmentByTag(
                "dialog");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (oldFragment != null) {
            ft.remove(oldFragment);

        }
        DialogFragment dialog = new TwitterAuthDialog(requireActivity(),
                this, args.getString("url"));
        dialog.show(ft, "dialog");

    }

    /**
     * Opens the tweet editor with the created link as its text. The composed text returns through
     * onTweetComposed.
     */
    void showTweetDialog(String message) {
        Fragment oldFragment = requireActivity().getSupportFragmentManager().findFragmentByTag(
                "dialog");
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }
        DialogFragment dialog = new TweetDialogFragment(
                requireActivity(), message, this);
        dialog.show(ft, "dialog");

    }

    /**
     * "SUCCESS" shows the success message through the same dialog helper used for errors.
     * "Authenticate" restarts authorization. "retweet" explains that the message was already sent.
     * Other statuses show the raw text when online and the no-network message when offline.
     */
    @Override
    public void onTweetFinished() {
        dismissDialog();
        String status = tweetTask.getStatus();

        if (status != null) {
            Context ctx;
            String msg;
            FragmentActivity activity;
            if (status.equalsIgnoreCase("SUCCESS")) {
                activity = requireActivity();
                ctx = requireActivity().getApplicationContext();
                msg = getResources().getString(R.string.SUCCESS_TWEET);
            } else if (status.equalsIgnoreCase("Authenticate")) {
                startTwitterAuth();
                return;
            } else if (status.equalsIgnoreCase("retweet")) {

                AppUtils.showInfoDialog(requireActivity(), requireActivity(), appContext.getResources().getString(R.string.THE_TWEET) + tweetMessage
                        + appContext.getResources().getString(R.string.CAN_NOT_SENT));
                return;
            } else {
                if (AppUtils.isNetworkAvailable(requireActivity())) {
                    AppUtils.showErrorDialog(requireActivity(), requireActivity().getApplicationContext(), status);
                    return;
                } else {
                    activity = requireActivity();
                    ctx = requireActivity().getApplicationContext();
                    msg = AppUtils.getNoNetworkMessage(appContext);
                }
            }
            AppUtils.showErrorDialog(activity, ctx, msg);
        }
    }

    /**
     * When external storage is mounted, Backup_download goes under its public Downloads folder,
     * marked "ext". Otherwise the internal public Downloads folder is used, marked "int". commit
     * writes before the restore continues.
     */
    @Override
    public void onExternalStorageChosen() {
        String storage = "";
        try {
            StorageUtils.refresh();
            if (StorageUtils.getState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                storage = StorageUtils.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            }
        } catch (StorageException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = requireActivity().getSharedPreferences(
                AppUtils.getPreferenceFileName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE).edit();
        if (!storage.equals("")) {
            editor.putString("downloadpath", storage + "/Backup_download");
            editor.putString("intextmemory", "ext");
        } else {
            File downloadDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            editor.putString("downloadpath", downloadDir.getAbsolutePath() + "/Backup_download");
            editor.putString("intextmemory", "int");
        }

        editor.commit();
        continueAfterAction();
    }

    /**
     * Runs after onCreateView, so the adapter already exists when the loader finishes. It loads
     * the account settings and decrypts the key, reads the arguments, shows dialog 1 and starts
     * LoadFilesTask.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = AppPrefs.get();
        username = prefs.getString("username", username);
        password = prefs.getString("password", password);
        serverName = prefs.getString("servername", serverName);
        encPassword = prefs.getString("encpassword", encPassword);
        syncEnabled = prefs.getString("syncEnabled", "");

        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils.decryptPassword(requireActivity().getApplicationContext(), encPassword);
        }

        thumbnailUrlBase = "https://" + serverName + "/sc/evs/getThumbnail";
        if (encPassword == null || encPassword.equals("")) {
            encPassword = "";
        }

        drivePath = getArguments().getString("drivepath");
        category = getArguments().getString("category");
        driveName = getArguments().getString("drivename");
        basePath = getArguments().getString("drivepath");

        isDualPane = getArguments().getBoolean("isDualPane");

        // drivePath is never null after this line. The folder name is the text after the last
        // slash: "/Photos/2020" gives "2020", and a path with no slash gives itself.
        drivePath = drivePath != null ? drivePath : "";
        if (drivePath != null) {
            this.folderName = drivePath.substring(drivePath.lastIndexOf("/") + 1);
        }
        this.folderName = folderName != null ? folderName : "";
        showDialogFragment(1);

        loadTask = new LoadFilesTask(ThumbnailFragment.this);
        loadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Uri[0]);

    }

    /**
     * The Facebook callback manager sees every activity result first, so results from the share
     * dialog reach facebookShareCallback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * The cast to FragmentActivity happens outside the try, so a non-FragmentActivity host throws
     * a plain ClassCastException. A missing listener interface throws one with a fixed message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = (FragmentActivity) activity;
        try {
            this.attachedActivity = activity;
            appContext = activity.getApplicationContext();
            fileActionListener = (FileActionListener) activity;
            shareListListener = (ShareListListener) activity;
            paneState = (PaneState) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemSelectedListener");
        }
    }

    /**
     * Runs after onAttach, so attachedActivity is set. It sets up the thumbnail cache and
     * HttpDiskCache, registers the download receiver, and initializes the Facebook SDK. It then
     * records whether link and video content can be shown in a share dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageCacheBuilder = new ImageCache.ImageCacheBuilder(
                requireActivity(), "smallthumb");
        thumbSize = getResources().getDimensionPixelSize(R.dimen.image_phone_gallery_thumbnail_size);
        thumbSpacing = getResources()
                .getDimensionPixelSize(R.dimen.image_phone_gallery_thumbnail_spacing);
        imageCacheBuilder.init(requireActivity(), .3f);

        thumbnailLoader = new HttpDiskCache(requireActivity(), thumbSize);
        thumbnailLoader.setLoadingImage(R.drawable.thumbnail_preview_icon);
        thumbnailLoader.addCache(requireActivity().getSupportFragmentManager(), imageCacheBuilder);
        AppUtils.registerReceiver(attachedActivity.getApplicationContext(),
                bottomBarReceiver,
                new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        FacebookSdk.sdkInitialize(requireActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<com.facebook.login.LoginResult>() {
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
        shareDialogHelper = new com.facebook.share.widget.ShareDialog(this);
        shareDialogHelper.registerCallback(callbackManager, facebookShareCallback);
        canShareContent = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class);
        canShareVideo = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareVideoContent.class);
    }

    /**
     * Re-reads the arguments, creates a fresh adapter with an empty list, looks up the views and
     * sets the first bottom-bar state. It then wires the click, long-click, pane and layout
     * listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewJustCreated = true;
        rootView = inflater.inflate(R.layout.viewthumbnails, null);
        drivePath = getArguments().getString("drivepath");
        category = getArguments().getString("category");
        isFromSharedByMe = getArguments().getBoolean("isfromSharedByme");
        isDualPane = getArguments().getBoolean("isDualPane");
        selectedFullPath = getArguments().getString("selectedFullPath");
        ArrayList<String> emptyList = new ArrayList<String>();
        adapter = new GalleryAdapter(this, drivePath,
                category, thumbnailLoader);
        adapter.setMode(UploadColumns.MODE_VIEW);
        adapter.setItems(emptyList);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        gridView = (GridView) rootView.findViewById(R.id.id_thumb_grid);
        hideButton = (ImageButton) rootView.findViewById(R.id.id_hide_fragment);
        bottomBar = (LinearLayout) rootView.findViewById(R.id.bottom_progress_bar);
        cancelButton = (ImageView) rootView.findViewById(R.id.id_download_cancel);
        dummyThumbnail = (ImageView) rootView.findViewById(R.id.dummythumbnail);
        dummyThumbnail.setVisibility(View.GONE);
        permissionDialog = new Dialog(hostActivity);

        if (!(AppUtils.isDownloadStopped(requireActivity().getApplicationContext()))) {
            ArrayList<String> urlsList = AppUtils.getDownloadUrls(requireActivity().getApplicationContext());
            if (urlsList != null && urlsList.size() > 0) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        gridView.setAdapter(adapter);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogFragment(22);

            }
        });
        hideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (paneState.togglePane()) {
                    hideButton.setImageResource(R.drawable.tap_btn_right_arrow);
                } else {
                    hideButton.setImageResource(R.drawable.tap_btn_left_arrow);

                }

            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Finds the checkbox tagged with the position as text inside the clicked cell.
                final CheckBox cb = (CheckBox) view.findViewWithTag(""
                        + position);

                String imageUrl = (String) gridView
                        .getItemAtPosition(position);

                if (imageUrl != null) {
                    imageUrl.substring(imageUrl.lastIndexOf("="), imageUrl.length());
                    // View mode opens the item. A shared-list item goes to ShareListListener
                    // first. Select mode toggles the position in checkedItems and invalidates the
                    // mode, so the count in the title updates.
                    if (adapter.getMode() == UploadColumns.MODE_VIEW.intValue()) {
                        cb.setVisibility(View.INVISIBLE);
                        if (category != null
                                && category.equalsIgnoreCase("sharelist")) {

                            try {
                                shareListListener.onSharelistItemClick(
                                        position,
                                        category,
                                        ((FileItem) FileListCache.getShareList().get(position)).name,
                                        basePath, driveName);
                                return;
                            } catch (Exception e) {
                                // falls through to opening the item
                            }
                        }
                        fileActionListener
                                .onItemOpen(position, category);

                    } else {
                        // Select mode
                        if (adapter.checkedItems.containsKey(position)) {

                            adapter.checkedItems.remove(Integer.valueOf(position));
                            cb.setChecked(false);
                        } else {
                            adapter.checkedItems.put(position, Boolean.TRUE);
                            cb.setVisibility(View.VISIBLE);
                            cb.setChecked(true);
                        }
                        if (actionMode != null) {
                            actionMode.invalidate();

                        }
                    }

                }

            }
        });

        // A long press while a mode is open is passed on as unhandled. Otherwise it starts
        // selection, which clears old checks, and checks the pressed item.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parentView,
                                           View childView, int position, long id) {

                if (actionMode != null) {
                    return false;
                }

                startSelection();
                final CheckBox cb = (CheckBox) childView.findViewWithTag(""
                        + position);
                String imageUrl = (String) gridView
                        .getItemAtPosition(position);
                if (imageUrl != null) {
                    adapter.checkedItems.put(position, Boolean.TRUE);

                    cb.setVisibility(View.VISIBLE);
                    cb.setChecked(true);
                    if (actionMode != null) {
                        actionMode.invalidate();

                    }
                }

                return true;
            }
        });

        if (isDualPane) {
            hideButton.setVisibility(View.VISIBLE);
        } else {
            hideButton.setVisibility(View.GONE);
        }

        // Runs on every layout pass but only acts while the adapter has 0 columns. Width 1080 with
        // thumbSize 200 and spacing 10 gives 1080/210 = 5 columns, and a height of 1080/5 - 10 =
        // 206.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (adapter.getColumns() == 0) {
                            final int w = gridView.getWidth();
                            int numThumbColumns = (int) Math.floor(w
                                    / (thumbSize + thumbSpacing));
                            if (numThumbColumns > 0) {
                                int thumbHeight = gridView.getWidth()
                                        / numThumbColumns - thumbSpacing;

                                adapter.setColumns(numThumbColumns);
                                adapter.setThumbHeight(thumbHeight);
                            }
                        }
                    }
                });

        return rootView;
    }

    /**
     * Unregisters the download receiver that onCreate registered on the application context.
     */
    @Override
    public void onDestroy() {
        try {
            AppUtils.unregisterReceiver(attachedActivity.getApplicationContext(),
                    bottomBarReceiver);
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinds the offline service connection that onResume binds.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requireActivity().unbindService(offlineConnection);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On denial, records per permission whether a rationale would show, persists that flag, and
     * may show a dialog pointing to app settings before returning. A grant, or a denial that shows
     * no dialog, falls through to FileActionModePermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SharedPreferences.Editor editor = appContext.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).edit();

        permissionDialog.setContentView(R.layout.permission_open_settings_dialog);
        TextView tvContent = (TextView) permissionDialog
                .findViewById(R.id.textView);
        if (grantResults.length <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

            if (PermissionUtils.shouldShowRequestPermissionRationale(attachedActivity, storagePermissions)) {
                // neverAskAgain takes the value for the last permission in the array, since each
                // pass of the loop overwrites it.
                for (String strPermission : permissions) {
                    neverAskAgain = shouldShowRequestPermissionRationale(strPermission);
                    if (neverAskAgain) {
                        showSettingsDialog = false;
                    }
                }
                editor.putBoolean("isNeverAskAgain", neverAskAgain);
                editor.commit();
                if (showSettingsDialog) {
                    if (permissionDialog.isShowing()) {
                        return;
                    }
                    for (String permission : permissions) {
                        tvContent.setText(R.string.permission_deny_storage_rationale);
                    }
                    Button okBtn = (Button) permissionDialog
                            .findViewById(R.id.button);
                    okBtn.setText(R.string.open_settings);
                    okBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            permissionDialog.dismiss();
                            AppUtils.openAppSettings(attachedActivity);

                        }
                    });
                    permissionDialog.show();
                    return;
                }
            } else {
                for (String strPermission : permissions) {
                    neverAskAgain = shouldShowRequestPermissionRationale(strPermission);
                    if (neverAskAgain) {
                        showSettingsDialog = false;
                    }
                }
                editor.putBoolean("isNeverAskAgain", neverAskAgain);
                editor.commit();
                if (showSettingsDialog) {
                    if (permissionDialog.isShowing()) {
                        return;
                    }
                    for (String permission : permissions) {
                        tvContent.setText(R.string.permission_deny_storage_rationale);

                    }
                    Button okBtn = (Button) permissionDialog
                            .findViewById(R.id.button);
                    okBtn.setText(R.string.open_settings);
                    okBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            permissionDialog.dismiss();
                            AppUtils.openAppSettings(attachedActivity);

                        }
                    });
                    permissionDialog.show();
                    return;
                }
            }
        }

        FileActionModePermissions.handlePermissionResult(this, requestCode, grantResults);

    }

    /**
     * Except on the first resume after the view is created, applies at most one of the removed,
     * unshared or on-device index lists recorded elsewhere to the grid. All three lists are then
     * cleared. The offline service is started if needed and bound on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        dummyThumbnail.setVisibility(View.GONE);
        if (!viewJustCreated) {
            ArrayList<Integer> removeIndexes = FileListCache.getRemovedIndexes();
            ArrayList<Integer> unShareIndexes = FileListCache.getUnsharedIndexes();
            ArrayList<Integer> onDeviceIndexes = FileListCache.getOnDeviceIndexes();
            if (removeIndexes.size() > 0 && adapter != null) {
                Collections.sort(removeIndexes);
                int removecountrepeat = 0;
                ArrayList<String> itemsinGrid = new ArrayList<String>();
                itemsinGrid = adapter.getItems();
                for (Integer index : removeIndexes) {
                    // The indexes are sorted ascending, and each earlier removal shifts later ones
                    // down by one. [5, 2] sorts to [2, 5], removes index 2, then removes index 5 -
                    // 1 = 4.
                    index -= removecountrepeat;

                    if (index < 0) {
                        continue;
                    }
                    itemsinGrid.remove(index.intValue());
                    removecountrepeat++;
                }
                adapter.setItems(itemsinGrid);
                adapter.notifyDataSetChanged();
                if (adapter.getCount() == 0) {
                    emptyView.setText(R.string.no_files);
                }
            } else if (unShareIndexes.size() > 0 && adapter != null) {
                Collections.sort(unShareIndexes);
                ArrayList<String> itemsinGrid = new ArrayList<String>();

                try {
                    int unSharecountrepeat = 0;
                    itemsinGrid = adapter.getItems();
                    for (Integer index : unShareIndexes) {
                        index -= unSharecountrepeat;
                        if (index < 0) {
                            continue;
                        }
                        itemsinGrid.remove(index.intValue());
                        unSharecountrepeat++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.setItems(itemsinGrid);
                adapter.notifyDataSetChanged();
                if (adapter.getCount() == 0) {
                    emptyView.setText(R.string.no_files);
                }
            } else if (onDeviceIndexes.size() > 0 && adapter != null) {
                Collections.sort(onDeviceIndexes);
                ArrayList<String> itemsinGrid = null;

                try {
                    itemsinGrid = new ArrayList<String>();
                    itemsinGrid = adapter.getItems();
                    int onDeviceCountrepeat = 0;
                    for (Integer index : onDeviceIndexes) {
                        index -= onDeviceCountrepeat;
                        if (index < 0) {
                            continue;
                        }
                        itemsinGrid.remove(index.intValue());
                        onDeviceCountrepeat++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.setItems(itemsinGrid);
                adapter.notifyDataSetChanged();
                if (adapter.getCount() == 0) {
                    emptyView.setText(R.string.no_files);
                }
            }
        }
        FileListCache.setRemovedIndexes(null);
        FileListCache.setUnsharedIndexes(null);
        FileListCache.setOnDeviceIndexes(null);
        Intent offlineServiceIntent = new Intent(requireActivity().getApplicationContext(),
                OfflineDownloadService.class);

        // The service is looked up by a class name string and started only when that check reports
        // it is not running. bindService follows either way.
        if (!AppUtils.isServiceRunning(requireActivity().getApplicationContext(),
                "com.dordero.android.idriveonline.offline.OfflineService")) {

            requireActivity().startService(offlineServiceIntent);
        }

        requireActivity().bindService(offlineServiceIntent,
                offlineConnection, Context.BIND_AUTO_CREATE);

        // Cleared at the end so later resumes apply index lists recorded while the fragment was
        // paused.
        viewJustCreated = false;

    }

    /**
     * togglePane returns true when the pane is now hidden, which shows the right-arrow icon.
     */
    public interface PaneState {
        boolean togglePane();
    }

    /**
     * The host refreshes lists after actions, learns when the grid empties, and opens an item by
     * position and category.
     */
    public interface FileActionListener {
        void onListEmpty();

        void refreshList(String path);

        void onItemOpen(Integer _position, String category);
    }

    public interface ShareListListener {
        void onSharelistItemClick(Integer _position, String category,
                                  String itemName, String basePath, String driveName);
    }

    /**
     * Loads the category's list in the background. Its post-execute step calls populateGrid on the
     * fragment passed in.
     */
    private class LoadFilesTask extends BackgroundTask<Uri, Void, Void> {

        private boolean loaded;
        private String result = "";
        private ThumbnailFragment fragment;

        private LoadFilesTask(ThumbnailFragment fragment) {
            this.fragment = fragment;
        }

        private void notifyFragment() {
            ThumbnailFragment target = fragment;
            if (target != null) {
                target.populateGrid();
            }

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Uri... params) {

            // Without internet, the result is the no-internet resource string, which populateGrid
            // compares against to choose its no-internet reaction.
            result = AppUtils.isInternetConnected(appContext) ? loadFileList()
                    : appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);

            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void voidParam) {
            // Once loading is done, populateGrid reads this task's result through getResult.
            loaded = true;
            notifyFragment();
        }

    }
}
