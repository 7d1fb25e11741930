package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The upload table (uploadinfo) under the names the older code calls. Lookups that the newer
 * app.util.UploadInfoDB already has are passed on to it; the others read and write the same
 * table through the content provider. uploadfilemime holds 0 for photos, 1 videos, 2 apps,
 * 3 other files and 4 music; status 0 and 2 are waiting, 4 uploading, 5 failed, 1 done.
 * uploadautoupload is "1" for files queued by auto upload.
 */
public class UploadInfoDB extends app.util.UploadInfoDB {

	private static final String WAITING = "(uploadstatus=? OR uploadstatus=?)";

	private Context ctx;

	public UploadInfoDB(Context context) {
		super(context);
		this.ctx = context;
	}

	public UploadInfoDB open() throws SQLException {
		db = getDatabaseHelper().getWritableDatabase();
		return this;
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	public void insertUploadInfo(ContentValues cv) {
		insertUpload(cv);
	}

	public int deleteUploadTable() {
		return deleteAll();
	}

	public int deleteUploadTableData(String filepath, int uploadID) {
		return deletePendingById(filepath, uploadID);
	}

	public int deleteUploadfileDestnPath_Filename(String destPath, String fileName) {
		return deleteByDestAndName(destPath, fileName);
	}

	public int deleteAllPhotosUploadTable(String mime, String status, String status2) {
		return deleteByMimeAndStatus(mime, status, status2);
	}

	public void changeUploadStatus(String filepath, String status, String destPath) {
		changeUploadStatus3(filepath, status, destPath);
	}

	public String getDestinationPathFromUploadInfo(String filepath) {
		return getUploadDestPath(filepath);
	}

	public HashMap<String, String> getFileDetailsForPath(String filepath, String status) {
		return getFileDetailsForPath2(filepath, status);
	}

	public Cursor getFilePathForStatus_Filetype(String status, String mime) {
		return queryByMimeAndStatus(status, mime);
	}

	/** Rows in the given status and those in status 2 or 4. */
	public int getFilesForUploadCount(String status) {
		return countByStatus(status);
	}

	public boolean isAllUploadInProgress(String isBackupAll, String mime) {
		return hasPendingBackupAll(isBackupAll, mime);
	}

	/** Path ("filepath") and destination ("destpath") of the next upload in status 0. */
	public HashMap<String, String> getNextUploadFilePathDetails() {
		return getFirstQueuedUpload();
	}

	/** As getNextUploadFilePathDetails, for status 2. */
	public HashMap<String, String> getNextUploadFilePathDetailsForUploadInQueue() {
		return getFirstRetryUpload();
	}

	/** As getNextUploadFilePathDetails, for status 5. */
	public HashMap<String, String> getNextUploadFilePathDetailsForUploadFailed() {
		return getFirstFailedUpload();
	}

	/** As getNextUploadFilePathDetails, for status 4. */
	public HashMap<String, String> getNextUploadFilePathDetailsForFilesUploading() {
		return getFirstInProgressUpload();
	}

	public int deleteAllUploadTableWithStatus(String status) {
		return delete("uploadstatus=?", status);
	}

	public int deleteUploadfileFilepath(String filepath) {
		return delete("uploadfilepath=?", filepath);
	}

	public int deleteUploadfileWithMd5(String md5) {
		return delete("uploadfilemd5=?", md5);
	}

	public int deletefileWithStatusFiletype(String status, String mime) {
		return delete("uploadstatus=? AND uploadfilemime=?", status, mime);
	}

	public int deletefile_UploadTable(String filepath, String status, String status2) {
		return delete("uploadfilepath=? AND (uploadstatus=? OR uploadstatus=?)", filepath, status, status2);
	}

	public int DropUploadtableForUsername(String username) {
		return delete("uploadusername=?", username);
	}

	/** Removes auto uploads of one type (mime code) in the given status. */
	public int deleteUploadTableDataForAutouploadwithStatus(String mime, String status) {
		return delete("uploadautoupload=? AND uploadfilemime=? AND uploadstatus=?", "1", mime, status);
	}

	/** Removes the waiting (status 0 or 2) auto uploads of one type (mime code). */
	public int deleteUploadTableDataForAutouploadwithStatus0or2(String mime) {
		return delete("uploadautoupload=? AND uploadfilemime=? AND " + WAITING, "1", mime, "0", "2");
	}

	public void changeUploadStatus_2to0() {
		ContentValues cv = new ContentValues();
		cv.put("uploadstatus", "0");
		ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv,
				"uploadstatus=?", new String[]{"2"});
	}

	public int updateRow(String filepath, ContentValues values) {
		return ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values,
				"uploadfilepath=?", new String[]{filepath});
	}

	/** Sets time and status of the rows for a file and destination; true if one changed. */
	public boolean updateUploadDateTime(String filepath, String datetime, String status, String destPath) {
		ContentValues cv = new ContentValues();
		cv.put("uploaddatetime", datetime);
		cv.put("uploadstatus", status);
		return ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv,
				"uploadfilepath=? AND uploaddestpath=?", new String[]{filepath, destPath}) > 0;
	}

	/** Moves a file of one type (mime code) from oldStatus to newStatus; true if a row changed. */
	public boolean updateUploadStatus(String filepath, String oldStatus, String newStatus, String mime) {
		ContentValues cv = new ContentValues();
		cv.put("uploadstatus", newStatus);
		return ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, cv,
				"uploadfilepath=? AND uploadstatus=? AND uploadfilemime=?",
				new String[]{filepath, oldStatus, mime}) > 0;
	}

	public int getTotalFileForUpload() {
		return count("uploadstatus=?", "0");
	}

	public int getFilePathForStatus_count(String status) {
		return count("uploadstatus=?", status);
	}

	public int getAllFiles(String status, String status2) {
		return count("uploadstatus=? OR uploadstatus=?", status, status2);
	}

	public int getuploadfilesCount(String status, String status2) {
		return count("uploadstatus=? OR uploadstatus=?", status, status2);
	}

	public int getAllFiles_mime(String status, String mime, String status2) {
		return count("uploadfilemime=? AND (uploadstatus=? OR uploadstatus=?)", mime, status, status2);
	}

	public int getAllImageFiles_count() {
		return count(WAITING + " AND uploadfilemime=?", "0", "2", "0");
	}

	public int getAllVideoFiles_count() {
		return count(WAITING + " AND uploadfilemime=?", "0", "2", "1");
	}

	public int getAllApkFiles_count() {
		return count(WAITING + " AND uploadfilemime=?", "0", "2", "2");
	}

	public int getAllOtherFiles_count() {
		return count(WAITING + " AND uploadfilemime=?", "0", "2", "3");
	}

	public int getAllMusicFiles_count() {
		return count(WAITING + " AND uploadfilemime=?", "0", "2", "4");
	}

	public ArrayList<String> getAllImageFiles() {
		return paths(WAITING + " AND uploadfilemime=?", "0", "2", "0");
	}

	public ArrayList<String> getAllVideoFiles() {
		return paths(WAITING + " AND uploadfilemime=?", "0", "2", "1");
	}

	public ArrayList<String> getAllApkFiles() {
		return paths(WAITING + " AND uploadfilemime=?", "0", "2", "2");
	}

	public ArrayList<String> getAllOtherFiles() {
		return paths(WAITING + " AND uploadfilemime=?", "0", "2", "3");
	}

	public ArrayList<String> getAllMusicFiles() {
		return paths(WAITING + " AND uploadfilemime=?", "0", "2", "4");
	}

	public ArrayList<String> getFilesForUpload(String status) {
		return paths("uploadstatus=?", status);
	}

	/** The next file waiting in status 0, photos first, or null. */
	public String getNextUploadFilePath() {
		ArrayList<String> paths = paths("uploadstatus=?", "0");
		return paths.isEmpty() ? null : paths.get(0);
	}

	public ArrayList<String> getAllAutoCameraVideosFiles() {
		return paths("uploadautoupload=? AND uploadfilemime=? AND " + WAITING, "1", "1", "0", "2");
	}

	public ArrayList<String> getAllAutoUploadFiles_status(String status) {
		return paths("uploadautoupload=? AND uploadstatus=?", "1", status);
	}

	/** The caller closes the cursor; null if the query fails. */
	public Cursor getAllUploadedFiles(String status) {
		try {
			return ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null,
					"uploadstatus=?", new String[]{status}, "_id");
		} catch (SQLException e) {
			return null;
		}
	}

	/** The first file of one type (mime code) waiting in status 0, or null. */
	public String getNextUploadFilePath_mimetype(String mime) {
		String path = null;
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null,
					"uploadstatus=? AND uploadfilemime=?", new String[]{"0", mime}, "_id");
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex("uploadfilepath"));
			}
		} catch (SQLException e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	public UploadStatus getUploadIdForfilepath(String filepath, String destPath) {
		UploadStatus uploadStatus = null;
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
					new String[]{"uploadid", "uploadauth"}, "uploadfilepath=? AND uploaddestpath=?",
					new String[]{filepath, destPath}, "_id");
			if (cursor != null && cursor.moveToFirst()) {
				uploadStatus = new UploadStatus();
				uploadStatus.uploadID = cursor.getString(0);
				uploadStatus.uploadAuth = cursor.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return uploadStatus;
	}

	/** True when the file name at the destination is recorded as uploaded (status 1). */
	public Boolean getStatus(String fileName, String destPath) {
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
					new String[]{"uploadstatus"}, "uploadfilename=? AND uploaddestpath=?",
					new String[]{fileName, destPath}, null);
			if (cursor != null && cursor.moveToFirst()) {
				return "1".equalsIgnoreCase(cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/** True when uploads to a folder under devicePath are still waiting or running. */
	public boolean isBackupFromDevice(String devicePath) {
		String prefix = devicePath.endsWith("/") ? devicePath : devicePath + "/";
		String pattern = prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		return count("(uploaddestpath=? OR uploaddestpath LIKE ? ESCAPE '\\') AND (uploadstatus=? OR uploadstatus=? OR uploadstatus=?)",
				devicePath, pattern, "0", "2", "4") > 0;
	}

	/** True when an auto upload of this file name to the destination is recorded. */
	public Boolean getmd5FromUploadDb_AutoUpload(String fileName, String destPath) {
		return count("uploadfilename=? AND uploaddestpath=? AND uploadautoupload=?", fileName, destPath, "1") > 0;
	}

	public boolean isFilePresent(String filepath, String status, String destPath) {
		return count("uploadfilepath=? AND uploadstatus=? AND uploaddestpath=?", filepath, status, destPath) > 0;
	}

	public boolean isFilePresentinDbWithFilename(String fileName, String status, String destPath) {
		return count("uploadfilename=? AND uploadstatus=? AND uploaddestpath=?", fileName, status, destPath) > 0;
	}

	public boolean isFilePresentinDbWithUploadPathChecksum(String filepath, String destPath, String md5) {
		return count("uploadfilepath=? AND uploaddestpath=? AND uploadfilemd5=?", filepath, destPath, md5) > 0;
	}

	/**
	 * Whether the file of this type (mime code) still waits in status 0. A failed query answers
	 * true, so the caller treats the file as still queued.
	 */
	public boolean isRunningPathThere_ShutdownCase(String filepath, String mime) {
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
					new String[]{"_id"}, "uploadstatus=? AND uploadfilemime=? AND uploadfilepath=?",
					new String[]{"0", mime, filepath}, null);
			return cursor != null && cursor.getCount() > 0;
		} catch (SQLException e) {
			return true;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private int delete(String where, String... args) {
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, where, args);
	}

	private int count(String where, String... args) {
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
					new String[]{"_id"}, where, args, null);
			return cursor != null ? cursor.getCount() : 0;
		} catch (SQLException e) {
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private ArrayList<String> paths(String where, String... args) {
		ArrayList<String> paths = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
					new String[]{"uploadfilepath"}, where, args, "isphoto DESC, _id");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					paths.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (SQLException e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return paths;
	}
}
