/*
 * Supplies an auth token synchronously or as a Task, and registers listeners.
 */
package auth;

import com.google.android.gms.tasks.Task;

public interface TokenProvider {
    String getToken();

    Task<String> getTokenAsync();

    void addListener(TokenListener tokenListener);

    public interface TokenListener {
    }
}
