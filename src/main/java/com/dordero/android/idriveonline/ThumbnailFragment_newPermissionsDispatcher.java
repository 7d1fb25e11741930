/*
 * Runs ThumbnailFragment_new.callRestore only when both external storage permissions are granted.
 * callRestoreWithCheck either calls it right away or saves the action mode in a pending request
 * and has the fragment ask for the permissions. The fragment's permission result must reach
 * onRequestPermissionsResult, which runs the saved call only if all results are granted and then
 * discards it.
 */
package com.dordero.android.idriveonline;

import android.os.Build;
import android.view.ActionMode;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class ThumbnailFragment_newPermissionsDispatcher {

    /**
     * Code 31 matches the answer to this request in onRequestPermissionsResult; it differs from
     * the 30 used for ThumbnailFragment.
     */
    private static final int REQUEST_CALLRESTORE = 31;

    private static final String[] PERMISSION_CALLRESTORE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * One static slot shared by every instance; a second request before the answer overwrites the
     * first.
     */
    private static GrantableRequest PENDING_CALLRESTORE;

    private ThumbnailFragment_newPermissionsDispatcher() { }

    static void callRestoreWithCheck(ThumbnailFragment_new target, ActionMode mode) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLRESTORE)) {
            target.callRestore(mode);
        } else {
            PENDING_CALLRESTORE = new CallRestorePermissionRequest(target, mode);
            target.requestPermissions(PERMISSION_CALLRESTORE, REQUEST_CALLRESTORE);
        }
    }

    static void onRequestPermissionsResult(ThumbnailFragment_new target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLRESTORE:
                // For apps targeting below Android M, an answer that leaves the permissions
                // missing returns early and keeps the pending request.
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLRESTORE))) {
                    return;
                }
                // A single denied entry makes verifyPermissions false, and the saved call is
                // discarded without running.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLRESTORE != null) {
                        PENDING_CALLRESTORE.grant();
                    }
                }
                PENDING_CALLRESTORE = null;
                break;
            default:
                break;
        }
    }

    private static final class CallRestorePermissionRequest implements GrantableRequest {

        /**
         * A weak reference lets a destroyed fragment be collected; after that, proceed and grant
         * return without acting.
         */
        private final WeakReference<ThumbnailFragment_new> weakTarget;

        private final ActionMode mode;

        private CallRestorePermissionRequest(ThumbnailFragment_new target, ActionMode mode) {
            this.weakTarget = new WeakReference<ThumbnailFragment_new>(target);
            this.mode = mode;
        }

        @Override
        public void proceed() {
            ThumbnailFragment_new target = weakTarget.get();
            if (target == null) return;
            // Asks again with the same code, so the answer comes back through
            // onRequestPermissionsResult.
            target.requestPermissions(PERMISSION_CALLRESTORE, REQUEST_CALLRESTORE);
        }

        /**
         * Nothing to release.
         */
        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            ThumbnailFragment_new target = weakTarget.get();
            if (target == null) return;
            target.callRestore(mode);
        }
    }
}
