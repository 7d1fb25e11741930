package listeners;

import java.util.ArrayList;

/**
 * Result of the local drive scan: one list, or the two lists.
 */
public interface ScanCallback {

    default void onListScanned(ArrayList<String> list, boolean useFirstList) {
        onSingleScanCompleted(list, useFirstList);
    }

    default void onListsScanned(ArrayList<String> primaryList, ArrayList<String> secondaryList) {
        onScanCompleted(primaryList, secondaryList);
    }

    void onSingleScanCompleted(ArrayList<String> list, boolean useFirstList);

    void onScanCompleted(ArrayList<String> primaryList, ArrayList<String> secondaryList);
}
