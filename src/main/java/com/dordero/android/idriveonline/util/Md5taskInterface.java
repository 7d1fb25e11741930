/*
 * Callback used to tell its implementer that an MD5 task has completed.
 */
package com.dordero.android.idriveonline.util;

public interface Md5taskInterface {
	
	public void onMD5TaskCompleted();

}
