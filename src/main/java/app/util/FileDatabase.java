/*
 * Reads and changes file records through the content resolver, all on the single provider URI
 * searchInfoUri. A record is identified by its filename plus its referencefolder, and each WHERE
 * clause is built by quoting values with DatabaseUtils.sqlEscapeString and passing no selection
 * arguments. Readers open a cursor, read only the first matching row and close it in finally.
 * Errors are caught, so a failed read returns a default instead of throwing: null, an empty string
 * or "0", depending on the method. Writers return the provider's row count or turn it into a
 * boolean.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.provider.BaseColumns;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.HashMap;

public class FileDatabase extends BaseDatabaseHelper {
	/**
	 * Held from the constructor and used for every getContentResolver call, so it must outlive
	 * this object's use.
	 */
	Context context;

	public FileDatabase(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * deleting all the file records.
	 */
	public int deleteAll() {
		// A null selection matches every row, so this empties the table behind the URI and returns
		// the number of rows removed.
		return context.getContentResolver().delete(
				MyIDriveOnlineProvider.searchInfoUri, null, null);
	}

	/**
	 * deleting file record by relative folder and file name.
	 * 
	 * @return deleted filecount
	 */
	public int deleteFile(String folder, String fileName) {
		// sqlEscapeString wraps a value in single quotes and doubles any quote inside it, so it's
		// becomes 'it''s'; unlike updateFileIgnoreCase, no COLLATE NOCASE is added.
		String where = "filename" + "=" + DatabaseUtils.sqlEscapeString(fileName)
				+ " AND " + "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(folder);
		return context.getContentResolver().delete(
				MyIDriveOnlineProvider.searchInfoUri, where, null);
	}

	/**
	 * counting the file type.
	 * 
	 * @return count value
	 */
	public String countByType(String fileType) {
		// The count is returned as text and stays "0" on a caught SQLException, a null cursor or
		// zero rows; for example, three matching rows give "3".
		String count = "0";
		String where = "filetype" + "=" + DatabaseUtils.sqlEscapeString(fileType);
		Cursor cursor = null;
		try {
			cursor = context
					.getContentResolver()
					.query(MyIDriveOnlineProvider.searchInfoUri, null, where,
							null, null);
		} catch (SQLException e) {
		}
		if (cursor == null)
			return count;
		// The query asks for all columns (null projection) only to read the row count.
		int size = cursor.getCount();
		cursor.close();
		if (size > 0) {
			count = size + "";
		}
		return count;
	}

	/**
	 * getting hashmap for the file record.
	 * 
	 * @return filerecord
	 */
	public HashMap<String, String> getFileInfo(String folder, String filename) {
		Cursor cursor = null;
		// Stays null when no row matches, so callers can tell a missing record from one with empty
		// values.
		HashMap<String, String> dbdata = null;
		String where = "filename" + "=" + DatabaseUtils.sqlEscapeString(filename)
				+ " AND " + "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(folder);
		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.searchInfoUri, null, where, null,
					null);
			// Only the first matching row is read; any further rows with the same name and folder
			// are ignored.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				dbdata = new HashMap<String, String>();
				// Map keys equal the column names; if a getString call threw, the catch below
				// would return the map filled so far rather than null.
				dbdata.put("filename",
						cursor.getString(cursor.getColumnIndex("filename")));
				dbdata.put("filetype",
						cursor.getString(cursor.getColumnIndex("filetype")));
				dbdata.put("contentlength",
						cursor.getString(cursor.getColumnIndex("contentlength")));
				dbdata.put("referencefolder", cursor.getString(cursor
						.getColumnIndex("referencefolder")));
				dbdata.put("version",
						cursor.getString(cursor.getColumnIndex("version")));
				dbdata.put("lastmodifieddate", cursor.getString(cursor
						.getColumnIndex("lastmodifieddate")));
				dbdata.put("hasthumbnail",
						cursor.getString(cursor.getColumnIndex("hasthumbnail")));
				dbdata.put(
						"device_id_byserver",
						cursor.getString(cursor
								.getColumnIndex("device_id_byserver")));
				dbdata.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
			}
		} catch (Exception e) {
		} finally {
			// The cursor is closed on every path, including after a caught exception.
			if (cursor != null)
				cursor.close();
		}
		return dbdata;
	}

	/**
	 * returns the file modified date.
	 * 
	 * @return last modified date, or an empty string if not found
	 */
	public String getLastModified(String filename, String folder) {
		// The default here is an empty string, while getVersion and getShortcutFlag default to
		// null.
		String dbDate = "";

		// The parameters arrive as (filename, folder), the reverse of deleteFile(folder,
		// fileName), so the order must be watched at call sites.
		String where = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(folder) + " AND " + "filename"
				+ "=" + DatabaseUtils.sqlEscapeString(filename);
		Cursor cursor = null;
		try {
			String[] columns = { BaseColumns._ID, "lastmodifieddate" };
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.searchInfoUri, columns, where, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				dbDate = cursor.getString(cursor
						.getColumnIndex("lastmodifieddate"));
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return dbDate;
	}

	/**
	 * args[0] is the file name, args[1] the folder and args[2] an optional isfromsync value.
	 * Exactly two arguments skip the sync filter; any other count reads args[2], so
	 * getFileDetails("a.jpg", "/Photos", "1") adds isfromsync='1'. Fewer than two arguments throw
	 * ArrayIndexOutOfBoundsException here, before the try.
	 */
	public HashMap<String, String> getFileDetails(String... args) {
		HashMap<String, String> result = null;
		String where = null;
		if (args.length == 2) {
			where = "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString(args[1]) + " AND " + "filename"
					+ "=" + DatabaseUtils.sqlEscapeString(args[0]);
		} else {
			where = "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString(args[1]) + " AND " + "filename"
					+ "=" + DatabaseUtils.sqlEscapeString(args[0]) + " AND "
					+ "isfromsync" + "=" + DatabaseUtils.sqlEscapeString(args[2]);
		}
		Cursor cursor = null;
		try {
			// These five columns are the only keys put into the result map.
			String[] columns = { "version", "contentlength", "lastmodifieddate",
					"device_id_byserver", "chk" };
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.searchInfoUri, columns, where, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				result = new HashMap<String, String>();
				cursor.moveToFirst();
				String version = cursor.getString(cursor
						.getColumnIndex("version"));
				result.put("version", version);
				String contentLength = cursor.getString(cursor
						.getColumnIndex("contentlength"));
				result.put("contentlength", contentLength);
				String lastModifiedDate = cursor.getString(cursor
						.getColumnIndex("lastmodifieddate"));
				result.put("lastmodifieddate", lastModifiedDate);
				String device_id_string = cursor.getString(cursor
						.getColumnIndex("device_id_byserver"));
				result.put("device_id_byserver", device_id_string);
				String chk = cursor.getString(cursor.getColumnIndex("chk"));
				result.put("chk", chk);
				cursor.close();
			}
		} catch (Exception e) {
			// Unlike getFileInfo, any exception discards a partly filled map and returns null.
			result = null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * return the version column value from the table.
	 * 
	 * @return version of the file
	 */
	public String getVersion(String filename, String folder) {
		// Null when no row matches or the query fails.
		String dbVersion = null;
		String where = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(folder) + " AND " + "filename"
				+ "=" + DatabaseUtils.sqlEscapeString(filename);
		Cursor cursor = null;
		try {
			String[] columns = { BaseColumns._ID, "version" };
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.searchInfoUri, columns, where, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				dbVersion = cursor.getString(cursor.getColumnIndex("version"));
				cursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return dbVersion;
	}

	/**
	 * returns the value of shortcut field for the file from the table.
	 * 
	 * @return value of shortcut field of the file
	 */
	public String getShortcutFlag(String filename, String folder) {
		// Returns the isshortcut value exactly as stored, with no conversion to a boolean.
		String dbShortcut = null;
		String where = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(folder) + " AND " + "filename"
				+ "=" + DatabaseUtils.sqlEscapeString(filename);
		Cursor cursor = null;
		try {
			String[] columns = { BaseColumns._ID, "isshortcut" };
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.searchInfoUri, columns, where, null,
					null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				dbShortcut = cursor.getString(cursor
						.getColumnIndex("isshortcut"));
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return dbShortcut;
	}

	/**
	 * get thumbnail details.
	 * 
	 * @return cursor over the records that have a thumbnail
	 */
	public Cursor getThumbnailCursor() {
		Cursor cursor = null;
		// The flag must be exactly 'Y', quoted as a SQL literal.
		String whereFields = "hasthumbnail" + "="
				+ DatabaseUtils.sqlEscapeString("Y");
		try {
			// COLLATE NOCASE applies only to filename, so rows sort by filetype in default order,
			// then by filename ignoring case. The caller owns the returned cursor and must close
			// it.
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.searchInfoUri, null, whereFields,
					null, "filetype" + " ," + "filename" + " COLLATE NOCASE ASC");
		} catch (SQLException e) {
		}
		// Null when the query threw SQLException or the provider gave no cursor.
		return cursor;
	}

	/**
	 * insert file into db
	 */
	public void insertFile(ContentValues value) {
		// The Uri returned by insert is discarded, so callers get no confirmation of the new row.
		context.getContentResolver().insert(
				MyIDriveOnlineProvider.searchInfoUri, value);
	}

	/**
	 * check for any available Thumbnail file.
	 * 
	 * @return bool value true if there is an thumbnail available else false
	 */
	public boolean hasThumbnails() {
		String whereFields = "hasthumbnail" + "="
				+ DatabaseUtils.sqlEscapeString("Y");
		int count = 0;
		Cursor cursor = null;
		try {
			String[] column = { BaseColumns._ID, "filename" };
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.searchInfoUri, column, whereFields,
					null, null);
			// The count stays 0 when the query throws SQLException, which makes the method return
			// false.
			count = cursor.getCount();
		} catch (SQLException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// True only when at least one row has hasthumbnail='Y'.
		return count <= 0 ? false : true;
	}

	/**
	 * updates file table, matching the file name without case.
	 * 
	 * @return if file is updated properly return true else false.
	 */
	public boolean updateFileIgnoreCase(ContentValues fileInfo,
			String folderPath, String fileName) {
		// COLLATE NOCASE binds only to the filename comparison, so a stored "photo.jpg" matches
		// "Photo.JPG", but the folder must still match exactly.
		String where = "filename" + "="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " COLLATE NOCASE AND " + "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(folderPath);
		// Every matching row is updated, not just the first; the result is true when the provider
		// reports at least one changed row.
		int result = context.getContentResolver().update(
				MyIDriveOnlineProvider.searchInfoUri, fileInfo, where, null);
		if (result > 0) {
			return true;
		}
		return false;
	}

	/**
	 * updates file table.
	 * 
	 * @return if file is updated properly return true else false.
	 */
	public boolean updateFile(ContentValues fileInfo, String folderPath,
			String fileName) {
		// This is the exact-name counterpart of updateFileIgnoreCase, with the same return rule.
		String where = "filename" + "=" + DatabaseUtils.sqlEscapeString(fileName)
				+ " AND " + "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(folderPath);
		int result = context.getContentResolver().update(
				MyIDriveOnlineProvider.searchInfoUri, fileInfo, where, null);
		if (result > 0) {
			return true;
		}
		return false;
	}
}
