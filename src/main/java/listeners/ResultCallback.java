package listeners;

/**
 * Result of a task that reports a status and its values; also holds the listener of a checked
 * request, as {@link ResultHandler} does.
 */
public interface ResultCallback {

    void onSuccess(String status, String[] values);

    void onFailure(String status, String[] values);

    interface ResultListener extends ResultHandler.ResultListener {
    }
}
