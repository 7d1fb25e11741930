package app.security;

import static org.junit.Assert.assertEquals;

import com.dordero.android.idriveonline.ssl.NativeLib;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class AesCipherTest {

    @Test
    public void decryptReadsWhatEncryptWrites() throws Exception {
        AesCipher aes = new AesCipher();
        byte[] key = NativeLib.getSecretKeyFromJNI().getBytes();
        byte[] sealed = aes.encrypt(key, "pvt key: s3cr3t/ä".getBytes(StandardCharsets.UTF_8), null);
        // the IV leads the cipher text, and decrypt takes it from there
        assertEquals("pvt key: s3cr3t/ä", aes.decrypt(Base64.getEncoder().encodeToString(sealed)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aTextSealedWithAnotherKeyIsRefused() throws Exception {
        byte[] sealed = new AesCipher().encrypt("0123456789abcdef0123456789abcdef".getBytes(), "secret".getBytes(), null);
        new AesCipher().decrypt(Base64.getEncoder().encodeToString(sealed));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aShortKeyIsRefused() throws Exception {
        new AesCipher().encrypt(new byte[8], "x".getBytes(), null);
    }
}
