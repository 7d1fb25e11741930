/*
 * Hands bound clients the service it wraps through a weak reference, so getService returns null
 * once the service is collected.
 */
package com.dordero.android.localbackup;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBackupDownloadBinder<S> extends Binder {
	private WeakReference<S> mService;

	private String TAG = "DownloadBinder";

	public LocalBackupDownloadBinder(S aService) {
		mService = new WeakReference<S>(aService);
	}

	public S getService() {
		return mService.get();
	}
}
