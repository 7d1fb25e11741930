/*
 * Wraps an object in an Android Binder through a weak reference, so getReferent returns null once
 * that object has been garbage collected.
 */
package app.db;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class DownloadBinder<S> extends Binder {
    private String tag = DownloadBinder.class.getSimpleName();
    private WeakReference<S> referent;
    public DownloadBinder(S referent) {
        this.referent = new WeakReference<>(referent);
    }
    public S getReferent() {
        return referent.get();
    }
}
