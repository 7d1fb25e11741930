/*
 * Gates five home-screen actions behind the READ_PHONE_STATE permission. Each *WithCheck method
 * runs its action on HomescreenActivity at once if the permission is already held; otherwise it
 * asks the system for it under a request code tied to that action. onRequestPermissionsResult gets
 * that code back, picks the matching action, and runs it only when the grant results pass. For
 * each action, the name, the permission array and the request code must stay in step across both
 * halves, or a grant would run the wrong action or none.
 */
package com.dordero.android.idriveonline;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class HomescreenActivityPermissionsDispatcher {
	/**
	 * Codes 17 to 21 are the only thing that tells the five pending requests apart in
	 * onRequestPermissionsResult, so they must stay distinct from one another.
	 */
	private static final int REQUEST_CALLFORGOTPASSWORDTASK = 17;
	private static final int REQUEST_FACEBOOKLOGIN = 18;
	private static final int REQUEST_GOOGLELOGIN = 19;
	private static final int REQUEST_LAUNCHSIGNUPTASK = 20;
	private static final int REQUEST_CALLLOGINTASK = 21;

	/**
	 * Every action needs the same single permission, but each has its own array, so changing one
	 * alters only that action's check and request.
	 */
	private static final String[] PERMISSION_CALLFORGOTPASSWORDTASK = new String[]{
			Manifest.permission.READ_PHONE_STATE};


	private static final String[] PERMISSION_FACEBOOKLOGIN = new String[]{
			Manifest.permission.READ_PHONE_STATE};


	private static final String[] PERMISSION_GOOGLELOGIN = new String[]{
			Manifest.permission.READ_PHONE_STATE};


	private static final String[] PERMISSION_LAUNCHSIGNUPTASK = new String[]{
			Manifest.permission.READ_PHONE_STATE};


	private static final String[] PERMISSION_CALLLOGINTASK = new String[]{
			Manifest.permission.READ_PHONE_STATE};


	private HomescreenActivityPermissionsDispatcher() {
	}

	/**
	 * This is the shape of all five *WithCheck methods. With the permission held, the action runs
	 * synchronously. Without it, nothing runs now, and the action happens only later from
	 * onRequestPermissionsResult, and only if granted.
	 */
	static void callForgotPasswordTaskWithCheck(HomescreenActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLFORGOTPASSWORDTASK)) {
			target.callForgotPasswordTask();
		} else {

			ActivityCompat.requestPermissions(target, PERMISSION_CALLFORGOTPASSWORDTASK, REQUEST_CALLFORGOTPASSWORDTASK);
		}
	}

	static void facebookLoginWithCheck(HomescreenActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_FACEBOOKLOGIN)) {
			target.facebookLogin();
		} else {

			ActivityCompat.requestPermissions(target, PERMISSION_FACEBOOKLOGIN, REQUEST_FACEBOOKLOGIN);
		}
	}

	static void googleLoginWithCheck(HomescreenActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOOGLELOGIN)) {
			target.googleLogin();
		} else {

			ActivityCompat.requestPermissions(target, PERMISSION_GOOGLELOGIN, REQUEST_GOOGLELOGIN);
		}
	}

	static void launchSignUpTaskWithCheck(HomescreenActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHSIGNUPTASK)) {
			target.launchSignUpTask();
		} else {

			ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHSIGNUPTASK, REQUEST_LAUNCHSIGNUPTASK);
		}
	}

	static void callLoginTaskWithCheck(HomescreenActivity target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLOGINTASK)) {
			target.callLoginTask();
		} else {

			ActivityCompat.requestPermissions(target, PERMISSION_CALLLOGINTASK, REQUEST_CALLLOGINTASK);
		}
	}

	/**
	 * A denied request falls through, so the action simply does not run. An unmatched code reaches
	 * default and is ignored.
	 */
	static void onRequestPermissionsResult(HomescreenActivity target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CALLFORGOTPASSWORDTASK:
				// For apps targeting below API 23, the result array is not relied on. The actual
				// permission state is rechecked, and the method returns without running the action
				// if the permission is still missing.
				if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLFORGOTPASSWORDTASK)) {
					return;
				}
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.callForgotPasswordTask();
				}
				break;
			case REQUEST_FACEBOOKLOGIN:
				if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_FACEBOOKLOGIN)) {
					return;
				}
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.facebookLogin();
				}
				break;
			case REQUEST_GOOGLELOGIN:
				if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GOOGLELOGIN)) {
					return;
				}
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.googleLogin();
				}
				break;
			case REQUEST_LAUNCHSIGNUPTASK:
				if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHSIGNUPTASK)) {
					return;
				}
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.launchSignUpTask();
				}
				break;
			case REQUEST_CALLLOGINTASK:
				if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLOGINTASK)) {
					return;
				}
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.callLoginTask();
				}
				break;
			default:
				break;
		}
	}
}
