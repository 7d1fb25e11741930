/*
 * Encrypts SecureAuthInfo for storage. It serializes the object to JSON, gets or creates an AES
 * key under a fixed alias in the Android Keystore, and encrypts with CBC and PKCS7 padding. It
 * then hands the Base64 ciphertext and the IV to the injected FileUploader.
 */
package app.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KeystoreManager(val encryptedStorage: FileUploader) {

    /**
     * Built on first use; load(null) must run before any alias lookup on the AndroidKeyStore.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    }

    /**
     * One Cipher instance is reused and re-initialized on each encrypt call.
     */
    private val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

    private fun getOrCreateKey(alias: String): SecretKey {
        if (!keyStore.containsAlias(alias)) {
            val keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
            )
            val keySpec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setRandomizedEncryptionRequired(false)
                .build()

            keyGenerator.init(keySpec)
            // generateKey also stores the key in the keystore under alias, so later calls find it
            // and take the lookup path below.
            return keyGenerator.generateKey()
        }
        // The cast expects the alias to hold a secret key entry.
        return (keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey
    }

    private fun encrypt(data: String, secretKey: SecretKey): Pair<String, ByteArray> {
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // The IV chosen during init is read here because decryption needs it alongside the
        // ciphertext.
        val iv = cipher.iv
        val encrypted = cipher.doFinal(data.toByteArray())
        return Base64.encodeToString(encrypted, Base64.DEFAULT) to iv
    }

    suspend fun saveSecureAuthInfo(data: SecureAuthInfo) {
        withContext(Dispatchers.IO) {
            val secureAuthInfo = GsonSerializer.toJson(data)
            val secureAuthInfoKey = getOrCreateKey("secure_auth_info")
            val (authInfoEncryptedVal, iv) = encrypt(secureAuthInfo, secureAuthInfoKey)
            // The same fixed name is used as the key alias and the storage key, so each save
            // replaces the previous record.
            encryptedStorage.upload("secure_auth_info", authInfoEncryptedVal, iv)

        }
    }
}
