package listeners;

/**
 * Upload progress in percent.
 */
public interface UploadProgressListener {

    void onProgress(int progress);

    default void onProgressChanged(int progress) {
        onProgress(progress);
    }
}
