/*
 * Lists the files and folders stored under one folder path in a local SQLite table and drives
 * navigation, multi-select editing, restore, copy, move, rename, delete, offline, shortcut, share
 * and device-folder menus over that list. The current folder lives in strSelectedDrivePath.
 * goToFilesScreen and onback rewrite it, and refreshLoader restarts the cursor loader, whose
 * onLoadFinished swaps the new cursor into FileListAdapter_new and sets the empty, error and count
 * texts. Selection lives in the adapter's checkBoxMap, keyed by full path, and the action mode,
 * Select All, restore and the batch tasks all read it. Long work runs in task objects that call
 * back through the implemented interfaces; each callback dismisses the progress dialog it was
 * paired with by numeric id and then branches on the server's result string. Permissions are
 * requested on the host activity, and the result handler resumes whichever pending-action flag is
 * set.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.interfaces.NickNameMenuInterface;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.tasks.AddNickNameTask;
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
import com.dordero.android.idriveonline.util.FileListAdapter_new;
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
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import java.util.HashMap;

import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.ImageCache;
import android.Manifest;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.util.IDriveApplication;
import java.util.ArrayList;
import permissions.dispatcher.PermissionUtils;
import com.dordero.android.idriveonline.instagram.DeleteInstagramBackupRequest;
import com.dordero.android.idriveonline.tasks.DeleteDeviceFolderTask;
import com.dordero.android.idriveonline.util.DeleteFacebookBackupRequest;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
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
import androidx.fragment.app.FragmentTransaction;
import com.dordero.android.idriveonline.util.Constants;
import java.util.List;
import android.content.pm.ActivityInfo;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import android.view.KeyEvent;
import androidx.loader.content.Loader;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.MD5;
import java.util.Set;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.view.inputmethod.InputMethodManager;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.workmanager.UtilityWorkManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.facebook.AccessToken;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.util.SelectionDescription;
import java.util.Iterator;
import android.content.pm.PackageManager;
import android.webkit.MimeTypeMap;
import androidx.fragment.app.FragmentManager;
import org.apache.commons.lang3.ArrayUtils;
import com.dordero.android.android10.UpdateDeviceNameWithAdIdForEVSAccountsTask;
import com.dordero.android.android10.UpdateUniqueIdWithAdIdForDedupAccountsTask;

/*
 * Fragment that lists files and folders and handles selection, sharing,
 * moving, copying and renaming.
 */
public class FileFragment_new extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>
        , MultipleDeleteInterFace, CopyInterface, RenameInterface,CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface, PagerFragmentNew.UpdateListAdapterInterface,
        GetTokenTask.GetTokenTaskInterface,AddNickNameInterface,DeleteDeviceFolderInterface, UpdateUniqueIDInterface {

	/**
	 * The folder the screen was first opened on. When the screen was opened from search, a
	 * shortcut or the welcome flow, onback finishes the activity once the user climbs back up to
	 * this path, instead of going further up.
	 */
	private String strSearchRoot;

	/**
	 * Static, so it is shared by every instance of this fragment. onback sets it and item clicks
	 * clear it. goToFilesScreen tests it but calls refreshLoader("", 0) on both branches, so its
	 * value does not change which loader runs.
	 */
	private static Boolean isBackPressed = false;
	/**
	 * Assigned in onCreateView from the app's main preference file; later methods read their own
	 * preference handles instead of this one.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Redraws every row when its broadcast arrives. onCreate registers it on the activity rather
	 * than through LocalBroadcastManager, so onDestroy must unregister it through getActivity as
	 * well.
	 */
	public class ResponseReceiverForUpdateFileAdapter extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			myListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The hosting activity, cast in onAttach. File opens, pager refreshes after move, copy, rename
	 * and delete, and pager removal all go through it.
	 */
	OnItemSelectedListener mListener;

	/**
	 * Created in onCreate and kept in a field so that onDestroy can unregister the same instance.
	 */
	public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;

	/**
	 * Callbacks for the hosting activity.
	 */
	public interface OnItemSelectedListener {
		/**
		 * callItemListClicking fills this with the file's index in the gallery thumbnail list, the
		 * name and the full path. The fourth slot receives the last-modified date and the fifth
		 * the current folder path, whatever the parameter names say.
		 */
		void onItemSelected(int file_type, String strFileFolderName,
							String strFolderPath, String strFileSize, String strJSON);

		/**
		 * Used after a rename on tablets, with the new name as the third argument, so the detail
		 * pager can show the renamed item.
		 */
		void updatePagerFragment(int pos, String jsonArray, String strIsMyphone);

		/**
		 * Called with (0, "gallery") after a successful move, copy or delete, and with the item
		 * position after a rename on phones.
		 */
		void updatePagerFragment(int count, String strVersions);

		/**
		 * Called after a delete when the number of deleted paths equals the adapter's row count at
		 * that moment, meaning the whole listing was removed.
		 */
		void removePager1();
	}

	// Twitter
	TwitterAuthenticateTask task;
	/**
	 * The text of the last tweet, with " \n" replaced by a space. It is kept so that the "retweet"
	 * result message can quote it back to the user.
	 */
	private String toTweet;
	private TweetTask tweetTask;
	/**
	 * The share task that is running; onShareTaskCompleted reads its result, link, path and type.
	 */
	ShareTask shareTask;
	/**
	 * The dialog fragment being built by one of the show methods. Most of them set it back to null
	 * in a finally block, but showUpgradeDialog and showDialog_forautoUpload leave it set;
	 * goToFilesScreen tests this field before showing dialog 1.
	 */
	private DialogFragment newFragment = null;
	/**
	 * The root view inflated in onCreateView; the end of an action mode clears its selected state.
	 */
	private View oView = null;
	public RecyclerView listView = null;
	public TextView filePathView = null;
	public ImageView dummyView = null;
	/**
	 * Owns checkBoxMap, the selection keyed by full path. Its mode (edit or non-edit) decides
	 * whether a tap opens an item or toggles it.
	 */
	public FileListAdapter_new myListAdapter = null;
	/**
	 * Rebuilt from the application context before each phone-folder lookup instead of being kept
	 * open.
	 */
	private FileInfoDB fileDb = null;
	/**
	 * The folder whose rows are listed, "/" at the root. It is the referencefolder value in the
	 * loader's where clause, and it is kept without a trailing slash except at the root.
	 */
	public String strSelectedDrivePath = "";
	/**
	 * The last name on the path and the base for the action bar title; onback uses it to cut the
	 * path back to the parent folder.
	 */
	public String strSelectedDriveName = "";
	/**
	 * Passed to SQLiteCursorLoader. onCreateView replaces it with deviceServerID whenever that
	 * extra is non-empty.
	 */
	public String device_id = "";
	/**
	 * The path the screen opened on. onLoadFinished compares the current path with it before
	 * showing the photo-backup-in-progress text.
	 */
	public String strRootPhotoPath = "";
	boolean isLoading;
	boolean moveTaskToBackCalled;
	public TextView textMiddle;
	public TextView textNoFile;
	boolean pauseOnScroll;
	boolean pauseOnFling;
	public ProgressBar titleProgressBar;
	private String isFromSearch;
	private TextView countView;
	/**
	 * The loader most recently built by onCreateLoader; onLoadFinished reads getResult from it,
	 * and stopUploading forces it to reload.
	 */
	public SQLiteCursorLoader queueloader;
	private String rawQuery;
	private String strDeviceID;
	private String strErrorMessage;
	private String strDeviceName;
	/**
	 * The folder a copy or move selection was taken from. Both paste methods refuse to paste when
	 * the destination equals it, compared ignoring case.
	 */
	private String strSourceFolder;
	/**
	 * The name part of the single selected key, taken by rename and compared against the new name
	 * in renameFileFolder.
	 */
	public String oldFileName;
	public  Boolean isloaderActive;
	public Boolean isMyPhone;
	private String strRestoreStatus;
	/**
	 * Non-null while the edit action mode is open. callOnLongItemClick returns early while it is
	 * set, and the scroll listener leaves pull-to-refresh alone.
	 */
	public ActionMode oActionMode;
	private MultipleDeleteTask omultipleDeleteTask;
	/**
	 * Set when copy or cut is chosen and cleared when a paste starts or an action mode ends.
	 */
	private boolean isMove;
	private MoveTask moveTask;
	private CopyTask copyTask;
	private RenameTask renameTask;
	/**
	 * Recomputed for each item just before that item is stored in or removed from checkBoxMap; its
	 * value is passed along with the entry.
	 */
	public Boolean isphonefolder_selected;
	/**
	 * Chooses between the share-only menu and the delete menus in onPrepareActionMode when a
	 * device folder is in the selection.
	 */
	private Boolean ismyphonefolder_selected = false;
	/**
	 * True until a folder joins the selection. While it is true, onPrepareActionMode inflates the
	 * menus that include the offline item.
	 */
	private Boolean is_only_files_selected = true;
	/**
	 * Set when goToFilesScreen releases a landscape lock. onLoadFinished then dismisses dialog 1
	 * and refreshes again whenever the listing comes back empty.
	 */
	private Boolean isbackupAll = false;
	private ImageFetcher tinyImageFetcher;
	/**
	 * The device model, an underscore and the device id, built in onCreateView.
	 */
	public String fullpath_forWelcomeScreen;
	public String strSyncEnabled;
	/**
	 * Set by onLoadFinished. goToFilesScreen treats null the same as false and may then show
	 * dialog 1 while it unlocks orientation.
	 */
	public Boolean isLoadingFinished_forwelcome;
	public Boolean isfromWelcome = false;
	private Boolean isFromSignup;
	private Boolean ShowAutocameraDialog;
	private LinearLayout restore_bottom_layout;
	public LinearLayout restoring_bottom_layout;
	private Button but_restore;
	private Button but_select_all;
	private ImageView img_cancel_restore;
	/**
	 * The name and path passed in the welcome intent, kept so that goToFilesScreen can open them
	 * after setup.
	 */
	String welcomeitemname, welcomeitempath;
	public DownloadProcessTask downloadProcesstask;
	/**
	 * "0", passed to every DownloadProcessTask started here.
	 */
	public String is_syncList = "0";
	/**
	 * Maps a selected name to "false" for a folder and "true" for a file. After a deselect,
	 * is_only_files_selected is true again only when no "false" value remains; each new action
	 * mode starts an empty map.
	 */
	HashMap<String, String> offline_menu_item;
	GetTokenTask getTokenTask;
	/**
	 * The request code given to every permission request made from this fragment.
	 */
	public int fileFragment;
	/**
	 * Marks that the pending permission request came from Select All, so the result handler reruns
	 * callSelectAll with the categories the user allowed.
	 */
	public boolean selectall_clicked;
	/**
	 * The arguments of the last tap or long press, saved so that the permission result handler can
	 * replay that exact call. pasteFrom is "copy" or "move" while a paste is pending and ""
	 * otherwise.
	 */
	String filename, filetype, lmd, fileThumb, fileVersion, pasteFrom = "", fileDeviceIdbyServ;
	public String deviceServerID;
	public boolean isFragmentVisisble;
	/**
	 * Only success gives feedback, a toast; a cancelled or failed share shows nothing.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
		}

		@Override
		public void onError(FacebookException error) {
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_POST_FILE, Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * The same object is assigned to these three upload fields in the instance initializer below.
	 */
	private BroadcastReceiver mProgressReciever;
	private BroadcastReceiver mSelectiveProgressReciever;
	private BroadcastReceiver mProgressRecieverSync;
	private BroadcastReceiver mSelectiveUploadFinishedReciever;
	/**
	 * Lets the first onResume after creation skip the reload, because onCreateView has just
	 * started the loader.
	 */
	boolean isActivityFreshlyStarted = true;
	public boolean mDualFragments;
	/**
	 * The activity, set in onAttach. It is used where getActivity might not be wanted, for example
	 * checking isFinishing in task callbacks.
	 */
	Activity act;
	/**
	 * Star updates started by addtoShorcut report here, and both results are ignored; the local
	 * tables were already updated before the task ran.
	 */
	UpdateStarInterface updateStarCallback = new UpdateStarInterface() {
		public void onSuccess(String status, String[] filepaths) {}
		public void onFailure(String errormessage, String[] filepaths) {}
	};
	/**
	 * Multi-select on the list, as in the Sync list's fragment: share, delete, rename, copy, move
	 * (pasted from the bottom bar), offline and star (add to shortcuts, as the old generation's
	 * it_shortcut; the menus are shared with the Sync list, so the item is added here); the menu
	 * follows the encryption type and selection.
	 */
	public ActionMode.Callback fileListingActionModeCallback = new ActionMode.Callback() {
		// The "configtype" preference read when the mode starts; "private" selects the
		// private-encryption menu variants.
		String strEncStatus = "";

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Pull-to-refresh is turned off while items are being selected; onDestroyActionMode
			// turns it back on only if the list is scrolled to the top.
			swipeView.setEnabled(false);
			strEncStatus = getActivity().getSharedPreferences("IDrivePrefFile", 0).getString("configtype", "");
			mode.setTitle(R.string.MESG_SELECT_ITEM);
			getActivity().getMenuInflater().inflate(strEncStatus.equalsIgnoreCase("private") ? R.menu.filelist_edit_actionmode_private_enc : R.menu.filelist_edit_actionmode, menu);
			// A new map drops entries from the previous session. callOnLongItemClick starts the
			// mode before it stores its item, so that first item lands in this new map.
			offline_menu_item = new HashMap<String, String>();
			return true;
		}

		// Runs again on every invalidate, which each tap, long press and Select All triggers, so
		// the menu always matches the current selection.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			menu.clear();
			boolean pvt = strEncStatus.equalsIgnoreCase("private");
			// A device folder in the selection allows only share or delete. The choice depends on
			// whether the folder is this phone's and whether the account is private.
			if (isphonedeviceitemPresent() == 1) {
				getActivity().getMenuInflater().inflate(ismyphonefolder_selected ? (pvt ? R.menu.enc_shortcut_actionmode : R.menu.share_only_actionmode)
						: (pvt ? R.menu.only_delete_actionmode : R.menu.share_delete_actionmode), menu);
			} else {
				getActivity().getMenuInflater().inflate(is_only_files_selected ? (pvt ? R.menu.filelist_edit_actionmode_private_enc : R.menu.filelist_edit_actionmode)
						: (pvt ? R.menu.filelist_edit_actionmode_no_offline_private_enc : R.menu.filelist_edit_no_offline_actionmode), menu);
				// The shortcut item is added with order 7 and only for selections without a device
				// folder, because none of the inflated menus contain it.
				menu.add(Menu.NONE, R.id.it_shortcut, 7, R.string.shortcuts);
			}
			// Example: two items ticked gives a title of "2" plus the selected string.
			if (myListAdapter.checkBoxMap.size() == 0) {
				mode.setTitle(R.string.MESG_SELECT_ITEM);
			} else {
				mode.setTitle(myListAdapter.checkBoxMap.size() + " " + getResources().getString(R.string.selected));
			}
			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			// Unhandled ids return false, so other handlers can take them.
			if (id != R.id.id_share && id != R.id.id_delete && id != R.id.id_rename && id != R.id.id_copy && id != R.id.id_cut && id != R.id.id_offline && id != R.id.it_shortcut) {
				return false;
			}
			// Going offline ends the mode at once, so the selection has to be made again.
			if (!Utility.isOnline(getActivity().getApplicationContext())) {
				Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context), Toast.LENGTH_SHORT).show();
				mode.finish();
			} else if (id == R.id.id_share) {
				// Share runs even with nothing selected; sendDataForShare itself shows the
				// empty-selection toast.
				sendDataForShare(mode);
			} else if (myListAdapter.checkBoxMap.size() == 0) {
				// One toast per action for an empty selection; the last branch of the chain is the
				// offline item.
				Toast.makeText(getActivity().getApplicationContext(), id == R.id.id_delete ? R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE
						: id == R.id.id_rename ? R.string.ERROR_FILES_NOT_SELECTED_RENAME : id == R.id.id_copy ? R.string.ERROR_FILES_NOT_SELECTED_COPY
						: id == R.id.id_cut ? R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE : id == R.id.it_shortcut ? R.string.ERROR_FILES_NOT_SELECTED_SHORTCUT
						: R.string.ERROR_FILES_NOT_SELECTED_OFFLINE, Toast.LENGTH_SHORT).show();
			} else if (id == R.id.id_delete) {
				// Delete is handed to dialog 0; the delete task starts from multipleDelete, which
				// reads checkBoxMap.
				showDialog(0);
				mode.finish();
			} else if (id == R.id.id_rename) {
				// Rename works on exactly one item; with more than one the mode stays open.
				if (myListAdapter.checkBoxMap.size() > 1) {
					Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_MORE_FILES__SELECTED_RENAME, Toast.LENGTH_SHORT).show();
				} else {
					rename();
					mode.finish();
				}
			} else if (id == R.id.id_copy || id == R.id.id_cut) {
				// The title switches at once. multipleMove runs after the mode closes, reads
				// checkBoxMap into the shared move list, and turns the bottom bar into Paste or
				// Move plus Cancel.
				actionBar.setTitle(id == R.id.id_copy ? R.string.copy_to : R.string.move_to);
				pasteFrom = id == R.id.id_copy ? "copy" : "move";
				isMove = true;
				mode.finish();
				multipleMove();
			} else if (id == R.id.it_shortcut) {
				// the server's device id of a selected item, as the other star callers hand it on
				addtoShorcut(myListAdapter.checkBoxMap.get(myListAdapter.checkBoxMap.keySet().iterator().next()).get("filedeviceuniqueid"));
				mode.finish();
				Toast.makeText(getActivity().getApplicationContext(), R.string.FILES_ADDED_TO_SHORTCUT, Toast.LENGTH_SHORT).show();
			} else {
				// The map is copied before finish, because ending the mode resets the adapter
				// while the worker thread is still reading.
				final HashMap<String, HashMap<String, String>> selection = copyOfSelection();
				mode.finish();
				// Offline work runs on a plain thread. The UI update is posted back only if the
				// fragment is still attached to an activity.
				new Thread(new Runnable() {
					public void run() {
						addtoOffline(selection);
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									myListAdapter.notifyDataSetChanged();
									Toast.makeText(getActivity().getApplicationContext(), R.string.FILES_ADDED_TO_OFFLINE, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			}
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) {
			// Resets everything the mode changed: bottom bar, paste flag, phone-folder flags,
			// adapter mode and the offline map.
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
			// Pull-to-refresh comes back only when the first row is visible with its top at 0, the
			// same rule the scroll listener applies.
			swipeView.setEnabled(mLayoutManager.findFirstVisibleItemPosition() == 0 && (listView.getChildAt(0) == null || listView.getChildAt(0).getTop() == 0));
		}
	};

	/**
	 * Runs getAccQuota on a worker thread when Utility.isOnline1 allows it, otherwise stores the
	 * no-connection text. onPostExecute hands over to onQuotaTaskCompleted, which reads the result
	 * through the getQuotaTask field, so the instance must be stored there before it is executed.
	 */
	private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Empty until doInBackground runs; it becomes null when getAccQuota meets an
		 * invalid-server response.
		 */
		private String result = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// This check decides between a network call and the no-connection text.
			if (Utility.isOnline1(context)) {
				result = getAccQuota();
			}else{
				result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void r) {
			super.onPostExecute(r);
			// Runs on the calling task's completion thread and reads this task through the
			// getQuotaTask field.
			onQuotaTaskCompleted();
		}

		public String getResult(){
			return result;
		}
	}

	/**
	 * The application context taken in onAttach, used for toasts and preferences that must not
	 * hold on to the activity.
	 */
	Context context;
	/**
	 * The intent returned by the export dialog. For NORMAL_SHARE, onShareTaskCompleted opens mail
	 * with its component, so it must be set before that share completes.
	 */
	Intent imageReturnedIntent;
	/**
	 * The object whose addTasksWithpath queues offline downloads in addtoOffline.
	 */
	OfflineJobIntentService mOfflineService;

	/**
	 * The checkbox from the last tap or long press, kept for the permission replay.
	 */
	CheckBox checkBox;
	/**
	 * Index of the long-pressed item in the gallery thumbnail list (-1 when absent); passed to the
	 * pager after a rename.
	 */
	private int itemPostion;

	ScrollListenerForRecyclerView listener;

	SwipeRefreshLayout swipeView;
	GetQuotaTask getQuotaTask;
	/**
	 * Answers isFileInOffline and stores offline rows in addtoOffline.
	 */
	OfflineUtility offlineUtility = new OfflineUtility();
	private GalleryFileUploadJobIntentService galleryFileUploadJobIntentService;
	public String deviceType;
	private String totalQuota, usedQuota, totalspace, usedspace;

	private TextView restoringCountText;
	public boolean isRootPhoneFolder;
	public boolean isPhoneFolder;
	public boolean isMyPhoneFolder;
	/**
	 * Number of folders counted into the selection. Any value above zero makes restore show dialog
	 * 19 first and makes mulitpleRestore split files from folders.
	 */
	private int resfolderCount;
	/**
	 * Chosen by the share menu and read once in onShareTaskCompleted to decide what to do with the
	 * link.
	 */
	ShareType shareType;
	LinearLayoutManager mLayoutManager;
	/**
	 * The breadcrumb text in filePathView. goToFilesScreen appends "/" plus a name on forward
	 * moves, and onback cuts it at its last "/".
	 */
	public String pathToDisplay = "";
	/**
	 * True after back navigation, so goToFilesScreen does not append to the breadcrumb; tapping a
	 * folder clears it.
	 */
	public boolean fromBack = false;
	private boolean mIsBound;
	private String currentlyUploadingFilePath;
	/**
	 * Starts as an empty array. While it stays empty, the result handler's loops over it add
	 * nothing, so the settings dialog is not filled from it.
	 */
	private String[] requestPermissions_selecAll = new String[0];
	private boolean showRationale;
	/**
	 * Created in onCreateView. The permission result handler sets its layout each time and shows
	 * it only when some permissions can no longer be asked for.
	 */
	private Dialog dialogForOpenSettings;
	/**
	 * These three flags, along with selectall_clicked and the activity's restore icon flag, tell
	 * the permission result handler which action to resume; they are checked in a fixed order.
	 */
	private boolean list_item_click;
	private boolean list_item_long_click;
	private boolean restore_button_click;
	/**
	 * Set by getEditMode. While it is true, a long press on a row whose status is "new" or
	 * "started" does nothing.
	 */
	private boolean isFromEditMenu;
	/**
	 * Set when a tapped folder belongs to this device, by name for deduplicated accounts and by
	 * model otherwise.
	 */
	public boolean isFromCurrentDevice;

	private boolean isDefaultFolderSelected;

	private boolean canPresentShareDialog;
	private boolean canPresentShareDialogWithPhotos;

	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;
	/**
	 * True from onCreateLoader until onLoadFinished; isLoading exposes it.
	 */
	private boolean loadingStarted;
	// The device menus (dialogs 35, 36, 38, 43) call back here with the device folder's name.
	NickNameMenuInterface nickNameMenuInterface = new NickNameMenuInterface() {
		// The dialog ids 27, 37 and 42 match the ids the callbacks dismiss: addNickName dismisses
		// 27, and the reset callbacks dismiss 42.
		public void onNickNameMenuOptionSelected(String name, String deviceId) { showNickNameDialog(27, name, deviceId); }
		public void onDeleteMenuOptionSelected(String name, String deviceId, String deviceType) { showDeviceDeleteDialog(37, name, deviceId, deviceType); }
		public void onResetOptionSelected(String name, String deviceId) { resetDeviceID(name); }
		// Share from the device menu does nothing here.
		public void onShareMenuOptionSelected(String name) { }
	};
	private ActionBar actionBar;
	/** Starts the share task once the Twitter sign-in is done (shareCallBack), as the other share screens do. */
	Handler shareHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(android.os.Message msg) {
			// Starts sharing with empty view and password settings; shareCallBack posts this
			// message after a delay.
			launchShareTask("", "");
			return true;
		}
	});
	private AddNickNameTask addNickNameTask;
	/**
	 * Handed to share dialog 10 so that its menu choices call the share methods on this fragment.
	 */
	CommonShareInterface commonShareInterface = this;
	/**
	 * The "name" extra from the export result; if it contains "facebook", the share becomes a wall
	 * post.
	 */
	String strComponentSelectedName;
	/**
	 * The folder held between singleRestore, which shows dialog 21, and singleRestoreShowDialog,
	 * which starts the download and clears it.
	 */
	String strSingleFolderPath;
	// Download and offline progress redraw the restore bar and the rows, as in the Sync list.
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) { updateRestoreBar(); }
	};
	private BroadcastReceiver offlineprogressReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) { myListAdapter.notifyDataSetChanged(); }
	};
	// Upload progress and the end of a selective upload redraw the rows the same way.
	{
		// One receiver serves all three upload filters. onResume registers it three times, and the
		// first unregisterReceiver removes every filter held for it, so the later two calls find
		// nothing.
		mProgressReciever = mSelectiveProgressReciever = mSelectiveUploadFinishedReciever = new BroadcastReceiver() {
			// The null check covers broadcasts that arrive before onCreateView has built the
			// adapter.
			public void onReceive(Context context, Intent intent) { if (myListAdapter != null) myListAdapter.notifyDataSetChanged(); }
		};
	}

    /**
     * Sets up the thumbnail fetcher, the receivers that live until onDestroy, and the Facebook
     * callback and share dialog. It runs after onAttach, which is why act is already set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getActivity(), "thumbs");
        // The thumbnail memory cache may use a tenth of the app's available memory.
        cacheParams.setMemCacheSizePercent(getActivity(), 0.1f);

        // 50 is the requested thumbnail size; the loading placeholder drawable is shown while each
        // one is fetched.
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

        // A global registration on the activity, unlike the local ones, so a broadcast from
        // anywhere with this action redraws the list.
        getActivity().registerReceiver(updateFileAdapterReceiver,
                new IntentFilter("com.dordero.android.idriveonline.FileFragment_new.updatefilelist"));
        // below intent used to show the progress percentage in offline mode.
        mOfflineService = new OfflineJobIntentService();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(offlineprogressReceiver,
                new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));
        //Facebook
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        // Login results are ignored; only the share callback gives feedback.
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

        // The share dialog is bound to this fragment, so its results come back through
        // onActivityResult to callbackManager.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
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
        // callbackManager sees every result first; only result code 331 is then handled by this
        // class.
        super.onActivityResult(requestCode, resultCode, data);

        // 331 is only compared here; the "Result" extra carries a status string from the screen
        // that returned it.
        if (resultCode == 331) {
            if (data == null) {
                return;
            }
            String url = data.getStringExtra("Result");


            // A null status shows the generic exception toast and stops.
            if (url == null) {
                Utility.showToast(context,
                        context.getResources().getString(R.string.ERROR_EXCEPTION));
                return;
            }
            // Checks run top to bottom and the first match wins. The password, not-configured and
            // authentication cases call Utility.deleteAlldata before their toast, the
            // invalid-server case starts getServerThreadCall, and any other non-empty text is
            // shown as it is.
            if (url != null && url.equalsIgnoreCase("SUCCESS")) {
                showCollaboratorShareSuccessDialog();

            } else if ((url != null && url.toLowerCase().indexOf("invalid username or password") != -1) || url.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.deleteAlldata(context);
                Utility.showToast(context,
                        getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));

            } else if (url != null && url.indexOf("INVALID SERVER ADDRESS") != -1) {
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
     * A plain Dialog without a title or background. It can be closed by back or by tapping
     * outside; no code here dismisses it.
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
     * Returns the service's progress for the path, or null when the service object is absent; the
     * bind call made in that case has an empty body.
     */
    public Integer getProgressForSelectiveUpload(String realPath) {
        Integer ret = null;
        if (galleryFileUploadJobIntentService != null) {
            ret = galleryFileUploadJobIntentService.getUploadProgress(realPath);
        } else {
            doBindSelectiveUploadService();
        }

        return ret;
    }

    /**
     * The order matters: the file's rows are removed, the upload table entry deleted and the list
     * reloaded before the service is told to cancel, so the row leaves the screen at once.
     */
    public void stopUploading(String realPath, String filename, String destinationpath) {
        if (galleryFileUploadJobIntentService != null) {
            Utility.deleteFileDataForDelete(getActivity(), destinationpath,
                    filename, "0");

            // Removes file from Database
            removeFileFromUploadTable(filename, destinationpath);
            queueloader.forceLoad();
            galleryFileUploadJobIntentService.cancelUploadingFile2(getActivity().getApplicationContext(), realPath);
        } else {

            Log.e("at stop upload Service=", "null");
            doBindSelectiveUploadService();
        }

    }

    private void removeFileFromUploadTable(String filename, String destinationpath) {
        // Example: name "A.jpg" and destination "/Photos" give uploadfilename = 'A.jpg' COLLATE
        // NOCASE AND uploaddestpath = '/Photos'. The name matches ignoring case, the path must
        // match exactly, and sqlEscapeString doubles any single quote.
        String select = "uploadfilename = "
                + DatabaseUtils.sqlEscapeString(filename)
                + " COLLATE NOCASE AND uploaddestpath = "
                + DatabaseUtils.sqlEscapeString(destinationpath);

        try {
            getActivity().getContentResolver().delete(
                    MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE,
                    select, null);
        } catch (Exception e) {
            // A failed delete is only logged; the caller still goes on to reload and cancel.
            e.printStackTrace();
        }
    }

    /**
     * Returns "0" when offlineUtility is null; otherwise it returns whatever that object reports.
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
        // These three registrations pair with the unregisters in onPause, so upload progress only
        // redraws rows while the screen is visible.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mProgressReciever,
                new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSelectiveProgressReciever, new IntentFilter(
                "com.dordero.android.idriveonline.upload.selectiveprogressreceiver"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSelectiveUploadFinishedReciever,
                new IntentFilter("com.dordero.android.idriveonline.upload.selectivefinishedreceiver"));
        // The first resume after creation only clears the flag; later resumes reload the listing,
        // in case files changed while away.
        if (!isActivityFreshlyStarted) {
            if (queueloader != null) {
                refreshLoader("", 0);
            }
        } else {
            isActivityFreshlyStarted = false;
        }

        doBindSelectiveUploadService();
        // The bottom bar appears when downloads are queued for restore; this method never hides
        // it, refreshLoader and updateRestoreBar do.
        int restoring_files_count = Utility.getAllFilesForDownload_count(act, "0");
        if (restoring_files_count > 0) {
            restoring_bottom_layout.setVisibility(View.VISIBLE);
            int total_files_for_download_from_preference = Utility.getTotalFilesCountForDownloadFromPref(context);
            int downloaded_files_count_from_preference = Utility.getDownloadedFilesCountFromPref(context);
            // A downloaded count of 0 is shown as 1. Example: 5 queued and 0 finished reads
            // restoring_file, "1", of, "5", dots.
            if (downloaded_files_count_from_preference == 0)
                downloaded_files_count_from_preference = 1;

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the context taken in onAttach, which runs before this method.
        sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        sharedPreferences.getString("dedup","no");


        strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
        strDeviceName = Build.MODEL;

        oView = inflater.inflate(R.layout.filelist_new, container,false);
        Utility.setStatusBarColor(act.getWindow(),ContextCompat.getColor(context, R.color.statusbar_color));

        // Example: model "Pixel" and id "abc" give "Pixel_abc". The same joining is used to
        // rebuild the device folder name in onback.
        fullpath_forWelcomeScreen = strDeviceName+"_"+strDeviceID;

        getActivity().invalidateOptionsMenu();

        // The screen's inputs come from the activity's intent extras, not from fragment arguments.
        Bundle activityData = getActivity().getIntent().getExtras();
        actionBar = ((AppCompatActivity) act).getSupportActionBar();
		
		if(activityData != null){

            this.strSelectedDrivePath = activityData.getString("drivepath");
            this.strSelectedDriveName = activityData.getString("drivename");
            this.device_id = activityData.getString("device_id");
			this.isFromSearch = activityData.getString("category");
            this.isFromSignup = activityData.getBoolean("isFromSignup");
            this.deviceServerID = activityData.getString("deviceServerID");
            // A non-empty server-side device id replaces device_id for the loader.
            if (deviceServerID != null && !deviceServerID.isEmpty()) {
                device_id = deviceServerID;
            }

        }

        if(isFromSearch!=null && isFromSearch.equals("welcome")){
            welcomeitemname = strSelectedDriveName;
            welcomeitempath = strSelectedDrivePath;
        }

        // An empty or missing path becomes "/". pathToDisplay is seeded only when a real path was
        // given, so the root shows no breadcrumb.
        if ((strSelectedDrivePath != null) && !strSelectedDrivePath.equalsIgnoreCase("")) {
			pathToDisplay = strSelectedDrivePath;
		} else {
			strSelectedDrivePath = "/";
		}
		// Recorded before any navigation, so onback knows where a search or shortcut screen
		// started.
		strSearchRoot = strSelectedDrivePath;
		if ((strSelectedDriveName == null) || strSelectedDriveName.equalsIgnoreCase("")){
		    this.strSelectedDriveName = getResources().getString(R.string.idrive_menu);
		}
		
		strRootPhotoPath = strSelectedDrivePath;

        listView = (RecyclerView) oView.findViewById(R.id.mylistview);
        // The layout manager is kept in a field because onLoadFinished, the scroll listener and
        // onDestroyActionMode use it to decide whether pull-to-refresh may be on.
        mLayoutManager = new LinearLayoutManager(context);
        listView.setLayoutManager(mLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());

        filePathView = (TextView) oView.findViewById(R.id.filepath);
		filePathView.setSelected(true);

		dialogForOpenSettings = new Dialog(act);

        restore_bottom_layout = (LinearLayout) oView.findViewById(R.id.id_bottom_bar);
        
        restoring_bottom_layout = (LinearLayout) oView.findViewById(R.id.bottom_progress_bar);
        // Tapping the restoring bar opens the list of downloads.
        restoring_bottom_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              startActivity(new Intent(context,DownloadsListActivity.class));
            }
        });

        dummyView = (ImageView) oView.findViewById(R.id.dummyview);
		dummyView.setVisibility(View.GONE);

		but_restore = (Button) oView.findViewById(R.id.id_restore);
        but_restore.setTransformationMethod(null);

        but_select_all = (Button) oView.findViewById(R.id.id_selectall);
        but_select_all.setTransformationMethod(null);

        img_cancel_restore = (ImageView) oView.findViewById(R.id.id_download_cancel);
        restoringCountText = (TextView) oView.findViewById(R.id.progressText);

        strSyncEnabled = sharedPreferences.getString("syncEnabled","");

		swipeView = (SwipeRefreshLayout) oView.findViewById(R.id.swipe_container);
		
		swipeView.setOnRefreshListener(this);
		swipeView.setColorSchemeColors(Color.parseColor("#f05d5a"),
				Color.parseColor("#ecb24e"),
				Color.parseColor("#0086cb"),
				Color.parseColor("#a685b4"));

        // The same queue count as in onResume decides whether the restoring bar starts visible.
        long qCount = Utility.getAllFilesForDownload_count(act, "0");
        if(qCount > 0){
            restoring_bottom_layout.setVisibility(View.VISIBLE);
        }else{
            restoring_bottom_layout.setVisibility(View.GONE);
        }

        offline_menu_item = new HashMap<>();


        // The cancel icon on the restoring bar hands over to dialog 22.
        img_cancel_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(22);
            }
        });

		// The button's label decides what it does: Paste runs copy_paste, Move runs move_paste,
		// and anything else toggles Select All or Deselect All.
		but_select_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Cursor cursor;
                if (but_select_all.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.paste))) {
                    // Pasting into a device's category folder is refused when the current folder
                    // is a phone folder and its name matches one of these five, ignoring case.
                    if(isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos") || strSelectedDriveName.equalsIgnoreCase("other files")
							|| strSelectedDriveName.equalsIgnoreCase("videos") || strSelectedDriveName.equalsIgnoreCase("music")
							|| strSelectedDriveName.equalsIgnoreCase("apps"))) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
                    } else {
                        copy_paste();
                        isMove = false;
                    }
                } else if (but_select_all.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.move))) {
                    if(isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos") || strSelectedDriveName.equalsIgnoreCase("other files")
                            || strSelectedDriveName.equalsIgnoreCase("videos") || strSelectedDriveName.equalsIgnoreCase("music")
                            || strSelectedDriveName.equalsIgnoreCase("apps"))) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
                    } else {
                        move_paste();
                        isMove = false;
                    }
                } else {
                    cursor = myListAdapter.getCursor();
                    selectall_clicked =  true;


                    fileDb = new FileInfoDB(getActivity().getApplicationContext());
                    // Whether the current folder is a phone folder decides below whether
                    // permissions must be asked before selecting.
                    isRootPhoneFolder =fileDb.isPhoneFolder(strSelectedDrivePath);

                    try {
                        // When every row is already selected, the tap clears the selection. Only
                        // the first checkbox found is unticked here; the rest redraw through
                        // notifyDataSetChanged at the end.
                        if (myListAdapter.getItemCount() == (myListAdapter.checkBoxMap.size())) {
                            myListAdapter.checkBoxMap.clear();
                            CheckBox checkBox = (CheckBox) listView.findViewById(R.id.id_checkBox);
                            if (checkBox != null) {
                                checkBox.setChecked(false);
                            }
                            resfolderCount = 0;
                            but_select_all.setText(R.string.restore_select_all);
                        }
                        else {
                            // collect the permissions still needed to restore the listed folders
                            ArrayList<String> restorePermissionList = new ArrayList<String>();
                            // Scans every row for permissions the restore would need. Rows under a
                            // device folder need one permission by category name, and any other
                            // row needs storage write. Each permission is listed once.
                            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                                do {

                                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                                    cursor.getColumnIndex("devicetype");
                                    String referenceFolder = cursor.getString(cursor.getColumnIndex("referencefolder")) + "/";
                                    // The row's referencefolder plus "/" is checked against the
                                    // device list to see whether the row sits inside a device
                                    // folder.
                                    if (Utility.isPhoneFolder(referenceFolder, DeviceList.getDeviceList(act))) {
                                        if (fileName.equals("Contacts")) {
                                            if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS) == false) {
                                                if (!restorePermissionList.contains(Manifest.permission.WRITE_CONTACTS)) {
                                                    restorePermissionList.add(Manifest.permission.WRITE_CONTACTS);
                                                }
                                            }
                                        } else if (fileName.equals("Calendar")) {
                                            if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR) == false) {
                                                if (!restorePermissionList.contains(Manifest.permission.WRITE_CALENDAR)) {
                                                    restorePermissionList.add(Manifest.permission.WRITE_CALENDAR);
                                                }
                                            }
                                        } else if (fileName.equals("Photos") ||
                                                fileName.equals("Videos") ||
                                                fileName.equals("Music") ||
                                                fileName.equals("Apps") ||
                                                fileName.equals("Other Files")) {
                                            if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
                                                if (!restorePermissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                    restorePermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                }
                                            }
                                        } else if (fileName.equals("Call Logs")) {
                                            if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG) == false) {
                                                if (!restorePermissionList.contains(Manifest.permission.WRITE_CALL_LOG)) {
                                                    restorePermissionList.add(Manifest.permission.WRITE_CALL_LOG);
                                                }
                                            }
                                        } else if (fileName.equals("SMS")) {
                                            if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS) == false) {
                                                if (!restorePermissionList.contains(Manifest.permission.READ_SMS)) {
                                                    restorePermissionList.add(Manifest.permission.READ_SMS);
                                                }
                                            }
                                        }
                                    } else {
                                        if (PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
                                            if (!restorePermissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                restorePermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            }
                                        }
                                    }
                                }
                                while (cursor.moveToNext());
                            }

                            // Permissions are asked only when the current folder is itself a phone
                            // folder; the result handler then calls callSelectAll with the
                            // categories that were granted.
                            if (restorePermissionList.size() > 0 && isRootPhoneFolder) {
                                String[] permissions = new String[restorePermissionList.size()];
                                for (int i = 0; i < restorePermissionList.size(); i++) {
                                    permissions[i] = restorePermissionList.get(i);
                                }
                                if (PermissionUtils.shouldShowRequestPermissionRationale(act, permissions)) {
                                    ActivityCompat.requestPermissions(act, permissions, fileFragment);
                                } else {
                                    ActivityCompat.requestPermissions(act, permissions, fileFragment);
                                }
                            } else {
                                // Category keys as callSelectAll reads them: 0 Contacts, 1 Photos,
                                // 2 Videos, 4 Calendar, 5 SMS, 6 Call Logs, 7 Music, 8 Apps and 9
                                // Other Files. Passing all of them selects every device category.
                                HashMap<Integer, String> commonActionMap = new HashMap<Integer, String>();
                                commonActionMap.put(1,"");
                                commonActionMap.put(2,"");
                                commonActionMap.put(7,"");
                                commonActionMap.put(8,"");
                                commonActionMap.put(9,"");
                                commonActionMap.put(0,"");
                                commonActionMap.put(4,"");
                                commonActionMap.put(6,"");
                                commonActionMap.put(5,"");
                                // Cleared because no permission request is pending on this path.
                                selectall_clicked = false;
                                callSelectAll(cursor, commonActionMap);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The label follows the result: Deselect All once every row is selected.
                    if(myListAdapter.getItemCount() == (myListAdapter.checkBoxMap.size())){
                        but_select_all.setText(R.string.restore_deselect_all);
                    }
                    else{
                        but_select_all.setText(R.string.restore_select_all);
                    }
                    myListAdapter.notifyDataSetChanged();
                }
			}
		});
		
		but_restore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // During a paste this button reads Cancel and ends the copy or move without
                // pasting.
                if (but_restore.getText().equals(getActivity().getApplicationContext().getResources().getString(R.string.cancel))) {
                    handleCasesAfterCopyOrMove();
                } else {
                    // This scan reads each row's device type and name, but its branches are empty,
                    // so nothing is acted on; the catch below swallows any exception from it or
                    // from the restore.
                    Cursor cursor = myListAdapter.getCursor();
                    String deviceType;
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                deviceType = cursor.getString(cursor.getColumnIndex("devicetype"));
                                cursor.getString(cursor.getColumnIndex("filename"));
                                if (deviceType.equalsIgnoreCase("android")
                                        || deviceType.equalsIgnoreCase("iphone")
                                        || deviceType.equalsIgnoreCase("ipad")
                                        || deviceType.equalsIgnoreCase("ipod touch")) {
                                } else if (deviceType.equalsIgnoreCase("WindowsPhone")) {
                                }
                            } while (cursor.moveToNext());
                        }

                        // Restore needs a selection. It goes through the storage-permission path,
                        // false meaning ordinary files, and the action mode is closed afterwards.
                        if (myListAdapter.checkBoxMap.size() > 0) {
                            callRestoreAllFilesFolders(false,"");
                            if(oActionMode != null)
                                oActionMode.finish();
                            isFromEditMenu = false;
                        } else {
                            Utility.showToast(getActivity(), getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
                        }
                    } catch (Exception e) {
                    }
                }

            }
        });

		textMiddle = (TextView) oView.findViewById(R.id.empty);
		textNoFile = (TextView) oView.findViewById(R.id.no_files);
		titleProgressBar = (ProgressBar) oView.findViewById(R.id.title_progress_bar);

		// The fetching text and spinner stay until onLoadFinished replaces them.
		textMiddle.setText(R.string.fetching_backed_up_files);
		textMiddle.setVisibility(View.VISIBLE);
		textNoFile.setVisibility(View.GONE);
		
		// show welcome dialog for new signup
		if (Boolean.TRUE.equals(isFromSignup)) {
			// A new signup shows dialog 1 as the screen opens.
			showDialog(1);
		}
		titleProgressBar.setVisibility(ProgressBar.VISIBLE);
		
		
		if ((!strSelectedDrivePath.equals("/")) && (!strSelectedDrivePath.equals(""))) {
			filePathView.setVisibility(View.VISIBLE);
			filePathView.setText(strSelectedDrivePath);
		} else {
			filePathView.setVisibility(View.GONE);
		}
		
		if (strSelectedDriveName.equals(""))
			actionBar.setTitle(R.string.app_name);
		else {
			try {

				// A drive name holding this device's id is treated as a device folder. If it also
				// holds the model it becomes "My Device Backup"; the device list is then searched
				// for "/My Device Backup/", and when no row has that value the decoded name itself
				// comes back.
				if(strSelectedDriveName.indexOf(strDeviceID) != -1){

					if(strSelectedDriveName.indexOf(strDeviceName) != -1){
						strSelectedDriveName = "My Device Backup";
						isMyPhone = true;
					}
                    strSelectedDriveName = getDriveNameFromDeviceList(strSelectedDriveName);
				}
				actionBar.setTitle(strSelectedDriveName);
			} catch (Exception e) {
				actionBar.setTitle(R.string.app_name);
			}
		}	
        // The adapter starts without a cursor; the loader started below fills it.
        myListAdapter = new FileListAdapter_new(getActivity(), null, tinyImageFetcher,this);
        listView.setAdapter(myListAdapter);
        if (listener == null) {
            listener = new ScrollListenerForRecyclerView();
        }
        listView.setOnScrollListener(listener);
        // If either refresh flag is set, both are cleared and loader id 1, the id onRefresh uses,
        // is started instead of 0.
        if (Utility.getFilelistRefreshPref(getActivity()) || Utility.getFilelistRefreshPrefInstagram(getActivity())) {
			if (Utility.getFilelistRefreshPref(getActivity()))
				Utility.setFilelistRefreshPref(getActivity(), false);
			if (Utility.getFilelistRefreshPrefInstagram(getActivity()))
				Utility.setFilelistRefreshPrefInstagram(getActivity(), false);
			getActivity().getSupportLoaderManager().initLoader(1, null, this);
		} else {
			getActivity().getSupportLoaderManager().initLoader(0, null, this);
		}

		countView = (TextView) oView.findViewById(R.id.id_count);
		countView.setVisibility(View.GONE);




		if(isFromSearch!=null && (isFromSearch.equalsIgnoreCase("search") || isFromSearch.equalsIgnoreCase("shortcut"))) {

			// pathToDisplay is cut to its parent, e.g. "/Photos/a.jpg" becomes "/Photos"; an empty
			// one, left by an empty path, stays empty.
			if (!pathToDisplay.equals(""))
				pathToDisplay = pathToDisplay.substring(0, pathToDisplay.lastIndexOf("/"));
			// Reopens the same folder through goToFilesScreen, so the title and breadcrumb are
			// rebuilt for the search or shortcut result.
			goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
			IDriveApplication.isForeground = false;
		}

		
		if (isFromSearch!=null && isFromSearch.equalsIgnoreCase("welcome")) {
				
				// The welcome item opens first. The title is then forced to the default phone name
				// and, unless coming back, that name is appended to the breadcrumb.
				goToFilesScreen(welcomeitemname, welcomeitempath);
				actionBar.setTitle(R.string.DEFAULT_PHONE_NAME);
				
				if ((!strSelectedDrivePath.equals("/")) && (!strSelectedDrivePath.equals(""))) {
					if(!fromBack)
						pathToDisplay +="/"+getResources().getString(R.string.DEFAULT_PHONE_NAME);
					filePathView.setVisibility(View.VISIBLE);
					filePathView.setText(pathToDisplay);
				} else {
					filePathView.setVisibility(View.GONE);
					}
				}
		
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        
        // The inflated root view is also kept in oView.
        return oView;
    }
	
	@Override
	public void addNickName(String strSelectedBackupSet,String strSelectedDeviceName,String strChangedNickName,String strSelectedDeviceID) {

		// Checks run in order: empty name, unchanged name, forbidden characters. Only a name that
		// passes all three dismisses dialog 27 and shows progress dialog 2.
		if(!strChangedNickName.equals("") && strChangedNickName.length()>0){

			if(strSelectedDeviceName.equals(strChangedNickName)){
				Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_NICK_NAME_SAME_EMPTY, Toast.LENGTH_SHORT).show();
			}else if(Utility.checkSpecialCharacters(strChangedNickName)){
				/**check for special characters**/
				Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_NICK_NAME_CHARACTERS_TEXT)+ " < > ` / ? | : * \" .", Toast.LENGTH_SHORT).show();
			}else{
				removeDialog(27);
				showDialog(2);
				addNickNameTask = new AddNickNameTask(getActivity(),this);
				// The task gets the backup set, the old name, the new name and the device id, in
				// that order.
				addNickNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,strSelectedBackupSet,strSelectedDeviceName,strChangedNickName,strSelectedDeviceID);
			}
		}else{
			Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_NICK_NAME_EMPTY, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void addNickNameTaskCompleted(String strSelectedBackupSet,String strNickName,String strRes) {

		// Progress dialog 2 is dismissed before the finishing check, so it does not outlive the
		// screen.
		removeDialog(2);
		if(!act.isFinishing()){
			// Success reloads the listing so the new nickname appears. An empty result is a
			// generic error, and the other strings follow the same order used in every task
			// callback here.
			if(strRes.equalsIgnoreCase("SUCCESS")){
				refreshLoader("",0);
				Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_NICKNAME_FOLDER, Toast.LENGTH_SHORT).show();
			}else if(strRes.equals("")){
				Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_NICKNAME, Toast.LENGTH_SHORT).show();
			}else if (strRes.toLowerCase().contains("invalid username or password") || strRes.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			}else if (strRes.contains("INVALID SERVER ADDRESS")) {
				getServerThreadCall();
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
			}else if (strRes.contains("ACCOUNT NOT YET CONFIGURED")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
			}else if(strRes.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}else if (strRes.contains("ACCOUNT IS BLOCKED")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
			}else if (strRes.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
			}else if(strRes.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
				Utility.showLongToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}else if (strRes.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
			}else if(strRes.equalsIgnoreCase("INVALID DEVICE ID")){
				Utility.showToast(getActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
			}else{
				Toast.makeText(getActivity().getApplicationContext(), strRes, Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	public void deleteDeviceFolder(String strDeviceID,String strDeviceName,String strBackupType) {
		// showDialog makes id 5 non-cancelable, so the user waits for the delete to report back.
		showDialog(5);
		new DeleteDeviceFolderTask(getActivity(),this,strDeviceID,strDeviceName,strBackupType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDeleteDeviceFolderTaskCompleted(String strTaskResult,String strBkpPath,String strBackupType) {

		// On success, a Facebook or Instagram backup folder also gets a deletion request keyed by
		// its identifier, and storage details are refreshed. The list reloads only if the activity
		// is not finishing.
		if(strTaskResult !=null && strTaskResult.equalsIgnoreCase("SUCCESS")){

			if(strBackupType.equalsIgnoreCase("FACEBOOK")){
				String strDeviceIdentifier = Utility.getDeviceidentifier(strBkpPath, DeviceList.getDeviceList(act));
				new DeleteFacebookBackupRequest(getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,strDeviceIdentifier);
			}else if(strBackupType.equalsIgnoreCase("INSTAGRAM")){

				String strDeviceIdentifier = Utility.getInstagramIdPref(context);
				new DeleteInstagramBackupRequest(getActivity().getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,strDeviceIdentifier);
			}

			new FolderDetailsTask(act.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// Returning here skips removeDialog(5) at the end of the method.
			if(act.isFinishing())
				return;

			refreshLoader("", 0);
			Toast.makeText(context, R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT).show();
		}else if(strTaskResult !=null){
			// "INVALID DEVICE ID" means the folder is already gone on the server, so the local
			// table is refreshed and loader id 1 reloads it.
			if(strTaskResult.equalsIgnoreCase("INVALID DEVICE ID")){
				Utility.refreshFileTable(strSelectedDrivePath, getActivity().getApplicationContext(), false);
				refreshLoader("", 1);
				Toast.makeText(context, getResources().getString(R.string.other_device_folder_deleted), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, strTaskResult, Toast.LENGTH_SHORT).show();
			}
		}
		removeDialog(5);
	}

	/** Fetches the account quota, stores it in the preferences and returns "SUCCESS" or an error message. */
	private String getAccQuota() {

		// The quota call uses the sync credentials, not the main account ones.
		SharedPreferences idrivePreferences = getActivity().getSharedPreferences(
				"IDrivePrefFile", 0);
		String strUser = idrivePreferences.getString("idrivesync_username",
				"");
		String strPwd = idrivePreferences.getString("idrivesync_password",
				"");
		idrivePreferences.getString("idrive_sync_server_address", strPwd);
		String strPvtKey = idrivePreferences.getString("encpassword", "");

		// The stored key is decrypted only when present; an empty key is left out of the request.
		if(strPvtKey != null && !strPvtKey.equalsIgnoreCase(""))
			strPvtKey = Utility.getDecryptedPvtKey(getActivity(),strPvtKey);

		String strResult = "";
		byte[] byResult;
		InputStream is = null;
		ByteArrayOutputStream bao = null;
		// The whole body is read into memory in 8 KB chunks and decoded as UTF-8. A body that is
		// blank after trimming counts as no response.
		try {
			is = OpenHttpConnectionForServerAddressForQuota("https://quota.service.example/appjsp/AccountInfo.jsp", strUser, strPwd,strPvtKey);
			bao = new ByteArrayOutputStream();
			byte[] by = new byte[8 * 1024];
			int len = 0;

			// read returns -1 at the end of the stream; a 0-length read continues the loop.
			while ((len = is.read(by)) >= 0) {
				bao.write(by, 0, len);
			}

			byResult = bao.toByteArray();
			String strResponse = new String(byResult, "UTF-8");
			if (strResponse.trim().equals("")) {
				strResult = getResources().getString(R.string.ERROR_NO_RESPONSE);
				return strResult;
			}
			// 22 selects how XMLParser reads this response; its first row holds the quota fields.
			XMLParser xmlParser = new XMLParser(22,getActivity());
			xmlParser.parseDocument(strResponse);
			String response = xmlParser.getResponse();
			if (response.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> al = xmlParser
						.getTotalList();
				if (al != null && al.size() > 0) {
					Hashtable<String, String> ht = al.get(0);
					String strTotalQuota = ht.get("totalquota");
					String strUsedQuota = ht.get("usedquota");
					String strFcount = ht.get("fcount");
					String strPlayType = ht.get("playtype");
					String strEndDate = ht.get("enddate");
					String strAccountType = ht.get("planCode");
					// The six values are stored only when totalquota is present, and commit writes
					// them at once because onQuotaTaskCompleted reads them straight after.
					if (strTotalQuota != null) {
						SharedPreferences.Editor prefsEditor = idrivePreferences.edit();
						prefsEditor.putString("synctotalquota", strTotalQuota);
						prefsEditor.putString("syncusedquota", strUsedQuota);
						prefsEditor.putString("syncfilecount", strFcount);
						prefsEditor.putString("playtype", strPlayType);
						prefsEditor.putString("enddate", strEndDate);
						prefsEditor.putString("typeofaccount", strAccountType);
						prefsEditor.commit();
					} else {
						strResult = getResources().getString(
								R.string.ERROR_NO_RESPONSE);
					}
				} else {
					strResult = getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				}
				// An empty strResult here means no error was set, so it becomes "SUCCESS".
				if (strResult.equals(""))
					strResult = "SUCCESS";
				return strResult;
			} else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
				// An invalid server address starts a background lookup of the server and returns
				// null; onQuotaTaskCompleted must then cope with a null result.
				getServerThreadCall();
				return null;
			}

			// Any other status returns the parser's error message.
			strResult = xmlParser.getErrorMessage();
			return strResult;
		} catch (ClientProtocolException cpe) {

			strResult = getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException ioe) {

			// "Connection refused" becomes the maintenance text, which onQuotaTaskCompleted
			// matches; other I/O failures become the connection-error text.
			if (String.valueOf(ioe.getMessage()).contains("Connection refused")) {
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			}else{
				strResult = getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {

			strResult = getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Both streams are closed whichever way the method ends, and a failure while closing
			// is only logged.
			try {
				if (is != null)
					is.close();
				if (bao != null)
					bao.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return strResult;
	}

	/**
	 * Posts a form body over HTTPS and returns the response stream, unwrapped from gzip when the
	 * server says so. The caller must close the returned stream.
	 */
	private InputStream OpenHttpConnectionForServerAddressForQuota(
			String strurl,String strUser,String strPwd,String strPvtKey) throws IOException,
			ClientProtocolException {
		InputStream is = null;

		try {

			if(strPvtKey == null)
				strPvtKey = "";

			String strFinalUsername=strUser;
			String strFinalPassword=strPwd;
			// Example: user "a b" gives "USERNAME=a+b&PASSWORD=...", because URLEncoder turns
			// spaces into "+". "&pvtkey=..." is appended only for a non-empty key.
			String data= "USERNAME="+ URLEncoder.encode(strFinalUsername, "UTF-8")+"&"+"PASSWORD="+URLEncoder.encode(strFinalPassword, "UTF-8");
			if(!strPvtKey.equals("")){
				data=data+"&"+"pvtkey="+URLEncoder.encode(strPvtKey, "UTF-8");
			}
			URL url = new URL(strurl);

			HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
			try {
				// All four certificate setup failures are rethrown as IOException carrying the
				// same client-certificate message.
				httpConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			} catch (CertificateException ce) {
				throw new IOException(
						getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException ne) {
				throw new IOException(
						getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyStoreException ke) {
				throw new IOException(
						getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException kme) {
				throw new IOException(
						getResources()
								.getString(
										R.string.client_certificate_exception));
			}
			httpConn.setRequestMethod("POST");

			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setRequestProperty("User-Agent","IDriveOnline-Android("+Utility.getVersionName(context)+")");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			// The body is written and the output closed before getInputStream, which sends the
			// request and waits for the reply.
			DataOutputStream wr = new DataOutputStream(httpConn.getOutputStream());

			wr.writeBytes(data);
			wr.flush();
			wr.close();

			is = httpConn.getInputStream();

			String strContentEncoding = httpConn.getContentEncoding();
			if(strContentEncoding != null && strContentEncoding.equalsIgnoreCase("gzip"))
				is = new GZIPInputStream(is);


			return is;

		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());

		} catch (IOException fe) {

			// An IOException with no message gets the connection-error text, which callers compare
			// against.
			if (fe.getMessage() != null)
				throw new IOException(fe.getMessage());
			else{

				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}

	public void onQuotaTaskCompleted(){

		// The result comes from the stored task; a null result, from the invalid-server path, is
		// not handled by the first branch.
		String strResult = getQuotaTask.getResult();
		if(strResult != null && strResult.equalsIgnoreCase("SUCCESS")) {

			SharedPreferences idrivePreferences = getActivity().getSharedPreferences("IDrivePrefFile", 0);

			totalQuota = idrivePreferences.getString("synctotalquota", totalQuota);
			usedQuota = idrivePreferences.getString("syncusedquota", usedQuota);

			// The sizes are formatted into fields, while the comparison below uses the raw byte
			// counts.
			totalspace = getFileSize(totalQuota);
			usedspace = getFileSize(usedQuota);

			// Both values are parsed as doubles, so a non-numeric preference throws here.
			Double dbFullQuota = Double.parseDouble(totalQuota);
			Double dbUsedQuota = Double.parseDouble(usedQuota);

			// If a total was saved when the quota was exceeded, that total is compared with the
			// current total; otherwise used is compared with total. Example: used 5368709120 and
			// total 5368709120 is not less, so ForFullQuota runs.
			if(idrivePreferences.contains("totalQuotaWhenQuotaExceeded")){
				String strTotalQuota = idrivePreferences.getString("totalQuotaWhenQuotaExceeded", usedQuota);
				Double dbExceededTotalQuota = Double.parseDouble(strTotalQuota);
				if(!(dbExceededTotalQuota < dbFullQuota))
					ForFullQuota();
			}else{
				if(!(dbUsedQuota < dbFullQuota))
					ForFullQuota();	
			}
		}else if (strResult != null && strResult.toLowerCase().indexOf("invalid username or password") != -1 || strResult.equalsIgnoreCase("INVALID PASSWORD") || strResult.equalsIgnoreCase("INVALID USER")){
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
		}else  if (strResult != null && strResult.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))){
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

		}else if(strResult != null && strResult.indexOf("ACCOUNT IS BLOCKED") !=-1){
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Toast.makeText(getActivity(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
		}else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1){
			getServerThreadCall();
		}else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
		}else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		}else if(strResult.indexOf("Your account is temporarily unavailable") != -1){
			Utility.showToast(getActivity(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}else if(strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
			Utility.showLongToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		}else if (strResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
			Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
		}else{
			Toast.makeText(getActivity(), strResult, Toast.LENGTH_SHORT).show();
		}
	}

	private String getFileSize(String strUsedQuota) {

		BigDecimal bd;
		// Thresholds are strict, and the value is rounded half-up to two places. Example:
		// 1073741824 is not above GB, so it shows "1024.0 MB"; 1610612736 shows "1.5 GB", since
		// doubleValue drops the trailing zero. Unparseable text counts as 0 and gives "0.0 KB".
		double GB = 1024 * 1024 * 1024;
		double MB = 1024 * 1024;
		double dFileSize = 0;
		try {
			dFileSize = Double.valueOf(strUsedQuota);
		} catch (Exception e) {
		}
		if (dFileSize > GB) {
			bd = new BigDecimal(dFileSize / GB);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

			strUsedQuota =  bd.doubleValue() + " GB";
		} else if (dFileSize > MB) {
			bd = new BigDecimal(dFileSize / MB);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

			strUsedQuota =  bd.doubleValue() + " MB";
		} else {
			bd = new BigDecimal(dFileSize / 1024);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

			strUsedQuota = bd.doubleValue() + " KB";
		}
		return strUsedQuota;
	}

	private void ForFullQuota(){
		// Accounts that are not upgraded get upgrade dialog 23. Upgraded ones have the
		// sync-quota-full flag stored as "false".
		if(!Utility.isAccountUpgraded(getActivity(), usedQuota, totalQuota))
			showUpgradeDialog(23);
		else{
			SharedPreferences addonIssyncQuotaFull = getActivity().getSharedPreferences("IDrivePrefFile",0);
			SharedPreferences.Editor addonSyncPrefsEditor = addonIssyncQuotaFull.edit();
			addonSyncPrefsEditor.putString("issyncquotafull", "false");
			addonSyncPrefsEditor.commit();
		}
	}

	@Override
	public void onAttach(Activity activity) 
	{
		// Runs before onCreate and onCreateView, which rely on act, mListener and context set
		// here.
		super.onAttach(activity);
		try {
			act = activity;
			mListener = (OnItemSelectedListener) activity;
			context = act.getApplicationContext();
		} 
		catch (ClassCastException e) 
		{
			// The host must implement OnItemSelectedListener; otherwise attaching fails with this
			// message.
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

    public void onListitemClicking(String filename, final String filetype, String lmd, String fileThumb, String fileVersion, String fileDeviceIdbyServ, CheckBox checkBox, String status) {
        // Rows whose upload status is "new" or "started" ignore taps.
        if (!status.equalsIgnoreCase("new") && !status.equalsIgnoreCase("started")) {

            /**
             * maintain Runtime permissions
             *
             */
            this.filename = filename;
            // The arguments are saved so that the permission result handler can replay this click
            // once the permission is granted.
            this.filetype = filetype;
            this.lmd = lmd;
            this.fileThumb = fileThumb;
            this.fileVersion = fileVersion;
            this.fileDeviceIdbyServ = fileDeviceIdbyServ;
            this.checkBox = checkBox;
            list_item_click = true;

            showRationale = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).getBoolean("isNeverAskAgain", showRationale);
            List<String> permissionList = new ArrayList<>();
            // Whether the current folder is a device's root folder decides whether the tapped
            // category needs permissions first.
            fileDb = new FileInfoDB(getActivity().getApplicationContext());
            isRootPhoneFolder = fileDb.isPhoneFolder(strSelectedDrivePath);

            // Contacts, Calendar, SMS and Call Logs each need their own permission plus storage
            // write, and the five media folders need storage write. If any is missing the request
            // is made and the click stops; otherwise it goes through at once.
            if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS) && !permissionList.contains(Manifest.permission.WRITE_CONTACTS)) {
                    permissionList.add(Manifest.permission.WRITE_CONTACTS);
                }
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                // Both branches below make the same request, and the tap is replayed from
                // onRequestPermissionsResult.
                if (permissionList.size() > 0) {
                    String[] deniedPermissions = new String[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        deniedPermissions[i] = permissionList.get(i);
                    }
                    if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    } else {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    }
                } else {
                    callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
                }
            } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR) && !permissionList.contains(Manifest.permission.WRITE_CALENDAR)) {
                    permissionList.add(Manifest.permission.WRITE_CALENDAR);
                }
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (permissionList.size() > 0) {
                    String[] deniedPermissions = new String[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        deniedPermissions[i] = permissionList.get(i);
                    }
                    if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    } else {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    }
                } else {
                    callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
                }
            } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS) && !permissionList.contains(Manifest.permission.READ_SMS)) {
                    permissionList.add(Manifest.permission.READ_SMS);
                }
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (permissionList.size() > 0) {
                    String[] deniedPermissions = new String[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        deniedPermissions[i] = permissionList.get(i);
                    }
                    if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    } else {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    }
                } else {
                    callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
                }
            } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG) && !permissionList.contains(Manifest.permission.WRITE_CALL_LOG)) {
                    permissionList.add(Manifest.permission.WRITE_CALL_LOG);
                }
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (permissionList.size() > 0) {
                    String[] deniedPermissions = new String[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        deniedPermissions[i] = permissionList.get(i);
                    }
                    if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    } else {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    }
                } else {
                    callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
                }
            } else if (isRootPhoneFolder && (filename.equals("Apps") || filename.equals("Photos") || filename.equals("Videos") || filename.equals("Music") || filename.equals("Other Files"))) {
                if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (permissionList.size() > 0) {
                    String[] deniedPermissions = new String[permissionList.size()];
                    for (int i = 0; i < permissionList.size(); i++) {
                        deniedPermissions[i] = permissionList.get(i);
                    }
                    if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    } else {
                        ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                    }
                } else {
                    callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
                }
            } else {
                // No permission is needed, so the pending flag is cleared before the click goes
                // through directly.
                list_item_click = false;
                callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
            }
        }
    }

    public void onListitemLongClicking(String filename, String filetype, String lmd, String fileThumb, String fileVersion, String fileDeviceIdbyServ, CheckBox checkBox, String deviceType, String status) {


        // A long press on a pending upload does nothing while the edit menu is active.
        if (!(isFromEditMenu && (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started")))) {
            // Outside the edit menu, a long press on a pending upload drops the adapter out of
            // edit mode instead (the else below).
            if (!status.equalsIgnoreCase("new") && !status.equalsIgnoreCase("started")) {

                this.filename = filename;
                this.filetype = filetype;
                this.lmd = lmd;
                this.fileThumb = fileThumb;
                this.fileVersion = fileVersion;
                this.fileDeviceIdbyServ = fileDeviceIdbyServ;
                this.checkBox = checkBox;
                // The OS type is saved as well, because callOnLongItemClick picks the device menu
                // from it.
                this.deviceType = deviceType;
                list_item_long_click = true;
                List<String> permissionList = new ArrayList<>();

                showRationale = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).getBoolean("isNeverAskAgain", showRationale);
                fileDb = new FileInfoDB(getActivity().getApplicationContext());
                isRootPhoneFolder = fileDb.isPhoneFolder(strSelectedDrivePath);

                // The same permission rules as a tap apply, with the long press replayed by the
                // result handler.
                if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CONTACTS) && !permissionList.contains(Manifest.permission.WRITE_CONTACTS)) {
                        permissionList.add(Manifest.permission.WRITE_CONTACTS);
                    }
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionList.size() > 0) {
                        String[] deniedPermissions = new String[permissionList.size()];
                        for (int i = 0; i < permissionList.size(); i++) {
                            deniedPermissions[i] = permissionList.get(i);
                        }
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        } else {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        }
                    } else {
                        callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                    }
                } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALENDAR) && !permissionList.contains(Manifest.permission.WRITE_CALENDAR)) {
                        permissionList.add(Manifest.permission.WRITE_CALENDAR);
                    }
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionList.size() > 0) {
                        String[] deniedPermissions = new String[permissionList.size()];
                        for (int i = 0; i < permissionList.size(); i++) {
                            deniedPermissions[i] = permissionList.get(i);
                        }
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        } else {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        }
                    } else {
                        callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                    }
                } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS) && !permissionList.contains(Manifest.permission.READ_SMS)) {
                        permissionList.add(Manifest.permission.READ_SMS);
                    }
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionList.size() > 0) {
                        String[] deniedPermissions = new String[permissionList.size()];
                        for (int i = 0; i < permissionList.size(); i++) {
                            deniedPermissions[i] = permissionList.get(i);
                        }
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        } else {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        }
                    } else {
                        callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                    }
                } else if (isRootPhoneFolder && filename.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG) && !permissionList.contains(Manifest.permission.WRITE_CALL_LOG)) {
                        permissionList.add(Manifest.permission.WRITE_CALL_LOG);
                    }
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionList.size() > 0) {
                        String[] deniedPermissions = new String[permissionList.size()];
                        for (int i = 0; i < permissionList.size(); i++) {
                            deniedPermissions[i] = permissionList.get(i);
                        }
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        } else {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        }
                    } else {
                        callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                    }
                } else if (isRootPhoneFolder && (filename.equals("Apps") || filename.equals("Photos") || filename.equals("Videos") || filename.equals("Music") || filename.equals("Other Files"))) {
                    if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (permissionList.size() > 0) {
                        String[] deniedPermissions = new String[permissionList.size()];
                        for (int i = 0; i < permissionList.size(); i++) {
                            deniedPermissions[i] = permissionList.get(i);
                        }
                        if (PermissionUtils.shouldShowRequestPermissionRationale(act, deniedPermissions)) {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        } else {
                            ActivityCompat.requestPermissions(act, deniedPermissions, fileFragment);
                        }
                    } else {
                        callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                    }
                } else {
                    // No permission is needed, so the flag is cleared and the long press goes
                    // through.
                    list_item_long_click = false;
                    callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox, deviceType);
                }
            } else {
                myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
                myListAdapter.notifyDataSetChanged();
            }
        }

    }

    public void getEditMode(boolean isFromEditMenu) {
        // Starts edit mode with an empty selection. The returned action mode is kept in
        // oActionMode, which other methods test to know whether selection is active.
        this.isFromEditMenu = isFromEditMenu;
        but_select_all.setText(R.string.restore_select_all);
        restore_bottom_layout.setVisibility(View.VISIBLE);
        myListAdapter.setMode(Constants.EDIT_MODE, "");
        myListAdapter.checkBoxMap.clear();
        myListAdapter.notifyDataSetChanged();
        oActionMode = getActivity().startActionMode(fileListingActionModeCallback);
    }

    /**
     * remove the visible dialog
     *
     * @param id
     */
    public void removeDialog(int id) {
        // Dialogs are found by the tag "<id>_dialog". A missing dialog or an exception, for
        // example with no fragment manager, is ignored.
        try {
            DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag(String.valueOf(id) + "_dialog");
            if (prev != null) {

                prev.dismiss();

            }
        } catch (Exception e) {

        }
    }

    public void showDialog(int id) {
        // An existing dialog with the same tag is detached in the same transaction before the new
        // one is added.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        //Retrieve an existing Fragment instance associated with an id.
        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id) + "_dialog");
        if (prev != null)
            ft.detach(prev);
        newFragment = new MyDialogfileFragment(this, id);
        try {
            // Nothing is shown while the activity is finishing or this fragment is being removed.
            // Id 5 is made non-cancelable after show.
            if (!act.isFinishing() && !this.isRemoving() && newFragment != null && !newFragment.isVisible()) {
                newFragment.show(ft, String.valueOf(id) + "_dialog");
                if (id == 5) {
                    newFragment.setCancelable(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in every case, so later checks of newFragment see null.
            newFragment = null;
        }
    }

    public void showUpgradeDialog(int id) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The lookup uses the bare id, but the dialog is added under the tag "upgrade", so
        // removeDialog(23), which looks for "23_dialog", does not reach it. newFragment keeps this
        // dialog afterwards.
        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if (prev != null)
            ft.detach(prev);
        newFragment = new MyDialogfileFragment(this, id);
        newFragment.show(ft, "upgrade");
    }

    void showDialog_forautoUpload(int id) {
        FragmentTransaction fm = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if (prev != null)
            fm.detach(prev);
        newFragment = new MyDialogfileFragment(this, id);
        // Added under the tag "auto"; newFragment is not cleared here either.
        newFragment.show(fm, "auto");
    }

    private void showDialog_folderRestore(int id, String deviceId) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id) + "_dialog");
        if (prev != null)
            ft.detach(prev);

        newFragment = new MyDialogfileFragment(this, id);
        try {
            // The server device id travels in the "deviceIdbyServ" argument, and the tag follows
            // the "<id>_dialog" pattern so that removeDialog finds it.
            if (!act.isFinishing() && !this.isRemoving() && newFragment != null && !newFragment.isVisible()) {
                Bundle args = new Bundle();
                args.putString("deviceIdbyServ", deviceId);

                newFragment.setArguments(args);
                newFragment.show(ft, String.valueOf(id) + "_dialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            newFragment = null;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Each receiver registered in onCreate and onResume is removed here. The global one
            // must be unregistered on the same activity it was registered on.
            LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(downloadReceiver);
            getActivity().unregisterReceiver(updateFileAdapterReceiver);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(offlineprogressReceiver);

            // Only clears the bound flag.
            doUnbindSelectiveUploadService();
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressReciever);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSelectiveProgressReciever);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSelectiveUploadFinishedReciever);
            super.onDestroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


	String getDriveNameFromDeviceList(String drive) {

		// Finds the device list row with any value equal to "/<drive>/" and returns its "Name",
		// URL-decoded. Example: drive "Tab" matches a row holding "/Tab/". Without a match, the
		// drive text itself is URL-decoded and returned, so "My%20Tab" gives "My Tab".
		ArrayList<Hashtable<String, String>> deviceList = DeviceList
				.getDeviceList(act);

		String driveName = null;

		if (deviceList != null && deviceList.size() > 0) {
			String drivePathKey = "/" + drive + "/";

			for (Hashtable<String, String> h : deviceList) {
				if (h.containsValue(drivePathKey)) {
					driveName = h.get("Name");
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

		// not found in the device list: fall back to the decoded drive itself
		try {
			drive = URLDecoder.decode(drive, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drive;
	}
	
	
	/**
	 * Opens a folder in this list or, for root Contacts, Calendar, Call Logs and SMS folders, a
	 * dedicated activity. The fields are only overwritten on the plain-list path further down.
	 */
	public void goToFilesScreen(String strSelectedDriveName,String strSelectedDrivePath){

		// While a copy or move is pending, opening a category folder by name is refused with a
		// toast and nothing else changes.
		if ((pasteFrom.equalsIgnoreCase("copy") || pasteFrom
				.equalsIgnoreCase("move"))
				&& (strSelectedDriveName.equals("Contacts")
						|| strSelectedDriveName.equals("Photos")
						|| strSelectedDriveName.equals("Videos")
						|| strSelectedDriveName.equals("Calendar")
						|| strSelectedDriveName.equals("Call Logs")
						|| strSelectedDriveName.equals("Other Files")
						|| strSelectedDriveName.equals("SMS") || strSelectedDriveName.equals("Apps") || strSelectedDriveName.equals("Music"))) {
			// toast error
			Toast.makeText(context, getResources()
					.getString(R.string.ERROR_PASTE_DEVICE_FOLDER),
					Toast.LENGTH_SHORT).show();

		} else { // not pasting into a device folder

		SharedPreferences pref = getActivity().getSharedPreferences(
				"IDrivePrefFile",Context.MODE_PRIVATE);
		// Decides below whether the dedicated screens get a looked-up device id and path or the
		// raw path.
		String dedupStatus = pref.getString("dedup", "no");

			// send a delete request for this device if its Facebook backup is listed as completed
			ArrayList<String> facebooklist = Utility
					.getFb_idList_withstatus(getActivity()
							.getApplicationContext(),"completed");
			String devicidentifier = Utility.getDeviceidentifier(strSelectedDriveName,
					DeviceList.getDeviceList(act));
			for (int i = 0; i < facebooklist.size(); i++) {
				if (devicidentifier.equalsIgnoreCase(facebooklist.get(i))) {
					DeleteFacebookBackupRequest deleteFacebookBackupRequest = new
					DeleteFacebookBackupRequest(getActivity().getApplicationContext());
					// API 14 and up run the request on the thread pool; older versions use
					// execute.
					if (Build.VERSION.SDK_INT >= 14) {
						deleteFacebookBackupRequest.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,new String[] {devicidentifier }); 
					}else{
						deleteFacebookBackupRequest
							.execute(new String[] {devicidentifier });
					}

				}
			}

			// Old rows are dropped before the reload so the new folder never shows the previous
			// one's rows; the same happens again a few lines down.
			myListAdapter.swapCursor(null);
			// In two-pane layouts the detail pane is reset to BrandingFragment when leaving a
			// folder.
			if(getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment)!=null){
				BrandingFragment brandingFragment = new BrandingFragment();
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, brandingFragment).commit();
			}
			// Landscape lock is released here. If the welcome load has not finished, dialog 1 may
			// be shown and isfromWelcome is set. A null isLoadingFinished_forwelcome counts as not
			// finished.
			if(getActivity().getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				isbackupAll = true;
				if(!Boolean.TRUE.equals(isLoadingFinished_forwelcome)){
					if(newFragment != null && !newFragment.isVisible()){
						showDialog(1);
					}
					isfromWelcome = true;
				}
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			// Menu items depend on the folder, so they are rebuilt on every navigation.
			getActivity().invalidateOptionsMenu();
			
			countView.setVisibility(View.GONE);
			myListAdapter.swapCursor(null);
			textMiddle.setText(R.string.MESG_LOADING);
			textMiddle.setVisibility(View.VISIBLE);
			titleProgressBar.setVisibility(View.VISIBLE);
			textNoFile.setVisibility(View.GONE);
			

			// For a category name, the phone-folder test runs on the path still stored in the
			// field, which is the folder being left. Example: at "/Pixel_abc" opening "Contacts"
			// tests "/Pixel_abc". isMyPhoneFolder is updated only when that test is true.
			if (strSelectedDriveName.equals("Contacts")
					|| strSelectedDriveName.equals("Photos")
					|| strSelectedDriveName.equals("Videos")
					|| strSelectedDriveName.equals("Calendar")
					|| strSelectedDriveName.equals("Call Logs")
					|| strSelectedDriveName.equals("Other Files")
					|| strSelectedDriveName.equals("SMS")|| strSelectedDriveName.equals("Apps")
					|| strSelectedDriveName.equals("Music")) {
				try{
					   fileDb = new FileInfoDB(getActivity()
							   .getApplicationContext());
					   if(isRootPhoneFolder = fileDb
								.isPhoneFolder(this.strSelectedDrivePath))
						   isMyPhoneFolder = fileDb
								.isMyPhoneFolder(this.strSelectedDrivePath);
					  }catch (Exception e) {
					   // keep the previous folder flags
					  }
			} else {
				
						isRootPhoneFolder = false;
						// For paths inside a media category, the root is taken as the text before
						// the category name and tested as a phone folder; any exception leaves
						// isRootPhoneFolder false.
						if(strSelectedDrivePath.indexOf("/Photos/") != -1 || strSelectedDrivePath.indexOf("/Videos/")!= -1 || strSelectedDrivePath.indexOf("/Apps/")!= -1 || strSelectedDrivePath.indexOf("/Music/")!= -1 || strSelectedDrivePath.indexOf("/Other Files/")!= -1)
						{
							try {
								final String rootPath;
								if(strSelectedDrivePath.indexOf("/Photos/") != -1)
									rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Photos"));
								else if(strSelectedDrivePath.indexOf("/Videos/") != -1)
									rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Videos"));
								else if(strSelectedDrivePath.indexOf("/Apps/") != -1)
									rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Apps"));
								else if(strSelectedDrivePath.indexOf("/Music/") != -1)
									rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Music"));
								else if(strSelectedDrivePath.indexOf("/Other Files/") != -1)
									rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Other Files"));
								else
									rootPath = "";
								isRootPhoneFolder = fileDb
										.isPhoneFolder(rootPath);
								
								
							} catch (Exception e) {
								e.printStackTrace();
								isRootPhoneFolder = false;
							}
							
						}
						// isPhoneFolder describes the new path itself, and isMyPhoneFolder becomes
						// false when it is not a phone folder.
						try{
							   fileDb = new FileInfoDB(getActivity()
									   .getApplicationContext());
							  if(isPhoneFolder = fileDb
										.isPhoneFolder(strSelectedDrivePath))
								  isMyPhoneFolder = fileDb
										.isMyPhoneFolder(strSelectedDrivePath);
							  else
								  isMyPhoneFolder = false;
							  }catch (Exception e) {
							   // keep the previous folder flags
							  }
				
			}
			// Contacts, Calendar, Call Logs and SMS under a device root open their own screens and
			// do not change this fragment's folder. Photos, Videos, Music, Apps and Other Files
			// fall through to the plain list.
			if (isRootPhoneFolder && strSelectedDriveName.equals("Contacts")) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), ContactActivity.class);
				intent.putExtra("drivename", strSelectedDriveName);

				// if deduplicated, look up the device id and path, otherwise
				// pass the selected drive path.
				if (dedupStatus.equalsIgnoreCase("yes")) {

					// For deduplicated accounts, the device id and path come from this lookup
					// instead of the raw drive path.
					HashMap<String, String> deviceUniqueIdforDedupUsers = Utility
							.getDeviceUniqueIdforDedupUsers(getActivity(),
									strSelectedDrivePath);
					String deviceId = deviceUniqueIdforDedupUsers
							.get("device_id");
					String drivePath = deviceUniqueIdforDedupUsers.get("path");

					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", drivePath);

				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", strSelectedDrivePath);
				}
				
				intent.putExtra("isrootphonefolder", isRootPhoneFolder);
				intent.putExtra("isrootmyphonefolder", isMyPhoneFolder);

				// Only the contacts screen gets a display type extra.
				intent.putExtra("displaytype", "contact");

				startActivity(intent);
			} else if (isRootPhoneFolder && strSelectedDriveName.equals("Calendar")) {
				// Same extras as the contacts screen, without the display type.
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), CalendarActivity.class);
				intent.putExtra("drivename", strSelectedDriveName);
				// if deduplicated, look up the device id and path, otherwise
				// pass the selected drive path.
				if (dedupStatus.equalsIgnoreCase("yes")) {

					HashMap<String, String> deviceUniqueIdforDedupUsers = Utility
							.getDeviceUniqueIdforDedupUsers(getActivity(),
									strSelectedDrivePath);
					String deviceId = deviceUniqueIdforDedupUsers
							.get("device_id");
					String drivePath = deviceUniqueIdforDedupUsers.get("path");

					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", drivePath);

				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", strSelectedDrivePath);

				}
				intent.putExtra("isrootphonefolder",isRootPhoneFolder);
				intent.putExtra("isrootmyphonefolder",isMyPhoneFolder);

				startActivity(intent);
			} else if (isRootPhoneFolder && strSelectedDriveName.equals("Call Logs")) {
				// Call logs are opened with the activity, not the application context, unlike the
				// other three screens.
				Intent intent = new Intent(getActivity(), CallLogActivity.class);
				intent.putExtra("drivename", strSelectedDriveName);
				// if deduplicated, look up the device id and path, otherwise
				// pass the selected drive path.
				if (dedupStatus.equalsIgnoreCase("yes")) {

					HashMap<String, String> deviceUniqueIdforDedupUsers = Utility
							.getDeviceUniqueIdforDedupUsers(getActivity(),
									strSelectedDrivePath);
					String deviceId = deviceUniqueIdforDedupUsers
							.get("device_id");
					String drivePath = deviceUniqueIdforDedupUsers.get("path");

					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", drivePath);

				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", strSelectedDrivePath);

				}
				intent.putExtra("isrootphonefolder", isRootPhoneFolder);
				intent.putExtra("isrootmyphonefolder", isMyPhoneFolder);

				startActivity(intent);
			} else if (isRootPhoneFolder && strSelectedDriveName.equals("SMS")) {
				// Same pattern as the call log screen, opened with the application context.
				Intent intent = new Intent(getActivity()
						.getApplicationContext(), MySMSActivity.class);
				intent.putExtra("drivename", strSelectedDriveName);
				// if deduplicated, look up the device id and path, otherwise
				// pass the selected drive path.
				if (dedupStatus.equalsIgnoreCase("yes")) {

					HashMap<String, String> deviceUniqueIdforDedupUsers = Utility
							.getDeviceUniqueIdforDedupUsers(getActivity(),
									strSelectedDrivePath);
					String deviceId = deviceUniqueIdforDedupUsers
							.get("device_id");
					String drivePath = deviceUniqueIdforDedupUsers.get("path");

					intent.putExtra("device_id", deviceId);
					intent.putExtra("drivepath", drivePath);

				} else {
					intent.putExtra("device_id", "");
					intent.putExtra("drivepath", strSelectedDrivePath);

				}
				intent.putExtra("isrootphonefolder",isRootPhoneFolder);
				intent.putExtra("isrootmyphonefolder",isMyPhoneFolder);
				startActivity(intent);
			} else {
				

				// Paths ending at a media category, with or without a trailing slash, are checked
				// too, so the category folder itself counts. A root that is a phone folder marks
				// the whole path as a phone folder.
				if(!isRootPhoneFolder && (strSelectedDrivePath.indexOf("/Photos/") != -1 || strSelectedDrivePath.indexOf("/Videos/")!= -1 || strSelectedDrivePath.indexOf("/Apps/")!= -1 || strSelectedDrivePath.indexOf("/Music/")!= -1 || strSelectedDrivePath.indexOf("/Other Files/")!= -1
						|| strSelectedDrivePath.indexOf("/Photos")!= -1 || strSelectedDrivePath.indexOf("/Videos")!= -1 || strSelectedDrivePath.indexOf("/Apps")!= -1 || strSelectedDrivePath.indexOf("/Music")!= -1 || strSelectedDrivePath.indexOf("/Other Files")!= -1)){
					// The cut position comes from the new path, but it is applied to the path
					// still held in the field, which is only assigned below; any exception sets
					// isRootPhoneFolder to false.
					try {
						final String rootPath;
						if(strSelectedDrivePath.indexOf("/Photos/") != -1 || strSelectedDrivePath.indexOf("/Photos") != -1)
							rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Photos"));
						else if(strSelectedDrivePath.indexOf("/Videos/") != -1 || strSelectedDrivePath.indexOf("/Videos") != -1)
							rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Videos"));
						else if(strSelectedDrivePath.indexOf("/Apps/") != -1 || strSelectedDrivePath.indexOf("/Apps") != -1)
							rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Apps"));
						else if(strSelectedDrivePath.indexOf("/Music/") != -1 || strSelectedDrivePath.indexOf("/Music") != -1)
							rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Music"));
						else if(strSelectedDrivePath.indexOf("/Other Files/") != -1 || strSelectedDrivePath.indexOf("/Other Files") != -1)
							rootPath = this.strSelectedDrivePath.substring(0,strSelectedDrivePath.indexOf("Other Files"));
						else
							rootPath = "";
						isRootPhoneFolder = fileDb
								.isPhoneFolder(rootPath);
						if(isRootPhoneFolder)
							isPhoneFolder = true;
						
						
					} catch (Exception e) {
						e.printStackTrace();
						isRootPhoneFolder = false;
					}  
					
				}
				countView.setVisibility(View.GONE);
				
				// This is the only place goToFilesScreen stores the new folder and name.
				this.strSelectedDrivePath = strSelectedDrivePath;
				this.strSelectedDriveName = strSelectedDriveName;

				// Show root folder when drivepath is empty
				if (strSelectedDrivePath == null
						|| strSelectedDrivePath.equalsIgnoreCase(""))
					this.strSelectedDrivePath = "/";

				if (this.strSelectedDriveName == null
						|| this.strSelectedDriveName.equalsIgnoreCase(""))
					this.strSelectedDriveName = "IDrive";

				// A trailing slash is removed except at the root. Example: "/A/B/" becomes "/A/B",
				// and "/" stays "/".
				if (this.strSelectedDrivePath.length() > 1
						&& this.strSelectedDrivePath.endsWith("/"))
					this.strSelectedDrivePath = this.strSelectedDrivePath.substring(0,
							this.strSelectedDrivePath.lastIndexOf("/"));

				// Titles depend on the kind of folder. Inside this phone, a category root shows
				// its own name and deeper folders show the default phone name. Another device's
				// folder shows its phone name from the device list. Anything else shows Copy to,
				// Move to or the folder name.
				if(isPhoneFolder && isMyPhoneFolder){						 
					 if(isRootPhoneFolder){
						 actionBar.setTitle(Utility.truncateText(Utility.truncateText(this.strSelectedDriveName)));
					  if(this.strSelectedDrivePath.equals("/") || this.strSelectedDrivePath.equals("")){
						  filePathView.setVisibility(View.GONE);
					  }
					  else
					  {
						  if(!fromBack)
						  pathToDisplay += "/"+Utility.truncateText(Utility.truncateText(this.strSelectedDriveName));
						  filePathView.setVisibility(View.VISIBLE);
					   filePathView.setText(pathToDisplay);
					  }
					 }
					 else{
						 actionBar.setTitle(Utility.truncateText(Utility.truncateText(getResources().getString(R.string.DEFAULT_PHONE_NAME))));
						  if(this.strSelectedDrivePath.equals("/") || this.strSelectedDrivePath.equals("")){
							  filePathView.setVisibility(View.GONE);
						  }
						  else
						  {
							  if(!fromBack)
							  pathToDisplay += "/"+Utility.truncateText(Utility.truncateText(getResources().getString(R.string.DEFAULT_PHONE_NAME)));
							  filePathView.setVisibility(View.VISIBLE);
						   filePathView.setText(pathToDisplay);
						  }
					 }
				  }
				  else if(isPhoneFolder && !isMyPhoneFolder){
				  
				  actionBar.setTitle(Utility.truncateText(Utility.getPhoneName(this.strSelectedDriveName, DeviceList.getDeviceList(act))));
				  if(this.strSelectedDrivePath.equals("/") || this.strSelectedDrivePath.equals("")){
					  filePathView.setVisibility(View.GONE);
				  }
				  else
				  {
					  // The else pairs with the inner if, so coming back appends nothing. Going
					  // forward from an empty breadcrumb starts a new one; otherwise the first
					  // part is swapped for the phone name and the new name added.
					  if(!fromBack)
						  if(pathToDisplay.equals(""))
							  pathToDisplay += "/"+Utility.truncateText(Utility.getPhoneName(this.strSelectedDriveName, DeviceList.getDeviceList(act)));
						  else
							  pathToDisplay = Utility.getPhoneName(pathToDisplay, DeviceList.getDeviceList(act))+"/"+Utility.truncateText(Utility.getPhoneName(this.strSelectedDriveName, DeviceList.getDeviceList(act)));
					  filePathView.setVisibility(View.VISIBLE);
				   filePathView.setText(pathToDisplay);
				  }
				  
				  
				  }
				  else{
					  if(pasteFrom.equalsIgnoreCase("copy"))
						  actionBar.setTitle(R.string.copy_to);
					  else if(pasteFrom.equalsIgnoreCase("move"))
						  actionBar.setTitle(R.string.move_to);
					 else
						  actionBar.setTitle(Utility.truncateText(Utility.truncateText(this.strSelectedDriveName)));
					  if(this.strSelectedDrivePath.equals("/") || this.strSelectedDrivePath.equals("")){
						  filePathView.setVisibility(View.GONE);
					  }
					  else
					  {
						  if(!fromBack)
							  pathToDisplay += "/"+Utility.truncateText(Utility.truncateText(this.strSelectedDriveName));
							  filePathView.setVisibility(View.VISIBLE);
					   filePathView.setText(pathToDisplay);
					  }
				  
				  } 
				  
				  if(isBackPressed)
				  {
					  refreshLoader("",0);
				  }
				  else
					  refreshLoader("",0);
				// Rebuilds menu items for the new folder after the loader restart.
				getActivity().invalidateOptionsMenu();
			}

		}

	}
	
	private String getSortString() {

		// "SORTA2Z" gives name order; any other setting gives newest-modified first.
		String sort_method = Utility.getSortTechnique(getActivity()
				.getApplicationContext());

		if (sort_method.equalsIgnoreCase("SORTA2Z")) {
			String default_sort_string_az = getDefaultSort();
			return default_sort_string_az;
		} else {
			String default_sort_string_lmd = getLmdSort();
			return default_sort_string_lmd;
		}

	}


	void getThumbDetails() {
		// Rebuilds the shared gallery list from the rows with thumbnails in the current folder.
		// Each id is the MD5 of folder, name and last-modified date; the tap and long-press code
		// build the same id to find an item's index with indexOf.
		FileInfoDB db = new FileInfoDB(context);
		Cursor fileCursor = db.getThumbnail_new(strSelectedDrivePath);
		ArrayListContainer.setGalleryFilesWithThumb(null);
		try {
			if (fileCursor != null && fileCursor.getCount() > 0) {
				// Exceptions while filling the list are ignored; the cursor is closed in finally
				// in every case.
				fileCursor.moveToFirst();

				do {
					String strFileName = fileCursor.getString(fileCursor
							.getColumnIndex("filename"));
					String lastModifiedDate = fileCursor
							.getString(fileCursor
									.getColumnIndex("lastmodifieddate"));
					String strFileId = MD5.md5(strSelectedDrivePath + strFileName + lastModifiedDate);
					String capturedDate = fileCursor.getString(fileCursor
							.getColumnIndex("capturedate"));
					String deviceIdByserver = fileCursor.getString(fileCursor
							.getColumnIndex("device_id_byserver"));
					FileInfo childinfo = new FileInfo(strFileName,
							strSelectedDrivePath, strFileId, "0",
							capturedDate, deviceIdByserver);
					ArrayListContainer.getGalleryFilesWithThumb().add(
							childinfo);

				} while (fileCursor.moveToNext());

			}

		} catch (Exception exception) {

		}

		finally {
			if (fileCursor != null) {
				fileCursor.close();
			}
		}

	}

	public void onback(int keyCode) {
		// Only the back key is handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// The breadcrumb is cut at its last "/", so "/Phone/Photos" becomes "/Phone".
				if (!strSelectedDrivePath.equals("/")) {
					pathToDisplay = pathToDisplay.substring(0,
							pathToDisplay.lastIndexOf("/"));
				}
				// These flags keep goToFilesScreen from appending to the breadcrumb and stop
				// pending device-folder menus.
				fromBack = true;
				isBackPressed = true;
				ismyphonefolder_selected = false;
				// A null isFromSearch means ordinary browsing. Search, shortcut and welcome
				// screens use the else branch, which finishes the activity at their start folder.
				if (isFromSearch == null) {
					// In edit mode, back only ends the selection and stays in the folder.
					if (myListAdapter.getMode() == Constants.EDIT_MODE) {
						if (oActionMode != null) {
							oActionMode.finish();
						}
						isFromEditMenu = false;
					} else if (strSelectedDrivePath
							.equalsIgnoreCase("/")) {

						if (oActionMode != null) {
							oActionMode.finish();
						}
						isFromEditMenu = false;

						// At the root with a paste pending, back reopens the root and cancels the
						// paste; without one it goes to the dashboard.
						if (pasteFrom.equalsIgnoreCase("copy")
								|| pasteFrom.equalsIgnoreCase("move")) {

							goToFilesScreen(strSelectedDriveName,
									strSelectedDrivePath);
							handleCasesAfterCopyOrMove();

						}

						else {

							gotoHomeScreen();

						}

					} else {
						// The parent is found by cutting at the last occurrence of the folder's
						// name. Example: "/A/B" with name "B" becomes "/A/B/", cut at 3 gives
						// "/A/", and the parent name is "A". For "/A" the cut gives "/", which
						// becomes the root with an empty name.
						if (!strSelectedDrivePath.endsWith("/")) {
							strSelectedDrivePath = strSelectedDrivePath + "/";
						}
						// The default phone name is turned back into model_id, the name that
						// appears in the path.
						if (strSelectedDriveName
								.equalsIgnoreCase(getResources().getString(
										R.string.DEFAULT_PHONE_NAME))) {
							strSelectedDriveName = strDeviceName + "_"
									+ strDeviceID;
						}
						int intIndex = strSelectedDrivePath
								.lastIndexOf(strSelectedDriveName);
						if (intIndex != -1) {
							strSelectedDrivePath = strSelectedDrivePath
									.substring(0, intIndex);
						}
						if (!strSelectedDrivePath.equalsIgnoreCase("/")
								&& (!strSelectedDrivePath.equalsIgnoreCase(""))) {
							// the drive path keeps its trailing slash; only the name is taken from it
							String strParentPath = strSelectedDrivePath
									.substring(
											0,
											strSelectedDrivePath
													.lastIndexOf("/"));
							strSelectedDriveName = strParentPath
									.substring(strParentPath
											.lastIndexOf("/") + 1);
						} else {
							strSelectedDrivePath = "/";
							strSelectedDriveName = "";
						}
						goToFilesScreen(strSelectedDriveName,
								strSelectedDrivePath);

					}

				} else {

					// The start folder or the root ends the activity instead of going up.
					if ((strSelectedDrivePath
							.equalsIgnoreCase(strSearchRoot))) {

						IDriveApplication.isForeground = false;

						getActivity().finish();

					}

					else if (strSelectedDrivePath.equalsIgnoreCase("/")) {

						IDriveApplication.isForeground = false;

						getActivity().finish();
					} else {

						if (!strSelectedDrivePath.endsWith("/")) {
							strSelectedDrivePath = strSelectedDrivePath + "/";
						}
						// If the name is not in the path, substring throws and the empty catch
						// leaves the screen where it is.
						strSelectedDrivePath = strSelectedDrivePath.substring(
								0, strSelectedDrivePath
										.lastIndexOf(strSelectedDriveName));

						String strParentPath = strSelectedDrivePath.substring(
								0, strSelectedDrivePath.lastIndexOf("/"));
						strSelectedDriveName = strParentPath
								.substring(strParentPath
										.lastIndexOf("/") + 1);

						goToFilesScreen(strSelectedDriveName,
								strSelectedDrivePath);

					}

				}

			} catch (Exception exception) {

			}
		}

	}


	private void gotoHomeScreen() {

		// Sets the static flags the dashboard and application read, then replaces this activity
		// with the dashboard.
		IDriveApplication.isForeground = false;
		IDriveActivity.isBackPressed = true;
		startActivity(new Intent(getActivity(), DashboardActivityNew.class));
		getActivity().finish();

	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// The sync preference is reread each time a load starts.
		SharedPreferences globalPrefs = getActivity().getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		strSyncEnabled = globalPrefs.getString("syncEnabled", "");
		// Pull-to-refresh shows the spinner and blocks a second swipe until onLoadFinished.
		swipeView.setEnabled(false);
		swipeView.setRefreshing(true);
		FileInfoDB database = new FileInfoDB(getActivity()
				.getApplicationContext());

		loadingStarted = true;
		rawQuery = getQuery(strSelectedDrivePath);

		// Example: folder "/Bob's" gives fileinfo.referencefolder='/Bob''s', since sqlEscapeString
		// quotes the text and doubles single quotes.
		String whereCondition = "fileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(strSelectedDrivePath);

		String orderBy = getSortString();

		// The loader id is passed on, so id 1 (refresh) and id 0 (normal) reach SQLiteCursorLoader
		// separately.
		queueloader = new SQLiteCursorLoader(getActivity()
				.getApplicationContext(), database, rawQuery, null,
				strSelectedDrivePath, id, whereCondition, orderBy, device_id);

		ActivityCompat.invalidateOptionsMenu(getActivity());
		return queueloader;

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {

		try {
			// The result string comes from the loader object, not from the cursor; the cursor is
			// swapped in whatever it says.
			loadingStarted = false;

			isLoadingFinished_forwelcome = true;
			String strResult = "";
			if (queueloader != null) {
				strResult = queueloader.getResult();
			}

			myListAdapter.swapCursor(cursor);

			textNoFile.setText("");
			textMiddle.setText("");
			textMiddle.setVisibility(View.GONE);

			if (getActivity() != null) {
				getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
			}
			textNoFile.setVisibility(View.INVISIBLE);
			titleProgressBar.setVisibility(View.INVISIBLE);
			// Success with no rows picks an empty-folder message by category. The
			// backup-in-progress text appears only for this phone's Photos or Videos at the
			// starting path while all-photo upload runs.
			if (strResult.equalsIgnoreCase("SUCCESS")
					&& (cursor != null && cursor.getCount() <= 0)) {
				titleProgressBar.setVisibility(View.INVISIBLE);
				textMiddle.setVisibility(View.GONE);

				if (strSelectedDriveName.equalsIgnoreCase("photos")) {
					if (Utility.isAllPhotoUploadInProgress(getActivity().getApplicationContext())
							&& isMyPhoneFolder
							&& strSelectedDrivePath
							.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
					}
					else if (isRootPhoneFolder) {
						textNoFile.setText(R.string.no_photos);
						textNoFile.setVisibility(View.VISIBLE);
					} else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}
				} else if (strSelectedDriveName.equalsIgnoreCase("videos")) {
					if (Utility.isAllPhotoUploadInProgress(getActivity().getApplicationContext())
							&& isMyPhoneFolder
							&& strSelectedDrivePath
							.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.PROGRESS_MSG_BACKUP_IN_PROGRESS);
					}
					else if (isRootPhoneFolder) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.NOVIDEO_TOUPLOAD);
					} else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}

				} else if (strSelectedDriveName.equalsIgnoreCase("Other Files")) {
					if (isRootPhoneFolder) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_files);
					} else {
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}

				} else if (strSelectedDriveName.equalsIgnoreCase("Apps")) {
					if (isRootPhoneFolder) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_apps);
					} else {
						// Outside a device root an empty Apps folder uses the lower text view,
						// unlike the other categories.
						textNoFile.setText(R.string.no_files);
						textNoFile.setVisibility(View.VISIBLE);
					}

				} else {
					textMiddle.setVisibility(View.VISIBLE);
					textMiddle.setText(R.string.no_files);
				}

				countView.setVisibility(View.GONE);
				// After a landscape release, an empty result dismisses dialog 1 and refreshes
				// again.
				if (isbackupAll) {
					removeDialog(1);
					refreshListing();
				}
			} else if (strResult.equalsIgnoreCase("SUCCESS")
					&& cursor != null && cursor.getCount() > 0) {

				titleProgressBar.setVisibility(View.INVISIBLE);
				textMiddle.setText("");
				textMiddle.setVisibility(View.GONE);
				// The thumbnail list is rebuilt after the swap, so tap and long-press lookups
				// match the rows now shown.
				getThumbDetails();

				// The folder and file counts are shown only while the restoring bar is hidden; "0"
				// counts folders and "1" counts files.
				if (restoring_bottom_layout.getVisibility() != View.VISIBLE) {

					countView.setVisibility(View.VISIBLE);
					countView.setText(Utility.getFolderCountForFileDB(
							getActivity().getApplicationContext(),
							strSelectedDrivePath,
							"0", false)
							+ getActivity().getApplicationContext()
							.getResources().getString(R.string.folders)
							+ Utility.getFileCountForFileDB(
							getActivity().getApplicationContext(),
							strSelectedDrivePath,
							"1", false)
							+ getActivity().getApplicationContext()
							.getResources().getString(R.string.files));
				} else {
					countView.setVisibility(View.GONE);
				}

				// After the welcome flow, fewer than four rows triggers one more refresh before
				// dialog 1 is dismissed; the flag is cleared either way.
				if (isfromWelcome) {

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

			} else {
				// Failure results follow the shared order, with two differences: authentication
				// failure shows its toast before deleteAlldata, and a no-internet result goes to
				// the middle text instead of a toast.
				if (strResult
						.equalsIgnoreCase("invalid username or password")
						|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {
					{
						Utility.deleteAlldata(getActivity()
								.getApplicationContext());
						Utility.showToast(getActivity()
								.getApplicationContext(),
								getActivity().getResources().getString(
										R.string.ERROR_PASSWORD_CHANGE));

					}

				} else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
					// nothing is shown for an invalid server address
				}

				else if (strResult
						.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

					{
						Utility.deleteAlldata(getActivity()
								.getApplicationContext());

						Utility.showToast(getActivity()
								.getApplicationContext(),
								getActivity().getApplicationContext()
										.getResources().getString(
												R.string.accountnotyetconfigured));
					}
				} else if (strResult
						.equalsIgnoreCase("AUTHENTICATION FAILED")) {

					Utility.showToast(
							getActivity().getApplicationContext(),
							getActivity()
									.getApplicationContext()
									.getResources()
									.getString(
											R.string.MSG_AUTHEHTICATION_FAILED));
					Utility.deleteAlldata(getActivity()
							.getApplicationContext());

				} else if (strResult.equalsIgnoreCase(getActivity()
						.getApplicationContext().getResources()
						.getString(R.string.cancelled_account))) {

					Utility.deleteAlldata(getActivity()
							.getApplicationContext());
					Utility.showToast(getActivity()
							.getApplicationContext(), getActivity()
							.getResources().getString(
									R.string.try_to_access_cancelled_account));

				}

				else if (strResult != null
						&& strResult.indexOf("ACCOUNT IS BLOCKED") != -1) {
					Utility.deleteAlldata(getActivity()
							.getApplicationContext());
					Utility.showToast(getActivity()
							.getApplicationContext(), getActivity()
							.getResources().getString(
									R.string.account_blocked));
				} else if (strResult
						.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					Utility.showToast(getActivity()
							.getApplicationContext(), getActivity()
							.getResources().getString(
									R.string.ERROR_ACCOUNT_MAINTENANCE));

				}

				else if (strResult
						.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

					Utility.showLongToast(
							getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_ACCOUNT_MAINTENANCE));

				}

				else if (strResult
						.equalsIgnoreCase(getResources()
								.getString(
										R.string.server_error_connection_msg))) {

					Utility.showToast(getActivity()
							.getApplicationContext(),
							getResources()
									.getString(
											R.string.server_error_connection_msg));

				} else if (strResult
						.equalsIgnoreCase(Utility
								.getNoInternetErrorMessage(context))) {
					textMiddle.setVisibility(View.VISIBLE);
					textMiddle.setText(Utility
							.getNoInternetErrorMessage(context));
					titleProgressBar.setVisibility(View.INVISIBLE);

				} else {
					// An unmatched non-empty result is shown as a toast, and the empty text is
					// shown whatever the result was.
					if (!strResult.equals("")) {
						Utility.showToast(getActivity()
								.getApplicationContext(), strResult);
					}

					textNoFile.setVisibility(View.VISIBLE);
					textNoFile.setText(R.string.no_files);
				}
			}

			getActivity().invalidateOptionsMenu();
			// The spinner stops here on every path that did not throw.
			swipeView.setRefreshing(false);
			// pull-to-refresh is only enabled while the list is scrolled to the top
			boolean enable = false;
			if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
				if (listView.getChildAt(0) == null
						|| listView.getChildAt(0).getTop() == 0) {
					enable = true;
				}
			}
			swipeView.setEnabled(enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor keeps the adapter from reading a cursor the loader is about to
		// close.
		myListAdapter.swapCursor(null);

	}

	private void refreshListing() {
		// Refreshes the table, clears the rows, shows the loading text and restarts loader 0,
		// whereas onRefresh restarts loader 1.
		Utility.refreshFileTable(strSelectedDrivePath, getActivity()
				.getApplicationContext(), false);
		myListAdapter.swapCursor(null);
		textMiddle.setVisibility(View.VISIBLE);
		textMiddle.setText(R.string.MESG_LOADING);
		titleProgressBar.setVisibility(View.VISIBLE);

		this.refreshLoader("", 0);

		getActivity().invalidateOptionsMenu();

	}

	void multipleDelete() {
		// Folders get a trailing slash so the task can tell them from files. Example: folder
		// "/A/B" becomes "/A/B/", and file "/A/c.txt" stays as it is.
		Set<String> keyset = myListAdapter.checkBoxMap.keySet();
		String[] paths = new String[keyset.size()];
		String stype = "";
		int i = 0;
		String deviceuniqueid = "";
		for (String key : keyset) {
			stype = myListAdapter.checkBoxMap
					.get(key).get("filetype");
			deviceuniqueid = myListAdapter.checkBoxMap
					.get(key).get("filedeviceuniqueid");
			if (stype.equalsIgnoreCase("folder")) {
				if (key.endsWith("/")) {
					paths[i] = key;
				} else {
					paths[i] = key + "/";
				}
			} else {
				paths[i] = key;
			}
			i++;
		}
		// Non-cancelable progress while deleting; onTaskMultipleDeleteCompleted dismisses it.
		showDialog(5);
		// On deduplicated servers, the device id of the last entry in iteration order goes to the
		// task for the whole batch.
		if (Utility.isDedubServer(getActivity()
				.getApplicationContext()).equalsIgnoreCase("yes")) {
			omultipleDeleteTask = new MultipleDeleteTask(getActivity()
					.getApplicationContext(), this, "0", deviceuniqueid);
		} else {
			omultipleDeleteTask = new MultipleDeleteTask(getActivity()
					.getApplicationContext(), this, "0", "");
		}


		// Wrapping the array lets the task's varargs receive the whole path list as one parameter.
		omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[][]{paths});
	}

	/**
	 * Copies the ticked entries, so the offline work reads a selection that later edits cannot change.
	 */
	private HashMap<String, HashMap<String, String>> copyOfSelection() {
		// Only the outer map is new; each inner detail map is the same object the selection holds.
		HashMap<String, HashMap<String, String>> copy = new HashMap<String, HashMap<String, String>>();
		for (String key : myListAdapter.checkBoxMap.keySet()) {
			copy.put(key, myListAdapter.checkBoxMap.get(key));
		}
		return copy;
	}

	private void addtoOffline(HashMap<String, HashMap<String, String>> selection) {

		// Runs on the worker thread started from the action mode. Example: "/A/b.jpg" gives folder
		// "/A" and name "b.jpg", and "/b.jpg" gives folder "/".
		for (String path : selection.keySet()) {

			String strFolderPath = "/";
			int iSlashIndex = path.lastIndexOf("/");
			String strFileName = path.substring(iSlashIndex + 1);
			String deviceUniqueId = selection.get(path)
					.get("filedeviceuniqueid");
			String strTemp = path.substring(0, iSlashIndex);
			if (!strTemp.equalsIgnoreCase("")) {
				strFolderPath = strTemp;
			}
			HashMap<String, String> fileinfohash = Utility
					.getFileDetails(strFileName, strFolderPath,
							getActivity().getApplicationContext(), "0");

			String isStarred = Utility.getStarredValFromFileTable(strFileName,
					strFolderPath, getActivity().getApplicationContext(), "0");
			// the offline row keeps the file's device, which its download names (the file table's details lack it)
			fileinfohash.put("device_id_byserver", deviceUniqueId);

			// The download is queued only when addToOffine reports that the row was stored.
			if (offlineUtility.addToOffine(getActivity().getApplicationContext(),
					fileinfohash, isStarred, "0")) {
				AppLogger.log(context, " FileFragmentNew  :: addtoOffline ");
				mOfflineService.addTasksWithpath(getActivity().getApplicationContext(),
						strFolderPath, strFileName, false,
						deviceUniqueId);
			}
			// For items with thumbnails, the image is loaded into the hidden dummyView on the main
			// thread. getURLforI_Thmb receives the last-modified date as its third argument.
			if (fileinfohash.get("hasthumbnail").equalsIgnoreCase("Y")) {
				ImageFetcher mImageFetcher = ((FileListActivity) getActivity()).pagerImageFetcher;
				final String data = getURLforI_Thmb(strFileName, strFolderPath,
						fileinfohash.get("lastmodifieddate"));
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {

							Utility.loadImage(context.getApplicationContext(),
									dummyView, data);

						}
					});
				}
			}
		}

	}

	/**
	 * method to add selected folders in shortcut in database
	 */
	@SuppressLint("InlinedApi")
	void addtoShorcut(String starValue) {
		// Fills a seven-slot parameter array: slots 0 to 2 are username, password and server, 3
		// the decrypted key, 4 empty, 5 "1", and 6 unset. Each key's name is starred locally under
		// the current folder before the server task runs.
		Set<String> strkeys = myListAdapter.checkBoxMap.keySet();
		String[] strFilesArr = new String[strkeys.size()];
		int i = 0;
		String encPvtKey = "";
		SharedPreferences sharedPreferences1 = getActivity().getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);

		String[] strParam = new String[7];
		// Each slot's default is itself, which is still null, so a missing preference leaves the
		// slot null.
		strParam[0] = sharedPreferences1.getString("username",
				strParam[0]);
		strParam[1] = sharedPreferences1.getString("password",
				strParam[1]);
		strParam[2] = sharedPreferences1.getString("servername",
				strParam[2]);
		strParam[5] = "1";
		encPvtKey = sharedPreferences1.getString("encpassword", "");
		if (encPvtKey == null)
			encPvtKey = "";
		if (encPvtKey != null && !(encPvtKey.equalsIgnoreCase(""))) {
			encPvtKey =
					Utility.getDecryptedPvtKey(
							getActivity().getApplicationContext(),
							encPvtKey);
		}
		strParam[3] = encPvtKey;
		int index;
		for (String strKey : strkeys) {
			index = strKey.lastIndexOf("/");
			strFilesArr[i] = strKey;
			i++;
			Utility.updatedbForStar("1", strKey.substring(index + 1), strSelectedDrivePath,
					getActivity().getApplicationContext(), "0");
			ContentValues cvAccountData = new ContentValues();
			cvAccountData.put("isshortcut", "1");
			// The offline table's row for the item is marked as a shortcut too, so both stores
			// agree before the server answers.
			OfflineUtility.updateOfflinedbForStar(getActivity().getApplicationContext(),
					strKey.substring(index + 1), strSelectedDrivePath,
					"0", cvAccountData);
		}
		strParam[4] = "";

		// starValue is the device id picked from the selection by the caller.
		UpdateStarTask task2 = new UpdateStarTask(this.updateStarCallback, getActivity().getApplicationContext(), "0",
				starValue);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strParam,
					strFilesArr);
		} else {
			task2.execute(strParam, strFilesArr);
		}

	}

	/**
	 * method to check validation and to add folders in arraylist for move
	 */
	@SuppressLint("DefaultLocale")
	void multipleMove() {
		HashMap<String, String> fileDetailsMap = null;
		// Every selected key is split into name and parent ("/" at the root), and its full details
		// from the file table are queued in the shared move list. strSourceFolder records where
		// the selection came from.
		if (myListAdapter.checkBoxMap.size() > 0) {
			strSourceFolder = strSelectedDrivePath;
			ArrayListContainer.setFilesForMove(null);
			Set<String> strkeys = myListAdapter.checkBoxMap.keySet();
			for (String strKey : strkeys) {
				int index = strKey.lastIndexOf("/");
				String strFileName = strKey.substring(index + 1);
				String strFilePath = strKey.substring(0, index);
				if (strFilePath.equalsIgnoreCase(""))
					strFilePath = "/";
				fileDetailsMap = Utility
						.getFileDetails(
								strFileName,
								strFilePath,
								getActivity().getApplicationContext(),
								"0");
				ArrayListContainer.getFilesForMove().add(fileDetailsMap);
			}
			// The bottom bar becomes Paste or Move plus Cancel. The same success toast appears for
			// copy and for cut.
			handleCasesBeforeCopyOrMove();
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(
							R.string.SUCCESS_MOVE_SELECTED));
		} else
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE));
	}

	/**
	 * void to do all related work for copy/cut/move
	 */
	private void handleCasesBeforeCopyOrMove() {
		// The "copyOrMove" tag tells the adapter to show the list for choosing a destination,
		// without checkboxes.
		myListAdapter.setMode(Constants.NON_EDIT_MODE, "copyOrMove");
		myListAdapter.notifyDataSetChanged();
		getActivity().invalidateOptionsMenu();
		restore_bottom_layout.setVisibility(View.VISIBLE);
		but_restore.setText(R.string.cancel);
		// "copy" shows Paste; any other value shows Move.
		if (pasteFrom.equalsIgnoreCase("copy")) {
			but_select_all.setText(R.string.paste);
		} else {
			but_select_all.setText(R.string.move);
		}
	}

	/**
	 * void to do all related work after copy/cut/move
	 */
	private void handleCasesAfterCopyOrMove() {
		// Clearing pasteFrom turns long press and scroll-driven refresh back on.
		myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
		myListAdapter.notifyDataSetChanged();
		but_restore.setText(R.string.retore_button_text);
		but_select_all.setText(R.string.restore_select_all);
		restore_bottom_layout.setVisibility(View.GONE);
		pasteFrom = "";
		// The title is rebuilt from the folder name. A name holding this device's id follows the
		// same rule as onCreateView; other names with "_" are cut at the last one, so "Pixel_abc"
		// shows "Pixel".
		if (strSelectedDriveName.indexOf(strDeviceID) != -1) {
			if (strSelectedDriveName.indexOf(strDeviceName) != -1) {
				strSelectedDriveName = "My Device Backup";
				isMyPhone = true;
			}
			strSelectedDriveName = getDriveNameFromDeviceList(strSelectedDriveName);
			actionBar.setTitle(strSelectedDriveName);
		} else if (strSelectedDriveName.contains("_")) {
			int index = strSelectedDriveName.lastIndexOf("_");
			actionBar.setTitle(strSelectedDriveName.substring(0, index));
		} else {
			actionBar.setTitle(strSelectedDriveName);
		}
		getActivity().invalidateOptionsMenu();
		// Refresh stays off until the next scroll decides otherwise.
		swipeView.setEnabled(false);

	}

	@SuppressLint("DefaultLocale")
	void move_paste() {
		try {
			// Pasting into the folder the items came from is refused.
			if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_SOURCE_DESTINATION_SAME));
			} else {
				ArrayList<HashMap<String, String>> list = ArrayListContainer
						.getFilesForMove();
				int counter = list.size();
				boolean isCopyPath = false;
				boolean isFileExists = false;
				// An item whose own path equals the destination would move into itself. The flag
				// named isFileExists turns true when at least one item's name is not yet in the
				// destination. Example: moving "a" and "b" where the destination holds only "a"
				// still runs the task.
				for (int i = 0; i < counter; i++) {
					HashMap<String, String> map = list.get(i);
					String referenceFolder = map.get("referencefolder");
					String filename = map.get("filename");

					String path;
					if (referenceFolder.endsWith("/")) {
						path = referenceFolder + filename;
					} else {
						path = referenceFolder + "/" + filename;
					}
					if (path.equalsIgnoreCase(strSelectedDrivePath)) {
						isCopyPath = true;
					}
					if (!Utility.isFileExistsInFileInfoDB(
							getActivity().getApplicationContext(),
							strSelectedDrivePath, filename, false)) {
						isFileExists = true;
					}
				}

				// If every name already exists in the destination, nothing runs and the exists
				// toast is shown.
				if (isCopyPath) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_SOURCE_DESTINATION_SAME));
				} else if (isFileExists) {
					// Progress dialog 6 pairs with removeDialog(6) at the end of
					// onMoveTaskCompleted.
					showDialog(6);
					moveTask = new MoveTask(getActivity().getApplicationContext(),
							this, false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						moveTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { strSelectedDrivePath });
					} else {
						moveTask.execute(new String[] { strSelectedDrivePath });
					}
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_FILES_FOLDERS_EXISTS));
				}
			}
		} catch (Exception e) {
			// Any exception, for example when no source folder was recorded, is only logged.
			e.printStackTrace();
		}
	}

	@SuppressLint("DefaultLocale")
	void copy_paste() {
		try {
			// Same checks as move_paste, but with CopyTask and progress dialog 7.
			if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_SOURCE_DESTINATION_SAME));
			} else {
				ArrayList<HashMap<String, String>> list = ArrayListContainer
						.getFilesForMove();

				int counter = list.size();
				boolean isCopyPath = false;
				boolean isFileExists = false;
				for (int i = 0; i < counter; i++) {
					HashMap<String, String> map = list.get(i);
					String referenceFolder = map.get("referencefolder");
					String filename = map.get("filename");
					String path;
					if (referenceFolder.endsWith("/")) {
						path = referenceFolder + filename;
					} else {
						path = referenceFolder + "/" + filename;
					}
					if (path.equalsIgnoreCase(strSelectedDrivePath)) {
						isCopyPath = true;
					}
					if (!Utility.isFileExistsInFileInfoDB(
							getActivity().getApplicationContext(),
							strSelectedDrivePath, filename, false)) {
						isFileExists = true;
					}
				}

				if (isCopyPath) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_SOURCE_DESTINATION_SAME));
				} else if (isFileExists) {
					showDialog(7);
					copyTask = new CopyTask(
							getActivity().getApplicationContext(), this, false);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						copyTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { strSelectedDrivePath });
					} else {
						copyTask.execute(new String[] { strSelectedDrivePath });
					}
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_FILES_FOLDERS_EXISTS));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void rename() {
		// Only the first key is used; the action mode already refused more than one.
		Set<String> strSet = myListAdapter.checkBoxMap.keySet();
		for (String strKey : strSet) {
			int index = strKey.lastIndexOf("/");
			oldFileName = strKey.substring(index + 1);
			break;
		}

		showDialog(3);
	}

	void renameFileFolder(ClearableEditText et) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden first, so the toasts and progress are not covered.
		imm.hideSoftInputFromWindow(et.getApplicationWindowToken(), 0);
		// Leading and trailing spaces are dropped, so "  x.txt " becomes "x.txt".
		String strNewFileName = et.getText().toString().trim();
		strErrorMessage = "";
		if (strNewFileName.equals("") || (strNewFileName.length() <= 0)) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.ERROR_RENAME_EMPTY, Toast.LENGTH_SHORT).show();
		} else if (oldFileName.equals(strNewFileName)) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.ERROR_FILE_FOLDER_EXISTS, Toast.LENGTH_SHORT)
					.show();
		} else if (Utility.checkSpecialCharacters(strNewFileName)) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					getResources().getString(
							R.string.ERROR_FILENAME_CHARACTERS_TEXT)
							+ " < > ` / ? | : * \" .", Toast.LENGTH_SHORT)
					.show();
		} else {
			// Dialog 3 is dismissed only when the name is valid, so a rejected name leaves it open
			// for another try.
			removeDialog(3);
			renameTask = new RenameTask(getActivity().getApplicationContext(),
					this, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[] { oldFileName, strNewFileName,
								strSelectedDrivePath });
			} else {
				renameTask.execute(new String[] { oldFileName, strNewFileName,
						strSelectedDrivePath });

			}
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onMoveTaskCompleted() {
		// The bar and title are reset before the result is read, so they return to normal even on
		// failure.
		handleCasesAfterCopyOrMove();
		String result = moveTask.getResult();
		if (result != null) {
			if (result.equalsIgnoreCase("SUCCESS")) {
				/**
				 * updating storage values
				 */
				FolderDetailsTask task = new FolderDetailsTask(context);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {});
				} else {
					task.execute(new String[] {});
				}
				// The i-th result entry belongs to the i-th item in the shared move list, so both
				// lists must keep the same order.
				String destinationPath = moveTask.getDestinationPath();
				ArrayList<Hashtable<String, String>> myList = moveTask
						.getDetails();
				int i = 0, counter = myList.size();
				int success = 0;
				for (i = 0; i < counter; i++) {
					Hashtable<String, String> map = myList.get(i);
					if (map.get("result").equalsIgnoreCase("SUCCESS")) {
						success++;
						// For each success the file table, caches, favourites, offline table and
						// offline files are moved from the old folder to the destination, keeping
						// the name.
						HashMap<String, String> originalMap = ArrayListContainer
								.getFilesForMove().get(i);
						String oldReferenceFolder = originalMap
								.get("referencefolder");
						String filename = originalMap.get("filename");
						String newFilePath;
						if (destinationPath.endsWith("/")) {
							newFilePath = destinationPath + filename;
						} else {
							newFilePath = destinationPath + "/" + filename;
						}
						String oldFilePath;
						if (oldReferenceFolder.endsWith("/")) {
							oldFilePath = oldReferenceFolder + filename;
						} else {
							oldFilePath = oldReferenceFolder + "/" + filename;
						}
						Utility.updateCacheDataForRename(getActivity()
								.getApplicationContext(), filename, filename,
								oldReferenceFolder, destinationPath);
						Utility.updateFileDataForRename(
								getActivity().getApplicationContext(),
								filename, filename, oldReferenceFolder,
								destinationPath, false);
						Utility.changeFileFromCacheForMove(getActivity()
								.getApplicationContext(), oldFilePath,
								newFilePath, filename);
						Utility.updateFavDataForRename(getActivity()
								.getApplicationContext(), filename, filename,
								oldReferenceFolder, destinationPath);
						OfflineUtility.updateFilePathInMove(getActivity()
								.getApplicationContext(), filename,
								oldReferenceFolder, destinationPath, "0");

						OfflineUtility.changeFileFromSDcardForMove(getActivity()
								.getApplicationContext(), oldFilePath,
								newFilePath, filename, "0");

					}
				}
				// At least one success reloads the list and the pager; zero successes gives the
				// exists toast.
				if (success > 0) {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.SUCCESS_MOVE_FILE_FOLDER));
					refreshLoader("", 0);
					mListener.updatePagerFragment(0, "gallery");
				} else {
					Utility.showToast(getActivity().getApplicationContext(),
							getResources().getString(
									R.string.ERROR_FILE_EXISTS));
				}

			} else if (result.toLowerCase().indexOf(
					"invalid username or password") != -1
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.deleteAlldata(getActivity()
						.getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_PASSWORD_CHANGE));

			} else if (result.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity()
								.getResources()
								.getString(
										R.string.try_to_access_cancelled_account));
			} else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
				// Showing account blocked message
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_blocked));

			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_INVALID_SERVER));
			}else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.accountnotyetconfigured));
			}

			else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Utility.showLongToast(getActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (result.equalsIgnoreCase(getResources().getString(
					R.string.server_error_connection_msg))) {
				Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
						R.string.server_error_connection_msg));
			}
			else if (!result.equalsIgnoreCase(""))
				Toast.makeText(getActivity().getApplicationContext(), result,
						Toast.LENGTH_SHORT).show();

		}
		// Dialog 6 is dismissed on every path, including a null result.
		removeDialog(6);

	}

    @Override
    public void onTaskMultipleDeleteCompleted(String deviceType, ArrayList<String> filePathList, String deviceId_byserver, boolean removeDeviceFromList) {
        // The disk cache is cleared on a worker thread and the memory cache on the calling thread,
        // as Glide requires.
        new Thread(new Runnable() {
            public void run() {
                Glide.get(getActivity().getApplicationContext()).clearDiskCache();
            }
        }).start();
        Glide.get(getActivity().getApplicationContext()).clearMemory();

        FolderDetailsTask folderDetailsTask = new FolderDetailsTask(act.getApplicationContext());
        if (Build.VERSION.SDK_INT >= 14)
            folderDetailsTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            folderDetailsTask.execute();
        }

        String result;

        // Dismissed before the finishing check, so the progress dialog cannot outlive the screen.
        removeDialog(5);

        if (act.isFinishing())
            return;

        // A null result ends the callback after the dialog is gone.
        result = omultipleDeleteTask.getResult();
        if (result == null) return;

        if (result.equalsIgnoreCase("SUCCESS")) {

            SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
            SharedPreferences.Editor editor = pref.edit();

            String checkDedup = pref.getString("dedup", "no");
            // Example: "/A/B/" becomes "/A/B", giving name "B" and folder "/A"; "/c.txt" gives
            // name "c.txt" and folder "/".
            for (String path2Delete : filePathList) {

                String filePath;
                if (path2Delete.endsWith("/"))
                    filePath = path2Delete.substring(0, path2Delete.lastIndexOf("/"));
                else
                    filePath = path2Delete;

                int delim0 = filePath.lastIndexOf("/");
                String fileName = filePath.substring(delim0 + 1);


                String relativePath = filePath.substring(0, delim0);
                if (relativePath.equalsIgnoreCase(""))
                    relativePath = "/";

                /********* Delete file from FILEINFODATABASE Db after successful delete *********/

                Utility.deleteFileDataForDelete(getActivity().getApplicationContext(), relativePath, fileName, "0");

                // changes for deleting Backup content from .offline folder
                OfflineUtility.deleteFileDataForOffline(getActivity().getApplicationContext(), relativePath, fileName, "0");

                Utility.deleteCacheDataForDelete(getActivity().getApplicationContext(), relativePath, fileName);
                Utility.deleteFileDataForFav(relativePath, fileName, getActivity().getApplicationContext(), "0");

                String dedupFilePath;
                if (checkDedup.equalsIgnoreCase("yes"))
                    dedupFilePath = Utility.getFilePathforDedupUsers(filePath);
                else
                    dedupFilePath = filePath;

                String whereClause;

                // Folders remove every timeline row whose parent path starts with the folder,
                // while files remove the one exact source path. Deduplicated accounts also match
                // the device id.
                if (path2Delete.endsWith("/"))
                    whereClause = "fileparentpath LIKE " + DatabaseUtils.sqlEscapeString(dedupFilePath + "%");
                else
                    whereClause = "sourcepath=" + DatabaseUtils.sqlEscapeString(dedupFilePath);

                if (checkDedup.equalsIgnoreCase("yes")) {
                    whereClause = whereClause + " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(deviceId_byserver);
                }

                getActivity().getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE, whereClause, null);

                /********* Delete Folder & File from Uploads Success Db after successful delete *********/
                if (path2Delete.endsWith("/"))
                    UtilityWorkManager.deleteFileFromUploadedImagesTable(getActivity().getApplicationContext(), dedupFilePath);
                else
                    UtilityWorkManager.deleteFileFromUploadedImagesTable(getActivity().getApplicationContext(), dedupFilePath, fileName);

                /********* Delete Folder & File from Cache, If it exists after successful delete *********/
                Utility.deleteFileFromCache(getActivity().getApplicationContext(), relativePath, fileName);

                /********* Delete Folder & File from UploadsManager, If it exists after successful delete *********/
                Utility.deleteFileFromUploadDB(getActivity().getApplicationContext(), relativePath, fileName);


                // The quota-full flag is reset to "false" after a successful delete.
                String bucklisted = pref.getString("isquotafull", "true");
                if (bucklisted.equalsIgnoreCase("true")) {
                    editor.putString("isquotafull", "false");
                    editor.commit();
                }

                /******************** Delete Folder & File from download list, If it exists after successful delete ***********/

                try {
                    ((FileListActivity) act).removeFileFromDownloadList(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The selection is cleared before the reload, since the deleted keys no longer exist.
            myListAdapter.checkBoxMap.clear();

            refreshLoader("", 0);

            // The row count is read before the restarted loader has finished, so it still counts
            // the deleted rows. Example: 3 rows listed and 3 deleted calls removePager1.
            if (myListAdapter.getItemCount() != filePathList.size())
                mListener.updatePagerFragment(0, "gallery");
            else
                mListener.removePager1();

            if (filePathList.size() > 1)
                Toast.makeText(context, R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT).show();

        } else if (result.equals("")) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
        } else if (result.toLowerCase().indexOf("invalid username or password") != -1 || result.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (result.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
            getServerThreadCall();
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.device_folder_deleted));
        } else if (!result.equalsIgnoreCase("")) {
            Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCopyTaskCompleted() {
        String result;
        String encPath;
        // A finishing activity skips all handling, including removeDialog(7).
        if (act.isFinishing())
            return;

        handleCasesAfterCopyOrMove();

        result = copyTask.getResult();
        if (result.equalsIgnoreCase("SUCCESS")) {
            encPath = copyTask.getDestinationPath();

            ArrayList<Hashtable<String, String>> res = copyTask.getDetails();
            int successCnt = 0;


            for (int i = 0; i < res.size(); i++) {
                if (res.get(i).get("result").equalsIgnoreCase("SUCCESS")) {
                    successCnt++;

                    // The shared move list's entry is changed in place, with referencefolder
                    // replaced by the destination, and is then used to update or insert the copied
                    // file's row.
                    HashMap<String, String> hashMap = ArrayListContainer.getFilesForMove().get(i);
                    hashMap.remove("referencefolder");
                    hashMap.put("referencefolder", encPath);
                    // Update fileinfoDB for storing new parent name for this file
                    if (Utility.checkFileExists(getActivity().getApplicationContext(), hashMap.get("referencefolder"), hashMap.get("filename"))) {
                        Utility.updateFileDb(getActivity().getApplicationContext(),
                                hashMap.get("filename"),
                                hashMap.get("referencefolder"),
                                hashMap.get("contentlength"),
                                hashMap.get("lastmodifieddate"),
                                hashMap.get("hasthumbnail"),
                                hashMap.get("version"), false);
                    } else {
                        Utility.insertToFileInfoDBForCopy(hashMap, getActivity().getApplicationContext(), false);
                    }

                }
            }
            // The same success and failure handling as move, but copy's failure toast uses
            // ERROR_FILE_FOLDER_EXISTS.
            if (successCnt > 0) {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_COPY_FILE_FOLDER));
                refreshLoader("", 0);
                mListener.updatePagerFragment(0, "gallery");

            } else {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS));
            }

        } else if (result.toLowerCase().indexOf("invalid username or password") != -1 || result.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (result.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
            getServerThreadCall();
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (!result.equalsIgnoreCase("")) {
            Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }
        removeDialog(7);
    }

    private void getServerThreadCall() {
        // Fires a server lookup with the stored username and password on a new thread; its result
        // is not read here.
        Runnable runnable = new Runnable() {

            public void run() {
                SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
                String uname = pref.getString("username", "");
                String pword = pref.getString("password", "");

                HttpUtils.getServerAddress(uname, pword, context, false);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public int isphonedeviceitemPresent() {
        // Returns 1 when the selection contains a device folder, otherwise 0.
        if (myListAdapter.checkBoxMap.doesContainDeviceFolder())
            return 1;
        else return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the three registrations in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressReciever);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSelectiveProgressReciever);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSelectiveUploadFinishedReciever);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public String getURLforI_Thmb(String fileName, String referenceFolder, String encPath) {

        // Builds a thumbnail request URL with all credentials query-encoded. Example: folder "/A"
        // and name "b.jpg" give p=%2FA%2Fb.jpg, since URLEncoder also encodes "/".
        SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        String url = "";

        String pvtKey = pref.getString("encpassword", "");
        String serverName = pref.getString("servername", "");
        String userName = pref.getString("username", "");
        String pwd = pref.getString("password", "");

        if (pvtKey == null)
            pvtKey = "";
        if (pvtKey != null && !pvtKey.equalsIgnoreCase(""))
            pvtKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), pvtKey);
        // The version comes from the file table, so the URL asks for the current version's
        // thumbnail.
        String fileVersion = Utility.getFileVersion(getActivity().getApplicationContext(), fileName, referenceFolder, false);

        String pointer_file_path = referenceFolder + fileName + encPath;
        MD5.md5(pointer_file_path);

        if (referenceFolder.endsWith("/")) {
            pointer_file_path = referenceFolder + fileName;
        } else pointer_file_path = referenceFolder + "/" + fileName;

        if (pvtKey == null)
            pvtKey = "";

        try {
            url = "https://" + serverName + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&p=" + URLEncoder.encode(pointer_file_path, "UTF-8") + "&thumbnail_type=I&version=" + fileVersion + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }

    public Boolean isLoading() {
        // True from onCreateLoader until onLoadFinished.
        return loadingStarted;
    }

    public boolean refreshLoader(String reUpdateData, int loadertype) {
        // reUpdateData is not used, and the method always returns true.
        Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);

        PagerFragmentNew pf1 = new PagerFragmentNew();
        PagerFragmentOtherFiles pf2 = new PagerFragmentOtherFiles();

        if (frag != null && (frag.getClass() == pf1.getClass() || frag.getClass() == pf2.getClass())) {
            FragmentTransaction fragmentT = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                fragmentT.detach(prev);
            }
        }
        countView.setVisibility(View.GONE);
        // restartLoader discards a load in progress with the same id and starts a fresh one.
        getActivity().getSupportLoaderManager().restartLoader(loadertype, null, this);

        int count = Utility.getAllFilesForDownload_count(act, "0");
        if (count > 0)
            restoring_bottom_layout.setVisibility(View.VISIBLE);
        else restoring_bottom_layout.setVisibility(View.GONE);

        // The loading text is shown only when there are no rows, so a reload over existing rows
        // keeps them visible.
        if (myListAdapter.getItemCount() == 0) {
            textMiddle.setVisibility(View.VISIBLE);
            textMiddle.setText(R.string.MESG_LOADING);
            titleProgressBar.setVisibility(View.VISIBLE);
            textNoFile.setVisibility(View.INVISIBLE);

        }

        return true;
    }


    private void showShareDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        // Share dialog 10 reports the user's choice back through commonShareInterface.
        MyDialogfileFragment myDialog = new MyDialogfileFragment(commonShareInterface, getActivity(), 10);
        myDialog.show(ft, "dialog");
    }

    private void showNickNameMenuDialog(int execute_type, String folderPah, String deviceId, String nickName) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(execute_type + "dialog");
        if (prev != null) {
            ft.detach(prev);
        }

        // The "deviceType" argument carries the OS type passed in as nickName, and the dialog is
        // added under the tag "dialog".
        MyDialogfileFragment myDialog = new MyDialogfileFragment(nickNameMenuInterface, getActivity(), execute_type);
        Bundle bundle = new Bundle();
        bundle.putString("filename", folderPah);
        bundle.putString("device_id", deviceId);
        bundle.putString("deviceType", nickName);
        myDialog.setArguments(bundle);

        myDialog.show(ft, "dialog");
    }

    private void showShareAndResetIDMenuDialogForEVS(int execute_type, String folderPah, String deviceType, String encStatus, String adID) {

        AppLogger.log(getActivity().getApplicationContext()," showShareAndResetIDMenuDialogForEVS  :::::::  filename = "+folderPah+" adID  = "+adID);

        // The folder name is checked for the advertising id. An empty id takes the first branch,
        // because every string contains "". Non-private folders without the id get
        // shouldShowShareOrResetID false, non-private ones with it get true, private ones without
        // it get isFromDefaultFolder false, and private ones with it get no dialog.
        if (!encStatus.equalsIgnoreCase("private") && (adID.isEmpty() || !folderPah.contains(adID))) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(execute_type + "dialog");
            if (prev != null) {
                ft.detach(prev);
            }

            MyDialogfileFragment myDialog = new MyDialogfileFragment(nickNameMenuInterface, getActivity(), execute_type);
            Bundle bundle = new Bundle();
            bundle.putString("filename", folderPah);
            bundle.putString("deviceType", deviceType);
            bundle.putString("encStatus", encStatus);
            bundle.putString("adid", adID);
            bundle.putBoolean("shouldShowShareOrResetID", false);
            myDialog.setArguments(bundle);
            myDialog.show(ft, "dialog");
        }
        //check if its not private and contains ADID
            else if (!encStatus.equalsIgnoreCase("private") && folderPah.contains(adID)) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(execute_type + "dialog");
            if (prev != null) {
                ft.detach(prev);
            }

            MyDialogfileFragment myDialog = new MyDialogfileFragment(nickNameMenuInterface, getActivity(), execute_type);
            Bundle bundle = new Bundle();
            bundle.putString("filename", folderPah);
            bundle.putString("deviceType", deviceType);
            bundle.putString("encStatus", encStatus);
            bundle.putString("adid", adID);
            bundle.putBoolean("shouldShowShareOrResetID", true);
            myDialog.setArguments(bundle);
            myDialog.show(ft, "dialog");
        } else if (encStatus.equalsIgnoreCase("private") && (adID.isEmpty()|| !folderPah.contains(adID))) {

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(execute_type + "dialog");
            if (prev != null) {
                ft.detach(prev);
            }

            MyDialogfileFragment myDialog = new MyDialogfileFragment(nickNameMenuInterface, getActivity(), execute_type);
            Bundle bundle = new Bundle();
            bundle.putString("filename", folderPah);
            bundle.putString("deviceType", deviceType);
            bundle.putString("encStatus", encStatus);
            bundle.putString("adid", adID);
            bundle.putBoolean("isFromDefaultFolder", false);
            myDialog.setArguments(bundle);
            myDialog.show(ft, "dialog");
        }

    }




    /**
     * show device name update dialog
     */

    private void showNickNameDialog(int id, final String oldName, final String deviceId) {

        // Nothing is shown for an empty old name. The target fragment is set so that the dialog's
        // result reaches addNickName.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(id + "_dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        try {

            if (!act.isFinishing() && !this.isRemoving()) {
                if (!oldName.equals("")) {
                    this.newFragment = new MyDialogfileFragment(this, id);
                    if (this.newFragment != null && !this.newFragment.isVisible()) {
                        newFragment.setTargetFragment(this, id);
                        Bundle args=new Bundle();
                        args.putString("oldFileName",oldName);
                        args.putString("device_id",deviceId);

                        newFragment.setArguments(args);

                        newFragment.show(ft, id + "_dialog");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.newFragment = null;
        }
    }


    /**
     * show device delete dialog
     */
    private void showDeviceDeleteDialog(int id,String deviceName,String deviceId,String deviceType) {

        // Needs a non-empty device name. The delete dialog gets name, id and type, and reports
        // back through deleteDeviceFolder.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(id + "_dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        try {

            if (!act.isFinishing() && !this.isRemoving()) {
                if (!deviceName.equals("")) {
                    this.newFragment = new MyDialogfileFragment(this, id);
                    if (this.newFragment != null && !this.newFragment.isVisible()) {
                        newFragment.setTargetFragment(this, id);
                        Bundle args=new Bundle();
                        args.putString("device_name",deviceName);
                        args.putString("device_id",deviceId);
                        args.putString("deviceType",deviceType);
                        newFragment.setArguments(args);
                        newFragment.show(ft, id + "_dialog");

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.newFragment = null;
        }
    }

    /**
     * show device unique id reset alert dialog
     */

    private void showDeviceIDResetDialog(int id,String deviceName) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(id + "_dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        try {

            // The guard reads the filename field from the last tap or long press, not deviceName.
            // resetDeviceID passes an empty deviceName, so the dialog's device_name argument is
            // empty.
            if (!act.isFinishing() && !this.isRemoving()) {
                if (!filename.equals("")) {
                    this.newFragment = new MyDialogfileFragment(this, id);
                    if (this.newFragment != null && !this.newFragment.isVisible()) {
                        newFragment.setTargetFragment(this, id);
                        Bundle args=new Bundle();
                        args.putString("device_name",deviceName);
                        newFragment.setArguments(args);
                        newFragment.show(ft, id + "_dialog");

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.newFragment = null;
        }
    }




    @Override
    public void onTaskRenameCompleted() {
        // disk cache is cleared off the UI thread, memory cache on it
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(getActivity().getApplicationContext()).clearDiskCache();
            }
        }).start();
        Glide.get(getActivity().getApplicationContext()).clearMemory();
        // Dialog 2 is also the nickname progress dialog.
        removeDialog(2);
        String renameTaskResult = renameTask.getResult();

        // On success the cache, file table, offline table and offline files are renamed, then the
        // list reloads and the pager is updated. Tablets also get the new name.
        if (renameTaskResult.equalsIgnoreCase("SUCCESS")) {


            FolderDetailsTask folderDetailsTask = new FolderDetailsTask(getActivity().getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                folderDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                folderDetailsTask.execute(new String[0]);
            }

            Utility.changeFileFromCacheForRename(getActivity().getApplicationContext(), strSelectedDrivePath, renameTask.getOldName(), renameTask.getNewName()); // Rename files in cache.
            Utility.updateFileDataForRename(getActivity().getApplicationContext(), renameTask.getNewName(), renameTask.getOldName(), strSelectedDrivePath, renameTask.getNewPath(), false);
            OfflineUtility.updateFileReName(getActivity().getApplicationContext(), renameTask.getNewName(), renameTask.getOldName(), strSelectedDrivePath, renameTask.getNewPath(), "0");
            OfflineUtility.changeFileFromSDcardForRename(getActivity().getApplicationContext(), strSelectedDrivePath, renameTask.getOldName(), renameTask.getNewName(), "0"); // Rename files in sdcard.
            refreshLoader("", 0);
            if (Utility.isTabletDevice(getActivity())) {
                mListener.updatePagerFragment(itemPostion, "gallery", renameTask.getNewName());
            } else {
                mListener.updatePagerFragment(itemPostion, "gallery");
            }

            Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_RENAME_FOLDER, Toast.LENGTH_SHORT).show();
        } else if (renameTaskResult.equals("")) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_RENAME, Toast.LENGTH_SHORT).show();
        } else if ((renameTaskResult.toLowerCase().indexOf("invalid username or password") != -1) ||
                renameTaskResult.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        }else if (renameTaskResult.indexOf("INVALID SERVER ADDRESS") != -1) {
            getServerThreadCall();
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        }
        else if (renameTaskResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());

            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        }
        else if (renameTaskResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        }else if ((renameTaskResult != null) && (renameTaskResult.indexOf("ACCOUNT IS BLOCKED") != -1)) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.account_blocked));
        }
        else if(renameTaskResult.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))){
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        }
        else if (renameTaskResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

        }
        else if (renameTaskResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));

        } else {
            Toast.makeText(getActivity().getApplicationContext(), renameTaskResult, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void showProgressForRenameTask() {

        // The rename task calls this to show progress dialog 2.
        showDialog(2);
    }


    public void onPrivateXMLTaskCompleted() {
        // Dismisses dialog 1, the one shown for a new signup.
        removeDialog(1);
    }




    @Override
    public void copyPublicLink() {
        // The link is copied to the clipboard when the share task finishes.
        shareType = ShareType.COPY_PUBLIC_LINK;

        launchShareTask("", "");
    }

    @Override
    public void emailLink() {
        shareType = ShareType.NORMAL_SHARE;
        // Goes through the export dialog with no view limit and an empty password.
        onShareSettingDilaogClosed("NO", "");
    }

    @Override
    public void postOnWall() {
        // Starts sharing now; the link is posted through the share dialog when the task finishes.
        shareType = ShareType.POST_ON_WALL;
        launchShareTask("", "");
    }

    @Override
    public void postOnFriendWall() {
        // Only records the choice; no task is started here.
        shareType = ShareType.POST_ON_FRIENDS_WALL;
    }

    @Override
    public void twtMesg() {
        shareType = ShareType.TWEET;
        // Either shares at once with a stored token or runs the authentication first.
        authenticateWithTwitter();
    }

    void sendDataForShare(final ActionMode mode) {
        // The shared share-list is rebuilt from the selection. Several items force NORMAL_SHARE,
        // while one item leaves the type to the dialog's choice. An empty selection only shows a
        // toast and keeps the mode open.
        if (myListAdapter.checkBoxMap.size() > 0) {
            if (myListAdapter.checkBoxMap.size() == 1) {
                ArrayListContainer.setFilesForShare(null);
                for (String path : myListAdapter.checkBoxMap.keySet()) {
                    HashMap<String, String> item = myListAdapter.checkBoxMap.get(path);

                    ArrayListContainer.getFilesForShare().add(new ShareInfo(path, item.get("filetype"), item.get("filename"), item.get("filethumb"), item.get("fileversion"), "0",item.get("filedeviceuniqueid")));
                }

                showShareDialog();

            } else {
                shareType = ShareType.NORMAL_SHARE;
                ArrayListContainer.setFilesForShare(null);
                int index = 0;
                for (String path : myListAdapter.checkBoxMap.keySet()) {
                    HashMap<String, String> item = myListAdapter.checkBoxMap.get(path);

                    ArrayListContainer.getFilesForShare().add(index, new ShareInfo(path, item.get("filetype"), item.get("filename"), item.get("filethumb"), item.get("fileversion"), "0",item.get("filedeviceuniqueid")));
                    index++;
                }
                showShareDialog();
            }
            mode.finish();
        } else {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
        }
    }

    public void shareCallBack() {
        // Delays the share by ShareTask.DELAY through shareHandler, which then calls
        // launchShareTask.
        shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
    }

    void showExportDialog(Bundle bundle) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("exportdialog");
        if (prev != null) {
            ft.detach(prev);
        }

        DialogFragment expfrag = new ExportDialogFragment();
        expfrag.setArguments(bundle);
        // Request code 4000; the export dialog reports through doSomethingWithReceivedIntent.
        expfrag.setTargetFragment(this, 4000);
        expfrag.show(ft, "exportdialog");
    }

    public void removeExportDialog() {
        try {
            DialogFragment fragment = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("exportdialog");
            if (fragment != null) {
                fragment.dismiss();
            }
        } catch (Exception ex) {

        }
    }


    @Override
    public void doSomethingWithReceivedIntent(Intent data) {
        // The export dialog is dismissed, and the intent is kept for NORMAL_SHARE.
        removeExportDialog();
        imageReturnedIntent = data;
        Bundle bundle = data.getExtras();
        strComponentSelectedName = bundle.getString("name");

        launchShareTask(bundle.getString("sharecanview"), bundle.getString("sharepassword"));
        // The type is changed after the launch. It is read only in onShareTaskCompleted, so it
        // takes effect if the task completes after this line.
        if (strComponentSelectedName.indexOf("facebook") != -1) {
            shareType = ShareType.POST_ON_WALL;
        }

    }

    private void launchShareTask(String canView, String password) {
        // Progress dialog 11 pairs with removeDialog(11) in onShareTaskCompleted.
        showDialog(11);
        shareTask = new ShareTask(getActivity(), this, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{canView, password});
        } else {
            shareTask.execute(canView, password);
        }
    }


    @Override
    public void onShareTaskCompleted(final String[] files) {
        // Dismissed first. A null result gets the exception toast and stops.
        removeDialog(11);
        String res = shareTask.getResult();

        if (res == null) {

            Utility.showToast(context, context.getResources().getString(R.string.ERROR_EXCEPTION));
            return;
        }
        // The link is routed by shareType: Facebook link share, friend picker, clipboard, tweet
        // dialog, or mail using the component from the export intent.
        if ((res != null) && (res.equalsIgnoreCase("SUCCESS"))) {
            String shareLink = shareTask.getShareLink();
            String filePath = shareTask.getPath();
            String fileType = shareTask.getFileType();
            String isSyncFile = shareTask.get_isSyncFile();
            String deviceServerId=shareTask.getDeviceServerId();





            if (shareType == ShareType.POST_ON_WALL) {
                showFBPostDialog(filePath, fileType, filePath.substring(filePath.lastIndexOf("/") + 1), shareLink, isSyncFile,deviceServerId);
            } else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
                showFacebookFriendList(filePath, fileType, filePath.substring(filePath.lastIndexOf("/") + 1), shareLink, isSyncFile);
            } else if (shareType == ShareType.COPY_PUBLIC_LINK) {
                ClipboardInterface.copyLink(context, shareLink);
            } else if (shareType == ShareType.TWEET) {
                showTwitterPostDialog(shareLink);
            } else if (shareType == ShareType.NORMAL_SHARE) {
                EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), context, files);
            }
        }else if (res != null && (res.toLowerCase().indexOf("invalid username or password") != -1) ||
                (res.equalsIgnoreCase("INVALID PASSWORD"))) {
            Utility.deleteAlldata(context);
            Utility.showToast(context, getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        }else if (res != null && res.indexOf("INVALID SERVER ADDRESS") != -1) {

            getServerThreadCall();
            Utility.showToast(context, getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        }
        else if (res != null && res.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(context);

            Utility.showToast(context, getActivity().getResources().getString(R.string.accountnotyetconfigured));
        }
        else if (res != null && res.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(context);
            Utility.showToast(context, getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        }else if (res.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(context, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

        }else if (res.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(context, getResources().getString(R.string.server_error_connection_msg));

        } else if (res != null && !res.equalsIgnoreCase("")) {

            Utility.showToast(context, res);
        }
    }

    private String getImageURL(String file,String shareFilePath, String isSyncFile, String fileType,String version,String deviceServerId)
    {
        // Sync files use the sync server and credentials; others use the main account's.
        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String serveraddress = "";
        String username = "";
        String password = "";
        if (isSyncFile.equalsIgnoreCase("1")) {
            serveraddress = preferences.getString("idrive_sync_server_address", "");
            username = preferences.getString("idrivesync_username", "");
            password = preferences.getString("idrivesync_password", "");
        } else {
            username = preferences.getString("username", "");
            password = preferences.getString("password", "");
            serveraddress = preferences.getString("servername", "");
        }
        String imageURL = "https://" + serveraddress + "/sc/evs/getThumbnail";
        String path = null;
        try {
            // Deduplicated servers and sync files send the encoded full path. Example: "/A" and
            // "b.jpg" give "%2FA%2Fb.jpg".
            if(Utility.isDedubServer(context).equalsIgnoreCase("yes")) {
                if (shareFilePath.endsWith("/")) {
                    path = URLEncoder.encode(shareFilePath + file, "UTF-8");
                } else {
                    path = URLEncoder.encode(shareFilePath + "/" + file, "UTF-8");
                }
            } else if (isSyncFile.equalsIgnoreCase("1")) {
                if (shareFilePath.endsWith("/")) {
                    path = URLEncoder.encode(shareFilePath + file, "UTF-8");
                } else {
                    path = URLEncoder.encode(shareFilePath + "/" + file, "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String uid = URLEncoder.encode(username);
        String pwd = URLEncoder.encode(password);
        StringBuffer buffer=new StringBuffer();

        // With a server device id, the path is converted for deduplicated users and the device_id
        // parameter is added.
        if(deviceServerId!=null && !deviceServerId.isEmpty()){
            String shareFilePathforDedupUsers=Utility.getFilePathforDedupUsers(shareFilePath.endsWith("/")?shareFilePath+file:shareFilePath+"/"+file);
            try {
                shareFilePathforDedupUsers=URLEncoder.encode(shareFilePathforDedupUsers,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buffer.append(imageURL).append("?uid=").append(uid)
                    .append("&pwd=").append(pwd).append("&p=")
                    .append(shareFilePathforDedupUsers).append("&thumbnail_type=I")
                    .append("&version=").append(version).append("&device_id=").append(deviceServerId);
            return new String(buffer);
        }else {
            buffer.append(imageURL).append("?uid=").append(uid)
                    .append("&pwd=").append(pwd).append("&p=")
                    .append(path).append("&thumbnail_type=I")
                    .append("&version=").append(version);
            return new String(buffer);
        }
    }

    void showFBPostDialog(String filePath, String fileType, String fileName, String fileLink, String isSyncFile,String deviceServerId) {
        // Only a link is shared, and only when the share dialog can show link content; the other
        // arguments are not used.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(fileLink))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // True only with a current token that lists "publish_actions".
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    void showTwitterPostDialog(String link) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("twitterpostdialog");
        if (prev != null) {
            ft.detach(prev);
        }
        // The post dialog gets the link and calls tweet on this fragment.
        TwitterPostDialog fragment = new TwitterPostDialog(getActivity(), link, this);
        fragment.show(ft, "twitterpostdialog");
    }

    void removeTwitterPostDialog() {
        try {
            DialogFragment fragment = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("twitterpostdialog");
            if (fragment != null) {
                fragment.dismiss();
            }
        } catch (Exception ex) {

        }
    }

    void showFacebookFriendList(String filePath, String fileType, String fileName, String fileLink, String isSyncFile) {
        // The friend picker activity gets the path, type, name, link and sync flag as extras.
        Intent fbFriendActivity = new Intent(getActivity(), com.dordero.android.idriveonline.FbFriendShareActivity.class);
        Bundle b = new Bundle();
        b.putString("filepath", filePath);
        b.putString("filetype", fileType);
        b.putString("fileName", fileName);
        b.putString("fileLink", fileLink);
        b.putString("isSyncFile", isSyncFile);
        fbFriendActivity.putExtras(b);
        startActivity(fbFriendActivity);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }
	
	private boolean doesFileFragmentHaveListItems() {
		// False without an adapter, otherwise true when it has at least one row.
		if (myListAdapter == null) {
			return false;
		}
		if (myListAdapter.getItemCount() > 0)
			return true;
		else
			return false;
	}
		
	

	private boolean ispathhavethumb(String filepath) {
		// Asks Utility whether a thumbnail exists for the path as a file.
		return Utility.isThumbExist(context, filepath, "file");
	}

	void authenticateWithTwitter() {
		
		 
		SharedPreferences sharedPreferences =getActivity().getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
	
		// A stored "user_token" means the account is already linked, so sharing starts at once.
		if (sharedPreferences.contains ("user_token"))
		{
			launchShareTask("","");
			
		} 
		else {
			
			((TargetFragmentInterface)getActivity()).setFragmentToCall(this.getClass().getName());
			// The activity is told which fragment to call back, then dialog 13 shows while the
			// authentication task runs.
			showDialog(13);
			task = new TwitterAuthenticateTask(getActivity(), FileFragment_new.this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		
		}
	}
	@Override
	public void openTwitterWebview(String url) {
		//remove dialog and show webview with oauth token url
		removeDialog(13);
		Bundle bundle = new Bundle();
		//set url
		bundle.putString("url", url);
		
		showTwitterAuthenticatonDialog(bundle);
		
	}
void showTwitterAuthenticatonDialog(Bundle bundle) {
		
		DialogFragment dialogFragment = null;
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = null;
		prev = getFragmentManager()
				.findFragmentByTag("twitterauthdialog");
		if (prev != null) {
			ft.detach(prev);
		}
	
		// The web view dialog is added under "twitterauthdialog", the tag
		// removeTwitterAuthenticatonDialog looks up.
		TwitterWebviewFragment twitterWebviewFragment = new TwitterWebviewFragment(getActivity(), FileFragment_new.this, bundle.getString("url"));
		dialogFragment = twitterWebviewFragment;
		dialogFragment.show(ft, "twitterauthdialog");
	}
	
	void removeTwitterAuthenticatonDialog() {
		
		DialogFragment df = null;
		
		df =  (DialogFragment) this
				.getFragmentManager().findFragmentByTag("twitterauthdialog");
		if (null != df) {
			df.dismiss();
		}
	}
	@Override
	public void tweet(String tweet) {
		
		toTweet =tweet;
		// Example: "hi \nthere" becomes "hi there".
		toTweet =tweet.replace(" \n", " ");
		
		// Blank text does nothing and leaves the post dialog open; otherwise the dialog closes and
		// dialog 14 shows during the tweet.
		if(toTweet.trim().length()>0)
		{
		removeTwitterPostDialog();
		showDialog(14);
		tweetTask = new TweetTask(getActivity(), FileFragment_new.this);
		tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,toTweet);
		}

		
	}

	@Override
	public void onTweetTaskCompleted() {
		removeDialog(14);
		// "Authenticate" restarts sign-in, and "retweet" quotes toTweet in a long toast. Other
		// text is shown when online; offline, the no-internet message is shown instead.
		String status= tweetTask.getResult() ;
		if(null != status)
		{
			if(status.equalsIgnoreCase("SUCCESS"))
			{
				
				Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_TWEET));
			}
			
			else if(status.equalsIgnoreCase("Authenticate"))
			{
				//launch authenticate dialog
				authenticateWithTwitter();
			}
			else if(status.equalsIgnoreCase("retweet"))
			{
				Utility.showLongToast(getActivity().getApplicationContext(),context.getResources().getString(R.string.THE_TWEET) +toTweet+ context.getResources().getString(R.string.CAN_NOT_SENT));
			}else{
				if(Utility.isOnline(getActivity()))

					Utility.showToast( getActivity().getApplicationContext(),status);
				else 
					Utility.showToast( getActivity().getApplicationContext(),Utility.getNoInternetErrorMessage(context));

			}
		}
		
	}

	@Override
	public void onTwitterAuthenticationFinished(Integer counter) {
		
		//remove twitter dialog
		removeTwitterAuthenticatonDialog();
		// Only the value 10001 goes on to the delayed share; any other value just closes the
		// sign-in dialog.
		if(counter !=null)
		{
			if(counter == 10001)
			{
				//launch share task 
				shareCallBack();
			}
		}
	}

	

	@Override
	public void onShareSettingDilaogClosed(String sharecanview,
			String sharepassword) {
		
		Bundle bundle = new Bundle();
		bundle.putString("mimetype", "text/*");
		bundle.putString("mail", "yes");
		bundle.putString("share", "yes");
		bundle.putString("sharecanview", sharecanview);
		bundle.putString("sharepassword", sharepassword);
		showExportDialog(bundle);
	}

	
	public SelectionDescription describeSelection() {
		
		SelectionDescription selectionDescription = new SelectionDescription();
		// Only a single selection reports a type ("folder" or "file"); none or several give "".
		selectionDescription.isMultiple = (myListAdapter.checkBoxMap.size() > 1);
		String type = "";
		if(myListAdapter.checkBoxMap.size() == 1) { //single selection
			Set<String> keySet = myListAdapter.checkBoxMap.keySet();
			Iterator<String> iter = keySet.iterator();
			String path = null;
			while (iter.hasNext()) {
				path = iter.next();
			}
			
			HashMap<String, String> fileDetails = myListAdapter.checkBoxMap.get(path);
			String itemType = fileDetails.get("filetype");
			type = itemType;
		}
		
		selectionDescription.itemType = type;
		
		return selectionDescription;
	}

	//refresh the list view
		@Override
		public void updateListAdapter() {
			// Redraws rows without reloading the cursor.
			myListAdapter.notifyDataSetChanged();
		}
		//Restore folder / file starts..............
		public void restoreAllFilesAndFolder() {
			// Folders in the selection show dialog 19 before the restore; files alone restore at
			// once.
			if (myListAdapter.checkBoxMap.size() > 0) {
				if(resfolderCount>0){
					showDialog(19);
				}else {
					mulitpleRestore();
				}
				
			}  else 
				Utility.showToast(getActivity(),getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
				
		}
		
		
		public void mulitpleRestore(){
			
			// With no folders, every key goes to the file list; otherwise keys are split by
			// filetype. The device id comes from the first entry in iteration order, and dialog 18
			// shows while the task runs.
			Set<String> keySet = myListAdapter.checkBoxMap.keySet();
			
			ArrayList<String> filearlist= new ArrayList<String>();
			
			ArrayList<String> folderarlist= new ArrayList<String>();
			
			int flag=0;
			String deviceuniqueid="";
			for (String filepath : keySet) {
				HashMap<String,String> fileDetails = myListAdapter.checkBoxMap.get(filepath);
				
				if(resfolderCount == 0){
					filearlist.add(filepath);
				}else {
					String filetype = fileDetails.get("filetype");
				if(filetype.equalsIgnoreCase("folder")){
					folderarlist.add(filepath);
				}else{
					filearlist.add(filepath);
				}
				}
				if(flag ==0){
					 
					 deviceuniqueid = fileDetails.get("filedeviceuniqueid");
				flag =1;
				}
				
			}
			
			showDialog(18);
			downloadProcesstask = new DownloadProcessTask(
					getActivity(), FileFragment_new.this,filearlist,folderarlist,
					is_syncList,deviceuniqueid);
			// execute runs on the task's default executor, not the thread pool used elsewhere.
			downloadProcesstask.execute();
			
		}
		
		
		
		
		public void singleRestore(String filepath, String filetype,
				String deviceuniqueid){
			ArrayList<String> filearlist= new ArrayList<String>();
			ArrayList<String> folderarlist= new ArrayList<String>();
			// "0" marks a folder. Folders wait for dialog 21 with the path held in
			// strSingleFolderPath, while files start downloading without a dialog.
			if(filetype.equals("0")){
				strSingleFolderPath = filepath;
				folderarlist.add(filepath);
				showDialog_folderRestore(21,deviceuniqueid);
			}else{
				filearlist.add(filepath);
				
				downloadProcesstask = new DownloadProcessTask(
						getActivity(), FileFragment_new.this,filearlist,folderarlist,
						is_syncList,deviceuniqueid);
				downloadProcesstask.execute();
				
			}
		}
		
		public void singleRestoreShowDialog(String deviceuniqueid){
			ArrayList<String> filearlist= new ArrayList<String>();
			ArrayList<String> folderarlist= new ArrayList<String>();
			// Uses the folder stored by singleRestore and clears it after the task starts.
			folderarlist.add(strSingleFolderPath);
			showDialog(18);
			downloadProcesstask = new DownloadProcessTask(
					getActivity(), FileFragment_new.this,filearlist,folderarlist,
					is_syncList,deviceuniqueid);
			downloadProcesstask.execute();
			
			strSingleFolderPath="";
		}
		
		public void singleRestoreShowDialog(String strSelectedFilePath,String deviceuniqueid){
			ArrayList<String> filearlist= new ArrayList<String>();
			ArrayList<String> folderarlist= new ArrayList<String>();
			folderarlist.add(strSelectedFilePath);
			showDialog(18);
			downloadProcesstask = new DownloadProcessTask(
					getActivity(), FileFragment_new.this,filearlist,folderarlist,
					is_syncList,deviceuniqueid);
			downloadProcesstask.execute();
		}
		
		public void restoreCancelDialog(){
			// The static cancel flag is set before the running task is cancelled; on
			// FileListActivity the download list is also emptied.
			DownloadProcessTask.isCancelled = true;
			if(null != downloadProcesstask && downloadProcesstask.getStatus() != AsyncTask.Status.FINISHED)    {
				downloadProcesstask.cancel(true);
			}
			if(this.act instanceof FileListActivity) {
				((FileListActivity)act).removeAllFileFromDownloadList();
			}
			
		}
		
		
		@Override
		public void onDownloadProcessCompleted(String result) {
		
			
			try {
				// Dialog 18 is dismissed whatever the result, and only "SUCCESS" reloads the list.
				removeDialog(18);
				
				if(null != result) {
					if (result.equalsIgnoreCase("SUCCESS"))
						refreshLoader("", 0);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		//Restore folder / file ends..............
		
		
		//Upgrade page webservice call
		
		public void getUpgradeURL() {
			// Dialog 16 shows while the token task fetches an "upgrade" token.
			showDialog(16);
			getTokenTask = new GetTokenTask(
					(getActivity().getApplicationContext()),
					FileFragment_new.this);
			getTokenTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
					
		}
		

		@Override
		public void onGetTokenTaskCompleted(String result) {
			removeDialog(16);
			// The result is "status:text" and is split on ":". Example: "SUCCESS:abc" opens the
			// page with token "abc". Any other status shows the text part, and a result without
			// ":" only closes the dialog.
			if (result.indexOf(":") != -1) {
				String results[] = result.split(":");
				String token = results[1];
				if (results[0].equalsIgnoreCase("SUCCESS")) {
					gotoUpgradePage(token);
				} else
				{
					if(	token.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
					{
						Utility.showLongToast( getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
						
					}
					else if(	token.equalsIgnoreCase(this.getResources().getString(R.string.server_error_connection_msg)))
					{
						Utility.showToast( getActivity().getApplicationContext(),getResources().getString(R.string.server_error_connection_msg));
					}

					else

						Utility.showToast( getActivity().getApplicationContext(),token);
				}

						
			}
			
			
		}
		
		public void gotoUpgradePage(String token) {

			// The token is appended to the page address and opened in the browser.
			String upgradeurl = "https://www.vendor.example/vendor/desktop/Auto?token="+token;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse(upgradeurl));
			startActivity(browserIntent);
		}
		
	

		//end upgrade page

		//refresh
		@Override
		public void onRefresh() {
			// Refreshes the table, clears the rows and restarts loader id 1, the same id
			// onCreateView uses when a refresh flag is set.
			Utility.refreshFileTable(strSelectedDrivePath,
					getActivity().getApplicationContext(), false);
			
			myListAdapter.swapCursor(null);
			textMiddle.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.MESG_LOADING);
			titleProgressBar.setVisibility(View.VISIBLE);

			swipeView.setRefreshing(true);
			refreshLoader("", 1);
			getActivity().invalidateOptionsMenu();
			
		}
		
		public void updateRestoreBar() {

			// With downloads still queued the bar stays. Otherwise an unfinished process task is
			// cancelled and the bar hidden.
			if(Utility.getAllFilesForDownload_count(act,"0") > 0) {
				restoring_bottom_layout.setVisibility(View.VISIBLE);
			} else {
				if(null != downloadProcesstask && downloadProcesstask.getStatus() != AsyncTask.Status.FINISHED)    {
					downloadProcesstask.cancel(true);
				}
				
				restoring_bottom_layout.setVisibility(View.GONE);
				
				
			}

		}
		
		/**
		* on long click to show menu, For choosing multiple files
		*/
		private void callOnLongItemClick(String filename,
				String filetype,
				String filesize,
				String filethumb,
				String fileversion,
				String filedeviceuniqueid,
				CheckBox cb,String ostype) {
			
			// A long press does nothing during a copy or move paste, or while an action mode is
			// already open.
			if(this.pasteFrom.equalsIgnoreCase("copy") || this.pasteFrom.equalsIgnoreCase("move"))
				return;

			if(null != oActionMode) 
				return;
			
			// At the root of a deduplicated account, a long press opens a device menu instead of
			// selecting. For Android devices this phone gets dialog 38 and others 35; any other OS
			// gets 36.
			if((Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) && (this.isRootPath()) ) {
				if(ostype.equalsIgnoreCase("android")) {
								
                	SharedPreferences pref = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
					String current_device = pref.getString("current_device", "");
                	if(current_device.equalsIgnoreCase(filename)) {
                		showNickNameMenuDialog(38,filename,filedeviceuniqueid,ostype);
                	} else {
	                	showNickNameMenuDialog(35,filename,filedeviceuniqueid,ostype);
	                }
                } else {
                	showNickNameMenuDialog(36,filename,filedeviceuniqueid,ostype);
                }
				
			} else {
				
                // The item's full path is the key used in checkBoxMap.
                String strFullSelectedFilePath = strSelectedDrivePath.endsWith("/") ? strSelectedDrivePath+filename : strSelectedDrivePath+"/"+filename;
				
				ArrayList<FileInfo> phoneImagesNames = ArrayListContainer
						.getGalleryFilesWithThumb();
				
				
				// filesize here is the last-modified date passed by the long-press caller, so this
				// id matches the gallery list's ids.
				String str = MD5.md5(strSelectedDrivePath + filename + filesize);
				FileInfo temp = new FileInfo(filename, strSelectedDrivePath,
						str, "0", filedeviceuniqueid);
				itemPostion = phoneImagesNames.indexOf(temp);
				isBackPressed = false;

				isphonefolder_selected = false;
				HashMap<String, String> fileDetails = new HashMap<String, String>();
				// The item is a device's own phone folder, or a category inside one.
				// isDefaultFolderSelected marks the category case, and flags not set in this pass
				// keep earlier values.
				try{
					fileDb = new FileInfoDB( getActivity().getApplicationContext());
					if(fileDb.isPhoneFolder(strFullSelectedFilePath) )
					{
						if(fileDb.isMyPhoneFolder(strFullSelectedFilePath))
							ismyphonefolder_selected =true;
						else
							ismyphonefolder_selected =false;
						isDefaultFolderSelected =false;
						isphonefolder_selected = true;

					}
					
					else if(fileDb.isPhoneFolder(strSelectedDrivePath)&&(strFullSelectedFilePath.endsWith("Contacts")||strFullSelectedFilePath.endsWith("Photos")
							||strFullSelectedFilePath.endsWith("Videos")||strFullSelectedFilePath.endsWith("Calendar")||strFullSelectedFilePath.endsWith("Call Logs")
							||strFullSelectedFilePath.endsWith("Other Files")||strFullSelectedFilePath.endsWith("SMS") ||strFullSelectedFilePath.endsWith("Apps")
							||strFullSelectedFilePath.endsWith("Music")))
							{
								
								
								ismyphonefolder_selected = true;
								isDefaultFolderSelected=true;
								isphonefolder_selected = true;
								
							}
				}
				catch(Exception e){

				}

				// Edit mode clears the selection, so it starts before this item is put in.
				if (!(isphonefolder_selected && ismyphonefolder_selected && !isDefaultFolderSelected)) getEditMode(false);
				if (filetype.equals("0")) {
					fileDetails.put("filetype", "folder");
					fileDetails.put("filethumb", filethumb);
					fileDetails.put("filename", filename);
					fileDetails.put("fileversion", fileversion);
					fileDetails.put("filedeviceuniqueid", filedeviceuniqueid);
					
					// The folder entry records its phone-folder flag with the map and counts
					// toward resfolderCount, which drives restore.
					myListAdapter.checkBoxMap.put(strFullSelectedFilePath,
							fileDetails,isphonefolder_selected);
					resfolderCount++;
					offline_menu_item.put(filename, "false");
					if(is_only_files_selected){
						is_only_files_selected = false;
					}
					
				} else {

					fileDetails.put("filetype", "file");
					fileDetails.put("filethumb", filethumb);
					fileDetails.put("filename", filename);
					fileDetails.put("fileversion", fileversion);
					fileDetails.put("filedeviceuniqueid", filedeviceuniqueid);
					
					myListAdapter.checkBoxMap.put(strFullSelectedFilePath,
							fileDetails,isphonefolder_selected);
					offline_menu_item.put(filename, "true");
					
			
				}
				
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				String configType = sharedPreferences.getString("configtype", "");
				String advertisingId = sharedPreferences.getString("advertising_id", "");

				AppLogger.log(getActivity().getApplicationContext(), " from file fragment id = "+advertisingId);

				// This device's own folder, not a category, opens menu dialog 43 without starting
				// selection. Other items are ticked and the action mode refreshed.
				if(isphonefolder_selected && ismyphonefolder_selected && !isDefaultFolderSelected){
					showShareAndResetIDMenuDialogForEVS(43,filename,ostype,configType,advertisingId);
				} else {
                	cb.setChecked(true);
					if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
						but_select_all.setText(R.string.restore_deselect_all);
					}
                	oActionMode.invalidate();
                }
			}
			
			
			return;
		}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Separate preference file for permission state; this handler writes nothing to it.
        SharedPreferences permissionStatus = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = permissionStatus.edit();

        // The shared dialog gets its layout reset on every result, even when it is not shown.
        // dialogForOpenSettings must be set before this callback
        // runs.
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        // The layout is set first, so findViewById finds this text view.
        TextView info = (TextView) dialogForOpenSettings.findViewById(R.id.textView);

        ArrayList<String> deniedPermissionList = new ArrayList<>();
        ArrayList<String> tobeRequestedPermissions = new ArrayList<>();
        for (int i = 0; i < requestPermissions_selecAll.length; i++) {
            deniedPermissionList.add(requestPermissions_selecAll[i]);
        }
        for (int i = 0; i < permissions.length; i++) {
            tobeRequestedPermissions.add(permissions[i]);
        }

        ArrayList<String> permissionTobeRequested = new ArrayList<>();
        // deniedPermissionList ends up as the Select All list minus this request's permissions,
        // plus every permission this result granted.
        deniedPermissionList.removeAll(tobeRequestedPermissions);
        for (int i = 0; i < permissions.length; i++) {
            if (!(grantResults[i] == PackageManager.PERMISSION_DENIED)) {
                deniedPermissionList.add(permissions[i]);
            }
        }

        // Select All permissions that are neither listed above nor still showable by the system go
        // into the settings dialog.
        ArrayList<String> allPermissionDenyList = new ArrayList<>();
        for (int j = 0; j < requestPermissions_selecAll.length; j++) {
            showRationale = shouldShowRequestPermissionRationale(requestPermissions_selecAll[j]);

            if (!showRationale && !deniedPermissionList.contains(requestPermissions_selecAll[j])) {
                allPermissionDenyList.add(requestPermissions_selecAll[j]);
            }


        }

        // Blocked permissions are grouped by name for the message. Example: ["Storage", "SMS"]
        // prints as "[Storage, SMS]", and dropping the brackets gives "Storage, SMS".
        if (allPermissionDenyList.size() > 0) {
            ArrayList<String> perGroupToBeShownList = new ArrayList<>();
            for (int k = 0; k < allPermissionDenyList.size(); k++) {

                if (allPermissionDenyList.get(k).equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        allPermissionDenyList.get(k).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    if (!perGroupToBeShownList.contains("Storage")) {
                        perGroupToBeShownList.add("Storage");
                    }

                } else if (allPermissionDenyList.get(k).equals(Manifest.permission.READ_CONTACTS) ||
                        allPermissionDenyList.get(k).equals(Manifest.permission.WRITE_CONTACTS)) {

                    if (!perGroupToBeShownList.contains("Contacts")) {
                        perGroupToBeShownList.add("Contacts");
                    }

                } else if (allPermissionDenyList.get(k).equals(Manifest.permission.READ_CALENDAR) ||
                        allPermissionDenyList.get(k).equals(Manifest.permission.WRITE_CALENDAR)) {

                    if (!perGroupToBeShownList.contains("Calendar")) {
                        perGroupToBeShownList.add("Calendar");
                    }

                } else if (allPermissionDenyList.get(k).equals(Manifest.permission.READ_CALL_LOG) ||
                        allPermissionDenyList.get(k).equals(Manifest.permission.WRITE_CALL_LOG)) {
                    if (!perGroupToBeShownList.contains("Phone")) {
                        perGroupToBeShownList.add("Phone");
                    }
                } else if (allPermissionDenyList.get(k).equals(Manifest.permission.READ_SMS)) {

                    if (!perGroupToBeShownList.contains("SMS")) {
                        perGroupToBeShownList.add("SMS");
                    }
                }
            }

            String name = perGroupToBeShownList.toString();
            String rep = name.replace("[", "");
            String yourStringWithoutLeadingAndTrailingBrackets = rep.replace("]", "");

            info.setText(getResources().getString(R.string.permission_deny_rationale) + " " + yourStringWithoutLeadingAndTrailingBrackets);
            Button btnOk = (Button) dialogForOpenSettings.findViewById(R.id.button);
            btnOk.setText(R.string.open_settings);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogForOpenSettings.dismiss();
                    Utility.startInstalledAppDetailsActivity(act);
                }
            });

            dialogForOpenSettings.show();

        }

        // For Select All, each granted permission becomes category keys: storage gives 1, 2, 7, 8,
        // 9; contacts 0; calendar 4; call log 6; SMS 5. Example: only calendar granted selects
        // just Calendar among device folders, while other rows are all selected.
        if (selectall_clicked) {
            Cursor cursor = myListAdapter.getCursor();
            HashMap<Integer, String> hasmapofsystemcatogory = new HashMap<>();
            for (int i = 0; i < deniedPermissionList.size(); i++) {
                if (deniedPermissionList.get(i).equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        deniedPermissionList.get(i).equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    hasmapofsystemcatogory.put(1, "");
                    hasmapofsystemcatogory.put(2, "");
                    hasmapofsystemcatogory.put(7, "");
                    hasmapofsystemcatogory.put(8, "");
                    hasmapofsystemcatogory.put(9, "");
                } else if (deniedPermissionList.get(i).equals(Manifest.permission.READ_CONTACTS) ||
                        deniedPermissionList.get(i).equals(Manifest.permission.WRITE_CONTACTS)) {

                    hasmapofsystemcatogory.put(0, "");
                } else if (deniedPermissionList.get(i).equals(Manifest.permission.READ_CALENDAR) ||
                        deniedPermissionList.get(i).equals(Manifest.permission.WRITE_CALENDAR)) {
                    hasmapofsystemcatogory.put(4, "");
                } else if (deniedPermissionList.get(i).equals(Manifest.permission.READ_CALL_LOG) ||
                        deniedPermissionList.get(i).equals(Manifest.permission.WRITE_CALL_LOG)) {
                    hasmapofsystemcatogory.put(6, "");
                } else if (deniedPermissionList.get(i).equals(Manifest.permission.READ_SMS)) {
                    hasmapofsystemcatogory.put(5, "");
                }
            }

            selectall_clicked = false;
            callSelectAll(cursor, hasmapofsystemcatogory);


        } else if (list_item_click) {
            // Any denial drops the pending tap; otherwise it is replayed with the saved fields.
            if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                list_item_click = false;
                return;
            }
            list_item_click = false;
            callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox);
        } else if (list_item_long_click) {
            // The same rule for a pending long press.
            if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                list_item_long_click = false;
                return;
            }
            list_item_long_click = false;
            callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion, fileDeviceIdbyServ, checkBox,deviceType);
        } else if (((FileListActivity) act).restore_icon_click) {
            if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                ((FileListActivity) act).restore_icon_click = false;
                return;
            }
            ((FileListActivity) act).restore_icon_click = false;
            ((FileListActivity) act).callRestoreIconClick();
        } else if (restore_button_click) {
            // The restore button's pending restore resumes only if nothing was denied.
            if (grantResults.length > 0 && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
                restore_button_click = false;
                return;
            }
            restore_button_click = false;
            restoreAllFilesAndFolder();
        }
    }

    private void callItemListClicking(String filename, String filetype, String lmd, String fileThumb, String fileVersion, String fileDeviceIdbyServ, CheckBox box) {

        try {
            // Example: folder "/A" and name "b" give "/A/b"; at "/" they give "/b".
            String strFullPath = "";
            if (strSelectedDrivePath.endsWith("/"))
                strFullPath = strSelectedDrivePath + filename;
            else
                strFullPath = strSelectedDrivePath + "/" + filename;

            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            String isDedup = sharedPreferences.getString("dedup", "no");
            boolean isBackup = sharedPreferences.getBoolean("isbackup", false);
            isBackPressed = false;
            // Outside edit mode, a tap opens a folder or shows a file; inside it, the tap toggles
            // selection.
            if (myListAdapter.getMode() == Constants.NON_EDIT_MODE) {
                // Paths containing this device's id mark the current device: by the current_device
                // name for deduplicated accounts, by model otherwise.
                if (strFullPath.contains(strDeviceID)) {
                    if (isDedup.equalsIgnoreCase("yes")) {
                        String current_DeviceName = sharedPreferences.getString("current_device", "");
                        if (filename.equalsIgnoreCase(current_DeviceName))
                            isFromCurrentDevice = true;
                    } else if (filename.contains(strDeviceName)) {
                        isFromCurrentDevice = true;
                    }

                }else {
                    isFromCurrentDevice = false;
                }

                if (filetype.equals("0"))
                    fromBack = false;

                // Every folder path opens through goToFilesScreen when online and toasts
                // otherwise. Only this phone's folders in a two-pane layout also reset the detail
                // pane.
                if (filetype.equals("0")) {
                    if (!isBackup) {
                        fileDb = new FileInfoDB(getActivity().getApplicationContext());
                        if (fileDb.isMyPhoneFolder(strFullPath)) {
                            if (getActivity().
                                    getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
                                BrandingFragment detailsTwoFragment = new BrandingFragment();
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.id_detailfragment, detailsTwoFragment);
                                fragmentTransaction.commit();
                            }

                            if (Utility.isOnline(getActivity().getApplicationContext()))
                                goToFilesScreen(filename, strFullPath);
                            else {
                                Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (Utility.isOnline(getActivity().getApplicationContext()))
                                goToFilesScreen(filename, strFullPath);
                            else {
                                Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // we are in Backed Up Files View
                        if (Utility.isOnline(getActivity().getApplicationContext()))
                            goToFilesScreen(filename, strFullPath);
                        else {
                            Toast.makeText(getActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    String fileExtnFromFileName = "";

                    fileExtnFromFileName = filename.substring(filename.lastIndexOf(".") + 1);

                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    myMime.getMimeTypeFromExtension(fileExtnFromFileName);

                    // The file's index is found in the gallery list by the same MD5 as
                    // getThumbDetails; a file without a thumbnail gives -1.
                    ArrayList<FileInfo> alist = ArrayListContainer.getGalleryFilesWithThumb();
                    String cfileID = MD5.md5(strSelectedDrivePath + filename + lmd);
                    FileInfo fileInfo = new FileInfo(filename, strSelectedDrivePath, cfileID,
                            "0", fileDeviceIdbyServ);

                    mListener.onItemSelected(alist.indexOf(fileInfo), filename, strFullPath, lmd, strSelectedDrivePath);

                }
            } else {
                // Edit Mode

                isphonefolder_selected = false;
                // Edit mode keeps the bottom bar visible while items are toggled.
                restore_bottom_layout.setVisibility(View.VISIBLE);
                // An unselected item is added with its phone-folder flags, and a folder also
                // counts toward resfolderCount. The button reads Deselect All once every row is
                // selected.
                if (!myListAdapter.checkBoxMap.containsKey(strFullPath)) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    try {
                        fileDb = new FileInfoDB(getActivity().getApplicationContext());
                        if (fileDb.isPhoneFolder(strFullPath)) {
                            if (fileDb.isMyPhoneFolder(strFullPath)) {
                                ismyphonefolder_selected = true;
                            }
                            isphonefolder_selected = true;
                        } else if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
                            if (strFullPath.endsWith("Contacts") || strFullPath.endsWith("Photos") || strFullPath.endsWith("Videos") || strFullPath.endsWith("Calendar")
                                    || strFullPath.endsWith("Call Logs") || strFullPath.endsWith("Other Files") || strFullPath.endsWith("SMS") ||
                                    strFullPath.endsWith("Apps") || strFullPath.endsWith("Music")) {
                                ismyphonefolder_selected = true;
                                isphonefolder_selected = true;
                            }
                        }
                    } catch (Exception e) {
                        // phone folder lookup failures are ignored
                    }
                    if (filetype.equals("0")) {
                        hm.put("filetype", "folder");
                        hm.put("filethumb", fileThumb);
                        hm.put("filename", filename);
                        hm.put("fileversion", fileVersion);
                        hm.put("filedeviceuniqueid", fileDeviceIdbyServ);
                        myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);

                        resfolderCount++;
                        offline_menu_item.put(filename, "false");
                        if (is_only_files_selected) {
                            is_only_files_selected = false;
                        }
                    } else {
                        hm.put("filetype", "file");
                        hm.put("filethumb", fileThumb);
                        hm.put("filename", filename);
                        hm.put("fileversion", fileVersion);
                        hm.put("filedeviceuniqueid", fileDeviceIdbyServ);
                        myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                        offline_menu_item.put(filename, "true");
                    }

                    box.setChecked(true);
                    if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
                        but_select_all.setText(R.string.restore_deselect_all);
                    }
                } else {

                    // Deselecting clears this phone's folder flag, removes the entry with its
                    // flag, and decreases the folder count by one unless it is already 0.
                    try {
                        fileDb = new FileInfoDB(getActivity().getApplicationContext());
                        if (fileDb.isPhoneFolder(strFullPath)) {
                            if (fileDb.isMyPhoneFolder(strFullPath)) {
                                ismyphonefolder_selected = false;
                            }
                            isphonefolder_selected = true;
                        } else if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
                            if (strFullPath.endsWith("Contacts") || strFullPath.endsWith("Photos") || strFullPath.endsWith("Videos") || strFullPath.endsWith("Calendar")
                                    || strFullPath.endsWith("Call Logs") || strFullPath.endsWith("Other Files") || strFullPath.endsWith("SMS") ||
                                    strFullPath.endsWith("Apps") || strFullPath.endsWith("Music")) {
                                ismyphonefolder_selected = true;
                                isphonefolder_selected = true;
                            }
                        }
                    } catch (Exception e) {
                        // phone folder lookup failures are ignored
                    }
                    box.setChecked(false);
                    myListAdapter.checkBoxMap.remove(strFullPath, isphonefolder_selected);
                    but_select_all.setText(R.string.restore_select_all);
                    if (resfolderCount != 0) {
                        resfolderCount = resfolderCount - 1;
                    }
                    offline_menu_item.remove(filename);
                    // The offline menu returns only when no folder remains selected.
                    if (offline_menu_item.containsValue("false")) {
                        is_only_files_selected = false;
                    } else {
                        is_only_files_selected = true;
                    }
                }
                // Requires an open action mode, which edit mode always has.
                oActionMode.invalidate();
            }

        } catch (IndexOutOfBoundsException ioobe) {
            AppLogger.log(context, "In myClickListener::Exception occured");
        }
    }

    public void callSelectAll(Cursor cursor, HashMap<Integer, String> hasmaprequestpermission_sel) {
        try {
            // Walks every row, stopping if the adapter has left edit mode. Files and ordinary
            // folders are always added; device category folders only when their key is in the map.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        if (myListAdapter.getMode() == Constants.NON_EDIT_MODE) {
                            break;
                        }

                        String filename = cursor.getString(cursor.getColumnIndex("filename"));
                        String filetype = cursor.getString(cursor.getColumnIndex("filetype"));
                        String lmd = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                        String fileThumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                        String fileVersion = cursor.getString(cursor.getColumnIndex("version"));
                        String fileDeviceIdbyServ = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
                        String strFullPath = null;
                        if (strSelectedDrivePath.endsWith("/")) {
                            strFullPath = strSelectedDrivePath + filename;
                        } else {
                            strFullPath = strSelectedDrivePath + "/" + filename;
                        }
                        isphonefolder_selected = false;
                        // Only the first checkbox found is ticked directly; the other rows redraw
                        // from checkBoxMap.
                        CheckBox checkBox = (CheckBox) listView.findViewById(R.id.id_checkBox);
                        HashMap<String, String> hm = new HashMap<String, String>();
                        try {
                            fileDb = new FileInfoDB(getActivity().getApplicationContext());
                            if (fileDb.isPhoneFolder(strFullPath)) {
                                if (fileDb.isMyPhoneFolder(strFullPath)) {
                                    ismyphonefolder_selected = true;
                                }
                                isphonefolder_selected = true;
                            } else if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
                                if (strFullPath.endsWith("Contacts") || strFullPath.endsWith("Photos") || strFullPath.endsWith("Videos") || strFullPath.endsWith("Calendar")
                                        || strFullPath.endsWith("Call Logs") || strFullPath.endsWith("Other Files") || strFullPath.endsWith("SMS") ||
                                        strFullPath.endsWith("Apps") || strFullPath.endsWith("Music")) {
                                    ismyphonefolder_selected = true;
                                    isphonefolder_selected = true;
                                }
                            }
                        } catch (Exception exp) {
                            exp.getStackTrace();
                        }

                        if (filetype.equals("0")) {
                            hm.put("filetype", "folder");
                            hm.put("filethumb", fileThumb);
                            hm.put("filename", filename);
                            hm.put("fileversion", fileVersion);
                            hm.put("filedeviceuniqueid", fileDeviceIdbyServ);
                            // Device category folders are added only when their category key is
                            // present, otherwise skipped; resfolderCount still counts every folder
                            // row.
                            if (isphonefolder_selected) {
                                if (filename.equals("Contacts") && hasmaprequestpermission_sel.containsKey(0)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Photos") && hasmaprequestpermission_sel.containsKey(1)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Videos") && hasmaprequestpermission_sel.containsKey(2)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Calendar") && hasmaprequestpermission_sel.containsKey(4)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Call Logs") && hasmaprequestpermission_sel.containsKey(6)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Other Files") && hasmaprequestpermission_sel.containsKey(9)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("SMS") && hasmaprequestpermission_sel.containsKey(5)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Apps") && hasmaprequestpermission_sel.containsKey(8)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                } else if (filename.equals("Music") && hasmaprequestpermission_sel.containsKey(7)) {
                                    myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                                }

                            } else {
                                myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                            }
                            resfolderCount++;
                            if (is_only_files_selected) {
                                is_only_files_selected = false;
                            }
                        } else {
                            hm.put("filetype", "file");
                            hm.put("filethumb", fileThumb);
                            hm.put("filename", filename);
                            hm.put("fileversion", fileVersion);
                            hm.put("filedeviceuniqueid", fileDeviceIdbyServ);
                            myListAdapter.checkBoxMap.put(strFullPath, hm, isphonefolder_selected);
                        }
                        if (checkBox != null && myListAdapter.getMode() == Constants.EDIT_MODE)
                            checkBox.setChecked(true);

                    } while (cursor.moveToNext());
                }
            }
            // Refreshes the action mode title and menu; the button label follows whether every row
            // is now selected.
            if (oActionMode != null) {
                oActionMode.invalidate();
            }
            if (myListAdapter.getItemCount() == myListAdapter.checkBoxMap.size()) {
                but_select_all.setText(R.string.restore_deselect_all);
            } else {
                but_select_all.setText(R.string.restore_select_all);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Restores after checking runtime permissions. When bval is true it needs the contacts,
     * calendar, SMS, call log and storage permissions; otherwise it needs read and write storage. If
     * nothing is missing, the restore runs at once. Otherwise the restore does not start here.
     */
    private void callRestoreAllFilesFolders(boolean bval, String strItemType)// if
    // true
    // android
    // else
    // files
    {
        // Set first, so a permission result resumes the restore; it stays set when the restore
        // runs at once.
        restore_button_click = true;
        // true asks for the contacts, calendar, SMS, call log and storage permissions; false asks
        // for storage read and write only. Each permission is added once.
        if (bval) {
            List<String> permissionsNeeded = new ArrayList<String>();

            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.WRITE_CONTACTS)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.WRITE_CONTACTS)) {
                    permissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.WRITE_CALENDAR)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.WRITE_CALENDAR)) {
                    permissionsNeeded.add(Manifest.permission.WRITE_CALENDAR);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_SMS)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.READ_SMS)) {
                    permissionsNeeded.add(Manifest.permission.READ_SMS);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.WRITE_CALL_LOG)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.WRITE_CALL_LOG)) {
                    permissionsNeeded
                            .add(Manifest.permission.WRITE_CALL_LOG);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionsNeeded
                            .add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.READ_CONTACTS)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.READ_CONTACTS)) {
                    permissionsNeeded.add(Manifest.permission.READ_CONTACTS);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.READ_CALENDAR)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.READ_CALENDAR)) {
                    permissionsNeeded.add(Manifest.permission.READ_CALENDAR);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act, Manifest.permission.READ_CALL_LOG)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.READ_CALL_LOG)) {
                    permissionsNeeded.add(Manifest.permission.READ_CALL_LOG);
                }
            }
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    permissionsNeeded
                            .add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }

            // A missing permission means the restore waits for the result handler; with all
            // granted it runs at once.
            if (permissionsNeeded.size() > 0) {

                String[] stringArray = new String[permissionsNeeded.size()];
                for (int idx = 0; idx < permissionsNeeded.size(); idx++) {
                    stringArray[idx] = permissionsNeeded.get(idx);
                }
                if (PermissionUtils.shouldShowRequestPermissionRationale(act,
                        stringArray)) {
                    ActivityCompat.requestPermissions(act, stringArray,
                            fileFragment);
                } else {
                    ActivityCompat.requestPermissions(act, stringArray,
                            fileFragment);
                }

            } else {
                restoreAllFilesAndFolder();
            }

        } else {
            List<String> permissionsNeeded = new ArrayList<String>();

            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (!permissionsNeeded
                        .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionsNeeded
                            .add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            // The download worker starts only with both storage permissions, so read is asked too.
            if (!PermissionUtils.hasSelfPermissions(act,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissionsNeeded.size() > 0) {
                String[] stringArray = new String[permissionsNeeded.size()];
                for (int idx = 0; idx < permissionsNeeded.size(); idx++) {
                    stringArray[idx] = permissionsNeeded.get(idx);
                }

                if (PermissionUtils.shouldShowRequestPermissionRationale(act,
                        stringArray)) {
                    ActivityCompat.requestPermissions(act, stringArray,
                            fileFragment);
                } else {
                    ActivityCompat.requestPermissions(act, stringArray,
                            fileFragment);
                }
            } else {
                restoreAllFilesAndFolder();
            }
        }
    }

    public void doUnbindSelectiveUploadService() {
        // Only clears the flag; no service is unbound here.
        if (mIsBound) {
            mIsBound = false;
        }
    }

    public boolean isRootPath() {
        // True for "" and for "/"; the single | evaluates both comparisons.
        return (strSelectedDrivePath.equals("") | strSelectedDrivePath
                .equals("/"));
    }

    public void resetDeviceID(String strNickname) {
        // strNickname is not used. Dialog 42 shows first and the reset task is chosen by account
        // kind.
        SharedPreferences mSettings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        String isDedupAccountAlreadyAdded = mSettings.getString("dedup", "no");
        showDeviceIDResetDialog(42, "");

        // Deduplicated accounts send the server device id, this device's id and its nickname;
        // others send the model and the stored identifier.
        if (isDedupAccountAlreadyAdded.equalsIgnoreCase("yes")) {
            String strDeviceIdByServer = mSettings.getString("device_id_byserver", "");
            String nickNameCurrentDevice = mSettings.getString("nick_name_of_current_device", "");
            String strCurrentDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
            UpdateUniqueIdWithAdIdForDedupAccountsTask mUpdateUniqueIDTask = new UpdateUniqueIdWithAdIdForDedupAccountsTask(getActivity().getApplicationContext(), strDeviceIdByServer, strCurrentDeviceID, this, nickNameCurrentDevice,true);
            mUpdateUniqueIDTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        } else {
            String strPassword = mSettings.getString("evsidentifier", "");
            UpdateDeviceNameWithAdIdForEVSAccountsTask mUpdatedeviceNameTask = new UpdateDeviceNameWithAdIdForEVSAccountsTask(getActivity().getApplicationContext(), this, Build.MODEL, strPassword, "",true);
            mUpdatedeviceNameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        }

    }

    @Override
    public void updatedUniqueID(String strvalue, String cuid, String nickname) {
        // Dialog 42 is dismissed first. Success clears the local data and shows the reset toast,
        // while every error only shows a message and deletes nothing.
        removeDialog(42);
        if (strvalue.equalsIgnoreCase("SUCCESS")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.reset_account));
        } else if (strvalue.equalsIgnoreCase("ERROR")) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (strvalue.toLowerCase().contains(
                "invalid username or password")
                || strvalue.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (strvalue.contains("INVALID SERVER ADDRESS")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        } else if (strvalue.contains("ACCOUNT NOT YET CONFIGURED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (strvalue.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (strvalue.contains("ACCOUNT IS BLOCKED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
        } else if (strvalue.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (strvalue.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (strvalue.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (strvalue.equalsIgnoreCase("INVALID DEVICE ID")) {
            Utility.showToast(getActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), strvalue, Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void updatedDeviceNameWithAdID(String strvalue) {
        // Same handling as updatedUniqueID, for the reset path of non-deduplicated accounts.
        removeDialog(42);
        if (strvalue.equalsIgnoreCase("SUCCESS")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.reset_account));
        } else if (strvalue.equalsIgnoreCase("ERROR")) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (strvalue.toLowerCase().contains(
                "invalid username or password")
                || strvalue.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (strvalue.contains("INVALID SERVER ADDRESS")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        } else if (strvalue.contains("ACCOUNT NOT YET CONFIGURED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (strvalue.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (strvalue.contains("ACCOUNT IS BLOCKED")) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
        } else if (strvalue.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (strvalue.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (strvalue.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (strvalue.equalsIgnoreCase("INVALID DEVICE ID")) {
            Utility.showToast(getActivity().getApplication(), getResources().getString(R.string.other_device_folder_deleted));
        } else {
            Toast.makeText(getActivity().getApplicationContext(), strvalue, Toast.LENGTH_SHORT).show();
        }

    }

    public void OnImageselected(Integer pos, String path) {

    }

    public void OnImageselected1(Integer p, String nm, String id, String ct,
                                 String type) {
    }

    void doBindSelectiveUploadService() {

    }

    public String getQuery(String table) {
        // The table argument is not used. The left join keeps rows without a download entry, whose
        // download status is then null; where and order go to the loader separately.
        String strQuery = "SELECT fileinfo._id,downloadinfo.downloadfilestatus,"
                + "fileinfo.filename,fileinfo.contentlength,"
                + "fileinfo.lastmodifieddate,fileinfo.savedate,"
                + "fileinfo.filetype,fileinfo.hasthumbnail,"
                + "fileinfo.version,fileinfo.referencefolder,"
                + "fileinfo.devicetype,fileinfo.version,"
                + "fileinfo.isdevice,fileinfo.isshortcut,"
                + "fileinfo.uploadstatus,fileinfo.filesrcpath,"
                + "fileinfo.device_id_byserver"
                + " FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename";
        return strQuery;
    }

    @Override
    public void onDownloadProcessStarted() {
    }

    private String getDefaultSort() {
        // Orders rows with this device first, then device folders, then by filetype, then uploads
        // ranked started (2) before new (1) before others (0), then by name ignoring case.
        String strOrderBy = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 "
                + "when fileinfo.uploadstatus='new' then 1 "
                + "else 0 end DESC"
                + ","
                + "fileinfo.filename"
                + " COLLATE NOCASE";
        return strOrderBy;
    }

    private String getLmdSort() {
        // The same leading keys as the name sort, then newest modified first.
        String strOrderBy = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 "
                + "when fileinfo.uploadstatus='new' then 1 "
                + "else 0 end DESC"
                + ","
                + "fileinfo.lastmodifieddate"
                + " DESC";
        return strOrderBy;
    }

    private String getSaveDateSort() {
        // Orders by save date after the device and type keys, with no upload ranking.
        String strOrderBy = "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,"
                + "fileinfo.savedate"
                + " DESC";
        return strOrderBy;

    }

    /**
     * Turns pull-to-refresh on only at the top of the list.
     */
    class ScrollListenerForRecyclerView extends RecyclerView.OnScrollListener {
        public ScrollListenerForRecyclerView() {
        }

        public void onScrollStateChanged(RecyclerView view, int scrollState) {
            super.onScrollStateChanged(view, scrollState);
        }

        /**
         * RecyclerView passes the horizontal and vertical scroll amounts in these two ints; the
         * method does not read them.
         */
        public void onScrolled(RecyclerView view, int firstVisibleItem,
                               int visibleItemCount) {
            super.onScrolled(view, firstVisibleItem, visibleItemCount);
            // While pasting a copy or move, refresh stays off whatever the scroll position.
            if (pasteFrom.equalsIgnoreCase("copy")
                    || pasteFrom.equalsIgnoreCase("move")) {
                swipeView.setEnabled(false);
            } else {
                if (swipeView != null && view != null && mLayoutManager != null) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = mLayoutManager
                            .findFirstVisibleItemPosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = listView.getChildAt(0) == null || listView
                            .getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    boolean enable = !swipeView.isRefreshing()
                            && firstItemVisible && topOfFirstItemVisible;
                    // While an action mode is open the refresh state is left as the mode set it.
                    if (oActionMode == null) {
                        swipeView.setEnabled(enable);
                    }
                }
            }
        }
    }

    /**
     * A callback for picking another file by name, version and parent folder; nothing in this
     * class calls it.
     */
    public interface OnOtherFileSelectedListener

    {
        void onOtherFileSelected(String strFileName, String strVersion,
                                 String strCurrentParentFolder);
    }
}
