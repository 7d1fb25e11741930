package storage;

import java.io.IOException;

/**
 * IOException subtype, so storage failures can be caught with other I/O errors or on their own.
 */
public class StorageException extends IOException {
}
