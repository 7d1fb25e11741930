/*
 * Names the five ways an item can be shared.
 */
package com.dordero.android.idriveonline;

public enum ShareMethod {
	COPY_PUBLIC_LINK,
	POST_ON_WALL,
	POST_ON_FRIENDS_WALL, 
	NORMAL_SHARE, 
	TWEET
}
