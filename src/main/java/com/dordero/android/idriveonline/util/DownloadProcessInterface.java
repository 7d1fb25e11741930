/*
 * Callbacks for a download process starting and completing with a file name.
 */
package com.dordero.android.idriveonline.util;

public interface DownloadProcessInterface {
	public void onDownloadProcessStarted();
	public void onDownloadProcessCompleted(String fileName);
}
