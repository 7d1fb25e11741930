/*
 * Guards the activity's save action behind the external storage read and write permissions.
 * saveWithCheck saves at once if both permissions are held, and otherwise asks for them. The
 * activity must pass the answer to onRequestPermissionsResult, which saves only when the grants
 * verify.
 */
package com.dordero.android.people.activities;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class FaceViewPagerActivityPermissionsDispatcher {
    private static final int REQUEST_SAVE = 63;

    private static final String[] PERMISSION_SAVE = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private FaceViewPagerActivityPermissionsDispatcher() {

    }

    static void saveWithCheck(FaceViewPagerActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVE)) {
            target.save();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SAVE, REQUEST_SAVE);

        }
    }

    static void onRequestPermissionsResult(FaceViewPagerActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE:
                // For apps targeting below API 23, the grant array is not consulted; if the
                // permissions are still missing, nothing is saved.
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVE)) {
                    return;
                } else if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.save();
                }
        }
    }
}
