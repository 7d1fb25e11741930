/*
 * Posts and cancels the restore notifications: paused warnings, a progress count, and a final
 * summary. Every notice goes out under the one NOTIFICATION_ID, so each post replaces the one
 * before it. The posting methods store the NotificationManager in a shared field, and completed
 * reads it from there, so completed needs one of them to have run first. The finished-download
 * path also resets the saved progress counts, cancels the network and battery watchers and clears
 * the download table in the database. A single instance is shared through a holder class.
 */
package com.dordero.android.idriveonline.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DownloadsListActivity;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.services.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.services.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.jobIntentService.BatteryChangeService;

public class IDriveRestoreNotificationHelper {

    private static final String CHANNEL_ID = "435264";
    /**
     * Job ids handed to JobScheduler.cancel; they only have an effect if the jobs were scheduled
     * under the same ids.
     */
    private static final int JOB_ID_FOR_NETWORK_CHANGE = 11111000;
    private static final int JOB_ID_FOR_BATTERY_CHANGE = 1111100000;

    private Context mContext;
    private NotificationManager mNotificationManager;
    /**
     * Every notification here uses this one id, so posting any of them replaces the last and
     * completed removes whichever is showing.
     */
    private int NOTIFICATION_ID = 123456777;

    private IDriveRestoreNotificationHelper (){}
    public static IDriveRestoreNotificationHelper getInstance(){
        return Loader.INSTANCE;
    }
    /**
     * The holder class is initialized only on the first getInstance call, and class initialization
     * ensures exactly one instance across threads.
     */
    private static class Loader{
        static final IDriveRestoreNotificationHelper INSTANCE = new IDriveRestoreNotificationHelper();
    }


    /**
     * Posts a paused notice whose body is the given status text; tapping it opens SettingsActivity
     * and dismisses the notice.
     */
    public void createWifiCellularNotification(String stauts, Context context) {
        // The manager is fetched once and kept in the shared field that completed also reads.
        if(mNotificationManager == null)
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        CharSequence tickerText = context.getResources().getString(R.string.app_name);
        String appName = context.getResources().getString(R.string.restore_paused);
        String text = stauts;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);

        builder.setContentTitle(appName);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setTicker(text);
        builder.setWhen(when);

        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        Utility.createNotificationsForOreoAndAbove(mNotificationManager, CHANNEL_ID, "Restore");
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    /**
     * Same paused notice, except that tapping it opens FileListActivity and the notice stays after
     * being tapped, since auto-cancel is not set.
     */
    public void createSpecialNotification(String stauts, Context context) {
        if(mNotificationManager == null)
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        CharSequence tickerText = context.getResources().getString(R.string.app_name);
        String appName = context.getResources().getString(R.string.restore_paused);
        String text = stauts;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        Utility.createNotificationsForOreoAndAbove(mNotificationManager, CHANNEL_ID, "Restore");
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);

        builder.setContentTitle(appName);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setTicker(text);
        builder.setWhen(when);

        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);
        Intent intent = new Intent(context, FileListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        mNotificationManager.notify(NOTIFICATION_ID, builder.build());

    }


    /**
     * Paused notice that opens SettingsActivity; unlike the other two paused variants it sets no
     * ticker text and checks the manager for null before posting.
     */
    public void createNotificationForWifiCellularData(String message, Context context) {
        if (mNotificationManager == null)
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();

        CharSequence tickerText = context.getResources().getString(R.string.app_name);
        String appName = context.getResources().getString(R.string.restore_paused);
        Utility.createNotificationsForOreoAndAbove(mNotificationManager, CHANNEL_ID, "Restore");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        Utility.createNotificationsForOreoAndAbove(mNotificationManager, CHANNEL_ID, "Restore");
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);

        builder.setContentTitle(appName);
        builder.setContentText(message);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setWhen(when);

        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, SettingsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        if (mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());

        }
    }



    /**
     * Posts progress text such as "<restoring text> 3<of text>10" for 3 of 10 files. The counts
     * are appended with no spaces, so the "of" string resource has to carry its own spacing.
     */
    public void createNotification(int filesDownloaded, int totalFiles, String message, String type, Context context) {
        // Always fetched again here, which also refreshes the shared field before any later call
        // to completed.
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String txtDisplay = context.getResources().getString(R.string.MESG_RESTORING_FILES) + " " + filesDownloaded + context.getResources().getString(R.string.of) + totalFiles;
        long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        Utility.createNotificationsForOreoAndAbove(mNotificationManager, CHANNEL_ID, "Restore");
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);

        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(txtDisplay);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(txtDisplay));
        builder.setTicker(txtDisplay);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);

        Intent intent = null;
        // Type "1" opens SyncFileListActivity and any other value opens FileListActivity; type
        // must not be null here, since equalsIgnoreCase is called on it directly.
        if (type.equalsIgnoreCase("1")) {
            intent = new Intent(context, SyncFileListActivity.class);
        } else {
            intent = new Intent(context, FileListActivity.class);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        try {
            // An IllegalArgumentException from notify is swallowed, so only that progress update
            // is dropped.
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (IllegalArgumentException e){

        }
    }

    /**
     * Builds progress from the saved counts, writes them back, and posts a notice that opens
     * DownloadsListActivity. Any exception is logged and ignored.
     */
    public void totalRequestUpdate(Context context){
        try {
            int statusDownloadInfoFinished = Utility.getStatusDownloadInfoFinished(context);
            int filesDownloadCount = Utility.getTotalFilesForDownload(context);
            // A finished count of 0 is shown as 1. With 0 finished and 5 files in total, the
            // notice reads 1 of 5 and (5, 1) is saved.
            if (statusDownloadInfoFinished == 0) {
                statusDownloadInfoFinished = 1;
            }
            // Counts that overshoot, such as 6 finished of 5, end the call with nothing saved or
            // posted; with 0 files in total the bumped count of 1 also stops here.
            if (statusDownloadInfoFinished > filesDownloadCount)
                return;
            // The total comes first and the finished count second, the same order used by the
            // reset to (0, 0) below.
            Utility.updateFilesDownloadCountInPref(context, filesDownloadCount,statusDownloadInfoFinished);

            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String txtDisplay = context.getResources().getString(R.string.MESG_RESTORING_FILES) + " " + statusDownloadInfoFinished + context.getResources().getString(R.string.of) + filesDownloadCount;
            long when = System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);

            builder.setContentTitle(context.getResources().getString(R.string.app_name));
            builder.setContentText(txtDisplay);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(txtDisplay));
            builder.setOnlyAlertOnce(true);
            builder.setWhen(when);
            builder.setOngoing(false);

            Intent intent = new Intent(context, DownloadsListActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            Utility. createNotificationsForOreoAndAbove(mNotificationManager, CHANNEL_ID, "Restore");
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());

        }catch (Exception e){
            Log.e("","");
            e.printStackTrace();
        }

    }


    /**
     * Uses the shared manager field, so one of the posting methods must have set it first.
     */
    public void completed(){
       mNotificationManager.cancel(NOTIFICATION_ID);
    }




        /**
         * Posts the final summary, then tears down the download state. The summary text is built
         * from the finished count before that count is reset, so this order has to stay.
         */
        public void showNotificationWhenDownloadFinished(String type, Context context) {
            NotificationManager notificationManager = null;
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            String message = Utility.getStatusDownloadInfoFinished(context) + context.getResources().getString(R.string.files_downloaded);
            String appName = context.getResources().getString(R.string.app_name);
            long when = System.currentTimeMillis();

            // Resets both saved counts to zero, so the next totalRequestUpdate starts again from
            // the bumped value of 1.
            Utility.updateFilesDownloadCountInPref(context, 0, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            Utility.createNotificationsForOreoAndAbove(notificationManager, CHANNEL_ID, "Restore");
            builder.setSmallIcon(R.drawable.idrive_logo_ticker);

            builder.setContentTitle(appName);
            builder.setContentText(message);
            // The expanded style has empty text, while the collapsed view shows the message set
            // just above.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));
            builder.setWhen(when);


            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(true);

            Intent launchIntent;
            // This path checks for null, so a null type falls through to FileListActivity.
            if (type != null && type.equalsIgnoreCase("1")) {
                launchIntent = new Intent(context, SyncFileListActivity.class);
            } else {
                launchIntent = new Intent(context, FileListActivity.class);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, builder.build());

            }
            // The application context is passed so these calls do not depend on the lifetime of
            // the caller's context.
            unRegisterReceivers(context.getApplicationContext());

            // Clears the download table and then removes rows for each of the listed statuses.
            Utility.clearDownloadTable(context);
            Utility.removeFileFromDownloadDB(context, "finished");
            Utility.removeFileFromDownloadDB(context, "cancelled");
            Utility.removeFileFromDownloadDB(context, "notinqueue");
            Utility.removeFileFromDownloadDB(context, "new");
            Utility.removeFileFromDownloadDB(context, "fileinqueue");
            Utility.removeFileFromDownloadDB(context, "started");
        }

    /**
     * On API 23 and above it cancels the network and battery jobs, each only when its receiver
     * reports that it is registered. Below API 23 it stops BatteryChangeService if that service is
     * running.
     */
    private void unRegisterReceivers(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler mJobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (new NetworkChangeBroadcastReceiverForNougatAndAbove().isRegistered(context)) {
                if (mJobScheduler != null)
                    mJobScheduler.cancel(JOB_ID_FOR_NETWORK_CHANGE);
            }
            if (new BatteryChangeBroadcastReceiverForNougatAndAbove().isRegistered(context)) {
                if (mJobScheduler != null)
                    mJobScheduler.cancel(JOB_ID_FOR_BATTERY_CHANGE);
            }
        } else {
            Intent batteryChangeListenerService = new Intent(context,
                    BatteryChangeService.class);
            if (Utility.isMyServiceRunning(context, "com.dordero.android.jobIntentService.BatteryChangeService")) {
                context.stopService(batteryChangeListenerService);
            }
        }
    }



}
