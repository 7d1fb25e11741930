/*
 * Posts and cancels the notices for sync backups, all under the single id 77456787 on the quiet
 * channel "435265" that AppUtils registers, so each new notice replaces the last. The show methods
 * differ in title, text and what a tap opens: SyncFileListActivity at the synced path, the
 * dashboard, an empty intent, or settings. The manager is kept in a shared field that some methods
 * fetch on every call and others look up only while it is null. Every show method except
 * updateSyncProgress swallows exceptions and prints their stack trace.
 */
package app.upload3;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.settings.SettingsActivity;

import app.util.AppUtils;

public class SyncNotificationHelper
{
	private Context context;
	private NotificationManager nm;

	/* notifications for Sync backup */
	private final String uploadCompleteMessage = "Upload is complete.";
	/**
	 * Used as a plain title string, not a resource, when the sync text is not a completion
	 * message.
	 */
	private final String syncPausedMessage = "Cloud Drive Upload Paused.";

	public SyncNotificationHelper(Context context)
	{
		this.context = context;
	}

	public void resetSyncNotifications() {


	}


	/**
	 * Returns quietly if no manager is available. Because every sync notice shares one id, this
	 * clears whichever one is current.
	 */
	public void cancelSyncNotification(){
		if(nm==null) {
			nm = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if(nm==null)
				return;
		}
		nm.cancel(77456787);
	}

	/**
	 * Takes the sync progress notice down before a pause notice is shown.
	 */
	public void pauseSync(){
		cancelSyncNotification();
	}



	/**
	 * Shows how many items are left, as the localized remaining prefix followed by the number. A
	 * tap opens SyncFileListActivity on title, which is treated as a path: its last segment
	 * becomes the drive name, and the root "/" gives an empty one. A null title causes an
	 * exception that is only printed, and no notice is posted.
	 */
	public void showSyncProgress(int noOfRemainingItems,
			int noOfRemainingItems_Audi, String title) {
		try {

			nm = (NotificationManager) context.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent contentIntent;
			CharSequence contentText = context.getResources().getString(
					R.string.sync_upload_ramaining)
					+ noOfRemainingItems;

			long when = System.currentTimeMillis();

			CharSequence contentTitle = "Acme Cloud";

			androidx.core.app.NotificationCompat.Builder notificationCompatBuilder;
			notificationCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, "435265");

			notificationCompatBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
			notificationCompatBuilder.setContentTitle(contentTitle);
			notificationCompatBuilder.setContentText(contentText);
			notificationCompatBuilder.setTicker(contentText);
			notificationCompatBuilder.setWhen(when);
			notificationCompatBuilder.setOnlyAlertOnce(true);
			notificationCompatBuilder.setOngoing(false);



			Intent notificationIntent = new Intent(context, SyncFileListActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("drivepath", title);

			if(title.equals("/"))
				notificationIntent.putExtra("drivename", "");
			else
				notificationIntent.putExtra("drivename", title.substring(title.lastIndexOf("/") + 1));


			contentIntent = PendingIntent.getActivity(context,
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			notificationCompatBuilder.setContentIntent(contentIntent);

			// The channel is registered right before notify. The builder names this channel, and
			// on O and later a post to an unregistered channel is not shown.
			AppUtils.createQuietNotificationChannel(nm,"435265", "Sync Backup");
			nm.notify(77456787, notificationCompatBuilder.build());


		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Posts the same progress notice as showSyncProgress, but with no ticker and no catch, so a
	 * null title or a missing resource reaches the caller. It fetches the manager only while the
	 * field is null.
	 */
	public void updateSyncProgress(int noOfRemainingItems,
								   int totalItems, String title) {
		if (nm == null)
			nm = (NotificationManager) context.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, SyncFileListActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("drivepath", title);
		if(title.equals("/"))
			notificationIntent.putExtra("drivename", "");
		else
			notificationIntent.putExtra("drivename", title.substring(title.lastIndexOf("/") + 1));

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		CharSequence contentText = context.getResources().getString(R.string.sync_upload_ramaining) + noOfRemainingItems;

		long when = System.currentTimeMillis();

		androidx.core.app.NotificationCompat.Builder notificationCompatBuilder;
		notificationCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, "435265");

		notificationCompatBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
		notificationCompatBuilder.setContentTitle("Acme Cloud");
		notificationCompatBuilder.setContentText(contentText);
		notificationCompatBuilder.setWhen(when);
		notificationCompatBuilder.setOnlyAlertOnce(true);
		notificationCompatBuilder.setOngoing(false);
		notificationCompatBuilder.setContentIntent(contentIntent);

		AppUtils.createQuietNotificationChannel(nm,"435265", "Sync Backup");
		nm.notify(77456787, notificationCompatBuilder.build());
	}

	/**
	 * Shows the end-of-sync notice, and a tap opens DashboardActivityNew with no extra flags.
	 * Example: "3 files failed" keeps its text and gets the paused title text.
	 */
	public void showSyncComplete(String title) {
		try {

			nm = (NotificationManager) context.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			long when = System.currentTimeMillis();

			String contentText = title;
			CharSequence contentTitle = context.getResources().getString(R.string.idrive_menu);

			// Text starting with "0" becomes the localized completion string and keeps the default
			// title, as does text equal to the English constant ignoring case.
			if (title.startsWith("0"))
				contentText = context.getResources().getString(
						R.string.Upload_is_complete);
			if (!title.startsWith("0") && !contentText.equalsIgnoreCase(uploadCompleteMessage)) {
				contentTitle = syncPausedMessage;
			}

			Intent notificaiontIntent = null;
			PendingIntent contentIntent;
			androidx.core.app.NotificationCompat.Builder notificationCompatBuilder;
			notificationCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, "435265");

			notificationCompatBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
			notificationCompatBuilder.setContentTitle(contentTitle);
			notificationCompatBuilder.setContentText(contentText);
			notificationCompatBuilder.setTicker(contentText);
			notificationCompatBuilder.setWhen(when);
			notificationCompatBuilder.setOnlyAlertOnce(true);
			notificationCompatBuilder.setOngoing(false);

			notificaiontIntent = new Intent(context,
					DashboardActivityNew.class);

			contentIntent = PendingIntent.getActivity(context, 0,
					notificaiontIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notificationCompatBuilder.setContentIntent(contentIntent);

			AppUtils.createQuietNotificationChannel(nm,"435265", "Sync Backup");
			nm.notify(77456787, notificationCompatBuilder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows StatusDesc as given under the localized paused title. The empty Intent names no
	 * target, and auto-cancel removes the notice when tapped.
	 */
	public void showSyncPaused(String StatusDesc) {
		try {

			if(nm == null) nm = (NotificationManager) context.getApplicationContext().getSystemService( Context.NOTIFICATION_SERVICE);

			long when = System.currentTimeMillis();
			CharSequence contentTitle =  context.getResources().getString(R.string.Upload_is_paused);
			CharSequence contentText = StatusDesc;

			Intent notificationIntent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity( context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			androidx.core.app.NotificationCompat.Builder notificationCompatBuilder;
			notificationCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, "435265");

			notificationCompatBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
			notificationCompatBuilder.setContentTitle(contentTitle);
			notificationCompatBuilder.setContentText(contentText);
			notificationCompatBuilder.setTicker(contentText);

			notificationCompatBuilder.setWhen(when);
			notificationCompatBuilder.setOnlyAlertOnce(true);
			notificationCompatBuilder.setOngoing(false);

			notificationCompatBuilder.setAutoCancel(true);
			notificationCompatBuilder.setContentIntent(contentIntent);

			AppUtils.createQuietNotificationChannel(nm,"435265", "Sync Backup");
   		    nm.notify(77456787,notificationCompatBuilder.build());


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like showSyncComplete, but a "0"-prefixed title becomes the fixed English completion
	 * text instead of the localized one, so the check below keeps the app-name title for it. A tap
	 * opens SettingsActivity. Example: "0 left" shows "Upload is complete.", while "Quota
	 * exceeded" shows under the paused title.
	 */
	public void showSyncFinished(String title) {
		try {

			nm = (NotificationManager) context.getApplicationContext().getSystemService(  Context.NOTIFICATION_SERVICE);

			String contentText = title;
			long when = System.currentTimeMillis();
			CharSequence contentTitle = context.getResources().getString(R.string.app_name);

			if (title.startsWith("0"))
				contentText = uploadCompleteMessage;

			if (!contentText.equalsIgnoreCase(uploadCompleteMessage))
				contentTitle = syncPausedMessage;

			androidx.core.app.NotificationCompat.Builder notificationCompatBuilder;
			notificationCompatBuilder = new androidx.core.app.NotificationCompat.Builder(context, "435265");

			notificationCompatBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
			notificationCompatBuilder.setContentTitle(contentTitle);
			notificationCompatBuilder.setContentText(contentText);
			notificationCompatBuilder.setTicker(contentText);
			notificationCompatBuilder.setWhen(when);
			notificationCompatBuilder.setOnlyAlertOnce(true);
			notificationCompatBuilder.setOngoing(false);

			Intent intent = new Intent(context, SettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			notificationCompatBuilder.setContentIntent(pendingIntent);

			AppUtils.createQuietNotificationChannel(nm,"435265", "Sync Backup");
			nm.notify(77456787, notificationCompatBuilder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
