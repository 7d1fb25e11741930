/*
 * Callbacks for when a version check starts running and when it finishes.
 */
package com.dordero.android.idriveonline.util;

public interface CheckVersionInterface {
		
	public void showProgressForVersionCheck();
	
	public void onTaskVersionCheckCompleted();

}
