/*
 * Uploads one user-chosen file to the server as an HTTPS POST and turns the server's reply into
 * outcomes reported to the owning SelectiveUploadService. startUpload runs prepareAndUpload, which
 * reads account settings and the file's detail map into fields. uploadFile then checks the file
 * and calls postFileRequest, retrying once after re-creating the dedup bucket when the reply names
 * an invalid device id. handleResponse then sorts the reply: account-level errors clear local data
 * and post a message to the service's result handler, per-file errors go to handleUploadFailure,
 * and success or an already-existing file records the checksum and is reported as skipped. The
 * constructor starts a background HandlerThread that startUpload quits when it finishes.
 */
package app.upload2;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.upload3.BackupNotificationHelper;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class SelectiveUpload {

	/**
	 * Prefix for log lines written when the server rejects the device id.
	 */
	private String logTag = SelectiveUpload.class.getSimpleName() + "------>>";
	private BackupNotificationHelper listener = null;
	/**
	 * Set from outside through setCancelled. postFileRequest checks it before each buffer write,
	 * and every handleUploadFailure call passes it on.
	 */
	private boolean cancelled = false;
	/**
	 * Becomes true only when the bytes written equal the declared file size.
	 */
	private boolean uploadFinished = false;
	/**
	 * Expected keys are filepath, filename, uploadpath, filesize, fileornt, filemd5, filedate,
	 * uploadfilemime and filelocation.
	 */
	private HashMap<String, String> fileDetails = null;
	/**
	 * Taken from the details map in the constructor. The fields below it are filled by
	 * prepareAndUpload, so handleResponse must run after that method to see real values.
	 */
	private String filePath = "";
	private String uploadPath = "";
	private String fileName = "";
	private String fileMd5 = "";
	private String fileTitle = "";
	private String fileSize = "";
	
	private long progressBytes = 0;
	/**
	 * Set to 0 in uploadFile before the first post, and that same value is reused on the retry.
	 */
	private Long fileOffset;
	private String fileDate = "0";
	
	/**
	 * Replaced by the filelocation entry and sent as the lc member of the capture_time header.
	 */
	String fileLocation = "x";
	
	
	private SelectiveUploadService manager;

	private volatile SharedPreferences prefs = null;
	/**
	 * When this is "yes", the p header carries only a path suffix plus the device id, and the
	 * invalid-device-id retry is allowed.
	 */
	private String dedupEnabled = "no";
	private String deviceId = "";
	/**
	 * Runs on the background looper created in the constructor and turns messages carrying a
	 * "value" int into progress updates.
	 */
	private ProgressHandler progressHandler;
	private Looper looper;

	/**
	 * The details map must be non-null here because its filepath is read at once. The dedup flag
	 * is read only once, while the device id is read again for every request.
	 */
	public SelectiveUpload(HashMap<String, String> fileDetails, SelectiveUploadService manager, BackupNotificationHelper _listener) {
		this.fileDetails = fileDetails;
		filePath = fileDetails.get("filepath");
		this.manager = manager;
		this.listener = _listener;
		
		prefs = AppPrefs.getPreferences();
		dedupEnabled = prefs.getString("dedup", "no");
		deviceId = prefs.getString("device_id_byserver", "");
		HandlerThread thread = new HandlerThread("Progress Selective Upload", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		looper = thread.getLooper();
		progressHandler = new ProgressHandler(looper);
	}
	/**
	 * The order of the checks matters. Empty and HTML error replies come first, then null, then
	 * exact or substring account errors, and only then is the reply parsed as XML. Account-level
	 * errors return without calling handleUploadFailure, so they show only the result message.
	 */
	private void handleResponse(String responseXMLString){
		// An empty reply is caught here, so the next branch only ever sees null.
		if(responseXMLString != null &&(responseXMLString.contains("<html><head><title>Apache Tomcat") || responseXMLString.equalsIgnoreCase(""))){
			if(responseXMLString.contains("<html><head><title>Apache Tomcat")){
				AppLogger.appendLog(manager.getApplicationContext(), "upload response with different format");
			}
			// Removes the queued row before reporting the failure, so an empty reply or an HTML
			// error page drops this entry from the selective upload table.
			deleteUploadRecord(manager.getApplicationContext(),filePath,uploadPath);
			manager.handleUploadFailure(responseXMLString, filePath, "", fileDetails,cancelled);
		}else if(responseXMLString == null || responseXMLString.equalsIgnoreCase("")) {
			manager.handleUploadFailure(responseXMLString, filePath, "", fileDetails,cancelled);
		} else if(responseXMLString.equalsIgnoreCase("invalid username or password") || responseXMLString.equalsIgnoreCase("INVALID PASSWORD")) {
			
			// Local data is cleared before the message is posted. The return skips any per-file
			// failure report.
			AppUtils.deleteAllData(manager.getApplicationContext());
			
			// Each account message is posted to manager.resultHandler with the localized text
			// under the "result" key. Any exception while building or sending it is swallowed.
			Message message;
			try {
				message = Message.obtain();
				Bundle msgBundle = new Bundle();
				String resultText = manager.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE);
				msgBundle.putString("result", resultText);
				message.setData(msgBundle);
				manager.resultHandler.sendMessage(message);
			} catch (Exception e) {
			}
			return;
		} else if(responseXMLString.indexOf("INVALID SERVER ADDRESS") != -1){
			// The new login runs on its own thread, so the failure is reported at once without
			// waiting for a new server address.
			reloginAndRetry();
			manager.handleUploadFailure(responseXMLString, filePath, "", fileDetails,cancelled);
		} else if(responseXMLString.indexOf("ACCOUNT NOT YET CONFIGURED") != -1){

			try {
				Message message = Message.obtain();
				Bundle msgBundle = new Bundle();
				String resultText = manager.getApplicationContext().getResources() .getString(R.string.accountnotyetconfigured);
				msgBundle.putString("result", resultText);
				message.setData(msgBundle);
				manager.resultHandler.sendMessage(message);
			} catch (Exception e) {
			}
			// This branch posts the message first and clears the data afterward, the reverse of
			// the other account branches.
			AppUtils.deleteAllData(manager.getApplicationContext());
			return;
		} else if(responseXMLString.equalsIgnoreCase("you are trying to access a canceled account.")) {

			// This branch has no return, but nothing runs after the if-chain, so it ends the same
			// way as the others.
			AppUtils.deleteAllData(manager.getApplicationContext());
			
			Message message;
			try {
				message = Message.obtain();
				Bundle msgBundle = new Bundle();
				String resultText = manager.getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account);
				msgBundle.putString("result", resultText);
				message.setData(msgBundle);
				manager.resultHandler.sendMessage(message);
			} catch (Exception e) {
				return;
			}
			
		} else if(responseXMLString.indexOf("ACCOUNT IS BLOCKED") != -1){
			// Only while publicFlag is set does a blocked-account reply clear data and notify. The
			// flag is then cleared, so later blocked replies just return.
			if(manager.publicFlag) {
				
				AppUtils.deleteAllData(manager.getApplicationContext());
				
				try {
					Message message = Message.obtain();
					Bundle msgBundle = new Bundle();
					String resultText = manager.getApplicationContext().getResources() .getString(R.string.account_blocked);
					msgBundle.putString("result", resultText);
					message.setData(msgBundle);
					manager.resultHandler.sendMessage(message);
				} catch (Exception e) {
				}
				
				manager.publicFlag = false;
				
			}
			return;
		} else if(responseXMLString.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			
			AppUtils.deleteAllData(manager.getApplicationContext());
			
			Message message;
			try {
				message = Message.obtain();
				Bundle msgBundle = new Bundle();
				String resultText = manager.getApplicationContext().getResources() .getString(R.string.MSG_AUTHEHTICATION_FAILED);
				msgBundle.putString("result", resultText);
				message.setData(msgBundle);
				manager.resultHandler.sendMessage(message);
			} catch (Exception e) {
			}
			return;
			
		}else if(responseXMLString.equalsIgnoreCase("fail")) {
			// "fail" is also what postFileRequest returns when the connection or stream fails and
			// what uploadFile returns on an exception. It is passed through as the failure
			// message.
			manager.handleUploadFailure(responseXMLString, filePath, "fail", fileDetails,cancelled);
		} else if(responseXMLString.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			// Maintenance only posts a message. No failure is reported and the queued row is left
			// alone.
			Message message = null;
			try {
				message = Message.obtain();
				Bundle msgBundle = new Bundle();
				String resultText = manager.getApplicationContext().getResources() .getString(R.string.ERROR_ACCOUNT_MAINTENANCE);
				msgBundle.putString("result", resultText);
				message.setData(msgBundle);
				manager.resultHandler.sendMessage(message);
			} catch (Exception e) {
			}
		} else if(responseXMLString.equalsIgnoreCase(manager.getApplicationContext().getResources() .getString(R.string.server_error_connection_msg))) {
			Message message;
			try {
				message = Message.obtain();
				Bundle msgBundle = new Bundle();
				String resultText = manager.getApplicationContext().getResources() .getString( R.string.server_error_connection_msg);
				msgBundle.putString("result", resultText);
				message.setData(msgBundle);
				manager.resultHandler.sendMessage(message);
			} catch (Exception e) {
			}	
		} else {
			// Everything not matched above is treated as an XML reply and parsed for its message,
			// error description and fields.
			ResponseParser responseParser = new ResponseParser(16, manager.getApplicationContext(),uploadPath);
			
			// The trimmed comparison catches "fail" with surrounding whitespace, which the exact
			// check above does not match.
			if(responseXMLString.trim().equalsIgnoreCase("fail")) {
				manager.handleUploadFailure(responseXMLString, filePath, "fail", fileDetails,cancelled);
				return;
			}
			try {
				
				responseParser.parseXmlString(responseXMLString);

				String uploadResMesg = responseParser.getMessage();
				String uploadErrorDesc = responseParser.getErrorDesc();

				Hashtable<String, String> paramsHash = new Hashtable<String, String>();
				paramsHash = responseParser.getResponseFields();
				
				String rFileName = paramsHash.get("filename");
				String rFileLmd = paramsHash.get("lmd");
				String rFileSize = paramsHash.get("filesize");
				
				// An empty parsed message is reported as a failure carrying the no-internet text.
				if(uploadResMesg.trim().equals("")) {
					
					manager.handleUploadFailure(responseXMLString, filePath, AppUtils.getNoInternetMessage(manager.getApplicationContext()), fileDetails,cancelled);
					return;
					
				} else if(uploadResMesg.trim().equalsIgnoreCase("fail")) {
					
					// On a full quota, the flag is committed synchronously and 100 is broadcast
					// with the quota text. The status notification is then swapped for a paused
					// one before the failure is reported below with the server's description.
					if(uploadErrorDesc != null && uploadErrorDesc.trim().equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
						
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("isquotafull", "true");
						editor.commit();
						manager.sendProgressBroadcast(filePath, 100,manager.getApplicationContext().getResources().getString(R.string.MESG_QUOTA_FULL),uploadPath,fileTitle,fileSize);
						
						if(listener != null) {
							listener.cancelStatusNotification();
							String message = manager.getApplicationContext().getResources().getString(R.string.QUOTA_FULL_PAUSED);
							listener.showBackupPausedNotification(message);
								
						}
						
					} else {
						
						
						// A missing or blank description falls back to the generic upload error
						// text.
						if(uploadErrorDesc == null || uploadErrorDesc.equals("")) {
							uploadErrorDesc = manager.getApplicationContext().getResources().getString(R.string.ERROR_UPLOAD);
						}
						
					}
					
					manager.handleUploadFailure(responseXMLString, filePath, uploadErrorDesc, fileDetails,cancelled);
					return;
					
				}
				// The ERROR branches below have no try around them except where shown. Any
				// exception, such as a null description from getErrorDesc reaching
				// equalsIgnoreCase, lands in the catch at the end and is reported as a plain
				// failure.
				if(uploadResMesg.trim().equalsIgnoreCase("ERROR")) {
					String errorMessage = "";
					errorMessage = responseParser.getErrorDesc();
					// An existing file counts as done. Its checksum is stored just as on success,
					// and it is reported through handleUploadSkipped instead of as a failure.
					if (errorMessage.equalsIgnoreCase("FILE ALREADY EXISTS")) {
						// insert md5 record in case of Existing files also
						String path;
						
						// The name is joined to the destination with exactly one slash. For
						// example, "/Photos/" or "/Photos" with "a.jpg" both give "/Photos/a.jpg".
						if(uploadPath != null && uploadPath.endsWith("/")){
							path = uploadPath + fileName;
						}else{
							path = uploadPath + "/" + fileName; 
						}
						try {
							AppUtils.insertMd5Record(path, fileMd5,uploadPath,manager.getApplicationContext());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						 manager.handleUploadSkipped(filePath, uploadPath);
						 return;
						} 
					else if(errorMessage.equalsIgnoreCase("invalid username or password") || errorMessage.equalsIgnoreCase("INVALID PASSWORD"))
					{
						// No return follows this branch, but nothing else runs after the if-chain,
						// so control reaches the final return.
						AppUtils.deleteAllData(manager.getApplicationContext());
						
						Message m = Message.obtain();
						Bundle bd = new Bundle();
						String resultText = manager.getApplicationContext().getResources().getString( R.string.ERROR_PASSWORD_CHANGE);
						bd.putString("result", resultText);
						m.setData(bd);
						manager.resultHandler.sendMessage(m);
						
					}
					else if(errorMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {
						AppUtils.deleteAllData(manager.getApplicationContext());
						
						Message m = Message.obtain();
						Bundle bd = new Bundle();
						String resultText = manager.getApplicationContext().getResources().getString( R.string.try_to_access_cancelled_account);
						bd.putString("result", resultText);
						m.setData(bd);
						manager.resultHandler.sendMessage(m);
					}
					else if(errorMessage.indexOf("ACCOUNT IS BLOCKED") != -1) {
						
						// Follows the same publicFlag rule as the plain-text blocked-account
						// branch above.
						if(manager.publicFlag) {
							
							AppUtils.deleteAllData(manager.getApplicationContext());
							
							try {
								Message message = Message.obtain();
								Bundle msgBundle = new Bundle();
								String resultText = manager.getApplicationContext().getResources() .getString(R.string.account_blocked);
								msgBundle.putString("result", resultText);
								message.setData(msgBundle);
								manager.resultHandler.sendMessage(message);
							} catch (Exception e) {
							}
							
							manager.publicFlag = false;
							
						}
						return;
					} else if(errorMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						
						AppUtils.deleteAllData(manager.getApplicationContext());
						
						Message message;
						try {
							message = Message.obtain();
							Bundle msgBundle = new Bundle();
							String resultText = manager.getApplicationContext().getResources() .getString(R.string.MSG_AUTHEHTICATION_FAILED);
							msgBundle.putString("result", resultText);
							message.setData(msgBundle);
							manager.resultHandler.sendMessage(message);
							
						} catch (Exception e) {
						}
						return;
						
					} else if(errorMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
						
						// The address refresh runs in the background, and the failure is reported
						// right away.
						reloginAndRetry();
						manager.handleUploadFailure(responseXMLString, filePath, "", fileDetails,cancelled);
						return;
						
					} else if(errorMessage.indexOf("ACCOUNT NOT YET CONFIGURED") != -1){

						try {
							Message message = Message.obtain();
							Bundle msgBundle = new Bundle();
							String resultText = manager.getApplicationContext().getResources() .getString(R.string.accountnotyetconfigured);
							msgBundle.putString("result", resultText);
							message.setData(msgBundle);
							manager.resultHandler.sendMessage(message);
						} catch (Exception e) {
						}
						
						AppUtils.deleteAllData(manager.getApplicationContext());
						
						return;
					} else if(errorMessage.indexOf("Your account is temporarily unavailable") != -1) {
						
						Message message = null;
						try {
							message = Message.obtain();
							Bundle msgBundle = new Bundle();
							String resultText = manager.getApplicationContext().getResources() .getString(R.string.ERROR_ACCOUNT_MAINTENANCE);
							msgBundle.putString("result", resultText);
							message.setData(msgBundle);
							manager.resultHandler.sendMessage(message);
						} catch (Exception e) {
						}
						return;
						
					} else if(errorMessage.indexOf("INCOMPLETE UPLOAD") != -1) {

						// The upload is not complete on the server; it only counts as done when the local progress reached 100
						Integer progress =manager.getProgress(filePath);
						
						// Null means the service holds no progress for this path. That case is
						// treated the same as a partial upload and reported with "fail".
						if(progress != null){
							
							AppLogger.appendLog(manager.getApplicationContext(),  "progress for "+fileDetails.get("filename")+":"+progress);
							
							if(progress == 100){
								manager.handleUploadFailure(responseXMLString, filePath, "", fileDetails,cancelled);
							}else{
								manager.handleUploadFailure(responseXMLString, filePath, "fail", fileDetails,cancelled);
							}
							
						}else{
							AppLogger.appendLog(manager.getApplicationContext(),  "progress for "+fileDetails.get("filename")+"is null");
							manager.handleUploadFailure(responseXMLString, filePath, "fail", fileDetails,cancelled);
						}
						return;
					} else {
						// Any other error description is reported as a failure with an empty
						// message.
						manager.handleUploadFailure(responseXMLString, filePath, "", fileDetails,cancelled);
						return;
					}
				} 
				else if(uploadResMesg.trim().equalsIgnoreCase("SUCCESS")){

					String path;
					// Uses the same single-slash join as the existing-file branch to build the key
					// for the checksum record.
					if(uploadPath != null && uploadPath.endsWith("/")){
						path = uploadPath + fileName;
					}else{
						path = uploadPath + "/" + fileName; 
					}
					
					
					//insert md5 record
					try {
						AppUtils.insertMd5Record(path, fileMd5,uploadPath,manager.getApplicationContext());
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(manager!=null){
						try{
							// Broadcasts 100 with "SUCCESS" before the completion is handed to
							// handleUploadSkipped. A failed broadcast does not stop that hand-off.
							manager.sendProgressBroadcast(filePath, 100, "SUCCESS",uploadPath,fileTitle, fileSize);	
						}catch(Exception e){
						}
						manager.handleUploadSkipped(filePath, uploadPath);
					}
					else{
						// Without a manager, the success is counted in preferences instead. Both
						// upload_filecount and uploadsuccess_count go up by one, and each is
						// committed.
						SharedPreferences.Editor editor = prefs.edit();
						int fileCount = prefs.getInt("upload_filecount", 0);
						fileCount = fileCount + 1;
						
						editor.putInt("upload_filecount", fileCount);
						editor.commit();
						
						int suc = prefs.getInt("uploadsuccess_count", 0);
						suc = suc+1;
						editor.putInt("uploadsuccess_count", suc);
						editor.commit();
					}
					return;
				}
				// Any other parsed message ends here with nothing reported; parse exceptions
				// are reported as failures below.
				return;
			}
			catch (Exception e) {
				// Any exception while parsing or handling the reply becomes a failure with an
				// empty message.
				manager.handleUploadFailure(responseXMLString, filePath, "", fileDetails,cancelled);
			}
		
		}
	
	}
	
	/**
	 * Removes the file with the given name from the compressed selective directory. A missing file
	 * is ignored, and the result of the delete is not checked.
	 */
	private void deleteTempFile(String fileName){	
		String compressedDir = AppUtils.getCompSelectiveDirectory(manager.getApplicationContext());
		File file = new File(compressedDir + File.separator + fileName);
		if(file.exists()){
			file.delete();
		}
	}
	/**
	 * Only refreshes the server address, on a new thread, using the stored username and password.
	 * Nothing waits for it and the upload is not repeated here.
	 */
	private void reloginAndRetry(){
		Runnable bt = new Runnable() {

			@Override
			public void run() {
				// log in again to get the server address
				if(manager!=null){
					String username = prefs.getString("username", "");
					String password = prefs.getString("password", "");
					Context appContext = manager.getApplicationContext();
					HttpUtils.getServerAddress2(username, password, appContext, false);
				}
			}
		};
		Thread t = new Thread(bt);
		t.start();
	}
	/**
	 * Streams the file as a chunked POST body, with account and file metadata sent as request
	 * headers. It returns every reply line joined without separators, or "fail" if anything throws
	 * before the reply is fully read. The p header carries whatever the caller passes as
	 * file_path.
	 */
	private String postFileRequest(String address,Long fileOffset,File inFile,String fileNameT,String fileSizeT,String checkSum,String fileDate,String fileOrientation,String file_path,String loginID,String pwd,String pvtKey,String modifiedDate,String mimeType,String capture_date,String location,String mediaType){
		HttpsURLConnection conn = null;
		DataOutputStream dos = null;
		InputStream is = null;
		FileInputStream fs = null;
		byte[] buffer = new byte[1024 * 8];
		long byteSent = 0;
		// This gives a 180-second read timeout, alongside the 60-second connect timeout set below.
		String strTimeout = "180";
		String responseStr = "fail";
		// Reading the id again for each request means a retry sees any device id stored since this
		// object was built.
		deviceId = prefs.getString("device_id_byserver", "");
		try {
			URL url = new URL(address);

			conn = (HttpsURLConnection) url.openConnection();
			// Each certificate or key setup error becomes an IOException with a localized message.
			// The catch below only prints it, so the result stays "fail".
			try {
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(manager.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(manager.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(manager.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(manager.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(manager.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			conn.setReadTimeout(Integer.parseInt(strTimeout) * 1000);
			conn.setConnectTimeout(60 * 1000);
			conn.setDoOutput(true); // Allow Outputs
			conn.setDoInput(true); // Allow Inputs
			conn.setAllowUserInteraction(false);
			// Chunked mode sends the body in 1024-byte chunks, so it is not buffered whole in
			// memory and no content length has to be set first.
			conn.setChunkedStreamingMode(1024);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android"+"("+AppUtils.getVersionName(manager.getApplicationContext())+")");
			conn.setRequestProperty("uid", loginID);
			// The password and the private key are URL-encoded as UTF-8 before being placed in
			// headers.
			conn.setRequestProperty("pwd", URLEncoder.encode(pwd, "UTF-8"));
			if (pvtKey != null && !pvtKey.equals("")) {
				conn.setRequestProperty("pvtkey",URLEncoder.encode(pvtKey, "UTF-8"));
			}
			// With dedup on, p holds only the suffix from getPathSuffix and the server-issued
			// device id is added. Otherwise p holds the full value given.
			if(dedupEnabled.equalsIgnoreCase("yes")){
				conn.setRequestProperty("p", URLEncoder.encode(AppUtils.getPathSuffix(file_path), "UTF-8"));
				conn.setRequestProperty("device_id", URLEncoder.encode(deviceId, "UTF-8"));
			}else{
				conn.setRequestProperty("p", URLEncoder.encode(file_path, "UTF-8"));
			}
			conn.setRequestProperty("isRootUpload", "true");
			conn.setRequestProperty("file_name",URLEncoder.encode(fileNameT, "UTF-8"));
			AppLogger.appendLog(manager.getApplicationContext(),  "Adding file_size header for:"+fileNameT+":"+fileSizeT+":from makeHttpPostRequestUsingClient_UrlConnection()");
			conn.setRequestProperty("file_size", fileSizeT);
			conn.setRequestProperty("ornt", fileOrientation);
			conn.setRequestProperty("async", "yes");
			// Photo_MD5 and Camera_upload are sent only for the older backup approach. The
			// checksum itself always goes in the chk header.
			if(!AppUtils.isNewBackupApproach(manager.getApplicationContext())){
				conn.setRequestProperty("Photo_MD5", checkSum);
				conn.setRequestProperty("Camera_upload", "Yes");
			}
			// JSON object for the capture_time header
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("ct", fileDate).put("lc", location);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The JSON's double quotes are swapped for single quotes. For example,
			// {"ct":"5","lc":"x"} is sent as {'ct':'5','lc':'x'}.
			conn.setRequestProperty("capture_time", jsonObject.toString().replace("\"", "'"));
			conn.setRequestProperty("file_lmd", modifiedDate);
			conn.setRequestProperty("chk", checkSum);

			dos = new DataOutputStream(conn.getOutputStream());

			fs = new FileInputStream(inFile);
			
			int len = 0;
			// The caller passes the file's real length here. For an empty file the read loop never
			// runs, so no division happens, and 0 equals 0 marks the upload complete.
			long fil = Long.parseLong(fileSizeT);
			
			// The cancel check comes before the write, so the buffer just read is dropped and
			// sending stops early.
			while ((len = fs.read(buffer)) >= 0) {
				if(cancelled){
					break;
				}
				
				byteSent += len;
				dos.write(buffer, 0, len);

				try {
					// Progress is a whole percent of the bytes written so far. For example, 8192
					// of 32768 bytes gives 25.
					publishProgress((int) ((100 * byteSent / fil)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Only a full send marks the row's uploadstatus as "1" and clears
			// manager.uploadRunning. A cancelled or short send leaves both untouched.
			if (fil == byteSent) {
				updateUploadStatus(manager.getApplicationContext(),filePath,uploadPath,"1");
				
				uploadFinished = true;
				manager.uploadRunning = false;
			}
			
			// Even after a cancel, the body is closed and the server's reply is still read.
			dos.flush();
			dos.close();

			is = conn.getInputStream();
			
			
			// retrieve the response from server
			if (is != null) {
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(is));
				String lastLine;
				lastLine = "";
				String str = "";
				StringBuffer buff = new StringBuffer();

				// Lines are joined with no separator, so "<a>" followed by "</a>" becomes
				// "<a></a>".
				while ((lastLine = rd.readLine()) != null) {
					str += lastLine;
					buff = buff.append(str);
					str = "";
				}
				str = buff.toString();

				responseStr = str;
				
			}
			
			
		}catch (IOException io) {
			
			// The exception is rethrown and caught at once, so it is only printed. responseStr
			// keeps "fail", which includes HTTP error statuses, since getInputStream throws on
			// those.
			try {
				String errorMsg = io.getMessage();
				if (errorMsg != null)
					throw new IOException(errorMsg);
				else
					throw new IOException(manager.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
			} catch (IOException e) {
				e.printStackTrace();
			}
				
		} 
		
		catch (Exception e) {
		} finally {
			
			try
			{
				if(fs != null){
					fs.close();
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
			
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try
			{
				// On the normal path the output stream was closed above; here it is closed again
				// in case an error or cancel skipped that.
				if(dos != null)
				{
					dos.close();
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
			if(conn != null){
				conn.disconnect();
			}

		}

		return responseStr;
	
	}
	/**
	 * Only values from 1 to 100 are forwarded. A first chunk of a large file, such as 8192 of
	 * 1,000,000 bytes, rounds to 0 and is skipped. Reaching 100 also marks the path as finished.
	 * This runs on the uploading thread.
	 */
	private	void publishProgress(Integer newProgress){


		if(newProgress > 0 && newProgress<=100){
			manager.updateProgress(filePath, newProgress);
			if(newProgress.intValue() == 100){
				manager.setUploadState(filePath, "finished");
			}
			manager.sendProgressBroadcast(filePath,newProgress,"",uploadPath, fileTitle, fileSize);
		}
	}
	private void deleteUploadRecord(Context context,String uploadSourcePath,String destination){
		// Both paths are escaped with sqlEscapeString. An empty destination leaves out the second
		// condition, so every row for that source path is removed.
		String where = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(uploadSourcePath);
		if(!(destination.equals(""))){
			where += " AND uploaddestpath = " + DatabaseUtils.sqlEscapeString(destination);
		}
		try{
			context.getContentResolver().delete(MyIDriveOnlineProvider.selectiveUploadInfoUri,where, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		// This call uses the instance's uploadPath and fileName rather than the arguments, and
		// sets their status to "0".
		AppUtils.updateDownloadRecord(context, uploadPath, fileName, "0");
	}
	/**
	 * Reads the server name, credentials, private key and face server name from preferences, and
	 * encrypts the key only when it is non-empty. It then copies the file details into fields
	 * before uploading. The temp copy is deleted after every attempt that had details. Without
	 * details, all rows for the path are deleted and "" is returned, which handleResponse treats
	 * as an empty-reply failure.
	 */
	private String prepareAndUpload(String filePath){

		String responseString = "";

		SharedPreferences sp = prefs;
		String url = sp.getString("servername", "");
		String userName = sp.getString("username", "");
		String pwd = sp.getString("password", "");
		String pvtKey = sp.getString("encpassword", "");
		String faceServerName = sp.getString("faceservername", "");

		pvtKey = pvtKey != null && !pvtKey.equalsIgnoreCase("") ? AppUtils.encryptPassword(manager.getApplicationContext(), pvtKey) : pvtKey;

		if(fileDetails != null) {
			fileName = fileDetails.get("filename");
			fileTitle =  fileName;
			uploadPath =  fileDetails.get("uploadpath");
			fileSize =  fileDetails.get("filesize");
			
			String orientation = fileDetails.get("fileornt");
			fileMd5 = fileDetails.get("filemd5");
			fileDate = fileDetails.get("filedate");
			String mimeType = fileDetails.get("uploadfilemime");
			fileLocation = fileDetails.get("filelocation");
			// Marks the file as started before any bytes are sent.
			AppUtils.setUploadStatus(manager.getApplicationContext(),fileName,uploadPath,"started");
			
				responseString= uploadFile(url,uploadPath,filePath,fileSize,fileName,userName,pwd,pvtKey,orientation,fileMd5,fileDate,mimeType,fileLocation,faceServerName);
				deleteTempFile(fileName);						
		} else {
			deleteUploadRecord(manager.getApplicationContext(),filePath,"");
			AppLogger.appendLog(manager.getApplicationContext(),  "calling decrement_noOfThreadsRunning() for:fileDetails = null");
		}
		return responseString;
	}
	/**
	 * Sets uploadstatus only on rows matching both the source path and the destination. Errors are
	 * printed and otherwise ignored.
	 */
	private void updateUploadStatus(Context context,String uploadFileName,String destination,String status){
		String where = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(uploadFileName);
		where += " AND uploaddestpath = " + DatabaseUtils.sqlEscapeString(destination);
		try{
		ContentValues cv =  new ContentValues();
		cv.put("uploadstatus", status);
  		context.getContentResolver().update(MyIDriveOnlineProvider.selectiveUploadInfoUri, cv,where, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Posts to the postFile endpoint on the configured server host. It returns null for a missing
	 * or unreadable file, "fail" on an exception, or else the raw reply text.
	 */
	private String uploadFile(String serverAddress,String uploadDir,String fullFilePath,String fileSize,String fileName,String uid,String pwd ,String encpwd,String orientation,String md5,String fileData,String fileMme,String location,String faceServerName  ){

		String outputString = "";

		String remoteAddr = "https://"+serverAddress+"/evs/v1/postFile"; 

		String lastModified = AppUtils.getLastModifiedString(fullFilePath);

		AppUtils.getMimeType(fileName);

		File targetFile = new File(fullFilePath);

		try {
			// A missing file, a non-regular file or one that cannot be read has its queued row
			// removed. The null result then becomes a plain failure in handleResponse.
			if(!targetFile.exists() || !targetFile.canRead() || !targetFile.isFile()){
				deleteUploadRecord(manager.getApplicationContext(), fullFilePath, uploadDir);
				AppLogger.appendLog(manager.getApplicationContext(),  "calling decrement_noOfThreadsRunning() for:file unable to read");
				
				return null;
			}
			// The size sent is the file's current length on disk, not the filesize from the
			// details map.
			String fileLength = "" + targetFile.length();
			String responseString = postFileRequest(remoteAddr, fileOffset = 0L, targetFile,fileName,fileLength,md5,fileData,orientation,uploadDir,uid,pwd,encpwd,lastModified,fileSize,fileMme,location,faceServerName);
			
			
			ResponseParser responseParser = new ResponseParser(31, manager.getApplicationContext());
			
			responseParser.parseXmlString(responseString);
			
			String responseMesg = responseParser.getMessage();
			
			// A retry happens only once, and only when all three hold: the message is ERROR, the
			// description contains INVALID DEVICE ID in any case, and dedup is on. Bucket creation
			// must also return SUCCESS. Otherwise the first reply is kept, and a retried reply is
			// not checked again.
			if(responseMesg.equalsIgnoreCase("ERROR") && (responseParser.getErrorDesc().toUpperCase().contains("INVALID DEVICE ID")) && (dedupEnabled.equalsIgnoreCase("yes"))){
				AppLogger.appendLog(manager.getApplicationContext(), logTag+"INVALID DEVICE ID");
				BucketDedupCreator bck = new BucketDedupCreator();
				String result = bck.createBucketDedup2(manager.getApplicationContext(),false);
				if(result.equalsIgnoreCase("SUCCESS")){
					responseString = postFileRequest(remoteAddr, fileOffset, targetFile,fileName,fileLength,md5,fileData,orientation,uploadDir,uid,pwd,encpwd,lastModified,fileSize,fileMme,location,faceServerName);
				}
			}
			
			outputString = responseString;
			
		} catch (Exception e) {
			AppLogger.appendLog(manager.getApplicationContext(),  "Exception is---"+ fileName +":" + e.getMessage());
			e.printStackTrace();
			outputString = "fail";
		}
		return outputString;
	}
	/**
	 * Package-private switch that the service flips. The send loop in postFileRequest reads it
	 * between buffer writes.
	 */
	void setCancelled(boolean cancelled)
	{
		this.cancelled=cancelled;
		
	}
	/**
	 * Blocks for the whole upload, so it needs a worker thread because Android forbids network
	 * access on the main thread. An exception during preparation becomes a null reply. The finally
	 * block quits the progress looper even if handling the reply throws.
	 */
	public void startUpload(){
		String uploadResponse = null;
		try {
			uploadResponse = prepareAndUpload(filePath);
		} catch (Exception e) {
			e.getStackTrace();
			uploadResponse = null;
		}
		try {
			handleResponse(uploadResponse);
		} finally {
			looper.quit();
		}
	}

	/**
	 * Applies the same 1 to 100 filter and finished marking as publishProgress, but on the
	 * background looper. Any error is logged with just the file name after the last slash.
	 */
	private class ProgressHandler extends Handler{
		public ProgressHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg){
			int value = msg.getData().getInt("value");
			Log.e("progress","--> "+value);
			if(manager!=null){
				try{
					Integer newProgress = value;
					if(newProgress > 0 && newProgress<=100){
						manager.updateProgress(filePath, newProgress);
						if(newProgress.intValue() == 100){
							manager.setUploadState(filePath, "finished");
						}
						manager.sendProgressBroadcast(filePath,value,"",uploadPath, fileTitle, fileSize);
					}
				}
				catch(Exception e){
					AppLogger.appendLog(manager.getApplicationContext(), "Exception while publishing progress:"+filePath.substring(filePath.lastIndexOf("/")+1));
					e.printStackTrace();
				}

			}

		}
	}
}
