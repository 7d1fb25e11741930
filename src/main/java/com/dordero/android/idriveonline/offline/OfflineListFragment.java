/*
 * Shows the files marked for offline use and keeps them in step with the server. A
 * SQLiteCursorLoader runs the query from buildQuery and hands the cursor to OfflineFileAdapter,
 * while OfflineSyncTask asks the server for the current version of every stored path. Entries
 * whose version changed are reset to status "new" and their local temp copy is deleted, then the
 * list is reloaded. A long press starts an action mode in which rows are checked, and the delete
 * action removes them from offline storage. Selection state lives in three maps keyed by the full
 * path: the adapter's checkedItems, selectedItemDetails and selectedIsFromSync.
 */
package com.dordero.android.idriveonline.offline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.FileDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import app.cursor.DatabaseHelper;
import app.cursor.SQLiteCursorLoader;

import app.filebrowser.BackupListFragment;
import app.filebrowser.ListFragment;

import app.offline.OfflineFileAdapter;
import app.offline.OfflineStore;
import app.offline.SyncFileDao;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.FileItem;
import app.util.FileListCache;
import app.util.FolderItem;
import app.util.HttpDiskCache;
import app.util.HttpUtils;
import app.util.ImageCache;
import app.util.Md5Util;
import app.util.ResponseListener;
import app.util.ResponseParser;
import app.util.UploadColumns;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import androidx.loader.content.Loader;

/**
 * Registers itself as the loader callback and as listener for the browser fragments. The host
 * activity must be an OfflineActivity, because startLoading and refreshList cast to it. It must
 * also implement OfflineListFragmentListener, or onAttach throws.
 */
@SuppressLint("NewApi")
public class OfflineListFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, BackupListFragment.ItemsListener, ListFragment.OptionsListener {

	/**
	 * Inflated in onCreateView; onDestroyActionMode clears its selected state.
	 */
	private View rootView = null;

	public ListView listView = null;
	/**
	 * Read from the activity intent in onCreateView, and replaced with "/" and "My Files" when
	 * missing or empty.
	 */
	public String drivePath = "", driveName = "";

	/**
	 * Set while a load or a server sync is running. onLoadFinished clears it once the query result
	 * is known.
	 */
	boolean loading = false, refreshPending = false;

	private TextView emptyText = null;
	private DatabaseHelper offlineDatabase = null;
	/**
	 * Holds the SQL most recently built by onCreateLoader, so each loader restart picks up a fresh
	 * copy of buildQuery.
	 */
	private String lastQuery = "";

	public Boolean selectAllFlag = false;

	/**
	 * Thumbnail loader passed to the adapter; its memory cache is set up in onCreate.
	 */
	private HttpDiskCache thumbLoader = null;

	public ActionMode actionMode = null;
	private SharedPreferences preferences = null;
	private ProgressBar progressBar = null;
	public OfflineFileAdapter cursorAdapter = null;
	/**
	 * Kept so onLoadFinished can read the status string the loader records along with the rows.
	 */
	public SQLiteCursorLoader cursorLoader = null;

	private TextView logoTextView = null;
	/**
	 * Maps a checked row's full path to a two-item list: index 0 is the reference folder and index
	 * 1 is the file name. addSelectedShortcuts reads it in that order. The map is created by
	 * startSelection, so it is null until the first selection starts.
	 */
	private Hashtable<String, ArrayList<String>> selectedItemDetails = null;
	/**
	 * Maps a checked row's full path to its isfromsync value, "0" or "1". addSelectedShortcuts
	 * falls back to "0" when a path has no entry.
	 */
	private Hashtable<String, String> selectedIsFromSync = null;
	boolean syncInProgress = false, autoRefresh = true;
	private boolean isDualPane = false;
	public LinearLayout bottomProgressLayout = null;
	/**
	 * Used by addSelectedShortcuts to take each checked file out of offline storage.
	 */
	public OfflineStore dbHelper = new OfflineStore();
	private ImageView cancelButton = null;

	private TextView restoreProgressText;
	Activity activity = null;
	OfflineListFragmentListener listener;

	/**
	 * A plain instance created in onCreateView; startJob calls it directly.
	 */
	OfflineJobIntentService jobService;
	/**
	 * Loaded from preferences in onCreate. The sync task syncs the sync-side files only when this
	 * equals "YES", ignoring case.
	 */
	private String syncSetting = "";
	public boolean visible = true;
	/**
	 * Starts true so the first onResume after creation skips the reload; startLoading has already
	 * started the loader by then.
	 */
	boolean skipNextResume = true;

	public boolean paused = false;

	Context appContext;
	/**
	 * Last path and progress received by progressReceiver; getProgressFor returns the progress
	 * only for the matching path.
	 */
	public String currentPath, currentProgress;

	/**
	 * Reads the stored username and password and passes them to HttpUtils.getServerAddress2 on a
	 * new thread, so the call does not block the caller. The result is not used here.
	 * onLoadFinished calls this when the status contains "INVALID SERVER ADDRESS".
	 */
	private void loginInBackground() {
		final Runnable task = new Runnable() {
			public void run() {
				final SharedPreferences prefs = AppPrefs.getPreferences();
				final String userName = prefs.getString("username", "");
				final String password = prefs.getString("password", "");

				HttpUtils.getServerAddress2(userName, password, appContext,
						false);
			}
		};

		new Thread(task).start();
	}

	/**
	 * Shows the fetching placeholder and hides the logo before any data arrives. It then calls
	 * initLoader with id 0, which reuses an existing loader with that id if one exists.
	 * refreshList uses restartLoader instead, which forces the query to run again.
	 */
	private void startLoading() {
		this.loading = true;
		this.emptyText.setText(R.string.fetching_offline_data);
		logoTextView.setVisibility(View.GONE);
		// Failures while rebuilding the options menu are ignored so that the loader still starts.
		try {
			((OfflineActivity) this.activity).invalidateOptionsMenu();
		} catch (Exception e1) {

		}

		((OfflineActivity) this.activity).getSupportLoaderManager().initLoader(0,
				null, this);
	}

	/**
	 * The arguments must not be null, because onCreateView reads isDualPane from them.
	 */
	public static OfflineListFragment newInstance(Bundle args) {
		OfflineListFragment f = new OfflineListFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 * Counts rows from SyncFileDao's download cursor and share cursor and reduces the two counts
	 * to a code. Both present gives 1, neither gives 0, only download rows gives -2 and only share
	 * rows gives -1. For example, 3 download rows and 0 share rows returns -2. It returns 0 before
	 * the adapter exists.
	 */
	public int getOfflineState() {
		if (cursorAdapter == null) {
			return 0;
		}

		Cursor downloadCursor = null, shareCursor = null;

		int offlineRecords = 0, deletedRecords = 0;
		try {
			SyncFileDao helper = new SyncFileDao(
					activity.getApplicationContext());
			downloadCursor = helper.getDownloadCursor();

			shareCursor = helper.getShareCursor();

			if ((downloadCursor != null) && downloadCursor.getCount() > 0) {
				offlineRecords = downloadCursor.getCount();
			}

			if ((shareCursor != null) && (shareCursor.getCount() > 0)) {
				deletedRecords = shareCursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both cursors are closed here whether or not the counting succeeded.
			try {
				if (downloadCursor != null) {
					downloadCursor.close();
				}
				if (shareCursor != null) {
					shareCursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (offlineRecords > 0 && deletedRecords > 0) {
			return 1;
		} else if (offlineRecords == 0 && deletedRecords == 0) {
			return 0;
		} else if (offlineRecords > 0 && deletedRecords == 0) {
			return -2;
		} else if (offlineRecords == 0 && deletedRecords > 0) {
			return -1;
		}
		return 0;
	}

	/**
	 * Decides between the list and the empty logo from the loader status and the row count, then
	 * handles account errors, and finally always hands the cursor to the adapter.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try {
			String status = cursorLoader.getStatus();
			// The outer branch is taken when the status is a non-empty value other than SUCCESS,
			// or when rows came back. Rows are cached only for SUCCESS with rows. An empty or
			// SUCCESS status with 0 rows falls to the else branch and shows the logo. An error
			// status with rows skips both, so loading stays true.
			if ((!status.equalsIgnoreCase("") && !status
					.equalsIgnoreCase("SUCCESS")) || cursor.getCount() > 0) {
				if (status.equalsIgnoreCase("SUCCESS")
						&& cursor.getCount() > 0) {
					this.loading = false;
					emptyText.setText("");
					logoTextView.setVisibility(View.GONE);

					// Fills the download cache and the share cache that the item click handler
					// searches by index.
					loadSyncItems();
					loadOfflineItems();
				}
			} else {
				this.loading = false;
				emptyText.setText("");
				logoTextView.setVisibility(View.VISIBLE);
			}
			// The account statuses below all log the status, wipe local data through
			// AppUtils.deleteAllData and show a toast. Some are compared exactly, ignoring case,
			// and others by substring, as written.
			if ((status.equalsIgnoreCase("invalid username or password")
					|| status.equalsIgnoreCase("INVALID PASSWORD"))) {

				AppLogger
						.appendLog(
								requireActivity().getApplicationContext(),
								"Utility.deleteAlldata() called from OfflineListingFragment - > onLoadFinished() :: "
										+ status);

				AppUtils.deleteAllData(requireActivity()
						.getApplicationContext());

				AppUtils.showToast2(
						requireActivity().getApplicationContext(),
						getResources().getString(
								R.string.ERROR_PASSWORD_CHANGE));
			} else if (status.contains("INVALID SERVER ADDRESS")) {
				// An invalid server address does not wipe data; it starts a background lookup with
				// the stored credentials instead.
				loginInBackground();

			} else if (status
					.equalsIgnoreCase("you are trying to access a canceled account.")) {

				AppLogger
						.appendLog(
								requireActivity().getApplicationContext(),
								"Utility.deleteAlldata() called from OfflineListingFragment - > onLoadFinished() 1:: "
										+ status);

				AppUtils.deleteAllData(requireActivity()
						.getApplicationContext());

				AppUtils.showToast2(
						requireActivity().getApplicationContext(),
						requireActivity()
								.getResources()
								.getString(
										R.string.try_to_access_cancelled_account));

			} else if (status.contains("ACCOUNT IS BLOCKED")) {

				AppLogger
						.appendLog(
								requireActivity().getApplicationContext(),
								"Utility.deleteAlldata() called from OfflineListingFragment - > onLoadFinished() 2:: "
										+ status);

				AppUtils.deleteAllData(requireActivity()
						.getApplicationContext());
				AppUtils.showToast2(
						requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(
								R.string.account_blocked));

			} else if (status.contains("ACCOUNT NOT YET CONFIGURED")) {

				AppLogger
						.appendLog(
								requireActivity().getApplicationContext(),
								"Utility.deleteAlldata() called from OfflineListingFragment - > onLoadFinished() 3:: "
										+ status);

				AppUtils.deleteAllData(requireActivity()
						.getApplicationContext());
				AppUtils.showToast2(
						requireActivity().getApplicationContext(),
						getResources().getString(
								R.string.accountnotyetconfigured));

			} else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {

				AppLogger
						.appendLog(
								requireActivity().getApplicationContext(),
								"Utility.deleteAlldata() called from OfflineListingFragment - > onLoadFinished() 4:: "
										+ status);

				AppUtils.deleteAllData(requireActivity()
						.getApplicationContext());
				AppUtils.showToast2(
						requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			}

			// Runs for every status, including the error statuses above, so the adapter always
			// shows the latest query result.
			cursorAdapter.changeCursor(cursor);
			requireActivity().invalidateOptionsMenu();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * In select mode, back only finishes the action mode, and onDestroyActionMode then returns the
	 * adapter to normal mode. Otherwise it clears the selected-items cache and recounts records.
	 */
	void handleBackKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cursorAdapter.getViewMode() == UploadColumns.SELECT_MODE) {
				if (actionMode != null) {
					actionMode.finish();
				}
			} else {
				FileListCache.setSelectedItems(null);

				AppUtils.countRecords(activity.getApplicationContext());

			}
		}
	}

	/**
	 * restartLoader discards the current loader and runs buildQuery again through onCreateLoader.
	 * The bottom bar is shown when AppUtils reports more than zero settings. Errors are printed
	 * and the method returns true either way.
	 */
	public boolean refreshList() {
		try {
			((OfflineActivity) activity).getSupportLoaderManager().restartLoader(0,
					null, this);
			if (AppUtils.getSettingsCount(activity.getApplicationContext()) > 0) {
				bottomProgressLayout.setVisibility(View.VISIBLE);
			} else {
				bottomProgressLayout.setVisibility(View.GONE);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return true;
	}

	/**
	 * Does nothing; reloads go through refreshList and onDataChanged instead.
	 */
	@Override
	public void onRefreshNeeded() {

	}

	/**
	 * Hides the logo and rebuilds the menu before the reload, so stale empty-state UI does not
	 * flash while the query runs.
	 */
	public void onDataChanged() {
		logoTextView.setVisibility(View.GONE);
		requireActivity().invalidateOptionsMenu();
		refreshList();

	}

	/**
	 * Passes the file name and path straight to cancelJob on this fragment's own
	 * OfflineJobIntentService instance.
	 */
	public void startJob(String fileName, String path) {

		jobService.cancelJob(fileName, path);
	}

	/**
	 * Removes every checked row from offline storage, then shows the fetching placeholder, asks
	 * the host to refresh and restarts the loader. Every checked path must have an entry in
	 * selectedItemDetails, because its list is read without a null check.
	 */
	void addSelectedShortcuts() {

		// When every row is checked, a dual-pane host is told that all items are being removed
		// before the rows are deleted.
		if (cursorAdapter.checkedItems.keySet().size() == cursorAdapter
				.getCount()) {
			if (isDualPane) {
				listener.onAllItemsRemoved();
			}

		}
		Set<String> keys = cursorAdapter.checkedItems.keySet();
		String[] fileNames = new String[keys.size()];
		int c = 0;
		// The key is the full path. The list supplies the folder at index 0 and the name at index
		// 1; for example, "/Docs/a.txt" gives path "/Docs" and name "a.txt".
		for (String key : keys) {

			fileNames[c] = key;
			ArrayList<String> list = selectedItemDetails.get(key);
			keys.size();
			list.size();
			String fileName = list.get(1).toString();
			String path = list.get(0).toString();

			// Defaults to "0" (main account) when the row's isfromsync flag was never recorded.
			String fromSync = "0";
			if (selectedIsFromSync.containsKey(key)) {
				fromSync = selectedIsFromSync.get(key);
			}

			dbHelper.removeFromOffline(activity, fileName, path, fromSync);
			c++;
		}
		loading = true;
		emptyText.setText(R.string.fetching_offline_data);
		logoTextView.setVisibility(View.GONE);
		requireActivity().invalidateOptionsMenu();

		// The host is notified with request type 0 and source "offline" before this fragment
		// reloads its own list.
		listener.onRefreshRequested(0, "offline");
		refreshList();

	}

	/**
	 * Only an OfflineActivity host is asked to refresh; any other host is left alone.
	 */
	public void refreshActivity() {
		if (activity instanceof OfflineActivity) {

			((OfflineActivity) activity).refreshOfflineList();

		}

	}

	/**
	 * Removes an earlier fragment tagged with this code, then shows a FileDialogFragment built for
	 * the code under the tag "dialog". The cancel button in the bottom bar passes 22.
	 */
	void showDialog(int what) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ftc = fm.beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(what));
		if (prev != null) {
			ftc.remove(prev);

		}

		FileDialogFragment dialog = new FileDialogFragment(this, what);
		dialog.show(ftc, "dialog");
	}

	/**
	 * Detaches the cursor from the adapter before the loader is reset, so the adapter no longer
	 * reads from it.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		cursorAdapter.changeCursor(null);
		loader.reset();

	}

	/**
	 * Main-account sync. It downloads version info for every stored path, flags the paths the
	 * server reports as errors, and resets changed files to status "new". Any exception is printed
	 * and the sync stops at that point.
	 */
	public void syncFromServer() {
		try {

			// "0" selects main-account credentials and the main-account rows for the request.
			InputStream stream = openListingStream("0");

			// Create a ByteArrayOutputStream object to store the data read from
			// the input stream
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			// Create a byte array to store the data read from the input stream
			byte[] buffer = new byte[1024];
			int bytesRead;

			// Read the data from the input stream and write it to the byte array
			while ((bytesRead = stream.read(buffer)) >= 0) {
				byteArrayOutputStream.write(buffer, 0, bytesRead);
			}

			// The whole reply is read into memory in 1024-byte chunks and decoded as UTF-8 before
			// parsing.
			stream.close();

			byte[] byteArray = byteArrayOutputStream.toByteArray();

			String response = new String(byteArray, "UTF-8");

			Context localContext = requireActivity();
			Objects.requireNonNull(localContext);
			// Enqueues the offline job service when it is not already running, so the files reset
			// below have something to process them.
			if (!AppUtils.isServiceRunning(localContext.getApplicationContext() ,
					"com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {
				Intent intent2 = new Intent(requireActivity()
						.getApplicationContext(),
						OfflineJobIntentService.class);

				OfflineJobIntentService.enqueueJob(requireActivity()
						.getApplicationContext(), intent2, 99004);
			}
			ResponseParser parser = new ResponseParser(14, activity);

			parser.parseXmlString(response);

			ArrayList<Hashtable<String, String>> results = new ArrayList<Hashtable<String, String>>();
			results = parser.getResults();
			ArrayList<Hashtable<String, String>> results2 = new ArrayList<Hashtable<String, String>>();

			for (int i = 0; i < results.size(); i++) {
				results2.add(results.get(i));
			}

			// Entry 0 of the parsed results carries the overall message; the per-file entries
			// start at index 1, which is why j starts at 1.
			String serverVersion = "";
			int j = 1;
			// Error rows are looked at only when the overall message is exactly SUCCESS.
			if (results2.get(0).get("message").equals("SUCCESS")) {

				for (int i = 1; i < results2.size(); i++) {

					if (results2.get(i).get("message")
							.equalsIgnoreCase("error")) {
						String path = results2.get(i).get("path");
						// Splits the path at its last slash: "/Docs/a.txt" gives file "a.txt" and
						// folder "/Docs". A path at the root such as "/a.txt" gives an empty
						// folder, which is replaced with "/".
						String fileName = path.substring(
								path.lastIndexOf("/") + 1, path.length());
						String filePath = path.substring(0,
								path.lastIndexOf("/"));

						if (filePath.equals("")) {
							filePath = "/";
						}

						OfflineStore.setFolderFlag(activity,filePath, fileName, "0");
					}
				}

			}

			// Walks the local main-account rows; each one is matched with the next unmatched
			// server entry.
			Cursor cursor = OfflineStore.queryFolder(activity,
					"0", "");

			if (cursor != null && cursor.getCount() > 0) {
				String fileName = "";
				String filePath = "";
				String path = "";
				String version = "";
				String isfromsync = "";
				cursor.moveToFirst();
				try {
				do {
					fileName = cursor.getString(cursor
							.getColumnIndex("filename"));
					filePath = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					isfromsync = cursor.getString(cursor
							.getColumnIndex("isfromsync"));
					version = cursor.getString(cursor
							.getColumnIndex("version"));
					// Only rows with isfromsync "0" are compared against the server. The folder
					// and name are joined with exactly one slash: "/" plus "a.txt" gives "/a.txt",
					// and "/Docs" plus "a.txt" gives "/Docs/a.txt".
					if (isfromsync.equals("0")) {
						if (filePath.endsWith("/")) {
							path = filePath + fileName;
						} else {
							path = filePath + "/" + fileName;
						}

						// j advances only when the path matches. On a mismatch, serverVersion
						// keeps the value from the last match, so this relies on the server
						// returning entries in the same order as the local rows.
						if (results2.get(j).get("path").equals(path)) {
							serverVersion = results2.get(j).get("ver");
							j++;
						}

					}
					String contentLength = null;

					String lastModifiedData = null;
					// Saved content length and last-modified values are read before the status
					// update, so they can be written back afterwards.
					contentLength = AppUtils.getSetting(activity.getApplicationContext() ,
							fileName, filePath, isfromsync);

					lastModifiedData = AppUtils.loadSettingValue(activity.getApplicationContext() ,
							fileName, filePath, isfromsync);

					// A row counts as changed when its stored version differs from serverVersion,
					// ignoring case.
					if (serverVersion != null && !version.equalsIgnoreCase(serverVersion)) {

						// The temp folder is external storage, then Android/data/<package>, then
						// Offline/files/temp for main-account rows or Offline/Sync/files/temp for
						// sync rows. The row's folder is appended unless the row sits at the root.
						File dir = Environment.getExternalStorageDirectory();
						String encFolder = null;
						if (isfromsync.equalsIgnoreCase("0")) {

							if (filePath.equals("/")) {
								encFolder = dir.getAbsolutePath()
										+ "/Android/data/"
										+ activity.getApplicationContext() .getPackageName()
										+ "/Offline/files/temp";
							} else {
								encFolder = dir.getAbsolutePath()
										+ "/Android/data/"
										+ activity.getApplicationContext() .getPackageName()
										+ "/Offline/files/temp" + filePath;
							}
						} else if (isfromsync.equalsIgnoreCase("1")) {

							if (filePath.equals("/")) {
								encFolder = dir.getAbsolutePath()
										+ "/Android/data/"
										+ activity.getApplicationContext() .getPackageName()
										+ "/Offline/Sync/files/temp";
							} else {
								encFolder = dir.getAbsolutePath()
										+ "/Android/data/"
										+ activity.getApplicationContext() .getPackageName()
										+ "/Offline/Sync/files/temp"
										+ filePath;
							}

						}

						// The sanitized file name is appended twice: once into encFolder and once
						// in the File below.
						encFolder= AppUtils.sanitizeFileName(encFolder + "/" + fileName) ;

						fileName = AppUtils.sanitizeFileName(fileName) ;

						File file = new File(encFolder + "/" + fileName);

						// The old temp copy is deleted only when it exists and is readable; the
						// result of delete is not checked.
						if (file.exists()) {
							if (file.canRead())
								file.delete();
						}
						// Marks the row "new" with the server version; the empty string is passed
						// for the device id.
						OfflineStore.updateStatus(activity.getApplicationContext() ,
								fileName, filePath, "new", serverVersion, isfromsync, "");

						// The previously saved length and date are written back only when they
						// existed.
						if (contentLength != null) {
							OfflineStore.updateContentLength(activity.getApplicationContext() ,
									fileName, filePath, contentLength,
									isfromsync);

						}
						if (lastModifiedData != null) {
							OfflineStore.updateLastModified(activity.getApplicationContext() ,
									fileName, filePath, lastModifiedData,
									isfromsync);

						}

					}

				} while (cursor.moveToNext());
				} finally {
					cursor.close();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Does the same as syncFromServer, but for the rows of one device. It returns early when
	 * openDeviceListingStream finds no rows for that device and returns null.
	 */
	public void syncDevice(String deviceId) {
		try {

			InputStream stream = openDeviceListingStream(deviceId, "0");
			if (stream != null) {

				// Create a ByteArrayOutputStream object to store the data read
				// from
				// the input stream
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				// Create a byte array to store the data read from the input
				// stream
				byte[] buffer = new byte[1024];
				int bytesRead;

				// Read the data from the input stream and write it to the byte
				// array
				while ((bytesRead = stream.read(buffer)) >= 0) {
					byteArrayOutputStream.write(buffer, 0, bytesRead);
				}

				stream.close();

				byte[] byteArray = byteArrayOutputStream.toByteArray();

				String response = new String(byteArray, "UTF-8");

				ResponseParser parser = new ResponseParser(14, activity);

				parser.parseXmlString(response);

				ArrayList<Hashtable<String, String>> results = parser.getResults();
				ArrayList<Hashtable<String, String>> results2 = new ArrayList<Hashtable<String, String>>();

				for (int i = 0; i < results.size(); i++) {
					results2.add(results.get(i));
				}

				Context activityContext = requireActivity();
				Objects.requireNonNull(activityContext);
				if (!AppUtils.isServiceRunning(activityContext.getApplicationContext(),
						"com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {
					Intent intent2 = new Intent(requireActivity()
							.getApplicationContext(),
							OfflineJobIntentService.class);

					OfflineJobIntentService.enqueueJob(requireActivity()
							.getApplicationContext(), intent2, 99004);
				}
				String serverVersion = "";
				int j = 1;
				if (results2.get(0).get("message").equals("SUCCESS")) {

					for (int i = 1; i < results2.size(); i++) {

						if (results2.get(i).get("message")
								.equalsIgnoreCase("error")) {
							String path = results2.get(i).get("path");
							// Server paths come back without the device name, so it is prefixed
							// from DeviceList before splitting, to match the local reference
							// folders.
							path = AppUtils.getDeviceName(deviceId,
									DeviceList.getDevices(appContext)) + path;
							String fileName = path.substring(
									path.lastIndexOf("/") + 1, path.length());
							String filePath = path.substring(0,
									path.lastIndexOf("/"));

							if (filePath.equals("")) {
								filePath = "/";
							}

							OfflineStore.setFolderFlag(activity,filePath, fileName, "0");
						}
					}

				}

				Cursor cursor = OfflineStore.queryFolder(activity,
						"0", deviceId);

				if (cursor != null && cursor.getCount() > 0) {
					String fileName = "";
					String filePath = "";
					String path = "";
					String version = "";
					String isfromsync = "";

					cursor.moveToFirst();
					try {
					do {

						fileName = cursor.getString(cursor
								.getColumnIndex("filename"));
						filePath = cursor.getString(cursor
								.getColumnIndex("referencefolder"));

						// The local folder with AppUtils.getPathSuffix applied; it is used to
						// build the path that is compared with the server entry.
						String folderSuffix = AppUtils.getPathSuffix(filePath);
						isfromsync = cursor.getString(cursor
								.getColumnIndex("isfromsync"));
						version = cursor.getString(cursor
								.getColumnIndex("version"));

						if (isfromsync.equals("0")) {
							if (folderSuffix.endsWith("/")) {
								path = folderSuffix + fileName;
							} else {
								path = folderSuffix + "/" + fileName;
							}

							if (results2.get(j).get("path").equals(path)) {
								serverVersion = results2.get(j).get("ver");
								j++;
							}

						}
						String contentLength = null;

						String lastModifiedData = null;
						contentLength = AppUtils.getSetting(activity.getApplicationContext() ,
								fileName, filePath, isfromsync);

						lastModifiedData = AppUtils.loadSettingValue(activity.getApplicationContext() ,
								fileName, filePath, isfromsync);

						if (serverVersion != null
								&& !version.equalsIgnoreCase(serverVersion)) {

							File dir = Environment.getExternalStorageDirectory();
							String encFolder = null;
							if (isfromsync.equalsIgnoreCase("0")) {

								// The root test uses the folder suffix, but the full reference
								// folder is what gets appended to the temp path.
								if (folderSuffix.equals("/")) {
									encFolder = dir.getAbsolutePath()
											+ "/Android/data/"
											+ activity.getApplicationContext() .getPackageName()
											+ "/Offline/files/temp";
								} else {
									encFolder = dir.getAbsolutePath()
											+ "/Android/data/"
											+ activity.getApplicationContext() .getPackageName()
											+ "/Offline/files/temp"
											+ filePath;
								}
							} else if (isfromsync.equalsIgnoreCase("1")) {

								if (folderSuffix.equals("/")) {
									encFolder = dir.getAbsolutePath()
											+ "/Android/data/"
											+ activity.getApplicationContext() .getPackageName()
											+ "/Offline/Sync/files/temp";
								} else {
									encFolder = dir.getAbsolutePath()
											+ "/Android/data/"
											+ activity.getApplicationContext() .getPackageName()
											+ "/Offline/Sync/files/temp"
											+ filePath;
								}

							}

							encFolder = AppUtils
									.sanitizeFileName(encFolder + "/" + fileName);

							fileName = AppUtils.sanitizeFileName(fileName);

							File file = new File(encFolder + "/" + fileName);

							if (file.exists()) {
								if (file.canRead())
									file.delete();
							}
							// Unlike syncFromServer, the device id is passed so that the status
							// update applies to this device's row.
							OfflineStore.updateStatus(activity.getApplicationContext() ,
									fileName, filePath, "new", serverVersion, isfromsync,
									deviceId);

							if (contentLength != null) {
								OfflineStore.updateContentLength(activity.getApplicationContext() ,
										fileName, filePath, contentLength,
										isfromsync);

							}
							if (lastModifiedData != null) {
								OfflineStore.updateLastModified(activity.getApplicationContext() ,
										fileName, filePath, lastModifiedData,
										isfromsync);

							}

						}

					} while (cursor.moveToNext());
					} finally {
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Sync for rows with isfromsync "1". It uses the sync-side server and credentials, flags error
	 * paths with "1" and resets changed sync rows to "new". It handles only IOException itself.
	 */
	public void syncSyncFiles() {
		try {

			InputStream stream = openListingStream("1");
			// Create a ByteArrayOutputStream object to store the data read from
			// the input stream
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			// Create a byte array to store the data read from the input stream
			byte[] buffer = new byte[1024];
			int bytesRead;

			// Read the data from the input stream and write it to the byte array
			while ((bytesRead = stream.read(buffer)) >= 0) {
				byteArrayOutputStream.write(buffer, 0, bytesRead);
			}

			stream.close();

			byte[] byteArray = byteArrayOutputStream.toByteArray();

			String response = new String(byteArray, "UTF-8");

			try {

				// requireActivity throws when the fragment is detached. The inner catch keeps that
				// from stopping the parsing that follows.
				if (requireActivity() != null
						&& isAdded()
						&& !AppUtils
								.isServiceRunning(
										requireActivity()
												.getApplicationContext(),
										"com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {
					Intent intent = new Intent(requireActivity()
							.getApplicationContext(),
							OfflineJobIntentService.class);

					OfflineJobIntentService.enqueueJob(requireActivity()
							.getApplicationContext(), intent, 99004);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			ResponseParser parser = new ResponseParser(14, activity);

			parser.parseXmlString(response);

			ArrayList<Hashtable<String, String>> results = new ArrayList<Hashtable<String, String>>();
			results = parser.getResults();
			ArrayList<Hashtable<String, String>> results2 = new ArrayList<Hashtable<String, String>>();

			for (int i = 0; i < results.size(); i++) {
				results2.add(results.get(i));
			}

			String serverVersion = "";
			int j = 1;
			if (results2.get(0).get("message").equals("SUCCESS")) {

				for (int i = 1; i < results2.size(); i++) {

					if (results2.get(i).get("message")
							.equalsIgnoreCase("ERROR")) {
						String path = results2.get(i).get("path");
						String fileName = path.substring(
								path.lastIndexOf("/") + 1, path.length());
						String filePath = path.substring(0,
								path.lastIndexOf("/"));

						if (filePath.equals("")) {
							filePath = "/";
						}

						OfflineStore.setFolderFlag(activity,filePath, fileName, "1");
					}
				}

			}

			Cursor cursor = OfflineStore.queryFolder(activity,
					"1", "");

			if (cursor != null && cursor.getCount() > 0) {
				String fileName = "";
				String filePath = "";
				String path = "";
				String version = "";
				String isfromsync = "";
				cursor.moveToFirst();
				try {
				do {

					fileName = cursor.getString(cursor
							.getColumnIndex("filename"));
					filePath = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					isfromsync = cursor.getString(cursor
							.getColumnIndex("isfromsync"));
					version = cursor.getString(cursor
							.getColumnIndex("version"));
					// Only rows with isfromsync "1" are matched against the server entries here.
					if (isfromsync.equals("1")) {
						if (filePath.endsWith("/")) {
							path = filePath + fileName;
						} else {
							path = filePath + "/" + fileName;
						}

						if (results2.get(j).get("path").equals(path)) {
							serverVersion = results2.get(j).get("ver");
							j++;
						}

					}
					String contentLength = null;

					String lastModifiedData = null;
					contentLength = AppUtils.getSetting(activity, fileName,
							filePath, isfromsync);

					lastModifiedData = AppUtils.loadSettingValue(activity,
							fileName, filePath, isfromsync);

					if (serverVersion != null && !version.equalsIgnoreCase(serverVersion)) {

						File dir = Environment.getExternalStorageDirectory();
						String encFolder = null;
						if (isfromsync.equalsIgnoreCase("0")) {

							if (filePath.equals("/")) {
								encFolder = dir.getAbsolutePath()
										+ "/Android/data/"
										+ activity.getApplicationContext() .getPackageName()
										+ "/Offline/files/temp";
							} else {
								encFolder = dir.getAbsolutePath()
										+ "/Android/data/"
										+ activity.getApplicationContext() .getPackageName()
										+ "/Offline/files/temp" + filePath;
							}
						} else if (isfromsync.equalsIgnoreCase("1")) {

							if (filePath.equals("/")) {
								encFolder = dir.getAbsolutePath()
										+ "/Android/data/"
										+ activity.getApplicationContext() .getPackageName()
										+ "/Offline/Sync/files/temp";
							} else {
								encFolder = dir.getAbsolutePath()
										+ "/Android/data/"
										+ activity.getApplicationContext() .getPackageName()
										+ "/Offline/Sync/files/temp"
										+ filePath;
							}

						}

						encFolder = AppUtils.sanitizeFileName(encFolder + "/" + fileName) ;

						fileName = AppUtils.sanitizeFileName(fileName) ;

						File file = new File(encFolder + "/" + fileName);

						if (file.exists()) {
							if (file.canRead())
								file.delete();
						}

						OfflineStore.updateStatus(activity.getApplicationContext(), fileName,
								filePath, "new", serverVersion,
								isfromsync, "");

						if (contentLength != null) {
							OfflineStore.updateContentLength(activity.getApplicationContext(), fileName,
									filePath, contentLength, isfromsync);

						}
						if (lastModifiedData != null) {
							OfflineStore.updateLastModified(activity.getApplicationContext(), fileName,
									filePath, lastModifiedData, isfromsync);

						}

					}

				} while (cursor.moveToNext());
				} finally {
					cursor.close();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Creates fresh selection maps and clears the checked items, then starts the action mode.
	 * Select-mode clicks use these maps, so this must run before any row is toggled.
	 */
	public void startSelection() {
		selectedItemDetails = new Hashtable<String, ArrayList<String>>();
		selectedIsFromSync = new Hashtable<String, String>();
		cursorAdapter.setViewMode(UploadColumns.SELECT_MODE);
		cursorAdapter.checkedItems.clear();
		cursorAdapter.notifyDataSetChanged();
		actionMode = requireActivity().startActionMode(actionModeCallback);

	}

	/**
	 * Builds a POST body with uid, pwd, an optional pvtkey and one "p" parameter per stored row,
	 * sends it to getFileListProperties and returns the reply stream. The caller must close that
	 * stream. The row cursor is closed in finally on every path.
	 */
	public InputStream openListingStream(String isFromSync) throws IOException {

		Cursor folderCursor = OfflineStore.queryFiles(
				activity.getApplicationContext(), isFromSync);
		String str, username, password, encPassword;
		// "1" selects the sync server address and the sync credentials; any other value selects
		// the main account. Both read the same encpassword preference.
		if (isFromSync.equals("1")) {
			str = preferences.getString("idrive_sync_server_address", "");

			username = preferences.getString("idrivesync_username", "");
			password = preferences.getString("idrivesync_password", "");
			encPassword = preferences.getString("encpassword", "");

		} else {
			str = preferences.getString("servername", "");

			username = preferences.getString("username", "");
			password = preferences.getString("password", "");

			encPassword = preferences.getString("encpassword", "");

		}

		String server = "https://" + str + "/sc/evs/getFileListProperties";

		String parameters = "uid=" + URLEncoder.encode(username, "UTF-8")
				+ "&pwd=" + URLEncoder.encode(password, "UTF-8");

		// pvtkey is sent only when a non-empty encpassword is stored.
		if (encPassword != null && !encPassword.equals("")) {
			parameters += "&pvtkey="
					+ URLEncoder.encode(encPassword, "UTF-8");
		}

		if (folderCursor != null && folderCursor.getCount() > 0) {
			String fileName = "";
			String filePath = "";
			String path = "";
			String isfromsync = "";
			folderCursor.moveToFirst();
			do {
				fileName = folderCursor.getString(folderCursor
						.getColumnIndex("filename"));
				filePath = folderCursor.getString(folderCursor
						.getColumnIndex("referencefolder"));
				isfromsync = folderCursor.getString(folderCursor
						.getColumnIndex("isfromsync"));
				if (filePath.endsWith("/")) {
					path = filePath + fileName;
				} else {
					path = filePath + "/" + fileName;
				}

				// Every stored path is sent as its own repeated "p" parameter, in cursor order.
				parameters += "&p=" + URLEncoder.encode(path, "UTF-8");
			} while (folderCursor.moveToNext());
		}

		try {
			HttpsURLConnection connection = null;
			URL url = new URL(server);
			InputStream inputStream = null;
			connection = (HttpsURLConnection) url.openConnection();
			try {
				// Each failure while building the SSL factory is rethrown as an IOException
				// carrying the client_certificate_exception message.
				connection.setSSLSocketFactory(AppUtils
						.getSslSocketFactory(appContext
								.getApplicationContext()));

			} catch (CertificateException e) {
				throw new IOException(
						appContext
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(
						appContext
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(
						appContext
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(
						appContext
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ AppUtils.getVersionName(appContext) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream request = new DataOutputStream(
					connection.getOutputStream());

			// After URLEncoder the body is plain ASCII, so writeBytes, which writes one byte per
			// char, keeps it intact.
			request.writeBytes(parameters);
			request.flush();
			request.close();

			inputStream = connection.getInputStream();

			String contentEncoding = connection.getContentEncoding();

			// The request asks for gzip; the stream is unwrapped only when the reply says it used
			// gzip.
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			return inputStream;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String message = e.getMessage();

			// An IOException without a message is replaced by one carrying the
			// server_error_connection_msg text.
			if (message != null) {
				throw new IOException(message);

			} else {
				throw new IOException(
						getResources().getString(
								R.string.server_error_connection_msg));
			}
		} finally {
			if (folderCursor != null) {
				folderCursor.close();

			}

		}
	}

	/**
	 * Builds the same kind of request as openListingStream, but always with the main-account
	 * credentials, a device_id parameter and only this device's rows. It returns null when the
	 * device has no matching rows.
	 */
	public InputStream openDeviceListingStream(String deviceId,
			String isFromSync) throws IOException {

		Cursor folderCursor = null;
		String str = preferences.getString("servername", "");

		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");

		String encPassword = preferences.getString("encpassword", "");

		String server = "https://" + str + "/sc/evs/getFileListProperties";

		String parameters = "uid=" + URLEncoder.encode(username, "UTF-8")
				+ "&pwd=" + URLEncoder.encode(password, "UTF-8");
		if (encPassword != null && !encPassword.equals("")) {
			parameters += "&pvtkey="
					+ URLEncoder.encode(encPassword, "UTF-8");
		}
		parameters += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
		String fileName = "";
		String filePath = "";
		try {

			// Selects rows for this device that have a non-empty device id and are not sync rows;
			// values are quoted with sqlEscapeString.
			String where = "device_id_byserver="
					+ DatabaseUtils.sqlEscapeString(deviceId)
					+ " AND device_id_byserver<>"
					+ DatabaseUtils.sqlEscapeString("")
					+ " AND isfromsync<>"
					+ DatabaseUtils.sqlEscapeString("1");

			folderCursor = activity.getContentResolver().query(
					MyIDriveOnlineProvider.OFFLINE_CONTENT_URI, null, where,
					null, null);

			if (folderCursor != null && folderCursor.getCount() > 0) {

				String path = "";
				folderCursor.moveToFirst();
				do {
					fileName = folderCursor.getString(folderCursor
							.getColumnIndex("filename"));
					filePath = folderCursor.getString(folderCursor
							.getColumnIndex("referencefolder"));

					// Paths are sent with getPathSuffix applied to the folder, matching the
					// comparison made in syncDevice.
					path = AppUtils.getPathSuffix(filePath);

					if (filePath.endsWith("/")) {
						path = path + fileName;
					} else {
						path = path + "/" + fileName;
					}

					parameters += "&p="
							+ URLEncoder.encode(path, "UTF-8");
				} while (folderCursor.moveToNext());
			} else {
				// An empty result closes the cursor and returns null; syncDevice then skips the
				// device entirely.
				if (folderCursor != null) {

					folderCursor.close();
				}
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (folderCursor != null) {

				folderCursor.close();
			}
		}

		try {

			HttpsURLConnection connection = null;

			URL url = new URL(server);

			InputStream inputStream = null;

			connection = (HttpsURLConnection) url.openConnection();
			try {
				connection.setSSLSocketFactory(AppUtils
						.getSslSocketFactory(appContext
								.getApplicationContext()));

			} catch (CertificateException e) {
				throw new IOException(
						appContext
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(
						appContext
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(
						appContext
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(
						appContext
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ AppUtils.getVersionName(appContext) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream request = new DataOutputStream(
					connection.getOutputStream());

			request.writeBytes(parameters);
			request.flush();
			request.close();

			inputStream = connection.getInputStream();

			String contentEncoding = connection.getContentEncoding();

			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			return inputStream;
		}

		catch (IOException e) {
			String message = e.getMessage();

			if (message != null) {
				throw new IOException(message);

			} else {
				throw new IOException(
						getResources().getString(
								R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * Rebuilds the share cache from SyncFileDao's share cursor. Each FolderItem carries an MD5 of
	 * folder plus name plus last-modified date, which is the same checksum the click handler
	 * computes to find an item's index.
	 */
	void loadOfflineItems() {
		SyncFileDao helper = new SyncFileDao(
				activity.getApplicationContext());

		Cursor shareCursor = helper.getShareCursor();

		// The cache is reset before the rows are added back.
		FileListCache.setShareItems(null);
		if (shareCursor != null && shareCursor.getCount() > 0) {

			String data = "";

			shareCursor.moveToFirst();
			do {
				data = shareCursor.getString(shareCursor
						.getColumnIndex("filename"));
				String lastMod = shareCursor.getString(shareCursor
						.getColumnIndex("lastmodifieddate"));
				String referenceFolder = shareCursor.getString(shareCursor
						.getColumnIndex("referencefolder"));

				String checksum = Md5Util.md5(referenceFolder + data
						+ lastMod);
				String isfromsync = shareCursor.getString(shareCursor
						.getColumnIndex("isfromsync"));
				String deviceId = shareCursor.getString(shareCursor
						.getColumnIndex("device_id_byserver"));

				FolderItem item = new FolderItem(data, referenceFolder,
						checksum, isfromsync, deviceId);

				FileListCache.getShareItems().add(item);

			} while (shareCursor.moveToNext());

		}

		// The close sits in a try because the cursor may be null; the exception is printed and
		// ignored.
		try {
			shareCursor.close();
		}

		catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Returns the last broadcast progress only when fileName equals the last broadcast path,
	 * ignoring case; otherwise returns null.
	 */
	public String getProgressFor(String fileName) {
		String str = currentProgress;

		if (fileName.equalsIgnoreCase(currentPath)) {
			return str;
		} else {
			return null;
		}
	}

	/**
	 * The id and arguments are ignored; every call builds a new loader over the shared database.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		lastQuery = buildQuery();

		cursorLoader = new SQLiteCursorLoader(activity, offlineDatabase,
				lastQuery, null, "");

		return cursorLoader;
	}

	/**
	 * Selects every offlineinfo row with isoffline '1', sorted by file name with case ignored.
	 * Adapter and click code read columns from this row by name.
	 */
	public String buildQuery() {

		String Selection2;

		Selection2 = "offlineinfo.isoffline="
				+ DatabaseUtils.sqlEscapeString("1");

		String sql = "SELECT offlineinfo._id,offlineinfo.filename,offlineinfo.contentlength,"
				+ "offlineinfo.lastmodifieddate,offlineinfo.filetype,offlineinfo.hasthumbnail,"
				+ "offlineinfo.version,offlineinfo.referencefolder,offlineinfo.version,"
				+ "offlineinfo.isoffline,offlineinfo.status,offlineinfo.isfromsync,"
				+ "offlineinfo.device_id_byserver"
				+ " FROM offlineinfo "
				+ " WHERE  " + Selection2 + "  ORDER BY  "
				+ "offlineinfo.filename COLLATE NOCASE "
				+ "ASC";

		return sql;

	}

	/**
	 * Same as loadOfflineItems, but it fills the download cache with FileItem objects from the
	 * download cursor.
	 */
	void loadSyncItems() {
		SyncFileDao helper = new SyncFileDao(
				activity.getApplicationContext());

		Cursor downloadCursor = helper.getDownloadCursor();

		FileListCache.setDownloadItems(null);
		if (downloadCursor != null && downloadCursor.getCount() > 0) {

			String data = "";

			downloadCursor.moveToFirst();
			do {
				data = downloadCursor.getString(downloadCursor
						.getColumnIndex("filename"));
				String lastMod = downloadCursor.getString(downloadCursor
						.getColumnIndex("lastmodifieddate"));
				String referenceFolder = downloadCursor.getString(downloadCursor
						.getColumnIndex("referencefolder"));

				String checksum = Md5Util.md5(referenceFolder + data
						+ lastMod);
				String isfromsync = downloadCursor.getString(downloadCursor
						.getColumnIndex("isfromsync"));
				String deviceid = downloadCursor.getString(downloadCursor
						.getColumnIndex("device_id_byserver"));

				FileItem item = new FileItem(data, referenceFolder, checksum,
						isfromsync, deviceid);

				FileListCache.getDownloadItems().add(item);

			} while (downloadCursor.moveToNext());

		}

		try {
			downloadCursor.close();
		}

		catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Keeps the activity, its application context and the listener for later use.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {
			this.activity = activity;
			appContext = this.activity.getApplicationContext();
			listener = (OfflineListFragmentListener) activity;
		} catch (final ClassCastException e) {
			// A host that does not implement OfflineListFragmentListener fails here, at attach
			// time.
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}

	}

	/**
	 * Sets up the thumbnail loader with an image cache named "thumbs", reads the sync setting, and
	 * registers both broadcast receivers on the application context. onDestroy unregisters the
	 * receivers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ImageCache.ImageCacheBuilder cacheParams = new ImageCache.ImageCacheBuilder(
				activity, "thumbs");
		cacheParams.setMemCacheSizePercent(activity, 0.1f);

		thumbLoader = new HttpDiskCache(activity, 50);
		thumbLoader.setLoadingImage(R.drawable.jpeg_ft);

		thumbLoader.addImageCache(
				((OfflineActivity) activity).getSupportFragmentManager(),
				cacheParams);

		syncSetting = AppPrefs.getPreferences().getString("syncEnabled", syncSetting);

		AppUtils.registerReceiverCompat(activity.getApplicationContext() ,
				progressReceiver, new IntentFilter(
						"com.dordero.android.idriveonline.offlineprogress"));

		AppUtils.registerReceiverCompat(activity.getApplicationContext() ,
				restoreReceiver, new IntentFilter(
						"com.dordero.android.workmanager.FilesDownloadWorkManager"));

	}

	/**
	 * Wires up the views and listeners, creates the database helper, starts a server sync when
	 * online, and starts the list loader.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		preferences = AppPrefs.getPreferences();

		rootView = inflater.inflate(R.layout.offlinelist, container, false);

		// isDualPane from the intent extras is always overwritten by the value in the fragment
		// arguments.
		Bundle extras = activity.getIntent().getExtras();

		if (extras != null) {

			drivePath = extras.getString("drivepath");
			driveName = extras.getString("drivename");
			isDualPane = extras.getBoolean("isDualPane");
		}

		isDualPane = getArguments().getBoolean("isDualPane");

		if (drivePath == null || drivePath.equalsIgnoreCase("")) {
			drivePath = "/";
		}

		if (driveName == null || driveName.equalsIgnoreCase("")) {
			driveName = "My Files";
		}

		jobService = new OfflineJobIntentService();
		emptyText = (TextView) rootView.findViewById(R.id.empty);

		progressBar = (ProgressBar) rootView
				.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		listView = (ListView) rootView.findViewById(R.id.offlinelist);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(final AbsListView view,
					final int firstVisibleItem, final int visibleItemCount,
					final int totalItemCount) {
				if (view != null) {
					if ((listView != null)
							&& (listView.getFirstVisiblePosition() == 0)
							&& (listView.getChildAt(0) != null)) {

						listView.getChildAt(0).getTop();
					}
				}
			}

			@Override
			public void onScrollStateChanged(final AbsListView view,
					final int scrollState) {
				if (view != null) {
					if ((listView != null)
							&& (listView.getFirstVisiblePosition() == 0)
							&& (listView.getChildAt(0) != null)) {
						listView.getChildAt(0).getTop();
					}
				}
			}
		});

		logoTextView = (TextView) rootView
				.findViewById(R.id.shortcut_logo_textview);

		// The adapter starts without a cursor; onLoadFinished supplies one.
		cursorAdapter = new OfflineFileAdapter(activity, null, thumbLoader);

		bottomProgressLayout = (LinearLayout) rootView
				.findViewById(R.id.bottom_progress_bar);

		// Tapping the bottom progress bar opens the downloads list.
		bottomProgressLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(appContext, DownloadsListActivity.class));

			}
		});

		restoreProgressText = (TextView) rootView
				.findViewById(R.id.progressText);

		cancelButton = (ImageView) rootView
				.findViewById(R.id.id_download_cancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				showDialog(22);

			}
		});

		// The bar is shown only while AppUtils reports new download items.
		if (AppUtils.getNewItems(
				requireActivity().getApplicationContext()).size() > 0) {
			bottomProgressLayout.setVisibility(View.VISIBLE);
		} else {
			bottomProgressLayout.setVisibility(View.GONE);
		}
		listView.setAdapter(cursorAdapter);

		// Created once and kept across view recreations; onDestroy closes it. It must exist before
		// startLoading, because onCreateLoader passes it to the loader.
		if (offlineDatabase == null) {
			offlineDatabase = new DatabaseHelper(
					activity.getApplicationContext(),
					AppUtils.getVersionCode(activity
							.getApplicationContext()));
		}

		// The server sync runs on the thread pool only when a network is connected. Its
		// onPostExecute reloads the list.
		if (AppUtils.isNetworkConnected(activity)) {
			new OfflineSyncTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
		}

		startLoading();

		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);

		// In normal mode this opens the item. In select mode it toggles the row's entries in all
		// three selection maps, which are keyed by the full path.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Cursor cursor = (Cursor) listView
						.getItemAtPosition(position);
				if (cursor != null) {
					String fileType = cursor.getString(cursor
							.getColumnIndex("filetype"));
					String data = cursor.getString(cursor
							.getColumnIndex("filename"));
					String referenceFolder = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					String lastModifiedData = cursor.getString(cursor
							.getColumnIndex("lastmodifieddate"));
					String hasThumbnail = cursor.getString(cursor
							.getColumnIndex("hasthumbnail"));
					String version = cursor.getString(cursor
							.getColumnIndex("version"));
					String isfromSync = cursor.getString(cursor
							.getColumnIndex("isfromsync"));
					String selectedItem = "";

					if (referenceFolder.endsWith("/")) {
						selectedItem = referenceFolder + data;
					} else {
						selectedItem = referenceFolder + "/" + data;
					}

					String deviceId = cursor.getString(cursor
							.getColumnIndex("device_id_byserver"));
					int _id = cursor.getInt(cursor
							.getColumnIndex("_id"));

					((ImageView) view
							.findViewById(R.id.id_download_cancel_offline))
							.getTag().toString();

					if (cursorAdapter.getViewMode() == UploadColumns.NORMAL_MODE) {

						String checksum = Md5Util.md5(referenceFolder + data
								+ lastModifiedData);
						ArrayList<FileItem> itemList = FileListCache
								.getDownloadItems();

						FileItem item = new FileItem(data, referenceFolder,
								checksum, isfromSync, deviceId);

						FolderItem item2 = new FolderItem(data,
								referenceFolder, checksum, isfromSync, deviceId);

						// The share cache is searched first and the download cache second, using
						// indexOf with freshly built items. If neither contains the item, -1 is
						// passed as the position.
						if (FileListCache.getShareItems().indexOf(item2) != -1) {

							listener.onOfflineItemClicked(FileListCache
									.getShareItems().indexOf(item2), data,
									selectedItem, lastModifiedData,
									referenceFolder, isfromSync, hasThumbnail,
									deviceId, _id);
						} else {

							listener.onOfflineItemClicked(itemList
									.indexOf(item), data, selectedItem,
									lastModifiedData, referenceFolder,
									isfromSync, hasThumbnail, deviceId, _id);
						}

					} else {
						// Index 0 holds the folder and index 1 the name, the order
						// addSelectedShortcuts expects.
						ArrayList<String> list = new ArrayList<String>();
						list.add(referenceFolder);
						list.add(data);

						CheckBox itemCheck = (CheckBox) view
								.findViewById(R.id.id_checkBox);

						if (cursorAdapter.checkedItems
								.containsKey(selectedItem)) {
							itemCheck.setChecked(false);
							cursorAdapter.checkedItems.remove(selectedItem);

							if (selectedItemDetails.containsKey(selectedItem)) {
								selectedItemDetails.remove(selectedItem);
							}
							if (selectedIsFromSync.containsKey(selectedItem)) {
								selectedIsFromSync.remove(selectedItem);
							}
						} else {
							itemCheck.setChecked(true);
							// A filetype of "0" is recorded as a folder; any other value is
							// recorded as a file.
							if (fileType.equals("0")) {
								cursorAdapter.checkedItems.put(selectedItem,
										"folder");

							} else {
								cursorAdapter.checkedItems.put(selectedItem,
										"file");

							}

							if (!selectedItemDetails
									.containsKey(selectedItem)) {
								selectedItemDetails.put(selectedItem, list);
							}

							if (!selectedIsFromSync
									.containsKey(selectedItem)) {
								selectedIsFromSync
										.put(selectedItem, isfromSync);
							}
						}
						// Invalidating reruns onPrepareActionMode, which updates the count in the
						// title and the select-all options.
						actionMode.invalidate();
					}

				}

			}

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// While an action mode is active the long press is not consumed and nothing is
				// changed here.
				if (actionMode != null) {
					return false;
				} else {
					// startSelection creates the selection maps that the lines below write to.
					startSelection();
				}

				Cursor cursor = (Cursor) listView
						.getItemAtPosition(position);
				if (cursor != null) {
					String fileType = cursor.getString(cursor
							.getColumnIndex("filetype"));
					String data = cursor.getString(cursor
							.getColumnIndex("filename"));
					String referenceFolder = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					String lastModifiedData = cursor.getString(cursor
							.getColumnIndex("lastmodifieddate"));
					String hasThumbnail = cursor.getString(cursor
							.getColumnIndex("hasthumbnail"));
					String version2 = cursor.getString(cursor
							.getColumnIndex("version"));
					String isfromSync = cursor.getString(cursor
							.getColumnIndex("isfromsync"));

					String selectedItem = "";

					if (referenceFolder.endsWith("/")) {
						selectedItem = referenceFolder + data;
					} else {
						selectedItem = referenceFolder + "/" + data;
					}

					View dwnBtn = view
							.findViewById(R.id.id_download_cancel_offline);

					ArrayList<String> list = new ArrayList<String>();
					list.add(referenceFolder);
					list.add(data);

					CheckBox itemCheck = (CheckBox) view
							.findViewById(R.id.id_checkBox);

					itemCheck.setChecked(true);
					if (fileType.equals("0")) {

						cursorAdapter.checkedItems.put(selectedItem, "folder");
					} else {

						cursorAdapter.checkedItems.put(selectedItem, "file");
					}

					if (!selectedItemDetails.containsKey(selectedItem)) {
						selectedItemDetails.put(selectedItem, list);
					}
					if (!selectedIsFromSync.containsKey(selectedItem)) {
						selectedIsFromSync.put(selectedItem, isfromSync);
					}
				}
				actionMode.invalidate();
				return true;
			}
		});

		return rootView;
	}

	/**
	 * Drives the selection action mode: delete, select all and deselect all. onPrepareActionMode
	 * rebuilds the menu and the title on every invalidate.
	 */
	public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// Clears the checked items only when every row is checked. listView.findViewById returns
		// the first matching child, so only one checkbox is set directly.
		public void deselectAll() {
			Cursor cursor = cursorAdapter.getCursor();

			if (cursor != null && cursor.getCount() > 0) {
				String data = "";
				String filePath = "";
				cursor.moveToFirst();
				do {
					data = cursor.getString(cursor
							.getColumnIndex("filename"));
					filePath = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					String selectedItem = "";

					if (filePath.endsWith("/")) {
						selectedItem = filePath + data;
					} else {
						selectedItem = filePath + "/" + data;
					}
					ArrayList<String> list = new ArrayList<String>();
					if (cursorAdapter.getCount() == cursorAdapter.checkedItems
							.size()) {

						cursorAdapter.checkedItems.clear();
						CheckBox itemCheck = (CheckBox) listView
								.findViewById(R.id.id_checkBox);
						ImageView dwnBtn = (ImageView) listView
								.findViewById(R.id.id_download_cancel_offline);
						String status = dwnBtn.getTag().toString();

						itemCheck.setChecked(false);
						if (selectedItemDetails.containsKey(selectedItem)) {
							selectedItemDetails.remove(selectedItem);
						}
						if (selectedIsFromSync.containsKey(selectedItem)) {
							selectedIsFromSync.remove(selectedItem);
						}
					}
				} while (cursor.moveToNext());
			}
			if (actionMode != null)
				actionMode.invalidate();

			cursorAdapter.notifyDataSetChanged();
		}

		// Checks every row in the current cursor. version is reassigned to the reference folder
		// column, so index 0 of each list is the folder, as addSelectedShortcuts expects.
		public void selectAll() {
			Cursor cursor = cursorAdapter.getCursor();
			if (cursor != null && cursor.getCount() > 0) {
				String data = "";
				String path = "";
				String filePath = "";
				String isfromSync = "";
				String version = "";
				String selectedItem = "";
				cursor.moveToFirst();

				do {
					data = cursor.getString(cursor
							.getColumnIndex("filename"));
					filePath = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					path = cursor.getString(cursor
							.getColumnIndex("filetype"));
					version = cursor.getString(cursor
							.getColumnIndex("version"));
					version = cursor.getString(cursor
							.getColumnIndex("referencefolder"));
					isfromSync = cursor.getString(cursor
							.getColumnIndex("isfromsync"));

					if (filePath.endsWith("/")) {
						selectedItem = filePath + data;
					} else {
						selectedItem = filePath + "/" + data;
					}

					CheckBox itemCheck = (CheckBox) listView
							.findViewById(R.id.id_checkBox);

					ImageView dwnBtn = (ImageView) listView
							.findViewById(R.id.id_download_cancel_offline);
					String status = dwnBtn.getTag().toString();

					itemCheck.setChecked(true);

					ArrayList<String> list = new ArrayList<String>();

					list.add(version);
					list.add(data);

					if (path.equals("0")) {
						cursorAdapter.checkedItems.put(selectedItem, "folder");

					} else {
						cursorAdapter.checkedItems.put(selectedItem, "file");
						itemCheck.setChecked(true);

					}
					if (!selectedItemDetails.containsKey(selectedItem)) {
						selectedItemDetails.put(selectedItem, list);
					}

					if (!selectedIsFromSync.containsKey(selectedItem)) {
						selectedIsFromSync.put(selectedItem, isfromSync);
					}

				} while (cursor.moveToNext());
			}
			actionMode.invalidate();
			cursorAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			switch (item.getItemId()) {
			case R.id.id_delete:

				// Delete needs at least one checked row; otherwise it shows a toast and the mode
				// stays open.
				if (cursorAdapter.checkedItems != null
						&& cursorAdapter.checkedItems.size() > 0) {

					addSelectedShortcuts();
					mode.finish();

				} else {
					Toast.makeText(requireActivity().getApplicationContext(),
							R.string.ERROR_FILES_NOT_SELECTED_REMOVE_SHORTCUT,
							Toast.LENGTH_SHORT).show();
				}

				return true;

			case R.id.id_select_all:

				selectAll();

				return true;

			case R.id.id_deselect_all:

				deselectAll();

				return true;
			}

			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(R.string.MESG_SELECT_ITEM);
			MenuInflater inflater = requireActivity().getMenuInflater();
			inflater.inflate(R.menu.shortcut_edit_actionmode, menu);

			// Clears the sync flags as the mode opens, so flags from an earlier selection are not
			// reused.
			selectedIsFromSync.clear();
			return true;
		}

		// Nulling actionMode lets the next long press start a new selection. The adapter returns
		// to normal mode.
		@Override
		public void onDestroyActionMode(ActionMode mode) {

			rootView.setSelected(false);

			actionMode = null;
			cursorAdapter.setViewMode(UploadColumns.NORMAL_MODE);
			cursorAdapter.notifyDataSetChanged();

		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			menu.clear();

			mode.setTitle(R.string.MESG_SELECT_ITEM);
			MenuInflater inflater = requireActivity().getMenuInflater();
			inflater.inflate(R.menu.shortcut_edit_actionmode, menu);

			// Select all is hidden once every row is checked, and deselect all is hidden
			// otherwise.
			if (cursorAdapter.checkedItems.size() == cursorAdapter.getCount()) {
				MenuItem item = menu.findItem(R.id.id_select_all);

				MenuItem item2 = menu.findItem(R.id.id_deselect_all);
				item.setVisible(false);
				item2.setVisible(true);

			} else {
				MenuItem item = menu.findItem(R.id.id_select_all);

				MenuItem item2 = menu.findItem(R.id.id_deselect_all);
				item2.setVisible(false);
				item.setVisible(true);
			}

			if (cursorAdapter.checkedItems.size() == 0) {
				mode.setTitle(R.string.MESG_SELECT_ITEM);

			} else {
				// With 3 rows checked the title becomes "3 " followed by the selected string.
				mode.setTitle(cursorAdapter.checkedItems.size()
						+ " "
						+ getResources().getString(
								R.string.selected));

			}

			return true;
		}

	};

	ResponseListener fileListCallback = new ResponseListener() {

		@Override
		public void onResponse(String type, String[] respnseString) {

		}

		@Override
		public void onError(String type, String[] errorResponseCode) {
		}
	};

	/**
	 * Closes the database and unregisters both receivers. Errors are printed, and super.onDestroy
	 * sits inside the same try.
	 */
	@Override
	public void onDestroy() {
		try {
			offlineDatabase.close();
			AppUtils.unregisterReceiverSafely(requireActivity()
							.getApplicationContext() ,
					progressReceiver);
			AppUtils.unregisterReceiverSafely(requireActivity()
							.getApplicationContext() ,
					restoreReceiver);

			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	@Override
	public void onResume() {

		super.onResume();
		try {
			// Reloads on every resume except the first, which follows the initial load from
			// onCreateView.
			if (!skipNextResume) {
				refreshList();
			} else {
				skipNextResume = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (AppUtils.getNewItems(
				requireActivity().getApplicationContext()).size() > 0) {
			bottomProgressLayout.setVisibility(View.VISIBLE);

			int totalCount = AppUtils
					.getTotalFilesCountDownload(requireActivity().getApplicationContext());
			int restoredCount = AppUtils
					.getDownloadedFilesCount(requireActivity().getApplicationContext());

			// The shown count never drops below 1: with 5 files in total and 0 downloaded, the
			// text reads restoring 1 of 5.
			restoredCount = restoredCount == 0 ? 1 : restoredCount;
			if (totalCount == 0) {

				restoreProgressText.setText(getResources().getString(
						R.string.MESG_RESTORING));
			} else {
				restoreProgressText.setText(getResources().getString(
						R.string.restoring_file)
						+ restoredCount
						+ getResources().getString(R.string.of) + totalCount
						+ getResources().getString(R.string.dots));
			}
		}
	}

	/**
	 * Records the path and progress sent in the offline progress broadcast, and shows or hides the
	 * bottom bar based on pending items. It hides the bar if the check fails. The adapter is
	 * notified so rows can show the new progress.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			currentPath = intent.getStringExtra("path");
			currentProgress = intent.getStringExtra("progress");

			try {
				if (AppUtils.getNewItems(
						requireActivity().getApplicationContext()).size() > 0) {
					bottomProgressLayout.setVisibility(View.VISIBLE);
				} else {
					bottomProgressLayout.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				bottomProgressLayout.setVisibility(View.GONE);
			}

			cursorAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Updates the restore progress text from the stored download counts. When no files remain, it
	 * hides the bar and resets both counts to 0.
	 */
	private BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int totalCount = AppUtils
					.getTotalFilesCountDownload(context);
			if (totalCount > 0) {

				bottomProgressLayout.setVisibility(View.VISIBLE);

				totalCount = AppUtils
						.getTotalFilesCountDownload(context);

				int restoredCount = AppUtils
						.getDownloadedFilesCount(context);

				restoredCount = restoredCount == 0 ? 1 : restoredCount;
				if (totalCount == 0) {

					restoreProgressText.setText(getResources().getString(
							R.string.MESG_RESTORING));
				} else {
					restoreProgressText.setText(getResources().getString(
							R.string.restoring_file)
							+ restoredCount
							+ getResources().getString(R.string.of)
							+ totalCount
							+ getResources().getString(R.string.dots));
				}

			} else {

				bottomProgressLayout.setVisibility(View.GONE);
				AppUtils.saveDownloadCounts(context, 0, 0);
			}

		}
	};

	/**
	 * Callbacks the host activity must implement; onAttach casts the activity to this type.
	 */
	public interface OfflineListFragmentListener {
		/**
		 * arrayPosition is the item's index in the share cache or the download cache, and -1 when
		 * the item is in neither.
		 */
		public void onOfflineItemClicked(int arrayPosition, String name,
				String path, String lastMod, String fromRef,
				String isfromSync, String hasThumbNail, String deviceId, int _id);

		public void onRefreshRequested(int requestType, String from);

		public void onAllItemsRemoved();
	}

	/**
	 * Runs the server sync in the background. For main-account rows it makes one request per
	 * device when the dedup setting is "yes" and one request for the whole account otherwise. It
	 * then syncs sync-side rows if that setting is enabled.
	 */
	public class OfflineSyncTask extends BackgroundTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {

				// Set here and cleared only when onLoadFinished handles the reload started by
				// onPostExecute.
				loading = true;

				// The main-account sync is skipped entirely when no rows with isfromsync "0"
				// exist.
				int onlineRecords = OfflineStore.countRecords(activity, "0");

				if (onlineRecords > 0) {

					if (AppUtils.getDedupSetting(activity)
							.equalsIgnoreCase("yes")) {
						ArrayList<String> devices = new ArrayList<String>();
						// the closing parenthesis ends the selection so the rows are grouped by device
						String where = "device_id_byserver<>"
								+ DatabaseUtils.sqlEscapeString("")
								+ ") GROUP BY (device_id_byserver";

						Cursor devicesCursor = activity.getContentResolver()
								.query(MyIDriveOnlineProvider.OFFLINE_CONTENT_URI, null,
										where, null, null);
						try {

							if (devicesCursor != null) {
								if (devicesCursor.getCount() > 0) {
									devicesCursor.moveToFirst();
									do {
										String deviceId = devicesCursor
												.getString(devicesCursor
														.getColumnIndex("device_id_byserver"));
										devices.add(deviceId);
									} while (devicesCursor.moveToNext());
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (devicesCursor != null) {
								devicesCursor.close();
							}
						}

						// Each device triggers its own server request and version comparison
						// through syncDevice.
						for (String deviceId : devices) {
							syncDevice(deviceId);
						}
					} else {
						syncFromServer();
					}

				}

				// Sync-side files are checked only when the sync setting is on and rows with
				// isfromsync "1" exist.
				if (syncSetting.equalsIgnoreCase("YES")
						&& OfflineStore.countRecords(activity, "1") > 0) {
					syncSyncFiles();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Reloads the list after the sync so that rows reset to "new" are shown.
			refreshList();
		}
	}
}
