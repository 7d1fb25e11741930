package listeners;

/**
 * Video upload choice of the automatic camera upload dialog.
 */
public interface OnProgressListener {

    void onVideoUploadChoice(int which);

    default void onVideoChoiceCancelled() {
        uncheckBackupSwitch();
    }

    void uncheckBackupSwitch();
}
