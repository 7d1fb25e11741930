/*
 * Binder that hands a bound client the service object it wraps, held weakly so the binder alone
 * does not keep that service alive.
 */
package com.dordero.android.idriveonline.upload;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class UploadBinder<S> extends Binder {

     private WeakReference<S> mService;
     public UploadBinder(S service) {
         mService = new WeakReference<>(service);
     }

     /**
      * Returns null once the service has been garbage-collected, so callers must check the result.
      */
     public S getService() {
         return mService.get();
     }      
 }
