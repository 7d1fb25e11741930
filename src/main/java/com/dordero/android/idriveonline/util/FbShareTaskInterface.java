/*
 * Callback a share task invokes when it finishes; FbPostDialog implements it.
 */
package com.dordero.android.idriveonline.util;

public interface FbShareTaskInterface {

	public void onFbShareTaskCompleted();

}
