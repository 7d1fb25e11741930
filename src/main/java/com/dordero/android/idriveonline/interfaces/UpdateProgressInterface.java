/*
 * Single callback that receives an integer progress value.
 */
package com.dordero.android.idriveonline.interfaces;

public interface UpdateProgressInterface {
	
	void onUpdateProgress(int progress);
}
