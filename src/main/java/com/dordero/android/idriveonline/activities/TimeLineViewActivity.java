/*
 * Shows the account's media as a timeline that a CursorLoader reads from the provider's timeline
 * table, in a RecyclerView with pull-to-refresh. onCreate starts loader 0 and a LoginTask sync,
 * and onSyncFinished, deletes and broadcasts later restart that loader to refresh the list. A long
 * press opens an action mode for multi-select, whose menu leads to sharing a link, deleting
 * through DeleteFilesTask, or restoring files after a storage-permission check. Background tasks
 * report back through callback fields that dismiss progress dialogs, which are keyed by small
 * numeric ids mapped to fragment tags. The download service is bound in onCreate and unbound on
 * fetch success or in onDestroy, and the two broadcast receivers live between onStart and onStop.
 */
package com.dordero.android.idriveonline.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ShareMode;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.BaseActivity;
import com.dordero.android.idriveonline.ErrorDialog;
import com.dordero.android.idriveonline.FileDialogFragment;
import com.tonicartos.superslim.LayoutManager;

import permissions.dispatcher.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import listeners.ShareListener;
import listeners.DialogHost;

import listeners.TimelineHost;

import app.adapters.TimelineCursorAdapter;
import app.db.DownloadBinder;
import app.db.DownloadService;
import app.login.LoginTask;
import app.login.RestoreMediaTask;
import app.offline.OfflineStore;
import storage.StorageException;
import storage.StorageUtils;
import app.twitter.TwitterAuthDialog;
import app.twitter.TwitterAuthTask;
import app.twitter.TweetDialogFragment;
import app.twitter.TweetTask;
import app.upload2.GetPlacesService;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.FileEntry;
import app.util.FileListCache;
import app.util.FolderDetailsTask;
import app.util.LinkClipboard;
import app.util.ShareHelper;
import app.util.ShareLinkTask;
import app.util.ShareResultCallback;
import app.util.ShareTargetFragment;
import app.util.DeleteFilesTask;
import app.util.UrlListener;
import app.util.ViewModes;

/**
 * One instance serves as the loader callbacks, the timeline host that syncs and opens items, the
 * adapter's listener, the refresh listener and the share-target listener, so the adapter, loader
 * and dialogs all call back into this activity.
 */
public class TimeLineViewActivity extends BaseActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, TimelineHost,
		TimelineCursorAdapter.TimelineListener, SwipeRefreshLayout.OnRefreshListener,
		ShareTargetFragment.TargetListener {


	private RecyclerView recyclerView = null;
	/**
	 * Kept in a field because both the scroll listener and onLoadFinished ask it for the first
	 * visible position when deciding whether pull-to-refresh may be enabled.
	 */
	private LayoutManager layoutManager = null;
	private SharedPreferences prefs = null;
	private String username = "";
	/**
	 * Holds the stored "encpassword" value after onCreate passes it through
	 * AppUtils.encryptPassword; it stays empty when nothing is stored.
	 */
	private String password = "";
	private TimelineCursorAdapter adapter = null;
	private CursorLoader cursorLoader = null;
	private ActionBar actionBar = null;
	private Toolbar toolbar = null;
	/**
	 * Non-null only while the multi-select action mode is on screen; onDestroyActionMode resets
	 * it, and onItemLongPress uses it to ignore a second long press.
	 */
	private ActionMode actionMode = null;
	private SwipeRefreshLayout swipeRefreshLayout = null;
	private ProgressBar progressBar = null;
	private TextView loadingText = null;
	private TimelineScrollListener scrollListener = null;
	/**
	 * Non-null while a LoginTask sync is outstanding; startSync starts a new sync only when this
	 * is null, and onSyncFinished clears it.
	 */
	private LoginTask syncTask = null;
	/**
	 * True from onCreate until the first onLoadFinished, whose empty result then leaves the
	 * loading indicators up while the first sync is still running.
	 */
	private boolean initialLoad = false;
	private DeleteFilesTask deleteTask = null;
	private ShareLinkTask shareTask = null;
	private TwitterAuthTask twitterAuthTask = null;
	private TweetTask tweetTask = null;
	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;

	/**
	 * The intent picked in the share-target dialog; onShareFinished uses its component when
	 * shareType is NORMAL_SHARE.
	 */
	Intent shareIntent;
	/**
	 * Set by the share menu choices before the link request starts, and read in onShareFinished to
	 * decide what to do with the returned link.
	 */
	ShareMode shareType;
	private boolean hasFacebookShare;
	private boolean hasTwitterShare;
	/**
	 * Shown whenever AppUtils.getPendingCount for "0" is above zero; onCreate, the progress
	 * receiver and fetch success update it, and cancelling a restore hides it.
	 */
	private LinearLayout bottomProgressBar = null;
	private ImageView downloadCancelButton = null;
	private RestoreMediaTask downloadTask = null;
	private LoaderReloadReceiver uploadReceiver = null;
	private DownloadService downloadService = null;
	/**
	 * Set as soon as bindService is called, not when the connection arrives, so
	 * unbindDownloadService unbinds at most once per bind.
	 */
	private boolean serviceBound;

	/**
	 * Safe to call with no action mode open. Finishing the mode runs onDestroyActionMode, which
	 * returns the adapter to NORMAL mode; adapter.selectedItems is not cleared here, which the
	 * delete confirmation relies on.
	 */
	private void exitEditMode() {
		swipeRefreshLayout.setEnabled(true);
		if (actionMode != null) {

			actionMode.finish();
		}
	}

	/**
	 * Copies the values of adapter.selectedItems into an array in key-set order, shows the
	 * non-cancelable "deletion" dialog (id 4) and runs DeleteFilesTask on the shared executor. The
	 * result arrives in deleteCallback, which always dismisses dialog 4.
	 */
	private void deleteSelectedItems() {
		Set<Integer> selectedIds = adapter.selectedItems.keySet();
		String[] paths = new String[selectedIds.size()];
		int pos = 0;
		for (Integer id : selectedIds) {
			paths[pos] = adapter.selectedItems.get(id);
			pos++;
		}
		showProgressDialog(4);
		deleteTask = new DeleteFilesTask(this, deleteCallback, "0", "", true);
		deleteTask.executeOnExecutor(BackgroundTask.EXECUTOR, paths);
	}

	/**
	 * The selection is cleared before the action mode starts, so onPrepareActionMode counts from
	 * zero. Pull-to-refresh is switched off because onRefresh would restart the loader and swap
	 * the cursor that the selected positions index into.
	 */
	private void startEditMode() {
		adapter.setSelectionMode(ViewModes.EDIT);
		adapter.selectedItems.clear();
		actionMode = startSupportActionMode(actionModeCallback);

		swipeRefreshLayout.setEnabled(false);
	}

	/**
	 * Any exception from the fragment manager is swallowed, so callers carry on even when the
	 * dialog can't be found or dismissed.
	 */
	private void dismissExportDialog() {
		try {
			DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("exportdialog");
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	private void dismissTwitterAuthDialog() {
		try {
			DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("twitterauthdialog");
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The id-to-tag table must match showProgressDialog: 3 processingdialog, 4 deletion, 12
	 * tweeting, 13 checkingtwitter, 35 fetching. Id 36 and unknown ids find nothing here, and
	 * exceptions are ignored.
	 */
	private void dismissProgressDialog(int id) {
		Fragment prev = null;
		try {
			if (id == 3) {
				prev = getSupportFragmentManager().findFragmentByTag(
						"processingdialog");

			} else if (id == 4) {
				prev = getSupportFragmentManager().findFragmentByTag(
						"deletion");
			} else if (id == 12) {
				prev = getSupportFragmentManager().findFragmentByTag(
						"tweeting");
			} else if (id == 13) {
				prev = getSupportFragmentManager().findFragmentByTag(
						"checkingtwitter");
			}else if (id == 35) {
				prev = getSupportFragmentManager().findFragmentByTag(
						"fetching");
			}
			if (prev != null) {
				DialogFragment dialog = (DialogFragment) prev;
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resets FileListCache, then reads each selected cursor position and appends a FileEntry of
	 * type "file" built from its sourcepath, filename, hasthumbnail and version columns. Positions
	 * the current cursor no longer has are skipped, and the share dialog opens only if at least
	 * one entry was added.
	 */
	private void prepareShare() {
		FileListCache.setFiles(null);
		Set<Integer> selectedIds = adapter.selectedItems.keySet();
		Cursor cursor = adapter.getCursor();
		for (Integer id : selectedIds) {
			if (cursor.moveToPosition(id)) {
				String sourcePath = cursor.getString(cursor
						.getColumnIndex("sourcepath"));
				String fileName = cursor.getString(cursor
						.getColumnIndex("filename"));
				String hasThumbnail = cursor.getString(cursor
						.getColumnIndex("hasthumbnail"));
				String version = cursor.getString(cursor
						.getColumnIndex("version"));
				FileListCache.getFiles().add(new FileEntry(sourcePath, "file",
						fileName, hasThumbnail, version, "0", ""));
			}
		}
		if (FileListCache.getFiles().size() > 0) {
			showShareDialog();
		}
	}

	/**
	 * An earlier "sharedialog" fragment is removed in the same transaction, so only one share
	 * dialog exists; the dialog reports the chosen action through shareCallback.
	 */
	private void showShareDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"sharedialog");
		if (prev != null) {
			ft.remove(prev);
		}
		new FileDialogFragment(shareCallback, this, 10).show(ft, "sharedialog");
	}

	/**
	 * Drives the multi-select action bar: its menu depends on the "configtype" preference, its
	 * title shows the selection count, and each item checks connectivity and a non-empty selection
	 * before acting.
	 */
	public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
		// Read once in onCreateActionMode and reused by onPrepareActionMode, so the menu variant
		// stays fixed for the life of one action mode.
		String configType="";
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field lets onItemLongPress start a new action mode, and refresh()
			// redraws the items without selection marks.
			actionMode = null;
			adapter.setSelectionMode(ViewModes.NORMAL);
			adapter.refresh();
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			configType = AppPrefs.getPrefs().getString("configtype", "");
			mode.setTitle(R.string.MESG_SELECT_ITEM);
			// A "private" config type (ignoring case) inflates a separate menu resource; any other
			// value, including the default empty string, uses the standard one.
			if(configType.equalsIgnoreCase("private")){
				getMenuInflater().inflate(R.menu.timeline_edit_mode_private, menu);
			}else{
				getMenuInflater().inflate(R.menu.timeline_edit_mode, menu);
				
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Runs on every invalidate, so the menu is cleared and rebuilt each time; with 3 items
			// selected the title becomes "3 " followed by the "selected" string.
			menu.clear();
			mode.setTitle(getResources().getString(R.string.MESG_SELECT_ITEM));
			if(configType.equalsIgnoreCase("private")){
				getMenuInflater().inflate(R.menu.timeline_edit_mode_private, menu);
			}else{
				getMenuInflater().inflate(R.menu.timeline_edit_mode, menu);
				
			}
			if(adapter.selectedItems.size()==0)
				mode.setTitle(R.string.MESG_SELECT_ITEM);
			else				
				mode.setTitle(adapter.selectedItems.size()+" "
						+getResources().getString(R.string.selected));  
			
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Refreshes neverAskAgain from the stored permission preference, keeping the current
			// field value as the default, before the restore branch uses it.
			SharedPreferences prefs = TimeLineViewActivity.this.getSharedPreferences("IDrivePremissionFile", MODE_PRIVATE);
			neverAskAgain = prefs.getBoolean("isNeverAskAgain", neverAskAgain);
			switch (item.getItemId()) {
			case R.id.id_share:
				if (AppUtils.isNetworkConnected(getApplicationContext())) {
					if (adapter.selectedItems == null
							|| adapter.selectedItems.size() <= 0) {
						Toast.makeText(
								getApplicationContext(),
								R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE,
								Toast.LENGTH_SHORT).show();
						// Returning early skips exitEditMode, so the action mode stays open and
						// the user can still pick items.
						return true;
					}

					// prepareShare must read the selection before exitEditMode below ends the
					// action mode.
					prepareShare();

				} else {
					Toast.makeText(
							getApplicationContext(),
							AppUtils
									.getNoInternetMessage(getApplicationContext()),
							Toast.LENGTH_SHORT).show();
				}

				// Runs after both the online and offline branches, so the selection ends even when
				// nothing was shared.
				exitEditMode();

				return true;
			case R.id.id_delete:
				if (AppUtils.isNetworkConnected(getApplicationContext())) {
					if (adapter.selectedItems == null
							|| adapter.selectedItems.size() <= 0) {
						Toast.makeText(getApplicationContext(),
								R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE,
								Toast.LENGTH_SHORT).show();
						return true;
					}
					// The confirmation's OK handler runs after exitEditMode below has already
					// finished the action mode, so deleteSelectedItems reads the selection that
					// ending the mode left in place.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							TimeLineViewActivity.this);
					if (adapter.selectedItems.size() > 1) {
						builder.setMessage(getResources().getString(
								R.string.CONFIRM_MESSAGE_DELETE_ITEM_COMMON));
					} else {
						builder.setMessage(getResources().getString(
								R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE));
					}
					builder.setPositiveButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteSelectedItems();
								}
							});
					builder.setNegativeButton(
							getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				} else {
					Toast.makeText(
							getApplicationContext(),
							AppUtils
									.getNoInternetMessage(getApplicationContext()),
							Toast.LENGTH_SHORT).show();
				}
				exitEditMode();
				return true;
			case R.id.id_restore:
				if (AppUtils.isNetworkConnected(getApplicationContext())) {
					if (adapter.selectedItems == null
							|| adapter.selectedItems.size() <= 0) {
						Toast.makeText(getApplicationContext(),
								R.string.ERROR_FILES_NOT_SELECTED_RESTORE,
								Toast.LENGTH_SHORT).show();
						return true;
					}
					// When storage access is missing, no rationale is due and the stored flag is
					// false, a settings prompt is armed for onRequestPermissionsResult to show
					// once the request is denied.
					if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(TimeLineViewActivity.this, storagePermissions)) {
						if (!permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(TimeLineViewActivity.this, storagePermissions) && !neverAskAgain) {
							showSettingsPrompt = true;
						}
					}
					// Always called, whether or not the permission is already held; the helper's
					// outcome comes back through onRequestPermissionsResult, which forwards it to
					// handlePermissionResult.
					TimeLinePermissionHelper.requestStoragePermission(TimeLineViewActivity.this);
	
				} else {
					Toast.makeText(
							getApplicationContext(),
							AppUtils
									.getNoInternetMessage(getApplicationContext()),
							Toast.LENGTH_SHORT).show();
				}
	
				exitEditMode();
				return true;
			}
			// Returns false for any item this callback does not handle, leaving it to the default
			// handling.
			return false;
		}
	};

	/**
	 * Pull-to-refresh only re-reads the local table and restarts GetPlacesService if it is not
	 * running; a full server sync goes through startSync instead.
	 */
	@Override
	public void onRefresh() {
		if (!AppUtils.isServiceRunning(
				TimeLineViewActivity.this,
				GetPlacesService.class.getName()))
			startService(new Intent(TimeLineViewActivity.this,
					GetPlacesService.class));
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Starts only when online and no sync is in flight. It stops GetPlacesService, deletes every
	 * timeline row and drops the cursor, so the list refills from the fresh sync. Offline or while
	 * a sync is running, it falls through to reset the refresh indicator.
	 */
	@Override
	public void startSync() {
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			if (syncTask == null) {
				// The loading text and spinner are shown only when the list is already empty;
				// otherwise the swipe indicator alone signals the sync.
				if (adapter.getItemCount() == 0) {
					progressBar.setVisibility(View.VISIBLE);
					loadingText.setText(getResources().getString(
							R.string.MESG_LOADING));
					loadingText.setVisibility(View.VISIBLE);
				}
				stopService(new Intent(TimeLineViewActivity.this,
						GetPlacesService.class));
				getContentResolver().delete(
						MyIDriveOnlineProvider.timelineViewInfoUri, null, null);
				adapter.swapCursor(null);
				syncTask = new LoginTask(this, this);
				syncTask.executeOnExecutor(BackgroundTask.EXECUTOR);
				swipeRefreshLayout.setRefreshing(true);
				swipeRefreshLayout.setEnabled(false);
				return;
			}
		} else {

			Toast.makeText(getApplicationContext(),
					AppUtils.getNoInternetMessage(getApplicationContext()),
					Toast.LENGTH_SHORT).show();

		}
		swipeRefreshLayout.setRefreshing(false);
		swipeRefreshLayout.setEnabled(true);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * The extras must hold "name"; a name containing "facebook" switches the share to a wall post,
	 * and otherwise the shareType set earlier stays, which is NORMAL_SHARE when this dialog was
	 * opened by onNormalShareSelected.
	 */
	@Override
	public void onTargetChosen(Intent intent) {
		dismissExportDialog();
		shareIntent = intent;
		Bundle bundle = intent.getExtras();
		if (bundle.getString("name").indexOf("facebook") != -1) {
			shareType = ShareMode.POST_ON_WALL;
		}
		// The "sharecanview" and "sharepassword" extras have the same names as the keys
		// showMailShareDialog puts in the dialog's arguments.
		startSharing(bundle.getString("sharecanview"),
				bundle.getString("sharepassword"));
	}

	/**
	 * A stored "user_token" in AppPrefs skips authorization and starts the link request at once;
	 * otherwise dialog 13 shows while TwitterAuthTask fetches a login URL, which arrives in
	 * twitterAuthCallback.
	 */
	void authorizeTwitter() {
		if (AppPrefs.getPrefs().contains("user_token")) {
			startSharing("", "");
		} else {
			showProgressDialog(13);
			twitterAuthTask = new TwitterAuthTask(this, twitterAuthCallback);
			twitterAuthTask.executeOnExecutor(BackgroundTask.EXECUTOR);

		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; downloadService is only filled later, when
	 * serviceConnection receives the binder.
	 */
	void bindDownloadService() {
		Intent intent = new Intent(getApplicationContext(),
				DownloadService.class);
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;
	}

	/**
	 * Clearing syncTask lets startSync run again, and the loader restart shows the rows the sync
	 * wrote.
	 */
	@Override
	public void onSyncFinished() {
		syncTask = null;
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	void unbindDownloadService() {
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * Request code 101 is the one onActivityResult checks to learn whether the viewer deleted an
	 * item.
	 */
	@Override
	public void openItem(int index, String itemId) {
		Intent intent = new Intent(getApplicationContext(),
				TimeLineViewPagerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("position", index);
		intent.putExtra("category", "Photos");
		intent.putExtra("path", itemId);
		startActivityForResult(intent, 101);
	}

	/**
	 * Re-evaluates on every scroll whether pull-to-refresh may be enabled, so a pull only
	 * refreshes when the list is at its top.
	 */
	class TimelineScrollListener extends RecyclerView.OnScrollListener {

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			if (swipeRefreshLayout != null && recyclerView != null
					&& layoutManager != null) {
				// Swipe-to-refresh stays off while a refresh is running, while items are being
				// selected, and unless the list has no child or layoutManager.findFirstVisibleItemPosition() returns 0.
				boolean enable = !swipeRefreshLayout.isRefreshing()
						&& adapter.getSelectionMode() == ViewModes.NORMAL
						&& (recyclerView.getChildAt(0) == null || layoutManager
								.findFirstVisibleItemPosition() == 0);

				swipeRefreshLayout.setEnabled(enable);
			}

		}
	}

	/**
	 * Shows dialog 3 ("processingdialog") and runs ShareLinkTask with the view permission and
	 * password as parameters; the outcome is handled in shareCallback.onShareFinished.
	 */
	void startSharing(String canView, String sharePassword) {
		showProgressDialog(3);
		shareTask = new ShareLinkTask(this, shareCallback, true);
		shareTask.executeOnExecutor(BackgroundTask.EXECUTOR, canView, sharePassword);

	}

	/**
	 * Builds one map per selected cursor row with keys filename, filepath, lmd, version,
	 * parentpath and size. Only with at least one row does it show the non-cancelable dialog 35
	 * and start RestoreMediaTask, whose result comes to fetchCallback; the action mode is ended
	 * either way.
	 */
	public void downloadSelectedFiles() {
		Set<Integer> selectedIds = adapter.selectedItems.keySet();
		Cursor cursor = adapter.getCursor();
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

		for (Integer id : selectedIds) {
			if (cursor.moveToPosition(id)) {
				String filename = cursor.getString(cursor
						.getColumnIndex("filename"));
				String filePath = cursor.getString(cursor
						.getColumnIndex("sourcepath"));
				String lmd = cursor.getString(cursor
						.getColumnIndex("lastmodifieddate"));
				String version = cursor.getString(cursor
						.getColumnIndex("version"));
				String parentpath = cursor.getString(cursor
						.getColumnIndex("fileparentpath"));
				String size = cursor.getString(cursor
						.getColumnIndex("size"));
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("filename", filename);
				entry.put("filepath", filePath);
				entry.put("lmd", lmd);
				entry.put("version", version);
				entry.put("parentpath", parentpath);
				entry.put("size", size);
				items.add(entry);
			}

		}

		if (items.size() > 0) {
			showProgressDialog(35);
			downloadTask = new RestoreMediaTask(this, fetchCallback, items);
			// Unlike the other tasks here, this one is started with execute() rather than on
			// BackgroundTask.EXECUTOR.
			downloadTask.execute();
		}
		exitEditMode();
	}

	public void showMailShareDialog(String canView, String sharePassword) {
		Bundle bundle = new Bundle();
		bundle.putString("mimetype", "text/*");
		bundle.putString("mail", "yes");
		bundle.putString("share", "yes");
		bundle.putString("sharecanview", canView);
		bundle.putString("sharepassword", sharePassword);
		showExportDialog(bundle);
	}

	void dismissTwitterPostingDialog() {
		try {
			DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("twitterpostingdialog");
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Invalidating makes onPrepareActionMode rebuild the menu and recompute the selected count in
	 * the title.
	 */
	@Override
	public void onSelectionChanged() {
		if (actionMode != null)
			actionMode.invalidate();

	}

	/**
	 * Needs a connection, or it only shows the no-internet toast. When a download path is stored
	 * but the default storage directory cannot be resolved (not mounted or a StorageException),
	 * the stored path is cleared. Both branches then go on to download the selected files.
	 */
	public void checkDownloadPath() {
		if (AppUtils.isNetworkConnected(this)) {
			SharedPreferences prefs = getSharedPreferences(AppUtils.getPrefsName(this), Context.MODE_PRIVATE);

			String downLoadPath = prefs.getString("downloadpath", null);
			if (downLoadPath == null) {
				String extPath = "";
				try {
					StorageUtils.initialize();
					if (StorageUtils
							.getState()
							.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
						extPath = StorageUtils.getDefaultDirectory()
								.getAbsolutePath();
					}
				} catch (StorageException e) {
					e.printStackTrace();
				}
				extPath.equals("");

			} else {
				String extPath = "";
				try {
					StorageUtils.initialize();
					if (StorageUtils
							.getState()
							.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
						extPath = StorageUtils.getDefaultDirectory()
								.getAbsolutePath();
					}
				} catch (StorageException e) {
					e.printStackTrace();
				}
				if (extPath.equals("")) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("downloadpath", null);
					edit.commit();
				}
			}
			reloadFileList();
		} else {
			Toast.makeText(getApplicationContext(),
					AppUtils.getNoInternetMessage(getApplicationContext()),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Casts the binder to DownloadBinder to reach the running DownloadService, which
	 * cancelRestoreCallback uses to cancel all downloads.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadService = (DownloadService) ((DownloadBinder) service).getReferent();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Both choices store a download path ending in the same fixed subfolder and an "intextmemory"
	 * marker, then start downloading the current selection.
	 */
	DialogHost downloadPathCallback = new DialogHost() {

		@Override
		public void useDefaultStorage() {
			String extPath = "";
			try {
				StorageUtils.initialize();
				if (StorageUtils.getState().equalsIgnoreCase(
						Environment.MEDIA_MOUNTED)) {
					extPath = StorageUtils.getExternalDirectory(
							Environment.DIRECTORY_DOWNLOADS)
							.getAbsolutePath();
				}
			} catch (StorageException e) {
				e.printStackTrace();
			}
			SharedPreferences.Editor edit = getSharedPreferences(
					AppUtils.getPrefsName(getApplicationContext()), MODE_PRIVATE).edit();
			if (extPath.equals("")) {
				edit.putString("intextmemory", "int");
				edit.putString("downloadpath", Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOWNLOADS)
						.getAbsolutePath()
						+ "/Idrive_download");
			} else {
				edit.putString("intextmemory", "ext");
				edit.putString("downloadpath", extPath + "/Idrive_download");
			}
			edit.commit();
			reloadFileList();
		}

		@Override
		public void onInternalStorageChosen() {
			File appSpecificExternalDir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			
			SharedPreferences.Editor edit = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), MODE_PRIVATE).edit();
			edit.putString("downloadpath",
					appSpecificExternalDir.getAbsolutePath()
							+ "/Idrive_download");
			edit.putString("intextmemory", "int");
			edit.commit();
			reloadFileList();
		}

	};

	/**
	 * Named for a reload, but it starts the download of the selected files.
	 */
	private void reloadFileList() {
		downloadSelectedFiles();

	}

	/**
	 * Uses deleteTask.getResult() rather than the status argument. On SUCCESS it removes each
	 * deleted path from the timeline and local records, then reloads once; other results map to
	 * messages, and several of them wipe local account data.
	 */
	ShareResultCallback deleteCallback = new ShareResultCallback() {
		@Override
		public void onSharedItems(String status, ArrayList<String> fileList,
				String deviceIds, boolean hasMultipleFiles) {
			String actualStatus = deleteTask.getResult();
			if (!TimeLineViewActivity.this.isFinishing()) {
				if (actualStatus != null) {
					if (actualStatus.equalsIgnoreCase("SUCCESS")) {
						
						// Starts a folder-details refresh after a successful delete, without
						// waiting for it.
						new FolderDetailsTask(TimeLineViewActivity.this.getApplicationContext()).executeOnExecutor(BackgroundTask.EXECUTOR);
						for (String file : fileList) {
							// The path is escaped with sqlEscapeString, and with the dedup setting
							// "yes" the delete is narrowed to rows whose device_id_byserver
							// matches deviceIds.
							String selection = "sourcepath = "
									+ DatabaseUtils.sqlEscapeString(file);
							if (AppUtils.getDedupSetting(
									TimeLineViewActivity.this).equalsIgnoreCase(
									"yes"))
								selection += " AND device_id_byserver="
										+ DatabaseUtils
												.sqlEscapeString(deviceIds);
							getContentResolver()
									.delete(MyIDriveOnlineProvider.timelineViewInfoUri,
											selection, null);
							// Splits the path into folder and name: "/Photos/a.jpg" gives
							// "/Photos" and "a.jpg"; "/a.jpg" gives "" which becomes "/";
							// "/Photos/Trip/" first loses its trailing slash and gives "/Photos"
							// and "Trip".
							String itemPath = file;
							if (itemPath.endsWith("/"))
								itemPath = itemPath.substring(0,
										itemPath.lastIndexOf("/"));
							int lastIndex = itemPath.lastIndexOf("/");
							String fileName = itemPath
									.substring(lastIndex + 1);
							String folderPath = itemPath
									.substring(0, lastIndex);
							if (folderPath.equalsIgnoreCase("")) {
								folderPath = "/";
							}
							// Resets the download and offline flags to "0" and drops the item's
							// stored records and temp file, so no local state points at the
							// deleted item.
							AppUtils.updateDownloadRecord(getApplicationContext(),
									folderPath, fileName, "0");
							OfflineStore.setFolderFlag(getApplicationContext(),
									folderPath, fileName, "0");

							AppUtils.deleteFileRecord(
									TimeLineViewActivity.this.getApplicationContext(), folderPath,
									fileName);
							AppUtils.setFileField(folderPath,
									fileName, TimeLineViewActivity.this.getApplicationContext(), "0");
							AppUtils.deleteTempFile(TimeLineViewActivity.this.getApplicationContext(),
									folderPath, fileName);

							SharedPreferences prefs = AppPrefs.getPrefs();
							SharedPreferences.Editor edit = prefs.edit();
							// Any successful delete frees space, so a stored quota-full flag of
							// "true" (the default when unset) is turned to "false".
							if (prefs.getString("isquotafull",
									"true").equalsIgnoreCase("true")) {
								edit.putString("isquotafull",
										"false");
								edit.commit();
							}

							// A failure here is only logged, so the remaining files in the list
							// are still processed.
							try {
								AppUtils.clearStoredEntry(getApplicationContext(), itemPath);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Restarted once after the loop, so the list reloads a single time
						// whatever the number of files deleted.
						getSupportLoaderManager().restartLoader(0, null,
								TimeLineViewActivity.this);

						// More than one file picks the plural success message, otherwise the
						// singular one.
						if (fileList.size() > 1) {
							Toast.makeText(getApplicationContext(),
									R.string.SUCCESS_DELETE_ITEM,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.SUCCESS_DELETE_ITEM_SINGLE,
									Toast.LENGTH_SHORT).show();
						}
					} else if (actualStatus.equals("")) {
						Toast.makeText(getApplicationContext(),
								R.string.ERROR_DELETE, Toast.LENGTH_SHORT)
								.show();
					} else {

						// Password, cancelled-account, blocked, not-configured and authentication
						// failures all wipe local data through deleteAllData; maintenance and
						// server-connection messages only show a toast, and any other text is
						// shown as is.
						if (actualStatus
								.toLowerCase()
								.contains("invalid username or password")
								|| actualStatus
										.equalsIgnoreCase("INVALID PASSWORD")) {
							AppUtils.deleteAllData(getApplicationContext());
							
							AppUtils.showToast2(
									getApplicationContext(),
									getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
						} else if (actualStatus
								.equalsIgnoreCase(getApplicationContext()
										.getResources().getString(
												R.string.cancelled_account))) {
							AppUtils.deleteAllData(getApplicationContext());
							AppUtils.showToast2(
									getApplicationContext(),
									getResources()
											.getString(
													R.string.try_to_access_cancelled_account));
						} else if (actualStatus.contains("ACCOUNT IS BLOCKED")) {
							AppUtils.deleteAllData(getApplicationContext());
							AppUtils.showToast2(getApplicationContext(),
									getResources().getString(
											R.string.account_blocked));
						} else if (actualStatus
								.contains("ACCOUNT NOT YET CONFIGURED")) {
							AppUtils.deleteAllData(getApplicationContext());
							AppUtils.showToast2(getApplicationContext(),
									getResources().getString(
											R.string.accountnotyetconfigured));
						} else if (actualStatus
								.equalsIgnoreCase("AUTHENTICATION FAILED")) {
							AppUtils.deleteAllData(getApplicationContext());
							AppUtils.showToast2(
									getApplicationContext(),
									getResources().getString(
											R.string.MSG_AUTHEHTICATION_FAILED));
						} else if (actualStatus
								.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
							AppUtils.showToast(getApplicationContext(),
									getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
						} else if (actualStatus.equalsIgnoreCase(
								getResources().getString(
										R.string.server_error_connection_msg))) {
							AppUtils.showToast2(getApplicationContext(),
									getResources().getString(
											R.string.server_error_connection_msg));
						} else {
							Toast.makeText(getApplicationContext(),
									actualStatus, Toast.LENGTH_SHORT).show();
						}

					}
				}
			}
			// Runs on every path, including a finishing activity or a null result, so the
			// non-cancelable deletion dialog never stays on screen.
			dismissProgressDialog(4);
		}
	};

	/**
	 * Dismisses dialog 35 first. On SUCCESS it starts DownloadService as a started service, so
	 * unbinding here does not stop it, then shows the bottom bar only if downloads are pending.
	 * Any exception is ignored.
	 */
	UrlListener fetchCallback = new UrlListener() {

		@Override
		public void onUrlReceived(String url) {
			if (isFinishing()) {
				return;
			}
			try {
				dismissProgressDialog(35);
				if (url != null && url.equalsIgnoreCase("SUCCESS")) {
					Intent downloadServiceIntent = new Intent(
							getApplicationContext(), DownloadService.class);
					TimeLineViewActivity.this
							.startService(downloadServiceIntent);
					unbindDownloadService();
					if (AppUtils.getPendingCount(getApplicationContext(), "0") > 0) 
						bottomProgressBar.setVisibility(View.VISIBLE);
					
					else 
						bottomProgressBar.setVisibility(View.GONE);

				}
			} catch (Exception e) {
			}
		}
	};

	// Restarts the share request once Twitter login has completed
	Handler reauthHandler = new Handler(new Handler.Callback() {
		// The message contents are ignored: any message re-shows dialog 3 and restarts the link
		// request with empty view and password values.
		@Override
		public boolean handleMessage(Message message) {

			showProgressDialog(3);
			shareTask = new ShareLinkTask(TimeLineViewActivity.this,
					shareCallback, true);
			shareTask.executeOnExecutor(BackgroundTask.EXECUTOR, "", "");

			return true;
		}
	});

	/**
	 * Only success shows a toast; errors and cancellations are only logged.
	 */
	private FacebookCallback<Sharer.Result> facebookShareCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onSuccess(Sharer.Result result) {
			Log.d("sharecallback FbExc", "dialog got canceled");
			Toast.makeText(TimeLineViewActivity.this, getResources().getString(R.string.SUCCESS_POST_FILE), Toast.LENGTH_SHORT).show();
			
		}

		@Override
		public void onError(FacebookException error) {
			Log.d("sharecallback FbExc", "dialog got canceled");

		}

		@Override
		public void onCancel() {
			Log.d("sharecallback", "dialog got canceled");

		}
	};

	/**
	 * Removes any earlier "exportdialog" in the same transaction and shows a new
	 * ShareTargetFragment with the given arguments, whose pick arrives in onTargetChosen.
	 */
	private void showExportDialog(Bundle bundle) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"exportdialog");
		if (prev != null) {
			ft.remove(prev);
		}

		DialogFragment newFragment = new ShareTargetFragment();
		newFragment.setArguments(bundle);
		newFragment.show(ft, "exportdialog");
	}

	/**
	 * Sorts by day newest first; within a day, the boolean term puts rows with a real place before
	 * rows whose place is null, empty or '-1', because false sorts before true in ascending order.
	 * Ties then go by place name and newest capture time.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		cursorLoader = new CursorLoader(this,
				MyIDriveOnlineProvider.timelineViewInfoUri, null, null, null,
				"captureddateonly DESC, place IS NULL OR place='' OR place='-1',place, capturedate DESC");

		return cursorLoader;
	}

	/**
	 * Ignored while an action mode is open. Otherwise startEditMode clears the selection before
	 * the pressed item is added, and invalidate sets the title to one selected item.
	 */
	@Override
	public void onItemLongPress(int index, String itemId) {
		if (actionMode != null) {
			return;
		}
		if (adapter.getSelectionMode() == ViewModes.NORMAL) {
			startEditMode();
			adapter.selectedItems.put(index, itemId);
			adapter.refresh();
			actionMode.invalidate();
		}
	}

	/**
	 * The first load with no rows returns early, leaving the spinner, refresh indicator and
	 * disabled swipe for the sync's onSyncFinished restart to settle. Later loads show the
	 * no-media text when empty and enable swipe only in NORMAL mode at the list's top.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		boolean enable = true;
		if (initialLoad) {
			initialLoad = false;
			if (data.getCount() <= 0) {
				return;
			}
			loadingText.setText("");
			loadingText.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
		} else {
			swipeRefreshLayout.setRefreshing(false);
			if (data.getCount() > 0) {
				loadingText.setText("");
				loadingText.setVisibility(View.GONE);
			} else {
				loadingText.setText(getResources().getString(R.string.no_media));
				loadingText.setVisibility(View.VISIBLE);
			}
			progressBar.setVisibility(View.GONE);
			enable = adapter.getSelectionMode() == ViewModes.NORMAL
					&& (recyclerView.getChildAt(0) == null || layoutManager
							.findFirstVisibleItemPosition() == 0);

		}
		swipeRefreshLayout.setEnabled(enable);
	}

	/**
	 * The Facebook CallbackManager sees every result first. A 201 result for request 101 with
	 * "isDeleted" true reloads the list; other results change nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		callbackManager.onActivityResult(requestCode, resultCode, result);
		if (requestCode == 101
				&& resultCode == 201) {
			boolean isdeleted = result.getBooleanExtra(
					"isDeleted", false);
			if (isdeleted) {
				getSupportLoaderManager().restartLoader(0, null,
						TimeLineViewActivity.this);
				return;
			}
		}
	}

	/**
	 * Views and the adapter are set up before initLoader, because onLoadFinished uses them. The
	 * permission dialog is created before any permission result can arrive, and the sync starts
	 * last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.timelineview);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		layoutManager = new LayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);		
		adapter = new TimelineCursorAdapter(this, this, null);
		if (scrollListener == null) {
			scrollListener = new TimelineScrollListener();
		}
		recyclerView.addOnScrollListener(scrollListener);
		recyclerView.setAdapter(adapter);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#f05d5a"),
				Color.parseColor("#ecb24e"), Color.parseColor("#0086cb"),
				Color.parseColor("#a685b4"));
		progressBar = (ProgressBar) findViewById(R.id.title_progress_bar);
		loadingText = (TextView) findViewById(R.id.loading_text);
		// The initial state matches a sync in progress: swipe disabled, refresh indicator on,
		// initialLoad set and the loading text shown until onLoadFinished changes it.
		swipeRefreshLayout.setEnabled(false);
		swipeRefreshLayout.setRefreshing(true);
		initialLoad = true;
		progressBar.setVisibility(View.VISIBLE);
		loadingText.setText(getResources().getString(R.string.MESG_LOADING));
		loadingText.setVisibility(View.VISIBLE);
		getSupportLoaderManager().initLoader(0, null, this);

		prefs = AppPrefs.getPrefs();
		username = prefs.getString("username", "");
		password = prefs.getString("encpassword", "");
		// Only a non-empty stored value is transformed; an empty one stays empty.
		if (password != null && !password.equalsIgnoreCase(""))
			password = AppUtils.encryptPassword(getApplicationContext(),
					password);
		bottomProgressBar = (LinearLayout) findViewById(R.id.bottom_progress_bar);
		downloadCancelButton = (ImageView) findViewById(R.id.id_download_cancel);
		// Restores the pending-download bar for downloads queued before this activity opened.
		if (AppUtils.getPendingCount(getApplicationContext(), "0") > 0) {
			bottomProgressBar.setVisibility(View.VISIBLE);
		} else
			bottomProgressBar.setVisibility(View.GONE);

		downloadCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows dialog 36 ("cancelrestore"), whose confirmation runs
				// cancelRestoreCallback.
				showProgressDialog(36);
			}
		});
		// The SDK is initialized before the CallbackManager and ShareDialog are created; the login
		// callback is registered with empty handlers.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(LoginResult result) {

					}

					@Override
					public void onError(FacebookException error) {

					}

					@Override
					public void onCancel() {

					}

				});
		shareDialog = new ShareDialog(this);
		// Share results go through callbackManager, which onActivityResult feeds, to
		// facebookShareCallback.
		shareDialog.registerCallback(callbackManager, facebookShareCallback);

		hasFacebookShare = ShareDialog
				.canShow(com.facebook.share.model.ShareLinkContent.class);
		hasTwitterShare = ShareDialog
				.canShow(com.facebook.share.model.ShareVideoContent.class);

		bindDownloadService();
		permissionDialog = new Dialog(TimeLineViewActivity.this);
		// Unlike startSync, this first sync does not clear the timeline table, and holding
		// syncTask blocks startSync until onSyncFinished.
		syncTask = new LoginTask(this, this);
		syncTask.executeOnExecutor(BackgroundTask.EXECUTOR);
	}

	/**
	 * Cancels any sync in progress and unbinds the download service; each step has its own try so
	 * a failure in one does not skip the other or super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (syncTask != null) {
				syncTask.cancel(true);
				syncTask = null;
			}
		} catch (Exception ex) {
		}
		try {
			unbindDownloadService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * The menu key is consumed, and back during selection ends the action mode instead of leaving
	 * the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& adapter.getSelectionMode() == ViewModes.EDIT) {
			exitEditMode();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation starts the dashboard with CLEAR_TOP and finishes this activity, so it
		// doesn't go back through the task stack.
		case android.R.id.home:
			Intent dashbordIntent = new Intent(TimeLineViewActivity.this, DashboardActivityNew.class);

			dashbordIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dashbordIntent);
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Created once in onCreate and reused; its content view is reset on every permission result.
	 */
	private Dialog permissionDialog = null;
	private String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
	/**
	 * Overwritten from the stored "isNeverAskAgain" preference before a restore and updated from
	 * each denial's rationale state.
	 */
	private boolean neverAskAgain = true;
	
	/**
	 * Armed only by the restore branch of the action menu, and cleared when any denied permission
	 * still warrants a rationale.
	 */
	private boolean showSettingsPrompt = false;

	/**
	 * On denial it stores the rationale state under "isNeverAskAgain" and, if the settings prompt
	 * is still armed, shows a dialog leading to app settings and returns without forwarding.
	 * Otherwise the result goes to TimeLinePermissionHelper.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SharedPreferences.Editor edit = this.getSharedPreferences("IDrivePremissionFile", MODE_PRIVATE).edit();
		permissionDialog.setContentView(R.layout.permission_open_settings_dialog);
		TextView text = (TextView) permissionDialog.findViewById(R.id.textView);
		if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			if (PermissionUtils.shouldShowRequestPermissionRationale(TimeLineViewActivity.this, storagePermissions)) {
				for (String perm : permissions) {
					// The last permission's value wins: rationale true for the first and false for
					// the second leaves neverAskAgain false, although the first already cleared
					// showSettingsPrompt.
					neverAskAgain = shouldShowRequestPermissionRationale(perm);

					if (neverAskAgain) {
						showSettingsPrompt = false;
					}
				}
				edit.putBoolean("isNeverAskAgain", neverAskAgain);
				edit.commit();
				if (showSettingsPrompt) {
					// If the dialog is already visible it returns at once, so neither a second
					// dialog nor the helper call happens.
					if (permissionDialog.isShowing()) {
						return;
					}
					for (String permission : permissions) {
						text.setText(R.string.permission_deny_storage_rationale);
					}

					Button openSettingButton = (Button) permissionDialog.findViewById(R.id.button);
					openSettingButton.setText(R.string.open_settings);

					openSettingButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							permissionDialog.dismiss();
							// The button closes the dialog before opening app settings.
							AppUtils.openAppSettings(TimeLineViewActivity.this);
						}
					});

					permissionDialog.show();
					return;
				}
			} else {
				for (String perm : permissions) {
					neverAskAgain = shouldShowRequestPermissionRationale(perm);

					if (neverAskAgain) {
						showSettingsPrompt = false;
					}
				}
				edit.putBoolean("isNeverAskAgain", neverAskAgain);
				edit.commit();
				if (showSettingsPrompt) {
					if (permissionDialog.isShowing()) {
						return;
					}
					for (String permission : permissions) {
						text.setText(R.string.permission_deny_storage_rationale);
					}

					Button openSettingButton = (Button) permissionDialog.findViewById(R.id.button);
					openSettingButton.setText(R.string.open_settings);

					openSettingButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							permissionDialog.dismiss();
							AppUtils.openAppSettings(TimeLineViewActivity.this);
						}
					});

					permissionDialog.show();
					return;
				}
			}
		}
		TimeLinePermissionHelper.handlePermissionResult(TimeLineViewActivity.this, requestCode, grantResults);
	}

	/**
	 * Any broadcast it receives restarts loader 0, so the list re-reads the timeline table.
	 */
	private class LoaderReloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			TimeLineViewActivity.this.getSupportLoaderManager().restartLoader(0,
					null, TimeLineViewActivity.this);
		}

	}

	/**
	 * Registers both receivers on the application context, each in its own try so one failure
	 * doesn't block the other; a new reload receiver is made on every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			AppUtils.registerReceiverCompat(getApplicationContext(), downloadProgressReceiver,
					new IntentFilter("com.dordero.android.workmanager.FilesDownloadWorkManager"));
		}catch (Exception e){
			e.printStackTrace();
		}
		try {
			uploadReceiver = new LoaderReloadReceiver();
			AppUtils.registerReceiverCompat(getApplicationContext(), uploadReceiver,
					new IntentFilter("com.dordero.android.idriveonline.upload.timeline"));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// Both receivers are unregistered here to pair with onStart; each in its own try so one
		// failure doesn't skip the other.
		super.onStop();
		try {
			if (downloadProgressReceiver != null)
				AppUtils.unregisterReceiverSafely(getApplicationContext(), downloadProgressReceiver);
		}catch (Exception e){
			e.printStackTrace();
		}

		try {
			if (uploadReceiver != null)
				AppUtils.unregisterReceiverSafely(getApplicationContext(), uploadReceiver);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Each progress broadcast re-checks the pending-download count and shows or hides the bottom
	 * bar to match.
	 */
	private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (AppUtils.getPendingCount(context, "0") > 0) {
					bottomProgressBar.setVisibility(View.VISIBLE);
				} else 
					bottomProgressBar.setVisibility(View.GONE);
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Receives the choices from the share dialogs and the link result. Each choice sets shareType
	 * before starting work, so onShareFinished knows what to do with the link.
	 */
	ShareListener shareCallback = new ShareListener() {

		@Override
		public void onTweetTextEntered(String text) {
			// A space followed by a newline becomes a single space; a text that is blank after
			// trimming closes the posting dialog without tweeting.
			tweetText = text.replace(" \n", " ");
			dismissTwitterPostingDialog();
			if (tweetText.trim().length() > 0) {
				showProgressDialog(12);
				tweetTask = new TweetTask(TimeLineViewActivity.this,
						tweetCallback);
				tweetTask.executeOnExecutor(BackgroundTask.EXECUTOR, tweetText);
			}
		}

		@Override
		public void onShareFinished(String[] itemPaths, int type,
				boolean MultpleFilesShared, boolean isRecentEmpty) {
			// A finishing activity ignores the result, and the processing dialog (id 3) is
			// dismissed before the result is read.
			if (TimeLineViewActivity.this.isFinishing()) {
				return;
			}
			dismissProgressDialog(3);
			String result = shareTask.getResultMessage();
			if (result.equalsIgnoreCase("SUCCESS")) {
				String link = shareTask.getLink();							
				if (shareType == ShareMode.POST_ON_WALL) {
					String itemName = shareTask.getItemName();
					String itemType = shareTask.getItemType();
					String accountId = shareTask.getAccountId();
					// Takes the text after the last slash: "/Photos/a.jpg" gives "a.jpg", and a
					// name with no slash yields the whole string, since -1 + 1 is 0.
					String nameStr = itemName.substring(itemName
							.lastIndexOf("/") + 1);
					String descriptionStr = shareTask.getItemUrl();
	
					String metadata = shareTask.getShareMessage();
	
					postOnFacebookWall(itemName, itemType, nameStr, link,
							accountId, descriptionStr, metadata);
	
				} else if (shareType == ShareMode.COPY_PUBLIC_LINK) {
					// Copies only a non-null link; a null link copies nothing and shows no
					// message.
					if (link != null) {	
						LinkClipboard.copyLink(getApplicationContext(), link);
					}
	
				} else if (shareType == ShareMode.TWEET) {
					postToTwitter(link);
				} else if (shareType == ShareMode.NORMAL_SHARE) {
					// Sends the item paths to the app component picked in the share-target dialog.
					ShareHelper.sendShareFiles(
							shareIntent.getComponent(), getApplicationContext(),
							itemPaths);
				}
			} else {
				// Password, not-configured and authentication failures wipe local data; an
				// "INVALID SERVER ADDRESS" result produces no message, and an empty result shows
				// nothing.
				if (result.toLowerCase(Locale.getDefault()).contains(
						"invalid username or password")
						|| result.equalsIgnoreCase("INVALID PASSWORD")) {
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(getApplicationContext(),
							getResources()
									.getString(R.string.ERROR_PASSWORD_CHANGE));
				} else if (result.contains("INVALID SERVER ADDRESS")) {
				} else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(
							getApplicationContext(),
							getResources()
									.getString(
											R.string.accountnotyetconfigured));

				} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					AppUtils.deleteAllData(getApplicationContext());
					AppUtils.showToast2(
							getApplicationContext(),
							getResources().getString(
									R.string.MSG_AUTHEHTICATION_FAILED));
				} else if (result
						.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
					AppUtils.showMessage(TimeLineViewActivity.this,
							getApplicationContext(),
							getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					
				} else if (result.equalsIgnoreCase(getResources().getString(
						R.string.server_error_connection_msg))) {
					AppUtils.showMessage2(
							TimeLineViewActivity.this,
							getApplicationContext(),
							getResources().getString(
									R.string.server_error_connection_msg));
					
				} else {
					if (!result.equalsIgnoreCase(""))
						AppUtils.showMessage2(TimeLineViewActivity.this,
								getApplicationContext(), result);
				}
			}
		}

		@Override
		public void onPostOnWallSelected() {
			shareType = ShareMode.POST_ON_WALL;
			// Wall posts and link copies both start the link request with an empty view permission
			// and password.
			startSharing("", "");

		}

		@Override
		public void onNormalShareSelected() {
			shareType = ShareMode.NORMAL_SHARE;
			// The normal share first asks for a target app; the link request starts from
			// onTargetChosen with view permission "NO".
			showMailShareDialog("NO", "");

		}

		@Override
		public void onCopyLinkSelected() {
			shareType = ShareMode.COPY_PUBLIC_LINK;
			startSharing("", "");

		}

		@Override
		public void onTweetSelected() {
			shareType = ShareMode.TWEET;
			// Tweets first make sure a token exists, then go through the same link request.
			authorizeTwitter();
		}
	};

	/**
	 * Kept after posting so the "retweet" failure message can quote the text.
	 */
	String tweetText = "";

	TwitterAuthTask.AuthUrlListener twitterAuthCallback = new TwitterAuthTask.AuthUrlListener() {
		@Override
		public void onAuthUrlReady(String url) {
			// Replaces the checking dialog (id 13) with the login dialog for the returned URL.
			dismissProgressDialog(13);
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			showTwitterAuthDialog(bundle);
		}

	};

	/**
	 * Removes any earlier posting dialog and opens a new one with the link; the entered text comes
	 * back through onTweetTextEntered.
	 */
	void postToTwitter(String link) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"twitterpostingdialog");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment newFragment = new TweetDialogFragment(TimeLineViewActivity.this, link, shareCallback);
		newFragment.show(ft, "twitterpostingdialog");
	}

	/**
	 * The login outcome comes back through twitterAuthDialogCallback.
	 */
	private void showTwitterAuthDialog(Bundle bundle) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				"twitterauthdialog");
		if (prev != null) {
			ft.remove(prev);
		}
		DialogFragment newFragment = new TwitterAuthDialog(this,
				twitterAuthDialogCallback, bundle.getString("url"));
		newFragment.show(ft, "twitterauthdialog");
	}

	/**
	 * Maps ids to tags: 3 processingdialog, 4 deletion, 12 tweeting, 13 checkingtwitter, 35
	 * fetching, 36 cancelrestore. An existing fragment with that tag is removed in the same
	 * transaction; 4 and 35 can't be cancelled, and 36 carries cancelRestoreCallback.
	 */
	private void showProgressDialog(int id) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = null;

		if (id == 3) {
			prev = getSupportFragmentManager().findFragmentByTag(
					"processingdialog");
		} else if (id == 4) {
			prev = getSupportFragmentManager().findFragmentByTag("deletion");
		} else if (id == 12) {
			prev = getSupportFragmentManager().findFragmentByTag("tweeting");
		} else if (id == 13) {
			prev = getSupportFragmentManager().findFragmentByTag("checkingtwitter");
		} else if (id == 35) {
			prev = getSupportFragmentManager().findFragmentByTag("fetching");
		} else if (id == 36) {
			prev = getSupportFragmentManager().findFragmentByTag("cancelrestore");
		}

		if (prev != null) {
			ft.remove(prev);
		}

		try {
			if (id == 3) {
				DialogFragment newFragment = new ErrorDialog(id);
				newFragment.show(ft, "processingdialog");

			} else if (id == 4) {
				DialogFragment newFragment = new ErrorDialog(id);
				newFragment.setCancelable(false);
				newFragment.show(ft, "deletion");

			} else if (id == 12) {
				DialogFragment newFragment = new ErrorDialog(id);
				newFragment.show(ft, "tweeting");

			} else if (id == 13) {
				DialogFragment newFragment = new ErrorDialog(id);
				newFragment.show(ft, "checkingtwitter");
			}else if (id == 35) {
				DialogFragment newFragment = new ErrorDialog(id);
				newFragment.setCancelable(false);
				newFragment.show(ft, "fetching");
			}else if (id == 36) {
				DialogFragment newFragment = new ErrorDialog(id, cancelRestoreCallback);
				newFragment.show(ft, "cancelrestore");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses ShareLinkTask.taskCount as the delay in milliseconds before reauthHandler restarts the
	 * link request.
	 */
	public void scheduleTwitterReauth() {
		reauthHandler.sendEmptyMessageDelayed(0,
				ShareLinkTask.taskCount);
	}

	TwitterAuthDialog.TwitterLoginListener twitterAuthDialogCallback = new TwitterAuthDialog.TwitterLoginListener() {
		@Override
		public void onResult(Integer result) {
			dismissTwitterAuthDialog();
			// A null result only closes the dialog; of all values, only 10001 schedules the
			// retried request.
			if (result == null)
				return;
			int tempResult = result.intValue();
			if (tempResult == 10001) {
				scheduleTwitterReauth();
			}
		}
	};

	/**
	 * Only the link is used: it becomes the content URL of a ShareLinkContent. When the share
	 * dialog can't show link content, nothing happens.
	 */
	void postOnFacebookWall(String path, String category, String name,
			String link, String caption, String description, String message) {
		try {
			if (ShareDialog
					.canShow(com.facebook.share.model.ShareLinkContent.class)) {
				Uri uri = Uri.parse(link);
				com.facebook.share.model.ShareLinkContent shareContent = new com.facebook.share.model.ShareLinkContent.Builder()
						.setContentUrl(uri).build();
				shareDialog.show(shareContent);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after dialog 12 closes. SUCCESS shows a confirmation, "Authenticate" restarts
	 * authorization, and "retweet" quotes tweetText. Other errors show the result when online or
	 * the no-internet text when offline; a null result shows nothing.
	 */
	TweetTask.TweetFinishedListener tweetCallback = new TweetTask.TweetFinishedListener() {
		@Override
		public void onTweetFinished() {
			dismissProgressDialog(12);

			String result = tweetTask.getResultStatus();
			if (result != null) {
				if (result.equalsIgnoreCase("SUCCESS")) {
					AppUtils.showMessage2(TimeLineViewActivity.this,
							TimeLineViewActivity.this.getApplicationContext(),
							getResources().getString(R.string.SUCCESS_TWEET));
				} else {

					if (result.equalsIgnoreCase("Authenticate")) {
						authorizeTwitter();
					} else if (result.equalsIgnoreCase("retweet")) {
						AppUtils.showMessage(TimeLineViewActivity.this,
								TimeLineViewActivity.this.getApplicationContext(),
								getResources().getString(R.string.THE_TWEET)
										+ tweetText
										+ getResources().getString(
												R.string.CAN_NOT_SENT));
					} else {
						if (AppUtils
								.isNetworkConnected(getApplicationContext())) {

							AppUtils.showMessage2(TimeLineViewActivity.this,
									getApplicationContext(), result);
						} else {
							AppUtils.showMessage2(
									TimeLineViewActivity.this,
									getApplicationContext(),
									AppUtils
											.getNoInternetMessage(getApplicationContext()));
						}
					}
				}
			}
		}
	};
	
	/**
	 * Hides the bar first, cancels the restore task only if it hasn't finished, cancels all
	 * service downloads only once the service is connected, then removes the "new" stored entry.
	 */
	private ErrorDialog.DialogConfirmListener cancelRestoreCallback = new ErrorDialog.DialogConfirmListener() {

		@Override
		public void onConfirm() {
			bottomProgressBar.setVisibility(View.GONE);
			if (downloadTask != null	&& downloadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
				downloadTask.cancel(true);
			}
			if (downloadService != null) {
				downloadService.cancelAll();
			}
			AppUtils.removeStoredEntry(TimeLineViewActivity.this.getApplicationContext(), "new");
		
			
		}
	};
}
