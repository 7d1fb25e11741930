/*
 * Binder that holds its service only through a weak reference, so getService can return null.
 */
package com.dordero.android.localbackup;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBackupUploadBinder<S> extends Binder {
    private WeakReference<S> mService;

    public LocalBackupUploadBinder(S service) {
        mService = new WeakReference<S>(service);
    }

    public S getService() {
        return mService.get();
    }
}
