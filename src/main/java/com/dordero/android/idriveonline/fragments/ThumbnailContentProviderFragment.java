/*
 * Shows the thumbnail rows of one content category in a grid and runs multi-select actions on
 * them. A CursorLoader picks the table and filter from the category argument and hands the cursor
 * to ThumbsImageAdapter. A long press opens the contextual action mode, and the adapter's
 * checkBoxMap of selected cursor positions is what share, delete, offline, star and restore all
 * read. Those actions start background tasks whose callbacks return here, update local tables and
 * restart the loader so the grid redraws. A local broadcast receiver keeps the bottom
 * download-progress bar in step with background downloads.
 */
package com.dordero.android.idriveonline.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.FbFriendShareActivity;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.MyDialogfileFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SearchListActivity;
import com.dordero.android.idriveonline.ShareType;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.activities.PagerActivityNew;
import com.dordero.android.idriveonline.activities.ShareAddCollaboratorsActivity;
import com.dordero.android.idriveonline.activities.ThumbnailContentProviderActivity;
import com.dordero.android.idriveonline.adapters.ThumbsImageAdapter;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadProcessTask;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.SelectionDescription;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.widget.AutoFitRecyclerViewThumbnails;
import com.dordero.android.workmanager.UtilityWorkManager;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

import permissions.dispatcher.PermissionUtils;

/**
 * Implements the callback interfaces of the share, export, tweet, download, storage-choice and
 * loader helpers, so each background task reports straight back to this instance. The host
 * activity must implement OnItemSelectedListenerGallery and SetHideFragmentFromThumb, because
 * onAttach casts it to both.
 */
public class ThumbnailContentProviderFragment extends Fragment implements
        CommonShareInterface,
        ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface,
        TwitterWebviewFragment.TwitterCallBackInterface,
        ShareSettingInterface,
        DownloadProcessInterface,
        ShowSDcardInterface,
        LoaderManager.LoaderCallbacks<Cursor>,
        ThumbsImageAdapter.OnListItemClickListener {

    /**
     * Created in onCreate and handed every activity result in onActivityResult, which is how the
     * Facebook share dialog delivers its outcome to shareCallback.
     */
    private CallbackManager callbackManager = null;//module CallbackManager
    private ShareDialog shareDialog = null;//module ShareDialog
    /**
     * Kept from the export dialog's result so that a NORMAL_SHARE success can open the mail app
     * named by this intent's component.
     */
    Intent imageReturnedIntent;//Intent to hold return of Share dialog

    //region Declaration variable
    public ThumbsImageAdapter thumbsImageAdapter = null;
    /**
     * category decides the loader query, the action-mode menu, which cursor columns mark a sync
     * file and the code passed to DownloadProcessTask; onCreateView reads it from the "category"
     * argument.
     */
    private String strPassword = "", strUsername = "", category = "";
    /**
     * Passed on to the adapter, the pager arguments and the share-list restore; for a "sharelist"
     * category it also decides whether restore goes through dialog 32 first.
     */
    private boolean isfromSharedByme = false;
    private String strEncPass = "", strServerName = "";
    /**
     * Non-null only while the contextual action bar is open; onItemLongClick ignores presses while
     * it is set, and onDestroyActionMode resets it to null.
     */
    public ActionMode oActionMode = null;
    /**
     * The mode from the last action-item click, kept so that onRequestPermissionsResult can hand
     * it to callRestore once storage access is granted.
     */
    private ActionMode actionMode;
    private View oView = null;
    /**
     * A boxed Boolean set in onCreateView; the plain if (isDualPane) checks unbox it, so they
     * throw if they run before onCreateView.
     */
    private Boolean isDualPane = null;
    /**
     * The host as a FragmentActivity, set in onAttach; showDialog and removedialog go through its
     * support fragment manager.
     */
    private FragmentActivity oFragActivity = null;
    /**
     * Both listeners are the host activity cast in onAttach: the gallery listener refreshes and
     * closes the dual-pane detail view, and the other toggles whether this pane is hidden.
     */
    private OnItemSelectedListenerGallery onItemSelectedListenerGallery = null;
    private SetHideFragmentFromThumb setHideFragment = null;
    public DownloadProcessTask downloadProcesstask = null;
    /**
     * Bottom bar with download progress; hidden on tablets and otherwise visible only while files
     * are waiting to download.
     */
    public LinearLayout restoring_bottom_layout = null;
    public OfflineUtility oOfflineUtility = new OfflineUtility();
    OfflineJobIntentService mOfflineService;
    TwitterAuthenticateTask task;
    private String toTweet;
    private TweetTask tweetTask;
    Activity act = null;
    TextView loadingText;
    ProgressBar progressBar;
    private String strSelectedDrivePath = "";
    private TextView textForDialogSettings;
    private Dialog dialogForOpenSettings = null;

    /**
     * Last answer of shouldShowRequestPermissionRationale for write access; Android returns false
     * both before the first request and after the user chose not to be asked again.
     */
    private boolean showRationale = true;
    /**
     * The two storage permissions the save action needs; onRequestPermissionsResult checks each of
     * them in turn.
     */
    private String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Kept between onCreateLoader calls, so a category that matches no branch gets the previously
     * built loader back.
     */
    private CursorLoader cursorLoader = null;
    private GridLayoutManager gridLayoutManager = null;
    /**
     * Set true by a successful multiple delete so that an empty reload closes the view instead of
     * showing the "no files" text; a failed delete sets it false.
     */
    private boolean multipleDeletCalled = false;
    /**
     * Loader id shared by every initLoader, restartLoader and destroyLoader call here, all made
     * through the activity's support loader manager.
     */
    private final int THUMB_ID = 10001;
    Context con;
    private String strsSelectedDriveName = "";
    /**
     * Request code for the storage permission request made from the save action.
     */
    public int thumbnailFragment = 301;
    /**
     * Storage permissions refused with no further prompt; set to null once every requested
     * permission is granted, which callNeverAskAgainDialog checks for.
     */
    private ArrayList<String> neverAskAgainList = new ArrayList<>();

    /**
     * Progress text in the bottom bar, built from string resources plus the stored downloaded and
     * total counts.
     */
    private TextView restoringCountText;

    /**
     * Copies of the selected positions and rows that addToOffline reads on its worker thread.
     */
    private Cursor offlineCursor = null;
    private Set<Integer> offlineKeys = null;

    /**
     * Implemented by the host activity; removePager and updateListview are called after deletes,
     * offline adds and finished downloads so a dual-pane list beside the grid stays current.
     */
    public interface OnItemSelectedListenerGallery {
        void onItemSelectedGallery(Integer currentPosition, String items);

        void removePager();

        void updateListview(String content);
    }

    /**
     * Implemented by the host; the returned flag picks the arrow drawn on the hide button, true
     * giving the right arrow.
     */
    public interface SetHideFragmentFromThumb {
        boolean hideFragmentfrom_thumb();
    }
    //endregion Declaration varibale

    //region Variable and Interface for share and tweet task
    ShareTask shareTask;
    /**
     * Set by the share-menu callbacks before a ShareTask starts and read in onShareTaskCompleted
     * to decide what to do with the returned link.
     */
    ShareType shareType;
    /**
     * Registered on each ShareDialog in showFBPostDialog; only success shows a toast, while a
     * cancel or an error passes without a message.
     */
    private FacebookCallback<Sharer.Result> shareCallback
            = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Toast.makeText(con, con.getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
        }
    };
    //endregion Variable and Interface for share and tweet task

    //region Listener For ActionMode
    public ActionMode.Callback galleryActionModeCallback = new ActionMode.Callback() {
        // Account config type, re-read from shared preferences each time the mode is created; the
        // value "private" selects the reduced menu.
        String strEncStatus = "";

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.setTitle(R.string.MESG_SELECT_ITEM);
            // Mode 0 is Context.MODE_PRIVATE, the same preference file read elsewhere in this
            // class.
            SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
            strEncStatus = settings.getString("configtype", "");
            MenuInflater inflater = getActivity().getMenuInflater();
            // Menu choice, checked in this order: a share list gets its own menu; a "private"
            // config type, or the exact categories shortcut and offline, get the
            // private-encryption menu; every other case gets the full thumbnail menu.
            if (category.equalsIgnoreCase("sharelist"))
                inflater.inflate(R.menu.sharelist_edit_actionmode, menu);
            else if (strEncStatus.equalsIgnoreCase("private"))
                inflater.inflate(R.menu.thumb_edit_actionmode_private_enc, menu);
            else {
                if (category.equalsIgnoreCase("shortcut") ||
                        category.equalsIgnoreCase("offline")) {
                    inflater.inflate(R.menu.thumb_edit_actionmode_private_enc, menu);
                } else
                    inflater.inflate(R.menu.thumb_edit_actionmode, menu);
            }
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title shows the selection count, e.g. three checked thumbnails give "3" followed
            // by the "selected" string.
            if (thumbsImageAdapter.checkBoxMap.size() == 0)
                mode.setTitle(R.string.MESG_SELECT_ITEM);
            else
                mode.setTitle(thumbsImageAdapter.checkBoxMap.size() + " " + getResources().getString(R.string.selected));
            // The add-to-offline item is hidden for any category that begins with "offline".
            MenuItem oMenuItem = menu.findItem(R.id.id_offline);
            if (category.startsWith("offline"))
                oMenuItem.setVisible(false);
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            List<String> permissionsNeeded = new ArrayList<String>();
            // Saved because the save branch can end in an asynchronous permission request, and the
            // permission result needs this mode to continue into callRestore.
            actionMode = mode;
            switch (item.getItemId()) {
                // Sharing needs a connection; without one only the no-internet toast appears and
                // the mode stays open.
                case R.id.id_share:
                    if (Utility.isOnline(getActivity().getApplicationContext()))
                        sendDataForShare(mode);
                    else
                        Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(con), Toast.LENGTH_SHORT).show();
                    return true;
                // Delete needs a connection and at least one selection; dialog 0 is shown and the
                // mode finished, and because onDestroyActionMode leaves checkBoxMap untouched, the
                // selection is still there for later reads.
                case R.id.id_delete:
                    if (Utility.isOnline(getActivity().getApplicationContext())) {//internet connection available
                        if (thumbsImageAdapter.checkBoxMap != null && thumbsImageAdapter.checkBoxMap.size() > 0) {
                            showDialog(0);
                            mode.finish();
                        } else
                            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE));
                    } else
                        Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(con), Toast.LENGTH_SHORT).show();
                    return true;
                // Select-all and deselect-all keep the mode open and only refresh its title.
                case R.id.id_selectall:
                    selectAllThumb(mode);
                    return true;
                case R.id.id_menu_deselect_all:
                    deSelectAll(mode);
                    return true;
                case R.id.id_offline: {
                    if (Utility.isOnline(getActivity().getApplicationContext())) {
                        if (thumbsImageAdapter.checkBoxMap.keySet().size() > 0) {
                            // Finishing runs onDestroyActionMode, which does not clear
                            // checkBoxMap, so the key copy taken below still sees the whole
                            // selection.
                            mode.finish();
                            // More than 100 selected rows also brings up dialog 39; removeDialog
                            // on the main thread takes it down when the work is over.
                            if (thumbsImageAdapter.checkBoxMap.keySet().size() > 100)
                                showDialog(39);
                            // addToOffline reads a copy of the selected rows and the database off
                            // the main thread, and the results are posted back with runOnUiThread. getActivity() is
                            // checked on both sides because the fragment may be detached before
                            // the work ends.
                            offlineKeys = new HashSet<Integer>(thumbsImageAdapter.checkBoxMap.keySet());
                            // The row copy is made on the main thread from the adapter's current
                            // cursor, which a loader restart can replace while the worker is still
                            // running.
                            offlineCursor = copySelectedRows(thumbsImageAdapter.getCursor(), offlineKeys);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    addToOffline();
                                    if (getActivity() != null)
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog();
                                                // After the worker ends, the grid redraws, the
                                                // loader re-queries so offline state shows, and in
                                                // dual pane the side list refreshes.
                                                thumbsImageAdapter.notifyDataSetChanged();
                                                try {
                                                    if (getActivity() != null) {
                                                        getActivity().getSupportLoaderManager().restartLoader(THUMB_ID, null, ThumbnailContentProviderFragment.this);
                                                        Toast.makeText(getActivity().getApplicationContext(), R.string.FILES_ADDED_TO_OFFLINE, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if (isDualPane)
                                                    onItemSelectedListenerGallery.updateListview("");
                                            }
                                        });

                                }
                            }).start();
                        } else
                            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_OFFLINE));
                    } else
                        Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(con), Toast.LENGTH_SHORT).show();
                    return true;
                }
                case R.id.id_save: {
                    if (thumbsImageAdapter.checkBoxMap.keySet().size() > 0) {
                        // Each missing storage permission is collected once; on Android 6.0 (M)
                        // and later the write permission's rationale flag is read for the
                        // settings-dialog check below.
                        if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (!permissionsNeeded.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            if (!permissionsNeeded.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
                                permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        // Missing permissions lead to a runtime request whose outcome arrives in
                        // onRequestPermissionsResult; with none missing the restore starts at
                        // once.
                        if (permissionsNeeded.size() > 0) {
                            String[] permissionArray = new String[permissionsNeeded.size()];
                            for (int i = 0; i < permissionsNeeded.size(); i++) {
                                permissionArray[i] = permissionsNeeded.get(i);
                            }
                            // A false rationale while permissions are still missing, with a
                            // permission already recorded in neverAskAgainList, opens the settings
                            // dialog built from that list. The request below is
                            // made in both branches, with request code thumbnailFragment (301).
                            if (!showRationale && neverAskAgainList != null && !neverAskAgainList.isEmpty()) {
                                callNeverAskAgainDialog();
                            }
                            if (PermissionUtils.shouldShowRequestPermissionRationale(act, permissionArray)) {
                                requestPermissions(permissionArray, thumbnailFragment);
                            } else {
                                requestPermissions(permissionArray, thumbnailFragment);
                            }
                        } else {
                            callRestore(mode);
                        }
                    } else {
                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
                    }
                    return true;
                }
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving edit mode hides the checkboxes through NON_EDIT_MODE and re-evaluates the
            // bottom bar; checkBoxMap itself is not cleared here.
            oView.setSelected(false);
            oActionMode = null;
            thumbsImageAdapter.setMode(Constants.NON_EDIT_MODE);
            thumbsImageAdapter.notifyDataSetChanged();
            if (Utility.isTabletDevice(getActivity().getApplicationContext()))
                restoring_bottom_layout.setVisibility(View.GONE);
            else {
                // On phones the bar comes back only when the pending download list is non-empty; a
                // null list hides it.
                ArrayList<String> arrayListFiles = Utility.getAllFilesForDownload(getActivity().getApplicationContext());
                if (arrayListFiles != null && arrayListFiles.size() > 0)
                    restoring_bottom_layout.setVisibility(View.VISIBLE);
                else
                    restoring_bottom_layout.setVisibility(View.GONE);
            }
        }
    };
    //endregion Listener For ActionMode

    //region Creating new Instance of Fragment and passing Constructor
    public static ThumbnailContentProviderFragment newInstance(Bundle data) {
        // The Bundle becomes the fragment's arguments, which onCreateView reads: drivepath,
        // category, isfromSharedByme, isDualPane and drivename.
        ThumbnailContentProviderFragment thumbnailFragment = new ThumbnailContentProviderFragment();
        thumbnailFragment.setArguments(data);
        return thumbnailFragment;
    }
    //endregion Creating new Instance of Fragment and passing Constructor

    //region Initialising interface
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This cast sits outside the try, so a host that is not a FragmentActivity fails with the
        // plain ClassCastException rather than the rethrown one.
        oFragActivity = (FragmentActivity) activity;
        try {
            if (activity != null)
                act = (Activity) activity;
            con = activity;
            // Both listener casts must succeed; if either fails, a ClassCastException naming the
            // host is rethrown.
            onItemSelectedListenerGallery = (OnItemSelectedListenerGallery) activity;
            setHideFragment = (SetHideFragmentFromThumb) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Account fields and the encryption password are loaded once the activity exists; a stored
        // encryption password is decrypted with Utility.getDecryptedPvtKey.
        SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        strUsername = settings.getString("username", strUsername);
        strPassword = settings.getString("password", strPassword);
        strServerName = settings.getString("servername", strServerName);
        strEncPass = settings.getString("encpassword", strEncPass);
        if (strEncPass != null && !strEncPass.equalsIgnoreCase(""))
            strEncPass = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPass);
        // A null from decryption becomes "", so later reads of strEncPass never see null.
        if (strEncPass == null || strEncPass.equals(""))
            strEncPass = "";
    }
    //endregion Initialising interface

    //region Create View and Register Class for Receiver
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy; act is already set because onAttach runs
        // before onCreate. Each broadcast with this action refreshes the bottom progress bar.
        LocalBroadcastManager.getInstance(act.getApplicationContext())
                .registerReceiver(downloadReceiver,
                        new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        // Must exist before any activity result arrives, because onActivityResult calls it without
        // a null check.
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * This function shows grid view of thumbnails.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root view.
        oView = inflater.inflate(R.layout.thumbnail_fragment, null);
        strSelectedDrivePath = getArguments().getString("drivepath");
        category = getArguments().getString("category");
        isfromSharedByme = getArguments().getBoolean("isfromSharedByme");
        isDualPane = getArguments().getBoolean("isDualPane");
        strsSelectedDriveName = getArguments().getString("drivename");
        mOfflineService = new OfflineJobIntentService();
        // The adapter starts with a null cursor; rows appear once onLoadFinished swaps in the
        // loader's cursor. This fragment is its click listener.
        thumbsImageAdapter = new ThumbsImageAdapter(con, this, category, null, isfromSharedByme);
        thumbsImageAdapter.setMode(Constants.NON_EDIT_MODE);
        AutoFitRecyclerViewThumbnails recyclerView = (AutoFitRecyclerViewThumbnails) oView.findViewById(R.id.recyclerView);
        // The RecyclerView must already carry a GridLayoutManager from its layout, since it is
        // cast rather than created here; the span lookup lets section headers take a full row.
        gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        gridLayoutManager.setSpanSizeLookup(onSpanSizeLookup);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(thumbsImageAdapter);
        progressBar = (ProgressBar) oView.findViewById(R.id.title_progress_bar);
        loadingText = (TextView) oView.findViewById(R.id.loading_text);
        // Spinner and loading text stay up until onLoadFinished hides them or replaces the text
        // with the "no files" message.
        progressBar.setVisibility(View.VISIBLE);
        loadingText.setText(getResources().getString(R.string.MESG_LOADING));
        loadingText.setVisibility(View.VISIBLE);
        final ImageButton oHideFragmentButton = (ImageButton) oView.findViewById(R.id.id_hide_fragment);
        restoring_bottom_layout = (LinearLayout) oView.findViewById(R.id.bottom_progress_bar);
        // Tapping the progress bar opens the downloads list.
        restoring_bottom_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(oFragActivity.getApplicationContext(), DownloadsListActivity.class));
            }
        });
        restoringCountText = (TextView) oView.findViewById(R.id.progressText);
        ImageView cancelButton = (ImageView) oView.findViewById(R.id.id_download_cancel);
        // The settings dialog is built once here and reused by callNeverAskAgainDialog, which
        // fills in its text and button.
        dialogForOpenSettings = new Dialog(oFragActivity);
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        textForDialogSettings = (TextView) dialogForOpenSettings.findViewById(R.id.textView);
        // The cancel icon in the progress bar opens dialog 22.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(22);
            }
        });
        oHideFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host toggles the pane and returns the new state; true draws the right arrow
                // and false the left one.
                if (setHideFragment.hideFragmentfrom_thumb())
                    oHideFragmentButton.setImageResource(R.drawable.tap_btn_right_arrow);
                else
                    oHideFragmentButton.setImageResource(R.drawable.tap_btn_left_arrow);
            }
        });

        // Initial bar state: always hidden on tablets; on phones shown only if the pending
        // download list has entries.
        if (Utility.isTabletDevice(getActivity().getApplicationContext()))
            restoring_bottom_layout.setVisibility(View.GONE);
        else {
            if (Utility.getAllFilesForDownload(getActivity().getApplicationContext()) != null
                    && Utility.getAllFilesForDownload(getActivity().getApplicationContext()).size() > 0) {
                restoring_bottom_layout.setVisibility(View.VISIBLE);
            } else {
                restoring_bottom_layout.setVisibility(View.GONE);
            }
        }
        // The hide button appears only in dual pane.
        if (isDualPane)
            oHideFragmentButton.setVisibility(View.VISIBLE);
        else
            oHideFragmentButton.setVisibility(View.GONE);
        return oView;

    }
    //endregion Create View and Register Class for Receiver

    //region on resume event of fragments
    @Override
    public void onResume() {
        super.onResume();
        // A loader left under THUMB_ID is destroyed before initLoader, so each resume builds a new
        // loader and onCreateLoader reads the current category again.
        Loader<Long> loader = getActivity().getSupportLoaderManager().getLoader(THUMB_ID);
        if (loader != null)
            getActivity().getSupportLoaderManager().destroyLoader(THUMB_ID);
        getActivity().getSupportLoaderManager().initLoader(THUMB_ID, null, this);
        // Same bar rules as downloadReceiver: shown while downloads are pending, with the text
        // taken from the stored counts.
        if (Utility.getAllFilesForDownload(getActivity().getApplicationContext()).size() > 0) {
            restoring_bottom_layout.setVisibility(View.VISIBLE);
            int totalFilesToDownload = Utility.getTotalFilesCountForDownloadFromPref(oFragActivity.getApplicationContext());
            int downloadedFiles = Utility.getDownloadedFilesCountFromPref(oFragActivity.getApplicationContext());
            // A stored downloaded count of 0 is shown as 1, e.g. 0 done of 5 reads as file 1 of 5;
            // a total of 0 shows the generic restoring text instead.
            if (downloadedFiles == 0)
                downloadedFiles = 1;
            if (totalFilesToDownload == 0) {
                restoringCountText.setText(getResources().getString(R.string.MESG_RESTORING));
            } else
                restoringCountText.setText(getResources().getString(R.string.restoring_file) + downloadedFiles + getResources().getString(R.string.of) + totalFilesToDownload + getResources().getString(R.string.dots));
        } else {
            restoring_bottom_layout.setVisibility(View.GONE);
        }

    }
    //endregion on resume event of fragments

    //region on pause state of fragment
    @Override
    public void onPause() {
        super.onPause();
    }

    //endregion on pause state of fragment

    //region on destroyview event of fragment
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (getActivity() != null) {
                // Destroying the loader with the view means no more load callbacks arrive for
                // views that are gone; onResume creates it again.
                getActivity().getSupportLoaderManager().destroyLoader(THUMB_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion on destroyview event of fragment

    //region on Destroy of fragment
    @Override
    public void onDestroy() {
        try {
            // Pairs with the registration made in onCreate.
            LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(downloadReceiver);
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //endregion on Destroy of fragment

    //region Loader manger callbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        try {
            // Each category selects its own content-provider table, and all of them require
            // hasthumbnail 'Y'. Literals pass through DatabaseUtils.sqlEscapeString, which wraps
            // them in single quotes and doubles inner quotes, e.g. /Bob's becomes '/Bob''s'.
            if (category.equalsIgnoreCase("gallery")) {
                // Gallery and sync rows are limited to the chosen folder and sorted newest capture
                // date first.
                String sortOrderStr = "capturedate DESC";
                String selectStr = "referencefolder=" + DatabaseUtils.sqlEscapeString(strSelectedDrivePath) + " AND hasthumbnail=" + (DatabaseUtils.sqlEscapeString("Y"));
                cursorLoader = new CursorLoader(con, MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE, null, selectStr, null, sortOrderStr);
            } else if (category.equalsIgnoreCase("sync")) {
                String sortOrderStr = "capturedate DESC";
                String selectStr = "referencefolder=" + DatabaseUtils.sqlEscapeString(strSelectedDrivePath) + " AND hasthumbnail=" + (DatabaseUtils.sqlEscapeString("Y"));
                cursorLoader = new CursorLoader(con, MyIDriveOnlineProvider.CONTENT_URI_SYNC_FILE_INFO_TABLE, null, selectStr, null, sortOrderStr);
            } else if (category.equalsIgnoreCase("offline")) {
                // Offline, shortcut and search rows are not limited to a folder and sort by file
                // name ignoring case; search and share lists group by file type first.
                String sortOrderStr = "filename COLLATE NOCASE";
                String selectStr = "hasthumbnail=" + (DatabaseUtils.sqlEscapeString("Y"));
                cursorLoader = new CursorLoader(con, MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, null, selectStr, null, sortOrderStr);
            } else if (category.equalsIgnoreCase("shortcut")) {
                String sortOrderStr = "filename COLLATE NOCASE ASC";
                String selectStr = "hasthumbnail=" + (DatabaseUtils.sqlEscapeString("Y"));
                cursorLoader = new CursorLoader(con, MyIDriveOnlineProvider.CONTENT_URI_FAV_INFO_TABLE, null, selectStr, null, sortOrderStr);
            } else if (category.equalsIgnoreCase("search")) {
                String sortOrderStr = "filetype ,filename COLLATE NOCASE ASC";
                String selectStr = "hasthumbnail=" + (DatabaseUtils.sqlEscapeString("Y"));
                cursorLoader = new CursorLoader(con, MyIDriveOnlineProvider.CONTENT_URI_SEARCH_INFO_TABLE, null, selectStr, null, sortOrderStr);
            } else if (category != null && category.equalsIgnoreCase("sharelist")) {
                String sortOrderStr = "filetype ,filename COLLATE NOCASE ASC";
                // Share-list rows match the folder on the refrencepathshare column instead of
                // referencefolder.
                String selectStr = "refrencepathshare=" + DatabaseUtils.sqlEscapeString(strSelectedDrivePath) + " AND " + ("hasthumbnail=" + (DatabaseUtils.sqlEscapeString("Y")));
                cursorLoader = new CursorLoader(con, MyIDriveOnlineProvider.CONTENT_URI_SHARE_INFO_TABLE, null, selectStr, null, sortOrderStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception or an unmatched category returns whatever cursorLoader already held, which
        // is null before the first successful build.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The new rows reach the adapter before the checks below decide what the loading area
        // shows.
        thumbsImageAdapter.swapCursor(data);
        thumbsImageAdapter.notifyDataSetChanged();
        if (data != null && data.getCount() > 0) {
            loadingText.setText("");
            loadingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else if (multipleDeletCalled) {
            // After a successful delete, an empty result leaves nothing to show: dual pane
            // refreshes the list and removes the pager, single pane finishes the host activity.
            if (data.getCount() == 0) {
                if (isDualPane) {
                    onItemSelectedListenerGallery.updateListview("");
                    // removePager is posted to run after this callback returns rather than inside
                    // the loader's delivery.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            onItemSelectedListenerGallery.removePager();
                        }
                    });
                } else
                    getActivity().finish();
            } else {
                if (isDualPane) {
                    onItemSelectedListenerGallery.updateListview("");
                    loadingText.setText("");
                    loadingText.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        } else {
            // An empty result with no preceding delete just shows the "no files" text.
            loadingText.setText(R.string.no_files);
            loadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor before the loader releases it.
        thumbsImageAdapter.swapCursor(null);
        thumbsImageAdapter.notifyDataSetChanged();
    }
    //endregion Loader manger callbacks

    //region interface method Onitemclick and OnitemLongClick
    @Override
    public void onItemClick(String category, String item, String selectedfilepath, String selectedfilelmd, String selectedfileserverid, int selectedFilePosition, String filesize, String selectedthumbnailfile, int selectedFileRowId, String isfromsync) {
        // Only "1", in any case, marks the tapped row as a sync file; null or any other value
        // gives "0".
        String issyncfile = "0";
        if (isfromsync != null && isfromsync.equalsIgnoreCase("1")) {
            issyncfile = "1";
        }
        // Everything the pager needs to open the tapped thumbnail travels in this Bundle, in
        // either layout.
        Bundle args = new Bundle();
        args.putInt("position", selectedFilePosition);
        args.putString("category", category);
        args.putBoolean("isDualPane", isDualPane);
        args.putString("drivepath", strSelectedDrivePath);
        args.putString("drivename", strsSelectedDriveName);
        args.putString("filename", item);
        args.putString("filepath", selectedfilepath);
        args.putString("filelmd", selectedfilelmd);
        args.putString("deviceserverID", selectedfileserverid);
        args.putInt("selectedFileRowId", selectedFileRowId);
        args.putString("hasThumbnails", selectedthumbnailfile);
        args.putBoolean("isFromThumbnailListing", true);
        args.putBoolean("isfromSharedByme", isfromSharedByme);
        args.putString("isSyncFile", issyncfile);

        if (isDualPane) {
            Fragment newDetailFragment = PagerFragmentNew.newInstance(args);
            FragmentManager myFragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = myFragmentManager.beginTransaction();
            // Dual pane puts the pager in the detail container, adding it the first time and
            // replacing the previous pager afterwards.
            if (myFragmentManager.findFragmentById(R.id.id_detailfragment) == null)
                transaction.add(R.id.id_detailfragment, newDetailFragment);
            else
                transaction.replace(R.id.id_detailfragment, newDetailFragment);
            transaction.commit();
        } else {
            Intent intent = new Intent(act, PagerActivityNew.class);
            intent.putExtra("pagerdata", args);
            // Single pane opens the pager activity; onActivityResult reloads the grid when result
            // code 1001 comes back with isDeleted true.
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void onItemLongClick(int position, String item, String selectedFileThumbnail) {
        // A long press while the action bar is already open is ignored.
        if (oActionMode != null)
            return;
        if (thumbsImageAdapter.getMODE() == Constants.NON_EDIT_MODE) {
            // Start the CAB using the ActionMode.Callback defined above
            getEditMode();
            // This put must follow getEditMode, which clears checkBoxMap; in the other order the
            // first selection would be wiped. Invalidating then redraws the title with the count.
            thumbsImageAdapter.checkBoxMap.put(position, item);
            thumbsImageAdapter.notifyDataSetChanged();
            oActionMode.invalidate();
        }
    }

    /**
     * Refreshes the action-bar title and menu through onPrepareActionMode; outside edit mode it
     * does nothing.
     */
    @Override
    public void invalidatemenu() {
        if (oActionMode != null)
            oActionMode.invalidate();
    }

    /**
     * Re-runs the thumbnail query; once the fragment is detached it does nothing.
     */
    public void refreshThumbs() {
        if (getActivity() != null)
            getActivity().getSupportLoaderManager().restartLoader(THUMB_ID, null, this);
    }
    //endregion  interface method Onitemclick and OnitemLongClick

    //region SelectionDescription For Share
    public SelectionDescription describeSelection() {
        // More than one selected entry makes the description multiple; the item type is always
        // "file".
        SelectionDescription oSelectionDescription = new SelectionDescription();
        if (thumbsImageAdapter.checkBoxMap.size() > 1)
            oSelectionDescription.isMultiple = true;
        else
            oSelectionDescription.isMultiple = false;
        oSelectionDescription.itemType = "file";
        return oSelectionDescription;
    }
    //endregion SelectionDescription For Share

    //region Removing and Showing dialog
    public void removedialog() {
        try {
            // Dismisses whatever dialog fragment is tagged "dialog" in the host's manager; a
            // missing one, or any exception, is ignored.
            DialogFragment prev = (DialogFragment) oFragActivity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception e) {
        }
    }

    void showDialog(int dialogId) {
        FragmentTransaction ft = oFragActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = oFragActivity.getSupportFragmentManager().findFragmentByTag(String.valueOf(dialogId));
        if (prev != null) {
            ft.detach(prev);
        }
        // The id selects what MyDialogfileFragment shows; it is added under the shared tag
        // "dialog" and committed with commitAllowingStateLoss, so it still appears after the host
        // has saved its state, and removedialog and removeDialog find it by that tag.
        DialogFragment newFragment = new MyDialogfileFragment(this, dialogId);
        FragmentTransaction ft1 = oFragActivity.getSupportFragmentManager().beginTransaction();
        ft1.add(newFragment, "dialog");
        ft1.commitAllowingStateLoss();
    }
    //endregion Removing and Showing dialog

    //region Adding file to shortcut
    void addtoShorcut() {
        // Stars each selected row: local tables are marked first, then the paths go to the server
        // in up to two UpdateStarTasks, one for sync files and one for the rest.
        final Set<Integer> keys;
        final ArrayList<String> listSelectedFilePaths = new ArrayList<>();
        final ArrayList<String> listSyncSelectedFilePaths = new ArrayList<>();
        keys = thumbsImageAdapter.checkBoxMap.keySet();
        SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        String[] accountCredentials = new String[7];
        String strIsSync = "0";
        Cursor cursor = thumbsImageAdapter.getCursor();
        String deviceServerId = "";
        // Keys are cursor positions; a position the cursor cannot reach is skipped.
        for (Integer key : keys) {
            if (cursor.moveToPosition(key)) {
                String strSelectedFile = cursor.getString(cursor.getColumnIndex("filename"));
                String strSelectedDrivePath = cursor.getString(cursor.getColumnIndex("referencefolder"));
                ContentValues oContentValues = new ContentValues();
                String strPath;
                oContentValues.put("isshortcut", "1");
                // Folder and name are joined with exactly one slash, e.g. "/Photos" and "a.jpg"
                // give "/Photos/a.jpg", and "/" and "a.jpg" give "/a.jpg".
                if (strSelectedDrivePath.endsWith("/"))
                    strPath = strSelectedDrivePath + strSelectedFile;
                else
                    strPath = strSelectedDrivePath + "/" + strSelectedFile;

                // Where the sync flag comes from depends on the category: shortcut and search rows
                // carry issyncthumb, offline rows carry isfromsync, gallery is always "0" and sync
                // always "1". The server device id is read only for non-sync rows.
                if (category.equalsIgnoreCase("shortcut")) {
                    strIsSync = cursor.getString(cursor.getColumnIndex("issyncthumb"));
                    if (!strIsSync.equals("1"))
                        deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                } else if (category.equalsIgnoreCase("gallery")) {
                    deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                    strIsSync = "0";
                } else if (category.equalsIgnoreCase("sync")) {
                    strIsSync = "1";
                } else if (category.equalsIgnoreCase("search")) {
                    strIsSync = cursor.getString(cursor.getColumnIndex("issyncthumb"));
                    if (!strIsSync.equals("1"))
                        deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                } else if (category.startsWith("offline")) {
                    strIsSync = cursor.getString(cursor.getColumnIndex("isfromsync"));
                    if (!strIsSync.equals("1"))
                        deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                }
                // Credential slots 0 to 2 come from the sync account keys for sync files and the
                // main account keys otherwise; the file, offline and search tables are starred
                // here, before any server call.
                if (strIsSync.equals("1")) {
                    accountCredentials[0] = settings.getString("idrivesync_username", accountCredentials[0]);
                    accountCredentials[1] = settings.getString("idrivesync_password", accountCredentials[1]);
                    accountCredentials[2] = settings.getString("idrive_sync_server_address", accountCredentials[2]);
                    Utility.updatedbForStar("1", strSelectedFile, strSelectedDrivePath, getActivity().getApplicationContext(), "1");
                    OfflineUtility.updateOfflinedbForStar(getActivity().getApplicationContext(), strSelectedFile, strSelectedDrivePath, "1", oContentValues);
                } else {
                    accountCredentials[0] = settings.getString("username", accountCredentials[0]);
                    accountCredentials[1] = settings.getString("password", accountCredentials[1]);
                    accountCredentials[2] = settings.getString("servername", accountCredentials[2]);
                    Utility.updatedbForStar("1", strSelectedFile, strSelectedDrivePath, getActivity().getApplicationContext(), "0");
                    OfflineUtility.updateOfflinedbForStar(getActivity().getApplicationContext(), strSelectedFile, strSelectedDrivePath, "0", oContentValues);
                }
                Utility.updatesearchdbForStar("1", strSelectedFile, strSelectedDrivePath, getActivity().getApplicationContext());
                if (strIsSync.equals("1")) {
                    listSyncSelectedFilePaths.add(strPath);
                } else {
                    listSelectedFilePaths.add(strPath);
                }
            }
        }
        /*Decrypting the stored private key*/
        String strEncpass = settings.getString("encpassword", "");
        // Slot 3 holds the decrypted encryption password, or "" when none is stored; slots 4 to 6
        // are fixed values passed to the task as given.
        if (!strEncpass.equalsIgnoreCase(""))
            strEncpass = (Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncpass));
        accountCredentials[3] = strEncpass;
        accountCredentials[4] = "";
        accountCredentials[5] = "1";
        accountCredentials[6] = "";
        String[] strFilePaths = new String[listSelectedFilePaths.size()];
        String[] strSyncFilePaths = new String[listSyncSelectedFilePaths.size()];
        strFilePaths = listSelectedFilePaths.toArray(strFilePaths);
        strSyncFilePaths = listSyncSelectedFilePaths.toArray(strSyncFilePaths);
        // A task starts only for a non-empty list: "0" with the device id for normal files, "1"
        // with no device id for sync files; both report to updateStarInterface.
        if (strFilePaths.length > 0)
            new UpdateStarTask(updateStarInterface, getActivity().getApplicationContext(), "0", deviceServerId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accountCredentials, strFilePaths);
        if (strSyncFilePaths.length > 0)
            new UpdateStarTask(updateStarInterface, getActivity().getApplicationContext(), "1", "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accountCredentials, strSyncFilePaths);
    }

    UpdateStarInterface updateStarInterface = new UpdateStarInterface() {
        @Override
        public void onSuccess(String Result, String[] sPaths) {
            // A successful server update reloads the grid so the starred state redraws; a failure
            // leaves the grid as it is.
            try {
                if (getActivity() != null)
                    getActivity().getSupportLoaderManager().restartLoader(THUMB_ID, null, ThumbnailContentProviderFragment.this);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onFailure(String Result, String[] sPaths) {
        }
    };
    //endregion Adding file to shortcut

    //region Performing Delete of multiple files
    public void multipleDelete() {
        // Splits the selected rows into sync and normal paths by the same category rules as
        // addtoShorcut, shows dialog 5, then starts one MultipleDeleteTask per non-empty list,
        // both reporting to multipleDeleteInterFace.
        final Set<Integer> keys;
        final ArrayList<String> listSelectedFilePaths = new ArrayList<>();
        final ArrayList<String> listSyncSelectedFilePaths = new ArrayList<>();
        keys = thumbsImageAdapter.checkBoxMap.keySet();
        Cursor cursor = thumbsImageAdapter.getCursor();
        String strIsSync = "0";
        String deviceServerId = "";
        for (Integer key : keys) {
            if (cursor.moveToPosition(key)) {
                String strSelectedFile = cursor.getString(cursor.getColumnIndex("filename"));
                String strSelectedDrivePath = cursor.getString(cursor.getColumnIndex("referencefolder"));
                String strPath;
                if (strSelectedDrivePath.endsWith("/"))
                    strPath = strSelectedDrivePath + strSelectedFile;
                else
                    strPath = strSelectedDrivePath + "/" + strSelectedFile;
                if (category.equalsIgnoreCase("shortcut")) {
                    strIsSync = cursor.getString(cursor.getColumnIndex("issyncthumb"));
                    if (!strIsSync.equals("1"))
                        deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                } else if (category.equalsIgnoreCase("gallery")) {
                    deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                    strIsSync = "0";
                } else if (category.equalsIgnoreCase("sync")) {
                    strIsSync = "1";
                } else if (category.equalsIgnoreCase("search")) {
                    strIsSync = cursor.getString(cursor.getColumnIndex("issyncthumb"));
                    if (!strIsSync.equals("1"))
                        deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                } else if (category.startsWith("offline")) {
                    strIsSync = cursor.getString(cursor.getColumnIndex("isfromsync"));
                    if (!strIsSync.equals("1"))
                        deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                }
                if (strIsSync.equals("1"))
                    listSyncSelectedFilePaths.add(strPath);
                else
                    listSelectedFilePaths.add(strPath);
            }
        }
        String[] strFilePaths = new String[listSelectedFilePaths.size()];
        String[] strSyncFilePaths = new String[listSyncSelectedFilePaths.size()];
        strFilePaths = listSelectedFilePaths.toArray(strFilePaths);
        strSyncFilePaths = listSyncSelectedFilePaths.toArray(strSyncFilePaths);
        // Dialog 5 is up before either task starts; removedialog in the callback takes it down.
        showDialog(5);
        if (strFilePaths.length > 0)
            new MultipleDeleteTask(getActivity().getApplicationContext(), multipleDeleteInterFace, "0", deviceServerId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strFilePaths);
        if (strSyncFilePaths.length > 0)
            new MultipleDeleteTask(getActivity().getApplicationContext(), multipleDeleteInterFace, "1", "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strSyncFilePaths);
    }

    MultipleDeleteInterFace multipleDeleteInterFace = new MultipleDeleteInterFace() {
        @Override
        public void onTaskMultipleDeleteCompleted(String strMultipleDeleteStatus, ArrayList<String> multipleDeleteFilePaths, String deviceServerId, boolean issyncmultipledeltetask) {
            // Runs once for each finished task; the progress dialog goes first, whatever the
            // status.
            removedialog();
            if (strMultipleDeleteStatus.equalsIgnoreCase("SUCCESS")) {
                // Read by onLoadFinished: if the reload now comes back empty, the view closes.
                multipleDeletCalled = true;
                if (category.equals("sync")) {
                    new SendNotificationTask(getActivity().getApplicationContext()).execute("", "1004");
                }
                // Non-offline deletes also start FolderDetailsTask; in the sync category a
                // SendNotificationTask is started as well.
                if (!category.startsWith("offline"))
                    new FolderDetailsTask(con).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                for (String strFilePath : multipleDeleteFilePaths) {
                    // Name and folder are split at the last slash, e.g. "/Photos/a.jpg" gives
                    // "a.jpg" and "/Photos"; "/a.jpg" leaves an empty folder, turned into "/" just
                    // below.
                    String strFileName = strFilePath.substring(strFilePath.lastIndexOf("/") + 1);
                    String strToCheckFdrPath = "/" + strFileName;
                    String strNewFdrPath = strFilePath.substring(0, strFilePath.lastIndexOf(strToCheckFdrPath));
                    if (strNewFdrPath.isEmpty())
                        strNewFdrPath = "/";
                    // The sync flag comes from which task finished, not from the row.
                    String strIsSyncFile = "0";
                    if (issyncmultipledeltetask)
                        strIsSyncFile = "1";
                    // Every local record of the file goes: the search, file listing, favourites
                    // and offline tables.
                    Utility.deleteSearchDataForDelete(con, strNewFdrPath, strFileName);
                    Utility.deleteFileDataForDelete(getActivity().getApplicationContext(), strNewFdrPath, strFileName, strIsSyncFile);
                    Utility.deleteFileDataForFav(strNewFdrPath, strFileName, getActivity().getApplicationContext(), strIsSyncFile);
                    OfflineUtility.deleteFileDataForOffline(getActivity().getApplicationContext(), strNewFdrPath, strFileName, strIsSyncFile);
                    // Normal files also leave the timeline table, matched on the full source path
                    // plus the device id on a dedup server. The uploaded-images entry is removed
                    // using the path from Utility.getFilePathforDedupUsers for dedup users, or the
                    // plain path otherwise.
                    if (!strIsSyncFile.equals("1")) {
                        String strDeleteFilePath = "sourcepath=" + DatabaseUtils.sqlEscapeString(strFilePath);
                        if (Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) {
                            strDeleteFilePath += " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(deviceServerId);
                        }
                        getActivity().getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE, strDeleteFilePath, null);
                        String filePathforDedup = "";
                        if (Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) {
                            filePathforDedup = Utility.getFilePathforDedupUsers(strFilePath);
                        } else
                            filePathforDedup = strFilePath;
                        UtilityWorkManager.deleteFileFromUploadedImagesTable(getActivity().getApplicationContext(), filePathforDedup, strFileName);
                    }
                    // A successful delete sets the matching quota-full flag to "false",
                    // issyncquotafull for sync files and isquotafull otherwise; a missing key
                    // counts as "true" and is written too.
                    SharedPreferences prefForCheckOfSyncQuota = getActivity().getSharedPreferences("IDrivePrefFile", 0);
                    SharedPreferences.Editor editorForMainAccountSync = prefForCheckOfSyncQuota.edit();
                    if (strIsSyncFile.equals("1")) {
                        if (prefForCheckOfSyncQuota.getString("issyncquotafull", "true").equalsIgnoreCase("true")) {
                            editorForMainAccountSync.putString("issyncquotafull", "false");
                        }
                    } else {
                        if (prefForCheckOfSyncQuota.getString("isquotafull", "true").equalsIgnoreCase("true")) {
                            editorForMainAccountSync.putString("isquotafull", "false");
                        }
                    }
                    editorForMainAccountSync.apply();
                    // Hosts that keep a download list drop the deleted path from it; other hosts
                    // are left alone.
                    try {
                        if (FileListActivity.class.isInstance(getActivity())) {
                            ((FileListActivity) getActivity()).removeFileFromDownloadList(strFilePath);
                        }
                        if (SearchListActivity.class.isInstance(getActivity())) {
                            ((SearchListActivity) getActivity()).removeFileFromDownloadList(strFilePath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The reload happens once, after every path is handled; the toast uses the plural
                // text for more than one path.
                if (getActivity() != null)
                    getActivity().getSupportLoaderManager().restartLoader(THUMB_ID, null, ThumbnailContentProviderFragment.this);
                if (multipleDeleteFilePaths.size() > 1)
                    Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT).show();
            } else {
                multipleDeletCalled = false;
                // Failure texts: "" gives a generic error; a bad login, an unconfigured account or
                // a failed authentication wipe local data with Utility.deleteAlldata before the
                // toast; a connection error and an invalid device id get their own messages; any
                // other text is shown as is.
                if (strMultipleDeleteStatus.equals(""))
                    Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
                else if (strMultipleDeleteStatus.toLowerCase().contains("invalid username or password") || strMultipleDeleteStatus.equalsIgnoreCase("INVALID PASSWORD")) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else if (strMultipleDeleteStatus.contains("ACCOUNT NOT YET CONFIGURED")) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(),
                            getActivity().getResources().getString(R.string.accountnotyetconfigured));
                } else if (strMultipleDeleteStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(),
                            getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (strMultipleDeleteStatus
                        .equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                    Utility.showToast(getActivity().getApplicationContext(), getResources()
                            .getString(R.string.server_error_connection_msg));
                } else if (strMultipleDeleteStatus.equalsIgnoreCase("INVALID DEVICE ID"))
                    Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.device_folder_deleted));
                else if (!strMultipleDeleteStatus.equalsIgnoreCase(""))
                    Toast.makeText(act, strMultipleDeleteStatus, Toast.LENGTH_SHORT).show();
            }
        }
    };
    //endregion Performing Delete of multiple files

    //region Getting Edit Mode
    public void getEditMode() {
        // Order matters: edit mode first so the adapter draws checkboxes, then an empty selection,
        // then startActionMode, which runs onCreateActionMode before it returns and its result is
        // stored in oActionMode.
        thumbsImageAdapter.setMode(Constants.EDIT_MODE);
        thumbsImageAdapter.checkBoxMap.clear();
        oActionMode = getActivity().startActionMode(galleryActionModeCallback);
    }

    //endregion Getting Edit Mode

    //region Adding file to offline list
    private void addToOffline() {
        // Runs on a worker thread and reads only the key and row copies taken before the thread
        // started.
        try {
            final Set<Integer> keys;
            keys = offlineKeys;
            HashMap<String, String> fileDetails = new HashMap<>();
            String strSelectedFile = "", strSelectedDrivePath = "";
            Cursor cursor = offlineCursor;
            String strIsSync = "";
            String strISFav = "";
            String deviceServerId = "";
            // Each selected position gets its details from the table matching the category:
            // shortcut rows from the shortcut table with the star flag forced to "1", gallery and
            // sync rows from the file table with their isshortcut column, search rows from the
            // search table.
            for (Integer key : keys) {
                if (cursor.moveToPosition(key)) {
                    strSelectedFile = cursor.getString(cursor.getColumnIndex("filename"));
                    strSelectedDrivePath = cursor.getString(cursor.getColumnIndex("referencefolder"));
                    if (category.equalsIgnoreCase("shortcut")) {
                        strIsSync = cursor.getString(cursor.getColumnIndex("issyncthumb"));
                        if (!strIsSync.equals("1"))
                            deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        fileDetails = Utility.getFileDetailsFromShortcut(strSelectedFile, strSelectedDrivePath, getActivity().getApplicationContext(), strIsSync);
                        strISFav = "1";
                    } else if (category.equalsIgnoreCase("gallery")) {
                        deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        strISFav = cursor.getString(cursor.getColumnIndex("isshortcut"));
                        strIsSync = "0";
                        fileDetails = Utility.getFileDetails(strSelectedFile, strSelectedDrivePath, getActivity().getApplicationContext(), strIsSync);
                    } else if (category.equalsIgnoreCase("sync")) {
                        strISFav = cursor.getString(cursor.getColumnIndex("isshortcut"));
                        strIsSync = "1";
                        fileDetails = Utility.getFileDetails(strSelectedFile, strSelectedDrivePath, getActivity().getApplicationContext(), strIsSync);
                    } else if (category.equalsIgnoreCase("search")) {
                        strIsSync = cursor.getString(cursor.getColumnIndex("issyncthumb"));
                        if (!strIsSync.equals("1"))
                            deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        strISFav = cursor.getString(cursor.getColumnIndex("isshortcut"));
                        fileDetails = Utility.getFileDetailsFromSearch(strSelectedFile, strSelectedDrivePath, getActivity().getApplicationContext());
                    } else if (category.startsWith("offline")) {
                        strIsSync = cursor.getString(cursor.getColumnIndex("isfromsync"));
                        if (!strIsSync.equals("1"))
                            deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                    }
                }
                // When OfflineUtility accepts the entry, a download is queued with
                // OfflineJobIntentService: sync files with the true flag and no device id, other
                // files with false and the row's device id.
                if (oOfflineUtility.addToOffine(getActivity().getApplicationContext(), fileDetails, strISFav, strIsSync)) {
                    if (strIsSync.equals("1"))
                        mOfflineService.addTasksWithpath(getActivity().getApplicationContext(), strSelectedDrivePath, strSelectedFile, true, "");
                    else
                        mOfflineService.addTasksWithpath(getActivity().getApplicationContext(), strSelectedDrivePath, strSelectedFile, false, deviceServerId);
                }
            }
        } catch (Exception e) {
            // Any exception, including one from getActivity() returning null after detach, stops
            // the remaining keys and is only printed.
            e.printStackTrace();
        }
    }
    /**
     * Builds a MatrixCursor with the source's columns and row count, filling only the selected
     * positions and leaving the other rows all-null. For 5 rows and keys {1, 3}, rows 1 and 3 hold
     * values and rows 0, 2 and 4 are empty, so each key still points at its own row.
     */
    private Cursor copySelectedRows(Cursor source, Set<Integer> keys) {
        // No cursor yet gives null; addToOffline then fails in its catch and adds nothing.
        if (source == null)
            return null;
        MatrixCursor copy = new MatrixCursor(source.getColumnNames(), source.getCount());
        for (int i = 0; i < source.getCount(); i++) {
            Object[] row = new Object[source.getColumnCount()];
            // This moves the adapter's cursor. Blob columns are copied as byte arrays and every
            // other type through getString, so numbers come back as text that still reads through
            // getString.
            if (keys.contains(i) && source.moveToPosition(i)) {
                for (int c = 0; c < row.length; c++)
                    row[c] = source.getType(c) == Cursor.FIELD_TYPE_BLOB ? source.getBlob(c) : source.getString(c);
            }
            copy.addRow(row);
        }
        return copy;
    }
    //endregion Adding file to offline list

    //region Performing multiple Restore of files
    public void multipleRestore() {
        // Dialog 18 is shown before the task starts; onDownloadProcessCompleted removes it.
        showDialog(18);
        final Set<Integer> keys;
        keys = thumbsImageAdapter.checkBoxMap.keySet();
        Cursor oCursor = thumbsImageAdapter.getCursor();
        String strDownloadPath = "";
        // The download path is read from the cursor's current row, without moving it:
        // refrencepathshare for share lists and referencefolder otherwise.
        if (category.equalsIgnoreCase("sync")) {
            strDownloadPath = oCursor.getString(oCursor.getColumnIndex("referencefolder"));
        } else if (category.equalsIgnoreCase("sharelist"))
            strDownloadPath = oCursor.getString(oCursor.getColumnIndex("refrencepathshare"));
        else
            strDownloadPath = oCursor.getString(oCursor.getColumnIndex("referencefolder"));
        // Each category passes its own code and the selected positions to DownloadProcessTask;
        // share lists also pass true and isfromSharedByme. A category that matches no branch
        // starts nothing.
        if (category.equalsIgnoreCase("search")) {
            downloadProcesstask = new DownloadProcessTask(getActivity(), this, keys, 1, 3, false, false, strDownloadPath);
            downloadProcesstask.execute();
        } else if (category.equalsIgnoreCase("shortcut")) {
            downloadProcesstask = new DownloadProcessTask(getActivity(), this, keys, 2, 3, false, false, strDownloadPath);
            downloadProcesstask.execute();
        } else if (category.startsWith("offline")) {
            downloadProcesstask = new DownloadProcessTask(getActivity(), this, keys, 4, 3, false, false, strDownloadPath);
            downloadProcesstask.execute();
        } else if (category.startsWith("sharelist")) {
            downloadProcesstask = new DownloadProcessTask(getActivity(), this, keys, 5, 3, true, isfromSharedByme, strDownloadPath);
            downloadProcesstask.execute();
        } else if (category.equalsIgnoreCase("gallery")) {
            downloadProcesstask = new DownloadProcessTask(getActivity(), this, keys, 3, 3, false, false, strDownloadPath);
            downloadProcesstask.execute();
        } else if (category.equalsIgnoreCase("sync")) {
            downloadProcesstask = new DownloadProcessTask(getActivity(), this, keys, 6, 3, false, false, strDownloadPath);
            downloadProcesstask.execute();
        }
    }
    //endregion Performing multiple Restore of files

    //region SD card dilaog visibility
    private void showSDCardDialog() {
        // A share list not shared by the user goes through dialog 32 first; one shared by the
        // user, and every other category, restores at once.
        if (category.startsWith("sharelist")) {
            if (isfromSharedByme)
                multipleRestore();
            else
                showDialog(32);
        } else
            multipleRestore();
    }
    //endregion SD card dilaog visibility

    //region Prompting SD Card Dilaog
    private void promptSDCardDilog() {
        // The old "dialog" fragment is detached in the same transaction that show() commits, and
        // dialog 30 takes over the tag.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        DialogFragment newFragment = new MyDialogfileFragment(getActivity(), this, 30);
        newFragment.show(ft, "dialog");
    }
    //endregion Prompting SD Card Dilaog

    //region Showing share dialog
    private void showShareDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        // Dialog 10, shown under the shared "dialog" tag.
        DialogFragment newFragment = new MyDialogfileFragment(this, getActivity(), 10);
        newFragment.show(ft, "dialog");
    }

    @Override
    public void copyPublicLink() {
        // Each share-menu callback records its share type before any work starts;
        // onShareTaskCompleted routes the result by it.
        shareType = ShareType.COPY_PUBLIC_LINK;
        launchShareTask("", "");
    }

    @Override
    public void emailLink() {
        shareType = ShareType.NORMAL_SHARE;
        // The mail share starts no task here; it opens the export dialog with canView "NO" and an
        // empty password.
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
        // A tweet needs a stored token; authenticateWithTwitter starts the share task directly
        // when one is present.
        shareType = ShareType.TWEET;
        authenticateWithTwitter();
    }
    //endregion Showing share dialog

    //region Selecting Allfiles from list
    public void selectAllThumb(ActionMode mode) {
        // Adapter positions include section headers; each non-header position is mapped to its
        // cursor position, so checkBoxMap stays keyed by cursor row. With headers at 0 and 4 among
        // seven items, positions 1, 2, 3, 5 and 6 are mapped.
        int itemCount = thumbsImageAdapter.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            if (!thumbsImageAdapter.isHeaderPosition(i)) {
                int cursorPos = thumbsImageAdapter.getCursorPositionForPosition(i);
                thumbsImageAdapter.checkBoxMap.put(cursorPos, "");
            }
        }
        thumbsImageAdapter.notifyDataSetChanged();
        // Invalidating refreshes the count in the title.
        if (mode != null)
            mode.invalidate();
    }
    //endregion Selecting Allfiles from list

    //region deselect all file from list
    public void deSelectAll(ActionMode mode) {
        thumbsImageAdapter.checkBoxMap.clear();
        thumbsImageAdapter.notifyDataSetChanged();
        if (mode != null)
            mode.invalidate();
    }
    //endregion deselect all file from list

    //region start share process
    void sendDataForShare(ActionMode mode) {
        // Fills the shared share list in ArrayListContainer with one ShareInfo per selected row,
        // then opens ShareAddCollaboratorsActivity with request code 331.
        if (thumbsImageAdapter.checkBoxMap.size() > 0) {
            Set<Integer> keys = thumbsImageAdapter.checkBoxMap.keySet();
            Cursor cursor = thumbsImageAdapter.getCursor();
            String strSelectedFile = "", strSelectedDrivePath = "";
            // The shared list is reset before it is filled, so entries from an earlier share are
            // not carried over.
            ArrayListContainer.setFilesForShare(null);
            String version = "", deviceServerId = "";
            String filePath = "";
            String isFromSync = "0";
            for (Integer key : keys) {
                if (cursor.moveToPosition(key)) {
                    strSelectedFile = cursor.getString(cursor.getColumnIndex("filename"));
                    strSelectedDrivePath = cursor.getString(cursor.getColumnIndex("referencefolder"));
                    if (strSelectedDrivePath.endsWith("/"))
                        filePath = strSelectedDrivePath + strSelectedFile;
                    else
                        filePath = strSelectedDrivePath + "/" + strSelectedFile;
                    // Same category rules as the other actions decide the sync flag and device id;
                    // the version column is read in every case.
                    if (category.equalsIgnoreCase("shortcut")) {
                        isFromSync = cursor.getString(cursor.getColumnIndex("issyncthumb"));
                        if (!isFromSync.equals("1")) {
                            version = cursor.getString(cursor.getColumnIndex("version"));
                            deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        } else
                            version = cursor.getString(cursor.getColumnIndex("version"));

                    } else if (category.equalsIgnoreCase("gallery")) {
                        version = cursor.getString(cursor.getColumnIndex("version"));
                        deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        isFromSync = "0";
                    } else if (category.equalsIgnoreCase("sync")) {
                        version = cursor.getString(cursor.getColumnIndex("version"));
                        isFromSync = "1";
                    } else if (category.equalsIgnoreCase("search")) {
                        isFromSync = cursor.getString(cursor.getColumnIndex("issyncthumb"));
                        if (!isFromSync.equals("1")) {
                            version = cursor.getString(cursor.getColumnIndex("version"));
                            deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        } else
                            version = cursor.getString(cursor.getColumnIndex("version"));
                    } else if (category.startsWith("offline")) {
                        isFromSync = cursor.getString(cursor.getColumnIndex("isfromsync"));
                        if (!isFromSync.equals("1")) {
                            version = cursor.getString(cursor.getColumnIndex("version"));
                            deviceServerId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        } else
                            version = cursor.getString(cursor.getColumnIndex("version"));
                    }
                }
                ArrayList<ShareInfo> fileInfoArrayList = ArrayListContainer.getFilesForShare();
                ShareInfo oShareInfo;
                oShareInfo = new ShareInfo(filePath, "file", strSelectedFile, "Y", version, isFromSync, deviceServerId);
                fileInfoArrayList.add(oShareInfo);
            }
            Intent intent = new Intent(getActivity().getApplicationContext(), ShareAddCollaboratorsActivity.class);
            if (isFromSync.equals("1"))
                intent.putExtra("isFromSync", true);
            else
                intent.putExtra("isFromSync", false);
            // The outcome comes back to onActivityResult, which handles it when the result code is
            // 331.
            startActivityForResult(intent, 331);
            mode.finish();
        } else
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
    }
    //endregion start share process

    //region ShareCall back
    public void shareCallBack() {
        // Waits ShareTask.DELAY milliseconds before shareHandler starts the share.
        shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
    }

    /**
     * A Handler built without a looper uses the looper of the thread that creates the fragment;
     * each message shows dialog 11 and starts a ShareTask with an empty view setting and password.
     */
    Handler shareHandler = new Handler() {
        public void handleMessage(Message msg) {
            showDialog(11);
            shareTask = (ShareTask) new ShareTask(oFragActivity, ThumbnailContentProviderFragment.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
        }
    };
    //endregion ShareCall back

    //region Showing export dialog
    void showExportDialog(Bundle bundle) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        ExportDialogFragment newFragment = new ExportDialogFragment();
        newFragment.setArguments(bundle);
        // Request code 4000 with this fragment as the target; the chosen app comes back through
        // doSomethingWithReceivedIntent.
        newFragment.setTargetFragment(this, 4000);
        newFragment.show(ft, "dialog");
    }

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
    public void doSomethingWithReceivedIntent(Intent result) {
        removeExportDialog();
        // Kept for a NORMAL_SHARE success, which opens the mail app from this intent's component.
        imageReturnedIntent = result;
        Bundle bExtra = result.getExtras();
        String canView = "", name;
        name = bExtra.getString("name");
        // A target whose name contains "facebook" switches the share type to a wall post.
        if (name.contains("facebook")) {
            shareType = ShareType.POST_ON_WALL;
        }
        canView = bExtra.getString("sharecanview");
        String password = bExtra.getString("sharepassword");
        launchShareTask(canView, password);
    }

    private void launchShareTask(String canView, String password) {
        // Dialog 11 stays up while the task runs; onShareTaskCompleted removes it.
        showDialog(11);
        shareTask = (ShareTask) new ShareTask(getActivity(), this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, canView, password);
    }
    //endregion Showing export dialog

    //region Callback For Share Task
    @Override
    public void onShareTaskCompleted(String[] selectedItems) {
        removeDialog();
        // A null result ends quietly, with no message.
        String response = shareTask.getResult();
        if (response == null)
            return;
        if (response.equalsIgnoreCase("SUCCESS")) {
            String link = shareTask.getShareLink();
            String filePath = shareTask.getPath();
            String selItemType = shareTask.getFileType();
            String isfromsyncfiles = shareTask.get_isSyncFile();
            String deviceServerId = shareTask.getDeviceServerId();
            // On success the share type picks the follow-up; the item name is the part after the
            // last slash, e.g. "/Photos/a.jpg" gives "a.jpg".
            if (shareType == ShareType.POST_ON_WALL) {
                showFBPostDialog(selItemType, filePath.substring(filePath.lastIndexOf("/") + 1), link, isfromsyncfiles, deviceServerId);
            } else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
                showFacebookFriendList(filePath, selItemType, filePath.substring(filePath.lastIndexOf("/") + 1), link, isfromsyncfiles);
            } else if (shareType == ShareType.COPY_PUBLIC_LINK) {
                ClipboardInterface.copyLink(getActivity().getApplicationContext(), link);
            } else if (shareType == ShareType.TWEET) {
                showTwitterPostDialog(link);
            } else if (shareType == ShareType.NORMAL_SHARE) {
                EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), getActivity(), selectedItems);
            }
        } else if (response.toLowerCase().contains("invalid username or password") || response.equalsIgnoreCase("INVALID PASSWORD")) {
            // Credential errors wipe local data with Utility.deleteAlldata before the toast;
            // maintenance gets a long toast; any other non-empty text is shown as is.
            Utility.deleteAlldata(getActivity());
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (response.contains("ACCOUNT NOT YET CONFIGURED")) {
            Utility.deleteAlldata(getActivity());
            Utility.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity());
            Utility.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        else if (response.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (!response.equalsIgnoreCase(""))
            Utility.showToast(getActivity().getApplicationContext(), response);
    }
    //endregion Callback For Share Task

    //region Dialog for FB Post
    void showFBPostDialog(String selectedItemType, String itemName, String lnk, String issyncfiles, String deviceserverid) {
        // A new ShareDialog is made for each post and registered with callbackManager; it is shown
        // only when the SDK reports that link content can be shown, and otherwise nothing happens.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
        try {
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(lnk))
                        .build();
                shareDialog.show(linkContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion Dialog for FB Post

    //region Dialogfor Twitter Post
    void showTwitterPostDialog(String lnk) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        // Same tag pattern: the previous "dialog" fragment is detached and the Twitter post dialog
        // takes the tag.
        DialogFragment newFragment = new TwitterPostDialog(getActivity(), lnk, this);
        newFragment.show(ft, "dialog");
    }
    //endregion Dialogfor Twitter Post

    //region Calling Facebook Friend activity
    void showFacebookFriendList(String filePath, String selectedItemType, String itemName, String lnk, String issyncfiles) {
        // Friend sharing hands the file's path, type, name, link and sync flag to
        // FbFriendShareActivity as extras.
        Intent oIntent = new Intent(getActivity(), FbFriendShareActivity.class);
        Bundle fileArgs = new Bundle();
        fileArgs.putString("filepath", filePath);
        fileArgs.putString("filetype", selectedItemType);
        fileArgs.putString("fileName", itemName);
        fileArgs.putString("fileLink", lnk);
        fileArgs.putString("isSyncFile", issyncfiles);
        oIntent.putExtras(fileArgs);
        startActivity(oIntent);
    }

    //endregion Calling Facebook Friend activity

    //region Authenticate Twitter
    void authenticateWithTwitter() {
        SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        // A stored "user_token" skips authentication. Otherwise the host, which must implement
        // TargetFragmentInterface, is told which fragment class to call back, dialog 13 is shown
        // and TwitterAuthenticateTask runs.
        if (settings.contains("user_token")) {
            launchShareTask("", "");
        } else {
            ((TargetFragmentInterface) getActivity()).setFragmentToCall(getClass().getName());
            showDialog(13);
            task = (TwitterAuthenticateTask) new TwitterAuthenticateTask(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void openTwitterWebview(String AuthUrl) {
        // The progress dialog gives way to a web view on the authorization URL.
        removeDialog();
        Bundle twtlnk = new Bundle();
        twtlnk.putString("url", AuthUrl);
        showTwitterAuthenticatonDialog(twtlnk);
    }

    void showTwitterAuthenticatonDialog(Bundle bundle) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        DialogFragment newFragment = new TwitterWebviewFragment(getActivity(), this, bundle.getString("url"));
        newFragment.show(ft, "dialog");

    }

    @Override
    public void tweet(String toTweet) {
        this.toTweet = toTweet;
        // Each space followed by a newline becomes a single space, e.g. "Look \nhere" becomes
        // "Look here"; text that is blank after trimming is not sent.
        toTweet = toTweet.replace(" \n", " ");
        this.toTweet = toTweet;
        if (toTweet.trim().length() > 0) {
            removeDialog();
            showDialog(13);
            tweetTask = (TweetTask) new TweetTask(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.toTweet);
        }

    }

    @Override
    public void onTweetTaskCompleted() {
        removeDialog();
        // A null status ends quietly. SUCCESS shows a toast, "Authenticate" starts authentication
        // again, "retweet" names the tweet text in a long toast, and anything else is shown as is
        // when online or replaced by the no-connection message.
        String status = tweetTask.getResult();
        if (status == null)
            return;
        if (status.equalsIgnoreCase("SUCCESS")) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_TWEET));
        } else if (status.equalsIgnoreCase("Authenticate")) {
            authenticateWithTwitter();
        } else if (status.equalsIgnoreCase("retweet")) {
            Utility.showLongToast(getActivity(), con.getResources().getString(R.string.THE_TWEET) + toTweet
                    + con.getResources().getString(R.string.CAN_NOT_SENT));
        } else if (Utility.isOnline(getActivity())) {
            Utility.showToast(getActivity().getApplicationContext(), status);
        } else {
            Utility.showToast(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(con));
        }

    }

    @Override
    public void onTwitterAuthenticationFinished(Integer result) {
        removeDialog();
        if (result != null) {
            // Only AUTH_SUCCESS goes on to the share; null or any other value just closes the
            // dialog.
            if (result == TwitterAuthenticateTask.AUTH_SUCCESS)
                shareCallBack();
        }
    }

    /**
     * Same as removedialog but through the fragment's own manager.
     */
    public void removeDialog() {
        try {
            DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception e) {
        }
    }

    //endregion Authenticate Twitter

    //region open share dialog configuration
    @Override
    public void onShareSettingDilaogClosed(String canView, String password) {
        Bundle bundle = new Bundle();
        // Keys read by ExportDialogFragment: a text MIME type, the mail and share flags, and the
        // chosen view setting and password.
        bundle.putString("mimetype", "text/*");
        bundle.putString("mail", "yes");
        bundle.putString("share", "yes");
        bundle.putString("sharecanview", canView);
        bundle.putString("sharepassword", password);
        showExportDialog(bundle);
    }
    //endregion open share dialog configuration

    //region Callback for downloading tasks
    @Override
    public void onDownloadProcessStarted() {

    }

    @Override
    public void onDownloadProcessCompleted(String currentTaskCategory) {
        try {
            removedialog();
            // Any finished download removes the progress dialog; only SUCCESS also refreshes the
            // dual-pane list.
            if (currentTaskCategory.equalsIgnoreCase("SUCCESS")) {
                if (isDualPane)
                    onItemSelectedListenerGallery.updateListview("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion Callback for downloading tasks

    //region Showing dialog for cancelling all download files
    public void restoreCancelDialog() {
        // Clearing the download list is left to ThumbnailContentProviderActivity; any other host
        // is left alone.
        if (act instanceof ThumbnailContentProviderActivity) {
            ((ThumbnailContentProviderActivity) act).removeAllFileFromDownloadList();
        }
    }
    //endregion Showing dialog for cancelling all download files

    //region SD card Dialog InterFace
    @Override
    public void path_InternalMemory() {
        String strExternalMemoryAvailable = "";
        // The internal choice stores a fixed download folder under primary external storage, marks
        // it "int", then continues into the restore.
        File sdCard = Environment.getExternalStorageDirectory();
        strExternalMemoryAvailable = sdCard.getAbsolutePath();
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0).edit();
        editor.putString("downloadpath", strExternalMemoryAvailable + "/Idrive_download");
        editor.putString("intextmemory", "int");
        editor.apply();
        showSDCardDialog();
    }

    @Override
    public void path_ExternalMemory() {
        String strExternalMemoryAvailable = "";
        try {
            Environment2.updateDevices();
            if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                strExternalMemoryAvailable = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
        } catch (NoSecondaryStorageException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0).edit();
        // With secondary storage the choice is saved with apply and marked "ext"; without it the
        // primary path and "int" are saved with commit, which writes synchronously.
        if (!strExternalMemoryAvailable.equals("")) {
            editor.putString("downloadpath", strExternalMemoryAvailable + "/Idrive_download");
            editor.putString("intextmemory", "ext");
            editor.apply();
        } else {
            strExternalMemoryAvailable = Environment.getExternalStorageDirectory().getAbsolutePath();
            editor.putString("downloadpath", strExternalMemoryAvailable + "/Idrive_download");
            editor.putString("intextmemory", "int");
            editor.commit();
        }
        showSDCardDialog();
    }
    //endregion SD card Dialog InterFace

    //region On Activity Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first so the Facebook share dialog gets its result whatever code arrives.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // The branches compare the result code, not the request code, with 1001 and 331, so the
        // launched activities must set those values for the handling below to run.
        if (resultCode == 1001) {
            if (data.getBooleanExtra("isDeleted", false)) {
                if (getActivity() != null)
                    getActivity().getSupportLoaderManager().restartLoader(THUMB_ID, null, ThumbnailContentProviderFragment.this);
            }
        } else if (resultCode == 331) {
            if (data == null) {
                return;
            }
            String response = data.getStringExtra("Result");
            // A missing "Result" extra shows a generic error and stops.
            if (response == null) {
                Utility.showToast(con,
                        con.getResources().getString(R.string.ERROR_EXCEPTION));
                return;
            }
            if (response != null && response.equalsIgnoreCase("SUCCESS")) {
                showCollaboratorShareSuccessDialog();
            } else if (response != null && response.toLowerCase().indexOf("invalid username or password") != -1 || response.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.deleteAlldata(con);
                Utility.showToast(con, getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (response != null && response.indexOf("INVALID SERVER ADDRESS") != -1) {
                Utility.showToast(con, getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
            } else if (response != null && response.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(con);
                Utility.showToast(con,
                        getActivity().getResources().getString(R.string.accountnotyetconfigured));
            } else if (response != null && response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(con);
                Utility.showToast(con,
                        getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
                Utility.showLongToast(con, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            else if (response.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                Utility.showToast(con, getResources().getString(R.string.server_error_connection_msg));
            } else if (response != null && !response.equalsIgnoreCase("")) {
                Utility.showToast(con, response);
            }
        }
    }
    //endregion On Activity Result

    //region Download Broadcast Receiver
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Same bar rules as onResume; when nothing is pending, the stored counts are reset
                // to 0 and 0. A broadcast that arrives before the views exist throws, and the
                // exception is printed.
                if (Utility.isTabletDevice(oFragActivity.getApplicationContext())) {
                    restoring_bottom_layout.setVisibility(View.GONE);
                } else {
                    if (Utility.getTotalFilesCountForDownloadFromPref(context) > 0) {
                        restoring_bottom_layout.setVisibility(View.VISIBLE);
                        int totalCountOfFiles = Utility.getTotalFilesCountForDownloadFromPref(context);
                        int downloadedCountOfFiles = Utility.getDownloadedFilesCountFromPref(context);
                        // A downloaded count of 0 is shown as 1, so the text never reads file 0 of
                        // a total.
                        downloadedCountOfFiles = (downloadedCountOfFiles == 0) ? 1 : downloadedCountOfFiles;
                        if (totalCountOfFiles == 0)
                            restoringCountText.setText(getResources().getString(R.string.MESG_RESTORING));
                        else
                            restoringCountText.setText(getResources().getString(R.string.restoring_file) + downloadedCountOfFiles + getResources().getString(R.string.of) + totalCountOfFiles + getResources().getString(R.string.dots));
                    } else {
                        restoring_bottom_layout.setVisibility(View.GONE);
                        Utility.updateFilesDownloadCountInPref(context, 0, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //endregion Downloading Broadcast Receiver

    //region Call when Restore button called
    public void callRestore(final ActionMode mode) {
        // Restore needs a connection and at least one selection; otherwise only a toast appears.
        if (Utility.isOnline(getActivity().getApplicationContext())) {
            if (thumbsImageAdapter.checkBoxMap.keySet().size() > 0) {
                SharedPreferences settings = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0);
                // The download path is stored per user; null means no location has been chosen
                // yet.
                String strDownloadPath = settings.getString("downloadpath", null);
                if (strDownloadPath == null) {
                    String strExternalMemoryAvailable = "";
                    try {
                        Environment2.updateDevices();
                        if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                            strExternalMemoryAvailable = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                    } catch (NoSecondaryStorageException e) {
                        e.printStackTrace();
                    }
                    // With secondary storage mounted, Android 4.4 (KitKat) and later restore
                    // directly, while older versions first show dialog 30 through
                    // promptSDCardDilog; with no secondary storage the restore starts directly.
                    if (!strExternalMemoryAvailable.equals("")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            showSDCardDialog();
                        else
                            promptSDCardDilog();
                    } else {
                        showSDCardDialog();
                    }
                } else {
                    String strExternalMemoryAvailable = "";
                    try {
                        Environment2.updateDevices();
                        if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                            strExternalMemoryAvailable = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                    } catch (NoSecondaryStorageException e) {
                        e.printStackTrace();
                    }
                    // A stored path is cleared whenever no secondary storage is mounted now, so
                    // the next restore takes the unchosen branch above.
                    if (strExternalMemoryAvailable.equals("")) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("downloadpath", null);
                        editor.apply();
                    }
                    showSDCardDialog();
                }
                // The mode is finished after the restore starts; on the permission path it is the
                // one saved in actionMode.
                mode.finish();
            } else {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
            }
        } else
            Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(con), Toast.LENGTH_SHORT).show();
    }
    //endregion Call when Restore button called

    //RequestPermission Result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // granted starts as both storage permissions; each permission in this request is removed,
        // then added back only if granted, so permissions not requested stay counted. E.g. a
        // request for write alone that is denied leaves granted as {read}.
        ArrayList<String> granted = new ArrayList<>();
        for (int i = 0; i < storagePermissions.length; i++) {
            granted.add(storagePermissions[i]);
        }

        ArrayList<String> deniedPermission = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            deniedPermission.add(permissions[i]);
        }
        granted.removeAll(deniedPermission);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                granted.add(permissions[i]);
            }
        }
        // A storage permission with no rationale and not in granted is added to neverAskAgainList;
        // repeated results can add the same permission again.
        for (int i = 0; i < storagePermissions.length; i++) {
            String perm = storagePermissions[i];
            showRationale = shouldShowRequestPermissionRationale(perm);
            if (!showRationale && !granted.contains(perm)) {
                neverAskAgainList.add(storagePermissions[i]);
            }
        }
        // Only when at least one result came back and none was denied is the list reset and the
        // restore continued with the saved mode.
        if (grantResults.length > 0 && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
            neverAskAgainList = null;
            callRestore(actionMode);
        }
    }

    private void callNeverAskAgainDialog() {
        ArrayList<String> pref = new ArrayList<>();
        if (neverAskAgainList != null) {
            for (int i = 0; i < neverAskAgainList.size(); i++) {
                // Both storage permissions fold into one "Storage" label, and the list's brackets
                // are stripped, e.g. "[Storage]" becomes "Storage".
                if ((neverAskAgainList.get(i).equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        neverAskAgainList.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        && !pref.contains("Storage")) {
                    pref.add("Storage");
                }
            }
            String PermissionStatement = pref.toString().replace("[", "").replace("]", "");
            textForDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + PermissionStatement);
            Button openSetting = (Button) dialogForOpenSettings.findViewById(R.id.button);
            openSetting.setText(R.string.open_settings);
            // The button closes the dialog and opens this app's system settings page.
            openSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogForOpenSettings.dismiss();
                    Utility.startInstalledAppDetailsActivity(act);
                }
            });
            // A touch outside does not close the dialog; only the button does.
            dialogForOpenSettings.setCanceledOnTouchOutside(false);
            dialogForOpenSettings.show();
        }
    }

    private void showCollaboratorShareSuccessDialog() {
        Dialog alertforrestoresucess = new Dialog(getActivity());
        View cusinflatedialog = getLayoutInflater().inflate(R.layout.collaborator_share_success_dialog, null);
        alertforrestoresucess.setCancelable(true);
        alertforrestoresucess.setCanceledOnTouchOutside(true);
        // No title and a transparent window background, so only the custom layout shows; back or
        // an outside touch closes it.
        alertforrestoresucess.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertforrestoresucess.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertforrestoresucess.setContentView(cusinflatedialog);
        alertforrestoresucess.show();
    }

    GridLayoutManager.SpanSizeLookup onSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        // View type 0 marks a section header, which spans the whole row, e.g. 3 columns on a
        // 3-column grid; every other item takes 1 column.
        @Override
        public int getSpanSize(int position) {
            // Section headers span the full row
            return (thumbsImageAdapter.getItemViewType(position) == 0) ? gridLayoutManager.getSpanCount() : 1;
        }
    };

}
