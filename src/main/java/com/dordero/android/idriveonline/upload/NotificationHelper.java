/*
 * Builds, posts and cancels the upload notifications: a paused or complete status, a prompt that
 * points to cellular-data settings, a quota message and an ongoing progress bar. Every posting
 * method checks Utility.isLogin before building anything and returns silently when it is false.
 * Each one then builds a NotificationCompat notification and, on Android 8.0 and later, registers
 * a high-importance channel before posting. Most posts share id 2000, so a new status, prompt or
 * progress update replaces the previous one, and completed() removes whichever is showing. The
 * cellular prompt from createWifiCellularNotification and the quota message use their own ids. The
 * NotificationManager is kept in a field so the cancel methods can reuse the one a posting method
 * stored.
 */
package com.dordero.android.idriveonline.upload;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.util.Utility;

public class NotificationHelper {
	/**
	 * Shared by all methods. Most posting methods refetch it from the application context on each
	 * call. totalRequestUpdate_selective and the completed methods fetch it from mContext only
	 * when it is still null.
	 */
	private NotificationManager mNotificationManager;
	private Context mContext;

	private final String UPLOAD_FINISHED = "Upload is complete.";
	/**
	 * Compared, ignoring case, against the whole incoming message to choose the cellular-prompt
	 * branch. Any other wording from the caller goes down the paused branch instead.
	 */
	private final String PAUSE_REASON_ENABLE_CELLULAR = "No Wi-Fi network available. From Settings, please select Use Cellular Data.";
	
	public int last=0;

	public NotificationHelper(Context context) {
		mContext = context;
	}
	
	/**
	 * Removes only the notification posted under id 3456789, the cellular prompt from
	 * createWifiCellularNotification. Anything under id 2000 stays.
	 */
	public void cancelSpecialNotification(){
		mNotificationManager = (NotificationManager) mContext.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
        if(mNotificationManager!=null)
		mNotificationManager.cancel(3456789);
	}

	/**
	 * Picks one of two notifications from msg. The exact cellular prompt keeps the app name as
	 * title, cancels itself when tapped and uses id 3456789. Any other text is posted under id
	 * 2000 with a paused title unless it reads as complete. Both open SettingsActivity when
	 * tapped. msg must not be null, since startsWith is called on it.
	 */
	public void createWifiCellularNotification(String msg) {
		mNotificationManager = (NotificationManager) mContext
				.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
		String CHANNEL_ID = "435263";
		
		// A logged-out user gets no notification, but the manager fetched above is still stored in
		// the field.
		if (!Utility.isLogin(mContext)) {
			return;
		}
		long when = System.currentTimeMillis();
		String title = mContext.getResources().getString(
				R.string.app_name);
		String Upload_paused = mContext.getResources()
				.getString(R.string.Upload_is_paused);
		// A message starting with "0", such as "0" or "05", is replaced by the localized
		// completion text, so every later check sees that text.
		if (msg.startsWith("0") == true) {
			msg = mContext.getResources().getString(R.string.Upload_is_complete);
		}

		if(msg.equalsIgnoreCase(PAUSE_REASON_ENABLE_CELLULAR)) {
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					mContext,CHANNEL_ID);
			// On Android 8.0 and later this creates channel "channel-01" and points the builder at
			// it. The platform accepts re-creating an existing channel id, so running this on
			// every call is harmless.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_HIGH;

				NotificationChannel mChannel = new NotificationChannel(
						"channel-01", "Upload", importance);
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.RED);
				mChannel.enableVibration(true);
				// Values alternate wait and vibrate times in milliseconds: wait 100, vibrate 200,
				// pause 300, and so on.
				mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				mBuilder.setChannelId("channel-01");
				mNotificationManager.createNotificationChannel(mChannel);
			}
			mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

			mBuilder.setContentTitle(title);
            mBuilder.setContentText(msg);
			mBuilder.setTicker(msg);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(msg));

			mBuilder.setWhen(when);
			// Reposting under the same id updates the text without sounding or vibrating again.
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setOngoing(false);

			Intent resultIntent = new Intent(mContext, SettingsActivity.class);
			// SINGLE_TOP reuses a SettingsActivity already on top of the task instead of stacking
			// another copy.
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every settings PendingIntent built
			// here resolve to the same token, which is updated in place.
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(pendingIntent);
			// Auto-cancel is set only in this branch, so tapping dismisses the cellular prompt
			// while the paused notification stays after a tap.
			mBuilder.setAutoCancel(true);
			Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");

			mNotificationManager.notify(3456789, mBuilder.build());
		}else {

			// The title stays the app name only when msg equals "Upload is complete." ignoring
			// case. Whether the substituted completion resource matches depends on that resource's
			// text; every other message gets the paused title.
			if (!msg.equalsIgnoreCase("Upload is complete.")) {
				title = Upload_paused;
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					mContext,CHANNEL_ID);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_HIGH;

				NotificationChannel mChannel = new NotificationChannel(
						"channel-01", "Upload", importance);
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.RED);
				mChannel.enableVibration(true);
				mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				mBuilder.setChannelId("channel-01");
				mNotificationManager.createNotificationChannel(mChannel);
			}
			mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

			mBuilder.setContentTitle(title);
            mBuilder.setContentText(msg);
			mBuilder.setTicker(msg);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(msg));

			mBuilder.setWhen(when);
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setOngoing(false);

			Intent resultIntent = new Intent(mContext, SettingsActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(pendingIntent);
			Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");

			// This shares id 2000 with the progress notification, so it replaces that notification
			// and completed() removes it.
			mNotificationManager.notify(2000, mBuilder.build());

		}
	}

	/**
	 * Follows the same steps as createWifiCellularNotification, except that the cellular prompt is
	 * also posted under id 2000. It therefore replaces the current status or progress notification
	 * instead of appearing beside it, and cancelSpecialNotification does not remove it.
	 */
	public void createWifiCellularNotification_selective(String msg) {
		mNotificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
		String CHANNEL_ID = "435263";

		if (!Utility.isLogin(mContext)) {
			return;
		}

		long when = System.currentTimeMillis();
		String title = mContext.getResources().getString(
				R.string.app_name);
		String Upload_paused = mContext.getResources()
				.getString(R.string.Upload_is_paused);
		if (msg.startsWith("0") == true) {
			msg = mContext.getResources().getString(R.string.Upload_is_complete);
		}

		if(msg.equalsIgnoreCase(PAUSE_REASON_ENABLE_CELLULAR)) {

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					mContext,CHANNEL_ID);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_HIGH;

				NotificationChannel mChannel = new NotificationChannel(
						"channel-01", "Upload", importance);
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.RED);
				mChannel.enableVibration(true);
				mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				mBuilder.setChannelId("channel-01");
				mNotificationManager.createNotificationChannel(mChannel);
			}
			mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

			mBuilder.setContentTitle(title);
            mBuilder.setContentText(msg);
			mBuilder.setTicker(msg);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(msg));

			mBuilder.setWhen(when);
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setOngoing(false);

			Intent resultIntent = new Intent(mContext, SettingsActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(pendingIntent);
			mBuilder.setAutoCancel(true);
			Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");

			mNotificationManager.notify(2000, mBuilder.build());
		}
		else {

			if (!msg.equalsIgnoreCase("Upload is complete.")) {
				title = Upload_paused;
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					mContext,CHANNEL_ID);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_HIGH;

				NotificationChannel mChannel = new NotificationChannel(
						"channel-01", "Upload", importance);
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.RED);
				mChannel.enableVibration(true);
				mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
				mBuilder.setChannelId("channel-01");
				mNotificationManager.createNotificationChannel(mChannel);
			}
			mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

			mBuilder.setContentTitle(title);
            mBuilder.setContentText(msg);
			mBuilder.setTicker(msg);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(msg));

			mBuilder.setWhen(when);
			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setOngoing(false);

			Intent resultIntent = new Intent(mContext, SettingsActivity.class);
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mBuilder.setContentIntent(pendingIntent);
			Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
			mNotificationManager.notify(2000, mBuilder.build());

		}
	}
	
	/**
	 * Posts a single status notification under id 2000, with no cellular branch. The title starts
	 * from a different string resource and becomes the paused string unless msg matches the
	 * completion literal. No BigTextStyle is set, so long text is not expanded.
	 */
	public void createSpecialNotification_selective(String msg) {
		mNotificationManager = (NotificationManager) mContext.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String CHANNEL_ID = "435263";

		if (!Utility.isLogin(mContext)) {
			return;
		}
		
		long when = System.currentTimeMillis();
		String title = mContext.getResources().getString(
				R.string.idrive_menu);
		String Upload_paused = mContext.getResources()
				.getString(R.string.Upload_is_paused);
		
		if (msg.startsWith("0") == true) {
			msg = mContext.getResources().getString(R.string.Upload_is_complete);
		}
		
		if (!msg.equalsIgnoreCase("Upload is complete.")){
			title = Upload_paused;
		}
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext,CHANNEL_ID);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = new NotificationChannel(
					"channel-01", "Upload", importance);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mBuilder.setChannelId("channel-01");
			mNotificationManager.createNotificationChannel(mChannel);
		}
		mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

		mBuilder.setContentTitle(title);
		mBuilder.setContentText(msg);
		mBuilder.setTicker(msg);

		mBuilder.setWhen(when);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setOngoing(false);

		Intent resultIntent = new Intent(mContext, SettingsActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
				0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pendingIntent);
		Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");

		mNotificationManager.notify(2000, mBuilder.build());

	}

	/**
	 * Uses its own id, 345678901, so it does not replace the id 2000 status notification. The
	 * title is always the paused string, and msg is shown as given, with no "0" substitution.
	 * Login is checked before the manager is fetched, so a logged-out call leaves the field
	 * untouched.
	 */
	public void createQuotaExceededNotification(String msg) {
		if (!Utility.isLogin(mContext)) {
			return;
		}
		mNotificationManager = (NotificationManager) mContext.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String CHANNEL_ID = "435263";
		long when = System.currentTimeMillis();
		String Upload_paused = mContext.getResources()
				.getString(R.string.Upload_is_paused);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext,CHANNEL_ID);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = new NotificationChannel(
					"channel-01", "Upload", importance);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mBuilder.setChannelId("channel-01");
			mNotificationManager.createNotificationChannel(mChannel);
		}
		mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

		mBuilder.setContentTitle(Upload_paused);
		mBuilder.setContentText(msg);
		mBuilder.setTicker(msg);
		mBuilder.setWhen(when);
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setOngoing(false);
		mBuilder.setAutoCancel(true);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
				new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mBuilder.setContentIntent(pendingIntent);
		Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");

		mNotificationManager.notify(345678901, mBuilder.build());
	}


	/**
	 * Refreshes the ongoing progress notification under id 2000. It reads two counts through
	 * Utility: the count for filter "" as the total and the count for filter "0" as the number
	 * remaining. Tapping opens FileListActivity at drivePath.
	 */
	public void totalRequestUpdate_selective(String drivePath){
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);

		}
		String CHANNEL_ID = "435263";

		if (!Utility.isLogin(mContext) ) {
			return;
		}

		Intent resultIntent = new Intent(mContext,FileListActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		resultIntent.putExtra("drivepath", drivePath);
		// The root path gets an empty name; any other path gets its last segment, so
		// "/Photos/2019" gives "2019". A path with no '/' makes lastIndexOf return -1, so
		// substring(0) keeps the whole string. drivePath must not be null.
		if (drivePath.equals("/")) {
			resultIntent.putExtra("drivename", "");

		} else {
			String splitted_drivepath;
			splitted_drivepath = drivePath.substring(drivePath.lastIndexOf("/") + 1);
			resultIntent.putExtra("drivename", splitted_drivepath);

		}
		// The intent differs between calls only in its extras, so request code 0 with
		// FLAG_UPDATE_CURRENT keeps one token and replaces its extras. A tap therefore opens the
		// most recent drivePath.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
				0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		int total_count = Utility.getFilesForUploadCount_selective(mContext,"");
		int in_progress = Utility.getFilesForUploadCount_selective(mContext,"0");

		// Returning on zero avoids dividing by zero below and leaves any existing notification as
		// it is. For example, total 10 with 4 remaining gives (10-4)*100/10 = 60. Integer division
		// floors, so total 3 with 1 remaining gives 66.
		if (total_count == 0) {
			return;
		}

		// percentage of files already uploaded
		int result = (total_count - in_progress) * 100 / total_count;
		String text1 = mContext.getResources().getString(R.string.uploads_remaining_root);

		// The count is appended directly to the resource text with no separator.
		String msg = text1 + in_progress;

		long when = System.currentTimeMillis();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext,CHANNEL_ID);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_HIGH;

			NotificationChannel mChannel = new NotificationChannel(
					"channel-01", "Upload", importance);
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mBuilder.setChannelId("channel-01");
			mNotificationManager.createNotificationChannel(mChannel);
		}
		mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);

		mBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name));
		mBuilder.setContentText(msg);
		mBuilder.setWhen(when);
		mBuilder.setOnlyAlertOnce(true);
		// Ongoing stops the user swiping it away. It stays until completed() or
		// completed_selective() cancels id 2000, or until another post replaces it.
		mBuilder.setOngoing(true);

		mBuilder.setContentIntent(pendingIntent);
		// Shows a determinate bar on a 0 to 100 scale using the floored percentage.
		mBuilder.setProgress(100, result, false);


		// A SecurityException from posting is swallowed, so the notification is simply not shown
		// and the caller is not told.
		try {
			Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
			mNotificationManager.notify(2000, mBuilder.build());
		} catch (SecurityException e) {
			// Do nothing...
		}
	}

	/**
	 * Cancels id 2000, clearing whichever status, prompt or progress notification last used it.
	 * The manager is fetched from mContext only if no earlier call stored one.
	 */
	public void completed(){
		if(mNotificationManager != null)
		{
			mNotificationManager.cancel(2000);
		}
		else
		{
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if(mNotificationManager != null)
				mNotificationManager.cancel(2000);
		}
	}

	/**
	 * Behaves exactly like completed(): both cancel id 2000.
	 */
	public void completed_selective() {

		if(mNotificationManager != null)
		{
			mNotificationManager.cancel(2000);
		}
		else
		{
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if(mNotificationManager != null)
				mNotificationManager.cancel(2000);
		}
	}


}
