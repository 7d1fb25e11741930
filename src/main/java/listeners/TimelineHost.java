package listeners;

/**
 * Timeline sync: started, and finished.
 */
public interface TimelineHost {

    void startSync();

    void onSyncFinished();
}
