package com.dordero.android.idriveonline.util;

/**
 * Interface to be implemented by the activity that runs a rename task.
 * 
 */

public interface RenameInterface
{
	/**
	 * Implemented by the activity that runs the rename, to show progress while it runs.
	 */
	public void showProgressForRenameTask();
	
	public void onTaskRenameCompleted();
	
}
