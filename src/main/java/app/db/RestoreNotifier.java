package app.db;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.services.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.services.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.util.IDriveApplication;

import app.util.AppLogger;
import app.util.AppUtils;

/**
 * Singleton that posts every restore notification under one fixed id, so each call replaces
 * whatever restore notification is currently shown.
 */
public class RestoreNotifier {

    /**
     * Taken from the first Context passed in and then reused by later calls, except where a method
     * fetches its own.
     */
    private NotificationManager notificationManager;
    /**
     * Every method posts with this id. Posting again updates the existing notification rather than
     * adding a second one.
     */
    private int notificationId = 123456777;

    private RestoreNotifier() {
    }

    public static RestoreNotifier getInstance() {
        return RestoreNotifier.InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that creation thread-safe.
     */
    private static class InstanceHolder {
        static final RestoreNotifier INSTANCE = new RestoreNotifier();
    }

    /**
     * Paused-restore notice whose tap opens SettingsActivity.
     */
    public void showRestorePausedSettingsNotification(String message, Context context) {

        //get the notification manager
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        long when = System.currentTimeMillis();

        Resources resource = context.getResources();
        String title = resource.getString(R.string.app_name);
        String issue = resource.getString(R.string.restore_paused);

        // All methods use channel "435264". Keep the id identical everywhere so restore
        // notifications stay in one channel.
        AppUtils.createQuietNotificationChannel(this.notificationManager, "435264", "Restore");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435264");
        AppUtils.createQuietNotificationChannel(this.notificationManager, "435264", "Restore");

        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
        builder.setContentTitle(issue);
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);

        Intent intent = new Intent(context, SettingsActivity.class);
        // Android 12+ requires FLAG_IMMUTABLE or FLAG_MUTABLE. FLAG_UPDATE_CURRENT refreshes a
        // matching existing PendingIntent instead of creating another.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, flags));

        if (this.notificationManager != null) {
            // show the notification
            this.notificationManager.notify(this.notificationId, builder.build());
        }
    }

    /**
     * Paused-restore notice whose tap opens FileListActivity.
     */
    public void showRestorePausedNotification(String message, Context context) {

        //get the notification manager
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        long when = System.currentTimeMillis();

        Resources resource = context.getResources();
        String title = resource.getString(R.string.app_name);
        String issue = resource.getString(R.string.restore_paused);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435264");
        AppUtils.createQuietNotificationChannel(this.notificationManager, "435264", "Restore");



        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
        builder.setContentTitle(issue);
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setTicker(message);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);

        Intent intent = new Intent(context, FileListActivity.class);
        // SINGLE_TOP reuses FileListActivity if it is already on top instead of stacking another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = 0;

        flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, flags));
        // show the notification
        this.notificationManager.notify(this.notificationId, builder.build());
    }

    /**
     * Final summary after a restore ends. It posts the count, cancels the network and battery
     * jobs, clears stored download state and reports to the server. It returns early, doing none
     * of this, without a valid username.
     */
    public void showNotificationWhenDownloadFinished2(String intentId, Context context) {
        if (!AppUtils.hasValidUsername(context))
            return;

        //get the notification manager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This one count feeds the message, the log line and the server report, so all three
        // agree.
        int downLoadedFilesCount = AppUtils.countFinishedDownloads(context);
        String message = "";

        // The count is joined to the resource text with no separator, e.g. 5 gives "5" plus the
        // text. The resource must carry its own leading space.
        if (downLoadedFilesCount == 0)
            message = context.getResources().getString(R.string.NO_FILES_DOWNLOADED);
        else
            message = downLoadedFilesCount + context.getResources().getString(R.string.files_downloaded);

        AppLogger.appendLog(context, "IDriveRestoreNotificationHelper -> showNotificationWhenDownloadFinished() :: downLoadedFilesCount :: " + downLoadedFilesCount);

        String title = context.getResources().getString(R.string.app_name);
        long when = System.currentTimeMillis();

        // Stored counts are reset to 0 and 0 before the notification is posted.
        AppUtils.saveDownloadCounts(context, 0, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435264");
        AppUtils.createQuietNotificationChannel(notificationManager, "435264", "Restore");
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);

        Intent intent = null;
        // Only "1", case-insensitive, opens the sync list. Null or any other value opens
        // FileListActivity.
        if (intentId != null && intentId.equalsIgnoreCase("1")) {
            intent = new Intent(context, SyncFileListActivity.class);
        } else {
            intent = new Intent(context, FileListActivity.class);
        }

        PendingIntent pendingIntent = null;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        builder.setContentIntent(pendingIntent);

        if (notificationManager != null) {
            notificationManager.notify(this.notificationId, builder.build());
        }

        // Job cancellation uses the application context rather than the caller's.
        Context appContext = context.getApplicationContext();
        cancelJobs(appContext);

        AppUtils.clearCache(context);

        // These stored entries are removed only after the notification is posted.
        AppUtils.removeStoredEntry(context, "finished");
        AppUtils.removeStoredEntry(context, "cancelled");
        AppUtils.removeStoredEntry(context, "notinqueue");
        AppUtils.removeStoredEntry(context, "new");
        AppUtils.removeStoredEntry(context, "fileinqueue");
        AppUtils.removeStoredEntry(context, "started");

        // The report is sent only while connected. There is no retry when offline.
        if (AppUtils.isNetworkConnected(context)) {
            AppUtils.reportToServer(context, "/sc/evs/downloadFile", downLoadedFilesCount + " File(s) restored", "false");
        }

        //revert default SMS handler
        if (!IDriveApplication.isAppRunning) {
            if (AppUtils.isDefaultSmsApp(context)) {
                AppUtils.revertDefaultSmsHandler(context);
            }
        }
    }


    /**
     * Progress notice in the form "<restoring text> x<of text>y". For example, 3 done of 10 gives
     * "... 3" + of + "10", so the "of" resource needs its own spaces.
     */
    public void showRestoreProgressNotification(Context context) {

        try {
            if (AppUtils.hasValidUsername(context)) {
                int downloadedFilesCount = AppUtils.countFinishedDownloads(context);
                int downloadsSize = AppUtils.getSettingsCount(context);

                //Make sure we do not show 0 of x - if it happens just add 1 to the downloaded files
                if (downloadedFilesCount == 0)
                        downloadedFilesCount = 1;

                //if there is an inconsistency return here
                if (downloadedFilesCount > downloadsSize)
                    return;

                //Save downloads info
                AppUtils.saveDownloadCounts(context, downloadsSize, downloadedFilesCount);

                NotificationCompat.Builder mBuilder = null;

                //get the notification manager
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mBuilder = new NotificationCompat.Builder(context, "435264");

                long when = System.currentTimeMillis();

                Resources resource = context.getResources();
                // downloadedFilesCount here is at least 1 and at most downloadsSize, because of
                // the checks above.
                String message = resource.getString(R.string.MESG_RESTORING_FILES) + " " + downloadedFilesCount + resource.getString(R.string.of) + downloadsSize;

                mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
                mBuilder.setContentTitle(resource.getString(R.string.app_name));
                mBuilder.setContentText(message);
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                mBuilder.setOnlyAlertOnce(true);
                mBuilder.setWhen(when);
                mBuilder.setOngoing(false);

                Intent intent = new Intent(context, DownloadsListActivity.class);
                PendingIntent pendingIntent = null;
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

                mBuilder.setContentIntent(pendingIntent);
                // This method is the only one to create the channel after building and just before
                // notify.
                AppUtils.createQuietNotificationChannel(notificationManager, "435264", "Restore");
                notificationManager.notify(this.notificationId, mBuilder.build());
            }
        } catch (Exception e) {
            // Any failure is swallowed so a progress update never throws to the caller.
            Log.e("", "");
            e.printStackTrace();
        }
    }

    /**
     * Cancels the network and battery jobs only if their receivers report them scheduled. The ids
     * must match those used when scheduling, since cancelling an unknown id does nothing.
     */
    private void cancelJobs(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int netwrokJobID = 11111000;
        NetworkChangeBroadcastReceiverForNougatAndAbove networkChangeBroadcastReceiverForNougatAndAbove = new NetworkChangeBroadcastReceiverForNougatAndAbove();
        boolean isNetwrokJobScheduled = networkChangeBroadcastReceiverForNougatAndAbove.isJobScheduled(context);
        if (isNetwrokJobScheduled && jobScheduler != null) {
            jobScheduler.cancel(netwrokJobID);
        }

        int batteryJobID = 1111100000;
        BatteryChangeBroadcastReceiverForNougatAndAbove batteryChangeBroadcastReceiverForNougatAndAbove = new BatteryChangeBroadcastReceiverForNougatAndAbove();
        boolean hasScheduledJob = batteryChangeBroadcastReceiverForNougatAndAbove.hasScheduledJob(context);
        if (hasScheduledJob && jobScheduler != null) {
            jobScheduler.cancel(batteryJobID);
        }
    }
}
