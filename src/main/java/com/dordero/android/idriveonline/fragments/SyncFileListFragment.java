/*
 * Lists the synced files of one folder, read from a local table through a cursor loader, and runs
 * the selection, delete, copy, move, rename, share, offline and restore actions on those rows. The
 * host activity must be attached first: onAttach stores the activity and its application context,
 * and onCreate and onCreateView read both. onCreateView reads the folder from the activity's
 * intent extras and starts loader 1. refreshLoader restarts the loader, and onLoadFinished swaps
 * the cursor into SyncFileListAdapter and turns the loader's result string into empty-folder text,
 * toasts or a data wipe. The selection lives in the adapter's checkBoxMap, keyed by full path. The
 * action mode callback, the bottom bar buttons, the click handlers and the task callbacks
 * (onMoveTaskCompleted and the rest) all read or change that map, then refresh the list. Local
 * broadcasts registered in onCreate and removed in onDestroy redraw rows for upload, offline and
 * download progress.
 */
package com.dordero.android.idriveonline.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareType;
import com.dordero.android.idriveonline.adapters.SyncFileListAdapter;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.CopyTask;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MoveTask;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.RenameTask;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;
import java.util.HashMap;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.dordero.android.idriveonline.util.Constants;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.SyncUploadInfoTable;
import android.Manifest;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import java.util.ArrayList;
import permissions.dispatcher.PermissionUtils;
import com.dordero.android.idriveonline.util.XMLParser;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import org.apache.http.client.ClientProtocolException;
import java.util.List;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.Loader;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.SyncFileInfoDB;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import android.content.ContentValues;
import android.content.res.Resources;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import java.util.Set;
import android.view.inputmethod.InputMethodManager;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import android.net.Uri;
import com.facebook.AccessToken;
import com.dordero.android.idriveonline.FbFriendShareActivity;
import com.dordero.android.idriveonline.activities.ShareAddCollaboratorsActivity;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ShareInfo;
import java.util.Iterator;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.util.SelectionDescription;
import android.content.pm.PackageManager;
import android.webkit.MimeTypeMap;
import org.apache.commons.lang3.ArrayUtils;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * Besides the list and loader roles, the fragment is the callback target for every background task
 * it starts (delete, copy, move, rename, share, tweet, token, download process). Each task calls
 * back into one of the methods below, and that method reads the task's result through the field
 * that holds the task. The host activity must implement OnItemSelectedListener; onAttach throws a
 * ClassCastException otherwise.
 */
public class SyncFileListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace,
        CopyInterface, RenameInterface, CommonShareInterface,
        ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface,
        TwitterWebviewFragment.TwitterCallBackInterface,
        ShareSettingInterface, MoveInterface, DownloadProcessInterface,
        PagerFragmentNew.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface,PagerFragmentOtherFiles.UpdateListAdapterInterface {

    /**
     * Static, so it is shared by every instance of this fragment. onback sets it to true and each
     * item click sets it to false. onResume uses it to decide whether to rebuild the file table
     * before restarting loader 1, and goToFilesScreen skips the table refresh while it is true.
     */
    private static Boolean isBackPressed = false;

    /**
     * Application context of the host activity, set in onAttach. Receivers, toasts and preference
     * reads use it so they do not hold on to the activity.
     */
    Context context;

    private TextView restoringCountText;

    /**
     * The host activity cast in onAttach. It is told to update or drop its pager after move, copy,
     * rename and delete, and it opens a file when callItemListClicking selects one.
     */
    OnItemSelectedListener mListener;

    /**
     * Callbacks the host activity provides. callItemListClicking calls onItemSelected with the
     * file's index in the thumbnail list, its name, its full path, its modified date and the
     * current folder, in that order.
     */
    public interface OnItemSelectedListener {

        void updatePagerFragment(int position, String itemValue);
        /**
         * The three-argument form is used after a rename on tablet devices, so that the new name
         * reaches the pager.
         */
        void updatePagerFragment(int position, String itemValue, String name);

        void onItemSelected(int listValue, String type,
                            String fullPath , String name, String items_count);

        /**
         * Called after a delete when every row of the list was removed, so that the pager has no
         * item left to show.
         */
        void removePager1();
    }

    /**
     * Pull-to-refresh container. It is enabled only while the first row sits at the top edge, no
     * action mode is open and no copy or move is pending.
     */
    public SwipeRefreshLayout swipeView;

    /**
     * Whether the Facebook share dialog can show link content and photo content; both are computed
     * once in onCreate.
     */
    private boolean canPresentShareDialog;
    private boolean canPresentShareDialogWithPhotos;
    CheckBox checkBox;
    GetTokenTask getTokenTask;
    ScrollListenerForRecyclerView listener;
    ShareTask shareTask;
    ShareType shareType;
    /**
     * Twitter authentication task, started by authenticateWithTwitter when no stored user token
     * exists.
     */
    TwitterAuthenticateTask task;
    /**
     * Text of the pending tweet. tweet() normalises it, and onTweetTaskCompleted quotes it when
     * the service reports a repeated tweet.
     */
    private String toTweet;
    private TweetTask tweetTask;

    /**
     * Receives every activity result in onActivityResult, so that the Facebook login and share
     * callbacks registered in onCreate can fire.
     */
    private CallbackManager callbackManager = null;
    private ShareDialog shareDialog = null;

    /**
     * The dialog fragment most recently created by the show methods. showDialog resets it to null
     * in its finally block, so it is non-null only while a show call is running or after
     * showUpgradeDialog or showDialog_forautoUpload.
     */
    private DialogFragment newFragment = null;

    /**
     * Root view inflated in onCreateView. The action mode teardown clears its selected state.
     */
    private View oView = null;

    public RecyclerView listView = null;
    public TextView filePathView = null;
    /**
     * Hidden image view. addToOffline loads thumbnail URLs into it for files that have thumbnails,
     * and onResume keeps it hidden.
     */
    public ImageView dummyView = null;

    /**
     * Adapter over the loader cursor. Its checkBoxMap holds the current selection keyed by full
     * path; each value records filetype, filethumb, filename and fileversion.
     */
    public SyncFileListAdapter myListAdapter = null;
    private FileInfoDB fileDb = null;


    /**
     * Current folder on the server, "/" for the root. goToFilesScreen strips any trailing slash
     * except on the root, so "/A/B/" is stored as "/A/B".
     */
    public String strSelectedDrivePath = "";
    /**
     * Display name of the current folder. onback cuts the path at the last place this name occurs,
     * so it has to match the last path segment.
     */
    public String strSelectedDriveName = "";
    /**
     * The folder the fragment was opened on. onLoadFinished only shows the backup-in-progress text
     * when the current folder still equals it.
     */
    public String strRootPhotoPath = "";

    boolean isLoading = false;
    boolean moveTaskToBackCalled = false;

    /**
     * Centre text showing "loading", "no files" or the no-internet message, depending on the load
     * state.
     */
    public TextView textMiddle = null;
    public TextView textNoFile = null;

    boolean pauseOnScroll = false;
    boolean pauseOnFling = true;

    /**
     * Progress spinner shown while a load runs; onLoadFinished hides it in every branch.
     */
    public ProgressBar titleProgressBar = null;

    /**
     * The "category" extra from the intent. For "search" or "shortcut" the fragment opens straight
     * on the given folder, and back navigation closes the activity once strSearchRoot or "/" is
     * reached.
     */
    private String isFromSearch = null;
    /**
     * Shows the folder and file counts after a non-empty load, unless the restore progress bar is
     * visible.
     */
    private TextView countView = null;

    /**
     * Loader built in onCreateLoader. Its getResult() supplies the status string that
     * onLoadFinished branches on.
     */
    public SQLiteCursorLoader queueloader = null;

    /**
     * The query text built by getSyncQuery. The folder filter and the sort are passed to the
     * loader separately, in onCreateLoader.
     */
    private String rawQuery = "";
    /**
     * Device ID and model, joined as "model_ID" to name this phone's backup folder, for example in
     * onback and handleCasesAfterCopyOrMove.
     */
    private String strDeviceID = "";
    private String strErrorMessage = "";
    private String strDeviceName = "";
    /**
     * Folder the fragment was opened on. For search and shortcut listings, back navigation
     * finishes the activity when it returns here.
     */
    private String strSearchRoot = "";
    /**
     * Folder in which a copy or move selection was made. Both paste methods refuse to run when the
     * current folder is still this one.
     */
    private String strSourceFolder = "";
    /**
     * Name of the single selected item, set by rename(). renameFileFolder refuses a new name equal
     * to it and passes it to RenameTask.
     */
    public String oldFileName = "";

    public boolean isloaderActive = false;
    public boolean isMyPhone = false;
    private String strRestoreStatus = "";
    /**
     * Non-null while the selection action mode is shown. callOnLongItemClick does nothing while it
     * is set, and onDestroyActionMode clears it.
     */
    public ActionMode oActionMode = null;
    private MultipleDeleteTask omultipleDeleteTask = null;
    /**
     * Set when copy or cut is chosen. While it is true, onPrepareActionMode shows the paste menu
     * instead of the edit menus.
     */
    private boolean isMove = false;
    private MoveTask moveTask = null;
    private CopyTask copyTask = null;
    private RenameTask renameTask = null;
    /**
     * Recomputed on each selection change from the local file table and passed to checkBoxMap.put
     * and remove, so the map can track device folders; isphonedeviceitemPresent asks the map for
     * that.
     */
    public boolean isphonefolder_selected = false;
    /**
     * True when a selected item is a folder under this device's own backup, or a category inside a
     * device folder. It selects the share-only or shortcut menus for device items.
     */
    private boolean ismyphonefolder_selected = false;
    /**
     * Starts true and turns false as soon as a folder is selected. onPrepareActionMode picks
     * between the two edit menus with it, and deselection recomputes it from offline_menu_item.
     */
    private boolean is_only_files_selected = true;
    /**
     * Set by goToFilesScreen when the activity was in landscape. When a later load comes back
     * empty, onLoadFinished closes dialog 1 and refreshes once more.
     */
    private boolean isbackupAll = false;

    /**
     * Thumbnail loader handed to the adapter. onCreate gives it a memory cache of a tenth of the
     * app's memory and a placeholder image.
     */
    private ImageFetcher tinyImageFetcher = null;
    /**
     * "model_deviceID", the name this device's backup folder is expected to have.
     */
    public String fullpath_forWelcomeScreen = "";
    public String strSyncEnabled = "";
    /**
     * Becomes true when the first load finishes. Before that, goToFilesScreen in landscape shows
     * dialog 1.
     */
    public boolean isLoadingFinished_forwelcome = false;

    /**
     * When set, the next non-empty load closes dialog 1; with fewer than four rows it also
     * triggers one more refresh.
     */
    public boolean isfromWelcome = false;
    private boolean isFromSignup = false;

    /**
     * Bottom bar holding the restore and select-all buttons. Both buttons take other roles during
     * copy and move.
     */
    private LinearLayout restore_bottom_layout = null;
    /**
     * Bar showing download (restore) progress. It is shown whenever downloads are pending and
     * opens the downloads list when tapped.
     */
    public LinearLayout restoring_bottom_layout = null;
    private Button but_restore = null;
    private Button but_select_all = null;
    private ImageView img_cancel_restore = null;

    /**
     * Number of folders in the selection. It rises on each folder select, falls on deselect
     * without going below 0, and is reset by deselect-all. When it is above 0,
     * restoreAllFilesAndFolder asks through dialog 19 before restoring and mulitpleRestore splits
     * files from folders.
     */
    private int resfolderCount = 0;

    /**
     * The last restore task. restoreCancelDialog and updateRestoreBar cancel it when it has not
     * finished.
     */
    public DownloadProcessTask downloadProcesstask = null;
    /**
     * Passed to every DownloadProcessTask this fragment starts.
     */
    public String is_syncList = "1";
    /**
     * Index of the long-pressed item in the thumbnail list, found by callOnLongItemClick and
     * passed to the pager after a rename.
     */
    private int itemPostion = 0;
    private ActionBar actionBar;
    /**
     * Path text shown in the path bar. goToFilesScreen appends the opened folder's name unless
     * fromBack is set, and onback removes the last segment.
     */
    public String pathToDisplay = "";
    /**
     * Set by onback so that the next goToFilesScreen does not append a segment to pathToDisplay;
     * cleared when a folder row is clicked.
     */
    public boolean fromBack=false;
    /**
     * Whether the current folder is a device (phone) folder, computed from the local file table on
     * clicks and select-all. It hides upload and create-folder in the options menu.
     */
    public boolean isRootPhoneFolder=false;
    public boolean isPhoneFolder=false;
    public boolean isMyPhoneFolder=false;
    /**
     * Quota task; onQuotaTaskCompleted reads its result through this field, so the task must be
     * stored here before it runs.
     */
    GetQuotaTask getQuotaTask=null;
    OfflineUtility offlineUtility = new OfflineUtility();
    /**
     * Maps each selected name to "false" for a folder or "true" for a file. It is created when the
     * action mode starts and cleared when it ends. On deselect, any remaining "false" means a
     * folder is still selected.
     */
    HashMap<String, String> offline_menu_item;
    OfflineJobIntentService mOfflineService;
    /**
     * Upload service object created in onCreate. Row progress is read from it and uploads are
     * cancelled through it.
     */
    private SyncFileUploadJobIntentService syncIntetnUploadService = null;
    private boolean mIsBound = false;
    private boolean mIsSyncBound = false;
    Intent imageReturnedIntent;
    LinearLayoutManager mLayoutManager = null;

    private String[] contactsPermissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private String[] calendarPermissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private String[] callLogsPermissions = {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private String[] smsPermissions = {Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    private String[] requestPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS};
    /**
     * Every permission this screen can ask for. onRequestPermissionsResult starts its granted list
     * from this array and only reports permanent denials among these.
     */
    private String[] requestPermissions_selecAll = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_SMS, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG};
    /**
     * Request code passed to every runtime permission request made from this fragment.
     */
    public int fileFragment = 101;
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Overwritten in onRequestPermissionsResult with shouldShowRequestPermissionRationale for each
     * permission; false there together with not granted marks a permanent denial.
     */
    private boolean showRationale = true;
    /**
     * Dialog built in onCreateView. onRequestPermissionsResult fills it with the names of
     * permanently denied groups and a button that opens the app's settings.
     */
    private Dialog dialogForOpenSettings = null;
    /**
     * Flags naming the action that asked for permissions: select-all, a click, a long click or the
     * restore button. onRequestPermissionsResult resumes exactly one of them, checked in that
     * order, and clears its flag.
     */
    public boolean selectall_clicked = false;
    private boolean list_item_click = false;
    private boolean list_item_long_click = false;
    private boolean restore_button_click = false;
    /**
     * Arguments of the last click or long click, stored so that onRequestPermissionsResult can
     * replay it once permissions are granted.
     */
    String filename = "";
    String filetype = "";
    String lmd = "";
    String fileThumb = "";
    String fileVersion = "";
    /**
     * "copy" or "move" while a paste is pending, otherwise empty. It drives the action bar title,
     * the options menu, the bottom buttons and whether swipe refresh is allowed.
     */
    private String pasteFrom = "";
    private boolean isFromEditMenu = false;
    /**
     * Path of the file whose progress the sync receiver last saw. A change of path triggers a full
     * list redraw.
     */
    private String currentlyUploadingFilePath = "";
    /**
     * Snapshot of the selected paths, taken before the action mode is finished and read by
     * addToOffline on a worker thread.
     */
    private ArrayList<String> offlineSelection = new ArrayList<String>();
    public boolean isFragmentVisisble = true;

    /**
     * Result handler for the Facebook share dialog, registered in onCreate.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("sharecallback", "dialog got canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("sharecallback", "onError");
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("sharecallback", "onSuccess");
            // Only a successful post shows a message; cancel and error are just logged.
            Toast.makeText(context.getApplicationContext(),
                    context.getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Receives upload progress for one file at a time. It moves that row's progress bar and
     * reloads the listing when the upload ends.
     */
    private BroadcastReceiver mProgressRecieverSync = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);
            String uploadResult = intent.getStringExtra("uploadresult");
            String uploadPath = intent.getStringExtra("uploadpath");
            String path = intent.getStringExtra("path");
            // A new path means the previous upload stopped reporting, so the whole list is redrawn
            // to show that row's final state.
            if (!currentlyUploadingFilePath.equalsIgnoreCase(path)) {
                myListAdapter.notifyDataSetChanged();
                currentlyUploadingFilePath = path;
            }
            try {
                // Only the rows currently on screen exist as child views, so a file scrolled out
                // of view gets no bar update here; its row is drawn again when it scrolls back in.
                int childCount = listView.getChildCount();
                ProgressBar bar = null;
                View view = null;
                // find the visible row whose content description is the uploading file's path
                for (int i = 0; i < childCount; i++) {
                    try {
                        view = listView.getChildAt(i);
                        if (view.getContentDescription().toString().equalsIgnoreCase(path)) {
                            break;
                        }
                        view = null;
                    } catch (Exception e) {
                        view = null;
                    }
                }
                if (view != null) {
                    bar = (ProgressBar) view.findViewById(R.id.upload_progress);
                }
                // The bar only moves forward. A late, lower value, for example 40 after 55, is
                // ignored.
                if (bar != null && progress >= bar.getProgress()) {
                    bar.setProgress(progress);
                }
                // 100 (finished) and -1 are the only values that go on to reload; every other
                // value stops after the bar update.
                if (progress != 100 && progress != -1) {
                    return;
                }
                // Forces a reload only when the upload succeeded into the folder now on screen. An
                // upload into another folder leaves the cursor as it is.
                if (uploadResult != null && uploadResult.equalsIgnoreCase("SUCCESS")
                        && strSelectedDrivePath.equals(uploadPath)) {
                    queueloader.setIabackValue(0);
                    queueloader.forceLoad();
                }
                refreshLoader("", 0);
                return;
            } catch (Exception e) {
                Log.e("Exception", "Sync Update receiver:" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Redraws the rows when a sync upload batch reports that it finished.
     */
    private BroadcastReceiver mSyncUploadFinishedReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            myListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * True until the first onResume. That first call skips the reload because onCreateView has
     * just started the loader.
     */
    boolean isActivityFreshlyStarted = true;
    private String totalQuota = "";
    private String totalspace = "";
    private String usedspace = "";
    private String usedQuota = "";
    public boolean mDualFragments = false;
    Activity act = null;

    /**
     * Does nothing on success or failure; addtoShorcut passes it to UpdateStarTask, and the local
     * tables are updated before the task starts.
     */
    UpdateStarInterface updateStarCallback = new UpdateStarInterface() {
        @Override
        public void onFailure(String result, String[] values) {}

        @Override
        public void onSuccess(String result, String[] values) {}
    };

    /**
     * Fetches the account quota off the main thread. getAccQuota does the request, and
     * onQuotaTaskCompleted acts on the stored result afterwards.
     */
    private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
        private String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Without a connection no request is made and the result is the no-internet message,
            // which onQuotaTaskCompleted then shows as a toast.
            if(Utility.isOnline1(context))

                result = getAccQuota();
            else {
                result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

         // Runs on the main thread after doInBackground and reads this task's result through the
         // getQuotaTask field.
         onQuotaTaskCompleted();

        }

        /**
         * Null when getAccQuota hit an invalid server address; onQuotaTaskCompleted returns early
         * on null.
         */
        public String getResult() {
            return result;
        }
    }



	/**
	 * Selection action mode for the list. The menu is rebuilt on every invalidate from the
	 * selection flags, and each action ends the mode once it has started or been refused.
	 */
	public ActionMode.Callback fileListingActionModeCallback = new ActionMode.Callback() {

		String strEncStatus = "";

		// The "configtype" preference decides the menu family: "private" selects the menus for
		// private-encryption accounts. The value is kept for onPrepareActionMode, and swipe
		// refresh stays off while the mode lasts.
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			swipeView.setEnabled(false);
			strEncStatus = (getActivity().getSharedPreferences(
					"IDrivePrefFile", 0))
					.getString("configtype", "");
			mode.setTitle(R.string.MESG_SELECT_ITEM);
			MenuInflater menuInflater = getActivity().getMenuInflater();
			if (strEncStatus.equalsIgnoreCase("private")) {
				menuInflater.inflate(R.menu.filelist_edit_actionmode_private_enc,
						menu);
			} else {
				menuInflater.inflate(R.menu.filelist_edit_actionmode, menu);
			}
			// A fresh map for each action mode; onDestroyActionMode clears it again.
			offline_menu_item = new HashMap<String, String>();
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Cleared first because this runs on every invalidate() and the right menu depends on
			// the current selection.
			menu.clear();
			// A device folder in the selection limits the menu to share and delete, or to
			// share-only when the selection holds this device's own folder. Private-encryption
			// accounts get the shortcut or delete-only menus instead.
			if (isphonedeviceitemPresent() == 1) {
				if (!strEncStatus.equalsIgnoreCase("private")) {
					if (ismyphonefolder_selected) {
						getActivity().getMenuInflater().inflate(
								R.menu.share_only_actionmode, menu);
					} else {
						getActivity().getMenuInflater().inflate(
								R.menu.share_delete_actionmode, menu);

					}
				} else {
					if (ismyphonefolder_selected) {
						getActivity().getMenuInflater().inflate(
								R.menu.enc_shortcut_actionmode, menu);
					} else {
						getActivity().getMenuInflater().inflate(
								R.menu.only_delete_actionmode, menu);
					}

				}
			} else {
				// Outside a pending paste, the menu depends on whether only files are selected.
				// The two edit menus differ by whether folders are present in the selection.
				if (!isMove) {
					mode.setTitle(getResources().getString(
							R.string.MESG_SELECT_ITEM));
					if (strEncStatus.equalsIgnoreCase("private")) {

						if (is_only_files_selected) {
							getActivity().getMenuInflater()
									.inflate(
											R.menu.filelist_edit_actionmode_private_enc,
											menu);
						} else {
							getActivity()
									.getMenuInflater()
									.inflate(
											R.menu.filelist_edit_actionmode_no_offline_private_enc,
											menu);
						}

					} else {
						if (is_only_files_selected) {
							getActivity().getMenuInflater().inflate(
									R.menu.filelist_edit_actionmode, menu);
						} else {
							getActivity()
									.getMenuInflater()
									.inflate(
											R.menu.filelist_edit_no_offline_actionmode,
											menu);
						}

					}
				} else {
					// With a paste pending, the paste menu is shown, the list leaves edit mode and
					// the bottom bar is hidden, so the user browses to the target folder.
					mode.setTitle(R.string.SUCCESS_MOVE_SELECTED);
					getActivity().getMenuInflater().inflate(
							R.menu.paste_actionmode, menu);
					myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
					myListAdapter.notifyDataSetChanged();
					but_select_all.setText(R.string.restore_select_all);
					restore_bottom_layout.setVisibility(View.GONE);
				}

			}

			// The title shows the selection size, for example "3 selected", or the select prompt
			// when nothing is selected.
			if (myListAdapter.checkBoxMap.size() == 0) {
				mode.setTitle(R.string.MESG_SELECT_ITEM);
			} else {
				mode.setTitle(myListAdapter.checkBoxMap.size() + " "
						+ getResources().getString(R.string.selected));
			}

			return true;
		}

		// Every action needs a connection. When offline, a toast is shown and the mode is ended.
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {

				case R.id.id_share:

					if (Utility.isOnline(getActivity().getApplicationContext())) {
						// sendDataForShare checks the selection itself, puts it in the shared
						// container and ends the mode.
						sendDataForShare(mode);
					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();

					}

					return true;

				case R.id.id_delete:

					if (Utility.isOnline(getActivity().getApplicationContext())) {

						if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() > 0) {
							// Only shows dialog 0 and ends the mode; the delete task itself is
							// started in multipleDelete, which sends the selected paths.
							showDialog(0);
							mode.finish();
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();
					}

					return true;

				case R.id.id_rename:

					if (Utility.isOnline(getActivity().getApplicationContext())) {

						// Rename needs exactly one selected item. With more than one, or none, a
						// toast says why and the mode stays open.
						if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() == 1) {
							rename();
							mode.finish();
						} else if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() > 1) {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_MORE_FILES__SELECTED_RENAME,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_FILES_NOT_SELECTED_RENAME,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();
					}

					return true;

				case R.id.id_copy:

					if (Utility.isOnline(getActivity().getApplicationContext())) {

						if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() > 0) {
							// The title, pasteFrom and isMove are set before the mode ends.
							// multipleMove runs after mode.finish() and still reads checkBoxMap,
							// so it relies on the selection surviving onDestroyActionMode.
							actionBar.setTitle(R.string.copy_to);
							pasteFrom = "copy";
							isMove = true;
							if (mode != null)
								mode.finish();
							multipleMove();
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_FILES_NOT_SELECTED_COPY,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();
					}

					return true;

				case R.id.id_cut:

					if (Utility.isOnline(getActivity().getApplicationContext())) {

						if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() > 0) {
							// Same flow as copy, but pasteFrom "move" makes the later paste call
							// move_paste instead of copy_paste.
							actionBar.setTitle(R.string.move_to);
							pasteFrom = "move";
							isMove = true;
							if (mode != null)
								mode.finish();
							multipleMove();

						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();
					}

					return true;

				case R.id.id_paste:

					// Pasting into the Photos, Other Files, Videos, Music or Apps category folders
					// of a device is refused. Everywhere else the stored pasteFrom decides between
					// move and copy.
					if (isPhoneFolder
							&& (strSelectedDriveName
							.equalsIgnoreCase("photos")
							|| strSelectedDriveName
							.equalsIgnoreCase("other files")
							|| strSelectedDriveName
							.equalsIgnoreCase("videos")
							|| strSelectedDriveName
							.equalsIgnoreCase("music") || strSelectedDriveName
							.equalsIgnoreCase("apps"))) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								R.string.ERROR_PASTE_DEVICE_FOLDER,
								Toast.LENGTH_SHORT).show();
					} else {
						if (pasteFrom.equalsIgnoreCase("move")) {
							move_paste();
						} else {
							copy_paste();
						}
						isMove = false;
						mode.finish();
					}

					return true;

				// Cancelling the paste repeats the teardown of onDestroyActionMode before ending
				// the mode, so the state is reset even while the mode is still open.
				case R.id.id_cancel_paste:
					but_select_all.setText(R.string.restore_select_all);
					restore_bottom_layout.setVisibility(View.GONE);
					isMove = false;
					isphonefolder_selected = false;
					oView.setSelected(false);
					oActionMode = null;
					myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
					myListAdapter.notifyDataSetChanged();
					is_only_files_selected = true;
					offline_menu_item.clear();
					boolean enable = false;
					// Swipe refresh comes back only when the first row is fully at the top; a
					// missing first child counts as being at the top.
					if (mLayoutManager.findFirstVisibleItemPosition() == 0
							&& (listView.getChildAt(0) == null || listView
							.getChildAt(0).getTop() == 0)) {
						enable = true;
					}

					swipeView.setEnabled(enable);
					mode.finish();
					return true;

				case R.id.id_offline:
					if (Utility.isOnline(getActivity().getApplicationContext())) {
						if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() > 0) {
							// The paths are copied before mode.finish(), so the worker thread
							// reads a list that later selection changes do not touch.
							offlineSelection = new ArrayList<String>(myListAdapter.checkBoxMap.keySet());
							mode.finish();
							// Dialog 39 is shown only for more than 100 items; removeDialog(39) on
							// the UI thread is harmless when it was never shown.
							if (myListAdapter.checkBoxMap != null && myListAdapter.checkBoxMap.size() > 100) {
								showDialog(39);
							}
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									addToOffline();
									// The fragment may have been detached while the worker ran; in
									// that case no UI update is posted.
									if (getActivity() != null) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												removeDialog(39);
												myListAdapter
														.notifyDataSetChanged();
												Toast.makeText(
														getActivity().getApplicationContext(),
														R.string.FILES_ADDED_TO_OFFLINE,
														Toast.LENGTH_SHORT).show();
											}
										});


									}

								}
							});
							thread.start();
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_FILES_NOT_SELECTED_OFFLINE,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();
					}
					return true;

				default:
					break;
			}
			return false;
		}

		// Runs whenever the mode ends, whether from a menu action, back or finish(). It restores
		// the bottom bar label, leaves edit mode and resets the per-selection flags.
		public void onDestroyActionMode(ActionMode mode) {
			but_select_all.setText(R.string.restore_select_all);
			restore_bottom_layout.setVisibility(View.GONE);
			isMove = false;
			isphonefolder_selected = false;
			oView.setSelected(false);
			oActionMode = null;
			myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
			myListAdapter.notifyDataSetChanged();
			is_only_files_selected = true;
			offline_menu_item.clear();
			boolean enable = false;
			if (mLayoutManager.findFirstVisibleItemPosition() == 0			   && (listView.getChildAt(0) == null || listView
					.getChildAt(0).getTop() == 0)) {
				enable = true;
			}

			swipeView.setEnabled(enable);
		}
	};
	/**
	 * True from onCreateLoader until onLoadFinished. isLoading() exposes it to hide menu items
	 * during a load.
	 */
	private boolean loadingStarted = false;

	// Shows the share settings dialog and starts the share task.
	Handler shareHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			showDialog(11);
			int shareDelay = ShareTask.DELAY;
			shareTask = new ShareTask(
					getActivity(),
					SyncFileListFragment.this,
					false);

			// From API 14 the task goes to the thread pool executor so it does not wait behind
			// other tasks; older versions use execute().
			if (Build.VERSION.SDK_INT >= 14) {

				shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[]{"", ""});
			} else {
				shareTask.execute(new String[]{"", ""});
			}

		}
	};
	String strComponentSelectedName = "";
	String strSingleFolderPath = "";


	/**
	 * Download progress broadcast. It shows "restoring X of Y" from the counts stored in
	 * preferences, or hides the bar and resets both counts to 0 once nothing is left.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (Utility.getTotalFilesCountForDownloadFromPref(context) > 0) {
					restoring_bottom_layout.setVisibility(View.VISIBLE);
					int totalfiles = Utility
							.getTotalFilesCountForDownloadFromPref(context);
					int downloadedFiles = Utility
							.getDownloadedFilesCountFromPref(context);
					// Zero downloaded is shown as 1, so with 10 files and none finished the text
					// reads "1 of 10".
					downloadedFiles = downloadedFiles == 0 ? 1 : downloadedFiles;

					if (totalfiles == 0) {
						restoringCountText.setText((getResources()
								.getString(R.string.MESG_RESTORING)));
					} else {
						restoringCountText.setText((getResources()
								.getString(R.string.restoring_file)
								+ (downloadedFiles)
								+ getResources().getString(R.string.of)
								+ (totalfiles)
								+ getResources().getString(R.string.dots)));
					}
				} else {
					restoring_bottom_layout.setVisibility(View.GONE);
					Utility.updateFilesDownloadCountInPref(context, 0, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Offline download progress only changes per-row state, so a redraw is enough; no reload is
	 * needed.
	 */
	private BroadcastReceiver offlineprogressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			myListAdapter.notifyDataSetChanged();

		}
	};


	BroadcastReceiver updateFileAdapterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			myListAdapter.notifyDataSetChanged();

		}
	};


    /**
     * onAttach must already have run, because act is used to register the receivers. The thumbnail
     * fetcher is created here, before onCreateView builds the adapter that uses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");

        // Gives the thumbnail memory cache a tenth of the app's available memory.
        cacheParams.setMemCacheSizePercent(getActivity(), 0.1f);

        tinyImageFetcher = new ImageFetcher(getActivity(), 50);
        tinyImageFetcher.setLoadingImage(R.drawable.jpeg_ft);
        tinyImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        tinyImageFetcher.setImageFadeIn(true);

        /** For Sync Upload */
        syncIntetnUploadService = new SyncFileUploadJobIntentService();
        mOfflineService = new OfflineJobIntentService();

        // All five receivers are registered on the application context's LocalBroadcastManager and
        // removed in onDestroy, so they live for the whole fragment and not just while it is
        // visible.
        LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(downloadReceiver,
                new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(updateFileAdapterReceiver,
                new IntentFilter("com.dordero.android.idriveonline.FileFragment_new.updatefilelist"));
        LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(offlineprogressReceiver,
                new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));

        LocalBroadcastManager.getInstance(act.getApplicationContext())
                .registerReceiver(mProgressRecieverSync, new IntentFilter("com.dordero.android.idriveonline.upload.SyncUploadTabActivity"));

        LocalBroadcastManager.getInstance(act.getApplicationContext())
                .registerReceiver(mSyncUploadFinishedReciever, new IntentFilter("com.dordero.android.idriveonline.upload.syncfinishedreceiver"));

        // Must run before any Facebook SDK object is built; ShareDialog and LoginManager are
        // created just below.
        FacebookSdk.sdkInitialize(act.getApplicationContext());
        //creating a callbackmanager
        callbackManager = CallbackManager.Factory.create();
        //on facebook login callback
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("First time login done", "");
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        // Share results reach shareCallback only because onActivityResult forwards every result to
        // callbackManager.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
        canPresentShareDialog = ShareDialog.canShow(
                ShareLinkContent.class);
        canPresentShareDialogWithPhotos = ShareDialog.canShow(
                SharePhotoContent.class);

    }


    /**
     * The Facebook callback manager gets every result first, whatever its code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);


        // A result code of 331 carries the outcome of the collaborator share started by
        // sendDataForShare, in the "Result" extra. SUCCESS shows a dialog. Credential and account
        // errors wipe local data before showing their toast. Any other non-empty text is shown as
        // it is.
        if(resultCode == 331) {
            if (data == null) return;
            String fileExt = data.getStringExtra("Result");

            if (fileExt == null) {
                Utility.showToast(context, context.getResources().getString(R.string.ERROR_EXCEPTION));
                return;
            }

            if (fileExt != null && fileExt.equalsIgnoreCase("SUCCESS")) {
                showCollaboratorShareSuccessDialog();
            } else if ((fileExt != null && fileExt.toLowerCase().indexOf("invalid username or password") != -1) || fileExt.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.deleteAlldata(context);
                Utility.showToast(context, getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (fileExt != null && fileExt.indexOf("INVALID SERVER ADDRESS") != -1) {
                Utility.showToast(context, getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
            } else if (fileExt != null && fileExt.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(context);
                Utility.showToast(context, getActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (fileExt != null && fileExt.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(context);
                Utility.showToast(context, getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (fileExt.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(context, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (fileExt.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                Utility.showToast(context, getResources().getString(R.string.server_error_connection_msg));
            } else if (fileExt != null && !fileExt.equalsIgnoreCase("")) {
                Utility.showToast(context, fileExt);
            }

        }
    }

    /**
     * Returns the upload service's progress for the path, or null when there is no service
     * instance.
     */
    public Integer getProgressForSyncUpload(String path) {

        if (syncIntetnUploadService != null) {
            return syncIntetnUploadService.getUploadProgress(path);
        } else {
            Log.e("at progress Service=", "null");
            doBindSyncUploadService();
            return null;
        }

    }

    /**
     * Cancels the running upload, removes the file's rows through Utility.deleteFileDataForDelete
     * and from the sync upload table, then reloads the listing. The order matters: cancelling
     * first keeps the running upload from writing the rows back after they are removed.
     */
    public void stopSyncUploading(String itemMPath, String fileName, String destPath) {
        if (syncIntetnUploadService != null) {
            /** Cancelling the upload task for this path */
            syncIntetnUploadService.cancelUpload(getActivity().getApplicationContext(),itemMPath, fileName,destPath);

            /** Updating into db is the task is running/inprogress */
            Utility.deleteFileDataForDelete(getActivity(), destPath, fileName,"1");

            /** Removing the file from the actual sync table as it is stopped */
            removeFileFromSyncUploadTable(fileName,destPath);

            if (queueloader != null) {
                queueloader.forceLoad();
            }

        } else {
            Log.e("sync upload Service=", "null");
            doBindSyncUploadService();
        }

    }

    /**
     * The file name matches case-insensitively (COLLATE NOCASE) while the destination path must
     * match exactly; both values are escaped with sqlEscapeString.
     */
    private void removeFileFromUploadTable(String fileName, String destPath) {
        String selection = "uploadfilename = "
                + DatabaseUtils.sqlEscapeString(fileName) + " COLLATE NOCASE"
                + " AND uploaddestpath = "
                + DatabaseUtils.sqlEscapeString(destPath);

        try {
            getActivity().getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, selection, null);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }
    private void removeFileFromSyncUploadTable(String fileName, String destPath) {
        try {
            new SyncUploadInfoTable(getActivity()).deleteUploadfileDestnPath_Filename(destPath,fileName);
        } catch (Exception e) {
            e.printStackTrace();

        }


    }
    /**
     * Returns "0" when there is no offline helper; otherwise the helper's answer.
     */
    public String isFileInOffline(Context mContext, String localPath, String filename, String destiPath) {
        if (offlineUtility != null) {
            return  offlineUtility.isFileInOffline(mContext, localPath , filename, destiPath);
        }else return "0";
    }


    /**
     * Re-reads the upload count and the listing each time the screen comes back, then updates the
     * restore bar from the pending download count.
     */
    @Override
    public void onResume() {
        super.onResume();
        dummyView.setVisibility(View.GONE);

        int totalUploadFileCount = Utility.getSyncUploadCount(context);
        AppLogger.log(context, "onResume() -> totalUploadFileCount : " + totalUploadFileCount);

        // No uploads are pending, so the stored upload count is reset to 0.
        if (totalUploadFileCount == 0) {
            SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("sync_upload_filecount", 0);
            editor.apply();
        }
        // After a back navigation, the file table is rebuilt and loader 1 restarted. While the app
        // is flagged as foreground, only loader 0 is restarted. Otherwise loader 1 is used when
        // offline and loader 0 when online.
        if (!isActivityFreshlyStarted) {
            if (queueloader != null && isBackPressed) {
                textNoFile.setVisibility(View.GONE);
                Utility.refreshFileTable(strSelectedDrivePath, getActivity().getApplicationContext(), true);
                refreshLoader("",1);
            } else if (queueloader != null && IDriveApplication.isForeground) {
                refreshLoader("",0);

            } else if (queueloader != null) {
                if (!Utility.isOnline(getActivity().getApplicationContext())) {
                    refreshLoader("",1);
                } else {
                    refreshLoader("",0);
                }
            }
        } else {
            isActivityFreshlyStarted = false;
        }
        doBindSyncUploadService();
        int totalCount = Utility.getAllFilesForDownload_count(act, "1");
        if (totalCount > 0) {
            restoring_bottom_layout.setVisibility(View.VISIBLE);
            int downloadingCount=Utility.getTotalFilesCountForDownloadFromPref(context);
            int downloadedCount=Utility.getDownloadedFilesCountFromPref(context);
            // Same rule as in downloadReceiver: zero finished files is shown as 1.
            downloadedCount=downloadedCount==0? 1 : downloadedCount;
            if (downloadingCount == 0) {
                restoringCountText.setText(getResources().getString(R.string.MESG_RESTORING));
            } else {
                String restoringFileText = getResources().getString(R.string.restoring_file) + (downloadedCount) + getResources().getString(R.string.of) + downloadingCount + getResources().getString(R.string.dots);
                restoringCountText.setText(restoringFileText);
            }

        }
    }

	/**
	 * Builds the list screen from the "drivepath", "drivename", "category" and "isFromSignup"
	 * extras of the activity's intent. It wires the bottom bar buttons and starts the first load,
	 * either through goToFilesScreen for search and shortcut listings or through loader 1.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		SharedPreferences mPrefs = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

		strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
		strDeviceName = Build.MODEL;

		oView = inflater.inflate(R.layout.filelist_new, container, false);

		fullpath_forWelcomeScreen = strDeviceName + "_" + strDeviceID;

		getActivity().invalidateOptionsMenu();

		Bundle bundle = getActivity().getIntent().getExtras();
		actionBar = ((AppCompatActivity)act).getSupportActionBar();

		if (bundle != null) {

			strSelectedDrivePath = bundle.getString("drivepath");
			strSelectedDriveName = bundle.getString("drivename");
			isFromSearch = bundle.getString("category");
			isFromSignup = bundle.getBoolean("isFromSignup");
		}

		// A missing or empty path means the root "/"; only a real path becomes the starting
		// breadcrumb.
		if(strSelectedDrivePath!=null && !strSelectedDrivePath.equalsIgnoreCase("")){
			pathToDisplay = strSelectedDrivePath;
		} else{
			strSelectedDrivePath = "/";
		}

		strSearchRoot= strSelectedDrivePath;


		// Without a name, the folder is titled with the sync string resource.
		if (strSelectedDriveName == null || strSelectedDriveName.equalsIgnoreCase("")) {

			strSelectedDriveName = getResources().getString(R.string.sync);

		}

		strRootPhotoPath = strSelectedDrivePath;

		listView = (RecyclerView) oView.findViewById(R.id.mylistview);

		mLayoutManager = new LinearLayoutManager(context);

		listView.setLayoutManager(mLayoutManager);
		listView.setItemAnimator(new DefaultItemAnimator());

		filePathView = (TextView) oView.findViewById(R.id.filepath);
		filePathView.setSelected(true);
		dialogForOpenSettings = new Dialog(act);

		restore_bottom_layout = (LinearLayout) oView.findViewById(R.id.id_bottom_bar);

		restoring_bottom_layout = (LinearLayout) oView.findViewById(R.id.bottom_progress_bar);

		restoring_bottom_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent in = new Intent(context, DownloadsListActivity.class);
				startActivity(in);
			}
		});

		dummyView = (ImageView) oView.findViewById(R.id.dummyview);

		// Make sure dummyview is not showing at startup
		dummyView.setVisibility(View.GONE);

		restoringCountText = (TextView) oView.findViewById(R.id.progressText);
		but_restore = (Button) oView.findViewById(R.id.id_restore);

		// A null transformation method keeps the button text exactly as set, without turning it to
		// capitals, because the click handlers compare this text with string resources.
		but_restore.setTransformationMethod(null);

		but_select_all = (Button) oView.findViewById(R.id.id_selectall);

		but_select_all.setTransformationMethod(null);

		img_cancel_restore = (ImageView) oView.findViewById(R.id.id_download_cancel);
		strSyncEnabled   = mPrefs.getString("syncEnabled", "");

		swipeView = (SwipeRefreshLayout) oView.findViewById(R.id.swipe_container);
		swipeView.setOnRefreshListener(this);
		swipeView.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"),
				Color.parseColor("#0086cb"), Color.parseColor("#a685b4"));

		// Show the restore progress bar only while downloads are pending
		if (Utility.getAllFilesForDownload_count(act, "1") > 0) {
			restoring_bottom_layout.setVisibility(View.VISIBLE);
		} else {
			restoring_bottom_layout.setVisibility(View.GONE);
		}

		img_cancel_restore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(22);
			}
		});

		// The same button acts as Paste or Move during copy/move, otherwise as Select All / Deselect All
		but_select_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's current label decides its role: "paste" runs copy_paste, "move"
				// runs move_paste, and any other label means select all or deselect all. Both
				// paste roles refuse the device category folders, as the action menu does.
				if (but_select_all.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.paste))) {
					if (isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos")
							|| strSelectedDriveName.equalsIgnoreCase("other files")
							|| strSelectedDriveName.equalsIgnoreCase("videos")
							|| strSelectedDriveName.equalsIgnoreCase("music")
							|| strSelectedDriveName.equalsIgnoreCase("apps"))) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
					} else {
						copy_paste();
						isMove = false;
					}
				} else if (but_select_all.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.move))) {
					if (isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos")
							|| strSelectedDriveName.equalsIgnoreCase("other files")
							|| strSelectedDriveName.equalsIgnoreCase("videos")
							|| strSelectedDriveName.equalsIgnoreCase("music")
							|| strSelectedDriveName.equalsIgnoreCase("apps"))) {
						Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
					} else {
						move_paste();
						isMove = false;
					}
				} else {
					Cursor cursor = myListAdapter.getCursor();
					selectall_clicked = true;
					fileDb = new FileInfoDB(getActivity().getApplicationContext());
					isRootPhoneFolder = fileDb.isPhoneFolder(strSelectedDrivePath);

					// When everything is already selected, the tap clears the selection.
					// findViewById only reaches the first checkbox in the list; the other rows are
					// redrawn by notifyDataSetChanged at the end.
					if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
						myListAdapter.checkBoxMap.clear();
						CheckBox checkBox = (CheckBox) listView.findViewById(R.id.id_checkBox);
						if (checkBox != null) {
							checkBox.setChecked(false);
						}
						resfolderCount = 0;
						but_select_all.setText(R.string.restore_select_all);
					} else {
						// Collect the permissions still needed to restore the listed items
						ArrayList<String> missingPermissions = new ArrayList<>();
						if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
							do {
								String fileName = cursor.getString(cursor.getColumnIndex("filename"));
								cursor.getColumnIndex("devicetype");
								if (Utility.isPhoneFolder(cursor.getString(cursor.getColumnIndex("referencefolder")) + "/", DeviceList.getDeviceList(act))) {
									if (fileName.equals("Contacts")) {
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS)
												&& !missingPermissions.contains(Manifest.permission.WRITE_CONTACTS)) {
											missingPermissions.add(Manifest.permission.WRITE_CONTACTS);
										}
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CONTACTS)
												&& !missingPermissions.contains(Manifest.permission.READ_CONTACTS)) {
											missingPermissions.add(Manifest.permission.READ_CONTACTS);
										}
									} else if (fileName.equals("Calendar")) {
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR)
												&& !missingPermissions.contains(Manifest.permission.WRITE_CALENDAR)) {
											missingPermissions.add(Manifest.permission.WRITE_CALENDAR);
										}
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CALENDAR)
												&& !missingPermissions.contains(Manifest.permission.READ_CALENDAR)) {
											missingPermissions.add(Manifest.permission.READ_CALENDAR);
										}
									} else if (!fileName.equals("Photos") && !fileName.equals("Videos")
											&& !fileName.equals("Music") && !fileName.equals("Apps")
											&& !fileName.equals("Other Files")) {
										if (fileName.equals("Call Logs")) {
											if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG)
													&& !missingPermissions.contains(Manifest.permission.WRITE_CALL_LOG)) {
												missingPermissions.add(Manifest.permission.WRITE_CALL_LOG);
											}
											if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CALL_LOG)
													&& !missingPermissions.contains(Manifest.permission.READ_CALL_LOG)) {
												missingPermissions.add(Manifest.permission.READ_CALL_LOG);
											}
										} else if (fileName.equals("SMS")
												&& !PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS)
												&& !missingPermissions.contains(Manifest.permission.READ_SMS)) {
											missingPermissions.add(Manifest.permission.READ_SMS);
										}
									} else {
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)
												&& !missingPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
											missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
										}
										if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_EXTERNAL_STORAGE)
												&& !missingPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
											missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
										}
									}
								} else {
									if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)
											&& !missingPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
										missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
									}
									if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_EXTERNAL_STORAGE)
											&& !missingPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
										missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
									}
								}
							} while (cursor.moveToNext());
						}

						// Permissions are only requested inside a device folder. The request ends
						// with selectall_clicked still true, so onRequestPermissionsResult
						// finishes the select-all with only the granted categories.
						if (missingPermissions.size() > 0 && isRootPhoneFolder) {
							String[] permissions = new String[missingPermissions.size()];
							for (int i = 0; i < missingPermissions.size(); i++) {
								permissions[i] = missingPermissions.get(i);
							}
							if (PermissionUtils.shouldShowRequestPermissionRationale(act, permissions)) {
								ActivityCompat.requestPermissions(act, permissions, fileFragment);
							} else {
								ActivityCompat.requestPermissions(act, permissions, fileFragment);
							}
						} else {
							// Holds every key that callSelectAll checks, so all device category
							// folders are selected along with the other rows.
							HashMap<Integer, String> map = new HashMap<>();
							map.put(1, "");
							map.put(2, "");
							map.put(7, "");
							map.put(8, "");
							map.put(9, "");
							map.put(0, "");
							map.put(4, "");
							map.put(6, "");
							map.put(5, "");
							selectall_clicked = false;
							callSelectAll(cursor, map);
						}
					}

					// After select-all, the label switches to "deselect all" only when the map
					// size equals the row count; a partly permitted select-all leaves it as
					// "select all".
					if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
						but_select_all.setText(R.string.restore_deselect_all);
					} else {
						but_select_all.setText(R.string.restore_select_all);
					}
					if (oActionMode != null) {
						oActionMode.invalidate();
					}
					myListAdapter.notifyDataSetChanged();
				}
			}
		});

		// The restore button acts as Cancel during copy/move
		but_restore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// During copy or move this button is labelled cancel and ends the paste mode.
				if (but_restore.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.cancel))) {
					handleCasesAfterCopyOrMove();
				} else {
					Cursor cursor = myListAdapter.getCursor();
					try {
						boolean hasPhoneDevice;
						// A row whose device type is a phone or tablet means restoring can touch
						// contacts, calendar, SMS and call logs, so callRestoreAllFilesFolders
						// asks for those permissions too.
						if (cursor.moveToFirst()) {
							hasPhoneDevice = false;
							do {
								String deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
								cursor.getString(cursor.getColumnIndex("filename"));
								if (deviceType.equalsIgnoreCase("android") || deviceType.equalsIgnoreCase("iphone")
										|| deviceType.equalsIgnoreCase("ipad") || deviceType.equalsIgnoreCase("ipod touch")
										|| deviceType.equalsIgnoreCase("WindowsPhone")) {
									hasPhoneDevice = true;
								}
							} while (cursor.moveToNext());
						} else {
							hasPhoneDevice = false;
						}

						if (myListAdapter.checkBoxMap.size() > 0) {
							callRestoreAllFilesFolders(hasPhoneDevice, "");
							if (oActionMode != null) {
								oActionMode.finish();
							}
							isFromEditMenu = false;
						} else {
							Utility.showToast(getActivity(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utility.showToast(getActivity(), getResources().getString(R.string.ERROR_EXCEPTION));
					}
				}
			}
		});

		textMiddle = (TextView) oView.findViewById(R.id.empty);
		textNoFile = (TextView) oView.findViewById(R.id.no_files);
		titleProgressBar = (ProgressBar) oView
				.findViewById(R.id.title_progress_bar);

		textMiddle.setText(R.string.MESG_LOADING);
		textMiddle.setVisibility(View.VISIBLE);
		textNoFile.setVisibility(View.GONE);
		// After sign-up, dialog 1 is shown; a later load closes it.
		if (isFromSignup) {
			showDialog(1);


		}
		titleProgressBar.setVisibility(View.VISIBLE);

		if (!strSelectedDrivePath.equals("/") && !strSelectedDrivePath.equals("")) {
			filePathView.setText(strSelectedDrivePath);
		} else {
			filePathView.setText(R.string.home);
		}

		if(strSelectedDriveName.equals(""))
			actionBar.setTitle(R.string.sync);
		else
		{
			try {
				if (strSelectedDriveName.equals("Sync"))
				{
					actionBar.setTitle(R.string.sync);

				}
				else{

					actionBar.setTitle(strSelectedDriveName);
				}
			} catch (Exception e) {
				actionBar.setTitle(R.string.sync);
			}
		}

		// The adapter starts with no cursor and gets one in onLoadFinished.
		myListAdapter = new SyncFileListAdapter(getActivity(), null, tinyImageFetcher, this);


		listView.setAdapter(myListAdapter);

		if(listener == null){
			listener = new ScrollListenerForRecyclerView();
		}

		listView.setOnScrollListener(listener);

		countView = (TextView) oView.findViewById(R.id.id_count);

		countView.setVisibility(View.GONE);

		// Search and shortcut listings open on the given folder. The last segment is cut from
		// pathToDisplay because goToFilesScreen appends the folder name again.
		if(isFromSearch!=null && (isFromSearch.equalsIgnoreCase("search")|| isFromSearch.equalsIgnoreCase("shortcut"))){
			pathToDisplay = pathToDisplay.substring(0, pathToDisplay.lastIndexOf("/"));
			goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
			IDriveApplication.isForeground = false;

		}else{
			// The file table is rebuilt before the first load so that the loader reads current
			// rows.
			Utility.refreshFileTable(strSelectedDrivePath,getActivity().getApplicationContext(), true);
			getActivity().getSupportLoaderManager().initLoader(1, null, this);

		}

		// A pending refresh request, plain or Instagram, triggers one refresh, and each flag is
		// cleared so it happens only once.
		if(Utility.getFilelistRefreshPref(getActivity()) || Utility.getFilelistRefreshPrefInstagram(getActivity())){
			refreshListing();

			if(Utility.getFilelistRefreshPref(getActivity())){
				Utility.setFilelistRefreshPref(getActivity(), false);
			}
			if(Utility.getFilelistRefreshPrefInstagram(getActivity())){
				Utility.setFilelistRefreshPrefInstagram(getActivity(), false);
			}

		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		return oView;


	}

    /**
     * Fetches the account quota from the server using the user name, password
     * and private key stored in shared preferences, and stores the result in
     * shared preferences.
     *
     * @return String - returns SUCCESS if call to server is success, otherwise
     *         an error string (null when the server address is invalid)
     */
    private String getAccQuota() {
        // Posts the stored sync credentials, with the private key decrypted when one is stored, to
        // the account-info service and parses the XML reply. On success the quota, file count,
        // play type, end date and plan code are stored in preferences and "SUCCESS" is returned.
        // Otherwise it returns an error text, or null when the server address was invalid.
        String ACCQUOTA = null;
        String msg = "", errormsg = "", user_name = "", user_password = "", encryptionKey = "";
        InputStream st = null;
        ByteArrayOutputStream baos = null;

        try {
            SharedPreferences replyButtonList = this.getActivity().getSharedPreferences(
                    "IDrivePrefFile", 0);

            user_name = replyButtonList.getString("idrivesync_username", "");


            user_password = replyButtonList.getString("idrivesync_password",
                    "");

            replyButtonList.getString("idrive_sync_server_address", user_password);

            encryptionKey = replyButtonList.getString("encpassword", "");

            // The key is stored encrypted and is only decrypted when present; an empty key leaves
            // pvtkey out of the request.
            if(encryptionKey != null && !encryptionKey.equalsIgnoreCase("")){
                encryptionKey = Utility.getDecryptedPvtKey(getActivity(), encryptionKey);

            }

            String url = "https://app.cloudstore.example/storee/appjsp/IDELiteAccountInfo.jsp";
            st = OpenHttpConnectionForServerAddressForQuota(url, user_name,
                    user_password, encryptionKey);

            baos = new ByteArrayOutputStream();
            int bytesRead;
            byte[] buffer = new byte[8192];

            // Reads the whole response into memory in 8 KB chunks until read() returns -1.
            while ((bytesRead = st.read(buffer)) >= 0)
                baos.write(buffer, 0, bytesRead);

            String data = new String(baos.toByteArray(), "UTF-8");
            // An empty or whitespace-only body counts as no response.
            if (data.trim().equals("")) {
                ACCQUOTA = this.getResources().getString(
                        R.string.ERROR_NO_RESPONSE);
            } else {

                XMLParser xml = new XMLParser(22, this.getActivity());

                xml.parseDocument(data);

                msg = xml.getResponse();

                if (msg.equalsIgnoreCase("SUCCESS")) {

                    ArrayList<Hashtable<String, String>> htRealList = xml
                            .getTotalList();
                    if (htRealList != null && htRealList.size() > 0) {

                        Hashtable<String, String> ht = htRealList.get(0);

                        String totalQuota = ht.get("totalquota");

                        String usedQuota = ht.get("usedquota");


                        String filecount = ht.get("fcount");
                        String playType = ht.get("playtype");
                        String endDate = ht.get("enddate");
                        String planCode = ht.get("planCode");

                        // The quota values are saved only when totalquota is present; otherwise
                        // the call is treated as having no response.
                        if (totalQuota != null) {
                            SharedPreferences.Editor prefedit = replyButtonList.edit();

                            prefedit.putString("synctotalquota", totalQuota);
                            prefedit.putString("syncusedquota", usedQuota);
                            prefedit.putString("syncfilecount", filecount);
                            prefedit.putString("playtype", playType);
                            prefedit.putString("enddate", endDate);
                            prefedit.putString("typeofaccount", planCode);
                            prefedit.commit();


                        } else {
                            ACCQUOTA = this.getResources().getString(
                                    R.string.ERROR_NO_RESPONSE);
                        }
                    } else {
                        ACCQUOTA = this.getResources().getString(
                                R.string.ERROR_NO_RESPONSE);
                    }
                    // ACCQUOTA is still null only when nothing failed above, so it becomes
                    // "SUCCESS".
                    if (ACCQUOTA == null)
                        ACCQUOTA = "SUCCESS";

                } else if (msg.indexOf("INVALID SERVER ADDRESS") != -1) {

                    // Starts a background server-address lookup and leaves ACCQUOTA null, so
                    // onQuotaTaskCompleted returns without a message.
                    getServerThreadCall();

                } else {
                    errormsg = xml.getErrorMessage();
                    ACCQUOTA = errormsg;
                }

            }
        } catch (ClientProtocolException e) {

            ACCQUOTA = this.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            String ioMessage = e.getMessage();

            // String.valueOf turns a null message into "null", so contains() cannot throw; a
            // refused connection is reported as maintenance.
            if (String.valueOf(ioMessage).contains("Connection refused")) {

                ACCQUOTA = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                ACCQUOTA = this.getResources().getString(
                        R.string.server_error_connection_msg);
            }

        } catch (Exception e) {

            ACCQUOTA = this.getResources().getString(R.string.ERROR_EXCEPTION);
        }

        finally {

            // Both streams are closed whichever way the method ended.
            try {

                if (st != null) {
                    st.close();
                }
                if (baos != null)
                    baos.close();

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return ACCQUOTA;

    }

    /**
     * This function will call server with the help of HttpsURLConnection object
     * with POST method and will return the inputstream object of the response.
     *
     * @param urlString server url called for appropriate response.
     * @param user_name username
     * @param user_password password
     * @param encryptionKey private key.
     * @return InputStream - the response stream, unzipped when gzip encoded.
     * @throws IOException               - may raise an IOException error if some problem occured while
     *                                   connection to server
     * @throws ClientProtocolException
     */
    private InputStream OpenHttpConnectionForServerAddressForQuota(
            String urlString, String user_name, String user_password,
            String encryptionKey) throws IOException, ClientProtocolException {
        // Opens an HTTPS POST with the app's SSL socket factory and a form body, and returns the
        // response stream, unzipped when the server answered with gzip.
        InputStream in = null;

        try {
            String postParameters = "";
            if (encryptionKey == null) {
                encryptionKey = "";
            }

            // URL-encodes each value, so a password "p&q" is sent as "PASSWORD=p%26q" and cannot
            // split the form fields.
            postParameters = "USERNAME" + "="
                    + URLEncoder.encode(user_name, "UTF-8")
                    + "&" + "PASSWORD" + "="
                    + URLEncoder.encode(user_password, "UTF-8");

            if (!encryptionKey.equals("")) {
                postParameters += "&" + "pvtkey" + "="
                        + URLEncoder.encode(encryptionKey, "UTF-8");

            }

            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {

                // Every certificate, algorithm, keystore or key-management failure becomes an
                // IOException with the client certificate message, so callers only handle
                // IOException.
                conn.setSSLSocketFactory(Utility
                        .getSSLSocketFactory_Certificate(getActivity()
                                .getApplicationContext()));
            } catch (CertificateException e) {

                throw new IOException(
                        getResources().getString(
                                R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {


                throw new IOException(
                        getResources().getString(
                                R.string.client_certificate_exception));

            } catch (KeyStoreException e) {

                throw new IOException(
                        getResources().getString(
                                R.string.client_certificate_exception));

            } catch (KeyManagementException e) {

                throw new IOException(
                        getResources().getString(
                                R.string.client_certificate_exception));

            }

            conn.setRequestMethod("POST");
            // Advertises gzip; the Content-Encoding header checked below decides whether the
            // stream is unwrapped.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty(
                    "User-Agent",
                    "IDriveOnline-Android("
                            + Utility.getVersionName(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Writing the body sends the request; getInputStream then waits for the reply and
            // throws on an HTTP error.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(postParameters);
            dos.flush();
            dos.close();
            in = conn.getInputStream();

            String contentEncoding = conn.getContentEncoding();

            if (contentEncoding != null
                    && contentEncoding.equalsIgnoreCase("gzip"))
                in = new GZIPInputStream(in);

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            }
            throw new IOException(getResources().getString(
                    R.string.server_error_connection_msg));
        }

        return in;
    }

    /**
     * Acts on the quota result on the main thread. On success it compares used and total space
     * and, when full, calls ForFullQuota. Credential and account errors wipe local data, an
     * invalid server address starts the server lookup, and any other text is shown.
     */
    public void onQuotaTaskCompleted() {

        String result = getQuotaTask.getResult();
        if (result == null) {
            return;
        }

        if (result != null && result.equalsIgnoreCase("SUCCESS")) {
            SharedPreferences replyButtonList;
            replyButtonList = getActivity().getSharedPreferences(
                    "IDrivePrefFile", 0);

            // The just-saved values are read back from preferences; the previous field values
            // serve only as defaults.
            totalQuota = replyButtonList.getString("synctotalquota", totalQuota);

            usedQuota = replyButtonList.getString("syncusedquota", usedQuota);

            totalspace = getFileSize(totalQuota);
            usedspace = getFileSize(usedQuota);

            Double totalquota = Double.parseDouble(totalQuota);
            Double usedquota = Double.parseDouble(usedQuota);


            // When a total recorded at the moment the quota was exceeded exists, fullness is
            // judged by it against the new total, for example 50 recorded against a total of 50
            // means still full. Otherwise used is compared with total.
            if (replyButtonList.contains("totalQuotaWhenQuotaExceeded")) {

                Double totalWhenUploadBlocked = Double.parseDouble(replyButtonList
                        .getString("totalQuotaWhenQuotaExceeded", usedQuota));

                if (!(totalWhenUploadBlocked < totalquota)) {

                    ForFullQuota();
                }

            } else {

                if (!(usedquota < totalquota)) {

                    ForFullQuota();
                }

            }

        } else if ((result != null && result.toLowerCase().indexOf("invalid username or password") != -1)
                || result.equalsIgnoreCase("INVALID PASSWORD")
                || result.equalsIgnoreCase("INVALID USER")) {

            Utility.deleteAlldata(getActivity());
            Toast.makeText(getActivity(),
                    R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();



        } else if (result != null
                && result.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(getActivity());
            Toast.makeText(getActivity(),
                    R.string.try_to_access_cancelled_account,
                    Toast.LENGTH_SHORT).show();

        } else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {

            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity(),
                    R.string.account_blocked, Toast.LENGTH_SHORT).show();


        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {

            getServerThreadCall();

        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

            Utility.deleteAlldata(getActivity());
            Toast.makeText(getActivity(),
                    R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {

            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

        } else if (result.indexOf("Your account is temporarily unavailable") != -1) {
            Utility.showToast(getActivity(), this.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {

            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));

        } else {

            Toast.makeText(getActivity(), result,
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Turns a byte count given as text into a two-decimal label with half-up rounding.
     * "2147483648" gives "2.0 GB", "1572864" gives "1.5 MB", "512" gives "0.5 KB". Text that does
     * not parse counts as 0, which gives "0.0 KB".
     */
    private String getFileSize(String quota) {

        double size = 0;
        try {

            size = Double.valueOf(quota);
        } catch (Exception e) {

        }

        // The comparisons are strict, so exactly 1073741824 bytes falls to the MB branch and gives
        // "1024.0 MB".
        if (size > 1073741824) {
            size = size / 1073741824;
            size = new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();

            return size + " GB";
        } else if (size > 1048576) {
            size = size / 1048576;
            size = new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();

            return size + " MB";
        } else {
            size = size / 1024;
            size = new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();

            return size + " KB";
        }

    }

    /**
     * With the quota full, an account that has not been upgraded is offered the upgrade dialog. An
     * upgraded account instead gets its stored full-quota flag set to "false".
     */
    private void ForFullQuota() {

        if (!Utility.isAccountUpgraded(getActivity(), usedQuota, totalQuota)) {


            showUpgradeDialog(23);

        } else {

            SharedPreferences replyButtonList = getActivity().getApplicationContext().getSharedPreferences(
                    "IDrivePrefFile", 0);
            SharedPreferences.Editor prefedit = replyButtonList.edit();

            prefedit.putString("issyncquotafull", "false");
            prefedit.commit();

        }

    }



    /**
     * Stores the activity, casts it to the listener and keeps its application context. onCreate
     * and onCreateView depend on all three.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            this.act = activity;
            mListener = (OnItemSelectedListener) activity;
            this.context = activity.getApplicationContext();
        } catch (ClassCastException e) {

            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }

    }

	/**
	 * Taps on rows whose upload status is "new" or "started" are ignored. Inside a device's root
	 * folder, the contacts, calendar, SMS, call log and media categories first need their
	 * permissions. When any is missing, the request is made and onRequestPermissionsResult replays
	 * this click from the stored arguments. Other rows go straight to callItemListClicking.
	 */
	public void onListitemClicking(String filename, String filetype,
			String lmd, String fileThumb, String fileVersion, CheckBox checkBox , String status) {

        if(status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started")){
            return; //do not allow clicking
        }

		// Stored so that the click can be replayed once the permissions are granted.
		this.filename = filename;
		this.filetype = filetype;
		this.lmd = lmd;
		this.fileThumb = fileThumb;
		this.fileVersion = fileVersion;
		this.checkBox = checkBox;
		list_item_click = true;

		SharedPreferences pref = context.getSharedPreferences(
				"IDrivePremissionFile", Context.MODE_PRIVATE);
		showRationale = pref.getBoolean("isNeverAskAgain",
				showRationale);
		String[] perms;
		List<String> permsList = new ArrayList<>();

		fileDb = new FileInfoDB(getActivity().getApplicationContext());
		// Each click rechecks whether the current folder is a device folder, because the user may
		// have navigated since the last click.
		isRootPhoneFolder = fileDb.isPhoneFolder(strSelectedDrivePath);
		if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CONTACT_lISTITEM))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CONTACTS) &&
					!permsList.contains(Manifest.permission.WRITE_CONTACTS)) {
                permsList.add(Manifest.permission.WRITE_CONTACTS);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CONTACTS) &&
					!permsList.contains(Manifest.permission.READ_CONTACTS)) {
                permsList.add(Manifest.permission.READ_CONTACTS);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callItemListClicking(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CALENDAR_lISTITEM))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CALENDAR) &&
					!permsList.contains(Manifest.permission.WRITE_CALENDAR)) {
                permsList.add(Manifest.permission.WRITE_CALENDAR);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CALENDAR) &&
					!permsList.contains(Manifest.permission.READ_CALENDAR)) {
                permsList.add(Manifest.permission.READ_CALENDAR);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callItemListClicking(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.SMS_lISTITEM_CAPS))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_SMS) &&
					!permsList.contains(Manifest.permission.READ_SMS)) {
                permsList.add(Manifest.permission.READ_SMS);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }
				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callItemListClicking(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CALLLOGS_lISTITEM_TEXT))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CALL_LOG) &&
					!permsList.contains(Manifest.permission.WRITE_CALL_LOG)) {
                permsList.add(Manifest.permission.WRITE_CALL_LOG);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CALL_LOG) &&
					!permsList.contains(Manifest.permission.READ_CALL_LOG)) {
                permsList.add(Manifest.permission.READ_CALL_LOG);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callItemListClicking(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& (filename.equals("Apps") || filename.equals("Photos")
						|| filename.equals("Videos") || filename.equals("Music") ||
						filename.equals("Other Files"))){
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callItemListClicking(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}
			
		} else {
			// No permission request is needed, so the replay flag is cleared before handling the
			// click directly.
			list_item_click = false;
			callItemListClicking(filename, filetype, lmd, fileThumb,
					fileVersion, checkBox);
		}
	}

	/**
	 * Same permission gate as onListitemClicking, but it ends in callOnLongItemClick, which opens
	 * edit mode and selects the row.
	 */
	public void onListitemLongClicking(String filename, String filetype,
			String lmd, String fileThumb, String fileVersion, CheckBox checkBox , String status) {

        // Opened from the edit menu, a pending-upload row is ignored. Opened by a long press, the
        // list is put back into normal mode first.
        if(isFromEditMenu && (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started"))){
            return; //do not allow long clicking
        }

        if(status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started")){
            myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
            myListAdapter.notifyDataSetChanged();
            return; //do not allow long clicking
        }

		this.filename = filename;
		this.filetype = filetype;
		this.lmd = lmd;
		this.fileThumb = fileThumb;
		this.fileVersion = fileVersion;
		this.checkBox = checkBox;
		list_item_long_click = true;

		String[] perms;
		List<String> permsList = new ArrayList<>();

		SharedPreferences pref = context.getSharedPreferences(
				"IDrivePremissionFile", Context.MODE_PRIVATE);
		showRationale = pref.getBoolean("isNeverAskAgain",
				showRationale);

		fileDb = new FileInfoDB(getActivity().getApplicationContext());
		isRootPhoneFolder = fileDb.isPhoneFolder(strSelectedDrivePath);

		if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CONTACT_lISTITEM))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CONTACTS) &&
					!permsList.contains(Manifest.permission.WRITE_CONTACTS)) {
                permsList.add(Manifest.permission.WRITE_CONTACTS);
			}

			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CONTACTS) &&
					!permsList.contains(Manifest.permission.READ_CONTACTS)) {
                permsList.add(Manifest.permission.READ_CONTACTS);
			}

			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callOnLongItemClick(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CALENDAR_lISTITEM))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CALENDAR) &&
					!permsList.contains(Manifest.permission.WRITE_CALENDAR)) {
                permsList.add(Manifest.permission.WRITE_CALENDAR);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CALENDAR) &&
					!permsList.contains(Manifest.permission.READ_CALENDAR)) {
                permsList.add(Manifest.permission.READ_CALENDAR);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callOnLongItemClick(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.SMS_lISTITEM_CAPS))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_SMS) &&
					!permsList.contains(Manifest.permission.READ_SMS)) {
				permsList.add(Manifest.permission.READ_SMS);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callOnLongItemClick(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CALLLOGS_lISTITEM_TEXT))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CALL_LOG) &&
					!permsList.contains(Manifest.permission.WRITE_CALL_LOG)) {
                permsList.add(Manifest.permission.WRITE_CALL_LOG);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CALL_LOG) &&
					!permsList.contains(Manifest.permission.READ_CALL_LOG)) {
                permsList.add(Manifest.permission.READ_CALL_LOG);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callOnLongItemClick(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		}else if (isRootPhoneFolder
				&& (filename.equals("Apps") || filename.equals("Photos")
				|| filename.equals("Videos") || filename.equals("Music") ||
				filename.equals("Other Files"))){
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callOnLongItemClick(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}
			
		} else {
			list_item_long_click = false;
			callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,
					checkBox);
		}
	}

	/**
	 * Enters edit mode with an empty selection and starts the action mode. isEditType records
	 * whether this came from the edit menu, so later long presses on pending uploads are ignored.
	 */
	public void getEditMode(boolean isEditType) {
		isFromEditMenu = isEditType;
		but_select_all.setText(R.string.restore_select_all);
		restore_bottom_layout.setVisibility(View.VISIBLE);
		myListAdapter.setMode(Constants.EDIT_MODE, "");
		myListAdapter.checkBoxMap.clear();
		myListAdapter.notifyDataSetChanged();
		oActionMode = getActivity().startActionMode(fileListingActionModeCallback);
	}

	/**
	 * Dialogs are found by the tag that showDialog gives them, "<id>_dialog"; any failure, such as
	 * a detached fragment, is ignored.
	 */
	public void removeDialog(int iID) {

		try {
			DialogFragment dialogFrag = (DialogFragment) getFragmentManager()
					.findFragmentByTag(iID + "_dialog");
			if (dialogFrag != null) {
				dialogFrag.dismiss();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Shows MyDialogfileFragment for the given id under the tag "<id>_dialog". Nothing is shown
	 * while the activity is finishing or this fragment is being removed. Dialog 5 cannot be
	 * cancelled by the user.
	 */
	public void showDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(id + "_dialog");
		if (prev != null) {
			// A dialog already shown under the same tag is detached first, so there are not two
			// copies.
			ft.detach(prev);
		}

		// Create and show the dialog.
		newFragment = new MyDialogfileFragment(this, id);
		try {
			if (!(act.isFinishing())
					&& !(this.isRemoving())
					&& (!newFragment.isVisible() )) {
				newFragment.show(ft, id + "_dialog");
				if (id == 5) {
					newFragment.setCancelable(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			newFragment = null;
		}
	}

	/**
	 * Uses the fixed tag "upgrade", which removeUpgradeDialog looks up.
	 */
	public void showUpgradeDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(id + "");
		if (prev != null) {
			ft.detach(prev);
		}

		// Create and show the dialog.
		newFragment = new MyDialogfileFragment(this, id);
		newFragment.show(ft, "upgrade");
	}

	public void removeUpgradeDialog() {
		DialogFragment myDia = null;
		try {

			myDia = (DialogFragment) getFragmentManager().findFragmentByTag(
					"upgrade");
			if (myDia != null) {
				myDia.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the fixed tag "auto".
	 */
	void showDialog_forautoUpload(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(id + "");
		if (prev != null) {
			ft.detach(prev);
		}
		newFragment = new MyDialogfileFragment(this, id);
		newFragment.show(ft, "auto");
	}

	/**
	 * Removes the five receivers registered in onCreate, on the same application context they were
	 * registered on.
	 */
	@Override
	public void onDestroy() {
		try {
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(downloadReceiver);
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(updateFileAdapterReceiver);
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(offlineprogressReceiver);
			doUnbindSyncUploadService();
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(mProgressRecieverSync);
			LocalBroadcastManager.getInstance(act.getApplicationContext())
					.unregisterReceiver(mSyncUploadFinishedReciever);
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the device-list display name for a drive path, URL-decoded, for example a path "X"
	 * matches the entry containing the value "/X/". When no entry matches, it returns the decoded
	 * path itself, so "My%20Phone" becomes "My Phone".
	 */
	String getDriveNameFromDeviceList(String drivePath) {
		ArrayList<Hashtable<String, String>> devicelist = DeviceList
				.getDeviceList(act);
		String driveName = null;
		if (devicelist != null && devicelist.size() > 0) {
			for (Hashtable<String, String> devicename : devicelist) {
				if (devicename.containsValue("/" + drivePath + "/")) {
					driveName = devicename.get("Name");
					break;
				}
			}
		}
		if (driveName != null) {
			try {
				driveName = URLDecoder.decode(driveName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return driveName;
		}
		try {
			drivePath = URLDecoder.decode(drivePath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return drivePath;
	}


	/**
	 * Switches the listing to another folder. It resets the detail pane, clears the list,
	 * normalises the path and name, sets the title and path bar, then reloads. The file table is
	 * rebuilt unless the switch comes from back navigation outside search.
	 */
	public void goToFilesScreen(String driveName, String drivePath) {

		// A detail pane from the previous folder would show stale content, so it is replaced with
		// the branding fragment.
		if (this.getActivity().getSupportFragmentManager()
				.findFragmentById(R.id.id_detailfragment) != null) {
			Fragment brandingfragment = new BrandingFragment();
			FragmentTransaction ft = this.getActivity()
					.getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.id_detailfragment, brandingfragment);
			ft.commit();
		}
		// Landscape marks a backup-all start: dialog 1 is shown until the first load completes,
		// and the orientation lock is released.
		if (this.getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			isbackupAll = true;
			if (!isLoadingFinished_forwelcome) {
				if (newFragment == null || !(newFragment.isVisible())) {
					showDialog(1);
				}
				isfromWelcome = true;
			}
			this.getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		this.getActivity().invalidateOptionsMenu();
		countView.setVisibility(View.GONE);
		// The old cursor is dropped first so the previous folder's rows do not stay visible while
		// loading.
		myListAdapter.changeCursor(null);
		textMiddle.setText(R.string.MESG_LOADING);
		textMiddle.setVisibility(View.VISIBLE);
		titleProgressBar.setVisibility(View.VISIBLE);
		textNoFile.setVisibility(View.GONE);
		countView.setVisibility(View.GONE);
		strSelectedDrivePath = drivePath;
		strSelectedDriveName = driveName;
		if (strSelectedDrivePath == null
				|| strSelectedDrivePath.equalsIgnoreCase(""))
			strSelectedDrivePath = "/";
		if (strSelectedDriveName == null
				|| strSelectedDriveName.equalsIgnoreCase(""))
			strSelectedDriveName = "Sync";
		// A trailing slash is removed except on the root, so "/A/B/" becomes "/A/B" and paths
		// compare equal to the loader's reference folder.
		if ((strSelectedDrivePath.length() > 1)
				&& (strSelectedDrivePath.endsWith("/"))) {
			strSelectedDrivePath = strSelectedDrivePath.substring(0,
					strSelectedDrivePath.lastIndexOf("/"));
		}
		// A pending copy or move keeps the "copy to" or "move to" title in every folder; otherwise
		// the title is the folder name, or the sync label at the root.
		if (strSelectedDrivePath.equals("/")) {
			if (pasteFrom.equalsIgnoreCase("copy")) {
				actionBar.setTitle(R.string.copy_to);
			} else if (pasteFrom.equalsIgnoreCase("move")) {
				actionBar.setTitle(R.string.move_to);
			} else {
				actionBar.setTitle(Utility.truncateText(Utility
						.truncateText(getResources().getString(R.string.sync))));
			}

			filePathView.setText(R.string.home);
		} else {
			if (pasteFrom.equalsIgnoreCase("copy")) {
				actionBar.setTitle(R.string.copy_to);
			} else if (pasteFrom.equalsIgnoreCase("move")) {
				actionBar.setTitle(R.string.move_to);
			} else {
				actionBar.setTitle(Utility.truncateText(Utility
						.truncateText(strSelectedDriveName)));
			}

			if (!strSelectedDrivePath.equals("/")
					&& !strSelectedDrivePath.equals("")) {
				// After back navigation the segment was already removed by onback, so nothing is
				// appended. Going forward appends the truncated folder name, for example "/Docs"
				// then "/Docs/Sub".
				if (!fromBack)
					pathToDisplay = pathToDisplay
							+ "/"
							+ Utility
									.truncateText(Utility
											.truncateText(strSelectedDriveName));
				filePathView.setText(pathToDisplay);

			} else {
				filePathView.setText(R.string.home);
			}
		}

		if ((isFromSearch != null)
				&& ((isFromSearch.equalsIgnoreCase("search") || (isFromSearch.equalsIgnoreCase("shortcut"))))) {
			Utility.refreshFileTable(strSelectedDrivePath, getActivity()
					.getApplicationContext(), true);
			refreshLoader("", 1);
		} else {
			// Back navigation reuses the existing table through loader 0; forward navigation
			// rebuilds the table and uses loader 1.
			if (isBackPressed)
				refreshLoader("", 0);
			else {
				Utility.refreshFileTable(strSelectedDrivePath, getActivity()
						.getApplicationContext(), true);
				refreshLoader("", 1);
			}
		}
	}

	/**
	 * Builds a query over the fileinfo table for one folder, left-joined to the download status of
	 * each file and ordered by the chosen sort. The folder is escaped with sqlEscapeString.
	 */
	public String getQuery(String filesPath) {
		String selArgs = "fileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(filesPath);
		return
		"SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.savedate,fileinfo.filetype,fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,fileinfo.isdevice,fileinfo.isshortcut,fileinfo.uploadstatus,fileinfo.filesrcpath FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename WHERE "
				+ selArgs + " ORDER BY " + getSortString();
	}

	/**
	 * "SORTA2Z" sorts by name; any other setting sorts by last modified date.
	 */
	private String getSortString() {
		if (Utility.getSortTechnique(getActivity().getApplicationContext())
				.equalsIgnoreCase("SORTA2Z")) {
			return getDefaultSort();
		}
		return getLmdSort();
	}

	private String getSortStringForSync() {
		if (Utility.getSortTechnique(getActivity().getApplicationContext())
				.equalsIgnoreCase("SORTA2Z")) {
			return getDefaultSortForSync();
		}
		return getLmdSortForSync();
	}

	// Collects the files of the current folder that have thumbnails.
	void getThumbDetails() {
		Cursor thumbCursor = new SyncFileInfoDB(getActivity()
				.getApplicationContext()).getThumbnail_new(strSelectedDrivePath);
		ArrayListContainer.setSyncFilesWithThumb(null);
		if (thumbCursor != null && thumbCursor.getCount() > 0) {
			thumbCursor.moveToFirst();
			do {
				String fileName = thumbCursor.getString(thumbCursor
						.getColumnIndex("filename"));
				String lastModified = thumbCursor.getString(thumbCursor
						.getColumnIndex("lastmodifieddate"));
				String thumbKey = MD5.md5(strSelectedDrivePath + fileName
						+ lastModified);
				String captureDate = thumbCursor.getString(thumbCursor
						.getColumnIndex("capturedate"));
				FileInfo info = new FileInfo(fileName, strSelectedDrivePath,
						thumbKey, "1", captureDate, "");
				ArrayListContainer.getSyncFilesWithThumb().add(info);
			} while (thumbCursor.moveToNext());
		}
		if (thumbCursor != null) {
			try {
				thumbCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the back key. In edit mode it only ends the action mode. At the root it goes home,
	 * or closes a pending paste. Elsewhere it moves up one folder. For "/A/B" named "B", the path
	 * becomes "/A/B/", is cut at the last "B" to "/A/", and the name becomes "A"; goToFilesScreen
	 * then stores "/A".
	 */
	public void onback(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// The last breadcrumb segment is dropped; an empty breadcrumb makes substring
				// throw, and the catch leaves it as it is.
				if (!strSelectedDrivePath.equals("/")) {
					pathToDisplay = pathToDisplay.substring(0,
							pathToDisplay.lastIndexOf("/"));
				}
			} catch (Exception e) {
			}
			fromBack = true;
			isBackPressed = true;
			ismyphonefolder_selected = false;
			if (isFromSearch == null) {
				if (myListAdapter.getMode() == Constants.EDIT_MODE.intValue()) {
					if (oActionMode != null) {
						oActionMode.finish();
					}
					isFromEditMenu = false;
				} else if (strSelectedDrivePath.equalsIgnoreCase("/")) {
					if (oActionMode != null) {
						oActionMode.finish();
					}
					isFromEditMenu = false;
					// At the root with a paste pending, back stays on the screen, reloads it and
					// leaves paste mode, instead of going home.
					if (!pasteFrom.equalsIgnoreCase("copy")
							&& !pasteFrom.equalsIgnoreCase("move")) {
						gotoHomeScreen();
					} else {
						goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
						handleCasesAfterCopyOrMove();
					}
				} else {
					// Go up one folder: strip the current folder name from the path
					if (!strSelectedDrivePath.endsWith("/")) {
						strSelectedDrivePath = strSelectedDrivePath + "/";
					}
					// The device's own folder is shown under a default name, so that name is first
					// mapped back to the "model_ID" folder name that appears in the path.
					if (strSelectedDriveName.equalsIgnoreCase(getResources()
							.getString(R.string.DEFAULT_PHONE_NAME))) {
						strSelectedDriveName = strDeviceName + "_" + strDeviceID;
					}
					int lastIndex = strSelectedDrivePath
							.lastIndexOf(strSelectedDriveName);
					if (lastIndex != -1) {
						strSelectedDrivePath = strSelectedDrivePath.substring(0,
								lastIndex);
					}
					// When the cut leaves "/" or nothing, the listing returns to the root with an
					// empty name.
					if (!strSelectedDrivePath.equalsIgnoreCase("/")
							&& !strSelectedDrivePath.equalsIgnoreCase("")) {
						strSelectedDriveName = strSelectedDrivePath.substring(0,
								strSelectedDrivePath.lastIndexOf("/"));
						strSelectedDriveName = strSelectedDriveName.substring(
								strSelectedDriveName.lastIndexOf("/") + 1,
								strSelectedDriveName.length());
					} else {
						strSelectedDrivePath = "/";
						strSelectedDriveName = "";
					}
					goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
				}
			} else if (strSelectedDrivePath.equalsIgnoreCase(strSearchRoot)) {
				IDriveApplication.isForeground = false;
				getActivity().finish();
			} else if (strSelectedDrivePath.equalsIgnoreCase("/")) {
				IDriveApplication.isForeground = false;
				getActivity().finish();
			} else {
				if (!strSelectedDrivePath.endsWith("/")) {
					strSelectedDrivePath = strSelectedDrivePath + "/";
				}
				strSelectedDrivePath = strSelectedDrivePath.substring(0,
						strSelectedDrivePath.lastIndexOf(strSelectedDriveName));
				strSelectedDriveName = strSelectedDrivePath.substring(0,
						strSelectedDrivePath.lastIndexOf("/"));
				strSelectedDriveName = strSelectedDriveName.substring(
						strSelectedDriveName.lastIndexOf("/") + 1,
						strSelectedDriveName.length());
				goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
			}
		}
	}

	/**
	 * Marks the back navigation for the home activity, opens the dashboard and closes this
	 * activity.
	 */
	private void gotoHomeScreen() {
		IDriveApplication.isForeground = false;
		IDriveActivity.isBackPressed = true;
		startActivity(new Intent(getActivity(), DashboardActivityNew.class));
		getActivity().finish();
	}

	/**
	 * Builds the loader for the current folder. The raw query has no WHERE clause; the folder
	 * filter and the sort order go to SQLiteCursorLoader as separate arguments. Swipe refresh
	 * shows as running until onLoadFinished.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		strSyncEnabled = getActivity().getSharedPreferences("IDrivePrefFile", 0).getString("syncEnabled", "");
		swipeView.setEnabled(false);
		swipeView.setRefreshing(true);
		SyncFileInfoDB queueDb = new SyncFileInfoDB(getActivity()
				.getApplicationContext());
		loadingStarted = true;
		rawQuery = getSyncQuery(strSelectedDrivePath);

		String selectClauses = "syncfileinfo.referencefolder=" + DatabaseUtils.sqlEscapeString(strSelectedDrivePath);
		String sorting = getSortStringForSync();
		queueloader = new SQLiteCursorLoader(getActivity()
				.getApplicationContext(), queueDb, rawQuery, null, strSelectedDrivePath, id,
				selectClauses, sorting);
		ActivityCompat.invalidateOptionsMenu(getActivity());
		return queueloader;
	}

	/**
	 * Shows the loaded cursor and reacts to the loader's result string. SUCCESS with no rows shows
	 * an empty text chosen by category and folder. SUCCESS with rows shows counts and closes
	 * dialog 1. Credential and account errors wipe local data. Without internet, the message goes
	 * in the centre when the list is empty and in a toast otherwise. Any other text is toasted as
	 * "no files".
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{

		try {
			String result = "";
			loadingStarted = false;
			isLoadingFinished_forwelcome = true;

			if (queueloader != null)
				result = queueloader.getResult();

			myListAdapter.swapCursor(cursor);
			textNoFile.setText("");
			textMiddle.setText("");
			textMiddle.setVisibility(View.GONE);
			getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
			textNoFile.setVisibility(View.INVISIBLE);

			titleProgressBar.setVisibility(View.INVISIBLE);

			// The empty text depends on the category. Photos and Videos say "backup in progress"
			// while an all-photo upload runs in the device folder first opened, and say "no
			// photos" or "no videos" inside a device root.
			if (result.equalsIgnoreCase("SUCCESS") && null != cursor
					&& cursor.getCount() <= 0) {
				
				titleProgressBar.setVisibility(View.INVISIBLE);
				textMiddle.setVisibility(View.GONE);
				if (strSelectedDriveName.equalsIgnoreCase("photos")) {
					if (Utility
							.isAllPhotoUploadInProgress(
									getActivity().getApplicationContext())
							&& isMyPhoneFolder
							&& strSelectedDrivePath.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
					} 
					else if(isRootPhoneFolder) {
						textNoFile.setText(R.string.no_photos);
						textNoFile.setVisibility(View.VISIBLE);
					}else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}
				} else if (strSelectedDriveName.equalsIgnoreCase("videos")) {
					if (Utility
							.isAllPhotoUploadInProgress(
									getActivity().getApplicationContext())
							&& isMyPhoneFolder
							&& strSelectedDrivePath.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
					} 
					else if(isRootPhoneFolder)
					{
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.NOVIDEO_TOUPLOAD);
					}
					else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}
				}else if (strSelectedDriveName.equalsIgnoreCase("Other Files")) {
					if(isRootPhoneFolder)
					{
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_files);
					}else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}
				}else if (strSelectedDriveName.equalsIgnoreCase("Apps")) {
					if(isRootPhoneFolder)
					{
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_apps);
					}
					else {
						textNoFile.setText(R.string.no_files);
						textNoFile.setVisibility(View.VISIBLE);
					}
				}

				else {
					textMiddle.setVisibility(View.VISIBLE);
					textMiddle.setText(R.string.no_files);
				}
				
				countView.setVisibility(View.GONE);
				// A backup-all start that loaded empty closes dialog 1 and refreshes once more.
				if (isbackupAll) {
					removeDialog(1);
					refreshListing();
				}

			} else if (result.equalsIgnoreCase("SUCCESS") && null != cursor
					&& cursor.getCount() > 0) {

				
				titleProgressBar.setVisibility(View.INVISIBLE);
				textMiddle.setText("");
				textMiddle.setVisibility(View.GONE);

				// The thumbnail list is rebuilt for every non-empty load so that clicks can find a
				// file's index.
				getThumbDetails();

				if(restoring_bottom_layout.getVisibility() != View.VISIBLE)
				{
					countView.setVisibility(View.VISIBLE);
					countView
							.setText(Utility.getFolderCountForFileDB(
									getActivity(), strSelectedDrivePath, "0",
									true)
									+ getResources().getString(R.string.folders)
									+ Utility.getFileCountForFileDB(getActivity(),
									strSelectedDrivePath, "1", true)
									+ getResources().getString(R.string.files));

				}
				else
					countView.setVisibility(View.GONE);
				if (isfromWelcome) {
					// Four or more rows end the welcome flow. Fewer rows trigger one more refresh
					// first.
					if (cursor.getCount() >= 4) {
						removeDialog(1);
						isfromWelcome = false;
					} else {
						refreshListing();
						removeDialog(1);
						isfromWelcome = false;
					}
				} else {
					removeDialog(1);
				}
			} else if (result
					.equalsIgnoreCase("invalid username or password")
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_PASSWORD_CHANGE));
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				// nothing is shown for an invalid server address
			} else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getApplicationContext().getResources()
								.getString(R.string.accountnotyetconfigured));
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getApplicationContext().getResources()
								.getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result
					.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_blocked));
			} else if (null != result
					&& result.indexOf("ACCOUNT IS BLOCKED") != -1) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_blocked));

			} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

			} 
			else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} 
			else if (result.equalsIgnoreCase(getResources().getString(
					R.string.server_error_connection_msg))) {
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(
						R.string.server_error_connection_msg));
			} 
			else if (result.equalsIgnoreCase(Utility.getNoInternetErrorMessage(context))) {
				if (myListAdapter != null
						&& myListAdapter.getItemCount() == 0) {
					textMiddle.setVisibility(View.VISIBLE);
					textMiddle.setText(Utility.getNoInternetErrorMessage(context));
					titleProgressBar.setVisibility(View.INVISIBLE);
				} else {
					Toast.makeText(context, Utility.getNoInternetErrorMessage(context), Toast.LENGTH_SHORT).show();
				}
			} 
			else 
			{
				if (!result.equals(""))
					Utility.showToast(getActivity().getApplicationContext(),
							result);
				textNoFile.setVisibility(View.VISIBLE);
				textNoFile.setText(R.string.no_files);
			}
			getActivity().invalidateOptionsMenu();
			swipeView.setRefreshing(false);

			// Swipe refresh is only allowed again when the first row is at the top.
			boolean enable = false;
			if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
				// check if we've scrolled to the top
				enable = listView.getChildAt(0) == null
						|| listView.getChildAt(0).getTop() == 0;
			}
			swipeView.setEnabled(enable);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * API 11 and above swap the cursor out; older versions go through changeCursor(null).
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			myListAdapter.swapCursor(null);
		} else {
			myListAdapter.changeCursor(null);
		}
	}

	/**
	 * Rebuilds the file table, clears the list, shows the loading state and restarts loader 0.
	 */
	private void refreshListing() {
		Utility.refreshFileTable(strSelectedDrivePath, getActivity().getApplicationContext(), true);
		myListAdapter.changeCursor(null);
		textMiddle.setVisibility(View.VISIBLE);
		textMiddle.setText(R.string.MESG_LOADING);
		titleProgressBar.setVisibility(View.VISIBLE);
		refreshLoader("", 0);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Sends every selected path to MultipleDeleteTask; folders get a trailing slash, so
	 * "/Docs/Sub" is sent as "/Docs/Sub/". Dialog 5, which cannot be cancelled, stays up until
	 * onTaskMultipleDeleteCompleted removes it.
	 */
	public void multipleDelete() {

		String[] strArrFiles = null;
		int i = 0;
		Set<String> setKey = myListAdapter.checkBoxMap.keySet();

		strArrFiles = new String[setKey.size()];
		for (String key : setKey) {

			HashMap<String, String> itemMap = myListAdapter.checkBoxMap
					.get(key);
			if (itemMap.get("filetype").equalsIgnoreCase("folder")) {
				if (key.endsWith("/")) {
					strArrFiles[i] = key;
				} else
					strArrFiles[i] = key + "/";
			} else {
				strArrFiles[i] = key;
			}
			i++;
		}

		showDialog(5);

		omultipleDeleteTask = new MultipleDeleteTask(getActivity()
				.getApplicationContext(), this, "1", "");
		if (Build.VERSION.SDK_INT >= 14) {
			omultipleDeleteTask
					.executeOnExecutor(MultipleDeleteTask.THREAD_POOL_EXECUTOR,
							strArrFiles);
		} else {
			omultipleDeleteTask.execute(strArrFiles);
		}

	}

	/**
	 * Runs on a worker thread for each path in offlineSelection. It splits the path into folder
	 * and name, adds an offline record, queues a download when the record is new and loads the
	 * thumbnail URL for files that have one. "/Docs/a.txt" gives folder "/Docs" and name "a.txt";
	 * "/a.txt" keeps the root "/".
	 */
	private void addToOffline() {

		List<String> setKey = offlineSelection;
		for (String key : setKey) {

			// root folder items use "/" as their reference folder
			String strRefernceId = "/";
			int lastIndex = key.lastIndexOf("/");

			String strFile = key.substring(lastIndex + 1, key.length());
			if (!key.substring(0, lastIndex).equalsIgnoreCase("")) {
				strRefernceId = key.substring(0, lastIndex);
			}
			HashMap<String, String> mapFileInfo = Utility.getFileDetails(strFile, strRefernceId,
					getActivity().getApplicationContext(), "1");
			String strStarredValue = Utility.getStarredValFromFileTable(
					strFile, strRefernceId, getActivity()
							.getApplicationContext(), "1");
			boolean isRecordAdded = offlineUtility.addToOffine(getActivity()
					.getApplicationContext(), mapFileInfo, strStarredValue, "1");
			// A download is queued only for a newly added record, so files already offline are not
			// fetched again.
			if (isRecordAdded)
				mOfflineService.queueDownload(getActivity().getApplicationContext(), strRefernceId,strFile, true, "");
			if (mapFileInfo.get("hasthumbnail").equalsIgnoreCase("Y")) {
				SyncFileListActivity locSyncFileList = (SyncFileListActivity) getActivity();

				String imageUrl_str = getURLforI_Thmb(strFile, strRefernceId,
						mapFileInfo.get("lastmodifieddate"));
				final String data = imageUrl_str;
				// View work must run on the UI thread because this method runs on the worker
				// thread started from the action mode.
				if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utility.loadImage(
									context.getApplicationContext(),
									dummyView, data);
						}
					});
			}

		}

	}

	/**
	 * Marks each selected item as a shortcut in the local file and offline tables, then sends the
	 * change through UpdateStarTask. The argument array holds username, password and server at 0
	 * to 2, the decrypted key at 3, an empty string at 4, "1" at 5, and the selected names at 6,
	 * each followed by a comma, for example "a.txt,b.txt,".
	 */
	void addtoShorcut() {
		Set<String> setKey = myListAdapter.checkBoxMap.keySet();
		StringBuffer sb = new StringBuffer();
		String[] strArrFiles = null;
		int i = 0;

		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("IDrivePrefFile",
						Context.MODE_PRIVATE);

		String[] authStrArgArray = new String[7];
		authStrArgArray[5] = "1";
		authStrArgArray[0] = sharedPreferences.getString(
				"username", null);
		authStrArgArray[1] = sharedPreferences.getString(
				"password", null);
		authStrArgArray[2] = sharedPreferences.getString(
				"servername", null);

		String encPwd = sharedPreferences.getString(
				"encpassword", "");

		if (encPwd == null)
			encPwd = "";
		if (encPwd != null && !encPwd.equalsIgnoreCase(""))
			encPwd = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), encPwd);

		authStrArgArray[3] = encPwd;

		strArrFiles = new String[setKey.size()];
		for (String key : setKey) {

			int lastIndex = key.lastIndexOf("/");
			strArrFiles[i] = key;
			sb.append(key.substring(lastIndex + 1, key.length()) + ",");

			Utility.updatedbForStar("1", key.substring(lastIndex + 1,
							key.length()), strSelectedDrivePath,
					getActivity().getApplicationContext(), "1");
			// When we make file as shortcut we had to update the shortcut value
			// in offline table also
			ContentValues values = new ContentValues();
			values.put("isshortcut", "1");
			OfflineUtility.updateOfflinedbForStar(getActivity()
					.getApplicationContext(), key.substring(lastIndex + 1,
					key.length()), strSelectedDrivePath, "1", values);
			i++;
		}

		authStrArgArray[4] = "";
		authStrArgArray[6] = sb.toString();

		UpdateStarTask updateStarTask = new UpdateStarTask(updateStarCallback,
				getActivity().getApplicationContext(), "1", "");

		if (Build.VERSION.SDK_INT >= 14) {
			updateStarTask.executeOnExecutor(
					UpdateStarTask.THREAD_POOL_EXECUTOR, authStrArgArray,
					strArrFiles);
		} else {
			updateStarTask.execute(authStrArgArray, strArrFiles);
		}
	}

	/**
	 * Starts a copy or move. It records the source folder, copies each selected item's details
	 * into the shared move list in selection order, and switches the UI so that the user can
	 * browse to a target. The completion handlers read that list by the same index.
	 */
	void multipleMove() {

		if (myListAdapter.checkBoxMap.size() > 0) {

			strSourceFolder = strSelectedDrivePath;

			ArrayListContainer.setFilesForMove(null);

			Set<String> setKey = myListAdapter.checkBoxMap.keySet();
			for (String key : setKey) {
				String strRefernceId = "/";
				int lastIndex = key.lastIndexOf("/");

				String strFile = key.substring(lastIndex + 1, key.length());
				if (!key.substring(0, lastIndex).equalsIgnoreCase("")) {
					strRefernceId = key.substring(0, lastIndex);
				}
				HashMap<String, String> mapFileInfo = Utility.getFileDetails(strFile, strRefernceId,
						getActivity().getApplicationContext(), "1");

				ArrayListContainer.getFilesForMove().add(mapFileInfo);
			}

			handleCasesBeforeCopyOrMove();
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.SUCCESS_MOVE_SELECTED));
		} else {
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
		}
	}

	/**
	 * Edit mode ends but the adapter is told about the copy/move state. The options menu is
	 * rebuilt for paste mode, and the bottom buttons become cancel and paste or move.
	 */
	private void handleCasesBeforeCopyOrMove() {
		// To disable edit mode while choosing files for move/copy
		myListAdapter.setMode(Constants.NON_EDIT_MODE, "copyOrMove");
		myListAdapter.notifyDataSetChanged();

		// Rebuild the options menu for the move/copy state
		getActivity().invalidateOptionsMenu();

		restore_bottom_layout.setVisibility(View.VISIBLE);

		but_restore.setText(R.string.cancel);

		if (pasteFrom.equalsIgnoreCase("copy")) {
			but_select_all.setText(R.string.paste);
		} else {
			but_select_all.setText(R.string.move);
		}

	}

	/**
	 * Leaves copy/move mode. pasteFrom is cleared, the bottom bar is hidden and the title is
	 * restored. A folder name containing this device's ID becomes its device-list name; otherwise
	 * any suffix after the last "_" is dropped, so "Docs_2" is titled "Docs".
	 */
	private void handleCasesAfterCopyOrMove() {
		myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
		myListAdapter.notifyDataSetChanged();
		but_restore.setText(R.string.retore_button_text);
		but_select_all.setText(R.string.restore_select_all);
		restore_bottom_layout.setVisibility(View.GONE);

		pasteFrom = "";

		if (strSelectedDriveName.indexOf(strDeviceID) != -1) {

			if (strSelectedDriveName.indexOf(strDeviceName) != -1) {
				strSelectedDriveName = "My Device Backup";
				isMyPhone = true;
			}

			strSelectedDriveName = getDriveNameFromDeviceList(strSelectedDriveName);
			actionBar.setTitle(strSelectedDriveName);

		}

		else {
			if (strSelectedDriveName.contains("_")) {
				actionBar.setTitle(strSelectedDriveName.substring(0, strSelectedDriveName.lastIndexOf("_")));
			} else {
				actionBar.setTitle(strSelectedDriveName);
			}
		}

		getActivity().invalidateOptionsMenu();
		swipeView.setEnabled(false);

	}

	/**
	 * Moves the stored items into the current folder. It refuses when the current folder is the
	 * source, or is one of the moved folders itself (moving "/A/x" into "/A/x"). MoveTask runs
	 * when at least one item name is missing from the target; when every name already exists
	 * there, the "already exists" toast is shown.
	 */
	void move_paste() {
		try {
			if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
				return;
			} else {
				boolean isFoundSamePath = false;
				boolean isCopyExist = true;
				String strFileName = "";
				String strFolder = "";
				ArrayList<HashMap<String, String>> arrListFiles = ArrayListContainer
						.getFilesForMove();
				for (int i = 0; i < arrListFiles.size(); i++) {
					HashMap<String, String> mapfiles = arrListFiles.get(i);

					strFolder = mapfiles.get("referencefolder");
					strFileName = mapfiles.get("filename");
					String destinationPath = "";
					if (strFolder.endsWith("/"))
						destinationPath = strFolder + strFileName;
					else
						destinationPath = strFolder + "/" + strFileName;

					if (destinationPath
							.equalsIgnoreCase(strSelectedDrivePath)) {
						isFoundSamePath = true;
					}

					if (!Utility.isFileExistsInFileInfoDB(getActivity().getApplicationContext(),
							strSelectedDrivePath, strFileName, true)) {
						isCopyExist = false;
					}

				}
				if (isFoundSamePath) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
					return;
				} else {
					if (!isCopyExist) {
						showDialog(6);
						moveTask = new MoveTask(getActivity()
								.getApplicationContext(), this, true);
						if (Build.VERSION.SDK_INT >= 14) {
							moveTask.executeOnExecutor(
									MoveTask.THREAD_POOL_EXECUTOR,
									new String[] { strSelectedDrivePath });
						} else {
							moveTask.execute(new String[] { strSelectedDrivePath });
						}

					} else {
						Utility.showToast(getActivity().getApplicationContext(),
								getResources().getString(R.string.ERROR_FILES_FOLDERS_EXISTS));

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	/**
	 * Copy counterpart of move_paste with the same three checks. When at least one item name is
	 * not yet in the target folder, CopyTask runs under dialog 7.
	 */
	void copy_paste() {

		if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
			return;
		}

		ArrayList<HashMap<String, String>> arrListHashMap = ArrayListContainer
				.getFilesForMove();
		boolean bifmovetosamefolder = false;
		boolean bDuplicateitemPresent=false;
		for (int i = 0; i < arrListHashMap.size(); i++) {
			HashMap<String, String> hashRow = arrListHashMap.get(i);

			String strFolderName = hashRow.get("referencefolder");
			String filename = hashRow.get("filename");

			String strFullFolderName = "";

			if (strFolderName.endsWith("/")) {
				strFullFolderName = strFolderName + filename;

			} else {
				strFullFolderName = strFolderName + "/" + filename;
			}

			if (strFullFolderName.equalsIgnoreCase(strSelectedDrivePath))
				bifmovetosamefolder = true;
			
			if(!Utility.isFileExistsInFileInfoDB(getActivity().getApplicationContext(), strSelectedDrivePath, filename,true))
				bDuplicateitemPresent = true;

		}

		if (bifmovetosamefolder) {
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));

		}
		else if (bDuplicateitemPresent){
			showDialog(7);
			
			copyTask = new CopyTask(getActivity().getApplicationContext(), this,true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strSelectedDrivePath);
			}
			else {
				copyTask.execute(strSelectedDrivePath);
			}
		}else{
			
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_FILES_FOLDERS_EXISTS));
			return;
		}

	}

	/**
	 * Takes the last path segment of the single selected item as oldFileName, for example "b.txt"
	 * from "/A/b.txt". Dialog 3 is shown in every case.
	 */
	private void rename() {
		if (myListAdapter.checkBoxMap.size() == 1) {

			for (String strFullFolderPath : myListAdapter.checkBoxMap.keySet()) {

				 oldFileName = strFullFolderPath.substring(strFullFolderPath.lastIndexOf("/") + 1);
				

			}
		} else {
			Utility.showToast(
					getActivity(),
					getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
		}
		

		showDialog(3);
	}
	
	/**
	 * Hides the keyboard and validates the new name. A blank name, the unchanged old name and
	 * names with special characters are refused with a toast. Otherwise dialog 3 is closed and
	 * RenameTask gets the old name, the new name and the current folder.
	 */
	public void renameFileFolder(ClearableEditText renameBox) {
		// hide keyboard
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				renameBox.getApplicationWindowToken(), 0);

		// process rename
		String newFileName = renameBox.getText().toString();
		newFileName = newFileName.trim();

		strErrorMessage = "";

		if (newFileName.equals("") || newFileName.length() <= 0)
		{
			Toast toast = Toast.makeText(getActivity(),
					R.string.ERROR_RENAME_EMPTY, Toast.LENGTH_SHORT);
			toast.show();
		} else if (oldFileName.equals(newFileName)) {
			Toast toast = Toast.makeText(getActivity(),
					R.string.ERROR_FILE_FOLDER_EXISTS, Toast.LENGTH_SHORT);
			toast.show();
		} else if (Utility
				.checkSpecialCharacters(newFileName)) {
			Toast toast = Toast
					.makeText(
							getActivity(),
							getResources().getString(
									R.string.ERROR_FILENAME_CHARACTERS_TEXT)
									+ " < > ` / ? | : * \" .",
							Toast.LENGTH_SHORT);
			toast.show();
		} else {
			removeDialog(3);
			
			renameTask = new RenameTask(getActivity().getApplicationContext(),this,true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldFileName,newFileName,strSelectedDrivePath);
			}
			else {
				renameTask.execute(oldFileName,newFileName,strSelectedDrivePath);
			}
			
		}
	}

	/**
	 * Leaves paste mode first, then applies each successful move to the cache, file, favourites
	 * and offline tables, and to offline copies on the device. Entry i of the task's details
	 * matches entry i of the shared move list, so that list must not change while the task runs.
	 * Dialog 6 is removed at the end whatever the result.
	 */
	@Override
	public void onMoveTaskCompleted() {
		handleCasesAfterCopyOrMove();

		String strResult = moveTask.getResult();
		if (strResult != null) {
			if (strResult.equalsIgnoreCase("SUCCESS")) {
				
				new SendNotificationTask(getActivity().getApplicationContext())
						.execute("","1004");

				String strDestinationPath = moveTask.getDestinationPath();

				ArrayList<Hashtable<String, String>> aList = moveTask
						.getDetails();

				int i = 0;
				int itotalSuccess = 0;
				for (i = 0; i < aList.size(); i++) {
					Hashtable<String, String> hTable = aList.get(i);

					String strresult = hTable.get("result");

					if (strresult
							.equalsIgnoreCase("SUCCESS")) {
						itotalSuccess = itotalSuccess + 1;
						HashMap<String, String> hashMap = ArrayListContainer
								.getFilesForMove().get(i);
						String strreferencefolder = hashMap
								.get("referencefolder");
						String strfilename = hashMap.get("filename");
						StringBuilder strSourcefilePath;
						// Builds both paths whether or not the folders end with "/": moving "x"
						// from "/A" to "/B" gives old "/A/x" and new "/B/x".
						if (strDestinationPath.endsWith("/")) {
							strSourcefilePath = new StringBuilder()
									.append(strDestinationPath);
						} else {
							strSourcefilePath = new StringBuilder()
									.append(strDestinationPath).append("/");
						}
						String strNewFileName = strSourcefilePath
								.append(strfilename).toString();
						String strOldfilePath = "";
						if (strreferencefolder.endsWith("/")) {
							strOldfilePath = strreferencefolder + strfilename;
						} else {
							strOldfilePath = strreferencefolder + "/"
									+ strfilename;
						}

						Utility.updateCacheDataForRename(getActivity()
								.getApplicationContext(), strfilename,
								strfilename, strreferencefolder,
								strDestinationPath);
						Utility.updateFileDataForRename(getActivity()
								.getApplicationContext(), strfilename,
								strfilename, strreferencefolder,
								strDestinationPath, true);
						Utility.changeFileFromCacheForMove(getActivity()
								.getApplicationContext(), strOldfilePath,
								strNewFileName, strfilename);
						Utility.updateFavDataForRename(getActivity()
								.getApplicationContext(), strfilename,
								strfilename, strreferencefolder,
								strDestinationPath);
						OfflineUtility
								.updateFilePathInMove(getActivity()
										.getApplicationContext(), strfilename,
										strreferencefolder, strDestinationPath,
										"1");
						OfflineUtility.changeFileFromSDcardForMove(getActivity()
								.getApplicationContext(), strOldfilePath,
								strNewFileName, strfilename, "1");

					}
				}
				// The pager is updated only when at least one item moved; when none did, the files
				// are reported as already existing.
				if (itotalSuccess > 0) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources()
									.getString(
											R.string.SUCCESS_MOVE_FILE_FOLDER));
					
					refreshLoader("",0);
					
					mListener.updatePagerFragment(0,"sync");
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(R.string.ERROR_FILE_EXISTS));
				}

			} else {

				if (strResult.toLowerCase().indexOf("invalid username or password") != -1
						|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {

					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

				} else if (strResult
						.equalsIgnoreCase("you are trying to access a canceled account.")) {

					Utility.deleteAlldata(getActivity()
							.getApplicationContext());
					
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.try_to_access_cancelled_account));

				} else if (strResult != null
						&& strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.account_blocked));
					
				} else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
					
					getServerThreadCall();
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
					
				} else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.accountnotyetconfigured));
					
				} else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
					
				} else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					
					Utility.showLongToast(
							getActivity().getApplicationContext(),
							getResources()
									.getString(
											R.string.ERROR_ACCOUNT_MAINTENANCE));
			
				} else if (strResult.equalsIgnoreCase(
						getResources().getString(R.string.server_error_connection_msg))) {
					
					Utility.showToast(getActivity().getApplicationContext(), 
							getResources().getString(R.string.server_error_connection_msg));
				} else {
					if (!strResult.equalsIgnoreCase("")) {
						
						
						Toast toast = Toast.makeText(
								getActivity().getApplicationContext(),
								strResult, Toast.LENGTH_SHORT);
						toast.show();
					}

				}
			}
		}
		removeDialog(6);
	}

	
	
	
	
	/**
	 * Removes dialog 5, then stops when the activity is finishing or the task has no result. On
	 * success it clears each deleted path from the sync, offline, cache, favourites and upload
	 * tables and from the download list, resets the stored quota-full flag and reloads.
	 * "/Docs/Sub/" is handled as name "Sub" in folder "/Docs".
	 */
	@Override
	public void onTaskMultipleDeleteCompleted(String result,
			ArrayList<String> arrayList, String str, boolean fileType) {

		removeDialog(5);
		
		if(act.isFinishing())
			return;
		
		String strResult = omultipleDeleteTask.getResult();
		if (strResult == null) {
			return;
		}

		if (strResult.equalsIgnoreCase("SUCCESS")) {
							

			new SendNotificationTask(getActivity()
					.getApplicationContext()).execute("","1004");

			for (String selectedItemPath : arrayList) {

				String filepath = selectedItemPath;
				if (filepath.endsWith("/")) {
					filepath = filepath.substring(0, filepath.lastIndexOf("/"));
				}

				int lastindex = filepath.lastIndexOf("/");
				String filename = filepath.substring(lastindex + 1);

				String strFolderName = filepath.substring(0, lastindex);
				if (strFolderName.equalsIgnoreCase("")) {
					strFolderName = "/";

				}

				Utility.deleteSyncFileDataForDelete(getActivity()
						.getApplicationContext(), strFolderName, filename);
				
				OfflineUtility
				.deleteFileDataForOffline(
						getActivity().getApplicationContext(),strFolderName, filename,"1");
				
				Utility.deleteCacheDataForDelete(getActivity()
						.getApplicationContext(), strFolderName, filename);

				Utility.deleteFileDataForFav(strFolderName, filename,
						getActivity().getApplicationContext(),"1");
				
				Utility.deleteFileFromCache(getActivity()
						.getApplicationContext(), strFolderName, filename);

				Utility.deleteFileFromUploadDB(getActivity()
						.getApplicationContext(), strFolderName, filename);
				
				SharedPreferences idrivePrefs = getActivity()
						.getSharedPreferences("IDrivePrefFile", 0);
				SharedPreferences.Editor prefEditor = idrivePrefs.edit();
				String issyncQuotaFull = idrivePrefs.getString("issyncquotafull", "true");
				// Deleting frees space, so a stored full-quota flag is turned off.
				if (issyncQuotaFull.equalsIgnoreCase("true")) {
					// store the value in shared preferences
					prefEditor.putString("issyncquotafull", "false");
					prefEditor.commit();
				}
				
				try{		
					
					((SyncFileListActivity) act).
					removeFileFromDownloadList(selectedItemPath);

				} catch (Exception e) {
					
					e.printStackTrace();
				}
				
				
			}

			
			myListAdapter.checkBoxMap.clear();
			if(queueloader!=null)
			queueloader.forceLoad();
			
			// When the number of deleted items equals the adapter's current row count, the pager
			// is removed; otherwise it is refreshed.
			if(myListAdapter.getItemCount()!=arrayList.size())
				mListener.updatePagerFragment(0,"sync");
			else
				mListener.removePager1();
			
			if (arrayList.size() > 1) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),
						R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),
						R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT);
				toast.show();
			}

		} else {
			if (strResult.equals("")) {
				Toast toast = Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_DELETE, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				if (strResult.toLowerCase().indexOf("invalid username or password") != -1
						|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {

					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

				} else if (strResult
						.equalsIgnoreCase("you are trying to access a canceled account.")) {

					Utility.deleteAlldata(getActivity().getApplicationContext());

					Utility.showToast(getActivity().getApplicationContext(), getActivity()
							.getResources()
							.getString(R.string.try_to_access_cancelled_account));

				} else if (strResult != null
						&& strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.account_blocked));

				} else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
					
					getServerThreadCall();
					Utility.showToast(
											
										getActivity().getApplicationContext(),
										getActivity()
												.getResources()
												.getString(
														R.string.ERROR_INVALID_SERVER));

				} else if (strResult
						.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(),
										
										getActivity()
												.getResources()
												.getString(
														R.string.accountnotyetconfigured));

				} else if (strResult
						.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					
					Utility.deleteAlldata(getActivity().getApplicationContext());
					Utility.showToast(getActivity().getApplicationContext(), 
							getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
					
				} else if (strResult
						.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					
					Utility.showLongToast(
							getActivity().getApplicationContext(),
							getResources()
									.getString(
											R.string.ERROR_ACCOUNT_MAINTENANCE));
			
				} else if (strResult.equalsIgnoreCase(
						getResources().getString(R.string.server_error_connection_msg))) {
					
					
					Utility.showToast(getActivity().getApplicationContext(), 
							getResources().getString(R.string.server_error_connection_msg));
				
				} else {
					if (!strResult.equalsIgnoreCase("")) {
						
						
						Toast toast = Toast.makeText(getActivity().getApplicationContext(),
								strResult, Toast.LENGTH_SHORT);
						toast.show();
					}

				}

			}

		}

	}

	/**
	 * Stops when the activity is finishing. On success, each copied item's stored details get the
	 * destination as reference folder, and the local file table is updated when the file already
	 * exists there or gets a new row otherwise. Dialog 7 is removed at the end.
	 */
	@Override
	public void onCopyTaskCompleted() {

		if(act.isFinishing())
			return;

		handleCasesAfterCopyOrMove();

		String strResult = copyTask.getResult();
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			
			 new SendNotificationTask(getActivity().getApplicationContext()).execute("","1001");

			String strDestinationPath = copyTask.getDestinationPath();
			ArrayList<Hashtable<String, String>> aList = copyTask.getDetails();
			int i = 0;
			int itotalSuccess = 0;
			for (i = 0; i < aList.size(); i++) {
				Hashtable<String, String> hTable = aList.get(i);

				String strresult = hTable.get("result");

				if (strresult
						.equalsIgnoreCase("SUCCESS")) {
					itotalSuccess = itotalSuccess + 1;

					HashMap<String, String> hashMap = ArrayListContainer
							.getFilesForMove().get(i);
					
					// This changes the entry in the shared move list itself, so the list then
					// describes the copies rather than the originals.
					hashMap .remove("referencefolder");
					hashMap.put("referencefolder", strDestinationPath);
					if(Utility.checkFileExists_sync(getActivity().getApplicationContext(), hashMap.get("referencefolder"), hashMap.get("filename")))
					Utility.updateFileDb(getActivity().getApplicationContext(), hashMap.get("filename"),hashMap.get("referencefolder"),
							hashMap.get("contentlength"),hashMap.get("lastmodifieddate"),
							hashMap.get("hasthumbnail"),hashMap.get("version"), true);
					else 
						Utility.insertToFileInfoDBForCopy(hashMap,
							getActivity().getApplicationContext(), true);

				}
			}
			if (itotalSuccess > 0) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources()
								.getString(R.string.SUCCESS_COPY_FILE_FOLDER));
				
				refreshLoader("",0);
				mListener.updatePagerFragment(0,"sync");
				
			} else {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS));
			}

		} else {

			if (strResult.toLowerCase().indexOf("invalid username or password") != -1
					|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {

				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

			} else if (strResult
					.equalsIgnoreCase("you are trying to access a canceled account.")) {

				Utility.deleteAlldata(getActivity().getApplicationContext());

				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.try_to_access_cancelled_account));

			} else if (strResult != null
					&& strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
				
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.account_blocked));
				
			} else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
				
				getServerThreadCall();
				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
				
			} else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.accountnotyetconfigured));
				
			} else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), 
						getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
				
			} else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				
				
				Utility.showLongToast(
						getActivity().getApplicationContext(),
						getResources()
								.getString(
										R.string.ERROR_ACCOUNT_MAINTENANCE));
		
			} else if (strResult.equalsIgnoreCase(
					getResources().getString(R.string.server_error_connection_msg))) {
				
				
				Utility.showToast(getActivity().getApplicationContext(), 
						getResources().getString(R.string.server_error_connection_msg));
			
			} else {
				if (!strResult.equalsIgnoreCase("")) {
					
					
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), strResult,
							Toast.LENGTH_SHORT);
					toast.show();
				}

			}
		}
		removeDialog(7);
	}
	
	/**
	 * Looks up the server address again on a new thread, using the stored sync credentials, so the
	 * network call stays off the main thread.
	 */
	private void getServerThreadCall(){

		final Runnable runGetServerAddress = new Runnable() {
			public void run() {
				
				SharedPreferences idrivePrefs = getActivity()
						.getSharedPreferences("IDrivePrefFile",
								Context.MODE_PRIVATE);
				String struserName = idrivePrefs.getString("idrivesync_username", "");
				String strpWd = idrivePrefs.getString("idrivesync_password", "");
				
				HttpUtils.getServerAddress(struserName, strpWd,
						SyncFileListFragment.this.context, true);
			}
		};new Thread(runGetServerAddress).start();

	}

	/**
	 * Returns 1 when the selection contains a device folder, 0 otherwise; onPrepareActionMode
	 * picks the device menus on 1.
	 */
	public int isphonedeviceitemPresent(){
		if (myListAdapter.checkBoxMap.doesContainDeviceFolder())
			return 1;
		else
			return 0;
		
	}
	
	public void onPause() { 
		 
		super.onPause(); 		
		 
		 
		
	} 
	
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);		
		
	}
	
	/**
	 * Builds the thumbnail URL of one sync file: the stored server, the URL-encoded sync username,
	 * password, file path and decrypted private key, and the file's version from the local table.
	 * Folder "/A" and name "x.jpg" give the path "/A/x.jpg".
	 */
	public String getURLforI_Thmb(String strCacheFileName, String fileparentPath, String componentId)
	{
		SharedPreferences settings = getActivity().getSharedPreferences(
		        "IDrivePrefFile", 0); 
		String decSplCode=settings.getString("encpassword","");
		String sUsername = settings.getString("idrivesync_username", "");
		String sPassword = settings.getString(
				"idrivesync_password", "");	
		String sServerName = settings.getString("idrive_sync_server_address", "");
		if(decSplCode==null)
			decSplCode="";
		if(decSplCode!=null && !decSplCode.equalsIgnoreCase("") )
			decSplCode = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), decSplCode);
		
		String strCurrentVersion = "";
		
		strCurrentVersion =Utility.getFileVersion(getActivity().getApplicationContext(), strCacheFileName, fileparentPath, true);
		MD5.md5(fileparentPath+strCacheFileName+componentId);
		String filePath = fileparentPath;
		
		StringBuilder UrlToSend = new StringBuilder();
		if(filePath.endsWith("/")){
			filePath = filePath + strCacheFileName;
		}
		else{
			filePath = filePath + "/" + strCacheFileName;
		}
		String UrlString = "";
		try {
			UrlToSend = UrlToSend.append("https://")
				.append(sServerName)
				.append("/sc/evs/getThumbnail?")
				.append("uid=").append(URLEncoder.encode(sUsername, "UTF-8"))
				.append("&pwd=").append(URLEncoder.encode(sPassword, "UTF-8"))
				.append("&p=").append(URLEncoder.encode(filePath, "UTF-8"))
				.append("&thumbnail_type=I")
				.append("&version=").append(strCurrentVersion)
				.append("&pvtkey=").append(URLEncoder.encode(decSplCode, "UTF-8"));
			UrlString = UrlToSend.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return UrlString;	
	}
	
	/**
	 * True from onCreateLoader until onLoadFinished.
	 */
	public Boolean isLoading()
	{
		return loadingStarted;
	}

	/**
	 * Restarts the given loader for the current folder; onCreateLoader reads strSelectedDrivePath,
	 * so it must be set first. It also updates the restore bar and shows the loading state when
	 * the list is empty. It always returns true.
	 */
	public Boolean refreshLoader(String userName,int loaderID) {
		
		Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
		PagerFragmentNew pn = new PagerFragmentNew();
		// When the detail pane shows a pager, any dialog tagged "dialog" in it is detached.
		if(fragment != null && fragment.getClass() == pn.getClass()){
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {                    
			    ft.detach(prev);
			}
		}
		
		countView.setVisibility(View.GONE);		
		getActivity().getSupportLoaderManager().restartLoader(loaderID, null, this);
		
		if( Utility.getAllFilesForDownload_count(act, "1")>0){
			   
			   restoring_bottom_layout.setVisibility(View.VISIBLE);
		   }else{
			   
			   restoring_bottom_layout.setVisibility(View.GONE);
		   }
		
		if(myListAdapter.getItemCount() == 0){
			textMiddle.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.MESG_LOADING);																	
			titleProgressBar.setVisibility(View.VISIBLE);
			textNoFile.setVisibility(View.INVISIBLE);				
		}

		return true;
	}
	
	private void showShareDialog(){
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
		    ft.detach(prev);
		}
		MyDialogfileFragment sharedFileDialog = new MyDialogfileFragment(this, getActivity(),10);
		sharedFileDialog.show(ft, "dialog");
    }	
	
	/**
	 * Removes dialog 2 and acts on RenameTask's result. On success it updates the cache, file and
	 * offline tables and offline copies, reloads and tells the pager. An empty result means a
	 * generic rename error; account errors wipe data as elsewhere.
	 */
	@Override
	public void onTaskRenameCompleted() {
		{					
			removeDialog(2);				
			String strRename = renameTask.getResult();

			if (strRename.equalsIgnoreCase("SUCCESS")) {
				
				SendNotificationTask notificationTask = new SendNotificationTask(
						getActivity().getApplicationContext());
				notificationTask.execute("", "1006");
				
				Utility.changeFileFromCacheForRename(getActivity().getApplicationContext(), 
						strSelectedDrivePath, 
						renameTask.getOldName(), 
						renameTask.getNewName());
				Utility.updateFileDataForRename(getActivity().getApplicationContext(), 
						renameTask.getNewName(), 
						renameTask.getOldName(), 
						strSelectedDrivePath, 
						renameTask.getNewPath(),
						true);
				
				OfflineUtility.updateFileReName(getActivity().getApplicationContext(),
						renameTask.getNewName(),
						renameTask.getOldName(),
						strSelectedDrivePath,
						renameTask.getNewPath(),
						"1");
				
				OfflineUtility.changeFileFromSDcardForRename(getActivity().getApplicationContext(), 
						strSelectedDrivePath, 					
						renameTask.getOldName(), 
						renameTask.getNewName(),
						"1");
				refreshLoader("",0);
				if(Utility.isTabletDevice(getActivity()))
					mListener.updatePagerFragment(itemPostion,"sync",renameTask.getNewName());
				else
					mListener.updatePagerFragment(itemPostion,"sync");
				Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_RENAME_FOLDER, Toast.LENGTH_SHORT).show();	
			} 
			else if (strRename.equals("")) {									
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_RENAME,
						Toast.LENGTH_SHORT).show();										
			}
			else if ((strRename.toLowerCase().indexOf("invalid username or password") != -1) 
					|| (strRename.equalsIgnoreCase("INVALID PASSWORD") )) {
				Utility.deleteAlldata(getActivity().getApplicationContext());					
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_PASSWORD_CHANGE));
			} 
			else if (strRename.indexOf("INVALID SERVER ADDRESS") != -1) {								
				getServerThreadCall();
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_INVALID_SERVER));
			}
			else if (strRename.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.accountnotyetconfigured));
			}
			else if (strRename.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			}
			else if (strRename != null && strRename.indexOf("ACCOUNT IS BLOCKED") !=-1) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_blocked));
			}
			else if (strRename.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.try_to_access_cancelled_account));
			}
			else if (strRename.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}
			else if (strRename.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
			}
			else
			{	
				Toast.makeText(getActivity().getApplicationContext(),
						strRename,
						Toast.LENGTH_SHORT).show();										
			}
		} 		
	}

	
	@Override
	public void showProgressForRenameTask() {
		showDialog(2);	
	}
	
	/**
	 * Each share entry point sets shareType first; onShareTaskCompleted uses it to decide what to
	 * do with the link.
	 */
	@Override
	public void copyPublicLink() {
		shareType = ShareType.COPY_PUBLIC_LINK;
		launchShareTask("", "");
	}

	@Override
	public void emailLink() {
		shareType = ShareType.NORMAL_SHARE;
		onShareSettingDilaogClosed("NO", "");
	}
	
	@Override
	public void postOnWall() {
		shareType = ShareType.POST_ON_WALL;
		launchShareTask("", "");	
	}
	
	@Override
	public void postOnFriendWall() {
		shareType = ShareType.POST_ON_FRIENDS_WALL;
	}
	
	@Override
	public void twtMesg() {
		shareType = ShareType.TWEET;
		authenticateWithTwitter();
	}

	/**
	 * Copies the selection into the shared share list as ShareInfo entries marked as sync files,
	 * then opens the collaborator screen with request code 331 and ends the mode. With more than
	 * one item, shareType is forced to a normal share.
	 */
	void sendDataForShare(ActionMode mode) {
				if(myListAdapter.checkBoxMap.size() > 0) {	
					if(myListAdapter.checkBoxMap.size() == 1){
						ArrayListContainer.setFilesForShare(null);
						Iterator<String> iterator  = myListAdapter.checkBoxMap.keySet().iterator();
						
						while (iterator.hasNext()) 
						{
							String strTemp = iterator.next();
							HashMap<String, String> fileDetails = myListAdapter.checkBoxMap.get(strTemp);
							ArrayListContainer.getFilesForShare().add(new ShareInfo(strTemp,
									fileDetails.get("filetype").toString(),
									fileDetails.get("filename").toString(),
									fileDetails.get("filethumb").toString(),
									fileDetails.get("fileversion").toString(),
									"1", ""));
						}
					}
					else{
						shareType = ShareType.NORMAL_SHARE;
					// several files are shared through the normal share
					ArrayListContainer.setFilesForShare(null);	
					int i = 0;
					Iterator<String> iterator  = myListAdapter.checkBoxMap.keySet().iterator();
					

					while (iterator.hasNext()) 
					{
						String strTemp = iterator.next();
						HashMap<String, String> fileDetails = myListAdapter.checkBoxMap.get(strTemp);
						ArrayListContainer.getFilesForShare().add(i,new ShareInfo(strTemp,
								fileDetails.get("filetype").toString(),
								fileDetails.get("filename").toString(),
								fileDetails.get("filethumb").toString(),
								fileDetails.get("fileversion").toString(),
								"1", ""));
						i++;
						
					}
				}
					
					Intent intent = new Intent(getActivity().getApplicationContext(), ShareAddCollaboratorsActivity.class);
					intent.putExtra("isFromSync", true);
					startActivityForResult(intent, 331);
					
					mode.finish();
			} else {
				Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
			}
	}
	
	/**
	 * Delays the share by ShareTask.DELAY; the message reaches shareHandler.
	 */
	public void shareCallBack(){
		shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
	}
	
	/**
	 * The export dialog reports back to this fragment through its target fragment, and
	 * doSomethingWithReceivedIntent handles the chosen target.
	 */
	void showExportDialog(Bundle cBundle){
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("exportdialog");
			if (prev != null) {
			    ft.detach(prev);
			}
			ExportDialogFragment sharedFileExportDialog = new ExportDialogFragment();
			sharedFileExportDialog.setArguments(cBundle);
			sharedFileExportDialog.setTargetFragment(this, 4000);
			sharedFileExportDialog.show(ft, "exportdialog");
	  }
	
	public void removeExportDialog(){
		try{
	    	DialogFragment fragment = (DialogFragment)
	                getFragmentManager().findFragmentByTag("exportdialog");
	        if (fragment != null)
	            fragment.dismiss();	        
		}catch (Exception e) {
		}
	}
	
	/**
	 * Closes the export dialog, keeps the chosen intent for email sharing and starts the share. A
	 * chosen component whose name contains "facebook" switches shareType to wall posting. That
	 * still takes effect, because onShareTaskCompleted runs later on the main thread.
	 */
	@Override
	public void doSomethingWithReceivedIntent(Intent imageReturnedIntent) {
		removeExportDialog();
		this.imageReturnedIntent = imageReturnedIntent;
		Bundle extras = imageReturnedIntent.getExtras();
		
		strComponentSelectedName = extras.getString("name");
		String canView = extras.getString("sharecanview");
		String password = extras.getString("sharepassword");
		launchShareTask(canView, password);
		if(strComponentSelectedName.indexOf("facebook")!=-1)
			shareType = ShareType.POST_ON_WALL;
		
	}
	
	/**
	 * Shows dialog 11 and runs ShareTask with the view and password settings; onShareTaskCompleted
	 * removes the dialog.
	 */
	private void launchShareTask(String canView, String password){
		
		showDialog(11);
		shareTask = new ShareTask(getActivity(),this, false);
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, canView, password);
		} else {
			shareTask.execute(canView, password);
		}
	}

	
	/**
	 * Removes dialog 11. On success it dispatches on shareType: wall post, friend list, clipboard,
	 * tweet dialog, or email to the given recipients through the kept intent. On failure, account
	 * errors wipe local data and other texts are toasted.
	 */
	@Override
	public void onShareTaskCompleted(String[] recipients) {
		
		removeDialog(11);
		String output = shareTask.getResult();
		if(output == null) {
			
			Utility.showToast(context, context.getResources().getString(R.string.ERROR_EXCEPTION));
			return;
		}
		
		if (output != null && output.equalsIgnoreCase("SUCCESS")) {
			String shareLink = shareTask.getShareLink();
			String path = shareTask.getPath();
			String filetype = shareTask.getFileType();
			String isSyncFile = shareTask.get_isSyncFile();
			String deviceServerId = shareTask.getDeviceServerId();
			
			if(shareType == ShareType.POST_ON_WALL){
				
				// Takes the short name after the last "/", so "/A/b.jpg" gives "b.jpg".
				int indexOfFirstSlach = path.lastIndexOf("/");
				String strFileName = path.substring(indexOfFirstSlach+1);
				showFBPostDialog(path, filetype, strFileName, shareLink, isSyncFile, deviceServerId);
			}else if(shareType == ShareType.POST_ON_FRIENDS_WALL){
				int indexOfFirstSlach = path.lastIndexOf("/");
				String strFileName = path.substring(indexOfFirstSlach+1);
				showFacebookFriendList(path, filetype, strFileName, shareLink, isSyncFile);
			}else if(shareType == ShareType.COPY_PUBLIC_LINK){
				ClipboardInterface.copyLink(context.getApplicationContext(), shareLink);
			}else if(shareType == ShareType.TWEET){
				showTwitterPostDialog(shareLink);
			}else if(shareType == ShareType.NORMAL_SHARE){
				EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), context.getApplicationContext(), recipients);
			}

		} else {
			if (output != null && ((output.toLowerCase().indexOf("invalid username or password") != -1) 
				|| (output.equalsIgnoreCase("INVALID PASSWORD") ))) {
				Utility.deleteAlldata(context);
				
				Utility.showToast(context,getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE)); 
			} else if (output != null && output.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();
				Utility.showToast(context,getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
			}
			else if (output != null && output.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(context);
				
				Utility.showToast(context,getActivity().getResources().getString(R.string.accountnotyetconfigured));
			}
			else if (output != null && output.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(context);
				
				Utility.showToast(context,getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}else if (output.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(context,getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}else if (output.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				Utility.showToast(context,getResources().getString(R.string.server_error_connection_msg));
			}
			else if (output != null && !output.equalsIgnoreCase("")) {
				Utility.showToast(context, output);
			}
		}
		
	}

	/**
	 * Builds a thumbnail URL. A sync file ("1") uses the sync credentials and server; otherwise
	 * the main account's are used. With a device ID the path is rewritten for dedup users and
	 * device_id is added.
	 */
	private String getImageURL(String filename, String filepath, String txtSyncFile, String filetype, String version, String deviceid) {
		SharedPreferences settings = getActivity().getApplicationContext()
		.getSharedPreferences("IDrivePrefFile", 0);

		String username;
		String password;
		String servername;
		
		if(txtSyncFile.equalsIgnoreCase("1")){
			servername = settings.getString("idrive_sync_server_address", "");
			username = settings.getString("idrivesync_username", "");
			password = settings.getString("idrivesync_password", "");
		}else{
			username = settings.getString("username", "");
			password = settings.getString("password", "");
			servername = settings.getString("servername", "");
		}
		String baseURL = "https://" + servername + "/sc/evs/getThumbnail";
		
		// encoded path; stays null for dedup servers unless it is a sync file
		String encodedPath = null;
		try {
			if(!Utility.isDedubServer(context).equalsIgnoreCase("yes")){
				if(filepath.endsWith("/"))
					encodedPath = URLEncoder.encode(filepath + filename, "UTF-8");
				else
					encodedPath = URLEncoder.encode(filepath + "/" + filename, "UTF-8");
			}else if(txtSyncFile.equalsIgnoreCase("1")){
				if(filepath.endsWith("/"))
					encodedPath = URLEncoder.encode(filepath + filename, "UTF-8");
				else
					encodedPath = URLEncoder.encode(filepath + "/" + filename, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		username = URLEncoder.encode(username);
		password = URLEncoder.encode(password);
		
		String UrlString;
		if(deviceid == null || deviceid.isEmpty()){
			UrlString = new StringBuilder().append(baseURL)
			.append("?uid=").append(username)
			.append("&pwd=").append(password)
			.append("&p=").append(encodedPath)
			.append("&thumbnail_type=I")
			.append("&version=").append(version).toString();
			
		}else{
			String filePathforDedubUsers = Utility.getFilePathforDedupUsers(filepath.endsWith("/") ? filepath + filename : filepath + "/" + filename);
			try {
				filePathforDedubUsers = URLEncoder.encode(filePathforDedubUsers, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			UrlString = new StringBuilder().append(baseURL)
			.append("?uid=").append(username)
			.append("&pwd=").append(password)
			.append("&p=").append(filePathforDedubUsers)
			.append("&thumbnail_type=I")
			.append("&version=").append(version)
			.append("&device_id=").append(deviceid).toString();
		}
		return UrlString;
	}
	
	//To share files on facebook
	void showFBPostDialog(String fileName, String filetype, String filepath, String fileLink, String txtSyncFile, String version) {
					ShareLinkContent content = null;
					try{
					if (ShareDialog.canShow(ShareLinkContent.class)) {
					     content = new ShareLinkContent.Builder()
					            .setContentUrl(Uri.parse(fileLink))
					            .build();
					    shareDialog.show(content);
					}
					}catch (Resources.NotFoundException ex) {
						ex.printStackTrace();
					}
	}   
	
	 private boolean hasPublishPermission() {
			AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
			// True only when a Facebook token exists and carries the publish_actions permission.
			return currentAccessToken != null && currentAccessToken.getPermissions().contains("publish_actions");
	    }

	/**
	 * Replaces any earlier tweet dialog; tweet() closes this one before sending.
	 */
	void showTwitterPostDialog(String result){
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("twitterpostdialog");
		if (prev != null) {
		    ft.detach(prev);
		}
		TwitterPostDialog mTwitterPostDialog = new TwitterPostDialog(getActivity(), result, this);
		mTwitterPostDialog.show(ft, "twitterpostdialog");
    }
	
	void removeTwitterPostDialog(){
		try{
	    	DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag("twitterpostdialog");
	        if (fragment != null)
	            fragment.dismiss();	        
		}catch (Exception e) {
		}
	}

	/**
	 * Callers pass the full path first and the short name third, so the "filepath" key receives
	 * the path and "fileName" the name.
	 */
	void showFacebookFriendList(String fileName, String filetype, String filepath, String fileLink, String txtSyncFile){
		Intent intent = new Intent(getActivity(), FbFriendShareActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("filepath", fileName);
		mBundle.putString("filetype", filetype);
		mBundle.putString("fileName", filepath);
		mBundle.putString("fileLink", fileLink);
		mBundle.putString("isSyncFile", txtSyncFile);
		intent.putExtras(mBundle);
		startActivity(intent);
	 }
	 
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	   return super.onOptionsItemSelected(item);		
	}
	
	
	/**
	 * While a copy or move is pending, everything except create-folder is hidden so the user can
	 * only pick or create a target. Otherwise the items depend on whether the list has rows,
	 * whether a load is running and whether this is a device folder, which hides upload and
	 * create-folder.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (pasteFrom.equalsIgnoreCase("copy")
				|| pasteFrom.equalsIgnoreCase("move")) {
			menu.findItem(R.id.menu_edit).setVisible(false);
			menu.findItem(R.id.menu_search).setVisible(false);
			menu.findItem(R.id.menu_createFolder).setVisible(false);
			menu.findItem(R.id.menu_sort).setVisible(false);
			menu.findItem(R.id.menu_refresh).setVisible(false);
			menu.findItem(R.id.menu_home).setVisible(false);
			menu.findItem(R.id.menu_thumb).setVisible(false);
			menu.findItem(R.id.menu_upload).setVisible(false);
			menu.findItem(R.id.menu_createFolder).setVisible(true);
			menu.findItem(R.id.menu_settings).setVisible(false);
		} else {
			try {
				if (doesFileFragmentHaveListItems()) {
					menu.findItem(R.id.menu_edit).setVisible(true);
					menu.findItem(R.id.menu_search).setVisible(true);
					menu.findItem(R.id.menu_createFolder).setVisible(true);
					menu.findItem(R.id.menu_sort).setVisible(true);
					menu.findItem(R.id.menu_refresh).setVisible(true);
					menu.findItem(R.id.menu_home).setVisible(true);
					// The thumbnail item is shown only when the current folder has thumbnails.
					if (ispathhavethumb(strSelectedDrivePath)) {
						menu.findItem(R.id.menu_thumb).setVisible(true);
					} else {
						menu.findItem(R.id.menu_thumb).setVisible(false);
					}
					if((isRootPhoneFolder==true )|| (isPhoneFolder==true)  ){
						menu.findItem(R.id.menu_upload).setVisible(false);
						menu.findItem(R.id.menu_createFolder).setVisible(false);
					}else{
						menu.findItem(R.id.menu_upload).setVisible(true);
						menu.findItem(R.id.menu_createFolder).setVisible(true);

					}

				} else {
					menu.findItem(R.id.menu_edit).setVisible(false);
					menu.findItem(R.id.menu_sort).setVisible(false);
					menu.findItem(R.id.menu_thumb).setVisible(false);
					if (isLoading()) {
						menu.findItem(R.id.menu_createFolder).setVisible(false);
					} else {
						menu.findItem(R.id.menu_createFolder).setVisible(true);
					}
					menu.findItem(R.id.menu_upload).setVisible(false);
					menu.findItem(R.id.menu_createFolder).setVisible(false);
					menu.findItem(R.id.menu_search).setVisible(false);
					menu.findItem(R.id.menu_refresh).setVisible(true);
					if (this.isLoading()) {
						menu.findItem(R.id.menu_refresh).setVisible(false);
						menu.findItem(R.id.menu_upload).setVisible(false);
						menu.findItem(R.id.menu_createFolder).setVisible(false);
						menu.findItem(R.id.menu_settings).setVisible(false);
						menu.findItem(R.id.menu_home).setVisible(false);
					} else {
						menu.findItem(R.id.menu_refresh).setVisible(true);
						menu.findItem(R.id.menu_home).setVisible(true);

						if((isRootPhoneFolder==true )|| (isPhoneFolder==true) ){
							menu.findItem(R.id.menu_upload).setVisible(false);
							menu.findItem(R.id.menu_createFolder).setVisible(false);
						}else{
							menu.findItem(R.id.menu_upload).setVisible(true);
							menu.findItem(R.id.menu_createFolder).setVisible(true);
			
						}

					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	
	private boolean doesFileFragmentHaveListItems()
	{
		if(myListAdapter == null)
		{
			return false;
		}
		else
		{
			if(myListAdapter.getItemCount() > 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	private boolean ispathhavethumb(String driveFolder) {
			return  Utility.isThumbExist(act.getApplicationContext(),driveFolder, "sync");
		}

	/**
	 * A stored user token means the account is already linked, so the share starts at once.
	 * Otherwise the host activity is told to route the result back to this fragment, and the
	 * authentication task opens its web page through openTwitterWebview.
	 */
	void authenticateWithTwitter(){
		SharedPreferences prefs =getActivity().getSharedPreferences(
				"IDrivePrefFile", 0);
		if (prefs.contains("user_token")) {
			launchShareTask("","");
		} else {
			((TargetFragmentInterface)getActivity()).setFragmentToCall(this.getClass().getName());
			showDialog(13);
			task = new TwitterAuthenticateTask(getActivity(),this);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
	}
	
	
	/**
	 * Swaps the waiting dialog 13 for the authentication web view dialog at the given URL.
	 */
	@Override
	public void openTwitterWebview(String url) {
		removeDialog(13);
		Bundle b = new Bundle();
		b.putString("url", url);
		showTwitterAuthenticatonDialog(b);
	}
	
	void showTwitterAuthenticatonDialog(Bundle args) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("twitterauthdialog");
		if (prev != null) {
			ft.detach(prev);
		}
		TwitterWebviewFragment tf = new TwitterWebviewFragment(getActivity(),this,args.getString("url"));
		tf.show(ft, "twitterauthdialog");
	}

	void removeTwitterAuthenticatonDialog()	{
		DialogFragment tf = (DialogFragment)getFragmentManager().findFragmentByTag("twitterauthdialog");
		if(tf!= null){
			tf.dismiss();
		}
	}

	/**
	 * Replaces each " \n" with a space and ignores text that is blank after trimming; otherwise it
	 * closes the post dialog and sends the tweet under dialog 14.
	 */
	@Override
	public void tweet(String toTweet) {
		this.toTweet = toTweet;
		this.toTweet = this.toTweet.replace(" \n", " ");
		if(this.toTweet.trim().length() > 0){
			removeTwitterPostDialog();
			showDialog(14);
			tweetTask = new TweetTask(getActivity(), this);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this.toTweet);
			} else {
				tweetTask.execute(this.toTweet);
			}
		}
	}
	
	/**
	 * On "Authenticate" the login flow restarts. On "retweet" the user is told the tweet was not
	 * sent. Other failures show the server text when online, or the no-internet message.
	 */
	@Override
	public void onTweetTaskCompleted() {
		removeDialog(14);
		
		String strResult = tweetTask.getResult();
		if (strResult != null) {
			if (strResult.equalsIgnoreCase("SUCCESS")) {
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.SUCCESS_TWEET));
			} else {
				if (strResult.equalsIgnoreCase("Authenticate")) {
					authenticateWithTwitter();
				}else if (strResult.equalsIgnoreCase("retweet")){
					Utility.showLongToast(getActivity().getApplicationContext(),context.getResources().getString(R.string.THE_TWEET)+toTweet+context.getResources().getString(R.string.CAN_NOT_SENT));
				}else if (Utility.isOnline(getActivity())) {
					Utility.showToast(getActivity().getApplicationContext(),strResult);
				} else {
					Utility.showToast(getActivity().getApplicationContext(),Utility.getNoInternetErrorMessage(context));
				}
			}
		}
	}


	
	@Override
	public void onTwitterAuthenticationFinished(Integer result) {
		removeTwitterAuthenticatonDialog();
		if(result !=null){
			// Only AUTH_SUCCESS goes on to share. Null or any other value just closes the dialog.
			if(result.intValue() == TwitterAuthenticateTask.AUTH_SUCCESS){
				shareCallBack();
			}
		}
	}
	
	/**
	 * Opens the export dialog for text shares by mail, carrying the chosen view and password
	 * settings through to doSomethingWithReceivedIntent.
	 */
	@Override
	public void onShareSettingDilaogClosed(String canview, String sharecpassword) {
		Bundle b = new Bundle();
		b.putString("mimetype","text/*");
		b.putString("mail","yes");
		b.putString("share","yes");
		b.putString("sharecanview", canview);
		b.putString("sharepassword", sharecpassword);
		showExportDialog(b);
	}
	
	
	 /**
	  * Describes the selection: multiple when more than one item, and the item's filetype only
	  * when exactly one is selected; otherwise an empty type.
	  */
	 public SelectionDescription describeSelection() {
			SelectionDescription sdDesc = new SelectionDescription();
			sdDesc.isMultiple = myListAdapter.checkBoxMap.size() > 1;
			if (myListAdapter.checkBoxMap.size() == 1) {
				Set<String> set = myListAdapter.checkBoxMap.keySet();
				String path = null;
				for (String p : set) {
					path = p;
				}
				sdDesc.itemType =  myListAdapter.checkBoxMap.get(path).get(
						"filetype");
			} else {
				sdDesc.itemType = "";
			}
			return sdDesc;
		}
	 
	 @Override
		public void updateListAdapter() {
			myListAdapter.notifyDataSetChanged();
		}
	 
	 /**
	  * With folders in the selection, dialog 19 asks before restoring; with files only, the
	  * restore starts at once.
	  */
	 public void restoreAllFilesAndFolder(){
		 if(myListAdapter.checkBoxMap.size()>0){
			 if(resfolderCount > 0){
				 showDialog(19);
				}else{
					mulitpleRestore();
				}
		 }else{
			 Utility.showToast(getActivity(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
		 }
	
		 
	 }
	 
	 /**
	  * With no folder selected, every path goes in the file list. Otherwise each path is sorted
	  * into files and folders by its filetype. The task runs under dialog 18.
	  */
	 public void mulitpleRestore(){
			Set<String> set = myListAdapter.checkBoxMap.keySet();
			ArrayList<String> mulTdeletefilelst = new ArrayList<String>();
			ArrayList<String> mulTdeletefolderlst = new ArrayList<String>();
			for (String p : set) {
				if(resfolderCount==0){
					mulTdeletefilelst.add(p);
				}else{
					String filetype = myListAdapter.checkBoxMap.get(p).get("filetype");
					if(filetype.equalsIgnoreCase("folder")){
						mulTdeletefolderlst.add(p);	
					}else{
						mulTdeletefilelst.add(p);
					}
				}
			}
		
		
		showDialog(18);
	 
		downloadProcesstask = new DownloadProcessTask(getActivity(),this, mulTdeletefilelst,mulTdeletefolderlst,is_syncList,"");
		downloadProcesstask.execute();
	}

	 /**
	  * Files restore at once. A folder path is stored and dialog 21 shown;
	  * singleRestoreShowDialog() later reads and clears strSingleFolderPath.
	  */
	 public void singleRestore(String path,String filetype){
		 ArrayList<String> mulTdeletefilelst = new ArrayList<String>();
		 ArrayList<String> mulTdeletefolderlst = new ArrayList<String>();;
		 if(filetype.equals("0")){
			 strSingleFolderPath=path;
			 mulTdeletefolderlst.add(path);	
			 showDialog(21); 
		 }
		 else{	 
			 mulTdeletefilelst.add(path);		
		     downloadProcesstask = new DownloadProcessTask(getActivity(),this, mulTdeletefilelst,mulTdeletefolderlst,is_syncList,"");
			 downloadProcesstask.execute();
		 }
	 }
	 
	 public void singleRestoreShowDialog(){
		 ArrayList<String> mulTdeletefilelst = new ArrayList<String>();
		 ArrayList<String> mulTdeletefolderlst = new ArrayList<String>();;
		 mulTdeletefolderlst.add(strSingleFolderPath);	
		 showDialog(18);
		 downloadProcesstask = new DownloadProcessTask(getActivity(),this, mulTdeletefilelst,mulTdeletefolderlst,is_syncList,"");
		 downloadProcesstask.execute();
		 strSingleFolderPath="";
	 }
	 
	 public void singleRestoreShowDialog(String folder){
		 ArrayList<String> mulTdeletefilelst = new ArrayList<String>();
		 ArrayList<String> mulTdeletefolderlst = new ArrayList<String>();;
		 mulTdeletefolderlst.add(folder);	
		 showDialog(18);
		 downloadProcesstask = new DownloadProcessTask(getActivity(),this, mulTdeletefilelst,mulTdeletefolderlst,is_syncList,"");
		 downloadProcesstask.execute();
		 }
	 /**
	  * Cancels an unfinished restore task and clears the host's download list when the host is the
	  * sync list activity.
	  */
	 public void restoreCancelDialog(){
		 if(downloadProcesstask != null && downloadProcesstask.getStatus() != AsyncTask.Status.FINISHED) {
				downloadProcesstask.cancel(true);
				}
		 if(act instanceof SyncFileListActivity){
			 ((SyncFileListActivity)act).removeAllFileFromDownloadList();
			 }
	 }
	
	 /**
	  * Removes dialog 18 and reloads only when the restore reported SUCCESS.
	  */
	 @Override
	 public void onDownloadProcessCompleted(String result) {
		 try{
		 removeDialog(18);
		    if (result != null) {
		    if (result.equalsIgnoreCase("SUCCESS")) {
		    	refreshLoader("",0);
		     }
		   } 

		  }catch(Exception e){
			  e.printStackTrace();
		  }
		 }

	 
	 /**
	  * Asks GetTokenTask for an "upgrade" token under dialog 16; onGetTokenTaskCompleted opens the
	  * upgrade page with it.
	  */
	 public void getUpgradeURL() {
			SharedPreferences prefs =getActivity().getSharedPreferences(
					"IDrivePrefFile", 0);
			String username = prefs.getString("username", null);
			String password = prefs.getString("password", null);
			showDialog(16);
			getTokenTask = new GetTokenTask(getActivity().getApplicationContext(),
					this);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						"upgrade");
			} else {
				getTokenTask.execute("upgrade");
			}

	 }
	 
	 /**
	  * The result has the form "status:info". "SUCCESS:<token>" opens the upgrade page; otherwise
	  * info is the error to show. A result without ":" shows nothing, and only the text between
	  * the first and second ":" is used.
	  */
	 @Override
		public void onGetTokenTaskCompleted(String result) {
			removeDialog(16);
			if (result.indexOf(":") != -1) {
				String[] arrs = result.split(":");
				String errorInfo = arrs[1];
				if (arrs[0].equalsIgnoreCase("SUCCESS")) {
					gotoUpgradePage(errorInfo);
				} else {
					if(errorInfo.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
						Utility.showLongToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					}else if(errorInfo.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))){
						Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
					}else{
					Utility.showToast(getActivity().getApplicationContext(),errorInfo);
					}
				}
			}
		}
	 
	
	 /**
	  * Opens the upgrade page in an external viewer with the token appended.
	  */
	 public void gotoUpgradePage(String token) {

			final String url = "https://www.vendor.example/app/desktop/Auto?token="
					+ token;

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			
	 }
	 /**
	  * Pull-to-refresh rebuilds the file table and restarts loader 1, while refreshListing uses
	  * loader 0.
	  */
	 @Override
		public void onRefresh() {
		 Utility.refreshFileTable(strSelectedDrivePath,  getActivity().getApplicationContext(),true);
			myListAdapter.changeCursor(null);
			textMiddle.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.MESG_LOADING);
			titleProgressBar.setVisibility(View.VISIBLE);
			swipeView.setRefreshing(true);
			refreshLoader("", 1);
			getActivity().invalidateOptionsMenu();
		}

	 /**
	  * Shows the restore bar while downloads remain; otherwise it cancels an unfinished restore
	  * task and hides the bar.
	  */
	 public void updateRestoreBar(){
	    	  if (Utility.getAllFilesForDownload_count(act,"1")>0) {
	    		 restoring_bottom_layout.setVisibility(View.VISIBLE);
	    	    }else{
	    	    	if(downloadProcesstask != null && downloadProcesstask.getStatus() != AsyncTask.Status.FINISHED) {
	    				downloadProcesstask.cancel(true);
	    				}
	    	    restoring_bottom_layout.setVisibility(View.GONE);
	    	    }
	      }
	 
		/**
		 * Does nothing while a paste is pending or an action mode is already open. Otherwise it
		 * enters edit mode and selects the pressed row, flagging device folders and this device's
		 * own backup categories. It counts a selected folder in resfolderCount and
		 * offline_menu_item, then refreshes the action mode menu.
		 */
		private void callOnLongItemClick(String filename, String filetype,
				String dbtable, String filethumb, String fileversion, CheckBox vCheckBox) {
			if( (pasteFrom.equalsIgnoreCase("copy") || pasteFrom.equalsIgnoreCase("move") )){
				return;
			} else {
			if (oActionMode != null) {
				return;
			} else {
				getEditMode(false);
				String filepath = strSelectedDrivePath.endsWith("/")? strSelectedDrivePath + filename: strSelectedDrivePath + "/" + filename;
				ArrayList<FileInfo> m_fileslistall = ArrayListContainer.getSyncFilesWithThumb();
				// Looks up the pressed row in the thumbnail list with the same key pattern
				// getThumbDetails uses; a file without a thumbnail gives -1.
				String filename_md5 = MD5.md5(strSelectedDrivePath + filename + dbtable);
				 itemPostion = m_fileslistall.indexOf(new FileInfo(filename, strSelectedDrivePath , filename_md5, "1",""));
				isBackPressed = false;
				isphonefolder_selected = false;
				HashMap<String, String> map = new HashMap<String, String>();
				try {
					fileDb = new FileInfoDB(getActivity().getApplicationContext());
				if (fileDb.isPhoneFolder(filepath)) {
					if(fileDb.isMyPhoneFolder(filepath)){
						ismyphonefolder_selected = true;
					}
					isphonefolder_selected = true;
				}else{//Summary Child 
					
					if(fileDb.isPhoneFolder(strSelectedDrivePath)){
							
					if (filepath.endsWith("Contacts") ||
								filepath.endsWith("Photos") ||
								filepath.endsWith("Videos") ||
								filepath.endsWith("Calendar") ||
								filepath.endsWith("Call Logs") ||
								filepath.endsWith("Other Files") ||
								filepath.endsWith("SMS") ||
								filepath.endsWith("Apps") ||
								filepath.endsWith("Music") ) {
							ismyphonefolder_selected = true;
							isphonefolder_selected = true;
						}
					}
				}
				} catch (Exception e) {
				}
				
				if (filetype.equals("0")) {
					map.put("filetype", "folder");
					map.put("filethumb", filethumb);
					map.put("filename", filename);
					map.put("fileversion", fileversion);
					myListAdapter.checkBoxMap.put(filepath, map,isphonefolder_selected);
					resfolderCount++;
					offline_menu_item.put(filename, "false");
					if (is_only_files_selected == true)
						is_only_files_selected = false;
				} else {
					map.put("filetype", "file");
					map.put("filethumb", filethumb);
					map.put("filename", filename);
					map.put("fileversion", fileversion);
					myListAdapter.checkBoxMap.put(filepath, map,isphonefolder_selected);
					offline_menu_item.put(filename, "true");
				}
				vCheckBox.setChecked(true);
				if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap
						.size()) {
					but_select_all.setText(R.string.restore_deselect_all);
				}
				oActionMode.invalidate();
			}
		}

	}

	/**
	 * Works out which permissions were granted or permanently denied, offers the settings dialog
	 * for permanently denied groups, then resumes the action that asked. Select-all keeps only the
	 * categories whose permissions were granted; a click, long click or restore is replayed only
	 * when nothing was denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		SharedPreferences s = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor permissionsStatusEditor = s.edit();
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		TextView logMsg = (TextView) dialogForOpenSettings.findViewById(R.id.textView);

		ArrayList<String> grantedPermissions = new ArrayList<String>();

		for (int i = 0; i < requestPermissions_selecAll.length; i++) {
			grantedPermissions.add(requestPermissions_selecAll[i]);
		}

		ArrayList<String> deniedPermissions = new ArrayList<>();
		ArrayList<String> onlyDeniedPermissions = new ArrayList<>();

		for (int i = 0; i < permissions.length; i++) {
			deniedPermissions.add(permissions[i]);
		}

		ArrayList<String> blockCAndCLog = new ArrayList<>();
		// Starts from every known permission, removes the ones just asked for, then adds back
		// those granted. Asking for READ_CONTACTS and WRITE_CONTACTS with only the first granted
		// leaves WRITE_CONTACTS out.
		grantedPermissions.removeAll(deniedPermissions);

		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
				grantedPermissions.add(permissions[i]);
			}
		}

		// permissions the user denied permanently ("don't ask again")
		for (int i = 0; i < requestPermissions_selecAll.length; i++) {
			String requestedPermission = requestPermissions_selecAll[i];
			showRationale = shouldShowRequestPermissionRationale(requestedPermission);
			if (!showRationale && !grantedPermissions.contains(requestedPermission)) {
				onlyDeniedPermissions.add(requestPermissions_selecAll[i]);
			}
		}

		if(onlyDeniedPermissions.size() > 0) {
			ArrayList<String> labelList = new ArrayList<>();

			// Permissions are grouped by the label shown in the settings prompt, each label once,
			// for example "Storage, Contacts".
			for (int i = 0; i < onlyDeniedPermissions.size(); i++) {
				if (onlyDeniedPermissions.get(i).equals(Manifest.permission.READ_EXTERNAL_STORAGE)
						|| onlyDeniedPermissions.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if(!labelList.contains("Storage")) {
						labelList.add("Storage");
					}
				} else if (onlyDeniedPermissions.get(i).equals(Manifest.permission.READ_CONTACTS)
						|| onlyDeniedPermissions.get(i).equals(Manifest.permission.WRITE_CONTACTS)) {
					if(!labelList.contains("Contacts")) {
						labelList.add("Contacts");
					}
				} else if (onlyDeniedPermissions.get(i).equals(Manifest.permission.READ_CALENDAR)
						|| onlyDeniedPermissions.get(i).equals(Manifest.permission.WRITE_CALENDAR)) {
					if(!labelList.contains("Calendar")) {
						labelList.add("Calendar");
					}
				} else if (onlyDeniedPermissions.get(i).equals(Manifest.permission.READ_CALL_LOG)
						|| onlyDeniedPermissions.get(i).equals(Manifest.permission.WRITE_CALL_LOG)) {
					if(!labelList.contains("Phone")) {
						labelList.add("Phone");
					}
				} else if (onlyDeniedPermissions.get(i).equals(Manifest.permission.READ_SMS)) {
					if(!labelList.contains("SMS")) {
						labelList.add("SMS");
					}
				}
			}

			String msg = labelList.toString();
			msg = msg.replace("[", "");
			msg = msg.replace("]", "");

			msg = getResources().getString(R.string.permission_deny_rationale) + " " + msg;

			logMsg.setText(msg);

			Button okButton = (Button) dialogForOpenSettings.findViewById(R.id.button);
			okButton.setText(R.string.open_settings);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogForOpenSettings.dismiss();
					Utility.startInstalledAppDetailsActivity(act);
				}
			});

			dialogForOpenSettings.show();
		}

		if(selectall_clicked) {
			Cursor curS;
			curS = myListAdapter.getCursor();
			HashMap<Integer,String> requireTabValueMap = new HashMap<>();

			// Maps granted permissions to the category keys callSelectAll checks: storage to 1, 2,
			// 7, 8 and 9, contacts to 0, calendar to 4, call log to 6 and SMS to 5.
			for (int i = 0; i < grantedPermissions.size(); i++) {
				if (grantedPermissions.get(i).equals(Manifest.permission.READ_EXTERNAL_STORAGE)
						|| grantedPermissions.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					requireTabValueMap.put(1, "");
					requireTabValueMap.put(2, "");
					requireTabValueMap.put(7, "");
					requireTabValueMap.put(8, "");
					requireTabValueMap.put(9, "");
				} else if (grantedPermissions.get(i).equals(Manifest.permission.READ_CONTACTS)
						|| grantedPermissions.get(i).equals(Manifest.permission.WRITE_CONTACTS)) {
					requireTabValueMap.put(0, "");
				} else if (grantedPermissions.get(i).equals(Manifest.permission.READ_CALENDAR)
						|| grantedPermissions.get(i).equals(Manifest.permission.WRITE_CALENDAR)) {
					requireTabValueMap.put(4, "");
				} else if (grantedPermissions.get(i).equals(Manifest.permission.READ_CALL_LOG)
						|| grantedPermissions.get(i).equals(Manifest.permission.WRITE_CALL_LOG)) {
					requireTabValueMap.put(6, "");
				} else if (grantedPermissions.get(i).equals(Manifest.permission.READ_SMS)) {
					requireTabValueMap.put(5, "");
				}
			}

			selectall_clicked = false;
			callSelectAll(curS, requireTabValueMap);
		} else if(list_item_click) {
			if(grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				list_item_click = false;
				return;
			}
			list_item_click = false;
			callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, checkBox);
		} else if(list_item_long_click) {
			if(grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				list_item_long_click = false;
				return;
			}
			list_item_long_click = false;
			callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, checkBox);
		} else if(((SyncFileListActivity)act).restore_icon_click) {
			if(grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				((SyncFileListActivity)act).restore_icon_click = false;
				return;
			}
			((SyncFileListActivity)act).restore_icon_click = false;
			((SyncFileListActivity)act).callRestoreIconClick();
		} else if(restore_button_click) {
			if(grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
				restore_button_click = false;
				return;
			}
			restore_button_click = false;
			restoreAllFilesAndFolder();
		}
	}

	/**
	 * Outside edit mode, a folder opens through goToFilesScreen when online, and a file is passed
	 * to the host with its index in the thumbnail list. In edit mode the tap toggles the row's
	 * selection and keeps resfolderCount, offline_menu_item and the select-all label in step, then
	 * refreshes the action mode menu.
	 */
	private void callItemListClicking(String filename, String filetype, String lmd, String fileThumb, String fileVersion, CheckBox checkBox) {
		try {
			String fileFullPathOnDrive;
			if (strSelectedDrivePath.endsWith("/")) {
				fileFullPathOnDrive = strSelectedDrivePath + filename;
			} else {
				fileFullPathOnDrive = strSelectedDrivePath + "/" + filename;
			}
			SharedPreferences prefs = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			boolean val = prefs.getBoolean("isbackup", false);
			isBackPressed = false;
			if (myListAdapter.getMode() == Constants.NON_EDIT_MODE) {

				//if selected item is folder
				if (filetype.equals("0")) {
					fromBack = false;

					if (!val) {
						fileDb = new FileInfoDB(getActivity()
								.getApplicationContext());
						Boolean isMyPhone = fileDb
								.isMyPhoneFolder(fileFullPathOnDrive);
						if (isMyPhone) {

							Fragment gfrag = getActivity()
									.getSupportFragmentManager()
									.findFragmentById(R.id.id_detailfragment);
							if (gfrag != null) {
								BrandingFragment r = new BrandingFragment();
								getFragmentManager()
										.beginTransaction()
										.replace(R.id.id_detailfragment, r)
										.commit();
							}
							// check for Internet
							// connectivity
							if (Utility
									.isOnline(getActivity()
											.getApplicationContext())) {
								goToFilesScreen(filename, fileFullPathOnDrive);
							} else {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										Utility.getNoInternetErrorMessage(context),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// check for Internet connectivity
							if (Utility.isOnline(getActivity()
									.getApplicationContext())) {
								goToFilesScreen(filename, fileFullPathOnDrive);
							} else {
								Toast.makeText(
										getActivity()
												.getApplicationContext(),
										Utility.getNoInternetErrorMessage(context),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						// check for Internet connectivity
						if (Utility.isOnline(getActivity()
								.getApplicationContext())) {
							goToFilesScreen(filename, fileFullPathOnDrive);
						} else {
							Toast.makeText(
									getActivity()
											.getApplicationContext(),
									Utility.getNoInternetErrorMessage(context),
									Toast.LENGTH_SHORT).show();
						}
					}

				} else {
					// The extension is everything after the last "."; a name without a dot yields
					// the whole name.
					String extension = filename.substring(filename
							.lastIndexOf(".") + 1);

					MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);

					ArrayList<FileInfo> al_fileDetails;

					al_fileDetails = ArrayListContainer.getSyncFilesWithThumb();
					String preview_id = MD5.md5(strSelectedDrivePath
							+ filename + lmd);
					// create FileInfo object with id, and supply the object as
					// parameter
					FileInfo passedFileInfo = new FileInfo(filename,
							strSelectedDrivePath, preview_id, "1", "");

					mListener.onItemSelected(
							al_fileDetails.indexOf(passedFileInfo),
							filename, fileFullPathOnDrive, lmd,
							strSelectedDrivePath);
				}

			} else {
				// The phone-folder flags are recomputed for this row before it is added to or
				// removed from checkBoxMap, because the map records them with each entry.
				isphonefolder_selected = false;
				if (!myListAdapter.checkBoxMap
						.containsKey(fileFullPathOnDrive)) {
					HashMap<String, String> filedata = new HashMap<String, String>();

					try {

						fileDb = new FileInfoDB(getActivity()
								.getApplicationContext());
						if (fileDb.isPhoneFolder(fileFullPathOnDrive)) {
							if (fileDb.isMyPhoneFolder(fileFullPathOnDrive)) {
								ismyphonefolder_selected = true;
							}
							isphonefolder_selected = true;
						} else if (fileDb
								.isPhoneFolder(strSelectedDrivePath)) {
							if (fileFullPathOnDrive.endsWith("Contacts")
									|| fileFullPathOnDrive.endsWith("Photos")
									|| fileFullPathOnDrive.endsWith("Videos")
									|| fileFullPathOnDrive.endsWith("Calendar")
									|| fileFullPathOnDrive.endsWith("Call Logs")
									|| fileFullPathOnDrive.endsWith("Other Files")
									|| fileFullPathOnDrive.endsWith("SMS")
									|| fileFullPathOnDrive.endsWith("Apps")
									|| fileFullPathOnDrive.endsWith("Music")) {
								ismyphonefolder_selected = true;
								isphonefolder_selected = true;
							}
						}

					} catch (Exception e) {
					}
					if (filetype.equals("0")) {
						filedata.put("filetype", "folder");
						filedata.put("filethumb", fileThumb);
						filedata.put("filename", filename);
						filedata.put("fileversion", fileVersion);
						myListAdapter.checkBoxMap.put(fileFullPathOnDrive,
								filedata, isphonefolder_selected);
						resfolderCount++;
						offline_menu_item.put(filename, "false");
						if (is_only_files_selected) {
							is_only_files_selected = false;
						}
					} else {
						filedata.put("filetype", "file");
						filedata.put("filethumb", fileThumb);
						filedata.put("filename", filename);
						filedata.put("fileversion", fileVersion);
						myListAdapter.checkBoxMap.put(fileFullPathOnDrive,
								filedata, isphonefolder_selected);
						offline_menu_item.put(filename, "true");
					}
					checkBox.setChecked(true);
					if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap
							.size()) {
						but_select_all
								.setText(R.string.restore_deselect_all);
					}
				} else {

					try {
						fileDb = new FileInfoDB(getActivity()
								.getApplicationContext());
						if (fileDb.isPhoneFolder(fileFullPathOnDrive)) {
							if (fileDb.isMyPhoneFolder(fileFullPathOnDrive)) {
								ismyphonefolder_selected = false;
							}
							isphonefolder_selected = true;
						} else if (fileDb
								.isPhoneFolder(strSelectedDrivePath)) {
							if (fileFullPathOnDrive.endsWith("Contacts")
									|| fileFullPathOnDrive.endsWith("Photos")
									|| fileFullPathOnDrive.endsWith("Videos")
									|| fileFullPathOnDrive.endsWith("Calendar")
									|| fileFullPathOnDrive.endsWith("Call Logs")
									|| fileFullPathOnDrive.endsWith("Other Files")
									|| fileFullPathOnDrive.endsWith("SMS")
									|| fileFullPathOnDrive.endsWith("Apps")
									|| fileFullPathOnDrive.endsWith("Music")) {
								ismyphonefolder_selected = true;
								isphonefolder_selected = true;
							}
						}

					} catch (Exception e) {
					}

					checkBox.setChecked(false);
					myListAdapter.checkBoxMap.remove(fileFullPathOnDrive,
							isphonefolder_selected);

					but_select_all.setText(R.string.restore_select_all);
					// The folder count falls on any deselect but never below 0.
					if (resfolderCount != 0) {
						resfolderCount = resfolderCount - 1;
					}
					offline_menu_item.remove(filename);
					// After removal, any remaining folder keeps is_only_files_selected false.
					if (offline_menu_item.containsValue("false")) {
						is_only_files_selected = false;
					} else {
						is_only_files_selected = true;
					}
				}
				oActionMode.invalidate();
			}
		} catch (IndexOutOfBoundsException e) {
			AppLogger.log(context,"In myClickListener::Exception occured");
		}
	}

	/**
	 * Adds every cursor row to the selection, stopping when the list left edit mode. Device
	 * category folders are added only when their key is in requireTabValueMap (Contacts 0, Photos
	 * 1, Videos 2, Calendar 4, SMS 5, Call Logs 6, Music 7, Apps 8, Other Files 9). Other folders
	 * and all files are always added.
	 */
	public void callSelectAll(Cursor curS, HashMap<Integer,String> requireTabValueMap) {
		if (curS != null && curS.getCount() > 0) {
			curS.moveToFirst();
			do {
				if (myListAdapter.getMode() == Constants.NON_EDIT_MODE) {
					break;

				}
				String filename = curS.getString(curS
						.getColumnIndex("filename"));
				String filetype = curS.getString(curS
						.getColumnIndex("filetype"));
				curS.getString(curS
						.getColumnIndex("lastmodifieddate"));
				String fileThumb = curS.getString(curS
						.getColumnIndex("hasthumbnail"));
				String fileVersion = curS.getString(curS
						.getColumnIndex("version"));

				String fileFullPathOnDrive;
				if (strSelectedDrivePath.endsWith("/")) {
					fileFullPathOnDrive = strSelectedDrivePath + filename;
				} else {
					fileFullPathOnDrive = strSelectedDrivePath + "/" + filename;
				}

				isphonefolder_selected = false;
				// Only the first checkbox in the list is checked directly; the other rows pick up
				// their state when redrawn.
				CheckBox cb = (CheckBox) listView.findViewById(R.id.id_checkBox);
				HashMap<String, String> filedata = new HashMap<String, String>();
				try {

					Context context = getActivity().getApplicationContext();
					fileDb = new FileInfoDB(context);
					if (fileDb.isPhoneFolder(fileFullPathOnDrive)) {
						if (fileDb.isMyPhoneFolder(fileFullPathOnDrive)) {
							ismyphonefolder_selected = true;
						}
						isphonefolder_selected = true;
					} else if (fileDb
							.isPhoneFolder(strSelectedDrivePath)) {
						if (fileFullPathOnDrive.endsWith("Contacts")
								|| fileFullPathOnDrive.endsWith("Photos")
								|| fileFullPathOnDrive.endsWith("Videos")
								|| fileFullPathOnDrive.endsWith("Calendar")
								|| fileFullPathOnDrive.endsWith("Call Logs")
								|| fileFullPathOnDrive.endsWith("Other Files")
								|| fileFullPathOnDrive.endsWith("SMS")
								|| fileFullPathOnDrive.endsWith("Apps")
								|| fileFullPathOnDrive.endsWith("Music")) {
							ismyphonefolder_selected = true;
							isphonefolder_selected = true;
						}
					}
				} catch (Exception e) {
				}
				if (filetype.equals("0")) {
					filedata.put("filetype", "folder");
					filedata.put("filethumb", fileThumb);
					filedata.put("filename", filename);
					filedata.put("fileversion", fileVersion);
					// phone folders are only selected when their permission was granted
					if (isphonefolder_selected) {
						if (filename.equals("Contacts") && requireTabValueMap.containsKey(0)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Photos") && requireTabValueMap.containsKey(1)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						}  else if (filename.equals("Videos") && requireTabValueMap.containsKey(2)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Calendar") && requireTabValueMap.containsKey(4)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Call Logs") && requireTabValueMap.containsKey(6)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Other Files") && requireTabValueMap.containsKey(9)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("SMS") && requireTabValueMap.containsKey(5)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Apps") && requireTabValueMap.containsKey(8)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						} else if (filename.equals("Music") && requireTabValueMap.containsKey(7)) {
							myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
									isphonefolder_selected);
						}
					}
					else {
						myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
								isphonefolder_selected);
					}
					// Every folder row counts, even a device folder skipped for a missing
					// permission.
					resfolderCount++;
					if (is_only_files_selected) {
						is_only_files_selected = false;
					}
				} else {
					filedata.put("filetype", "file");
					filedata.put("filethumb", fileThumb);
					filedata.put("filename", filename);
					filedata.put("fileversion", fileVersion);
					myListAdapter.checkBoxMap.put(fileFullPathOnDrive, filedata,
							isphonefolder_selected);
				}

				if (cb != null) {
					if (myListAdapter.getMode() == Constants.EDIT_MODE) {
						cb.setChecked(true);
					}
				}

			} while (curS.moveToNext());
		}

		// The label becomes "deselect all" only when every row ended up selected.
		if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
			but_select_all.setText(R.string.restore_deselect_all);
		} else {
			but_select_all.setText(R.string.restore_select_all);
		}
	}

	/**
	 * Marks the restore button as the action to resume and collects missing permissions.
	 * Phone-type device rows need contacts, calendar, SMS, call log and storage; other rows need
	 * storage only. When nothing is missing, the restore starts at once; otherwise
	 * onRequestPermissionsResult starts it after every permission is granted.
	 */
	private void callRestoreAllFilesFolders(boolean isSuperUserAcc,String currentSNApath){

		restore_button_click = true;

		ArrayList<String> permission_list = new ArrayList<String>();

		if(isSuperUserAcc){

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS)){
				if(!permission_list.contains(Manifest.permission.WRITE_CONTACTS)){
					permission_list.add(Manifest.permission.WRITE_CONTACTS);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR)){
				if(!permission_list.contains(Manifest.permission.WRITE_CALENDAR)){
					permission_list.add(Manifest.permission.WRITE_CALENDAR);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS)){
				if(!permission_list.contains(Manifest.permission.READ_SMS)){
					permission_list.add(Manifest.permission.READ_SMS);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG)){
				if(!permission_list.contains(Manifest.permission.WRITE_CALL_LOG)){
					permission_list.add(Manifest.permission.WRITE_CALL_LOG);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				if(!permission_list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					permission_list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CONTACTS)){
				if(!permission_list.contains(Manifest.permission.READ_CONTACTS)){
					permission_list.add(Manifest.permission.READ_CONTACTS);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CALENDAR)){
				if(!permission_list.contains(Manifest.permission.READ_CALENDAR)){
					permission_list.add(Manifest.permission.READ_CALENDAR);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CALL_LOG)){
				if(!permission_list.contains(Manifest.permission.READ_CALL_LOG)){
					permission_list.add(Manifest.permission.READ_CALL_LOG);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_EXTERNAL_STORAGE)){
				if(!permission_list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
					permission_list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}

			}

			if(permission_list.size()>0){

				String[] cameraPermissionArray = new String[permission_list.size()];

				for(int i=0;i<permission_list.size();i++){

					cameraPermissionArray[i] = permission_list.get(i);

				}

				if (PermissionUtils.shouldShowRequestPermissionRationale(act, cameraPermissionArray)){


					ActivityCompat.requestPermissions(act,cameraPermissionArray, fileFragment);

				}
				else{

					ActivityCompat.requestPermissions(act, cameraPermissionArray, fileFragment);

				}

			}
			else{
				restoreAllFilesAndFolder();
			}

		}
		else{

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				if(!permission_list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					permission_list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
			}

			if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_EXTERNAL_STORAGE)){
				if(!permission_list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
					permission_list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}

			}

			if(permission_list.size()>0){

				String[] cameraPermissionArray = new String[permission_list.size()];

				for(int i=0;i<permission_list.size();i++){

					cameraPermissionArray[i] = permission_list.get(i);

				}

				if (PermissionUtils.shouldShowRequestPermissionRationale(act, cameraPermissionArray)){


					ActivityCompat.requestPermissions(act,cameraPermissionArray, fileFragment);

				}
				else{

					ActivityCompat.requestPermissions(act, cameraPermissionArray, fileFragment);

				}

			}
			else{
				restoreAllFilesAndFolder();
			}

		}
	}

	/**
	 * Shows a cancelable dialog without a title over a transparent background, confirming a
	 * collaborator share.
	 */
	private void showCollaboratorShareSuccessDialog() {

		Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = getLayoutInflater();
		View oView = inflater.inflate(R.layout.collaborator_share_success_dialog, null);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(oView);
		dialog.show();

	}


	public interface OnOtherFileSelectedListener {

		void onOtherFileSelected(String deviceName,String deviceType,String fileName);

	}

	/**
	 * Shared sort order for the name sort. The current device comes first, then devices, then by
	 * filetype. Uploads come next: "started" ranks 2 and "new" ranks 1, so in-progress uploads
	 * come before queued ones. Names compare case-insensitively.
	 */
	private String getDefaultSort(){

		String sort_order = 
				"fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.filename COLLATE NOCASE";


		return sort_order;
	}

	private String getDefaultSortForSync(){

		String sort_order = 

				"syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,case when syncfileinfo.uploadstatus='started' then 2 when syncfileinfo.uploadstatus='new' then 1 else 0 end DESC,syncfileinfo.filename COLLATE NOCASE";


		return sort_order;
	}

	private String getLmdSort(){

		String sort_order = 
				"fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.lastmodifieddate DESC";


		return sort_order;
	}

	/**
	 * Same order for the sync table, ending with the newest modified date first.
	 */
	private String getLmdSortForSync(){

		String sort_order = 

				"syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,case when syncfileinfo.uploadstatus='started' then 2 when syncfileinfo.uploadstatus='new' then 1 else 0 end DESC,syncfileinfo.lastmodifieddate DESC";


		return sort_order;
	}

	/**
	 * Orders by device flags and type, then by save date, newest first.
	 */
	private String getSaveDateSort(){

		String sort_order = 
				"fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.savedate DESC";

		return sort_order;
	}


	/**
	 * Turns swipe refresh on or off while scrolling.
	 */
	class ScrollListenerForRecyclerView extends RecyclerView.OnScrollListener{

		public ScrollListenerForRecyclerView() {
			super();
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView rv, int dx, int dy) {
			super.onScrolled(rv, dx, dy);
			
			// Pull-to-refresh is off while pasting, otherwise only on when the list is at its top
			if(pasteFrom.equalsIgnoreCase("copy") || pasteFrom.equalsIgnoreCase("move")){

				swipeView.setEnabled(false);
			}
			else if (swipeView!= null && rv != null && mLayoutManager != null) {
				
				boolean enable = false;
				
				if (!swipeView.isRefreshing()) {
					View firstChild = null;

					final int firstPosition = mLayoutManager.findFirstVisibleItemPosition();

					if (firstPosition == 0) {
						firstChild = listView.getChildAt(0);            	
						enable = (firstChild == null || (firstChild != null && firstChild.getTop() == 0));
					}
				}

				if(oActionMode == null){
					swipeView.setEnabled(enable);
				}           
			}        
		}

	}


	/**
	 * The selection argument is not used: the folder filter is added by the loader from the
	 * selectClauses built in onCreateLoader.
	 */
	public String getSyncQuery(String selection){
		String query = "SELECT syncfileinfo._id,downloadinfo.downloadfilestatus,syncfileinfo.filename,syncfileinfo.contentlength,syncfileinfo.lastmodifieddate,syncfileinfo.filetype,syncfileinfo.hasthumbnail,syncfileinfo.version,syncfileinfo.referencefolder,syncfileinfo.devicetype,syncfileinfo.version,syncfileinfo.isdevice,syncfileinfo.isshortcut,syncfileinfo.uploadstatus,syncfileinfo.filesrcpath FROM syncfileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = syncfileinfo.referencefolder AND downloadinfo.filename = syncfileinfo.filename";

		return query;

	}

    public void OnImageselected1(Integer selectednavi, String filterTypeStr,
                                 String celltext, String celltext2, String itemNameFrPager) {

    }

    public void OnImageselected(Integer selectednavi, String filterTypeStr) {

    }

    void doUnbindSyncUploadService() {

    }

    void doBindSyncUploadService() {}

    @Override
    public void onDownloadProcessStarted() {
    }
}
