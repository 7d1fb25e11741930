package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;

/**
 * Fragment that lists files and shows upload, restore and offline progress. It also takes
 * callbacks for deleting, copying, moving, renaming and sharing.
 */
public class FileFragment_new extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MultipleDeleteInterFace,
        CopyInterface,
        RenameInterface,
        CommonShareInterface,
        ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface,
        TwitterWebviewFragment.TwitterCallBackInterface,
        ShareSettingInterface,
        MoveInterface,
        DownloadProcessInterface,
        PagerFragmentNew.UpdateListAdapterInterface,
        GetTokenTask.GetTokenTaskInterface,
        AddNickNameInterface,
        DeleteDeviceFolderInterface, UpdateUniqueIDInterface {
    public ImageView dummyView = null;
    Context context;

    boolean isActivityFreshlyStarted;
    public SQLiteCursorLoader queueloader;
    Activity act;

    OfflineUtility offlineUtility;
    OfflineJobIntentService mOfflineService;
    public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;
    private boolean canPresentShareDialog;
    private boolean canPresentShareDialogWithPhotos;
    private CallbackManager callbackManager = null;
    private ShareDialog shareDialog = null;
    private FacebookCallback<Sharer.Result> shareCallback;
    private ImageFetcher tinyImageFetcher;
    private TextView restoringCountText;
    public LinearLayout restoring_bottom_layout;
    private BroadcastReceiver mProgressReciever;
    private BroadcastReceiver mSelectiveProgressReciever;
    private BroadcastReceiver mSelectiveUploadFinishedReciever;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver offlineprogressReceiver;
    private GalleryFileUploadJobIntentService galleryFileUploadJobIntentService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getActivity(), "thumbs");
        // The thumbnail memory cache is limited to 10% of the app's available memory.
        cacheParams.setMemCacheSizePercent(getActivity(), 0.1f);

        tinyImageFetcher = new ImageFetcher(getActivity(), 50);// thumbnail size
        tinyImageFetcher.setLoadingImage(R.drawable.jpeg_ft);
        tinyImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        tinyImageFetcher.setImageFadeIn(true);
        updateFileAdapterReceiver =
                new ResponseReceiverForUpdateFileAdapter();
        //download receiver to show download progress in restoring layout
        LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(downloadReceiver,
                new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        galleryFileUploadJobIntentService = new GalleryFileUploadJobIntentService();

        // This receiver is registered on the activity rather than through LocalBroadcastManager,
        // so it takes system-wide broadcasts with this action.
        getActivity().registerReceiver(updateFileAdapterReceiver,
                new IntentFilter("com.dordero.android.idriveonline.FileFragment_new.updatefilelist"));
        // below intent used to show the progress percentage in offline mode.
        mOfflineService = new OfflineJobIntentService();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(offlineprogressReceiver,
                new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));
        //Facebook
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {

                    }
                });

        // The share dialog uses the same callback manager that onActivityResult forwards to, so
        // share results reach shareCallback.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
        // Whether link and photo shares can be shown is checked once, when the fragment is
        // created.
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);
    }


    /**
     * Forwards the result to the Facebook callback manager and, for result code 331,
     * handles the "Result" string returned by the sharing screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 331 is handled here. The checks run in order: an exact "SUCCESS" first,
        // then the error replies, and finally any other non-empty reply is shown as it is.
        if (resultCode == 331) {
            // No intent means there is no reply to report, so nothing is shown.
            if (data == null) {
                return;
            }
            String url = data.getStringExtra("Result");


            // A missing "Result" extra gets the generic error toast.
            if (url == null) {
                Utility.showToast(context,
                        context.getResources().getString(R.string.ERROR_EXCEPTION));
                return;
            }
            if (url != null && url.equalsIgnoreCase("SUCCESS")) {
                showCollaboratorShareSuccessDialog();

            } else if ((url != null && url.toLowerCase().indexOf("invalid username or password") != -1) || url.equalsIgnoreCase("INVALID PASSWORD")) {
                // A rejected password clears all local account data before the message is shown.
                Utility.deleteAlldata(context);
                Utility.showToast(context,
                        getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

            } else if (url != null && url.indexOf("INVALID SERVER ADDRESS") != -1) {
                // An invalid server address keeps local data and calls getServerThreadCall
                // instead.
                getServerThreadCall();

                Utility.showToast(context,
                        getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));

            } else if (url != null && url.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(context);
                Utility.showToast(context, getActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (url != null && url.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                Utility.deleteAlldata(context);
                Utility.showToast(context,
                        getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (url.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(context, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (url.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                Utility.showToast(context, getResources().getString(R.string.server_error_connection_msg));
            } else if (url != null && !url.equalsIgnoreCase("")) {
                Utility.showToast(context, url);

            }

        }
    }

    /**
     * The dialog can be closed with back or by touching outside. Its window background is
     * transparent, so only the inflated layout is visible.
     */
    private void showCollaboratorShareSuccessDialog() {
        Dialog dialog = new Dialog(getActivity());
        LayoutInflater dialogInflater = this.getLayoutInflater();
        View view =
                dialogInflater.inflate(R.layout.collaborator_share_success_dialog, null);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Returns null, not 0, when there is no service instance, so callers must handle null. In that
     * case doBindSelectiveUploadService is called instead.
     */
    public Integer getProgressForSelectiveUpload(String realPath) {
        Integer ret = null;
        if (galleryFileUploadJobIntentService != null) {
            ret = galleryFileUploadJobIntentService.getProgressForPath(realPath);
        } else {
            doBindSelectiveUploadService();
        }

        return ret;
    }

    /**
     * Order: the file's stored data is removed, then its upload row, then the queue list reloads,
     * and only then is the running upload cancelled.
     */
    public void stopUploading(String realPath, String filename, String destinationpath) {
        if (galleryFileUploadJobIntentService != null) {
            Utility.deleteFileDataForDelete(getActivity(), destinationpath,
                    filename, "0");

            // Removes file from Database
            removeFileFromUploadTable(filename, destinationpath);
            // forceLoad reloads the queue so the removed row disappears from the list.
            queueloader.forceLoad();
            galleryFileUploadJobIntentService.cancelUploadingFile(getActivity().getApplicationContext(), realPath);
        } else {

            Log.e("at stop upload Service=", "null");
            doBindSelectiveUploadService();
        }

    }

    private void removeFileFromUploadTable(String filename, String destinationpath) {
        // Both values are quoted by sqlEscapeString. COLLATE NOCASE applies only to the file name,
        // so "a.JPG" matches "A.jpg" but the destination path must match exactly.
        String select = "uploadfilename = "
                + DatabaseUtils.sqlEscapeString(filename)
                + " COLLATE NOCASE AND uploaddestpath = "
                + DatabaseUtils.sqlEscapeString(destinationpath);

        // A failed delete is only logged, so the caller goes on to reload and cancel anyway.
        try {
            getActivity().getContentResolver().delete(
                    MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE,
                    select, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the string "0" when there is no offlineUtility.
     */
    public String isFileInOffline(Context context, String fileName, String folderName, String quota) {
        String isOffline;
        if (offlineUtility != null) {
            isOffline = offlineUtility.isFileInOffline(context,
                    fileName, folderName, quota);
        } else {
            isOffline = "0";
        }
        return isOffline;
    }

    @Override
    public void onResume() {
        super.onResume();
        dummyView.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mProgressReciever,
                new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSelectiveProgressReciever, new IntentFilter(
                "com.dordero.android.idriveonline.upload.selectiveprogressreceiver"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSelectiveUploadFinishedReciever,
                new IntentFilter("com.dordero.android.idriveonline.upload.selectivefinishedreceiver"));
        // The first resume after a fresh start only clears the flag. Later resumes reload the list
        // through refreshLoader when the loader exists.
        if (!isActivityFreshlyStarted) {
            if (queueloader != null) {
                refreshLoader("", 0);
            }
        } else {
            isActivityFreshlyStarted = false;
        }

        doBindSelectiveUploadService();
        int restoring_files_count = Utility.getAllFilesForDownload_count(act, "0");
        // The restore bar is only made visible here, and only while files are waiting to download.
        if (restoring_files_count > 0) {
            restoring_bottom_layout.setVisibility(View.VISIBLE);
            int total_files_for_download_from_preference = Utility.getTotalFilesCountForDownloadFromPref(context);
            int downloaded_files_count_from_preference = Utility.getDownloadedFilesCountFromPref(context);
            // A downloaded count of 0 is shown as 1, so the text reads "1 of 5" rather than "0 of
            // 5" while the first file is being fetched.
            if (downloaded_files_count_from_preference == 0)
                downloaded_files_count_from_preference = 1;

            // With no stored total, the generic restoring message is used instead of a count.
            if (total_files_for_download_from_preference == 0) {
                restoringCountText.setText(getResources().getString(R.string.MESG_RESTORING));
            } else {
                restoringCountText.setText(getResources().getString(R.string.restoring_file) +
                        downloaded_files_count_from_preference + getResources().getString(R.string.of)
                        + total_files_for_download_from_preference
                        + getResources().getString(R.string.dots));
            }

        }


    }


    /**
     * Redraws the file list from the adapter's current data and does not reload anything.
     */
    public class ResponseReceiverForUpdateFileAdapter extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            myListAdapter.notifyDataSetChanged();
        }
    }
}
