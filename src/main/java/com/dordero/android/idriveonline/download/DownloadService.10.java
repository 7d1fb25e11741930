package com.dordero.android.idriveonline.download;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import permissions.dispatcher.PermissionUtils;

/**
 * Downloads files in the background and reports per-path progress through local broadcasts and one
 * status-bar notification.
 */
public class DownloadService extends IntentService {
	private Context mContext;

	/**
	 * Static and shared by every instance; an empty string means no download is running, and the
	 * receivers check it that way.
	 */
	public static String runningTaskPath = "";
	private SharedPreferences settings;
	private URL url;
	private Long contentLength;
	private String fullPath;
	private Integer progress;
	// This will have list of all download process path along with entity
	// To get entity use download path
	private ConcurrentHashMap<String, DownloadEntity> downloadTaskMap = new ConcurrentHashMap<String, DownloadEntity>();
	// This will have all the download path of all sync process
	private ConcurrentHashMap<String, String> downloadSyncncMap = new ConcurrentHashMap<String, String>();
	private String strDriveNameForDownloadingPath="";
	private String strDrivePathForDownloadingPath="";
	private String strRestoreStatus="";
	private String strDeleteFile="";
	
	private String PAUSE_REASON_ENABLE_CELLULAR="";
	private String PAUSE_REASON_NETWORK="";
	private String CHARGE_TO_CONTINUE="";
	private String PAUSE_REASON_BATTERY="";
	private String UPLOAD_PAUSED="";

	private boolean pauseUpload = false;
	/**
	 * Volatile so a cancel set on another thread is seen by publishProgress on the worker thread.
	 */
	private volatile boolean isCancelled = false;
	public boolean issharefile=false;
	
	private String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE };
	private boolean permissionDenied = false ;
	
	@SuppressWarnings("ConstantConditions")
	private class BatteryChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent batteryStatus) {
			try {
				int totalFilesForDownload = Utility.getTotalFilesForDownload(context);
				NotificationHelper notificationHelperObj = new NotificationHelper(context);
				
				// With no extras, plug defaults to 0 (not charging), level to 0 and scale to 100.
				int chargePlug = batteryStatus.getIntExtra(
						BatteryManager.EXTRA_PLUGGED, 0);
				// Any non-zero plug type counts as charging
				boolean isPlugged = chargePlug != 0;
				
				int level = batteryStatus.getIntExtra(
						BatteryManager.EXTRA_LEVEL, 0);
				int scale = batteryStatus.getIntExtra(
						BatteryManager.EXTRA_SCALE, 100);
				
				// Being plugged in, or having a task already running, resumes the service without
				// looking at the battery level at all.
				if (isPlugged||!(runningTaskPath.equals(""))) {
					
					pauseUpload = false;
					startService(new Intent(context, DownloadService.class));
				} else {
					if (shouldPauseUploadForBattery(level, scale)) {
						
						// The user-specific threshold, 20 by default, is used here only for the
						// notification text.
						int batteryPercentValue = getSharedPreferences(
								Utility.getPreferenceNameWithUsername(context), 0).getInt(
								"battercheckpref", 20);
						
						// Setting pause upload flag.
						pauseUpload = true;
						pauseUpload();
						/*
						 * Notification should be displayed only when Queue has items for download.
						 */
						if (totalFilesForDownload>0) {
							notificationHelperObj.createSpecialNotification(PAUSE_REASON_BATTERY + batteryPercentValue+ CHARGE_TO_CONTINUE);
						}
					} else {
						pauseUpload = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int totalFilesForDownload = Utility.getTotalFilesForDownload(context);
			
			NotificationHelper notificationHelperObj = new NotificationHelper(context);
			// When offline, only a notification is shown and pauseUpload keeps its previous value.
			if (Utility.isOnline(context)) {
				// On cellular, downloads continue only if the data plan setting allows it; Wi-Fi
				// always resumes.
				if (!isCurrentlyUsingWifi()) {
					if (shouldUploadInDataPlan()) {
						pauseUpload = false;
						startService(new Intent(context, DownloadService.class));
					} else {
						pauseUpload = true;
						pauseUpload();
						if (totalFilesForDownload>0) {
							notificationHelperObj.createWifiCellularNotification(PAUSE_REASON_ENABLE_CELLULAR);
						}
					}
				} else {
					pauseUpload = false;
					startService(new Intent(context, DownloadService.class));
				}
			} else {
				if (totalFilesForDownload>0) {
					notificationHelperObj.createSpecialNotification(PAUSE_REASON_NETWORK);
				}
			}
		}
	}
	
	private InputStream openHttpConnectionForFileDownload_sharedByMe(
			String authcodURL, final String authusername, final String password,
			final String path, final String version, Long start, String end,
			String PrivateKey,String deviceId,String isDeduplicateEnabled, String strAccType)  throws IOException {
		InputStream in = null;
		try {
			HttpsURLConnection conn = null;
			
			// Request parameters and other properties.
			String param = "uid=" + URLEncoder.encode(authusername, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&version="
					+ URLEncoder.encode(version, "UTF-8");
			
			// The dedup path and device_id are sent only when dedup is "yes" and the account type
			// is not "1"; both strings must be non-null.
			if (isDeduplicateEnabled.equalsIgnoreCase("yes") && !strAccType.equals("1")) {
				String strDedupPath = Utility.getFilePathforDedupUsers(path);
				param +=  "&p=" + URLEncoder.encode(strDedupPath, "UTF-8");
				param +=  "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
            } else {
            	param += "&p=" + URLEncoder.encode(path, "UTF-8");
            }
			
			// The private key parameter is omitted when empty; PrivateKey must not be null.
			if (!PrivateKey.equals("")) {
				param += "&pvtkey=" + URLEncoder.encode(PrivateKey, "UTF-8");
			}

			// The URL is built on the first call only; later calls reuse it and ignore the
			// authcodURL they pass.
			if (this.url == null) {
				this.url = new URL(authcodURL);
			}

			conn = (HttpsURLConnection) this.url.openConnection();
			// Every certificate setup failure becomes an IOException with one localized message,
			// so callers handle only IOException.
			try {
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// Asking for identity encoding keeps the body uncompressed, so the reported length and
			// the Range offsets count the same bytes that are written.
			conn.setRequestProperty("Accept-Encoding", "identity");
			// Both branches send bytes=start-end, e.g. start 0 and end "999" give "bytes=0-999".
			if (start == 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
			} else {
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
			}
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(mContext) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(param);
			dos.flush();
			dos.close();

			in = conn.getInputStream();
			// An absent RESTORE_STATUS header is stored as an empty string so later comparisons
			// need no null check.
			strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			// A resumed request reports only the remaining bytes, so start is added back to get
			// the whole file size, e.g. start 4000 and a reported 6000 give 10000;
			// HttpURLConnection reports -1 when the length header is absent.
			if (start == 0) {
				contentLength = (long) conn.getContentLength();
			} else {
				contentLength = conn.getContentLength() + start;
			}
		} catch (ClientProtocolException e) {
			// error handling
			throw new IOException(Utility.getNoInternetErrorMessage(mContext));
		} catch (IOException eio) {
			// Only the message is rethrown; a missing message is replaced by the generic server
			// error text.
			String error_message = eio.getMessage();
			if (error_message != null) {
				throw new IOException(error_message);
			} else {
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}
		return in;
	}
	

	/**
	 * The field always holds the last progress value, because publishProgress measures the next
	 * step from it even when the path is not tracked.
	 */
	private void setProgress(String fullPath, Integer progress) {
		DownloadEntity entity;
		entity = downloadTaskMap.get(fullPath);
		if (null != entity) {
			entity.setProgress(progress);
		}
		this.progress = progress;
	}
	
	/**
	 * This method will send the status update
	 * 
	 * @param filePath
	 */
	private void sendBroadCast(String filePath, int value) {
		// isSyncFile is null for paths not in the sync map.
		DownloadEntity entity = downloadTaskMap.get(filePath);

		String syncDownloadStatus = downloadSyncncMap.get(filePath);

		// An untracked path is reported with progress -1 so listeners can tell it apart from a
		// real percentage.
		if (null == entity) {
			Intent intent = new Intent("com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("path", filePath);
			intent.putExtra("progress", -1);
			intent.putExtra("isSyncFile", syncDownloadStatus);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		} else {
			Intent intent = new Intent("com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS");
			intent.putExtra("path", filePath);
			intent.putExtra("progress", value);
			intent.putExtra("isSyncFile", syncDownloadStatus);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	}
	
	/**
	 * Asks the media scanner to index the downloaded file
	 */
	private void doMediaScan(String fileName, String filePath) {
		// Failures are logged and swallowed so a scan problem never fails the download.
		try {
			File scanFile = new File(filePath);
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(scanFile));
			sendBroadcast(intent);
		} catch (Exception e) {
			AppLogger.log(mContext, "startDownloadProcess doMediaScan Exception ::" + Utility.getStackTrace(e));
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Every notification from this helper uses the same id and channel, so each one replaces the
	 * one before it.
	 */
	public class NotificationHelper {
	    private NotificationManager mNotificationManager;
	    private int NOTIFICATION_ID = 123456777;
	    private Context mContext;

	    public NotificationHelper(Context context) {
	        mContext = context;
	    }

	    @SuppressWarnings({ "deprecation", "unused" })
		public void createWifiCellularNotification(String text) {
	        
	        if (mNotificationManager == null) {
	            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        }

	        long time = System.currentTimeMillis();

	        String appName = getResources().getString(R.string.app_name);
	    	String tickerText = UPLOAD_PAUSED;

	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "435264");
	        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
	        notificationBuilder.setContentTitle(tickerText);
	        notificationBuilder.setContentText(text);
	        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(text));
	        notificationBuilder.setTicker(text);
	        notificationBuilder.setWhen(time);
	        notificationBuilder.setOnlyAlertOnce(true);
	        notificationBuilder.setOngoing(false);
	        
	        Intent settingIntent = new Intent(mContext, SettingsActivity.class);
	        settingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        // With request code 0 and FLAG_UPDATE_CURRENT, all these pending intents share one
	        // slot, and the latest extras replace the earlier ones.
	        PendingIntent settingintent = PendingIntent.getActivity(mContext,0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notificationBuilder.setContentIntent(settingintent);
	        notificationBuilder.setAutoCancel(true);
	        
	        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264","Restore");
	        
	        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());


	    }
	    
	    @SuppressWarnings({ "deprecation", "unused" })
		public void createSpecialNotification(String text) {
	        
	        if (mNotificationManager == null) {
	            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        }

	        long time = System.currentTimeMillis();

	        String appName = getResources().getString(R.string.app_name);
	    	String tickerText = UPLOAD_PAUSED;

	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "435264");
	        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
	        notificationBuilder.setContentTitle(tickerText);
	        notificationBuilder.setContentText(text);
	        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(text));
	        notificationBuilder.setTicker(text);
	        notificationBuilder.setWhen(time);
	        notificationBuilder.setOnlyAlertOnce(true);
	        notificationBuilder.setOngoing(false);
	        
	        Intent settingIntent = new Intent(mContext, FileListActivity.class);
	        settingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent settingintent = PendingIntent.getActivity(mContext,0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notificationBuilder.setContentIntent(settingintent);
	        
	        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264","Restore");
	        
	        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());


	    }

	    /**
	     * Put the notification into the status bar
	     */
	    @SuppressWarnings("deprecation")
	    public void createNotification(int successCount, int reqCount, String filePath, String issyncfile) {
	        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

	        String text = getResources().getString(R.string.MESG_RESTORING_FILES)+" "+successCount+getResources().getString(R.string.of)+reqCount;
	        long time = System.currentTimeMillis();

	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "435264");
	        
	        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264","Restore");
	        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
	        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
	        notificationBuilder.setContentText(text);
	        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(text));
	        notificationBuilder.setTicker(text);
	        notificationBuilder.setWhen(time);
	        notificationBuilder.setOnlyAlertOnce(true);
	        notificationBuilder.setOngoing(false);
	        
	        Intent settingIntent;
	        
	        if (issyncfile.equalsIgnoreCase("1")) {
				   settingIntent = new Intent(mContext, SyncFileListActivity.class);
			 } else {
				settingIntent = new Intent(mContext, FileListActivity.class);
			 }
	    
	       // Drive name and path extras are added only when the running task is not one of the
	       // contacts, events, call log or SMS XML files.
	       if(runningTaskPath.indexOf("contacts.xml") == -1 && runningTaskPath.indexOf("events.xml") == -1 && runningTaskPath.indexOf("calllogs.xml") == -1 && runningTaskPath.indexOf("sms.xml") == -1){
	           
	           settingIntent.putExtra("drivename", strDriveNameForDownloadingPath);
	           settingIntent.putExtra("drivepath", strDrivePathForDownloadingPath);
	        }

	        PendingIntent settingintent = PendingIntent.getActivity(mContext,0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        //For share files.
	          String value = Utility.shareColumnValue_DownloadDB(mContext, filePath);
	          
	          // For share values "1" and "2", no content intent is set, so tapping the
	          // notification opens nothing; issharefile records which case applied.
	          if(value.equals("1") || value.equals("2")){
			   	issharefile = true;
			  }else{
				  issharefile = false;
				  notificationBuilder.setContentIntent(settingintent);
			   }
	          
	        try {
	        	// An IllegalArgumentException from notify is ignored so the download is not
	        	// interrupted.
	        	mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
			} catch (IllegalArgumentException e) {}	        

	    }
	    
	    
	    /**
	     *
	     * @param current current progress
	     * @param max max of progress bar
	     */
	    public void totalRequestUpdate(int current, int max, String filePath) {
	        // A count above the maximum leaves the current notification unchanged.
	        if (current > max) {
	            return;
	        }
	        
	        
	        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "435264");

	        long time = System.currentTimeMillis();
	        String text =  getResources().getString(R.string.MESG_RESTORING_FILES)+" "+current+getResources().getString(R.string.of)+max;
	        String appName = getResources().getString(R.string.app_name);
	        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
	        notificationBuilder.setContentTitle(appName);
	        notificationBuilder.setContentText(text);
	        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(text));

	        notificationBuilder.setOnlyAlertOnce(true);
	        notificationBuilder.setWhen(time);
	        notificationBuilder.setOngoing(false);
	        
	        Intent settingIntent = new Intent(mContext, FileListActivity.class);
	        
	        if(runningTaskPath.indexOf("contacts.xml") == -1 && runningTaskPath.indexOf("events.xml") == -1 && runningTaskPath.indexOf("calllogs.xml") == -1 && runningTaskPath.indexOf("sms.xml") == -1){
	        	
	        	settingIntent.putExtra("drivename", strDriveNameForDownloadingPath);
	           settingIntent.putExtra("drivepath", strDrivePathForDownloadingPath);
	           
	           
	        }
	        
	        PendingIntent settingintent = PendingIntent.getActivity(mContext,0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        //For share files.
	          String value = Utility.shareColumnValue_DownloadDB(mContext, filePath);
	          
	          if(value.equals("1") || value.equals("2")){
			   	issharefile = true;
			  }else{
				  issharefile = false;
				  notificationBuilder.setContentIntent(settingintent);
			   }
	        
	        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264","Restore");
	        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
	    }
	    
	    /**
	     *
	     * @param current current progress
	     * @param max max of progress bar
	     */
	    public void totalRequestUpdate(int current, int max) {
	        if (current > max) {
	            return;
	        }
	        

	        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "435264");

	        long time = System.currentTimeMillis();
	        String text =  getResources().getString(R.string.MESG_RESTORING_FILES)+" "+current+getResources().getString(R.string.of)+max;
	        String appName = getResources().getString(R.string.app_name);
	        notificationBuilder.setSmallIcon(R.drawable.idrive_logo_ticker);
	        notificationBuilder.setContentTitle(appName);
	        notificationBuilder.setContentText(text);
	        
	        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                                     .bigText(text));
	        
	        notificationBuilder.setOnlyAlertOnce(true);
	        notificationBuilder.setWhen(time);
	        notificationBuilder.setOngoing(false);
	        
	       
	        Intent settingIntent = new Intent(mContext, FileListActivity.class);
	        
	        if(runningTaskPath.indexOf("contacts.xml") == -1 && runningTaskPath.indexOf("events.xml") == -1 && runningTaskPath.indexOf("calllogs.xml") == -1 && runningTaskPath.indexOf("sms.xml") == -1){
	        	
	           settingIntent.putExtra("drivename", strDriveNameForDownloadingPath);
	           settingIntent.putExtra("drivepath", strDrivePathForDownloadingPath);
	           
	        }
	        PendingIntent settingintent = PendingIntent.getActivity(mContext,0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notificationBuilder.setContentIntent(settingintent);
	        
	        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264","Restore");
	        
	        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

	    }

	    /**
	     * Relies on an earlier create or update call having set mNotificationManager.
	     */
	    public void completed() {

	        // Removes the notification
	        mNotificationManager.cancel(NOTIFICATION_ID);
	        clearShowPasscodeInPreferences();
	    }
	    
	    private void clearShowPasscodeInPreferences()
	    {
	        if (settings == null) {
	            // Uses the fixed shared file, not the per-user preference name used for the
	            // battery threshold.
	            settings = mContext.getSharedPreferences("IDrivePrefFile",0);
	        }
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("showPasscode", " ");
	        editor.commit();
	    }
	    
	}

	private void publishProgress(Long version) {
		Integer currentProgress;

		// Percent of the whole file, e.g. 512 of 2048 bytes gives 25; multiplying before dividing
		// keeps the fraction. contentLength must be non-zero, and progress must already hold a
		// value, before the first call.
		currentProgress = (int) (version * 100 / this.contentLength);
		
		// If the diff between previous value and current progress is greater
		// than 1 then will have to update the progress
		int progressDiff = currentProgress - progress;
		// Small steps are skipped to limit broadcasts: 40 to 41 sends nothing, 40 to 42 sends.
		// Reaching 100 is always reported.
		if (progressDiff > 1 || currentProgress >= 100) {
			setProgress(fullPath, currentProgress);
			
			if (currentProgress == 100) {
				updateStatus(fullPath, "finished");
			}
			// A cancelled download still records its progress but no longer broadcasts it.
			if (!isCancelled) {
				// Push notification
				sendBroadCast(fullPath, currentProgress);
			}
		}
	}
    
    private void deleteTemporaryFile() {
    	if (strDeleteFile != null) {
    		File deleteFile = new File(strDeleteFile);
    		if (deleteFile.exists()) {
    			deleteFile.delete();
    		}
    	}
    }

	/**
	 * Checks the storage permissions and pauses when they are missing
	 * 
	 */
	private void permissionCheck() {
		// Both flags move together, so a granted permission also clears a pause set by the battery
		// or network receivers.
		boolean hasPermission = PermissionUtils.hasSelfPermissions(this,storagePermissions);
		if (!hasPermission) {
			permissionDenied = true;
			pauseUpload = true;
		} else {
			permissionDenied = false;
			pauseUpload = false;
		}
	}

}
