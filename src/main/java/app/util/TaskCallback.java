/*
 * Two no-argument callbacks, one signalling completion and one an error.
 */
package app.util;

public interface TaskCallback
{
	public abstract void onComplete();
	public abstract void onError();
}
