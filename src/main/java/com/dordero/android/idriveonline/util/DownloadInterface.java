/*
 * Callbacks for a download task: completion with response, progress, and dialog display.
 */
package com.dordero.android.idriveonline.util;

public interface DownloadInterface {
	public void onDownloadTaskCompleted(String fileName, String strResponse);
	public void setProgress(Integer p);
	public void showMyDialog();
}
