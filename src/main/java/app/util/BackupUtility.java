/*
 * Static helpers for a backup flow: they query the media store for photo, video and audio cursors
 * and counts, walk storage folders for non-media files, keep dashboard counters and storage roots
 * in shared preferences, queue upload rows, and download checksum listings over HTTPS. Storage
 * roots are written by saveStoragePathsAndScan or updateStoragePaths and read back by the
 * path-mapping methods, which compute them on demand when either key is missing. fetchMd5List
 * posts through openServerStream, parses the XML reply and fills localFileHashes, which the
 * checksum accessors then read. All state lives in static fields, so every caller shares one copy.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.os.EnvironmentCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import account.CountForPhotosVideosTask;
import storage.StorageException;

/**
 * Every member is static, so the class is used without an instance; the NewApi suppression turns
 * off lint's API-level check for the whole class.
 */
@SuppressLint("NewApi")
public class BackupUtility extends androidx.appcompat.app.AppCompatActivity {

	public static HashSet<String> uniqueFiles = new HashSet<String>();

	/**
	 * Resolved once when the class is loaded, so a later change of the primary storage directory
	 * is not reflected here.
	 */
	public static File externalStorageDir = new File("" + Environment.getExternalStorageDirectory());

	public static File storageRoot = null;

	static boolean isRunning = false;
	static int processedCount = 0;
	public static boolean isSyncing = false;

	/**
	 * The session values start as empty strings and change only through their setters; each getter
	 * returns whatever was last set, null included.
	 */
	public static String deviceId = "";
	public static String sessionToken = "";
	public static String selectedFileName = "";
	public static String accountName = "";
	/**
	 * Destination folders set by their setters; setFolderForCategory fills the image, video, apk,
	 * document and archive folders from a category name.
	 */
	public static String photoBackupPath = "";
	public static String videoBackupPath = "";
	public static String audioBackupPath = "";
	public static String musicFolder = "";
	public static String imageFolder = "";
	public static String videoFolder = "";
	public static String documentFolder = "";
	public static String archiveFolder = "";
	public static String apkFolder = "";
	public static ArrayList<String> pendingPaths = new ArrayList<String>();
	public static ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * addRemoteFileHash overwrites an existing key, while putRemoteFileHash keeps the first value
	 * stored for a key.
	 */
	public static HashMap<String, String> remoteFileHashes = new HashMap<String, String>();
	/**
	 * Maps a path to its MD5. fetchMd5List fills it through putLocalFileHash, and getMd5Cache,
	 * getChecksumCache, putMd5Cache, putCachedChecksum and clearMd5Cache all work on this same
	 * map.
	 */
	public static HashMap<String, String> localFileHashes = new HashMap<String, String>();
	/**
	 * Written through cacheName and emptied by clearFileHashCache or clearPathCache; getNameCache
	 * returns this same map.
	 */
	public static HashMap<String, String> fileHashCache = new HashMap<String, String>();
	static ArrayList<String> cachedMediaPaths = null;

	/**
	 * The task is queued on the executor and the method returns without waiting, so nothing about
	 * the task's outcome is known when it returns.
	 */
	public static void fetchServerTree(final Context context) {
		FolderDetailsTask folderTask = new FolderDetailsTask(context);
		folderTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	public static void setSessionToken(String token) {

		sessionToken = token;
	}

	public static void clearLocalFileHashes() {

		localFileHashes.clear();
	}

	public static void setAccountName(String name) {

		accountName = name;
	}

	public static void clearFileHashCache() {

		fileHashCache.clear();
	}

	public static void setDeviceId(String id) {

		deviceId = id;
	}

	/**
	 * Each of the four notification keys is removed only if present, so nothing is written when
	 * none exist; every apply commits the changes gathered so far in the same editor.
	 */
	public static void clearNotificationFlags() {

		AppLogger.appendLog(IDriveApplication.getInstance(),  
				"IDriveNotificationHelper -> clearNotificationFlag() called ");

		SharedPreferences prefs = AppPrefs.getDefaultPrefs();
		SharedPreferences.Editor editor = prefs.edit();

		if(prefs.contains("notification_upgrade")){
			editor.remove("notification_upgrade");
			editor.apply();
		}
		if(prefs.contains("notification_cellular")){
			editor.remove("notification_cellular");
			editor.apply();
		}
		if(prefs.contains("notification_wifi")){
			editor.remove("notification_wifi");
			editor.apply();
		}
		if(prefs.contains("notification_low_battery")){
			editor.remove("notification_low_battery");
			editor.apply();
		}
	}

	public static void setSelectedFileName(String name) {

		selectedFileName = name;
	}

	/**
	 * Formats a duration as HH:MM:SS and drops the hour field when it is zero.
	 */
	public static String formatElapsedTime(long milliSeconds) {
		// Minutes and seconds are reduced modulo 60 but hours are not, so 90,000,000 ms (25 h)
		// gives "25:00:00".
		String elapsedTime = String.format("%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(milliSeconds),
				TimeUnit.MILLISECONDS.toMinutes(milliSeconds) % TimeUnit.HOURS.toMinutes(1),
				TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % TimeUnit.MINUTES.toSeconds(1));
		// 125,000 ms first formats as "00:02:05"; the split yields ["00","02","05"] and the result
		// is "02:05". 3,725,000 ms stays "01:02:05".
		if (elapsedTime.startsWith("00")) {
			String[] finalTime = elapsedTime.split(":");
			elapsedTime = finalTime[1] + ":" + finalTime[2];
		}
		return elapsedTime;
	}

	/**
	 * Dashboard counters go to the preferences file named by AppUtils.getPrefsName, the same file
	 * that isPhotosVideosBackupStarted and removeFromPhotosVideosCount read.
	 */
	public static void saveOtherUploadsPhotosCount(Context context,int count){

		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("otherUploadstotalPhotosCountDashboard", count);
		editor.apply();
	}

	/**
	 * Builds a WHERE clause on the upload table and deletes matching rows through the content
	 * provider. Each value passes through sqlEscapeString, so quotes inside it stay literal. For
	 * itemType "xml" and uploadCompleted "2" with an empty uploadSkipped, the clause is
	 * uploadfilemime='xml' AND uploadstatus='2'. Failures are printed and absorbed, so the caller
	 * cannot tell how many rows, if any, were removed.
	 */
	public static void deleteUploadsByMime(Context context,String itemType, String uploadCompleted,
										   String uploadSkipped) {

		try {
			String selectClause = "";
			// An empty uploadSkipped selects a single status, and a non-empty one selects either
			// of the two statuses. A null uploadSkipped throws here, the outer catch absorbs it,
			// and no row is deleted.
			if (uploadSkipped.equals("")) {
				selectClause = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(itemType) +
						" AND uploadstatus=" + DatabaseUtils.sqlEscapeString(uploadCompleted);
			} else {
				selectClause = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(itemType) + 
						" AND (uploadstatus=" + DatabaseUtils.sqlEscapeString(uploadCompleted) + 
						" OR uploadstatus=" + DatabaseUtils.sqlEscapeString(uploadSkipped) + 
						")";
			}

			try {
				context.getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, selectClause, null);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveOtherUploadsVideosCount(Context context,int count){

		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("otherUploadstotalVideosCountDashboard", count);
		editor.apply();
	}

	/**
	 * Returns the stored client id unless it is empty or generateNew is true; in those cases an
	 * 18-character random id is built, stored with apply and returned.
	 */
	public static String generateWebSocketClientId(Context context,boolean generateNew){

		SharedPreferences prefs = AppPrefs.getPrefs(context);
		String webSocketClientID = "";
		try {
			webSocketClientID = prefs.getString("webSocketClientID", "");
			// A stored id is returned unchanged on every later call until generateNew forces a
			// replacement.
			if (webSocketClientID.isEmpty() || generateNew) {

				StringBuilder sb = new StringBuilder();
				Random rnd = new Random();
				while (sb.length() < 18) { // length of the random string.
					// nextFloat lies in [0, 1), so index runs from 0 to 49, which matches the
					// 50-character alphabet; for example, 0.5 gives index 25.
					int index = (int) (rnd.nextFloat() * 50);
					sb.append("ABCDEFGHIJKLMNOPQRST1234567890abcdefghijklmnopqrst".charAt(index));
				}

				String newClientId = sb.toString();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("webSocketClientID", newClientId);
				editor.apply();
				return newClientId;
			}
		} catch (Exception e) {
			// The fallback is only stored here. This call returns webSocketClientID as read before
			// the exception, and the next call without generateNew returns the stored fallback.
			AppLogger.appendLog(context, "Exception in Utility -> generateRandomUniqueString(). " +
					"Exception is :: " + AppUtils.getExceptionMessage(e));
			String fallbackClientId = prefs.getString("username", "") + "_IDriveOnline";
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("webSocketClientID", fallbackClientId);
			editor.apply();
		}
		return webSocketClientID;
	}

	public static void savePhotosVideosBackupStarted(Context context, boolean isIt) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("photosVideosBackupStarted", isIt);
		editor.apply();
	}

	/**
	 * Records the one or two storage roots from getStorageDirs under the keys internalpath and
	 * external, then appends every file accepted by collectMediaFiles beneath them to
	 * filesUnderRootPaths. The internal root is scanned first, and the list is appended to without
	 * being cleared.
	 */
	public static void saveStoragePathsAndScan(Context context, List<String> filesUnderRootPaths) {

		File[] paths = getStorageDirs(context);
		File internalPath = null;
		File externalPath = null;
		SharedPreferences sp = AppPrefs.getDefaultPrefs();
		SharedPreferences.Editor editor = sp.edit();
		// Saving "" for a missing removable root keeps the external key present, so the path
		// mappers do not recompute the roots later.
		if (paths.length == 2) {
			internalPath = paths[0];
			externalPath = paths[1];
			editor.putString("internalpath", internalPath.getPath());
			editor.putString("external", externalPath.getPath());
		} else if (paths.length == 1) {
			internalPath = paths[0];
			editor.putString("internalpath", internalPath.getPath());
			editor.putString("external", "");
		} else {
			editor.putString("internalpath", "");
			editor.putString("external", "");
		}
		// apply updates the in-memory preferences at once, so the path mappers see the new roots
		// even before the disk write completes.
		editor.apply();
		if (null != internalPath) {
			collectMediaFiles(internalPath, filesUnderRootPaths);
		}
		if (null != externalPath) {
			collectMediaFiles(externalPath, filesUnderRootPaths);
		}
	}

	public static void saveTotalProcessedPhotosCount(Context context,int count){

		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalProcessedPhotosCountDashboard", count);
		editor.apply();
	}

	/**
	 * Returns an open cursor over every audio row with the seven listed columns, or null if the
	 * query throws; the caller must close it. The empty selection and sort order mean no filter
	 * and the provider's default order.
	 */
	public static Cursor queryAudioCursor(Context context) {

		System.gc();
		Cursor myCursor = null;
		try {
			String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.ALBUM_KEY };
			String selection = "";
			Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String sortOrder = "";
			myCursor = context.getContentResolver().query(audioUri, proj, selection, null, sortOrder);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return myCursor;
	}

	public static void saveTotalProcessedVideosCount(Context context,int count){

		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalProcessedVideosCountDashboard", count);
		editor.apply();
	}

	/**
	 * Counts audio rows by running the full seven-column query and closing the cursor; returns 0
	 * when the cursor is null, empty or the query fails.
	 */
	public static int countAudioFiles(Context context) {

		int count = 0;
		try {
			String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.ALBUM_KEY };
			String selection = "";
			Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String sortOrder = "";
			Cursor cursor = context.getContentResolver().query(audioUri, proj, selection, null, sortOrder);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					count = cursor.getCount();
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	public static void saveTotalFileCountCategoryBackupAll(Context context,int count){

		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalFileCountCategoryBackupall", count);
		editor.apply();
	}

	/**
	 * Returns an open cursor over all images, newest datetaken first, or null after logging a
	 * failure; the caller owns and closes the cursor.
	 */
	public  static Cursor queryImagesCursor(Context context){

		Cursor imageCursor = null;
		try {
			String[] projection = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.DATE_MODIFIED,
					MediaStore.Images.Media.LATITUDE,
					MediaStore.Images.Media.SIZE,
					MediaStore.Images.Media.LONGITUDE,

			};
			String selection = "";
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// Formatting a literal with "%s" returns it unchanged, so the sort order is simply
			// "datetaken DESC".
			String sortOrder = String.format("%s", "datetaken DESC");
			imageCursor = context.getContentResolver().query(imageUri, projection, selection, null, sortOrder);
			return  imageCursor;
		} catch (IllegalStateException e) {
			AppLogger.appendLog(context, "IllegalStateException in UtilityBackupAll -> getCursorForPhotos() : " +
					AppUtils.getExceptionMessage(e));
		}
		catch (Exception e) {
			AppLogger.appendLog(context, "Exception in UtilityBackupAll -> getCursorForPhotos() : " +
					AppUtils.getExceptionMessage(e));
		}
		return null;
	}

	public static void saveTotalPhotosVideosCount(Context context,int count){

		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalPhotosVideosCountDashboard", count);
		editor.apply();
	}

	/**
	 * Only _ID is projected because only the row count is needed; the finally block closes the
	 * cursor on both the success and the failure path.
	 */
	public static int countImages(Context context) {

		int count = 0;
		Cursor imageCursor = null;
		try {
			String[] projection={MediaStore.Images.Media._ID};
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			imageCursor = context.getContentResolver().query(imageUri, projection, null, null, null);
			if (imageCursor != null) {
				if (imageCursor.getCount() > 0) {
					count = imageCursor.getCount();
				}
			}
		} catch (Exception e) {
			AppLogger.appendLog(context, "Exception in UtilityBackupAll -> getCursorForPhotosCount() -> " +
					AppUtils.getExceptionMessage(e));
			e.printStackTrace();
		}finally{
			if(imageCursor != null){
				imageCursor.close();
			}
		}
		return count;
	}

	public static void saveTotalPhotosCount(Context context,int count){

		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalPhotosCountDashboard", count);
		editor.apply();
	}

	/**
	 * rootDir is bound as given to a LIKE pattern, so the caller supplies any wildcards.
	 * "/sdcard/DCIM/%" matches everything under DCIM, while a bare folder path matches only a row
	 * whose _data equals it; an underscore in the path also acts as a single-character wildcard.
	 * Returns null if the query throws, and the caller closes a returned cursor.
	 */
	public static Cursor queryImagesByPath(Context context,String rootDir){

		Cursor imageCursor = null;
		try{
			String[] projection = { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_TAKEN,
					MediaStore.Images.Media.DATE_MODIFIED,
					MediaStore.Images.Media.LATITUDE,
					MediaStore.Images.Media.LONGITUDE,

			};
			String selection = MediaStore.Images.Media.DATA + " LIKE ?";
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String sortOrder = String.format("%s", "datetaken DESC");
			imageCursor = context.getContentResolver().query(imageUri, projection, selection, new String[] { rootDir }, sortOrder);
		}catch (Exception e) {

		}
		return imageCursor;
	}

	public static void saveTotalVideosCount(Context context,int count){

		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalVideosCountDashboard", count);
		editor.apply();
	}

	/**
	 * Builds a table from each image's file path to its media id as a string; a later row with the
	 * same path replaces the earlier id.
	 */
	public static Hashtable<String,String> mapImagePathsToIds(Context context){
		Hashtable<String, String> imagesPathIDTBL = new Hashtable<>();
		Hashtable<String,String> imagesIDDateTBL = new Hashtable<String,String>();
		Cursor imageCursor = null;
		try {
			String[] proj ={MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN};
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			imageCursor = context.getContentResolver().query(imageUri, proj, "" , null, null);

			if(imageCursor != null) {
				if (imageCursor.getCount() > 0) {
					imageCursor.moveToFirst();
					do {
						String filePathColumn = "_data";
						int idx = imageCursor.getColumnIndexOrThrow(filePathColumn);
						String idColumn = "_id";
						int idixd = imageCursor.getColumnIndexOrThrow(idColumn);
						String dateTakenColumn = "datetaken";
						// The index is discarded; the call only throws when the column is absent,
						// which ends the loop and returns the entries gathered so far.
						imageCursor.getColumnIndexOrThrow(dateTakenColumn);
						imagesPathIDTBL.put(imageCursor.getString(idx), imageCursor.getString(idixd));//load images path and Id in to hastable
					} while (imageCursor.moveToNext());
				}
			}
		} catch (Exception e) {
			// Setting the cursor to null after closing it keeps the finally block from closing it
			// a second time.
			if(imageCursor != null){
				imageCursor.close();
				imageCursor = null;
			}
		}finally{
			if(imageCursor != null){
				imageCursor.close();
				imageCursor = null;
			}
		}
		return imagesPathIDTBL;
	}

	public static void saveTotalProcessedCountCategoryBackupAll(Context context, int count) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("totalProcessedCountCategoryBackupall", count);
		editor.apply();
	}

	/**
	 * Returns an open video cursor sorted newest datetaken first, including size and location
	 * columns, or null after logging a failure.
	 */
	public static Cursor queryVideosCursor(Context context){

		Cursor myCursor = null;
		try {
			String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.LATITUDE, MediaStore.Video.Media.LONGITUDE, MediaStore.Video.Media.SIZE};
			String selection = "";
			Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String sortOrder = String.format("%s", "datetaken DESC");
			myCursor = context.getContentResolver().query(videoUri, proj, selection, null, sortOrder);
		}catch (IllegalStateException e) {
			AppLogger.appendLog(context, "IllegalStateException in UtilityBackupAll -> getCursorForVideos() : " + AppUtils.getExceptionMessage(e));
			return null;
		}catch (Exception e) {
			AppLogger.appendLog(context, "Exception in UtilityBackupAll -> getCursorForVideos() : " + AppUtils.getExceptionMessage(e));
			return null;
		}
		return myCursor;
	}

	/**
	 * Stored in the default preferences, where isUploadCompletedNotificationShown reads it back.
	 */
	public static void saveUploadCompletedNotificationShown(Context context, boolean isIt) {

		SharedPreferences sp = AppPrefs.getDefaultPrefs();
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("isUploadCompletedNotificationShowed", isIt);
		editor.apply();
	}

	/**
	 * Counts video rows with only _ID projected; the cursor is closed in finally, and 0 is
	 * returned on failure or when there are no rows.
	 */
	public static int countVideos(Context context) {
		int count = 0;
		Cursor videoCursor = null;
		try {
			String[] projection={MediaStore.Video.Media._ID};
			Uri imageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			videoCursor = context.getContentResolver().query(imageUri, projection, null, null, null);
			if (videoCursor != null) {
				if (videoCursor.getCount() > 0) {
					count = videoCursor.getCount();
				}
			}
		} catch (Exception e) {
			AppLogger.appendLog(context, "Exception in UtilityBackupAll -> getCursorForVideosCount() -> " + AppUtils.getExceptionMessage(e));
			e.printStackTrace();
		}finally{
			if(videoCursor != null){
				videoCursor.close();
			}
		}
		return count;
	}

	/**
	 * Builds the 13-entry list that insertUploadRecord reads by position: name, full path,
	 * destination, orientation "0", size, status "1", file date, backup-all flag "1", mime "xml",
	 * md5, username, auto-upload "0" and location "x".
	 */
	public static void queueFileForUpload(final Context context, final String fileName, final String destPath, final String md5Str)  {

		String fileSize = AppUtils.getFileSize(fileName);
		// For "/sdcard/Docs/a.pdf" the name is "a.pdf"; a path without "/" gives lastIndexOf -1,
		// and adding 1 keeps the whole string.
		String nameOfFile = fileName.substring(fileName.lastIndexOf("/") + 1);
		ArrayList<String> uploadDetsLst = new ArrayList<String>();
		uploadDetsLst.add(nameOfFile); //0
		uploadDetsLst.add(fileName); //1
		uploadDetsLst.add(destPath); //2
		uploadDetsLst.add("0"); //3
		// insertUploadRecord reads every entry from here on by index, so inserting or moving one
		// entry shifts every later column.
		uploadDetsLst.add(fileSize);
		uploadDetsLst.add("1");
		String dateTime = AppUtils.getFileDateTime(fileName);    
		uploadDetsLst.add(dateTime);
		uploadDetsLst.add("1"); //7 
		uploadDetsLst.add("xml"); //8
		uploadDetsLst.add(md5Str); //9
		// Empty when no username has been saved.
		uploadDetsLst.add(AppPrefs.getDefaultPrefs().getString("username", ""));
		uploadDetsLst.add("0");
		uploadDetsLst.add("x");
		insertUploadRecord(uploadDetsLst, context);
	}

	/**
	 * Same path-to-id table as mapImagePathsToIds, built from the video collection.
	 */
	public static Hashtable<String, String> mapVideoPathsToIds(Context context) {

		Hashtable<String, String> videosPathIdTBL = new Hashtable<String, String>();
		Cursor videoCursor = null;

		try {
			String[] proj ={MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN};
			Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			videoCursor = context.getContentResolver().query(videoUri, proj, "", null, null);
			if(videoCursor != null){
				if(videoCursor.getCount() > 0){
					videoCursor.moveToFirst();
					do{
						String filePathColumn = "_data";
						int idx = videoCursor.getColumnIndexOrThrow(filePathColumn);
						String idColumn = "_id";
						int idixd = videoCursor.getColumnIndexOrThrow(idColumn);
						String dateTakenColumn = "datetaken";
						videoCursor.getColumnIndexOrThrow(dateTakenColumn);
						videosPathIdTBL.put(videoCursor.getString(idx), videoCursor.getString(idixd));
					}while(videoCursor.moveToNext());
				}
			}
		}catch(Exception e){
			if(videoCursor != null){
				videoCursor.close();
				videoCursor = null;
			}
		}finally{
			if(videoCursor != null){
				videoCursor.close();
				videoCursor = null;
			}
		}
		return videosPathIdTBL;
	}

	/**
	 * Returns whole days between the stored fetch date and today. Both are formatted and parsed as
	 * MM/dd/yyyy, so the time of day drops out. A missing or unparsable stored date makes parse
	 * throw, and 0 is returned.
	 */
	public static long getDaysSinceUploadTokenFetched(Context context){

		try{
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());        
			String currentDateStr = sdf.format(new Date());
			String previousTokenFetchDate = 
					AppPrefs.getDefaultPrefs().getString("upload_token_fetched_date", "");
			long diff;
			Date date1 = null;
			Date date2 = null;
			SimpleDateFormat dates = new SimpleDateFormat("MM/dd/yyyy");
			date1 = dates.parse(previousTokenFetchDate);
			date2 = dates.parse(currentDateStr);
			if(date1 != null && date2 != null){		        		
				// The absolute value means a stored date after today also yields a positive count.
				diff = Math.abs(date1.getTime() - date2.getTime());
			}else{
				diff = 0;
			}	    
			Log.d("Date difference","Date difference ->"+diff /(1000 * 60 * 60 * 24));
			// A stored date three days before today gives 259,200,000 ms, which divided by
			// 86,400,000 yields 3.
			return diff /(1000 * 60 * 60 * 24);
		}catch(Exception e){
			return 0;
		}
	}

	/**
	 * Returns the first secondary volume root if it exists and is not the primary storage path,
	 * otherwise null.
	 */
	public static File findRemovableStorage(Context ctxt) {

		File removable = null;
		File externalStorage = Environment.getExternalStorageDirectory();

		List<String> all = getStorageVolumePaths(ctxt, false);
		// With includePrimary false, the list starts at the first mounted secondary volume. The
		// exception is a lone, non-emulated cache directory: that primary root comes first, and
		// the equality check below rejects it when it resolves to the primary path.
		String extSdCardPath = all == null ? null : all.get(0);
		// Only the text before the first colon is kept, so "/mnt/sd:/mnt/usb" becomes "/mnt/sd".
		if (extSdCardPath != null && extSdCardPath.contains(":")) {
			extSdCardPath = extSdCardPath.substring(0, extSdCardPath.indexOf(":"));
		}
		if (extSdCardPath != null) {
			removable = new File(extSdCardPath);
			if (removable.exists() && !extSdCardPath.equals(externalStorage.getAbsolutePath())) {
				return removable;
			}
		}
		return null;
	}

	public static String getSessionToken() {

		return sessionToken;
	}

	public static String getAccountName() {

		return accountName;
	}

	public static String getDeviceID() {

		return deviceId;
	}

	public static String getSelectedFileName() {

		return selectedFileName;
	}

	public static HashMap<String, String> getRemoteFileHashes() {

		return remoteFileHashes;
	}

	// Requests the MD5 list (or tree, when recursive) of a remote folder and stores the
	// returned hashes in localFileHashes.
	public static void fetchMd5List(String remotePath, Context activityContext, boolean recursive) {

		// The credentials, host and optional key come from the default preferences; an empty host
		// produces a URL without a host, and the request then fails inside the try block.
		final Resources resources = activityContext.getResources();
		final SharedPreferences mSharedPrefs = AppPrefs.getDefaultPrefs();
		String userName = mSharedPrefs.getString("username", "");
		String password = mSharedPrefs.getString("password", "");
		String hostName = mSharedPrefs.getString("servername", "");
		String encKey = mSharedPrefs.getString("encpassword", "");
		String md5Url = "";
		// A stored key is decrypted before sending; when none is stored, the empty string makes
		// openServerStream leave the pvtkey field out of the request.
		if (encKey != null && !encKey.equalsIgnoreCase("")) {
			encKey = AppUtils.decryptKey(activityContext, encKey);
		}
		// Tree mode returns entries with a file_path field, while list mode returns a name field;
		// the parsing branches below read the matching key.
		if (recursive) {
			md5Url = "https://" + hostName + "/sc/evs/getMD5Tree";
		} else {
			md5Url = "https://" + hostName + "/sc/evs/getMD5List";
		}
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		if (remotePath.endsWith("/") == false) {
			// The remote path is always sent with a trailing /.
			remotePath = remotePath + "/";
		}
		try {
			is = openServerStream(md5Url, userName, password, remotePath, encKey, activityContext);
			bos = new ByteArrayOutputStream();
			// The whole reply is buffered in memory in 8 KB reads; read returns -1 at end of
			// stream, which ends the loop.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) >= 0) {
				bos.write(buffer, 0, read);
			}
			final byte[] bytesBuffer = bos.toByteArray();
			final String mMessage = new String(bytesBuffer, "UTF-8");
			if (mMessage.trim().equals("")) {
				resources.getString(R.string.ERROR_NO_RESPONSE);
			} else {
				// Entries are added only when the parsed message equals SUCCESS, ignoring case; a
				// blank body or any other message adds nothing.
				final ResponseParser parser = new ResponseParser(8, activityContext);
				parser.parseXmlString(mMessage);
				if (parser.getMessage().equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> tblList = parser.getResults();
					// When the flag is false, the entries carry resname and size instead of md5,
					// and nothing is stored in the map.
					final Boolean isMd5 = parser.getMd5Flag();
					final ArrayList<String> md5NotInTree = new ArrayList<>();
					if (recursive) {
						// The first list item is skipped.
						for (int i = 0; i < tblList.size(); i++) {
							if (i != 0) {
								String remoteResourceName = "";
								String totalSpace = "";
								String md5Value = "";
								String fullPath = "";
								final Hashtable<String, String> result = tblList.get(i);
								// Tree entries are keyed by the lower-cased file_path, so
								// "/Docs/A.PDF" is stored as "/docs/a.pdf", and lookups must
								// lower-case the path the same way.
								if (isMd5) {
									md5Value = result.get("md5");
									fullPath = result.get("file_path");
									// A null file_path throws on toLowerCase; the generic catch
									// ends the call, and the entries after it are not stored.
									putLocalFileHash(md5Value, fullPath.toLowerCase());
								} else {
									remoteResourceName = result.get("resname");
									totalSpace = result.get("size");

								}

							}
						}
					} else {
						for (int i = 0; i < tblList.size(); i++) {
							if (i != 0) {
								String md5Value = "";
								String fileName = "";
								String remoteResourceName = "";
								String totalSpace = "";
								final Hashtable<String, String> result = tblList.get(i);
								if (isMd5) {
									md5Value = result.get("md5");
									fileName = result.get("name");
									// List entries are keyed by name exactly as returned. The map
									// is not cleared first, so entries from earlier calls stay
									// unless they are overwritten.
									putLocalFileHash(md5Value, fileName);
								} else {
									remoteResourceName = result.get("resname");
									totalSpace = result.get("size");

								}
							}
						}
					}
				} else {
					resources.getString(R.string.ERROR_NO_RESPONSE);
				}
			}
		} catch (final ClientProtocolException e) {
			resources.getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (final IOException e) {
			final String msg = e.getMessage();
			if (msg != null) {
				if (msg.contains("Connection refused")) {
				} else {
					resources.getString(R.string.server_error_connection_msg);
				}
			} else {
				resources.getString(R.string.server_error_connection_msg);
			}
		} catch (final Exception e) {
			resources.getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Either stream can still be null when the request failed; the resulting exception is
			// ignored, and in that case bos is not closed.
			try {
				is.close();
				bos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Counts audio rows with only _ID projected; the cursor is closed in finally, and 0 is
	 * returned on failure.
	 */
	public static int countAudioRecords(Context context) {
		String[] projection = {MediaStore.Audio.Media._ID};
		Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		int count = 0;
		Cursor audioCursor = null;
		try {
			audioCursor = context.getContentResolver().query(audioUri, projection, null, null, null);
			if (audioCursor != null) {
				if (audioCursor.getCount() > 0) {
					count = audioCursor.getCount();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (audioCursor != null) {
				audioCursor.close();
			}
		}
		return count;
	}

	/**
	 * Returns false when the flag has never been saved.
	 */
	public static boolean isPhotosVideosBackupStarted(Context context) {
		return context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE)
				.getBoolean("photosVideosBackupStarted", false);
	}

	// Walks up the parents while they report the same total space, returning the root of the volume.
	private static String getVolumeRoot(File file) {
		if (file == null) {
			return null;
		}
		long totalSpace = file.getTotalSpace();
		while (true) {
			File parentFile = file.getParentFile();
			// For "/storage/sd1/Android/data/x/cache", every parent up to "/storage/sd1" reports
			// the volume's size and "/storage" does not, so "/storage/sd1" is returned. If every
			// parent reports the same size, the walk reaches the filesystem root.
			if (parentFile == null || parentFile.getTotalSpace() != totalSpace) {
				return file.getAbsolutePath();
			}
			file = parentFile;
		}
	}

	/**
	 * Turns each per-volume external cache directory into its volume root, with the primary volume
	 * first. Null is returned rather than an empty list when nothing qualifies.
	 */
	public static List<String> getStorageVolumePaths(Context context, boolean includePrimary) {
		File[] dirs = androidx.core.content.ContextCompat.getExternalCacheDirs(context);
		if (dirs != null && dirs.length != 0) {
			// Starting at 1 skips the primary entry in the loop; it is added separately only when
			// wanted.
			int i = 1;
			if (dirs.length == 1) {
				File file = dirs[0];
				if (file == null) {
					return null;
				}
				// A lone cache directory that is missing or unmounted gives null, and so does an
				// emulated one when the primary is not wanted.
				if (!"mounted".equals(EnvironmentCompat.getStorageState(file))) {
					return null;
				}
				if (!includePrimary && Environment.isExternalStorageEmulated()) {
					return null;
				}
			}
			List<String> paths = new ArrayList<>();
			// Reaching here with a single directory and includePrimary false means the primary
			// storage is not emulated, so it is listed.
			if (includePrimary || dirs.length == 1) {
				paths.add(getVolumeRoot(dirs[0]));
			}
			for (; i < dirs.length; i++) {
				File file = dirs[i];
				// Secondary entries that are null or not mounted are skipped without ending the
				// scan.
				if (file != null && "mounted".equals(EnvironmentCompat.getStorageState(file))) {
					paths.add(getVolumeRoot(dirs[i]));
				}
			}
			if (paths.isEmpty()) {
				return null;
			}
			return paths;
		}
		return null;
	}

	/**
	 * Always returns one or two entries: the primary directory first, and the removable root
	 * second when findRemovableStorage finds one.
	 */
	public static File[] getStorageDirs(Context context) {
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		File removable = findRemovableStorage(context);
		if (externalStorageDirectory != null && removable != null) {
			return new File[]{externalStorageDirectory, removable};
		}
		return new File[]{externalStorageDirectory};
	}

	/**
	 * Maps a path under a saved storage root to a display form. With internal root
	 * "/storage/emulated/0", "/storage/emulated/0/DCIM/a.jpg" becomes "/Internal
	 * Storage/DCIM/a.jpg". A path under neither root is returned unchanged.
	 */
	public static String getDisplayPath(Context context, String path) {
		SharedPreferences prefs = AppPrefs.getDefaultPrefs();
		String internalPath = prefs.getString("internalpath", null);
		String externalPath = prefs.getString("external", null);
		// A null default tells "never saved" apart from a saved empty string; only the former
		// triggers updateStoragePaths and a second read.
		if (internalPath == null || externalPath == null) {
			updateStoragePaths(context);
			internalPath = prefs.getString("internalpath", "");
			externalPath = prefs.getString("external", "");
		}
		// The internal root is checked first. replaceFirst takes the root as a regular expression,
		// which equals removing the prefix for roots made of letters, digits, slashes and hyphens.
		if (!internalPath.isEmpty() && path.startsWith(internalPath)) {
			path = path.replaceFirst(internalPath, "/Internal Storage");
		} else if (!externalPath.isEmpty() && path.startsWith(externalPath)) {
			path = path.replaceFirst(externalPath, "/External Storage");
		}
		return path;
	}

	/**
	 * Both roots map to the same "/" + rootName, so with rootName "Phone", files from either
	 * storage become "/Phone/...".
	 */
	public static String getPathUnderRootName(Context context, String path, String rootName) {
		SharedPreferences prefs = AppPrefs.getDefaultPrefs();
		String internalPath = prefs.getString("internalpath", null);
		String externalPath = prefs.getString("external", null);
		if (internalPath == null || externalPath == null) {
			updateStoragePaths(context);
			internalPath = prefs.getString("internalpath", "");
			externalPath = prefs.getString("external", "");
		}
		if (!internalPath.isEmpty() && path.startsWith(internalPath)) {
			path = path.replaceFirst(internalPath, "/" + rootName);
		} else if (!externalPath.isEmpty() && path.startsWith(externalPath)) {
			path = path.replaceFirst(externalPath, "/" + rootName);
		}
		return path;
	}

	/**
	 * Removes the matching root and keeps the leading slash: "/storage/emulated/0/DCIM/a.jpg"
	 * becomes "/DCIM/a.jpg", and the root itself becomes "".
	 */
	public static String getPathRelativeToStorage(Context context, String path) {
		SharedPreferences prefs = AppPrefs.getDefaultPrefs();
		String internalPath = prefs.getString("internalpath", null);
		String externalPath = prefs.getString("external", null);
		if (internalPath == null || externalPath == null) {
			updateStoragePaths(context);
			internalPath = prefs.getString("internalpath", "");
			externalPath = prefs.getString("external", "");
		}
		if (!internalPath.isEmpty() && path.startsWith(internalPath)) {
			path = path.replaceFirst(internalPath, "");
		} else if (!externalPath.isEmpty() && path.startsWith(externalPath)) {
			path = path.replaceFirst(externalPath, "");
		}
		return path;
	}

	/**
	 * Collects the uploadfilepath of every row that AppUtils.getUploadCursor returns. The list is
	 * empty when there is no cursor, holds the rows read so far if reading fails, and the cursor
	 * is closed in every case.
	 */
	public static ArrayList<String> getUploadFilePaths(Context context, String itemType, String status) {
		ArrayList<String> filePaths = new ArrayList<>();
		Cursor uploadCursor = AppUtils.getUploadCursor(context, itemType, status);
		if (uploadCursor != null) {
			try {
				if (uploadCursor.getCount() > 0) {
					uploadCursor.moveToFirst();
					do {
						filePaths.add(uploadCursor.getString(uploadCursor.getColumnIndex("uploadfilepath")));
					} while (uploadCursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				uploadCursor.close();
			}
		}
		return filePaths;
	}

	public static HashMap<String, String> getLocalFileHashes() {

		return localFileHashes;
	}

	/**
	 * Requires at least 13 entries in the order queueFileForUpload builds; a shorter list throws
	 * on get, is caught, and inserts nothing. Every column is stored as a string, retrycount
	 * starts at "0", and insert failures are only printed.
	 */
	public static void insertUploadRecord(ArrayList<String> uploadDetails, Context context) {
		try {
			ContentValues values = new ContentValues();
			values.put("uploadfilename", uploadDetails.get(0));
			values.put("uploadfilepath", uploadDetails.get(1));
			values.put("uploaddestpath", uploadDetails.get(2));
			values.put("uploadfileornt", uploadDetails.get(3));
			values.put("uploadfilesize", uploadDetails.get(4));
			values.put("uploadstatus", uploadDetails.get(5));
			values.put("uploaddatetime", uploadDetails.get(6));
			values.put("isbackupall", uploadDetails.get(7));
			values.put("uploadfilemime", uploadDetails.get(8));
			values.put("uploadfilemd5", uploadDetails.get(9));
			values.put("uploadusername", uploadDetails.get(10));
			values.put("uploadautoupload", uploadDetails.get(11));
			values.put("uploadlocation", uploadDetails.get(12));
			values.put("retrycount", "0");
			// isphoto is "1" when AppUtils.getMimeType of the file name in entry 0 contains
			// "image", otherwise "0".
			values.put("isphoto", AppUtils.getMimeType(uploadDetails.get(0)).contains("image") ? "1" : "0");
			UploadInfoDB uploadDatabase = new UploadInfoDB(context);
			try {
				uploadDatabase.insertUpload(values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean hasRemoteFileHash(String key) {

		return remoteFileHashes.containsKey(key);
	}

	/**
	 * Replaces any existing value for the key, unlike putRemoteFileHash.
	 */
	public static void addRemoteFileHash(String key, String value) {
		remoteFileHashes.put(key, value);
	}

	/** Same mapping as getDisplayPath: "/Internal Storage/..." or "/External Storage/...". */
	public static String shortenStoragePath(Context context, String path) {
		return getDisplayPath(context, path);
	}

	/** Same mapping as getPathUnderRootName: both storage roots become "/" + rootName. */
	public static String replaceStorageRootWith(Context context, String path, String rootName) {
		return getPathUnderRootName(context, path, rootName);
	}

	/** Upload paths with the given status and item type (getUploadFilePaths takes them the other way round). */
	public static ArrayList<String> queryUploadPaths(Context context, String status, String itemType) {
		return getUploadFilePaths(context, itemType, status);
	}

	/** Upload paths with the given item type and status, in getUploadFilePaths' order. */
	public static ArrayList<String> getUploadPaths(Context context, String itemType, String status) {
		return getUploadFilePaths(context, itemType, status);
	}

	/**
	 * Only _ID is projected, so the count matches countAudioFiles without fetching the other
	 * columns.
	 */
	public static int countAudioRows(Context context) {
		return countAudioRecords(context);
	}

	/** Same mapping as getPathRelativeToStorage: the storage root is removed. */
	public static String getRelativeFolderPath(Context context, String path) {
		return getPathRelativeToStorage(context, path);
	}

	/**
	 * Result keeps its leading slash, e.g. "/DCIM/a.jpg"; a path outside both roots comes back
	 * unchanged.
	 */
	public static String toBackupPath(Context context, String path) {
		return getPathRelativeToStorage(context, path);
	}

	/**
	 * Returns the same value as toBackupPath and getRelativeFolderPath for any input.
	 */
	public static String getDrivePath(Context context, String path) {
		return getPathRelativeToStorage(context, path);
	}

	/** Same as stripStoragePrefix: "/Internal Storage" or "/External Storage" is removed. */
	public static String replaceStorageName(String path) {
		return stripStoragePrefix(path);
	}

	/**
	 * Unlike the Context-based mappers, this returns "" for a path that holds neither storage
	 * label.
	 */
	public static String normalizeStoragePath(String path) {
		return stripStoragePrefix(path);
	}

	/** Photos (1) or videos (2) leave the dashboard's combined count, as removeFromPhotosVideosCount. */
	public static void updateTotalProcessedCounts(Context context, int type) {
		removeFromPhotosVideosCount(context, type);
	}

	/** Storage permission granted: the per-folder counts are fetched again. */
	public static void onPermissionsGranted(Context context) {
		fetchServerTree(context);
	}

	/** Photo and video permissions granted: the photo and video counts are fetched again. */
	public static void onMediaPermissionsGranted(Context context) {
		fetchServerFileList(context);
	}

	/** Checksums of local files by destination path (the same map as putLocalFileHash). */
	public static HashMap<String, String> getMd5Cache() {
		return localFileHashes;
	}

	/**
	 * Returns the live map, so changes made by the caller are seen through every other accessor of
	 * localFileHashes.
	 */
	public static HashMap<String, String> getChecksumCache() {
		return localFileHashes;
	}

	/**
	 * Takes the path first and the checksum second, the reverse of putLocalFileHash, yet both
	 * store the path as the key.
	 */
	public static void putMd5Cache(String path, String md5) {
		localFileHashes.put(path, md5);
	}

	public static void putCachedChecksum(String path, String checksum) {
		localFileHashes.put(path, checksum);
	}

	public static boolean hasCachedChecksum(String path) {
		return localFileHashes.containsKey(path);
	}

	/**
	 * Also empties what getChecksumCache, getMd5Cache and getLocalFileHashes return, since they
	 * share one map.
	 */
	public static void clearMd5Cache() {
		clearLocalFileHashes();
	}

	/** Thumbnail names by album and file name. */
	public static HashMap<String, String> getNameCache() {
		return fileHashCache;
	}

	/**
	 * A second name for the same key replaces the first.
	 */
	public static void cacheName(String key, String name) {
		fileHashCache.put(key, name);
	}

	public static void clearPathCache() {
		clearFileHashCache();
	}

	public static boolean isUploadCompletedNotificationShown(Context context) {

		// The default of true means the notification counts as shown until
		// saveUploadCompletedNotificationShown stores false.
		return AppPrefs.getDefaultPrefs().getBoolean("isUploadCompletedNotificationShowed", true);
	}

	// Removes the photos (1) or videos (2) count from the combined dashboard count and resets it.
	public static void removeFromPhotosVideosCount(Context context, int type) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.getPrefsName(context),
				Context.MODE_PRIVATE);
		// Any type other than 1 or 2 changes nothing.
		if (type == 1) {
			int totalCount = sharedPreferences.getInt("totalPhotosVideosCountDashboard", 0);
			int photosCount = sharedPreferences.getInt("totalPhotosCountDashboard", 0);
			// The stored value becomes the absolute difference: total 120 and photos 80 give 40,
			// photos 150 and total 100 give 50, and equal counts give 0.
			saveTotalPhotosVideosCount(context, photosCount > totalCount ? photosCount - totalCount
					: totalCount > photosCount ? totalCount - photosCount : 0);
			saveTotalPhotosCount(context, 0);
		} else if (type == 2) {
			int totalCount = sharedPreferences.getInt("totalPhotosVideosCountDashboard", 0);
			int videosCount = sharedPreferences.getInt("totalVideosCountDashboard", 0);
			saveTotalPhotosVideosCount(context, videosCount > totalCount ? videosCount - totalCount
					: totalCount > videosCount ? totalCount - videosCount : 0);
			saveTotalVideosCount(context, 0);
		}
	}

	/**
	 * Removes "/" + rootName + "/Other Files/<External or Internal> Storage" from the path and
	 * returns "" when neither label appears. With rootName "Phone", "/Phone/Other Files/Internal
	 * Storage/Docs/a.pdf" becomes "/Docs/a.pdf".
	 */
	public static String stripOtherFilesPrefix(String path, String rootName) {
		String storageLabel = "/Other Files/External Storage";
		String result = "";
		StringBuilder prefix;
		if (path.contains("/Other Files/External Storage")) {
			prefix = new StringBuilder();
			// The slash is added only when rootName lacks one, so "Phone" and "/Phone" build the
			// same prefix.
			if (!rootName.startsWith("/")) {
				prefix.append("/");
			}
		} else {
			storageLabel = "/Other Files/Internal Storage";
			if (!path.contains("/Other Files/Internal Storage")) {
				return result;
			}
			prefix = new StringBuilder();
			if (!rootName.startsWith("/")) {
				prefix.append("/");
			}
		}
		// If the label is present but not directly after the root name, nothing matches and the
		// path is returned unchanged.
		result = path.replaceFirst(prefix.append(rootName).append(storageLabel).toString(), "");
		return result;
	}

	/**
	 * The external label is checked first, and the first occurrence is removed wherever it
	 * appears: "/External Storage/Music/a.mp3" becomes "/Music/a.mp3". A path with neither label
	 * yields "".
	 */
	public static String stripStoragePrefix(String path) {
		String storageLabel = "/External Storage";
		String result = "";
		if (!path.contains("/External Storage")) {
			storageLabel = "/Internal Storage";
			if (!path.contains("/Internal Storage")) {
				return result;
			}
		}
		result = path.replaceFirst(storageLabel, "");
		return result;
	}

	/**
	 * Sets the internal root to the primary external storage directory and the external root from
	 * the SECONDARY_STORAGE environment variable, or "" when that variable is unset.
	 */
	public static void updateStoragePaths(Context context) {
		SharedPreferences.Editor editor = AppPrefs.getDefaultPrefs().edit();
		String externalPath = "";
		editor.putString("internalpath", Environment.getExternalStorageDirectory().getPath());
		try {
			String secondaryStorage = System.getenv("SECONDARY_STORAGE");
			// The variable can list several paths joined by colons; only the first is kept.
			if (secondaryStorage != null && secondaryStorage.contains(":")) {
				secondaryStorage = secondaryStorage.substring(0, secondaryStorage.indexOf(":"));
			}
			if (secondaryStorage != null) {
				externalPath = secondaryStorage;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		editor.putString("external", externalPath);
		// commit writes synchronously, so the mappers that call this method read the new values
		// immediately afterwards.
		editor.commit();
	}

	public static void setPhotoBackupPath(String path) {

		photoBackupPath = path;
	}

	public static void setVideoBackupPath(String path) {

		videoBackupPath = path;
	}

	public static void setAudioBackupPath(String path) {

		audioBackupPath = path;
	}

	public static void setMusicFolder(String path) {

		musicFolder = path;
	}

	public static void setDocumentFolder(String path) {

		documentFolder = path;
	}

	/**
	 * The first value for a key wins; later puts with the same key are ignored.
	 */
	public static void putRemoteFileHash(String key, String value) {
		if (!remoteFileHashes.containsKey(key)) {
			remoteFileHashes.put(key, value);
		}
	}

	public static void setApkFolder(String path) {

		apkFolder = path;
	}

	/**
	 * POSTs the user id, password, path and optional key as a form body over HTTPS with the client
	 * socket factory, and asks for gzip. The returned stream is unzipped when the server answers
	 * with gzip, and the caller owns and closes it. Certificate-setup failures and connection
	 * errors are rethrown as IOException with a message.
	 */
	private static InputStream openServerStream(final String url, String uName, String pwd,
												String path, String pKey, Context launchingActility)
			throws IOException {

		final String urlParameters;
		final java.net.URL u;
		final String CHARSET_UTF_8 = "UTF-8";
		final String ENCODING_GZIP = "gzip";
		final String ACCEPT_ENCODING = "Accept-Encoding";
		InputStream urlInputStream = null;
		urlParameters =
				"uid=" + java.net.URLEncoder.encode(uName, "UTF-8") + "&pwd="
						+ java.net.URLEncoder.encode(pwd, "UTF-8") + "&p="
						+ java.net.URLEncoder.encode(path, CHARSET_UTF_8);
		String postData = null;
		// An empty key omits the pvtkey field; each value is URL-encoded, so a user "a b" is sent
		// as uid=a+b.
		if (pKey.length() > 0) {
			postData =
					urlParameters + "&pvtkey=" + java.net.URLEncoder.encode(pKey, CHARSET_UTF_8);
		} else {
			postData = urlParameters;
		}

		HttpsURLConnection urlConnection = null;

		try {
			u = new java.net.URL(url);
			// The URL must use https; an http URL fails this cast with a ClassCastException, which
			// is not caught here.
			urlConnection = (HttpsURLConnection) u.openConnection();

			try {
				urlConnection
						.setSSLSocketFactory(
								AppUtils.getSslSocketFactory(launchingActility.getApplicationContext()));
			} catch (final CertificateException e) {
				throw new IOException(launchingActility.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (final NoSuchAlgorithmException e) {
				throw new IOException(launchingActility.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (final KeyStoreException e) {
				throw new IOException(launchingActility.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (final KeyManagementException e) {
				throw new IOException(launchingActility.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty(ACCEPT_ENCODING, ENCODING_GZIP);
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// writeBytes keeps only the low byte of each character, which loses nothing because
			// URL-encoding leaves the body ASCII.
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(postData);
			wr.flush();
			wr.close();
			// getInputStream throws IOException for error statuses, which the IOException clause
			// below rethrows.
			urlInputStream = urlConnection.getInputStream();
			final String contentEncoding = urlConnection.getContentEncoding();
			// Only a gzip Content-Encoding is unwrapped; any other encoding is returned as
			// received.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase(ENCODING_GZIP)) {
				urlInputStream = new GZIPInputStream(urlInputStream);
			}
		} catch (final ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (final IOException e) {
			final String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(launchingActility.getResources()
						.getString(R.string.server_error_connection_msg));
			}
		}
		return urlInputStream;
	}

	public static void setImageFolder(String path) {

		imageFolder = path;
	}

	/**
	 * Arguments arrive hash first, but the map is keyed by path, so a second hash for the same
	 * path replaces the first.
	 */
	public static void putLocalFileHash(String hash, String remoteFilepathStr) {

		localFileHashes.put(remoteFilepathStr, hash); // file / md5 from here on
	}

	public static void setVideoFolder(String path) {

		videoFolder = path;
	}

	/**
	 * Recursively appends the readable, non-empty files that are not image, video or audio beneath
	 * rootDir, depth first. Within each folder, files come first and subfolders after, each sorted
	 * case-insensitively. Folders whose path contains "/Android/data" or the package-name string
	 * are not entered.
	 */
	public static void collectMediaFiles(File rootDir, List<String> filesUnderRootPaths) {

		// Accepts only directories, which drives the recursion; the excluded text is matched
		// anywhere in the path.
		FilenameFilter directoryFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File f = new File(dir, name);
				if (f.getPath().contains("/Android/data") || f.getPath().contains("com.dordero")) {
					return false;
				} else {
					return f.isDirectory();
				}
			}
		};

		//Only accept readable, non-empty files that are not images, videos or audio (wma files are accepted).
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File f = new File(dir, name);
				String mimeType = AppUtils.getMimeType(name);
				// A name without a dot gives lastIndexOf -1, so the whole name counts as the
				// extension: "README" yields "README".
				String fileExtenstion = name.substring(name.lastIndexOf(".")+1);
				boolean isPart = true;
				if(fileExtenstion.equalsIgnoreCase("wma")){
					isPart = true;
				}else{
					// mov and vob are rejected even when the mime lookup does not report them as
					// video.
					if  (
							mimeType.contains("image") || mimeType.contains("video") ||
									mimeType.contains("audio") || fileExtenstion.equalsIgnoreCase("mov") ||
									fileExtenstion.equalsIgnoreCase("vob")
					) {

						isPart = false;
					} else {
						isPart = true;
					}
				}

				// Directories, unreadable files and zero-length files are rejected even when their
				// type passes.
				if (
								f.exists() == true &&
								f.canRead() == true &&
								f.length() > 0  &&
								f.isFile() == true &&
								isPart == true
				) {
					return true;
				} else {
					return false;
				}
			}
		};
		// list returns null when rootDir is not a readable directory; both loops below check for
		// it.
		String[] fileList = rootDir.list(filter);

		if (null != fileList && fileList.length > 1) {
			Arrays.sort(fileList, String.CASE_INSENSITIVE_ORDER);
		}

		if(fileList != null && fileList.length > 0 ){
			for (String child : fileList) {
				// For root "/storage/emulated/0" and child "a.pdf", the entry added is
				// "/storage/emulated/0/a.pdf".
				filesUnderRootPaths.add(rootDir.getPath()+File.separator+child);
			}
		}
		String[] list = rootDir.list(directoryFilter);

		if (null != list && list.length > 1) {
			//sort list asc case insensitive
			Arrays.sort(list, String.CASE_INSENSITIVE_ORDER);
		}
		if(list != null && list.length > 0){
			int n = list.length;
			for (int i = 0; i < n; i += 1)
			{
				String subdirName = list[i];
				//Recurse!
				File subdir = new File(rootDir, subdirName);
				// The case-insensitive order puts "docs" before "Music", so the output order does
				// not depend on letter case.
				collectMediaFiles(subdir, filesUnderRootPaths);
			}
		}
	}

	/**
	 * AppUtils.getCategoryId ids 1, 2, 7, 8 and 9 set the image, video, apk, document and archive
	 * folders; any other id leaves every folder unchanged, and the music and backup-path fields
	 * are set only through their own setters.
	 */
	public static void setFolderForCategory(String categoryName, String actualPath) {

		int mCategory = AppUtils.getCategoryId(categoryName);
		switch (mCategory) {

		case 1: {
			setImageFolder(actualPath);
			break;
		}

		case 2: {
			setVideoFolder(actualPath);
			break;
		}

		case 7: {
			setApkFolder(actualPath);
			break;
		}

		case 8: {
			BackupUtility.setDocumentFolder(actualPath);
			break;
		}

		case 9: {
			setArchiveFolder(actualPath);
			break;
		}
		}
	}

	/**
	 * Starts CountForPhotosVideosTask with process type 1 on the executor and returns without
	 * waiting for it.
	 */
	public static void fetchServerFileList(final Context context) {

		int processType = 1;
		CountForPhotosVideosTask mediaCount = new CountForPhotosVideosTask(context, processType);
		mediaCount.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	public static void setArchiveFolder(String path) {

		archiveFolder = path;
	}
}
