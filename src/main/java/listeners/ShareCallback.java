package listeners;

/**
 * Share request with collaborators: sent, failed, or answered with its result.
 */
public interface ShareCallback {

    void sendShareRequest();

    void onError(String message);

    void onShareResult(String[] result);

    /** The progress of the request was dismissed, cancelled, or a retry was asked for. */
    default void onDismiss() {
    }

    default void onCancel() {
    }

    default void onRetry() {
    }
}
