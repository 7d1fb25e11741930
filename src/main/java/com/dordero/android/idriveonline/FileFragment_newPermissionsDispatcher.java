/*
 * Gates FileFragment_new.callSelectAll behind a fixed set of contacts, calendar, SMS, call log and
 * storage permissions. callSelectAllWithCheck runs the call at once when all are held; otherwise
 * it parks the arguments in a static pending request and asks the fragment to request the
 * permissions. The fragment must forward the result to onRequestPermissionsResult, which replays
 * the parked call only when every permission was granted.
 */
package com.dordero.android.idriveonline;

import android.Manifest;
import android.database.Cursor;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class FileFragment_newPermissionsDispatcher {

  private static final int REQUEST_CALLSELECTALL = 11;

  private static final String[] PERMISSION_CALLSELECTALL = new String[] {
      Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
      Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
      Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
      Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  /**
   * Shared by all fragments and set only while a request is outstanding, so a second check before
   * the result arrives overwrites the first.
   */
  private static GrantableRequest PENDING_CALLSELECTALL;

  private FileFragment_newPermissionsDispatcher() {
  }

  static void callSelectAllWithCheck(FileFragment_new target, Cursor item,
      final HashMap<Integer, String> Activetypes) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLSELECTALL)) {
      target.callSelectAll(item, Activetypes);
    } else {

      PENDING_CALLSELECTALL = new CallSelectAllPermissionRequest(target, item, Activetypes);
      target.requestPermissions(PERMISSION_CALLSELECTALL, REQUEST_CALLSELECTALL);
    }
  }

  static void onRequestPermissionsResult(FileFragment_new target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALLSELECTALL:
        // Below Android M permissions come at install time, so if they are still missing the
        // result is ignored and the pending request is left in place.
        if (target.getActivity().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M
            && !PermissionUtils.hasSelfPermissions(target.getActivity(),
            PERMISSION_CALLSELECTALL)) {
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_CALLSELECTALL != null) {
            PENDING_CALLSELECTALL.grant();
          }
        }
        // Cleared whether or not the permissions were granted, so a denied request cannot be
        // replayed by a later result.
        PENDING_CALLSELECTALL = null;
        break;
      default:
        break;
    }
  }

  private static final class CallSelectAllPermissionRequest implements GrantableRequest {

    /**
     * Weak so the pending request does not keep a destroyed fragment alive; proceed and grant do
     * nothing once it has been collected.
     */
    private final WeakReference<FileFragment_new> weakTarget;

    private final Cursor item;

    private final HashMap<Integer, String> permissionMap;

    private CallSelectAllPermissionRequest(FileFragment_new target, Cursor item,
        final HashMap<Integer, String> permissionMap) {
      this.weakTarget = new WeakReference<FileFragment_new>(target);
      this.item = item;
      this.permissionMap = permissionMap;
    }

    @Override
    public void proceed() {
      FileFragment_new target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_CALLSELECTALL, REQUEST_CALLSELECTALL);
    }

    @Override
    public void grant() {
      FileFragment_new target = weakTarget.get();
      if (target == null) return;
      target.callSelectAll(item, permissionMap);
    }

    @Override
    public void cancel() {
    }
  }
}
