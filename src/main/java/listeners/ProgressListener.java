package listeners;

/**
 * Backup progress in percent.
 */
public interface ProgressListener extends UploadProgressListener {
}
