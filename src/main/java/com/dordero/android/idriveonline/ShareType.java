/*
 * Named set of the five ways content can be shared.
 */
package com.dordero.android.idriveonline;

public enum ShareType {
	COPY_PUBLIC_LINK,
	POST_ON_WALL,
	POST_ON_FRIENDS_WALL,
	NORMAL_SHARE,
	TWEET
	 
}
