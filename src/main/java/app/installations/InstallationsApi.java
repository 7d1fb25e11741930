package app.installations;

import com.google.android.gms.tasks.Task;

/**
 * Access to the installation id and its auth token.
 */
public interface InstallationsApi {
  /**
   * Returns the installation id.
   */
  Task<String> getId();

  /**
   * Returns an auth token for the installation.
   */
  Task<com.google.firebase.installations.InstallationTokenResult> getToken(boolean forceRefresh);
}
