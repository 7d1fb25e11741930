/*
 * Saves auth info through the KeystoreManager from KeystoreProvider and reports SUCCESS once the
 * save returns.
 */
package app.keystore

import android.content.Context
import injection.KeystoreProvider

class SecureAuthRepo(private val context: Context) {

    private val keystoreManager = KeystoreProvider.getKeystoreManager(context)

    suspend fun saveSecureAuthInfoResponse(userAuthInfo: SecureAuthInfo): String {
        keystoreManager.saveSecureAuthInfo(userAuthInfo)
        // If the save throws, the exception propagates instead of this value.
        return "SUCCESS"
    }
}
