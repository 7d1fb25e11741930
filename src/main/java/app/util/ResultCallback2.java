package app.util;

/**
 * Listener of DownloadTask: told when the download starts (onCancel, called from onPreExecute),
 * of its progress in percent, and of the end with the session cookie and id it used.
 */
public interface ResultCallback2 {
	void onResult(String cookie, String sessionId);

	void onProgress(Integer progress);

	void onCancel();
}
