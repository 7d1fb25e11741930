/*
 * Runs a background Android service that downloads queued remote files one at a time into app
 * storage for offline use. The static offlineTasks map and the status records kept through
 * OfflineUtility hold the queue. initiate picks the next FAILED or NEW entry and starts an
 * OfflineDownloadTask on a thread pool; the task reports back through onSuccess or onFailure,
 * which post a delayed viewHandler message that runs initiate again. Battery and connectivity
 * receivers set pauseDownload and pauseReason, cancel the running task, post a paused
 * notification, and restart or re-run the queue when conditions recover. The static
 * isSomeAsyncTaskRunning and runningTaskPath flags stop initiate from starting a task while one is
 * marked running.
 */
package com.dordero.android.idriveonline.offline;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.download.DownloadEntity;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.ImageFetcher;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class OfflineService extends Service {

    
    /**
     * Status strings are written to the offline info store through updateStatus. FAILED and NEW
     * are also the two statuses initiate passes to getNextDownloadPath when choosing the next
     * entry.
     */
    public static final String STARTED = "started";
    public static final String FINISHED = "finished";
    public static final String FAILED = "failed";
    public static final String NEW = "new";
    public static final String NOT_IN_QUEUE = "notinqueue";
    /**
     * Stored when the server answers INVALID DEVICE ID. initiate only asks for FAILED and NEW
     * entries, so the queue walk does not pick up an entry marked with this status.
     */
    public static final String INAVALID_DEVICE_ID = "invalid_device_id";
    /**
     * Filled lazily by OfflineBinder.getService and stays null until a client binds. Being static,
     * it outlives the instance that set it.
     */
    public static OfflineService mOfflineService = null;

    private String TAG = OfflineService.class.getName();
    private String strSyncEnabled = "";
    private int NOTIFICATION_ID = 92345679;
    private boolean isInternetAvailable = true;
    private Context context;
    private NotificationHelper mNotificationHelper_networkchange = null;
    private BroadcastReceiver networkChangeReceiver;
    private IntentFilter networkIntentFilter;
    private BroadcastReceiver batteryChangeReceiver;
    private IntentFilter batteryIntentFilter;
    private Handler handler;
    private String PAUSE_REASON_ENABLE_CELLULAR = "";
    private String PAUSE_REASON_NETWORK = "";
    private String CHARGE_TO_CONTINUE = "";
    private String PAUSE_REASON_BATTERY = "";
    private String DOWNLOAD_PAUSED = "";
    /**
     * Static gate checked by initiate: while it is true, no new task is started. It is cleared by
     * onSuccess, onFailure, pauseDownload, removeTasksWithpath and the battery pause path.
     */
    static boolean isSomeAsyncTaskRunning;
    /**
     * Text shown in the paused notification. It is null whenever the checks decide downloads may
     * run.
     */
    String pauseReason;
    /**
     * Set by batteryCheck, networkCheck and the receivers. initiate returns before touching the
     * queue while it is true.
     */
    boolean pauseDownload = false;
    
	
	/**
	 * Keyed by the file's full path, or by "Sync" plus the path for files of the sync account.
	 * Each value carries that file's progress. The map is static, so every service instance and
	 * getProgressToFileListAdapter read the same map.
	 */
	public static ConcurrentHashMap<String, DownloadEntity> offlineTasks = new ConcurrentHashMap<String, DownloadEntity>();
	public OfflineDownloadTask mOfflineDownloadTask = null;
	/**
	 * Key of the task currently downloading, or "" when idle. removeTasksWithpath compares against
	 * it, ignoring case, to decide whether to cancel the live task.
	 */
	static String runningTaskPath = "";
	OfflineUtility mOfflineUtility = new OfflineUtility();
	/**
	 * Milliseconds (3000, so 3 s) that viewHandler waits before each rerun of initiate.
	 */
	int DELAY_INTERVAL = 3000;

	static boolean isRegistered = false;
	NotificationManager mNotificationManager = null;
	   ImageFetcher pagerImageFetcher = null;
	    private final IBinder mBinder = new OfflineBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	

	/**
	 * getService keeps the first instance it hands out in the static field. If an earlier instance
	 * already set it, that earlier instance is returned rather than the one being bound.
	 */
	public class OfflineBinder extends Binder {
		public OfflineService getService() {
			if (mOfflineService == null) {
				mOfflineService = OfflineService.this;
				return mOfflineService;
			} else {
				return mOfflineService;
			}
		}
	}
	/**
	 * Device id sent with the download request. It is taken from the queue entry only while empty,
	 * and addTasksWithpath overwrites it on every call.
	 */
	private String deviceId_server="";
	
	  
	
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this Handler lets the download thread post Toasts
        // back to the main looper.
        handler = new Handler();
        // Registering a receiver for the sticky ACTION_BATTERY_CHANGED broadcast delivers the
        // current battery state at once, so BatteryChangeReceiver runs soon after the service is
        // created.
        registerMyReceivers();
        // Pause texts are resolved once here. The battery reason is later built as
        // PAUSE_REASON_BATTERY + threshold + CHARGE_TO_CONTINUE.
        PAUSE_REASON_ENABLE_CELLULAR = getResources().getString(R.string.wifi_disconnected_cellular_data);
        PAUSE_REASON_NETWORK = getResources().getString(R.string.internet_connection_not_available);
        CHARGE_TO_CONTINUE = getString(R.string.charge_to_continue_downloads);
        PAUSE_REASON_BATTERY = getResources().getString(R.string.battery_below_percentage);
        DOWNLOAD_PAUSED = getResources().getString(R.string.offline_download_paused);
       
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
       
        // Every start command re-runs the pause checks and, if nothing pauses, tries to start the
        // next queued download.
        initiate();

		return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
    public void onDestroy() {
        try {
            // Pairs with registerMyReceivers in onCreate; both receivers are dropped before the
            // service goes away.
            unregisterMyReceivers();

            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized so the receivers, viewHandler and onStartCommand cannot interleave queue
     * selection. Battery is checked first and returns early, because networkCheck overwrites
     * pauseDownload. For example, if unplugged at 15% with a 20% threshold, the method stops
     * before networkCheck could clear the pause.
     */
    private synchronized void initiate() {

        batteryCheck();

        if (pauseDownload)
            return;

        networkCheck();

        if (pauseDownload)
            return;

		try {
			if (!isSomeAsyncTaskRunning && isInternetAvailable) {
				// Index 0 of the returned array is used as the queue key and index 1 as the device
				// id. Failed entries are asked for first so interrupted downloads are retried
				// before new ones.
				String[] path = mOfflineUtility.getNextDownloadPath(getApplicationContext(), FAILED);
				if (path[0] == null || path.length <= 0) {
					path = mOfflineUtility.getNextDownloadPath(getApplicationContext(), NEW);
				}
				// When no entry is found, stopSelf ends the service; a later startService or bind
				// brings it back.
				if (path != null && path.length > 0) {

				    // The entry's device id is used only when none is known yet, so a value set by
				    // addTasksWithpath takes priority.
				    if( deviceId_server == null || deviceId_server.isEmpty())
                    {
                        deviceId_server = path[1];

                    }
					if (path[0] != null) {
						// Creates a progress holder when the key is missing, for example after the
						// static map was cleared by process restart, so setProgress has an entry
						// to update.
						DownloadEntity mEntity = offlineTasks.get(path[0]);
						if (mEntity == null) {
							mEntity = new DownloadEntity(0, "");
							offlineTasks.put(path[0], mEntity);
						}

						// Both flags are set before the task starts, so any initiate call that
						// runs meanwhile returns without starting a second task.
						runningTaskPath = path[0];
						isSomeAsyncTaskRunning = true;
						// The version argument is empty. The task looks up the version itself
						// through OfflineUtility.getFileVersion when it builds the request.
						mOfflineDownloadTask = new OfflineDownloadTask(getApplicationContext(), path[0], "",deviceId_server);
						// From API 14 onward a task is run explicitly on the thread pool executor;
						// older platforms use the plain execute path.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							mOfflineDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
						} else {
							mOfflineDownloadTask.execute(new Void[0]);
						}
					}
				} else {
					stopSelf();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


    }

    /**
     * Reads the sticky battery intent by registering a null receiver, which returns the last
     * broadcast without subscribing. EXTRA_PLUGGED of 0 means running on battery. Downloads pause
     * only when unplugged, below the threshold, and with files still pending. Every other case
     * clears the pause and its notification.
     */
    void batteryCheck() {
        if (mNotificationHelper_networkchange == null)
            mNotificationHelper_networkchange = new NotificationHelper(getApplicationContext());

        // Count of files still waiting. With zero pending there is nothing to protect, so the
        // pause is cleared even at low battery.
        int mCount = OfflineUtility.getTotalFilesForDownload(getApplicationContext());

        int status = 0;
        try {

            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (status == 0) {

                if (shouldPauseUploadForBattery(level, scale)) {
                    SharedPreferences sharedPrefs = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), 0);
                    int batteryPercentage = sharedPrefs.getInt("battercheckpref", 20);
                    pauseReason = PAUSE_REASON_BATTERY + batteryPercentage + CHARGE_TO_CONTINUE;
                    pauseDownload = true;
                    if (mCount > 0) {
                        mNotificationHelper_networkchange.createSpecialNotification(pauseReason);
                        pauseDownload = true;
                        // Marks no task as running without cancelling one; BatteryChangeReceiver
                        // is the path that actually cancels through pauseDownload().
                        isSomeAsyncTaskRunning = false;
                    } else {
                        pauseReason = null;
                        pauseDownload = false;
                        cancelSpcialNotification();
                    }

                } else {
                    pauseReason = null;
                    pauseDownload = false;
                    cancelSpcialNotification();
                }
            } else {
                pauseReason = null;
                pauseDownload = false;
                cancelSpcialNotification();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides the pause state from connectivity alone. Wi-Fi always allows downloads, mobile data
     * allows them only when shouldDownloadInDataPlan is true, and no connection pauses. Unlike
     * batteryCheck, it posts no notification and cancels no task; it only sets the fields initiate
     * reads.
     */
    void networkCheck() {
        if (mNotificationHelper_networkchange == null)
            mNotificationHelper_networkchange = new NotificationHelper(getApplicationContext());

        if (Utility.isOnline(getApplicationContext())) {
            isInternetAvailable = true;

            if (!isCurrentlyUsingWifi()) {
                if (shouldDownloadInDataPlan()) {
                    pauseReason = null;
                    pauseDownload = false;
                } else {
                    pauseReason = PAUSE_REASON_ENABLE_CELLULAR;
                    pauseDownload = true;
                }
            } else {
                pauseReason = null;
                pauseDownload = false;

            }
        } else {
            pauseReason = PAUSE_REASON_NETWORK;
            pauseDownload = true;
        }
    }

    /**
     * Converts the raw level to a whole percent and compares it with the user's threshold (default
     * 20). For example, level 45 on scale 50 gives 4500 / 50 = 90, which is not below 20, so no
     * pause. A scale of 0 would throw ArithmeticException, which the callers' catch blocks absorb.
     */
    boolean shouldPauseUploadForBattery(int level, int scale) {
        int percentage = (level * 100) / scale;
        SharedPreferences sharedPrefs = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), 0);
        int batteryPercentage = sharedPrefs.getInt("battercheckpref", 20);
        return percentage < batteryPercentage;
    }

    /**
     * No active network gives a null type, which counts as not on Wi-Fi.
     */
    boolean isCurrentlyUsingWifi() {
        Integer networkType = getNetworkType();
        return (networkType != null) ? networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

    /**
     * Returns a ConnectivityManager TYPE_* constant, or null when there is no active network.
     */
    public Integer getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null)
            return networkInfo.getType();
        return null;
    }

    /**
     * Any stored UploadMethod value containing "data" allows mobile-data downloads. A missing
     * preference reads as "" and so disallows them.
     */
    boolean shouldDownloadInDataPlan() {
        SharedPreferences sharedPrefs = getSharedPreferences(Utility.getPreferenceNameWithUsername(this), 0);
        String mUploadMethod = sharedPrefs.getString("UploadMethod", "");
        if (mUploadMethod.contains("data"))
            return true;
        else
            return false;
    }

    /**
     * Both NotificationHelper methods post under NOTIFICATION_ID, so this one cancel clears either
     * kind of paused notice.
     */
    public void cancelSpcialNotification() {
        mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Both receivers are registered dynamically, so they only run while this service instance is
     * alive.
     */
    void registerMyReceivers() {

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
    }

    void unregisterMyReceivers() {
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(batteryChangeReceiver);
    }

    /**
     * Tracks battery changes. On battery below the threshold with files pending, it posts a notice
     * and cancels the current task. Once the charger is plugged in after a pause, it clears the
     * notice and either starts the service or schedules initiate. On battery above the threshold
     * it changes nothing.
     */
    private class BatteryChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int mCount = OfflineUtility.getTotalFilesForDownload(getApplicationContext());
                // A new helper is made on every broadcast. It only holds a context, so replacing
                // it loses no state.
                mNotificationHelper_networkchange = new NotificationHelper(getApplicationContext());

                int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (status == 0) {
                    if (shouldPauseUploadForBattery(level, scale)) {
                        SharedPreferences sharedPrefs = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), 0);
                        int batteryPercentage = sharedPrefs.getInt("battercheckpref", 20);
                        pauseReason = PAUSE_REASON_BATTERY + batteryPercentage + CHARGE_TO_CONTINUE;
                        pauseDownload = true;
                        if (mCount > 0) {
                            mNotificationHelper_networkchange.createSpecialNotification(pauseReason);
                            // Cancels the live task and marks its entry FAILED, so it is picked
                            // first once charging resumes.
                            pauseDownload();

                        } else {
                            pauseReason = null;
                            pauseDownload = false;
                            cancelSpcialNotification();
                        }
                    }
                } else {
                    // Restarts only when a pause was actually in force; ordinary plugged-in
                    // updates fall through to the reset below.
                    if (pauseDownload) {
                        cancelSpcialNotification();
                        // If no matching service is reported running, startService triggers
                        // onStartCommand and thus initiate; otherwise a delayed message runs
                        // initiate in the existing instance.
                        if (!Utility.isMyServiceRunning(getApplicationContext(), "com.dordero.android.idriveonline.offline"))
                            startService(new Intent(getApplicationContext(), OfflineService.class));
                        else {
                            viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);
                        }
                    }

                    // Reset after the check above, because the earlier value of pauseDownload
                    // decided whether a restart was needed.
                    pauseReason = null;
                    pauseDownload = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Reacts to connectivity broadcasts. It resumes the queue when the connection allows
     * downloads, and otherwise cancels the running task and posts a paused notice, but only while
     * files remain queued.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            int mCount = OfflineUtility.getTotalFilesForDownload(getApplicationContext());

            mNotificationHelper_networkchange = new NotificationHelper(getApplicationContext());
            if (Utility.isOnline(getApplicationContext())) {
                isInternetAvailable = true;
                // Online on Wi-Fi schedules a queue run.
                if (!isCurrentlyUsingWifi()) {
                    if (shouldDownloadInDataPlan()) {
                        pauseReason = null;
                        pauseDownload = false;
                        // Mobile data is allowed, so the queue restarts the same way as after
                        // charging: start the service, or schedule initiate if it is already
                        // running.
                        if (!Utility.isMyServiceRunning(getApplicationContext(), "com.dordero.android.idriveonline.offline"))
                            startService(new Intent(getApplicationContext(), OfflineService.class));
                        else {
                            viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);
                        }
                    } else {
                        pauseReason = PAUSE_REASON_ENABLE_CELLULAR;
                        // With no pending files, the cellular reason is stored but nothing is
                        // paused or shown.
                        if (mCount > 0) {
                            pauseDownload = true;
                            pauseDownload();
                            mNotificationHelper_networkchange.createWifiCellularNotification(pauseReason);
                        }
                    }
                } else {
                    // pauseDownload is not cleared here; the scheduled initiate runs networkCheck,
                    // which clears it on Wi-Fi if the battery check passes first.
                    viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);
                }
            } else {
                // Offline: pause and cancel the running task, which is then marked FAILED for
                // retry when the connection returns.
                pauseReason = PAUSE_REASON_NETWORK;
                if (mCount > 0) {
                    pauseDownload = true;
                    pauseDownload();
                    mNotificationHelper_networkchange.createWifiCellularNotification(pauseReason);
                }
            }

        }
    }

    /**
     * Builds the two kinds of paused notification. Both use the same channel and NOTIFICATION_ID,
     * so a newer notice replaces an older one. They differ in the activity a tap opens and in
     * createWifiCellularNotification explicitly marking itself not ongoing.
     */
    public class NotificationHelper {

        private NotificationManager mNotificationManager;
        private Context mContext;

        public NotificationHelper(Context context) {
            this.mContext = context;
        }

        public void createWifiCellularNotification(String mPausedReason) {
            mNotificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence tickerText = mPausedReason;
            long when = System.currentTimeMillis();
            CharSequence contentTitle = getResources().getString(R.string.app_name);
            CharSequence contentTitleOne = DOWNLOAD_PAUSED;
            CharSequence contentText = mPausedReason;

            // The channel id passed here must match the one given to
            // createNotificationsForOreoAndAbove below, which sets up the channel on Android 8 and
            // later before notify is called.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "435267");
            mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
            mBuilder.setContentTitle(contentTitleOne);

            mBuilder.setContentText(contentText);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            mBuilder.setTicker(tickerText);
            mBuilder.setWhen(when);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing(false);
           Intent intent = new Intent(getApplicationContext(),FileListActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT means each new notice reuses and updates the
            // same pending intent.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);

            Utility.createNotificationsForOreoAndAbove( mNotificationManager,"435267","Offline");

            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        public void createSpecialNotification(String mPausedReason) {
            mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence tickerText = mPausedReason;
            long when = System.currentTimeMillis();
            CharSequence contentTitle = getResources().getString(R.string.app_name);
            CharSequence contentTitleOne = DOWNLOAD_PAUSED;
            CharSequence contentText = mPausedReason;
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "435267");
            mBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
            mBuilder.setContentTitle(contentTitleOne);
            mBuilder.setContentText(contentText);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            mBuilder.setTicker(tickerText);
            mBuilder.setWhen(when);
            mBuilder.setOnlyAlertOnce(true);
            // Unlike the connectivity notice, tapping this battery notice opens OfflineActivity.
            Intent intent = new Intent(getApplicationContext(),OfflineActivity.class);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pi);
            Utility.createNotificationsForOreoAndAbove( mNotificationManager,"435267","Offline");

            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

/**
 * Queues a file and schedules initiate. The key joins parent and name with exactly one slash:
 * parent "/Photos" and name "a.jpg" give "/Photos/a.jpg", or "Sync/Photos/a.jpg" for a sync file.
 * A duplicate keeps its existing entry and progress, but still schedules a run.
 */
public void addTasksWithpath(String parentPath, String path,boolean isSync,String deviceId){
	    // Overwrites the device id on every call, so the latest caller's id is what later requests
	    // send.
	    deviceId_server = deviceId;
		String fullpath = "";
		if (parentPath.endsWith("/")) {
			fullpath = parentPath + path;
		} else {
			fullpath = parentPath + "/" + path;
		}
		if(isSync){
		if (!offlineTasks.containsKey("Sync"+fullpath)) {
            DownloadEntity mEntity = new DownloadEntity(0, NEW);
            offlineTasks.put("Sync"+fullpath, mEntity);
			viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);
		} else {
			viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);
		}
		}
		else {
		
		
		if (!offlineTasks.containsKey(fullpath)) {
			DownloadEntity mEntity = new DownloadEntity(0, NEW);
			offlineTasks.put(fullpath, mEntity);
			viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);
		} else {
			viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);
		}
		}
	}

	/**
	 * Interrupts the running task and records its entry as FAILED so the next queue walk retries
	 * it first. Any exception from cancel or the status write is swallowed, and the running flag
	 * is still cleared.
	 */
	public void pauseDownload() {
        try {
            if (mOfflineDownloadTask != null) {
                mOfflineDownloadTask.cancel(true);
                updateStatus(getApplicationContext(),mOfflineDownloadTask.fullPath,FAILED,deviceId_server );
            }
        } catch (Exception e) {
        }
        isSomeAsyncTaskRunning = false;
    }

	/**
	 * isSync "1" selects the "Sync"-prefixed key. If that entry is the one downloading, its task
	 * is cancelled before removal, and initiate is scheduled to move to the next entry. Unknown
	 * paths are ignored.
	 */
	public void removeTasksWithpath(String fullpath, String isSync) throws IOException {

		if (isSync.equals("1")) {
			if (offlineTasks.containsKey("Sync" + fullpath)) {
				if (runningTaskPath.equalsIgnoreCase("Sync" + fullpath)) {
					mOfflineDownloadTask.cancel(true);
					isSomeAsyncTaskRunning = false;
				}
				offlineTasks.remove("Sync" + fullpath);
				viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);
			}
		} else {
			if (offlineTasks.containsKey(fullpath)) {
				if (runningTaskPath.equalsIgnoreCase(fullpath)) {
					mOfflineDownloadTask.cancel(true);
                    isSomeAsyncTaskRunning = false;
				}
				offlineTasks.remove(fullpath);
				viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);

			}
		}

	}


        /**
         * Created at field initialisation on the thread constructing the service, so initiate runs
         * on the main looper. Several pending messages may each call initiate; the running flag
         * stops all but the first from starting a task.
         */
        private Handler viewHandler = new Handler() {

            public void handleMessage(android.os.Message msg) {

                super.handleMessage(msg);
                initiate();

            };

        };

	/**
	 * Clears the running state before scheduling the next run, so the delayed initiate can pick a
	 * new entry. The broadcast reports 100 for the full key, including any "Sync" prefix.
	 */
	public void onSuccess(Context context, String result, String fullPath,String deviceId) {
		isSomeAsyncTaskRunning = false;
		runningTaskPath = "";
		updateStatus(context, fullPath, FINISHED, deviceId);
		sendBroadCast(fullPath, 100);
		viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);
	}

	/**
	 * An INVALID DEVICE ID reply marks the entry with its own status, so the FAILED lookup does
	 * not retry it; that status is written only while a task object exists. Any other error marks
	 * the entry FAILED for retry. Either way, initiate is scheduled again.
	 */
	public void onFailure(Context context, String result, String fullPath,String deviceId) {
		isSomeAsyncTaskRunning = false;
		runningTaskPath = "";
		if (result.equalsIgnoreCase("INVALID DEVICE ID")){
            pauseDownload = true;
            try {
                if (mOfflineDownloadTask != null) {
                    AppLogger.log(context,TAG+" :: "+ "Invalid device id" );
                    mOfflineDownloadTask.cancel(true);
                    updateStatus(context, fullPath, INAVALID_DEVICE_ID, deviceId);
                }
            } catch (Exception e) {
            }
            isSomeAsyncTaskRunning = false;
        }else {
            pauseDownload = false;
            updateStatus(context, fullPath, FAILED, deviceId);
        }
		viewHandler.sendEmptyMessageDelayed(0, DELAY_INTERVAL);
	}

	/**
	 * Single point where queue status changes are written through OfflineUtility.
	 */
	public void updateStatus(Context context, String path, String staus,String deviceId) {
        mOfflineUtility.updateStatusToOfflineInfo(context, path, staus, deviceId);
	}



	
	/**
	 * Downloads one queued file. doInBackground marks it STARTED and runs the HTTP download on a
	 * pool thread. onPostExecute then routes the result string to onSuccess or onFailure on the
	 * main thread, and progress is pushed out through onProgressUpdate.
	 */
	public class OfflineDownloadTask extends AsyncTask<Void, Long, Void> {

		String strResult = "";
		Context myCon;
		String strDeleteFile = "";
        private String parentPath ;
        private String fileName ;
        private String version;
		private String fullPath;
		private String deviceId_dedup;
		private Integer progress;
		private final String TEMP_FILENAME = "favtempfile.file";
		private boolean completed;
		private String status;
		private Long contentLength;
		int diff = 2;
		private String strRestoreStatus;

		/**
		 * Splits the key into folder and file name. For "/Docs/a.txt", fileName is "a.txt" and
		 * parentPath is "/Docs". For "Sync/a.txt", the folder "Sync" becomes "Sync/", so stripping
		 * the prefix later leaves "/". The parentPath field briefly holds the last segment before
		 * being reassigned.
		 */
		public OfflineDownloadTask(Context context, String fullPath, String version,String deviceId) {
			myCon = context;
			parentPath = fullPath.substring(fullPath.lastIndexOf("/") + 1);
			String itemName = fullPath.substring(0, fullPath.lastIndexOf(parentPath) - 1);
			if (itemName.equals("Sync"))
				itemName += "/";

			this.fileName = parentPath;
			this.parentPath = itemName;
            this.version = version;
			this.fullPath = fullPath;
			this.deviceId_dedup = deviceId;
			this.progress = 0;
			setMyStatus("notStarted");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setCompleted(false);
			setMyStatus(STARTED);

		}

		protected Void doInBackground(Void... params) {

			// The STARTED status is recorded before any network work, so an interrupted run is
			// visible in the store.
			mOfflineUtility.updateStatusToOfflineInfo(myCon, fullPath, STARTED, deviceId_dedup);
			strResult = getFileFromServer(fullPath, parentPath, fileName, version);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Only the literal "SUCCESS" (any case) counts as success; every error or message
			// string goes to onFailure.
			if (strResult.equalsIgnoreCase("SUCCESS")) {
				onSuccess(myCon, strResult, fullPath, deviceId_server);

			} else {
				onFailure(myCon, strResult, fullPath, deviceId_server);

			}

			setCompleted(true);
			setMyStatus("completed");
		}

		/**
		 * Turns the byte count into a percent. With contentLength 2,000,000 and 500,000 read, it
		 * gives 25. Only a rise over the last published percent, or reaching 100, is reported.
		 * Reaching 100 marks FINISHED here as well as later in onSuccess.
		 */
		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// With no usable total, such as for a gzip body, no percent is published.
			if (contentLength <= 0)
				return;
			final Integer percentageCompletion = (int) ((values[0] * 100) / contentLength);
			if (((percentageCompletion - (progress)) > 0) || (percentageCompletion >= 100)) {
				setProgress(fullPath, percentageCompletion);
				if (percentageCompletion == 100) {

					setMyStatus("completed");
					updateStatus(myCon, fullPath, FINISHED, deviceId_server);
				}

				// Listeners get the path without the 4-character "Sync" prefix, while setProgress
				// above still uses the full key.
				if(fullPath.startsWith("Sync"))
					sendBroadCast(fullPath.substring(4), percentageCompletion);
				else
					sendBroadCast(fullPath, percentageCompletion);

			}
		}

		@Override
		protected void onCancelled() {
			setMyStatus("cancelled");
			setCompleted(true);
			super.onCancelled();
		}

		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			// Removes whatever strDeleteFile points at when cancelled: the already present final
			// file, or the partial temp file once writing has begun.
			deleteTemporaryFile();
		}

		private void deleteTemporaryFile() {
			if (strDeleteFile != null) {
				File f = new File(strDeleteFile);

				if (f.exists()) {
					f.delete();

				}
			}
		}

		/**
		 * Updates the shared map entry, if it has not been removed, and the local value that
		 * onProgressUpdate compares against.
		 */
		public void setProgress(String fullPath, Integer progress) {

			DownloadEntity mEntity = offlineTasks.get(fullPath);
			if (mEntity != null)
				mEntity.setProgress(progress);

			this.progress = progress;
		}

		/**
		 * Performs the whole download. It picks credentials and a local folder for the main or
		 * sync account, posts the request, and handles a server error reply by parsing its XML
		 * message. Otherwise it streams the body into a temp file and renames it to the file's
		 * name. Every outcome becomes a result string; exceptions are mapped to localized
		 * messages.
		 */
		public String getFileFromServer(String p, String parentPath, String filePathName,String _version) {
			FileOutputStream oFile = null;
			InputStream is = null;
			File f;
			try {
				File sdCard = null;

				sdCard = Environment.getExternalStorageDirectory();

				// The stored private key is decrypted before use and sent as the pvtkey request
				// field; an empty preference sends no key.
				SharedPreferences prefs = myCon.getSharedPreferences("IDrivePrefFile", 0);
				String strpassword = prefs.getString("encpassword", "");
				if (strpassword != null && !strpassword.equals("")) {
					strpassword = Utility.getDecryptedPvtKey(getApplicationContext(), strpassword);
				}

				String username = "";
				String password = "";
				String servername = "";
				HashMap<String, String> mapResult;
                String strSyncEnabled = "0";
				/********** FILE INFORMATION STARTS *********************/
				final String strDownloadURL;
				String server_file_path = p;
				String tempFileName = "";
                String strDirPath = "";
				// Sync keys drop their 4-character prefix for the server path and use the sync
				// account's credentials and server address.
				if (p.startsWith("Sync",0)) {
					server_file_path = p.substring(4);
                    parentPath = parentPath.substring(4);

					username = prefs.getString("idrivesync_username", "");
					password = prefs.getString("idrivesync_password", "");
					servername = prefs.getString("idrive_sync_server_address", "");
                    strSyncEnabled = "1";
                    // The folder path ends with the file name itself, so each file gets its own
                    // folder. A root-level sync file "a.txt" goes under
                    // ".../Offline/Sync/files/temp/a.txt/", and a main-account "/Docs/a.txt" goes
                    // under ".../Offline/files/temp/Docs/a.txt/".
                    if(parentPath.equalsIgnoreCase("/"))
                         strDirPath = (sdCard.getAbsolutePath() + "/Android/data/"+myCon.getPackageName()+"/Offline/Sync/files/temp/"+filePathName);
                    else
                         strDirPath = (sdCard.getAbsolutePath() + "/Android/data/"+myCon.getPackageName()+"/Offline/Sync/files/temp"+server_file_path);

				} else {
					username = prefs.getString("username", "");
					password = prefs.getString("password", "");
					servername = prefs.getString("servername", "");
                    if(parentPath.equalsIgnoreCase("/"))
                         strDirPath = (sdCard.getAbsolutePath() + "/Android/data/"+myCon.getPackageName()+"/Offline/files/temp/"
                            +filePathName);
                    else
                        strDirPath = (sdCard.getAbsolutePath() + "/Android/data/"+myCon.getPackageName()+"/Offline/files/temp"
							+p);
				}
                strDownloadURL = "https://" + servername + "/sc/evs/downloadFile";



				f = new File(Utility.modifiedStringForLinuxSystem(strDirPath));
				if (!f.exists())
					f.mkdirs();
                // A .nomedia file keeps the Android media scanner from indexing the downloaded
                // files in this folder.
                File ndf = new File(f,".nomedia");
                 if(!ndf.exists()){
                     try {
                         ndf.createNewFile();
                     } catch (IOException e) {
                         e.printStackTrace();
                     }
                }

				final File dirFile = new File(f + "/" + Utility.modifiedStringForLinuxSystem(filePathName));
				String strLastModifiedDate = "";
				String strHasThumb = "";
				// If the final file already exists, it becomes the file a cancellation would
				// delete.
				if (dirFile.exists() && dirFile.canRead()) {

					strDeleteFile = dirFile.getAbsolutePath();
				}
                 mapResult = Utility.getFileDetails(filePathName, parentPath, myCon, strSyncEnabled);

				if (mapResult != null) {
					strLastModifiedDate = mapResult.get("lastmodifieddate");
					strHasThumb = mapResult.get("hasthumbnail");
				}


				// The request asks for the whole file, so a leftover temp file from an earlier
				// attempt is removed first and the byte count starts at 0.
				Long snContentDownloadOffset = new Long(0);
				File prevDownloadFile = new File(f + "/" + TEMP_FILENAME);
				prevDownloadFile.delete();
				if (prevDownloadFile != null && prevDownloadFile.exists()) {
					snContentDownloadOffset = Long.parseLong(Utility.getFileSize(f + "/" + TEMP_FILENAME));
				}

				/********** SEND HTTP REQUEST FOR DOWNLOAD *********************/
				is = OpenHttpConnectionForFileDownload(strDownloadURL, username, password, server_file_path,
				        OfflineUtility.getFileVersion(myCon,filePathName, parentPath, strSyncEnabled)
                        , strpassword, snContentDownloadOffset, strSyncEnabled);
				/********** HTTP REQUEST FOR DOWNLOAD ENDS *********************/

                BufferedInputStream inputStream = new BufferedInputStream(is);
				// The server signals failure through a RESTORE_STATUS header of "ERROR". The body
				// is then read fully as an XML error document instead of file data.
				if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();

					int nRead;
					byte[] data = new byte[8192];

					while ((nRead = is.read(data)) >= 0) {
						buffer.write(data, 0, nRead);
					}

					byte[] dataResponse = buffer.toByteArray();
					String strResponseData = new String(dataResponse, "UTF-8");
					if (strResponseData.trim().equals(""))

					{

						strResult = getResources().getString(R.string.ERROR_NO_RESPONSE);
						return strResult;
					}

					XMLParser mXMLParser = new XMLParser(8, myCon);
					mXMLParser.parseDocument(strResponseData);
					strResult = mXMLParser.getErrorMessage();
					// Credential and account errors wipe local data through deleteAlldata. The
					// Toast is posted to the main-thread handler because this runs on a background
					// thread.
					if (strResult.equalsIgnoreCase("invalid username or password") || strResult.equalsIgnoreCase("INVALID PASSWORD")) {
						Utility.deleteAlldata(getApplicationContext());
						handler.post(new Runnable() {
							@Override
							public void run() {

								Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
							}
						});

					} else if (strResult.contains("INVALID SERVER ADDRESS")) {
						// Starts a background lookup of the account's current server address. The
						// error string is still returned, so the entry is marked FAILED and
						// retried later.
						getServerThreadCall(p);
					} else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {

						Utility.deleteAlldata(getApplicationContext());
						handler.post(new Runnable() {
							@Override
							public void run() {

								Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
							}
						});

					} else if (strResult.contains("ACCOUNT NOT YET CONFIGURED")) {

						Utility.deleteAlldata(getApplicationContext());
						handler.post(new Runnable() {
							@Override
							public void run() {

								Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
							}
						});

					} else if (strResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
						Utility.deleteAlldata(getApplicationContext());
						handler.post(new Runnable() {
							@Override
							public void run() {

								Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
							}
						});

					} else if (strResult.contains("ACCOUNT IS BLOCKED")) {
						Utility.deleteAlldata(getApplicationContext());
						handler.post(new Runnable() {
							@Override
							public void run() {

								Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
							}
						});

					} else if (strResult.contains("Your account is temporarily unavailable")) {

						handler.post(new Runnable() {
							@Override
							public void run() {

								Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
							}
						});

					} else if (strResult.equalsIgnoreCase("INVALID DEVICE ID")) {
						// Returned verbatim so onFailure can recognise it and mark the entry
						// INAVALID_DEVICE_ID.
						return "INVALID DEVICE ID";
					}

					return strResult;
				}
				// Checked once before any output file is opened, so an early cancel leaves nothing
				// on disk.
				if (isCancelled()) {
					try {
						is.close();
						oFile.close();
					} catch (Exception e) {
					}
					return "ERROR";
				}

                // Append to the temp file; fall back to a fresh file if it cannot be opened.
                try {

                    strDeleteFile = f + "/" + TEMP_FILENAME;
                    oFile = new FileOutputStream(strDeleteFile, true);
                    tempFileName = filePathName;
                } catch (Exception e) {

                        // The fallback file keeps the extension of filePathName, and strDeleteFile
                        // is pointed at it so a cancel still removes it.
                        tempFileName = "sdsdsdf." + filePathName.substring(filePathName.lastIndexOf(".") + 1);
                        strDeleteFile =f + "/" + tempFileName;
                    oFile = new FileOutputStream(strDeleteFile);
                }

				byte[] b = new byte[8192];
				int n = 0;

				// The counter starts at the offset so progress reports total bytes of the file,
				// not just bytes of this response.
				Long nContentRead = new Long(snContentDownloadOffset);

				while (true) {
					n = inputStream.read(b);

					// read returns -1 at end of stream; a 0 return also ends the loop.
					if (n <= 0)
						break;

					nContentRead += n;

					oFile.write(b, 0, n);
					// Each chunk's running total goes to onProgressUpdate on the main thread.
					publishProgress(nContentRead);

					if (isCancelled()) {
						is.close();
						inputStream.close();
						oFile.close();
						return "ERROR";
					}
				}
				is.close();
				inputStream.close();
				oFile.close();

				File tempFile = new File(strDeleteFile);

				// The temp file is renamed to the file's name in the same folder, so the finished
				// file sits at "<folder>/<name>".
				strDeleteFile = f + "/" + Utility.modifiedStringForLinuxSystem(tempFileName);
				
				tempFile.renameTo(new File(strDeleteFile));
				strResult = "SUCCESS";
				return strResult;
			} catch (ClientProtocolException e) {
				strResult = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			} catch (MalformedURLException e) {
				strResult = getResources().getString(R.string.ERROR_URLMALFUNCTION);
			} catch (ProtocolException e) {
				strResult = getResources().getString(R.string.ERROR_PROTOCOL);
			} catch (FileNotFoundException e) {
				strResult = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
			} catch (IOException e) {
				String strErrorMessage = e.getMessage();
				{
					// String.valueOf turns a null message into "null", so the contains check
					// cannot throw.
					if (String.valueOf(strErrorMessage).contains("Connection refused"))
						strResult = "ACCOUNT IS UNDER MAINTENANCE";
					else
						strResult = getResources().getString(R.string.server_error_connection_msg);
				}
			} catch (Exception e) {
				strResult = getResources().getString(R.string.ERROR_EXCEPTION);
			} finally {
				// Closing here covers every return path; closing a stream that was never opened
				// throws, and that exception is ignored.
				try {
					is.close();
					oFile.close();
				} catch (Exception e) {
				}
			}
			return strResult;
		}

		/**
		 * Sends a form-encoded POST to the download endpoint and returns the response body stream,
		 * decompressed when the server replies with gzip. It also sets strRestoreStatus and
		 * contentLength, which getFileFromServer and onProgressUpdate read afterwards.
		 */
		private InputStream OpenHttpConnectionForFileDownload(String strURL, String username, String password,
				String path, String _version, String strEncryptionType, Long offset, String strSyncEnabled)
				throws IOException, ClientProtocolException {

			try {


                String strPost = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
                        + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(path, "UTF-8") + "&version="
                        + URLEncoder.encode(_version, "UTF-8");
                // The pvtkey field is sent only when a key is present.
                if (strEncryptionType != null)
                    if (!strEncryptionType.equals(""))
                        strPost += "&pvtkey=" + URLEncoder.encode(strEncryptionType, "UTF-8");

                // For accounts where isDedubServer reports "yes", except sync downloads, the body
                // is rebuilt with the path from getFilePathforDedupUsers and the device_id field.
                if (Utility.isDedubServer(myCon).equalsIgnoreCase("yes") && !strSyncEnabled.equalsIgnoreCase("1")) {

                    path = Utility.getFilePathforDedupUsers(path );
                    strPost = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
                            + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(path, "UTF-8") + "&version="
                            + URLEncoder.encode(_version, "UTF-8") + "&device_id="
                            + URLEncoder.encode(deviceId_server, "UTF-8");
                    if (strEncryptionType != null)
                        if (!strEncryptionType.equals(""))
                            strPost += "&pvtkey=" + URLEncoder.encode(strEncryptionType, "UTF-8");
                }
                URL url = new URL(strURL);


				// download file
				String postData = strPost;


                HttpsURLConnection con =(HttpsURLConnection) url.openConnection();

                try {
                    // Certificate setup failures are rethrown as IOException with a localized
                    // message, so getFileFromServer handles them in its IOException branch.
                    con.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(myCon.getApplicationContext().getResources().getString(
                            R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(myCon.getApplicationContext().getResources().getString(
                            R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(myCon.getApplicationContext().getResources().getString(
                            R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(myCon.getApplicationContext().getResources().getString(
                            R.string.client_certificate_exception));
                }
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // Because Accept-Encoding is set by hand, HttpURLConnection does not decompress
                // transparently, so the gzip case is unwrapped below with GZIPInputStream.
                con.setRequestProperty("Accept-Encoding", "gzip");
                con.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
                con.setUseCaches(false);
                con.setDoInput(true);
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(con.getOutputStream());



				wr.writeBytes(postData);

				wr.flush();
				wr.close();

				// A missing RESTORE_STATUS header becomes "", so the "ERROR" comparison in
				// getFileFromServer never sees null.
				strRestoreStatus = con.getHeaderField("RESTORE_STATUS");
				if (strRestoreStatus == null)
					strRestoreStatus = "";

				// getContentLength returns -1 when the size is unknown, and onProgressUpdate then
				// publishes nothing. With an offset, the total includes bytes already stored:
				// offset 1000 plus 4000 remaining gives 5000.
				if (offset == 0)
					contentLength = Long.valueOf((long) con.getContentLength());
				else
					contentLength = (con.getContentLength() + offset);

				InputStream is = con.getInputStream();

				String strContentEncoding = con.getContentEncoding();

				if (strContentEncoding != null && strContentEncoding.equalsIgnoreCase("gzip")) {
					// The reported length is the compressed size, so it is treated as unknown.
					contentLength = Long.valueOf(-1);
					return new GZIPInputStream(is);
				}
				return is;
			} catch (ClientProtocolException e) {
				throw new ClientProtocolException(e.getMessage());
			} catch (IOException e) {

				// An IOException without a message is replaced with the generic server-connection
				// text, so callers always get readable text.
				String strErrorMessage = e.getMessage();

				if (strErrorMessage != null)
					throw new IOException(e.getMessage());
				else
					throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}

		/**
		 * Holds one of "notStarted", STARTED, "completed" or "cancelled" as the task moves through
		 * its lifecycle.
		 */
		public void setMyStatus(String statusValue) {
			this.status = statusValue;
		}

		public String getMyStatus() {

			return this.status;
		}

		public void setCompleted(boolean completed) {
			this.completed = completed;
		}

		public boolean isCompleted() {
			return completed;
		}
	}

    /**
     * Progress goes out as a string extra together with the file path, under a fixed action that
     * UI receivers filter on.
     */
    void sendBroadCast(String fullPathofFile,Integer progress) {
        Intent intent = new Intent("com.dordero.android.idriveonline.offlineprogress");
        intent.putExtra("path", fullPathofFile);
        intent.putExtra("progress", progress.toString());
        sendBroadcast(intent);
    }

    /**
     * Returns the stored percent for a queue key, or -1 when the map is empty or the key is not
     * queued. Sync files must be looked up with their "Sync" prefix.
     */
    public synchronized Integer getProgressToFileListAdapter(String path)
    {
        if(offlineTasks.size()>0 && offlineTasks !=null) {
            DownloadEntity mEntity = offlineTasks.get(path);
            if(mEntity!=null)
            {
                return mEntity.getProgress();
            }
            else
                return -1;
        }
        else
            return -1;
    }

    /**
     * The address lookup runs on a new thread because it does network work. The "Sync" prefix
     * selects which account's credentials are sent.
     */
    private void getServerThreadCall(String path) {
        Runnable run = new Runnable() {
            public void run() {
                SharedPreferences sharedPrefs = getSharedPreferences("IDrivePrefFile", 0);
                if (path.startsWith("Sync", 0)) {
                    HttpUtils.getServerAddress(sharedPrefs.getString("idrivesync_username", ""),
                            sharedPrefs.getString("idrivesync_password", ""), getApplicationContext(), true);
                } else
                    HttpUtils.getServerAddress(sharedPrefs.getString("username", ""),
                            sharedPrefs.getString("password", ""), getApplicationContext(), false);
            }
        };
        new Thread(run).start();
    }

}
