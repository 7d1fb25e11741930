package app.util;

/**
 * Callback with no arguments; each implementer decides what refreshing does.
 */
public interface Refreshable
{
	public void refresh();
}
