/*
 * Two no-argument callbacks, one for external memory and one for internal memory.
 */
package com.dordero.android.idriveonline.interfaces;

public interface ShowSDcardInterface {
	
	public void path_ExternalMemory();

	public void path_InternalMemory();
	
}
