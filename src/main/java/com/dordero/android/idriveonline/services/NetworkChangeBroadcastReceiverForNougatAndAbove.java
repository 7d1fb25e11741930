/*
 * Starts pending upload, download, gallery, sync and offline work when the platform runs a network
 * job. It checks five content provider tables and decides what to start from three facts: whether
 * the device is online, whether it is on Wi-Fi, and whether mobile data upload is allowed. Job
 * work runs on one single-thread executor. onStartJob queues processJob, which starts services and
 * finishes the job only when all five tables are empty. onStopJob sets a stop flag and queues
 * rescheduleIfPending, which schedules the job again if any table still has work. A static
 * JobInfo, built by scheduleNetworkJob or found by isJobScheduled, is what scheduleJob and
 * rescheduleJob submit; onNetworkChanged applies the same start rules using the connection flag it
 * is given.
 */
package com.dordero.android.idriveonline.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.offline.OfflineJobIntentService;
import com.dordero.android.idriveonline.upload.NetworkChangeBroadcastReceiverForMarshmallowAndBelow;
import com.dordero.android.idriveonline.upload.NetworkChangeBroadcastReceiverForMarshmallowAndBelow.ConnectivityListener;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;

import app.db.RestoreNotifier;

import app.upload.UtilityWorkManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.UploadCategoriesHandler;
import util.AppUtils;
import app.util.UploadColumns;

/**
 * Runs as the JobService for job id 11111000 and also receives connectivity callbacks through
 * ConnectivityListener; both entry points lead to the same start rules.
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
public class NetworkChangeBroadcastReceiverForNougatAndAbove extends JobService implements ConnectivityListener {

    /**
     * Static, so every instance shares it; scheduleNetworkJob sets it when it builds a job,
     * isJobScheduled sets it when it finds the pending one, and scheduleJob and rescheduleJob do
     * nothing while it is still null.
     */
    private static JobInfo scheduledJobInfo;
    private String logTag = NetworkChangeBroadcastReceiverForNougatAndAbove.class.getSimpleName();

    /**
     * Created in onCreate with this service passed in; rescheduleIfPending later unregisters it
     * through AppUtils.unregisterReceiverSafely.
     */
    private NetworkChangeBroadcastReceiverForMarshmallowAndBelow marshmallowReceiver;
    /**
     * Null until onCreate runs; both disconnected branches check it before showing the
     * restore-paused notification.
     */
    private RestoreNotifier notifier = null;

    /**
     * One worker thread, so processJob and rescheduleIfPending run strictly one after another on
     * this instance and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by onStopJob and read first by processJob, so a processJob task still waiting in the
     * queue when a stop arrives starts no services.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        super.onCreate();

        // The receiver is given this service, which implements the receiver type's
        // ConnectivityListener interface, so connectivity changes it reports come back through
        // onNetworkChanged.
        marshmallowReceiver = new NetworkChangeBroadcastReceiverForMarshmallowAndBelow(this);
        notifier = RestoreNotifier.getInstance();
    }

    @Override
    public void onDestroy() {
        // Tasks already submitted still run; the worker thread ends once they are done.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY tells the system not to recreate the service after a kill that follows
        // a plain startService call; the real work of this service begins in onStartJob.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call starts its own plain thread outside the executor, so several calls can run at once
     * and alongside processJob. AppUtils.hasRecordsWithCode4 picks the route: the category handler
     * path or the primary id path.
     */
    private void runNetworkTasks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.hasRecordsWithCode4(getApplicationContext())) {
                    // The two conditions together amount to "Wi-Fi, or mobile data upload
                    // allowed", and both run the same handler. Example: on mobile with
                    // UploadMethod containing "data", the first test is true; on Wi-Fi the second
                    // is true; on mobile without that setting neither runs.
                    if (!isWifiConnected(getApplicationContext()) && isMobileDataUpload(getApplicationContext())) {
                        UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(NetworkChangeBroadcastReceiverForNougatAndAbove.this.getApplicationContext());
                        uploadCategoriesHandler.uploadUnprocessedCategoriesWhenNoInternet();
                    } else if (isWifiConnected(getApplicationContext())) {
                        UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(NetworkChangeBroadcastReceiverForNougatAndAbove.this.getApplicationContext());
                        uploadCategoriesHandler.uploadUnprocessedCategoriesWhenNoInternet();
                    }
                } else {
                    int primaryId = AppUtils.getPrimaryId(getApplicationContext());
                    // Only primary ids 1, 2, 6 and 7 start the upload through UtilityWorkManager;
                    // any other id, such as 3, leads only to the UI refresh below.
                    if (primaryId == 1 || primaryId == 2 || primaryId == 6 || primaryId == 7) {
                        UtilityWorkManager.startUploadFromReceivers(getApplicationContext());
                    }
                }

                //refresh ui
                refreshUploadState(getApplicationContext());
            }
        }).start();
    }

    /**
     * Gives the ConnectivityManager type constant of the active network, or null when there is no
     * active network, so callers must handle null.
     */
    private Integer getActiveNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        } else {
            return null;
        }
    }

    /**
     * Wi-Fi means the active type equals TYPE_WIFI; no active network gives false, so being on
     * mobile data and being offline both read as not on Wi-Fi.
     */
    private boolean isWifiConnected(Context context) {
        Integer activeNetworkType = getActiveNetworkType(context);
        if (activeNetworkType != null) {
            return activeNetworkType.equals(ConnectivityManager.TYPE_WIFI);
        } else {
            return false;
        }
    }

    /**
     * Offline work counts as pending when a row's status is new, started or failed, so failed rows
     * keep the job alive. Every has* method follows the same pattern: true only if the query
     * returns at least one row; a null cursor, an empty result or any exception gives false; and
     * the finally block closes the cursor on every path.
     */
    private boolean hasPendingOfflineItems(Context context) {
        Cursor cursor = null;
        try {

            // sqlEscapeString wraps each literal in SQL quotes, so the clause compares against
            // text values.
            String where = "status" + " = " + DatabaseUtils.sqlEscapeString("new") + " OR " +
                    "status" + " = " + DatabaseUtils.sqlEscapeString("started") + " OR " +
                    "status" + " = " + DatabaseUtils.sqlEscapeString("failed");

            // Null projection and selection args return all columns, with the values already
            // embedded in the where string.
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.offlineInfoUri, null, where, null, null);

            if (cursor == null || cursor.getCount() <= 0) return false;

            cursor.moveToFirst();

            return true;

        } catch (Exception e) {

            e.printStackTrace();

            return false;

        } finally {

            if (cursor != null) cursor.close();
        }
    }

    /**
     * Downloads count as pending when downloadfilestatus is new, started or fileinqueue.
     */
    private boolean hasPendingDownloads(Context context) {

        Cursor cursor = null;
        try {

            String where = "downloadfilestatus" + " = " + DatabaseUtils.sqlEscapeString("new") + " OR " +
                    "downloadfilestatus" + " = " + DatabaseUtils.sqlEscapeString("started") + " OR " +
                    "downloadfilestatus" + " = " + DatabaseUtils.sqlEscapeString("fileinqueue");

            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.downloadInfoUri, null, where, null, null);

            if (cursor == null || cursor.getCount() <= 0) return false;

            cursor.moveToFirst();

            return true;

        } catch (Exception e) {

            e.printStackTrace();

            return false;

        } finally {

            if (cursor != null) cursor.close();
        }
    }

    /**
     * No where clause, so any row in the selective upload table counts, whatever its state.
     */
    private boolean hasGalleryItems(Context context) {

        Cursor cursor = null;
        try {

            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.selectiveUploadInfoUri, null, null, null, null);

            if (cursor == null || cursor.getCount() <= 0) return false;

            cursor.moveToFirst();

            return true;

        } catch (Exception e) {

            e.printStackTrace();

            return false;

        } finally {

            if (cursor != null) cursor.close();
        }
    }

    /**
     * Sync uploads count as pending when uploadstatus is the quoted text "0" or "started"; other
     * values, such as a finished state, do not.
     */
    private boolean hasPendingUploads(Context context) {

        Cursor cursor = null;
        try {

            String where = "uploadstatus" + " = " + DatabaseUtils.sqlEscapeString("0") + " OR " +
                    "uploadstatus" + " = " + DatabaseUtils.sqlEscapeString("started");

            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.syncUploadInfoUri, null, where, null, null);

            if (cursor == null || cursor.getCount() <= 0) return false;

            cursor.moveToFirst();

            return true;

        } catch (Exception e) {

            e.printStackTrace();

            return false;

        } finally {

            if (cursor != null) cursor.close();
        }
    }

    /**
     * Any row in the upload category table counts. The sort order only orders the rows and does
     * not change the count, so it has no effect on the result.
     */
    private boolean hasCameraUploads(Context context) {

        Cursor cursor = null;
        try {

            String orderBy = UploadColumns.PRIMARY_SORT_COLUMN + "," + UploadColumns.SECONDARY_SORT_COLUMN;

            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null, null, orderBy);

            if (cursor == null || cursor.getCount() <= 0) return false;

            cursor.moveToFirst();

            return true;

        } catch (Exception e) {

            e.printStackTrace();

            return false;

        } finally {

            if (cursor != null) cursor.close();
        }
    }

    /**
     * Runs on the executor thread. It first starts whatever the current network allows, then calls
     * jobFinished only when all five tables are empty; while any table has rows the job stays
     * active until the system calls onStopJob. Passing false asks JobScheduler not to reschedule.
     * Exceptions are printed and swallowed, which leaves the job unfinished.
     */
    private void processJob(JobParameters params) {

        try {

            if (stopRequested.get()) return;

            startUploadServices(getApplicationContext());

            // The tables are queried again after startUploadServices, so rows for work queued just
            // above still count as pending and keep the job active.
            if (!hasCameraUploads(getApplicationContext()) && !hasPendingDownloads(getApplicationContext()) && !hasGalleryItems(getApplicationContext())
                    && !hasPendingUploads(getApplicationContext()) && !hasPendingOfflineItems(getApplicationContext())) {

                //complete this job
                jobFinished(params, false);
            }

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * True on every path tells JobScheduler the work continues on another thread and the job stays
     * active until jobFinished or onStopJob. The lambda captures params so that processJob
     * finishes this exact job.
     */
    @Override
    public boolean onStartJob(JobParameters params) {

        try {

            this.executor.submit(() -> {
                processJob(params);
            });

            return true;

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // Reached only if submit throws, for example when a task is rejected after onDestroy has
        // shut the executor down; true is still returned.
        return true;
    }

    /**
     * Unregisters the receiver first, then checks the same five tables as processJob. If any table
     * has rows, the shared JobInfo is submitted again; otherwise nothing is scheduled. Errors are
     * printed and ignored.
     */
    private void rescheduleIfPending() {

        try {

            //unregister receiver
            AppUtils.unregisterReceiverSafely(getApplicationContext(), marshmallowReceiver);

            if (hasCameraUploads(getApplicationContext()) || hasPendingDownloads(getApplicationContext()) || hasGalleryItems(getApplicationContext())
                    || hasPendingUploads(getApplicationContext()) || hasPendingOfflineItems(getApplicationContext())) {

                //schedule job again
                rescheduleJob(getApplicationContext());
            }


        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        try {

            // The flag is set before the task is queued, so any processJob still waiting ahead of
            // it in the single-thread queue returns without work.
            this.stopRequested.set(true);

            this.executor.submit(() -> {
                rescheduleIfPending();
            });

            // True asks JobScheduler to reschedule under its retry policy, in addition to any
            // schedule call rescheduleIfPending makes.
            return true;

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return true;
    }

    /**
     * Online state comes from AppUtils.isNetworkConnected. When online, camera uploads and
     * downloads start only on Wi-Fi or with mobile data upload allowed, and are otherwise marked
     * or flagged with a notice. Queued services then follow either the mobile-data path or the
     * Wi-Fi path. When offline, camera status is marked completed, a restore-paused notice may
     * show, and the three queued services are still enqueued.
     */
    private void startUploadServices(Context context) {

        Intent uploadIntent;

        if (AppUtils.isNetworkConnected(context)) {

            // Whenever AppUtils.isFeatureSupported returns true, nothing is started here even on a
            // usable network.
            if (hasCameraUploads(context)) {

                if (isWifiConnected(getApplicationContext()) || isMobileDataUpload(getApplicationContext())) {
                    if (!AppUtils.isFeatureSupported(context.getApplicationContext())) {
                        runNetworkTasks();
                    }
                } else {
                    // Reached online but off Wi-Fi without mobile data permission: the camera
                    // status for the primary id is marked completed, the UI is refreshed and the
                    // cellular notice is sent.
                    AppUtils.markStatusCompleted(context, AppUtils.getPrimaryId(context));
                    //ui update
                    refreshUploadState(getApplicationContext());
                    AppUtils.notifyCellularDisconnected(context);
                }
            } else {

                // With no camera category rows, network tasks still run if the Autocameraupload
                // preference is on; a missing preference reads as false.
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AppUtils.getPrefsName(context.getApplicationContext()), MODE_PRIVATE);
                if (prefs.getBoolean("Autocameraupload", false)) {

                    runNetworkTasks();
                }
            }

            // Downloads use the same Wi-Fi-or-mobile-data rule. When allowed, the cellular restore
            // flag is cleared before the download is scheduled; when not, the "new" key is saved
            // as "fileinqueue" and the user is notified.
            if (hasPendingDownloads(context.getApplicationContext())) {

                if (isWifiConnected(context.getApplicationContext()) || isMobileDataUpload(context.getApplicationContext())) {

                    if (!AppUtils.isFeatureSupported(context.getApplicationContext())) {
                        UtilityWorkManager.clearCellularRestoreFlag(context.getApplicationContext());
                        UtilityWorkManager.scheduleDownloadIfAllowed(context.getApplicationContext());
                    }

                } else {
                    //update flag
                    AppUtils.saveKeyValue(context, "new", "fileinqueue");

                    AppUtils.notifyCellularRestored(context.getApplicationContext());
                }
            }

            // queued work starts only on Wi-Fi, or off Wi-Fi when mobile data upload is allowed
            if (!isWifiConnected(getApplicationContext()) && isMobileDataUpload(getApplicationContext())) {
                // Mobile-data path. Each service is enqueued only if its table has rows and
                // AppUtils.isServiceRunning does not report that class name. Each service uses the
                // same job id, 99002, 99003 or 99004, wherever it is enqueued.
                if (hasGalleryItems(context.getApplicationContext())) {
                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), GalleryFileUploadJobIntentService.class);

                        GalleryFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99002);
                    }
                }

                if (hasPendingUploads(context.getApplicationContext())) {
                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.SyncFileUploadJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), SyncFileUploadJobIntentService.class);

                        SyncFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99003);
                    }
                }

                if (hasPendingOfflineItems(context.getApplicationContext())) {

                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), OfflineJobIntentService.class);

                        OfflineJobIntentService.enqueueJob(context.getApplicationContext(), uploadIntent, 99004);
                    }
                }

            } else {

                // Reached on Wi-Fi, or off Wi-Fi with mobile data upload not allowed. The second
                // case returns here, so nothing is queued. Example: mobile network active and
                // UploadMethod empty, so the branch above is skipped and this returns.
                if (!isWifiConnected(getApplicationContext())) {
                    return;
                }

                // On Wi-Fi the same three checks run as in the mobile-data path.
                if (hasGalleryItems(context.getApplicationContext())) {
                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), GalleryFileUploadJobIntentService.class);

                        GalleryFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99002);
                    }
                }

                if (hasPendingUploads(context.getApplicationContext())) {
                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.SyncFileUploadJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), SyncFileUploadJobIntentService.class);

                        SyncFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99003);
                    }
                }

                if (hasPendingOfflineItems(context.getApplicationContext())) {

                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), OfflineJobIntentService.class);

                        OfflineJobIntentService.enqueueJob(context.getApplicationContext(), uploadIntent, 99004);
                    }
                }

            }

        } else {

            // Offline: camera status for the primary id is marked completed with the
            // Wi-Fi-unavailable notice, and pending downloads get the paused notification with the
            // no-connection text.
            if (hasCameraUploads(context)) {
                AppUtils.markStatusCompleted(context, AppUtils.getPrimaryId(context));
                AppUtils.notifyWifiUnavailable(context.getApplicationContext());
            }

            if (hasPendingDownloads(context.getApplicationContext())) {
                if (notifier != null) {
                    notifier.showRestorePausedNotification(context.getApplicationContext().getResources().getString(R.string.internet_connection_not_available), context.getApplicationContext());
                }
            }

            // Gallery, sync and offline services are enqueued even without a connection, under the
            // same not-already-running check.
            if (hasGalleryItems(context.getApplicationContext())) {
                if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {

                    uploadIntent = new Intent(context.getApplicationContext(), GalleryFileUploadJobIntentService.class);

                    GalleryFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99002);
                }
            }

            if (hasPendingUploads(context.getApplicationContext())) {
                if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.SyncFileUploadJobIntentService")) {

                    uploadIntent = new Intent(context.getApplicationContext(), SyncFileUploadJobIntentService.class);

                    SyncFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99003);
                }
            }

            if (hasPendingOfflineItems(context.getApplicationContext())) {

                if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {

                    uploadIntent = new Intent(context.getApplicationContext(), OfflineJobIntentService.class);

                    OfflineJobIntentService.enqueueJob(context.getApplicationContext(), uploadIntent, 99004);
                }
            }
        }

    }

    /**
     * Called after network tasks finish and after camera status is marked completed; it only
     * forwards to AppUtils.notifyBackupAllUpdated.
     */
    private void refreshUploadState(Context context) {
        AppUtils.notifyBackupAllUpdated(context);
    }

    /**
     * Allowed when the UploadMethod preference contains "data" anywhere in its text; a missing
     * value becomes the empty string and gives false.
     */
    private boolean isMobileDataUpload(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), MODE_PRIVATE);

        if (prefs.getString("UploadMethod", "").contains("data")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Scans every pending job for id 11111000, the id scheduleNetworkJob builds with. A null list
     * from getAllPendingJobs gives false.
     */
    public boolean isJobScheduled(Context context) {

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        boolean hasBeenScheduled = false;

        List<JobInfo> scheduledJobs = scheduler.getAllPendingJobs();

        if (scheduledJobs == null)
            return hasBeenScheduled;

        for (int i = 0; i < scheduledJobs.size(); i++) {
            if (scheduledJobs.get(i).getId() == 11111000) {
                hasBeenScheduled = true;
                // Storing the pending JobInfo lets a later scheduleJob or rescheduleJob reuse it
                // even in a new process where the static field starts null.
                NetworkChangeBroadcastReceiverForNougatAndAbove.scheduledJobInfo = scheduledJobs.get(i);
                break;
            }
        }

        return hasBeenScheduled;
    }

    /** The same check under the name the upload and restore code uses. */
    public boolean isRegistered(Context context) {
        return isJobScheduled(context);
    }

    /** Builds the network job if none is pending and schedules it (scheduleNetworkJob). */
    public void registerJob(Context context) {
        scheduleNetworkJob(context);
    }

    /**
     * Builds a new JobInfo only when no job with id 11111000 is pending, then calls scheduleJob
     * either way. JobScheduler replaces a pending job that has the same id, so repeated calls
     * leave a single job.
     */
    public void scheduleNetworkJob(Context context) {

        if (!isJobScheduled(context)) {

            // The component is this class, so JobScheduler calls onStartJob on this service when
            // the job runs.
            JobInfo.Builder builder = new JobInfo.Builder(11111000, new ComponentName(context, NetworkChangeBroadcastReceiverForNougatAndAbove.class.getName()));
            // NETWORK_TYPE_ANY waits for some network, but once the override deadline passes the
            // job runs anyway, possibly offline; the offline branch of startUploadServices covers
            // that case.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setMinimumLatency(1000);//minimum one second wait before being scheduled
            builder.setOverrideDeadline(3000);//run at the latest after three seconds

            scheduledJobInfo = builder.build();
        }

        scheduleJob(context);
    }

    /**
     * Submits the shared JobInfo without checking for a pending job, so it depends on an earlier
     * build or lookup; while the field is null nothing is scheduled.
     */
    public void rescheduleJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduledJobInfo != null) {
            scheduler.schedule(scheduledJobInfo);
        }
    }

    public void scheduleJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduledJobInfo != null) {
            scheduler.schedule(scheduledJobInfo);
        }
    }

    /**
     * Applies the same rules as startUploadServices, but takes connectivity from isConnected
     * instead of AppUtils.isNetworkConnected. It runs on whatever thread delivers the callback,
     * not on the executor, and its has* checks query the provider on that thread.
     */
    @Override
    @SuppressLint("SpecifyJobSchedulerIdRange")
    public void onNetworkChanged(boolean isConnected, Context context) {

        if (isConnected) {

            Intent uploadIntent;

            if (hasCameraUploads(context)) {

                if (isWifiConnected(getApplicationContext()) || isMobileDataUpload(getApplicationContext())) {
                    if (!AppUtils.isFeatureSupported(context.getApplicationContext())) {
                        runNetworkTasks();
                    }
                } else {
                    AppUtils.markStatusCompleted(context, AppUtils.getPrimaryId(context));
                    //ui update
                    refreshUploadState(getApplicationContext());
                    AppUtils.notifyCellularDisconnected(context);
                }
            } else {

                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(AppUtils.getPrefsName(context.getApplicationContext()), MODE_PRIVATE);
                if (prefs.getBoolean("Autocameraupload", false)) {

                    runNetworkTasks();
                }
            }

            if (hasPendingDownloads(context.getApplicationContext())) {

                if (isWifiConnected(context.getApplicationContext()) || isMobileDataUpload(context.getApplicationContext())) {

                    if (!AppUtils.isFeatureSupported(context.getApplicationContext())) {
                        UtilityWorkManager.clearCellularRestoreFlag(context.getApplicationContext());
                        UtilityWorkManager.scheduleDownloadIfAllowed(context.getApplicationContext());
                    }

                } else {
                    //update flag
                    AppUtils.saveKeyValue(context, "new", "fileinqueue");

                    AppUtils.notifyCellularRestored(context.getApplicationContext());
                }
            }

            // queued work starts only on Wi-Fi, or off Wi-Fi when mobile data upload is allowed
            if (!isWifiConnected(getApplicationContext()) && isMobileDataUpload(getApplicationContext())) {
                if (hasGalleryItems(context.getApplicationContext())) {
                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), GalleryFileUploadJobIntentService.class);

                        GalleryFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99002);
                    }
                }

                if (hasPendingUploads(context.getApplicationContext())) {
                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.SyncFileUploadJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), SyncFileUploadJobIntentService.class);

                        SyncFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99003);
                    }
                }

                if (hasPendingOfflineItems(context.getApplicationContext())) {

                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), OfflineJobIntentService.class);

                        OfflineJobIntentService.enqueueJob(context.getApplicationContext(), uploadIntent, 99004);
                    }
                }

            } else {

                // On Wi-Fi the three queued services are checked; off Wi-Fi without mobile data
                // permission this returns before any of them.
                if (!isWifiConnected(getApplicationContext())) {
                    return;
                }

                if (hasGalleryItems(context.getApplicationContext())) {
                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), GalleryFileUploadJobIntentService.class);

                        GalleryFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99002);
                    }
                }

                if (hasPendingUploads(context.getApplicationContext())) {
                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.SyncFileUploadJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), SyncFileUploadJobIntentService.class);

                        SyncFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99003);
                    }
                }

                if (hasPendingOfflineItems(context.getApplicationContext())) {

                    if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {

                        uploadIntent = new Intent(context.getApplicationContext(), OfflineJobIntentService.class);

                        OfflineJobIntentService.enqueueJob(context.getApplicationContext(), uploadIntent, 99004);
                    }
                }

            }

        } else {

            // Disconnected: marks camera status, shows the paused download notice and enqueues
            // queued services exactly as the offline branch of startUploadServices does.
            Intent uploadIntent;

            if (hasCameraUploads(context)) {
                AppUtils.markStatusCompleted(context, AppUtils.getPrimaryId(context));
                AppUtils.notifyWifiUnavailable(context.getApplicationContext());
            }

            if (hasPendingDownloads(context.getApplicationContext())) {
                if (notifier != null) {
                    notifier.showRestorePausedNotification(context.getApplicationContext().getResources().getString(R.string.internet_connection_not_available), context.getApplicationContext());
                }
            }

            if (hasGalleryItems(context.getApplicationContext())) {
                if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {

                    uploadIntent = new Intent(context.getApplicationContext(), GalleryFileUploadJobIntentService.class);

                    GalleryFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99002);
                }
            }

            if (hasPendingUploads(context.getApplicationContext())) {
                if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.jobIntentService.SyncFileUploadJobIntentService")) {

                    uploadIntent = new Intent(context.getApplicationContext(), SyncFileUploadJobIntentService.class);

                    SyncFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), uploadIntent, 99003);
                }
            }

            if (hasPendingOfflineItems(context.getApplicationContext())) {

                if (!AppUtils.isServiceRunning(context.getApplicationContext(), "com.dordero.android.idriveonline.offline.OfflineJobIntentService")) {

                    uploadIntent = new Intent(context.getApplicationContext(), OfflineJobIntentService.class);

                    OfflineJobIntentService.enqueueJob(context.getApplicationContext(), uploadIntent, 99004);
                }
            }
        }

    }
}
