/*
 * Callback whose one method signals that a copy task has completed.
 */
package com.dordero.android.idriveonline.util;

public interface CopyInterface {
	 public void onCopyTaskCompleted();
}
