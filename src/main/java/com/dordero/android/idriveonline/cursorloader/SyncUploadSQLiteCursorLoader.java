package com.dordero.android.idriveonline.cursorloader;

import android.content.Context;

import com.dordero.android.idriveonline.util.SyncUploadInfoTable;

/**
 * Loads rows of the sync upload table (syncuploadinfo) with the caller's query, for the Sync
 * upload queue and its in-progress and completed lists. Nothing is fetched from the server.
 */
public class SyncUploadSQLiteCursorLoader extends UploadSQLiteCursorLoader {

	public SyncUploadSQLiteCursorLoader(Context context, SyncUploadInfoTable db, String rawQuery, String[] args) {
		super(context, db, rawQuery, args);
	}
}
