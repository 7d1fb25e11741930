/*
 * Backs up the device's calendar events to the server. Control runs from startUpload through
 * buildCalendarXml and collectCalendarEvents, which read non-deleted events and their reminders
 * from the calendar provider. writeEventsXml and zipCalendarFiles then produce events.xml and a
 * zip in the app's private calendar directory. checkRemoteFileExists asks the server for a match,
 * and uploadCalendarFile and sendUploadRequest send the zip. Every outcome ends in handleResult
 * and notifyResult. The static uploadStopped flag is refreshed by a ContentObserver on workThread
 * and polled between steps, while tokenRetried and bucketRetried cap each recovery path at one
 * retry.
 */
package app.calendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import app.upload2.BucketDedupCreator;
import app.upload3.BackupNotifier;
import listeners.UploadProgressListener;
import app.permission.PermissionUtils;
import scheduler.TaskScheduler;
import search.SearchFilesCccsApiClass;
import com.dordero.android.retrofit.RetrofitUtility;
import app.util.AccountSession;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;

/**
 * Builds events.xml from the calendar provider, zips it into the app's calendar directory, asks
 * the server whether a backup already exists, and uploads the zip if none does. handleResult
 * unregisters the observer and quits workThread, so each instance serves a single run.
 */
public class CalendarUploader implements RetrofitUtility.ProgressListener {

	/**
	 * Used for resources, the content resolver, shared preferences and Toasts throughout the run.
	 */
	private Context context;

	/**
	 * Also used as the name of workThread in the constructor.
	 */
	private String logTag = " <::::::::::::::: OnCalendarUploadClass :::::::::::::::> ";
	/**
	 * Preferences from AppPrefs, holding credentials, server name and the dedup setting;
	 * checkRemoteFileExists and uploadCalendarFile reload it if it is null.
	 */
	private SharedPreferences prefs;
	/**
	 * Both this field and notifier are obtained from BackupNotifier.getInstance().
	 */
	private BackupNotifier taskManager = null;
	private BackupNotifier notifier = null;
	private AccountSession notifications;
	/**
	 * runCalendarBackup checks index 0 and index 1 separately, so the order read, then write,
	 * matters there.
	 */
	private String[] permissions = new String[] {Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR};
	/**
	 * Stays null until the first of checkRemoteFileExists, uploadCalendarFile or handleResult
	 * computes it; after that it is never recomputed.
	 */
	private String remoteDir = null;
	/**
	 * Placeholder that the constructor replaces; the zip is always named zipBaseName plus ".zip".
	 */
	private String zipBaseName = "abc";
	private HandlerThread workThread = null;

	private CalendarObserver observer = null;
	/**
	 * Static, so it is shared by every instance. It is cleared when a run starts, set by
	 * refreshPendingState on workThread and read by the upload thread between steps, so a stop
	 * takes effect at the next check.
	 */
	private static volatile boolean uploadStopped;

	/**
	 * Holds the last percentage passed to notifyProgress.
	 */
	private int progress = 0;
	private UploadProgressListener progressListener = null;
	private Handler mainHandler;


	// network check state
	private String wifiDisconnectedMessage = "";
	/**
	 * Written only by checkNetworkState, and only when the active category is 3; otherwise it
	 * keeps the false set in the constructor.
	 */
	private boolean networkUnavailable = false;
	/**
	 * Set on the first result containing INVALID TOKEN. handleResult also reads it to decide
	 * whether the zip may be deleted.
	 */
	private boolean tokenRetried = false;
	/**
	 * Set once sendUploadRequest has tried rebuilding the dedup bucket, so a second INVALID DEVICE
	 * ID goes straight to handleResult.
	 */
	private boolean bucketRetried = false;

	// checks whether the calendar file already exists on the server
	private SearchFilesCccsApiClass remoteChecker = null;


	/**
	 * Registers the observer and starts workThread at construction, so each instance needs
	 * startUpload to reach one of the two places that unregister it and quit the thread.
	 */
	public CalendarUploader(Context context){
		this.context = context;
	
		taskManager = BackupNotifier.getInstance();
		notifier = BackupNotifier.getInstance();
        prefs = AppPrefs.getPreferences();
		// zipCalendarFiles and uploadCalendarFile both build the zip path from this name, which
		// keeps the written and the uploaded file the same.
		zipBaseName = AppUtils.getBackupFileName(context);
		wifiDisconnectedMessage = context.getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
		notifications = AccountSession.getInstance();

		// add main thread handler
		mainHandler = new Handler(Looper.getMainLooper());

		// handler thread for the observer
		workThread = new HandlerThread(logTag);
		// The thread must be started before getLooper is called on the next lines, or no looper
		// would be available for the observer's handler.
		workThread.start();

		networkUnavailable = false;
		// onChange callbacks run on workThread, not on the main thread. The observer stays
		// registered until handleResult runs or the network check fails.
		observer = new CalendarObserver(new Handler(workThread.getLooper()));
		remoteChecker = new SearchFilesCccsApiClass(context);
		// notifyForDescendants is true, so changes to any URI under the category table also
		// trigger the observer.
		context.getApplicationContext().getContentResolver().registerContentObserver(MyIDriveOnlineProvider.uploadCategoryTableUri, true , observer);
	}



	/**
	 * Query content resolver to find the category of the active upload
	 * @return the category, or -1 if none is found
	 */
	int queryUploadStatus(Context context){

		// Stays -1 when the cursor is null or empty or the query throws, which checkNetworkState
		// treats like any category other than 3.
		int state = -1;
		Cursor cursor = null;
		try{
			final String where = UploadColumns.IS_ACTIVE + " = ?";
			// The active flag is matched as the string "1" through a selection argument rather
			// than inlined in the where clause.
			final String [] args = { String.valueOf(1) };
	
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, where, args, null);
			if(cursor != null && cursor.getCount() > 0){
				if(cursor.moveToFirst()){
					// Only the first active row is read; if several rows are active, the rest are
					// ignored.
					state = cursor.getInt(cursor.getColumnIndex(UploadColumns.CATEGORY));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		return state;
	}
	
	
	/**
	 * Obtain configured upload method (over wi-fi only / over wi-fi and cellular data)
	 * @return true if upload over cellular data is configured
	 */
	private boolean isUploadOverData(){

		// Reads the app's named preferences file, not the AppPrefs instance held in the prefs
		// field.
		final SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPreferencesName(context), Context.MODE_PRIVATE);
		String s = prefs.getString("UploadMethod", "");
		// A case-sensitive substring test, so any stored method containing "data" allows cellular
		// upload; a missing key yields "" and therefore false.
		if(s.contains("data"))
			return true;
		else
			return false;	
	}


	/**
	 * Entry point for one calendar backup run; it blocks through XML generation, the server check
	 * and the upload.
	 */
	public void startUpload() {
		// Clears a stop left over from an earlier run. The observer sets the flag again if the
		// category row is no longer active.
		uploadStopped = false;
		// Sets networkUnavailable only when category 3 is the active upload; for any other
		// category the check is skipped.
		checkNetworkState();
		if (networkUnavailable) {
			AppLogger.appendLog(context, logTag + " :: Network check failed ");
			// Resets the category, cancels the scheduled upload work and tears down the observer
			// and thread, so this instance is finished after returning.
			AppUtils.resetCategoryStatus(context, 3);

			TaskScheduler.getInstance(context.getApplicationContext()).cancelByTag("uploadServiceWorkManagerTag");
			context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
			workThread.quit();
			return;
		}
		
		// Replaces any earlier backup notification with a progress notification for category 3 at
		// 0 percent.
		taskManager.cancelBackupNotification(context);
		notifier.showBackingUpProgress(context, 3, 0);
		// If buildCalendarXml throws, status stays "", which handleResult reports as a failure and
		// notifyResult shows as a failed backup.
		String status = "";
		AppLogger.appendLog(context, logTag + ":start Calendar Handling");


		// Both READ_CALENDAR and WRITE_CALENDAR must be granted before events are read.
		if(PermissionUtils.hasPermissions(context, permissions)) {
			try {
				if(!isUploadStopped())
					status = buildCalendarXml();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else{
			AppLogger.appendLog(context, logTag+ ": Calendar permission denied");
			status = "Permission Disabled";
		}

		// Only SUCCESS goes on to the server check. Every other status, such as cancelled,
		// "no events", "Permission Disabled", FAIL or "unable to create directory", goes
		// straight to handleResult.
		if(status.equalsIgnoreCase("SUCCESS")) {
			AppLogger.appendLog(context, logTag + ": calendar.xml generated successfully");
			// Blocks until the server search thread finishes; a stop set during the search is
			// caught on the next line.
			boolean fileExists = checkRemoteFileExists();
			if (isUploadStopped()) {
				status = context.getResources().getString(R.string.CANCELLED);
				AppLogger.appendLog(context, logTag + ": startCalendarHandling() 2 Calendar upload cancelled");
			} else {
				if (!fileExists) {
					// Returns without handleResult, so no notification is shown and no next
					// category is started.
					if(AppUtils.isEnabled())
						return;
					if (!isUploadStopped()) {
						// uploadCalendarFile reaches handleResult through sendUploadRequest
						// before it returns. Returning here keeps the result from being handled
						// twice.
						uploadCalendarFile();
						return;
					} else {
						status = context.getResources().getString(R.string.CANCELLED);
						AppLogger.appendLog(context, logTag + ": startCalendarHandling() 1 Calendar upload cancelled");
					}
				} else {
					AppLogger.appendLog(context, logTag + ": calendar.xml already exist");
					status = "FILE ALREADY EXISTS";
				}
			}
			// Reached for cancellation and for FILE ALREADY EXISTS, both of which handleResult
			// cleans up and reports.
			handleResult(status);
		}
		else
			handleResult(status);
	}
		
		
	/**
	 * Generate calendar xml containing all supported event details
	 */
	@SuppressLint("InlinedApi")
	private String collectCalendarEvents() {

		// Reads all non-deleted events, writes events.xml and zips it, returning SUCCESS, a cancel
		// or no-events message, FAIL, "unable to create directory" or "" when a resource lookup
		// fails.
		Cursor cursor = null;
		String status = "";
		
		String [] projection = {
			Events._ID,				/** 0 **/
			Events.ACCOUNT_TYPE,	/** 1 **/
			Events.ACCOUNT_NAME,	/** 2 **/
			Events.TITLE,			/** 3 **/
			Events.EVENT_LOCATION,	/** 4 **/
			Events.DESCRIPTION,		/** 5 **/
			Events.EVENT_TIMEZONE,	/** 6 **/
			Events.RRULE,			/** 7 **/
			Events.HAS_ALARM,		/** 8 **/
			Events.DTSTART,			/** 9 **/
			Events.DTEND,			/** 10 **/
			Events.CALENDAR_ID,		/** 11 **/
			Events.ALL_DAY			/** 12 **/
		};

		try{

			// Only events.xml is ever added, so the zip holds a single file.
			ArrayList<String> filesToZip = new ArrayList<String>();
			ArrayList<String> calendarList = new ArrayList<String>();

			// queryCalendarProvider orders rows by DTSTART, and that order is kept in
			// calendarList.
			cursor = queryCalendarProvider(projection, "deleted=0", "events");

			    // Hashtable keeps no order, so calendarList records the ids in cursor order for
			    // writeEventsXml to follow.
			    Hashtable<String, Profile> profileList = new Hashtable<String, Profile>(); // event id -> event details

			// A null cursor means neither calendar provider returned rows, which becomes the
			// no-events message below.
			if (cursor != null && cursor.moveToFirst()) {

				try {
					do {
						final Profile profile = new Profile();

						// Checking per row lets a stop end the read early; the partial results are
						// then discarded by the cancel check after the loop.
						if (isUploadStopped())
							break;

						// Profile's fields carry event data: email holds the event id, nickname
						// the account type, status the account name, fullName the title, phone the
						// location, avatar the description, title the time zone, token the
						// calendar id and version the all-day flag.
						profile.setEmail(cursor.getString(0));
						profile.setNickname(cursor.getString(1));

						try {
							// An account name without "@" is labelled "Phone Calendar"; a null
							// name throws here and gets the same label from the catch.
							if (cursor.getString(2).contains("@"))
								profile.setStatus(cursor.getString(2));
							else
								profile.setStatus("Phone Calendar");
						} catch (Exception e) {
							e.printStackTrace();
							profile.setStatus("Phone Calendar");
						}

						profile.setFullName(cursor.getString(3));

						profile.setPhone(cursor.getString(4));
						profile.setAvatar(cursor.getString(5));

						profile.setTitle(cursor.getString(6));

						// Splits the RRULE into parts. For example,
						// "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" gives count 1, total 2 and syncNote
						// "MO,WE".
						if(cursor.getString(7) != null && cursor.getString(7).length() > 0) {
							String rrRuleString[] = cursor.getString(7).split(";");

							for (int k = 0; k < rrRuleString.length; k++) {
								if (rrRuleString[k].contains("FREQ")) {
									// substring(5) drops "FREQ=". DAILY, WEEKLY, MONTHLY and
									// YEARLY map to 0 to 3, and any other frequency leaves count
									// unset.
									String Freq = rrRuleString[k].substring(5);
									if (Freq.equalsIgnoreCase("DAILY"))
										profile.setCount(0);
									if (Freq.equalsIgnoreCase("WEEKLY"))
										profile.setCount(1);
									if (Freq.equalsIgnoreCase("MONTHLY"))
										profile.setCount(2);
									if (Freq.equalsIgnoreCase("YEARLY"))
										profile.setCount(3);

								}
								else if (rrRuleString[k].contains("INTERVAL")) {

									// substring(9) drops "INTERVAL="; a non-numeric value throws,
									// and the outer catch then ends the loop for all remaining
									// events.
									profile.setTotal(Integer.valueOf(rrRuleString[k].substring(9)));

								}
								else if (rrRuleString[k].contains("BYDAY")) {
									// substring(6) drops "BYDAY=" and never yields null, so any
									// BYDAY on a MONTHLY rule clears both count and syncNote. A
									// WEEKLY rule is cleared only by exactly MO,TU,WE,TH,FR. The
									// test reads the count set by an earlier FREQ part.
									if((profile.getCount() == 2 && rrRuleString[k].substring(6)!=null) ||
											(profile.getCount() == 1 && rrRuleString[k].substring(6).equalsIgnoreCase("MO,TU,WE,TH,FR"))) {
										profile.setSyncNote(null);
										profile.setCount(null);
									}else
										profile.setSyncNote(rrRuleString[k].substring(6));
								}
								else if (rrRuleString[k].contains("BYMONTHDAY")) {
									// substring(11) drops "BYMONTHDAY=", leaving the day list.
									profile.setSyncStatus(rrRuleString[k].substring(11));
								}
							}
						}

						// The raw RRULE is kept as well; appendRecurrenceXml writes a recurrence
						// block only when it is non-null.
						profile.setDescription(cursor.getString(7));
						profile.setSummary(cursor.getString(8));
						profile.setCreatedTime(cursor.getLong(9));
						// When DTEND reads as 0, the end is set one hour (3,600,000 ms) after the
						// start, so a start of 1,000,000 gives an end of 4,600,000.
						profile.setUpdatedTime(cursor.getLong(10) == 0 ? (cursor.getLong(9) + 60 * 60 * 1000) : cursor.getLong(10));
						profile.setToken(cursor.getString(11));
						profile.setVersion(cursor.getString(12));

						// Runs one reminders query per event, so large calendars make one extra
						// provider query for each row.
						loadReminders(profile);
						profileList.put(cursor.getString(0), profile);
						calendarList.add(cursor.getString(0));

					} while (cursor.moveToNext());
				} catch (Exception ex) {
					// Any exception ends the read for the remaining rows, but the events collected
					// so far are still written.
					AppLogger.appendLog(context, logTag + ": Exception in startGeneratingCalendarXml() -> " + AppUtils.getStackTraceString(ex));
				} finally {
					cursor.close();
				}

				// A stop during the loop discards the collected events and skips writing the file.
				if (isUploadStopped()) {
					status = context.getResources().getString(R.string.CANCELLED);
					return status;
				}

				// function to write cursor data to external storage path in xml formate
				status = writeEventsXml(profileList, calendarList);

				if (status.equalsIgnoreCase("SUCCESS")) {

					File dataPath = getCalendarDirectory();
					
					if(dataPath == null)
					{
						status = "unable to create directory";
						return status;
					}
					
					String pathToAdd = dataPath + File.separator + "events.xml";

					filesToZip.add(pathToAdd);

					// The zip is written next to events.xml as zipBaseName plus ".zip".
					zipCalendarFiles(filesToZip);
				}
			}
			else
			{
				// The localized no-events text is returned here; buildCalendarXml compares against
				// this exact string.
				status = context.getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND);
			}
		}
		catch(Resources.NotFoundException ex)
		{
			AppLogger.appendLog(context, logTag + ": Exception in startGeneratingCalendarXml() 1-> "+AppUtils.getStackTraceString(ex));
		}
		finally {
			if (cursor != null)
				cursor.close();		
		}
		
		return status;
	}
	
	/**
	 * Uploads the calendar zip to the server and handles the result
	 */	
	private void sendUploadRequest(String urlString, String dirString, String zipName, String userNameString, String passwordString, String encPassword,
								   String tokenString, String sourceString, String bucketvalues, String deviceIDByserver) {

		// uploadMultiPartFile receives this object as its progress listener, so onProgress updates
		// the notification while the zip uploads. The zip's local path arrives as sourceString.
		try {
			RetrofitUtility retrofUtility = new RetrofitUtility(context);
			String result = retrofUtility.uploadMultiPartFile(urlString, dirString, zipName, userNameString, passwordString, encPassword,
					tokenString, sourceString,bucketvalues,deviceIDByserver,"calendar.xml",this);

			// With dedup on, the first invalid device id triggers one rebuild of the bucket and,
			// unless the run was stopped, reruns the whole backup. A rerun that uploads has already
			// handled its own result and returns upload_in_progress, which handleResult ignores.
			if((bucketvalues != null) && bucketvalues.equalsIgnoreCase("yes") && result.equalsIgnoreCase("INVALID DEVICE ID") && !bucketRetried){
				bucketRetried = true;
				AppLogger.appendLog(context, logTag + "INVALID DEVICE ID");
				boolean successSate = false;
				BucketDedupCreator b = new BucketDedupCreator();
				// Rebuilds the dedup bucket; only a SUCCESS status permits the rerun.
				String status = b.createBucketDedup2(context,false);

				if(status.equalsIgnoreCase("SUCCESS")){
					successSate = true;
				}

				// If the rebuild fails or the run was stopped, the original INVALID DEVICE ID
				// result goes to handleResult, and notifyResult passes it to
				// handleInvalidDeviceId.
				if (successSate && !isUploadStopped()) {
					// Regenerates the XML and uploads again from scratch; bucketRetried is already
					// set, so a rerun cannot trigger another rebuild.
					result = runCalendarBackup();
				}
			}

			handleResult(result);

		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Zips the xml files generated by collectCalendarEvents
	 * @param files
	 */
	private void zipCalendarFiles(ArrayList<String> files) {

		// A null or empty list writes no zip.
		if (files != null && files.size() > 0) {
			File dataPath = getCalendarDirectory();

			String pathToZip2 = dataPath + File.separator + zipBaseName + ".zip";

			ZipArchiver zipper = new ZipArchiver(files, pathToZip2);
			zipper.zip();
		}
	}

	@SuppressLint("SimpleDateFormat")
	private void notifyResult(String status) {
		notifier.cancelBackupNotification(context);
		String message = "";
		// Gives an English month abbreviation, day, year, 12-hour time and AM/PM marker, whatever
		// the device locale.
		String pat = "MMM dd, yyyy, hh:mm aa";
		Locale locale = new Locale("en");
		SimpleDateFormat sdf = new SimpleDateFormat(pat, locale);
		String format = sdf.format(new Date());

		// Writes statuscalendar to the named preferences file, not the AppPrefs instance in the
		// prefs field.
		final SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPreferencesName(context), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		// statuscalendar is updated only when getCurrentCategory reports 3 for category 3.
		int currentTag = AppUtils.getCurrentCategory(context, 3);
		// Null, empty, "Permission Disabled" and exact "unable to create directory" statuses skip
		// the matching below and fall to the generic failure branch.
		if(status != null && !(status.equals("")) && !(status.equalsIgnoreCase("Permission Disabled")) && !(status.equals("unable to create directory"))) {
			if (status.equalsIgnoreCase("SUCCESS")) {
				message = context.getResources().getString(R.string.CALENDAR_EVENTS_BACKEDUP_NOTIFICATION);
				notifications.setUid(message);
				if(currentTag == 3)
						{
				   editor.putString("statuscalendar", context.getResources().getString(R.string.BACKED_UP) + " (" + format + ")");
				   editor.apply();
						}
			} else if (status.equalsIgnoreCase("FILE ALREADY EXISTS")) {
				message = context.getResources().getString(R.string.EVENTS_UPTODATE);
				notifications.setUid(message);
				if(currentTag == 3)
						{
				   editor.putString("statuscalendar", context.getResources().getString(R.string.BACKUP_UPDODATE) + " (" + format + ")");
				   editor.apply();
						}
			} else if (status.equalsIgnoreCase("Upload Cancelled")) {
				message = context.getResources().getString(R.string.CANCELLED_CALENDAR_BACKUP);
				notifications.setUid(message);
				if(currentTag == 3)
						{
				   editor.putString("statuscalendar", context.getResources().getString(R.string.CANCELLED_CALENDAR_BACKUP) + " (" + format + ")");
				   editor.apply();
						}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.CANCELLED_CALENDAR_BACKUP, Toast.LENGTH_SHORT).show();
					}
				});
				return;
			} else if (status.equalsIgnoreCase("No Calendar Events found")) {
				message = context.getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND);
				notifications.setUid(message);
				if(currentTag == 3)
						{
				   editor.putString("statuscalendar", context.getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND) + " (" + format + ")");
				   editor.apply();
						}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.ERROR_NO_CALENDAR_EVENTS_FOUND, Toast.LENGTH_SHORT).show();
					}
				});
				return;
			} else if (status.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}

			else if (status.equalsIgnoreCase("FAIL")) {
				message = context.getResources().getString(R.string.EVENTS_BACKUP_FAILED);
				notifications.setUid(message);
				if(currentTag == 3) {
					editor.putString("statuscalendar", context.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + format + ")");
					editor.apply();
				}
			} else if (status.equalsIgnoreCase("invalid username or password") || status.equalsIgnoreCase("INVALID PASSWORD")) {
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from OnCalendarUploadClass - > showNotification() :: " + status);
				AppUtils.deleteAllData(context);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
					}
				});
				return;
			} else if (status.contains("INVALID SERVER ADDRESS")) {

				// Asks for the server address again using the credentials from the AppPrefs
				// preferences.
				HttpUtils.refreshServerAddress(this.prefs.getString("username", ""), this.prefs.getString("password", ""), context, false);
				return;
			} else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {

				AppLogger.appendLog(context, "Utility.deleteAlldata() called from OnCalendarUploadClass - > showNotification() 1:: " + status);
				AppUtils.deleteAllData(context);

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
					}
				});

				return;
			} else if (status.contains("ACCOUNT NOT YET CONFIGURED")) {

				AppLogger.appendLog(context, "Utility.deleteAlldata() called from OnCalendarUploadClass - > showNotification() 2:: " + status);
				AppUtils.deleteAllData(context);

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
					}
				});

				return;
			} else if (status.equalsIgnoreCase("you are trying to access a cancelled account.")) {

				AppLogger.appendLog(context, "Utility.deleteAlldata() called from OnCalendarUploadClass - > showNotification() 3:: " + status);
				AppUtils.deleteAllData(context);

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
					}
				});

				return;
			} else if (status.contains("ACCOUNT IS BLOCKED")) {

				AppLogger.appendLog(context, "Utility.deleteAlldata() called from OnCalendarUploadClass - > showNotification() 4:: " + status);
				AppUtils.deleteAllData(context);

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, R.string.account_blocked, Toast.LENGTH_SHORT).show();
					}
				});

				return;
			} else if (status.contains("Your account is temporarily unavailable")) {

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
					}
				});

				return;
			} else {
				if (status.contains("INVALID DEVICE ID")) {
					AppUtils.handleInvalidDeviceId(context);
				}
				return;
			}
		} else {
			message = context.getResources().getString(R.string.EVENTS_BACKUP_FAILED);
			notifications.setUid(message);
			if(currentTag == 3) {
				editor.putString("statuscalendar", context.getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + format + ")");
				editor.apply();
			}
		}

		// Reached only for SUCCESS, FILE ALREADY EXISTS, FAIL and the generic failure branch.
		AppUtils.refreshBackupStatus(context);
		notifier.showBackupNotification(context, 3, message);
	}



	
	/**
	 * Repeats startUpload's steps for the bucket-rebuild rerun, but returns the status instead of
	 * handing it to handleResult.
	 */
	private String runCalendarBackup() {
		String calendar_status = "";

		// Checks both permissions directly with ContextCompat instead of through PermissionUtils.
		if ((ContextCompat.checkSelfPermission(context, permissions[0]) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(context, permissions[1]) == PackageManager.PERMISSION_GRANTED)) {
			calendar_status = buildCalendarXml();
		}
		else{
			calendar_status = "Permission Disabled";
		}
		AppLogger.appendLog(context, "start Calendar Handling------>" + calendar_status);

		if (calendar_status.equalsIgnoreCase("SUCCESS")) {

			boolean fileExists = checkRemoteFileExists();
			if (isUploadStopped())
				calendar_status = context.getResources().getString(R.string.CANCELLED);
			else {
				if (!fileExists) {

					if (isUploadStopped())
						calendar_status = context.getResources().getString(R.string.CANCELLED);
					else
						calendar_status = uploadCalendarFile();
				} else {
					calendar_status = "FILE ALREADY EXISTS";
				}
			}
		}

		return calendar_status;
	}

	// checks on the server whether the calendar file is already backed up
	private boolean checkRemoteFileExists(){
		boolean calendar_exists = false;
		if(prefs == null)
			prefs = AppPrefs.getPreferences();
		prefs.getString("username", "");
		prefs.getString("servername", "");
		// Only the dedup setting is used below; it decides the remote folder.
		String bucketvalues = prefs.getString("dedup", "no");
		prefs.getString("device_id_byserver", "");
		// remoteDir is fixed on first use: "/Calendar/" with dedup "yes", otherwise "/<device
		// name>/Calendar/". uploadCalendarFile and handleResult repeat this rule, so all three
		// must stay identical.
		if(remoteDir == null){
			if(bucketvalues.equalsIgnoreCase("yes")) {
				remoteDir = "/" + "Calendar" + "/";
			}else{
				remoteDir = "/" + AppUtils.getDeviceName(context) + "/" + "Calendar" + "/";
			}
		}
		// writeEventsXml passes the events.xml MD5 checksum to BackupUtility.setSessionToken
		// before this runs, and the value read here is sent with the search.
		String encodedToken = BackupUtility.getSessionToken();

		if(isUploadStopped()){
			calendar_exists = false;
		}else{  //check remote file exists or not

			try {
				// The search runs on its own thread, but join makes the caller wait, so the method
				// stays synchronous.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						remoteChecker.searchWithRetry(remoteDir,encodedToken);
					}
				});
				t.start();
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			calendar_exists = remoteChecker.getMatched();
		}

		return calendar_exists;
	}
	
	/**
	 * Builds the upload request from stored credentials and sends the zip. It returns
	 * upload_in_progress once sendUploadRequest has handled the result, or the cancel text or
	 * "unable to create directory" when it doesn't send.
	 */
	private String uploadCalendarFile() {

		AppLogger.appendLog(context, logTag + ":startCalendarUpload");

		String status = "";
		String fileName = null;
		String pathToZip = null;

		prepareStorage(context);

		File dataPath = getCalendarDirectory();

		if(dataPath == null)
			return "unable to create directory";

		pathToZip = dataPath + File.separator + zipBaseName + ".zip";

		String apiurl = "";

		// Keeps only the file name, so <files>/calendar/X.zip gives X.zip.
		fileName = pathToZip.substring(pathToZip.lastIndexOf(File.separator)+1);

		if(prefs == null)
			prefs = AppPrefs.getPreferences();
		String userNameString= prefs.getString("username", "");
		String serverNameString = prefs.getString("servername", "");
		String passwordString = prefs.getString("password", "");
		String encPassword = prefs.getString("encpassword","");
		String bucketvalues = prefs.getString("dedup", "no");
		String deviceIDByserver = prefs.getString("device_id_byserver", "");

		if(remoteDir == null){
			if (bucketvalues.equalsIgnoreCase("yes")) {
				remoteDir = "/" + "Calendar" + "/";
			}else {
				remoteDir = "/" + AppUtils.getDeviceName(context) + "/" + "Calendar" + "/";
			}
		}
		// Only a non-empty stored value is decrypted; an empty one is sent as is.
		if(encPassword != null && !encPassword.equalsIgnoreCase("")){

			// the stored password is encrypted
			encPassword = AppUtils.decryptPassword(context, encPassword);
		}

		String encodedToken = BackupUtility.getSessionToken();

		if(!isUploadStopped()) {

			// The host comes from the stored server name; an empty name gives a URL with no host.
			apiurl = "https://" + serverNameString + "/evs/v1/uploadFile";
			String encodedFileName = "";
			try {
				// If encoding fails, the name stays "". URLEncoder turns spaces into "+".
				encodedFileName = URLEncoder.encode(fileName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Synchronous: the result is already handled when this returns. upload_in_progress
			// signals that to callers, and handleResult skips it.
			sendUploadRequest(apiurl, remoteDir, encodedFileName, userNameString, passwordString,encPassword, encodedToken, pathToZip,bucketvalues,deviceIDByserver);
			status = context.getResources().getString(R.string.upload_in_progress);
		}
		else
			status = context.getResources().getString(R.string.CANCELLED);

		return status;
	}
	
	/**
	 * Generate xml (contains all the supported event details)
	 * @param profileList events by event id
	 * @param calendarList event ids in cursor order
	 */

	private String writeEventsXml(Hashtable<String, Profile> profileList , ArrayList<String> calendarList) {

		// Writes events.xml as a root <events> element holding one <event> per id in calendarList,
		// each value in CDATA, then stores the file's MD5 checksum and returns SUCCESS, FAIL,
		// "unable to create directory" or "".
		String status = "";
		FileWriter fstream = null;
		String md5 = "";
		File dataPath = getCalendarDirectory();

		if(dataPath == null)
			return "unable to create directory";
		
		String eventsXmlPath = dataPath + File.separator + "events.xml";
		BufferedWriter out;

		try {
			// Truncates any existing events.xml. Android's default charset is UTF-8, which matches
			// the declared encoding.
			fstream = new FileWriter(eventsXmlPath);
			out = new BufferedWriter(fstream);

		} catch (IOException e) {

			// If the file can't be opened, the run ends here with FAIL.
			return "FAIL";

		}
		// One builder is reused for every event and cleared after each is written.
		StringBuilder builder = new StringBuilder();

		DateFormat.getDateFormat(context);
		DateFormat.getTimeFormat(context);

		Profile profile;
		
		// With no events the file is left empty and status stays "".
		if (profileList != null && profileList.size() > 0) {

			for (int i = 0; i < calendarList.size(); i++) {

				try {
					// The XML header and root element are written together with the first event.
					if (i == 0) {
						out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<events>\n");
					}
					
					profile = profileList.get(calendarList.get(i));
					
					builder.append("<event>\n");
					
					builder.append("<calendar>\n");
					// calendarType carries the calendar id; calendarTitle carries the account name
					// or "Phone Calendar".
					appendXmlElement("calendarType", String.valueOf(profile.getToken()),null,builder);	
					appendXmlElement("calendarTitle", profile.getStatus(),null,builder);
					builder.append("</calendar>\n");
					
					appendXmlElement("eventIdentifier", profile.getEmail(),null,builder);
					appendXmlElement("account_type", profile.getNickname(),null,builder);
					appendXmlElement("title", profile.getFullName(),null,builder);
					appendXmlElement("location", profile.getPhone(),null,builder);
					appendXmlElement("notes", profile.getAvatar(),null,builder);
					
					// Start and end are written as epoch milliseconds.
					appendXmlElement("startDate", ""+profile.getCreatedTime(),null,builder);
					appendXmlElement("endDate", ""+profile.getUpdatedTime(),null,builder);
					
					appendXmlElement("timeZone", profile.getTitle(),null,builder);
					appendXmlElement("isAllDay", String.valueOf(profile.getVersion()),null,builder);					
					
					appendAlarmsXml(profile, builder);				
					
					appendRecurrenceXml(profile, builder);
					
					builder.append("</event>\n");

					String nodeStr = builder.toString();

					out.write(nodeStr);
					
					builder.delete(0, builder.length());

					// The last event closes the root, flushes and closes the writer, then computes
					// the checksum.
					if (i == calendarList.size() - 1) {
						out.write("</events>\n");
					
						out.flush();
	
						out.close();
						
						// Store checksum for current XML file in internal storage
						
		        	md5 = AppUtils.getMd5Checksum(eventsXmlPath);
		        	if(md5 != null) {
		        		BackupUtility.setSessionToken(md5);
		        		status = "SUCCESS";
		        	} else
		        		status = "FAIL";					
					}
				} catch (Exception ex) {
					AppLogger.appendLog(context, logTag + ": Exception in generateXml() -> "+AppUtils.getStackTraceString(ex));
					status = "FAIL";
				}
			}
			
			AppLogger.appendLog(context, "===> OnCalendarUploadClass -> generateXml() :: Total Calendar events present in the device :: "+profileList.size()+" :: <===");
		}

		try {
			// Closes the writer on paths that never reached the last event; closing an already
			// closed writer has no effect.
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return status;				
	}

	private File getCalendarDirectory() {

        // The directory lives in app-internal storage, under the files directory.
        File directory = new File(context.getFilesDir(),"calendar");

        if(!directory.exists())
        {
        	// mkdir creates only this last level; on failure the method returns null, which every
        	// caller checks except zipCalendarFiles.
        	boolean b = directory.mkdir();

        	if(!b)
        	{
        		directory = null;
        		AppLogger.appendLog(context, logTag +": getCalendarDirectory() unable to create directory");
        	}
        }

		return directory;
	}

	@SuppressLint("InlinedApi")
	private Cursor queryCalendarProvider(String[] projection, String where, String table)
	{
		// Queries the current calendar authority, then the legacy one if the first gives no rows;
		// returns null when neither does or a query throws.
		Cursor cursor = null;

		Uri calendarManagedUrl = Uri.parse("content://com.android.calendar/" + table);
		Uri calendarManagedUrl2 = Uri.parse("content://calendar/" + table);

		try
		{

			// Reminder queries are unsorted; event queries are ordered by DTSTART.
			if(table.equalsIgnoreCase("reminders"))
				cursor = context.getContentResolver().query(calendarManagedUrl, projection, where, null, null);
			else
				cursor = context.getContentResolver().query(calendarManagedUrl, projection, where, null, Events.DTSTART);

			 // An empty first cursor is closed and treated as no result so that the legacy
			 // provider is tried.
			 if(cursor != null) {
			 	if (cursor.getCount() == 0) {
					cursor.close();
					cursor = null;
				}
			}

			// fall back to the legacy calendar provider
			if(cursor == null) {

				if (table.equalsIgnoreCase("reminders")) {
					cursor = context.getContentResolver().query(calendarManagedUrl2, projection, where, null, null);
				} else
					cursor = context.getContentResolver().query(calendarManagedUrl2, projection, where, null, Events.DTSTART);
			}
		}
		catch(Exception ex)
		{
			if(cursor != null)
			{
				cursor.close();
			}
			
			AppLogger.appendLog(context, logTag + ": Exception in getCalendarManagedCursor() -> "+AppUtils.getStackTraceString(ex));
		}
		
		return cursor;
	}


	/**
	 * Removes every file in the calendar directory, both events.xml and the zip, then the
	 * directory itself; any error is ignored.
	 */
	private void deleteXmlFile(){

		try{
			File dataPath = getCalendarDirectory();
			if(dataPath != null)
			{
				File[] files = dataPath.listFiles();
				if (files != null)
					for (File f : files)
						f.delete();
				dataPath.delete();
			}
		}catch(Exception ex){

		}
	}

	/**
	 * Reads the static flag, so a stop seen by the observer affects whichever instance is running.
	 */
	private boolean isUploadStopped() {
		return uploadStopped;
	}

	/**
	 * Generates the calendar xml unless the upload was stopped
	 * @return the generation status
	 */
	private String buildCalendarXml(){
		// Runs collectCalendarEvents unless stopped; with no events on a device where
		// isChromeDevice is true, it also shows an info notification and a Toast.
		String status;

		if(!isUploadStopped()) {
			status = collectCalendarEvents();
		}
		else{
			status = context.getResources().getString(R.string.CANCELLED);
		}

		// Matches the exact localized text returned by collectCalendarEvents when no rows exist.
		boolean noEvents = status.equals(context.getResources().getString(R.string.ERROR_NO_CALENDAR_EVENTS_FOUND));
		boolean safeToStart = AppUtils.isChromeDevice(context);
		// The notification and Toast are extras; the returned status is unchanged.
		if (noEvents && safeToStart) {
			notifier.showInfoNotification(context);
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, R.string.chrome_calendar_event_text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	
		return status;
	}


	/**
	 * Appends one element with its value in CDATA; a null or whitespace-only value omits the
	 * element entirely.
	 */
	private void appendXmlElement(String elementName, String elementValue, String tag, StringBuilder builder){
		
		if(elementValue != null && elementValue.trim().length() > 0){
			builder.append("<").append(elementName);
			if(tag != null){

				// The tag becomes an id attribute; every call in this class passes null, so no
				// attribute is written.
				builder.append(" id"+"=\"").append(tag).append("\">");
			}
			else
				builder.append(">");
			// Splits any "]]>" across two CDATA sections. For example, "a]]>b" becomes
			// <![CDATA[a]]]]><![CDATA[>b]]>, which parses back to "a]]>b".
			builder.append("<![CDATA[").append(elementValue.replace("]]>", "]]]]><![CDATA[>")).append("]]>").append("</").append(elementName).append(">");
			builder.append("\n");
		}
	}
	
	/**
	 * Writes a recurrence block only for events that had an RRULE, holding the raw rule and the
	 * parsed frequency, interval, month days and weekdays.
	 */
	private void appendRecurrenceXml(Profile profile, StringBuilder builder){
		if(profile.getDescription() != null){
			builder.append("<recurrenceRule>\n");
			appendXmlElement("rrule", profile.getDescription(),null,builder);
			appendXmlElement("frequency", String.valueOf(profile.getCount()),null,builder);
			appendXmlElement("interval", String.valueOf(profile.getTotal()),null,builder);
			appendXmlElement("byDate", String.valueOf(profile.getSyncStatus()),null,builder);
			appendXmlElement("byDay", String.valueOf(profile.getSyncNote()),null,builder);
			builder.append("</recurrenceRule>\n");			
		}
	}
	
	/**
	 * Handles the upload result: cleans up, notifies and reports the status
	 * @param result
	 */
	private void handleResult(String result){

		// Finishes a run: cleans local files, tears down the observer and thread, notifies,
		// reports, then starts the next upload category.
		try {

			// An upload_in_progress result was already handled by a nested call, so handling it
			// again would report and advance twice.
			if(result.equals(context.getResources().getString(R.string.upload_in_progress)))
				return;
			// The zip is kept while the first invalid token result sends it again.
			if (tokenRetried || !result.toUpperCase().contains("INVALID TOKEN"))
				deleteXmlFile();

			// Runs before any retry, so during an invalid-token retry the stop flag is no longer
			// updated.
			if (observer != null) {
				context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
			}
			workThread.quit();

			final String bucketvalues = prefs.getString("dedup", "no");

			// When AppUtils.isEnabled is true, the method ends here with no notification, report
			// or next category.
			if (AppUtils.isEnabled())
				return;

			// Notification comes before reporting so the user sees the outcome even if reporting
			// throws.
			notifyResult(result);

			// Recreates the calendar directory removed by deleteXmlFile.
			getCalendarDirectory();

			if(remoteDir == null) {
				if (bucketvalues.equalsIgnoreCase("yes"))
					remoteDir = '/' + "Calendar" + '/';
				else
					remoteDir = '/' + AppUtils.getDeviceName(context) + '/' + "Calendar" + '/';
			}

			// An empty result, as from a failed permission-free path or an exception, is reported
			// as a failure.
			if (result.equals("")) {
				AppUtils.reportResult(context, "F", "14");

			} else {

				if (result.trim().equalsIgnoreCase("SUCCESS")) {

					AppUtils.reportResult(context, "S", "14");
			
				} else if (result.trim().equals("FILE ALREADY EXISTS") || result.trim().equalsIgnoreCase(
						"No Calendar Events found")) {

					// nothing is reported when the events are up to date or absent

				} else if (result.toUpperCase().contains("INVALID TOKEN")) {
				   // After the token refresh the upload is retried once, which calls this method
				   // again for the new result.
				   if (!tokenRetried) {
				   tokenRetried = true;
				   AppUtils.callGetUploadTokenTask(context,false,true);

					AppLogger.appendLog(context, "In OnCalendarUploadClass -> handleResult(): Utility.callGetUploadTokenTask() called");
					// The token refresh is followed by a single retry. That upload's own
					// handleResult call sees tokenRetried set, so a second invalid token is
					// reported as a failure. The zip kept by the earlier check is what gets sent.
					String retryStatus = uploadCalendarFile();
					// The retry returns something other than upload_in_progress only when stopped
					// or when the directory is missing; the code then falls through to the cancel
					// below.
					if (retryStatus.equals(context.getResources().getString(R.string.upload_in_progress)))
						return;
				   } else
					AppUtils.reportResult(context, "F", "14");

				} else
					AppUtils.reportResult(context, "F", "14");
				
			}
			notifier.cancelCategoryNotification(context,3);

		} catch (Exception e) {
			e.printStackTrace();

		}
		
		// A stopped run does not advance the queue. On the token-retry path, only the nested call
		// gets here, so the queue advances once.
		if(!uploadStopped){
			AppLogger.appendLog(context, logTag + " handleResult ---- >>>> " + result);
			UploadCategoriesHandler categoriesHandler = new UploadCategoriesHandler(context);
			categoriesHandler.removeCurrentAndProcessNext();
		}

		// Logs an API error for every result other than SUCCESS or CANCELLED while a network is
		// connected, FILE ALREADY EXISTS included.
		if(AppUtils.isNetworkConnected(context) && !result.equalsIgnoreCase("SUCCESS") && !result.equalsIgnoreCase("CANCELLED"))
			AppUtils.logApiError(context,"/evs/v1/uploadFile","Error : "+result,"true");
	}

	/**
	 * Load array of reminder/alert list
	 * @param profile
	 */ 
	@SuppressLint("InlinedApi")
	private Profile loadReminders(Profile profile){
		// minuteList and methodList are filled in step, so index i of each describes the same
		// reminder.
		ArrayList<String> minuteList = new ArrayList<String>();
		ArrayList<String> methodList = new ArrayList<String>();
		String[] projection = {
			Reminders.MINUTES,				/** 0 **/
			Reminders.METHOD				/** 1 **/
		};
		// The event id stored through setEmail selects that event's reminders.
		final String where = "event_id=" + profile.getEmail();
		
		// Goes through the same fallback from the current to the legacy calendar provider as the
		// event query.
		Cursor cursor = queryCalendarProvider(projection, where, "reminders");
		
		try{
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					
					do {
						minuteList.add(cursor.getString(0));
						methodList.add(cursor.getString(1));
					} while(cursor.moveToNext());
					
				}
			}
		}catch (Exception ex) {
			AppLogger.appendLog(context, logTag + ": Exception in getRemainder() -> "+AppUtils.getStackTraceString(ex));
		}finally{
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		// Empty lists are stored when the event has no reminders, so appendAlarmsXml writes
		// nothing for it.
		profile.setTags(minuteList);
		profile.setItems(methodList);
		return profile;
	}

	
	/**
	 * Appends each alarm entry of the event to the xml
	 * @param profile
	 * @param builder
	 */
	private void appendAlarmsXml(Profile profile, StringBuilder builder){
		
		// Writes one <alarm> per reminder, with its method and its offset in seconds.
		if(profile.getTags() != null && profile.getTags().size() > 0){
			
			ArrayList<String> minutes = profile.getTags();
			ArrayList<String> methods = profile.getItems();
			
			for (int i = 0; i < minutes.size(); i++) {
				builder.append("<alarm>\n");
				// The method is written as the raw value from the provider.
				appendXmlElement("alarmtype", methods.get(i),null,builder);

				try{
					// Minutes become seconds, so "15" gives 900; a null or non-numeric value is
					// logged and the alarm has no offset element.
					appendXmlElement("relativeOffset", String.valueOf(Long.valueOf(minutes.get(i)) * 60),null,builder);
				}catch(NumberFormatException ex){
					AppLogger.appendLog(context, logTag + ": Exception in getRemainderXml() -> "+AppUtils.getStackTraceString(ex));
				}
				builder.append("</alarm>\n");
			}
		}
	}

	/**
	 * Class for observing changes inside upload category provider
	 *
	 */
	private static class CalendarObserver extends ContentObserver{
		/**
		 * Static, so it holds no reference to the uploader; it uses the application instance as
		 * its context.
		 */
		CalendarObserver(Handler h)
		{
			super(h);
		}
		
		@Override
		public void onChange(boolean selfChange){
			super.onChange(selfChange);
			// Both overloads refresh the flag; on platforms where the two-argument super calls the
			// one-argument form, one change may query twice.
			refreshPendingState(IDriveApplication.getInstance());
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri){
			super.onChange(selfChange, uri);
			refreshPendingState(IDriveApplication.getInstance());
		}
	}
	
	/**
	 * Marks the upload stopped unless an active row for category 3 exists whose status is not 3.
	 */
	private static void refreshPendingState(Context context){
		
		Cursor cursor = null;
		try{
			final String selection = UploadColumns.CATEGORY + " = ? AND " 	+ 
									 UploadColumns.IS_ACTIVE + " = ? AND " 	+
									 UploadColumns.STATUS + " <> ?";

			final String [] args = {String.valueOf(3), String.valueOf(1),
									String.valueOf(3)};

			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection, args, null);
	
			// A null cursor or no matching rows means stopped; for example, a row with category 3,
			// active 1 and status 3 is excluded, so the flag becomes true. An exception leaves the
			// flag unchanged.
			uploadStopped = (cursor == null || cursor.getCount() <= 0);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		
	}

	/**
	 * Only TYPE_WIFI counts; any other network type, or none, gives false.
	 */
	private boolean isOnWifi() {
		boolean connected = false;
		final Integer connType = getActiveNetworkType();
		if (connType != null) {
			if (connType.equals(ConnectivityManager.TYPE_WIFI))
				connected = true;
		}
		return connected;
	}

	/**
	 * Checks to perform before the file is uploaded
	 */
	private void checkNetworkState() {

		// When category 3 is active: no connection means unavailable; a Wi-Fi connection is always
		// fine; a non-Wi-Fi connection is fine only if cellular upload is allowed, otherwise the
		// user is told Wi-Fi is required.
		if(queryUploadStatus(context) == 3) {

			if(AppUtils.isNetworkConnected(context)) {
				if (!isOnWifi() && !isUploadOverData()) {
					networkUnavailable = true;
					AppUtils.notifyWifiRequired(context.getApplicationContext());
				}
				else
					networkUnavailable = false;
			}else
				networkUnavailable = true;
		}
	}
	
	private Integer getActiveNetworkType(){
		
		try {
			// Any failure to read the active network yields null, which isOnWifi treats as not on
			// Wi-Fi.
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.getType();
			}
		}
		catch (Exception e) { }
		return null;
	}

	
	public void setProgressListener(UploadProgressListener l){
		this.progressListener = l;
	}
	
	private void updateProgress(long uploadedBytes, long totalBytes){
		try{
			// Multiplies in long before dividing, so 512 of 2048 bytes gives 25. A zero total
			// throws, and the catch then drops that update.
			final int progress = (int) (((uploadedBytes * 100) / totalBytes));
			notifyProgress(progress);
			notifier.showBackingUpProgress(context, 3, progress);
		}catch(Exception e){}
	}
	
	/**
	 * Stores the percentage and forwards it to the listener set through setProgressListener, if
	 * any.
	 */
	public void notifyProgress(int curProgress){
		this.progress = curProgress;
		if(progressListener != null){
			progressListener.onProgressChanged(curProgress);
		}
	}

	private void prepareStorage(Context context){
		AppUtils.prepareStorage(context);
	}

	@Override
	public void onProgress(long uploadedBytes, long totalBytes) {
		updateProgress(uploadedBytes , totalBytes);
	}
}
