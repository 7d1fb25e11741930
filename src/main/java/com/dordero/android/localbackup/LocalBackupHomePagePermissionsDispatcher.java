/*
 * Gates three LocalBackupHomePage actions behind the coarse location permission. Each *WithCheck
 * method runs its action at once when the permission is already held; otherwise it asks the system
 * and tags the request with its own code. The activity must forward its permission result to
 * onRequestPermissionsResult, which matches the code back to the waiting action and runs it only
 * when the grant succeeded.
 */
package com.dordero.android.localbackup;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LocalBackupHomePagePermissionsDispatcher {

    /**
     * The three permission arrays are identical but the codes differ, so a result can be sent back
     * to the action that asked for it; for example, code 44 resumes callLocalRestore.
     */
    private static final int REQUEST_ONCLICKLOCALBACKUP = 43;

    private static final int REQUEST_CALLLOCALRESTORE = 44;

    private static final int REQUEST_CALLCONNECTFROMSETTINGS = 45;

    private static final String[] PERMISSION_ONCLICKLOCALBACKUP = new String[] {"android.permission.ACCESS_COARSE_LOCATION"};

    private static final String[] PERMISSION_CALLLOCALRESTORE = new String[] {"android.permission.ACCESS_COARSE_LOCATION"};

    private static final String[] PERMISSION_CALLCONNECTFROMSETTINGS = new String[] {"android.permission.ACCESS_COARSE_LOCATION"};

    private LocalBackupHomePagePermissionsDispatcher() {
    }

    static void onClickLocalBackupWithCheck(LocalBackupHomePage target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONCLICKLOCALBACKUP)) {
            target.onClickLocalBackup();
        } else {
            // The request is asynchronous, so the action does not run here; it waits for the
            // result callback with code 43.
            ActivityCompat.requestPermissions(target, PERMISSION_ONCLICKLOCALBACKUP, REQUEST_ONCLICKLOCALBACKUP);
        }
    }

    static void callLocalRestoreWithCheck(LocalBackupHomePage target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLOCALRESTORE)) {
            target.callLocalRestore();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CALLLOCALRESTORE, REQUEST_CALLLOCALRESTORE);
        }
    }

    static void callConnectfromSettingsWithCheck(LocalBackupHomePage target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLCONNECTFROMSETTINGS)) {
            target.callConnectfromSettings();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CALLCONNECTFROMSETTINGS, REQUEST_CALLCONNECTFROMSETTINGS);
        }
    }

    /**
     * A code other than 43, 44 or 45 matches no case and is ignored.
     */
    static void onRequestPermissionsResult(LocalBackupHomePage target, int requestCode, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_ONCLICKLOCALBACKUP:
            // When the app targets an API level below 23 and the permission is still not held, the
            // action is dropped without reading grantResults.
            if ((target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_ONCLICKLOCALBACKUP))) {
                return;
            }
            // A denial leaves the action unrun, with no message to the user.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.onClickLocalBackup();
            }
            break;
        case REQUEST_CALLLOCALRESTORE:
            if ((target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLOCALRESTORE))) {
                return;
            }
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.callLocalRestore();
            }
            break;
        case REQUEST_CALLCONNECTFROMSETTINGS:
            if ((target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLCONNECTFROMSETTINGS))) {
                return;
            }
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.callConnectfromSettings();
            }
            break;
        }
    }
}
