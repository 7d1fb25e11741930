/*
 * Uploads queued sync files one at a time as a JobIntentService. onHandleWork pulls detail maps,
 * first from AppUtils.getConfigMap and then from AppUtils.getDetailsMap, and passes each to
 * startUploadFor. That method checks permission, network, battery and storage, starts a
 * SyncUploadJobIntentHandler thread for the file, then blocks the work thread in wait(). The
 * handler reports back through setUploadProgress, broadcastUploadResult, onUploadSuccess and
 * onUploadFailed; the last two drop the handler from uploadThreads and call notify, which wakes
 * the work thread to fetch the next file. Broadcast receivers registered in onCreate rewrite the
 * shared flags and uploadLimit and can pause running handlers, while finishUploadSession posts the
 * summary notification once no "0" records remain.
 */
package com.dordero.android.jobIntentService;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.upload3.SyncNotificationHelper;
import app.upload3.UploadEntry;
import permission.PermissionChecker;
import permission2.PermissionType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fields are plain instance state shared by the job's work thread, the handler callbacks and the
 * receiver callbacks. They persist across every onHandleWork call served by the same instance, so
 * a flag left set by one job is still set when the next job starts.
 */
public final class SyncFileUploadJobIntentService
        extends JobIntentService {
    /**
     * Only used to prefix the log line written in showFinishedNotification.
     */
    private String logTag = "SyncFileUploadJobIntentService ";
    /**
     * Keyed by local file path. An entry is created in startUploadFor the first time a path is
     * uploaded and reused on later passes. removeUploadEntry drops it after a failure, a cancel, a
     * stop, or a success taken while AppUtils.isEnabled() is false.
     */
    private ConcurrentHashMap<String, UploadEntry> uploadEntries = new ConcurrentHashMap();
    /**
     * Set just before a handler thread starts and cleared by the success, failure, cancel, stop
     * and pause paths. startUploadFor only begins a new file while this is false.
     */
    boolean isUploading = false;
    private boolean isEnabled = true;
    boolean isSyncRunning = false;
    /**
     * These four stay empty until onCreate loads them from string resources. The checks and
     * receivers copy them into networkMessage, batteryMessage and storageMessage.
     */
    private String noSdCardMessage = "";
    private String wifiDisconnectedMessage = "";
    private String noInternetMessage = "";
    private String lowBatteryMessage = "";
    private String networkMessage = "";
    /**
     * Written by checkInternetState and ConnectivityReceiver, and also by checkMediaPermission.
     * Because onHandleWork's loops stop when this is true, a denied permission ends them as well
     * as a lost network.
     */
    private boolean isNetworkUnavailable = false;
    private String batteryMessage = "";
    /**
     * Only BatteryReceiver writes this. startUploadFor reads the value left by the last battery
     * broadcast and does not re-measure the battery.
     */
    private boolean isBatteryLow = false;
    private String storageMessage = "";
    /**
     * Written by checkStorageState and StorageReceiver; true makes startUploadFor return before
     * any upload starts.
     */
    private boolean isStorageUnavailable = false;
    /**
     * Replaced with a new helper on every receiver callback and in checkInternetState's Wi-Fi
     * branch. startUploadFor creates one lazily and resets its notifications on every call.
     */
    private SyncNotificationHelper statusStore;
    private String syncEnabledPref = "";
    private IntentFilter connectivityFilter;
    private StorageReceiver storageReceiver;
    private ConnectivityReceiver connectivityReceiver;
    private BatteryReceiver batteryReceiver;
    private IntentFilter batteryFilter;
    private UploadCountReceiver uploadCountReceiver;
    private IntentFilter uploadCountFilter;
    /**
     * Holds "path" and "uploadpath" for the file being uploaded. Success, failure and cancel
     * remove both keys, but only when one of the values equals that callback's path.
     */
    HashMap<String, String> currentUpload = new HashMap();
    /**
     * startUploadFor sets this to null at the start of each pass and then fills it from the detail
     * map. A null value means there was no next file.
     */
    private String currentPath = "";
    /**
     * Total passed to every progress notification. It is refreshed from AppUtils.getSomeCount by
     * startUploadFor and UploadCountReceiver, and lowered by one per cancel, never below 0.
     */
    private int uploadLimit = 0;
    /**
     * Keeps the last positive count: after counts of 5 and then 0 it still holds 5. Only the
     * finished-notification log line reads it.
     */
    private int selectedFileCount = 0;
    /**
     * Count returned by AppUtils.countFilesOnServer(…, "0"). onUploadFailed decrements it, never
     * below 0.
     */
    private int pendingCount = 0;
    /**
     * One handler per local path. Handlers are added in startUploadFor and removed in the success
     * and failure callbacks, all inside synchronized(this). An empty map is how the callbacks tell
     * that nothing else is running before they finish the session.
     */
    private HashMap<String, SyncUploadJobIntentHandler> uploadThreads;
    private SyncFileUploadJobIntentService.OtherFilesReceiver otherFilesReceiver;
    /**
     * Progress notification helper for the current session. Null means progress has not been shown
     * yet, so the next update calls showSyncProgress rather than updateSyncProgress;
     * finishUploadSession sets it back to null.
     */
    private SyncNotificationHelper uploadStore = null;
    /**
     * Set together with isNetworkUnavailable by checkMediaPermission. When true after the loops,
     * onHandleWork deletes the upload rows and stops the current upload.
     */
    private boolean isPermissionDenied = false;
    private SharedPreferences prefs = null;
    private IntentFilter mediaFilter;
    /**
     * Holds the string "true" or "false" rather than a boolean. It is overwritten only when a job
     * carries the isfromTextEditor extra, so later jobs without it keep the earlier value.
     */
    private String fromTextEditor = "false";
    /**
     * Maps an upload path to the local path of a file requeued after failure. The containsValue
     * check lets each file be retried once until showFinishedNotification clears the map at
     * session end.
     */
    private HashMap<String, String> queuedFiles = new HashMap();

    /**
     * Deletes the whole directory returned by getCompSyncDirectory, contents included; onDestroy
     * calls it. Nothing happens when the directory does not exist.
     */
    private void clearTempFiles() {
        String zipPath = AppUtils.getCompSyncDirectory(getApplicationContext());
        File path = new File(zipPath);
        if (path.exists()) {
            AppUtils.deleteRecursively(path);
        }
    }

    /**
     * Every caller in this class passes 99003. JobIntentService rejects a different job id for the
     * same service class, so new callers must reuse it.
     */
    public static void enqueueUpload(Context context, Intent work, int jobCode) {
        enqueueWork(context, SyncFileUploadJobIntentService.class, jobCode, work);
    }

    private Integer getActiveNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Null means no active network; isOnWifi treats that as not on Wi-Fi.
        return activeNetwork != null ? Integer.valueOf(activeNetwork.getType()) : null;
    }

    /**
     * Starts the upload of the next file, or pauses the running upload when a pause was requested.
     *
     * @param details contains the path and the upload path of the next file
     */
    private void startUploadFor(HashMap<String, String> details) {

        // Returns before any flag or notification changes when the stored username is not valid.
        if (!AppUtils.hasValidUsername(getApplicationContext())) {
            return;
        }

        if (statusStore == null) {
            statusStore = new SyncNotificationHelper(getApplicationContext());
        }

        // Runs on every call, before the decision whether to start, pause or just refresh
        // progress.
        statusStore.resetSyncNotifications();

        // no upload is running and uploading is enabled, so start the next one
        if (!isUploading && isEnabled) {
            // Stays "" when details is null or lacks "uploadpath", so every later use gets a
            // non-null destination.
            String uploadPath = "";

            // clean the current path since we have details for the next upload
            currentPath = null;

            // With a null map, currentPath stays null and control falls to the else branch, which
            // only refreshes the progress notification.
            if (details != null) {
                currentPath = details.get("path");
                uploadPath = details.get("uploadpath");
                if (uploadPath == null)
                    uploadPath = "";
            }
            // get the upload limit
            int SOME_COUNT = AppUtils.getSomeCount(getApplicationContext());
            // Overwritten on every call, even with 0. selectedFileCount, by contrast, changes only
            // for positive counts.
            uploadLimit = SOME_COUNT;
            // remember the selected files count when there is one
            if (SOME_COUNT > 0) {
                selectedFileCount = SOME_COUNT;
            }
            // current path will null when there is no more pending sync tasks
            if (currentPath != null) {

                // check if access to this type of file is permitted
                checkMediaPermission(currentPath);
                // if permission not given for this type of file
                if (isPermissionDenied) {
                    // Leaves isNetworkUnavailable true, which ends the onHandleWork loop after
                    // this return.
                    return;
                }

                // here we are checking the internet status
                checkInternetState();
                // checkInternetState must run after checkMediaPermission because both write
                // isNetworkUnavailable. A granted permission clears the flag, and the internet
                // check then sets the real value that the loop tests.
                if (isNetworkUnavailable) {
                    return;
                }

                // here we are checking if battery is enough to continue
                if (isBatteryLow) {
                    // Returns with isNetworkUnavailable false, so onHandleWork keeps calling back
                    // with the next detail map.
                    return;
                }

                // here we are checking any external/sdcard is available
                checkStorageState();
                if (isStorageUnavailable) {
                    return;
                }

                // Recounted before each file so that the progress notification shows the current
                // backlog.
                pendingCount = AppUtils.countFilesOnServer(getApplicationContext(), "0");

                // now lets get the upload entry to handling the upload event
                UploadEntry uploadEntry = uploadEntries.get(currentPath);
                // Created at most once per path; a retried path reuses its existing entry and
                // stored progress.
                if (uploadEntry == null) {
                    uploadEntry = new UploadEntry(0, "new");
                    uploadEntries.put(currentPath, uploadEntry);
                }

                // save this for dealing with a pause request
                currentUpload.put("path", currentPath);
                currentUpload.put("uploadpath", uploadPath);


                // now going to start the upload
                isUploading = true;
                // A zero count shows no progress notification. The first nonzero count creates the
                // helper and calls showSyncProgress; later counts call updateSyncProgress.
                if (pendingCount != 0) {
                    if (uploadStore == null) {
                        uploadStore = new SyncNotificationHelper(getApplicationContext());
                        uploadStore.showSyncProgress(pendingCount, uploadLimit, uploadPath);

                    } else {
                        uploadStore.updateSyncProgress(pendingCount, uploadLimit, uploadPath);
                    }
                }

                // before going to start upload update status and broadcast with status 'started'
                setEntryStatus(currentPath, "started");
                // Marks the database row matching both the local path and the destination as
                // "started". hasStartedUpload later looks for that status when a cancel arrives.
                updateUploadStatus(getApplicationContext(), "started", currentPath, uploadPath);
                // lets start the upload
                if (uploadThreads == null) {
                    uploadThreads = new HashMap();
                }
                // this thread should not go ahead to check for next batch of files until finish the current upload
                synchronized (this) {
                    // At most one handler is started per path. If a handler for the path is still
                    // registered, no thread starts, but the wait below still runs.
                    if (!uploadThreads.containsKey(currentPath)) {
                        SyncUploadJobIntentHandler uploadHandler = new SyncUploadJobIntentHandler(currentPath, this, uploadStore);
                        HashMap uploadThread = uploadThreads;
                        if (uploadThread != null) {
                            uploadThread.put(currentPath, uploadHandler);
                        }
                        uploadHandler.start();
                    }
                    try {
                        // wait() releases the monitor and blocks the work thread until
                        // onUploadSuccess or onUploadFailed calls notify. Callbacks can enter
                        // synchronized(this) only because of that release. An interrupt is printed
                        // and the method returns, letting the loop continue.
                        this.wait();
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            } else {
                // No next file. The notification is refreshed with the previous pendingCount and
                // uploadPath "", since uploadPath was never filled.
                int noPending = AppUtils.countFilesOnServer(getApplicationContext(), "0");
                if (noPending > 0) {
                    if (pendingCount != 0) {
                        if (uploadStore == null) {
                            uploadStore = new SyncNotificationHelper(getApplicationContext());
                            uploadStore.showSyncProgress(pendingCount, uploadLimit, uploadPath);
                        } else {
                            uploadStore.updateSyncProgress(pendingCount, uploadLimit, uploadPath);
                        }
                    }
                }
            }
        } else if (isUploading && !isEnabled) {
            // a pause was requested, so pause the running upload
            if (!currentUpload.equals("")) {
                if (uploadThreads != null && uploadThreads.containsKey(currentPath)) {
                    SyncUploadJobIntentHandler uploader = uploadThreads.get(currentPath);
                    uploader.setUploadPaused(false);
                }

                // reset the record of the current upload in db so that it will be picked up again
                HashMap<String, String> currentMap = AppUtils.loadMap(getApplicationContext(),
                        currentUpload.get("path"),
                        "0");
                // Writes the row back with status "0" and the current time, using the destination
                // recorded for that row.
                AppUtils.updateFileInfo(getApplicationContext(),
                        currentUpload.get("path"), "0", AppUtils.getCurrentTime().toString(),
                        currentMap.get("uploadpath"));
            }
            isUploading = false;
            setUploading(false);
            // A fresh map drops both keys, so no later callback matches the paused file.
            this.currentUpload = new HashMap();
        }
    }

    /**
     * This is the private method used to check the Wi-Fi Connection is already
     * There or Not
     */
    private boolean isOnWifi() {

        Integer ant = getActiveNetworkType();
        // 1 is the value of ConnectivityManager.TYPE_WIFI; a null type, meaning no active network,
        // gives false.
        return ant != null ? ant.equals(1) : false;
    }

    private boolean hasStartedUpload(Context context, String uploadPath, String fileName) {
        boolean flag = false;

        // sqlEscapeString quotes each value, so paths containing quotes stay inside the selection.
        // COLLATE NOCASE applies only to the file-name comparison: "A.TXT" matches "a.txt", while
        // the destination must match exactly.
        String condition = " uploaddestpath" + "= " + DatabaseUtils.sqlEscapeString(uploadPath)
                + " AND " + "uploadfilename" + "= " + DatabaseUtils.sqlEscapeString(fileName)
                + " COLLATE NOCASE"
                + " AND " + "uploadstatus" + "= " + DatabaseUtils.sqlEscapeString("started");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.syncUploadInfoUri,
                    null, condition, null, null);
            // True when at least one row matches. A query that throws SQLException, or returns no
            // cursor, leaves the result false.
            if (cursor != null && cursor.getCount() > 0) {
                flag = true;
            }
        } catch (SQLException e) {

        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception ex) {
            }
        }
        return flag;
    }

    /**
     * This is the private method used to check the Internet whether Network Is Allowed or Not
     */
    private void checkInternetState() {
        // Gives three outcomes. With no connection it sets noInternetMessage and blocks. When
        // connected but not on Wi-Fi and UploadMethod lacks "data", it blocks and shows the Wi-Fi
        // message if any "0" records exist. Otherwise uploads are allowed.
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            if (!isOnWifi() && !isUploadViaDataOnly()) {
                // This copy of the resource string is what the method stores in networkMessage.
                networkMessage = new String(wifiDisconnectedMessage);
                isNetworkUnavailable = true;
                statusStore = new SyncNotificationHelper(getApplicationContext());
                // The finished notification appears only when at least one path record counts;
                // with 0 the method only sets the flags.
                int prevSyncedCount = AppUtils.getCountForPath(getApplicationContext(), "0");
                // tell the user that the sync stopped because Wi-Fi is not connected
                if (prevSyncedCount > 0)
                    statusStore.showSyncFinished(wifiDisconnectedMessage);
            } else {
                networkMessage = null;
                isNetworkUnavailable = false;
            }
        } else {
            // there is no internet connection at all
            this.networkMessage = noInternetMessage;
            isNetworkUnavailable = true;
        }
    }

    /**
     * This is the private method used to Pause The Upload in certain cases
     */

    private void pauseUpload2() {
        // Handlers are copied under the lock and paused outside it, so receiver callbacks do not
        // hold the monitor while calling into handler threads. Handler threads that have already
        // ended are skipped.
        try {
            List<SyncUploadJobIntentHandler> handlers = null;
            synchronized (this) {
                if (uploadThreads != null && uploadThreads.size() > 0) {
                    handlers = new ArrayList<>(uploadThreads.values());
                }
            }
            if (handlers != null) {
                for (SyncUploadJobIntentHandler uploadHandler : handlers) {
                    if (uploadHandler.isAlive()) {
                        uploadHandler.setUploadPaused(false);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(getApplicationContext(),
                    "Exception in SyncFileUploadJobIntentService -> pauseUpload() -> " + AppUtils.stackTraceToString(e));
        }
        // Cleared even when there were no handlers, or when pausing threw, so startUploadFor may
        // start the next file.
        isUploading = false;
        setUploading(false);
    }

    /**
     * This is the private method used to find the file type from its name
     * and whether access to this type of file is permitted.
     */
    private void checkMediaPermission(String filePath) {
        boolean isPermitted = false;
        // Takes the text after the last "/": "a/b/pic.jpg" gives "pic.jpg". A path with no "/" is
        // used whole, because lastIndexOf returns -1.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        String mimeType = AppUtils.getMimeType(fileName);
        // Chosen by substring of the MIME type: "image" checks PHOTOS, "video" VIDEOS and "audio"
        // MUSIC; any other type checks MANAGE_STORAGE.
        if (mimeType.contains("image")) {
            isPermitted = PermissionChecker.INSTANCE.checkCategoryArray(getApplicationContext(), PermissionType.PHOTOS);
        } else if (mimeType.contains("video")) {
            isPermitted = PermissionChecker.INSTANCE.checkCategoryArray(getApplicationContext(), PermissionType.VIDEOS);
        } else if (mimeType.contains("audio")) {
            isPermitted = PermissionChecker.INSTANCE.checkCategoryArray(getApplicationContext(), PermissionType.MUSIC);
        } else {
            isPermitted = PermissionChecker.INSTANCE.checkCategoryArray(getApplicationContext(), PermissionType.MANAGE_STORAGE);
        }

        // Both flags move together, so a granted permission also clears a network flag left set by
        // an earlier check.
        if (!isPermitted) {
            isPermissionDenied = true;
            isNetworkUnavailable = true;
        } else {
            isPermissionDenied = false;
            isNetworkUnavailable = false;
        }
    }

    private void registerReceivers() {
        // Registering receiver for Media Services
        mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount broadcasts carry a file: data URI, and an IntentFilter without a matching
        // data scheme does not receive them.
        mediaFilter.addDataScheme("file");
        mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.storageReceiver = new StorageReceiver();
        AppUtils.registerReceiverCompat(getApplicationContext(), this.storageReceiver, this.mediaFilter);

        // Registering receiver for Connectivity (internet) Services
        this.connectivityFilter = new IntentFilter();
        this.connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.connectivityReceiver = new ConnectivityReceiver();
        AppUtils.registerReceiverCompat(getApplicationContext(), this.connectivityReceiver, this.connectivityFilter);

        // Registering receiver for Battery services
        this.batteryFilter = new IntentFilter();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state at
        // registration and isBatteryLow is set before the first upload check.
        this.batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        this.batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.batteryReceiver = new BatteryReceiver();
        AppUtils.registerReceiverCompat(getApplicationContext(), this.batteryReceiver, this.batteryFilter);

        // Registering receiver for upload count updates
        this.uploadCountFilter = new IntentFilter();
        // UploadCountReceiver handles this action, refreshing uploadLimit whenever it is sent.
        this.uploadCountFilter.addAction("com.dordero.android.idrivesync.update.uploadcount");
        this.uploadCountFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.uploadCountReceiver = new UploadCountReceiver();
        AppUtils.registerReceiverCompat(getApplicationContext(), this.uploadCountReceiver, this.uploadCountFilter);

        // Registering receiver for upload requests of other files
        this.otherFilesReceiver = new OtherFilesReceiver();
        IntentFilter otherFilesFilter = new IntentFilter("com.dordero.android.idriveonline.uploadservice.otherfiles");
        AppUtils.registerReceiverCompat(getApplicationContext(), this.otherFilesReceiver, otherFilesFilter);
    }

    private void removeUploadEntry(String seType) {
        // A missing key is ignored, so callers may remove a path more than once.
        if (uploadEntries.containsKey(seType))
            uploadEntries.remove(seType);
    }

    /**
     * This is the private method used to check whether the storage is mounted,
     * read only or not.
     */
    private void checkStorageState() {
        String storage_state = AppUtils.getStorageState();
        // Mounted read-only still counts as available, because the files only need to be read for
        // upload. Any other state, such as removed or unmounted, blocks uploads.
        if (!storage_state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) &&
                !storage_state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            this.storageMessage = noSdCardMessage;
            isStorageUnavailable = true;
        } else {
            this.storageMessage = null;
            isStorageUnavailable = false;
        }
    }

    /**
     * This is the private method used to send a broadcast that sync backup is finished.
     */
    private void sendSyncFinishedBroadcast() {
        Intent finishIntent = new Intent("com.dordero.android.idriveonline.upload.syncfinishedreceiver");
        // AppUtils.broadcastIntent sends this, carrying no extras, after the finished notification
        // is posted.
        AppUtils.broadcastIntent(getApplicationContext(), finishIntent);
    }

    private boolean isBatteryBelowThreshold(int level, int scale) {
        // Integer percent, rounded down: level 15 of scale 100 gives 15, and a threshold of 20
        // then counts as low. The default threshold of 0 marks only 0%. A scale of 0 throws
        // ArithmeticException, which BatteryReceiver's catch absorbs.
        int percentage = (level * 100) / scale;
        String batterPrefsName = AppUtils.getPrefsName(getApplicationContext());
        SharedPreferences prefs = getSharedPreferences(batterPrefsName, Context.MODE_PRIVATE);
        int thresholdValue = prefs.getInt("battercheckpref", 0);
        return percentage <= thresholdValue;
    }

    private boolean isUploadViaDataOnly() {
        boolean uploadViaDataOnly = false;
        String prefsName = AppUtils.getPrefsName(this);
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Substring test on the stored method. The default "" never contains "data", so without
        // the preference only Wi-Fi uploads are allowed.
        String storedConfigData = prefs.getString("UploadMethod", "");
        if (storedConfigData.contains("data"))
            uploadViaDataOnly = true;
        return uploadViaDataOnly;
    }

    /**
     * Clears the progress notification, shows the summary, then drops uploadStore. The next
     * session therefore starts with showSyncProgress rather than an update.
     */
    private void finishUploadSession(String uploadPath) {
        if (uploadStore == null) {
            uploadStore = new SyncNotificationHelper(getApplicationContext());
        }
        if (uploadStore != null) {
            isSyncRunning = false;
            uploadStore.cancelSyncNotification();
            showFinishedNotification(pendingCount, selectedFileCount, uploadPath);
            uploadStore = null;
        }
    }


    /**
     * This is the private method used to show a notification to the user
     * When The Upload backup successfully completed
     */
    private void showFinishedNotification(int pendingFileCount, int selectedFileCount, String uploadPath) {

        try {
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            SharedPreferences prefs = AppPrefs.getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            // Count of successes that onUploadSuccess keeps in preferences; it selects among the
            // three messages.
            this.syncedFileCount = prefs.getInt("sync_upload_filecount", 0);
            String message;
            // For text-editor saves, a count of 0 returns before any notification, log line or
            // finish broadcast. For normal syncs, 0 shows NO_FILES_SYNCED; 3 shows "3" followed by
            // the files_synced text.
            if (this.fromTextEditor.equalsIgnoreCase("true")) {
                if (syncedFileCount == 0) {
                    return; // nothing was saved from the text editor, so no notification
                } else message = getResources().getString(R.string.file_saved);
            } else if (syncedFileCount == 0) {
                message = getResources().getString(R.string.NO_FILES_SYNCED);
            } else {
                message = syncedFileCount + getResources().getString(R.string.files_synced);
            }
            AppLogger.appendLog(getApplicationContext(), " >>>>>>>>>> " + this.logTag + " -> " +
                    "showNotificationWhenUploadFinished() :: total files count selected for Sync = " + selectedFileCount +
                    " :: total files count Synced to the server = " + syncedFileCount + " <<<<<<<<<< ");

            long when = System.currentTimeMillis();

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "435265");
            mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
            mBuilder.setContentTitle("IDrive Online");
            mBuilder.setContentText(message);
            mBuilder.setTicker(message);
            mBuilder.setWhen(when);
            mBuilder.setAutoCancel(true);
            // Same channel id as the createQuietNotificationChannel call below; the channel is
            // created before notify, as Android 8 and later require.
            mBuilder.setOnlyAlertOnce(true); // to prevent empty notification from altering(alert) the user

            Intent notificationIntent = new Intent(getApplicationContext(), SyncFileListActivity.class);
            // A destination of "/Docs/Work" sends drivename "Work" and drivepath "/Docs/Work".
            // Null or "" opens the root, "/", with an empty name.
            if (uploadPath != null && !uploadPath.equals("")) {
                notificationIntent.putExtra("drivename", uploadPath.substring(uploadPath.lastIndexOf("/") + 1));
                notificationIntent.putExtra("drivepath", uploadPath);
            } else {
                notificationIntent.putExtra("drivename", "");
                notificationIntent.putExtra("drivepath", "/");
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            try {
                // Adds the dashboard as the parent, so Back from the opened list leads to it. A
                // failure to resolve the parent is printed, and the list intent is still added.
                stackBuilder.addParentStack(DashboardActivityNew.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            stackBuilder.addNextIntent(notificationIntent);

            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
            // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with this one's.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(resultPendingIntent);

            AppUtils.createQuietNotificationChannel(mNotificationManager, "435265", "Sync Backup");
            if (null != mNotificationManager) {
                // The fixed id means each summary replaces the previous one rather than stacking.
                mNotificationManager.notify(77345678, mBuilder.build());
            }
            AppUtils.removeItem(getApplicationContext(), "1");
            sendSyncFinishedBroadcast();

            // clearing out the queued files map after finished the sync operation
            if (queuedFiles != null && queuedFiles.size() > 0) {
                // Emptying the map lets files that failed in this session be retried once again in
                // the next.
                queuedFiles.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each receiver registered in registerReceivers is unregistered here through the helper.
     */
    private void unregisterReceivers() {
        AppUtils.unregisterReceiverSafely(getApplicationContext(), this.connectivityReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), this.batteryReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), this.storageReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), this.uploadCountReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), this.otherFilesReceiver);
    }

    public class OtherFilesReceiver extends BroadcastReceiver {
        public OtherFilesReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Filled from the "sync_upload_filecount" preference each time showFinishedNotification runs.
     */
    private int syncedFileCount;

    public class UploadCountReceiver extends BroadcastReceiver {
        public UploadCountReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only refreshes the limit. The next progress notification update uses the new value.
            uploadLimit = AppUtils.getSomeCount(getApplicationContext());
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        private BatteryReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int prevSyncedCount = AppUtils.getCountForPath(getApplicationContext(), "0");
                statusStore = new SyncNotificationHelper(getApplicationContext());
                // EXTRA_PLUGGED is 0 when running on battery. Only then is the threshold checked;
                // any charger source clears the low flag.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Missing extras default to level 0 of scale 100, which counts as 0% and is low
                // for any threshold of 0 or more.
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (plugged == 0) {
                    if (isBatteryBelowThreshold(level, scale)) {
                        batteryMessage = lowBatteryMessage;
                        isBatteryLow = true;
                        // Pauses running handlers as soon as the level drops; startUploadFor then
                        // refuses new files while isBatteryLow stays true.
                        pauseUpload2();
                        if (prevSyncedCount > 0)
                            statusStore.showSyncComplete(lowBatteryMessage);
                    } else {
                        batteryMessage = null;
                        isBatteryLow = false;
                    }
                } else {
                    batteryMessage = null;
                    isBatteryLow = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        private ConnectivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replaces statusStore before branching, so notifications from this broadcast use a
            // fresh helper.
            int prevSyncedCount = AppUtils.getCountForPath(getApplicationContext(), "0");
            statusStore = new SyncNotificationHelper(getApplicationContext());
            if (AppUtils.isNetworkConnected(getApplicationContext())) {
                if (!isOnWifi()) {
                    if (!isUploadViaDataOnly()) {
                        networkMessage = wifiDisconnectedMessage;
                        isNetworkUnavailable = true;
                        // Same outcome as checkInternetState's blocking branch, but it also pauses
                        // any running handlers at once.
                        pauseUpload2();
                        if (prevSyncedCount > 0)
                            statusStore.showSyncFinished(wifiDisconnectedMessage);
                    } else {
                        networkMessage = null;
                        isNetworkUnavailable = false;
                        Intent syncIntent = new Intent(getApplicationContext(), SyncFileUploadJobIntentService.class);
                        // When mobile data is allowed, a new job restarts the queue. Work enqueued
                        // while a job runs is handled after it by the same service.
                        enqueueUpload(getApplicationContext(), syncIntent, 99003);

                    }
                } else {
                    networkMessage = null;
                    isNetworkUnavailable = false;
                    Intent syncIntent = new Intent(getApplicationContext(), SyncFileUploadJobIntentService.class);
                    enqueueUpload(getApplicationContext(), syncIntent, 99003);
                    // Enqueue the work to start the sync after the network connection is available
                }
            } else {
                // With no connection only the message changes; isNetworkUnavailable keeps its last
                // value, and running handlers are not paused here.
                networkMessage = noInternetMessage;
                if (prevSyncedCount > 0)
                    statusStore.showSyncComplete(noInternetMessage);
            }
        }
    }

    private class StorageReceiver extends BroadcastReceiver {
        private StorageReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String storage_state = AppUtils.getStorageState();
            // Same test as checkStorageState, but on losing storage it also pauses running
            // handlers.
            if (storage_state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) ||
                    storage_state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                storageMessage = null;
                isStorageUnavailable = false;
            } else {
                storageMessage = noSdCardMessage;
                isStorageUnavailable = true;
                pauseUpload2();
            }
        }
    }

    // does nothing
    void setUploading(Boolean isUploading) {
        return;
    }

    /**
     * Updates every row whose local path and destination both match; zero matches change nothing.
     * Any exception is printed and swallowed.
     */
    public void updateUploadStatus(Context context, String uploadStatus,
                                   String filePath, String uploadPath) {
        try {
            ContentValues uploadData = new ContentValues();
            uploadData.put("uploadstatus", uploadStatus);
            String condition = "uploadfilepath" + "= "
                    + DatabaseUtils.sqlEscapeString(filePath)
                    + " AND " + "uploaddestpath" + "= "
                    + DatabaseUtils.sqlEscapeString(uploadPath);
            context.getContentResolver().update(
                    MyIDriveOnlineProvider.syncUploadInfoUri, uploadData, condition,
                    null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A path without an entry is ignored. The label change is synchronized with the other service
     * callbacks.
     */
    synchronized void setEntryStatus(final String seType, final String seStatus) {
        if (uploadEntries.containsKey(seType)) {
            uploadEntries.get(seType).setLabel(seStatus);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent workIntent) {
        try {
            // The extra is copied only when present, so its value carries over to later jobs that
            // lack it.
            if (workIntent.getStringExtra("isfromTextEditor") != null) {
                fromTextEditor = workIntent.getStringExtra("isfromTextEditor");
            }
            // upload the queued files until the network or a missing permission stops the upload
            do {
                // do-while means startUploadFor runs at least once per job and re-runs its checks,
                // even when an earlier job left a flag true. A null map ends the loop.
                HashMap<String, String> detailsMap = AppUtils.getConfigMap(getApplicationContext());
                if (detailsMap == null) {
                    break;
                }
                startUploadFor(detailsMap); //here the backup process starts
            } while (!isNetworkUnavailable && !isPermissionDenied);

            do {
                // This second queue is drained only after the first returns null or a flag stops
                // it; a stopping flag usually ends this loop after one call too.
                HashMap<String, String> detailsMap = AppUtils.getDetailsMap(getApplicationContext());
                if (detailsMap == null) {
                    break;
                }
                startUploadFor(detailsMap);//here the backup process starts
            } while (!isNetworkUnavailable && !isPermissionDenied);

            if (isPermissionDenied) {
                // On a denied permission the queued upload rows are deleted, so the next job does
                // not retry the same file.
                AppUtils.deleteUploadRows(getApplicationContext());
                stopCurrentUpload();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers are registered once per service instance, and onDestroy undoes this.
        registerReceivers();
        // Created here, so stopCurrentUpload and the callbacks can use the map without a null
        // check.
        uploadThreads = new HashMap();
        prefs = AppPrefs.getPrefs();
        // The stored value is used only when present; otherwise the field keeps its initial "".
        syncEnabledPref = prefs.getString("syncEnabled", syncEnabledPref);

        noSdCardMessage = getResources().getString(R.string.no_SD_card_found);
        wifiDisconnectedMessage = getResources().getString(R.string.wifi_disconnected_cellular_data);
        noInternetMessage = getResources().getString(R.string.internet_connection_not_available);
        lowBatteryMessage = getResources().getString(R.string.low_battery_charge_to_continue);
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        try {
            // Runs the cleanup before super.onDestroy. An exception in any step is printed and
            // skips the steps after it.
            clearTempFiles();
            unregisterReceivers();
            isSyncRunning = false;
            if (uploadStore != null) {
                uploadStore = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Integer getUploadProgress(String progressType) {
        UploadEntry uploadEntry = uploadEntries.get(progressType);
        // An unknown path reports 0 rather than null.
        if (uploadEntry == null)
            return 0;
        return uploadEntry.getProgress();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @SuppressLint("NewApi")
    void onUploadFailed(final String fpText, final String seType, final String seStatus, HashMap<String, String> uploadMap, boolean isRetry) {
        // Runs under the monitor so the map, count and notify changes are seen together by the
        // work thread waiting in startUploadFor.
        synchronized (this) {
            try {
                if (uploadThreads != null && uploadThreads.containsKey(seType))
                    uploadThreads.remove(seType);
                String uploadPath = "";
                String name = "";
                // Without a map, the destination is "" and the name is "" for the rest of the
                // method.
                if (uploadMap != null) {
                    uploadPath = uploadMap.get("uploadpath");
                    name = uploadMap.get("filename");
                }
                // queue the failed file once more for a retry
                if (!isRetry && queuedFiles != null && !queuedFiles.containsValue(seType)) {
                    queuedFiles.put(uploadPath, seType);

                    updateUploadStatus(getApplicationContext(), "new", seType, uploadPath);
                    AppUtils.updateFileInfo(getApplicationContext(), seType, "new", AppUtils.getCurrentTime().toString(), uploadPath);
                    Intent syncIntent = new Intent(getApplicationContext(), SyncFileUploadJobIntentService.class);
                    enqueueUpload(getApplicationContext(), syncIntent, 99003);
                }
                isUploading = false;
                setUploading(false);
                if (currentUpload.containsValue(seType)) {
                    currentUpload.remove("path");
                    currentUpload.remove("uploadpath");
                }
                setEntryStatus(seType, "failed");
                if (pendingCount > 0)
                    pendingCount = pendingCount - 1;
                removeUploadEntry(seType);
                // Remaining "0" records decide the notification: 0 finishes the session only if no
                // handler is still registered; otherwise progress is shown with, for example, 4
                // remaining out of uploadLimit.
                int remainingCount = AppUtils.countRecords(getApplicationContext(), "0");
                if (remainingCount == 0) {
                    // nothing left to upload, so finish the session when no upload is running
                    if (uploadThreads == null) {
                        finishUploadSession(uploadPath);
                    }
                    if (uploadThreads != null && uploadThreads.size() == 0) {
                        finishUploadSession(uploadPath);
                    }
                } else {
                    if (uploadStore == null) {
                        uploadStore = new SyncNotificationHelper(getApplicationContext());
                        uploadStore.showSyncProgress(remainingCount, uploadLimit, uploadPath);

                    } else {
                        uploadStore.showSyncProgress(remainingCount, uploadLimit, uploadPath);
                    }
                }
                synchronized (this) {
                    // Wakes the work thread blocked in startUploadFor so onHandleWork can take the
                    // next file. Nested synchronized(this) works because Java monitors are
                    // reentrant.
                    this.notify();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    void onUploadSuccess(final String pText, final String fTestId, String uploadPath, String name) {
        synchronized (this) {

            SharedPreferences prefs = AppPrefs.getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            // Read-modify-write of the success counter that showFinishedNotification reports; the
            // apply write is asynchronous.
            int fileCount = prefs.getInt("sync_upload_filecount", 0);
            fileCount += 1;
            editor.putInt("sync_upload_filecount", fileCount);
            editor.apply();

            if (uploadThreads != null && uploadThreads.containsKey(fTestId))
                uploadThreads.remove(fTestId);
            isUploading = false;
            setUploading(false);
            if (currentUpload.containsValue(fTestId)) {
                currentUpload.remove("path");
                currentUpload.remove("uploadpath");
            }
            // "1" as the upload and its result broadcast leave the row: the completed list reads uploadstatus=1
            updateUploadStatus(getApplicationContext(), "1", fTestId, uploadPath);

            AppLogger.appendLog(getApplicationContext(), "onSuccess path = " + fTestId);
            // The session is finished here only while AppUtils.isEnabled() returns false, and then
            // only if no "0" records remain and no handler is registered.
            if (!AppUtils.isEnabled()) {
                int prevSyncedCount = AppUtils.countRecords(getApplicationContext(), "0");
                if (prevSyncedCount == 0) {
                    // nothing left to upload, so finish the session when no upload is running
                    if (uploadThreads == null) {
                        finishUploadSession(uploadPath);
                    }
                    if (uploadThreads != null && uploadThreads.size() == 0) {
                        finishUploadSession(uploadPath);
                    }
                }
                setEntryStatus(fTestId, "not in queue");
                removeUploadEntry(fTestId);
            }
            // Clears the saved resumable-upload info when it refers to this file, comparing paths
            // case-insensitively.
            if (prefs.contains("FILE_PATH")
                    && prefs.getString("FILE_PATH", "").equalsIgnoreCase(fTestId)) {
                AppLogger.appendLog(getApplicationContext(), "SyncUploadIntentService onSuccess");
                AppUtils.saveResumableFileInfo(getApplicationContext(), "", "", "");
            }
            synchronized (this) {
                // Same wake-up as in onUploadFailed: each finished upload releases the waiting
                // work thread exactly once.
                this.notify();
            }
        }
    }

    public void cancelUpload(final Context context, final String seType,
                             final String fileName, final String uploadPath) {
        // If the database row is still "started", the running-state fields are cleared before the
        // registered handler is paused.
        if (hasStartedUpload(context, uploadPath, fileName)) {
            if (currentUpload != null && currentUpload.containsValue(seType)) {
                currentUpload.remove("path");
                currentUpload.remove("uploadpath");

            }
            isUploading = false;
            setUploading(false);
            SyncUploadJobIntentHandler uploader = new SyncUploadJobIntentHandler(seType, this, uploadStore);
            uploader.setUploadPaused(true);
        }
        if (uploadThreads != null && uploadThreads.containsKey(seType)) {
            SyncUploadJobIntentHandler uploader = uploadThreads.get(seType);
            uploader.setUploadPaused(true);
        }
        setEntryStatus(seType, "not in queue");

        // a cancelled upload no longer counts towards the upload limit
        if (uploadLimit > 0)
            uploadLimit -= 1;
        removeUploadEntry(seType);
        pendingCount = AppUtils.countFilesOnServer(context, "0");
        if (uploadStore == null) {
            uploadStore = new SyncNotificationHelper(context);
        }
        try {
            if (pendingCount != 0)
                uploadStore.updateSyncProgress(pendingCount, uploadLimit, seType.substring(0, seType.lastIndexOf("/")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method for stopping the currently running upload task.
     * Steps for stopping: <br>
     * <li> The upload handler is retrieved from the uploadThreads map. </li>
     * <li> The upload handler is paused </li>
     * <li> Upload entry for the file is removed</li>
     */
    public void stopCurrentUpload() {
        // Works on currentPath as last set by startUploadFor. A null or unregistered path skips
        // the pause, but the flag and entry are still cleared.
        SyncUploadJobIntentHandler uploader = uploadThreads.get(currentPath);
        if (uploader != null) {
            uploader.setUploadPaused(true);
        }
        isUploading = false;
        setEntryStatus(currentPath, "not in queue");
        removeUploadEntry(currentPath);
    }

    synchronized void broadcastUploadResult(final String pText, int percentCompleted, String uploadStatus, String uploadPath, String fileName, String param6, String contentLength, String lmdate) {
        Intent customResultHandler = new Intent("com.dordero.android.idriveonline.upload.SyncUploadTabActivity");
        ContentValues uploadData;
        // Database records are updated only for a "SUCCESS" result, case-insensitive, with a
        // non-empty destination. Progress and failure results are only broadcast.
        if ((uploadPath != null) && !uploadPath.equals("") && (uploadStatus.equalsIgnoreCase("SUCCESS"))) {
            AppUtils.updateFileInfo(getApplicationContext(), pText, "1", AppUtils.getCurrentTime().toString(), uploadPath);
            uploadData = new ContentValues();
            uploadData.put("uploadstatus", "finished");
            uploadData.put("filename", fileName);
            uploadData.put("contentlength", contentLength);
            AppUtils.updateSyncRecord(getApplicationContext(), fileName, uploadPath, uploadData);
        }
        String filePath;
        // uploadPath must be non-null here. "/" with "a.txt" gives "/a.txt", and "/Docs" gives
        // "/Docs/a.txt", so no double slash is produced.
        if (uploadPath.endsWith("/"))
            filePath = uploadPath + fileName;  // if root, no need to add any extra '/'
        else
            filePath = uploadPath + "/" + fileName;
        customResultHandler.putExtra("path", filePath);
        customResultHandler.putExtra("progress", percentCompleted);
        customResultHandler.putExtra("uploadresult", uploadStatus);
        customResultHandler.putExtra("uploadpath", uploadPath);
        AppUtils.broadcastIntent(getApplicationContext(), customResultHandler);
    }

    synchronized void broadcastUploadError() {
        // AppUtils.broadcastIntent sends this with no extras; whichever component registers for
        // this action decides what to show.
        Intent customResultHandler = new Intent("com.dordero.android.idriveonline.activities.BackupallActivtiy_New.errorDialogSync");
        AppUtils.broadcastIntent(getApplicationContext(), customResultHandler);
    }

    synchronized void setUploadProgress(final String seType, final Integer progCompCount) {
        UploadEntry uploadEntry = uploadEntries.get(seType);
        // Progress for a path without an entry is dropped; getUploadProgress reads what is stored
        // here.
        if (uploadEntry != null) {
            uploadEntry.setProgress(progCompCount);
        }
    }
}
