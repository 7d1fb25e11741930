/*
 * Runs the activity's callFolderDetailsTask only once both external storage read and write
 * permissions are held. If they are missing, it asks the system for them and waits. When the
 * activity forwards the result here, the task runs only if every requested permission was granted.
 */
package com.dordero.android.idriveonline;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class IDriveActivityPermissionsDispatcher {
    /**
     * Tags the permission request so onRequestPermissionsResult can recognise its reply; any other
     * code falls through to default and is ignored.
     */
    private static final int REQUEST_CALLFOLDERDETAILSTASK = 15;

    private static final String[] PERMISSION_CALLFOLDERDETAILSTASK = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private IDriveActivityPermissionsDispatcher() {
    }

    static void callFolderDetailsTaskWithCheck(IDriveActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLFOLDERDETAILSTASK)) {
            target.callFolderDetailsTask();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CALLFOLDERDETAILSTASK, REQUEST_CALLFOLDERDETAILSTASK);
        }
    }

    static void onRequestPermissionsResult(IDriveActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLFOLDERDETAILSTASK:
                // When targetSdkVersion is below 23 and the permissions are still not held, the
                // task is skipped without looking at grantResults.
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLFOLDERDETAILSTASK)) {
                    return;
                }
                // Every entry must be granted; if either permission is denied, the task is
                // silently skipped.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.callFolderDetailsTask();
                }
                break;
            default:
                break;
        }
    }
}
