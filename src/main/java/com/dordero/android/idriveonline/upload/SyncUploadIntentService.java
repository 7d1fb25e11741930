/*
 * Uploads queued sync files one at a time. Each start request runs one initiate pass on the
 * IntentService worker thread. The pass picks the next pending file through Utility, checks
 * network, battery and storage, then starts a SyncUploadHandler thread and blocks until onSuccess
 * or onFailure sets uploadSignalled and calls notify. Those callbacks update preferences and table
 * rows, drop the path from uploadTaskMap and runningThreads, and call startService, so the next
 * queued pass takes the next file. Broadcast receivers set the pause flags, cancel live handlers
 * through pauseUpload, or queue new passes. This state is shared between the worker, the main
 * thread and the handler threads.
 */
package com.dordero.android.idriveonline.upload;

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

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

public final class SyncUploadIntentService extends IntentService {

    /**
     * Status values kept in each UploadEntity: NEW when a path is first added, STARTED when
     * initiate launches its handler, NOT_IN_QUEUE after success or cancel (also reported for
     * unknown paths), FAILED on failure.
     */
    static final String NEW = "new";
    static final String STARTED = "started";
    static final String FINISHED = "finished";
    static final String NOT_IN_QUEUE = "not in queue";
    static final String FAILED = "failed";

    private Uri IMAGE_QUERY_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private Uri VIDEO_QUERY_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private Uri IMAGE_DATE_MODIFIED_QUERY_URI = Uri.parse(IMAGE_QUERY_URI + "/" + MediaStore.Images.ImageColumns.DATE_MODIFIED);
    private Uri VIDEO_DATE_MODIFIED_QUERY_URI = Uri.parse(VIDEO_QUERY_URI + "/" + MediaStore.Video.VideoColumns.DATE_MODIFIED);
    /**
     * Per-file progress and status, keyed by local file path. Entries come from initiate or
     * addTaskWithPath and are removed by removeFromQueue after success, failure or cancel, so a
     * finished path no longer appears here.
     */
    private ConcurrentHashMap<String, UploadEntity> uploadTaskMap = new ConcurrentHashMap<String, UploadEntity>();
    private Hashtable<String, String> uploadingFilesHT = new Hashtable<String, String>();
    private SharedPreferences settings = null;
    /**
     * True from the moment initiate starts a handler until onSuccess, onFailure, pauseUpload or a
     * cancel of the running file clears it; while it is true, a pass starts no new upload.
     */
    boolean isSomeAsyncTaskRunning = false;
    /**
     * Handshake with the handler callbacks: initiate clears it before starting a thread and waits
     * on this service's monitor until a callback sets it and calls notify.
     */
    private boolean uploadSignalled = false;
    private boolean isInternetAvailable = true;
    /**
     * Set by updateNotification when no queued files remain; initiate's idle branch posts the
     * finished notification only while it is true, then clears it.
     */
    boolean showFinishedNotification = false;
    /**
     * Pause texts stay empty until onCreate loads them from string resources.
     */
    private String PAUSE_REASON_SDCARD = "";
    private String PAUSE_REASON_ENABLE_CELLULAR = "";
    private String PAUSE_REASON_NETWORK = "";
    private String PAUSE_REASON_BATTERY = "";
    /**
     * Each pause cause has a flag and a reason text. The network pair is set by networkCheck and
     * NetworkChangeReceiver, the battery pair by batteryCheck and BatteryChangeReceiver, and the
     * storage pair by sdcardCheck and SDStateChangeReceiver.
     */
    private String pauseReason = "";
    private boolean pauseUpload = false;
    private String batterypauseReason = "";
    private boolean batterypauseUpload = false;
    private String sdcardpauseReason = "";
    private boolean sdcardpauseUpload = false;
    private String strSyncEnabled = "";
    /**
     * Holds keys "path" and "uploadpath" for the file in flight; replaced by a new empty map when
     * that upload ends, so get("path") returns null when idle.
     */
    HashMap<String, String> runningTaskPath = new HashMap<String, String>();
    private String path = "";
    private IntentFilter sdcardIntentFilter;
    private IntentFilter networkIntentFilter;
    private IntentFilter batteryIntentFilter;
    private IntentFilter uploadIntentFilter;
    private BatteryChangeReceiver batteryChangeReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    private SDStateChangeReceiver stateChangeReceiver;
    private UploadCountReceiver uploadCountReceiver;
    private OtherFilesBackupReceiver oOtherfilesBackupReceiver;
    /**
     * Live handler threads keyed by file path; at most one per path, removed in onSuccess and
     * onFailure, and walked by pauseUpload to cancel uploads.
     */
    private HashMap<String, SyncUploadHandler> runningThreads;
    /**
     * totalCount is the sync table count, refreshed by initiate and UploadCountReceiver and
     * lowered by one on each cancel.
     */
    private int templeft = 0;
    private int totalCount = 0;
    /**
     * Last non-zero totalCount, kept so the finished notification can still use the batch size
     * after the table count drops to zero; e.g. 5 queued files keep it at 5 even when the final
     * pass reads 0.
     */
    private int totalCount_temp = 0;
    /**
     * Files still waiting with status "0", re-read from Utility at several points and lowered by
     * one after each success or failure, never below zero.
     */
    private int uploadFileCount = 0;
    private int TotalUploadedFileCount = 0;

    /**
     * Progress notification helper, created lazily while files remain and set back to null after
     * the finished notification, so the next batch builds a fresh one.
     */
    private SyncNotificationHelper mSyncNotificationHelper = null;
    /**
     * Separate helper for pause notifications, rebuilt on every receiver call and in networkCheck.
     */
    private SyncNotificationHelper mSyncNotificationHelper_networkchange = null;

    private String TAG = SyncUploadIntentService.class.getSimpleName();

    /**
     * The name passed to IntentService names its worker thread, on which every onHandleIntent call
     * runs in order.
     */
    public SyncUploadIntentService() {
        super("Upload Service");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers are registered before anything else. ACTION_BATTERY_CHANGED is sticky, so
        // BatteryChangeReceiver gets the current battery state soon after registration and may
        // itself queue a pass.
        registerMyReceivers();
        // Created after registerMyReceivers; initiate and the callbacks still null-check it before
        // use.
        runningThreads = new HashMap<String, SyncUploadHandler>();
        SharedPreferences preferences = getSharedPreferences("IDrivePrefFile", 0);
        // Stored from the shared preference file "IDrivePrefFile", keeping the empty default when
        // the key is missing.
        strSyncEnabled = preferences.getString("syncEnabled", strSyncEnabled);
        PAUSE_REASON_SDCARD = getResources().getString(
                R.string.no_SD_card_found);
        PAUSE_REASON_ENABLE_CELLULAR = getResources().getString(
                R.string.wifi_disconnected_cellular_data);
        PAUSE_REASON_NETWORK = getResources().getString(R.string.internet_connection_not_available);
        PAUSE_REASON_BATTERY = getResources().getString(R.string.low_battery_charge_to_continue);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive an UploadBinder built around this instance, through which they can
        // reach the service's methods.
        return new UploadBinder(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intent extras are ignored: every start request runs one initiate pass, so repeated
        // startService calls line up as passes that each handle at most one file.
        initiate();
    }

    /*
       The temp folder used for sync upload is removed when the service is destroyed.
    */
    @Override
    public void onDestroy() {
        // IntentService stops itself once its last queued intent is handled. So this runs whenever
        // the queue drains, the compressed-file folder is removed, and all in-memory maps and
        // counters start fresh on the next onCreate.
        try {
            deleteCompDir();
            unregisterMyReceivers();
            showFinishedNotification = false;
            if (mSyncNotificationHelper != null) {
                mSyncNotificationHelper = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
       Logic for sync upload :
       1) Will check wheather any file is pending for sync upload or in SyncUploaddatabase for any uploadstatus=0 entries which is not paused due to quota full
       2) then it will check whether any other file upload is happening at that time i.e, only one file will get upload at a time.
       3) checks for internet connection availability.while giving sync upload preference , user may have seleted wifi/cellular setting which also wiill be checked here.
       4) Also it will check ext sdcard availability.
       5) sync upload count details will be updated in notification bar about the next file goint get upload.
       6) Now at this step , path of the file which is next to be uploaded will be known , then status ot it will be updated , and then upload will be initiated by seprate thread creation.
     */
    @SuppressWarnings("unchecked")
    private void initiate() {
        // filePath stays null when Utility reports no next file. That sends the pass to the idle
        // branch, which handles the finished and remaining-count notifications.
        HashMap<String, String> filePathDetails = null;
        String folderPath = "";
        String filePath = null;
        String isquotafull = "";
        HashMap<String, String> idetails;
        SharedPreferences preferences;
        boolean isloggedin = Utility.isLogin(this.getApplicationContext());
        // A pass only starts an upload for a logged-in user, with no upload already marked
        // running, while isInternetAvailable is true.
        if (isloggedin && !isSomeAsyncTaskRunning && isInternetAvailable) {

            // The returned map carries "path" (local file) and "uploadpath" (remote folder); a
            // missing upload path is treated as "".
            filePathDetails = Utility.getNextSyncUploadFilePathDetails(this.getApplicationContext());
            if (filePathDetails != null) {
                filePath = filePathDetails.get("path");
                folderPath = filePathDetails.get("uploadpath");
                if (folderPath == null) {
                    folderPath = "";
                }

            }

            preferences = getSharedPreferences("IDrivePrefFile", 0);

            // Stored as a string, and only a case-insensitive "false" lets uploads proceed; any
            // other value, including "true", blocks this pass.
            isquotafull = preferences.getString("issyncquotafull", "false");
            /* Check for for total file count in sync table */
            totalCount = Utility.getSyncUploadCount(this.getApplicationContext());

            // Only non-zero counts are copied, so the batch size survives the final pass that
            // reads an empty table.
            if (totalCount > 0) {
                totalCount_temp = totalCount;
            }

            if ((null != filePath) && (isquotafull.equalsIgnoreCase("false"))) {

                // Checks run in the order network, battery, storage, and the first one that sets
                // its flag ends the pass. Because isSomeAsyncTaskRunning is still false at that
                // point, a later receiver-triggered startService can retry the same file.
                networkCheck();
                if (pauseUpload) {
                    return;
                }

                batteryCheck();
                if (batterypauseUpload) {
                    return;
                }

                sdcardCheck();
                if (sdcardpauseUpload) {
                    return;
                }

                // Counts only rows with status "0" and an empty pause reason, so files paused for
                // other reasons are left out of the notification totals.
                String status_remain = "0"; // status to be 0 and pause reason to
                // be null

                uploadFileCount = Utility.getRemaingFilesForSyncUpload(this
                        .getApplicationContext(), status_remain); //filecount whose status is 0 and pause reason is empty

                // Reuses an entry that addTaskWithPath may already have added, keeping its
                // progress, and creates a NEW one otherwise.
                UploadEntity uploadTask = uploadTaskMap.get(filePath);//verify wheather this file is in map or not

                if (uploadTask == null) {
                    uploadTask = new UploadEntity(0, NEW);
                    uploadTaskMap.put(filePath, uploadTask);
                }

                // The in-flight file is recorded before the thread starts so that cancel, the
                // offline branch and getUploadingFile can find it.
                runningTaskPath.put("path", filePath);
                runningTaskPath.put("uploadpath", folderPath);

                // The running flag is set and the signal cleared before the handler starts. A
                // callback that fires quickly then sets uploadSignalled under this monitor, and
                // the while loop sees it instead of waiting forever.
                isSomeAsyncTaskRunning = true;
                uploadSignalled = false;
                // With files remaining, the first pass creates the notification and later passes
                // only update its counts.
                if (uploadFileCount != 0) {
                    if (mSyncNotificationHelper == null) {
                        mSyncNotificationHelper = new SyncNotificationHelper(this.getApplicationContext());
                        mSyncNotificationHelper.createNotification(uploadFileCount, totalCount, folderPath);
                    } else {
                        mSyncNotificationHelper.totalRequestUpdate(uploadFileCount, totalCount, folderPath);
                    }
                }

                // store the detail of this file and start uploading it
                updateStatus(filePath, STARTED);//update its statud to be started
                // If a handler for this path is still registered, no second thread starts and the
                // pass waits for that handler's callback instead.
                if (runningThreads == null) {
                    runningThreads = new HashMap<String, SyncUploadHandler>();
                }
                if (!runningThreads.containsKey(filePath)) {
                    SyncUploadHandler thread = new SyncUploadHandler(filePath,
                            this, mSyncNotificationHelper);
                    thread.setPriority(Thread.MAX_PRIORITY);
                    if (runningThreads != null) {
                        runningThreads.put(filePath, thread);
                    }
                    thread.start();
                }

                // wait until onSuccess or onFailure notifies
                synchronized (this) {
                    // Blocking the worker here keeps uploads one at a time, because later start
                    // requests queue behind this pass. wait() releases the monitor so the
                    // synchronized callbacks can enter it. An interrupt ends the wait without the
                    // signal.
                    try {
                        while (!uploadSignalled) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Reached when no file was returned or the quota flag blocks uploads. With no
                // status-"0" files left, the finished notification appears only if flagged and a
                // progress helper exists.
                if (Utility.getRemaingFilesForSyncUpload(
                        this.getApplicationContext(), "0") <= 0) {
                    if (showFinishedNotification == true) {
                        if (mSyncNotificationHelper != null) {
                            showFinishedNotification = false;
                            mSyncNotificationHelper.completed();

                            NotificationManager manager = (NotificationManager) getApplication()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            if (manager != null) {
                                // Cancelling id 77345678, the id the finished notification is
                                // posted under, makes the next one a fresh post rather than an
                                // update that setOnlyAlertOnce would keep silent.
                                manager.cancel(77345678);
                            }
                            showNotificationWhenUploadFinished(uploadFileCount, totalCount_temp, folderPath);
                            mSyncNotificationHelper = null;
                        }
                    }
                } else if (uploadFileCount != 0 && isquotafull.equalsIgnoreCase("false")) {

                    if (mSyncNotificationHelper == null) {
                        mSyncNotificationHelper = new SyncNotificationHelper(this.getApplicationContext());
                        mSyncNotificationHelper.createNotification(uploadFileCount, totalCount, folderPath);
                    } else {
                        mSyncNotificationHelper.totalRequestUpdate(uploadFileCount, totalCount, folderPath);
                    }
                }
            }
        } else {
            // Offline case while an upload is marked running: the handler is told to cancel and
            // the file's row is put back to status "0" with the current time and its stored upload
            // path. The running markers are then cleared and a new pass is queued.
            if (isloggedin && isSomeAsyncTaskRunning && !isInternetAvailable) {
                if (!runningTaskPath.equals("")) {
                    if (runningThreads != null
                            && runningThreads.containsKey(path)) {
                        runningThreads.get(path).cancelUpload(false);
                    }
                    //update the file state back to queded - column uploadstatus =0 , pause reason = (empty)
                    idetails = Utility.getFileDetailsForUploadSync(this.getApplicationContext(), runningTaskPath.get("path"), "0");
                    Utility.UpdateFileDetailsInSyncUploadTable(this.getApplicationContext(), runningTaskPath.get("path"),
                            "0", Utility.getCurrentTimeinlong().toString(), idetails.get("uploadpath"));
                }
                isSomeAsyncTaskRunning = false;
                setisUploadStatusRunning(false);
                runningTaskPath = new HashMap<String, String>();

                Intent startServiceIntent = new Intent(
                        getApplicationContext(),
                        SyncUploadIntentService.class);
                startService(startServiceIntent);
            }
        }

    }

    /**
     * Keyed by local file path despite the parameter name; updates for paths already removed from
     * the map are dropped.
     */
    synchronized void setProgress(String folderpath, Integer progress) {
        UploadEntity item = uploadTaskMap.get(folderpath);
        if (null != item) {
            item.setProgress(progress);
        }
    }

    /**
     * Called from the handler thread. It is synchronized on the service, so it runs only while the
     * waiting pass has released the monitor inside wait().
     */
    void onSuccess(String folderPath, String path, String folderName, String filename) {
        synchronized (this) {
            SharedPreferences preferences;

            SendNotificationTask task = new SendNotificationTask(getApplicationContext());
            String filePath = "";
            // Joins the remote folder and file name with exactly one slash: "/Photos/" or
            // "/Photos" with "a.jpg" both give "/Photos/a.jpg".
            if (folderName.endsWith("/")) {
                filePath = folderName + filename;
            } else {
                filePath = folderName + "/" + filename;
            }
            task.execute(filePath, "1001");

            preferences = getApplicationContext().getSharedPreferences("IDrivePrefFile", 0);
            SharedPreferences.Editor editor = preferences.edit();
            // Adds one to the batch counter that showNotificationWhenUploadFinished reads and
            // resets. It also removes the retry counter that onFailure keeps under the file path.
            int uploadfc = preferences.getInt("sync_upload_filecount", 0);

            editor.putInt("sync_upload_filecount", uploadfc + 1);
            editor.remove(path);
            editor.commit();

            // The handler is removed before the empty-queue check, so runningThreads.size() is
            // zero when this was the only upload.
            if (runningThreads != null && runningThreads.containsKey(path)) {
                runningThreads.remove(path);
            }

            isSomeAsyncTaskRunning = false;
            setisUploadStatusRunning(false);
            runningTaskPath = new HashMap<String, String>();
            // After logout the queue bookkeeping and restart are skipped, but the signal at the
            // end still runs so the waiting pass can finish.
            if (!Utility.getLogout()) {
                uploadFileCount = Utility.getRemaingFilesForSyncUpload(this
                        .getApplicationContext(), "0");

                // No status-"0" files are left, so the finished notification is posted, but only
                // when no other handler thread is registered.
                if (uploadFileCount == 0) {

                    if (runningThreads == null) {
                        showNotification(folderName);
                    }

                    if (runningThreads != null && runningThreads.size() == 0) {
                        showNotification(folderName);
                    }
                }

                updateStatus(path, NOT_IN_QUEUE);

                if (uploadFileCount > 0) {
                    uploadFileCount = uploadFileCount - 1;
                }
                removeFromQueue(path);

                // The new request queues behind the pass still blocked in initiate and runs once
                // this method signals.
                Intent startServiceIntent = new Intent(
                        getApplicationContext(),
                        SyncUploadIntentService.class);
                startService(startServiceIntent);

            }
            // Clear the resumable upload entry if it belongs to this file
            if (preferences.contains("FILE_PATH")) {
                // The resumable-upload record is cleared only when it names this file, so a record
                // for another file is kept.
                String fpath = preferences.getString("FILE_PATH", "");
                if (fpath.equalsIgnoreCase(path)) {
                    Utility.setFileResumable(
                            this.getApplicationContext(), "", "", "");
                }
            }
            // Re-entering the monitor already held is allowed. Setting the flag before notify lets
            // initiate's loop exit even if it has not reached wait() yet.
            synchronized (this) {
                uploadSignalled = true;
                notify();
            }
        }
    }

    private void showNotification(String folderPath) {
        // A helper is created if missing so completed() always runs; it is set back to null
        // afterwards so the next batch starts a new notification.
        if (mSyncNotificationHelper == null) {
            mSyncNotificationHelper = new SyncNotificationHelper(this.getApplicationContext());
        }
        if (mSyncNotificationHelper != null) {
            showFinishedNotification = false;
            mSyncNotificationHelper.completed();
            showNotificationWhenUploadFinished(uploadFileCount, totalCount_temp, folderPath);
            mSyncNotificationHelper = null;
        }
    }

    /**
     * status false means the failure counts toward retries; with true the table row is left
     * untouched and only the in-memory state is cleared.
     */
    void onFailure(String testfile, String path, String plainFolderName, HashMap<String,String> failedFileDetails, boolean status) {
        synchronized (this) {
            if (runningThreads != null && runningThreads.containsKey(path)) {
                runningThreads.remove(path);
            }
            String folderPath = "";
            if (failedFileDetails != null) {
                folderPath = failedFileDetails.get("uploadpath");
            }
            if (!status) {
                SharedPreferences preferenceObj = getApplicationContext().getSharedPreferences("IDrivePrefFile", 0);
                SharedPreferences.Editor editor = preferenceObj.edit();
                // The per-path counter starts at 1. The first and second failures store 2 and 3
                // and put the row back to status "0". On the third failure it reads 3, removes the
                // counter and deletes the row, ending retries for that file.
                int i = preferenceObj.getInt(path, 1);
                if (i < 3) {
                    editor.putInt(path, i + 1);
                    Utility.UpdateFileDetailsInSyncUploadTable(this.getApplicationContext(), path, "0",
                            Utility.getCurrentTimeinlong().toString(), folderPath);
                } else {
                    editor.remove(path);
                    Utility.removeFileFromSyncUploadTable(this.getApplicationContext(), path);

                }
                editor.commit();
            }
            isSomeAsyncTaskRunning = false;
            setisUploadStatusRunning(false);
            runningTaskPath = new HashMap<String, String>();

            // FAILED is set and the entry removed right after, so getDownloadStatusForPath reports
            // NOT_IN_QUEUE for this file once the call returns.
            updateStatus(path, FAILED);

            if (uploadFileCount > 0) {
                uploadFileCount = uploadFileCount - 1;
            }
            removeFromQueue(path);

            // Unlike onSuccess, this check re-reads the remaining count and runs even after
            // logout.
            if (Utility.getRemaingFilesForSyncUpload(
                    this.getApplicationContext(), "0") == 0) {
                if (runningThreads == null) {
                    showNotification(folderPath);
                }
                if (runningThreads != null && runningThreads.size() == 0) {
                    showNotification(folderPath);
                }
            }

            // A new pass is always queued, whether the row was requeued or deleted.
            Intent startServiceIntent = new Intent(getApplicationContext(),
                    SyncUploadIntentService.class);
            startService(startServiceIntent);
            synchronized (this) {
                uploadSignalled = true;
                notify();
            }
        }
    }

    private void registerMyReceivers() {
        // Media broadcasts carry a file-scheme URI for the mount point, so the filter needs the
        // "file" data scheme to match them at all.
        sdcardIntentFilter = new IntentFilter();
        sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdcardIntentFilter.addDataScheme("file");
        sdcardIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        stateChangeReceiver = new SDStateChangeReceiver();
        registerReceiver(stateChangeReceiver, sdcardIntentFilter);

        networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, networkIntentFilter);

        batteryIntentFilter = new IntentFilter();
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        batteryChangeReceiver = new BatteryChangeReceiver();
        registerReceiver(batteryChangeReceiver, batteryIntentFilter);

        uploadIntentFilter = new IntentFilter();
        uploadIntentFilter
                .addAction(UploadCountReceiver.ACTION_RESP);
        uploadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        uploadCountReceiver = new UploadCountReceiver();
        registerReceiver(uploadCountReceiver, uploadIntentFilter);


        //Brodcast receiver for other filesbackup
        IntentFilter intentFilter = new IntentFilter("com.dordero.android.idriveonline.uploadservice.otherfiles");
        // Listens for the app's own other-files action through the global registerReceiver, not
        // the local broadcast manager.
        oOtherfilesBackupReceiver = new OtherFilesBackupReceiver();
        registerReceiver(oOtherfilesBackupReceiver, intentFilter);

    }

    private void unregisterMyReceivers() {
        // Must match the five receivers registered in onCreate; unregistering one that is not
        // registered throws, which onDestroy's catch absorbs.
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(batteryChangeReceiver);
        unregisterReceiver(stateChangeReceiver);
        unregisterReceiver(uploadCountReceiver);
        unregisterReceiver(oOtherfilesBackupReceiver);
    }

    String getDownloadStatusForPath(String path) {
        // Paths never added, or already removed after success, failure or cancel, report
        // NOT_IN_QUEUE.
        UploadEntity task = uploadTaskMap.get(path);
        if (null == task) {
            return NOT_IN_QUEUE;
        }
        return task.getStatus();
    }

    public Integer getProgressForPath(String path) {
        // Returns 0 for unknown paths, the same value a NEW entry starts with.
        UploadEntity task = uploadTaskMap.get(path);
        if (null == task) {
            return 0;
        }
        return task.getProgress();
    }

    void addTaskWithPath(String path) {
        // An existing entry keeps its status and progress. The queued pass uploads whatever
        // Utility reports next, which need not be this path.
        if (!uploadTaskMap.containsKey(path)) {
            UploadEntity task = new UploadEntity(0, NEW);
            uploadTaskMap.put(path, task);
        }
        Intent intent = new Intent(this.getApplicationContext(),
                SyncUploadIntentService.class);
        startService(intent);
    }

    // check for external storage availability
    private void sdcardCheck() {
        // Read-only media counts as available, as does a mounted card; any other state pauses.
        String extstate = Utility.checkExternalMedia();
        if ((extstate.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                || (extstate.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY))) {
            sdcardpauseReason = null;
            sdcardpauseUpload = false;
        } else {
            sdcardpauseReason = PAUSE_REASON_SDCARD;
            sdcardpauseUpload = true;
        }
    }

    /*
       This will provide current battery status information which can be extracted from  intent parameter.
       Case : level and scale is depends on battery capicity , it will have different value in different device
       So while checking for current battery percentage when compared with integer value , range should be taken care of.
     */

    private void batteryCheck() {
        // Registering with a null receiver returns the sticky battery intent without subscribing.
        // On an exception, such as a null intent, the flags keep their previous values.
        try {
            Intent batteryIntent = this.registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            //Are we charging ?
            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            // A plugged value of 0 means running on battery; any charging source clears the
            // battery pause whatever the level.
            if (plugged == 0) {
                int level = batteryIntent.getIntExtra(
                        BatteryManager.EXTRA_LEVEL, 0);
                int scale = batteryIntent
                        .getIntExtra(BatteryManager.EXTRA_SCALE, 100);

                boolean pauseUploadforBattery = shouldPauseUploadForBattery(
                        level, scale);
                if (pauseUploadforBattery) {
                    batterypauseReason = PAUSE_REASON_BATTERY;
                    batterypauseUpload = true;
                } else {
                    batterypauseReason = null;
                    batterypauseUpload = false;
                }
            } else {
                batterypauseReason = null;
                batterypauseUpload = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void networkCheck() {
        // Wi-Fi always allows upload; other networks only when the user's upload method allows
        // data. Otherwise the pass pauses and, if status-"0" files exist, posts the Wi-Fi/cellular
        // notice.
        if (Utility.isOnline(getApplicationContext())) {
            boolean asWifi = isCurrentlyUsingWifi();
            if (asWifi) {
                pauseReason = null;
                pauseUpload = false;
            } else {
                boolean shouldUploadInDataPlan = shouldUploadInDataPlan();
                if (shouldUploadInDataPlan) {
                    pauseReason = null;
                    pauseUpload = false;
                } else {
                    pauseReason = new String(PAUSE_REASON_ENABLE_CELLULAR);
                    pauseUpload = true;
                    mSyncNotificationHelper_networkchange = new SyncNotificationHelper(getApplicationContext());
                    if (Utility.getFilesForSyncUpload_count(getApplicationContext(), "0") > 0)
                        mSyncNotificationHelper_networkchange.createWifiCellularNotification(PAUSE_REASON_ENABLE_CELLULAR);
                }
            }
        } else {
            // Offline sets the network reason; no notification is posted from this path.
            pauseReason = PAUSE_REASON_NETWORK;
            pauseUpload = true;
        }
    }

    /**
     * The threshold comes from the user-specific preferences, defaulting to 20. Integer division
     * truncates: level 15 of 100 gives 15 and pauses, level 50 of 255 gives 19 and pauses, level
     * 60 of 255 gives 23 and continues.
     */
    private boolean shouldPauseUploadForBattery(int level, int scale) {
        boolean result = false;
        SharedPreferences preferences = getSharedPreferences(
                Utility.getPreferenceNameWithUsername(getApplicationContext()), 0);
        int batteryThreshold = preferences.getInt("battercheckpref", 20);
        int levelPer = (int) ((level * 100) / scale);
        if (levelPer < batteryThreshold)
            result = true;
        return result;
    }

    /**
     * Matches any stored value containing "data"; a missing key reads as "" and blocks cellular
     * upload.
     */
    private boolean shouldUploadInDataPlan() {
        boolean result = false;
        SharedPreferences preferences = getSharedPreferences(
                Utility.getPreferenceNameWithUsername(this), 0);
        String networkpref = preferences.getString("UploadMethod", "");
        if (networkpref.contains("data")) {
            result = true;
        }
        return result;
    }

    private class SDStateChangeReceiver extends BroadcastReceiver {

        /**
         * Runs on the main thread. A mounted card clears the storage pause and queues a pass;
         * otherwise pauseUpload cancels live handlers.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String extstate = Utility.checkExternalMedia();
            if ((extstate.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
                    || (extstate
                    .equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY))) {
                sdcardpauseReason = null;
                sdcardpauseUpload = false;
                Intent startServiceIntent = new Intent(getApplicationContext(),
                        SyncUploadIntentService.class);
                startService(startServiceIntent);
            } else {
                sdcardpauseReason = PAUSE_REASON_SDCARD;
                sdcardpauseUpload = true;
                pauseUpload();
            }
        }
    }

    private class BatteryChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int folderCount = Utility.getFilesForSyncUpload_count(
                        getApplicationContext(), "0");
                mSyncNotificationHelper_networkchange = new SyncNotificationHelper(getApplicationContext());
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (plugged == 0) {
                    boolean pauseUploadforBattery = shouldPauseUploadForBattery(level, scale);
                    if (pauseUploadforBattery) {
                        batterypauseReason = PAUSE_REASON_BATTERY;
                        batterypauseUpload = true;
                        pauseUpload();
                        if (folderCount > 0)
                            mSyncNotificationHelper_networkchange.createSpecialNotification(PAUSE_REASON_BATTERY);
                    } else {
                        batterypauseReason = null;
                        batterypauseUpload = false;
                        startService(new Intent(getApplicationContext(), SyncUploadIntentService.class));
                        // The low-battery notice is cancelled only when unplugged and above the
                        // threshold; plugging in leaves it as posted.
                        mSyncNotificationHelper_networkchange.cancelSpecialNotification();
                    }
                } else {
                    batterypauseReason = null;
                    batterypauseUpload = false;
                    startService(new Intent(getApplicationContext(), SyncUploadIntentService.class));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            int folderCount = Utility.getFilesForSyncUpload_count(getApplicationContext(), "0");
            mSyncNotificationHelper_networkchange = new SyncNotificationHelper(getApplicationContext());
            if (Utility.isOnline(getApplicationContext())) {
                boolean asWifi = isCurrentlyUsingWifi();
                if (asWifi) {
                    pauseReason = null;
                    pauseUpload = false;
                    startService(new Intent(getApplicationContext(), SyncUploadIntentService.class));
                } else {
                    boolean shouldUploadInDataPlan = shouldUploadInDataPlan();
                    if (shouldUploadInDataPlan) {
                        pauseReason = null;
                        pauseUpload = false;
                        startService(new Intent(getApplicationContext(), SyncUploadIntentService.class));
                    } else {
                        pauseReason = PAUSE_REASON_ENABLE_CELLULAR;
                        pauseUpload = true;
                        pauseUpload();
                        if (folderCount > 0)
                            mSyncNotificationHelper_networkchange.createWifiCellularNotification(PAUSE_REASON_ENABLE_CELLULAR);
                    }
                }
            } else {
                pauseReason = PAUSE_REASON_NETWORK;
                if (folderCount > 0)
                    mSyncNotificationHelper_networkchange.createSpecialNotification(PAUSE_REASON_NETWORK);
            }
        }
    }

    /**
     * On "SUCCESS" with a non-empty upload path, the row gets status "1", the value
     * showNotificationWhenUploadFinished later passes to removeAllFilesFromUpload. The file-info
     * record is also marked "finished". Both branches then send the same four extras as a local
     * broadcast.
     */
    synchronized void sendBroadCastForProgressUpdate(String filepath, int progress, String result, String uploadpath, String filename, String contentlength, String serverpath, String itemtype) {
        Intent intent = new Intent("com.dordero.android.idriveonline.upload.SyncUploadTabActivity");
        ContentValues values = null;

        if (uploadpath != null && !uploadpath.equals("") && result.equalsIgnoreCase("SUCCESS")) {
            Utility.UpdateFileDetailsInSyncUploadTable(this.getApplicationContext(), filepath, "1", Utility.getCurrentTimeinlong().toString(), uploadpath);
            values = new ContentValues();
            values.put("uploadstatus", "finished");
            values.put("filename", filename);
            values.put("contentlength", contentlength);
            Utility.updateUploadstatusInSyncFileInfoDb(this.getApplicationContext(), filename, uploadpath, values);

            intent.putExtra("path", filepath);
            intent.putExtra("progress", progress);
            intent.putExtra("uploadresult", result);
            intent.putExtra("uploadpath", uploadpath);
        } else {
            intent.putExtra("path", filepath);
            intent.putExtra("progress", progress);
            intent.putExtra("uploadresult", result);
            intent.putExtra("uploadpath", uploadpath);
        }
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * Refreshes only totalCount. It is registered globally, so it receives broadcasts of
     * ACTION_RESP from any sender.
     */
    public class UploadCountReceiver extends BroadcastReceiver {

        public static final String ACTION_RESP = "com.dordero.android.idrivesync.update.uploadcount";

        @Override
        public void onReceive(Context context, Intent intent) {
            totalCount = Utility.getSyncUploadCount(getApplicationContext());
        }
    }

    private Integer getNetworkType() {
        // Returns null when there is no active network; isCurrentlyUsingWifi treats that as not
        // Wi-Fi.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            return info.getType();
        } else {
            return null;
        }
    }

    private boolean isCurrentlyUsingWifi() {
        Integer networkType = getNetworkType();
        if (networkType != null) {
            return networkType.equals(ConnectivityManager.TYPE_WIFI);
        } else {
            return false;
        }
    }

    private void pauseUpload() {
        // Each live handler gets cancelUpload(false), the same value the offline branch uses,
        // while explicit cancel passes true. Threads stay in runningThreads, and exceptions from
        // the loop are printed and ignored.
        try {
            if (runningThreads != null) {
                if (runningThreads.size() > 0) {
                    for (SyncUploadHandler thread : runningThreads.values()) {
                        if (thread.isAlive()) {
                            thread.cancelUpload(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the running flag lets a later pass start another upload once the pause
        // conditions clear.
        isSomeAsyncTaskRunning = false;
        setisUploadStatusRunning(false);
    }

    // This method will remove all the compressed dir
    private void deleteCompDir() {
        // The folder path comes from Utility and is deleted recursively only if it exists.
        String compfolder = Utility
                .getCompressFolderPathForSync(getApplicationContext());
        File dirpath = new File(compfolder);
        if (dirpath.exists()) {
            Utility.deleteRecursive(dirpath);
        }
    }

    // delete the item key from the upload task map
    private void removeFromQueue(String path) {
        // Removing the key makes later status and progress queries return the not-in-queue
        // defaults.
        if (uploadTaskMap.containsKey(path)) {
            uploadTaskMap.remove(path);
        }
    }

    // Update the status of an item of thr uploadtaskmap
    synchronized void updateStatus(String path, String currentstatus) {
        // Paths not in the map are ignored, so status updates after removal have no effect.
        if (uploadTaskMap.containsKey(path)) {
            uploadTaskMap.get(path).setStatus(currentstatus);
        }

    }

    /**
     * Cancels the upload of the given file, removes it from the queue,
     * refreshes the notification and restarts the service for the next file.
     */

    public void removeTaskWithPath_cancel(String filepath) {

        // The running markers are cleared only when the cancelled file is the one in flight; other
        // paths just lose their queue entry.
        if (isSomeAsyncTaskRunning && runningTaskPath.get("path").equalsIgnoreCase(filepath)) {
            runningTaskPath = new HashMap<String, String>();
            isSomeAsyncTaskRunning = false;
            setisUploadStatusRunning(false);
        }
        if (runningThreads != null && runningThreads.containsKey(filepath)) {
            runningThreads.get(filepath).cancelUpload(true);
        }

        updateStatus(filepath, NOT_IN_QUEUE);
        // Lowered by one but never below zero.
        if (totalCount > 0) {
            totalCount = totalCount - 1;
        }
        removeFromQueue(filepath);
        uploadFileCount = Utility.getRemaingFilesForSyncUpload(getApplicationContext(), "0");
        if (mSyncNotificationHelper == null) {
            mSyncNotificationHelper = new SyncNotificationHelper(getApplicationContext());
        }
        try {
            if (uploadFileCount != 0) {
                // Uses the parent folder of the local path: "/sdcard/DCIM/a.jpg" gives
                // "/sdcard/DCIM". A path without "/" makes substring throw, which the catch
                // prints.
                mSyncNotificationHelper.totalRequestUpdate(uploadFileCount, totalCount, filepath.substring(0, filepath.lastIndexOf("/")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A pass is always queued so the next file can start after the cancel.
        Intent startServiceIntent = new Intent(getApplicationContext(), SyncUploadIntentService.class);
        startService(startServiceIntent);

    }

    void setisUploadStatusRunning(Boolean status) {
    }

    public class OtherFilesBackupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The message uses the counter stored by onSuccess, not the parameters: e.g. 12 gives "12"
     * followed by the files_synced text. The counter is reset to 0 for the next batch.
     */
    private void showNotificationWhenUploadFinished(int totalFilesSynced, int totalFilesSynced_taskbar, String uploadPath) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
        SharedPreferences preferenceObj = getApplicationContext().getSharedPreferences("IDrivePrefFile", 0);
        SharedPreferences.Editor editor = preferenceObj.edit();
        int totalFilesUploaded = preferenceObj.getInt("sync_upload_filecount", 0);
        TotalUploadedFileCount = totalFilesUploaded;
        String messageWhenFishished = TotalUploadedFileCount + getResources().getString(R.string.files_synced);
        editor.putInt("sync_upload_filecount", 0);
        editor.commit();
        long whendiswhen = System.currentTimeMillis();
        // Posted on channel "435265", which Utility creates before notify for newer Android
        // versions.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),"435265");
        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
        notificationBuilder.setContentTitle("IDrive Online");
        notificationBuilder.setContentText(messageWhenFishished);
        notificationBuilder.setTicker(messageWhenFishished);
        notificationBuilder.setWhen(whendiswhen);
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setAutoCancel(true);

        Intent notificationIntent = new Intent(this.getApplicationContext(), SyncFileListActivity.class);
        // Tapping opens SyncFileListActivity on the upload folder: "/Backup/Photos" gives
        // drivename "Photos" and drivepath "/Backup/Photos"; an empty path opens "/".
        if (uploadPath != null && !uploadPath.equals("")) {
            notificationIntent.putExtra("drivename", uploadPath.substring(uploadPath.lastIndexOf("/") + 1));
            notificationIntent.putExtra("drivepath", uploadPath);
        } else {
            notificationIntent.putExtra("drivename", "");
            notificationIntent.putExtra("drivepath", "/");
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this
                .getApplicationContext());
        try {
            // The parent stack from DashboardActivityNew gives Back a destination; a failure to
            // build it is printed and the single intent is still used.
            stackBuilder.addParentStack(DashboardActivityNew.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, replacing its extras
        // each time.
        PendingIntent pendingIntent = stackBuilder
                .getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);
        Utility.createNotificationsForOreoAndAbove(notificationManager,"435265","Sync Backup");

        notificationManager.notify(77345678, notificationBuilder.build());

        // Clears the rows uploads marked "1" once the batch is reported, then tells local
        // listeners the sync finished.
        Utility.removeAllFilesFromUpload(this.getApplicationContext(), "1");

        sendBroadcastForUploadFinished();

    }

    private void sendBroadcastForUploadFinished() {
        // Local broadcast, seen only by receivers registered with LocalBroadcastManager in this
        // app.
        Intent intent = new Intent("com.dordero.android.idriveonline.upload.syncfinishedreceiver");
        LocalBroadcastManager.getInstance(this.getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * The path of the file being uploaded now, or null when none runs.
     */
    public String getUploadingFile() {
        // Reads the in-flight map, which is emptied after every upload end.
        return runningTaskPath.get("path");
    }

    /**
     * Cancels the upload of the given file and drops it from the queue (see
     * removeTaskWithPath_cancel).
     */
    public void removeTaskWithPath(String path) {
        // Same behavior as removeTaskWithPath_cancel, including queuing a new pass.
        removeTaskWithPath_cancel(path);
    }

    /**
     * Remove-all of the queue: the rows are already deleted, so every queued task is dropped and a
     * running upload cancelled. The path argument is not used (callers pass "").
     */
    public void removeTaskWithPath1(String path) {
        // Iterates over a copy of the keys because each cancel removes its key from the map; with
        // three entries, three passes are queued.
        for (String taskPath : new java.util.ArrayList<String>(uploadTaskMap.keySet())) {
            removeTaskWithPath_cancel(taskPath);
        }
    }

    /**
     * Refreshes the notification for the folder of the file being uploaded ("" when none runs).
     */
    void updateNotification() {
        // Falls back to "" when no upload is in flight.
        String folderPath = runningTaskPath.get("uploadpath");
        updateNotification(folderPath != null ? folderPath : "");
    }

    void updateNotification(String folderPath) {
        // Recounts status-"0" files each call. At zero it sets the finished flag and queues a
        // pass, whose idle branch posts the finished notification if a progress helper exists.
        uploadFileCount = Utility.getRemaingFilesForSyncUpload(this.getApplicationContext(), "0");
        if (uploadFileCount != 0) {
            if (mSyncNotificationHelper == null) {
                mSyncNotificationHelper = new SyncNotificationHelper(this.getApplicationContext());
                mSyncNotificationHelper.createNotification(uploadFileCount, totalCount, folderPath);
            } else {
                mSyncNotificationHelper.totalRequestUpdate(uploadFileCount, totalCount, folderPath);
            }
        } else {
            showFinishedNotification = true;
            Intent startServiceIntent = new Intent(
                    getApplicationContext(),
                    SyncUploadIntentService.class);
            startService(startServiceIntent);
        }
    }

}
