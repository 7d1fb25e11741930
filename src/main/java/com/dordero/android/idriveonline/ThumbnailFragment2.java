/*
 * Shows one category of remote files (search, shortcut, sharelist, offline, gallery or sync) as a
 * grid of thumbnails and runs the selection actions on it. When the activity is created, a
 * background ThumbnailLoadTask reads the category's rows through loadItemsFromCursor into the
 * matching FileListCache list. refreshGrid then turns each FileItem into a getThumbnail URL for
 * the ThumbnailAdapter, so adapter positions and cache-list indexes must stay in the same order. A
 * long press starts an ActionMode whose menu drives restore, delete, offline marking, saving
 * behind a storage-permission check, and sharing. Sharing records the chosen ShareMethod in
 * pendingShareType, fetches a link with ShareLinkTask (going through Twitter login first when
 * tweeting) and dispatches on that type in onShareTaskCompleted3.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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

import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import listeners.ActivityCallback;
import listeners.DialogHost;
import listeners.ShareListener;
import app.offline.OfflineStore;
import app.offline.SyncFileDao;
import app.twitter.TweetDialogFragment;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.upload.UtilityWorkManager;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.DeleteFilesTask;
import app.util.FileDatabase;
import app.util.FileEntry;
import app.util.FileInfoStore;
import app.util.FileItem;
import app.util.FileListCache;
import util.FileRecordStore;
import app.util.FileReferenceStore;
import app.util.FolderDetailsTask;
import app.util.HttpDiskCache;
import app.util.ImageCache;
import app.util.LinkClipboard;
import app.util.Md5Util;
import app.util.PushNotifier;
import app.util.RestoreFilesTask;
import app.util.ShareHelper;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.SyncFileInfoDao;
import util.TaskResultListener;
import app.util.ThumbnailAdapter;
import app.util.UploadColumns;
import app.util.UrlListener;
import websocket.Controller;

/* Displays the items of a category as a grid of thumbnails */

@SuppressLint("NewApi")
public class ThumbnailFragment2 extends Fragment implements ShareResultCallback, ShareListener, ShareTargetFragment.TargetListener, TwitterAuthTask.AuthUrlListener, TweetTask.TweetFinishedListener, TwitterAuthDialog.TwitterLoginListener, UrlListener, DialogHost {

    /**
     * Static reference set by newInstance. Each call replaces it with the newest fragment, and
     * newInstance returns this field, so it can return the previous instance if construction
     * throws.
     */
    private static ThumbnailFragment2 instance = null;

    /**
     * Application context captured in onAttach. The load task, the database helpers and the
     * preference lookups read through it. onAttach runs before onActivityCreated starts the load,
     * so it is set by the time loading needs it.
     */
    Context appContext;
    /**
     * Default preferences from AppPrefs, assigned in onActivityCreated. refreshGrid and
     * loadItemsFromCursor read server names and credentials from it, so it stays null until that
     * callback has run.
     */
    private SharedPreferences prefs = null;
    /**
     * Category key taken from the arguments. It is compared case-insensitively with search,
     * shortcut, sharelist, gallery and sync, and by prefix with offline and sharelist. It picks
     * the FileListCache list, the database query, the action-mode menu and the restore mode.
     */
    private String category = "";
    /**
     * Folder path from the "drivepath" argument, set to "" when it is missing. It is passed to the
     * sharelist, gallery and sync queries and to every ThumbnailAdapter this class creates.
     */
    private String drivePath = "";
    /**
     * Grid adapter. Its selected map is keyed by grid position, and those positions are used
     * directly as indexes into the category's FileListCache list. Any change to one ordering must
     * therefore be made to the other as well.
     */
    public ThumbnailAdapter adapter = null;
    /**
     * Load task started in onActivityCreated. refreshGrid reads its result string after
     * onPostExecute, so it must not be replaced while a load is running.
     */
    private ThumbnailLoadTask loadTask = null;
    /**
     * Both values come from the arguments in onActivityCreated, and driveRoot holds the same
     * "drivepath" value as drivePath. They are handed to the sharelist click callback, and
     * postOnWall uses driveRoot as the folder for its metadata lookups.
     */
    private String driveRoot = "", driveName = "";
    /**
     * Facebook CallbackManager created in onCreate. onActivityResult forwards every result to it,
     * which is how the share dialog and login callbacks get their outcome.
     */
    private com.facebook.CallbackManager facebookSession = null;
    private com.facebook.share.widget.ShareDialog facebookShareDialog = null;
    /**
     * Set in onCreate from ShareDialog.canShow for link and video content. shareImageEnabled
     * decides whether postOnWall opens the share dialog or tries a direct post.
     */
    private boolean shareImageEnabled, shareVideoEnabled;

    private String currentName = "";
    private String password = "", username = "";
    private String folderName = "", resultMessage = "";
    /**
     * Private key value from preferences. onActivityCreated passes it through
     * AppUtils.encryptPassword when it is non-empty, and refreshGrid URL-encodes the result into
     * each URL's pvtkey parameter.
     */
    private String encPassword = "";
    ImageCache.ImageCacheBuilder thumbCacheParams;
    /**
     * Pixel sizes read from dimension resources in onCreate. The grid's global layout listener
     * divides the grid width by their sum to get the column count, and the HttpDiskCache is sized
     * with thumbnailSize.
     */
    private int thumbnailSize, thumbnailSpacing;
    /**
     * thumbnailBaseUrl is first built in onActivityCreated from the main server. refreshGrid
     * rebuilds it for each item from that item's own server, so after a load it holds the last
     * item's value.
     */
    private String thumbnailBaseUrl = "", serverName = "";
    private String deleteResultMessage = "";
    private GridView gridView = null;
    private TextView emptyView = null;
    boolean isLoaded = false;
    boolean isThumbnailsVisible = true;
    /**
     * Non-null only while the selection ActionMode is active. startSelection sets it and
     * onDestroyActionMode clears it. The long-click handler returns early while it is set, so no
     * second mode starts.
     */
    public ActionMode actionMode = null;
    /**
     * viewCreated is set true in onCreateView and cleared at the end of onResume. Only a resume
     * that does not directly follow view creation applies the deletions recorded by the thumbnail
     * viewer. isFromSharedByMe comes from the "isfromSharedByme" argument and changes the
     * sharelist restore path.
     */
    private boolean isFromSharedByMe, viewCreated = false;
    private View rootView = null;

    /**
     * Result callback for Facebook sharing. onCreate registers it with the share dialog, and
     * postOnWall passes it to ShareApi.share. All three outcomes are ignored.
     */
    private com.facebook.FacebookCallback<com.facebook.share.Sharer.Result> facebookCallback = new com.facebook.FacebookCallback<com.facebook.share.Sharer.Result>() {
        @Override
        public void onSuccess(com.facebook.share.Sharer.Result shareResult) {}
        @Override
        public void onError(com.facebook.FacebookException error) {}
        @Override
        public void onCancel() {}
    };

    TaskResultListener resultListener = new TaskResultListener() {
        @Override
        public void onSuccess(String result, String[] values) {}
        @Override
        public void onFailure(String result, String[] values) {}
    };

    private DeleteFilesTask listTask = null;
    /**
     * Created in onCreateView. clearDialogs queues each offline download through it.
     */
    OfflineJobIntentService offlineJobService;
    private ImageButton hideFragmentButton = null;
    /**
     * Boxed flag read from the arguments (false when the key is absent) in both onActivityCreated
     * and onCreateView. The branches that test it auto-unbox it, so one of those callbacks must
     * run first.
     */
    private Boolean isDualPane = null;
    /**
     * Host activity cast in onAttach. showDialog, dismissSupportDialog and the broadcast receiver
     * use it, as does the handler when it builds a ShareLinkTask.
     */
    private androidx.fragment.app.FragmentActivity fragmentHost = null;
    private String syncEnabled = "";
    /**
     * These three listeners are all the host activity itself, cast in onAttach. A host that
     * implements only some of the interfaces fails there.
     */
    private ThumbnailActionListener callbacks = null;
    private ShareListListener shareListener = null;
    private ViewModeProvider viewModeProvider = null;
    /**
     * Restore task started by startCategoryTask for the current selection. It is public so other
     * code can read its state.
     */
    public RestoreFilesTask actionTask = null;
    /**
     * Download bar shown on phone layouts while AppUtils.getNewItems reports entries, and always
     * hidden on tablet layouts. It is updated in onCreateView, by refreshReceiver and when the
     * action mode ends.
     */
    public LinearLayout bottomProgressBar = null;
    private ImageView cancelButton = null;
    public ImageView dummyThumbnail = null;
    /**
     * Registry whose registerFile call must return true before clearDialogs queues a download for
     * an item.
     */
    public OfflineStore offlineManager = new OfflineStore();

    // For Runtime permission changes
    Activity activity = null;
    /**
     * Plain Dialog created in onCreateView. onRequestPermissionsResult fills it with the
     * open-settings layout when storage access keeps being refused.
     */
    private Dialog permissionDialog = null;
    /**
     * Mirrors a boolean kept in a separate permission preference file. onRequestPermissionsResult
     * stores the last value returned by shouldShowRequestPermissionRationale, and the save action
     * reads it back before requesting permission.
     */
    private boolean neverAskAgain = true;
    /**
     * Write and read external storage. The save action checks both before starting the permission
     * flow.
     */
    private String[] storagePermissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Set true by the save action only when the permissions are missing, no rationale is due and
     * the stored flag is false. A later permission result then shows the open-settings dialog
     * instead of passing the result on.
     */
    private boolean showPermissionRationale = false;
    // --------------------------------------------

    HttpDiskCache gridImageLoader;
    /**
     * ShareLinkTask of the share in progress. onShareTaskCompleted3 reads its result message,
     * link, item name, type, account id and parent path, so it must not be replaced before that
     * callback runs.
     */
    ShareLinkTask shareTask;
    TwitterAuthTask authTask;
    /**
     * Tweet task whose result onTweetFinished reads. tweetText keeps the posted text so the
     * "cannot be sent" message can quote it.
     */
    private TweetTask tweetTask;
    private String tweetText;
    /**
     * Share method chosen from the share dialog, held until the next choice. onShareTaskCompleted3
     * branches on it after the link fetch, so every path that calls fetchShareInfo sets it first.
     */
    ShareMethod pendingShareType;
    /**
     * Chooser result saved in onTargetChosen. Its component is where the NORMAL_SHARE branch of
     * onShareTaskCompleted3 sends the files.
     */
    Intent shareIntent;


    public ThumbnailFragment2() {}

    /**
     * Implemented by the host activity. onItemOpen opens a tapped item. refreshList and
     * onListEmpty are called in dual-pane mode after offline marking, restores and deletes.
     */
    public interface ThumbnailActionListener {

        void onListEmpty();
        void refreshList(String listType);
        void onItemOpen(Integer fileIndex, String category);
    }

    /**
     * Host callback used instead of onItemOpen when a sharelist item is tapped. It receives the
     * position, category, file name and the drive root and name from the arguments.
     */
    public interface ShareListListener {

        void onSharelistItemClick(Integer fileIndex, String category, String fileName, String driveRoot, String driveName);
    }

    /**
     * Host query used only to pick the hide button's arrow icon.
     */
    public interface ViewModeProvider {

        boolean isGridView();
    }


    /**
     * Posts an empty message 0 to handler after ShareLinkTask.taskCount milliseconds. onResult
     * calls it after a successful Twitter login so the pending share link is fetched.
     */
    public void scheduleRefresh() { // Schedule a delayed refresh

        handler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
    }

    /**
     * Created without a Looper, so it binds to the looper of the thread that builds the fragment.
     * It ignores the message content and always starts a ShareLinkTask with empty view and
     * password arguments, like fetchShareInfo("", "").
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) { // fetch the share info once the login is done

            ThumbnailFragment2.this.showDialog(11);
            ThumbnailFragment2.this.shareTask = new ShareLinkTask(fragmentHost, ThumbnailFragment2.this, false);
            ThumbnailFragment2.this.shareTask.executeOnExecutor(BackgroundTask.executor, new String[]{"", ""});
        }
    };

    /**
     * Registered in onCreate for the download work manager's action and unregistered in onDestroy.
     * On phone layouts it shows the bottom bar while new items are pending and hides it otherwise;
     * on tablets it always hides it. Any exception is printed and leaves the bar as it was.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() { //for refreshing the download progress bar

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                boolean isTablet = AppUtils.isTabletLayout(fragmentHost.getApplicationContext());

                if (!isTablet) {

                    ArrayList<String> newItems = AppUtils.getNewItems(fragmentHost.getApplicationContext());

                    if (newItems.size() > 0) {

                        bottomProgressBar.setVisibility(View.VISIBLE);
                    } else {

                        bottomProgressBar.setVisibility(View.GONE);
                    }
                } else {

                    bottomProgressBar.setVisibility(View.GONE);
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    };

    /**
     * True only when a current access token exists and lists publish_actions. postOnWall needs
     * this before posting without the dialog.
     */
    private boolean hasPublishPermission() {

        com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();

        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    } // hasPublishPermission

    /**
     * Twitter step of sharing. A stored "user_token" means the user is logged in, so the link is
     * fetched at once. Otherwise the activity is told to send the login result back to this class,
     * a progress dialog shows, and TwitterAuthTask fetches the auth URL, which arrives in
     * onAuthUrlReady.
     */
    void ensureLoggedIn() { // Ensure that the user is logged in

        SharedPreferences prefs = AppPrefs.getPreferences();

        if (prefs.contains("user_token")) {

            fetchShareInfo("", ""); // already logged in, continue with the pending share task
        } else { //Not Logged in

            ((ActivityCallback) requireActivity()).setLoginTarget(getClass().getName());    // Set user token acquire target

            showDialog(13);

            authTask = new TwitterAuthTask(requireActivity(), this);
            authTask.executeOnExecutor(BackgroundTask.executor, new String[0]);
        }
    } // ensureLoggedIn

    /**
     * Shows a progress dialog, then starts ShareLinkTask with the view setting and password as its
     * two parameters. The result comes back through onShareTaskCompleted3, which dispatches on
     * pendingShareType, so that field must already hold the wanted method.
     */
    private void fetchShareInfo(final String shareCanView, final String sharePassword) {

        // fetch share item info first

        showDialog(11);

        shareTask = new ShareLinkTask(requireActivity(), this, false);
        shareTask.executeOnExecutor(BackgroundTask.executor, new String[]{shareCanView, sharePassword});
    } // fetchShareInfo

    /**
     * Marks each selected item for offline use. Gallery items get kind "0" and sync items kind
     * "1"; shortcut and search items keep their own kind. Each branch reads the item at the
     * selected position from its category list and loads its stored metadata map and status
     * string. A download is queued only after registerFile succeeds.
     */
    private void clearDialogs() { // Marks the selected items for offline use

        String statString = "";
        int index;
        String capturedate = "";
        String driveName = "", kind = "";
        String uploadPath = "";
        String acctId = "";
        FileItem listItem = null;
        HashMap<String, String> map = new HashMap<>();

        Iterator<Integer> iterator = adapter.selected.keySet().iterator();

        while (iterator.hasNext()) {    // Iterate through all selected items

            index = iterator.next();

            // Shortcut items always get status "1", and their map comes from the download store
            // together with the item's kind.
            if (category.equalsIgnoreCase("shortcut")) {

                listItem = FileListCache.getSelectedItems().get(index);
                kind = listItem.kind;
                map = AppUtils.loadDownloadMapWithFlag(listItem.fileName, listItem.folderPath, requireActivity().getApplicationContext(), kind);

                statString = "1";
            } else if (category.equalsIgnoreCase("gallery")) {

                listItem = FileListCache.getPendingItems().get(index);
                map = AppUtils.getMapForType(listItem.fileName, listItem.folderPath, requireActivity().getApplicationContext(), "0");
                statString = AppUtils.loadStringValue(listItem.fileName, listItem.folderPath, requireActivity().getApplicationContext(), "0");
                kind = "0";
            } else if (category.equalsIgnoreCase("sync")) {
                listItem = FileListCache.getOfflineItems().get(index);
                map = AppUtils.getMapForType(listItem.fileName, listItem.folderPath, requireActivity().getApplicationContext(), "1");
                statString = AppUtils.loadStringValue(listItem.fileName, listItem.folderPath, requireActivity().getApplicationContext(), "1");
                kind = "1";
            } else if (category.equalsIgnoreCase("search")) {

                listItem = FileListCache.getTempItems().get(index);
                kind = listItem.kind;
                map = AppUtils.loadStringMap(listItem.fileName, listItem.folderPath, requireActivity().getApplicationContext());
                statString = AppUtils.loadStringValue(listItem.fileName, listItem.folderPath, requireActivity().getApplicationContext(), kind);
            }

            if (offlineManager.registerFile(requireActivity().getApplicationContext(), map, statString, kind)) {   // Add to registry first

                // Kind "1" items are queued with the sync flag and no device id. All others pass
                // false and the item's own device id.
                if (kind.equals("1")) {
                    offlineJobService.queueDownload(requireActivity().getApplicationContext(), listItem.folderPath, listItem.fileName, true, "");
                } else {
                    offlineJobService.queueDownload(requireActivity().getApplicationContext(), listItem.folderPath, listItem.fileName, false, listItem.deviceId);
                }
            }

            // The map supplies the last-modified date needed to build the preview URL for the
            // item.
            if (map != null) {
                capturedate = map.get("lastmodifieddate");
                driveName = listItem.fileName;
                uploadPath = listItem.folderPath;
                acctId = kind;
                buildPreviewUrl(driveName, uploadPath, capturedate, acctId);
            }
        }

        // Redraws the grid so the cells reflect the new offline state.
        adapter.notifyDataSetChanged();
    } // clearDialogs

    /**
     * Builds a getThumbnail URL for the given kind: "1" uses the sync account's server and
     * credentials, anything else uses the main account. The hasThumbnail argument is not read.
     */
    private String buildThumbnailUrl(String fileName, String uploadPath, String kind, String hasThumbnail, String version, String deviceId) { //build thumbnail url for gallery and sync operations

        SharedPreferences prefs = AppPrefs.getPreferences();
        String username, thumbUrl, password, serverName;

        if (kind.equalsIgnoreCase("1")) {

            serverName = prefs.getString("idrive_sync_server_address", "");
            username = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");
        } else {

            username = prefs.getString("username", "");
            password = prefs.getString("password", "");
            serverName = prefs.getString("servername", "");
        }

        thumbUrl = "https://" + serverName + "/sc/evs/getThumbnail";

        String itemPath = null;

        try {

            // With dedup off, the plain joined path is used for every kind. With dedup on, only
            // kind "1" gets the plain path here.
            if (!AppUtils.getDedupSetting(appContext).equalsIgnoreCase("yes")) {  // Dedup disabled


                // Joins without doubling the slash. For example, "/" and "a.jpg" give "/a.jpg",
                // and "/Photos" and "a.jpg" give "/Photos/a.jpg", which encodes to
                // %2FPhotos%2Fa.jpg.
                if (uploadPath.endsWith("/")) {
                    itemPath = uploadPath + fileName;
                } else {
                    itemPath = uploadPath + "/" + fileName;
                }

                itemPath = URLEncoder.encode(itemPath, "UTF-8");
            } else if (kind.equalsIgnoreCase("1")) {

                if (uploadPath.endsWith("/")) {
                    itemPath = uploadPath + fileName;

                } else {
                    itemPath = uploadPath + "/" + fileName;
                }

                itemPath = URLEncoder.encode(itemPath, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        username = URLEncoder.encode(username);
        password = URLEncoder.encode(password);

        String url;

        // Without a device id the URL carries the plain path. With one, the path is first reduced
        // by AppUtils.getPathSuffix and device_id is appended.
        if (deviceId == null || deviceId.isEmpty()) {

            url = new String(thumbUrl + "?uid=" + username + "&" + "pwd="
                    + password + "&" + "p=" + itemPath + "&thumbnail_type=" + "I" + "&version=" + version);
        } else {

            String urlPath = "";

            if (uploadPath.endsWith("/")) {
                urlPath = AppUtils.getPathSuffix(uploadPath + fileName);
            } else {
                urlPath = AppUtils.getPathSuffix(uploadPath + "/" + fileName);
            }

            try {

                urlPath = URLEncoder.encode(urlPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }

            url = new String(thumbUrl + "?uid=" + username + "&" + "pwd="
                    + password + "&" + "p=" + urlPath + "&thumbnail_type=" + "I" + "&version=" + version + "&device_id=" + deviceId);

        }



        return url;
    } // buildThumbnailUrl


    /**
     * Runs on the load task's background thread. It resets the category's cache list with a null
     * set, then queries that category's store for a thumbnail cursor. Only gallery and sync rows
     * are turned into FileItem entries, added in cursor order, and that order becomes the grid
     * order. It returns "SUCCESS" when the cursor had rows, even if a row threw. It returns
     * "ERROR" for a missing or empty cursor.
     */
    private String loadItemsFromCursor() { // Load thumbnail data from database cursor

        String result = "ERROR";
        String serverName = prefs.getString("servername", "");
        Cursor cursor = null;

        if (category != null && category.equalsIgnoreCase("search")) {

            FileListCache.setTempItems(null);
            cursor = new FileDatabase(appContext).getThumbnailCursor();
        } else if (category != null && category.equalsIgnoreCase("shortcut")) {

            FileListCache.setSelectedItems(null);
            cursor = new FileRecordStore(appContext).getThumbnailRows();
        } else if (category != null && category.equalsIgnoreCase("sharelist")) {    // for sharelist

            FileListCache.setUploadItems(null);
            cursor = new FileReferenceStore(appContext).queryThumbnailShares(drivePath);
        } else if (category != null && category.startsWith("offline")) {

            FileListCache.setDownloadItems(null);
            cursor = new SyncFileDao(appContext).getThumbnailFiles();
        } else if (category.equalsIgnoreCase("gallery")) { // for gallery

            FileListCache.setPendingItems(null);
            cursor = new FileInfoStore(activity.getApplicationContext()).queryCapturedThumbnails(this.drivePath);
        } else if (category.equalsIgnoreCase("sync")) {

            FileListCache.setOfflineItems(null);
            cursor = new SyncFileInfoDao(activity.getApplicationContext()).queryThumbnailsByCaptureDate(this.drivePath);
        }

        Vector<String> files = new Vector<String>();

        // A null or empty cursor skips the row loop, so the result stays "ERROR" and refreshGrid
        // takes its failure branch.
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();

            try {

                do {    // traverse cursor for all fields

                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    String lastModifiedDate = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                    String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
                    String captureDate = cursor.getString(cursor.getColumnIndex("capturedate"));
                    // The checksum is an MD5 over the untrimmed folder, the name and the date, so
                    // a trailing slash in referencefolder changes it.
                    String checkSum = Md5Util.md5(referenceFolder + fileName + lastModifiedDate);   // generate MD5 checksum

                    // Drops a trailing slash except on the root. For example, "/Photos/" becomes
                    // "/Photos", while "/" is left unchanged.
                    if (referenceFolder.endsWith("/")) {    // If ends with /

                        if (referenceFolder.length() > 1) { // As long as it is not the root folder

                            referenceFolder = referenceFolder.substring(0, referenceFolder.lastIndexOf("/"));
                        }
                    }

                    if (category.equalsIgnoreCase("gallery")) {

                        if (fileName != null) {

                            files.add(fileName);
                        } else {
                            // In a do-while loop, continue jumps to the moveToNext() condition, so
                            // a row with no file name is skipped without adding an item.
                            continue;
                        }

                        ArrayList<FileItem> items = FileListCache.getPendingItems();
                        String acctId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        // Gallery items carry kind "0" and the server-side device id from the row.
                        // Sync items below carry kind "1" and an empty device id.
                        FileItem item = new FileItem(fileName, referenceFolder, checkSum, "0", captureDate, acctId);

                        items.add(item);    // Add local item for rendering thumbnail images
                    } else if (category.equalsIgnoreCase("sync")) {

                        if (fileName != null) {

                            files.add(fileName);
                        } else {
                            continue;
                        }

                        ArrayList<FileItem> items = FileListCache.getOfflineItems();
                        FileItem item = new FileItem(fileName, referenceFolder, checkSum, "1", captureDate, "");

                        items.add(item); // Add local item for rendering thumbnail images

                    }

                } while (cursor.moveToNext());

            } catch (Exception e) {

                e.printStackTrace();
            } finally {

                // The finally block closes the cursor whether the loop finishes or throws.
                cursor.close();
            }

            result = "SUCCESS";
        } else {

            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    } // loadItemsFromCursor

    /**
     * Factory that attaches the arguments. Later callbacks read drivepath, category, drivename,
     * isDualPane and isfromSharedByme from them. Exceptions are printed, and the static field is
     * returned either way.
     */
    public static ThumbnailFragment2 newInstance(Bundle extras) { // Instantiate the class and return the instance

        try {

            instance = new ThumbnailFragment2();
            instance.setArguments(extras);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return instance;
    } // newInstance

    /**
     * Called on the main thread from the load task's onPostExecute. It dismisses the progress
     * dialog and stops if the activity is finishing. On "SUCCESS" it builds one map per cached
     * item, holding "url" and "capturedate", in list order, so adapter positions match list
     * indexes. Other results go through the error chain below.
     */
    private void refreshGrid() {    // Refresh the grid

        dismissDialog();
        resultMessage = loadTask.getResult();

        if (activity.isFinishing()) {
            return;
        }

        if (resultMessage.equalsIgnoreCase("SUCCESS")) {

            ArrayList<FileItem> list = null;

            if (category.startsWith("offline")) {
                list = FileListCache.getDownloadItems();
            } else if (category.equalsIgnoreCase("shortcut")) {
                list = FileListCache.getSelectedItems();
            } else if (category.equalsIgnoreCase("search")) {
                list = FileListCache.getTempItems();
            } else if (category.equalsIgnoreCase("sharelist")) {
                list = FileListCache.getUploadItems();
            } else if (category.equalsIgnoreCase("gallery")) {
                list = FileListCache.getPendingItems();
            } else if (category.equalsIgnoreCase("sync")) {
                list = FileListCache.getOfflineItems();
            }

            // An empty or unknown list leaves the adapter untouched and shows the no-files text.
            if (list != null && list.size() > 0) {

                emptyView.setText("");
                ArrayList<HashMap<String, String>> adapterItems = new ArrayList<>();
                String url = "";

                for (int i = 0; i < list.size(); i++) {

                    FileItem item = list.get(i);

                    try {

                        String password = "", username = "", currentServerName = "";

                        // Items of kind "1" use the sync account's credentials and server. All
                        // others use the main account.
                        if (item.kind.equals("1")) {

                            username = prefs.getString("idrivesync_username", "");
                            password = prefs.getString("idrivesync_password", "");
                            currentServerName = prefs.getString("idrive_sync_server_address", "");
                        } else {

                            username = prefs.getString("username", "");
                            password = prefs.getString("password", "");
                            currentServerName = prefs.getString("servername", "");
                        }

                        username = URLEncoder.encode(username, "UTF-8");

                        password = URLEncoder.encode(password, "UTF-8");

                        String encPassword = URLEncoder.encode(this.encPassword, "UTF-8");

                        thumbnailBaseUrl = "https://" + currentServerName + "/sc/evs/getThumbnail";

                        // Example: folder "/Photos" and name "a.jpg" give "/Photos/a.jpg".
                        // indexOf("a.jpg") is 8, so parent becomes "/Photos". For "/a.jpg" the
                        // substring is empty and parent becomes "/".
                        String itemPath = item.folderPath.endsWith("/") ? item.folderPath + item.fileName : item.folderPath + "/" + item.fileName;

                        String parent = "";

                        if (!itemPath.equals("/")) {
                            parent = itemPath.substring(0, itemPath.indexOf(item.fileName) - 1);
                        }

                        if (parent.equals("")) {
                            parent = "/";
                        }

                        // The version comes from a per-file lookup keyed by name and parent, using
                        // the sync store for kind "1".
                        String version = "";

                        if (item.kind.equals("1")) {

                            version = AppUtils.lookupValue(requireActivity(), item.fileName, parent, true);
                        } else {

                            version = AppUtils.lookupValue(requireActivity(), item.fileName, parent, false);
                        }

                        String extension = item.fileName;
                        extension = extension.substring(extension.lastIndexOf(".") + 1);

                        String deDupEnabled = prefs.getString("dedup", "no");

                        // When dedup is on and the item is not a sync item, the path is reduced by
                        // AppUtils.getPathSuffix and the item's device_id is appended. Every other
                        // case sends the full encoded path.
                        if (deDupEnabled.equalsIgnoreCase("yes") && !item.kind.equals("1")) { // sync items use the plain path

                            String urlPath = "";

                            if (item.folderPath.endsWith("/")) {
                                urlPath = URLEncoder.encode(AppUtils.getPathSuffix(item.folderPath + item.fileName), "UTF-8");
                            } else {
                                urlPath = URLEncoder.encode(AppUtils.getPathSuffix(item.folderPath + "/" + item.fileName), "UTF-8");
                            }


                            url = new String(thumbnailBaseUrl + "?uid=" + username + "&" + "pwd="
                                    + password + "&" + "p=" + urlPath + "&thumbnail_type=" + "I" + "&version=" + version + "&pvtkey=" + encPassword + "&device_id=" + item.deviceId);
                        } else {

                            String urlPath = item.folderPath.endsWith("/") ? item.folderPath + item.fileName : item.folderPath + "/" + item.fileName;
                            urlPath = URLEncoder.encode(urlPath, "UTF-8");
                            url = new String(thumbnailBaseUrl + "?uid=" + username + "&" + "pwd="
                                    + password + "&" + "p=" + urlPath + "&thumbnail_type=" + "I" + "&version=" + version + "&pvtkey=" + encPassword);
                        }

                    } catch (Exception e) {
                        // the previous url is kept
                    }

                    // Each map is added even when URL building threw, keeping adapter positions
                    // aligned with list indexes. For the first item, the fallback url is the empty
                    // string.
                    HashMap<String, String> map = new HashMap<>();

                    map.put("url", url);
                    map.put("capturedate", item.captureDate);
                    adapterItems.add(map);

                }

                // The adapter is normally created in onCreateView. This covers a load that
                // finishes without one.
                if (adapter == null) {  // create a new adapter if required

                    adapter = new ThumbnailAdapter(ThumbnailFragment2.this, drivePath, category, gridImageLoader);
                }

                adapter.setItems(adapterItems);
                adapter.notifyDataSetChanged();
            } else {
                emptyView.setText(R.string.no_files);
            }

        } else {

            // Credential and account-state errors call AppUtils.deleteAllData before the message.
            // An invalid server address is ignored without a message.
            if (resultMessage.equalsIgnoreCase("invalid username or password") || resultMessage.equalsIgnoreCase("INVALID PASSWORD")) {

                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onTaskCompleted() :: " + resultMessage);
                AppUtils.deleteAllData(requireActivity().getApplicationContext()); //Delete user configuration
                Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
            } else if (resultMessage.contains("INVALID SERVER ADDRESS")) {

                // no message for an invalid server address
            } else if (resultMessage.contains("ACCOUNT NOT YET CONFIGURED")) {

                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onTaskCompleted() 1:: " + resultMessage);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (resultMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onTaskCompleted() 2:: " + resultMessage);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (resultMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {

                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onTaskCompleted() 3:: " + resultMessage);
                AppUtils.deleteAllData(requireActivity().getApplicationContext()); //Delete user configuration

                Toast.makeText(requireActivity().getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
            } else if (resultMessage != null && resultMessage.contains("ACCOUNT IS BLOCKED")) {

                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onTaskCompleted() 4:: " + resultMessage);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                Toast.makeText(requireActivity().getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
            } else if (resultMessage != null && resultMessage.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))) {

                // With no internet, dual pane replaces the detail pane with BrandingFragment (only
                // when that pane holds a fragment), and single pane finishes the activity.
                if (isDualPane) {

                    if (requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
                        BrandingFragment branding = new BrandingFragment();
                        androidx.fragment.app.FragmentTransaction trancation = requireActivity().getSupportFragmentManager().beginTransaction();

                        trancation.replace(R.id.id_detailfragment, branding);
                        trancation.commit();
                    }
                } else {

                    requireActivity().finish();
                }

                int resId = R.string.NO_INTERNET_CONNECTION;

                Toast.makeText(requireActivity().getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
            } else {

                // Every other failure lands here, including "ERROR" from an empty or missing
                // cursor. It is handled like the no-internet case but with the no-files toast.
                if (isDualPane) {

                    if (requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {

                        BrandingFragment branding = new BrandingFragment();
                        androidx.fragment.app.FragmentTransaction trancation = requireActivity().getSupportFragmentManager().beginTransaction();

                        trancation.replace(R.id.id_detailfragment, branding);
                        trancation.commit();

                    }
                } else {

                    requireActivity().finish();
                }

                int resId = R.string.NO_FILES_TO_DISPLAY;
                Toast.makeText(requireActivity().getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
            }
        }
    } // refreshGrid

    /**
     * Runs once the download path is settled. A sharelist that was not shared by the user shows
     * dialog code 32 instead of restoring at once. Every other case starts the restore task.
     */
    private void afterActionComplete() {    // Callback to be called after an action is completed

        String type = category;

        if (type.startsWith("sharelist") && !isFromSharedByMe) {

            showDialog(32);
        } else {

            startCategoryTask();
        }
    } // afterActionComplete

    /**
     * Needs a network and a non-empty selection. It checks the stored download path: if a path is
     * set but external storage is not mounted, the path is cleared (putString with null removes
     * the key), so the next restore sees it unset. It then restores and ends the action mode.
     */
    public void restoreSelected(ActionMode mode) {

        if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {

            if (adapter.selected.keySet().size() > 0) {

                SharedPreferences sharedPreferences = requireActivity().getSharedPreferences(AppUtils.getPrefsName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE);
                String path = sharedPreferences.getString("downloadpath", null);

                if (path == null) {	// download path not set

                    String extdir = "";

                    try {
                        storage.StorageUtils.refreshStorage();

                        String extstorage = storage.StorageUtils.getMediaState(); // gets external storage state

                        if (extstorage.equalsIgnoreCase("mounted")) {
                            extdir = storage.StorageUtils.getExternalDir().getAbsolutePath();
                        }
                    } catch (storage.StorageException e) { // exception handling

                        e.printStackTrace();
                    }

                    extdir.equals("");

                } else { // download path is set

                    String extPath = "";
                    try {
                        storage.StorageUtils.refreshStorage();

                        String extstorage = storage.StorageUtils.getMediaState();// gets external storage state
                        if (extstorage.equalsIgnoreCase("mounted")) {
                            extPath = storage.StorageUtils.getExternalDir().getAbsolutePath();
                        }
                    } catch (storage.StorageException e) { // exception handling
                        e.printStackTrace();
                    }

                    if (extPath.equals("")) {// external storage not mounted

                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString("downloadpath", null);
                        editor.commit();
                    }

                }

                afterActionComplete();
                mode.finish();

            } else {

                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
            }

        } else {

            Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
        }
    } // restoreSelected

    /**
     * Empties the selection and invalidates the mode so onPrepareActionMode resets the title.
     */
    public void clearSelection(ActionMode mode) {

        adapter.selected.clear();
        adapter.notifyDataSetChanged();

        if (mode != null) {
            mode.invalidate();
        }

    }// clearSelection

    /**
     * Switches the adapter to selection mode with an empty selection, then starts the ActionMode
     * and keeps it in actionMode.
     */
    public void startSelection() {

        adapter.setMode(UploadColumns.MODE_SELECTION);
        adapter.selected.clear();
        adapter.notifyDataSetChanged();
        actionMode = requireActivity().startActionMode(actionModeCallback);
    } // startSelection


    /**
     * Marks every position from 0 to getCount()-1; for example, 4 cells give keys 0, 1, 2 and 3.
     * Invalidating the mode updates the count in the title.
     */
    public void selectAll(ActionMode mode) {

        for (int i = 0; i < adapter.getCount(); i++) {

            adapter.selected.put(i, Boolean.TRUE);
        }

        adapter.notifyDataSetChanged();

        if (mode != null) {

            mode.invalidate();
        }

    } // selectAll

    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        String configType = "";

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {

                case R.id.id_selectall:
                    selectAll(mode);
                    return true;

                case R.id.id_menu_deselect_all:
                    clearSelection(mode);
                    return true;

                case R.id.id_share:
                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        shareSelected(mode);
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                    }

                    return true;

                // Save action. It reads the stored flag, and with a selection it raises
                // showPermissionRationale only when access is missing, no rationale is due and the
                // flag is false. PhotoActionModePermissions then requests permission or proceeds.
                case R.id.id_save:

                    SharedPreferences prefs = appContext.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);

                    neverAskAgain = prefs.getBoolean("isNeverAskAgain", neverAskAgain);

                    if (adapter.selected.keySet().size() > 0) {

                        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, storagePermissions) && !permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions) && !neverAskAgain) { // Permission never denied

                            showPermissionRationale = true;
                        }

                        PhotoActionModePermissions.requestActionMode(ThumbnailFragment2.this, mode);
                    } else {

                        AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
                    }

                    return true;

                // Delete action. It needs a network and a selection, shows dialog code 0 and ends
                // the mode. The deletion result is handled in onSharedItems.
                case R.id.id_delete:

                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {

                        HashMap<Integer, Boolean> selected = adapter.selected;

                        if (selected != null && selected.size() > 0) {
                            ThumbnailFragment2.this.showDialog(0);
                            mode.finish();
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE));
                        }

                    } else {

                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                    }

                    return true;

                // Offline action. onDestroyActionMode does not clear adapter.selected, so
                // clearDialogs still reads the selection after mode.finish(). Dual pane then
                // refreshes the host list.
                case R.id.id_offline:

                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {

                        if (adapter.selected.keySet().size() > 0) {
                            mode.finish();
                            ThumbnailFragment2.this.clearDialogs();

                            if (isDualPane) {

                                ThumbnailFragment2.this.callbacks.refreshList("");
                            }
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_OFFLINE));
                        }

                    } else {

                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                    }

                    return true;
            }
            return false;

        } // onActionItemClicked


        // Chooses the menu. Sharelist has its own menu. A private configuration, or the shortcut
        // or plain offline category, gets the private menu. Everything else gets the standard
        // thumbnail menu.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.setTitle(R.string.MESG_SELECT_ITEM);

            SharedPreferences prefs = AppPrefs.getPreferences();
            configType = prefs.getString("configtype", "");

            MenuInflater inflater = requireActivity().getMenuInflater();

            if (category.equalsIgnoreCase("sharelist")) { // Share list

                inflater.inflate(R.menu.sharelist_edit_actionmode, menu);
            } else if (configType.equalsIgnoreCase("private") || category.equalsIgnoreCase("shortcut") || category.equalsIgnoreCase("offline")) { // Check for Private account

                inflater.inflate(R.menu.thumb_edit_actionmode_private_enc, menu);
            } else {

                inflater.inflate(R.menu.thumb_edit_actionmode, menu);
            }

            return true;
        } // onCreateActionMode


        // Returns the grid to normal mode, clears actionMode and recomputes the download bar the
        // same way refreshReceiver does. The selection map is left intact.
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            rootView.setSelected(false);
            actionMode = null;
            adapter.setMode(UploadColumns.MODE_NORMAL);
            adapter.notifyDataSetChanged();

            boolean isTablet = AppUtils.isTabletLayout(requireActivity().getApplicationContext());

            if (!isTablet) {

                ArrayList<String> newItems = AppUtils.getNewItems(requireActivity().getApplicationContext());

                if (newItems != null && newItems.size() > 0) {

                    bottomProgressBar.setVisibility(View.VISIBLE);
                } else {

                    bottomProgressBar.setVisibility(View.GONE);
                }
            } else {

                bottomProgressBar.setVisibility(View.GONE);
            }
        } // onDestroyActionMode


        // Runs on each invalidate. The title shows the count, for example "3 selected", or the
        // prompt when nothing is chosen.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            if (adapter.selected.size() == 0) {

                mode.setTitle(R.string.MESG_SELECT_ITEM);
            } else {

                mode.setTitle(adapter.selected.size() + " " + getResources().getString(R.string.selected));
            }

            // hide the offline option in the offline tab

            MenuItem offlineMenuItem = menu.findItem(R.id.id_offline);

            // Hides the offline action for every category that starts with "offline", since those
            // items already are offline.
            if (category.startsWith("offline")) {

                offlineMenuItem.setVisible(false);
            }

            return true;

        } // onPrepareActionMode

    }; // actionModeCallback

    /**
     * Rebuilds FileListCache history entries from the selection. Each entry has the full path,
     * type "file", the name, a lookup value and the item's kind and device id. Only search,
     * gallery, sync and shortcut lists are read. The single and multiple branches differ only in
     * that the multiple branch presets NORMAL_SHARE. Both then show the share dialog and end the
     * mode.
     */
    void shareSelected(ActionMode mode) {

        if (adapter.selected.size() > 0) {

            Set<Integer> keys = adapter.selected.keySet();
            Iterator<Integer> iterator = keys.iterator();
            String driveName = "";
            String driveRoot = "";
            String thumbnail = "";
            int index;
            FileEntry historyItem = null;

            ArrayList<FileItem> items = new ArrayList<FileItem>();

            if (category.equalsIgnoreCase("search")) {
                items = FileListCache.getTempItems();
            } else if (category.equalsIgnoreCase("gallery")) {
                items = FileListCache.getPendingItems();
            } else if (category.equalsIgnoreCase("sync")) {
                items = FileListCache.getOfflineItems();
            } else if (category.equalsIgnoreCase("shortcut")) {
                items = FileListCache.getSelectedItems();
            }


            if (adapter.selected.size() == 1) { //Single file

                FileListCache.setHistoryItems(null);

                while (iterator.hasNext()) {

                    index = iterator.next();

                    FileItem listItem = items.get(index);
                    driveName = listItem.fileName;
                    driveRoot = listItem.folderPath;

                    // Example: root "/Photos" and name "a.jpg" give "/Photos/a.jpg", and root "/"
                    // gives "/a.jpg".
                    String shareFolder = driveRoot + "/" + driveName;

                    if (driveRoot.endsWith("/")) {
                        shareFolder = driveRoot + driveName;
                    }

                    if (listItem.kind.equals("1")) {
                        thumbnail = AppUtils.lookupValue(requireActivity(), driveName, driveRoot, true);
                    } else {
                        thumbnail = AppUtils.lookupValue(requireActivity(), driveName, driveRoot, false);
                    }

                    // The thumbnail value is the same per-file lookup that refreshGrid uses as the
                    // version, read from the sync store for kind "1".
                    historyItem = new FileEntry(shareFolder, "file", driveName, "Y", thumbnail, listItem.kind, listItem.deviceId);
                    FileListCache.getHistoryItems().add(historyItem);
                }

                showShareDialog();
            } else { //Multiple files

                pendingShareType = ShareMethod.NORMAL_SHARE;

                FileListCache.setHistoryItems(null);

                while (iterator.hasNext()) {

                    index = iterator.next();

                    FileItem listItem = items.get(index);
                    driveName = listItem.fileName;
                    driveRoot = listItem.folderPath;

                    String shareFolder = driveRoot + "/" + driveName;

                    if (driveRoot.endsWith("/")) {
                        shareFolder = driveRoot + driveName;
                    }

                    if (listItem.kind.equals("1")) {
                        thumbnail = AppUtils.lookupValue(requireActivity(), driveName, driveRoot, true);
                    } else {
                        thumbnail = AppUtils.lookupValue(requireActivity(), driveName, driveRoot, false);
                    }

                    historyItem = new FileEntry(shareFolder, "file", driveName, "Y", thumbnail, listItem.kind, listItem.deviceId);
                    FileListCache.getHistoryItems().add(historyItem);
                }

                showShareDialog();
            }

            mode.finish();

        } else {

            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
        }
    } // shareSelected

    /**
     * Shows dialog code 18, then starts RestoreFilesTask on the selected positions with a mode
     * number chosen by category. Only sharelist passes true along with isFromSharedByMe. The
     * result arrives in onUrlReceived.
     */
    public void startCategoryTask() { //Start restoring the selected files

        showDialog(18);

        Set<Integer> keys = adapter.selected.keySet();

        if (category.equalsIgnoreCase("search")) { //Restore searchlist files

            actionTask = new RestoreFilesTask(requireActivity(), this, keys, 1, 3, false, false);
            actionTask.execute(new String[]{});
        } else if (category.equalsIgnoreCase("shortcut")) { //Restore shortcut files


            actionTask = new RestoreFilesTask(requireActivity(), this, keys, 2, 3, false, false);
            actionTask.execute(new String[]{});
        } else if (category.startsWith("offline")) { //Restore offline files


            actionTask = new RestoreFilesTask(requireActivity(), this, keys, 4, 3, false, false);
            actionTask.execute(new String[]{});
        } else if (category.startsWith("sharelist")) {

            actionTask = new RestoreFilesTask(requireActivity(), this, keys, 5, 3, true, isFromSharedByMe);
            actionTask.execute(new String[]{});
        } else if (category.equalsIgnoreCase("gallery")) {

            actionTask = new RestoreFilesTask(requireActivity(), this, keys, 3, 3, false, false);
            actionTask.execute(new String[]{});
        } else if (category.equalsIgnoreCase("sync")) {

            actionTask = new RestoreFilesTask(requireActivity(), this, keys, 6, 3, false, false);
            actionTask.execute(new String[]{});
        }


    } // startCategoryTask

    /**
     * Opens the share-target chooser in mail mode with text MIME type, passing the view setting
     * and password on so onTargetChosen can hand them to fetchShareInfo.
     */
    public void showEmailShare(String canView, String sharePassword) {    // Show a dialog for sharing the files by email

        Bundle extras = new Bundle();

        extras.putString("mimetype", "text/*");
        extras.putString("mail", "yes");
        extras.putString("share", "yes");
        extras.putString("sharecanview", canView);
        extras.putString("sharepassword", sharePassword);
        showEmailDialog(extras);
    } // showEmailShare


    /**
     * Replaces any fragment tagged "dialog" in the parent fragment manager. The chooser gets this
     * fragment as its target with request code 4000, so its choice reaches onTargetChosen.
     */
    void showEmailDialog(Bundle extras) {  // Show the share target chooser

        androidx.fragment.app.FragmentTransaction trancation = ThumbnailFragment2.this.getFragmentManager().beginTransaction();
        Fragment prev = ThumbnailFragment2.this.getFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            trancation.remove(prev);
        }

        ShareTargetFragment dfragment = new ShareTargetFragment();

        dfragment.setArguments(extras);
        dfragment.setTargetFragment(this, 4000);
        dfragment.show(trancation, "dialog");
    } // showEmailDialog

    /**
     * Builds Facebook link content for the shared link. One history entry gives a title from the
     * file name. Its metadata map is tried in three stores in turn, and without a map the item
     * counts as a non-device item with no thumbnail flag. Several entries give a title that counts
     * folders and files and uses the fixed folder image.
     */
    void postOnWall(String currentName, String fileType, String fileItem, String permanentWebLink, String kind, String devId) { //Facebook post on wall

        String shareItem = "";
        String shareDescription = getResources().getString(R.string.via_idrive);
        String smallThumbnail = "https://assets.example/mailer/images/folder.png";

        String version = "";
        String hasThumbnail = null;

        String lastModifiedDate = "";

        com.facebook.share.model.ShareContent.Builder builder;
        String isDevice;

        com.facebook.Profile currentProfile = com.facebook.Profile.getCurrentProfile();

        if (FileListCache.getHistoryItems().size() <= 1) { // Single file

            HashMap<String, String> map;
            map = AppUtils.getMapForType(fileItem, driveRoot, requireActivity().getApplicationContext(), kind);

            if (map == null) {
                map = AppUtils.loadStringMap(fileItem, driveRoot, requireActivity().getApplicationContext());
            }

            if (map == null) {
                map = AppUtils.loadDownloadMapWithFlag(fileItem, driveRoot, requireActivity().getApplicationContext(), kind);
            }

            if (map != null) {

                lastModifiedDate = map.get("lastmodifieddate");
                isDevice = map.get("isdevice");
                hasThumbnail = map.get("hasthumbnail");
                version = map.get("version");

                if (isDevice == null) {
                    isDevice = "0";
                }
            } else {
                hasThumbnail = null;
                isDevice = "0";
            }

            // A device item ("isdevice" is "1") is titled with its nickname from DeviceList when
            // one matches.
            if (isDevice.equals("1")) {
                fileItem = AppUtils.findNicknameOrName(fileItem, DeviceList.getDevices(requireActivity().getApplicationContext()));
            }

            // Without a stored flag, image and video files count as having a thumbnail and other
            // files do not.
            if (hasThumbnail == null) {
                if (AppUtils.isImageFile(fileItem) || AppUtils.isVideoFile(fileItem)) {
                    hasThumbnail = "y";
                } else {
                    hasThumbnail = "n";
                }
            }

            // Files, with or without a thumbnail, get a type icon chosen by extension; for
            // example, "a.jpg" asks for the "jpg" icon. Only folders use the fixed folder image.
            if (hasThumbnail.equalsIgnoreCase("y")) {

                String urlToShare = AppUtils.getFileIconUrl(fileItem.substring(fileItem.lastIndexOf(".") + 1));
                builder = new com.facebook.share.model.ShareLinkContent.Builder()
                        .setContentTitle(fileItem)
                        .setContentDescription(shareDescription)
                        .setImageUrl(Uri.parse(urlToShare));
            } else if (!fileType.equalsIgnoreCase("Folder")) {

                String urlToShare = AppUtils.getFileIconUrl(fileItem.substring(fileItem.lastIndexOf(".") + 1));
                builder = new com.facebook.share.model.ShareLinkContent.Builder()
                        .setContentTitle(fileItem)
                        .setContentDescription(shareDescription)
                        .setImageUrl(Uri.parse(urlToShare));
            } else {

                builder = new com.facebook.share.model.ShareLinkContent.Builder()
                        .setContentTitle(fileItem)
                        .setContentDescription(shareDescription)
                        .setImageUrl(Uri.parse(smallThumbnail));
            }
        } else { // Multiple files

            int folderCount = 0;
            int fileCount = 0;

            Iterator<FileEntry> iterator = FileListCache.getHistoryItems().iterator();
            FileEntry item = null;

            while (iterator.hasNext()) {

                item = iterator.next();

                if (item.type.equalsIgnoreCase("folder")) {

                    folderCount++;
                } else {
                    fileCount++;
                }
            }

            // Example: 2 folders and 3 files give the count 2 with the folders text, followed by
            // ", 3" with the files text. 0 folders and 1 file give just 1 with the files text.
            if (folderCount > 0) {
                shareItem = folderCount + getResources().getString(R.string.folders_new);
            }

            if (fileCount <= 1 && fileCount != 0) {

                if (folderCount != 0) {

                    shareItem += ", " + fileCount + getResources().getString(R.string.files);
                } else {
                    shareItem += fileCount + getResources().getString(R.string.files);
                }


            } else if (fileCount > 1) {

                if (folderCount != 0) {

                    shareItem += ", " + fileCount + getResources().getString(R.string.files);
                } else {
                    shareItem += fileCount + getResources().getString(R.string.files);
                }
            }

            builder = new com.facebook.share.model.ShareLinkContent.Builder()
                    .setContentTitle(shareItem)
                    .setContentDescription(shareDescription)
                    .setImageUrl(Uri.parse(smallThumbnail));
        }

        // The builder is declared as the base type, so it is cast back to reach setContentUrl
        // before build.
        com.facebook.share.model.ShareLinkContent content = ((com.facebook.share.model.ShareLinkContent.Builder) builder.setContentUrl(Uri.parse(permanentWebLink))).build();

        // Opens the share dialog when the link content can be shown that way. Otherwise it posts
        // directly only with a profile and publish permission; failing both, nothing is posted.
        if (shareImageEnabled) {

            facebookShareDialog.show(content);
        } else if (currentProfile != null && hasPublishPermission()) {

            com.facebook.share.ShareApi.share(content, facebookCallback);
        }
    } // postOnWall

    /**
     * Starts FbFriendShareActivity with the path, type, name, link and kind as extras, so the
     * friend share runs in that activity.
     */
    void shareToFriendsWall(String currentName, String fileType, String fileItem, String permanentWebLink, String kind) {

        Intent intent = new Intent(requireActivity(), FbFriendShareActivity.class);
        Bundle extras = new Bundle();

        extras.putString("filepath", currentName);
        extras.putString("filetype", fileType);
        extras.putString("fileName", fileItem);
        extras.putString("fileLink", permanentWebLink);
        extras.putString("isSyncFile", kind);

        intent.putExtras(extras);
        startActivity(intent);
    } // shareToFriendsWall

    /**
     * Download path chosen as internal. It stores the public Downloads directory plus a fixed
     * subfolder, marks it "int", commits and continues the pending restore.
     */
    @Override
    public void onDownloadPathSet() { //set download path

        SharedPreferences sharedPreferences = null;
        SharedPreferences.Editor editor = null;
        String path = null;

        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        path = file.getAbsolutePath();

        sharedPreferences = requireActivity().getSharedPreferences(AppUtils.getPrefsName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE);
        String storagePath = path + "/Idrive_download";
        editor = sharedPreferences.edit();
        editor.putString("downloadpath", storagePath);
        editor.putString("intextmemory", "int");
        editor.commit();

        afterActionComplete();
    } // onDownloadPathSet

    /**
     * Uses the public Downloads directory of the external storage helper when the media state is
     * "mounted" and marks it "ext". Otherwise it uses the platform's public Downloads directory
     * marked "int". It then continues the restore.
     */
    @Override
    public void onDownloadPathDefault() { //set download path default

        String extdir = "";

        try {
            storage.StorageUtils.refreshStorage();

            String extstorage = storage.StorageUtils.getMediaState(); //gives external storage state

            if (extstorage.equalsIgnoreCase("mounted")) {
                extdir = storage.StorageUtils.getPublicDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            }
        } catch (storage.StorageException e) { //exception handling
            e.printStackTrace();
        }
        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences(AppUtils.getPrefsName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE);
        String path = "";
        String Type = "";
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (!extdir.equals("")) {

            path = extdir + "/Idrive_download";
            Type = "ext";
        } else {

            File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String internalpath = file.getAbsolutePath();

            path = internalpath + "/Idrive_download";
            Type = "int";
        }

        editor.putString("downloadpath", path);
        editor.putString("intextmemory", Type);
        editor.commit();

        afterActionComplete();
    } // onDownloadPathDefault

    /**
     * Returns the position of the item with that name in the parent folder of remoteFilePath, or
     * -1. Example: "a.jpg" in "/Photos/a.jpg" gives lastIndexOf("/a.jpg") = 7 and folder
     * "/Photos". "/a.jpg" gives an empty prefix, which becomes "/".
     */
    int indexOfItem(String currentName, String remoteFilePath) { // returns the position of the item in the category list

        String path = "/"; // Takes care of the root drive
        int index = remoteFilePath.lastIndexOf("/" + currentName);

        path = remoteFilePath.substring(0, index);


        if (path.equalsIgnoreCase("")) {

            path = "/";
        }

        Iterator<FileItem> iterator = null; // update list items

        ArrayList<FileItem> items = null;

        // Prefix matching picks the same list that refreshGrid filled for the category.
        if (category.startsWith("offline")) {
            items = FileListCache.getDownloadItems();
        } else if (category.startsWith("shortcut")) {
            items = FileListCache.getSelectedItems();
        } else if (category.startsWith("search")) {
            items = FileListCache.getTempItems();
        } else if (category.startsWith("gallery")) {
            items = FileListCache.getPendingItems();
        } else if (category.startsWith("sync")) {
            items = FileListCache.getOfflineItems();
        } else if (category.startsWith("sharelist")) {
            items = FileListCache.getUploadItems();
        }

        iterator = items.iterator();
        int count = 0;

        while (iterator.hasNext()) {

            FileItem item = iterator.next();


            if (item.fileName.equals(currentName) && item.folderPath.equals(path)) {

                return count;
            }

            count++;
        }

        return -1;
    } // indexOfItem

    /**
     * Builds a getThumbnail URL with the current version and the encrypted private key, using the
     * sync account for kind "1". The name, path and key are URL-encoded as UTF-8; an encoding
     * failure is printed and returns "".
     */
    public String buildPreviewUrl(String fileName, String uploadpath, String lastmodifiedtime, String kind) { //Generate Thumbnail url

        String url = "";
        String version = "";

        SharedPreferences prefs = AppPrefs.getPreferences();
        String username = "", password = "", servername = "", encPassword = "";

        encPassword = prefs.getString("encpassword", "");


        if (kind.equals("1")) {

            username = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");
            servername = prefs.getString("idrive_sync_server_address", "");

            version = AppUtils.lookupValue(requireActivity().getApplicationContext(), fileName, uploadpath, true);
        } else {

            servername = prefs.getString("servername", "");
            username = prefs.getString("username", "");
            password = prefs.getString("password", "");

            version = AppUtils.lookupValue(requireActivity().getApplicationContext(), fileName, uploadpath, false);

        }

        // A null key becomes "", and only a non-empty key is encrypted before it is sent as
        // pvtkey.
        if (encPassword == null) {
            encPassword = "";
        }

        if (!encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils.encryptPassword(requireActivity().getApplicationContext(), encPassword);
        }

        String checkSum = Md5Util.md5(uploadpath + fileName + lastmodifiedtime);
        String itemPath = uploadpath.endsWith("/") ? uploadpath + fileName : uploadpath + "/" + fileName;

        try {

            url = "https://" + servername + "/sc/evs/getThumbnail?uid=" +
                    URLEncoder.encode(username, "UTF-8") + "&" + "pwd" + "=" + URLEncoder.encode(password, "UTF-8") + "&" + "p=" + URLEncoder.encode(itemPath, "UTF-8") + "&thumbnail_type=" + "I" + "&version=" + version + "&pvtkey=" + URLEncoder.encode(encPassword, "UTF-8");
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        return url;
    } // buildPreviewUrl

    /**
     * Methods for updating the Progress Dialog
     */
    public void dismissDialog() { //Dismiss the progress dialog

        // Dismisses the fragment tagged "dialog" in the parent fragment manager. Exceptions, such
        // as a tagged fragment that is not a DialogFragment, are swallowed.
        androidx.fragment.app.DialogFragment prev = null;

        try {

            prev = (androidx.fragment.app.DialogFragment) getFragmentManager().findFragmentByTag("dialog");

            if (prev != null) {

                prev.dismiss();
            }
        } catch (Exception e) {
        }
    } // dismissDialog

    /**
     * Replaces whatever holds the tag "dialog" with a FileDialogFragment for the given code.
     * commitAllowingStateLoss lets it run after the host has saved its state.
     */
    void showDialog(int dialogCode) {

        androidx.fragment.app.FragmentTransaction trancation = fragmentHost.getSupportFragmentManager().beginTransaction();
        Fragment prev = fragmentHost.getSupportFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {

            trancation.remove(prev);
        }

        FileDialogFragment dfragment = new FileDialogFragment(ThumbnailFragment2.this, dialogCode);

        trancation.add(dfragment, "dialog");
        trancation.commitAllowingStateLoss();
    } // showDialog

    /**
     * Shows the share choice dialog (code 10) under the shared tag. Its choices come back as
     * onShareNormal, onPostOnWall, onCopyPublicLink or onTweetRequested.
     */
    private void showShareDialog() { // Share dialog

        androidx.fragment.app.FragmentTransaction trancation = requireActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            trancation.remove(prev);
        }

        FileDialogFragment dfragment;
        dfragment = new FileDialogFragment(ThumbnailFragment2.this, requireActivity(), 10);

        dfragment.show(trancation, "dialog");
    } // showShareDialog

    /**
     * Shows the Twitter login dialog for the auth URL in extras. Its outcome arrives in onResult.
     */
    void showUrlDialog(Bundle extras) { // Show the login dialog for the given url

        androidx.fragment.app.FragmentTransaction trancation = ThumbnailFragment2.this.getFragmentManager().beginTransaction();
        Fragment prev = ThumbnailFragment2.this.getFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            trancation.remove(prev);
        }

        TwitterAuthDialog dfragment = new TwitterAuthDialog(requireActivity(), this, extras.getString("url"));
        dfragment.show(trancation, "dialog");
    } // showUrlDialog

    /**
     * Reads the credentials and key from preferences, reads the arguments and then starts loading.
     * showDialog must come before the task, because refreshGrid dismisses that dialog when the
     * load ends.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefs = AppPrefs.getPreferences();
        username = prefs.getString("username", username);
        password = prefs.getString("password", password);
        serverName = prefs.getString("servername", serverName);
        encPassword = prefs.getString("encpassword", encPassword);
        syncEnabled = prefs.getString("syncEnabled", "");

        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils.encryptPassword(requireActivity().getApplicationContext(), encPassword);
        }

        thumbnailBaseUrl = "https://" + serverName + "/sc/evs/getThumbnail";

        if (encPassword == null || encPassword.equals("")) {
            encPassword = "";
        }

        // drivePath and driveRoot both come from "drivepath"; this repeats the read done in
        // onCreateView.
        drivePath = getArguments().getString("drivepath"); // Fetch drive path
        category = getArguments().getString("category");
        this.driveName = getArguments().getString("drivename");
        this.driveRoot = getArguments().getString("drivepath");
        isDualPane = getArguments().getBoolean("isDualPane");

        if (drivePath == null) {
            drivePath = "";
        }

        // The folder name is the last path segment; for example, "/Photos/Trip" gives "Trip", and
        // "" gives "".
        if (drivePath != null) {
            folderName = drivePath.substring(drivePath.lastIndexOf("/") + 1);
        }

        if (folderName == null) {
            folderName = "";
        }

        showDialog(1);
        loadTask = new ThumbnailLoadTask(this); // Load thumbnails in background
        loadTask.executeOnExecutor(BackgroundTask.executor, new Uri[]{});
    }

    /**
     * Passes the result to the Facebook CallbackManager first so share and login results reach
     * their callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        facebookSession.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    /**
     * Keeps the host both as a FragmentActivity and as a plain Activity. A host that does not
     * implement all three listener interfaces fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        fragmentHost = (androidx.fragment.app.FragmentActivity) activity;

        try {
            this.activity = activity;
            appContext = activity.getApplicationContext();
            callbacks = (ThumbnailActionListener) activity;
            shareListener = (ShareListListener) activity;
            viewModeProvider = (ViewModeProvider) activity;
        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    /**
     * Sets up the thumbnail memory cache and image loader, registers the download receiver, and
     * prepares Facebook sharing. The canShow checks run once here, not on each share.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thumbCacheParams = new ImageCache.ImageCacheBuilder(requireActivity(), "smallthumb");
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_phone_gallery_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_phone_gallery_thumbnail_spacing);

        // Set memory cache to 30% of the application memory
        thumbCacheParams.setMemoryCachePercent(requireActivity(), 0.3f);

        // Create and initialize the image loader
        gridImageLoader = new HttpDiskCache(requireActivity(), thumbnailSize);
        gridImageLoader.setLoadingImage(R.drawable.thumbnail_preview_icon);
        gridImageLoader.attachCache(requireActivity().getSupportFragmentManager(), thumbCacheParams);

        // The receiver stays registered until onDestroy, so the bar can change even while the view
        // is hidden.
        AppUtils.registerReceiverCompat(activity.getApplicationContext(), refreshReceiver, new IntentFilter(
                "com.dordero.android.workmanager.FilesDownloadWorkManager"));
        // Facebook API

        com.facebook.FacebookSdk.sdkInitialize(requireActivity().getApplicationContext());    // Initialize the Facebook SDK

        facebookSession = com.facebook.CallbackManager.Factory.create();    // Create a new callback manager

        com.facebook.login.LoginManager.getInstance().registerCallback(facebookSession, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {}
            @Override
            public void onError(com.facebook.FacebookException error) {}
            @Override
            public void onCancel() {}
        });

        facebookShareDialog = new com.facebook.share.widget.ShareDialog(ThumbnailFragment2.this);
        facebookShareDialog.registerCallback(facebookSession, facebookCallback);

        shareImageEnabled = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class);
        shareVideoEnabled = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareVideoContent.class);

    } // onCreate

    /**
     * Inflates the grid and creates an empty adapter, which refreshGrid fills when the load ends.
     * It also wires the clicks, the long press, the hide button and the column sizing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        viewCreated = true;

        rootView = inflater.inflate(R.layout.viewthumbnails_new, null);

        drivePath = getArguments().getString("drivepath"); // Fetch drive path
        category = getArguments().getString("category");
        isFromSharedByMe = getArguments().getBoolean("isfromSharedByme");
        isDualPane = getArguments().getBoolean("isDualPane");

        ArrayList<HashMap<String, String>> adapterItems = new ArrayList<>();

        adapter = new ThumbnailAdapter(ThumbnailFragment2.this, drivePath, category, gridImageLoader);
        adapter.setMode(UploadColumns.MODE_NORMAL);
        adapter.setItems(adapterItems);

        offlineJobService = new OfflineJobIntentService();

        emptyView = (TextView) rootView.findViewById(R.id.empty);
        gridView = (GridView) rootView.findViewById(R.id.id_thumb_grid);
        hideFragmentButton = (ImageButton) rootView.findViewById(R.id.id_hide_fragment);
        bottomProgressBar = (LinearLayout) rootView.findViewById(R.id.bottom_progress_bar);
        cancelButton = (ImageView) rootView.findViewById(R.id.id_download_cancel);
        dummyThumbnail = (ImageView) rootView.findViewById(R.id.dummythumbnail);
        dummyThumbnail.setVisibility(View.GONE);

        // Built with the host as context and filled only when the permission flow needs the
        // open-settings prompt.
        permissionDialog = new Dialog(fragmentHost);

        // The cancel button only shows dialog code 22.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ThumbnailFragment2.this.showDialog(22);
            }
        }); // onClick

        // The hide button only switches its own arrow icon according to the host's current view
        // mode.
        hideFragmentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (ThumbnailFragment2.this.viewModeProvider.isGridView()) {

                    hideFragmentButton.setImageResource(R.drawable.tap_btn_right_arrow);
                } else {

                    hideFragmentButton.setImageResource(R.drawable.tap_btn_left_arrow);
                }
            }
        });

        // On phones the bar shows while pending items exist; on tablets it is always hidden.
        boolean isTablet = AppUtils.isTabletLayout(requireActivity().getApplicationContext());

        if (!isTablet && AppUtils.getNewItems(requireActivity().getApplicationContext()) != null && AppUtils.getNewItems(requireActivity().getApplicationContext()).size() > 0) {

            bottomProgressBar.setVisibility(View.VISIBLE);
        } else {

            bottomProgressBar.setVisibility(View.GONE);
        }

        gridView.setAdapter(adapter);

        // In normal mode a tap opens the item, and sharelist items go to shareListener first. If
        // that throws, the tap falls through to onItemOpen. In selection mode a tap toggles the
        // position in the selection map and its checkbox. Cells without a URL are ignored.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Cell checkboxes are tagged with their position as a string, which is how the
                // tapped cell's box is found.
                CheckBox checkbox = (CheckBox) parent.findViewWithTag(position + "");
                String url = adapter.getUrl(position);

                if (url != null) {

                    String nameInfo = url.substring(url.lastIndexOf("="), url.length());

                    if (adapter.getMode() == UploadColumns.MODE_NORMAL) {

                        checkbox.setVisibility(View.INVISIBLE);

                        if (category != null && category.equalsIgnoreCase("sharelist")) {
                            try {
                                shareListener.onSharelistItemClick(position, category, FileListCache.getUploadItems().get(position).fileName, driveRoot, driveName);
                                return;
                            } catch (Exception e) {
                            }
                        }

                        callbacks.onItemOpen(position, category);

                    } else {

                        if (adapter.selected.containsKey(position)) {

                            adapter.selected.remove(Integer.valueOf(position));
                            checkbox.setChecked(false);
                        } else {

                            adapter.selected.put(position, true);
                            checkbox.setVisibility(View.VISIBLE);
                            checkbox.setChecked(true);
                        }

                        if (null != actionMode) {
                            actionMode.invalidate();
                        }

                    }//  else
                }

            } // onItemClick
        });


        // A long press with no active mode starts selection and marks the pressed cell. With a
        // mode active it returns false and does nothing.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {

                if (actionMode != null) {
                    return false;
                }

                startSelection();
                // On long click, change the checkbox in grid view cell to visible and add the item number to adapter's selected list
                CheckBox checkbox = (CheckBox) parent.findViewWithTag(position + "");
                String url = adapter.getUrl(position);

                if (url != null) {
                    adapter.selected.put(position, true);
                    checkbox.setVisibility(View.VISIBLE);
                    checkbox.setChecked(true);

                    if (null != actionMode) {

                        actionMode.invalidate();
                    }
                }

                return true;
            }
        });

        if (isDualPane) {

            hideFragmentButton.setVisibility(View.VISIBLE);
        } else {

            hideFragmentButton.setVisibility(View.GONE);
        }

        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The width of each column is variable
        // based on the number of columns

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Runs on every layout but sets sizes only while the adapter has no column count.
            // Example: width 1080 with size 200 and spacing 10 gives 1080/210 = 5 columns, each
            // 1080/5 - 10 = 206 px wide. A width smaller than one cell leaves the count at 0.
            @Override
            public void onGlobalLayout() {

                if (adapter.getColumnCount() == 0) {

                    final int columnWidth;
                    final int gridViewWidth = gridView.getWidth();
                    final int columnCount = (int) Math.floor(gridViewWidth / (thumbnailSize + thumbnailSpacing));

                    if (columnCount > 0) {

                        columnWidth = (gridView.getWidth() / columnCount) - thumbnailSpacing;

                        adapter.setColumnCount(columnCount);
                        adapter.setItemWidth(columnWidth);
                    }
                }
            }
        });

        return rootView;
    } // onCreateView

    /**
     * Unregisters the download receiver. Errors are printed instead of thrown.
     */
    @Override
    public void onDestroy() {

        try {
            AppUtils.unregisterReceiverSafely(requireActivity().getApplicationContext(), refreshReceiver);
            super.onDestroy();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Loads the category rows off the main thread. The result string is written in doInBackground
     * and read by refreshGrid through getResult after onPostExecute.
     */
    private class ThumbnailLoadTask extends BackgroundTask<Uri, Void, Void> {

        private boolean done;
        private String result = "";
        private ThumbnailFragment2 owner;

        private ThumbnailLoadTask(ThumbnailFragment2 owner) {

            this.owner = owner;
        }

        private void updateProgress() {

            if (this.owner != null) {
                this.owner.refreshGrid();
            }
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Without internet, the result is the no-internet string, which refreshGrid matches;
         * otherwise it is the cursor load's "SUCCESS" or "ERROR".
         */
        @Override
        protected Void doInBackground(Uri... params) {

            boolean isConnected = AppUtils.isInternetReachable(ThumbnailFragment2.this.appContext);

            if (!isConnected) {
                result = ThumbnailFragment2.this.appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            } else {
                result = loadItemsFromCursor();
            }

            return null;
        }

        public String getResult() {
            return this.result;
        } // getResult


        /**
         * Runs on the main thread, so refreshGrid can touch views.
         */
        @Override
        protected void onPostExecute(Void result) {

            done = true;
            updateProgress();
        }
    }  //ThumbnailLoadTask

    /**
     * Handles the storage permission result. When access is refused, it stores the last
     * per-permission rationale value. If showPermissionRationale survives, it shows the
     * open-settings dialog once and returns without informing PhotoActionModePermissions. A grant,
     * or a refusal where the flag was cleared, goes on to handlePermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        SharedPreferences prefs = appContext.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        permissionDialog.setContentView(R.layout.permission_open_settings_dialog);
        TextView textView = (TextView) permissionDialog.findViewById(R.id.textView);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission granted

        } else if (permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {

            // Each permission overwrites the flag, so the last one decides; any true value clears
            // showPermissionRationale.
            for (String permission : permissions) {

                neverAskAgain = shouldShowRequestPermissionRationale(permission);

                if (neverAskAgain) {

                    showPermissionRationale = false;
                }
            }

            editor.putBoolean("isNeverAskAgain", neverAskAgain);
            editor.commit();

            if (showPermissionRationale) {

                if (permissionDialog.isShowing()) {

                    return;
                }

                for (String permission : permissions) {

                    textView.setText(R.string.permission_deny_storage_rationale);
                }

                Button testbutton = (Button) permissionDialog.findViewById(R.id.button);
                testbutton.setText(R.string.open_settings);

                testbutton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        permissionDialog.dismiss();
                        AppUtils.openAppSettings(activity);
                    }
                });

                permissionDialog.show();
                return;
            }
        } else {

            for (String permission : permissions) {

                neverAskAgain = shouldShowRequestPermissionRationale(permission);

                if (neverAskAgain) {

                    showPermissionRationale = false;
                }
            }

            editor.putBoolean("isNeverAskAgain", neverAskAgain);
            editor.commit();

            if (showPermissionRationale) {

                if (permissionDialog.isShowing()) {

                    return;
                }

                for (String permission : permissions) {

                    textView.setText(R.string.permission_deny_storage_rationale);
                }

                Button testbutton = (Button) permissionDialog.findViewById(R.id.button);
                testbutton.setText(R.string.open_settings);

                testbutton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        permissionDialog.dismiss();
                        AppUtils.openAppSettings(activity);
                    }
                });

                permissionDialog.show();
                return;
            }
        }
        // Reached on a grant or when no settings prompt was shown. PhotoActionModePermissions
        // continues the save action.
        PhotoActionModePermissions.handlePermissionResult(ThumbnailFragment2.this, requestCode, grantResults);

    }

    /**
     * Hides the placeholder image. After a return from the thumbnail viewer, it removes the
     * positions that the viewer reported deleted, then always clears that list.
     */
    @Override
    public void onResume() {
        super.onResume();

        dummyThumbnail.setVisibility(View.GONE);

        if (!viewCreated) { // Refresh the grid if coming back from the thumbnail viewer

            ArrayList<Integer> posList = FileListCache.getPositionList();

            if (posList.size() > 0 && adapter != null) { // One or more items deleted from the thumbnail viewer

                // adjust positions for current arraylist view

                Collections.sort(posList);

                ArrayList<HashMap<String, String>> adapterItems = adapter.getItems();
                int decrement = 0;

                // The sorted positions shift after each removal. Example: with positions [2, 5],
                // index 2 is removed first, then 5 - 1 = 4, which is where the original fifth item
                // now sits. Indexes past the end are skipped but still count.
                for (Integer position : posList) { // decrement all list positions in ascending order and delete from current arraylist
                    int index = position - decrement;

                    if (index < 0) { // safe decrement
                        continue;
                    }

                    if (index <= adapterItems.size() - 1) {
                        adapterItems.remove(index);
                    }

                    decrement++;
                }

                // Update thumbnails
                adapter.setItems(adapterItems);
                adapter.notifyDataSetChanged();

                if (adapter.getCount() == 0) {
                    emptyView.setText(R.string.no_files);
                }
            }
        }

        FileListCache.setPositionList(null);
        viewCreated = false;
    }

    /**
     * After Twitter login, only AUTH_SUCCESS continues the share through the delayed handler; any
     * other code just closes the dialog.
     */
    @Override
    public void onResult(Integer resultCode) { // login result

        dismissDialog();

        if (resultCode != null && resultCode.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS) {
            scheduleRefresh();
        }
    } // onResult

    /**
     * Normal share. It records NORMAL_SHARE and opens the target chooser with viewing set to "NO"
     * and no password.
     */
    @Override
    public void onShareNormal() { // Clicking normal on the share dialog

        pendingShareType = ShareMethod.NORMAL_SHARE;
        showEmailShare("NO", "");
    } // onShareNormal

    /**
     * A chooser entry whose name contains "facebook" switches to wall posting; any other keeps the
     * previous method. The chosen view setting and password are passed to the link fetch.
     */
    @Override
    public void onTargetChosen(Intent shareChoice) { // Called after a share target is chosen

        dismissFragmentDialog();

        shareIntent = shareChoice;

        Bundle extra = shareChoice.getExtras();
        currentName = extra.getString("name");

        if (currentName.indexOf("facebook") != -1) {

            pendingShareType = ShareMethod.POST_ON_WALL;
        }

        fetchShareInfo(extra.getString("sharecanview"), extra.getString("sharepassword"));
    } // onTargetChosen

    /**
     * Wall post. It records POST_ON_WALL and fetches the link with no view setting or password.
     */
    @Override
    public void onPostOnWall() { // Clicking on wall post option on the share dialog

        pendingShareType = ShareMethod.POST_ON_WALL;
        fetchShareInfo("", "");
    } // onPostOnWall

    /**
     * Records COPY_PUBLIC_LINK and fetches the link; onShareTaskCompleted3 then puts it on the
     * clipboard.
     */
    @Override
    public void onCopyPublicLink() { // Copy the public link to clipboard

        pendingShareType = ShareMethod.COPY_PUBLIC_LINK;
        fetchShareInfo("", "");
    } // onCopyPublicLink

    /**
     * Records TWEET and goes through login before the link fetch.
     */
    @Override
    public void onTweetRequested() { // Clicking on tweet option on the share dialog

        pendingShareType = ShareMethod.TWEET;
        ensureLoggedIn();
    } // onTweetRequested

    /**
     * Restore result. It closes the dialog, and on "SUCCESS" refreshes the host list in dual pane.
     * Errors are printed.
     */
    @Override
    public void onUrlReceived(String message) { // On restore completion

        try {
            dismissSupportDialog();
            if (message.equalsIgnoreCase("SUCCESS") && isDualPane) {

                callbacks.refreshList("");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    } // onUrlReceived

    /**
     * Same as dismissDialog but uses the host's support fragment manager, where showDialog adds
     * its dialogs.
     */
    public void dismissSupportDialog() { //Dismiss the progress dialog

        androidx.fragment.app.DialogFragment prev = null;

        try {

            prev = (androidx.fragment.app.DialogFragment) fragmentHost.getSupportFragmentManager().findFragmentByTag("dialog");

            if (prev != null) {

                prev.dismiss();
            }
        } catch (Exception e) {
        }
    } // dismissSupportDialog


    /**
     * Delete result. On "SUCCESS", a sync category notifies other clients with command 1004, by
     * push or over the websocket. For each deleted path it clears stored records, flags and
     * gallery rows and re-enables the quota flags. It then removes the items from the grid and
     * cache list, and finally shows a count-based toast. Failures go through the account error
     * chain.
     */
    @Override
    public void onSharedItems(String path, ArrayList<String> shareFiles, String devid, boolean isFromShortcut) {

        int index;
        int posIndex;


        dismissSupportDialog();

        String result = path; // DeleteFilesTask passes its result as the first argument


        if (result.equalsIgnoreCase("SUCCESS")) {

            if (category.equals("sync")) {

                SharedPreferences prefs = AppPrefs.getPreferences();
                String useWebsockets = prefs.getString("syncWebSocketServerName", "");

                if (useWebsockets.isEmpty()) {    // Send push
                    new PushNotifier(requireActivity().getApplicationContext()).execute(new String[]{"", "1004"});
                } else {    // Send over the websocket
                    Controller.INSTANCE.getController().sendCommand(1004);
                }
            }

            // Every category except offline refreshes folder details in the background.
            if (!category.startsWith("offline")) { // for refreshing folder list, other than offline folder

                new FolderDetailsTask(appContext).executeOnExecutor(BackgroundTask.executor, new String[]{});
            }


            Iterator<String> iterator = shareFiles.iterator(); //shareFiles contains the paths of the deleted items

            String name = "";
            String uploadPath = "";
            String statusStr = "0";
            String fileName = "";

            while (iterator.hasNext()) {

                fileName = iterator.next();

                // Example: "/Photos/a.jpg" gives name "a.jpg" and, through indexOf("/a.jpg"),
                // folder "/Photos"; "/a.jpg" gives "", which becomes "/".
                name = fileName.substring(fileName.lastIndexOf("/") + 1);
                uploadPath = fileName.substring(0, fileName.indexOf("/" + name));
                if (uploadPath == null || uploadPath.equals("")) {
                    uploadPath = "/";
                }

                AppUtils.removeFileRecord(appContext, uploadPath, name);

                index = indexOfItem(fileName.substring(fileName.lastIndexOf("/") + 1), fileName);
                statusStr = "0";

                // The status is the item's own kind for offline, search and shortcut. Gallery is
                // always "0" and sync is always "1". It stays "0" when the item is not in the
                // list.
                if (index != -1) { // should be a valid index

                    if (category.startsWith("offline")) {
                        statusStr = FileListCache.getDownloadItems().get(index).kind;
                    } else if (category.equalsIgnoreCase("search")) {
                        statusStr = FileListCache.getTempItems().get(index).kind;
                    } else if (category.equalsIgnoreCase("shortcut")) {
                        statusStr = FileListCache.getSelectedItems().get(index).kind;
                    } else if (category.equalsIgnoreCase("gallery")) {
                        statusStr = "0";
                    } else if (category.equalsIgnoreCase("sync")) {
                        statusStr = "1";
                    }
                }

                AppUtils.updateDownloadRecord(requireActivity().getApplicationContext(), uploadPath, name, statusStr);
                AppUtils.setFileField(uploadPath, name, requireActivity().getApplicationContext(), statusStr);
                OfflineStore.setFolderFlag(requireActivity().getApplicationContext(), uploadPath, name, statusStr);

                /*Delete image item from database*/
                if (!statusStr.equals("1")) {

                    String whereStr = "sourcepath=" + DatabaseUtils.sqlEscapeString(fileName);

                    if (AppUtils.getDedupSetting(requireActivity()).equalsIgnoreCase("yes")) {

                        whereStr += " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(devid);
                    }


                    requireActivity().getContentResolver().delete(MyIDriveOnlineProvider.timelineViewInfoUri, whereStr, null);
                    UtilityWorkManager.deleteGalleryEntry(appContext, fileName, name);
                }

                // Deleting frees space, so the quota-full flag of the matching account (sync for
                // "1", main otherwise) is reset to "false".
                SharedPreferences preferences = AppPrefs.getPreferences();
                SharedPreferences.Editor editor = preferences.edit();

                if (statusStr.equals("1")) {

                    String quotaType = preferences.getString("issyncquotafull", "true");

                    if (quotaType.equalsIgnoreCase("true")) {

                        editor.putString("issyncquotafull", "false");
                    }

                } else {

                    String quotaType = preferences.getString("isquotafull", "true");

                    if (quotaType.equalsIgnoreCase("true")) {

                        editor.putString("isquotafull", "false");
                    }

                }

                editor.commit();

                try {

                    // Lets a host of any of these three types cancel an in-progress download of
                    // the deleted file.
                    if (FileListActivity.class.isInstance(requireActivity())) {

                        ((FileListActivity) requireActivity()).cancelDownload(fileName);
                    }

                    if (SearchListActivity.class.isInstance(requireActivity())) {

                        ((SearchListActivity) requireActivity()).cancelDownload(fileName);

                    }

                    if (ShortcutActivity.class.isInstance(requireActivity())) {

                        ((ShortcutActivity) requireActivity()).cancelDownload(fileName);

                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }

            // Second pass. Each path is looked up again in the current cache list, and the same
            // index is removed from the adapter items and the list, keeping both in the same
            // order. Example: deleting positions 1 and 3 of 5 finds 1, then finds the former 3 at
            // 2.
            Iterator<String> iterator1 = shareFiles.iterator();

            while (iterator1.hasNext()) {

                fileName = iterator1.next();

                // Blocks the calling thread for 100 ms for each deleted file before the lookup.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                posIndex = indexOfItem(fileName.substring(fileName.lastIndexOf("/") + 1), fileName);

                ArrayList<HashMap<String, String>> adapterItems = null;
                ArrayList<FileItem> fileItems = null;

                if (posIndex != -1) {

                    adapterItems = adapter.getItems();

                    if (adapterItems != null) {

                        try {
                            adapterItems.remove(posIndex); // Deletes the item from the thumbnail adapter
                        } catch (Exception e) {
                        }
                    }

                    if (category.startsWith("offline")) {

                        fileItems = FileListCache.getDownloadItems();
                        fileItems.remove(posIndex);
                    } else if (category.equalsIgnoreCase("search")) {

                        fileItems = FileListCache.getTempItems();
                        fileItems.remove(posIndex);
                    } else if (category.equalsIgnoreCase("shortcut")) {

                        fileItems = FileListCache.getSelectedItems();
                        fileItems.remove(posIndex);
                    } else if (category.equalsIgnoreCase("gallery")) {

                        fileItems = FileListCache.getPendingItems();
                        fileItems.remove(posIndex);
                    } else if (category.equalsIgnoreCase("sync")) {

                        fileItems = FileListCache.getOfflineItems();
                        fileItems.remove(posIndex);
                    }
                }

                if (adapter == null) {  // create a new adapter if required

                    adapter = new ThumbnailAdapter(ThumbnailFragment2.this, drivePath, category, gridImageLoader);
                }

                adapter.setMode(UploadColumns.MODE_NORMAL);
                adapter.setItems(adapterItems);    // Update items
                adapter.notifyDataSetChanged();
                gridView.invalidateViews();

                // An emptied grid lets the host react in dual pane, or finishes the activity
                // otherwise. A non-empty grid refreshes the host list in dual pane.
                if (adapter.getCount() == 0) {

                    if (isDualPane) {

                        callbacks.refreshList("");
                        callbacks.onListEmpty();
                    } else {

                        requireActivity().finish();
                    }
                } else {

                    if (isDualPane) {

                        callbacks.refreshList("");
                    }

                }
            }

            // More than one deleted path shows the plural message.
            if (shareFiles.size() > 1) { // show appropriate message based on the content count

                Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT).show();
            } else {

                Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT).show();
            }

        } else {

            // An empty result gives a generic delete error. Credential and account-state errors
            // wipe stored data first. Maintenance and connection errors show dialogs. Any other
            // text is shown as it is.
            deleteResultMessage = result;

            if (result.equals("")) {

                Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
            } else if (result.toLowerCase().contains("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD")) {

                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onTaskMultipleDeleteCompleted() :: " + result);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (result.contains("INVALID SERVER ADDRESS")) {

                // no message for an invalid server address
            } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {

                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onTaskMultipleDeleteCompleted() 1:: " + result);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onTaskMultipleDeleteCompleted() 2:: " + result);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (deleteResultMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {

                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onTaskMultipleDeleteCompleted() 3:: " + result);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), getResources().getString(R.string.try_to_access_cancelled_account));
            } else if (deleteResultMessage != null && deleteResultMessage.indexOf("ACCOUNT IS BLOCKED") != -1) {

                AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onTaskMultipleDeleteCompleted() 4:: " + result);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showToast2(requireActivity().getApplicationContext(), getResources().getString(R.string.account_blocked));
            } else if (deleteResultMessage != null && deleteResultMessage.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (deleteResultMessage != null && deleteResultMessage.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {

                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (!result.equalsIgnoreCase("")) {

                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
            }
        }
    } //onSharedItems

    /**
     * Share link result. It closes the progress dialog and reads the task's message, ignoring
     * null. On "SUCCESS" it dispatches on pendingShareType using the task's link, name, type,
     * account id and parent path. Errors follow the same account chain as deletes.
     */
    @Override
    public void onShareTaskCompleted3(String[] selectedItems, int deletedFileCtr, boolean isItemSharelist, boolean deleteShareListItems) {

        String link;
        String itemName;
        String itemType;
        String accountId;

        dismissDialog();
        String result = shareTask.getResultMessage();

        if (result == null) {

            return;
        }

        if (result.equalsIgnoreCase("SUCCESS")) {

            link = shareTask.getLink();
            itemName = shareTask.getItemName();
            itemType = shareTask.getItemType();
            accountId = shareTask.getAccountId();
            String uploadPath = shareTask.getParentPath();

            // The item name is a path, so the text after the last slash is passed as the file
            // name.
            if (pendingShareType == ShareMethod.POST_ON_WALL) {
                postOnWall(itemName, itemType, itemName.substring(itemName.lastIndexOf("/") + 1), link, accountId, uploadPath);
            } else if (pendingShareType == ShareMethod.POST_ON_FRIENDS_WALL) {
                shareToFriendsWall(itemName, itemType, itemName.substring(itemName.lastIndexOf("/") + 1), link, accountId);
            } else if (pendingShareType == ShareMethod.COPY_PUBLIC_LINK) {
                LinkClipboard.copyLink(requireActivity().getApplicationContext(), link);
            } else if (pendingShareType == ShareMethod.TWEET) {
                showTweetDialog(link);
            } else if (pendingShareType == ShareMethod.NORMAL_SHARE) {
                ShareHelper.sendShareFiles(shareIntent.getComponent(), requireActivity(), selectedItems);
            }
        } // SUCCESS

        else if (result.toLowerCase().contains("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD")) {

            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onShareTaskCompleted() :: " + result);
            AppUtils.deleteAllData(requireActivity());
            AppUtils.showToast2(requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (result.contains("INVALID SERVER ADDRESS")) {

            // no message for an invalid server address
        } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {

            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onShareTaskCompleted() 1:: " + result);
            AppUtils.deleteAllData(requireActivity());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {

            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from ThumbnailFragment_new - > onShareTaskCompleted() 2:: " + result);
            AppUtils.deleteAllData(requireActivity());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

            AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {

            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (!result.equalsIgnoreCase("")) {

            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), result);
        }
    }  //onShareTaskCompleted3

    /**
     * Dismisses the tagged dialog through the parent fragment manager, swallowing errors, before
     * onTargetChosen continues.
     */
    public void dismissFragmentDialog() { //Dismiss the current dialog

        androidx.fragment.app.DialogFragment prev = null;

        try {
            prev = (androidx.fragment.app.DialogFragment) getFragmentManager().findFragmentByTag("dialog");

            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception e) {
        }
    } // dismissFragmentDialog

    /**
     * Replaces the tagged dialog with the tweet composer for the link. The composer returns its
     * text through postTweet.
     */
    void showTweetDialog(String link) { // Show tweet dialog

        androidx.fragment.app.FragmentTransaction trancation = requireActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");

        if (prev != null) {
            trancation.remove(prev);
        }

        TweetDialogFragment dfragment = new TweetDialogFragment(requireActivity(), link, this);
        dfragment.show(trancation, "dialog");
    } // showTweetDialog

    /**
     * Replaces " \n" with a space; text that is blank after trimming is dropped. Otherwise it
     * swaps the dialog for progress code 13 and starts TweetTask, whose result arrives in
     * onTweetFinished.
     */
    @Override
    public void postTweet(String tweet) {   //Tweet content

        tweetText = tweet;
        tweetText = tweetText.replace(" \n", " ");

        if (tweetText.trim().length() > 0) {

            dismissDialog();
            showDialog(13);

            tweetTask = new TweetTask(requireActivity(), this);
            tweetTask.executeOnExecutor(BackgroundTask.executor, new String[]{tweetText});
        }
    } // postTweet

    /**
     * Closes the progress dialog and opens the login dialog for the returned auth URL.
     */
    @Override
    public void onAuthUrlReady(final String url) {

        dismissDialog();
        Bundle extras = new Bundle();

        extras.putString("url", url);
        showUrlDialog(extras);
    } //onAuthUrlReady

    /**
     * "SUCCESS" confirms the tweet, and "Authenticate" restarts login. "retweet" quotes the text
     * as not sendable. Any other result is shown as it is when online, or replaced by the
     * no-internet message when offline.
     */
    @Override
    public void onTweetFinished() { // Get result message from task

        dismissDialog();
        String result = tweetTask.getResult();

        if (result != null) {

            if (result.equalsIgnoreCase("SUCCESS")) {

                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_TWEET));
            } else if (result.equalsIgnoreCase("Authenticate")) {

                // Show the login page
                ensureLoggedIn();
            } else if (result.equalsIgnoreCase("retweet")) {

                AppUtils.showMessage(requireActivity(), requireActivity(), appContext.getResources().getString(R.string.THE_TWEET) + tweetText + appContext.getResources().getString(R.string.CAN_NOT_SENT));
            } else if (AppUtils.isNetworkConnected(requireActivity())) {

                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), result);
            } else {

                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext));
            }
        }
    } // onTweetFinished

}
