/*
 * Posts and clears the local backup status notifications on one quiet channel, and refreshes a
 * per-category "left" label after each progress update. One shared instance holds the first
 * Context it was given, the NotificationManager, and the channel created in its constructor.
 * Progress and finished notifications share id 1119, so each new post replaces the last one, and
 * cancel and clear remove it. Completed and Wi-Fi notifications use id 1121, which those calls
 * leave alone. Each show method builds a NotificationCompat notification whose tap opens a backup
 * activity through an immutable PendingIntent.
 */
package app.localbackup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.localbackup.LocalBackupallActivtiy;
import com.dordero.android.localbackup.WifiNetworksListingActivity;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackupUtility;

public class LocalBackupNotifier {

	/**
	 * Created lazily by getInstance and then reused, so it keeps the Context passed on the first
	 * call.
	 */
	private static LocalBackupNotifier instance;
	private NotificationManager notificationManager;
	private Context context;
	/**
	 * Both defaults are replaced in the constructor by localized resource strings.
	 */
	private String completedMessage = "Local Backup completed.";
	private String pausedMessage = "Local Backup paused.";

	/**
	 * Creates the quiet channel "435263" that every builder below names. The constructor must
	 * therefore run before anything is posted.
	 */
	public LocalBackupNotifier(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		AppUtils.createQuietNotificationChannel(notificationManager, "435263", "Backup");
		completedMessage = this.context.getResources().getString(
				R.string.local_Upload_is_completed);
		pausedMessage = this.context.getResources().getString(
				R.string.local_Upload_is_paused);
	}

	/**
	 * Creates the instance on first use only. The context argument of later calls is ignored.
	 */
	public static LocalBackupNotifier getInstance(Context context) {
		if (null == instance) {
			instance = new LocalBackupNotifier(context);
		}
		return instance;
	}

	// Stores the "N left" label for the category currently being backed up.
	private void updateBackupStatus() {
		// Reads the current category from preferences. An empty or unknown value matches no
		// branch, so no label changes, but listeners are still notified at the end.
		String strCategoty = AppPrefs.getInstance().getString("currentlocalbackup", "");
		if (strCategoty.equalsIgnoreCase("Photos")) {
			// Each category takes its count from a different AppUtils helper. Zero clears the
			// label; otherwise the count is put in front of the LEFT string, so 5 gives "5"
			// followed by that text.
			int leftCount = AppUtils.getFailedCount(context);
			if (leftCount == 0) {
				BackupUtility.setFolderForCategory("Photos", "");
			} else {
				BackupUtility.setFolderForCategory(
						"Photos",
						leftCount
								+ ""
								+ context.getResources().getString(R.string.LEFT));
			}
		} else if (strCategoty.equalsIgnoreCase("Videos")) {
			int leftCount = AppUtils.getAccountStatusValue(context);
			if (leftCount == 0) {
				BackupUtility.setFolderForCategory("Videos", "");
			} else {
				BackupUtility.setFolderForCategory(
						"Videos",
						leftCount
								+ ""
								+ context.getResources().getString(R.string.LEFT));
			}
		} else if (strCategoty.equalsIgnoreCase("Music")) {
			int leftCount = AppUtils.getSkippedCount(context);
			if (leftCount == 0) {
				BackupUtility.setFolderForCategory("Music", "");
			} else {
				BackupUtility.setFolderForCategory(
						"Music",
						leftCount
								+ ""
								+ context.getResources().getString(R.string.LEFT));
			}
		} else if (strCategoty.equalsIgnoreCase("Apps")) {
			int leftCount = AppUtils.getPendingCount2(context);
			if (leftCount == 0) {
				BackupUtility.setFolderForCategory("Apps", "");
			} else {
				BackupUtility.setFolderForCategory(
						"Apps",
						leftCount
								+ ""
								+ context.getResources().getString(R.string.LEFT));
			}
		} else if (strCategoty.equalsIgnoreCase("OtherFiles")) {
			// Only this branch catches an exception from its count helper. It falls back to an
			// empty label so the notify step below still runs.
			try {
				int leftCount = AppUtils.getAccountStatusCode(context);
				if (leftCount == 0) {
					BackupUtility.setFolderForCategory("OtherFiles", "");
				} else {
					BackupUtility
							.setFolderForCategory(
									"OtherFiles",
									leftCount
											+ ""
											+ context.getResources().getString(
													R.string.LEFT));
				}
			} catch (Exception e) {
				BackupUtility.setFolderForCategory("OtherFiles", "");
			}
		}

		// Runs for every category, including when none matched.
		AppUtils.notifyLocalBackupUpdated(context);
	}

	/**
	 * Removes only the id 1119 notification (progress or finished). Anything posted under 1121 by
	 * showCompletedNotification or showWifiNotification stays.
	 */
	public void cancel() {
		notificationManager.cancel(1119);
	}

	/**
	 * Same effect as cancel().
	 */
	public void clear() {
		notificationManager.cancel(1119);
	}

	/**
	 * Posts nothing when AppUtils.isEnabled() returns true. aText must not be null. Text starting
	 * with "0" is replaced by the completed string, and any text that then differs from it
	 * (ignoring case) gets the paused string as its title. For example, "0 remaining" shows the
	 * completed text under the app title, while "3 remaining" keeps its text under the paused
	 * title.
	 */
	public void showCompletedNotification(String aText) {
		if (AppUtils.isEnabled())
			return;

		boolean flag = true;
		long when = System.currentTimeMillis();
		String contentTitle = context.getResources().getString(
				R.string.idrivewifi_name);
		String text = aText;
		if (aText.startsWith("0")) {
			text = context.getResources().getString(
					R.string.local_Upload_is_completed);
		}
		if (!text.equalsIgnoreCase(context.getResources().getString(
				R.string.local_Upload_is_completed))) {
			contentTitle = context.getResources().getString(
					R.string.local_Upload_is_paused);
		}
		int icon = R.drawable.idrive_logo_ticker;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "435263");
		Notification n = null;

		builder.setSmallIcon(icon);
		builder.setContentTitle(contentTitle);
		builder.setContentText(text);
		builder.setTicker(text);
		builder.setWhen(when);
		// Re-posting under the same id then updates the notification silently instead of alerting
		// again.
		builder.setOnlyAlertOnce(flag);
		builder.setOngoing(false);
		// Dismisses the notification when the user taps it.
		builder.setAutoCancel(true);

		Intent notificationIntent = new Intent(context,
				LocalBackupallActivtiy.class);
		notificationIntent.putExtra("isFromLocalUploadNotification", flag);
		notificationIntent.putExtra("ipaddress", "10.10.10.254");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Uses request code 0 and the same target activity as showFinishedNotification. Intent
		// matching ignores extras, so both resolve to one PendingIntent, and FLAG_UPDATE_CURRENT
		// replaces its extras with those of whichever call ran last.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE
						| PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		n = builder.build();

		// Id 1121 is separate from the progress id 1119, so progress updates do not overwrite this
		// and cancel() does not remove it.
		notificationManager.notify(1121, n);
	}

	/**
	 * Uses the same text, title and isEnabled rules as showCompletedNotification, but a tap opens
	 * WifiNetworksListingActivity with no extras.
	 */
	public void showWifiNotification(String aText) {
		if (AppUtils.isEnabled())
			return;

		boolean flag = true;
		long when = System.currentTimeMillis();
		String contentTitle = context.getResources().getString(
				R.string.idrivewifi_name);
		String text = aText;
		if (aText.startsWith("0")) {
			text = context.getResources().getString(
					R.string.local_Upload_is_completed);
		}
		if (!text.equalsIgnoreCase(context.getResources().getString(
				R.string.local_Upload_is_completed))) {
			contentTitle = context.getResources().getString(
					R.string.local_Upload_is_paused);
		}
		int icon = R.drawable.idrive_logo_ticker;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "435263");
		Notification n = null;

		builder.setSmallIcon(icon);
		builder.setContentTitle(contentTitle);
		builder.setContentText(text);
		builder.setTicker(text);
		builder.setWhen(when);
		builder.setOnlyAlertOnce(flag);
		builder.setOngoing(false);
		builder.setAutoCancel(true);

		Intent notificationIntent = new Intent(context,
				WifiNetworksListingActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Same request code 0 but a different target activity, so this PendingIntent stays
		// distinct from the LocalBackupallActivtiy ones.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE
						| PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		n = builder.build();

		// Shares id 1121 with showCompletedNotification, so each one replaces the other.
		notificationManager.notify(1121, n);
	}

	/**
	 * The text is the uploads_remaining string followed directly by remainingCount, so 12 appends
	 * "12". The notification is posted first, and the category label is refreshed after.
	 */
	public void showProgressNotification(int remainingCount, int totalCount) {
		String text = context.getResources().getString(R.string.uploads_remaining)
				+ remainingCount;
		long when = System.currentTimeMillis();
		int icon = R.drawable.idrive_logo_ticker;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "435263");
		Notification n = null;

		builder.setSmallIcon(icon);
		builder.setContentTitle(context.getResources().getString(R.string.idrivewifi_name));
		builder.setContentText(text);
		builder.setTicker(text);
		builder.setWhen(when);
		// Progress is re-posted under one id on every call, and this keeps repeated updates from
		// alerting each time.
		builder.setOnlyAlertOnce(true);
		builder.setOngoing(false);

		Intent notificationIntent = new Intent(context,
				LocalBackupallActivtiy.class);
		notificationIntent.putExtra("ipaddress", "10.10.10.254");
		// Request code 1001 keeps this PendingIntent apart from the request-code-0 ones.
		// updateProgressNotification uses the same code and target, so the two share and update a
		// single PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1001,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE
						| PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		n = builder.build();

		// Replaces any earlier progress or finished notification.
		notificationManager.notify(1119,
				n);

		updateBackupStatus();
	}

	/**
	 * Uses the same text and title rules as showCompletedNotification, but has no
	 * AppUtils.isEnabled() check and no auto-cancel. It posts under 1119, so it replaces the
	 * progress notification and cancel() removes it.
	 */
	public void showFinishedNotification(String aText) {
		long when = System.currentTimeMillis();
		String contentTitle = context.getResources().getString(
				R.string.idrivewifi_name);
		String text = aText;
		if (aText.startsWith("0")) {
			text = context.getResources().getString(
					R.string.local_Upload_is_completed);
		}
		if (!text.equalsIgnoreCase(context.getResources().getString(
				R.string.local_Upload_is_completed))) {
			contentTitle = context.getResources().getString(
					R.string.local_Upload_is_paused);
		}
		int icon = R.drawable.idrive_logo_ticker;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "435263");
		Notification n = null;

		builder.setSmallIcon(icon);
		builder.setContentTitle(contentTitle);
		builder.setContentText(text);
		builder.setTicker(text);
		builder.setWhen(when);
		builder.setOnlyAlertOnce(true);
		builder.setOngoing(false);

		Intent notificationIntent = new Intent(context,
				LocalBackupallActivtiy.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra("ipaddress", "10.10.10.254");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE
						| PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		n = builder.build();

		notificationManager.notify(1119,
				n);
	}

	/**
	 * Shows the same content as showProgressNotification but without a ticker. The intent also
	 * carries FLAG_ACTIVITY_SINGLE_TOP, and updateBackupStatus runs after posting.
	 */
	public void updateProgressNotification(int remainingCount, int totalCount) {
		Intent intent = new Intent(context, LocalBackupallActivtiy.class);
		intent.putExtra("ipaddress", "10.10.10.254");
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1001,
				intent, PendingIntent.FLAG_IMMUTABLE
						| PendingIntent.FLAG_UPDATE_CURRENT);

		String text = context.getResources().getString(R.string.uploads_remaining)
				+ remainingCount;
		long when = System.currentTimeMillis();
		int icon = R.drawable.idrive_logo_ticker;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "435263");
		Notification n = null;

		builder.setSmallIcon(icon);
		builder.setContentTitle(context.getResources().getString(R.string.idrivewifi_name));
		builder.setContentText(text);
		builder.setWhen(when);
		builder.setOnlyAlertOnce(true);
		builder.setOngoing(false);
		builder.setContentIntent(contentIntent);
		n = builder.build();
		notificationManager.notify(1119,
				n);

		updateBackupStatus();
	}

}
