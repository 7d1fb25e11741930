/*
 * Binder handing its service back through a weak reference, so holding it never keeps the service
 * alive.
 */
package app.upload3;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class WeakBinder<S> extends Binder {

	private WeakReference<S> serviceRef;

	public WeakBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}

	public S getService() {
		return serviceRef.get();
	}
}
