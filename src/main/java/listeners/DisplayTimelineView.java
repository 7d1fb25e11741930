package listeners;

/**
 * Timeline refresh: places sync started, and file refresh finished.
 */
public interface DisplayTimelineView {

    void startPlacesSync();

    void onRefreshFilesCompleted();
}
