/*
 * Runs TimeLineViewActivity.save only once both storage permissions are held. saveWithCheck calls
 * it at once when they already are; otherwise it requests them under code 4.
 * onRequestPermissionsResult then calls save only if that code comes back fully granted.
 */
package com.dordero.android.idriveonline.activities;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class TimeLineViewActivityPermissionsDispatcher {
    private static final int REQUEST_SAVE = 4;

    private static final String[] PERMISSION_SAVE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private TimeLineViewActivityPermissionsDispatcher() {
    }

    static void saveWithCheck(TimeLineViewActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVE)) {
            target.save();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SAVE, REQUEST_SAVE);
        }
    }

    static void onRequestPermissionsResult(TimeLineViewActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE:
                // For apps targeting below API 23, the permission state is rechecked directly
                // instead of trusting grantResults.
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVE)) {
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.save();
                }

                break;

            default:
                break;
        }
    }
}
