package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.util.FileDatabase;

import java.util.HashMap;

/**
 * The search result table (searchinfo) under the names the older code calls; each is the
 * app.util.FileDatabase lookup of the same meaning.
 */
public class SearchInfoDB extends FileDatabase {

	public SearchInfoDB(Context context) {
		super(context);
	}

	public void insertToSearchInfoTable(ContentValues values) {
		insertFile(values);
	}

	public int deleteFileTable() {
		return deleteAll();
	}

	public int deleteFileTableData(String folder, String fileName) {
		return deleteFile(folder, fileName);
	}

	/** Number of rows of the file type ("0" folders, "1" files), as text. */
	public String getCount(String fileType) {
		return countByType(fileType);
	}

	public HashMap<String, String> getFileDetails(String folder, String fileName) {
		return getFileInfo(folder, fileName);
	}

	/** File name, folder and optionally the sync flag: version, size, date, device id and chk. */
	public HashMap<String, String> getFileSizeVersion(String... args) {
		return super.getFileDetails(args);
	}

	public String getFileLMD(String fileName, String folder) {
		return getLastModified(fileName, folder);
	}

	public String getFileVersion(String fileName, String folder) {
		return getVersion(fileName, folder);
	}

	public String getStarValue(String fileName, String folder) {
		return getShortcutFlag(fileName, folder);
	}

	public Cursor getThumbnails() {
		return getThumbnailCursor();
	}

	public boolean isThumbPresent() {
		return hasThumbnails();
	}

	public boolean updateFileDetails(ContentValues values, String folder, String fileName) {
		return updateFile(values, folder, fileName);
	}

	public boolean updateCacheDetails(ContentValues values, String folder, String fileName) {
		return updateFileIgnoreCase(values, folder, fileName);
	}
}
