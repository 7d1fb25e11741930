/*
 * Checked exception from AesCipher.encrypt that wraps the underlying failure as its cause.
 */
package app.security;

public class EncryptionException extends Exception {
    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
