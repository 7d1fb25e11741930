/*
 * Callbacks GetStreamTokenTask uses to show and hide its dialog and deliver the token.
 */
package com.dordero.android.idriveonline.util;

public interface GetTokenInterface {
	 public void streamingFile(String file, String mime, String token, String fileName, String thumb, String isFromSync);
	public void showDailogStreaming();
	public void removeDailogStreaming();
}
