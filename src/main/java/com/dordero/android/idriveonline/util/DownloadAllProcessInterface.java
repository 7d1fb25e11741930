/*
 * Single callback that receives a file name once the download-all process completes.
 */
package com.dordero.android.idriveonline.util;

public interface DownloadAllProcessInterface {
	public void onDownloadAllProcessCompleted(String fileName);
}
