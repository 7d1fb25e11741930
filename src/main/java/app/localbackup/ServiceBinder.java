/*
 * Binder that hands a bound service back through a weak reference, so getService returns null once
 * the service has been collected.
 */
package app.localbackup;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<S>  extends Binder {
    private String tag = "DownloadBinder";
    private WeakReference<S> serviceRef;

    public ServiceBinder(S serviceRef) {
        this.serviceRef = new WeakReference<>(serviceRef);
    }

    public S getService() {
        return serviceRef.get();
    }
}
