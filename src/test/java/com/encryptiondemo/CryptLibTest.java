package com.encryptiondemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Files on the Wi-Fi drive are written encrypted chunk by chunk (LocalBackupUploadHandler) and read back
 * chunk by chunk on restore (LocalBackupDownloadService): a file that spans several chunks comes back with
 * the same bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CryptLibTest {

	@Test
	public void aFileEncryptedInChunksDecryptsToTheSameBytes() throws Exception {
		byte[] plain = new byte[CryptLib.CHUNK_SIZE * 2 + 1234];
		new Random(7).nextBytes(plain);

		Cipher encrypt = CryptLib.getCipher(Cipher.ENCRYPT_MODE, "key", "vector");
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		for (int offset = 0; offset < plain.length; offset += CryptLib.CHUNK_SIZE) {
			int length = Math.min(CryptLib.CHUNK_SIZE, plain.length - offset);
			stored.write(encrypt.doFinal(plain, offset, length));
		}
		byte[] encrypted = stored.toByteArray();
		assertEquals(2 * CryptLib.ENCRYPTED_CHUNK_SIZE + 1248, encrypted.length);

		Cipher decrypt = CryptLib.getCipher(Cipher.DECRYPT_MODE, "key", "vector");
		ByteArrayOutputStream restored = new ByteArrayOutputStream();
		for (int offset = 0; offset < encrypted.length; offset += CryptLib.ENCRYPTED_CHUNK_SIZE) {
			int length = Math.min(CryptLib.ENCRYPTED_CHUNK_SIZE, encrypted.length - offset);
			restored.write(decrypt.doFinal(Arrays.copyOfRange(encrypted, offset, offset + length)));
		}
		assertArrayEquals(plain, restored.toByteArray());
	}
}
