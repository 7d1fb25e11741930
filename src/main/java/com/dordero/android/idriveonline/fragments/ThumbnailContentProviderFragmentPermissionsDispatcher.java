/*
 * Runs ThumbnailContentProviderFragment.callRestore only once read and write external storage
 * permissions are held. callRestoreWithCheck calls it at once when both are granted, otherwise
 * stores the call and its ActionMode as a pending request and has the fragment request them under
 * code 14. The fragment must forward its permission result to onRequestPermissionsResult, which
 * runs the stored call only when every permission was granted and then clears it.
 */
package com.dordero.android.idriveonline.fragments;

import android.Manifest;
import android.view.ActionMode;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class ThumbnailContentProviderFragmentPermissionsDispatcher {

	private static final int REQUEST_CALLRESTORE = 14;

	/**
	 * One static slot: a new check before the result arrives replaces the earlier pending call.
	 */
	private static GrantableRequest PENDING_CALLRESTORE;

	private static final String[] PERMISSION_CALLRESTORE = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE};

	static void callRestoreWithCheck(ThumbnailContentProviderFragment target, ActionMode mode) {
		FragmentActivity activity = target.getActivity();
		if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLRESTORE)) {
			target.callRestore(mode);
		} else {
			PENDING_CALLRESTORE = new CallRestorePermissionRequest(target, mode);
			target.requestPermissions(PERMISSION_CALLRESTORE, REQUEST_CALLRESTORE);
		}
	}

	static void onRequestPermissionsResult(ThumbnailContentProviderFragment target, int requestCode, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CALLRESTORE:
		{
		// For apps targeting below API 23 with the permissions still missing, this returns before
		// the pending call is cleared.
		if (target.getActivity().getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLRESTORE)) {
							return;
							}

			if (PermissionUtils.verifyPermissions(grantResults)) {
				if (PENDING_CALLRESTORE != null) {
					PENDING_CALLRESTORE.grant();
				}

			}
			// Cleared after grant or denial alike.
			PENDING_CALLRESTORE = null;
		}
			break;
		default:
			break;
		}
	}

	private ThumbnailContentProviderFragmentPermissionsDispatcher() {
	}

	private static final class CallRestorePermissionRequest implements GrantableRequest {

		/**
		 * A weak reference lets the fragment be collected while waiting; grant and proceed then do
		 * nothing.
		 */
		private final WeakReference<ThumbnailContentProviderFragment> weakTarget;

		private final ActionMode mode;

		private CallRestorePermissionRequest(ThumbnailContentProviderFragment target, ActionMode mode) {
			this.weakTarget = new WeakReference<ThumbnailContentProviderFragment>(target);
			this.mode = mode;
		}

		@Override
		public void grant() {
			ThumbnailContentProviderFragment target = weakTarget.get();
			if (target == null) return;
			target.callRestore(mode);
		}

		@Override
		public void cancel() {
		}

		@Override
		public void proceed() {
			ThumbnailContentProviderFragment target = weakTarget.get();
			if (target == null) return;
			target.requestPermissions(PERMISSION_CALLRESTORE, REQUEST_CALLRESTORE);
		}
	}
}
