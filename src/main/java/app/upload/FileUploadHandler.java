/*
 * Uploads one local file, identified by its source path and destination, to a server and records
 * the outcome in content-provider tables, notifications and broadcasts. startUploadProcess2 checks
 * the network and permission gates and the row's status, then marks the row 2. startFileUpload
 * then reads the row's details, uploadFile checks the file, and makeUploadRequest posts it through
 * RetrofitUtility. The reply string goes to completeUploadProcess, which maps it to a status
 * write, a notification, a toast, a retry or, for account errors, AppUtils.deleteAllData.
 * RetrofitUtility reports bytes through onProgress, which is throttled through a main-looper
 * handler into setProgress broadcasts, while a web socket listener feeds later server errors into
 * the same handlers and static quota and cancel flags are shared by all instances.
 */
package app.upload;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.work.WorkManager;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.workmanager.FileuploadWorkManager;

import app.upload3.BackupNotifier;
import upload2.UploadItem;
import com.dordero.android.retrofit.RetrofitUtility;
import app.permission.PermissionUtils;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.UploadColumns;
import app.util.UploadInfoDB;
import websocket.WebSocketConnection;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Implements RetrofitUtility.ProgressListener so the Retrofit upload can call onProgress with
 * bytes sent; the handler passes itself as that listener in both upload calls of
 * makeUploadRequest. filePath, uploadDestPath and uploadCategory are assigned only in the
 * constructor, so each instance serves one file, and every status write keys on that path.
 */
public class FileUploadHandler implements RetrofitUtility.ProgressListener{

	private String logTag = "FileUploadHandlerWorkManager";
	private BackupNotifier notifier = null;
	/**
	 * Category code used as the uploadfilemime value in every upload-table query and update here;
	 * it also selects the permission canUploadOnNetwork checks, gives categories 1, 2 and 6 a
	 * gallery row on success, and gives 1 and 2 dashboard broadcasts.
	 */
	private int uploadCategory;
	/**
	 * Row fields returned by UploadInfoDB for this path at status 2; stays null when the lookup
	 * throws, and startFileUpload then returns "file details not found in DB".
	 */
	private HashMap<String, String> fileDetails = null;
	/**
	 * Source path on the device; status updates, progress broadcasts and upload-table queries all
	 * key on it.
	 */
	private String filePath="";
	private String uploadDestPath="";
	/**
	 * Reset to "" at each startFileUpload, then set to the row's "uploadpath" and passed to
	 * RetrofitUtility together with filePath.
	 */
	private String uploadPath ="";
	private String fileName = "";
	/**
	 * This and the next two fields copy the row's MD5, date and location in startFileUpload and
	 * feed the UploadItem; until then they hold "", "0" and "x".
	 */
	private String fileMd5="";
	private String fileDate ="0";
	private String fileLocation = "x";
	/**
	 * Static, so one value is shared by every instance; within this class the quota branches of
	 * completeUploadProcess and the web socket listener only ever set it true through
	 * setQuotaFull.
	 */
	private static boolean quotaFull = false;
	/**
	 * Static like quotaFull; only setCancelled writes it.
	 */
	private static boolean cancelled = false;
	/**
	 * Created on the main looper, so ProgressHandler.handleMessage and therefore setProgress run
	 * on the main thread whatever thread the upload callback arrives on.
	 */
	private ProgressHandler progressHandler = new ProgressHandler(Looper.getMainLooper());
	/**
	 * Default app preferences from AppPrefs; supplies the stored username, password, encpassword,
	 * dedup flag and device id, and receives the isquotafull flag in the quota branches.
	 */
	private volatile SharedPreferences appPreferences = null;
	/**
	 * Per-user preferences file whose name getPreferencesName builds from the stored username.
	 */
	private SharedPreferences  idrivePreferences = null;
	private Context context=null;
	private ResponseParser statusTracker=null;
	/**
	 * Highest percentage broadcast so far; setProgress only sends values above it, and nothing
	 * resets it, so an instance reports each percentage at most once.
	 */
	private int progressPercent = 0;
	private HttpsURLConnection connection = null;
	private String responseResult = null;
	/**
	 * Built by startFileUpload from the row; handleSuccessCase dereferences it, so it must be set
	 * before any success path runs on this instance.
	 */
	private UploadItem uploadInfo = null;
	private FileuploadWorkManager workManager=null;
	/**
	 * Shared by all instances, with UTC applied once in the static block below.
	 */
	private static SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	private String progressStatus="PROGRESS";
	/**
	 * Lets the INVALID TOKEN and INVALID SERVER ADDRESS branches of completeUploadProcess call
	 * startUploadProcess2 once per instance; if such a reply comes back again, only status 4 is
	 * written.
	 */
	private boolean serverRetried = false;

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Stores the file's source and destination paths, the work manager and the category, then
	 * loads notifier and preferences; context is assigned before idrivePreferences because that
	 * line calls context.getSharedPreferences. Nothing is uploaded until startUploadProcess2 is
	 * called.
	 */
	public FileUploadHandler(String uploadPath, String uploadDestPath, FileuploadWorkManager fut, Context c, int category) {
		filePath = uploadPath;
		this.uploadDestPath = uploadDestPath;
		workManager = fut;
		context=c;
		uploadCategory = category;
		notifier = BackupNotifier.getInstance();
		appPreferences = AppPrefs.getPreferences();
		idrivePreferences = context.getSharedPreferences(getPreferencesName(context), Context.MODE_PRIVATE);
		statusTracker = new ResponseParser(11,c);
	}

	/**
	 * Reads the stored retry counter for this path; any exception is logged and "" is returned,
	 * which completeUploadProcess treats as "0".
	 */
	private String getFailedRetryCount(Context context, String strPath){
		String count="";
		try {
			count = new UploadInfoDB(context).getRetryCount(strPath);
		}catch (Exception e){
			AppLogger.appendLog(context, "Exception in FileUploadHandlerWorkManager -> changeUploadStatus() : "+AppUtils.stackTraceToString(e));
		}
		return count;
	}
	/**
	 * Looks up the upload row for the path with the given status; if UploadInfoDB throws, the
	 * exception is logged and null is returned.
	 */
	private HashMap<String, String> fetchFileDetails(Context c, String filePath, String status) {
		UploadInfoDB uploadInfoDB = new UploadInfoDB(c);
		HashMap<String, String> fileDetails =null;
		try{
			fileDetails = uploadInfoDB.getFileDetailsForPath2(filePath, status);
		}catch (Exception e){
			AppLogger.appendLog(c, "Exception in FileUploadHandlerWorkManager -> getFileDetailsForUpload() : "+AppUtils.stackTraceToString(e));
		}
		return fileDetails;
	}

	/**
	 * Returns the ConnectivityManager type constant of the active network, or null when the
	 * manager or an active network is missing, so callers can tell "no network" apart from a type
	 * whose value is 0.
	 */
	private Integer getActiveNetworkType(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = null;
		if (cm != null) {
			networkInfo = cm.getActiveNetworkInfo();
		}

		if (networkInfo != null) {
			return networkInfo.getType();
		}
		return null;
	}

	/**
	 * The context argument is not consulted; the name is a fixed prefix joined with the stored
	 * username, so each signed-in user gets a separate file and an empty username gives the prefix
	 * alone.
	 */
	private String getPreferencesName(Context context) {
		final SharedPreferences  appPref = AppPrefs.getPreferences();
		String username = appPref.getString("username", "");
		String preferencesName = "IDrivePref_" + username;
		return preferencesName;
	}

	/**
	 * Reads the stored credentials, asks HttpUtils.getServerAddress2 for the server again and
	 * restarts the upload task; does nothing when context is null.
	 */
	private void reloginAndReset() {
		if (context != null) {
			String username = appPreferences.getString("username", "");
			String password = appPreferences.getString("password", "");
			HttpUtils.getServerAddress2(username, password, context, false);
			AppUtils.startUploadTask(context, false);
		}
	}


	/**
	 * Writes no status and only picks the notification: when no row of this category is at 7, 0, 2
	 * or 4 the completed notification is shown, otherwise the remaining one.
	 */
	private void handleCancelledCase() {
		if(!hasPendingUploads(uploadCategory)) {
			AppLogger.appendLog(context, logTag + ": handleCancelledCase() calling showCompletedNotification()");
			notifier.showCompletedNotification2(context, uploadCategory);
		}else {
			notifier.showRemainingNotification(context,uploadCategory);
		}
	}

	/**
	 * Status 5 is written only when no row for this category and path is at 6, so a file parked at
	 * 6 keeps that status; the remaining notification is shown either way.
	 */
	private void handleFailureCase() {
		if (!hasUploadStatusRecord(uploadCategory, filePath)) {

			Log.e("handleFailureCase"," path = "+filePath);
			updateUploadStatus(context, filePath, String.valueOf(5), uploadDestPath);
		}
		notifier.showRemainingNotification(context,uploadCategory);
	}

	/**
	 * Same rule as handleFailureCase, but it writes status 4, which hasPendingUploads counts as
	 * pending.
	 */
	private void handleIncompleteCase(){
		if (!hasUploadStatusRecord(uploadCategory, filePath)) {
			updateUploadStatus(context, filePath, String.valueOf(4), uploadDestPath);
		}
		notifier.showRemainingNotification(context,uploadCategory);
	}

	/**
	 * markUploadInterrupted and markUploadFailed both write status 4 unconditionally, without the
	 * status 6 check that handleIncompleteCase makes.
	 */
	private void markUploadInterrupted() {
		updateUploadStatus(context, filePath, String.valueOf(4), uploadDestPath);
	}

	private void markUploadFailed() {
		updateUploadStatus(context, filePath, String.valueOf(4), uploadDestPath);
	}

	/**
	 * Status 1 is written first so that this file, which sat at 2 during the upload and would
	 * count as pending, is excluded when hasPendingUploads picks the notification. Then the
	 * file-info rows and, for categories 1, 2 and 6, a gallery row are added.
	 */
	private void handleSuccessCase() {
		updateUploadStatus(context, filePath, String.valueOf(1), uploadDestPath);
		// An exception from insertFileInfoRecords, such as a parent id without "/" or a
		// non-numeric version, propagates out of handleSuccessCase before the notification step.
		insertFileInfoRecords(uploadInfo.getParentId(), uploadInfo.getUploadId(),
				uploadInfo.getVersion(), uploadInfo.getContentType(),
				uploadInfo.getDisplayName(), uploadInfo.getRemotePath(), uploadInfo.getStatus());
		if (uploadCategory == 1 || uploadCategory == 2 ||uploadCategory == 6 ){
			insertUploadedImageRecord(uploadInfo.getUploadId(),uploadInfo.getFilePath(),uploadInfo.getParentId(),uploadCategory);
		}
		if(!hasPendingUploads(uploadCategory)) {
			notifier.showCompletedNotification2(context,uploadCategory);
		}else {
			notifier.showRemainingNotification(context,uploadCategory);
		}
	}

	/**
	 * Like handleSuccessCase, it writes its status (8) before asking hasPendingUploads, so the
	 * unreadable file no longer counts as pending.
	 */
	private void handleUploadError() {
		updateUploadStatus(context, filePath, String.valueOf(8), uploadDestPath);
		if(!hasPendingUploads(uploadCategory)) {
			AppLogger.appendLog(context, logTag + ": handleFailureCase() calling showCompletedNotification() ");
			notifier.showCompletedNotification2(context, uploadCategory);
		}else {
			notifier.showRemainingNotification(context,uploadCategory);
		}
	}

	/**
	 * Adds one gallery row: the upload id as file name, the source path, the parent id as bucket
	 * path and the category as a string. deleteGalleryRecord later matches rows on the same
	 * bucketpath and galleryfilename columns.
	 */
	private void insertUploadedImageRecord(String pathFileName, String pathFileLink,String pathFolderLink,final int uploadCategory) {
		ContentValues values = new ContentValues();
		values.put("galleryfilename", pathFileName);
		values.put("gallerysourcepath", pathFileLink);
		values.put("bucketpath",pathFolderLink);
		values.put("uploadedimagesinfocategory",String.valueOf(uploadCategory));
		ContentResolver resolver = context.getContentResolver();
		Uri pathUri = MyIDriveOnlineProvider.galleryImagesPathInfoUri;
		resolver.insert(pathUri, values);
	}

	/* inserts the uploaded file and its parent folder into the FileInfo table
	 * and broadcasts the upload path to the upload queue */
	private void insertFileInfoRecords(String parentId, String strUploadID, String strVersion,
	                                   String strContentType, String folderName, String referenceFolder,
	                                   String strStatus) {
		// Broadcast only after both rows are inserted, carrying the parent id as "uploadpath".
		Intent  myUploadQueueIntent = new Intent("com.dordero.android.idriveonline.upload.MyUploadQueue");
		String deDupEnabled = appPreferences.getString("dedup", "no");
		String currentDevice = appPreferences.getString("current_device", "");
		String deviceIDByServer = appPreferences.getString("device_id_byserver","");

		String deviceName = AppUtils.getDeviceIdentifier(context);


		// The extension is compared ignoring case against a fixed list of image types. A match
		// sets hasthumbnail to "Y" on the file row only, while the folder row always gets "N". For
		// example, an id ending ".JPG" matches "jpg" if AppUtils.getFileExtension returns the part
		// after the dot.
		String fileExtension = AppUtils.getFileExtension(strUploadID);
		String hasThumbnail = "N";
		if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("tif") ||
				fileExtension.equalsIgnoreCase("jpeg") || fileExtension.equalsIgnoreCase("bmp") ||
				fileExtension.equalsIgnoreCase("gif") || fileExtension.equalsIgnoreCase("png") ||
				fileExtension.equalsIgnoreCase("tiff") || fileExtension.equalsIgnoreCase("jfif") ||
				fileExtension.equalsIgnoreCase("HEIC") || fileExtension.equalsIgnoreCase("HEIF") ||
				fileExtension.equalsIgnoreCase("AVCI") || fileExtension.equalsIgnoreCase("NEF")) {
			hasThumbnail = "Y";
		}



		// Formats in the device's default time zone, unlike the static UTC formatter; an empty
		// version is stored as "", and a non-numeric one makes Long.parseLong throw.
		String regExp = "yyyy/MM/dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(regExp);
		String strLastModifiedDate=strVersion;
		if (!strVersion.equals("")) {
			// Worked example: strVersion "86400000" is one day of milliseconds past the epoch,
			// which formats as "1970/01/02 00:00:00" when the default zone is UTC.
			Date date = new Date(Long.parseLong(strVersion));
			strLastModifiedDate = sdf.format(date);
		}

		// Both rows go in one bulkInsert: index 0 is the uploaded file (filetype "1") and index 1
		// its parent folder (filetype "0").
		ContentValues[] valuesArray = new ContentValues[2];

		// values for file
		ContentValues values = new ContentValues();
		values.put("filename", strUploadID);
		values.put("filetype", "1");
		values.put("contentlength", strContentType);
		values.put("referencefolder", parentId);
		values.put("version", "1");
		values.put("lastmodifieddate",
				strLastModifiedDate);
		values.put("insertiondate",
				AppUtils.formatDate("yyyy-MM-dd"));
		values.put("isshortcut", "0");
		values.put("hasthumbnail",
				hasThumbnail);
		values.put("isdevice", "0");
		values.put("iscurrentdevice", "0");
		values.put("devicetype", "folder");
		values.put("devicename", strUploadID);
		values.put("devicereferencepath", "noname");
		values.put("savedate", "0");
		values.put("capturedate", folderName);
		values.put("device_id_byserver",deviceIDByServer);
		values.put("chk", strStatus != null ? strStatus : "");

		valuesArray[0] = values;

		// values for folder
		values = new ContentValues();
		// The parent id is split at its last "/", so "/Backup/Camera" gives folder name "Camera"
		// under "/Backup". An id with no "/" makes substring(0, -1) throw
		// StringIndexOutOfBoundsException, so the parent id must be a path.
		String filename = parentId.substring(parentId.lastIndexOf("/") + 1);
		String refPath = parentId.substring(0, parentId.lastIndexOf("/"));
		values.put("filename",filename);
		values.put("filetype", "0");
		values.put("contentlength", "-");
		values.put("referencefolder",refPath);
		values.put("version", "-");
		values.put("lastmodifieddate",
				strLastModifiedDate);
		values.put("insertiondate",
				AppUtils.formatDate("yyyy-MM-dd"));
		values.put("isshortcut", "0");
		values.put("hasthumbnail",
				"N");
		values.put("isdevice", "0");
		values.put("iscurrentdevice", "0");
		values.put("devicetype", "folder");
		values.put("devicename", filename);
		values.put("devicereferencepath", "noname");
		values.put("savedate", "0");
		values.put("capturedate", "0");
		values.put("device_id_byserver",deviceIDByServer);
		values.put("chk","NA");
		valuesArray[1] = values;

		ContentResolver cr = context.getContentResolver();

		Uri uri = MyIDriveOnlineProvider.fileInfoUri;
		// The rows are inserted before the broadcast, so receivers of the upload-queue intent see
		// them already written.
		cr.bulkInsert(uri, valuesArray);
		myUploadQueueIntent.putExtra("uploadpath", parentId);
		AppUtils.broadcastIntent(context, myUploadQueueIntent);
	}

	private boolean isUploadBlocked(Context context) {
		return false;
	}

	/**
	 * True only when the active network's type equals TYPE_WIFI; no active network gives false.
	 */
	private boolean isWifiConnected(Context context) {
		Integer networkType = getActiveNetworkType(context);
		if (networkType != null) {
			return (networkType.equals(ConnectivityManager.TYPE_WIFI));
		}
		return false;
	}

	/**
	 * True when at least one upload row for this category and path has status 6. The path is
	 * quoted with sqlEscapeString, so paths containing apostrophes still form valid SQL; any query
	 * exception is printed and reported as false.
	 */
	private boolean hasUploadStatusRecord(int category, String filePath) {
		boolean result = false;
		Cursor cursor = null;
		try {
			String whereClause = "uploadfilemime="
					+ String.valueOf(category) + " AND "
					+ "uploadstatus="
					+ String.valueOf(6) + " AND "
					+ "uploadfilepath="
					+ DatabaseUtils.sqlEscapeString(filePath);
			ContentResolver cr = context.getContentResolver();
			Uri uri = MyIDriveOnlineProvider.uploadInfoUri;
			cursor = cr.query(uri, null, whereClause, null, null);
			if (cursor != null && cursor.getCount() > 0 &&
					cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Returns the uploadstatus of the first matching row for this category and path, or "" when no
	 * row matches or the query throws; startUploadProcess2 treats "" as uploadable.
	 */
	private String queryUploadStatus(int category, String filePath) {
		String result = "";

		Cursor cursor = null;
		try {
			String whereClause = "uploadfilemime="
					+ String.valueOf(category) + " AND "
					+ "uploadfilepath="
					+ DatabaseUtils.sqlEscapeString(filePath);
			String[] projection = {"uploadstatus"};
			ContentResolver cr = context.getContentResolver();
			Uri uri = MyIDriveOnlineProvider.uploadInfoUri;
			cursor = cr.query(uri, projection, whereClause, null, null);
			if (cursor != null && cursor.getCount() > 0 &&
					cursor.moveToFirst()) {
				int idxStatus = cursor.getColumnIndex("uploadstatus");
				result = cursor.getString(idxStatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}

		return result;
	}


	/**
	 * Parameters bind by position. uploadFile passes its password as strChk, its chk string as
	 * strPwdToSend, the modified-time string as strUploadID and the row's size as timeFactor,
	 * while strLength receives the file's actual length. Renaming or reordering here must be
	 * matched at that call.
	 */
	private String makeUploadRequest(String server, File file, String displayName, String strLength,
									 String srFileMd5,
									 String srFileDate,
									 String strOrientation,
									 String destPath, String strUserName, String strChk,
									 String strPwdToSend, String strUploadID,
									 String timeFactor, String mime,
									 String filelocation, String faceServerName,
									 boolean people, String mimeType) {
		String response = "";

		try {
			// The web socket is opened only when both WebSocketConnection checks report it down;
			// failures while connecting are swallowed so the HTTP upload still runs.
			if (!WebSocketConnection.isConnected(context) &&
					!WebSocketConnection.connected) {
				initWebSocketConnection(context);
			}
		} catch (Exception e) {
			// the upload goes on without the web socket
		}

		String deDupEnabled = appPreferences.getString("dedup", "no");
		String deviceIDByServer = appPreferences.getString("device_id_byserver","");
		// A new RetrofitUtility is created per call, and `this` is passed as its progress listener
		// so bytes sent reach onProgress.
		RetrofitUtility retrofit = new RetrofitUtility(context);
		response = retrofit.uploadFile(server, file, displayName, strLength, srFileMd5, srFileDate,
				strOrientation, destPath, strUserName, strChk, strPwdToSend, strUploadID, mime,
				filelocation, people, deDupEnabled, deviceIDByServer, filePath, uploadPath,
				false, false, this, mimeType);

		if (response != null) {
			AppLogger.appendLog(context, "FileUploadHandlerWorkManager ->  makeHttpPostRequestUsing_Retrofit() Response :: " + response);
		} else {
			AppLogger.appendLog(context, "FileUploadHandlerWorkManager ->  makeHttpPostRequestUsing_Retrofit() Response is null");
		}
		// Status 5 is recorded unless the row is at 6, then the upload is sent once more. The
		// second call's result is returned to the caller.
		if (response != null && response.equals("ServerChanged")) {
			handleFailureCase();
			response = retrofit.uploadFile(server, file, displayName, strLength, srFileMd5, srFileDate, strOrientation,
					destPath, strUserName, strChk, strPwdToSend, strUploadID, mime,
					filelocation, people, deDupEnabled, deviceIDByServer, filePath, uploadPath,
                    false, false, this, mimeType);
		}

		return response;
	}

	/**
	 * obtainMessage leaves what at 0, so hasMessages(0) is true while an earlier progress message
	 * is still queued, and the new value is then dropped. This keeps at most one update pending on
	 * the main thread. The dashboard broadcast for categories 1 and 2 is sent on every call
	 * regardless.
	 */
	private void publishProgress(Integer progress) {
		try {
			Message msg = progressHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("value", progress);
			msg.setData(bundle);
			if (!progressHandler.hasMessages(0)) {
				progressHandler.sendMessage(msg);
			}

			if (uploadCategory == 1 || uploadCategory == 2 ) {
				sendUploadCategoryBroadcast(context, uploadCategory);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * No selection is given, so every row in the category table is deleted, not only this
	 * category's.
	 */
	private void deleteQueuedUploads() {
		context.getContentResolver().delete(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null);
	}

	/**
	 * Likewise deletes every row of the upload info table, for all categories.
	 */
	private void deleteUploadedRecords() {
		context.getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, null, null);
	}

	/**
	 * Carries only the category; receivers of the dashboard action get no percentage from it.
	 */
	private static void sendUploadCategoryBroadcast(Context cntxt, int category) {
		Intent intent = new Intent();
		intent.setAction("com.dordero.android.idriveonline.DashboardActivityNew.updateUploadProgress");
		intent.putExtra("uploadCategory", category);
		AppUtils.broadcastIntent(cntxt, intent);
	}

	/**
	 * Runs on the main looper; values outside 1..100 are ignored, so a 0% first callback or an
	 * overshoot never reaches setProgress.
	 */
	private class ProgressHandler extends Handler {
		ProgressHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int progress = msg.getData().getInt("value");

			if (context != null) {
				if (progress > 0 && progress <= 100) {
					try {
						setProgress(progress);
					} catch (Exception e) {
						AppLogger.appendLog(context, "Exception while publishing progress:" +
								filePath.substring(filePath.lastIndexOf("/") + 1) + ":" + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Credentials come from app preferences, and a non-empty encpassword goes through
	 * AppUtils.encryptPassword first. The row is looked up at status 2, which startUploadProcess2
	 * writes just before calling here, so this must run after that write.
	 */
	private String startFileUpload(String strPath) {
		uploadPath ="";
		String password, userName, chkString;
		userName = appPreferences.getString("username", "");
		password = appPreferences.getString("password", "");
		chkString = appPreferences.getString("encpassword", "");
		if (!chkString.equalsIgnoreCase("")) {
			chkString = AppUtils.encryptPassword(context.getApplicationContext(), chkString);
		}
		// A null map, from a missing row or a DB exception, yields "file details not found in DB",
		// which completeUploadProcess sends to handleFailureCase.
		fileDetails = fetchFileDetails(context.getApplicationContext(), strPath, String.valueOf(2));
		String result ;
		if (null != fileDetails) {
			String name = fileDetails.get("filename");
			fileName = name;
			String strContentLength;
			String srFileOrientation;
			String srFileDate;
			String fileMime;
			String uploadingPath = fileDetails.get("uploadpath");
			uploadPath = uploadingPath;
			strContentLength = fileDetails
					.get("filesize");
			srFileOrientation = fileDetails.get("fileornt");
			fileMd5=fileDetails.get("filemd5");
			srFileDate = fileDetails.get("filedate");
			fileDate = srFileDate;
			fileMime = fileDetails.get("uploadfilemime");
			fileLocation = fileDetails.get("filelocation");
			// Modified-time string of the local file, stored in the UploadItem.
			String strFileDate = AppUtils.getLastModifiedString(strPath);
			uploadInfo = new UploadItem(name,
					filePath, uploadDestPath,
					strContentLength, strFileDate, fileDate, fileLocation, fileMd5);
			// Fields set above are read later by handleSuccessCase through uploadInfo and by
			// deleteLocalFile through fileName.
			result = uploadFile(uploadingPath, strPath,
					strContentLength, name, userName, password,
					chkString, srFileOrientation, fileMd5, srFileDate, fileMime, fileLocation);
			// Runs whatever the upload result was, removing a copy named after the file from the
			// temp directory if one exists.
			deleteLocalFile(fileName);
		} else {
			AppLogger.appendLog(context, "In FileUploadHandler:fileDetails = null");
			result = "file details not found in DB";
		}
		return result;
	}

	/**
	 * Static setter; the value is shared by all instances.
	 */
	public static void setQuotaFull(boolean b) {
		quotaFull  = b;
	}

	public static void setCancelled(boolean b) {
		cancelled = b;
	}

	private void setResponseResult(String strTmpResponse) {
		responseResult = strTmpResponse;
	}

	/**
	 * Splits the per-user "UploadMethod" value on "|" and returns true if any piece contains
	 * "data". For example, "wifi|data" gives true, while an unset value splits to [""] and gives
	 * false, leaving Wi-Fi as the only way through startUploadProcess2.
	 */
	private boolean isDataOnlyUpload(Context context) {
		SharedPreferences sharedpreferences = context.getSharedPreferences(
				getPreferencesName(context), Context.MODE_PRIVATE);
		String uploadOption = sharedpreferences.getString("UploadMethod", "");
		String[] uploadOptions = uploadOption.split("\\|");
		for (int i = 0; i < uploadOptions.length; i++) {
			if (uploadOptions[i].contains("data")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks storage permissions, not the network. All-files access allows any category; otherwise
	 * category 1 needs photos permission, 2 videos and 6 music, 7 needs all-files access again,
	 * and any other category is allowed.
	 */
	private boolean canUploadOnNetwork(Context context, int uploadCategory) {
		if (PermissionUtils.hasAllFilesPermission(context)) {
			return true;
		}
		if (uploadCategory == 1) {
			return PermissionUtils.hasPhotosPermission(context);
		} else if (uploadCategory == 2) {
			return PermissionUtils.hasVideosPermission(context);
		} else if (uploadCategory == 6) {
			return PermissionUtils.hasMusicPermission(context);
		} else if (uploadCategory == 7) {
			return PermissionUtils.hasAllFilesPermission(context);
		}
		return true;
	}

	/**
	 * Sets STATUS 3 on every enabled row (ENABLED = 1) of this category in the category table,
	 * with both values bound as selection arguments.
	 */
	private void markUploadsPaused(final int category) {
		String selection = UploadColumns.CATEGORY + " = ? AND "
				+ UploadColumns.ENABLED + " = ?";
		String[] selectionArgs = new String[] {String.valueOf(category), String.valueOf(1)};
		ContentValues values = new ContentValues();
		values.put(UploadColumns.STATUS, Integer.valueOf(3));
		context.getContentResolver().update(MyIDriveOnlineProvider.uploadCategoryTableUri, values, selection, selectionArgs);
	}

	private void markFileDeleted(Context context, String strStatus,
								 String strPath, String strDestPath) {
		try {
			new UploadInfoDB(context).changeUploadStatusForFile(strStatus, strPath, strDestPath);
		} catch (Exception e) {
			AppLogger.appendLog(context, "Exception in FileUploadHandlerWorkManager -> changeUploadStatus() : "+AppUtils.stackTraceToString(e));
		}
	}

	private void updateRetryCount(Context context, String status,
								  String filePath, String retryCount, String dest) {
		try {
			new UploadInfoDB(context).updateStatusAndRetryCount(status, filePath, retryCount, dest);

		} catch (Exception e) {
			AppLogger.appendLog(context, "Exception in FileUploadHandlerWorkManager -> changeUploadStatus() : "+AppUtils.stackTraceToString(e));
		}
	}

	/**
	 * Moves every row of this category from status 0 to 6. Rows at 6 are neither counted by
	 * hasPendingUploads nor started by startUploadProcess2, which skips 2 and 6.
	 */
	private void markFilesInProgress(final int category) {
		String query = "uploadfilemime = ? AND uploadstatus = ?";
		String[] selectionArgs = new String[] {
				String.valueOf(category),
				String.valueOf(0)
		};
		ContentValues values = new ContentValues();
		values.put("uploadstatus", String.valueOf(6));
		context.getContentResolver().update(
				MyIDriveOnlineProvider.uploadInfoUri,
				values,
				query,
				selectionArgs
		);
	}

	private String uploadFile(String destPath, String filePath, String strLength,
	                          String displayName, String strUserName, String password,
	                          String strChk, String strOrientation, String strFileMd5,
	                          String strFileDate, String strMime, String strLocation) {

		String strTmpResponse = "";
		final SharedPreferences appPreferences = AppPrefs.getPreferences();
		String faceServerName;
		String serverAddress = appPreferences.getString("servername", "");
		String deDupEnabled = appPreferences.getString("dedup", "no");
		String currentDevice = appPreferences.getString("current_device", "");
		String deviceIDByServer = appPreferences.getString("device_id_byserver","");
		faceServerName = appPreferences.getString("faceservername", "");
		boolean people = getContext()
				.getSharedPreferences(getPreferencesName(getContext()), Context.MODE_PRIVATE)
				.getBoolean("people", true);

		String address = "https://" + serverAddress + "/evs/v1/postFile";
		String timeFactor = AppUtils.getLastModifiedString(filePath);
		String mimeType = AppUtils.getMimeType(displayName);
		File file = new File(filePath);

		try {
			// A missing, unreadable or non-regular file yields "unable to read file".
			// completeUploadProcess maps that to status 8.
			if (!file.exists() || !file.canRead() || !file.isFile()) {
				strTmpResponse = "unable to read file";
				AppLogger.appendLog(context, "In upload(): Unable to read file:"
						+ file.getName());
			} else {
				strTmpResponse = makeUploadRequest(address, file, displayName,
						file.length() + "", strFileMd5, strFileDate,
						strOrientation, destPath, strUserName, password, strChk,
						timeFactor, strLength, strMime, strLocation,
						faceServerName, people, mimeType);
				AppLogger.appendLog(context, "In upload(): strResponse = :" + strTmpResponse
						+ " filename = " + file.getName());
			}
		} catch (Exception e1) {
			// Any exception from the checks or the request is logged and replaced by "Exception
			// occured while processing upload", which completeUploadProcess matches ignoring case
			// and sends to handleIncompleteCase.
			AppLogger.appendLog(context, "In upload():Exception response is ---> "
					+ displayName + " :size " + strLength + " :: " + strTmpResponse);
			AppLogger.appendLog(context, "In upload():Exception is---" + displayName + ":size"
					+ strLength + "::" + e1.getMessage());
			e1.printStackTrace();
			return "Exception occured while processing upload";
		}
		return strTmpResponse;
	}

	/**
	 * Pending means a row of this category at status 7, 0, 2 or 4, with those values bound as
	 * arguments; any other status does not count. A query exception gives false, which callers
	 * read as nothing pending, so they show the completed notification.
	 */
	private boolean hasPendingUploads(int category) {
		boolean result = false;
		Cursor cursor = null;
		try {
			String whereClause = "uploadfilemime="
					+ String.valueOf(category) + " AND "
					+ "uploadstatus IN(?,?,?,?)";
			String[] selectionArgs = {
					String.valueOf(7),
					String.valueOf(0),
					String.valueOf(2),
					String.valueOf(4),
			};
			ContentResolver cr = context.getContentResolver();
			Uri uri = MyIDriveOnlineProvider.uploadInfoUri;
			cursor = cr.query(uri, null, whereClause, selectionArgs, null);
			if (cursor != null && cursor.getCount() > 0 &&
					cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Every status write in this class goes through here; UploadInfoDB failures are logged and not
	 * rethrown, so callers go on to their notification step.
	 */
	private void updateUploadStatus(Context context, String filePath, String status,
									String destPath) {
		try {
			new UploadInfoDB(context).changeUploadStatus3(filePath, status, destPath);

		} catch (Exception e) {
			AppLogger.appendLog(context, "Exception in FileUploadHandlerWorkManager -> changeUploadStatus() : "+AppUtils.stackTraceToString(e));
		}
	}


	/**
	 * Returns false when UploadInfoDB throws, which the web socket listener treats like "not
	 * recorded" and so resets the row.
	 */
	private boolean isFileRecorded(Context context, String fileName, String destPath) {
		 boolean isBackedup = false;
		try {
			isBackedup = new UploadInfoDB(context).hasFileNameAtDest(fileName, destPath);

		} catch (Exception e) {
			AppLogger.appendLog(context, "Exception in FileUploadHandlerWorkManager -> changeUploadStatus() : "+AppUtils.stackTraceToString(e));
		}
		return isBackedup;
	}

	/**
	 * strResult is matched against fixed server replies in order, and the first match wins. Some
	 * comparisons are exact, some ignore case and some are substring checks on the upper-cased
	 * reply, so reordering branches changes which handler a reply reaches. A reply that matches
	 * nothing changes nothing.
	 */
	private void completeUploadProcess(String strResult, String server) {
		AppLogger.appendLog(context, "responseFromWhichServer -> " + server
				+ ", strResult -> " + strResult);
		// String.valueOf turns a null result into "null", which the first branch below sends to
		// handleFailureCase instead of throwing.
		strResult = String.valueOf(strResult);
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			AppLogger.appendLog(context, "<====> In FileUploadHandlerWorkManager -> completeUploadProcess() SUCCESS response <===> " +
					"-> Path :: " + filePath + ", strResult :: " + strResult);
		} else {
			AppLogger.appendLog(context, "@@@@@@ In FileUploadHandlerWorkManager -> completeUploadProcess() ERROR response @@@@@@ " +
					"-> Path :: " + filePath + ", strResult :: " + strResult);
		}

		String dedup = appPreferences.getString("dedup", "no");
		boolean isNetworkConnected = AppUtils.isNetworkConnected(context);
		boolean isUploadBlocked = isUploadBlocked(context);
		boolean canUploadOnCurrentNetwork = canUploadOnNetwork(context, uploadCategory);
		// Replies are interpreted only while connected and with the category's permission;
		// isUploadBlocked returns false and adds no condition. Otherwise the else branch writes
		// status 4, so the file stays pending.
		if (isNetworkConnected && !isUploadBlocked && canUploadOnCurrentNetwork) {

			if (strResult.equalsIgnoreCase("null") || strResult.isEmpty()) {
				handleFailureCase();
			} else if (strResult.equalsIgnoreCase("SUCCESS")) {
				handleSuccessCase();
			} else if (strResult.equals("FAIL")) {
				handleIncompleteCase();
			} else if (strResult.equalsIgnoreCase("Upload failed")) {

				AppLogger.appendLog(context, "completeUploadProcess() Upload failed block called for path :: " + filePath);

				String failedFileRetryCount = getFailedRetryCount(context, filePath);
				AppLogger.appendLog(context, "completeUploadProcess() failedFileRetryCount from DB :: " + failedFileRetryCount);
				// Worked example: an empty counter reads as "0" and is stored as "1" with status
				// 5, and counters 1 and 2 become "2" and "3". The next "Upload failed" finds "3"
				// and writes status 9 instead. A non-numeric counter makes Integer.parseInt throw.
				if (failedFileRetryCount.isEmpty()) {
					failedFileRetryCount = "0";
				}

				// retried up to three times, then the file is marked deleted
				if (!failedFileRetryCount.equals(String.valueOf(3))) {
					int newFailedFileRetryCount = Integer.parseInt(failedFileRetryCount) + 1;
					failedFileRetryCount = String.valueOf(newFailedFileRetryCount);
					updateRetryCount(context, String.valueOf(5), filePath, failedFileRetryCount, uploadDestPath);
				} else {
					AppLogger.appendLog(context, "completeUploadProcess() deleteFailedFileAfterThreeRetry :: " + filePath);
					markFileDeleted(context, String.valueOf(9), filePath, uploadDestPath);
				}


			} else if (strResult.equals("file details not found in DB")) {
				handleFailureCase();
			} else if (strResult.equals("unable to read file")) {
				handleUploadError();
			} else if (strResult
					.equalsIgnoreCase("exception occured while processing upload")
					|| strResult
					.equals("exception occured while uploading")) {
				handleIncompleteCase();
			} else if (strResult.equals("uploading cancelled")) {
				handleCancelledCase();
			} else if (strResult.equals("input stream is not available")
					|| strResult
					.equalsIgnoreCase("UPLOADED DATA IS INVALID")) {

				handleIncompleteCase();
			} else if (strResult.toUpperCase().contains("INVALID TOKEN")) {
				// AppUtils.startBackupIfIdle is called, then the row goes to 4 so the status check
				// in startUploadProcess2 lets it through. One retry runs after that, and it calls
				// back into completeUploadProcess recursively.
				AppUtils.startBackupIfIdle(context, false, true);
				AppLogger.appendLog(context, "In FileUploadHandlerWorkManager -> completeUploadProcess(): Utility.callGetUploadTokenTask() called");

				markUploadInterrupted();
				if (!serverRetried) {
					serverRetried = true;
					startUploadProcess2();
				}
			} else if (strResult.toUpperCase().contains("INVALID SERVER ADDRESS")) {
				// reloginAndReset refreshes the server address before the same one-time retry as
				// the token branch.
				reloginAndReset();
				AppLogger.appendLog(context, "In completeUploadProcess(): getServerThreadCall() called");

				markUploadInterrupted();
				if (!serverRetried) {
					serverRetried = true;
					startUploadProcess2();
				}
			} else if (strResult.equalsIgnoreCase("invalid username or password") ||
					strResult.equalsIgnoreCase("INVALID PASSWORD"
					)) {
				// The credential and account branches share one pattern: post a toast through the
				// main-looper handler, call AppUtils.deleteAllData, then report the reply to the
				// server while still connected. The toast text is read from resources before the
				// data is cleared.
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString("result", context.getResources().getString(
						R.string.ERROR_PASSWORD_CHANGE));
				msg.setData(b);
				shortToastHandler.sendMessage(msg);
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager - > completeUploadProcess() :: " + strResult);

				AppUtils.deleteAllData(context);

				if (AppUtils.isNetworkConnected(context)) {
					AppUtils.reportServerError(context,
							"/evs/v1/postFile", "Error : "
									+ strResult, "true");
				}
			} else if (strResult.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString("result", context.getResources().getString(
						R.string.accountnotyetconfigured));
				msg.setData(b);
				shortToastHandler.sendMessage(msg);
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager - > completeUploadProcess() 1:: " + strResult);

				AppUtils.deleteAllData(context);
				if (AppUtils.isNetworkConnected(context)) {
					AppUtils.reportServerError(context,
							"/evs/v1/postFile", "Error : "
									+ strResult, "true");
				}
			} else if (strResult
					.contains("you are trying to access a canceled account")) {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString("result", context.getResources().getString(
						R.string.try_to_access_cancelled_account));
				msg.setData(b);
				shortToastHandler.sendMessage(msg);
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager - > completeUploadProcess() 2:: " + strResult);

				AppUtils.deleteAllData(context);

				if (AppUtils.isNetworkConnected(context)) {
					AppUtils.reportServerError(context,
							"/evs/v1/postFile", "Error : "
									+ strResult, "true");
				}
			} else if (strResult.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString("result", context.getResources().getString(
						R.string.account_blocked));
				msg.setData(b);
				shortToastHandler.sendMessage(msg);
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager - > completeUploadProcess() 3:: " + strResult);

				AppUtils.deleteAllData(context);

				if (AppUtils.isNetworkConnected(context)) {
					AppUtils.reportServerError(context,
							"/evs/v1/postFile", "Error : "
									+ strResult, "true");
				}
			} else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString("result", context.getResources().getString(
						R.string.MSG_AUTHEHTICATION_FAILED));
				msg.setData(b);
				shortToastHandler.sendMessage(msg);
				AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager - > completeUploadProcess() 4:: " + strResult);

				AppUtils.deleteAllData(context);

				if (AppUtils.isNetworkConnected(context)) {
					AppUtils.reportServerError(context,
							"/evs/v1/postFile", "Error : "
									+ strResult, "true");
				}
			} else if (strResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString("result", context.getResources().getString(
						R.string.ERROR_ACCOUNT_MAINTENANCE));
				msg.setData(b);
				shortToastHandler.sendMessage(msg);
				deleteQueuedUploads();
				// Status 3 is set on enabled categories before pending files move from 0 to 6.
				// handleCancelledCase runs after that move, so the parked rows, which
				// hasPendingUploads does not count, do not keep the remaining notification up.
				markUploadsPaused(uploadCategory);
				markFilesInProgress(uploadCategory);
				cancelUploadWorkRequest(context);
				handleCancelledCase();
				notifier.cancelProgressNotification(context);

				if (AppUtils.isNetworkConnected(context)) {
					AppUtils.reportServerError(context,
							"/evs/v1/postFile", "Error : "
									+ strResult, "true");
				}
			} else if (strResult.contains("Your account is temporarily unavailable")) {
				// Same steps as the maintenance branch above, but matched by substring instead of
				// the whole reply.
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString("result", context.getResources().getString(
						R.string.ERROR_ACCOUNT_MAINTENANCE));
				msg.setData(b);
				shortToastHandler.sendMessage(msg);
				deleteQueuedUploads();
				markUploadsPaused(uploadCategory);
				markFilesInProgress(uploadCategory);
				cancelUploadWorkRequest(context);
				handleCancelledCase();
				notifier.cancelProgressNotification(context);

				if (AppUtils.isNetworkConnected(context)) {
					AppUtils.reportServerError(context,
							"/evs/v1/postFile", "Error : "
									+ strResult, "true");
				}
			} else if (strResult.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
				// Compares with a localized string resource, so the match depends on the device
				// language; only a toast is shown and no status is written.
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString("result", context.getResources().getString(
						R.string.server_error_connection_msg));
				msg.setData(b);
				shortToastHandler.sendMessage(msg);
			} else if (strResult.contains("File could not be transferred. Used quota reached the limit")) {
				// The quota steps run in this order: store the flag and notify, set this file to
				// 4, park enabled categories at 3 and pending files at 6, cancel queued work, pick
				// the notification, then set the static flag before both tables are cleared.
				SharedPreferences.Editor editor = appPreferences.edit();
				editor.putString("isquotafull","true");
				editor.apply();
				AppUtils.notifyIfQuotaFull(context);
				markUploadFailed();
				markUploadsPaused(uploadCategory);
				markFilesInProgress(uploadCategory);
				cancelUploadWorkRequest(context);
				handleCancelledCase();
				setQuotaFull(true);

				deleteQueuedUploads();
				// This runs after handleCancelledCase, so the notification above was chosen from
				// rows that are deleted here. Both deletes have no selection and clear every row
				// in their tables.
				deleteUploadedRecords();

				notifier.showPausedNotification(context, context.getResources().getString(R.string.QUOTA_FULL_PAUSED));

				if (AppUtils.isNetworkConnected(context)) {
					AppUtils.reportServerError(context, "/evs/v1/postFile", "Error : " + strResult, "true");
				}
			} else if (strResult.contains("Your files could not be uploaded. Try again later")) {
				//no action
			} else if (strResult.contains("FILE ALREADY EXISTS")) {
				// An existing file counts as a success, so status 1, the file-info rows and the
				// gallery row are written as for a completed upload.
				handleSuccessCase();
			}else if (strResult.contains("INCOMPLETE UPLOAD")) {
				// Same incomplete handling as the "FAIL" branch, plus a server error report while
				// connected.
				handleIncompleteCase();

				if (AppUtils.isNetworkConnected(context)) {
					AppUtils.reportServerError(context, "/evs/v1/postFile", "Error : " + strResult, "true");
				}
			}else if (strResult.contains("INVALID DEVICE ID")) {
				// Data is deleted and the long toast shown only when AppUtils.hasValidUsername
				// holds; the error report is sent either way.
				if (AppUtils.hasValidUsername(context)) {
					AppUtils.deleteAllData(context);
					Message msg = Message.obtain();
					Bundle b = new Bundle();
					b.putString("result", context.getResources().getString(R.string.invalid_device_error_msg));
					msg.setData(b);
					longToastHandler.sendMessage(msg);
					AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager - > completeUploadProcess() 4:: " + strResult);

				}

				if (AppUtils.isNetworkConnected(context)) {
					AppUtils.reportServerError(context,
							"/evs/v1/postFile", "Error : "
									+ strResult, "true");
				}
			}
		} else {
			markUploadInterrupted();
			AppLogger.appendLog(context, logTag + " completeUploadProcess else block");
		}
	}

	/**
	 * Field handler on the main looper so toasts can be posted from the upload thread; messages
	 * without a "result" string are ignored, and a failing Toast is printed, not rethrown.
	 */
	Handler shortToastHandler = new Handler(Looper
			.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			final String result = msg.getData().getString("result");
			if (result != null) {
				try {
					Toast toast = Toast.makeText(
							context.getApplicationContext(),
							result, Toast.LENGTH_SHORT);
					toast.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Same as shortToastHandler but with LENGTH_LONG; only the INVALID DEVICE ID branches use it.
	 */
	Handler longToastHandler = new Handler(Looper
			.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			final String result = msg.getData().getString("result");
			if (result != null) {
				try {
					Toast toast = Toast.makeText(
							context.getApplicationContext(),
							result, Toast.LENGTH_LONG);
					toast.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Resolves fileName inside the temp directory and deletes it if present; exceptions are
	 * printed and ignored.
	 */
	private void deleteLocalFile(String fileName) {
		try {
			String strRootPath = getUploadTempDirectory(context.getApplicationContext());
			File file = new File(strRootPath + File.separator + fileName);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: with external storage at "/sdcard" and package "p.q", this returns
	 * "/sdcard/Android/data/p.q/comp".
	 */
	private String getUploadTempDirectory(Context context) {
		StringBuilder fileUploadTempDir = new StringBuilder();
		fileUploadTempDir.append(Environment.getExternalStorageDirectory()
				.getPath());
		fileUploadTempDir.append(File.separator);
		fileUploadTempDir.append("Android/data");
		fileUploadTempDir.append(File.separator);
		fileUploadTempDir.append(context.getPackageName());
		fileUploadTempDir.append(File.separator);
		fileUploadTempDir.append("comp");
		return fileUploadTempDir.toString();
	}


	/**
	 * Cancels every WorkManager job tagged "uploadServiceWorkManagerTag", not only the one running
	 * this handler.
	 */
	private void cancelUploadWorkRequest(Context context) {
		WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("uploadServiceWorkManagerTag");
	}

	/**
	 * Registers a listener only when the socket is not yet connected. Messages without the text
	 * "message" are dropped before JSON parsing, and upload errors are acted on only when
	 * ws_client equals the stored webSocketClientID. All exceptions, including a missing "desc",
	 * are caught and logged at the end.
	 */
	public void initWebSocketConnection(Context context) {
		if (!WebSocketConnection.isConnected(context)) {
			WebSocketConnection.connect(context, new WebSocketConnection.MessageListener() {
				@Override
				public void onMessageReceived(String result) {
					try {
						String file_path = "";
						if (!result.contains("message")) {
							return;
						}
						String webSocketClientID = AppPrefs.getPreferences().getString("webSocketClientID", "");
						JSONObject ackJson = new JSONObject(result);
						String OP_Type = "";
						String WS_Client = "";
						String message = "";
						if (ackJson.has("op_type")) {
							OP_Type = ackJson.getString("op_type");
						}
						if (ackJson.has("ws_client")) {
							WS_Client = ackJson.getString("ws_client");
						}
						if (ackJson.has("message")) {
							message = ackJson.getString("message");
						}

						if (webSocketClientID.equals(WS_Client) &&
								OP_Type.equalsIgnoreCase("upload") &&
								message.equalsIgnoreCase("ERROR")) {
							AppLogger.appendLog(context, ">>>>>> WebSocketConnection Upload -> Error response from Server <<<<<< :: " + result);
							if (ackJson.has("file_path")) {
								file_path = ackJson.getString("file_path");
							}
							// "/Backup/Camera/a.jpg" splits into "a.jpg" and "/Backup/Camera". An
							// absent file_path stays "", and substring(0, -1) then throws, which
							// the outer catch logs.
							String fileName = file_path.substring(file_path.lastIndexOf("/") + 1);
							String referenceFolder = file_path.substring(0, file_path.lastIndexOf("/"));
							if (ackJson.has("response")) {
								JSONObject responseJson = ackJson.getJSONObject("response");
								String description = responseJson.getString("desc");
								AppLogger.appendLog(context, ">>>>>> WebSocketConnection Error desc <<<<<< :: " + description);

								if (description.equalsIgnoreCase("YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT.")) {
									Message msg = Message.obtain();
									Bundle b = new Bundle();
									b.putString("result", context.getResources().getString(R.string.try_to_access_cancelled_account));
									msg.setData(b);
									shortToastHandler.sendMessage(msg);
									AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager - > WebSocketConnectionInterfaceCallBack() 1 :: " + description);

									AppUtils.deleteAllData(context);

								} else if (description.toUpperCase().contains("INVALID TOKEN")) {
									// This branch and the server-address branch call
									// startUploadProcess2 directly, without the serverRetried
									// guard or the status 4 write used in completeUploadProcess.
									// If the row is still at 2 or 6, startUploadProcess2 returns
									// without uploading.
									AppUtils.startBackupIfIdle(context, false, true);
									AppLogger.appendLog(context, "In FileUploadHandlerWorkManager -> WebSocketConnectionInterfaceCallBack(): Utility.callGetUploadTokenTask() called");
									startUploadProcess2();

								} else if (description.toUpperCase().contains("INVALID SERVER ADDRESS")) {
									reloginAndReset();
									AppLogger.appendLog(context, "In FileUploadHandlerWorkManager -> WebSocketConnectionInterfaceCallBack(): getServerThreadCall() called");
									startUploadProcess2();

								} else if (description.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
									Message msg = Message.obtain();
									Bundle b = new Bundle();
									b.putString("result", context.getResources().getString(R.string.accountnotyetconfigured));
									msg.setData(b);
									shortToastHandler.sendMessage(msg);
									AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager -> WebSocketConnectionInterfaceCallBack() 2:: " + description);

									AppUtils.deleteAllData(context);

								} else if (description.contains("you are trying to access a canceled account")) {
									Message msg = Message.obtain();
									Bundle b = new Bundle();
									b.putString("result", context.getResources().getString(R.string.try_to_access_cancelled_account));
									msg.setData(b);
									shortToastHandler.sendMessage(msg);
									AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager -> WebSocketConnectionInterfaceCallBack() 3:: " + description);

									AppUtils.deleteAllData(context);

								} else if (description.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
									Message msg = Message.obtain();
									Bundle b = new Bundle();
									b.putString("result", context.getResources().getString(R.string.account_blocked));
									msg.setData(b);
									shortToastHandler.sendMessage(msg);
									AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager -> WebSocketConnectionInterfaceCallBack() 4:: " + description);

									AppUtils.deleteAllData(context);

								} else if (description.equalsIgnoreCase("AUTHENTICATION FAILED")) {
									Message msg = Message.obtain();
									Bundle b = new Bundle();
									b.putString("result", context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
									msg.setData(b);
									shortToastHandler.sendMessage(msg);
									AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager -> WebSocketConnectionInterfaceCallBack()) 5:: " + description);

									AppUtils.deleteAllData(context);

								} else if (description.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
									Message msg = Message.obtain();
									Bundle b = new Bundle();
									b.putString("result", context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
									msg.setData(b);
									shortToastHandler.sendMessage(msg);
									deleteQueuedUploads();
									markUploadsPaused(uploadCategory);
									markFilesInProgress(uploadCategory);
									cancelUploadWorkRequest(context);
									handleCancelledCase();
									notifier.cancelProgressNotification(context);

								} else if (description.contains("Your account is temporarily unavailable")) {
									Message msg = Message.obtain();
									Bundle b = new Bundle();
									b.putString("result", context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
									msg.setData(b);
									shortToastHandler.sendMessage(msg);
									deleteQueuedUploads();
									markUploadsPaused(uploadCategory);
									markFilesInProgress(uploadCategory);
									cancelUploadWorkRequest(context);
									handleCancelledCase();
									notifier.cancelProgressNotification(context);

								} else if (description.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
									Message msg = Message.obtain();
									Bundle b = new Bundle();
									b.putString("result", context.getResources().getString(R.string.server_error_connection_msg));
									msg.setData(b);
									shortToastHandler.sendMessage(msg);

								} else if (description.contains("File could not be transferred. Used quota reached the limit")) {
									// Same quota sequence as in completeUploadProcess, without the
									// server error report.
									SharedPreferences.Editor editor = appPreferences.edit();
									editor.putString("isquotafull", "true");
									editor.apply();
									AppUtils.notifyIfQuotaFull(context);
									markUploadFailed();
									markUploadsPaused(uploadCategory);
									markFilesInProgress(uploadCategory);
									cancelUploadWorkRequest(context);
									handleCancelledCase();
									setQuotaFull(true);

									deleteQueuedUploads();
									deleteUploadedRecords();

									notifier.showPausedNotification(context, context.getResources().getString(R.string.QUOTA_FULL_PAUSED));

								} else if (description.contains("Your files could not be uploaded. Try again later")) {
									//no action
								} else if (description.contains("FILE ALREADY EXISTS")) {
									// handleSuccessCase reads uploadInfo, so this branch relies on
									// startFileUpload having run on this instance.
									handleSuccessCase();
								} else if (description.contains("INCOMPLETE UPLOAD")) {
									handleIncompleteCase();
								}else if (description.contains("INVALID DEVICE ID")) {
									if (AppUtils.hasValidUsername(context)) {
										AppUtils.deleteAllData(context);
										Message msg = Message.obtain();
										Bundle b = new Bundle();
										b.putString("result", context.getResources().getString(R.string.invalid_device_error_msg));
										msg.setData(b);
										longToastHandler.sendMessage(msg);
										AppLogger.appendLog(context, "Utility.deleteAlldata() called from FileUploadHandlerWorkManager - > completeUploadProcess() 4:: " + description);

									}
								} else {
									// For unknown descriptions, only files without a record at
									// that destination are retried. Their status goes back to 0
									// (counted as pending again), their gallery row is removed,
									// and the description goes through completeUploadProcess like
									// a relay reply.
									if(!isFileRecorded(context, fileName, referenceFolder)) {
										resetFailedUploadStatus(context, fileName, referenceFolder);
										deleteGalleryRecord(context, fileName, referenceFolder);
										completeUploadProcess(description, "FromWebSocketServer");
									}
								}
							}
						}else if(OP_Type.equalsIgnoreCase("video_conversion")){

							// Video conversion messages are handled without comparing ws_client to
							// the stored client id.
							Log.d("WebSocketConnection Video Conversion","=====> Video Conversion Completed response from Server =====> "+ result);
							AppLogger.appendLog(context, ">>>>>> WebSocketConnection Video Conversion -> Video Conversion Completed response from Server <<<<<< :: " + result);
							if (ackJson.has("file_path")) {
								file_path = ackJson.getString("file_path");
							}
							// Doubled slashes are collapsed first, so "/a//b/v.mp4" yields name
							// "v.mp4" and folder "/a/b" for the thumbnail update.
							if (file_path.contains("//")){
								file_path = file_path.replace("//" , "/");
							}
							String fileName = file_path.substring(file_path.lastIndexOf("/") + 1);
							String referenceFolder = file_path.substring(0, file_path.lastIndexOf("/"));
							Log.d("WebSocketConnection Video Conversion","=====> FileName =====> "+ fileName+ "=====> referenceFolder =====> "+ referenceFolder);
							updateThumbnailFlag(context, referenceFolder, fileName);
						}
					} catch (Exception e) {
						AppLogger.appendLog(context, ">>>>>> Exception in FileUploadHandlerWorkManager -> " +
								"initiateWebSocketConnection() <<<<<< :: " + AppUtils.stackTraceToString(e));
					}
				}
			});
		}
	}

	/**
	 * Broadcasts only increases: calls with 10, 30, 20 and 40 send 10, 30 and 40. ProgressHandler
	 * calls it on the main thread.
	 */
	public void setProgress(int progress) {
		if (progress > progressPercent) {
			progressPercent = progress;

			Intent intent = new Intent();
			intent.setAction("com.dordero.android.idriveonline.services.FilesUploadService");
			intent.putExtra("path", filePath);
			intent.putExtra("progress", progress);
			AppUtils.broadcastIntent(context, intent);
		}
	}


	/**
	 * The local responseResult shadows the field, which changes only through setResponseResult.
	 * Returns the raw reply string, or null when a gate fails, the status is 2 or 6, or
	 * startFileUpload throws.
	 */
	public String startUploadProcess2() {
		String responseResult = null;
		if (uploadCategory == 1 || uploadCategory == 2 ) {
			sendUploadCategoryBroadcast(context, uploadCategory);
		}
		// The status is read before the gates and before it is set to 2; "" (no row) passes the
		// check below.
		String fileUploadStatus = queryUploadStatus(uploadCategory, filePath);
		boolean isWifiConnected = isWifiConnected(context);
		boolean canUploadOnDataOnly = isDataOnlyUpload(context);
		boolean canUploadOnCurrentNetwork = canUploadOnNetwork(context, uploadCategory);
		// Any gate failing returns null without uploading and without calling
		// completeUploadProcess.
		if (isWifiConnected || canUploadOnDataOnly) {
			// Wi-Fi or the data-only setting is tested first, so on mobile data isDataOnlyUpload
			// must be true before permission and connectivity are checked.
			if (canUploadOnCurrentNetwork) {
				if (AppUtils.isNetworkConnected(context)) {
					// skip files that are already in progress or waiting for a retry
					if (!fileUploadStatus.equalsIgnoreCase(String.valueOf(2)) &&
							!fileUploadStatus.equalsIgnoreCase(String.valueOf(6))) {

						notifier.showRemainingNotification(context, uploadCategory);
						// Status 2 must be written before startFileUpload, whose row lookup asks
						// for status 2; it also marks the file busy, so a second call for the same
						// path is skipped.
						updateUploadStatus(context, filePath, String.valueOf(2), uploadDestPath);

						try {

							AppLogger.appendLog(context, " start Upload  source path = " +filePath);
							responseResult = startFileUpload(filePath);
							if (responseResult != null) {
								AppLogger.appendLog(context, "Upload Result for " +
										filePath.substring(filePath.lastIndexOf("/") + 1) + ":" + responseResult);
							} else {
								AppLogger.appendLog(context, "Upload Result for " +
										filePath.substring(filePath.lastIndexOf("/") + 1) + ":is null");
							}
							// An empty result is handled here and again in completeUploadProcess,
							// which maps "" to handleFailureCase as well.
							if(responseResult != null && responseResult.isEmpty()){
								handleFailureCase();
							}
							setResponseResult(responseResult);

							// completeUploadProcess runs only while AppUtils.hasValidUsername
							// holds; otherwise the reply is only logged and returned.
							if (AppUtils.hasValidUsername(context.getApplicationContext())) {
								completeUploadProcess(responseResult,"FromRelayServer");
							}
						} catch (Exception e) {
							AppLogger.appendLog(context, "In startUploadProcess() Exception " + e.getMessage());
							// The row is reset to 4 only if it is still at 2, so a handler that
							// already wrote another status keeps it.
							if (String.valueOf(2).equals(queryUploadStatus(uploadCategory, filePath))) {
								markUploadInterrupted();
							}
							e.getStackTrace();
						}
					}
				}
			}
		}
		return responseResult;
	}

	/**
	 * Sets hasthumbnail to "Y" on file-info rows whose name and folder match, both quoted with
	 * sqlEscapeString; the count of changed rows is only logged.
	 */
	public void updateThumbnailFlag(Context context, String referenceFolder, String selectedFileName) {
		try {
			ContentValues values = new ContentValues();
			values.put("hasthumbnail","Y");
			String selection = "filename" + "=" + DatabaseUtils.sqlEscapeString(selectedFileName) + " AND "
					+ "referencefolder" + "=" + DatabaseUtils.sqlEscapeString(referenceFolder);
			int renamedRecord = context.getContentResolver().update(MyIDriveOnlineProvider.fileInfoUri, values, selection, null);
			String message = "File info table update :: " + renamedRecord;
			Log.d("WebSocketConnection Video Conversion", message);

		} catch (Exception e) {
			AppLogger.appendLog(context, ">>>>>> Exception in FileUploadHandlerWorkManager -> " +
					"updateHasThumbnailsColumnInFileInfoTable() <<<<<< :: " + AppUtils.stackTraceToString(e));
		}
	}

	/**
	 * Matches on file name and destination, not source path, and sets status 0, which
	 * hasPendingUploads counts as pending again.
	 */
	public void resetFailedUploadStatus(Context context, String strPathName, String strDestPath) {
		try {
			ContentValues values = new ContentValues();
			values.put("uploadstatus", String.valueOf(0));
			String selection = "uploadfilename" + "=" + DatabaseUtils.sqlEscapeString(strPathName) + " AND "
					+ "uploaddestpath" + "=" + DatabaseUtils.sqlEscapeString(strDestPath);
			int renamedRecord = context.getContentResolver().update(MyIDriveOnlineProvider.uploadInfoUri, values, selection, null);
			Log.e("WebSocketConnection Upload DB", "rows = "+renamedRecord+", fileName "+strPathName+" strPath = "+ strDestPath);
			AppLogger.appendLog(context, ">>>>>> FileUploadHandlerWorkManager -> changeUploadStatusForFailedFiles() updated row <<<<<< :: " + renamedRecord + " , fileName :: " + strPathName + " ,fileDestinationPath :: " + strDestPath);

		} catch (Exception e) {
			AppLogger.appendLog(context, ">>>>>> Exception in FileUploadHandlerWorkManager -> " +
					"changeUploadStatusForFailedFiles() <<<<<< :: " + AppUtils.stackTraceToString(e));
		}
	}

	/**
	 * Deletes gallery rows whose bucketpath and galleryfilename match, the columns
	 * insertUploadedImageRecord fills with the parent id and upload id.
	 */
	public void deleteGalleryRecord(Context context, String strPathName, String strDestPath) {
		try {
			String selection = "bucketpath" + " = " +
					DatabaseUtils.sqlEscapeString(strDestPath) +
					" AND "
					+ "galleryfilename" + " = " +
					DatabaseUtils.sqlEscapeString(strPathName);
			int renamedRecord = context.getContentResolver().delete(MyIDriveOnlineProvider.galleryImagesPathInfoUri, selection, null);
			Log.e("WebSocketConnection Gallery DB", "rows = "+renamedRecord+", fileName "+strPathName+" strPath = "+ strDestPath);
			AppLogger.appendLog(context, ">>>>>> FileUploadHandlerWorkManager -> deleteFileFromUploadedImagesTable() updated row <<<<<< :: " + renamedRecord + " , fileName :: " + strPathName + " ,fileDestinationPath :: " + strDestPath);

		} catch (Exception e) {
			AppLogger.appendLog(context, ">>>>>> Exception in FileUploadHandlerWorkManager -> " +
					"deleteFileFromUploadedImagesTable() <<<<<< :: " + AppUtils.stackTraceToString(e));
		}
	}

	@Override
	public void onProgress(long uploadedBytes, long totalBytes) {
		// The product is computed in long before dividing, so 536870912 of 1073741824 bytes gives
		// 50 without the int overflow that 53687091200 would cause. A totalBytes of 0 makes the
		// long division throw ArithmeticException back into RetrofitUtility.
		int percentage = (int) (uploadedBytes * 100L / totalBytes);
		publishProgress(percentage);
	}

	/**
	 * uploadFile uses this to open the per-user preferences file.
	 */
	public Context getContext() {
		return context;
	}
}
