/*
 * Single no-argument callback asking the implementer to clear the scheduled backup setting.
 */
package com.dordero.android.idriveonline.interfaces;

public interface ScheduleBackupClearSettingsInterface {

    void clearScheduleBackupSetting();
}
