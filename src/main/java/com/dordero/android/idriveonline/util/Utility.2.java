package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class Utility {
	/**
	 * This flag is shared process-wide by every caller; setLogout and getLogout read and write it.
	 */
	public static boolean islogout = false;

	public static void insertDataToSyncFileInfo(ArrayList<String> fileInfo,
			Context context) {
		ContentValues valuesForReplace = new ContentValues();

		valuesForReplace.put("filename", fileInfo.get(0));
		valuesForReplace.put("filetype", fileInfo.get(1));
		valuesForReplace.put("contentlength", fileInfo.get(2));
		valuesForReplace
				.put("referencefolder", fileInfo.get(3));
		valuesForReplace.put("version", fileInfo.get(4));
		valuesForReplace.put("lastmodifieddate", fileInfo.get(5));
		valuesForReplace.put("insertiondate", fileInfo.get(6));
		valuesForReplace.put("isshortcut", fileInfo.get(7));
		valuesForReplace.put("hasthumbnail", fileInfo.get(8));
		valuesForReplace.put("isdevice", fileInfo.get(9));
		valuesForReplace.put("iscurrentdevice", fileInfo.get(10));
		valuesForReplace.put("devicetype", fileInfo.get(11));
		valuesForReplace.put("devicename", fileInfo.get(12));
		valuesForReplace.put("devicereferencepath", fileInfo.get(13));

		// Index 14 is never read here; capturedate and chk come from 15 and 16, so the list needs
		// at least 17 entries.
		valuesForReplace.put("capturedate", fileInfo.get(15));
		valuesForReplace.put("chk", fileInfo.get(16));
		// The upload fields are added only when the list has exactly 19 entries. 17, 18 or 20
		// entries skip them silently.
		if (fileInfo.size() == 19) {
			valuesForReplace.put("uploadstatus", fileInfo.get(17));
			valuesForReplace.put("filesrcpath", fileInfo.get(18));
		}

		SyncFileInfoDB syncInfoDB = new SyncFileInfoDB(context);
		// Insert failures are swallowed, so the caller cannot tell whether the row was written.
		try {
			syncInfoDB.insertFileInfo(valuesForReplace);
		} catch (Exception e) {
		}
	}

	public static void insertDataToSyncFileInfoOtherFiles(
			ArrayList<String> fileInfo, Context context, String folderpath,
			String filepath) {
		// Row 0 is the file itself, and row 1 is the folder entry built from folderpath.
		ContentValues[] valuesForReplace = new ContentValues[2];
		ContentValues valuesForReplace1 = new ContentValues();

		valuesForReplace1.put("filename", fileInfo.get(0));
		valuesForReplace1.put("filetype", fileInfo.get(1));
		valuesForReplace1.put("contentlength", fileInfo.get(2));
		valuesForReplace1
				.put("referencefolder", fileInfo.get(3));
		valuesForReplace1.put("version", fileInfo.get(4));
		valuesForReplace1.put("lastmodifieddate", fileInfo.get(5));
		valuesForReplace1.put("insertiondate", fileInfo.get(6));
		valuesForReplace1.put("isshortcut", fileInfo.get(7));
		valuesForReplace1.put("hasthumbnail", fileInfo.get(8));
		valuesForReplace1.put("isdevice", fileInfo.get(9));
		valuesForReplace1.put("iscurrentdevice", fileInfo.get(10));
		valuesForReplace1.put("devicetype", fileInfo.get(11));
		valuesForReplace1.put("devicename", fileInfo.get(12));
		valuesForReplace1.put("devicereferencepath", fileInfo.get(13));
		valuesForReplace1.put("capturedate", fileInfo.get(15));
		valuesForReplace1.put("chk", fileInfo.get(16));

		if (fileInfo.size() == 19) {
			valuesForReplace1.put("uploadstatus", fileInfo.get(17));
			valuesForReplace1.put("filesrcpath", fileInfo.get(18));
		}

		valuesForReplace[0] = valuesForReplace1;

		// second row describes the folder entry derived from folderpath
		ContentValues valuesForReplace2 = new ContentValues();
		String[] filename = new String[1];
		String[] filepath1 = new String[1];
		// folderpath must contain "/". Without one, lastIndexOf gives -1 and substring(0, -1)
		// throws. For "/Photos/Trip" the folder row gets the name "Trip" under "/Photos". For
		// "/Photos" the parent part is empty and becomes "/".
		filename[0] = folderpath.substring(folderpath.lastIndexOf("/") + 1);
		filepath1[0] = folderpath.substring(0, folderpath.lastIndexOf("/"));
		if (filepath1[0].isEmpty()) {
			filepath1[0] = "/";
		}
		valuesForReplace2.put("filename", filename[0]);
		valuesForReplace2.put("filetype", "0");
		valuesForReplace2.put("contentlength", "-");
		valuesForReplace2
				.put("referencefolder", filepath1[0]);
		valuesForReplace2.put("version", "-");
		// The folder row copies dates, device flags and capture date from the file. Its filename
		// and devicename both come from the last segment of folderpath.
		valuesForReplace2.put("lastmodifieddate", fileInfo.get(5));
		valuesForReplace2.put("insertiondate", fileInfo.get(6));
		valuesForReplace2.put("isshortcut", "0");
		valuesForReplace2.put("hasthumbnail", "N");
		valuesForReplace2.put("isdevice", fileInfo.get(9));

		valuesForReplace2.put("iscurrentdevice", fileInfo.get(10));
		valuesForReplace2.put("devicetype", "0");
		valuesForReplace2.put("devicename", filename[0]);
		valuesForReplace2.put("devicereferencepath", fileInfo.get(13));
		valuesForReplace2.put("capturedate", fileInfo.get(15));
		valuesForReplace2.put("chk", "NA");
		if (fileInfo.size() == 19) {
			valuesForReplace1.put("uploadstatus", "");
			valuesForReplace1.put("filesrcpath", filepath);
		}
		valuesForReplace[1] = valuesForReplace2;
		// Both rows go in one bulkInsert call. The call sits outside any try, so a provider
		// failure reaches the caller, unlike the other insert helpers here.
		context.getContentResolver().bulkInsert(
				MyIDriveOnlineProvider.CONTENT_URI_SYNC_FILE_INFO_TABLE,
				valuesForReplace);

	}

	public static void insertDataToShareInfo(ArrayList<String> fileInfo,
			Context context) {

		ContentValues valuesForReplace = new ContentValues();

		// Share rows need 16 entries in their own layout: index 7 is refrencepathshare and 14 is
		// device_id_byserver. A null entry throws before the insert.
		valuesForReplace.put("filename", fileInfo.get(0).toString());
		valuesForReplace.put("filetype", fileInfo.get(1).toString());
		valuesForReplace.put("contentlength", fileInfo.get(2).toString());
		valuesForReplace
				.put("referencefolder", fileInfo.get(3).toString());
		valuesForReplace.put("version", fileInfo.get(4).toString());
		valuesForReplace.put("lastmodifieddate", fileInfo.get(5).toString());
		valuesForReplace.put("insertiondate", fileInfo.get(6).toString());
		valuesForReplace.put("refrencepathshare", fileInfo.get(7).toString());
		valuesForReplace.put("hasthumbnail", fileInfo.get(8).toString());
		valuesForReplace.put("isdevice", fileInfo.get(9).toString());
		valuesForReplace.put("iscurrentdevice", fileInfo.get(10).toString());
		valuesForReplace.put("devicetype", fileInfo.get(11).toString());
		valuesForReplace.put("devicename", fileInfo.get(12).toString());
		valuesForReplace.put("devicereferencepath", fileInfo.get(13).toString());
		valuesForReplace.put("device_id_byserver", fileInfo.get(14).toString());
		valuesForReplace.put("chk", fileInfo.get(15).toString());

		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			shareInfoDB.insertFileInfo(valuesForReplace);
		} catch (Exception e) {
		}

	}

	public static boolean isRootPhoneFolder(Context context, String fileName) {

		boolean isValid = false;
		FileInfoDB fileInfoDB = new FileInfoDB(context);
		try {
			// Any DB error is swallowed and reported as false.
			isValid = fileInfoDB.isPhoneFolder(fileName);
		} catch (Exception e) {
		}

		return isValid;

	}

	public static boolean isRootPhoneFolder_Shortcut(String fileName,
			ArrayList<Hashtable<String, String>> alfav) {

		boolean isValid = false;

		isValid = isPhone(fileName, alfav);

		return isValid;

	}

	public static boolean isRootPhoneShareFolder(Context context,
			String fileName) {

		boolean isValid = false;
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			isValid = shareInfoDB.isPhoneFolder(fileName);
		} catch (Exception e) {
		}

		return isValid;

	}

	public static int getsharefilecount(Context context) {

		int cursor_type;
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			// 0 is also returned on failure, so an error looks the same as an empty table.
			cursor_type = shareInfoDB.getfile_folderCount();
		} catch (Exception e) {
			cursor_type = 0;
		}
		return cursor_type;
	}

	public static String getshareRefrencepath_share(Context context,
			String path_share, String pathtest) {

		String filelocation = "";
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			filelocation = shareInfoDB.getRefrencePath_share(
					path_share, pathtest);
			// The caller's pathtest is kept when the lookup gives null or "". When the lookup
			// throws, "" is returned instead.
			if (filelocation != null) {
				if (!filelocation.equalsIgnoreCase("")) {
					pathtest = filelocation;
				}
			}
		} catch (Exception e) {
			pathtest = filelocation;
		}
		return pathtest;
	}

	public static String getshareRefrencepath(Context context, String deviceId,
			String referencefoldervalue) {

		String filelocation = "";
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			filelocation = shareInfoDB.getRefrencePath(
					deviceId, referencefoldervalue);
			// A null or empty lookup maps to the root "/". If the lookup throws, "" is returned.
			if (filelocation == null || filelocation.equalsIgnoreCase("")) {
				filelocation = "/";
			}
		} catch (Exception e) {
		}
		return filelocation;
	}

	public static void insertDataToFileInfoForNewFolder(
			ArrayList<String> folder_data, Context context, boolean isfromSync) {

		ContentValues valuesForReplace = new ContentValues();

		// Folder lists use their own order, unlike the fileInfo lists above. A null entry makes
		// toString() throw before anything is written.
		valuesForReplace.put("hasthumbnail", folder_data.get(0).toString());
		valuesForReplace.put("devicereferencepath", folder_data.get(1)
				.toString());
		valuesForReplace
				.put("referencefolder", folder_data.get(2).toString());
		valuesForReplace.put("insertiondate", folder_data.get(3).toString());
		valuesForReplace.put("contentlength", folder_data.get(4).toString());
		valuesForReplace.put("lastmodifieddate", folder_data.get(5).toString());
		valuesForReplace.put("version", folder_data.get(6).toString());
		valuesForReplace.put("isdevice", folder_data.get(7).toString());
		valuesForReplace.put("devicename", folder_data.get(8).toString());
		valuesForReplace.put("iscurrentdevice", folder_data.get(9).toString());
		valuesForReplace.put("filename", folder_data.get(10).toString());
		valuesForReplace.put("devicetype", folder_data.get(11).toString());
		valuesForReplace.put("filetype", folder_data.get(12).toString());
		valuesForReplace.put("isshortcut", folder_data.get(13).toString());

		// Sync folders need 15 entries (0 to 14) and store index 14 as capturedate. The other
		// branch needs 17 entries and stores index 14 as savedate instead.
		if (isfromSync) {
			valuesForReplace
					.put("capturedate", folder_data.get(14).toString());
			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				syncFileInfoDB.insertFileInfo(valuesForReplace);
			} catch (Exception e) {
			}
		} else {
			valuesForReplace.put("savedate", folder_data.get(14).toString());
			valuesForReplace.put("capturedate", folder_data.get(15).toString());
			// There is no toString() here, so a null server device id is stored as null instead of
			// throwing.
			valuesForReplace.put("device_id_byserver", folder_data.get(16));

			FileInfoDB fileInfoDB = new FileInfoDB(context);

			try {
				fileInfoDB.insertFileInfo(valuesForReplace);
			} catch (Exception e) {
			}

		}

	}

	public static void insertToFileInfoDBForCopy(
			HashMap<String, String> selectedFileProp, Context context,
			boolean isSyncFile) {

		ContentValues valuesForReplace = new ContentValues();

		// These six keys go through toString() and must be present, or a NullPointerException
		// escapes before any insert. The remaining keys may be missing and are stored as null.
		valuesForReplace.put("hasthumbnail",
				selectedFileProp.get("hasthumbnail").toString());
		valuesForReplace.put("devicereferencepath",
				selectedFileProp.get("devicereferencepath").toString());
		valuesForReplace.put("referencefolder",
				selectedFileProp.get("referencefolder").toString());
		valuesForReplace.put("insertiondate",
				selectedFileProp.get("insertiondate"));
		valuesForReplace.put("contentlength",
				selectedFileProp.get("contentlength").toString());
		valuesForReplace.put("lastmodifieddate",
				selectedFileProp.get("lastmodifieddate").toString());
		valuesForReplace.put("version", selectedFileProp.get("version"));
		valuesForReplace.put("isdevice", selectedFileProp.get("isdevice"));
		valuesForReplace.put("devicename",
				selectedFileProp.get("devicename"));

		valuesForReplace.put("iscurrentdevice",
				selectedFileProp.get("iscurrentdevice").toString());
		valuesForReplace
				.put("filename", selectedFileProp.get("filename"));
		valuesForReplace.put("devicetype",
				selectedFileProp.get("devicetype"));
		valuesForReplace.put("filetype", selectedFileProp.get("filetype"));
		valuesForReplace.put("isshortcut",
				selectedFileProp.get("isshortcut"));
		valuesForReplace.put("capturedate",
				selectedFileProp.get("capturedate"));
		valuesForReplace.put("chk", selectedFileProp.get("chk"));

		if (isSyncFile) {

			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				syncFileInfoDB.insertFileInfo(valuesForReplace);
			} catch (SQLException e) {
				System.out.println("error sqllite db:::" + e);
			} catch (Exception e) {

				System.out.println("error sqllite db:::" + e);
			}
		} else {
			valuesForReplace.put("savedate",
					selectedFileProp.get("savedate"));
			valuesForReplace.put("capturedate",
					selectedFileProp.get("capturedate"));

			FileInfoDB fileInfoDB = new FileInfoDB(context);

			try {
				fileInfoDB.insertFileInfo(valuesForReplace);
			} catch (Exception e) {
			}

		}

	}

	public static void updatedbForStar(String value, String fileName,
			String referencePath, Context context, String isfromSyncFiles) {

		ContentValues valuesForReplace = new ContentValues();
		// One trailing slash is dropped but the root is kept: "/Docs/" becomes "/Docs", and "/"
		// stays "/".
		if (referencePath.length() > 1 && referencePath.endsWith("/")) {
			referencePath = referencePath.substring(0,
					referencePath.length() - 1);
		}

		// Only the exact string "1" selects the sync table. Any other value updates FileInfoDB,
		// and null throws before the try.
		if (isfromSyncFiles.equals("1")) {

			try {
				valuesForReplace.put("isshortcut", value);
				SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
				syncFileInfoDB.updateFileDetails(valuesForReplace,
						referencePath, fileName);

			} catch (Exception e) {
			}

		} else {
			try {
				valuesForReplace.put("isshortcut", value);
				FileInfoDB fileInfoDB = new FileInfoDB(context);
				fileInfoDB.updateFileDetails(valuesForReplace, referencePath,
						fileName);
			} catch (Exception e) {
			}
		}

	}

	public static void removefavdbForStar(String value, String fileName,
			String referencePath, Context context, String param) {

		FavInfoDB favInfoDB = new FavInfoDB(context);

		// This follows the same trailing-slash rule as updatedbForStar; param is passed through
		// unchanged.
		if (referencePath.length() > 1 && referencePath.endsWith("/")) {
			referencePath = referencePath.substring(0,
					referencePath.length() - 1);
		}

		try {
			favInfoDB.deleteFileTableData(referencePath, fileName, param);
		} catch (Exception e) {
			System.out.println("error sqllite db:::" + e);
		}

	}

	public static int getFolderCountForFileDB(Context context,
			String filename, String filetype, boolean isSyncFile) {

		// A failed count yields 0, the same as no matching rows.
		int cursor_type;
		if (isSyncFile) {

			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				cursor_type = syncFileInfoDB.getFolderCount(filename, filetype);
			} catch (Exception e) {
				cursor_type = 0;
			}

		} else {
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				cursor_type = fileInfoDB.getFolderCount(filename, filetype);
			} catch (Exception e) {
				cursor_type = 0;
			}
		}

		return cursor_type;

	}

	public static int getFolderCountForShareInfoDB(Context context,
			String filename, String filetype) {

		int cursor_type;
		ShareInfoDB shareInfoDB = new ShareInfoDB(context);
		try {
			cursor_type = shareInfoDB.getFolderFileCount(filename, filetype);
		} catch (Exception e) {
			cursor_type = 0;
		}

		return cursor_type;

	}

	public static int getFileCountForFileDB(Context context, String filename,
			String filetype, boolean isSyncFile) {

		// A failed count yields 0, the same as no matching rows.
		int cursor_type;
		if (isSyncFile) {

			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				cursor_type = syncFileInfoDB.getFileCount(filename, filetype);
			} catch (Exception e) {
				cursor_type = 0;
			}

		} else {
			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				cursor_type = fileInfoDB.getFileCount(filename, filetype);
			} catch (Exception e) {
				cursor_type = 0;
			}

		}

		return cursor_type;

	}

	public static void updatesearchdbForStar(String value, String fileName,
			String referencePath, Context context) {

		ContentValues valuesForReplace = new ContentValues();
		valuesForReplace.put("isshortcut", value);
		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		if (referencePath.length() > 1 && referencePath.endsWith("/")) {
			referencePath = referencePath.substring(0,
					referencePath.length() - 1);
		}
		try {
			searchInfoDB.updateFileDetails(valuesForReplace, referencePath,
					fileName);
		} catch (Exception e) {
		}

	}

	public static int refreshFileTable(String param, Context context,
			boolean selectedSync) {
		// This returns the value from deleteFileTable, or 0 when it throws.
		int cursor_type;
		if (selectedSync) {

			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				cursor_type = syncFileInfoDB.deleteFileTable("0", param);
			} catch (SQLException e) {
				cursor_type = 0;
			} catch (Exception e) {
				cursor_type = 0;
			}

		}

		else {

			FileInfoDB fileInfoDB = new FileInfoDB(context);

			try {
				cursor_type = fileInfoDB.deleteFileTable("0", param);
			} catch (Exception e) {
				cursor_type = 0;
			}
		}
		return cursor_type;

	}

	public static int deleteshortcutdata(Context context) {
		int cursor_type;

		FavInfoDB favInfoDB = new FavInfoDB(context);
		try {
			cursor_type = favInfoDB.deleteFileTable();
		} catch (Exception e) {
			cursor_type = 0;
		}

		return cursor_type;

	}

	public static String getStarredValFromFileTable(String name,
			String currentfilepath, Context context, String selectedSync) {

		String selectedstarredValue = "";
		// Only the exact string "1" selects the sync table; null throws here.
		boolean selectedSync1 = selectedSync.equals("1");

		if (selectedSync1) {

			SyncFileInfoDB syncFileInfoDB = new SyncFileInfoDB(context);
			try {
				selectedstarredValue = syncFileInfoDB.getStarValue(name,
						currentfilepath);
			} catch (Exception e) {
				System.out.println("error sqllite db:::" + e);
			}
		} else {

			FileInfoDB fileInfoDB = new FileInfoDB(context);
			try {
				selectedstarredValue = fileInfoDB.getStarValue(name,
						currentfilepath);
			} catch (Exception e) {
			}
		}

		// A null from either table is returned as is, unlike the search-table variant.
		return selectedstarredValue;

	}

	public static String getStarredValFromSearchTable(String name,
			String currentfilepath, Context context) {

		String selectedstarredValue = "";

		SearchInfoDB searchInfoDB = new SearchInfoDB(context);
		if (currentfilepath.length() > 1 && currentfilepath.endsWith("/")) {
			currentfilepath = currentfilepath.substring(0,
					currentfilepath.length() - 1);
		}
		try {
			String returnedStarredVal = searchInfoDB.getStarValue(name,
					currentfilepath);
			// A null star value from the search table is returned as "".
			if (returnedStarredVal != null) {

				selectedstarredValue = returnedStarredVal;
			}
		} catch (Exception e) {
		}

		return selectedstarredValue;

	}

	public static boolean isTabletDevice(ContextWrapper wrapper) {
		if (android.os.Build.VERSION.SDK_INT >= 11) { // honeycomb
			// test screen size, use reflection because isLayoutSizeAtLeast is
			// only available since 11
			Configuration con = wrapper.getResources().getConfiguration();

			try {
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				// Both sizes are queried before branching. XLARGE always counts as a tablet. LARGE
				// defers to the R.bool.isTabletDevice resource. Anything smaller, or any
				// reflection failure, gives false.
				Boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
							Configuration.SCREENLAYOUT_SIZE_XLARGE);

				Boolean r1 = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
						Configuration.SCREENLAYOUT_SIZE_LARGE);
						if (r) {
							return true;
						}
						else if (r1) {
							return (wrapper.getResources().getBoolean(
									R.bool.isTabletDevice));
						}
						else {
							return false;
						}
			} catch (Exception x) {
				x.printStackTrace();
				return false;
			}

		}
		return false;
	}

	public static boolean isXlargeTabletDevice(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= 11) { // honeycomb
			// test screen size, use reflection because isLayoutSizeAtLeast is
			// only available since 11
			Configuration con = context.getResources().getConfiguration();
			try {
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				// The reflective result is unboxed here; any failure in lookup or invocation
				// returns false.
				boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
						Configuration.SCREENLAYOUT_SIZE_XLARGE);
				return r;
			} catch (Exception x) {
				x.printStackTrace();
				return false;
			}

		}
		return false;
	}

	public static String getDeviceID(Context ctx) {
		String phoneId = "";
		SharedPreferences evssp = ctx.getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);

		String evsDedup = evssp.getString("dedup", "");
		String evsIdEncrypted = evssp.getString("evsidentifier", "");

		SharedPreferences sharedpermission = ctx.getSharedPreferences(
				"IDrivePremissionFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor Eprofileeditor = sharedpermission.edit();
		String uuid = sharedpermission.getString("phonestate", "");
		try {
			// A stored "phonestate" wins when present; otherwise the advertising id is fetched.
			// Only when dedup is "no" can a non-empty "evsidentifier" that differs from the stored
			// value, ignoring case, replace it. The "yes" branch and the final else branch behave
			// the same.
			if (!evsDedup.isEmpty() && evsDedup.equalsIgnoreCase("yes")) {

				if (uuid.isEmpty()) {
					phoneId = getAdvertisingIdFromDevice(ctx);
				} else {
					phoneId = uuid;
				}
			} else if (!evsDedup.isEmpty() && evsDedup.equalsIgnoreCase("no")) {

				if (uuid.isEmpty()) {
					phoneId = getAdvertisingIdFromDevice(ctx);

				} else {
					if (evsIdEncrypted.isEmpty() || evsIdEncrypted.equalsIgnoreCase(uuid)) {
						phoneId = uuid;
					} else {
						// the stored identifier differs, so the evs identifier is kept
						phoneId = evsIdEncrypted;
					}
				}

			} else {
				if (uuid.isEmpty()) {
					phoneId = getAdvertisingIdFromDevice(ctx);

				} else {
					phoneId = uuid;
				}
			}

			try {
				// The chosen id is always written back to "phonestate". After an "evsidentifier"
				// takeover, the next call finds the two equal and keeps returning it. apply()
				// updates the in-memory preferences at once and persists them in the background.
				Eprofileeditor.putString("phonestate", phoneId);
				Eprofileeditor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Any failure while choosing falls back to the stored value, which is "" when nothing
			// was stored yet. Nothing is written back on this path.
			phoneId = uuid;
			e.printStackTrace();
		}
		return phoneId;
	}

	public static void setLogout(boolean bool) {
		islogout = bool;
	}

	public static boolean getLogout() {
		return islogout;
	}

	public static void runLinkTask(Context context) {

		SharedPreferences appPreference = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String is_pair_already_stored = appPreference.getString("syncEnabled",
				"");
		// This is a case-sensitive suffix test: "YES" or any value ending in it enables linking,
		// while "yes" does not. The task runs on a new thread and this method returns at once.
		if (is_pair_already_stored.endsWith("YES")) {
			LinkUnlinkTask run_link_task = new LinkUnlinkTask(
					LinkUnlinkTask.LINK_MODE, context);
			Thread run_thread = new Thread(run_link_task);
			run_thread.start();
		}

	}

	public static void runLinkTask(Context context, String pairJson,
			String evsTempSrverURL, boolean isShared) {

		SharedPreferences appPreference = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String is_pair_already_stored = appPreference.getString("syncEnabled",
				"");
		if (is_pair_already_stored.endsWith("YES")) {
			LinkUnlinkTask run_link_task = new LinkUnlinkTask(
					LinkUnlinkTask.LINK_MODE, context, pairJson,
					evsTempSrverURL, isShared);
			Thread run_thread = new Thread(run_link_task);
			run_thread.start();
		}
	}

	public static void runUnlinkTask(Context context) {

		SharedPreferences appPreference = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String is_pair_already_stored = appPreference.getString("syncEnabled",
				"");
		if (is_pair_already_stored.endsWith("YES")) {
			LinkUnlinkTask run_link_task = new LinkUnlinkTask(
					LinkUnlinkTask.UNLINK_MODE, context);
			Thread run_thread = new Thread(run_link_task);
			run_thread.start();
		}
	}

	public static String runUnlinkTask(Context context, String pairJson,
			boolean isShared) {

		SharedPreferences appPreference = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String is_pair_already_stored = appPreference.getString("syncEnabled",
				"");
		String responseString = "";
		if (is_pair_already_stored.endsWith("YES")) {
			LinkUnlinkTask run_link_task = new LinkUnlinkTask(
					LinkUnlinkTask.UNLINK_MODE, context, pairJson, isShared);
			// Unlike the other link and unlink helpers, this one runs the call on the calling
			// thread and returns its response. It returns "" when sync is not enabled.
			responseString = run_link_task.makeServerCall();
		}
		return responseString;
	}

	public static int getTotalFileCount(int filemime, Context context) {

		// sqlEscapeString quotes the number as text, so filemime 3 gives the selection
		// uploadfilemime='3'.
		String selection = "uploadfilemime" + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(filemime));
		Cursor cursor = null;

		int result = 0;

		try {
			cursor = context.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, null,
					selection, null, null);

			// A null cursor, an empty result and a failed query all give 0. The cursor is closed
			// in finally on every path.
			if (cursor != null && cursor.getCount() > 0) {

				result = cursor.getCount();

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	public static int getUploadedFileCount(int filemime, Context context) {
		// For filemime 3 this builds uploadfilemime='3' AND uploadstatus='1'.
		String selection = "uploadfilemime"
				+ "="
				+ DatabaseUtils
				.sqlEscapeString(String.valueOf(filemime))
				+ " AND "
				+ "uploadstatus"
				+ "="
				+ DatabaseUtils.sqlEscapeString("1");

		Cursor cursor=null;

		int result =0;

		try {
			cursor =context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE,
					null, selection, null, null);
			if (cursor!=null && cursor.getCount()>0) {
				result=cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

}
