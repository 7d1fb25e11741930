/*
 * Callbacks for a folder task: one to show progress, one on completion.
 */
package com.dordero.android.idriveonline.util;

public interface FolderInterface {
	
	public void showProgressForFolderTask();
	public void onTaskFolderCompleted();

}
