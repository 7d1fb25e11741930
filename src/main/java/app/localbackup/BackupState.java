/*
 * Holds backup and restore state as static fields: per-type enabled flags, status strings, local
 * paths, file lists and run flags, shared by every thread that uses the class. The type-keyed
 * methods turn a numeric type code into a call to the matching getter or setter, but the enabled,
 * path and status groups each use their own case table. Other helpers check the Wi-Fi gateway and
 * keep an excluded-path list. They also read and update the "localBackupAllSet" preference, start
 * the contact, calendar, call-log and SMS services with a one-entry file list, and query
 * MediaStore for audio counts, image and video cursors and non-media files. reset() clears most
 * flags, statuses and entry collections.
 */
package app.localbackup;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.Media;
import android.text.format.Formatter;

import com.dordero.android.localbackup.LocalBackupCalendarService;
import com.dordero.android.localbackup.LocalBackupCallLogService;
import com.dordero.android.localbackup.LocalBackupContactService;
import com.dordero.android.localbackup.LocalBackupSmsService;

import app.calendar.ObjectListParcel;
import app.util.AppPrefs;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

@SuppressLint("NewApi")
public class BackupState {

	/**
	 * A shared handle to a backup thread; this class never starts, joins or assigns it.
	 */
	static public Thread backupThread;
	/**
	 * reset() sets this to null rather than emptying it, so code that adds to it after a reset
	 * must first assign a new set.
	 */
	static public HashSet<String> selectedFiles = new HashSet<String>();
	static public HashSet<String> skippedFiles = new HashSet<String>();
	/**
	 * Built from the external storage directory's path once, when the class loads, so later
	 * changes to that directory are not picked up here.
	 */
	static public File externalStorage = new File(Environment.getExternalStorageDirectory() + "");
	private static String basePath = "";
	static public File backupFolder = null;

	static boolean debugMode = false;
	static int retryCount = 0;

	static public ArrayList<String> pendingPaths = new ArrayList<String>();
	static public ArrayList<String> uploadedPaths = new ArrayList<String>();

	static public boolean wifiConnected = false;
	static public boolean scanning = false;
	static public boolean forceSync = false;
	static public boolean ready = false;
	static public boolean verified = false;
	static public boolean deleteOld = false;
	static public boolean syncing = false;
	/**
	 * This flag and the other volatile flags below are read and written across threads with no
	 * locking in this class; volatile makes each single write visible to other threads, but a read
	 * followed by a write is not atomic.
	 */
	static public volatile boolean stopped = false;

	static public volatile boolean backupRunning = false;
	static public boolean paused = false;
	static public boolean scanComplete = false;
	static public volatile boolean restoreRunning = false;
	static public volatile boolean listingDone = false;
	static public volatile boolean videosStopped = false;

	static public volatile boolean cancelRequested = false;
	static public volatile boolean uploadInProgress = false;

	static public boolean enabled = false;
	static public int batchSize = 0;
	static public String backupRoot = "";
	static public String restoreRoot = "";
	static public String backupSuffix = "";
	static public String uploadRoot = "";

	// status for backup types
	static public String contactsStatus = "Waiting for Upload...";
	/**
	 * Contacts, call logs, images and videos start as "Waiting for Upload..." while the other
	 * statuses start empty; reset() blanks all of them.
	 */
	static public String callLogsStatus = "Waiting for Upload...";
	static public String smsStatus = "";
	static public String calendarStatus = "";

	static public String imagesStatus = "Waiting for Upload...";
	static public String videosStatus = "Waiting for Upload...";
	static public String audioStatus = "";
	static public String filesStatus = "";
	static public String lastStatus = "";

	static public boolean contactsEnabled = false;
	static public boolean callLogsEnabled = false;
	static public boolean smsEnabled = false;
	static public boolean calendarEnabled = false;

	static public boolean photosEnabled = false;
	static public boolean videosEnabled = false;
	static public boolean filesEnabled = false;
	static public boolean musicEnabled = false;
	static public boolean audioEnabled = false;

	private static int progressCount = 0;
	private static int totalCount = 0;

	static public String callLogPath = "";
	static public String calendarPath = "";
	static public String contactsPath = "";
	static public String smsPath = "";
	static public String photosPath = "";

	static public ArrayList<String> photoPaths = new ArrayList<String>();
	static public ArrayList<String> videoPaths = new ArrayList<String>();

	static public Hashtable<String, ArrayList<String>> folderFiles = new Hashtable<String, ArrayList<String>>();

	/**
	 * Emptied by reset() and by clearFolderFilesCache(), the same as folderFiles.
	 */
	static public Hashtable<String, ArrayList<String>> folderFilesCache = new Hashtable<String, ArrayList<String>>();
	static public HashMap<String, String> imageNames = new HashMap<String, String>();
	static public HashMap<String, String> videoNames = new HashMap<String, String>();
	static public HashMap<String, String> audioNames = new HashMap<String, String>();

	static public HashMap<String, String> contactEntries = new HashMap<String, String>();
	static public HashMap<String, String> callEntries = new HashMap<String, String>();
	static public ArrayList<String> calendarEntries = new ArrayList<String>();
	static public ArrayList<String> smsEntries = new ArrayList<String>();

	/**
	 * Eight slots, indexed 0 to 7, created with null entries, so a reader must check for null
	 * before unboxing a slot.
	 */
	static public Integer[] progressSlots = new Integer[8];

	static public Hashtable<String, String> pathAliases = new Hashtable<String, String>();

	static public HashMap<String, String> sizeLimits = new HashMap<String, String>();

	static public HashMap<String, HashMap<String, String>> settingsCache = new HashMap<String, HashMap<String, String>>();

	private static String backupTaskUser = "";

	/**
	 * Stays null until addExcludedPath, getExcludedPaths or isExcludedPath creates it; reset()
	 * does not touch it, so exclusions outlive a reset.
	 */
	static public ArrayList<String> excludedPaths = null;
	static ArrayList<String> tempPaths = null;

	public static boolean isConnectedToBackupWifi(Context context) {

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo d = wifiManager.getDhcpInfo();
		String serverIp = Formatter.formatIpAddress(d.gateway).toString().trim();
		if (serverIp.equals("10.10.10.254")) {
			return true;
		}

		return false;
	}

	/**
	 * Runs the same gateway check as isConnectedToBackupWifi and returns the connected network's
	 * SSID only on a match; on any other network it returns the empty string.
	 */
	public static String getWifiSsid(Context context) {

		String wifiSsid = "";
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo d = wifiManager.getDhcpInfo();

		String serverIp = Formatter.formatIpAddress(d.gateway).toString().trim();
		if (serverIp.equals("10.10.10.254")) {
			wifiSsid = wifiManager.getConnectionInfo().getSSID();
		}

		return wifiSsid;
	}

	/**
	 * Creates the list on first use and ignores duplicates, so each path is stored once. Matching
	 * is exact string equality, so "/a/b" and "/a/b/" are stored as two entries.
	 */
	public static void addExcludedPath(String path) {

		if (excludedPaths == null) {
			excludedPaths = new ArrayList<String>();
		}

		if (!excludedPaths.contains(path)) {
			excludedPaths.add(path);
		}
	}

	/**
	 * Never returns null, and returns the live shared list, so any change the caller makes alters
	 * the exclusions for everyone.
	 */
	public static ArrayList<String> getExcludedPaths() {
		if (excludedPaths == null) {
			excludedPaths = new ArrayList<String>();
		}
		return excludedPaths;
	}

	/**
	 * Exact-match lookup only: "/a/b/c.txt" is not reported as excluded when only "/a/b" was
	 * added.
	 */
	public static boolean isExcludedPath(String path) {
		if (excludedPaths == null) {
			excludedPaths = new ArrayList<String>();
		}

		if (excludedPaths.contains(path)) {
			return true;
		}
		return false;
	}

	/**
	 * Empties both folder maps, sets every run flag listed here to false, blanks all statuses and
	 * per-type paths, disables every type, then empties the four entry collections. wifiConnected,
	 * scanning, forceSync, ready, verified, videosStopped, uploadInProgress, the root and suffix
	 * strings, the path lists, the name maps and excludedPaths are left as they were.
	 */
	public static void reset() {
		if (folderFiles != null) {
			folderFiles.clear();
		}

		if (folderFilesCache != null) {
			folderFilesCache.clear();
		}
		selectedFiles = null;

		deleteOld = false;
		syncing = false;
		stopped = false;
		backupRunning = false;
		paused = false;
		scanComplete = false;
		restoreRunning = false;
		listingDone = false;
		cancelRequested = false;

		contactsStatus = "";
		callLogsStatus = "";
		smsStatus = "";
		calendarStatus = "";

		imagesStatus = "";
		videosStatus = "";
		audioStatus = "";
		filesStatus = "";
		lastStatus = "";

		contactsEnabled = false;
		callLogsEnabled = false;
		smsEnabled = false;
		calendarEnabled = false;

		photosEnabled = false;
		videosEnabled = false;
		filesEnabled = false;
		musicEnabled = false;
		audioEnabled = false;

		callLogPath = "";
		calendarPath = "";
		contactsPath = "";
		smsPath = "";
		photosPath = "";

		// These clear calls rely on the entry collections being non-null; they are created at
		// class load and are never reassigned in this class.
		clearCalendarEntries();
		clearContactEntries();
		clearCallEntries();
		clearSmsEntries();

	}

	/**
	 * Counts external audio rows by asking only for the _id column and reading the cursor's row
	 * count. A null cursor or zero rows both give 0, and the cursor is closed before returning.
	 */
	public static Integer countAudioFiles(Context context) {
		String fakeid = "_id";
		int count = 0;

		// Only a request to the JVM to collect garbage; the JVM may ignore it, and the count does
		// not depend on it.
		System.gc();

		String selection = "";
		String[] projection = new String[] { fakeid };
		String[] selectionArgs = null;
		String sortOrder = "";
		Uri externalContent = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor audios = context.getContentResolver().query(externalContent,
				projection, selection, selectionArgs, sortOrder);
		if (audios != null && audios.getCount() > 0) {
			count = audios.getCount();
		}

		if (audios != null) {
			if (!audios.isClosed())
				audios.close();
		}
		return count;
	}

	/**
	 * Passes key and value to AppUtils.setSettingEntry unchanged.
	 */
	public static void storeSetting(Context c, String key, String value) {
		AppUtils.setSettingEntry(c, key, value);
	}

	// Getters & Setters

	public static String getBackupSuffix() {
		return backupSuffix;
	}

	public static void setBackupSuffix(String backupSuffix) {
		BackupState.backupSuffix = backupSuffix;
	}

	public static void setRestoreRoot(String r) {
		restoreRoot = r;
	}

	public static String getRestoreRoot() {
		return restoreRoot;
	}

	public static String getBackupRoot() {
		return backupRoot;
	}

	public static void setBackupRoot(String r) {
		backupRoot = r;
	}

	public static String getUploadRoot() {
		return uploadRoot;
	}

	public static void setUploadRoot(String r) {
		uploadRoot = r;
	}

	public static String getContactsStatus() {
		return contactsStatus;
	}

	public static void setContactsStatus(String contactsStatus) {
		BackupState.contactsStatus = contactsStatus;
	}

	public static String getSmsStatus() {
		return smsStatus;
	}

	public static void setSmsStatus(String smsStatus) {
		BackupState.smsStatus = smsStatus;
	}

	public static String getCalendarStatus() {
		return calendarStatus;
	}

	public static void setCalendarStatus(String calendarStatus) {
		BackupState.calendarStatus = calendarStatus;
	}

	public static String getImagesStatus() {
		return imagesStatus;
	}

	public static void setImagesStatus(String imagesStatus) {
		BackupState.imagesStatus = imagesStatus;
	}

	public static String getVideosStatus() {
		return videosStatus;
	}

	public static void setVideosStatus(String videosStatus) {
		BackupState.videosStatus = videosStatus;
	}

	public static String getAudioStatus() {
		return audioStatus;
	}

	public static void setAudioStatus(String audioStatus) {
		BackupState.audioStatus = audioStatus;
	}

	public static String getFilesStatus() {
		return filesStatus;
	}

	public static void setFilesStatus(String filesStatus) {
		BackupState.filesStatus = filesStatus;
	}

	public static String getLastStatus() {
		return lastStatus;
	}

	public static void setLastStatus(String lastStatus) {
		BackupState.lastStatus = lastStatus;
	}

	public static String getCallLogsStatus() {
		return callLogsStatus;
	}

	public static void setCallLogsStatus(String callLogsStatus) {
		BackupState.callLogsStatus = callLogsStatus;
	}

	public static boolean isContactsEnabled() {
		return contactsEnabled;
	}

	public static void setContactsEnabled(boolean contactsEnabled) {
		BackupState.contactsEnabled = contactsEnabled;
	}

	public static boolean isCallLogsEnabled() {
		return callLogsEnabled;
	}

	public static void setCallLogsEnabled(boolean callLogsEnabled) {
		BackupState.callLogsEnabled = callLogsEnabled;
	}

	public static boolean isSmsEnabled() {
		return smsEnabled;
	}

	public static boolean isCalendarEnabled() {
		return calendarEnabled;
	}

	public static void setCalendarEnabled(boolean calendarEnabled) {
		BackupState.calendarEnabled = calendarEnabled;
	}

	public static boolean isAudioEnabled() {
		return audioEnabled;
	}

	public static void setAudioEnabled(boolean audioEnabled) {
		BackupState.audioEnabled = audioEnabled;
	}

	public static boolean isMusicEnabled() {
		return musicEnabled;
	}

	public static void setMusicEnabled(boolean musicEnabled) {
		BackupState.musicEnabled = musicEnabled;
	}

	public static boolean isVideosEnabled() {
		return videosEnabled;
	}

	public static void setVideosEnabled(boolean videosEnabled) {
		BackupState.videosEnabled = videosEnabled;
	}

	public static boolean isFilesEnabled() {
		return filesEnabled;
	}

	public static void setFilesEnabled(boolean filesEnabled) {
		BackupState.filesEnabled = filesEnabled;
	}

	public static boolean isPhotosEnabled() {
		return photosEnabled;
	}

	public static void setPhotosEnabled(boolean photosEnabled) {
		BackupState.photosEnabled = photosEnabled;
	}

	public static void setSmsEnabled(boolean smsEnabled) {
		BackupState.smsEnabled = smsEnabled;
	}

	/**
	 * Parses type directly and maps it to an enabled flag: 0 SMS, 1 contacts, 2 call logs, 3
	 * calendar, 4 videos, 5 photos, 6 audio, 7 files, 8 music. Example: "4" returns
	 * isVideosEnabled(). Any other number returns false, and a non-numeric string throws
	 * NumberFormatException.
	 */
	public static boolean isEnabledForType(String type) {

		int nType = Integer.valueOf(type);
		switch (nType) {
		case 0:
			return isSmsEnabled();
		case 1:
			return isContactsEnabled();
		case 2:
			return isCallLogsEnabled();
		case 3:
			return isCalendarEnabled();
		case 4:
			return isVideosEnabled();
		case 5:
			return isPhotosEnabled();
		case 6:
			return isAudioEnabled();
		case 7:
			return isFilesEnabled();
		case 8:
			return isMusicEnabled();

		}
		return false;
	}

	/**
	 * Converts the type with AppUtils.backupTypeToInt and stores the path only for 1 call logs, 2
	 * calendar, 6 photos, 7 contacts and 8 SMS; any other result stores nothing. Its case table is
	 * not the one used by isEnabledForType, so the same number selects different types in the two
	 * methods.
	 */
	public static void setPathForType(String type, String path) {
		int i = AppUtils.backupTypeToInt(type);
		switch (i) {
		case 1:
			setCallLogPath(path);
			break;
		case 2:
			setCalendarPath(path);
			break;
		case 6:
			setPhotosPath(path);
			break;
		case 7:
			setContactsPath(path);
			break;
		case 8:
			setSmsPath(path);
			break;
		}

	}

	/**
	 * Converts with AppUtils.backupTypeToCode and then uses the same 0 to 8 table as
	 * isEnabledForType, so a flag written here can be read back by passing the same code to
	 * isEnabledForType. For a matched code a null value throws NullPointerException on unboxing;
	 * an unmatched code sets nothing.
	 */
	public static void setBooleanForType(String type, Boolean value) {
		int i = Integer.valueOf(AppUtils.backupTypeToCode(type));
		switch (i) {
		case 0:
			setSmsEnabled(value.booleanValue());
			break;
		case 1:
			setContactsEnabled(value.booleanValue());
			break;
		case 2:
			setCallLogsEnabled(value.booleanValue());
			break;
		case 3:
			setCalendarEnabled(value.booleanValue());
			break;
		case 4:
			setVideosEnabled(value.booleanValue());
			break;
		case 5:
			setPhotosEnabled(value.booleanValue());
			break;
		case 6:
			setAudioEnabled(value.booleanValue());
			break;
		case 7:
			setFilesEnabled(value.booleanValue());
			break;
		case 8:
			setMusicEnabled(value.booleanValue());
			break;
		}

	}

	/**
	 * Converts with AppUtils.backupTypeToInt and uses this table: 0 contacts, 1 SMS, 2 calendar, 3
	 * call logs, 4 videos, 5 images, 6 lastStatus, 7 files, 8 audio. getStatusForType reads back
	 * with the same table. Unmatched numbers store nothing.
	 */
	public static void setStatusForType(String type, String status) {
		int i = AppUtils.backupTypeToInt(type);
		switch (i) {
		case 0:
			setContactsStatus(status);
			break;
		case 1:
			setSmsStatus(status);
			break;
		case 2:
			setCalendarStatus(status);
			break;
		case 3:
			setCallLogsStatus(status);
			break;
		case 4:
			setVideosStatus(status);
			break;
		case 5:
			setImagesStatus(status);
			break;
		case 6:
			setLastStatus(status);
			break;
		case 7:
			setFilesStatus(status);
			break;
		case 8:
			setAudioStatus(status);
			break;

		}
	}

	/**
	 * Parses type directly and uses the same table as setPathForType. Codes 0, 3, 4 and 5, and any
	 * unlisted number, return the empty string; a non-numeric string throws NumberFormatException.
	 */
	public static String getPathForType(String type) {
		int nType = Integer.valueOf(type);

		switch (nType) {
		case 0:
			break;
		case 1:
			return getCallLogPath();
		case 2:
			return getCalendarPath();
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			return getPhotosPath();
		case 7:
			return getContactsPath();
		case 8:
			return getSmsPath();
		}

		return "";
	}

	public static void setVerified(boolean verified) {
		BackupState.verified = verified;
	}

	public static void setReady(boolean ready) {
		BackupState.ready = ready;
	}

	public static boolean isDeleteOld() {
		return deleteOld;
	}

	public static void setDeleteOld(boolean deleteOld) {
		BackupState.deleteOld = deleteOld;
	}

	public static void setForceSync(boolean forceSync) {
		BackupState.forceSync = forceSync;
	}

	public static boolean isScanComplete() {
		return scanComplete;
	}

	public static void setScanComplete(boolean scanComplete) {
		BackupState.scanComplete = scanComplete;
	}

	public static boolean isSyncing() {
		return syncing;
	}

	public static void setSyncing(boolean syncing) {
		BackupState.syncing = syncing;
	}

	public static boolean isStopped() {
		return stopped;
	}

	public static void setStopped(boolean stopped) {
		BackupState.stopped = stopped;
	}

	public static boolean isListingDone() {
		return listingDone;
	}

	public static void setListingDone(boolean listingDone) {
		BackupState.listingDone = listingDone;
	}

	public static boolean isUploadInProgress() {
		return uploadInProgress;
	}

	public static void setUploadInProgress(boolean uploadInProgress) {
		BackupState.uploadInProgress = uploadInProgress;
	}

	public static boolean isRestoreRunning() {
		return restoreRunning;
	}

	public static void setRestoreRunning(boolean restoreRunning) {
		BackupState.restoreRunning = restoreRunning;
	}

	public static boolean isBackupRunning() {
		return backupRunning;
	}

	public static void setBackupRunning(boolean backupRunning) {
		BackupState.backupRunning = backupRunning;
	}

	public static boolean isVideosStopped() {
		return videosStopped;
	}

	public static void setVideosStopped(boolean videosStopped) {
		BackupState.videosStopped = videosStopped;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static void setPaused(boolean paused) {
		BackupState.paused = paused;
	}

	public static String getCallLogPath() {
		return callLogPath;
	}

	public static void setCallLogPath(String callLogPath) {
		BackupState.callLogPath = callLogPath;
	}

	public static String getCalendarPath() {
		return calendarPath;
	}

	public static void setCalendarPath(String calendarPath) {
		BackupState.calendarPath = calendarPath;
	}

	public static String getContactsPath() {
		return contactsPath;
	}

	public static void setContactsPath(String contactsPath) {
		BackupState.contactsPath = contactsPath;
	}

	public static String getSmsPath() {
		return smsPath;
	}

	public static void setSmsPath(String smsPath) {
		BackupState.smsPath = smsPath;
	}

	public static String getPhotosPath() {
		return photosPath;
	}

	public static void setPhotosPath(String photosPath) {
		BackupState.photosPath = photosPath;
	}

	public static void clearCalendarEntries() {
		calendarEntries.clear();
	}

	public static void clearContactEntries() {
		contactEntries.clear();
	}

	public static void clearSmsEntries() {
		smsEntries.clear();
	}

	public static void clearCallEntries() {
		callEntries.clear();
	}

	public static void clearFolderFiles() {
		folderFiles.clear();
	}

	public static void clearFolderFilesCache() {
		folderFilesCache.clear();
	}

	/**
	 * Removes this type's code from the stored "localBackupAllSet" and writes the set back. If the
	 * code is absent, the same set is written back unchanged.
	 */
	@SuppressLint("NewApi")
	public static void removeFromBackupSet(Context context, String nType) {

		SharedPreferences keyPrefs = AppPrefs.getPreferences();
		SharedPreferences.Editor keyEditor = keyPrefs.edit();
		// copy, the set returned by SharedPreferences must not be modified
		Set<String> backupSet = new HashSet<String>(keyPrefs.getStringSet("localBackupAllSet", new HashSet<String>()));
		if (backupSet.contains(AppUtils.backupTypeToCode(nType))) {
			backupSet.remove(AppUtils.backupTypeToCode(nType));
		}
		keyEditor.putStringSet("localBackupAllSet", backupSet);
		// commit() blocks until the preference file is written, so the removal is stored before
		// this method returns.
		keyEditor.commit();

	}

	/**
	 * Cancels the notification whose id is nType, calls AppUtils.notifyLocalBackupUpdated, and
	 * then stores a single space under "showPasscode" with a blocking commit.
	 */
	public static void cancelBackupNotification(Context context, int nType, String serverkey, int notifyid) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel(nType);

		AppUtils.notifyLocalBackupUpdated(context);

		SharedPreferences keyPrefs = AppPrefs.getPreferences();
		SharedPreferences.Editor keyEditor = keyPrefs.edit();
		keyEditor.putString("showPasscode", " ");
		keyEditor.commit();
		String currentlocalbackup = keyPrefs.getString("currentlocalbackup", "");
		currentlocalbackup.equalsIgnoreCase(serverkey);
	}

	public static void setEnabled(boolean enabled) {
		BackupState.enabled = enabled;
	}

	/**
	 * True when "localBackupAllSet" holds at least one type code; a missing preference falls back
	 * to an empty set and gives false.
	 */
	public static boolean hasScheduledBackups(Context context) {
		SharedPreferences keyPrefs = AppPrefs.getPreferences();
		Set<String> backupSet = (Set<String>) keyPrefs.getStringSet("localBackupAllSet", new HashSet<String>());
		if (backupSet != null && backupSet.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Starts LocalBackupContactService with a one-entry list under the "filelist" key. The entry
	 * is a String[4] holding an empty first field, the suffix, the target folder and "backup".
	 * Example: userKey "u1" gives the folder "/u1/Contacts/", and "uploadfilecount" is always "1".
	 */
	public static void startContactBackup(Context c, String userKey) {

		Bundle bundle = new Bundle();
		ArrayList<Object> files = new ArrayList<Object>();

		String uploadPath = "/" + userKey + "/Contacts";
		Intent uploadContactService = new Intent(c, LocalBackupContactService.class);
		String suffixParams = "";
		String[] obj = new String[4];

		obj[0] = "";
		obj[1] = suffixParams.substring(0);
		obj[2] = uploadPath + "/";
		obj[3] = "backup";
		files.add(obj);

		ObjectListParcel fileListParcel = new ObjectListParcel();
		fileListParcel.setValues(files);
		bundle.putParcelable("filelist", fileListParcel);
		uploadContactService.putExtras(bundle);
		uploadContactService.putExtra("uploadfilecount", Integer.toString(files.size()));

		c.startService(uploadContactService);
	}

	/**
	 * Built the same way as startContactBackup, but for LocalBackupCalendarService, with folder
	 * "/<userKey>/Calendar/" and extra keys "filelist_calendar" and "uploadfilecount_calendar".
	 */
	public static void startCalendarBackup(Context c, String userKey) {

		Bundle bundle = new Bundle();
		ArrayList<Object> files = new ArrayList<Object>();

		String uploadPath = "/" + userKey + "/Calendar";
		Intent uploadContactService = new Intent(c, LocalBackupCalendarService.class);
		String suffixParams = "";
		String[] obj = new String[4];

		obj[0] = "";
		obj[1] = suffixParams.substring(0);
		obj[2] = uploadPath + "/";
		obj[3] = "backup";
		files.add(obj);

		ObjectListParcel fileListParcel = new ObjectListParcel();
		fileListParcel.setValues(files);
		bundle.putParcelable("filelist_calendar", fileListParcel);
		uploadContactService.putExtras(bundle);
		uploadContactService.putExtra("uploadfilecount_calendar", Integer.toString(files.size()));

		c.startService(uploadContactService);
	}

	/**
	 * Built the same way for LocalBackupCallLogService, with folder "/<userKey>/Call Logs/". The
	 * list goes under "filelist_calllogs", but the count is stored under
	 * "uploadfilecount_calendar", so the service has to read it under that key.
	 */
	public static void startCallLogBackup(Context c, String userKey) {

		Bundle bundle = new Bundle();
		ArrayList<Object> files = new ArrayList<Object>();

		String uploadPath = "/" + userKey + "/Call Logs";
		Intent uploadContactService = new Intent(c, LocalBackupCallLogService.class);
		String suffixParams = "";
		String[] obj = new String[4];

		obj[0] = "";
		obj[1] = suffixParams.substring(0);
		obj[2] = uploadPath + "/";
		obj[3] = "backup";
		files.add(obj);

		ObjectListParcel fileListParcel = new ObjectListParcel();
		fileListParcel.setValues(files);
		bundle.putParcelable("filelist_calllogs", fileListParcel);
		uploadContactService.putExtras(bundle);
		uploadContactService.putExtra("uploadfilecount_calendar", Integer.toString(files.size()));

		c.startService(uploadContactService);
	}

	/**
	 * Built the same way for LocalBackupSmsService, with folder "/<userKey>/SMS/". The list goes
	 * under "filelist_sms", and the count again uses the "uploadfilecount_calendar" key.
	 */
	public static void startSmsBackup(Context c, String userKey) {

		Bundle bundle = new Bundle();
		ArrayList<Object> files = new ArrayList<Object>();

		String uploadPath = "/" + userKey + "/SMS";
		Intent uploadContactService = new Intent(c, LocalBackupSmsService.class);
		String suffixParams = "";
		String[] obj = new String[4];

		obj[0] = "";
		obj[1] = suffixParams.substring(0);
		obj[2] = uploadPath + "/";
		obj[3] = "backup";
		files.add(obj);

		ObjectListParcel fileListParcel = new ObjectListParcel();
		fileListParcel.setValues(files);
		bundle.putParcelable("filelist_sms", fileListParcel);
		uploadContactService.putExtras(bundle);
		uploadContactService.putExtra("uploadfilecount_calendar", Integer.toString(files.size()));

		c.startService(uploadContactService);
	}

	/**
	 * Lists the paths of external non-media entries (media_type 0) that pass a MIME-type filter
	 * and a file check. Returns null only when the query gives a null cursor. An empty cursor
	 * gives an empty list, and an exception returns whatever paths were gathered before it.
	 */
	public static ArrayList<String> listBackupFiles(Context context) {

		ArrayList<String> paths = new ArrayList<String>();
		Cursor cursor = null;
		try {

			Uri allvideosuri = MediaStore.Files.getContentUri("external");

			// media_type 0: files that are not media
			String selection = "media_type=0";

			cursor = context.getContentResolver().query(allvideosuri, null, selection, null, null);
			if (cursor != null && cursor.getCount() > 0) {

				// The row count was checked just above, so moveToFirst always lands on a row here.
				cursor.moveToFirst();

				do {
					// Column indexes are looked up again on every row. DATA, _ID and MIME_TYPE are
					// shared MediaStore column names, so the Video constants name the same columns
					// in the Files table; a missing column throws IllegalArgumentException, which
					// is caught below.
					int pathColumnIndex = cursor.getColumnIndexOrThrow(Media.DATA);
					int video_id_column_index = cursor.getColumnIndexOrThrow(Media._ID);

					int mimeTypeColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.MIME_TYPE);

					String path = cursor.getString(pathColumnIndex);

					String mimeType = cursor.getString(mimeTypeColumnIndex);

					cursor.getString(video_id_column_index);

					// Rows with a null or empty path are dropped with no further checks.
					if (path != null && path.equalsIgnoreCase("") == false) {
						if (mimeType != null && mimeType.equals("") == false) {

							// These are substring matches, so any MIME type containing "image",
							// "video", "audio" or "package" is skipped, for example
							// "application/vnd.android.package-archive". Each continue in this
							// do-while jumps to the moveToNext() condition, so the cursor still
							// advances.
							if (mimeType.indexOf("image") != -1) {
								continue;

							}

							if (mimeType.indexOf("video") != -1) {
								continue;

							}

							if (mimeType.indexOf("audio") != -1) {
								continue;

							}

							if (mimeType.indexOf("package") != -1) {
								continue;

							}

							// Keeps only existing, readable regular files with a length above
							// zero, and drops any path containing "/Android/data".
							File f = new File(path);
							if (f == null || !f.exists() || !f.canRead() || !f.isFile() || f.length() <= 0) {
								continue;
							}
							if (path.contains("/Android/data"))
								continue;

						}

						else {

							// With no stored MIME type, the type is worked out from the file name
							// after the last slash; if getMimeType returns the empty string,
							// AppUtils.getArchiveExtension is tried next.
							if (mimeType == null || mimeType.equals("")) {
								mimeType = AppUtils.getMimeType(path.substring(path.lastIndexOf("/") + 1));

								if (mimeType.equalsIgnoreCase(""))
									mimeType = AppUtils.getArchiveExtension(path.substring(path.lastIndexOf("/") + 1));

							}

							if (mimeType.indexOf("image") != -1) {

								continue;

							}

							if (mimeType.indexOf("video") != -1) {

								continue;

							}

							if (mimeType.indexOf("audio") != -1) {

								continue;

							}

							// Only this branch also skips types containing "director"; rows that
							// have a stored MIME type are never checked for it.
							if (mimeType.indexOf("director") != -1) {

								continue;

							}

							if (mimeType.indexOf("package") != -1) {

								continue;

							}

							File f = new File(path);
							if (f == null || !f.exists() || !f.canRead() || !f.isFile() || f.length() <= 0) {
								continue;
							}
							if (path.contains("/Android/data"))
								continue;

						}

						// Reached only after every skip test for this row has passed.
						paths.add(path);
					}

				} while (cursor.moveToNext());

				return paths;

			}

			else {
				// A null cursor returns null while an empty cursor returns the empty list, so
				// callers must handle both.
				if (cursor == null)
					return null;
				else
					return paths;
			}

		} catch (IllegalArgumentException ex) {
			// Both handlers print the trace and fall through to the final return, so the caller
			// gets the paths gathered before the failure.
			ex.printStackTrace();
		}

		catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the returns inside try, so the cursor is always
			// closed.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return paths;
	}

	/**
	 * Returns an open cursor over external images with id, bucket id, path, bucket name, date
	 * taken and date modified; the caller must close it. Any exception is swallowed and gives
	 * null, and the query itself may also return null.
	 */
	public static Cursor queryImages(Context context) {
		Cursor result = null;
		try {
			String[] projection = new String[] { Images.ImageColumns._ID, Images.ImageColumns.BUCKET_ID, Images.ImageColumns.DATA, Images.ImageColumns.BUCKET_DISPLAY_NAME,
					Images.ImageColumns.DATE_TAKEN, Images.ImageColumns.DATE_MODIFIED };

			// The "%s" format just passes the string through, giving "<date-taken column> DESC",
			// so the newest photos come first.
			String sortOrder = String.format("%s", Images.ImageColumns.DATE_TAKEN + " DESC");
			Uri allimagesuri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			ContentResolver cr = context.getContentResolver();

			// return the imageset
			result = cr.query(allimagesuri, projection, "", null, sortOrder);

		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Works like queryImages but for external videos and without the date-modified column. It
	 * returns null on any exception, and the caller closes the cursor.
	 */
	public static Cursor queryVideos(Context context) {
		Cursor result = null;
		try {

			String[] projection = new String[] { Video.VideoColumns._ID, Video.VideoColumns.BUCKET_ID, Video.VideoColumns.DATA, Video.VideoColumns.BUCKET_DISPLAY_NAME,
					Video.VideoColumns.DATE_TAKEN };
			String sortOrder = String.format("%s", Video.VideoColumns.DATE_TAKEN + " DESC");
			Uri videoStorage = Video.Media.EXTERNAL_CONTENT_URI;

			ContentResolver cr = context.getContentResolver();

			result = cr.query(videoStorage, projection, "", null, sortOrder);

		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Uses the same table as setStatusForType but parses type as a number directly. Unlisted
	 * numbers return the empty string, and non-numeric input throws NumberFormatException.
	 */
	public static String getStatusForType(String type) {

		int nType = Integer.valueOf(type);

		switch (nType) {
		case 0:
			return getContactsStatus();
		case 1:
			return getSmsStatus();
		case 2:
			return getCalendarStatus();
		case 3:
			return getCallLogsStatus();
		case 4:
			return getVideosStatus();
		case 5:
			return getImagesStatus();
		case 6:
			return getLastStatus();
		case 7:
			return getFilesStatus();
		case 8:
			return getAudioStatus();
		}

		return "";

	}

}
