/*
 * Checks and requests the read and write calendar permissions before running
 * CalendarListingFragment.callOnrestore. callOnrestoreWithCheck calls it immediately when both
 * permissions are held, and otherwise requests them with code 21. The fragment must forward the
 * result to onRequestPermissionsResult. That method calls callOnrestore only when every result is
 * granted, and returns without calling it for apps targeting below SDK 23 that still lack the
 * permissions.
 */
package com.dordero.android.idriveonline.phone;

import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class CalendarListingFragmentPermissionsDispatcher{

  private static final int REQUEST_CALLONRESTORE =21;

  private static final String[] PERMISSION_CALLONRESTORE =new String[] {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};

  private CalendarListingFragmentPermissionsDispatcher(){
  }

  static void callOnrestoreWithCheck(final CalendarListingFragment target){
    FragmentActivity activity = target.getActivity();
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLONRESTORE)) {
      target.callOnrestore();
    }else {
      target.requestPermissions(PERMISSION_CALLONRESTORE, REQUEST_CALLONRESTORE);
    }
  }

  static void onRequestPermissionsResult(final CalendarListingFragment target, int requestCode,
      int[] grantResults){
    switch (requestCode){
      case REQUEST_CALLONRESTORE:
        if (target.getActivity().getApplicationInfo().targetSdkVersion <23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLONRESTORE)) {
          return;
        }else{
          if (PermissionUtils.verifyPermissions(grantResults)) {
            target.callOnrestore();
          }
        }
      default:
        break;
    }
  }
}
