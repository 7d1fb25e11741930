/*
 * Zips the given files one entry at a time, each named by its base file name, into a single
 * archive at the given path. Sources are read in 2048-byte chunks. The list of paths that were
 * fully written is kept so that only those are removed in the second pass. A failure on one file
 * is logged and the loop moves on to the next path.
 */
package com.dordero.android.idriveonline.phone;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the listed file paths into one zip, then deletes every listed source that was added to the
 * zip and whose path does not contain ".xml".
 */
public class Compress {
	private static final int BUFFER = 2048;
	private ArrayList<String> _files = null;
	private String _zipFile;
	private File ZipPath = null;
	private int nZipCount = 1;
	
	FileOutputStream dest = null;
	
	/**
	 * Counts every listed path the loop visits, including paths that are skipped as missing or
	 * unreadable.
	 */
	int tcount = 0;

	public Compress(ArrayList<String> files, String zipFile) {
		_files = files;
		_zipFile = zipFile;
		tcount = 0;
	}

	public void zip() {
		try {
			BufferedInputStream origin = null;
			ZipPath = Environment.getExternalStorageDirectory();
			File zip = new File(_zipFile);
			
			// Any archive already at the target path is removed before a new one is written.
			if (zip.exists())
				zip.delete();
			
			dest = new FileOutputStream(new File(_zipFile));
			
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];
			ArrayList<String> zipped = new ArrayList<String>();

			for (int i = 0; i < _files.size(); i++) {
				try {
					tcount += 1;
				
					File tempFile = new File(_files.get(i));
						
					// Missing or unreadable paths never reach zipped, so the deletion pass below
					// leaves them in place.
					if (!tempFile.exists() || !tempFile.canRead())
						continue;
					
					FileInputStream fi = new FileInputStream(_files.get(i));
					origin = new BufferedInputStream(fi, BUFFER);

					// The entry name is the text after the last '/', so "/sdcard/x/c.vcf" becomes
					// "c.vcf". A second path with the same base name makes putNextEntry throw. The
					// inner catch logs it and that source is kept.
					ZipEntry entry = new ZipEntry(_files.get(i).substring(
							_files.get(i).lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}

					out.closeEntry();
					// A path is recorded only after its entry is closed, so a copy that fails
					// partway never marks its source for deletion.
					zipped.add(_files.get(i));
					fi.close();
					origin.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the input even when the copy threw, and resets origin so the next
					// iteration starts clean.
					if (origin != null) {
						try {
							origin.close();
						} catch (Exception ignored) {
						}
						origin = null;
					}
				}

			}
			out.close();
			
			// remove the zipped source files, except XML files
			for (int i = 0; i < _files.size(); i++) {
				// The ".xml" test matches anywhere in the path, so "/a/b.xml.bak" is also kept.
				if(_files.get(i).indexOf(".xml")==-1 && zipped.contains(_files.get(i))){
				File tempFile = new File(_files.get(i));
				
				if (tempFile.exists()) {
					tempFile.delete();
				}
				}
			}
			
	} catch(Exception e) 
		{
			// If creating, writing or closing the archive fails here, the deletion pass never runs
			// and every source stays.
			e.printStackTrace();
		}
	}
}
