package com.dordero.android.idriveonline.cursorloader;

import android.content.Context;
import android.database.Cursor;

import com.dordero.android.idriveonline.util.FileInfoDB;

import app.cursor.BaseCursorLoader;

/**
 * Base of the folder, search, share and shortcut loaders: {@link BaseCursorLoader} with the cursor
 * built in buildCursor(). It keeps the last cursor and closes replaced ones.
 */
public abstract class AbstractCursorLoader extends BaseCursorLoader {

	public AbstractCursorLoader(Context context) {
		super(context);
	}

	/** Builds the cursor; runs in the background. */
	protected abstract Cursor buildCursor();

	/** The file info adapter the loader reads, if any. */
	protected abstract FileInfoDB getDb();

	@Override
	protected Cursor queryCursor() {
		return buildCursor();
	}
}
