/*
 * Gates Signin's login task behind READ_PHONE_STATE. The task runs at once if the permission is
 * held. Otherwise the activity's rationale is shown first when the system calls for one, or the
 * permission is requested directly under code 35. onRequestPermissionsResult then runs the task
 * only when the grant results pass.
 */
package com.dordero.android.idriveonline;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SigninPermissionsDispatcher {
	private static final int REQUEST_CALLLOGINTASK = 35;

	private static final String[] PERMISSION_CALLLOGINTASK = new String[]{
			Manifest.permission.READ_PHONE_STATE};


	private SigninPermissionsDispatcher() {
	}

	static void callLoginTaskWithCheck(Signin target) {
		if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLOGINTASK)) {
			target.callLoginTask();
		} else {
			// When this is true, showRationaleForContact gets a request object, and nothing is
			// asked of the system until that object's proceed is called.
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLLOGINTASK)) {
				target.showRationaleForContact(new CallLoginTaskPermissionRequest(target));
			} else {

				ActivityCompat.requestPermissions(target, PERMISSION_CALLLOGINTASK, REQUEST_CALLLOGINTASK);
			}
		}
	}

	static void onRequestPermissionsResult(Signin target, int requestCode, int[] grantResults) {
		switch (requestCode) {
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

	private static final class CallLoginTaskPermissionRequest implements PermissionRequest {
		/**
		 * The activity is held weakly so a pending rationale does not keep it alive. If it has
		 * been collected, proceed returns without requesting.
		 */
		private final WeakReference<Signin> weakTarget;

		private CallLoginTaskPermissionRequest(Signin target) {
			this.weakTarget = new WeakReference<Signin>(target);
		}

		@Override
		public void proceed() {
			Signin target = weakTarget.get();
			if (target == null) return;
			ActivityCompat.requestPermissions(target, PERMISSION_CALLLOGINTASK, REQUEST_CALLLOGINTASK);
		}

		/**
		 * Declining the rationale makes no request and leaves the login task unrun.
		 */
		@Override
		public void cancel() {
		}
	}
}
