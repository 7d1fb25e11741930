/*
 * Callbacks for streaming a shared file; the sync flag is a boolean here.
 */
package com.dordero.android.idriveonline.util;

public interface GetTokenShareInterface {
	public void streamingShareFile(String file, String mime, String token, String fileName, String thumb, boolean isFromSync);

	public void showDailogStreaming();

	public void removeDailogStreaming();
}
