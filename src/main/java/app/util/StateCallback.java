package app.util;

/**
 * Start and end of a rename (RenameTask). The lists that take it are fragments, whose own
 * onStart() is the lifecycle call, so the start is told under the names they implement:
 * onProgressStarted(), which by default passes on to onTaskStarted().
 */
public interface StateCallback {
    public default void onProgressStarted() {
        onTaskStarted();
    }
    public default void onTaskStarted() {
    }
    public void onFinish();
}
