/*
 * Reads and writes rows of the local backup download table through the Android content resolver,
 * all against one provider URI, so none of these methods touch the inherited helper directly. Rows
 * are looked up by source file path or by status. Each filter is built as a column equal to an
 * escaped string literal, with no selection arguments. Query methods read only the first row of
 * the cursor and fall back to a default (null, empty string, zero or false) when nothing matches
 * or a SQLException is thrown. Each one then tries to close the cursor.
 */
package app.localbackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import app.util.BaseDatabaseHelper;

/**
 * Data access object that manages the download table in the local backup database
 *
 */
public class DownloadRecordDao extends BaseDatabaseHelper {

	/**
	 * Context whose content resolver serves every query, insert, update and delete below; the
	 * constructor stores the same object it hands to the superclass.
	 */
	private Context context;

	public DownloadRecordDao(Context applicationContext) {
		super(applicationContext);
		context = applicationContext;
	}

	/**
	 * Passing no selection deletes every row; the result is the number of rows the provider
	 * reports removed.
	 */
	public int deleteAll() {
		return context.getContentResolver().delete(
				MyIDriveOnlineProvider.localBackupDownloadInfoUri, null, null);
	}

	public int deleteBySrcPath(String srcFilePath) {
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so a
		// path such as it's.txt becomes the literal 'it''s.txt' and cannot end the clause early.
		String sqlQuery = new StringBuilder()
				.append("localbackupdownloadsrcfilepath").append("=")
				.append(DatabaseUtils.sqlEscapeString(srcFilePath)).toString();
		// Removes every row with that source path, so duplicate entries for one path all go;
		// returns how many were deleted.
		return context.getContentResolver().delete(
				MyIDriveOnlineProvider.localBackupDownloadInfoUri, sqlQuery,
				null);
	}

	public int deleteByStatus(String status) {
		String sqlQuery = new StringBuilder()
				.append("localbackupdownloadfilestatus")
				.append("=")
				.append(DatabaseUtils.sqlEscapeString(status))
				.toString();
		// Returns the count of rows removed, which is zero when no row has that status.
		return context.getContentResolver().delete(
				MyIDriveOnlineProvider.localBackupDownloadInfoUri, sqlQuery,
				null);
	}

	public String getDestFilePath(String srcFilePath) {
		String sqlQuery = new StringBuilder()
				.append("localbackupdownloadsrcfilepath")
				.append("=")
				.append(DatabaseUtils.sqlEscapeString(srcFilePath))
				.toString();
		Cursor downloadCursor = null;
		String fileName = null;
		try {
			// Ordering by _id means that when several rows share the source path, the row with the
			// lowest id is the one read.
			downloadCursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupDownloadInfoUri, null,
					sqlQuery, null, "_id");
			if (downloadCursor != null && downloadCursor.getCount() > 0) {
				downloadCursor.moveToFirst();
				fileName = downloadCursor
						.getString(downloadCursor
								.getColumnIndex("localbackupdownloaddestfilepath"));
			}
		} catch (SQLException e) {
		} finally {
			// If the query threw or gave no cursor, close fails and that exception is ignored, so
			// the null result is still returned.
			try {
				downloadCursor.close();
			} catch (Exception ignored) {
			}
		}
		return fileName;
	}

	public String getStatusBySrcPath(String srcFilePath) {
		String sqlQuery = new StringBuilder()
				.append("localbackupdownloadsrcfilepath").append("=")
				.append(DatabaseUtils.sqlEscapeString(srcFilePath)).toString();
		Cursor downloadCursor = null;
		String status = null;
		try {
			// No sort order is given, so when several rows share the path, which row's status
			// comes back depends on the provider's row order.
			downloadCursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupDownloadInfoUri, null,
					sqlQuery, null, null);
			if (downloadCursor != null && downloadCursor.getCount() > 0) {
				downloadCursor.moveToFirst();
				status = downloadCursor.getString(downloadCursor
						.getColumnIndex("localbackupdownloadfilestatus"));
			}
		} catch (SQLException e) {
		} finally {
			try {
				downloadCursor.close();
			} catch (Exception ignored) {
			}
		}
		return status;
	}

	public String getFileName(String srcFilePath) {
		// Unlike the other lookups, a missing row or a failed query yields an empty string rather
		// than null.
		String fileName = "";
		String sqlQuery = new StringBuilder()
				.append("localbackupdownloadsrcfilepath").append("=")
				.append(DatabaseUtils.sqlEscapeString(srcFilePath)).toString();
		Cursor downloadCursor = null;
		try {
			// Reads the filename column of the lowest-id row matching the source path.
			downloadCursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupDownloadInfoUri, null,
					sqlQuery, null, "_id");
			if (downloadCursor != null && downloadCursor.getCount() > 0) {
				downloadCursor.moveToFirst();
				fileName = downloadCursor
						.getString(downloadCursor
								.getColumnIndex("filename"));
			}
		} catch (SQLException e) {
		} finally {
			try {
				downloadCursor.close();
			} catch (Exception ignored) {
			}
		}
		return fileName;
	}

	public int countByStatus(String status) {
		String sqlQuery = new StringBuilder()
				.append("localbackupdownloadfilestatus")
				.append("=")
				.append(DatabaseUtils.sqlEscapeString(status))
				.toString();
		Cursor downloadCursor = null;
		int count = 0;
		try {
			downloadCursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupDownloadInfoUri, null,
					sqlQuery, null, null);
			// The row count of the filtered cursor is the result; the rows themselves are never
			// read.
			if (downloadCursor != null && downloadCursor.getCount() > 0) {
				count = downloadCursor.getCount();
			}
		} catch (SQLException e) {
		} finally {
			try {
				downloadCursor.close();
			} catch (Exception ignored) {
			}
		}
		return count;
	}

	public String getSrcPathByStatus(String status) {
		String sqlQuery = new StringBuilder()
				.append("localbackupdownloadfilestatus")
				.append("=")
				.append(DatabaseUtils.sqlEscapeString(status))
				.toString();
		Cursor downloadCursor = null;
		String fileName = null;
		try {
			// Sorting by filename means that among several rows with this status, the source path
			// of the alphabetically first file name is returned; for example, rows named b.jpg and
			// a.jpg yield a.jpg's source path.
			downloadCursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupDownloadInfoUri, null,
					sqlQuery, null, "filename");
			if (downloadCursor != null && downloadCursor.getCount() > 0) {
				downloadCursor.moveToFirst();
				fileName = downloadCursor.getString(downloadCursor
						.getColumnIndex("localbackupdownloadsrcfilepath"));
			}
		} catch (SQLException e) {
		} finally {
			try {
				downloadCursor.close();
			} catch (Exception ignored) {
			}
		}
		return fileName;
	}

	public int countAll() {
		Cursor downloadCursor = null;
		int count = 0;
		try {
			// Fetches every column of every row only to take the count; an empty table or a failed
			// query gives zero.
			downloadCursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupDownloadInfoUri, null,
					null, null, null);
			if (downloadCursor != null && downloadCursor.getCount() > 0) {
				downloadCursor.moveToFirst();
				count = downloadCursor.getCount();
			}
		} catch (SQLException e) {
		} finally {
			try {
				downloadCursor.close();
			} catch (Exception ignored) {
			}
		}
		return count;
	}

	public void insertRecord(ContentValues values) {
		// The URI the provider returns for the new row is not passed back to the caller.
		context.getContentResolver().insert(
				MyIDriveOnlineProvider.localBackupDownloadInfoUri, values);
	}

	public boolean hasEntry(String srcFilePath, String status) {
		boolean bRet = false;
		// Both conditions must hold, so a row with this path but a different status does not
		// count.
		String sqlQuery = new StringBuilder()
				.append("localbackupdownloadsrcfilepath")
				.append("=")
				.append(DatabaseUtils.sqlEscapeString(srcFilePath))
				.append(" AND ")
				.append("localbackupdownloadfilestatus")
				.append("=")
				.append(DatabaseUtils.sqlEscapeString(status))
				.toString();
		Cursor downloadCursor = null;

		try {
			downloadCursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.localBackupDownloadInfoUri, null,
					sqlQuery, null, null);
			if (downloadCursor != null) {

				downloadCursor.moveToFirst();
				if (downloadCursor.getCount() > 0) {
					bRet = true;
				}
			}
		} catch (Exception e) {
			// Unlike the other queries, any exception is caught here and its stack trace printed,
			// leaving the result false.
			e.printStackTrace();
		} finally {
			if (downloadCursor != null) {
				downloadCursor.close();
			}
		}
		return bRet;
	}

	/**
	 * Applies the values to every row with the given source path and returns true when at least
	 * one row changed; nothing is inserted when no row matches.
	 */
	public boolean updateBySrcPath(ContentValues values, String srcFilePath) {
		String sqlQuery = new StringBuilder()
				.append("localbackupdownloadsrcfilepath").append("=")
				.append(DatabaseUtils.sqlEscapeString(srcFilePath)).toString();
		return context.getContentResolver().update(
				MyIDriveOnlineProvider.localBackupDownloadInfoUri, values,
				sqlQuery, null) > 0;
	}
}
