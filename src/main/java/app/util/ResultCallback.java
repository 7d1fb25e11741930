/*
 * Callback with no-argument hooks for reporting success or failure of an operation.
 */
package app.util;

public interface ResultCallback {
    void onSuccess();
    void onFailure();
}
