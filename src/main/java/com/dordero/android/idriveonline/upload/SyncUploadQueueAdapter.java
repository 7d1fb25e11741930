/*
 * Cursor adapter for upload queue rows that keeps nUploadCount equal to the current cursor's row
 * count (0 for a null cursor), both at construction and on every changeCursor, and inflates each
 * new row from the download manager row layout.
 */
package com.dordero.android.idriveonline.upload;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordero.android.idriveonline.R;

public class SyncUploadQueueAdapter extends CursorAdapter {
	
	int nUploadCount = 0;
	
	SyncUploadQueue uploadlist = null;

	public SyncUploadQueueAdapter(Context context, Cursor c) {
		super(context, c);

		nUploadCount = c != null ? c.getCount() : 0;
		// The hosting context must be a SyncUploadQueue; any other Context makes this cast throw
		// ClassCastException.
		uploadlist = (SyncUploadQueue) context;

	}

	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);

		nUploadCount = cursor == null ? 0 : cursor.getCount();
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.download_manager_view_row, parent, false);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		return;

	}

}
