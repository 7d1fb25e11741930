/*
 * Downloads files for offline use, one at a time, inside a background job service. queueDownload
 * records a path in jobStates and in the OfflineStore queue, then enqueues work. onHandleWork
 * checks the pause conditions, and startNextDownload takes a failed job first, else a new one, and
 * runs a DownloadTask on a thread pool. The task posts credentials to the server's downloadFile
 * endpoint, streams the body into a temp file, renames it on success and reports percentages
 * through jobStates and a broadcast. onDownloadFinished or onDownloadError then clears the static
 * downloading flag, records the status and re-enqueues work so the next job starts, while the
 * connectivity and battery receivers pause the running task.
 */
package com.dordero.android.idriveonline.offline;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.settings.SettingsActivity;

import app.offline.OfflineStore;
import app.offline.SyncResult;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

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

public class OfflineJobIntentService extends JobIntentService {
	
	/**
	 * Static, so it is shared by every service instance; while true, startNextDownload starts
	 * nothing, which keeps downloads to one at a time. It is set when a task starts and cleared by
	 * onDownloadFinished, onDownloadError, pauseCurrentDownload and cancelJob.
	 */
	static boolean downloading = false;
	private String logTag = OfflineJobIntentService.class.getName();
	private ConnectivityReceiver connectivityReceiver;
	private BatteryReceiver batteryReceiver;
	private String pendingLabel = "";
	/**
	 * Both notification kinds post under this one id, so each replaces the last, and
	 * cancelNotification removes whichever is shown before the next download starts.
	 */
	private int notificationId = 92345679;
	private boolean online = true;
	/**
	 * Keyed by job path, with sync jobs prefixed "Sync". The SyncResult code holds the progress
	 * percentage that setProgress writes, starting at 0.
	 */
	public static ConcurrentHashMap<String,SyncResult> jobStates = new ConcurrentHashMap<String,SyncResult>();
	/** Failed tries per job path, counted against DownloadTask.maxRetries; static like jobStates. */
	static ConcurrentHashMap<String,Integer> failedTries = new ConcurrentHashMap<String,Integer>();
	private NotificationHelper notifier = null;
	private String wifiDisconnectedMessage = "";
	private String noInternetMessage = "";
	private String chargeToContinueMessage = "";
	private String batteryBelowMessage = "";
	private String pausedTitle = "";
	boolean paused = false;
	/**
	 * Holds the text of the active pause: the Wi-Fi or no-internet message, or the battery message
	 * built from batteryBelowMessage plus the threshold. updatePauseState checks that prefix to
	 * tell a battery pause from the others.
	 */
	String pauseReason ;
	public DownloadTask  downloadTask = null;
	OfflineStore downloadQueue = new OfflineStore();
	/**
	 * Static like downloading; holds the path of the running job, or "" when none runs, so that
	 * cancelJob can tell whether the job it removes is the running one.
	 */
	static String currentJobPath="";
	int waitMs = 3000;
	NotificationManager notificationManager = null;
	private Handler mainHandler;
	private String deviceId="";
	
	/**
	 * Reads the stored credentials for the account the job belongs to, the sync pair when the path
	 * starts with "Sync" and the main pair otherwise, and passes them to
	 * HttpUtils.getServerAddress2 on a new thread so the download thread is not held up.
	 * getFileFromServer calls it when the server reports an invalid server address.
	 */
	private void loginInBackground(final String d) {
		Runnable r = new Runnable() {
			public void run() {
				boolean isSync = false;
				String user = "";
				String pass="";
				SharedPreferences sha1 = AppPrefs.getPreferences();
				if (d.startsWith("Sync", 0)){
					user = sha1.getString("idrivesync_username", "");
					pass = sha1.getString("idrivesync_password", "");
					isSync = true;
					HttpUtils.getServerAddress2(user,pass, getApplicationContext(), isSync);
				} else{
					user = sha1.getString("username", "");
					pass = sha1.getString("password", "");
					HttpUtils.getServerAddress2(user,pass, getApplicationContext(), isSync);
				}
				
			}
		};
		new Thread(r).start();
	}
	 
	/**
	 * Picks the next job from the store and starts it, unless downloads are paused, one is already
	 * running, or the device is offline.
	 */
	private void startNextDownload(){
		updatePauseState();
		if(paused) return;
		if(paused) return;
		
		try{
			if(!downloading&&online){
				cancelNotification();
				// Jobs marked failed are taken before new ones, so a job failed by a pause or an
				// error is retried before the queue moves on.
				String[] params = downloadQueue.getPairValues(getApplicationContext(),"failed");
				if(params[0]==null||!(params.length>0)){
        			params = downloadQueue.getPairValues(getApplicationContext(),"new");
    			}
			
				if(null != params && params.length>0 ){
					// The second value from the store supplies the device id when this instance
					// has none yet, as when the service was started without queueDownload.
					if(deviceId==null || deviceId.isEmpty()) deviceId = params[1];
					if(params[0]!=null){
						if(jobStates.get(params[0])==null){ 
							SyncResult res = new SyncResult(0,"");
							jobStates.put(params[0], res);
						}
						// The job is marked started in the store and downloading is set before the
						// task runs, so a second onHandleWork call in the meantime does not start
						// the same or another job.
						currentJobPath = params[0];
						downloading = true;
						downloadQueue.updateSyncStatus(getApplicationContext(),params[0], "started",deviceId);
						downloadTask = new DownloadTask(getApplicationContext(),params[0],"",deviceId);
		                downloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
	
			
	}

	/**
	 * Downloads one job path on a background thread. onPostExecute hands the result string to
	 * onDownloadFinished or onDownloadError. Progress is published as a byte count and turned into
	 * a percentage of totalBytes.
	 */
	public class DownloadTask extends BackgroundTask<Void,Long,Void>{
	    private String serverFolder = "";
	    private String parentPath = "";
	    private String fileName = "";
	    private String resultMessage = "";
	    private String localFilePath ="";
	    private String jobPath = "";
	    private String jobDeviceId = "";
	    private boolean running = false;
	    Context context;
	    /**
	     * Every download first writes under this fixed name inside its directory and is renamed to
	     * the real file name only after the whole body is read.
	     */
	    final String tempFileName = "favtempfile.file";
	    private Long totalBytes;
	    /**
	     * onDownloadError compares the failure count with this, so a job gets maxRetries + 1
	     * attempts before it is given up.
	     */
	    int maxRetries = 2;
	    private String restorestatus;
	    private Integer lastProgress;
	    
	    /**
	     * Splits the path at its last slash. For example, "Sync/a/b.txt" gives fileName "b.txt"
	     * and parentPath "Sync/a", while "Sync/b.txt" gives parentPath "Sync", which becomes
	     * "Sync/". After getFileFromServer strips the four-letter prefix, that leaves "/" for the
	     * root.
	     */
	    public DownloadTask( Context cx,String path, String username,String pl){
	    	context = cx;
	    	String fileNm = path.substring(path.lastIndexOf("/")+1);
    		String p = path.substring(0, path.lastIndexOf(fileNm)-1);
    		if(p.equals("Sync")) p+="/";
	    	parentPath = p;
	    	this.fileName = fileNm;
	    	this.serverFolder = username;
	    	this.jobPath = path;
	    	this.jobDeviceId = pl;
	    	lastProgress = 0;
	    }
	    
	    @Override
		protected void onPreExecute() {
			setRunning(true);
			super.onPreExecute();
		}
	    
	    @Override
		protected void onCancelled() {
			super.onCancelled();
			this.setRunning(false);
		}

		@Override
	    protected Void doInBackground(Void... arg0) {
	    	resultMessage = this.getFileFromServer(jobPath, parentPath, fileName, serverFolder);
	    	return null;
	    }

	    /**
	     * Returns "SUCCESS", "ERROR" when cancelled, "INVALID DEVICE ID", the server's error text,
	     * or a localized error message. onPostExecute uses that string to choose between the
	     * finish path and the error path.
	     */
	    public String getFileFromServer(String jobPath, String serverKey, String fileName, String serverFolder){
	    	String inputFilePath = jobPath;
	    	String inputParentPath = serverKey;
	    	String encryptedPassword = "";
	    	String user = "";
	    	String pass = "";
	    	String server = "";
	    	String path = "";
	    	String directoryPath = "";
			File f = Environment.getExternalStorageDirectory();
			SharedPreferences myPrefs = AppPrefs.getPreferences();
			encryptedPassword = myPrefs.getString("encpassword", "");
			
			// When a stored value exists, its result from AppUtils.encryptPassword is sent as the
			// pvtkey form field.
			if(encryptedPassword!=null && !encryptedPassword.equals("")) {
				encryptedPassword = AppUtils.encryptPassword(getApplicationContext(), encryptedPassword);
			}
			String accountType="";
			// Sync jobs drop the four-character "Sync" prefix from both paths before they are
			// sent, use the sync credentials and server, and use account type "1". Other jobs use
			// account type "0".
			if(jobPath.startsWith("Sync", 0)){
				inputFilePath=jobPath.substring(4);
				inputParentPath=serverKey.substring(4);
				user = myPrefs.getString("idrivesync_username", "");
 				pass = myPrefs.getString("idrivesync_password", "");
 				server = myPrefs.getString("idrive_sync_server_address", "");
 				if(inputParentPath.equalsIgnoreCase("/")){
 					// In both branches the directory path ends with the file name. mkdirs
 					// therefore creates a folder of that name, and the download lands inside it,
 					// e.g. ".../temp/a/b.txt/b.txt" for "Sync/a/b.txt".
 					directoryPath = f.getAbsolutePath()+"/Android/data/"+context.getPackageName()+"/Offline/Sync/files/temp/"+fileName;
 				}else{
 					directoryPath = f.getAbsolutePath()+"/Android/data/"+context.getPackageName()+"/Offline/Sync/files/temp"+inputFilePath;
 				}
 				accountType="1";
			}else{
				user = myPrefs.getString("username", "");
 				pass = myPrefs.getString("password", "");
 				server = myPrefs.getString("servername", "");
 				String internal = context.getFilesDir().getAbsolutePath();
 				Log.e(logTag, "getFileFromServer: " +internal );
 				if(serverKey.equalsIgnoreCase("/")){
 					directoryPath = f.getAbsolutePath()+"/Android/data/"+context.getPackageName()+"/Offline/files/temp/"+fileName;
 				}else{
 					directoryPath = f.getAbsolutePath()+"/Android/data/"+context.getPackageName()+"/Offline/files/temp"+jobPath;
 				}
 				accountType="0";
			}
			path = "https://"+server+"/sc/evs/downloadFile";
			File downloadDirectory = new File(AppUtils.sanitizeFileName(directoryPath));
        	if(!downloadDirectory.exists()){downloadDirectory.mkdirs();}
        	// A .nomedia file marks the folder so media scanners skip it.
        	File nd = new File(downloadDirectory,".nomedia");
			if(!nd.exists()){
				try {nd.createNewFile();} catch (IOException e) {e.printStackTrace();}
			}
			
        	File thumb = new File(downloadDirectory+"/"+AppUtils.sanitizeFileName(fileName));
        	// If a readable local copy already exists, localFilePath points at it until the write
        	// loop sets the temp path.
        	if(thumb.exists() && thumb.canRead()) localFilePath = thumb.getAbsolutePath();
	    	FileOutputStream targetfile = null;
	    	InputStream is = null;
	    	try {
				HashMap<String, String>fr = AppUtils.loadFileRecord(fileName, inputParentPath,context,accountType);
        		if(fr!=null){
        			fr.get("lastmodifieddate");
        			fr.get("hasthumbnail");
        		}
        		// offset is not sent to the server, so the whole file comes again. A partial temp
        		// file left by an earlier attempt is removed first, so offset stays 0. It only
        		// seeds the byte count and totalBytes.
        		Long offset = new Long(0);
        		new File(downloadDirectory+"/"+tempFileName).delete();
        		if(new File(downloadDirectory+"/"+tempFileName).exists()){
    				offset = Long.parseLong(AppUtils.getFileLength(downloadDirectory+"/"+tempFileName));
        		}
				is = openDownloadStream(path, user, pass, inputFilePath, OfflineStore.getFieldValue(context, fileName, inputParentPath,accountType), encryptedPassword, offset,accountType);
				BufferedInputStream bis = new BufferedInputStream(is);
				// an ERROR restore status means the body holds an XML error description instead of file data
        		if(restorestatus.equalsIgnoreCase("ERROR")){
        			ByteArrayOutputStream m_baos = new ByteArrayOutputStream();
        			byte[] b = new byte[8192];
        			int readBytes;
					while ((readBytes = is.read(b)) >=0) {
					    m_baos.write(b, 0, readBytes);
					}
					byte[] responsedata = m_baos.toByteArray();
					String respstr = new String(responsedata, "UTF-8");
					// An empty body maps to a no-response message. Otherwise the XML error
					// description becomes the result, and some of the messages below wipe local
					// data through AppUtils.deleteAllData.
					if(respstr.trim().equals("")){resultMessage = getResources().getString(R.string.ERROR_NO_RESPONSE);}
	  				else{
	  				  	ResponseParser rp = new ResponseParser(8,context);
	  				  	rp.parseXmlString(respstr);
	  				  	resultMessage = rp.getErrorDesc();
	  				  	if(resultMessage.equalsIgnoreCase("invalid username or password") || resultMessage.equalsIgnoreCase("INVALID PASSWORD")){
							AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from OfflineJobIntentService.OfflineDownloadTask - > getFileFromServer() :: "+resultMessage);
	  				  		AppUtils.deleteAllData(getApplicationContext());
	  				  		// Toasts must be shown on the main thread, so they are posted through
	  				  		// mainHandler. That handler is created in onHandleWork, which has to
	  				  		// have run before any task.
	  				  		mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
	  				  			}
	  				  		});
	  				  	}else if (resultMessage.contains("INVALID SERVER ADDRESS")){
	  				  		// A server-address error only refreshes the address in the background.
	  				  		// The result message is still returned, so this attempt counts as a
	  				  		// failure.
	  				  		loginInBackground(jobPath);
	  				  	}else if(resultMessage.equalsIgnoreCase("AUTHENTICATION FAILED")){
							AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from OfflineJobIntentService.OfflineDownloadTask - > getFileFromServer() 1:: "+resultMessage);
	  				  		AppUtils.deleteAllData(getApplicationContext());
	  				  		mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
								}
	  				  		});
	  				  	}
	  				  	else if(resultMessage.contains("ACCOUNT NOT YET CONFIGURED")){
							AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from OfflineJobIntentService.OfflineDownloadTask - > getFileFromServer() 2:: "+resultMessage);
	  				  		AppUtils.deleteAllData(getApplicationContext());
	  				  		mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
								}
	  				  		});
	  				  	}
	  				  	else if(resultMessage.equalsIgnoreCase("you are trying to access a canceled account.")){
							AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from OfflineJobIntentService.OfflineDownloadTask - > getFileFromServer() 3:: "+resultMessage);
	  				  		AppUtils.deleteAllData(getApplicationContext());
	  				  		mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
								}
	  				  		});
	  				  	}
	  				  	else if(resultMessage.contains("ACCOUNT IS BLOCKED")){
							AppLogger.appendLog(getApplicationContext(), "Utility.deleteAlldata() called from OfflineJobIntentService.OfflineDownloadTask - > getFileFromServer() 4:: "+resultMessage);
	  				  		AppUtils.deleteAllData(getApplicationContext());
	  				  		mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
								}
	  				  		});
	  				  	}else if(resultMessage.contains("Your account is temporarily unavailable"))
	  				  	{
	  				  		mainHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
								}
	  				  		});
	  				  	}else if(resultMessage.equalsIgnoreCase("INVALID DEVICE ID")) return "INVALID DEVICE ID";
        			}
					try{
						is.close();
						bis.close();
					}catch(Exception e){e.printStackTrace();}
        		}else if(this.isCancelled()){
        			return "ERROR";
        		}else{
        			String savedName;
					try{
						localFilePath = downloadDirectory+"/"+tempFileName;
						// Opened in append mode, but the temp file was deleted above, so writing
						// starts at byte 0. If it cannot be opened, a new file named after only
						// the extension is tried instead.
						targetfile = new FileOutputStream(localFilePath,true);
						savedName = fileName;
					}catch (Exception e) {
						// fall back to a fresh file that only keeps the extension
						savedName = "sdsdsdf."+fileName.substring(fileName.lastIndexOf(".")+1);
						localFilePath = downloadDirectory+"/"+savedName;
						targetfile = new FileOutputStream(localFilePath);
					}
					byte[] b = new byte[8192];
					Long bytesWritten = new Long(offset.longValue());
					int readBytes;
	        		// Each 8 KB chunk raises the running byte count and publishes it. Cancellation
	        		// is checked after every chunk, so a cancel stops the write within one chunk
	        		// and returns "ERROR" with the temp file left in place.
	        		while((readBytes = bis.read(b))>0){
	        			bytesWritten = bytesWritten+readBytes;
	        			targetfile.write(b, 0, readBytes);
	        			this.publishProgress(bytesWritten);
	        			if(this.isCancelled()){
	        				is.close();
	        				bis.close();
		        			targetfile.close();
	        				return "ERROR";
	        			}
	        		}
	        		is.close();
	        		bis.close();
	    			targetfile.close();
	    			File bf = new File(localFilePath);
	    			AppLogger.appendLog(context.getApplicationContext(), " offlinejobintent service gefilefrom server success ");
	    			// The finished temp file is renamed to the sanitized real name. The rename
	    			// result is not checked before "SUCCESS" is set.
	    			localFilePath = downloadDirectory+"/"+AppUtils.sanitizeFileName(savedName);
	    			bf.renameTo(new File(localFilePath));
	    			AppLogger.appendLog(context.getApplicationContext(), " offlinejobintent service gefilefrom server success filename = "+localFilePath);
	        		resultMessage = "SUCCESS";
				}
        	}catch (ClientProtocolException e) { resultMessage = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);}
        	catch(MalformedURLException mue){resultMessage = getResources().getString(R.string.ERROR_URLMALFUNCTION);}
        	catch(ProtocolException pex){resultMessage = getResources().getString(R.string.ERROR_PROTOCOL);}
        	catch(FileNotFoundException fne){resultMessage = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);}
        	catch(IOException ie){
        		// A refused connection is reported with the same text the server uses for
        		// maintenance. Any other I/O failure gets the generic connection message.
        		if (ie.getMessage()!=null && ie.getMessage().contains("Connection refused")) resultMessage = "ACCOUNT IS UNDER MAINTENANCE";
        		else resultMessage = getResources().getString(R.string.server_error_connection_msg);
        	}
        	catch(Exception ex){resultMessage = getResources().getString(R.string.ERROR_EXCEPTION);}
        	finally{ 
        		// Both streams are closed again here. Any failure, including a stream that was
        		// never opened, is ignored.
        		try {
        			is.close();
        			targetfile.close();
        		}catch(Exception e){}
        	}
			return resultMessage;
	    }
	    @SuppressWarnings("deprecation")
		private InputStream openDownloadStream(String urlStr, String userName, String password, String relativePath,String hash,String encPwd, Long offset,String fileType) throws IOException {
			URL url = null;
			String postData = "";
			InputStream inStr = null;

			try{
				// With dedup set to "yes" and a non-sync file, the path is reduced through
				// AppUtils.getPathSuffix and the device id is sent too. Sync files and non-dedup
				// accounts send the plain relative path.
				if (AppUtils.getDedupSetting(context).equalsIgnoreCase("yes") && !fileType.equalsIgnoreCase("1")){
		           String hashFile;
		           
		           	hashFile = AppUtils.getPathSuffix(relativePath);
		           postData = "uid=" +URLEncoder.encode(userName, "UTF-8")+
								   	 "&pwd=" + URLEncoder.encode(password,"UTF-8")+
								     "&p="+ URLEncoder.encode(hashFile,"UTF-8")+
								     "&version="+URLEncoder.encode(hash,"UTF-8")+
							    	 "&device_id="+URLEncoder.encode(deviceId,"UTF-8");
				}else{
					postData = "uid=" +URLEncoder.encode(userName, "UTF-8")+
									 "&pwd=" + URLEncoder.encode(password,"UTF-8")+
								     "&p="+ URLEncoder.encode(relativePath,"UTF-8")+
								     "&version="+URLEncoder.encode(hash,"UTF-8");
								   	 
				}
				if (encPwd!=null&&!encPwd.equals("")){postData = postData+"&pvtkey="+URLEncoder.encode(encPwd,"UTF-8");}
				url = new URL(urlStr);
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				try {
					// Any certificate or key-store failure while building the socket factory is
					// turned into an IOException carrying the client-certificate message, which
					// getFileFromServer then reports as a connection error.
					conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
				} catch (CertificateException e) {
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				conn.setRequestProperty("Accept-Encoding", "gzip");
				conn.setRequestProperty("User-Agent","IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
				conn.setUseCaches(false);
				conn.setDoInput(true);	conn.setDoOutput(true);
				DataOutputStream dos1= new DataOutputStream(conn.getOutputStream());
				dos1.writeBytes(postData);		dos1.flush();		dos1.close();
				// The body has to be written before headers are read, since reading a header makes
				// HttpURLConnection send the request. A missing RESTORE_STATUS becomes "" so the
				// equalsIgnoreCase check in getFileFromServer does not meet null.
				restorestatus = conn.getHeaderField("RESTORE_STATUS");
				if(restorestatus == null) {restorestatus = "";}
				// totalBytes is the base for progress percentages. Because the offset is always 0
				// here, it equals the response Content-Length.
				if(offset==0) totalBytes = conn.getContentLengthLong();
				else totalBytes = offset + conn.getContentLengthLong();
				inStr = conn.getInputStream();
				String encoding = conn.getContentEncoding();
				InputStream is;
				if(encoding!=null&&encoding.equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(inStr);
				}
				else is = inStr;
				return is;
				
			}catch(ClientProtocolException cpe){
				throw new ClientProtocolException(cpe.getMessage());
			}catch(IOException ie){
				// The IOException is re-thrown with its own message, or with the generic
				// connection message when it has none.
				String errmsg = ie.getMessage();
				if(errmsg!=null) throw new IOException(errmsg);
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		   }
		}
	    
		
		private void deleteTempFile(){
			if(localFilePath !=null) {
				File f = new File(localFilePath);
				if(f.exists())f.delete();
			}
		}
		
		
	    @Override
	    protected void onProgressUpdate( Long... progress )
	    {   super.onProgressUpdate(progress);
	    	// Integer percentage of the bytes written so far. For example, 4,096 of 16,384 bytes
	    	// gives 409,600 / 16,384 = 25.
	    	Integer completionPercentage = (int) (progress[0] * 100/totalBytes);
	    	// Only a rise over the last reported value, or reaching 100, updates jobStates and
	    	// broadcasts, so repeated chunks at the same percentage send nothing. At exactly 100
	    	// the job is marked finished in the store, and sync paths are broadcast without their
	    	// prefix.
	    	if(completionPercentage - lastProgress>0 || completionPercentage >=100){
	    		this.setProgress(jobPath,completionPercentage);
	    		if(completionPercentage ==100)updateJobStatus(context,jobPath, "finished", deviceId);
	    		if(this.jobPath.startsWith("Sync")) broadcastProgress(this.jobPath.substring(4), completionPercentage);
	    		else broadcastProgress(this.jobPath,completionPercentage);
	    	}
	    }
	    
	    public void setRunning(boolean isRunning){
	    	running = isRunning;
	    }
	    
	    /**
	     * Writes the percentage into the job's SyncResult when the job is still tracked; a job
	     * removed by cancelJob gets no update. It also records the value for the rise check in
	     * onProgressUpdate.
	     */
	    public void setProgress(String fileName,Integer completionPercentage){
	    	SyncResult res = jobStates.get(fileName);
	    	if(res!=null) res.setCode(completionPercentage);
	    	lastProgress = completionPercentage;
	    }
	    
	    @SuppressLint("NewApi")
	    @Override
	    protected void onCancelled(Void result) {
	    	super.onCancelled(result);
	    	deleteTempFile();
	    }
	    
	    @Override
	    protected void onPostExecute(Void result) {
        	// Any result other than "SUCCESS", including "ERROR" from a cancel, goes through
        	// onDownloadError.
        	if(resultMessage.equalsIgnoreCase("SUCCESS")) onDownloadFinished(context, resultMessage, jobPath, deviceId);
        	else onDownloadError(context, resultMessage, jobPath, deviceId);
        	setRunning(true);
	    }
	}
	
	/**
	 * Builds the pause notifications on channel "435264", which is created quietly before each
	 * post. Both methods post under notificationId, so a new notice replaces the old one.
	 */
	public class NotificationHelper {
		private Context context;
		private NotificationManager manager;
	    
		public NotificationHelper(Context context) {
			this.context = context;
		}
		
		/**
		 * Used for the low-battery pause. The big-text style lets the longer battery message show
		 * in full, and a tap opens OfflineActivity.
		 */
		public void showNotification(String message){
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		Long when = System.currentTimeMillis();
    		String appName = getResources().getString(R.string.app_name);
    		String tickerText = pausedTitle;
    		String contentTitle = tickerText;
    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),"435264").setSmallIcon(R.drawable.idrive_logo_ticker)
            .setContentTitle(contentTitle)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setTicker(message)
            .setWhen(when)
            .setAutoCancel(true);
    		Intent notificationIntent;
    		notificationIntent = new Intent(context, OfflineActivity.class);
    		
    		
    		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    		
    		mBuilder.setContentIntent(resultPendingIntent);
    		AppUtils.createQuietNotificationChannel(manager,"435264","Restore");
    		manager.notify(notificationId,mBuilder.build());
		}
		
		/**
		 * Used for connectivity pauses. When the reason is the Wi-Fi-disconnected message, a tap
		 * opens SettingsActivity so the user can allow mobile data; otherwise it opens
		 * OfflineActivity.
		 */
		public void showPausedNotification(String message){
			manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    		Long when = System.currentTimeMillis();
    		String appName = getResources().getString(R.string.app_name);
    		String tickerText = pausedTitle;
    		String contentTitle = tickerText;
    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),"435264").setSmallIcon(R.drawable.idrive_logo_ticker)
            .setContentTitle(contentTitle)
            .setContentText(message)
            .setTicker(message)
            .setWhen(when)
            .setAutoCancel(true);
    		Intent notificationIntent;
    		if(pauseReason!=null && pauseReason.equalsIgnoreCase(getResources().getString(R.string.wifi_disconnected_cellular_data))) notificationIntent = new Intent(getApplicationContext(), SettingsActivity.class);
    		else notificationIntent = new Intent(getApplicationContext(), OfflineActivity.class);
    		
    		
    		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT  | PendingIntent.FLAG_IMMUTABLE);
    		
    		mBuilder.setContentIntent(resultPendingIntent);
    		AppUtils.createQuietNotificationChannel(manager,"435264","Restore");
    		manager.notify(notificationId,mBuilder.build());
		}
	}
	
	/**
	 * Returns whether downloads are paused. A connection clears the pause only on Wi-Fi or when
	 * mobile data is allowed. Otherwise it pauses only while jobs are pending; with none pending,
	 * the paused flag is left as it was. A pause for low battery is kept.
	 */
	private boolean updatePauseState(){
		if(notifier==null) notifier = new NotificationHelper(getApplicationContext());
		if(AppUtils.isNetworkConnected(getApplicationContext())){
			online = true;
			if(this.isWifiConnected() || this.isMobileDataUpload()){
				// A battery pause survives a network change because its reason starts with
				// batteryBelowMessage. Only BatteryReceiver clears it, when the charger is plugged
				// in.
				if(pauseReason==null || !pauseReason.startsWith(batteryBelowMessage)){
					pauseReason = null;
					paused = false;
				}
			}else{
				int count = OfflineStore.countPending(getApplicationContext());
				notifier = new NotificationHelper(getApplicationContext());
				pauseReason = wifiDisconnectedMessage;
				if(count > 0){
					paused = true;
					// Cancelling the running task marks its job failed, so it is taken again first
					// once the pause lifts.
					pauseCurrentDownload();
					notifier.showPausedNotification(pauseReason);
				}
			}
		}else{
			pauseReason = noInternetMessage;
			int count = OfflineStore.countPending(getApplicationContext());
			notifier = new NotificationHelper(getApplicationContext());
			if(count > 0){
				paused = true;
				pauseCurrentDownload();
				notifier.showPausedNotification(pauseReason);
			}
		}
		return paused;
	}
	
	/**
	 * Reacts to connectivity changes without starting anything; downloads resume only on the next
	 * onHandleWork. On Wi-Fi it returns without touching the pause, while allowed mobile data
	 * clears any pause, including a battery one.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int count = OfflineStore.countPending(getApplicationContext());
			notifier = new NotificationHelper(getApplicationContext());
			if(AppUtils.isNetworkConnected(getApplicationContext())){
				online = true;
				if(isWifiConnected()) return;
				if(isMobileDataUpload()){
					pauseReason = null;
					paused = false;
					return;
				}else{
					pauseReason = wifiDisconnectedMessage;
					// Without pending jobs, the reason is updated but the pause flag and the
					// running task are left alone.
					if(count <= 0) return;
				}
			}else{
				pauseReason = noInternetMessage;
				if(count <= 0) return;
			}
			paused = true;
			pauseCurrentDownload();
			notifier.showPausedNotification(pauseReason);
		}
	}
	
	/**
	 * A plugged-in charger clears any pause. Below the threshold, the service pauses and notifies
	 * only while jobs are pending; otherwise the pause is undone at once. Any exception, such as a
	 * zero scale dividing by zero, is printed and ignored.
	 */
	private class BatteryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				int count = OfflineStore.countPending(getApplicationContext());
				notifier = new NotificationHelper(getApplicationContext());
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				if(plugged!=0) {
					boolean wasPaused = paused;
					pauseReason = null;
					paused = false;
					return;
				}
				if(isBatteryBelowThreshold(level, scale)) {
					int battercheckpref = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE).getInt("battercheckpref",0);
					pauseReason = batteryBelowMessage+battercheckpref+chargeToContinueMessage; 
					paused = true;
					if(count > 0){
						notifier.showNotification(pauseReason);
						pauseCurrentDownload();
					}else{
						pauseReason = null;
						paused = false;
					}
					
				}			
			}catch(Exception e){e.printStackTrace();}
	    }
	}
	
	/**
	 * False when no network is active, since getActiveNetworkType then returns null.
	 */
	boolean isWifiConnected(){
		Integer type = getActiveNetworkType();
		if(type!=null) return type.equals(ConnectivityManager.TYPE_WIFI);
		return false;
	}
	
	/**
	 * True when the stored "UploadMethod" text contains "data"; an unset preference counts as
	 * Wi-Fi only.
	 */
	boolean isMobileDataUpload(){
		SharedPreferences utilityPreferences = getSharedPreferences(AppUtils.getPrefsName(this),Context.MODE_PRIVATE);
		String methodPreference = utilityPreferences.getString("UploadMethod", "");
		if(methodPreference.contains("data")) return true;
		else return false;
		
	}
	
	/**
	 * Compares the battery percentage with the stored threshold. For example, level 15 of scale
	 * 100 against a threshold of 20 gives 15 < 20, so true. With the default threshold 0 it is
	 * never true.
	 */
	boolean isBatteryBelowThreshold(int level, int scale) {
		int percentage = (level * 100) / scale;
		int battercheckpref = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), Context.MODE_PRIVATE).getInt("battercheckpref",0);
		if(percentage<battercheckpref)return true;
		else return false;
	}
	
	public static void enqueueJob(Context context, Intent work, int jobId) {
        JobIntentService.enqueueWork(context, OfflineJobIntentService.class,jobId,work);
    }

	/**
	 * enqueueJob under the name the offline lists call.
	 */
	public static void enqueueWork(Context context, Intent work, int jobId) {
		enqueueJob(context, work, jobId);
	}
	
    /**
     * Builds the job path from the parent and name, for example "/docs" and "a.txt" give
     * "/docs/a.txt". Sync jobs are tracked under a "Sync" prefix. A path already in jobStates is
     * not re-added, and one whose store status is "finished" is not reset to "new".
     */
    public void queueDownload(Context context,String parentKey, String fileName, boolean isSync, String pl){
    	
    	deviceId = pl;
    	String filePath = parentKey.endsWith("/") ? parentKey+fileName: parentKey+"/"+fileName;
    	Intent it;
    	if(isSync){
    		
    		if(!jobStates.containsKey("Sync"+filePath)){
    			SyncResult res = new SyncResult(0,"new");
    			jobStates.put("Sync"+filePath, res);
    			if(!OfflineStore.getFieldByKey(context,fileName,filePath,"1").equalsIgnoreCase("finished"))	downloadQueue.updateSyncStatus(context,filePath, "new",deviceId);
    		}
    		 	        	
    		it = new Intent(context.getApplicationContext(), OfflineJobIntentService.class);
    		 	        	 
    	}else{
    		
    		if(!jobStates.containsKey(filePath)){
				SyncResult res = new SyncResult(0,"new");
				jobStates.put(filePath, res);
				if(!OfflineStore.getFieldByKey(context,fileName,filePath,"0").equalsIgnoreCase("finished")) downloadQueue.updateSyncStatus(context, filePath, "new",deviceId);
			}
    		it = new Intent(context, OfflineJobIntentService.class);
    	}
    	// Every job is enqueued under the same id, 99004. Each call only wakes the service, which
    	// then takes the next job from the store.
    	enqueueJob(context.getApplicationContext(), it, 99004);
    }
    
    /**
     * fileType "1" means a sync file, tracked as "Sync" plus the name. An unknown path is ignored,
     * and the running task is cancelled only when this path is the current job.
     */
    public void cancelJob(String fileName, String fileType){
		if(fileType.equals("1")) {
			if(!jobStates.containsKey("Sync"+fileName)) return;
			if(currentJobPath.equalsIgnoreCase("Sync"+fileName)) {
				if(downloadTask!=null) downloadTask.cancel(true);
			}
			jobStates.remove("Sync"+fileName);
		}else {
			if(!jobStates.containsKey(fileName)) return;
			if(currentJobPath.equalsIgnoreCase(fileName)) {
				if(downloadTask!=null) downloadTask.cancel(true);
			}
			jobStates.remove(fileName);
		}
		// Clearing downloading here lets startNextDownload begin another job before the cancelled
		// task reaches onDownloadError.
		if(currentJobPath.equalsIgnoreCase(fileType.equals("1") ? "Sync"+fileName : fileName)) downloading = false;
    }
    
	/**
	 * cancelJob under the name OfflineListingFragment calls.
	 */
	public void removeTasksWithpath(String fullPath, String isSync) throws IOException {
		cancelJob(fullPath, isSync);
	}

	/**
	 * queueDownload under the name the file lists and pagers call.
	 */
	public void addTasksWithpath(Context context, String parentKey, String fileName, boolean isSync, String pl) {
		queueDownload(context, parentKey, fileName, isSync, pl);
	}

	public void updateJobStatus(Context cx, String path, String status, String deviceId) {
		downloadQueue.updateSyncStatus(cx, path, status,deviceId);
	}
	
	/**
	 * Resets the shared state so startNextDownload can pick another job, and broadcasts 100 under
	 * the path without its sync prefix. If the service has already stopped, work is enqueued again
	 * so the queue keeps going.
	 */
	public void onDownloadFinished(Context cx, String message, String path, String deviceId) {
		downloading = false;
		currentJobPath="";
		downloadTask = null;
		updateJobStatus(cx, path, "finished", deviceId);
		broadcastProgress(path.startsWith("Sync") ? path.substring(4) : path, 100);
		if(!AppUtils.isServiceRunning(cx,"com.dordero.android.idriveonline.offline.OfflineJobIntentService"))
		{
			Intent it = new Intent(cx, OfflineJobIntentService.class);
			enqueueJob(cx.getApplicationContext(), it, 99004); 
		}
	}

	public void onDownloadError(Context cx, String message, String path, String deviceId){
		downloading = false;
		currentJobPath = "";
		// An invalid device id pauses all downloads, cancels the task and marks the job with that
		// status.
		if(message.equalsIgnoreCase("INVALID DEVICE ID")){
        	paused = true;
        	try{
        		if(downloadTask!=null){
        			downloadTask.cancel(true);
        			updateJobStatus(cx,path, "invalid_device_id",deviceId);
        		}
        	}catch (Exception e){}
        	downloading = false;
		}else {
			paused = false;
			// After maxRetries retries the job is marked not available, so the queue goes on to
			// the next job instead of picking this one again.
			Integer tries = failedTries.get(path);
			tries = tries == null ? 1 : tries + 1;
			failedTries.put(path, tries);
			// Needs downloadTask to still be set, so it is read before downloadTask is cleared
			// below. With maxRetries 2, failures one and two mark the job "failed" and the third,
			// 3 > 2, marks it "invalid_device_id".
			updateJobStatus(cx,path, tries > downloadTask.maxRetries ? "invalid_device_id" : "failed",deviceId);
		}
		downloadTask = null;
		// The task outlives onHandleWork, which returns right after starting it, so the service
		// may have stopped. Enqueuing again brings it back to start the next job.
		if(!AppUtils.isServiceRunning(cx,"com.dordero.android.idriveonline.offline.OfflineJobIntentService"))
		{
			Intent it = new Intent(cx, OfflineJobIntentService.class);
			enqueueJob(cx.getApplicationContext(), it, 99004); 
		}
   	}
	
	/**
	 * Cancels the running task and marks its job failed. With no task, every pending job in the
	 * store is marked failed instead. Either way downloading is cleared so a later onHandleWork
	 * can start again.
	 */
	public void pauseCurrentDownload(){
		try{
    		if(downloadTask!=null){
    			downloadTask.cancel(true);
    			updateJobStatus(getApplicationContext(),downloadTask.jobPath, "failed",deviceId);
    		}else{
    			downloadQueue.markPendingFailed(getApplicationContext());
    		}
			
    	}catch (Exception e){}
    	downloading = false;
	}
	
	public void cancelNotification(){
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}
	
	public Integer getActiveNetworkType(){
		Integer type = null;
		ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if(info !=null) type = info.getType();
		return type;
	}
	
	/**
	 * Sends the percentage as a string extra with the path, under the offline-progress action, for
	 * screens that show download progress.
	 */
	void broadcastProgress(String path, Integer pr){
		Intent it = new Intent("com.dordero.android.idriveonline.offlineprogress");
		it.putExtra("path", path);
		it.putExtra("progress", pr.toString());
		AppUtils.broadcastIntent(getApplicationContext(), it);
	}

	/**
	 * Both receivers are registered for the service's lifetime, from onCreate until onDestroy.
	 */
	void registerReceivers(){
		IntentFilter connFilter = new IntentFilter();
		connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connFilter.addCategory(Intent.CATEGORY_DEFAULT);
		connectivityReceiver = new ConnectivityReceiver();
		AppUtils.registerReceiverCompat(getApplicationContext(), connectivityReceiver, connFilter);
		
		IntentFilter batterFilter = new IntentFilter();
		batterFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		batterFilter.addCategory(Intent.CATEGORY_DEFAULT);
		batteryReceiver = new BatteryReceiver();
		AppUtils.registerReceiverCompat(getApplicationContext(), batteryReceiver, batterFilter);
	}
	
	void unregisterReceivers(){
		AppUtils.unregisterReceiverSafely(getApplicationContext(), connectivityReceiver);
		AppUtils.unregisterReceiverSafely(getApplicationContext(), batteryReceiver);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// Created on each call so DownloadTask can post toasts to the main thread. A pause found
		// here returns before any job is taken.
		mainHandler = new Handler(Looper.getMainLooper());
		if(updatePauseState()) return;
		startNextDownload();
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		registerReceivers();
		// These strings are built into pause reasons and compared against them later. They must be
		// loaded before the pause checks in onHandleWork run.
		wifiDisconnectedMessage = getResources().getString(R.string.wifi_disconnected_cellular_data);
		noInternetMessage = getResources().getString(R.string.internet_connection_not_available);
		chargeToContinueMessage = getString(R.string.charge_to_continue_downloads);
		batteryBelowMessage = getResources().getString(R.string.battery_below_percentage);
		pausedTitle = getResources().getString(R.string.offline_download_paused);
	}
	
	@Override
	public void onDestroy(){
		try {
			unregisterReceivers();
			super.onDestroy();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	public int onStartCommand(Intent it, int flag, int startId) {
		return super.onStartCommand(it, flag, startId);
	}
}
