/*
 * Runs as an Android service that takes pending upload rows from the content provider and hands
 * each one to a bounded thread pool as a FileUploadHandler task. Before each task is handed over,
 * it checks login, quota, storage permission, network, battery and media state. Broadcast
 * receivers for connectivity, battery and media changes update volatile pause flags, and they call
 * startService when a condition clears, which runs onStartCommand again. Rows in the upload-info
 * table move through integer statuses: 0 ready, 4 queued, 2 uploading, 5 failed, 7 transferring, 1
 * finished and 6 cancelled. A bound client reaches getProgress and the cancel methods through
 * UploadBinder.
 */
package com.dordero.android.idriveonline.services;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.upload.FileUploadHandler;
import com.dordero.android.idriveonline.upload.IDriveNotificationHelper;
import com.dordero.android.idriveonline.upload.UploadBinder;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.Utility;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import permissions.dispatcher.PermissionUtils;

/**
 * Acts as the loader listener that keeps currentUploadingCategory up to date, and as the
 * executor's status listener for queued and finished tasks.
 */
public final class FilesUploadService extends Service implements Loader.OnLoadCompleteListener<Cursor>, BlockingThreadPoolExecutor.FileUploadStatusListener {

	// Constant to denote a new file that has been just added to upload list
	public static final String NEW = "new";
	// Constant to denote an uploading file
	public static final String STARTED = "started";
	// Constant to denote an uploaded file
	public static final String FINISHED = "finished";
	// Constant to denote a file that was calcelled/failed
	public static final String FAILED = "failed";
	// Constant to denote a file that was never added to upload list
	public static final String NOT_IN_QUEUE = "not in queue";

	private String TAG = "FilesUploadService";

	/**
	 * Opened in onCreate as private prefs; quotaCheck reads its "isquotafull" string.
	 */
	private SharedPreferences settings = null;
	private CursorLoader mCursorLoader = null;

	boolean isFinishedNotificationShown = false;

	/**
	 * These three texts are loaded from resources in onCreate and passed as notification text when
	 * uploads pause.
	 */
	private String PAUSE_REASON_ENABLE_CELLULAR = "";
	private String PAUSE_REASON_NETWORK = "";
	private String PAUSE_REASON_BATTERY = "";

	/**
	 * The receivers write these flags on the main thread and the adding thread reads them, so they
	 * are volatile to make each write visible there.
	 */
	private volatile boolean pauseUpload = false;
	private volatile boolean batterypauseUpload = false;
	private volatile boolean sdcardpauseUpload = false;

	/**
	 * Both come from IDriveNotificationHelper.getInstance(); the first is used for completion and
	 * cancel notifications, the second for pause notifications.
	 */
	private IDriveNotificationHelper mNotificationHelper = null;
	private IDriveNotificationHelper mNotificationHelper_networkchange = null;

	private IntentFilter sdcardIntentFilter;
	private SDStateChangeReceiver stateChangeReceiver;

	private IntentFilter networkIntentFilter;
	private NetworkChangeReceiver networkChangeReceiver;

	private IntentFilter batteryIntentFilter;
	private BatteryChangeReceiver batteryChangeReceiver;

	/**
	 * Replaced by a new instance in initialThreadPoolExecutor whenever the adding loop finds it
	 * shut down.
	 */
	BlockingThreadPoolExecutor threadPoolExecutor = null;
	/**
	 * Feeds maxPoolSize = max(4, cores), so 2 cores give 4 and 8 cores give 8.
	 */
	public int availableCores = Runtime.getRuntime().availableProcessors();
	/**
	 * The same queue object is passed to every executor built by initialThreadPoolExecutor.
	 */
	public BlockingQueue<Runnable> blockingQueue = null;
	/**
	 * Each runnable the executor reports through onFileAddedtoBlockingQueue is appended here.
	 */
	public List<Runnable> uploadHandlersList = new LinkedList<>();
	/**
	 * Holds -1 when no category row has the current-upload column set to 1; it is passed to each
	 * new FileUploadHandler.
	 */
	private int currentUploadingCategory;

	private int maxPoolSize;

	/**
	 * Lets only one adding thread run at a time: onStartCommand sets it before starting the
	 * thread, and the thread clears it when its loop ends.
	 */
	private volatile boolean isFilesAdditionActive = false;

	private String[] storagePermissions = {
			 Manifest.permission.WRITE_EXTERNAL_STORAGE ,Manifest.permission.READ_EXTERNAL_STORAGE };
	private boolean permissionDenied = false;

	/**
	 * Idle keep-alive, in milliseconds, passed to the executor.
	 */
	private long keepAliveTime = 5000L;


	/**
	 * Receivers are registered before the pref and string fields are filled. Their onReceive calls
	 * run later on the main thread, after onCreate returns. This also holds for the sticky battery
	 * broadcast that arrives as soon as its receiver is registered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		registerMyReceivers();
		// Up to 10 handlers can wait here. A task the executor refuses goes to the rejection
		// handler set in initialThreadPoolExecutor.
		blockingQueue = new ArrayBlockingQueue(10);
		maxPoolSize = Math.max(4,availableCores);

		initialThreadPoolExecutor();
		// Mode 0 is Context.MODE_PRIVATE.
		settings = getSharedPreferences("IDrivePrefFile", 0);

		PAUSE_REASON_ENABLE_CELLULAR = getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
		PAUSE_REASON_NETWORK = getApplicationContext().getResources().getString(R.string.internet_connection_not_available);
		PAUSE_REASON_BATTERY = getApplicationContext().getResources().getString(R.string.low_battery_charge_to_continue);

		mNotificationHelper = IDriveNotificationHelper.getInstance();
		mNotificationHelper_networkchange = IDriveNotificationHelper.getInstance();

		// The category is read synchronously now so it is valid at once; the loader below then
		// overwrites it whenever the category table changes.
		currentUploadingCategory = getCurrentlyUploadingCategory();
		String WHERE_CURRENT_UPLOAD = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = 1";
		mCursorLoader = new CursorLoader(getApplicationContext(), MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, WHERE_CURRENT_UPLOAD, null, null);
		mCursorLoader.registerListener(100, this);
		mCursorLoader.startLoading();



		// Leftover rows from an earlier run are normalised before any start request: transferring
		// (7) becomes finished (1), and uploading, queued or failed (2/4/5) becomes ready (0) so
		// the adding loop picks them up again.
		updateTransferredFilesStatusToFinished();
		updateTrasferringFilesStatusToReadyToUpload();
		mNotificationHelper.showCompletedNotification(getApplicationContext(),currentUploadingCategory );
	}

	/**
	 * The rejection handler runs on the thread that called execute, which is the adding thread. It
	 * sleeps 3 s and then calls execute again on the same executor, so a full pool stalls the
	 * adding loop until a slot frees or the field's executor is shut down. The cast assumes every
	 * task is a FileUploadHandler.
	 */
	private void initialThreadPoolExecutor(){
		threadPoolExecutor = new BlockingThreadPoolExecutor(maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, blockingQueue, this);
		threadPoolExecutor.setRejectedExecutionHandler( new RejectedExecutionHandler(){

			@Override
			public void rejectedExecution(Runnable r,
										  ThreadPoolExecutor executor) {
				AppLogger.log(getApplicationContext(),"In RejectedExecutionHandler:");

				// Wait a moment and retry while the executor is still alive
				try {
					Thread.sleep(3 * 1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if(!threadPoolExecutor.isShutdown()){
					AppLogger.log(getApplicationContext(),"Trying again to add file to queue:" + ((FileUploadHandler)r).getPath());
					executor.execute(r);
				}else{
					AppLogger.log(getApplicationContext(),"Thread pool executor shutdown" );
				}

			}

		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!isFilesAdditionActive) {
			isFilesAdditionActive = true;
			// Failed (5) rows, and queued (4) rows when the executor queue is empty, return to 0
			// before the adding loop, so they are picked up again.
			updateFailedFilesStatusToReadyToUpload();
			if (threadPoolExecutor.getQueue().isEmpty()) {
				updateStatusToReadyToUploadNoInternetCase();
			}
			// Refreshed here because the adding thread gives this value to every handler it
			// creates.
			currentUploadingCategory = getCurrentlyUploadingCategory();
			// A separate thread keeps the provider queries and the possibly blocking execute calls
			// off the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					addFilesToBlockingQueue();
					isFilesAdditionActive = false;
				}
			}).start();
		}else{
			// A start request that arrives while a loop is running is only logged; rows added
			// meanwhile wait for the next start request.
			AppLogger.log(getApplicationContext(),TAG + " onStartCommand called:: " + isFilesAdditionActive);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Takes one row per pass and re-runs every gate before each row, so a pause flag set by a
	 * receiver stops the loop before the next row. When a gate fails, the loop breaks and leaves
	 * that row at status 0.
	 */
	private void addFilesToBlockingQueue(){
		HashMap<String, String> nextFilePathDetails = Utility.getNextUploadFilePathDetails(getApplicationContext());
		while(nextFilePathDetails !=null){

			FileUploadHandler handler = null;
			/**Permission check**/
			permissionCheck();
			/**Network check**/
			networkCheck();
			/**Battery level check**/
			batteryCheck();
			/**SDcard availability**/
			sdcardCheck();

			// The loop continues only if the user is logged in, the quota is not full, permission
			// is granted and all three pause flags are false. For example, on cellular with an
			// UploadMethod lacking "data" and rows pending, networkCheck sets pauseUpload and the
			// loop breaks here.
			if(!(Utility.isLogin(getApplicationContext()) && !quotaCheck() && !permissionDenied && !pauseUpload && !batterypauseUpload
					 && !sdcardpauseUpload)){
				if (pauseUpload) {
					AppLogger.log(getApplicationContext(),"Network check failed");
				}
				if (batterypauseUpload) {
					AppLogger.log(getApplicationContext(),"Low battery");
				}
				break;
			}

			String filepath = nextFilePathDetails.get("filepath");
			String destpath = nextFilePathDetails.get("destpath");
			// Status 4 is written before execute, so the row is already marked queued by the time
			// the handler can start.
			handler = new FileUploadHandler(filepath,destpath, this, getApplicationContext(),currentUploadingCategory);
			// 4: added to the queue, waiting to start uploading
			Utility.changeUploadStatus(
					getApplicationContext(), filepath,
					String.valueOf(4), destpath);
			try {
				AppLogger.log(getApplicationContext(),"File is adding to queue:" + handler.getPath());
				// A shut-down executor rejects every task, so a new one is built on the same queue
				// before executing.
				if(threadPoolExecutor.isShutdown()){
					AppLogger.log(getApplicationContext(),"Reinitializing thread pool executor");
					initialThreadPoolExecutor();
				}
				// May block for a long time inside the rejection handler's sleep-and-retry cycle.
				threadPoolExecutor.execute(handler);
			}catch (Exception e) {
				AppLogger.log(getApplicationContext(), "thread pool executor Exception" +e);
				e.printStackTrace();
			}

			nextFilePathDetails = Utility.getNextUploadFilePathDetails(getApplicationContext());

		}
		// Reached only when the loop ran out of rows rather than breaking. If status-0 rows still
		// exist, the gates run again so the flags and pause notifications reflect the current
		// state; nothing is queued here.
		if(nextFilePathDetails == null){
			if (Utility.getFilesForUploadCount(getApplicationContext(), "0") > 0) {
				/**Permission check**/
				permissionCheck();
				/**Network check**/
				networkCheck();
				/**Battery level check**/
				batteryCheck();
				/**SDcard availability**/
				sdcardCheck();
				if(!(Utility.isLogin(getApplicationContext()) && !quotaCheck() && !permissionDenied && !pauseUpload && !batterypauseUpload
						&& !sdcardpauseUpload)){
					if (pauseUpload) {
						AppLogger.log(getApplicationContext(),"Network check failed nextFilePathDetails == null" );
					}
					if (batterypauseUpload) {
						AppLogger.log(getApplicationContext(),"Low battery nextFilePathDetails == null");
					}

				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh binder that wraps this service, so clients can call its public
		// methods.
		return new UploadBinder<FilesUploadService>(this);
	}

	/**
	 * Receivers are unregistered first so no broadcast can call startService while the executor's
	 * files are cancelled and the loader is stopped.
	 */
	@Override
	public void onDestroy() {
		try {
			Log.e(TAG, "onDestroy() called in UploadService");
			unregisterMyReceivers();
			threadPoolExecutor.cancellAllFiles();

			if (mCursorLoader != null) {
				mCursorLoader.unregisterListener(this);
				mCursorLoader.cancelLoad();
				mCursorLoader.stopLoading();
			}
			isFinishedNotificationShown = false;
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerMyReceivers(){
		sdcardIntentFilter = new IntentFilter();
		sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdcardIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: data URI, and a filter without a data scheme would not
		// match them.
		sdcardIntentFilter.addDataScheme("file");
		sdcardIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		stateChangeReceiver = new SDStateChangeReceiver();
		if(stateChangeReceiver != null){
			if(sdcardIntentFilter != null)
				registerReceiver(stateChangeReceiver, sdcardIntentFilter);
		}
		networkIntentFilter = new IntentFilter();
		networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		networkChangeReceiver = new NetworkChangeReceiver();
		if(networkChangeReceiver != null){
			if(networkIntentFilter != null)
				registerReceiver(networkChangeReceiver, networkIntentFilter);
		}

		batteryIntentFilter = new IntentFilter();
		// ACTION_BATTERY_CHANGED is sticky, so this receiver gets the current battery state right
		// after registration.
		batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		batteryIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		batteryChangeReceiver = new BatteryChangeReceiver();
		if(batteryChangeReceiver != null){
			if(batteryIntentFilter != null)
				registerReceiver(batteryChangeReceiver,batteryIntentFilter);
		}
	}

	/**
	 * Must unregister exactly the three receivers registered in registerMyReceivers; unregistering
	 * a receiver that is not registered throws IllegalArgumentException.
	 */
	private void unregisterMyReceivers(){
		unregisterReceiver(networkChangeReceiver);
		unregisterReceiver(batteryChangeReceiver);
		unregisterReceiver(stateChangeReceiver);
	}


	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			currentUploadingCategory = cursor.getInt(cursor
					.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
		}else{
			currentUploadingCategory = -1;
		}
	}

	@Override
	public void onFileAddedtoBlockingQueue(Runnable runnable) {
		// Keeps a reference to every task the executor reports as added.
		uploadHandlersList.add(runnable);
	}

	@Override
	public void onFileUploadingFinished(Runnable runnable) {
	}

	public void removeTaskWithPermissionDenied() {
	}

	/**
	 * Ignores which media action arrived and re-reads the storage state. Mounted or read-only
	 * mounted clears the flag and restarts the service; any other state pauses.
	 */
	private class SDStateChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String state = Utility.checkExternalMedia();
			if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) || state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				sdcardpauseUpload = false;
				Intent intent1 = new Intent(getApplicationContext(),
						FilesUploadService.class);
				startService(intent1);
			} else {
				sdcardpauseUpload = true;
			}
		}

	}
	/**
	 * Returns true for any stored value other than "false", so "true" or any other text counts as
	 * a full quota; a missing key counts as not full.
	 */
	private boolean quotaCheck(){
		String isQuotaFull = settings.getString("isquotafull", "false");
		if(isQuotaFull.equals("false")){
			return false;
		}
		AppLogger.log(getApplicationContext(), "quotaCheck():Quota is full");
		return true;
	}

	/**
	 * Uses the same rule as SDStateChangeReceiver but never restarts the service. An exception
	 * leaves the flag as it was.
	 */
	private void sdcardCheck(){
		try{
			String state = Utility.checkExternalMedia();
			if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) || state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				sdcardpauseUpload = false;
			} else {
				sdcardpauseUpload = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Only unplugged devices are checked against the threshold; any plug source clears the pause.
	 * The service is restarted only when the flag changes from paused to unpaused, so frequent
	 * battery ticks do not each trigger startService.
	 */
	private class BatteryChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			try{

				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				// Missing extras default to level 0 and scale 100, which reads as 0% and pauses an
				// unplugged device.
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

				if (plugged == 0) {
					if (shouldPauseUploadForBattery(level, scale)) {
						batterypauseUpload = true;
						// While the battery stays low, every broadcast re-posts the notification
						// as long as status-0 rows exist.
						if (Utility.getFilesForUploadCount(getApplicationContext(), "0") > 0
								&& mNotificationHelper_networkchange != null) {
							mNotificationHelper_networkchange.createSpecialNotification(getApplicationContext(),
									PAUSE_REASON_BATTERY);
						}
					} else {

						if (batterypauseUpload) {

							batterypauseUpload = false;
							Intent intent1 = new Intent(getApplicationContext(),
									FilesUploadService.class);
							startService(intent1);
						} else
							batterypauseUpload = false;
					}
				} else {

					if (batterypauseUpload) {

						batterypauseUpload = false;
						Intent intent1 = new Intent(getApplicationContext(),
								FilesUploadService.class);
						startService(intent1);
					} else
						batterypauseUpload = false;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Wi-Fi, or cellular with data uploads allowed, clears the pause and restarts the service on
	 * every connectivity broadcast. Cellular without permission pauses and notifies when rows are
	 * pending. Offline notifies only when not already paused, then pauses. Exceptions are ignored
	 * and the flag keeps its last value.
	 */
	private class NetworkChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			try{

				if (Utility.isOnline(getApplicationContext())) {
					if (!isCurrentlyUsingWifi()) {
						if (shouldUploadInDataPlan()) {
							pauseUpload = false;
							Intent intent1 = new Intent(getApplicationContext(),
									FilesUploadService.class);
							startService(intent1);
						} else {
							pauseUpload = true;
							if (Utility
									.getFilesForUploadCount(getApplicationContext(), "0") > 0
									&& mNotificationHelper_networkchange != null) {
								mNotificationHelper_networkchange
										.createWifiCellularNotification(
												getApplicationContext(),
												PAUSE_REASON_ENABLE_CELLULAR);
							}
						}
					} else {

						if (pauseUpload) {
							pauseUpload = false;
						} else
							pauseUpload = false;
						Intent intent1 = new Intent(getApplicationContext(),
								FilesUploadService.class);
						startService(intent1);
					}
				} else {
					if (Utility
							.getFilesForUploadCount(getApplicationContext(), "0") > 0
							&& !pauseUpload
							&& mNotificationHelper_networkchange != null) {
						mNotificationHelper_networkchange
								.createSpecialNotification(
										getApplicationContext(),
										PAUSE_REASON_NETWORK);
					}

					pauseUpload = true;
				}
			}catch (Exception e) {
			}
		}

	}

	/**
	 * registerReceiver with a null receiver returns the current sticky battery intent without
	 * registering anything. The rules match BatteryChangeReceiver, but this method sends no
	 * notification and does no restart; a null intent throws and leaves the flag unchanged.
	 */
	private void batteryCheck(){
		try{
			Intent intent = registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

			if (plugged == 0) {
				if (shouldPauseUploadForBattery(level, scale)) {
					batterypauseUpload = true;
				} else {

					if (batterypauseUpload) {
						batterypauseUpload = false;
					} else
						batterypauseUpload = false;
				}
			} else {

				if (batterypauseUpload) {
					batterypauseUpload = false;
				} else
					batterypauseUpload = false;
			}
		}catch(Exception e){
		}
	}

	/**
	 * On cellular without data permission, the pause is set only when status-0 rows exist and no
	 * pause is already set. With no pending rows, pauseUpload keeps its previous value. When
	 * offline, the notification is posted only when changing from unpaused to paused.
	 */
	private void networkCheck(){
		try {
			if (Utility.isOnline(getApplicationContext())) {
				if (isCurrentlyUsingWifi()) {
					if (pauseUpload) {

						pauseUpload = false;
					} else{
						pauseUpload = false;
					}
				} else {
					if (shouldUploadInDataPlan()) {

						pauseUpload = false;
					} else if (Utility.getFilesForUploadCount(getApplicationContext(),
							"0") > 0
							&& !pauseUpload) {

						pauseUpload = true;
						if (mNotificationHelper_networkchange != null) {
							mNotificationHelper_networkchange
									.createWifiCellularNotification(
											getApplicationContext(),
											PAUSE_REASON_ENABLE_CELLULAR);
						}
					}
				}
			} else {
				if (Utility.getFilesForUploadCount(getApplicationContext(), "0") > 0
						&& !pauseUpload && mNotificationHelper_networkchange != null) {
					mNotificationHelper_networkchange.createSpecialNotification(
							getApplicationContext(), PAUSE_REASON_NETWORK);
				}
				pauseUpload = true;
			}
		}catch(Exception e){}
	}


	/**
	 * Converts to a percentage with integer division and compares it with the user's
	 * "battercheckpref" threshold, which defaults to 20. For example, level 38 at scale 200 gives
	 * 19, which is below 20, so uploads pause. A scale of 0 throws ArithmeticException, which both
	 * callers catch.
	 */
	private boolean shouldPauseUploadForBattery(int level, int scale ){
		SharedPreferences battercheckpref = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), 0);
		boolean chargedBelowLimit = false;
		int checkValue = 20;
		checkValue = battercheckpref.getInt("battercheckpref", 20);

		if ((level * 100) / scale < checkValue) {
			chargedBelowLimit = true;
		} else {
			chargedBelowLimit = false;
		}

		return chargedBelowLimit;
	}

	/**
	 * Any UploadMethod value containing "data" allows cellular uploads; a missing key reads as ""
	 * and forbids them.
	 */
	private boolean shouldUploadInDataPlan(){
		boolean result = false;
		SharedPreferences mSettings = getSharedPreferences(Utility.getPreferenceNameWithUsername(FilesUploadService.this), 0);
		String dataplan = mSettings.getString("UploadMethod", "");
		AppLogger.log(getApplicationContext(), "data plan = " + dataplan);
		if (dataplan.contains("data"))
			result = true;
		else
			result = false;

		return result;
	}

	/**
	 * Returns null when there is no active network or the lookup throws.
	 */
	private Integer getNetworkType() {
		Integer result = null;
		try{
			ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
			if(activeNetworkInfo != null){
				result = activeNetworkInfo.getType();
			}
		}catch(Exception e){
		}

		return result;
	}

	/**
	 * isCurrentlyUsingWifi() : - Checks whether the active connection is wifi.
	 *
	 * @return boolean - true-if current connection is wifi else false
	 */
	private boolean isCurrentlyUsingWifi() {
		Integer active_con = getNetworkType();
		return ((active_con != null) ? active_con
				.equals(ConnectivityManager.TYPE_WIFI) : false);
	}

	private void permissionCheck() {
		// Both storage permissions must be granted; if either is missing, permissionDenied is set.
		if(!PermissionUtils.hasSelfPermissions(this,storagePermissions)){
			permissionDenied = true;
		}else{
			permissionDenied = false;
		}
	}

	/**
	 * The caller passes a category id as mimeType, and it is matched against the uploadfilemime
	 * column together with the path.
	 */
	private void updateUploadFilesStatusToCancel(int mimeType, String path) {

		ContentValues contentValues = new ContentValues();
		// 6: cancelled
		contentValues.put("uploadstatus", String.valueOf(6));
		String SELECTION = "uploadfilemime = ? AND uploadfilepath =?";
		String[] selectionArgs = { String.valueOf(mimeType), path };

		getContentResolver().update(
				MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
				contentValues, SELECTION, selectionArgs);
	}

	/**
	 * Cancels through the executor first, then shows the cancelled-case notification for the given
	 * category.
	 */
	public void cancelAllUploadingFile(int category) {
		threadPoolExecutor.cancellAllFiles();
		mNotificationHelper.showCompletedNotification_cancelledCase(getApplicationContext(),category);


	}

	/**
	 * Marks files still in the transferring status (7) as finished (1).
	 */
	private void updateTransferredFilesStatusToFinished() {
		ContentValues contentValues;
		String SELECTION;
		String[] selectionArgs;
		int rows = 0;
		try {
			contentValues = new ContentValues();
			contentValues.put("uploadstatus",
					String.valueOf(1));
			SELECTION = "uploadstatus = ?";
			selectionArgs = new String[] { String
					.valueOf(7) };

			rows = getContentResolver()
					.update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
							contentValues, SELECTION, selectionArgs);
			// The log line is written only when at least one row changed.
			if (rows > 0) {
				AppLogger.log(getApplicationContext(),TAG
						+ ": updated trasffered files status to 1 (finished)");
			}
		} catch (Exception e) {
			AppLogger.log(getApplicationContext(), TAG + "updateTransferredFilesStatusToFinished ::" + e + "number of rows ::" + rows);
			e.printStackTrace();
		}
	}

	/**
	 * updateTrasferringFilesStatusToReadyToUpload: - This method will changed the status of files which is stored in
	 * UPLOAD_FILE_INFO table. This methods will changed the status
	 * failed (5), waiting (4) and uploading (2) to READY TO UPLOAD (0).
	 */

	private void updateTrasferringFilesStatusToReadyToUpload(){
		try {
			ContentValues cv = new ContentValues();
			cv.put("uploadstatus", String.valueOf(0));

			String SELECTION = "uploadstatus IN(?,?,?)";

			String[] selectionArgs = {String.valueOf(2),String.valueOf(4),String.valueOf(5)};

			int rows = getContentResolver().update(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv, SELECTION, selectionArgs);
			if (rows > 0) {
				AppLogger.log(getApplicationContext(),TAG + ": updated uploading/queue/fails files status to 0(readytoupload))");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * updateStatusToReadyToUploadNoInternetCase: - This method will changed the
	 * status of files which is stored in UPLOAD_FILE_INFO table. This methods
	 * will changed the status waiting (4) to READY TO UPLOAD (0).
	 */
	private void updateStatusToReadyToUploadNoInternetCase() {
		try {
			ContentValues cv = new ContentValues();
			cv.put("uploadstatus", String.valueOf(0));

			String SELECTION = "uploadstatus = ?";

			String[] selectionArgs = { String.valueOf(4) };

			getContentResolver().update(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv, SELECTION, selectionArgs);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * updateStatusToFailedInCaseOfPauseUpload: - This method will changed the
	 * status of files which is stored in UPLOAD_FILE_INFO table. This methods
	 * will changed the status of uploading (2) and waiting (4) files to FAILED (5).
	 */
	private void updateStatusToFailedInCaseOfPauseUpload() {
		try {
			ContentValues cv = new ContentValues();
			cv.put("uploadstatus", String.valueOf(5));

			String SELECTION = "uploadstatus IN(?,?)";

			String[] selectionArgs = { String.valueOf(2),String.valueOf(4) };

			getContentResolver().update(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv, SELECTION, selectionArgs);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * updateFailedFilesStatusToReadyToUpload: - This method will changed the
	 * status of files which is stored in UPLOAD_FILE_INFO table. This methods
	 * will changed the status failed (5) to READY TO UPLOAD (0).
	 */
	private void updateFailedFilesStatusToReadyToUpload() {
		try {
			ContentValues cv = new ContentValues();
			cv.put("uploadstatus", String.valueOf(0));

			String SELECTION = "uploadstatus= ?";

			String[] selectionArgs = { String.valueOf(5) };

			int rows = getContentResolver().update(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv, SELECTION,
					selectionArgs);
			if (rows > 0) {
				AppLogger.log(getApplicationContext(),TAG
						+ ": updated uploading/queue/failes files status to 0(readytoupload))");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a synchronous query and returns -1 when no row is flagged current. A missing column
	 * makes getColumnIndex return -1, so getInt throws and the catch also leaves -1. The finally
	 * block always closes the cursor.
	 */
	private int getCurrentlyUploadingCategory() {
		int WHERE = -1;
		Cursor cursor = null;
		try {
			String WHERE_CURRENT_UPLOAD = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD
					+ " = 1";

			cursor = getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
							null, WHERE_CURRENT_UPLOAD, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				boolean isFileId = cursor.moveToFirst();
				if (isFileId) {
					WHERE = cursor.getInt(cursor
							.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if(cursor != null){
				cursor.close();
				cursor = null;
			}
		}
		return WHERE;
	}

	/**
	 * Searches only the executor's running list, so a file still waiting in the queue reports 0,
	 * just like an unknown path.
	 */
	public int getProgress(String path) {

		List<Runnable> list = threadPoolExecutor.running;
		for (int i = 0; i < list.size(); i++) {
			Runnable r = list.get(i);
			FileUploadHandler handler = (FileUploadHandler) r;
			if (handler.checkPath(path)) {
				return handler.getProgress(path);
			}

		}
		return 0;
	}



	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, the main
	 * thread, so toasts posted from upload threads show there. Messages without a "result" string
	 * are ignored.
	 */
	public Handler showToastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = msg.getData().getString("result");
			if (result != null) {
				try {
					Toast.makeText(FilesUploadService.this.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	};



	/**
	 * Handles only the first match. A queued task is marked cancelled (6) and removed so it never
	 * runs. A running task only gets its cancel flag, and no status is written here. A path found
	 * in neither place is just marked cancelled in the table.
	 */
	public void cancelSingleFileUpload(int categoryID, String path) {
		BlockingQueue<Runnable> queue = threadPoolExecutor
				.getQueue();

		for (Runnable runnable : queue) {
			Runnable temprunnable = runnable;
			if (((FileUploadHandler) temprunnable).checkPath(path)) {
				updateUploadFilesStatusToCancel(categoryID, path);
				Log.e(TAG, "file removed from queue:" + path);
				threadPoolExecutor.remove(temprunnable);
				return;
			}
		}

		for (Runnable runnable : threadPoolExecutor.running) {

			FileUploadHandler handler = (FileUploadHandler) runnable;
			if (handler.checkPath(path)) {

				handler.setCancelFlag(true);
				Log.e(TAG, "file cancelled upload:" + path);
				return;
			}
		}

		updateUploadFilesStatusToCancel(categoryID, path);

	}
}
