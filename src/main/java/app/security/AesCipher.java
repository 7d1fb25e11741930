/*
 * AES helpers that place the IV in front of the ciphertext. encrypt uses a Cipher, created lazily
 * and kept by the instance, with the transformation name from NativeLib, the caller's key and a
 * fresh random IV. decrypt takes Base64 text in the same IV-first layout and uses its own
 * AES/CBC/PKCS5Padding cipher, keyed with NativeLib's secret string.
 */
package app.security;

import com.dordero.android.idriveonline.ssl.NativeLib;

import java.io.ByteArrayOutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Both values are read from NativeLib once, when the class loads.
     */
    private static final String cipherName = NativeLib.getAESCBCPKCS5Padding();
    private static final String secretKey = NativeLib.getSecretKeyFromJNI();

    private final SecureRandom random;
    private final Provider provider;

    /**
     * Created on the first getCipher call and re-initialised by every encrypt, so one instance
     * should not encrypt on two threads at once.
     */
    private Cipher cipher;

    public AesCipher() {
        // Uses a fresh SecureRandom and the default provider.
        this(new SecureRandom(), null);
    }

    public AesCipher(SecureRandom random, Provider provider) {
        this.random = random;
        this.provider = provider;
    }

    private Cipher getCipher() {
        // Uses the given provider when one is set, otherwise the default lookup. Any failure
        // becomes an IllegalStateException.
        if (cipher == null) {
            try {
                Cipher encrypt;
                if (provider != null) {
                    encrypt = Cipher.getInstance(cipherName, provider);
                } else {
                    encrypt = Cipher.getInstance(cipherName);
                }
                cipher = encrypt;
            } catch (Exception e) {
                throw new IllegalStateException("could not get cipher", e);
            }
        }
        return cipher;
    }

    public String decrypt( String message) {
        String finalOutput = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Decode the encoded data with Base64
            Base64.Decoder decoder = Base64.getDecoder();
            // The input needs at least 16 decoded bytes. Shorter input fails below and is rethrown
            // as IllegalArgumentException. For example, 48 bytes split into a 16-byte IV and 32
            // bytes of ciphertext.
            byte[] decodedBytes = decoder.decode(message);
            // Extract the IV from the first 16 bytes
            IvParameterSpec iv = new IvParameterSpec(decodedBytes, 0, 16);
            // The rest of the decoded data is the encrypted data
            byte[] encryptedBytes = new byte[decodedBytes.length - 16];
            System.arraycopy(decodedBytes, 16, encryptedBytes, 0, encryptedBytes.length);
            // Create the secret key using the secret key value
            SecretKeySpec key = new SecretKeySpec(NativeLib.getSecretKeyFromJNI().getBytes(), "AES");
            // Initialize the Cipher for decryption
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // Decrypt the data
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            // Convert the decrypted bytes to a string and return it
            finalOutput = new String(decryptedBytes);
        } catch (Exception e) {
            throw new IllegalArgumentException("could not decrypt message", e);
        }
        return finalOutput;
    }

    /**
     * Fills blockSize random bytes, for example 16 bytes for AES.
     */
    public static IvParameterSpec createIv(int blockSize, SecureRandom random) {
        byte[] iv = new byte[blockSize];
        random.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    public byte[] encrypt(byte[] key, byte[] plaintext, byte[] aad) throws EncryptionException {
        // Keys shorter than 16 bytes are rejected before any cipher work. Other invalid lengths
        // fail in init and surface as EncryptionException.
        if (key.length < 16) {
            throw new IllegalArgumentException("key length must be longer than 16 bytes");
        }
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Cipher cipher = getCipher();
            IvParameterSpec iv = createIv(cipher.getBlockSize(), random);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), iv);
            // The IV is written first, so the first blockSize bytes of the result are the IV, and
            // decrypt reads it back from there.
            os.write(iv.getIV());
            CipherOutputStream cipherOut = new CipherOutputStream(os, cipher);
            cipherOut.write(plaintext);
            // Closing the CipherOutputStream runs the final cipher step and writes the last block;
            // reading os before this would miss it.
            cipherOut.close();
            byte[] ciphertext = os.toByteArray();
            return ciphertext;
        } catch (Exception e) {
            throw new EncryptionException("could not encrypt", e);
        }
    }
}
