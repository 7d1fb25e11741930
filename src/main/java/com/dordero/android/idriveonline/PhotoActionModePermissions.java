/*
 * Gates restoring a ThumbnailFragment2 selection on storage read and write permission, using
 * request code 18. When both permissions are already held, the selection is restored directly;
 * otherwise a single static callback waits for the result. handlePermissionResult calls grant on
 * that callback only if all results are granted, then forgets it.
 */
package com.dordero.android.idriveonline;

import android.Manifest;
import android.view.ActionMode;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import listeners.PermissionCallback;
import permissions.dispatcher.PermissionUtils;

final class PhotoActionModePermissions {

    private static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Shared by all callers, so a second request before a result arrives overwrites the first.
     */
    private static PermissionCallback pendingCallback;

    private static final class PhotoActionModeCallback implements PermissionCallback {

        /**
         * Held weakly so the callback does not keep the fragment alive; a collected fragment makes
         * grant and proceed return quietly.
         */
        private final WeakReference<ThumbnailFragment2> fragmentRef;

        private final ActionMode actionMode;

        private PhotoActionModeCallback(final ThumbnailFragment2 fragment, final ActionMode actionMode) {
            fragmentRef = new WeakReference<ThumbnailFragment2>(fragment);
            this.actionMode = actionMode;
        }

        @Override
        public void grant() {
            final ThumbnailFragment2 fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.restoreSelected(actionMode);
        }

        @Override
        public void proceed() {
            final ThumbnailFragment2 fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Reuses code 18 so the answer is routed back through handlePermissionResult.
            fragment.requestPermissions(storagePermissions, 18);
        }
    }

    static void requestActionMode(final ThumbnailFragment2 fragment, final ActionMode actionMode) {
        final FragmentActivity activity = fragment.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
            fragment.restoreSelected(actionMode);
            return;
        }
        pendingCallback = new PhotoActionModeCallback(fragment, actionMode);
        fragment.requestPermissions(storagePermissions, 18);
    }

    static void handlePermissionResult(final ThumbnailFragment2 fragment, final int requestCode, final int[] grantResults) {
        if (requestCode != 18) {
            return;
        }

        if (PermissionUtils.verifyPermissions(grantResults)) {
            if (pendingCallback != null) {
                pendingCallback.grant();
            }
        }

        // Reset whether or not permission was granted, so each result is handled at most once.
        pendingCallback = null;
    }
}
