/*
 * A scheduled job that watches the battery while uploads or downloads are outstanding and restarts
 * that work once the charger is unplugged. scheduleJob builds job 1111100000 with a 10 to 30
 * second start window and stores it in the static pendingJobInfo, which enqueueJob and
 * rescheduleJob hand to the JobScheduler. Each run checks the upload category table and the
 * download table on a single worker thread. With nothing pending it finishes and schedules itself
 * again; otherwise it registers batteryReceiver, built with this service as its listener, whose
 * callback is onPowerStateChanged. onStopJob unregisters the receiver and reschedules while upload
 * rows remain.
 */
package com.dordero.android.idriveonline.services;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.BatteryChangeBroadcastReceiverForMarshmallowAndBelow;

import app.db.RestoreNotifier;

import app.upload.UtilityWorkManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.upload3.BackupNotifier;

import app.util.UploadCategoriesHandler;
import app.util.AppLogger;
import util.AppUtils;
import app.util.UploadColumns;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class BatteryChangeBroadcastReceiverForNougatAndAbove extends JobService implements
        BatteryChangeBroadcastReceiverForMarshmallowAndBelow.BatteryStateListener {

    private String logTag =
        BatteryChangeBroadcastReceiverForNougatAndAbove.class.
            getSimpleName();
    private BatteryChangeBroadcastReceiverForMarshmallowAndBelow batteryReceiver;
    /**
     * There is one worker thread, so runs submitted by onStartJob execute one after another, never
     * at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    BackupNotifier appState=null;
    RestoreNotifier locationHelper=null;
    /**
     * Static, so one JobInfo is shared by every instance in the process. It is null until
     * scheduleJob builds one or hasScheduledJob finds the pending job, and enqueueJob and
     * rescheduleJob do nothing while it is null.
     */
    private static JobInfo pendingJobInfo;

    /**
     * Runs on a new thread. When AppUtils.canStartUpload allows, the unprocessed categories are
     * uploaded straight away; otherwise the upload scheduler is started instead.
     */
    private void scheduleUploads(Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.canStartUpload(context)) {
                    new UploadCategoriesHandler(context).uploadUnprocessedCategoriesWhenLowBattery();
                } else {
                    AppUtils.startUploadScheduler(context);
                }


            }
        }).start();


    }

    /**
     * True when any download row has status "new", "started" or "fileinqueue". A null cursor or an
     * exception gives false, and the finally block closes the cursor even after the returns inside
     * the try.
     */
    private boolean hasPendingDownloads(Context context) {
        Cursor cursor=null;
        try {
            // Each status literal goes through sqlEscapeString, which wraps it in single quotes
            // and doubles any single quote inside.
            String selection =
                    "downloadfilestatus = " + DatabaseUtils.sqlEscapeString("new") + " OR " +
                            "downloadfilestatus = " + DatabaseUtils
                            .sqlEscapeString("started") + " OR " +
                            "downloadfilestatus = " + DatabaseUtils
                            .sqlEscapeString(
                                    "fileinqueue");
            cursor = context.getContentResolver()
                    .query(MyIDriveOnlineProvider.downloadInfoUri, null, selection,
                            null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null){
                cursor.close();
          }
        }
        return false;
    }


    /**
     * True when the upload category table has at least one row, which this class treats as uploads
     * being in progress. The sort order does not change the row count. Query failures are logged
     * and read as false.
     */
    private boolean isUploading(Context context) {
        Cursor cursorVideo=null;
        try {
            final String selectionOrderBy = UploadColumns.PRIMARY_SORT_COLUMN + "," + UploadColumns.SECONDARY_SORT_COLUMN;
            cursorVideo = context.getContentResolver()
                        .query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null,
                                null, selectionOrderBy);
            if(cursorVideo != null) {
                if (cursorVideo.getCount() > 0) {
                    cursorVideo.moveToFirst();
                    return true;
                } else {
                    return false;
                }
            }else{
                    return false;
            }
        } catch (Exception e) {
            AppLogger.log(context, logTag + " Exception in isUploadingModule() " + AppUtils.getStackTraceString(e));
        } finally {
            if (cursorVideo != null) {
                cursorVideo.close();
            }
        }
        return false;
    }

    private void runJob(JobParameters params) {

        try {
            // Nothing to upload or download: end this run without a retry and schedule the stored
            // job again. The receiver below is registered only when uploads or downloads remain.
            if (!isUploading(getApplicationContext()) && !hasPendingDownloads(getApplicationContext())) {
                jobFinished(params, false);
                enqueueJob(getApplicationContext());
                return;
            }
            // The receiver listens for both power connection and battery level changes, and it is
            // removed again in onStopJob.
            IntentFilter intentFilterCharging = new IntentFilter();
            intentFilterCharging.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilterCharging.addAction(Intent.ACTION_BATTERY_CHANGED);
            if (batteryReceiver!= null) {
                AppUtils.registerReceiver(getApplicationContext(), batteryReceiver, intentFilterCharging);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Acts only on disconnection; a connection does nothing here. It first clears the
     * "lowBatteryNotificationIsVisisble" flag. Uploads restart when upload rows exist, auto upload
     * is on, and Wi-Fi is connected or mobile data is allowed. Downloads are scheduled when
     * download rows are pending, under the same network rule.
     */
    @SuppressLint("SpecifyJobSchedulerIdRange")
    @Override
    public void onPowerStateChanged(boolean isPowerConnected, Context context) {

        if (!isPowerConnected) {

            final SharedPreferences preferences = context.getSharedPreferences(AppUtils.getPreferencesName(context), 0);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("lowBatteryNotificationIsVisisble", false);
            editor.apply();


            if (isUploading(context.getApplicationContext()) && AppUtils.isAutoUploadEnabled(context) && (AppUtils.isWifiConnected(context.getApplicationContext()) || (AppUtils.isMobileNetworkAllowed(context.getApplicationContext())))) {
                scheduleUploads(context.getApplicationContext());
            }
            if (hasPendingDownloads(context.getApplicationContext()) && (AppUtils.isWifiConnected(context.getApplicationContext()) || (AppUtils.isMobileNetworkAllowed(context.getApplicationContext())))) {
                UtilityWorkManager.scheduleDownloadIfAllowed(context.getApplicationContext());

            }


        }
    }

    /**
     * Searches the app's pending jobs for id 1111100000. On a match it also stores that JobInfo in
     * pendingJobInfo, so later enqueue and reschedule calls reuse it. A null list from the
     * scheduler gives false.
     */
    public boolean hasScheduledJob(Context context) {

        boolean hasJob=false;
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> pendingJobInfoList = jobScheduler.getAllPendingJobs();
        if (pendingJobInfoList == null) {
            return hasJob;
        }
        for (int i = 0; i < pendingJobInfoList.size(); i++) {
            if (pendingJobInfoList.get(i).getId() == (1111100000)) {
                pendingJobInfo = pendingJobInfoList.get(i);
                hasJob = true;
                break;

            }
        }
    return hasJob;
    }

    /** The same check under the name the upload and restore code uses. */
    public boolean isRegistered(Context context) {
        return hasScheduledJob(context);
    }

    /** Builds the battery job if none is pending and schedules it (scheduleJob). */
    public void registerJob(Context context) {
        scheduleJob(context);
    }

    /**
     * A new JobInfo is built only when no job with this id is pending; otherwise the one found by
     * hasScheduledJob is scheduled again. Scheduling a JobInfo whose id matches a pending job
     * replaces that job, so repeated calls keep a single job. The job may start after 10 seconds
     * and must start within 30.
     */
    public void scheduleJob(Context context) {
       if(!hasScheduledJob(context)) {
           JobInfo.Builder mJobBuilder =
                   new JobInfo.Builder(1111100000, new ComponentName(context,
                           BatteryChangeBroadcastReceiverForNougatAndAbove.class.getName()));
           mJobBuilder.setMinimumLatency(10000);
           mJobBuilder.setOverrideDeadline(30000);
           pendingJobInfo = mJobBuilder.build();
       }
       enqueueJob(context);

    }
    /**
     * Does the same work as enqueueJob. onStopJob uses it to put the job back while upload rows
     * remain.
     */
    public void rescheduleJob(Context context) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);;
        if(pendingJobInfo!=null) {
            jobScheduler.schedule(pendingJobInfo);
        }
    }
    /**
     * Hands the stored JobInfo to the scheduler. It does nothing while pendingJobInfo is null,
     * that is, before scheduleJob has built one or hasScheduledJob has found one.
     */
    public void enqueueJob(Context context) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);;
        if(pendingJobInfo!=null) {
            jobScheduler.schedule(pendingJobInfo);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Passes this service, which implements BatteryStateListener, to the receiver. The two
        // singletons are fetched once per service instance.
        batteryReceiver=new BatteryChangeBroadcastReceiverForMarshmallowAndBelow(this);
        appState=BackupNotifier.getInstance();
        locationHelper = RestoreNotifier.getInstance();

    }

    @Override
    public void onDestroy() {
        // The executor stops taking new runs, but tasks already submitted still run.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // If the service is started directly rather than run as a job, the system is not asked to
        // recreate it after it is killed.
        return START_NOT_STICKY;
    }


    @Override
    public boolean onStartJob(JobParameters params) {
        // The content queries in runJob happen on the worker thread rather than on the main
        // thread, where onStartJob is called.
        executor.submit(() -> runJob(params));
        // Returning true keeps the job running while the executor works; runJob calls jobFinished
        // only when nothing is uploading or downloading.
        return true;
    }

    /**
     * When the system stops the job, the receiver is removed and the job is finished with a retry
     * requested. If upload rows remain, the stored JobInfo is scheduled again. Returning true also
     * asks for a reschedule, and exceptions are printed and ignored.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            if (batteryReceiver != null) {

                AppUtils.unregisterReceiver(getApplicationContext(), batteryReceiver);
            }
            jobFinished(params, true);
            if (isUploading(getApplicationContext()) ) {
                rescheduleJob(getApplicationContext());

            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }
}
