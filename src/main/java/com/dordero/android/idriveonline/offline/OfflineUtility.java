/*
 * Keeps a local table of offline downloads in step with the file copies kept under the app's
 * external-storage temp folders. addToOffine checks disk through doesFileExist and inserts a row
 * through insertDataToOfflineInfo, then starts OfflineJobIntentService if it is not already
 * running. The rename and move helpers change the disk copies, and the update helpers change the
 * matching rows. A flag of "1" (isMyfiles, isFromSync) picks the Offline/Sync tree and isfromsync
 * "1". Any other value picks the Offline/files tree. Most wrappers build a fresh OfflineInfoDB per
 * call, swallow exceptions and return a default.
 */
package com.dordero.android.idriveonline.offline;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Has no fields, so calls share no state here; each method builds its own OfflineInfoDB.
 */
public class OfflineUtility {

	/**
	 * Returns true only when a row with status "new" is inserted and the insert yields a non-null
	 * Uri. A file already found on disk is recorded as "finished" and the result stays false.
	 */
	public boolean addToOffine(Context context,
			HashMap<String, String> ItemMap, String isShortcut,
			String isMyfiles) {

		boolean state = false;

		// A null map skips all table work, but the service check at the end still runs.
		if (ItemMap != null) {

			String filename = ItemMap.get("filename");
			String data_between_servertime = (String) ItemMap
					.get("referencefolder");
			String filetype = (String) ItemMap.get("filetype");
			String contentlength = (String) ItemMap.get("contentlength");
			String version = (String) ItemMap.get("version");
			String lastmodifieddate = (String) ItemMap.get("lastmodifieddate");
			String hasthumbanail_str = (String) ItemMap.get("hasthumbnail");

			// value inserted from offine server

			String deviceIdByServer = (String) ItemMap
					.get("device_id_byserver");
			String chksum = (String) ItemMap.get("chk");

			// Non-null only when a readable copy already exists at temp<folder>/<name>/<name> in
			// the tree chosen by isMyfiles.
			File file = doesFileExist(context, data_between_servertime,
					filename, isMyfiles);
			// The file is already on disk, so it is recorded straight away as "finished" and needs
			// no download.
			if (file != null) {

				OfflineInfoDB db = new OfflineInfoDB(context);

				try {
					// The dedup and non-dedup paths differ only in index 11. For non-myfiles rows
					// on a dedup server it stores deviceIdByServer; every other row stores "".
					if (Utility.isDedubServer(context).equalsIgnoreCase("yes")) {
						String isOffileID = null;

						isOffileID = db.isFileInOffile(filename,
								data_between_servertime, isMyfiles);

						// A result of "0" is read as "no row yet". Rows are inserted only then, so
						// repeat calls add no duplicate rows.
						if (isOffileID.equalsIgnoreCase("0")) {
							if (isMyfiles.equals("1")) {
								// The order of these 13 values must match the index-to-column
								// mapping in insertDataToOfflineInfo.
								String[] fileinfo = { filename,// 0 filename
										filetype, // 1 filetype
										contentlength, // 2 content length
										data_between_servertime, // 3 referncefolder
										version, // 4 version
										lastmodifieddate, // 5 lastmodifieddate
										"1", // 6 isoffline
										"finished", // 7 status
										hasthumbanail_str, // 8 has_thumbanail
										isShortcut,// 9 isshortcut
										"1",// 10 isfromsync
										"", // device_id_byserver
										chksum // chksum

								};

								insertDataToOfflineInfo(fileinfo, context);
							} else {
								String[] fileinfo = { filename, // 0 filename
										filetype,// 1 filetype
										contentlength,// 2 content length
										data_between_servertime, // 3
																	// referncefolder
										version,// 4 version
										lastmodifieddate, // 5 lastmodifieddate
										"1", // 6 isoffline
										"finished", // 7 status
										hasthumbanail_str, // 8 has_thumbanail
										isShortcut, // 9
										"0",// 10 isfromsync
										deviceIdByServer, chksum // chksum

								};

								insertDataToOfflineInfo(fileinfo, context);
							}
						}
					} else {
						// Non-dedup server: the device id column is always stored as "", whichever
						// tree the file belongs to.
						String isOffileID = null;

						isOffileID = db.isFileInOffile(filename,
								data_between_servertime, isMyfiles);

						if (isOffileID.equalsIgnoreCase("0")) {
							if (isMyfiles.equals("1")) {
								String[] fileinfo = { filename,
										filetype,
										contentlength,
										data_between_servertime,
										version,
										lastmodifieddate,
										"1",
										"finished",
										hasthumbanail_str,
										isShortcut,
										"1",// 1 indicates that the current file
											// is from myfiles(sync)
										"", chksum // chksum

								};

								insertDataToOfflineInfo(fileinfo, context);

							} else {
								String[] fileinfo = { filename,
										filetype,
										contentlength,
										data_between_servertime,
										version,
										lastmodifieddate,
										"1",
										"finished",
										hasthumbanail_str,
										isShortcut,
										"0",// 0 indicates that the current file
											// is from offline
										"", chksum // chksum

								};

								insertDataToOfflineInfo(fileinfo, context);

							}
						}
					}

				} catch (SQLException e) {

				}

			} else if (isFileInOffline(context, filename,
					data_between_servertime, isMyfiles).equals("0")) {

				// Reached only when no copy is on disk and isFileInOffline returns "0". Status
				// "new" queues the file for the download service.
				if (Utility.isDedubServer(context).equalsIgnoreCase("yes")) { // DeDub
																				// Server
					if (isMyfiles.equals("1")) {

						String[] fileinfo = { filename, // 0 filename
								filetype, // 1 filetype
								contentlength, // 2 content length
								data_between_servertime, // 3 referncefolder
								version, // 4 version
								lastmodifieddate, // 5 lastmodifieddate
								"1", // 6 isoffline
								"new", // 7 status
								hasthumbanail_str, // 8 has thumbanile
								isShortcut, // 9 is shorcut
								"1", // 10 indicated that the current file is
										// downlaoding fro mysync
								"", chksum // chksum

						};

						Uri val = insertDataToOfflineInfo(fileinfo, context);

						if (val != null) {
							state = true;
						}
					} else {

						String[] fileinfo = { filename, // 0 filename
								filetype,// 1 filetype
								contentlength,// 2 content length
								data_between_servertime, // 3 referncefolder
								version,// 4 version
								lastmodifieddate, // 5 lastmodifieddate
								"1", // 6 isoffline
								"new", // 7 status
								hasthumbanail_str, // 8 has thumbanile
								isShortcut, // 9 is shorcut
								"0",// 10 indicated that the current file is
									// downlaoding fro offlne file(offline
									// download)
								deviceIdByServer, chksum // chksum

						};

						Uri val = insertDataToOfflineInfo(fileinfo, context);

						if (val != null) {
							state = true;
						}
					}
				} else {
					// Non-dedup server: as above, but the device id at index 11 is "" in both
					// branches.
					if (isMyfiles.equals("1")) {
						String[] fileinfo = { filename, filetype,
								contentlength, data_between_servertime,
								version, lastmodifieddate, "1", "new",
								hasthumbanail_str, isShortcut, "1", "", chksum // chksum

						};

						Uri val = insertDataToOfflineInfo(fileinfo, context);
						if (val != null) {
							state = true;
						}
					} else {
						String[] fileinfo = { filename, filetype,
								contentlength, data_between_servertime,
								version, lastmodifieddate, "1", "new",
								hasthumbanail_str, isShortcut, "0", "", chksum // chksum

						};

						Uri val = insertDataToOfflineInfo(fileinfo, context);

						if (val != null) {
							state = true;
						}
					}
				}

			}

		}

		// Enqueues work only when the service is not already running, so repeated adds do not
		// stack jobs. This runs whether or not a row was inserted.
		if (!Utility.isMyServiceRunning(context,
				OfflineJobIntentService.class.getName())) {

			Intent serviceIntent = new Intent(context,
					OfflineJobIntentService.class);
			// The application context is used for the job. 99004 is the job id passed to
			// enqueueWork.
			OfflineJobIntentService.enqueueWork(context.getApplicationContext(),
					serviceIntent, 99004);

		}

		return state;
	}

	/**
	 * Needs an array of at least 13 entries; index i maps to a fixed column, from filename at 0 to
	 * chk at 12. Filename, folder and isfromsync (indexes 0, 3, 10) are also passed as the row's
	 * key. Returns null if the insert throws.
	 */
	public static Uri insertDataToOfflineInfo(String fileinfo[], Context context) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		ContentValues values = new ContentValues();

		values.put("filename", fileinfo[0]);
		values.put("filetype", fileinfo[1]);
		values.put("contentlength", fileinfo[2]);
		values.put("referencefolder", fileinfo[3]);
		values.put("version", fileinfo[4]);
		values.put("lastmodifieddate", fileinfo[5]);
		values.put("isoffline", fileinfo[6]);
		values.put("status", fileinfo[7]);
		values.put("hasthumbnail", fileinfo[8]);
		values.put("isshortcut", fileinfo[9]);

		values.put("isfromsync", fileinfo[10]);

		// devive_id_byserver - which device
		values.put("device_id_byserver", fileinfo[11]);

		values.put("chk", fileinfo[12]);

		Uri val = null;

		try {

			val = db.insertOfflineInfo(fileinfo[0], fileinfo[3], fileinfo[10],
					values);
		} catch (Exception ex) {

		} finally {

			db = null;
		}

		return val;
	}

	// Deleting datas form offline table

	public static void deleteTableData(Context context) {

		// Clears the whole offline table first, then removes both temp trees on external storage.
		// A failed table delete is ignored and the folders are still removed.
		OfflineInfoDB db = new OfflineInfoDB(context);

		try {

			db.deleteOfflineFileTable();
		} catch (Exception ex) {

		} finally {

			db = null;
		}

		File olfile_temp = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/"
				+ context.getPackageName()
				+ "/Offline/Sync/files/temp/");
		deleteDirectory(olfile_temp);

		olfile_temp = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/"
				+ context.getPackageName()
				+ "/Offline/files/temp/");
		deleteDirectory(olfile_temp);

	}

	/**
	 * Deletes depth-first, since a directory can only be removed once it is empty. Failures on
	 * children are ignored; the result is only that of the final delete of path. A missing path
	 * returns false. A plain file gives a null listFiles() and returns true without being deleted.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Updates by row id. An empty deviceid keeps the stored device id and changes only the status.
	 * A null deviceid throws inside the try, so no update is made and the error is printed.
	 */
	public void updateStatusToOfflineInfo(Context context, String offlineId,
			String status, String deviceid) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		ContentValues values = new ContentValues();

		values.put("status", status);

		try {

			// Only overwrite the device id when one is given
			if (!deviceid.isEmpty())
			{
				values.put("device_id_byserver", deviceid);
			}
			db.updateOfflineInfo(offlineId, values);

		} catch (SQLException e) {
			System.out.println("error sqllite db:::" + e);
		} catch (Exception sqlsslite) {
			System.out.println("error sqllite db:::" + sqlsslite);
		} finally {

			db = null;
		}

	}

	/**
	 * Unlike updateStatusToOfflineInfo, this always overwrites device_id_byserver, even with an
	 * empty string. The row is found by name, folder and isFromSync.
	 */
	public static void updateStatus_VersionToOfflineInfo(Context context,
			String fileName, String filePath, String status, String version,
			String isFromSync, String deviceid) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("version", version);

		values.put("device_id_byserver", deviceid);

		try {
			db.updateStatus_VersionOfflineInfo(fileName, filePath, values,
					isFromSync);

		} catch (Exception ex) {

		} finally {

			db = null;
		}
	}

	/**
	 * Uses the same lookup as updateStatus_VersionToOfflineInfo but writes only contentlength.
	 */
	public static void updateSizeToOfflineInfo(Context context,
			String fileName, String filePath, String size, String isFromSync) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		ContentValues values = new ContentValues();
		values.put("contentlength", size);

		try {
			db.updateStatus_VersionOfflineInfo(fileName, filePath, values,
					isFromSync);

		} catch (Exception ex) {

		} finally {

			db = null;
		}
	}

	/**
	 * Same lookup again, writing only lastmodifieddate.
	 */
	public static void updateLMDToOfflineInfo(Context context,
			String fileName, String filePath, String lmd, String isFromSync) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		ContentValues values = new ContentValues();
		values.put("lastmodifieddate", lmd);

		try {
			db.updateStatus_VersionOfflineInfo(fileName, filePath, values,
					isFromSync);
		} catch (Exception ex) {

		} finally {

			db = null;
		}

	}

	/**
	 * Rewrites only referencefolder. The row is found by its name, old folder and isFromSync, so
	 * callers must pass the folder as stored.
	 */
	public static void updateFilePathInMove(Context context,
			String fileName, String filepathold, String filepathnew,
			String isFromSync) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		ContentValues contentValues = new ContentValues();
		contentValues.put("referencefolder", filepathnew);

		try {

			db.updateFilePathInMove(fileName, filepathold, isFromSync,
					contentValues);
		} catch (Exception ex) {

		} finally {

			db = null;
		}

	}

	/**
	 * Writes the new filename into the row found by folder, old name, isFromSync and deviceid.
	 */
	public static void updateFileReName(Context context, String newFileName,
			String filepath, String oldFileName, String isFromSync,
			String deviceid) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		ContentValues contentValues = new ContentValues();
		contentValues.put("filename", newFileName);
		try {

			db.updateFileReName(filepath, oldFileName, isFromSync, deviceid,
					contentValues);
		} catch (Exception ex) {

		} finally {

			db = null;
		}

	}

	/**
	 * Renames the disk copy kept as <folder>/<name>/<name>. For example, isFromSync "1", folder
	 * "/docs", "a.txt" to "b.txt" gives <ext>/Android/data/<pkg>/Offline/Sync/files/temp/docs.
	 * Then a.txt/a.txt becomes a.txt/b.txt, and a.txt becomes b.txt.
	 */
	public static void changeFileFromSDcardForRename(Context context,
			String oldFilePath, String oldFileName, String newFileName,
			String isFromSync) {

		File fileNameDir = Environment.getExternalStorageDirectory();
		if (isFromSync.equalsIgnoreCase("1")) {

			if (oldFilePath.equals("/")) {
				oldFilePath = fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/Sync/files/temp";
			} else {
				oldFilePath = fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/Sync/files/temp" + oldFilePath;
			}

		} else {

			if (oldFilePath.equals("/")) {

				oldFilePath = fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/files/temp";

			} else {

				oldFilePath = fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/files/temp" + oldFilePath;
			}

		}

		// The paths are normalized the same way as in doesFileExist, so both resolve the same disk
		// location.
		oldFilePath = Utility.modifiedStringForLinuxSystem(oldFilePath);
		oldFileName = Utility.modifiedStringForLinuxSystem(oldFileName);
		newFileName = Utility.modifiedStringForLinuxSystem(newFileName);

		// The inner file is renamed first. Renaming its wrapper folder first would change this
		// path, and the inner rename would find nothing.
		File currentFile = new File(oldFilePath + "/" + oldFileName + "/"
				+ oldFileName);
		if (currentFile.exists() && currentFile.canRead()) {
			File newFile = new File(oldFilePath + "/" + oldFileName + "/"
					+ newFileName);
			currentFile.renameTo(newFile);
		}

		// The wrapper folder is renamed second, giving <new>/<new>, the layout doesFileExist
		// expects.
		currentFile = new File(oldFilePath + "/" + oldFileName);
		if (currentFile.exists() && currentFile.canRead()) {
			File newFile = new File(oldFilePath + "/" + newFileName);
			currentFile.renameTo(newFile);
		}

	}

	/**
	 * A folder of "/" is built as temp/<name>. Any other folder is appended straight after temp,
	 * so it is expected to start with "/". For example, old "/a" and new "b" give temp/a as the
	 * source and temp/b as the destination folder.
	 */
	public static void changeFileFromSDcardForMove(Context context,
			String oldFilePath, String newFilePath, String oldFileName,
			String isFromSync) {

		File fileNameDir = Environment.getExternalStorageDirectory();
		File currentFile = null;
		File newFile = null;

		oldFileName = Utility.modifiedStringForLinuxSystem(oldFileName);
		oldFilePath = Utility.modifiedStringForLinuxSystem(oldFilePath);
		newFilePath = Utility.modifiedStringForLinuxSystem(newFilePath);

		if (isFromSync.equalsIgnoreCase("1")) {

			if (oldFilePath.equals("/")) {

				currentFile = new File(fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/Sync/files/temp" + "/" + oldFileName);

			} else {

				currentFile = new File(fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/Sync/files/temp" + oldFilePath);
			}

			if (newFilePath.equals("/")) {

				newFile = new File(fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/Sync/files/temp" + "/" + oldFileName);

			} else {

				newFile = new File(fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/Sync/files/temp" + "/" + newFilePath);
			}

		}

		else {
			if (oldFilePath.equals("/")) {

				currentFile = new File(fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/files/temp" + "/" + oldFileName);

			} else {

				currentFile = new File(fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/files/temp" + oldFilePath);
			}

			if (newFilePath.equals("/")) {

				newFile = new File(fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/files/temp" + "/" + oldFileName);

			} else {
				newFile = new File(fileNameDir.getAbsolutePath()
						+ "/Android/data/" + context.getPackageName()
						+ "/Offline/files/temp" + "/" + newFilePath);

			}

		}

		// Creates the destination folder and its parents so that renameTo has a parent directory
		// to move into.
		if (!newFile.exists()) {
			newFile.mkdirs();
		}

		// Appends the file name to the source. For a non-root folder "/a" this names
		// temp/a/<name>, the wrapper folder. For the root case it names temp/<name>/<name>.
		currentFile = new File(currentFile + "/" + oldFileName);
		if (currentFile.exists() && currentFile.canRead()) {
			newFile = new File(newFile + "/" + oldFileName);
			currentFile.renameTo(newFile);
		}
	}

	// if the file is in offline folder then proced it for the offline or
	// treat it asa new file and then add for offline downlo0ad

	public File doesFileExist(Context context, String fileReferenceFolder,
			String filename, String ismyfiles) {

		// Builds <ext>/Android/data/<pkg>/Offline[/Sync]/files/temp + folder + <name>/<name>. For
		// example, ismyfiles "0", folder "/docs", "a.pdf" gives
		// .../Offline/files/temp/docs/a.pdf/a.pdf. A folder that is "/" or empty gives
		// .../temp/a.pdf/a.pdf.
		File fileInSdcard = null;
		File fileNameDir = Environment.getExternalStorageDirectory();
		String filepath = null;

		if (ismyfiles.equalsIgnoreCase("0")) {

			if (!fileReferenceFolder.isEmpty()
					&& fileReferenceFolder.endsWith("/")) {
				filepath = fileNameDir.getAbsolutePath() + "/Android/data/"
						+ context.getPackageName() + "/Offline/files/temp"
						+ fileReferenceFolder + filename + "/" + filename;

			} else {
				filepath = fileNameDir.getAbsolutePath() + "/Android/data/"
						+ context.getPackageName() + "/Offline/files/temp"
						+ fileReferenceFolder + "/" + filename + "/" + filename;
			}
		} else {

			if (fileReferenceFolder.endsWith("/")) {
				filepath = fileNameDir.getAbsolutePath() + "/Android/data/"
						+ context.getPackageName() + "/Offline/Sync/files/temp"
						+ fileReferenceFolder + filename + "/" + filename;

			} else {
				filepath = fileNameDir.getAbsolutePath() + "/Android/data/"
						+ context.getPackageName() + "/Offline/Sync/files/temp"
						+ fileReferenceFolder + "/" + filename + "/" + filename;
			}

		}

		filepath = Utility.modifiedStringForLinuxSystem(filepath);
		fileInSdcard = new File(filepath);
		if (fileInSdcard != null && fileInSdcard.exists()
				&& fileInSdcard.canRead()) {
			return fileInSdcard;
		} else {
			return null;
		}
	}

	// check if the file is already in offline
	public String isFileInOffline(Context context, String filename,
			String filepath, String isfromsync) {
		// Defaults to "0", so a failed lookup reads as "not in offline", and addToOffine then
		// tries an insert.
		String isOffileId = "0";
		OfflineInfoDB db = new OfflineInfoDB(context);

		try {

			isOffileId = db.isFileInOffile(filename, filepath, isfromsync);

		} catch (Exception ex) {

		} finally {

			db = null;
		}

		return isOffileId;
	}

	public String[] getNextDownloadPath(Context context,
			String application_url_jsp) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		// On failure the caller gets this two-slot array with both entries null.
		String downloadInfo[] = new String[2];
		try {
			downloadInfo = db.getNextDownloadPath(application_url_jsp);

		} catch (Exception ex) {

		} finally {

			db = null;
		}

		return downloadInfo;
	}

	// FetchingVersions
	public static String getFileVersion(Context context, String fileName,
			String filepath, String isFromSync) {
		// Null when the lookup throws.
		String version = null;
		OfflineInfoDB db = new OfflineInfoDB(context);
		try {
			version = db.getFileVersion(fileName, filepath, isFromSync);
		} catch (Exception ex) {

		} finally {

			db = null;
		}

		return version;
	}

	/**
	 * Null when the query throws. The Cursor is handed to the caller, which must check for null
	 * and close it.
	 */
	public static Cursor getAllFileVersions(Context context) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		Cursor newVersion = null;
		try {

			newVersion = db.getAllFileVersions();
		} catch (Exception ex) {
		} finally {

			db = null;
		}

		return newVersion;
	}

	/**
	 * Same contract as getAllFileVersions: a Cursor for pathName, or null on failure.
	 */
	public static Cursor getAllFiles(Context context, String pathName) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		Cursor newVersion = null;
		try {

			newVersion = db.getAllFiles(pathName);
		} catch (Exception ex) {
		} finally {

			db = null;
		}

		return newVersion;
	}

	/**
	 * Same Cursor contract; stringArray is passed to getFiles unchanged.
	 */
	public static Cursor getSpecificFiles(Context context, String pathName,
			String stringArray) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		Cursor newVersion = null;
		try {

			newVersion = db.getFiles(pathName, stringArray);

		} catch (Exception ex) {
		} finally {

			db = null;
		}

		return newVersion;
	}

	/**
	 * 0 on failure, so it cannot be told apart from an empty folder.
	 */
	public static int getSpecificFiles_count(Context context, String pathName) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		int count = 0;
		try {

			count = db.getFiles_count(pathName);

		} catch (Exception ex) {
		} finally {

			db = null;
		}

		return count;

	}

	/**
	 * 0 on failure.
	 */
	public static int getTotalFilesForDownload(Context context) {
		int count = 0;
		OfflineInfoDB db = new OfflineInfoDB(context);
		try {

			count = db.getTotalFilesForDownload();
		} catch (Exception ex) {
		} finally {

			db = null;
		}

		return count;
	}

	public static String getAllFilesSize(Context context) {

		// The "0 KB" fallback parses back to 0.0 through getFilesSize_Double.
		String fileSize = "0 KB";
		OfflineInfoDB db = new OfflineInfoDB(context);
		try {
			fileSize = db.getAllFilesSize();

		} catch (Exception ex) {

		} finally {

			db = null;
		}

		return fileSize;
	}

	/**
	 * Converts a formatted size to KB by dropping the two-letter unit and parsing the rest, which
	 * may keep a trailing space. For example, "1.5 MB" gives 1.5 × 1024 = 1536.0, and "2 GB" gives
	 * 2 × 1048576 = 2097152.0. Units are case-sensitive; any other suffix returns 0.0. A
	 * non-numeric body throws NumberFormatException.
	 */
	public static double getFilesSize_Double(Context context,
			String formattedsize) {

		double value = 0;
		if (formattedsize.endsWith("KB")) {
			value = Double.parseDouble(formattedsize.substring(0,
					formattedsize.length() - 2));
		} else if (formattedsize.endsWith("MB")) {
			value = Double.parseDouble(formattedsize.substring(0,
					formattedsize.length() - 2));
			value = value * 1024;
		} else if (formattedsize.endsWith("GB")) {
			value = Double.parseDouble(formattedsize.substring(0,
					formattedsize.length() - 2));
			value = value * 1024 * 1024;
		} else {
			return 0.0;
		}
		return value;
	}

	/**
	 * Inverse of getFilesSize_Double: the input is in KB and is rounded half-up to two places. For
	 * example, 1536 gives "1.5 MB". The thresholds are strict, so 1024 stays "1024.0 KB" and
	 * 1048576 becomes "1024.0 MB".
	 */
	public static String getFilesSize_String(Context context, double value) {
		String returnValue = null;

		if (value > 1024 * 1024) {
			value = value / (1024 * 1024);
			value = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
			returnValue = value + " GB";
		} else if (value > 1024) {
			value = value / 1024;
			value = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
			returnValue = value + " MB";
		} else {
			value = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP)
					.doubleValue();
			returnValue = value + " KB";
		}
		return returnValue;
	}

	public static String getStarredValFromOfflineTable(Context context,
			String fileName, String filepath, String isFromSync) {
		OfflineInfoDB db = new OfflineInfoDB(context);
		// "0" is returned when the lookup throws.
		String starval = "0";
		try {

			starval = db.getStarredVal(fileName, filepath, isFromSync);
		} catch (Exception ex) {
		} finally {

			db = null;
		}

		return starval;
	}

	public static String getOfflineValFromOfflineTable(Context context,
			String fileName, String filepath, String isFromSync) {
		OfflineInfoDB db = new OfflineInfoDB(context);
		// "0" is returned when the lookup throws.
		String isoffthere = "0";
		try {

			isoffthere = db.getOfflineVal(fileName, filepath, isFromSync);
		} catch (Exception ex) {
		} finally {

			db = null;
		}

		return isoffthere;
	}

	/**
	 * Writes the caller's values to the row found by name, folder and isFromSync; errors are
	 * dropped.
	 */
	public static void updateOfflinedbForStar(Context context, String fileName,
			String filepath, String isFromSync, ContentValues contentValues) {
		OfflineInfoDB db = new OfflineInfoDB(context);
		try {
			db.updateOfflinedbForStar(fileName, filepath, isFromSync,
					contentValues);

		} catch (Exception ex) {
		} finally {

			db = null;
		}

	}

	/**
	 * Same pattern as updateOfflinedbForStar, through the off_val update.
	 */
	public static void updateOfflinedbForOff_val(Context context,
			String fileName, String filepath, String isFromSync,
			ContentValues contentValues) {
		OfflineInfoDB db = new OfflineInfoDB(context);
		try {

			db.updateOfflinedbForOff_val(fileName, filepath, isFromSync,
					contentValues);
		} catch (Exception ex) {

		} finally {

			db = null;
		}

	}

	public static String getOfflineFileDownloadstatus(Context context,
			String fileName, String filepath, String isFromSync) {
		OfflineInfoDB db = new OfflineInfoDB(context);
		// Null when the lookup throws, so callers must handle null as well as status strings.
		String returnValue = null;
		try {

			returnValue = db
					.getOfflineFileStatus(fileName, filepath, isFromSync);
		} catch (Exception ex) {
		} finally {

			db = null;
		}

		return returnValue;

	}

	/**
	 * Same effect as removeFileFromOfflineDownload, which it calls with the same arguments.
	 */
	public void deleteFileFromOfflineTable(Context context, String filename,
			String rrefurnce, String isFronOfflineOrMySyncFiles) {
		removeFileFromOfflineDownload(context, filename, rrefurnce,
				isFronOfflineOrMySyncFiles);
	}

	public void removeFileFromOfflineDownload(Context context, String filename,
			String rrefurnce, String isFronMyfiles) {
		OfflineInfoDB db = new OfflineInfoDB(context);

		// The root folder is keyed as "/", so an empty reference is rewritten before the lookup. A
		// null reference throws here, outside the try.
		String pathNameModified = rrefurnce;
		if (rrefurnce.equals(""))
			pathNameModified = "/";
		try {

			db.removeFileFromOffline(filename, pathNameModified, isFronMyfiles);
		} catch (Exception ex) {
		} finally {

			db = null;
		}

	}

	public void removeFolderFromOfflineDownload(Context context,
			String filename, String rrefurnce, String isFronMyfiles) {
		// Same root rewrite as for files, but removes a folder's entries through
		// removeFolderFromOffline.
		OfflineInfoDB db = new OfflineInfoDB(context);
		String pathNameModified = rrefurnce;
		if (rrefurnce.equals(""))
			pathNameModified = "/";
		try {

			db.removeFolderFromOffline(filename, pathNameModified, isFronMyfiles);
		} catch (Exception ex) {
		} finally {

			db = null;
		}

	}

	/**
	 * Static form of removeFileFromOfflineDownload with the reference before the filename; the
	 * arguments are reordered in the call below.
	 */
	public static void deleteFileDataForOffline(Context context,
			String rrefurnce, String filename, String isFronMyFIles) {

		OfflineInfoDB db = new OfflineInfoDB(context);
		String pathNameModified = rrefurnce;
		if (rrefurnce.equals(""))
			pathNameModified = "/";
		try {

			db.removeFileFromOffline(filename, pathNameModified, isFronMyFIles);
		} catch (Exception ex) {
		} finally {

			db = null;
		}

	}

	/**
	 * Marks every row still in status "new" or "started" as "failed". It writes through the
	 * content provider's offline-table URI rather than OfflineInfoDB.
	 */
	public void updatefilesWithStatusStarted(Context context) {
		ContentValues values = new ContentValues();
		values.put("status", "failed");

		// Downloads still marked new or started are set to failed
		String clause = "status" + "="
				+ DatabaseUtils.sqlEscapeString("new") + " OR "
				+ "status" + "="
				+ DatabaseUtils.sqlEscapeString("started");
		// sqlEscapeString quotes each literal, giving status='new' OR status='started'. The values
		// are inlined, so selectionArgs is null.
		context.getContentResolver().update(
				MyIDriveOnlineProvider.CONTENT_URI_OFFLINE_INFO_TABLE, values,
				clause, null);

		Log.e("", "");
	}
}
