package listeners;

/**
 * Lets a fragment tell its activity which fragment (by class name) asked for a result.
 */
public interface ActivityCallback {

    default void setPendingMessage(String name) {
    }

    default void setCallerName(String name) {
    }

    default void setLoginTarget(String name) {
    }

    default void setAuthRequester(String name) {
    }

    default void setRequestingFragment(String name) {
    }

    default void setSelectedPath(String name) {
    }

    default void setPendingPath(String name) {
    }

    default void setCurrentPath(String name) {
    }

    default void onTitleChanged(String name) {
    }

    default void onActionSelected(String name) {
    }
}
