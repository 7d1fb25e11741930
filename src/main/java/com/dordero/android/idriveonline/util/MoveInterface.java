/*
 * Callback used to tell its implementer that a move task has completed.
 */
package com.dordero.android.idriveonline.util;

public interface MoveInterface{
	
	public void onMoveTaskCompleted();

}
