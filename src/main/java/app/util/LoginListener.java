package app.util;

/**
 * Callback of StreamTokenTask: the request starts and ends on the UI thread, then the result
 * ("SUCCESS" or the server's message) arrives with the file id, the stream token, the file name,
 * the mp4 flag and whether account credentials were used.
 */
public interface LoginListener {

    void onTaskStart();

    void onTaskEnd();

    void onLogin(String result, String itemId, String streamToken, String fileName, String mp4Flag,
            boolean isAccountLogin);
}
