package listeners;

/**
 * Clears the backup-on-charge setting once the user confirms.
 */
public interface BackupChargeListener {

    void clearBackupOnCharge();
}
