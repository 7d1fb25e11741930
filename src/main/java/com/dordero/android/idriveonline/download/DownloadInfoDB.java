/*
 * Stores and reads download bookkeeping rows through the content resolver at
 * MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE. Each row is found by its source path and
 * also holds a status, a version, sync and share flags, a server device id, a destination path and
 * a last-modified value. Most filters are built as SQL text, with each value quoted by
 * DatabaseUtils.sqlEscapeString. The three-argument isFilePresent passes its values as selection
 * arguments instead. Readers close their cursor in finally, and most of them turn a SQLException
 * into a default result (0, false, "", null, an empty list or an empty map).
 * getNextDownloadFilePath and getFileDetailsForStatus pick the row with the lowest
 * downloadfilelmd, and updateFileDownloadStatus moves whole groups of rows from one status to
 * another.
 */
package com.dordero.android.idriveonline.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadInfoDB extends DBAdapter {

	/**
	 * Kept so that every method can call getContentResolver(). All table reads and writes in this
	 * class go through the provider, not through the db field.
	 */
	Context ctx;

	public DownloadInfoDB(Context ctx) {
		super(ctx);
		this.ctx = ctx;
	}

	/**
	 * Sets the inherited db field to a writable handle from the helper. Only getDb hands that
	 * handle out. The resolver-based methods below do not depend on open() having been called.
	 */
	public DownloadInfoDB open() throws SQLException {
		db = getDatabaseHelper().getWritableDatabase();
		return this;
	}

	public android.database.sqlite.SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * Like the four-argument isFilePresent, for any device.
	 */
	public boolean isFilePresent(String sourceFileName, String version, String isFromSync) {
		// Unlike the other readers, this one passes its values as selection arguments, so nothing
		// is escaped by hand. It catches every Exception, not only SQLException, and any failure
		// gives false.
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, null,
					"downloadsrcfilepath=? AND downloadfileversion=? AND downloadisfromsync=?",
					new String[] {sourceFileName, version, isFromSync}, null);
			// The result is true when at least one row matches the path, version and sync flag,
			// whatever its device id. A null cursor counts as not present.
			return cursor != null && cursor.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The ContentValues are inserted as one new row in the download table. This method does not
	 * check for duplicates, so two inserts with the same path give two rows.
	 */
	public void insertUploadInfo(ContentValues uploadInfo) {
		ctx.getContentResolver().insert(
				MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
				uploadInfo);
	}

	/*
	 * delete all data from download table
	 */
	public int deleteDownloadTable() {
		// A null selection removes every row. The return value is the number of rows deleted.
		return ctx.getContentResolver().delete(
				MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, null, null);
	}

	public int deleteDownloadedTableData(String deleteUploadedFilePath) {

		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so a'b
		// becomes 'a''b'. The match is on the exact path string.
		String query = "downloadsrcfilepath"
				+ "=" + DatabaseUtils.sqlEscapeString(deleteUploadedFilePath);

		return ctx.getContentResolver().delete(
				MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, query,
				null);
	}

	/***
	 * delete all rows having the given download status
	 */
	public int deleteDownloadedTableDataForStatus(String updateStatus) {

		// Removes every row whose status equals the argument, whatever its sync or share flag.
		String query = "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString(updateStatus);
		return ctx.getContentResolver().delete(
				MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, query,
				null);

	}

	public int deleteDownloadedTableDataForStatus_Share(String updateStatus) {

		// The parentheses keep the OR inside the share test. Only rows whose share flag is '1' or
		// '2' are deleted, and a row with flag '0' stays even if its status matches.
		String query = "downloadfilestatus"
				+ "="
				+ DatabaseUtils.sqlEscapeString(updateStatus)
				+ " AND ("
				+ "downloadisfromshare"
				+ "="
				+ DatabaseUtils.sqlEscapeString("1")
				+ " OR "
				+ "downloadisfromshare"
				+ "="
				+ DatabaseUtils.sqlEscapeString("2")
				+ ")";

		return ctx.getContentResolver().delete(
				MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE, query,
				null);

	}

	/*
	 * return count of files having the given status
	 */
	public int getTotalFileCount(String status) {

		// The count is simply the number of rows in the cursor. It stays 0 when the cursor is null
		// or the query throws a SQLException.
		String whereClause = "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString(status);

		Cursor cursor = null;
		int noOfFiles = 0;
		try {
			cursor = ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
					null, whereClause, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					noOfFiles = cursor.getCount();
				}
			}
		}

		catch (SQLException e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return noOfFiles;
	}

	/**
	 * Get download status for file name in source folder
	 * 
	 * @param srcFilePath
	 * @param fileName
	 * @param version
	 * @param isFromShare
	 * @return
	 */

	public String getDownloadFileStatus(String srcFilePath, String fileName,
			String version, String isFromShare) {

		String downloadFileStatus = "";

		// The folder and name are joined with exactly one slash, so "/a/" plus "b.txt" and "/a"
		// plus "b.txt" both become "/a/b.txt". A null srcFilePath throws NullPointerException
		// here, before the try block.
		String whereClause = "downloadsrcfilepath"
				+ "="
				+ DatabaseUtils.sqlEscapeString((srcFilePath.endsWith("/")) ? srcFilePath
						+ fileName
						: srcFilePath + "/" + fileName)
				+ " AND "
				+ "downloadisfromshare"
				+ "="
				+ DatabaseUtils.sqlEscapeString(isFromShare);

		Cursor cursor = null;

		try {
			cursor = ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
					null, whereClause, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// No sort order is given, so when several rows match, the status comes from
					// whichever row the provider returns first. The result is "" when nothing
					// matches.
					downloadFileStatus = cursor
							.getString(cursor
									.getColumnIndex("downloadfilestatus"));
				}

			}
		}

		catch (SQLException e) {
			System.out.println("error in query :::" + e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return downloadFileStatus;
	}

	/**
	 * 
	 * Get download status for file path
	 * 
	 * @param srcFilePath
	 * @return
	 */

	public String getDownloadFileStatus(String srcFilePath) {

		String downloadFileStatus = "";

		// Takes the full path as stored, with no folder and name joining and no share filter.
		String whereClause = "downloadsrcfilepath"
				+ "=" + DatabaseUtils.sqlEscapeString(srcFilePath);

		Cursor cursor = null;

		try {
			cursor = ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
					null, whereClause, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					downloadFileStatus = cursor
							.getString(cursor
									.getColumnIndex("downloadfilestatus"));
				}

			}
		}

		catch (SQLException e) {
			System.out.println("error in query :::" + e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return downloadFileStatus;
	}

	public int getTotalFileForDownload() {

		Cursor cursor = null;
		int noOfFiles = 0;
		try {
			// Passes no selection, so the result is the total number of rows of every status.
			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					noOfFiles = cursor.getCount();
				}
			}
		}

		catch (SQLException e) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return noOfFiles;
	}

	/*
	 * return count of files having the given status
	 */
	public int getTotalFileForDownload(String status) {

		// Uses the same filter and counting as getTotalFileCount(String).
		String whereClause = "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString(status);

		Cursor cursor = null;
		int noOfFiles = 0;
		try {
			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					noOfFiles = cursor.getCount();
				}
			}
		}

		catch (SQLException e) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return noOfFiles;
	}

	public ArrayList<String> getFilePathForStatus(String status) {

		ArrayList<String> list = null;
		String whereClause = "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString(status);

		Cursor cursor = null;
		try {
			// The list is created before the query runs. A failed query or no match therefore
			// returns an empty list, never null.
			list = new ArrayList<String>();
			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();
					// The do-while is safe because getCount() > 0 guarantees that moveToFirst
					// landed on a row.
					do {

						list.add(cursor
								.getString(cursor
										.getColumnIndex("downloadsrcfilepath")));

					} while (cursor.moveToNext());

				}

			}
		}

		catch (SQLException e) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return list;
	}

	public int getDownloadFiles_count(String isFromSync) {

		// Counts pending rows, meaning those with status new, started or fileinqueue, that also
		// have the given sync flag. For example, rows (new,'1'), (done,'1') and (started,'0') with
		// isFromSync '1' give 1.
		String whereClause = "(" + "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString("new")
				+ " OR "
				+ "downloadfilestatus"
				+ "="
				+ DatabaseUtils
						.sqlEscapeString("started")
				+ " OR "
				+ "downloadfilestatus"
				+ "="
				+ DatabaseUtils
						.sqlEscapeString("fileinqueue")
				+ ") AND "
				+ "downloadisfromsync"
				+ "="
				+ DatabaseUtils.sqlEscapeString(isFromSync);

		Cursor cursor = null;
		int numOfFiles = 0;
		try {
			cursor = ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
					null, whereClause, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					numOfFiles = cursor.getCount();
				}
			}
		}

		catch (SQLException e) {
			System.out.println("error in query :::" + e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return numOfFiles;
	}

	public ArrayList<String> getFilePathsForStatus_share(String status) {

		ArrayList<String> list = null;
		// Same as getFilePathForStatus, but keeps only rows whose share flag is '1' or '2'.
		String whereClause = "downloadfilestatus"
				+ "="
				+ DatabaseUtils.sqlEscapeString(status)
				+ " AND ("
				+ "downloadisfromshare"
				+ "="
				+ DatabaseUtils.sqlEscapeString("1")
				+ " OR "
				+ "downloadisfromshare"
				+ "="
				+ DatabaseUtils.sqlEscapeString("2")
				+ ")";

		Cursor cursor = null;
		try {
			list = new ArrayList<String>();
			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();
					do {

						list.add(cursor.getString(cursor
								.getColumnIndex("downloadsrcfilepath")));

					} while (cursor.moveToNext());

				}

			}
		}

		catch (SQLException e) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return list;
	}

	public String getNextDownloadFilePath(String status, String status1) {

		String whereClause;
		// A null second status means a single-status filter. Otherwise a row matches when its
		// status equals either argument, so "new" and "started" would pick from both groups.
		if (status1 == null) {
			whereClause = "downloadfilestatus"
					+ "="
					+ DatabaseUtils.sqlEscapeString(status);
		} else {
			whereClause = "downloadfilestatus"
					+ "="
					+ DatabaseUtils.sqlEscapeString(status)
					+ " OR "
					+ "downloadfilestatus"
					+ "="
					+ DatabaseUtils.sqlEscapeString(status1);
		}
		String srcFilePath = null;

		Cursor cursor = null;
		try {

			/***
			 * Order By files by Last Modified Dates //ascending
			 */
			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null,
							"downloadfilelmd");

			// The query sorts by downloadfilelmd ascending, so the first row is the one with the
			// lowest last-modified value. The result is null when no row matches.
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					srcFilePath = cursor
							.getString(cursor
									.getColumnIndex("downloadsrcfilepath"));

				}
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return srcFilePath;

	}

	public HashMap<String, String> getFileDetailsForStatus(String status) {

		String whereClause = "downloadfilestatus" + "="+ DatabaseUtils.sqlEscapeString(status);

		// The map is never null. It stays empty when no row matches or the query fails, so callers
		// must check its size or its keys.
		HashMap<String, String> fileDetailes = new HashMap<String, String>();

		Cursor cursor = null;

		try {

			/***
			 * Order By files by Last Modified Dates //ascending
			 */
			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null,
							"downloadfilelmd");

			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					// The values come from the single row with the lowest downloadfilelmd. The
					// keys are the column names themselves.
					fileDetailes
							.put("downloadsrcfilepath",
									cursor.getString(cursor
											.getColumnIndex("downloadsrcfilepath")));

					fileDetailes
							.put("downloadisfromsync",
									cursor.getString(cursor
											.getColumnIndex("downloadisfromsync")));

					fileDetailes
							.put("downloaddestfilepath",
									cursor.getString(cursor
											.getColumnIndex("downloaddestfilepath")));

					fileDetailes
							.put("downloadisfromshare",
									cursor.getString(cursor
											.getColumnIndex("downloadisfromshare")));

					fileDetailes
							.put("device_id_byserver",
									cursor.getString(cursor
											.getColumnIndex("device_id_byserver")));

				}
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return fileDetailes;

	}

	public boolean isSharefile(String srcFilePath) {

		// Matches share flag '1' only, whereas the _Share delete and list methods also accept '2'.
		String whereClause = "downloadsrcfilepath"
				+ "="
				+ DatabaseUtils.sqlEscapeString(srcFilePath)
				+ " AND "
				+ "downloadisfromshare"
				+ "="
				+ DatabaseUtils.sqlEscapeString("1");

		boolean isPresent = false;
		Cursor cursor = null;
		try {

			cursor = ctx.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
					null, whereClause, null, "_id");
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					isPresent = true;
				}
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return isPresent;

	}

	public String isShareColumnValue(String srcFilePath) {

		String whereClause = "downloadsrcfilepath"
				+ "=" + DatabaseUtils.sqlEscapeString(srcFilePath);

		// Reads the share flag of the matching row with the lowest _id. Returns "" when the path
		// is not in the table.
		String isShareColumnValue = "";
		Cursor cursor = null;
		try {

			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null, "_id");
			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					isShareColumnValue = cursor
							.getString(cursor
									.getColumnIndex("downloadisfromshare"));

				}
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return isShareColumnValue;

	}

	public String getSyncValueDownloadFilePath(String status) {

		String whereClause = "downloadfilestatus"
				+ "=" + DatabaseUtils.sqlEscapeString(status);

		// Defaults to "0" when no row has this status or the query fails. Otherwise it returns the
		// sync flag of the lowest-_id row with that status.
		String isFromSync = "0";
		Cursor cursor = null;
		try {

			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null, "_id");
			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					isFromSync = cursor
							.getString(cursor
									.getColumnIndex("downloadisfromsync"));

				}
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return isFromSync;

	}

	public String getDownloadDestinationPath(String srcFilePath) {

		String whereClause = "downloadsrcfilepath"
				+ "=" + DatabaseUtils.sqlEscapeString(srcFilePath);

		// Returns null when the path is absent. Otherwise it returns the destination of the
		// lowest-_id row for that path.
		String destinaltionPath = null;
		Cursor cursor = null;
		try {

			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null, "_id");
			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					destinaltionPath = cursor
							.getString(cursor
									.getColumnIndex("downloaddestfilepath"));

				}
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return destinaltionPath;

	}

	public String getDownloadStatusForPath(String filePath) {
		// Unlike getDownloadFileStatus(String), which gives "" for a missing path, this returns
		// null. The spaces around "=" in the filter do not change the match.
		String downloadStatus = null;
		Cursor cursor = null;

		String whereClause = "downloadsrcfilepath"
				+ " = " + DatabaseUtils.sqlEscapeString(filePath);

		try {

			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					downloadStatus = cursor
							.getString(cursor
									.getColumnIndex("downloadfilestatus"));
				}
			}
		} catch (SQLException e) {
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return downloadStatus;
	}

	/**
	 * Check if the file download source path is already present in table with
	 * version, sync flag & device id
	 * 
	 * @param sourceFileName
	 * @return
	 */
	public boolean isFilePresent(String sourceFileName, String version,
			String isFromSync, String didByServer) {
		boolean isPresent = false;
		Cursor cursor = null;
		try {
			String whereClause = null;
			// All four columns must match. The three-argument overload drops the device id test.
			whereClause = "downloadsrcfilepath"
					+ "="
					+ DatabaseUtils.sqlEscapeString(sourceFileName)
					+ " AND "+"downloadfileversion"+"="+DatabaseUtils.sqlEscapeString(version)
					+ " AND "
					+ "downloadisfromsync" + "="
					+ DatabaseUtils.sqlEscapeString(isFromSync) + " AND "
					+ "device_id_byserver" + "="
					+ DatabaseUtils.sqlEscapeString(didByServer);

			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					isPresent = true;
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isPresent;

	}

	public boolean isFilePresent_Share(String sourcePathFileName,
			String version, String didByServer) {
		boolean isPresent = false;
		Cursor cursor = null;
		try {
			String whereClause = null;
			// Requires share flag '1' and the given version and device id, and does not look at
			// the sync flag.
			whereClause = "downloadsrcfilepath"
					+ "="
					+ DatabaseUtils.sqlEscapeString(sourcePathFileName)
					+ " AND "
					+ "downloadfileversion"
					+ "="
					+ DatabaseUtils.sqlEscapeString(version)
					+ " AND "
					+ "downloadisfromshare"
					+ "="
					+ DatabaseUtils
							.sqlEscapeString("1")
					+ " AND " + "device_id_byserver" + "="
					+ DatabaseUtils.sqlEscapeString(didByServer);

			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, whereClause, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					isPresent = true;
				}
			}
		} catch (Exception e) {
			System.out.println("error in query :::" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isPresent;

	}

	/*
	 * update file details to table
	 */
	public void updateFileDetails(ContentValues uploadInfo, String srcFilePath,
			String fileName, String isFromSync) {
		// Joins folder and name the same way as getDownloadFileStatus. Every row with that path
		// and sync flag is updated, and columns missing from uploadInfo keep their old values.
		String whereClause = "downloadsrcfilepath"
				+ "="
				+ DatabaseUtils.sqlEscapeString((srcFilePath.endsWith("/")) ? srcFilePath
						+ fileName
						: srcFilePath + "/" + fileName)
				+ " AND "
				+ "downloadisfromsync"
				+ "="
				+ DatabaseUtils.sqlEscapeString(isFromSync);
		ctx.getContentResolver().update(
				MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
				uploadInfo, whereClause, null);
		Log.e("", "");
	}

	/**
	 * update file status
	 * 
	 * @param oldStatus
	 *            old status
	 * @param newStatus
	 *            new status
	 */
	public void updateFileDownloadStatus(String oldStatus, String newStatus) {
		// This is a bulk move between statuses. For example, old "started" and new "new" turns
		// every started row back into a new row, whatever its path.
		ContentValues uploadInfo = new ContentValues();
		uploadInfo.put("downloadfilestatus", newStatus);

		String whereClause = "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString(oldStatus);
		ctx.getContentResolver().update(
				MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
				uploadInfo, whereClause, null);
		Log.e("", "");
	}

	/***
	 * get file details for path and status
	 * 
	 * @param path
	 * @param status
	 * @return
	 */
	public HashMap<String, String> getFileDetailsForPath(String path,
			String status) {
		String where = "downloadsrcfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(path) + " AND "
				+ "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString(status);

		// Stays null when no row has both this path and this status, unlike
		// getFileDetailsForStatus, which returns an empty map.
		HashMap<String, String> fileDetailes = null;

		Cursor cursor = null;

		try {
			cursor = ctx
					.getContentResolver()
					.query(MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
							null, where, null, "_id");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				// Each column index is looked up once, then read from the lowest-_id row. Two more
				// keys appear here than in getFileDetailsForStatus: filename and
				// downloadfileversion.
				int indexSFP = cursor
						.getColumnIndex("downloadsrcfilepath");
				int indexISFS = cursor
						.getColumnIndex("downloadisfromsync");
				int indexDP = cursor
						.getColumnIndex("downloaddestfilepath");
				int indexDIBS = cursor
						.getColumnIndex("device_id_byserver");
				int indexISFSH = cursor
						.getColumnIndex("downloadisfromshare");
				int indexFN = cursor
						.getColumnIndex("filename");
				int indexVS = cursor
						.getColumnIndex("downloadfileversion");

				fileDetailes = new HashMap<String, String>();

				fileDetailes.put(
						"downloadsrcfilepath",
						cursor.getString(indexSFP));
				fileDetailes.put(
						"downloadisfromsync",
						cursor.getString(indexISFS));
				fileDetailes
						.put("downloaddestfilepath",
								cursor.getString(indexDP));
				fileDetailes.put("device_id_byserver",
						cursor.getString(indexDIBS));
				fileDetailes.put(
						"downloadisfromshare",
						cursor.getString(indexISFSH));
				fileDetailes
						.put("filename",
						cursor.getString(indexFN));
				
				fileDetailes.put("downloadfileversion",
						cursor.getString(indexVS));

			}

		} catch (SQLException e) {
			System.out.println("error in query :::" + e);
		} finally {
			// Checks isClosed first, so a cursor that is already closed is not closed a second
			// time.
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return fileDetailes;

	}

}
