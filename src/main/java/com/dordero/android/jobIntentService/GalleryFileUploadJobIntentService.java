/*
 * Drains a queue of pending uploads kept in a content provider and shows progress and completion
 * notifications for it. onHandleWork keeps fetching the next upload's details and passes them to
 * initiateUpload, which checks the media permission, network, battery and storage, then starts a
 * GalleryUploadJobIntentHandler. That handler reports back through updateProgress,
 * sendProgressBroadcast, onUploadSuccess and onUploadFailure. These update the in-memory
 * uploadTasks map, the provider rows and the retry counts in preferences. Three receivers
 * registered in onCreate set the paused, lowBattery and storageUnavailable flags and pause the
 * running handler; when conditions recover they re-enqueue the service under job id 99002.
 * Completion notifications all use id 2001 on channel "435263", so each new one replaces the last.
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
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import permission.PermissionChecker;
import permission2.PermissionType;
import app.upload3.BackupNotificationHelper;
import app.upload3.UploadEntry;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;

public final class GalleryFileUploadJobIntentService extends JobIntentService {
    /**
     * In-flight uploads keyed by local file path. initiateUpload adds an entry with progress 0 and
     * label "new", setUploadState relabels it, and the success and failure callbacks remove it;
     * getUploadProgress reads it.
     */
    private ConcurrentHashMap<String, UploadEntry> uploadTasks = new ConcurrentHashMap<String, UploadEntry>();

    private SharedPreferences preferences = null;

    boolean uploading = false;
    /**
     * Set to true once a finished notification has been shown, and reset to false in onDestroy.
     */
    boolean notified = false;
    /**
     * Holds the path given to the latest initiateUpload call; it is recorded before any of the
     * permission or state checks run.
     */
    String currentFilePath = "";

    private String wifiDisconnectedMessage = "";
    private String noInternetMessage = "";
    private String lowBatteryMessage = "";
    /**
     * Written by checkPermission, updatePauseState and ConnectivityReceiver. The loop in
     * onHandleWork stops as soon as this is true after an upload attempt.
     */
    private boolean paused = false;
    /**
     * Only BatteryReceiver changes this flag; while it is true, initiateUpload returns before
     * starting anything.
     */
    private boolean lowBattery = false;
    private boolean storageUnavailable = false;
    private String lastText = "";
    private int uploadCount = 0;
    /**
     * Recomputed from the provider's count of status "0" rows in onUploadSuccess and
     * cancelUploadingFile2.
     */
    private int remainingCount = 0;

    /**
     * Used for upload progress and status notifications; onDestroy drops it, and
     * cancelUploadingFile2 recreates it if needed.
     */
    private BackupNotificationHelper notifier = null;
    /**
     * Used only for the receivers' condition messages (Wi-Fi lost, no internet, low battery) and
     * for cancelling those messages.
     */
    private BackupNotificationHelper secondaryNotifier = null;
    public boolean active = false;

    /**
     * When this is still true after the loop in onHandleWork ends, the whole provider table is
     * cleared.
     */
    private boolean permissionDenied = false;

    private StorageReceiver storageReceiver;
    private ConnectivityReceiver connectivityReceiver;
    private BatteryReceiver batteryReceiver;
    private IntentFilter storageFilter;
    private IntentFilter connectivityFilter;
    private IntentFilter batteryFilter;

    /**
     * The handler for the current or most recent upload; cancelCurrentUpload asks it to pause
     * rather than discarding it.
     */
    private GalleryUploadJobIntentHandler currentUpload = null;

    /**
     * Kept as the string "true" or "false" from the intent extra. A value of "true" makes the
     * finish step show the file-saved notification instead of the upload count.
     */
    private String fromTextEditor = "false";

    private String logTag = ("GalleryFileUploadJobIntentService ");


    /**
     * Returns false when there is no active network, because getActiveNetworkType returns null in
     * that case.
     */
    private boolean isOnWifi()
    {
        Integer networkType = getActiveNetworkType();
        if(networkType != null)
        {
            return networkType.equals(ConnectivityManager.TYPE_WIFI);
        }
        else
        {
            return false;
        }
    }

    /**
     * Uploads pause when there is no connection, or when the connection is not Wi-Fi and the
     * upload method does not allow mobile data. For example, on mobile data with UploadMethod
     * "wifi" the service pauses; with a value containing "data" it runs.
     */
    private void updatePauseState()
    {
        if(!AppUtils.isNetworkConnected(getApplicationContext()) || (!isOnWifi() && !isDataUploadMethod()))
        {
            paused = true;
        }
        else
        {
            paused = false;
        }
    }

    /**
     * Turns level/scale into a whole percentage with integer division and compares it with the
     * "battercheckpref" setting. Example: level 45, scale 200 gives 22, so a threshold of 30
     * returns true. The default threshold is 0, so without the setting nothing is ever below it.
     */
    private boolean isBatteryBelowThreshold(int level , int scale)
    {
        int batteryScale = scale;
        int threshold = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), 0).getInt("battercheckpref", 0);
        int battery = level * 100 / batteryScale;

        return battery < threshold;
    }

    /**
     * This is a substring test, so any UploadMethod value containing "data" counts. A missing
     * preference reads as "" and returns false.
     */
    private boolean isDataUploadMethod()
    {
        String strVal;
        String strAppDatabase = AppUtils.getPrefsName(GalleryFileUploadJobIntentService.this);
        SharedPreferences shpPreferences = getSharedPreferences(strAppDatabase, 0);
        if ((strVal = shpPreferences.getString("UploadMethod", "")).contains("data"))
        {
            return true;
        }
        return false;
    }

    /**
     * Pauses the handler instead of stopping the thread. The uploading flag is cleared even when
     * there is no handler or the pause call throws.
     */
    private void cancelCurrentUpload()
    {
        try {
            if (this.currentUpload != null) {
                this.currentUpload.setUploadPaused(true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        this.uploading = false;
    }

    /**
     * Takes the file name after the last "/" and picks the permission category from its mime type,
     * checked in this order: image, video, audio, then storage management for everything else.
     * Both flags move together, so a granted permission also clears a pause set earlier;
     * initiateUpload then recomputes paused through updatePauseState.
     */
    private void checkPermission(String filePath) {
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

        String mimeType = AppUtils.getMimeType(fileName);

        if (mimeType.contains("image")) {
            if(!PermissionChecker.INSTANCE.checkCategoryArray(getApplicationContext(), PermissionType.PHOTOS))
            {
                this.permissionDenied = true;
                this.paused = true;
            }
            else
            {
                this.permissionDenied = false;
                this.paused = false;
            }
        } else if (mimeType.contains("video")) {
            if(!PermissionChecker.INSTANCE.checkCategoryArray(getApplicationContext(), PermissionType.VIDEOS))
            {
                this.permissionDenied = true;
                this.paused = true;
            }
            else
            {
                this.permissionDenied = false;
                this.paused = false;
            }
        } else if (mimeType.contains("audio")) {
            if(!PermissionChecker.INSTANCE.checkCategoryArray(getApplicationContext(), PermissionType.MUSIC))
            {
                this.permissionDenied = true;
                this.paused = true;
            }
            else
                {
                this.permissionDenied = false;
                this.paused = false;
            }
        } else {
            if (!PermissionChecker.INSTANCE.checkCategoryArray(getApplicationContext(), PermissionType.MANAGE_STORAGE)) {
                this.permissionDenied = true;
                this.paused = true;
            }
            else {
                this.permissionDenied = false;
                this.paused = false;
            }
        }
    }

    /**
     * Any exception while building or registering a receiver skips the registrations after it; the
     * exception is only printed.
     */
    private void registerReceivers()
    {
        try {
            storageFilter = new IntentFilter();
            storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media mount and unmount broadcasts carry a file: data URI, and a filter without this
            // scheme would not match them.
            storageFilter.addDataScheme("file");
            storageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            storageReceiver = new StorageReceiver();
            if (storageFilter != null) {
                AppUtils.registerReceiverCompat(getApplicationContext(), storageReceiver, storageFilter);
            }

            connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);
            connectivityReceiver = new ConnectivityReceiver();
            if (connectivityFilter != null) {
                AppUtils.registerReceiverCompat(getApplicationContext(), connectivityReceiver, connectivityFilter);
            }

            batteryFilter = new IntentFilter();
            batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);
            batteryReceiver = new BatteryReceiver();
            if (batteryFilter != null) {
                AppUtils.registerReceiverCompat(getApplicationContext(), batteryReceiver, batteryFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches rows on both the source path and the destination path. sqlEscapeString quotes each
     * value and doubles any embedded quote, so a path like O'x becomes 'O''x' in the clause.
     */
    private void deleteUploadRecord(String path, String destpath)
    {
        String where = "uploadfilepath" + " = " + DatabaseUtils.sqlEscapeString(path) + " AND " +
                "uploaddestpath" + " = " + DatabaseUtils.sqlEscapeString(destpath);

        try
        {
            getContentResolver().delete(MyIDriveOnlineProvider.selectiveUploadInfoUri, where, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null paths are skipped because ConcurrentHashMap does not accept null keys, even in
     * containsKey.
     */
    private void removeUploadTask(String filePath) {
        if (filePath != null) {
            if (this.uploadTasks.containsKey(filePath)) {
                this.uploadTasks.remove(filePath);
            }
        }
    }

    /**
     * "mounted" and "mounted_ro" are the platform's storage-state strings; read-only media still
     * counts as available.
     */
    private void updateStorageState() {
        String storageState = AppUtils.getStorageState();
        this.storageUnavailable = !storageState.equalsIgnoreCase("mounted") && !storageState.equalsIgnoreCase("mounted_ro");
    }

    /**
     * The broadcast has no extras; the action string alone signals that a batch has finished.
     */
    private void sendSelectiveFinishedBroadcast() {
        Intent intent = new Intent("com.dordero.android.idriveonline.upload.selectivefinishedreceiver");
        AppUtils.broadcastIntent(getApplicationContext(), intent);
    }

    /**
     * When connected but not on Wi-Fi and mobile data is not allowed, this pauses and cancels the
     * current upload, and warns if any files are pending. On any allowed connection it unpauses
     * and starts the service if files are pending. When disconnected it only shows a message; the
     * pause itself is picked up later by updatePauseState.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(AppUtils.isNetworkConnected(getApplicationContext())) {
                    // A status of "0" marks a pending row; the count taken here decides whether to
                    // restart the service, while the Wi-Fi warning below counts again.
                    int filesLeft = AppUtils.countByUploadStatus(getApplicationContext(), "0");
                    if (!isOnWifi()) {
                        if (!isDataUploadMethod()) {
                            paused = true;
                            cancelCurrentUpload();
                            if (AppUtils.countByUploadStatus(getApplicationContext(), "0") > 0) {
                                if (secondaryNotifier != null) {
                                    secondaryNotifier.showBackupWifiNotification(wifiDisconnectedMessage);
                                }
                            }
                        } else {
                            paused = false;
                            if (filesLeft > 0) {
                                // The service is only enqueued when it is not already running,
                                // since a running instance's loop picks up the remaining rows
                                // itself. JobIntentService requires the same job id for every
                                // enqueue of one service class, hence 99002 everywhere.
                                if (!AppUtils.isServiceRunning(getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {
                                    Intent intentUpload = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                                    JobIntentService.enqueueWork(getApplicationContext(), GalleryFileUploadJobIntentService.class, 99002, intentUpload);
                                }
                            }
                        }
                    } else {
                        paused = false;
                        if (filesLeft > 0) {
                            if (!AppUtils.isServiceRunning(getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {
                                Intent intentUpload = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                                JobIntentService.enqueueWork(getApplicationContext(), GalleryFileUploadJobIntentService.class, 99002, intentUpload);
                            }
                        }
                    }
                }
                else
                {
                    if (AppUtils.countByUploadStatus(getApplicationContext(), "0") > 0) {
                        if (secondaryNotifier != null) {
                            secondaryNotifier.showBackupResultNotification(noInternetMessage);
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A plugged value of 0 means the device is on battery, and only then does the threshold apply.
     * Below the threshold, the current upload is paused and a low-battery message is shown. Above
     * it, or while charging, lowBattery is cleared and the service restarts if files are pending.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // The default scale of 100 makes a missing scale extra treat the level as a
                // percentage directly.
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int filesLeft = AppUtils.countByUploadStatus(getApplicationContext(), "0");
                if (plugged == 0) {
                    if (isBatteryBelowThreshold(level, scale)) {
                        lowBattery = true;
                        cancelCurrentUpload();
                        if (AppUtils.countByUploadStatus(getApplicationContext(), "0") > 0) {
                            if (secondaryNotifier != null) {
                                secondaryNotifier.showBackupResultNotification(lowBatteryMessage);
                            }
                        }

                    } else {
                        lowBattery = false;
                        if (filesLeft > 0) {
                            if (!AppUtils.isServiceRunning(getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {
                                Intent intentUpload = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                                JobIntentService.enqueueWork(getApplicationContext(), GalleryFileUploadJobIntentService.class, 99002, intentUpload);
                            }
                        }
                        if (secondaryNotifier != null) {
                            secondaryNotifier.cancelUploadNotification();
                        }
                    }
                } else {
                    lowBattery = false;
                    if (filesLeft > 0) {
                        if (!AppUtils.isServiceRunning(getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {
                            Intent intentUpload = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                            JobIntentService.enqueueWork(getApplicationContext(), GalleryFileUploadJobIntentService.class, 99002, intentUpload);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts on the current storage state rather than the intent's action. When storage is available
     * it restarts the service without checking for pending rows; the loop ends at once if there
     * are none.
     */
    private class StorageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String storageState = AppUtils.getStorageState();
            if (!storageState.equalsIgnoreCase("mounted") && !storageState.equalsIgnoreCase("mounted_ro")) {
                storageUnavailable = true;
                cancelCurrentUpload();
            } else {
                storageUnavailable = false;

                if (!AppUtils.isServiceRunning(getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {
                    Intent intentUpload = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                    JobIntentService.enqueueWork(getApplicationContext(), GalleryFileUploadJobIntentService.class, 99002, intentUpload);
                }
            }
        }
    }

    /**
     * Lets callers choose the job id. The receivers in this class always use 99002, and
     * JobIntentService rejects a different id for the same class.
     */
    public static void enqueueUpload(Context context, Intent work, int serviceId) {
        JobIntentService.enqueueWork(context, GalleryFileUploadJobIntentService.class, serviceId, work);
    }

    // Fetches information about the type of the current network.
    private Integer getActiveNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // A null return means there is no active network, and isOnWifi treats that as not on
        // Wi-Fi.
        if (activeNetwork != null) {
            return activeNetwork.getType();
        } else {
            return null;
        }
    }

    /**
     * Checks run in this order: empty path, permission, network pause, battery, storage. Each
     * failure returns before the upload entry or state is touched. The method is synchronized on
     * the service instance, as are the success and failure callbacks and setUploadState, so only
     * one of them runs at a time.
     */
    private synchronized void initiateUpload(HashMap<String, String> nextFilePathDetails) {
        try {
            // Without a valid username the call does nothing and logs nothing.
            if (AppUtils.hasValidUsername(getApplicationContext())) {
                    if (nextFilePathDetails != null) {
                        AppLogger.appendLog(getApplicationContext(), "GalleryFileUploadJobIntentService -> initiate() called");
                        String filePath = nextFilePathDetails.get("filepath");
                        if (filePath.equals("")) {
                            return;
                        }

                        currentFilePath = filePath;

                        // The permission check comes first, because its permissionDenied result is
                        // what makes onHandleWork stop and clear the provider table.
                        checkPermission(filePath);

                        if (this.permissionDenied)
                            return;

                        // This overwrites the paused value that checkPermission just set, leaving
                        // the network as the deciding factor once permission is granted.
                        updatePauseState();

                        if (this.paused) {
                            return;
                        }

                        if (this.lowBattery) {
                            return;
                        }

                        updateStorageState();

                        if (this.storageUnavailable) {
                            return;
                        }

                        // A path that already has an entry, such as one being retried, reuses it
                        // and keeps its stored progress.
                        UploadEntry uploadTask = this.uploadTasks.get(filePath);

                        if (uploadTask == null) {
                            uploadTask = new UploadEntry(0, "new");
                            this.uploadTasks.put(filePath, uploadTask);
                        }

                        this.setUploadState(filePath, "started");

                        this.uploading = true;

                        if (this.notifier != null)
                            this.notifier.showSelectiveUploadProgress(nextFilePathDetails.get("uploadpath"));

                        // The handler receives this service so that it can call back into the
                        // progress, success and failure methods.
                        this.currentUpload = new GalleryUploadJobIntentHandler(nextFilePathDetails, this, this.notifier);
                        // uploading is true only while startUploadProcess runs. The success and failure
                        // callbacks also clear it.
                        this.currentUpload.startUploadProcess();
                        this.uploading = false;
                    } else {
                        AppLogger.appendLog(getApplicationContext(), "GalleryFileUploadJobIntentService -> initiate() nextFilePathDetails is null");
                    }
                }
        } catch (Exception e) {
            AppLogger.appendLog(getApplicationContext(), "Exception in GalleryFileUploadJobIntentService -> initiate(). Exception is :: " + AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Retries use a per-path counter in preferences that starts at 1. The first failure stores 2
     * and resets the row to status "0" for another pass, and the second failure stores 3. The
     * third failure removes the counter, deletes the row and increments "uploadfail_count".
     * Cancelled uploads leave the counter and the row unchanged.
     */
    @SuppressLint("NewApi")
    synchronized void onUploadFailure(String fileName, String filePath, String errorMessage, HashMap<String, String> requestParams, boolean canceled) {


        AppLogger.appendLog(getApplicationContext(), "GalleryFileUploadJobIntentService -> onFailure() :: Exception :: " + fileName + ", path :: " + filePath + ", ErrorMessage -> " + errorMessage + ", isCancel :: " + canceled);

        String selectedDrivePath = "";
        if (requestParams != null)
            selectedDrivePath = requestParams.get("uploadpath");

        if (!canceled) {
            SharedPreferences preferences = AppPrefs.getPrefs();
            SharedPreferences.Editor editor = preferences.edit();
            int failCount = preferences.getInt(filePath, 1);
            if (failCount < 3) {
                editor.putInt(filePath, (failCount + 1)); //increase the retry count
                updateUploadStatus(getApplicationContext(), filePath, selectedDrivePath, "0");
            } else {
                editor.remove(filePath);
                deleteUploadRecord(filePath, selectedDrivePath);
                int fail_count = preferences.getInt("uploadfail_count", 0);
                editor.putInt("uploadfail_count", ++fail_count); //increment failed files count
            }
            editor.apply();
        }

        this.uploading = false;

        if (canceled || errorMessage.equalsIgnoreCase("fail")) {
            // This branch reads requestParams directly, so for cancellations and "fail" results
            // the request map is expected to be present.
            fileName = requestParams.get("filename");
        }

        // The state is set before the entry is removed, because setUploadState ignores paths that
        // are no longer in the map.
        this.setUploadState(filePath, "failed");
        this.removeUploadTask(filePath);

        // The finished notification appears only once no pending rows remain, so a failure partway
        // through a batch stays silent.
        if (AppUtils.countByUploadStatus(getApplicationContext(), "0") == 0) {
            showUploadFinishedNotification(selectedDrivePath);
        }

    }

    /**
     * Marks the entry "not in queue" and drops it. Only when AppUtils.isEnabled is false does it
     * recount pending rows and show the finished notification at zero. Any exception here is
     * swallowed.
     */
    @SuppressLint("NewApi")
    synchronized void onUploadSuccess(String filePath, String selectedDrivePath) {
        try {
            AppLogger.appendLog(getApplicationContext(), "GalleryFileUploadJobIntentService -> onSuccess() :: path :: " + filePath + ", selectedDrivePath -> " + selectedDrivePath);
            this.setUploadState(filePath, "not in queue");
            this.removeUploadTask(filePath);
            this.uploading = false;
            if (!AppUtils.isEnabled()) {
                remainingCount = AppUtils.countByUploadStatus(getApplicationContext(), "0");
                if (remainingCount == 0) {
                    showUploadFinishedNotification(selectedDrivePath);
                }
                if (remainingCount > 0) {
                    --remainingCount;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Sends an error-dialog broadcast with no extras; the action string alone carries the meaning.
     */
    void sendErrorDialogBroadcast() {
        Intent intent = new Intent("com.dordero.android.idriveonline.activities.BackupallActivtiy_New.errorDialogRoot");
        AppUtils.broadcastIntent(getApplicationContext(), intent);
    }

    /**
     * Clears the status notification and any earlier id 2001 notification before posting the new
     * one. fromTextEditor chooses between the file-saved message and the uploaded-count message.
     * Nothing happens while AppUtils.isEnabled is true.
     */
    private void showUploadFinishedNotification(String selectedDrivePath) {
        try {
            if (!AppUtils.isEnabled()) {
                if (notifier != null)
                    notifier.cancelStatusNotificationAlt();

                NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(2001);

                if (this.fromTextEditor.equalsIgnoreCase("true")) {
                    showFileSavedNotification(getApplicationContext(), selectedDrivePath);
                } else {
                    showNotificationWhenUploadFinished2(getApplicationContext(), selectedDrivePath);
                }
                notified = true;
            }
        } catch (Exception ex) { }
    }

    /**
     * On a "SUCCESS" result (compared case-insensitively), the provider row is updated to
     * "finished" with its name and size before broadcasting. The broadcast path joins the folder
     * and name with exactly one "/", for example "/Docs" plus "a.txt" gives "/Docs/a.txt", and "/"
     * plus "a.txt" gives "/a.txt".
     */
    void sendProgressBroadcast(String fileName, int progress, String result, String path, String nameToShow, String fileSize) {
        Intent broadcastIntent = new Intent("com.dordero.android.idriveonline.upload.selectiveprogressreceiver");
        if (result.equalsIgnoreCase("SUCCESS")) {
            ContentValues finishRowVal = new ContentValues();
            finishRowVal.put("uploadstatus", "finished");
            finishRowVal.put("filename", nameToShow);
            finishRowVal.put("contentlength", fileSize);
            AppUtils.updateFileRecord(this.getApplicationContext(), nameToShow, path, finishRowVal);
        }

        if (path.endsWith("/")) {
            path += nameToShow;
        } else {
            path += "/" + nameToShow;
        }
        broadcastIntent.putExtra("path", path);
        broadcastIntent.putExtra("progress", progress);
        broadcastIntent.putExtra("uploadresult", result);
        AppUtils.broadcastIntent(getApplicationContext(), broadcastIntent);
    }

    /**
     * The destination folder is the part of name before its last "/". For example, "/Docs/a.txt"
     * gives "/Docs", and "/a.txt" gives "", which becomes "/". While pending rows remain, progress
     * is shown again, creating the notifier if onDestroy has cleared it. When no pending rows and
     * no rows with an empty status remain, the summary notification replaces the progress
     * notification.
     */
    public void cancelUploadingFile2(Context context, String name) {
        try {

            AppLogger.appendLog(getApplicationContext(), "GalleryFileUploadJobIntentService -> cancelUploadingFile() :: Upload cancelled by the user for path :: " + name);

            if (notifier != null) {
                notifier.cancelStatusNotificationAlt();
            }

            remainingCount = AppUtils.countByUploadStatus(context, "0");

            if (remainingCount > 0) {
                if (notifier == null)
                    notifier = new BackupNotificationHelper(context);
                String destPath = name.substring(0, name.lastIndexOf("/"));

                if (destPath.equals(""))
                    destPath = "/";

                notifier.showSelectiveUploadProgress(destPath);
            } else if (AppUtils.countByUploadStatus(context, "") == 0) {
                String dest = name.substring(0, name.lastIndexOf("/"));
                if (dest.equals("")) {
                    dest = "/";
                }

                if (notifier != null) {
                    notifier.cancelStatusNotificationAlt();
                }
                NotificationManager nMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

                nMgr.cancel(2001);
                showNotificationWhenUploadFinished2(context, dest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when rows with status "1" exist. Without them, there is no notification and no
     * cleanup of the temp folder or rows. After posting, it clears the temp directory, deletes the
     * status "1" rows and sends the finished broadcast.
     */
    private void showFileSavedNotification(Context context, String selectedDrivePath) {
        if (context == null)
            return;

        if (AppUtils.countByUploadStatus(context, "1") != 0) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String notifyMessage = getResources().getString(R.string.file_saved);

            long timeStamp = System.currentTimeMillis();

            NotificationCompat.Builder ncb = new NotificationCompat.Builder(context, "435263");
            ncb.setSmallIcon(R.drawable.idrive_logo_ticker);
            ncb.setContentTitle(getResources().getString(R.string.app_name));
            ncb.setContentText(notifyMessage);
            ncb.setTicker(notifyMessage);
            ncb.setWhen(timeStamp);
            ncb.setOnlyAlertOnce(true);
            ncb.setAutoCancel(true);

            Intent myIntent;
            try {
                myIntent = new Intent(context, FileListActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // drivename is the last path segment, for example "Notes" for "/Docs/Notes". An
                // empty or null path opens the root, "/".
                if (selectedDrivePath != null && !selectedDrivePath.equalsIgnoreCase("")) {
                    myIntent.putExtra("drivename", selectedDrivePath.substring(selectedDrivePath.lastIndexOf("/") + 1));
                    myIntent.putExtra("drivepath", selectedDrivePath);
                } else {
                    myIntent.putExtra("drivename", "");
                    myIntent.putExtra("drivepath", "/");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If building the file-list intent throws, tapping the notification opens the
                // dashboard instead.
                myIntent = new Intent(context, DashboardActivityNew.class);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(myIntent);
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
            // FLAG_UPDATE_CURRENT with request code 0 makes an older notification open the newest
            // destination path.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ncb.setContentIntent(resultPendingIntent);

            // The channel is created before notify, because on Android 8 and later a notification
            // on a missing channel is not shown.
            AppUtils.createQuietNotificationChannel(mNotificationManager, "435263", "Backup");

            // The username check guards only the notification; the cleanup below runs either way.
            if (AppUtils.hasValidUsername(context)) {
                mNotificationManager.notify(2001, ncb.build());
            }

            clearTempDirectory();

            AppUtils.deleteByUploadStatus(context, "1");

            sendSelectiveFinishedBroadcast();
        }
    }

    /**
     * Unlike the file-saved variant, this one always posts. It reads "No files uploaded" when no
     * status "1" rows exist, otherwise the count plus the string, for example "4 " followed by
     * FILES_UPLOADED.
     */
    private void showNotificationWhenUploadFinished2(Context context, String selectedDrivePath) {
        if (notifier != null)
            notifier.cancelStatusNotificationAlt();

        if (context == null)
            return;


        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int count = AppUtils.countByUploadStatus(context, "1");

        String notifyMessage;

        if (count == 0) {
            notifyMessage = context.getResources().getString(R.string.NO_FILES_UPLOADED);
        } else {
            notifyMessage = count + " " + getResources().getString(R.string.FILES_UPLOADED);
        }

        AppLogger.appendLog(context, " >>>>>>>>>> " + logTag + " -> showNotificationWhenUploadFinished() :: total files count Uploaded to the server = " + count + " <<<<<<<<<< ");

        long timeStamp = System.currentTimeMillis();

        NotificationCompat.Builder ncb = new NotificationCompat.Builder(context, "435263");
        ncb.setSmallIcon(R.drawable.idrive_logo_ticker);
        ncb.setContentTitle(getResources().getString(R.string.app_name));
        ncb.setContentText(notifyMessage);
        ncb.setTicker(notifyMessage);
        ncb.setWhen(timeStamp);
        ncb.setOnlyAlertOnce(true);
        ncb.setAutoCancel(true);

        Intent myIntent;
        try {
            myIntent = new Intent(context, FileListActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (selectedDrivePath != null && !selectedDrivePath.equalsIgnoreCase("")) {
                myIntent.putExtra("drivename", selectedDrivePath.substring(selectedDrivePath.lastIndexOf("/") + 1));
                myIntent.putExtra("drivepath", selectedDrivePath);
            } else {
                myIntent.putExtra("drivename", "");
                myIntent.putExtra("drivepath", "/");
            }
        } catch (Exception e) {
            e.printStackTrace();
            myIntent = new Intent(context, DashboardActivityNew.class);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(myIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ncb.setContentIntent(resultPendingIntent);

        AppUtils.createQuietNotificationChannel(mNotificationManager, "435263", "Backup");

        if (AppUtils.hasValidUsername(context))
            mNotificationManager.notify(2001, ncb.build());

        // The temp directory and status "1" rows are removed only after the count has been read,
        // so the next batch's count starts from zero.
        clearTempDirectory();

        AppUtils.deleteByUploadStatus(context, "1");

        String val = AppPrefs.getPrefs().getString("dedup", "no");

        if (!val.isEmpty() && val.equalsIgnoreCase("yes"));


        sendSelectiveFinishedBroadcast();
    }

    /**
     * Deletes the whole directory from getCompSelectiveDirectory, not just individual files.
     */
    private void clearTempDirectory() {
        String tempPath = AppUtils.getCompSelectiveDirectory(getApplicationContext());
        File tmpDirectory = new File(tempPath);
        if (tmpDirectory.exists()) {
            AppUtils.deleteRecursively(tmpDirectory);
        }
    }

    /**
     * Progress for a path with no entry is dropped, for example after the entry was removed on
     * success or failure.
     */
    void updateProgress(String filePath, Integer progress) {
        UploadEntry uploadTask = this.uploadTasks.get(filePath);
        if (uploadTask != null) {
            uploadTask.setProgress(progress);
        }
    }

    /**
     * Uses the same two-column escaped match as deleteUploadRecord. onUploadFailure passes "0"
     * here to return a row to the pending queue.
     */
    private void updateUploadStatus(Context context, String filepath, String uploaddestpath, String uploadstatus) {
        String where = "uploadfilepath" + " = " + DatabaseUtils.sqlEscapeString(filepath) + " AND " +
                "uploaddestpath" + " = " + DatabaseUtils.sqlEscapeString(uploaddestpath);

        try {
            ContentValues finishRowVal = new ContentValues();
            finishRowVal.put("uploadstatus", uploadstatus);

            context.getContentResolver().update(MyIDriveOnlineProvider.selectiveUploadInfoUri, finishRowVal, where, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Always throws; the caller's exception handler takes over.
    public void stopUploadService() {
        throw null;
    }

    /**
     * Called from onDestroy; it goes through the helper so that each of the three receivers is
     * unregistered the same way.
     */
    private void unregisterReceivers() {
        AppUtils.unregisterReceiverSafely(getApplicationContext(), connectivityReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), batteryReceiver);
        AppUtils.unregisterReceiverSafely(getApplicationContext(), storageReceiver);
    }

    /**
     * This is a no-op for paths not in the map, so a state is recorded only between initiateUpload
     * creating an entry and a callback removing it.
     */
    synchronized void setUploadState(String filePath, String uploadTaskState) {
        if (this.uploadTasks != null) {
            if (this.uploadTasks.containsKey(filePath)) {
                UploadEntry uploadTask = this.uploadTasks.get(filePath);
                if (uploadTask != null) {
                    uploadTask.setLabel(uploadTaskState);
                }
            }
        }
    }

    /**
     * Shows the "result" string from the message's data bundle as a short Toast; messages without
     * that key are ignored.
     */
    public Handler resultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            String strDuplication = message.getData().getString("result");

            if (strDuplication != null)
            {
                try
                {
                    Toast.makeText(getApplicationContext(), strDuplication, Toast.LENGTH_SHORT).show();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Loops until there is no next upload, or until an attempt leaves the service paused or
     * without permission. A denied permission clears the whole provider table and then calls
     * stopUploadService, whose throw lands in the catch below and is logged under the permission
     * tag.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        try
        {
            AppLogger.appendLog(getApplicationContext(), "GalleryFileUploadJobIntentService -> onHandleWork() called");

            // The value is kept in a field, so an intent without this extra reuses the previous
            // value on the same instance.
            if (intent.getStringExtra("isfromTextEditor") != null)
                fromTextEditor = intent.getStringExtra("isfromTextEditor");


            while (true) {
                HashMap<String, String> nextFilePathDetails = AppUtils.getNextUploadDetails(getApplicationContext());

                if (nextFilePathDetails != null) {
                    initiateUpload(nextFilePathDetails);
                    if (this.paused || this.permissionDenied) {
                        AppLogger.appendLog(getApplicationContext(), "GalleryFileUploadJobIntentService -> pauseUpload || permissionDenied is true");
                        break;
                    }
                } else {
                    break;
                }
            }

            AppLogger.appendLog(getApplicationContext(), "GalleryFileUploadJobIntentService -> onHandleWork() Next upload path is null");

            if (this.permissionDenied) {
                AppUtils.clearProviderTable(getApplicationContext());
                stopUploadService();
            }
        }
        catch (Exception ex)
        {
            Log.e("permission denied ex", "permission denied ex");
            ex.printStackTrace();
        }
    }

    /**
     * Returns null for a null path, because ConcurrentHashMap rejects null keys, and also for a
     * path that is not being tracked.
     */
    public Integer getUploadProgress(String filePath) {
        if (filePath == null) {
            return null;
        }
        UploadEntry uploadTask = uploadTasks.get(filePath);

        if (uploadTask == null)
            return null;
        else
            return uploadTask.getProgress();
    }

    /**
     * Receivers are registered first, then the "uploadtaskrunning" preference is reset, messages
     * are loaded and both notifiers are created. Battery-changed is a sticky broadcast, so
     * BatteryReceiver soon runs with the current level and sets lowBattery.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        registerReceivers();

        AppLogger.appendLog(getApplicationContext(), "GalleryFileUploadJobIntentService -> onCreate() called");

        preferences = AppPrefs.getPrefs();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("uploadtaskrunning", false);
        editor.apply();
        wifiDisconnectedMessage = getResources().getString(R.string.wifi_disconnected_cellular_data);
        noInternetMessage = getResources().getString(R.string.internet_connection_not_available);
        lowBatteryMessage = getResources().getString(R.string.low_battery_charge_to_continue);
        notifier = new BackupNotificationHelper(getApplicationContext());
        secondaryNotifier = new BackupNotificationHelper(getApplicationContext());
    }

    /**
     * Unregisters the receivers and clears notified and the primary notifier; secondaryNotifier is
     * kept. super.onDestroy sits inside the try, so it is skipped if unregistering throws.
     */
    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        try {
            unregisterReceivers();

            notified = false;
            if (notifier != null) {
                notifier = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defers to JobIntentService, which handles start commands itself on platform versions that do
     * not use JobScheduler.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
