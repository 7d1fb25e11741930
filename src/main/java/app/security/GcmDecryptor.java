/*
 * Decrypts AES-GCM data with a 128-bit authentication tag. The key is built from NativeLib's
 * secret string on every call. The constructor also loads the Android keystore and can throw if
 * that fails.
 */
package app.security;

import com.dordero.android.idriveonline.ssl.NativeLib;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class GcmDecryptor {

    private static final String gcmTransformation = NativeLib.getAESGCMNoPadding();
    private KeyStore keyStore;

    GcmDecryptor() throws IOException, KeyStoreException, NoSuchAlgorithmException {
        loadKeyStore();
    }

    /**
     * The iv array is the GCM nonce. doFinal checks the tag and throws AEADBadTagException, a
     * BadPaddingException, if the data or key does not match.
     */
    byte[] decrypt(String alias, byte[] encrypted, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(gcmTransformation);
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, buildKey(alias), spec);
        return cipher.doFinal(encrypted);
    }

    /**
     * The key bytes come from the platform default charset encoding, and their count must be a
     * valid AES key length.
     */
    private SecretKey buildKey(String alias) {
        byte[] bytes = NativeLib.getSecretKeyFromJNI().getBytes();
        return new javax.crypto.spec.SecretKeySpec(bytes, "AES");
    }

    private void loadKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A CertificateException is only printed, so construction still succeeds.
            keyStore.load(null);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }
}
