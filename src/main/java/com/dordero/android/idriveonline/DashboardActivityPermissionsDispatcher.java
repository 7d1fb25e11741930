/*
 * Gates two DashboardActivity calls on external storage read and write permission. Each call runs
 * at once when both are held, or else the permissions are requested with its own request code. The
 * activity must forward its results to onRequestPermissionsResult, which runs the call only when
 * every result is granted. The photos-and-videos call needs its preferences argument later, so a
 * pending request holds it with a weak reference to the activity; that slot is static, so only one
 * outstanding request is tracked.
 */
package com.dordero.android.idriveonline;

import android.Manifest;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class DashboardActivityPermissionsDispatcher {
  /**
   * Request codes 9 and 10 tell the two results apart in onRequestPermissionsResult.
   */
  private static final int REQUEST_CALLGETFILECOUNTTASK = 9;

  private static final String[] PERMISSION_CALLGETFILECOUNTTASK = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

  private static final int REQUEST_GETCURSORFORPHOTOSANDVIDEOS = 10;

  private static final String[] PERMISSION_GETCURSORFORPHOTOSANDVIDEOS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

  private static GrantableRequest PENDING_GETCURSORFORPHOTOSANDVIDEOS;

  private DashboardActivityPermissionsDispatcher() {
  }

  static void callGetFileCountTaskWithCheck(DashboardActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLGETFILECOUNTTASK)) {
      target.callGetFileCountTask();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_CALLGETFILECOUNTTASK, REQUEST_CALLGETFILECOUNTTASK);
    }
  }

  static void getCursorForPhotosAndVideosWithCheck(DashboardActivity target,
      SharedPreferences usernamesettings) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETCURSORFORPHOTOSANDVIDEOS)) {
      target.getCursorForPhotosAndVideos(usernamesettings);
    } else {
      PENDING_GETCURSORFORPHOTOSANDVIDEOS = new GetCursorForPhotosAndVideosPermissionRequest(target, usernamesettings);
      ActivityCompat.requestPermissions(target, PERMISSION_GETCURSORFORPHOTOSANDVIDEOS, REQUEST_GETCURSORFORPHOTOSANDVIDEOS);
    }
  }

  static void onRequestPermissionsResult(DashboardActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALLGETFILECOUNTTASK:
        // For apps targeting below API 23, the permissions are checked directly, and the call is
        // skipped if they are missing.
        if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLGETFILECOUNTTASK)) {
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.callGetFileCountTask();
        }
        break;
      case REQUEST_GETCURSORFORPHOTOSANDVIDEOS:
        if (target.getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GETCURSORFORPHOTOSANDVIDEOS)) {
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_GETCURSORFORPHOTOSANDVIDEOS != null) {
            PENDING_GETCURSORFORPHOTOSANDVIDEOS.grant();
          }
        }
        // Cleared whether the request was granted or denied, so a later result cannot replay a
        // stale request.
        PENDING_GETCURSORFORPHOTOSANDVIDEOS = null;
        break;
      default:
        break;
    }
  }

  private static final class GetCursorForPhotosAndVideosPermissionRequest implements GrantableRequest {
    /**
     * A weak reference does not keep the activity alive while the request waits; grant and proceed
     * do nothing once it is gone.
     */
    private final WeakReference<DashboardActivity> weakTarget;

    private final SharedPreferences usernamesettings;

    private GetCursorForPhotosAndVideosPermissionRequest(DashboardActivity target,
        SharedPreferences usernamesettings) {
      this.weakTarget = new WeakReference<DashboardActivity>(target);
      this.usernamesettings = usernamesettings;
    }

    @Override
    public void proceed() {
      DashboardActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      // Asks again for the same permissions with the same request code.
      ActivityCompat.requestPermissions(target, PERMISSION_GETCURSORFORPHOTOSANDVIDEOS, REQUEST_GETCURSORFORPHOTOSANDVIDEOS);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void grant() {
      DashboardActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.getCursorForPhotosAndVideos(usernamesettings);
    }
  }
}
