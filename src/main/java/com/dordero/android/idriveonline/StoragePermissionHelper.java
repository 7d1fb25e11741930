/*
 * Static storage-permission helper for DashboardActivity. requestStoragePermission refreshes the
 * dashboard's unprotected count at once when both external-storage permissions are held, and
 * otherwise asks for them with request code 0. onStoragePermissionResult refreshes the count for
 * code 0 when every result is granted, and for code 1 grants the stored pendingCallback under the
 * same condition.
 */
package com.dordero.android.idriveonline;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class StoragePermissionHelper {

    private static final String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static final String[] storagePermissionsAlt = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static GrantableRequest pendingCallback;

    static void requestStoragePermission(DashboardActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            activity.refreshNotProtectedCount();
        } else {
            ActivityCompat.requestPermissions(activity, storagePermissions, 0);
        }
    }

    static void onStoragePermissionResult(DashboardActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.refreshNotProtectedCount();
                }
                break;
            case 1:
                if (PermissionUtils.verifyPermissions(grantResults) && pendingCallback != null) {
                    pendingCallback.grant();
                }
                // Cleared after any code-1 result, granted or not, so a stored callback is granted
                // at most once.
                pendingCallback = null;
                break;
            default:
                break;
        }
    }
}
