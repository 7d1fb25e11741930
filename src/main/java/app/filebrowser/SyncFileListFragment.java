package app.filebrowser;

import account.ShareEmailTask;
import app.adapters.FileListAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;
import app.cursor.FileListLoader;
import java.util.HashMap;
import app.offline.OfflineStore;
import permission2.PermissionType;
import app.permissions.PermissionGroups;
import listeners.ShareListener;
import com.facebook.share.widget.ShareDialog;
import com.facebook.share.Sharer;
import app.twitter.TweetTask;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import app.util.CopyPasteTask;
import app.util.DeleteFilesTask;
import app.util.FileInfoStore;
import app.util.GetTokenTask;
import app.util.HttpDiskCache;
import app.util.MoveRequestTask;
import app.util.Refreshable;
import app.util.RenameTask;
import app.util.ResponseListener;
import app.util.RestoreFilesTask;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.StateCallback;
import app.util.UpdateListener;
import app.util.UrlListener;

import util.AppPrefs;
import util.AppUtils;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;
import com.facebook.FacebookException;
import com.dordero.android.idriveonline.R;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.view.Window;
import android.webkit.MimeTypeMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.util.IDriveApplication;
import java.util.ArrayList;
import java.util.List;
import app.permission.PermissionUtils;
import app.util.AppLogger;
import app.util.FileItem;
import app.util.FileListCache;
import app.util.HttpUtils;
import app.util.Md5Util;
import app.util.UploadColumns;
import app.util.UploadRecordStore;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.loader.content.Loader;
import java.util.Iterator;
import java.util.Set;
import android.os.BaseBundle;
import android.view.KeyEvent;
import java.util.Hashtable;
import listeners.ActivityCallback;
import websocket2.WebSocketManager;
import app.util.BackgroundTask;
import app.util.PushNotifier;
import android.view.inputmethod.InputMethodManager;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.FileDialogFragment;
import com.dordero.android.idriveonline.util.ClearableEditText;
import app.util.FileEntry;
import app.util.SelectionInfo;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import com.facebook.FacebookSdk;
import com.dordero.android.idriveonline.ShareMethod;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import app.util.ImageCache;
import org.apache.commons.lang3.ArrayUtils;
import app.util.SyncFileInfoDao;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import androidx.annotation.NonNull;
import android.net.Uri;
import java.net.URLEncoder;

/**
 * Implements many callback interfaces so the loader, background tasks, the share sheet and the
 * auth dialog all report back to this one object; most callbacks dismiss the dialog that started
 * the work, then branch on a status string that is compared case-insensitively, often with
 * contains for account errors.
 */
public class SyncFileListFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>,
		ShareResultCallback,
		StateCallback,
		Refreshable,
		ShareListener,
		ShareTargetFragment.TargetListener,
		TwitterAuthTask.AuthUrlListener,
		TweetTask.TweetFinishedListener,
		TwitterAuthDialog.TwitterLoginListener,
		UpdateListener,
		UrlListener,
		BackupListFragment.ItemsListener,
		GetTokenTask.ResultListener
{

	/**
	 * Callbacks the host activity must provide; onAttach casts the activity to this type and
	 * throws ClassCastException when it does not implement it, so a host without it fails at
	 * attach time.
	 */
	public interface ActionListener {
		/**
		 * Called after a successful rename on a tablet layout with folderId, "sync" and the new
		 * name; on other layouts onItemRemoved is called instead.
		 */
		void onItemChosen(int index, String path, String name);

		/**
		 * Called with 0 and "sync" after a delete when the adapter's item count differs from the
		 * number of deleted paths, and with folderId after a rename on a non-tablet layout.
		 */
		void onItemRemoved(int index, String path);

		/**
		 * Called after a delete when the adapter's item count equals the number of deleted paths.
		 */
		void hideProgress();

		/**
		 * Called when a file row is tapped in browse mode; toggleItemSelection passes the index
		 * found in the FileListCache offline list, which is -1 when there is no match, then the
		 * name, the full path, the modified date and the folder, in that order.
		 */
		void onItemsAction(int count, String path, String name, String errorMessage, String jobResponseError);

		/**
		 * Called with 0 and "sync" after a copy or move in which at least one item succeeded.
		 */
		void openFolder(int index, String path);
	}

	private static Boolean pendingRefresh = Boolean.FALSE;
	CheckBox checkBox;
	private TextView statusText;
	private FileListAdapter fileListAdapter;
	ActionListener actionListener;
	Context context;
	ShareMethod shareMethod;
	ShareLinkTask shareLinkTask;
	Intent intent;
	TwitterAuthTask twitterAuthTask;
	private boolean hasSecondaryLogin;
	HashMap<String, String> requestParams;
	private TweetTask tweetTask;
	private String shareText;
	private boolean isSecondaryLogin;
	private ActionBar actionBar;
	public SwipeRefreshLayout swipeRefreshLayout;
	OfflineJobIntentService offlineService;
	GetTokenTask getTokenTask;
	FileListAdapter syncFileAdapter;
	private Cursor cursor = null;
	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;
	private FragmentActivity activity = null;
	private View rootView = null;
	public RecyclerView recyclerView = null;
	public TextView emptyText = null;
	public ImageView emptyImage = null;
	public ShareEmailTask shareEmailTask = null;
	private HttpDiskCache diskCache = null;
	/**
	 * Folder the list shows; "/" is the root. openFolder drops a trailing slash except at the
	 * root, handleBack adds one while climbing, and onCreateLoader filters rows whose
	 * referencefolder equals this value.
	 */
	public String currentPath = "";
	public String parentPath = "";
	public String folderName = "";
	boolean isLoading = false;
	boolean isLoaded = false;
	public TextView titleText = null;
	public TextView subtitleText = null;
	boolean isRefreshing = false;
	boolean showProgress = true;
	public ProgressBar progressBar = null;
	private String searchQuery = null;
	private TextView pathText = null;
	public FileListLoader fileListLoader = null;
	/**
	 * Set in onCreateView to the device model, an underscore and the device identifier.
	 */
	private String deviceId = "";
	private String deviceName = "";
	/**
	 * Folder the fragment was opened on; onLoadFinished shows the backup-in-progress text for an
	 * empty photos or videos folder only when the current path equals it.
	 */
	private String backupFolder = "";
	private String cloudRoot = "";
	private String destinationRoot = "";
	private String accountName = "";
	public String selectedPath = "";
	public boolean inMyDeviceBackup = false;
	public boolean isMultiSelect = false;
	private String fileName = "";
	public ActionMode actionMode = null;
	private RenameTask renameTask = null;
	private boolean isPaused = false;
	private MoveRequestTask moveRequestTask = null;
	private CopyPasteTask copyPasteTask = null;
	private DeleteFilesTask deleteFilesTask = null;
	/**
	 * Set by the select-all button before it runs; when a permission result arrives while it is
	 * true, onRequestPermissionsResult re-runs addCursorFiles with only the device folders whose
	 * permissions are held.
	 */
	public boolean isDialogShowing = false;
	private boolean dialogFlag = false;
	private boolean hasContextMenu = true;
	private boolean stickerFlag = false;
	private RestoreFilesTask restoreFilesTask = null;
	public String pendingMessage = "";
	public String recentAction = "";
	public boolean shouldRestore = false;
	public boolean showToast = false;
	private boolean isCancelled = false;
	private LinearLayout bottomBar = null;
	public LinearLayout selectionBar = null;
	private Button uploadButton = null;
	private Button cancelButton = null;
	private ImageView closeImage = null;
	private int selectedCount = 0;
	public FileInfoStore fileInfoStore = null;
	public String fileType = "1";
	private int scrollPosition = 0;
	public String destinationPath = "";
	public boolean hasLoaded = false;
	public boolean isFullscreen = false;
	public boolean isSyncing = false;
	public boolean syncCancelled = false;
	OfflineStore offlineStore = new OfflineStore();
	/**
	 * Created in onCreate; uploadFile and getUploadProgress go through it, and when it is null
	 * they log and call onNoUploadService instead.
	 */
	private SyncFileUploadJobIntentService uploadService = null;
	private boolean isUploadBound = false;
	private boolean isOfflineBound = false;
	LinearLayoutManager layoutManager = null;
	// Permissions needed to manage device storage
	private String[] storagePermissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.MANAGE_STORAGE);
	/**
	 * Same value as PERMISSION_RESTORE_REQUEST_CODE.
	 */
	public final int requestCode = 766878;
	public int itemCount;
	private boolean restoreForEmail;
	/**
	 * Created in onCreateView and reused by onRequestPermissionsResult as the open-settings dialog
	 * for permissions the user refused with do-not-ask-again.
	 */
	private Dialog progressDialog = null;
	public boolean isActionModeActive;
	private boolean isPermissionRequested;
	private boolean hasPendingUpload;
	private boolean hasPendingDownload;
	/**
	 * The quota dialog, kept so showQuotaFullDialog can tell whether one is already on screen and
	 * avoid stacking a second.
	 */
	private AlertDialog alertDialog = null;
	String fileId;
	String filePath;
	String fileSize;
	String fileModified;
	String fileVersion;
	private String uploadPath;
	private boolean lastMode;
	private String shareLink;
	public boolean isVisibleFragment;
	private FacebookCallback<Sharer.Result> facebookCallback;
	/**
	 * Never assigned: the list refreshes through the upload, download, progress, offline and
	 * network receivers.
	 */
	private BroadcastReceiver refreshReceiver;
	/**
	 * Registered in onCreate for the sync-finished action; it only rebinds the visible rows and
	 * does not reload the cursor.
	 */
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };
	/**
	 * Registered in onCreate for the upload tab action; each broadcast reports progress for one
	 * file by its path, and the final one also carries the result and the folder it was uploaded
	 * to.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing progress extra reads as 0; -1 is treated like 100 below, as the end of
            // that file's upload.
            int progress = intent.getIntExtra("progress", 0);
            String uploadResult = intent.getStringExtra("uploadresult");
            String uploadPath = intent.getStringExtra("uploadpath");
            String currentUploadingFile = intent.getStringExtra("path");

            // The whole list is rebound once each time the reported file changes rather than on
            // every tick, and lastPath remembers the last file, compared without case; a missing
            // path extra never equals lastPath, so each such broadcast rebinds the list.
            if (!lastPath.equalsIgnoreCase(currentUploadingFile)) {
                adapter.notifyDataSetChanged();
                lastPath = currentUploadingFile;
            }
            try {
                View currentview = null;
                ProgressBar currentProgress = null;
                int count = recyclerView.getChildCount();
                // Rows carry their file path as content description, so this finds the visible row
                // for the reported file; a row without one throws inside the inner try and the
                // loop moves on. When every visible row's path differs, currentview is null
                // afterwards and no bar changes, as when the row is scrolled off screen.
                for (int i = 0; i < count; i++) {
                    try {
                        currentview = recyclerView.getChildAt(i);
                        String nativeFileUri = currentview.getContentDescription().toString();
                        if (nativeFileUri.equalsIgnoreCase(currentUploadingFile)) {
                            break;
                        } else {
                            currentview = null;
                        }

                    } catch (Exception e) {

                    }
                }

                if (currentview != null) {
                    currentProgress = (ProgressBar) currentview.findViewById(R.id.upload_progress);

                }
                if (currentProgress != null) {
                    // The bar only moves forward: with it at 40, a late broadcast of 35 is ignored
                    // while 60 is applied.
                    if (progress >= currentProgress.getProgress()) {
                        currentProgress.setProgress(progress);
                    }
                }

                // At 100 or -1 the list is always restarted through reloadList; only a SUCCESS
                // result for the folder now shown also sets the current loader to mode 0 and
                // forces it to load.
                if ((progress == 100) || (progress == -1)) {
                    if (uploadResult != null && uploadResult.equalsIgnoreCase("SUCCESS")) {
                        if (currentPath.equals(uploadPath)) {
                            syncTask2.setMode(0);
                            syncTask2.forceLoad();
                        }
                    }
                    reloadList("", 0);

                }
            } catch (Exception e) {
                Log.e("Exception", "Sync Update receiver:" + e.getMessage());
                e.printStackTrace();
            }
        }
    };
	boolean receiverRegistered;
	public boolean isRestored;
	Activity hostActivity = null;
	ShareResultCallback shareResultCallback;
	/**
	 * Drives the contextual bar that startSelectionMode opens; the menu it shows depends on the
	 * configtype preference, on whether a copy or move target is being chosen, and on what the
	 * selection holds.
	 */
	public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Read once in onCreateActionMode and reused by every onPrepareActionMode, so a change to
        // the preference while the mode is open is not seen until the next mode.
        String configType = "";

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Pull-to-refresh is off while selecting; onDestroyActionMode turns it back on only
            // when the list sits at its top.
            swipeRefresh.setEnabled(false);
            SharedPreferences sharedPrefs = AppPrefs.getPreferences();
            configType = sharedPrefs.getString("configtype", "");

            mode.setTitle(R.string.MESG_SELECT_ITEM);
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = requireActivity().getMenuInflater();
            // A "private" configtype, compared without case, gets the private_enc menu variants
            // here and in onPrepareActionMode.
            if (configType.equalsIgnoreCase("private")){
                inflater.inflate(R.menu.filelist_edit_actionmode_private_enc, menu);
            }  else {
                inflater.inflate(R.menu.filelist_edit_actionmode, menu);
            }
            // Maps each selected item's name to "false" for a folder or "true" for a file; a fresh
            // map is made for each mode and cleared when the mode ends.
            attributes = new HashMap();


            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // The menu is rebuilt from scratch on every invalidate, so toggleItemSelection and
            // selectItem can change the offered actions just by invalidating the mode.
            menu.clear();
            // getSelectionFlag is 1 when adapter.selection.hasChecked() is true; canShare then
            // picks between two reduced menus. isBusy marks a copy or move waiting for its target
            // and gets the paste menu; otherwise allSelected2 picks the full menu or the variant
            // without the offline item.
            if (getSelectionFlag() == 1) {
                if (configType.equalsIgnoreCase("private")){
                    if (canShare) {
                        requireActivity().getMenuInflater().inflate(R.menu.enc_shortcut_actionmode, menu);
                    } else {
                        requireActivity().getMenuInflater().inflate(R.menu.only_delete_actionmode, menu);
                    }
                } else {
                    if (canShare) {
                        requireActivity().getMenuInflater().inflate(R.menu.share_only_actionmode, menu);
                    } else {
                        requireActivity().getMenuInflater().inflate(R.menu.share_delete_actionmode, menu);
                    }

                }

            } else if (isBusy) {
                // Choosing a paste target puts the adapter back to its default mode and hides the
                // bottom panel, leaving the paste to the menu.
                mode.setTitle(R.string.SUCCESS_MOVE_SELECTED);
                requireActivity().getMenuInflater().inflate(R.menu.paste_actionmode, menu);
                adapter.setMode(UploadColumns.DEFAULT_MODE, "");
                adapter.notifyDataSetChanged();
                selectAllButton.setText(R.string.restore_select_all);
                actionPanel.setVisibility(View.GONE);
            } else {
                mode.setTitle(getResources().getString(R.string.MESG_SELECT_ITEM));
                if (configType.equalsIgnoreCase("private")){
                    // allSelected2 turns false as soon as any folder is added to the selection, so
                    // a selection with a folder gets the menu without the offline item.
                    if (allSelected2) {
                        requireActivity().getMenuInflater().inflate(R.menu.filelist_edit_actionmode_private_enc, menu);
                    } else {
                        requireActivity().getMenuInflater().inflate(R.menu.filelist_edit_actionmode_no_offline_private_enc, menu);
                    }
                } else {
                if (allSelected2) {
                    requireActivity().getMenuInflater().inflate(R.menu.filelist_edit_actionmode, menu);
                } else {
                    requireActivity().getMenuInflater().inflate(R.menu.filelist_edit_no_offline_actionmode, menu);
                }
                }
            }

            // Rename is offered only for a single item; two or more selected entries hide it.
            if (menu.findItem(R.id.id_rename) != null) {
                int selectedFiles = adapter.selection.size2();
                MenuItem renameMenu = menu.findItem(R.id.id_rename);
                if (selectedFiles >= 2) {
                    renameMenu.setVisible(false);
                } else {
                    renameMenu.setVisible(true);
                }
            }

            // The title shows the count, e.g. three selected entries give "3 " followed by the
            // selected string; with none it asks the user to select.
            if (adapter.selection.size2() == 0) {
                mode.setTitle(R.string.MESG_SELECT_ITEM);
            } else {
                mode.setTitle(adapter.selection.size2() + " " + getResources().getString(R.string.selected));
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Each handled case returns true so the framework treats the click as consumed; an
            // unknown item ID falls to default and returns false.
            switch (item.getItemId()) {

                // Needs a connection and a non-empty selection; with both it shows dialog 0 and
                // finishes the mode. An empty selection shows a message and returns before
                // finishing, so the mode stays open.
                case R.id.id_delete:
                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        if (adapter.selection != null && adapter.selection.size2() > 0) {
                            showDialog(0);
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE));
                            return true;
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();

                    }
                    mode.finish();
                    return true;

                // shareSelected finishes the mode itself after starting a share; it leaves the
                // mode open when nothing is selected or when more than 500 entries are selected.
                case R.id.id_share:
                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        shareSelected(mode);

                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    return true;

                // Resets the same state as onDestroyActionMode. Pull-to-refresh comes back only
                // when the first visible item position is 0 and the first child is absent or has top 0.
                case R.id.id_cancel_paste:
                    selectAllButton.setText(R.string.restore_select_all);

                    actionPanel.setVisibility(View.GONE);
                    isBusy = false;
                    allSelected = false;
                    rootView.setSelected(false);
                    actionMode = null;
                    adapter.setMode(UploadColumns.DEFAULT_MODE, "");
                    adapter.notifyDataSetChanged();
                    allSelected2 = true;
                    attributes.clear();
                    boolean enable = (layoutManager.findFirstVisibleItemPosition()
                            == 0) && (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() == 0);
                    swipeRefresh.setEnabled(enable);
                    mode.finish();

                    return true;

                // "move" makes the later paste run pasteSelectedItems with a MoveRequestTask;
                // moveSelectedItems copies the selection into FileListCache and turns the bottom
                // panel into the paste panel.
                case R.id.id_cut:

                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        if (adapter.selection != null && adapter.selection.size2() > 0) {
                            actionBar.setTitle(R.string.move_to);

                            actionType = "move";
                            isBusy = true;

                            if (mode != null) {
                                mode.finish();
                            }
                            moveSelectedItems();
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();

                    }
                    return true;

                // Needs exactly one selected entry and AppUtils.getSomeCount equal to 0; a nonzero
                // count shows the upload-in-progress message and returns with the mode still open.
                // prepareMove then stores the item's name and opens dialog 3, where the new name
                // is entered.
                case R.id.id_rename:
                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        if (adapter.selection != null && adapter.selection.size2() == 1) {
                            if (AppUtils.getSomeCount(requireActivity().getApplicationContext()) != 0) {
                                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.rename_folder_upload_is_in_progress));
                                return true;

                            } else {
                                prepareMove();
                            }

                        } else if (adapter.selection != null && adapter.selection.size2() > 1) {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_MORE_FILES__SELECTED_RENAME));
                            return true;
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RENAME));
                            return true;
                        }

                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                    }
                    mode.finish();
                    return true;

                // "copy" makes the later paste run checkMoveTarget, which starts a CopyPasteTask
                // instead of a move.
                case R.id.id_copy:
                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        if (adapter.selection != null && adapter.selection.size2() > 0) {
                            actionBar.setTitle(R.string.copy_to);
                            actionType = "copy";
                            isBusy = true;

                            if (mode != null) {
                                mode.finish();
                            }
                            moveSelectedItems();
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_COPY));
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();

                    }
                    return true;

                // Pasting is refused inside a device folder whose category is photos, other files,
                // videos, music or apps, and the mode stays open; otherwise actionType picks the
                // move or the copy path, and isBusy is cleared before the mode is finished.
                case R.id.id_paste:
                    if (isDeviceFolder && (currentCategory.equalsIgnoreCase("photos") || currentCategory.equalsIgnoreCase("other files") ||
                            currentCategory.equalsIgnoreCase("videos") || currentCategory.equalsIgnoreCase("music") ||
                            currentCategory.equalsIgnoreCase("apps"))) {
                        AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER));
                    } else {

                        if (actionType.equalsIgnoreCase("move")) {
                            pasteSelectedItems();
                        } else {
                            checkMoveTarget();
                        }
                        isBusy = false;


                        // Action picked, so close the CAB
                        mode.finish();
                    }
                    return true;

                // The mode is finished before the work starts. More than 100 entries first shows
                // dialog 39, so 150 items show it and 100 do not; the selected paths are copied
                // into offlineSelection on the UI thread so the background thread never reads the
                // adapter's selection.
                case R.id.id_offline:

                    if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                        if (adapter.selection != null && adapter.selection.size2() > 0) {
                            mode.finish();
                            if (adapter.selection != null && adapter.selection.size2() > 100) {
                                showDialog(39);
                            }
                            offlineSelection = new ArrayList<String>(adapter.selection.keys());
                            // loadThumbnails runs on its own thread; the closing steps are posted
                            // back through hostActivity, and when hostActivity is null the
                            // dismiss, rebind and toast are skipped.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadThumbnails();
                                    if (hostActivity != null) {
                                        hostActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This dismiss is also reached when dialog 39 was
                                                // never shown; dismissDialog finds no fragment for
                                                // the tag and does nothing.
                                                dismissDialog(39);
                                                adapter.notifyDataSetChanged();
                                                Toast.makeText(appContext, R.string.FILES_ADDED_TO_OFFLINE, Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }
                                }
                            }).start();
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_OFFLINE));
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }

                    return true;

                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {

            selectAllButton.setText(R.string.restore_select_all);
            actionPanel.setVisibility(View.GONE);
            isBusy = false;
            allSelected = false;
            rootView.setSelected(false);
            actionMode = null;
            adapter.setMode(UploadColumns.DEFAULT_MODE, "");
            adapter.notifyDataSetChanged();
            allSelected2 = true;
            attributes.clear();
            boolean enable = (layoutManager.findFirstVisibleItemPosition()
                    == 0) && (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() == 0);
            swipeRefresh.setEnabled(enable);
        }

    };
	private boolean isDestroyed;
	Handler handler;
	String shareUrl;
	String shareTitle;
	BroadcastReceiver offlineReceiver;
	private BroadcastReceiver progressReceiver;
	/**
	 * Registered in onCreate for the sync error-dialog action; it opens the quota dialog when the
	 * accounttype preference is "F" and the issyncquotafull preference is the string "true", and
	 * any exception is ignored.
	 */
	BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                SharedPreferences myPrefs = AppPrefs.getPreferences();
                String accountType = myPrefs.getString("accounttype", "");
                String isQuotaFull = myPrefs.getString("issyncquotafull", "false");
                if (accountType.equalsIgnoreCase("F") && isQuotaFull.equals("true")) {
                    showQuotaFullDialog();
                }
            } catch (Exception e) {
                //ignore
            }

        }
    };

    Context appContext;
    FileListAdapter adapter2;
    ShareMethod accountInfo;
    private ShareEmailTask listAdapter;
    ShareLinkTask fileTask;
    /**
     * Keyed by item name rather than full path; a folder maps to "false" and a file to "true", and
     * after a removal allSelected2 is true only when no "false" value is left.
     */
    HashMap<String, String> attributes;
    private TweetTask contextMenuHelper;
    /**
     * The pull-to-refresh layout in use; its enabled state is recomputed after each load, each
     * scroll and at the end of the action mode, so pulling only starts from the top of the list.
     */
    public SwipeRefreshLayout swipeRefresh;
    private com.facebook.CallbackManager facebookSession = null;

    /**
     * Created in onCreateView with a null cursor and filled by onLoadFinished; its selection is
     * keyed by full path, and each entry holds a detail map with filetype, filethumb, filename and
     * fileversion.
     */
    public FileListAdapter adapter = null;
    /**
     * Display name of the folder shown; it feeds the title, is compared with category names to
     * pick empty texts and block pastes, and handleBack cuts currentPath at its last occurrence to
     * climb one level.
     */
    public String currentCategory = "";
    public TextView loadingText = null;
    /**
     * The loader made by the latest onCreateLoader; receivers, uploadFile and onSharedItems force
     * it to reload, and onLoadFinished reads its status string.
     */
    public FileListLoader syncTask2 = null;

    /**
     * True while a copy or move target is being chosen inside the action mode; onPrepareActionMode
     * then shows the paste menu, and ending the mode or pasting clears it.
     */
    private boolean isBusy = false;
    /**
     * Recomputed for each item before it is added to or removed from the selection, and passed to
     * selection.add and selection.remove: true for a device path, or for a category folder
     * directly inside a device folder.
     */
    public boolean allSelected = false;
    /**
     * Set true when an item on the current device, or a category folder inside a device folder, is
     * selected; handleBack resets it, and it picks the reduced menu when getSelectionFlag is 1.
     */
    private boolean canShare = false;
    /**
     * True while the selection holds no folder; onPrepareActionMode uses it to pick the menu with
     * or without the offline item.
     */
    private boolean allSelected2 = true;
    /**
     * From the "isFromSignup" extra; when true, onCreateView shows dialog 1 at once.
     */
    private boolean downloadPending = false;
    /**
     * Bottom panel holding the select-all or paste button and the restore or cancel button.
     */
    private LinearLayout actionPanel = null;
    private Button selectAllButton = null;

    private int viewMode = 0;
    private int folderId = 0;
    /**
     * Text shown in filePathView for nested folders; openFolder appends "/" and the abbreviated
     * category unless hasSelection is true, and handleBack removes the last segment.
     */
    public String breadcrumbPath = "";
    /**
     * Blocks pasting into the listed device categories and hides the upload and create-folder menu
     * items.
     */
    public boolean isDeviceFolder = false;
    public int listPosition = 101;
    private boolean isLoadingSelection = false;
    private boolean isPaused2 = false;

    /**
     * These five fields and optionCheckBox keep the arguments of the last tap so
     * onRequestPermissionsResult can replay toggleItemSelection or selectItem with the same
     * values.
     */
    String oldName = "";
    String newName = "";
    String copyPath = "";
    String movePath = "";
    String errorMessage = "";
    /**
     * "copy", "move" or empty; set by the cut and copy actions and cleared by resetRestoreView.
     * While set, selectItem does nothing, several menu items are hidden, and titles read copy-to
     * or move-to.
     */
    private String actionType = "";
    /**
     * Cleared after a restore starts or after back in selection mode; while true, taps on rows
     * whose status is new or started are ignored.
     */
    private boolean actionPending = false;
    /**
     * Last file path reported by downloadReceiver.
     */
    private String lastPath = "";

    public boolean backgroundFlag = true;

    public boolean isActive = false;
    ResponseListener listener = new ResponseListener() {

        @Override
        public void onResponse(String message, String[] methodArgs) {

        }

        @Override
        public void onError(String message, String[] methodArgs) {

        }
    };

    private boolean isUpdating = false;

    /**
     * Passes the given string as the record ID to AppUtils.checkRecordExists with the "sync" kind;
     * onPrepareOptionsMenu passes currentPath and shows the thumbnail menu item only when this
     * returns true.
     */
    private boolean hasSyncPermission(String accountId) {
        Boolean isBackup = AppUtils.checkRecordExists(hostActivity.getApplicationContext(), accountId, "sync");
        return isBackup;
    }

    /**
     * Shows dialog 70 through showDialog2 under the tag "dialog" and starts a ShareEmailTask;
     * onSyncResult later dismisses that dialog with the no-argument dismissDialog and reads the
     * task's result from listAdapter.
     */
    private void startFolderLoader() {


        showDialog2(70);
        listAdapter = new ShareEmailTask(requireActivity().getApplicationContext(), this, false, false);
        listAdapter.execute(BackgroundTask.EXECUTOR, new String[]{});
        return;
    }


    /**
     * Shows dialog 11 and starts a ShareLinkTask with the two strings as its arguments;
     * onTargetChosen passes the can-view flag and password, and the other callers pass two empty
     * strings.
     */
    private void startFileTask(String filePath, String attributes) {
        showDialog(11);
        fileTask = new ShareLinkTask(requireActivity(), this, false);
        fileTask.execute(BackgroundTask.EXECUTOR, new String[]{filePath, attributes});
        return;
    }

    /**
     * Recounts the folder's backup items, clears the adapter's filter query provider, shows the
     * loading text, restarts loader 0 and asks for the options menu to be rebuilt.
     */
    private void reloadFileList() {
        AppUtils.countBackupItems(currentPath, requireActivity().getApplicationContext(), true);
        adapter.setFilterQueryProvider(null);
        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.MESG_LOADING);
        progressBar.setVisibility(View.VISIBLE);

        reloadList("", 0);


        requireActivity().invalidateOptionsMenu();

    }

    /**
     * Built with the no-argument Handler, so it runs on the looper of the thread that constructs
     * the fragment; every message, whatever its what value, shows dialog 11 and starts a
     * ShareLinkTask with empty arguments. scheduleRefresh is what posts it.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showDialog(11);
            fileTask = new ShareLinkTask(requireActivity(), SyncFileListFragment.this, false);
            fileTask.execute(BackgroundTask.EXECUTOR, new String[]{"", ""});
        }
    };

    /**
     * Holds the "name" extra of the share target chosen in onTargetChosen.
     */
    String lastSearch = "";
    /**
     * Folder path stashed by shareFile for vault flag "0"; shareCurrentFile reads it and then
     * clears it.
     */
    String deepLink = "";


    // Shows the restore progress in the bottom bar while files are being downloaded
    BroadcastReceiver downloadReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Registered in onCreate for the download work action; counts come from AppUtils,
                // e.g. 5 files in total with 2 done gives the restoring-file text with "2", the of
                // text and "5".
                if (AppUtils.getTotalFilesCountDownload(context) > 0) {
                    bottomBar.setVisibility(View.VISIBLE);


                    int totalFiles = AppUtils.getTotalFilesCountDownload(context);
                    int downLoadFilesCount = AppUtils.getDownloadedFilesCount(context);
                    // Before the first file finishes the done count reads 0, so it is shown as 1,
                    // giving "1 of 5" instead of "0 of 5".
                    if (downLoadFilesCount == 0) downLoadFilesCount = 1;
                    if (totalFiles == 0) {
                        statusText.setText(getResources().getString(R.string.MESG_RESTORING));
                    } else {
                        statusText.setText(getResources().getString(R.string.restoring_file) + downLoadFilesCount + getResources().getString(R.string.of) + totalFiles + getResources().getString(R.string.dots));
                    }

                } else {
                    // With nothing left to restore the bar hides and both stored counts go back to
                    // 0, so the next restore counts from scratch.
                    bottomBar.setVisibility(View.GONE);
                    AppUtils.saveDownloadCounts(context, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Registered in onCreate for the offline progress action; it only rebinds the rows.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Registered in onCreate for the file-list update action; it rebinds rows without reloading
     * the cursor, so only state read at bind time changes.
     */
    BroadcastReceiver fileListUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Request code of the all-files access request in checkStoragePermission; onActivityResult and
     * onRequestPermissionsResult both treat this code as a restore waiting for that access.
     */
    private static final int PERMISSION_RESTORE_REQUEST_CODE = 766878;
    /**
     * Static, so shared by every instance; set false when an item is tapped or selected and true
     * by handleBack. openFolder and onResume read it to choose between restarting loader 0 and
     * recounting then restarting loader 1.
     */
    private static Boolean DEFAULT_SYNC_FLAG = Boolean.FALSE;
    /**
     * Hidden image view that loadThumbnails uses as the target of thumbnail loads, so the loads
     * run without showing anything.
     */
    public ImageView dummyView = null;
    private FileInfoStore accessChecker = null;
    /**
     * Last path segment of the single item picked for rename by prepareMove; renameItem refuses a
     * new name equal to it and sends it as the old name.
     */
    public String currentFolder = "";
    /**
     * Its label doubles as state: "cancel" while copy or move mode is on, which makes its click
     * call resetRestoreView instead of starting a restore.
     */
    private Button restoreButton = null;
    /**
     * Number of folders added to the selection; it never drops below 0 on removal. restoreSelected
     * shows dialog 19 when it is above 0, and loadSelectionList files every path under files when
     * it is 0.
     */
    private int selectedFolderCount = 0;
    private int selectedIndex = 0;
    /**
     * True after back so openFolder leaves the breadcrumb alone; a tap that opens a folder sets it
     * false first so the new folder name is appended.
     */
    public boolean hasSelection = false;
    /**
     * True when the current folder is a device path or when startSelectionMode was called with
     * true; it hides upload and create-folder menu items and picks which text shows for an empty
     * folder.
     */
    public boolean canUpload = false;
    OfflineStore itemSorter = new OfflineStore();
    private boolean isConnected = false;
    /**
     * True from onCreateLoader until onLoadFinished; getLoadInProgress returns it, and
     * onPrepareOptionsMenu hides refresh and creation items while it is true.
     */
    boolean isCreated;
    /**
     * Storage permissions checked one by one in onRequestPermissionsResult to find those the user
     * refused with do-not-ask-again.
     */
    private String[] requiredPermissions = PermissionGroups.INSTANCE.getPermissionsForCategories(PermissionType.MANAGE_STORAGE);
    private boolean adapterUpdated;
    // Paths selected for offline use, copied on the UI thread before the background work starts.
    private ArrayList<String> offlineSelection = new ArrayList<String>();



    /**
     * Runs on the background thread started by the offline action. For each stored path it loads
     * the local file record, registers the file for offline use, queues a download when
     * registration asks for one, and for files with a thumbnail loads that thumbnail into the
     * hidden dummyView.
     */
    private void loadThumbnails()  {
        String thumburl = "";
        for (String item : offlineSelection) {
            // Splits at the last slash: "/Docs/a.txt" gives name "a.txt" and folder "/Docs", while
            // "/a.txt" gives an empty folder that becomes "/".
            int idx = item.lastIndexOf("/");
            String currname = item.substring(idx+1);
            String currpath = item.substring(0, idx);
            if (currpath.equalsIgnoreCase("")) {
                currpath = "/";
            }
            HashMap<String,String> filerecord = AppUtils.loadFileRecord(currname, currpath, appContext, "1");
            String down_location = AppUtils.loadStringValue(currname, currpath, appContext, "1");
            // The download is queued only when registerFile returns true.
            boolean doQueue = itemSorter.registerFile(appContext, filerecord, down_location, "1");
            if (doQueue)
                offlineService.queueDownload(appContext, currpath, currname, true, "");
            // Thumbnails are fetched only for records whose hasthumbnail value is "Y", compared
            // without case.
            if (filerecord.get("hasthumbnail").equalsIgnoreCase("Y")) {
                SyncFileListActivity gActivityCurr = (SyncFileListActivity)hostActivity;
                thumburl = getThumbnailUrl(currname, currpath, filerecord.get("lastmodifieddate"));
                // Java needs an effectively final copy for the anonymous Runnable because thumburl
                // is reassigned on each pass.
                final String _thumbFilePath = thumburl;
                // The thumbnail load is posted to the UI thread because it works with a view;
                // without a host activity it is skipped.
                if(hostActivity != null)
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.loadThumbnail(appContext.getApplicationContext(), dummyView, _thumbFilePath);
                        }
                    });

            }
        }
    }

    /**
     * Closes the fragment added under the tag "dialog" by showDialog2; any exception, including
     * the cast of a missing fragment, is swallowed.
     */
    private void dismissDialog() {
        try {
            DialogFragment dFrag = (DialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if ((dFrag.getDialog() != null) && (dFrag.getDialog().isShowing())) {
                dFrag.dismiss();
            }
        } catch(Exception ex) {
            // Do Nothing
        }
    }

    /**
     * Handles a tap on a row. In browse mode a folder opens and a file is handed to the host; in
     * selection mode the item is added to or removed from the selection, the checkbox follows, and
     * the action mode is invalidated so its menu and title update.
     */
    private void toggleItemSelection(String name, String ndeType, String filemodifieddate, String thumb, String fileversion_, CheckBox cb) {
        try {
            // Joins the folder and name with one slash: "/" and "a" give "/a", "/Docs" and "a"
            // give "/Docs/a".
            String currentpath = (currentPath.endsWith("/")) ? currentPath+name : currentPath+"/"+name;
            SharedPreferences pref = AppPrefs.getPreferences();
            boolean isbackup = pref.getBoolean("isbackup", false);
            // A tap makes the next openFolder recount and restart loader 1.
            DEFAULT_SYNC_FLAG = false;
            if (adapter.getListMode() == UploadColumns.BROWSE_MODE.intValue()) {
                // Type "0" is a folder, the same value mapped to "folder" in the selection maps
                // below.
                if (ndeType.equals("0")) {
                    // So openFolder appends this folder's name to the breadcrumb.
                    hasSelection = false;
                    if(!isbackup) {
                        accessChecker = new FileInfoStore(requireActivity().getApplicationContext());
                        // For a path on the current device with a detail pane present, the pane is
                        // reset to a BrandingFragment before the folder opens; every folder branch
                        // needs a connection, else a no-internet toast.
                        if (accessChecker.isCurrentDevicePath(currentpath)) {
                            if (requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
                                BrandingFragment detailFragment = new BrandingFragment();
                                this.getFragmentManager().beginTransaction().replace(R.id.id_detailfragment, detailFragment).commit();
                            }
                            if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                                openFolder(name, currentpath);
                            } else {
                                Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                                openFolder(name, currentpath);
                            } else {
                                Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        if (AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                            openFolder(name, currentpath);
                        } else {
                            Toast.makeText(requireActivity().getApplicationContext(), AppUtils.getNoInternetMessage(appContext), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    String extensionName = name.substring(name.lastIndexOf(".") + 1);
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionName);
                    // Find index of the item
                    int idx = 0;
                    ArrayList<FileItem> currList = FileListCache.getOfflineItems();
                    // The key is built as in loadOfflineItems from folder, name and modified date,
                    // so indexOf can find this file's position in that list through FileItem's
                    // equality; -1 when there is none.
                    String filekey = Md5Util.md5(currentPath+name+filemodifieddate);
                    FileItem filerecord = new FileItem(name, currentPath,filekey, "1", "");
                    idx = currList.indexOf(filerecord);
                    // Launch the file
                    actionListener.onItemsAction(idx, name, currentpath, filemodifieddate, currentPath);
                }
            } else {
                // Selection mode: allSelected is recomputed for this item before it is added or
                // removed.
                allSelected = false;
                if (!adapter.selection.contains(currentpath)) {
                    final HashMap<String, String> currItem = new HashMap<String, String>();
                    try  {
                        accessChecker = new FileInfoStore(requireActivity().getApplicationContext());
                        // A device path sets the flag, and canShare when it is on the current
                        // device; otherwise a category folder such as "/Phone/Photos" inside a
                        // device folder sets both. Exceptions from path checks are ignored.
                        if(accessChecker.existsDevicePath(currentpath)) {
                            if(accessChecker.isCurrentDevicePath(currentpath)) {
                                canShare = true;
                            }
                            allSelected = true;
                        } else if (accessChecker.existsDevicePath(currentPath)) {
                            if(currentpath.endsWith("Contacts") || currentpath.endsWith("Photos") || currentpath.endsWith("Videos") || currentpath.endsWith("Calendar") || currentpath.endsWith("Call Logs") || currentpath.endsWith("Other Files") || currentpath.endsWith("SMS") || currentpath.endsWith("Apps") || currentpath.endsWith("Music")) {
                                canShare = true;
                                allSelected = true;
                            }
                        }
                    } catch(Exception ex) {
                        //exception in file path
                    }
                    if (ndeType.equals("0")) {
                        currItem.put("filetype", "folder");
                        currItem.put("filethumb", thumb);
                        currItem.put("filename", name);
                        currItem.put("fileversion", fileversion_);
                        // Keys are full paths, so two items with the same name in different
                        // folders stay distinct in the selection, while attributes is keyed by
                        // name alone.
                        adapter.selection.add(currentpath, currItem, allSelected);
                        selectedFolderCount++;
                        attributes.put(name, "false");
                        if(allSelected2)
                            allSelected2 = false;
                    } else {
                        currItem.put("filetype", "file");
                        currItem.put("filethumb", thumb);
                        currItem.put("filename", name);
                        currItem.put("fileversion", fileversion_);
                        adapter.selection.add(currentpath, currItem, allSelected);
                        attributes.put(name, "true");
                    }
                    cb.setChecked(true);
                    // When every row is selected, e.g. 5 of 5, the button offers Deselect all.
                    if (adapter.getItemCount() == adapter.selection.size2())
                        selectAllButton.setText(R.string.restore_deselect_all);
                } else {
                    // Removal repeats the device check; unlike adding, an item on the current
                    // device clears canShare.
                    try  {
                        accessChecker = new FileInfoStore(requireActivity().getApplicationContext());
                        if(accessChecker.existsDevicePath(currentpath)) {
                            if(accessChecker.isCurrentDevicePath(currentpath)) {
                                canShare = false;
                            }
                            allSelected = true;
                        } else if (accessChecker.existsDevicePath(currentPath)) {
                            if(currentpath.endsWith("Contacts") || currentpath.endsWith("Photos") || currentpath.endsWith("Videos") || currentpath.endsWith("Calendar") || currentpath.endsWith("Call Logs") || currentpath.endsWith("Other Files") || currentpath.endsWith("SMS") || currentpath.endsWith("Apps") || currentpath.endsWith("Music")) {
                                canShare = true;
                                allSelected = true;
                            }
                        }
                    } catch(Exception ex) {
                    }
                    cb.setChecked(false);
                    adapter.selection.remove(currentpath, allSelected);
                    // At least one row is now unselected, so the button goes back to Select all.
                    selectAllButton.setText(R.string.restore_select_all);
                    if(selectedFolderCount!=0)
                        selectedFolderCount--;
                    attributes.remove(name);
                    // allSelected2 becomes true again only when no remaining name maps to "false",
                    // i.e. no folder is left selected.
                    if(attributes.containsValue("false"))
                        allSelected2 = false;
                    else
                        allSelected2 = true;
                }
                // Needs actionMode to be set, as startSelectionMode does; invalidating reruns
                // onPrepareActionMode.
                actionMode.invalidate();
            }
        } catch (IndexOutOfBoundsException ex) {
            // Only IndexOutOfBoundsException is caught here, and it is logged.
            AppLogger.appendLog(appContext, "In myClickListener::Exception occured");
        }
    }

    /**
     * Starts selection mode with the given row as its first entry. It does nothing while a copy or
     * move is pending or an action mode is already open; otherwise it clears the selection, opens
     * the mode and adds the item with the same device checks as toggleItemSelection.
     */
    private void selectItem(String name, String ndeType, String filemodifieddate, String thumb, String fileversion_, CheckBox cb) {
        if(actionType.equalsIgnoreCase("copy") || actionType.equalsIgnoreCase("move"))
            return;
        if(actionMode != null)
            return;
        // startSelectionMode clears the selection and opens the mode, so the item added below is
        // the only entry.
        startSelectionMode(false);
        String currentpath = (currentPath.endsWith("/")) ? currentPath+name : currentPath+"/"+name;
        // Find index of the item
        int idx = 0;
        ArrayList<FileItem> currList = FileListCache.getOfflineItems();
        String filekey = Md5Util.md5(currentPath+name+filemodifieddate);
        FileItem filerecord = new FileItem(name, currentPath,filekey, "1", "");
        idx = currList.indexOf(filerecord);
        // Position of the item in the FileListCache offline list, -1 when absent.
        selectedIndex = idx;
        DEFAULT_SYNC_FLAG = false;
        allSelected = false;
        final HashMap<String, String> currItem = new HashMap<String, String>();
        try  {
            accessChecker = new FileInfoStore(requireActivity().getApplicationContext());
            if(accessChecker.existsDevicePath(currentpath)) {
                if(accessChecker.isCurrentDevicePath(currentpath)) {
                    canShare = true;
                }
                allSelected = true;
            } else if (accessChecker.existsDevicePath(currentPath)) {
                if(currentpath.endsWith("Contacts") || currentpath.endsWith("Photos") || currentpath.endsWith("Videos") || currentpath.endsWith("Calendar") || currentpath.endsWith("Call Logs") || currentpath.endsWith("Other Files") || currentpath.endsWith("SMS") || currentpath.endsWith("Apps") || currentpath.endsWith("Music")) {
                    canShare = true;
                    allSelected = true;
                }
            }
        } catch(Exception ex) {
            //exception in file path
        }
        if (ndeType.equals("0")) {
            currItem.put("filetype", "folder");
            currItem.put("filethumb", thumb);
            currItem.put("filename", name);
            currItem.put("fileversion", fileversion_);
            adapter.selection.add(currentpath, currItem, allSelected);
            selectedFolderCount++;
            attributes.put(name, "false");
            if(allSelected2)
                allSelected2 = false;
        } else {
            currItem.put("filetype", "file");
            currItem.put("filethumb", thumb);
            currItem.put("filename", name);
            currItem.put("fileversion", fileversion_);
            adapter.selection.add(currentpath, currItem, allSelected);
            attributes.put(name, "true");
        }
        cb.setChecked(true);
        if (adapter.getItemCount() == adapter.selection.size2())
            selectAllButton.setText(R.string.restore_deselect_all);
        // Reruns onPrepareActionMode so the menu and the "1 selected" title match the new
        // selection.
        actionMode.invalidate();
    }

    /**
     * Only deletes the upload record matching the folder and name; any exception is printed and
     * ignored. uploadFile calls it after cancelling an upload.
     */
    private void openFileExternally(String fileName, String filePath) {
        try {
            new UploadRecordStore(this.requireActivity()).deleteByPathAndName(filePath, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /* Permission Related Code - Start */
    private void checkStoragePermission(boolean checkedFromOnStart, String callingFrom) {
        // Marks a restore as waiting, so a later permission result without the all-files request
        // code still reaches restoreSelected through the isPaused2 branch.
        isPaused2 = true;
        // Without all-files access the system request is started and the restore continues in
        // onActivityResult or onRequestPermissionsResult; with access it runs at once.
        if(!PermissionUtils.hasAllFilesPermission(appContext)) {
            PermissionUtils.requestAllFilesAccess(requireActivity(), PERMISSION_RESTORE_REQUEST_CODE);
        } else {
            restoreSelected();
        }
    }
    /* Permission Related Code - End */

    private void prepareMove() {
        // With exactly one entry, currentFolder becomes its last path segment, e.g. "/Docs/a.txt"
        // gives "a.txt"; any other count shows an error.
        int selectedItems = adapter.selection.size2();
        if (selectedItems  == 1) {
            for (String item : adapter.selection.keys()) {
                currentFolder = item.substring(item.lastIndexOf("/")+1);
            }
        } else {
            AppUtils.showMessage2(requireActivity(),requireActivity(),getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
        }
        // Dialog 3 opens in both cases; renameItem dismisses it only after accepting a name.
        showDialog(3);
    }

    /**
     * Builds and launches a share chooser. onSyncResult passes the task's last path as accountId,
     * the result code as the count, and two flags saying whether folders and files are part of the
     * share.
     */
    private void shareFiles(Context ctx, String accountId, int selectedItem_, boolean foldersSelected, boolean filesSelected) {
        String selectedItems = "";
        // Picks the label from the flags and count: files only with 3 gives "3 " and the files
        // string, one folder gives "1 " and the folder string, and both flags give the mixed
        // string; with neither flag set the label stays empty.
        if (foldersSelected && filesSelected) {
            selectedItems = selectedItem_+" "+ctx.getResources().getString(R.string.files_folders);
        } else if (foldersSelected && selectedItem_ == 1) {
            selectedItems = selectedItem_+" "+ctx.getResources().getString(R.string.folder_small);
        } else if (foldersSelected && selectedItem_ > 1) {
            selectedItems = selectedItem_+" "+ctx.getResources().getString(R.string.folders_small);
        } else if (filesSelected && selectedItem_ == 1) {
            selectedItems = selectedItem_+" "+ctx.getResources().getString(R.string.file_small);
        } else if (filesSelected && selectedItem_ > 1) {
            selectedItems = selectedItem_+" "+ctx.getResources().getString(R.string.files_small);
        }

        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        SharedPreferences myprefs = AppPrefs.getPreferences();
        String firstname = myprefs.getString("firstname","");
        String lastname = myprefs.getString("lastname","");
        String email_subject = "";
        // The subject starts with the stored user name when both first and last names are empty,
        // otherwise with the first and last names.
        if(firstname.equalsIgnoreCase("") && lastname.equalsIgnoreCase("")) {
            email_subject = myprefs.getString("username","")+" "+ctx.getResources().getString(R.string.share_email_subject_content1)+" "+selectedItems+" "+ctx.getResources().getString(R.string.share_email_subject_content2);
        } else {
            email_subject = firstname+" "+lastname+" "+ctx.getResources().getString(R.string.share_email_subject_content1)+" "+selectedItems+" "+ctx.getResources().getString(R.string.share_email_subject_content2);
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
        // The body ends with the accountId value on its own line after the fixed body strings.
        String email_body = ctx.getResources().getString(R.string.share_email_body_content)+"\n\n"+ctx.getResources().getString(R.string.share_email_body_content1)+" "+selectedItems+" "+ctx.getResources().getString(R.string.share_email_body_content2)+"\n"+accountId;
        shareIntent.putExtra(Intent.EXTRA_TEXT, email_body);
        final List<ResolveInfo> resInfo = ctx.getPackageManager().queryIntentActivities(shareIntent, 0);
        // Apps that are hidden from the share chooser
        List<ComponentName> exclude = new ArrayList<ComponentName>();
        // Each activity that can handle the intent is checked, and those whose package name
        // contains any listed fragment are collected for exclusion.
        for (ResolveInfo info : resInfo) {
            String pname = info.activityInfo.packageName;
            if (pname.contains("com.examplesoft.android")
                    || pname.contains("com.exampleapp.photos.android")
                    || pname.contains("facebook")
                    || pname.contains("twitter")
                    || pname.contains("bluetooth")
                    || pname.contains("dropbox")
                    || pname.contains("instagram")
                    || pname.contains("vlc")
                    || pname.contains("skype")
                    || pname.contains("org.chromium.arc.intent_helper")
                    || pname.contains("com.brave.browser")
                    || pname.contains("com.chrome.beta")
                    || pname.contains("com.android.chrome")
                    || pname.contains("com.microsoft.emmx")
                    || pname.contains("org.mozilla.firefox")
                    || pname.contains("com.opera")) {
                exclude.add(new ComponentName(pname, info.activityInfo.name));
            }
        }
        final Intent chooser = Intent.createChooser(shareIntent, ctx.getResources().getText(R.string.share_with));
        // Passed as EXTRA_EXCLUDE_COMPONENTS so the system chooser leaves those activities out.
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclude.toArray(new Parcelable[]{}));
        startActivity(chooser);
    }

    /**
     * Shows a cancelable, untitled dialog on a transparent background after the share screen
     * reports SUCCESS.
     */
    private void showShareSuccessDialog() {
        final Dialog dialog = new Dialog(requireActivity());
        final View view = getLayoutInflater().inflate(R.layout.collaborator_share_success_dialog, null);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Adds a new OtpDialogFragment for the given type under the tag "dialog", the tag the
     * no-argument dismissDialog looks up; an IllegalStateException from the commit, such as after
     * the state is saved, is printed and swallowed.
     */
    private void showDialog2(int typeDialog) {
        DialogFragment dFragment;
        FragmentTransaction transaction;
        try {
            Fragment prev = this.requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev == null) {
                dFragment = new OtpDialogFragment(typeDialog);
                transaction = this.requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(dFragment, "dialog");
            } else {
                if(prev instanceof OtpDialogFragment) {
                    dFragment = new OtpDialogFragment(typeDialog);
                    if ((dFragment.getDialog() != null) && (dFragment.getDialog().isShowing())) {
                        this.requireActivity().getSupportFragmentManager().beginTransaction().remove(dFragment).commit();
                        transaction = this.requireActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(dFragment, "dialog");
                    } else {
                        dFragment = new OtpDialogFragment(typeDialog);
                        transaction = this.requireActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(dFragment, "dialog");
                    }
                } else {
                    dFragment = new OtpDialogFragment(typeDialog);
                    transaction = this.requireActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(dFragment, "dialog");
                }
            }
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable quota dialog whose upgrade button runs checkUpgrade; a dialog already
     * on screen blocks a second, so repeated broadcasts do not stack dialogs.
     */
    private void showQuotaFullDialog() {
        try {
            if (alertDialog == null || !alertDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.MESG_QUOTA_FULL);
                builder.setTitle("");
                builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        checkUpgrade();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alertDialog = builder.create();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                // getButton returns null until the dialog is shown, so the caps change has to come
                // after show().
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                // After showing the dialog the list is reloaded through loader 1.
                reloadList("", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False when there is no adapter yet or it has no rows; onPrepareOptionsMenu uses it to pick
     * the menu for a full or empty folder.
     */
    private boolean hasItems() {
        if (adapter == null) {
            return false;
        }
        if (adapter.getItemCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * ORDER BY for name sort: current device first, then device entries, then filetype ascending,
     * then upload status, then name without case, so "A.txt" comes before "b.txt".
     */
    private String getNameSortOrder() {
        return "syncfileinfo.iscurrentdevice DESC ," +
                "syncfileinfo.isdevice DESC ," +
                "syncfileinfo.filetype ," +
                "case when syncfileinfo.uploadstatus='started' then 2 when syncfileinfo.uploadstatus='new' then 1 else 0 end DESC,"+
                "syncfileinfo.filename COLLATE NOCASE";
    }
    /**
     * Same ordering as the name sort, but the last key is the modified date, newest first.
     */
    private String getDateSortOrder() {
        return "syncfileinfo.iscurrentdevice DESC ," +
                "syncfileinfo.isdevice DESC ," +
                "syncfileinfo.filetype ," +
                "case when syncfileinfo.uploadstatus='started' then 2 when syncfileinfo.uploadstatus='new' then 1 else 0 end DESC,"+
                "syncfileinfo.lastmodifieddate DESC";
    }

    /**
     * Runs the server address lookup with the stored credentials on a new thread; callers do not
     * wait for it and use it after an INVALID SERVER ADDRESS result.
     */
    private void startSyncLogin() {
        Runnable r = new Runnable() {
            public void run() {
                SharedPreferences pref = AppPrefs.getPreferences();
                HttpUtils.getServerAddress2(pref.getString("idrivesync_username", ""), pref.getString("idrivesync_password",""), appContext, true);
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Only the stored technique "SORTA2Z", compared without case, sorts by name; any other value
     * sorts by date.
     */
    private String getCurrentSortOrder() {
        final Context  mainContext = requireActivity().getApplicationContext();
        if(AppUtils.getSortTechnique(mainContext).equalsIgnoreCase("SORTA2Z"))
            return getNameSortOrder();
        else
            return getDateSortOrder();
    }

    /**
     * Sets the foreground and back-pressed flags, opens the dashboard and finishes the host
     * activity.
     */
    private void returnToDashboard() {
        IDriveApplication.isForeground = false;
        IDriveActivity.isBackPressed = true;
        Intent it = new Intent(requireActivity(), DashboardActivityNew.class);
        startActivity(it);
        requireActivity().finish();
    }

    /**
     * Shows the folder and file counts after a successful non-empty load, but only while the
     * bottom bar is hidden.
     */
    private TextView countView = null;

    /**
     * Folder that was shown when the cut or copy was chosen; pasting back into it is refused.
     */
    private String deletePath = "";
    /**
     * DeleteFilesTask started by startCopyTask; onSharedItems reads its result.
     */
    private DeleteFilesTask copyTask = null;
    /**
     * MoveRequestTask started by pasteSelectedItems; onUpdate reads its result and per-item
     * results.
     */
    private MoveRequestTask moveTask = null;
    /**
     * Set by openFolder in landscape before the first load ends; onLoadFinished then reloads once
     * more when fewer than 4 rows came back, and clears it.
     */
    public boolean restoreOnResume = false;
    private ImageView emptyIcon = null;
    private int folderOnlyMode = 0;
    /**
     * RestoreFilesTask last started; stopSync and updateBottomBar cancel it while unfinished.
     */
    public RestoreFilesTask fileSelector = null;
    /**
     * Passed as the fifth argument of every RestoreFilesTask started here.
     */
    public String defaultValue = "1";
    /**
     * Together with a running backup and the current path equal to backupFolder, makes an empty
     * photos or videos folder show the backup-in-progress text.
     */
    public boolean backupInProgress = false;

    CheckBox optionCheckBox;

    /**
     * Leaves copy or move mode: the adapter returns to its default mode, both buttons get their
     * normal labels, the panel hides, actionType is cleared and the title is recomputed from
     * currentCategory.
     */
    private void resetRestoreView() {

        adapter.setMode(UploadColumns.DEFAULT_MODE, "");

        adapter.notifyDataSetChanged();

        restoreButton.setText(R.string.retore_button_text);
        selectAllButton.setText(R.string.restore_select_all);
        actionPanel.setVisibility(View.GONE);
        actionType = "";
        String newTitle = "";
        // When cloudRoot is set and appears in the category, a category also holding accountName
        // becomes "My Device Backup"; the title is the decoded device or folder name.
        if (!cloudRoot.isEmpty() && this.currentCategory.indexOf(cloudRoot) != -1) {
            if (this.currentCategory.indexOf(accountName) != -1) {
                this.currentCategory = "My Device Backup";
                inMyDeviceBackup = true;
            }
            newTitle = this.decodeFileName(this.currentCategory);
            this.currentCategory = newTitle;
            actionBar.setTitle(newTitle);
        } else if (!this.currentCategory.contains("_")) {
            actionBar.setTitle(this.currentCategory);
        } else {
            // A category with an underscore is cut at its last one, e.g. "Photos_123" becomes
            // "Photos".
            String foldername = this.currentCategory;
            foldername = foldername.substring(0, foldername.lastIndexOf("_"));
            actionBar.setTitle(foldername);
        }
        requireActivity().invalidateOptionsMenu();
        // Pull-to-refresh stays off until the next load or scroll recomputes it.
        swipeRefresh.setEnabled(false);


    }

    /**
     * Turns the bottom panel into the paste panel: restoreButton reads Cancel, and the select-all
     * button reads Paste for a copy or Move for a move; its click handler dispatches on that
     * label.
     */
    private void showCopyOrMoveMode() {

        adapter.setMode(UploadColumns.DEFAULT_MODE, "copyOrMove");

        adapter.notifyDataSetChanged();
        requireActivity().invalidateOptionsMenu();


        actionPanel.setVisibility(View.VISIBLE);
        restoreButton.setText(R.string.cancel);
        if (actionType.equalsIgnoreCase("copy")) {
            selectAllButton.setText(R.string.paste);
        } else {
            selectAllButton.setText(R.string.move);
        }
    }


    /**
     * Returns isCreated, true from onCreateLoader until onLoadFinished.
     */
    public Boolean getLoadInProgress() {
        return isCreated;
    }

    @Override
    public void onResult(Integer result) {

        // The auth dialog is dismissed for every result, including null. Only AUTH_SUCCESS goes on to
        // schedule a refresh.
        this.dismissTwitterAuthDialog();
        if (result != null) {

            int resultCode = result.intValue();
            switch (resultCode) {
                case TwitterAuthenticateTask.AUTH_SUCCESS: {

                    this.scheduleRefresh();
                    break;
                }
            }
        }


    }






    /**
     * 1 when adapter.selection.hasChecked() is true, else 0; onPrepareActionMode reads it.
     */
    public int getSelectionFlag() {
        if (this.adapter.selection.hasChecked()) {
            return 1;
        } else
            return 0;
    }

    /**
     * Records a normal share and opens the share sheet with can-view "NO" and an empty password.
     */
    @Override
    public void onNormalShare() {
        this.shareMethod = ShareMethod.NORMAL_SHARE;
        this.shareViaEmail("NO", "");
    }

    /**
     * Starts a move of the cached items into the current folder after two checks. Cutting "/A"
     * from "/" and pasting while inside "/A" is refused, because a source path equals the target.
     */
    void pasteSelectedItems() {
        try {

            int isCheckFlag = 0;
            int checkfile = 0;
            // Pasting into the same folder the items came from is refused first.
            if (deletePath.equalsIgnoreCase(currentPath)) {
                AppUtils.showMessage(requireActivity(),
                        requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));
            } else {
                ArrayList<HashMap<String, String>> copyCache = FileListCache.getMapItems();
                // One pass sets isCheckFlag when any source is the target itself and checkfile
                // when at least one name is not yet present in the target.
                for (int i = 0; i <= copyCache.size() - 1; i++) {
                    HashMap<String, String> hashMap = copyCache.get(i);
                    String sourceFolder = hashMap.get("referencefolder");
                    String filename = hashMap.get("filename");
                    String sourcePAth = "";
                    if (sourceFolder.endsWith("/")) {
                        sourcePAth = sourceFolder + filename;
                    } else {
                        sourcePAth = sourceFolder + "/" + filename;
                    }
                    if (sourcePAth.equalsIgnoreCase(currentPath)) {
                        isCheckFlag = 1;
                    }
                    if (!AppUtils.fileExists(requireActivity().getApplicationContext(), currentPath, filename, true)) {
                        checkfile = 1;
                    }

                }
                // The self-target error wins over the name check; the move starts only when at
                // least one item has no same-named file in the target, else every item already
                // exists there.
                if (isCheckFlag == 1) {
                    AppUtils.showMessage(requireActivity(),
                            requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME));

                } else if (checkfile == 1) {
                    showDialog(6);
                    moveTask = new MoveRequestTask(
                            requireActivity().getApplicationContext(), this, true);
                    // Dialog 6 stays up until onUpdate dismisses it.
                    moveTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{currentPath});

                } else {

                    AppUtils.showMessage(requireActivity(),
                            requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILES_FOLDERS_EXISTS));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Splits the selection into files and folders and starts the selection task.
    public void loadSelectionList() {
        Set<String> selections = this.adapter.selection.keys();
        ArrayList<String> files = new ArrayList<String>();
        ArrayList<String> folders = new ArrayList<String>();
        Iterator<String> iterator = selections.iterator();
        while (iterator.hasNext()) {
            String path = iterator.next();

            // When no folder is selected, every selected path goes into files and the folders
            // list stays empty.
            if (selectedFolderCount == 0 || !adapter.selection.getDetails(path).get("filetype").equalsIgnoreCase("folder")) {
                files.add(path);
            } else {
                folders.add(path);
            }
        }
        // Dialog 18 stays up while the RestoreFilesTask works on both lists.
        this.showDialog(18);
        fileSelector = new RestoreFilesTask(
                this.requireActivity(), this, files, folders, defaultValue, "");
        this.fileSelector.execute(new String[0]);
    }

    /**
     * Builds one array of selected paths, giving folders a trailing slash, e.g. "/Docs" becomes
     * "/Docs/" and "/a.txt" stays; it then shows non-cancelable dialog 5 and starts a
     * DeleteFilesTask whose result onSharedItems reads.
     */
    public void startCopyTask() {
        Set<String> selectedItems = this.adapter.selection.keys();
        String paths[] = new String[selectedItems.size()];
        Iterator<String> iterator = selectedItems.iterator();
        int index = 0;

        while (iterator.hasNext()) {
            String path = iterator.next();
            if (adapter.selection.getDetails(path).get("filetype").equalsIgnoreCase("folder")) {
                if (path.endsWith("/")) {
                    paths[index] = path;
                } else {
                    paths[index] = path + "/";
                }
            } else {
                paths[index] = path;
            }
            index++;
        }
        this.showDialog(5);
        this.copyTask = new DeleteFilesTask(this.requireActivity().getApplicationContext(),
                this, "1", "");
        this.copyTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[][]{paths});

    }


    /**
     * Snapshots the selection into FileListCache in iteration order, then shows the paste panel;
     * onUpdate and onCopyTaskCompleted later match result i to cached item i, so this order must
     * not change before the paste.
     */
    void moveSelectedItems() {

        if (this.adapter.selection.size2() > 0) {

            // The folder the items come from, checked again at paste time.
            this.deletePath = this.currentPath;
            // Resets the shared cache so only this selection is in it.
            FileListCache.setMapItems(null);

            Set<String> selectedItems = this.adapter.selection.keys();
            String folderPath = "";
            Iterator<String> iterator = selectedItems.iterator();

            while (iterator.hasNext()) {
                String path = iterator.next();
                int index = path.lastIndexOf("/");
                String filename = path.substring(index + 1);
                folderPath = path.substring(0, index);
                // A root-level entry has an empty folder part, which becomes "/".
                if (folderPath.equalsIgnoreCase("")) {
                    folderPath = "/";
                }
                HashMap<String, String> hashMap = AppUtils.getFileDetails(
                        filename,
                        folderPath, requireActivity().getApplicationContext(), "1");
                FileListCache.getMapItems().add(hashMap);

            }
            showCopyOrMoveMode();
            AppUtils.showMessage(requireActivity(),
                    requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_MOVE_SELECTED));
        } else {

            AppUtils.showMessage(requireActivity(),
                    requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
        }
    }

    /**
     * Ignores rows whose status is "new" or "started"; otherwise saves the arguments, reads the
     * stored do-not-ask-again flag, decides from the current folder whether it is a device path,
     * and toggles the item.
     */
    public void beginSelectedAction(String old, String name, String copyPath, String movePath, String getErrorMessage, CheckBox checkbox, String status) {
        if (!status.equalsIgnoreCase("new") && !status.equalsIgnoreCase("started")) {
            oldName = old;
            newName = name;
            this.copyPath = copyPath;
            this.movePath = movePath;
            errorMessage = getErrorMessage;
            optionCheckBox = checkbox;


            isLoadingSelection = true;

            // Reads "isNeverAskAgain" from the permission preference file, keeping the old value
            // when it is absent.
            SharedPreferences sharedPreferences = this.appContext.getSharedPreferences("IDrivePremissionFile", 0);
            isCancelled = sharedPreferences.getBoolean("isNeverAskAgain", isCancelled);

            ArrayList<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
            this.accessChecker = new FileInfoStore(
                    this.requireActivity().getApplicationContext());
            this.canUpload = this.accessChecker.existsDevicePath(this.currentPath);
            isLoadingSelection = false;
            toggleItemSelection(oldName, newName, this.copyPath, this.movePath, errorMessage, optionCheckBox);


        }


    }

    /**
     * Pull-to-refresh handler: recounts the folder, empties the list at once, shows the loading
     * state and spinner, and restarts loader 1.
     */
    @Override
    public void onRefresh() {

        AppUtils.countBackupItems(
                currentPath, this.requireActivity().getApplicationContext(), true);
        adapter.changeCursor(null);
        this.loadingText.setVisibility(View.VISIBLE);
        this.loadingText.setText(R.string.MESG_LOADING);
        this.progressBar.setVisibility(View.VISIBLE);
        this.swipeRefresh.setRefreshing(true);
        this.reloadList("", 1);
        requireActivity().invalidateOptionsMenu();

    }


    /**
     * Ignores new or started rows while actionPending; otherwise a new or started row returns the
     * adapter to its default mode, and any other row saves its arguments and starts selection with
     * it via selectItem.
     */
    public void handleSelectedAction(String old, String name, String copyPath, String movePath, String getErrorMessage, CheckBox checkbox, String status) {
        if (this.actionPending && (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started"))) {
            return;
        } else {
            if (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started")) {
                this.adapter.setMode(UploadColumns.DEFAULT_MODE, "");
                this.adapter.notifyDataSetChanged();
            } else {
                oldName = old;
                newName = name;
                this.copyPath = copyPath;
                this.movePath = movePath;
                errorMessage = getErrorMessage;
                optionCheckBox = checkbox;

                isPaused = true;
                ArrayList<HashMap<String, String>> filteredList = new ArrayList<HashMap<String, String>>();
                SharedPreferences sharedPreferences = this.appContext.getSharedPreferences("IDrivePremissionFile", 0);
                isCancelled = sharedPreferences.getBoolean("isNeverAskAgain", isCancelled);

                this.accessChecker = new FileInfoStore(
                        this.requireActivity().getApplicationContext());
                this.canUpload = this.accessChecker.existsDevicePath(this.currentPath);

                isPaused = false;
                selectItem(oldName, newName, copyPath, movePath, errorMessage, checkbox);

            }
        }
    }

    /**
     * Loader callback: swaps in the new cursor, then picks what to show from the loader's status
     * string and row count, and finally recomputes pull-to-refresh.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // Ends the load-in-progress state that getLoadInProgress and the options menu read.
            isCreated = false;
            isFullscreen = true;
            String taskStatus = "";
            if (this.syncTask2 != null) {
                taskStatus = this.syncTask2.getStatus();
            }
            // swapCursor hands over the new cursor; onLoaderReset swaps in null when the loader
            // resets.
            adapter.swapCursor(data);
            this.emptyText.setText("");
            this.loadingText.setText("");
            this.loadingText.setVisibility(View.GONE);
            this.requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
            this.emptyText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            // A successful load with no rows picks an empty text by category: photos and videos
            // show backup progress while a backup runs in the start folder, and other categories
            // choose between emptyText and loadingText by canUpload.
            if (taskStatus.equalsIgnoreCase("SUCCESS") && data != null && data.getCount() <= 0) {
                progressBar.setVisibility(View.INVISIBLE);
                this.loadingText.setVisibility(View.GONE);
                if (this.currentCategory.equalsIgnoreCase("photos")) {
                    if (AppUtils.isBackupRunning(this.requireActivity().getApplicationContext())
                            && this.backupInProgress
                            && this.currentPath.equals(this.backupFolder)) {
                        this.emptyText.setVisibility(View.VISIBLE);
                        this.emptyText.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);

                    } else {
                        if (this.canUpload) {
                            this.emptyText.setText(R.string.no_photos);
                            this.emptyText.setVisibility(View.VISIBLE);
                        } else {
                            this.loadingText.setVisibility(View.VISIBLE);
                            this.loadingText.setText(R.string.no_files);
                        }
                    }

                } else if (this.currentCategory.equalsIgnoreCase("videos")) {

                    if (AppUtils.isBackupRunning(this.requireActivity().getApplicationContext())
                            && this.backupInProgress
                            && this.currentPath.equals(this.backupFolder)) {
                        this.emptyText.setVisibility(View.VISIBLE);
                        this.emptyText
                                .setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
                    } else {
                        if (this.canUpload) {
                            this.emptyText.setVisibility(View.VISIBLE);
                            this.emptyText.setText(R.string.NOVIDEO_TOUPLOAD);
                        } else {
                            this.loadingText.setVisibility(View.VISIBLE);
                            this.loadingText.setText(R.string.no_files);
                        }
                    }

                } else if (this.currentCategory.equalsIgnoreCase("Other Files")) {
                    if (this.canUpload) {
                        this.emptyText.setVisibility(View.VISIBLE);
                        this.emptyText.setText(R.string.no_files);
                    } else {
                        this.loadingText.setVisibility(View.VISIBLE);
                        this.loadingText.setText(R.string.no_files);
                    }

                } else if (this.currentCategory.equalsIgnoreCase("Apps")) {
                    if (this.canUpload) {
                        this.emptyText.setVisibility(View.VISIBLE);
                        this.emptyText.setText(R.string.no_apps);
                    } else {
                        this.emptyText.setText(R.string.no_files);
                        this.emptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.loadingText.setVisibility(View.VISIBLE);
                    this.loadingText.setText(R.string.no_files);
                }

                this.countView.setVisibility(View.GONE);
                // isLoading is set by openFolder in landscape; here it is cleared, dialog 1 is
                // closed and the list reloads through loader 0.
                if (isLoading) {
                    isLoading = false;
                    this.dismissDialog(1);
                    this.reloadFileList();
                }
            } else if (taskStatus.equalsIgnoreCase("SUCCESS") && data != null && data.getCount() > 0) {
                progressBar.setVisibility(View.INVISIBLE);
                this.loadingText.setText("");
                this.loadingText.setVisibility(View.GONE);
                this.loadOfflineItems();
                if (this.bottomBar.getVisibility() != View.VISIBLE) {
                    this.countView.setVisibility(View.VISIBLE);
                    this.countView.setText(AppUtils
                            .getFolderCount(
                                    this.requireActivity(), this.currentPath,
                                    "0", true)
                            + this.getResources().getString(R.string.folders)
                            + AppUtils
                            .getFileCount(this.requireActivity(),
                                    this.currentPath, "1", true)
                            + this.getResources().getString(R.string.files));

                } else {
                    this.countView.setVisibility(View.GONE);
                }
                // With fewer than 4 rows after a landscape open the list is reloaded once more
                // before dialog 1 closes.
                if (this.restoreOnResume) {

                    if (data.getCount() >= 4) {
                        this.dismissDialog(1);
                    } else {
                        this.reloadFileList();
                        this.dismissDialog(1);
                    }
                    this.restoreOnResume = false;
                } else {
                    this.dismissDialog(1);
                }

            } else if (taskStatus.equalsIgnoreCase("invalid username or password")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() :: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            } else if (taskStatus.equalsIgnoreCase("INVALID PASSWORD")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() :: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

            } else if (taskStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
                // nothing is shown for an invalid server address
            } else if (taskStatus
                    .contains("ACCOUNT NOT YET CONFIGURED")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() 1:: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.accountnotyetconfigured));


            } else if (taskStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() 2:: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if (taskStatus.equalsIgnoreCase("you are trying to access a canceled account.")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() 3:: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));

            } else if (taskStatus.contains("ACCOUNT IS BLOCKED")) {
                AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onLoadFinished() 4:: " + taskStatus);
                AppUtils.deleteAllData(requireActivity().getApplicationContext());
                AppUtils.showAccountMessage(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));

            } else if (taskStatus.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (taskStatus.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.showAlertMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (taskStatus.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {

                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
            } else if (taskStatus.equalsIgnoreCase(getResources().getString(R.string.invalid_path))) {

                AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.invalid_path_error_message));
            } else if (taskStatus.equalsIgnoreCase(AppUtils.getConnectionErrorMessage(this.appContext))) {
                if (this.adapter != null && this.adapter.getItemCount() == 0) {
                    this.loadingText.setVisibility(View.VISIBLE);
                    this.loadingText.setText(AppUtils.getConnectionErrorMessage(this.appContext));
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    Toast.makeText(
                            this.appContext, AppUtils.getConnectionErrorMessage(this.appContext), Toast.LENGTH_SHORT).show();

                }

            } else {
                if (!taskStatus.equals("")) {
                    AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), taskStatus);
                }
                this.emptyText.setVisibility(View.VISIBLE);
                this.emptyText.setText(R.string.no_files);
            }

            // Refresh indicator off; pull-to-refresh is re-enabled only when the list is at its
            // top.
            requireActivity().invalidateOptionsMenu();
            this.swipeRefresh.setRefreshing(false);
            boolean enable = false;
            // Pull-to-refresh is turned on only when layoutManager.findFirstVisibleItemPosition() reports 0 and the first
            // child view is absent or flush with the top; in every other case it stays off after a
            // load.
            if (this.layoutManager.findFirstVisibleItemPosition() == 0) {
                View view =  this.recyclerView.getChildAt(0);
                if (view == null || (view.getTop() == 0)) {
                    enable = true;
                }
            }
            this.swipeRefresh.setEnabled(enable);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes text mime type, mail and share flags, the can-view status and the password to the
     * share sheet as its arguments.
     */
    public void shareViaEmail(String status, String password) {
        Bundle passBundle = new Bundle();

        passBundle.putString("mimetype", "text/*");
        passBundle.putString("mail", "yes");
        passBundle.putString("share", "yes");
        passBundle.putString("sharecanview", status);
        passBundle.putString("sharepassword", password);
        this.showExportDialog(passBundle);


    }

    /**
     * Shows dialog 2, which onFinish dismisses when the rename completes.
     */
    @Override
    public void onProgressStarted() {
        this.showDialog(2);
    }

	/**
	 * "search" or "shortcut" from the start intent; when set, onCreateView opens the folder
	 * directly and handleBack finishes the activity once back at the start path.
	 */
	private String category = null;

	/**
	 * Start path; with a category set, back from here finishes the host activity.
	 */
	private String downloadPath = "";
	/**
	 * CopyPasteTask started by checkMoveTarget; onCopyTaskCompleted reads it.
	 */
	private CopyPasteTask copyTask2 = null;
	/**
	 * RenameTask started by renameItem; onFinish reads its result and names.
	 */
	private RenameTask dialogHelper = null;
	private HttpDiskCache syncTask = null;

	private TwitterAuthTask authTask;

	/**
	 * Tweet text from onFileNameEntered; the retweet message quotes it.
	 */
	private String currentPath2;

	/**
	 * Refreshed from the "syncEnabled" preference in onCreateView and onCreateLoader.
	 */
	public String pendingQuery = "";

	/**
	 * Back key handler. It trims the breadcrumb, marks the move as a back step, then either ends
	 * selection mode, leaves copy or move mode at the root, returns to the dashboard, or climbs
	 * one folder; with a category set it finishes the activity at the start path or root.
	 */
	public void handleBack(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// Removes the last breadcrumb segment, "/Home/Docs/Work" giving "/Home/Docs"; a
				// breadcrumb without "/" makes substring throw, which the empty catch absorbs.
				if (!currentPath.equals("/")) {
					breadcrumbPath = breadcrumbPath.substring(0, breadcrumbPath.lastIndexOf("/"));
				}
			} catch (Exception e) {
			}
			// hasSelection keeps openFolder from appending a segment, and the sync flag makes it
			// restart loader 0.
			hasSelection = true;
			DEFAULT_SYNC_FLAG = true;
			canShare = false;
			if (category == null) {
				// Without a category, back ends an open selection first.
				if (adapter.getListMode() == UploadColumns.SELECTION_MODE.intValue()) {
					// We are selecting.
					if (actionMode != null)
						actionMode.finish();
					actionPending = false;
				} else {
					// At the root, back during copy or move reopens the root and leaves paste
					// mode; otherwise it goes to the dashboard.
					if (currentPath.equalsIgnoreCase("/")) {
						// we are at topmost level of browse section
						if (actionMode != null)
							actionMode.finish();
						actionPending = false;
						if (actionType.equalsIgnoreCase("copy") || actionType.equalsIgnoreCase("move")) {
							openFolder(currentCategory, currentPath);
							resetRestoreView();
						} else {
							returnToDashboard();
						}
					} else {
						// we are in a nested sub-folder
						if (!currentPath.endsWith("/"))
							currentPath += "/";
						// The default phone name maps back to the accountName, "_" and cloudRoot
						// form before the path is cut.
						if (currentCategory.equalsIgnoreCase(getResources().getString(R.string.DEFAULT_PHONE_NAME))) {
							currentCategory = accountName + "_" + cloudRoot;
						}
						// Cuts currentPath at the last occurrence of the category: "/Docs/Work/"
						// with "Work" gives "/Docs/", and the new category becomes "Docs".
						int index = currentPath.lastIndexOf(currentCategory);
						if (index != -1) {
							currentPath = currentPath.substring(0, index);
						}
						// Reaching "" or "/" resets to the root with an empty category, which
						// openFolder turns into "Sync".
						if (currentPath.equalsIgnoreCase("/") || currentPath.equalsIgnoreCase("")) {
							currentPath = "/";
							currentCategory = "";
						} else {
							//display previous sub-folder level
							currentCategory = currentPath.substring(0, currentPath.lastIndexOf("/"));
							currentCategory = currentCategory.substring(currentCategory.lastIndexOf("/") + 1, currentCategory.length());
						}
						openFolder(currentCategory, currentPath);
					}
				}
			} else {
				// With a category set, back at the start path or root finishes the host activity;
				// otherwise it climbs the same way, without the check for a missing category.
				if (currentPath.equalsIgnoreCase(downloadPath) || currentPath.equalsIgnoreCase("/")) {
					IDriveApplication.isForeground = false;
					requireActivity().finish();
					return;
				} else {
					if (!currentPath.endsWith("/"))
						currentPath += "/";
					currentPath = currentPath.substring(0,currentPath.lastIndexOf(currentCategory));
					currentCategory = currentPath.substring(0,currentPath.lastIndexOf("/"));
					currentCategory = currentCategory.substring(currentCategory.lastIndexOf("/")+1,currentCategory.length());
					openFolder(currentCategory, currentPath);
				}
			}
		}
	}

	/**
	 * Invoked by the LoaderManager when the loaded data is about to be freed.
	 * The adapter releases its cursor here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null); // this causes the adapter to release its data
	}

	/**
	 * Restarts the loader under loader_id on the activity's loader manager, which calls
	 * onCreateLoader again with that ID; callers use 0 and 1. The query argument is not read, and
	 * the method returns true every time.
	 */
	public Boolean reloadList(String query, int loader_id) {
		Fragment detailFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
		new BackupListFragment();
		if (detailFragment != null && detailFragment.getClass() == BackupListFragment.class) {
			FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
			Fragment f = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (f != null) {
				ft.remove(f);
			}
		}
		// Counts are hidden until onLoadFinished shows them again.
		countView.setVisibility(View.GONE);
		requireActivity().getSupportLoaderManager().restartLoader(loader_id, null, this);
		// The restore bar shows while AppUtils reports pending items of kind "1".
		if (AppUtils.getPendingCount(hostActivity, "1") > 0) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.GONE);
		}

		// With no rows yet the loading text and spinner show, and the empty text hides.
		if (adapter.getItemCount() == 0) {
			loadingText.setVisibility(View.VISIBLE);
			loadingText.setText(R.string.MESG_LOADING);
			progressBar.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.INVISIBLE);
		}
		return true;
	}

	/**
	 * Finds the dialog by the tag showDialog used, the ID followed by "_dialog", e.g. 18 gives
	 * "18_dialog"; a missing dialog or any exception is ignored.
	 */
	public void dismissDialog(int dialogId) {
		try {
			DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(String.valueOf(dialogId) + "_dialog");
			if (null != dialog)
				dialog.dismiss();
		} catch (Exception ex) {}
	}

	/**
	 * Closes the share sheet shown by showExportDialog under "exportdialog"; a missing one is
	 * ignored.
	 */
	public void dismissExportDialog() {
		try {
			DialogFragment dialog= (DialogFragment) getFragmentManager().findFragmentByTag("exportdialog");
			if (null != dialog)
				dialog.dismiss();
		} catch (Exception ex) {}
	}

	// authenticate with Twitter
	void startTwitterAuth() {
		if(AppPrefs.getPreferences().contains("user_token")) {
			startFileTask("", "");
		}else {
			((ActivityCallback)requireActivity()).setCallerName(getClass().getName());
			showDialog(13);
			authTask = new TwitterAuthTask(requireActivity(),this);
			authTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
		}
	}

	/**
	 * Closes the auth dialog from showTwitterAuth; unlike the other dismiss helpers, it has no try
	 * around the lookup.
	 */
	void dismissTwitterAuthDialog() {
		DialogFragment dialog;
		dialog = (DialogFragment) getFragmentManager().findFragmentByTag("twitterauthdialog");
		if (null != dialog)
			dialog.dismiss();
	}

	void dismissTwitterPostDialog() {
		try {
			DialogFragment dialog= (DialogFragment) getFragmentManager().findFragmentByTag("twitterpostdialog");
			if (null != dialog)
				dialog.dismiss();
		} catch (Exception ex) {}
	}

	/**
	 * Closes dialog 14 and reads the TweetTask result: SUCCESS shows a message, "Authenticate"
	 * restarts authentication, "retweet" says the quoted text cannot be sent, and other results
	 * show as text, or as a no-internet message when offline; a null result shows nothing.
	 */
	@Override
	public void onTweetFinished() {
		dismissDialog(14);
		String result = contextMenuHelper.getResultStatus();
		if(result != null) {
			if (result.equalsIgnoreCase("SUCCESS")) {
				AppUtils.showMessage2(requireActivity(),
						requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_TWEET));
			} else if(result.equalsIgnoreCase("Authenticate")) {
				startTwitterAuth();
			} else if(result.equalsIgnoreCase("retweet")) {
				AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(),
						appContext.getResources().getString(R.string.THE_TWEET) + currentPath2 +
								appContext.getResources().getString(R.string.CAN_NOT_SENT));
			} else {
				String msg = "";
				if(AppUtils.isNetworkConnected(requireActivity())) {
					msg = result;
					AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), msg);
				}else {
					msg = AppUtils.getNoInternetMessage(appContext);
					AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), msg);
				}
			}
		}
	}

	/**
	 * Closes dialog 18 and, on SUCCESS only, restarts loader 0.
	 */
	@Override
	public void onUrlReceived(String status) {
		try{
			dismissDialog(18);
			if((status != null) && (status.equalsIgnoreCase("SUCCESS")))
				reloadList("", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Move completion: leaves paste mode, then on SUCCESS notifies other clients and rewrites
	 * local records for each item the server moved; failures show messages, and dialog 6 closes
	 * whatever the result, including null.
	 */
	@Override
	public void onUpdate() {
		String resultVal;
		resetRestoreView();
		resultVal = moveTask.getResult();
		if(resultVal != null) {
			if(resultVal.equalsIgnoreCase("SUCCESS")) {
				// With no stored web socket server name the code goes out through PushNotifier;
				// otherwise through the web socket controller.
				if(AppPrefs.getPreferences().getString("syncWebSocketServerName", "").isEmpty()){
					PushNotifier pushNotifier = new PushNotifier(requireActivity().getApplicationContext());
					pushNotifier.execute(new String[]{"", "1004"});
				} else {
					WebSocketManager.INSTANCE.getController().sendNotification(1004);
				}
				String destPath = moveTask.getRequestParam();
				int movedFiles = 0;
				ArrayList<Hashtable<String, String>> results = moveTask.getResults();
				// Result i belongs to cached item i because both follow the order
				// moveSelectedItems built.
				for(int i = 0;i < results.size(); i++) {
					if(results.get(i).get("result").equalsIgnoreCase("SUCCESS")) {
						++movedFiles;
						HashMap<String,String> oldObject = (HashMap<String, String>) FileListCache.getMapItems().get(i);
						String referencedFolder = oldObject.get("referencefolder");
						String fileName = oldObject.get("filename");
						// Paths are joined with one slash: destination "/B" and "a.txt" give
						// "/B/a.txt", source folder "/A/" gives "/A/a.txt".
						String destinationPathWithKey = destPath.endsWith("/") ? destPath+fileName : destPath+"/"+fileName;
						String sourcePath = referencedFolder.endsWith("/") ? referencedFolder+fileName : referencedFolder+"/"+fileName;
						AppUtils.updateFileRecord(requireActivity().getApplicationContext(),fileName,fileName,referencedFolder,destPath);
						AppUtils.updateFileVersionRecord(requireActivity().getApplicationContext(), fileName, fileName, referencedFolder, destPath,true);
						AppUtils.moveTempFile(requireActivity().getApplicationContext(),sourcePath,destinationPathWithKey,fileName);
						AppUtils.onSyncStub(requireActivity().getApplicationContext(), fileName, fileName, referencedFolder, destPath);
						OfflineStore.updateReferenceFolder(requireActivity().getApplicationContext(),fileName,referencedFolder,destPath, "1");
						OfflineStore.moveTempFile(requireActivity().getApplicationContext(),sourcePath,destinationPathWithKey,fileName, "1");

					}
				}
				// With at least one item moved the list reloads and the host opens the sync
				// folder; with none, every item already existed at the target.
				if(movedFiles > 0 ) {
					AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_MOVE_FILE_FOLDER));
					reloadList("", 0);
					actionListener.openFolder(0, "sync");
				} else {
					AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILE_EXISTS));
				}
			}
			else if(resultVal.toLowerCase().contains("invalid username or password") || (resultVal.equalsIgnoreCase("INVALID PASSWORD"))) {
					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onMoveTaskCompleted() :: "+resultVal);
					AppUtils.deleteAllData(requireActivity().getApplicationContext());
					AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			}else if(resultVal.equalsIgnoreCase("you are trying to access a canceled account.")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onMoveTaskCompleted() 1:: "+resultVal);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
			} else if(resultVal.contains("ACCOUNT IS BLOCKED")) {
					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onMoveTaskCompleted() 2:: "+resultVal);
					AppUtils.deleteAllData(requireActivity().getApplicationContext());
					AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
			} else if(resultVal.indexOf("INVALID SERVER ADDRESS") != -1) {
				startSyncLogin();
				AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
			} else if(resultVal.contains("ACCOUNT NOT YET CONFIGURED")) {
					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onMoveTaskCompleted() 3:: "+resultVal);
					AppUtils.deleteAllData(requireActivity().getApplicationContext());
					AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
			} else if(resultVal.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onMoveTaskCompleted() 4:: "+resultVal);
					AppUtils.deleteAllData(requireActivity().getApplicationContext());
					AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if(resultVal.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMessage(requireActivity(),requireActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}else if(resultVal.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
			} else if(!resultVal.equalsIgnoreCase("")) 
				Toast.makeText(requireActivity().getApplicationContext(), resultVal, Toast.LENGTH_SHORT).show();
		}
		dismissDialog(6);
	}

	@Override
	public void onCopyTaskCompleted() {
		if(hostActivity.isFinishing())
			return;
		int processedFileCount = 0;
		resetRestoreView();
		String resultVal = copyTask2.getResult();
		if(resultVal.equalsIgnoreCase("SUCCESS")) {
			if(AppPrefs.getPreferences().getString("syncWebSocketServerName", "").isEmpty()){
				PushNotifier pushNotifier = new PushNotifier(requireActivity().getApplicationContext());
				pushNotifier.execute(new String[]{"", "1001"});
			} else {
				WebSocketManager.INSTANCE.getController().sendNotification(1001);
			}
			String destinationPath = copyTask2.getPath();
			ArrayList<Hashtable<String,String>> copiedFiles = copyTask2.getCopiedFiles();
			for(int i = 0; i < copiedFiles.size(); i++) {
				if(copiedFiles.get(i).get("result").equalsIgnoreCase("SUCCESS")) {
					processedFileCount++;
					// The cached map is edited in place, so after this its referencefolder is the
					// destination.
					HashMap<String,String> oldObject = (HashMap<String, String>) FileListCache.getMapItems().get(i);
					oldObject.remove("referencefolder");
					oldObject.put("referencefolder",destinationPath);
					// When AppUtils.verifyCredentialsLocal returns true for the new folder and
					// name the record's attributes are updated; otherwise the map is saved as a
					// new record.
					if(AppUtils.verifyCredentialsLocal(requireActivity().getApplicationContext(), oldObject.get("referencefolder"), oldObject.get("filename")))
						AppUtils.updateFileAttributes(requireActivity().getApplicationContext(), oldObject.get("filename"), oldObject.get("referencefolder"),oldObject.get("contentlength"), oldObject.get("lastmodifieddate"), oldObject.get("hasthumbnail"),oldObject.get("version"), true);
					else
						AppUtils.saveFileRecord(oldObject, requireActivity().getApplicationContext(),true);
				}
			}

			// At least one copied item reloads the list and opens the sync folder; none means
			// every item already existed.
			if(processedFileCount > 0) {
				AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_COPY_FILE_FOLDER));
				reloadList("", 0);
				actionListener.openFolder(0, "sync");
			} else {
				AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS));
			}
		} else if(resultVal.toLowerCase().contains("invalid username or password") || (resultVal.equalsIgnoreCase("INVALID PASSWORD"))) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onCopyTaskCompleted() :: "+resultVal);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
		}else if(resultVal.equalsIgnoreCase("you are trying to access a canceled account.")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onCopyTaskCompleted() 1:: "+resultVal);
			AppUtils.deleteAllData(requireActivity().getApplicationContext());
			AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
		} else if(resultVal.contains("ACCOUNT IS BLOCKED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onCopyTaskCompleted() 2:: "+resultVal);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
		} else if(resultVal.indexOf("INVALID SERVER ADDRESS") != -1) {
			startSyncLogin();
			AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
		} else if(resultVal.contains("ACCOUNT NOT YET CONFIGURED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onCopyTaskCompleted() 3:: "+resultVal);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
		} else if(resultVal.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onCopyTaskCompleted() 4:: "+resultVal);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		} else if(resultVal.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			AppUtils.showMessage(requireActivity(),requireActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else if(resultVal.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
			AppUtils.showMessage2(requireActivity(),requireActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
		} else if(!resultVal.equalsIgnoreCase("")) 
			Toast.makeText(requireActivity().getApplicationContext(), resultVal, Toast.LENGTH_SHORT).show();
		dismissDialog(7);
	}

	@Override
	public void onTargetChosen(Intent intent) {
		dismissExportDialog();
		this.intent = intent;

		final BaseBundle extras = intent.getExtras();

		lastSearch = extras.getString("name");

		final String canView = extras.getString("sharecanview");
		final String password = extras.getString("sharepassword");

		startFileTask(canView, password);

		// A target name containing "facebook" switches the share method to posting on a wall.
		if (lastSearch.indexOf("facebook") != -1) {
			shareMethod = ShareMethod.POST_ON_WALL;
		}
	}
	
	private ShareDialog facebookAdsHelper = null;
	
	/** The open dialog, if any */
	private DialogFragment activeDialog = null;
	
	
	public boolean supportsTwoPane = false;
	
	private BroadcastReceiver statusReceiver;
	
	/**
	 * Select-all worker: walks every cursor row from the first and adds it to the selection with
	 * the same device checks as toggleItemSelection, then sets the button label from whether every
	 * row is now selected. It stops at once when the adapter is in normal mode.
	 */
	public void addCursorFiles(Cursor cursor, HashMap<Integer, String> uploadModes) {
		TextView selectOption;
		if (cursor != null) {
			FileListAdapter.Selection target = adapter.selection;
			HashMap<String, String> params = null;
			CheckBox checkView;
			String fileName = null;
			String fileType = null;
			String version = null;
			String hasThumb = null;
			String fileNamePath = null;
			// An empty or null cursor adds nothing, but the label is still set below.
			if(cursor.getCount()>0) {
				cursor.moveToFirst();
				do {
					if (adapter.getListMode() == UploadColumns.NORMAL_MODE.intValue()) {
						break;
					}
					fileName = cursor.getString(cursor.getColumnIndex("filename"));
					fileType = cursor.getString(cursor.getColumnIndex("filetype"));
					cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
					hasThumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
					version = cursor.getString(cursor.getColumnIndex("version"));
					if (currentPath.endsWith("/")) {
						fileNamePath = currentPath + fileName;
					} 
					else {
						fileNamePath = currentPath + "/" + fileName;
					}
					allSelected = false;
					// Finds the first checkbox in the list view tree and ticks it in selection
					// mode.
					checkView = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);
					params = new HashMap<String, String>();
					try {
						Context context = requireActivity().getApplicationContext();
						accessChecker = new FileInfoStore(context);
						if (accessChecker.existsDevicePath(fileNamePath)) {
							if(accessChecker.isCurrentDevicePath(fileNamePath)) {
								canShare = true;
							}
							
							allSelected = true;
							
						} 
						else {
							if (accessChecker.existsDevicePath(currentPath)) {
								if (fileNamePath.endsWith("Contacts")
										|| fileNamePath.endsWith("Photos") || fileNamePath.endsWith("Videos")
										|| fileNamePath.endsWith("Calendar") || fileNamePath.endsWith("Call Logs") 
										|| fileNamePath.endsWith("Other Files") || fileNamePath.endsWith("SMS") 
										|| fileNamePath.endsWith("Apps") || fileNamePath.endsWith("Music")) {
									canShare = true;
									allSelected = true;
								}
							}
						}
					} 
					catch (Exception e) {
					} 
					if (fileType.equals("0")) {
						params.put("filetype", "folder");
						params.put("filethumb", hasThumb);
						params.put("filename", fileName);
						params.put("fileversion", version);
						// Device category folders are added only when their key is in uploadModes:
						// Contacts 0, Photos 1, Videos 2, Calendar 4, SMS 5, Call Logs 6, Music 7,
						// Apps 8, Other Files 9.
						if (allSelected == true) {
							// Device folders are added only when their upload mode is present
							if ((fileName.equals("Contacts") && uploadModes.containsKey(0)) 
									|| (fileName.equals("Photos") && uploadModes.containsKey(1)) 
									|| (fileName.equals("Videos") && uploadModes.containsKey(2))
									|| (fileName.equals("Calendar") && uploadModes.containsKey(4))
									|| (fileName.equals("Call Logs") && uploadModes.containsKey(6))
									|| (fileName.equals("Other Files") && uploadModes.containsKey(9))
									|| (fileName.equals("SMS") && uploadModes.containsKey(5))
									|| (fileName.equals("Apps") && uploadModes.containsKey(8))
									|| (fileName.equals("Music") && uploadModes.containsKey(7))) {
								target.add(fileNamePath, params, allSelected);
								
							}

						}
						else {
							target.add(fileNamePath, params, allSelected);

						}
						// selectedFolderCount grows for each folder row read, and allSelected2
						// drops to false.
						selectedFolderCount++;
						
						if (allSelected2==true) {
							allSelected2 = false;
						}
					} 
					else {
						params.put("filetype", "file");
						params.put("filethumb", hasThumb);
						params.put("filename", fileName);
						params.put("fileversion", version);
						target.add(fileNamePath, params, allSelected);
						
					}
					if (checkView != null) {
						if (adapter.getListMode() == UploadColumns.SELECTION_MODE.intValue()) {
							checkView.setChecked(true);
						}
					}
				} while (cursor.moveToNext());
			}
		}
		// With every row selected, e.g. 8 of 8, the button reads Deselect all, else Select all.
		if (adapter.getItemCount() == adapter.selection
				.size2()) {
					selectOption = selectAllButton;
					selectOption.setText(R.string.restore_deselect_all);
				} 
				else {
					selectOption = selectAllButton;
					selectOption.setText(R.string.restore_select_all);
				}
	}

	/** Renames the current item to the name entered in the given text box
	 * 
	 * @param textView the text box holding the new name
	 */
	public void renameItem(ClearableEditText textView) {
		// Hides the keyboard before any check so an error message is not covered.
		InputMethodManager inputManager = (InputMethodManager)requireActivity().getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		String fileName = textView.getText().toString().trim();
		destinationRoot = "";
		FragmentActivity activity;
		Context appContext;
		String message;
		// The name is trimmed first, so an input of spaces counts as empty.
		if (fileName.equals("") || fileName.length() <= 0) {
			activity = requireActivity();
			appContext = requireActivity().getApplicationContext();
			message = requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_RENAME_EMPTY);
			AppUtils.showMessage2(activity, appContext, message);

		} 
		else if (currentFolder.equals(fileName)) {
			activity = requireActivity();
			appContext = requireActivity().getApplicationContext();
			message = requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS);
			AppUtils.showMessage2(activity, appContext, message);

		} 
		else if (AppUtils.hasInvalidFileNameChars(fileName)) {
			activity = requireActivity();
			appContext = requireActivity().getApplicationContext();
			message = getResources().getString(R.string.ERROR_FILENAME_CHARACTERS_TEXT) + " < > ` / ? | : * \" .";
			AppUtils.showMessage2(activity, appContext, message);

			return;
		} 
		else {
			// Only an accepted name closes dialog 3, so after an error it stays open for editing;
			// the task gets the old name, the new name and the folder.
			dismissDialog(3);
			dialogHelper = new RenameTask(requireActivity().getApplicationContext(), this, true);
			dialogHelper.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{currentFolder, fileName, currentPath});
		}

	}
	
	/** Checks the paste target and starts the paste when no item conflicts with it */
	void checkMoveTarget() {
		if (!deletePath.equalsIgnoreCase(currentPath)) {
			boolean allowed = false;
			boolean noConflict = false;
			String sourceFolder;
			String sourceFile;
			String sourcePath;
			ArrayList<HashMap<String, String>> sourceList = null;
			sourceList = FileListCache.getMapItems();
			for (int index = 0; index < sourceList.size(); index++) {
				sourceFolder = sourceList.get(index).get("referencefolder");
				sourceFile = sourceList.get(index).get("filename");
				if (sourceFolder.endsWith("/")) {
					sourcePath = sourceFolder + sourceFile;
				} else {
					sourcePath = sourceFolder + "/" + sourceFile;
				}
				// allowed is set when a cached source is the target folder itself, e.g. copying
				// "/A" while inside "/A".
				if (sourcePath.equalsIgnoreCase(currentPath)) {
					allowed = true;
				}
				// noConflict is set when at least one name has no local record in the target;
				// copying only "x.txt" into a folder that already has it leaves it false.
				if (!AppUtils.isRecordPresent(requireActivity().getApplicationContext(), currentPath,sourceFile, true)) {
					noConflict = true;
				}
			}
			// The self-target check wins; the copy then starts only when some item is free, shows
			// dialog 7, and reports to onCopyTaskCompleted.
			if (!allowed) {
				FragmentActivity activity;
				Context appContext;
				String message;
				if (noConflict) {
					showDialog(7);
					copyTask2 = new CopyPasteTask(requireActivity().getApplicationContext(), this, true);
					copyTask2.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{currentPath});
				} 
				else {
					activity = requireActivity();
					appContext = requireActivity().getApplicationContext();
					message = getResources().getString(R.string.ERROR_FILES_FOLDERS_EXISTS);
					AppUtils.showMessage2(activity, appContext, message);
				}
			} 
			else {
				FragmentActivity activity = requireActivity();
				Context appContext = requireActivity().getApplicationContext();
				String message = getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME);
				AppUtils.showMessage2(activity, appContext, message);
			}
		} 
		else {
			FragmentActivity activity = requireActivity();
			Context appContext = requireActivity().getApplicationContext();
			String message = getResources().getString(R.string.ERROR_SOURCE_DESTINATION_SAME);
			AppUtils.showMessage2(activity, appContext, message);
		}
	}

	/**
	 * A selection containing a folder shows dialog 19 first; a files-only selection goes straight
	 * to loadSelectionList; an empty one shows an error.
	 */
	public void restoreSelected() {
		if (adapter.selection.size2() > 0) {
			if (selectedFolderCount > 0) {
				showDialog(19);
			} else {
				loadSelectionList();
			}
		} 
		else {
			FragmentActivity activity = requireActivity();
			Context appContext = requireActivity();
			String message = getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE);
			AppUtils.showMessage2(activity, appContext, message);
		}
	}
	
	public void onTaskUpdate(Integer percent, String file, String message, String itemInfo, String destination) {

	}

	/** Cancels any ongoing background job(s) */
	
	public void stopSync() {
		if (fileSelector != null) {
			if (fileSelector.getStatus() != BackgroundTask.Status.FINISHED) {
				fileSelector.cancel(true);
			}
		}
		// The host's download work is cancelled only when it is a SyncFileListActivity.
		if (hostActivity instanceof SyncFileListActivity) {
			((SyncFileListActivity) hostActivity).cancelDownloadWork();
		}
		
	}
	
	/**
	 * Copies the selection into FileListCache history as FileEntry objects and starts the share
	 * task. One entry uses plain adds, 2 to 500 entries add at rising indexes and mark a normal
	 * share, and more than 500 show a limit message with the mode left open.
	 */
	void shareSelected(ActionMode mode) {
		FragmentActivity activity;
		Context appContext;
		String message;
		if (adapter.selection.size2() > 0) {
			if (adapter.selection.size2() == 1) {
				// Resetting the history list makes the share cover only this selection.
				FileListCache.setHistoryItems(null);
				String path;
				// The loop body reads the next key into path, and the update clause then appends
				// that key's entry, so each key is added once after being read.
				for (Iterator<String> iter = adapter.selection.keys()
						.iterator(); iter.hasNext(); FileListCache
						.getHistoryItems()
						.add(new FileEntry(path, adapter.selection.getDetails(path)
								.get("filetype").toString(),
								adapter.selection.getDetails(path)
										.get("filename").toString(),
								adapter.selection.getDetails(path)
										.get("filethumb").toString(),
								adapter.selection.getDetails(path)
										.get("fileversion").toString(),
								"1", ""))) {
					path = (String) iter.next();
				}
				startFolderLoader();
				mode.finish();
			} else if (adapter.selection.size2() > 500) {
				activity = requireActivity();
				appContext = requireActivity()
						.getApplicationContext();
				message = requireActivity()
						.getApplicationContext().getResources()
						.getString(R.string.share_files_limit_message);
				AppUtils.showMessage2(activity, appContext, message);

			} else {
				accountInfo = ShareMethod.NORMAL_SHARE;
				FileListCache.setHistoryItems(null);
				int counter = 0;
				String path;
				for (Iterator<String> iter = adapter.selection.keys()
						.iterator(); iter.hasNext(); FileListCache
						.getHistoryItems()
						.add(counter++,
								new FileEntry(path, adapter.selection
										.getDetails(path)
										.get("filetype").toString(),
										adapter.selection
												.getDetails(path)
												.get("filename")
												.toString(), adapter.selection
												.getDetails(path)
												.get("filethumb")
												.toString(), adapter.selection
												.getDetails(path)
												.get("fileversion")
												.toString(), "1", ""))) {
					path = (String) iter.next();
				}
				startFolderLoader();
				mode.finish();
			}
		} 
		else {
			activity = requireActivity();
			appContext = requireActivity().getApplicationContext();
			message = getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE);
			AppUtils.showMessage2(activity, appContext, message);

		}
	}
	
	/** Tells whether several items are selected and, for a single one, its file type */
	public SelectionInfo getSelectionInfo() {
		SelectionInfo selection = new SelectionInfo();
		// isMultiple is true for two or more entries; fileType is the single entry's "filetype"
		// value, "folder" or "file", and empty for zero or many.
		selection.isMultiple = adapter.selection.size2() > 1;
		if (adapter.selection.size2() == 1) {
			String manyFile = null;
			for (Iterator<String> iter = adapter.selection.keys().iterator(); iter.hasNext();) {
				manyFile = (String) iter.next();
			}
			selection.fileType = ((String) adapter.selection.getDetails(manyFile).get("filetype"));
		} 
		else {
			selection.fileType = "";
		}
		return selection;
	}
	
	/** Instructs message handler to schedule a list update  */
	
	public void scheduleRefresh() {
		// The delay is ShareLinkTask.taskCount read as milliseconds; the message reaches
		// uiHandler, which starts a share-link task.
		uiHandler.sendEmptyMessageDelayed(0, ShareLinkTask.taskCount);
	}
	
	void onNoUploadService() {
	}
		
	
	/** Handles the result of the share request */
	@Override
	public void onSyncResult(String[] showList, int resultCode, boolean noMore, boolean canTweet) {
		// Closes the dialog that startFolderLoader opened under the tag "dialog".
		dismissDialog();
		String message = listAdapter.getResultMessage();
		// A null result is reported as a general error and stops here.
		if (message == null) {
			FragmentActivity activity = requireActivity();
			Context appContext = this
					.appContext;
			String text = appContext.getResources().getString(
					R.string.ERROR_EXCEPTION);
			AppUtils.showMessage2(activity, appContext, text);
			return;
		}
		if (message != null && message.equalsIgnoreCase("SUCCESS")) {
			String name = listAdapter.getLastPath();
			listAdapter.getName();
			listAdapter.getType();
			listAdapter.getShareId();
			listAdapter.getPrefix();
			// On SUCCESS the task's last path, result code and two flags become the share text's
			// account ID, count and folder and file flags.
			shareFiles(requireActivity().getApplicationContext(), name, resultCode, noMore, canTweet);
		} 
		else if ((message != null && message.toLowerCase().contains("invalid username or password"))
				|| message.equalsIgnoreCase("INVALID PASSWORD")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onShareTaskCompleted() :: " + message);
			AppUtils.deleteAllData(appContext);
			AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
		} 
		else if (message.indexOf("INVALID SERVER ADDRESS") != -1) {
			startSyncLogin();
			FragmentActivity activity = requireActivity();
			Context appContext = this
					.appContext;
			String text = requireActivity().getResources()
					.getString(R.string.ERROR_INVALID_SERVER);

			AppUtils.showMessage2(activity, appContext, text);
		} 
		else if (message.contains("ACCOUNT NOT YET CONFIGURED")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onShareTaskCompleted() 1:: " + message);
			AppUtils.deleteAllData(appContext);
			AppUtils.showToast2(appContext, requireActivity().getResources()
					.getString(R.string.accountnotyetconfigured));
		} 
		else if (message.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onShareTaskCompleted() 2:: " + message);
			AppUtils.deleteAllData(appContext);
			AppUtils.showToast2(appContext, requireActivity().getResources()
					.getString(R.string.MSG_AUTHEHTICATION_FAILED));
		} 
		else if (message.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			FragmentActivity activity = requireActivity();
			Context appContext = this
					.appContext;
			String text = getResources()
					.getString(R.string.ERROR_ACCOUNT_MAINTENANCE);
			AppUtils.showMessage(activity, appContext, text);
		} 
		else if (message.equalsIgnoreCase(getResources().getString(
				R.string.server_error_connection_msg))) {
			FragmentActivity activity = requireActivity();
			Context appContext = this
					.appContext;
			String text = getResources().getString(
					R.string.server_error_connection_msg);
			AppUtils.showMessage2(activity, appContext, text);
		} 
		else {
			if (!message.equalsIgnoreCase("")) {
				FragmentActivity activity = requireActivity();
				Context appContext = this
						.appContext;
				String text = message;
				AppUtils.showMessage2(activity, appContext, text);
			}
		}
	}
	
	void onEmptyResult() {
		
	}
	
	/** Opens the dialog window of the specified type
	 * 
	 * @param dialogId identifies the dialog window to present
	 */
	public void showDialog(int dialogId) {
		FragmentTransaction fts = getFragmentManager().beginTransaction();
		// Any older dialog under the same tag is removed in this transaction, so a repeated ID
		// replaces rather than stacks.
		Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(dialogId)
				+ "_dialog");
		if (prev != null) {
			fts.remove(prev);
		}
		activeDialog = new FileDialogFragment(SyncFileListFragment.this, dialogId);
		try {
			// Nothing is shown while the host is finishing or this fragment is being removed.
			if ((!hostActivity.isFinishing()) && (!isRemoving())
					&& (!activeDialog.isVisible())) {
				activeDialog.show(fts, String.valueOf(dialogId)
					+ "_dialog");

				// Dialog 5, used during startCopyTask's DeleteFilesTask, cannot be cancelled by
				// the user.
				if (dialogId == 5) {
					activeDialog.setCancelable(false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// activeDialog is cleared in finally, so it holds a value only while this method runs.
			activeDialog = null;
		}

	}
	
	@Override
	public void onFileNameEntered(String path) {
		currentPath2 = path;
		// Joins lines split by " \n" into one space; text that is blank after trimming starts
		// nothing.
		currentPath2 = currentPath2.replace(" \n", " ");
		if (currentPath2.trim().length() > 0) {
			dismissTwitterPostDialog();
			showDialog(14);
			contextMenuHelper = new TweetTask(requireActivity(), this);
			contextMenuHelper.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{currentPath2});
		}
	}
	
	@Override
	public void onTokenReceived(String result) {
		dismissDialog(16);
		// Splits on ":": "SUCCESS:abc" opens the browser with token "abc"; otherwise the text
		// after the first ":" is matched against the maintenance and connection messages or shown
		// as is.
		if (result.indexOf(":") != -1) {
			String[] serverResult = result.split(":");
			String token = serverResult[1];
			if (serverResult[0].equalsIgnoreCase("SUCCESS")) {
				openDesktopAuth(token);
			} 
			else if (token.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				FragmentActivity activity = requireActivity();
				Context appContext = requireActivity().getApplicationContext();
				String text = getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE);
				AppUtils.showMessage(activity, appContext, text);
			} 
			else if (token.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				FragmentActivity activity = requireActivity();
				Context appContext = requireActivity().getApplicationContext();
				String text = getResources().getString(R.string.server_error_connection_msg);
				AppUtils.showMessage2(activity, appContext, text);
			} 
			else {
				FragmentActivity activity = requireActivity();
				Context appContext = requireActivity().getApplicationContext();
				String text = token;
				AppUtils.showMessage2(activity, appContext, text);
			}
		}
	}
	
	/**
	 * Shows the share sheet under "exportdialog", replacing any older one in the same transaction.
	 */
	void showExportDialog(Bundle arguments) {
		FragmentTransaction fts = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("exportdialog");
		if (prev != null) {
			fts.remove(prev);
		}
		ShareTargetFragment dialog = new ShareTargetFragment();
		dialog.setArguments(arguments);
		// The sheet gets this fragment as its target with request code 4000.
		dialog.setTargetFragment(this, 4000);
		dialog.show(fts, "exportdialog");
	}
	
	@Override
	public void onTweetSelected() {
		accountInfo = ShareMethod.TWEET;
		startTwitterAuth();
	}
	
	/**
	 * Shows the auth dialog with the "url" argument under "twitterauthdialog", replacing any older
	 * one.
	 */
	void showTwitterAuth(Bundle arguments) {

		FragmentTransaction fts = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager()
				.findFragmentByTag("twitterauthdialog");
		if (prev != null) {
			fts.remove(prev);
		}
		TwitterAuthDialog dialog = new TwitterAuthDialog(requireActivity(), this, arguments.getString("url"));
		dialog.show(fts, "twitterauthdialog");
	}
	
	public void shareFile(String path, String vaultFlag) {
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> folders = new ArrayList<String>();
		// Vault flag "0" stores the path in deepLink and shows dialog 21; any other flag starts a
		// RestoreFilesTask for the single file without showing a dialog.
		if (vaultFlag.equals("0")) {
			deepLink = path;
			folders.add(path);
			showDialog(21);
		} 
		else {
			files.add(path);
			fileSelector = new RestoreFilesTask(requireActivity(), this, files, folders, defaultValue, "");
			fileSelector.execute(new String[0]);
		}
	}

	@Override
	public void onDataChanged() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Starts a RestoreFilesTask for the folder stored in deepLink with dialog 18 up, then clears
	 * deepLink; the value is read before it is cleared.
	 */
	public void shareCurrentFile() {
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();
		folderList.add(deepLink);
		showDialog(18);
		fileSelector = new RestoreFilesTask(requireActivity(), this, fileList, folderList, defaultValue, "");
		fileSelector.execute(new String[0]);
		deepLink = "";
	}

	/** Returns the decoded device name for the given folder, or the decoded folder name itself */
	String decodeFileName(String fileName) {
		ArrayList<Hashtable<String, String>> devices = DeviceList.getDevices(hostActivity);
		String path = null;
		if (devices != null) {
			if (devices.size() > 0) {
				Iterator<Hashtable<String, String>> iter = devices.iterator();
				while (iter.hasNext()) {
					Hashtable<String, String> table = iter.next();
					// Looks for a device table holding "/" plus the name plus "/" as any value and
					// takes that table's "Name".
					if (table.containsValue("/" + fileName + "/")) {
						path = table.get("Name");
						break;
					}
				}
			}
		}
		if (path != null) {
			try {
				// A matched device name is URL-decoded, which also turns "+" into a space.
				path = URLDecoder.decode(path, "UTF-8");
			} 
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return path;
		}
		// Without a match the name itself is decoded, "My%20Phone" giving "My Phone"; a malformed
		// escape such as a lone "%" throws IllegalArgumentException, which the second catch
		// absorbs, returning the name undecoded.
		try {
			fileName = URLDecoder.decode(fileName, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return fileName;
	}
	

	/**
	 * Starts a RestoreFilesTask for the given folder path with dialog 18 up.
	 */
	public void shareFileLink(String fileLink) {
		ArrayList<String> selectedFiles = new ArrayList<String>();
		ArrayList<String> selectedFolders = new ArrayList<String>();
		selectedFolders.add(fileLink);
		showDialog(18);
		fileSelector = new RestoreFilesTask(requireActivity(), this, selectedFiles, selectedFolders, defaultValue, "");
		fileSelector.execute(new String[0]);
	}

	/**
	 * Opens selection mode: the panel shows, the adapter enters selection mode with an empty
	 * selection, and the action mode starts, which calls onCreateActionMode and then
	 * onPrepareActionMode.
	 */
	public void startSelectionMode(boolean multi) {
		canUpload = multi;
		selectAllButton.setText(R.string.restore_select_all);
		actionPanel.setVisibility(View.VISIBLE);
		adapter.setMode(UploadColumns.SELECTION_MODE, "");
		// Cleared before the mode starts, so the first title shows the select-item prompt.
		adapter.selection.clear();
		adapter.notifyDataSetChanged();
		actionMode = requireActivity().startActionMode(actionModeCallback);
	}

	/**
	 * Cancels the upload named by the ID, file and folder, updates the download record of kind
	 * "1", removes the upload record, and forces the loader to reload; without the service it logs
	 * and calls onNoUploadService.
	 */
	public void uploadFile(String uploadId, String fileName, String folderName) {
		if (uploadService != null) {
			uploadService.cancelUpload(requireActivity().getApplicationContext(), uploadId, fileName, folderName);
			AppUtils.updateDownloadRecord(requireActivity(), folderName,
					fileName, "1");
			openFileExternally(fileName, folderName);
			if(syncTask2!=null) {
				syncTask2.forceLoad();
			}
		} 
		else {
			Log.e("sync upload Service=", "null");
			onNoUploadService();
		}
	}

	/**
	 * Shows the restore bar while items are pending; otherwise it cancels an unfinished
	 * RestoreFilesTask and hides the bar.
	 */
	public void updateBottomBar() {
		if (AppUtils.getPendingCount(hostActivity, "1") > 0) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			if (fileSelector != null) {
				if (fileSelector.getStatus() != BackgroundTask.Status.FINISHED) {
					fileSelector.cancel(true);
				}
			}
			bottomBar.setVisibility(View.GONE);
		}
	}

    /**
     * Set to post-on-wall by onPostToWall.
     */
    ShareMethod shareMode;
    /**
     * Set in onCreate to whether the share dialog can show link content.
     */
    private boolean busy;
    ScrollListener scrollListener;
    private com.facebook.share.widget.ShareDialog shareHelper = null;
    public TextView filePathView = null;
    private String phoneState = "";
    private FacebookCallback<com.facebook.share.Sharer.Result> shareCallback;

    /**
     * Marks the share as posting to a wall and starts the share-link task with empty arguments.
     */
    @Override
    public void onPostToWall() {
        shareMode = ShareMethod.POST_ON_WALL;
        startFileTask("", "");
    }

    /**
     * Returns the service's progress for the path, or null after logging when the service is
     * missing.
     */
    public Integer getUploadProgress(String path) {
        if (uploadService != null) {
            return uploadService.getUploadProgress(path);
        }
        Log.e("at progress Service=", "null");
        onNoUploadService();
        return null;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the Facebook callback manager first so its login and share callbacks see
        // them.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // The all-files access screen returns with this code; granted access continues the
        // restore, refusal shows the permission-denied dialog.
        if (requestCode == PERMISSION_RESTORE_REQUEST_CODE) {
            if (PermissionUtils.hasAllFilesPermission(appContext)) {
                restoreSelected();
            } else {
                PermissionUtils.showPermissionDeniedDialog(requireActivity(), 1, true);
            }
        } else {
            // For other requests only result code 331 is handled, and the outcome is read from the
            // "Result" extra; a null extra is shown as a general error.
            if (resultCode == 331) {
                if (data == null)
                    return;
                //the share screen reports its outcome in the "Result" extra
                String result = data.getStringExtra("Result");
                if (result == null) {
                    AppUtils.showMessage2(requireActivity(), appContext, appContext.getResources().getString(R.string.ERROR_EXCEPTION));
                    return;
                }
                //if shared successfully.
                if (result != null && result.equalsIgnoreCase("SUCCESS")) {
                    showShareSuccessDialog();

                } else {
                    if ((result != null && result.toLowerCase().indexOf("invalid username or password") != -1)
                            || result.equalsIgnoreCase("INVALID PASSWORD")) {
                        AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onActivityResult() :: "+result);
                        AppUtils.deleteAllData(appContext);
                        AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

                    } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                        AppUtils.showMessage2(requireActivity(), appContext, requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                    } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
                        AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onActivityResult() 1:: "+result);
                        AppUtils.deleteAllData(appContext);
                        AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                    } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        AppLogger.appendLog(this.requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onActivityResult() 2:: "+result);
                        AppUtils.deleteAllData(appContext);
                        AppUtils.showToast2(appContext, requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                    } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                        AppUtils.showMessage(requireActivity(), appContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                        AppUtils.showMessage2(requireActivity(), appContext, getResources().getString(R.string.server_error_connection_msg));
                    } else if (!result.equalsIgnoreCase("")) {
                        //there may be an error, like server is down.
                        AppUtils.showMessage2(requireActivity(), appContext, result);
                    }
                }

            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //hold a reference to the activity
        try {
            hostActivity = activity;
            actionListener = (ActionListener) activity;
            appContext = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        //initialize the disk cache and image cache for Thumbnails display
        ImageCache.ImageCacheBuilder cacheBuilder = new ImageCache.ImageCacheBuilder(requireActivity(), "thumbs");
        // The memory cache may use a tenth of the app's memory, from the 0.1 fraction.
        cacheBuilder.setMemCacheSizePercent(requireActivity(), 0.1f);

        diskCache = new HttpDiskCache(requireActivity(), 50);
        diskCache.setLoadingImage(R.drawable.jpeg_ft);
        diskCache.addImageCache(requireActivity().getSupportFragmentManager(), cacheBuilder);
        diskCache.setImageFadeIn(true);
        uploadService = new SyncFileUploadJobIntentService();
        offlineService = new OfflineJobIntentService();
        // Registered on the application context, so the receivers stay active while the view is
        // gone, until onDestroy.
        AppUtils.registerLocalReceiver(
                hostActivity.getApplicationContext(), downloadReceiver2,
                new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        AppUtils.registerLocalReceiver(
                hostActivity.getApplicationContext(), fileListUpdateReceiver,
                new IntentFilter("com.dordero.android.idriveonline.FileFragment_new.updatefilelist"));
        AppUtils.registerLocalReceiver(
                hostActivity.getApplicationContext(), connectivityReceiver,
                new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));
        AppUtils.registerLocalReceiver(hostActivity.getApplicationContext(), downloadReceiver,
                new IntentFilter("com.dordero.android.idriveonline.upload.SyncUploadTabActivity"));
        AppUtils.registerLocalReceiver(hostActivity.getApplicationContext(), uploadReceiver,
                new IntentFilter(
                        "com.dordero.android.idriveonline.upload.syncfinishedreceiver"));
        AppUtils.registerLocalReceiver(hostActivity.getApplicationContext(), networkReceiver,
                new IntentFilter("com.dordero.android.idriveonline.activities.BackupallActivtiy_New.errorDialogSync"));

        // The Facebook SDK is initialised before CallbackManager.Factory.create() and the share
        // dialog use it.
        FacebookSdk.sdkInitialize(hostActivity.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult result) {
                Log.e("First time login done", "");
            }

            @Override
            public void onError(FacebookException error) {

            }

            @Override
            public void onCancel() {

            }
        });
        // The share dialog's results reach shareCallback through callbackManager, which
        // onActivityResult feeds.
        shareHelper = new com.facebook.share.widget.ShareDialog(this);
        shareHelper.registerCallback(callbackManager, shareCallback);
        //set boolean for available share APIs
        busy = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class);
        hasSecondaryLogin = com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareVideoContent.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SharedPreferences prefs = AppPrefs.getPreferences();

        phoneState = AppUtils.getDeviceIdentifier(requireActivity().getApplicationContext());
        // accountName is the device model; with the device identifier it forms deviceId.
        accountName = Build.MODEL;
        rootView = inflater.inflate(R.layout.filelist_new, container, false);
        deviceId = accountName + "_" + phoneState;

        requireActivity().invalidateOptionsMenu();
        //get the path of device
        Bundle extras = requireActivity().getIntent().getExtras();

        actionBar = ((AppCompatActivity) hostActivity).getSupportActionBar();
        // Extras give the start path, the display name, an optional category and the signup flag.
        if (extras != null) {
            //path could be /foldername or /categoryname
            currentPath = extras.getString("drivepath");
            //this will be Name of the category to display
            currentCategory = extras.getString("drivename");
            //if category is present , then request will be for categories.
            category = extras.getString("category");
            downloadPending = extras.getBoolean("isFromSignup");
        }
        //if path is not present, set it to home
        if (currentPath == null || currentPath.equalsIgnoreCase("")) {
            currentPath = "/";

        } else {

            breadcrumbPath = currentPath;

        }
        // The start path is kept as downloadPath and backupFolder.
        downloadPath = currentPath;
        //if name of category is not present, set it to the sync title
        if (currentCategory == null || currentCategory.equalsIgnoreCase("")) {
            currentCategory = getResources().getString(R.string.sync);
        }
        //current path to download backupfolder
        backupFolder = currentPath;
        //initialize Recyclerview
        recyclerView = (RecyclerView) rootView.findViewById(R.id.mylistview);
        // A vertical linear layout; onLoadFinished and the scroll listener read its first visible
        // position for pull-to-refresh.
        layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        filePathView = (TextView) rootView.findViewById(R.id.filepath);
        filePathView.setSelected(true);
        progressDialog = new Dialog(hostActivity);
        actionPanel = (LinearLayout) rootView.findViewById(R.id.id_bottom_bar);
        bottomBar = (LinearLayout) rootView.findViewById(R.id.bottom_progress_bar);
        // Tapping the restore bar opens the downloads list.
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(appContext, DownloadsListActivity.class));
            }
        });

        // Hidden from the start; it only receives thumbnail loads.
        dummyView = (ImageView) rootView.findViewById(R.id.dummyview);
        dummyView.setVisibility(View.GONE);
        statusText = (TextView) rootView.findViewById(R.id.progressText);
        restoreButton = (Button) rootView.findViewById(R.id.id_restore);
        // A null transformation method keeps the labels' case as written in the strings.
        restoreButton.setTransformationMethod(null);
        selectAllButton = (Button) rootView.findViewById(R.id.id_selectall);
        selectAllButton.setTransformationMethod(null);
        emptyIcon = (ImageView) rootView.findViewById(R.id.id_download_cancel);
        pendingQuery = prefs.getString("syncEnabled", "");

        //pull to refresh
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"), Color.parseColor("#0086cb"), Color.parseColor("#a685b4"));

        // The restore bar starts visible only while items are pending.
        if (AppUtils.getPendingCount(hostActivity, "1") > 0) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        // The cancel icon opens dialog 22.
        emptyIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(22);

            }
        });

        //will select all the items or paste them depending on selectAll button's text
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            // Dispatches on the button's label: Paste runs checkMoveTarget for a copy, Move runs
            // pasteSelectedItems for a move, and any other label toggles select-all. Paste and
            // move are refused in device folders of the listed categories.
            @SuppressLint("Range")
            public void onClick(View v) {
                //if the button is for paste
                if (selectAllButton.getText().equals(requireActivity().getApplicationContext().getResources().getString(R.string.paste))) {
                    if (isDeviceFolder && (currentCategory.equalsIgnoreCase("photos")
                            || currentCategory.equalsIgnoreCase("other files")
                            || currentCategory.equalsIgnoreCase("videos")
                            || currentCategory.equalsIgnoreCase("music")
                            || currentCategory.equalsIgnoreCase("apps"))) {
                        AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                                requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER));
                        return;
                    }
                    checkMoveTarget();
                } else if (selectAllButton.getText().equals(requireActivity().getApplicationContext().getResources().getString(R.string.move))) {
                    if (isDeviceFolder && (currentCategory.equalsIgnoreCase("photos")
                            || currentCategory.equalsIgnoreCase("other files")
                            || currentCategory.equalsIgnoreCase("videos")
                            || currentCategory.equalsIgnoreCase("music")
                            || currentCategory.equalsIgnoreCase("apps"))) {
                        AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                                requireActivity().getApplicationContext().getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER));
                        return;
                    }
                    pasteSelectedItems();
                } else {
                    // Select-all works on the adapter's current cursor and first refreshes
                    // canUpload from the current folder.
                    cursor = adapter.getCursor();
                    isDialogShowing = true;

                    accessChecker = new FileInfoStore(requireActivity().getApplicationContext());
                    canUpload = accessChecker.existsDevicePath(currentPath);
                    //select or deselect all
                    if (adapter.getItemCount() == adapter.selection.size2()) {
                        adapter.selection.clear();
                        CheckBox boxChecked = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);
                        if (boxChecked != null) boxChecked.setChecked(false);
                        selectedFolderCount = 0;
                        selectAllButton.setText(R.string.restore_select_all);

                    } else {
                        // All nine device category keys are passed, so every device folder row is
                        // added.
                        HashMap<Integer, String> ids = new HashMap<Integer, String>();
                        ids.put(1, "");
                        ids.put(2, "");
                        ids.put(7, "");
                        ids.put(8, "");
                        ids.put(9, "");
                        ids.put(0, "");
                        ids.put(4, "");
                        ids.put(6, "");
                        ids.put(5, "");
                        isDialogShowing = false;
                        addCursorFiles(cursor, ids);
                    }
                    if (adapter.getItemCount() == adapter.selection.size2()) {
                        selectAllButton.setText(R.string.restore_deselect_all);
                    } else {
                        selectAllButton.setText(R.string.restore_select_all);
                    }
                    if (actionMode != null) {
                        actionMode.invalidate();
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }

                // Reached only after a paste or move, never after select-all, which returns early.
                isBusy = false;
            }
        });

        //checks whether the selected files came from a phone and starts the restore
        restoreButton.setOnClickListener(new View.OnClickListener() {
            // Label "cancel" leaves copy or move mode; any other label scans the cursor and starts
            // a restore of the selection.
            @Override
            public void onClick(View v) {
                if (restoreButton.getText().equals(requireActivity().getApplicationContext().getResources().getString(R.string.cancel))) {
                    //cancel returns the list to its old state
                    resetRestoreView();
                } else {
                    // Marks the restore as from a phone when any row's devicetype is android,
                    // iphone, ipad, ipod touch or WindowsPhone, compared without case.
                    boolean fromPhone = false;
                    Cursor cursor = adapter.getCursor();
                    try {
                        if (cursor.moveToFirst()) {
                            do {


                                String deviceName = cursor.getString(cursor.getColumnIndex("devicetype"));
                                cursor.getString(cursor.getColumnIndex("filename"));
                                if (deviceName.equalsIgnoreCase("android") || deviceName.equalsIgnoreCase("iphone") || deviceName.equalsIgnoreCase("ipad") || deviceName.equalsIgnoreCase("ipod touch") || deviceName.equalsIgnoreCase("WindowsPhone")) {
                                    fromPhone = true;
                                }


                            } while (cursor.moveToNext());
                        }
                        // A non-empty selection checks storage access, which leads to
                        // restoreSelected, and ends the action mode; an exception, such as from a
                        // null cursor, is swallowed.
                        if (adapter.selection.size2() > 0) {
                            checkStoragePermission(fromPhone, "");
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                            actionPending = false;
                        } else {
                            AppUtils.showMessage2(requireActivity(), requireActivity(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
                        }
                    } catch (Exception e) {
                    }

                }
            }
        });

        //initialize all view objects
        loadingText = (TextView) rootView.findViewById(R.id.empty);
        emptyText = (TextView) rootView.findViewById(R.id.no_files);
        progressBar = (ProgressBar) rootView.findViewById(R.id.title_progress_bar);
        //show them accordigly
        loadingText.setText(R.string.MESG_LOADING);
        loadingText.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // Shows dialog 1 when opened from signup.
        if (downloadPending) {
            showDialog(1);
        }
        progressBar.setVisibility(View.VISIBLE);

        // The path view reads Home at the root and the full path elsewhere.
        if (currentPath.equals("/") || currentPath.equals("")) {
            filePathView.setText(R.string.home);
        } else {
            filePathView.setText(currentPath);
        }

        //set the action bar title with the category name
        if (!currentCategory.equals("")) {
            // A category of exactly "Sync" uses the localised title; a failure while setting the
            // title falls back to it.
            try {
                if (currentCategory.equals("Sync")) {
                    actionBar.setTitle(R.string.sync);
                } else {
                    actionBar.setTitle(currentCategory);
                }
            } catch (Exception e) {
                actionBar.setTitle(R.string.sync);
            }
        } else {
            actionBar.setTitle(R.string.sync);
        }
        //initialize adapter with cursor set to null if there are no files


        adapter = new FileListAdapter(requireActivity(), null, diskCache, this);

        // The adapter starts empty; rows arrive in onLoadFinished.
        recyclerView.setAdapter(adapter);
        // One scroll listener for this fragment, kept across view rebuilds.
        if (scrollListener == null) {
            scrollListener = new ScrollListener();
        }
        recyclerView.setOnScrollListener(scrollListener);
        countView = (TextView) rootView.findViewById(R.id.id_count);
        countView.setVisibility(View.GONE);
        // Search and shortcut starts open the folder directly, after trimming the breadcrumb's
        // last segment; other starts count the folder and use initLoader, which reuses an existing
        // loader 1 rather than restarting it.
        if (category != null && (category.equalsIgnoreCase("search") || category.equalsIgnoreCase("shortcut"))) {
            breadcrumbPath = breadcrumbPath.substring(0, breadcrumbPath.lastIndexOf("/"));
            openFolder(currentCategory, currentPath);
            IDriveApplication.isForeground = false;
        } else {
            AppUtils.countBackupItems(currentPath, requireActivity().getApplicationContext(), true);
            requireActivity().getSupportLoaderManager().initLoader(1, null, SyncFileListFragment.this);
        }

        // A pending Facebook or Instagram backup refresh reloads the list once, and each flag is
        // cleared after use.
        if (AppUtils.getFacebookBackupRefresh(requireActivity()) || AppUtils.getInstagramBackupRefresh(requireActivity())) {
            reloadFileList();
            if (AppUtils.getFacebookBackupRefresh(requireActivity())) {
                AppUtils.setFacebookFileListRefresh(requireActivity(), false);
            }
            if (AppUtils.getInstagramBackupRefresh(requireActivity())) {
                AppUtils.setInstagramFileListRefresh(requireActivity(), false);
            }
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        return rootView;
    }



    /**
     * Unregisters the six receivers registered in onCreate, from the application context they were
     * registered on, then finishes destruction; any exception is printed.
     */
    @Override
    public void onDestroy() {
        try {
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), downloadReceiver2);
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), fileListUpdateReceiver);
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), connectivityReceiver);
            onEmptyResult();
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), downloadReceiver);
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), uploadReceiver);
            AppUtils.unregisterLocalReceiver(requireActivity().getApplicationContext(), networkReceiver);
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    boolean hasMoreItems = false;
    private String lastQuery = "";

    private boolean isInitialized;
    public boolean refreshPending;
    public boolean selectionMode;
    String pendingFileName;

    /**
     * Copy or move mode hides most menu items; folder creation is hidden and later shown again in
     * this branch, so it ends visible.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (actionType.equalsIgnoreCase("copy") || actionType.equalsIgnoreCase("move")) {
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
            menu.findItem(R.id.menu_show_full_filename).setVisible(false);
            menu.findItem(R.id.menu_new_file).setVisible(false);
        } else {
            try {
                // With rows, editing, search, sort, full names, refresh and home show; thumbnails
                // need hasSyncPermission, and device folders lose upload and folder creation.
                if (hasItems()) {
                    menu.findItem(R.id.menu_edit).setVisible(true);
                    menu.findItem(R.id.menu_search).setVisible(true);
                    menu.findItem(R.id.menu_createFolder).setVisible(true);
                    menu.findItem(R.id.menu_sort).setVisible(true);
                    menu.findItem(R.id.menu_show_full_filename).setVisible(true);
                    menu.findItem(R.id.menu_refresh).setVisible(true);
                    menu.findItem(R.id.menu_home).setVisible(true);
                    if (hasSyncPermission(currentPath)) {
                        menu.findItem(R.id.menu_thumb).setVisible(true);
                    } else {
                        menu.findItem(R.id.menu_thumb).setVisible(false);
                    }
                    if (canUpload || isDeviceFolder) {
                        menu.findItem(R.id.menu_upload).setVisible(false);
                        menu.findItem(R.id.menu_createFolder).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_upload).setVisible(true);
                        menu.findItem(R.id.menu_createFolder).setVisible(true);
                        menu.findItem(R.id.menu_new_file).setVisible(true);
                    }
                } else {
                    menu.findItem(R.id.menu_edit).setVisible(false);
                    menu.findItem(R.id.menu_sort).setVisible(false);
                    menu.findItem(R.id.menu_show_full_filename).setVisible(false);
                    menu.findItem(R.id.menu_thumb).setVisible(false);
                    if (getLoadInProgress()) {
                        menu.findItem(R.id.menu_createFolder).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_createFolder).setVisible(true);
                        menu.findItem(R.id.menu_new_file).setVisible(true);
                    }
                    menu.findItem(R.id.menu_upload).setVisible(false);
                    menu.findItem(R.id.menu_createFolder).setVisible(false);
                    menu.findItem(R.id.menu_search).setVisible(false);

                    //But enable refresh
                    menu.findItem(R.id.menu_refresh).setVisible(true);
                    // While a load runs refresh, home, upload, folder creation and settings are
                    // hidden.
                    if (getLoadInProgress()) {
                        menu.findItem(R.id.menu_refresh).setVisible(false);
                        menu.findItem(R.id.menu_upload).setVisible(false);
                        menu.findItem(R.id.menu_createFolder).setVisible(false);
                        menu.findItem(R.id.menu_settings).setVisible(false);
                        menu.findItem(R.id.menu_home).setVisible(false);
                    } else {
                        menu.findItem(R.id.menu_refresh).setVisible(true);
                        menu.findItem(R.id.menu_home).setVisible(true);
                        if (canUpload || isDeviceFolder) {
                            menu.findItem(R.id.menu_upload).setVisible(false);
                            menu.findItem(R.id.menu_createFolder).setVisible(false);
                        } else {
                            menu.findItem(R.id.menu_upload).setVisible(true);
                            menu.findItem(R.id.menu_createFolder).setVisible(true);
                            menu.findItem(R.id.menu_new_file).setVisible(true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // All-files access request
        if (requestCode == PERMISSION_RESTORE_REQUEST_CODE) {
            if (PermissionUtils.hasAllFilesPermission(appContext)) {
                restoreSelected();
            } else {
                PermissionUtils.showPermissionDeniedDialog(requireActivity(), 1, true);
            }
        } else {
            // The content of the reused dialog is set up front and shown only when a refused
            // permission is found.
            SharedPreferences.Editor sharedPreferences = appContext.getSharedPreferences("IDrivePremissionFile", 0).edit();
            progressDialog.setContentView(R.layout.permission_open_settings_dialog);
            TextView txtTitle = progressDialog.findViewById(R.id.textView);
            ArrayList<String> totalPermissions = new ArrayList<>();
            // totalPermissions starts as the required ones not in this request and then gains each
            // permission this result granted.
            for (int i = 0; i < requiredPermissions.length; i++) {
                totalPermissions.add(requiredPermissions[i]);
            }
            ArrayList<String> permissionsRequested = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                permissionsRequested.add(permissions[i]);
            }
            ArrayList<String> permissionsUnknown = new ArrayList<>();
            totalPermissions.removeAll(permissionsRequested);
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                    totalPermissions.add(permissions[i]);
                }
            }
            ArrayList<String> neverAskPermissions = new ArrayList<>();

            // A required permission with no rationale to show and not in totalPermissions counts
            // as refused for good; isCancelled keeps the rationale value of the last permission
            // checked.
            for (int i = 0; i < requiredPermissions.length; i++) {
                boolean showRationale = shouldShowRequestPermissionRationale(requiredPermissions[i]);
                isCancelled = showRationale;
                if (!showRationale && !totalPermissions.contains(requiredPermissions[i])) {
                    neverAskPermissions.add(requiredPermissions[i]);
                }
            }
            // The message names "Storage" only while all-files access is missing, so the list may
            // be empty.
            if (neverAskPermissions.size() > 0) {
                ArrayList<String> names = new ArrayList<>();
                if (!PermissionUtils.hasAllFilesPermission(appContext)) {
                    if (!names.contains("Storage")) {
                        names.add("Storage");
                    }
                }

                String list = names.toString().replace("[", "").replace("]", "");
                txtTitle.setText(getResources().getString(R.string.permission_deny_rationale) + " " + list);

                Button openSettings = progressDialog.findViewById(R.id.button);
                openSettings.setText(R.string.open_settings);
                openSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        progressDialog.dismiss();
                        AppUtils.openAppSettings(hostActivity);

                    }
                });
                progressDialog.show();
            }
            // Waiting actions are replayed in a fixed order: select-all first, then a toggled row,
            // a newly selected row, the host's pending download, and finally a restore; only the
            // first matching one runs.
            if (isDialogShowing) {
                Cursor c = adapter.getCursor();
                HashMap<Integer, String> nativeFolders = new HashMap<>();
                // All-files access covers keys 1, 2, 7, 8 and 9; without it only photos 1, videos
                // 2 and music 7 follow their own permissions, while 0, 4, 6 and 5 follow the
                // contacts, calendar, call log and SMS permissions.
                if (PermissionUtils.hasAllFilesPermission(appContext)) {
                    nativeFolders.put(1, "");
                    nativeFolders.put(2, "");
                    nativeFolders.put(7, "");
                    nativeFolders.put(8, "");
                    nativeFolders.put(9, "");
                } else {

                    if (PermissionUtils.hasPhotosPermission(appContext)) {
                        nativeFolders.put(1, "");
                    }
                    if (PermissionUtils.hasVideosPermission(appContext)) {
                        nativeFolders.put(2, "");
                    }
                    if (PermissionUtils.hasMusicPermission(appContext)) {
                        nativeFolders.put(7, "");
                    }
                }

                if (PermissionUtils.hasContactsPermission(appContext)) {
                    nativeFolders.put(0, "");
                }
                if (PermissionUtils.hasCalendarPermission(appContext)) {
                    nativeFolders.put(4, "");
                }
                if (PermissionUtils.hasCallLogPermission(appContext)) {
                    nativeFolders.put(6, "");
                }
                if (PermissionUtils.hasSmsPermission(appContext)) {
                    nativeFolders.put(5, "");
                }
                isDialogShowing = false;
                addCursorFiles(c, nativeFolders);
            } else if (isLoadingSelection) {
                if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    isLoadingSelection = false;
                    return;
                } else {
                    isLoadingSelection = false;
                    toggleItemSelection(oldName, newName, copyPath, movePath, errorMessage, optionCheckBox);
                }
            } else if (isPaused) {
                if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    isPaused = false;
                    return;
                } else {
                    isPaused = false;
                    selectItem(oldName, newName, copyPath, movePath, errorMessage, optionCheckBox);
                }

            } else if (((SyncFileListActivity) hostActivity).waitingForStorage) {
                if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    ((SyncFileListActivity) hostActivity).waitingForStorage = false;
                    return;
                } else {
                    ((SyncFileListActivity) hostActivity).waitingForStorage = false;
                    ((SyncFileListActivity) hostActivity).retryPendingDownload();
                }
            } else if (isPaused2) {
                if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                    isPaused2 = false;
                    return;
                } else {
                    isPaused2 = false;
                    restoreSelected();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        dummyView.setVisibility(View.GONE);

        if (AppUtils.getSyncUploadFileCount(appContext) == 0) {
            SharedPreferences.Editor sharedPreferences = AppPrefs.getPreferences().edit();
            sharedPreferences.putInt("sync_upload_filecount", 0);
            sharedPreferences.apply();

        }
        // With a loader present, the static flag picks recount plus loader 1; otherwise loader 0
        // runs when the app is in the foreground or online, else loader 1.
        if (!hasLoaded) {
            if (syncTask2 != null && DEFAULT_SYNC_FLAG) {
                emptyText.setVisibility(View.GONE);

                AppUtils.countBackupItems(currentPath, requireActivity().getApplicationContext(), true);

                reloadList("", 1);
            } else if (syncTask2 != null) {
                if (IDriveApplication.isForeground || AppUtils.isNetworkConnected(requireActivity().getApplicationContext())) {
                    reloadList("", 0);
                } else {
                    reloadList("", 1);
                }
            }
        } else {
            // hasLoaded skips exactly one reload and is then cleared.
            hasLoaded = false;
        }
        onNoUploadService();

        if (AppUtils.getPendingCount(hostActivity, "1") > 0) {
            bottomBar.setVisibility(View.VISIBLE);

            int total = AppUtils.getTotalFilesCountDownload(appContext);
            int downloadCountFromPref = AppUtils.getDownloadedFilesCount(appContext);
            // The done count is clamped as in downloadReceiver2, so 0 of 5 reads as 1 of 5.
            int value = downloadCountFromPref == 0 ? 1 : downloadCountFromPref;
            if (total == 0) {
                statusText.setText(getResources().getString(R.string.MESG_RESTORING));
            } else {
                statusText.setText(getResources().getString(R.string.restoring_file) + value + getResources().getString(R.string.of) + total + getResources().getString(R.string.dots));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAuthUrlReady(String twitterUrl) {
        dismissDialog(13);
        Bundle infoBundle = new Bundle();
        infoBundle.putString("url", twitterUrl);
        showTwitterAuth(infoBundle);
    }

    /**
     * Builds the SELECT for the list: file columns joined with downloadinfo on folder and file
     * name, so each row also carries its download status. The path argument is not read;
     * onCreateLoader adds the folder filter.
     */
    public String buildSyncQuery(String path) {
        return "SELECT syncfileinfo._id," + "downloadinfo.downloadfilestatus," + "syncfileinfo.filename," +
                "syncfileinfo.contentlength," + "syncfileinfo.lastmodifieddate," + "syncfileinfo.filetype," +
                "syncfileinfo.hasthumbnail," + "syncfileinfo.version," + "syncfileinfo.referencefolder," +
                "syncfileinfo.devicetype," + "syncfileinfo.version," + "syncfileinfo.isdevice," + "syncfileinfo.isshortcut," +
                "syncfileinfo.uploadstatus" + "," + "syncfileinfo.filesrcpath" +
                " FROM syncfileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = syncfileinfo.referencefolder " +
                "AND downloadinfo.filename = syncfileinfo.filename";
    }

    /**
     * Rebuilds the FileListCache offline list from the current folder's thumbnails ordered by
     * capture date, keyed by the hash of folder, name and modified date, the same key
     * toggleItemSelection and selectItem look up; the cursor is closed afterwards.
     */
    void loadOfflineItems() {
        SyncFileInfoDao d = new SyncFileInfoDao(requireActivity().getApplicationContext());
        Cursor c = d.queryThumbnailsByCaptureDate(currentPath);
        FileListCache.setOfflineItems(null);
        if (c != null && c.getCount() > 0) {
            int nameIndex, lastModifiedIndex, captureDateIndex;
            c.moveToFirst();
            do {
                nameIndex = c.getColumnIndex("filename");
                lastModifiedIndex = c.getColumnIndex("lastmodifieddate");
                String name = c.getString(nameIndex);
                String lastModified = c.getString(lastModifiedIndex);
                String idPath = Md5Util.md5(currentPath + name + lastModified);

                captureDateIndex = c.getColumnIndex("capturedate");
                String captureValue = c.getString(captureDateIndex);
                FileItem fItem = new FileItem(name, currentPath, idPath, "1", captureValue, "");
                FileListCache.getOfflineItems().add(fItem);

            } while (c.moveToNext());
        }
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public void onFinish() {
        dismissDialog(2);
        String dialogResult = dialogHelper.getResult();
        if (dialogResult.equalsIgnoreCase("SUCCESS")) {
            if (AppPrefs.getPreferences().getString("syncWebSocketServerName", "").isEmpty()) {
                PushNotifier pNotifier = new PushNotifier(requireActivity().getApplicationContext());
                String info[] = {"", "1006"};
                pNotifier.execute(info);
            } else {
                WebSocketManager.INSTANCE.getController().sendNotification(1006);
            }

            AppUtils.moveFolder(requireActivity().getApplicationContext(), currentPath, dialogHelper.getItemName(), dialogHelper.getNewName());

            AppUtils.updateFileVersionRecord(requireActivity().getApplicationContext(), dialogHelper.getNewName(), dialogHelper.getItemName(), currentPath, dialogHelper.getNewPath(), true);

            OfflineStore.updateFileName(requireActivity().getApplicationContext(), dialogHelper.getNewName(), dialogHelper.getItemName(), currentPath, dialogHelper.getNewPath(), "1");

            OfflineStore.renameTempFile(requireActivity().getApplicationContext(), currentPath, dialogHelper.getItemName(), dialogHelper.getNewName(), "1");

            reloadList("", 0);

            // A tablet layout gets the new name through onItemChosen, other layouts get
            // onItemRemoved.
            if (AppUtils.isTabletLayoutFromWrapper(requireActivity())) {
                actionListener.onItemChosen(folderId, "sync", dialogHelper.getNewName());
            } else {
                actionListener.onItemRemoved(folderId, "sync");
            }
            Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_RENAME_FOLDER, Toast.LENGTH_SHORT).show();
        } else if (dialogResult.equals("")) {
            Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_RENAME, Toast.LENGTH_SHORT).show();
        } else if (dialogResult.toLowerCase().contains("invalid username or password") || dialogResult.equalsIgnoreCase("INVALID PASSWORD")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskRenameCompleted() :: " + dialogResult);
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (dialogResult.indexOf("INVALID SERVER ADDRESS") != -1) {
            startSyncLogin();

            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        } else if (dialogResult.contains("ACCOUNT NOT YET CONFIGURED")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskRenameCompleted() 1:: " + dialogResult);
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (dialogResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskRenameCompleted() 2:: " + dialogResult);
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (dialogResult.contains("ACCOUNT IS BLOCKED")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskRenameCompleted() 3:: " + dialogResult);
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
        } else if (dialogResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
            AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskRenameCompleted() 4:: " + dialogResult);
            AppUtils.deleteAllData(requireActivity().getApplicationContext());
            AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (dialogResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (dialogResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (dialogResult.equalsIgnoreCase(getResources().getString(R.string.invalid_path))) {
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.invalid_path_error_message));
        } else {
            Toast.makeText(requireActivity().getApplicationContext(), dialogResult, Toast.LENGTH_SHORT).show();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        pendingQuery = AppPrefs.getPreferences().getString("syncEnabled", "");

        swipeRefresh.setEnabled(false);

        swipeRefresh.setRefreshing(true);

        SyncFileInfoDao d = new SyncFileInfoDao(requireActivity().getApplicationContext());

        isCreated = true;

        lastQuery = buildSyncQuery(currentPath);
        // The folder filter escapes the path as an SQL string: "/Docs" becomes '/Docs', and
        // "/Bob's" becomes '/Bob''s'.
        String where = "syncfileinfo.referencefolder" + "=" + DatabaseUtils.sqlEscapeString(currentPath);
        String order = getCurrentSortOrder();
        // The loader gets the query, the folder, the loader ID, the filter and the current sort
        // order.
        syncTask2 = new FileListLoader(requireActivity().getApplicationContext(), d, lastQuery, null, currentPath, id, where, order);
        androidx.core.app.ActivityCompat.invalidateOptionsMenu(requireActivity());
        return syncTask2;
    }

    GetTokenTask itemSelector;
    private boolean hasLoaded2 = false;

    /**
     * Builds the thumbnail URL for one file from stored preferences: an https address on the
     * stored server, with user name, password, path, version and the encrypted key as URL-encoded
     * query parameters.
     */
    public String getThumbnailUrl(String fileName, String folderPath, String lastModified) {
        SharedPreferences prefs = AppPrefs.getPreferences();
        String thumbnailUrl = "";
        String pwdPassword = prefs.getString("encpassword", "");
        String username = prefs.getString("idrivesync_username", "");
        String password = prefs.getString("idrivesync_password", "");
        String serverAddress = prefs.getString("idrive_sync_server_address", "");
        String pwdForDecryptionEncrypted = "";
        if (pwdPassword != null) {
            pwdForDecryptionEncrypted = pwdPassword;
        }
        // An empty stored key is sent empty; a non-empty one is encrypted first.
        if (!pwdForDecryptionEncrypted.equalsIgnoreCase("")) {
            pwdForDecryptionEncrypted = AppUtils.encryptPassword(appContext, pwdForDecryptionEncrypted);
        }
        String version = AppUtils.lookupValue(appContext, fileName, folderPath, true);
        StringBuilder sb = new StringBuilder();
        sb.append(folderPath);
        sb.append(fileName);
        sb.append(lastModified);
        Md5Util.md5(sb.toString());
        String file = "";
        // Folder and name are joined with one slash as elsewhere.
        if (folderPath.endsWith("/")) {
            file = folderPath + fileName;
        } else {
            file = folderPath + "/" + fileName;
        }
        try {
            // UTF-8 is always available, so the encoding exception is not expected; if it came,
            // the method would return an empty string.
            thumbnailUrl = "https://" + serverAddress + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(file, "UTF-8") + "&thumbnail_type=I&version=" + version + "&pvtkey=" + URLEncoder.encode(pwdForDecryptionEncrypted, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return thumbnailUrl;
    }

    @Override
    public void copyPublicLink() {
        accountInfo = ShareMethod.COPY_PUBLIC_LINK;
        startFileTask("", "");
    }

    /**
     * Shows dialog 16 and requests an upgrade token; onTokenReceived opens the browser with it.
     */
    public void checkUpgrade() {
        showDialog(16);
        itemSelector = new GetTokenTask(requireActivity().getApplicationContext(), this);
        itemSelector.executeOnExecutor(BackgroundTask.EXECUTOR, new String[]{"upgrade"});
    }

    @Override
    public void onSharedItems(String result, ArrayList<String> paths, String deviceId, boolean isSync) {
        SharedPreferences prefs;
        dismissDialog(5);
        if (!hostActivity.isFinishing()) {
            String resultMeta = copyTask.getResult();
            if (resultMeta != null) {
                if (resultMeta.equalsIgnoreCase("SUCCESS")) {
                    prefs = AppPrefs.getPreferences();
                    String webSocketServer = prefs.getString("syncWebSocketServerName", "");
                    if (webSocketServer.isEmpty()) {
                        new PushNotifier(requireActivity().getApplicationContext()).execute(new String[]{"", "1004"});
                    } else {
                        WebSocketManager.INSTANCE.getController().sendNotification(1004);
                    }
                    Iterator it = paths.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        String d = (String) it.next();
                        String path = "/";
                        // A folder path loses its trailing slash first, so "/Docs/" is handled as
                        // "/Docs".
                        if (d.endsWith("/")) {
                            d = d.substring(0, d.lastIndexOf("/"));
                        }
                        // Split the entry into its parent folder and its name
                        int lastIndexOf = d.lastIndexOf("/");
                        String fileName = d.substring(lastIndexOf + 1);
                        String filePath = d.substring(0, lastIndexOf);
                        // An empty parent, as for "/a.txt", stays "/"; "/Docs/a.txt" gives parent
                        // "/Docs" and name "a.txt".
                        if (!filePath.equalsIgnoreCase("")) {
                            path = filePath;
                        }
                        // Download record, offline flag, file record, stored field, temp file and
                        // cache entry are removed for each path in this order.
                        AppUtils.deleteDownloadRecord(requireActivity().getApplicationContext(), path, fileName);
                        OfflineStore.setFolderFlag(requireActivity().getApplicationContext(), path, fileName, "1");
                        AppUtils.deleteFileRecord(requireActivity().getApplicationContext(), path, fileName);
                        AppUtils.setFileField(path, fileName, requireActivity().getApplicationContext(), "1");
                        AppUtils.deleteTempFile(requireActivity().getApplicationContext(),path,fileName);
                        AppUtils.removeCacheEntry(requireActivity().getApplicationContext(), path,fileName);
                        SharedPreferences.Editor editData = prefs.edit();
                        // A missing quota flag reads as "true" and is then stored as "false".
                        if (prefs.getString("issyncquotafull", "true").equalsIgnoreCase("true")) {
                            editData.putString("issyncquotafull", "false");
                            editData.apply();
                        }
                        try {
                            ((SyncFileListActivity) hostActivity).onDownloadFinished(d);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The selection is cleared and the loader forced to reload before the host is
                    // told.
                    adapter.selection.clear();
                    if (syncTask2 != null) {
                        syncTask2.forceLoad();
                    }
                    if (adapter.getItemCount() != paths.size()) {
                        actionListener.onItemRemoved(0, "sync");
                    } else {
                        actionListener.hideProgress();
                    }
                    // More than one path uses the plural success text.
                    if (paths.size() > 1) {
                        Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT).show();
                    }
                } else if (resultMeta.equals("")) {
                    Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
                } else if (resultMeta.toLowerCase().contains("invalid username or password") || resultMeta.equalsIgnoreCase("INVALID PASSWORD")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskMultipleDeleteCompleted() :: " + resultMeta);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                } else if (resultMeta.equalsIgnoreCase("you are trying to access a canceled account.")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskMultipleDeleteCompleted() 1:: " + resultMeta);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                } else if (resultMeta.contains("ACCOUNT IS BLOCKED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskMultipleDeleteCompleted() 2:: " + resultMeta);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
                } else if (resultMeta.indexOf("INVALID SERVER ADDRESS") != -1) {
                    startSyncLogin();
                    AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                } else if (resultMeta.contains("ACCOUNT NOT YET CONFIGURED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskMultipleDeleteCompleted() 3:: " + resultMeta);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                } else if (resultMeta.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    AppLogger.appendLog(requireActivity().getApplicationContext(), "Utility.deleteAlldata() called from SyncFileListFragment - > onTaskMultipleDeleteCompleted() 4:: " + resultMeta);
                    AppUtils.deleteAllData(requireActivity().getApplicationContext());
                    AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (resultMeta.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    AppUtils.showMessage(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (resultMeta.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                    AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
                } else if (!resultMeta.equalsIgnoreCase("")) {
                    Toast.makeText(requireActivity().getApplicationContext(), resultMeta, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Opens a folder: resets the detail pane, handles landscape, clears the list, normalises path
     * and category, sets the title and breadcrumb, and restarts the loader.
     */
    public void openFolder(String categoryName, String dirPath) {
        String countPath;
        // Reset the detail pane when it is shown
        if (requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
            BrandingFragment brandingFragment = new BrandingFragment();
            requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, brandingFragment).commit();
        }
        // In landscape, isLoading is set for onLoadFinished; before the first load ends, dialog 1
        // opens and restoreOnResume is set, and the orientation lock is then released.
        if (requireActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            isLoading = true;
            if (!isFullscreen) {
                if (activeDialog == null || !activeDialog.isVisible()) {
                    showDialog(1);
                }
                restoreOnResume = true;
            }
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        requireActivity().invalidateOptionsMenu();
        countView.setVisibility(View.GONE);
        adapter.changeCursor(null);
        loadingText.setText(R.string.MESG_LOADING);
        loadingText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        countView.setVisibility(View.GONE);
        currentPath = dirPath;
        currentCategory = categoryName;
        if (dirPath == null || dirPath.equalsIgnoreCase("")) {
            currentPath = "/";
        }
        if (currentCategory == null || currentCategory.equalsIgnoreCase("")) {
            currentCategory = "Sync";
        }
        // A trailing slash is dropped except at the root: "/Docs/" becomes "/Docs", "/" stays.
        if (currentPath.length() <= 1 || !currentPath.endsWith("/")) {
            countPath = currentPath;
        } else {
            currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            countPath = currentPath;
        }
        if (!currentPath.equals("/")) {
            if (actionType.equalsIgnoreCase("copy")) {
                actionBar.setTitle(R.string.copy_to);
            } else if (actionType.equalsIgnoreCase("move")) {
                actionBar.setTitle(R.string.move_to);
            } else {
                actionBar.setTitle(AppUtils.abbreviateString(AppUtils.abbreviateString(currentCategory)));
            }
            if (currentPath.equals("/") || currentPath.equals("")) {
                filePathView.setText(R.string.home);
            } else {
                // After a tap the abbreviated name is appended, e.g. "/Docs" plus "Work" gives
                // "/Docs/Work"; after back, hasSelection leaves it alone.
                if (!hasSelection) {
                    breadcrumbPath += "/" + AppUtils.abbreviateString(AppUtils.abbreviateString(currentCategory));
                }
                filePathView.setText(breadcrumbPath);
            }
        } else {
            if (actionType.equalsIgnoreCase("copy")) {
                actionBar.setTitle(R.string.copy_to);
            } else if (actionType.equalsIgnoreCase("move")) {
                actionBar.setTitle(R.string.move_to);
            } else {
                actionBar.setTitle(AppUtils.abbreviateString(AppUtils.abbreviateString(getResources().getString(R.string.sync))));
            }
            filePathView.setText(R.string.home);
        }
        // With no search or shortcut category and the static flag set, loader 0 restarts;
        // otherwise the folder is counted and loader 1 restarts.
        if ((category == null || !category.equalsIgnoreCase("search") && !category.equalsIgnoreCase("shortcut")) && DEFAULT_SYNC_FLAG) {
            reloadList("", 0);
        } else {
            AppUtils.countBackupItems(countPath, requireActivity().getApplicationContext(), true);
            reloadList("", 1);
        }
    }

    /**
     * Opens the fixed desktop address in a browser with the token as its query value.
     */
    public void openDesktopAuth(String token) {
        String authUrl = "https://www.cloudstore.example/cloud/desktop/Auto?token=" + token;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(authUrl));
        startActivity(intent);
    }

    /**
     * Delegates to itemSorter, returning "0" when it is null.
     */
    public String getSyncState(Context context, String referenceName, String referenceFolder, String isFromSync) {
        return itemSorter != null ? itemSorter.getSyncState(context, referenceName, referenceFolder, isFromSync) : "0";
    }

    /**
     * Keeps pull-to-refresh in step with the scroll position.
     */
    class ScrollListener extends RecyclerView.OnScrollListener {
        public ScrollListener() {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            boolean refreshEnabled = true;
            super.onScrolled(recyclerView, dx, dy);
            // Copy or move mode keeps pulling off; otherwise it is enabled only at the very top
            // with no refresh running, and only outside the action mode, which keeps the state
            // onCreateActionMode set.
            if (actionType.equalsIgnoreCase("copy") || actionType.equalsIgnoreCase("move")) {
                swipeRefresh.setEnabled(false);
            } else if (swipeRefresh != null && recyclerView != null && layoutManager != null) {
                // Pull-to-refresh only while the list sits at its very top
                if (swipeRefresh.isRefreshing() || layoutManager.findFirstVisibleItemPosition() != 0 || (SyncFileListFragment.this.recyclerView.getChildAt(0) != null && SyncFileListFragment.this.recyclerView.getChildAt(0).getTop() != 0)) {
                    refreshEnabled = false;
                }
                if (actionMode == null) {
                    swipeRefresh.setEnabled(refreshEnabled);
                }
            }
        }
    }
}
