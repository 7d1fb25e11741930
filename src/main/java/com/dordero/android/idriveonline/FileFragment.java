/*
 * Lists one folder of a cloud file listing from a local SQLite table, which an SQLiteCursorLoader
 * queries for the current folder path. It lets the user open folders and files, select items in an
 * action mode and run rename, delete, move, copy, star, offline, share and restore tasks on them.
 * Navigation state is held in strSelectedDrivePath, strSelectedDriveName and the breadcrumb
 * pathToDisplay; goToFilesScreen and onback change it and restart the loader, whose onLoadFinished
 * swaps the cursor and sets the empty, count and error views. Selections live in the adapter's
 * checkBoxMap, keyed by absolute path, and every bulk action reads that map. Background tasks
 * report back through the callback interfaces this class implements, and those callbacks update
 * local databases and caches before reloading. Broadcast receivers and a bound offline service
 * keep upload, download and offline progress in step with the list.
 */
package com.dordero.android.idriveonline;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.android.volley.toolbox.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dordero.android.idriveonline.cursorloader.SQLiteCursorLoader;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.offline.OfflineService;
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
import com.dordero.android.idriveonline.util.FileListAdapter;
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
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
import java.util.HashMap;
import java.util.Hashtable;

import android.content.SharedPreferences;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Toast;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.UpdateStarInterface;
import java.util.ArrayList;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.ImageCache;
import java.util.Set;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import org.apache.http.client.ClientProtocolException;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import com.dordero.android.idriveonline.calllogs.CallLogActivity;
import com.dordero.android.idriveonline.phone.CalendarActivity;
import com.dordero.android.idriveonline.phone.ContactActivity;
import com.dordero.android.idriveonline.sms.MySMSActivity;
import com.dordero.android.idriveonline.util.DeleteFacebookBackupRequest;
import com.dordero.android.idriveonline.util.SyncFileInfoDB;
import android.content.ContentValues;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import com.dordero.android.idriveonline.util.UpdateStarTask;
import android.view.inputmethod.InputMethodManager;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.facebook.android.Facebook;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.FbPostDialog;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.MyFacebook;
import com.dordero.android.idriveonline.util.ShareInfo;
import android.net.Uri;
import com.dordero.android.idriveonline.download.DownloadService;
import com.dordero.android.idriveonline.util.SelectionDescription;

/**
 * The class is the listener for its own list cursor, for swipe refresh and for the completion of
 * every task it starts. Each task is created with this fragment as its listener and calls back
 * into the matching completion method. The host activity must implement OnItemSelectedListener,
 * which onAttach enforces. In some places the code also casts the host to FileListActivity or
 * TargetFragmentInterface.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
		PagerFragment.UpdateListAdapterInterface,
		CommonShareInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, TweetTask.TweetTaskInterface, CopyInterface,
		DownloadProcessInterface, ExportDialogFragment.ExportInterface, GetTokenTask.GetTokenTaskInterface,
		MoveInterface, MultipleDeleteInterFace, RenameInterface,
		ShareSettingInterface {

	/**
	 * Fetches the account quota off the UI thread. doInBackground stores the status string from
	 * getAccQuota, and onPostExecute hands control to onQuotaTaskCompleted. That method reads the
	 * string back through getQuotaTask.getResult(), so the running instance has to be the one held
	 * in the getQuotaTask field.
	 */
	private class GetQuotaTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Status text from getAccQuota: "SUCCESS", an error message, or null when the server
		 * reported an invalid address and a server lookup was started instead.
		 */
		private String result = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			result = getAccQuota();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			onQuotaTaskCompleted();
		}

		public String getResult() {
			return result;
		}
	}

	TwitterAuthenticateTask task;
	ShareTask shareTask;
	GetTokenTask getTokenTask;
	SwipeRefreshLayout swipeView;
	/**
	 * Maps each selected item's name to "true" for a file or "false" for a folder. It is created
	 * in onCreateActionMode and cleared in onDestroyActionMode, and it decides whether the
	 * selection counts as files only.
	 */
	HashMap<String, String> offline_menu_item;
	/**
	 * Set when the offline service binding connects and null before that, which
	 * getProgressForOffline checks.
	 */
	OfflineService mOfflineService;
	private String toTweet;
	private TweetTask tweetTask;
	/**
	 * Intent returned by the export dialog. Its component names the mail app that is used when a
	 * NORMAL_SHARE completes.
	 */
	Intent imageReturnedIntent = null;
	ImageLoader mloader;

	DisplayImageOptions options;

	/**
	 * Callbacks into the host activity. onItemSelected opens a file at its gallery position, the
	 * two updatePagerFragment overloads refresh the pager at an index, and removePager1 is called
	 * when every row of the folder was deleted.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(int itemType, String name, String path,
				String parent);

		void updatePagerFragment(int index, String path);

		void updatePagerFragment(int index, String type, String path);

		void removePager1();
	}

	Context context;
	OnItemSelectedListener mListener;
	ScrollListener listener;
	/**
	 * Chooses the route onShareTaskCompleted takes. It is set by copyPublicLink, emailLink,
	 * postOnWall, twtMesg and sendDataForShare before a ShareTask starts.
	 */
	ShareType shareType;

	/**
	 * Last dialog created by showDialog, showUpgradeDialog or showDialog_forautoUpload.
	 * goToFilesScreen checks whether it is visible before showing the progress dialog again.
	 */
	private DialogFragment newFragment = null;
	private View oView = null;
	public ListView listView = null;
	public TextView filePathView = null;
	public ImageView dummyView = null;
	public FileListAdapter myListAdapter = null;

	private FileInfoDB fileDb = null;
	/**
	 * Absolute path of the listed folder, with "/" as the root. goToFilesScreen keeps it free of a
	 * trailing slash except at the root. Every query, path join and MD5 key in this class starts
	 * from it.
	 */
	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	/**
	 * Folder path captured in onCreateView. onLoadFinished compares against it so the
	 * camera-upload message appears only in the starting Photos or Videos folder.
	 */
	public String strRootPhotoPath = "";
	boolean isLoading = false;
	boolean moveTaskToBackCalled = false;
	public TextView textMiddle = null;
	public TextView textNoFile = null; // shows the no contents in this folder text
	boolean pauseOnScroll = false;
	boolean pauseOnFling = true;
	public ImageView photo_empty_logo = null;
	public ProgressBar titleProgressBar = null;
	/**
	 * Launch category from the intent extras. "search", "shortcut" and "welcome" change the
	 * start-up navigation, and any non-null value makes the back key stop at strSearchRoot.
	 */
	private String isFromSearch = null;
	private View footerView = null;
	private TextView countView = null;
	/**
	 * Loader created by onCreateLoader for the current folder. Its getResult() carries the fetch
	 * status that onLoadFinished acts on, and the upload receivers and the delete callback force
	 * it to reload.
	 */
	public SQLiteCursorLoader queueloader = null;
	private String rawQuery = "";
	private String strDeviceID = "";
	private String strErrorMessage = "";
	private String strDeviceName = "";
	/**
	 * Folder the screen was opened on. For search launches, pressing back while in this folder
	 * finishes the activity instead of going up.
	 */
	private String strSearchRoot = "";
	/**
	 * Folder that was current when a move or copy was recorded. move_paste and copy_paste refuse
	 * to paste back into it.
	 */
	private String strSourceFolder = "";
	/**
	 * Name of the single selected item. rename() sets it and renameFileFolder compares it with the
	 * typed name.
	 */
	public String oldFileName = "";
	public Boolean isloaderActive = false;
	public Boolean isMyPhone = false;
	private String strRestoreStatus = "";
	public ActionMode oActionMode = null;
	private MultipleDeleteTask omultipleDeleteTask = null;
	private boolean isMove = false;
	private MoveTask moveTask = null;
	private CopyTask copyTask = null;
	private RenameTask renameTask = null;
	public Boolean isphonefolder_selected = false;
	private Boolean ismyphonefolder_selected = false;
	/**
	 * True while no folder is in the selection. It picks between the files-only and the mixed
	 * action-mode menus.
	 */
	private Boolean is_only_files_selected = true;
	private Boolean isbackupAll = false;
	private ImageFetcher tinyImageFetcher = null;
	public String fullpath_forWelcomeScreen = "";
	public String strSyncEnabled = "";
	public Boolean isLoadingFinished_forwelcome = false;
	public Boolean isfromWelcome = false;
	private Boolean isFromSignup = false;
	private Boolean ShowAutocameraDialog = false;
	private LinearLayout restore_bottom_layout = null;
	public LinearLayout cancel_restore_bottom_layout = null;
	private Button but_restore = null;
	private Button but_select_all = null;
	private ImageView img_cancel_restore = null;
	/**
	 * Number of folders in the current selection. When it is above zero, restores go through a
	 * confirmation dialog and mulitpleRestore splits files from folders.
	 */
	private int resfolderCount = 0;
	String welcomeitemname = "";
	String welcomeitempath = "";
	public DownloadProcessTask downloadProcesstask = null;
	/**
	 * Sync flag handed to DownloadProcessTask. It becomes "1" in sync listing with sync enabled,
	 * and no code in this class sets it back to "0".
	 */
	public String is_syncList = "0";
	/**
	 * Gallery position of the long-pressed item. After a rename it is passed to
	 * updatePagerFragment.
	 */
	private int itemPostion = 0;
	/**
	 * Static, so every instance shares it. onback sets it and item clicks clear it; when set,
	 * goToFilesScreen and onResume reload cached rows instead of refreshing the table.
	 */
	private static Boolean isBackPressed = false;

	/**
	 * Breadcrumb text shown in filePathView. goToFilesScreen appends a segment unless fromBack is
	 * set, and onback removes the last segment.
	 */
	public String pathToDisplay = "";

	/**
	 * Set by onback so the next goToFilesScreen does not append the parent's name to pathToDisplay
	 * a second time. A forward click clears it.
	 */
	public boolean fromBack = false;
	/**
	 * Phone-backup flags for the folder being opened, computed in goToFilesScreen from FileInfoDB.
	 * They choose the title and breadcrumb text, and they route Contacts, Calendar, Call Logs and
	 * SMS to their own activities.
	 */
	public boolean isRootPhoneFolder = false;
	public boolean isPhoneFolder = false;
	public boolean isMyPhoneFolder = false;

	GetQuotaTask getQuotaTask = null;
	OfflineUtility offlineUtility = new OfflineUtility();

	/**
	 * Registered in onCreate on the offline-progress action. Each broadcast only redraws the rows,
	 * so the offline progress the adapter shows is refreshed without requerying.
	 */
	public class ResponseReceiverForOffline extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			myListAdapter.notifyDataSetChanged();
		}

	}

	public ResponseReceiverForOffline offlineprogressReceiver;
	public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;
	public ResponseReceiverForDownload downloadReceiver;

	/**
	 * Registered through LocalBroadcastManager on the download-service action. Each broadcast
	 * recounts pending downloads for the current mode ("1" in sync listing, "0" otherwise), and
	 * the cancel-restore bar stays visible only while the count is above zero.
	 */
	public class ResponseReceiverForDownload extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				if (Utility.isSyncListing) {
					if (Utility.getAllFilesForDownload_count(act, "1") > 0) {
						cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
					} else {
						cancel_restore_bottom_layout.setVisibility(View.GONE);
					}
				} else {
					if (Utility.getAllFilesForDownload_count(act, "0") > 0) {
						cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
					} else {
						cancel_restore_bottom_layout.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Binding to OfflineService, made in onResume. onServiceConnected stores the service so the
	 * offline action and getProgressForOffline can use it.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		// Called when the connection with the service disconnects
		// unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {

		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			OfflineService.OfflineBinder mBinder = (OfflineService.OfflineBinder) service;
			mOfflineService = mBinder.getService();

		}

	};

	/**
	 * Registered in onCreate on the file-list update action. Each broadcast redraws the current
	 * rows without running the query again.
	 */
	public class ResponseReceiverForUpdateFileAdapter extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			myListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles upload-queue broadcasts. Only a finished upload (progress 100 or -1) reported as
	 * SUCCESS is acted on. Its metadata extras become one row in the file or sync file table,
	 * chosen by isSyncFile. When the upload target equals the listed folder, the loader is forced
	 * to reload and the pager is told to refresh.
	 */
	private BroadcastReceiver mProgressReciever = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				intent.getStringExtra("path");
				Integer progress = intent.getIntExtra("progress", 0);
				String uploadResult = intent.getStringExtra("uploadresult");
				String strUploadPath = intent.getStringExtra("uploadpath");
				if ((progress == 100 || progress == -1)) {
					if (uploadResult != null
							&& uploadResult.equalsIgnoreCase("SUCCESS")) {
						Hashtable<String, String> itemDetails = new Hashtable<String, String>();
						String filename = intent.getStringExtra("resname");
						String version = intent.getStringExtra("ver");
						String lmd = intent.getStringExtra("lmd");
						String size = intent.getStringExtra("size");
						String hasThumb = intent.getStringExtra("thumb");
						String attrib_star = intent.getStringExtra("attrib_star");
						String restype = intent.getStringExtra("restype");
						String attrib_desc = intent.getStringExtra("attrib_desc");
						String share = intent.getStringExtra("share");
						String capture_date = intent
								.getStringExtra("capture_date");
						String save_time = intent.getStringExtra("save_time");
						String selectedDrivePath = intent
								.getStringExtra("selectedDrivePath");
						String isSyncFile = intent.getStringExtra("isSyncFile");

						// XMLParser mode 16 is used here only to write rows for the given folder
						// path, through addDataToFileDB or addDataToSyncFileDB below.
						XMLParser parser = new XMLParser(16,
								getActivity().getApplicationContext(),
								selectedDrivePath);
						itemDetails.put("resname", filename);
						itemDetails.put("ver", version);
						itemDetails.put("lmd", lmd);
						itemDetails.put("size", size);
						itemDetails.put("thumb", hasThumb);
						itemDetails.put("attrib_star", attrib_star);
						itemDetails.put("restype", restype);
						itemDetails.put("attrib_desc", attrib_desc);
						itemDetails.put("share", share);
						itemDetails.put("capture_date", capture_date);
						itemDetails.put("save_time", save_time);

						// isSyncFile "0" targets the regular file table and "1" the sync table.
						// Any other value writes nothing, but the transaction is still ended
						// below.
						if (isSyncFile.equals("0"))
							parser.addDataToFileDB(itemDetails);
						else if (isSyncFile.equals("1"))
							parser.addDataToSyncFileDB(itemDetails);

						// Closes the parser's insert helper, then marks the transaction on its
						// database successful and ends it so the new row is committed. Failures
						// here are ignored, so the reload check still runs.
						try {
							parser.insertHelper.close();
							parser.db.setTransactionSuccessful();
							parser.db.endTransaction();
						} catch (Exception ie) {
						}

						// Reloads only when the user is looking at the folder that received the
						// file. Uploads into other folders are stored and appear when that folder
						// is listed.
						if (strSelectedDrivePath.equals(strUploadPath)) {
							queueloader.forceLoad();
							mListener.updatePagerFragment(0, "gallery");
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Handles broadcasts from the sync upload screen in the same way as mProgressReciever, except
	 * that no save_time value is copied into the row.
	 */
	@SuppressWarnings("deprecation")
	private BroadcastReceiver mProgressRecieverSync = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Get extra data included in the Intent
				intent.getStringExtra("path");
				Integer progress = intent.getIntExtra("progress", 0);
				String uploadResult = intent.getStringExtra("uploadresult");
				String strUploadPath = intent.getStringExtra("uploadpath");
				if ((progress == 100 || progress == -1)) {
					if (uploadResult != null
							&& uploadResult.equalsIgnoreCase("SUCCESS")) {

						Hashtable<String, String> itemDetails = new Hashtable<String, String>();
						String filename = intent.getStringExtra("resname");
						String version = intent.getStringExtra("ver");
						String lmd = intent.getStringExtra("lmd");
						String size = intent.getStringExtra("size");
						String hasThumb = intent.getStringExtra("thumb");
						String attrib_star = intent
								.getStringExtra("attrib_star");
						String restype = intent.getStringExtra("restype");
						String attrib_desc = intent
								.getStringExtra("attrib_desc");
						String share = intent.getStringExtra("share");
						String capture_date = intent
								.getStringExtra("capture_date");
						String selectedDrivePath = intent
								.getStringExtra("selectedDrivePath");
						String isSyncFile = intent.getStringExtra("isSyncFile");

						XMLParser parser = new XMLParser(16,
								getActivity().getApplicationContext(),
								selectedDrivePath);
						itemDetails.put("resname", filename);
						itemDetails.put("ver", version);
						itemDetails.put("lmd", lmd);
						itemDetails.put("size", size);
						itemDetails.put("thumb", hasThumb);
						itemDetails.put("attrib_star", attrib_star);
						itemDetails.put("restype", restype);
						itemDetails.put("attrib_desc", attrib_desc);
						itemDetails.put("share", share);
						itemDetails.put("capture_date", capture_date);
						if (isSyncFile.equals("0"))
							parser.addDataToFileDB(itemDetails);
						else if (isSyncFile.equals("1"))
							parser.addDataToSyncFileDB(itemDetails);
						try {
							parser.insertHelper.close();
							parser.db.setTransactionSuccessful();
							parser.db.endTransaction();
						} catch (Exception ie) {
						}

						if (strSelectedDrivePath.equals(strUploadPath)) {
							queueloader.forceLoad();
							mListener.updatePagerFragment(0, "gallery");
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Lets onResume skip its reload on the first resume, because onCreateView has already started
	 * the loader.
	 */
	boolean isActivityFreshlyStarted = true;
	private String totalQuota = "";
	private String totalspace = "";
	private String usedspace = "";
	private String usedQuota = "";
	public boolean mDualFragments = false;

	/**
	 * Host activity stored in onAttach. onCreate uses it to register the download receiver, which
	 * depends on onAttach having run first, as the fragment lifecycle guarantees.
	 */
	Activity act = null;


	// when an item of the list is selected
	final AdapterView.OnItemClickListener myClickListener = new AdapterView.OnItemClickListener() {

		// In normal mode, a folder row (filetype "0") opens through goToFilesScreen while the
		// device is online, and a file row goes to the activity with its gallery position. In edit
		// mode, the row's selection is toggled in checkBoxMap and offline_menu_item, the
		// phone-folder flags are recomputed and the action-mode menu is invalidated.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Cursor cursor = (Cursor) listView.getItemAtPosition(position);

			if (cursor != null) {
				int index = cursor.getColumnIndex("filename");
				String strFileOrFolderName = cursor.getString(index);
				index = cursor.getColumnIndex("filetype");
				String strFileType = cursor.getString(index);
				index = cursor
						.getColumnIndex("lastmodifieddate");
				String strLastModifiedDate = cursor.getString(index);
				index = cursor.getColumnIndex("hasthumbnail");
				String strThumbnail = cursor.getString(index);
				index = cursor.getColumnIndex("version");
				String strFileVersion = cursor.getString(index);

				
				// Joins folder and name without doubling the slash: "/" + "a.jpg" gives "/a.jpg",
				// and "/Docs" + "a.jpg" gives "/Docs/a.jpg". This path is the key used in
				// checkBoxMap.
				String strCurrentAbsolutePath;
				if (strSelectedDrivePath.endsWith("/")) {
					strCurrentAbsolutePath = strSelectedDrivePath
							+ strFileOrFolderName;
				} else {
					strCurrentAbsolutePath = strSelectedDrivePath
							+ "/" + strFileOrFolderName;
				}
				
				

				final SharedPreferences settings = getActivity()
						.getSharedPreferences("IDrivePrefFile", 0);
				Boolean isbackup_pref = settings.getBoolean("isbackup", false);

				// A forward action clears the back flag, so goToFilesScreen appends to the
				// breadcrumb again and refreshes from the table.
				isBackPressed = false;

				if (myListAdapter.getMode() == Constants.NON_EDIT_MODE.intValue()) {
					if (strFileType.equals("0")) {

			
						fromBack = false;
						// With the backup preference off and a my-phone folder, the second pane is
						// reset to the branding screen first. In every branch the folder opens
						// only when online; otherwise the no-internet toast is shown.
						if (!isbackup_pref) {

							Context internalContext = getActivity();
							fileDb = new FileInfoDB(internalContext
									.getApplicationContext());
							fileDb.open();
							Boolean ismyphonefolder = fileDb
									.isMyPhoneFolder(strCurrentAbsolutePath);
							if (ismyphonefolder) {

								// if a second panel is present, have it display the branding screen
								if (getSherlockActivity()
										.getSupportFragmentManager()
										.findFragmentById(R.id.right_half) != null) {
									BrandingFragment mFragment = new BrandingFragment();

									// we replace the second panel with that fragment
									getFragmentManager()
											.beginTransaction()
											.replace(R.id.right_half, mFragment)
											.commit();
								}
								if (Utility.isOnline(getSherlockActivity()
										.getApplicationContext())) {
									goToFilesScreen(strFileOrFolderName,
											strCurrentAbsolutePath);
								} else {
									Toast.makeText(
											getSherlockActivity()
													.getApplicationContext(),
											Utility.getNoInternetErrorMessage(context),
											Toast.LENGTH_SHORT).show();
								}

							} else {
								if (Utility.isOnline(getSherlockActivity()
										.getApplicationContext())) {
									goToFilesScreen(strFileOrFolderName,
											strCurrentAbsolutePath);
								} else {
									Toast.makeText(
											getSherlockActivity()
													.getApplicationContext(),
											Utility.getNoInternetErrorMessage(context),
											Toast.LENGTH_SHORT).show();
								}

							}

						} else {
							if (Utility.isOnline(getSherlockActivity()
									.getApplicationContext())) {
								goToFilesScreen(strFileOrFolderName,
										strCurrentAbsolutePath);
							} else {
								Toast.makeText(
										getSherlockActivity()
												.getApplicationContext(),
										Utility.getNoInternetErrorMessage(context),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						
						String fileType = strFileOrFolderName
								.substring(strFileOrFolderName.lastIndexOf(".") + 1);
						MimeTypeMap map = MimeTypeMap.getSingleton();
						map.getMimeTypeFromExtension(fileType);


						// The gallery position comes from rebuilding the same FileInfo that
						// getThumbDetails stores. Its key is the MD5 of folder path, name and
						// last-modified date joined without separators, so "/Pics", "a.jpg" and
						// date text D hash "/Picsa.jpgD". When no element of the list equals it,
						// indexOf gives -1, and that value is passed on as the position.
						ArrayList<FileInfo> fileList = ArrayListContainer
								.getGalleryFilesWithThumb();
						String itemPath = strSelectedDrivePath
								+ strFileOrFolderName + strLastModifiedDate;
						String itemPathHashcode = MD5.md5(itemPath);

						FileInfo currentFileInfo;
						// The sync flag "1" applies only to sync listing with sync enabled, the
						// same rule getThumbDetails uses when it builds its entries.
						if (Utility.isSyncListing && strSyncEnabled.endsWith("YES")) {
							currentFileInfo = new FileInfo(
									strFileOrFolderName, strSelectedDrivePath,
									itemPathHashcode, "1");
						} else {
							currentFileInfo = new FileInfo(
									strFileOrFolderName, strSelectedDrivePath,
									itemPathHashcode, "0");
						}
						int currentPosition = fileList.indexOf(currentFileInfo);
						mListener
								.onItemSelected(currentPosition, strFileOrFolderName, strCurrentAbsolutePath, strLastModifiedDate);
					}
				} else // select mode
				{

					// Edit mode. Phone-folder flags are recomputed for this row before it is added
					// or removed, because checkBoxMap.put and remove take the flag as a third
					// argument.
					isphonefolder_selected = false;
					
					CheckBox checkBox = (CheckBox) view
							.findViewById(R.id.checkboxicon);

					// The row is already selected, so it is unselected here. The same phone-folder
					// lookup runs again so the matching flag reaches checkBoxMap.remove.
					if (myListAdapter.checkBoxMap.containsKey(strCurrentAbsolutePath)) {
						try {
						fileDb = new FileInfoDB(getActivity()
								.getApplicationContext());
						fileDb.open();
						Boolean isphonefoldr = fileDb.isPhoneFolder(strCurrentAbsolutePath);
						if (isphonefoldr) {
							Boolean ismyphonefoldr = fileDb.isMyPhoneFolder(strCurrentAbsolutePath);
							if (ismyphonefoldr)
							{
								ismyphonefolder_selected = false;
							}
							isphonefolder_selected =  true;
						}
						else {
							Boolean isphonefoldr_currentpath = fileDb.isPhoneFolder(strSelectedDrivePath);
							if (isphonefoldr_currentpath) 
							{
								
								// Inside a phone folder, the fixed category folders (Contacts,
								// Photos, Videos, Calendar, Call Logs, Other Files, SMS, Apps,
								// Music) count as my-phone items. That switches
								// onPrepareActionMode to the my-phone device menus.
								if ((strCurrentAbsolutePath.endsWith("Contacts") ||
										strCurrentAbsolutePath.endsWith("Photos") || strCurrentAbsolutePath.endsWith("Videos")
										||strCurrentAbsolutePath.endsWith("Calendar") ||strCurrentAbsolutePath.endsWith("Call Logs")|| 
										strCurrentAbsolutePath.endsWith("Other Files") || strCurrentAbsolutePath.endsWith("SMS") || 
										strCurrentAbsolutePath.endsWith("Apps")|| strCurrentAbsolutePath.endsWith("Music")))
								{
									ismyphonefolder_selected = true;
									isphonefolder_selected = true;
								}
							}
							
							
						}
						}
						catch(Exception e)
						{
							
						}
						
						checkBox.setChecked(false);
						myListAdapter.checkBoxMap.remove(
								strCurrentAbsolutePath, isphonefolder_selected);
						
						// Removing any item means not everything is selected, so the button offers
						// select all again.
						but_select_all
							.setText(R.string.sh_action_mode_select_all_btn);
						// The folder count drops only for folder rows and never goes below zero
						// here.
						if(resfolderCount!=0 && strFileType.equals("0"))
							resfolderCount=resfolderCount-1;
						
							// After the name is dropped, files-only holds when no remaining entry
							// is marked "false".
							offline_menu_item.remove(strFileOrFolderName);
							if(offline_menu_item.containsValue("false"))
								is_only_files_selected = false;
							else
								is_only_files_selected = true;
						
						
						
					
					} 
					else {

						// The row is not selected yet. Its type, thumbnail flag, name and version
						// are stored under its absolute path, and later actions read them back
						// from there.
						HashMap<String, String> fileDetailMap = new HashMap<String, String>();
						try {
							fileDb = new FileInfoDB(getActivity()
									.getApplicationContext());
							fileDb.open();
							Boolean isphonefoldr = fileDb
									.isPhoneFolder(strCurrentAbsolutePath);
							if (isphonefoldr) {
								Boolean ismyphonefoldr = fileDb
										.isMyPhoneFolder(strCurrentAbsolutePath);
								if (ismyphonefoldr) {
									ismyphonefolder_selected = true;
								}
								isphonefolder_selected = true;
							} else {
								Boolean isphonefoldr_currentpath = fileDb
										.isPhoneFolder(strSelectedDrivePath);
								if (isphonefoldr_currentpath) {

									if ((strCurrentAbsolutePath
											.endsWith("Contacts") || strCurrentAbsolutePath
											.endsWith("Photos")
											|| strCurrentAbsolutePath
													.endsWith("Videos") ||

											strCurrentAbsolutePath
													.endsWith("Calendar")
											|| strCurrentAbsolutePath
													.endsWith("Call Logs") 
											|| strCurrentAbsolutePath
													.endsWith("Other Files") 
													|| strCurrentAbsolutePath
													.endsWith("SMS") || 
											strCurrentAbsolutePath
													.endsWith("Apps") || strCurrentAbsolutePath
													.endsWith("Music"))) {
										ismyphonefolder_selected = true;
										isphonefolder_selected = true;
									}
								}

							}
						} catch (Exception e) {
							
						}

						// filetype "0" is a folder. It is stored as "folder", counted in
						// resfolderCount, and ends the files-only state.
						if (strFileType.equals("0")) {
							fileDetailMap.put("filetype", "folder");
							fileDetailMap.put("filethumb", strThumbnail);
							fileDetailMap.put("filename", strFileOrFolderName);
							fileDetailMap.put("fileversion", strFileVersion);
							myListAdapter.checkBoxMap.put(
									strCurrentAbsolutePath, fileDetailMap, isphonefolder_selected);
							resfolderCount =resfolderCount+1;
							offline_menu_item.put(strFileOrFolderName, "false");
							if(is_only_files_selected)
								is_only_files_selected = false;
							
						} else {
							fileDetailMap.put("filetype", "file");
							fileDetailMap.put("filethumb", strThumbnail);
							fileDetailMap.put("filename", strFileOrFolderName);
							fileDetailMap.put("fileversion", strFileVersion);
							myListAdapter.checkBoxMap.put(
									strCurrentAbsolutePath, fileDetailMap, isphonefolder_selected);
							offline_menu_item.put(strFileOrFolderName, "true");
						}

						checkBox.setChecked(true);
						// When the number of rows equals the map size, everything is selected and
						// the button offers unselect all.
						if (myListAdapter.getCount() == myListAdapter.checkBoxMap
								.size()) {
							but_select_all
									.setText(R.string.sh_action_mode_unselect_all_btn);
						}

					} // else ends
					// Runs onPrepareActionMode again so the menu and the count in the title match
					// the new selection.
					oActionMode.invalidate();
				} // else ends

			}

		}

	};

    /**
     * Drives the selection action mode. onCreateActionMode reads the encryption type and starts an
     * empty offline_menu_item. onPrepareActionMode rebuilds the menu from the current selection on
     * every invalidate, onActionItemClicked runs the chosen action, and onDestroyActionMode
     * returns the list to normal mode.
     */
    public ActionMode.Callback fileListingActionModeCallback = new ActionMode.Callback() {
    	// Encryption setting read from preferences when the mode starts. The value "private"
    	// selects the menus for privately encrypted accounts.
    	String strEncStatus = "";
    	// Remembers whether the pending paste came from move or copy. It lives on this callback
    	// object, so it survives the invalidation between choosing move and pasting.
    	String pasteFrom = "";
    	
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	// Swipe refresh is off while selecting, so a pull cannot reload the cursor under the
        	// selection. onDestroyActionMode turns it back on.
        	swipeView.setEnabled(false);
	        strEncStatus = getSherlockActivity().getSharedPreferences(
					"IDrivePrefFile", 0).getString("configtype", "");
        	mode.setTitle(2131165821);
            MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
            
        	if (strEncStatus.equalsIgnoreCase("private")) {
        		inflater.inflate(2131558407, menu);
		    } else {
		    	inflater.inflate(2131558405, menu);
		    }
        	offline_menu_item = new HashMap<String, String>();
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        	// The menu is cleared and rebuilt on every invalidate. A selection containing a device
        	// folder gets the device menus (my-phone or not, private or not). Otherwise the choice
        	// is files-only or mixed, or the paste menu while a move or copy is pending.
        	menu.clear();
        	if(isphonedeviceitemPresent() == 1){
        		if (!(strEncStatus.equalsIgnoreCase("private"))) {
    	        	if(ismyphonefolder_selected){
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558425, menu);
    	        	}else{
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558424, menu);
    	        		}
    		    } else {
    		    	if(ismyphonefolder_selected){
    		    		 getSherlockActivity().getSupportMenuInflater().inflate(2131558404, menu);
    		    	}else{
    		    		getSherlockActivity().getSupportMenuInflater().inflate(2131558415, menu);
    		    	}
        		}
        	}else{
        		 if (!isMove) {
                	mode.setTitle(getResources().getString(2131165821));
			        if (strEncStatus.equalsIgnoreCase("private")) {
			        	if(is_only_files_selected){
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558407, menu);
			        	}else{
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558406, menu);
			        	}
			        } else {
			        	if(is_only_files_selected){
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558405, menu);
			        	}else{
			        		getSherlockActivity().getSupportMenuInflater().inflate(2131558408, menu);
			        	}
			        }
                }else{
                	// With a paste pending, the list leaves edit mode so the user can browse to
                	// the destination folder, while the action mode stays open showing the paste
                	// menu.
                	mode.setTitle(2131165798);
                	getSherlockActivity().getSupportMenuInflater().inflate(2131558416, menu);
                	myListAdapter.setMode(Constants.NON_EDIT_MODE);
					myListAdapter.notifyDataSetChanged();
                	but_select_all.setText(2131165449);
			 		restore_bottom_layout.setVisibility(View.GONE);
                }
        	}
        	
	        // The title shows the selection size followed by a string resource, or the plain title
	        // when nothing is selected.
	        if(myListAdapter.checkBoxMap.size()==0){
        		mode.setTitle(2131165821);
        	}else{
        		mode.setTitle(myListAdapter.checkBoxMap.size()+getResources().getString(2131165611));
        	}
         	return true;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each action checks connectivity first. When offline it shows the no-internet toast
            // and ends the mode.
            switch (item.getItemId()) {
            case R.id.it_rename:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
                	// Rename acts on exactly one item. With more than one or none, it only shows a
                	// toast and keeps the mode open.
                	if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()==1){
                		rename();
            			mode.finish();
            		}else if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>1){
            			Toast.makeText(getSherlockActivity().getApplicationContext(),2131165753, Toast.LENGTH_SHORT).show();
            		}else{
            			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165754, Toast.LENGTH_SHORT).show();
            		}
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
                
            case R.id.it_del:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
                	if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>0){
                		// Deletion is confirmed through dialog 0. Ending the mode does not clear
                		// checkBoxMap (only getEditMode does), so the selection is still available
                		// to multipleDelete afterwards.
                		showDialog(0);
            			mode.finish();
            		}else{
            			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165779, Toast.LENGTH_SHORT).show();
            		}
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
            case R.id.it_move:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
                	// Move and copy only record the selection through multipleMove and switch the
                	// menu to paste by setting isMove. pasteFrom says which task the paste will
                	// start.
                	if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>0){
                		pasteFrom = "move";
                		isMove = true;
            			mode.invalidate();
            			multipleMove();
            		}else{
            			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165778, Toast.LENGTH_SHORT).show();
            		}
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
            case R.id.it_copy:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
                	if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>0){
                		pasteFrom = "copy";
                		isMove = true;
            			mode.invalidate();
            		    multipleMove();
            		}else{
            			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165757, Toast.LENGTH_SHORT).show();
            		}
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
            case R.id.it_paste:
            	// Pasting into a phone folder named Photos, Other Files, Videos, Music or Apps is
            	// refused. Otherwise the recorded move or copy runs against the current folder and
            	// the mode ends.
            	if(isPhoneFolder == true && (strSelectedDriveName.equalsIgnoreCase("Photos") || strSelectedDriveName.equalsIgnoreCase("Other Files") || strSelectedDriveName.equalsIgnoreCase("Videos") || strSelectedDriveName.equalsIgnoreCase("Music") || strSelectedDriveName.equalsIgnoreCase("Apps"))){
            		Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165898, Toast.LENGTH_SHORT).show();
            	}else {
            		if(pasteFrom.equalsIgnoreCase("move")){
                		move_paste();
                	}else{
                		copy_paste();
                	}
                	isMove = false;
                	mode.finish();	
            	}
                return true;
            case R.id.it_share:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
                	// sendDataForShare ends the mode itself once the selection has been copied.
                	sendDataForShare(mode);
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
            case R.id.it_shortcut:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
            		if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>0){
                			// addtoShorcut stars the items in the local tables at once and sends
                			// the update to the server in the background, so the success toast
                			// does not wait for the server.
                			addtoShorcut();
                			mode.finish();
                			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165961, Toast.LENGTH_SHORT).show();
                	}else{
                		Utility.showToast(getActivity().getApplicationContext(),getResources().getString(2131165755));
                	}
            	}else{
                	Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
                return true;
            case R.id.it_offline:
            	if(Utility.isOnline(getSherlockActivity().getApplicationContext())){
            		if(myListAdapter.checkBoxMap!=null && myListAdapter.checkBoxMap.size()>0){
            			// The key set is taken before the mode ends. Ending the mode does not
            			// clear checkBoxMap, so the loop still sees every selected path.
            			Set<String> keys = myListAdapter.checkBoxMap.keySet();
                		mode.finish();
                		myListAdapter.notifyDataSetChanged();
                		for (String key : keys) {
                			// Each key is split at its last slash. "/Docs/a.txt" gives name
                			// "a.txt" and folder "/Docs"; "/a.txt" gives an empty folder, which
                			// becomes "/".
                			int foldersubindex = key.lastIndexOf("/");
                	        String fileName = key.substring(foldersubindex+1);
                	        String refPath = key.substring(0, foldersubindex);
                	        refPath =  refPath.equalsIgnoreCase("") ?  "/" :  refPath;
        	        		HashMap<String, String> file_details;
        	        		// Details and the starred value come from the sync table ("1") or the
        	        		// regular table ("0"), and the same flag goes to addToOffine. Only
        	        		// when the item was added is a download task queued in the offline
        	        		// service.
        	        		if(Utility.isSyncListing && strSyncEnabled.endsWith("YES")){
    	        					file_details = Utility.getFileDetails(fileName, refPath, getActivity().getApplicationContext(), "1");
    	        			}else{
    	        					file_details = Utility.getFileDetails(fileName, refPath, getActivity().getApplicationContext(), "0");
    	        			}
        					String file_starred;
        					if(Utility.isSyncListing && strSyncEnabled.endsWith("YES")){
        						file_starred = Utility.getStarredValFromFileTable(fileName, refPath, getActivity().getApplicationContext(), "1");
		        			}else{
		        				file_starred = Utility.getStarredValFromFileTable(fileName, refPath, getActivity().getApplicationContext(), "0");
		        			}
        					if(Utility.isSyncListing && strSyncEnabled.endsWith("YES")){
        						boolean addedToOffine = offlineUtility.addToOffine(getActivity().getApplicationContext(),file_details,file_starred,"1");
        						if(addedToOffine){
        							if(Utility.isSyncListing && strSyncEnabled.endsWith("YES")){
        		                		mOfflineService.addTasksWithpath(refPath,fileName,true);
        		                	}else{
        		                		mOfflineService.addTasksWithpath(refPath,fileName,false);
        		                	}
        						}
        					}else{
    		        			boolean addedToOffine = offlineUtility.addToOffine(getActivity().getApplicationContext(),file_details,file_starred,"0");
    		        			if(addedToOffine){
    		        				if(Utility.isSyncListing && strSyncEnabled.endsWith("YES")){
    		                			mOfflineService.addTasksWithpath(refPath,fileName,true);
    		                		}else{
    		                			mOfflineService.addTasksWithpath(refPath,fileName,false);
    		                		}
    		        			}
        					}
        					// Items with a thumbnail also have it fetched now, through the
        					// activity's pager image fetcher into the hidden dummyView.
        					if(file_details.get("hasthumbnail").equalsIgnoreCase("Y")){
            					FileListActivity fileListActivity = (FileListActivity) getActivity();
            					ImageFetcher currentfetch = fileListActivity.pagerImageFetcher;
            					String I_Thmb_url = getURLforI_Thmb(fileName, refPath, file_details.get("lastmodifieddate"));
            					currentfetch.loadImage(I_Thmb_url, dummyView);
                			}
                		}
        	        	Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165962,Toast.LENGTH_SHORT).show();
            		}else{
            			Toast.makeText(getSherlockActivity().getApplicationContext(), 2131165752,Toast.LENGTH_SHORT).show();
            		}
            	}else{
            		Toast.makeText(getSherlockActivity().getApplicationContext(), Utility.getNoInternetErrorMessage(context),Toast.LENGTH_SHORT).show();
                	mode.finish();
            	}
            	return true;
            default:
                return false;
            }
        }
        // Returns to normal mode. It resets the select-all text, hides the restore bar, clears the
        // pending move, the phone-folder flag, the files-only flag and offline_menu_item, and
        // re-enables swipe refresh.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	but_select_all.setText(2131165449);
			restore_bottom_layout.setVisibility(View.GONE);
        	isMove = false;
        	isphonefolder_selected = false;
        	oView.setSelected(false);
            oActionMode = null;
            myListAdapter.setMode(Constants.NON_EDIT_MODE);
    		myListAdapter.notifyDataSetChanged();
    		is_only_files_selected = true;
    		offline_menu_item.clear();
    		swipeView.setEnabled(true);
        }
    };    

    /**
     * True from onCreateLoader until onLoadFinished; isLoading() exposes it.
     */
    private boolean loadingStarted = false;
    /**
     * Posted by shareCallBack after a delay once Twitter authentication succeeds. It shows dialog
     * 11 and runs a ShareTask with empty view and password arguments, on the thread pool from Ice
     * Cream Sandwich onward.
     */
    Handler shareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showDialog(11);
			shareTask = new ShareTask(getSherlockActivity(),FileFragment.this);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
															        shareTask.executeOnExecutor(
															           AsyncTask.THREAD_POOL_EXECUTOR, "", "");
															    }
															else {
															        shareTask.execute("", "");
															    }
		}
	};
	/**
	 * Folder chosen for a single restore. It is held while dialog 21 is shown and cleared by
	 * singleRestoreShowDialog().
	 */
	String strSingleFolderPath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");
		cacheParams.setMemCacheSizePercent(getActivity(), 0.1f);
		tinyImageFetcher = new ImageFetcher(getActivity(), 50);
		tinyImageFetcher.setLoadingImage(2130837875);
		tinyImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
		tinyImageFetcher.setImageFadeIn(true);
		downloadReceiver = new ResponseReceiverForDownload();
		updateFileAdapterReceiver = new ResponseReceiverForUpdateFileAdapter();
		offlineprogressReceiver = new ResponseReceiverForOffline();
		// The download receiver goes through the local broadcast manager, while the other two are
		// registered with the activity. onDestroy has to unregister each one through the same
		// route.
		LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(downloadReceiver,
				new IntentFilter("com.dordero.android.idriveonline.Download.DownloadService"));
		getActivity().registerReceiver(updateFileAdapterReceiver,
				new IntentFilter("com.dordero.android.idriveonline.FileFragment.updatefilelist"));
		getActivity().registerReceiver(offlineprogressReceiver,
				new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));
		// Shared Volley image loader from the application object, handed to the list adapter.
		mloader = IDriveApplication.getInstance().getImageLoader();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns the offline service's progress for a path as text, or null before the service is
	 * bound.
	 */
	public String getProgressForOffline(String fullPath) {
		return (mOfflineService != null) ? mOfflineService
				.getProgressToFileListAdapter(fullPath).toString() : null;
	}

	/**
	 * Returns the offline state string from OfflineUtility, or "0" when the helper is null.
	 */
	public String isFileInOffline(Context myCon, String fileName,
			String referenceFolder, String is_fromSync) {

		return (offlineUtility != null) ? offlineUtility.isFileInOffline(myCon,
				fileName, referenceFolder, is_fromSync) : "0";
	}

	
	@Override
	public void onResume() {
		super.onResume();

		dummyView.setVisibility(View.GONE);

		// Initiate service
		Intent myIntent = new Intent(getActivity().getApplicationContext(),
				OfflineService.class);

		// Check whether the service is already running
		boolean isServiceRunning = Utility
				.isMyServiceRunning(
						getActivity().getApplicationContext(),
						"com.dordero.android.idriveonline.offline.OfflineService");

		// A started service keeps running after unbinding, so it is started before the first bind.
		// When it is already running, binding is enough.
		if (!isServiceRunning) {
			getActivity().startService(myIntent);
			// Bind offline service to the current activity
			getActivity().bindService(myIntent, mConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			getActivity().bindService(myIntent, mConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register the progress receivers for upload queue broadcasts
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(
						mProgressReciever,
						new IntentFilter(
								"com.dordero.android.idriveonline.upload.MyUploadQueue"));
		
		LocalBroadcastManager.getInstance(getActivity())
		.registerReceiver(
				mProgressRecieverSync,
				new IntentFilter(
						"com.dordero.android.idriveonline.upload.SyncUploadTabActivity"));

		// In sync listing after back navigation, the sync table is refreshed and reloaded with id
		// 1. Otherwise the list reloads with id 0 while the app is in the foreground, or with id 1
		// when it is not and the device is offline.
		if (isActivityFreshlyStarted == false) {
			if (Utility.isSyncListing && strSyncEnabled.endsWith("YES")) {
				
				if (queueloader!=null && isBackPressed==true){
				textNoFile.setVisibility(View.GONE);
				Utility.refreshFileTable(strSelectedDrivePath,
						getSherlockActivity().getApplicationContext());
				refreshLoader("",1);
				}
				else if(queueloader!=null){
					if(IDriveApplication.isForeground){
						refreshLoader("",0);
					} else{
						if (!Utility.isOnline(getActivity()
								.getApplicationContext())) {
							refreshLoader("",1);
						}
					}
				}
				
			} else {
				
				// Outside sync listing, each later resume reloads with id 0 once a loader exists.
				if(queueloader!=null)
				 refreshLoader("",0);
			}
		} else
			isActivityFreshlyStarted = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
		strDeviceName= android.os.Build.MODEL;
		oView =inflater.inflate(R.layout.fragment_filelist,container, false);
		

		// Device folder name used for the welcome screen, in the form model_deviceID.
		fullpath_forWelcomeScreen=strDeviceName+"_"+strDeviceID;
		
		getSherlockActivity().invalidateOptionsMenu();

		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			
			
			strSelectedDrivePath = extras.getString("drivepath");
			strSelectedDriveName = extras.getString("drivename");
			isFromSearch = extras.getString("category");
			isFromSignup=extras.getBoolean("isFromSignup");
			ShowAutocameraDialog=extras.getBoolean("showAutoUploadDailog");

		}
		// Welcome launches remember the target so it can be opened with goToFilesScreen once the
		// views exist.
		if(isFromSearch != null &&  isFromSearch.equals("welcome"))
		{
			
			
			welcomeitemname=strSelectedDriveName;
			welcomeitempath=strSelectedDrivePath;
			
		}
		
		
		  // A missing or empty path means the root "/". Any other path also starts the breadcrumb.
		  if (strSelectedDrivePath != null
		    && !strSelectedDrivePath.equalsIgnoreCase("")) 
			{
				  pathToDisplay=strSelectedDrivePath;
			} else {
				
				
				strSelectedDrivePath = "/";
				
			}
		  strSearchRoot = strSelectedDrivePath;
		  
			 // A missing drive name falls back to a fixed sync name in sync listing and a fixed
			 // main name otherwise.
			 if(strSelectedDriveName == null ||  strSelectedDriveName.equalsIgnoreCase("")){
			    if(Utility.isSyncListing){
			     strSelectedDriveName = "Sync";
			    }else{
			     strSelectedDriveName = "IDrive";
			    }
			   }
				
			 
				
				
		strRootPhotoPath = strSelectedDrivePath;
     swipeView=(SwipeRefreshLayout) oView.findViewById(R.id.swipe_container); 
		listView = (ListView) oView.findViewById(R.id.lv_files);
		filePathView= (TextView) oView.findViewById(R.id.tv_file_path);
		filePathView.setSelected(true);
		restore_bottom_layout=(LinearLayout) oView.findViewById(R.id.restore_bottom_layout) ;
	     cancel_restore_bottom_layout=(LinearLayout) oView.findViewById(R.id.cancel_restore_bottom_layout) ;
			
		dummyView = (ImageView) oView.findViewById(R.id.imgdummy);
		dummyView.setVisibility(View.GONE);

		 options = new DisplayImageOptions.Builder()
		 .showImageOnLoading(R.drawable.icon_thumbnail_loading)
		 .cacheInMemory(true).cacheOnDisk(true) .considerExifParams(false).handler(new Handler())
	    	.resetViewBeforeLoading(false)
	    	.build();
		

		 but_restore=(Button) oView.findViewById(R.id.but_restore) ;
			but_select_all=(Button) oView.findViewById(R.id.but_select_all) ;
			img_cancel_restore=(ImageView) oView.findViewById(R.id.img_cancel_restore) ;
				SharedPreferences setting = getActivity().getSharedPreferences("IDrivePrefFile", 0);
			    
				  
				 strSyncEnabled = setting.getString("syncEnabled", "");
				 
				 swipeView.setOnRefreshListener(this);
				 swipeView.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"),Color.parseColor("#0086cb"),Color.parseColor("#a685b4"));
				 
				  listView.setOnItemClickListener(myClickListener);
				  
				  listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					
				 
				 // The cancel-restore bar appears at start when downloads are pending for this
				 // mode, counted with flag "1" in sync listing and "0" otherwise.
				 if(  Utility.isSyncListing){
				  if(Utility.getAllFilesForDownload_count(act,"1")>0){
					  cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
					  
				  }
				  else{
					  cancel_restore_bottom_layout.setVisibility(View.GONE);
				  }
				 }
				 else{
					 if(Utility.getAllFilesForDownload_count(act,"0")>0){
						  cancel_restore_bottom_layout.setVisibility(View.VISIBLE);

					 }
					 else{
						  cancel_restore_bottom_layout.setVisibility(View.GONE);

					 }
				 }
					
				 img_cancel_restore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showDialog(22);   
						}
					});
				 
				  
				    
				    // Toggles the whole selection. When every row is already in checkBoxMap, the
				    // map is emptied and the folder count reset. Otherwise every cursor row is
				    // added the way a single tap adds it, with phone-folder flags, folder counting
				    // and offline_menu_item entries. Then the button text and the action-mode menu
				    // are refreshed.
				    but_select_all.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							Cursor item = (Cursor) myListAdapter.getCursor();
							
							if(myListAdapter.getCount()==myListAdapter.checkBoxMap.size())
							{
								myListAdapter.checkBoxMap.clear();
								// findViewById returns a single checkbox from the list view, so
								// only that view is changed directly. The redraw at the end
								// refreshes the rows.
								CheckBox checkBox_indi = (CheckBox)listView.findViewById(R.id.delete_file_checkbox);
								checkBox_indi.setChecked(false);
								
								resfolderCount=0;
								but_select_all.setText(R.string.btn_select_all);
							}
							else {
								
								   // moveToFirst followed by do-while visits every row once. A
								   // null or empty cursor adds nothing.
								   if(item != null && item.getCount() > 0){
									item.moveToFirst();
									do{
										int index = item.getColumnIndex("filename");
										String filename = item.getString(index);

										index = item.getColumnIndex("filetype");
										String filetype = item.getString(index);
										
										
										index = item.getColumnIndex("lastmodifieddate");
										String lmd = item.getString(index);
										
										
										index = item.getColumnIndex("hasthumbnail");
										String fileThumb = item.getString(index);
										
										index = item.getColumnIndex("version");
										String fileVersion = item.getString(index);
										 
										// Uses the same join as a row tap, so select all and
										// single taps produce the same keys.
										String fullPath="";
										 if(strSelectedDrivePath.endsWith("/")){
											 	 fullPath=strSelectedDrivePath+filename;
											 
										 }else{
												
											  	 fullPath= strSelectedDrivePath+"/"+filename;
										 } 
										 
										isphonefolder_selected = false;
										     
											CheckBox checkBox_indi = (CheckBox)listView.findViewById(R.id.delete_file_checkbox);
											  HashMap<String, String> selectedFiles = new HashMap<String, String>();
											  
										try {
											fileDb = new FileInfoDB(getActivity().getApplicationContext());
											fileDb.open();
						
											
												 if(fileDb.isPhoneFolder(fullPath))
												 {
													 if(fileDb.isMyPhoneFolder(fullPath)){
													  ismyphonefolder_selected= true;
													 }
													  isphonefolder_selected = true;
												 }
												 else
												 {
														if(fileDb.isPhoneFolder(strSelectedDrivePath)){
															 if(fullPath.endsWith("Contacts")||fullPath.endsWith("Photos")||fullPath.endsWith("Videos")||fullPath.endsWith("Calendar")||fullPath.endsWith("Call Logs")||fullPath.endsWith("Other Files")||fullPath.endsWith("SMS")||fullPath.endsWith("Apps")||fullPath.endsWith("Music"))
														 {
															 ismyphonefolder_selected= true;
														  isphonefolder_selected = true;
																					  }
														
													}
													
												}
											
										} catch(Exception e){}
									
										if (filetype.equals("0"))
											
												{	 
													selectedFiles.put("filetype","folder");
													selectedFiles.put("filethumb", fileThumb);
													selectedFiles.put("filename", filename);
													selectedFiles.put("fileversion", fileVersion);
													
													myListAdapter.checkBoxMap.put(fullPath,selectedFiles,isphonefolder_selected);  // Add to Map
													resfolderCount++;
													offline_menu_item.put(filename, "false");
													
													if(is_only_files_selected)
													{
														is_only_files_selected=false;
													}
													
												}
												else {
													selectedFiles.put("filetype","file");
													
													selectedFiles.put("filethumb", fileThumb);
													selectedFiles.put("filename", filename);
													selectedFiles.put("fileversion", fileVersion);
													
													myListAdapter.checkBoxMap.put(fullPath,selectedFiles,isphonefolder_selected);  // Add to Map
													offline_menu_item.put(filename, "true");
												}
										 checkBox_indi.setChecked(true);
									}while (item.moveToNext());
								}
								}
								if(myListAdapter.getCount()==myListAdapter.checkBoxMap.size())
								{
									but_select_all.setText(R.string.btn_deselect_all);

								}
								else
								{
									but_select_all.setText(R.string.btn_select_all);
								}
								
							if (oActionMode != null) {
								oActionMode.invalidate();
								
							}
							
							myListAdapter.notifyDataSetChanged();
							
						}
					});
				    
				   
					
					// Starts restoring the selection, with a confirmation dialog when folders are
					// included, then ends the action mode.
					but_restore.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							restoreAllFilesAndFolder();
							if (oActionMode != null) {
								oActionMode.finish();
								
							}
						}
					});
		
				  
				  // Starts selection mode with the pressed row as the first item. If a mode is
				  // already running, it hides the restore bar and returns false so the event is
				  // not consumed. It also records the row's gallery position in itemPostion for a
				  // later rename.
				  listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(
			AdapterView<?> parent, final View view, final int position, long id) {
				if (oActionMode != null) {
					restore_bottom_layout.setVisibility(View.GONE);
					
				    return false;
				}

				// getEditMode clears checkBoxMap and starts the action mode before this row is
				// added, so the selection starts with exactly this item.
				getEditMode();
				Cursor item = (Cursor) listView.getItemAtPosition(position);
				

				if(item != null){
				
					int index = item.getColumnIndex("filename");
					String filename = item.getString(index);
	
					index = item.getColumnIndex("filetype");
					String filetype = item.getString(index);
					
					
					index = item.getColumnIndex("lastmodifieddate");
					String lmd = item.getString(index);
					
					
					index = item.getColumnIndex("hasthumbnail");
					String fileThumb = item.getString(index);
					
					index = item.getColumnIndex("version");
					String fileVersion = item.getString(index);
					String fullPath="";
					 if(strSelectedDrivePath.endsWith("/")){
						 	 fullPath=strSelectedDrivePath+filename;
						 
					 }else{
							
						  	 fullPath= strSelectedDrivePath+"/"+filename;
					 } 
					 
					 
					 // Same MD5 key as getThumbDetails: folder path, name and date joined without
					 // separators.
					 ArrayList<FileInfo> filenameList = ArrayListContainer.getGalleryFilesWithThumb();
					 
					 String temp= strSelectedDrivePath+filename+lmd;
					 String generateMD5Hash = MD5.md5(temp);
						FileInfo fileinfo;
						// Sync flag "1" only in sync listing with sync enabled, matching the click
						// handler.
						if(Utility.isSyncListing){
					    if(strSyncEnabled.endsWith("YES")){
						 fileinfo = new FileInfo(filename, strSelectedDrivePath,generateMD5Hash,"1");
					    }else{
					      fileinfo = new FileInfo(filename, strSelectedDrivePath,generateMD5Hash,"0");
					    }
					   }
					   else{
					     fileinfo = new FileInfo(filename, strSelectedDrivePath,generateMD5Hash,"0");
					   }
					   itemPostion = filenameList.indexOf(fileinfo);
					    
					 isBackPressed=false;
					 
					isphonefolder_selected = false;
					     
						CheckBox checkBox_indi = (CheckBox)view.findViewById(R.id.delete_file_checkbox);
						  HashMap<String, String> selectedFiles = new HashMap<String, String>();
					try {
						fileDb = new FileInfoDB(getActivity().getApplicationContext());
						fileDb.open();
	
						
							 if(fileDb.isPhoneFolder(fullPath))
							 {
								 if(fileDb.isMyPhoneFolder(fullPath))
								 {
								     ismyphonefolder_selected= true;
								 }
								  isphonefolder_selected = true;
							 }
							 else
							 {
									if(fileDb.isPhoneFolder(strSelectedDrivePath)){
										 if(fullPath.endsWith("Contacts")||fullPath.endsWith("Photos")||fullPath.endsWith("Videos")||fullPath.endsWith("Calendar")||fullPath.endsWith("Call Logs")||fullPath.endsWith("Other Files")||fullPath.endsWith("SMS")||fullPath.endsWith("Apps")||fullPath.endsWith("Music"))
										 {
											 ismyphonefolder_selected= true;
											  isphonefolder_selected = true;
										 }
									}
								}
							
						} catch(Exception e){}
					if (filetype.equals("0"))
						{	 
							selectedFiles.put("filetype","folder");
							selectedFiles.put("filethumb", fileThumb);
							selectedFiles.put("filename", filename);
							selectedFiles.put("fileversion", fileVersion);
							
							myListAdapter.checkBoxMap.put(fullPath,selectedFiles,isphonefolder_selected);  // Add to Map
							resfolderCount++;
							
							offline_menu_item.put(filename, "false");
							if(is_only_files_selected)
							{
								is_only_files_selected=false;
							}
						}
						else {
							selectedFiles.put("filetype","file");
							
							selectedFiles.put("filethumb", fileThumb);
							selectedFiles.put("filename", filename);
							selectedFiles.put("fileversion", fileVersion);
							
							myListAdapter.checkBoxMap.put(fullPath,selectedFiles,isphonefolder_selected); 
							offline_menu_item.put(filename, "true");
						}
					 checkBox_indi.setChecked(true);
					 if(myListAdapter.getCount()==myListAdapter.checkBoxMap.size())
					 {
						 but_select_all.setText(R.string.btn_deselect_all);

					 }
					 oActionMode.invalidate();

				} 

				return true;
			}

				});

		textMiddle = (TextView) oView.findViewById(R.id.tv_Nofile);
		 textNoFile = (TextView) oView.findViewById(R.id.tv_NofileItem);
	    photo_empty_logo = (ImageView) oView.findViewById(R.id.photo_empty_logo);
		 titleProgressBar = (ProgressBar) oView
				.findViewById(R.id.titleprogress);

		// Until the loader finishes, the middle text shows loading and the empty views stay
		// hidden. onLoadFinished replaces this state.
		textMiddle.setText(R.string.loading);
		textMiddle.setVisibility(View.VISIBLE);
		photo_empty_logo.setVisibility(View.GONE);
		textNoFile.setVisibility(View.GONE);
		 
		 // Arriving from sign-up shows dialog 1 over the first load.
		 if(isFromSignup){
		     showDialog(1);
		 }
		titleProgressBar.setVisibility(View.VISIBLE);
		// The root shows the home label instead of "/".
		if (strSelectedDrivePath.equals("/")
				|| strSelectedDrivePath.equals("")) {

			
			filePathView.setText(R.string.home);
			
		} else {
			filePathView.setText(strSelectedDrivePath);
		}
		
		// Title rules. An empty drive name gets the running-backups or default title. In sync
		// listing the drive name is shown as it is. Otherwise, a name containing this device's ID
		// is resolved through the device list, after being marked as this phone when it also
		// contains the model name.
		if (strSelectedDriveName.equals("")) {
			if(Utility.isSyncListing && strSyncEnabled.endsWith("YES"))
			{
				getSherlockActivity().getSupportActionBar().setTitle(R.string.running_backups);
			}
			else
			{
			getSherlockActivity().getSupportActionBar().setTitle(
					R.string.idrive);
			}
		} else {
		try{
			if(Utility.isSyncListing && strSyncEnabled.endsWith("YES"))
			{
				getSherlockActivity().getSupportActionBar().setTitle(strSelectedDriveName);
			}
			else
			{
			if (strSelectedDriveName.indexOf(strDeviceID)!=-1) {
				
				if (strSelectedDriveName.indexOf(strDeviceName)!=-1) {
					isMyPhone = true;
					strSelectedDriveName = "My Phone Backup";
			
					
				}
				strSelectedDriveName=	getDriveNameFromDeviceList(strSelectedDriveName);				  
			}
		
			getSherlockActivity().getSupportActionBar().setTitle(strSelectedDriveName);
			}
		}
		catch (Exception e) {
			// Any failure while resolving the title falls back to the default title.
			getSherlockActivity().getSupportActionBar().setTitle(
					R.string.idrive);
		}
		}

		// Prepare and initialize (on first access) an list adapter for the listView
		footerView =  inflater.inflate(R.layout.footerview, null);
		footerView.setClickable(false);
		// The adapter starts with no cursor; onLoadFinished supplies one.
		myListAdapter = new FileListAdapter(getActivity(), null,tinyImageFetcher,options,mloader);

       // The footer holds the folder and file count view. It is added before setAdapter, which
       // ListView requires on older platforms.
       listView.addFooterView(footerView);
		 listView.setAdapter(myListAdapter);
	   final com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
     
     // The scroll listener wraps the Universal Image Loader instance with pause-on-scroll off and
     // pause-on-fling on, and it also gets the swipe view. It is created once and reused.
     if (listener == null) {
     listener =new ScrollListener(imageLoader,pauseOnScroll,pauseOnFling,listView,swipeView);
     myListAdapter.notifyDataSetInvalidated();
      }
     listView.setOnScrollListener(listener);
     
     
      // In sync mode, the sync table for the folder is refreshed before the first query runs.
      if(strSyncEnabled.endsWith("YES")&&Utility.isSyncListing)
      {
       Utility.refreshFileTable(strSelectedDrivePath, getSherlockActivity().getApplicationContext());
      }
		    
		// The first load uses loader id 1; refreshLoader later restarts it with 0 or 1.
		getActivity().getSupportLoaderManager().initLoader(1, null, this);
		countView = (TextView) footerView.findViewById(R.id.tv_filecount);
		countView.setVisibility(View.GONE);
		
		 // Search and shortcut launches open the item directly. The breadcrumb first drops its
		 // last segment because goToFilesScreen appends "/" and the drive name again, so "/A/B"
		 // becomes "/A" and then "/A/B" once more.
		 if(isFromSearch != null &&  (isFromSearch.equalsIgnoreCase("search") || isFromSearch.equalsIgnoreCase("shortcut")))
		 {
		  
		  pathToDisplay=pathToDisplay.substring(0,pathToDisplay.lastIndexOf("/"));
			
		   goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
		
		 }
		 
		 // Welcome launches open the remembered item, then override the title and extend the
		 // breadcrumb with the my-files label unless coming back.
		 if(isFromSearch != null && isFromSearch.equalsIgnoreCase("welcome"))
		 {
			 goToFilesScreen(welcomeitemname, welcomeitempath);
			  getSherlockActivity().getSupportActionBar().setTitle(R.string.item_my_files);
			 if (strSelectedDrivePath.equals("/")
						|| strSelectedDrivePath.equals("")) {

					
					filePathView.setText(R.string.home);
					
				} else {
					
					if(!fromBack){
					  pathToDisplay = pathToDisplay + "/"+ getResources().getString(R.string.item_my_files);
					}
					filePathView.setText(pathToDisplay);
				}
		 }
		 
		  //autocamera
		 
		 if(ShowAutocameraDialog){
		  ShowAutocameraDialog=false;
		     Boolean isAutoUploadEnabled = getSherlockActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getSherlockActivity().getApplicationContext()),0).getBoolean("Autocameraupload", false);
		     if(!isAutoUploadEnabled){
		        SharedPreferences settings = getActivity().getSharedPreferences(
				    "IDrivePrefFile", 0);
				    Boolean canShowDialog = settings.getBoolean("canshowdailog", false);  
				    if(!canShowDialog){
				     SharedPreferences.Editor edit = settings.edit();
				    edit.putBoolean("canshowdailog", true);
				    edit.commit();
				    showDialog_forautoUpload(17);
				    }
		     }
		  }
		 
		 //autocamera ends

							if(Utility.getFilelistRefreshPref(getActivity())||Utility.getFilelistRefreshPrefInstagram(getActivity()))
							{
							  // A pending refresh request, regular or Instagram, reloads from the
							  // server once and clears whichever of the two flags were set.
							  refreshListing();
							  
							  if(Utility.getFilelistRefreshPref(getActivity()))
							  {
							      Utility.setFilelistRefreshPref(getActivity(), false);
							  }
							  if(Utility.getFilelistRefreshPrefInstagram(getActivity()))
							  {
							      Utility.setFilelistRefreshPrefInstagram(getActivity(), false);
							  }
                }
		
		IntentFilter	screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

		return oView;
	}

    /**
     * Enters selection mode. The restore bar is shown except at the root, the adapter switches to
     * edit mode with an empty checkBoxMap, and the action mode starts with
     * fileListingActionModeCallback, its handle kept in oActionMode.
     */
    public void getEditMode(){
    	but_select_all.setText(R.string.select_all_txt);
    	if(!strSelectedDrivePath.equals("/")){
            restore_bottom_layout.setVisibility(View.VISIBLE);
    	}
    	else{
            restore_bottom_layout.setVisibility(View.GONE);
    	}
        myListAdapter.setMode(Constants.EDIT_MODE);
        myListAdapter.checkBoxMap.clear();//clear all the selected items
        myListAdapter.notifyDataSetChanged();
        oActionMode = this.getSherlockActivity().startActionMode(fileListingActionModeCallback);
    }
	/*We will remove fragment with tag dialog*/
    public void removeDialog(){
    	// Only a dialog shown under the "dialog" tag is closed; the upgrade and auto-upload
    	// dialogs use other tags and stay open. Errors are swallowed.
    	try{
        	DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
        	if(dialogFragment != null){
        		dialogFragment.dismiss();
        	}
    	}
    	catch (Exception e) {
    		
		}
    }
    /**
     * Detaches a fragment tagged with the id's text if one exists, then shows a new
     * MyDialogfileFragment for that id under the tag "dialog", which is the tag removeDialog
     * dismisses. The new dialog is also kept in newFragment.
     */
    public void showDialog(int id)
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        Fragment prevFragment = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if(prevFragment != null)
            fragmentTransaction.detach(prevFragment);

            newFragment = new MyDialogfileFragment(this,id);
            newFragment.show(fragmentTransaction, "dialog");
    }
    /**
     * Same as showDialog, but tagged "upgrade", so removeDialog leaves it open.
     */
    public void showUpgradeDialog(int id)
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        Fragment prevFragment = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if(prevFragment != null)
            fragmentTransaction.detach(prevFragment);

            newFragment = new MyDialogfileFragment(this,id);
            newFragment.show(fragmentTransaction, "upgrade");
    }
    
    /**
     * Tagged "auto", so removeDialog leaves the auto-upload prompt open.
     */
    void showDialog_forautoUpload(int id) {
    	
        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();

        Fragment prevFragment = getFragmentManager().findFragmentByTag(String.valueOf(id));
        if(prevFragment != null)
        fragmentTransaction.detach(prevFragment);

        newFragment = new MyDialogfileFragment(this,id);
        newFragment.show(fragmentTransaction, "auto");
		
	} 

	/**
	 * Posts the account credentials to the quota endpoint, reads the whole reply and parses it
	 * with XMLParser mode 22. On SUCCESS, the first row's total and used quota, file count, plan
	 * type and end date are saved to preferences and "SUCCESS" is returned. Otherwise it returns
	 * an error text, or null when an invalid server address started a server lookup. Runs on the
	 * GetQuotaTask thread.
	 */
	private String getAccQuota(){
        InputStream in = null;
        ByteArrayOutputStream buffer = null;
		SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		String username = "" , password = "", strEncPass = "";
		username = settings.getString("idrivesync_username", username);
		password = settings.getString("idrivesync_password", password);
		settings.getString("idrive_sync_server_address", password);
		strEncPass = settings.getString("encpassword", strEncPass);
		
		// A stored private key is decrypted before it is sent. An empty one is left out of the
		// request.
		if (strEncPass != null && !strEncPass.equalsIgnoreCase(""))
		{
			strEncPass = Utility.getDecryptedPvtKey(getActivity(), strEncPass);
		}
		
		String strUrl = "https://www.cloudstore.example/appjsp/LiteAccountInfo.jsp";
		String strResponse = null;
		
		try 
		{			
		    	in = OpenHttpConnectionForServerAddressForQuota(strUrl,username,password, strEncPass);
		    	buffer = new ByteArrayOutputStream();
		        byte[] data = new byte[8192];
		        int len;
		        // Reads in 8192-byte chunks until read returns -1, so a reply of any length is
		        // collected.
		        while ((len = in.read(data)) >= 0) {
		            buffer.write(data, 0, len);
		        }
		        data = buffer.toByteArray();
		    	String strStatus = new String(data,"UTF-8");
		    	
				// A blank reply is treated as an error.
				if(strStatus.trim().equals("")){
					strResponse = getResources().getString(R.string.error);
					return strResponse;
				}
				XMLParser xmlParser = new XMLParser(22,getActivity());
				xmlParser.parseDocument(strStatus);
				String response = xmlParser.getResponse();
				
				if (response.equalsIgnoreCase("SUCCESS"))
				{
					ArrayList<Hashtable<String, String>> totalList = xmlParser.getTotalList();
					// A SUCCESS reply with no rows, or without totalquota, is reported as an
					// error. Quota values are saved only when totalquota is present.
					if(totalList != null && totalList.size() >0){
					Hashtable<String, String> tempTableData = totalList.get(0);
					String totalQuota = tempTableData.get("totalquota");
					String usedQuota = tempTableData.get("usedquota");
					String fileCount = tempTableData.get("fcount");
					String planType = tempTableData.get("playtype");
					String endDate = tempTableData.get("enddate");
					if(totalQuota != null){
						
							SharedPreferences.Editor edit = settings.edit();
	                        edit.putString("synctotalquota", totalQuota);
	                        edit.putString("syncusedquota", usedQuota);
                            edit.putString("syncfilecount", fileCount);
	                        edit.putString("playtype", planType);
                            edit.putString("enddate",endDate);
                            edit.commit();
						 
					}
					else
				        strResponse = getResources().getString(R.string.error);
					}
					else
				        strResponse = getResources().getString(R.string.error);

					// No error text was set on the success path, so the result becomes "SUCCESS".
					if (strResponse == null)
						strResponse = "SUCCESS";
				}
				else 
				{
					// An invalid server address starts getServerThreadCall in the background and
					// returns null without retrying this request.
					if (response.indexOf("INVALID SERVER ADDRESS") != -1) 
					{
						getServerThreadCall();
					}
					else 
					{
						strResponse = xmlParser.getErrorMessage();
					}
				}
		}		
		catch (ClientProtocolException e) {
			// Each failure maps to a string-resource message. An IOException, including the one
			// the connection helper rethrows, becomes the no-internet text.
			strResponse = getResources().getString(R.string.clientprotocolerror);
		}
		catch (IOException e1) {
			strResponse = Utility.getNoInternetErrorMessage(context);
		}
		catch (Exception e3) {
			strResponse = getResources().getString(R.string.requestfailederror);
		}
		finally
		{
			if(in != null)
			{
				try {
					in.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if(buffer != null)
				{
					try {
						buffer.close();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return strResponse;
	}

	/**
	 * Opens an HTTPS POST whose form body holds USERNAME, PASSWORD and, when non-empty, pvtkey,
	 * each URL-encoded as UTF-8. It asks for gzip and wraps the reply stream in a GZIPInputStream
	 * when the server answers with gzip. Any IOException is replaced by one carrying the
	 * server-not-responding text. The caller owns and closes the returned stream.
	 */
	private InputStream OpenHttpConnectionForServerAddressForQuota(String strUrl, String username, String password, String strEncPass) throws IOException, ClientProtocolException 
	{
		InputStream in = null;
		URL url = null;		
		DataOutputStream wr = null;
		HttpsURLConnection httpConn = null;

		try {
			
			if (strEncPass == null)
			{
				strEncPass = "";
			}			
			// URLEncoder turns a space into a plus sign, so user name "a b" is sent as
			// "USERNAME=a+b".
			String urlParameters =  "USERNAME=" + URLEncoder.encode(username,"UTF-8")+"&PASSWORD=" + URLEncoder.encode(password,"UTF-8");
			
			if (!strEncPass.equals(""))
			{
				urlParameters = urlParameters + "&pvtkey=" + URLEncoder.encode(strEncPass,"UTF-8");
			}
			
			if (url == null) 
			{
				url = new URL(strUrl);
			}
			httpConn = (HttpsURLConnection) url.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			
		    wr = new DataOutputStream(httpConn.getOutputStream());  
		    wr.writeBytes(urlParameters);  
		    wr.flush();  
		    wr.close();
			
			in = httpConn.getInputStream();				
			// Only a gzip Content-Encoding is unwrapped; any other encoding is returned as it
			// arrives.
			String encodingType = httpConn.getContentEncoding();
		    if (encodingType != null && encodingType.equalsIgnoreCase("gzip")) 
		    {
		    	InputStream gzIn = new GZIPInputStream(in);
		    	in = gzIn;
			}
		}
		catch (ClientProtocolException clProEx) 
		{
			throw new ClientProtocolException(clProEx.getMessage());
		}
		catch (IOException e1) 
		{
			throw new IOException(getResources().getString(R.string.servernorespond));
		}
		return in;
	}

	/**
	 * Acts on the quota result on the UI thread. SUCCESS reloads the saved quota values and
	 * decides whether the quota is full: if a quota-exceeded baseline is stored it is compared
	 * with the total, otherwise used is compared with total, and not-less-than means full. Invalid
	 * credentials or a canceled account wipe local data and log out. Any other result is shown as
	 * a toast.
	 */
	public void onQuotaTaskCompleted()
	{
		
		String result = getQuotaTask.getResult();
		if(result != null && result.equalsIgnoreCase("SUCCESS"))
		{
				SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
				totalQuota = settings.getString("synctotalquota", totalQuota);
				usedQuota = settings.getString("syncusedquota", usedQuota);
				// Formatted sizes are kept for display, while totalQuota and usedQuota stay as raw
				// byte strings for the comparisons and ForFullQuota.
				totalspace = getFileSize(totalQuota);
				usedspace = getFileSize(usedQuota);
				Double dTotalQuota = Double.parseDouble(totalQuota);
				Double dUsedQuota = Double.parseDouble(usedQuota);
				if (settings.contains("totalQuotaWhenQuotaExceeded")) 
				{
					Double dExceedQuota = Double.parseDouble(settings.getString("totalQuotaWhenQuotaExceeded", usedQuota));
					// Example: total 10737418240 and baseline 10737418240 are equal, so the
					// account counts as full and ForFullQuota runs. A total of 21474836480 is
					// greater than that baseline, so nothing happens.
					if (!(dExceedQuota < dTotalQuota)) 
					{
						ForFullQuota();
					}
				}
				else if (!(dUsedQuota < dTotalQuota))
				{
					ForFullQuota();
				}
	
		}
		else if(result != null && (result.toLowerCase().indexOf("invalid username or password") != -1 
				|| result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("INVALID USER")))
		{

			
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), getResources().getString(R.string.autoLogOutMessage),Toast.LENGTH_SHORT).show();
		}
		else if (result != null && result.equalsIgnoreCase("you are trying to access a canceled account."))
		{
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), getResources().getString(R.string.autoLogOutMessage),Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(getActivity(),result, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Formats a byte count with binary units and two decimals, rounded half up. "1572864" is above
     * 1048576 but not above 1073741824, so it becomes "1.5 MB". Exactly 1048576 is not above the
     * limit and shows as "1024.0 KB", and "512" gives "0.5 KB". Text that does not parse counts as
     * 0 and gives "0.0 KB".
     */
    private String getFileSize(String strBytes)
    {
    	String disp ="";
        double file_sized = 0.00;

            try
            {
            	file_sized = Double.valueOf(strBytes);
            }
            catch (Exception nfex)
            {
            	// preventing runtime exception in case the numberformat is wrong
            }
            if(file_sized > 1024*1024*1024)
            {
	    		file_sized = file_sized/(1024*1024*1024);
	    		BigDecimal sizeBD = new BigDecimal(file_sized);
	    		sizeBD = sizeBD.setScale(2,BigDecimal.ROUND_HALF_UP);
	    		disp = sizeBD.doubleValue()+" GB";
	    	}
	    	else if(file_sized > 1024*1024)
	    	{
	    		file_sized = file_sized/(1024*1024);
	    		BigDecimal sizeBD = new BigDecimal(file_sized);
	    		sizeBD = sizeBD.setScale(2,BigDecimal.ROUND_HALF_UP);
	    		disp = sizeBD.doubleValue()+" MB";
	    	}
	    	else
	    	{
	    		file_sized = file_sized/(1024);
	    		BigDecimal sizeBD = new BigDecimal(file_sized);
	    		sizeBD = sizeBD.setScale(2,BigDecimal.ROUND_HALF_UP);
	    		disp = sizeBD.doubleValue()+" KB";
	    	}
        return disp;
    }

    /**
     * If Utility.isAccountUpgraded reports no upgrade for these used and total values, upgrade
     * dialog 23 is shown. Otherwise the sync-quota-full flag in preferences is set to "false".
     */
    private void ForFullQuota()
    {
		if(!Utility.isAccountUpgraded(getActivity(),usedQuota,totalQuota))
		{
			showUpgradeDialog(23);
		}
		else
		{
			SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("issyncquotafull", "false");                    
			editor.commit();
		}
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	act = activity;
            mListener = (OnItemSelectedListener) activity;
            context = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }

    }

    @Override
    public void onDestroy() {
        try{
            LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(downloadReceiver);
			getActivity().unregisterReceiver(updateFileAdapterReceiver);
			getActivity().unregisterReceiver(offlineprogressReceiver);
			getActivity().unbindService(mConnection);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressReciever);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressRecieverSync);
            super.onDestroy();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Finds the first device entry that holds the value "/" + driveId + "/" and returns its
     * URL-decoded "Name". When none matches, the URL-decoded driveId itself is returned, so
     * "Tab%20A" gives "Tab A".
     */
    String getDriveNameFromDeviceList(String driveId){
    	 String DriveName = null;
    	ArrayList<Hashtable<String, String>> deviceList = DeviceList.getDeviceList();
		if (deviceList != null && deviceList.size() > 0 ) {
		Hashtable<String, String> myHashTable;
		
		for (Iterator<Hashtable<String, String>> it = deviceList.iterator(); it
				.hasNext();) {
			myHashTable = it.next();

			if (myHashTable.containsValue("/" + driveId + "/")) {
				DriveName = myHashTable.get("Name");
				
			    break;				
			}	
		}  
		}
		if(DriveName != null)
		{
			try {
				DriveName = URLDecoder.decode(DriveName,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else
		{
	    	try {
	    		driveId = URLDecoder.decode(driveId,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
	    	DriveName = driveId;
		}
		return DriveName;
    }

	public void goToFilesScreen(String itemName, String itemPath) {

		// For every completed Facebook backup id equal to the device identifier resolved for
		// itemName, a DeleteFacebookBackupRequest is sent on the thread pool from API 14 onward.
		ArrayList<String> fb_idListWithStatusList = Utility
				.getFb_idList_withstatus(getActivity()
						.getApplicationContext(),
						"completed");
		String fb_id = Utility.getDeviceidentifier(itemName,
				DeviceList.getDeviceList());
		for (int i = 0; i < fb_idListWithStatusList.size(); i++) {
			if (fb_id.equalsIgnoreCase(fb_idListWithStatusList.get(i))) {
				DeleteFacebookBackupRequest deletRequest = new DeleteFacebookBackupRequest(
						getActivity().getApplicationContext());
				if (Build.VERSION.SDK_INT >= 14) {
					deletRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { fb_id });
				} else {
					deletRequest.execute(new String[] { fb_id });
				}

			}
		}
		myListAdapter.changeCursor(null);
		// In landscape with a branding pane, the pane is replaced. Unless the welcome load already
		// finished, progress dialog 1 is shown and isfromWelcome is set so onLoadFinished closes
		// the dialog. The orientation lock is then released.
		if (getSherlockActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

			if (getSherlockActivity().getSupportFragmentManager()
					.findFragmentById(R.id.branding_fragment) != null) {
				isbackupAll = true;
				if (!isLoadingFinished_forwelcome) {
					if (!newFragment.isVisible()) {
						showDialog(1);
					}
					isfromWelcome = true;
				}

				BrandingFragment brandingFragment = new BrandingFragment();
				getSherlockActivity().getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.branding_fragment, brandingFragment)
						.commit();
			}

			getSherlockActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		getSherlockActivity().invalidateOptionsMenu();

		countView.setVisibility(View.GONE);
		myListAdapter.changeCursor(null);

		textMiddle.setText(R.string.loading);

		textMiddle.setVisibility(View.VISIBLE);
		titleProgressBar.setVisibility(View.VISIBLE);
		photo_empty_logo.setVisibility(View.GONE);
		textNoFile.setVisibility(View.GONE);

		// For the fixed category names, root-phone status is judged from the current folder, which
		// is the parent. For other items it comes from the item path itself, and media subfolders
		// are checked against the part of the path before the category name.
		if (itemName.equals("Contacts") || itemName.equals("Photos")
				|| itemName.equals("Videos") || itemName.equals("Calendar")
				|| itemName.equals("Call Logs")
				|| itemName.equals("Other Files") || itemName.equals("SMS")
				|| itemName.equals("Apps") || itemName.equals("Music")) {
			try {
				fileDb = new FileInfoDB(getActivity().getApplicationContext());
				fileDb.open();
				isRootPhoneFolder = fileDb
						.isPhoneFolder(strSelectedDrivePath);

				if (isRootPhoneFolder) {
					isMyPhoneFolder = fileDb
							.isMyPhoneFolder(strSelectedDrivePath);
				}
			} catch (Exception e) {

			}

		} else {
			isRootPhoneFolder = false;
			if (itemPath.indexOf("/Photos/") != -1
					|| itemPath.indexOf("/Videos/") != -1
					|| itemPath.indexOf("/Apps/") != -1
					|| itemPath.indexOf("/Music/") != -1
					|| itemPath.indexOf("/Other Files/") != -1) {
				try {

					String rootPath = "";

					// Cuts the current path where the category name starts in itemPath. With
					// current "/Dev_1/Photos" and item "/Dev_1/Photos/Trip", indexOf("Photos") is
					// 7, so rootPath is "/Dev_1/".
					if (itemPath.indexOf("/Photos/") != -1) {
						rootPath = strSelectedDrivePath.substring(0,
								itemPath.indexOf("Photos"));
					} else if (itemPath.indexOf("/Videos/") != -1) {
						rootPath = strSelectedDrivePath.substring(0,
								itemPath.indexOf("Videos"));
					} else if (itemPath.indexOf("/Apps/") != -1) {
						rootPath = strSelectedDrivePath.substring(0,
								itemPath.indexOf("Apps"));
					} else if (itemPath.indexOf("/Music/") != -1) {
						rootPath = strSelectedDrivePath.substring(0,
								itemPath.indexOf("Music"));
					} else if (itemPath.indexOf("/Other Files/") != -1) {
						rootPath = strSelectedDrivePath.substring(0,
								itemPath.indexOf("Other Files"));
					}
					isRootPhoneFolder = fileDb.isPhoneFolder(rootPath);

				} catch (Exception e) {
					e.printStackTrace();
					isRootPhoneFolder = false;
				}
			}
			try {
				fileDb = new FileInfoDB(getActivity().getApplicationContext());

				fileDb = new FileInfoDB(getActivity().getApplicationContext());
				fileDb.open();
				isPhoneFolder = fileDb.isPhoneFolder(itemPath);

				if (isPhoneFolder) {
					isMyPhoneFolder = fileDb.isMyPhoneFolder(itemPath);
				} else {
					isMyPhoneFolder = false;
				}
			} catch (Exception e) {

			}

		}
		// Root phone categories that have their own viewers leave this fragment unchanged. An
		// activity starts with the name, path and phone flags, and nothing below runs for them.
		if (isRootPhoneFolder && itemName.equals("Contacts")) {
			Intent homeintent = new Intent(getActivity(),
					ContactActivity.class);
			homeintent.putExtra("drivename", itemName);
			homeintent.putExtra("drivepath", itemPath);
			homeintent.putExtra("isrootphonefolder", isRootPhoneFolder);
			homeintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			homeintent.putExtra("displaytype", "contact");
			startActivity(homeintent);
		} else if (isRootPhoneFolder && itemName.equals("Calendar")) {
			Intent homeintent = new Intent(getActivity(),
					CalendarActivity.class);
			homeintent.putExtra("drivename", itemName);
			homeintent.putExtra("drivepath", itemPath);
			homeintent.putExtra("isrootphonefolder", isRootPhoneFolder);
			homeintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(homeintent);
		} else if (isRootPhoneFolder
				&& itemName.equals("Call Logs")) {
			Intent homeintent = new Intent(getActivity(), CallLogActivity.class);
			homeintent.putExtra("drivename", itemName);
			homeintent.putExtra("drivepath", itemPath);
			homeintent.putExtra("isrootphonefolder", isRootPhoneFolder);

			homeintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(homeintent);
		} else if (isRootPhoneFolder
				&& itemName.equals("SMS")) {
			Intent homeintent = new Intent(getActivity(), MySMSActivity.class);
			homeintent.putExtra("drivename", itemName);
			homeintent.putExtra("drivepath", itemPath);
			homeintent.putExtra("isrootphonefolder", isRootPhoneFolder);

			homeintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(homeintent);
		} else {
			// Deeper media paths, matched with or without a trailing slash so "/Dev_1/Photos"
			// itself also counts, mark the folder as a phone folder when the part before the
			// category is one.
			if (!isRootPhoneFolder) {
				if (itemPath.indexOf("/Photos/") != -1
						|| itemPath.indexOf("/Videos/") != -1
						|| itemPath.indexOf("/Apps/") != -1
						|| itemPath.indexOf("/Music/") != -1
						|| itemPath.indexOf("/Other Files/") != -1
						|| itemPath.indexOf("/Photos") != -1
						|| itemPath.indexOf("/Videos") != -1
						|| itemPath.indexOf("/Apps") != -1
						|| itemPath.indexOf("/Music") != -1
						|| itemPath.indexOf("/Other Files") != -1) {
					try {

						String rootPath = "";

						if (itemPath.indexOf("/Photos/") != -1
								|| itemPath.indexOf("/Photos") != -1) {
							rootPath = strSelectedDrivePath.substring(0,
									itemPath.indexOf("Photos"));
						} else if (itemPath.indexOf("/Videos/") != -1
								|| itemPath.indexOf("/Videos") != -1) {
							rootPath = strSelectedDrivePath.substring(0,
									itemPath.indexOf("Videos"));
						} else if (itemPath.indexOf("/Apps/") != -1
								|| itemPath.indexOf("/Apps") != -1) {
							rootPath = strSelectedDrivePath.substring(0,
									itemPath.indexOf("Apps"));
						} else if (itemPath.indexOf("/Music/") != -1
								|| itemPath.indexOf("/Music") != -1) {
							rootPath = strSelectedDrivePath.substring(0,
									itemPath.indexOf("Music"));
						} else if (itemPath.indexOf("/Other Files/") != -1
								|| itemPath.indexOf("/Other Files") != -1) {
							rootPath = strSelectedDrivePath.substring(0,
									itemPath.indexOf("Other Files"));
						}
						isRootPhoneFolder = fileDb.isPhoneFolder(rootPath);
						if (isRootPhoneFolder) {
							isPhoneFolder = true;

						}

					} catch (Exception e) {
						e.printStackTrace();
						isRootPhoneFolder = false;
					}
				}
			}

			// From here the item becomes the current folder. Null or empty values fall back to the
			// root and the default name.
			strSelectedDrivePath = itemPath;
			strSelectedDriveName = itemName;

			if (strSelectedDrivePath == null
					|| strSelectedDrivePath.equalsIgnoreCase("")) {
				strSelectedDrivePath = "/";
			}

			if (strSelectedDriveName == null
					|| strSelectedDriveName.equalsIgnoreCase("")) {
				strSelectedDriveName = "IDrive";
			}

			// Drops one trailing slash except at the root: "/A/" becomes "/A", and "/" stays.
			if ((strSelectedDrivePath.length() > "/".length())
					&& strSelectedDrivePath.endsWith("/")) {
				strSelectedDrivePath = strSelectedDrivePath.substring(0,
						strSelectedDrivePath.lastIndexOf("/"));
			}

			// Title and breadcrumb depend on the folder kind. The my-phone root uses the folder
			// name, other my-phone folders use the my-phone label, other phone folders use a name
			// from the device list, and the sync root uses the synced-files label. The breadcrumb
			// grows only when fromBack is false, and the root shows a fixed label.
			if (isPhoneFolder && isMyPhoneFolder) {
				if (isRootPhoneFolder) {
					// title set
					getSherlockActivity().getSupportActionBar().setTitle(
							Utility.truncateText(Utility
									.truncateText(strSelectedDriveName)));

					// path set
					if (strSelectedDrivePath.equals("/")
							|| strSelectedDrivePath.equals("")) {
						filePathView.setText(R.string.idriveonline);
					} else {
						if (fromBack == false) {
							pathToDisplay += "/"
									+ Utility
											.truncateText(Utility
													.truncateText(strSelectedDriveName));
						}
						filePathView.setText(pathToDisplay);
					}

				} else {
					// title set
					getSherlockActivity().getSupportActionBar().setTitle(
							Utility.truncateText(Utility
									.truncateText(getResources().getString(
											R.string.myphone))));

					// path set
					if (strSelectedDrivePath.equals("/")
							|| strSelectedDrivePath.equals("")) {
						filePathView.setText(R.string.idriveonline);
					} else {
						if (fromBack == false) {
							pathToDisplay += "/"
									+ Utility.truncateText(Utility
											.truncateText(getResources()
													.getString(
															R.string.myphone)));
						}
						filePathView.setText(pathToDisplay);
					}

				}
			} else if (isPhoneFolder && isMyPhoneFolder == false) {
				// title set
				getSherlockActivity().getSupportActionBar().setTitle(
						Utility.truncateText(Utility.getPhoneName(
								strSelectedDriveName, DeviceList.getDeviceList())));

				// path set
				if (strSelectedDrivePath.equals("/")
						|| strSelectedDrivePath.equals("")) {
					filePathView.setText(R.string.idriveonline);
				} else {
					if (fromBack == false) {
						if (pathToDisplay.equals("")) {
							pathToDisplay += "/"
									+ Utility.truncateText(Utility.getPhoneName(
											strSelectedDriveName,
											DeviceList.getDeviceList()));
						} else {
							// For a device folder that is not this phone and already has a
							// breadcrumb, the breadcrumb text itself is resolved through the
							// device list before the new segment is added.
							pathToDisplay = Utility.getPhoneName(pathToDisplay,
									DeviceList.getDeviceList())
									+ "/"
									+ Utility.truncateText(Utility.getPhoneName(
											strSelectedDriveName,
											DeviceList.getDeviceList()));
						}
					}
					filePathView.setText(pathToDisplay);
				}
			} else {
				if (strSyncEnabled.endsWith("YES") && Utility.isSyncListing
						&& strSelectedDrivePath.equals("/")) {
					getSherlockActivity().getSupportActionBar().setTitle(
							Utility.truncateText(Utility.truncateText(getResources()
									.getString(R.string.getsyncedfiles))));
					filePathView.setText(R.string.idriveonline);
				} else {
					// title set
					getSherlockActivity().getSupportActionBar().setTitle(
							Utility.truncateText(Utility
									.truncateText(strSelectedDriveName)));

					// path set
					if (strSelectedDrivePath.equals("/")
							|| strSelectedDrivePath.equals("")) {
						filePathView.setText(R.string.idriveonline);
					} else {
						if (fromBack == false) {
							pathToDisplay += "/"
									+ Utility
											.truncateText(Utility
													.truncateText(strSelectedDriveName));
						}
						filePathView.setText(pathToDisplay);
					}
				}
			}

			// After back navigation, the cached rows are reloaded with loader id 0. Forward
			// navigation first refreshes the sync table in sync mode, then reloads with id 1.
			if (isBackPressed) {
				refreshLoader("", 0);

			} else {

				if (strSyncEnabled.endsWith("YES") && Utility.isSyncListing) {

					Utility.refreshFileTable(strSelectedDrivePath,
							getSherlockActivity().getApplicationContext());
				}
				refreshLoader("", 1);

			}

			getSherlockActivity().invalidateOptionsMenu();
		}

	}

	/**
	 * Builds the listing SQL for one folder. It selects fileinfo rows whose referencefolder equals
	 * the path, which DatabaseUtils.sqlEscapeString quotes and escapes, and left-joins
	 * downloadinfo on folder and name so files without a download record still appear with a null
	 * status. The ORDER BY comes from the sort preference.
	 */
	public String getQuery(String Strpath) {
		String strSelection = "fileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(Strpath);

		String strSort = getSortString();

		String SelectQueryForAllFiles = "SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.savedate,fileinfo.filetype,fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,fileinfo.isdevice,fileinfo.isshortcut FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename WHERE "
				+ strSelection + " ORDER BY " + strSort;

		return SelectQueryForAllFiles;
	}

	/**
	 * Same query over syncfileinfo. It selects no savedate column, so its cursor has 13 columns
	 * against 14 from getQuery.
	 */
	public String getSyncQuery(String Strpath) {
		String strSelection = "syncfileinfo.referencefolder="
				+ DatabaseUtils.sqlEscapeString(Strpath);

		String strSort = getSortStringForSync();

		String SelectQueryForAllFiles = "SELECT syncfileinfo._id,downloadinfo.downloadfilestatus,syncfileinfo.filename,syncfileinfo.contentlength,syncfileinfo.lastmodifieddate,syncfileinfo.filetype,syncfileinfo.hasthumbnail,syncfileinfo.version,syncfileinfo.referencefolder,syncfileinfo.devicetype,syncfileinfo.version,syncfileinfo.isdevice,syncfileinfo.isshortcut FROM syncfileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = syncfileinfo.referencefolder AND downloadinfo.filename = syncfileinfo.filename WHERE "
				+ strSelection + " ORDER BY " + strSort;

		return SelectQueryForAllFiles;

	}

	/**
	 * Only the value "SORTA2Z", in any case, gives name order. Every other value gives
	 * newest-first date order.
	 */
	private String getSortString() {
		String strSort = Utility.getSortTechnique(getSherlockActivity()
				.getApplicationContext());
		if (strSort.equalsIgnoreCase("SORTA2Z")) {

			return getDefaultSort();
		} else {
			return getLmdSort();
		}
	}

	private String getSortStringForSync() {
		String strSort = Utility.getSortTechnique(getSherlockActivity()
				.getApplicationContext());
		if (strSort.equalsIgnoreCase("SORTA2Z")) {

			return getDefaultSortForSync();
		} else {
			return getLmdSortForSync();
		}
	}

	/**
	 * Current-device rows come first, then device folders, then rows by filetype ascending, which
	 * puts "0" folders before "1" files, then names ignoring case.
	 */
	private String getDefaultSort() {
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.filename COLLATE NOCASE";
	}

	private String getDefaultSortForSync() {
		return "syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,syncfileinfo.filename COLLATE NOCASE";
	}

	/**
	 * Same grouping as the name sort, then newest lastmodifieddate first within each group.
	 */
	private String getLmdSortForSync() {
		return "syncfileinfo.iscurrentdevice DESC ,syncfileinfo.isdevice DESC ,syncfileinfo.filetype ,syncfileinfo.lastmodifieddate DESC";
	}

	private String getLmdSort() {
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.lastmodifieddate DESC";
	}

	/**
	 * Rebuilds the shared gallery list for the current folder from the thumbnail rows of the sync
	 * or regular table, one FileInfo per row in cursor order, each keyed by the MD5 of folder path
	 * + name + date. Click, long-click and image-selection code rebuild the same key to find a
	 * row's gallery position, so the formula must stay identical in all of them.
	 */
	void getThumbDetails() {
		String imgName = "";
		String lmdDate = "";
		String md5 = "";
		Cursor c = null;
		if (strSyncEnabled.equals("YES") && Utility.isSyncListing) {
			SyncFileInfoDB syncDb = new SyncFileInfoDB(getActivity()
					.getApplicationContext());
			syncDb.open();
			c = syncDb.getThumbnail(strSelectedDrivePath);
		} else {
			FileInfoDB fileDb = new FileInfoDB(getActivity()
					.getApplicationContext());
			fileDb.open();
			c = fileDb.getThumbnail(strSelectedDrivePath);
		}
		// The previous folder's gallery list is dropped before the new rows are appended.
		ArrayListContainer.setGalleryFilesWithThumb(null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			do {
				int columnIndex = c.getColumnIndex("filename");
				imgName = c.getString(columnIndex);
				int lmdIndex = c.getColumnIndex("lastmodifieddate");
				lmdDate = c.getString(lmdIndex);

				md5 = MD5.md5(strSelectedDrivePath + imgName + lmdDate);
				FileInfo fileInfo;
				if (Utility.isSyncListing && strSyncEnabled.endsWith("YES"))
					fileInfo = new FileInfo(imgName, strSelectedDrivePath, md5,
							"1");
				else
					fileInfo = new FileInfo(imgName, strSelectedDrivePath, md5,
							"0");

				ArrayListContainer.getGalleryFilesWithThumb().add(fileInfo);
			} while (c.moveToNext() != false);
		}
		try {
			c.close();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Both callbacks are empty. addtoShorcut has already changed the local tables before the
	 * server task runs.
	 */
	UpdateStarInterface updateStarCallback = new UpdateStarInterface()
	{
		@Override
		public void onSuccess(String status, String[] filepaths)
		{
		}
		
		@Override
		public void onFailure(String errormessage, String[] filepaths)
		{
		}
	};

	/**
	 * Handles the back key. In edit mode it only ends the action mode. Otherwise the last
	 * breadcrumb segment is dropped and the parent folder opens through goToFilesScreen. At the
	 * root, or at the starting folder of a search launch, the screen closes instead.
	 */
	public void onback(int keyCode) {
		int index=0;
		switch (keyCode) {
		// Back key
		case KeyEvent.KEYCODE_BACK:
			try
			{
				if (!strSelectedDrivePath.equals("/"))
				{
					// Drops the last breadcrumb segment, so "/Home/Docs" becomes "/Home".
					// Failures, such as text without a slash, are ignored.
					pathToDisplay = pathToDisplay.substring(0, pathToDisplay.lastIndexOf("/"));
				}
			}
			catch(Exception err)
			{
				
			}
			fromBack = true;
			isBackPressed = true;
			ismyphonefolder_selected = false;
			if(isFromSearch == null){
				//If action mode is in Edit mode 
				//only edit mode will be removed from actionbar
				if(myListAdapter.getMode() == Constants.EDIT_MODE){
					if(oActionMode!=null){
						oActionMode.finish();
					}
					break;	
				}
				//at the root folder, leave the screen
				if (strSelectedDrivePath.equalsIgnoreCase("/")) {
					if(oActionMode!=null)
						oActionMode.finish();
					gotoHomeScreen();
				} else {
					if (!strSelectedDrivePath.endsWith("/")) {
						strSelectedDrivePath += "/";
					}
					// remove selected path (file name/folder name) from highest
					// order of path
					String temp = strSelectedDriveName;
					// The my-phone label is not part of the path, so the device folder name,
					// model_deviceID, is searched for instead.
					if (strSelectedDriveName
							.equalsIgnoreCase(getResources().getString(
									R.string.str_myphone))) {
						temp = strDeviceName + "_" + strDeviceID;
					}

					// Example: path "/A/B" with name "B" becomes "/A/B/", and the last "B" is at
					// index 3, so the path becomes "/A/". The new name is the segment before the
					// final slash, "A", and goToFilesScreen then trims the path to "/A".
					index = strSelectedDrivePath.lastIndexOf(temp);
					if (index != -1) {
						strSelectedDrivePath = strSelectedDrivePath.substring(
								0, index);
					}

					// get name of the lower order of path
					if (strSelectedDrivePath.equalsIgnoreCase("/")
							|| strSelectedDrivePath.equalsIgnoreCase("")) {
						strSelectedDrivePath = "/";
						strSelectedDriveName = "";
					} else {
						strSelectedDriveName = strSelectedDrivePath.substring(
								0, strSelectedDrivePath.lastIndexOf("/"));
						strSelectedDriveName = strSelectedDriveName.substring(
								strSelectedDriveName.lastIndexOf("/") + 1,
								strSelectedDriveName.length());
					}

					goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
				}
			}
			else
			{
				if(strSelectedDrivePath.equalsIgnoreCase(strSearchRoot))
				{
					getActivity().finish();
					break;
				}
				//at the root folder, leave the screen
				if (strSelectedDrivePath.equalsIgnoreCase("/")) {
					getActivity().finish();
				} else {
					if (!strSelectedDrivePath.endsWith("/")) {
						strSelectedDrivePath += "/";
					}
					// remove selected path (file name/folder name) from highest
					// order of path
					String temp = strSelectedDriveName;

					// Search launches cut at the drive name in the same way, without the my-phone
					// substitution.
					index = strSelectedDrivePath.lastIndexOf(temp);
					strSelectedDrivePath = strSelectedDrivePath.substring(0, index);
					
					strSelectedDriveName = strSelectedDrivePath.substring(
							0, strSelectedDrivePath.lastIndexOf("/"));

					strSelectedDriveName = strSelectedDriveName.substring(strSelectedDriveName.lastIndexOf("/") + 1,
									strSelectedDriveName.length());
					
					goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);

					photo_empty_logo.setVisibility(View.GONE);
				}
			}
			break;
		}
	}
	
	/**
	 * Clears the global sync-listing flag before finishing, so the screens opened next list the
	 * regular tables.
	 */
	private void gotoHomeScreen()
	{
		if (Utility.isSyncListing)
		{
			Utility.isSyncListing = false;
		}
		
		getSherlockActivity().finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		//Calling getSharedPreferences in below to get sync status.
		SharedPreferences settings = getSherlockActivity()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		
		// Sync state is read again on each load, so a change made elsewhere applies from the next
		// reload.
		strSyncEnabled = settings.getString("syncEnabled", "");

		//Show the refresh indicator while loading
		swipeView.setEnabled(false);
		swipeView.setRefreshing(true);

		if (strSyncEnabled.equals("YES") && Utility.isSyncListing) {
			// Online sync loads clear the current rows first. Offline, the old rows stay visible
			// until the loader delivers.
			if (Utility.isOnline(getActivity().getApplicationContext())) {
				// clear the existing data
				myListAdapter.changeCursor(null);
			}

			SyncFileInfoDB syncfileDb = new SyncFileInfoDB(getActivity()
					.getApplicationContext());

			syncfileDb.open();
			loadingStarted = true;
			rawQuery = getSyncQuery(strSelectedDrivePath);

			// The sync loader also receives the loader id that was passed to initLoader or
			// restartLoader.
			queueloader = new SQLiteCursorLoader(getActivity()
					.getApplicationContext(), syncfileDb, rawQuery, null,
					strSelectedDrivePath, id);

			// invalidate the actionbar menu
			ActivityCompat.invalidateOptionsMenu(getSherlockActivity());

			return queueloader;

		} else {
			FileInfoDB fileDb = new FileInfoDB(getActivity()
					.getApplicationContext());

			fileDb.open();
			loadingStarted = true;
			rawQuery = getQuery(strSelectedDrivePath);

			queueloader = new SQLiteCursorLoader(getActivity()
					.getApplicationContext(), fileDb, rawQuery, null,
					strSelectedDrivePath);

			// invalidate the actionbar menu
			ActivityCompat.invalidateOptionsMenu(getSherlockActivity());
			
			return queueloader;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		loadingStarted = false;
		isLoadingFinished_forwelcome = true;
		String strResult = "";
		if (queueloader != null) {
			strResult = queueloader.getResult();
		}

		// swapCursor leaves closing the old cursor to the loader that owns it; below API 11
		// changeCursor is used instead.
		if (Build.VERSION.SDK_INT >= 11)
			myListAdapter.swapCursor(cursor);
		else
			myListAdapter.changeCursor(cursor);
		
		//Reseting no file message and image
		textNoFile.setText("");
		textMiddle.setText("");
		
		textMiddle.setVisibility(View.GONE);
		getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.preview_layout);
		
		photo_empty_logo.setVisibility(View.INVISIBLE);
		textNoFile.setVisibility(View.INVISIBLE);
		
		if (getSherlockActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			removeDialog();
		}
		
		titleProgressBar.setVisibility(View.INVISIBLE);
		
		// Empty-folder cases. "Photos" shows the camera-upload permission text while an all-photo
		// upload runs in the starting my-phone folder, and the photo placeholder otherwise.
		// "Videos", "Other Files" and "Apps" have their own images, and any other folder shows the
		// folder-empty text.
		if (strResult.equalsIgnoreCase("SUCCESS") && cursor != null && cursor.getCount() <= 0) {
			//Showing empty message and image below. No need to show progressbar
			titleProgressBar.setVisibility(View.INVISIBLE);
			textMiddle.setVisibility(View.GONE);
			
			//Change the empty message for folders
			if(strSelectedDriveName.equalsIgnoreCase("photos"))
			{
				if(Utility.isAllPhotoUploadInProgress(getSherlockActivity().getApplicationContext()) && isMyPhoneFolder && strSelectedDrivePath.equals(strRootPhotoPath))
				{
					textNoFile.setVisibility(View.VISIBLE);
					textNoFile.setText(R.string.str_cameraupload_permission_message);
				}
				else
				{
					photo_empty_logo.setImageResource(R.drawable.photo_empty_logo);
					photo_empty_logo.setVisibility(View.VISIBLE);
					textNoFile.setText(R.string.str_photo_message);
					textNoFile.setVisibility(View.VISIBLE);
				}
			}
			else if(strSelectedDriveName.equalsIgnoreCase("videos"))
			{
				if(Utility.isAllPhotoUploadInProgress(getSherlockActivity().getApplicationContext()) && isMyPhoneFolder && strSelectedDrivePath.equals(strRootPhotoPath))
				{
					textNoFile.setVisibility(View.VISIBLE);
					textNoFile.setText(R.string.str_cameraupload_permission_message);
				}
				else
				{
					photo_empty_logo.setImageResource(R.drawable.video_empty);
					photo_empty_logo.setVisibility(View.VISIBLE);
					textNoFile.setVisibility(View.VISIBLE);
					textNoFile.setText(R.string.str_folder_empty_message);
				}
			}
			else if(strSelectedDriveName.equalsIgnoreCase("Other Files"))
			{
				photo_empty_logo.setImageResource(R.drawable.otherfiles_empty);
				photo_empty_logo.setVisibility(View.VISIBLE);
				textNoFile.setVisibility(View.VISIBLE);
				textNoFile.setText(R.string.str_folder_empty);
			}
			else if(strSelectedDriveName.equalsIgnoreCase("Apps"))
			{
				photo_empty_logo.setImageResource(R.drawable.app_empty_icon);
				photo_empty_logo.setVisibility(View.VISIBLE);
				textNoFile.setVisibility(View.VISIBLE);
				textNoFile.setText(R.string.str_app_message);
			}
			else{
				textMiddle.setVisibility(View.VISIBLE);
				textMiddle.setText(R.string.str_folder_empty);
			}
			countView.setVisibility(View.GONE);
			
			// In the branding-pane flow, isbackupAll is set, and an empty result closes the dialog
			// and forces a server refresh.
			if (isbackupAll)
			{
				removeDialog();
				
				refreshListing();
			}
			
		
		} 
		else if (strResult.equalsIgnoreCase("SUCCESS") && cursor != null && cursor.getCount() > 0)
		{
			//Data is shown below. No need to show progressbar
			titleProgressBar.setVisibility(View.INVISIBLE);
			textMiddle.setText("");
			textMiddle.setVisibility(View.GONE);
			
			//Setting title for file count
			getThumbDetails();
			countView.setVisibility(View.VISIBLE);
			String folderCount=getResources().getString(R.string.folder);
			String fileCount=getResources().getString(R.string.file);
			// The folder count is queried with "0" and the file count with "1", each followed by
			// its label. For 3 folders and 5 files the footer reads 3, the folder label, 5, then
			// the file label.
			String temptitle=Utility.getFolderCountForFileDB(getSherlockActivity(), strSelectedDrivePath, "0")+ folderCount;
			temptitle+= Utility.getFileCountForFileDB(getSherlockActivity(), strSelectedDrivePath, "1") + fileCount;
			countView.setText(temptitle);
			
			// After a welcome launch, fewer than 4 rows trigger one server refresh. isfromWelcome
			// is cleared either way, so this happens only once.
			if(isfromWelcome)
			{
				if(cursor.getCount() >= 4)
				{
					removeDialog();
					isfromWelcome = false;
				}
				else
				{
					refreshListing();
					removeDialog();
					isfromWelcome = false;
				}
			}
			else
			{
				removeDialog();
			}
		}

		
		// Credential and canceled-account errors wipe local data and show a re-login message. The
		// no-internet result keeps the list and shows the message in the empty text.
		if (strResult.equalsIgnoreCase("invalid username or password")
				|| strResult.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getSherlockActivity()
					.getApplicationContext());
			Utility.showToast(getSherlockActivity()
					.getApplicationContext(), getResources()
					.getString(R.string.error_invalidusernameorpasskey));

		} else if (strResult
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getSherlockActivity()
					.getApplicationContext());
			Utility.showToast(getSherlockActivity()
					.getApplicationContext(), getResources()
					.getString(R.string.error_invalidusernameorpasskey));

		} else if (strResult
				.equalsIgnoreCase(getResources().getString(
						R.string.str_FAILED_SYNCMODE))) {
			Utility.showToast(getSherlockActivity()
					.getApplicationContext(), getResources()
					.getString(R.string.str_failed_getobject));
		} else if (strResult.equalsIgnoreCase(Utility
				.getNoInternetErrorMessage(context))) {
			textNoFile.setVisibility(View.VISIBLE);
			textNoFile.setText(Utility.getNoInternetErrorMessage(context));
			titleProgressBar.setVisibility(View.INVISIBLE);
		}
		getSherlockActivity().invalidateOptionsMenu();
		swipeView.setEnabled(true);
		swipeView.setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (Build.VERSION.SDK_INT >= 11)
			myListAdapter.swapCursor(null);
		else
			myListAdapter.changeCursor(null);
	}

	/**
	 * Forces a fresh fetch. It refreshes the folder's table, empties the list, shows the wait text
	 * and progress, restarts loader 0 and redraws the menu.
	 */
	private void refreshListing()
	{
		Utility.refreshFileTable(strSelectedDrivePath, getSherlockActivity()
				.getApplicationContext());
		// Clearing out all existing items
		myListAdapter.changeCursor(null);
		
		textMiddle.setVisibility(View.VISIBLE);
		textMiddle.setText(R.string.str_wait);

		//Showing progressbar.
		titleProgressBar.setVisibility(View.VISIBLE);

		refreshLoader("", 0);
		
		//Refreshing menu
		getSherlockActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Moves the list to an image picked in the pager. It finds the image's index in the pager list
	 * by FileInfo, then selects the row at that index plus the folder count, because folders come
	 * before files in the listing. With 3 folders and the image at index 2, row 5 is selected.
	 */
	public void OnImageselected1(Integer position, String drivepath,
			String filename, String fileid, String path) {

		Integer integer;
		
		ArrayList<FileInfo> filenameList = null;
		filenameList = ArrayListContainer.getPagerViewFilesWithThumb();
		
		FileInfo fileinfo;
		if (Utility.isSyncListing && strSyncEnabled.endsWith("YES"))
			fileinfo = new FileInfo(filename, strSelectedDrivePath, fileid, "1");
		else
			fileinfo = new FileInfo(filename, strSelectedDrivePath, fileid, "0");
	
		integer = filenameList.indexOf(fileinfo);
			
		Boolean Focus = false;
		
		for (int i = 0; i < listView.getChildCount(); i++)
		{
			View v = (View) listView.getChildAt(i);
			// Rows carry their full path as content description. The visible row with this path
			// gets focus, and the others lose focus and get the default selector background.
			if (v.getContentDescription().equals(path))
			{
				v.setFocusable(true);
				
				Integer folderCount = 0;
				if (Utility.isSyncListing && strSyncEnabled.equals("YES")){
					SyncFileInfoDB syncDb = new SyncFileInfoDB(getActivity().getApplicationContext());
					syncDb.open();
					folderCount = syncDb.getFileCount(strSelectedDrivePath, "0");
				}
				else{
					FileInfoDB fileDb = new FileInfoDB(getActivity().getApplicationContext());
					fileDb.open();
					folderCount = fileDb.getFileCount(strSelectedDrivePath, "0");
				}
			
				listView.setSelectionFromTop(integer + folderCount, 1);
				listView.getChildAt(1).setBackgroundColor(Color.CYAN);
					
				Focus = true;
				
				// A match on the last visible child scrolls one row further down, and a match on
				// the first scrolls one row up.
				if (i == listView.getChildCount()-1)
				{
					listView.smoothScrollByOffset(1);
				}
				
				if (i == 0)
				{
					listView.smoothScrollByOffset(-1);
				}
			}
			else
			{
				v.setFocusable(false);
				v.setBackgroundResource(R.drawable.list_selector);
			}
		}
			
		// If the row was not visible, the list still jumps to the computed position, without
		// highlighting.
		if(Focus == false)
		{
			Integer folderCount = 0;
			if (Utility.isSyncListing && strSyncEnabled.equals("YES")){
				SyncFileInfoDB syncDb = new SyncFileInfoDB(getActivity().getApplicationContext());
				syncDb.open();
				folderCount = syncDb.getFileCount(strSelectedDrivePath, "0");
			}
			else{
				FileInfoDB fileDb = new FileInfoDB(getActivity().getApplicationContext());
				fileDb.open();
				folderCount = fileDb.getFileCount(strSelectedDrivePath, "0");
			}
			
			listView.setSelectionFromTop(integer + folderCount, 1);
		}
	}
	
	//Below method is used to do multiple delete
	void multipleDelete()
	{
		// Turns every selected path into an argument for MultipleDeleteTask, adding a trailing
		// slash to folders, so "/Docs/Sub" becomes "/Docs/Sub/" while "/Docs/a.txt" stays as it
		// is. Dialog 16 shows while the task runs, and the task reports back through
		// onTaskMultipleDeleteCompleted.
		Set<String> keys = myListAdapter.checkBoxMap.keySet();

		int i = 0;
		String[] filepaths = new String[keys.size()];
		String filepath, strfileType = "" ;
		
		for (Iterator<String> iterator = keys.iterator(); iterator
				.hasNext();) {
			filepath = iterator.next();
			
			strfileType = (String) myListAdapter.checkBoxMap.get(filepath).get("filetype");
			if (strfileType.equalsIgnoreCase("folder"))
			{
				if (filepath.endsWith("/"))
				{
					filepaths[i]=filepath ;
				}
				else
				{
					filepaths[i]= filepath + "/";
				}
			}
			else
			{
				filepaths[i]= filepath;
			}
			
			i++;
		}
		
		
		showDialog(16);
		omultipleDeleteTask = new MultipleDeleteTask(getActivity()
				.getApplicationContext(), FileFragment.this);

		if (Build.VERSION.SDK_INT >= 14)
			omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filepaths);	
		else
			omultipleDeleteTask.execute(filepaths);
	}
	
	//Below method is used to add the selected item(s) into shortcut favorite list(star)
	void addtoShorcut() {
		// Stars every selected item. Each one is marked "1" in the sync or regular table and in
		// the offline table right away, and the list is redrawn. Then an UpdateStarTask sends the
		// account details and the names to the server.
		Set<String> keys = myListAdapter.checkBoxMap.keySet();

		StringBuffer fileNames = new StringBuffer("");
		String filePath, accntName = null, accntPwd = null, server = null, secToken = "", accntEncKey = "";
		String strUpdateValue = "1";

		// Task parameters by index: 0 user name, 1 password, 2 server, 3 decrypted private key or
		// empty, 4 security token (empty), 5 star value "1", 6 comma-joined names.
		String[] starParams = new String[7];

		// call to read account details through shared preferences
		SharedPreferences settings = getActivity().getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);

		accntName = settings.getString("username", accntName);
		accntPwd = settings.getString("password", accntPwd);
		server = settings.getString("servername", server);
		accntEncKey = settings.getString("encpassword", accntEncKey);
		if (accntEncKey == null)
			accntEncKey = "";

		if ((accntEncKey != null) && !accntEncKey.equalsIgnoreCase("")) {
			accntEncKey = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), accntEncKey);
		}

		starParams[0] = accntName;
		starParams[1] = accntPwd;
		starParams[2] = server;
		starParams[3] = accntEncKey;
		starParams[4] = secToken;
		starParams[5] = strUpdateValue;

		int i = 0;
		String[] filepaths = new String[keys.size()];
		
		for (Iterator<String> iterator = keys.iterator(); iterator
				.hasNext();) {
			filePath = iterator.next();

			int index = filePath.lastIndexOf("/");
			filepaths[i++] = filePath;

			// Names are joined with a trailing comma, so "a.txt" and "b.txt" give "a.txt,b.txt,".
			fileNames.append(filePath.substring(index + 1) + ",");

			if (Utility.isSyncListing)
			{
				// The local star update uses the current folder path as the folder of every
				// selected item.
				Utility.updatedbForStar("1", filePath.substring(index + 1), strSelectedDrivePath, getActivity().getApplicationContext(), "1");
			} 
			else
				Utility.updatedbForStar("1", filePath.substring(index + 1), strSelectedDrivePath, getActivity().getApplicationContext(), "0");
			// For offline db
			ContentValues vals = new ContentValues();
			vals.put("isshortcut", "1");
			if(Utility.isSyncListing){
				OfflineUtility.updateOfflinedbForStar(getActivity().getApplicationContext(),filePath.substring(index+ 1), strSelectedDrivePath,"1", vals);
			}else{
				OfflineUtility.updateOfflinedbForStar(getActivity().getApplicationContext(),filePath.substring(index+ 1), strSelectedDrivePath,"0", vals);
			}
		}
		
		myListAdapter.notifyDataSetChanged();
		
		starParams[6] = fileNames.toString();
		
		UpdateStarTask omUpdateStarTask;
		if (Utility.isSyncListing)
		{
			omUpdateStarTask = new UpdateStarTask(updateStarCallback, getActivity()
					.getApplicationContext(), "1");
		}
		else
		{
			omUpdateStarTask = new UpdateStarTask(updateStarCallback, getActivity()
					.getApplicationContext(), "0");
		}

		if (Build.VERSION.SDK_INT >= 14)
			omUpdateStarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, starParams, filepaths);	
		else
			omUpdateStarTask.execute(starParams, filepaths);
	}

	/**
	 * Records a pending move or copy. It remembers the current folder as the source and stores the
	 * full details of each selected item in the shared move list, which the paste handlers and
	 * task callbacks read back by index.
	 */
	void multipleMove() {
		if (myListAdapter.checkBoxMap.size() > 0) {

			strSourceFolder = strSelectedDrivePath;

			ArrayListContainer.setFilesForMove(null);

			Set<String> keySet = myListAdapter.checkBoxMap.keySet();
			Iterator<String> myKeySetIterator = keySet.iterator();

			while (myKeySetIterator.hasNext()) {
				String key = myKeySetIterator.next();

				int index = key.lastIndexOf("/");
				String filename = key.substring(index + 1);
				String referenceFolder = key.substring(0, index);
				if (referenceFolder.equalsIgnoreCase(""))
					referenceFolder = "/";

				HashMap<String, String> fileDetails;

				if (Utility.isSyncListing && strSyncEnabled.endsWith("YES")) {
					fileDetails = Utility.getFileDetails(filename,
							referenceFolder, getActivity()
									.getApplicationContext(), "1");
				} else {
					fileDetails = Utility.getFileDetails(filename,
							referenceFolder, getActivity()
									.getApplicationContext(), "0");
				}

				ArrayListContainer.getFilesForMove().add(fileDetails);
			}

			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.multiple_move_message));
		} else {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.no_file_selected));
		}

	}

	/**
	 * Pastes the recorded items into the current folder. It refuses when the current folder is the
	 * source, or when any recorded item is the current folder itself. MoveTask runs when at least
	 * one item name is not already in the current folder; otherwise a toast says the files exist.
	 */
	void move_paste() {
		boolean isDestSame = false;
		boolean shouldMove = false;

		if (!strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {

			ArrayList<HashMap<String, String>> filesForMove = ArrayListContainer
					.getFilesForMove();

			for (int i = 0; i < filesForMove.size(); i++) {

				HashMap<String, String> moveInfo = filesForMove.get(i);
				String referenceFolder = moveInfo.get("referencefolder");
				String filename = moveInfo.get("filename");

				String referencePath = "";
				if (referenceFolder.endsWith("/")) {
					referencePath = referenceFolder + filename;
				} else {
					referencePath = referenceFolder + "/" + filename;
				}

				// moving a folder into itself
				if (referencePath.equalsIgnoreCase(strSelectedDrivePath)) {
					isDestSame = true;

				}

				// One name missing from the destination is enough to start the task for the whole
				// list.
				if (!Utility.isFileExistsInFileInfoDB(getActivity()
						.getApplicationContext(), strSelectedDrivePath,
						filename)) {
					shouldMove = true;
				}
			}

			if (isDestSame) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources()
								.getString(R.string.dest_same_as_current));
				return;
			}

			if (shouldMove) {
				showDialog(6);

				moveTask = new MoveTask(getActivity()
						.getApplicationContext(), this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					moveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							strSelectedDrivePath);
				} else {
					moveTask.execute(strSelectedDrivePath);
				}

			} else {

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.file_exists_selected_file));

			}

		} else {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.dest_same_as_current));
		}
	}

	/**
	 * Same checks as move_paste, then runs CopyTask with the current folder as destination while
	 * dialog 7 shows.
	 */
	void copy_paste() {
		boolean isDestSame = false;
		boolean shouldCopy = false;

		if (!strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {

			ArrayList<HashMap<String, String>> filesForMove = ArrayListContainer
					.getFilesForMove();

			for (int i = 0; i < filesForMove.size(); i++) {

				HashMap<String, String> moveInfo = filesForMove.get(i);
				String referenceFolder = moveInfo.get("referencefolder");
				String filename = moveInfo.get("filename");

				String referencePath = "";
				if (referenceFolder.endsWith("/")) {
					referencePath = referenceFolder + filename;
				} else {
					referencePath = referenceFolder + "/" + filename;
				}

				// copying a folder into itself
				if (referencePath.equalsIgnoreCase(strSelectedDrivePath)) {
					isDestSame = true;

				}

				if (!Utility.isFileExistsInFileInfoDB(getActivity()
						.getApplicationContext(), strSelectedDrivePath,
						filename)) {
					shouldCopy = true;
				}
			}

			if (isDestSame) {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources()
								.getString(R.string.dest_same_as_current));
				return;
			}

			if (shouldCopy) {
				showDialog(7);
				copyTask = new CopyTask(getActivity()
						.getApplicationContext(), this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					copyTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							strSelectedDrivePath);
				} else {
					copyTask.execute(strSelectedDrivePath);
				}
			} else {

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.file_exists_selected_file));

			}

		} else {
			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.dest_same_as_current));
		}

	}

	/**
	 * Takes the part after the last slash of the single selected path as oldFileName, then opens
	 * dialog 3. The action handler calls this only when exactly one item is selected.
	 */
	private void rename() {

		if (myListAdapter.checkBoxMap.size() == 1) {
			Set<String> keySet = myListAdapter.checkBoxMap.keySet();
			Iterator<String> myKeySetIterator = keySet.iterator();

			while (myKeySetIterator.hasNext()) {
				String key = myKeySetIterator.next();

				int index = key.lastIndexOf("/");
				String filename = key.substring(index + 1);

				oldFileName = filename;
			}
		} else {
			Utility.showToast(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.no_file_selected));
		}

		showDialog(3);
	}

	/**
	 * Hides the keyboard and checks the typed name. Empty names, unchanged names and names with
	 * special characters are refused with a toast. A valid name closes the dialog and starts
	 * RenameTask with the old name, new name and current folder. The input is trimmed, so renaming
	 * "a.txt" to "a.txt " counts as unchanged.
	 */
	void renameFileFolder(ClearableEditText newFilename) {

		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(newFilename.getApplicationWindowToken(), 0);
		String newFileName = newFilename.getText().toString().trim();

		strErrorMessage = "";

		if (newFileName.equals("") || newFileName.length() <= 0) {

			Toast.makeText(getActivity().getApplicationContext(),
					R.string.folder_name_empty, Toast.LENGTH_SHORT).show();

		} else if (oldFileName.equals(newFileName)) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.rename_message, Toast.LENGTH_SHORT).show();
		} else if (Utility.checkSpecialCharacters(newFileName)) {
			Toast.makeText(
					getActivity().getApplicationContext(),
					getResources().getString(R.string.invalid_folder_name)
							+ " < > ` / ? | : * \" .",
					Toast.LENGTH_SHORT).show();
		} else {

			removeDialog();

			renameTask = new RenameTask(getActivity()
					.getApplicationContext(), this);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						oldFileName, newFileName, strSelectedDrivePath);
			} else {
				renameTask.execute(oldFileName, newFileName,
						strSelectedDrivePath);
			}

		}

	}

	@Override
	public void onMoveTaskCompleted() {
		String strResultData = moveTask.getResult();
		if (strResultData.equalsIgnoreCase("SUCCESS")) {
			if (strSyncEnabled.endsWith("YES") && Utility.isSyncListing) {
				// In sync mode a successful move also sends notification code "1004".
				new SendNotificationTask(getSherlockActivity()
						.getApplicationContext())
						.execute("", "1004");
			}
			FolderDetailsTask folderDetailsTask = new FolderDetailsTask(
					getSherlockActivity().getApplicationContext());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				folderDetailsTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				folderDetailsTask.execute();
			}
			String destinationPath = moveTask.getDestinationPath();
			ArrayList<Hashtable<String, String>> details = moveTask
					.getDetails();

			int no_of_success = 0;
			for (int i = 0; i < details.size(); i++) {

				// details and the shared move list are matched by index, so MoveTask has to report
				// items in the order multipleMove stored them.
				if (details.get(i).get("result")
						.equalsIgnoreCase("SUCCESS")) {

					no_of_success = no_of_success + 1;

					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) ArrayListContainer
							.getFilesForMove().get(i);

					String parentFolder = map.get("referencefolder");
					String fileName = map.get("filename");

					String newFullPath = "";
					// Paths are joined with one slash, so destination "/B" and name "x" give
					// "/B/x". The old path is built the same way from the stored folder.
					if (destinationPath.endsWith("/")) {
						newFullPath = destinationPath + fileName;
					} else {
						newFullPath = destinationPath + "/" + fileName;
					}

					String oldFullPath = "";
					if (parentFolder.endsWith("/")) {
						oldFullPath = parentFolder + fileName;
					} else {
						oldFullPath = parentFolder + "/" + fileName;
					}

					Utility.updateCacheDataForRename(getActivity()
							.getApplicationContext(), fileName, fileName,
							parentFolder, destinationPath);
					Utility.updateFileDataForRename(getActivity()
							.getApplicationContext(), fileName, fileName,
							parentFolder, destinationPath);
					Utility.changeFileFromCacheForMove(getActivity()
							.getApplicationContext(), oldFullPath,
							newFullPath, fileName);
					Utility.updateFavDataForRename(getActivity()
							.getApplicationContext(), fileName, fileName,
							parentFolder, destinationPath);

					if (Utility.isSyncListing
							&& strSyncEnabled.equalsIgnoreCase("YES")) {
						OfflineUtility.updateFilePathInMove(getActivity()
								.getApplicationContext(), fileName,
								parentFolder, destinationPath, "1");
						OfflineUtility.changeFileFromSDcardForMove(
								getActivity().getApplicationContext(),
								oldFullPath, newFullPath, fileName, "1");
					} else {
						OfflineUtility.updateFilePathInMove(getActivity()
								.getApplicationContext(), fileName,
								parentFolder, destinationPath, "0");
						OfflineUtility.changeFileFromSDcardForMove(
								getActivity().getApplicationContext(),
								oldFullPath, newFullPath, fileName, "0");
					}

				}

			}

			if (no_of_success > 0) {

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources()
								.getString(R.string.multiple_move_success_msg));
				refreshLoader("", 0);

				mListener.updatePagerFragment(0, "gallery");

			} else {
				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(R.string.folder_exists));
			}

		} else if (strResultData.toLowerCase().indexOf(
				"invalid username or password") != -1
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());

			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.invalid_credentials));

		} else {
			if (strResultData.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.invalid_credentials));

			} else if (!strResultData.equalsIgnoreCase("")) {
				Toast.makeText(getActivity().getApplicationContext(),
						strResultData, Toast.LENGTH_SHORT).show();

			}
		}

		removeDialog();

	}

	@Override
	public void onTaskMultipleDeleteCompleted(ArrayList<String> fileToDelete) {

		FolderDetailsTask folderDetailsTask = new FolderDetailsTask(act
				.getApplicationContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			folderDetailsTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			folderDetailsTask.execute();
		}
		removeDialog();

		String strResultData = omultipleDeleteTask.getResult();
		if (strResultData.equalsIgnoreCase("SUCCESS")) {

			if (strSyncEnabled.endsWith("YES") && Utility.isSyncListing) {
				new SendNotificationTask(getSherlockActivity()
						.getApplicationContext())
						.execute("", "1004");
			}
			for (String fileDeleted : fileToDelete) {
				// Folder paths arrive with a trailing slash, which is removed before splitting.
				// "/Docs/Sub/" gives name "Sub" and folder "/Docs", and "/a.txt" gives folder "/".
				if (fileDeleted.endsWith("/")) {
					fileDeleted = fileDeleted.substring(0,
							fileDeleted.lastIndexOf("/"));
				}
				int lastIndexOfSlash = fileDeleted.lastIndexOf("/");
				String delFileName = fileDeleted
						.substring(lastIndexOfSlash + 1);
				String drivepath = fileDeleted.substring(0, lastIndexOfSlash);
				if (drivepath.equalsIgnoreCase("")) {
					drivepath = "/";
				}

				if (Utility.isSyncListing) {
					Utility.deleteSyncFileDataForDelete(
							getSherlockActivity().getApplicationContext(),
							drivepath, delFileName);

					OfflineUtility.deleteFileDataForOffline(
							getSherlockActivity().getApplicationContext(),
							drivepath, delFileName, "1");
				} else {
					Utility.deleteFileDataForDelete(
							getSherlockActivity().getApplicationContext(),
							drivepath, delFileName, "0");

					OfflineUtility.deleteFileDataForOffline(
							getSherlockActivity().getApplicationContext(),
							drivepath, delFileName, "0");
				}

				Utility.deleteCacheDataForDelete(getActivity()
						.getApplicationContext(), drivepath, delFileName);

				if (Utility.isSyncListing) {
					Utility.deleteFileDataForFav(drivepath, delFileName,
							getActivity().getApplicationContext(), "1");
				} else {
					Utility.deleteFileDataForFav(drivepath, delFileName,
							getActivity().getApplicationContext(), "0");
				}

				Utility.deleteFileFromCache(
						getActivity().getApplicationContext(), drivepath,
						delFileName);
				Utility.deleteFileFromUploadDB(getActivity()
						.getApplicationContext(), drivepath, delFileName);

				SharedPreferences settings = getActivity()
						.getSharedPreferences("IDrivePrefFile", 0);
				SharedPreferences.Editor edit = settings.edit();

				// space was freed, so the quota is no longer full
				if (Utility.isSyncListing) {
					if (settings.getString("issyncquotafull", "true")
							.equalsIgnoreCase("true")) {
						edit.putString("issyncquotafull", "false");
						edit.commit();
					}
				} else {
					if (settings.getString("isquotafull", "true")
							.equalsIgnoreCase("true")) {
						edit.putString("isquotafull", "false");
						edit.commit();
					}
				}

				try {
					((FileListActivity) act)
							.removeFileFromDownloadList(fileDeleted);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			myListAdapter.checkBoxMap.clear();
			
			// Sync listing forces the existing loader; the regular listing restarts it with id 0.
			if (Utility.isSyncListing) {
				queueloader.forceLoad();
			} else {
				refreshLoader("", 0);
			}
			
			// The loader delivers later, so getCount still reflects the old rows here. When it
			// equals the number deleted, the folder is taken as emptied and the pager is removed.
			if (myListAdapter.getCount() != fileToDelete.size()) {
				mListener.updatePagerFragment(0, "gallery");
			} else {

				mListener.removePager1();

				
			}

			if (fileToDelete.size() > 1) {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.multiple_files_success_msg, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.file_folder_success_msg, Toast.LENGTH_SHORT)
						.show();
			}

		} else if (strResultData.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(),
					R.string.file_folder_failure_msg, Toast.LENGTH_SHORT)
					.show();
		} else if (strResultData.toLowerCase().indexOf(
				"invalid username or password") != -1
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());

			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.invalid_credentials));

		} else {
			if (strResultData
					.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.invalid_credentials));

			} else if (!strResultData.equalsIgnoreCase("")) {
				Toast.makeText(getActivity().getApplicationContext(),
						strResultData, Toast.LENGTH_SHORT).show();

			}
		}

	}

	@Override
	public void onCopyTaskCompleted() {
		String strResultData = copyTask.getResult();
		if (strResultData.equalsIgnoreCase("SUCCESS")) {
			if (strSyncEnabled.endsWith("YES") && Utility.isSyncListing) {
				// In sync mode a successful copy also sends notification code "1001".
				new SendNotificationTask(getSherlockActivity()
						.getApplicationContext()).execute(
						" ", "1001");
			}

			String destinationPath = copyTask.getDestinationPath();
			ArrayList<Hashtable<String, String>> details = copyTask
					.getDetails();

			int no_of_success = 0;
			for (int i = 0; i < details.size(); i++) {

				if (details.get(i).get("result")
						.equalsIgnoreCase("SUCCESS")) {

					no_of_success = no_of_success + 1;
					@SuppressWarnings("unchecked")
					HashMap<String, String> map = (HashMap<String, String>) ArrayListContainer
							.getFilesForMove().get(i);

					// The entry in the shared move list is rewritten in place, so after a copy
					// those entries point at the destination.
					map.remove("referencefolder");
					map.put("referencefolder", destinationPath);
					if (Utility.checkFileExists(getActivity()
							.getApplicationContext(),
							map.get("referencefolder"), map.get("filename"))) {
						Utility.updateFileDb(getActivity()
								.getApplicationContext(), map.get("filename"),
								map.get("referencefolder"),
								map.get("contentlength"),
								map.get("lastmodifieddate"),
								map.get("hasthumbnail"), map.get("version"));
					} else {
						Utility.insertToFileInfoDBForCopy(map, getActivity()
								.getApplicationContext());
					}
				}

			}

			if (no_of_success > 0) {

				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.copy_of_file));

				refreshLoader("", 0);

				mListener.updatePagerFragment(0, "gallery");

			} else {
				Utility.showToast(getActivity().getApplicationContext(),
						getResources().getString(R.string.rename_message));
			}

		} else if (strResultData.toLowerCase().indexOf(
				"invalid username or password") != -1
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());

			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.invalid_credentials));

		} else {
			if (strResultData.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());

				Utility.showToast(
						getActivity().getApplicationContext(),
						getResources().getString(
								R.string.invalid_credentials));

			} else if (!strResultData.equalsIgnoreCase("")) {
				Toast.makeText(getActivity().getApplicationContext(),
						strResultData, Toast.LENGTH_SHORT).show();

			}
		}

		removeDialog();

	}

	/**
	 * Looks up the account's server address on a new thread, using the sync or regular credentials
	 * to match the current listing. HttpUtils handles the result; nothing is reported back to this
	 * fragment.
	 */
	private void getServerThreadCall() {
		Runnable getServerName = new Runnable() {
			@Override
			public void run() {
				String strUsername = "",strPassword = "";
				SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
				if(Utility.isSyncListing)
				{
					strUsername = settings.getString("idrivesync_username", "");
					strPassword = settings.getString("idrivesync_password", "");
					HttpUtils.getServerAddress(strUsername, strPassword,context,true);
				}
				else
				{
					strUsername = settings.getString("username", "");
					strPassword = settings.getString("password", "");
					HttpUtils.getServerAddress(strUsername, strPassword,context,false);
				}
			}
		};
		new Thread(getServerName).start();
	}

	/**
	 * Returns 1 when the selection contains a device folder and 0 otherwise. onPrepareActionMode
	 * uses it to pick the device menus.
	 */
	public int isphonedeviceitemPresent() {
    	if (myListAdapter.checkBoxMap.doesContainDeviceFolder()) {
    		return 1;	
		}
			return 0;    	
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressReciever);
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressRecieverSync);
    }
    

    @Override
	public void onSaveInstanceState(Bundle outState)
{
    	 super.onSaveInstanceState(outState);
}

	/**
	 * Builds the thumbnail request address for one file. Server and account come from the sync
	 * settings in sync mode and from the regular ones otherwise. The user name, password, full
	 * path and decrypted private key are URL-encoded as UTF-8, the file version comes from the
	 * local table, and the thumbnail type is I. If encoding fails, an empty string is returned.
	 */
	public String getURLforI_Thmb(String filename, String referenceFolder,String lmd)
	{
		String strUrl = "";
		String servername ="";
		SharedPreferences settings = getSherlockActivity().getSharedPreferences("IDrivePrefFile", 0);
		
		
		String strEncPassword = settings.getString("encpassword", "");
		if((strSyncEnabled.equals("YES")) && (Utility.isSyncListing))
		{
			String strUsername = settings.getString("idrivesync_username", "");
			String strPassword = settings.getString("idrivesync_password", "");
			servername = settings.getString("idrive_sync_server_address", "");
		
			if(strEncPassword == null)
			{
				strEncPassword = "";
			}
				
			if(strEncPassword != null && !strEncPassword.equalsIgnoreCase(""))
				strEncPassword = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),strEncPassword);
			
			//getting version info to construct the thumbnail URL
				String strVersion = Utility.getFileVersion(getActivity().getApplicationContext(), filename, referenceFolder);
				String md5key=MD5.md5(referenceFolder + filename + lmd);
			
				String fullPath = referenceFolder.endsWith("/") ? referenceFolder + filename : referenceFolder + "/" + filename;
		
			try {
				strUrl = "https://" + servername + "/evs/getThumbnail?uid=" + URLEncoder.encode(strUsername, "UTF-8") + "&pwd=" + URLEncoder.encode(strPassword, "UTF-8") + "&p=" + URLEncoder.encode(fullPath, "UTF-8") + "&thumbnail_type=I&version=" + strVersion + "&pvtkey=" + URLEncoder.encode(strEncPassword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		}
		else
		{
			 servername = settings.getString("servername", "");
			 
			String strUsername = settings.getString("username", "");
			String strPassword = settings.getString("password", "");
			if(strEncPassword == null)
			{
				strEncPassword = "";
			}
				
			if(strEncPassword != null && !strEncPassword.equalsIgnoreCase(""))
				strEncPassword = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),strEncPassword);
			
			//getting version info to construct the thumbnail URL
				String strVersion = Utility.getFileVersion(getActivity().getApplicationContext(), filename, referenceFolder);
				
				
			String md5key=MD5.md5(referenceFolder + filename + lmd);
			String fullPath = referenceFolder.endsWith("/") ? referenceFolder + filename : referenceFolder + "/" + filename;
			
			try {
				strUrl = "https://" + servername + "/evs/getThumbnail?uid=" + URLEncoder.encode(strUsername, "UTF-8") + "&pwd=" + URLEncoder.encode(strPassword, "UTF-8") + "&p=" + URLEncoder.encode(fullPath, "UTF-8") + "&thumbnail_type=I&version=" + strVersion + "&pvtkey=" + URLEncoder.encode(strEncPassword, "UTF-8");
				  
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		
		return strUrl;
	}

	public Boolean isLoading()
	{
		return loadingStarted;
	}


	/**
	 * Restarts the listing loader with id isback, so onCreateLoader runs again for the current
	 * folder. When the pager fragment is on screen, it also detaches the tagged dialog, or shows
	 * progress dialog 1 if there is none. It then matches the cancel-restore bar to pending
	 * downloads and shows the loading state if the adapter is empty. Always returns true.
	 */
	public Boolean refreshLoader(String star,int isback) {
		Fragment fragment = getSherlockActivity().getSupportFragmentManager().findFragmentById(R.id.reviews_view_pager);
		PagerFragment pagerFragment = new PagerFragment();
		if (fragment != null && fragment.getClass() == pagerFragment.getClass())
		{
			FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getSherlockActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				fragmentTransaction.detach(prev);
				
			} else {
				showDialog(1);
				}
		}
		
		// A non-empty star argument restarts the loader the same way but leaves the count footer
		// visible.
		if(star.equals("")){
			countView.setVisibility(View.GONE);
			getActivity().getSupportLoaderManager().restartLoader(isback, null,this);
		}
		else{
			
			getActivity().getSupportLoaderManager().restartLoader(isback, null,this);
		}
		
		if(Utility.isSyncListing)
		{
			if(Utility.getAllFilesForDownload_count(act, "1") > 0)
			{
				cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
			}
			else
			{
				cancel_restore_bottom_layout.setVisibility(View.GONE);
			}
			
		}
		else
		{
			if(Utility.getAllFilesForDownload_count(act, "0") > 0)
			{
				cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
			}
			else
			{
				cancel_restore_bottom_layout.setVisibility(View.GONE);
			}
		}
		
		if(myListAdapter.isEmpty()) {
			textMiddle.setVisibility(View.VISIBLE);
			textMiddle.setText(R.string.loading_message);
			titleProgressBar.setVisibility(View.VISIBLE);
			photo_empty_logo.setVisibility(View.INVISIBLE);
			textNoFile.setVisibility(View.INVISIBLE);
			
		}
		
		return true;
	}
	
	
	/**
	 * Replaces the tagged dialog with MyDialogfileFragment 10, where the share route is chosen.
	 */
	private void showShareDialog() {
		FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();

		Fragment prev = getSherlockActivity().getSupportFragmentManager()
				.findFragmentByTag("dialog");

		if (prev != null) {
			fragmentTransaction.detach(prev);
			
		}

		MyDialogfileFragment picker1 = new MyDialogfileFragment(this,
				getSherlockActivity(), 10);
		picker1.show(fragmentTransaction, "dialog");

	}

	/**
	 * This callback is invoked when rename task is completed
	 */
	@Override
	public void onTaskRenameCompleted() {
		// On SUCCESS, renames the item in caches, file data and offline data, reloads the list and
		// refreshes the pager at itemPostion, passing the new name on tablets. An empty result
		// shows a connection error, credential and canceled-account errors log out, and anything
		// else is shown as a toast.
		removeDialog();

		// get the result data
		String strResultData = renameTask.getResult();

		if (strResultData.equalsIgnoreCase("SUCCESS")) {
			
			if(Utility.isSyncListing && strSyncEnabled.equalsIgnoreCase("YES"))
			{
				// In sync mode a successful rename also sends notification code "1006".
				new SendNotificationTask(getSherlockActivity().getApplicationContext()).execute("","1006");
			}

			FolderDetailsTask folderDetailsTask = new FolderDetailsTask(getSherlockActivity().getApplicationContext());
			if (Build.VERSION.SDK_INT >= 14)
				folderDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				folderDetailsTask.execute();
			
			//Update the file name for cache folder
			Utility.changeFileFromCacheForRename(getActivity().getApplicationContext(),strSelectedDrivePath,renameTask.getOldName(),renameTask.getNewName());
			Utility.updateFileDataForRename(getActivity().getApplicationContext(),renameTask.getNewName(),renameTask.getOldName(),strSelectedDrivePath, renameTask.getNewPath());

			if(Utility.isSyncListing && strSyncEnabled.equalsIgnoreCase("YES"))
			{
				OfflineUtility.updateFileReName(getActivity().getApplicationContext(),renameTask.getNewName(),renameTask.getOldName(),strSelectedDrivePath, renameTask.getNewPath(),"1");
				OfflineUtility.changeFileFromSDcardForRename(getActivity().getApplicationContext(),strSelectedDrivePath,renameTask.getOldName(),renameTask.getNewName(),"1");
			}	
			else
			{
				OfflineUtility.updateFileReName(getActivity().getApplicationContext(),renameTask.getNewName(),renameTask.getOldName(),strSelectedDrivePath, renameTask.getNewPath(),"0");
				OfflineUtility.changeFileFromSDcardForRename(getActivity().getApplicationContext(),strSelectedDrivePath,renameTask.getOldName(),renameTask.getNewName(),"0");
			}	
			refreshLoader("",0);
			if (Utility.isTabletDevice(getActivity()))
				mListener.updatePagerFragment(itemPostion, "gallery",renameTask.getNewName());
			else
				mListener.updatePagerFragment(itemPostion, "gallery");
			Toast.makeText(getActivity().getApplicationContext(), R.string.file_rename_str, Toast.LENGTH_SHORT).show();

		} else if (strResultData.equals("")) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.conn_error_str, Toast.LENGTH_SHORT).show();
		} else if (strResultData.toLowerCase().indexOf("invalid username or password") != -1 || strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.userinfoexpired));
		}
		else if (strResultData.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.userinfoexpired));
			
		} else
			Toast.makeText(getActivity().getApplicationContext(), strResultData, Toast.LENGTH_SHORT).show();
	}

	/**
	 * This callback is invoked when the rename task is started
	 */
	@Override
	public void showProgressForRenameTask() {
		showDialog(1);
	}


/**
 * Tells the activity which fragment to call back, then starts Facebook authorization with the
 * activity as listener. The activity has to implement TargetFragmentInterface and
 * Facebook.DialogListener, or the casts fail.
 */
void callAuthorizeOnParentActivity()
{
	TargetFragmentInterface cmnfragment = (TargetFragmentInterface) getSherlockActivity();
	cmnfragment.setFragmentToCall(this.getClass().getName());
	MyFacebook.getFacebookObj("YOUR_FACEBOOK_APP_ID")
			.authorize(getSherlockActivity(), Constants.permissions,(Facebook.DialogListener) getSherlockActivity());
	
}


@Override
public void copyPublicLink() {
	// A public link needs no share settings, so the task runs at once with empty view and password
	// arguments.
	shareType = ShareType.COPY_PUBLIC_LINK;
	launchShareTask("", "");
	
}


@Override
public void emailLink() {
	
	// Email goes through the share-settings step with view set to "NO" and no password, which
	// opens the export dialog.
	shareType = ShareType.NORMAL_SHARE;
	
	onShareSettingDilaogClosed("NO", "");
	
}

@Override
public void postOnWall() {
	// Facebook authorization comes first. shareType keeps the route for onShareTaskCompleted.
	shareType = ShareType.POST_ON_WALL;
	callAuthorizeOnParentActivity();
	
}

@Override
public void twtMesg() {
	// Twitter needs a stored token first. authenticateWithTwitter either starts authentication or
	// starts the share task.
	shareType = ShareType.TWEET;
	authenticateWithTwitter();
}

/**
 * Copies the selection into the shared share list as ShareInfo entries (path, type, name,
 * thumbnail flag, version, sync flag), opens the share dialog and ends the action mode. More than
 * one item also forces the email share route. With nothing selected it only shows a toast.
 */
void sendDataForShare(ActionMode mode) {
	if (myListAdapter.checkBoxMap.size() > 0) {

		if (myListAdapter.checkBoxMap.size() == 1) {
			
		
		ArrayListContainer.setFilesForShare(null);
		Set<String> keySet = myListAdapter.checkBoxMap.keySet();
		for (String key : keySet) {
			HashMap<String, String> mapData = myListAdapter.checkBoxMap.get(key);
			
			
			if(Utility.isSyncListing)
				ArrayListContainer.getFilesForShare().add(new ShareInfo(key, mapData.get("filetype").toString(),  mapData.get("filename").toString(), mapData.get("filethumb").toString() ,mapData.get("fileversion").toString(),"1"));
			else
				ArrayListContainer.getFilesForShare().add(new ShareInfo(key, mapData.get("filetype").toString(),  mapData.get("filename").toString(), mapData.get("filethumb").toString() ,mapData.get("fileversion").toString(),"0"));
			
		}
		showShareDialog();
	}
	else {
		shareType = ShareType.NORMAL_SHARE;
		ArrayListContainer.setFilesForShare(null);
		Set<String> keySet = myListAdapter.checkBoxMap.keySet();
		int i = 0;
		for (String key : keySet) {
			HashMap<String, String> mapData = myListAdapter.checkBoxMap.get(key);
			
			
			if(Utility.isSyncListing)
				ArrayListContainer.getFilesForShare().add(i,new ShareInfo(key, mapData.get("filetype").toString(),  mapData.get("filename").toString(), mapData.get("filethumb").toString() ,mapData.get("fileversion").toString(),"1"));
			else
				ArrayListContainer.getFilesForShare()	.add(i,new ShareInfo(key, mapData.get("filetype").toString(),  mapData.get("filename").toString(), mapData.get("filethumb").toString() ,mapData.get("fileversion").toString(),"0"));
			
			i++;
		}
		showShareDialog();
		
	}
	mode.finish();
	}
	else
		Utility.showToast(getSherlockActivity().getApplicationContext(), getResources().getString(R.string.selectFileforSharing));
}

/**
 * Delays the share start by ShareTask.DELAY through shareHandler.
 */
public void shareCallBack()
{
	shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
}

/**
 * Shows ExportDialogFragment with the given arguments and this fragment as target with request
 * 4000. Its result comes back through doSomethingWithReceivedIntent.
 */
void showExportDialog(Bundle bun) {
	// Detach any dialog that is currently showing.
	FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	if (prev != null) {
		fragmentTransaction.detach(prev);
	}

	// Create and show the dialog.
	ExportDialogFragment picker1 = new ExportDialogFragment();
	picker1.setArguments(bun);
	picker1.setTargetFragment(this, 4000);
	picker1.show(fragmentTransaction, "dialog");
}

public void removeExportDialog() {
	try {
		DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
		if (dialogFragment != null)
			dialogFragment.dismiss();
	} catch (Exception e) {
	}
}

/**
 * Keeps the chosen intent for the mail step and starts the share task with the view and password
 * choices from its extras.
 */
@Override
public void doSomethingWithReceivedIntent(Intent intentToLoad) {
	removeExportDialog();
	imageReturnedIntent = intentToLoad;
	Bundle extra = imageReturnedIntent.getExtras();
	launchShareTask(extra.getString("sharecanview"),extra.getString("sharepassword"));

}

/**
 * Shows dialog 11 and runs a new ShareTask with the two share options. shareTask now points at
 * this task, and onShareTaskCompleted reads its results from there.
 */
private void launchShareTask(String strShareCanEdit, String strSharePassword) {
	showDialog(11);

	shareTask = new ShareTask(getSherlockActivity(),this);
	
	if (Build.VERSION.SDK_INT >= 14)
		shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strShareCanEdit,strSharePassword);
	else
		shareTask.execute(strShareCanEdit,strSharePassword);
	
}

/**
 * This callback is invoked when the share task is completed
 */
@Override
public void onShareTaskCompleted(String[] response) {
	// On SUCCESS, the link and file details from the task go to the route in shareType: Facebook
	// post dialog, friend list, clipboard, tweet dialog, or a mail intent aimed at
	// imageReturnedIntent's component. Credential errors log out. Other non-empty results are
	// shown as a toast.
	removeDialog();

	// get the result data
	String strResultData = shareTask.getResult();

	if (strResultData.equalsIgnoreCase("SUCCESS")) {
		String link = shareTask.getShareLink();
		String fullPath = shareTask.getPath();
		String fileType = shareTask.getFileType();
		String isSyncFile = shareTask.get_isSyncFile();
		if(shareType == ShareType.POST_ON_WALL){
			// The file name is the text after the last slash, so "/Docs/a.txt" gives "a.txt".
			String fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
			showFBPostDialog(fullPath, fileType, fileName, link,isSyncFile);
		}else if(shareType == ShareType.POST_ON_FRIENDS_WALL){
				String fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
				showFacebookFriendList(fullPath, fileType, fileName, link,isSyncFile);
		}else if(shareType == ShareType.COPY_PUBLIC_LINK){
				ClipboardInterface.copyLink(getSherlockActivity().getApplicationContext(),link);
	    }else if(shareType == ShareType.TWEET){
	        	showTwitterPostDialog(link);
	    }else if(shareType == ShareType.NORMAL_SHARE){
				EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), getSherlockActivity(),response);
	    }
	}  else if (strResultData.toLowerCase().indexOf("invalid username or password") != -1 || strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
		Utility.deleteAlldata(getSherlockActivity());
		Utility.showToast(getSherlockActivity().getApplicationContext(), getResources().getString(R.string.userinfoexpired));
	}
	else
	{
		if(!strResultData.equalsIgnoreCase("")){
			Utility.showToast(context, strResultData);
			
		}
	}
}


/**
 * Shows the dialog for posting the shared link on the Facebook wall
 */
void showFBPostDialog(String path, String type, String fileName,String link,String isSyncFile) {
	FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();

	Fragment prev = getSherlockActivity().getSupportFragmentManager()
			.findFragmentByTag("dialog");

	if (prev != null) {
		fragmentTransaction.detach(prev);
		
	}

	FbPostDialog picker1 = new FbPostDialog(getSherlockActivity().getApplicationContext(), getActivity(),fileName,type,link,path,null,isSyncFile);
	picker1.show(fragmentTransaction, "dialog");
}

/**
 * Shows the dialog for tweeting the shared link
 */
void showTwitterPostDialog(String strMessage) {
	FragmentTransaction fragmentTransaction = getSherlockActivity().getSupportFragmentManager().beginTransaction();

	Fragment prev = getSherlockActivity().getSupportFragmentManager()
			.findFragmentByTag("dialog");

	if (prev != null) {
		fragmentTransaction.detach(prev);
		
	}

	TwitterPostDialog picker1 = new TwitterPostDialog(getSherlockActivity(),strMessage,this);
	picker1.show(fragmentTransaction, "dialog");
}


/**
 * Opens the Facebook friend list for posting the shared link on a friend's wall
 */
void showFacebookFriendList(String path, String type, String fileName,String link,String isSyncFile) {
	Intent myIntent = new Intent(getSherlockActivity(), FbFriendShareActivity.class);
	Bundle bun  =  new Bundle();
	bun.putString("filepath", path);
	bun.putString("filetype", type);
	bun.putString("fileName", fileName);
	bun.putString("fileLink", link);
	bun.putString("isSyncFile", isSyncFile);
	myIntent.putExtras(bun);
	startActivity(myIntent);
}
 
 /**
  * Without a stored "user_token" preference, it registers this fragment with the activity, shows
  * dialog 13 and runs TwitterAuthenticateTask. With a token, the share task starts directly.
  */
 void authenticateWithTwitter(){
     final SharedPreferences twitter_settings = getSherlockActivity().getSharedPreferences("IDrivePrefFile", 0);
 	if(!twitter_settings.contains("user_token")){
 		final TargetFragmentInterface target=(TargetFragmentInterface)getSherlockActivity();
 		target.setFragmentToCall(this.getClass().getName());
 		showDialog(13);
 		task = new TwitterAuthenticateTask(getSherlockActivity(),this);
 		if(Build.VERSION.SDK_INT >= 14)
 			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
 		else
 			task.execute();
 	}else{
 		launchShareTask("","");
 	}
 }

 @Override
 public void openTwitterWebview(String authUrl){
 	removeDialog();
 	Bundle args=new Bundle();
 	args.putString("url", authUrl);
 	showTwitterAuthenticatonDialog(args);
 }

 void showTwitterAuthenticatonDialog(Bundle args) {
 	FragmentTransaction ft = getFragmentManager().beginTransaction();
     // DialogFragments can take care of this when using a transaction, but you can perform
     // the task yourself if you need to. For DialogFragments,
     // use the string given to transactions as a tag
     Fragment prev = getFragmentManager().findFragmentByTag("dialog");
     if (prev != null) {
         ft.detach(prev);
     }
     
     TwitterWebviewFragment newFragment=new TwitterWebviewFragment(getSherlockActivity(),this,args.getString("url"));
     newFragment.show(ft, "dialog");
 }

 @Override
 public void tweet(String tweet){
 	toTweet=tweet;
 	toTweet=toTweet.replace(" \n", " ");
 	if(toTweet.trim().length()>0){
 		removeDialog();
 		showDialog(13);
 		tweetTask=new TweetTask(getSherlockActivity(),this);
 		if(Build.VERSION.SDK_INT >= 14)
 			tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,toTweet);
 		else
 			tweetTask.execute(toTweet);
 	}
 }
 /**
  * Shows dialog 16 and asks GetTokenTask for an upgrade token. onGetTokenTaskCompleted then opens
  * the upgrade page with it.
  */
 public void getUpgradeURL(){
		String strUsername=null;
		String strPassword=null;
		
		SharedPreferences settings = getActivity().getSharedPreferences("IDrivePrefFile", 0);
		strUsername = settings.getString("username",strUsername);
		strPassword = settings.getString("password",strPassword);
		showDialog(16);
		getTokenTask=new GetTokenTask(getActivity().getApplicationContext(),this);
		if(Build.VERSION.SDK_INT >= 14)
			getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"upgrade");
			else
		getTokenTask.execute("upgrade");
	}
 
 
 

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@Override
public void onTweetTaskCompleted() {
	removeDialog();
	String result=tweetTask.getResult();
	  if(result!=null){
  		if(result.equalsIgnoreCase("SUCCESS")){
  			Utility.showToast(getSherlockActivity().getApplicationContext(),getResources().getString(R.string.tweet_message));
  		}else{
  			if (result.equalsIgnoreCase("Authenticate")){
  				authenticateWithTwitter();
            }else if(result.equalsIgnoreCase("retweet")){
            	Utility.showLongToast(getSherlockActivity().getApplicationContext(),context.getResources().getString(R.string.twitter_error_hint)+toTweet+context.getResources().getString(R.string.twitter_error_common_message));
            }else{
            	if(Utility.isOnline(getSherlockActivity()))
            		Utility.showToast(getSherlockActivity().getApplicationContext(),result);
            	else
            		Utility.showToast(getSherlockActivity().getApplicationContext(),Utility.getNoInternetErrorMessage(context));
                
  			}
  		}
  	  }
}

@Override
public void onTwitterAuthenticationFinished(Integer result) {
	removeDialog();
	if(result!=null){
		if (result == 10001) {
             shareCallBack();
         }
	}
}

@Override
public void onShareSettingDilaogClosed(String strFileCanView,String strPassword) {
	
	Bundle args=new Bundle();
	args.putString("mimetype","text/*");
	args.putString("mail", "yes");
	args.putString("share","yes");
	args.putString("sharecanview",strFileCanView);
	args.putString("sharepassword",strPassword);
	showExportDialog(args);
}

/**
 * Reports whether several items are selected, and for exactly one item its stored type, "folder"
 * or "file". With none or several, the type is empty.
 */
public SelectionDescription describeSelection(){
	SelectionDescription sd=new SelectionDescription();
	sd.isMultiple=myListAdapter.checkBoxMap.size()>1;
	// a single selected item reports its own type
	if(myListAdapter.checkBoxMap.size()==1){
		Set<String> keys=myListAdapter.checkBoxMap.keySet();
		String filePath=null;
		// The set holds one key here, so the loop ends with that key.
		for(String fullPath:keys){
			filePath=fullPath;
		}
		sd.itemType=(String)myListAdapter.checkBoxMap.get(filePath).get("filetype");
		return sd;
	}
	sd.itemType="";
	return sd;
}

/**
 * With folders in the selection, dialog 19 is shown first. With files only, mulitpleRestore starts
 * at once. With nothing selected, a toast asks for a selection.
 */
public void restoreAllFilesAndFolder() {
	if (myListAdapter.checkBoxMap.size()>0){
		if(resfolderCount>0){
		showDialog(19);	
		}else{
			mulitpleRestore();
		}
	}else{
		Utility.showToast(getSherlockActivity(),getResources().getString(R.string.progressDialogMess1));
	}
}

/**
 * Splits the selection into file and folder paths (all go to files when resfolderCount is 0),
 * shows dialog 18 and runs DownloadProcessTask with both lists and the sync flag.
 * onDownloadProcessCompleted follows.
 */
public void mulitpleRestore(){
		Set<String> keys=	myListAdapter.checkBoxMap.keySet();
		ArrayList<String>strFileCheckList=new ArrayList<String>();//FILESFOR DOWNLOAD
		ArrayList<String>strFolderCheckList=new ArrayList<String>(); //FOLDERFORDOWNLOAD
		for (String fullpath : keys) {
			if(resfolderCount==0){
				strFileCheckList.add(fullpath);
			}else{
				   String strFileType=(String)myListAdapter.checkBoxMap.get(fullpath).get("filetype");
				   if(strFileType.equalsIgnoreCase("folder")){
					   strFolderCheckList.add(fullpath);
				   }else{
					   strFileCheckList.add(fullpath);
				   }		
			}
			
		}
	showDialog(18);
	if(Utility.isSyncListing){
		if(strSyncEnabled.endsWith("YES")){
			is_syncList="1";
		}
	}  	
	 downloadProcesstask=new DownloadProcessTask(getSherlockActivity(),this,strFileCheckList,strFolderCheckList,is_syncList);
	 downloadProcesstask.execute();
}
/**
 * A folder, type "0", is stored in strSingleFolderPath and dialog 21 is shown first. A file is
 * restored at once while dialog 18 shows.
 */
public void singleRestore(String strPath,String fileType){
	ArrayList<String>strFileCheckList=new ArrayList<String>();//FILESFOR DOWNLOAD
	ArrayList<String>strFolderCheckList=new ArrayList<String>(); //FOLDERFORDOWNLOAD
		if(fileType.equals("0")){
			 strSingleFolderPath=strPath;
			 strFolderCheckList.add(strPath);
			 showDialog(21);	
		}else{
		strFileCheckList.add(strPath);
		showDialog(18);
		if(Utility.isSyncListing){
			if(strSyncEnabled.endsWith("YES")){
				is_syncList="1";
			}
		}  	
		downloadProcesstask=new DownloadProcessTask(getSherlockActivity(),this,strFileCheckList,strFolderCheckList,is_syncList);
		downloadProcesstask.execute();	
	}
}
/**
 * Restores the folder saved by singleRestore and clears the saved path afterwards.
 */
public void singleRestoreShowDialog(){
	ArrayList<String>strFileCheckList=new ArrayList<String>();//FILESFOR DOWNLOAD
	ArrayList<String>strFolderCheckList=new ArrayList<String>(); //FOLDERFORDOWNLOAD
	strFolderCheckList.add(strSingleFolderPath);
	showDialog(18);
	if(Utility.isSyncListing){
		if(strSyncEnabled.endsWith("YES")){
			is_syncList="1";
		}
	}  	
	downloadProcesstask=new DownloadProcessTask(getSherlockActivity(),this,strFileCheckList,strFolderCheckList,is_syncList);
	downloadProcesstask.execute();		
	strSingleFolderPath="";
}
/**
 * Restores one given folder and leaves strSingleFolderPath untouched.
 */
public void singleRestoreShowDialog(String multifolder){
	ArrayList<String>strFileCheckList=new ArrayList<String>();//FILESFOR DOWNLOAD
	ArrayList<String>strFolderCheckList=new ArrayList<String>(); //FOLDERFORDOWNLOAD
	strFolderCheckList.add(multifolder);
	showDialog(18);
	if(Utility.isSyncListing){
		if(strSyncEnabled.endsWith("YES")){
			is_syncList="1";
		}
	}  	
	downloadProcesstask=new DownloadProcessTask(getSherlockActivity(),this,strFileCheckList,strFolderCheckList,is_syncList);
	downloadProcesstask.execute();		
}

/**
 * Cancels a DownloadProcessTask that has not finished and, when the host is FileListActivity,
 * empties its download list.
 */
public void restoreCancelDialog(){
	if(downloadProcesstask!=null && !downloadProcesstask.getStatus().equals(AsyncTask.Status.FINISHED)){
		downloadProcesstask.cancel(true);
	}
		if(act instanceof FileListActivity)
		 	((FileListActivity)act).removeAllFileFromDownloadList();
}

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@Override
public void onDownloadProcessCompleted(String strResult) {
	try{
		removeDialog();
		if(strResult!=null){
  		if(strResult.equalsIgnoreCase("SUCCESS")){ 				
  			Intent intentUpload = new Intent(getSherlockActivity().getApplicationContext(), DownloadService.class);
  			getSherlockActivity().startService(intentUpload);
  			refreshLoader("",0);
  		}
  	}
	}catch(Exception e){
		e.printStackTrace();
	}
}

@Override
public void updateListAdapter() {
	myListAdapter.notifyDataSetChanged();
	
}

@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
	throw (T) thrown;
}

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public void onGetTokenTaskCompleted(String result){
	
	removeDialog();
	if(result.indexOf(":")!=-1){
		String[] strVal = result.split(":");
		String token=strVal[1];
		if(strVal[0].equalsIgnoreCase("SUCCESS") ){
			gotoUpgradePage(token);
			
		}else{
			Utility.showToast(getActivity().getApplicationContext(),token);
		}
	}
}

/**
 * Opens the upgrade page in a browser, with the token appended as a query parameter.
 */
public void gotoUpgradePage(String strOldAccountToken){
   String strWebURL="https://www.backupservice.example/account/desktop/Auto?token="+strOldAccountToken;
	Intent i = new Intent(Intent.ACTION_VIEW);
	i.setData(Uri.parse(strWebURL));
	startActivity(i);
}
@Override
public void onRefresh() {
	Utility.refreshFileTable(strSelectedDrivePath,getSherlockActivity().getApplicationContext());
	myListAdapter.changeCursor(null);
	textMiddle.setVisibility(TextView.VISIBLE);
	textMiddle.setText(R.string.refresh_headtext);
	titleProgressBar.setVisibility(ProgressBar.VISIBLE);
	swipeView.setRefreshing(true);
	refreshLoader("",1);
	getSherlockActivity().invalidateOptionsMenu();
}
/**
 * Shows the cancel-restore bar while downloads are pending for this mode. When none remain, it
 * cancels an unfinished DownloadProcessTask and hides the bar.
 */
public void updateRestoreBar(){
	if(Utility.isSyncListing){
	if(Utility.getAllFilesForDownload_count(act,"1")>0){
		cancel_restore_bottom_layout.setVisibility(LinearLayout.VISIBLE);
	}else{
		if(downloadProcesstask!=null && !downloadProcesstask.getStatus().equals(AsyncTask.Status.FINISHED)){
			downloadProcesstask.cancel(true);
		}
		cancel_restore_bottom_layout.setVisibility(LinearLayout.GONE);
	}
	}else{
	if(Utility.getAllFilesForDownload_count(act,"0")>0){
		cancel_restore_bottom_layout.setVisibility(LinearLayout.VISIBLE);
	}else{
		if(downloadProcesstask!=null && !downloadProcesstask.getStatus().equals(AsyncTask.Status.FINISHED)){
			downloadProcesstask.cancel(true);
		}
		cancel_restore_bottom_layout.setVisibility(LinearLayout.GONE);
	}
	}
}
}
