/*
 * Runs the local backup upload as an IntentService that copies queued items to an SMB share on the
 * device behind the Wi-Fi gateway. onCreate registers media, connectivity and battery receivers,
 * takes back the runningTasks map kept by AppUtils and builds a fixed thread pool. onHandleIntent
 * restarts the selected backup type, finds the share folder (cached in preferences), then loops
 * over account names from AppUtils, submitting one LocalBackupUploadHandler per path and
 * throttling on the static activeUploads counter guarded by SLOT_LOCK. onUploadCompleted and
 * onUploadFailed take results, update counts, notifications and BackupState, and finish or chain
 * the next backup, while the receivers cancel tasks or restart the service.
 */
package com.dordero.android.localbackup;

import app.localbackup.BackupState;
import app.localbackup.LocalBackupNotifier;
import app.localbackup.WeakBinder;
import app.upload3.UploadEntry;
import util.AppPrefs;
import util.AppUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.text.format.Formatter;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * IntentService runs onHandleIntent on a single worker thread, while uploads run on executor
 * threads and the receivers run on the main thread, so the fields below are read and written from
 * several threads.
 */
public final class LocalBackupUploadService extends IntentService {
	private IntentFilter batteryFilter;
	private MediaReceiver mediaReceiver;
	private ConnectivityReceiver connectivityReceiver;
	private BatteryReceiver batteryReceiver;
	private IntentFilter mediaFilter;
	private IntentFilter connectivityFilter;
	private SharedPreferences sharedPrefs = null;
	private WifiManager wifiService = null;
	/**
	 * Set true when a task is handed to the executor, and set false by stopUploads,
	 * cancelAllUploads and each completion or failure callback.
	 */
	boolean uploading = false;
	private boolean ready = true;
	/**
	 * Read only in startUpload's null-path branch; finishBackup and onDestroy reset it to false.
	 */
	boolean cancelRequested = false;
	String currentBackup = "";
	private String wifiDisconnectedMsg = "";
	private String internetUnavailableMsg = "";
	private String lowBatteryMsg = "";
	private boolean permissionMissing = false;
	private boolean batteryLow = false;
	private boolean storageUnavailable = false;
	boolean stopped = false;
	boolean busy = false;
	String currentPath = "";
	private String pendingPath = "";
	private int lastCount = 0;
	/**
	 * Maps each folder path (the account name passed to startUpload) to its handler; onCreate
	 * replaces it with the map AppUtils kept from the previous instance, which may be null.
	 */
	private ConcurrentHashMap<String, LocalBackupUploadHandler> runningTasks;
	private int totalFiles = 0;
	private int maxFiles = 0;
	private int pendingCount = 0;
	private int uploadedCount = 0;
	private LocalBackupNotifier notifier = null;
	private LocalBackupNotifier batteryNotifier = null;
	private HttpClient httpClient;
	private HttpPut httpPut;
	private HttpPost httpPost;
	/**
	 * Lets notifyBackupCompleted post its notification once; startUpload clears it before each new
	 * submission.
	 */
	public boolean completionNotified = false;
	ExecutorService executor = null;
	private boolean submitted = false;
	/**
	 * Static monitor for the slot wait in waitForFreeSlot; decrementActiveUploads and
	 * cancelAllUploads call notifyAll on it to wake the waiting loop.
	 */
	private static final Object SLOT_LOCK = new Object();
	/**
	 * Static count of submitted but unfinished uploads, compared against AppUtils.getThreadCount()
	 * by onHandleIntent and waitForFreeSlot.
	 */
	public static int activeUploads = 0;
	/**
	 * Per-path UploadEntry labels; a path is added on first start and removed again when its
	 * upload completes or fails.
	 */
	private ConcurrentHashMap<String, UploadEntry> uploadStatus = new ConcurrentHashMap<String, UploadEntry>();

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver also runs right after
	 * registerReceivers, not just on later changes.
	 */
	private class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				batteryNotifier = LocalBackupNotifier
						.getInstance(getApplicationContext());
				int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
						0);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

				// EXTRA_PLUGGED is 0 only on battery power; a charging device never counts as low
				// and always restarts the service.
				if (status == 0) {
					if (isBatteryLow(level, scale)) {
						batteryLow = true;
						// Only flags the running handlers as cancelled; activeUploads and the
						// executor are left as they are.
						stopUploads();
						int count = AppUtils
								.getPendingCount(getApplicationContext());
						if (count > 0)
							batteryNotifier
									.showFinishedNotification(lowBatteryMsg);
					} else {
						batteryLow = false;
						// Calling startService on a running IntentService queues another intent,
						// so onHandleIntent runs again once the current pass returns.
						startService(new Intent(getApplicationContext(),
								LocalBackupUploadService.class));
						batteryNotifier.cancel();
					}
				} else {
					batteryLow = false;
					startService(new Intent(getApplicationContext(),
							LocalBackupUploadService.class));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Connectivity changes are not acted on here.
		}
	}

	/**
	 * Any mounted state, read-only included, counts as storage available and restarts the service;
	 * every other state marks storage unavailable and cancels tasks.
	 */
	private class MediaReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String mediaStatus = AppUtils.getStorageState();
			if (mediaStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
					|| mediaStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				storageUnavailable = false;
				startService(new Intent(getApplicationContext(),
						LocalBackupUploadService.class));
			} else {
				storageUnavailable = true;
				stopUploads();
			}
		}
	}

	private boolean permissionDenied = false;

	/**
	 * The string is the name given to the IntentService worker thread.
	 */
	public LocalBackupUploadService() {
		super("LocalBackup Upload Service");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binds through a WeakBinder that wraps this instance.
		return new WeakBinder<LocalBackupUploadService>(this);
	}

	/**
	 * Receivers are registered before anything else, so the sticky battery intent can reach
	 * BatteryReceiver during startup.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		registerReceivers();
		runningTasks = new ConcurrentHashMap<String, LocalBackupUploadHandler>();
		// The new map on the previous line is replaced at once; if AppUtils holds no map this is
		// null, which startUpload and the callbacks check for.
		runningTasks = AppUtils.getBackupTasks();
		// Clears the handed-over reference so only this instance holds the map until onDestroy
		// gives it back.
		AppUtils.setBackupTasks(null);
		SharedPreferences prefs = AppPrefs.getPreferences();
		Editor editor = AppPrefs.getPreferences().edit();
		editor.putBoolean("localuploadtaskrunning", false);
		editor.commit();
		wifiDisconnectedMsg = getResources().getString(
				R.string.wifi_disconnected_cellular_data);
		internetUnavailableMsg = getResources().getString(
				R.string.internet_connection_not_available);
		lowBatteryMsg = getResources().getString(
				R.string.low_battery_charge_to_continue);
		// Pool size matches the slot limit used by onHandleIntent, so the executor never queues
		// more tasks than the counter allows.
		executor = Executors.newFixedThreadPool(AppUtils.getThreadCount());
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		// Restarts the selected backup type before any upload starts.
		restartCurrentBackup();
		// Without a resolved share folder the intent ends at once and nothing is uploaded.
		if (!resolveDriveRootPath()) {
			return;
		}
		// The loop ends only when getAccountName returns null. Each pass starts at most one
		// upload, and only while activeUploads is below AppUtils.getThreadCount(); otherwise it
		// waits for a free slot, or, when startUpload submitted nothing (paused), a second.
		while (true) {
			String accountName = AppUtils
					.getAccountName(getApplicationContext());
			if (accountName != null) {
				if (activeUploads < AppUtils.getThreadCount()) {
					// Reset on each pass so startUpload can report whether it reached
					// executor.execute; for example with a thread count of 2 and activeUploads 2,
					// the else branch below blocks until a finishing upload decrements the count.
					submitted = false;
					startUpload(accountName);
					if (!submitted && !waitForFreeSlot(1000))
						break;
				} else if (!waitForFreeSlot(0)) {
					break;
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Returns false only when interrupted, which ends the onHandleIntent loop. A positive pause
	 * waits that many milliseconds first (the lock is released while waiting, and a notifyAll can
	 * end it early); then it waits until activeUploads drops below the thread count.
	 */
	private boolean waitForFreeSlot(long pause) {
		synchronized (SLOT_LOCK) {
			try {
				if (pause > 0)
					SLOT_LOCK.wait(pause);
				while (activeUploads >= AppUtils.getThreadCount()) {
					SLOT_LOCK.wait();
				}
				return true;
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	// Finds or creates the backup folder on the shares of the drive behind the Wi-Fi gateway.
	public boolean resolveDriveRootPath() {
		// Returns true at once when a path is already cached; otherwise lists the gateway's
		// shares, stores the chosen folder path under "wifidriverootpath" and returns true, or
		// false when no share is found or an SMB error occurs.
		boolean status = false;
		SharedPreferences prefs = AppPrefs.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		// Once a path is stored it is reused on every later call without checking the share again.
		String oldRootPath = prefs.getString("wifidriverootpath", null);
		if (oldRootPath == null) {
			WifiManager wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
			// DhcpInfo.gateway is an int, and Formatter.formatIpAddress turns it into a dotted
			// string for the SMB URL.
			int gw = dhcpInfo.gateway;
			String ipAddr = Formatter.formatIpAddress(gw);
			String path = null;
			String userid = "";
			String pass = "";
			try {
				// Credentials come from preferences, with "admin" as the default user name.
				userid = prefs.getString("wifidevice_username", "admin");
				pass = prefs.getString("wifidevice_password", "");
				// A null domain makes the login use only user name and password.
				NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, userid, pass);
				path = "smb://" + ipAddr + "/";
				SmbFile reader = new SmbFile(path, auth);
				// Keeps only visible directories, so hidden shares and plain files are not
				// candidates.
				SmbFileFilter filter = new SmbFileFilter() {
					@Override
					public boolean accept(SmbFile file) throws SmbException {
						return file.isDirectory() && !file.isHidden();
					}

				};
				SmbFile[] tmp = reader.listFiles(filter);
				reader = null;
				String rootPath = "";
				SmbFile item = null;
				// No visible share: returns false and stores nothing, so the next call tries
				// again.
				if (tmp.length == 0) {
					return status;
				} else if (tmp.length == 1) { // Only one share found.
					rootPath = tmp[0].getPath();
					// getPath may or may not end in a slash; both forms give one separator before
					// the folder name.
					if (rootPath.endsWith("/")) {
						item = new SmbFile(rootPath
								+ "Examplesoft Mobile Backup", auth);
					} else
						item = new SmbFile(rootPath + "/"
								+ "Examplesoft Mobile Backup", auth);
					// The folder is created only when missing; either way its full path is the
					// stored root.
					if (!item.exists()) {
						item.mkdir();
						rootPath = item.getPath();
					} else
						rootPath = item.getPath();
					editor.putString("wifidriverootpath", rootPath);
					editor.commit();
					return true;
				} else {
					// With several entries, the first one whose backup folder makes item.exists() true
					// is chosen and stored. mkdir() is called only when the last entry is reached
					// without a match, and only on that last entry.
					for (int j = 0; j < tmp.length; j++) {
						rootPath = tmp[j].getPath();
						if (rootPath.endsWith("/")) {
							item = new SmbFile(rootPath
									+ "Examplesoft Mobile Backup", auth);
						} else
							item = new SmbFile(rootPath + "/"
									+ "Examplesoft Mobile Backup", auth);
						if (item.exists()) {
							rootPath = item.getPath();
							editor.putString("wifidriverootpath", rootPath);
							editor.commit();
							status = true;
							return status;
						} else if (j == tmp.length - 1) {
							item.mkdir();
							rootPath = item.getPath();
							editor.putString("wifidriverootpath", rootPath);
							editor.commit();
							return true;

						}
					}
				}
			} catch (MalformedURLException ex) {
				ex.printStackTrace();

			} catch (SmbAuthException ex) {
				ex.printStackTrace();

			} catch (SmbException ex) {
				ex.printStackTrace();
			}

		} else {
			return true;
		}
		return status;
	}

	/**
	 * Gates are checked in order: valid user name, connection failure flag, authentication flag,
	 * permissions, battery, storage. Any early return leaves submitted false, so onHandleIntent
	 * waits one second and tries again.
	 */
	private void startUpload(String folderPath) {
		if (AppUtils.hasValidUsername(getApplicationContext())) {
			currentBackup = folderPath;
			SharedPreferences prefs = AppPrefs.getPreferences();
			totalFiles = AppUtils.getUploadCount(getApplicationContext());
			// maxFiles keeps the last non-zero total, so a zero count later does not erase it
			// before it goes to notifyBackupCompleted.
			if (totalFiles > 0)
				maxFiles = totalFiles;
			if (folderPath != null) {
				boolean connFailed = prefs.getBoolean("driveConnectionFailed",
						false);
				boolean authFailed = prefs.getBoolean(
						"driveAuthenticationFailed", false);
				// A connection failure is cleared only when the gateway address equals the fixed
				// address below; on any other network this call returns without uploading.
				if (connFailed) {
					WifiManager wifiManager = (WifiManager) getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
					int gw = dhcpInfo.gateway;
					String ipAddr = Formatter.formatIpAddress(gw);
					if (!ipAddr.equals("10.10.10.254")) {
						return;
					} else {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("driveConnectionFailed", false);
						editor.commit();
					}

				}
				if (authFailed)
					return;

				checkPermissions();
				if (permissionDenied)
					return;
				checkBattery();
				if (batteryLow)
					return;

				checkStorage();
				if (storageUnavailable) {
					return;
				}

				completionNotified = false;
				// Refreshed before the notification, so the progress shown comes from AppUtils and
				// not from earlier local arithmetic.
				pendingCount = AppUtils.getPendingCount(getApplicationContext());
				UploadEntry entry = uploadStatus.get(folderPath);
				// The entry is created once per path; a repeat start keeps the existing entry and
				// only relabels it below.
				if (entry == null) {
					uploadStatus.put(folderPath, new UploadEntry(0, "new"));
				}

				currentPath = folderPath;

				try {
					markCurrentBackupType();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// The first call with pending items creates the notifier and shows progress; later
				// calls only update it. With nothing pending the notification is left alone.
				if (pendingCount != 0) {
					if (notifier == null) {
						notifier = LocalBackupNotifier
								.getInstance(getApplicationContext());
						notifier.showProgressNotification(pendingCount,
								totalFiles);
						updateBackupStatus(pendingCount, "");
					} else {
						notifier.updateProgressNotification(pendingCount,
								totalFiles);
					}

					AppUtils.notifyLocalBackupUpdated(getApplicationContext());

				}

				setUploadStatus(folderPath, "started");

				if (runningTasks == null)
					runningTasks = new ConcurrentHashMap<String, LocalBackupUploadHandler>();
				LocalBackupUploadHandler task = null;
				// A path has at most one LocalBackupUploadHandler in the map. A repeat call submits the existing
				// task object again.
				if (!runningTasks.containsKey(folderPath)) {
					task = new LocalBackupUploadHandler(folderPath, this);
					runningTasks.put(folderPath, task);
				} else {
					task = runningTasks.get(folderPath);
				}
				uploading = true;
				// The account entry is set to "2" before the task is queued.
				AppUtils.updateAccountField(getApplicationContext(),
						folderPath, "2");
				try {
					// The counter rises and submitted is set only after execute returns; if
					// execute throws, for example after the pool is shut down, neither changes and
					// the loop treats the pass as paused.
					executor.execute(task);
					incrementActiveUploads();
					submitted = true;

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else {

				// With a null path nothing is submitted; a pending cancel either runs the same
				// teardown as finishBackup or, without a notifier, only refreshes the status as
				// cancelled.
				if (cancelRequested) {
					if (notifier != null) {
						cancelRequested = false;
						BackupState.setEnabled(false);
						notifier.clear();

						NotificationManager mNotificationManager = (NotificationManager) getApplication()
								.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager
								.cancel(1120);

						if (notifyBackupCompleted(pendingCount, maxFiles)) {
							updateBackupStatus(pendingCount, "completed");
						}
						notifier = null;
					} else {
						updateBackupStatus(pendingCount,
								"CANCELLED");
					}
				}
			}
		}
	}

	/**
	 * When no items are pending it restarts the service instead of updating the notification,
	 * which queues one more onHandleIntent pass.
	 */
	void updateProgress() {
		pendingCount = AppUtils.getPendingCount(getApplicationContext());
		if (pendingCount != 0) {
			if (notifier == null) {
				notifier = LocalBackupNotifier
						.getInstance(getApplicationContext());
				notifier.showProgressNotification(pendingCount, totalFiles);
			} else {
				notifier.updateProgressNotification(pendingCount, totalFiles);
			}

		} else {
			startService(new Intent(getApplicationContext(),
					LocalBackupUploadService.class));
		}
	}

	/**
	 * True while the battery or storage gate is closed; a missing permission does not count here.
	 */
	boolean isPaused() {
		return batteryLow || storageUnavailable;
	}

	/**
	 * Cancellation is cooperative: each handler gets a flag, and the map, counter and executor are
	 * left untouched.
	 */
	private void stopUploads() {
		try {
			if (runningTasks != null && runningTasks.size() > 0) {
				for (LocalBackupUploadHandler thread : runningTasks.values()) {
					thread.setCancelled(true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			httpClient = null;
			httpPut = null;
			httpPost = null;
		}
		uploading = false;
	}

	/**
	 * Both storage permissions must be granted; if either is missing, the flags are set and
	 * finishBackup runs, and startUpload then returns early.
	 */
	private void checkPermissions() {
		if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(this,
				storagePermissions)) {
			permissionDenied = true;
			permissionMissing = true;
			try {
				finishBackup();
			} catch (Exception ex) {
				ex.printStackTrace();
				finishBackup();
			}
		} else {
			permissionDenied = false;
			permissionMissing = false;
		}
	}

	private String[] storagePermissions = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };

	/**
	 * Integer percent is compared with the "battercheckpref" threshold, default 20. Example: level
	 * 15, scale 100 gives 15 < 20, low; level 40, scale 200 gives 20, not below 20, not low; 199
	 * of 1000 truncates to 19, low.
	 */
	private boolean isBatteryLow(int level, int scale) {
		int status = 0;
		SharedPreferences sPrefs = getSharedPreferences(
				AppUtils.getPreferencesName(getApplicationContext()), 0);
		int batteryLevelToCheck = sPrefs.getInt("battercheckpref", 20);
		int percentLeft = (level * 100) / scale;
		if (percentLeft < batteryLevelToCheck)
			status = 1;
		else
			status = 0;
		return status == 1;
	}

	/**
	 * The media filter needs the "file" data scheme because media broadcasts carry a file URI;
	 * without it those intents would not match.
	 */
	private void registerReceivers() {
		mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addDataScheme("file");
		mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mediaReceiver = new MediaReceiver();
		registerReceiver(mediaReceiver, mediaFilter);
		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);
		connectivityReceiver = new ConnectivityReceiver();
		registerReceiver(connectivityReceiver, connectivityFilter);
		batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);
		batteryReceiver = new BatteryReceiver();
		registerReceiver(batteryReceiver, batteryFilter);
	}

	/**
	 * Mirrors registerReceivers; onDestroy calls it, so each receiver registered in onCreate is
	 * removed once.
	 */
	private void unregisterReceivers() {
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(mediaReceiver);
	}

	/**
	 * Never goes below zero, so an extra call after cancelAllUploads has reset the count has no
	 * effect; notifyAll then wakes a waiting onHandleIntent loop.
	 */
	public synchronized void decrementActiveUploads() {
		if (activeUploads != 0) {
			activeUploads--;
		}
		synchronized (SLOT_LOCK) {
			SLOT_LOCK.notifyAll();
		}
	}

	public synchronized void incrementActiveUploads() {
		activeUploads++;
	}

	/**
	 * Same mounted or read-only test as MediaReceiver, but it only sets the flag and neither
	 * cancels nor restarts.
	 */
	private void checkStorage() {
		String mediaStatus = AppUtils.getStorageState();
		if (mediaStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
				|| mediaStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			storageUnavailable = false;
		} else
			storageUnavailable = true;
	}

	/**
	 * registerReceiver with a null receiver returns the sticky battery intent without registering
	 * anything. Unlike BatteryReceiver, this only sets the flag and shows the low-battery message
	 * when items are pending; it does not cancel running tasks.
	 */
	private void checkBattery() {
		try {
			Intent batteryStatus = registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED,
					0);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			if (status == 0 && isBatteryLow(level, scale)) {
				batteryLow = true;
				if (batteryNotifier == null) {
					batteryNotifier = LocalBackupNotifier
							.getInstance(getApplicationContext());
				}
				if (AppUtils.getPendingCount(getApplicationContext()) > 0) {
					batteryNotifier.showFinishedNotification(lowBatteryMsg);
				}
			} else {
				batteryLow = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Paths with no entry are ignored, so a status for an unknown path is dropped.
	 */
	synchronized void setUploadStatus(String folderPath, String status) {
		UploadEntry info = uploadStatus
				.containsKey(folderPath) ? uploadStatus.get(folderPath)
				: null;
		if (info != null)
			info.setLabel(status);
	}

	@SuppressLint("NewApi")
	synchronized void onUploadCompleted(String folderPath, String key, String filePath) {
		SharedPreferences prefs = AppPrefs.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		int fileCount = prefs.getInt("upload_filecount", 0);
		fileCount += 1;
		editor.putInt("upload_filecount", fileCount);
		editor.commit();
		if (runningTasks != null && runningTasks.containsKey(key)) {
			runningTasks.remove(key);
		}
		uploading = false;
		currentPath = "";
		if (!AppUtils.isEnabled()) {
			pendingCount = AppUtils.getPendingCount(getApplicationContext());
			if (pendingCount == 0) {
				if (runningTasks == null)
					finishBackup();
				if (runningTasks != null && runningTasks.size() == 0) {
					finishBackup();
				}
			} else {
				updateProgress();
			}
			String status = "not in queue";
			setUploadStatus(key, status);
			if (pendingCount > 0) {
				pendingCount -= 1;
			}

			removeUploadStatus(key);

		}
	}

	@SuppressLint("NewApi")
	synchronized void onUploadFailed(String folderPath, String key, String filePath,
			HashMap<String, String> map, boolean dontRetry) {
		SharedPreferences prefs = AppPrefs.getPreferences();
		if (runningTasks != null && runningTasks.containsKey(key)) {
			runningTasks.remove(key);
		}

		int count = 1;
		String uploadPath = "";
		if (map != null) {
			uploadPath = map.get("uploadpath");
		}
		if (!dontRetry) {
			Editor editor = prefs.edit();
			count = prefs.getInt(key, 1);
			if (count < 3) {
				count++;
				editor.putInt(key, count);
				if (uploadPath != null && !uploadPath.equals("")) {
					AppUtils.storeAccountDetails(getApplicationContext(),
							key, "0", uploadPath);
				}
			} else {
				editor.remove(key);
				AppUtils.deleteFolderEntry(getApplicationContext(), key);
			}
			editor.commit();
		}

		uploading = false;
		currentPath = "";
		setUploadStatus(key, "failed");
		if (pendingCount > 0) {
			pendingCount -= 1;
		}
		removeUploadStatus(key);

		// The decrement above is overwritten here by the AppUtils count, and the finish check
		// follows the same rule as onUploadCompleted but without the isEnabled test.
		pendingCount = AppUtils.getPendingCount(getApplicationContext());
		if (pendingCount == 0) {
			if (runningTasks == null) {
				finishBackup();
			}
			if (runningTasks != null && runningTasks.size() == 0) {
				finishBackup();
			}
		} else {
			updateProgress();
		}
		boolean authFailed = prefs.getBoolean("driveAuthenticationFailed",
				false);
		boolean connFailed = prefs.getBoolean("driveConnectionFailed", false);
		// The notifier is created if needed so failure messages can still be shown after
		// finishBackup has cleared it.
		if (notifier == null)
			notifier = LocalBackupNotifier.getInstance(getApplicationContext());
		if (authFailed) {
			notifier.showCompletedNotification("Drive authentication failed. Signin to Drive again.");
		}
		if (connFailed) {
			notifier.showWifiNotification(getResources().getString(

			R.string.deviceconnfailedmsg));
		}
	}

	/**
	 * Cancels every handler, then forces activeUploads to 0 and wakes any waiter, so the slot loop
	 * can submit again even before cancelled tasks finish. The restart intent then begins a new
	 * pass.
	 */
	public void cancelAllUploads(String message) {
		BackupState.setEnabled(true);
		try {
			if (runningTasks != null && runningTasks.size() > 0) {
				for (LocalBackupUploadHandler thread : runningTasks.values()) {
					thread.setCancelled(true);
				}
			}
			activeUploads = 0;
			synchronized (SLOT_LOCK) {
				SLOT_LOCK.notifyAll();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		BackupState.setForceSync(false);
		BackupState.setReady(false);
		uploading = false;
		startService(new Intent(getApplicationContext(),
				LocalBackupUploadService.class));
	}

	private void removeUploadStatus(String folderPath) {
		if (uploadStatus.containsKey(folderPath)) {
			uploadStatus.remove(folderPath);
		}
	}

	/**
	 * Runs only while AppUtils.isEnabled() is false. It clears the progress notifier, cancels
	 * notification 1120 (the id notifyBackupCompleted posts under), posts the completion message
	 * once, and with "completed" lets updateBackupStatus start the next backup.
	 */
	private void finishBackup() {
		if (!AppUtils.isEnabled()) {
			if (notifier == null) {
				notifier = LocalBackupNotifier
						.getInstance(getApplicationContext());
			}
			if (notifier != null) {
				cancelRequested = false;
				BackupState.setEnabled(false);
				notifier.clear();

				NotificationManager mNotificationManager = (NotificationManager) getApplication()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager
						.cancel(1120);

				if (notifyBackupCompleted(pendingCount, maxFiles)) {
					updateBackupStatus(pendingCount, "completed");
				}
				notifier = null;
			}
		}

	}

	/**
	 * Type indexes 1, 2, 6, 7 and 8 each set the BackupState flag for the selected type; any other
	 * index, or an empty selection, changes nothing.
	 */
	private void markCurrentBackupType() {
		SharedPreferences prefs = AppPrefs.getPreferences();
		String currentSelectedType = prefs.getString("currentlocalbackup", "");
		if (!currentSelectedType.equalsIgnoreCase("")) {
			int type = Integer.valueOf((AppUtils.getBackupTypeIndex(currentSelectedType)));
			switch (type) {
			case 1:
				BackupState.setBooleanForType(currentSelectedType,
						true);
				break;
			case 2:
				BackupState.setBooleanForType(currentSelectedType,
						true);
				break;
			case 6:
				BackupState.setBooleanForType(currentSelectedType,
						true);
				break;
			case 7:
				BackupState.setBooleanForType(currentSelectedType,
						true);
				break;
			case 8:
				BackupState.setBooleanForType(currentSelectedType,
						true);
				break;
			}
		}
	}

	/**
	 * For type indexes 0, 3, 4 and 5, each case checks one BackupState flag and, only when it is
	 * off, resets a state flag, sets the checked flag and starts the matching backup with the
	 * target from AppUtils.
	 */
	private void restartCurrentBackup() {
		SharedPreferences prefs = AppPrefs.getPreferences();
		String currentSelectedType = prefs.getString("currentlocalbackup",
				"");
		if (!currentSelectedType.equalsIgnoreCase("")) {
			int type = Integer.valueOf((AppUtils.getBackupTypeIndex(currentSelectedType)));
			switch (type) {
			case 0:
				if (!BackupState.isContactsEnabled()) {
					BackupState.setPaused(false);
					BackupState.setContactsEnabled(true);
					BackupState.startContactBackup(
							getApplicationContext(),
							AppUtils.getBackupTarget(getApplicationContext()));
				}

				break;
			case 3:
				if (!BackupState.isCalendarEnabled()) {
					BackupState.setSyncing(false);
					BackupState.setCalendarEnabled(true);
					BackupState.startCalendarBackup(
							getApplicationContext(),
							AppUtils.getBackupTarget(getApplicationContext()));
				}
				break;
			case 4:
				if (!BackupState.isVideosEnabled()) {
					BackupState.setPaused(false);
					BackupState.setVideosEnabled(true);
					BackupState.startSmsBackup(
							getApplicationContext(),
							AppUtils.getBackupTarget(getApplicationContext()));
				}

				break;
			case 5:
				if (!BackupState.isPhotosEnabled()) {
					BackupState.setScanComplete(false);
					BackupState.setPhotosEnabled(true);
					BackupState.startCallLogBackup(
							getApplicationContext(),
							AppUtils.getBackupTarget(getApplicationContext()));
				}
				break;
			}
		}
	}

	/**
	 * Each type reads its own count from AppUtils; zero clears the type's text, otherwise it
	 * becomes the count plus the LEFT string, e.g. 5 gives "5" followed by that string. Listeners
	 * are notified even when no type matches.
	 */
	void refreshBackupCount() {
		int count = 0;
		String currentSelectedType = AppPrefs.getPreferences().getString("currentlocalbackup",
				"");
		if (currentSelectedType.equalsIgnoreCase("Photos")) {
			count = AppUtils.getFailedCount(getApplicationContext());
			if (count == 0) {
				BackupState.setPathForType("Photos", "");
			} else {
				BackupState.setPathForType("Photos",
						count + getResources().getString(R.string.LEFT));
			}
		} else if (currentSelectedType.equalsIgnoreCase("Videos")) {
			count = AppUtils.getAccountStatusValue(getApplicationContext());
			if (count == 0) {
				BackupState.setPathForType("Videos", "");
			} else {
				BackupState.setPathForType("Videos",
						count + getResources().getString(R.string.LEFT));
			}
		} else if (currentSelectedType.equalsIgnoreCase("Apps")) {
			count = AppUtils.getPendingCount2(getApplicationContext());
			if (count == 0) {
				BackupState.setPathForType("Apps", "");
			} else {
				BackupState.setPathForType("Apps",
						count + getResources().getString(R.string.LEFT));
			}
		} else if (currentSelectedType.equalsIgnoreCase("OtherFiles")) {
			try {
				count = AppUtils.getAccountStatusCode(getApplicationContext());
				if (count == 0) {
					BackupState.setPathForType("OtherFiles", "");
				} else {
					BackupState.setPathForType("OtherFiles",
							count + getResources().getString(R.string.LEFT));
				}
			} catch (Exception ex) {
				BackupState.setPathForType("OtherFiles", "");
			}

		} else if (currentSelectedType.equalsIgnoreCase("Music")) {
			count = AppUtils.getSkippedCount(getApplicationContext());
			if (count == 0) {
				BackupState.setPathForType("Music", "");
			} else {
				BackupState.setPathForType("Music",
						count + getResources().getString(R.string.LEFT));
			}
		}
		AppUtils.notifyLocalBackupUpdated(getApplicationContext());

	}

	/**
	 * The status argument is replaced by the current pending count unless that lookup throws.
	 * lastCount suppresses repeat notifications for an unchanged count (Photos and Videos also
	 * skip zero). Each type returns early when its BackupState flag is set, and then the
	 * "completed" step that chains the next backup is skipped.
	 */
	private void updateBackupStatus(int status, String type) {
		try {
			status = AppUtils
					.getPendingCount(getApplicationContext());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		int count = 0;
		SharedPreferences prefs = AppPrefs.getPreferences();
		String currentSelectedType = prefs.getString("currentlocalbackup",
				"");
		if (currentSelectedType.equalsIgnoreCase("Photos")) {
			count = AppUtils.getFailedCount(getApplicationContext());
			if (count == 0) {
				BackupState.setPathForType("Photos", "");
			} else {
				BackupState.setPathForType("Photos",
						count + getResources().getString(R.string.LEFT));
			}
			UtilityLocalBackupAll.settext_Type("Photos", "");
			if (BackupState.isStopped()) {
				AppUtils.notifyLocalBackupUpdated(getApplicationContext());
				return;
			}
			if (status != 0 && status != lastCount) {
				lastCount = status;
				AppUtils.notifyLocalBackupUpdated(getApplicationContext());

			}
		} else if (currentSelectedType.equalsIgnoreCase("Videos")) {
			count = AppUtils.getAccountStatusValue(getApplicationContext());
			if (count == 0) {
				BackupState.setPathForType("Videos", "");
			} else {
				BackupState.setPathForType("Videos",
						count + getResources().getString(R.string.LEFT));
			}
			UtilityLocalBackupAll.settext_Type("Videos", "");
			if (BackupState.isVideosStopped()) {
				AppUtils.notifyLocalBackupUpdated(getApplicationContext());
				return;
			}
			if (status != 0 && status != lastCount) {
				lastCount = status;
				AppUtils.notifyLocalBackupUpdated(getApplicationContext());

			}
		} else if (currentSelectedType.equalsIgnoreCase("Apps")) {
			count = AppUtils.getPendingCount2(getApplicationContext());
			if (count == 0) {
				BackupState.setPathForType("Apps", "");
			} else {
				BackupState.setPathForType("Apps",
						count + getResources().getString(R.string.LEFT));
			}
			UtilityLocalBackupAll.settext_Type("Apps", "");
			// While this flag is set, the Apps selection is also cleared from preferences, so
			// later calls no longer match a type.
			if (BackupState.isRestoreRunning()) {
				AppUtils.notifyLocalBackupUpdated(getApplicationContext());
				if (prefs.getString("currentlocalbackup", "")
						.equalsIgnoreCase("Apps")) {
					Editor editor = prefs.edit();
					editor.putString("currentlocalbackup", "");
					editor.commit();
				}
				return;
			}
			if (status != lastCount) {
				lastCount = status;
				AppUtils.notifyLocalBackupUpdated(getApplicationContext());
			}
		} else if (currentSelectedType.equalsIgnoreCase("OtherFiles")) {
			try {
				count = AppUtils.getAccountStatusCode(getApplicationContext());
				if (count == 0) {
					BackupState.setPathForType("OtherFiles", "");
				} else {
					BackupState.setPathForType("OtherFiles",
							count + getResources().getString(R.string.LEFT));
				}
			} catch (Exception ex) {
				BackupState.setPathForType("OtherFiles", "");
			}
			UtilityLocalBackupAll.settext_Type("OtherFiles", "");
			if (BackupState.isListingDone()) {
				AppUtils.notifyLocalBackupUpdated(getApplicationContext());
				return;
			}
			if (status != lastCount) {
				lastCount = status;
				AppUtils.notifyLocalBackupUpdated(getApplicationContext());
			}
		} else if (currentSelectedType.equalsIgnoreCase("Music")) {
			count = AppUtils.getSkippedCount(getApplicationContext());
			if (count == 0) {
				BackupState.setPathForType("Music", "");
			} else {
				BackupState.setPathForType("Music",
						count + getResources().getString(R.string.LEFT));
			}
			UtilityLocalBackupAll.settext_Type("Music", "");
			if (BackupState.isUploadInProgress()) {
				AppUtils.notifyLocalBackupUpdated(getApplicationContext());
				return;
			}
			if (status != lastCount) {
				lastCount = status;
				AppUtils.notifyLocalBackupUpdated(getApplicationContext());
			}
		}

		// The next backup id comes from Utility, using the id of the type that was selected when
		// this call began.
		if (type.equalsIgnoreCase("completed")) {
			new UtilityLocalBackupAll().Backupnext(getApplicationContext(), Utility.getbackupNext_local(getApplicationContext(),
					Integer.parseInt(Utility.getidFor_backupAll_Local(currentSelectedType))));
		}
	}

	/**
	 * Returns false on any call after the first until startUpload clears completionNotified.
	 * Otherwise it reports "upload_filecount" as "N" plus the FILES_UPLOADED text, resets that
	 * counter to 0, clears three BackupState flags and posts on channel "435263" under id 1120.
	 */
	private boolean notifyBackupCompleted(int status, int maximum) {
		if (completionNotified)
			return false;
		completionNotified = true;
		NotificationCompat.Builder mBuilder;
		final Context context = getApplicationContext();
		NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		SharedPreferences prefs = AppPrefs.getPreferences();
		Editor editor = prefs.edit();
		uploadedCount = prefs.getInt("upload_filecount", 0);
		String message = "";
		message = uploadedCount
				+ " " + getResources().getString(R.string.FILES_UPLOADED);
		BackupState.setForceSync(false);
		BackupState.setReady(false);
		BackupState.setVerified(false);
		editor.putInt("upload_filecount", 0);
		editor.commit();
		long when = System.currentTimeMillis();

		mBuilder = new NotificationCompat.Builder(getApplicationContext(), "435263");
		mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
		mBuilder.setContentTitle(getResources().getString(
				R.string.idrivewifi_name));
		mBuilder.setContentText(message);
		mBuilder.setTicker(message);
		mBuilder.setWhen(when);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setAutoCancel(true);
		// Tapping the notification opens this activity through a task stack, carrying the same
		// fixed address as startUpload.
		Intent resultIntent = new Intent(getApplicationContext(), LocalBackupallActivtiy.class);
		resultIntent.putExtra("ipaddress", "10.10.10.254");
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1001,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// The channel is created before notify; on newer Android a notification on a channel that
		// does not exist is not shown.
		AppUtils.createQuietNotificationChannel(mNotificationManager, "435263", "Backup");
		mNotificationManager.notify(
				1120,
				mBuilder.build());
		AppUtils.deleteItem(getApplicationContext(), "1");
		return true;
	}

	/**
	 * Receivers are removed, and runningTasks goes back to AppUtils so the next onCreate can
	 * reattach it. shutdown lets queued and running tasks finish but accepts no new ones.
	 */
	@Override
	public void onDestroy() {
		unregisterReceivers();
		cancelRequested = false;
		if (notifier != null) {
			notifier = null;
		}
		AppUtils.setBackupTasks(runningTasks);
		executor.shutdown();
		super.onDestroy();
	};

}
