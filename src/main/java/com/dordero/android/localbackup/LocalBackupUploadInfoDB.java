/*
 * Keeps a queue of local files waiting for backup upload in one content-provider table, reached
 * through the stored Context's ContentResolver at a single URI. Callers add rows with
 * insertUploadInfo, count rows by status and by a numeric mime code, pick the next path whose
 * status is "0", rewrite a row's status once an upload ends, and delete rows by status, mime code,
 * path or raw WHERE text. Status, mime and path values passed in are quoted with
 * DatabaseUtils.sqlEscapeString before being concatenated into the selection. Counting and lookup
 * methods catch SQLException and fall back to 0, false, null or an empty map. Insert, update and
 * delete calls let exceptions reach the caller.
 */
package com.dordero.android.localbackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.DBAdapter;

import java.util.HashMap;

public class LocalBackupUploadInfoDB extends DBAdapter {

	/**
	 * Context whose ContentResolver serves every query, insert, update and delete below; the table
	 * is reached through the provider URI rather than through the DBAdapter base.
	 */
	private Context ctx;

	/**
	 * Hands the context to DBAdapter and keeps it so each method can obtain a ContentResolver.
	 */
	public LocalBackupUploadInfoDB(Context context) {
		super(context);
		this.ctx = context;
	}

	/** insert to db the file information for upload */
	public void insertUploadInfo(ContentValues values) {

		// The ContentValues keys must match the table's column names; the Uri returned by insert
		// is dropped, so the caller gets no sign of whether a row was added.
		this.ctx.getContentResolver().insert(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE,
				values);
	}

	/** Delete all the file uploaded or to be uploaded */
	public int deleteLocalUploadTable() {

		// Passes no selection and no arguments, leaving the provider to decide which rows match;
		// the return value is the number of rows the provider reports deleted.
		return this.ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE,
				null, null);

	}

	/** Get total File for Upload: 0 / 2 status */
	public int getAllImageFiles_count() {

		int i = 0;
		Cursor localCursor = null;
		// Parentheses matter: AND binds tighter than OR, so without them every status-0 row of any
		// mime would be counted. Mime code 0 is the image code here and is written as a bare
		// number, while the statuses are quoted strings.
		String selection = "(localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString("0") + " OR localbackupuploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND localbackupuploadfilemime=0";

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			// Every column is fetched (null projection) only to read getCount; an empty or null
			// cursor leaves the result at 0.
			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				i = localCursor.getCount();

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				// Closing in finally releases the cursor even when the count step threw; a failure
				// while closing is swallowed so the count still returns.
				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}
		return i;

	}

	/** Get total File for Upload: 0 / 2 status */
	public int getAllVideoFiles_count() {

		int i = 0;
		Cursor localCursor = null;
		// Same pending-or-retry filter as the image count, with mime code 1 for video.
		String selection = "(localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString("0") + " OR localbackupuploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND localbackupuploadfilemime=1";

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				i = localCursor.getCount();

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}

		return i;

	}

	/** Get total File for Upload: 0 / 2 status */
	public int getAllApkFiles_count() {

		int i = 0;
		Cursor localCursor = null;
		// Same filter with mime code 2, used for APK files.
		String selection = "(localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString("0") + " OR localbackupuploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND localbackupuploadfilemime=2";

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				i = localCursor.getCount();

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}

		return i;

	}

	/** Get total File for Upload: 0 / 2 status */
	public int getAllMusicFiles_count() {

		int i = 0;
		Cursor localCursor = null;
		// Same filter with mime code 4 for music; note that 3 belongs to the "other" count below,
		// so codes are not in declaration order.
		String selection = "(localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString("0") + " OR localbackupuploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND localbackupuploadfilemime=4";

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				i = localCursor.getCount();

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}
		return i;

	}

	/** Get total File for Upload: 0 / 2 status */
	public int getAllOtherFiles_count() {

		int i = 0;
		Cursor localCursor = null;
		// Same filter with mime code 3 for files outside the image, video, APK and music codes.
		String selection = "(localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString("0") + " OR localbackupuploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND localbackupuploadfilemime=3";

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				i = localCursor.getCount();

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}

		return i;

	}

	/** Delete File for Upload: str mimetype: int , str status: int */
	public int deleteAllFilesWithStatusMimetype(String mimeType, String status) {

		// Both values are quoted as string literals, so a mime of "0" and status of "2" give
		// localbackupuploadfilemime='0' AND localbackupuploadstatus='2'. The result is the number
		// of rows the provider deleted.
		String selection = "localbackupuploadfilemime=" + DatabaseUtils.sqlEscapeString(mimeType)
				+ " AND localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString(status);

		return this.ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE,
				selection, null);

	}

	/**
	 * Returns the live cursor unclosed, so the caller owns it and must close it; the result is
	 * null if the query throws SQLException. Only status 0 rows match, written as a bare number.
	 */
	public Cursor getUploadFilesForSQLiteCursorLoader(String paramString) {

		Cursor localCursor = null;

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null,
					"localbackupuploadstatus=0", null, null);

		} catch (SQLException localSQLException) {

		}

		return localCursor;

	}

	/** Delete all upload info for WHERE condition string */
	public long deleteUploadInfo(String whereClause) {

		// The WHERE text is passed through unquoted with no selection arguments, so any values
		// inside it must already be escaped by the caller.
		return this.ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE,
				whereClause, null);

	}

	/**
	 * Check for the file by filename in db
	 * 
	 * @param fileName
	 *            Filename
	 * @param status
	 *            status --> (0/ 2)
	 * @param destPath
	 *            destination path
	 */
	public boolean isFilePresentinDbWithFilename(String fileName, String status, String destPath) {

		boolean bool = false;
		Cursor localCursor = null;

		// A row counts as present only when name, status and destination all match exactly, so the
		// same name queued for another destination returns false.
		String selection = "localbackupuploadfilename=" + DatabaseUtils.sqlEscapeString(fileName)
				+ " AND localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString(status)
				+ " AND localbackupuploaddestpath=" + DatabaseUtils.sqlEscapeString(destPath);

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			if (localCursor != null) {

				// The moveToFirst result is not used; getCount alone decides. Any exception, not
				// just SQLException, yields false here.
				localCursor.moveToFirst();

				if (localCursor.getCount() > 0) {

					bool = true;

				}

			}

		} catch (Exception localException1) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}

		return bool;
	}

	/** get Next File for Local Upload */
	public String getNextUploadFilePath() {

		// Only rows with status "0" are candidates; rows with status "2" are not picked by this
		// method.
		String selection = "localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString("0");
		String filePath = null;
		Cursor localCursor = null;
		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				// No sort order is passed to query, so which pending file comes back first depends
				// on the provider's default row order.
				localCursor.moveToFirst();

				int i = localCursor.getColumnIndex("localbackupuploadfilepath");

				filePath = localCursor.getString(i);

			}

			// The cursor is closed here on the normal path rather than in a finally block.
			if ((localCursor != null) && (!localCursor.isClosed())) {

				localCursor.close();

			}

		} catch (SQLException localSQLException) {

		}

		return filePath;

	}

	/** Total number of files to upload. */
	public int getTotalFileForUpload() {

		int i = 0;
		Cursor localCursor = null;
		// Counts status "0" rows only, across every mime code; getFilesForUploadCount_0or2status
		// also includes status "2".
		String selection = "localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString("0");

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				i = localCursor.getCount();

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}

		return i;

	}

	/** Total number of files for particular status */
	public int getFilesForUploadCount(String status) {

		int i = 0;
		Cursor localCursor = null;
		// Any status string is accepted and quoted, so a value with no matching rows simply yields
		// 0.
		String selection = "localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString(status);

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				i = localCursor.getCount();

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}

		return i;
	}

	/** Total number of files to upload. --> 0, 2 */
	public int getFilesForUploadCount_0or2status() {

		int i = 0;
		Cursor localCursor = null;
		// No parentheses are needed because the selection has only an OR and no mime condition.
		String selection = "localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString("0") + " OR localbackupuploadstatus="
				+ DatabaseUtils.sqlEscapeString("2");

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				i = localCursor.getCount();

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}

		return i;
	}

	/**
	 * check if file path is present with status 0 for the given mime type
	 */
	public boolean isRunningPathThere_ShutdownCase(String filePath, String FileMime) {
		// Starts true and is cleared only after a query that returns no rows, so if the query
		// throws SQLException the method still answers true.
		boolean bool = true;
		Cursor localCursor = null;
		String selection = "localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString("0") + " AND localbackupuploadfilemime="
				+ DatabaseUtils.sqlEscapeString(FileMime) + " AND localbackupuploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filePath);
		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			// A null cursor is treated the same as zero matching rows.
			if ((localCursor == null) || (localCursor.getCount() <= 0)) {

				bool = false;

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}

		return bool;
	}

	/** Get file details from DB for particular filepath */
	public HashMap<String, String> getFileDetailsForPath(String filePath, String status) {

		// When no row matches, the returned map is empty rather than null, so callers must check
		// for missing keys.
		HashMap<String, String> localHashMap = new HashMap<String, String>();

		Cursor localCursor = null;

		String selection = "localbackupuploadfilepath=" + DatabaseUtils.sqlEscapeString(filePath)
				+ " AND localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString(status);

		try {

			// Sorting by _id means the lowest _id wins when several rows share the path and
			// status.
			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, "_id");

			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				localCursor.moveToFirst();

				int i = localCursor.getColumnIndex("localbackupuploadfilename");
				int j = localCursor.getColumnIndex("localbackupuploadfilesize");
				int k = localCursor.getColumnIndex("localbackupuploaddestpath");
				int m = localCursor.getColumnIndex("localbackupuploadfilemime");

				String filename = localCursor.getString(i);
				String filesize = localCursor.getString(j);
				String uploadFilepath = localCursor.getString(k);
				String uploadFileMime = localCursor.getString(m);

				localHashMap.put("filename", filename);
				localHashMap.put("filesize", filesize);
				// The key "uploadpath" carries the destination path column, not the local file
				// path.
				localHashMap.put("uploadpath", uploadFilepath);
				localHashMap.put("uploadfilemime", uploadFileMime);

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}

		return localHashMap;

	}

	/** Update upload date time: --> update status of any filepath */
	public boolean updateUploadDateTime(String filePath, String status, String destPath) {

		// Only the status column is written; the result is true when at least one row matched both
		// the local path and the destination path.
		boolean bool = false;
		int i = 0;
		ContentValues localContentValues = new ContentValues();

		localContentValues.put("localbackupuploadstatus", status);

		String selection = "localbackupuploadfilepath=" + DatabaseUtils.sqlEscapeString(filePath)
				+ " AND localbackupuploaddestpath=" + DatabaseUtils.sqlEscapeString(destPath);

		i = this.ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE,
				localContentValues, selection, null);

		if (i > 0) {

			bool = true;

		}

		return bool;

	}

	/** Update upload status for a filepath regardless of destination path. */
	public boolean updateUploadDateTime_temp(String filePath, String status) {

		boolean bool = false;
		int i = 0;
		ContentValues localContentValues = new ContentValues();

		localContentValues.put("localbackupuploadstatus", status);

		// Matching on path alone changes the status of every row for that file, whatever its
		// destination.
		String selection = "localbackupuploadfilepath=" + DatabaseUtils.sqlEscapeString(filePath);

		i = this.ctx.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE,
				localContentValues, selection, null);

		if (i > 0) {

			bool = true;

		}

		return bool;

	}

	/** Delete upload file from db. */
	public int deleteUploadfileFilepath(String filePath) {

		int i = 0;

		// Removes every row for this path regardless of status, mime code or destination, and
		// returns how many were deleted.
		String selection = "localbackupuploadfilepath=" + DatabaseUtils.sqlEscapeString(filePath);

		i = this.ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE,
				selection, null);

		return i;

	}

	/** Get Destination path for Filepath */
	public String getDestinationPathFromUploadInfo(String filePath) {

		// If the file is queued for several destinations, the first row the provider returns
		// decides the result.
		String selection = "localbackupuploadfilepath=" + DatabaseUtils.sqlEscapeString(filePath);
		Cursor localCursor = null;
		String destinationPath = null;

		try {

			localCursor = this.ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE, null, selection, null, null);

			if ((localCursor != null) && (localCursor.getCount() > 0)) {

				if (localCursor.moveToFirst()) {

					int i = localCursor.getColumnIndex("localbackupuploaddestpath");
					destinationPath = localCursor.getString(i);

				}

			}

		} catch (SQLException localSQLException) {

		} finally {

			try {

				if ((localCursor != null) && (!localCursor.isClosed())) {

					localCursor.close();

				}

			} catch (Exception localException2) {

			}

		}
		return destinationPath;

	}

	/** Delete all rows of upload table depending upon status supplied. */
	public int deleteAllUploadTableWithStatus(String status) {

		// Deletes across all mime codes; for example status "1" removes every row whose status is
		// "1".
		String selection = "localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString(status);

		return this.ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE,
				selection, null);

	}

	/** Delete all photo rows of upload table depending upon status supplied. */
	public int deleteAllPhotosUploadTable(String localbackupuploadfilemime, String status) {

		// Builds the same mime-and-status selection as deleteAllFilesWithStatusMimetype, so any
		// mime code works here, not only photos.
		String selection = "localbackupuploadfilemime=" + DatabaseUtils.sqlEscapeString(localbackupuploadfilemime)
				+ " AND localbackupuploadstatus=" + DatabaseUtils.sqlEscapeString(status);

		return this.ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_UPLOAD_INFO_TABLE,
				selection, null);

	}

}
