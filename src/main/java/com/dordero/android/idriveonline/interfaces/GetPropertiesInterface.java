/*
 * Single no-argument callback signalling that fetching file properties has finished.
 */
package com.dordero.android.idriveonline.interfaces;

public interface GetPropertiesInterface {
	
	void onGetFilePropertiesCompleted();

}
