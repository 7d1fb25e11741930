package de.jockels.open;

import android.os.Environment;

import java.io.File;

/**
 * Like android.os.Environment, for the secondary external storage (a removable SD card). The
 * device is the first path of the SECONDARY_STORAGE environment variable that exists;
 * updateDevices looks for it again.
 */
public class Environment2 {

	private static File secondaryStorage;
	private static boolean devicesRead = false;

	public static void updateDevices() {
		secondaryStorage = null;
		String paths = System.getenv("SECONDARY_STORAGE");
		if (paths != null) {
			for (String path : paths.split(File.pathSeparator)) {
				File dir = new File(path);
				if (!path.isEmpty() && dir.isDirectory()) {
					secondaryStorage = dir;
					break;
				}
			}
		}
		devicesRead = true;
	}

	public static File getSecondaryExternalStorageDirectory() throws NoSecondaryStorageException {
		if (!devicesRead) {
			updateDevices();
		}
		if (secondaryStorage == null) {
			throw new NoSecondaryStorageException();
		}
		return secondaryStorage;
	}

	public static String getSecondaryExternalStorageState() throws NoSecondaryStorageException {
		return Environment.getExternalStorageState(getSecondaryExternalStorageDirectory());
	}

	public static boolean isSecondaryExternalStorageAvailable() throws NoSecondaryStorageException {
		return Environment.MEDIA_MOUNTED.equals(getSecondaryExternalStorageState());
	}
}
