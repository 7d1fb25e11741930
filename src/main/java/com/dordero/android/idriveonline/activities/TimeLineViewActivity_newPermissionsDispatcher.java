/*
 * Applies the same storage-permission gate to TimeLineViewActivity_new under request code 5. The
 * entry point is named saveWithCheck, but the action it runs, either at once or after a full
 * grant, is startDownload.
 */
package com.dordero.android.idriveonline.activities;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class TimeLineViewActivity_newPermissionsDispatcher {

    private static final String[] PERMISSION_SAVE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Code 5 differs from the codes the other dispatchers use (0 to 4, 6 and 7).
     */
    private static final int REQUEST_SAVE = 5;

    private TimeLineViewActivity_newPermissionsDispatcher() {
    }

    static void saveWithCheck(TimeLineViewActivity_new target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVE)) {
            target.startDownload();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SAVE, REQUEST_SAVE);
        }
    }

    static void onRequestPermissionsResult(TimeLineViewActivity_new target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SAVE:
                // Below API 23 targets, a still-missing permission ends the call silently, without
                // looking at grantResults.
                if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVE)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startDownload();
                }
                break;

            default:
                break;
        }
    }
}
