package de.jockels.open;

/**
 * Thrown when the device has no secondary external storage (for example no removable SD card).
 */
public class NoSecondaryStorageException extends Exception {

	public NoSecondaryStorageException() {
		super("no secondary external storage");
	}
}
