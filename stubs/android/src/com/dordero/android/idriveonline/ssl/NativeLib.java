package com.dordero.android.idriveonline.ssl;

import java.security.SecureRandom;

/**
 * Stand-in for the app's native (JNI) library, which is not part of this tree: it gives the cipher
 * names and the key that the library holds. The library is not part of this tree, so nothing it hides is read here: the key is the system property
 * "nativelib.secret.key" when one is set, else the contents of the file named by "nativelib.secret.key.file"
 * (stubs/nativelib.key, which the stand-in server reads too), otherwise a random key made once for this process, and
 * the hardening client store is not available (null).
 */
public class NativeLib {

	private static String secretKey;

	public static synchronized String getSecretKeyFromJNI() {
		if (secretKey == null) {
			secretKey = System.getProperty("nativelib.secret.key");
			String keyFile = System.getProperty("nativelib.secret.key.file");
			if (secretKey == null && keyFile != null) {
				try {
					secretKey = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(keyFile))).trim();
				} catch (java.io.IOException e) {
					secretKey = null;
				}
			}
			if (secretKey == null || secretKey.length() < 16) {
				byte[] bytes = new byte[16];
				new SecureRandom().nextBytes(bytes);
				StringBuilder key = new StringBuilder();
				for (byte b : bytes) {
					key.append(String.format("%02x", b));
				}
				secretKey = key.toString();
			}
		}
		return secretKey;
	}

	public static String getAESCBCPKCS5Padding() {
		return "AES/CBC/PKCS5Padding";
	}

	public static String getAESGCMNoPadding() {
		return "AES/GCM/NoPadding";
	}

	public static String getAppHardeningClient() {
		return null;
	}
}
