/*
 * Reads and changes rows of the local backup upload table through the app's content provider URI,
 * writing each selection as SQL text. String values are quoted with DatabaseUtils.sqlEscapeString,
 * so paths containing apostrophes still match. Count methods query, read the row count and close
 * the cursor in a finally block. They return 0 when nothing matches or a SQLException occurs. The
 * count methods treat status "0" or "2" as pending, while the next-path lookup and the queued
 * count use "0" only.
 */
package app.localbackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.HashMap;

import app.util.BaseDatabaseHelper;

public class LocalBackupUploadStore extends BaseDatabaseHelper {

	/**
	 * Its ContentResolver carries every query, update and delete below.
	 */
	private Context context;

	public LocalBackupUploadStore(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Deletes rows that match both values and returns the count the provider reports.
	 */
	public int deleteByMimeAndStatus(String mimeType, String status) {
		String whereclause = "localbackupuploadfilemime" + "="
				+ DatabaseUtils.sqlEscapeString(mimeType) + " AND "
				+ "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString(status);
		int count = context.getContentResolver().delete(
				MyIDriveOnlineProvider.localBackupUploadInfoUri, whereclause,
				null);
		return count;
	}

	public int deleteByStatus(String status) {
		String whereclause = "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString(status);
		int count = context.getContentResolver().delete(
				MyIDriveOnlineProvider.localBackupUploadInfoUri, whereclause,
				null);
		return count;
	}

	/**
	 * Passes a null selection to the provider and returns the number of rows it reports deleted.
	 */
	public int deleteAll() {
		int count = context.getContentResolver().delete(
				MyIDriveOnlineProvider.localBackupUploadInfoUri, null, null);
		return count;
	}

	/**
	 * Removes rows for this path whatever their status or destination. A path such as
	 * /sdcard/it's.jpg is quoted as '/sdcard/it''s.jpg', so the apostrophe does not end the
	 * literal.
	 */
	public int deleteByPath(String filePath) {
		String whereclause = "localbackupuploadfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(filePath);
		return context.getContentResolver().delete(
				MyIDriveOnlineProvider.localBackupUploadInfoUri, whereclause,
				null);
	}

	/**
	 * Counts rows with status "0" or "2" and mime 2. The parentheses matter: without them AND
	 * would bind first, and every status "0" row of any mime would be counted.
	 */
	public int countPendingMime2() {
		String whereclause = "(localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("0") + " OR "
				+ "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND "
				+ "localbackupuploadfilemime" + "=2";

		Cursor cursor = null;
		int count = 0;
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupUploadInfoUri, null,
					whereclause, null, null);
			// Reads getCount only from a non-null cursor, so a null cursor leaves the count at 0.
			if (null != cursor && cursor.getCount() > 0) {
				count = cursor.getCount();
			}
		} catch (SQLException se) {

		} finally {
			// Closing is guarded so a failure while closing cannot replace the returned count with
			// an exception.
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception esd) {
			}
		}
		return count;
	}

	/**
	 * Same pending count as countPendingMime2, but for mime 0.
	 */
	public int countPendingMime0() {
		String whereclause = "(localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("0") + " OR "
				+ "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND "
				+ "localbackupuploadfilemime" + "=0";

		Cursor cursor = null;
		int count = 0;
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupUploadInfoUri, null,
					whereclause, null, null);
			if (null != cursor && cursor.getCount() > 0) {
				count = cursor.getCount();
			}
		} catch (SQLException se) {

		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception esd) {
			}
		}
		return count;
	}

	/**
	 * Same pending count as countPendingMime2, but for mime 4.
	 */
	public int countPendingMime4() {
		String whereclause = "(localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("0") + " OR "
				+ "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND "
				+ "localbackupuploadfilemime" + "=4";

		Cursor cursor = null;
		int count = 0;
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupUploadInfoUri, null,
					whereclause, null, null);
			if (null != cursor && cursor.getCount() > 0) {
				count = cursor.getCount();
			}
		} catch (SQLException se) {

		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception esd) {
			}
		}
		return count;
	}

	/**
	 * Same pending count as countPendingMime2, but for mime 3.
	 */
	public int countPendingMime3() {
		String whereclause = "(localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("0") + " OR "
				+ "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND "
				+ "localbackupuploadfilemime" + "=3";

		Cursor cursor = null;
		int count = 0;
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupUploadInfoUri, null,
					whereclause, null, null);
			if (null != cursor && cursor.getCount() > 0) {
				count = cursor.getCount();
			}
		} catch (SQLException se) {

		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception esd) {
			}
		}
		return count;
	}

	/**
	 * Same pending count as countPendingMime2, but for mime 1.
	 */
	public int countPendingMime1() {
		String whereclause = "(localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("0") + " OR "
				+ "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND "
				+ "localbackupuploadfilemime" + "=1";

		Cursor cursor = null;
		int count = 0;
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupUploadInfoUri, null,
					whereclause, null, null);
			if (null != cursor && cursor.getCount() > 0) {
				count = cursor.getCount();
			}
		} catch (SQLException se) {

		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception esd) {
			}
		}
		return count;
	}

	/**
	 * Sorts the matches for this path and status by _id, so the row with the lowest _id is used.
	 * Its values are read as strings under the keys filename, filesize, uploadpath and
	 * uploadfilemime. Returns an empty map when nothing matches or the query throws a
	 * SQLException.
	 */
	public HashMap<String, String> getUploadDetails(String filePath,
			String status) {
		HashMap<String, String> map = new HashMap<String, String>();
		Cursor cursor = null;
		String whereclause = "localbackupuploadfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(filePath) + " AND "
				+ "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString(status);
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupUploadInfoUri,
					null,
					whereclause,
					null,
					"_id");
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int fileNameIndex = cursor
						.getColumnIndex("localbackupuploadfilename");
				int fileSizeIndex = cursor
						.getColumnIndex("localbackupuploadfilesize");
				int uploadPathIndex = cursor
						.getColumnIndex("localbackupuploaddestpath");
				int uploadFileMime = cursor
						.getColumnIndex("localbackupuploadfilemime");
				map.put("filename", cursor.getString(fileNameIndex));
				map.put("filesize", cursor.getString(fileSizeIndex));
				map.put("uploadpath", cursor.getString(uploadPathIndex));
				map.put("uploadfilemime", cursor.getString(uploadFileMime));
			}
		} catch (SQLException se) {

		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception esd) {
			}
		}
		return map;
	}

	/**
	 * Applies the same pending rule across all mimes. No parentheses are needed because the clause
	 * is a single OR.
	 */
	public int countPending() {
		String whereclause = "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("0") + " OR "
				+ "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("2");

		Cursor cursor = null;
		int count = 0;
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupUploadInfoUri, null,
					whereclause, null, null);
			if (null != cursor && cursor.getCount() > 0) {
				count = cursor.getCount();
			}
		} catch (SQLException se) {

		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception esd) {
			}
		}
		return count;
	}

	/**
	 * No sort order is given, so this returns the path of the first status "0" row in provider
	 * order. Returns null when no such row exists or the query throws. The cursor is closed inside
	 * the try.
	 */
	public String getNextPendingPath() {
		String whereclause = "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("0");
		String retVal = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupUploadInfoUri, null,
					whereclause, null, null);
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int filePathIndex = cursor
						.getColumnIndex("localbackupuploadfilepath");
				retVal = cursor.getString(filePathIndex);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (SQLException se) {

		}
		return retVal;
	}

	/**
	 * Counts status "0" rows only, so it leaves out the status "2" rows that countPending
	 * includes.
	 */
	public int countQueued() {
		String whereClause = "localbackupuploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("0");
		int numOfFiles = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupUploadInfoUri, null,
					whereClause, null, null);
			if (cursor != null && (cursor.getCount() > 0)) {
				numOfFiles = cursor.getCount();
			}
		} catch (SQLException sqle) {

		} finally {
			try {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
			}
		}
		return numOfFiles;
	}

	/**
	 * Returns an open cursor over all status 0 rows, which the caller must close. It is null if
	 * the query throws or the provider returns none.
	 */
	public Cursor queryPendingUploads(String uploadDestPath) {
		Cursor c = null;
		try {
			String selectionClause = "localbackupuploadstatus=0";
			c = context.getContentResolver()
					.query(MyIDriveOnlineProvider.localBackupUploadInfoUri,
							null, selectionClause, null, null);
		} catch (SQLException sqle) {

		}
		return c;
	}

	/**
	 * Changes status only on rows that match both path and destination. Returns true when at least
	 * one row changed and false when none matched.
	 */
	public boolean updateStatusByPathAndDest(String filePath, String status,
			String destPath) {
		ContentValues cv = new ContentValues();
		cv.put("localbackupuploadstatus", status);
		String whereClause = "localbackupuploadfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(filePath) + " AND "
				+ "localbackupuploaddestpath" + "="
				+ DatabaseUtils.sqlEscapeString(destPath);
		int count = context.getContentResolver().update(
				MyIDriveOnlineProvider.localBackupUploadInfoUri, cv,
				whereClause, null);
		if (count > 0) {
			return true;
		}
		return false;

	}

	/**
	 * Changes status on every row with this path, whatever its destination. Returns true when at
	 * least one row changed.
	 */
	public boolean updateStatusByPath(String filePath, String status) {
		ContentValues cv = new ContentValues();
		cv.put("localbackupuploadstatus", status);
		String whereClause = "localbackupuploadfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(filePath);
		int count = context.getContentResolver().update(
				MyIDriveOnlineProvider.localBackupUploadInfoUri, cv,
				whereClause, null);
		if (count > 0) {
			return true;
		}

		return false;
	}
}
