/*
 * Callback for a finished multiple delete, with the result, listing, delete path and sync flag.
 */
package com.dordero.android.idriveonline.util;

import java.util.ArrayList;

public interface MultipleDeleteInterFace {
	public void onTaskMultipleDeleteCompleted(String result,
			ArrayList<String> arrayDateListing, String deletePath,
			boolean fromSyncListing);
}
