/*
 * Callback receiving a browse status string and the list of name/folderCreationTime entries.
 */
package com.dordero.android.android10;

import java.util.ArrayList;
import java.util.Hashtable;

public interface BrowseFolderTaskInterface {
	 public void browseFolderResult(String result, ArrayList<Hashtable<String,String>> listOfDedupItems);
}
