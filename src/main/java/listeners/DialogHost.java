package listeners;

/**
 * Choice of the download location (internal or external storage) in the download path dialog.
 */
public interface DialogHost {

    default void onUseInternalStorage() {
    }

    default void onUseExternalStorage() {
    }

    default void onInternalStorageChosen() {
    }

    default void onExternalStorageChosen() {
    }

    default void onInternalStorageSelected() {
    }

    default void onExternalStorageSelected() {
    }

    default void onInternalMemorySelected() {
    }

    default void onExternalMemorySelected() {
    }

    default void onDownloadPathSet() {
    }

    default void onDownloadPathDefault() {
    }

    default void onDownloadPathFallback() {
    }

    default void useDefaultStorage() {
    }
}
