/*
 * Runs ThumbnailFragment.callOnRestore only once both external storage permissions are held.
 * callOnRestoreWithCheck calls it at once when they are granted; otherwise it stores a pending
 * request and asks the fragment to request them. The fragment must forward its permission result
 * to onRequestPermissionsResult, which runs the pending call if every result is granted and then
 * clears it.
 */
package com.dordero.android.idriveonline;

import android.os.Build;
import android.view.ActionMode;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class ThumbnailFragmentPermissionsDispatcher {

    /**
     * Request code matched in onRequestPermissionsResult; other requests of this fragment must use
     * other codes.
     */
    private static final int REQUEST_CALLONRESTORE = 30;

    private static final String[] PERMISSION_CALLONRESTORE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Static, so all fragment instances share one slot and a newer request replaces an older one.
     */
    private static GrantableRequest PENDING_CALLONRESTORE;

    private ThumbnailFragmentPermissionsDispatcher() { }

    static void callOnRestoreWithCheck(ThumbnailFragment target, ActionMode mode) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLONRESTORE)) {
            target.callOnRestore(mode);
        } else {
            PENDING_CALLONRESTORE = new CallOnRestorePermissionRequest(target, mode);
            target.requestPermissions(PERMISSION_CALLONRESTORE, REQUEST_CALLONRESTORE);
        }
    }

    static void onRequestPermissionsResult(ThumbnailFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLONRESTORE:
                // For apps targeting below Android M, a result without the permissions held is
                // ignored and the pending request is kept.
                if ((target.getActivity().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLONRESTORE))) {
                    return;
                }
                // verifyPermissions needs every entry granted; on denial the pending call is just
                // dropped.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLONRESTORE != null) {
                        PENDING_CALLONRESTORE.grant();
                    }
                }
                PENDING_CALLONRESTORE = null;
                break;
            default:
                break;
        }
    }

    private static final class CallOnRestorePermissionRequest implements GrantableRequest {

        /**
         * Weak, so a pending request does not keep a destroyed fragment alive; each method below
         * does nothing once it is collected.
         */
        private final WeakReference<ThumbnailFragment> weakTarget;

        private final ActionMode mode;

        private CallOnRestorePermissionRequest(ThumbnailFragment target, ActionMode mode) {
            this.weakTarget = new WeakReference<ThumbnailFragment>(target);
            this.mode = mode;
        }

        @Override
        public void proceed() {
            ThumbnailFragment target = weakTarget.get();
            if (target == null) return;
            // Repeats the system request with the same code, so the answer comes back through
            // onRequestPermissionsResult.
            target.requestPermissions(PERMISSION_CALLONRESTORE, REQUEST_CALLONRESTORE);
        }

        /**
         * Nothing is held that needs undoing.
         */
        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            ThumbnailFragment target = weakTarget.get();
            if (target == null) return;
            target.callOnRestore(mode);
        }
    }
}
