package com.dordero.android.idriveonline.util;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import com.dordero.android.idriveonline.cursorloader.SortCursor;
import com.dordero.android.idriveonline.offline.OfflineInfoDB;
import com.dordero.android.localbackup.LocalBackupDownloadInfoDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

public class Utility {

	/**
	 * Evaluated once, when the class loads.
	 */
	public static final String CAMERA_IMAGE_BUCKET_NAME = (Environment.getExternalStorageDirectory()
			.toString() + "/DCIM");

	/**
	 * Reads the DCIM images under the given storage root, such as a secondary card. It records
	 * each file path's id, date taken and date modified in the shared tables.
	 */
	public static Cursor getExternalStoragePath(Context context,String rootFolder) {

		ContentResolver objcr = null; // Content resolver

		Cursor objCursor = null;

		String CAMERA_IMAGE_BUCKET_NAME;

		CAMERA_IMAGE_BUCKET_NAME = rootFolder + "/DCIM";

		objcr = context.getContentResolver();// holds the content resolver

		String D_Projection[] = new String[] {

		MediaStore.Images.ImageColumns._ID, // id

		MediaStore.Images.ImageColumns.DATA,// filepath

		MediaStore.Images.Media.DATE_TAKEN,// datetaken
		MediaStore.Images.Media.DATE_MODIFIED // date modified
		};

		// The prefix is quoted for SQL, but % and _ inside the folder path still act as LIKE
		// wildcards. Any file whose path starts with "<root>/DCIM" matches, including files in
		// subfolders.
		String D_Selection = MediaStore.Images.ImageColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(CAMERA_IMAGE_BUCKET_NAME + "%");

		String D_Order_By = MediaStore.Images.Media.DATE_TAKEN + " ASC";

		objCursor = objcr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, D_Projection,
				D_Selection, null, D_Order_By);

		// The three path tables are shared by all cursor builders and are created on first use.
		// They are never cleared, so entries pile up across calls, and a later query overwrites an
		// earlier one for the same path.
		if (pathTableForID == null) {
			pathTableForID = new Hashtable<String, String>();
		}

		if (pathTableForDateTaken == null) {
			pathTableForDateTaken = new Hashtable<String, String>();
		}

		if (pathTableForLastModifiedDate == null) {
			pathTableForLastModifiedDate = new Hashtable<String, String>();
		}

		if (objCursor != null) {
			if (objCursor.moveToFirst()) {

				int pathcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

				int idColumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

				int lmdcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
				
				int datemodidcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);

				do {

					String uriComplete = objCursor.getString(pathcolumn);

					String id = objCursor.getString(idColumn);

					String lastmodifieddate = objCursor.getString(lmdcolumn);
					
					String digidate = objCursor.getString(datemodidcolumn);
					
					pathTableForID.put(uriComplete, id);
					
					pathTableForDateTaken.put(uriComplete, lastmodifieddate);
					
					pathTableForLastModifiedDate.put(uriComplete, digidate);

				} while (objCursor.moveToNext());
			}

		}

		// The cursor is returned open and positioned past its last row. The caller must move it
		// before reading and must close it.
		return objCursor;

	}
	
	public static Hashtable<String, String> pathTableForID;

	public static Hashtable<String, String> pathTableForDateTaken;

	public static Hashtable<String, String> pathTableForLastModifiedDate;

	/**
	 * Same as getExternalStoragePath, but always uses the primary storage DCIM from the class
	 * constant.
	 */
	public static Cursor getCursorForCameraImages(Context context,String rootFolder) {

		ContentResolver objcr = null; // Content resolver

		Cursor objCursor = null;

		String CAMERA_IMAGE_BUCKET_NAME;

		CAMERA_IMAGE_BUCKET_NAME = Utility.CAMERA_IMAGE_BUCKET_NAME;

		objcr = context.getContentResolver();// holds the content resolver

		String D_Projection[] = new String[] {

		MediaStore.Images.ImageColumns._ID, // id

		MediaStore.Images.ImageColumns.DATA,// filepath

		MediaStore.Images.Media.DATE_TAKEN, // date taken
		MediaStore.Images.Media.DATE_MODIFIED // date modified
		};

		String D_Selection = MediaStore.Images.ImageColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(CAMERA_IMAGE_BUCKET_NAME + "%");

		String D_Order_By = MediaStore.Images.Media.DATE_TAKEN + " ASC";

		objCursor = objcr.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, D_Projection,
				D_Selection, null, D_Order_By);

		if (pathTableForID == null) {
			pathTableForID = new Hashtable<String, String>();
		}

		if (pathTableForDateTaken == null) {
			pathTableForDateTaken = new Hashtable<String, String>();
		}

		if (pathTableForLastModifiedDate == null) {
			pathTableForLastModifiedDate = new Hashtable<String, String>();
		}

		if (objCursor != null) {
			if (objCursor.moveToFirst()) {

				int pathcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

				int idColumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

				int lmdcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);

				int datemodidcolumn = objCursor // (date modified)
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);

				do {

					String uriComplete = objCursor.getString(pathcolumn);

					String id = objCursor.getString(idColumn);

					String lastmodifieddate = objCursor.getString(lmdcolumn);

					String digidate = objCursor.getString(datemodidcolumn);
					
					// Hashtable rejects null values, so a missing modified date is replaced by the
					// current time before the put. Without this the put throws
					// NullPointerException and the loop stops.
					if (digidate == null) {
						digidate = "" + getCurrentTimeinlong();
					}

					pathTableForID.put(uriComplete, id);

					pathTableForDateTaken.put(uriComplete, lastmodifieddate);

					pathTableForLastModifiedDate.put(uriComplete, digidate);

				} while (objCursor.moveToNext());
			}

		}

		return objCursor;

	}
	
	/**
	 * A cursor builder must have run first, so the table exists. A path it did not see returns
	 * null.
	 */
	public static String getimageid(String path) {
		return pathTableForID.get(path);

	}
	
	/**
	 * Video counterpart of getCursorForCameraImages, reading the primary storage DCIM. Its rows go
	 * into the same path tables as the images.
	 */
	public static Cursor getCursorForCameraVideos(Context context, String rootFolder) {

		ContentResolver objcr = null; // Content resolver

		Cursor objCursor = null;

		String CAMERA_IMAGE_BUCKET_NAME;

		CAMERA_IMAGE_BUCKET_NAME = Utility.CAMERA_IMAGE_BUCKET_NAME;

		objcr = context.getContentResolver();// holds the content resolver

		String D_Projection[] = new String[] {

		MediaStore.Video.Media._ID, // id
		MediaStore.Video.Media.DATA, // filepath
		MediaStore.Video.Media.DATE_TAKEN, // date taken
		MediaStore.Video.Media.DATE_MODIFIED // date modified
		};

		String D_Selection =  MediaStore.Video.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(CAMERA_IMAGE_BUCKET_NAME + "%");

		String D_Order_By = MediaStore.Video.Media.DATE_TAKEN + " ASC";

		objCursor = objcr.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, D_Projection,
				D_Selection, null, D_Order_By);

		if (pathTableForID == null) {
			pathTableForID = new Hashtable<String, String>();
		}

		if (pathTableForDateTaken == null) {
			pathTableForDateTaken = new Hashtable<String, String>();
		}

		if (pathTableForLastModifiedDate == null) {
			pathTableForLastModifiedDate = new Hashtable<String, String>();
		}

		if (objCursor != null) {
			if (objCursor.moveToFirst()) {

				int pathcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

				int idColumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media._ID);

				int lmdcolumn = objCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);

				int datemodidcolumn = objCursor // (date modified)
						.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);

				do {

					String uriComplete = objCursor.getString(pathcolumn);

					String id = objCursor.getString(idColumn);

					String lastmodifieddate = objCursor.getString(lmdcolumn);

					String digidate = objCursor.getString(datemodidcolumn);
					
					pathTableForID.put(uriComplete, id);
					
					pathTableForDateTaken.put(uriComplete, lastmodifieddate);
					
					pathTableForLastModifiedDate.put(uriComplete, digidate);

				} while (objCursor.moveToNext());
			}

		}

		return objCursor;

	}
	
	public static String getDeviceName() {
		return Build.MODEL;
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getDeviceOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Exact path match. The path is quoted with sqlEscapeString, so quotes in file names do not
	 * break the query.
	 */
	public static String getImageIDFromPath(Context context, String path) {

		String imageID = null;

		String[] projection = { MediaStore.Images.ImageColumns._ID,
				MediaStore.Images.ImageColumns.DATA };

		String selection = MediaStore.Images.ImageColumns.DATA + " = " + DatabaseUtils.sqlEscapeString(path);

		Cursor imageCursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				selection, null, null);

		try {

			if (imageCursor != null && imageCursor.moveToFirst()) {

				int idColumn = imageCursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);

				imageID = imageCursor.getString(idColumn);
			}
		} catch (IllegalArgumentException iae) {

			iae.printStackTrace();
		} finally {
			if (imageCursor != null) {
				imageCursor.close();
				imageCursor = null;
			}
		}
		// No media id found: fall back to "0"
		if (imageID == null) {
			// Callers get "0" rather than null when the path is not in the media store or the
			// lookup fails.
			imageID = "0";
		}

		return imageID;
	}

	/**
	 * The path is passed as a bound argument, so it needs no escaping. An empty string means no
	 * match or a failed query, unlike the "0" that getImageIDFromPath returns.
	 */
	public static String getVideoID(Context context, String path) {
		String videoID = "";

		Cursor videoCursor = null;
		try {

			String[] projection = { MediaStore.Video.Media._ID,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
			videoCursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Video.VideoColumns.DATA + " = ?",
					new String[] { path }, "");

			if (videoCursor.moveToFirst()) {

				int idColumn = videoCursor
						.getColumnIndexOrThrow(MediaStore.Video.Media._ID);

				// If several rows share the path, the id of the last row is kept.
				do {
					videoID = videoCursor.getString(idColumn);
				} while (videoCursor.moveToNext());
			}
		} catch (Exception e) {
			// A failed query leaves the id empty
		} finally {
			if (videoCursor != null) {
				videoCursor.close();
				videoCursor = null;
			}
		}
		return videoID;
	}
	
	/**
	 * Builds "/" + model + "_" + device id + "/" + path. For example, model "M1", id "42" and path
	 * "DCIM/a.jpg" give "/M1_42/DCIM/a.jpg".
	 */
	public static String getPathWithBucketName(Context context,String path) {

		getDeviceID(context);

		String backupPath = "/" + Build.MODEL + "_" + getDeviceID(context)
				+ "/" + path;

		return backupPath;

	}


	 public static boolean isBackupInProgress(Context context) {
			boolean returnValue = false;

		 UploadInfoDB upInfoDB = new UploadInfoDB(context);
	

			try {

				
				String devID = getDeviceID(context
						.getApplicationContext());
				String devName = Build.MODEL;

			
				
				// When isDedubServer returns "yes", the whole root "/" is checked. Otherwise only
				// this device's "/model_id/" folder is checked.
				if(isDedubServer(context).equalsIgnoreCase("yes")){
					returnValue = upInfoDB.isBackupFromDevice("/");
				}else{
				returnValue = upInfoDB.isBackupFromDevice("/" + devName + "_"
						+ devID + "/");
				}
				
			
			
			} catch (Exception e) {
	
			}

			return returnValue;

		}

	 
	 /**
	  * Returns false when the upload table lookup throws.
	  */
	 public static Boolean UpdateUploadDb_formd5(Context context, String hashKey,String filepath) {
			Boolean Exist = false;

			UploadInfoDB updatemd5 = new UploadInfoDB(context);
			

			try {
				
				Exist = updatemd5.getmd5FromUploadDb_AutoUpload(
						hashKey, filepath);

				
				
			} catch (Exception e) {
	
			}

			return Exist;

		}
	 /**
	  * Returns false when the upload table lookup throws.
	  */
	 public static Boolean getStatusFromFilenameAndFilepath(Context context, String filename,String filepath) {
			Boolean Exist = false;

			UploadInfoDB checkStatusFromupDb = new UploadInfoDB(context);
			

			try {
				
				Exist = checkStatusFromupDb.getStatus(
						filename, filepath);

				
				
			} catch (Exception e) {
	
			}

			return Exist;

		}

		public static ArrayList<String> getImageListForCamera(Context context, String rootFolderPath) {
			Cursor image_cursor = null;
			Cursor image_cursor_for_d_storage = null;
			Cursor video_cursor_for_d_storage = null;
			Cursor video_cursor_for_e_storage = null;
			ArrayList<String> imageIDList = new ArrayList<String>();
			SortCursor cursor_image = null;
			
			String colName = null;

			String whichPref = getPreferenceNameWithUsername(context);

			SharedPreferences settingsPref = context.getSharedPreferences(whichPref,Context.MODE_PRIVATE);

			String BackupVideos_E_STORAGE = settingsPref.getString("UploadVideo", "");




			try {


				// Up to four sources fill this array. Slot 0 holds primary images, then optional
				// secondary images, secondary videos and primary videos in that order. Slots that
				// are not used stay null.
				Cursor cursorArray[];
				// This is the next free slot in cursorArray. It never passes 3, because at most
				// three cursors follow slot 0.
				int index= 1;
				String Path = null;
					cursorArray = new Cursor[4];

					image_cursor=getCursorForCameraImages(context, rootFolderPath);
					cursorArray[0]=image_cursor;

                    //To retrieve the path of the secondary external storage device
                    try {
                        Path = de.jockels.open.Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Path = "";
                    }

					// An empty path, set when the lookup throws, skips secondary storage. A path
					// equal to the primary storage is also skipped, so the same DCIM is not read
					// twice.
					if (!Path.equalsIgnoreCase("")) {
						if(!Path.equalsIgnoreCase(Environment.getExternalStorageDirectory().toString())) {
							image_cursor_for_d_storage = getExternalStoragePath(context, Path);
							cursorArray[index] = image_cursor_for_d_storage;
							index = index + 1;


							// Video backup is on when the "UploadVideo" preference contains
							// "enable". The primary video check below repeats this test with an
							// extra length check.
							if (BackupVideos_E_STORAGE.contains("enable")) {
								video_cursor_for_d_storage = getVideoCursorExternalStoragePath(context, Path);
								cursorArray[index] = video_cursor_for_d_storage;
								index = index + 1;
							}
						}
					}

				if ((BackupVideos_E_STORAGE.length()>0 )  && (BackupVideos_E_STORAGE.contains("enable"))) {

					video_cursor_for_e_storage = getCursorForCameraVideos(context, rootFolderPath);
					cursorArray[index] = video_cursor_for_e_storage;
				}
				
				// The source cursors are merged on the date taken column. Every source projection
				// includes it.
				cursor_image = new SortCursor(cursorArray, MediaStore.MediaColumns.DATE_TAKEN);
				
				if(cursor_image.getCount()>0){
					int count1 = 0;
					if(cursor_image.moveToFirst()){
					do{
										
						

							// Column 1 is the DATA path in both the image and video projections,
							// so the list holds file paths, not media ids.
							colName = cursor_image.getString(1);

							imageIDList.add(count1, colName);

							count1++;

					
					}while(cursor_image.moveToNext());
					}
					cursor_image.close();
					if (image_cursor != null) {
						image_cursor.close();
						image_cursor = null;
					}
					if (video_cursor_for_e_storage != null) {
						video_cursor_for_e_storage.close();
						video_cursor_for_e_storage = null;
					}
				}
				
				 // Each source is sorted oldest first by date taken. Reversing the merged list
				 // gives newest first, as long as the merge keeps that order.
				 Collections.reverse(imageIDList);

				} catch (Exception ex) {
						ex.printStackTrace();
			}

					
			return imageIDList;

		
	}

	/**
	 * Returns "" when the lookup throws.
	 */
	public static String getLocalDownloadDestinationPath(Context context, String filename) {
		LocalBackupDownloadInfoDB localDownloadDestinationPath = new LocalBackupDownloadInfoDB(context);
		String destinationPath ="";

		try {
			destinationPath = localDownloadDestinationPath.getDownloadDestinationPath(filename);

		} catch (Exception e) {

		}

		return destinationPath;
	}

	public static String getLocalDownloadFilename(Context context, String filename) {
		LocalBackupDownloadInfoDB localDownloadDestinationPath = new LocalBackupDownloadInfoDB(context);
		String uploadFileName ="";

		try {
			uploadFileName = localDownloadDestinationPath.getDownloadFilename(filename);

		} catch (Exception e) {

		}

		return uploadFileName;
	}
	
	 /**
	  * The DeviceId argument is stored in the filename column. The update and existence checks
	  * below use the same value as their last key.
	  */
	 public static void insertDataToCacheDB(String DeviceId,String ref_foldername,String current_version, String current_lastmodifiedDate,
				Context context) {

			ContentValues filepropertyValues = new ContentValues();
			filepropertyValues.put("filename", DeviceId);
			filepropertyValues.put("referencefolder", ref_foldername);
			filepropertyValues.put("version", current_version);
			filepropertyValues.put("lastmodifieddate", current_lastmodifiedDate);

			CacheInfoDb cacheDB = new CacheInfoDb(context);

			try {

				cacheDB.insertFileInfo(filepropertyValues);

			} catch (Exception e) {

			}

		}
	 
	 //Updates the version and last modified date of a file in the cache db
	 public static void updateDataToCacheDB(String DeviceId,String ref_foldername,String current_version, String current_lastmodifiedDate,
				Context context) {

			ContentValues filepropertyValues = new ContentValues();
			filepropertyValues.put("version", current_version);
			filepropertyValues.put("lastmodifieddate", current_lastmodifiedDate);

			CacheInfoDb cacheDB = new CacheInfoDb(context);

			try {

				cacheDB.updateFileDetailsForFAV(filepropertyValues, ref_foldername, DeviceId);

			} catch (Exception e) {

			}

		}
	 
	 //It returns true if file exists in cache db folder, else returns false.
	 public static boolean isFileExistsinCacheDB(String deviceID,String ref_foldername,Context context){

			new ContentValues();

			boolean Exist =false;
			
			CacheInfoDb cacheDB = new CacheInfoDb(context);

			try {

				// The leading "0" is passed to isFilePresent as written. Any failure is reported
				// as not present.
				Exist = cacheDB.isFilePresent("0", ref_foldername, deviceID);

			} catch (Exception e) {

			}
			
				return Exist;

		}
	 
	 /**
	  * Returns false when the version lookup throws.
	  */
	 public static boolean checkVersionForDownload(String deviceID,
				String ref_foldername, String current_version_restore,
				Context context) {

			boolean Exist = false;
			CacheInfoDb cacheDB = new CacheInfoDb(context);

			try {

				Exist = cacheDB.isVersionSame(ref_foldername, deviceID,
						current_version_restore);

			} catch (Exception e) {

			}

			return Exist;

		}
	 
	 public static boolean checkVersionForDownloadOtherFiles(String deviceID,
				String ref_foldername, String current_version,
				Context context,String folderType) {

			boolean Exist = false;
			CacheInfoDb cacheDB = new CacheInfoDb(context);

			try {

				Exist = cacheDB.isVersionSameOtherFiles(ref_foldername, deviceID,
						current_version,folderType);

			} catch (Exception e) {

			}

			return Exist;

		}
	
		/**
		 * For example, "<external storage>/Android/data/<package name>/comp". The two methods
		 * below differ only in the last part of the path.
		 */
		public static String getCompressFolderPath(Context context) {
			return android.os.Environment.getExternalStorageDirectory().getPath()+ File.separator + "Android/data"+ File.separator + context.getPackageName() + File.separator + "comp";
		}
		
		public static String getCompressFolderPath_selective(Context context) {
			return android.os.Environment.getExternalStorageDirectory().getPath()+ File.separator + "Android/data"+ File.separator + context.getPackageName() + File.separator + "compselective";
		}
		
		public static String getCompressFolderPathForSync(Context context){
			return android.os.Environment.getExternalStorageDirectory().getPath() + File.separator + "Android/data"+ File.separator + context.getPackageName()+ File.separator + "comp-sync" + File.separator + "sync";
		}

	/**
	 * Only "1" selects the sync file table; any other value selects the file table. isSyncFile
	 * must not be null, because it is read outside the try. Returns "" on failure.
	 */
	public static String getFileSize(Context context, String filename, String refFolder, String isSyncFile) {
		String fileSize = "";
		if (isSyncFile.equalsIgnoreCase("1")) {
			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				fileSize = syncFileInfoDB.getFileSize(filename, refFolder);
			} catch (Exception e) {

			}
		} else {
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				fileSize = fileInfoDB.getFileSize(filename, refFolder);
			} catch (Exception e) {

			}
		}
		return fileSize;
	}

	/**
	 * Boolean form of getFileSize. Returns "" when the lookup throws.
	 */
	public static String getFileSize(Context context, String filename, String refFolder, boolean isSyncFile) {
		String fileSize = "";
		if (isSyncFile) {
			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				fileSize = syncFileInfoDB.getFileSize(filename, refFolder);
			} catch (Exception e) {

			}
		} else {
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				fileSize = fileInfoDB.getFileSize(filename, refFolder);
			} catch (Exception e) {

			}
		}
		return fileSize;
	}

	/**
	 * Only "1" selects the sync file table. isSyncFile must not be null. Returns "" on failure.
	 */
	public static String getFileLMD(Context context, String filename, String refFolder, String isSyncFile) {
		String lastModifiedDate = "";
		if (isSyncFile.equalsIgnoreCase("1")) {
			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				lastModifiedDate = syncFileInfoDB.getFileLMD(filename, refFolder);
			} catch (Exception e) {

			}
		} else {
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				lastModifiedDate = fileInfoDB.getFileLMD(filename, refFolder);
			} catch (Exception e) {

			}
		}
		return lastModifiedDate;
	}

	/**
	 * Returns "" when the shortcut table lookup throws. The LMD, sharelist and search getters
	 * below follow the same rule.
	 */
	public static String getFileVersionFromShortcutTable(Context context, String filename, String refFolder, String deviceId) {
		FavInfoDB favInfoDB = new FavInfoDB(context);
		String version = "";
		try {
			version = favInfoDB.getFileVersion(filename, refFolder, deviceId);
		} catch (Exception e) {

		}
		return version;
	}

	public static String getFileLMDFromShortcutTable(Context context, String filename, String refFolder, String deviceId) {
		FavInfoDB favInfoDB = new FavInfoDB(context);
		String lastModifiedDate = "";
		try {
			lastModifiedDate = favInfoDB.getFileLMD(filename, refFolder, deviceId);
		} catch (Exception e) {

		}
		return lastModifiedDate;
	}

	public static String getFileVersionFromSharelistTable(Context context, String filename, String refFolder) {
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		String version = "";
		try {
			version = shareInfoDB.getFileVersion(filename, refFolder);
		} catch (Exception e) {

		}
		return version;
	}

	public static String getFileLMDFromSharelistTable(Context context, String filename, String refFolder) {
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		String lastModifiedDate = "";
		try {
			lastModifiedDate = shareInfoDB.getFileLMD(filename, refFolder);
		} catch (Exception e) {

		}
		return lastModifiedDate;
	}

	public static String getFileVersionFromSharelistTable_ref_share(Context context, String filename, String refFolder) {
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		String version = "";
		try {
			version = shareInfoDB.getFileVersion_ref_share(filename, refFolder);
		} catch (Exception e) {

		}
		return version;
	}

	public static String getFileVersionFromSearchTable(Context context, String filename, String refFolder) {
		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		String version = "";
		try {
			version = searchInfoDB.getFileVersion(filename, refFolder);
		} catch (Exception e) {

		}
		return version;
	}

	public static String getFileLMDFromSearchTable(Context context, String filename, String refFolder) {
		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		String lastModifiedDate = "";
		try {
			lastModifiedDate = searchInfoDB.getFileLMD(filename, refFolder);
		} catch (Exception e) {

		}
		return lastModifiedDate;
	}

	public static HashMap<String, String> getFileSizeVersionFromSearchTable(Context context, String filename, String refFolder) {
		return getFileSizeVersionFromSearchTable(context, filename, refFolder, null);
	}

	/**
	 * A null deviceId uses the two-key lookup. Any exception returns null, and the shortcut,
	 * offline and share variants below do the same.
	 */
	public static HashMap<String, String> getFileSizeVersionFromSearchTable(Context context, String filename, String refFolder,
			String deviceId) {
		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		try {
			if (deviceId == null) {
				return searchInfoDB.getFileSizeVersion(filename, refFolder);
			}
			return searchInfoDB.getFileSizeVersion(filename, refFolder, deviceId);
		} catch (Exception e) {
			return null;
		}
	}

	public static HashMap<String, String> getFileSizeVersionFromShortcutTable(Context context, String filename, String refFolder) {
		return getFileSizeVersionFromShortcutTable(context, filename, refFolder, null);
	}

	public static HashMap<String, String> getFileSizeVersionFromShortcutTable(Context context, String filename, String refFolder,
			String deviceId) {
		FavInfoDB favInfoDB = new FavInfoDB(context);
		try {
			if (deviceId == null) {
				return favInfoDB.getFileSizeVersion(filename, refFolder);
			}
			return favInfoDB.getFileSizeVersion(filename, refFolder, deviceId);
		} catch (Exception e) {
			return null;
		}
	}

	public static HashMap<String, String> getFileSizeVersionFromOfflineTable(Context context, String filename, String refFolder) {
		return getFileSizeVersionFromOfflineTable(context, filename, refFolder, null);
	}

	public static HashMap<String, String> getFileSizeVersionFromOfflineTable(Context context, String filename, String refFolder,
			String deviceId) {
		OfflineInfoDB offlineInfoDB = new OfflineInfoDB(context);
		try {
			if (deviceId == null) {
				return offlineInfoDB.getFileSizeVersion(filename, refFolder);
			}
			return offlineInfoDB.getFileSizeVersion(filename, refFolder, deviceId);
		} catch (Exception e) {
			return null;
		}
	}

	public static HashMap<String, String> getFileSizeVersionFromShareTable(Context context, String filename, String refFolder) {
		return getFileSizeVersionFromShareTable(context, filename, refFolder, null);
	}

	public static HashMap<String, String> getFileSizeVersionFromShareTable(Context context, String filename, String refFolder,
			String deviceId) {
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			if (deviceId == null) {
				return shareInfoDB.getFileSizeVersion(filename, refFolder);
			}
			return shareInfoDB.getFileSizeVersion(filename, refFolder, deviceId);
		} catch (Exception e) {
			return null;
		}
	}

	public static HashMap<String, String> getFileSizeVersionFromFileListTable(Context context, String filename, String refFolder) {
		return getFileSizeVersionFromFileListTable(context, filename, refFolder, null);
	}

	// isSync: null or "0" reads the file list table, "1" the sync file list table
	public static HashMap<String, String> getFileSizeVersionFromFileListTable(Context context, String filename, String refFolder,
			String isSync) {
		// Any value other than null, "0" or "1" returns null. Exceptions from the table classes
		// propagate here, unlike the sibling lookups, which return null.
		if (isSync != null && !isSync.equalsIgnoreCase("0")) {
			if (isSync.equalsIgnoreCase("1")) {
				return new SyncFileInfoDB(context).getFileSizeVersion(filename, refFolder);
			}
			return null;
		}
		return new FileInfoDB(context).getFileSizeVersion(filename, refFolder);
	}

	/**
	 * Returns null when the sync table lookup throws.
	 */
	public static HashMap<String, String> getFileSizeVersionFromSyncFileListTable(Context context, String filename, String refFolder) {
		SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
		try {
			return syncFileInfoDB.getFileSizeVersion(filename, refFolder);
		} catch (Exception e) {
			return null;
		}
	}
}
