/*
 * A single no-argument callback, onUpdate, which implementers run on updates.
 */
package app.util;

public interface UpdateListener
{
	public void onUpdate();
}
