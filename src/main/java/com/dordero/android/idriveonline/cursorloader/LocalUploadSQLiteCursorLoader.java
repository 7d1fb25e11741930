package com.dordero.android.idriveonline.cursorloader;

import android.content.ContentValues;
import android.content.Context;

import com.dordero.android.localbackup.LocalBackupUploadInfoDB;

/**
 * Loads rows of the Wi-Fi drive upload table (LocalBackupUploadInfoDB) with the caller's query, and writes
 * to it in the background (insert, delete), loading again afterwards.
 */
public class LocalUploadSQLiteCursorLoader extends UploadSQLiteCursorLoader {

	public LocalUploadSQLiteCursorLoader(Context context, LocalBackupUploadInfoDB db, String rawQuery, String[] args) {
		super(context, db, rawQuery, args);
	}

	public void insert(String table, String nullColumnHack, ContentValues values) {
		new InsertTask(this).execute(table, nullColumnHack, values);
	}

	public void delete(String table, String whereClause, String[] whereArgs) {
		new DeleteTask(this).execute(table, whereClause, whereArgs);
	}

	/** Arguments: table, nullColumnHack, values. */
	private class InsertTask extends ContentChangingTask<Object, Void, Void> {
		InsertTask(LocalUploadSQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			db.getDatabaseHelper().getWritableDatabase().insert((String) params[0], (String) params[1],
					(ContentValues) params[2]);
			return null;
		}
	}

	/** Arguments: table, whereClause, whereArgs. */
	private class DeleteTask extends ContentChangingTask<Object, Void, Void> {
		DeleteTask(LocalUploadSQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			db.getDatabaseHelper().getWritableDatabase().delete((String) params[0], (String) params[1],
					(String[]) params[2]);
			return null;
		}
	}
}
