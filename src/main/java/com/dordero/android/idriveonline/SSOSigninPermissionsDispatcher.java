/*
 * Gates SSOSignin.callLoginTask behind the READ_PHONE_STATE runtime permission.
 * callLoginTaskWithCheck calls it at once when granted; otherwise it shows the activity's
 * rationale with a request object or asks the system directly. The activity forwards results to
 * onRequestPermissionsResult, which calls callLoginTask once the grant arrives.
 */
package com.dordero.android.idriveonline;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SSOSigninPermissionsDispatcher {
  /**
   * The same code is used when requesting and when matching the result, so both must agree.
   */
  private static final int REQUEST_CALLLOGINTASK = 29;

  private static final String[] PERMISSION_CALLLOGINTASK = new String[] {"android.permission.READ_PHONE_STATE"};

  private SSOSigninPermissionsDispatcher() {
  }

  static void callLoginTaskWithCheck(SSOSignin target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLOGINTASK)) {
      target.callLoginTask();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLLOGINTASK)) {
        target.showRationaleForContact(new CallLoginTaskPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_CALLLOGINTASK, REQUEST_CALLLOGINTASK);
      }
    }
  }

  static void onRequestPermissionsResult(SSOSignin target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALLLOGINTASK:
      // For apps targeting below API 23 the grant results are not trusted, so a real permission
      // check decides, and a missing permission returns without starting login.
      if ((target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLLOGINTASK))) {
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
     * A weak reference keeps a pending rationale from holding the activity; proceed does nothing
     * once it is gone.
     */
    private final WeakReference<SSOSignin> weakTarget;

    private CallLoginTaskPermissionRequest(SSOSignin target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      SSOSignin target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CALLLOGINTASK, REQUEST_CALLLOGINTASK);
    }

    /**
     * Cancelling the rationale does nothing, so login is not started.
     */
    @Override
    public void cancel() {
    }
  }
}
