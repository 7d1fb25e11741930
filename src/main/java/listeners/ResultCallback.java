package listeners;

/**
 * Holds the listener of a checked request, as {@link ResultHandler} does.
 */
public interface ResultCallback {

    interface ResultListener extends ResultHandler.ResultListener {
    }
}
