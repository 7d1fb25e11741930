/*
 * Gives a cursor adapter that inflates download_row for each upload-complete row; bindView does
 * nothing, so rows show the layout as inflated.
 */
package com.dordero.android.idriveonline.upload;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordero.android.idriveonline.R;

public class SyncUploadCompleteAdapter extends CursorAdapter {


	int nUploadCount = 0;
	public SyncUploadCompleteAdapter(Context context, Cursor c) {
		super(context, c);

		// Tracks the current cursor's row count, 0 for null, and changeCursor refreshes it.
		nUploadCount = (c == null) ? 0 : c.getCount(); 

	}

	@Override
	public void changeCursor(Cursor c) {
		super.changeCursor(c);

		nUploadCount = (c == null) ? 0 : c.getCount();
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup vg) {
		View v =(View)(LayoutInflater.from(context).inflate(R.layout.download_row, vg,false));
		return v;
	}
}
