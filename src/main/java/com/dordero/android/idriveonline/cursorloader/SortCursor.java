package com.dordero.android.idriveonline.cursorloader;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Joins several cursors into one, with their rows ordered by the text of one column (smallest
 * first; rows with equal values keep the order of the cursors given). Null cursors are skipped.
 * The columns are those of the first cursor; all cursors are expected to have the same ones.
 */
public class SortCursor extends AbstractCursor {

	private final Cursor[] cursors;
	private final int[] rowCursor;
	private final int[] rowPosition;
	private Cursor current;

	public SortCursor(Cursor[] cursors, String sortcolumn) {
		this.cursors = cursors;
		final List<Object[]> rows = new ArrayList<Object[]>();
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			if (cursor == null || !cursor.moveToFirst()) {
				continue;
			}
			int column = cursor.getColumnIndexOrThrow(sortcolumn);
			do {
				String value = cursor.getString(column);
				rows.add(new Object[]{i, cursor.getPosition(), value == null ? "" : value});
			} while (cursor.moveToNext());
		}
		Collections.sort(rows, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				return ((String) a[2]).compareTo((String) b[2]);
			}
		});
		rowCursor = new int[rows.size()];
		rowPosition = new int[rows.size()];
		for (int i = 0; i < rows.size(); i++) {
			rowCursor[i] = (Integer) rows.get(i)[0];
			rowPosition[i] = (Integer) rows.get(i)[1];
		}
	}

	@Override
	public int getCount() {
		return rowCursor.length;
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		current = cursors[rowCursor[newPosition]];
		return current.moveToPosition(rowPosition[newPosition]);
	}

	@Override
	public String[] getColumnNames() {
		for (Cursor cursor : cursors) {
			if (cursor != null) {
				return cursor.getColumnNames();
			}
		}
		return new String[0];
	}

	@Override
	public String getString(int column) {
		return current.getString(column);
	}

	@Override
	public short getShort(int column) {
		return current.getShort(column);
	}

	@Override
	public int getInt(int column) {
		return current.getInt(column);
	}

	@Override
	public long getLong(int column) {
		return current.getLong(column);
	}

	@Override
	public float getFloat(int column) {
		return current.getFloat(column);
	}

	@Override
	public double getDouble(int column) {
		return current.getDouble(column);
	}

	@Override
	public byte[] getBlob(int column) {
		return current.getBlob(column);
	}

	@Override
	public int getType(int column) {
		return current.getType(column);
	}

	@Override
	public boolean isNull(int column) {
		return current.isNull(column);
	}

	@Override
	public void close() {
		for (Cursor cursor : cursors) {
			if (cursor != null) {
				cursor.close();
			}
		}
		super.close();
	}
}
