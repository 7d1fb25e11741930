package app.search;

import android.content.Context;

import com.dordero.android.idriveonline.apicalls.SearchFilesAPIClass;
import com.dordero.android.idriveonline.util.HashMapEntitiy;

import app.util.StringListStore;

/**
 * The server's searchFiles call under the names the processing handlers use: the same request and
 * retry rules as SearchFilesAPIClass, which does the work. getStatus() is "SUCCESS" or an error
 * text; getSearchResult() holds the paths and checksums the server returned.
 */
public class SearchFilesApiClient {

    private final SearchFilesAPIClass searchFiles;

    public SearchFilesApiClient(Context context) {
        searchFiles = new SearchFilesAPIClass(context);
    }

    /** Searches the backup folders of one category, with at most two attempts. */
    public void searchWithRetry(int category) {
        searchFiles.callSearchFilesAPI(category);
    }

    public String getStatus() {
        return searchFiles.getSearchResult();
    }

    /** The parsed result, or an empty store when the search did not succeed. */
    public StringListStore getSearchResult() {
        StringListStore store = new StringListStore();
        HashMapEntitiy result = searchFiles.getoHashMapEntitiy();
        if (result != null) {
            store.md5CheckBackupALL.putAll(result.md5CheckBackupALL);
            store.md5CheckALLTable.putAll(result.md5CheckALLTable);
            store.addMd5CheckSumALL.addAll(result.addMd5CheckSumALL);
        }
        return store;
    }

    public void setCancelled(boolean cancelled) {
        searchFiles.setCancelled(cancelled);
    }
}
