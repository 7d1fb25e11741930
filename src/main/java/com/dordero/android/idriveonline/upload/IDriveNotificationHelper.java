/*
 * Builds and posts the app's upload notifications and, when a media category's upload queue ends,
 * runs the follow-up bookkeeping. One shared instance caches the NotificationManager in a field
 * that most methods reuse and that completed() clears, so methods that test for null look it up
 * again. Paused, error and progress messages share one notification id, so each replaces the last;
 * finished uploads use a second id, and categories 0, 3, 4 and 5 get their own progress and
 * finished ids. Counts come from queries on the upload info table by category and status, and a
 * low-battery flag set by createSpecialNotification stops totalRequestUpdate from replacing that
 * message.
 */
package com.dordero.android.idriveonline.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.Task.UpdateSpecificCategoryCountTask;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import com.dordero.android.idriveonline.util.UploadSummary;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.people.task.FaceClusteringTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IDriveNotificationHelper {

	/**
	 * Cached manager shared by all methods. Some methods always reassign it, others fill it only
	 * when null; completed() sets it back to null.
	 */
	private NotificationManager mNotificationManager;
	private String TAG="IDriveNotificationHelper";
	/**
	 * Volatile so a thread reading the field sees a fully built instance; creation itself is
	 * guarded by the synchronized getInstance.
	 */
	private static volatile IDriveNotificationHelper INSTANCE = null;
	/**
	 * Compared case-insensitively against incoming messages; any message that does not match gets
	 * the paused title instead.
	 */
	private final String UPLOAD_FINISHED = "Upload is complete.";
	private final String PAUSE_REASON_ENABLE_CELLULAR = "No Wi-Fi network available. From Settings, please select Use Cellular Data.";
	public int last = 0;

	
	/**
	 * Private so the only way to get an instance is getInstance.
	 */
	private IDriveNotificationHelper() {
	};
	
	/**
	 * Synchronized so two threads calling at once cannot each create an instance and split the
	 * cached manager state.
	 */
	public static synchronized IDriveNotificationHelper getInstance() {
		if (INSTANCE == null)
			INSTANCE = new IDriveNotificationHelper();
		return INSTANCE;
	}
	
	/**
	 * Removes the shared status notification that the paused, quota, special and progress methods
	 * all post under this id.
	 */
	public void cancelSpecialNotification(Context context) {
		try {
			mNotificationManager = (NotificationManager) context
					.getApplicationContext().getSystemService(
							Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
				mNotificationManager.cancel(3456789);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a paused or network message under the shared status id; tapping it opens
	 * SettingsActivity. Nothing is posted when logged out, and any exception, including one from a
	 * null message, is swallowed without logging.
	 */
	public void createWifiCellularNotification(Context context, String message) {
		try {
			mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			if(!Utility.isLogin(context))
				return;

			long now = System.currentTimeMillis();
			String title=context.getResources().getString(R.string.app_name);

			// Any message whose first character is '0' is replaced by the completed-upload text
			// before the branch below is chosen.
			if (message.startsWith("0")) {
				message = context.getResources().getString(R.string.Upload_is_complete);
			}

			// The two cellular-data messages keep the app name as title; every other message goes
			// to the else branch, where the title may become the paused text.
			if(message.equalsIgnoreCase(PAUSE_REASON_ENABLE_CELLULAR) || message.equalsIgnoreCase(context.getResources().getString(R.string.wifi_disconnected_cellular_data))) {
				Notification notification = new NotificationCompat.
						Builder( context, "435263").
						setSmallIcon(R.drawable.idrive_logo_ticker)
						.setContentTitle(title).setContentText(message)
						.setTicker(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setWhen(now).setOnlyAlertOnce(true).setOngoing(false)
						.setContentIntent(
								PendingIntent.getActivity(context, 0,
										new Intent(context, SettingsActivity.class)
												.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
										PendingIntent.FLAG_UPDATE_CURRENT))
						.setAutoCancel(true).build();

				// Called before each notify with the same channel id the builder used, so the
				// notification is posted to that channel.
				Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
				mNotificationManager.notify(3456789, notification);
			}else{

				// Only an exact case-insensitive match of the English finished text keeps the
				// app-name title; the resource text set above is a different string and is not
				// compared here.
				if (!message.equalsIgnoreCase(UPLOAD_FINISHED))
					title=context.getResources().getString(R.string.Upload_is_paused);

				Notification notification = new NotificationCompat.
						Builder( context, "435263").
						setSmallIcon(R.drawable.idrive_logo_ticker)
						.setContentTitle(title).setContentText(message)
						.setTicker(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setWhen(now).setOnlyAlertOnce(true).setOngoing(false)
						.setContentIntent(
								PendingIntent.getActivity(context, 0,
										new Intent(context, SettingsActivity.class)
												.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
										PendingIntent.FLAG_UPDATE_CURRENT))
						.setAutoCancel(true).build();

				Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
				mNotificationManager.notify(3456789, notification);
			}
		}catch (Exception e){

		}
	}

	/**
	 * Posts a status message under the shared id with the menu name as title. Unlike the other
	 * message methods it sets no auto-cancel and uses an immutable PendingIntent.
	 */
	public void createSpecialNotification(Context context, String message) {
		try {
			mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			boolean islogin=Utility.isLogin(context);
			if(!islogin)
				return ;


			// Default content intent has no target; it is replaced only for the no-internet and
			// low-battery messages below.
			Intent intent = new Intent();
			long now = System.currentTimeMillis();
			String title=context.getResources().getString(R.string.idrive_menu);

			if (message.startsWith("0")) {
				message = context.getResources().getString(R.string.Upload_is_complete);
			}

			// Both checks compare against localized resource strings, so the caller must pass the
			// exact resource text for the backup-all screen to open on tap.
			if (message.equalsIgnoreCase(context.getResources().getString(R.string.internet_connection_not_available))
					|| message.equalsIgnoreCase(context.getResources().getString(R.string.low_battery_charge_to_continue)))
				intent = new Intent(context, BackupallActivtiy_New.class);

			if (!message.equalsIgnoreCase(UPLOAD_FINISHED))
				title=context.getResources().getString(R.string.Upload_is_paused);

			// Writing this flag makes totalRequestUpdate return early, so later progress updates
			// under the same id do not overwrite the low-battery message.
			if(message.equalsIgnoreCase(context.getResources().getString(R.string.low_battery_charge_to_continue))){
				AppLogger.log(context,"Low battery notification is successfully displayed");
				SharedPreferences field = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
				SharedPreferences.Editor editor = field.edit();
				editor.putBoolean("lowBatteryNotificationIsVisisble", true);
				editor.apply();
			}

			Notification notification = new NotificationCompat.
					Builder( context, "435263").
					setSmallIcon(R.drawable.idrive_logo_ticker)
					.setContentTitle(title).setContentText(message)
					.setTicker(message).setWhen(now).setOnlyAlertOnce(true)
					.setOngoing(false).setContentIntent(PendingIntent.
							getActivity(context, 0, intent.
									addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();

			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			mNotificationManager.notify(3456789, notification);
		}catch (Exception e){

		}
	}
	
	/**
	 * Posts a quota message under the shared status id, always titled as paused. The login check
	 * runs before the manager lookup, so a logged-out call leaves the cached field untouched.
	 */
	public void createQuotaExceededNotification(Context context, String message) {

		try {
			boolean islogin=Utility.isLogin(context);
			if(!islogin) return ;

			mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			long now = System.currentTimeMillis();
			String title = context.getResources().getString(R.string.Upload_is_paused);

			Notification notification = new NotificationCompat.
					Builder( context, "435263").
					setSmallIcon(R.drawable.idrive_logo_ticker)
					.setContentTitle(title).setContentText(message)
					.setTicker(message).setWhen(now).setOnlyAlertOnce(true)
					.setOngoing(false).setAutoCancel(true)
					.setContentIntent(  PendingIntent.getActivity(context, 0,
							new Intent(),
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.build();

			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			mNotificationManager.notify(3456789, notification);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts every row of the category in the upload info table, whatever its status. The category
	 * is quoted by sqlEscapeString, so category 2 gives the selection uploadfilemime='2'. A null
	 * or empty cursor, or any exception, yields 0, and the cursor is closed in finally.
	 */
	private int getTotalFileCount(int category, Context context) {
		Cursor cursor = null;
		int count = 0;
		try {
			String selection = "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)); 
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null, selection, null, null);
			if(cursor != null && cursor.getCount() > 0){
				count = cursor.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return count;
	}
	
	/**
	 * Counts the category's rows whose uploadstatus matches the selection's placeholders, filled
	 * from the argument array. Any exception during the query is printed and the method returns 0.
	 */
	private int getProcessedFileCount(int category, Context context) {
		Cursor cursor = null;
		int count = 0;
		try{
			String selection = "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)) + " AND " + "uploadstatus" + " IN (?,?,?,?"+")"; 
			String[] selectionArgs = new String[]{String.valueOf(1),String.valueOf(7)}; 
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null, selection, selectionArgs, null);
			if(cursor != null && cursor.getCount() > 0){
				count = cursor.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * Counts rows with statuses 1, 5, 6 or 8; showCompletedNotification treats the category as
	 * done only when this equals the total row count.
	 */
	private int getProcessedFileCount_Completed(int category, Context context) {
		Cursor cursor = null;
		int count = 0;
		try{
			String selection = "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)) + " AND " + "uploadstatus" + " IN (?,?,?,?"+")";
			String[] selectionArgs = new String[]{String.valueOf(1),String.valueOf(5),String.valueOf(6),String.valueOf(8)};
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null, selection, selectionArgs, null);
			if(cursor != null && cursor.getCount() > 0){
				count = cursor.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return count;
	}
	
	/**
	 * Counts only rows with status "1"; this is the number shown in the completion text and sent
	 * as the success count.
	 */
	private int getUploadedFileCount(int category, Context context) {
		Cursor cursor = null;
		int count = 0;
		try{
			String selection = "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(category))
			+ " AND " + "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString("1"); 
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null, selection, null, null);
			if(cursor != null && cursor.getCount() > 0){
				count = cursor.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return count;
	}
	
	/**
	 * Counts rows with status 1 or 7 for the cancelled path, where the queue is being dropped
	 * before all rows are processed.
	 */
	private int getUploadedFileCount_cancelledCase(int category, Context context){
		Cursor cursor = null;
		int count = 0;
		try{
			String selection = "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(category))+ " AND " + "uploadstatus" + " IN (?,?"+")";
			String[] selectionArgs = new String[]{String.valueOf(1),String.valueOf(7)};
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null, selection, selectionArgs, null);
			if(cursor != null && cursor.getCount() > 0){
				count = cursor.getCount();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return count;
	}

	/**
	 * Deletes all of the category's rows regardless of status, so later counts for that category
	 * start from zero. Callers must read their counts before calling this.
	 */
	private void deleteUploadedFiles(int category, Context context) {
		try{
			String selection = "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)); 
			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, selection, null);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes upload-category rows only when both the category and the module columns match, so
	 * rows for the same category from another module stay.
	 */
	private void deleteUploadedCategoryAndModule(int category, int fromModule, Context context) {
		try{
			String selection = Constants.UPLOAD_CATEGORY_COL_NAME + "=" + category + " AND " + Constants.UPLOAD_CATEGORY_COL_FROM_MODULE + "=" + fromModule;
			context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, selection, null);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Posts the running progress notification for a category. The guards run in order: low-battery
	 * flag, login, zero total, backup-all progress updates, already-finished check, stopped
	 * status, no network, then Wi-Fi or data-plan permission. Each guard returns silently, leaving
	 * any earlier notification in place.
	 */
	public void totalRequestUpdate(Context context, int category){
		try {
			// Reuses the cached manager when present; it is null again only after completed() or
			// before first use.
			if (mNotificationManager == null)
				mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			
			//Don't perform any action in notification panel if initiated by Low battery is active
			SharedPreferences field = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
			boolean lowBatteryNotification = field.getBoolean("lowBatteryNotificationIsVisisble", false);
			if(lowBatteryNotification)
				return;

			boolean islogin=Utility.isLogin(context);
			if(!islogin)
				return ;
			
			int total_count = 0;
			total_count = getTotalFileCount(category, context);
			if(total_count==0)
				return ;
			
			//keep updating current category progressbar of backup all
			if(category == 1 || category == 2 || category == 6 || category == 7)
				UtilityBackupAll.updateTotalFileCountOfCurrentCategoryInPrefForBackupall(context, total_count);
				
			int processed_count=getProcessedFileCount(category,context);
			
			//keep updating current category progressbar of backup all
			if(category == 1 || category == 2 || category == 6 || category == 7)
				UtilityBackupAll.updateTotalProcessedCountOfCurrentCategoryInPrefForBackupall(context, processed_count);
			
			// A zero count is not written, so a stored non-zero value is kept until uploads for
			// the category start counting again.
			if(category == 1 && processed_count != 0){
				//Update number of images processed into backupall prefs variable
				UtilityBackupAll.updateProcessedCountOfPhotosInPref(context, processed_count);
			}
			if(category == 2 && processed_count != 0){
				//Update number of videos processed into backupall prefs variable
				UtilityBackupAll.updateProcessedCountOfVideosInPref(context, processed_count);
			}
			
			// Once processed reaches the total there is no progress left to show; completion is
			// left to showCompletedNotification.
			if(processed_count>=total_count){
				return;
			}
			
			//Check if the category is only in stopped state. If so, then do not update ongoing progress
			if(isUploadingCategoryWithStatusCanceled(context, category))
				return;
			
			if(!Utility.isOnline(context))
				return;

			// Allowed when the active network is Wi-Fi, or when the UploadMethod preference
			// contains "data"; otherwise a mobile connection posts nothing.
			if(!isCurrentlyUsingWifi(context) && !shouldUploadInDataPlan(context))
				return ;
			
			Intent intent = new Intent(context, BackupallActivtiy_New.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// With 12 processed out of 40, the text is the uploads_remaining string followed by
			// "12/40".
			String text = context.getResources().getString(R.string.uploads_remaining) + processed_count +"/"+ total_count;
			long now = System.currentTimeMillis();
			
			Notification notification =new NotificationCompat.
					Builder( context, "435263").
					setSmallIcon(R.drawable.idrive_logo_ticker)
					.setContentTitle(context.getResources().getString(R.string.app_name)).setContentText(text)
					.setWhen(now).setOnlyAlertOnce(true).setOngoing(false)
					.setContentIntent(pendingIntent).build();


			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			// Same id as the paused and error messages, so the progress text replaces whichever of
			// them is showing.
			mNotificationManager.notify(3456789, notification);

			// Sent after posting so the backup-all screen re-reads the counts just written to
			// prefs.
			sendBroadcastToBackupAll(context.getApplicationContext());
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when the upload category table has a row for this category with upload status 3; a
	 * query failure counts as false, so progress would still be shown.
	 */
	private boolean isUploadingCategoryWithStatusCanceled(Context context, int category) {
		Cursor cursor = null;
		boolean status = false;
		try{
			String selection = Constants.UPLOAD_CATEGORY_COL_NAME + "=" + String.valueOf(category) + " AND "
					+ Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + "=" + String.valueOf(3);
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, null, null);
			if(cursor != null && cursor.getCount() > 0){
				if(cursor.moveToFirst())
					status = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return status;
	}
	
	/**
	 * Handles a category whose rows have all reached a final status. Synchronized on the shared
	 * instance, so overlapping calls run one at a time; when the first takes the non-backup-all
	 * path it deletes the rows, and the next call for that category finds a total of 0 and
	 * returns.
	 */
	public synchronized void showCompletedNotification(Context context, int category){
		try {
			if (mNotificationManager == null)
				mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			
			boolean islogin=Utility.isLogin(context);
			if(!islogin)
				return ;
			
			int total_count = getTotalFileCount(category, context);
			if(total_count == 0)
				return ;

			//Additional check to confirm processed count (statuses 1, 5, 6, 8)
			int processed_count = getProcessedFileCount_Completed(category, context);
			// For example, 50 rows with 48 in final statuses returns here; only 50 of 50 goes on.
			if(processed_count != total_count) return ;

			Intent intent = new Intent(context, BackupallActivtiy_New.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			// With 50 rows of which 47 have status 1, the text is "47 " followed by the
			// FILES_UPLOADED string.
			int count = getUploadedFileCount(category, context);
			String text = count+ " "+context.getResources().getString(R.string.FILES_UPLOADED);
			long now = System.currentTimeMillis();
			
			Notification notification =new NotificationCompat.
					Builder( context, "435263").
					setSmallIcon(R.drawable.idrive_logo_ticker)
					.setContentTitle(context.getResources().getString(R.string.app_name)).setContentText(text)
					.setWhen(now).setOnlyAlertOnce(true).setOngoing(false).setContentIntent(pendingIntent).setAutoCancel(true)
					.build();

			// When this flag is true, completion only broadcasts; the notification, pref updates,
			// row deletion and move to the next category are all skipped on this path.
			boolean fromBackupAll = context.getSharedPreferences("IDrivePrefFile", 0).getBoolean("module_insertion", false);
			Utility.changeShowBannerSettings(context);

			if (fromBackupAll) {
				sendBroadcastToBackupAll(context);

			} else {
				Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");

				// The progress notification is cancelled and the result posted under a separate
				// id, so later status messages on the shared id do not replace it.
				mNotificationManager.cancel(3456789);
				mNotificationManager.notify(345678, notification);

				// Logged before cleanup, while total_count and count still reflect the rows about
				// to be deleted.
				AppLogger.log(context, TAG + "In showCompletedNotification():: finished notification calling!!+total_count="+total_count+"  Uploaded_count ="+count);

				//Check current uploading category is from Schedule Backup or not. If yes, then save completion status
				int currentFromModule = getCurrentUploadingModule(context, category);
				// Module 3 rows get a schedule-backup summary; getCurrentUploadingModule returns
				// -1 when no row exists, which skips it.
				if(currentFromModule == 3)
					setScheduleBackupSummary(context, category, count, false);

				//Decrease non-protected items count
				decreaseNotProtectedCount(context, category, count);

				// Runs after every count has been read; deleting earlier would make later counts
				// for this category return 0.
				deleteUploadedFiles(category, context);
				//For immediate update
				callFolderDetailsTask(context,category);
				sendBroadcastToBackupAll(context);
				// The failure count sent is total minus uploaded, so 50 rows with 47 uploaded
				// reports 3 failures.
				updateBackupReport(context, category, total_count, count);

				//Move to next category
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						AppLogger.log(context, TAG + "In showCompletedNotification():: finished notification calling removeCurrentAndProcessNext");
						UploadCategoriesHandler categoriesHandler = new UploadCategoriesHandler(context);
						categoriesHandler.removeCurrentAndProcessNext();
					}
				});
				thread.start();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the main looper so the count task is created and executed on the main thread
	 * whatever thread called; failures inside the posted runnable are logged through AppLogger.
	 */
	private void callFolderDetailsTask(final Context context,final int category) {
		try {
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						new UpdateSpecificCategoryCountTask(context, category).execute();
					} catch (Exception e) {
						AppLogger.log(context, TAG + " :: callFolderDetailsTask Exception = " + Utility.getStackTrace(e));
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// For the cancelled case - when a category is stopped in middle of uploading
	public void showCompletedNotification_cancelledCase(Context context, int category){
		// Finishes a category stopped mid-upload. Unlike showCompletedNotification it skips the
		// zero-total and all-final checks, is not synchronized, and always posts the result,
		// deletes the rows and starts the next category once logged in. Uploaded means status 1 or
		// 7 here.
		try {
			if (mNotificationManager == null)
				mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			boolean islogin=Utility.isLogin(context);
			if(!islogin)
				return ;
			
			int total_count = getTotalFileCount(category, context);

			Intent intent = new Intent(context, BackupallActivtiy_New.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			int count = getUploadedFileCount_cancelledCase(category, context);
			String text = count+ " "+context.getResources().getString(R.string.FILES_UPLOADED);
			long now = System.currentTimeMillis();
			
			Notification notification =new NotificationCompat.
					Builder( context, "435263").
					setSmallIcon(R.drawable.idrive_logo_ticker)
					.setContentTitle(context.getResources().getString(R.string.app_name)).setContentText(text)
					.setWhen(now).setOnlyAlertOnce(true).setOngoing(false).setContentIntent(pendingIntent).setAutoCancel(true)
					.build();
			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			// The progress notification is cancelled and the result posted under the separate
			// finished id, as in the normal completion path.
			mNotificationManager.cancel(3456789);
			mNotificationManager.notify(345678, notification);

			context.getSharedPreferences("IDrivePrefFile", 0).getBoolean("module_insertion", false);

			Utility.changeShowBannerSettings(context);
			AppLogger.log(context, TAG + "In showCompletedNotification_cancelledCase():: finished notification calling!!+total_count="+total_count+"  Uploaded_count ="+count);

			//Check current uploading category is from Schedule Backup or not. If yes, then save completion status
			int currentFromModule = getCurrentUploadingModule(context, category);
			// The summary is written with isCanceled true, so it always shows the cancelled text
			// with the time, whatever the count.
			if(currentFromModule == 3)
				setScheduleBackupSummary(context, category, count, true);

			// Safe to delete before the decrement below, which uses only the count already read.
			deleteUploadedFiles(category, context);

			//Decrease non-protected items count
			decreaseNotProtectedCount(context, category, count);

			//For immediate update
			callFolderDetailsTask(context,category);
			// total_count was read before the deletion above, so the failure count is total minus
			// the status 1 or 7 rows.
			updateBackupReport(context, category, total_count, count);

			//Move to next category
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AppLogger.log(context, TAG + "In showCompletedNotification_cancelledCase():: finished notification calling removeCurrentAndProcessNext");
					UploadCategoriesHandler categoriesHandler = new UploadCategoriesHandler(context);
					categoriesHandler.removeCurrentAndProcessNext();
				}
			});
			thread.start();
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels the shared status notification and drops the cached manager; methods that test for
	 * null fetch it again on their next call.
	 */
	public void completed(Context context){
		try {
			if (mNotificationManager != null)
				mNotificationManager.cancel(3456789);
			else{
				mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(3456789);
			}
			mNotificationManager = null;
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shows a percentage bar for categories 0, 3, 4 and 5, each under its own id so their bars do
	 * not replace one another. Any other category posts empty text under category 0's id. The
	 * bar's maximum is fixed at 100, so percentage is expected in 0 to 100.
	 */
	public void showCCSCProgressNotification(Context context, int category, int percentage){
		try{
			if(mNotificationManager == null)
				mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			int notifiyId = 123456789;
			String text = "";
			switch(category){
				case 0:
					text =  context.getResources().getString(R.string.BACKINUP_CONTACTS);
					notifiyId = 123456789;
					break;
				case 3:
					text =  context.getResources().getString(R.string.BACKINUP_CALENDAR_EVENTS);
					notifiyId = 23456789;
					break;
				case 4:
					text =  context.getResources().getString(R.string.BACKINUP_SMS);
					notifiyId = 623456789;
					break;
				case 5:
					text =  context.getResources().getString(R.string.BACKINUP_CALLLOGS);
					notifiyId = 823456789;
					break;
				default:
					break;
			}

			long now = System.currentTimeMillis();
			Notification notification = new NotificationCompat.
					Builder( context, "435263").
					setSmallIcon(R.drawable.idrive_logo_ticker)
					.setContentTitle(context.getResources().getString(R.string.app_name))
					.setContentText(text)
					.setTicker(text)
					.setWhen(now)
					.setProgress(100, percentage, false)
					.setOnlyAlertOnce(true)
					.setOngoing(false)
					.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, BackupallActivtiy_New.class),PendingIntent.FLAG_UPDATE_CURRENT))
					.build();

			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			mNotificationManager.notify(notifiyId, notification);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//Notification for a completed category - contacts, calendar events, SMS, call logs
	public void showCCSCFinishedNotification(Context context, int category, String msg){
		// Each case pairs the progress id used by showCCSCProgressNotification with a finished id;
		// an unlisted category falls back to category 0's pair. Exceptions are swallowed without
		// logging.
		try{
			if(mNotificationManager == null)
				mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

			//id of the finished notification
			int notifyId = 12345678;
			//id of the progress notification to cancel
			int cancelId = 123456789;
			switch(category){
			case 0:
				cancelId = 123456789;
				notifyId = 12345678;
				break;
			case 3:
				cancelId = 23456789;
				notifyId = 2345678;
				break;
			case 4:
				cancelId = 623456789;
				notifyId = 72345678;
				break;
			case 5:
				cancelId = 823456789;
				notifyId = 92345678;
				break;
			default:
				break;
			}
			Notification notification = new NotificationCompat.
					Builder( context, "435263").
					setSmallIcon(R.drawable.idrive_logo_ticker)
					.setContentTitle(context.getResources().getString(R.string.app_name))
					.setContentText(msg)
					.setTicker(msg)
					.setWhen(System.currentTimeMillis())
					.setOnlyAlertOnce(true)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, 0,
							new Intent(context, BackupallActivtiy_New.class),PendingIntent.FLAG_UPDATE_CURRENT))
					.setAutoCancel(true)
					.build();

			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			// Cancelling first removes the progress bar so only the finished message remains for
			// that category.
			mNotificationManager.cancel(cancelId);
			mNotificationManager.notify(notifyId,notification);

		}catch(Exception e){
		}
	}
	
	/**
	 * Uses the same id mapping as the progress method; there is no try block, so any exception
	 * here reaches the caller.
	 */
	public void clearCCSCNotification(Context context, int category){
		int notifyId = 123456789;
		if(mNotificationManager == null)
			mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
		switch(category){
			case 0:
				notifyId = 123456789;
				break;
			case 3:
				notifyId = 23456789;
				break;
			case 4:
				notifyId = 623456789;
				break;
			case 5:
				notifyId = 823456789;
				break;
			default:
				break;
		}
		
		mNotificationManager.cancel(notifyId);
	}
	
	private void sendBroadcastToBackupAll(Context context) {
		// Single place both completion paths and progress updates use to tell the backup-all
		// screen to refresh.
		Utility.sendbroadcastForUpdate(context);
	}

	/**
	 * Posts under its own id, so it neither replaces nor is replaced by the shared status
	 * notification. It has no content intent and is removed when tapped.
	 */
	public void deleteFolderDedupNotification(Context context, String message) {

		try {
			boolean islogin=Utility.isLogin(context);
			if(!islogin)
				return ;

			mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			long now = System.currentTimeMillis();
			String title = context.getResources().getString(R.string.CANCELLED);

			Notification notification = new NotificationCompat.
					Builder( context, "435263").
					setSmallIcon(R.drawable.idrive_logo_ticker)
					.setContentTitle(title).setContentText(message)
					.setTicker(message).setWhen(now).setOnlyAlertOnce(true)
					.setOngoing(false).setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.build();

			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			mNotificationManager.notify(345678930, notification);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps categories 1, 2, 6 and 7 to the module codes "12", "13", "17" and "19"; any other
	 * category sends an empty module string.
	 */
	private void updateBackupReport(Context context, int category, int total_count, int count) {
		String module = "";
		
		if(category == 1)
			module = "12";
		else if(category == 2)
			module = "13";
		else if(category == 6)
			module = "17";
		else if(category == 7)
			module = "19";
		
		// For 50 total and 47 uploaded this is 3; a total of 0 with a positive count gives a
		// negative value that is passed on as is.
		int failCount = total_count - count;
		updateBackupReportActivity(context, module, count, failCount);
	}
	
	/**
	 * Runs for every completed or cancelled media category: logs the counts, sends the summary
	 * with type "S" on a new thread so the network call does not block the caller, then queues
	 * face clustering.
	 */
	private void updateBackupReportActivity(final Context context, final String category, final int succescount, final int failCount){

		AppLogger.log(context, "TAG::Sending summary::category=" + category + 
				":success_count=" + succescount + ":failed_count=" + failCount);
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					new UploadSummary(context).uploadSummary("S", category, succescount, failCount);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();

		//Call FaceClustering task
		callFaceClusteringTask(context);
	}
	
	/**
	 * Counts are stored as strings; the uploaded count is subtracted and clamped at 0, so "30"
	 * minus 47 stores "0". A stored zero is left unchanged. For category 7 a missing key is
	 * skipped, while the others default to "0". A value that is not a number makes parseInt throw
	 * to the caller's catch, skipping the caller's remaining steps.
	 */
	private void decreaseNotProtectedCount(Context context, int category, int count){
		SharedPreferences prefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context),0);
		SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
		
		if(category == 1){
			int tempCount = Integer.parseInt(prefs.getString("photoscountnotprotected", "0"));
			if(tempCount != 0){
				tempCount = tempCount - count;
				sharedPrefsEditor.putString("photoscountnotprotected", ""+(tempCount>=0?tempCount:0));
				sharedPrefsEditor.apply();
			}
		}else if(category == 2){
			int tempCount = Integer.parseInt(prefs.getString("videoscountnotprotected", "0"));
			if(tempCount != 0){
				tempCount = tempCount - count;
				sharedPrefsEditor.putString("videoscountnotprotected", ""+(tempCount>=0?tempCount:0));
				sharedPrefsEditor.commit();
			}
		}else if(category == 6){
			int tempCount = Integer.parseInt(prefs.getString("musiccountnotprotected", "0"));
			if(tempCount != 0){
				tempCount = tempCount - count;
				sharedPrefsEditor.putString("musiccountnotprotected", ""+(tempCount>=0?tempCount:0));
				sharedPrefsEditor.commit();
			}
		}else if(category == 7){
			String otherFilesCountNotProtectedStr = prefs.getString("otherfilescountnotprotected", null);
			if(otherFilesCountNotProtectedStr != null){
				int tempCount = Integer.parseInt(otherFilesCountNotProtectedStr);
				if(tempCount != 0){
					tempCount = tempCount - count;
					sharedPrefsEditor.putString("otherfilescountnotprotected", ""+(tempCount>=0?tempCount:0));
					sharedPrefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Reads the from-module column of the first row for the category; no row, a null cursor or any
	 * exception gives -1.
	 */
	private int getCurrentUploadingModule(Context context, int categoryID){
		Cursor cursor = null;
		int module = -1;
		try{
			String selection = Constants.UPLOAD_CATEGORY_COL_NAME + " = " + categoryID;
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection, null, null);
			if(cursor != null && cursor.getCount() > 0){
				if(cursor.moveToFirst())
					module = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return module;
	}

	/**
	 * Writes a per-category status string: "<count> <backed up text> (<time>)" when count is
	 * non-zero and not cancelled, otherwise the cancelled text with the time. The time uses an
	 * English-locale 12-hour format with month abbreviation and AM/PM. Categories other than 1, 2,
	 * 6 and 7 write nothing.
	 */
	private void setScheduleBackupSummary(Context context, int category, int count, boolean isCanceled) {
		
		String summary = "";

		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", new Locale("en"));
		String time = sdf.format(new Date());
		
		SharedPreferences prefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
		SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
			
		if(category == 6){
			if(count != 0 && !isCanceled)
				summary = count + " " + context.getResources().getString(R.string.BACKED_UP_SMALL) + " (" + time + ")";
			else
				summary = context.getResources().getString(R.string.SCHEDULEBACKUP_ISCANCELLED) + " (" + time + ")";
			sharedPrefsEditor.putString("statusmusic", summary);
			sharedPrefsEditor.apply();
		}else if(category == 1){
			if(count != 0 && !isCanceled)
				summary = count + " " + context.getResources().getString(R.string.BACKED_UP_SMALL) + " (" + time + ")";
			else
				summary = context.getResources().getString(R.string.SCHEDULEBACKUP_ISCANCELLED) + " (" + time + ")";
			sharedPrefsEditor.putString("statusphotos", summary);
			sharedPrefsEditor.apply();
		}else if(category == 2){
			if(count != 0 && !isCanceled)
				summary = count + " " + context.getResources().getString(R.string.BACKED_UP_SMALL) + " (" + time + ")";
			else
				summary = context.getResources().getString(R.string.SCHEDULEBACKUP_ISCANCELLED) + " (" + time + ")";
			sharedPrefsEditor.putString("statusvideos", summary);
			sharedPrefsEditor.apply();
		}else if(category == 7){
			if(count != 0 && !isCanceled)
				summary = count + " " + context.getString(R.string.BACKED_UP_SMALL) + " (" + time + ")";
			else
				summary = context.getResources().getString(R.string.SCHEDULEBACKUP_ISCANCELLED) + " (" + time + ")";
			sharedPrefsEditor.putString("statusotherfiles", summary);
			sharedPrefsEditor.apply();
		}
	}

	/**
	 * Runs the clustering task on the main thread only when the "people" preference is on; a
	 * missing preference counts as on.
	 */
	private void callFaceClusteringTask(final Context context) {
		try {
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						SharedPreferences prefs = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
						boolean isPeopleOn = prefs.getBoolean("people", true);
						if(isPeopleOn){
							new FaceClusteringTask(context).execute();
						}
					} catch (Exception e) {
						AppLogger.log(context, TAG + " :: callFaceClusteringTask Exception = " + Utility.getStackTrace(e));
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Check if the active internet connection is wifi
	 *
	 * @return true if current active network is wifi else false
	 */
	private boolean isCurrentlyUsingWifi(Context context) {
		// True only when there is an active network and its type is Wi-Fi; no active network gives
		// false.
		Integer connectnetwork = getNetworkType(context);
		return !(connectnetwork == null || !connectnetwork.equals(ConnectivityManager.TYPE_WIFI));
	}

	/**
	 * Returns null when the connectivity service or active network info is missing, so callers
	 * must treat null as not connected by type.
	 */
	private Integer getNetworkType(Context context) {

		ConnectivityManager mCM= (ConnectivityManager) context.getApplicationContext().getSystemService
				(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = null;

		if (mCM != null) {
			netInfo = mCM.getActiveNetworkInfo();
		}

		Integer result = null;
		if (netInfo != null) {
			result = netInfo.getType();
		}
		return result;
	}

	/**
	 * Checks if the backup should be done on data plan
	 *
	 * @return true if the upload method setting allows mobile data
	 */
	private boolean shouldUploadInDataPlan(Context context) {
		// Check if upload should be done on DataPlan
		
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
		
		// A substring match: any UploadMethod value containing "data" allows mobile uploads, and a
		// missing value becomes "" and returns false.
		if (prefs.getString("UploadMethod", "").contains("data"))
			return true;
		return false;
	}
}
