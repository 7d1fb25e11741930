/*
 * Uploads one local file to the server over HTTPS as a Runnable and records the outcome in the
 * upload table through Utility status changes. run() marks the file's status, starts a background
 * HandlerThread whose ProgressUploadHandler turns percent messages from the copy loop into
 * LocalBroadcastManager broadcasts, then reads the file's stored details, may recompress a large
 * non-GIF image to JPEG, and streams the bytes in a POST carrying account and metadata headers.
 * The result string is then mapped to success, failure, cancel, no-connection, quota or
 * account-error handling. Another thread can stop a transfer with setCancelFlag, which the copy
 * loops read between buffers through a volatile flag. Further methods request an upload id and
 * auth, ask the server how many bytes it already holds, send the rest with a ranged PUT, or post
 * through a generated REST client.
 */
package com.dordero.android.idriveonline.upload;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UploadUtility.UploadingFileInfo;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.model.UploadResponse;
import com.dordero.android.idriveonline.rest.UploadClient;
import com.dordero.android.idriveonline.rest.UploadingEndpointsInterface;
import com.dordero.android.idriveonline.services.FilesUploadService;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.HttpUtils;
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
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state for a single file; the path given at construction keys every progress broadcast,
 * status update and path check.
 */
public class FileUploadHandler implements Runnable{
	private String TAG ="FileUploadHandler";
	private Looper looper;
	/**
	 * Created in run() and cleared in finish(); publishProgress dereferences it, so the transfer
	 * methods only work while run() is between these two points.
	 */
	private ProgressUploadHandler progressUploadHandler;
	private IDriveNotificationHelper mNotificationHelper=null;
	/**
	 * Volatile because setCancelFlag is called from another thread while the copy loops read it
	 * once per buffer.
	 */
	private volatile boolean isCancel=false;
	/**
	 * Row data from the upload table, read by key ("filename", "uploadpath", "filesize",
	 * "fileornt", "filemd5", "filedate", "uploadfilemime", "filelocation").
	 */
	private HashMap<String, String> fileDetails = null;
	private String path = "";
	private  String destPath="";
	private String selectedDrivePath = "";
	private String strImageName = "";
	private String fmd5 = "";
	/**
	 * Filled by getUploadID on a successful reply and read later by the PUT request and by the
	 * uploaded-size check, so getUploadID must succeed first.
	 */
	private String myUploadID, myUploadAuth;
	/**
	 * Set by checkUploadedSize from the server's "uploaded_file_size" value.
	 */
	private Long number_uploaded_bytes;
	private long contentLength = 0;
	/**
	 * Shared by all instances; used to parse and reformat the EXIF date-time of compressed copies.
	 */
	private static SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	/**
	 * Defaults kept until sendFileToServer copies the stored values; location is a latitude and
	 * longitude joined by "x", and "x" alone holds no coordinates.
	 */
	private String captured_date = "0", location = "x";
	private int category;
	/**
	 * Preference file holding the account, server name, dedup flag and device id used by every
	 * request here.
	 */
	private volatile SharedPreferences settings_log_count  = null;
	private SharedPreferences settings_username    = null;
	private SharedPreferences.Editor username_settings_editor = null;
	private Context context=null;
	private FilesUploadService service;
	private XMLParser responseParser = null;
	/**
	 * Highest percent broadcast so far; setProgress only raises it.
	 */
	private int progress=0;
	/**
	 * Kept as a field so getHttpsUrlConnection exposes the connection currently in use to other
	 * code.
	 */
	private HttpsURLConnection urlConnection = null;
	/**
	 * Raw result string of the last upload attempt, set before completion handling runs.
	 */
	private String uploadResult=null;
	UploadingFileInfo uploadingFileInfo=null;
	/**
	 * Read once in the constructor, so a later change to the preference does not affect this
	 * instance.
	 */
	private boolean isNewBackupApproachAcc;
	static{
		// With UTC on both parse and format, reformatting an EXIF date-time keeps the same clock
		// fields instead of shifting them by the device zone.
		sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Stores the arguments and loads both preference files; the per-user file name comes from
	 * Utility.getPreferenceNameWithUsername, and the editor is kept open for later writes.
	 */
	public FileUploadHandler(String path, String destPath, FilesUploadService service, Context context, int category) {
		this.path = path;
		this.destPath = destPath;
		this.service = service;
		this.context = context;
		this.category = category;
		mNotificationHelper=IDriveNotificationHelper.getInstance();
		settings_log_count = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		settings_username  = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		username_settings_editor = settings_username.edit();
		responseParser = new XMLParser(11, context);
		// The flag is true only when the stored text equals "yes" ignoring case; a missing key
		// gives "no" and so false.
		isNewBackupApproachAcc = settings_log_count.getString("new_backup_approach_android", "no").equalsIgnoreCase("yes");
	}
	public Context getContext() {
		return context;
	}
	public String getPath() {
		return path;
	}
	/**
	 * Broadcasts only when the value rises, e.g. after 25 a second 25 or a 20 sends nothing, while
	 * 30 sends an intent with this path and 30.
	 */
	public void setProgress(int progress) {
		if (progress > this.progress) {
			this.progress = progress;
			Intent intent = new Intent();
			intent.setAction("com.dordero.android.idriveonline.services.FilesUploadService");
			intent.putExtra("path", path);
			intent.putExtra("progress", progress);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}
	/**
	 * Matches the path ignoring case and returns 0 for any other path, so callers cannot tell an
	 * unknown path from one at 0 percent.
	 */
	public int getProgress(String path) {
		if (this.path.equalsIgnoreCase(path)) {
			return progress;
		}
		return 0;
	}
	/**
	 * Case-insensitive comparison with the path this handler was built for.
	 */
	public boolean checkPath(String path){
		if (this.path.equalsIgnoreCase(path)) {
			return true;
		}
		return false;
	}
	@Override
	public void run() {
		AppLogger.log(context, "In FileUploadHandler run():"+ path);
		// Marks the row with status 2 before any network work, then refreshes the notification
		// count for the category.
		Utility.changeUploadStatus(context, path, String.valueOf(2), destPath);
		mNotificationHelper.totalRequestUpdate(context, category);
		// Progress messages are handled on this separate background-priority thread so the copy
		// loop only posts and does not block on broadcasts.
		HandlerThread progressHandlerThread = new HandlerThread("Progress Upload Thread", Process.THREAD_PRIORITY_BACKGROUND);
		progressHandlerThread.start();
		looper = progressHandlerThread.getLooper();
		progressUploadHandler=new ProgressUploadHandler(looper);
		startUploadProcess();
		// Called after completion handling, including any retry that startUploadProcess started
		// from there.
		finish();
	}
	public HttpsURLConnection getHttpsUrlConnection() {
		return urlConnection;
	}
	public String getUploadResult() {
		return uploadResult;
	}
	private void setUploadResult(String uploadResult) {
		this.uploadResult = uploadResult;
	}
	public String getDestPath() {
		return destPath;
	}
	public int getCategory() {
		return category;
	}
	public UploadingFileInfo getUploadingFileInfo() {
		return uploadingFileInfo;
	}
	/**
	 * Looper.quit ends the progress thread without delivering messages still queued, so the last
	 * few percent updates may never be broadcast.
	 */
	private void finish() {
		if (looper != null) {
			looper.quit();
		}
		looper = null;
		progressUploadHandler = null;
		fileDetails = null;
	}
	/**
	 * Categories 1 and 2 also get a dashboard broadcast at the start; any exception from
	 * sendFileToServer leaves the response null, which completeUploadProcess treats as failure.
	 */
	private void startUploadProcess() {
		if (category == 1 || category == 2) {
			sendBroadcastToDashboardToUpdateCircleProgrss(context, category);
		}
		String uploadResponse = null;
		try {
			uploadResponse = sendFileToServer(path);
		} catch (Exception weUploadError) {
			AppLogger.log(context, "In startUploadProcess() Exception "+weUploadError.getMessage());
			weUploadError.getStackTrace();
		}
		if (uploadResponse != null) {
			// The substring after the last slash gives the file name, e.g. "/sdcard/DCIM/a.jpg"
			// logs "a.jpg"; with no slash lastIndexOf is -1 and the whole path is logged.
			AppLogger.log(context, "Upload Result for "+this.path.substring(this.path.lastIndexOf("/")+1)+":"+ uploadResponse);
		}else{
			AppLogger.log(context, "Upload Result for "+this.path.substring(this.path.lastIndexOf("/")+1)+":"+ "is null");
		}
		// Stored before completion handling so getUploadResult already reflects this attempt while
		// handlers run.
		setUploadResult(uploadResponse);
		completeUploadProcess(uploadResponse);
	}
	/**
	 * Resets the drive path, gathers credentials and the stored row, uploads, then removes any
	 * compressed copy; each return value is a string matched in completeUploadProcess.
	 */
	private String sendFileToServer(String path) {
		selectedDrivePath = "";
		/*get username*/
		String username = settings_log_count.getString("username","");
		/*get password*/
		String password = settings_log_count.getString("password","");
		/*get pvt key*/
		String pvtKey = settings_log_count.getString("encpassword","");
		// An empty stored key is passed on as empty, and the POST then omits the pvtkey header.
		if (!pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(service.getApplicationContext(), pvtKey);
		}
		/*get File Details*/
		fileDetails = Utility.getFileDetailsForUpload(service.getApplicationContext(), path, String.valueOf(2));
		if (fileDetails != null){
			strImageName = fileDetails.get("filename");
			selectedDrivePath = fileDetails.get("uploadpath");
			String fileSize = fileDetails.get("filesize");
			String ornt = fileDetails.get("fileornt");
			fmd5 = fileDetails.get("filemd5");
			captured_date = fileDetails.get("filedate");
			String fileDate = captured_date;
			String mimeType = fileDetails.get("uploadfilemime");
			location = fileDetails.get("filelocation");
			String file_lmd = Utility.getFileLMD(path);
			// Built before upload so that a compressed copy can update its name and size.
			uploadingFileInfo = new UploadingFileInfo(strImageName, this.path, this.destPath, fileSize, file_lmd, captured_date, location, fmd5);
			String result = upload(selectedDrivePath, path, fileSize, strImageName, username, password, pvtKey, ornt, fmd5, fileDate, mimeType, location);
			// Runs whatever the result; the compressed copy is written under the original name, so
			// this name finds it, and a missing file is ignored.
			deleteCompressFile(strImageName);
			return result;
		} else {
			AppLogger.log(context, "In FileUploadHandler:fileDetails = null");
			Log.e(TAG,"fileDetails null for: "+path);
			// This exact text is matched in completeUploadProcess and sent to failure handling.
			return "file details not found in DB";
		}
	}
	/**
	 * Picks the file to send, original or compressed, and passes it to the HttpsURLConnection
	 * POST; read failures and exceptions become fixed strings matched later.
	 */
	private String upload(String selectedDrivePath, String path, String file_upload_request_size, String strImageName, String username, String password, String pvtKey, String ornt,
			String fmd5, String captured_time, String mime_type, String location) {
		String fileName=strImageName;
		SharedPreferences settings = service.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		/*get server address*/
		String server_name = settings.getString("servername", "");
		/*de-duplicate setting*/
		String devdedup     = settings.getString("dedup","no");
		String current_device = settings.getString("current_device", "");
		String deviceid = settings.getString("device_id_byserver","");
		SharedPreferences username_settings = service.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
		boolean isPeopleEnabled = username_settings.getBoolean("people", false);
		String urlServer = "https://"+server_name+"/evs/postFile";
		String lmd = Utility.getFileLMD(path);
		// The type is judged from the file name's extension, not from the file contents.
		boolean isImage = Utility.getMimeTypeFromExtension(fileName).contains("image");
		File file = null;
		if (isImage) {
			/*get photo upload quality option*/
			String photoQuality = settings_username.getString("uploadquality", null);
			if(photoQuality==null || photoQuality.equalsIgnoreCase("good"))
			{
				try{
					File myFile = new File(path);
					// The threshold is 500 * 1024 = 512000 bytes; smaller images and missing files
					// are sent as they are.
					if (myFile.exists() && myFile.length()>= (500*1024)){
						String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
						// GIF is skipped because compressFile re-encodes to a single JPEG frame.
						if(!extension.equalsIgnoreCase("gif")){
							file = compressFile(path,fileName);
						}
					}
				}catch (Exception weUploadError) {
					AppLogger.log(context, "error while compressing file:::"+path+":::"+weUploadError.getMessage());
					weUploadError.printStackTrace();
					// On any compression error the original file is sent instead.
					file = null;
				}
			}
		}
		if(file==null)
		{
			file = new File(path);
		}else{
			String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
			// The compressed copy is sent with an upper-case extension, e.g. "IMG_1.jpg" becomes
			// "IMG_1.JPG", while the copy on disk keeps the original name.
			fileName = fileName.substring(0, fileName.lastIndexOf("."))+"."+extension.toUpperCase();
			uploadingFileInfo.setFileName(fileName);
			// Records the compressed byte count so the tracked size matches what is sent.
			uploadingFileInfo.setSize(String.valueOf(file.length()));
		}
		try {
			// Requires an existing, readable regular file; a directory or a path without read
			// access gives "unable to read file".
			if (file.exists() && file.canRead() && file.isFile()) {
				String strFileSize = file.length() + "";
				// strFileSize is the length of the file actually sent, so after compression the
				// file_size header carries the compressed length.
				return makeHttpPostRequestUsingClient_UrlConnection(urlServer, file, fileName, strFileSize, fmd5, captured_time, ornt, selectedDrivePath, username, password, pvtKey, lmd,
						file_upload_request_size, mime_type, location, isPeopleEnabled);
			}else{
				AppLogger.log(context, "In upload(): Unable to read file:"+file.getName());
				return "unable to read file";
			}
		} catch(Exception weGetFileException) {
			AppLogger.log(context, "In upload():Exception is---"+fileName+":size"+file_upload_request_size+"::"+weGetFileException.getMessage());
			weGetFileException.printStackTrace();
			return "Exception occured while processing upload";
		}
	}
	/**
	 * Sends the file, from an offset, as a PUT authorised by the upload id and auth from
	 * getUploadID; returns "success", "uploading cancelled" or "exception occured while
	 * uploading".
	 */
	private String makeHttpPutRequestUsingClient_urlConnection(String urlServer, Long number_bytes_to_skip,
			File file, String fileName, String mime_type, String location, String dedup, String deviceid) throws IOException {
		AppLogger.log(context, "makeHttpPutRequestUsingClient_urlConnection() start for fileName:"+fileName);
		RandomAccessFile raf=null;		
		try {
			DataOutputStream outStream;
			urlConnection=(HttpsURLConnection) new URL(urlServer).openConnection();
			urlConnection.setRequestMethod("PUT");
			urlConnection.setReadTimeout(180000);
			urlConnection.setConnectTimeout(60000);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setAllowUserInteraction(false);
			// Chunked streaming sends the body in 1024-byte chunks without a Content-Length, so
			// the file is not buffered in memory.
			urlConnection.setChunkedStreamingMode(1024);
			urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(service.getApplicationContext())+")");
			urlConnection.setRequestProperty("upload_id", myUploadID);
			urlConnection.setRequestProperty("auth", myUploadAuth);
			if(dedup.equalsIgnoreCase("yes")){
				urlConnection.setRequestProperty("device_id", deviceid);
			}
			if(number_bytes_to_skip != Long.valueOf(0))
			{
				// For an offset of 1048576 the header reads "bytes=1048576-", meaning from that
				// byte to the end.
				urlConnection.setRequestProperty("Range", "bytes="+number_bytes_to_skip+"-");
			}
			/*location related info*/
			JSONObject capturedLocation = new JSONObject();
			try {
				// Only a mime value of "1" or "2" gets a geocoded address; all others send empty
				// loc, time and desc fields.
				if(mime_type.equals(String.valueOf(1)) || mime_type.equals(String.valueOf(2)))
				{
					capturedLocation.put("loc", getAddressLine(location)).put("time", "").put("desc", "");
				}else{
					capturedLocation.put("loc", "").put("time", "").put("desc", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			urlConnection.setRequestProperty("location", capturedLocation.toString());
			outStream = new DataOutputStream(urlConnection.getOutputStream());
			raf = new RandomAccessFile(file, "r");
			// Skips the bytes the server already holds so only the remainder is streamed.
			raf.seek(number_bytes_to_skip);
			/*Writing content to server */
			byte[] data = new byte[8192];//1024*8
			int read = 0;
			// Counting starts at the offset, so percent reflects the whole file: a 4000000-byte
			// file resumed at 1000000 reports 25 after the first 8192 bytes.
			long totalread = (long)number_bytes_to_skip;
			long longlength = file.length();
			AppLogger.log(context, "Starting Uploading for:"+fileName+":from makeHttpPutRequestUsingClient_urlConnection()");
			while( (read = raf.read(data)) >= 0 ) {
				if (!isCancel) {
					totalread += (long)read;
					outStream.write(data, 0, read);
					try {
						// A zero-length file makes this division throw, and the catch below logs
						// it and keeps copying.
						publishProgress((int)((totalread*100)/longlength));
					} catch (Exception e) {
						AppLogger.log(context, "makeHttpPutRequestUsingClient_urlConnection() Exception:"+e);
						e.printStackTrace();
					}
				}else{
					AppLogger.log(context, "cancelled:"+fileName+" from makeHttpPutRequestUsingClient_urlConnection()");
					// Stops sending at once; the partial body is still flushed and closed below,
					// and the cancel result is returned.
					break;
				}
			}
			outStream.flush();
			outStream.close();
			if (!isCancel) {
				return "success";
			}else{
				return "uploading cancelled";
			}
		}catch (Exception e) {
			AppLogger.log(context, "Exception in makeHttpPutRequestUsingClient_urlConnection:"+ fileName +":"+Utility.getStackTrace(e));
			return "exception occured while uploading";
		}finally{
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Streams the whole file in one POST with account, path, dedup and metadata headers; the
	 * result depends only on whether the body was written and on the cancel flag.
	 */
	private String makeHttpPostRequestUsingClient_UrlConnection(String urlServer, File file, String fileName, String strFileSize, String fmd5,
			String captured_time, String ornt, String selectedDrivePath, String username, String password, String pvtKey, String lmd,
			String file_upload_request_size, String mime_type, String location, boolean isPeopleEnabled) {
		DataOutputStream dos = null;
		String failure = "exception occured while uploading";
		String success = "success";
		InputStream is = null;
		try {
			urlConnection=(HttpsURLConnection) new URL(urlServer).openConnection();
			try {
				// Any certificate or key-store setup failure becomes an IOException with a
				// localized message, which the catch below turns into the failure string.
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(service.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			urlConnection.setReadTimeout(180000);
			urlConnection.setConnectTimeout(180000);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			// Body goes out in 1024-byte chunks, so no Content-Length is needed and large files
			// are not held in memory.
			urlConnection.setChunkedStreamingMode(1024);
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");

			urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(service.getApplicationContext())+")");
			urlConnection.setRequestProperty("uid", username);
			// Password, key, device id, path and file name are URL-encoded, e.g. "a b/c" becomes
			// "a+b%2Fc", so spaces and slashes survive as header values.
			urlConnection.setRequestProperty("pwd", URLEncoder.encode(password, "UTF-8").toString());
			if (pvtKey != null && !pvtKey.equals("")) {
				urlConnection.setRequestProperty("pvtkey", URLEncoder.encode(pvtKey, "UTF-8").toString());
			}
			String devdedup = settings_log_count.getString("dedup","no");
			String deviceid = settings_log_count.getString("device_id_byserver","");
			// The device id header is sent only when the stored dedup setting is "yes", ignoring
			// case.
			if (devdedup.equalsIgnoreCase("yes")) {
				urlConnection.setRequestProperty("device_id", URLEncoder.encode(deviceid, "UTF-8").toString());
			}
			urlConnection.setRequestProperty("p", URLEncoder.encode(selectedDrivePath, "UTF-8").toString());
			urlConnection.setRequestProperty("file_name", URLEncoder.encode(fileName, "UTF-8").toString());
			urlConnection.setRequestProperty("file_size", strFileSize);
			urlConnection.setRequestProperty("ornt", ornt);
			urlConnection.setRequestProperty("async", "yes");
			// Sends "1" or "0" from the per-user "people" preference read in upload().
			if(isPeopleEnabled)
			{
				urlConnection.setRequestProperty("isPeopleEnabled", "1");
			}else{
				urlConnection.setRequestProperty("isPeopleEnabled", "0");
			}
			urlConnection.setRequestProperty("isRootUpload", "false");
			/*meta data info*/
			if (!Utility.isAccountCreatedNewely(service.getApplicationContext())) {
				urlConnection.setRequestProperty("Photo_MD5",fmd5);
				urlConnection.setRequestProperty("Camera_upload","Yes");
			}
			/*capture time info*/
			JSONObject capturedTime = new JSONObject();
			try {
				// Produces, for example, {"ct":"<capture time>","lc":"12.5x77.3"}, where lc is the
				// raw stored location string.
				capturedTime.put("ct", captured_time).put("lc", location);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			urlConnection.setRequestProperty("capture_time", capturedTime.toString());
			/*location info*/
			JSONObject capturedLocation = new JSONObject();
			try {
				if(mime_type.equals(String.valueOf(1)) || mime_type.equals(String.valueOf(2)))
				{
					capturedLocation.put("loc", getAddressLine(location)).put("time", "").put("desc", "");
				}else{
					capturedLocation.put("loc", "").put("time", "").put("desc", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Geocoded names can contain non-ASCII letters, so the JSON is escaped to plain ASCII
			// before being set as a header value.
			urlConnection.setRequestProperty("location", toAsciiJson(capturedLocation.toString()));
			/*file last modified data*/
			urlConnection.setRequestProperty("file_lmd", lmd);
			urlConnection.setRequestProperty("chk", fmd5);
			// Getting the output stream sends the request line and headers; everything set after
			// this would be too late.
			dos = new DataOutputStream( urlConnection.getOutputStream());
			
			/* Writing content to server */
			is = new FileInputStream(file);
			byte[] data = new byte[16384];
			int read = 0;
			long total = 0;
			// A zero size makes the percent division throw each time, which the inner catch
			// swallows while copying continues.
			long length = Long.parseLong(strFileSize);
			while( (read = is.read(data)) >= 0 ) {
				if (!isCancel) {
					total += (long)read;
					dos.write(data, 0, read);
					try {
						// With a 65536-byte file, the second 16384-byte read brings total to 32768
						// and publishes 50.
						publishProgress((int)((total*100)/length));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					AppLogger.log(context, "cancelled:"+fileName+" from makeHttpPostRequestUsingClient_UrlConnection()");
					break;
				}
			}
			dos.flush();
			dos.close();		
		} catch (IOException e) {
			AppLogger.log(context, "IOException in makeHttpPostRequestUsingClient_UrlConnection:"+ fileName +":"+ e.getMessage());
			return failure;		
		} catch (Exception e) {
			AppLogger.log(context, "Exception in makeHttpPostRequestUsingClient_UrlConnection:"+ fileName +":"+ e.getMessage());
			return failure;
		}finally{
			// Closes the file stream and the request stream whatever happened; a second close of
			// the already closed request stream is harmless.
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (dos != null){
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after the body was written without an exception; the cancel flag decides
		// between the two results.
		if (!isCancel) {
			return success;
		}else{
			return "uploading cancelled";
		}
	}
	/**
	 * Builds the same fields as the HttpsURLConnection POST into a map and sends them with a
	 * ProgressRequestBody through the endpoint interface; IO and other errors yield an
	 * UploadResponse carrying the failure message.
	 */
	private UploadResponse makeHttpPostRequestUsing_Retrofit(String urlServer, File file, String fileName, String strFileSize, String fmd5,
			String captured_time, String ornt, String selectedDrivePath, String username, String password, String pvtKey, String lmd,
			String file_upload_request_size, String mime_type, String location) {
		UploadResponse uploadResponse=null;
		/*de-duplicate setting*/
		String devdedup = settings_log_count.getString("dedup","no");
		String deviceid = settings_log_count.getString("device_id_byserver","");
		try {
			Map<String, String> requestParams = new HashMap<>();
			requestParams.put("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(context)+")");
			requestParams.put("uid", username);
			requestParams.put("pwd", encodeString(password));
			if (pvtKey != null && !pvtKey.equals("")) {
				requestParams.put("pvtkey", encodeString(pvtKey));
			}
			if (devdedup.equalsIgnoreCase("yes")) {
				requestParams.put("device_id", encodeString(deviceid));
			}
			requestParams.put("p", encodeString(selectedDrivePath));
			requestParams.put("file_name", encodeString(fileName));
			requestParams.put("file_size", strFileSize);
			requestParams.put("ornt", ornt);
			requestParams.put("async", "yes");
			/*meta data info*/
			if (!isNewBackupApproachAcc) {
				requestParams.put("Photo_MD5",fmd5);
				requestParams.put("Camera_upload","Yes");
			}
			/*capture time info*/
			JSONObject capturedTime = new JSONObject();
			try {
				capturedTime.put("ct", captured_time).put("lc", location);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Double quotes become single quotes, e.g. {"ct":"T","lc":"x"} is sent as
			// {'ct':'T','lc':'x'}.
			requestParams.put("capture_time", capturedTime.toString().replace("\"", "'"));
			/*location info*/
			JSONObject capturedLocation = new JSONObject();
			try {
				if(mime_type.equals(String.valueOf(1)) || mime_type.equals(String.valueOf(2)))
				{
					capturedLocation.put("loc", getAddressLine(location)).put("time", "").put("desc", "");
				}else{
					capturedLocation.put("loc", "").put("time", "").put("desc", "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			requestParams.put("location", capturedLocation.toString());
			requestParams.put("file_lmd", lmd);
			requestParams.put("chk", fmd5);
			// The callback only logs the percent; it does not feed publishProgress or the progress
			// broadcasts.
			ProgressRequestBody.ProgressCallback progressListener = new ProgressRequestBody.ProgressCallback() {
				@Override
				public void onProgress(long uploaded, long total) {
					int progress = (int)((uploaded*100)/total);
					Log.e(TAG, "uploaded progress = "+progress);
				}
			};
			ProgressRequestBody requestBody = new ProgressRequestBody(file, progressListener);
			// This local variable shadows the service field inside the try block.
			UploadingEndpointsInterface service = UploadClient.getClient().create(UploadingEndpointsInterface.class);
			// execute() runs the call synchronously on this thread and returns the parsed body.
			uploadResponse = service.uploadWithPostRequest(requestParams, requestBody).execute().body();
		} catch (IOException e) {
			String failure = "exception occured while uploading";
			uploadResponse = new UploadResponse();
			uploadResponse.setMessage(failure);
			AppLogger.log(context, "IOException in makeHttpPostRequestUsingClient_UrlConnection:"+ fileName +":"+ e.getMessage());
			return uploadResponse;		
		} catch (Exception e) {
			String failure = "exception occured while uploading";
			uploadResponse = new UploadResponse();
			uploadResponse.setMessage(failure);
			AppLogger.log(context, "Exception in makeHttpPostRequestUsingClient_UrlConnection:"+ fileName +":"+ e.getMessage());
			return uploadResponse;
		}
		return uploadResponse;
	}
	/**
	 * URL-encodes as UTF-8, turning spaces into "+" and "/" into "%2F"; if the encoding were
	 * unsupported the input is returned unchanged.
	 */
	private String encodeString(String enc) {
		try {
			return URLEncoder.encode(enc, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return enc;
	}
	/**** escapes characters outside printable ASCII as JSON \\u sequences for use in a header *****/
	public static String toAsciiJson(String json) {
		StringBuilder sb = new StringBuilder(json.length());
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			// Any char from 0x7f upward, DEL included, is replaced by a backslash, the letter u
			// and its four-digit lowercase hex code, e.g. the char 0xE9 gives those six characters
			// ending in "00e9"; chars outside the Basic Multilingual Plane arrive as two surrogate
			// chars and are escaped one by one.
			if (c >= 0x7f) {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	/**** get address from the lattitude and longitude *****/
	private JSONObject getAddressLine(String location) {
		double lat = 0.0D;
		double lng = 0.0D;
		String name="";
		String adm="";
		String sadm="";
		String loc="";
		String sloc="";
		String tf="";
		String stf="";
		String cn = "";
		
		// "12.5x77.3" splits into "12.5" and "77.3"; the default "x" yields an empty array, since
		// trailing empty strings are dropped, and so no lookup.
		String[] splitArray = location.split("x");
		if (splitArray.length > 1) {
			String lattitude = splitArray[0], longitude = splitArray[1];
			if (!lattitude.equals("") && !longitude.equals("")) {
				// Text that is not a number throws NumberFormatException, and a null location
				// throws on split; the callers' catch then leaves their location object without a
				// loc field.
				lat = Double.parseDouble(lattitude);
				lng = Double.parseDouble(longitude);
				// A latitude or longitude of exactly zero is treated as missing, as are values
				// outside the valid ranges.
				if(lat != 0.0D && lng != 0.0D &&
						lat >= -90D && lat <= 90D && lng >= -180D && lng <= 180D) 
				{
					/*get address from lat and lng with geo coder*/
					Geocoder geocoder = new Geocoder(service.getApplicationContext(), Locale.getDefault());
					List<Address> addresses = null;
					try {
						// Asks for at most one result; a lookup IOException leaves the list null
						// and all fields empty.
						addresses = geocoder.getFromLocation(lat, lng, 1);
					} catch (IOException ex) {
				        ex.printStackTrace();
				    }	
					Address address = null;
					if (addresses != null && addresses.size() > 0 && addresses.get(0) != null) {
						address = addresses.get(0);
					}
					if (address != null) {
						// Each Address getter may return null, and every null becomes an empty
						// string so the JSON always carries all eight keys.
						if(address.getFeatureName() != null){
							name = address.getFeatureName();
						}else{
							name = "";
						}
						if(address.getAdminArea() != null){
							adm = address.getAdminArea();
						}else{
							adm = "";
						}
						if(address.getSubAdminArea() != null){
							sadm = address.getSubAdminArea();
						}else{
							sadm = "";
						}
						if(address.getLocality() != null){
							loc = address.getLocality();
						}else{
							loc = "";
						}
						if(address.getSubLocality() != null){
							sloc = address.getSubLocality();
						}else{
							sloc = "";
						}
						if(address.getThoroughfare() != null){
							tf = address.getThoroughfare();
						}else{
							tf = "";
						}
						if(address.getSubThoroughfare() != null){
							stf = address.getSubThoroughfare();
						}else{
							stf = "";
						}
						if(address.getCountryName() != null){
							cn = address.getCountryName();
						}else{
							cn = "";
						}
					}else{
						name = "";
						adm = "";
						sadm = "";
						loc = "";
						sloc = "";
						tf = "";
						stf = "";
						cn = "";
					}
				}else{
					name = "";
					adm = "";
					sadm = "";
					loc = "";
					sloc = "";
					tf = "";
					stf = "";
					cn = "";
				}
			}else{
				name = "";
				adm = "";
				sadm = "";
				loc = "";
				sloc = "";
				tf = "";
				stf = "";
				cn = "";
			}
		}else{
			name = "";
			adm = "";
			sadm = "";
			loc = "";
			sloc = "";
			tf = "";
			stf = "";
			cn = "";
		}
		
		JSONObject addressLine = new JSONObject();
		/*JSON formatted address*/
		try {
			addressLine.put("nm", name);
			addressLine.put("adm", adm);
			addressLine.put("sadm", sadm);
			addressLine.put("loc", loc);
			addressLine.put("sloc", sloc);
			addressLine.put("tf", tf);
			addressLine.put("stf", stf);
			addressLine.put("cn", cn);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return addressLine;
	}
	/**** progress publishing *****/
	private void publishProgress(Integer progress) {
		Message progressMesssage=progressUploadHandler.obtainMessage();
		Bundle bundle=new Bundle();
		bundle.putInt("value", progress);
		progressMesssage.setData(bundle);
		progressUploadHandler.sendMessage(progressMesssage);
		if (category == 1 || category == 2) {
			sendBroadcastToDashboardToUpdateCircleProgrss(context, category);
		}
	}
	/**** Upload Process completion *****/
	private void completeUploadProcess(String result) {
		String devdedup = settings_log_count.getString("dedup","no");
		// Without connectivity every result, success included, is recorded as status 4 instead of
		// going through the branches below.
		if(Utility.isOnline1(context)){
			if (result == null) {
				/*unable to connect error*/
				handleFailureCase();
			}else if (result.equalsIgnoreCase("SUCCESS")) {
				/*success*/
				handleSuccessCase();
			}else if(result.equals("file details not found in DB")){
				handleFailureCase();
			}else if (result.equals("unable to read file")) {
				handleFailureCase();
			} else if(result.equals("exception occured while processing upload")){
				/*Exception occured*/
				handleFailureCase();
			}else if(result.equals("exception occured while uploading")){
				/*Exception occured*/
				handleFailureCase();
			}else if(result.equals("uploading cancelled")){
				handleCancelledCase();
			} else if(result.equals("input stream is not available")){
				handleFailureCase();
			}else if (result.toUpperCase().contains("INVALID SERVER ADDRESS")) {
				// Refreshes the server address, then reruns the whole upload; that run calls this
				// method again with its own result.
				getServerThreadCall();
				AppLogger.log(context, "In completeUploadProcess(): getServerThreadCall() called");
				startUploadProcess();
			} else if (result.equalsIgnoreCase("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD")) {
				// Each account error posts a localized message to the service's toast handler and
				// then clears stored data through Utility.deleteAlldata, leaving this file's
				// status unchanged.
				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("result", context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
				message.setData(bundle);
				service.showToastHandler.sendMessage(message);
				Utility.deleteAlldata(context);
			} else if (result.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("result", context.getResources().getString(R.string.accountnotyetconfigured));
				message.setData(bundle);
				service.showToastHandler.sendMessage(message);
				Utility.deleteAlldata(context);				
			} else if (result.contains("you are trying to access a canceled account")) {
				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("result", context.getResources().getString(R.string.try_to_access_cancelled_account));
				message.setData(bundle);
				service.showToastHandler.sendMessage(message);
				Utility.deleteAlldata(context);				
			} else if (result.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("result", context.getResources().getString(R.string.account_blocked));
				message.setData(bundle);
				service.showToastHandler.sendMessage(message);
				Utility.deleteAlldata(context);				
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("result", context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
				message.setData(bundle);
				service.showToastHandler.sendMessage(message);
				Utility.deleteAlldata(context);				
			} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("result", context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				message.setData(bundle);
				service.showToastHandler.sendMessage(message);				
				Utility.deleteAlldata(context);				
			} else if (result.contains("Your account is temporarily unavailable")) {
				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("result", context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				message.setData(bundle);
				service.showToastHandler.sendMessage(message);				
				Utility.deleteAlldata(context);
			} else if (result.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("result", context.getResources().getString(R.string.server_error_connection_msg));
				message.setData(bundle);
				service.showToastHandler.sendMessage(message);				
			} else if (result.contains("File could not be transferred. Used quota reached the limit")) {
				/*Quota full*/
				SharedPreferences.Editor settings_log_count_editor = settings_log_count.edit();
				settings_log_count_editor.putString("isquotafull", "true");
				settings_log_count_editor.apply();	
				mNotificationHelper.completed(context);
				mNotificationHelper.createQuotaExceededNotification(context,
						context.getResources().getString(
								R.string.QUOTA_FULL_PAUSED));
				handleFailureCase();
			}else if(result.contains("Your files could not be uploaded. Try again later")){
				/* no action for this response */
			} else if (result.contains("FILE ALREADY EXISTS")) {
				// already exist case
				handleSuccessCase();
			} else if (result.contains("INCOMPLETE UPLOAD")) {
				handleFailureCase();
			}
			else if(result.contains("INVALID DEVICE ID") && devdedup.equalsIgnoreCase("yes")) {
				SharedPreferences.Editor editor = settings_log_count.edit();
				editor.putString("devicefolderdeldedup", "true");
				editor.apply();
				removeAllUploadCategories();
				updateCategoryStausForCancelling(category);
				updateUploadFilesStatusToCancel(category);
				service.cancelAllUploadingFile(category);
				handleCancelledCase();
				{
					mNotificationHelper.completed(context);
					mNotificationHelper.deleteFolderDedupNotification(context,
							context.getResources().getString(R.string.DELETE_DEVICE_FOLDER_DEDUP_NOTIFICATION));
				}
			}
		}else{
			handleNoInternetCase();
			AppLogger.log(context, TAG + " completeUploadProcess no internet");
		}
	}
	/**
	 * Decodes the image and writes it as JPEG at quality 60 into the compress folder under the
	 * same file name, copying orientation, date-time and GPS EXIF tags; returns null when decoding
	 * fails.
	 */
	private File compressFile(String path, String fileName) {
		FileOutputStream out = null;
		File file = null;
		try {
			Bitmap _bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode returns no bitmap but fills outWidth and outHeight for the
			// sample-size step.
			options.inJustDecodeBounds = true;
			_bitmap = BitmapFactory.decodeFile(path,options);
			// The target passed is the image's own size, so for any positive size the loop stops
			// at once with 1 and the image is decoded at full resolution; the size cut comes from
			// JPEG quality.
			options.inSampleSize = calculateInSampleSize(options, options.outWidth, options.outHeight);
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[16*1024];
			try {
				_bitmap = BitmapFactory.decodeFile(path,options);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			if(_bitmap == null) {
				return null;
			}
			try {
				File root = new File(Utility.getCompressFolderPath(service.getApplicationContext()));
				try {
					root.mkdirs();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// An empty ".nomedia" file marks the folder so Android media scanners skip the
				// temporary copies.
				File nomedia = new File(root, ".nomedia");
				if (!nomedia.exists()) {
					try {
						nomedia.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				file = new File(Utility.getCompressFolderPath(service.getApplicationContext()), fileName);
				file.createNewFile();
				out = new FileOutputStream(file);
				// The output is JPEG whatever the source format, even though the file keeps the
				// source's name and extension.
				_bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
				/* copy exif info from source file to compressed file */
				try {
					ExifInterface sourceExifInterface = new ExifInterface(path);
					int orientation = sourceExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					String latitude = sourceExifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
					String latitudeRef = sourceExifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
					String longitude = sourceExifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
					String longitudeRef = sourceExifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
					String datetime = sourceExifInterface.getAttribute(ExifInterface.TAG_DATETIME);
					ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
					exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
					if (datetime != null) {
						try {
							// Parsing and formatting with the same UTC pattern normalizes the
							// text, and a value that does not parse is skipped with a log entry.
							String newFormatDataTime = sFormatter.format(sFormatter.parse(datetime));
							exifInterface.setAttribute(ExifInterface.TAG_DATETIME, newFormatDataTime);
						} catch (Exception e) {
							AppLogger.log(context, "Exception occurred while adding date to Exif info::" + e.getMessage());
						}
					}
					// GPS is copied only when all four values exist, so a latitude is never
					// written without its reference or longitude.
					if (latitude != null && latitudeRef != null && longitude != null && longitudeRef != null) {
						exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
						exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
						exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
						exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
					}
					exifInterface.saveAttributes();
				} catch (Exception e) {
					AppLogger.log(context, "Exception occurred while adding Exif info::" + e.getMessage());
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					if (out != null) {
						out.flush();
						out.close();
					}
					// Frees the pixel memory right away; this runs on both the success and the
					// error paths.
					_bitmap.recycle();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
		return file;
	}
	/**
	 * Returns the smallest whole scale at which the pixel count falls to at most twice the
	 * requested area, e.g. 4000 x 3000 against 2000 x 1500: 12000000 > 6000000 at scale 1, 3000000
	 * at scale 2, so 2.
	 */
	private int calculateInSampleSize(BitmapFactory.Options opts, int reqWidthInPixels, int reqHeightInPixels) {
		float totalPixels = opts.outWidth * opts.outHeight;
		float maxPixels = reqWidthInPixels * reqHeightInPixels * 2;
		int scale = 1;
		while (totalPixels / (scale * scale) > maxPixels) {
			scale++;
		}
		return scale;
	}
	/**
	 * Removes the compressed copy named like the original; the original file lives elsewhere and
	 * is not touched.
	 */
	private void deleteCompressFile(String strImageName) {
		String root = Utility.getCompressFolderPath(service.getApplicationContext());
		File file = new File(root + File.separator + strImageName);
		if (file.exists()) {
			file.delete();
		}
	}
	/****** To get the file size which is already uploaded to Server *******/
	private String checkUploadedSize() {
		String success = "";
		SharedPreferences settings = service.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String server_name = settings.getString("servername", "");
		String request = "https://"+server_name+"/sc/evs/checkUploadedSize";
		String tag      = "";
		try {	
			String tempresult = openHttpConnectionForCheckingUploadSize(request);
			if (tempresult.trim().equals("")) {
				success = service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				XMLParser parser = new XMLParser(8, service.getApplicationContext());
				parser.parseDocument(tempresult);
				String responseStatus = parser.getResponse();

				if (responseStatus.equalsIgnoreCase("SUCCESS")) {
					int count = 0;
					Hashtable<String, String> temp = parser.getTotalList().get(count);
					// Reads the first parsed entry; a missing or non-numeric value throws and ends
					// in the generic exception message.
					number_uploaded_bytes = Long.parseLong(temp.get("uploaded_file_size"));										
					Long total_number_bytes = Long.parseLong(temp.get("actual_file_size"));
					// Long.equals compares the values, so equal byte counts mean nothing is left
					// to send.
					if(number_uploaded_bytes.equals(total_number_bytes))
					{
						success = "";
					}
					else
					{
						success = "SUCCESS"; /*sucess if number of bytes uploaded is NOT equal to total number of bytes*/
					}
				} else if (responseStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
					/*get server address*/
					getServerThreadCall();
					success = null;		// null means invalid server address case.
				} else if(responseStatus.equalsIgnoreCase("ERROR")) {
					success = tag;
				} else {
					success = service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);					
				}
			}
		} catch (IOException e) {					
			// String.valueOf turns a null message into "null", so the contains check never throws;
			// a refused connection is reported as maintenance.
			if(String.valueOf(e.getMessage()).contains("Connection refused"))
			{
				success = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else
			{
				success = service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg);		
			}
		} catch (Exception e) {
			success = service.getApplicationContext().getResources().getString(R.string.ERROR_EXCEPTION);
		}
		return success;
	}	
	/****** To get the updload ID to initialize the file upload *******/
	private String getUploadID(String fileSize, String uploadPath, String fileName, String ornt, String path, String fmd5,
			String photoTime, String iv, String lastmodifieddata, String size, String mimeType, String location,
			String dedup, String deviceFolder, String deviceid) {
		AppLogger.log(context, "getUploadID::"+fileName);
		SharedPreferences settings = service.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String server_name = settings.getString("servername", "");	
		/*get pvt key*/
		String pvtKey = settings.getString("encpassword","");
		if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(service.getApplicationContext(), pvtKey);
		}
		String request = "https://"+server_name+"/sc/evs/getUploadID";
		// A capture time of "-1" and an empty or "-1" modified time are replaced by the current
		// time.
		if (photoTime.equalsIgnoreCase("-1")) {
			photoTime = Utility.getCurrentTimeinlong().toString();
		}
		if (lastmodifieddata.equals("") || lastmodifieddata.equalsIgnoreCase("-1")) {
			lastmodifieddata = Utility.getCurrentTimeinlong().toString();
		}
		String failure = "";
		String result = null;
		InputStream is = null;
		try {
			HttpsURLConnection huc = (HttpsURLConnection)new URL(request).openConnection();
			try {
				huc.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(service.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			huc.setRequestMethod("POST");
			huc.setReadTimeout(60000);
			huc.setConnectTimeout(60000);
			huc.setDoInput(true);
			huc.setDoOutput(true);
			huc.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(service.getApplicationContext())+")");
			
			// Uri.Builder percent-encodes each pair, and getEncodedQuery yields the "a=b&c=d" text
			// written as the request body.
			Uri.Builder builder = new Uri.Builder()
			.appendQueryParameter("uid", username)
			.appendQueryParameter("pwd", password)
			.appendQueryParameter("p", uploadPath)
			.appendQueryParameter("file_name", fileName)
			.appendQueryParameter("file_size", fileSize)
			.appendQueryParameter("ornt", ornt);
			if (!pvtKey.equals("")) {
				builder.appendQueryParameter("pvtkey", pvtKey);
			}
			/*de-duplicate mode*/
			if (dedup.equalsIgnoreCase("yes")) {
				builder.appendQueryParameter("device_id", deviceid);
			}
			// An MD5 of "0" is replaced by the file size, so Photo_MD5 and chk carry the size
			// instead.
			if(fmd5.equalsIgnoreCase("0")) fmd5 = fileSize;
			if (!Utility.isAccountCreatedNewely(service.getApplicationContext())) {
				builder.appendQueryParameter("Photo_MD5",fmd5);
				builder.appendQueryParameter("Camera_upload","Yes");
			}
			builder.appendQueryParameter("file_lmd",lastmodifieddata);
			/*capture time info*/
			JSONObject capturedTime = new JSONObject();
			try {
				capturedTime.put("ct", photoTime).put("lc", location);
			} catch (JSONException e) {
				AppLogger.log(context, "getUploadID::"+fileName+"JSONException :: "+Utility.getStackTrace(e));
			} catch (Exception e) {
				AppLogger.log(context, "getUploadID::"+fileName+"Exception :: "+Utility.getStackTrace(e));
				e.printStackTrace();
			}
			builder.appendQueryParameter("capture_time", capturedTime.toString());
			if (mimeType.equals("3")) {
				builder.appendQueryParameter("chk", fmd5);
			}else{
				builder.appendQueryParameter("chk", fmd5);
			}
			String query = builder.build().getEncodedQuery();
			OutputStream outputStream = huc.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			outputStream.close();
			is = huc.getInputStream();
			if(is != null){
				BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(is));
				StringBuffer stringbuffer = new StringBuffer();
				String s;
				while ((s = bufferedreader.readLine()) != null) stringbuffer.append(s);
				String temp_result;
				temp_result = stringbuffer.toString();
				if (temp_result.trim().equals("")) {
					result = service.getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
				} else {
					XMLParser parser = new XMLParser(8, service.getApplicationContext());
					parser.parseDocument(temp_result);
					String responseStatus = parser.getResponse();
					if (responseStatus.equalsIgnoreCase("SUCCESS")) {
						int count = 0;
						Hashtable<String, String> temp = parser.getTotalList().get(count);
						myUploadID = temp.get("upload_id");
						myUploadAuth = temp.get("auth");						
						// In dedup mode rows are keyed by the device folder prefixed to the path,
						// e.g. folder "Phone" and "/sdcard/a.jpg" give "/Phone/sdcard/a.jpg".
						if(dedup.equalsIgnoreCase("yes")){
							updateUploadIDInDb("/"+deviceFolder+path, myUploadID, myUploadAuth);
							/*make file to be resumable*/
							Utility.setFileResumable(service.getApplicationContext(), "/"+deviceFolder+path, myUploadAuth, myUploadID);
						}else{
							updateUploadIDInDb(path, myUploadID, myUploadAuth);
							/*make file to be resumable*/
							Utility.setFileResumable(service.getApplicationContext(), path, myUploadAuth, myUploadID);
						}
						result = "SUCCESS";
					} else {
						// On a non-success reply the parser's error text is returned, and an
						// invalid server address also triggers a server lookup.
						result = parser.getErrorMessage();
						if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
							getServerThreadCall();
						}
					}
				}
			}
		} catch (IOException e) {
			AppLogger.log(context, "getUploadID::"+fileName+"IOException :: "+Utility.getStackTrace(e));
			String err_response = e.getMessage();
			if(err_response != null){
				try {
					throw new IOException(err_response);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			else{
				try {
					throw new IOException(service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (Exception e) {
			AppLogger.log(context, "getUploadID::"+fileName+"Exception 1 :: "+Utility.getStackTrace(e));
			// Prefixing the empty failure string leaves just the localized exception message.
			result = failure + service.getApplicationContext().getResources().getString(R.string.ERROR_EXCEPTION);
		} finally{
			if(is != null){
				try {
					is.close();		
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		return result;
	}	
	/**
	 * Stores the id and auth on the row for the path and returns how many rows changed, 0 on an
	 * exception.
	 */
	private int updateUploadIDInDb(String mPath, String uploadId, String uploadAuth) {
		int mNumberUpdatedRows=0;
		try {
			ContentValues mUploadValues=new ContentValues();
			mUploadValues.put("uploadid", uploadId);
			mUploadValues.put("uploadauth", uploadAuth);			
			mNumberUpdatedRows=Utility.updateUploadtable(service.getApplicationContext(), mPath, mUploadValues);						
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mNumberUpdatedRows;
	}
	/**
	 * Returns the stored upload status record for the path whose status differs from the given
	 * one, or null on an exception.
	 */
	private UploadStatus getUploadIDFromDbNotEqualStatus(String mPath, String noteqstatus) {
		UploadStatus mUploadStausPojo=null;
		try {			
			mUploadStausPojo=Utility.getUploadIdForfilepath(service.getApplicationContext(), mPath, noteqstatus);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mUploadStausPojo;
	}	
	/**
	 * Sets the flag and marks the file status 6 at once, for either argument; if a transfer is
	 * running it later returns "uploading cancelled" and the cancelled handling runs again.
	 */
	public void setCancelFlag(boolean isCancel) {
		this.isCancel=isCancel;
		handleCancelledCase();
	}
	/*ServerThread call*/
	private void getServerThreadCall() {
		if (context != null)
		{
			String uname        = settings_log_count.getString("username","");
			String pwd          = settings_log_count.getString("password","");
			HttpUtils.getServerAddress(uname, pwd, context, false);
		}
	}
	/**
	 * Posts the upload id, auth and, with dedup on, the device id, and returns the reply as one
	 * string with line breaks removed; every IOException is rethrown with its message or a
	 * localized connection error.
	 */
	private String openHttpConnectionForCheckingUploadSize(String request) throws IOException{
		String temp_result = "";			
		InputStream is = null;
		BufferedReader bufferedreader;
		HttpsURLConnection urlCon = null;
		try {
			urlCon = (HttpsURLConnection) (new URL(request)).openConnection();
			try {
				urlCon.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(service.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			urlCon.setRequestMethod("POST");
			urlCon.setReadTimeout(60000);
			urlCon.setConnectTimeout(60000);	
			urlCon.setDoInput(true);
			urlCon.setDoOutput(true);
			urlCon.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(service.getApplicationContext())+")");
			Uri.Builder builder = new Uri.Builder()
			.appendQueryParameter("upload_id", myUploadID)
			.appendQueryParameter("auth", myUploadAuth);
			String devdedup = settings_log_count.getString("dedup","no");
			String deviceid = settings_log_count.getString("device_id_byserver","");
			if (devdedup.equalsIgnoreCase("yes")) {
				builder.appendQueryParameter("device_id", deviceid);
			}
			String query = builder.build().getEncodedQuery();
			OutputStream out = urlCon.getOutputStream();			
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));						
			writer.write(query);							        
			writer.flush();
			writer.close();
			out.close(); 			
			is = urlCon.getInputStream();
			if (is != null)
			{
				bufferedreader = new BufferedReader(new InputStreamReader(is));
				StringBuffer stringbuffer = new StringBuffer();	
				String s;						
				while ((s = bufferedreader.readLine()) != null )stringbuffer.append(s);
				temp_result = stringbuffer.toString();
			}
			return temp_result;
		}catch(IOException e){	
			String err_response = e.getMessage();
			if(err_response != null)
			{
				throw new IOException(err_response);
			}
			else
			{
				throw new IOException(service.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
			}					
		}finally{
			if(is != null){
				try {
					is.close();		
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}		
	}
	/*parse the upload response*/
	private String parseUploadResponse(String response)
	{
		String uploadStatus="Empty Response";
		if(response!=null && !response.equals(""))
		{
			responseParser.parseDocument(response);
			uploadStatus = responseParser.getResponse();
			
			if(uploadStatus.equalsIgnoreCase("ERROR"))
			{
				uploadStatus = responseParser.getErrorMessage();
			}
			if(uploadStatus==null || uploadStatus.equals(""))
			{
				uploadStatus="Empty Response";
			}
		}
		return uploadStatus;
	}
	/**
	 * Marks the file status 5; when no row of the category has status 7, 0, 2 or 4 the completed
	 * notification is shown, otherwise only the count is refreshed.
	 */
	private void handleFailureCase()
	{	
		Utility.changeUploadStatus(context, path, "5", destPath);
		if (!areFilesWithTransferredStatusExist(category)) {
			AppLogger.log(context, TAG+": handleFailureCase() calling showCompletedNotification() as FileUploadResponseHandler will be not called");
			mNotificationHelper.showCompletedNotification(context, category);
		}else{
			mNotificationHelper.totalRequestUpdate(context, category);
		}
	}
	/**
	 * Marks the file status 4 and leaves notifications untouched.
	 */
	private void handleNoInternetCase() {
		Utility.changeUploadStatus(context, path, "4", destPath);
	}
	private void handleSuccessCase()
	{	
		//Update status of file
		Utility.changeUploadStatus(context, path, String.valueOf(7), destPath);
		//Update total file complete value for seamless notification update.
		mNotificationHelper.totalRequestUpdate(context, category);
	}
	/**
	 * Marks the file status 6 and updates notifications by the same rule as failure handling.
	 */
	private void handleCancelledCase()
	{
		Utility.changeUploadStatus(context, path, "6", destPath);
		if (!areFilesWithTransferredStatusExist(category)) {
			AppLogger.log(context, TAG+": handleCancelledCase() calling showCompletedNotification() as FileUploadResponseHandler will be not called");
			mNotificationHelper.showCompletedNotification(context, category);
		}else{
			mNotificationHelper.totalRequestUpdate(context, category);
		}
	}
	/**
	 * Runs on the progress thread and passes percent values from publishProgress to setProgress.
	 */
	private class ProgressUploadHandler extends Handler{
		ProgressUploadHandler(Looper looper) {
			super(looper);
		}   
		@Override
		public void handleMessage(Message msg) {
			int progress;
			progress=msg.getData().getInt("value");
			if(service != null) {
				try {
					// Values outside 1 to 100 are dropped, so an initial 0 or an out-of-range
					// value never reaches a broadcast.
					if(progress>0 && progress<=100) {
						setProgress(progress);
					}
				} catch (Exception e) {
					AppLogger.log(context, "Exception while publishing progress:"+path.substring(path.lastIndexOf("/")+1)+":"+e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Tells the dashboard to refresh the progress circle for the given category.
	 */
	private static void sendBroadcastToDashboardToUpdateCircleProgrss(Context context, int category) {
		Intent intent = new Intent();
		intent.setAction("com.dordero.android.idriveonline.DashboardActivityNew.updateUploadProgress");
		intent.putExtra("uploadCategory", category);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Sets upload status 3 on the category row flagged as the current upload.
	 */
	private void updateCategoryStausForCancelling(int category) {
		String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
		String[] args = {String.valueOf(category), String.valueOf(1)};
		ContentValues contentValues = new ContentValues();
		contentValues.put(Constants.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 3);
		context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, contentValues, where, args);
	}
	/**
	 * Sets status 6 on every file of the category whose status is 0, using the category value in
	 * the uploadfilemime column.
	 */
	private void updateUploadFilesStatusToCancel(int category) {
		ContentValues values = new ContentValues();
		values.put("uploadstatus", String.valueOf(6));
		String[] selectionArgs = new String[]{String.valueOf(category), String.valueOf(0)};
		int count = context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values,
				 											"uploadfilemime = ? AND uploadstatus = ?", selectionArgs);
		Log.e(TAG, "updated count to cancell:"+count);
	}
	/**
	 * A null selection deletes every row of the category table, not just this category.
	 */
	private void removeAllUploadCategories() {
		int deletedRows = context.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null);
		Log.e(TAG, "Cancelled category "+deletedRows);
	}
	/**
	 * Collects the category values of all rows other than the given one; the parameter is reused
	 * as the loop variable.
	 */
	private Set<Integer> getUploadingCategories(int category) {
		Set<Integer> categories = new HashSet<>();
		Cursor cursor = null;
		try {
			String where = Constants.UPLOAD_CATEGORY_COL_NAME + " <> ?";
			String[] args = {String.valueOf(category)};
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, where, args, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					category = cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
					categories.add(category);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return categories;
	}
	/**
	 * True when at least one file of the category has status 7, 0, 2 or 4; the category is escaped
	 * into the SQL text while the statuses are bound as arguments, and a query error gives false.
	 */
	private boolean areFilesWithTransferredStatusExist(int category) {
		boolean isExist = false;
		Cursor cursor = null;
		try {
			String where = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(category)) + " AND "
							+ "uploadstatus IN(?,?,?,?)";
			String[] args = {String.valueOf(7), String.valueOf(0), String.valueOf(2), String.valueOf(4)};
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null, where, args, null);
			if (cursor != null && cursor.getCount() > 0) {
				isExist = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExist;
	}
}
