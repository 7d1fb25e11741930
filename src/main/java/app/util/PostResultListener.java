/*
 * A single no-argument callback; ShareDialogFragment implements it and, when called, reads the
 * outcome from its share task.
 */
package app.util;

public interface PostResultListener {
	void onPostResult();
}
