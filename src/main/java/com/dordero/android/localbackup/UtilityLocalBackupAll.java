/*
 * Runs the local backup of one data category at a time to a network drive reached over SMB, with
 * progress, status and cancel state kept in static fields. Backupnext dispatches a category:
 * contacts, calendar, SMS and call logs go to their own services as a one-row request, while
 * photos, videos, music, apps and other files are gathered on worker threads from MediaStore, the
 * package manager or a directory walk. Each file is checked against an index of the remote drive
 * (checkLocalDriveTableExists) and against the local upload table, and only new or changed files
 * become upload rows before the upload service starts. The screen reads the static state by
 * numeric category id after refresh broadcasts.
 */
package com.dordero.android.localbackup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.cursorloader.LocalUploadSQLiteCursorLoader;
import com.dordero.android.idriveonline.cursorloader.SortCursor;
import com.dordero.android.idriveonline.phone.ParcelList;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.Utility;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

/**
 * UtilityLocalBackupAll is a helper class used for Backup All functionality
 */
public class UtilityLocalBackupAll {

	/**
	 * Handles of the most recently started worker threads; addDataForUpload, BackupAllDocuments
	 * and BackupAllMusic_withthread overwrite their own field on each launch, so only the latest
	 * thread of that kind is reachable through it.
	 */
	public static Thread insertThread,insertThread_documents,insertThread_music,insertThread_otherfiles;
	public static Thread insertThread_selectiveotherfiles,insertThreadvideo;
	static int isforCheckUnchek;
	/**
	 * Folder that getAllFiles is about to pass to loadNewList; while isToCheckPath is set,
	 * loadNewList builds its first child path from this value.
	 */
	static File itemPath;
	static int selectAllCount;

	/**
	 * Ids of the categories in a Backup All run on platforms below Honeycomb, where the string-set
	 * preference is not used. ClearBackupall sets it to null, after which addToBackupSet and
	 * removeFromBackupSet do nothing until setBackupSet recreates it.
	 */
	public static HashSet<String> set = new HashSet<String>();
	/**
	 * Schedule counterpart of set; setScheduleBackupSet replaces it with the caller's own set
	 * object.
	 */
	public static HashSet<String> scheduleSet = new HashSet<String>();

	/**
	 * Primary external storage root, resolved once when the class is loaded.
	 */
	public static File path = new File(Environment
			.getExternalStorageDirectory() + "");
	private static String strSyncEnabled = "";
	public static File extPath = null;
	static boolean isToCheckPath = false;
	/**
	 * Running count of collected files, raised by the directory walks and by
	 * insertintoUploaddb_Forotherfiles; getAllFiles resets it to zero only when a scanned top
	 * folder lists no matching files.
	 */
	static int filecount = 0;

	public static ArrayList<String> allFilesPath = new ArrayList<String>();
	public static ArrayList<String> selectAllpath = new ArrayList<String>();
	public static boolean islogout = false;

	public static boolean callmd5tree = false;
	public static boolean isprogresscancel = false;
	public static boolean isprogressvideocancel = false;
	public static boolean isprogressothercancel = false;

	/**
	 * Cancel flags per category: setting one to true makes that category's worker loop break at
	 * its next check, and Backupnext sets it back to false before starting the category. The flags
	 * polled by worker threads are volatile so a write from the screen thread is seen by the loop.
	 */
	public static boolean StopContactService = false;
	public static boolean StopCalendarService = false;
	public static volatile boolean StopPhotoService = false;
	public static volatile boolean StopVideoService = false;
	public static boolean StopSmsService = false;
	public static boolean StopCallLogsService = false;
	public static volatile boolean StopAppsService = false;
	public static volatile boolean StopOtherfilesService = false;
	public static volatile boolean StopAutoUpload = false;
	public static volatile boolean StopMusicService = false;

	public static boolean gofornext = false;
	/**
	 * Next key used by setuploadList; it grows by one on each call.
	 */
	public static int q = 0;

	/**
	 * Hash keys per service-driven category, written and cleared through the accessors further
	 * down.
	 */
	public static String hashKeyContact = "",hashKeyCalendar="",hashKeySms="";
	public static String hashKeyCalllogs="";
	/**
	 * Status line per category; the four service-driven categories start with the waiting text and
	 * the file categories start empty until a scan sets them.
	 */
	public static String textContact="Waiting for Upload...",textCalendar="Waiting for Upload...",textPhotos="",textVideos="",textCalllogs="Waiting for Upload...",textSMS="Waiting for Upload...",textOtherFiles="",textApps="",textMusic="";
	/**
	 * Progress flags per category, set through setProgress_Type and read back by numeric id
	 * through getProgress_Type.
	 */
	public static boolean progressphoto=false,progressvideo=false,progressContact=false,progressCalendar=false,progressCalllogs=false,progressSMS=false,progressApps=false,progressOthers=false,progressMusic=false;
	/**
	 * Row counts of the last photo or video MediaStore scan; NoPhotosCase uses them to tell a
	 * device with no items from one whose items are all backed up.
	 */
	private static int totalPhotoCount = 0;
	private static int totalVideoCount = 0;
	public static String countPhoto="",countVideo="",countApps="",countOthers="",countMusic="";
	/**
	 * Backupnext converts its type string with valueOf, so the string must match one of these
	 * names exactly, including case; empty is what a null or blank type becomes.
	 */
	public enum BackupType{Contacts,Calendar,Sms,CallLogs,Photos,Videos,Music,Apps,OtherFiles,empty};

	public static ArrayList<String> musicfilesToupload = new ArrayList<String>();
	public static ArrayList<String> otherfilesupload = new ArrayList<String>();
	public static Hashtable<String, ArrayList<String>> pathidPhoto = new Hashtable<String, ArrayList<String>>();
	public static Hashtable<String, ArrayList<String>> pathidVideo = new Hashtable<String, ArrayList<String>>();

	/**
	 * Lookup maps and lists shared between calls; md5CheckALL, md5CheckApk and md5CheckMusic are
	 * emptied at the end of the matching backup runs and by ClearBackupall.
	 */
	public static HashMap<String, String> localmd5 = new HashMap<String, String>();
	public static HashMap<String, String> otherfiles_withpath = new HashMap<String, String>();
	public static HashMap<String, String> md5_otherfiles = new HashMap<String, String>();
	public static HashMap<String, String> md5CheckALL = new HashMap<String, String>();
	public static HashMap<String, String> md5CheckSelective = new HashMap<String, String>();
	public static ArrayList<String> md5CheckApk = new ArrayList<String>();
	public static ArrayList<String> md5CheckMusic = new ArrayList<String>();
	/**
	 * Eight slots, replaced wholesale by setScheduleArray.
	 */
	public static Integer[] scheduleArray = new Integer[8];
	public static Hashtable<String, String> Image_idForupload = new Hashtable<String, String>();
	public static HashMap<String, String> listtoupload = new HashMap<String, String>();
	/**
	 * Filled by setuploadList, where every key refers to the same listtoupload map.
	 */
	public static HashMap<String, HashMap<String, String>> listtouploadWithPath = new HashMap<String, HashMap<String, String>>();
	/**
	 * Category of the last getAllPath run, "photo" or "video"; NoPhotosCase branches on it after
	 * the scan.
	 */
	private static String strType = "";
	public static ArrayList<String> deviceFolders = null;
	static ArrayList<String> allFilePaths = null;
	/**
	 * Context captured by addDataForUpload for its worker thread and reused by getAllPath and
	 * NoPhotosCase for resources, broadcasts and service starts.
	 */
	public Context ForphotoUploadContext;
	private Context con;
	/**
	 * When null, upload rows are written straight to LocalBackupUploadInfoDB; when set, inserts go
	 * through it, and both delete methods require it.
	 */
	LocalUploadSQLiteCursorLoader loader ;
	/**
	 * Context handed to the document and music worker threads; the runnables read the field when
	 * they run, so a later launch on the same instance changes what a not-yet-started thread will
	 * use.
	 */
	public Context tempContext,tempContext1;
	public Context tempcontext_otherfiles;
	boolean isInside = true;
	String selection = "is_music != 0";

	/**
	 * Starts the backup of one category named by a BackupType string. Each case first clears that
	 * category's stop flag so its worker does not end at once, records the category under
	 * currentlocalbackup in the shared preferences, and then launches the work. An unknown name
	 * makes valueOf throw IllegalArgumentException, while null or blank maps to empty, which only
	 * records the value.
	 */
	public void Backupnext(final Context mcontext,String type) {
		SharedPreferences prefs = mcontext.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Blank input is turned into empty so valueOf does not throw for it.
		if(type==null || type.equalsIgnoreCase(""))
		{
			type="empty";
		}
		switch (BackupType.valueOf(type))
		{
		case Contacts:

			editor.putString("currentlocalbackup", type);
			editor.putBoolean("backupProgressContact", true);
			editor.commit();
			// The service-driven categories turn progress on before the request is sent, so the
			// screen shows activity while the service runs.
			setContactStatus(false);
			UtilityLocalBackupAll.setProgress_Type(type,true);

			// Utility.getdeviceModel_deviceId gives the device folder name that every upload path
			// in this class starts with.
			backupContacts(mcontext,Utility.getdeviceModel_deviceId(mcontext));
			break;

		case Calendar:

			editor.putString("currentlocalbackup", type);
			editor.putBoolean("backupProgressCalendar", true);
			editor.commit();
			setCalendarStatus(false);
			UtilityLocalBackupAll.setProgress_Type(type,true);

			backupCalendar(mcontext,Utility.getdeviceModel_deviceId(mcontext));
			break;

		case Sms:

			setSmsStatus(false);
			UtilityLocalBackupAll.setProgress_Type(type,true);

			editor.putString("currentlocalbackup", type);
			editor.putBoolean("backupProgressSms", true);
			editor.commit();
			backupSms(mcontext,Utility.getdeviceModel_deviceId(mcontext));
			break;
		case CallLogs:

			setCallLogsStatus(false);
			editor.putString("currentlocalbackup", type);
			editor.putBoolean("backupProgressCalllog", true);
			editor.commit();
			UtilityLocalBackupAll.setProgress_Type(type,true);

			backupCalllogs(mcontext,Utility.getdeviceModel_deviceId(mcontext));
			break;

		// Progress is not set here; getAllPath turns it on once the photo cursor has rows.
		case Photos:

			setPhotoStatus(false);
			editor.putString("currentlocalbackup", type);
			editor.commit();

			addDataForUpload(mcontext,"photo");
			break;

		case Videos:

			setVideoStatus(false);
			editor.putString("currentlocalbackup", type);
			editor.putBoolean("backupProgressVideos", true);
			editor.commit();

			addDataForUpload(mcontext,"video");
			break;

		case OtherFiles:

			setOtherfileStatus(false);
			UtilityLocalBackupAll.setProgress_Type(type,true);

			editor.putString("currentlocalbackup", type);
			editor.commit();

			// BackupAllDocuments gathers and queues on its own thread, so this case returns at
			// once.
			BackupAllDocuments(mcontext);
			break;

		case Apps:

			setAppsStatus(false);
			UtilityLocalBackupAll.setProgress_Type(type,true);
			editor.putString("currentlocalbackup", type);
			editor.commit();
			UtilityLocalBackupAll.setProgress_Type(type,true);

			// backupApps walks every installed package and may scan the remote drive, so it runs
			// on its own thread rather than the caller's.
			Runnable run = new Runnable() {
				@Override
				public void run() {
					backupApps(mcontext,Utility.getdeviceModel_deviceId(mcontext));
				}
			};
			Thread thr = new Thread(run, "BackupApps");
			try {
				thr.start();
			} catch (Exception e) {

			}
			break;

		case Music:

			setMusicStatus(false);
			UtilityLocalBackupAll.setProgress_Type(type,true);
			editor.putString("currentlocalbackup", type);
			editor.commit();

			// backupMusic runs on a separate thread started by BackupAllMusic_withthread, so this
			// case returns at once.
			BackupAllMusic_withthread(mcontext);
			break;

		// There is no break: control falls into default, which does nothing more.
		case empty:

			editor.putString("currentlocalbackup", type);
			editor.commit();

		default:
			break;
		}

	}

/**
 * Collects other-file candidates on a new thread and queues them. From Honeycomb on it first asks
 * MediaStore; only a null cursor from that query, not an empty result, sends it to the directory
 * walk, which older platforms always use. The walk covers primary external storage and, when
 * mounted, the secondary storage that Environment2 reports.
 */
public void BackupAllDocuments(Context mcontext)
{
	tempContext=mcontext;

	Runnable insertRunnable = new Runnable() {
		@Override
		public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// A non-null list, even an empty one, is queued as is and no directory walk
					// follows.
					ArrayList<String> allFiles=getAllFilesForDoc_BackupAll(tempContext);
					if(allFiles!=null)
					{
						insertintoUploaddb_Forotherfiles(allFiles, tempContext, Utility.getdeviceModel_deviceId(tempContext));
					}
					else
					{
						String secondaryPath = "";

				        // Refreshes Environment2's device list so the mount state read next is
				        // current.
				        Environment2.updateDevices();
						try {
							if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
								File secondaryAbsolutePath = Environment2
										.getSecondaryExternalStorageDirectory();
								secondaryPath = secondaryAbsolutePath
										.getAbsolutePath();
							}
						} catch (NoSecondaryStorageException e) {
							e.printStackTrace();
						}
						// Resets the shared accumulator, because getAllFiles and loadNewList
						// append to allFilePaths rather than starting a fresh list.
						allFilePaths = new ArrayList<String>();
						String folderToUpload = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath();
						if(!folderToUpload.equalsIgnoreCase("")){
							getAllFiles(new File(folderToUpload), tempContext, Utility.getdeviceModel_deviceId(tempContext));
						}
				        if(!secondaryPath.equals(""))
				        {
							getAllFiles(new File(secondaryPath), tempContext, Utility.getdeviceModel_deviceId(tempContext));
				        }
						// Queues whatever the walks gathered; insertintoUploaddb_Forotherfiles
						// decides which paths are new.
						insertintoUploaddb_Forotherfiles(allFilePaths, tempContext, Utility.getdeviceModel_deviceId(tempContext));
						Utility.sendbroadcastForUpdate_local(tempContext);
					}
				}
				 else
				{
					String secondaryPath = "";

			        Environment2.updateDevices();
					try {
						if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
							File secondaryAbsolutePath = Environment2
									.getSecondaryExternalStorageDirectory();
							secondaryPath = secondaryAbsolutePath
									.getAbsolutePath();
						}
					} catch (NoSecondaryStorageException e) {
						e.printStackTrace();
					}
					allFilePaths = new ArrayList<String>();
					String folderToUpload = Environment
							.getExternalStorageDirectory()
							.getAbsolutePath();
					if(!folderToUpload.equalsIgnoreCase("")){
						getAllFiles(new File(folderToUpload), tempContext, Utility.getdeviceModel_deviceId(tempContext));
					}
			        if(!secondaryPath.equals(""))
			        {
						getAllFiles(new File(secondaryPath), tempContext, Utility.getdeviceModel_deviceId(tempContext));
			        }
					insertintoUploaddb_Forotherfiles(allFilePaths, tempContext, Utility.getdeviceModel_deviceId(tempContext));
					Utility.sendbroadcastForUpdate_local(tempContext);
				}
		}
	};

	// Kept in a static field so the running thread can be reached from elsewhere; a failure to
	// start is ignored.
	insertThread_documents = new Thread(insertRunnable, "insertdata_documents");

	try {
		insertThread_documents.start();

	} catch (Exception e) {

	}

}

/**
 * Runs backupMusic on a new thread with the context stored in tempContext.
 */
public void BackupAllMusic_withthread(Context mcontext)
{
	tempContext=mcontext;

	Runnable insertRunnable = new Runnable() {
		@Override
		public void run() {
			backupMusic(tempContext,Utility.getdeviceModel_deviceId(tempContext));

		}
	};

	insertThread_music = new Thread(insertRunnable, "insertdata_music");

	try {
		insertThread_music.start();

	} catch (Exception e) {

	}

}

	/**
	 * Walks startPath and appends absolute paths of candidate files to the static allFilePaths
	 * list, which it also returns. Only files directly in startPath pass the document-type filter;
	 * each subfolder goes to loadNewList, which adds every regular file below it. When startPath
	 * exists but is not a directory, the path itself is added. Whatever startPath is, the method
	 * ends by also walking removable storage.
	 */
	public static ArrayList<String> getAllFiles(File startPath, Context mcontext,String deviceName) {
		String dirs[] = null;
		if (allFilePaths == null) {
			allFilePaths = new ArrayList<String>();
		}
		if (startPath.exists() && startPath.isDirectory()) {

			// Accepts subfolders whose names do not start with a dot, so hidden folders are never
			// entered.
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);
					return f.isDirectory() && !f.getName().startsWith(".");

				}
			};
			FilenameFilter filefilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);
					String mimetype = "";
					boolean ismusicFile = true;

					mimetype = Utility.getMimeTypeFromExtension(name);
					if (mimetype.equalsIgnoreCase("")) {
						// name is a bare entry name, so lastIndexOf returns -1 and the whole name
						// is kept for the second type lookup.
						String filename = name.substring(name
								.lastIndexOf("/") + 1);
						mimetype = Utility.isDocumentWithExtension(filename);
					}

					// only files with a known, non-media type are collected
					if (mimetype.equalsIgnoreCase("")
							|| ((mimetype.indexOf("image") != -1)
									|| (mimetype.indexOf("video") != -1)
									|| (mimetype.indexOf("audio") != -1)
									|| (mimetype.indexOf("director") != -1)
									|| (mimetype.indexOf("package")!=-1)
									)) {
						ismusicFile = false;
					}

					return f.isFile() && ismusicFile;

				}
			};
			dirs = startPath.list(filter);
			String docFiles[] = startPath.list(filefilter);
			// An empty listing resets the running count; a null listing, which list returns on an
			// I/O error, leaves it unchanged.
			if (docFiles != null && docFiles.length == 0) {
				filecount = 0;

			}
			if (docFiles != null && docFiles.length > 0) {
				for (String f : docFiles) {
					File file = new File(startPath + "/" + f);
					allFilePaths.add(file.getAbsolutePath());
					filecount++;
				}
			}
		} else {
			if (startPath.exists()) {
				allFilePaths.add(startPath.getAbsolutePath());
				filecount++;
			}
		}

		if (dirs != null) {
			// The stop flag is checked before each subfolder, so a cancel ends the walk between
			// folders.
			for (int i = 0; i < dirs.length && !getOtherfileStatus(); i++) {
				// Tells loadNewList to build its first child path from itemPath; because itemPath
				// is the same folder passed as startPath, the resulting path is identical.
				isToCheckPath = true;
				itemPath = new File(startPath + "/" + dirs[i]);
				if (itemPath.isDirectory()) {
					loadNewList(itemPath, mcontext,deviceName);
				}
			}
			isToCheckPath = false;
		}

			// From KitKat on, removable storage comes from the SECONDARY_STORAGE variable; earlier
			// it is the folder Environment2 names, looked up beside the primary storage root.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				uploadSDcardFiles_Kitkat(mcontext,deviceName);
			}
			else {

				String secondaryPath = "";
				String secondaryPathFolder = "";
				File sdCardDirectory = null;

				try {
					File secondaryAbsolutePath = Environment2
							.getSecondaryExternalStorageDirectory();
					// Only the folder name is kept: with a secondary directory /mnt/extSdCard and
					// primary storage /mnt/sdcard, the name extSdCard is joined to the parent /mnt
					// to give /mnt/extSdCard.
					secondaryPath = secondaryAbsolutePath.getName();
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
				}
				if(!secondaryPath.equals("")){
					sdCardDirectory = getExternalSDCardDirectory();
				}
				if (sdCardDirectory != null) {
					secondaryPathFolder = sdCardDirectory.getPath()
							+ File.separator + secondaryPath;
					// The directory test is made on the parent; loadNewList itself returns at once
					// when the joined path is not a directory.
					if (sdCardDirectory.isDirectory())
						loadNewList(new File(secondaryPathFolder), mcontext,deviceName);
				}
			}
		return allFilePaths;

	}

	/**
	 * Walks the removable storage named by the SECONDARY_STORAGE environment variable into
	 * allFilePaths through loadNewList, adding every regular file without a type filter. Nothing
	 * happens when the variable is unset or its path does not exist.
	 */
	public static void uploadSDcardFiles_Kitkat(Context mcontext,String deviceName) {
		String dirs[] = null;
		String sdCardpath = System.getenv("SECONDARY_STORAGE");

		// The variable can list several mount points separated by colons; only the first is used,
		// so /storage/sdcard1:/storage/usbdisk becomes /storage/sdcard1.
		if ((sdCardpath) != null && sdCardpath.contains(":")) {
			sdCardpath = sdCardpath.substring(0, sdCardpath.indexOf(":"));
		}

		if ((sdCardpath) != null && (new File(sdCardpath)).exists()) {
			File sysFileobj = new File(sdCardpath);

			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);
					return f.isDirectory() && !f.getName().startsWith(".");
				}
			};
			FilenameFilter filefilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);
					return f.isFile();
				}
			};
			dirs = sysFileobj.list(filter);
			String docFiles[] = sysFileobj.list(filefilter);

			// The two listings serve only as a readability test; loadNewList lists the folder
			// again itself.
			if (dirs != null || docFiles != null) {
				loadNewList(new File(sdCardpath), mcontext,deviceName);

			}
		}
	}

	/**
	 * Parent of primary external storage, where pre-KitKat secondary storage folders are looked up
	 * by name.
	 */
	public static File getExternalSDCardDirectory() {
		return Environment.getExternalStorageDirectory().getParentFile();
	}

	/**
	 * Depth-first walk that appends the absolute path of every existing regular file under
	 * startPath to allFilePaths, creating the list if needed. Hidden folders are skipped but
	 * hidden files are not. It returns at once when the other-files stop flag is set or startPath
	 * is not a directory, so a cancel stops descent into further folders.
	 */
	public static void loadNewList(File startPath, Context mcontext,String deviceName) {

		String dirs[] = null;
		String docFiles[] = null;
		if (getOtherfileStatus()||!startPath.isDirectory()) {
			return;
		}

		if (startPath.exists()) {

			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);

					return f.isDirectory() && !f.getName().startsWith(".");
				}
			};
			FilenameFilter filefilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					File f = new File(dir, name);

					return f.isFile();
				}
			};

			dirs = startPath.list(filter);
			docFiles = startPath.list(filefilter);
			if (docFiles != null && docFiles.length == 0) {
				filecount += 0;

			}

			if (docFiles != null && docFiles.length > 0) {
				for (String f : docFiles) {
					File file = new File(startPath + "/" + f);
					if (file.exists()) {
						if (allFilePaths == null)

							allFilePaths = new ArrayList<String>();

						allFilePaths.add(file.getAbsolutePath());
					}
					// Counted even when the file vanished between the listing and the exists test.
					filecount++;

				}
			}

		}

		if (dirs != null) {
			for (String item : dirs) {
				File itemFile;
				// Consumes the flag set by getAllFiles: only the first child of the first folder
				// uses itemPath, which names the same folder as startPath at that point.
				if (isToCheckPath) {
					itemFile = new File(itemPath + "/" + item);
					isToCheckPath = false;
				} else {
					itemFile = new File(startPath + "/" + item);
				}
				if (itemFile.isDirectory()) {

					loadNewList(itemFile, mcontext,deviceName);

				}
			}
		}
	}

	/**
	 * Asks LocalBackupContactService to back up contacts by sending a one-row list. The row holds
	 * an empty file path, an empty hash key, the upload folder /<device>/Contacts/ with a trailing
	 * slash, and the action word backup; the list travels as a ParcelList under filelist, and its
	 * size, 1 here, as a string extra.
	 */
	public static void backupContacts(Context mcontext,String deviceName)
	{
		String uploadPath="/"+deviceName+"/Contacts";
		Intent loctosrv = new Intent(mcontext, LocalBackupContactService.class);
		String[] values = new String[4];
		values[0] = ""; // filepath
		values[1] = "".substring(0); // hashkey
		values[2] = uploadPath+"/"; // upload path
		values[3] = "backup";

		ArrayList<Object> list = new ArrayList<Object>();
		list.add(values);

		Bundle myBundle = new Bundle();
		ParcelList pl = new ParcelList();
		pl.setList(list);
		myBundle.putParcelable("filelist", pl);
		loctosrv.putExtras(myBundle);

		loctosrv.putExtra("uploadfilecount", Integer.toString(list.size()));
		mcontext.startService(loctosrv);
	}
	/**
	 * Same request shape as backupContacts, sent to LocalBackupSmsService with the list under
	 * filelist_sms and the folder /<device>/SMS/; the count goes in the extra named
	 * uploadfilecount_calendar, which is the name the receiving service has to read.
	 */
	public static void backupSms(Context mcontext,String deviceName)
	{
		String uploadPath="/"+deviceName+"/SMS";
		Intent loctosrv = new Intent(mcontext, LocalBackupSmsService.class);
		String[] values = new String[4];
		values[0] = ""; // filepath
		values[1] = "".substring(0); // hashkey
		values[2] = uploadPath+"/"; // upload path
		values[3] = "backup";

		ArrayList<Object> list = new ArrayList<Object>();
		list.add(values);

		Bundle myBundle = new Bundle();
		ParcelList pl = new ParcelList();
		pl.setList(list);
		myBundle.putParcelable("filelist_sms", pl);
		loctosrv.putExtras(myBundle);

		loctosrv.putExtra("uploadfilecount_calendar",
				Integer.toString(list.size()));
		mcontext.startService(loctosrv);
	}
	/**
	 * Same request shape, sent to LocalBackupCallLogService with the list under filelist_calllogs
	 * and the folder /<device>/Call Logs/, with a space in the name; the count again uses the
	 * extra uploadfilecount_calendar.
	 */
	public static void backupCalllogs(Context mcontext,String deviceName)
	{

		String uploadPath="/"+deviceName+"/Call Logs";
		Intent loctosrv = new Intent(mcontext, LocalBackupCallLogService.class);
		String[] values = new String[4];
		values[0] = ""; // filepath
		values[1] = "".substring(0); // hashkey
		values[2] = uploadPath+"/"; // upload path
		values[3] = "backup";

		ArrayList<Object> list = new ArrayList<Object>();
		list.add(values);

		Bundle myBundle = new Bundle();
		ParcelList pl = new ParcelList();
		pl.setList(list);
		myBundle.putParcelable("filelist_calllogs", pl);
		loctosrv.putExtras(myBundle);

		loctosrv.putExtra("uploadfilecount_calendar",
				Integer.toString(list.size()));
		mcontext.startService(loctosrv);

	}
	/**
	 * Same request shape, sent to LocalBackupCalendarService with the list under filelist_calendar
	 * and the folder /<device>/Calendar/.
	 */
	public static void backupCalendar(Context mcontext,String deviceName)
	{
		String uploadPath="/"+deviceName+"/Calendar";
		Intent loctosrv = new Intent(mcontext, LocalBackupCalendarService.class);
		String[] values = new String[4];
		values[0] = ""; // filepath
		values[1] = "".substring(0); // hashkey
		values[2] = uploadPath+"/"; // upload path
		values[3] = "backup";

		ArrayList<Object> list = new ArrayList<Object>();
		list.add(values);

		Bundle myBundle = new Bundle();
		ParcelList pl = new ParcelList();
		pl.setList(list);
		myBundle.putParcelable("filelist_calendar", pl);
		loctosrv.putExtras(myBundle);

		loctosrv.putExtra("uploadfilecount_calendar",
				Integer.toString(list.size()));
		mcontext.startService(loctosrv);

	}
	/**
	 * Runs getAllPath for uploadType, photo or video, on a new thread, keeping the context in
	 * ForphotoUploadContext, which that thread and NoPhotosCase read.
	 */
	public void addDataForUpload(Context mcontext,final String uploadType) {

		ForphotoUploadContext = mcontext;
		Runnable insertRunnable = new Runnable() {
			@Override
			public void run() {
					getAllPath(ForphotoUploadContext, uploadType, Utility.getdeviceModel_deviceId(ForphotoUploadContext));
			}
		};

		insertThread = new Thread(insertRunnable, "insertdata");
        try {
            insertThread.start();

        } catch (Exception e) {

        }

	}

	/**
	 * Queues MediaStore photos or videos that neither the remote drive nor the local upload table
	 * already holds. Each row mirrors the device path under /<device>/Photos or /<device>/Videos
	 * with status 0 and file type 0 for photos or 1 for videos. A file qualifies when the remote
	 * index lacks its path or records a different size, and the upload table has no row with that
	 * name and folder. If nothing qualifies and none of that type is queued, NoPhotosCase sets the
	 * text; after logout, rows of that type are removed instead of starting the service.
	 */
	public void getAllPath(Context context, String Type, String deviceName) {

			// Saved for NoPhotosCase, which reads it after this scan.
			strType=Type;
			String uploadPath="";
			// Any other Type leaves uploadPath empty and opens no cursor, so only the closing
			// service start or logout cleanup runs.
			if(Type.equals("photo")) {
				uploadPath="/"+deviceName+"/Photos";
			}
			else if(Type.equals("video")) {
				uploadPath="/"+deviceName+"/Videos";
			}

			int photoscount=0, videocount=0;

			Cursor walk = null;
			Cursor videolist = null;

			try {
				if(Type.equals("photo")){

					walk=getCursorForPhotos(context);

				}
				else if(Type.equals("video")){

					videolist=getCursorForVideos(context);

				}

				try {
					if(walk!=null && walk.getCount()>0 && walk.moveToFirst()) {

						// The status reads that duplicates are being checked, and the screen is
						// refreshed, before the slow remote index is built.
						settext_Type("Photos", context.getResources().getString(R.string.CHECK_FOR_DUPLICATES));
						Utility.sendbroadcastForUpdate_local(ForphotoUploadContext);
						setProgress_Type("Photos", true);
						if(!getPhotoStatus()){

							walk.moveToFirst();

							totalPhotoCount = walk.getCount();

							int datapaths = 0;
							if(Type.equals("photo"))
								datapaths=walk.getColumnIndex(MediaStore.Images.Media.DATA);

							// Builds the remote index for this device's Photos folder once, before
							// the loop; on first use for a user this scans the whole network
							// drive.
							HashMapEntitiy	alreadyuploadingfiles_common=checkLocalDriveTableExists(context,"Photos");

							do{
								// Checked on every row, so a cancel or logout stops the loop and
								// keeps the rows already queued.
								if(getPhotoStatus() || Utility.getLogout()){

									break;
								}
								try {
									String path="",filename="";

									// For /storage/emulated/0/DCIM/Camera/IMG_1.jpg on device
									// Dev1: filename is IMG_1.jpg, folderpath is
									// /Dev1/Photos/storage/emulated/0/DCIM/Camera, and the index
									// key is
									// /dev1/photos/storage/emulated/0/dcim/camera/img_1.jpg.
									path=walk.getString(datapaths);
									filename=path.substring(path.lastIndexOf("/")+1);

									String filesiz1=Utility.getFileSize(path);

									String del="/"+filename;
									// Cutting at the last occurrence of /filename keeps the parent
									// folder even when the same name also appears earlier in the
									// path.
									String folderpath=uploadPath+path.substring(0,path.lastIndexOf(del));

									// Lowercased so it matches the lowercased keys
									// checkLocalDriveTableExists builds from remote paths.
									String checkitemhashcode= folderpath.toLowerCase()+"/"+filename.toLowerCase();

									String commonDriveFileSize=alreadyuploadingfiles_common.getmd5PathChecksum(checkitemhashcode);

									// A different size counts as a new version, so the file is
									// queued again although its path is already on the drive.
									if((!alreadyuploadingfiles_common.conatainsPath(checkitemhashcode) || !commonDriveFileSize.equals(filesiz1)) &&
											!Utility.CheckUploadFileExists_FilenameCheck_local(context, filename, folderpath, "0"))
									{
										// Row layout expected by insertDataToUploadTable_loader:
										// name, source path, destination folder, size, status,
										// file type.
										ArrayList<String> copyFilesList=new ArrayList<String>();
										copyFilesList.add(filename);
										copyFilesList.add(path);
										copyFilesList.add(folderpath);
										copyFilesList.add(filesiz1);
										copyFilesList.add("0");
										copyFilesList.add("0");
										photoscount++;

										if(!getPhotoStatus())
											insertDataToUploadTable_loader(copyFilesList, context);

										// Requested after every queued photo so uploading can
										// begin while the scan continues; startUploadService sends
										// a start request whether or not the service is already
										// running.
										startUploadService(ForphotoUploadContext);

									}
								} catch (Exception e) {
								}

							} while(walk.moveToNext());

							// The per-run lookup lists are emptied so the next category starts
							// from a fresh index.
							clearMd5Checklist();
							alreadyuploadingfiles_common.clearmd5CheckBackupALL();
							alreadyuploadingfiles_common.clearMd5ChecklistForCommonPath();
						}

					}
				} catch (Exception e) {
				}

				try {
					// Unlike the photo loop, video rows have no inner catch, so an exception on
					// one row ends the whole video scan.
					if(Type.equals("video") && videolist!=null && videolist.getCount()>0 && videolist.moveToFirst()) {

						settext_Type("Videos", ForphotoUploadContext.getResources().getString(R.string.CHECK_FOR_DUPLICATES));
						Utility.sendbroadcastForUpdate_local(ForphotoUploadContext);
						setProgress_Type("Videos", true);
						if(!getVideoStatus()){

							videolist.moveToFirst();
							totalVideoCount = videolist.getCount();

							int datapath=videolist.getColumnIndex(MediaStore.Video.Media.DATA);

							HashMapEntitiy alreadyuploadingfiles=checkLocalDriveTableExists(context,"Videos");

							do{

								if(getVideoStatus()||Utility.getLogout()){
									break;
								}

								String path="",filename="";

								path=videolist.getString(datapath);
								filename=path.substring(path.lastIndexOf("/")+1);
								String filesiz1=Utility.getFileSize(path);

								String del="/"+filename;
								String folderpath=uploadPath+path.substring(0,path.lastIndexOf(del));

								String checkitemhashcode= folderpath.toLowerCase()+"/"+filename.toLowerCase();

								if((!alreadyuploadingfiles.conatainsPath(checkitemhashcode) || !alreadyuploadingfiles.getmd5PathChecksum(checkitemhashcode).equals(filesiz1)) &&
										!Utility.CheckUploadFileExists_FilenameCheck_local(context, filename, folderpath, "0"))
								{
									ArrayList<String> copyFilesList=new ArrayList<String>();
									copyFilesList.add(filename);
									copyFilesList.add(path);
									copyFilesList.add(folderpath);
									copyFilesList.add(filesiz1);
									copyFilesList.add("0");
									copyFilesList.add("1");
									videocount++;

									insertDataToUploadTable_loader(copyFilesList, context);

									// For videos a start request is sent only when the service is
									// not already running.
									boolean uploadserviceexist=Utility.isMyServiceRunning(ForphotoUploadContext,"com.dordero.android.localbackup.LocalBackupUploadService");
									if(!uploadserviceexist){
										startUploadService(ForphotoUploadContext);
									}
								}

							}while(videolist.moveToNext());

							clearMd5Checklist();
							alreadyuploadingfiles.clearmd5CheckBackupALL();
							alreadyuploadingfiles.clearMd5ChecklistForCommonPath();

						}

					}
				} catch (Exception e) {
				}

				if(Type.equals("photo")) {
					// Text is set only when nothing was queued now, nothing of this type waits in
					// the upload table from before, and the run was not cancelled.
					if(photoscount<=0){
						if(Utility.getAllImageFilesForLocalUpload_count(ForphotoUploadContext)<=0){
							if(!getPhotoStatus()){
								NoPhotosCase();
							}
						}
					}
				}
				else if(Type.equals("video")){
					if(videocount<=0){
						if(Utility.getAllVideoFilesForLocalUpload_count(ForphotoUploadContext)<=0){
							if(!getVideoStatus()){
								NoPhotosCase();
							}
						}
					}
				}

			} catch (Exception e) {

			}
			finally{

				// Cursors from getCursorForPhotos and getCursorForVideos belong to this method and
				// are closed here on every path.
				if (walk != null) {
					walk.close();
				}
				if (videolist != null) {
					videolist.close();
				}

			}

			// Outside logout the service is started once more, so rows queued by earlier runs are
			// processed too.
			if(!Utility.getLogout()){

				startUploadService(context);

			}
			else{
				// After logout, queued rows of this type are removed from the local upload table
				// instead of being uploaded.
				if(Type.equals("photo")) {
					if(Utility.getAllImageFilesForLocalUpload_count(context)>0){

						Utility.removeAllPhotosFromLocalUpload(context,"0","0");
						}
					}
				else if(Type.equals("video")){

					if(Utility.getAllVideoFilesForLocalUpload_count(context)>0){
					Utility.removeAllPhotosFromLocalUpload(context,"1","0");
					}
				}
			}
		}

	/**
	 * Sets the photo or video status after a scan that queued nothing, using strType and the row
	 * totals left by the last getAllPath: a total of zero reports that the device has none, any
	 * other total reports everything as up to date.
	 */
	public void NoPhotosCase() {

		if (strType.equals("photo")) {
			if (totalPhotoCount <= 0) {
				settext_Type("Photos", ForphotoUploadContext.getResources().getString(R.string.no_photos));
			} else {
				settext_Type("Photos", ForphotoUploadContext.getResources().getString(R.string.PHOTOS_All_UPTODATE));
			}
		}

		else if(strType.equals("video")){
			if (totalVideoCount <= 0 ) {
				settext_Type("Videos", ForphotoUploadContext.getResources().getString(R.string.NOVIDEO_TOUPLOAD));
			}
			else{
				settext_Type("Videos", ForphotoUploadContext.getResources().getString(R.string.VIDEO_All_UPTODATE));
			}
		}
}

	/**
	 * Lists other-file candidates from MediaStore: rows whose media type is none, sorted by size
	 * ascending. A row's MIME type decides when present; otherwise the type comes from the file
	 * name, and then director types are excluded too. A kept path must be an existing, readable,
	 * non-empty regular file outside /Android/data. Only a null cursor gives null, which
	 * BackupAllDocuments takes as the signal to walk the disk; errors and empty results give a
	 * possibly empty list.
	 */
	public static ArrayList<String> getAllFilesForDoc_BackupAll(Context context) {
		ArrayList<String> allFilePathes=new ArrayList<String>();
		Cursor cursor = null;
		try {

			Uri uri = MediaStore.Files.getContentUri("external");

			String[] projection = null;
			String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
					+ MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
			String[] selectionArgs = null;
			String sortOrder = MediaStore.Files.FileColumns.SIZE;

			cursor = context.getContentResolver().query(uri,
					projection, selection,
					selectionArgs, sortOrder);

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();

				do {

					// Column lookups throw IllegalArgumentException when a column is absent; the
					// catch below then ends the scan and the paths found so far are returned.
					int fileColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
					cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
					int mimetypes=cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

					String path=cursor.getString(fileColumn);

					String type=cursor.getString(mimetypes);

					if(path!=null && !path.equalsIgnoreCase(""))
					{
						if(type!=null && !type.equals("")) {

							// Media and package types are left to their own categories.
							if (type.indexOf("image") != -1
									|| type.indexOf("video") != -1
									|| type.indexOf("audio") != -1
									|| type.indexOf("package") != -1){

							}
							else{
								File file=new File(path);
								// Zero-length and unreadable files are skipped, as are app-private
								// folders under /Android/data.
								if (file.exists() && file.canRead() && file.isFile() && file.length()>0 && !path.contains("/Android/data")){
									allFilePathes.add(path);
								}
							}
						}

					else {

							// Only the name after the last slash is passed, so dots in folder
							// names do not affect the extension.
							String extension=Utility.getMimeTypeFromExtension(path.substring(path.lastIndexOf("/")+1));

							if(extension.equalsIgnoreCase("")) {

								String filename=path.substring(path.lastIndexOf("/")+1);

								extension=Utility.isDocumentWithExtension(filename);

							}

							if(extension.indexOf("image")!=-1 ||
									extension.indexOf("video")!=-1 ||
									extension.indexOf("audio")!=-1 ||
									extension.indexOf("director")!=-1 ||
									extension.indexOf("package")!=-1)
							{

							}
							else{
								File file=new File(path);
								if (file.exists() && file.canRead() && file.isFile() && file.length()>0 && !path.contains("/Android/data")){
									allFilePathes.add(path);
								}
							}
						}
					}

				} while (cursor.moveToNext());
			}
			else if(cursor==null)
			{
				// A null cursor means the provider gave no answer; returning null lets the caller
				// choose another source.
				return null;
			}

		}catch (final java.lang.IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return allFilePathes;
	}

	/**
	 * Same query, filter and null-versus-empty result as getAllFilesForDoc_BackupAll; backupName
	 * does not change the result.
	 */
	public static ArrayList<String> getAllFilesForDoc(Context context,String backupName) {
		ArrayList<String> allFilePathes=new ArrayList<String>();
		Cursor cursor = null;
		try {

			Uri uri = MediaStore.Files.getContentUri("external");

			String[] projection = null;
			String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
					+ MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
			String[] selectionArgs = null;
			String sortOrder = MediaStore.Files.FileColumns.SIZE;

			cursor = context.getContentResolver().query(uri,
					projection, selection,
					selectionArgs, sortOrder);

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();

				do {

					int fileColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
					cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
					int mimetypes=cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

					String path=cursor.getString(fileColumn);

					String type=cursor.getString(mimetypes);

					if(path!=null && !path.equalsIgnoreCase(""))
					{
						if(type!=null && !type.equals("")) {

							if (type.indexOf("image") != -1
									|| type.indexOf("video") != -1
									|| type.indexOf("audio") != -1
									|| type.indexOf("package") != -1){

							}
							else{
								File file=new File(path);
								if (file.exists() && file.canRead() && file.isFile() && file.length()>0 && !path.contains("/Android/data")){
									allFilePathes.add(path);
								}
							}
						}

					else {

							String extension=Utility.getMimeTypeFromExtension(path.substring(path.lastIndexOf("/")+1));

							if(extension.equalsIgnoreCase("")) {

								String filename=path.substring(path.lastIndexOf("/")+1);

								extension=Utility.isDocumentWithExtension(filename);

							}

							if(extension.indexOf("image")!=-1 ||
									extension.indexOf("video")!=-1 ||
									extension.indexOf("audio")!=-1 ||
									extension.indexOf("director")!=-1 ||
									extension.indexOf("package")!=-1) {

							}
							else{
								File file=new File(path);
								if (file.exists() && file.canRead() && file.isFile() && file.length()>0 && !path.contains("/Android/data")){
									allFilePathes.add(path);
								}
							}
						}
					}

				} while (cursor.moveToNext());
			}
			else if(cursor==null)
			{
				return null;
			}

		}catch (final java.lang.IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return allFilePathes;
	}

/**
 * Same filter as getAllFilesForDoc_BackupAll without sorting; getNotProtectedText uses the list
 * size to tell whether any document exists, and a null result there ends in a caught
 * NullPointerException.
 */
public static ArrayList<String> getCountForAllDocFiles(Context context) {

		Cursor cursor = null;

		ArrayList<String> allFilePathes=new ArrayList<String>();

		try {

			Uri uri = MediaStore.Files.getContentUri("external");

			String[] projection = null;
			String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
					+ MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
			String[] selectionArgs = null;
			String sortOrder = null;

			cursor = context.getContentResolver().query(uri,
					projection, selection,
					selectionArgs, sortOrder);

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();

				do {

					int fileColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
					cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
					int mimetypes=cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

					String path=cursor.getString(fileColumn);

					String type=cursor.getString(mimetypes);

					if(path!=null && !path.equalsIgnoreCase(""))
					{
						if(type!=null && !type.equals("")) {

							if (type.indexOf("image") != -1
									|| type.indexOf("video") != -1
									|| type.indexOf("audio") != -1
									|| type.indexOf("package") != -1){

							}
							else{
								File file=new File(path);
								if (file.exists() && file.canRead() && file.isFile() && file.length()>0 && !path.contains("/Android/data")){
									allFilePathes.add(path);
								}
							}
						}

						else {

							String extension=Utility.getMimeTypeFromExtension(path.substring(path.lastIndexOf("/")+1));

							if(extension.equalsIgnoreCase("")) {

								String filename=path.substring(path.lastIndexOf("/")+1);

								extension=Utility.isDocumentWithExtension(filename);

							}

							if(extension.indexOf("image")!=-1 ||
									extension.indexOf("video")!=-1 ||
									extension.indexOf("audio")!=-1 ||
									extension.indexOf("director")!=-1 ||
									extension.indexOf("package")!=-1) {

							}
							else{
								File file=new File(path);
								if (file.exists() && file.canRead() && file.isFile() && file.length()>0 && !path.contains("/Android/data")){
									allFilePathes.add(path);
								}
							}
						}
					}

				} while (cursor.moveToNext());
			}
			else if(cursor==null)
			{
				return null;
			}

		}catch (final java.lang.IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return allFilePathes;
	}


	/**
	 * True when mimeType equals, ignoring case, the platform MIME type registered for xls, doc,
	 * zip, apk, xml or txt; an extension the platform does not map gives null, which never
	 * matches.
	 */
	public static boolean isDocument(String mimeType){
		if(mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls")) || mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc")) || mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip")) || mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk")) || mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xml")) || mimeType.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"))) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the paths whose derived type is not image, video, audio, director or package. The
	 * first lookup gets the whole path, and the name after the last slash goes to
	 * isDocumentWithExtension only when that returns empty. A path with no derivable type is kept
	 * here, whereas getAllFiles drops it.
	 */
	public static ArrayList<String> isDocumentfile(String[] allOtherFiles){

		String extension="";
		ArrayList<String> otherFilesPathes=new ArrayList<String>();
		for (int i = 0; i < allOtherFiles.length; i++) {
			String path=allOtherFiles[i];
			extension=Utility.getMimeTypeFromExtension(path);
			if(extension.equalsIgnoreCase("")) {
				String filename=path.substring(path.lastIndexOf("/")+1);

				extension=Utility.isDocumentWithExtension(filename);

			}

			if(extension.indexOf("image")!=-1 ||
					extension.indexOf("video")!=-1||
					extension.indexOf("audio")!=-1 ||
					extension.indexOf("director")!=-1||
					extension.indexOf("package")!=-1){

			}else{
				otherFilesPathes.add(path);
			}

		}

		return otherFilesPathes;
	}

	/**
	 * Merges photos, and videos when the per-user UploadVideo preference contains enable, into one
	 * SortCursor ordered by the DATE_TAKEN column. The array has four slots and only the first two
	 * can be filled. Returns null when building it throws.
	 */
	public static Cursor getImageVideoList(Context context) {

		SharedPreferences prefsObj = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);

		String uploadvideo=prefsObj.getString("UploadVideo", "");
		SortCursor sortCursor=null;

		try {
			Cursor[] cursors = new Cursor[4];
			cursors[0] = getCursorForPhotos(context);
			if (uploadvideo.contains("enable")) {
				cursors[1] = getCursorForVideos(context);
			}
			sortCursor = new SortCursor (
					cursors,
					MediaStore.Images.ImageColumns.DATE_TAKEN
					);

		} catch(Exception e) {
			sortCursor=null;
			e.printStackTrace();
		}

		return sortCursor;

	}

	/**
	 * Queries all external images with id, bucket, path, bucket name, date taken and date
	 * modified, newest date taken first. Returns null when the query throws or the provider gives
	 * no cursor; the caller must close it.
	 */
	public static Cursor getCursorForPhotos(Context context) {
		Cursor imagecursor =null;
		try {
			String[] photoColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DATE_TAKEN,
					MediaStore.MediaColumns.DATE_MODIFIED };
			// An empty selection selects every row.
			String photoSelection = "";
			imagecursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoColumns, photoSelection, null,
					String.format("%s", MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"));

		} catch (Exception e) {
		}
		return imagecursor;
	}

	/**
	 * Video counterpart of getCursorForPhotos, without the date-modified column; null on failure,
	 * and the caller must close it.
	 */
	public static Cursor getCursorForVideos(Context context) {
		Cursor videocursor =null;
		try {
			String[]   videoColumns = {
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.DATE_TAKEN};

			String videoSelection = "";

			videocursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					videoColumns,
					videoSelection,
					null,
					String.format("%s", MediaStore.Video.Media.DATE_TAKEN + " DESC"));
		} catch (Exception e) {
		}
		return videocursor;
	}

	/**
	 * Looks up the MediaStore image id for an exact file path, escaped with sqlEscapeString so
	 * quotes in the path stay literal; returns an empty string when no row matches or the query
	 * fails.
	 */
	public static String getCursorForImageID(Context context,String imagepath) {
		String image_id="";

		Cursor imagecursor =null;
		try {
			String[] photoColumns = { MediaStore.Images.Media._ID,MediaStore.Images.ImageColumns.DATE_TAKEN};

			String photoSelection =MediaStore.MediaColumns.DATA
					+ "=" + DatabaseUtils.sqlEscapeString(imagepath);
			imagecursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoColumns, photoSelection, null,"");

			if(imagecursor!=null && imagecursor.getCount()>0) {
				imagecursor.moveToFirst();

				image_id=imagecursor.getString(
						imagecursor.getColumnIndex(MediaStore.Images.Media._ID));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{

			if(imagecursor!=null && !imagecursor.isClosed())
				imagecursor.close();
		}
		return image_id;
	}

	/**
	 * Video counterpart of getCursorForImageID. There is no count check: on an empty result the
	 * read throws and the catch turns it into an empty string. The Images column constants name
	 * the same _id and datetaken columns the video table has.
	 */
	public static String getCursorForVideoID(Context context,String videopath) {

		String video_id="";

		Cursor videocursor =null;
		try {
			String[] videoColumns = { MediaStore.Images.Media._ID,MediaStore.Images.ImageColumns.DATE_TAKEN};

			String videoSelection =MediaStore.MediaColumns.DATA + "=" + DatabaseUtils.sqlEscapeString(videopath);
			videocursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, videoSelection, null,"");
			videocursor.moveToFirst();

			video_id=videocursor.getString(
					videocursor.getColumnIndex(MediaStore.Images.Media._ID));

		} catch (Exception e) {
			video_id="";
		} finally{

			if(videocursor!=null)
				videocursor.close();
		}
		return video_id;
	}

	/**
	 * True when the MediaStore image table has a row with exactly this path; videos and other
	 * media are not consulted, and any failure gives false.
	 */
	public static boolean isFileExistsinCursor(Context context,String filepath) {

		boolean isExists=false;
		Cursor mcursor = null;
		try {

			String iszerobyte = MediaStore.MediaColumns.DATA + "=" + DatabaseUtils.sqlEscapeString(filepath);

			Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			mcursor = context.getContentResolver().query(images,
					null,
					iszerobyte,
					null, null);
			if (mcursor != null && mcursor.getCount() > 0) {
				isExists= true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isExists=false;
		} finally {
			if (mcursor != null && !mcursor.isClosed()) {
				mcursor.close();
			}

		}
		return isExists;

	}

	/**
	 * Maps each image path to its MediaStore id. Hashtable rejects null keys and values, so a row
	 * with a null path or id throws, the catch ends the scan, and the map built so far is
	 * returned.
	 */
	public static Hashtable<String,String> getCursorForPhotos_id(Context context) {
		Hashtable<String,String> hashtable =new Hashtable<String,String>();
		Cursor imagecursor =null;
		try {
			String[]   photoColumns = {
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.DATE_TAKEN};
			String photoSelection = "";

			imagecursor = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					photoColumns,
					photoSelection,
					null,null);
			if(imagecursor!=null && imagecursor.getCount()>0) {
				if(imagecursor.moveToFirst()) {
					do{
						int dataColumndata=imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						int dataColumnid=imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
						imagecursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.DATE_TAKEN);
						hashtable.put(imagecursor.getString(dataColumndata),imagecursor.getString(dataColumnid));

					}while(imagecursor.moveToNext());
				}
			}
			if(imagecursor!=null){
				imagecursor.close();
			}
		} catch (Exception e) {
		}
		return hashtable;
	}

	/**
	 * Video counterpart of getCursorForPhotos_id, with the same stop on a null path or id.
	 */
	public static Hashtable<String,String> getCursorForVideos_id(Context context) {
		Hashtable<String,String> hashtable =new Hashtable<String,String>();
		Cursor videocursor =null;
		try {
			String[]   videoColumns = {
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.DATA,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Video.Media.DATE_TAKEN};

			String videoSelection = "";

			videocursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					videoColumns,
					videoSelection,
					null,
					null);
			if(videocursor!=null && videocursor.getCount()>0) {
				if(videocursor.moveToFirst()) {
					do{
						int dataColumndata=videocursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						int dataColumnid=videocursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
						videocursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.ImageColumns.DATE_TAKEN);
						hashtable.put(videocursor.getString(dataColumndata),videocursor.getString(dataColumnid));

					}while(videocursor.moveToNext());
				}
			}
			if(videocursor!=null){
				videocursor.close();
			}
		} catch (Exception e) {
		}
		return hashtable;
	}


	/**
	 * Number of rows in the external audio table, with no music-only filter; 0 when the query
	 * returns null or is empty.
	 */
	public static Integer getMusicFilesCount(Context context) {
		System.gc();
		Uri media_uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		String musicSelection="";
		String[] columns=	new String[]{MediaStore.Audio.Media._ID};
		Cursor musiccursor = context.getContentResolver().query(media_uri,columns,musicSelection,null, "");

		int count=0;
		if(musiccursor!=null && musiccursor.getCount()>0)
		{
			count=musiccursor.getCount();


		}
		else{
			count=0;
		}

		if(musiccursor!=null && !musiccursor.isClosed())
			musiccursor.close();

		return count;
	}

	/**
	 * Audio rows whose path starts with folderPath, matched with LIKE and a trailing %. The
	 * escaped value still goes through LIKE, so _ and % inside folderPath act as wildcards, and
	 * /sdcard/Music also matches /sdcard/Music2/x.mp3. The caller closes the cursor.
	 */
	public static Cursor getCursorMusic_ForFolderpaths(Context context,String folderPath) {
		System.gc();
		Uri media_uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		String musicSelection=MediaStore.Audio.Media.DATA+ " LIKE " + DatabaseUtils.sqlEscapeString(folderPath + "%");
		String[] columns=	new String[]{MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE};

		return context.getContentResolver().query(media_uri,
				columns,musicSelection,null, "");
	}

	/**
	 * All rows of the external audio table with id, path, name, size and album columns; the result
	 * can be null and the caller must close it.
	 */
	public static Cursor getCursorForMusic(Context context){


		System.gc();
		Uri media_uri=MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		String musicSelection="";
		String[] columns=	new String[]{MediaStore.Audio.Media._ID,MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE,MediaStore.Audio.Media.ALBUM,MediaStore.Audio.Media.ALBUM_ID,MediaStore.Audio.Media.ALBUM_KEY};

		Cursor musiccursor = context.getContentResolver().query(media_uri,
				columns,musicSelection,null, "");


		return musiccursor;
	}

	/**
	 * Sends a start intent to LocalBackupUploadService whether or not it is running; for a running
	 * service the platform delivers it as another start request to the same instance.
	 */
	public static void startUploadService(Context context){
		boolean isServiceExisted =Utility.isMyServiceRunning(context,"com.dordero.android.localbackup.LocalBackupUploadService");
		if(!isServiceExisted){
			Intent uploadIntent = new Intent(context,LocalBackupUploadService.class);
			context.startService(uploadIntent);
		}
		else
		{
			Intent uploadIntent = new Intent(context,LocalBackupUploadService.class);
			context.startService(uploadIntent);
		}
	}
	/**
	 * Removes the category id of Type from the active Backup All set. From Honeycomb the set lives
	 * in the localBackupAllSet string-set preference and is copied into a new HashSet first,
	 * because the set returned by getStringSet must not be changed in place. Older platforms use
	 * the static in-memory set.
	 */
	public static void removefromPrefSet(Context context,String Type){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			Set<String> backupStringSet;
			backupStringSet = new HashSet<String>(prefs.getStringSet("localBackupAllSet", new HashSet<String>()));

			if(backupStringSet.contains(Utility.getidFor_backupAll_Local(Type)))
			{
				backupStringSet.remove(Utility.getidFor_backupAll_Local(Type));
			}
			editor.putStringSet("localBackupAllSet", backupStringSet);
			editor.commit();
		} else {
			removeFromBackupSet(Utility.getidFor_backupAll_Local(Type));
		}
	}
	/**
	 * Adds the category id of Type to the active set after resetting its status to the waiting
	 * text; storage follows the same platform split as removefromPrefSet.
	 */
	public static void AddPrefSet(Context context,String Type){
		settext_Type(Type, "Waiting for Upload...");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			Set<String> backupStringSet;
			backupStringSet = new HashSet<String>(prefs.getStringSet("localBackupAllSet", new HashSet<String>()));

			if(!backupStringSet.contains(Utility.getidFor_backupAll_Local(Type)))
			{
				backupStringSet.add(Utility.getidFor_backupAll_Local(Type));
			}
			editor.putStringSet("localBackupAllSet", backupStringSet);
			editor.commit();
		} else {
			addToBackupSet(Utility.getidFor_backupAll_Local(Type));
		}
	}
	/**
	 * Tests whether Type's category id is in the active set, read from the preference from
	 * Honeycomb on and from the in-memory set before; a missing preference counts as not present.
	 */
	public static boolean isExistsInPrefSet(Context context,String Type){

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SharedPreferences myPrefs = context.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
			Set<String> backupStringSet = myPrefs.getStringSet("localBackupAllSet", null);
			if(backupStringSet!=null && backupStringSet.contains(Utility.getidFor_backupAll_Local(Type)))
				return true;
		} else {
			Set<String> backupStringSet = getBackupSet();
			if(backupStringSet.contains(Utility.getidFor_backupAll_Local(Type)))
				return true;
		}
		return false;
	}

	/**
	 * Queues the package file of each installed application not already held, as file type 2, all
	 * under the flat folder /<device>/Apps. A package is skipped when the remote index has its
	 * name with the same size, or the upload table has a row for it. With nothing queued the
	 * status reads up to date, or blank after a cancel; otherwise the upload service is started.
	 */
	public void backupApps(Context context,String deviceName) {
		List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		String uploadPath="/"+deviceName+"/Apps";
		HashMapEntitiy alreadyuploadingfiles=checkLocalDriveTableExists(context,"Apps");
		int appscount=0;
		for (ApplicationInfo info : installedApps) {
			String filename=info.sourceDir.substring(info.sourceDir.lastIndexOf("/")+1);
			String filesize=Utility.getFileSize(info.sourceDir);
			// split apks share a generic file name, so name them after their folder
			if(filename.contains("pkg.apk") || filename.contains("base.apk")) {
				// For /data/app/com.example.notes-1/base.apk the folder is
				// /data/app/com.example.notes-1 and the uploaded name becomes
				// com.example.notes-1.apk.
				String folder=info.sourceDir.replace("/"+filename, "");
				filename=folder.substring(folder.lastIndexOf("/")+1)+".apk";
			}
			// Checked after the name and size are computed, so a cancel takes effect before the
			// next comparison.
			if(getAppsStatus()) {
				break;
			}
			// Same key form checkLocalDriveTableExists builds, the destination folder and name
			// lowercased, such as /dev1/apps/com.example.notes-1.apk.
			String checkitemhashcode=uploadPath.toLowerCase()+"/"+filename.toLowerCase();
			if((alreadyuploadingfiles.conatainsPath(checkitemhashcode) && alreadyuploadingfiles.getmd5PathChecksum(checkitemhashcode).equals(filesize))
					|| Utility.CheckUploadFileExists_FilenameCheck_local(context, filename, uploadPath, "0")) {
				continue;
			}
			ArrayList<String> copyFilesList=new ArrayList<String>();
			copyFilesList.add(filename);
			copyFilesList.add(info.sourceDir);
			copyFilesList.add(uploadPath);
			copyFilesList.add(filesize);
			copyFilesList.add("0");
			copyFilesList.add("2");
			insertDataToUploadTable_loader(copyFilesList, context);
			appscount++;
		}
		alreadyuploadingfiles.clearmd5CheckBackupALL();
		if(appscount<=0) {
			if(!getAppsStatus()) {
				settext_Type("Apps", context.getResources().getString(R.string.APPS_UPTODATE));
				Utility.sendbroadcastForUpdate_local(context);
			}
			else {
				settext_Type("Apps", "");
				Utility.sendbroadcastForUpdate_local(context);
			}
		}
		else {
			startUploadService(context);
		}
		clearMd5Apklist();
	}

	/**
	 * Queues audio files from MediaStore as getAllPath queues photos: destination folders mirror
	 * the device path under /<device>/Music, a file qualifies when the remote index lacks its path
	 * or records another size and the upload table has no matching row, and rows carry file type
	 * 4. The cursor is closed here.
	 */
	public void backupMusic(Context context,String deviceName) {
		settext_Type("Music", context.getResources().getString(R.string.CHECK_FOR_DUPLICATES));
		Utility.sendbroadcastForUpdate_local(context);
		Cursor musiccursor=getCursorForMusic(context);
		int musiccount=0;
		if(musiccursor!=null && musiccursor.getCount()>0 && musiccursor.moveToFirst()) {
			int datapath=musiccursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			HashMapEntitiy alreadyuploadingfiles=checkLocalDriveTableExists(context,"Music");
			do {
				String path=musiccursor.getString(datapath);
				String filename=path.substring(path.lastIndexOf("/")+1);
				String filesize=Utility.getFileSize(path);
				String uploadPath="/"+Utility.getdeviceModel_deviceId(context)+"/Music";
				// Tested after the row's size is read, so a cancel still costs one file lookup.
				if(getMusicStatus()) {
					break;
				}
				// /storage/emulated/0/Music/Rock/a.mp3 on device Dev1 gives folderpath
				// /Dev1/Music/storage/emulated/0/Music/Rock.
				String folderpath=uploadPath+path.substring(0, path.lastIndexOf("/"+filename));
				String checkitemhashcode=folderpath.toLowerCase()+"/"+filename.toLowerCase();
				if((!alreadyuploadingfiles.conatainsPath(checkitemhashcode) || !alreadyuploadingfiles.getmd5PathChecksum(checkitemhashcode).equals(filesize))
						&& !Utility.CheckUploadFileExists_FilenameCheck_local(context, filename, folderpath, "0")) {
					ArrayList<String> copyFilesList=new ArrayList<String>();
					copyFilesList.add(filename);
					copyFilesList.add(path);
					copyFilesList.add(folderpath);
					copyFilesList.add(filesize);
					copyFilesList.add("0");
					copyFilesList.add("4");
					musiccount++;
					insertDataToUploadTable_loader(copyFilesList, context);
				}
			} while(musiccursor.moveToNext());
			alreadyuploadingfiles.clearmd5CheckBackupALL();
			alreadyuploadingfiles.clearMd5ChecklistForCommonPath();
		}
		if(musiccursor!=null) {
			musiccursor.close();
		}
		// With nothing queued, a cancel blanks the status and a finished scan reports up to date;
		// rows left in the upload table from earlier runs are not consulted here, unlike the photo
		// path.
		if(musiccount<=0) {
			if(getMusicStatus()) {
				settext_Type("Music", "");
			}
			else {
				settext_Type("Music", context.getResources().getString(R.string.MUSIC_UPTODATE));
			}
			Utility.sendbroadcastForUpdate_local(context);
		}
		else {
			startUploadService(context);
		}
		clearMd5Musiclist();
	}

	/**
	 * Queues each path as file type 3 under /<device>/Other Files, mirroring its folder. Instead
	 * of the size, the row stores a checksum: the String hash of the last-modified value, size and
	 * name joined, so a change to any of them makes the file count as changed. A file is skipped
	 * when the remote index holds its path with that checksum, ignoring case, or the upload table
	 * already has it. filePaths must not be null.
	 */
	public static void insertintoUploaddb_Forotherfiles(ArrayList<String> filePaths,Context context,String deviceName) {
		HashMapEntitiy alreadyuploadingfiles=checkLocalDriveTableExists(context,"Other Files");
		int otherfilescount=0;
		// Stops early on cancel or logout; rows already inserted stay queued.
		for(int i=0;i<filePaths.size() && !getOtherfileStatus() && !Utility.getLogout();i++) {
			String path=filePaths.get(i);
			String uploadPath="/"+deviceName+"/Other Files";
			String filename=path.substring(path.lastIndexOf("/")+1);
			String filesize=Utility.getFileSize(path);
			String folderpath=uploadPath+path.substring(0, path.lastIndexOf("/"));
			// For a.txt whose last-modified string is M and size string is S, the text M, S and
			// a.txt joined without separators is hashed and its hashCode written in decimal.
			String checksum=String.valueOf((Utility.getFileLMD(path)+filesize+filename).hashCode());
			String checkitemhashcode=folderpath.toLowerCase()+"/"+filename.toLowerCase();
			if(!(alreadyuploadingfiles.conatainsPath(checkitemhashcode) && alreadyuploadingfiles.getmd5PathChecksum(checkitemhashcode).equalsIgnoreCase(checksum))) {
				if(!Utility.CheckUploadFileExists_FilenameCheck_local(context, filename, folderpath, "0")) {
					filecount++;
					ArrayList<String> copyFilesList=new ArrayList<String>();
					copyFilesList.add(filename);
					copyFilesList.add(path);
					copyFilesList.add(folderpath);
					copyFilesList.add(checksum);
					copyFilesList.add("0");
					copyFilesList.add("3");
					// A fresh instance is needed because this method is static; its loader field
					// is null, so the row is written straight to LocalBackupUploadInfoDB.
					new UtilityLocalBackupAll().insertDataToUploadTable_loader(copyFilesList, context);
					otherfilescount++;
				}
			}
		}
		alreadyuploadingfiles.clearmd5CheckBackupALL();
		alreadyuploadingfiles.clearMd5ChecklistForCommonPath();
		// With nothing queued, a cancel blanks the status, and up to date is shown only when the
		// upload table holds no other files from earlier runs; the screen is refreshed either way.
		if(otherfilescount<=0) {
			if(getOtherfileStatus()) {
				settext_Type("OtherFiles", "");
			}
			else if(Utility.getAllOtherFilesForUpload(context).size()==0) {
				settext_Type("OtherFiles", context.getResources().getString(R.string.OTHERFILES_UPTODATE));
			}
			Utility.sendbroadcastForUpdate_local(context);
		}
		else {
			startUploadService(context);
		}
		clearMd5Checklist();
	}

	/**
	 * Writes one upload row from a six-element list: name, source path, destination folder, size
	 * or checksum, status, file type code. A shorter list throws IndexOutOfBoundsException.
	 * Without a loader the row goes to LocalBackupUploadInfoDB and database errors are only
	 * printed, so a failed insert does not reach the caller.
	 */
	public void insertDataToUploadTable_loader(ArrayList<String> copyFilesList,Context context) {
		ContentValues values = new ContentValues();
		values.put("localbackupuploadfilename", copyFilesList.get(0).toString());
		values.put("localbackupuploadfilepath", copyFilesList.get(1).toString());
		values.put("localbackupuploaddestpath", copyFilesList.get(2).toString());
		values.put("localbackupuploadfilesize", copyFilesList.get(3).toString());
		values.put("localbackupuploadstatus", copyFilesList.get(4).toString());
		values.put("localbackupuploadfilemime", copyFilesList.get(5).toString());
		if(loader==null) {
			LocalBackupUploadInfoDB uploadInfoDB = new LocalBackupUploadInfoDB(context);
			try {
				uploadInfoDB.insertUploadInfo(values);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			loader.insert("LocalBackupUploadInfoDB", null, values);
		}
	}

	/**
	 * Deletes upload rows of the given file type whose status is the given one or 2; both values
	 * are quoted with sqlEscapeString. loader must be set, since it is used without a null check.
	 */
	public void delete_loader(String filemime,String status) {
		String where="localbackupuploadfilemime="+DatabaseUtils.sqlEscapeString(filemime)+" AND (localbackupuploadstatus="
				+DatabaseUtils.sqlEscapeString(status)+" OR localbackupuploadstatus="
				+DatabaseUtils.sqlEscapeString("2")+")";
		loader.delete("LocalBackupUploadInfoDB", where, null);
	}

	/**
	 * Deletes every upload row with the given status, whatever its file type; loader must be set.
	 */
	public void delete_loader_withStatus(String status) {
		String where="localbackupuploadstatus="+DatabaseUtils.sqlEscapeString(status);
		loader.delete("LocalBackupUploadInfoDB", where, null);
	}

	/**
	 * Returns the MediaStore _ID of the first row for uri through Activity.managedQuery, so
	 * context must be an Activity; any failure, including another kind of context or an empty
	 * result, gives 0.
	 */
	public static int getPathid(Uri uri, Context context) {
		try {
			String [] proj={MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID};
			@SuppressWarnings("deprecation")
			Cursor cursor = ((Activity) context).managedQuery(uri, proj, null, null, null);
			cursor.moveToFirst();
			cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			return cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Broadcasts other-files progress, the number of uploads left and a result text, on the others
	 * action; receivers filter on that action string.
	 */
	private static void sendBroadcastToBackupAll(Context context,int uploadsleft,String uploadresult) {
		Intent intent = new Intent();
		intent.setAction("com.dordero.android.idriveonline.BackupallActivtiy.others");
		intent.putExtra("uploadsleft", uploadsleft);
		intent.putExtra("uploadresult", uploadresult);
		intent.putExtra("backuptype", "OtherFiles");
		context.sendBroadcast(intent);
	}

	/**
	 * Photo-channel counterpart of sendBroadcastToBackupAll, where the caller supplies the
	 * backuptype extra.
	 */
	public static void sendBroadcastToBackupAllForPhoto(Context context,int uploadsleft,String uploadresult,String backuptype) {
		Intent intent = new Intent();
		intent.setAction("com.dordero.android.idriveonline.BackupallActivtiy.photo");
		intent.putExtra("uploadsleft", uploadsleft);
		intent.putExtra("uploadresult", uploadresult);
		intent.putExtra("backuptype", backuptype);
		context.sendBroadcast(intent);
	}

	public static void setProgress__other_cancel(boolean isprogressothercancel) {
		UtilityLocalBackupAll.isprogressothercancel = isprogressothercancel;
	}
	public static boolean getProgress_other_cancel() {
		return isprogressothercancel;
	}
	public static void setProgress_cancel(boolean isprogresscancel) {
		UtilityLocalBackupAll.isprogresscancel = isprogresscancel;
	}
	public static boolean getProgresscancel() {
		return isprogresscancel;
	}
	public static void setProgress_video_cancel(boolean isprogressvideocancel) {
		UtilityLocalBackupAll.isprogressvideocancel = isprogressvideocancel;
	}
	public static boolean getProgress_videocancel() {
		return isprogressvideocancel;
	}
	public static void setCallmd5tree(boolean callmd5tree) {
		UtilityLocalBackupAll.callmd5tree = callmd5tree;
	}
	public static boolean getCallmd5tree() {
		return callmd5tree;
	}

	/**
	 * Setting a stop flag to true only asks the matching worker loop to break at its next check;
	 * nothing waits for it to do so.
	 */
	public static void setContactStatus(boolean stop) {
		StopContactService = stop;
	}
	public static boolean getContactStatus() {
		return StopContactService;
	}
	public static void setCalendarStatus(boolean stop) {
		StopCalendarService = stop;
	}
	public static boolean getCalendarStatus() {
		return StopCalendarService;
	}
	public static void setPhotoStatus(boolean stop) {
		StopPhotoService = stop;
	}
	public static boolean getPhotoStatus() {
		return StopPhotoService;
	}
	public static void setVideoStatus(boolean stop) {
		StopVideoService = stop;
	}
	public static boolean getVideoStatus() {
		return StopVideoService;
	}
	public static void setSmsStatus(boolean stop) {
		StopSmsService = stop;
	}
	public static boolean getSmsStatus() {
		return StopSmsService;
	}
	public static void setCallLogsStatus(boolean stop) {
		StopCallLogsService = stop;
	}
	public static boolean getCallLogsStatus() {
		return StopCallLogsService;
	}
	public static void setAutoCameraStatus(boolean stop) {
		StopAutoUpload = stop;
	}
	public static boolean getAutoCameraStatus() {
		return StopAutoUpload;
	}
	public static void setAppsStatus(boolean stop) {
		StopAppsService = stop;
	}
	public static boolean getAppsStatus() {
		return StopAppsService;
	}
	/**
	 * The other-files flag is also polled inside the directory walks, so it stops collection as
	 * well as queueing.
	 */
	public static void setOtherfileStatus(boolean stop) {
		StopOtherfilesService = stop;
	}
	public static boolean getOtherfileStatus() {
		return StopOtherfilesService;
	}
	public static void setMusicStatus(boolean stop) {
		StopMusicService = stop;
	}
	public static boolean getMusicStatus() {
		return StopMusicService;
	}

	/**
	 * Maps every path in files to destPath; a path already present is remapped to the new folder.
	 */
	public static void setOtherfilesListwithDestPath(ArrayList<String> files,String destPath) {
		if(otherfiles_withpath!=null) {
			for(int i=0;i<files.size();i++) {
				otherfiles_withpath.put(files.get(i), destPath);
			}
		}
	}
	public static HashMap<String, String> getOtherfiles_withpathList() {
		return otherfiles_withpath;
	}
	public static void clearOtherfilesList_withpath() {
		otherfiles_withpath.clear();
	}

	/**
	 * Stores the caller's list object itself, so clearOtherfilesList empties that same list.
	 */
	public static void setOtherfilesListNew(ArrayList<String> otherfilesupload) {
		UtilityLocalBackupAll.otherfilesupload = otherfilesupload;
	}
	public static void setCheckUncheck(int isuncheCheck) {
		UtilityLocalBackupAll.isforCheckUnchek = isuncheCheck;
	}

	public static void setAllFilesPaths(ArrayList<String> allFilesPathes){
		UtilityLocalBackupAll.allFilesPath=allFilesPathes;
	}
	public static void setSelectAllPaths(ArrayList<String> selectAllpath){
		UtilityLocalBackupAll.selectAllpath=selectAllpath;
	}
	public static void setSelectSelectAllCount(int selectAllCount){
		UtilityLocalBackupAll.selectAllCount=selectAllCount;
	}
	public static ArrayList<String> getOtherfiles() {
		return otherfilesupload;
	}
	public static ArrayList<String> getAllFilesPaths(){
		return allFilesPath;
	}
	public static ArrayList<String> getSelectAllPaths(){
		return selectAllpath;
	}
	public static int getforCheckUnchek(){
		return isforCheckUnchek;
	}
	public static int getselectAllCount(){
		return selectAllCount;
	}

	public static void clearOtherfilesList() {
		otherfilesupload.clear();
	}
	/**
	 * Stores the given table itself, so clearPhotosidList and ClearBackupall empty the caller's
	 * table too.
	 */
	public static void setPhotoidList(Hashtable<String, ArrayList<String>> pathidPhoto) {
		UtilityLocalBackupAll.pathidPhoto = pathidPhoto;

	}
	public static Hashtable<String, ArrayList<String>> getPhotosidList() {
		return pathidPhoto;
	}
	public static void clearPhotosidList() {
		pathidPhoto.clear();
	}
	public static void setVideosidList(Hashtable<String, ArrayList<String>> pathidVideo) {
		UtilityLocalBackupAll.pathidVideo = pathidVideo;
	}
	public static Hashtable<String, ArrayList<String>> getVideosidList() {
		return pathidVideo;
	}
	public static void clearVideosidList() {
		pathidVideo.clear();
	}

	/**
	 * Collects distinct destination folders uploadPath/bucket from BUCKET_DISPLAY_NAME, starting
	 * at the cursor's current row, so the cursor must already be on a valid row. A trailing slash
	 * on uploadPath is not doubled: /Dev1/Photos and /Dev1/Photos/ with bucket Camera both give
	 * /Dev1/Photos/Camera.
	 */
	public static ArrayList<String> getAllBucketList(Cursor musiccursor,String uploadPath)
	{
		ArrayList<String> musicfilesToupload2 = new ArrayList<String>();

		int dataColumn = musiccursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
		do {

			String buck_disname = musiccursor.getString(dataColumn);

			if (uploadPath.endsWith("/"))
			{
				if(!musicfilesToupload2.contains(uploadPath+buck_disname))
					musicfilesToupload2.add(uploadPath+buck_disname);
			}
			else
			{
				if(!musicfilesToupload2.contains(uploadPath+"/"+buck_disname))
					musicfilesToupload2.add(uploadPath+"/"+buck_disname);
			}

		} while (musiccursor.moveToNext());



		return musicfilesToupload2;
	}
	/**
	 * Does what getAllBucketList does for a photo cursor and then a video cursor, each moved to
	 * its first row here and skipped when null or empty; duplicates across both are dropped, with
	 * photo folders listed first.
	 */
	public static ArrayList<String> getAllBucketPathLists(Cursor musiccursor,String uploadPath,Cursor videolist,String uploadPathVideo)
	{
		ArrayList<String> musicfilesToupload2 = new ArrayList<String>();

		if(musiccursor!=null && musiccursor.getCount()>0) {

			musiccursor.moveToFirst();
			int dataColumn = musiccursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
			do {

				String buck_disname = musiccursor.getString(dataColumn);

				if (uploadPath.endsWith("/"))
				{
					if(!musicfilesToupload2.contains(uploadPath+buck_disname))
						musicfilesToupload2.add(uploadPath+buck_disname);
				}
				else
				{
					if(!musicfilesToupload2.contains(uploadPath+"/"+buck_disname))
						musicfilesToupload2.add(uploadPath+"/"+buck_disname);
				}

			} while (musiccursor.moveToNext());
		}

		if(videolist!=null && videolist.getCount()>0) {

			videolist.moveToFirst();

			int bucketDisplayNameindx = videolist.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			String bucketDisplayName;

			do {

				bucketDisplayName = videolist.getString(bucketDisplayNameindx);

				if (uploadPathVideo.endsWith("/"))
				{
					if(!musicfilesToupload2.contains(uploadPathVideo+bucketDisplayName))
						musicfilesToupload2.add(uploadPathVideo+bucketDisplayName);
				}
				else
				{
					if(!musicfilesToupload2.contains(uploadPathVideo+"/"+bucketDisplayName))
						musicfilesToupload2.add(uploadPathVideo+"/"+bucketDisplayName);
				}

			} while (videolist.moveToNext());
		}

		return musicfilesToupload2;
	}

	/**
	 * Records filepath with its size in listtoupload, stores that same map under the key q and
	 * advances q, so every key refers to one map holding all recorded files.
	 */
	public static void setuploadList(String filepath,String uploadPath,String filesize) {

		if (uploadPath.endsWith("/"))
		{
			listtoupload.put(filepath, filesize);

		}
		else
		{

			listtoupload.put(filepath, filesize);
		}
		listtouploadWithPath.put(q+"",listtoupload);
		q++;

	}


	/**
	 * Same lookup as getPathid with the arguments swapped: the _ID of the first row through
	 * managedQuery, or 0 on any failure.
	 */
	public static int getimageid(Context context, Uri uri)
	{
		try {
			String [] proj={MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID};
			@SuppressWarnings("deprecation")
			Cursor cursor = ((Activity) context).managedQuery( uri,
					proj, // Which columns to return
					null,       // WHERE clause; which rows to return (all rows)
					null,       // WHERE clause selection arguments (none)
					null); // Order-by clause
			int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			cursor.getString(file_ColumnIndex);
			file_ColumnIndex=cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			return cursor.getInt(file_ColumnIndex);
		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * Hashes a text file by joining its lines, each trimmed, with no separators and taking
	 * String.hashCode in decimal. Line breaks and surrounding spaces do not change the result: a
	 * file with the lines " a" and "b " hashes like the string ab.
	 */
	public static String getHashCode(String path)
	{
		BufferedReader br = null;
		try

		{

			br = new BufferedReader(new FileReader(new File(path)));

		}

		catch (FileNotFoundException e) {


			e.printStackTrace();

		}

		String line;

		StringBuilder stringBuilder = new StringBuilder();

		try

		{

			while( ( line = br.readLine()) != null )

			{
				stringBuilder.append(line.trim());

			}


		}

		catch (Exception e) {

			e.printStackTrace();



		}
		if(br!=null)
		{
			try {
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		int iCode=stringBuilder.toString().hashCode();

		return iCode+"";
	}



	/**
	 * Cancels the notification with notificationid, refreshes the screen by broadcast and sets
	 * showPasscode in the shared preferences to a single space.
	 */
	public static void clearNotification(Context context,int notificationid,String backuptype,int type){

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationid);

		Utility.sendbroadcastForUpdate_local(context);
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("showPasscode",	" ");
		editor.commit();

	}
	public static void sethashkeyContact(String hashkeyContact){
			hashKeyContact=hashkeyContact;
	}
	public static String getHashkeyContact(){
			return hashKeyContact;
	}

	public static void clearHashkeyContact(){
		hashKeyContact="";
}
	public static void sethashkeyCalendar(String hashkeyCalendar){
		hashKeyCalendar=hashkeyCalendar;
}
public static String getHashkeyCalendar(){
		return hashKeyCalendar;
}

public static void clearHashkeyCalenadar(){
	hashKeyCalendar="";
}
	public static void sethashkeySms(String hashkeySms){
			hashKeySms=hashkeySms;
	}
	public static String getHashkeySms(){
			return hashKeySms;
	}

	public static void clearHashkeySms(){
		hashKeySms="";
}
	public static void sethashkeyCalllogs(String hashkeyCalllogs){
			hashKeyCalllogs=hashkeyCalllogs;
	}
	public static String getHashkeyCalllogs(){
			return hashKeyCalllogs;
	}

	public static void clearHashkeyCalllogs(){
		hashKeyCalllogs="";
}

	public static void setTextContact(String textContact1) {
			textContact=textContact1;
	}

	public static String getTextContact() {
		return textContact;
	}

	public static void setTextCalendar(String textCalendar1) {
		textCalendar=textCalendar1;
}

public static String getTextCalendar() {
	return textCalendar;
}
	public static void setTextCalllogs(String textCalllogs1) {
			textCalllogs=textCalllogs1;
	}

	public static String getTextCalllogs() {
		return textCalllogs;
	}

	public static void setTextSms(String textSMS1) {
		textSMS=textSMS1;
}

public static String getTextSms() {
	return textSMS;
}

public static void setTextPhoto(String textPhotos1) {
	textPhotos=textPhotos1;
}

public static String getTextPhoto() {
	return textPhotos;
}

public static void setTextVideo(String textVideos1) {
		textVideos=textVideos1;
}

public static String getTextVideo() {
	return textVideos;
}
public static void setTextApps(String textApps1) {
			textApps=textApps1;
	}

public static String getTextApps() {
		return textApps;
}

public static void setTextothers(String textOtherfil) {
	textOtherFiles=textOtherfil;
}

public static String getTextothers() {
	return textOtherFiles;
}
public static void setTextMusic(String textMusi) {
			textMusic=textMusi;
	}

public static String getTextMusic() {
			return textMusic;
}

public static void setprogressbarContact(boolean progressbarContacts1) {
	progressContact=progressbarContacts1;
}

public static boolean getprogressbarContact() {
	return progressContact;
}
public static void setprogressbarCalendar(boolean progressbarCalendars1) {
		progressCalendar=progressbarCalendars1;
}

public static boolean getprogressbarCalendar() {
		return progressCalendar;
}

public static void setprogressbarPhoto(boolean progressbarPhotos1) {
			progressphoto=progressbarPhotos1;
		}

public static boolean getprogressbarPhoto() {
			return progressphoto;
		}
public static void setprogressbarVideo(boolean progressbarVideos1) {
			progressvideo=progressbarVideos1;
}

public static boolean getprogressbarVideo() {
			return progressvideo;
}

public static void setprogressbarCallLogs(boolean progressbarCalllog1) {
	progressCalllogs=progressbarCalllog1;
}

public static boolean getprogressbarCallLogs() {
	return progressCalllogs;
}

public static void setprogressbarSms(boolean progressSMSs1) {
	progressSMS=progressSMSs1;
}

public static boolean getprogressbarSms() {
	return progressSMS;
}
public static void setprogressbarApps(boolean progressbarApp1) {
			progressApps=progressbarApp1;
	}

public static boolean getprogressbarApps() {
			return progressApps;
	}

public static void setprogressbarOthers(boolean isprogressbarothers1) {
	progressOthers=isprogressbarothers1;
}

public static boolean getprogressbarOthers() {
	return progressOthers;
}
public static void setprogressbarMusic(boolean progressbarMusi1) {
progressMusic=progressbarMusi1;
}

public static boolean getprogressbarMusic() {
return progressMusic;
}

public static void setcountPhoto(String imagecoun) {
			countPhoto=imagecoun;
}
public static String getcountPhoto(){
			return countPhoto;
	}
public static void setcountVideo(String videspath) {
		countVideo=videspath;
}
public static String getcountVideo(){
		return countVideo;
}

public static void setcountApps(String appCount) {
			countApps=appCount;
	}
public static String getcountApps(){
			return countApps;
	}
public static void setcountothers(String otherCount) {
	countOthers=otherCount;
}
public static String getcountothers(){
	return countOthers;
}
public static void setcountMusic(String musiFiles) {
		countMusic=musiFiles;
}
public static String getcountMusic(){
		return countMusic;
}
/**
 * Returns the status text for a numeric category id given as a string: 0 contacts, 1 photos, 2
 * videos, 3 calendar, 4 SMS, 5 call logs, 6 music, 7 apps, 8 other files. A non-numeric id throws
 * NumberFormatException, and any other number gives an empty string.
 */
public static String gettext_Type(String Type) {

	String text="";
	switch(Integer.valueOf(Type))
	{
	case 0:
		text=getTextContact();
		break;
	case 1:
		text=getTextPhoto();
		break;
	case 2:
		text=getTextVideo();
		break;
	case 3:
		text=getTextCalendar();
		break;
	case 4:
		text=getTextSms();
		break;
	case 5:
		text=getTextCalllogs();
		break;
	case 6:
		text=getTextMusic();
		break;
	case 7:
		text=getTextApps();
		break;
	case 8:
		text=getTextothers();
		break;
	}

	return text;
}
	/**
	 * Builds the summary line for a category from the per-user stored count of items not yet
	 * backed up. No stored count gives an empty text; 0 gives a no-items or up-to-date message
	 * depending on whether the device has any; 1 uses the singular noun and larger counts the
	 * plural, so a stored 3 for photos reads "3 Photos " followed by the not-protected message.
	 * Ids other than 1, 2, 6, 7 and 8 give an empty text.
	 */
	public static String getNotProtectedText(String Type,Context context) {

	String text="";
	SharedPreferences uploadCurrentsettings=context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
	switch(Integer.valueOf(Type))
	{
		case 1:

			String photoscountnotprotected =uploadCurrentsettings.getString("photoscountnotprotected", null);

			if(photoscountnotprotected==null)
			{
				text="";
			}
			else
			{
				if(photoscountnotprotected.equalsIgnoreCase("0"))
				{
					try {
						  // isCursorEmpty closes the cursor it is given; a null cursor counts as
						  // empty and selects the no-photos text.
						  if(isCursorEmpty(getCursorForPhotos(context)))
						    {
								text=context.getResources().getString(R.string.no_photos);
						    }
						    else
						    {
						    	text=context.getResources().getString(R.string.PHOTOS_All_UPTODATE);
						    }
						}
						catch(NullPointerException e)
						{
							text="";
						}


				}
				else if(photoscountnotprotected.equalsIgnoreCase("1"))
				{
					text=photoscountnotprotected+" Photo "+context.getResources().getString(R.string.NOT_PROTECTED_MESSAGE);
				}
				else
				{
					text=photoscountnotprotected+" Photos "+context.getResources().getString(R.string.NOT_PROTECTED_MESSAGE);
				}
			}
			break;
		case 2:

			String videoscountnotprotected =uploadCurrentsettings.getString("videoscountnotprotected", null);

			if(videoscountnotprotected==null)
			{
				text="";
			}
			else
			{
				if(videoscountnotprotected.equalsIgnoreCase("0"))
				{
					try {
						if(isCursorEmpty(getCursorForVideos(context)))
					    {
							text=context.getResources().getString(R.string.NOVIDEO_TOUPLOAD);
					    }
					    else
					    {
					    	text=context.getResources().getString(R.string.VIDEO_All_UPTODATE);
					    }
					}
					catch(NullPointerException e)
					{
						text="";
					}


				}
				else if(videoscountnotprotected.equalsIgnoreCase("1"))
				{
					text=videoscountnotprotected+" Video "+context.getResources().getString(R.string.NOT_PROTECTED_MESSAGE);
				}
				else
				{
					text=videoscountnotprotected+" Videos "+context.getResources().getString(R.string.NOT_PROTECTED_MESSAGE);
				}
			}
			break;

	case 6:
			String musiccountnotprotected =uploadCurrentsettings.getString("musiccountnotprotected", null);

		if(musiccountnotprotected==null)
		{
			text="";
		}
		else
		{
			if(musiccountnotprotected.equalsIgnoreCase("0"))
			{
				try{
	    	if(isCursorEmpty(getCursorForMusic(context)))
	    	{
	    		text=context.getResources().getString(R.string.NOMUSIC_TOUPLOAD);
	    	}else
	    	{
	    		text=context.getResources().getString(R.string.MUSIC_UPTODATE);
	    	}
			}
	    	catch(NullPointerException e)
					{
						text="";
					}
			}
			else if(musiccountnotprotected.equalsIgnoreCase("1"))
			{
				text=musiccountnotprotected+" Music file "+context.getResources().getString(R.string.NOT_PROTECTED_MESSAGE);
			}
			else
			{
				text=musiccountnotprotected+" Music files "+context.getResources().getString(R.string.NOT_PROTECTED_MESSAGE);
			}
		}
		break;
	case 7:
		String appscountnotprotected =uploadCurrentsettings.getString("appscountnotprotected", null);

		if(appscountnotprotected==null)
		{
			text="";
		}
		else
		{
			if(appscountnotprotected.equalsIgnoreCase("0"))
			{
				// For apps a zero count always reads as up to date; no device check is made.
				text=context.getResources().getString(R.string.APPS_UPTODATE);
			}
			else if(appscountnotprotected.equalsIgnoreCase("1"))
			{
				text=appscountnotprotected+" App "+context.getResources().getString(R.string.NOT_PROTECTED_MESSAGE);
			}
			else
			{
				text=appscountnotprotected+" Apps "+context.getResources().getString(R.string.NOT_PROTECTED_MESSAGE);
			}
		}
		break;
	case 8:
		String otherfilescountnotprotected =uploadCurrentsettings.getString("otherfilescountnotprotected", null);

		if(otherfilescountnotprotected==null)
		{
			text="";
		}
		else
		{
			if(otherfilescountnotprotected.equalsIgnoreCase("0"))
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					try {
					// getCountForAllDocFiles returns null when the provider gives no cursor;
					// calling size on that throws the NullPointerException caught below, which
					// leaves the text empty.
					if(getCountForAllDocFiles(context).size()>0)
		    	    {
		    		text=context.getResources().getString(R.string.OTHERFILES_UPTODATE);
		    	     }
		    	     else
		    	     {
		    		  text=context.getResources().getString(R.string.NO_FILES_PRESENT);
		    	     }
					}
					catch(NullPointerException e)
					{
						text="";
					}
				}
				else
				{

					// Below Honeycomb the MediaStore files table is not available, so a zero count
					// shows nothing.
					text="";

				}
			}
			else if(otherfilescountnotprotected.equalsIgnoreCase("1"))
			{
				text=otherfilescountnotprotected+" File "+context.getResources().getString(R.string.NOT_PROTECTED_MESSAGE);
			}
			else
			{
				text=otherfilescountnotprotected+" Files "+context.getResources().getString(R.string.NOT_PROTECTED_MESSAGE);
			}
		}
		break;



	}

	return text;
}
	/**
	 * Treats null as empty and closes any non-null cursor it receives, so the caller must not use
	 * the cursor afterwards.
	 */
	private static boolean isCursorEmpty(Cursor cursor) {
		if (cursor == null) {
			return true;
		}
		try {
			return cursor.getCount() <= 0;
		} finally {
			cursor.close();
		}
	}
/**
 * Sets the status text of a category named by Type, converted to a numeric id by Utility; those
 * ids must follow the numbering of gettext_Type for the text to land in the right field, and an
 * unknown id changes nothing.
 */
public static void settext_Type(String Type,String text) {

			switch(Utility.getidFor_backupAll_int_Local(Type))
			{
			case 0:
				setTextContact(text);
				break;
			case 1:
				setTextPhoto(text);
				break;
			case 2:
				setTextVideo(text);
				break;
			case 3:
				setTextCalendar(text);
				break;
			case 4:
				setTextSms(text);
				break;
			case 5:
				setTextCalllogs(text);
				break;
			case 6:
				setTextMusic(text);
				break;
			case 7:
				setTextApps(text);
				break;
			case 8:
				setTextothers(text);
				break;
			}

		}
	/**
	 * Same dispatch for the progress flags, except the id arrives from Utility as a string and is
	 * parsed, so a non-numeric id throws NumberFormatException.
	 */
	public static void setProgress_Type(String Type,Boolean isProgressContinue) {

		switch(Integer.valueOf(Utility.getidFor_backupAll_Local(Type)))
		{
		case 0:
			setprogressbarContact(isProgressContinue);
			break;
		case 1:
			setprogressbarPhoto(isProgressContinue);
			break;
		case 2:
			setprogressbarVideo(isProgressContinue);
			break;
		case 3:
			setprogressbarCalendar(isProgressContinue);
			break;
		case 4:
			setprogressbarSms(isProgressContinue);
			break;
		case 5:
			setprogressbarCallLogs(isProgressContinue);
			break;
		case 6:
			setprogressbarMusic(isProgressContinue);
			break;
		case 7:
			setprogressbarApps(isProgressContinue);
			break;
		case 8:
			setprogressbarOthers(isProgressContinue);
			break;
		}

	}
	/**
	 * Reads a progress flag by numeric id string, using the numbering of gettext_Type; unknown ids
	 * give false.
	 */
	public static boolean getProgress_Type(String Type) {

			boolean texts=false;
			switch(Integer.valueOf(Type))
			{
			case 0:
				texts=getprogressbarContact();
				break;
			case 1:
				texts=getprogressbarPhoto();
				break;
			case 2:
				texts=getprogressbarVideo();
				break;
			case 3:
				texts=getprogressbarCalendar();
				break;
			case 4:
				texts=getprogressbarSms();
				break;
			case 5:
				texts=getprogressbarCallLogs();
				break;
			case 6:
				texts=getprogressbarMusic();
				break;
			case 7:
				texts=getprogressbarApps();
				break;
			case 8:
				texts=getprogressbarOthers();
				break;
			}
			return texts;
		}
	/**
	 * Contacts, calendar, SMS and call logs, ids 0, 3, 4 and 5, keep no count and always give an
	 * empty string.
	 */
	public static String getCount_Type(String Type) {

		String texts="";
		switch(Integer.valueOf(Type))
		{
		case 0:
			texts="";
			break;
		case 1:
			texts=getcountPhoto();
			break;
		case 2:
			texts=getcountVideo();
			break;
		case 3:
			texts="";
			break;
		case 4:
			texts="";
			break;
		case 5:
			texts="";
			break;
		case 6:
			texts=getcountMusic();
			break;
		case 7:
			texts=getcountApps();
			break;
		case 8:
			texts=getcountothers();
			break;
		}
		return texts;
	}
	/**
	 * Counts for ids 0, 3, 4 and 5 are dropped, since those categories keep none.
	 */
	public static void setcount_Type(String Type,String counts) {

		switch(Utility.getidFor_backupAll_int_Local(Type))
		{
		case 0:
			break;
		case 1:
			setcountPhoto(counts);
			break;
		case 2:
			setcountVideo(counts);
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			setcountMusic(counts);
			break;
		case 7:
			setcountApps(counts);
			break;
		case 8:
			setcountothers(counts);
			break;
		}
	}
	/**
	 * Merges s into the in-memory set, creating it first if ClearBackupall left it null; existing
	 * entries are kept.
	 */
	public static void setBackupSet(Set<String> s){
		if(set == null)
			set = new HashSet<String>();
		for(String item:s){
			set.add(item);
		}
	}
	/**
	 * A null set yields a new empty set that is not stored, so changes made to the returned set
	 * are lost.
	 */
	public static Set<String> getBackupSet(){
		if(set!=null)
			return set;
		return new HashSet<String>();
	}
	/**
	 * Ignored while the set is null.
	 */
	public static void addToBackupSet(String item){
		try {
			if(set!=null && !set.contains(item)){
				set.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public static void removeFromBackupSet(String item){
		if(set!=null && set.contains(item)){
			set.remove(item);
		}
	}

	/**
	 * Stores s itself, so the add and remove methods below also change the caller's set.
	 */
	public static void setScheduleBackupSet(HashSet<String> s){
		scheduleSet= s;
	}
	public static Set<String> getScheduleBackupSet(){
		if(scheduleSet!=null)
			return scheduleSet;
		return new HashSet<String>();
	}
	public static void addToScheduleBackupSet(String item){
		if(scheduleSet!=null && !scheduleSet.contains(item)){
			scheduleSet.add(item);
		}
	}
	public static void removeFromScheduleBackupSet(String item){
		if(scheduleSet!=null && scheduleSet.contains(item)){
			scheduleSet.remove(item);
		}
	}

	/**
	 * Resets Backup All state: empties the photo and video id tables, drops the in-memory category
	 * set, clears stop flags, status texts, progress flags, counts and the lookup lists.
	 * Afterwards addToBackupSet does nothing until setBackupSet runs.
	 */
	public static void ClearBackupall()
	{
		if (pathidPhoto != null) {
			pathidPhoto.clear();
		}
		if (pathidVideo != null) {
			pathidVideo.clear();
		}

			set=null;

		UtilityLocalBackupAll.StopContactService = false;
		UtilityLocalBackupAll.StopCalendarService = false;
		UtilityLocalBackupAll.StopPhotoService = false;
		UtilityLocalBackupAll.StopVideoService = false;
		UtilityLocalBackupAll.StopSmsService = false;
		UtilityLocalBackupAll.StopCallLogsService = false;
		UtilityLocalBackupAll.StopAppsService = false;
		UtilityLocalBackupAll.StopOtherfilesService = false;
		UtilityLocalBackupAll.StopAutoUpload = false;

		textContact="";textCalendar="";textPhotos="";textVideos="";textCalllogs="";textSMS="";textOtherFiles
		="";textApps="";textMusic="";
		progressphoto=false;
		 progressvideo=false;
		 progressContact=false;
		progressCalendar=false;
		 progressCalllogs=false;
		 progressSMS=false;
		progressApps=false;
		progressOthers=false;
		progressMusic=false;
		countPhoto="";countVideo="";countApps="";countOthers="";countMusic="";
		clearMd5Apklist();
		clearMd5Checklist();
		clearMd5Selectivelist();
		clearMd5Musiclist();
	}
	/**
	 * Stores item1 under the key item2, the reverse of the argument order addToMd5Selectivelist
	 * uses.
	 */
	public static void addToMd5Checklist(String item1,String item2){
		md5CheckALL.put(item2, item1);
	}
	public static HashMap<String, String> getmd5List(){
		return md5CheckALL;
	}
	public static void clearMd5Checklist(){
		md5CheckALL.clear();
	}
	public static void addToMd5_otherfiles(String item1,String item2){
		md5_otherfiles.put(item2, item1);
	}
	public static HashMap<String, String> getmd5_otherfiles(){
		return md5_otherfiles;
	}
	public static void clearMd5_otherfiles(){
		md5_otherfiles.clear();
	}
	/**
	 * The first value for a key is kept; later values for the same key are ignored.
	 */
	public static void addToMd5Selectivelist(String item1,String item2){
		if(!md5CheckSelective.containsKey(item1))
			md5CheckSelective.put(item1, item2);
	}
	public static void setMd5Selectivelist(HashMap<String, String> checkSelective){
		md5CheckSelective=checkSelective;
	}
	public static HashMap<String, String> getmd5SelectiveList(){
		return md5CheckSelective;
	}
	public static void clearMd5Selectivelist(){
		md5CheckSelective.clear();
	}
	/**
	 * Duplicates are skipped with a linear search of the list.
	 */
	public static void addToMd5Apklist(String item){
		if(!md5CheckApk.contains(item))
			md5CheckApk.add(item);
	}
	public static void setMd5APklist(ArrayList<String> apkList){
		md5CheckApk=apkList;
	}
	public static ArrayList<String> getmd5APkList(){
		return md5CheckApk;
	}
	public static void clearMd5Apklist(){
		md5CheckApk.clear();
	}

	public static void addToMd5Musiclist(String item){
		if(!md5CheckMusic.contains(item))
			md5CheckMusic.add(item);
	}
	public static void setMd5Musiclist(ArrayList<String> musicList){
		md5CheckMusic=musicList;
	}
	public static ArrayList<String> getmd5MusicList(){
		return md5CheckMusic;
	}
	public static void clearMd5Musiclist(){
		md5CheckMusic.clear();
	}

	public static void setScheduleArray(Integer[] array){
		scheduleArray=array;
	}
	public static Integer[] getScheduleArray(){
		return scheduleArray;
	}
	public static void setLocalMd5(HashMap<String, String> md5){
		localmd5 = md5;
	}
	public static HashMap<String, String> getLocalMd5(){
		return localmd5;
	}
	public static void setimageidForupload(Hashtable<String, String> image_idForupload) {
		Image_idForupload=image_idForupload;
	}


	public static Hashtable<String, String> getimageidForupload(){
		return Image_idForupload;
	}
	public static void AddItemToLocalMd5(String filepath,String md5){
		if(!localmd5.containsKey(md5))
			localmd5.put(filepath, md5);
	}
	public static void ClearImageidForupload() {
		Image_idForupload.clear();

	}
	public static void DeletefromUploadDB(Context context,String status,String filemime) {
		Utility.removeFilesWithStatusMimetypeFromLocalUpload(context, status, filemime);
	}

	/**
	 * Lists distinct destination folders for music as /<device>/Music/ plus only the immediate
	 * parent folder name of each audio file, so /sdcard/Music/Rock/a.mp3 and /storage/x/Rock/b.mp3
	 * both give /Dev1/Music/Rock. A file with no parent gives /Dev1/Music/ with an empty last
	 * part.
	 */
	public static ArrayList<String> getMusicFolderPaths(Context context) {
		ArrayList<String> musicFolderLists=new ArrayList<String>();
		Cursor musiccursor = getCursorForMusic(context);
		if(musiccursor!=null && musiccursor.getCount()>0)
		{
			if (musiccursor.moveToFirst()) {

				int idColn = musiccursor.getColumnIndex(android.provider.MediaStore.Audio.AudioColumns.DATA);

				do {

					String path=musiccursor.getString(idColn);

					File myfile = new File(path);
					String folderName = "";
	                if (myfile.getParentFile() != null) {
	                    folderName = myfile.getParentFile().toString();
	                    folderName = folderName.substring(folderName.lastIndexOf("/") + 1);
	                }

					String destpath = "/"+Utility.getdeviceModel_deviceId(context)+"/Music"+"/"+folderName;

					if(!musicFolderLists.contains(destpath)){
						musicFolderLists.add(destpath);
						}

				} while (musiccursor.moveToNext());
			}
		}
		if (musiccursor != null) {
			musiccursor.close();
		}
		return musicFolderLists;
	}


	public static void setgotonext(boolean gonext) {
		gofornext=gonext;
	}

	public static boolean getgotonext() {
		return gofornext ;
	}

	/**
	 * Maps a numeric category id to its BackupType name, the strings Backupnext accepts; other
	 * numbers give null and a non-numeric id throws NumberFormatException.
	 */
	public static String getBackupName(String Type) {

		String backuptype=null;
		switch(Integer.valueOf(Type))
		{
		case 0:
			backuptype="Contacts";
			break;
		case 1:
			backuptype="Photos";
			break;
		case 2:
			backuptype="Videos";
			break;
		case 3:
			backuptype="Calendar";
			break;
		case 4:
			backuptype="Sms";
			break;
		case 5:
			backuptype="CallLogs";
			break;
		case 6:
			backuptype="Music";
			break;
		case 7:
			backuptype="Apps";
			break;
		case 8:
			backuptype="OtherFiles";
			break;
		}
		return backuptype;
	}
	/**
	 * Strips the internal or removable storage root from filepath, reading both roots from the
	 * shared preferences and storing them first through setPreferenceForStorage if either is
	 * missing. With internal root /storage/emulated/0, the path /storage/emulated/0/Docs/a.txt
	 * becomes /Docs/a.txt; paths under neither root come back unchanged.
	 */
	public static String getTrimedPath(Context context,String filepath)
	{

		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		String internalpath=prefs.getString("internalpath", null);
		String external =prefs.getString("external", null);

		if(internalpath==null || external==null)
		{
			setPreferenceForStorage(context);
			internalpath=prefs.getString("internalpath", "");
			external=prefs.getString("external", "");
		}

		String uploadfilename="";
		if(filepath.startsWith(internalpath))
		{
			// replaceFirst reads the root as a regular expression, so regex characters in a stored
			// root change what is matched.
			uploadfilename=filepath.replaceFirst(internalpath, "");
		}
		else if(filepath.startsWith(external))
		{
			// Also reached with an empty external root for any path outside the internal one;
			// removing the empty pattern leaves the path unchanged.
			uploadfilename=filepath.replaceFirst(external, "");
		}
		else
		{
			uploadfilename=filepath;
		}

		return uploadfilename;
	}

	/**
	 * Saves the primary external storage path as internalpath and the removable root as external:
	 * the first SECONDARY_STORAGE entry from KitKat on, otherwise Environment2's secondary
	 * directory. A missing root is saved as an empty string, which getTrimedPath accepts without
	 * calling this again.
	 */
	public static void setPreferenceForStorage(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString("internalpath", Environment.getExternalStorageDirectory().getPath());

		String external="";

		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				external = System.getenv("SECONDARY_STORAGE");

				if ((external) != null && external.contains(":")) {
					external = external.substring(0, external.indexOf(":"));
				}

			}
			else
			{
				external=Environment2.getSecondaryExternalStorageDirectory().getPath();
			}
		}
		catch(NoSecondaryStorageException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(external!=null)
			{
				editor.putString("external", external);
			}
			else
			{
				editor.putString("external", "");
			}
		}

		editor.commit();
	}



	/**
	 * Builds the index of files already on the network drive for one category of this device, used
	 * by the backup loops. On first use for a user it creates that user's table, finds the backup
	 * root over SMB and scans the whole remote tree into it; later calls reuse the table. Each
	 * stored file under the category folder is then checked on the drive: one that exists enters
	 * the index with its stored value, one that is gone is deleted. Every row costs a network
	 * request, and failures leave the index as far as it got.
	 */
	public static HashMapEntitiy checkLocalDriveTableExists(Context context,String backupType)
	{
		LocalDriveInfoDB localDB=new LocalDriveInfoDB(context);
		Cursor AllLocalDrivePathCursor=null;
		HashMapEntitiy checkItemsinsmbPath=new HashMapEntitiy();

		SharedPreferences prefsObj = context.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);

		String devicename=Utility.getdeviceModel_deviceId(context);
		String deviceuploadpath="";
		String username =prefsObj.getString("username", "");
		String ipAddress=prefsObj.getString("wifidevice_ipaddress", "");
		// SMB credentials come from the shared preferences, with admin as the default user name.
		String smbUsername=prefsObj.getString("wifidevice_username", "admin");
		String smbPassword=prefsObj.getString("wifidevice_password", "");
		deviceuploadpath=devicename;
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, smbUsername,smbPassword);

		// Only rows under the backup root, this user, this device and backupType are read.
		String localWifiSmbPath = "/Examplesoft Mobile Backup/"+username+"/"+deviceuploadpath+"/"+backupType;

		try
		{
		if(!(localDB.isTablePresent(username)))
		{
			Utility.createLocalDrivetable(context, username);

			String rootPath=getRootDisplayPath(context, ipAddress, smbUsername, smbPassword, username);

			scanDriveToInsertLocalDriveDB(context, rootPath, smbUsername, smbPassword, username);

			AllLocalDrivePathCursor=Utility.get_files_from_specificdevice_localdrive_db(context, localWifiSmbPath, username);

		}

		else
		{
			AllLocalDrivePathCursor=Utility.get_files_from_specificdevice_localdrive_db(context, localWifiSmbPath, username);

		}


		if(AllLocalDrivePathCursor!=null && AllLocalDrivePathCursor.getCount()>0)
		{
			AllLocalDrivePathCursor.moveToFirst();

			do
			{

				int pathindx=AllLocalDrivePathCursor.getColumnIndex("localdrivefilepath");
				int sizeindx=AllLocalDrivePathCursor.getColumnIndex("localdrivefilesize");
				String smbPath=AllLocalDrivePathCursor.getString(pathindx);
				String filesize=AllLocalDrivePathCursor.getString(sizeindx);



				try {

				SmbFile remoteDirFile=new SmbFile(smbPath,auth);
		    	if(remoteDirFile.exists()){

		    		// Rebuilds the local file name by dropping underscore suffixes. For .../Other
		    		// Files/docs/report_5_1024.pdf the extension pdf is set aside, _1024 is cut,
		    		// and for Other Files _5 is cut too, giving .../docs/report.pdf; other
		    		// categories lose only the last part, so photo_1024.jpg becomes photo.jpg. A
		    		// name with no underscore throws here and the row is skipped by the catch.
		    		String filename= smbPath.substring(smbPath.lastIndexOf(".")+1);
		    		String file=smbPath.substring(0,smbPath.lastIndexOf("."));
		    		file=file.substring(0,file.lastIndexOf("_"));
		    		if(backupType.equals("Other Files"))
		    		{
				    	if(file.lastIndexOf("_")!=-1)
				    	{
				    		file=file.substring(0, file.lastIndexOf("_"));
				    		file=file+"."+filename;
				    	}
				    	else
				    	{
				    		file=file+"."+filename;
				    	}
		    		}
		    		else
		    		{
		    			file=file+"."+filename;
		    		}

		    		// The key keeps only what follows the backup root and user name, lowercased,
		    		// such as /dev1/other files/docs/report.pdf, which is the form the callers
		    		// build from the destination folder and file name.
		    		checkItemsinsmbPath.addtomd5CheckBackupALL(filesize,file.substring(file.indexOf("/Examplesoft Mobile Backup/"+username)).replaceFirst("/Examplesoft Mobile Backup/"+username, "").toLowerCase());
		    	}
		    	else
		    	{
		    		// Rows for files no longer on the drive are removed from the table so later
		    		// calls do not treat them as backed up.
		    		Utility.delete_files_from_localdrive_db(context, smbPath, username);
		    	}
				}
				catch (Exception e)
				{

				}
			}
			while(AllLocalDrivePathCursor.moveToNext());
		}

		}
		catch(Exception e)
		{


		}
		finally
		{
			if(AllLocalDrivePathCursor!=null)
			{
				AllLocalDrivePathCursor.close();
			}
		}

		return checkItemsinsmbPath;

	}

	/**
	 * Finds or creates the per-user backup folder on the SMB server and returns its canonical path
	 * ending in a slash, or an empty string on failure. With exactly one visible share the folder
	 * is made under it. With several, the first share that already has the backup root wins, and
	 * if none has it the folder is made under the last share: for shares A, B and C where only B
	 * has the root, the result is B's root plus the user name.
	 */
	public static String getRootDisplayPath(Context context,String smbIpaddress,String smbusername,String smbpassword,String userName) {
		String rootDirPath="";
		String smbURL="smb://"+smbIpaddress+"/";

		SmbFileFilter filter = new SmbFileFilter() {

			@Override
			public boolean accept(SmbFile pathname) throws SmbException {
				return pathname.isDirectory() && !pathname.isHidden();
			}
		};



		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null,smbusername,smbpassword);
		try {
			SmbFile smbFile=new SmbFile(smbURL,auth);
			String smb1FilePath="";
			SmbFile[] subfolersFiles=null;



			if(smbFile.isDirectory())
			{
				subfolersFiles=smbFile.listFiles(filter);

				if(subfolersFiles.length==1)
				{
					// The folder name is appended directly to the share's canonical path, so that
					// path is expected to end with a slash.
					smb1FilePath = subfolersFiles[0].getCanonicalPath()+"Examplesoft Mobile Backup/"+userName;

					SmbFile Idrvefile = new SmbFile(smb1FilePath, auth);
					if (!Idrvefile.exists()) {

						Idrvefile.mkdirs();
					}
					if(!Idrvefile.getCanonicalPath().endsWith("/"))
					rootDirPath=Idrvefile.getCanonicalPath()+"/";
					else
					rootDirPath=Idrvefile.getCanonicalPath();


				}
				else
				{
					// The loop stops as soon as rootDirPath has been set.
					for(int j=0;j<subfolersFiles.length && rootDirPath.equals("");j++)
					{
						smb1FilePath = subfolersFiles[j].getCanonicalPath()+"Examplesoft Mobile Backup";

						SmbFile smbFil= new SmbFile(smb1FilePath,auth);
						if(!smbFil.exists())
						{
							if(j==subfolersFiles.length-1)
							{

								String pathIdrive=smb1FilePath+"/"+userName;
								SmbFile Idrvefile = new SmbFile(pathIdrive, auth);
								if (!Idrvefile.exists()) {

									Idrvefile.mkdirs();
								}
								if(!Idrvefile.getCanonicalPath().endsWith("/"))
									rootDirPath=Idrvefile.getCanonicalPath()+"/";
								else
								rootDirPath=Idrvefile.getCanonicalPath();



							}

						}

						else
						{
							String pathIdrive=smb1FilePath+"/"+userName;
							SmbFile Idrvefile = new SmbFile(pathIdrive, auth);
							if (!Idrvefile.exists()) {

								// The backup root already exists here, so creating the single user
								// folder is enough.
								Idrvefile.mkdir();
							}
							if(!Idrvefile.getCanonicalPath().endsWith("/"))
								rootDirPath=Idrvefile.getCanonicalPath()+"/";
								else
								rootDirPath=Idrvefile.getCanonicalPath();

						}
					}
				}


			}


		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SmbAuthException e) {
			e.printStackTrace();
		}catch (SmbException e) {
			e.printStackTrace();
		}

		return rootDirPath;

	}

	/**
	 * Walks the remote tree below remotePath and writes one table row per visible file, with a
	 * value parsed from its name. Subfolders are scanned depth first before the files of the
	 * current folder; hidden entries, files named temp and files ending in .temp are skipped. A
	 * malformed path or a listing error is printed and ends the scan of that folder.
	 */
	public static void scanDriveToInsertLocalDriveDB(Context context,String remotePath,String user,String pass,String userName) {

		boolean exists = false;

		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null,user,pass);
		SmbFile f = null;
		SmbFileFilter filter = new SmbFileFilter() {

			@Override
			public boolean accept(SmbFile pathname) throws SmbException {
				return pathname.isDirectory() && !pathname.isHidden();
			}
		};

		SmbFileFilter filefilter = new SmbFileFilter() {

			@Override
			public boolean accept(SmbFile pathname) throws SmbException {

				return pathname.isFile() && !pathname.isHidden() && !pathname.getName().equalsIgnoreCase("temp") && !pathname.getName().endsWith(".temp");
			}
		};

		try {

			// jcifs lists a directory only through a URL ending in a slash, so one is added when
			// missing.
			if(!remotePath.endsWith("/"))
			{
				f = new SmbFile(remotePath+"/", auth);
			}
			else
			{
				f = new SmbFile(remotePath, auth);
			}



		} catch (MalformedURLException e) {
			e.printStackTrace();

		}
		try {
			if(f!=null){
				exists = f.isDirectory();
			}

		} catch (SmbException e) {
			e.printStackTrace();
		}
		if(exists)
		{
			SmbFile[] subfolersFiles1 = null;
			SmbFile[] subfolersFiles2 = null;
			try
			{
				subfolersFiles1 = f.listFiles(filter);

				subfolersFiles2=f.listFiles(filefilter);



				if(subfolersFiles1!=null)
				{
					for(int m=0;m<subfolersFiles1.length;m++)
					{
						String strSubPath=subfolersFiles1[m].getCanonicalPath();
						scanDriveToInsertLocalDriveDB(context,strSubPath,user,pass,userName);

					}
				}
				if(subfolersFiles2!=null && subfolersFiles2.length>0)
				{
					for(int m=0;m<subfolersFiles2.length;m++)
					{
						String name=subfolersFiles2[m].getName();
						String fileitem=subfolersFiles2[m].getCanonicalPath();
						String checkItem="";

						// the stored size is the part of the name after the last '_'
						String filename=name.lastIndexOf(".")!=-1 ? name.substring(0, name.lastIndexOf(".")) : name;
						// report_5_1024.pdf gives 1024; notes.txt, which has no underscore, gives
						// 0.
						if(filename.lastIndexOf("_")!=-1)
						{
							checkItem=filename.substring(filename.lastIndexOf("_")+1);
						}
						else
							checkItem="0";

						insertDataToLocalDriveTable(context,fileitem,checkItem,userName);


					}
				}
			}
			catch (SmbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores one remote file path and its parsed value in the table named by dbName; errors are
	 * printed and the row is not written.
	 */
	private static void insertDataToLocalDriveTable(Context context,String filepath,String fileSIze,String dbName) {
		try
		{
		ContentValues values = new ContentValues();
		values.put("localdrivefilepath", filepath);
		values.put("localdrivefilesize", fileSIze);


		LocalDriveInfoDB localDriveInfoDB = new LocalDriveInfoDB(context);
		localDriveInfoDB.insertFileInfo(values,dbName);
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void uploadxmlHashcodeToUploadDB(Context context,String xmlFilepath,String uploadXmlPath,String deviceuploadPath)
	{

		String filesize=Utility.getFileSize(xmlFilepath);

		String filename=xmlFilepath.substring(xmlFilepath.lastIndexOf("/")+1);

		String status="1",mimetype="xml";

		ArrayList<String> copyFilesList=new ArrayList<String>();
		copyFilesList.add(filename);
		copyFilesList.add(xmlFilepath);
		copyFilesList.add(uploadXmlPath);
		copyFilesList.add(filesize);
		copyFilesList.add(status);
		copyFilesList.add(mimetype);

	}

	/**
	 * Creates the shared list on first use; addToDeviceFolders keeps its entries unique.
	 */
	public static ArrayList<String> getDeviceFolders() {

		if(deviceFolders==null)
		{
			deviceFolders = new ArrayList<String>();
		}
		return deviceFolders;
	}
	public static void addToDeviceFolders(String item){
		if(deviceFolders==null)
		{
			deviceFolders = new ArrayList<String>();
		}
		if(!deviceFolders.contains(item)) {
			deviceFolders.add(item);
		}
	}
	public static boolean containsDevice(String devicePathItem){
		if(deviceFolders==null)
		{
			deviceFolders = new ArrayList<String>();
		}
		if(deviceFolders.contains(devicePathItem)) {
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * True when the Wi-Fi DHCP gateway, formatted as a dotted IPv4 string, equals one fixed
	 * address; any other gateway gives false.
	 */
	public static boolean isDeviceConnectedtoIDrivewifi(Context context)
	{
		WifiManager wifiManager =(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String ipAddress =Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
		boolean bFlag = false;
		if (ipAddress.equals("10.10.10.254"))
		{
			bFlag = true;
		}
		else
		{
			bFlag = false;
		}

		return bFlag;
	}
	/**
	 * Returns the current SSID only while the gateway matches that same fixed address, otherwise
	 * an empty string.
	 */
	public static String getWIFIDeviceName(Context context)
	{
		String deviceName="";
		WifiManager wifiManager =(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		String ipAddress =Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
		if (ipAddress.equals("10.10.10.254"))
		{
			deviceName =wifiManager.getConnectionInfo().getSSID();
		}

		return deviceName;
	}
	/**
	 * True when the set of active Backup All categories is non-empty, read from the string-set
	 * preference from Honeycomb on and from the in-memory set before.
	 */
	public static boolean isLocalBackupinprogress(Context context)
	{
		boolean isLocalBackupinprogress=false;
		Set<String> backupStringSet;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SharedPreferences prefs = context.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
			backupStringSet = prefs.getStringSet("localBackupAllSet", new HashSet<String>());
		}
		else{
			backupStringSet = getBackupSet();
		}
		if(backupStringSet!=null && backupStringSet.size()>0)
		{
			isLocalBackupinprogress=true;
		}
		return isLocalBackupinprogress;
	}
	public static void compare2xml() {

	}



}
