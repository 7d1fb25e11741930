package listeners;

import java.util.ArrayList;

/**
 * Results of the face search, face tag and thumbnail sync tasks.
 */
public interface AccountListener {

    default void onFaceSearchCompleted(boolean dedup, String result, ArrayList<String> names) {
        onSearchComplete(dedup, result, names);
    }

    default void onSearchComplete(boolean dedup, String result, ArrayList<String> names) {
    }

    default void onAccountStatus(boolean dedup, String result, ArrayList<String> names) {
        onFaceStatusResult(dedup, result, names);
    }

    default void onFaceStatusResult(boolean dedup, String result, ArrayList<String> names) {
    }

    default void onFaceSearchProgress() {
    }

    default void onAccountChecking() {
    }

    default void onFaceDataReady() {
    }

    default void onReload() {
    }

    default void onTagResult(String result, ArrayList<String> names) {
        onFaceTagResult(result, names);
    }

    default void onFaceTagResult(String result, ArrayList<String> names) {
    }

    default void onFaceTagsChanged(String result, ArrayList<String> names) {
    }
}
