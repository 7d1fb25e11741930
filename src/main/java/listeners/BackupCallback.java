package listeners;

/**
 * Called once the local backup restore has been queued.
 */
public interface BackupCallback {

    void onRestoreQueued();
}
