package com.dordero.android.idriveonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.activities.PagerActivityNew;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.workmanager.FilesDownloadWorkManager;

import java.util.HashMap;

import app.util.AppUtils;
import scheduler.TaskScheduler;

/**
 * The starred items (shortcuts) of the backup account and the Sync drive. It hosts
 * ShortcutlistFragment, which opens a tapped folder in FileListActivity or SyncFileListActivity;
 * a tapped file is opened here in PagerActivityNew. The list adapters ask it for the restore
 * progress of a row and let it stop a restore.
 */
public class ShortcutActivity extends IDriveActivity implements ShortcutlistFragment.OnShortcutItemSelectedListener {

	private ImageFetcher imageFetcher = null;
	/** Last restore progress per cloud path, from the download progress broadcast. */
	private final HashMap<String, Integer> downloadProgress = new HashMap<String, Integer>();

	private final BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("path");
			if (path == null) {
				return;
			}
			int progress = intent.getIntExtra("progress", 0);
			// -1 ends the download of the path: its row shows the date again.
			if (progress == -1) {
				downloadProgress.remove(path);
			} else {
				downloadProgress.put(path, progress);
			}
			refreshList();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		setContentView(R.layout.filelist_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.shortcuts);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		// The pager images are half the longer screen side, as in PagerActivityNew.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "pager");
		cacheParams.setMemCacheSizePercent(this, 0.1f);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int longest = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) / 2;
		imageFetcher = new ImageFetcher(this, longest);
		imageFetcher.setLoadingImage(R.drawable.image_icon);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

		if (savedInstanceState == null) {
			// The list reads isDualPane from its arguments; this screen is single pane.
			Bundle args = new Bundle();
			args.putBoolean("isDualPane", false);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.id_listfragment, ShortcutlistFragment.newInstance(args))
					.commit();
		}
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(downloadProgressReceiver,
				new IntentFilter("com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(downloadProgressReceiver);
		super.onDestroy();
	}

	private ShortcutlistFragment getListFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		if (fragment instanceof ShortcutlistFragment) {
			return (ShortcutlistFragment) fragment;
		}
		return null;
	}

	private void refreshList() {
		ShortcutlistFragment listFragment = getListFragment();
		if (listFragment != null) {
			listFragment.updateListAdapter();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In edit mode back only ends the selection; otherwise the list clears its shortcut data
		// and the screen closes.
		ShortcutlistFragment listFragment = getListFragment();
		if (keyCode == KeyEvent.KEYCODE_BACK && listFragment != null) {
			boolean editMode = listFragment.shortcutListAdapter != null
					&& listFragment.shortcutListAdapter.getMode() == Constants.EDIT_MODE;
			listFragment.onback(keyCode, event);
			if (editMode) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---- OnShortcutItemSelectedListener ----

	/**
	 * Opens a tapped file full screen. The list passes (index in the starred thumbnail list, file
	 * name, full path, last-modified date, folder, "1" for a Sync file, device id, row id,
	 * has-thumbnail flag).
	 */
	@Override
	public void onShortcutItemSelected(int position, String fileName, String strReferencePath,
			String strLastModifiedTime, String strReferenceFolder, String issynthumb,
			String deviceid_byserver, int fileid, String hasthumbnail) {
		Bundle pagerData = new Bundle();
		pagerData.putInt("position", position);
		pagerData.putString("category", "shortcut");
		pagerData.putBoolean("isDualPane", false);
		pagerData.putString("filename", fileName);
		pagerData.putString("filepath", strReferencePath);
		pagerData.putString("filelmd", strLastModifiedTime);
		pagerData.putString("drivepath", strReferenceFolder);
		pagerData.putString("drivename", fileName);
		pagerData.putString("selectedFullPath", strReferenceFolder);
		pagerData.putString("deviceserverID", deviceid_byserver);
		pagerData.putInt("selectedFileRowId", fileid);
		pagerData.putString("hasThumbnails", hasthumbnail);
		pagerData.putString("isSyncFile", issynthumb);
		pagerData.putBoolean("isfromSyncSearch", "1".equals(issynthumb));
		pagerData.putBoolean("isFromThumbnailListing", false);
		Intent pagerIntent = new Intent(this, PagerActivityNew.class);
		pagerIntent.putExtra("pagerdata", pagerData);
		startActivity(pagerIntent);
	}

	@Override
	public void updatePagerFragment(int position, String type) {
		// Single pane: there is no pager beside the list to refresh, only a stale detail to drop.
		removePager1();
	}

	@Override
	public void removePager1() {
		Fragment detail = getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
		if (detail != null) {
			getSupportFragmentManager().beginTransaction().remove(detail).commitAllowingStateLoss();
		}
	}

	// ---- restore (download to the device) ----

	/**
	 * Drops one path from the download queue; a download already running for it is told to stop.
	 */
	public void removeFileFromDownloadList(String path) {
		TaskScheduler.getInstance(getApplicationContext()).cancelByName(path);
		if (AppUtils.isStatusStartedForRestore(this, path)) {
			AppUtils.removeFromDownloadQueue(getApplicationContext(), path);
			FilesDownloadWorkManager.setCancelCurrent(true);
		} else {
			AppUtils.removeFromDownloadQueue(getApplicationContext(), path);
		}
		downloadProgress.remove(path);
		refreshList();
	}

	/** Cancel of one row; the row's tag holds its path. */
	public void cancelDownload(String path) {
		removeFileFromDownloadList(path);
	}

	/** A file deleted from the cloud is no longer restored. */
	public void removeDeletedItem(String path) {
		removeFileFromDownloadList(path);
	}

	/** Cancels every queued and running download. */
	public void removeAllFileFromDownloadList() {
		FilesDownloadWorkManager.setCancelAll(true);
		TaskScheduler.getInstance(getApplicationContext()).cancelByTag("downloadServiceWorkManagerTag");
		AppUtils.setCurrentDownloadPath(getApplicationContext(), "");
		downloadProgress.clear();
		refreshList();
	}

	/** Restore progress of a path in percent, as text; "0" when none was reported. */
	public String getProgress(String path) {
		Integer progress = downloadProgress.get(path);
		return progress != null ? String.valueOf(progress) : "0";
	}

	public String getDownloadProgress(String path) {
		return getProgress(path);
	}

	/** Restore state of a path as kept in the download table. */
	public String getDownloadStatus(String path) {
		return AppUtils.getDownloadStatus(getApplicationContext(), path);
	}

	public ImageFetcher getImageFetcher() {
		return imageFetcher;
	}
}
