/*
 * Reads and writes rows of the local-drive file table through the app's content provider, matching
 * rows by their localdrivefilepath column. It also checks for that table in sqlite_master and
 * creates it through DatabaseHelper. The query methods return provider cursors that the caller
 * must close, while the count and table-check methods close their own cursors.
 */
package com.dordero.android.localbackup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.dordero.android.idriveonline.cursorloader.DatabaseHelper;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.DBAdapter;
import com.dordero.android.idriveonline.util.Utility;

public class LocalDriveInfoDB extends DBAdapter {
	private Context ctx;

	public LocalDriveInfoDB(Context context) {
		super(context);
		this.ctx = context;
	}

	public void insertFileInfo(ContentValues newValues, String sqliteTablename) {
		ctx.getContentResolver().insert(MyIDriveOnlineProvider.CONTENT_URI_LOCALDRIVE_INFO_TABLE, newValues);
	}

	/**
	 * Matches one exact path. sqlEscapeString quotes the value and doubles any single quote, so a
	 * path like it's.txt still forms a valid literal. The method returns the number of rows the
	 * provider reports as deleted.
	 */
	public long deleteFileInfo(String filePath, String sqliteTablename) {
		String where = "localdrivefilepath = " + DatabaseUtils.sqlEscapeString(filePath);
		return ctx.getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_LOCALDRIVE_INFO_TABLE, where, null);
	}

	/**
	 * Returns true only when a cursor comes back with at least one matching row. A failed query, a
	 * null cursor or an empty result all give false.
	 */
	public boolean isTablePresent(String tabname) {
		boolean result = false;
		String where = "type=" + DatabaseUtils.sqlEscapeString("table") + " AND "
				+ "name=" + DatabaseUtils.sqlEscapeString(tabname);
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_SQLITE_MASTER_TABLE, null,
					where, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					result = true;
				}
			}
		} catch (SQLException ex) {
		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Creates the table for the username saved in IDrivePrefFile, or for an empty string if none
	 * is stored. The helper is closed in finally even when creation throws.
	 */
	public void createLocalDrivetable(String filterString) {
		try {
			SharedPreferences settings = ctx.getSharedPreferences("IDrivePrefFile", 0);
			String username = settings.getString("username", "");
			DatabaseHelper helper = new DatabaseHelper(ctx, Utility.getVersion(ctx.getApplicationContext()));
			try {
				helper.createTableLocalDriveInfo(username, helper.getWritableDatabase());
			} finally {
				helper.close();
			}
		} catch (SQLException ex) {
			System.out.println("error in query :::" + ex);
		}

	}

	/**
	 * Prefix match. escapeLike makes % and _ in the path literal, so "/sdcard/a_b" matches
	 * "/sdcard/a_b/x" but not "/sdcard/axb/x". The method returns null if the query throws, and
	 * the caller owns the returned cursor.
	 */
	public Cursor get_files_commonpath(String commonpath, String sqliteTablename) {
		String where = "localdrivefilepath LIKE ? ESCAPE '\\'";
		String[] args = new String[] { escapeLike(commonpath) + "%" };
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_LOCALDRIVE_INFO_TABLE, null,
					where, args, null);
		} catch (SQLException ex) {
			Log.e("Error", ex.getMessage());
		}
		return cursor;
	}

	/**
	 * Substring match on the path. Only quoting is applied, so any % or _ inside commonpath still
	 * acts as a LIKE wildcard.
	 */
	public Cursor get_files_commonpath_specificdevice(String commonpath, String sqliteTablename) {
		Cursor cursor = null;
		String where = "localdrivefilepath LIKE "
				+ DatabaseUtils.sqlEscapeString("%" + commonpath + "%");
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_LOCALDRIVE_INFO_TABLE, null,
					where, null, null);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return cursor;

	}

	/**
	 * Counts rows using the same prefix rule as get_files_commonpath. It returns 0 when the query
	 * fails or nothing matches.
	 */
	public int get_files_commonpath_count(String commonpath, String sqliteTablename) {
		int resultval = 0;
		Cursor cursor = null;
		String where = "localdrivefilepath LIKE ? ESCAPE '\\'";
		String[] args = new String[] { escapeLike(commonpath) + "%" };
		try {
			cursor = ctx.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_LOCALDRIVE_INFO_TABLE, null,
					where, args, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					resultval = cursor.getCount();
				}
			}
		} catch (SQLException ex) {

		}
		if (cursor != null)
			cursor.close();
		return resultval;

	}

	/**
	 * The backslash is replaced first, so the escapes added for % and _ are not doubled again. For
	 * example, 50%_a becomes 50\%\_a.
	 */
	private static String escapeLike(String s) {
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
