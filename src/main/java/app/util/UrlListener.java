package app.util;

/**
 * Told when a restore (RestoreFilesTask) or link task ends, with its result string. Screens
 * override one of the two names; the task calls onUrlReceived.
 */
public interface UrlListener {
	default void onUrlReceived(String result) {
		onCompleted(result);
	}

	default void onCompleted(String result) {
	}
}
