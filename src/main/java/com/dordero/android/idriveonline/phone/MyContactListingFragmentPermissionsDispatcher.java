/*
 * Runs the restore action of MyContactListingFragment only once both contact read and write
 * permissions are held. It calls straight through when they are already granted; otherwise it
 * requests them and resumes from the permission result.
 */
package com.dordero.android.idriveonline.phone;

import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class MyContactListingFragmentPermissionsDispatcher {
  /**
   * Ties the permission result back to this request, and other codes are ignored.
   */
  private static final int REQUEST_CALLONRESTORE = 22;

  /**
   * Both permissions are needed. Holding only one still triggers a request.
   */
  private static final String[] PERMISSION_CALLONRESTORE = new String[] {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};

  private MyContactListingFragmentPermissionsDispatcher() {
  }

  static void callOnrestoreWithCheck(MyContactListingFragment target) {
    FragmentActivity activity = target.getActivity();
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLONRESTORE)) {
      target.callOnrestore();
    } else {
      target.requestPermissions(PERMISSION_CALLONRESTORE, REQUEST_CALLONRESTORE);
    }
  }

  static void onRequestPermissionsResult(MyContactListingFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALLONRESTORE:
        // On apps targeting below Android M, the grant results are not relied on. Restore is
        // dropped unless the permissions are actually held.
        if (target.getActivity().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLONRESTORE)) {
          return;
        }

        // Restore runs only when every requested permission was granted. A denial ends silently
        // with no message.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.callOnrestore();
        } else {
          return;
        }
        break;

      default:
        break;
    }
  }
}
