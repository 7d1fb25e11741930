package com.dordero.android.idriveonline;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.activities.PagerActivityNew;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.util.ImageCache;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.workmanager.FilesDownloadWorkManager;

import java.util.HashMap;

import app.util.AppUtils;
import common.ThumbnailCache;
import permissions.dispatcher.PermissionUtils;
import scheduler.TaskScheduler;

/**
 * The backup account's file list: devices, their folders and files. Opened with the extras
 * "drivename" and "drivepath" ("/" is the root), and "category" when it comes from search,
 * shortcuts or the welcome screen. It hosts FileFragment_new, which reads those extras from this
 * activity's intent, opens a picked file in PagerActivityNew, and answers the download, restore
 * and offline calls of the list and its adapters.
 */
public class FileListActivity extends IDriveActivity implements FileFragment_new.OnItemSelectedListener, TargetFragmentInterface {

	/** Class name of the fragment that waits for the result of a sign-in it started (Twitter). */
	private String fragmentToCall = "";

	/** Thumbnails of the list rows. */
	public ThumbnailCache thumbnailCache = null;
	/** Large images of the pager, half the longer screen side. */
	public ImageFetcher pagerImageFetcher = null;
	/**
	 * Set while the storage permission asked for a restore icon tap is pending; the list's
	 * permission result then calls callRestoreIconClick.
	 */
	public boolean restore_icon_click = false;
	/** Set while the storage permission asked for opening a file is pending (reopenSelected). */
	public boolean isPermissionPending = false;
	/** Set while the "become the default SMS app" question of an SMS restore is shown. */
	public boolean isSmsRestoreShown = false;

	private static final int STORAGE_REQUEST = 101;
	private static final int DEFAULT_SMS_REQUEST = 1;

	private OfflineUtility offlineUtility = new OfflineUtility();
	/** Last restore progress per cloud path, from the download progress broadcast. */
	private final HashMap<String, Integer> downloadProgress = new HashMap<String, Integer>();
	/** Last offline download progress per cloud path, from the offline progress broadcast. */
	private final HashMap<String, String> offlineProgress = new HashMap<String, String>();

	/** The row whose restore icon was tapped last, restored once storage may be written. */
	private int pendingPosition = -1;
	private String pendingFileName = "";
	private String pendingDeviceType = "";
	/** The file picked last, opened again by reopenSelected once storage may be read. */
	private int selectedIndex = -1;
	private String selectedFileName = "";
	private String selectedDeviceType = "";

	private final BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("path");
			if (path == null) {
				return;
			}
			int progress = intent.getIntExtra("progress", 0);
			// -1 and 100 end the download of the path: its row shows the date again.
			if (progress == -1 || progress == 100) {
				downloadProgress.remove(path);
			} else {
				downloadProgress.put(path, progress);
			}
			FileFragment_new listFragment = getListFragment();
			if (listFragment != null) {
				listFragment.updateListAdapter();
			}
		}
	};

	private final BroadcastReceiver offlineProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("path");
			if (path != null) {
				offlineProgress.put(path, intent.getStringExtra("progress"));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		setContentView(R.layout.filelist_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.my_files);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		ImageCache.ImageCacheParams thumbParams = new ImageCache.ImageCacheParams(this, "thumbs");
		thumbParams.setMemCacheSizePercent(this, 0.1f);
		thumbnailCache = new ThumbnailCache(this, 50);
		thumbnailCache.setLoadingImage(R.drawable.image_icon);
		thumbnailCache.addImageCache(getSupportFragmentManager(), thumbParams);

		// The pager images are half the longer screen side, as in PagerActivityNew.
		ImageCache.ImageCacheParams pagerParams = new ImageCache.ImageCacheParams(this, "pager");
		pagerParams.setMemCacheSizePercent(this, 0.1f);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int longest = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) / 2;
		pagerImageFetcher = new ImageFetcher(this, longest);
		pagerImageFetcher.setLoadingImage(R.drawable.image_icon);
		pagerImageFetcher.addImageCache(getSupportFragmentManager(), pagerParams);

		// The fragment reads drivepath/drivename/category from getIntent(), so it needs no
		// arguments of its own. After a configuration change the fragment manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.id_listfragment, new FileFragment_new())
					.commit();
		}

		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(downloadProgressReceiver,
				new IntentFilter("com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS"));
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(offlineProgressReceiver,
				new IntentFilter("com.dordero.android.idriveonline.offlineprogress"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(downloadProgressReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(offlineProgressReceiver);
		super.onDestroy();
	}

	private FileFragment_new getListFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		if (fragment instanceof FileFragment_new) {
			return (FileFragment_new) fragment;
		}
		return null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A notification opens another folder: the list is rebuilt for it.
		setIntent(intent);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.id_listfragment, new FileFragment_new())
				.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one folder; at the root the list goes back to the dashboard.
		FileFragment_new listFragment = getListFragment();
		if (keyCode == KeyEvent.KEYCODE_BACK && listFragment != null) {
			listFragment.onback(keyCode);
			return true;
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The list asks for permissions through this activity (ActivityCompat with the
		// activity), so the answer is handed on to it; it also continues the restore of
		// restore_icon_click. Only the open of isPermissionPending continues here.
		FileFragment_new listFragment = getListFragment();
		if (isPermissionPending) {
			isPermissionPending = false;
			if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
				reopenSelected();
			}
		} else if (listFragment != null) {
			listFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DEFAULT_SMS_REQUEST) {
			isSmsRestoreShown = false;
		}
	}

	// ---- OnItemSelectedListener (FileFragment_new) ----

	/**
	 * Opens a tapped file full screen. The list passes (index in the gallery list, file name, full
	 * path, last-modified date, folder).
	 */
	@Override
	public void onItemSelected(int position, String fileName, String fullPath, String lastModified, String folder) {
		FileFragment_new listFragment = getListFragment();
		Bundle pagerData = new Bundle();
		pagerData.putInt("position", position);
		// the pager opens at the tapped file's row of the folder's file table
		try (Cursor row = getContentResolver().query(com.dordero.android.idriveonline.database.MyIDriveOnlineProvider.CONTENT_URI_FILE_INFO_TABLE,
				new String[] {"_id"}, "referencefolder=? AND filename=?", new String[] {folder, fileName}, null)) {
			if (row != null && row.moveToFirst()) pagerData.putInt("selectedFileRowId", row.getInt(0));
		}
		pagerData.putString("category", "gallery");
		pagerData.putBoolean("isDualPane", false);
		pagerData.putString("filename", fileName);
		pagerData.putString("filepath", fullPath);
		pagerData.putString("filelmd", lastModified);
		pagerData.putString("drivepath", folder);
		pagerData.putString("drivename", listFragment != null ? listFragment.strSelectedDriveName : "");
		pagerData.putString("selectedFullPath", folder);
		// the device of the folder being browsed, as the list's Contacts row looks it up
		pagerData.putString("deviceserverID", AppUtils.isDedupAccount(this) ? AppUtils.getDeviceIdAndPath(this, folder).get("device_id") : "");
		// Files in the gallery list are those with thumbnails.
		pagerData.putString("hasThumbnails", position >= 0 ? "Y" : "N");
		pagerData.putString("isSyncFile", "0");
		pagerData.putBoolean("isFromThumbnailListing", false);
		Intent pagerIntent = new Intent(this, PagerActivityNew.class);
		pagerIntent.putExtra("pagerdata", pagerData);
		startActivity(pagerIntent);
	}

	@Override
	public void updatePagerFragment(int pos, String jsonArray, String strIsMyphone) {
		// Single pane: there is no pager beside the list to refresh, only a stale detail to drop.
		removePager1();
	}

	@Override
	public void updatePagerFragment(int count, String strVersions) {
		removePager1();
	}

	@Override
	public void removePager1() {
		Fragment detail = getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
		if (detail != null) {
			getSupportFragmentManager().beginTransaction().remove(detail).commitAllowingStateLoss();
		}
	}

	/**
	 * A file row picked in a list that passes only its index, name and device type: the file is
	 * opened from the folder the list shows. Reading it needs storage; without it the permission
	 * is asked first and reopenSelected opens it afterwards.
	 */
	public void onFileSelected(int index, String fileName, String deviceType) {
		selectedIndex = index;
		selectedFileName = fileName;
		selectedDeviceType = deviceType != null ? deviceType : "";
		if (!AppUtils.isNetworkConnected(this)) {
			Toast.makeText(this, AppUtils.getNoInternetMessage(this), Toast.LENGTH_SHORT).show();
			return;
		}
		String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		if (!PermissionUtils.hasSelfPermissions(this, perms)) {
			isPermissionPending = true;
			ActivityCompat.requestPermissions(this, perms, STORAGE_REQUEST);
			return;
		}
		FileFragment_new listFragment = getListFragment();
		String folder = listFragment != null ? listFragment.strSelectedDrivePath : "/";
		String fullPath = folder.endsWith("/") ? folder + fileName : folder + "/" + fileName;
		HashMap<String, String> details = AppUtils.getFileDetails(fileName, folder, getApplicationContext());
		String lastModified = details != null && details.get("lastmodifieddate") != null
				? details.get("lastmodifieddate") : "";
		onItemSelected(index, fileName, fullPath, lastModified, folder);
	}

	/** Opens the file kept by onFileSelected again, once the permission was given. */
	public void reopenSelected() {
		if (selectedFileName != null && !selectedFileName.equals("")) {
			onFileSelected(selectedIndex, selectedFileName, selectedDeviceType);
		}
	}

	// ---- restore (download to the device) ----

	/** Restore icon of the row at position (list adapters that pass only the position). */
	public void restorefiles(int position) {
		callRestoreFiles(position, null, null);
	}

	/**
	 * Restore icon of one row. Restoring writes to storage: without that permission it is asked
	 * first and the restore continues in callRestoreIconClick once the list has the answer.
	 */
	public void callRestoreFiles(int position, String fileName, String deviceType) {
		pendingPosition = position;
		pendingFileName = fileName;
		pendingDeviceType = deviceType != null ? deviceType : "";
		String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		if (!PermissionUtils.hasSelfPermissions(this, perms)) {
			restore_icon_click = true;
			ActivityCompat.requestPermissions(this, perms, STORAGE_REQUEST);
		} else {
			callRestoreIconClick();
		}
	}

	/** Restores the row kept by callRestoreFiles from the folder the list shows. */
	public void callRestoreIconClick() {
		restore_icon_click = false;
		FileFragment_new listFragment = getListFragment();
		if (listFragment == null || listFragment.myListAdapter == null || pendingPosition < 0) {
			return;
		}
		Cursor cursor = listFragment.myListAdapter.getCursor();
		if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(pendingPosition)) {
			return;
		}
		String fileName = pendingFileName;
		if (fileName == null || fileName.equals("")) {
			fileName = cursor.getString(cursor.getColumnIndex("filename"));
		}
		String fileType = cursor.getString(cursor.getColumnIndex("filetype"));
		String deviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
		String folder = listFragment.strSelectedDrivePath;
		String path = folder.endsWith("/") ? folder + fileName : folder + "/" + fileName;
		listFragment.singleRestore(path, fileType, deviceId != null ? deviceId : "");
		pendingFileName = "";
		pendingPosition = -1;
	}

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
		FileFragment_new listFragment = getListFragment();
		if (listFragment != null) {
			listFragment.updateListAdapter();
		}
	}

	/** isFromSync ("1" for a Sync drive file) needs no other handling: the queue is shared. */
	public void removeFileFromDownloadList(String path, String isFromSync) {
		removeFileFromDownloadList(path);
	}

	public void cancelDownload(String path) {
		removeFileFromDownloadList(path);
	}

	public void cancelDownloadAndSet(String path, String isFromSync) {
		removeFileFromDownloadList(path, isFromSync);
	}

	/** A file deleted from the cloud is no longer restored. */
	public void removeDeletedItem(String path) {
		removeFileFromDownloadList(path);
	}

	/** Cancels every queued and running download of the list. */
	public void removeAllFileFromDownloadList() {
		FilesDownloadWorkManager.setCancelAll(true);
		TaskScheduler.getInstance(getApplicationContext()).cancelByTag("downloadServiceWorkManagerTag");
		AppUtils.setCurrentDownloadPath(getApplicationContext(), "");
		downloadProgress.clear();
		FileFragment_new listFragment = getListFragment();
		if (listFragment != null) {
			listFragment.updateListAdapter();
		}
	}

	public void stopDownloads() {
		removeAllFileFromDownloadList();
	}

	/** Restore progress of a path in percent, 0 when none was reported. */
	public int getProgress(String path) {
		Integer progress = downloadProgress.get(path);
		return progress != null ? progress : 0;
	}

	public int getDownloadProgressFor(String path) {
		return getProgress(path);
	}

	/** Restore state of a path as kept in the download table. */
	public String getDownloadStatus(String path) {
		return AppUtils.getDownloadStatus(getApplicationContext(), path);
	}

	/** Progress string of the offline download of a path, or null when none was reported. */
	public String getProgressForOffline(String path) {
		return offlineProgress.get(path);
	}

	// ---- offline copies ----

	/** "1" when the file is kept offline, "0" when not. */
	public String isFileInOffline(Context context, String fileName, String folderName, String isFromSync) {
		return offlineUtility.isFileInOffline(context, fileName, folderName, isFromSync);
	}

	public String buildPathFromFragment(Context context, String fileName, String folderName, String isFromSync) {
		return isFileInOffline(context, fileName, folderName, isFromSync);
	}

	/** Download state of an offline copy ("FAILED" when its download failed); "" when unknown. */
	public String getDownloadStatusForOffline(Context context, String fileName, String folderName, String isFromSync) {
		String status = OfflineUtility.getOfflineFileDownloadstatus(context, fileName, folderName, isFromSync);
		return status != null ? status : "";
	}

	public String getOfflineFileStatus(Context context, String fileName, String folderName, String isFromSync) {
		return getDownloadStatusForOffline(context, fileName, folderName, isFromSync);
	}

	public ImageFetcher getImageFetcher() {
		return pagerImageFetcher;
	}

	// ---- SMS restore: this app must be the default SMS app while it writes messages ----

	public void openDefaultSmsRequest() {
		isSmsRestoreShown = true;
		String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
		String myPackageName = getPackageName();
		if (defaultSmsApp != null && defaultSmsApp.equals(myPackageName)) {
			isSmsRestoreShown = false;
			return;
		}
		// The current default is kept so that it can be handed back after the restore.
		SharedPreferences.Editor editor = getSharedPreferences("IDrivePrefFileNeverdelete", Context.MODE_PRIVATE).edit();
		editor.putString("defaultmessagingapp", defaultSmsApp);
		editor.apply();
		AppUtils.enableSmsReceiver(getApplicationContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			RoleManager roleManager = getSystemService(RoleManager.class);
			if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
				startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS), DEFAULT_SMS_REQUEST);
			}
		} else {
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
			startActivityForResult(intent, DEFAULT_SMS_REQUEST);
		}
	}

	// ---- upgrade (quota full) ----

	/** Fetches a token and opens the upgrade page, through the list. */
	public void getUpgradeURL() {
		FileFragment_new listFragment = getListFragment();
		if (listFragment != null) {
			listFragment.getUpgradeURL();
		}
	}

	public void startUpgrade() {
		getUpgradeURL();
	}

	// ---- TargetFragmentInterface ----

	@Override
	public void setFragmentToCall(String calledFragment) {
		fragmentToCall = calledFragment;
	}
}
