/*
 * Gates restoring a ThumbnailFragment selection on storage read and write permission.
 * requestActionMode restores at once when both permissions are held; otherwise it stores one
 * static pending callback and asks for them with request code 17. handlePermissionResult then runs
 * the callback's grant only when every permission was granted, and drops the callback either way.
 */
package com.dordero.android.idriveonline;

import android.Manifest;
import android.view.ActionMode;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import listeners.PermissionCallback;
import permissions.dispatcher.PermissionUtils;

final class FileActionModePermissions {

    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Only one request can wait at a time, and a new request replaces an earlier one.
     */
    private static PermissionCallback pendingCallback;

    private static final class FileActionModeCallback implements PermissionCallback {

        /**
         * Weak, so a waiting request does not keep a destroyed fragment alive; grant and proceed
         * then do nothing.
         */
        private final WeakReference<ThumbnailFragment> fragmentRef;

        private final ActionMode actionMode;

        private FileActionModeCallback(final ThumbnailFragment fragment, final ActionMode actionMode) {
            fragmentRef = new WeakReference<ThumbnailFragment>(fragment);
            this.actionMode = actionMode;
        }

        @Override
        public void grant() {
            final ThumbnailFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.restoreSelected(actionMode);
        }

        @Override
        public void proceed() {
            final ThumbnailFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Asks again with the same code, so the result still reaches handlePermissionResult.
            fragment.requestPermissions(storagePermissions, 17);
        }
    }

    static void requestActionMode(final ThumbnailFragment fragment, final ActionMode actionMode) {
        final FragmentActivity activity = fragment.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            fragment.restoreSelected(actionMode);
            return;
        }
        pendingCallback = new FileActionModeCallback(fragment, actionMode);
        fragment.requestPermissions(storagePermissions, 17);
    }

    static void handlePermissionResult(final ThumbnailFragment fragment, final int requestCode, final int[] grantResults) {
        if (requestCode != 17) {
            return;
        }
        
        if (PermissionUtils.verifyPermissions(grantResults)) {
            if (pendingCallback != null) {
                pendingCallback.grant();
            }
        }
        
        // Cleared on denial as well, so a later result with code 17 cannot replay an old grant.
        pendingCallback = null;
    }
}
