/*
 * Uploads queued files one at a time. Each intent handled on the IntentService worker picks the
 * next path, checks network, battery and SD card, starts an UploadHandler thread and blocks in
 * wait() until that thread calls onSuccess or onFailure. Those callbacks update counters, wake the
 * worker and start the service again for the next path. Receivers registered in onCreate pause
 * running handlers or restart the service when connectivity, battery or storage changes. Per-path
 * status lives in uploadTaskMap for bound clients, and runningThreads passes through Utility
 * across service restarts. When the queue empties, showNotification posts the finished notice,
 * sends a summary and recounts unprotected local files against a server search.
 */
package com.dordero.android.idriveonline.upload;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.BackupallActivtiy;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.UploadSummary;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * IntentService handles one start intent at a time on its single worker thread, so every
 * startService(...UploadService.class) in this class queues another pass of onHandleIntent rather
 * than running one in parallel. Receivers and bound callers run on other threads and share the
 * fields below with that worker.
 */
public final class UploadService extends IntentService {

	private HttpClient httpClient;
	private HttpPut putRequest;
	private HttpPost postRequest;
	/**
	 * Maps each local path to its UploadEntity. Entries start with status "new" and progress 0,
	 * become "started" in initiate, and are set to "failed" or "not in queue" when an upload ends
	 * before they are removed. A missing key therefore reads as "not in queue" in
	 * getDownloadStatusForPath.
	 */
	private ConcurrentHashMap<String, UploadEntity> uploadTaskMap = new ConcurrentHashMap<String , UploadEntity>();
	/**
	 * Upload threads keyed by local path. onCreate takes the map Utility holds and onDestroy gives
	 * it back, so a restarted instance still sees threads an earlier one started. The map may be
	 * null, which is why every use checks for null.
	 */
	private ConcurrentHashMap<String, UploadHandler> runningThreads;
	private SharedPreferences settings = null;
	/**
	 * True while initiate is waiting on an upload thread. Receivers and the cancel methods read
	 * and clear it from other threads, and setisUploadStatusRunning mirrors it into the
	 * "uploadtaskrunning" preference.
	 */
	boolean isSomeAsyncTaskRunning = false;
	/**
	 * Handshake flag for the wait() in initiate. It is reset to false just before a thread starts,
	 * then set to true under this object's monitor by onSuccess or onFailure, followed by
	 * notify().
	 */
	private boolean uploadFinished = false;
	private boolean isInternetAvailable = true;
	private SDStateChangeReceiver stateChangeReceiver;
	private NetworkChangeReceiver networkChangeReceiver;
	private BatteryChangeReceiver batteryChangeReceiver;
	private UploadCountReceiver uploadCountReceiver;
	private IntentFilter networkIntentFilter;
	private IntentFilter sdcardIntentFilter;
	private IntentFilter batteryIntentFilter;
	private IntentFilter uploadIntentFilter;
	boolean showFinishedNotification = false;
	/**
	 * Path that initiate last picked. When removeTaskWithAllRunningPath gets an empty path, it
	 * uses this one to find the drive folder for the finished notification.
	 */
	String pathForNotification = "";
	private OtherFilesBackupReceiver oOtherfilesBackupReceiver;
	
	/**
	 * Pause reasons shown in notifications. They are filled from string resources in onCreate
	 * because a field initializer runs in the constructor, before the service has a context to
	 * read resources from.
	 */
	private String PAUSE_REASON_ENABLE_CELLULAR = "";
	private String PAUSE_REASON_NETWORK = "";
	private String PAUSE_REASON_BATTERY = "";
	/**
	 * Each of the three pause flags is set both by its check method in initiate and by its
	 * receiver. initiate tests them in the order network, battery, SD card and stops at the first
	 * one that is set.
	 */
	private boolean pauseUpload = false;		// network problem
	private boolean batterypauseUpload = false;	// battery
	private boolean sdcardpauseUpload = false;	// sdcard
	private String strSyncEnabled = ""; // "" is for default value only
	
	String runningTaskPath = "";

	private String path = "";
	/**
	 * Last remaining-file count for which sendBroadcastToBackupAll sent an update, so an unchanged
	 * count does not trigger another broadcast.
	 */
	private int templeft = 0;
	/**
	 * Total from Utility.getUploadCount. initiate and UploadCountReceiver refresh it, and
	 * removeTaskWithPath_cancel lowers it by one. It is shown beside uploadFileCount in the
	 * progress notification.
	 */
	private int totalCount = 0;
	/**
	 * Last non-zero totalCount. initiate copies it only when the fresh count is positive, and
	 * showNotification passes it on when the batch ends.
	 */
	private int totalCount_temp = 0;
	/**
	 * Number of files still waiting with status "0". Most uses re-read it from Utility first, and
	 * it is lowered by one locally after each finished file.
	 */
	private int uploadFileCount = 0;
	
	/**
	 * Successful uploads since the last finished notification, loaded from the "upload_filecount"
	 * preference that onSuccess increments. showNotificationWhenUploadFinished puts it in the
	 * ticker text and then resets the preference to 0.
	 */
	private int TotalUploadedFileCount = 0;
	/**
	 * Progress notification for the current batch. It is created lazily when files are pending and
	 * passed to each UploadHandler. It is set to null after the finished notification, so the next
	 * batch builds a new one.
	 */
	private NotificationHelper mNotificationHelper = null;
	/**
	 * Separate helper for pause notifications. networkCheck and the receivers replace it on every
	 * event, so it keeps no state between events.
	 */
	private NotificationHelper mNotificationHelper_networkchange = null;

	public UploadService() 
	{
		// The name passed to IntentService becomes the name of its worker thread.
		super("Upload Service");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Takes a lock through Utility for the service's lifetime. onDestroy releases it, so the
		// two calls must stay paired.
		Utility.acquireLock(getApplicationContext());

		// Registers once per service instance, paired with unregisterMyReceivers in onDestroy.
		// ACTION_BATTERY_CHANGED is sticky, so BatteryChangeReceiver runs soon after registration
		// with the current battery state and may pause or restart uploads at once.
		registerMyReceivers();

		// The fresh map is replaced by whatever Utility held from a previous instance, which may
		// be null. Clearing Utility's copy afterwards leaves this instance as the only holder
		// until onDestroy hands the map back.
		runningThreads = new ConcurrentHashMap<String, UploadHandler>(); 
		runningThreads = Utility.getRunningThreads();
		Utility.setRunningThreads(null);

		// Read the sync setting
		settings = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		strSyncEnabled = settings.getString("syncEnabled", strSyncEnabled);

		// set uploadtaskrunning key status in shared preferences
		SharedPreferences.Editor editor = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).edit();	
		// Starting from false matters. initiate reads this key with a default of true and starts a
		// thread only when it reads false, so without this write no upload would start on a device
		// where the key was never stored.
		editor.putBoolean("uploadtaskrunning" , false);
		editor.commit();
		
		// Starts the contact, calendar, SMS or call-log backup named by the "currentbackup"
		// preference if that type's progress flag is not yet set. onHandleIntent runs it again on
		// every pass.
		shutDownCaseForOthers();
		
		PAUSE_REASON_ENABLE_CELLULAR = getResources().getString(R.string.notification_status_pausedcellularwifi);
		PAUSE_REASON_NETWORK = getResources().getString(R.string.notification_status_pausednetwork);
		PAUSE_REASON_BATTERY = getResources().getString(R.string.notification_status_pausedbattery);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Bound clients receive a binder wrapping this instance and call its package methods, such
		// as addTaskWithPath, getProgressForPath and removeTaskWithPath, directly.
		return new UploadBinder<UploadService>(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		
		try
		{
			// Runs on the worker thread. initiate may block here until the upload thread finishes,
			// which holds back every later intent in the queue. Any exception is dropped, so one
			// failed pass does not stop the service from handling the next intent.
			shutDownCaseForOthers();
			initiate();
		}
		catch (Exception e)
		{
			
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onDestroy()
	{
		try
		{
		
			// Unregistering first stops the receivers from calling startService or pauseUpload on
			// a service that is being destroyed.
			unregisterMyReceivers();

			
			showFinishedNotification = false;
			
			if (mNotificationHelper != null)
			{
				mNotificationHelper = null;
			}

			Utility.releaseLock();
			/**
			 * Hand the running threads over so that a restarted service
			 * can keep track of their ongoing uploads.
			 */
			Utility.setRunningThreads(runningThreads);

			super.onDestroy();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * This method performs initiate task
	 */
	private void initiate() 
	{
		// Does nothing unless the user is logged in. Otherwise it starts at most one upload per
		// call and blocks until that upload ends. The next file is picked on the pass that
		// onSuccess or onFailure queues with startService.
		if (Utility.isLogin(getApplicationContext()))
		{
			if(!isSomeAsyncTaskRunning){	
				//loop to get last item , then start a thread and set running flag for that thread.
				String path = Utility.getNextUploadFilePath(getApplicationContext());
				pathForNotification = path;
				
				SharedPreferences usersettings = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				// The quota flag is stored as a string. Only the text "false", in any case, lets
				// uploads start; a missing key defaults to "false" and so allows them.
				String strQuotaFull = usersettings.getString("isquotafull","false");
				
				totalCount = Utility.getUploadCount(getApplicationContext());
				
				if (totalCount > 0)
				{
					totalCount_temp = totalCount;
				}
				
				if (path != null && strQuotaFull.equalsIgnoreCase("false"))
				{
					// Each check sets its pause flag, and the first flag that is set ends this
					// pass without starting a thread. The pass does not retry by itself: the
					// matching receiver starts the service again once the condition clears.
					networkCheck();
					if (!pauseUpload)
					{
						batteryCheck();
						if (!batterypauseUpload)
						{
							sdcardCheck();
							if (!sdcardpauseUpload)
							{
								// Counts files with status "0", the value that onFailure and the
								// network-loss branch write back for files still to be tried.
								uploadFileCount = Utility.getFilesForUploadCount(getApplicationContext(), "0");
								//---put it to map---
								UploadEntity entity = uploadTaskMap.get(path);
								if (entity == null) 
								{
									uploadTaskMap.put(path, new UploadEntity(0, "new"));
								}
								runningTaskPath = path;
								
								try
								{
									// Marks the current backup-all type as in progress when the
									// running path belongs to it. runningTaskPath must be set just
									// before this call, since shutDownCase reads it through
									// getUploadingFile.
									shutDownCase(); // used for background settings
								}
								catch (Exception e)
								{
								}
								
								
								// The progress notification is created or refreshed only while
								// files remain. The helper created here is the one handed to the
								// UploadHandler below.
								if (uploadFileCount != 0)
								{
									if (mNotificationHelper == null) 
									{
										mNotificationHelper = new NotificationHelper(getApplicationContext());
										mNotificationHelper.createNotification(uploadFileCount, totalCount);
									} 
									else
									{
										mNotificationHelper.totalRequestUpdate(uploadFileCount, totalCount);
									}
								}

								updateStatus(path, "started");
								// Guards against a second start while the preference says an
								// upload is already in flight. The setisUploadStatusRunning(true)
								// call right after closes that gate for other passes.
								if (!usersettings.getBoolean("uploadtaskrunning" ,true)) 
								{	
									isSomeAsyncTaskRunning = true;
									setisUploadStatusRunning(true);
									if (runningThreads == null)
									{
										runningThreads = new ConcurrentHashMap<String, UploadHandler>();
									}
									// A thread handed over from an earlier instance for this path
									// is not duplicated. In that case no wait happens, and the
									// flags are cleared straight away.
									if (!runningThreads.containsKey(path))
									{
										UploadHandler asyncTaskThread = new UploadHandler(path, UploadService.this, mNotificationHelper);
										asyncTaskThread.setPriority(Thread.MAX_PRIORITY);
										
										if (runningThreads != null)
										{
											// Registering the thread before start() ensures that
											// onSuccess or onFailure, which remove the path from
											// this map, always find it there.
											runningThreads.put(path,asyncTaskThread);
										}
										// Cleared before start() so a very fast thread cannot be
										// missed. If its callback sets the flag to true before
										// this thread takes the monitor, the while loop below sees
										// true and never waits.
										uploadFinished = false;
										asyncTaskThread.start();
										// wait until the upload thread reports success or failure
										synchronized (this) 
										{
											try
											{
												// Looping on the flag, rather than calling wait()
												// once, also covers wake-ups that did not come from
												// notify(). wait() releases this object's monitor,
												// which the callbacks need because they also run
												// synchronized (this).
												while (!uploadFinished)
												{
													wait();
												}
											}
											catch(InterruptedException e)
											{
												for (StackTraceElement st : e.getStackTrace())
												{
													st.toString();
												}
											}
										}
									
									}
									// Reached once the thread has reported back, or when no thread
									// was started. Clears both the field and the preference so the
									// next pass may start a new upload.
									isSomeAsyncTaskRunning = false;
									setisUploadStatusRunning(false);
								}
							}
						}
					}
				}
				else
				{
					// No path, or the quota is full: nothing starts. While rows remain in the
					// upload table and the quota is not full, the progress notification is still
					// kept current, using the uploadFileCount left from an earlier pass.
					if (Utility.getTotalUploadFilePath(getApplicationContext()) > 0) 
					{
						if (uploadFileCount != 0  && strQuotaFull.equalsIgnoreCase("false"))
						{						
							if (mNotificationHelper == null) 
							{
								mNotificationHelper = new NotificationHelper(getApplicationContext());
								mNotificationHelper.createNotification(uploadFileCount, totalCount);
							} 
							else
							{
								mNotificationHelper.totalRequestUpdate(uploadFileCount, totalCount);
							}
						}
					}
				}

			}
			else
			{
				// Abort branch for a task still marked running while isInternetAvailable is false.
				// It stops the HTTP client, cancels a registered handler, writes the row back with
				// status "0" and the current time so it is tried again, clears the running state
				// and queues a new pass.
				if (isSomeAsyncTaskRunning && !isInternetAvailable)
				{
					if (!runningTaskPath.equals("")) 
					{
						closeHttpClient();
						if (runningThreads != null && runningThreads.containsKey(path))
						{
							UploadHandler uHandler = runningThreads.get(path);
							uHandler.cancelUpload(false);
						}
						
						HashMap<String, String> hmValues = Utility.getFileDetailsForUpload(getApplicationContext() , runningTaskPath, "0");
						Utility.UpdateFileDetailsInUploadTable(getApplicationContext(), runningTaskPath, "0" , Utility.getCurrentTimeinlong().toString(), hmValues.get("uploadpath"));
						
					}
					isSomeAsyncTaskRunning = false;
					setisUploadStatusRunning(false);
					runningTaskPath = "";

					Intent service = new Intent(getApplicationContext(), UploadService.class);
					startService(service);
				} 
			}
		} 
	}

	/**
	 * This method sets the progress for the thread running for given path.
	 * @param fullPath
	 * @param progress
	 */
	synchronized void setProgress(String fullPath, Integer progress) 
	{
		//set progress for the associated entity.
		UploadEntity entity = uploadTaskMap.get(fullPath);
		// Progress reported for a path already removed from the map, for example after a cancel,
		// is dropped silently.
		if (entity != null) 
		{
			entity.setProgress(progress);
		} 
	}

	/**
	 * This method is called when async thread has successfully completed the task.
	 * @param updateString
	 * @param path 
	 */
	@SuppressLint("NewApi")
	void onSuccess(String updateString,String path, String selectedDrivePath)
	{
		// Runs on the upload thread. Holding this object's monitor for the whole body keeps it
		// from interleaving with onFailure, setProgress and updateStatus. The monitor is free
		// because initiate's wait() released it.
		synchronized (this)
		{
			try
			{
				String deviceName = Utility.getdeviceModel_deviceId(getApplicationContext());	
				SharedPreferences settings_log_count = getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = settings_log_count.edit();
				SharedPreferences usersettings = getApplicationContext()
						.getSharedPreferences(
								Utility.getPreferenceNameWithUsername(getApplicationContext()),
								Context.MODE_PRIVATE);
				SharedPreferences.Editor usersettings_edit = usersettings.edit();
				// Two counters are kept. "upload_filecount" feeds the finished notification and is
				// reset there. "uploadsuccess_count" feeds the server summary and is reset by
				// sendSummary once no file of the current type is left.
				int totalfilecount = settings_log_count.getInt("upload_filecount", 0);
				totalfilecount = totalfilecount + 1;
				edit.putInt("upload_filecount", totalfilecount);
				edit.commit();
				
				int succescount = settings_log_count.getInt("uploadsuccess_count", 0);
				succescount = succescount + 1;
				edit.putInt("uploadsuccess_count", succescount);
				edit.commit();
				
				// Lowers the not-protected count that getSearchResultFromServer stored in the
				// per-user preferences, choosing it by server folder prefix and never going below
				// 0: "3" becomes "2", and "0" stays "0". A path outside the five folders changes
				// no count.
				if (selectedDrivePath.startsWith("/"+deviceName+"/Photos/")) 
				{
					String photosNotProtected = usersettings.getString("photoscountnotprotected", "0");
					int photosNotProtectedInt = Integer.parseInt(photosNotProtected);
					if (photosNotProtectedInt != 0)
					{
						photosNotProtectedInt = photosNotProtectedInt - 1;
					}
					usersettings_edit.putString("photoscountnotprotected", String.valueOf(photosNotProtectedInt));
					usersettings_edit.commit();
				}
				else if (selectedDrivePath.startsWith("/"+deviceName+"/Videos/"))
				{
					String videosNotProtected = usersettings.getString("videoscountnotprotected", "0");
					int videosNotProtectedInt = Integer.parseInt(videosNotProtected);
					if (videosNotProtectedInt != 0)
					{
						videosNotProtectedInt = videosNotProtectedInt - 1;
					}
					usersettings_edit.putString("videoscountnotprotected", String.valueOf(videosNotProtectedInt));
					usersettings_edit.commit();
				}
				else if (selectedDrivePath.startsWith("/"+deviceName+"/Music/"))
				{
					String musicNotProtected = usersettings.getString("musiccountnotprotected", "0");
					int musicNotProtectedInt = Integer.parseInt(musicNotProtected);
					if (musicNotProtectedInt != 0)
					{
						musicNotProtectedInt = musicNotProtectedInt - 1;
					}
					usersettings_edit.putString("musiccountnotprotected", String.valueOf(musicNotProtectedInt));
					usersettings_edit.commit();
				}
				else if (selectedDrivePath.startsWith("/"+deviceName+"/Apps/"))
				{
					String appsNotProtected = usersettings.getString("appscountnotprotected", "0");
					int appsNotProtectedInt = Integer.parseInt(appsNotProtected);
					if (appsNotProtectedInt != 0)
					{
						appsNotProtectedInt = appsNotProtectedInt - 1;
					}
					usersettings_edit.putString("appscountnotprotected", String.valueOf(appsNotProtectedInt));
					usersettings_edit.commit();
				}
				else if (selectedDrivePath.startsWith("/"+deviceName+"/Other Files/"))
				{
					String documentsNotProtected = usersettings.getString("otherfilescountnotprotected", "0");
					int documentsNotProtectedInt = Integer.parseInt(documentsNotProtected);
					if (documentsNotProtectedInt != 0)
					{
						documentsNotProtectedInt = documentsNotProtectedInt - 1;
					}
					usersettings_edit.putString("otherfilescountnotprotected", String.valueOf(documentsNotProtectedInt));
					usersettings_edit.commit();
				}
				
				// The finished thread must be removed first, because the finished notification
				// below is shown only when no other thread is registered.
				if (runningThreads != null && runningThreads.containsKey(path)) 
				{
					runningThreads.remove(path);
				}
				isSomeAsyncTaskRunning = false;
				setisUploadStatusRunning(false);
				runningTaskPath = "";

				// After logout nothing is re-queued and no notification is shown. The monitor
				// handshake at the end still runs.
				if (!Utility.getLogout()) 
				{	
					uploadFileCount = Utility.getFilesForUploadCount(getApplicationContext(), "0");
					// Uses the freshly re-read count. The finished notification appears only when
					// no status "0" rows remain and runningThreads is null or empty.
					if (uploadFileCount == 0) 
					{
						if (runningThreads == null)
						{
							showNotification(selectedDrivePath);
						}
						else if (runningThreads != null && runningThreads.size()==0) 
						{
							showNotification(selectedDrivePath);
						}	
					}
					
					updateStatus(path, "not in queue");
					if (uploadFileCount > 0)
					{
						uploadFileCount = uploadFileCount - 1;
					}
					removeFromQueue(path);
					
					// Queues the next pass. IntentService runs it after the current onHandleIntent
					// returns, which happens once notify() below wakes initiate.
					Intent service = new Intent(getApplicationContext(), UploadService.class);
					startService(service);
				}
				
				// Clears the resumable-file record through Utility when the stored "FILE_PATH"
				// names the file that just finished.
				if (settings.contains("FILE_PATH")) 
				{
					String strFilePath = settings.getString("FILE_PATH","");
					if (strFilePath.equalsIgnoreCase(path)) 
					{
						Utility.setFileResumable(getApplicationContext(),"", "", "");
					}
				}

				// This nested synchronized (this) just re-enters the monitor already held.
				// notify() wakes the worker waiting in initiate.
				synchronized (this) {
					uploadFinished = true;
					notify();
				}
			}
			catch(Exception e)
			{
				for (StackTraceElement st : e.getStackTrace()) {
					st.toString();
				}
			}

		}
	}
	
	
	
	/**
	 * This method shows Notification.
	 */
	private void showNotification(String path)
	{
		try
		{

			// Called from onSuccess, onFailure and removeTaskWithAllRunningPath when the queue has
			// emptied. The whole method is skipped after logout.
			if (!Utility.getLogout()) 
			{
				if (mNotificationHelper == null) 
				{
					mNotificationHelper = new NotificationHelper(getApplicationContext());
				}
				if (mNotificationHelper != null) 
				{
					showFinishedNotification = false;
					UtilityBackupAll.setgotonext(false);
					// The progress notification is completed first, then id 345678 is cancelled.
					// showNotificationWhenUploadFinished posts on that same id, so this produces a
					// fresh notification with its own ticker.
					mNotificationHelper.completed();
					
					NotificationManager mNotificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(345678);

					showNotificationWhenUploadFinished(uploadFileCount , totalCount_temp, path);

					try
					{
						// Summary errors are dropped so the backup-all broadcast and the queue
						// refresh below still run.
						sendSummary();
					}
					catch (Exception e)
					{
					}
					
					sendBroadcastToBackupAll(uploadFileCount , "completed");
					updateMyQueueAdapter();
					// Dropping the helper makes initiate create a new progress notification for
					// the next batch.
					mNotificationHelper = null;

					setScheduleStatus();
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * This method is called when async thread has failed.
	 * @param exception
	 * @param path 
	 */
	@SuppressLint("NewApi")
	void onFailure(String exception,String path ,String ErrorMessage, HashMap<String,String> hmValues , boolean isCancel) 
	{
		// Takes the same monitor as onSuccess, and also removes the thread first so the
		// empty-queue check below can see an empty map.
		synchronized (this) {

			if (runningThreads != null && runningThreads.containsKey(path)) 
			{
				runningThreads.remove(path);
			}
			
			
			String selectedDrivePath = "";
			
			// hmValues may be null. The upload path then stays "", and the finished notification
			// opens BackupallActivtiy instead of a folder.
			if (hmValues != null)
			{
			 selectedDrivePath = hmValues.get("uploadpath");
			}
			
			// A cancel skips the retry bookkeeping, so a cancelled file is neither written back
			// for another try nor counted as failed.
			if (!isCancel)
			{
				SharedPreferences settings = getApplicationContext().getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				// The attempt count is stored under the file's own path and starts from 1 when
				// absent. Trace: the first failure stores 2 and writes the row back with status
				// "0". The second stores 3. The third finds 3, removes the key and the row, and
				// adds one to "uploadfail_count" for the summary.
				int attemptcount = settings.getInt(path, 1);
				
				// retry the file up to three attempts, then drop it and count it as failed
				if (attemptcount < 3)
				{
					attemptcount = attemptcount + 1;
					edit.putInt(path, attemptcount);
					Utility.UpdateFileDetailsInUploadTable(getApplicationContext(), path, "0" , Utility.getCurrentTimeinlong().toString(), selectedDrivePath);
				}
				else
				{
					edit.remove(path);
					Utility.removeFileFromUploadTable(getApplicationContext(), path);
					int failCount = settings.getInt("uploadfail_count", 0);
					failCount = failCount + 1;
					edit.putInt("uploadfail_count", failCount);
				}
				
				edit.commit();
			}
			
			
			isSomeAsyncTaskRunning = false;
			setisUploadStatusRunning(false);
			runningTaskPath = "";
			updateStatus(path, "failed");

			if (uploadFileCount > 0)
			{
				uploadFileCount = uploadFileCount - 1;
			}
			removeFromQueue(path);

			// Reads the current count into a local that hides the field of the same name. The
			// field keeps the value decremented above, and this check uses the fresh one.
			int uploadFileCount = Utility.getFilesForUploadCount(getApplicationContext(), "0");
			if (uploadFileCount == 0) 
			{
				if (runningThreads == null)
				{
					showNotification(selectedDrivePath);
				}
				else if (runningThreads != null && runningThreads.size()==0) 
				{
					showNotification(selectedDrivePath);
				}	
			}
			
			// The next pass is queued before notify(); IntentService runs it after initiate
			// returns.
			Intent uIntent = new Intent(getApplicationContext(), UploadService.class);
			startService(uIntent);

			synchronized (this) {
				uploadFinished = true;
				notify();
			}
		}
	}

	/**
	 * This method sends summary report to server.
	 */
	@SuppressLint("NewApi")
	private void sendSummary()
	{
		// Reads the settings field, which onCreate assigns.
		String current_backuptype = settings.getString("currentbackup", "");
		// The backup-all set comes from preferences on API 11 and later, where getStringSet
		// exists, and from UtilityBackupAll on older releases.
		Set<String> set = new HashSet<String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			set = settings.getStringSet("backupAllSet", set);
		}
		else
		{
			set = UtilityBackupAll.getBackupSet();
		}
		
		
		// Finishing images while videos are not in the set, or videos while images are not, asks
		// Utility to broadcast an update of the persuasive count.
		if (current_backuptype.equalsIgnoreCase(getResources().getString(R.string.backupall_images)))
		{
			String typeId = Utility.getidFor_backupAll(getResources().getString(R.string.backupall_videos));
			if (!set.contains(typeId))
			{
				Utility.sendbroadcastToUpdatePersuasiveCount(getApplicationContext(), true);
			}
		}
		else if (current_backuptype.equalsIgnoreCase(getResources().getString(R.string.backupall_videos)))
		{
			String typeId = Utility.getidFor_backupAll(getResources().getString(R.string.backupall_images));
			if (!set.contains(typeId))
			{
				Utility.sendbroadcastToUpdatePersuasiveCount(getApplicationContext(), true);
			}
		}

		// The server search does network I/O on its own thread and writes the not-protected counts
		// when it is done. Nothing here waits for it.
		new Thread(new Runnable() {

			public void run() {
				getSearchResultFromServer(getApplicationContext());
			}
		}
		).start();

		if (!current_backuptype.equals(""))
		{
			String mimetype = "";
			String summary_backuptype = "";
			// Maps the backup-all type id to the argument for getNextUploadFilePath_mimetype and
			// to the type code sent in the summary. 4 maps to "0" and "12", 5 to "1" and "13", 6
			// to "4" and "17", 7 to "2" and "18", and 8 to "3" and "19". Any other id leaves both
			// empty.
			String typeid = Utility.getidFor_backupAll(current_backuptype);
			if (typeid.equals(String.valueOf(4)))
			{
				mimetype = "0";
				summary_backuptype = "12";
			}
			else if (typeid.equals(String.valueOf(5)))
			{
				mimetype = "1";
				summary_backuptype = "13";
			}
			else if (typeid.equals(String.valueOf(6)))
			{
				mimetype = "4";
				summary_backuptype = "17";
			}
			else if (typeid.equals(String.valueOf(7)))
			{
				mimetype = "2";
				summary_backuptype = "18";
			}
			else if (typeid.equals(String.valueOf(8)))
			{
				mimetype = "3";
				summary_backuptype = "19";
			}

			//send the summary only when no file of this type is left to upload

			String nextpathExists = Utility.getNextUploadFilePath_mimetype(getApplicationContext(),mimetype);

			// null means no file of this type is left. The accumulated success and failure counts
			// are sent and then both reset to 0. While files remain, the counts keep adding up
			// across batches.
			if (nextpathExists == null)
			{

				UploadSummary uploadSummary = new UploadSummary(getApplicationContext());
				int succescount = settings.getInt("uploadsuccess_count", 0);
				int failcount = settings.getInt("uploadfail_count", 0);
				uploadSummary.uploadSummary("S", summary_backuptype ,  succescount , failcount);
				SharedPreferences settings = getApplicationContext().getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt("uploadsuccess_count", 0);
				edit.putInt("uploadfail_count", 0);
				edit.commit();
			}
		}

	}


	/**
	 * Registers five receivers on this service's context. Each one is unregistered in
	 * unregisterMyReceivers, so adding a receiver here needs a matching removal there.
	 */
	private void registerMyReceivers() 
	{
		sdcardIntentFilter = new IntentFilter();
		sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: URI as their data, and an IntentFilter without a data
		// scheme does not match intents that have data. This line is therefore what lets the SD
		// receiver fire.
		sdcardIntentFilter.addDataScheme("file");
		sdcardIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		stateChangeReceiver = new SDStateChangeReceiver();
		registerReceiver(stateChangeReceiver, sdcardIntentFilter);

		networkIntentFilter = new IntentFilter();
		networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		networkChangeReceiver = new NetworkChangeReceiver();
		registerReceiver(networkChangeReceiver, networkIntentFilter);

		batteryIntentFilter = new IntentFilter();
		batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		batteryIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		batteryChangeReceiver = new BatteryChangeReceiver();
		registerReceiver(batteryChangeReceiver, batteryIntentFilter);

		uploadIntentFilter = new IntentFilter();
		uploadIntentFilter.addAction("com.dordero.android.idrive.update.uploadcount");
		uploadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		uploadCountReceiver = new UploadCountReceiver();
		// UploadCountReceiver handles this action by refreshing totalCount.
		registerReceiver(uploadCountReceiver, uploadIntentFilter);
		
		oOtherfilesBackupReceiver = new OtherFilesBackupReceiver();
		registerReceiver(oOtherfilesBackupReceiver, new IntentFilter("com.dordero.android.idriveonline.uploadservice.otherfiles"));
	}

	private void unregisterMyReceivers()
	{
		unregisterReceiver(networkChangeReceiver);
		unregisterReceiver(batteryChangeReceiver);
		unregisterReceiver(stateChangeReceiver);
		unregisterReceiver(uploadCountReceiver);
		unregisterReceiver(oOtherfilesBackupReceiver);
	}

	/**
	 * This method returns the status of the thread corresponding to given local path.
	 * @param fullPath
	 * @return
	 */
	String getDownloadStatusForPath(String fullPath)
	{
		// Returns the entity's status, or "not in queue" for a path with no entry, which matches
		// the status set just before an entry is removed.
		UploadEntity entity = uploadTaskMap.get(fullPath);
		return entity == null ? "not in queue" : entity.getStatus() ;
	}

	/**
	 * This method returns the progress of the thread being run for given local path.
	 * @param fullPath
	 * @return
	 */
	String getProgressForPath(String fullPath)
	{
		UploadEntity entity = uploadTaskMap.get(fullPath);
		// null, rather than "0", signals a path with no entry.
		return entity == null ? null : String.valueOf(entity.getProgress()) ;
	}

	/**
	 * This method adds an entry for given local path in the map which will be processed later.
	 * @param strFilePath
	 */
	void addTaskWithPath(String strFilePath)
	{
		// A duplicate add keeps the existing entity and its status. Either way the service is
		// started so initiate runs again.
		if(!uploadTaskMap.containsKey(strFilePath))
		{
			UploadEntity entity = new UploadEntity(0, "new");
			uploadTaskMap.put(strFilePath, entity);
		}

		Intent intent = new Intent(getApplicationContext(), UploadService.class);
		startService(intent);
	}

	private void sdcardCheck()
	{
		// Accepts "mounted" and "mounted_ro", the values Environment reports for writable and
		// read-only mounted storage. Any other state pauses uploads.
		final String strSdcardStatus = Utility.checkExternalMedia();
		if (strSdcardStatus.equalsIgnoreCase("mounted") || strSdcardStatus.equalsIgnoreCase("mounted_ro")) 
		{
			sdcardpauseUpload = false;
		}
		else
		{
			sdcardpauseUpload = true;
		}
	
	}
	
	
	/**
	 * This function will check for battery level for paused upload
	 */
	private void batteryCheck()
	{
		try
		{
			// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
			// battery intent without subscribing, so the state is read synchronously.
			Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));      

			int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

			// Any plugged-in source clears the pause whatever the level; only an unplugged device
			// is compared against the user's limit. An exception leaves the flag as it was.
			if (plugged == 0) 
			{
				if (shouldPauseUploadForBattery(level , scale))
				{
					batterypauseUpload = true;
				}
				else
				{
					batterypauseUpload = false;
				}
			}
			else
			{
				batterypauseUpload = false;
			}	
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * This method checks for network condition.
	 * 1. pause if there is no connection
	 * 2. if connected, pause when not using wifi and upload over data is not enabled
	 */
	private void networkCheck()
	{
		 // Offline pauses without a notification. Connected but not on Wi-Fi pauses unless the
		 // user allowed mobile data, and in that case posts the cellular notice only when files
		 // are waiting.
		 if (Utility.isOnline(getApplicationContext())) 
		 {
			 if (!isCurrentlyUsingWifi()) 
			 {
				 if (shouldUploadInDataPlan())
				 {
					 pauseUpload = false;
				 }
				 else
				 {
					 pauseUpload = true;
					 mNotificationHelper_networkchange = new NotificationHelper(getApplicationContext());
					 int count = Utility.getFilesForUploadCount(getApplicationContext(), "0");
					 if (count > 0)
					 {
						 mNotificationHelper_networkchange.createWifiCellularNotification(PAUSE_REASON_ENABLE_CELLULAR);
					 }
				 }
			 }
			 else
			 {
				 pauseUpload = false;
			 }
		 } 
		 else
		 {
			 pauseUpload = true;
		 }
	}

	/**
	 * This function returns true if upload should be paused because battery level is lower than the user's battery limit
	 */
	private boolean shouldPauseUploadForBattery(int numerator , int denominator) {
		
		// Converts the raw level to a percentage with integer division and compares it with the
		// "battercheckpref" setting, which is 20 when unset. Example: level 30 of scale 200 gives
		// 15, below 20, so uploads pause. Level 20 of 100 gives 20, which is not below 20, so they
		// continue. Callers default the scale to 100 when the extra is missing.
		int batteryLevelCheck = 20;
		SharedPreferences UserOptionsSettings = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), Context.MODE_PRIVATE);
		
		batteryLevelCheck = UserOptionsSettings.getInt("battercheckpref", batteryLevelCheck);
		
		int level = (numerator * 100)/ denominator;
		return  level < batteryLevelCheck;
	}
	/**
	 * This function will check current network connection. Returns true if current connection is Wifi connection.
	 */
	private boolean isCurrentlyUsingWifi() {
		// Any non-Wi-Fi type counts as not Wi-Fi, and no active network (null) also yields false.
		Integer networkType = getNetworkType();
		return networkType != null ? networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
	}

	/**
	 * This function will return current network type.
	 * @return  network type id or null
	 */
	private Integer getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and the null passes through
		// as the boxed Integer.
		return activeNetworkInfo != null ? activeNetworkInfo.getType() : null;
	}

	/**
	 * check for upload in data plan
	 * @return
	 */
	private boolean shouldUploadInDataPlan() {
		SharedPreferences sPrefer = getSharedPreferences(Utility.getPreferenceNameWithUsername(this), Context.MODE_PRIVATE);
		// This is a substring test: any value containing "data" allows mobile uploads, and the ""
		// default disallows them.
		String uploadMethod = sPrefer.getString("UploadMethod", "");
		return (uploadMethod.contains("data"));
	}
	
	/**
	 * This method checks for exception case shut down corresponding to uploadcase
	 */
	private void shutDownCase()  
	{
		
		// Reads the type id from "currentbackup". For ids 4 to 8 it asks Utility whether the path
		// being uploaded belongs to that type, passing the same per-type argument sendSummary
		// uses. If it does, it sets the type's progress flag when that flag is not yet set. An
		// empty type does nothing, and a non-numeric id makes Integer.valueOf throw, which
		// initiate catches.
		SharedPreferences settingsuser = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String type = settingsuser.getString("currentbackup", "");
		if (!type.equalsIgnoreCase(""))
		{
			String typeid = Utility.getidFor_backupAll(type);
			switch (Integer.valueOf(typeid))
			{
			case 4:
				if (Utility.isRunningPathThere_ShutdownCase(getApplicationContext(), getUploadingFile(), "0")) 
				{
					if (!UtilityBackupAll.getProgress_Type(Utility.getidFor_backupAll(type)))
					{
						UtilityBackupAll.setProgress_Type(type, true);
					}
				}
				break;

			case 5:
				if (Utility.isRunningPathThere_ShutdownCase(getApplicationContext(), getUploadingFile(), "1")) 
				{
					if (!UtilityBackupAll.getProgress_Type(Utility.getidFor_backupAll(type)))
					{
						UtilityBackupAll.setProgress_Type(type, true);
					}
				}
				break;

			case 6:
				if (Utility.isRunningPathThere_ShutdownCase(getApplicationContext(), getUploadingFile(), "4")) 
				{
					if (!UtilityBackupAll.getProgress_Type(Utility.getidFor_backupAll(type)))
					{
						UtilityBackupAll.setProgress_Type(type, true);
					}
				}
				break;

			case 7:	
				if (Utility.isRunningPathThere_ShutdownCase(getApplicationContext(), getUploadingFile(), "2")) 
				{
					if (!UtilityBackupAll.getProgress_Type(Utility.getidFor_backupAll(type)))
					{
						UtilityBackupAll.setProgress_Type(type, true);
					}
				}
				break;

			case 8:
				if (Utility.isRunningPathThere_ShutdownCase(getApplicationContext(), getUploadingFile(), "3")) 
				{
					if (!UtilityBackupAll.getProgress_Type(Utility.getidFor_backupAll(type)))
					{
						UtilityBackupAll.setProgress_Type(type, true);
					}
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * This method records a finished upload in the upload table and broadcasts the progress to the upload queue.
	 */
	synchronized void sendBroadCastForProgressUpdate(String fullPath, int progress, String result, String strUplPath,
			String filename, String lmd, String size)
	{
		// A SUCCESS with a known server path marks the row with status "1", which
		// showNotificationWhenUploadFinished later removes in bulk, and sends the full set of
		// file-listing extras. Any other call sends only path, progress and result.
		Intent progressIntent = new Intent("com.dordero.android.idriveonline.upload.MyUploadQueue");
		if (strUplPath != null && !strUplPath.equals("") && result.equalsIgnoreCase("SUCCESS"))
		{
			Utility.UpdateFileDetailsInUploadTable(getApplicationContext(), fullPath, "1" , Utility.getCurrentTimeinlong().toString(), strUplPath);
			progressIntent.putExtra("path", fullPath);
			progressIntent.putExtra("progress", progress);
			progressIntent.putExtra("uploadresult", result);
			progressIntent.putExtra("uploadpath", strUplPath);
			progressIntent.putExtra("resname", filename);
			progressIntent.putExtra("ver", "1");
			progressIntent.putExtra("lmd", lmd);
			progressIntent.putExtra("size", size);
			progressIntent.putExtra("thumb", "n");
			progressIntent.putExtra("attrib_star", "0");
			progressIntent.putExtra("restype", "1");
			progressIntent.putExtra("attrib_desc", "0");
			progressIntent.putExtra("share", "-");
			progressIntent.putExtra("capture_date", "0");
			progressIntent.putExtra("save_time", "0");
			progressIntent.putExtra("selectedDrivePath", strUplPath);
			progressIntent.putExtra("isSyncFile", "0");
		}
		else
		{
			progressIntent.putExtra("path", fullPath);
			progressIntent.putExtra("progress", progress);
			progressIntent.putExtra("uploadresult", result);
		}
		// Refreshes the remaining-count label first, then sends the app-wide update broadcast, and
		// finally the local broadcast carrying this file's extras to listeners of the
		// MyUploadQueue action.
		sendBroadcastForProgressUpdate();
		Utility.sendbroadcastForUpdate(getApplicationContext());
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(progressIntent);
	}

	 /**
	  * Registered without a handler, so it runs on the main thread for every battery change,
	  * including the sticky intent delivered at registration.
	  */
	 private class BatteryChangeReceiver extends BroadcastReceiver
	 {
	        @Override
	        public void onReceive(final Context context,final Intent batteryIntent) 
	        {
	        	// manage battery level here
	        	try
	        	{
	        		mNotificationHelper_networkchange = new NotificationHelper(getApplicationContext());
	           
	        		int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
	        		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

	        		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

	        		if (plugged == 0)
	        		{
	        			// Below the limit on battery, it sets the flag, cancels running handlers
	        			// and shows the battery notice if files are waiting. Above the limit, it
	        			// clears the flag, queues a pass and removes the notice. Every broadcast
	        			// above the limit queues a pass, even when nothing was paused.
	        			if (shouldPauseUploadForBattery(level , scale)) 
	        			{
	        				batterypauseUpload = true;
	        				pauseUpload();
	        				int count = Utility.getFilesForUploadCount(getApplicationContext(), "0");
		       				 if (count > 0)
		       				 {
		       					 mNotificationHelper_networkchange.createSpecialNotification(PAUSE_REASON_BATTERY);
		       				 }
	        			}
	        			else
	        			{
	        				batterypauseUpload = false;
	        				startService(new Intent(getApplicationContext(), UploadService.class));
	        				mNotificationHelper_networkchange.cancelSpecialNotification();
	        			}
	        		}
	        		else
	        		{
	        			// Plugged in, uploads resume, but the battery notice is not cancelled on
	        			// this path.
	        			batterypauseUpload = false;
	        			startService(new Intent(getApplicationContext(), UploadService.class));	
	        		}	
	        	}
	        	catch (Exception e)
	        	{
	        		e.printStackTrace();
	        	}
	        }
	}

	 /**
	  * This listener gets called when the SD card state has changed.
	  * UploadService restarts if the SD card is mounted;
	  * otherwise the upload is paused.
	  */
	 private class SDStateChangeReceiver extends BroadcastReceiver
	 {
		 @Override
		 public void onReceive(final Context context, final Intent intent) 
		 {
			 // Re-reads the storage state through Utility instead of using the action, so mount,
			 // unmount and removal events all end in the same two outcomes.
			 final String strSdcardStatus = Utility.checkExternalMedia();
			 if (strSdcardStatus.equalsIgnoreCase("mounted") || strSdcardStatus.equalsIgnoreCase("mounted_ro")) 
			 {
				 sdcardpauseUpload = false;
				 startService(new Intent(getApplicationContext(), UploadService.class));
			 }
			 else
			 {
				 sdcardpauseUpload = true;
				 pauseUpload();
				 
			 }
		 }

	}

	 private class NetworkChangeReceiver extends BroadcastReceiver
	 {
	        @Override
	        public void onReceive(final Context context,final Intent intent) 
	        {
	        	
	        	// Applies the same decision as networkCheck but also acts on it: it resumes by
	        	// queuing a pass or pauses running handlers. Offline, it only shows the network
	        	// notice when files are waiting and leaves pauseUpload for networkCheck to set on
	        	// the next pass.
	        	mNotificationHelper_networkchange = new NotificationHelper(getApplicationContext());
	        	
	        	 if (Utility.isOnline(getApplicationContext())) 
	        	 {
	        		 if (!isCurrentlyUsingWifi()) 
	        		 {
	        			 if (shouldUploadInDataPlan()) 
	        			 {
	        				 pauseUpload = false;
	        				 startService(new Intent(getApplicationContext(), UploadService.class));
	        			 }
	        			 else
	        			 {
	        				 pauseUpload = true;
	        				 pauseUpload();
	        				 int count = Utility.getFilesForUploadCount(getApplicationContext(), "0");
	        				 if (count > 0)
	        				 {
	        					 mNotificationHelper_networkchange.createWifiCellularNotification(PAUSE_REASON_ENABLE_CELLULAR);
	        				 }
	        			 }
	        		 }
	        		 else
	        		 {
	        			 pauseUpload = false;
	        			 startService(new Intent(getApplicationContext(), UploadService.class));
	        		 }
	        	 } 
	        	 else
	        	 {	        		
	        		 
	        		 int count = Utility.getFilesForUploadCount(getApplicationContext(), "0");
    				 if (count > 0)
    				 {
    					 mNotificationHelper_networkchange.createSpecialNotification(PAUSE_REASON_NETWORK);
    				 }
	        	 }
	        }
	}

	 
	 public class UploadCountReceiver extends BroadcastReceiver 
	 {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	        	// Refreshes totalCount only; the notification shows the new total on its next
	        	// update.
	        	totalCount = Utility.getUploadCount(getApplicationContext());
	        }
	 }
	/**
	 * This method removes the path from MAP which has task for uploading.
	 * also it cancels the task if being run.
	 * @param path
	 */
	public void removeTaskWithPath(String path)
	{
		UtilityBackupAll.setgotonext(true);
		
		UtilityBackupAll.setgotonext(true);
		
		// The client is closed and the running flags are cleared only when the path being removed
		// is the one initiate is waiting on.
		if (isSomeAsyncTaskRunning && runningTaskPath.equals(path)) 
		{
			try
			{
				closeHttpClient();
			}
			catch (Exception e)
			{
				
			}
			
			runningTaskPath = "";
			isSomeAsyncTaskRunning = false;
			setisUploadStatusRunning(false);
		}

		// The remove methods pass true to cancelUpload, while pauseUpload passes false. With no
		// thread registered for the path, the backup-all cancel flags for photos and videos are
		// cleared instead.
		if (runningThreads != null && runningThreads.containsKey(path))
		{
			UploadHandler uHandler = runningThreads.get(path);
			uHandler.cancelUpload(true);
		}
		else
		{
			UtilityBackupAll.setProgress_cancel(false);
			UtilityBackupAll.setProgress_video_cancel(false);
		}

		// The status is set before the entry is removed, then a pass is queued to pick the next
		// file.
		updateStatus(path , "not in queue");
		removeFromQueue(path);

		Intent intent = new Intent(getApplicationContext(), UploadService.class);
		startService(intent);
	}
	
	
	/**
	 * This method removes the path from MAP which has task for uploading.
	 * also it cancels all running tasks.
	 * @param path
	 */
	public void removeTaskWithAllRunningPath(String path)
	{
		// Cancels every live handler, not only the one for path. If no threads are registered, the
		// finished notification is shown at once: for the given drive path, or, when that is
		// empty, for the destination Utility finds for pathForNotification. If that lookup throws,
		// the notification is shown without a folder.
		UtilityBackupAll.setgotonext(true);

		closeHttpClient();
		
		try
		{	
			if (runningThreads != null && runningThreads.size() > 0 ) 
			{
				
				Collection<UploadHandler> uploadHandlers = runningThreads.values();

				for (UploadHandler uHandler : uploadHandlers)
				{
					if (uHandler.isAlive())
					{	
						uHandler.cancelUpload(true);
					}
				}

			}
			else if (runningThreads != null && runningThreads.size()==0)
			{
				try
				{
					if (path != null && !path.equalsIgnoreCase(""))
					{
						showNotification(path);
					}
					else
					{
						showNotification(Utility.getDestinationPathFromUploadInfo(getApplicationContext() , pathForNotification));
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					showNotification("");
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		UtilityBackupAll.setProgress_cancel(false);
		UtilityBackupAll.setProgress_video_cancel(false);

		isSomeAsyncTaskRunning = false;
		updateStatus(path , "not in queue");
		removeFromQueue(path);

		Intent intent = new Intent(getApplicationContext(), UploadService.class);
		startService(intent);
	}
	
	

	/**
	 * This method removes the path from MAP which has task for uploading.
	 * also it cancels the task if being run.
	 * @param path
	 */
	void removeTaskWithPath_cancel(String path)
	{
		// Variant of removeTaskWithPath that also lowers totalCount by one, never below 0, and
		// refreshes the progress notification. Example: with 5 in total and 3 waiting, cancelling
		// one gives a total of 4, shown beside the re-read waiting count.
		if (isSomeAsyncTaskRunning && runningTaskPath.equals(path)) 
		{
			try
			{
				closeHttpClient();
			}
			catch (Exception e)
			{
				
			}
			runningTaskPath = "";
			isSomeAsyncTaskRunning = false;
			setisUploadStatusRunning(false);
		}

		if (runningThreads != null && runningThreads.containsKey(path))
		{
			UploadHandler uHandler = runningThreads.get(path);
			uHandler.cancelUpload(true);
		}

		uploadFileCount = Utility.getFilesForUploadCount(getApplicationContext(), "0");

		updateStatus(path , "not in queue");

		if (totalCount > 0)
		{
			totalCount = totalCount - 1;
		}

		removeFromQueue(path);
		uploadFileCount = Utility.getFilesForUploadCount(getApplicationContext(), "0");
		if (mNotificationHelper == null) 
		{
			mNotificationHelper = new NotificationHelper(getApplicationContext());	
		}
		// A helper is created if missing, but the notification is updated only while files are
		// still waiting.
		if (uploadFileCount != 0)
		{
			mNotificationHelper.totalRequestUpdate(uploadFileCount, totalCount);
		}
		
		Intent intent = new Intent(getApplicationContext(), UploadService.class);
		startService(intent);
	}

	private void removeFromQueue(String path) {
		if (uploadTaskMap.containsKey(path))
		{
			uploadTaskMap.remove(path);
		}
	}


	/**
	 * Unknown paths are ignored, so a status update never creates an entry. It shares this
	 * object's monitor with setProgress and the callbacks.
	 */
	synchronized void updateStatus(String path , String status)
	{
		if (uploadTaskMap.containsKey(path)) {
			UploadEntity entity = uploadTaskMap.get(path);
			entity.setStatus(status);
		}
	}
	
	
	/**
	 * This function returns the running task path
	 */
	public String getUploadingFile()
	{
		// Returns an empty string when nothing is running. shutDownCase passes the value to
		// Utility.
		return runningTaskPath;
	}
	
	/**
	 * This method shows Notification.
	 */
	private void showNotificationWhenUploadFinished(int nuploadinprogress, int nTotalRequest, String path)
	{

		Context mContext = getApplicationContext();
		NotificationManager mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		
		SharedPreferences settings = getApplicationContext().getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// Ticker example: with 7 successful uploads, the text is "7 " followed by the
		// uploadfinishedtext resource.
		TotalUploadedFileCount = settings.getInt("upload_filecount", 0);
		
		CharSequence tickerText = TotalUploadedFileCount + " " + getResources().getString(R.string.uploadfinishedtext) ;
		
		String ScheduleStatus = settings.getString("schedulestatus", "");
		
		
		// Clears the photo, video and other-file cancel flags so the next backup-all run starts
		// without them.
		UtilityBackupAll.setProgress_cancel(false);
		UtilityBackupAll.setProgress_video_cancel(false);
		UtilityBackupAll.setProgress__other_cancel(false);
		// Only during a scheduled backup: if the per-user switch for the current type is on, it
		// records either the no-new-files text or the count followed by the new-files text, each
		// with the time in parentheses. The switches are keys "4" to "8", the same ids used
		// elsewhere in this class.
		if (ScheduleStatus.equalsIgnoreCase("started"))
		{
			
			String type =  settings.getString("currentbackup", "");
			
			Locale englishLocale = new Locale("en");
			// Pinning the English locale keeps month names and the AM/PM marker the same whatever
			// the device language.
			SimpleDateFormat sdf0 = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", englishLocale); 
			Date d = new Date();
			String currentTime = sdf0.format(d);
			
			SharedPreferences usernamepref = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), Context.MODE_PRIVATE);
			
			boolean pictures = usernamepref.getBoolean("4", false);
			if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_images)) && pictures)
			{
				if (TotalUploadedFileCount == 0)
				{
					UtilityBackupAll.setScheduleCountPhotos(getResources().getString(R.string.photos_no_new)+" ("+currentTime+")");
				}
				else
				{
					UtilityBackupAll.setScheduleCountPhotos(TotalUploadedFileCount+" "+ getResources().getString(R.string.photos_new)+" ("+currentTime+")");
				}
			}
			else if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_videos)) && usernamepref.getBoolean("5", false))
			{
				if (TotalUploadedFileCount == 0)
				{
					UtilityBackupAll.setScheduleCountVideos(getResources().getString(R.string.photos_no_new)+" ("+currentTime+")");
				}
				else
				{
					UtilityBackupAll.setScheduleCountVideos(TotalUploadedFileCount+" "+ getResources().getString(R.string.photos_new)+" ("+currentTime+")");
				}
			}
			else if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_music)) && usernamepref.getBoolean("6", false))
			{
				if (TotalUploadedFileCount == 0)
				{
					UtilityBackupAll.setScheduleMusicCount(getResources().getString(R.string.photos_no_new)+" ("+currentTime+")");
				}
				else
				{
					UtilityBackupAll.setScheduleMusicCount(TotalUploadedFileCount+" "+ getResources().getString(R.string.photos_new)+" ("+currentTime+")");
				}
			}
			else if (type.equalsIgnoreCase(getResources().getString(R.string.backup_apps)) && usernamepref.getBoolean("7", false))
			{
				if (TotalUploadedFileCount == 0)
				{
					UtilityBackupAll.setScheduleCountApps(getResources().getString(R.string.photos_no_new)+" ("+currentTime+")");
				}
				else
				{
					UtilityBackupAll.setScheduleCountApps(TotalUploadedFileCount+" "+ getResources().getString(R.string.photos_new)+" ("+currentTime+")");
				}
			}
			else if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_otherfiles)) && usernamepref.getBoolean("8", false))
			{
				if (TotalUploadedFileCount == 0)
				{
					UtilityBackupAll.setScheduleOtherfileCount(getResources().getString(R.string.photos_no_new)+" ("+currentTime+")");
				}
				else
				{
					UtilityBackupAll.setScheduleOtherfileCount(TotalUploadedFileCount+" "+ getResources().getString(R.string.photos_new)+" ("+currentTime+")");
				}
			}
		}

		
		// Resetting here starts the next batch's count at 0; onSuccess adds to it again.
		edit.putInt("upload_filecount", 0);
		edit.commit();
		
		
		long when = System.currentTimeMillis();
		
		NotificationCompat.Builder mNotification = new NotificationCompat.Builder(mContext);
		mNotification.setSmallIcon(R.drawable.statusicon);
	    mNotification.setContentTitle(getResources().getString(R.string.iDrive_Upload));
	    mNotification.setContentText(tickerText);
	    mNotification.setTicker(tickerText);
	    mNotification.setWhen(when);
	    mNotification.setOnlyAlertOnce(true);
	    mNotification.setAutoCancel(true);
	    
	    Intent resultIntent;
	    
	    try
	    {
	    	// A non-empty server path opens the folder list at that drive path, using its last
	    	// segment as the name: "/dev/Photos/Camera" gives "Camera". An empty or null path, or
	    	// any error, opens the backup-all screen instead.
	    	if (path != null && !path.equalsIgnoreCase("")) 
		    {
				resultIntent = new Intent(getApplicationContext(), FileListActivity.class);
				String driveName = path.substring(path.lastIndexOf("/")+1);
		    	 
		    	resultIntent.putExtra("drivename", driveName);
		    	resultIntent.putExtra("drivepath", path);
			}
			else
			{
				resultIntent = new Intent(getApplicationContext(), BackupallActivtiy.class);	
			}
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	resultIntent = new Intent(getApplicationContext(), BackupallActivtiy.class);
	    }
	   
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
	    stackBuilder.addNextIntent(resultIntent);
	    // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
	    // extras, so a tap opens the folder of the latest finish.
	    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0 ,PendingIntent.FLAG_UPDATE_CURRENT);
	    mNotification.setContentIntent(resultPendingIntent);
	    mNotificationManager.notify(345678, mNotification.build());	    
	    // After posting, the compression folder is deleted and rows marked status "1" by
	    // sendBroadCastForProgressUpdate are removed from the upload table.
	    deleteCompDir();
	    Utility.removeAllPhotosFromUploadWithStatus(getApplicationContext(), "1");
	}
	
	private void deleteCompDir()
	{
		String strPath = Utility.getCompressFolderPath();
		File f = new File(strPath);
		if (f.exists())
		{
			Utility.deleteRecursive(f);	
		}
	}
	
	/**
	 * This method updates notification.
	 */
	void updateNotification()
	{
		// Refreshes the queue list, then re-counts the waiting files. With some left, it creates
		// or updates the progress notification; with none, it queues a service pass.
		updateMyQueueAdapter();
		try
		{
			if(Utility.getFilesForUpload(getApplicationContext(), "0") != null)
			{
				uploadFileCount = Utility.getFilesForUpload(getApplicationContext(), "0").size();
			}

		}
		catch (Exception e)
		{
			
		}
		uploadFileCount = Utility.getFilesForUploadCount(getApplicationContext(), "0");
		if (uploadFileCount != 0) 
		{
			if (mNotificationHelper == null) 
			{
				mNotificationHelper = new NotificationHelper(getApplicationContext());
				mNotificationHelper.createNotification(uploadFileCount, totalCount);
			} 
			else
			{
				mNotificationHelper.totalRequestUpdate(uploadFileCount, totalCount);
			}
		} 
		else
		{
			startService(new Intent(getApplicationContext(), UploadService.class));
		}
	}
	
	/**
	 * This method sends an ordered broadcast to refresh the upload queue list.
	 */
	private void updateMyQueueAdapter()
	{
		// Sent as an ordered broadcast to listeners of the Updatelist action; the null permission
		// means receivers need no permission.
		Intent i = new Intent("com.dordero.android.idriveonline.upload.MyUploadQueue.Updatelist");
		sendOrderedBroadcast(i, null);   
	}
	
	/**
	 * This receiver collects the other files on external storage.
	 *
	 */
	public class OtherFilesBackupReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Registered without a handler, so it runs on the main thread and scans the primary
			// external storage root through UtilityBackupAll.
			File path = new File(Environment.getExternalStorageDirectory().toString());
			UtilityBackupAll.getAllFiles(path ,context, Utility.getdeviceModel_deviceId(context));
		}
	}
	
	/**
	 * This method will pause Upload
	 */
	private void pauseUpload()
	{
		try {
			// Stops the HTTP client and asks every live handler to cancel with false. If anything
			// throws, the request and client fields are set to null.
			closeHttpClient();
			/**
			 * get all running threads and cancel them
			 */
			if (runningThreads != null && runningThreads.size() > 0 ) 
			{
				Collection<UploadHandler> uploadHandlers = runningThreads.values();
				for (UploadHandler uHandler : uploadHandlers)
				{
					if (uHandler.isAlive())
					{
						uHandler.cancelUpload(false);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			httpClient = null;
			putRequest = null;
			postRequest = null;
		}
		// Always clears the running state, so a later pass can start a new thread once the pause
		// condition is gone.
		isSomeAsyncTaskRunning = false;
		setisUploadStatusRunning(false);
	}

	private void closeHttpClient()
	{
		// The aborts and the connection-manager shutdown run on a new thread, so the caller, often
		// a receiver on the main thread, returns without waiting for them. Each field is checked
		// for null when that thread runs.
		Thread t = new Thread(){
			@Override
			public void run() {
				if (putRequest != null) {
					putRequest.abort();
				}
				if (postRequest != null) {
					postRequest.abort();
				}

				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}

		};
		t.start();
	}

	void setisUploadStatusRunning(Boolean status)
	{
		// Also points the settings field at "IDrivePrefFile", the same file onCreate loaded.
		// commit() writes synchronously, so initiate's next read sees the new value.
		settings = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("uploadtaskrunning" , status);
		editor.commit();
	}
	
	private void shutDownCaseForOthers()  
	{
		// For type ids 0 to 3, starts the contact, calendar, SMS or call-log backup through
		// UtilityBackupAll, but only while that type's progress flag is still false. The flag is
		// set to true before the call, so a later pass does not start the same backup twice. Other
		// ids do nothing.
		SharedPreferences settingsuser = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String type = settingsuser.getString("currentbackup", "");
		if (!type.equalsIgnoreCase(""))
		{
			String typeid = Utility.getidFor_backupAll(type);
			switch (Integer.valueOf(typeid))
			{
			case 0:
				if (!UtilityBackupAll.getprogressbarContact()) 
				{
					UtilityBackupAll.setContactStatus(false);
					UtilityBackupAll.setprogressbarContact(true);
					UtilityBackupAll.backupContacts(getApplicationContext() , Utility.getdeviceModel_deviceId(getApplicationContext()));
				}
				break;
			case 1:
				if (!UtilityBackupAll.getprogressbarCalendar())
				{
					UtilityBackupAll.setCalendarStatus(false);
					UtilityBackupAll.setprogressbarCalendar(true);
					UtilityBackupAll.backupCalendar(getApplicationContext() , Utility.getdeviceModel_deviceId(getApplicationContext()));
				}
				break;
			case 2:
				if (!UtilityBackupAll.getprogressbarSms())
				{
					UtilityBackupAll.setSmsStatus(false);
					UtilityBackupAll.setprogressbarSms(true);
					UtilityBackupAll.backupSms(getApplicationContext() , Utility.getdeviceModel_deviceId(getApplicationContext()));
				}
				break;
			case 3:
				if (!UtilityBackupAll.getprogressbarCallLogs())
				{
					UtilityBackupAll.setCallLogsStatus(false);
					UtilityBackupAll.setprogressbarCallLogs(true);
					UtilityBackupAll.backupCalllogs(getApplicationContext() , Utility.getdeviceModel_deviceId(getApplicationContext()));
				}
				break;
			
			default:
				break;
			}
		}
	}
	
	private void sendBroadcastToBackupAll(int left , String result)
	{
		try
		{	
			// The left argument is replaced by a fresh count of status "0" files; if that read
			// throws, the passed value is kept.
			left = Utility.getFilesForUploadCount(getApplicationContext() , "0");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		SharedPreferences settings = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String type = settings.getString("currentbackup", "");
		
		// Each type branch first sets the type's label to the remaining count followed by the
		// files-left suffix, or to "" when none remain. Then, while the type's status flag is
		// false, it broadcasts an update only when the count changed since the last call, and
		// moves to the next backup type on "completed". Example: counts of 5, 5 and 3 broadcast
		// for 5 and 3 only.
		if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_images)))
		{
			final int nSearchListSizeTemp = Utility.getAllImageFilesForUpload_count(getApplicationContext());
			if (nSearchListSizeTemp != 0) 
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_images) , String.valueOf(nSearchListSizeTemp)+getResources().getString(R.string.backupall_files_per_left));
			}
			else
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_images), "");
			}
			
			if(!UtilityBackupAll.getPhotoStatus())
			{
				// Images and videos skip the broadcast when nothing is left, whereas apps, other
				// files and music also broadcast a change to 0.
				if (left != 0 && left != templeft) 
				{
					templeft = left;
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
				
				if (result.equalsIgnoreCase("completed") && settings.getString("currentbackup", "").equalsIgnoreCase(getResources().getString(R.string.backupall_images)))
				{
					// getbackupNext receives the id this class pairs with the current type: 4 for
					// images, 5 for videos, 7 for apps, 8 for other files and 6 for music.
					UtilityBackupAll.Backupnext(getApplicationContext() , Utility.getbackupNext(getApplicationContext(), 4));
				}
			}
			else
			{
				// With the status flag set, the update broadcast is sent every time, and the next
				// type starts for any non-empty result.
				Utility.sendbroadcastForUpdate(getApplicationContext());
				if (!result.equalsIgnoreCase("") && settings.getString("currentbackup", "").equalsIgnoreCase(getResources().getString(R.string.backupall_images))) 
				{
					UtilityBackupAll.Backupnext(getApplicationContext() , Utility.getbackupNext(getApplicationContext(), 4));
				}
			}
		}
		else if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_videos)))
		{
			final int nSearchListSizeTemp = Utility.getAllVideoFilesForUpload_count(getApplicationContext());	
			if (nSearchListSizeTemp != 0) 
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_videos) , String.valueOf(nSearchListSizeTemp)+getResources().getString(R.string.backupall_files_per_left));
			}
			else
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_videos), "");
			}

			if(!UtilityBackupAll.getVideoStatus())
			{
				if (left != 0 && left != templeft) 
				{
					templeft = left;
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
				
				if (result.equalsIgnoreCase("completed") && settings.getString("currentbackup", "").equalsIgnoreCase(getResources().getString(R.string.backupall_videos)))
				{
					UtilityBackupAll.Backupnext(getApplicationContext() , Utility.getbackupNext(getApplicationContext(), 5));
				}
			}
			else
			{
				Utility.sendbroadcastForUpdate(getApplicationContext());
				if (!result.equalsIgnoreCase("") && settings.getString("currentbackup", "").equalsIgnoreCase(getResources().getString(R.string.backupall_videos))) 
				{
					UtilityBackupAll.Backupnext(getApplicationContext() , Utility.getbackupNext(getApplicationContext(), 5));		
				}
			}
		}
		else if (type.equalsIgnoreCase(getResources().getString(R.string.backup_apps)))
		{
			final int nSearchListSizeTemp = Utility.getAllApkFilesForUpload_count(getApplicationContext());
			if (nSearchListSizeTemp != 0) 
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backup_apps), String.valueOf(nSearchListSizeTemp)+getResources().getString(R.string.backupall_files_per_left));
			}
			else
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backup_apps), "");
			}

			if(!UtilityBackupAll.getAppsStatus())
			{
				if (left != templeft) 
				{
					templeft = left;
					Utility.sendbroadcastForUpdate(getApplicationContext());	
				}
				
				if (result.equalsIgnoreCase("completed") && settings.getString("currentbackup", "").equalsIgnoreCase(getResources().getString(R.string.backup_apps)))
				{
					UtilityBackupAll.Backupnext(getApplicationContext() , Utility.getbackupNext(getApplicationContext(), 7));
				}
			}
			else
			{
				Utility.sendbroadcastForUpdate(getApplicationContext());
				if (settings.getString("currentbackup", "").equalsIgnoreCase(getResources().getString(R.string.backup_apps))) 
				{
					// The apps branch clears "currentbackup" before moving on, so later calls no
					// longer match apps.
					SharedPreferences.Editor edit = settings.edit();
					edit.putString("currentbackup", "");
					edit.commit();
					UtilityBackupAll.Backupnext(getApplicationContext() , Utility.getbackupNext(getApplicationContext(), 7));
				}
			}
		}
		else if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_otherfiles)))
		{
			try 
			{
				final int nSearchListSizeTemp = Utility.getAllOtherFilesForUpload_count(getApplicationContext());
				if (nSearchListSizeTemp != 0) 
				{
					UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_otherfiles), String.valueOf(nSearchListSizeTemp)+getResources().getString(R.string.backupall_files_per_left));
				}
				else
				{
					UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_otherfiles), "");
				}
			}
			catch (Exception e) 
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_otherfiles), "");
			}

			if(!UtilityBackupAll.getOtherfileStatus())
			{
				if (left != templeft) 
				{
					templeft = left;
					Utility.sendbroadcastForUpdate(getApplicationContext());	
				}
				
				if (result.equalsIgnoreCase("completed") && settings.getString("currentbackup", "").equalsIgnoreCase(getResources().getString(R.string.backupall_otherfiles)))
				{
					UtilityBackupAll.Backupnext(getApplicationContext() , Utility.getbackupNext(getApplicationContext(), 8));
				}
			}
			else
			{
				Utility.sendbroadcastForUpdate(getApplicationContext());
				if (settings.getString("currentbackup", "").equalsIgnoreCase(getResources().getString(R.string.backupall_otherfiles))) 
				{
					UtilityBackupAll.Backupnext(getApplicationContext() , Utility.getbackupNext(getApplicationContext(), 8));
				}
			}
		}
		else if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_music)))
		{
			final int nSearchListSizeTemp = Utility.getAllMusicFilesForUpload_count(getApplicationContext());
			if (nSearchListSizeTemp != 0) 
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_music), String.valueOf(nSearchListSizeTemp)+getResources().getString(R.string.backupall_files_per_left));
			}
			else
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_music), "");
			}
			if(!UtilityBackupAll.getMusicStatus())
			{
				if (left != templeft) 
				{
					templeft = left;
					Utility.sendbroadcastForUpdate(getApplicationContext());
				}
				
				if (result.equalsIgnoreCase("completed") && settings.getString("currentbackup", "").equalsIgnoreCase(getResources().getString(R.string.backupall_music)))
				{
					UtilityBackupAll.Backupnext(getApplicationContext() , Utility.getbackupNext(getApplicationContext(), 6));
				}
			}
			else
			{
				Utility.sendbroadcastForUpdate(getApplicationContext());
				// The music branch also queues a service pass before moving to the next type.
				Intent uIntent = new Intent(getApplicationContext(), UploadService.class);
				startService(uIntent);
				if (settings.getString("currentbackup", "").equalsIgnoreCase(getResources().getString(R.string.backupall_music))) 
				{
					UtilityBackupAll.Backupnext(getApplicationContext() , Utility.getbackupNext(getApplicationContext(), 6));
				}
			}
		}
	}
	
	
	/**
	 * This method updates the remaining file count shown for the current backup type.
	 */
	private void sendBroadcastForProgressUpdate()
	{
		// Only the label half of each branch in sendBroadcastToBackupAll. A "currentbackup" value
		// other than the five listed leaves every label unchanged.
		SharedPreferences settings = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String type = settings.getString("currentbackup", "");
		if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_images)))
		{
			// Example: 12 image files left gives the label "12" followed by the files-left suffix;
			// 0 clears the label to "".
			final int nSearchListSizeTemp = Utility.getAllImageFilesForUpload_count(getApplicationContext());
			if (nSearchListSizeTemp != 0) 
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_images) , String.valueOf(nSearchListSizeTemp)+getResources().getString(R.string.backupall_files_per_left));
			}
			else
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_images), "");
			}
		}
		else if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_videos)))
		{
			final int nSearchListSizeTemp = Utility.getAllVideoFilesForUpload_count(getApplicationContext());	
			if (nSearchListSizeTemp != 0) 
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_videos) , String.valueOf(nSearchListSizeTemp)+getResources().getString(R.string.backupall_files_per_left));
			}
			else
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_videos), "");
			}
		}
		else if (type.equalsIgnoreCase(getResources().getString(R.string.backup_apps)))
		{
			final int nSearchListSizeTemp = Utility.getAllApkFilesForUpload_count(getApplicationContext());
			if (nSearchListSizeTemp != 0) 
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backup_apps), String.valueOf(nSearchListSizeTemp)+getResources().getString(R.string.backupall_files_per_left));
			}
			else
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backup_apps), "");
			}
		}
		else if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_otherfiles)))
		{
			try 
			{
				final int nSearchListSizeTemp = Utility.getAllOtherFilesForUpload_count(getApplicationContext());
				if (nSearchListSizeTemp != 0) 
				{
					UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_otherfiles), String.valueOf(nSearchListSizeTemp)+getResources().getString(R.string.backupall_files_per_left));
				}
				else
				{
					UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_otherfiles), "");
				}
			}
			catch (Exception e) 
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_otherfiles), "");
			}
		}
		else if (type.equalsIgnoreCase(getResources().getString(R.string.backupall_music)))
		{
			final int nSearchListSizeTemp = Utility.getAllMusicFilesForUpload_count(getApplicationContext());
			if (nSearchListSizeTemp != 0) 
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_music), String.valueOf(nSearchListSizeTemp)+getResources().getString(R.string.backupall_files_per_left));
			}
			else
			{
				UtilityBackupAll.setcount_Type(getResources().getString(R.string.backupall_music), "");
			}
		}
	}
	
	
	/**
	 * This method searches the account and stores, per backup type, how many local files are not yet protected.
	 * @param myCon
	 * @return an error message, or null
	 */
	private String getSearchResultFromServer(Context myCon) 
	{
		InputStream in = null;
		String searchResult = null;
	
		String strEvsServerName = "";
		String strHostID  = "0";
		String strSearchQuery = "*.*";
		String strUsername = "";
		String strPassword = "";
		String deviceName = Utility.getdeviceModel_deviceId(myCon);

		SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		SharedPreferences usersettings = myCon.getSharedPreferences(Utility.getPreferenceNameWithUsername(myCon), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = usersettings.edit();
		
		// The credentials and host name come from the shared preferences and are sent in the
		// request body built by OpenHttpConnectionForSearch.
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		strEvsServerName = settings.getString("servername", strEvsServerName);

		String strURL = "https://" + strEvsServerName + "/evs/searchFiles";
		strSearchQuery = strSearchQuery.trim();

		try 
		{
			in = OpenHttpConnectionForSearch(strURL ,strUsername, strPassword,strHostID , strSearchQuery);
			
			// A null stream returns the unknown-host message without touching any count.
			if (in == null)
			{
				searchResult = getResources().getString(R.string.errorMsgUnknowHost);
				return searchResult;
			}
		
			XMLParser xmlParser = new XMLParser(26, myCon.getApplicationContext());
			xmlParser.parseDocument(in);
			// Each lookup below lowercases the path it builds, so a match needs the map's keys in
			// the same form. For music and apps, the value is also compared with the local size.
			HashMap<String, String> allFilesInAccount = xmlParser.getAllFilesDetails();
			
			
			//photos protection	
			Cursor photosCursor = UtilityBackupAll.getCursorForPhotos(myCon.getApplicationContext());

			if (photosCursor != null)
			{
				try
				{
				// An empty cursor stores 0. Otherwise every row whose server path is missing from
				// the map counts as not protected. Photos and videos match by presence only.
				int nCount = photosCursor.getCount();
				if (nCount == 0)
				{
					edit.putString("photoscountnotprotected",String.valueOf(0));
					edit.commit();
				}
				else
				{
					photosCursor.moveToFirst();
					int photosNotProtectedCount = 0;

					do {
						int bucketPathColumn = photosCursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
						int dataColumn = photosCursor.getColumnIndex(Media.DATA);
						String bucket = photosCursor.getString(bucketPathColumn);
						String imagePath = photosCursor.getString(dataColumn);
						String imageName = imagePath.substring(imagePath.lastIndexOf("/")+1);
						// Example: bucket "Camera" with data path ".../Camera/a.jpg" builds
						// "/<device>/Photos/Camera/a.jpg", which is then looked up in lowercase.
						String strServerPath = "/"+deviceName+"/Photos/"+bucket+"/"+imageName ;
						
						if (allFilesInAccount.containsKey(strServerPath.toLowerCase()) )
						{
							//do nothing
						}
						else
						{	 
							photosNotProtectedCount= photosNotProtectedCount + 1;
						}


					} while (photosCursor.moveToNext());

					edit.putString("photoscountnotprotected",String.valueOf(photosNotProtectedCount));
					edit.commit();
				}
				}
				finally
				{
					// Closing in finally releases the cursor even when reading a row throws.
					photosCursor.close();
				}
			}
			
			//videos protection	
			Cursor videosCursor = UtilityBackupAll.getCursorForVideos(myCon.getApplicationContext());

			if (videosCursor != null)
			{
				try
				{
				int nCount = videosCursor.getCount();
				if (nCount == 0)
				{
					edit.putString("videoscountnotprotected",String.valueOf(0));
					edit.commit();
				}
				else
				{
					videosCursor.moveToFirst();
					int videosNotProtectedCount = 0;
					do {
						int bucketPathColumn = videosCursor.getColumnIndex(Video.Media.BUCKET_DISPLAY_NAME);
						int dataColumn = videosCursor.getColumnIndex(Video.Media.DATA);
						String bucket = videosCursor.getString(bucketPathColumn);
						String videoPath = videosCursor.getString(dataColumn);
						String videoName = videoPath.substring(videoPath.lastIndexOf("/")+1);
						String strServerPath = "/"+deviceName+"/Videos/"+bucket+"/"+videoName ;

						if (allFilesInAccount.containsKey(strServerPath.toLowerCase()) )
						{
							//do nothing
						}
						else
						{	 
							videosNotProtectedCount= videosNotProtectedCount + 1;
						}
					} while (videosCursor.moveToNext());

					edit.putString("videoscountnotprotected",String.valueOf(videosNotProtectedCount));
					edit.commit();
				}
				}
				finally
				{
					videosCursor.close();
				}
			}
			
			//music protection	
			Cursor musicCursor = UtilityBackupAll.getCursorForMusic(myCon.getApplicationContext());

			if (musicCursor != null)
			{
				try
				{
				int nCount = musicCursor.getCount();
				if (nCount == 0)
				{
					edit.putString("musiccountnotprotected",String.valueOf(0));
					edit.commit();
				}
				else
				{
					musicCursor.moveToFirst();
					int musicNotProtectedCount = 0;
					do {
						int dataColumn = musicCursor.getColumnIndex(Audio.Media.DATA);
						String musicPath = musicCursor.getString(dataColumn);
						String musicName = musicPath.substring(musicPath.lastIndexOf("/")+1);
						// Music takes its folder from the file path rather than a bucket column:
						// ".../Music/Album/song.mp3" gives bucket "Album" and server path
						// "/<device>/Music/Album/song.mp3". A file already on the account counts
						// as protected only when the stored value equals the local size string.
						String bucketPath = musicPath.substring(0, musicPath.lastIndexOf("/"));
						String bucketName = bucketPath.substring(bucketPath.lastIndexOf("/")+1);
						String strServerPath = "/"+deviceName+"/Music/"+bucketName+"/"+musicName ;
						String strSize = musicCursor.getString(musicCursor.getColumnIndex(Media.SIZE));

						if (allFilesInAccount.containsKey(strServerPath.toLowerCase()) )
						{
							if (allFilesInAccount.get(strServerPath.toLowerCase()).equals(strSize))
							{
								//do nothing as this file was already uploaded.
							}
							else
							{
								musicNotProtectedCount= musicNotProtectedCount + 1;	
							}	 
						}
						else
						{	 
							musicNotProtectedCount= musicNotProtectedCount + 1;
						}
					} while (musicCursor.moveToNext());

					edit.putString("musiccountnotprotected",String.valueOf(musicNotProtectedCount));
					edit.commit();
				}
				}
				finally
				{
					musicCursor.close();
				}
			}
			
			//apps protection	
			PackageManager pm = myCon.getPackageManager();
			int appsNotProtectedCount = 0;
			List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo packageInfo : packages) 
			{
				// The server name is the APK file name from sourceDir, and the size is read from
				// that same file.
				String ApplicationName = packageInfo.sourceDir.substring(packageInfo.sourceDir.lastIndexOf("/")+1);
				String strSize = Utility.getFileSize(packageInfo.sourceDir);
				// split installs use the package folder name as apk name
				if (ApplicationName.contains("pkg.apk") || ApplicationName.contains("base.apk")) 
				{
					// Example: "/data/app/pkgdir/base.apk" drops "/base.apk", keeps the last
					// segment "pkgdir" and yields "pkgdir.apk".
					ApplicationName = packageInfo.sourceDir.replace("/"+ApplicationName, "");
					ApplicationName = ApplicationName.substring(ApplicationName.lastIndexOf("/")+1);
					ApplicationName = ApplicationName + ".apk";
				}
				
				String strServerPath = "/"+deviceName+"/Apps/"+ApplicationName ;
				if (allFilesInAccount.containsKey(strServerPath.toLowerCase()) )
				{
					if (allFilesInAccount.get(strServerPath.toLowerCase()).equals(strSize))
					{
						//do nothing as this file was already uploaded.
					}
					else
					{
						appsNotProtectedCount= appsNotProtectedCount + 1;
					}
				}
				else
				{
					appsNotProtectedCount= appsNotProtectedCount + 1;
				}
			}

			edit.putString("appscountnotprotected",String.valueOf(appsNotProtectedCount));
			edit.commit();

			//documents protection	
			ArrayList<String> documents = new ArrayList<String>();
			
			//start of file fetch , on sdk 11 and above fetch all at once, else internal and external storage separately
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				documents =  UtilityBackupAll.getAllFilesForDoc_BackupAll(myCon);
			}
			else
			{

				String pathexternal = "";
				Environment2.updateDevices();
		    	try 
				{
					if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) 
					{
						 pathexternal = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();	
					}
				}
				catch (NoSecondaryStorageException e) 
				{
					e.printStackTrace();
				}
				String pathInternal = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (!pathInternal.equalsIgnoreCase(""))
				{
					File fileInternal = new File(pathInternal);
					 documents  =  UtilityBackupAll.getAllFiles(fileInternal, myCon,Utility.getdeviceModel_deviceId(myCon));
				}
				if (!pathexternal.equals("")) 
				{
					File filePath = new File(pathexternal);
					documents =  UtilityBackupAll.getAllFiles(filePath, myCon,Utility.getdeviceModel_deviceId(myCon));
				}
			}
			//end of file fetch
			
			int documentsNotProtectedCount = 0;
			for (int index = 0; index < documents.size(); index++)
			{
				String selectedImagePath = documents.get(index);
				String selectedImageName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/")+1);
				String filePathWithoutFileName = selectedImagePath.substring(0, selectedImagePath.lastIndexOf("/"));
				// Other files mirror their local folder under "/<device>/Other Files", with
				// UtilityBackupAll trimming the storage prefix. Only presence on the account is
				// checked.
				String strCommonPath = "/"+deviceName+"/Other Files" + UtilityBackupAll.getTrimedPath(myCon,filePathWithoutFileName);
				String strServerPath = strCommonPath + "/" + selectedImageName;
				
				if (allFilesInAccount.containsKey(strServerPath.toLowerCase()) )
				{
					//do nothing as this file was already uploaded
				}
				else
				{
					documentsNotProtectedCount= documentsNotProtectedCount + 1;
				}
			}
	
			// onSuccess decrements these five per-user counts after each upload until the next
			// search replaces them.
			edit.putString("otherfilescountnotprotected",String.valueOf(documentsNotProtectedCount));
			edit.commit();
		} 
		catch (ClientProtocolException e)
		{
			// Protocol and I/O errors return a message instead of throwing, and any counts
			// committed before the error stay stored.
			searchResult = getResources().getString(R.string.clientprotocolerror);

		}
		catch (IOException e) 
		{
			searchResult = Utility.getNoInternetErrorMessage(getApplicationContext());

		}
		catch(Exception e)
		{
			
		}
		finally 
		{
			try
			{
				// Closing a null stream throws, and this catch absorbs that, so every exit path
				// reaches the return.
				in.close();
			}
			catch(Exception ex)
			{
			}
		}
		// null means the search ran to the end. The thread started in sendSummary discards this
		// value.
		return searchResult;
	}

	/**
	 * This method does HttpPost and gets InputStream.
	 * 
	 * @param strURL
	 * @param strUsername
	 * @param strPassword
	 * @param strHostID
	 * @param strSearchQuery
	 * @return the response stream
	 */
	private InputStream OpenHttpConnectionForSearch(String strURL,
			String strUsername, String strPassword,String strHostID, String strSearchQuery)
					throws IOException, ClientProtocolException 
					{
		int RequestType = 0; // ONLY POST method is implemented
		InputStream inputStream = null;
		InputStream in = null;
		HttpsURLConnection conn;
		URL url = null;
		String deviceName = Utility.getdeviceModel_deviceId(getApplicationContext());
		
		try
		{
			// The form body holds uid, pwd, searchkey, no_meta_info=yes and five repeated p
			// parameters naming the device's Photos, Videos, Music, Apps and Other Files folders.
			// Every value is URL-encoded as UTF-8, so the space in "Other Files" becomes "+".
			String urlParameters = "uid=" + URLEncoder.encode(strUsername, "UTF-8")+
					"&pwd=" + URLEncoder.encode(strPassword, "UTF-8")+
					"&searchkey=" + URLEncoder.encode(strSearchQuery, "UTF-8")+
					"&no_meta_info=" + URLEncoder.encode("yes", "UTF-8")+
					"&p=" + URLEncoder.encode("/"+deviceName+"/Photos/", "UTF-8")+
					"&p=" + URLEncoder.encode("/"+deviceName+"/Videos/", "UTF-8")+
					"&p=" + URLEncoder.encode("/"+deviceName+"/Music/", "UTF-8")+
					"&p=" + URLEncoder.encode("/"+deviceName+"/Apps/", "UTF-8")+
					"&p=" + URLEncoder.encode("/"+deviceName+"/Other Files/", "UTF-8");

			if (RequestType == 0)
			{

				url = new URL(strURL);
			}
			

			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("+ Utility.getVersionName(getApplicationContext())+ ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// writeBytes writes only the low byte of each char. The body is already URL-encoded
			// ASCII, so nothing is lost.
			DataOutputStream wr = new DataOutputStream (conn.getOutputStream ());
			wr.writeBytes (urlParameters);
			wr.flush ();
			wr.close ();
			
						
			in = conn.getInputStream();
		

			// The request advertises gzip. When the server answers with Content-Encoding gzip, the
			// stream is wrapped to decompress it; otherwise it is returned as is.
			String encodingType = conn.getContentEncoding();
			if (encodingType != null && encodingType.equalsIgnoreCase("gzip"))
			{
				inputStream = new GZIPInputStream(in);	
			}
			else
			{
				inputStream = in;
			}
		} 
		catch (ClientProtocolException e)
		{
			throw new ClientProtocolException(e.getMessage());
		}
		catch (IOException e) 
		{
			// Any I/O failure, including an HTTP error status raised by getInputStream, is
			// rethrown with the app's no-internet message, which the caller returns as its result.
			throw new IOException(Utility.getNoInternetErrorMessage(getApplicationContext()));
		}
		return inputStream;
	}
	
	/**
	 * This method marks the scheduled backup as finished once no backup type is pending.
	 */
	public void setScheduleStatus() 
	{
		
		SharedPreferences settings = getApplicationContext().getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		// Only a "started" schedule can change. It becomes "finished" once the backup-all set is
		// empty; a set that still has entries, or any other status, leaves it unchanged.
		String ScheduleStatus = settings.getString("schedulestatus", "");
		Set<String> set = new HashSet<String>();
		if (ScheduleStatus.equalsIgnoreCase("started"))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				set = settings.getStringSet("backupAllSet", set);
			}
			else
			{
				set = UtilityBackupAll.getBackupSet();
			}
			
			if (set.size() <= 0)
			{
				edit.putString("schedulestatus", "finished");
				edit.commit();
			}
		}
	}
	
}
