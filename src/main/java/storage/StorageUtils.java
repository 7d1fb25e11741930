package storage;

import android.os.Environment;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;

/**
 * The secondary external storage (a removable SD card), as Environment2 finds it, with the spellings the
 * screens use. Every getter throws StorageException when the device has no such storage.
 */
public class StorageUtils {

	/** Looks for the secondary storage again. */
	public static void refresh() {
		Environment2.updateDevices();
	}

	public static void refreshStorage() {
		refresh();
	}

	public static void init() {
		refresh();
	}

	public static void initialize() {
		refresh();
	}

	/** State of the secondary storage, one of the Environment.MEDIA_* values. */
	public static String getState() throws StorageException {
		try {
			return Environment2.getSecondaryExternalStorageState();
		} catch (NoSecondaryStorageException e) {
			throw new StorageException();
		}
	}

	public static String getMediaState() throws StorageException {
		return getState();
	}

	public static boolean isStorageReady() throws StorageException {
		return Environment.MEDIA_MOUNTED.equals(getState());
	}

	/** Root directory of the secondary storage. */
	public static File getRootDirectory() throws StorageException {
		try {
			return Environment2.getSecondaryExternalStorageDirectory();
		} catch (NoSecondaryStorageException e) {
			throw new StorageException();
		}
	}

	public static File getDefaultDirectory() throws StorageException {
		return getRootDirectory();
	}

	public static File getExternalDir() throws StorageException {
		return getRootDirectory();
	}

	public static File getStorageDir() throws StorageException {
		return getRootDirectory();
	}

	public static File getStorageRoot() throws StorageException {
		return getRootDirectory();
	}

	public static File getSecondaryStorageDir() throws StorageException {
		return getRootDirectory();
	}

	/** A standard folder (Environment.DIRECTORY_*) on the secondary storage. */
	public static File getPublicDirectory(String type) throws StorageException {
		return new File(getRootDirectory(), type);
	}

	public static File getDirectory(String type) throws StorageException {
		return getPublicDirectory(type);
	}

	public static File getDownloadDir(String type) throws StorageException {
		return getPublicDirectory(type);
	}

	public static File getPublicDir(String type) throws StorageException {
		return getPublicDirectory(type);
	}

	public static File getExternalDirectory(String type) throws StorageException {
		return getPublicDirectory(type);
	}
}
