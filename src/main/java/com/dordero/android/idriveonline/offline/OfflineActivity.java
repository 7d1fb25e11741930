package com.dordero.android.idriveonline.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.PagerActivityNew;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.workmanager.FilesDownloadWorkManager;

import java.io.IOException;
import java.util.HashMap;

import app.util.AppUtils;
import scheduler.TaskScheduler;

/**
 * Screen that lists the files kept offline. It hosts OfflineListingFragment in the list pane and
 * opens a picked file in PagerActivityNew. The notifications of OfflineService,
 * OfflineJobIntentService and OfflineDownloadService open it. The adapters of both offline list
 * fragments ask it for the progress of a file and let it stop a download.
 */
public class OfflineActivity extends IDriveActivity implements
		OfflineListingFragment.OnOfflineItemSelectedListener,
		OfflineListFragment.OfflineListFragmentListener {

	private ImageFetcher imageFetcher = null;
	/**
	 * Last progress string per file path, as sent by the offline download broadcast.
	 */
	private final HashMap<String, String> offlineProgress = new HashMap<String, String>();

	private final BroadcastReceiver offlineProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("path");
			String progress = intent.getStringExtra("progress");
			if (path != null) {
				offlineProgress.put(path, progress);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.offline_activity);

		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.nav_offline);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		// Thumbnails of the pager are half the longer screen side, as in PagerActivityNew.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "pager");
		cacheParams.setMemCacheSizePercent(this, 0.1f);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int longest = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) / 2;
		imageFetcher = new ImageFetcher(this, longest);
		imageFetcher.setLoadingImage(R.drawable.image_icon);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

		if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.id_listfragment, OfflineListingFragment.newInstance(
							getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras())).commit();
		}
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				offlineProgressReceiver, new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(offlineProgressReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			startActivity(new Intent(this, DashboardActivityNew.class));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public ImageFetcher getImageFetcher() {
		return imageFetcher;
	}

	/**
	 * Progress string of the offline download of fullPath, or null when none was reported.
	 */
	public String getProgressForOffline(String fullPath) {
		return offlineProgress.get(fullPath);
	}

	public String getDownloadProgress(String fullPath) {
		return getProgressForOffline(fullPath);
	}

	/**
	 * Stops the offline download of one file and takes it off the offline list. isFromSync is "1"
	 * for a file of the Sync drive.
	 */
	public void removeFileFromDownloadList(Context context, String fileName, String referenceFolder,
			String isFromSync) throws IOException {
		String filePath = referenceFolder.endsWith("/") ? referenceFolder + fileName
				: referenceFolder + "/" + fileName;
		new OfflineJobIntentService().cancelJob(filePath, isFromSync);
		new OfflineUtility().removeFileFromOfflineDownload(context, fileName, referenceFolder, isFromSync);
		offlineProgress.remove(filePath);
		refreshOfflineList();
	}

	public void cancelDownload(Context context, String fileName, String referenceFolder,
			String isFromSync) throws IOException {
		removeFileFromDownloadList(context, fileName, referenceFolder, isFromSync);
	}

	/**
	 * Cancels every queued restore download, as the restore bar's cancel does on the other lists.
	 */
	public void removeAllFileFromDownloadList() {
		FilesDownloadWorkManager.setCancelAll(true);
		TaskScheduler.getInstance(getApplicationContext()).cancelByTag("downloadServiceWorkManagerTag");
		AppUtils.setCurrentDownloadPath(getApplicationContext(), "");
		refreshOfflineList();
	}

	/**
	 * Reloads the list fragment's rows.
	 */
	public void refreshOfflineList() {
		Fragment list = getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		if (list instanceof OfflineListingFragment) {
			((OfflineListingFragment) list).refreshLoader();
		} else if (list instanceof OfflineListFragment) {
			((OfflineListFragment) list).refreshList();
		}
	}

	@Override
	public void onOfflineItemSelected(int position, String name, String path, String date,
			String backUpfromPCname, String fromSyncEnabled, String isGridView, String deviceId, int dbID) {
		openPager(position, name, path, date, backUpfromPCname, fromSyncEnabled, isGridView, deviceId, dbID);
	}

	@Override
	public void onOfflineItemClicked(int arrayPosition, String name, String path, String lastMod,
			String fromRef, String isfromSync, String hasThumbNail, String deviceId, int _id) {
		openPager(arrayPosition, name, path, lastMod, fromRef, isfromSync, hasThumbNail, deviceId, _id);
	}

	/**
	 * Opens the picked offline file in PagerActivityNew, with the bundle keys it reads under
	 * "pagerdata".
	 */
	private void openPager(int position, String name, String path, String lastModified,
			String referenceFolder, String isSync, String hasThumbnail, String deviceId, int rowId) {
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putString("category", "offline");
		bundle.putBoolean("isDualPane", false);
		bundle.putString("drivepath", referenceFolder);
		bundle.putString("drivename", name);
		bundle.putString("filename", name);
		bundle.putString("filepath", path);
		bundle.putString("filelmd", lastModified);
		bundle.putString("deviceserverID", deviceId);
		bundle.putInt("selectedFileRowId", rowId);
		bundle.putString("hasThumbnails", hasThumbnail);
		bundle.putString("isSyncFile", isSync);
		Intent pagerIntent = new Intent(this, PagerActivityNew.class);
		pagerIntent.putExtra("pagerdata", bundle);
		startActivity(pagerIntent);
	}

	/**
	 * Single pane: there is no detail pager to remove or update.
	 */
	@Override
	public void removePager1() {
	}

	@Override
	public void updatePagerFragment(int fragmentIndex3, String name) {
	}

	@Override
	public void onRefreshRequested(int requestType, String from) {
	}

	@Override
	public void onAllItemsRemoved() {
	}
}
