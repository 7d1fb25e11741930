/*
 * Receives a share link with its paths, account id and timeline flag.
 */
package app.util;

import java.util.ArrayList;

public interface ShareResultCallback {
    void onSharedItems(String link, ArrayList<String> paths, String accountId,
                       boolean isTimlineShare);
}
