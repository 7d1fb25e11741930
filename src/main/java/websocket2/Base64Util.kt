package websocket2

import app.permission.SdkVersion

/**
 * trim drops the trailing newline that android.util.Base64.DEFAULT appends.
 */
fun String.encodeBase64(): String {
    return if (SdkVersion.isOreoOrLater()) {
        java.util.Base64.getEncoder().encodeToString(toByteArray()).trim()
    } else {
        android.util.Base64.encodeToString(toByteArray(), android.util.Base64.DEFAULT).trim()
    }
}
