package com.dordero.android.idriveonline;

/**
 * The preference-screen base under the name the passcode screen uses for it: IDrivePreferenceActivity,
 * with its lock handling (goToLockScreen, requestLock).
 */
public class BasePreferenceActivity extends IDrivePreferenceActivity {
}
