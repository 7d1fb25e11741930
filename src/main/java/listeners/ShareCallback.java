package listeners;

/**
 * Share request with collaborators: sent, failed, or answered with its result.
 */
public interface ShareCallback {

    void sendShareRequest();

    void onError(String message);

    void onShareResult(String[] result);
}
