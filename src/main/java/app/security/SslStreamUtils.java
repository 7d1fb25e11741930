/*
 * Turns encrypted text into an in-memory stream. It splits the text at the last occurrence of a
 * fixed marker, Base64-decodes both parts and passes them to GcmDecryptor. Any caught exception is
 * logged and null is returned.
 */
package app.security;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.AppLogger;
import app.util.AppUtils;

public class SslStreamUtils {

    public static InputStream decryptStream(Context context, String encrypted) {
        InputStream decrypted = null;

        try {
            GcmDecryptor gcmDecryptor = new GcmDecryptor();
            String iv = encrypted.substring(0, encrypted.lastIndexOf("/*/?*"));
            String toDecrypt = encrypted.replace(iv + "/*/?*", "");
            // Base64.DEFAULT accepts input that contains line breaks.
            byte[] plaintextByte = gcmDecryptor.decrypt("idrive_android", Base64.decode(iv, Base64.DEFAULT), Base64.decode(toDecrypt, Base64.DEFAULT));
            // The whole plaintext is held in memory.
            decrypted = toInputStream(plaintextByte);
        } catch (NoSuchAlgorithmException | KeyStoreException | NoSuchPaddingException | IOException | InvalidKeyException e) {
            AppLogger.appendLog(context, "UnrecoverableEntryException in SSL Utility -> decryptText()------> " + AppUtils.stackTraceToString(e));
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            AppLogger.appendLog(context, "IllegalBlockSizeException in SSL Utility -> decryptText()------> " + AppUtils.stackTraceToString(e));
        }
        return decrypted;
    }

    private static InputStream toInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }
}
