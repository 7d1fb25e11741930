/*
 * Gates the share list's select-all action behind a runtime permission check, using the
 * PermissionsDispatcher GrantableRequest pattern. callSelectAllWithCheck either runs
 * ShareFileListFragment.selectAllFromCursor at once or stores the call in a static pending request
 * and asks for the permissions under request code 27. The fragment's permission results must reach
 * onRequestPermissionsResult for the stored call to run. That method replays it only when every
 * result is granted, then clears it.
 */
package com.dordero.android.idriveonline.sharelist;

import android.Manifest;
import android.database.Cursor;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Runs the share file list's selectAllFromCursor only when all nine permissions are held. Otherwise it keeps the call pending
 * and asks for the permissions.
 */
final class ShareListFragmentPermissionsDispatcher {

    private static final int REQUEST_CALLSELECTALL = 27;

    private static final String[] PERMISSION_CALLSELECTALL = new String[] {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Only one pending call is kept: a second unmet check replaces the first, and the call stays
     * stored until a result with the matching request code arrives.
     */
    private static GrantableRequest PENDING_CALLSELECTALL;

    private ShareListFragmentPermissionsDispatcher() {
    }

    static void callSelectAllWithCheck(ShareFileListFragment target, Cursor item, HashMap<Integer, String> permissionMap) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLSELECTALL)) {
            target.selectAllFromCursor(item, permissionMap);
        } else {
            PENDING_CALLSELECTALL = new CallSelectAllPermissionRequest(target, item, permissionMap);
            target.requestPermissions(PERMISSION_CALLSELECTALL, REQUEST_CALLSELECTALL);
        }
    }

    static void onRequestPermissionsResult(ShareFileListFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLSELECTALL:
                // When the app targets below API 23 and the permissions are still missing, the
                // method leaves without clearing the pending call, so that call is neither run nor
                // discarded.
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < 23) && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLSELECTALL)) {
                    break;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLSELECTALL != null) {
                        PENDING_CALLSELECTALL.grant();
                    }
                }
                // Cleared whether the results were granted or denied, so a denial drops the stored
                // cursor and map without running selectAllFromCursor.
                PENDING_CALLSELECTALL = null;
                break;
            default:
                break;
        }
    }

    private static final class CallSelectAllPermissionRequest implements GrantableRequest {

        /**
         * The fragment is held weakly so the static pending request does not keep it alive; once
         * it has been collected, proceed and grant do nothing. The cursor and map are held
         * strongly until the request is cleared.
         */
        private final WeakReference<ShareFileListFragment> weakTarget;

        private final Cursor item;

        private final HashMap<Integer, String> permissionMap;

        private CallSelectAllPermissionRequest(ShareFileListFragment target, Cursor item, HashMap<Integer, String> permissionMap) {
            this.weakTarget = new WeakReference<>(target);
            this.item = item;
            this.permissionMap = permissionMap;
        }

        @Override
        public void proceed() {
            ShareFileListFragment target = weakTarget.get();
            if (target == null) return;
            // Asks again with the same permissions and request code, so the answer comes back
            // through the same case of onRequestPermissionsResult.
            target.requestPermissions(PERMISSION_CALLSELECTALL, REQUEST_CALLSELECTALL);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            ShareFileListFragment target = weakTarget.get();
            if (target == null) return;
            target.selectAllFromCursor(item, permissionMap);
        }
    }
}
