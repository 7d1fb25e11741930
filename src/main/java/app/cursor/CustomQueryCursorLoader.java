package app.cursor;

import app.localbackup.LocalBackupUploadStore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Gets its rows from LocalBackupUploadStore.queryPendingUploads(sql) rather than from a database
 * helper.
 */
public class CustomQueryCursorLoader extends BaseCursorLoader {

	String sql;
	String[] selectionArgs;
	LocalBackupUploadStore queryService;
	SQLiteOpenHelper dbHelper = null;

	/**
	 * Constructor taking the sql string to run through the given store
	 * @param context android context
	 * @param request local query service instance
	 * @param sql raw sql query
	 * @param selectionArgs arguments for sql query
	 */
	public CustomQueryCursorLoader(Context context, LocalBackupUploadStore request, String sql, String[] selectionArgs) {
		super(context);

		this.sql = sql;
		this.selectionArgs = selectionArgs;
		this.queryService = request;
	}

	@Override
	protected Cursor queryCursor() {
		Cursor cursor = null;

		try
		{
			cursor = queryService.queryPendingUploads(sql);
		} catch (Exception e)
		{
			// Any exception ends up as a null cursor, which the base loader delivers as the
			// result.
			e.printStackTrace();
		}

		return cursor;
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(prefix, fd, writer, args);

		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(sql);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(selectionArgs));
	}
}
