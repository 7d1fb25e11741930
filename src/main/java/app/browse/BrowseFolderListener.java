/*
 * Callback that receives a browse status string and the listed folder entries.
 */
package app.browse;

import java.util.ArrayList;
import java.util.Hashtable;

public interface BrowseFolderListener {

    public void onBrowseResult(String result, ArrayList<Hashtable<String, String>> list);
}
