/*
 * Gives a bound client the service through a weak reference, so getService returns null once the
 * service has been garbage collected.
 */
package com.dordero.android.idriveonline.download;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class DownloadBinder<S> extends Binder {

    private WeakReference<S> mService;
    private String TAG = "DownloadBinder";

    public DownloadBinder(S service) {

        mService = new WeakReference<S>(service);
    }

    public S getService(){

        return mService.get();
    }
}
