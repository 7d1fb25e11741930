/*
 * Wraps the sync upload info table in insert, delete, update, count and lookup helpers. Each
 * helper builds a SQL WHERE string by joining column names with values quoted by
 * DatabaseUtils.sqlEscapeString, then passes it to the ContentResolver, so selectionArgs is always
 * null. Rows are matched by local file path, destination path, file name, MD5 and a text
 * uploadstatus; the code uses the statuses "0", "1", "new", "started", "failed", "finished" and
 * "cancelled". Queue lookups take the first row ordered by isphoto descending, then by _id. Count
 * methods return the cursor's row count, lookups read only the first row, and every query closes
 * its cursor in a finally block.
 */
package com.dordero.android.idriveonline.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.HashMap;

/**
 * Extends DBAdapter only for open() and the inherited db field; no other method here touches db,
 * and all of them go through the content provider.
 */
public class SyncUploadInfoTable extends DBAdapter {

	/**
	 * Kept so that every method can reach getContentResolver().
	 */
	private Context ctx;

	public SyncUploadInfoTable(Context context) {
		super(context);
		this.ctx = context;

	}

	/**
	 * Opens the database for callers that open the table before use; reads and writes still go
	 * through the content provider.
	 */
	public SyncUploadInfoTable open() throws SQLException {
		// Fills the inherited db field and returns this so calls can be chained. The
		// provider-based methods below work whether or not open() was called.
		db = getDatabaseHelper().getWritableDatabase();
		return this;
	}

	public void insertUploadInfo(ContentValues cv) {

		// The values are passed to the provider as given. Nothing here checks for an existing row,
		// so inserting the same file twice creates two rows unless the caller first checks with
		// one of the isFilePresent methods.
		ContentResolver cr = ctx.getContentResolver();
		cr.insert(MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
		    cv);
	}

	public int deleteUploadTable() {

		ContentResolver cr = ctx.getContentResolver();
		// A null selection matches every row, so this empties the table and returns how many rows
		// were removed.
		return cr.delete(
		    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, null,
		    null);
	}

	public int deleteUploadTableData(String filepath, int uploadID) {

		// Deletes only a row that has this path, is still at status "0" and has this _id. The id
		// is turned into a quoted literal, so uploadID 42 becomes _id='42'. sqlEscapeString
		// doubles embedded quotes, so a path like /sdcard/it's.jpg is written as
		// '/sdcard/it''s.jpg'.
		String selection = "uploadfilepath"
		    + "="
		    + DatabaseUtils.sqlEscapeString(filepath)
		    + " AND "
		    + "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("0")
		    + " AND "
		    + "_id"
		    + "="
		    + DatabaseUtils.sqlEscapeString(String.valueOf(uploadID));
		ContentResolver cr = ctx.getContentResolver();
		return cr.delete(
		    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, selection,
		    null);
	}

	public int deleteUploadfileFilepath(String filepath) {

		// Deletes every row for this local path, whatever its status or destination.
		String selection = "uploadfilepath" + "="
		    + DatabaseUtils.sqlEscapeString(filepath);
		ContentResolver cr = ctx.getContentResolver();
		return cr.delete(
		    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, selection,
		    null);
	}

	/**
	 * 
	 * This method deletes all rows matching the destination path and the
	 * file name (file name compared case-insensitively)
	 * 
	 * @param destPath
	 * @param fileName
	 * @return number of deleted rows
	 */

	public int deleteUploadfileDestnPath_Filename(String destPath,
	    String fileName) {

		// The COLLATE NOCASE comes after the file name literal, so only the file name comparison
		// ignores case. A stored "IMG.JPG" matches "img.jpg", while the destination path must
		// match exactly.
		String selection = "uploaddestpath" + "="
		    + DatabaseUtils.sqlEscapeString(destPath) + " AND "
		    + "uploadfilename" + "="
		    + DatabaseUtils.sqlEscapeString(fileName) + " COLLATE NOCASE";
		ContentResolver cr = ctx.getContentResolver();
		return cr.delete(
		    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, selection,
		    null);
	}

	public int deleteAllUploadTableWithStatus(String status) {

		// Deletes rows with the given status plus every finished or cancelled row. For example,
		// status "1" gives uploadstatus='1' OR uploadstatus='finished' OR
		// uploadstatus='cancelled'. Passing "finished" just repeats one term.
		String selection = "uploadstatus" + "="
		    + DatabaseUtils.sqlEscapeString(status) + " OR "
		    + "uploadstatus" + "="
		    + DatabaseUtils.sqlEscapeString("finished") + " OR "
		    + "uploadstatus" + "="
		    + DatabaseUtils.sqlEscapeString("cancelled");
		ContentResolver cr = ctx.getContentResolver();

		int i = cr.delete(
		    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, selection,
		    null);

		return i;
	}

	/**
	 * Counts every row in the table, whatever its status.
	 */
	public int getTotalFileForUpload() {
		int totalFiles = 0;

		String[] selectionArgs = null;
		String selection = null;

		ContentResolver cr = ctx.getContentResolver();

		Cursor cursor = null;
		try {

			// A null projection and null selection fetch all columns of all rows; only getCount()
			// is used.
			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					totalFiles = cursor.getCount();

				}
			}

		}

		catch (SQLException ex) {

			// Only SQLException is caught here; the finally block still closes the cursor before
			// the 0 default is returned. Any other exception propagates to the caller.
			return totalFiles;

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		return totalFiles;

	}

	public int getFilePathForStatusCount(String status) {
		int totalFiles = 0;

		// Exact match on one status. For example, "failed" counts only rows whose uploadstatus is
		// 'failed'.
		String selection = "uploadstatus"
		    + "=" + DatabaseUtils.sqlEscapeString(status);
		String[] selectionArgs = null;

		ContentResolver cr = ctx.getContentResolver();

		Cursor cursor = null;
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {

					totalFiles = cursor.getCount();

				}
			}

		}

		catch (SQLException ex) {

			return totalFiles;

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		return totalFiles;

	}

	public int getFilesSyncUpload(String status) {
		int totalFiles = 0;

		// Counts rows with the given status plus rows already marked 'started'. For example, "new"
		// counts the new rows and the started rows together.
		String selection = "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString(status)
		    + " OR "
		    + "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("started");
		String[] selectionArgs = null;

		ContentResolver cr = ctx.getContentResolver();

		Cursor cursor = null;
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {

					totalFiles = cursor.getCount();

				}
			}

		}

		catch (SQLException ex) {

			return totalFiles;

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		return totalFiles;

	}

	public int getTotalFilesInQueue(String status) {
		int totalFiles = 0;

		// The selection is a fixed set of four statuses: '0', 'started', 'new' and 'failed'. The
		// count covers every row that is waiting, in progress or failed.
		String selection = "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("0")
		    + " OR "
		    + "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("started")
		    + " OR "
		    + "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("new")
		    + " OR "
		    + "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("failed");

		String[] selectionArgs = null;

		ContentResolver cr = ctx.getContentResolver();

		Cursor cursor = null;
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					totalFiles = cursor.getCount();

				}
			}

		}

		catch (SQLException ex) {

			return totalFiles;

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		return totalFiles;

	}

	public int getTotalFilesUploaded(String status) {
		int totalFiles = 0;

		// The selection is a fixed pair: '1' and 'finished' both count as uploaded.
		String selection = "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("1")
		    + " OR "
		    + "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("finished");

		String[] selectionArgs = null;

		ContentResolver cr = ctx.getContentResolver();

		Cursor cursor = null;
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					totalFiles = cursor.getCount();

				}
			}

		}

		catch (SQLException ex) {

			return totalFiles;

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		return totalFiles;

	}

	public boolean updateUploadDateTime(String filename, String datetime,
	    String status, String destpath) {
		// Only the date-time and status columns change; other columns of the matched rows stay as
		// they were.
		ContentValues update_values = new ContentValues();
		update_values.put("uploaddatetime", datetime);
		update_values.put("uploadstatus", status);
		int i = 0;

		// The filename argument is compared with the uploadfilepath column, together with an exact
		// destination path. Every row with that path and destination is updated, not just the
		// first.
		String selctn = "uploadfilepath" + "="
		    + DatabaseUtils.sqlEscapeString(filename) + " AND "
		    + "uploaddestpath" + "="
		    + DatabaseUtils.sqlEscapeString(destpath);
		ContentResolver cr = ctx.getContentResolver();
		i = cr.update(
		    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
		    update_values, selctn, null);

		// Logs the number of updated rows before it is turned into a boolean.
		AppLogger.log(ctx, "updateUploadDateTime i = " + i);

		// True when at least one row matched. Zero rows, because of a wrong path or destination,
		// gives false.
		if (i > 0) {
			return true;
		}

		return false;

	}

	public String getNextUploadFilePath() {
		String path = null;

		// Only status '0' rows are candidates here; 'new' rows are ignored, unlike in
		// getNextUploadFilePathDetails.
		String selctn = "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("0");

		Cursor cursor = null;

		ContentResolver cr = ctx.getContentResolver();
		try {

			// The sort puts rows with the larger isphoto value first, then the lowest _id. With
			// rows (_id 3, isphoto 0) and (_id 7, isphoto 1), row 7 comes first.
			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selctn, null, "isphoto DESC, " + "_id");

			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					int idxUploadfilepath = cursor
					    .getColumnIndex("uploadfilepath");

					// Only the first row after sorting is read, so the result is the single next
					// file. It is null when the table has no matching row.
					path = cursor.getString(idxUploadfilepath);

				}
			}

		}

		catch (SQLException ex) {

			return path;

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		return path;

	}

	public HashMap<String, String> getNextUploadFilePathDetails() {
		HashMap<String, String> hashMap = null;
		String path = null;

		String uploadpath = null;

		// Status '0' and status 'new' rows both count as pending for this lookup.
		String selctn = "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("0")
		    + " OR "
		    + "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString("new");

		Cursor cursor = null;

		ContentResolver cr = ctx.getContentResolver();
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selctn, null, "isphoto DESC, " + "_id");

			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					int idxUploadfilepath = cursor
					    .getColumnIndex("uploadfilepath");

					int idxuploadDestpath = cursor
					    .getColumnIndex("uploaddestpath");

					path = cursor.getString(idxUploadfilepath);

					uploadpath = cursor.getString(idxuploadDestpath);

					// The map is created only when a row matched, so a null return means nothing
					// is pending. The keys "path" and "uploadpath" hold the local file path and
					// the destination path.
					hashMap = new HashMap<String, String>();
					hashMap.put("path", path);
					hashMap.put("uploadpath", uploadpath);
				}
			}

		}

		catch (SQLException ex) {

			return hashMap;

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		return hashMap;

	}

	public HashMap<String, String> getNextUploadFilePathDetailsStatusStarted() {
		HashMap<String, String> hashMap = null;
		String path = null;
		String uploadpath = null;

		// Picks the first row with status 'started', using the same photo-first, then _id order.
		// This can return an upload that was already in progress.
		String selctn = "uploadstatus"
		    + "="
		    + DatabaseUtils
		        .sqlEscapeString("started");

		Cursor cursor = null;

		ContentResolver cr = ctx.getContentResolver();
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selctn, null, "isphoto DESC, " + "_id");

			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					int idxUploadfilepath = cursor
					    .getColumnIndex("uploadfilepath");

					int idxuploadDestpath = cursor
					    .getColumnIndex("uploaddestpath");

					path = cursor.getString(idxUploadfilepath);

					uploadpath = cursor.getString(idxuploadDestpath);

					hashMap = new HashMap<String, String>();
					hashMap.put("path", path);
					hashMap.put("uploadpath", uploadpath);
				}
			}

		}

		catch (SQLException ex) {

			return hashMap;

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		return hashMap;

	}

	public String getDownloadStatusForPath(String filepath) {
		String path = null;

		String selctn = "uploadfilepath" + "="
		    + DatabaseUtils.sqlEscapeString(filepath);

		Cursor cursor = null;

		ContentResolver cr = ctx.getContentResolver();
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selctn, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					// The value read is the uploadstatus column, so the method returns the status
					// string of the first row with this local path. It returns null when no row
					// matches or a SQLException occurs.
					int idxUploadfilepath = cursor
					    .getColumnIndex("uploadstatus");

					path = cursor.getString(idxUploadfilepath);

				}
			}

		}

		catch (SQLException ex) {

			return path;

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		return path;

	}

	public HashMap<String, String> getFileDetailsForPath(String uploadfilepath,
	    String uploadStatus) {

		// Created before the query, so when no row matches the caller gets an empty map rather
		// than null.
		HashMap<String, String> hashMap = new HashMap<String, String>();

		String selctn = "uploadfilepath"
		    + "=" + DatabaseUtils.sqlEscapeString(uploadfilepath) + " AND "
		    + "uploadstatus" + "="
		    + DatabaseUtils.sqlEscapeString(uploadStatus);

		Cursor cursor = null;

		ContentResolver cr = ctx.getContentResolver();

		try {

			// Sorted by _id, so when several rows share the path and status, the oldest one
			// supplies the details.
			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selctn, null, "_id");

			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();

					int idxUploadfilepath = cursor
					    .getColumnIndex("uploadfilename");

					int idxfileSize = cursor
					    .getColumnIndex("uploadfilesize");

					int idxuploadDestpath = cursor
					    .getColumnIndex("uploaddestpath");

					int idxfileOrientation = cursor
					    .getColumnIndex("uploadfileornt");

					int idxfilemd5 = cursor
					    .getColumnIndex("uploadfilemd5");

					int idxfiledatetime = cursor
					    .getColumnIndex("uploaddatetime");

					int idxfileLocation = cursor
					    .getColumnIndex("uploadlocation");

					String path = cursor.getString(idxUploadfilepath);

					String filesize = cursor.getString(idxfileSize);

					String uploadPath = cursor.getString(idxuploadDestpath);

					String orientation = cursor.getString(idxfileOrientation);

					String filemd5 = cursor.getString(idxfilemd5);

					String dateTime = cursor.getString(idxfiledatetime);

					String location = cursor.getString(idxfileLocation);

					// The "filename" key holds the uploadfilename column, and the seven keys map
					// to the seven columns read above. A column missing from the provider's result
					// makes getString fail with an exception that is not a SQLException.
					hashMap.put("filename", path);
					hashMap.put("filesize", filesize);
					hashMap.put("uploadpath", uploadPath);
					hashMap.put("fileornt", orientation);
					hashMap.put("filemd5", filemd5);
					hashMap.put("filedate", dateTime);
					hashMap.put("filelocation", location);

				}
			}

		}

		catch (SQLException ex) {

			return hashMap;

		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}
		}
		return hashMap;

	}

	/**
	 * Checks whether a row exists for the given file path, status and
	 * destination path
	 *
	 * @param filename
	 * @param status
	 * @param destpath
	 * @return true if at least one row matches
	 */

	public boolean isFilePresent(String filename, String status,
	    String destpath) {
		boolean isPresent = false;

		// All three conditions must hold. For example, ("/a.jpg", "0", "/Photos") matches only a
		// row with exactly that path, status '0' and destination '/Photos'.
		String selection = "uploadfilepath"
		    + "=" + DatabaseUtils.sqlEscapeString(filename) + " AND "
		    + "uploadstatus" + "="
		    + DatabaseUtils.sqlEscapeString(status) + " AND "
		    + "uploaddestpath" + "="
		    + DatabaseUtils.sqlEscapeString(destpath);

		ContentResolver cr = ctx.getContentResolver();

		String[] selectionArgs = null;
		Cursor cursor = null;
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selection, selectionArgs, null);

			if (cursor != null) {
				cursor.moveToFirst();

				if (cursor.getCount() > 0) {
					isPresent = true;
				}

			}

		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception ignoreE) {
			}
		}

		return isPresent;
	}

	/**
	 * Checks whether a row exists for the given file name, status and
	 * destination path
	 * 
	 * @param filename
	 * @param status
	 * @param destPath
	 * @return true if at least one row matches
	 */

	public boolean isFilePresentinDbWithFilename(String filename,
	    String status, String destPath) {
		boolean isPresent = false;

		// Same check as isFilePresent, but it matches the stored file name instead of the full
		// local path. The comparison is case-sensitive, unlike the delete by destination and file
		// name.
		String selection = "uploadfilename"
		    + "=" + DatabaseUtils.sqlEscapeString(filename) + " AND "
		    + "uploadstatus" + "="
		    + DatabaseUtils.sqlEscapeString(status) + " AND "
		    + "uploaddestpath" + "="
		    + DatabaseUtils.sqlEscapeString(destPath);

		ContentResolver cr = ctx.getContentResolver();

		String[] selectionArgs = null;
		Cursor cursor = null;
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selection, selectionArgs, null);

			if (cursor != null) {
				cursor.moveToFirst();

				if (cursor.getCount() > 0) {
					isPresent = true;
				}

			}

		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception ignoreE) {
			}
		}

		return isPresent;
	}

	/**
	 * Checks whether a row exists for the given destination path, MD5 and
	 * status
	 * 
	 * @param destPath
	 * @param md5
	 * @param status
	 * @return true if at least one row matches
	 */

	public boolean isFilePresentinDbWithUploadpath(String destPath, String md5,
	    String status) {
		boolean isPresent = false;

		// Matches on content hash rather than name, so a file already queued under a different
		// name but with the same MD5, status and destination is reported as present.
		String selection = "uploadfilemd5"
		    + "=" + DatabaseUtils.sqlEscapeString(md5) + " AND "
		    + "uploadstatus" + "="
		    + DatabaseUtils.sqlEscapeString(status) + " AND "
		    + "uploaddestpath" + "="
		    + DatabaseUtils.sqlEscapeString(destPath);

		ContentResolver cr = ctx.getContentResolver();

		String[] selectionArgs = null;
		Cursor cursor = null;
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selection, selectionArgs, null);

			if (cursor != null) {
				cursor.moveToFirst();

				if (cursor.getCount() > 0) {
					isPresent = true;
				}

			}

		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception ignoreE) {
			}
		}

		return isPresent;
	}

	/**
	 * Checks whether a row exists for the given destination path and status
	 * 
	 * @param destPath
	 * @param status
	 * @return true if at least one row matches
	 */

	public boolean isFilePresentinDbWithUploadpath(String destPath,
	    String status) {
		boolean isPresent = false;

		// Matches rows with this status whose destination equals destPath.
		String selection = "uploadstatus"
		    + "=" + DatabaseUtils.sqlEscapeString(status) + " AND "
		    + "uploaddestpath" + "="
		    + DatabaseUtils.sqlEscapeString(destPath) + " AND "
		    + "uploaddestpath" + "="
		    + DatabaseUtils.sqlEscapeString(destPath);

		ContentResolver cr = ctx.getContentResolver();

		String[] selectionArgs = null;
		Cursor cursor = null;
		try {

			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
			    null, selection, selectionArgs, null);

			if (cursor != null) {
				cursor.moveToFirst();

				if (cursor.getCount() > 0) {
					isPresent = true;
				}

			}

		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception ignoreE) {
			}
		}

		return isPresent;
	}

	// Update the Table
	public int updateRow(String filepath, ContentValues upload_values) {
		// Applies the values to every row with this local path, whatever its status or
		// destination, and returns how many rows changed.
		String whereClause = "uploadfilepath"
		    + " = " + DatabaseUtils.sqlEscapeString(filepath);
		int rows = ctx.getContentResolver().update(
		    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME,
		    upload_values, whereClause, null);

		return rows;

	}

	public UploadStatus getUploadIdForfilepath(String filepath, String status) {
		// Builds, for example, uploadfilepath = '/a.jpg' AND uploadstatus <> '1', which finds a
		// row for the file in any other status.
		String whereClause = "uploadfilepath"
		    + " = " + DatabaseUtils.sqlEscapeString(filepath);

		// skip rows with the given status
		String usb = "uploadstatus"
		    + " <> " + DatabaseUtils.sqlEscapeString(status);

		whereClause += (" AND " + usb);

		// The query runs outside the try, so an exception thrown by the query itself reaches the
		// caller. Only cursor reading is guarded.
		Cursor cursor = ctx.getContentResolver().query(
		    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, null,
		    whereClause, null, null);

		UploadStatus uploadStatus = null;
		try {
			// moveToFirst() is false on an empty cursor, so the result stays null when no row
			// qualifies. With several matches, only the first in the provider's default order is
			// used.
			if (cursor != null && cursor.moveToFirst()) {
				uploadStatus = new UploadStatus();
				uploadStatus.uploadID = cursor.getString(cursor
				    .getColumnIndex("uploadid"));
				uploadStatus.uploadAuth = cursor
				    .getString(cursor
				        .getColumnIndex("uploadauth"));

			}
		} catch (Exception e) {
			// Errors while reading the columns are printed and the method returns null, as it does
			// for no match.
			e.printStackTrace();

		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception ignoreE) {
			}
		}

		return uploadStatus;

	}

	public Boolean getStatus(String fileName, String destpath) {

		// File name and destination are both exact, case-sensitive matches.
		String whereClause = "uploadfilename"
		    + " = "
		    + DatabaseUtils.sqlEscapeString(fileName)
		    + " AND "
		    + "uploaddestpath"
		    + "="
		    + DatabaseUtils.sqlEscapeString(destpath);
		Cursor cursor = ctx.getContentResolver().query(
		    MyIDriveOnlineProvider.CONTENT_URI_SYNC_UPLOAD_INFO_TABLE_NAME, null,
		    whereClause, null, null);

		// Starts as false and is never changed, so the only way to get true is the early return
		// below.
		Boolean status = false;
		try {
			if (cursor != null && cursor.moveToFirst()) {

				cursor.getString(cursor.getColumnIndex("uploadfilename"));

				String uploadStatus = cursor
				    .getString(cursor
				        .getColumnIndex("uploadstatus"));

				// True only when the first matching row's uploadstatus is "1"; case-insensitive
				// equality makes no difference for a digit. A null status throws here, is caught
				// below, and leaves the result false.
				if (uploadStatus.equalsIgnoreCase("1")) {
					// Returning from inside try still runs the finally block, so the cursor is
					// closed on this path too.
					return true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception ignoreE) {
			}
		}
		return status;

	}

	public boolean isFilePresentinDb(String filename, String status,
	    String referenceFolder, String chk) {
		boolean isPresent = false;

		// This selection uses the columns filename, referencefolder and chk instead of the upload
		// columns, together with uploadstatus.
		String selection = "filename"
		    + "="
		    + DatabaseUtils.sqlEscapeString(filename)
		    + " AND "
		    + "uploadstatus"
		    + "="
		    + DatabaseUtils.sqlEscapeString(status)
		    + " AND "
		    + "referencefolder"
		    + "="
		    + DatabaseUtils.sqlEscapeString(referenceFolder)
		    + " AND "
		    + "chk"
		    + "="
		    + DatabaseUtils.sqlEscapeString(chk);

		ContentResolver cr = ctx.getContentResolver();

		String[] selectionArgs = null;
		Cursor cursor = null;
		try {

			// Queries the sync file info URI, not the sync upload info URI used by the other
			// methods, so it checks a different table.
			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_SYNC_FILE_INFO_TABLE, null,
			    selection, selectionArgs, null);

			if (cursor != null) {
				cursor.moveToFirst();

				if (cursor.getCount() > 0) {
					isPresent = true;
				}

			}

		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception ignoreE) {
			}
		}

		return isPresent;
	}

	public String getDestinationPathFromSyncUploadInfo(String filepath) {
		String path = null;

		String selctn = "uploadfilepath" + "="
		    + DatabaseUtils.sqlEscapeString(filepath);

		Cursor cursor = null;

		ContentResolver cr = ctx.getContentResolver();
		try {

			// Queries the upload info URI, not the sync upload info URI, and returns the first
			// matching row's uploaddestpath. It returns null when no row matches.
			cursor = cr.query(
			    MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null,
			    selctn, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {

					// getCount() > 0 already ensures a first row, so this moveToFirst() check only
					// guards the read.
					if (cursor.moveToFirst()) {

						int idxUploadfilepath = cursor
						    .getColumnIndex("uploaddestpath");

						path = cursor.getString(idxUploadfilepath);
					}

				}
			}

		}

		catch (SQLException ex) {

			return path;

		} finally {
			try {
				// Closes the cursor only if it is still open. Any error while closing is ignored,
				// so it cannot replace the value being returned.
				if (cursor != null && cursor.isClosed() == false) {
					cursor.close();
				}
			} catch (Exception ex) {
			}
		}
		return path;

	}

}
