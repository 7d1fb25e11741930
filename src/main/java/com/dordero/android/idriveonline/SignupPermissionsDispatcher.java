/*
 * Gates Signup's sign-up task behind READ_PHONE_STATE, following the same three-way path. The task
 * runs when the permission is held. Otherwise a rationale comes first when the system calls for
 * one, or the permission is requested directly. The grant result, matched by code 36, decides in
 * onRequestPermissionsResult whether the task runs.
 */
package com.dordero.android.idriveonline;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SignupPermissionsDispatcher {
	/**
	 * Both direct requests and the rationale's proceed send code 36, which is what links either
	 * path back to the single case in onRequestPermissionsResult.
	 */
	private static final int REQUEST_LAUNCHSIGNUPTASK = 36;

	private static final String[] PERMISSION_LAUNCHSIGNUPTASK = new String[]{
			Manifest.permission.READ_PHONE_STATE};


	private SignupPermissionsDispatcher() {
	}

	static void launchSignUpTaskWithCheck(Signup target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHSIGNUPTASK)) {
			target.launchSignUpTask();
		} else {
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LAUNCHSIGNUPTASK)) {
				target.showRationaleForContact(new LaunchSignUpTaskPermissionRequest(target));
			} else {

				ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHSIGNUPTASK, REQUEST_LAUNCHSIGNUPTASK);
			}
		}
	}

	static void onRequestPermissionsResult(Signup target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_LAUNCHSIGNUPTASK:
				// On pre-API-23 targets the real permission state is rechecked instead of trusting
				// grantResults, and the method returns if the permission is still absent.
				if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHSIGNUPTASK)) {
					return;
				}
				if (PermissionUtils.verifyPermissions(grantResults)) {
					target.launchSignUpTask();
				}
				break;
			default:
				break;
		}
	}

	private static final class LaunchSignUpTaskPermissionRequest implements PermissionRequest {
		/**
		 * A weak reference means an outstanding rationale never keeps a finished Signup in memory.
		 */
		private final WeakReference<Signup> weakTarget;

		private LaunchSignUpTaskPermissionRequest(Signup target) {
			this.weakTarget = new WeakReference<Signup>(target);
		}

		@Override
		public void proceed() {
			// Returns null once the activity is collected, in which case no request is sent.
			Signup target = weakTarget.get();
			if (target == null) return;
			ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHSIGNUPTASK, REQUEST_LAUNCHSIGNUPTASK);
		}

		/**
		 * Left empty, so cancelling makes no request and the sign-up task does not run.
		 */
		@Override
		public void cancel() {
		}
	}
}
