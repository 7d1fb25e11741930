/*
 * Reacts to connectivity broadcasts by querying content-provider tables for pending auto-upload
 * categories, downloads, gallery uploads, sync uploads and offline jobs, then starting,
 * rescheduling or pausing that work. When nothing is pending, onReceive cancels a scheduled job.
 * Otherwise it passes the connected state to a registered ConnectivityListener or, with none, to
 * onConnectivityChanged. A network counts as allowed when it is Wi-Fi, or any network when the
 * stored UploadMethod preference permits mobile data. The auto-upload check runs on its own thread
 * and can finish after onConnectivityChanged returns.
 */
package com.dordero.android.idriveonline.upload;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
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
import com.dordero.android.idriveonline.services.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;

import app.db.RestoreNotifier;

import app.upload3.BackupNotifier;

import app.upload.UtilityWorkManager;
import app.util.AppLogger;
import util.AppUtils;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;

/**
 * Built with a listener, it forwards connectivity events; built with no arguments, it handles them
 * itself through onConnectivityChanged.
 */
public class NetworkChangeBroadcastReceiverForMarshmallowAndBelow extends BroadcastReceiver
{
	private String tag = NetworkChangeBroadcastReceiverForMarshmallowAndBelow.class.getSimpleName();

    /**
     * Receives the connected flag and application context in place of onConnectivityChanged when
     * one was passed to the constructor.
     */
    public interface ConnectivityListener
    {
        public void onNetworkChanged(boolean isConnected, Context con);
    }

    /**
     * Leaves listener and messageHelper null, so onReceive falls back to onConnectivityChanged and
     * the disconnected path fetches the RestoreNotifier on first use.
     */
    public NetworkChangeBroadcastReceiverForMarshmallowAndBelow()
    {

    }

    /**
     * Set only by the one-argument constructor; onReceive copies it into a local before the null
     * check.
     */
    private ConnectivityListener listener ;
	/**
	 * Cached RestoreNotifier, filled by the one-argument constructor or lazily on the first
	 * paused-restore notification.
	 */
	private RestoreNotifier messageHelper = null;

    /**
     * Runs on a new thread that the caller does not wait for. When hasRecordsWithCode4 finds
     * records, categories are uploaded on Wi-Fi, or off Wi-Fi when mobile data is allowed; on
     * cellular without that permission nothing is uploaded. Otherwise UtilityWorkManager starts
     * the upload only for primary ids 1, 2, 6 and 7.
     */
    private void runUploadCheck(final Context context)
    {
        new Thread( new Runnable() {
            @Override
            public void run()
            {
                if (AppUtils.hasRecordsWithCode4(context)) {
                    /** cellular data allowed case **/
                    if(!isWifiConnected(context) && isUsingMobileData(context)){
                        UploadCategoriesHandler handler
                                = new UploadCategoriesHandler(context);
                        handler.uploadUnprocessedCategoriesWhenNoInternet();

                    }

                    else if(isWifiConnected(context)){
                        UploadCategoriesHandler handler
                                = new UploadCategoriesHandler(context);
                        handler.uploadUnprocessedCategoriesWhenNoInternet();
                    }
                } else {
                    int devID = AppUtils.getPrimaryId(context);
                    if(devID == 1 || devID == 2
                            || devID == 6 || devID == 7){
                        UtilityWorkManager.startUploadFromReceivers(context);
                    }
                }
                // Reached after either branch, even when no upload started, so the backup-updated
                // notice goes out on every check.
                resetUploadState(context);
            }
        }).start();
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, or null when there is
     * none, so callers must check for null before comparing.
     */
    private Integer getNetworkType(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE
        );
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            return activeNetwork.getType();
        }
        return null;
    }

    /**
     * A network that is still connecting counts as connected; a missing ConnectivityManager or
     * active network gives false.
     */
    private boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE
        );
        NetworkInfo activeInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return activeInfo != null && activeInfo.isConnectedOrConnecting();
    }

    /**
     * The null check must come first because getNetworkType returns null without an active
     * network; an active mobile network then fails the TYPE_WIFI comparison and gives false.
     */
    private boolean isWifiConnected(Context context)
    {
        Integer type = getNetworkType(context);
        return type != null && type.equals(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when at least one offline-info row has status new, started or failed. A query exception
     * is printed and read as nothing pending, and the finally block closes the cursor on every
     * path.
     */
    private boolean hasPendingOfflineJobs(Context context) {
        Cursor c = null;
        try {
            // sqlEscapeString quotes each literal, giving status = 'new' OR status = 'started' OR
            // status = 'failed'.
            String selection = "status = " +
                    DatabaseUtils.sqlEscapeString("new") + " OR " +
                    "status = " +
                    DatabaseUtils.sqlEscapeString("started") +
                    " OR " + "status = " +
                    DatabaseUtils.sqlEscapeString("failed");
            c = context.getContentResolver().query(MyIDriveOnlineProvider.OFFLINE_INFO_URI,
                    null, selection, null,
                    null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Same pattern against the download-info table, matching downloadfilestatus new, started or
     * fileinqueue.
     */
    private boolean hasPendingDownloads(Context context) {
        // check files in DB
        Cursor c = null;
        try {
            String selection = "downloadfilestatus = " +
                    DatabaseUtils.sqlEscapeString("new") + " OR " +
                    "downloadfilestatus = " +
                    DatabaseUtils.sqlEscapeString("started") +
                    " OR " + "downloadfilestatus = " +
                    DatabaseUtils.sqlEscapeString("fileinqueue");
            c = context.getContentResolver().query(MyIDriveOnlineProvider.DOWNLOAD_INFO_URI,
                    null, selection, null,
                    null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * No selection is passed, so any row in the selective-upload table counts as pending.
     */
    private boolean hasGalleryPendingFiles(Context context) {
        // check files in DB
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MyIDriveOnlineProvider.SELECTIVEUPLOADINFO_URI,
                    null, null, null,
                    null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Matches rows whose uploadstatus is the quoted string '0' or 'started'.
     */
    private boolean hasSyncPendingFiles(Context context) {
        // check files in DB
        Cursor c = null;
        try {
            String selection = "uploadstatus = " + DatabaseUtils.
                    sqlEscapeString("0")
                    + " OR " + "uploadstatus = " + DatabaseUtils.
                    sqlEscapeString("started");
            c = context.getContentResolver().query(MyIDriveOnlineProvider.SYNCUPLOADINFO_URI,
                    null, selection, null,
                    null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Also passes no selection, so any upload-category row counts as pending; the name and
     * from-module columns are joined into the sort-order argument.
     */
    private boolean hasAutoUploadPending(Context context) {
        // check files in DB
        Cursor c = null;
        try {
            String selection = UploadColumns.UPLOAD_CATEGORY_COL_NAME+","+UploadColumns.UPLOAD_CATEGORY_COL_FROM_MODULE;
            c = context.getContentResolver().query(MyIDriveOnlineProvider.UPLOADCATEGORYTABLE_URI,
                    null, null, null,
                    selection);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Only forwards to AppUtils.notifyBackupAllUpdated.
     */
    private void resetUploadState(Context context)
    {
        AppUtils.notifyBackupAllUpdated(context);
    }

    /**
     * True when the UploadMethod preference contains the substring data; an unset preference
     * defaults to an empty string and gives false.
     */
    private boolean isUsingMobileData(Context context)
    {
        SharedPreferences someData = context.getSharedPreferences(
                AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
        String languagePreference = someData.getString("UploadMethod", "");

        if(languagePreference.contains("data"))
            return true;

        return false;
    }

    /**
     * Receives the isNetworkConnected result from onReceive. When connected it handles
     * auto-upload, then downloads, then the three job services. When disconnected it marks
     * auto-upload completed, shows a paused-restore notice, and still enqueues the job services.
     */
    @SuppressWarnings("deprecation")
    public void onConnectivityChanged(boolean connected,Context context) {
	        if (connected)
	        {
                // On a disallowed network, the backup for the primary id is marked completed,
                // backup state is refreshed and a cellular-disconnected notice is sent instead of
                // running the check.
                if (hasAutoUploadPending(context)) {
                    if(isWifiConnected(context) || isUsingMobileData(context))  // connected with wifi or mobiledata (cellular)
                    {
                        runUploadCheck(context);
                    } else {
                        AppUtils.markStatusCompleted(context, AppUtils.getPrimaryId(context));
                        resetUploadState(context);
                        AppUtils.notifyCellularDisconnected(context);
                    }
                } else {
                    // Without pending categories the check still runs when Autocameraupload is
                    // true; it defaults to false when unset.
                    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                            AppUtils.getPrefsName(context.getApplicationContext()),
                            Context.MODE_PRIVATE);
                    boolean autoCameraUploadEnabled = prefs.getBoolean("Autocameraupload", false);
                    if (autoCameraUploadEnabled) {
                        runUploadCheck(context);
                    }
                }

                // On an allowed network, downloads are rescheduled only when isFeatureSupported is
                // false, with the cellular-restore flag cleared first. On a disallowed network the
                // key new is saved with the value fileinqueue, and a cellular-restored notice is
                // sent.
                if (hasPendingDownloads(context.getApplicationContext())) {
                    if (isWifiConnected(context.getApplicationContext()) ||
                            isUsingMobileData(context.getApplicationContext())) {
                        if (!AppUtils.isFeatureSupported(context.getApplicationContext())) {
                            UtilityWorkManager.clearCellularRestoreFlag(
                                    context.getApplicationContext());
                            UtilityWorkManager.
                                    scheduleDownloadIfAllowed(context.getApplicationContext());
                        }
                    } else {
                        // move new downloads back to the queue
                        AppUtils.saveKeyValue(context, "new", "fileinqueue");
                        AppUtils.notifyCellularRestored(context.getApplicationContext());
                    }
                }

                // The mobile-data and Wi-Fi branches take identical steps, while cellular without
                // permission enqueues nothing. Each service is skipped when isServiceRunning
                // reports it by its fully qualified class name, and it keeps the same id in every
                // branch.
                if(!isWifiConnected(context) && isUsingMobileData(context))
                {

                    if(hasGalleryPendingFiles(context.getApplicationContext())){
                        if(!AppUtils.isServiceRunning(context.getApplicationContext(),
                                "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService"))
                        {
                            Intent svcIntent1 = new Intent(
                                    context.getApplicationContext(),
                                    GalleryFileUploadJobIntentService.class);
                            GalleryFileUploadJobIntentService.enqueueUpload(
                                    context.getApplicationContext(), svcIntent1, 99002);
                        }
                    }

                    if(hasSyncPendingFiles(context.getApplicationContext()))
                    {
                        if(!AppUtils.isServiceRunning(context.getApplicationContext(),
                                "com.dordero.android.jobIntentService.SyncFileUploadJobIntentService"))
                        {
                            Intent svcIntent2 = new Intent(
                                    context.getApplicationContext(),
                                    SyncFileUploadJobIntentService.class);
                            SyncFileUploadJobIntentService
                                    .enqueueUpload(context.getApplicationContext(), svcIntent2, 99003);
                        }
                    }

                    if(hasPendingOfflineJobs(context.getApplicationContext()))
                    {
                        if(!AppUtils.isServiceRunning(context.getApplicationContext(),
                                "com.dordero.android.idriveonline.offline.OfflineJobIntentService"))
                        {
                            Intent svcIntent2 = new Intent(
                                    context.getApplicationContext(),
                                    OfflineJobIntentService.class);
                            OfflineJobIntentService
                                    .enqueueJob(context.getApplicationContext(),
                                            svcIntent2, 99004);
                        }
                    }
                }else if (isWifiConnected(context)){
                    if (hasGalleryPendingFiles(context.getApplicationContext())) {
                        if (!AppUtils.isServiceRunning(context.getApplicationContext(),
                                "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService")) {
                            Intent svcIntent1 = new Intent(
                                    context.getApplicationContext(),
                                    GalleryFileUploadJobIntentService.class);
                            GalleryFileUploadJobIntentService.enqueueUpload(
                                    context.getApplicationContext(), svcIntent1, 99002);
                        }
                    }

                    if(hasSyncPendingFiles(context.getApplicationContext()))
                    {
                        if(!AppUtils.isServiceRunning(context.getApplicationContext(),
                                "com.dordero.android.jobIntentService.SyncFileUploadJobIntentService"))
                        {
                            Intent svcIntent2 = new Intent(
                                    context.getApplicationContext(),
                                    SyncFileUploadJobIntentService.class);
                            SyncFileUploadJobIntentService
                                    .enqueueUpload(context.getApplicationContext(), svcIntent2, 99003);
                        }
                    }

                    if(hasPendingOfflineJobs(context.getApplicationContext()))
                    {
                        if(!AppUtils.isServiceRunning(context.getApplicationContext(),
                                "com.dordero.android.idriveonline.offline.OfflineJobIntentService"))
                        {
                            Intent svcIntent2 = new Intent(
                                    context.getApplicationContext(),
                                    OfflineJobIntentService.class);
                            OfflineJobIntentService
                                    .enqueueJob(context.getApplicationContext(),
                                            svcIntent2, 99004);
                        }
                    }
                }
            } else 	{ 
                // Unlike the connected path, resetUploadState is not called here after marking the
                // backup completed.
                if (hasAutoUploadPending(context)) {
                    AppUtils.markStatusCompleted(context, AppUtils.getPrimaryId(context));
                    AppUtils.notifyWifiUnavailable(context.getApplicationContext());
                }

                if (hasPendingDownloads(context.getApplicationContext())) {
                    // Fetches the singleton only while the field is still null, then caches it for
                    // later disconnections.
                    RestoreNotifier _messageHelper = messageHelper;
                    if (_messageHelper == null){
                        _messageHelper = RestoreNotifier.getInstance();
                        messageHelper = _messageHelper;
                    }
                    String message = context.getApplicationContext().getResources().getString(
                            R.string.internet_connection_not_available);
                    _messageHelper.showRestorePausedNotification(
                            message, context.getApplicationContext());
                }

                // The job services are enqueued even with no network, under the same
                // not-already-running checks.
                if(hasGalleryPendingFiles(context.getApplicationContext()))
                {
                    if(!AppUtils.isServiceRunning(context.getApplicationContext(),
                            "com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService"))
                    {
                        Intent svcIntent1 = new Intent(
                                context.getApplicationContext(),
                                GalleryFileUploadJobIntentService.class);
                        GalleryFileUploadJobIntentService.enqueueUpload(context.getApplicationContext(), svcIntent1, 99002);
                    }
                }

                if(hasSyncPendingFiles(context.getApplicationContext()))
                {
                    if(!AppUtils.isServiceRunning(context.getApplicationContext(),
                            "com.dordero.android.jobIntentService.SyncFileUploadJobIntentService"))
                    {
                        Intent svcIntent2 = new Intent(
                                context.getApplicationContext(),
                                SyncFileUploadJobIntentService.class);
                        SyncFileUploadJobIntentService
                                .enqueueUpload(context.getApplicationContext(), svcIntent2, 99003);
                    }
                }

                if(hasPendingOfflineJobs(context.getApplicationContext()))
                {
                    if(!AppUtils.isServiceRunning(context.getApplicationContext(),
                            "com.dordero.android.idriveonline.offline.OfflineJobIntentService"))
                    {
                        Intent svcIntent2 = new Intent(
                                context.getApplicationContext(),
                                OfflineJobIntentService.class);
                        OfflineJobIntentService
                                .enqueueJob(context.getApplicationContext(), svcIntent2, 99004);
                    }
                }
            }
	}

	/**
	 * Keeps the listener so onReceive forwards events to it, and fills messageHelper up front.
	 */
	public NetworkChangeBroadcastReceiverForMarshmallowAndBelow(ConnectivityListener connectivityListener)
	{
		listener = connectivityListener;
		messageHelper = RestoreNotifier.getInstance();
	}

	/**
	 * Handles only CONNECTIVITY_ACTION. Each pending-work check runs a content-provider query on
	 * the receiving thread.
	 */
	@Override
	public void onReceive(final Context context, Intent intent)
	{

		String action = intent.getAction();

		BackupNotifier.getInstance();

		RestoreNotifier.getInstance();

        if((action.equals(ConnectivityManager.CONNECTIVITY_ACTION)))
		{
			try
	        {
        		// The checks short-circuit at the first one that finds work. With nothing pending,
        		// job 11111000 is cancelled if NetworkChangeBroadcastReceiverForNougatAndAbove
        		// reports it scheduled, and the connectivity state is delivered nowhere.
        		if(!hasAutoUploadPending(context.getApplicationContext()) &&
						!hasPendingDownloads(context.getApplicationContext()) &&
								!hasGalleryPendingFiles(context.getApplicationContext()) &&
                                !hasSyncPendingFiles(context.getApplicationContext()) &&
                                !hasPendingOfflineJobs(context.getApplicationContext())
						)
				{
					JobScheduler jS = (JobScheduler)context.getSystemService(
                            Context.JOB_SCHEDULER_SERVICE
                    );
				    if(new NetworkChangeBroadcastReceiverForNougatAndAbove().isJobScheduled(context) &&
                            jS != null)
                    {
						jS.cancel(11111000);
					}
				} else {
					// A present listener takes over fully. Either target gets the application
					// context and a connected flag that counts connecting as connected.
					ConnectivityListener reference = listener;
					if (reference != null)
						reference.onNetworkChanged(isNetworkConnected(
								context.getApplicationContext()),
                                context.getApplicationContext()
						);
					else
						onConnectivityChanged(isNetworkConnected(
                                context.getApplicationContext()),
                                context.getApplicationContext()
                        );
				}
			}
			catch (Exception e)
	        {  
	            // Any exception from the checks, the scheduler or the handlers is logged with its
	            // stack trace instead of leaving onReceive.
	            AppLogger.appendLog(context,"---------> Exception in " +
                        "NetworkChangeBroadcastReceiverForMarshmallowAndBelow -> "
                        + "onReceive() <--------- "
                        + AppUtils.stackTraceToString(e));
	        }
		}
	}
}
