/*
 * Runs queued sync uploads, one pass per intent on the IntentService worker thread. Each pass in
 * processUploads stops early on missing credentials, a full quota, a blocked network, low battery
 * or missing storage, then starts an UploadThread for the configured path and waits on the
 * service's monitor until handleUploadComplete or handleUploadFailure drops that thread's map
 * entry and calls notify. Those handlers clear the shared uploading flag and call startService, so
 * each finished file queues the next pass. Broadcast receivers flip the blocked flags, stop
 * running threads or queue a pass, and notifications draw on counts kept in fields and
 * preferences.
 */
package app.upload3;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import androidx.core.app.TaskStackBuilder;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.PushNotifier;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State here is touched from the worker thread and from receiver callbacks; only the synchronized
 * methods and the synchronized (this) blocks take a lock, and the worker's wait in processUploads
 * releases that lock while it sleeps.
 */
public final class UploadService extends IntentService {

	/**
	 * Upload threads keyed by the config path. While a path's entry exists, processUploads starts
	 * no other thread for it and keeps waiting; handleUploadComplete and handleUploadFailure
	 * remove the entry. onCreate replaces the initial null with an empty map.
	 */
	private HashMap<String, UploadThread> uploadThreads = null;
	private Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private Uri imagesDateUri = Uri.parse(imagesUri + "/"
			+ MediaStore.MediaColumns.DATE_MODIFIED);
	private Uri videosDateUri = Uri.parse(videosUri + "/"
			+ MediaStore.MediaColumns.DATE_MODIFIED);

	/**
	 * Per-path progress and label; a path gets an entry with progress 0 and label "new" the first
	 * time processUploads sees it, and removePending deletes it after a completion or failure.
	 */
	private ConcurrentHashMap<String, UploadEntry> uploadStates = new ConcurrentHashMap<String, UploadEntry>();
	private Hashtable<String, String> uploadPaths = new Hashtable<String, String>();
	private SharedPreferences prefs = null;
	/**
	 * True from just before an upload thread starts until a completion, a failure or
	 * cancelThreads; processUploads starts nothing while it is set, and the wait loop ends once it
	 * is false and the worker is woken.
	 */
	boolean uploading = false;
	private boolean queueEnabled = true;

	private IntentFilter uploadCountFilter;
	private UploadCountReceiver uploadCountReceiver;

	private IntentFilter mediaFilter;
	private MediaMountReceiver mediaReceiver;
	private IntentFilter connectivityFilter;
	private ConnectivityReceiver connectivityReceiver;

	private IntentFilter batteryFilter;
	private BatteryReceiver batteryReceiver;
	boolean notificationShown = false; //variable for notification to be shown

	/**
	 * Filled from string resources in onCreate; they stay empty strings until then.
	 */
	private String noSdCardMessage = "";
	private String wifiDisconnectedMessage = "";
	private String noInternetMessage = "";
	private String lowBatteryMessage = "";

	private String currentMessage = "";
	/**
	 * Set by checkNetworkState and the connectivity receiver; processUploads returns before
	 * starting a thread while it is true.
	 */
	private boolean networkBlocked = false;

	private String batteryMessage = "";
	/**
	 * Set by checkBatteryState and the battery receiver; a true value stops processUploads before
	 * any thread starts.
	 */
	private boolean batteryBlocked = false;
	// SD Card
	private String sdCardMessage = "";
	/**
	 * Set by checkSdCard and the media receiver; storage counts as available when mounted
	 * read-write or read-only.
	 */
	private boolean sdCardUnavailable = false;

	/**
	 * Loaded from the "syncEnabled" preference in onCreate, keeping the empty string when the key
	 * is absent.
	 */
	private String syncEnabled = "";
	/**
	 * Holds "path" and "uploadpath" of the upload in progress; completion, failure and the stop
	 * branch of processUploads replace it with an empty map.
	 */
	HashMap<String, String> currentUpload = new HashMap<String, String>();
	private String currentPath = "";
	private int batchCount = 0;
	private OtherFilesReceiver otherFilesReceiver;
	private int uploadQueueCount = 0;//Total queued file Count
	/**
	 * Keeps the last positive queue count, so a later zero from getSomeCount leaves the previous
	 * batch size in place.
	 */
	private int totalUploadCount=0;
	/**
	 * Taken from countFilesOnServer before each upload and lowered by one per failure, never below
	 * zero; it is the first number passed to the progress notification.
	 */
	private int queuedFileCount=0;
	private int syncedFileCount=0; //Count for synced files
	/**
	 * Created when a pass finds files queued, handed to the new UploadThread, and set back to null
	 * by finishNotification so the next batch shows a fresh progress notification.
	 */
	private SyncNotificationHelper notifier = null;
	/**
	 * Replaced with a new helper on each connectivity or battery broadcast and in
	 * checkNetworkState.
	 */
	private SyncNotificationHelper networkNotifier = null;
	private String logTag = "SyncUploadIntentService";

	/**
	 * The name passed to IntentService is used for its worker thread.
	 */
	public UploadService() {
		super("Upload Service");
	}

    /**
     * Called once from onCreate; each receiver registered here is released in unregisterReceivers
     * from onDestroy.
     */
    private void registerReceivers() {
        // Storage (SD Card)
        mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount broadcasts carry a file data URI, and an intent with data matches a filter
        // only if the filter lists its scheme, so without this line these broadcasts would not
        // arrive.
        mediaFilter.addDataScheme("file");
        mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mediaReceiver = new MediaMountReceiver();
		AppUtils.registerReceiverCompat(getApplicationContext(), mediaReceiver, mediaFilter);

        // Network
        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);
        connectivityReceiver = new ConnectivityReceiver();
		AppUtils.registerReceiverCompat(getApplicationContext(), connectivityReceiver, connectivityFilter);

        // Battery
        batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);
        batteryReceiver = new BatteryReceiver();
		// Battery changes are a sticky broadcast, so registering delivers the current state to
		// BatteryReceiver right away, which can block uploads or queue a pass just after onCreate.
		AppUtils.registerReceiverCompat(getApplicationContext(), batteryReceiver, batteryFilter);

        // Upload count
        uploadCountFilter = new IntentFilter();
        uploadCountFilter.addAction("com.dordero.android.idrivesync.update.uploadcount");
        uploadCountFilter.addCategory(Intent.CATEGORY_DEFAULT);
        uploadCountReceiver = new UploadCountReceiver();
		AppUtils.registerReceiverCompat(getApplicationContext(), uploadCountReceiver, uploadCountFilter);

        // Other files
        otherFilesReceiver = new OtherFilesReceiver();
		// OtherFilesReceiver has an empty onReceive, so this broadcast changes nothing.
		AppUtils.registerReceiverCompat(getApplicationContext(), otherFilesReceiver,
				new IntentFilter("com.dordero.android.idriveonline.uploadservice.otherfiles"));
    }

	/**
	 * Drops the path's progress entry after a completion or failure, so later updateProgress calls
	 * for that path find nothing.
	 */
	private void removePending(String fileName) {
		if (uploadStates.containsKey(fileName)) {
			uploadStates.remove(fileName);
		}
	}

	/**
	 * Check if there is an SD card
	 */
	private void checkSdCard() {
		// Mounted and mounted-read-only both count as available; any other state, such as removed
		// or unmounted, blocks uploads and sets the no-SD-card message.
		String state = AppUtils.getStorageState();
		if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
				|| state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			sdCardMessage = null;
			sdCardUnavailable = false;
		} else {
			sdCardMessage = noSdCardMessage;
			sdCardUnavailable = true;
		}
	}

	private void sendSyncFinishedBroadcast()
	{
		Context ctx=getApplicationContext();
		// Sent each time a completion notification has been posted.
		Intent syncFinishedIntent=new Intent("com.dordero.android.idriveonline.upload.syncfinishedreceiver");
		AppUtils.broadcastIntent(ctx, syncFinishedIntent);
	}

	/**
	 * Check the battery level, return true if it is below the threshold for
	 * battery checking.
	 */
	private boolean isBatteryBelowThreshold(int level, int scale) {
		// The level becomes a whole percentage before the comparison, e.g. level 19 of scale 100
		// gives 19, which is below a stored limit of 20. With the default limit 0 no valid level
		// counts as low. A scale of 0 throws ArithmeticException, which both callers catch.
		SharedPreferences sharedpreferences = getSharedPreferences(
                AppUtils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE);
		int batteyLimit = sharedpreferences.getInt("battercheckpref", 0);
		if (((level * 100) / scale) < batteyLimit) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check whether uploading over the data plan is allowed
	 */
	private boolean isUploadingOverData() {
		SharedPreferences pref = getSharedPreferences(AppUtils.getPrefsName(this),
				Context.MODE_PRIVATE);
		// Matching is by substring, so any UploadMethod value containing "data" allows cellular
		// uploads; a missing key gives "" and means WiFi only.
		String uploadMethod = pref.getString("UploadMethod", "");
		if (uploadMethod.contains("data")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Cancel progress notification and show a finished notification
	 */
	private void finishNotification(String uploadPath) {
		// Cancels the progress notification, posts the completion one, then drops the helper so
		// the next pass builds a new progress notification.
		if (notifier == null) {
			notifier = new SyncNotificationHelper(getApplicationContext());
		}
		if (notifier != null) {
			notificationShown = false;
			notifier.cancelSyncNotification();
			
			showSyncCompleteNotification(queuedFileCount,totalUploadCount,uploadPath);
			notifier = null;
		}
	}
	
	/**
	 * The count shown comes from the "sync_upload_filecount" preference that handleUploadComplete
	 * raises per file; it is reset to 0 with commit here, so each notification reports files
	 * finished since the previous one, e.g. three completions give "3" followed by the
	 * files_synced text.
	 */
	private void showSyncCompleteNotification(int count, int batchCount,String uploadPath) {

		Context context = getApplicationContext();
		NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences prefs = AppPrefs.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        syncedFileCount = prefs.getInt("sync_upload_filecount", 0);
        String message = syncedFileCount + getResources().getString(R.string.files_synced);
        //Clear the count
        editor.putInt("sync_upload_filecount", 0);
        editor.commit();

		CharSequence contentTitle = "Cloud Vault";
		CharSequence tickerText=message;
		CharSequence contentText =message;
		Intent notificationIntent;
		PendingIntent contentIntent;

		long when = System.currentTimeMillis();
		String NOTIFICATION_CHANNEL_ID = "435265";
		String channelName = "Sync Backup";
		androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
		notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
		notificationBuilder.setContentTitle(contentTitle);
		notificationBuilder.setContentText(contentText);
		notificationBuilder.setTicker(tickerText);
		notificationBuilder.setWhen(when);
		notificationBuilder.setOnlyAlertOnce(true);
		notificationBuilder.setAutoCancel(true);

		notificationIntent=new Intent(getApplicationContext(), SyncFileListActivity.class);

		// drivename is the last path segment: "/Photos/Camera" gives "Camera", and a path ending
		// in "/" gives an empty name. A null or empty path opens the root "/" instead.
		if((uploadPath==null) || (uploadPath.equals("")))
		{
			notificationIntent.putExtra("drivename", "");
			notificationIntent.putExtra("drivepath", "/");
		}
		else
		{
			int index = uploadPath.lastIndexOf("/");
			String topFolderName = uploadPath.substring(index + 1);
			notificationIntent.putExtra("drivename",topFolderName);
			notificationIntent.putExtra("drivepath", uploadPath);
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder backStackBuilder = TaskStackBuilder.create(getApplicationContext());


		// If building the parent stack throws, the error is only logged and the notification opens
		// SyncFileListActivity without that back stack.
		try{
			backStackBuilder.addParentStack(DashboardActivityNew.class);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}

		backStackBuilder.addNextIntent(notificationIntent);

		// FLAG_IMMUTABLE supplies the mutability flag newer Android releases demand on
		// PendingIntents; FLAG_UPDATE_CURRENT with request code 0 makes a repeat replace the
		// earlier extras.
		contentIntent = backStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		notificationBuilder.setContentIntent(contentIntent);

		// On newer Android releases a notification posted to a channel that does not exist is not
		// shown, so the channel is created first.
		AppUtils.createQuietNotificationChannel(mNotificationManager, NOTIFICATION_CHANNEL_ID, channelName);
		// A fixed id means each completion notification replaces the previous one; processUploads
		// cancels the same id.
		mNotificationManager.notify(77345678, notificationBuilder.build());
		AppUtils.removeItem(getApplicationContext(), "1");
		sendSyncFinishedBroadcast();
	}

    /**
     * Releases the five receivers registered in onCreate.
     */
    private void unregisterReceivers() {
		AppUtils.unregisterReceiverSafely(getApplicationContext(), connectivityReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), batteryReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), mediaReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), uploadCountReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), otherFilesReceiver);
    }

	/**
	 * Reacts to every battery change: while unplugged and below the limit it blocks uploads, stops
	 * running threads and, if files are queued, shows the low-battery message; otherwise it
	 * unblocks and queues a new pass, so even plugged-in level changes trigger passes.
	 */
	private class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int currentCount = AppUtils.getCountForPath(getApplicationContext(), "0");
				networkNotifier = new SyncNotificationHelper(
						getApplicationContext());
				// EXTRA_PLUGGED is 0 when the device runs on battery, so only then is the level
				// checked.
				int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	
				if (status == 0) {
					if (isBatteryBelowThreshold(level, scale)) {
						batteryMessage = lowBatteryMessage;
						batteryBlocked = true;
						cancelThreads();
						if (currentCount > 0) {
							networkNotifier.showSyncComplete(lowBatteryMessage);
						}
					} else {
						batteryMessage = null;
						batteryBlocked = false;
						startService(new Intent(getApplicationContext(),
								UploadService.class));
						// Only the unplugged-but-charged path resets earlier sync notifications.
						networkNotifier.resetSyncNotifications();
					}
				} else {
					batteryMessage = null;
					batteryBlocked = false;
					startService(new Intent(getApplicationContext(),
							UploadService.class));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Check the current battery state; uploads are blocked when the device
	 * is unplugged and the level is below the threshold.
	 */
	private void checkBatteryState() {
		// registerReceiver with a null receiver registers nothing and returns the last sticky
		// battery intent. If that is null, the exception is caught and both flags keep their
		// previous values.
		try {
			Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

			if (status == 0) {
				if (isBatteryBelowThreshold(level, scale)) {
					batteryMessage = lowBatteryMessage;
					batteryBlocked = true;
					// Returning here keeps batteryBlocked true; both other paths fall through to
					// clear it.
					return;
				}
				batteryMessage = null;
			} else {
				batteryMessage = null;
			}
			batteryBlocked = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs from onDestroy, so the temporary sync directory is removed once the service stops.
	 */
	private void deleteTempFile() {
		// Delete the temp sync directory
		String tempFilePath = AppUtils
                .getCompSyncDirectory(getApplicationContext());
		File tempFile = new File(tempFilePath);
		if (tempFile.exists()) {
			AppUtils.deleteRecursively(tempFile);
		}
	}

	/**
	 * Get the type of network the user is connected to, will be null if they
	 * aren't connected.
	 */
	private Integer getActiveNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return Integer.valueOf(networkInfo.getType());
		}
		return null;
	}

	/**
	 * Credentials, config, quota, network, battery and storage are checked in that order, and any
	 * failure returns before a thread starts. A call while uploading is true and queueEnabled is
	 * true does nothing.
	 */
	private void processUploads() {
		if (!AppUtils.hasValidUsername(getApplicationContext())) {
			// No user credentials so bail.
			return;
		}

		if (!uploading && queueEnabled) {
			String uPath = "";
			// Check config
			HashMap<String, String> config = AppUtils
					.getConfigMap(getApplicationContext());
			String path = null;
			if (config != null) {
				path = config.get("path");
				uPath = config.get("uploadpath");
				if(uPath==null)
					uPath = "";
			}
			// The quota flag is a string preference; only a case-insensitive "false", which is
			// also the default, lets uploads start, and any other value sends the pass to the else
			// branch below.
			String isSpaceQuotaExceeded = AppPrefs.getPrefs().getString("issyncquotafull","false");
			//Get file count
			uploadQueueCount = AppUtils.getSomeCount(getApplicationContext());
			if(uploadQueueCount > 0)
			{
				totalUploadCount = uploadQueueCount;
			}

			// A null config or a config without "path" also goes to the else branch.
			if ((path != null) && (isSpaceQuotaExceeded.equalsIgnoreCase("false"))) {
				// Check for network connectivity
				checkNetworkState();
				if (networkBlocked) {
					// Don't process files.
					return;
				}

				checkBatteryState();
				if (batteryBlocked) {
					// Don't process files
					return;
				}

				checkSdCard();
				if (sdCardUnavailable) {
					// Don't process files
					return;
				}

				// Count the files queued for sync
				queuedFileCount = AppUtils.countFilesOnServer(getApplicationContext(),"0");

				// The entry is created once per path and then reused; setUploadStatus only labels
				// paths that already have one, so it must exist before the call below.
				UploadEntry cState = uploadStates.get(path);

				// If there isn't a state object for this upload, then
				// create one.
				if (cState == null) {
					uploadStates.put(path, new UploadEntry(0, "new"));
				}

				currentUpload.put("path", path);
				currentUpload.put("uploadpath", uPath);

				// Raised before the thread starts, so a fast completion that clears it is not
				// overwritten afterwards.
				uploading = true;

				// The first pass with queued files shows the progress notification; later passes
				// update the same helper until finishNotification drops it.
				if(queuedFileCount !=0)
				{
					if(notifier == null)
					{
						notifier = new SyncNotificationHelper(getApplicationContext());
						notifier.showSyncProgress(queuedFileCount,uploadQueueCount,uPath);
					}
					else
					{
						notifier.updateSyncProgress(queuedFileCount,uploadQueueCount,uPath);
					}
				}

				setUploadStatus(path, "started");
				if (uploadThreads == null) {
					uploadThreads = new HashMap<String, UploadThread>();
				}
				// A path that already has a thread gets no second one; the wait below then follows
				// the existing thread.
				if (!uploadThreads.containsKey(path)) {
					Thread thread = new UploadThread(path, this, notifier);
					thread.setPriority(Thread.MAX_PRIORITY);
					if (uploadThreads != null) {
						uploadThreads.put(path, (UploadThread) thread);
					}
					thread.start();
				}

				// Wait for the thread to finish.
				synchronized (this) {
					// Parks the worker thread until the upload thread has sent every byte, or
					// handleUploadComplete or handleUploadFailure has removed its entry. Intents
					// queued by startService in the meantime run only after this returns.
					try {
						// The condition is re-checked after each wake-up, so only removal of the
						// path's entry or uploading turning false ends the wait, not a bare
						// notify.
						while (uploading && uploadThreads != null && uploadThreads.containsKey(path)) {
							wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				//read file count from database if value is zero then cancel notification.
				if(AppUtils.countFilesOnServer(getApplicationContext(),"0") <= 0)
				{
					if (notificationShown==true)
					{
						if (notifier != null) {
							notificationShown = false;
							notifier.cancelSyncNotification();
							NotificationManager mNotificationManager;
							mNotificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

							if(mNotificationManager != null){
								// Also cancels the completion notification id before a fresh one
								// is posted.
								mNotificationManager.cancel(77345678);
							}

							//Displaying sync complete message only when file count is 0
							showSyncCompleteNotification(queuedFileCount,totalUploadCount,uPath);
							notifier = null;
						}
					}
				}
				else if((queuedFileCount !=0) && (isSpaceQuotaExceeded.equalsIgnoreCase("false"))){
					if(notifier == null)
					{
						notifier = new SyncNotificationHelper(getApplicationContext());
						notifier.showSyncProgress(queuedFileCount,uploadQueueCount,uPath);
					}
					else
					{
						notifier.updateSyncProgress(queuedFileCount,uploadQueueCount,uPath);
					}
				}

			}
		} else if (uploading && !queueEnabled) {
			if (!currentUpload.equals("")) {
				
				// Stop the thread from running
				if ((uploadThreads != null)
						&& uploadThreads.containsKey(currentPath)) {
					uploadThreads.get(currentPath).setStopped(false);
				}

				// Load the queue entry for the current path
				HashMap<String, String> config = AppUtils.loadMap(getApplicationContext(),
						currentUpload.get("path"), "0");

				// Update queue item
				AppUtils.updateFileInfo(getApplicationContext(), currentUpload.get("path"), "0",
						AppUtils.getCurrentTime().toString(),
						config.get("uploadpath"));
			}
			
			uploading = false;
			notifyStateChange(false);
			currentUpload = new HashMap<String, String>();
			startService(new Intent(getApplicationContext(), UploadService.class));
		}

	}

	/**
	 * Check if the user is on a WiFi network, will return false if they are
	 * connected but on Cellular.
	 */
	private boolean isOnWifi() {
		// The boxed type is compared with equals, so the comparison is by value; no active network
		// yields false.
		Integer type = getActiveNetworkType();
		if (type != null) {
			return type.equals(Integer
					.valueOf(ConnectivityManager.TYPE_WIFI));
		}
		return false;
	}

	/**
	 * Check the network state: if not on WiFi, check whether the data plan
	 * setting is enabled.
	 */
	private void checkNetworkState() {

		// Three outcomes: offline blocks with the no-internet message; connected on something
		// other than WiFi without the data setting blocks and, if files are queued, posts the WiFi
		// message; WiFi, or data when allowed, unblocks.
		if(AppUtils.isNetworkConnected(getApplicationContext())){

			if (!isOnWifi() && !isUploadingOverData()) {
				currentMessage = new String(wifiDisconnectedMessage);
				networkBlocked = true;
				networkNotifier = new SyncNotificationHelper(getApplicationContext());
				int queueCount = AppUtils.getCountForPath(getApplicationContext(), "0");
				if (queueCount > 0) {
					networkNotifier.showSyncFinished(wifiDisconnectedMessage);
				}
			} else {
				currentMessage = null;
				networkBlocked = false;
			}

		}else{
			currentMessage = noInternetMessage;
			networkBlocked = true;
		}
	}

	/**
	 * Only live threads are flagged; their map entries stay, so processUploads starts no new
	 * thread for those paths until the completion or failure handler removes them. uploading is
	 * cleared even when no thread exists, and an exception during the loop is logged without
	 * skipping that reset.
	 */
	private void cancelThreads() {
		try {
			if ((uploadThreads != null)
					&& (uploadThreads.size() > 0)) {
				UploadThread t;
				for (Iterator<UploadThread> i = uploadThreads.values()
						.iterator(); i.hasNext();) {
					t = i.next();
					if (t.isAlive()) {
						t.setStopped(true);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		uploading = false;
		notifyStateChange(false);
	}

	/**
	 * Follows checkNetworkState, but here a newly blocked network also stops running threads and
	 * an unblocked one queues a pass. Going offline only sets the message and, with files queued,
	 * shows it; networkBlocked and running threads are left as they are.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			int currentCount = AppUtils.getCountForPath(getApplicationContext(), "0");
			networkNotifier = new SyncNotificationHelper(
					getApplicationContext());

			if(AppUtils.isNetworkConnected(getApplicationContext())){

				if (!isOnWifi() && !isUploadingOverData()) {
					currentMessage = wifiDisconnectedMessage;
					networkBlocked = true;
					cancelThreads();
					if (currentCount > 0) {
						networkNotifier.showSyncFinished(wifiDisconnectedMessage);
					}
				}else if (!isOnWifi() && isUploadingOverData()) {
					currentMessage = null;
					networkBlocked = false;
					startService(new Intent(getApplicationContext(),
							UploadService.class));
				}else {
					currentMessage = null;
					networkBlocked = false;
					startService(new Intent(getApplicationContext(),
							UploadService.class));
				}

			}else{
				currentMessage = noInternetMessage;
                if (currentCount > 0) {
                    networkNotifier.showSyncComplete(noInternetMessage);
                }
			}
		}
	}

	/**
	 * Mirrors checkSdCard: regaining storage queues a pass, losing it stops running threads.
	 */
	private class MediaMountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String state = AppUtils.getStorageState();
			if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
					|| state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				sdCardMessage = null;
				sdCardUnavailable = false;
				startService(new Intent(getApplicationContext(),
						UploadService.class));
			} else {
				sdCardMessage = noSdCardMessage;
				sdCardUnavailable = true;
				cancelThreads();
			}
		}
	}

	public class OtherFilesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Keeps the total used by the next progress notification current when the count broadcast
	 * arrives.
	 */
	public class UploadCountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Update count
			uploadQueueCount = AppUtils.getSomeCount(getApplicationContext());
		}
	}

	/**
	 * The binder keeps only a weak reference, so a bound client holding it does not keep the
	 * service object alive; getService returns null once it is gone.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new WeakBinder<UploadService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        registerReceivers();
		// Replaces the map, so threads are tracked per service instance.
		uploadThreads = new HashMap<String, UploadThread>();

        syncEnabled = AppPrefs.getPrefs().getString("syncEnabled",
				syncEnabled);

		noSdCardMessage = getResources().getString(R.string.no_SD_card_found);
		wifiDisconnectedMessage = getResources().getString(
				R.string.wifi_disconnected_cellular_data);
		noInternetMessage = getResources().getString(
				R.string.internet_connection_not_available);
		lowBatteryMessage = getResources().getString(
				R.string.low_battery_charge_to_continue);
	}

	/**
	 * IntentService stops itself once its intent queue is empty, so this runs after the last pass;
	 * any exception, including one from super.onDestroy, is only logged.
	 */
	@Override
	public void onDestroy() {
		try
		{
			deleteTempFile();
			
			// Unregister the receivers
			unregisterReceivers();
			
			notificationShown=false;
			if (notifier != null) {
				notifier = null;
			}

			super.onDestroy();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The intent's contents are ignored; every startService call here just requests another pass.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		processUploads();
	}
	
	/**
	 * Empty body, so the calls to it change no state.
	 */
	void notifyStateChange(Boolean uploadState) {
	}

	/**
	 * Shares the service monitor with the wait in processUploads; a path without an uploadStates
	 * entry is left unlabelled.
	 */
	synchronized void setUploadStatus(String fileName, String status) {
		if(uploadStates.containsKey(fileName))
		{
			UploadEntry tCounter = uploadStates.get(fileName);
			tCounter.setLabel(status);
		}

	}
		
	/**
	 * Retries are counted in a preference keyed by the file path, starting at 1: a first failure
	 * stores 2 and reschedules the queue entry, a second stores 3, and a third sees 3 and removes
	 * the key and the queue entry. Zero-byte files skip this bookkeeping. The method then clears
	 * the upload state, finishes the batch notification when nothing is left, queues the next pass
	 * and wakes the waiting worker.
	 */
	@SuppressLint("NewApi")
	void handleUploadFailure(String uploadSetId, String currentPath, String message, HashMap<String, String> uploadConfig,boolean is0ByteFile) {

		synchronized (this) {
			if (uploadThreads != null && uploadThreads.containsKey(currentPath)) {
				uploadThreads.remove(currentPath);
			}

			String uPath = "";
			if (uploadConfig != null)
				uPath = uploadConfig.get("uploadpath");

			
			if(!is0ByteFile)
			{
			//Save retry index in preference.
				SharedPreferences pref = AppPrefs.getPrefs();
                SharedPreferences.Editor prefEditor = pref.edit();
                int retryNumber = pref.getInt(currentPath, 1);
                if(retryNumber < 3)
                {
                    retryNumber++;
                    prefEditor.putInt(currentPath, retryNumber);
                    AppUtils.updateFileInfo(getApplicationContext(), currentPath, "0",
                            AppUtils.getCurrentTime().toString(), uPath);
                }
                else
                {
                    //retry of 3 times has been reached. File will be set to failed with retry of 3
                    prefEditor.remove(currentPath);
                    AppUtils.removeEntry(getApplicationContext(), currentPath);
                }
                prefEditor.commit();
			}
			uploading = false;
			notifyStateChange(false);

			currentUpload = new HashMap<String, String>();
			setUploadStatus(currentPath, "failed");

			if (queuedFileCount > 0) {
				// Never goes below zero.
				queuedFileCount--;
			}

			removePending(currentPath);
			
			//Get the file count for 0 ie for files to be backed up through sync
			int count = AppUtils.countFilesOnServer(getApplicationContext(),"0");

			// The batch notification is finished only when nothing is left queued and no other
			// upload thread remains in the map.
			if(count==0)
			{
				if(uploadThreads==null)
					finishNotification(uPath);
				
				if((uploadThreads != null) && (uploadThreads.size() == 0))
					finishNotification(uPath);
			}

			startService(new Intent(getApplicationContext(),UploadService.class));

			// The method already holds this monitor, so this block re-enters it; notify wakes the
			// worker waiting in processUploads, whose loop now ends because the path's entry was
			// removed above.
			synchronized (this) {
				notify();
			}

		}
	}

	/**
	 * Posts a push event with the full remote path of the file, counts the file toward the next
	 * completion notification, and releases the worker; the queue refresh and next pass happen
	 * only when AppUtils.isEnabled() returns false.
	 */
	@SuppressLint("NewApi")
	void handleUploadComplete(String uploadSetId, String currentPath, String uploadPath, String fileName) {

		synchronized (this) {
			String server_info = uploadPath;
			BackgroundTask<String, Void, Void> pushNotifier = new PushNotifier(
					getApplicationContext());
			String eventMessage="";
			//If the upload path ends with a separator, append the file name directly
			if(server_info.endsWith("/"))
			{
				eventMessage=server_info+fileName;
			}
			else {
				// With uploadPath "/Photos" or "/Photos/" and fileName "a.jpg", both branches give
				// "/Photos/a.jpg".
				eventMessage=server_info+"/"+fileName;
			}
			pushNotifier.execute(eventMessage, "1001");

            //Counter to show the synced file count
            SharedPreferences prefs = AppPrefs.getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            int syncFileCount = prefs.getInt("sync_upload_filecount", 0);
            syncFileCount += 1;
			editor.putInt("sync_upload_filecount", syncFileCount);
			// apply updates the in-memory preferences at once, so the finishNotification call
			// below already counts this file before the write reaches disk.
			editor.apply();



			if (uploadThreads != null && uploadThreads.containsKey(currentPath)) {
				uploadThreads.remove(currentPath);
			}

			uploading = false;
			notifyStateChange(false);
			currentUpload = new HashMap<String, String>();


			if (!AppUtils.isEnabled()) {
				int queueCount = AppUtils.countFilesOnServer(getApplicationContext(),"0");
				// The count is re-read from the queue and then lowered by one below, e.g. 4 queued
				// gives 3.
				queuedFileCount = queueCount;
				if((queueCount==0))
				{
					// Same rule as on failure: finish only when the queue is empty and no thread
					// is left.
					if(uploadThreads==null)
						finishNotification(server_info);
					
					if((uploadThreads != null) && (uploadThreads.size() == 0))
						finishNotification(server_info);
				}
				setUploadStatus(currentPath, "not in queue");

				if (queuedFileCount > 0) {
					queuedFileCount--;
				}

				removePending(currentPath);

				startService(new Intent(getApplicationContext(),
						UploadService.class));
			}

			// Remove entry stored in preference for resumable
			if(prefs.contains("FILE_PATH"))
			{
				String filePath=prefs.getString("FILE_PATH", "");
				if(filePath.equalsIgnoreCase(currentPath))
				{
					AppUtils.saveResumableFileInfo(getApplicationContext(),"","","");
				}
			}

			// Re-enters the monitor already held and wakes the waiting worker; its loop ends
			// because the path's entry was removed above.
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Every branch puts the same path, progress and result extras, and uploadpath is always added;
	 * only a "SUCCESS" result with a non-empty upload path also updates the queue entry with
	 * status argument "1" and marks the sync record "finished" with the file name and length.
	 */
	synchronized void broadcastUploadResult(String filePath,int percentage,String result,String uploadPath,String fileName,String idriveHash,String contentLength,String fileDate)
	{
		Intent i;
		Context context = getApplicationContext();
		i=new Intent("com.dordero.android.idriveonline.upload.SyncUploadTabActivity");
		if(uploadPath!=null && !uploadPath.equals(""))
		{
			if(result.equalsIgnoreCase("SUCCESS") )
			{
				AppUtils.updateFileInfo(getApplicationContext(), filePath,"1", AppUtils.getCurrentTime().toString(), uploadPath);
				ContentValues cV=new ContentValues();
				cV.put("uploadstatus", "finished");
				cV.put("filename", fileName);
				cV.put("contentlength", contentLength);
				AppUtils.updateSyncRecord(getApplicationContext(), fileName, uploadPath, cV);
				i.putExtra("path", filePath);
				i.putExtra("progress",percentage);
				i.putExtra("uploadresult",result);
			}
			else
			{
				i.putExtra("path", filePath);
				i.putExtra("progress",percentage);
				i.putExtra("uploadresult",result);
			}
		}
		else
		{
			i.putExtra("path", filePath);
			i.putExtra("progress",percentage);
			i.putExtra("uploadresult",result);
		}
		i.putExtra("uploadpath",uploadPath);
		AppUtils.broadcastIntent(context, i);
	}

	/**
	 * Unknown paths are ignored, so progress reported after removePending has dropped the entry
	 * changes nothing.
	 */
	synchronized void updateProgress(String path, Integer progress) {
		UploadEntry tCounter = uploadStates.get(path);
		if (tCounter != null) {
			tCounter.setProgress(progress);
		}
	}
}
