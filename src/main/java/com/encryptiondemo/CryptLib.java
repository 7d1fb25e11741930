package com.encryptiondemo;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * AES (CBC, PKCS5 padding) for the files kept on the Wi-Fi drive. Files are written in chunks of CHUNK_SIZE
 * bytes, each chunk encrypted on its own, so an encrypted chunk is CHUNK_SIZE + 16 bytes (the last one
 * shorter).
 */
public class CryptLib {

	/** Plain bytes per encrypted chunk of a drive file. */
	public static final int CHUNK_SIZE = 1048576;
	/** Bytes per encrypted chunk of a drive file (the padding adds a full block to a full chunk). */
	public static final int ENCRYPTED_CHUNK_SIZE = CHUNK_SIZE + 16;

	public static Cipher getCipherInstance() throws NoSuchAlgorithmException, NoSuchPaddingException {
		return Cipher.getInstance("AES/CBC/PKCS5Padding");
	}

	/**
	 * A cipher set up with the key and init vector as the drive files use them: their UTF-8 bytes copied
	 * into a 32-byte key and a 16-byte vector, cut or zero-filled.
	 */
	public static Cipher getCipher(int mode, String key, String initVector) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			UnsupportedEncodingException {
		byte[] keyBytes = new byte[32];
		byte[] ivBytes = new byte[16];
		byte[] k = key.getBytes("UTF-8");
		byte[] iv = initVector.getBytes("UTF-8");
		System.arraycopy(k, 0, keyBytes, 0, Math.min(k.length, keyBytes.length));
		System.arraycopy(iv, 0, ivBytes, 0, Math.min(iv.length, ivBytes.length));
		Cipher cipher = getCipherInstance();
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
		return cipher;
	}
}
