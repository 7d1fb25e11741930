/*
 * Single no-argument callback asking the implementer to clear the backup-on-charge setting.
 */
package com.dordero.android.idriveonline.interfaces;

public interface BackUpOnChargeClearSettingsInterface {

    void clearBackuOnChargeSetting();
}
