/*
 * Runs SyncFileListFragment.callSelectAll only once nine runtime permissions covering contacts,
 * calendar, SMS, call log and storage are held. callSelectAllWithCheck calls it at once when all
 * are granted, otherwise stores the call with its arguments as a pending request and asks the
 * fragment to request them under code 13. The fragment must forward its permission result to
 * onRequestPermissionsResult, which runs the stored call only if every permission was granted and
 * then clears it.
 */
package com.dordero.android.idriveonline.fragments;

import android.Manifest;
import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class SyncFileListFragmentPermissionsDispatcher {

	
	private static final int REQUEST_CALLSELECTALL = 13;

	/**
	 * One static slot: a second check before the result arrives replaces the first pending call.
	 */
	private static GrantableRequest PENDING_CALLSELECTALL;
	
	private static final String[] PERMISSION_CALLSELECTALL = new String[] {Manifest.permission.READ_CONTACTS,
		Manifest.permission.WRITE_CONTACTS,Manifest.permission.READ_CALENDAR,
		Manifest.permission.WRITE_CALENDAR,Manifest.permission.READ_SMS,Manifest.permission.READ_CALL_LOG,
		Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE};

	static void callSelectAllWithCheck(SyncFileListFragment target, Cursor item, HashMap<Integer, String> dict) {
		FragmentActivity activity = target.getActivity();
		if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_CALLSELECTALL)) {
			target.callSelectAll(item, dict);
		} else {
			PENDING_CALLSELECTALL = new CallSelectAllPermissionRequest(target, item, dict);
			target.requestPermissions(PERMISSION_CALLSELECTALL, REQUEST_CALLSELECTALL);
		}
	}

	static void onRequestPermissionsResult(SyncFileListFragment target, int requestCode, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CALLSELECTALL:
		{
		// For apps targeting below API 23 with the permissions still missing, this returns before
		// the pending call is cleared.
		if (target.getActivity().getApplicationInfo().targetSdkVersion < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLSELECTALL)) {
							return;
							}
			if (PermissionUtils.verifyPermissions(grantResults)) {
				if (PENDING_CALLSELECTALL != null) {
					PENDING_CALLSELECTALL.grant();
				}

			}
			// Cleared after both grant and denial, so a later result with this code does nothing.
			PENDING_CALLSELECTALL = null;
		}
			break;
		default:
			break;
		}
	}

	private SyncFileListFragmentPermissionsDispatcher() {
	}

	private static final class CallSelectAllPermissionRequest implements GrantableRequest {

		/**
		 * Held weakly so a pending request does not keep a destroyed fragment alive; grant and
		 * proceed do nothing once it is gone.
		 */
		private final WeakReference<SyncFileListFragment> weakTarget;

		private final Cursor item;

		private final HashMap<Integer, String> dict;

		private CallSelectAllPermissionRequest(SyncFileListFragment target, Cursor item, HashMap<Integer, String> dict) {
			this.weakTarget = new WeakReference<SyncFileListFragment>(target);
			this.item = item;
			this.dict = dict;
		}

		@Override
		public void grant() {
			SyncFileListFragment target = weakTarget.get();
			if (target == null) return;
			target.callSelectAll(item, dict);
		}

		@Override
		public void cancel() {
		}

		@Override
		public void proceed() {
			SyncFileListFragment target = weakTarget.get();
			if (target == null) return;
			// Asks again for the same set under the same code.
			target.requestPermissions(PERMISSION_CALLSELECTALL, REQUEST_CALLSELECTALL);
		}
	}
}
