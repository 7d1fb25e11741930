package app.keystore

/**
 * Implementations receive the whole file in memory as content, not as a stream.
 */
interface FileUploader {
    suspend fun upload(name: String,
                       removePath: String,
                       content: ByteArray)
}
