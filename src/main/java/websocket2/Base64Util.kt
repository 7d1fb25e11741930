package websocket2

import app.permission.SdkVersion

/**
 * android.util.Base64.NO_WRAP keeps the output on one line, matching java.util.Base64.
 */
fun String.encodeBase64(): String {
    return if (SdkVersion.isOreoOrLater()) {
        java.util.Base64.getEncoder().encodeToString(toByteArray()).trim()
    } else {
        android.util.Base64.encodeToString(toByteArray(), android.util.Base64.NO_WRAP).trim()
    }
}
