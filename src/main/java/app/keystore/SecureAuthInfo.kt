/*
 * Holds credentials and key material that KeystoreManager serializes to JSON and encrypts as one
 * record.
 */
package app.keystore

data class SecureAuthInfo(
    var userName: String = "",
    var password: String = "",
    var syncUserName: String? = null,
    var syncPassword: String? = null,
    var authToken: String? = null,
    var syncAuthToken: String? = null,
    var passcodeKey: String? = null,
    var pvtKey: String? = null,
    var ivValue: String? = null,
    var keyForEncryption: String? = null
)
