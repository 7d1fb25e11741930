package injection

import android.content.Context
import app.keystore.EncryptedPreferenceStorage
import app.keystore.KeystoreManager

object KeystoreProvider {
    fun getKeystoreManager(context: Context): KeystoreManager =
        KeystoreManager(EncryptedPreferenceStorage(context))
}
