/*
 * Reads and writes the local backup download table through the app's content provider, where rows
 * describe files by source path with a status, destination path and file name. Callers insert
 * rows, pick the next file for a status in file-name order, look up details by source path, update
 * or delete rows, and count rows overall or per status. Every WHERE clause quotes its values with
 * DatabaseUtils.sqlEscapeString. Lookups catch SQL errors (isFilePresent catches any exception)
 * and return a default: zero, null, an empty string or false.
 */
package com.dordero.android.localbackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.DBAdapter;

public class LocalBackupDownloadInfoDB extends DBAdapter {
	private Context ctx = null;

	public LocalBackupDownloadInfoDB(Context aCtx) {

		super(aCtx);
		ctx = aCtx;
	}

	public void insertDownloadInfo(ContentValues cv) {
		ctx.getContentResolver().insert(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE, cv);
	}

	/**
	 * Deletes every row, since both the where clause and its arguments are null, and returns how
	 * many were removed.
	 */
	public int deleteDownloadTable() {
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE,
				null, null);
	}

	/**
	 * Counts every row regardless of status. Closing sits in its own try because cur stays null
	 * when the query throws.
	 */
	public int getTotalFileForDownload() {
		Cursor cur = null;
		int count = 0;
		try {
			cur = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE,
					null, null, null, null);
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				count = cur.getCount();
			}
		} catch (SQLException ex) {
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		return count;
	}

	/**
	 * Returns the source path of the first row with the given status when sorted by filename, or
	 * null when none match.
	 */
	public String getNextDownloadFilePath(String status) {
		Cursor cur = null;
		String srcPath = null;
		// sqlEscapeString wraps the value in single quotes and doubles inner quotes, so a'b
		// becomes 'a''b' and is compared as a literal.
		String where = "localbackupdownloadfilestatus=" + DatabaseUtils.sqlEscapeString(status);
		try {

			cur = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE,
					null, where, null, "filename");

			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				srcPath = cur.getString(cur.getColumnIndex("localbackupdownloadsrcfilepath"));
			}
		} catch (SQLException ex) {
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		return srcPath;
	}

	/**
	 * With several rows for one source path, the lowest _id wins; null when none match.
	 */
	public String getDownloadDestinationPath(String srcPath) {
		Cursor cur = null;
		String destinationPath = null;
		String where = "localbackupdownloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(srcPath);
		try {

			cur = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE,
					null, where, null, "_id");

			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				destinationPath = cur.getString(cur.getColumnIndex("localbackupdownloaddestfilepath"));
			}
		} catch (SQLException ex) {
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		return destinationPath;
	}

	/**
	 * Unlike the other lookups this returns an empty string, not null, when no row matches; the
	 * local named destinationPath holds the filename column.
	 */
	public String getDownloadFilename(String srcPath) {
		Cursor cur = null;
		String destinationPath = "";
		String where = "localbackupdownloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(srcPath);
		try {

			cur = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE,
					null, where, null, "_id");

			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				destinationPath = cur.getString(cur.getColumnIndex("filename"));
			}
		} catch (SQLException ex) {
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		return destinationPath;
	}

	/**
	 * True when at least one row has both this source path and this status; any exception is
	 * printed and yields false.
	 */
	public boolean isFilePresent(String srcFilePath, String status) {
		Cursor cursor = null;
		boolean result = false;
		String where = "localbackupdownloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(srcFilePath) + " AND "
				+ "localbackupdownloadfilestatus=" + DatabaseUtils.sqlEscapeString(status);
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE,
					null, where, null, null);
			if (null != cursor) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0)
					result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Applies cv to every row with this source path; false when nothing changed, such as for a
	 * path never inserted.
	 */
	public boolean updateFileDetails(ContentValues cv, String srcFilePath) {

		String where = "localbackupdownloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(srcFilePath);
		int update = ctx.getContentResolver().update(
				MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE, cv, where, null);
		if (update > 0)
			return true;
		else
			return false;
	}

	/**
	 * No sort order is given, so with duplicate paths the status comes from whichever row the
	 * provider returns first.
	 */
	public String getDownloadFileStatus(String srcPath) {
		Cursor cur = null;
		String mdownloadFileStatus = null;
		String where = "localbackupdownloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(srcPath);
		try {

			cur = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE,
					null, where, null, null);

			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				mdownloadFileStatus = cur.getString(cur.getColumnIndex("localbackupdownloadfilestatus"));
			}
		} catch (SQLException ex) {
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		return mdownloadFileStatus;
	}

	/**
	 * Removes every row for the source path and returns the number deleted.
	 */
	public int deleteDownloadedTableData(String srcPath) {

		String where = "localbackupdownloadsrcfilepath=" + DatabaseUtils.sqlEscapeString(srcPath);
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE,
				where, null);
	}

	/**
	 * Deletes by status instead of path, clearing all rows in one state at once.
	 */
	public int deleteDownloadedTableDataForStatus(String status) {

		String where = "localbackupdownloadfilestatus=" + DatabaseUtils.sqlEscapeString(status);
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE,
				where, null);
	}

	/**
	 * Like getTotalFileForDownload but limited to one status; zero when no row matches or the
	 * query fails.
	 */
	public int getDownloadFiles_count(String status) {
		Cursor cur = null;
		int count = 0;
		String where = "localbackupdownloadfilestatus=" + DatabaseUtils.sqlEscapeString(status);
		try {
			cur = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_LOCALBACKUP_DOWNLOAD_INFO_TABLE,
					null, where, null, null);
			if (null != cur && cur.getCount() > 0) {
				count = cur.getCount();
			}
		} catch (SQLException ex) {
		} finally {
			try {
				cur.close();
			} catch (Exception e) {
			}
		}
		return count;
	}

}
