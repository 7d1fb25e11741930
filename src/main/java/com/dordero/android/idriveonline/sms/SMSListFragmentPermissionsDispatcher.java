/*
 * Runs SMSListFragment.callOnrestore only once READ_SMS is held: immediately if it already is,
 * otherwise after a permission request with code 28. The fragment's permission callback must
 * forward its result to onRequestPermissionsResult, which runs callOnrestore when every requested
 * permission was granted.
 */
package com.dordero.android.idriveonline.sms;

import android.Manifest;
import android.os.Build;

import permissions.dispatcher.PermissionUtils;

final class SMSListFragmentPermissionsDispatcher {

    private static final int REQUEST_CALLONRESTORE = 28;

    private static final String[] PERMISSION_CALLONRESTORE = new String[] {Manifest.permission.READ_SMS};

    private SMSListFragmentPermissionsDispatcher() {
    }

    static void callOnrestoreWithCheck(SMSListFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLONRESTORE)) {
            target.callOnrestore();
        } else {
            target.requestPermissions(PERMISSION_CALLONRESTORE, REQUEST_CALLONRESTORE);
        }
    }

    static void onRequestPermissionsResult(SMSListFragment target, int requestCode, int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case REQUEST_CALLONRESTORE:
                // For apps targeting below Android M, the granted-results array is not relied on;
                // if the permission is still not held, nothing runs.
                if (target.getActivity().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLONRESTORE)) {
                    return;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.callOnrestore();
                }
                break;
        }
    }
}
