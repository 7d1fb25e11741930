package auth;

import async.Callback;

public interface TokenProvider {
    String getToken();

    Callback<String> getTokenAsync();

    void addListener(TokenListener tokenListener);

    public interface TokenListener {
    }
}
