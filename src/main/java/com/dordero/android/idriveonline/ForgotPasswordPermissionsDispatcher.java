/*
 * Runs ForgotPassword.callForgotPasswordTask only once READ_PHONE_STATE is held. It calls the task
 * straight away when the permission is already granted; otherwise it asks for it with request code
 * 12. onRequestPermissionsResult then runs the task only if every requested grant succeeded.
 */
package com.dordero.android.idriveonline;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class ForgotPasswordPermissionsDispatcher {
	private static final int REQUEST_CALLFORGOTPASSWORDTASK = 12;

	private static final String[] PERMISSION_CALLFORGOTPASSWORDTASK = {Manifest.permission.READ_PHONE_STATE};

	private ForgotPasswordPermissionsDispatcher() {
	}

	static void callForgotPasswordTaskWithCheck(ForgotPassword target) {
		String[] permissions = PERMISSION_CALLFORGOTPASSWORDTASK;
		if (PermissionUtils.hasSelfPermissions(target, permissions)) {
			target.callForgotPasswordTask();
		} else {
			ActivityCompat.requestPermissions(target, permissions,
					REQUEST_CALLFORGOTPASSWORDTASK);
		}
	}

	static void onRequestPermissionsResult(ForgotPassword target,
			int requestCode, int[] grantResults) {
		if (requestCode == REQUEST_CALLFORGOTPASSWORDTASK) {
			// Apps targeting below API 23 can get grant results that do not match the real state,
			// so the actual permission is checked again before the results are trusted.
			if (target.getApplicationInfo().targetSdkVersion < 23
					&& !PermissionUtils.hasSelfPermissions(target,
							PERMISSION_CALLFORGOTPASSWORDTASK)) {
				return;
			}
			if (PermissionUtils.verifyPermissions(grantResults)) {
				target.callForgotPasswordTask();
			}
		}
	}
}
