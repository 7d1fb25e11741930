/*
 * Parses XML responses from the server with SAX and turns them into status fields, result maps,
 * checksum indexes or rows in local stores. The int mode given to a constructor picks the branch
 * of startElement that reads the elements, so one instance handles one response shape. In mode 8
 * with a context set, each item element goes to a handler chosen by requestType, which writes
 * file, search, favourite, sync or download-queue rows. The checksum modes fill cache or the
 * checksumByPath maps, and endElement gathers Device elements into DeviceList and the shared
 * preferences. Callers construct the parser, call one parse method that stores the per-request
 * fields before parsing, then read the getters.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.provider.MediaStore;

import app.db.DownloadDao;

import com.dordero.android.idriveonline.DeviceList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX parser calls startElement, characters and endElement on this instance, because every
 * parse method passes this as the handler. All parsing state therefore lives in the fields below
 * and carries over between callbacks.
 */
public class ResponseParser extends DefaultHandler {

	/**
	 * Chooses the switch branch in startElement. Only the constructors set it, so it stays fixed
	 * for the life of the instance.
	 */
	int mode = 0;
	/**
	 * message holds the response status that callers read through getMessage and its aliases. Most
	 * branches set it only while it is still empty, so the first value seen wins.
	 */
	String message="", syncMessage="";
	String errorDesc = "" ;
	String successDesc = "" ;
	String facebookId = "", facebookDeviceId = "", facebookProfileName = "";
    String instagramId = "", instagramProfileName = "", instagramDeviceId = "";
	/**
	 * Set to true when a tree or item element carries api_type equal to md5 (ignoring case) in
	 * modes 8, 20 or 27. Nothing here sets it back to false.
	 */
	Boolean md5Flag = false;	
	/**
	 * Set by parseFileList and parseSyncList. The restore handlers read it for the sync flag at
	 * position 6 and for the status passed to saveDownloadRecord, and insertDownloadEntry uses it
	 * for downloadisfromsync.
	 */
	Boolean isSync = false;
	/**
	 * Created on first use in handleFileItem when null; its existsFile check keeps a file row from
	 * being inserted twice for the same folder and name.
	 */
	public FileInfoStore fileDb;
    /**
     * Created on first use by saveDownloadRecord or getDownloadStatus when null, then reused for
     * every later item of the same parse.
     */
    public DownloadDao downloadDb;
    /**
     * Stays "0" until a mode 19 tree element supplies a filecount attribute.
     */
    String fileCountText = "0";
    String treePath = "";
	/**
	 * Created on first use in handleSyncFileItem; isFileInFolder decides whether a sync row is
	 * inserted.
	 */
	public SyncFileInfoDao syncDb;
	/**
	 * Written at position 16 of each file row built by handleFileItem; a null value becomes an
	 * empty string there.
	 */
	String extraInfo = "";
	/**
	 * Set only in mode 8 when the tree element has desc equal to NO RECORDS, ignoring case.
	 */
	boolean noRecords = false;
	
	/**
	 * One map shared by the whole parse. The root element's attributes, and in some modes the item
	 * attributes, all go into it, so an attribute name seen again overwrites the earlier value.
	 */
	Hashtable<String,String> responseFields = null ;
	/**
	 * A fresh map per item element. It is exposed through getCurrentItem and holds the last item
	 * parsed.
	 */
	Hashtable<String,String> currentItem = null ;
	/**
	 * Index built by modes 24, 25, 30 and 32: addMapping records checksum (or size) to lowercase
	 * full path, and per-path lists hold folder checksum lists and file checksum and size pairs.
	 */
	StringListStore cache = null;
	/**
	 * Mode 26 output mapping lowercase file path to its checksum; the last item for a path wins.
	 * parseChecksums creates it.
	 */
	HashMap<String, String> checksumByPath = null;
    /**
     * Mode 26 output mapping lowercase file path to the list built by AppUtils.makePair or
     * AppUtils.addToMapList from checksum and size.
     */
    HashMap<String, ArrayList<String>> checksumListsByPath = null;

	/**
	 * results can hold the same responseFields map more than once, since each add stores a
	 * reference and not a copy.
	 */
	ArrayList<Hashtable<String,String>> results = null ;
	/**
	 * characters appends to this buffer. Only the device field branches of endElement clear it, so
	 * text from other elements piles up until the next device field ends.
	 */
	String elementText = "" ;
	/**
	 * The position passed to results.add(index, element). ArrayList requires that position to be
	 * no greater than the list size, so it has to stay in step with the adds.
	 */
	int resultIndex = 0;
	/**
	 * Filled only in mode 9 from filehref attributes and returned as a String by getFileListHtml.
	 */
	StringBuffer fileListHtml = null; 
	
	/**
	 * Device folder descriptions loaded from DeviceList when the parser is built. The value may be
	 * null, so the item handlers check it before the AppUtils device lookups.
	 */
	ArrayList<Hashtable<String,String>> folders = null ;
	/**
	 * Result of AppUtils.getPhoneState. A folder whose name contains this value gets the
	 * iscurrentdevice flag "1" in the row handlers.
	 */
	String downloadFolderName = "" ;
	Context context;
	String remotePath;
	String deviceModel = "";
	String requestType = "";
	String sourceFolder = "";
	/**
	 * In handleRestoreShareItem this picks the flag at position 6 of the queued row: "2" when
	 * true, "1" otherwise.
	 */
	private boolean shareMode = false;
	/**
	 * Maps a server device_id to its device name, so each id is looked up once per parse instead
	 * of once per item.
	 */
	private HashMap<String, String> deviceFolderCache = new HashMap<>();

	/**
	 * Created in startElement when a Devices element opens in mode 8, filled as each Device
	 * element ends, and handed to DeviceList when Devices ends.
	 */
	ArrayList<Hashtable<String,String>> devices = null;
	Hashtable<String,String> currentDevice = null;
	/**
	 * Folder path used to build full paths in modes 25 and 32, taken from the tree element's path
	 * attribute. Mode 30 instead overwrites it from each item's path attribute.
	 */
	String currentPath = "";
	
	/**
	 * processedCount counts restore items that are files, and matchedCount counts those found
	 * already present on the device; neither is reset between parses.
	 */
	private int processedCount, matchedCount ;
	
	/**
	 * Builds a parser for responses read without a fixed remote path. It leaves context null, so
	 * mode 8 items are kept in results unless a parse method later supplies a context.
	 */
	public ResponseParser( int mode, Context ctx ) {
		 this.mode = mode;
		 responseFields = new Hashtable<String,String>();
		 results = new ArrayList<Hashtable<String,String>>();
		 resultIndex = 0 ;
		 message="" ;
		 syncMessage = "";
		 errorDesc = "" ;
		 successDesc = "" ;
		 noRecords = false;
		 
		 fileListHtml = new StringBuffer() ;
		 // Device folders are read once here, and the handlers reuse this snapshot for every item.
		 folders = DeviceList.getDevices(ctx);
		 downloadFolderName = AppUtils.getPhoneState(ctx) ;
		 deviceModel = Build.MODEL;
		 currentPath = "";
		 // Only this constructor creates cache up front. Mode 24 adds to cache without creating
		 // it, while modes 25, 30 and 32 replace it when their tree element opens.
		 cache = new StringListStore();
	}
	/**
	 * Stores both ctx and remotePath, so parse and parseResponse can drive handleFileItem or
	 * handleSyncFileItem without calling a parse method that takes a context.
	 */
	public ResponseParser( int mode, Context ctx, String remotePath ) {
		 this.remotePath = remotePath;
 	     this.mode = mode;
		 responseFields = new Hashtable<String,String>();
		 results = new ArrayList<Hashtable<String,String>>();
		 resultIndex = 0 ;
		 message="" ;
		 syncMessage = "";
		 errorDesc = "" ;
		 successDesc = "" ;
		 fileListHtml = new StringBuffer() ;
		 
		 folders = DeviceList.getDevices(ctx);
		 // Because context is set here, mode 8 items are passed to the handler matching
		 // requestType. With requestType still empty, no handler matches, and the item is neither
		 // stored nor written.
		 context = ctx;
		 downloadFolderName = AppUtils.getPhoneState(ctx) ;
		 deviceModel = Build.MODEL;
	}
	/**
	 * Used for restore from shared content; shareMode changes only the position 6 flag in
	 * handleRestoreShareItem. context stays null until a parse method sets it.
	 */
	public ResponseParser( int mode, Context ctx, boolean shareMode ) {
		 this.mode = mode;
		 responseFields = new Hashtable<String,String>();
		 results = new ArrayList<Hashtable<String,String>>();
		 resultIndex = 0 ;
		 message="" ;
		 syncMessage = "";
		 errorDesc = "" ;
		 successDesc = "" ;
		 noRecords = false;		 
		 this.fileListHtml = new StringBuffer() ;
		 
		 this.folders = DeviceList.getDevices(ctx) ;
		 this.shareMode = shareMode;
		 this.downloadFolderName = AppUtils.getPhoneState(ctx) ;
		 deviceModel = Build.MODEL;
		 currentPath = "";
	}

	/**
	 * Decides for one restore item whether the file is already on the device; if it is not, queues
	 * a download row. The checks are the media store for images, video and audio, the download
	 * folders, or a name and size probe loop for other files.
	 */
	private void handleRestoreItem(Hashtable<String, String> currentItem) {
		// Once the restore task asks to stop, every later item is skipped without counting.
		if (!RestoreFilesTask.stopRequested) {
			String resType_restore = currentItem.get("restype");
			// restype "0" marks a folder; folders return here before processedCount is
			// incremented, so only files are counted.
			if (resType_restore.equals("0")) {
				return;
			}
			processedCount++;
			ArrayList<String> file = new ArrayList<String>();

			String resName_restore = currentItem.get("resname");
			String restoreFilePath_restore = currentItem.get("path");
			String version_restore = currentItem.get("ver");
			String size_restore = currentItem.get("size");
			String chk_restore = "";
			if (currentItem.containsKey("chk"))
				chk_restore = currentItem.get("chk");
			try {
				// A checksum such as abc_123 keeps only the part after the first underscore,
				// giving 123. The catch covers a value like abc_, where split drops the empty tail
				// and index 1 does not exist.
				if (chk_restore.contains("_")) {
					String[] chkArray = chk_restore.split("_");
					chk_restore = chkArray[1];
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			boolean isExists_restore = false;
			String fileType_restore = "";
			String mimeType = AppUtils.getMimeType(resName_restore);
			if (mimeType.contains("image")) {
				if (AppUtils.isNewBackupApproach(context)) {
					// Under the new backup approach, a missing or NA checksum is replaced by the
					// size. existsInImageStore then gets a valid second size and compares SIZE
					// against the same number twice.
					if (chk_restore.equals("") || chk_restore.equalsIgnoreCase("NA")) {
						chk_restore = size_restore;
					}
				}

			}			
			String lmd_restore = currentItem.get("lmd");

			String deviceId_restore = currentItem.get("device_id");
			String deviceName = "";
			// The device name is looked up once per id and prefixed to the path. For example,
			// device Phone and path /Photos/ give /Phone/Photos/, and the slash strip below then
			// gives /Phone/Photos.
			if (deviceId_restore != null) {
				if (deviceFolderCache.containsKey(deviceId_restore))
					deviceName = deviceFolderCache.get(deviceId_restore);
				else {
					deviceName = AppUtils.getDeviceName(deviceId_restore, DeviceList.getDevices(context));
					deviceFolderCache.put(deviceId_restore, deviceName);
				}
				if (!deviceName.equals("")) // if the file is an item inside a
											// device
				{
					restoreFilePath_restore = "/" + deviceName + restoreFilePath_restore;
				}
			} else
			{
				// With no device_id, the id becomes empty so the queued row and the download
				// lookups get a string instead of null.
				deviceName = "";
				deviceId_restore = "";
			}
			// Dropping the trailing slash lets the later joins add exactly one separator.
			if (restoreFilePath_restore.endsWith("/"))
				restoreFilePath_restore = restoreFilePath_restore.substring(0, restoreFilePath_restore.lastIndexOf("/"));

			// Default destination: the local download root followed by the device-prefixed remote
			// folder. The media branches may change it below.
			String restoreTo = AppUtils.getDownloadPath(context) + restoreFilePath_restore;
			String fileName = resName_restore;

			// These four backup files are matched by exact name and never queued as media. Their
			// stored entry is cleared first, and fileType tells the download side how to process
			// them.
			if (resName_restore.equals("contacts.xml")) {
				AppUtils.clearStoredEntry(context, restoreFilePath_restore + File.separator + "contacts.xml");
				fileType_restore = "contact";
			} else if (resName_restore.equals("events.xml")) {
				AppUtils.clearStoredEntry(context, restoreFilePath_restore + File.separator + "events.xml");
				fileType_restore = "events";
			} else if (resName_restore.equals("sms.xml")) {
				AppUtils.clearStoredEntry(context, restoreFilePath_restore + File.separator + "sms.xml");
				fileType_restore = "sms";
			} else if (resName_restore.equals("calllogs.xml")) {
				AppUtils.clearStoredEntry(context, restoreFilePath_restore + File.separator + "calllogs.xml");
				fileType_restore = "calllog";
			} else if (mimeType.contains("image")) {

				// Images are matched by name plus size, and under the new approach also by the
				// checksum value, which may equal the size (see above).
				if (AppUtils.isNewBackupApproach(context)) {
					isExists_restore = existsInImageStore(resName_restore, size_restore, chk_restore);
				} else {
					isExists_restore = existsInImageStore(resName_restore, size_restore);
				}
				if (isExists_restore) {
					matchedCount++;
				} else {
					// Check the local download folders for the photo
					if (restoreFilePath_restore.contains("External Storage")
							|| restoreFilePath_restore.contains("Internal Storage")) {
						String filePath = BackupUtility.stripStoragePrefix(restoreFilePath_restore);
						if (filePath.contains("IDrive_download")) {
							filePath = "/" + filePath
									.substring(filePath.indexOf("IDrive_download"));
							restoreTo = AppUtils.getStorageRoot(context) + filePath;
						} else {
							restoreTo = AppUtils.getDownloadPath(context) + filePath;
						}
					}
					// restoreTo may end in a slash after the remap, so the join adds a separator
					// only when one is missing.
					String localFilePath;
					if (restoreTo.endsWith("/"))
						localFilePath = restoreTo + resName_restore;
					else
						localFilePath = restoreTo + "/" + resName_restore;

					File restoreFile = new File(localFilePath);
					if (restoreFile.exists()) {
						// File already exists in downloads folder
						matchedCount++;
						isExists_restore = true;
					}
				}
				fileType_restore = "image";

			} else if (mimeType.contains("video")) {

				// Check the media store first, then the local download folders
				isExists_restore = existsInVideoStore(resName_restore, size_restore);
				if (isExists_restore) {
					matchedCount++;
				} else {

					if (restoreFilePath_restore.contains("External Storage")
							|| restoreFilePath_restore.contains("Internal Storage")) {

						String filePath = BackupUtility.stripStoragePrefix(restoreFilePath_restore);
						if (filePath.contains("IDrive_download")) { 
							filePath = "/" + filePath
									.substring(filePath.indexOf("IDrive_download"));
							restoreTo = AppUtils.getStorageRoot(context) + filePath;
						} else {
							restoreTo = AppUtils.getDownloadPath(context) + filePath;
						}
					}
					String localFilePath;
					if (restoreTo.endsWith("/"))
						localFilePath = restoreTo + resName_restore;
					else
						localFilePath = restoreTo + "/" + resName_restore;

					File restoreFile = new File(localFilePath);
					if (restoreFile.exists()) {
						// File already exists in downloads folder
						matchedCount++;
						isExists_restore = true;
					}
				}
				fileType_restore = "video";

			} else if (mimeType.contains("audio")) {
				// Audio is checked only in the media store. There is no download-folder fallback,
				// and the queued type is "other".
				isExists_restore = existsInAudioStore(resName_restore, size_restore);
				if (isExists_restore) {
					matchedCount++;
				}
				fileType_restore = "other";
			} else {
				fileType_restore = "other";

				// With no device name, the first path segment serves as the device folder:
				// /Phone/Docs gives /Phone. A path with no second slash makes substring throw, and
				// devName stays empty.
				String devName = "";
				try {
					if (deviceName.isEmpty()) {
						devName = restoreFilePath_restore.substring(0, restoreFilePath_restore.indexOf("/", 1));
					} else{
						devName = deviceName;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The local folder for other files is the storage path chosen for this remote
				// path, followed by the remote path with its device and other-files prefix
				// removed.
				String relativePath = BackupUtility.stripOtherFilesPrefix(restoreFilePath_restore, devName);

				String nativePath = AppUtils.getStoragePath(context, restoreFilePath_restore) + relativePath;
				// rCount numbers the alternate names tried; it starts at 1 and grows by one each
				// time a same-named file of a different size is found.
				int rCount = 1;
				// Look for a same-sized copy, trying numbered names until a free one is found
				while (true) {
					// Each pass checks the storage folder first, then the download folder. A
					// same-named file of equal size counts as present and ends the loop; one of a
					// different size leads to a renamed try; no file in either place ends the loop
					// with fileName as the name to save under.
					File fileNative = new File(nativePath + File.separator + fileName);
					if (fileNative.exists()) {
						if (!(AppUtils.getFileLength(nativePath + File.separator + fileName)
								.equalsIgnoreCase(size_restore))) {
							fileName = AppUtils.appendCounterToName(fileName, rCount);
							rCount++;
						} else {
							isExists_restore = true;
							matchedCount++;
							break;
						}
					} else {
						File restoreFile = new File(restoreTo + File.separator + fileName);
						if (restoreFile.exists()) {
							if (!(AppUtils.getFileLength(restoreTo + File.separator + fileName).equalsIgnoreCase(
									size_restore))) {
								fileName = AppUtils.appendCounterToName(fileName, rCount);
								rCount++;
							} else {
								// File already exists in downloads folder
								isExists_restore = true;
								matchedCount++;
								break;
							}
						} else
							break;
					}

				}

			}

			// If the file does not exist locally, then add it to queue
			if (!isExists_restore) {
				// Only files not found locally reach this point and become queue candidates.
				String srcFilePath_restore = "";

				if (restoreFilePath_restore.endsWith("/"))
					srcFilePath_restore = restoreFilePath_restore + resName_restore;
				else
					srcFilePath_restore = restoreFilePath_restore + "/" + resName_restore;

				// Build the ArrayList containing the file/folder
				file.add(0, resName_restore);
				file.add(1, restoreFilePath_restore);
				file.add(2, version_restore);
				file.add(3, "new");

				file.add(4, srcFilePath_restore);
				file.add(5, fileType_restore);

				// The sync flag is added at position 6 even though insertDownloadEntry takes
				// downloadisfromsync from isSync and skips this position.
				if (isSync)
					file.add(6, "1");
				else
					file.add(6, "0");

				file.add(7, fileName);

				file.add(8, lmd_restore);
				file.add(9, deviceId_restore);

				// A matching row already in the download store, looked up by path, version, status
				// and device id, keeps the item from being queued again.
				boolean alreadyInDownload = saveDownloadRecord(context, srcFilePath_restore, version_restore,
						isSync ? "1" : "0", deviceId_restore);
				getDownloadStatus(context, srcFilePath_restore);

				// A contacts.xml under a /Contacts folder is written through insertDownloadEntry.
				// Any other file outside /Contacts, or a contacts.xml elsewhere, goes to
				// AppUtils.insertDownloadRecord. Other files under /Contacts are not queued.
				if (!alreadyInDownload) {
					if (resName_restore.equals("contacts.xml") && srcFilePath_restore.indexOf("/Contacts") != -1)
						insertDownloadEntry(restoreTo, file);
					else if (srcFilePath_restore.indexOf("/Contacts") == -1 || resName_restore.equals("contacts.xml"))
						AppUtils.insertDownloadRecord(file, context, restoreTo);

				}

			}

		}

	}
	/**
	 * Share restore version of handleRestoreItem. It looks device names up in
	 * DeviceList.getAltDevices, keeps the checksum unsplit, clears no stored entries, checks media
	 * only in the media store, and queues rows through AppUtils.insertSyncedDownloadRecord.
	 */
	private void handleRestoreShareItem(Hashtable<String, String> currentItem) {
		if (!RestoreFilesTask.stopRequested) {
			String resType_restore = currentItem.get("restype");
			if (resType_restore.equals("0")) {
				return;
			}
			processedCount++;
			ArrayList<String> file = new ArrayList<>();

			String resName_restore = currentItem.get("resname");
			String restoreFilePath_restore = currentItem.get("path");
			String version_restore = currentItem.get("ver");
			String size_restore = currentItem.get("size");
			String chk_restore = "";
			if (currentItem.containsKey("chk"))
				chk_restore = currentItem.get("chk");
			boolean isExists_restore = false;
			String fileType_restore = "";
			String mimeType = AppUtils.getMimeType(resName_restore);
			if (mimeType.contains("image")) {
				if (AppUtils.isNewBackupApproach(context)) {
					if (chk_restore.equals("") || chk_restore.equalsIgnoreCase("NA")) {
						chk_restore = size_restore;
					}
				}

			}			
			String lmd_restore = currentItem.get("lmd");

			String deviceId_restore = currentItem.get("device_id");
			String deviceName = "";
			if (deviceId_restore != null) {
				if (deviceFolderCache.containsKey(deviceId_restore))
					deviceName = deviceFolderCache.get(deviceId_restore);
				else {
					// Shared items are resolved against the alternate device list, so device names
					// here may differ from those used by handleRestoreItem.
					deviceName = AppUtils.getDeviceName(deviceId_restore, DeviceList.getAltDevices());
					deviceFolderCache.put(deviceId_restore, deviceName);
				}
				if (!deviceName.equals("")) // if the file is an item inside a
											// device
				{
					restoreFilePath_restore = "/" + deviceName + restoreFilePath_restore;
				}
			} else
			{
				deviceName = "";
				deviceId_restore = "";
			}
			if (restoreFilePath_restore.endsWith("/"))
				restoreFilePath_restore = restoreFilePath_restore.substring(0, restoreFilePath_restore.lastIndexOf("/"));

			String restoreTo = AppUtils.getDownloadPath(context) + restoreFilePath_restore;
			String fileName = resName_restore;

			// Backup files are only typed here; unlike handleRestoreItem, their stored entries are
			// left in place.
			if (resName_restore.equals("contacts.xml")) {
				fileType_restore = "contact";
			} else if (resName_restore.equals("events.xml")) {
				fileType_restore = "events";
			} else if (resName_restore.equals("sms.xml")) {
				fileType_restore = "sms";
			} else if (resName_restore.equals("calllogs.xml")) {
				fileType_restore = "calllog";
			} else if (mimeType.contains("image")) {

				if (AppUtils.isNewBackupApproach(context)) {
					isExists_restore = existsInImageStore(resName_restore, size_restore, chk_restore);
				} else {
					isExists_restore = existsInImageStore(resName_restore, size_restore);
				}				
				fileType_restore = "image";

			} else if (mimeType.contains("video")) {
				// Video and audio are checked only in the media store; a file already in the
				// download folder is not looked for.
				isExists_restore = existsInVideoStore(resName_restore, size_restore);
				fileType_restore = "video";

			} else if (mimeType.contains("audio")) {
				isExists_restore = existsInAudioStore(resName_restore, size_restore);
				fileType_restore = "other";
			} else {
				fileType_restore = "other";
				int rCount = 1;
				String devName = "";
				try {
					if (deviceName.isEmpty()) {
						devName = restoreFilePath_restore.substring(0, restoreFilePath_restore.indexOf("/", 1));
					} else
					{
						devName = deviceName;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				String relativePath = BackupUtility.stripOtherFilesPrefix(restoreFilePath_restore, devName);

				String nativePath = AppUtils.getStoragePath(context, restoreFilePath_restore) + relativePath;
				// Look for a same-sized copy, trying numbered names until a free one is found
				while (true) {
					File fileNative = new File(nativePath + File.separator + fileName);
					if (fileNative.exists()) {
						if (!(AppUtils.getFileLength(nativePath + File.separator + fileName)
								.equalsIgnoreCase(size_restore))) {
							fileName = AppUtils.appendCounterToName(fileName, rCount);
							rCount++;
						} else {
							isExists_restore = true;
							matchedCount++;
							break;
						}
					} else {
						File restoreFile = new File(restoreTo + File.separator + fileName);
						if (restoreFile.exists()) {
							if (!(AppUtils.getFileLength(restoreTo + File.separator + fileName).equalsIgnoreCase(
									size_restore))) {
								fileName = AppUtils.appendCounterToName(fileName, rCount);
								rCount++;
							} else {
								// File already exists in downloads folder
								isExists_restore = true;
								matchedCount++;
								break;
							}
						} else
							break;
					}

				}

			}
			// Media matches are counted here, after the branch, while other files count inside the
			// probe loop. Each present file therefore adds one to matchedCount.
			if (isExists_restore && (mimeType.contains("image") || mimeType.contains("video") || mimeType.contains("audio")))
				matchedCount++;

			// If the file does not exist locally, then add it to queue
			if (!isExists_restore) {
				String srcFilePath_restore = "";

				if (restoreFilePath_restore.endsWith("/"))
					srcFilePath_restore = restoreFilePath_restore + resName_restore;
				else
					srcFilePath_restore = restoreFilePath_restore + "/" + resName_restore;

				// Build the ArrayList containing the file/folder
				file.add(0, resName_restore);
				file.add(1, restoreFilePath_restore);
				file.add(2, version_restore);
				file.add(3, "new");

				file.add(4, srcFilePath_restore);
				file.add(5, fileType_restore);

				// Position 6 is "2" in share mode and "1" otherwise, so every row built here is
				// marked as a sync or share row.
				if (shareMode)
					file.add(6, "2");
				else
					file.add(6, "1");

				file.add(7, fileName);

				file.add(8, lmd_restore);
				file.add(9, deviceId_restore);

				// The status passed to the lookup comes from isSync and not from the position 6
				// flag; with requestType restoreshare, saveDownloadRecord ignores the status
				// anyway.
				boolean alreadyInDownload = saveDownloadRecord(context, srcFilePath_restore, version_restore,
						isSync ? "1" : "0", deviceId_restore);
				getDownloadStatus(context, srcFilePath_restore);

				// Both branches make the same call. Together they queue a contacts.xml anywhere
				// and any other file outside /Contacts, and leave out other files under /Contacts.
				if (!alreadyInDownload) {
					if (resName_restore.equals("contacts.xml") && srcFilePath_restore.indexOf("/Contacts") != -1)
						AppUtils.insertSyncedDownloadRecord(file, context, restoreTo);
					else if (srcFilePath_restore.indexOf("/Contacts") == -1 || resName_restore.equals("contacts.xml"))
						AppUtils.insertSyncedDownloadRecord(file, context, restoreTo);
				}

			}

		}

	}

	/**
	 * Turns one favourites item into a 19-position row and inserts it through insertFavRecord.
	 * Along the way it adds the device name to the path, fills missing dates, marks image
	 * thumbnails and recognises device folders.
	 */
	private void handleFavItem(Hashtable<String, String> currentItem) {
		ArrayList<String> favFile = new ArrayList<String>();

		String ver_fav = currentItem.get("ver");
		String thumb_fav = currentItem.get("thumb");
		String resName_fav = currentItem.get("resname");
		String lmd_fav = currentItem.get("lmd");
		String savedate_fav = currentItem.get("save_time");
		String capturedate_fav = currentItem.get("capture_date");
		String size_fav = currentItem.get("size");
		String resType_fav = currentItem.get("restype");
		String attribStar_fav = currentItem.get("attrib_star");
		String path_fav = currentItem.get("path");
		String chk = "NA";
		if (currentItem.containsKey("chk")) {
			chk = currentItem.get("chk");
		}
		String device_id_fav = currentItem.get("device_id");
		String deviceName = "";
		if (device_id_fav != null) {
			if (deviceFolderCache.containsKey(device_id_fav)) {
				deviceName = deviceFolderCache.get(device_id_fav);
			} else {
				deviceName = AppUtils.getDeviceName(device_id_fav, DeviceList.getDevices(context));
				deviceFolderCache.put(device_id_fav, deviceName);
			}
			// The device name, when known, is prefixed to the folder: device Tab and path /Music/
			// give /Tab/Music/ before the trailing slash is dropped below.
			if (!deviceName.equals("")) { // if the file is an item inside a
				// device
				path_fav = "/" + deviceName + path_fav;
			}
		} else
			device_id_fav = "";

		// Missing save and capture dates become "0", so insertFavRecord's toString calls do not
		// fail on them.
		if (savedate_fav == null) {
			savedate_fav = "0";
		}
		if (capturedate_fav == null) {
			capturedate_fav = "0";
		}
		// image files are marked as having a thumbnail
		if (resType_fav.equals("1") && thumb_fav.equalsIgnoreCase("n")) {
			String extn = AppUtils.getFileExtension(resName_fav);
			if (extn.equalsIgnoreCase("jpg") || extn.equalsIgnoreCase("tif") || extn.equalsIgnoreCase("ai")
					|| extn.equalsIgnoreCase("jpeg") || extn.equalsIgnoreCase("bmp") || extn.equalsIgnoreCase("gif")
					|| extn.equalsIgnoreCase("png") || extn.equalsIgnoreCase("tiff") || extn.equalsIgnoreCase("jfif")
					|| extn.equalsIgnoreCase("HEIC") || extn.equalsIgnoreCase("HEIF") || extn.equalsIgnoreCase("AVCI")
					|| extn.equalsIgnoreCase("NEF")) {

				thumb_fav = "Y";
			}
		}
		// An empty path becomes the root. Any other path loses its last character, which is
		// expected to be a trailing slash: /Tab/Music/ gives /Tab/Music.
		if (path_fav.equals("")) {
			path_fav = "/";
		}
		if (!path_fav.equals("/")) {
			path_fav = path_fav.substring(0, path_fav.length() - 1);
		}
		String favFilename = resName_fav;
		String srcPath_fav = "noname";
		String srcType_fav = "file";
		String isDevice_fav = "0";
		String isOtherDevice_fav = "0";
		// Folders whose name matches an entry in the device list are stored as devices with the
		// type and referencing folder found there. The iscurrentdevice flag is "1" when the name
		// contains downloadFolderName.
		if (resType_fav.equals("0")) {
			srcType_fav = "folder";
			if (folders != null) {
				if (AppUtils.containsAnyIdentifier(resName_fav, folders)) {
					srcType_fav = AppUtils.findType(resName_fav, folders);
					srcPath_fav = AppUtils.findReferencingFolder(resName_fav, folders);
					if (resName_fav.indexOf(downloadFolderName) != -1) {
						isOtherDevice_fav = "1";
					} else {
						isOtherDevice_fav = "0";
					}

					isDevice_fav = "1";
				}
			}
		}
		// The insertion date is today's date in year-month-day form, taken when the item is
		// parsed.
		final String insertionDate = AppUtils.formatDate("yyyy-MM-dd");
		// Positions must match the order that insertFavRecord reads: 12 repeats the file name as
		// devicename, and 14 holds sourceFolder.
		favFile.add(0, favFilename);
		favFile.add(1, resType_fav);
		favFile.add(2, size_fav);
		favFile.add(3, path_fav);
		favFile.add(4, ver_fav);
		favFile.add(5, lmd_fav);
		favFile.add(6, insertionDate);
		favFile.add(7, attribStar_fav);
		favFile.add(8, thumb_fav);
		favFile.add(9, isDevice_fav);
		favFile.add(10, isOtherDevice_fav);
		favFile.add(11, srcType_fav);
		favFile.add(12, favFilename);
		favFile.add(13, srcPath_fav);
		favFile.add(14, sourceFolder);
		favFile.add(15, savedate_fav);
		favFile.add(16, capturedate_fav);
		favFile.add(17, device_id_fav);
		favFile.add(18, chk);
		insertFavRecord(favFile, context);

	}
	
	/**
	 * Builds a search result row from one item and inserts it through insertSearchRecord. The four
	 * backup xml files are left out, and under dedup the path gains the device name from
	 * device_id.
	 */
	private void handleSearchItem(Hashtable<String, String> currentItem, boolean isSync) {
		ArrayList<String> fileItem = new ArrayList<String>();
		String thumb_search = currentItem.get("thumb");
		String resName_search = currentItem.get("resname");
		String path_search = currentItem.get("path");
		String lmd_search = currentItem.get("lmd");
		String savedate_search = currentItem.get("save_time");
		String capturedate_search = currentItem.get("capture_date");
		String size_search = currentItem.get("size");
		String resType_search = currentItem.get("restype");
		String ver_search = currentItem.get("ver");
		String attribStar_search = currentItem.get("attrib_star");

		String chk = "NA";
		if (currentItem.containsKey("chk")) {
			chk = currentItem.get("chk");
		}
		// The comparison starts from the literal, so a missing thumb attribute does not throw
		// here; the null is replaced with N further down.
		if (resType_search.equals("1") && "n".equalsIgnoreCase(thumb_search)) {
			String extn = AppUtils.getFileExtension(resName_search);
			if (extn.equalsIgnoreCase("jpg") || extn.equalsIgnoreCase("tif") || extn.equalsIgnoreCase("jpeg")
					|| extn.equalsIgnoreCase("bmp") || extn.equalsIgnoreCase("gif") || extn.equalsIgnoreCase("png")
					|| extn.equalsIgnoreCase("tiff") || extn.equalsIgnoreCase("jfif") || extn.equalsIgnoreCase("HEIC")
					|| extn.equalsIgnoreCase("HEIF") || extn.equalsIgnoreCase("AVCI") || extn.equalsIgnoreCase("NEF")) {

				thumb_search = "Y";
			}
		}

		// Every path except the root loses its last character, so /Docs/ becomes /Docs. Unlike
		// handleFavItem, an empty path is not mapped to the root first.
		if (!path_search.equals("/")) {
			path_search = path_search.substring(0, path_search.length() - 1);
		}
		String isDevice = "0";
		String isDownloadFolder = "0";
		String idrivedevicetype_search = "folder";
		String deviceRefPath_search = "noname";

		// Only folders directly under the root can be device folders; every other result is stored
		// as a plain folder with reference path noname.
		if (path_search.equals("/") && folders != null && resType_search.equals("0")) {
			if (AppUtils.containsAnyIdentifier(resName_search, folders)) {
				isDevice = "1";
				idrivedevicetype_search = AppUtils.findType(resName_search, folders);
				deviceRefPath_search = AppUtils.findReferencingFolder(resName_search, folders);
				if (resName_search.indexOf(downloadFolderName) != -1) {
					isDownloadFolder = "1";
				} else {
					isDownloadFolder = "0";
				}
			} else {
				isDevice = "0";
				isDownloadFolder = "0";
			}
		} else {
			isDevice = "0";
			isDownloadFolder = "0";
		}

		if (thumb_search == null) {
			thumb_search = "N";
		}
		String favFilename = resName_search;
		
		// When dedup is yes and this is not a sync search, the path gains the device name: device
		// id 5 naming Phone and path /Docs give /Phone/Docs. Otherwise the path is kept as is and
		// the device id stays empty.
		String dedupValue = AppUtils.getDedupSetting(context);

		fileItem.add(0, favFilename);
		fileItem.add(1, resType_search);
		fileItem.add(2, size_search);
		String pathSearch = "";
		String deviceId_search = "";
		if (dedupValue.equalsIgnoreCase("yes") && !isSync) {
			deviceId_search = currentItem.get("device_id");
			pathSearch = "/" + AppUtils.getDeviceName(deviceId_search, DeviceList.getDevices(context)) + path_search;
		} else {
			pathSearch = path_search;
		}

		fileItem.add(3, pathSearch);
		fileItem.add(4, ver_search);
		fileItem.add(5, lmd_search);
		final String insertionDate = AppUtils.formatDate("yyyy-MM-dd");
		fileItem.add(6, insertionDate);
		fileItem.add(7, attribStar_search);
		fileItem.add(8, thumb_search);
		fileItem.add(9, isDevice);
		fileItem.add(10, isDownloadFolder);
		fileItem.add(11, idrivedevicetype_search);
		fileItem.add(12, resName_search);
		fileItem.add(13, deviceRefPath_search);
		fileItem.add(14, savedate_search);
		fileItem.add(15, capturedate_search);
		// Position 16 is the sync flag, which insertSearchRecord stores in the issyncthumb column.
		fileItem.add(16, isSync ? "1" : "0");
		fileItem.add(17, deviceId_search);
		fileItem.add(18, chk);
		
		// The four backup data files are never shown as search results.
		if (!resName_search.equals("contacts.xml") && !resName_search.equals("events.xml")
				&& !resName_search.equals("calllogs.xml") && !resName_search.equals("sms.xml")) {
			insertSearchRecord(fileItem, context);
		}
	}
	
	/**
	 * Builds a file listing row for one item under remotePath and inserts it unless the store
	 * already has that name in that folder. It also records folders marked for split backup and
	 * reduces checksum and capture date values.
	 */
	public void handleFileItem(Hashtable<String, String> currentItem) {
		ArrayList<String> fileItem = new ArrayList<String>();
		String ver_file = currentItem.get("ver");
		String thumb_file = currentItem.get("thumb");
		String resName_file = currentItem.get("resname");
		String lmd_file = currentItem.get("lmd");
		String savedate_file = currentItem.get("save_time");
		String capturedate_file = currentItem.get("capture_date");
		String size_file = currentItem.get("size");
		
		// An item with split_backup 1 records its folder path: remotePath /Docs and name Big give
		// /Docs/Big/. Note that the path is built from remotePath as given, so a root remotePath
		// gives a double slash.
		if( currentItem.containsKey( "split_backup" ) ) {
			String status = currentItem.get( "split_backup" );
			if( status != null && status.equals( "1" ) ) {
				AppUtils.addSplitBackupPath( context, remotePath + "/" + resName_file + "/" );
			}
		}
		String chk_file = "NA";
		if (currentItem.containsKey("chk")) {

			// A checksum containing an underscore keeps its second part: x_77 gives 77.
			chk_file = currentItem.get("chk");
			if (chk_file.contains("_")) {
				String[] split = chk_file.split("_");
				chk_file = split[1];
			}
		}
		String resType_file = currentItem.get("restype");
		String attribStar_file = currentItem.get("attrib_star");

		if (savedate_file == null) {
			savedate_file = "0";
		}
		// A capture date that contains ct is read as JSON, and its ct value replaces it:
		// {"ct":"12345"} gives 12345. When the JSON cannot be parsed, the raw text is kept.
		if (capturedate_file == null) {
			capturedate_file = "0";
		} else if (capturedate_file.contains("ct")) {

			try {
				JSONObject jsonObject = new JSONObject(capturedate_file);
				String ct_cap = jsonObject.getString("ct");
				capturedate_file = ct_cap;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (resType_file.equals("1") && thumb_file.equalsIgnoreCase("n")) {
			String extn = AppUtils.getFileExtension(resName_file);
			if (extn.equalsIgnoreCase("jpg") || extn.equalsIgnoreCase("tif") || extn.equalsIgnoreCase("jpeg")
					|| extn.equalsIgnoreCase("bmp") || extn.equalsIgnoreCase("gif") || extn.equalsIgnoreCase("png")
					|| extn.equalsIgnoreCase("tiff") || extn.equalsIgnoreCase("jfif") || extn.equalsIgnoreCase("HEIC")
					|| extn.equalsIgnoreCase("HEIF") || extn.equalsIgnoreCase("AVCI") || extn.equalsIgnoreCase("NEF")) {

				thumb_file = "Y";
			}
		}

		String isDevice_file = "0";
		String isOtherDevice_file = "0";
		String idrivedevicetype_file = "folder";
		String deviceRefPath = "noname";
		// Device detection runs only when listing the root, because device folders appear only
		// there.
		if (remotePath.equals("/")) {
			if (((folders != null) && (resType_file.equals("0")) && (AppUtils.containsAnyIdentifier(resName_file, folders)))) {
				isDevice_file = "1";
				idrivedevicetype_file = AppUtils.findType(resName_file, folders);
				deviceRefPath = AppUtils.findReferencingFolder(resName_file, folders);
				if (resName_file.indexOf(downloadFolderName) != -1) {
					isOtherDevice_file = "1";
				}
			}
		}

		final String insertionDate_file = AppUtils.formatDate("yyyy-MM-dd");
		fileItem.add(0, resName_file);

		fileItem.add(1, resType_file);
		fileItem.add(2, size_file);
		fileItem.add(3, remotePath);
		fileItem.add(4, ver_file);
		fileItem.add(5, lmd_file);
		fileItem.add(6, insertionDate_file);
		fileItem.add(7, attribStar_file);
		fileItem.add(8, thumb_file);

		fileItem.add(9, isDevice_file);
		fileItem.add(10, isOtherDevice_file);
		fileItem.add(11, idrivedevicetype_file);
		fileItem.add(12, resName_file);
		fileItem.add(13, deviceRefPath);
		fileItem.add(14, savedate_file);
		fileItem.add(15, capturedate_file);
		// A null extraInfo is stored as an empty string so the row position always holds text.
		fileItem.add(16, (extraInfo == null) ? "" : extraInfo);
		fileItem.add(17, chk_file);

		// The store is created lazily and reused. Its existsFile check keeps a re-listed folder
		// from duplicating rows.
		if (fileDb == null) {
			fileDb = new FileInfoStore(context);
		}
		if (!fileDb.existsFile("1", remotePath, resName_file)) {
			insertFileRecord(fileItem, context);
		}

	}
	
	/**
	 * Sync listing version of handleFileItem. It has no save date, split backup or extraInfo and
	 * keeps the checksum unsplit, so its row has 16 positions in the order insertSyncRecord
	 * expects.
	 */
	public void handleSyncFileItem(Hashtable<String, String> currentItem) {
		ArrayList<String> fileItem = new ArrayList<String>();
		String ver_file = currentItem.get("ver");
		String thumb_file = currentItem.get("thumb");
		String resName_file = currentItem.get("resname");
		String lmd_file = currentItem.get("lmd");
		String size_file = currentItem.get("size");
		String resType_file = currentItem.get("restype");
		String attribStar_file = currentItem.get("attrib_star");		
		String capturedate_file = currentItem.get("capture_date");
		String chk_file = "NA";
		if (currentItem.containsKey("chk")) {
			chk_file = currentItem.get("chk");
		}		
		
		// Capture dates are handled as in handleFileItem: missing becomes "0", and a JSON value
		// with ct is reduced to that value.
		if (capturedate_file == null) {
			capturedate_file = "0";
		} else if (capturedate_file.contains("ct")) {
			try {
				JSONObject jsonObject = new JSONObject(capturedate_file);
				String ct_cap = jsonObject.getString("ct");
				capturedate_file = ct_cap;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (resType_file.equals("1") && thumb_file.equalsIgnoreCase("n")) {
			String extn = AppUtils.getFileExtension(resName_file);
			if (extn.equalsIgnoreCase("jpg") || extn.equalsIgnoreCase("tif") || extn.equalsIgnoreCase("jpeg")
					|| extn.equalsIgnoreCase("bmp") || extn.equalsIgnoreCase("gif") || extn.equalsIgnoreCase("png")
					|| extn.equalsIgnoreCase("tiff") || extn.equalsIgnoreCase("jfif") || extn.equalsIgnoreCase("HEIC")
					|| extn.equalsIgnoreCase("HEIF") || extn.equalsIgnoreCase("AVCI") || extn.equalsIgnoreCase("NEF")) {

				thumb_file = "Y";
			}
		}

		String isDevice_file = "0";
		String isOtherDevice_file = "0";
		String idrivedevicetype_file = "folder";
		String deviceRefPath = "noname";
		if (remotePath.equals("/")) {
			if (((folders != null) && (resType_file.equals("0")) && (AppUtils.containsAnyIdentifier(resName_file, folders)))) {
				isDevice_file = "1";
				idrivedevicetype_file = AppUtils.findType(resName_file, folders);
				deviceRefPath = AppUtils.findReferencingFolder(resName_file, folders);
				if (resName_file.indexOf(downloadFolderName) != -1) {
					isOtherDevice_file = "1";
				}
			}
		}

		final String insertionDate_file = AppUtils.formatDate("yyyy-MM-dd");
		fileItem.add(0, resName_file);

		fileItem.add(1, resType_file);
		fileItem.add(2, size_file);
		fileItem.add(3, remotePath);
		fileItem.add(4, ver_file);
		fileItem.add(5, lmd_file);
		fileItem.add(6, insertionDate_file);
		fileItem.add(7, attribStar_file);
		fileItem.add(8, thumb_file);

		fileItem.add(9, isDevice_file);
		fileItem.add(10, isOtherDevice_file);
		fileItem.add(11, idrivedevicetype_file);
		fileItem.add(12, resName_file);
		fileItem.add(13, deviceRefPath);
		fileItem.add(14, capturedate_file);		
		fileItem.add(15, chk_file);

		// isFileInFolder guards the insert so that listing the same folder again does not add
		// duplicate sync rows.
		if (syncDb == null) {
			syncDb = new SyncFileInfoDao(context);
		}
		if (!syncDb.isFileInFolder("1", remotePath, resName_file)) {
			insertSyncRecord(fileItem, context);
		}

	}	

	public Hashtable<String,String> getCurrentItem() {
		return currentItem;
	}

	public int getProcessedCount() {
		return processedCount;
	}

	public int getMatchedCount() {
		return matchedCount;
	}

	/**
	 * Holds root maps and items, depending on the mode. In modes 8 and 14, items are kept only
	 * when no context is set; otherwise they are written out by the handlers.
	 */
	public ArrayList<Hashtable<String,String>> getResults() {
		return results ;
	}

	/**
	 * Writes one download queue row from the positions built by handleRestoreItem (position 6 is
	 * not read). It opens a new DownloadDao for the insert and prints any exception without
	 * rethrowing.
	 */
	public void insertDownloadEntry(String restoreTo, ArrayList<String> file) {
		try {
			final ContentValues videoValues = new ContentValues();
			videoValues.put("filename", file.get(0));
			videoValues.put("referencefolder", file.get(1));
			videoValues.put("downloaddestfilepath", restoreTo);
			videoValues.put("downloadfileversion", file.get(2));
			videoValues.put("downloadfilestatus", file.get(3));
			videoValues.put("downloadsrcfilepath", file.get(4));
			videoValues.put("downloadfiletype", file.get(5));
			videoValues.put("downloadfilenameforsave", file.get(7));
			videoValues.put("downloadfilelmd", file.get(8));
			videoValues.put("device_id_byserver", file.get(9));

			// downloadisfromshare is "1" for restoreshare requests and empty for all others.
			if (requestType.equalsIgnoreCase("restoreshare"))
				videoValues.put("downloadisfromshare", "1");
			else
				videoValues.put("downloadisfromshare", "");

			if (isSync)
				videoValues.put("downloadisfromsync", "1");
			else
				videoValues.put("downloadisfromsync", "0");

			final DownloadDao db = new DownloadDao(context);

			db.insert(videoValues);
		} catch (Exception ex) {
		    ex.printStackTrace();
		}

	}
	
	/**
	 * Maps the 19 positions from handleFavItem one to one onto column names and inserts through a
	 * new FileRecordStore.
	 */
	public void insertFavRecord(ArrayList<String> favFile, Context context) {
			
		// Any exception, including a null position, is printed, and the row is
		// not written.
		try {
			final ContentValues videoValues = new ContentValues();
			videoValues.put("filename", favFile.get(0).toString());
			videoValues.put("filetype", favFile.get(1).toString());
			videoValues.put("contentlength", favFile.get(2).toString());
			videoValues.put("referencefolder", favFile.get(3).toString());
			videoValues.put("version", favFile.get(4).toString());
			videoValues.put("lastmodifieddate", favFile.get(5).toString());
			videoValues.put("insertiondate", favFile.get(6).toString());
			videoValues.put("isshortcut", favFile.get(7).toString());
			videoValues.put("hasthumbnail", favFile.get(8).toString());
			videoValues.put("isdevice", favFile.get(9).toString());
			videoValues.put("iscurrentdevice", favFile.get(10).toString());
			videoValues.put("devicetype", favFile.get(11).toString());
			videoValues.put("devicename", favFile.get(12).toString());
			videoValues.put("devicereferencepath", favFile.get(13).toString());

            videoValues.put("issyncthumb", favFile.get(14).toString());
            videoValues.put("savedate", favFile.get(15).toString());
            videoValues.put("capturedate", favFile.get(16).toString());
			videoValues.put("device_id_byserver", favFile.get(17).toString());
			videoValues.put("chk", favFile.get(18).toString());
			
			final FileRecordStore db = new FileRecordStore(context);

			db.insertFile(videoValues);
		} catch (Exception ex) {
			ex.printStackTrace();
			
		}

	}	

	/**
	 * Delegates the 18-position file row from handleFileItem to AppUtils.insertFileRecord.
	 */
	public void insertFileRecord(ArrayList<String> favFile, Context context) {
		AppUtils.insertFileRecord(favFile, context);
	}	

	/**
	 * Maps the 19 positions from handleSearchItem onto columns and inserts through a new
	 * FileDatabase. Every value except capturedate goes through toString, so a null anywhere else
	 * throws inside the try and the row is not written.
	 */
	public void insertSearchRecord(ArrayList<String> fileItem, Context context) {
		try {
			final ContentValues videoValues = new ContentValues();
			videoValues.put("filename", fileItem.get( 0 ).toString());
			videoValues.put("filetype", fileItem.get( 1 ).toString());
			videoValues.put("contentlength", fileItem.get( 2 ).toString());
			videoValues.put("referencefolder", fileItem.get( 3 ).toString());
			videoValues.put("version", fileItem.get( 4 ).toString());
			videoValues.put("lastmodifieddate", fileItem.get( 5 ).toString());
			videoValues.put("insertiondate", fileItem.get( 6 ).toString());
			videoValues.put("isshortcut", fileItem.get( 7 ).toString());
			videoValues.put("hasthumbnail", fileItem.get( 8 ).toString());

			videoValues.put("isdevice", fileItem.get( 9 ).toString());
			videoValues.put("iscurrentdevice", fileItem.get( 10 ).toString());
			videoValues.put("devicetype", fileItem.get( 11 ).toString());
			videoValues.put("devicename", fileItem.get( 12 ).toString());
			videoValues.put("devicereferencepath", fileItem.get( 13 ).toString());
            videoValues.put("savedate", fileItem.get(14).toString());
            // Only capturedate has a null guard; a missing value becomes an empty string.
            videoValues.put("capturedate", (fileItem.get(15) != null) ? fileItem.get(15).toString() : "");
            videoValues.put("issyncthumb", fileItem.get(16).toString());
			videoValues.put("device_id_byserver", fileItem.get(17).toString());
			videoValues.put("chk", fileItem.get(18).toString());
			final FileDatabase db = new FileDatabase(context);

			db.insertFile(videoValues);

		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Stores the 16 sync positions directly, without toString, so null values pass into
	 * ContentValues as nulls and do not abort the insert.
	 */
	public void insertSyncRecord(ArrayList<String> favFile, Context context) {			
		try {
			final ContentValues videoValues = new ContentValues();
			videoValues.put("filename", favFile.get(0));
			videoValues.put("filetype", favFile.get(1));
			videoValues.put("contentlength", favFile.get(2));
			videoValues.put("referencefolder", favFile.get(3));
			videoValues.put("version", favFile.get(4));
			videoValues.put("lastmodifieddate", favFile.get(5));
			videoValues.put("insertiondate", favFile.get(6));
			videoValues.put("isshortcut", favFile.get(7));
			videoValues.put("hasthumbnail", favFile.get(8));
			videoValues.put("isdevice", favFile.get(9));
			videoValues.put("iscurrentdevice", favFile.get(10));
			videoValues.put("devicetype", favFile.get(11));
			videoValues.put("devicename", favFile.get(12));
			videoValues.put("devicereferencepath", favFile.get(13));
			videoValues.put("capturedate", favFile.get(14));
			videoValues.put("chk", favFile.get(15));

			final SyncFileInfoDao db = new SyncFileInfoDao(context);

			db.insertFile(videoValues);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public Boolean getMd5Flag() {
		return md5Flag;
	}

	/**
	 * Reports whether the audio media store has a file whose DATA path ends in /filename and whose
	 * SIZE equals fileSize. Any error returns false.
	 */
	public boolean existsInAudioStore(String filename, String fileSize) {

		Cursor cursor = null;
		boolean isExists = false;
		try {
			final String columns[] = new String[] {
					MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA };

			// For name a.mp3 and size 2048, the selection is DATA LIKE '%/a.mp3' AND SIZE = 2048.
			// sqlEscapeString adds quotes and doubles embedded quotes, and Long.parseLong rejects
			// non-numeric sizes.
			String selection = MediaStore.Audio.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%/" + filename)
					+ " AND " + MediaStore.Audio.Media.SIZE + " = " + Long.parseLong(fileSize);

			cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, selection,
					null, "");

			if (cursor != null && cursor.getCount() > 0) {
				isExists = true;
			}
		} catch (NumberFormatException e ) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}

		return isExists;
	}

	
	/**
	 * files[0] is the name and files[1] the size. An optional files[2] gives a second size to
	 * accept: name p.jpg, size 100 and third value 120 give DATA LIKE '%/p.jpg' AND (SIZE = 100 OR
	 * SIZE = 120).
	 */
	public boolean existsInImageStore(String... files) {
		Cursor cursor = null;
		boolean isExists = false;


		try {
			final String columns[] = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
			String selection = null;
			if (files.length == 3) {
				// An empty or NA third value falls back to the single-size query, the same one
				// used when only two values are passed.
				if ((!files[2].equals("")) && (!files[2].equalsIgnoreCase("NA"))) {
					selection = MediaStore.Images.Media.DATA + " LIKE " +
							DatabaseUtils.sqlEscapeString("%/" + files[0]) + " AND (" + MediaStore.Images.Media.SIZE +
							" = " + Long.parseLong(files[1]) + " OR " + MediaStore.Images.Media.SIZE + " = " +
							Long.parseLong(files[2]) + ")";
				} else {
					selection = MediaStore.Images.Media.DATA + " LIKE " +
							DatabaseUtils.sqlEscapeString("%/" + files[0]) + " AND " + MediaStore.Images.Media.SIZE +
							" = " + Long.parseLong(files[1]);
				}

			} else {
				selection = MediaStore.Images.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%/" + files[0]) +
						" AND " + MediaStore.Images.Media.SIZE + " = " + Long.parseLong(files[1]);
			}

			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
					selection, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				isExists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}

		return isExists;
	}

	/**
	 * Same name and size query as the audio check, against the video media store; here every
	 * exception is caught and gives false.
	 */
	public boolean existsInVideoStore(String filename, String fileSize) {
		Cursor cursor = null;
		boolean isExists = false;
		try {
			final String columns[] = new String[] {
					MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };

			String selection = MediaStore.Video.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%/" + filename)
					+ " AND " + MediaStore.Video.Media.SIZE + " = " + Long.parseLong(fileSize);

			cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection,
					null, null);

			if (cursor != null && cursor.getCount() > 0) {
				isExists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}

		return isExists;
	}

	public boolean isNoRecords() {
		return noRecords;
	}
   /**
    * Creates fresh checksum maps and then parses. Mode 26 puts into both maps, so they must exist
    * before its item elements arrive, and each call starts them empty.
    */
   public void parseChecksums(InputStream inputStream) {

        checksumByPath = new HashMap<>();
        checksumListsByPath = new HashMap<>();
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(inputStream), this);
        } catch (SAXException se) {

            se.printStackTrace();
        } catch (ParserConfigurationException pce) {

            pce.printStackTrace();
        } catch (IOException ie) {

            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
	/**
	 * Stores the per-request values that the item handlers read during callbacks, then parses the
	 * stream. Errors are printed, and whatever was processed before the error stays in the stores
	 * and fields.
	 */
	public void parseFileList(InputStream inputStream, Context context, String remotePath, String requestType, Boolean isSync, String extraInfo) {
        this.context = context;
        this.remotePath = remotePath;
        this.requestType = requestType;
        this.isSync = isSync;
		this.extraInfo = extraInfo;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(inputStream), this);
        } catch (SAXException se) {

            se.printStackTrace();
        } catch (ParserConfigurationException pce) {

            pce.printStackTrace();
        } catch (IOException ie) {

            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
/**
 * Sets sourceFolder as well, which handleFavItem writes at position 14 of each favourite row;
 * isSync is left as it was.
 */
public void parseRestoreList(InputStream inputStream, Context context, String remotePath, String requestType, String sourceFolder)
    {
        this.context = context;
        this.remotePath = remotePath;
        this.requestType = requestType;
        this.sourceFolder = sourceFolder;
        try
        {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(inputStream), this);

        } catch (SAXException se)
        {

            se.printStackTrace();
        } catch (ParserConfigurationException pce) {

            pce.printStackTrace();
        } catch (IOException ie) {

            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

/**
 * Sets context, remotePath, requestType and isSync before parsing, so search, syncfile and file
 * items can be dispatched.
 */
public void parseSyncList(InputStream inputStream, Context context, String remotePath, String requestType, boolean isSync)
	{
        this.context = context;
        this.remotePath = remotePath;
        this.requestType = requestType;
        this.isSync = isSync;
        try
        {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(inputStream), this);

        } catch (SAXException se)
        {

            se.printStackTrace();
        } catch (ParserConfigurationException pce) {

            pce.printStackTrace();
        } catch (IOException ie) {

            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * Parses a whole response held in memory. It sets no context or requestType, so those stay as
	 * the constructor or an earlier parse left them.
	 */
	public void parseXmlString(String result)
	{
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			// getBytes uses the platform default charset, which on Android is UTF-8.
			sp.parse(new InputSource(new ByteArrayInputStream(result.getBytes())), this );
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}	

	/**
	 * SAX may deliver one text node in several chunks, so chunks are appended instead of replacing
	 * the text.
	 */
	@Override
	public void characters( char[] ch, int start, int length )
	{
		elementText += new String( ch, start, length ) ;
	}

	@Override
	public InputSource resolveEntity( String publicId, String systemId )
	{
		// external entities are never loaded
		return new InputSource( new StringReader( "" ) ) ;
	}

	/**
	 * Nothing is reset between parses. A second parse on the same instance keeps message, results,
	 * responseFields and the counters from the first, and message keeps its first value in most
	 * modes.
	 */
	@Override
	public void endDocument() {		
		
	}

	/**
	 * Handles only device list elements; all other element ends are ignored. The devices list and
	 * currentDevice are created by startElement in mode 8 only.
	 */
	@Override
	public void endElement( String namespaceURI, String localName,
			String qName) {
		
		
		// When the Devices element closes, the gathered list replaces the one in DeviceList. It is
		// also saved as JSON so it can be used without a new response.
		if( localName.equalsIgnoreCase( "Devices" ) ) {
			DeviceList.clearDevices();
			DeviceList.setDevices(devices);
			JSONObject devicesJson = new JSONObject();
			// Each device becomes a JSON object with its seven fields; a field that was absent is
			// null and is left out by JSONObject.put.
			for (Hashtable<String, String> device : devices) {

				String name = device.get("Name");
				String identifier = device.get("Identifier");
				String nickname = device.get("Nickname");
				String referencingFolder = device.get("ReferencingFolder");
				String type = device.get("Type");
				String backupTime = device.get("BackupTime");
				String fbStatus = device.get("FBStatus");

				JSONObject deviceJson = new JSONObject();
			try {
					deviceJson.put("Name", name)
						.put("Identifier", identifier)
						.put("Nickname", nickname)
						.put("ReferencingFolder", referencingFolder)
						.put("Type", type)
						.put("BackupTime", backupTime)
						.put("FBStatus", fbStatus);

				// Keys join name and identifier: Name Phone and Identifier 7 give Phone_7. Two
				// devices with the same pair keep only the later one.
				devicesJson.put(name + "_" + identifier, deviceJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
			
			String deviceListFromServer = devicesJson.toString();

			if (!deviceListFromServer.equalsIgnoreCase("")) {
				
				JSONObject devices = new JSONObject();
 
				try {
					devices.put("devices", devicesJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The stored text is {"devices":{...}}, written under the devicelist key.
				deviceListFromServer = devices.toString();

				if (!deviceListFromServer.equalsIgnoreCase("")) {
					SharedPreferences preference = AppPrefs.getPrefs();
					final SharedPreferences.Editor editor = preference.edit();
					editor.putString("devicelist", deviceListFromServer);
					// commit writes the preferences synchronously before the callback returns.
					editor.commit();
				}
			}
 		
		}
		else if( localName.equalsIgnoreCase( "Device" ) )
		{
			// The finished device map joins the list in document order.
			devices.add( currentDevice ) ;
		} 
		else if( localName.equalsIgnoreCase( "Identifier" ) )
		{
			// Each field takes the trimmed text gathered since the last device field ended, so
			// whitespace between tags is dropped. The text is then cleared for the next field.
			currentDevice.put( "Identifier", elementText.trim() ) ;
			elementText = "" ;
		}
		else if( localName.equalsIgnoreCase( "Name" ) )
		{
			currentDevice.put( "Name", elementText.trim() ) ;
			elementText = "" ;
		}
		else if( localName.equalsIgnoreCase( "Nickname" ) )
		{
			currentDevice.put( "Nickname", elementText.trim() ) ;
			elementText = "" ;
		}
		else if( localName.equalsIgnoreCase( "ReferencingFolder" ) )
		{
			currentDevice.put( "ReferencingFolder", elementText.trim() ) ;
			elementText = "" ;
		}
		else if( localName.equalsIgnoreCase( "Type" ) )
		{
			currentDevice.put( "Type", elementText.trim() ) ;
			elementText = "" ;
		}
		else if( localName.equalsIgnoreCase( "BackupTime" ) )
		{
			currentDevice.put( "BackupTime", elementText.trim() ) ;
			elementText = "" ;
		}
		else if( localName.equalsIgnoreCase( "FBStatus" ) )
		{
			currentDevice.put( "FBStatus", elementText.trim() ) ;
			elementText = "" ;
		}
	}

	
	/**
	 * Returns whether the download store already has this file. Shared restores match on path,
	 * version and device id; others also match on status. Any exception counts as not present.
	 */
	public boolean saveDownloadRecord (Context cntx, String downloadFilePath, String downloadFileversion, String downloadFileStatus, String DeviceId){
		if(downloadDb == null){
			downloadDb = new DownloadDao(cntx);
		}
		boolean isExists = false;
		
		try {
			if(requestType.equalsIgnoreCase("restoreshare")){
				isExists = downloadDb.existsShared(downloadFilePath, downloadFileversion, DeviceId);
			}else{
				isExists = downloadDb.exists(downloadFilePath, downloadFileversion, downloadFileStatus, DeviceId);
			}
			
		} catch (Exception e) {
			
		}
		return isExists;
	}

	/**
	 * Returns the stored status for a download path, or null when none is found or the lookup
	 * throws.
	 */
	public String getDownloadStatus (Context cntx, String downloadFilePath){
		if(downloadDb == null){
			downloadDb = new DownloadDao(cntx);
		}
		String status = null;
		
		try {
			status = downloadDb.findStatusByPath(downloadFilePath);
		} catch (Exception e) {
			
		}
		return status;
	}

	public HashMap<String, String> getChecksumByPath() {
        return checksumByPath;
    }

    public HashMap<String, ArrayList<String>> getChecksumListsByPath() {
        return checksumListsByPath;
    }

	public Hashtable<String,String> getResponseFields() {

		return responseFields;
	}
	
	public String getSyncMessage() {

		return syncMessage;
	}

	public String getErrorDesc() {

		return errorDesc;
	}

	public String getFacebookDeviceId() {
		return facebookDeviceId;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public String getFacebookProfileName() {
		return facebookProfileName;
	}

    public String getTreePath() {
        return treePath;
    }

    public String getFileCount() {
        return fileCountText;
    }

	public String getSuccessDesc() {
	
		return successDesc;
	}

	public StringListStore getCache() {		
		return cache;
	}

	public String getInstagramDeviceId() {
		return instagramDeviceId;
	}

	public String getInstagramId() {
		return instagramId;
	}

	public String getInstagramProfileName() {
		return instagramProfileName;
	}

	public String getMessage(){

		return message;
	}

	/**
	 * Returns the text built in mode 9, for example a.txt:<br>h<br><br><br> for one link named
	 * a.txt with href h.
	 */
	public String getFileListHtml() {

		return fileListHtml.toString() ;
	}
	public Hashtable<String,String> getResponseFieldMap() {

		return responseFields ;
	}

	// Other names the callers use for the members above.

	/** The status of the response ("SUCCESS", "FAIL", "ERROR" ...), = getMessage(). */
	public String getStatus() {
		return getMessage();
	}

	public String getResponseStatus() {
		return getMessage();
	}

	public String getStatusResponse() {
		return getMessage();
	}

	public String getResult() {
		return getMessage();
	}

	/** = getErrorDesc() */
	public String getErrorMessage() {
		return getErrorDesc();
	}

	/** The desc of a successful response, = getSuccessDesc(). */
	public String getToken() {
		return getSuccessDesc();
	}

	/**
	 * Both names forward to parseXmlString with the constructor's context and empty requestType.
	 * In modes 8 and 14 items are therefore kept in results only when that context is null.
	 */
	public void parse(String result) {
		parseXmlString(result);
	}

	public void parseResponse(String result) {
		parseXmlString(result);
	}

	/**
	 * Parses a response read from a stream. As with parseXmlString, no context is set. Parse
	 * errors are printed and swallowed.
	 */
	public void parseStream(InputStream inputStream) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(inputStream), this);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards to parseSyncList, so a search parse also sets isSync, which handleSearchItem stores
	 * and uses to decide on the dedup path.
	 */
	public void parseSearchResponse(InputStream inputStream, Context context, String remotePath, String requestType, boolean isSync) {
		parseSyncList(inputStream, context, remotePath, requestType, isSync);
	}

	public void parseSyncFileList(InputStream inputStream, Context context, String remotePath, String requestType, boolean isSync) {
		parseSyncList(inputStream, context, remotePath, requestType, isSync);
	}

	/** sourceFolder is stored with favourite rows (their "issyncthumb"). */
	public void parseSyncSearchResponse(InputStream inputStream, Context context, String remotePath, String requestType, String sourceFolder) {
		parseRestoreList(inputStream, context, remotePath, requestType, sourceFolder);
	}

	/** = getResults() */
	public ArrayList<Hashtable<String,String>> getVersionList() {
		return getResults();
	}

	public ArrayList<Hashtable<String,String>> getRecords() {
		return getResults();
	}

	public ArrayList<Hashtable<String,String>> getFileList() {
		return getResults();
	}

	/** Whether the listing carried checksums, = getMd5Flag(). */
	public boolean isSizeAvailable() {
		return getMd5Flag();
	}

	/** = isNoRecords() */
	public boolean isEmptyTree() {
		return isNoRecords();
	}

	/** = getCache() */
	public StringListStore getMd5Store() {
		return getCache();
	}

	/**
	 * No state is prepared at document start; the constructors and parse methods do that.
	 */
	@Override
	public void startDocument() {
		
	}
	
	/**
	 * Called for every opening tag; the second parameter is the element's local name. Each mode
	 * reads only the element names its response uses and ignores the rest.
	 */
	@Override
	public void startElement(String namespaceURI, String sAttribibuteName, String qName,
			Attributes atts) {
		
		// Shared loop counter for the attribute loops in several cases below.
		int i = 0;
		
		switch( mode )
		{
			// In this and other single-status modes, message takes the value of the first
			// attribute whatever its name. login message="FAIL" desc="bad" gives message FAIL and
			// errorDesc bad, but with desc listed first, message would be bad.
			case 0:		// login response
				
				if( sAttribibuteName.equals( "login" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						// The value is fetched by the local name just read, so duplicate local
						// names return the first match.
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						if( message.equals( "FAIL" ) == true ) 
						{
							// This runs on every attribute once message is FAIL, so errorDesc is
							// the desc attribute, or null when the element has none.
							errorDesc = (String) atts.getValue( "desc" ) ;
						}

						responseFields.put( sAttribibuteName, val );
					}
					// The root map goes into results ahead of any items, so it sits at index 0
					// when the root is the first element.
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				else if( sAttribibuteName.equals( "item" ) )
				{
					// Every item gets its own map of all its attributes, stored in results in
					// document order.
					currentItem = new Hashtable<String,String>() ;
					for( int index = 0; index < atts.getLength(); ++index )
					{
						sAttribibuteName = atts.getLocalName( index ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						currentItem.put( sAttribibuteName, val ) ;
					}
					// add this item to list of items with their contents
					results.add( resultIndex, currentItem ) ;
					resultIndex++;
				}
				break;
				
			// File listing responses: the listing element supplies status and fields, and item
			// elements are collected as in mode 0.
			case 1:		// file listing response
				if( sAttribibuteName.equals( "listing" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						if( message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				else if( sAttribibuteName.equals( "item" ) )
				{
					currentItem = new Hashtable<String,String>() ;
					for( int index = 0; index < atts.getLength(); ++index )
					{
						sAttribibuteName = atts.getLocalName( index ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						currentItem.put( sAttribibuteName, val ) ;						
					}
					// add this item to list of items with their contents
					results.add( resultIndex, currentItem ) ;
					resultIndex++;
				}
				break;
				
			// Search list responses use the searchlist root with the same status and item handling
			// as mode 0.
			case 2:		// search list response
				
				if( sAttribibuteName.equals( "searchlist" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						if( message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				else if( sAttribibuteName.equals( "item" ) )
				{
					currentItem = new Hashtable<String,String>() ;
					for( int index = 0; index < atts.getLength(); ++index )
					{
						sAttribibuteName = atts.getLocalName( index ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						currentItem.put( sAttribibuteName, val ) ;
					}
					// add this item to list of items with their contents
					results.add( resultIndex, currentItem ) ;
					resultIndex++;
				}
				break;
			
			// Besides FAIL, a SUCCESS status here copies desc into successDesc for getSuccessDesc
			// and getToken.
			case 3:
				
				// parsing forgot password response
				if( sAttribibuteName.equals( "forgotpassword" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						
						if( message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				
				break;
				
			// The share root gives status, error or success description and fields; items are not
			// read in this mode.
			case 4:		// share response
				
				if( sAttribibuteName.equals( "share" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						if( message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				
				break;
				
			// Account info: only the accountinfo root is read, with FAIL and SUCCESS descriptions
			// as in mode 3.
			case 5:		// account info response
				if( sAttribibuteName.equals( "accountinfo" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						if( message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
							
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;							
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				
				break;
				
				
			// Restore responses: only the restore root is read, for status and descriptions.
			case 6:		// restore response
				
				if( sAttribibuteName.equals( "restore" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						if( message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				
				break;
				
			// Encryption validation: only the encvalidate root is read, for status and
			// descriptions.
			case 7:		// encvalidate response
				if( sAttribibuteName.equals( "encvalidate" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						
						if( message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				
				break;

			// Main listing mode. The tree root gives status and flags, items are kept or
			// dispatched, and Devices and Device elements build the device list. Everything is
			// inside a try, so one bad element is printed and the parse continues.
			case 8:		// listing response

			    try{

				if( sAttribibuteName.equals( "tree" ) )
			    {

			    	for( i = 0; i < atts.getLength(); ++i )
    				{
    					sAttribibuteName = atts.getLocalName( i ) ;
    					String val = (String) atts.getValue( sAttribibuteName ) ;
    					if( message.equals( "" ) == true )
						{
							// Here message comes only from an attribute named message, so
							// attribute order does not matter.
							if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
								message = val ;
						}
    					if(sAttribibuteName.equalsIgnoreCase("api_type")){
    	
    						if(val.equalsIgnoreCase("md5")){
    							md5Flag = true;
    						}
    					}
    					
    					// A desc of NO RECORDS, ignoring case, sets noRecords and lets callers
    					// tell an empty folder from a failure.
    					if(sAttribibuteName.equalsIgnoreCase("desc") && val.equalsIgnoreCase("NO RECORDS")){
    						noRecords = true;
    					}
						// An error status here is matched ignoring case, while SUCCESS must match
						// exactly.
						if( message.equalsIgnoreCase("error") == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields ) ;
					resultIndex++ ;
    			}
				else if( sAttribibuteName.equals( "item" ) )
				{
					currentItem = new Hashtable<String,String>() ;
					
					for( int index = 0; index < atts.getLength(); ++index )
					{
						// When a restore is stopped, attribute copying stops too, and the partly
						// filled item is passed on; handleRestoreItem then returns at once because
						// of the same flag.
						if (requestType.equalsIgnoreCase("restore") && RestoreFilesTask.stopRequested)
							break;
						try {
							sAttribibuteName = atts.getLocalName(index);
							String val = (String) atts.getValue(sAttribibuteName);
							currentItem.put(sAttribibuteName, val);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					// Without a context, items are only collected. With one, requestType picks the
					// handler that writes them to local stores, and items are not added to
					// results.
					if (context == null) {
						results.add(resultIndex, currentItem);
					} else {
					    if (requestType.equalsIgnoreCase("search")) {
							handleSearchItem(currentItem, isSync);
						} else if (requestType.equalsIgnoreCase("file")) {
							handleFileItem(currentItem);
						} else if (requestType.equalsIgnoreCase("fav")) {
							handleFavItem(currentItem);
						} else if (requestType.equalsIgnoreCase("restore")) {
							handleRestoreItem(currentItem);
						} else if (requestType.equalsIgnoreCase("restoreshare")) {
							handleRestoreShareItem(currentItem);
						} else if (requestType.equalsIgnoreCase("syncfile")) {

							handleSyncFileItem(currentItem);
						}
					}
				    // resultIndex grows for every item, even those dispatched and not added to
				    // results.
				    resultIndex++;

				}
				else if(sAttribibuteName.equalsIgnoreCase("Devices")){
					// A new list is started for each Devices element, and endElement fills it as
					// each Device closes.
					devices = new ArrayList<Hashtable<String,String>>() ;
				}
				else if(sAttribibuteName.equalsIgnoreCase("Device")){
					currentDevice = new Hashtable<String,String>() ;
				}
			    }catch(Exception e){
					e.printStackTrace();
				}

			break;
			// Share with links: the share root gives status, and each filehref element adds a name
			// line and a link line to fileListHtml.
			case 9:		// share response with file links
				
				if( sAttribibuteName.equals( "share" ) ) 
				{
					
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							// Status comes from an attribute named res; both error and FAIL
							// (ignoring case) count as failure.
							if( sAttribibuteName.equalsIgnoreCase( "res" ) ==  true )
								message = val ;
						}
						if( message.equalsIgnoreCase( "error" ) == true ||
							message.equalsIgnoreCase( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				else if( sAttribibuteName.equals( "filehref" ) )
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						// Name and href are appended in attribute order, with a colon and line
						// break after the name and three breaks after the link.
						if( sAttribibuteName.equalsIgnoreCase( "name" ) )
							fileListHtml.append( val + ":" + "<br>" ) ;
						else if( sAttribibuteName.equalsIgnoreCase( "href" ) )
							fileListHtml.append( val + "<br><br><br>" ) ;
					}
				}
				
				break;
			
			// Upload list: each item becomes an upload record passed to
			// BackupUtility.insertUploadRecord. Unknown attributes are ignored, and missing ones
			// stay empty strings.
			case 10:        // upload list parsing
				if (sAttribibuteName.equals("item")) {
					String filename = "";
					String filepath = "";
					String destinationpath = "";
					String fornt = "";
					String datetaken = "";
					String size = "";
					String isbackupall = "";
					String checksum = "";
					String username = "";
					String isautoupload = "";
					for (int index = 0; index < atts.getLength(); ++index) {
						sAttribibuteName = atts.getLocalName(index);
						String val = (String) atts.getValue(sAttribibuteName);

						if (sAttribibuteName.equalsIgnoreCase("filename")) {
							filename = val;
						} else if (sAttribibuteName.equalsIgnoreCase("filepath")) {
							filepath = val;
						} else if (sAttribibuteName.equalsIgnoreCase("destinationpath")) {
							destinationpath = val;
						} else if (sAttribibuteName.equalsIgnoreCase("size")) {
							size = val;
						} else if (sAttribibuteName.equalsIgnoreCase("fornt")) {
							fornt = val;
						} else if (sAttribibuteName.equalsIgnoreCase("datetaken")) {
							datetaken = val;
						} else if (sAttribibuteName.equalsIgnoreCase("isbackupall")) {
							isbackupall = val;
						} else if (sAttribibuteName.equalsIgnoreCase("checksum")) {
							checksum = val;
						} else if (sAttribibuteName.equalsIgnoreCase("username")) {
							username = val;
						} else if (sAttribibuteName.equalsIgnoreCase("isautoupload")) {
							isautoupload = val;
						}
					}

					String mimeType = AppUtils.getMimeType(filename);

					// Record positions: 0 filename, 1 filepath, 2 destinationpath, 3 fornt, 4
					// size, 5 fixed 0, 6 datetaken, 7 isbackupall, 8 media flag, 9 checksum, 10
					// username, 11 isautoupload, 12 fixed x, 13 entries in all.
					ArrayList<String> uploadFile = new ArrayList<String>();
					uploadFile.add(filename);
					uploadFile.add(filepath);
					uploadFile.add(destinationpath);
					uploadFile.add(fornt);
					uploadFile.add(size);
					uploadFile.add("0");
					uploadFile.add(datetaken);
					uploadFile.add(isbackupall);
					// The media flag is "0" when the MIME type from the file name contains image
					// and "1" otherwise, for example "0" for a.jpg.
					if (mimeType.indexOf("image") != -1) {
						uploadFile.add("0");
					}
					else
						uploadFile.add("1");

					uploadFile.add(checksum);
					uploadFile.add(username);
					uploadFile.add(isautoupload);
					uploadFile.add("x");
					BackupUtility.insertUploadRecord(uploadFile, context);
				}
				break;
				
		// Reads one attribute of the tree root, at position resultIndex, which nothing in this
		// mode increments, so it stays at its constructor value of 0. Item attributes all go into
		// responseFields instead of results.
		case 11:		
			
			if( sAttribibuteName.equals( "tree" ) ) 
		    {
	    		  if( atts.getLength() > 0 )
	    		  {
	    			   	sAttribibuteName = atts.getLocalName( resultIndex ) ;
		    			String val = (String) atts.getValue( sAttribibuteName ) ;
		    		
		    			if( sAttribibuteName.equalsIgnoreCase( "message" ) )
						{
							message = val ;
							
							// errorDesc is set only when that attribute is message with value
							// error, ignoring case.
							if( val.equalsIgnoreCase( "error" ) )
								errorDesc = (String) atts.getValue( "desc" ) ;
						}
				  }
			}
			else if( sAttribibuteName.equals( "item" ) )
			{
				for( int index = 0; index < atts.getLength(); ++index )
				{
					sAttribibuteName = atts.getLocalName( index ) ;
					String val = (String) atts.getValue( sAttribibuteName ) ;
					
					responseFields.put( sAttribibuteName, val ) ;
				}
			}
			break ;
			
			// Like mode 8 for status and items, without flags, device elements or handler
			// dispatch; items are kept in results only when context is null.
			case 14:
				
				if( sAttribibuteName.equals( "tree" ) )
			     {
			    	
			    	for( i = 0; i < atts.getLength(); ++i )
    				{
    					sAttribibuteName = atts.getLocalName( i ) ;
    					String val = (String) atts.getValue( sAttribibuteName ) ;
    					
    					if( message.equals( "" ) == true )
						{
							if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
								message = val ;
						}
						
						if( message.equalsIgnoreCase("error") == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields ) ;
					resultIndex++ ;
					
    			}
				
				else if( sAttribibuteName.equals( "item" ) )
				{
					currentItem = new Hashtable<String,String>() ;
					for( int index = 0; index < atts.getLength(); ++index )
					{
						sAttribibuteName = atts.getLocalName( index ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						currentItem.put( sAttribibuteName, val ) ;
					}
					
					if(context == null){
						results.add(resultIndex, currentItem) ;
					}
					resultIndex++ ;
				}
				
				break;
				
			// Security questions: each item becomes a map from its question text to its answer.
			case 15:		// security question list
				if( sAttribibuteName.equals( "item" ) )
				{
					currentItem = new Hashtable<String,String>() ;
					String askQuest = "";
					String resultAns = "";
					for( int index = 0; index < atts.getLength(); ++index )
					{
						sAttribibuteName = atts.getLocalName( index ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						if(sAttribibuteName.equalsIgnoreCase("question")){
							askQuest = val;
						}else if(sAttribibuteName.equalsIgnoreCase("answer")){
							resultAns = val;
						}
						// The put runs after every attribute, so partial pairs are stored too. For
						// question Q then answer A, Q maps to an empty string and is then
						// overwritten with A. With the answer first, an extra empty-string key
						// holding A is left behind.
						currentItem.put( askQuest, resultAns ) ;
					}
					// add this item to list of items with their contents
					results.add( resultIndex, currentItem ) ;
					resultIndex++;
				}
				
				break;
			// Same tree handling as mode 9's status checks; items reuse responseFields.
			case 16:
				if( sAttribibuteName.equals( "tree" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
								message = val ;
						}
						if( message.equalsIgnoreCase( "error" ) == true ||
							message.equalsIgnoreCase( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				else if( sAttribibuteName.equals( "item" ) )
				{
					// Each item resets message, so its own message attribute sets the status, and
					// the last item's status is the one kept.
					message = "";
					for( int index = 0; index < atts.getLength(); ++index )
					{
						sAttribibuteName = atts.getLocalName( index ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
								message = val ;
						}
						
						if( message.equalsIgnoreCase( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						responseFields.put( sAttribibuteName, val );
					}
					// The shared responseFields map is added again for each item, so every entry
					// refers to the same map with the latest values.
					results.add( resultIndex, responseFields ) ;
					resultIndex++;
				}
				break;
			// Signup: the root is read like mode 0's login, with first-attribute status and FAIL
			// description, and items are collected into their own maps.
			case 17:		// signup response
				if( sAttribibuteName.equals( "signup" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val;
						}
						
						if( message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				else if( sAttribibuteName.equals( "item" ) )
				{
					currentItem = new Hashtable<String,String>() ;
					
					for( i = 0; i < atts.getLength(); ++i )
					{	
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						currentItem.put( sAttribibuteName, val );
					}
					
					// add this item to list of items with their contents
					results.add( resultIndex, currentItem ) ;
					resultIndex++;
				}
				break;
			// Change password: only the root is read, for status and FAIL or SUCCESS descriptions.
			case 18:	// changepassword parsing
				if( sAttribibuteName.equals( "changepassword" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						if( message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				
				break;
				// Folder path and file count come from the tree root's path and filecount
				// attributes, read through getTreePath and getFileCount.
				case 19:
					// folder path and file count
					if (sAttribibuteName.equals("tree")) {
						for (i = 0; i < atts.getLength(); ++i) {
							sAttribibuteName = atts.getLocalName(i);
							String val = (String) atts.getValue(sAttribibuteName);

							if (sAttribibuteName.equalsIgnoreCase("path"))
								treePath = val;
							if (sAttribibuteName.equalsIgnoreCase("filecount"))
								fileCountText = val;

							if ((message.equals("")) && (sAttribibuteName.equalsIgnoreCase("message")))
								message = val;

							if (message.equalsIgnoreCase("error")) {
								errorDesc = (String) atts.getValue("desc");
							} else if (message.equals("SUCCESS")) {
								successDesc = (String) atts.getValue("desc");
							}

							responseFields.put(sAttribibuteName, val);
						}
						results.add(resultIndex, responseFields);
						resultIndex++;
					}
					break;
				// On SUCCESS the tree root also provides the linked account id, profile name and
				// device id, each null when its attribute is missing.
				case 20:		// Facebook account details
					if( sAttribibuteName.equals( "tree" ) ) 
					{
						for( i = 0; i < atts.getLength(); ++i )
						{
							sAttribibuteName = atts.getLocalName( i ) ;
							String val = (String) atts.getValue( sAttribibuteName ) ;
							
							if( message.equals( "" ) == true )
							{
								if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
									message = val ;
							}
							if(sAttribibuteName.equalsIgnoreCase("api_type")){
			
								if(val.equalsIgnoreCase("md5")){
									md5Flag = true;
								}
							}
							
							if( message.equalsIgnoreCase("error") == true ) 
							{
								errorDesc = (String) atts.getValue( "desc" ) ;
							}
							else if( message.equals( "SUCCESS" ) == true )
							{
								successDesc = (String) atts.getValue( "desc" ) ;
								facebookId = (String) atts.getValue("facebook_id");
								facebookProfileName = (String) atts.getValue("facebook_profile_name");
								facebookDeviceId =  (String)atts.getValue("device_id");
							}
							responseFields.put( sAttribibuteName, val );
						}
						results.add( resultIndex, responseFields );
						resultIndex++;
					}
					else if( sAttribibuteName.equals( "item" ) )
					{
						// Items get the same status and md5 handling as the root and share
						// responseFields, so item attributes overwrite root values of the same
						// name.
						for( int index = 0; index < atts.getLength(); ++index )
						{
							sAttribibuteName = atts.getLocalName( index ) ;
							String val = (String) atts.getValue( sAttribibuteName ) ;
							if( message.equals( "" ) == true )
							{
								if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
									message = val ;
							}
							if(sAttribibuteName.equalsIgnoreCase("api_type")){
			
								if(val.equalsIgnoreCase("md5")){
									md5Flag = true;
								}
							}
							if( message.equalsIgnoreCase("error") == true ) 
							{
								errorDesc = (String) atts.getValue( "desc" ) ;
							}
							else if( message.equals( "SUCCESS" ) == true )
							{
								successDesc = (String) atts.getValue( "desc" ) ;
							}
							responseFields.put( sAttribibuteName, val );
						}
						results.add( resultIndex, responseFields );
						resultIndex++;
					}
				    break;

				// Account configure: the first attribute is the status, and ERROR or FAIL, matched
				// exactly, sets errorDesc.
				case 21:		// account configure response
					if( sAttribibuteName.equals( "accountconfigure" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
							{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
								
								if( message.equals( "" ) == true )
								{
							message = val ;
								}
						// These checks are case-sensitive, so a lower-case error status leaves
						// errorDesc unset.
						if( message.equals( "ERROR" ) == true || message.equals( "FAIL" ) == true ) 
								{
							errorDesc = (String) atts.getValue( "desc" ) ;
								}

						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
			    }
				break;

				// Same handling as mode 21 for an accountinfo root; mode 5 reads the same element
				// but also records successDesc.
				case 22:		// account info response
					if( sAttribibuteName.equals( "accountinfo" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
							{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
								
								if( message.equals( "" ) == true )
								{
							message = val ;
								}
						if( message.equals( "ERROR" ) == true || message.equals( "FAIL" ) == true ) 
								{
							errorDesc = (String) atts.getValue( "desc" ) ;
								}

						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
			    }
				break;

				// Sync account check: a SUCCESS status stores desc in syncMessage, and ERROR or
				// FAIL store it in errorDesc.
				case 23:		// sync account check response
					if( sAttribibuteName.equals( "syncaccountcheck" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
							{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
								
								if( message.equals( "" ) == true )
								{
							message = val ;
								}
						if( message.equals( "SUCCESS" ) == true )
								{
							syncMessage = (String) atts.getValue( "desc" ) ;
								}
						else if( message.equals( "ERROR" ) == true || message.equals( "FAIL" ) == true ) 
								{
							errorDesc = (String) atts.getValue( "desc" ) ;
								}

						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
			    }
				break;

			// Search results become a checksum index in cache. The tree root gives only status,
			// and any exception is logged through AppLogger without stopping the parse.
			case 24:
			try {
				// searchFiles response
				if (sAttribibuteName.equals("tree")) {
					for (int index = 0; index < atts.getLength(); ++index) {
						sAttribibuteName = atts.getLocalName(index);
						String val = (String) atts.getValue(sAttribibuteName);
						if (message.equals("")) {
							if (sAttribibuteName.equalsIgnoreCase("message") == true)
								message = val;
						}

						if (message.equalsIgnoreCase("error"))
							errorDesc = (String) atts.getValue("desc");
						else if (message.equals("SUCCESS"))
							successDesc = (String) atts.getValue("desc");


					}
				} else if (sAttribibuteName.equals("item")) {
					String chk = "";
					String restype = "";
					String path = "";
					String resname = "";
					String size = "";
					for (int index = 0; index < atts.getLength(); ++index) {
						sAttribibuteName = atts.getLocalName(index);
						String val = (String) atts.getValue(sAttribibuteName);
						if (sAttribibuteName.equals("restype")) {
							restype = val;
						} else if (sAttribibuteName.equals("chk")) {
							chk = val;
						} else if (sAttribibuteName.equals("path")) {
							path = val;
						} else if (sAttribibuteName.equals("resname")) {
							resname = val;
						} else if (sAttribibuteName.equals("size")) {
							size = val;
						}
					}

					// Folders and files whose checksum is NA are left out of the index.
					if (!restype.equals("0") && !chk.equalsIgnoreCase("NA")) {
						String fullPath = "";
						if (path.endsWith("/")) {
							fullPath = path + resname;
						} else {
							fullPath = path + "/" + resname;
						}

						// The folder key drops the last character of a non-root path: path /Docs/
						// and name A.txt give full path /docs/a.txt and folder /docs after
						// lowercasing.
						String pathOfItem = path;
						if (!path.equals("/")) {
							pathOfItem = path.substring(0, path.length() - 1);
						}
						String fullPathLC = fullPath.toLowerCase();
						String pathOfItemLC = pathOfItem.toLowerCase();

						// Records the checksum against the lowercase full path, so later lookups
						// must also use lowercase paths.
						cache.addMapping(chk, fullPathLC);

						// The folder's checksum list is extended, or started with this checksum.
						// Either way the file's own path gets a checksum and size pair from
						// AppUtils.makePair.
						if (cache.hasList(pathOfItemLC)) {
							ArrayList<String> listOfChecksums = cache.findList(pathOfItemLC);
							listOfChecksums.add(chk);
							cache.replaceList(pathOfItemLC, listOfChecksums);
							ArrayList<String> sizeAndChecksum = AppUtils.makePair(chk, size);
							cache.putList(fullPathLC, sizeAndChecksum);
						} else {
							ArrayList<String> listOfChecksums = new ArrayList<String>();
							listOfChecksums.add(chk);
							cache.replaceList(pathOfItemLC, listOfChecksums);
							ArrayList<String> sizeAndChecksum = AppUtils.makePair(chk, size);
							cache.putList(fullPathLC, sizeAndChecksum);
						}
					}
				}
			} catch (Exception e){
					AppLogger.appendLog(context, "Exception in XMLParser case 24. Parsing searchFiles API response exception is :: " + AppUtils.stackTraceToString(e));
				}
				break;
				// Folder checksum index: the tree root starts a fresh cache and sets currentPath,
				// and each item's path is built from currentPath and not from its own attributes.
				case 25:
			    if( sAttribibuteName.equals( "tree" ) )
			
				{
				    cache = new StringListStore();
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						if (sAttribibuteName.equalsIgnoreCase("path")){
							currentPath = val;
						}
											
						if( message.equals( "" ) == true )
						{
							if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
								message = val ;
						}
						if( message.equalsIgnoreCase("error") == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
					}
				}
			    else if( sAttribibuteName.equals( "item" ) )
				{
					String chk = "";
					String restype = "";
					String resname = "";
					for( int index = 0; index < atts.getLength(); ++index )
					{
						sAttribibuteName = atts.getLocalName( index ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						if( sAttribibuteName.equals( "restype" ) ) {
							restype = val;
						} else if(sAttribibuteName.equals( "chk" )) {
							chk = val;
						}  else if (sAttribibuteName.equals("resname")) {
							resname = val;
						}
					}

					// As in mode 24, folders and NA checksums are skipped; no per-file checksum
					// and size pair is stored in this mode.
					if( !restype.equals( "0" ) && ! chk .equalsIgnoreCase( "NA" )) {
						String fullPath = "";
						if (currentPath.endsWith("/")) {
							fullPath = currentPath + resname;
						} else {
							fullPath = currentPath + "/" + resname;
						}

						// The folder key is currentPath unchanged, only lowercased: currentPath
						// /Docs and name B.pdf give /docs/b.pdf under folder /docs.
						String pathOfItem = currentPath;
						String fullPathLC = fullPath.toLowerCase();
						String pathOfItemLC = pathOfItem.toLowerCase();

						cache.addMapping(chk, fullPathLC);

						if (cache.hasList(pathOfItemLC)) {
							ArrayList<String> listOfChecksums = cache.findList(pathOfItemLC);
							listOfChecksums.add(chk);
							cache.replaceList(pathOfItemLC, listOfChecksums);

						} else {
							ArrayList<String> listOfChecksums = new ArrayList<String>();
							listOfChecksums.add(chk);
							cache.replaceList(pathOfItemLC, listOfChecksums);

						}
					}
				}												

					break;
				// Fills checksumByPath and checksumListsByPath from items with restype 1. Those
				// maps exist only after parseChecksums, so this mode is meant to be driven through
				// it.
				case 26:

					if( sAttribibuteName.equals( "tree" ) ) {
						for (int index = 0; index < atts.getLength(); ++index) {
							sAttribibuteName = atts.getLocalName(index);
							String val = (String) atts.getValue(sAttribibuteName);
							if (message.equals("")) {
								if (sAttribibuteName.equalsIgnoreCase("message") == true)
									message = val;
							}

							if (message.equalsIgnoreCase("error"))
								errorDesc = (String) atts.getValue("desc");
							else if (message.equals("SUCCESS"))
								successDesc = (String) atts.getValue("desc");


						}

					} else if (sAttribibuteName.equals("item")) {
						String chk = "";
						String restype = "";
						String path = "";
						String resname = "";
						String size = "";
						for( int index = 0; index < atts.getLength(); ++index )
						{
							sAttribibuteName = atts.getLocalName( index ) ;
							String val = (String) atts.getValue( sAttribibuteName ) ;
							if( sAttribibuteName.equals( "restype" ) ) {
								restype = val;
							} else if( sAttribibuteName.equals( "path" ) ) {
								path = val;
							}  else if (sAttribibuteName.equals("resname")) {
								resname = val;
							} else if( sAttribibuteName.equals( "size" ) ) {
								size = val;
							}else if( sAttribibuteName.equals( "chk" ) ) {
								chk = val;
							}

						}
						if( restype.equals( "1" ) ) {
							String fullPath;

							if( path.endsWith( "/" ) )
								fullPath = path +  resname;
							else
								fullPath = path + "/" + resname;
							// Photo and video paths under device storage lose their storage
							// prefix, so their keys match the form used by local lookups.
							if( ( fullPath.contains( "External Storage" ) || fullPath.contains( "Internal Storage" ) )
									&& ( fullPath.contains( "Photos" ) || fullPath.contains( "Videos" ) ) ) {
								fullPath = BackupUtility.stripStoragePrefix( fullPath );
							}

							fullPath = fullPath.toLowerCase();
							// Keys are lowercase; for a repeated path, the later checksum replaces
							// the earlier one.
							checksumByPath.put( fullPath, chk );
							ArrayList<String> sizeAndChecksum;
							// The first item for a path starts a pair from checksum and size;
							// repeats go through AppUtils.addToMapList, which gets the existing
							// map to work from.
							if (!checksumListsByPath.containsKey(fullPath))
								sizeAndChecksum = AppUtils.makePair(chk, size);
							else {
								sizeAndChecksum = AppUtils
										.addToMapList(fullPath, checksumListsByPath, chk, size);
							}
							checksumListsByPath.put(fullPath, sizeAndChecksum);

						}
					}
					break;
				// Mirrors mode 20 for the other linked account: on SUCCESS the root gives its id,
				// profile name and device id, and items share responseFields.
				case 27:		// Instagram account details
					if( sAttribibuteName.equals( "tree" ) )
				{
					
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
								message = val ;
						}
						
						if(sAttribibuteName.equalsIgnoreCase("api_type")){
		
							if(val.equalsIgnoreCase("md5")){
								md5Flag = true;
							}
						}
						
						if( message.equalsIgnoreCase("error") == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;														
								instagramId = (String) atts.getValue("instagram_id");
								instagramProfileName = (String) atts.getValue("instagram_profile_name");
								instagramDeviceId =  (String)atts.getValue("device_id");
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				else if( sAttribibuteName.equals( "item" ) )
				{
					for( int index = 0; index < atts.getLength(); ++index )
					{
						sAttribibuteName = atts.getLocalName( index ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;						
						if( message.equals( "" ) == true )
						{
							if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
								message = val ;
						}
						if(sAttribibuteName.equalsIgnoreCase("api_type")){
		
							if(val.equalsIgnoreCase("md5")){
								md5Flag = true;
							}
						}
						
						if( message.equalsIgnoreCase( "error" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						
						responseFields.put( sAttribibuteName, val );
					}					
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				break;
			// Revert info: the first attribute is the status, and ERROR or FAIL, matched exactly,
			// copies desc into errorDesc.
			case 28:		// revertinfo response
				if( sAttribibuteName.equals( "revertinfo" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						if( message.equals( "ERROR" ) == true ||
								message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
							
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				
				break;
			// Reads only the tree root's status and descriptions; nothing is added to
			// responseFields or results.
			case 29:		// status only
				if( sAttribibuteName.equals( "tree" ) ) {
					for (int index = 0; index < atts.getLength(); ++index) {
						sAttribibuteName = atts.getLocalName(index);
						String val = (String) atts.getValue(sAttribibuteName);
						if (message.equals("")) {
							if (sAttribibuteName.equalsIgnoreCase("message") == true)
								message = val;
						}

						if (message.equalsIgnoreCase("error"))
							errorDesc = (String) atts.getValue("desc");
						else if (message.equals("SUCCESS"))
							successDesc = (String) atts.getValue("desc");


					}
				}
				break;


				// Like mode 25, but each item's path attribute replaces currentPath, and the file
				// key has its storage prefix removed for photos and videos while the folder key
				// keeps the raw path.
				case 30:
					if( sAttribibuteName.equals( "tree" ) ) {
						cache = new StringListStore();
						for (int index = 0; index < atts.getLength(); ++index) {
							sAttribibuteName = atts.getLocalName(index);
							String val = (String) atts.getValue(sAttribibuteName);

							if( message.equals( "" ) == true )
							{
								if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
									message = val ;
							}
							if( message.equalsIgnoreCase("error") == true )
							{
								errorDesc = (String) atts.getValue( "desc" ) ;
							}
							else if( message.equals( "SUCCESS" ) == true )
							{
								successDesc = (String) atts.getValue( "desc" ) ;
							}

						}
					} else if (sAttribibuteName.equals("item")) {
						String chk = "";
						String restype = "";

						String resname = "";
						String size = "";
						for (int index = 0; index < atts.getLength(); ++index) {
							sAttribibuteName = atts.getLocalName(index);
							String val = (String) atts.getValue(sAttribibuteName);
							if (sAttribibuteName.equals("restype")) {
								restype = val;
							}  else if (sAttribibuteName.equals("chk")) {
								chk = val;
							}  else if( sAttribibuteName.equals( "size" ) ) {
								size = val;
							} else if (sAttribibuteName.equals("resname")) {
								resname = val;
							} else if (sAttribibuteName.equalsIgnoreCase("path")) {
								// The path attribute is matched ignoring case here, unlike the
								// other attributes in this loop.
								currentPath = val;
							}

						}

						if (!restype.equals("0") && !chk.equalsIgnoreCase("NA")) {
							String fullPath = "";
							if (currentPath.endsWith("/")) {
								fullPath = currentPath + resname;
							} else {
								fullPath = currentPath + "/" + resname;
							}

							String pathOfItem = currentPath;

							String pathOfItemLC = pathOfItem.toLowerCase();

							String fullPath2;
							// Only paths that name device storage and Photos or Videos are
							// stripped; all others are stored as built, in lowercase.
							if( ( fullPath.contains( "External Storage" ) || fullPath.contains( "Internal Storage" ) )
									&& ( fullPath.contains( "Photos" ) || fullPath.contains( "Videos" ) ) ) {
								fullPath2 = BackupUtility.stripStoragePrefix( fullPath );
							} else {
								fullPath2 = fullPath;
							}
							fullPath2 = fullPath2.toLowerCase();
							cache.addMapping(chk, fullPath2);

							ArrayList<String> listOfChecksums;
							// The folder's checksum list is fetched or started, the checksum is
							// added, and the list is stored back under the lowercase folder path.
							if (cache.hasList(pathOfItemLC)) {
								listOfChecksums = cache.findList(pathOfItemLC);
							} else {
								listOfChecksums = new ArrayList<String>();
							}
							listOfChecksums.add(chk);
							cache.replaceList(pathOfItemLC, listOfChecksums);
							ArrayList<String> sizeAndChecksum = AppUtils.makePair(chk, size);
							cache.putList(fullPath2, sizeAndChecksum);
						}
					}
					break;

			// The first attribute is the status; FAIL and ERROR both set errorDesc, and SUCCESS
			// sets successDesc.
			case 31:
				if( sAttribibuteName.equals( "tree" ) ) 
				{
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						
						if( message.equals( "" ) == true )
						{
							message = val ;
						}
						if( message.equals( "FAIL" ) == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "ERROR" ) == true )
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						
						responseFields.put( sAttribibuteName, val );
					}
					results.add( resultIndex, responseFields );
					resultIndex++;
				}
				break;

			// Same structure as mode 25, but the index is built from sizes instead of checksums.
			case 32:
				if( sAttribibuteName.equals( "tree" ) )
				{
				    cache = new StringListStore();
					for( i = 0; i < atts.getLength(); ++i )
					{
						sAttribibuteName = atts.getLocalName( i ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						if (sAttribibuteName.equalsIgnoreCase("path")){
							currentPath = val;
						}
											
						if( message.equals( "" ) == true )
						{
							if( sAttribibuteName.equalsIgnoreCase( "message" ) ==  true )
								message = val ;
						}
						if( message.equalsIgnoreCase("error") == true ) 
						{
							errorDesc = (String) atts.getValue( "desc" ) ;
						}
						else if( message.equals( "SUCCESS" ) == true )
						{
							successDesc = (String) atts.getValue( "desc" ) ;
						}
					}
				}
			    else if( sAttribibuteName.equals( "item" ) )
				{
					// the file size takes the place of the checksum here
					String size = "";
					String restype = "";
					String resname = "";
					for( int index = 0; index < atts.getLength(); ++index )
					{
						sAttribibuteName = atts.getLocalName( index ) ;
						String val = (String) atts.getValue( sAttribibuteName ) ;
						if( sAttribibuteName.equals( "restype" ) ) {
							restype = val;
						} else if(sAttribibuteName.equals( "size" )) {
							size = val;
						}  else if (sAttribibuteName.equals("resname")) {
							resname = val;
						}
					}

					// Folders and items whose size is NA are left out; each kept size is mapped to
					// the lowercase full path and added to its folder's size list.
					if( !restype.equals( "0" ) && ! size .equalsIgnoreCase( "NA" )) {
						String fullPath = "";
						if (currentPath.endsWith("/")) {
							fullPath = currentPath + resname;
						} else {
							fullPath = currentPath + "/" + resname;
						}

						String pathOfItem = currentPath;
						String fullPathLC = fullPath.toLowerCase();
						String pathOfItemLC = pathOfItem.toLowerCase();

						cache.addMapping(size, fullPathLC);

						if (cache.hasList(pathOfItemLC)) {
							ArrayList<String> listOfSizes = cache.findList(pathOfItemLC);
							listOfSizes.add(size);
							cache.replaceList(pathOfItemLC, listOfSizes);

						} else {
							ArrayList<String> listOfSizes = new ArrayList<String>();
							listOfSizes.add(size);
							cache.replaceList(pathOfItemLC, listOfSizes);

						}
					}
				}
				break;

			// Modes without a case, such as 12 and 13, ignore every element.
			default:
				break;
		}
		
	}
	
}
