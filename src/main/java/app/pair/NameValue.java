/*
 * Read-only contract for a pair that exposes a name and its value.
 */
package app.pair;

public interface NameValue {
	String getName();
	String getValue();
}
