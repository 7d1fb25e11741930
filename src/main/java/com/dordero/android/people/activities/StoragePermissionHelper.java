package com.dordero.android.people.activities;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Storage permission helper methods
 */
final class StoragePermissionHelper {

    private static final String[] storagePermissions =
            {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

    /**
     * Checks the dynamically-controlled permissions and requests missing permissions from end user.
     */
    static void requestStoragePermissions(final FaceViewPagerActivity mainActivity) {
        // Check if we have read and write permission
        if (PermissionUtils.hasSelfPermissions(mainActivity, storagePermissions)) {
            mainActivity.onStoragePermissionGranted();
        } else {
            // Request code 2 has to match the check in handlePermissionResult. The grant result
            // comes back later through the activity's permission callback.
            ActivityCompat.requestPermissions(mainActivity, storagePermissions, 2);
        }
    }


    /**
     * Continues with the storage action once the requested permissions were granted.
     */
    static void handlePermissionResult(FaceViewPagerActivity mainActivity, int requestCode, int[] grantResults) {
        // Other request codes, and results that verifyPermissions rejects, are ignored.
        // onStoragePermissionGranted runs only on an accepted grant for code 2.
        if (requestCode == 2 && PermissionUtils.verifyPermissions(grantResults)) {
            mainActivity.onStoragePermissionGranted();
        }
    }
}
