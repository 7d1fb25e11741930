package app.offline;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.offline.OfflineActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpDiskCache;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class OfflineDownloadService extends Service {
	private Handler mainHandler;
	private String logTag = OfflineDownloadService.class.getName();
	/**
	 * Progress per item path, with sync items keyed as "Sync" followed by the path; the SyncResult
	 * code holds the latest percent written by DownloadTask.updateProgress. Public and static, so
	 * it is shared with any class that reads it directly.
	 */
	public static ConcurrentHashMap<String, SyncResult> tasks = new ConcurrentHashMap<String, SyncResult>();
	/**
	 * Filled in by LocalBinder.getService, so it stays null until a client binds.
	 */
	public static OfflineDownloadService instance;
	/**
	 * Path of the item now downloading; set in startNextDownload and reset to empty by both
	 * completion callbacks.
	 */
	static String currentKey = "";
	/**
	 * True from the moment startNextDownload launches a task until a finish, failure, cancel or
	 * battery pause clears it; while it is true no second task is started.
	 */
	static boolean downloading = false;
	private String lastMessage = "";
	/**
	 * Pause state written by checkPowerState, checkNetworkState, both receivers and
	 * onDownloadFailed; startNextDownload returns early whenever paused is true after either
	 * check.
	 */
	String pauseReason;
	boolean paused = false;
	private BatteryChangeReceiver mBatReceiver;
	private IntentFilter connectivityFilter, batteryFilter;
	private NetworkChangeReceiver mConChangeReceiver;
	/**
	 * One id shared by both notification kinds, so a new notice replaces the previous one and
	 * cancelNotification removes whichever is showing.
	 */
	private int notificationId = 92345679;
	/**
	 * startNextDownload launches work only while this is true; the network checks set it back to
	 * true whenever a connection is present.
	 */
	private boolean retryEnabled = true;
	private NotificationHelper batteryNotifier = null;
	/**
	 * Localized texts loaded in onCreate; they stay empty strings until then.
	 */
	private String msgWifiDisconnected = "", msgNoInternet = "";
	private String msgChargeToContinue = "", msgBatteryBelow = "";
	private String msgPaused = "";
	HttpDiskCache httpCache = null;

	/**
	 * Called from onCreate and undone by unregisterReceivers in onDestroy; both receivers are
	 * registered on the application context, so the same context must be used to unregister them.
	 */
	void registerReceivers() {
		// Register connectivity changes
		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mConChangeReceiver = new NetworkChangeReceiver();
		AppUtils.registerReceiverCompat(getApplicationContext(), mConChangeReceiver, connectivityFilter);

		// Register battery state changes
		batteryFilter = new IntentFilter();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so BatteryChangeReceiver runs with the
		// current battery state right after registration, not only on the next change.
		batteryFilter.addAction(android.content.Intent.ACTION_BATTERY_CHANGED);
		batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mBatReceiver = new BatteryChangeReceiver();
		AppUtils.registerReceiverCompat(getApplicationContext(), mBatReceiver, batteryFilter);
	}

	/**
	 * The progress goes out as a string extra, so a listener must read it with getStringExtra and
	 * parse it, for example "42".
	 */
	void broadcastProgress(String path, Integer progress) {
		Intent intent = new Intent("com.dordero.android.idriveonline.offlineprogress");
		intent.putExtra("path", path);
		intent.putExtra("progress", progress.toString());
		sendBroadcast(intent);
	}

	/**
	 * Checks if UploadMethod supports data usage
	 */
	boolean isUploadOverData() {
		// Any stored value containing "data" allows downloads over mobile data; a missing
		// preference reads as "" and gives false, which means Wi-Fi only.
		SharedPreferences settings = getSharedPreferences(AppUtils.getPrefsName(this), 0);
		String methodPref = settings.getString("UploadMethod", "");
		if (methodPref.contains("data")) {
			return true;
		} else
			return false;
	}

	/**
	 * Returns true when the battery percentage is below the preferred
	 * threshold
	 * 
	 * @param batLevel
	 * @param scale
	 */
	boolean isBatteryAboveThreshold(int batLevel, int scale) {
		// Integer math rounds down: level 45 of scale 100 gives 45, and with a stored limit of 50
		// the difference is -5, so the method returns true. With the default limit of 0 the
		// difference is never negative and the result is always false.
		int batLevelRd = batLevel * 100 / scale;
		SharedPreferences settings = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), 0);
		int currentBatt = settings.getInt("battercheckpref", 0);
		int isPreferedBat = batLevelRd - currentBatt;
		if (isPreferedBat < 0) {
			return true;
		} else
			return false;
	}

	void unregisterReceivers() {
		// Both receivers are removed through the AppUtils helper, which is given the same
		// application context used to register them.
		AppUtils.unregisterReceiverSafely(getApplicationContext(), mConChangeReceiver);
		AppUtils.unregisterReceiverSafely(getApplicationContext(), mBatReceiver);
	}

	private final IBinder binder = new LocalBinder();
	/**
	 * Device id shared by every download; enqueueDownload overwrites it, and startNextDownload
	 * fills it from the picked record only when it is still empty.
	 */
	private String deviceId = "";
	/** Failed tries per item path, counted against DownloadTask.maxRetries. */
	private HashMap<String, Integer> failedTries = new HashMap<String, Integer>();

	/**
	 * Set status for download tasks
	 * 
	 * @param type
	 */
	public void updateStatus(Context context, String path, String type, String deviceId) {
		// Persists the status through OfflineStore; startNextDownload later uses these statuses to
		// choose what to download next.
		offlineStore.updateSyncStatus(context, path, type, deviceId);
	}

	/**
	 * Binder that hands out the running service instance.
	 */
	public class LocalBinder extends Binder {
		public OfflineDownloadService getService() {
			// Each binder call records this service as the shared instance and returns it.
			if (instance != OfflineDownloadService.this) {
				instance = OfflineDownloadService.this;
			}
			return instance;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same binder, whose getService returns this running instance.
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A Handler created with no arguments attaches to the looper of the calling thread, here
		// the main thread, so the background task can post Toasts through it.
		mainHandler = new Handler();
		// Receivers are registered before the message texts below are loaded, so a battery
		// broadcast delivered at once may build its pause text from empty strings.
		registerReceivers();

		msgWifiDisconnected = this.getResources().getString(R.string.wifi_disconnected_cellular_data);
		msgNoInternet = this.getResources().getString(R.string.internet_connection_not_available);
		msgChargeToContinue = this.getString(R.string.charge_to_continue_downloads);
		msgBatteryBelow = this.getResources().getString(R.string.battery_below_percentage);
		msgPaused = this.getResources().getString(R.string.offline_download_paused);
	}

	@Override
	public void onDestroy() {
		try {
			// Receivers are dropped before super.onDestroy; any exception is printed and not
			// rethrown.
			unregisterReceivers();
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Start next pending download
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The pick runs on a fresh thread so reading the store stays off the main thread; because
		// startNextDownload is synchronized, this thread and retryHandler callbacks cannot run it
		// at the same time.
		new Thread((Runnable) () -> OfflineDownloadService.this.scheduleDownload()).start();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Created during field setup, so it attaches to the main looper; every message, whatever its
	 * what value, triggers one call to startNextDownload.
	 */
	private Handler retryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			startNextDownload();
		}

	};
	/**
	 * Delay in milliseconds between an event (enqueue, finish, failure, reconnect, plug-in) and
	 * the next pick.
	 */
	int retryDelayMs = 3000;

	NotificationManager notificationManager = null;

	/**
	 * Add item to download queue
	 * 
	 * @param folder
	 * @param file
	 */
	public void enqueueDownload(String folder, String file, boolean sync, String deviceId) {
		// Builds the queue key with exactly one slash between the parts: folder "/Docs" or
		// "/Docs/" with file "a.txt" both give "/Docs/a.txt", and a sync item becomes
		// "Sync/Docs/a.txt". An existing entry is kept along with its progress, and only the
		// in-memory map changes here, while the next item to download is taken from OfflineStore.
		this.deviceId = deviceId;
		String fileName = "";
		if (folder.endsWith("/")) {
			fileName = folder + file;
		} else {
			fileName = folder + "/" + file;
		}
		SyncResult syncResult;
		if (!sync) {
			if (!tasks.containsKey(fileName)) {
				syncResult = new SyncResult(0, "new");
				tasks.put(fileName, syncResult);
			}
		} else {
			if (!tasks.containsKey("Sync" + fileName)) {
				syncResult = new SyncResult(0, "new");
				tasks.put("Sync" + fileName, syncResult);
			}
		}
		// A pick is scheduled even when the item was already queued.
		retryHandler.sendEmptyMessageDelayed(0, retryDelayMs);
	}

	/**
	 * Reads the battery state, pauses the queue when the device is unplugged and under the limit
	 * while items are pending, and otherwise clears the pause and removes the notification. Only
	 * the pause-with-pending path returns before cancelNotification. If reading the state throws,
	 * the exception is printed and paused keeps its old value.
	 */
	void checkPowerState() {
		if (batteryNotifier == null)
			batteryNotifier = new NotificationHelper(getApplicationContext());
		// Counted before reading the battery, so the pending count decides whether being under the
		// limit turns into a pause.
		int enqueued = OfflineStore.countPending(getApplicationContext());
		try {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for a sticky intent returns the last battery broadcast
			// without subscribing to future ones.
			Intent batteryStatus = registerReceiver(null, ifilter);
			int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// An EXTRA_PLUGGED value of 0 means running on battery; any charging source gives a
			// non-zero value and clears the pause.
			if (chargePlug == 0) {
				if (isBatteryAboveThreshold(level, scale)) {
					SharedPreferences settings = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), 0);
					int currentBatt = settings.getInt("battercheckpref", 0);
					// The text is the "below" message, the stored limit and the "charge to
					// continue" message joined directly, so the resources must carry their own
					// spacing.
					pauseReason = msgBatteryBelow + currentBatt + msgChargeToContinue;
					paused = true;
					// If there are more tasks pending, show a notification
					if (enqueued > 0) {
						batteryNotifier.showPausedNotification(pauseReason);
						// Clearing downloading here lets a later pick start as soon as the pause
						// lifts.
						downloading = false;
						return;
					} else {
						pauseReason = null;
						paused = false;
					}
				} else {
					pauseReason = null;
					paused = false;
				}
			} else {
				pauseReason = null;
				paused = false;
			}
			cancelNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void cancelNotification() {
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
		}
	}

	/**
	 * Returns the ConnectivityManager type constant of the active network, or null when no network
	 * is active.
	 */
	public Integer getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return activeNetwork.getType();
		} else {
			return null;
		}
	}

	boolean isWifiConnected() {
		Integer networkType = getNetworkType();
		if (networkType != null) {
			// The constant is boxed to Integer, so equals compares values rather than references.
			return networkType.equals(ConnectivityManager.TYPE_WIFI);
		}
		return false;
	}

	/**
	 * Sets only the pause flags, without notifying or cancelling. Connected with Wi-Fi, or with
	 * mobile data allowed, clears the pause; connected otherwise pauses with the Wi-Fi message;
	 * not connected pauses with the no-internet message.
	 */
	void checkNetworkState() {
		if (batteryNotifier == null)
			batteryNotifier = new NotificationHelper(getApplicationContext());
		if (AppUtils.isNetworkConnected(getApplicationContext())) {
			retryEnabled = true;
			if (isWifiConnected() || isUploadOverData()) {
				pauseReason = null;
				paused = false;
			} else {
				pauseReason = msgWifiDisconnected;
				paused = true;
			}
		} else {
			pauseReason = msgNoInternet;
			paused = true;
		}
	}

	/**
	 * Shows notifications about paused offline downloads
	 */
	public class NotificationHelper {
		private Context context;
		private NotificationManager notificationManager;

		public NotificationHelper(Context ctx) {
			context = ctx;
		}

		public void showPausedNotification(String message) {
			notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			long when = System.currentTimeMillis();
			Resources res = getResources();
			String contentTitle = res.getString(R.string.app_name);
			String notificationTitle = msgPaused;

			// The channel id string must match the one passed to createQuietNotificationChannel
			// below, or the notification is posted to a channel that does not exist.
			NotificationCompat.Builder notification = new NotificationCompat.Builder(OfflineDownloadService.this.getApplicationContext(), "435267")
					.setSmallIcon(R.drawable.idrive_logo_ticker).setContentTitle(notificationTitle)
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setTicker(message)
					.setWhen(when)
					.setAutoCancel(true); // the notification is canceled when
			// user clicks it in the panel

			Intent intent = new Intent(getApplicationContext(), OfflineActivity.class);
			// With FLAG_UPDATE_CURRENT and request code 0, a pending intent that already exists
			// has its extras replaced instead of a second one being made; FLAG_IMMUTABLE is
			// required for pending intents on recent Android versions.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notification.setContentIntent(pendingIntent);
			// The channel is created before notify, since notifications on Android 8 and later are
			// dropped without a channel.
			AppUtils.createQuietNotificationChannel(notificationManager, "435267", "Offline");
			final Notification n = notification.build();
			notificationManager.notify(notificationId, n);
		}

		/**
		 * Called by NetworkChangeReceiver to report a network pause; it carries the paused title
		 * too, and a tap opens FileListActivity.
		 */
		public void showFinishedNotification(String message) {
			notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			long when = System.currentTimeMillis();
			Resources res = getResources();
			String contentTitle = res.getString(R.string.app_name);
			String notificationTitle = msgPaused;

			NotificationCompat.Builder notification = new NotificationCompat.Builder(OfflineDownloadService.this.getApplicationContext(), "435267")
					.setSmallIcon(R.drawable.idrive_logo_ticker).setContentTitle(notificationTitle)
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setTicker(message)
					.setWhen(when)
					.setAutoCancel(true).setOngoing(false);
			// the notification is canceled when
			// user clicks it in the panel

			Intent intent = new Intent(getApplicationContext(), FileListActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			notification.setContentIntent(pendingIntent);
			AppUtils.createQuietNotificationChannel(notificationManager, "435267", "Offline");
			final Notification n = notification.build();
			notificationManager.notify(notificationId, n);
		}
	}

	/**
	 * Invoked when download is finished
	 */
	public void onDownloadFinished(Context context, String result, String path, String deviceId) {
		// Clearing downloading and currentKey first lets the scheduled pick launch the next item;
		// the 100 percent broadcast is sent even if onProgressUpdate already sent one.
		downloading = false;
		currentKey = "";
		updateStatus(context, path, "finished", deviceId);
		broadcastProgress(path, 100);
		retryHandler.sendEmptyMessageDelayed(0, retryDelayMs);
	}

	/**
	 * Invoked when download failed
	 */
	public void onDownloadFailed(Context context, String result, String path, String deviceId) {
		downloading = false;
		currentKey = "";
		// The comparison ignores case and needs the exact text that DownloadTask.downloadFile
		// returns for this server error.
		if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
			// This pause is not permanent: the next startNextDownload reruns the power and network
			// checks, which can reset paused.
			paused = true;
			try {
				if (null != downloadTask) {
					AppLogger.appendLog(context, logTag + " :: Invalid device id");
					downloadTask.cancel(true);
					// The item gets the invalid_device_id status, so it is no longer picked as
					// failed or new.
					updateStatus(context, path, "invalid_device_id", deviceId);
				}
			} catch (Exception e) {
			}
			downloading = false;
		} else {
			paused = false;
			// After maxRetries retries the item is marked not available, so the queue goes on to
			// the next item instead of picking this one again.
			Integer tries = failedTries.get(path);
			// With maxRetries 2, the first and second failures store "failed", and the third gives
			// 3 > 2, so the item is marked invalid_device_id and the queue moves on. The counts
			// are kept in memory only and start again when the service is recreated.
			tries = tries == null ? 1 : tries + 1;
			failedTries.put(path, tries);
			updateStatus(context, path, tries > downloadTask.maxRetries ? "invalid_device_id" : "failed", deviceId);
		}
		retryHandler.sendEmptyMessageDelayed(0, retryDelayMs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private synchronized void startNextDownload() {
		checkPowerState();
		if (paused) {
			return;
		}
		checkNetworkState();
		if (paused) {
			return;
		}
		try {

			String[] waitingTask;
			if (!downloading && retryEnabled) {
				// getPairValues yields the item path at index 0 and its device id at index 1;
				// failed items are tried before new ones, so retries come ahead of fresh work.
				waitingTask = offlineStore.getPairValues(getApplicationContext(), "failed");
				if (null == waitingTask[0] || !(waitingTask.length > 0)) {
					waitingTask = offlineStore.getPairValues(getApplicationContext(), "new");
				}
				if (null == waitingTask || !(waitingTask.length > 0)) {
					// Nothing is waiting, so the service stops itself; a later startService or
					// bind creates it again.
					stopSelf();
					return;
				}
				// The id given to enqueueDownload wins; the record's id is used only when none has
				// been set.
				if (null == this.deviceId || this.deviceId.isEmpty()) {
					this.deviceId = waitingTask[1];
				}
				if (null != waitingTask[0]) {
					// Gives updateProgress an entry to write into, even for items loaded from the
					// store and never enqueued in this process.
					if (null == tasks.get(waitingTask[0])) {
						tasks.put(waitingTask[0], new SyncResult(0, ""));
					}
					currentKey = waitingTask[0];
					// The flag is set before the task starts so that no pick in between can launch
					// a second download; the task runs on BackgroundTask.EXECUTOR with an empty
					// private key.
					downloading = true;
					(downloadTask = new DownloadTask(getApplicationContext(), waitingTask[0], "", deviceId)).executeOnExecutor(BackgroundTask.EXECUTOR);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point for the thread started in onStartCommand.
	 */
	private void scheduleDownload() {
		startNextDownload();
	}

	/**
	 * Downloads one queued item: doInBackground writes the file, onProgressUpdate turns byte
	 * counts into percents, and onPostExecute hands the outcome string to the service callbacks.
	 */
	public class DownloadTask extends BackgroundTask<Void, Long, Void> {
		private String remotePath;
		private String fileName;
		private String parentPath;
		private String privateKey;
		private String deviceId;
		/**
		 * Outcome text: "SUCCESS", the literal "INVALID DEVICE ID", or a readable error message.
		 */
		private String result = "";
		private String localPath = "";
		/**
		 * Expected total byte count, including any bytes already on disk from an earlier partial
		 * download.
		 */
		private Long contentLength;
		private String state;
		private String restoreStatus;
		private Integer lastProgress;
		private boolean running;
		Context context;
		private final String tempFileName = "favtempfile.file";
		/**
		 * Read by onDownloadFailed to decide when a repeatedly failing item stops being retried.
		 */
		int maxRetries = 2;

		public void setRunning(boolean isRunning) {
			running = isRunning;
		}

		public void setState(String state) {
			this.state = state;
		}

		public DownloadTask(Context appContext, String path, String privateKey, String deviceId) {
			context = appContext;
			// The path must contain a slash before the name. "/Docs/a.txt" gives fileName "a.txt"
			// and parentPath "/Docs", and "Sync/a.txt" gives parentPath "Sync", which becomes
			// "Sync/" so that stripping the prefix later leaves "/".
			fileName = path.substring(path.lastIndexOf("/") + 1);
			parentPath = path.substring(0, path.lastIndexOf(fileName) - (1));
			if (parentPath.equals("Sync")) {
				parentPath = parentPath + "/";
			}
			this.privateKey = privateKey;
			remotePath = path;
			this.deviceId = deviceId;
			lastProgress = 0;
			setState("notStarted");
		}

		/**
		 * Update progress in registry
		 * 
		 * @param path
		 * @param progress
		 */
		public void updateProgress(String path, Integer progress) {
			// The percent goes into the shared tasks entry when one exists, and lastProgress is
			// updated either way so later updates compare against it.
			SyncResult task = OfflineDownloadService.tasks.get(path);
			if (null != task) {
				task.setCode(progress);
			}
			lastProgress = progress;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// Integer percent of the total: 3,000,000 of 12,000,000 bytes gives 25. A broadcast
			// goes out only when the percent rises or reaches 100, so there are at most about a
			// hundred of them per file.
			Integer progress = (int) ((values[0] * 100) / contentLength);
			if ((progress - lastProgress) > 0 || (progress) >= 100) {
				updateProgress(remotePath, progress);
				// Reaching 100 percent already marks the item finished here, before onPostExecute
				// reports it through onDownloadFinished.
				if (progress == 100) {
					setState("completed");
					updateStatus(context, remotePath, "finished", OfflineDownloadService.this.deviceId);
				}
				if (remotePath.startsWith("Sync")) {
					// Listeners get the path without the "Sync" prefix, so "Sync/Docs/a.txt" is
					// broadcast as "/Docs/a.txt".
					broadcastProgress(remotePath.substring(4), progress);
				} else {
					broadcastProgress(remotePath, progress);
				}
			}

		}

		@Override
		protected void onCancelled() {
			setState("cancelled");
			setRunning(true);
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setRunning(false);
			setState("started");
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The item is marked started before any network work; the outcome is kept in result
			// for onPostExecute.
			offlineStore.updateSyncStatus(context, remotePath, "started", deviceId);
			result = downloadFile(remotePath, parentPath, fileName, privateKey);
			return null;
		}

		/**
		 * Download file from server to temporary location
		 * 
		 * @param path
		 * @param fileName
		 * @return
		 */
		public String downloadFile(String path, String parentPath, String fileName, String privateKey) {
			// Sync items have "Sync" stripped from both paths and use the sync account's
			// credentials and server, with syncFlag "1"; other items use the main account with
			// "0". Each file gets its own folder: a root item goes to "Offline/files/temp/a.txt/",
			// while "/Docs/a.txt" goes to "Offline/files/temp/Docs/a.txt/", and the file itself is
			// written inside that folder.
			String uName, pwd, sName, folderName, sUrl;
			File sdcard = Environment.getExternalStorageDirectory();
			String tempDirPath;
			SharedPreferences userPrefs = AppPrefs.getPreferences();
			String userDetails = userPrefs.getString("encpassword", "");
			if (userDetails != null && !userDetails.equals("")) {
				// When the stored value is non-empty it is passed through
				// AppUtils.encryptPassword, then sent below as the pvtkey field.
				userDetails = AppUtils.encryptPassword(OfflineDownloadService.this.getApplicationContext(), userDetails);
			}
			String syncFlag;
			if (path.startsWith("Sync", 0)) {
				path = path.substring(4);
				parentPath = parentPath.substring(4);
				uName = userPrefs.getString("idrivesync_username", "");
				pwd = userPrefs.getString("idrivesync_password", "");
				sName = userPrefs.getString("idrive_sync_server_address", "");
				String subFolderPath = parentPath;
				if (subFolderPath.equalsIgnoreCase("/")) {
					folderName = "Offline/Sync/files/temp/" + fileName;
					tempDirPath = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/" + folderName;
				} else {
					folderName = "Offline/Sync/files/temp";
					tempDirPath = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/" + folderName + "" + path;
				}
				syncFlag = "1";
			} else {
				uName = userPrefs.getString("username", "");
				pwd = userPrefs.getString("password", "");
				sName = userPrefs.getString("servername", "");
				String subFolderPath = parentPath;
				if (subFolderPath.equalsIgnoreCase("/")) {
					folderName = "Offline/files/temp/" + fileName;
					tempDirPath = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/" + folderName;
				} else {
					folderName = "Offline/files/temp";
					tempDirPath = sdcard.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/" + folderName + "" + path;
				}
				syncFlag = "0";
			}
			sUrl = "https://" + sName + "/sc/evs/downloadFile";

			File tempFile = new File(AppUtils.sanitizeFileName(tempDirPath));
			if (!tempFile.exists()) {
				// mkdirs creates the whole folder chain; the .nomedia file keeps the Android media
				// scanner from indexing downloaded files.
				tempFile.mkdirs();
			}
			File nomediaFile = new File(tempFile, ".nomedia");
			if (!nomediaFile.exists()) {
				try {
					nomediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Records an already-completed copy as localPath, so deleteTempFile can tell it apart
			// from a partial file.
			File f = new File(tempFile + "/" + AppUtils.sanitizeFileName(fileName));
			if (f.exists() && f.canRead())
				localPath = f.getAbsolutePath();

			int bytesRead = 0;
			FileOutputStream fos = null;
			InputStream is = null;

			try {
				HashMap<String, String> dict = AppUtils.loadFileRecord(fileName, parentPath, context, syncFlag);

				if (null != dict) {
					dict.get("lastmodifieddate");
					dict.get("hasthumbnail");
				}

				Long lengthToResume = new Long(0);

				// A leftover favtempfile.file means a partial download whose length counts as
				// already received; the request asks the server for the rest from that offset.
				File file = new File(tempFile + "/favtempfile.file");
				if (file.exists()) {
					// A length that is not numeric throws NumberFormatException, which the final
					// catch turns into ERROR_EXCEPTION.
					lengthToResume = Long.parseLong(AppUtils.getFileLength(tempFile + "/favtempfile.file"));
				}
				String fileHash = OfflineStore.getFileVersion(context, fileName, parentPath, syncFlag);

				try {
					String data;
					String shaDedupFeatureFlag = AppUtils.getDedupSetting(this.context);
					// The dedup form applies only to non-sync items; it sends the shortened path
					// from getPathSuffix plus the service-wide device id. Every field is
					// URL-encoded as UTF-8.
					if (shaDedupFeatureFlag.equalsIgnoreCase("yes") && !syncFlag.equalsIgnoreCase("1")) {
						String pathWithoutDeviceID = AppUtils.getPathSuffix(path);

						data = "uid=" + URLEncoder.encode(uName, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&p=" + URLEncoder.encode(pathWithoutDeviceID, "UTF-8") + "&version="
								+ URLEncoder.encode(fileHash, "UTF-8") + "&" + "device_id=" + URLEncoder.encode(OfflineDownloadService.this.deviceId, "UTF-8");
					} else {

						data = "uid=" + URLEncoder.encode(uName, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&p=" + URLEncoder.encode(path, "UTF-8") + "&version="
								+ URLEncoder.encode(fileHash, "UTF-8");
					}

					if (null != userDetails && !userDetails.equals("")) {
						data += "&pvtkey=" + URLEncoder.encode(userDetails, "UTF-8");
					}

					HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(sUrl).openConnection();
					try {
						// Any of the four setup exceptions becomes an IOException with the
						// client-certificate message, which the catch below rethrows unchanged.
						SSLSocketFactory sf = AppUtils.getSslSocketFactory(this.context.getApplicationContext());
						urlConnection.setSSLSocketFactory(sf);
					} catch (CertificateException e) {
						throw new IOException(this.context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
					} catch (NoSuchAlgorithmException e) {
						throw new IOException(this.context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
					} catch (KeyStoreException e) {
						throw new IOException(this.context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
					} catch (KeyManagementException e) {
						throw new IOException(this.context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
					}

					urlConnection.setRequestMethod("POST");
					String versionNo = AppUtils.getVersionName(this.context);
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
					urlConnection.setRequestProperty("Accept-Encoding", "gzip");
					urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + versionNo + ")");
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					// With 40960 bytes already on disk the header is "bytes=40960-", asking only
					// for the rest of the file.
					if (lengthToResume.longValue() > 0) {
						urlConnection.setRequestProperty("Range", "bytes=" + lengthToResume + "-");
					}
					DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
					wr.writeBytes(data);
					wr.flush();
					wr.close();
					// Reading a header sends the POST body and waits for the response headers; a
					// status of "ERROR" means the body is an XML error and not file content.
					restoreStatus = urlConnection.getHeaderField("RESTORE_STATUS");
					if (restoreStatus == null) {
						restoreStatus = "";
					}

					// Getting the file length, including the part already
					// downloaded when resuming
					if (lengthToResume.longValue() == 0) {

						contentLength = Long.valueOf(urlConnection.getContentLength());
					} else {
						contentLength = Long.valueOf(urlConnection.getContentLength() + lengthToResume.longValue());
					}

					is = urlConnection.getInputStream();
					String encoding = urlConnection.getContentEncoding();
					// Since the request sets Accept-Encoding itself, HttpURLConnection does not
					// decompress the body, so gzip is unwrapped here.
					if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}
				} catch (ClientProtocolException clientEx) {
					throw new ClientProtocolException(clientEx.getMessage());
				} catch (IOException e) {
					String msg = e.getMessage();
					if (null != msg) {
						throw new IOException(e.getMessage());
					} else {
						throw new IOException(OfflineDownloadService.this.getResources().getString(R.string.server_error_connection_msg));
					}
				}

				BufferedInputStream bis = new BufferedInputStream(is);

				// The whole error body is read and parsed, and its description becomes result.
				// Credential, authentication, unconfigured, cancelled and blocked accounts wipe
				// local data and show a Toast through mainHandler, since Toasts need the main
				// looper. A bad server address starts loginAsync, maintenance only shows a Toast,
				// and an invalid device id returns the exact literal that onDownloadFailed tests
				// for.
				if (restoreStatus.equalsIgnoreCase("ERROR")) {
					byte[] buffer = new byte[8192];
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int reads;
					while ((reads = is.read(buffer)) >= 0) {
						out.write(buffer, 0, reads);
					}
					byte[] response = out.toByteArray();
					String result = new String(response, "UTF-8");
					// An empty or blank body gives the no-response message, which onDownloadFailed
					// treats as an ordinary failure.
					if (result.trim().equals("")) {
						this.result = OfflineDownloadService.this.getResources().getString(R.string.ERROR_NO_RESPONSE);
					} else {
						ResponseParser parser = new ResponseParser(8, this.context);
						parser.parseXmlString(result);
						this.result = parser.getErrorDesc();
						if (this.result.equalsIgnoreCase("invalid username or password") || this.result.equalsIgnoreCase("INVALID PASSWORD")) {
							AppUtils.deleteAllData(OfflineDownloadService.this.getApplicationContext());
							mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
								}
							});
						} else if (this.result.contains("INVALID SERVER ADDRESS")) {
							// The lookup runs on its own thread; this download still returns the
							// error, so the item fails and is retried on a later pick.
							loginAsync(path);
						} else if (this.result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
							AppUtils.deleteAllData(OfflineDownloadService.this.getApplicationContext());
							mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
								}
							});
						} else if (this.result.contains("ACCOUNT NOT YET CONFIGURED")) {
							AppUtils.deleteAllData(OfflineDownloadService.this.getApplicationContext());
							mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
								}
							});
						} else if (this.result.equalsIgnoreCase("you are trying to access a canceled account.")) {
							AppUtils.deleteAllData(OfflineDownloadService.this.getApplicationContext());
							mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
								}
							});
						} else if (this.result.contains("ACCOUNT IS BLOCKED")) {
							AppUtils.deleteAllData(OfflineDownloadService.this.getApplicationContext());
							mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
								}
							});
						} else if (this.result.contains("Your account is temporarily unavailable")) {
							mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
								}
							});
						} else if (this.result.equalsIgnoreCase("INVALID DEVICE ID")) {
							try {
								is.close();
							} catch (Exception e) {
							}
							return "INVALID DEVICE ID";
						}

					}
					try {
						is.close();
						bis.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return this.result;
				}
				// Cancellation is checked before the output file is opened, so a cancel arriving
				// during the request writes nothing.
				if (isCancelled()) {
					try {
						is.close();
					} catch (Exception e) {
					}
					return "ERROR";
				}

				// Append to the partial file to resume; fall back to a fresh
				// temporary file if it cannot be opened
				String targetName;
				// favtempfile.file is opened in append mode, so resumed bytes land after the
				// existing ones. If opening fails, a new file named with a fixed prefix and the
				// original extension is written from the start; "a.txt" gives extension "txt", and
				// a name with no dot uses the whole name as the extension.
				try {
					localPath = tempFile + "/" + tempFileName;
					fos = new FileOutputStream(localPath, true);
					targetName = fileName;
				} catch (Exception e) {
					String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
					targetName = "sdsdsdf." + ext;
					localPath = tempFile + "/" + targetName;
					fos = new FileOutputStream(localPath);
				}

				byte[] buf = new byte[8192];
				// Setting initial value for offset check if for
				// resume support
				Long receivedBytes = new Long(lengthToResume.longValue());

				// Each chunk is written before its progress is published, and cancellation is
				// checked after every chunk; a cancel returns "ERROR" and leaves the partial file
				// for deleteTempFile.
				while ((bytesRead = bis.read(buf)) > 0) {
					receivedBytes += bytesRead;
					Long[] temp1 = {(Long) receivedBytes};

					fos.write(buf, 0, bytesRead);
					publishProgress(temp1);
					if (isCancelled()) {
						is.close();
						bis.close();
						fos.close();
						try {
							is.close();
							fos.close();
						} catch (Exception e) {
						}
						return "ERROR";
					}

				}
				is.close();
				bis.close();
				fos.close();
				File downloaded = new File(localPath);

				// The temp file is renamed to the sanitized target name in the same folder, so no
				// favtempfile.file remains and a later download of the same item starts from zero.
				localPath = tempFile + "/" + AppUtils.sanitizeFileName(targetName);
				downloaded.renameTo(new File(localPath));
				result = "SUCCESS";

			} catch (ClientProtocolException clientEx) {
				// Each failure type maps to a localized message that becomes result and reaches
				// onDownloadFailed.
				result = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			} catch (MalformedURLException e) {
				result = getResources().getString(R.string.ERROR_URLMALFUNCTION);
			} catch (ProtocolException protocolEx) {
				result = getResources().getString(R.string.ERROR_PROTOCOL);
			} catch (FileNotFoundException e) {
				result = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
			} catch (final IOException io) {
				String msg = io.getMessage();
				// A refused connection is reported with the literal maintenance text instead of
				// the generic connection message.
				if (msg != null && msg.contains("Connection refused")) {
					result = "ACCOUNT IS UNDER MAINTENANCE";
				} else {
					result = getResources().getString(R.string.server_error_connection_msg);
				}
			} catch (final Exception ex) {
				result = getResources().getString(R.string.ERROR_EXCEPTION);
			} finally {
				try {
					// Either stream may still be null here; the resulting exception is caught and
					// ignored.
					is.close();
					fos.close();
				} catch (Exception e) {
				}
			}
			return result;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			deleteTempFile();
		}

		/**
		 * Deletes the partial file localPath points to when the task is cancelled, keeping a
		 * completed copy.
		 */
		private void deleteTempFile() {
			// Deletes localPath only when its name differs from the sanitized target name, so
			// favtempfile.file or the prefixed fallback file is removed, while a finished file or
			// a completed copy found earlier is kept.
			if (localPath != null && !new File(localPath).getName().equals(AppUtils.sanitizeFileName(fileName))) {
				File f = new File(localPath);
				if (f.exists())
					f.delete();
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			// Only "SUCCESS", in any case, counts as finished; any other text, including cancel
			// results, goes to onDownloadFailed. The service-wide device id is passed instead of
			// the task's own.
			if (this.result.equalsIgnoreCase("SUCCESS")) {
				onDownloadFinished(context, this.result, remotePath, OfflineDownloadService.this.deviceId);
			} else {
				onDownloadFailed(context, this.result, remotePath, OfflineDownloadService.this.deviceId);
			}
			setRunning(true);
			setState("completed");
		}
	}

	/**
	 * Instance used for status updates and picks; countPending and getFileVersion are called
	 * statically on the class instead.
	 */
	OfflineStore offlineStore = new OfflineStore();
	/**
	 * The most recently launched task, used by cancelDownload and by onDownloadFailed for
	 * maxRetries.
	 */
	public DownloadTask downloadTask = null;

	/**
	 * Cancels with interruption and marks the item failed, so it is picked ahead of new items when
	 * the queue resumes; downloading is cleared even when no task exists.
	 */
	public void cancelDownload() {
		try {
			if (null != downloadTask) {
				downloadTask.cancel(true);
				updateStatus(getApplicationContext(), downloadTask.remotePath, "failed", deviceId);
			}
		} catch (Exception e) {
		}
		downloading = false;
	}

	/**
	 * On Wi-Fi it only schedules a pick and leaves the pause flags for startNextDownload to reset.
	 * On mobile data that is allowed, it clears the pause and starts the service if it is not
	 * running, or otherwise schedules a pick. Any other state sets a reason but pauses, cancels
	 * and notifies only when items are pending.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int enqueued = OfflineStore.countPending(getApplicationContext());
			// A new helper is made on every broadcast instead of reusing an existing one.
			batteryNotifier = new NotificationHelper(getApplicationContext());
			if (AppUtils.isNetworkConnected(getApplicationContext())) {
				retryEnabled = true;
				// On Wi-Fi the next item is scheduled, and startNextDownload rechecks the pause
				// state.
				if (isWifiConnected()) {
					retryHandler.sendEmptyMessageDelayed(0, retryDelayMs);
					return;
				}
				if (isUploadOverData()) {
					pauseReason = null;
					paused = false;
					if (!AppUtils.isServiceRunning(getApplicationContext(), "com.dordero.android.idriveonline.offline")) {
						startService(new Intent(getApplicationContext(), OfflineDownloadService.class));
					} else {
						retryHandler.sendEmptyMessageDelayed(0, retryDelayMs);
					}
					return;
				}
				pauseReason = msgWifiDisconnected;
				// If there are waiting tasks
				if (enqueued <= 0)
					return;
			} else {
				pauseReason = msgNoInternet;
				// If there are waiting tasks
				if (enqueued <= 0)
					return;
			}
			paused = true;
			cancelDownload();
			batteryNotifier.showFinishedNotification(pauseReason);
		}
	}

	/**
	 * Unplugged and under the limit: with pending items it pauses, notifies and cancels the
	 * running download; with none it clears the pause and the notice. Unplugged but above the
	 * limit changes nothing. Plugged in: a paused queue has its notice removed and is restarted or
	 * rescheduled, and the pause is then cleared whatever its cause, so the next pick rechecks the
	 * network.
	 */
	private class BatteryChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent batteryIntent) {
			try {
				int enqueued = OfflineStore.countPending(getApplicationContext());
				batteryNotifier = new NotificationHelper(getApplicationContext());
				int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				if (chargePlug == 0) {

					// Check if battery is below a threshold value
					// and pause further downloads

					if (isBatteryAboveThreshold(level, scale)) {
						SharedPreferences settings = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), 0);
						int currentBatt = settings.getInt("battercheckpref", 0);

						pauseReason = msgBatteryBelow + currentBatt + msgChargeToContinue;

						paused = true;
						// If there are more tasks pending, show a
						// notification
						if (enqueued > 0) {
							batteryNotifier.showPausedNotification(pauseReason);
							// The notification is posted before the cancel, and cancelDownload
							// marks the item failed so it comes first when charging resumes.
							cancelDownload();
						} else {
							pauseReason = null;
							paused = false;
							cancelNotification();
						}
					}
				} else {
					if (paused) {
						cancelNotification();
						if (!AppUtils.isServiceRunning(getApplicationContext(), "com.dordero.android.idriveonline.offline")) {
							startService(new Intent(getApplicationContext(), OfflineDownloadService.class));
						} else {
							retryHandler.sendEmptyMessageDelayed(0, retryDelayMs);
						}
					}
					pauseReason = null;
					paused = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks the sync or main account by the path's "Sync" prefix and asks HttpUtils to resolve the
	 * server address on a new thread, so the calling task does not wait for it.
	 */
	private void loginAsync(final String path) {
		Runnable loginAsync = new Runnable() {
			@Override
			public void run() {
				String uName, pwd;
				SharedPreferences userPrefs = AppPrefs.getPreferences();
				boolean isIDriveSync = false;
				Context context = getApplicationContext();
				if (path.startsWith("Sync", 0)) {
					isIDriveSync = true;
					uName = userPrefs.getString("idrivesync_username", "");
					pwd = userPrefs.getString("idrivesync_password", "");
					context = getApplicationContext();
				} else {
					uName = userPrefs.getString("username", "");
					pwd = userPrefs.getString("password", "");
				}
				HttpUtils.getServerAddress2(uName, pwd, context, isIDriveSync);
			}
		};
		Thread getServerThread = new Thread(loginAsync);
		getServerThread.start();
	}
}
