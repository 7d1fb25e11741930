package com.dordero.android.idriveonline;

/**
 * The base activity under the name some screens use: the same as IDriveActivity (lock screen,
 * foreground tracking, back handling).
 */
public class BaseActivity extends IDriveActivity {
}
