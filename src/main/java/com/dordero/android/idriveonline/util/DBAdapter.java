/*
 * Base class for database adapters: the constructor stores the app's version code in a static
 * field, and getDatabaseHelper lazily creates this adapter's DatabaseHelper with that version.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordero.android.idriveonline.cursorloader.DatabaseHelper;

public abstract class DBAdapter {
	protected SQLiteDatabase db;
	private Context context = null;
	private DatabaseHelper DBHelper = null;
	/**
	 * Static, so it is shared by all adapters and set again by each constructor; it stays 0 if the
	 * package lookup fails before any success.
	 */
	public static int version = 0;

	public DBAdapter(Context context) {
		this.context = context;
		try {
			PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(
					this.context.getPackageName(), 0);
			DBAdapter.version = pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that concurrent first calls on the same adapter create only one helper.
	 */
	public synchronized DatabaseHelper getDatabaseHelper() throws SQLException {
		if (DBHelper == null) {
			DBHelper = new DatabaseHelper(context, DBAdapter.version);
		}
		return DBHelper;
	}

}
