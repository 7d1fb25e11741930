/*
 * Callbacks for a fetch's final result and for status text updates.
 */
package app.browse;

public interface DedupListener {
    public void onDedupResult(String result);
    public void onStatusChanged(String title, String line1, String line2);
}
