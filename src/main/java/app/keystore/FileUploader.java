/*
 * Declares an upload of a name, a removePath and raw bytes, reporting completion through a Kotlin
 * Continuation.
 */
package app.keystore;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface FileUploader {
    Object upload(String name,
                  String removePath,
                  byte[] content,
                  Continuation<? super Unit> continuation);
}
