package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.util.FileReferenceStore;

import java.util.HashMap;

/**
 * The table of items shared with the user (shareinfo) under the names the older code calls; each
 * is the app.util.FileReferenceStore lookup of the same meaning.
 */
public class ShareInfoDB extends FileReferenceStore {

	public ShareInfoDB(Context context) {
		super(context);
	}

	public void insertFileInfo(ContentValues values) {
		insert5(values);
	}

	public int deleteFileTable() {
		return deleteAll();
	}

	public int getfile_folderCount() {
		return count();
	}

	/** Folders ("0") or files ("1") listed under a share path. */
	public int getFolderFileCount(String sharePath, String fileType) {
		return countByPathAndType(sharePath, fileType);
	}

	public boolean isPhoneFolder(String folder) {
		return hasReferenceFolder(folder);
	}

	/** File name, folder and optionally the sync flag: version, size, date, device id and chk. */
	public HashMap<String, String> getFileSizeVersion(String... args) {
		return getFileInfo(args);
	}

	public String getFileLMD(String fileName, String folder) {
		return getLastModifiedDate(fileName, folder);
	}

	public String getFileVersion(String fileName, String folder) {
		return getVersion(fileName, folder);
	}

	public String getFileVersion_ref_share(String fileName, String folder) {
		return getVersionInFolder(fileName, folder);
	}

	public String getDeviceIdByServer_share(String fileName, String folder) {
		return getDeviceId(fileName, folder);
	}

	/** The reference folder of a file listed under a share path. */
	public String getRefrencePath(String fileName, String sharePath) {
		return getReferenceFolder(fileName, sharePath);
	}

	/** The share path of a file in a reference folder. */
	public String getRefrencePath_share(String fileName, String folder) {
		return getSharePath(fileName, folder);
	}

	public Cursor getFilesForSQLiteCursorLoader(String sortOrder, String sharePath) {
		return queryShares(sortOrder, sharePath);
	}

	public Cursor getThumbnails(String sharePath) {
		return queryThumbnailShares(sharePath);
	}
}
