/*
 * Shows one file from a list in a pager page and runs the actions on its bottom bar: delete, save
 * to device storage, share with collaborators or on social services, export through another app,
 * open, stream and toggle offline. onCreateView copies the file's identity from the arguments into
 * fields; category and strIsfromsync then choose which local table each lookup reads and which
 * account credentials reach the server. Actions that need storage record a pending flag, request
 * permissions, and resume in onRequestPermissionsResult. Background tasks report back through the
 * implemented interfaces, and each result string runs through a ladder of account errors, several
 * of which wipe local account data. The host activity must implement UpdateListView,
 * LauncBrandingFragment and UpdateListAdapterInterface, which refresh the list and close the page.
 */
package com.dordero.android.idriveonline.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.FbFriendShareActivity;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.FileVersionListingFragment;
import com.dordero.android.idriveonline.FileVersionListingShareFragment;
import com.dordero.android.idriveonline.MyDialogFragment;
import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SearchListActivity;
import com.dordero.android.idriveonline.ShareType;
import com.dordero.android.idriveonline.ShortcutActivity;
import com.dordero.android.idriveonline.activities.ShareAddCollaboratorsActivity;
import com.dordero.android.idriveonline.adapters.DialogItem;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.tasks.ShareTaskPager;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.CheckVersionTask;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.DownloadTask;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetStreamTokenShareTask;
import com.dordero.android.idriveonline.util.GetStreamTokenTask;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.workmanager.UtilityWorkManager;

import de.jockels.open.Environment2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;

import permissions.dispatcher.PermissionUtils;

/**
 * Each implemented interface is a callback that a dialog or background task in this package calls
 * on this instance. Which action is pending is held only in this object's fields, so a task must
 * report back to the same instance that started it.
 */
public class PagerFragmentOtherFiles extends Fragment implements View.OnClickListener,
        MultipleDeleteInterFace, CommonShareInterface, ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface,
        TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface,
        ShareSettingInterface, CheckVersionInterface, GetTokenInterface,
        FileVersionListingFragment.FileVersionClickListener, ShowSDcardInterface,
        DownloadProcessInterface, GetTokenShareInterface, View.OnLongClickListener {
    /**
     * Set in onCreate from ShareDialog.canShow for link content. showFBPostDialog repeats the
     * canShow check rather than reading this flag.
     */
    private boolean canPresentShareDialog;
    /**
     * Set in onCreate from ShareDialog.canShow for photo content.
     */
    private boolean canPresentShareDialogWithPhotos;
    /**
     * Receives the results of the Facebook login and share dialogs. onActivityResult forwards
     * every result to it before doing its own handling.
     */
    private CallbackManager callbackManager = null;
    /**
     * Bound to this fragment in onCreate, so its results come back through onActivityResult and on
     * to shareCallback.
     */
    private ShareDialog shareDialog = null;
    /**
     * Holds the "name" extra of the intent picked in the export dialog. A value containing
     * "facebook" switches shareType to POST_ON_WALL.
     */
    private String strComponentSelectedName = "";
    private View oView = null;
    private TextView countView = null;
    /**
     * Page position from the arguments. A tap on the icon treats -1 differently from any other
     * value, and the export flow opens the file instead of downloading it when the value is
     * negative.
     */
    private int position = 0;
    private SharedPreferences settings = null;
    String strServerName = "";
    /**
     * Selects the data source for every lookup. Values compared in this class: "sync", "search",
     * "shortcut", "gallery", "sharelist" (exact or as a prefix) and anything starting with
     * "offline". Most methods call methods on it without a null check, so the arguments must
     * supply it.
     */
    private String category = null;
    /**
     * The host activity, cast in onAttach. updateListview("") refreshes the list; the star failure
     * path passes "star".
     */
    private UpdateListView oUpdateListView = null;
    private View bottomBar = null;
    View topBar = null;
    private ImageView delete_button = null;
    private ImageView share_button = null;
    private ImageView save_button = null;
    private ImageView export_button = null;
    private ImageView offline_button = null;
    private ImageView open_button = null;
    public TextView textFileName = null;
    /**
     * From the arguments. When true, closing the page calls launchBrandingFrag.removePager(); when
     * false, it finishes the activity.
     */
    private boolean isDualPane = false;
    private LauncBrandingFragment launchBrandingFrag = null;
    private UpdateListAdapterInterface updatelistInterface = null;
    /**
     * Kept so onTaskMultipleDeleteCompleted can read the result of the task that multipleDelete
     * started.
     */
    private MultipleDeleteTask omultipleDeleteTask = null;
    /**
     * Kept so onShareTaskCompleted can read the result, link, sync flag and device id of the most
     * recent share.
     */
    ShareTaskPager shareTaskPager;
    /**
     * Set by each share entry point (copy link, email, wall post, friend wall, tweet) before the
     * share task starts. onShareTaskCompleted branches on it to decide what to do with the link.
     */
    ShareType shareType;
    /**
     * Folder path of the file. For categories starting with "sharelist", onCreateView replaces it
     * with the path that Utility.getshareRefrencepath returns.
     */
    private String strSelectedDrivePath = "";
    String strSelectedDriveName = "";
    /**
     * True while an export is pending. doSomethingWithReceivedIntent uses it to choose between
     * sending the file and launching a share link, and onDownloadTaskCompleted clears it after
     * handing the file to the chosen app.
     */
    public boolean isExportCalled = false;
    private TextView filelmd_textView = null;
    private ImageView fileicon_imageview = null;
    private ProgressBar progressBar = null;
    private Context mContext;
    private FragmentActivity oActivity = null;
    /**
     * True only while onShareTaskCompleted runs.
     */
    public Boolean isfacebookshare = false;
    /**
     * The app intent picked in the export or mail dialog. Export adds a stream extra and starts
     * it; a NORMAL_SHARE reuses its component for the mail intent.
     */
    Intent imageReturnedIntent;
    public DownloadProcessTask downloadProcesstask = null;
    public String strSyncEnabled = "";
    private MyDialogFragment newFragment = null;
    /**
     * exportPath, exportFileName and export_fromSync snapshot the file when an export or open
     * begins. onDownloadTaskCompleted reads them again to find the downloaded copy and to key the
     * cache table.
     */
    private String exportPath = "";
    private String exportFileName = "";
    private String export_fromSync = "";
    /**
     * Sync flag captured by showSDCardDialog for the save download.
     */
    private String save_fromSync = "";


    /**
     * Last value passed to setProgress.
     */
    int progress = 0;
    public String strFileName = "";
    public String strFilePath = "";
    public String strFileLMD = "";
    /**
     * "1" for files from the sync account and "0" otherwise. onCreateView computes it, and it is
     * passed to nearly every Utility and OfflineUtility lookup. It also chooses the sync
     * credentials in toggleStar and getImageURL.
     */
    public String strIsfromsync = "0";

    /**
     * showSDCardDialog replaces this with a new empty list on every save.
     */
    ArrayList<ArrayList<String>> listFilePath = null;

    /**
     * The most recent download. onDestroyView cancels it, and onDownloadTaskCompleted reads its
     * result. Each new download overwrites the reference.
     */
    public DownloadTask downloadTask = null;

    /**
     * Instance used for offline add, remove and local-copy lookups. The static helpers of the same
     * class are called directly.
     */
    public OfflineUtility oOfflineUtility = new OfflineUtility();

    /**
     * Timer that hides the bars after five seconds. Only one exists at a time, because
     * startBtmTimer clears the previous one first.
     */
    private Timer m_bottomBarTimer = null;
    /**
     * Created in onCreateView and given its layout in setUpViewsForOtherFiles.
     * callNeverAskAgainDialog fills it and shows it.
     */
    Dialog dialogForOpenSettings = null;
    /**
     * The two storage permissions that every action here requests. onRequestPermissionsResult
     * checks each one for a never-ask-again state.
     */
    private String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Overwritten on each permission check with the rationale state of the write permission. A
     * false value together with a non-empty neverAskAgainList opens the settings dialog before the
     * request is sent.
     */
    private boolean showRationale = true;

    /**
     * From the arguments. For sharelist files it separates the user's own shares (save runs
     * directly) from files shared with the user (permission check, then dialog 5). It also chooses
     * the share streaming and download variants.
     */
    private boolean isfromSharedByMe;
    private boolean isfromSyncSearch = false;
    /**
     * Pending-action flag for save. onRequestPermissionsResult resumes save() when a full grant
     * arrives.
     */
    private boolean isCalledSave = false;
    /**
     * Pending-action flag for saving a shared-with-me file. A full grant shows dialog 5. This flag
     * is checked before every other flag.
     */
    private boolean isCalledSaveForShareWithMe = false;
    private GetStreamTokenTask getTokenTask;
    private GetStreamTokenShareTask getStreamTokenShareTask;
    private CheckVersionTask versionTask;
    /**
     * Local copy found by Streaming for an audio file. When it is readable, a version check runs
     * instead of streaming.
     */
    private File toBeDisplayed;
    /**
     * Server-side device id from the arguments, passed on to every task. getImageURL switches to
     * the device-id URL form when it is non-empty.
     */
    private String deviceServerID;
    /**
     * Collects storage permissions denied with never-ask-again. onRequestPermissionsResult sets it
     * to null after a full grant, so every reader checks for null first.
     */
    ArrayList<String> neverAskAgainList = new ArrayList<>();
    /**
     * Request code used by every requestPermissions call in this class.
     */
    private int pagerFragmentOtherFiles = 402;
    /**
     * Pending flag for export. The *_permission fields below hold the openFile arguments so that
     * callOpenFile can be replayed once the permissions are granted.
     */
    private boolean isExportCalledForPermission = false;
    private String strFileName_permission = "";
    private String strSelectedDrivePath_permission = "";
    private String fileVersion_permission = "";
    private String lmd_permission = "";
    /**
     * Pending flag for open; onRequestPermissionsResult checks it last.
     */
    private boolean isCalledOpenFile = false;
    /**
     * Sync marker from the arguments. onCreateView turns null into "" so that later comparisons
     * work.
     */
    private String isSyncFile = "";
    /**
     * Reused by showExportDialog when a previous export dialog is still showing; otherwise
     * replaced with a new instance.
     */
    private ExportDialogFragment exportDialogFragment = null;

    /**
     * Method to set arguments for fragment
     */
    public static PagerFragmentOtherFiles newInstance(Bundle args) {
        // The bundle must carry the keys that onCreateView reads: position, category, isDualPane,
        // filename, filepath, filelmd, drivepath, drivename, isfromSharedByme, isfromSyncSearch,
        // deviceserverID and isSyncFile.
        PagerFragmentOtherFiles fragment = new PagerFragmentOtherFiles();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the bottom bar again each time the page resumes. For qualifying files this also
        // restarts the five-second hide timer.
        showBottomBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            // Cancels any running download and stops the bar timer as the views are released.
            // Exceptions are only logged, so teardown always continues.
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }
            clearBtmTimer();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Set to true just before each download starts and to false in onDownloadTaskCompleted. While
     * it is true, taps on the file icon do nothing.
     */
    private boolean isDownloadinProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before the CallbackManager and ShareDialog below are created.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        // The login callbacks only log. Login success does not resume any pending share.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.e("", "");
                    }

                    @Override
                    public void onCancel() {
                        Log.e("", "");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e("", "");
                    }
                });
        // The share dialog reports to shareCallback through callbackManager, so onActivityResult
        // must keep forwarding results to callbackManager.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
        // Both flags are computed once per fragment creation.
        canPresentShareDialog = ShareDialog
                .canShow(ShareLinkContent.class);
        canPresentShareDialogWithPhotos = ShareDialog
                .canShow(SharePhotoContent.class);
    }

    /**
     * Only onSuccess informs the user, with a toast. Cancel and error only write to the log.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("sharecallback", "dialog got canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("sharecallback FbExc", "dialog got canceled");
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("sharecallback FbExc", "dialog got canceled");
            Toast.makeText(mContext, mContext.getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Runs when the delete task started by multipleDelete finishes. On success it purges every
     * local record of each deleted path and then closes the page, because the file it showed no
     * longer exists.
     */
    @Override
    public void onTaskMultipleDeleteCompleted(String path,
                                              ArrayList<String> pathList, String serverid, boolean isFromSharedByMe) {
        try {
            // The progress dialog from multipleDelete is dismissed before the result is read, so
            // it closes whatever the outcome.
            removeDialog();
            // The result string picks one branch in a fixed order: success, empty, bad password,
            // cancelled account, blocked, server address (silent), not configured, maintenance,
            // connection error, authentication failed, invalid device id, then any other text
            // shown as is. The not-configured, authentication-failed, bad-password, cancelled and
            // blocked branches call Utility.deleteAlldata.
            String result = omultipleDeleteTask.getResult();
            if (result.equalsIgnoreCase("SUCCESS")) {
                // Only sync deletions trigger SendNotificationTask, with the parameters "" and
                // "1004".
                if (category.equalsIgnoreCase("sync")) {
                    SendNotificationTask sendOPAL2NotificationTask = new SendNotificationTask(
                            mContext);
                    String[] params = {"", "1004"};
                    sendOPAL2NotificationTask
                            .execute(params);
                }
                // The task received a one-element path array, but every returned path is handled
                // in the same way.
                Iterator<String> iterator = pathList.iterator();
                String path1 = null;
                while (iterator.hasNext()) {
                    path1 = iterator.next();
                    // Splits "/Docs/a.pdf" into folder "/Docs" and name "a.pdf". For "/a.pdf" the
                    // folder comes out empty and becomes "/" on the next lines.
                    int endIndex = path1.lastIndexOf("/");
                    String pathName = path1.substring(0, endIndex);
                    if (pathName.equalsIgnoreCase("")) {
                        pathName = "/";
                    }
                    String fileName = path1.substring(endIndex + 1);
                    // Search rows are removed only when the page was opened from search. The
                    // tables below are cleaned for every category.
                    if (category
                            .equalsIgnoreCase("search")) {
                        Utility.deleteSearchDataForDelete(
                                getActivity().getApplicationContext(), pathName,
                                fileName);
                    }
                    // Timeline rows exist only for non-sync files. The path is quoted with
                    // sqlEscapeString; on a dedup server the delete is also limited to this device
                    // id.
                    if (strIsfromsync.equals("0")) {                                    //delete android timeline photos
                        String select = "sourcepath = "
                                + DatabaseUtils.sqlEscapeString(path1);
                        if (Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) {
                            select = select
                                    + " AND device_id_byserver="
                                    + DatabaseUtils
                                    .sqlEscapeString(serverid);
                        }
                        getActivity().getContentResolver().delete(
                                MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE, select, null);
                        UtilityWorkManager.deleteFileFromUploadedImagesTable(mContext, path1, fileName);
                    }
                    // Removes the file from the file list, favourites and offline tables with the
                    // same folder, name and sync flag.
                    Utility.deleteFileDataForDelete(getActivity().getApplicationContext(), pathName, fileName, strIsfromsync);
                    Utility.deleteFileDataForFav(pathName, fileName, getActivity()
                            .getApplicationContext(), strIsfromsync);
                    OfflineUtility.deleteFileDataForOffline(
                            getActivity().getApplicationContext(), pathName,
                            fileName, strIsfromsync);
                    // Each host activity type is checked on its own and drops the path from its
                    // download list. A failure here is logged and does not stop the loop.
                    try {
                        if (FileListActivity.class.isInstance(getActivity())) {
                            ((FileListActivity) getActivity()).removeFileFromDownloadList(path1);
                        }
                        if (SearchListActivity.class.isInstance(getActivity())) {
                            ((SearchListActivity) getActivity()).removeFileFromDownloadList(path1);
                        }
                        if (ShortcutActivity.class.isInstance(getActivity())) {
                            ((ShortcutActivity) getActivity()).removeFileFromDownloadList(path1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // After a successful delete the quota-full flag of the matching account is set to
                // "false"; a sync file clears the sync flag. apply() writes the edit
                // asynchronously.
                SharedPreferences preferences = getActivity()
                        .getSharedPreferences(
                                "IDrivePrefFile", 0);
                SharedPreferences.Editor editor = preferences.edit();
                if (strIsfromsync.equals("1")) {
                    String isQuotaFull = preferences.getString(
                            "issyncquotafull", "true");
                    if (isQuotaFull.equalsIgnoreCase("true")) {
                        editor.putString("issyncquotafull", "false");
                    }
                } else {
                    String isQuotaFull = preferences
                            .getString("isquotafull", "true");
                    if (isQuotaFull.equalsIgnoreCase("true")) {
                        editor.putString("isquotafull", "false");
                    }
                }
                editor.apply();
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT)
                        .show();
                // Refreshes the list and then closes the page: in dual pane by removing the pager,
                // otherwise by finishing the host activity.
                oUpdateListView.updateListview("");
                if (isDualPane) {
                    launchBrandingFrag.removePager();
                } else {
                    getActivity().finish();
                }
            } else if (result.equals("")) {
                // An empty result has its own generic error toast; the final branch only shows
                // non-empty text.
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
            } else if (result.toLowerCase(Locale.getDefault()).indexOf(
                    "invalid username or password") != -1
                    || result.equalsIgnoreCase("INVALID PASSWORD")) {
                // A bad password wipes local account data before the toast, so the user must sign
                // in again.
                Utility.deleteAlldata(getActivity()
                        .getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(getActivity()
                        .getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.try_to_access_cancelled_account));
            } else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
                Utility.deleteAlldata(getActivity()
                        .getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.account_blocked));
            } else if (result != null && result.indexOf("INVALID SERVER ADDRESS") != -1) {

            } else if (result != null && result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                // Not-configured clears local data like the other account errors; maintenance and
                // connection errors only show a toast.
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(getActivity()
                        .getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.device_folder_deleted));
            } else if (!result.equalsIgnoreCase("")) {
                // Any unmatched non-empty result is shown to the user as is.
                Toast.makeText(getActivity().getApplicationContext(), result,
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for UpdateStarTask. Success needs no action because toggleStar already updated the
     * local tables. On failure, only dual pane refreshes the list, passing "star".
     */
    UpdateStarInterface updateStarCallback = new UpdateStarInterface() {

        @Override
        public void onSuccess(String star, String[] mStrArray) {

        }

        @Override
        public void onFailure(String star, String[] mStrArray) {
            if (isDualPane)
                oUpdateListView.updateListview("star");
        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Puts the host window in fullscreen each time the activity is created around this
        // fragment.
        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        oView = inflater.inflate(R.layout.otherfiles_detailview, container, false);
        // The settings dialog must exist before setUpViewsForOtherFiles sets its content view.
        dialogForOpenSettings = new Dialog(getActivity());
        this.isExportCalled = false;

        // Every file field is read from the arguments; nothing here comes from savedInstanceState.
        position = getArguments().getInt("position");
        category = getArguments().getString("category");

        isDualPane = getArguments().getBoolean("isDualPane");
        strFileName = getArguments().getString(
                "filename");
        strFilePath = getArguments().getString(
                "filepath");
        strFileLMD = getArguments().getString("filelmd");
        isfromSharedByMe = getArguments().getBoolean("isfromSharedByme");
        strSelectedDrivePath = getArguments().getString("drivepath");
        strSelectedDriveName = getArguments().getString("drivename");
        isfromSyncSearch = getArguments().getBoolean("isfromSyncSearch");
        deviceServerID = getArguments().getString("deviceserverID");
        this.isSyncFile = getArguments().getString("isSyncFile");
        // The offline service is created here, so toggleOffline may only run after the view has
        // been created.
        mOfflineService = new OfflineJobIntentService();
        // A missing isSyncFile argument becomes "" so that equalsIgnoreCase below cannot meet
        // null.
        if (this.isSyncFile == null) {
            this.isSyncFile = "";
        }


        // A file counts as sync when any one of three sources says so. For example, category
        // "search" with isfromSyncSearch true gives "1", and category "gallery" with isSyncFile ""
        // gives "0".
        if (category.equalsIgnoreCase("sync") ||
                isfromSyncSearch || this.isSyncFile.equalsIgnoreCase("1")) {
            strIsfromsync = "1";
        } else {
            strIsfromsync = "0";
        }
        // This relies on oActivity, which onAttach set before onCreateView ran. Every category
        // starting with "sharelist" gets the rewritten path.
        if (category
                .startsWith("sharelist")) {
            strSelectedDrivePath = Utility.getshareRefrencepath(
                    oActivity.getApplicationContext(), strFileName,
                    strSelectedDrivePath);
        }

        // toggleStar later reads the stored credentials from these settings.
        settings = getActivity().getSharedPreferences(
                "IDrivePrefFile", 0);
        try {

            // A failure while wiring the views is only logged, and the inflated view is still
            // returned.
            setUpViewsForOtherFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oView;
    }

    /**
     * Binds the layout views, hides actions that the category or account type does not allow,
     * attaches the listeners, and picks the offline icon from the offline table.
     */
    public void setUpViewsForOtherFiles() {

        textFileName = (TextView) oView.findViewById(R.id.filedata);

        filelmd_textView = (TextView) oView.findViewById(R.id.filelmd);
        fileicon_imageview = (ImageView) oView.findViewById(R.id.id_fileIcon);
        progressBar = (ProgressBar) oView
                .findViewById(R.id.progressBar_otherfiles);

        bottomBar = oView.findViewById(R.id.id_footer);
        delete_button = (ImageView) oView.findViewById(R.id.id_delete);
        save_button = (ImageView) oView.findViewById(R.id.id_save);
        share_button = (ImageView) oView.findViewById(R.id.id_share);
        export_button = (ImageView) oView.findViewById(R.id.id_export);
        open_button = (ImageView) oView.findViewById(R.id.id_open);
        offline_button = (ImageView) oView.findViewById(R.id.id_offline_icon);

        // A "private" config type hides the share button for every category.
        SharedPreferences preferences = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        String strConfigtype = preferences.getString("configtype", "");
        // Only the exact "sharelist" category hides delete, share, export, open and offline, which
        // leaves save as the only action. Other categories that merely start with "sharelist" keep
        // all buttons.
        if (category.equalsIgnoreCase("sharelist")) {

            delete_button.setVisibility(View.GONE);
            share_button.setVisibility(View.GONE);
            export_button.setVisibility(View.GONE);
            open_button.setVisibility(View.GONE);
            offline_button.setVisibility(View.GONE);
        }
        if (strConfigtype.equalsIgnoreCase("private")) {
            share_button.setVisibility(View.GONE);
        }
        // All buttons share one click listener and one long-click listener; onClick and
        // onLongClick dispatch on the view id.
        delete_button.setOnClickListener(this);
        save_button.setOnClickListener(this);
        share_button.setOnClickListener(this);
        export_button.setOnClickListener(this);
        open_button.setOnClickListener(this);
        fileicon_imageview.setOnClickListener(this);
        offline_button.setOnClickListener(this);


        delete_button.setOnLongClickListener(this);
        save_button.setOnLongClickListener(this);
        share_button.setOnLongClickListener(this);
        export_button.setOnLongClickListener(this);
        open_button.setOnLongClickListener(this);
        fileicon_imageview.setOnLongClickListener(this);
        offline_button.setOnLongClickListener(this);
        textFileName.setText(strFileName);

        // The modified date is set but stays hidden on this page.
        filelmd_textView.setText(strFileLMD);
        filelmd_textView.setVisibility(View.GONE);

        // The progress bar stays hidden until callOpenFile starts a download; it is invisible
        // rather than gone, so the layout keeps its space.
        progressBar.setVisibility(View.INVISIBLE);

        // An offline table value of "0" means the file is not offline and shows the plain icon.
        // Any other value shows the filled icon. Offline categories always show the filled icon,
        // and other categories keep the icon from the layout.
        if (category.equalsIgnoreCase("gallery") || category.equalsIgnoreCase("sync")) {
            String offlineValue = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(), strFileName, strSelectedDrivePath, strIsfromsync);
            if (offlineValue.equalsIgnoreCase("0")) {
                offline_button.setImageResource(R.drawable.offline_menu_icon);
            } else {
                offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }

        } else if (category.startsWith("offline")) {
            // Anything opened from an offline list is already offline, so the filled icon is used
            // without a lookup.
            offline_button
                    .setImageResource(R.drawable.addtooffline_fill_pager);
        } else if (category.equalsIgnoreCase("search")) {
            String offlineValue = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(), strFileName, strSelectedDrivePath, strIsfromsync);
            if (offlineValue.equalsIgnoreCase("0")) {
                offline_button.setImageResource(R.drawable.offline_menu_icon);
            } else {
                offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }

        } else if (category.equalsIgnoreCase("shortcut")) {
            String offlineValue = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(), strFileName, strSelectedDrivePath, strIsfromsync);
            if (offlineValue.equalsIgnoreCase("0")) {
                offline_button.setImageResource(R.drawable.offline_menu_icon);
            } else {
                offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        }


        // "report.final.pdf" gives "pdf". A name without a dot gives the whole name, because
        // lastIndexOf returns -1 and the substring starts at 0.
        String fileExtension = strFileName.substring(strFileName.lastIndexOf(".") + 1);

        int image = Utility.getDrawableIDLargeIcon(fileExtension);
        fileicon_imageview.setImageResource(image);

        // The text view is looked up once here; callNeverAskAgainDialog only sets its text.
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        textForDialogSettings = (TextView) dialogForOpenSettings.findViewById(R.id.textView);
    }

    @Override
    public void onAttach(Context context) {
        // onAttach runs before onCreate and onCreateView, so oActivity and mContext are ready for
        // them.
        super.onAttach(context);

        // oActivity is set only when the context is an Activity. The casts below assume the same
        // object.
        if (context instanceof Activity) {
            oActivity = (FragmentActivity) context;
        }
        // The application context is kept for toasts and lookups that may run after the activity
        // is gone.
        mContext = context.getApplicationContext();
        // A host that lacks any of the three interfaces fails here immediately, not later when a
        // callback is first used.
        try {
            oUpdateListView = (UpdateListView) context;
            launchBrandingFrag = (LauncBrandingFragment) context;
            updatelistInterface = (UpdateListAdapterInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement all interface");
        }

    }

    /**
     * Flips the star state of the file in every local table, sends the change to the server
     * through UpdateStarTask, and refreshes or closes the page. It needs a network connection;
     * offline, it only shows a toast.
     */
    public void toggleStar(View view) {

        if (Utility.isOnline(oActivity)) {
            String mStrFileName = strFileName;
            String mStrPath = strSelectedDrivePath;
            String mStrPrevPath = "";
            String deviceServerID = this.deviceServerID;

            String starValue = null;
            String[] strFilePathArray = new String[1];

            // The current star value comes from the table of the category. Shortcut pages always
            // read "1", so a tap there always removes the star.
            if (category.equalsIgnoreCase("search")) {
                starValue = Utility.getStarredValFromSearchTable(mStrFileName, mStrPath,
                        getActivity().getApplicationContext());

            } else if (category.equalsIgnoreCase("shortcut")) {
                starValue = "1";

            } else if (category.startsWith("offline")) {
                starValue = OfflineUtility.getStarredValFromOfflineTable(getActivity().getApplicationContext(), mStrFileName, mStrPath, strIsfromsync);

            } else {
                starValue = Utility.getStarredValFromFileTable(mStrFileName, mStrPath,
                        getActivity().getApplicationContext(), strIsfromsync);

            }

            // Task payload by index: 0 user, 1 password, 2 server, 3 decrypted private key, 4
            // previous path (empty here), 5 new star value, 6 file name.
            String[] valuesArray = new String[7];

            // "0" stars and "1" unstars. Any other value updates no table and leaves index 5 null.
            if (starValue.equalsIgnoreCase("0")) {
                valuesArray[5] = "1";

                Utility.updatesearchdbForStar("1", mStrFileName, mStrPath,
                        getActivity().getApplicationContext());
                Utility.updatedbForStar("1", mStrFileName, mStrPath, getActivity()
                        .getApplicationContext(), strIsfromsync);
                Utility.removefavdbForStar("1", mStrFileName, mStrPath,
                        getActivity().getApplicationContext(), strIsfromsync);
                // The offline table stores the star under the "isshortcut" column.
                ContentValues selectedValue = new ContentValues();
                selectedValue.put("isshortcut", "1");
                if (!"".endsWith(strIsfromsync))
                    OfflineUtility.updateOfflinedbForStar(getActivity()
                                    .getApplicationContext(), mStrFileName, mStrPath,
                            strIsfromsync, selectedValue);
            } else if (starValue.equals("1")) {

                valuesArray[5] = "0";

                Utility.updatesearchdbForStar("0", mStrFileName, mStrPath,
                        getActivity().getApplicationContext());
                Utility.updatedbForStar("0", mStrFileName, mStrPath, getActivity()
                        .getApplicationContext(), strIsfromsync);
                Utility.removefavdbForStar("0", mStrFileName, mStrPath,
                        getActivity().getApplicationContext(), strIsfromsync);
                ContentValues selectedValue = new ContentValues();
                selectedValue.put("isshortcut", "0");
                if (!"".endsWith(strIsfromsync))
                    OfflineUtility.updateOfflinedbForStar(getActivity()
                                    .getApplicationContext(), mStrFileName, mStrPath,
                            strIsfromsync, selectedValue);
            }

            // When a preference is missing, the default passed in is the slot's current value,
            // which is null at this point.
            valuesArray[0] = settings.getString("username", valuesArray[0]);
            valuesArray[1] = settings.getString("password", valuesArray[1]);
            valuesArray[2] = settings.getString("servername", valuesArray[2]);
            // The key is decrypted only when a non-empty encrypted value is stored; otherwise
            // index 3 is "".
            String strEncPvtKey = settings.getString("encpassword", "");
            if (strEncPvtKey == null) {
                strEncPvtKey = "";
            }
            if (strEncPvtKey != null && !strEncPvtKey.equalsIgnoreCase("")) {
                strEncPvtKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPvtKey);

            }

            String filePath = "";
            // check if prevPath is / or other and add it to the file name.
            if (mStrPath.endsWith("/")) {
                // Joins folder and name with one slash: "/" gives "/a.pdf" and "/Docs" gives
                // "/Docs/a.pdf".
                filePath = mStrPath + mStrFileName;
            } else {
                filePath = mStrPath + "/" + mStrFileName;
            }

            // Sync files replace the server, user and password with the sync account's values.
            if (strIsfromsync.equals("1")) {
                valuesArray[2] = settings.getString(
                        "idrive_sync_server_address", "");
                valuesArray[0] = settings.getString(
                        "idrivesync_username", "");
                valuesArray[1] = settings.getString(
                        "idrivesync_password", "");

            } else {
                strServerName = settings.getString("servername", "");
            }
            valuesArray[3] = strEncPvtKey;
            valuesArray[4] = mStrPrevPath;

            valuesArray[6] = mStrFileName;

            strFilePathArray[0] = filePath;
            // Sync stars go with an empty device id; other stars send "0" and this page's device
            // id.
            if (strIsfromsync.equals("1")) {
                new UpdateStarTask(updateStarCallback, getActivity().getApplicationContext(), strIsfromsync, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, valuesArray, strFilePathArray);
            } else {
                new UpdateStarTask(updateStarCallback, getActivity().getApplicationContext(), "0", deviceServerID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, valuesArray, strFilePathArray);
            }
            // In dual pane the list adapter is refreshed, except on shortcut and offline pages.
            if (isDualPane && !category.equalsIgnoreCase("shortcut") && !category.startsWith("offline"))
                updatelistInterface.updateListAdapter();
            // On a shortcut page the list is refreshed and the page is closed after the toggle.
            if (category.equalsIgnoreCase("shortcut")) {
                oUpdateListView.updateListview("");
                if (isDualPane)
                    launchBrandingFrag.removePager();
                else
                    oActivity.finish();
            }
        } else {
            Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created in onCreateView; toggleOffline queues downloads through it.
     */
    OfflineJobIntentService mOfflineService;

    /**
     * Adds the file to or removes it from the offline list, updates the icon at once, and
     * refreshes or closes the page. It needs a network connection.
     */
    public void toggleOffline(View view) {
        if (Utility.isOnline(oActivity)) {
            String mStrFileName = strFileName;
            String mStrPath = strSelectedDrivePath;
            String deviceServerID = this.deviceServerID;

            String offlineValue = null;
            // On an offline page the file is known to be offline, so a tap always removes it.
            if (category.startsWith("offline")) {
                offlineValue = "1";
            } else {
                offlineValue = OfflineUtility.getOfflineValFromOfflineTable(getActivity()
                        .getApplicationContext(), mStrFileName, mStrPath, strIsfromsync);
            }
            // The file details come from the table of the category. The star value always comes
            // from the file table.
            if (offlineValue.equalsIgnoreCase("0")) {
                offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
                HashMap<String, String> map = null;
                if (category.equalsIgnoreCase("search")) {
                    map = Utility.getFileDetailsFromSearch(mStrFileName, mStrPath, getActivity().getApplicationContext());
                } else if (category.equalsIgnoreCase("shortcut")) {
                    map = Utility.getFileDetailsFromShortcut(mStrFileName, mStrPath, getActivity().getApplicationContext(), strIsfromsync);
                } else {
                    map = Utility.getFileDetails(mStrFileName, mStrPath, getActivity().getApplicationContext(), strIsfromsync);
                }
                String latestStarValue = Utility.getStarredValFromFileTable(mStrFileName, mStrPath, getActivity()
                        .getApplicationContext(), strIsfromsync);
                // The download is queued only when addToOffine reports that the row was added.
                if (oOfflineUtility.addToOffine(getActivity()
                                .getApplicationContext(), map, latestStarValue,
                        strIsfromsync)) {
                    // Sync files are queued with true and no device id; other files with false and
                    // this page's device id.
                    if (strIsfromsync.equalsIgnoreCase("1")) {
                        mOfflineService.addTasksWithpath(getActivity().getApplicationContext(), mStrPath, mStrFileName, true, "");
                    } else {
                        mOfflineService.addTasksWithpath(getActivity().getApplicationContext(), mStrPath, mStrFileName, false, deviceServerID);
                    }
                }
            } else if (offlineValue.equals("1")) {

                offline_button.setImageResource(R.drawable.offline_menu_icon);
                // After the removal, the download notification with the fixed id is cancelled once
                // no offline downloads remain.
                oOfflineUtility.removeFileFromOfflineDownload(getActivity(),
                        mStrFileName, mStrPath, strIsfromsync);
                if (OfflineUtility
                        .getTotalFilesForDownload(getActivity()) <= 0) {
                    Utility.cancelNotificationswithId(getActivity(),
                            92345679);
                }
            }

            // Dual pane refreshes the adapter unless the page is an offline list. Offline pages
            // are refreshed and closed instead, because the file has just left that list.
            if (isDualPane && !category.startsWith("offline"))
                updatelistInterface.updateListAdapter();
            if (category.startsWith("offline")) {
                oUpdateListView.updateListview("");
                if (isDualPane)
                    launchBrandingFrag.removePager();
                else
                    oActivity.finish();
            }

        } else {
            Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {

        // Collects only the storage permissions that are not yet held. It stays empty when both
        // are granted, and then the action runs at once.
        ArrayList<String> listPermission = new ArrayList<String>();
        switch (v.getId()) {
            case R.id.id_delete:
                try {
                    delete();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                break;
            case R.id.id_save:

                try {
                    // Only the exact "sharelist" category takes the shared-file path; every other
                    // category goes through callSave.
                    if (category
                            .equalsIgnoreCase("sharelist")) {
                        // A file the user shared runs save directly. A file shared with the user
                        // checks permissions and then shows dialog 5.
                        if (isfromSharedByMe) {
                            callSave();
                        } else {
                            // The flag is set before the request, so onRequestPermissionsResult
                            // knows to show dialog 5 after a grant.
                            isCalledSaveForShareWithMe = true;

                            if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !listPermission.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                            if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && !listPermission.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                            }
                            // The rationale check exists only from API 23 (Build.VERSION_CODES.M).
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }

                            // The never-ask-again dialog may open, but the request is still sent.
                            // Both branches below make the same request with the same code.
                            if (listPermission.size() > 0) {
                                String[] permissions = new String[listPermission.size()];

                                for (int i = 0; i < listPermission.size(); i++) {
                                    permissions[i] = listPermission.get(i);

                                }
                                //here if user has clicked on never ask checkbox and pressed DENY
                                if (!showRationale && neverAskAgainList != null && !neverAskAgainList.isEmpty())
                                    callNeverAskAgainDialog();

                                if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, permissions)) {
                                    requestPermissions(permissions, pagerFragmentOtherFiles);
                                } else {
                                    requestPermissions(permissions, pagerFragmentOtherFiles);

                                }

                            } else {
                                // The permissions are already held, so the flag is cleared and
                                // dialog 5 is shown without a request.
                                isCalledSaveForShareWithMe = false;
                                showDialog(5);
                            }
                        }

                    } else {
                        callSave();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_export:
                try {
                    // The flag is set before the check, so a later grant resumes export(). When
                    // the permissions are already held, the flag is cleared and export runs at
                    // once.
                    isExportCalledForPermission = true;

                    if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !listPermission.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && !listPermission.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (listPermission.size() > 0) {
                        String[] permissions = new String[listPermission.size()];

                        for (int i = 0; i < listPermission.size(); i++) {
                            permissions[i] = listPermission.get(i);

                        }
                        //here if user has clicked on never ask checkbox and pressed DENY
                        if (!showRationale && neverAskAgainList != null && !neverAskAgainList.isEmpty())
                            callNeverAskAgainDialog();

                        if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, permissions)) {
                            requestPermissions(permissions, pagerFragmentOtherFiles);
                        } else {
                            requestPermissions(permissions, pagerFragmentOtherFiles);

                        }

                    } else {
                        isExportCalledForPermission = false;
                        export();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            // A tap on the large file icon opens or plays the file. Taps are ignored while a
            // download from this page is still running.
            case R.id.id_fileIcon:
                //only ifnot downloading
                if (!isDownloadinProgress) {
                    // Java's && binds tighter than ||. The branch below is taken for any audio
                    // file, or for a non-offline page with a position other than -1.
                    boolean isAudio = Utility.getMimeTypeFromExtension(strFileName).indexOf("audio") != -1;

                    if (isAudio || !category.startsWith("offline") && position != -1) {

                        // Stream the file, or open the local copy when offline
                        if (category.startsWith("offline")) {
                            // An offline audio file plays from its local copy only if that copy
                            // exists and can be read; otherwise a toast asks for the offline
                            // download.
                            File offlineFile = oOfflineUtility
                                    .doesFileExist(getActivity()
                                                    .getApplicationContext(), strSelectedDrivePath,
                                            strFileName, strIsfromsync);
                            if (offlineFile != null && offlineFile.exists() && offlineFile.canRead()) {
                                String strFileVersion = OfflineUtility
                                        .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);
                                openFile(strFileName,
                                        strSelectedDrivePath, strFileVersion, "");
                            } else {
                                Toast.makeText(oActivity, R.string.OFFLINE_DOWNLOAD_MSG, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Streaming needs a network connection. It chooses between a local
                            // copy, a version check and a stream token.
                            if (Utility.isOnline(oActivity)) {
                                Streaming();
                            } else {
                                Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Offline pages open the local copy with its stored version. Other pages,
                        // which reach here only with position -1, look up the version and date
                        // first.
                        if (category.startsWith("offline")) {
                            String strFileVersion = OfflineUtility
                                    .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);

                            openFile(strFileName,
                                    strSelectedDrivePath, strFileVersion, "");
                        } else {
                            // Version and modified date come from the table that matches the
                            // category; sync files use the sync variant of the file table.
                            String strFileVersion = "";
                            String strFileLmd = "";
                            if (category.equalsIgnoreCase("search")) {
                                strFileVersion = Utility.getFileVersionFromSearchTable(getActivity(),
                                        strFileName, strSelectedDrivePath);
                                strFileLmd = Utility.getFileLMDFromSearchTable(getActivity(),
                                        strFileName, strSelectedDrivePath);
                            } else if (category.equalsIgnoreCase("shortcut")) {
                                strFileVersion = Utility.getFileVersionFromShortcutTable(getActivity(),
                                        strFileName, strSelectedDrivePath, strIsfromsync);
                                strFileLmd = Utility.getFileLMDFromShortcutTable(getActivity(),
                                        strFileName, strSelectedDrivePath, strIsfromsync);
                            } else if (category.equalsIgnoreCase("sharelist")) {
                                strFileVersion = Utility.getFileVersionFromSharelistTable(getActivity(),
                                        strFileName, strSelectedDrivePath);
                                strFileLmd = Utility.getFileLMDFromSharelistTable(getActivity(),
                                        strFileName, strSelectedDrivePath);
                            } else {
                                if (!strIsfromsync.equalsIgnoreCase("1")) {
                                    strFileVersion = Utility
                                            .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, false);
                                    strFileLmd = Utility.getFileLMD(getActivity(), strFileName,
                                            strSelectedDrivePath, strIsfromsync);

                                } else {
                                    strFileVersion = Utility
                                            .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, true);
                                    strFileLmd = Utility.getFileLMD(getActivity(), strFileName,
                                            strSelectedDrivePath, strIsfromsync);
                                }
                            }
                            // Normalises the date for the version dialog. A "yyyy/MM/dd hh:mm:ss"
                            // string is reformatted as "dd/MM/yyyy hh:mm:ss"; any other text is
                            // read as epoch milliseconds. Null, empty and "0" are left as they
                            // are.
                            if (strFileLmd != null && !strFileLmd.equals("") && !strFileLmd.equals("0")) {
                                SimpleDateFormat dateFormatter1 = new SimpleDateFormat(
                                        "yyyy/MM/dd hh:mm:ss", new Locale("en"));
                                SimpleDateFormat dateFormatter2 = new SimpleDateFormat(
                                        "dd/MM/yyyy hh:mm:ss", new Locale("en"));
                                Date date = null;
                                // When parsing fails, the catch branch sets the converted text and
                                // date stays null, so the reformat below is skipped.
                                try {
                                    date = dateFormatter1
                                            .parse(strFileLmd);
                                } catch (Exception e) {
                                    if (!strFileLmd.equals(""))
                                        strFileLmd = dateFormatter2
                                                .format(new Date(Long
                                                        .parseLong(strFileLmd)));
                                    e.printStackTrace();
                                }
                                if (date != null) {
                                    strFileLmd = dateFormatter2.format(date);
                                }
                            }
                            if (Utility.isOnline(oActivity)) {
                                try {
                                    // Versions "1" and "0" open directly. Any other value opens
                                    // the version dialog, except on share lists, which open with
                                    // an empty version.
                                    if (strFileVersion.equals("1") || strFileVersion.equals("0")) {
                                        openFile(strFileName, strSelectedDrivePath,
                                                strFileVersion, strFileLmd);
                                    } else {
                                        if (category.equalsIgnoreCase("sharelist"))
                                            openFile(strFileName, strSelectedDrivePath, "", strFileLmd);
                                        else
                                            showVersionDialog(strFileName, strFilePath,
                                                    strSelectedDrivePath, strFileLmd);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }
                break;
            case R.id.id_open:
                try {
                    open();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_share:
                if (Utility.isOnline(oActivity)) {
                    try {
                        // The share version is looked up per category in the same way as for
                        // opening.
                        String strFileVersion = "";
                        if (category.startsWith("offline")) {
                            strFileVersion = OfflineUtility
                                    .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);
                        } else if (category.equalsIgnoreCase("search")) {
                            strFileVersion = Utility
                                    .getFileVersionFromSearchTable(getActivity(), strFileName, strSelectedDrivePath);
                        } else if (category.equalsIgnoreCase("shortcut")) {
                            strFileVersion = Utility.getFileVersionFromShortcutTable(getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);
                        } else if (category.equalsIgnoreCase("sharelist")) {
                            strFileVersion = Utility.getFileVersionFromSharelistTable(getActivity(), strFileName, strSelectedDrivePath);
                        } else {
                            if (strIsfromsync.equalsIgnoreCase("1")) {
                                strFileVersion = Utility
                                        .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, true);
                            } else {
                                strFileVersion = Utility
                                        .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, false);
                            }
                        }
                        // Resets the shared share list, then adds this file with the "file" type,
                        // the "N" flag, its version, sync flag and device id.
                        ArrayListContainer.setFilesForShare(null);
                        ArrayListContainer.getFilesForShare().add(
                                new ShareInfo(strFilePath, "file",
                                        strFileName, "N",
                                        strFileVersion, strIsfromsync, deviceServerID));
                        // The collaborator screen tells sync from non-sync files through the
                        // isFromSync extra.
                        Intent intent = new Intent(getActivity().getApplicationContext(), ShareAddCollaboratorsActivity.class);
                        if (strIsfromsync.equals("1")) {
                            intent.putExtra("isFromSync", true);

                        } else {
                            intent.putExtra("isFromSync", false);
                        }
                        // The outcome returns in onActivityResult, which handles a result code of
                        // 331.
                        startActivityForResult(intent, 331);

                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                } else {
                    Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                            Toast.LENGTH_SHORT).show();
                }

                break;
            // Errors while toggling offline are only logged.
            case R.id.id_offline_icon:
                try {
                    toggleOffline(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Handles the open button. Offline pages open the local copy with its stored version. Other
     * pages look up version and date and then open directly or show the version dialog. Except for
     * offline pages, a network connection is needed.
     */
    private void open() {

        if (category.startsWith("offline")) {
            // The offline version lookup here passes strFilePath where the other lookups pass
            // strSelectedDrivePath.
            String strFileVersion = OfflineUtility
                    .getFileVersion(getActivity(), strFileName, strFilePath, strIsfromsync);
            openFile(strFileName,
                    strSelectedDrivePath, strFileVersion, "");
        } else {
            String strFileVersion = "", strFileLmd = "";
            if (category.equalsIgnoreCase("search")) {
                strFileVersion = Utility.getFileVersionFromSearchTable(
                        getActivity(), strFileName, strSelectedDrivePath);
                strFileLmd = Utility.getFileLMDFromSearchTable(getActivity(),
                        strFileName, strSelectedDrivePath);
            } else if (category.equalsIgnoreCase("shortcut")) {
                strFileVersion = Utility.getFileVersionFromShortcutTable(
                        getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);
                strFileLmd = Utility.getFileLMDFromShortcutTable(getActivity(),
                        strFileName, strSelectedDrivePath, strIsfromsync);
            } else if (category.startsWith("sharelist")) {
                // Share lists take the version from the share table but the date from the file
                // table. Sync pages and the default case read no date.
                strFileVersion = Utility.getFileVersionFromSharelistTable(
                        getActivity(), strFileName, strSelectedDrivePath);
                strFileLmd = Utility.getFileLMD(getActivity(), strFileName,
                        strSelectedDrivePath, strIsfromsync);
            } else if (category.startsWith("sync")) {
                strFileVersion = Utility.getFileVersion(getActivity(),
                        strFileName, strSelectedDrivePath, true);
            } else {
                strFileVersion = Utility.getFileVersion(getActivity(),
                        strFileName, strSelectedDrivePath, false);
            }
            if (Utility.isOnline(oActivity)) {

                // Unlike the icon tap, an empty version also opens directly here, without the
                // version dialog.
                if (strFileVersion.equals("1") || strFileVersion.equals("0") || strFileVersion.equals("")) {
                    openFile(strFileName, strSelectedDrivePath, strFileVersion, "");
                } else {
                    // Share lists never show the version dialog; they open with an empty version.
                    if (category.startsWith("sharelist"))
                        openFile(strFileName, strSelectedDrivePath, "", "");
                    else
                        showVersionDialog(strFileName, strFilePath,
                                strSelectedDrivePath, strFileLmd);
                }
            } else {
                Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts an export after a network check. The chosen app later receives the file through
     * doSomethingWithReceivedIntent.
     */
    public void export() {

        if (Utility.isOnline(oActivity.getApplicationContext())) {
            // The flag routes the intent returned by the export dialog to the export branch, not
            // the share-link branch.
            isExportCalled = true;

            String mimeType = Utility.getMimeTypeFromExtension(strFileName);
            // When the extension has no known MIME type, a wildcard image or video type is used if
            // the name suits a photo or video thumbnail; otherwise the empty value is passed on.
            if (mimeType == null || mimeType.equalsIgnoreCase("")) {
                if (Utility.willThumbFormForPhoto(strFileName))
                    mimeType = "image/*";
                else if (Utility.willThumbFormForVideo(strFileName))
                    mimeType = "video/*";
            }

            exportFile(mimeType);
        } else
            Toast.makeText(oActivity.getApplicationContext(),
                    Utility.getNoInternetErrorMessage(mContext),
                    Toast.LENGTH_SHORT).show();
    }

    /**
     * Delete only shows dialog 0 here, after a network check. The delete task starts in
     * multipleDelete.
     */
    private void delete() {
        if (Utility.isOnline(oActivity))
            showDialog(0);
        else
            Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext),
                    Toast.LENGTH_SHORT).show();
    }

    /**
     * Decides how to pick the download location and then starts the save download through
     * showSDCardDialog. The location is kept under "downloadpath" in per-user preferences.
     */
    public void save() {
        String strPath = "";
        if (Utility.isOnline(oActivity)) {

            Context context = mContext;
            // Per-user preferences are used, so every account keeps its own download location.
            SharedPreferences settings1 = context.getSharedPreferences(
                    Utility.getPreferenceNameWithUsername(context), 0);
            String strSDCardPath = settings1
                    .getString(
                            "downloadpath", null);
            // No stored location yet: a mounted secondary storage volume is probed first.
            if (strSDCardPath == null) {
                try {
                    // Environment2 is refreshed before each query so that a card inserted or
                    // removed since the last call is seen.
                    Environment2.updateDevices();
                    if (Environment2.getSecondaryExternalStorageState()
                            .equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {

                        File extPath = Environment2
                                .getSecondaryExternalStorageDirectory();

                        strPath = extPath.getAbsolutePath();
                    } else
                        strPath = "";
                } catch (Exception e) {
                    strPath = "";
                    e.printStackTrace();
                }
                // When secondary storage exists, API 19 and above save directly, while older
                // versions prompt for a choice. The path_InternalMemory and path_ExternalMemory
                // callbacks store that choice and then call showSDCardDialog.
                if (!strPath.equals("")) {
                    if (android.os.Build.VERSION.SDK_INT >= 19)
                        showSDCardDialog();
                    else
                        promptSDCardDilog();
                } else
                    showSDCardDialog();
            } else {
                // A location is already stored; secondary storage is checked again.
                try {
                    Environment2.updateDevices();
                    if (Environment2.getSecondaryExternalStorageState()
                            .equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {

                        File extPath = Environment2
                                .getSecondaryExternalStorageDirectory();

                        strPath = extPath.getAbsolutePath();
                    } else
                        strPath = "";
                } catch (Exception e) {
                    strPath = "";
                    e.printStackTrace();
                }

                // With no secondary volume now, the stored location is cleared so the next save
                // detects it again. The save itself still goes ahead.
                if (strPath.equals("")) {
                    SharedPreferences.Editor editor = settings1.edit();
                    editor.putString("downloadpath",
                            null);
                    editor.commit();
                }
                showSDCardDialog();
            }
        } else
            Toast.makeText(oActivity,
                    Utility.getNoInternetErrorMessage(mContext),
                    Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads the stored never-ask-again flag from the permission preferences file, then opens the
     * version list dialog.
     */
    private void showVersionDialog(String strFileName, String strFilePath,
                                   String strSelectedDrivePath, String strFileLmd) {

        SharedPreferences sharedpreferences = oActivity.getSharedPreferences("IDrivePremissionFile", 0);

        showRationale = sharedpreferences.getBoolean("isNeverAskAgain",
                showRationale);
        callShowVersionDialog(strFileName, strFilePath, strSelectedDrivePath, strFileLmd);
    }

    /**
     * Plays audio or video. A readable local copy is used or version-checked first; otherwise a
     * stream token is requested from the server, and it returns through streamingFile or
     * streamingShareFile.
     */
    private void Streaming() {

        // True when the MIME type of the name contains "audio".
        if (!(Utility.getMimeTypeFromExtension(strFileName).indexOf("audio") == -1)) {

            // Offline pages look for the copy in the offline store; other pages look in the
            // regular download store.
            if (category.startsWith("offline")) {
                toBeDisplayed = oOfflineUtility.doesFileExist(getActivity()
                                .getApplicationContext(), strSelectedDrivePath, strFileName,
                        strIsfromsync);
            } else {
                toBeDisplayed = Utility.doesFileExist(getActivity()
                                .getApplicationContext(), strSelectedDrivePath,
                        strFileName);
            }

            // A readable local copy starts CheckVersionTask, which reports through the
            // CheckVersionInterface callbacks.
            if (toBeDisplayed != null && toBeDisplayed.exists() && toBeDisplayed.canRead()) {

                // The version is chosen by category, like the other lookups.
                String strFileVersion;
                if (category.equalsIgnoreCase("search")) {
                    strFileVersion = Utility.getFileVersionFromSearchTable(
                            getActivity(), strFileName, strSelectedDrivePath);
                } else if (category.equalsIgnoreCase("shortcut")) {
                    strFileVersion = Utility.getFileVersionFromShortcutTable(
                            getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);
                } else if (category.startsWith("offline")) {
                    strFileVersion = OfflineUtility
                            .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);
                } else if (category.startsWith("sync")) {
                    strFileVersion = Utility
                            .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, true);
                } else {
                    strFileVersion = Utility
                            .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, false);
                }
                if (category.startsWith("offline"))
                    versionTask = new CheckVersionTask(getActivity().getApplicationContext(), this, strIsfromsync);
                else
                    versionTask = new CheckVersionTask(getActivity().getApplicationContext(), this, strIsfromsync);

                // The task receives version, folder and file name in that order.
                versionTask.execute(
                        strFileVersion,
                        strSelectedDrivePath,
                        strFileName
                );

            } else {
                // No usable local copy: share lists request a share token, and other files a
                // regular token.
                try {
                    if (category != null
                            && category
                            .equalsIgnoreCase("sharelist")) {

                        // Joins folder and name: "/Docs" gives "/Docs/song.mp3", and "/" gives
                        // "/song.mp3".
                        String strFilePathToStream = "";
                        if (strSelectedDrivePath.endsWith("/"))
                            strFilePathToStream = strSelectedDrivePath
                                    + strFileName;
                        else
                            strFilePathToStream = strSelectedDrivePath + "/"
                                    + strFileName;
                        // The share token task gets the own-share flag and device id. Its answer
                        // arrives in streamingShareFile.
                        getStreamTokenShareTask = new GetStreamTokenShareTask(
                                getActivity().getApplicationContext(),
                                PagerFragmentOtherFiles.this, isfromSharedByMe, this.deviceServerID);
                        getStreamTokenShareTask
                                .execute(strFilePathToStream, "audio", "N");
                    } else {
                        getTokenTask = new GetStreamTokenTask(
                                getActivity().getApplicationContext(), PagerFragmentOtherFiles.this,
                                strIsfromsync, deviceServerID);
                        // Non-share audio passes strFilePath, while the video branch below builds
                        // the path from folder and name.
                        getTokenTask.execute(strFilePath, "audio", "N");
                    }
                } catch (Exception e) {

                    e.printStackTrace();

                }
            }

        } else if (Utility.willThumbFormForVideo(strFileName)) {

            // Video checks only the regular download store, whatever the category. A readable copy
            // opens through openFile with an empty version.
            File offlineFile = Utility.doesFileExist(getActivity()
                            .getApplicationContext(), strSelectedDrivePath,
                    strFileName);

            if (offlineFile != null && offlineFile.exists() && offlineFile.canRead()) {
                openFile(strFileName, strSelectedDrivePath, "", "");
            } else {
                if (category != null
                        && category
                        .equalsIgnoreCase("sharelist")) {
                    // Video token requests pass "video" and "y" where audio passes "audio" and
                    // "N".
                    getStreamTokenShareTask = new GetStreamTokenShareTask(
                            getActivity().getApplicationContext(),
                            PagerFragmentOtherFiles.this, isfromSharedByMe, this.deviceServerID);

                    getStreamTokenShareTask.execute(strSelectedDrivePath
                                    + (strSelectedDrivePath.endsWith("/") ? "" : "/") + strFileName,
                            "video", "y");
                } else {
                    getTokenTask = new GetStreamTokenTask(
                            getActivity().getApplicationContext(), PagerFragmentOtherFiles.this,
                            strIsfromsync, deviceServerID);
                    getTokenTask.execute(strSelectedDrivePath
                            + (strSelectedDrivePath.endsWith("/") ? "" : "/") + strFileName, "video", "y");
                }
            }

        }

    }

    /**
     * Starts a viewer for an audio file path or a video URL, after checking that some activity can
     * handle the intent.
     */
    public void openAudioVideoFile(String fileUrl, String strFileNamePath) {
        // The extension is computed here, but the intents below use wildcard types.
        String extension = strFileNamePath.substring(strFileNamePath
                .lastIndexOf(".") + 1);
        String type = null;

        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.toLowerCase(Locale.getDefault()));
        // On offline pages from API 24, StrictMode's file URI check is turned off through
        // reflection so that the audio file URI below can be passed to other apps.
        if (category.startsWith("offline")) {
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Intent intentDefault = null;
        if (!(Utility.getMimeTypeFromExtension(strFileName).indexOf("audio") == -1)) {
            intentDefault = new Intent(android.content.Intent.ACTION_VIEW);
            // Audio gets a file URI built from the local path. Video takes fileUrl as a ready URI.
            intentDefault.setDataAndType(Uri.parse("file://" + fileUrl), "audio/*");
            intentDefault.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intentDefault = new Intent(android.content.Intent.ACTION_VIEW);
            intentDefault.setDataAndType(Uri.parse(fileUrl), "video/*");
            intentDefault.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        try {
            // queryIntentActivities with MATCH_DEFAULT_ONLY checks for a viewer first; with none,
            // a toast appears instead of a crash.
            PackageManager packageManager = getActivity().getPackageManager();
            List<ResolveInfo> mApps = packageManager.queryIntentActivities(intentDefault,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (mApps.size() > 0) {
                startActivity(intentDefault);
            } else {
                Toast.makeText(mContext, R.string.ERROR_NO_VIEWER, Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mContext, R.string.ERROR_NO_VIEWER, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.ERROR_NO_VIEWER, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Entry point for opening a file. The arguments are saved for replay, storage permissions are
     * checked, and callOpenFile runs now or after the grant in onRequestPermissionsResult.
     */
    public void openFile(String filename, String filePath, String File_version,
                         String lmd) {
        Context context = mContext;
        SharedPreferences sharedpreferences = context.getSharedPreferences("IDrivePremissionFile", 0);

        // The stored flag is only a default; from API 23 the live rationale state of the write
        // permission replaces it.
        showRationale = sharedpreferences.getBoolean("isNeverAskAgain", showRationale);

        // Marks open as the pending action. It is cleared below when no request is needed.
        isCalledOpenFile = true;

        ArrayList<String> listPermission = new ArrayList<String>();

        // The *_permission fields let callOpenFile run later with the same arguments, even though
        // this method returns before the grant.
        strFileName_permission = filename;
        strSelectedDrivePath_permission = filePath;
        fileVersion_permission = File_version;
        lmd_permission = lmd;

        // The contains checks guard against duplicates, although the list starts empty on each
        // call.
        if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !listPermission.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && !listPermission.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // The settings dialog may appear when a never-ask denial is on record, and the request is
        // still sent.
        if (listPermission.size() > 0) {
            String[] permissions = new String[listPermission.size()];

            for (int i = 0; i < listPermission.size(); i++) {
                permissions[i] = listPermission.get(i);

            }
            //here if user has clicked on never ask checkbox and pressed DENY
            if (!showRationale && neverAskAgainList != null && !neverAskAgainList.isEmpty())
                callNeverAskAgainDialog();

            if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, permissions)) {
                requestPermissions(permissions, pagerFragmentOtherFiles);
            } else {
                requestPermissions(permissions, pagerFragmentOtherFiles);

            }

        } else {
            // The permissions are already held, so the file opens at once.
            isCalledOpenFile = false;
            callOpenFile(filename, filePath, File_version, lmd);
        }

    }

    /**
     * Detaches any fragment tagged "dialog" and shows MyDialogfileFragment with id 10 under that
     * tag.
     */
    private void showShareDialog() {
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        // Remove any previous dialogs
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        MyDialogfileFragment newFragment = new MyDialogfileFragment(this,
                getActivity(), 10);

        newFragment.show(ft, "dialog");
    }

    /**
     * Same detach-then-show pattern with dialog id 30. The argument order differs from
     * showShareDialog, activity first.
     */
    private void promptSDCardDilog() {
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();
        // Remove any previous dialogs
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        MyDialogfileFragment newFragment = new MyDialogfileFragment(
                getActivity(), this, 30);

        newFragment.show(ft, "dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The Facebook callback manager receives every result first, whatever the request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 331 carries the outcome of the collaborator share; a missing intent
        // ends handling with no message.
        if (resultCode == 331) {
            if (data == null) {
                return;
            }
            // A missing "Result" extra shows the generic exception toast.
            String shareResult = data.getStringExtra("Result");

            if (shareResult == null) {
                Utility.showToast(mContext, mContext.getResources().getString(R.string.ERROR_EXCEPTION));
                return;
            }

            // The success dialog appears only for "SUCCESS"; the remaining branches follow the
            // same account-error ladder as the task callbacks.
            if (shareResult != null && shareResult.equalsIgnoreCase("SUCCESS")) {
                showCollaboratorShareSuccessDialog();
            } else if (shareResult != null && shareResult.toLowerCase().indexOf("invalid username or password") != -1
                    || shareResult.equalsIgnoreCase("INVALID PASSWORD")) {
                // Credential errors wipe local account data, just as in the delete and download
                // handlers.
                Utility.deleteAlldata(mContext);
                Utility.showToast(mContext, getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (shareResult != null && shareResult
                    .indexOf("INVALID SERVER ADDRESS") != -1) {
                // Here an invalid server address gets a toast, unlike the other handlers in this
                // class, which ignore it.
                Utility.showToast(mContext, getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
            } else if (shareResult != null && shareResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(mContext);
                Utility.showToast(mContext, getActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (shareResult!= null && shareResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(mContext);
                Utility.showToast(mContext, getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (shareResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(mContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (shareResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                Utility.showToast(mContext, getResources().getString(R.string.server_error_connection_msg));
            }else if(shareResult!=null && !shareResult.equalsIgnoreCase("")) {
                // Any other non-empty text is shown as is.
                Utility.showToast(mContext, shareResult);
            }
        } else if (requestCode == 100) {
            // Request code 100 comes from the viewer chooser in openFileIntent. On phones the host
            // activity finishes when the viewer returns; tablets stay.
            if (!Utility.isTabletDevice(mContext)) {
                getActivity().finish();
            }
        }

    }

    /**
     * Runs the save: it reads size, version, date and device id for the file, works out the local
     * name and whether a matching copy is already stored, and then starts DownloadProcessTask or
     * shows an already-restored toast.
     */
    private void showSDCardDialog() {
        // Replaces the list with a new empty one on every save.
        listFilePath = new ArrayList<ArrayList<String>>();

        // The sync flag is snapshotted for the save, so the lookups and the task below all agree.
        save_fromSync = strIsfromsync;
        String strPath = strSelectedDrivePath;

        // Defaults used when no table row is found: version "1", empty size and empty date. The
        // sync branch sets the same defaults explicitly.
        String fileContentlenght = "";
        String strVersion = "1";
        String strLMD = "";
        String strDeviceID = "";
        // Each branch reads the same four keys from a category-specific table. The device id is
        // taken only for non-sync files that have a server device id.
        if (category.equalsIgnoreCase("search")) {

            HashMap<String, String> fileData = Utility.getFileSizeVersionFromSearchTable(getActivity().getApplicationContext(), strFileName, strSelectedDrivePath);
            if (fileData != null) {
                strVersion = fileData.get("version");
                fileContentlenght = fileData.get("contentlength");
                strLMD = fileData.get("lastmodifieddate");
                if (!save_fromSync.equalsIgnoreCase("1")) {
                    if (fileData.containsKey("device_id_byserver")) {
                        strDeviceID = fileData.get("device_id_byserver");
                    }
                }
            }
        } else if (category.equalsIgnoreCase("shortcut")) {
            HashMap<String, String> fileData = null;
            // Sync shortcuts pass an extra table name to the shortcut lookup.
            if (save_fromSync.equalsIgnoreCase("1"))
                fileData = Utility.getFileSizeVersionFromShortcutTable(getActivity().getApplicationContext(), strFileName, strSelectedDrivePath, "idrivesyncthumb");
            else
                fileData = Utility.getFileSizeVersionFromShortcutTable(getActivity().getApplicationContext(), strFileName, strSelectedDrivePath);

            if (fileData != null) {
                strVersion = fileData.get("version");
                fileContentlenght = fileData.get("contentlength");
                strLMD = fileData.get("lastmodifieddate");
                if (!save_fromSync.equalsIgnoreCase("1")) {
                    if (fileData.containsKey("device_id_byserver")) {
                        strDeviceID = fileData.get("device_id_byserver");
                    }
                }
            }
        } else if (category
                .startsWith("offline")) {

            // Offline rows are read with the snapshotted sync flag.
            HashMap<String, String> fileData = Utility
                    .getFileSizeVersionFromOfflineTable(getActivity()
                            .getApplicationContext(), strFileName, strSelectedDrivePath, save_fromSync);
            if (fileData != null) {
                strVersion = fileData.get("version");
                fileContentlenght = fileData
                        .get("contentlength");
                strLMD = fileData.get("lastmodifieddate");
                if (!save_fromSync.equalsIgnoreCase("1")) {
                    if (fileData.containsKey("device_id_byserver")) {
                        strDeviceID = fileData
                                .get("device_id_byserver");
                    }
                }
            }
        } else if (category.startsWith("sharelist")) {
            HashMap<String, String> fileData = Utility
                    .getFileSizeVersionFromShareTable(getActivity()
                            .getApplicationContext(), strFileName, strSelectedDrivePath);
            if (fileData != null) {
                strVersion = fileData.get("version");
                fileContentlenght = fileData
                        .get("contentlength");
                strLMD = fileData.get("lastmodifieddate");
                if (!save_fromSync.equalsIgnoreCase("1")) {
                    if (fileData.containsKey("device_id_byserver")) {
                        strDeviceID = fileData
                                .get("device_id_byserver");
                    }
                }
            }
        } else if (category.startsWith("sync")) {
            // Sync files have no device id, so no device lookup is made.
            HashMap<String, String> fileData = Utility
                    .getFileSizeVersionFromSyncFileListTable(getActivity()
                            .getApplicationContext(), strFileName, strSelectedDrivePath);
            if (fileData != null) {
                strVersion = fileData.get("version");
                fileContentlenght = fileData
                        .get("contentlength");
                strLMD = fileData.get("lastmodifieddate");

            } else {
                strVersion = "1"; // set file verion =1 (default)
                fileContentlenght = "";
                strLMD = "";
            }
        } else {
            HashMap<String, String> fileData = Utility
                    .getFileSizeVersionFromFileListTable(getActivity()
                            .getApplicationContext(), strFileName, strSelectedDrivePath);
            if (fileData != null) {
                strVersion = fileData.get("version");
                fileContentlenght = fileData
                        .get("contentlength");
                strLMD = fileData.get("lastmodifieddate");
                if (!save_fromSync.equalsIgnoreCase("1")) {
                    if (fileData.containsKey("device_id_byserver")) {
                        strDeviceID = fileData
                                .get("device_id_byserver");
                    }
                }
            }
        }

        // Full remote path of the file, joined with a single slash.
        String remoteFile = "";
        if (strSelectedDrivePath.endsWith("/")) {
            remoteFile = strSelectedDrivePath + strFileName;
        } else {

            remoteFile = strSelectedDrivePath + "/" + strFileName;
        }

        // Local folder that mirrors the remote folder under the download root. For example, the
        // root plus "/Docs" for a file in "/Docs".
        String filePath = Utility.getRootDownloadPath(getActivity()
                .getApplicationContext()) + strPath;

        boolean isFileAvailableOnMedia;
        String strFileTypeCategory;
        String fileName;


        // Audio and video are checked against the device media store by name and size. Every other
        // type is checked against files on disk below.
        String mimeType = Utility.getMimeTypeFromExtension(strFileName);
        if (mimeType.contains("video")) {
            isFileAvailableOnMedia = Utility.isVideoExistInMedia(mContext,
                    strFileName, fileContentlenght);

            strFileTypeCategory = "video";
            fileName = strFileName;

        } else if (mimeType.contains("audio")) {

            isFileAvailableOnMedia = Utility.isMusicFileExistInMedia(mContext,
                    strFileName, fileContentlenght);

            strFileTypeCategory = "audio";

            fileName = strFileName;

        } else {

            strFileTypeCategory = "other";

            File file = null;

            // In a folder other than the root, a second location built from the device folder is
            // also checked.
            if (!strPath.equals("/")) {
                String rootDevice;
                // Without a device id, the device folder is the first path segment: "/Laptop/Docs"
                // gives "/Laptop". A path with no second slash makes indexOf return -1, the
                // substring throws and is caught, and the device folder stays empty.
                if (strDeviceID == null || strDeviceID.isEmpty()) {
                    rootDevice = "";
                } else {
                    rootDevice =
                            Utility.getDeviceFolderName(strDeviceID, DeviceList.getDeviceList(mContext));
                }
                try {
                    if (rootDevice.isEmpty())
                        rootDevice = strSelectedDrivePath.substring(0, strSelectedDrivePath.indexOf("/", 1));

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The device-folder location combines Utility.getRootDownloadPathNew with the
                // relative path that UtilityBackupAll.selectedFile_incrementalCheck returns.
                String selectedfilePath = UtilityBackupAll.selectedFile_incrementalCheck(strSelectedDrivePath, rootDevice);
                String strFilePathSP = Utility.getRootDownloadPathNew(mContext, strSelectedDrivePath);
                String fullFilePathOnSP = strFilePathSP + selectedfilePath;


                // Tries names in turn. A copy with the same size as the server copy counts as
                // already saved. A copy with a different size asks Utility for the next name, with
                // counters 1, 2, 3 and so on. The first name found in neither location is used for
                // the new download.
                int counter = 1;
                fileName = strFileName;
                while (true) {
                    file = new File(fullFilePathOnSP + File.separator + fileName);
                    if (!file.exists()) {

                        // When the name is free in the device folder, the mirrored download folder
                        // is checked with the same size rule.
                        File filetodownload = new File(filePath + File.separator + fileName);
                        if (filetodownload.exists()) {
                            String strSavedFileSize = Utility.getFileSize(filePath + File.separator + fileName);
                            if (strSavedFileSize.equalsIgnoreCase(fileContentlenght)) {
                                isFileAvailableOnMedia = true;
                                break;
                            } else {
                                fileName = Utility.getFileNameForDownloadIncrementalCheck(fileName, counter);
                                counter = counter + 1;
                            }
                        } else {
                            isFileAvailableOnMedia = false;
                            break;
                        }
                    } else {
                        // The name exists in the device folder: equal size counts as saved,
                        // otherwise the next name is tried.
                        String strSavedFileSize = Utility.getFileSize(fullFilePathOnSP + File.separator + fileName);
                        if (strSavedFileSize.equalsIgnoreCase(fileContentlenght)) {
                            isFileAvailableOnMedia = true;
                            break;
                        } else {
                            fileName = Utility.getFileNameForDownloadIncrementalCheck(fileName, counter);
                            counter = counter + 1;
                        }
                    }
                }

            } else {
                // For files in the root folder only the mirrored download folder is checked, with
                // the same name and size rule.
                int counter = 1;
                fileName = strFileName;
                while (true) {
                    file = new File(filePath + File.separator + fileName);
                    if (file.exists()) {
                        String strSavedFileSize = Utility.getFileSize(filePath + File.separator + fileName);
                        if (strSavedFileSize.equalsIgnoreCase(fileContentlenght)) {
                            isFileAvailableOnMedia = true;
                            break;
                        } else {
                            fileName = Utility.getFileNameForDownloadIncrementalCheck(fileName, counter);
                            counter = counter + 1;
                        }
                    } else {
                        isFileAvailableOnMedia = false;
                        break;
                    }
                }
            }
        }
        // Only a missing or size-mismatched copy starts a download. The task arguments are: name,
        // folder, version, "new", remote path, type category, local folder, sync flag, chosen
        // local name, date and device id.
        if (!isFileAvailableOnMedia) {
            if (category != null
                    && category.equalsIgnoreCase("sharelist")) {
                // Share lists pass their own mode and own-share flags and a fixed "1" as the sync
                // argument. Other files pass the snapshotted sync flag.
                downloadProcesstask = new DownloadProcessTask(getActivity(),
                        PagerFragmentOtherFiles.this,
                        5,
                        3, true,
                        isfromSharedByMe);
                downloadProcesstask.execute(
                        strFileName,
                        strSelectedDrivePath,
                        strVersion,
                        "new",
                        remoteFile,
                        strFileTypeCategory,
                        filePath,
                        "1", fileName, strLMD, strDeviceID);
            } else {
                downloadProcesstask = new DownloadProcessTask(getActivity(),
                        PagerFragmentOtherFiles.this,
                        0,
                        3, false, false);

                downloadProcesstask.execute(strFileName,
                        strSelectedDrivePath, strVersion, "new", remoteFile,
                        strFileTypeCategory, filePath, save_fromSync,
                        fileName, strLMD, strDeviceID);
            }
            // The toast confirms that the download started; completion arrives in
            // onDownloadProcessCompleted.
            String strTitleText = mContext.getResources().getString(
                    R.string.RESTORE_INITIATED);
            Toast.makeText(oActivity.getApplicationContext(), strTitleText,
                    Toast.LENGTH_LONG).show();
        } else {
            // A matching copy is already stored, so no download starts.
            String strTitleText = mContext.getResources().getString(
                    R.string.FILE_ALREADY_RESTORED);
            Toast.makeText(oActivity.getApplicationContext(), strTitleText,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDownloadProcessCompleted(String res) {
        // Only a successful save in dual pane refreshes the list.
        if (res.equalsIgnoreCase("SUCCESS") && isDualPane) {
            this.oUpdateListView.updateListview("");
        }

    }

    @Override
    public void copyPublicLink() {
        // Each share entry point clears isExportCalled, so the returned app intent is treated as a
        // share, not an export.
        isExportCalled = false;
        shareType = ShareType.COPY_PUBLIC_LINK;
        launchShareTask("", "");
    }

    @Override
    public void emailLink() {
        isExportCalled = false;
        // Email sharing opens the app chooser in mail mode; launchShareTask runs later from
        // doSomethingWithReceivedIntent.
        shareType = ShareType.NORMAL_SHARE;

        onShareDirectSend("NO", "");

    }

    /**
     * Passes the MIME type to the export dialog; the picked app comes back through
     * doSomethingWithReceivedIntent.
     */
    private void exportFile(String mimeType) {
        isExportCalled = true;
        Bundle bundle = new Bundle();
        bundle.putString("mimetype", mimeType);
        showExportDialog(bundle);
    }

    @Override
    public void postOnWall() {
        // The bar is hidden during the post and shown again by onShareTaskCompleted.
        bottomBar.setVisibility(View.INVISIBLE);
        isExportCalled = false;
        shareType = ShareType.POST_ON_WALL;
        launchShareTask("", "");
    }

    @Override
    public void postOnFriendWall() {
        isExportCalled = false;
        // Only the share type is set here; the friend list opens from onShareTaskCompleted once a
        // share task finishes with this type.
        shareType = ShareType.POST_ON_FRIENDS_WALL;
    }

    @Override
    public void twtMesg() {
        isExportCalled = false;
        shareType = ShareType.TWEET;
        // Tweeting first makes sure a Twitter token exists; the share link is created after that.
        authenticateWithTwitter();
    }

    @Override
    public void onShareTaskCompleted(String[] mStrSelectedFilePaths) {

        // A finishing host activity means nothing is shown for the result.
        if (oActivity.isFinishing()) {
            return;
        }
        // The flag is true only while this method runs and is reset at its end.
        isfacebookshare = true;
        if (bottomBar != null)
            bottomBar.setVisibility(View.VISIBLE);
        removeDialog();
        // The result string is read from the task that launchShareTask stored; null is not
        // handled.
        String result = shareTaskPager.getResult();
        if (result.equalsIgnoreCase("SUCCESS")) {
            String url = shareTaskPager.getShareLink();
            String syncFile = shareTaskPager.get_isSyncFile();
            String device_id = shareTaskPager.getDeviceServerId();

            // On success the link is used according to shareType: a Facebook post, the friend list
            // screen, the clipboard, the tweet dialog, or a mail intent.
            if (shareType == ShareType.POST_ON_WALL) {
                showFBPostDialog(strFilePath, "file", this.strFileName, url, syncFile, device_id);
            } else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
                showFacebookFriendList(strFilePath, "file", this.strFileName, url, syncFile);
            } else if (shareType == ShareType.COPY_PUBLIC_LINK) {
                // Copying is skipped when the task returned no link.
                if (url != null) {
                    ClipboardInterface.copyLink(mContext, url);
                }
            } else if (shareType == ShareType.TWEET) {
                showTwitterPostDialog(url);
            } else if (shareType == ShareType.NORMAL_SHARE) {

                // The mail intent reuses the component of the app picked in the chooser, which was
                // saved in imageReturnedIntent.
                EmailInterface.openMailIntentForShare(
                        imageReturnedIntent.getComponent(), getActivity(),
                        mStrSelectedFilePaths);
            }
        } else if (result.toLowerCase(Locale.getDefault()).indexOf(
                "invalid username or password") != -1
                || result.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {

        } else if (result != null && result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, mContext.getResources().getString(R.string.accountnotyetconfigured));
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(mContext.getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(mContext.getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (!result.equalsIgnoreCase("")) {
            Utility.showToast(mContext, result);
        }
        isfacebookshare = false;
    }

    /**
     * Shows the export and share chooser with the bundle, target this fragment and request code
     * 4000, under the "dialog" tag. A showing export dialog is removed and re-added with the new
     * arguments; in every other case a new instance is used.
     */
    void showExportDialog(Bundle bundle) {
        try {
            FragmentTransaction ft;

            // Remove any previous dialogs
            Fragment prev = oActivity.getSupportFragmentManager()
                    .findFragmentByTag("dialog");

            // The field keeps the last instance so that a dialog still on screen can be found and
            // replaced.
            if (exportDialogFragment == null)
                exportDialogFragment = new ExportDialogFragment();
            if (prev != null && prev instanceof ExportDialogFragment) {
                // A showing dialog is removed in its own transaction, and the same instance is
                // added back in a second one.
                if (exportDialogFragment.getDialog() != null && exportDialogFragment.getDialog().isShowing()) {
                    FragmentTransaction fragmentTransaction = oActivity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.remove(exportDialogFragment).commit();

                    ft = oActivity
                            .getSupportFragmentManager().beginTransaction();
                    exportDialogFragment.setArguments(bundle);
                    exportDialogFragment.setTargetFragment(this, 4000);
                    ft.add(exportDialogFragment, "dialog");
                    ft.commit();
                } else {
                    // A previous "dialog" fragment exists but is not showing, so a fresh instance
                    // replaces the cached one.
                    exportDialogFragment = new ExportDialogFragment();
                    ft = oActivity
                            .getSupportFragmentManager().beginTransaction();
                    exportDialogFragment.setArguments(bundle);
                    exportDialogFragment.setTargetFragment(this, 4000);
                    ft.add(exportDialogFragment, "dialog");
                    ft.commit();
                }
            } else {
                exportDialogFragment = new ExportDialogFragment();
                ft = oActivity
                        .getSupportFragmentManager().beginTransaction();
                exportDialogFragment.setArguments(bundle);
                exportDialogFragment.setTargetFragment(this, 4000);
                ft.add(exportDialogFragment, "dialog");
                ft.commit();
            }
        } catch (IllegalStateException e) {
            // Committing after the activity has saved its state throws IllegalStateException; it
            // is caught and logged, and no dialog appears.
            e.printStackTrace();
        }
    }

    /**
     * Any message launches the share task with no view restriction and no password.
     */
    Handler shareHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            launchShareTask("", "");
            return true;
        }
    });

    public void shareCallBack() {
        // Delays the share by ShareTask.DELAY after Twitter authentication.
        shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
    }

    /**
     * Dismisses whatever DialogFragment holds the "dialog" tag. A failed cast or a missing
     * fragment manager is ignored.
     */
    public void removeExportDialog() {
        try {
            DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void doSomethingWithReceivedIntent(Intent returnedIntent) {
        // The chooser is closed first, and the picked intent is kept for the later steps.
        removeExportDialog();
        imageReturnedIntent = returnedIntent;
        Bundle bundle = returnedIntent.getExtras();

        // The "name" extra is required; a missing value would throw at the check below.
        strComponentSelectedName = bundle.getString("name");
        if (strComponentSelectedName.indexOf("facebook") != -1) {
            shareType = ShareType.POST_ON_WALL;
        }

        // Export branch: find a local copy and hand it to the picked app, or download it first.
        // Without export, the returned extras carry the share settings.
        if (isExportCalled) {
            imageReturnedIntent = returnedIntent;
            if (Utility.isOnline(getActivity().getApplicationContext())) {
                // The component must be set on the returned intent; its package name is read but
                // not kept.
                imageReturnedIntent.getComponent().getPackageName();

                String strFileVersion = "", strFileLmd = "";
                // Snapshot used later by onDownloadTaskCompleted to find the file.
                exportPath = strSelectedDrivePath;
                exportFileName = strFileName;
                export_fromSync = strIsfromsync;

                // Version and date come from the category's table. Offline pages read no date.
                if (category.equalsIgnoreCase("search")) {
                    strFileVersion = Utility.getFileVersionFromSearchTable(getActivity(), exportFileName, exportPath);

                    strFileLmd = Utility.getFileLMDFromSearchTable(getActivity(), exportFileName, exportPath);

                } else if (category.equalsIgnoreCase("shortcut")) {
                    strFileVersion = Utility.getFileVersionFromShortcutTable(getActivity(), exportFileName, exportPath, export_fromSync);

                    strFileLmd = Utility.getFileLMDFromShortcutTable(getActivity(), exportFileName, exportPath, export_fromSync);

                } else if (category.startsWith("offline")) {
                    strFileVersion = OfflineUtility
                            .getFileVersion(getActivity(), exportFileName, exportPath, export_fromSync);
                } else {
                    if (category.equalsIgnoreCase("sync")) {
                        strFileVersion = Utility.getFileVersion(getActivity(),
                                exportFileName, exportPath, true);
                    } else {
                        strFileVersion = Utility.getFileVersion(getActivity(),
                                exportFileName, exportPath, false);
                    }

                    strFileLmd = Utility.getFileLMD(getActivity(), exportFileName, exportPath, export_fromSync);
                }

                // Offline pages always look for their local copy. Other pages do so only when
                // Utility.checkVersionForDownload returns true; otherwise they go straight to open
                // or download.
                boolean isExportofflineAvailable = category.startsWith("offline");

                if (isExportofflineAvailable || Utility.checkVersionForDownload(exportPath, strFileLmd, exportFileName,
                        getActivity().getApplicationContext())) {

                    File downloadedfile;

                    // Offline copies are looked up in the offline store, the others in the regular
                    // download store.
                    if (category.startsWith("offline")) {
                        downloadedfile = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(), exportPath, exportFileName,
                                export_fromSync);
                    } else {
                        downloadedfile = Utility.doesFileExist1(
                                getActivity()
                                        .getApplicationContext(),
                                exportPath, exportFileName, export_fromSync);
                    }

                    if (downloadedfile != null) {
                        // The file is shared as a FileProvider content URI whose authority is the
                        // package name plus ".provider", with read permission granted to the
                        // receiving app.
                        Uri photoURI = FileProvider.getUriForFile(mContext,
                                mContext.getApplicationContext().getPackageName() + ".provider", downloadedfile);

                        imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                        imageReturnedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(imageReturnedIntent);

                    } else {
                        // No local copy: photos and videos download unless the page position is
                        // negative on a non-offline page; other types open through openFile unless
                        // the page is offline.
                        boolean isVideo = Utility.willThumbFormForVideo(strFileName);

                        if (isVideo || (Utility.getMimeTypeFromExtension(strFileName).indexOf("image") != -1)
                                || Utility.willThumbFormForPhoto(strFileName)) {
                            if (position < 0 && !category.startsWith("offline")) {
                                try {
                                    openFile(strFileName, strSelectedDrivePath, "", strFileLmd);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Marks the download so that icon taps are ignored until
                                // onDownloadTaskCompleted, which sends the file because
                                // isExportCalled is still true.
                                isDownloadinProgress = true;

                                if (category.startsWith("offline"))
                                    downloadTask = new DownloadTask(getActivity().getApplicationContext(), PagerFragmentOtherFiles.this, false, export_fromSync, strFileLmd, deviceServerID);
                                else
                                    downloadTask = new DownloadTask(getActivity().getApplicationContext(), PagerFragmentOtherFiles.this, false, export_fromSync, strFileLmd, deviceServerID);
                                // The remote path joins folder and name with a single slash; the
                                // version comes from the lookup above.
                                if (exportPath.endsWith("/")) {
                                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
                                            exportPath + exportFileName, strFileVersion);
                                } else {
                                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
                                            exportPath + "/" + exportFileName, strFileVersion);
                                }

                            }
                        } else { // for other file type
                            // Non-offline, non-media files take the normal open path with an empty
                            // version.
                            if (!category.startsWith("offline")) {
                                try {
                                    openFile(strFileName,
                                            strSelectedDrivePath, "", strFileLmd);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                isDownloadinProgress = true;
                                if (category.startsWith("offline"))
                                    downloadTask = new DownloadTask(getActivity().getApplicationContext(), PagerFragmentOtherFiles.this, false, export_fromSync, strFileLmd, deviceServerID);
                                else
                                    downloadTask = new DownloadTask(getActivity().getApplicationContext(), PagerFragmentOtherFiles.this, false, export_fromSync, strFileLmd, deviceServerID);
                                if (exportPath.endsWith("/")) {
                                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
                                            exportPath + exportFileName, strFileVersion);
                                } else {
                                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
                                            exportPath + "/" + exportFileName, strFileVersion);
                                }
                            }
                        }

                    }
                } else {

                    // Version check negative: photos and videos download unless the position is
                    // negative, and every other type opens.
                    boolean isVideo = Utility.willThumbFormForVideo(strFileName);

                    if (isVideo || (Utility.getMimeTypeFromExtension(strFileName).indexOf("image") != -1)
                            || Utility.willThumbFormForPhoto(strFileName)) {
                        if (position < 0) {
                            openFile(strFileName, strSelectedDrivePath, "", strFileLmd);
                        } else {
                            isDownloadinProgress = true;

                            if (category.startsWith("offline"))
                                downloadTask = new DownloadTask(getActivity().getApplicationContext(), PagerFragmentOtherFiles.this, false, export_fromSync, strFileLmd, deviceServerID);
                            else
                                downloadTask = new DownloadTask(getActivity().getApplicationContext(), PagerFragmentOtherFiles.this, false, export_fromSync, strFileLmd, deviceServerID);
                            if (exportPath.endsWith("/")) {
                                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
                                        exportPath + exportFileName, strFileVersion);
                            } else {
                                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
                                        exportPath + "/" + exportFileName, strFileVersion);
                            }
                        }
                    } else { // for other file type
                        openFile(strFileName, strSelectedDrivePath, "", strFileLmd);
                    }
                }

            } else {
                // Without a connection the export stops with a toast, even when a local copy
                // exists.
                Utility.showToast(getActivity()
                        .getApplicationContext(), Utility
                        .getNoInternetErrorMessage(mContext));

            }
        } else {
            // Share branch: the restriction and password come from the returned intent's extras.
            launchShareTask(bundle.getString("sharecanview"),
                    bundle.getString("sharepassword"));
        }

    }

    /**
     * Shows progress dialog 3, looks up the file version by category and starts ShareTaskPager
     * with the view restriction and password. The result comes back in onShareTaskCompleted.
     */
    void launchShareTask(String canView, String Password) {
        showDialog(3);

        String strFileVersion = "";
        // Offline pages read the offline table version and call openFile before the share starts.
        if (category.startsWith("offline")) {
            strFileVersion = OfflineUtility
                    .getFileVersion(getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);

            openFile(strFileName,
                    strSelectedDrivePath, strFileVersion, "");
        } else {
            // Other pages read the version from the category's table, or from the file table for
            // the regular or sync account.
            if (category.equalsIgnoreCase("search")) {
                strFileVersion = Utility.getFileVersionFromSearchTable(getActivity(), strFileName, strSelectedDrivePath);
            } else if (category.equalsIgnoreCase("shortcut")) {
                strFileVersion = Utility.getFileVersionFromShortcutTable(getActivity(), strFileName, strSelectedDrivePath, strIsfromsync);
            } else if (category.equalsIgnoreCase("sharelist")) {
                strFileVersion = Utility.getFileVersionFromSharelistTable(getActivity(), strFileName, strSelectedDrivePath);
            } else if (!strIsfromsync.equalsIgnoreCase("1")) {
                strFileVersion = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, false);
            } else {
                strFileVersion = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, true);
            }
        }

        // The task gets the full path, version, device id, sync flag and the fixed "N" flag; it
        // runs on the thread pool.
        shareTaskPager = new ShareTaskPager(getActivity(), this,
                strFilePath,
                strFileVersion, deviceServerID, strIsfromsync, "N");
        shareTaskPager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, canView, Password);

    }

    /**
     * Starts the friend selection screen with the file path, type, name, link and sync flag as
     * extras.
     */
    void showFacebookFriendList(String path, String type, String fileName, String url, String isSync) {
        Intent intent = new Intent(getActivity(), FbFriendShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("filepath", path);
        bundle.putString("filetype", type);
        bundle.putString("fileName", fileName);
        bundle.putString("fileLink", url);
        bundle.putString("isSyncFile", isSync);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a thumbnail request URL for a file: the server host plus the thumbnail path, with
     * user, password, encoded file path, thumbnail type, version and, for device files, the device
     * id as query values.
     */
    private String getImageURL(String strName, String drivepath,
                               String is_fromSync, String lmd, String version, String deviceServerID) {
        String strPreviewURL = "";
        String strServeraddress = "";
        String strUserid = "";
        String strUserPassword = "";
        SharedPreferences sharedpreferences_detail = getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFile", 0);
        // Sync files use the sync account's server and credentials; others use the main account's.
        if (is_fromSync.equalsIgnoreCase("1")) {
            strServeraddress = sharedpreferences_detail.getString(
                    "idrive_sync_server_address", "");
            strUserid = sharedpreferences_detail.getString(
                    "idrivesync_username", "");
            strUserPassword = sharedpreferences_detail.getString(
                    "idrivesync_password", "");

        } else {
            strUserid = sharedpreferences_detail.getString(
                    "username", "");
            strUserPassword = sharedpreferences_detail.getString(
                    "password", "");
            strServeraddress = sharedpreferences_detail.getString(
                    "servername", "");
        }

        // The URL always uses HTTPS and the thumbnail endpoint on the chosen server.
        String strServerName = "https://"
                + strServeraddress + "/sc/evs/getThumbnail";
        String strPath = null;
        try {
            // The full path is URL-encoded for non-dedup servers, and on dedup servers only for
            // sync files. Otherwise strPath stays null.
            if (!Utility.isDedubServer(mContext).equalsIgnoreCase("yes")) {
                if (drivepath.endsWith("/")) {
                    strPath = URLEncoder.encode(drivepath + strName, "UTF-8");
                } else {
                    strPath = URLEncoder.encode(drivepath + "/" + strName,
                            "UTF-8");
                }
            } else {
                if (is_fromSync.equalsIgnoreCase("1")) {
                    if (drivepath.endsWith("/")) {
                        strPath = URLEncoder.encode(drivepath + strName, "UTF-8");
                    } else {
                        strPath = URLEncoder.encode(drivepath + "/" + strName,
                                "UTF-8");
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The one-argument URLEncoder.encode uses the platform default charset, unlike the UTF-8
        // calls above.
        strUserid = URLEncoder.encode(strUserid);
        strUserPassword = URLEncoder.encode(strUserPassword);
        String strToken;
        // Without a device id the plain encoded path is sent. With one, the dedup path from
        // Utility.getFilePathforDedupUsers is encoded and the device id is appended.
        if (deviceServerID == null || deviceServerID.isEmpty()) {
            strToken = new String(strServerName + "?uid=" + strUserid + "&pwd="
                    + strUserPassword + "&p="
                    + strPath + "&thumbnail_type=I" + "&version=" + version);

        } else {
            String strDedupPath = Utility.getFilePathforDedupUsers(drivepath.endsWith("/") ? drivepath + strName : drivepath + "/" + strName);
            try {
                strDedupPath = URLEncoder.encode(strDedupPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            strToken = new String(strServerName + "?uid=" + strUserid + "&pwd="
                    + strUserPassword + "&p="
                    + strDedupPath + "&thumbnail_type=I" + "&version=" + version + "&device_id=" + deviceServerID);

        }
        strPreviewURL = strToken;
        return strPreviewURL;
    }

    /**
     * Shares the link from url through the Facebook share dialog when link content can be shown.
     * Any exception is only logged.
     */
    void showFBPostDialog(String path, String type, String filename, String url, String isSyncFile, String deviceServerID) {
        Bundle bundle = new Bundle();

        try {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url))
                        .build();
                shareDialog.show(linkContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a current access token exists and lists "publish_actions" among its
     * permissions.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Shows MyDialogFragment with the given id under the shared "dialog" tag, which removeDialog
     * later dismisses. The lookup for a previous dialog uses the id as tag, so it finds only
     * fragments tagged with that number.
     */
    void showDialog(int id) {
        try {
            FragmentTransaction ft = oActivity
                    .getSupportFragmentManager().beginTransaction();

            // Remove any previous dialogs
            Fragment prev = oActivity.getSupportFragmentManager()
                    .findFragmentByTag(String.valueOf(id));
            if (prev != null)
                ft.detach(prev);

            // The field keeps the latest progress dialog; removeDialog and onDestroy set it back
            // to null.
            newFragment = new MyDialogFragment(PagerFragmentOtherFiles.this, id);

            newFragment.show(ft, "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        newFragment = null;
    }

    /**
     * Dismisses whatever DialogFragment holds the "dialog" tag. Every task callback here calls it
     * before handling its result.
     */
    public void removeDialog() {
        try {
            newFragment = null;
            DialogFragment prev = (DialogFragment) oActivity
                    .getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes this page's file through MultipleDeleteTask with a one-element path array. The
     * result arrives in onTaskMultipleDeleteCompleted.
     */
    public void multipleDelete() {
        try {
            String[] strArrayFilePath = {strFilePath};
            // Progress dialog 4 is shown before the task starts; the completion callback removes
            // it.
            showDialog(4);
            omultipleDeleteTask = new MultipleDeleteTask(getActivity()
                    .getApplicationContext(), this, strIsfromsync, deviceServerID);
            omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{strArrayFilePath});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    TwitterAuthenticateTask task;

    /**
     * The host calls removePager after delete, star and offline changes in dual pane, where
     * finishing the activity is not used.
     */
    public interface LauncBrandingFragment {
        /**
         * Implemented by activities that contain this fragment to remove the
         * pager.
         */
        public void removePager();

    }

    public interface SetHideFragment {
        boolean hideFragmentfrom_thumb();
    }

    /**
     * Called in dual pane after star and offline changes so that the list adapter redraws the row.
     */
    public interface UpdateListAdapterInterface {
        void updateListAdapter();
    }

    public interface LaunchThumbnailFragment {
        void launchThumbnailFragment(String strFileName);
    }

    public interface OnImageSelectedListener {
        public void onImageSelected(Integer id, String string);
    }


    public interface OnImageSelectedListener1 {
        void onImageSelected(Integer position, String mStrFileName,
                             String File_Path, String File_version, String lmd);
    }

    /**
     * The argument is "" for a plain refresh; the star failure path passes "star".
     */
    public interface UpdateListView {
        /**
         * Implemented by activities that contain this fragment to refresh
         * their file list.
         */
        public void updateListview(String star_option);
    }

    /**
     * A stored Twitter user token means the share link is created at once. Otherwise the host is
     * told which fragment to return to, dialog 13 is shown, and TwitterAuthenticateTask starts.
     */
    void authenticateWithTwitter() {
        SharedPreferences settings_user = getActivity()
                .getSharedPreferences(("IDrivePrefFile"), 0);
        if (settings_user.contains("user_token")) {
            launchShareTask("", "");
        } else {
            ((TargetFragmentInterface) getActivity())
                    .setFragmentToCall(getClass().getName());
            showDialog(13);
            // The task reports back through openTwitterWebview or onTwitterAuthenticationFinished.
            task = new TwitterAuthenticateTask(getActivity(), this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    @Override
    public void openTwitterWebview(String response_url) {
        // The dialog 13 progress is closed before the login web page opens.
        removeDialog();

        Bundle bundle = new Bundle();

        bundle.putString("url", response_url);

        showTwitterAuthenticatonDialog(bundle);
    }

    /**
     * Keeps the cleaned tweet text so the retweet message can quote it.
     */
    private String toTweet;
    private TweetTask tweetTask;

    /**
     * Detaches any "dialog" fragment and shows the Twitter login web view for the URL from the
     * bundle.
     */
    void showTwitterAuthenticatonDialog(Bundle bundle) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Remove any previous dialogs
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        TwitterWebviewFragment newFragment = new TwitterWebviewFragment(
                getActivity(), PagerFragmentOtherFiles.this,
                bundle.getString("url"));

        newFragment.show(ft, "dialog");
    }

    @Override
    public void tweet(String msg) {

        toTweet = msg;
        // Each space followed by a line break becomes a single space.
        toTweet = toTweet.replace(" \n", " ");

        // A message that is blank after trimming sends nothing and leaves the post dialog open.
        if (toTweet.trim().length() > 0) {
            removeDialog();
            // The post dialog is replaced by progress dialog 12 while TweetTask runs.
            showDialog(12);

            tweetTask = new TweetTask(getActivity(), this);
            tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, toTweet);
        }
    }

    @Override
    public void onTweetTaskCompleted() {
        removeDialog();
        // A null result is ignored with no message.
        String result = tweetTask.getResult();
        if (result != null) {
            if (result.equalsIgnoreCase("SUCCESS")) {
                Utility.showToast(mContext,
                        getResources().getString(R.string.SUCCESS_TWEET));
            } else if (result.equalsIgnoreCase("Authenticate")) {
                // "Authenticate" starts the login again; the share and tweet then have to be
                // repeated.
                authenticateWithTwitter();
            } else if (result.equalsIgnoreCase("retweet")) {
                // "retweet" shows a long toast that quotes the text that could not be sent.
                Utility.showLongToast(
                        getActivity(),
                        mContext.getResources().getString(
                                R.string.THE_TWEET)
                                + toTweet
                                + mContext.getResources().getString(
                                R.string.CAN_NOT_SENT));
            } else {
                // Other results are shown as is when online; offline, the no-connection message is
                // shown instead.
                if (Utility.isOnline(getActivity())) {
                    Utility.showToast(mContext, result);
                } else {
                    Utility.showToast(mContext,
                            Utility.getNoInternetErrorMessage(mContext));
                }

            }
        }
    }

    /**
     * Detaches any "dialog" fragment and shows the tweet composer with the share link.
     */
    void showTwitterPostDialog(String url) {
        FragmentTransaction ft = getActivity()
                .getSupportFragmentManager().beginTransaction();

        // Remove any previous dialogs
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        TwitterPostDialog newFragment = new TwitterPostDialog(getActivity(),
                url, PagerFragmentOtherFiles.this);

        newFragment.show(ft, "dialog");
    }

    @Override
    public void onTwitterAuthenticationFinished(Integer code) {

        // The authentication progress is closed whatever the code.
        removeDialog();
        // Only AUTH_SUCCESS continues to the share. The share runs after ShareTask.DELAY through
        // shareHandler.
        if (code != null
                && code == TwitterAuthenticateTask.AUTH_SUCCESS) {
            shareCallBack();
        }
    }

    @Override
    public void onDownloadTaskCompleted(String strFileVersionToSave, String strLMD) {
        // Resets the progress bar and the in-progress flag before the result is read, so the icon
        // responds again even after a failure.
        progressBar.setVisibility(View.GONE);
        progressBar.setProgress(0);
        isDownloadinProgress = false;
        removeDialog();
        // Without a task the result stays "" and falls through to the generic download error.
        String result = "";
        if (downloadTask != null) {
            result = downloadTask.getResult();
        }
        File downloadedfile = null;
        // On success the file is found from the export snapshot when one exists, otherwise from
        // the page's own fields.
        if (result.equalsIgnoreCase("SUCCESS")) {
            if (exportPath != "" && exportPath != "") {
                downloadedfile = Utility.doesFileExist1(
                        getActivity()
                                .getApplicationContext(),
                        exportPath, exportFileName, export_fromSync);
            } else
                downloadedfile = Utility
                        .doesFileExist1(
                                getActivity()
                                        .getApplicationContext(),
                                strSelectedDrivePath, strFileName, strIsfromsync);

            // The file is sent or opened only when the copy is found; the cache table below is
            // updated either way.
            if (downloadedfile != null) {
                // Records the MD5 entry for the snapshotted path and name.
                Utility.savetoMD5Preference(mContext, exportPath, exportFileName, strIsfromsync);
                // A pending export sends the file to the picked app with a read grant and clears
                // the flag; otherwise the viewer chooser opens.
                if (isExportCalled) {
                    Uri photoURI = null;
                    isExportCalled = false;
                    photoURI = FileProvider.getUriForFile(mContext,
                            mContext.getApplicationContext().getPackageName() + ".provider", downloadedfile);

                    imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                    imageReturnedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(imageReturnedIntent);
                } else {

                    // The viewer URI uses a fixed provider authority, while the export path builds
                    // the authority from the package name.
                    Uri uri = FileProvider.getUriForFile(mContext,
                            "com.dordero.android.idriveonline.provider", downloadedfile);
                    if (exportPath != "" && exportPath != "")
                        openFileIntent(exportPath,
                                exportFileName, uri, downloadedfile);
                    else
                        openFileIntent(strSelectedDrivePath,
                                strFileName, uri, downloadedfile);
                }
            }
            // The cache table keeps the saved version and date per name and folder; an existing
            // row is updated, otherwise a new one is inserted.
            if (Utility.isFileExistsinCacheDB(exportFileName, exportPath, getActivity().getApplicationContext())) {
                Utility.updateDataToCacheDB(exportFileName, exportPath, strFileVersionToSave, strLMD,
                        getActivity().getApplicationContext());
            } else {

                Utility.insertDataToCacheDB(exportFileName, exportPath, strFileVersionToSave, strLMD,
                        getActivity().getApplicationContext());
            }
        } else if (result.toLowerCase(Locale.getDefault()).indexOf(
                "invalid username or password") != -1
                || result.equalsIgnoreCase("INVALID PASSWORD")) {
            // Download errors follow the same account ladder: credential and account-state errors
            // wipe local data before the toast.
            Utility.deleteAlldata(getActivity()
                    .getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
        } else if (result
                .equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(getActivity()
                    .getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.try_to_access_cancelled_account,
                    Toast.LENGTH_SHORT).show();
        } else if (result != null
                && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(getActivity()
                    .getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.account_blocked, Toast.LENGTH_SHORT).show();
        } else if (result != null && result.indexOf("INVALID SERVER ADDRESS") != -1) {

        } else if (result != null && result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (result != null && result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else {
            // A no-connection result gets a long toast; any other text gets the generic download
            // error.
            if (result.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION)))
                Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
            else
                Toast.makeText(getActivity().getApplicationContext(),
                        R.string.ERROR_DOWNLOADING_FILE, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDownloadProcessStarted() {

    }

    @Override
    public void setProgress(Integer value) {

        // Stores and shows the download percentage sent by the task; the bar is visible only
        // during callOpenFile downloads.
        progress = value;
        progressBar.setProgress(value);

    }

    /**
     * Shows a custom chooser of apps that can view the file. Each entry is an explicit view intent
     * with a read and write grant and this page's file details as extras. The picked app starts
     * with request code 100.
     */
    private void openFileIntent(final String fileUrl, final String strFileNamePath, final Uri fileUri, File downloadedfile) {

        // External storage must be mounted; otherwise a media-not-connected toast is shown.
        if (Utility.checkExternalMedia().equals(
                Environment.MEDIA_MOUNTED)) {
            String strMimeType;

			// The MIME type comes from the name; null means no viewer can be chosen.
			strMimeType = Utility.getMimeTypeFromExtension(strFileNamePath);

			if (strMimeType == null) {
				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(R.string.ERROR_NO_VIEWER));
			} else {

				final Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// FLAG_ACTIVITY_NEW_TASK is set because the intent may be started outside an
				// activity context.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(fileUri, strMimeType);

				final List<Intent> targetedShareIntents = new ArrayList<Intent>();

				// Each app that can handle the generic intent gets its own copy with setPackage,
				// so the list and the intents match index for index.
				List<ResolveInfo> appList = getActivity()
						.getPackageManager().queryIntentActivities(
								intent, 0);
				List infoList = new ArrayList();

				if (!(appList.isEmpty())) {

					for (ResolveInfo resolveInfo : appList) {
						String packageName = resolveInfo.activityInfo.packageName;
						Intent targetedShareIntent = new Intent(
								android.content.Intent.ACTION_VIEW);

						targetedShareIntent.addCategory(Intent.CATEGORY_DEFAULT);
						targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						targetedShareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						targetedShareIntent.setDataAndType(fileUri,
								strMimeType);
						// The extras pass the name, folder, sync flag, device id, category and
						// sync-search flag to the receiving app.
						targetedShareIntent.putExtra(
								"filename",
								strFileName);
						targetedShareIntent
								.putExtra(
										"destPath",
										strSelectedDrivePath);
						targetedShareIntent
								.putExtra(
										"strIsFromSync",
										strIsfromsync);
						targetedShareIntent.putExtra("deviceServerID",
								deviceServerID);
						targetedShareIntent.putExtra("category", category);
						targetedShareIntent.putExtra("isfromSyncSearch", isfromSyncSearch);

						targetedShareIntent.setPackage(packageName);
						// On exact "offline" and "sharelist" pages this app's own package is left
						// out; other categories keep it.
						if (category
								.equalsIgnoreCase("offline")
								|| category
								.equalsIgnoreCase("sharelist")) {
							if (resolveInfo.activityInfo.packageName
									.equalsIgnoreCase(getActivity().getApplicationContext().getPackageName())) {
							} else {
								targetedShareIntents.add(targetedShareIntent);
								infoList.add(new DialogItem(resolveInfo
										.loadLabel(
												getActivity()
														.getPackageManager())
										.toString(), resolveInfo
										.loadIcon(getActivity()
												.getPackageManager())));
							}
						} else {
							targetedShareIntents.add(targetedShareIntent);
							infoList.add(new DialogItem(resolveInfo.loadLabel(
									getActivity().getPackageManager())
									.toString(), resolveInfo
									.loadIcon(getActivity()
											.getPackageManager())));
						}
					}
				}

				try {
					// The adapter draws each row from the DialogItem at the same position, label
					// and icon.
					ListAdapter adapter = new ArrayAdapter<DialogItem>(
							mContext.getApplicationContext(),
							R.layout.custom_chooser_item,
							R.id.textView1, infoList) {

						public View getView(int position, View convertView,
								ViewGroup parent) {
							View view = super.getView(position,
									convertView, parent);

							TextView tv = (TextView) view
									.findViewById(R.id.textView1);
							tv.setText(((DialogItem) infoList
									.get(position)).app);
							ImageView iv = (ImageView) view
									.findViewById(R.id.imageView1);
							iv.setImageDrawable(((DialogItem) infoList
									.get(position)).icon);
							return view;
						}
					};

					// An empty list shows the no-viewer toast instead of the chooser.
					if (infoList.size() == 0) {
						Utility.showToast(
								getActivity().getApplicationContext(),
								getResources()
										.getString(
												R.string.ERROR_NO_VIEWER));
					} else {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								oActivity);

						builder.setTitle("Choose app");

						// The picked index selects the matching targeted intent.
						builder.setAdapter(
								adapter,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int item) {
										startActivityForResult(
												targetedShareIntents
														.get(item),
												100);
									}
								});

						builder.create().show();
					}
				} catch (android.content.ActivityNotFoundException ex) {
					// When no activity is found, StrictMode's file URI check is turned off from
					// API 24 and a plain view intent with a file URI is tried.
					if (Build.VERSION.SDK_INT >= 24) {
						try {
							Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
							m.invoke(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Intent defaultIntent = new Intent(android.content.Intent.ACTION_VIEW);
					defaultIntent.setDataAndType(Uri.fromFile(downloadedfile), strMimeType);

					// resolveActivity checks that the fallback has a handler before it is started.
					if (defaultIntent.resolveActivity(mContext.getPackageManager()) != null) {
						oActivity.startActivity(defaultIntent);
					} else {
						Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_VIEWER));
					}
				} catch (Exception e) {
					Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_VIEWER));
				}
			}
		} else {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources()
							.getString(R.string.ERROR_MEDIA_NOT_CONNECTED));
		}

	}

	/**
	 * Opens the chooser in mail and share mode with the given view restriction and password; the
	 * picked app returns through doSomethingWithReceivedIntent.
	 */
	public void onShareDirectSend(String canView, String password) {
		Bundle bundle = new Bundle();
		bundle.putString("mimetype", "text/*");
		bundle.putString("mail", "yes");
		bundle.putString("share", "yes");
		bundle.putString("sharecanview", canView);
		bundle.putString("sharepassword", password);
		showExportDialog(bundle);

	}

	/**
	 * Called when the share settings dialog closes; it builds the same bundle as
	 * onShareDirectSend.
	 */
	@Override
	public void onShareSettingDilaogClosed(String canView, String password) {

		Bundle bundle = new Bundle();
		bundle.putString("mimetype", "text/*");
		bundle.putString("mail", "yes");
		bundle.putString("share", "yes");
		bundle.putString("sharecanview", canView);
		bundle.putString("sharepassword", password);
		showExportDialog(bundle);

	}

	/**
	 * Receives the stream token for a regular file. On success it builds a stream URL and starts a
	 * player. Any other status returns early after the account-error handling. With no player
	 * installed, the file is downloaded instead.
	 */
	@Override
	public void streamingFile(String status, String mimeType, String token,
							  String strStreamingURL, String canView, String syncfile) {

		String filePath;
		String strServerName;
		// If URL encoding fails, the raw path is used.
		String strEncodedFile = strStreamingURL;
		String extension = "";
		String strMimeType = "";

		// The status must be non-null; the error branches below call methods on it before their
		// own null checks.
		if (status != null && status.equalsIgnoreCase("SUCCESS")) {
			SharedPreferences preferences = mContext.getSharedPreferences("IDrivePrefFile", 0);
			strServerName = preferences.getString("servername", "");

			// The extension is taken from the raw path before encoding.
			extension = strStreamingURL.substring(strStreamingURL.lastIndexOf(".") + 1);
			try {
				strEncodedFile = URLEncoder.encode(strStreamingURL, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The sync-enabled preference is cached in the public field.
			strSyncEnabled = preferences.getString("syncEnabled", "");
		} else if (status.toLowerCase(Locale.getDefault()).indexOf(
				"invalid username or password") != -1
				|| status
				.equalsIgnoreCase("INVALID PASSWORD")) {
			// Credential and account-state errors wipe local data and end the call.
			Utility.deleteAlldata(mContext);
			Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE,
					Toast.LENGTH_SHORT).show();
			return;
		} else if (status
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(mContext);
			Toast.makeText(mContext, R.string.try_to_access_cancelled_account,
					Toast.LENGTH_SHORT).show();
			return;
		} else if (status != null
				&& status.indexOf("ACCOUNT IS BLOCKED") != -1) {
			Utility.deleteAlldata(mContext);
			Utility.showToast(mContext, mContext.getResources()
					.getString(R.string.account_blocked));
			return;
		} else if (status != null
				&& status
				.indexOf("INVALID SERVER ADDRESS") != -1) {
			// An invalid server address ends the call with no message.
			return;
		} else if (status != null
				&& status
				.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
			Utility.deleteAlldata(mContext);
			Utility.showToast(mContext, mContext.getResources().getString(
					R.string.accountnotyetconfigured));
			return;
		} else if (status != null
				&& status
				.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(mContext);
			Utility.showToast(
					mContext,
					mContext.getResources().getString(
							R.string.MSG_AUTHEHTICATION_FAILED));
			return;
		}

		else {
			// Any other status is shown as a toast and ends the call.
			Toast.makeText(mContext, status, Toast.LENGTH_SHORT).show();
			return;
		}

		String serveraddress = "";
		String strEvsServer = "";

		SharedPreferences sharedpreferences_detail = mContext.getSharedPreferences(
				"IDrivePrefFile", 0);
		serveraddress = sharedpreferences_detail.getString("servername", "");
		// A sync file streams from the sync server instead of the main server.
		if (syncfile.equalsIgnoreCase("1")) {
			serveraddress = sharedpreferences_detail.getString("idrive_sync_server_address", "");
		}

		// The URL is the server host, the data files path and the encoded remote path, followed by
		// the token as a query value.
		strEvsServer = "https://" + serveraddress;
		filePath = strEvsServer + "/evs/datafiles/"
				+ strEncodedFile;
		filePath += "?" + "token=" + token;

		strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension.toLowerCase(Locale.getDefault()));
		Intent intent = null;

		intent = new Intent(android.content.Intent.ACTION_VIEW);
		// Audio plays with the MIME type from its extension. Everything else is sent as video, and
		// the MP4 stream flag is appended when canView is "Y" or the type is video.
		if (mimeType.equalsIgnoreCase("audio")) {
			intent.setDataAndType(Uri.parse(filePath), strMimeType);
		} else {
			if (canView.equalsIgnoreCase("Y") || mimeType.equalsIgnoreCase("video")) {
				filePath += "&mp4_stream=yes";
			}
			intent.setDataAndType(Uri.parse(filePath), "video/*");

		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			PackageManager packageManager = mContext.getPackageManager();
			List<ResolveInfo> mApps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// With no player for the URL, the file is downloaded: the version and date are looked
			// up by category and dialog 1 is shown.
			if (mApps.size() > 0) {
				startActivity(intent);
			} else {
				String fileVersion = "";
				String lmd = "";

				if (category
						.equalsIgnoreCase("search")) {
					fileVersion = Utility.getFileVersionFromSearchTable(
							mContext, strFileName, strSelectedDrivePath);
					lmd = Utility.getFileLMDFromSearchTable(mContext,
							strFileName, strSelectedDrivePath);
				} else if (category
						.equalsIgnoreCase("shortcut")) {
					fileVersion = Utility.getFileVersionFromShortcutTable(
							mContext, strFileName, strSelectedDrivePath, strIsfromsync);
					lmd = Utility.getFileLMDFromShortcutTable(mContext,
							strFileName, strSelectedDrivePath, strIsfromsync);
				} else {
					if (category
							.equalsIgnoreCase("sync")) {
						fileVersion = Utility.getFileVersion(mContext,
								strFileName, strSelectedDrivePath, true);
					} else {
						fileVersion = Utility.getFileVersion(mContext,
								strFileName, strSelectedDrivePath, false);
					}
					lmd = Utility.getFileLMD(mContext,
							strFileName, strSelectedDrivePath, strIsfromsync);
				}
				showDialog(1);

				isDownloadinProgress = true;
				// This download starts on the task's default executor, unlike the thread-pool
				// downloads elsewhere.
				downloadTask = new DownloadTask(mContext, PagerFragmentOtherFiles.this, false, strIsfromsync, lmd,
                        deviceServerID);
				downloadTask.execute(strFileName, strFilePath, fileVersion);

			}
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * The token tasks call this and removeDailogStreaming around their request; both use dialog 1
	 * and the shared "dialog" tag.
	 */
	@Override
	public void showDailogStreaming() {
		showDialog(1);

	}

	@Override
	public void removeDailogStreaming() {
		removeDialog();

	}

	@Override
	public void showMyDialog() {

	}

	/*
	    Called from FileVersionListingFragment to open the selected file version.
	*/
	@Override
	public void onFileVersionClickReload(String fileName, String filePath,
										 String File_Path, String File_version, String lmd) {
		// The file name and File_Path are forwarded as name and folder; the filePath argument is
		// not passed on.
		openFile(fileName, File_Path, File_version, lmd);

	}

	@Override
	public void showProgressForVersionCheck() {
	}

	@Override
	public void onTaskVersionCheckCompleted() {

	}

	/**
	 * Restarts the five-second hide timer. The task runs on the Timer thread, so hideBottomBar
	 * posts its view changes to the UI thread.
	 */
	private void startBtmTimer() {
		clearBtmTimer();

		// Each timer owns one background thread; clearBtmTimer above cancels the previous one
		// first.
		m_bottomBarTimer = new Timer();
		m_bottomBarTimer.schedule(new TimerTask() {
			public void run() {
				hideBottomBar();
			}
		}, 5 * 1000);

	}

	/**
	 * Hides the bottom bar, count view, file name and top bar together. Errors inside the UI
	 * runnable are only logged.
	 */
	private void hideBottomBar() {
		try {
			if (bottomBar != null) {
				oActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							bottomBar.setVisibility(View.INVISIBLE);
							countView.setVisibility(View.INVISIBLE);
							textFileName.setVisibility(View.INVISIBLE);
							topBar.setVisibility(View.INVISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Makes the bar visible. The hide timer starts only when the name passes both the video
	 * thumbnail check and the image MIME check.
	 */
	private void showBottomBar() {
		if (bottomBar != null) {
			bottomBar.setVisibility(View.VISIBLE);
			if (Utility.willThumbFormForVideo(strFileName) &&
					(Utility.getMimeTypeFromExtension(strFileName).indexOf("image") != -1))
				startBtmTimer();
		}
	}

	/**
	 * Cancels and purges the timer and drops the reference, so a later call does nothing.
	 */
	private void clearBtmTimer() {
		if (m_bottomBarTimer != null) {
			m_bottomBarTimer.cancel();
			m_bottomBarTimer.purge();
			m_bottomBarTimer = null;
		}
	}

	/**
	 * Stores a download folder on primary external storage as the per-user location, with the
	 * "int" marker, then starts the save.
	 */
	@Override
	public void path_InternalMemory() {
		File sdCard = Environment.getExternalStorageDirectory();

		SharedPreferences settings = getActivity().getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext), 0);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("downloadpath", sdCard.getAbsolutePath()
				+ "/Idrive_download");
		// The marker records whether internal ("int") or external ("ext") storage was chosen.
		editor.putString("intextmemory", "int");
		editor.commit();
		showSDCardDialog();

	}

	/**
	 * Stores a download folder on the secondary volume when it is mounted, otherwise on primary
	 * storage, and then starts the save.
	 */
	@Override
	public void path_ExternalMemory() {
		String strExtMemPath = "";
		try {
			// The volumes are rescanned so that the state matches the moment of the choice.
			Environment2.updateDevices();
			if (Environment2.getSecondaryExternalStorageState()
					.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {

				File extPath = Environment2.getSecondaryExternalStorageDirectory();

				strExtMemPath = extPath.getAbsolutePath();
			} else
				strExtMemPath = "";
		} catch (Exception e) {
			strExtMemPath = "";
			e.printStackTrace();
		}
		SharedPreferences settings = getActivity().getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext), 0);

		SharedPreferences.Editor editor = settings.edit();
		// commit() writes synchronously, so showSDCardDialog and later saves read the new path.
		if (!strExtMemPath.equals("")) {
			editor.putString("downloadpath", strExtMemPath
					+ "/Idrive_download");
			editor.putString("intextmemory", "ext");
			editor.commit();
		} else {
			editor.putString("downloadpath", Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/Idrive_download");
			editor.putString("intextmemory", "int");
			editor.commit();
		}

		showSDCardDialog();

	}

	/**
	 * Share counterpart of streamingFile: it builds the stream URL from the share server and token
	 * and starts a player. There is no download fallback; no player means a toast.
	 */
	@Override
	public void streamingShareFile(String status, String mimeType,
								   String token, String filePath, String version1, boolean bOwnShare) {

		String strEncodedFile = filePath;
		String extension = "";
		String strMimeType = "";

		// The status must be non-null; the success check calls a method on it first.
		if (status.equalsIgnoreCase("SUCCESS")) {
			try {
				strEncodedFile = URLEncoder.encode(filePath, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The extension is read after encoding. URLEncoder leaves dots as they are, so "/a
			// b/c.mp3" becomes "%2Fa+b%2Fc.mp3" and still gives "mp3".
			extension = strEncodedFile.substring(strEncodedFile.lastIndexOf(".")
					+ 1);

		} else if (status.toLowerCase(Locale.getDefault()).indexOf(
				"invalid username or password") != -1
				|| status
				.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(mContext);
			Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE,
					Toast.LENGTH_SHORT).show();
			return;
		} else if (status != null
				&& status.indexOf("ACCOUNT IS BLOCKED") != -1) {
			Utility.deleteAlldata(mContext);
			Toast.makeText(mContext, R.string.account_blocked,
					Toast.LENGTH_SHORT).show();
			return;
		} else if (status
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(mContext);
			Toast.makeText(mContext, R.string.try_to_access_cancelled_account,
					Toast.LENGTH_SHORT).show();
			return;
		} else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
			// An invalid server address ends the call with no message.
			return;
		} else if (status != null
				&& status
				.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
			Utility.deleteAlldata(mContext);
			Utility.showToast(mContext, mContext.getResources().getString(
					R.string.accountnotyetconfigured));
			return;
		} else if (status != null
				&& status
				.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(mContext);
			Utility.showToast(
					mContext,
					mContext.getResources().getString(
							R.string.MSG_AUTHEHTICATION_FAILED));
			return;
		} else if (status.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			Utility.showLongToast(mContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			return;
		} else if (status.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
			Utility.showToast(mContext, getResources().getString(R.string.server_error_connection_msg));
			return;
		}

		else {
			// Any other status is shown as a toast and ends the call.
			Toast.makeText(mContext, status, Toast.LENGTH_SHORT).show();
			return;
		}

		String serveraddress = "";
		String strEvsServer = "";
		SharedPreferences sharedpreferences_detail = getActivity()
				.getSharedPreferences("IDrivePrefFile", 0);
		// The user's own shares stream from the main server; shares from others use the stored
		// share server.
		if (bOwnShare)
			serveraddress = sharedpreferences_detail.getString(
					"servername", "");
		else
			serveraddress = sharedpreferences_detail.getString(
					"shareevsserver", "");
		// Same URL shape as streamingFile: server host, data files path, encoded path and token.
		strEvsServer = "https://" + serveraddress;
		filePath = strEvsServer + "/evs/datafiles/"
				+ strEncodedFile;
		filePath += "?" + "token=" + token;

		strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension.toLowerCase(Locale.getDefault()));
		Intent intent = null;

		intent = new Intent(android.content.Intent.ACTION_VIEW);
		if (mimeType.equalsIgnoreCase("audio")) {
			intent.setDataAndType(Uri.parse(filePath), strMimeType);
		} else {
			// version1 "Y" or a video type adds the MP4 stream flag; audio keeps its extension
			// MIME type.
			if (version1.equalsIgnoreCase("Y")
					|| mimeType.equalsIgnoreCase("video")) {
				filePath += "&mp4_stream=yes";
			}
			intent.setDataAndType(Uri.parse(filePath), "video/*");

		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			// No matching activity shows the no-viewer toast instead of starting the intent.
			if (getActivity().getPackageManager().queryIntentActivities(
					intent, PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
				Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
						Toast.LENGTH_SHORT).show();

			} else {
				startActivity(intent);
			}
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public boolean onLongClick(View v) {
		// A long press shows a centred toast with the button's label; the file icon has no label.
		switch (v.getId()) {
			case R.id.id_delete:
				Toast toast = Toast.makeText(oActivity, R.string.delete, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
				break;
			case R.id.id_export:
				Toast toast1 = Toast.makeText(oActivity, R.string.menu_export, Toast.LENGTH_SHORT);
				toast1.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast1.show();
				break;
			case R.id.id_fileIcon:
				break;
			case R.id.id_offline_icon:
				Toast toast2 = Toast.makeText(oActivity, R.string.btn_offline, Toast.LENGTH_SHORT);
				toast2.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast2.show();

				break;
			case R.id.id_open:
				Toast toast4 = Toast.makeText(oActivity, R.string.OPEN, Toast.LENGTH_SHORT);
				toast4.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast4.show();
				break;
			case R.id.id_save:

				Toast toast5 = Toast.makeText(oActivity, R.string.save, Toast.LENGTH_SHORT);
				toast5.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast5.show();

				break;
			case R.id.id_share:
				Toast toast6 = Toast.makeText(oActivity, R.string.share, Toast.LENGTH_SHORT);
				toast6.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast6.show();
				break;
			default:
				break;
		}
		// Returning false leaves the long press unconsumed, so the framework may still deliver the
		// normal click on release.
		return false;
	}

	/**
	 * Save entry point: it marks save as pending, requests any missing storage permission, and
	 * runs save() at once when none is missing.
	 */
	public void callSave() {

		// The flag is set before the check so that a grant resumes save(); it is cleared below
		// when no request is needed.
		isCalledSave = true;

		ArrayList<String> listPermission = new ArrayList<String>();

		if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !listPermission.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			listPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (!PermissionUtils.hasSelfPermissions(oActivity, Manifest.permission.READ_EXTERNAL_STORAGE) && !listPermission.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			listPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		// The settings dialog may appear for a never-ask denial, and the request is still sent.
		if (listPermission.size() > 0) {
			String[] permissions = new String[listPermission.size()];

			for (int i = 0; i < listPermission.size(); i++) {
				permissions[i] = listPermission.get(i);

			}
			//here if user has clicked on never ask checkbox and pressed DENY
			if (!showRationale && neverAskAgainList != null && !neverAskAgainList.isEmpty())
				callNeverAskAgainDialog();

			if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, permissions)) {
				requestPermissions(permissions, pagerFragmentOtherFiles);
			} else {
				requestPermissions(permissions, pagerFragmentOtherFiles);

			}

		} else {
			// Both permissions are held, so the save runs immediately.
			isCalledSave = false;
			save();
		}

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles every request with this fragment's code; the request code itself is not checked.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);


		// For example: request [WRITE, READ] with results [granted, denied]. The list starts as
		// [WRITE, READ], drops both requested entries, and adds back WRITE. A READ with no
		// rationale then goes to neverAskAgainList, and nothing resumes because one result was
		// denied.
		ArrayList<String> listPermission = new ArrayList<String>();

		// The list starts with both storage permissions, so any that were not requested count as
		// held.
		for (int i = 0; i < storagePermissions.length; i++) {
			listPermission.add(storagePermissions[i]);
		}


		//now remove the permissions that were just requested
		ArrayList<String> tempList = new ArrayList<>();

		for (int i = 0; i < permissions.length; i++) {
			tempList.add(permissions[i]);
		}

		// Requested permissions are removed here and added back below only when granted.
		listPermission.removeAll(tempList);

		//now add those permissions which are granted
		for (int i = 0; i < permissions.length; i++) {
			// Every result that is not PERMISSION_DENIED counts as granted.
			if (grantResults[i] != (PackageManager.PERMISSION_DENIED)) {
				listPermission.add(permissions[i]);
			}
		}

		//collect the storage permissions denied with "never ask again"
		for (int i = 0; i < storagePermissions.length; i++) {
			// This also updates showRationale for the next check. After the loop it holds the
			// state of the last storage permission.
			showRationale = shouldShowRequestPermissionRationale(storagePermissions[i]);
			if (!showRationale) {
				if (!listPermission.contains(storagePermissions[i])) {
					neverAskAgainList.add(storagePermissions[i]);
				}
			}
		}

		// The pending action resumes only when every requested permission was granted. The flags
		// are checked in a fixed order and only the first one set is resumed and cleared. A flag
		// left set by an earlier denial stays set until a later grant reaches it.
		if ((grantResults.length > 0) && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
			// A full grant clears the list by setting it to null; the checks in the callers guard
			// against null.
			neverAskAgainList = null;

			if (isCalledSaveForShareWithMe) {
				isCalledSaveForShareWithMe = false;
				showDialog(5);
			} else if(isCalledSave) {
				isCalledSave = false;
				save();
			} else if (isExportCalledForPermission) {
				isExportCalledForPermission = false;
				export();
			} else if (isCalledOpenFile) {
				isCalledOpenFile = false;
				callOpenFile(strFileName_permission, strSelectedDrivePath_permission, fileVersion_permission, lmd_permission);
			}
		}
	}

	/**
	 * Opens the file after permissions are held. It looks up the version when none is given,
	 * reuses a local copy when allowed, and otherwise downloads; the download opens in
	 * onDownloadTaskCompleted. Without a network connection only offline copies open.
	 */
	public void callOpenFile(String strFileName, String strSelectedDrivePath, String File_version, String lmd) {
		if (Utility.isOnline(getActivity().getApplicationContext())) {
			try {
				// Snapshots the page's own file for onDownloadTaskCompleted. The name and folder
				// parameters are not used for this lookup.
				exportPath = this.strSelectedDrivePath;
				exportFileName = this.strFileName;
				export_fromSync = strIsfromsync;


			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// A null version is treated as empty, which triggers the table lookup below.
			if (File_version == null) {
				File_version = "";
			}
			String strFileVersion = File_version;

			if (strFileVersion.equals("")) {
				if (category
						.equalsIgnoreCase("search")) {
					strFileVersion = Utility.getFileVersionFromSearchTable(
							getActivity(), exportFileName, exportPath);
				} else if (category
						.equalsIgnoreCase("shortcut")) {
					strFileVersion = Utility.getFileVersionFromShortcutTable(
							getActivity(), exportFileName, exportPath, strIsfromsync);
				} else if (category
						.startsWith("offline")) {
					strFileVersion = OfflineUtility
							.getFileVersion(getActivity(), exportFileName, exportPath, strIsfromsync);
				} else if (category
						.startsWith("sharelist")) {
					strFileVersion = Utility
							.getFileVersionFromSharelistTable(getActivity(),
									exportFileName, exportPath);
				} else if (category
						.equalsIgnoreCase("sync")) {
					strFileVersion = Utility.getFileVersion(getActivity(),
							exportFileName, exportPath, true);
				} else {
					strFileVersion = Utility.getFileVersion(getActivity(),
							exportFileName, exportPath, false);
				}
			}

			// When Utility.checkVersionForDownload returns true, an existing local copy is opened;
			// a missing copy is downloaded.
			if (Utility.checkVersionForDownload(exportPath, lmd, exportFileName,
					getActivity().getApplicationContext())) {
				File downloadedfile;
				// Offline pages look in the offline store, other pages in the regular download
				// store.
				if (category.startsWith("offline")){
					downloadedfile = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(), exportPath, exportFileName, strIsfromsync);
				}else{
					downloadedfile = Utility.doesFileExist1(getActivity().getApplicationContext(), exportPath, exportFileName, strIsfromsync);
				}

				if (downloadedfile != null) {
					Uri uri = FileProvider.getUriForFile(mContext,
							mContext.getApplicationContext().getPackageName() + ".provider", downloadedfile);
					// The MD5 entry is saved before the chooser opens.
					Utility.savetoMD5Preference(mContext, exportPath, exportFileName, strIsfromsync);
					openFileIntent(exportPath,
							exportFileName, uri, downloadedfile);
				} else {
					// The progress bar shows only while this download runs;
					// onDownloadTaskCompleted hides it and resets it to 0.
					progressBar.setVisibility(View.VISIBLE);

					isDownloadinProgress = true;

					// Offline downloads pass an empty date; other downloads pass lmd.
					if (category.startsWith("offline"))
						downloadTask = new DownloadTask(getActivity()
								.getApplicationContext(), PagerFragmentOtherFiles.this, false, export_fromSync, "", deviceServerID);
					else {
						downloadTask = new DownloadTask(getActivity()
								.getApplicationContext(), PagerFragmentOtherFiles.this, false, export_fromSync, lmd, deviceServerID);
					}
					if (exportPath.endsWith("/")) {
						downloadTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
								exportPath + exportFileName,
								strFileVersion);
					} else {
						downloadTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
								exportPath + "/" + exportFileName,
								strFileVersion);
					}
				}
			} else {
				// Version check negative: offline pages open the local copy or toast, and every
				// other page downloads.
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
				if (category
						.startsWith("offline")) {
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					File offlineFile = oOfflineUtility.doesFileExist(
							getActivity().getApplicationContext(),
							exportPath, exportFileName, strIsfromsync);

					if (offlineFile != null) {
						Uri uri = FileProvider.getUriForFile(mContext,
								mContext.getApplicationContext().getPackageName() + ".provider", offlineFile);

						openFileIntent(exportPath,
								exportFileName, uri, offlineFile);
					} else
						Utility.showToast(getActivity().getApplicationContext(),
								getResources().getString(R.string.OFFLINE_DOWNLOAD_MSG));
				} else {
					isDownloadinProgress = true;

					// Share lists choose a download variant by ownership: own shares pass the sync
					// flag as an extra argument, and shares from others pass true in the fourth
					// position.
					if (category
							.equalsIgnoreCase("sharelist")) {
						if (isfromSharedByMe) {
							downloadTask = new DownloadTask(getActivity()
									.getApplicationContext(),
									PagerFragmentOtherFiles.this, false, false, lmd, deviceServerID, strIsfromsync);
						} else {
							downloadTask = new DownloadTask(getActivity()
									.getApplicationContext(),
									PagerFragmentOtherFiles.this, false, true, lmd, deviceServerID);

						}
					} else {
						// For non-share files the MD5 entry is saved before the download starts.
						Utility.savetoMD5Preference(mContext, exportPath, exportFileName, strIsfromsync);
						downloadTask = new DownloadTask(getActivity()
								.getApplicationContext(), PagerFragmentOtherFiles.this, false, export_fromSync, lmd, deviceServerID);
					}
					if (exportPath.endsWith("/")) {
						downloadTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
								exportPath + exportFileName,
								strFileVersion);
					} else {
						downloadTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, exportFileName,
								exportPath + "/" + exportFileName,
								strFileVersion);
					}
				}
			}
		} else {
			// Offline only: an offline page opens its local copy, with a file-not-available toast
			// when the copy is missing. Other pages show the no-connection message.
			if (category
					.startsWith("offline")) {
				exportPath = this.strSelectedDrivePath;
				exportFileName = this.strFileName;

				File offlineFile;
				if (category.startsWith("offline"))
					offlineFile = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(), exportPath, exportFileName, strIsfromsync);
				else
					offlineFile = Utility.doesFileExist1(getActivity().getApplicationContext(), exportPath, exportFileName, strIsfromsync);

				if (offlineFile != null) {
					Uri uri = FileProvider.getUriForFile(mContext,
							mContext.getApplicationContext().getPackageName() + ".provider", offlineFile);

					openFileIntent(exportPath, exportFileName,
							uri, offlineFile);
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(R.string.FILE_NOT_AVAIL_MSG));
				}
			} else {
				Utility.showToast(
						getActivity().getApplicationContext(),
						Utility.getNoInternetErrorMessage(mContext));
			}
		}
	}

	/**
	 * Opens the version list for this page's file. Name, path, folder and device id come from the
	 * fields; only strFileLmd is taken from the arguments.
	 */
	public void callShowVersionDialog(String strFileName, String strFilePath, String strSelectedDrivePath, String strFileLmd) {
		Bundle args = new Bundle();
		args.putString("filename", this.strFileName);
		args.putString("filepath", this.strFilePath);
		args.putString("drivepath", this.strSelectedDrivePath);
		args.putString("deviceserverID", deviceServerID);
		// The sync flag is added for offline, shortcut and sync categories, and for search pages
		// that came from sync search.
		if (category
				.startsWith("offline")) {
			args.putString("is_fromSync", strIsfromsync);

		}
		if (category.startsWith("shortcut")) {
			args.putString("is_fromSync", strIsfromsync);

		}
		if (category.startsWith("sync")) {
			args.putString("is_fromSync", strIsfromsync);

		}
		if (category
				.equalsIgnoreCase("search")) {
			if (isfromSyncSearch) {
				args.putString("is_fromSync", strIsfromsync);
			}
		}

		args.putString("lmd", strFileLmd);
		// The transaction is created now but committed when the posted runnable shows the dialog.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// Remove any previous dialogs
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		// Share lists use the share version fragment; other pages use the regular one with the
		// custom dialog style.
		if (category
				.startsWith("sharelist")) {
			final Bundle finalArgs = args;
			// The show is posted to the main looper, so it runs after the current click handling
			// returns.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					FileVersionListingShareFragment fld_v_frag = FileVersionListingShareFragment.getInstance(finalArgs);
					fld_v_frag.show(ft, "dialog");
				}

			});

		} else {
			final Bundle finalArgs = args;
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					FileVersionListingFragment fld_v_frag = FileVersionListingFragment.getInstance(finalArgs);
					fld_v_frag.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
					fld_v_frag.show(ft, "dialog");
				}

			});
		}


	}

	/**
	 * Names the permission groups denied with never-ask-again in the settings dialog and makes its
	 * button open this app's details screen. Both storage permissions map to one "Storage" entry.
	 */
	private void callNeverAskAgainDialog() {
		int size = neverAskAgainList.size();
		ArrayList<String> listPermission = new ArrayList<>();
		// Duplicates collapse: [READ, WRITE] gives the list ["Storage"].
		for (int i = 0; i < size; i++) {
			if (neverAskAgainList.get(i).equals(Manifest.permission.READ_EXTERNAL_STORAGE) || neverAskAgainList.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if (!listPermission.contains("Storage")) {
					listPermission.add("Storage");
				}
			}
		}

		// Removing the brackets turns ["Storage"] into "Storage", which is appended to the
		// rationale text.
		String str = listPermission.toString().replace("[", "").replace("]", "");

		textForDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);

		Button b = (Button) dialogForOpenSettings.findViewById(R.id.button);
		b.setText(R.string.open_settings);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialogForOpenSettings.dismiss();
				Utility.startInstalledAppDetailsActivity(oActivity);

			}
		});
		// Only the button closes the dialog; a touch outside does not.
		dialogForOpenSettings.setCanceledOnTouchOutside(false);
		dialogForOpenSettings.show();
	}

	private TextView textForDialogSettings = null;

	/**
	 * Shows the collaborator share success layout in a dialog without a title and with a
	 * transparent background; it can be cancelled by back or by an outside touch.
	 */
	private void showCollaboratorShareSuccessDialog() {
		final Dialog dialog = new Dialog(getActivity());
		LayoutInflater inflater = getLayoutInflater();
		View mView = inflater.inflate(R.layout.collaborator_share_success_dialog, null);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(mView);
		dialog.show();
	}

	/**
	 * Creates or truncates a file with the given name in the app's internal files directory and
	 * returns it. Write errors are ignored, so the returned File may not exist.
	 */
	private File saveFile(Context context, String doc_content_string) {
		File filesDir = context.getFilesDir();
		File accessDataFile = new File(filesDir, doc_content_string);

		try {
			// Opening a FileOutputStream truncates an existing file to zero bytes; nothing is
			// written before close.
			OutputStream os = new FileOutputStream(accessDataFile);
			os.flush();
			os.close();
		} catch (Exception e) {

		}

		return accessDataFile;
	}

}
