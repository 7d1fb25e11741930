/*
 * Reads and writes the local drive file table through the content provider, offering path-prefix
 * queries and counts, inserts, and a table-existence check against the provider's sqlite_master
 * URI. It can also open the database directly so DatabaseHelper can create the backup table for
 * the stored user.
 */
package app.localbackup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import app.cursor.DatabaseHelper;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BaseDatabaseHelper;

public class LocalDriveStore extends BaseDatabaseHelper {
	private Context context;

	public LocalDriveStore(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Opens a writable database through a new DatabaseHelper and has it create the backup table
	 * for the username saved in preferences (empty if none). The database is closed in finally,
	 * and a SQLException is printed rather than thrown.
	 */
	@SuppressWarnings("resource")
	public void resetDatabase(String tableName) {
		try {
			SQLiteDatabase database = null;

			String username = AppPrefs.getInstance().getString("username", "");
			DatabaseHelper dbHelper = new DatabaseHelper(context,
					AppUtils.getVersionCode(context.getApplicationContext()));
			database = dbHelper.getWritableDatabase();
			try {
				dbHelper.createBackupTable(username, database);
			} finally {
				database.close();
			}
		} catch (SQLException e) {
			System.out.println("error in query :::" + e);

		}
	}

	/**
	 * Matches paths that start with prefix, so /sdcard/DCIM becomes LIKE '/sdcard/DCIM%'. Only
	 * quotes are escaped, so a % or _ inside prefix still acts as a wildcard. The caller must
	 * close the returned cursor, which is null if the query throws.
	 */
	public Cursor queryByPathPrefix(String prefix, String tableName) {

		String selectionClause = "localdrivefilepath" + " LIKE "
				+ DatabaseUtils.sqlEscapeString(prefix + "%");
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MyIDriveOnlineProvider.localDriveInfoUri, null, selectionClause, null,
					null);
		} catch (SQLException e) {
			Log.e("Error", e.getMessage());
		}

		return c;
	}

	/**
	 * Counts the same prefix matches and closes the cursor before returning. Returns 0 when
	 * nothing matches or the query fails.
	 */
	public int countByPathPrefix(String prefix, String tableName) {
		Cursor c = null;
		int numofRows = 0;
		String selectionClause = "localdrivefilepath" + " LIKE "
				+ DatabaseUtils.sqlEscapeString(prefix + "%");
		try {
			c = context.getContentResolver().query(MyIDriveOnlineProvider.localDriveInfoUri, null, selectionClause, null,
					null);
			if (null != c && c.getCount() > 0) {
				numofRows = c.getCount();
			}
		} catch (SQLException e) {

		}
		if (null != c) {
			c.close();
		}
		return numofRows;

	}

	public void insert2(ContentValues fileinfo, String tableName) {
		context.getContentResolver().insert(MyIDriveOnlineProvider.localDriveInfoUri, fileinfo);
	}

	/**
	 * Returns true when sqlite_master lists a table with this name, and false otherwise, including
	 * when the query fails. An error from closing a null cursor is swallowed in finally.
	 */
	public boolean tableExists(String tabelName) {
		Cursor cursor = null;
		try {
			String whereclause = "type=" + DatabaseUtils.sqlEscapeString("table") + " AND " + "name="
					+ DatabaseUtils.sqlEscapeString(tabelName);
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.sqliteMasterUri, null, whereclause, null,
					null);
			if (null != cursor && cursor.getCount() > 0) {
				return true;
			}
		} catch (SQLException se) {

		} finally {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
		return false;
	}
}
