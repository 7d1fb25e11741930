/*
 * Runs a raw SQL query against the helper's readable database on the loader's background thread,
 * handing the cursor to the shared base class for delivery and closing. It also records whether
 * the query found any rows.
 */
package app.cursor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

public class SQLiteCursorLoader extends BaseCursorLoader {

	String sql;
	String sortOrder;
	String[] selectionArgs;
	SQLiteOpenHelper dbHelper;
	/**
	 * Becomes "SUCCESS" the first time a load returns at least one row and is never reset. An
	 * empty result leaves the previous value in place, so getStatus stays "" until some load finds
	 * rows.
	 */
	String status = "";
	String errorMessage = null;
	Context context;

	public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String sql, String[] selectionArgs, String sortOrder) {
		super(context);

		this.context = context;
		this.dbHelper = helper;
		this.sql = sql;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
	}

	@Override
	protected Cursor queryCursor() {
		Cursor cursor;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		cursor = db.rawQuery(sql, selectionArgs);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				status = "SUCCESS";
			}
		}

		return cursor;
	}

	public String getStatus() {
		return status;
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
