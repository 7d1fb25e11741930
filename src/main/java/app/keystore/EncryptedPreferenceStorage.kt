/*
 * Performs the upload step by writing an encrypted string and its IV into a private
 * SharedPreferences file on the IO dispatcher.
 */
package app.keystore

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EncryptedPreferenceStorage(private val context: Context) : FileUploader {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("EncryptedPreferenceStorage", Context.MODE_PRIVATE)

    override suspend fun upload(key: String, encryptedValue: String, iv: ByteArray) {
        // Both keys go in one edit, and apply() updates memory at once but writes to disk in the
        // background, so upload returns before the file is written.
        withContext(Dispatchers.IO) {
            // The IV is stored next to the value under "<key>-iv".
            sharedPreferences.edit()
                .putString(key, encryptedValue)
                .putString("$key-iv", Base64.encodeToString(iv, Base64.DEFAULT))
                .apply()
        }
    }
}
