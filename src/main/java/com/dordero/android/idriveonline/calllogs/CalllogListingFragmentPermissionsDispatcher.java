/*
 * Runs the call-log restore only when READ_CALL_LOG and WRITE_CALL_LOG are both held. When they
 * are already granted, callOnrestoreWithCheck runs the restore at once. Otherwise it requests
 * them, and the fragment's permission result must be passed to onRequestPermissionsResult, which
 * runs the restore only if every permission was granted.
 */
package com.dordero.android.idriveonline.calllogs;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class CalllogListingFragmentPermissionsDispatcher {

	private static final int REQUEST_CALLONRESTORE = 8;

	private static final String[] PERMISSION_CALLONRESTORE = new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG"};

	private CalllogListingFragmentPermissionsDispatcher() {
	}

	static void callOnrestoreWithCheck(CalllogListingFragment target) {
		FragmentActivity activity = target.getActivity();
		if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLONRESTORE)) {
			target.callOnrestore();
		} else {
			target.requestPermissions(PERMISSION_CALLONRESTORE, REQUEST_CALLONRESTORE);
		}
	}

	static void onRequestPermissionsResult(CalllogListingFragment target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CALLONRESTORE:
				// For apps targeting below API 23, the permissions actually held are checked
				// again, and nothing runs if they are missing.
				if (target.getActivity().getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLONRESTORE)) {
					return;
				}
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.callOnrestore();
				}
				break;
			default:
				break;
		}
	}
}
