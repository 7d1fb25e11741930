package app.util;

/**
 * Outcome of a server task (for example UpdateStarTask): the result text and the arguments the
 * task was started with, so the caller can tell which request answered. Some lists implement
 * the two outcomes as onTaskSuccess/onTaskFailure, which the defaults pass on to.
 */
public interface ResponseListener {
	default void onResponse(String result, String[] args) {
		onTaskSuccess(result, args);
	}

	default void onError(String result, String[] args) {
		onTaskFailure(result, args);
	}

	default void onTaskSuccess(String result, String[] args) {
	}

	default void onTaskFailure(String result, String[] args) {
	}
}
