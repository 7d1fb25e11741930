/*
 * Decides which pending uploads and downloads are handed to WorkManager as one-time work, and
 * keeps the uploaded-images table and the TLS and proxy checks used around backup. Each scheduling
 * method first runs guard checks from Utility. It then asks Utility for the next pending row and
 * enqueues FileuploadWorkManager or FilesDownloadWorkManager work under a unique name equal to the
 * file path, so one path never has two parallel unique chains. Before choosing REPLACE or KEEP,
 * the scheduling methods look at the existing WorkInfo list for that name. The rest builds bucket
 * paths for media files, records already-backed-up files in the provider table, and validates
 * certificate pins or a test connection through a given socket factory.
 */
package com.dordero.android.workmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.services.CreateBucketDedupClass;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.GetEVSDeviceListClass;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;

import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Every member is static and is called on the class itself, so the two flags below are shared by
 * every caller on every thread.
 */
public class UtilityWorkManager {

    /**
     * Holds the most recent result of the isWorkScheduled check. Each scheduling method writes it
     * right before reading it, so its value between calls carries no meaning. The method of the
     * same name is a separate member that Java resolves by the call syntax.
     */
    private static boolean  isWorkScheduled = false;

    /**
     * Holds the most recent result of a running-state check for a file or download row. As with
     * the flag above, it is written immediately before each read.
     */
    private static boolean isWorkScheduledRunning = false;

    /**
     * Checks the current backup info for the next source paths to be backed up
     * and schedules upload work for up to six of them.
     */
    public static void startUploadService(Context context) {

        try {

            // The guards run in a fixed order, and the first one that trips ends the call with
            // nothing scheduled: quotaCheck true, isBatteryLow true, storagePermissionEnabled
            // false. After the online test, sdCardCheck true also ends the call.
            if (Utility.quotaCheck(context)) {

                return;
            }

            if (Utility.isBatteryLow(context)) {

                return;
            }

            if (!(Utility.storagePermissionEnabled(context))) {

                return;

            }

            // When isOnline returns false, the method does nothing and reports nothing to the
            // caller.
            if (Utility.isOnline(context)) {

                if (Utility.sdCardCheck()) {

                    return;
                }

                HashMap<String, String> fileDetails = Utility.getNextUploadFilePathDetails(context);

                // A null lookup means no row is ready. The two status updates run once and the
                // lookup is retried a single time. If it is still null, the loop below never
                // starts.
                if (fileDetails == null) {

                    Utility.updateTransferredFilesStatusToFinished(context);

                    Utility.updateTrasferringFilesStatusToReadyToUpload(context);

                    fileDetails = Utility.getNextUploadFilePathDetails(context);
                }

                int nosOfWorksheduled = 0;
                // Caps one call at six enqueued requests whatever the lookup keeps returning. For
                // example, the counter goes 1 through 6 and the seventh test fails.
                while (fileDetails != null && nosOfWorksheduled < 6) {

                    String fileName = fileDetails.get("filepath");
                    String rowId = fileDetails.get("destpath");
                    nosOfWorksheduled++;

                    Data data = new Data.Builder().putString("filepath", fileName).putString("destpath", rowId).build();

                    Constraints myConstraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();

                      // Work already ENQUEUED or FAILED under this path (per the last WorkInfo
                      // entry) is replaced by a fresh request. Any other state, including no work
                      // at all, takes the else branch.
                      isWorkScheduled = isWorkScheduled(context, fileName);
                    if (isWorkScheduled == true) {

                        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                                .setInputData(data).setConstraints(myConstraints).addTag("uploadServiceWorkManagerTag").build();

                         // REPLACE cancels whatever unique work already exists under this path and
                         // enqueues the new request in its place.
                         WorkManager.getInstance(context.getApplicationContext()).
                                 beginUniqueWork(fileName, ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();

                    } else {

                        // Only the KEEP branch sets upload status "4" before enqueuing. The
                        // REPLACE branch leaves the row's status as it was.
                        Utility.changeUploadStatus(context, fileName, String.valueOf(4), rowId);

                        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                                .setInputData(data).setConstraints(myConstraints).addTag("uploadServiceWorkManagerTag").build();

                        // KEEP leaves an unfinished unique work of the same name untouched and
                        // drops this request. A finished or absent one lets the new request run.
                        WorkManager.getInstance(context.getApplicationContext()).
                                beginUniqueWork(fileName, ExistingWorkPolicy.KEEP, uploadWorkRequest).enqueue();
                    }

                    // The next row is fetched after each enqueue. Whether it differs from the last
                    // one depends on the lookup, which is why the counter bounds the loop.
                    fileDetails = Utility.getNextUploadFilePathDetails(context);
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop. It is printed and swallowed, and requests enqueued
            // before it stay queued.
            e.printStackTrace();
        }

    }

    /**
     * Runs the same guards as startUploadService but does not reset statuses when nothing is
     * pending. Each row it takes gets status "4" and a REPLACE request. After that it retries at
     * most one row from the failed-upload lookup.
     */
    public static void startUploadServiceOnSuccess(Context context) {

        try {

            if (Utility.quotaCheck(context)) {

                return;
            }

            if (Utility.isBatteryLow(context)) {

                return;
            }

            if (!(Utility.storagePermissionEnabled(context))) {

                return;

            }

            if (Utility.isOnline(context)) {

                if (Utility.sdCardCheck()) {

                    return;
                }

                HashMap<String, String> fileDetails = Utility.getNextUploadFilePathDetails( context);

                int nosOfWorksheduled = 0;
                // With the counter starting at 0 and the test "<= 2", one call enqueues up to
                // three requests (counts 0, 1 and 2).
                while (fileDetails != null && nosOfWorksheduled <= 2) {

                    String fileName = fileDetails.get("filepath");
                    String rowId = fileDetails.get("destpath");

                    // The status is written before the null check below, so a row whose path is
                    // null still gets status "4" but no work.
                    Utility.changeUploadStatus(context, fileName, String.valueOf(4), rowId);

                    Data data = new Data.Builder().putString("filepath", fileName).putString("destpath", rowId).build();

                    Constraints myConstraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();


                    OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                            .setInputData(data).setConstraints(myConstraints).addTag("uploadServiceWorkManagerTag").build();

                    // A null file path can't name a unique work, so the request is built but not
                    // enqueued in that case.
                    if (fileName != null) {
                        WorkManager.getInstance(context.getApplicationContext()).
                                beginUniqueWork(fileName, ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
                    }

                    nosOfWorksheduled++;

                    fileDetails = Utility.getNextUploadFilePathDetails( context);
                }

                // After the main batch, at most one row from the failed-upload lookup is
                // considered for a retry.
                HashMap<String, String> fileDetailsFailedGoing = Utility.getNextUploadFilePathDetailsForUploadFailed( context);

                if (fileDetailsFailedGoing != null) {

                    String fileName = fileDetailsFailedGoing.get("filepath");
                    String rowId = fileDetailsFailedGoing.get("destpath");

                    Data data = new Data.Builder().putString("filepath", fileName).putString("destpath", rowId).build();

                    Constraints myConstraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();

                    isWorkScheduled = isWorkScheduled(context, fileName);
                    // The failed row is re-queued only when its unique work is ENQUEUED or FAILED.
                    // A running, succeeded, cancelled or absent work leaves the row as it is.
                    if (isWorkScheduled) {

                        Utility.changeUploadStatus(context, fileName, String.valueOf(4), rowId);

                        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                                .setInputData(data).setConstraints(myConstraints).addTag("uploadServiceWorkManagerTag").build();

                        if (fileName != null) {
                            WorkManager.getInstance(context.getApplicationContext()).
                                    beginUniqueWork(fileName, ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();
                        }
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other two upload entry points, this one has no try/catch, so an exception from
     * Utility or WorkManager propagates to the receiver that called it. It handles at most one
     * queued row and one uploading row per call.
     */
    public static void startUploadServiceFromReceivers(Context context) {


        if (Utility.quotaCheck(context)) {

            return;
        }

        if (Utility.isBatteryLow(context)) {

            return;
        }

        if (!(Utility.storagePermissionEnabled(context))) {

            return;

        }

        if (Utility.isOnline(context)) {

            if (Utility.sdCardCheck()) {

                return;
            }

            // Picks one row from the in-queue lookup. It is re-enqueued with REPLACE only when the
            // existing work for that path is ENQUEUED or FAILED.
            HashMap<String, String> fileDetailsBacklog = Utility.getNextUploadFilePathDetailsForUploadInQueue( context);

            if (fileDetailsBacklog != null) {

                String fileName = fileDetailsBacklog.get("filepath");
                String rowId = fileDetailsBacklog.get("destpath");

                Data data = new Data.Builder().putString("filepath", fileName).putString("destpath", rowId).build();

                Constraints myConstraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                isWorkScheduled = isWorkScheduled(context, fileName);
                if (isWorkScheduled) {

                    OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                            .setInputData(data).setConstraints(myConstraints).addTag("uploadServiceWorkManagerTag").build();

                    WorkManager.getInstance(context.getApplicationContext()).
                            beginUniqueWork(fileName, ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();

                }
            }

            // Picks one row from the files-uploading lookup. isWorkScheduledRunning may cancel a
            // FAILED work and reset the row to status "0" as a side effect before the decision is
            // made.
            HashMap<String, String> fileDetailsFailedGoing = Utility.getNextUploadFilePathDetailsForFilesUploading( context);

            if (fileDetailsFailedGoing != null) {

                String fileName = fileDetailsFailedGoing.get("filepath");
                String rowId = fileDetailsFailedGoing.get("destpath");

                Data data = new Data.Builder().putString("filepath", fileName).putString("destpath", rowId).build();

                Constraints myConstraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                isWorkScheduledRunning = isWorkScheduledRunning(context, fileName, rowId);
                // A row whose last work entry is not RUNNING gets a new REPLACE request. This also
                // covers rows with no work at all, so an orphaned uploading row is restarted.
                if (!isWorkScheduledRunning) {

                    OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FileuploadWorkManager.class)
                            .setInputData(data).setConstraints(myConstraints).addTag("uploadServiceWorkManagerTag").build();

                    WorkManager.getInstance(context.getApplicationContext()).
                            beginUniqueWork(fileName, ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();

                }

            }
        }

    }

    /**
     * Looks up the unique work named by the path and reports whether its last WorkInfo entry is
     * ENQUEUED or FAILED. An empty list, an ExecutionException or an InterruptedException all give
     * false.
     */
    private static boolean isWorkScheduled(Context context, String fileName) {


        ListenableFuture<List<WorkInfo>> workRequestlistenableFuture = WorkManager.getInstance(context.getApplicationContext()).getWorkInfosForUniqueWork(fileName);
        try {
            // get() blocks the calling thread until WorkManager answers, so this and the other
            // state checks must not run where blocking is unacceptable.
            final List<WorkInfo> workInfoList = workRequestlistenableFuture.get();

            if (workInfoList.size() == 0) {
                return false;
            }

            // Only the state of the last work info decides the result
            boolean running = false;
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                running = state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.FAILED;
            }

            return running;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports whether the last WorkInfo entry for the path is RUNNING. It also acts on the list:
     * every FAILED entry cancels the whole unique work and writes upload status "0" for the given
     * path and row id.
     */
    private static boolean isWorkScheduledRunning(Context context, String fileName, String rowId) {

        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        ListenableFuture<List<WorkInfo>> workRequestlistenableFuture = workManager.getWorkInfosForUniqueWork(fileName);
        try {
            final List<WorkInfo> workInfoList = workRequestlistenableFuture.get();

            if (workInfoList.size() == 0) {
                return false;
            }

            boolean running = false;
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();

                if (state == WorkInfo.State.FAILED) {
                    // The cancel runs once per FAILED entry, and later entries in the same list
                    // are still checked. The state read here came from the list fetched earlier,
                    // so it is not re-read after the cancel.
                    workManager.cancelUniqueWork(fileName);

                    Utility.changeUploadStatus(context, fileName, String.valueOf(0), rowId);
                }

                // Each iteration overwrites the result, so a RUNNING entry followed by any other
                // entry yields false.
                running = state == WorkInfo.State.RUNNING;

            }

            return running;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Download counterpart of isWorkScheduledRunning with the same last-entry rule. On a FAILED
     * entry it cancels the unique work and calls updateFileStatusInDownloadInfo with "failed" and
     * "new". That call is given no file, so it is not limited to this path.
     */
    private static boolean isDownloadWorkScheduledRunning(Context context, String fileName, String rowId) {

        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        ListenableFuture<List<WorkInfo>> workRequestlistenableFuture = workManager.getWorkInfosForUniqueWork(fileName);
        try {
            final List<WorkInfo> workInfoList = workRequestlistenableFuture.get();

            if (workInfoList.size() == 0) {
                return false;
            }

            boolean running = false;
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();

                if (state == WorkInfo.State.FAILED) {
                    workManager.cancelUniqueWork(fileName);

                    // The rowId parameter does not reach this call. The reset takes only the two
                    // status strings.
                    Utility.updateFileStatusInDownloadInfo(context, "failed", "new");
                }

                running = state == WorkInfo.State.RUNNING;

            }

            return running;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only when the last WorkInfo entry for the unique work named fileName is
     * CANCELLED. No work, a lookup error or an interrupt all give false. The call blocks on the
     * future like the other checks.
     */
    public static boolean isWorkCancelled(Context context, String fileName) {


        ListenableFuture<List<WorkInfo>> workRequestListenableFuture = WorkManager.getInstance(context.getApplicationContext()).getWorkInfosForUniqueWork(fileName);

        try {
            final List<WorkInfo> workInfoList = workRequestListenableFuture.get();


            if (workInfoList.size() == 0) {
                return false;
            }

            boolean running = false;
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                running = state == WorkInfo.State.CANCELLED;
            }

            return running;

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Download scheduler with the battery and permission guards but no quota or SD-card guard. It
     * takes up to six rows whose status is "new" and marks each "fileinqueue" before enqueuing
     * FilesDownloadWorkManager under the source path as unique name.
     */
    public static void startDownloadService(Context context) {


        try {

            if (Utility.isBatteryLow(context)) {

                return;
            }

            if (!(Utility.storagePermissionEnabled(context))) {

                return;

            }

            if (Utility.isOnline(context)) {

                // The result is sized without a null check. A null return therefore throws here
                // and lands in the catch at the end.
                HashMap<String, String> fileDetails = Utility.getFileDetailsOfNextDownloadPath( context, "new");

                // An empty map means no "new" rows. updateFileStatusInDownloadInfo is then called
                // with "failed", "started" and "fileinqueue", each paired with "new", and the
                // lookup runs once more.
                if (fileDetails.size() == 0) {

                    Utility.updateFileStatusInDownloadInfo(context, "failed", "new");

                    Utility.updateFileStatusInDownloadInfo(context, "started", "new");

                    Utility.updateFileStatusInDownloadInfo(context, "fileinqueue", "new");

                    fileDetails = Utility.getFileDetailsOfNextDownloadPath( context, "new");

                }

                int nosOfWorksheduled = 0;
                // The loop needs a non-null, non-empty map and fewer than six requests so far.
                while (fileDetails != null && nosOfWorksheduled < 6 && fileDetails.size() > 0) {

                    String downloadsrcfilepath = fileDetails.get("downloadsrcfilepath");
                    String downloadisfromsync = fileDetails.get("downloadisfromsync");
                    String downloaddestfilepath = fileDetails.get("downloaddestfilepath");
                    String deviceId = fileDetails.get("device_id_byserver");
                    String downloadisfromshare = fileDetails.get("downloadisfromshare");


                    nosOfWorksheduled++;

                    // The five strings read from the row are copied unchanged into the work input
                    // under the same keys, so the worker reads them by those names. A missing key
                    // is stored as null.
                    Data data = new Data.Builder().putString("downloadsrcfilepath", downloadsrcfilepath).putString("downloadisfromsync", downloadisfromsync)
                            .putString("downloaddestfilepath", downloaddestfilepath).putString("device_id_byserver", deviceId)
                            .putString("downloadisfromshare", downloadisfromshare)
                            .build();

                    Constraints myConstraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();


                    // The row is marked "fileinqueue" before the scheduling decision, so the next
                    // "new" lookup moves past it.
                    Utility.updateStatusDownloadInfo(downloadsrcfilepath, "fileinqueue", context, downloadisfromsync);


                    isWorkScheduled = isWorkScheduled(context, downloadsrcfilepath);
                    // This uses the same choice as the upload path: REPLACE when the existing work
                    // for the source path is ENQUEUED or FAILED, otherwise KEEP.
                    if (isWorkScheduled == true) {

                        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("downloadServiceWorkManagerTag").setInputData(data).setConstraints(myConstraints).build();

                        WorkManager.getInstance(context.getApplicationContext()).
                                beginUniqueWork(downloadsrcfilepath, ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();

                    } else {

                        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("downloadServiceWorkManagerTag").setInputData(data).setConstraints(myConstraints).build();

                        WorkManager.getInstance(context.getApplicationContext()).
                                beginUniqueWork(downloadsrcfilepath, ExistingWorkPolicy.KEEP, uploadWorkRequest).enqueue();
                    }

                    fileDetails = Utility.getFileDetailsOfNextDownloadPath( context, "new");
                }

            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, and requests already enqueued stay.
            e.printStackTrace();
        }

    }

    /**
     * Schedules at most one "new" download per call. Its reset on an empty lookup covers only
     * "failed" and "fileinqueue", not "started" as startDownloadService does.
     */
    public static void startDownloadServiceOnSuccess(Context context) {
        try {

            if (Utility.isBatteryLow(context)) {

                return;
            }

            if (!(Utility.storagePermissionEnabled(context))) {

                return;

            }


            if (Utility.isOnline(context)) {

                HashMap<String, String> fileDetails = Utility.getFileDetailsOfNextDownloadPath( context, "new");

                // The map is sized before its null test, so a null lookup throws into the catch
                // below.
                if (fileDetails.size() == 0) {

                    Utility.updateFileStatusInDownloadInfo(context, "failed", "new");

                    Utility.updateFileStatusInDownloadInfo(context, "fileinqueue", "new");

                    fileDetails = Utility.getFileDetailsOfNextDownloadPath( context, "new");

                }

                if (fileDetails != null && fileDetails.size() > 0) {

                    String downloadsrcfilepath = fileDetails.get("downloadsrcfilepath");
                    String downloadisfromsync = fileDetails.get("downloadisfromsync");
                    String downloaddestfilepath = fileDetails.get("downloaddestfilepath");
                    String deviceId = fileDetails.get("device_id_byserver");
                    String downloadisfromshare = fileDetails.get("downloadisfromshare");


                    Data data = new Data.Builder().putString("downloadsrcfilepath", downloadsrcfilepath).putString("downloadisfromsync", downloadisfromsync)
                            .putString("downloaddestfilepath", downloaddestfilepath).putString("device_id_byserver", deviceId)
                            .putString("downloadisfromshare", downloadisfromshare)
                            .build();

                    Constraints myConstraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();

                    Utility.updateStatusDownloadInfo(downloadsrcfilepath, "fileinqueue", context, downloadisfromsync);

                    isWorkScheduled = isWorkScheduled(context, downloadsrcfilepath);
                    if (isWorkScheduled == true) {

                        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("downloadServiceWorkManagerTag").setInputData(data).setConstraints(myConstraints).build();

                        WorkManager.getInstance(context.getApplicationContext()).
                                beginUniqueWork(downloadsrcfilepath, ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();

                    } else {

                        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("downloadServiceWorkManagerTag").setInputData(data).setConstraints(myConstraints).build();

                        WorkManager.getInstance(context.getApplicationContext()).
                                beginUniqueWork(downloadsrcfilepath, ExistingWorkPolicy.KEEP, uploadWorkRequest).enqueue();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules at most one "new" download with the same reset as startDownloadServiceOnSuccess.
     * It then looks at one "started" row and re-enqueues it when its work is no longer running.
     */
    public static void startDownloadServiceFromReceivers(Context context) {

        try {

            if (Utility.isBatteryLow(context)) {

                return;
            }

            if (!(Utility.storagePermissionEnabled(context))) {

                return;

            }

            if (Utility.isOnline(context)) {

                HashMap<String, String> fileDetails = Utility.getFileDetailsOfNextDownloadPath( context, "new");

                if (fileDetails.size() == 0) {

                    Utility.updateFileStatusInDownloadInfo(context, "failed", "new");

                    Utility.updateFileStatusInDownloadInfo(context, "fileinqueue", "new");

                    fileDetails = Utility.getFileDetailsOfNextDownloadPath( context, "new");

                }

                if (fileDetails != null && fileDetails.size() > 0) {

                    String downloadsrcfilepath = fileDetails.get("downloadsrcfilepath");
                    String downloadisfromsync = fileDetails.get("downloadisfromsync");
                    String downloaddestfilepath = fileDetails.get("downloaddestfilepath");
                    String deviceId = fileDetails.get("device_id_byserver");
                    String downloadisfromshare = fileDetails.get("downloadisfromshare");


                    Data data = new Data.Builder().putString("downloadsrcfilepath", downloadsrcfilepath).putString("downloadisfromsync", downloadisfromsync)
                            .putString("downloaddestfilepath", downloaddestfilepath).putString("device_id_byserver", deviceId)
                            .putString("downloadisfromshare", downloadisfromshare)
                            .build();

                    Constraints myConstraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();

                    Utility.updateStatusDownloadInfo(downloadsrcfilepath, "fileinqueue", context, downloadisfromsync);

                    isWorkScheduled = isWorkScheduled(context, downloadsrcfilepath);
                    if (isWorkScheduled == true) {

                        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("downloadServiceWorkManagerTag").setInputData(data).setConstraints(myConstraints).build();

                        WorkManager.getInstance(context.getApplicationContext()).
                                beginUniqueWork(downloadsrcfilepath, ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();

                    } else {

                        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("downloadServiceWorkManagerTag").setInputData(data).setConstraints(myConstraints).build();

                        WorkManager.getInstance(context.getApplicationContext()).
                                beginUniqueWork(downloadsrcfilepath, ExistingWorkPolicy.KEEP, uploadWorkRequest).enqueue();
                    }
                }



                /* Re-queue a started download whose work is no longer running */

                HashMap<String, String> fileDetailsGoing = Utility.getFileDetailsOfNextDownloadPath( context, "started");

                // The "started" lookup is tested for both null and empty, so a missing row skips
                // this block.
                if (fileDetailsGoing != null && fileDetailsGoing.size() > 0) {

                    String downloadsrcfilepath = fileDetailsGoing.get("downloadsrcfilepath");
                    String downloadisfromsync = fileDetailsGoing.get("downloadisfromsync");
                    String downloaddestfilepath = fileDetailsGoing.get("downloaddestfilepath");
                    String deviceId = fileDetailsGoing.get("device_id_byserver");
                    String downloadisfromshare = fileDetailsGoing.get("downloadisfromshare");


                    Data data = new Data.Builder().putString("downloadsrcfilepath", downloadsrcfilepath).putString("downloadisfromsync", downloadisfromsync)
                            .putString("downloaddestfilepath", downloaddestfilepath).putString("device_id_byserver", deviceId)
                            .putString("downloadisfromshare", downloadisfromshare)
                            .build();


                    // The destination path is passed where the check expects a row id, and the
                    // check uses it only in its signature. A FAILED work for the source path is
                    // cancelled inside the check before the result comes back.
                    isWorkScheduledRunning = isDownloadWorkScheduledRunning(context, downloadsrcfilepath, downloaddestfilepath);
                    if (!isWorkScheduledRunning) {

                        // Unlike every other request in this class, this one is built without the
                        // connected-network constraint, so it can start offline.
                        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("downloadServiceWorkManagerTag").setInputData(data).build();

                        WorkManager.getInstance(context.getApplicationContext()).
                                beginUniqueWork(downloadsrcfilepath, ExistingWorkPolicy.REPLACE, uploadWorkRequest).enqueue();

                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any row in the uploaded-images table has this gallery file name. The
     * lookup uses the name alone, whatever the path. A query exception gives false, and the cursor
     * is closed on every path.
     */
    public static boolean checkIfFileWithTheSameNameExists(Context context, String filePath, String fileName) {

        boolean isFileExists = false;

        Cursor cursorWithQuery = null;

        try {
            String WHERE_CONDITION = "galleryfilename" + " = ?";
            //Chose to retrieve all the columns
            String[] projection = null;
            //The values for the WHERE clause
            String[] selectionArgs = {fileName};
            //Execute the query
            cursorWithQuery = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_UPLOADED_IMAGES_ORIGINAL_PATH_TABLE,
                    projection,
                    WHERE_CONDITION,
                    selectionArgs,
                    null);

            // getCount() > 0 already implies moveToFirst() succeeds. Both must hold for true.
            if (cursorWithQuery != null && cursorWithQuery.getCount() > 0) {
                if (cursorWithQuery.moveToFirst()) {
                    isFileExists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorWithQuery != null) {
                cursorWithQuery.close();
            }
        }

        return isFileExists;
    }

    /**
     * Like the name-only check, but a row must match both the gallery file name and the gallery
     * source path. addUploadedFilesToUploadedImagesDB uses it to avoid inserting the same file
     * twice.
     */
    public static boolean checkFileNameWithFilePathExists(Context context, String filePath, String fileName, String rangeDownloadDestPath) {

        boolean isFileExists = false;

        Cursor cursorWithQuery = null;

        try {
            String WHERE_CONDITION = "galleryfilename" + " = ?" + " AND " + "gallerysourcepath"
                    + " = ?";
            //Chose to retrieve all the columns
            String[] projection = null;
            //The values for the WHERE clause
            String[] selectionArgs = {fileName, filePath};
            //Execute the query
            cursorWithQuery = context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_UPLOADED_IMAGES_ORIGINAL_PATH_TABLE,
                    projection,
                    WHERE_CONDITION,
                    selectionArgs,
                    null);

            if (cursorWithQuery != null && cursorWithQuery.getCount() > 0) {
                if (cursorWithQuery.moveToFirst()) {
                    isFileExists = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorWithQuery != null) {
                cursorWithQuery.close();
            }
        }

        return isFileExists;
    }

    /**
     * rangeDownloadDestPath must be non-null, because endsWith is called on it before any query.
     */
    public static void deleteFileFromUploadedImagesTable(Context context, String rangeDownloadDestPath) {

        // Matches the path itself and everything under it as a folder: "/Photos/a" removes
        // "/Photos/a" and everything under "/Photos/a/", but not "/Photos/ab/x.jpg". % and _ in the
        // path match literally.
        String folderPrefix = rangeDownloadDestPath.endsWith("/") ? rangeDownloadDestPath : rangeDownloadDestPath + "/";
        // The SQL escape character is a single backslash; the Java literal needs two. It must
        // agree with escapeLikePattern, which uses the same character.
        String where = "bucketpath" + " = ? OR " + "bucketpath" + " LIKE ? ESCAPE '\\'";

        context.getContentResolver().delete(
                MyIDriveOnlineProvider.CONTENT_URI_UPLOADED_IMAGES_ORIGINAL_PATH_TABLE,
                where,
                new String[]{rangeDownloadDestPath, escapeLikePattern(folderPrefix) + "%"}
        );

        Log.e("", "");
    }

    /**
     * The backslash is escaped first so the escapes added next are not doubled. For example,
     * "a_b%" becomes "a\_b\%", and "c\d" becomes "c\\d".
     */
    private static String escapeLikePattern(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Deletes rows whose bucket path is the folder part of filePath and whose gallery name equals
     * fileName. Both values are quoted inline with sqlEscapeString, which wraps them in single
     * quotes and doubles any embedded quote, so no selection args are passed.
     */
    public static void deleteFileFromUploadedImagesTable(Context context, String filePath, String fileName) {

        // The folder part is everything before the last slash. For example, "/Photos/a/x.jpg"
        // gives "/Photos/a". A path with no slash makes lastIndexOf return -1 and substring throw.
        String where = "bucketpath" + " = " + DatabaseUtils.sqlEscapeString(filePath.substring(0, filePath.lastIndexOf("/"))) +
                " AND " + "galleryfilename" + " = " + DatabaseUtils.sqlEscapeString(fileName);

        context.getContentResolver().delete(
                MyIDriveOnlineProvider.CONTENT_URI_UPLOADED_IMAGES_ORIGINAL_PATH_TABLE,
                where,
                null
        );
    }


    /**
     * Records the file in the uploaded images table when its destination path or hash
     * is already known as backed up. Returns true when the file was found backed up.
     */
    public static boolean addUploadedFilesToUploadedImagesDB(final HashMap<String, String> hashMapOfImages, Context appContext, String filePath, String fileName, String isFromSync, String deviceID, String folderName, ContentValues values, String mimeType, String hash, final HashMap<String, ArrayList<String>> listOfSourcePathAssociatedWithFileHash, int startIndex) {

        try {
            String rangeDownloadDestPath = "";
            String destpath = "";

            // Category "1" is stored for any MIME type containing "image" and "2" for all others.
            // The same test later chooses between the Photos and Videos path shapes.
            if (mimeType.contains("image")) {
                destpath = String.valueOf(1);

                // First candidate path, built from folder and file name. For example, with
                // isFromSync "no", deviceID "D1", folder "Camera" and file "a.jpg" it is
                // "/D1/Photos/Camera/a.jpg". With "yes" the device segment is left out.
                if (isFromSync.equalsIgnoreCase("yes")) {
                    rangeDownloadDestPath = "/Photos/" + folderName + "/" + fileName;
                }else {
                    rangeDownloadDestPath = "/" + deviceID + "/Photos/" + folderName + "/" + fileName;
                }

            } else
            {
                destpath = String.valueOf(2);

                if (isFromSync.equalsIgnoreCase("yes")) {
                    rangeDownloadDestPath = "/Videos/" + folderName + "/" + fileName;
                } else {
                    rangeDownloadDestPath = "/" + deviceID + "/Videos/" + folderName + "/" + fileName;
                }
            }

            values.put("uploadedimagesinfocategory", destpath);
            // Both maps are keyed by lower-cased paths, so the example above is looked up as
            // "/d1/photos/camera/a.jpg". The bucket path stored below keeps the original case.
            ArrayList<String> listOfHashAssociatedWithSourcePathInDB = listOfSourcePathAssociatedWithFileHash.get(rangeDownloadDestPath.toLowerCase());

            // && binds tighter than ||, so this matches when: sync is "yes", the path key exists
            // and isFileAlreadyBackedUp accepts the hash; or sync is "no" and the path key exists;
            // or sync is "no" and the hash is among the map's values. containsValue scans every
            // value.
            if (((hashMapOfImages.containsKey(rangeDownloadDestPath.toLowerCase()) && Utility.isFileAlreadyBackedUp(hash, listOfHashAssociatedWithSourcePathInDB)) && isFromSync.equalsIgnoreCase("yes")) || (hashMapOfImages.containsKey(rangeDownloadDestPath.toLowerCase()) && isFromSync.equalsIgnoreCase("no") || hashMapOfImages.containsValue(hash) && isFromSync.equalsIgnoreCase("no"))) {
                values.put("galleryfilename", fileName);
                values.put("gallerysourcepath", filePath);
                values.put("bucketpath", rangeDownloadDestPath);

                // The row is inserted only when no row already has this name and source path, so
                // repeated calls leave a single row and still return true.
                if (!UtilityWorkManager.checkFileNameWithFilePathExists(appContext, filePath, fileName, rangeDownloadDestPath)) {
                    insertDataToImageGalleryDatabase(appContext, values);
                }

                return true;

            } else {

                // Second candidate, derived from the file's own path instead of folderName. The
                // same three-part test is applied to it.
                if (mimeType.contains("image")) {

                    // Download-folder paths are cut at the first "Photos". For example,
                    // ".../Photos/Trip/a.jpg" with deviceID "D1" and sync "no" becomes
                    // "/D1/Photos/Trip/a.jpg".
                    if ((filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) && filePath.contains("Photos")) {

                        if (isFromSync.equalsIgnoreCase("yes")) {
                            rangeDownloadDestPath = "/" + filePath.substring(filePath.indexOf("Photos"));
                        } else {
                            rangeDownloadDestPath = "/" + deviceID + "/" + filePath.substring(filePath.indexOf("Photos"));
                        }

                        // Paths carrying a storage-root name are passed through
                        // selectedFile_incrementalCheckForPhotos, which the video branch below
                        // also uses.
                        if ((rangeDownloadDestPath.contains("External Storage") || rangeDownloadDestPath.contains("Internal Storage")) && rangeDownloadDestPath.contains("Photos")) {
                            rangeDownloadDestPath = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(rangeDownloadDestPath);
                        }

                    } else {

                        // Other paths are trimmed by getTrimedPathNewForCount. "/Photos" is added
                        // when missing, and for non-sync callers the device segment is prefixed.
                        rangeDownloadDestPath = UtilityBackupAll.getTrimedPathNewForCount(appContext, filePath, "Photos");

                        if (isFromSync.equalsIgnoreCase("yes")) {
                            if (!rangeDownloadDestPath.contains("Photos")) {
                                rangeDownloadDestPath = "/Photos" + rangeDownloadDestPath;
                            }
                        } else {
                            if (rangeDownloadDestPath.contains("Photos")) {
                                rangeDownloadDestPath = "/" + deviceID + rangeDownloadDestPath;
                            } else {
                                rangeDownloadDestPath = "/" + deviceID + "/Photos" + rangeDownloadDestPath;
                            }
                        }
                    }

                } else {

                    if ((filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) && filePath.contains("Videos")) {

                        if (isFromSync.equalsIgnoreCase("yes")) {
                            rangeDownloadDestPath = "/" + filePath.substring(filePath.indexOf("Videos"));
                        } else {
                            rangeDownloadDestPath = "/" + deviceID + "/" + filePath.substring(filePath.indexOf("Videos"));
                        }

                        if ((rangeDownloadDestPath.contains("External Storage") || rangeDownloadDestPath.contains("Internal Storage")) && rangeDownloadDestPath.contains("Videos")) {
                            rangeDownloadDestPath = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(rangeDownloadDestPath);
                        }

                    } else {

                        rangeDownloadDestPath = UtilityBackupAll.getTrimedPathNewForCount(appContext, filePath, "Videos");

                        if (isFromSync.equalsIgnoreCase("yes")) {
                            if (!rangeDownloadDestPath.contains("Videos")) {
                                rangeDownloadDestPath = "/Videos" + rangeDownloadDestPath;
                            }
                        } else {
                            if (rangeDownloadDestPath.contains("Videos")) {
                                rangeDownloadDestPath = "/" + deviceID + rangeDownloadDestPath;
                            } else {
                                rangeDownloadDestPath = "/" + deviceID + "/Videos" + rangeDownloadDestPath;
                            }
                        }
                    }
                }

                // Re-read for the second candidate, because the hash list belongs to the path key
                // and not to the file.
                ArrayList<String> list = listOfSourcePathAssociatedWithFileHash.get(rangeDownloadDestPath.toLowerCase());

                if (((hashMapOfImages.containsKey(rangeDownloadDestPath.toLowerCase()) && Utility.isFileAlreadyBackedUp(hash, list)) && isFromSync.equalsIgnoreCase("yes")) || (hashMapOfImages.containsKey(rangeDownloadDestPath.toLowerCase()) && isFromSync.equalsIgnoreCase("no") || hashMapOfImages.containsValue(hash) && isFromSync.equalsIgnoreCase("no"))) {
                    values.put("galleryfilename", fileName);
                    values.put("gallerysourcepath", filePath);
                    values.put("bucketpath", rangeDownloadDestPath);

                    if (!UtilityWorkManager.checkFileNameWithFilePathExists(appContext, filePath, fileName, rangeDownloadDestPath)) {
                        insertDataToImageGalleryDatabase(appContext, values);
                    }

                    return true;
                }

                // Third candidate, only for download-folder paths. This branch tests whether
                // filePath contains "Photos", not the MIME type, so a video stored under a Photos
                // folder is handled here.
                if ((filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) && filePath.contains("Photos")) {

                    if (isFromSync.equalsIgnoreCase("yes")) {
                        rangeDownloadDestPath = UtilityBackupAll.getTrimedPathNewForCount(appContext, filePath, "Photos");
                    } else {
                        // For non-sync callers the path is cut at "Photos", trimmed, and then
                        // given a device prefix. For example, "Photos/Trip/a.jpg" ends as "/D1/"
                        // followed by whatever the trim returns.
                        rangeDownloadDestPath = filePath.substring(filePath.indexOf("Photos"));
                        rangeDownloadDestPath = UtilityBackupAll.getTrimedPathNewForCount(appContext, rangeDownloadDestPath, "Photos");
                        rangeDownloadDestPath = "/" + deviceID + "/" + rangeDownloadDestPath;
                    }

                    if ((rangeDownloadDestPath.contains("External Storage") || rangeDownloadDestPath.contains("Internal Storage")) && rangeDownloadDestPath.contains("Photos")) {
                        rangeDownloadDestPath = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(rangeDownloadDestPath);
                    }

                    list = listOfSourcePathAssociatedWithFileHash.get(rangeDownloadDestPath.toLowerCase());

                    if (((hashMapOfImages.containsKey(rangeDownloadDestPath.toLowerCase()) && Utility.isFileAlreadyBackedUp(hash, list)) && isFromSync.equalsIgnoreCase("yes")) || (hashMapOfImages.containsKey(rangeDownloadDestPath.toLowerCase()) && isFromSync.equalsIgnoreCase("no") || hashMapOfImages.containsValue(hash) && isFromSync.equalsIgnoreCase("no"))) {
                        values.put("galleryfilename", fileName);
                        values.put("gallerysourcepath", filePath);
                        values.put("bucketpath", rangeDownloadDestPath);

                        if (!UtilityWorkManager.checkFileNameWithFilePathExists(appContext, filePath, fileName, rangeDownloadDestPath)) {
                            insertDataToImageGalleryDatabase(appContext, values);
                        }

                        return true;
                    }

                } else {
                    if ((filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) && filePath.contains("Videos")) {
                        if (isFromSync.equalsIgnoreCase("yes")) {
                            rangeDownloadDestPath = UtilityBackupAll.getTrimedPathNewForCount(appContext, filePath, "Videos");

                        } else {
                            rangeDownloadDestPath = filePath.substring(filePath.indexOf("Videos"));
                            rangeDownloadDestPath = UtilityBackupAll.getTrimedPathNewForCount(appContext, rangeDownloadDestPath, "Videos");
                            rangeDownloadDestPath = "/" + deviceID + "/" + rangeDownloadDestPath;
                        }

                        if ((rangeDownloadDestPath.contains("External Storage") || rangeDownloadDestPath.contains("Internal Storage")) && rangeDownloadDestPath.contains("Videos")) {
                            rangeDownloadDestPath = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(rangeDownloadDestPath);
                        }

                        list = listOfSourcePathAssociatedWithFileHash.get(rangeDownloadDestPath.toLowerCase());

                        if (((hashMapOfImages.containsKey(rangeDownloadDestPath.toLowerCase()) && Utility.isFileAlreadyBackedUp(hash, list)) && isFromSync.equalsIgnoreCase("yes")) || (hashMapOfImages.containsKey(rangeDownloadDestPath.toLowerCase()) && isFromSync.equalsIgnoreCase("no") || hashMapOfImages.containsValue(hash) && isFromSync.equalsIgnoreCase("no"))) {
                            values.put("galleryfilename", fileName);
                            values.put("gallerysourcepath", filePath);
                            values.put("bucketpath", rangeDownloadDestPath);

                            if (!UtilityWorkManager.checkFileNameWithFilePathExists(appContext, filePath, fileName, rangeDownloadDestPath)) {
                                insertDataToImageGalleryDatabase(appContext, values);
                            }

                            return true;
                        }
                    }
                }
            }

            // false means none of the candidates matched and nothing was inserted. The values
            // object still carries the category written above.
            return false;
        } catch (Exception e) {
            // Any exception, including a null mimeType, isFromSync or map argument, is printed and
            // reported as false.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Inserts the given values unchanged. addUploadedFilesToUploadedImagesDB fills
     * galleryfilename, gallerysourcepath, bucketpath and the category into the caller's own
     * ContentValues before calling this, so the caller's object keeps those keys.
     */
    public static void insertDataToImageGalleryDatabase(Context context, ContentValues values) {

        Uri prjtURITemp = MyIDriveOnlineProvider.CONTENT_URI_UPLOADED_IMAGES_ORIGINAL_PATH_TABLE;
        context.getContentResolver().insert(prjtURITemp, values);
    }

    /**
     * Reads the "dedup" preference on the calling thread and returns at once. The network work
     * runs on a new thread, and its outcome is not reported back to the caller.
     */
    public static void getDeviceIDForDuplicateCheck(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // An absent "dedup" preference counts as "no", so the device-list branch runs.
        final String dedup = prefs.getString("dedup", "no");

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {

                    if (dedup.equalsIgnoreCase("yes")) {
                        new CreateBucketDedupClass().createBucketDedup(context.getApplicationContext(), false);
                    } else {
                        // The device id is written through the editor created on the calling
                        // thread. apply() commits it asynchronously before the device list is
                        // fetched.
                        editor.putString("evsidentifier", Utility.getDeviceID(context));
                        editor.apply();

                        GetEVSDeviceListClass getEVSDeviceListClass = new GetEVSDeviceListClass(context.getApplicationContext(), true, false);
                        getEVSDeviceListClass.getDeviceList();
                    }
                } catch (Exception e) {
                    // Exceptions on the worker thread are printed there and never reach the
                    // caller.
                    e.printStackTrace();
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();

    }

    /**
     * Removes the cellular-restore notification flag only when it is present. apply() makes the
     * removal visible at once in memory and writes it to disk asynchronously.
     */
    public static void clearNotificationFlagRestore(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        if (sharedPreferences.contains("notification_cellular_restore")) {

            /** Removing the cellular restore notification flag from preferences */
            prefEditor.remove("notification_cellular_restore");
            prefEditor.apply();

        }

    }

    /**
     * Returns true as soon as any certificate in the trust-manager-verified chain has a public-key
     * SHA-256 pin in pins. It never returns false: a chain with no match, or an empty chain,
     * throws SSLPeerUnverifiedException listing each computed pin and subject.
     */
    public static boolean validatePinning(X509TrustManagerExtensions pinningTrustManager, HttpsURLConnection connection, Set<String> pins) throws SSLException {
        final String SHA256_STR = "SHA-256";
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(SHA256_STR);
            String msg = "";
            for (X509Certificate cert : trustedChain(pinningTrustManager, connection)) {
                // getEncoded() on the public key gives the DER-encoded subject public key info, so
                // the pin covers the key and not the whole certificate.
                byte[] der = cert.getPublicKey().getEncoded();
                md.update(der, 0, der.length);
                // digest() resets the MessageDigest, so each certificate is hashed on its own. The
                // pins set must therefore hold bare Base64 strings without the "sha256/" prefix
                // used in the message.
                String pin = Base64.encodeToString(md.digest(), Base64.NO_WRAP);

                msg += "    sha256/" + pin + " : " + cert.getSubjectDN().toString() + "\n";
                if (pins.contains(pin)) {
                    return true;
                }
            }
            // The message lists the pins of every certificate checked, in chain order, to show
            // which value would have matched.
            throw new SSLPeerUnverifiedException("Certificate pinning failure\n" +
                    "  Peer certificate chain:\n" + msg);
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
    }

    /**
     * Builds the chain that the platform trust manager accepts for the connection's host. The
     * connection must already be established, because getServerCertificates throws
     * IllegalStateException otherwise.
     */
    private static List<X509Certificate> trustedChain(X509TrustManagerExtensions trustManager, HttpsURLConnection connection) throws SSLException {
        Certificate[] serverCertsUntrusted = connection.getServerCertificates();
        // Copies into an X509Certificate array because checkServerTrusted needs that type. A
        // non-X.509 certificate would make the copy throw ArrayStoreException.
        X509Certificate[] serverCerts = Arrays.copyOf(serverCertsUntrusted, serverCertsUntrusted.length, X509Certificate[].class);
        String hostname = connection.getURL().getHost();
        try {
            // The auth type is fixed at "RSA" and the hostname comes from the connection URL. A
            // chain the trust manager rejects surfaces as SSLException.
            return trustManager.checkServerTrusted(serverCerts, "RSA", hostname);
        } catch (CertificateException e) {
            throw new SSLException(e);
        }
    }

    public static boolean validateSSLPinning(Context context, SSLSocketFactory sslSocketFactory, URL endpoint) {

        boolean isValidPin = false;

        String finalTestUrl = "";

        finalTestUrl = "https://ping.backup-host.example";

        HttpsURLConnection connection = null;

        try {
            connection = (HttpsURLConnection) new URL(finalTestUrl).openConnection();

            // The supplied factory replaces the default one, so the handshake uses whatever trust
            // and pinning that factory carries.
            connection.setSSLSocketFactory(sslSocketFactory);

            connection.connect();
            // getResponseCode() sends the request and waits for the status, which is logged
            // together with the flag.
            String msg = " : connection.connect() after status == " + connection.getResponseCode() + "  isValidPin  ==  " + isValidPin;
            AppLogger.log(context, msg);
            isValidPin = false;
        } catch (IOException e) {
            // Connect, handshake and read failures are printed here and do not propagate.
            e.printStackTrace();
            isValidPin = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
                isValidPin = false;
            }
        }
        return isValidPin;
    }

    /**
     * Throws IOException with the client-certificate message when a proxy host is set. Otherwise
     * it connects to the fixed test endpoint through the supplied factory and throws the same
     * message unless the status is 200. It returns normally only on a 200 response.
     */
    public static void validateSSLCertificate(Context context, SSLSocketFactory sslSocketFactory) throws IOException {

        String proxyDetails = getProxyDetails(context);

        if (proxyDetails != null) {

            // The JVM property is null when unset. Both that and an empty or literal "null" string
            // count as no proxy.
            if (proxyDetails.equalsIgnoreCase("null") || proxyDetails.isEmpty()) {
                // No proxy configured
            } else {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }
        }

        String finalTestUrl = "https://ping.backup-host.example";

        HttpsURLConnection connection = null;

        try {
            connection = (HttpsURLConnection) new URL(finalTestUrl).openConnection();

            connection.setSSLSocketFactory(sslSocketFactory);

            connection.connect();

            int responseCode = connection.getResponseCode();

            AppLogger.log(context, " : connection.connect() after status == " + responseCode);

            // Any status other than 200, for example 403 or a redirect, fails the check.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }
        } catch (IOException ex) {
            // Every IOException, including the non-200 one thrown just above, is replaced by a new
            // one with the same message and no cause. The caller can't tell a handshake failure
            // from a bad status.
            throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    /**
     * Returns the JVM's "http.proxyHost" property, which is null when no proxy is set. The empty
     * default is returned only when reading the property throws. Both outcomes are logged through
     * AppLogger.
     */
    public static String getProxyDetails(Context context) {
        String proxyAddress = "";

        try {
            proxyAddress = System.getProperty("http.proxyHost");

            String msg = "proxy Address ========   " + proxyAddress;
            AppLogger.log(context, msg);

        } catch (Exception ex) {
            String msg = "Exception in Utility -> getProxyDetails()------> " + Utility.getStackTrace(ex);
            AppLogger.log(context, msg);
        }

        return proxyAddress;
    }
}
