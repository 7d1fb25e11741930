package com.dordero.android.idriveonline.phone;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads entries of a downloaded zip file, the counterpart of Compress: DownloadService fetches the
 * contact photos as one zip and opens each photo from it by name.
 */
public class Decompress {

	private String zipFile;

	public Decompress(String zipFile) {
		this.zipFile = zipFile;
	}

	/**
	 * A stream positioned at the entry named entryName, which the caller closes; null when the zip
	 * has no such entry.
	 */
	public ZipInputStream getInputStream(String entryName) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry entry;
		try {
			while ((entry = zin.getNextEntry()) != null) {
				if (entry.getName().equals(entryName)
						|| entry.getName().endsWith("/" + entryName)) {
					return zin;
				}
			}
		} catch (IOException e) {
			zin.close();
			throw e;
		}
		zin.close();
		return null;
	}
}
