/*
 * Uploads a queue of user-selected local files one at a time as an IntentService. Each pass asks
 * Utility for the next pending file and checks storage permission, network, battery and external
 * storage. If all pass, it hands the file to a SelectiveUploadHandler and tracks the file's status
 * and progress in a map keyed by local path. Broadcast receivers registered in onCreate watch
 * connectivity, battery and media state: they set the same pause flags, cancel the running handler
 * and restart the service when conditions recover. The handler reports back through setProgress,
 * onSuccess, onFailure and sendBroadCastForProgressUpdate. When no pending files remain, a
 * completion notification is posted, the compress folder is deleted, finished queue rows are
 * purged and a local "finished" broadcast is sent.
 */
package com.dordero.android.idriveonline.services;

import android.Manifest;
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
import android.os.Environment;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.NotificationHelper;
import com.dordero.android.idriveonline.upload.UploadBinder;
import com.dordero.android.idriveonline.upload.UploadEntity;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.people.task.FaceClusteringTask;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import permissions.dispatcher.PermissionUtils;

/**
 * onHandleIntent runs on the IntentService worker thread, one intent at a time, while the
 * receivers below run their onReceive on the main thread. The pause flags are therefore written
 * from both threads and read by the worker loop.
 */
public final class SelectiveUploadService extends IntentService {

    /**
     * Status values stored in each UploadEntity through updateStatus. A path gets NEW when first
     * put in the map, STARTED just before its handler runs, and NOT_IN_QUEUE or FAILED when it
     * finishes; FINISHED is written only to the file info table.
     */
    static final String STARTED = "started";
    static final String NEW = "new";
    static final String FINISHED = "finished";
    static final String FAILED = "failed";
    static final String NOT_IN_QUEUE = "not in queue";

    /**
     * Entries are added in initiate and removed by removeFromQueue on success or failure, so
     * getProgressForPath and setProgress only see the file currently being processed.
     */
    private ConcurrentHashMap<String, UploadEntity> uploadTaskMap = new ConcurrentHashMap<String, UploadEntity>();
    private SharedPreferences settings = null;
    /**
     * Set true around startUploadProcess and cleared again on success, failure, pause and
     * permission removal.
     */
    boolean isSomeAsyncTaskRunning = false;
    boolean isFinishedNotificationShown = false;
    /**
     * Last local file path passed to initiate; permissionCheck reads it to choose what to show in
     * the completion notification.
     */
    String pathForNotification = "";

    /**
     * Filled from string resources in onCreate and shown by the receivers in pause notifications.
     */
    private String PAUSE_REASON_ENABLE_CELLULAR = "";
    private String PAUSE_REASON_NETWORK = "";
    private String PAUSE_REASON_BATTERY = "";

    private BatteryChangeReceiver batteryChangeReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    private SDStateChangeReceiver stateChangeReceiver;

    /**
     * Each of these four flags, and permissionDenied, ends the do-while loop in onHandleIntent
     * after the current pass. pauseUpload covers network and permission, the other two cover
     * battery and storage.
     */
    private boolean pauseUpload = false;
    private boolean batterypauseUpload = false;
    private boolean sdcardpauseUpload = false;
    private IntentFilter batteryIntentFilter;
    private IntentFilter networkIntentFilter;
    private IntentFilter sdcardIntentFilter;
    private String path = "";
    private int templeft = 0;
    /**
     * Cached count of files with upload status "0"; it is re-read from Utility before each
     * decision that uses it.
     */
    private int uploadFileCount = 0;

    private NotificationHelper mNotificationHelper = null;
    /**
     * Separate helper for the pause notifications (battery, network, Wi-Fi), so those can be shown
     * and cancelled apart from the progress notification.
     */
    private NotificationHelper mNotificationHelper_networkchange = null;
    public boolean uploadService = false;
    /**
     * Both storage permissions must be granted; permissionCheck tests them again before every
     * file.
     */
    private String[] storagePermissions = new String[]{
 Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest
            .permission.READ_EXTERNAL_STORAGE};
    private boolean permissionDenied = false;
    /**
     * Handler for the most recent file; initiate replaces it, and pauseUpload and the cancel
     * methods act on whichever instance is current.
     */
    private SelectiveUploadHandler uploadHandler = null;
    private String TAG = "SelectiveUploadService";

    public SelectiveUploadService() {
        // Name given to the IntentService worker thread.
        super("Upload Service");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Receivers live from here until onDestroy. ACTION_BATTERY_CHANGED is a sticky broadcast,
        // so the battery receiver gets the current state right after registering.
        registerMyReceivers();// registerreceiver

        settings = getSharedPreferences("IDrivePrefFile",
                Context.MODE_PRIVATE);
        // Resets the "uploadtaskrunning" flag to false each time the service is created; commit
        // writes it synchronously.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("uploadtaskrunning", false);
        editor.commit();

        PAUSE_REASON_ENABLE_CELLULAR = this.getResources().getString(
                R.string.wifi_disconnected_cellular_data);
        PAUSE_REASON_NETWORK = this.getResources().getString(
                R.string.internet_connection_not_available);
        PAUSE_REASON_BATTERY = this.getResources().getString(
                R.string.low_battery_charge_to_continue);

        // Two helpers on the application context; onDestroy nulls only this first one, and every
        // later use is guarded by a null check.
        mNotificationHelper = new NotificationHelper(getApplicationContext());
        mNotificationHelper_networkchange = new NotificationHelper(
                getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Default IntentService behaviour: the intent is queued for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // A new binder per bind, wrapping this instance so bound clients can reach public methods
        // such as cancelUploadingFile and getProgressForPath.
        return new UploadBinder<SelectiveUploadService>(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // One file per pass. The loop stops when no next file is returned, when isquotafull is
            // anything other than "false" (case-insensitive), when logged out or the file path is
            // empty, or after a pass that set a pause flag or permissionDenied.
            do {
                // next pending file to upload
                HashMap<String, String> uploadFlPathDetails = Utility
                        .getNextUploadFilePathDetails_selective(getApplicationContext());
                // check status of quota
                String bquotafull = settings.getString("isquotafull", "false");

                // The null test comes first so uploadFlPathDetails.get is never called on null.
                // The quota check is case-insensitive, so "FALSE" lets the pass run but "true" or
                // any other value stops it.
                if (uploadFlPathDetails == null
                        || !bquotafull.equalsIgnoreCase("false")
                        || !Utility.isLogin(getApplicationContext())
                        || "".equals(uploadFlPathDetails.get("filepath"))) {
                    break;
                }
                // initiate returns early after setting a pause flag or permissionDenied, and the
                // loop condition then ends the pass without starting another file.
                initiate(uploadFlPathDetails);
            } while (!pauseUpload && !permissionDenied && !batterypauseUpload
                    && !sdcardpauseUpload);
            // After a permission denial the whole selective upload table is cleared and the
            // current handler is cancelled with removal.
            if (permissionDenied) {
                Utility.removeUploadTable_selective(getApplicationContext());
                removeTaskWithPermissionDenied();
            }
        } catch (Exception ex) {
            // Any exception ends the pass and is only logged; the tag text is the same whatever
            // the cause.
            Log.e("permission denied ex", "permission denied ex");
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            try {
                // Runs first; if any unregister call throws, the catch below logs it and the rest
                // of this block is skipped.
                unregisterMyReceivers();
                isFinishedNotificationShown = false;
                if (mNotificationHelper != null) {
                    // Later callbacks on this instance see null and skip progress and completion
                    // updates through their null checks.
                    mNotificationHelper = null;
                }
                super.onDestroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
        }
    }

    /*
     * Initiating the uploading process for the given upload details
     * @param uhash -details of the file to upload (file path and upload path)
     */
    private synchronized void initiate(HashMap<String, String> uhash) {
        // Synchronized on the service, like onSuccess, onFailure and updateStatus. The checks run
        // in a fixed order (permission, network, battery, storage), and each sets its flag and
        // returns on failure. Permission comes first because a denial also posts a notification
        // and makes onHandleIntent clear the table.
        if (Utility.isLogin(getApplicationContext()) && uhash != null) {

            String mobFilePath = uhash.get("filepath");
            // Empty path: return without touching any flag; onHandleIntent already breaks on this
            // case before calling.
            if (mobFilePath.equals("")) {
                return;

            }
            // Stored before permissionCheck, which reads it to build the notification.
            pathForNotification = mobFilePath;

            permissionCheck();// checking permission
            if (permissionDenied) {
                return;
            }

            networkCheck();// checking network availability
            if (pauseUpload) {
                return;
            }

            batteryCheck();// checking battery

            if (batterypauseUpload) {
                return;
            }

            sdcardCheck();// checking sdcard storage

            if (sdcardpauseUpload) {
                return;
            }

            // An existing entry is reused, so a re-queued path keeps its last progress value.
            UploadEntity upEntity = uploadTaskMap.get(mobFilePath);// checking
            // for an existing upload entity for this path

            if (upEntity == null) {
                // New entries start at progress 0 with status NEW and are moved to STARTED just
                // below.
                uploadTaskMap.put(mobFilePath, new UploadEntity(0, NEW));// putting
                // the
                // mobfilepath
                // in
                // map
            }
            updateStatus(mobFilePath, STARTED);// update status after putting
            // path in uploadentitymap

            isSomeAsyncTaskRunning = true;

            if (mNotificationHelper != null) {
                // The progress notification is updated with the file's destination path, taken
                // from the "uploadpath" entry.
                mNotificationHelper.totalRequestUpdate_selective(uhash
                        .get("uploadpath"));
            }

            // The handler receives the file details, this service for its callbacks, and the
            // progress notification helper.
            uploadHandler = new SelectiveUploadHandler(uhash, this,
                    mNotificationHelper);

            // The running flag is cleared as soon as this call returns.
            uploadHandler.startUploadProcess();// starting
            // uploadhandler
            isSomeAsyncTaskRunning = false;

        }
    }

    /**
     * Tells the current handler about the cancelled path, then recounts pending files. If any are
     * still pending, the progress notification moves to the cancelled file's parent folder. If
     * none remain under either count, the completion notification is shown. The path must contain
     * a '/': for "/sdcard/DCIM/a.jpg" the parent is "/sdcard/DCIM", and for "/a.jpg" the substring
     * is "" and becomes "/".
     */
    public void cancelUploadingFile(String selectedFilePath) {
        String destPath = "";
        if (uploadHandler != null) {
            uploadHandler.isCurrentlyUploadFile(selectedFilePath);
            uploadFileCount = Utility.getFilesForUploadCount_selective(
                    getApplicationContext(), "0");
            if (uploadFileCount > 0) {
                if (mNotificationHelper != null) {
                    destPath = selectedFilePath.substring(0,
                            selectedFilePath.lastIndexOf("/"));
                    if (destPath.equals("")) {
                        destPath = "/";
                    }

                    mNotificationHelper.totalRequestUpdate_selective(destPath);
                }
            } else {
                // Completion needs a second count, with status argument "", to be zero as well.
                if ((Utility.getFilesForUploadCount_selective(
                        getApplicationContext(), "")) == 0) {

                    destPath = selectedFilePath.substring(0,
                            selectedFilePath.lastIndexOf("/"));
                    if (destPath.equals("")) {
                        destPath = "/";
                    }
                    if (mNotificationHelper != null) {
                        mNotificationHelper.completed_selective();
                    }
                    // Removes the notification with id 2001, the same id under which
                    // showNotificationWhenUploadFinished then posts its result.
                    NotificationManager nm = (NotificationManager) getApplication()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // dismiss
                    if (nm != null)
                        nm.cancel(2001);
                    showNotificationWhenUploadFinished(destPath);
                }
            }

        }

    }

    /**
     * Ignored when the path is not in the map, for example after onSuccess or onFailure has
     * already removed it.
     */
    void setProgress(String filepath, Integer progress) {
        UploadEntity uploadEntity = uploadTaskMap.get(filepath);
        if (uploadEntity != null) {
            uploadEntity.setProgress(progress);
        }
    }

    /**
     * Marks the path NOT_IN_QUEUE and drops it from the map. Unless the user is logged out, it
     * shows the completion notification when no status "0" files remain, with the destination
     * looked up from the upload info. Every exception is swallowed.
     */
    synchronized void onSuccess(String path2, String contentlength) {
        try {

            updateStatus(path2, NOT_IN_QUEUE);
            removeFromQueue(path2);
            isSomeAsyncTaskRunning = false;
            if (!Utility.getLogout()) {
                uploadFileCount = Utility.getFilesForUploadCount_selective(
                        getApplicationContext(), "0");
                if (uploadFileCount == 0) {
                    showNotification(Utility.getDestinationPathFromUploadInfo(
                            getApplicationContext(), path2));
                }

                // Changes only the cached field; the next use re-reads the count from Utility.
                if (uploadFileCount > 0) {
                    uploadFileCount = uploadFileCount - 1;
                }
            }
        } catch (Exception nullPointExc) {
        }
    }

    /**
     * Does nothing after logout. Otherwise it completes the progress helper, removes notification
     * 2001 and posts the finished notification. Any exception, including a null
     * NotificationManager, is swallowed before isFinishedNotificationShown is set.
     */
    private void showNotification(String destnPath) {
        try {
            if (!Utility.getLogout()) {
                if (mNotificationHelper != null) {
                    mNotificationHelper.completed_selective();
                }
                NotificationManager nm = (NotificationManager) getApplication()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // dismiss
                nm.cancel(2001);
                showNotificationWhenUploadFinished(destnPath);
                isFinishedNotificationShown = true;
            }
        } catch (Exception nullPointExc) {
        }
    }

    /**
     * With isFail true the retry bookkeeping is skipped. With false, a per-file failure count is
     * kept in IDrivePrefFile under the local path. In both cases the path is marked FAILED and
     * dropped from the map, completion is shown if nothing is pending, and the service is
     * restarted to continue the queue.
     */
    synchronized void onFailure(String dstPath, String filepaths,
                                String msg, HashMap<String, String> uhash, boolean isFail) {
        String destPath = "";
        if (uhash != null) {
            destPath = uhash.get("uploadpath");

        }
        if (!isFail) {
            SharedPreferences uploadFailedCount = getApplicationContext()
                    .getSharedPreferences(
                            "IDrivePrefFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor edtr = uploadFailedCount.edit();
            // The counter starts at 1 when absent. First failure: 1 becomes 2 and the file is
            // re-queued. Second: 2 becomes 3 and it is re-queued. Third: 3 is not below 3, so the
            // key is removed, the row is deleted and "uploadfail_count" goes up by one.
            int preValue = uploadFailedCount.getInt(filepaths, 1);
            if (preValue < 3) {
                // retry: mark the file as pending again
                preValue++;
                edtr.putInt(filepaths, preValue);
                // Status "0" is the value the pending counts look for, so the row is picked up
                // again on a later pass.
                updateFileDetailsInUploadTable(getApplicationContext(),
                        filepaths, destPath, "0");

            } else {
                edtr.remove(filepaths);
                // give up: drop the file and count it as failed
                removeFileFromUploadTable(filepaths, destPath);
                int faileverFileFailedCountVal = uploadFailedCount.getInt(
                        "uploadfail_count", 0) + 1;
                edtr.putInt("uploadfail_count", faileverFileFailedCountVal);
            }
            // A single commit writes either branch's changes.
            edtr.commit();
        }

        isSomeAsyncTaskRunning = false;
        String filename = "";
        // msg is read only when isFail is false, so it must be non-null then. uhash must be
        // non-null whenever this branch runs.
        if (isFail || msg.equalsIgnoreCase("fail")) {

            filename = uhash.get("filename");

        }

        updateStatus(filepaths, FAILED);
        removeFromQueue(filepaths);
        if ((Utility.getFilesForUploadCount_selective(getApplicationContext(),
                "0")) == 0) {
            showNotification(destPath);
        }

        // IntentService queues this intent behind the current one, so the loop resumes with the
        // next pending file once this pass ends.
        Intent intent = new Intent(getApplicationContext(),
                SelectiveUploadService.class);
        startService(intent);

    }

    /**
     * Sets uploadstatus on the selective upload row that matches both the local and destination
     * paths. sqlEscapeString wraps each value in single quotes and doubles embedded quotes, so
     * "O'x" becomes 'O''x' and no selection arguments are needed. Failures are only logged.
     */
    private void updateFileDetailsInUploadTable(Context context,
                                                String localFilePath, String uploadInProgressPath, String uploadSuccess) {
        String whereClause;
        whereClause = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(localFilePath)
                + " AND uploaddestpath = " + DatabaseUtils.sqlEscapeString(uploadInProgressPath);

        try {
            ContentValues values = new ContentValues();
            values.put("uploadstatus", uploadSuccess);
            context.getContentResolver().update(
                    MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE,
                    values, whereClause, null);

        } catch (Exception e1) {

            e1.printStackTrace();
        }

    }

    /**
     * Deletes the row matching both paths, with quoting built as in
     * updateFileDetailsInUploadTable; failures are only logged.
     */
    private void removeFileFromUploadTable(String localFilePath,
                                           String uploadInProgressPath) {
        String whereClause;
        whereClause = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(localFilePath)
                + " AND uploaddestpath = " + DatabaseUtils.sqlEscapeString(uploadInProgressPath);

        try {
            getContentResolver().delete(
                    MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE,
                    whereClause, null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Registers three receivers on filters built here. The media filter needs the "file" data
     * scheme because media broadcasts carry a file: URI, and a filter without a scheme would not
     * match them. A failure part-way leaves the later receivers unregistered.
     */
    private void registerMyReceivers() {
        try {
            sdcardIntentFilter = new IntentFilter();
            sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            sdcardIntentFilter
                    .addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            sdcardIntentFilter.addDataScheme("file");
            sdcardIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateChangeReceiver = new SDStateChangeReceiver();

            if (stateChangeReceiver != null && sdcardIntentFilter != null)
                registerReceiver(stateChangeReceiver, sdcardIntentFilter);

            networkIntentFilter = new IntentFilter();
            networkIntentFilter
                    .addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            networkChangeReceiver = new NetworkChangeReceiver();
            if (networkChangeReceiver != null && networkIntentFilter != null)
                registerReceiver(networkChangeReceiver, networkIntentFilter);

            batteryIntentFilter = new IntentFilter();
            batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            batteryIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            batteryChangeReceiver = new BatteryChangeReceiver();
            if (batteryChangeReceiver != null && batteryIntentFilter != null)
                registerReceiver(batteryChangeReceiver, batteryIntentFilter);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Each call throws IllegalArgumentException if that receiver was never registered, and the
     * first throw stops the remaining calls.
     */
    private void unregisterMyReceivers() {
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(batteryChangeReceiver);
        unregisterReceiver(stateChangeReceiver);

    }

    /**
     * Returns null for a null path or a path not currently tracked, otherwise the last progress
     * set for it.
     */
    public Integer getProgressForPath(String path) {

        if (path == null)
            return null;
        UploadEntity uploadEntity = uploadTaskMap.get(path);
        if (uploadEntity == null)
            return null;
        return uploadEntity.getProgress();

    }

    /**
     * Ignores the intent's action and re-reads the media state through Utility. A mounted state,
     * read-only included, clears the flag and restarts the service; any other state sets the flag
     * and cancels the running transfer.
     */
    private class SDStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {

            String state = Utility.checkExternalMedia();

            // Read-only storage is accepted too, since it can still be read for upload.
            if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
                    || state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                sdcardpauseUpload = false;

                Intent intent = new Intent(getApplicationContext(),
                        SelectiveUploadService.class);
                // Started even with an empty queue; the loop then exits at once because no next
                // file is returned.
                startService(intent);

            } else {
                sdcardpauseUpload = true;
                pauseUpload();
            }

        }
    }

    /**
     * plugged 0 means running on battery. Then the charge percentage is compared with the per-user
     * threshold, and below it uploads pause and a notice appears if files are pending. Any
     * charging source clears the flag and resumes.
     */
    private class BatteryChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            try {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Read once before branching; the pausing branch queries the count again for its
                // notification check.
                int uploadcount = Utility.getFilesForUploadCount_selective(
                        getApplicationContext(), "0");
                if (plugged == 0) {
                    if (shouldPauseUploadForBattery(level, scale)) {
                        batterypauseUpload = true;
                        // Cancels the current handler's transfer and clears the running flag.
                        pauseUpload();
                        if (Utility.getFilesForUploadCount_selective(
                                getApplicationContext(), "0") > 0) {
                            if (mNotificationHelper_networkchange != null) {
                                mNotificationHelper_networkchange
                                        .createSpecialNotification_selective(PAUSE_REASON_BATTERY);
                            }
                        }
                    } else {
                        batterypauseUpload = false;
                        if (uploadcount > 0) {
                            Intent upload_intent = new Intent(
                                    getApplicationContext(),
                                    SelectiveUploadService.class);
                            startService(upload_intent);
                        }
                        // Removes the battery notice once the charge is back at or above the
                        // threshold while unplugged.
                        if (mNotificationHelper_networkchange != null) {
                            mNotificationHelper_networkchange
                                    .cancelSpecialNotification();
                        }
                    }
                } else {
                    batterypauseUpload = false;
                    if (uploadcount > 0) {
                        Intent upload_intent = new Intent(
                                getApplicationContext(),
                                SelectiveUploadService.class);
                        startService(upload_intent);
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

    }

    /**
     * Online on Wi-Fi resumes. Online on another network resumes only if the UploadMethod
     * preference allows data; otherwise it pauses and shows the Wi-Fi/cellular notice. Offline
     * only shows a notice when files are pending.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                if (Utility.isOnline(getApplicationContext())) {
                    int uploadcount = Utility
                            .getFilesForUploadCount_selective(
                                    getApplicationContext(), "0");

                    if (isCurrentlyUsingWifi()) {
                        pauseUpload = false;
                        // start upload if files are pending
                        if (uploadcount > 0) {
                            Intent upload_intent = new Intent(
                                    getApplicationContext(),
                                    SelectiveUploadService.class);
                            startService(upload_intent);
                        }
                    } else {
                        // if not using wifi, can use or not use, depends upon
                        // preference
                        boolean allowCellularDataBool = shouldUploadInDataPlan();
                        if (allowCellularDataBool) {
                            pauseUpload = false;
                            // start upload if files are pending
                            if (uploadcount > 0) {
                                Intent upload_intent = new Intent(
                                        getApplicationContext(),
                                        SelectiveUploadService.class);
                                startService(upload_intent);
                            }
                        } else {
                            pauseUpload = true;
                            pauseUpload();
                            // show notification to connect to wifi or change
                            // the option
                            if (Utility.getFilesForUploadCount_selective(
                                    getApplicationContext(), "0") > 0) {
                                if (mNotificationHelper_networkchange != null) {
                                    mNotificationHelper_networkchange
                                            .createWifiCellularNotification_selective(PAUSE_REASON_ENABLE_CELLULAR);
                                }
                            }
                        }
                    }
                } else {
                    // This branch leaves pauseUpload and the running handler alone; networkCheck
                    // in initiate sets the flag before the next file.
                    if (Utility.getFilesForUploadCount_selective(
                            getApplicationContext(), "0") > 0) {
                        if (mNotificationHelper_networkchange != null) {
                            mNotificationHelper_networkchange
                                    .createSpecialNotification_selective(PAUSE_REASON_NETWORK);
                        }
                    }
                }
            } catch (Exception nullPointExc) {
                nullPointExc.printStackTrace();
            }
        }
    }

    /**
     * Same mounted or read-only rule as SDStateChangeReceiver, but it only sets the flag and never
     * restarts the service.
     */
    private void sdcardCheck() {

        String state = Utility.checkExternalMedia();

        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
                || state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            sdcardpauseUpload = false;
        } else {
            sdcardpauseUpload = true;
        }

    }

    /**
     * registerReceiver with a null receiver registers nothing and returns the current sticky
     * battery intent. If that is null, the exception is swallowed and batterypauseUpload keeps its
     * previous value.
     */
    private void batteryCheck() {
        try {
            Intent batteryFilter = registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));

            int chargePlug = batteryFilter.getIntExtra(
                    BatteryManager.EXTRA_PLUGGED, 0);

            int level = batteryFilter.getIntExtra(
                    BatteryManager.EXTRA_LEVEL, 0);

            int scale = batteryFilter.getIntExtra(
                    BatteryManager.EXTRA_SCALE, 100);

            if (chargePlug == 0) {
                if (shouldPauseUploadForBattery(level, scale)) {
                    batterypauseUpload = true;
                } else {
                    batterypauseUpload = false;
                }
            } else {
                batterypauseUpload = false;
            }

        } catch (Exception e) {

        }
    }

    /**
     * Offline pauses. Wi-Fi never pauses. Any other network type pauses unless
     * shouldUploadInDataPlan allows it.
     */
    private void networkCheck() {
        if (Utility.isOnline(getApplicationContext())) {
            if (!isCurrentlyUsingWifi()) {
                if (shouldUploadInDataPlan()) {
                    pauseUpload = false;
                } else {
                    // cellular data not allowed by preference
                    pauseUpload = true;
                }
            } else {
                pauseUpload = false;
            }
        } else {
            pauseUpload = true;
        }

    }

    /**
     * The threshold comes from the per-user preferences and defaults to 20. Integer division
     * truncates: level 15 of scale 100 gives 15 and pauses; level 50 of scale 255 gives 5000 / 255
     * = 19, which is below 20 and pauses. A scale of 0 throws ArithmeticException, which both
     * callers catch.
     */
    private boolean shouldPauseUploadForBattery(int level, int scale) {
        SharedPreferences pref = getSharedPreferences(
                Utility.getPreferenceNameWithUsername(getApplicationContext()),
                Context.MODE_PRIVATE);
        int metPercent = pref.getInt("battercheckpref", 20);
        int real_per = (level * 100 / scale);
        if (real_per < metPercent)
            return true;
        else
            return false;
    }

    /**
     * A substring test: any stored value containing "data" allows cellular. A missing preference
     * reads as "", which returns false and keeps cellular uploads paused.
     */
    private boolean shouldUploadInDataPlan() {
        SharedPreferences preference = getSharedPreferences(
                Utility.getPreferenceNameWithUsername(this), MODE_PRIVATE);
        String mode = preference.getString("UploadMethod", "");
        if (mode.contains("data")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the result is "SUCCESS" (case-insensitive), the file info row is updated to FINISHED
     * with its name and length first. Then the remote path, progress and result are broadcast
     * locally. The path is joined without doubling the slash: "/Photos" with "a.jpg" gives
     * "/Photos/a.jpg", and "/" gives "/a.jpg".
     */
    void sendBroadCastForProgressUpdate(final String path, final int progess,
                                        final String result, final String destnpath, final String name,
                                        final String contentlength) {

        final Intent intent = new Intent(
                "com.dordero.android.idriveonline.upload.selectiveprogressreceiver");
        // update uploadstatus in file_info_table
        if (result.equalsIgnoreCase("SUCCESS")) {
            ContentValues values = new ContentValues();
            values.put("uploadstatus", FINISHED);
            values.put("filename", name);
            values.put("contentlength", contentlength);
            Utility.updateUploadstatusInFileInfoDb(getApplicationContext(),
                    name, destnpath, values);

        }

        if (destnpath.endsWith("/")) {
            intent.putExtra("path", destnpath + name);
        } else {
            intent.putExtra("path", destnpath + "/" + name);
        }
        intent.putExtra("progress", progess);
        intent.putExtra("uploadresult", result);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * Local broadcast, so only receivers registered with LocalBroadcastManager in this process get
     * it.
     */
    private void sendBroadcastForUploadFinished() {

        final Intent intent = new Intent(
                "com.dordero.android.idriveonline.upload.selectivefinishedreceiver");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(intent);
    }

    // type of the active network, or null when there is none
    private Integer getNetworkType() {
        // getActiveNetworkInfo returns null when no network is active, which the caller treats as
        // not Wi-Fi.
        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context
                .CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo != null) {
            return netInfo.getType();
        }
        return null;
    }

    /**
     * Only TYPE_WIFI counts; a null network type returns false.
     */
    private boolean isCurrentlyUsingWifi() {
        Integer networkType = getNetworkType();
        if (networkType != null) {
            return networkType.equals(ConnectivityManager.TYPE_WIFI);
        } else {
            return false;
        }
    }

    /**
     * Deletes the folder and its contents recursively, only when it exists.
     */
    private void deleteCompDir() {
        String compPath = Utility.getCompressFolderPath_selective(getApplicationContext());
        File fl = new File(compPath);
        if (fl.exists()) {
            Utility.deleteRecursive(fl);
        }
    }

    /**
     * Refreshes the progress notification with "/" as its path, only while status "0" files
     * remain.
     */
    void updateNotification() {
        uploadFileCount = Utility.getFilesForUploadCount_selective(
                getApplicationContext(), "0");
        if (uploadFileCount != 0) {
            if (mNotificationHelper != null) {
                mNotificationHelper.totalRequestUpdate_selective("/");
            }
        }
    }

    /**
     * ConcurrentHashMap rejects null keys in containsKey and remove, so a null path is filtered
     * out first.
     */
    private void removeFromQueue(String path2) {
        if (path2 != null && uploadTaskMap.containsKey(path2)) {
            uploadTaskMap.remove(path2);
        }
    }

    /**
     * No-op for paths that are not tracked. A null path would throw from containsKey, as
     * ConcurrentHashMap does not accept null keys.
     */
    synchronized void updateStatus(String path2, String status) {
        if (uploadTaskMap != null && uploadTaskMap.containsKey(path2)) {
            UploadEntity upentity = uploadTaskMap.get(path2);
            if (upentity != null) {
                upentity.setStatus(status);
            }
        }
    }

    /**
     * showing notification when upload is finished
     */
    private void showNotificationWhenUploadFinished(String destnPath) {

        // The text counts status "1" rows before removeAllPhotosFromUploadWithStatus_selective
        // purges them at the end of this method, so the number shown is the finished count for
        // this run. Swapping that order would change it.
        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);// notification
        // manager
        // instance
        String notificationText = Utility.getFilesForUploadCount_selective(
                getApplicationContext(), "1") + " "
                + getResources().getString(R.string.FILES_UPLOADED);
        long when = System.currentTimeMillis();

        // The channel id here must match the one passed to createNotificationsForOreoAndAbove
        // below, or the notification is not shown on API 26 and above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "435263");
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);// icon
        builder.setContentTitle(getResources().getString(R.string.app_name));// title
        builder.setContentText(notificationText);
        builder.setTicker(notificationText);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);

        Intent notificationIntent = null;
        String filePath = "";
        try {
            notificationIntent = new Intent(getApplicationContext(),
                    FileListActivity.class); // Navigate to Drive list activity
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (destnPath == null || destnPath.equalsIgnoreCase("")) {
                notificationIntent.putExtra("drivename", "");
                notificationIntent.putExtra("drivepath", "/");
            } else {
                // The folder name is the last path segment: "/Photos/Trip" gives drivename "Trip"
                // and drivepath "/Photos/Trip". An empty or null path opens the root.
                filePath = destnPath.substring(destnPath.lastIndexOf("/") + 1);
                notificationIntent.putExtra("drivename", filePath);
                notificationIntent.putExtra("drivepath", destnPath);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If building the file list intent fails, tapping opens the dashboard instead.
            notificationIntent = new Intent(getApplicationContext(),
                    DashboardActivityNew.class);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new completion notification replaces
        // the extras of the existing PendingIntent.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        // Posted only while logged in, but the cleanup and broadcast below always run.
        if (Utility.isLogin(getApplicationContext()) && notificationManager != null) {
            Utility.createNotificationsForOreoAndAbove(notificationManager, "435263", "Backup");
            notificationManager.notify(2001, builder.build());

        }

        // delete compressed images
        deleteCompDir();

        // to remove all finished cache entries from queue table
        Utility.removeAllPhotosFromUploadWithStatus_selective(
                getApplicationContext(), "1");

        sendBroadcastForUploadFinished();
    }

    /**
     * Cancels the current handler with false, unlike removeTaskWithPermissionDenied, which passes
     * true. Exceptions are logged and the running flag is cleared either way.
     */
    private void pauseUpload() {
        try {

            if (uploadHandler != null) {
                uploadHandler.cancelUpload(false);
            }

        } catch (Exception nullPointerException) {
            nullPointerException.printStackTrace();
        }
        isSomeAsyncTaskRunning = false;
    }

    /**
     * On denial it sets permissionDenied and pauseUpload, then shows the completion notification.
     * That uses pathForNotification when set and otherwise the destination looked up from upload
     * info; if that throws, it falls back to an empty path, which opens the root. When permission
     * is granted, both flags are cleared.
     */
    private void permissionCheck() {

        if (!PermissionUtils.hasSelfPermissions(this,
                storagePermissions)) {
            permissionDenied = true;
            pauseUpload = true;
            try {

                if (pathForNotification != null
                        && !pathForNotification.equalsIgnoreCase("")) {
                    showNotification(pathForNotification);
                } else {
                    String destpath = Utility
                            .getDestinationPathFromUploadInfo(
                                    getApplicationContext(),
                                    pathForNotification);
                    showNotification(destpath);
                }

            } catch (Exception e) {
                e.printStackTrace();
                showNotification("");
            }
        } else {

            permissionDenied = false;
            pauseUpload = false;
        }
    }

    /**
     * Cancels the current handler with true and clears the running flag, then marks and drops the
     * entry for the path field.
     */
    public void removeTaskWithPermissionDenied() {

        if (uploadHandler != null) {
            uploadHandler.cancelUpload(true);
        }
        isSomeAsyncTaskRunning = false;
        updateStatus(path, NOT_IN_QUEUE);
        removeFromQueue(path);

    }

    /**
     * to cluster faces after uploading photos
     */
    private void callFaceClusteringTask(final Context context) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        SharedPreferences sharedPreferences = context
                                .getSharedPreferences(
                                        Utility.getPreferenceNameWithUsername(context),
                                        Context.MODE_PRIVATE);
                        if (sharedPreferences.getBoolean("people", false)) {
                            new FaceClusteringTask(context).execute();
                        }
                    } catch (Exception e) {
                        AppLogger.log(context, TAG + " :: callFaceClusteringTask Exception = " + Utility.getStackTrace(e));
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows the "result" string of a message as a toast
    public Handler showToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String result = data.getString("result");
            // Messages without a "result" string are ignored.
            if (result != null) {
                try {
                    Toast.makeText(getApplicationContext(), result,
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
