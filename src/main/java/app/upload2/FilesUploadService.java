/*
 * Runs background upload passes. Each start command spawns at most one worker thread, which asks
 * AppUtils.getStatusMap for the next file, rechecks login, quota, storage permissions, network,
 * battery and storage, and then hands a FileUploadHandler to a BlockingUploadExecutor. Three
 * broadcast receivers keep the networkUnavailable, lowBattery and storageUnmounted flags current
 * between passes, and they restart the service when a blocking condition clears. onCreate builds
 * the executor over a 10-slot queue, resets leftover upload statuses and starts a CursorLoader
 * that keeps uploadId on the first enabled upload category. onDestroy cancels the tasks and clears
 * running, which ends the worker loop.
 */
package app.upload2;

import android.annotation.SuppressLint;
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

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.upload3.BackupNotifier;
import app.upload3.FileUploadHandler;
import app.upload3.WeakBinder;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.UploadColumns;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * Service that runs the thread pool executor and adds the file upload tasks
 * to the executor's queue.
 */
public final class FilesUploadService extends Service implements Loader.OnLoadCompleteListener<Cursor>, BlockingUploadExecutor.TaskListener {

	private String logTag = "FilesUploadService"; // Tag NAme for the Logs
	/**
	 * Assigned from AppPrefs in onCreate; isQuotaFull reads it, so it must be set before any pass
	 * runs.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Watches the enabled upload categories so that onLoadComplete can refresh uploadId; it is
	 * torn down in onDestroy.
	 */
	private CursorLoader cursorLoader = null;
	private MediaReceiver mediaReceiver;
	private NetworkReceiver networkReceiver;
	private BatteryReceiver batteryReceiver;
	private IntentFilter mediaFilter;
	private IntentFilter connectivityFilter;
	private IntentFilter batteryFilter;
	/**
	 * Set to true in onCreate and to false in onDestroy.
	 */
	boolean running = false;
	/**
	 * These notification texts are loaded from resources in onCreate and stay empty until then.
	 */
	private String wifiDisconnectedMessage = "";
	private String internetUnavailableMessage = "";
	private String lowBatteryMessage = "";
	/**
	 * These blocking flags are set by the update methods during a pass and by the receivers
	 * between passes; processFileQueue stops as soon as any of them is true.
	 */
	private boolean networkUnavailable = false;
	private boolean lowBattery = false;
	private boolean storageUnmounted = false;
	/**
	 * Holds the first enabled upload category, or -1 when there is none; it is passed to each
	 * FileUploadHandler and to the notifier.
	 */
	private int uploadId;
	/**
	 * Both notifiers hold whatever BackupNotifier.getInstance() returns in onCreate and are null
	 * before that, which is why the alert calls check for null.
	 */
	private BackupNotifier completionNotifier = null;
	private BackupNotifier alertNotifier = null;
	/**
	 * Rebuilt by createExecutor whenever processFileQueue finds it shut down.
	 */
	BlockingUploadExecutor executor = null;
	/**
	 * Used with a floor of 4 to size the core pool.
	 */
	public int processorCount = Runtime.getRuntime().availableProcessors();
	/**
	 * Bounded at 10 entries in onCreate and shared by every executor that createExecutor builds,
	 * so a rebuilt pool works on the same queue.
	 */
	public BlockingQueue<Runnable> workQueue = null;
	/**
	 * Holds tasks reported through onTaskQueued until onTaskDone removes them.
	 */
	public List<Runnable> pendingTasks = Collections.synchronizedList(new LinkedList<Runnable>());
	private int corePoolSize;
	/**
	 * Set by onStartCommand and reset by the worker thread when its pass ends, so only one pass
	 * runs at a time; it is volatile because two threads write it.
	 */
	private volatile boolean started = false;
	private String[] storagePermissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.READ_EXTERNAL_STORAGE };
	/**
	 * Refreshed by checkPermissions before every file.
	 */
	private boolean missingPermissions = false;	


	/**
	 * Checks for the storage permissions
	 */
	private void checkPermissions() {
		missingPermissions = !permissions.dispatcher.PermissionUtils.hasSelfPermissions(this, storagePermissions);
	}


	/**
	 * Checks if quota is full, if Quota is full, stop processing
	 */
	private boolean isQuotaFull() {
		// The quota flag is stored as a string; any value other than exactly "false" counts as
		// full, including "False". A missing key defaults to not full.
		String isfull = prefs.getString("isquotafull", "false");
		if (isfull.equals("false"))
			return false;
		else {
			AppLogger.appendLog(getApplicationContext(), "quotaCheck():Quota is full");
			return true;
		}
	}

	/**
	 * Registers receivers for media mount, internet connectivity and battery
	 * changes
	 **/
	@SuppressWarnings("deprecation")
	private void registerReceivers() {
		
		mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: data URI, so the filter must declare that scheme or it
		// matches none of them.
		mediaFilter.addDataScheme("file");
		mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
		mediaReceiver = new MediaReceiver();		
		if (mediaFilter != null) {
			AppUtils.registerReceiverCompat(getApplicationContext(),
					mediaReceiver, mediaFilter);
		}

		connectivityFilter = new IntentFilter();
		connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);
		networkReceiver = new NetworkReceiver();
		if (connectivityFilter != null) {
			AppUtils.registerReceiverCompat(getApplicationContext(),
					networkReceiver, connectivityFilter);
		}

		batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);
		batteryReceiver = new BatteryReceiver();
		if (batteryFilter != null) {
			AppUtils.registerReceiverCompat(getApplicationContext(),
					batteryReceiver, batteryFilter);
		}
	}

	/** Updates the current state of storage */
	private void updateStorageState() {
		try {

				// Both mounted and read-only count as available storage; if getStorageState
				// throws, storageUnmounted keeps its previous value.
				String storageState = AppUtils.getStorageState();
				if (storageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
						|| storageState
								.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
					storageUnmounted = false;
				} else {
					storageUnmounted = true;
				}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the battery percentage with the user's threshold stored under "battercheckpref".
	 * With the default threshold of 0 it never reports low.
	 */
	private boolean isBatteryBelowThreshold(int intLevel, int intScale) {
		SharedPreferences batterySettings = this.getSharedPreferences(
				AppUtils.getPrefsName(getApplicationContext()),
				Context.MODE_PRIVATE);
		int batteryCheckPref = batterySettings.getInt(
				"battercheckpref", 0);
		// Integer division truncates: level 29 on scale 200 gives 14, so a threshold of 15 counts
		// as low.
		final int batteryLeftPercent = intLevel * 100 / intScale;
		return batteryLeftPercent < batteryCheckPref;
	}

	/**
	 * Returns either true or false if backup is supposed to be executed using a
	 * data plan
	 * */
	@SuppressWarnings("deprecation")
	private boolean isDataPlan() {
		SharedPreferences settings = this.getSharedPreferences(
				AppUtils.getPrefsName(this), Context.MODE_PRIVATE);
		// Any UploadMethod value containing "data" allows cellular uploads; a missing value reads
		// as empty and means Wi-Fi only.
		String pref = settings.getString("UploadMethod", "");
		AppLogger.appendLog(getApplicationContext(), "data plan = " + pref);
		if (pref.contains("data")) {
			return true;
		}
		return false;
	}


	/**
	 * Undoes all three registrations made in registerReceivers; called from onDestroy.
	 */
	private void unregisterReceivers() {
		AppUtils.unregisterReceiverSafely(getApplicationContext(),
				networkReceiver);
		AppUtils.unregisterReceiverSafely(getApplicationContext(),
				batteryReceiver);
		AppUtils.unregisterReceiverSafely(getApplicationContext(),
				mediaReceiver);
	}
	
	/** Resets the files with upload status 5 to ready to upload (0) **/
	private void resetUploadingFiles(){
		try {
			ContentValues updateStatus = new ContentValues();
			// Status is written as a string; rows in status 5 go back to 0 so the next pass picks
			// them up again.
			updateStatus.put("uploadstatus", String.valueOf(0));
			
			String where = "uploadstatus= ?";
			String[] selectionArgs = new String[] {			             
					String.valueOf(5),
				};

			int count = getContentResolver().update(
					MyIDriveOnlineProvider.uploadInfoUri, updateStatus, where,
					selectionArgs);
			if(count > 0){
				AppLogger.appendLog(
						getApplicationContext(),
						logTag
						+ ": updated uploading/queue/failes files status to 0(readytoupload))");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves rows in status 4 back to 0. Status 4 is the value processFileQueue passes to sendAlert
	 * for each queued file. Unlike resetUploadingFiles, this method logs nothing.
	 */
	private void resetQueuedFiles(){
		try {
			ContentValues updateStatus = new ContentValues();
			updateStatus.put("uploadstatus", String.valueOf(0));
			
			String where = "uploadstatus = ?";
			String[] selectionArgs = new String[] {			             
					String.valueOf(4),
				};

			getContentResolver().update(
					MyIDriveOnlineProvider.uploadInfoUri, updateStatus, where,
					selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Sets the files with upload status 7 (transferred) to finished (1) **/
	private void markTransferredFinished() {
		
		// Declared outside the try so that the catch can log the count; it is still 0 if update
		// threw.
		int count = 0;
		try {
			ContentValues updateStatus = new ContentValues();
			updateStatus.put("uploadstatus", String.valueOf(1));

			String where = "uploadstatus = ?";
			String[] selectionArgs = new String[] { String.valueOf(7) };
			count = getContentResolver().update(
					MyIDriveOnlineProvider.uploadInfoUri, updateStatus, where,
					selectionArgs);
			if (count > 0) {
				AppLogger.appendLog(
						getApplicationContext(),
						logTag
								+ ": updated trasffered files status to 1 (finished)");

			}
		} catch (Exception e) {
			AppLogger.appendLog(getApplicationContext(), logTag
					+ "updateTransferredFilesStatusToFinished ::" + e
					+ "number of rows ::" + count);
			e.printStackTrace();
		}

	}

	/**
	 * To reset the status of transferring or queued or failed files as readyto upload
	 ***/
	
	private void resetPendingFiles(){
		try {
			ContentValues updateStatus = new ContentValues();
			updateStatus.put("uploadstatus", String.valueOf(0));
			
			// Three bound arguments reset statuses 2, 4 and 5 to 0 in one update.
			String where = "uploadstatus IN(?,?,?)";
			String[] selectionArgs = new String[] {
					String.valueOf(2),
					String.valueOf(4),
					String.valueOf(5),
				};

			int count = getContentResolver().update(
					MyIDriveOnlineProvider.uploadInfoUri, updateStatus, where,
					selectionArgs);
			if(count > 0){
				AppLogger.appendLog(
						getApplicationContext(),
						logTag
						+ ": updated uploading/queue/fails files status to 0(readytoupload))");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/***************
	 * Process the Files from Query, Checks for all the condition, pass files to
	 * Upload Handler for providing the File Objects to Executors Queue
	 **************/
	/* It will fetch the file as long as that return a value*/
	private void processFileQueue() {
		// Loops until getStatusMap returns null, a precondition fails or the service is destroyed.
		// Conditions are rechecked before every file because they can change mid-run.
		while (running) {
			// Each map supplies the next file's "filepath" and "destpath"; a null map ends the
			// pass.
			HashMap<String, String> filePathDetails = AppUtils
					.getStatusMap(getApplicationContext());
			if (filePathDetails != null) {
				checkPermissions();
				updateNetworkState();
				updateBatteryState();
				updateStorageState();
				// A single failing condition ends the whole pass with break, not just this file. A
				// new pass then needs a receiver restart or another start command.
				if (AppUtils.hasValidUsername(getApplicationContext())
						&& !isQuotaFull() && !missingPermissions
						&& !networkUnavailable && !lowBattery
						&& !storageUnmounted) {
					String filePath = filePathDetails.get("filepath");
					String destPath = filePathDetails.get("destpath");
					// uploadId is read for each file, so a category change reported to
					// onLoadComplete applies to later files.
					FileUploadHandler mHandler = new FileUploadHandler(
							filePath, destPath, this,
							getApplicationContext(), uploadId);
					AppUtils.sendAlert(getApplicationContext(), 
							filePath,
							String.valueOf(4), 
							destPath);
					try
					{
						
						AppLogger.appendLog(getApplicationContext(),
								"File is adding to queue:" + mHandler.getFilePath());
						// A shut-down ThreadPoolExecutor rejects new tasks, so a fresh pool over
						// the same workQueue is built before submitting.
						if (executor.isShutdown()) {
							AppLogger.appendLog(getApplicationContext(),
									"Reinitializing thread pool executor");
							createExecutor();
						}
						// If the pool rejects the task, the handler set in createExecutor sleeps 3
						// seconds and resubmits it.
						executor.execute(mHandler);
					}
					catch(Exception e)
					{
						AppLogger.appendLog(getApplicationContext(),
								"thread pool executor Exception" + e);
						e.printStackTrace();
					}
				} else {
					// Only network and battery failures are logged; the other failed conditions
					// end the pass silently.
					if (networkUnavailable) {
						AppLogger.appendLog(getApplicationContext(),
								"Network check failed");
					}
					if (lowBattery) {
						AppLogger.appendLog(getApplicationContext(),
								"Low battery");

					}
					break;
				}
			} else
			{
				// Reached when no next file comes back. If getCountByName still reports rows for
				// "0", the flags are refreshed, which can also post the network notifications, and
				// the log records why nothing was fetched.
				if(filePathDetails == null && AppUtils.getCountByName(getApplicationContext(), "0") > 0)
				{
					checkPermissions();
					updateNetworkState();
					updateBatteryState();
					updateStorageState();
					if (!AppUtils.hasValidUsername(getApplicationContext())
							|| isQuotaFull() || missingPermissions
							|| networkUnavailable || lowBattery
							|| storageUnmounted) {
						if (networkUnavailable) {
							AppLogger.appendLog(getApplicationContext(),
									"Network check failed nextFilePathDetails == null");
						}
						if (lowBattery) {
							AppLogger.appendLog(getApplicationContext(),
									"Low battery nextFilePathDetails == null");
		
						}
					}
				}
				// The pass always ends here once no file details are returned.
				break;
			}
		}
	}

	private void updateBatteryState() {
		Intent batteryIntent;
		try {
			// Registering a null receiver for the sticky battery broadcast returns its last intent
			// without subscribing. If that intent is null, getIntExtra throws and the empty catch
			// leaves lowBattery unchanged.
			batteryIntent = this.registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));

			int intPlugged = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_PLUGGED, 0);
			int intLevel = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_LEVEL, 0);

			int intScale = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_SCALE, 100);

			// A plugged-in device never counts as low, whatever its level; EXTRA_PLUGGED 0 means
			// running on battery.
			if (intPlugged == 0 && isBatteryBelowThreshold(intLevel, intScale)) {
				lowBattery = true;
			} else {
				lowBattery = false;
			}
		} catch (Exception e) {

		}
	}

	private int queryUploadId() {
		Cursor cursor = null;
		// Stays -1 when no category is enabled or the query fails; otherwise it takes the first
		// enabled row.
		int uploadId = -1;
		try {

			String selection = UploadColumns.enabled + " = 1";
			cursor = getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null,
					selection, null, null);
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
				uploadId = cursor.getInt(cursor
						.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_NAME));

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return uploadId;
	}

	/**
	 * Returns the active network's ConnectivityManager type, or null when there is no active
	 * network or the lookup throws.
	 */
	private Integer getNetworkType() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni != null)
				return ni.getType();
		} catch (Exception e) {
		}
		return null;
	}
	
	
	/**
	 * Keep-alive value passed to every executor that createExecutor builds.
	 */
	private long keepAliveMillis = 5000L;
	
	/**
	 * Builds a pool with at least 4 core threads over the shared workQueue, with this service as
	 * its TaskListener.
	 */
	private void createExecutor() {
		executor = new BlockingUploadExecutor(
					corePoolSize, 
					keepAliveMillis,
					TimeUnit.MILLISECONDS, 
					workQueue,
					this);
		
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler(){
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) 
			{
				AppLogger.appendLog(getApplicationContext(),
						"In RejectedExecutionHandler:");
				try {
					// ThreadPoolExecutor runs this handler on the thread that called execute, so
					// the worker pass pauses for 3 seconds. A second rejection re-enters the
					// handler, so retries repeat every 3 seconds until the queue has room.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// If the service's executor has been shut down by then, the task is logged and
				// dropped.
				if(!FilesUploadService.this.executor.isShutdown())
				{
					AppLogger.appendLog(getApplicationContext(),
							"Trying again to add file to queue:" + ((FileUploadHandler)r).getFilePath());
					executor.execute(r);
				}
				else
				{
					AppLogger.appendLog(getApplicationContext(),
							"Thread pool executor shutdown");
				}
			}
		});
	}

	/**
	 * Created with the looper of the thread that constructs the service, so other threads can post
	 * toast messages to it; a message without a "result" string shows nothing.
	 */
	public Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			String toastMessage = message.getData().getString("result");
			try {
				if (toastMessage != null)
					Toast.makeText(FilesUploadService.this.getApplicationContext(), toastMessage,
							Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * True only when the active network is TYPE_WIFI; having no active network counts as not
	 * Wi-Fi.
	 */
	private boolean isWifiConnected() {
		Integer ntwrkType = getNetworkType();
		if (ntwrkType != null)
			return ntwrkType.equals(ConnectivityManager.TYPE_WIFI);

		return false;
	}

	/**
	 * Updates the network state; without Wi-Fi the upload is only allowed
	 * when the data plan is chosen
	 */
	private void updateNetworkState() {
		try {
			if (AppUtils.isNetworkConnected(getApplicationContext())) {
				if (!isWifiConnected()) {
					if (!isDataPlan()) {
						// The Wi-Fi notice is posted only on the change from available to
						// unavailable. If no rows are counted for "0", the early return leaves
						// networkUnavailable as it was.
						if (AppUtils.getCountByName(getApplicationContext(), "0") > 0 && !networkUnavailable) {
							networkUnavailable = true;
							if (alertNotifier != null) {
								alertNotifier.showWifiNotification(
										getApplicationContext(),
										wifiDisconnectedMessage);
							}
						}
						return;
					}
				}
				networkUnavailable = false;
			} else {
				// With no connection at all, the flag is always set, but the notice appears only
				// on the first change while rows remain.
				if (AppUtils.getCountByName(getApplicationContext(), "0") > 0 && !networkUnavailable) {
					if (alertNotifier != null) {
						alertNotifier.showNetworkNotification(
								getApplicationContext(),
								internetUnavailableMessage);
					}
				}
				networkUnavailable = true;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onTaskDone(Runnable r)
	{
		// List.remove drops only the first equal entry, so a task reported twice stays listed once
		// after one callback.
		pendingTasks.remove(r);
	}

	@Override
	public void onTaskQueued(Runnable r)
	{
		pendingTasks.add(r);
	}

	/**
	 * Mirrors updateStorageState on each media broadcast and calls startService whenever storage
	 * is usable; onStartCommand only logs if a pass is already running.
	 */
	private class MediaReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String storageState = AppUtils.getStorageState();
			if (storageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)
					|| storageState
							.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				storageUnmounted = false;
				Intent newIntent = new Intent(getApplicationContext(),
						FilesUploadService.class);
				startService(newIntent);
			} else {
				storageUnmounted = true;
			}
		}
	}

	/**
	 * Applies the same Wi-Fi or data-plan rule as updateNetworkState, but also calls startService
	 * whenever uploads are allowed, which starts a new pass unless one is running.
	 */
	private class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				boolean networkOk = AppUtils.isNetworkConnected(getApplicationContext());

				if (networkOk == true) {
					if (!isWifiConnected()) {
						if (isDataPlan() == true) {
							networkUnavailable = false;
							FilesUploadService.this.startService(new Intent(
									getApplicationContext(), FilesUploadService.class));
						} else {
							networkUnavailable = true;
							// Unlike updateNetworkState, this posts the Wi-Fi notice on every such
							// broadcast while rows remain, not only on the first change.
							if (AppUtils.getCountByName(getApplicationContext(), "0") > 0) {
								if (alertNotifier != null)
									alertNotifier.showWifiNotification(
											getApplicationContext(),
											wifiDisconnectedMessage);

							}
						}
					} else {
						boolean retVal = networkUnavailable;
						networkUnavailable = false;
						FilesUploadService.this.startService(new Intent(getApplicationContext(),
								FilesUploadService.class));
					}

				} else {
					// The no-connection notice is posted only on the change from available, and
					// only while rows remain for "0".
					if (AppUtils.getCountByName(getApplicationContext(), "0") > 0
							&& networkUnavailable == false) {
						if (alertNotifier != null) {
							alertNotifier
									.showNetworkNotification(
											getApplicationContext(),
											internetUnavailableMessage);
						}
					}
					networkUnavailable = true;
				}

			} catch (Exception e) {

			}

		}

	}

	/**
	 * Restarts the service only when lowBattery goes from true to false, either by plugging in or
	 * by rising to the threshold. While unplugged and below the threshold, it reposts the
	 * low-battery text through showNetworkNotification on every battery broadcast while rows
	 * remain.
	 */
	private class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				int intPlugged = intent.getIntExtra(
						BatteryManager.EXTRA_PLUGGED, 0);
				int intLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int intScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
						100);

				if (intPlugged == 0) {
					if (isBatteryBelowThreshold(intLevel, intScale)) {
						lowBattery = true;
						if (AppUtils.getCountByName(getApplicationContext(), "0") > 0) {
							if (alertNotifier != null)
								alertNotifier.showNetworkNotification(
										getApplicationContext(),
										lowBatteryMessage);

						}
					} else {
						if (lowBattery) {
							lowBattery = false;
							FilesUploadService.this
									.startService(new Intent(
											getApplicationContext(),
											FilesUploadService.class));						
						} else {
							lowBattery = false;
						}
					}
				} else {
					if (lowBattery) {
						lowBattery = false;
						FilesUploadService.this.startService(new Intent(
								getApplicationContext(), FilesUploadService.class));						
					} else {
						lowBattery = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

	}

	@Override
	public IBinder onBind(Intent intent) {
		return new WeakBinder<FilesUploadService>(this);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		
		registerReceivers();
		
		// The queue must exist before createExecutor hands it to the pool; its 10-slot bound is
		// what sends surplus tasks to the rejection handler.
		workQueue = new ArrayBlockingQueue<Runnable>(10);
		// For example, 2 processors give 4 core threads and 8 give 8.
		corePoolSize = Math.max(4, processorCount);
		createExecutor();
		
		prefs = AppPrefs.getInstance();
		
		wifiDisconnectedMessage = getApplicationContext().getResources()
				.getString(R.string.wifi_disconnected_cellular_data);

		internetUnavailableMessage = getApplicationContext().getResources()
				.getString(R.string.internet_connection_not_available);

		lowBatteryMessage = getApplicationContext().getResources().getString(
				R.string.low_battery_charge_to_continue);
		
		completionNotifier = BackupNotifier.getInstance();
		alertNotifier = BackupNotifier.getInstance();
		// Queried directly so that uploadId is set before the loader delivers its first result.
		uploadId = queryUploadId();
		
		String selection = UploadColumns.enabled + " = 1";
		cursorLoader = new CursorLoader(getApplicationContext(),
				MyIDriveOnlineProvider.uploadCategoryTableUri, 
				null, 
				selection, 
				null, null);
		// The id 100 comes back with each result; onLoadComplete ignores it.
		cursorLoader.registerListener(100, this);
		cursorLoader.startLoading();
		
		// Rows in status 7 become 1 and rows in statuses 2, 4 and 5 become 0, so the next pass can
		// pick them up.
		markTransferredFinished();
		resetPendingFiles();
		completionNotifier.showCompletedNotification2(getApplicationContext(), uploadId);
	}

	
	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {

		try {
			
			Log.e(logTag, "onDestroy() called in UploadService");
			unregisterReceivers();		
			// Clearing running comes after the teardown; the worker loop sees it at its next check
			// and stops.
			executor.cancelAll();
			if(cursorLoader != null) {
				cursorLoader.unregisterListener(this);
				cursorLoader.cancelLoad();
				cursorLoader.stopLoading();
				cursorLoader.reset();
			}
			running = false;
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (!started) {
			started = true;
			// Runs only when a new pass starts and the executor is idle. It requeues rows left in
			// statuses 5 and 4 by an earlier pass.
			if (executor.getActiveCount() == 0 && workQueue.isEmpty()) {
				resetUploadingFiles();
				resetQueuedFiles();
			}
			uploadId = queryUploadId(); //force update
			// onStartCommand runs on the main thread, and the pass blocks on queries and on the
			// 3-second rejection retries, so it runs on its own thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					processFileQueue();
					started = false;
				}
			}).start();
		} else {
			AppLogger.appendLog(getApplicationContext(), logTag + " onStartCommand called:: " + started);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Stops the queued uploads and shows the cancelled notification
	 */
	public void stopUpload(int uploadId)
	{
		// If cancelAll leaves the pool shut down, a pass that is still running builds a new
		// executor for its next file.
		executor.cancelAll();
		completionNotifier.showCancelledNotification(getApplicationContext(), uploadId);
	}

	@Override
	public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
		// Keeps uploadId on the first enabled category from each loader result, or -1 when there
		// is none.
		uploadId = data != null && data.getCount() > 0 && data.moveToFirst() ? data.getInt(data.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_NAME)) 
				: -1;
	}

}
