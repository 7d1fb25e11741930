package app.util;

/**
 * Told when a copy (CopyPasteTask) has finished; each implementer decides what refreshing does.
 * The lists implement it as onCopyTaskCompleted(), the name CopyInterface gives it.
 */
public interface Refreshable
{
	public void onCopyTaskCompleted();
}
