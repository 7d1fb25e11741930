/*
 * Posts and cancels the sync-upload notifications: a paused or complete status, a quota message
 * and a remaining-files count that opens SyncFileListActivity at a drive path. Every post uses id
 * 77456787, so each replaces the previous sync notification and completed() clears it.
 * Notifications are built on channel id "435265", which is passed with the label "Sync Backup" to
 * Utility.createNotificationsForOreoAndAbove before posting. There is no login check here. Every
 * posting method except totalRequestUpdate catches any Exception and only prints its stack trace,
 * so failures such as a null msg never reach the caller.
 */
package com.dordero.android.idriveonline.upload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.util.Utility;

public class SyncNotificationHelper {
	/**
	 * Refetched by most posting methods. createSyncQuotaExceededNotification, totalRequestUpdate
	 * and completed fetch it only when it is null.
	 */
	private NotificationManager mNotificationManager;
	private Context mContext;

	private final String UPLOAD_FINISHED = "Upload is complete.";
	private final String UPLOAD_PAUSED = "Sync Upload paused.";

	public SyncNotificationHelper(Context context) {
		mContext = context;
	}

	/**
	 * Tapping opens SettingsActivity, reusing it if it is already on top.
	 */
	public void createWifiCellularNotification(String msg) {
		try {
			mNotificationManager = (NotificationManager) mContext.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			String CHANNEL_ID = "435265";
			long when = System.currentTimeMillis();
			String title = mContext.getResources().getString(R.string.app_name);

			// A message starting with "0" becomes the UPLOAD_FINISHED literal, so it always keeps
			// the app name as title. Every other message gets the UPLOAD_PAUSED title.
			if (msg.startsWith("0") == true) {
				msg = UPLOAD_FINISHED;
			}

			if (!msg.equalsIgnoreCase(UPLOAD_FINISHED)) {
				title = UPLOAD_PAUSED;
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext,CHANNEL_ID);

			mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

			mBuilder.setContentTitle(title);
			mBuilder.setContentText(msg);
			mBuilder.setTicker(msg);

			mBuilder.setWhen(when);
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setOngoing(false);

			Intent resultIntent = new Intent(mContext,SettingsActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(pendingIntent);
			Utility.createNotificationsForOreoAndAbove(mNotificationManager,
					CHANNEL_ID, "Sync Backup");

			mNotificationManager.notify(77456787, mBuilder.build());
				} catch (Exception ex) {
         ex.printStackTrace();
		}
	}

	/**
	 * Uses the same title rule, but the "0" case is replaced by a localized resource rather than
	 * the literal. That case keeps the starting title only if the resource reads "Upload is
	 * complete." ignoring case. Tapping opens DashboardActivityNew.
	 */
	public void createSpecialNotification(String msg) {
		try {
			mNotificationManager = (NotificationManager) mContext.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			String CHANNEL_ID = "435265";
			long when = System.currentTimeMillis();
			String title = mContext.getResources().getString(R.string.idrive_menu);

			if (msg.startsWith("0") == true) {
				msg = mContext.getResources().getString(R.string.Upload_is_complete);
			}

			if (!msg.equalsIgnoreCase(UPLOAD_FINISHED)) {
				title = UPLOAD_PAUSED;
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext,CHANNEL_ID);

			mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

			mBuilder.setContentTitle(title);
			mBuilder.setContentText(msg);
			mBuilder.setTicker(msg);
			mBuilder.setWhen(when);
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setOngoing(false);

			Intent resultIntent = new Intent(mContext, DashboardActivityNew.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
			Utility.createNotificationsForOreoAndAbove(mNotificationManager,
					CHANNEL_ID, "Sync Backup");
			mNotificationManager.notify(77456787, mBuilder.build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
  public void cancelSpecialNotification(){

  }

	/**
	 * The title is always the paused string, and msg is shown as given. Because it uses the shared
	 * id, it replaces any remaining-count notification, and it cancels itself when tapped.
	 */
	public void createSyncQuotaExceededNotification(String msg) {
		try {
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) mContext.getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			String CHANNEL_ID = "435265";
			long when = System.currentTimeMillis();
			String Upload_paused = mContext.getResources()
					.getString(R.string.Upload_is_paused);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext,CHANNEL_ID);

			mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

			mBuilder.setContentTitle(Upload_paused);
			mBuilder.setContentText(msg);
			mBuilder.setTicker(msg);
			mBuilder.setWhen(when);
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setOngoing(false);
			mBuilder.setAutoCancel(true);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			mBuilder.setContentIntent(pendingIntent);
			Utility.createNotificationsForOreoAndAbove(mNotificationManager,
					CHANNEL_ID, "Sync Backup");

			mNotificationManager.notify(77456787, mBuilder.build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the remaining-count resource text with remaining_count appended directly, so a count
	 * of 7 ends the text with "7". Unlike totalRequestUpdate, it also sets a ticker and refetches
	 * the manager on every call.
	 */
	public void createNotification(int remaining_count,int total,String drivePath){
		try {
			mNotificationManager = (NotificationManager) mContext.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			String CHANNEL_ID = "435265";
			String text1 = mContext.getResources().getString(R.string.sync_upload_ramaining);

			String msg = text1 + remaining_count ;
			long when = System.currentTimeMillis();
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					mContext,CHANNEL_ID);
			mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

			mBuilder.setContentTitle("IDrive Online");
			mBuilder.setContentText(msg);
			mBuilder.setTicker(msg);
			mBuilder.setWhen(when);
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setOngoing(false);

			Intent resultIntent = new Intent(mContext, SyncFileListActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			resultIntent.putExtra("drivepath", drivePath);
			// The root path gets an empty name; any other path gets the text after the last '/',
			// so "/Docs/Work" gives "Work".
			if (drivePath.equals("/")) {
				resultIntent.putExtra("drivename", "");
			} else {
				String splitted_drivepath;
				splitted_drivepath = drivePath.substring(drivePath.lastIndexOf("/") + 1);
				resultIntent.putExtra("drivename", splitted_drivepath);
			}
			// Request code 0 with FLAG_UPDATE_CURRENT keeps one token per target activity and
			// replaces its extras, so a tap opens the latest drivePath.
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(pendingIntent);
			Utility.createNotificationsForOreoAndAbove(mNotificationManager,
					CHANNEL_ID, "Sync Backup");

			mNotificationManager.notify(77456787, mBuilder.build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the same notification as createNotification minus the ticker. It has no try block, so
	 * an exception from resources, a null drivePath or posting reaches the caller.
	 */
	public void totalRequestUpdate(int remaining_count,int total,String drivePath){

		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		String CHANNEL_ID = "435265";
		
		Intent resultIntent = new Intent(mContext, SyncFileListActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra("drivepath", drivePath);
		if (drivePath.equals("/")) {
			resultIntent.putExtra("drivename", "");

		} else {
			String splitted_drivepath;
			splitted_drivepath = drivePath.substring(drivePath.lastIndexOf("/") + 1);
			resultIntent.putExtra("drivename", splitted_drivepath);

		}
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
				0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String text1 = mContext.getResources().getString(R.string.sync_upload_ramaining);

		String msg = text1 + remaining_count ;

		long when = System.currentTimeMillis();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext,CHANNEL_ID);

		mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

		mBuilder.setContentTitle("IDrive Online");
		mBuilder.setContentText(msg);
		mBuilder.setWhen(when);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setOngoing(false);
		mBuilder.setContentIntent(pendingIntent);
		Utility.createNotificationsForOreoAndAbove(mNotificationManager,
				CHANNEL_ID, "Sync Backup");
			mNotificationManager.notify(77456787, mBuilder.build());
		}

	/**
	 * Cancels id 77456787, clearing whichever sync notification was posted last. The manager is
	 * fetched only if no earlier call stored one.
	 */
	public void completed(){

		if(mNotificationManager != null)
		{
			mNotificationManager.cancel(77456787);
		}
		else
		{
			mNotificationManager = (NotificationManager) mContext.getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if(mNotificationManager != null)
				mNotificationManager.cancel(77456787);
		}

	}
}
