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
     * This is static, so every instance of this fragment shares one value.
     */
    private static Boolean isBackPressed = false;

    Context context;

    private TextView restoringCountText;

    OnItemSelectedListener mListener;

    /**
     * The two updatePagerFragment overloads differ only by the extra display name.
     */
    public interface OnItemSelectedListener {

        void updatePagerFragment(int position, String itemValue);
        void updatePagerFragment(int position, String itemValue, String name);

        void onItemSelected(int listValue, String type,
                            String fullPath , String name, String items_count);

        void removePager1();
    }

    public SwipeRefreshLayout swipeView;

    private boolean canPresentShareDialog;
    private boolean canPresentShareDialogWithPhotos;
    CheckBox checkBox;
    GetTokenTask getTokenTask;
    ScrollListenerForRecyclerView listener;
    ShareTask shareTask;
    ShareType shareType;
    TwitterAuthenticateTask task;
    private String toTweet;
    private TweetTask tweetTask;

    private CallbackManager callbackManager = null;
    private ShareDialog shareDialog = null;

    private DialogFragment newFragment = null;

    private View oView = null;

    public RecyclerView listView = null;
    public TextView filePathView = null;
    public ImageView dummyView = null;

    public SyncFileListAdapter myListAdapter = null;
    private FileInfoDB fileDb = null;


    public String strSelectedDrivePath = "";
    public String strSelectedDriveName = "";
    public String strRootPhotoPath = "";

    boolean isLoading = false;
    boolean moveTaskToBackCalled = false;

    public TextView textMiddle = null;
    public TextView textNoFile = null;

    boolean pauseOnScroll = false;
    boolean pauseOnFling = true;

    public ProgressBar titleProgressBar = null;

    private String isFromSearch = null;
    private TextView countView = null;

    public SQLiteCursorLoader queueloader = null;

    private String rawQuery = "";
    private String strDeviceID = "";
    private String strErrorMessage = "";
    private String strDeviceName = "";
    private String strSearchRoot = "";
    private String strSourceFolder = "";
    public String oldFileName = "";

    public boolean isloaderActive = false;
    public boolean isMyPhone = false;
    private String strRestoreStatus = "";
    public ActionMode oActionMode = null;
    private MultipleDeleteTask omultipleDeleteTask = null;
    private boolean isMove = false;
    private MoveTask moveTask = null;
    private CopyTask copyTask = null;
    private RenameTask renameTask = null;
    public boolean isphonefolder_selected = false;
    private boolean ismyphonefolder_selected = false;
    private boolean is_only_files_selected = true;
    private boolean isbackupAll = false;

    private ImageFetcher tinyImageFetcher = null;
    public String fullpath_forWelcomeScreen = "";
    public String strSyncEnabled = "";
    public boolean isLoadingFinished_forwelcome = false;

    public boolean isfromWelcome = false;
    private boolean isFromSignup = false;

    private LinearLayout restore_bottom_layout = null;
    public LinearLayout restoring_bottom_layout = null;
    private Button but_restore = null;
    private Button but_select_all = null;
    private ImageView img_cancel_restore = null;

    private int resfolderCount = 0;

    public DownloadProcessTask downloadProcesstask = null;
    public String is_syncList = "1";
    private int itemPostion = 0;
    private ActionBar actionBar;
    public String pathToDisplay = "";
    public boolean fromBack=false;
    public boolean isRootPhoneFolder=false;
    public boolean isPhoneFolder=false;
    public boolean isMyPhoneFolder=false;
    GetQuotaTask getQuotaTask=null;
    OfflineUtility offlineUtility = new OfflineUtility();
    HashMap<String, String> offline_menu_item;
    OfflineJobIntentService mOfflineService;
    private SyncFileUploadJobIntentService syncIntetnUploadService = null;
    private boolean mIsBound = false;
    private boolean mIsSyncBound = false;
    Intent imageReturnedIntent;
    LinearLayoutManager mLayoutManager = null;

    /**
     * Each group lists its own read/write pair plus both storage permissions, because restoring
     * these items also touches external storage.
     */
    private String[] contactsPermissions = {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private String[] calendarPermissions = {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    private String[] callLogsPermissions = {"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * SMS asks for read only, unlike the other groups, which ask for read and write.
     */
    private String[] smsPermissions = {"android.permission.READ_SMS", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * This general set leaves out the call log permissions; only the select-all set below adds
     * them.
     */
    private String[] requestPermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS", "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR", "android.permission.READ_SMS"};
    private String[] requestPermissions_selecAll = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_CONTACTS",
            "android.permission.READ_CONTACTS", "android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR",
            "android.permission.READ_SMS", "android.permission.WRITE_CALL_LOG", "android.permission.READ_CALL_LOG"};
    public int fileFragment = 101;
    private String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};
    private boolean showRationale = true;
    private Dialog dialogForOpenSettings = null;
    public boolean selectall_clicked = false;
    private boolean list_item_click = false;
    private boolean list_item_long_click = false;
    private boolean restore_button_click = false;
    String filename = "";
    String filetype = "";
    String lmd = "";
    String fileThumb = "";
    String fileVersion = "";
    private String pasteFrom = "";
    private boolean isFromEditMenu = false;
    private String currentlyUploadingFilePath = "";
    public boolean isFragmentVisisble = true;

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
            // Only a successful post shows a message; cancel and error are just logged. Duration 0
            // is Toast.LENGTH_SHORT.
            Toast.makeText(context.getApplicationContext(),
                    context.getResources().getString(R.string.SUCCESS_POST_FILE), 0).show();
        }
    };

    private BroadcastReceiver mProgressRecieverSync = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);
            String uploadResult = intent.getStringExtra("uploadresult");
            String uploadPath = intent.getStringExtra("uploadpath");
            String path = intent.getStringExtra("path");
            // The adapter is redrawn only when the reported path differs from the last one, so a
            // new upload's row gets rebuilt once rather than on every progress tick.
            if (!currentlyUploadingFilePath.equalsIgnoreCase(path)) {
                myListAdapter.notifyDataSetChanged();
                currentlyUploadingFilePath = path;
            }
            try {
                // Only rows currently attached to the RecyclerView are searched; an uploading file
                // scrolled off screen gets no bar update, and its row shows fresh state when it is
                // rebound.
                int childCount = listView.getChildCount();
                ProgressBar bar = null;
                View view = null;
                // find the visible row whose content description is the uploading file's path
                for (int i = 0; i < childCount; i++) {
                    // A row whose content description is null throws here, and that row is simply
                    // skipped.
                    try {
                        view = listView.getChildAt(i);
                        // A row is matched by its content description against the upload path,
                        // ignoring case.
                        if (view.getContentDescription().toString().equalsIgnoreCase(path)) {
                            break;
                        }
                        // This is cleared on every non-matching row, so after the loop a non-null
                        // view means a match was found.
                        view = null;
                    } catch (Exception e) {}
                }
                if (view != null) {
                    bar = (ProgressBar) view.findViewById(R.id.upload_progress);
                }
                // The bar only moves forward; a late, lower value such as 40 arriving after 60 is
                // ignored.
                if (bar != null && progress >= bar.getProgress()) {
                    bar.setProgress(progress);
                }
                // Only 100 (finished) and -1 (ended without finishing) go on to reload; every
                // other value stops after the bar update.
                if (progress != 100 && progress != -1) {
                    return;
                }
                // The queue is reloaded only for a successful upload whose target is the folder
                // now shown; uploads into other folders skip it.
                if (uploadResult != null && uploadResult.equalsIgnoreCase("SUCCESS")
                        && strSelectedDrivePath.equals(uploadPath)) {
                    // This is set to 0 before forceLoad so the reload uses that value.
                    queueloader.setIabackValue(0);
                    queueloader.forceLoad();
                }
                // This runs for both 100 and -1, whether or not the upload succeeded.
                refreshLoader("", 0);
                return;
            } catch (Exception e) {
                Log.e("Exception", "Sync Update receiver:" + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver mSyncUploadFinishedReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Any finished sync upload triggers a full redraw, with no check of which file it was.
            myListAdapter.notifyDataSetChanged();
        }
    };

    boolean isActivityFreshlyStarted = true;
    private String totalQuota = "";
    private String totalspace = "";
    private String usedspace = "";
    private String usedQuota = "";
    public boolean mDualFragments = false;
    Activity act = null;

    /**
     * Both outcomes are ignored, so a star update gives no feedback to this screen.
     */
    UpdateStarInterface updateStarCallback = new UpdateStarInterface() {
        @Override
        public void onFailure(String result, String[] values) {}

        @Override
        public void onSuccess(String result, String[] values) {}
    };

    /**
     * The result field holds either the quota reply or the no-connection message, and both are
     * read the same way through getResult.
     */
    private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
        private String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Without a connection, getAccQuota is not called and the result becomes the localized
            // no-connection text.
            if(Utility.isOnline1(context))

                result = getAccQuota();
            else {
                result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The Void parameter here hides the String field of the same name; use getResult to
            // read the outcome.
            super.onPostExecute(result);

         // This runs on every completion, including the offline case, so onQuotaTaskCompleted must
         // handle the message text as well as a real reply.
         onQuotaTaskCompleted();

        }

        public String getResult() {
            return result;
        }
    }

}
