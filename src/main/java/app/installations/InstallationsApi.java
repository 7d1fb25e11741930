package app.installations;

import tasks.Callback;

/**
 * Access to the installation id and its auth token.
 */
public interface InstallationsApi {
  /**
   * Returns the installation id.
   */
  Callback<String> getId();

  /**
   * Returns an auth token for the installation.
   */
  Callback<com.google.firebase.installations.g_2> getToken(boolean forceRefresh);
}
