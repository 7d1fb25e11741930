/*
 * Runs queued user-selected file uploads one after another on an IntentService worker thread,
 * reading each pending record from the app's data and handing it to a SelectiveUpload task. Before
 * each file it checks storage permission, network, battery and storage mount state, and any
 * failing check sets a flag that ends the drain loop. Broadcast receivers registered in onCreate
 * watch connectivity, battery and media changes on the main thread: they flip the same flags,
 * cancel the running task, or restart the service when pending records remain. The upload task
 * reports back through handleUploadFailure, handleUploadSkipped, sendProgressBroadcast and
 * updateProgress. When no pending records are left, a completion notification is posted and the
 * staging directory and finished records are cleared.
 */
package app.upload2;

import android.Manifest;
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
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import app.permission.PermissionUtils;
import app.upload3.BackupNotificationHelper;
import app.upload3.UploadEntry;
import app.upload3.WeakBinder;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import util.AppPrefs;
import util.AppUtils;

public final class SelectiveUploadService extends IntentService {

    /**
     * Per-file state keyed by file path, holding a progress value and a label. It is a concurrent
     * map because the worker thread, the upload callbacks and getProgress callers can reach it
     * from different threads.
     */
    private ConcurrentHashMap<String, UploadEntry> uploadStates = new ConcurrentHashMap<String, UploadEntry>();

    private SharedPreferences prefs = null;
    /**
     * Set true just before a task starts and false after it returns, fails, is skipped or is
     * cancelled.
     */
    boolean uploadRunning = false;
    boolean notified = false;

    String currentFilePath = "";

    private String wifiDisconnectedMessage = "";
    private String noInternetMessage = "";
    private String lowBatteryMessage = "";

    /**
     * networkDown, batteryLow, storageUnmounted and permissionDenied are written both by the
     * pre-upload checks and by the receivers. The drain loop in onHandleIntent reads them to
     * decide whether to take another record.
     */
    private boolean networkDown = false;
    private boolean batteryLow = false;
    private boolean storageUnmounted = false;
    private String unusedText = "";
    private int unusedCount = 0;
    private int queueCount = 0;

    private IntentFilter mediaFilter, connectivityFilter, batteryFilter;
    private MediaReceiver mediaReceiver;
    private ConnectivityReceiver connectivityReceiver;
    private BatteryReceiver batteryReceiver;

    private BackupNotificationHelper notifier = null;
    /**
     * A second helper used only for the Wi-Fi-lost, no-internet and low-battery notices, so those
     * do not share state with the progress notifier.
     */
    private BackupNotificationHelper lowBatteryNotifier = null;

    public boolean publicFlag = false;
    /**
     * Both read and write access must be granted, or checkStoragePermission treats the permission
     * as denied.
     */
    private String[] storagePermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private boolean permissionDenied = false;

    /**
     * The task for the file now uploading. cancelCurrentUpload flags it so a receiver can stop it
     * from the main thread.
     */
    private SelectiveUpload currentTask = null;
    private String logTag = "SelectiveUploadService";

    public SelectiveUploadService() {
        super("Upload Service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a binder built around this instance, which gives them access to public
        // members such as getProgress.
        return new WeakBinder<SelectiveUploadService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Receivers are registered before any intent is handled, so state changes that arrive
        // during the first upload are seen.
        registerReceivers();

        prefs = AppPrefs.getPreferences();

        SharedPreferences.Editor editor = prefs.edit();
        // Clears a leftover running marker from an earlier process, since a new service instance
        // starts with nothing uploading.
        editor.putBoolean("uploadtaskrunning", false);
        editor.apply();

        // Message strings are resolved once here so the receivers can post them later without
        // looking them up again.
        wifiDisconnectedMessage = getResources().getString(
                R.string.wifi_disconnected_cellular_data);
        noInternetMessage = getResources().getString(R.string.internet_connection_not_available);
        lowBatteryMessage = getResources()
                .getString(R.string.low_battery_charge_to_continue);


        notifier = new BackupNotificationHelper(getApplicationContext());
        lowBatteryNotifier = new BackupNotificationHelper(getApplicationContext());

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        HashMap<String, String> fileDetails = null;

        try {
            // Drains pending records one at a time on this worker thread. It stops when none
            // remain, when the quota flag is set, when uploads are disabled, or when a check has
            // set networkDown, permissionDenied, batteryLow or storageUnmounted.
            do {
                fileDetails = AppUtils.getNextUploadDetails(getApplicationContext());

                if (null == fileDetails)
                    break;

                if (!(prefs.getString("isquotafull", "false").equalsIgnoreCase("false")))
                    break;

                processUploadTask(fileDetails);

            } while (!networkDown && !permissionDenied && !batteryLow && !storageUnmounted
                    && AppUtils.isUploadEnabled(getApplicationContext()));

            // A denied permission ends the loop with the queue still full, so the pending records
            // are cleared from the provider table before the service is stopped.
            if (permissionDenied) {
                AppUtils.clearProviderTable(getApplicationContext());
                abortService();
            }
        } catch (Exception e) {
            Log.e("permission denied ex", "permission denied ex");
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with the failure and skip callbacks, so they cannot change uploadRunning or the
     * state map while a task is being set up.
     */
    private synchronized void processUploadTask(HashMap<String, String> fileDetails) {
        if (!AppUtils.isUploadEnabled(getApplicationContext())) {
            return;
        }

        if (null == fileDetails)
            return;

        // Returns early on an empty path. A record with no "filepath" key yields null here, and
        // the equals call then throws into the catch in onHandleIntent.
        String filePath = fileDetails.get("filepath");

        if (filePath.equals("")) {
            return;
        }

        // Stored before the permission check because checkStoragePermission reads it to choose
        // which folder the notification should open.
        currentFilePath = filePath;

        // Order matters: checkStoragePermission clears networkDown when access is granted, so
        // updateNetworkState must run after it to set the real network result.
        checkStoragePermission();

        if (permissionDenied)
            return;

        updateNetworkState();

        if (networkDown)
            return;

		checkBatteryState();

		if (batteryLow)
			return;

		refreshStorageState();

		if (storageUnmounted)
			return;

        // Creates an entry with progress 0 only when the path has none, so a file that is retried
        // keeps its existing entry.
        UploadEntry entry = uploadStates.get(filePath);

        if (entry == null) {
            entry = new UploadEntry(0, "new");
            uploadStates.put(filePath, entry);
        }

        setUploadState(filePath, "started");

        uploadRunning = true;

        if (null != notifier) {
            notifier.showSelectiveUploadProgress(fileDetails.get("uploadpath"));
        }

        // Each file gets a new task built around this service, so its callbacks land in the
        // methods below and cancelCurrentUpload can reach it.
        currentTask = new SelectiveUpload(fileDetails, this, notifier);

        currentTask.startUpload();

        uploadRunning = false;
    }

    @SuppressLint("NewApi")
    synchronized void handleUploadFailure(final String filepath, String lastModString, String label,
            HashMap<String, String> fileDetails, boolean cancelled) {
        // Handles a failed or cancelled upload. A failure increments a retry counter stored in
        // preferences under the record key, while a cancel leaves the counter as it is.
        int uploadFailCount = 0;

        String destinationDir = "";

        if (fileDetails != null) {
            destinationDir = fileDetails.get("uploadpath");
        }

        if (!cancelled) {
            SharedPreferences prefs = AppPrefs.getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            // The counter defaults to 1, so a first failure stores 2 and a second stores 3. On the
            // third failure the value read is 3, which fails the test, so the counter is removed,
            // the record is deleted and the global failure total goes up by one.
            uploadFailCount = prefs.getInt(lastModString, 1);

            // retry up to three times, then drop the record and count the failure
            if (uploadFailCount < 3) {
                editor.putInt(lastModString, ++uploadFailCount);
                // Puts the record back to status "0", the status this class counts as pending, so
                // a later pass picks it up again.
                updateUploadStatus(getApplicationContext(), lastModString, destinationDir, "0");
            } else {
                editor.remove(lastModString);
                deleteUploadRecord(lastModString, destinationDir);
                int processed = prefs.getInt("uploadfail_count", 0);
                editor.putInt("uploadfail_count", ++processed);
            }

            // commit writes synchronously, so the new count is on disk before the service restarts
            // below.
            editor.commit();
        }

        uploadRunning = false;

        String destFileName = "";

        if (cancelled || label.equalsIgnoreCase("fail")) {
            destFileName = fileDetails.get("filename");
        }

        setUploadState(lastModString, "failed");
        removeFromQueue(lastModString);

        // The notification is cancelled and the completion notice shown only when no record is
        // still pending.
        int record = AppUtils.countByUploadStatus(getApplicationContext(), "0");

        if (record == 0) {
            cancelUploadNotification(destinationDir);
        }

        // Sends a new start request, which the IntentService queues. It runs onHandleIntent again
        // to drain whatever is still pending, including the record that was just reset.
        Intent serviceIntent = new Intent(getApplicationContext(), SelectiveUploadService.class);

        startService(serviceIntent);
    }

    @SuppressLint("NewApi")
    synchronized void handleUploadSkipped(String filePath, String destDir) {

        try {
            setUploadState(filePath, "not in queue");
            removeFromQueue(filePath);
            uploadRunning = false;

            // When AppUtils.isEnabled() is true the pending count and notification cleanup are
            // skipped altogether.
            if (AppUtils.isEnabled()) {
                return;
            }

            queueCount = AppUtils.countByUploadStatus(getApplicationContext(), "0");

            if (queueCount == 0) {
                cancelUploadNotification(destDir);
            }
            if (queueCount > 0) {
                queueCount--;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Any state other than "mounted" or "mounted_ro", compared without case, counts as unmounted.
     * For example "removed" or "shared" sets the flag and ends the loop.
     */
    private void refreshStorageState() {
		String mountState = AppUtils.getStorageState();
		storageUnmounted = !(mountState.equalsIgnoreCase("mounted") || mountState
				.equalsIgnoreCase("mounted_ro"));
	}

    /**
     * Cancels the ongoing status notification with id 2001, then posts the completion notice under
     * that same id. The notified flag records that the notice was shown.
     */
    private void cancelUploadNotification(String filePath) {
        try {

            if (AppUtils.isEnabled()) {
                return;
            }

            if (null != notifier) {
                notifier.cancelStatusNotificationAlt();
            }

            NotificationManager notificationManager = (NotificationManager) getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(2001);
            showUploadCompleteNotification(filePath);
            notified = true;
        } catch (Exception e) {
        }
    }

    private void sendFinishedBroadcast() {
        // Lets other components know the selective upload batch has ended. It is sent from
        // showUploadCompleteNotification after cleanup.
        Intent finishedIntent = new Intent("com.dordero.android.idriveonline.upload.selectivefinishedreceiver");
        AppUtils.broadcastIntent(getApplicationContext(), finishedIntent);
    }

    /**
     * Builds the completion notice from the count of records with status "1". It then deletes the
     * staging directory and those status "1" records and broadcasts the finish, and that cleanup
     * runs even when the notice is not posted.
     */
    private void showUploadCompleteNotification(String filePath) {

        Context context = getApplicationContext();

        NotificationManager nm = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        int totalCount = AppUtils.countByUploadStatus(getApplicationContext(), "1");

        CharSequence tickerText = totalCount + " "
                + getResources().getString(R.string.FILES_UPLOADED);
        int icon = R.drawable.idrive_logo_ticker;

        long when = System.currentTimeMillis();

        CharSequence contentTitle = getResources().getString(R.string.app_name);
        CharSequence contentText = tickerText;
        Intent notificationIntent = null;

        // Channel id and notification id 2001 must stay the same as in
        // createQuietNotificationChannel and the cancel calls, or the completion notice will not
        // replace the progress notice.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "435263");

        builder.setSmallIcon(icon);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setTicker(tickerText);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);

        try {
            notificationIntent = new Intent(getApplicationContext(), FileListActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (null != filePath && !filePath.equalsIgnoreCase("")) {
                // The last path segment becomes the folder name: "/Photos/Trip" gives "Trip". A
                // path with no slash gives lastIndexOf -1, so the whole string is used.
                String folderName = filePath.substring(filePath.lastIndexOf("/") + 1);
                notificationIntent.putExtra("drivename", folderName);
                notificationIntent.putExtra("drivepath", filePath);
            } else {
                // With no path, the file list opens at the root "/".
                notificationIntent.putExtra("drivename", "");
                notificationIntent.putExtra("drivepath", "/");
            }
        } catch (Exception e) {
            e.printStackTrace();
            notificationIntent = new Intent(getApplicationContext(), DashboardActivityNew.class);
        }

        TaskStackBuilder taskStackBuilder = TaskStackBuilder
                .create(getApplicationContext());
        taskStackBuilder.addNextIntent(notificationIntent);
        // FLAG_IMMUTABLE is needed for PendingIntents on recent Android versions, and
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent.
        PendingIntent contentIntent = taskStackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        // The notice is posted only while uploads are enabled. The channel is created first
        // because newer Android drops notifications sent to a missing channel.
        if (AppUtils.isUploadEnabled(getApplicationContext())) {
            if (nm != null) {
                AppUtils.createQuietNotificationChannel(nm,
                        "435263", "Backup");
                nm.notify(2001, builder.build());
            }
        }

        deleteStagingFile();
        AppUtils.deleteByUploadStatus(getApplicationContext(), "1");
        sendFinishedBroadcast();
    }

    private void deleteStagingFile() {
        // The staging directory used for selective uploads is removed with everything in it once
        // the batch has finished.
        String directoryPath = AppUtils.getCompSelectiveDirectory(getApplicationContext());
        File encDir = new File(directoryPath);

        if (encDir.exists()) {
            AppUtils.deleteRecursively(encDir);
        }
    }

    private void checkBatteryState() {
        try {
            // Registering a null receiver for the sticky battery broadcast returns the latest
            // battery intent without actually registering anything.
            Intent batteryStatus = registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            int plugStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // The scale defaults to 100 so a missing extra still gives a valid divisor for the
            // percentage.
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            if (plugStatus != 0 || !isBatteryAboveThreshold(level, scale)) {
                batteryLow = false;
            } else
                batteryLow = true;
        } catch (Exception e) {

        }
    }

    /**
     * Handles connectivity changes on the main thread. A usable network clears networkDown and
     * restarts the service if records are pending, and an unusable one stops the current upload.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A network counts as usable when it is Wi-Fi, or any other type when the user's
                // upload method allows mobile data.
                if (AppUtils.isNetworkConnected(getApplicationContext())) {
                    int pendingCount = AppUtils.countByUploadStatus(getApplicationContext(), "0");

                    if (isWifiConnected()) {
                        networkDown = false;

                        if (pendingCount > 0) {
                            Intent serviceIntent = new Intent(getApplicationContext(),
                                    SelectiveUploadService.class);
                            startService(serviceIntent);
                        }

                    } else if (usesMobileData()) {
                        networkDown = false;

                        if (pendingCount > 0) {
                            Intent serviceIntent = new Intent(getApplicationContext(),
                                    SelectiveUploadService.class);
                            startService(serviceIntent);
                        }
                    } else {
                        // Connected, but not on Wi-Fi, and mobile data is not allowed: the running
                        // task is cancelled and, if files are waiting, the Wi-Fi-lost notice is
                        // shown.
                        networkDown = true;
                        cancelCurrentUpload();

                        int count = AppUtils.countByUploadStatus(getApplicationContext(), "0");

                        if (count > 0 && (null != lowBatteryNotifier)) {
                            lowBatteryNotifier.showBackupWifiNotification(wifiDisconnectedMessage);
                        }
                    }
                } else {
                    // With no connection at all, only the notice is posted here. networkDown is
                    // left as it is until updateNetworkState runs before the next file.
                    int count = AppUtils.countByUploadStatus(getApplicationContext(), "0");

                    if (count > 0 && (null != lowBatteryNotifier)) {
                        lowBatteryNotifier.showBackupResultNotification(noInternetMessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Responds to mount, unmount and removal broadcasts. Losing storage cancels the running task,
     * and a mount restarts the service without checking whether anything is pending.
     */
    private class MediaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String mountState = AppUtils.getStorageState();

            if (!(mountState.equalsIgnoreCase("mounted") || mountState.equalsIgnoreCase("mounted_ro"))) {
                storageUnmounted = true;
                cancelCurrentUpload();
            } else {
                storageUnmounted = false;
                Intent serviceIntent = new Intent(getApplicationContext(), SelectiveUploadService.class);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Reacts to each battery change broadcast, setting batteryLow from the plug state and the
     * isBatteryAboveThreshold result. It either cancels the current upload and posts the
     * low-battery notice, or restarts the service when records are pending.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int plugStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // The pending count is read again after the cancel, because cancelling can change
                // the records through the failure callback.
                int count = AppUtils.countByUploadStatus(getApplicationContext(), "0");

                if (plugStatus == 0) {
                    if (isBatteryAboveThreshold(level, scale)) {
                        batteryLow = true;
                        cancelCurrentUpload();
                        count = AppUtils.countByUploadStatus(getApplicationContext(), "0");

                        if (count > 0 && (null != lowBatteryNotifier)) {
                            lowBatteryNotifier.showBackupResultNotification(lowBatteryMessage);
                        }
                    } else {
                        batteryLow = false;
                        if (count > 0) {
                            Intent serviceIntent = new Intent(getApplicationContext(),
                                    SelectiveUploadService.class);
                            startService(serviceIntent);
                        }
                        if (null != lowBatteryNotifier) {
                            lowBatteryNotifier.cancelUploadNotification();
                        }
                    }
                } else if (plugStatus != 0) {
                    batteryLow = false;
                    if (count > 0) {
                        Intent serviceIntent = new Intent(getApplicationContext(),
                                SelectiveUploadService.class);
                        startService(serviceIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerReceivers() {
        try {
            mediaFilter = new IntentFilter();
            mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file URI, and a filter without a data scheme would never
            // match them.
            mediaFilter.addDataScheme("file");
            mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mediaReceiver = new MediaReceiver();

            if (null != mediaFilter) {
                AppUtils.registerReceiverCompat(getApplicationContext(), mediaReceiver, mediaFilter);
            }
            connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);

            connectivityReceiver = new ConnectivityReceiver();

            if (null != connectivityFilter) {
                AppUtils.registerReceiverCompat(
                        getApplicationContext(), connectivityReceiver, connectivityFilter);
            }

            batteryFilter = new IntentFilter();
            // Battery changed is a sticky broadcast, so this receiver runs right after
            // registration with the current battery state.
            batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);

            batteryReceiver = new BatteryReceiver();

            if (null != batteryFilter) {
                AppUtils.registerReceiverCompat(
                        getApplicationContext(), batteryReceiver, batteryFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterReceivers() {

        // Each receiver is passed to AppUtils.unregisterReceiverSafely, on the same application
        // context used to register it.
        AppUtils.unregisterReceiverSafely(getApplicationContext(), connectivityReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), batteryReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), mediaReceiver);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        try {
            // Receivers are removed first so no broadcast can restart the service or touch fields
            // after it is destroyed.
            unregisterReceivers();
            notified = false;
            if (null != notifier) {
                notifier = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, or null when there is
     * none.
     */
    private Integer getActiveNetworkType() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();

        if (info != null)
            return info.getType();

        else

            return null;
    }

    private boolean isWifiConnected() {
        Integer connectionType = getActiveNetworkType();

        if (null != connectionType) {
            return connectionType.equals(ConnectivityManager.TYPE_WIFI);
        } else
            return false;
    }

    /**
     * Reads the upload method preference. Any value containing "data" allows uploads over mobile
     * networks, and a missing value gives "" and means Wi-Fi only.
     */
    private boolean usesMobileData() {
        SharedPreferences prefs = getSharedPreferences(AppUtils.getPrefsName(this),
                MODE_PRIVATE);
        String uploadPreferences = prefs.getString("UploadMethod", "");

        if (uploadPreferences.contains("data")) {
            return true;
        }

        return false;
    }

    /**
     * Sets networkDown unless the device is connected and the connection is Wi-Fi or mobile data
     * is allowed.
     */
    private void updateNetworkState() {
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            if (isWifiConnected() || usesMobileData())
                networkDown = false;
            else
                networkDown = true;
        } else {
            networkDown = true;
        }
    }

    /**
     * Integer percentage, for example level 45 on scale 200 gives 22. It returns true when that is
     * below the "battercheckpref" setting, which defaults to 0, so with no setting the result is
     * always false.
     */
    private boolean isBatteryAboveThreshold(int level, int batterScale) {
        // A scale of 0 throws ArithmeticException, which the catch blocks of both callers absorb.
        int batteryPercent = level * 100 / batterScale;

        SharedPreferences prefs = getSharedPreferences(
                AppUtils.getPrefsName(getApplicationContext()), MODE_PRIVATE);
        int battCheckPref = prefs.getInt("battercheckpref", 0);

        return batteryPercent < battCheckPref;
    }

    private void cancelCurrentUpload() {
        try {

            if (null != currentTask) {
                // Only sets a flag on the task, so the upload stops when the task itself checks
                // that flag.
                currentTask.setCancelled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        uploadRunning = false;
    }

    private void checkStoragePermission() {
        if (!PermissionUtils.hasPermissions(this, storagePermissions)) {
            // networkDown is also set so the drain loop ends even if no later check runs.
            permissionDenied = true;
            networkDown = true;
            try {
                String filePath = currentFilePath;

                if (null == filePath || filePath.equalsIgnoreCase("")) {
                    filePath = AppUtils.getStringValue(getApplicationContext(), currentFilePath);
                } else
                    filePath = currentFilePath;

                // Closes the progress notice and shows the completion notice pointing at the
                // current folder, since the batch cannot go on.
                cancelUploadNotification(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                cancelUploadNotification("");
            }
        } else {
            permissionDenied = false;
            networkDown = false;
        }
    }

    /**
     * Built while the service is constructed on the main thread, so messages are handled there and
     * the Toast can be shown.
     */
    public Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Reads the "result" string from the message bundle and shows it as a toast. Messages
            // without it are ignored.
            String resultStatus = msg.getData().getString("result");

            if (null != resultStatus) {
                try {
                    Toast.makeText(getApplicationContext(), resultStatus, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Called by the upload task with progress. A "SUCCESS" result marks the record finished and
     * stores its content length before the broadcast goes out.
     */
    void sendProgressBroadcast(String path, int progress, String result, String fileDir,
            String fileName, String contentLength) {
        Intent progressIntent = new Intent(
                "com.dordero.android.idriveonline.upload.selectiveprogressreceiver");

        if (result.equalsIgnoreCase("SUCCESS")) {
            ContentValues uploadStatusMap = new ContentValues();
            uploadStatusMap.put("uploadstatus", "finished");
            uploadStatusMap.put("filename", fileName);
            uploadStatusMap.put("contentlength", contentLength);
            AppUtils.updateFileRecord(getApplicationContext(), fileName, fileDir, uploadStatusMap);
        }

        String filePath = "";

        // Joins directory and name with exactly one slash: "/Docs" and "/Docs/" both give
        // "/Docs/a.txt" for "a.txt".
        if (fileDir.endsWith("/"))
            filePath = fileDir + fileName;
        else
            filePath = fileDir + "/" + fileName;

        progressIntent.putExtra("path", filePath);
        progressIntent.putExtra("progress", progress);
        progressIntent.putExtra("uploadresult", result);

        AppUtils.broadcastIntent(getApplicationContext(), progressIntent);
    }

    /**
     * Only updates entries that already exist. Progress for a key that was never started or was
     * already removed is dropped.
     */
    void updateProgress(String fileKey, Integer remaining) {
        UploadEntry entry = uploadStates.get(fileKey);

        if (entry != null) {
            entry.setProgress(remaining);
        }
    }

    /**
     * Changes the label in place. A key with no entry is ignored, so states are never recreated
     * after removeFromQueue.
     */
    synchronized void setUploadState(String fileKey, String label) {
        if (uploadStates != null && uploadStates.containsKey(fileKey)) {
            UploadEntry entry = uploadStates.get(fileKey);

            if (entry != null) {
                entry.setLabel(label);
            }
        }
    }

    /**
     * Returns null for a null path or for a file that is not being tracked, for example after it
     * has failed or been skipped.
     */
    public Integer getProgress(String filePath) {
        if (filePath == null)
            return null;

        UploadEntry entry = uploadStates.get(filePath);

        if (entry == null)
            return null;

        return entry.getProgress();
    }

    /**
     * Removing the entry means later getProgress calls for this path return null.
     */
    private void removeFromQueue(String filePath) {
        if (null == filePath)
            return;

        if (uploadStates.containsKey(filePath)) {
            uploadStates.remove(filePath);
        }
    }

    private void updateUploadStatus(Context context, String fileName, String dirPath,
            String status) {

        // Both values are quoted with sqlEscapeString, so paths containing quotes still form a
        // valid where clause without selection arguments.
        String whereClause = "uploadfilepath = "
                + DatabaseUtils.sqlEscapeString(fileName) +
                " AND uploaddestpath = "
                + DatabaseUtils.sqlEscapeString(dirPath);

        try {
            ContentValues values = new ContentValues();
            values.put("uploadstatus", status);

            context.getContentResolver().update(MyIDriveOnlineProvider.uploadListContentUri, values,
                    whereClause, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the matching upload row for that path and destination, which ends retries for the
     * file.
     */
    private void deleteUploadRecord(String fileName, String dirPath) {

        String whereClause = "uploadfilepath = "
                + DatabaseUtils.sqlEscapeString(fileName) +
                " AND uploaddestpath = "
                + DatabaseUtils.sqlEscapeString(dirPath);

        try {
            getContentResolver().delete(MyIDriveOnlineProvider.uploadListContentUri,
                    whereClause, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Always fails with a NullPointerException.
    public void abortService() {
        throw null;
    }

}
