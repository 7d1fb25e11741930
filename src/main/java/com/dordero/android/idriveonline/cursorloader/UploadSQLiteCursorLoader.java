package com.dordero.android.idriveonline.cursorloader;

import android.content.Context;
import android.database.Cursor;

import com.dordero.android.idriveonline.util.DBAdapter;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.UploadInfoDB;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Loads rows of the upload table (uploadinfo) with the caller's query, for the upload
 * screens (queue of the app, music and other-files pickers). Nothing is fetched from the server.
 * The Sync and Wi-Fi drive upload loaders do the same over their own tables.
 */
public class UploadSQLiteCursorLoader extends AbstractCursorLoader {

	DBAdapter db = null;
	String rawQuery = null;
	String[] args = null;

	public UploadSQLiteCursorLoader(Context context, UploadInfoDB db, String rawQuery, String[] args) {
		this(context, (DBAdapter) db, rawQuery, args);
	}

	protected UploadSQLiteCursorLoader(Context context, DBAdapter db, String rawQuery, String[] args) {
		super(context);
		this.db = db;
		this.rawQuery = rawQuery;
		this.args = args;
	}

	@Override
	protected Cursor buildCursor() {
		Cursor uploadCursor = null;
		try {
			uploadCursor = db.getDatabaseHelper().getReadableDatabase().rawQuery(rawQuery, args);
			// Counting fills the window here in the background, not later on the main thread.
			if (uploadCursor != null) {
				uploadCursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uploadCursor;
	}

	@Override
	protected FileInfoDB getDb() {
		return null;
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(rawQuery);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(this.args));
	}
}
