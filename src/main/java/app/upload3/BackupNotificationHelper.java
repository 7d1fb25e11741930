/*
 * Builds, posts and cancels the notifications for backup uploads. Each show method first checks
 * AppUtils.hasValidUsername and posts nothing if it fails. Each show method also makes sure the
 * shared manager field is set. Titles are picked from the status text in the result and Wi-Fi
 * methods. The result, Wi-Fi and selective-progress notices all post under id 2000, so each
 * replaces whichever was last shown, while the paused notice uses its own id. On Android O and
 * later every builder is moved to a high-importance channel created on the spot, and the quiet
 * channel from AppUtils is also registered just before notify.
 */
package app.upload3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.settings.SettingsActivity;

import app.util.AppLogger;
import app.util.AppUtils;

public class BackupNotificationHelper {
    private Context context;
    /**
     * Set by every show method and by cancelUploadNotification. cancelStatusNotification,
     * cancelStatusNotificationAlt and showSelectiveUploadProgress look a manager up only while
     * this is still null.
     */
    private NotificationManager notificationManager;
    /**
     * Incoming status text is matched against this fixed English text, or the localized completion
     * string, ignoring case. Any other text gets the paused title.
     */
    private final String uploadCompleteMessage = "Upload is complete.";
    /**
     * Only text equal to this or to the localized no-Wi-Fi string, ignoring case, takes the Wi-Fi
     * branch of showBackupWifiNotification.
     */
    private final String noWifiMessage = "No Wi-Fi network available. From Settings, please select Use Cellular Data.";
    public int pendingCount= 0;
    public BackupNotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Always re-fetches the manager through the application context before cancelling, so it works
     * even if no show method has run on this instance.
     */
    public void cancelUploadNotification(){
        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager!=null)
            notificationManager.cancel(3456789);
    }

    /**
     * Removes the id-2000 notice that the result, Wi-Fi and selective-progress notices share, so
     * one call clears whichever of them was posted last. It looks the manager up only when the
     * field is unset, and does nothing if that lookup returns null.
     */
    public void cancelStatusNotification(){
        if(notificationManager==null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager==null)
                return;
        }

        notificationManager.cancel(2000);
    }
    /**
     * Same steps and same id as cancelStatusNotification.
     */
    public void cancelStatusNotificationAlt(){
        if(notificationManager==null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager==null)
                return;
        }

        notificationManager.cancel(2000);
    }


    /**
     * Posts a dismissable notice whose text is the message exactly as given. Its content intent
     * wraps an empty Intent with no target component, and auto-cancel removes the notice when it
     * is tapped. It uses id 345678901, so it appears beside the id-2000 status notice rather than
     * replacing it.
     */
    public void showBackupPausedNotification(String message){

        // Checked before any manager lookup, so when the check fails, neither the field nor the
        // notification shade changes.
        if(!AppUtils.hasValidUsername(context))
            return;

        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        long when = System.currentTimeMillis();
        CharSequence contentTitle;
        CharSequence contentText = message;

        // The title is always the paused string here, whatever the message says, unlike the result
        // and Wi-Fi methods, which choose the title from the text.
        contentTitle = context.getResources().getString(R.string.Upload_is_paused);
        Intent notificationIntent = new Intent();

        androidx.core.app.NotificationCompat.Builder notificationCompatBuilder;
        // The builder starts on channel "435263". On O and later, setChannelId below replaces that
        // with channel-01.
        notificationCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, "435263");

        // From Android O on, a notification must name a registered channel. This high-importance
        // channel with lights and vibration is created again on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "channel-01";
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, "Upload", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationCompatBuilder.setChannelId(CHANNEL_ID);

            notificationManager.createNotificationChannel(mChannel);
        }

        notificationCompatBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
        notificationCompatBuilder.setContentTitle(contentTitle);
        notificationCompatBuilder.setContentText(contentText);
        notificationCompatBuilder.setTicker(contentText);

        notificationCompatBuilder.setWhen(when);
        // Only-alert-once keeps repeat posts under the same id from alerting again.
        notificationCompatBuilder.setOnlyAlertOnce(true);
        notificationCompatBuilder.setOngoing(false);
        notificationCompatBuilder.setAutoCancel(true);

        // Newer Android releases require a mutability flag on PendingIntents. FLAG_UPDATE_CURRENT
        // with request code 0 means each call rewrites any matching pending intent in place.
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationCompatBuilder.setContentIntent(contentIntent);

        // Registers the quiet "435263" channel as well. On O and later the builder already points
        // at channel-01, so the notice is posted on that channel.
        AppUtils.createQuietNotificationChannel(notificationManager,"435263", "Backup");
        notificationManager.notify(345678901, notificationCompatBuilder.build());
    }


    /**
     * Posts the id-2000 result notice, which opens SettingsActivity when tapped. resultDescription
     * must not be null, because startsWith is called on it. Example: "0" becomes the localized
     * completion text and keeps the default title, while "Disk full" stays as the text and gets
     * the paused title.
     */
    public void showBackupResultNotification(String resultDescription)
    {
        // Fetched before the username check, so the field is refreshed even when nothing is
        // posted.
        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if(!AppUtils.hasValidUsername(context))
            return;

        PendingIntent contentIntent;
        long when = System.currentTimeMillis();
        CharSequence contentTitle;
        String contentText = resultDescription;

        contentTitle = context.getResources().getString(R.string.idrive_menu);
        if (resultDescription.startsWith("0"))
            contentText = context.getResources().getString(R.string.Upload_is_complete);
        // The comparison uses the fixed English text and the localized completion string. The
        // default title is kept only when contentText matches either ignoring case; otherwise the
        // title becomes the paused string.
        if (!contentText.equalsIgnoreCase(uploadCompleteMessage)
                && !contentText.equalsIgnoreCase(context.getResources().getString(R.string.Upload_is_complete)))
        {
            contentTitle = context.getResources().getString(R.string.Upload_is_paused);
        }

        androidx.core.app.NotificationCompat.Builder notificationCompatBuilder;
        notificationCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, "435263");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "channel-01";
            NotificationChannel mChannel = new NotificationChannel(
                    CHANNEL_ID, "Upload", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationCompatBuilder.setChannelId(CHANNEL_ID);

            notificationManager.createNotificationChannel(mChannel);
        }

        notificationCompatBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
        notificationCompatBuilder.setContentTitle(contentTitle);
        notificationCompatBuilder.setContentText(contentText);
        notificationCompatBuilder.setTicker(contentText);

        notificationCompatBuilder.setWhen(when);
        notificationCompatBuilder.setOnlyAlertOnce(true);
        // Neither ongoing nor auto-cancel, so the user can swipe the notice away, but tapping it
        // leaves it shown.
        notificationCompatBuilder.setOngoing(false);

        // SINGLE_TOP reuses a SettingsActivity already at the top of the task instead of stacking
        // a new one.
        Intent notificationIntent = new Intent(context, SettingsActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationCompatBuilder.setContentIntent(contentIntent);

        AppUtils.createQuietNotificationChannel(notificationManager,"435263", "Backup");
        // Shares id 2000 with the Wi-Fi and selective-progress notices, so this replaces whichever
        // of them was shown last.
        notificationManager.notify(2000, notificationCompatBuilder.build());
    }

    /**
     * Shows the id-2000 notice for a connection status. contentText must not be null. A leading
     * "0" first turns the text into the localized completion string. Text equal to either no-Wi-Fi
     * form keeps the app-name title and is auto-cancelled. Any other text keeps the app-name title
     * only if it is a completion text; otherwise it gets the paused title.
     */
    public void showBackupWifiNotification(String contentText)
    {
        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if(!AppUtils.hasValidUsername(context))
            return;

        PendingIntent contentIntent;
        long when = System.currentTimeMillis();
        CharSequence contentTitle;

        contentTitle = context.getResources().getString(R.string.app_name);
        if (contentText.startsWith("0"))
            contentText = context.getResources().getString(R.string.Upload_is_complete);
        // The two branches differ only in title choice and auto-cancel. This one keeps the
        // app-name title, and the notice is dismissed when tapped.
        if (contentText.equalsIgnoreCase(noWifiMessage)
                || contentText.equalsIgnoreCase(context.getResources().getString(R.string.wifi_disconnected_cellular_data)))
        {

            androidx.core.app.NotificationCompat.Builder notificationCompatBuilder;
            notificationCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, "435263");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "channel-01";
                NotificationChannel mChannel = new NotificationChannel(
                        CHANNEL_ID, "Upload", NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                notificationCompatBuilder.setChannelId(CHANNEL_ID);

                notificationManager.createNotificationChannel(mChannel);
            }

            notificationCompatBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
            notificationCompatBuilder.setContentTitle(contentTitle);
            notificationCompatBuilder.setContentText(contentText);
            notificationCompatBuilder.setTicker(contentText);
            // BigTextStyle lets the long no-Wi-Fi sentence expand past the single collapsed line.
            notificationCompatBuilder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(contentText));


            notificationCompatBuilder.setWhen(when);
            notificationCompatBuilder.setOnlyAlertOnce(true);
            notificationCompatBuilder.setOngoing(false);

            Intent notificationIntent = new Intent(context, SettingsActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationCompatBuilder.setContentIntent(contentIntent);
            notificationCompatBuilder.setAutoCancel(true);

            AppUtils.createQuietNotificationChannel(notificationManager,"435263", "Backup");
            notificationManager.notify(2000, notificationCompatBuilder.build());
        } else {
            // Example: "Upload is complete." keeps the app-name title, while "Network lost" gets
            // the paused title.
            if (!contentText.equalsIgnoreCase(uploadCompleteMessage)
                    && !contentText.equalsIgnoreCase(context.getResources().getString(R.string.Upload_is_complete))) {
                contentTitle = context.getResources().getString(R.string.Upload_is_paused);
            }
            androidx.core.app.NotificationCompat.Builder notificationCompatBuilder;
            notificationCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, "435263");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "channel-01";
                NotificationChannel mChannel = new NotificationChannel(
                        CHANNEL_ID, "Upload", NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                notificationCompatBuilder.setChannelId(CHANNEL_ID);

                notificationManager.createNotificationChannel(mChannel);
            }

            notificationCompatBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
            notificationCompatBuilder.setContentTitle(contentTitle);
            notificationCompatBuilder.setContentText(contentText);
            notificationCompatBuilder.setTicker(contentText);
            notificationCompatBuilder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(contentText));

            notificationCompatBuilder.setWhen(when);
            notificationCompatBuilder.setOnlyAlertOnce(true);
            notificationCompatBuilder.setOngoing(false);

            Intent notificationIntent = new Intent(context, SettingsActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Unlike the Wi-Fi branch, no auto-cancel is set, so tapping opens settings and leaves
            // the notice up.
            notificationCompatBuilder.setContentIntent(contentIntent);

            AppUtils.createQuietNotificationChannel(notificationManager,"435263", "Backup");
            notificationManager.notify(2000, notificationCompatBuilder.build());
        }
    }

    /**
     * Posts an ongoing progress notice for the upload queue at id 2000, and a tap opens
     * FileListActivity on drivePath, which must not be null. The percentage comes from two
     * AppUtils counts: the first is used as the total and the one for status "0" as the remaining
     * items. Example: 8 total and 2 remaining gives (6 * 100) / 8 = 75. A missing resource is
     * logged, not thrown.
     */
    public void showSelectiveUploadProgress(String drivePath) {

        try {
            // Looked up only while unset, unlike the other show methods, which always fetch the
            // manager again.
            if(notificationManager == null)
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if(!AppUtils.hasValidUsername(context))
                return;

            Intent intent;

            intent = new Intent(context, FileListActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("drivepath", drivePath);

            // The drive name is the last path segment, so "/Photos/Trips" gives "Trips". The root
            // "/" gives an empty name, and so does any path ending in "/".
            if(drivePath.equals("/"))
                intent.putExtra("drivename", "");
            else
                intent.putExtra("drivename", drivePath.substring(drivePath.lastIndexOf("/") + 1));

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            int totalItems = AppUtils.countByUploadStatus(context, "");

            int remainingItems = AppUtils.countByUploadStatus(context, "0");

            int percent = 0;

            // Returning before the division avoids dividing by zero. In that case no notice is
            // posted and none is cleared.
            if (totalItems == 0)
                return;

            // Integer division rounds down: 1 of 3 done shows 33.
            percent = ((totalItems - remainingItems) * 100) / totalItems;

            // The remaining count is appended right after the localized prefix, with no separator
            // added here.
            CharSequence contentText = context.getResources().getString(R.string.uploads_remaining_root) + remainingItems;
            long when = System.currentTimeMillis();

            androidx.core.app.NotificationCompat.Builder notificationCompatBuilder;
            notificationCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, "435263");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "channel-01";
                NotificationChannel mChannel = new NotificationChannel(
                        CHANNEL_ID, "Upload", NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                notificationCompatBuilder.setChannelId(CHANNEL_ID);

                notificationManager.createNotificationChannel(mChannel);
            }

            notificationCompatBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
            notificationCompatBuilder.setContentTitle(context.getResources()
                    .getString(R.string.app_name));
            notificationCompatBuilder.setContentText(contentText);
            notificationCompatBuilder.setWhen(when);
            notificationCompatBuilder.setOnlyAlertOnce(true);
            // Ongoing stops the user from swiping the notice away, so it stays until it is
            // replaced or cancelled, for example by cancelStatusNotification.
            notificationCompatBuilder.setOngoing(true);
            notificationCompatBuilder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(contentText));
            notificationCompatBuilder.setContentIntent(contentIntent);
            // The maximum is 100 and the bar is determinate, so percent maps directly to the fill.
            notificationCompatBuilder.setProgress(100, percent, false);

            // A SecurityException from posting is logged and swallowed, so a refused post does not
            // reach the caller.
            try {
                AppUtils.createQuietNotificationChannel(notificationManager,"435263", "Backup");
                notificationManager.notify(2000, notificationCompatBuilder.build());
            } catch (SecurityException e) {
                String stackTrace = AppUtils.stackTraceToString(e);
                AppLogger.appendLog(context, "SecurityException in NotificationHelper -> " + "totalRequestUpdate_selective() :: " + stackTrace);
            }
        } catch (Resources.NotFoundException notFoundException) {
            String stackTrace = AppUtils.stackTraceToString(notFoundException);
            AppLogger.appendLog(context, "Resources.NotFoundException in NotificationHelper -> " + "totalRequestUpdate_selective() :: " + stackTrace);
        }
    }

}
