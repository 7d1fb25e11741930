package com.dordero.android.idriveonline.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.SyncUploadInfoTable;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;

/**
 * 
 * Handles UI for the sync file list and file actions (upload, download,
 * share, Facebook, Twitter).
 * 
 */
public class SyncFileListFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>,

		MultipleDeleteInterFace, CopyInterface, RenameInterface,
		CommonShareInterface,ExportDialogFragment.ExportInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface,
		ShareSettingInterface, MoveInterface,DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface,
		  GetTokenTask.GetTokenTaskInterface,PagerFragmentOtherFiles.UpdateListAdapterInterface {
	/***************Sharing**********************/
	private CallbackManager callbackManager=null;
	private ShareDialog shareDialog=null;
	private boolean canPresentShareDialog;
	private boolean canPresentShareDialogWithPhotos;

    /**
     * Static, so the flag is shared by every instance of this fragment.
     */
    private static Boolean isBackPressed=false;


    /**
     * For loader to load file list
     */
    public ImageView dummyView=null;
    Context context;
    public String strSelectedDrivePath = "";
    public TextView textNoFile = null;
    public SQLiteCursorLoader queueloader = null;
    private ImageFetcher tinyImageFetcher = null;

    /**
     * For Sync Upload
     */
    private SyncFileUploadJobIntentService syncIntetnUploadService = null;

    /**
     * For downloading files in offline
     */
    public LinearLayout restoring_bottom_layout = null;
    private TextView restoringCountText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");

        // The thumbnail memory cache is capped at 0.1f, a tenth of the share the cache helper
        // computes.
        cacheParams.setMemCacheSizePercent(getActivity(), 0.1f);

        tinyImageFetcher = new ImageFetcher(getActivity(), 50);
        tinyImageFetcher.setLoadingImage(R.drawable.jpeg_ft);
        tinyImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        tinyImageFetcher.setImageFadeIn(true);

        /** For Sync Upload */
        syncIntetnUploadService = new SyncFileUploadJobIntentService();
        mOfflineService = new OfflineJobIntentService();

        // Receivers are registered on the local broadcast manager through the application context.
        // Only local broadcasts with exactly these action strings reach them.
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

        // The Facebook SDK is initialized before the callback manager, login manager and share
        // dialog are created.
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

        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
        // Share capability is checked once at creation and not rechecked later.
        canPresentShareDialog = ShareDialog.canShow(
                ShareLinkContent.class);
        canPresentShareDialogWithPhotos = ShareDialog.canShow(
                SharePhotoContent.class);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook's callback manager gets every result first, so login and share callbacks fire
        // whatever the request code is. Only result code 331 is parsed below.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);


        // Results with code 331 carry their status as the "Result" string extra. A null intent is
        // ignored silently, while a missing extra shows the generic error toast.
        if(resultCode == 331) {
            if (data == null) return;
            String fileExt = data.getStringExtra("Result");

            if (fileExt == null) {
                Utility.showToast(context, context.getResources().getString(R.string.ERROR_EXCEPTION));
                return;
            }

            // Checks run in order and the first match wins. Some are exact case-insensitive
            // matches and some are substring searches, so a message that contains more than one
            // phrase gets the earlier handling.
            if (fileExt != null && fileExt.equalsIgnoreCase("SUCCESS")) {
                showCollaboratorShareSuccessDialog();
            } else if ((fileExt != null && fileExt.toLowerCase().indexOf("invalid username or password") != -1) || fileExt.equalsIgnoreCase("INVALID PASSWORD")) {
                // Password, account-not-configured and authentication failures wipe all stored
                // data through Utility.deleteAlldata before showing the toast. Server and
                // maintenance errors keep the data.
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
     * For sync upload*
     */
    private BroadcastReceiver mSyncUploadFinishedReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws the current rows and does not reload the cursor. Progress values are
            // read again from the service during binding.
            myListAdapter.notifyDataSetChanged();

        }
    };

    /**
     * Returns null when the upload service is missing and starts a bind, so callers must treat
     * null as "progress unknown".
     */
    public Integer getProgressForSyncUpload(String path) {

        if (syncIntetnUploadService != null) {
            return syncIntetnUploadService.getProgressForPath(path);
        } else {
            Log.e("at progress Service=", "null");
            doBindSyncUploadService();
            return null;
        }

    }

    /**
     * The order is: cancel the running task, update the file table, drop the sync-table row, then
     * reload. The forced load comes last so the list reflects all three changes. Without a
     * service, nothing is removed and only a bind is attempted.
     */
    public void stopSyncUploading(String itemMPath, String fileName, String destPath) {
        if (syncIntetnUploadService != null) {
            /** Cancelling the upload task for this path */
            syncIntetnUploadService.removeTaskWithPath_cancel(getActivity().getApplicationContext(),itemMPath, fileName,destPath);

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

    private void removeFileFromUploadTable(String fileName, String destPath) {
        // Values are quoted with sqlEscapeString. The file name matches case-insensitively
        // (COLLATE NOCASE), while the destination path must match exactly.
        String selection = "uploadfilename = "
                + DatabaseUtils.sqlEscapeString(fileName) + " COLLATE NOCASE"
                + " AND uploaddestpath = "
                + DatabaseUtils.sqlEscapeString(destPath);

        // Delete failures are only printed, and the caller is not told.
        try {
            getActivity().getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, selection, null);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }
    /**
     * A failed sync-table delete is printed and swallowed, so stopSyncUploading still reloads the
     * list.
     */
    private void removeFileFromSyncUploadTable(String fileName, String destPath) {
        try {
            new SyncUploadInfoTable(getActivity()).deleteUploadfileDestnPath_Filename(destPath,fileName);
        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    /**With Offline Capability*/
    OfflineUtility offlineUtility = new OfflineUtility();
    OfflineJobIntentService mOfflineService;
    /**
     * Returns the string "0" when no helper is present.
     */
    public String isFileInOffline(Context mContext, String localPath, String filename, String destiPath) {
        if (offlineUtility != null) {
            return  offlineUtility.isFileInOffline(mContext, localPath , filename, destiPath);
        }else return "0";
    }


    /**
     * The first onResume after creation skips the refresh branch and only clears this flag.
     */
    boolean isActivityFreshlyStarted=true;
    Activity act=null;


    @Override
    public void onResume() {
        super.onResume();
        dummyView.setVisibility(View.GONE);

        int totalUploadFileCount = Utility.getSyncUploadCount(context);
        AppLogger.log(context, "onResume() -> totalUploadFileCount : " + totalUploadFileCount);

        // With no pending sync uploads, the stored "sync_upload_filecount" is reset to 0 so a
        // stale count is not reused.
        if (totalUploadFileCount == 0) {
            SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("sync_upload_filecount", 0);
            editor.apply();
        }
        if (!isActivityFreshlyStarted) {
            // Back navigation takes precedence: it rebuilds the file table and passes 1. Returning
            // from background passes 0. Otherwise the flag is 1 when offline and 0 when online.
            if (queueloader != null && isBackPressed) {
                textNoFile.setVisibility(View.GONE);
                Utility.refreshFileTable(strSelectedDrivePath, getActivity().getApplicationContext(), true);
                refreshLoader("",1);
            } else if (queueloader != null && IDriveApplication.isAppWentToBg) {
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
        // The restoring bar is only made visible here, when at least one file is queued with flag
        // "1".
        if (totalCount > 0) {
            restoring_bottom_layout.setVisibility(View.VISIBLE);
            int downloadingCount=Utility.getTotalFilesCountForDownloadFromPref(context);
            int downloadedCount=Utility.getDownloadedFilesCountFromPref(context);
            // A downloaded count of 0 is shown as 1. For example, 0 downloaded of 5 reads as file
            // 1 of 5, because the number counts the file in progress.
            downloadedCount=downloadedCount==0? 1 : downloadedCount;
            // With no total stored yet, a plain restoring message replaces the "x of y" text.
            if (downloadingCount == 0) {
                restoringCountText.setText(getResources().getString(R.string.MESG_RESTORING));
            } else {
                // Built by concatenation, e.g. restoring_file + 2 + of + 5 + dots. Spacing comes
                // from the string resources themselves.
                String restoringFileText = getResources().getString(R.string.restoring_file) + (downloadedCount) + getResources().getString(R.string.of) + downloadingCount + getResources().getString(R.string.dots);
                restoringCountText.setText(restoringFileText);
            }

        }
    }

    /**
     * Refreshes the list when offline progress changes
     */
    private BroadcastReceiver offlineprogressReceiver=new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Redraws rows so offline-state indicators pick up new progress. The underlying query
            // is not rerun.
            myListAdapter.notifyDataSetChanged();
        }
    };

    /******
     * Use to update fileSelected of adapter
     */
    BroadcastReceiver updateFileAdapterReceiver=new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            myListAdapter.notifyDataSetChanged();
        }
    };


}
