/*
 * Uploads one queued local file to the sync server on a dedicated thread and turns the server's
 * reply into success, failure or account-level actions on the owning service. run() starts a
 * background HandlerThread for progress messages, then startUploadProcess() reads credentials and
 * file details, and upload() picks a route: images of at least 500 KiB may first be re-encoded as
 * JPEG, files under 5 MiB go up in one POST, and larger files get or resume an upload id and are
 * streamed by PUT from a byte offset. Both transfer methods post percentages through
 * publishProgress to ProgressUploadHandler, which forwards them to the service.
 * completeUploadProcess() then parses the response text and calls the service's onSuccess or
 * onFailure, shows toasts, or wipes local data. finish() runs last and clears every reference, so
 * an instance is good for a single upload.
 */
package com.dordero.android.idriveonline.upload;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.UploadStatus;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles one file path. Calling start() runs run() on this thread, and the fields
 * below carry per-upload state from method to method, so an instance must not be reused.
 */
public class SyncUploadHandler extends Thread {
	/**
	 * Local path of the file being uploaded. It is the key for the service's status, progress and
	 * database rows for this upload, even when a compressed copy is what is actually sent.
	 */
	private String path;
	/**
	 * The upload id and auth token come from getUploadID, from the database row, or from the
	 * resumable preferences. They are sent as headers on the PUT and as form fields to the
	 * uploaded-size check.
	 */
	private String myUploadID;
    private String myUploadAuth;
    /**
     * Byte offset where the PUT starts. It is 0 for a fresh large upload, or the server's
     * uploaded_file_size as set by checkUploadedSize when resuming.
     */
    private Long number_uploaded_bytes;
    /**
     * Both are created in run() and set to null by finish(), so publishProgress can only work
     * between those two points.
     */
    private Looper looper;
    private ProgressUploadHandler progressUploadHandler;
	private SyncUploadIntentService service ;
	private SyncNotificationHelper mSyncNotificationHelper = null;
	/**
	 * Volatile because cancelUpload writes it from another thread while the transfer loops read it
	 * on this one.
	 */
	private volatile boolean isCancel = false;
	private boolean isRequestCompleted = false;
	/**
	 * Details map returned by Utility for the path. It is handed back unchanged to every
	 * service.onFailure call.
	 */
	private HashMap<String,String> fileDetails = null;
	/**
	 * Remote folder the file goes into. It is used in database updates, broadcasts and the remote
	 * path built on success.
	 */
	private String selectedDrivePath="";
	private String strImageName = "";
	private String fmd5 = "";
	/**
	 * Name and size reported in progress broadcasts. They start as the original file's values and
	 * are replaced by the compressed copy's name and length when compression produced a file.
	 */
	private String compressedImageName = "";
	private String compressedImageSize = "";
	private long contentLength = 0;
	/**
	 * Count of files still queued for sync, refreshed after a file is dropped. Zero sets the
	 * service's finished-notification flag.
	 */
	private int uploadFileCount = 0;
	/**
	 * Capture date included in every progress broadcast. It stays "0" until file details supply a
	 * date.
	 */
	private String capture_date = "0";
	
	/**
	 * Only stores its arguments. No work or thread starts until start() is called.
	 */
	public SyncUploadHandler(String path,SyncUploadIntentService syncUploadService,SyncNotificationHelper mSyncNotificationHelper) {
		this.path = path;
		this.service = syncUploadService;
		this.mSyncNotificationHelper = mSyncNotificationHelper;
	}
	
	@Override
	public void run() {
		
		// Progress messages are handled on their own background-priority looper, so the service
		// calls in handleMessage run off the upload thread. getLooper() blocks until the started
		// thread has prepared its looper.
		HandlerThread mHandlerThread = new HandlerThread("Progress Upload Thread", Process.THREAD_PRIORITY_BACKGROUND);
		mHandlerThread.start();

		looper = mHandlerThread.getLooper();
		progressUploadHandler = new ProgressUploadHandler(looper);
				
		// The order matters: finish() must run only after the upload returns, because it quits the
		// progress looper and nulls the service. Looper.quit() drops messages still queued, so
		// late progress updates may never reach the service.
		startUploadProcess();
		finish();
	}
	
	/**
	 * Releases the service, the notification helper and the progress thread. After this,
	 * handleMessage's check that service is not null turns any message still being handled into a
	 * no-op.
	 */
	private void finish() {
		service = null;
		mSyncNotificationHelper = null;
		if(looper != null)
			looper.quit();
		
		looper = null;
		progressUploadHandler = null;
		fileDetails = null;
	}
	
	/**
	 * Marks the path as started before any network work. If sendFileToServer throws,
	 * uploadedResponse stays null, and completeUploadProcess treats null as a failure through its
	 * last branch.
	 */
	private void startUploadProcess() {
		service.updateStatus(path, "started");
		String uploadedResponse = null;
		try {
			uploadedResponse = sendFileToServer(path);
		} catch (Exception e){
			e.getStackTrace();
		}
		completeUploadProcess(uploadedResponse);
	}
	
	/**
	 * The following method is used to post the information in a iOnline server using
	 * HTTP post method for normal files <5MB and uploads the bigger files >=5MB in the form
	 * of series of HTTP put requests
	 * @param filePath local path of the file to upload
	 * @return response of the upload request
	 * @throws IOException 
	 * @throws Exception 
	 */
	
	@SuppressWarnings("deprecation")
	private String sendFileToServer(String filePath) throws IOException,Exception {
		
    	// idrive server url for sending files and username/ password
		// for authentication to access multiple servers
		String response = "";
		// Cleared first so that a run with no file details reports an empty remote folder.
		selectedDrivePath = "";
		SharedPreferences preferences = service.getSharedPreferences("IDrivePrefFile", Activity.MODE_PRIVATE);
		String serverAddress = preferences.getString("idrive_sync_server_address","");
		final String username = preferences.getString("idrivesync_username", "");
		final String password = preferences.getString("idrivesync_password", "");
		String pvtKey = preferences.getString("encpassword","");
		// The stored key is decrypted only when one was saved. An empty value means no private
		// key, and then no pvtkey header or parameter is sent.
		if(pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(service.getApplicationContext(),pvtKey);
		}
		
		String upLoadServerUri = "https://"+serverAddress+"/evs/uploadFile";
		
		// A null map skips the upload and returns "", which completeUploadProcess treats as
		// failure: it removes the row from the sync table and calls onFailure.
		HashMap<String,String> selectedFileDetails = Utility.getFileDetailsForUploadSync(service.getApplicationContext(),filePath,"0");
		fileDetails = selectedFileDetails;
		if(fileDetails != null){
			 strImageName = fileDetails.get("filename");
			 compressedImageName = strImageName;
			 selectedDrivePath = fileDetails.get("uploadpath");
			 String fileSize = fileDetails.get("filesize");
			 compressedImageSize = fileSize;
			 String fileOrientation = fileDetails.get("fileornt");
			 fmd5 = fileDetails.get("filemd5");
			 String fileDate = fileDetails.get("filedate");
			 capture_date = fileDate;
			 String fileLocation = fileDetails.get("filelocation");
		     response = upload(upLoadServerUri,selectedDrivePath,filePath,fileSize,strImageName,username,password,pvtKey,fileOrientation,fmd5,fileDate,fileLocation);
		     // Deletes any compressed copy by the original name, which matches what compressFile
		     // wrote. compressFile is called before upload() upper-cases the extension. If no copy
		     // exists, nothing happens.
		     deleteCompressFile(strImageName);
		}
		
		return response;
	}
	
	/**
	 * Returns the raw server reply or an error string for completeUploadProcess. It returns null
	 * when the file is unreadable or the server already has it; in both cases the row has already
	 * been removed from the sync queue.
	 */
	private String upload(String upLoadServerUri,String selectedDrivepath,String path,String fileSize,String fileName,String username,String password,String pvtKey, String fileOrientation,String md5,String fileDate,String fileLocation) {
		/* Upload starts */
		String response = "";
		
		SharedPreferences preferences = service.getSharedPreferences("IDrivePrefFile", Activity.MODE_PRIVATE);
		String serverAddress = preferences.getString("idrive_sync_server_address","");
		ContentValues values = new ContentValues();
		values.put("uploadstatus", "started");
		// The database row is marked started before compression or any request, so the queue shows
		// the file as in progress during those steps.
		Utility.updateUploadstatusInSyncFileInfoDb(this.service.getApplicationContext(), fileName,selectedDrivepath,values);
		
		/**
		 * The following URL's are used for HTTP put request and 
		 * HTTP post request.
		 */
		
		String upLoadServerUri1= "https://"+serverAddress+"/evs/put";
		String uploadServerUri = "https://"+serverAddress+"/evs/postFile";
		// The MIME type is used here only to decide whether compression is tried.
		final String mimeType = Utility.getMimeTypeFromExtension(fileName);
		File fileToUpload = null ;
		String lmd = Utility.getFileLMD(path);
		
		//Compress Image
		if(mimeType.indexOf("image") != -1) {
			// Compression needs all of the following: an image MIME type, a quality preference
			// that is missing or "good", a file of at least 500 * 1024 = 512000 bytes, and an
			// extension other than gif. A 600 KB JPEG with no preference is compressed; a 400 KB
			// one is sent as is.
			SharedPreferences syncUploadPref = service.getSharedPreferences(Utility.getPreferenceNameWithUsername(service.getApplicationContext()), Activity.MODE_PRIVATE);
			String pref = syncUploadPref.getString("uploadquality",null);
			
			if(pref == null || pref.equalsIgnoreCase("good")) {
				try {
					File fileToUpl = new File(path);
					if(fileToUpl.exists()) {
						if (fileToUpl.length() >= 500 * 1024) {
							String currentFileType = fileName.substring(fileName.lastIndexOf(".") + 1);
							if(currentFileType.equalsIgnoreCase("gif")) {
								//Do not compress gif images
							} else {
								synchronized (this) {
									fileToUpload = compressFile(path,fileName);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// When there is no compressed copy (not an image, too small, gif, or compressFile returned
		// null), the original file is sent.
		if (fileToUpload == null) {
			fileToUpload = new File(path);
		} else {
			// A compressed upload gets its extension upper-cased, for example "IMG_1.jpg" becomes
			// "IMG_1.JPG". The new name and the compressed length then feed the progress
			// broadcasts.
			String currentImageExtention = fileName.substring(fileName.lastIndexOf(".") + 1);
			fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "." + currentImageExtention.toUpperCase();
			compressedImageName = fileName;
			compressedImageSize = fileToUpload.length()+"";
		}
		
		try	{
			// A missing, unreadable or non-regular file is dropped from the queue rather than
			// retried. When nothing remains, the service is flagged to show its finished
			// notification.
			if ( !fileToUpload.exists() || !fileToUpload.canRead() || !fileToUpload.isFile()) {
				
				Utility.removeFileFromSyncUploadTable(this.service.getApplicationContext(), path);
				uploadFileCount = Utility.getRemaingFilesForSyncUpload(this.service.getApplicationContext(),"0");
				if (uploadFileCount == 0 ) {
				 this.service.showFinishedNotification = true;
				}
				return null;
			}
			
			// Recomputed from the file actually being sent, so a compressed copy reports its own
			// size to the server.
			fileSize = fileToUpload.length()+"";
			// The threshold is 5 * 1024 * 1024 = 5242880 bytes. A file of exactly 5242880 bytes
			// takes the PUT route, and one of 5242879 bytes is sent by POST.
			if(fileToUpload.length() >= (5*1024*1024)) {
			 // First looks in the database for a row whose status is not "1", the status written
			 // when a transfer completes. It falls back to the resumable preferences only when
			 // that lookup gives no upload id.
			 UploadStatus uploadStatus = getUploadIDFromDbNotEqualStatus(path,"1"); 
			 
			 
			 if(uploadStatus == null || uploadStatus.uploadID == null) {
			//Read preference and get the resumable uploadID
				 uploadStatus = Utility.isThisFileResumable(this.service.getApplicationContext(), path);
			 }
			//If uploadID is not null means file is being uploaded or resumed

			 if(uploadStatus != null && uploadStatus.uploadID != null) {
			  myUploadID = uploadStatus.uploadID;
			  myUploadAuth = uploadStatus.uploadAuth;
			  // checkUploadedSize also sets number_uploaded_bytes, which the PUT below uses as its
			  // offset. Only "SUCCESS" resumes; any other result becomes the response. When the
			  // server already holds every byte it returns "", and completeUploadProcess removes
			  // the row and reports failure.
			  String uploadSizeResult = checkUploadedSize();
			
			  if(uploadSizeResult.equalsIgnoreCase("SUCCESS")) {
			
					 //resume the upload from the size already on the server
					 response = makeHttpPutRequestUsingClient(upLoadServerUri1,number_uploaded_bytes,fileToUpload,fileName);
			  } else {
					 response = uploadSizeResult;
			  }
			 } else { //Make first HTTP PUT request
			     	// On "SUCCESS", getUploadID has already stored the id and auth in the fields,
			     	// the database row and the resumable preferences, so a later attempt for this
			     	// path takes the resume branch above.
			     	String uploadID = getUploadID(fileSize,selectedDrivepath,fileName,fileOrientation,path,md5,fileDate,"",lmd,fileLocation);
			   
			     	if(uploadID.equalsIgnoreCase("SUCCESS")) {
				    	 //set uploaded size as zero
				    	 number_uploaded_bytes = (long) 0;
				    	 response = makeHttpPutRequestUsingClient(upLoadServerUri1,number_uploaded_bytes,fileToUpload,fileName);
				     } else if(uploadID.equalsIgnoreCase("FILE ALREADY EXISTS")) {
				    	 // The server already holds this file, so it is removed from the queue.
				    	 // Returning null sends completeUploadProcess down its generic failure
				    	 // branch.
				    	 Utility.removeFileFromSyncUploadTable(this.service.getApplicationContext(), path);
				    	 uploadFileCount = Utility.getRemaingFilesForSyncUpload(this.service.getApplicationContext(),"0");
				    	 if(uploadFileCount == 0){
				    		 this.service.showFinishedNotification = true;
				    	 }
				    	 
				    	 return null;
				     } else {
				    	 	// Any other text is the server's or a localized error.
				    	 	// completeUploadProcess interprets it.
				    	 	return uploadID;
				     }
			     	}
				} else {
				 	//set uploaded size as zero
				 	number_uploaded_bytes = (long) 0;
				 	// Files under 5 MiB go up in one POST that carries the credentials and
				 	// metadata as headers.
				 	response = makeHttpPostRequestUsingClient(uploadServerUri, number_uploaded_bytes, fileToUpload,fileName,fileSize,md5,fileDate,fileOrientation,selectedDrivepath,username,password,pvtKey,lmd,fileLocation);
				}
		 } catch (IOException e) {
			// String.valueOf turns a null message into "null", so this check cannot throw.
			// "ACCOUNT IS UNDER MAINTENANCE" and the connection message are both matched again in
			// completeUploadProcess to choose which toast to show.
			if ( String.valueOf(e.getMessage()).contains("Connection refused")) {
				response = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				response = service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg);
			}
		 } catch (Exception e) {
			// "fail" makes completeUploadProcess skip XML parsing and call onFailure with an empty
			// message.
			response = "fail";
			//Just Sending a response
		 }	
		return response;
	}
	/**
	 * Streams the file from startoffset to the PUT endpoint and returns the response body.
	 * Certificate setup errors are rethrown as IOException with localized text. Since that text
	 * does not contain "Connection refused", upload() reports it as the connection error message.
	 */
	private String makeHttpPutRequestUsingClient(String upLoadServerUri,Long startoffset,File fileToUpload,String fileName) throws IOException {
		InputStream is = null;
		RandomAccessFile raf = null;
		HttpsURLConnection urlConnection = null;
		DataOutputStream writer = null;
		try {
			String responseString = "";
			urlConnection = (HttpsURLConnection)new URL(upLoadServerUri).openConnection();
			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(service.getApplicationContext()));
			} catch (CertificateException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (NoSuchAlgorithmException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (KeyStoreException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (KeyManagementException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} 
			urlConnection.setRequestMethod("PUT");
			// Reads wait up to 180 s, longer than the 60 s connect limit, which leaves room for
			// the server to answer after a large body.
			urlConnection.setReadTimeout(180000);
			urlConnection.setConnectTimeout(60000);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// Chunked streaming sends the body in 1024-byte chunks, so it is not buffered in
			// memory and no Content-Length has to be known in advance.
			urlConnection.setChunkedStreamingMode(1024);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestProperty("User-Agent","IDriveOnline-Android("
					+ Utility.getVersionName(service.getApplicationContext()) + ")");
			
			urlConnection.setRequestProperty("upload_id", myUploadID);
			urlConnection.setRequestProperty("auth", myUploadAuth);
			// Only resumed uploads send a Range header. For example, an offset of 3000000 sends
			// "bytes=3000000-".
			if(startoffset != 0) {
				urlConnection.setRequestProperty("Range","bytes="+startoffset+"-");
			}
			
			writer = new DataOutputStream(urlConnection.getOutputStream());
			// Seeking skips the bytes the server already holds, so only the rest of the file is
			// written.
			raf = new RandomAccessFile(fileToUpload,"r");
			raf.seek(startoffset);
			
			byte[] buffer = new byte[8192];
			int read = 0;

			long total = 0, thisLength = fileToUpload.length();
			// Counting starts at the offset, so the percentage covers the whole file. For a
			// 10000000-byte file resumed at 4000000, the first 8192-byte read gives total 4008192,
			// which is 40%.
			total = startoffset;
			
			while ((read = raf.read(buffer)) >= 0) {
				// The cancel check comes after a read but before the write, so that chunk is never
				// sent. total then stays below thisLength, and the completion step below is
				// skipped.
				if(isCancel){
					break;
				}
				total += (long)read;
				writer.write(buffer, 0, read);
				try {
					// The multiplication is done on a long, so files larger than 21 MB do not
					// overflow before dividing. One message is posted for each 8192-byte chunk.
					publishProgress((int)(total* 100 / thisLength));
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			// Runs once every byte has been written but before the server's reply is read. It sets
			// the database row to status "1" with the current time, clears the service's running
			// flags, restarts the service, and wakes a thread waiting on the service object.
			// notify() needs that object's monitor, which is why it is inside synchronized.
			if(thisLength == total) {
				Utility.UpdateFileDetailsInSyncUploadTable(service.getApplicationContext(),path,"1",Utility.getCurrentTimeinlong().toString(),selectedDrivePath);
				isRequestCompleted = true;
				service.isSomeAsyncTaskRunning = false;
				service.setisUploadStatusRunning(false);
				service.runningTaskPath = new HashMap<String,String>();
				Intent intent = new Intent(service,SyncUploadIntentService.class);
		    	service.startService(intent);
		    	synchronized (service) {
		    		service.notify();							    				
		    	}
			}
			// Closing the writer ends the chunked body. Only after that does getInputStream wait
			// for the server's answer.
			writer.flush();
			writer.close();
			
			is = urlConnection.getInputStream();
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
			StringBuffer responseBuffer = new StringBuffer();
			String strLine = null;
			// Lines are appended without separators, so a multi-line XML reply comes back as one
			// line.
			while ((strLine = bufferReader.readLine()) != null) {
				responseBuffer.append(strLine);
			}
			 responseString = responseBuffer.toString();	
			 return responseString;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (raf != null){
				try{
					raf.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	 /**
	  * Single-request upload for files under 5 MiB. Unlike the PUT path it catches every exception
	  * and then returns "fail", including certificate errors. The start argument does not change
	  * where reading begins.
	  */
	 private String makeHttpPostRequestUsingClient(String urlString,Long start,File fileToUpload,String strImageName,String filesize,String md5,String filedate,String ornt,String path,String idrive_id,String password,String pvt_key,String filelmd,String fileLocation) {
		String response =  "fail";
		InputStream is = null;
		InputStream is1 = null;
		try {
			HttpsURLConnection urlConnection = (HttpsURLConnection)new URL(urlString).openConnection();
			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(service.getApplicationContext()));
			} catch (CertificateException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (NoSuchAlgorithmException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (KeyStoreException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (KeyManagementException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} 
			urlConnection.setReadTimeout(180000);
			urlConnection.setConnectTimeout(60000);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setChunkedStreamingMode(1024);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("User-Agent","IDriveOnline-Android("
					+ Utility.getVersionName(service.getApplicationContext()) + ")");
			
			urlConnection.setRequestProperty("uid", idrive_id);
			// Free-text values are URL-encoded as UTF-8 before going into headers, while sizes,
			// orientation and checksums are sent as they are.
			urlConnection.setRequestProperty("pwd", URLEncoder.encode(password,"UTF-8"));
			if(pvt_key != null && !pvt_key.equals("")) {
				urlConnection.setRequestProperty("pvtkey", URLEncoder.encode(pvt_key,"UTF-8"));
			}
			urlConnection.setRequestProperty("p", URLEncoder.encode(path,"UTF-8"));
			urlConnection.setRequestProperty("file_name", URLEncoder.encode(strImageName,"UTF-8"));
			urlConnection.setRequestProperty("file_size", filesize);
			urlConnection.setRequestProperty("ornt", ornt);
			urlConnection.setRequestProperty("async", "yes"); 		
			// Photo_MD5 and Camera_upload are added only when Utility reports that the account was
			// not newly created.
			if(!Utility.isAccountCreatedNewely(service.getApplicationContext())) {
				urlConnection.setRequestProperty("Photo_MD5", md5);
				urlConnection.setRequestProperty("Camera_upload", "Yes");
			}
			// Builds a JSON object with keys ct and lc, then swaps double quotes for single
			// quotes, so {"ct":"d","lc":"l"} is sent as {'ct':'d','lc':'l'}. JSONObject.put with a
			// null value removes that key.
			JSONObject locationObj = new JSONObject();
			try{
				locationObj.put("ct", filedate).put("lc", fileLocation);
			} catch (JSONException e) {
	    		e.printStackTrace();
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
			
			urlConnection.setRequestProperty("capture_time", locationObj.toString().replace("\"","'"));
			urlConnection.setRequestProperty("file_lmd",filelmd);
			urlConnection.setRequestProperty("chk", md5);
			DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream());
			 
			is1 = new FileInputStream(fileToUpload);
			byte[] buffer = new byte[8192];
			int read = 0;

			long total = 0, thisLength = fileToUpload.length();
			
			// Reads from the start of the file. The loop, cancel check and progress follow the
			// same rules as the PUT loop.
			while ((read = is1.read(buffer)) >= 0) {
				if(isCancel) {
					break;
				}
				total += (long)read;
				writer.write(buffer, 0, read);
				try {
					publishProgress((int)(total* 100 / thisLength));
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			// Same completion bookkeeping as the PUT path, keyed by the field path rather than by
			// the file that was sent.
			if(thisLength == total) {
				Utility.UpdateFileDetailsInSyncUploadTable(service.getApplicationContext(),this.path,"1",Utility.getCurrentTimeinlong().toString(),selectedDrivePath);
				isRequestCompleted = true;
				service.isSomeAsyncTaskRunning = false;
				service.setisUploadStatusRunning(false);
				service.runningTaskPath = new HashMap<String,String>();
				Intent intent = new Intent(service,SyncUploadIntentService.class);
		    	service.startService(intent);
		    	synchronized (service) {
		    		service.notify();							    				
		    	}
			}
			writer.flush();
			writer.close();

			is = urlConnection.getInputStream();
			 if(is != null) {
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
				StringBuffer responseBuffer = new StringBuffer();
				String strLine = null;
				while ((strLine = bufferReader.readLine()) != null) {
					responseBuffer.append(strLine);
				}

				response = responseBuffer.toString();
			 }
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is1 != null) {
				try {
					is1.close();
				} catch (IOException e)	{
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}
	
	
	/**
	 * Wraps a percentage in a Bundle under "value" and queues it for the progress thread. The
	 * handler field must be set, which is only true between run() starting and finish().
	 */
	private void publishProgress(Integer value) {
		Message payloadMessage = progressUploadHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("value", value);
		payloadMessage.setData(bundle);
		progressUploadHandler.sendMessage(payloadMessage);
	}
	
	/**
	 * Runs on the HandlerThread's looper and reads the outer instance's fields from that thread.
	 */
	private class ProgressUploadHandler extends Handler {
		
		ProgressUploadHandler(Looper looper)	{
			
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {			
			
			int value = message.getData().getInt("value");
			if(service != null) {
				try {
					// Values from 1 to 100 are forwarded, and 100 also marks the path "finished".
					// Anything else is shown as 1: for example, the first 8192 bytes of a
					// 10000000-byte file give 0%, which is reported as 1.
					if (value > 0 && value <= 100) {
						service.setProgress(path, value);
						if (value == 100) {						
							service.updateStatus(path, "finished");
						}
						service.sendBroadCastForProgressUpdate(path, value, "",selectedDrivePath,compressedImageName,"",compressedImageSize,capture_date);
					} else {
						service.setProgress(path, 1);
						service.sendBroadCastForProgressUpdate(path, 1, "",selectedDrivePath,compressedImageName,"",compressedImageSize,capture_date);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	 /**
	  * The following method is used to handle the response after the file is uploaded to the server. If the status is success
	  * the service is informed of the uploaded file. If the status is failure then users will be given an appropriate
	  * error message.
	  * @param serverResponseMessage response returned by the upload request
	  */
	 private void completeUploadProcess(String serverResponseMessage) {
		 // A Tomcat error page or an empty reply removes the row from the sync table before
		 // reporting failure. An empty reply comes from a file fully on the server or from missing
		 // file details.
		 if(serverResponseMessage != null && (serverResponseMessage.contains("<html><head><title>Apache Tomcat") || serverResponseMessage.equalsIgnoreCase(""))) {
			 	Utility.removeFileFromSyncUploadTable(this.service.getApplicationContext(),path);
			 	service.onFailure(serverResponseMessage, path, "",fileDetails,isCancel);
		 } else if(serverResponseMessage != null && !serverResponseMessage.equalsIgnoreCase("")) {
			 
			 // These account-level replies wipe all local data and show a toast. They do not call
			 // onFailure or onSuccess.
			 if(serverResponseMessage.equalsIgnoreCase("invalid username or password") || serverResponseMessage.equalsIgnoreCase("INVALID PASSWORD")) {
				 Utility.deleteAlldata(service.getApplicationContext());
				 Utility.showToast(service.getApplicationContext(),service.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
			 } else if(serverResponseMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
				 // Starts a background lookup of the server address, then reports this file as
				 // failed.
				 getServerThreadCall();
				 service.onFailure(serverResponseMessage, path, "",fileDetails,isCancel);
			 } else if(serverResponseMessage.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
				 Utility.deleteAlldata(service.getApplicationContext());
				 Utility.showToast(service.getApplicationContext(),service.getResources().getString(R.string.accountnotyetconfigured));
			 } else if(serverResponseMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {
				 Utility.deleteAlldata(service.getApplicationContext());
				 Utility.showToast(service.getApplicationContext(),service.getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account));
			 } else if(serverResponseMessage!=null && serverResponseMessage.indexOf("ACCOUNT IS BLOCKED") != -1) {
				 Utility.deleteAlldata(service.getApplicationContext());
				 Utility.showToast(service.getApplicationContext(),service.getApplicationContext().getResources().getString(R.string.account_blocked)); 
			 } else if(serverResponseMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				 Utility.deleteAlldata(service.getApplicationContext());
				 Utility.showToast(service.getApplicationContext(),service.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			 } else if (serverResponseMessage.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
						try {
							Utility.showLongToast(service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
						} catch (Exception e) { }
			} else if(serverResponseMessage.equalsIgnoreCase(service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg))){
				try { Utility.showLongToast(service.getApplicationContext(), this.service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
				} catch(Exception e) { }
			}else {
				 String errorMessage = "";
				 XMLParser parser = new XMLParser(16, service.getApplicationContext(),selectedDrivePath);
				 // "fail" is never parsed and goes straight to onFailure with an empty message.
				 if(!serverResponseMessage.trim().equalsIgnoreCase("fail")) {
					 try {
						parser.parseDocument(serverResponseMessage);
						String response = parser.getResponse();
						errorMessage = parser.getErrorMessage();
						
						Hashtable<String,String> node = new Hashtable<String, String>();
						node = parser.getAttributes();
						String fname = node.get("filename");
						String lmd = node.get("lmd");
						String fsize = node.get("filesize");
						
						// A reply whose parsed status is blank is reported with the no-internet
						// message.
						if(response.trim().equals("")) {
							String errMesg = Utility.getNoInternetErrorMessage(service.getApplicationContext());
							service.onFailure(serverResponseMessage, path,errMesg ,fileDetails,isCancel);
						} else if(response.trim().equalsIgnoreCase("fail")) {
							// When the quota is full, the preference flag issyncquotafull is set
							// to "true", a 100% broadcast carries the quota text, and the
							// notification is switched to the quota-exceeded one and then
							// released. onFailure is still called after this.
							if(errorMessage != null && errorMessage.trim().equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")){
			                	SharedPreferences serverPref = service.getSharedPreferences("IDrivePrefFile", service.MODE_PRIVATE);
			                	SharedPreferences.Editor serverPrefEditor = serverPref.edit();
			                	serverPrefEditor.putString("issyncquotafull", "true");
			                	serverPrefEditor.commit();
								service.sendBroadCastForProgressUpdate(path, 100, service.getApplicationContext().getResources().getString(R.string.MESG_QUOTA_FULL),selectedDrivePath,compressedImageName,"",compressedImageSize,capture_date);
								if(mSyncNotificationHelper != null){
									mSyncNotificationHelper.completed();
									mSyncNotificationHelper.createSyncQuotaExceededNotification(service.getApplicationContext().getResources().getString(R.string.QUOTA_FULL_PAUSED));
									mSyncNotificationHelper = null;
								}
			                } else if(errorMessage == null || errorMessage.equals("")) {
								// A failure without server text gets the generic upload error
								// message.
								errorMessage = service.getApplicationContext().getResources().getString(R.string.ERROR_UPLOAD);
			                } 
								service.onFailure(serverResponseMessage, path, errorMessage,fileDetails,isCancel);
							
						} else if (response.trim().equalsIgnoreCase("ERROR")) {
							errorMessage = parser.getErrorMessage();
							// On this path, a server report that the file already exists counts as
							// a successful upload.
							if(errorMessage.equalsIgnoreCase("FILE ALREADY EXISTS")) {
								service.onSuccess(serverResponseMessage, path,selectedDrivePath,fname);
							} else if(errorMessage.equalsIgnoreCase("invalid username or password") || errorMessage.equalsIgnoreCase("INVALID PASSWORD")) {
								Utility.deleteAlldata(service.getApplicationContext());
								Utility.showToast(service.getApplicationContext(),service.getApplicationContext().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
							} else if(errorMessage.equalsIgnoreCase("you are trying to access a canceled account.")) {
								Utility.deleteAlldata(service.getApplicationContext());
								Utility.showToast(service.getApplicationContext(),service.getApplicationContext().getResources().getString(R.string.try_to_access_cancelled_account));
							} else if(errorMessage!=null && errorMessage.indexOf("ACCOUNT IS BLOCKED") != -1) {
								Utility.deleteAlldata(service.getApplicationContext());
								 Utility.showToast(service.getApplicationContext(),service.getApplicationContext().getResources().getString(R.string.account_blocked)); 
							} else if(errorMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
								Utility.deleteAlldata(service.getApplicationContext());
								 Utility.showToast(service.getApplicationContext(),service.getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
							} else if(errorMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
								getServerThreadCall();
								service.onFailure(serverResponseMessage, path, "",fileDetails,isCancel);
							} else if(errorMessage.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
								Utility.deleteAlldata(service.getApplicationContext());
								 Utility.showToast(service.getApplicationContext(),service.getApplicationContext().getResources().getString(R.string.accountnotyetconfigured));
							} else if(errorMessage.indexOf("Your account is temporarily unavailable") != -1) {
								 Utility.showToast(service.getApplicationContext(),service.getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
							} else if(errorMessage != null) {
								service.onFailure(serverResponseMessage, path, "",fileDetails,isCancel);
							}
						
						} else if (response.trim().equalsIgnoreCase("SUCCESS")) {
							
							try {
	        					// Broadcasts 100% together with the name, lmd and size that the
	        					// server reported, not the local values.
	        					service.sendBroadCastForProgressUpdate(path, 100, "SUCCESS",selectedDrivePath,fname,lmd,fsize,capture_date);
	        				} catch(Exception e)  {
	        					e.printStackTrace();
	        				}
							SendNotificationTask sendNotificationTask = new SendNotificationTask(service.getApplicationContext());
							String filePath = "";
							// Joins the folder and the name with exactly one slash: "/Photos" or
							// "/Photos/" with "a.jpg" both give "/Photos/a.jpg".
							if(selectedDrivePath.endsWith("/")) {
								filePath = selectedDrivePath + fname;
							} else {
								filePath = selectedDrivePath + "/" + fname;
							}
	        				sendNotificationTask.execute(filePath,"1001");
	        				service.onSuccess(serverResponseMessage, path,selectedDrivePath,fname);
						} 
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				 } else {
					 errorMessage = "";
					 service.onFailure(serverResponseMessage, path, errorMessage,fileDetails,isCancel);
				 }
			 }
		 } else {
			 service.onFailure(serverResponseMessage, path, "",fileDetails,isCancel);
		 }
		 
	 }
	/**
	 * Re-encodes an image as JPEG at quality 60 into the compress folder, under the same file
	 * name, and returns that file. It returns null when decoding or writing fails, and upload()
	 * then sends the original. The first decode reads only the bounds, so bmp is null until the
	 * second decode.
	 */
	private File compressFile(String path,String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap bmp =BitmapFactory.decodeFile(path, options);
		int actualHeight = options.outHeight;
		int actualWidth = options.outWidth;
		float maxHeight = actualHeight;
		float maxWidth = actualWidth;
		float imgRatio = actualWidth / actualHeight;
		float maxRatio = maxWidth/maxHeight;
		
		if (actualHeight > maxHeight || actualWidth > maxWidth) {
			if (imgRatio < maxRatio) {
				imgRatio = maxHeight / actualHeight;
				actualWidth = (int) (imgRatio * actualWidth);
				actualHeight = (int) maxHeight;
			} else if (imgRatio > maxRatio) {
				imgRatio = maxWidth / actualWidth;
				actualHeight = (int) (imgRatio * actualHeight);
				actualWidth = (int) maxWidth;
			} else {
				actualHeight = (int) maxHeight;
				actualWidth = (int) maxWidth;
			}
		}
		
		// The sample size is computed from the bounds read above. Decoding then switches to real
		// pixel data.
		options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
		options.inJustDecodeBounds = false;
		
		options.inPurgeable = true;
		options.inInputShareable = true;
		// A 16 KiB scratch buffer is given to the decoder for this decode.
		options.inTempStorage = new byte[16 * 1024];
		
		try {
			// An out-of-memory error while decoding leaves bmp null, which the next check turns
			// into a null return.
			bmp = BitmapFactory.decodeFile(path, options);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		if(bmp == null) {
			return null;
		}
		
		FileOutputStream out = null;
		
		File fOut = null;
		try{
			File foldForCompressedImage  = new File(Utility.getCompressFolderPathForSync(service.getApplicationContext()));
			try{
				foldForCompressedImage.mkdirs();
			}catch(Exception exe){
				exe.printStackTrace();
			}
			// A .nomedia file keeps media scanners from indexing the temporary compressed copies.
			File nomedia = new File(foldForCompressedImage, ".nomedia");
			if (!nomedia.exists())
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			fOut = new File(Utility.getCompressFolderPathForSync(service.getApplicationContext()),fileName);
			// createNewFile does nothing if the file already exists, and the FileOutputStream
			// truncates it, so an older copy with the same name is overwritten.
			fOut.createNewFile();
			
			out = new FileOutputStream(fOut);
			
			// Always writes JPEG bytes, even for a PNG source, whose upload name keeps its
			// original extension in upper case.
			bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
			
			//Write EXIF info
			try {
				// Re-encoding writes no EXIF, so the orientation tag is copied from the source, or
				// 0 if it is missing. A failure here is only logged, and the compressed file is
				// still used.
				ExifInterface oldExif = new ExifInterface(path);
				int exifOrnt = oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				ExifInterface newExif = new ExifInterface(fOut.getAbsolutePath());
				newExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrnt));
				newExif.saveAttributes();
			} catch(Exception e) {
				AppLogger.log(service.getApplicationContext(), "Exception occurred while adding Exif info::Sync"+e.getMessage());
			}
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success too: the stream is flushed and closed, and the bitmap's pixels are
			// freed. bmp cannot be null here because of the earlier check.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				bmp.recycle();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bmp = null;
		}

		return fOut;
	}
	/**
	 * Picks the decode sample size: start from the smaller of the rounded height and width ratios,
	 * then increase it until the sampled pixel count is no more than twice the target area. For
	 * 4000x3000 against 1000x750, both ratios are 4; 12000000 / 16 = 750000 is within the cap of
	 * 1500000, so it returns 4.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,int compareToWidth,int compareToHeight)  {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if (height > compareToHeight || width > compareToWidth) {
			final int heightRatio = Math.round((float)height/(float)compareToHeight);
			final int widthRatio = Math.round((float)width/(float)compareToWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		float totalPixels = width * height;
		float totalReqPixelsCap = compareToWidth * compareToHeight * 2;
		// The cap keeps the decoded bitmap at no more than twice the target pixel count, even when
		// the ratio rounding leaves the sample size too small.
		while(totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap){
			inSampleSize++;
		}
		return inSampleSize;
	}
	/**
	 * Removes the compressed copy named fileName from the compress folder. Nothing happens if it
	 * does not exist.
	 */
	private void deleteCompressFile(String fileName) {
		File g = null;
		String targetLocation = Utility.getCompressFolderPathForSync(service.getApplicationContext());
		// deleting the old saved copy if any.
		g = new File(targetLocation + File.separator + fileName);

		// If g exists in the target location
		if (g.exists()) {
			g.delete();
		}
	}
	
	/**
	 * Builds an XML document shaped like a successful upload reply, with the URL-encoded name, the
	 * given size and the current time as lmd.
	 */
	private String generateFakeResponse(String fname,String fsize) throws UnsupportedEncodingException {
		String lmd = Utility.now("yyyy/MM/dd HH:mm:ss");
		String response =  "";
		response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
							"<tree message=\"SUCCESS\">"+
							    "    <item filename=\""+URLEncoder.encode(fname,"UTF-8")+"\" filesize=\""+fsize+"\"" +
							        "        lmd=\""+lmd+"\" message=\"SUCCESS\"/></tree>";
		return response;
	}
	
	/**
	 *	The following method is used to get the exact size of uploaded file on the server and used for resuming the
	 *  upload at the time of network disturbance.
	 * @return "SUCCESS" if the upload can be resumed, otherwise an error message
	 */
	
	private String checkUploadedSize() {
		
		String strResponse = "SUCCESS";
		SharedPreferences preferences = service.getSharedPreferences("IDrivePrefFile", Activity.MODE_PRIVATE);
		final String userName = preferences.getString("idrivesync_username","");
		final String password = preferences.getString("idrivesync_password","");
		String serverAddress = preferences.getString("idrive_sync_server_address","");
		String checkUploadedSizeUri = "https://"+serverAddress+"/sc/evs/checkUploadedSize";
		
		try {
			String responseString = "";

			responseString = openHttpConnectionForCheckingUploadSize(checkUploadedSizeUri);
			
			// A blank body is reported as the no-response error, which stops the resume.
			if (responseString.trim().equals("")) {
				return service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
			}

			XMLParser parser = new XMLParser(8,service.getApplicationContext());
			parser.parseDocument(responseString);

			String response = parser.getResponse();

			if (response.equalsIgnoreCase("SUCCESS")) {
				// Only the first parsed node is read. For example, uploaded 3000000 of 10000000
				// returns SUCCESS and the PUT resumes at 3000000; equal values return "".
				Hashtable<String, String> node = parser.getTotalList().get(0);
				number_uploaded_bytes = Long.parseLong(node.get("uploaded_file_size"));
				Long actualFileSize = Long.parseLong(node.get("actual_file_size"));
				if(number_uploaded_bytes.equals(actualFileSize)) {
					strResponse = "";
				} else {
					strResponse = "SUCCESS"; 
				}
			} else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();
				return null;
			} else if (response.equalsIgnoreCase("ERROR")) {
				strResponse = "";
			} else {
				String noResponse = service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
				strResponse = noResponse;
			}

		} catch (ClientProtocolException e) {
			strResponse = service.getApplicationContext().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			 // IOExceptions are mapped exactly as in upload(), so completeUploadProcess shows the
			 // same maintenance or connection toasts.
			 if ( String.valueOf(e.getMessage()).contains("Connection refused")) {
				strResponse = "ACCOUNT IS UNDER MAINTENANCE";
			 } else {
				strResponse = service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg);
			 }
		} catch (Exception e) {
			String error = service.getApplicationContext().getResources().getString(R.string.ERROR_EXCEPTION);
			strResponse = error;
		}
		
		return strResponse;
	}
	
	/**
	 * Returns "SUCCESS", the server's error text, or a localized error. An IOException is logged
	 * and reported as the connection error text.
	 */
	private String getUploadID(String filesize, String path, String filename,
			String fileornt, String localPath, String fmd5,String filedate,String fpId,String filelmd,String fileLocation) {

		String response = null;
		InputStream is = null;

		SharedPreferences preferences = service.getSharedPreferences("IDrivePrefFile", Activity.MODE_PRIVATE);
		String idrive_id = preferences.getString("idrivesync_username", "");
		String password = preferences.getString("idrivesync_password", "");
		String serverAddress = preferences.getString("idrive_sync_server_address","");
		String pvt_key = preferences.getString("encpassword", "");
		
		if(pvt_key != null && !pvt_key.equalsIgnoreCase("")) {
			pvt_key = Utility.getDecryptedPvtKey(service.getApplicationContext(),pvt_key);
		} 
		
		String uploadServerUri = "https://"+serverAddress+"/sc/evs/getUploadID";
		try {
			// A date or lmd of "-1", or an empty lmd, is replaced by the current time before being
			// sent.
			if(filedate.equalsIgnoreCase("-1")) {
				filedate = Utility.getCurrentTimeinlong().toString();
			}
			if(filelmd.equals("") || filelmd.equalsIgnoreCase("-1")) {
				filelmd = Utility.getCurrentTimeinlong().toString();
			}
			HttpsURLConnection urlConnection = (HttpsURLConnection)new URL(uploadServerUri).openConnection();
			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(service.getApplicationContext()));

			} catch (CertificateException e) {
				throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (NoSuchAlgorithmException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (KeyStoreException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (KeyManagementException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		}
			urlConnection.setRequestMethod("POST");
			urlConnection.setReadTimeout(60000);
			urlConnection.setConnectTimeout(60000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("User-Agent","IDriveOnline-Android("+ Utility.getVersionName(service.getApplicationContext()) + ")");
			
			// The parameters form a percent-encoded form body, for example uid=a&pwd=b&p=...,
			// which getEncodedQuery returns and which is then written as the POST body.
			Uri.Builder builder = new Uri.Builder().appendQueryParameter("uid", idrive_id)	
					.appendQueryParameter("pwd",password).appendQueryParameter("p",path)
					.appendQueryParameter("file_name",filename).appendQueryParameter("file_size",filesize).appendQueryParameter("ornt", fileornt);
            
            if(!pvt_key.equals("")) {
             builder.appendQueryParameter("pvtkey",pvt_key);
            }
            // A checksum of "0" is replaced by the file size. For a size of "7340032", both
            // Photo_MD5 and chk are sent as "7340032".
            if(fmd5.equalsIgnoreCase("0")) {
            	fmd5 = filesize;
            }
            if(!Utility.isAccountCreatedNewely(service.getApplicationContext())) {
            	builder.appendQueryParameter("Photo_MD5", fmd5);
                builder.appendQueryParameter("Camera_upload", "Yes");
            }
            builder.appendQueryParameter("file_lmd",filelmd);
            
            JSONObject locationObj = new JSONObject();
            try{
            	locationObj.put("ct", filedate).put("lc", fileLocation);
            } catch (JSONException e) {
	    		e.printStackTrace();
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
            builder.appendQueryParameter("capture_time",locationObj.toString().replace("\"","'"));
           builder.appendQueryParameter("chk", fmd5);
            
            String query = builder.build().getEncodedQuery();
             
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
 
            is = urlConnection.getInputStream();
			if (is != null) {
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
				StringBuffer responseBuffer = new StringBuffer();
				String strLine = null;
				while ((strLine = bufferReader.readLine()) != null) {
					responseBuffer.append(strLine);
				}

				String responseString = responseBuffer.toString();

				if (responseString.trim().equals("")) {
					response = service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
				} else {
					XMLParser parser = new XMLParser(8,service.getApplicationContext());
					parser.parseDocument(responseString);

					String status = parser.getResponse();
					if (status.equalsIgnoreCase("SUCCESS")) {
						// On success, the id and auth are kept in the fields for the following PUT
						// and saved both to the database row and to the resumable preferences, so
						// a later attempt can resume.
						Hashtable<String, String> node = parser.getTotalList().get(0);
						myUploadID = node.get("upload_id");
						myUploadAuth = node.get("auth");
						//update uploadid in db 
						updateUploadIDInDb(localPath, myUploadID, myUploadAuth);
						Utility.setFileResumable(service.getApplicationContext(), localPath, myUploadAuth, myUploadID);
						response = "SUCCESS";
					} else {
						// The server's error text becomes the return value. An invalid-address
						// error also starts a server-address refresh.
						response = parser.getErrorMessage();
						if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
							getServerThreadCall();
						}
					}
				}

			}

		} catch (ClientProtocolException e) {
			String error = service.getApplicationContext().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			response = error;

		} catch (IOException e) {
			String msg = e.getMessage();
			response = service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg);
			if (msg != null) {
				try {
					throw new IOException(msg);
				} catch (IOException e1)	{
					e1.printStackTrace();
				}
			} else {
				try {
					throw new IOException(service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			String error = service.getApplicationContext().getResources().getString(R.string.ERROR_EXCEPTION);
			response = error;
		} finally {
			if (is != null) {
				try	{
					is.close();
				} catch (IOException e)	{
					e.printStackTrace();
				}
			}
		}

		return response;
	}
	
	/**
	 * Posts upload_id and auth as a form body and returns the reply joined into one line, or ""
	 * when there is no stream. An IOException without a message is rethrown with the localized
	 * connection text, so callers always get a message.
	 */
	private String openHttpConnectionForCheckingUploadSize(String urlString) throws IOException,ClientProtocolException {
		InputStream is = null;
		try {
			String responseString = "";
			HttpsURLConnection urlConnection = (HttpsURLConnection)new URL(urlString).openConnection();
			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(service.getApplicationContext()));
			} catch (CertificateException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (NoSuchAlgorithmException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (KeyStoreException e) {
    			throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} catch (KeyManagementException e) {
    			throw new IOException(this.service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		} 
			urlConnection.setRequestMethod("POST");
			urlConnection.setReadTimeout(60000);
			urlConnection.setConnectTimeout(60000);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("User-Agent","IDriveOnline-Android("+ Utility.getVersionName(service.getApplicationContext()) + ")");
        
			Uri.Builder builder = new Uri.Builder().appendQueryParameter("upload_id", myUploadID).appendQueryParameter("auth",myUploadAuth);
			String query = builder.build().getEncodedQuery();
             
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
 
			is = urlConnection.getInputStream();
			if(is != null) {
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
				StringBuffer responseBuffer = new StringBuffer();
				String strLine = null;
				while ((strLine = bufferReader.readLine()) != null) {
					responseBuffer.append(strLine);
				}

				responseString = responseBuffer.toString();
			}
			return responseString;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
			}
		} finally {
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException e)	{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Stores the upload id and auth on the sync row for filepath. It returns Utility's result, or
	 * 0 if that call throws.
	 */
	private int updateUploadIDInDb(String filepath,String upload_id,String upload_auth) {
		int result = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("uploadid", upload_id);
			values.put("uploadauth", upload_auth);
			result = Utility.updateSyncUploadtable(service.getApplicationContext(), filepath,values);
		}catch (Exception e){
			e.printStackTrace();
		} 
		return result;
	}
	/**
	 * The caller passes "1", the status written once a transfer completes. Any exception from the
	 * lookup gives null, which makes the caller try the preferences next.
	 */
	private UploadStatus getUploadIDFromDbNotEqualStatus(String path,String status) {
		UploadStatus uploadStatus = null;
		try {
			uploadStatus = Utility.getUploadSyncIdForfilepath(service.getApplicationContext(), path, status);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return uploadStatus;
	}
	/**
	 * Called from outside this thread. The volatile write is seen by the next pass of the write
	 * loop, but it does not interrupt a connect or a wait for the reply.
	 */
	void cancelUpload(boolean isCancel) {
		this.isCancel = isCancel;
	}
	/**
	 * Captures the service in a local variable because finish() may set the field to null before
	 * the new thread runs. The lookup runs on a separate thread that is not waited for.
	 */
	private void getServerThreadCall() {
		 final SyncUploadIntentService syncService = service;
		 Runnable r = new Runnable() {
			 public void run() {
				   SharedPreferences preferences = syncService.getSharedPreferences("IDrivePrefFile", Activity.MODE_PRIVATE);
				   final String userName = preferences.getString("idrivesync_username", "");
				   final String password = preferences.getString("idrivesync_password", "");
				   HttpUtils.getServerAddress(userName, password, syncService.getApplicationContext(),true);
			 }
		 };
		 Thread thread = new Thread(r);
		 thread.start();
	}
}
