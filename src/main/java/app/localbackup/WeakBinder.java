/*
 * Binder holding its referent only weakly, so get() returns null after collection.
 */
package app.localbackup;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class WeakBinder<S> extends Binder {

	private WeakReference<S> ref;
	
	public WeakBinder(S referent) {
		this.ref = new WeakReference<S>(referent);
	}
	
	public S get() {
		return ref.get();
	}

}
