package listeners;

/**
 * Confirmation of clearing the automatic backup setting.
 */
public interface ConfirmListener {

    default void onConfirmed() {
        onBackupClearConfirmed();
    }

    void onBackupClearConfirmed();
}
