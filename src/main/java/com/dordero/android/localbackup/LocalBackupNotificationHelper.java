/*
 * Posts and clears local backup status notifications and refreshes the remaining-file count for
 * the category being backed up. Progress and status messages share one notification slot (id
 * 1119), so each new post replaces the last one, and the cancel methods or completed remove it.
 * Device failure messages use a second slot (1121). The status builders turn a message starting
 * with "0" into the completed text and give any other message the paused title. Progress updates
 * also read the current category from shared preferences, store a count label for it and send an
 * update broadcast.
 */
package com.dordero.android.localbackup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;

public class LocalBackupNotificationHelper {

    /**
     * These defaults are overwritten from string resources in the constructor.
     */
    private String UPLOAD_FINISHED = "Local Backup completed.";
    private String UPLOAD_PAUSED = "Local Backup paused.";
    private NotificationManager mNotificationManager;
    private Context mContext;
    /**
     * Built once from the first context passed to getInstance; contexts passed on later calls are
     * ignored.
     */
    private static LocalBackupNotificationHelper mLocalBackupNotificationHelper;

    public LocalBackupNotificationHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        UPLOAD_FINISHED = mContext.getResources().getString(R.string.local_Upload_is_completed);
        UPLOAD_PAUSED = mContext.getResources().getString(R.string.local_Upload_is_paused);
    }

    // Singleton pattern
    public static LocalBackupNotificationHelper getInstance(Context context) {
        if (mLocalBackupNotificationHelper == null) {
            mLocalBackupNotificationHelper = new LocalBackupNotificationHelper(context);
        }
        return mLocalBackupNotificationHelper;
    }

    public void cancelSpecialNotification() {
        // This cancels the same slot as cancelWifiCellularlNotification and completed, so it
        // removes whichever id-1119 notification was posted last, progress or status.
        mNotificationManager.cancel(1119);
    }

    public void cancelWifiCellularlNotification() {
        mNotificationManager.cancel(1119);
    }

    /**
     * msg must not be null, because startsWith is called on it before anything is posted.
     */
    public void createWifiCellularNotification(String msg) {
        long when = System.currentTimeMillis();
        String title = mContext.getResources().getString(R.string.idrivewifi_name);
        // A message such as "0 files left" is replaced by the completed text, so a zero count
        // reads as completed.
        if (msg.startsWith("0")) {
            msg = mContext.getResources().getString(R.string.local_Upload_is_completed);
        }
        // Any text other than the completed message switches the title to the paused string; the
        // completed message keeps the default title.
        if (!msg.equalsIgnoreCase(mContext.getResources().getString(R.string.local_Upload_is_completed))) {
            title = mContext.getResources().getString(R.string.local_Upload_is_paused);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setTicker(msg);
        // This is the only builder that sets BigTextStyle, so long messages can expand here and
        // are cut to one line in the others.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);
        // Tapping opens SettingsActivity; SINGLE_TOP reuses an instance already on top instead of
        // stacking a new one.
        Intent notificationIntent = new Intent(mContext, SettingsActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT keeps a matching existing PendingIntent and replaces its extras with
        // this intent's.
        PendingIntent contentIntent = PendingIntent
                .getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        mNotificationManager.notify(1119, notification);
    }

    /**
     * Same title and message rules as createWifiCellularNotification, but without the expandable
     * style, and a tap opens LocalBackupallActivtiy.
     */
    public void createSpecialNotification(String msg) {
        long when = System.currentTimeMillis();
        String title = mContext.getResources().getString(R.string.idrivewifi_name);
        if (msg.startsWith("0")) {
            msg = mContext.getResources().getString(R.string.local_Upload_is_completed);
        }
        if (!msg.equalsIgnoreCase(mContext.getResources().getString(R.string.local_Upload_is_completed))) {
            title = mContext.getResources().getString(R.string.local_Upload_is_paused);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setTicker(msg);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);

        Intent notificationIntent = new Intent(mContext, LocalBackupallActivtiy.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("ipaddress", "10.10.10.254");
        // Intents that differ only in extras match, so with request code 0 this PendingIntent is
        // the same one createDeviceAuthFailedNotification uses, and the last call sets its extras.
        PendingIntent contentIntent = PendingIntent
                .getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        mNotificationManager.notify(1119, notification);
    }

    public void createDeviceAuthFailedNotification(String msg) {
        // When Utility.getLogout returns true, nothing is posted.
        if (Utility.getLogout()) {
            return;
        }
        long when = System.currentTimeMillis();

        String title = mContext.getResources().getString(R.string.idrivewifi_name);
        if (msg.startsWith("0")) {
            msg = mContext.getResources().getString(R.string.local_Upload_is_completed);
        }
        if (!msg.equalsIgnoreCase(mContext.getResources().getString(R.string.local_Upload_is_completed))) {
            title = mContext.getResources().getString(R.string.local_Upload_is_paused);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setTicker(msg);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);
        // Auto-cancel dismisses the notification on tap; the id-1119 notifications stay until a
        // cancel method or completed runs.
        builder.setAutoCancel(true);

        Intent resultIntent = new Intent(mContext, LocalBackupallActivtiy.class);
        // This flag is the only difference from the special notification's intent, so the opened
        // activity can tell this route apart.
        resultIntent.putExtra("isFromLocalUploadNotification", true);
        resultIntent.putExtra("ipaddress", "10.10.10.254");
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent
                .getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        // Id 1121 keeps failure alerts separate from the progress slot, so posting or cancelling
        // 1119 leaves them in place, and a later failure replaces an earlier one.
        mNotificationManager.notify(1121, notification);

    }

    /**
     * Same checks and message rules as createDeviceAuthFailedNotification, but a tap opens
     * WifiNetworksListingActivity.
     */
    public void createDeviceConnFailedNotification(String msg) {

        if (Utility.getLogout()) {
            return;
        }
        long when = System.currentTimeMillis();

        String title = mContext.getResources().getString(R.string.idrivewifi_name);
        if (msg.startsWith("0")) {
            msg = mContext.getResources().getString(R.string.local_Upload_is_completed);
        }
        if (!msg.equalsIgnoreCase(mContext.getResources().getString(R.string.local_Upload_is_completed))) {
            title = mContext.getResources().getString(R.string.local_Upload_is_paused);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setTicker(msg);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        Intent resultIntent = new Intent(mContext, WifiNetworksListingActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent
                .getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        mNotificationManager.notify(1121, notification);

    }

    public void createNotification(int total, int completed) {
        // The count is appended directly to the resource text; with total 5 the text is the
        // uploads_remaining string followed by "5".
        String msg = mContext.getResources().getString(R.string.uploads_remaining) + total;
        long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
        builder.setContentTitle(mContext.getResources().getString(R.string.idrivewifi_name));
        builder.setContentText(msg);
        builder.setTicker(msg);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);

        Intent notificationIntent = new Intent(mContext, LocalBackupallActivtiy.class);
        notificationIntent.putExtra("ipaddress", "10.10.10.254");
        PendingIntent contentIntent = PendingIntent
                .getActivity(mContext, 1001, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        mNotificationManager.notify(1119, notification);
        // Each progress post also refreshes the category count label and sends the update
        // broadcast.
        sendBroadcastToBackupAll();
    }

    /**
     * Produces the same notification as createNotification, but without a ticker and with
     * SINGLE_TOP on the tap intent; posting under 1119 updates the existing notification in place.
     */
    public void totalRequestUpdate(int total, int completed) {

        Intent intent_view_album = new Intent(mContext, LocalBackupallActivtiy.class);
        intent_view_album.putExtra("ipaddress", "10.10.10.254");

        intent_view_album.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Flags are not part of intent matching, so this shares request code 1001 with
        // createNotification's PendingIntent and the two replace each other.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 1001, intent_view_album,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String msg = mContext.getResources().getString(R.string.uploads_remaining) + total;
        long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
        builder.setContentTitle(mContext.getResources().getString(R.string.idrivewifi_name));
        builder.setContentText(msg);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();

        mNotificationManager.notify(1119, notification);
        sendBroadcastToBackupAll();

    }

    public void completed() {
        // This only removes the progress slot; failure alerts under 1121 remain.
        mNotificationManager.cancel(1119);
    }

    private void sendBroadcastToBackupAll() {
        // The stored category name picks the counter to query; an unset or unrecognised value
        // matches no branch, so only the broadcast is sent.
        SharedPreferences settings = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String origincurrentlocalbackup = settings
                .getString("currentlocalbackup", "");

        if (origincurrentlocalbackup.equalsIgnoreCase("Photos")) {
            // A nonzero count becomes a label such as "12" followed by the LEFT string; zero
            // clears the label.
            int count = Utility.getAllImageFilesForLocalUpload_count(mContext);
            if (count != 0) {
                UtilityBackupAll.setcount_Type("Photos",
                        count + mContext.getResources().getString(R.string.LEFT));
            } else {
                UtilityBackupAll.setcount_Type("Photos", "");
            }
        } else if (origincurrentlocalbackup.equalsIgnoreCase("Videos")) {
            int count = Utility.getAllVideoFilesForLocalUpload_count(mContext);
            if (count != 0) {
                UtilityBackupAll.setcount_Type("Videos",
                        count + mContext.getResources().getString(R.string.LEFT));
            } else {
                UtilityBackupAll.setcount_Type("Videos", "");
            }
        } else if (origincurrentlocalbackup.equalsIgnoreCase("Music")) {
            int count = Utility.getAllMusicFilesForLocalUpload_count(mContext);
            if (count != 0) {
                UtilityBackupAll.setcount_Type("Music",
                        count + mContext.getResources().getString(R.string.LEFT));
            } else {
                UtilityBackupAll.setcount_Type("Music", "");
            }
        } else if (origincurrentlocalbackup.equalsIgnoreCase("Apps")) {
            int count = Utility.getAllApkFilesForLocalUpload_count(mContext);
            if (count != 0) {
                UtilityBackupAll.setcount_Type("Apps",
                        count + mContext.getResources().getString(R.string.LEFT));
            } else {
                UtilityBackupAll.setcount_Type("Apps", "");
            }
        } else if (origincurrentlocalbackup.equalsIgnoreCase("OtherFiles")) {
            // Only the OtherFiles count is guarded, and any exception from it clears the label
            // instead of ending the broadcast path.
            try {
                int count = Utility.getAllOtherFilesForLocalUpload_count(mContext);
                if (count != 0) {
                    UtilityBackupAll.setcount_Type("OtherFiles",
                            count + mContext.getResources().getString(R.string.LEFT));
                } else {
                    UtilityBackupAll.setcount_Type("OtherFiles", "");
                }
            } catch (Exception e) {
                UtilityBackupAll.setcount_Type("OtherFiles", "");
            }
        }
        // This runs last, after any label is stored, whichever branch ran.
        Utility.sendbroadcastForUpdate_local(mContext);
    }
}
