/*
 * Share contract with several no-argument share triggers, a tweet that takes a message, and a
 * completion callback receiving link strings.
 */
package com.dordero.android.idriveonline.interfaces;

public interface CommonShareInterface {
	
	void tweet(String Msg);
	void twtMesg();
	void postOnWall();
	void postOnFriendWall();
	void copyPublicLink();
	void emailLink();
	void onShareTaskCompleted(String[] sharePublicLink);
}
