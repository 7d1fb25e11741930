package app.util;

import android.content.Context;

import com.dordero.android.idriveonline.util.DBAdapter;

/**
 * Base of the newer database access classes: {@link DBAdapter} under the name they extend.
 */
public abstract class BaseDatabaseHelper extends DBAdapter {

	public BaseDatabaseHelper(Context context) {
		super(context);
	}
}
