/*
 * Single no-argument callback asking the implementer to clear a backup setting.
 */
package com.dordero.android.idriveonline.interfaces;

public interface AutomaticBackupSettingsInterface {

    void clearBackupSetting();
}
