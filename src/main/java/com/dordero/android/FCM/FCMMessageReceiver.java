/*
 * Handles Firebase Cloud Messaging pushes. onMessageReceived takes a text body from the
 * notification payload, or else from the "body" data key, and passes it to parseNotificationBody,
 * which parses it as JSON. The wipe runs only when four fields all match: the app name, the
 * device_deleted message text, the stored username and this device's id. It then clears the
 * preferences, app data and notifications, sets an "FCMNotification" flag, and posts one
 * notification that opens HomescreenActivity. New tokens are only logged.
 */
package com.dordero.android.FCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dordero.android.idriveonline.HomescreenActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.IDriveApplication;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.upload3.BackupNotifier;

public class FCMMessageReceiver extends FirebaseMessagingService {

    String logTag = "FCMMessageReceiver";

    /**
     * Empties every key in the app's preferences file (the file named by AppUtils.getPrefsName;
     * mode 0 is private) and cancels all of the app's notifications. Anything that must outlive
     * the wipe has to be written after this call.
     */
    private void clearAllData() {
        SharedPreferences sharedPref = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear().apply();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * A body that is not JSON, or lacks any of "appname", "message", "device" or "username", is
     * logged and otherwise ignored.
     */
    private void parseNotificationBody(String notificationBody) {
        try {
            AppLogger.appendLog(IDriveApplication.getInstance(), "FCM getNotificationBody -> " + notificationBody);

            // Both values are read before any data is cleared further down.
            String loggedInUserName = AppPrefs.getPrefs().getString("username", "");
            String deviceId = AppUtils.getPhoneState(IDriveApplication.getInstance());

            // getString throws JSONException for a missing key, so all four keys must be present.
            // For example, appname "idrive_regular" with the device_deleted text, this device's id
            // and the stored username passes: app name, message and username compare
            // case-insensitively, while the device id must match exactly.
            JSONObject obj = new JSONObject(notificationBody);
            String appName = obj.getString("appname");
            String msg = obj.getString("message");
            String deviceIdFCM = obj.getString("device");
            String loginUserFCM = obj.getString("username");
            if (appName.equalsIgnoreCase("IDrive_Regular")
                    && msg.equalsIgnoreCase(IDriveApplication.getInstance().getResources().getString(R.string.device_deleted))
                    && loggedInUserName.equalsIgnoreCase(loginUserFCM)
                    && deviceId.equals(deviceIdFCM)) {
                // The preferences are cleared and the data deleted before the FCMNotification flag
                // is written, so the flag is set after the wipe rather than erased by it.
                clearAllData();
                AppUtils.deleteAllData(IDriveApplication.getInstance());
                BackupNotifier.getInstance().cancelProgressNotification(IDriveApplication.getInstance());
                BackupNotifier.getInstance().cancelAllNotifications(IDriveApplication.getInstance());
                AppLogger.appendLog(IDriveApplication.getInstance(), "Utility.deleteAlldata() called from FCMMessageReceiver - > parseFCMPushNotificationMessage()");
                SharedPreferences.Editor editor = IDriveApplication.getInstance().getSharedPreferences(AppUtils.getPrefsName(IDriveApplication.getInstance()), 0).edit();
                editor.putBoolean("FCMNotification", true);
                editor.apply();
                // Runs only when the message matched above.
                showNotification(IDriveApplication.getInstance(), IDriveApplication.getInstance().getResources().getString(R.string.invalid_device_error_msg));
            }
        } catch (JSONException e) {
            AppLogger.appendLog(IDriveApplication.getInstance(), "FCM parseNotificationBody failed -> " + e.getMessage());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLogger.appendLog(IDriveApplication.getInstance(), "FCM MessageReceiver onMessageReceived() called");

        String notificationBody;
        // A notification payload takes precedence. The data map is read only when that payload is
        // absent, and a message with neither is dropped.
        if (remoteMessage.getNotification() != null) {
            notificationBody = remoteMessage.getNotification().getBody();
            AppLogger.appendLog(IDriveApplication.getInstance(), "FCM onMessageReceived -> " + notificationBody);
        } else if (!remoteMessage.getData().isEmpty()) {
            // A data message must carry the JSON under the "body" key; a missing key yields null,
            // which the check below rejects.
            notificationBody = remoteMessage.getData().get("body");
        } else {
            return;
        }
        if (notificationBody == null) return;
        parseNotificationBody(notificationBody);
    }

    @Override
    public void onNewToken(String s) {
        // The token is only written to the log; nothing here sends it anywhere.
        AppLogger.appendLog(IDriveApplication.getInstance(), "FCM MessageReceiver onNewToken() called");
        AppLogger.appendLog(IDriveApplication.getInstance(), "FCM onNewToken -> " + s);
    }

    public void showNotification(Context context, String message) {
        // Any exception is swallowed, so a failure anywhere below just means no notification is
        // posted.
        try {
            NotificationManager notificationManager = (NotificationManager) context.getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (!AppUtils.hasValidUsername(context)) return;

            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service context
            // rather than an activity. CLEAR_TOP removes activities above an existing
            // HomescreenActivity in its task.
            Intent homeIntent = new Intent(context, HomescreenActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent. With
            // FLAG_UPDATE_CURRENT and request code 0, repeated calls reuse one PendingIntent.
            PendingIntent pendingHomeIntent = PendingIntent.getActivity(context, 0, homeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            long when = System.currentTimeMillis();

            // The same value 333263 is the channel id here and in createQuietNotificationChannel,
            // and the notification id passed to notify. Repeated calls therefore replace one
            // notification instead of stacking new ones.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context
                    , "333263");
            mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
            mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
            mBuilder.setContentText(IDriveApplication.getInstance().getResources().getString(R.string.invalid_device_error_msg));
            mBuilder.setWhen(when);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing(false);
            mBuilder.setContentIntent(pendingHomeIntent);
            mBuilder.setAutoCancel(true);

            // The channel is created before notify because on Android 8 and later a notification
            // on a missing channel is not shown. Any notification posted under id 3456789 is
            // cancelled before the new one appears.
            AppUtils.createQuietNotificationChannel(notificationManager,"333263","FCM");
            notificationManager.cancel(3456789);
            notificationManager.notify(333263, mBuilder.build());
        } catch (Exception e) {
        }
    }


}
