package com.dordero.android.idriveonline.util;

import android.content.Context;

/**
 * The photo pass of the backup under the names this package's UploadCategoriesHandler uses:
 * app.util.PhotosProcessingHandler does the scan, search and queueing.
 */
public class PhotosProcessingHandler extends app.util.PhotosProcessingHandler {

	public PhotosProcessingHandler(Context context) {
		super(context);
	}

	/** Returns the pass's status string (see processPhotos2). */
	public String processPhotos(int module) {
		return processPhotos2(module);
	}

	public void handleLoadersCleanup() {
		release();
	}
}
