package com.dordero.android.localbackup;

/**
 * A pending action of {@link PermissionDispatcher}: requestPermission asks for the missing
 * permissions, performAction runs the action once they are granted.
 */
interface PermissionCallback {

    void performAction();

    void requestPermission();
}
