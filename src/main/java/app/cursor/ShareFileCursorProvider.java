/*
 * Loads the rows of a shared-items view from the local FileReferenceStore, and when the stored
 * query comes back empty, fills the store from remote servers and queries again. At the top share
 * level it builds lists of folder and file paths, either from JSON passed in (sync mode) or from a
 * share-key validation response, then asks the server which folders still exist and which files
 * have properties. It writes each surviving item as a 16-column record through
 * AppUtils.insertShareRecord. Below the top level it lists a single folder instead. Server
 * addresses, the share token, the session and the login cookie pass between steps through
 * SharedPreferences, so validateDesktopShare must run before loginShareSession, and that before
 * any cookie-based request.
 */
package app.cursor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.DeviceListParser;
import app.util.FileReferenceStore;

/**
 * Every field below is per-instance state filled during one loadInBackground pass; nothing in this
 * class clears folderPaths, filePaths or hasUnderscoreName, so they keep whatever earlier calls
 * added.
 */
@SuppressLint("NewApi")
public class ShareFileCursorProvider extends BaseCursorLoader {
	
	/**
	 * Store that both the cached query and the record inserts work against; the save methods
	 * recreate it from the context if it is null.
	 */
	FileReferenceStore database = null;
	/**
	 * SQL passed with queryArgument to queryShares for both the first lookup and the re-query
	 * after a download.
	 */
	String rawQuery = null;
	String shareKey = null;
	String selection = null;
	/**
	 * Outcome string of the last network step, read by callers through getResult; it starts empty
	 * so the equalsIgnoreCase checks in loadInBackground never see null when a step is skipped.
	 */
	String result = "";
	/**
	 * sharePassword is posted as share_pwd when validating a desktop share; remotePath is the
	 * folder listed when the view is below the top share level.
	 */
	String sharePassword = "", remotePath = "";
	Context context = null;
	/**
	 * Folder paths (restype or resourceType "0"); parseDeleteResponse removes any whose existence
	 * check reports ERROR, so only the remaining entries are saved as folder rows.
	 */
	ArrayList<String> folderPaths = new ArrayList<String>();
	/**
	 * File paths; these decide which paths are posted in the file-properties requests.
	 */
	ArrayList<String> filePaths = new ArrayList<String>();
	/**
	 * errorDesc holds the desc text from the last share validation response and is compared
	 * against "same user" in loadInBackground.
	 */
	String errorDesc = "", lastMessage = "";
	/**
	 * hasUnderscoreName becomes true when a collected path contains an underscore, and then
	 * triggers a device-list download before records are saved; validateShare turns the share-key
	 * validation request on.
	 */
	boolean hasUnderscoreName = false, validateShare = false;
	/**
	 * JSON array of shared items used in sync mode; each element must carry path and restype, plus
	 * device_id when the dedup setting is "yes" and the sync server is not used.
	 */
	String jsonData = "";
	/**
	 * syncMode selects the account's own credentials instead of the share cookie; useSyncServer
	 * selects which stored server address is copied into shareevsserver.
	 */
	boolean syncMode = false, useSyncServer = false;
	String queryArgument = null;
	/**
	 * Maps a device id to the paths shared from it, files and folders together; it stays null
	 * until parseDesktopShareLogin succeeds.
	 */
	HashMap<String, ArrayList<String>> folderMap =  null;

	/**
	 * The Boolean parameters are unboxed into primitive fields, so passing null throws
	 * NullPointerException. jsonData keeps its empty default here, so a sync-mode top-level load
	 * fails to parse it and collects no items.
	 */
	public ShareFileCursorProvider(Context context, FileReferenceStore database, String rawQuery, String shareKey, String sharePassword, String remotePath, Boolean validateShare, Boolean syncMode, String selection) {
		super(context);
		this.database = database;
		this.rawQuery = rawQuery;
		this.shareKey = shareKey;
		this.context = context;
		this.sharePassword = sharePassword;
		this.remotePath = remotePath;
		this.validateShare = validateShare;
		this.syncMode = syncMode;
		queryArgument = selection;
	}
	
	/**
	 * Same as the shorter constructor, but also takes the sync-mode JSON list and whether to use
	 * the sync server address; selection goes to queryArgument, not to the selection field.
	 */
	public ShareFileCursorProvider(Context context, FileReferenceStore database, String rawQuery, String shareKey, String sharePassword, String remotePath, Boolean validateShare, Boolean syncMode, String jsonData, boolean useSyncServer, String selection) {
		super(context);
		this.database = database;
		this.rawQuery = rawQuery;
		this.shareKey = shareKey;
		this.context = context;
		this.sharePassword = sharePassword;
		this.remotePath = remotePath;
		this.validateShare = validateShare;
		this.syncMode =  syncMode;
		this.jsonData = jsonData;
		this.useSyncServer = useSyncServer;
		this.queryArgument = selection;
	}
	
	/**
	 * The rows of the share path already stored on the device.
	 */
	@Override
	protected Cursor queryCursor() {
		return database.queryShares(rawQuery, queryArgument);
	}

	@Override
	public Cursor loadInBackground() {
		// The network is touched only when this cached query exists and has no rows; a null cursor
		// or one with rows goes straight to the final return with result "SUCCESS".
		Cursor cursor = database.queryShares(rawQuery, queryArgument);
		if(cursor != null && cursor.getCount() <= 0) {
			// A level of zero or less means the user is at the root of the share, where the shared
			// items themselves must be fetched; a higher level means browsing inside one of them.
			int level = AppUtils.getShareLevel(context);
			int index = 0;
			String deviceId = "";
			if(level <= 0) {
				// Top level of the share: fetch the shared items from the server
				if(syncMode) {
					// Copies either the sync server address or the main server name into
					// shareevsserver; checkFileExists, browseFolder and getSyncFileListProperties
					// compare that value with the sync server address to choose which credentials
					// to send.
					SharedPreferences prefs = AppPrefs.getPreferences();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("shareevsserver", prefs.getString(useSyncServer ? "idrive_sync_server_address" : "servername", ""));
					// commit writes synchronously, so the later requests in this same pass read
					// the new address.
					editor.commit();
					try {
						// An empty or malformed jsonData throws here; the catch below only prints
						// it, leaving both path lists empty, so no folder or file request is made.
						JSONArray jsn = new JSONArray(jsonData);
						deviceId = "";
						// index is declared outside the loop and starts at zero; each element is
						// read in turn.
						for(; index < jsn.length(); index++) {
							try {
								JSONObject item = jsn.getJSONObject(index);
								String path = item.getString("path");
								String restype = item.getString("restype");
								// device_id is read only under dedup without the sync server. A
								// missing key throws before the path is added, so that whole item
								// is dropped, and deviceId keeps the last value read; that value
								// is then used for every later request in this pass.
								if(AppUtils.getDedupSetting(context).equalsIgnoreCase("yes") && !useSyncServer) {
									deviceId = item.getString("device_id");
									if(deviceId == null)
										deviceId = "";
								}
								// restype "0" marks a folder; any other value, including
								// unexpected ones, is treated as a file.
								if(restype.equals("0"))
									folderPaths.add(path);
								else
									filePaths.add(path);
								// An underscore counts only when no device id was found, e.g.
								// "/my_docs" with deviceId "" sets the flag, but with deviceId
								// "d1" it does not.
								if(path.indexOf("_") != -1 && deviceId.isEmpty())
									hasUnderscoreName = true;
							} catch(Exception exc) {
								// A failing element is skipped and the loop continues with the
								// next one.
								Log.e("", "");
							}
						}
					} catch(JSONException jsonexc) {
						jsonexc.printStackTrace();
					}
					// The device-list download returns the parser's description on error, which
					// may be "INVALID PASSWORD"; that text stops the load below.
					if(hasUnderscoreName)
						result = downloadShareFile(shareKey, syncMode);
					// Returning the still-open empty cursor leaves the message in result for the
					// caller to show.
					if(result.equalsIgnoreCase("INVALID PASSWORD"))
						return cursor;
					if(folderPaths.size() > 0) {
						if(result.equalsIgnoreCase("INVALID PASSWORD"))
							return cursor;
						// checkFileExists prunes folderPaths to folders the server reports as
						// existing, so saveFolderRecords must run after it to save only those.
						result = checkFileExists(shareKey, deviceId);
						saveFolderRecords(deviceId);
					}
					if(filePaths.size() > 0) {
						// File rows come from a separate properties request; its message replaces
						// the folder result in result.
						result = getSyncFileListProperties(shareKey, syncMode, deviceId);
					}
				} else {
					// When validation is off, result keeps its initial empty string, which passes
					// both checks below.
					if(validateShare)
						result = validateShare(shareKey);
					// The load stops only for an "ERROR" result whose description is "same user",
					// or for an "access denied" result; other results continue to the
					// desktop-share validation.
					if(result.equalsIgnoreCase("ERROR")) {
						if(errorDesc.equalsIgnoreCase("same user"))
							return cursor;
					} else if(result.equalsIgnoreCase("access denied")) {
						return cursor;
					}
					// On SUCCESS this stores the session, token, server and username in
					// preferences and fills folderMap, folderPaths and filePaths; any other
					// message returns the empty cursor.
					result = validateDesktopShare(shareKey);
					if(!result.equalsIgnoreCase("SUCCESS"))
						return cursor;
					// Exchanges the stored token and session for a cookie saved in "sharecookie",
					// which every later share-mode request sends.
					result = loginShareSession();
					// folderMap is non-null here because validateDesktopShare only returns SUCCESS
					// after parseDesktopShareLogin has created it.
					if(hasUnderscoreName && folderMap.size() <= 0)
						downloadShareFile(shareKey, syncMode);
					// The existence check prunes folderPaths first, and saveFolderMapRecords saves
					// only map entries still present in it, so the order of these two calls
					// matters.
					if(folderPaths != null && folderPaths.size() > 0) {
						checkSharedFilesExist(shareKey, folderMap);
						saveFolderMapRecords(folderMap);
					}
					if(filePaths != null && filePaths.size() > 0) {
						// syncMode is false on this branch, so the file records are saved without
						// a device-name prefix.
						result = getFileListProperties(shareKey, syncMode, folderMap);
					}
				}
				// The empty cursor is closed and the query rerun, so the caller receives the rows
				// just inserted.
				cursor.close();
				return database.queryShares(rawQuery, queryArgument);
			}
			if(cursor.getCount() <= 0) {
				// Inside a shared folder: browse its contents
				if(syncMode && AppUtils.getDedupSetting(context).equalsIgnoreCase("yes") && !useSyncServer) {
					// Under dedup in sync mode, the device id for the folder listing comes from
					// the passed JSON; a parse failure leaves jsn null and the loop below does
					// nothing.
					JSONArray jsn;
					try {
						jsn = new JSONArray(jsonData);
					} catch(JSONException jsonexc) {
						jsonexc.printStackTrace();
						jsn = null;
					}
					deviceId = "";
					// Each element overwrites deviceId, so the last readable device_id wins; an
					// element without one keeps the previous value.
					for(; jsn != null && index < jsn.length(); index++) {
						try {
							deviceId = jsn.getJSONObject(index).getString("device_id");
							if(deviceId == null)
								deviceId = "";
						} catch(Exception exc) {
							
						}
					}
				} else {
					// Outside that case, the device id is looked up from the folder's own name and
					// parent path, which are derived from remotePath.
					String folderName, parentPath;
					// Example with a trailing slash: "/A/B/" trims to "/A/B", folderName "B",
					// parentPath "/A/". Without one, "/A/B" gives the same "B" and "/A/".
					if(remotePath.endsWith("/")) {
						String trimmed = remotePath.substring(0, remotePath.length() - 1);
						folderName = trimmed.substring(trimmed.lastIndexOf("/") + 1);
						parentPath = remotePath.substring(0, remotePath.lastIndexOf(folderName + "/"));
					} else {
						folderName = remotePath.substring(remotePath.lastIndexOf("/") + 1);
						parentPath = remotePath.substring(0, remotePath.lastIndexOf(folderName));
					}
					deviceId = AppUtils.findDeviceId(context, folderName, parentPath);
				}
				// Lists remotePath on the server and inserts one row per entry; syncMode is passed
				// into a parameter that browseFolder does not read.
				result = browseFolder(remotePath, syncMode, deviceId);
				cursor.close();
				return database.queryShares(rawQuery, queryArgument);
			}
		}
		// Reached when the cursor is null or already has rows, so nothing needed fetching.
		result = "SUCCESS";
		return cursor;
	}
	
	/**
	 * Saves one folder row. It splits the path into name and parent, works out whether the item or
	 * its parent matches a known device identifier, and inserts a record with empty size, version
	 * and date fields.
	 */
	void saveFileRecord(String remotePath, String resType, String deviceId) {
		try {
			// In sync mode with a device id, the path gets the device's display name as its first
			// segment, e.g. "/Work" on device "PC1" becomes "/PC1/Work".
			if(syncMode && !deviceId.isEmpty()) {
				String dName = AppUtils.getDeviceName(deviceId, DeviceList.getDevices(context));
				remotePath = "/" + dName + remotePath;
			}
			int index = 0; 
			String remoteName = "", parentPath = "";
			// Example: "/Docs/Work/" trims to "/Docs/Work", so remoteName is "Work" and index is
			// where "Work/" starts (6), giving parentPath "/Docs/".
			if(remotePath.endsWith("/")) {
				remoteName = remotePath.substring(0, remotePath.length()-1);
				remoteName = remoteName.substring(remoteName.lastIndexOf("/") + 1);
				index = remotePath.lastIndexOf(remoteName + "/");
			} else {
				remoteName = remotePath.substring(remotePath.lastIndexOf("/") + 1);
				// Without a trailing slash, "/Docs/Work" gives remoteName "Work" and index 6, the
				// same parent as above.
				index = remotePath.lastIndexOf(remoteName);
			}
			parentPath = remotePath.substring(0, index);
			String ppFolder = "";
			// The root parent stays "/"; otherwise ppFolder is the parent's last segment, e.g.
			// "/Docs/" gives "Docs".
			if(parentPath.equals("/")) {
				ppFolder = "/";
			} else {
				// A path without any "/", such as "abc", gives parentPath "" here, and
				// substring(0, -1) throws; the catch below then skips the record.
				ppFolder = parentPath.substring(0, parentPath.length()-1);
				ppFolder = ppFolder.substring(ppFolder.lastIndexOf("/") + 1);
			}
			
			ArrayList<String> shareRecord = new ArrayList<String>();
			String isShareItem = "", isShareDir = "folder", referencedFolder = "noname";
			
			// An empty device id selects the alternate device list; otherwise the device list for
			// this context is used.
			ArrayList<java.util.Hashtable<String, String>> devices = null;
			if(deviceId.isEmpty())
				devices = DeviceList.getAltDevices();
			else 
				devices = DeviceList.getDevices(context);
			if(devices != null) {
				// At the root, the item itself is checked against the device identifiers; deeper
				// down, its parent folder name is checked instead. The referencing folder always
				// comes from the full path.
				if(parentPath.equals("/")) {
					if(AppUtils.containsAnyIdentifier(parentPath + remoteName, devices)) {
						isShareItem = "1";
						isShareDir = AppUtils.findType(parentPath + remoteName, devices);
						referencedFolder = AppUtils.findReferencingFolder(parentPath + remoteName, devices);
					} else {
						isShareItem = "0";
					}
				} 
				else { 
					if(AppUtils.containsAnyIdentifier(ppFolder, devices)) {
						isShareItem = "1";
						isShareDir = AppUtils.findType(ppFolder, devices);
						referencedFolder = AppUtils.findReferencingFolder(parentPath + remoteName, devices);
					} else {
						isShareItem = "0";
					}
				} 
			} else {
				isShareItem = "0";
			}
			
			// Positions 0 to 15 must stay in this order for insertShareRecord: name, type, size,
			// parent, version, modified date, today's date, "/", thumbnail flag, share-item flag,
			// "0", share type, name again, referencing folder, device id and checksum ("NA" for
			// folders).
			shareRecord.add(0, remoteName);
			shareRecord.add(1, resType);
			shareRecord.add(2, "");
			shareRecord.add(3, parentPath);
			shareRecord.add(4, "");
			shareRecord.add(5, "");
			shareRecord.add(6, AppUtils.formatDate("yyyy-MM-dd"));
			shareRecord.add(7, "/");
			shareRecord.add(8, "");
			shareRecord.add(9, isShareItem);
			shareRecord.add(10, "0");
			shareRecord.add(11, isShareDir);
			shareRecord.add(12, remoteName);
			shareRecord.add(13, referencedFolder);
			shareRecord.add(14, deviceId);
			shareRecord.add(15, "NA");
						
			// This only makes sure the field is non-null for later queries; the insert itself goes
			// through AppUtils with the context.
			if(database == null) 
				database = new FileReferenceStore(context);
			AppUtils.insertShareRecord(shareRecord, context);
		}
		catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Saves one file or folder row from a file-properties response. isPrimary controls whether the
	 * device name is prefixed to the path. Nothing here is caught, so a runtime error propagates
	 * out of parseFileListProperties to the calling request method.
	 */
	void saveSharedFile(String remotePath, String resType, String fileSize, String version, String lmd, String thumbnail, String deviceId, boolean isPrimary, String size_or_checksum) {
		if(!deviceId.isEmpty()) {
			// Only the primary case changes the path, e.g. "/a.txt" on device "PC1" becomes
			// "/PC1/a.txt".
			if(isPrimary) {
				String dName = AppUtils.getDeviceName(deviceId, DeviceList.getDevices(context));
				remotePath = "/" + dName + remotePath;
			} else {
				AppUtils.getDeviceName(deviceId, DeviceList.getAltDevices());
			}
		}
		
		int index = 0; 
		String remoteName = "", parentPath = "";
		// Same name and parent split as saveFileRecord: "/F/a.txt" gives remoteName "a.txt" and
		// parentPath "/F/".
		if(remotePath.endsWith("/")) {
			remoteName = remotePath.substring(0, remotePath.length()-1);
			remoteName = remoteName.substring(remoteName.lastIndexOf("/") + 1);
			index = remotePath.lastIndexOf(remoteName + "/");
		} else {
			remoteName = remotePath.substring(remotePath.lastIndexOf("/") + 1);
			index = remotePath.lastIndexOf(remoteName);
		}
		parentPath = remotePath.substring(0, index);
		
		ArrayList<String> shareRecord = new ArrayList<String>();
		// For files the server marked with thumbnail "n", a known image extension (compared
		// case-insensitively) still sets the flag to "Y".
		if(resType.equals("1") && thumbnail.equalsIgnoreCase("n")) {
			String ext = AppUtils.getFileExtension(remoteName);
			if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("bmp") 
					|| ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("tiff") || ext.equalsIgnoreCase("jfif")
					|| ext.equalsIgnoreCase("HEIC") || ext.equalsIgnoreCase("HEIF") || ext.equalsIgnoreCase("AVCI") || ext.equalsIgnoreCase("NEF")) {
				thumbnail = "Y";
			}
		}
		// Same 16-column order as saveFileRecord, with the server's size, version, date and
		// checksum filled in, the share flags "0" and the referencing folder "noname".
		shareRecord.add(0, remoteName);
		shareRecord.add(1, resType);
		shareRecord.add(2, fileSize);
		shareRecord.add(3, parentPath);
		shareRecord.add(4, version);
		shareRecord.add(5, lmd);
		shareRecord.add(6, AppUtils.formatDate("yyyy-MM-dd"));
		shareRecord.add(7, "/");
		shareRecord.add(8, thumbnail);
		shareRecord.add(9, "0");
		shareRecord.add(10, "0");
		shareRecord.add(11, "");
		shareRecord.add(12, "");
		shareRecord.add(13, "noname");
		shareRecord.add(14, deviceId);
		shareRecord.add(15, size_or_checksum);
				
		// Ensures the field is non-null; the insert goes through AppUtils.
		if(database == null) 
			database = new FileReferenceStore(context);
		AppUtils.insertShareRecord(shareRecord, context);
	
	}
	
	/**
	 * Saves one entry from a folder listing. Unlike the other save methods, column 7 holds the
	 * parent folder's remote name followed by its display name instead of "/".
	 */
	void saveBrowsedEntry(String remotePath, String resType, String fileSize, String version, String lmd, String thumbnail, String deviceId, String size_or_checksum) {
		// In sync mode with a device id, the device name is prefixed, as in saveFileRecord.
		if(syncMode && !deviceId.isEmpty()) {
			String dName = AppUtils.getDeviceName(deviceId, DeviceList.getDevices(context));
			remotePath = "/" + dName + remotePath;
		}
		
		int index = 0; 
		String remoteName = "", parentPath = "";
		// First split: "/A/B/c.txt" gives remoteName "c.txt" and parentPath "/A/B/".
		if(remotePath.endsWith("/")) {
			remoteName = remotePath.substring(0, remotePath.length()-1);
			remoteName = remoteName.substring(remoteName.lastIndexOf("/") + 1);
			index = remotePath.lastIndexOf(remoteName + "/");
		} else {
			remoteName = remotePath.substring(remotePath.lastIndexOf("/") + 1);
			index = remotePath.lastIndexOf(remoteName);
		}
		parentPath = remotePath.substring(0, index);
		String displayName = "";
		// Second split on the parent: "/A/B/" gives displayName "B", and index is where "B/"
		// starts (3), so grandParentPath is "/A/".
		if(parentPath.endsWith("/")) {
			displayName = parentPath.substring(0, parentPath.length() - 1);
			displayName = displayName.substring(displayName.lastIndexOf("/") + 1);
			index = parentPath.lastIndexOf(displayName + "/");
		} else {
			displayName = parentPath.substring(parentPath.lastIndexOf("/") + 1);
			index = parentPath.lastIndexOf(displayName);
		}
		String grandParentPath = parentPath.substring(0, index);
		// pp becomes the remote name that AppUtils resolves for "B" under "/A/", followed by "B/".
		String pp = 	AppUtils.getRemoteName(context, displayName, grandParentPath);
		pp = pp + displayName + "/";
		
		ArrayList<String> shareRecord = new ArrayList<String>();
		// Same image-extension rule as saveSharedFile for files without a server thumbnail.
		if(resType.equals("1") && thumbnail.equalsIgnoreCase("n")) {
			String ext = AppUtils.getFileExtension(remoteName);
			if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("bmp") 
					|| ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("tiff") || ext.equalsIgnoreCase("jfif")
					|| ext.equalsIgnoreCase("HEIC") || ext.equalsIgnoreCase("HEIF") || ext.equalsIgnoreCase("AVCI") || ext.equalsIgnoreCase("NEF")) {
				thumbnail = "Y";
			}
		}
		// Same 16-column order, with pp in position 7.
		shareRecord.add(0, remoteName);
		shareRecord.add(1, resType);
		shareRecord.add(2, fileSize);
		shareRecord.add(3, parentPath);
		shareRecord.add(4, version);
		shareRecord.add(5, lmd);
		shareRecord.add(6, AppUtils.formatDate("yyyy-MM-dd"));
		shareRecord.add(7, pp);
		shareRecord.add(8, thumbnail);
		shareRecord.add(9, "0");
		shareRecord.add(10, "0");
		shareRecord.add(11, "");
		shareRecord.add(12, "");
		shareRecord.add(13, "noname");
		shareRecord.add(14, deviceId);
		shareRecord.add(15, size_or_checksum);
				
		if(database == null) 
			database = new FileReferenceStore(context);
		AppUtils.insertShareRecord(shareRecord, context);
	}
	
	//Login on EVS Server 
	String loginShareSession() {
		// Reads the token, session and server that parseDesktopShareLogin stored, so it only works
		// after a successful validateDesktopShare.
		SharedPreferences prefs = AppPrefs.getPreferences();
		String shareToken = prefs.getString("sharetoken", "");
		String shareSession = prefs.getString("sharesession", "");
		String server = prefs.getString("shareevsserver", "");
		// An empty stored server still yields a URL string here; any resulting failure is turned
		// into a message by the catches below.
		String evsServer = "https://"+ server + "/sc/evs/tokenLogin";
		try {
			String resultStr = postTokenLogin(evsServer, shareToken, shareSession);
			return resultStr;
		} 
		catch(IOException exc) {
			 // postTokenLogin converts every failure into an IOException, so this branch returns
			 // the no-internet message for them.
			 return AppUtils.getNoInternetMessage(context);
		 }catch(Exception exc) {
			 // String.valueOf turns a null message into "null", so the contains check never
			 // throws.
			 String message = exc.getMessage();
			 if(String.valueOf(message).contains("Connection refused"))
				 return "ACCOUNT IS UNDER MAINTENANCE";
			 return context.getResources().getString(R.string.server_error_connection_msg);
		 }
	}
	
	/**
	 * Posts the token and session id as a form and stores the first Set-Cookie header value. It
	 * returns "SUCCESS" once the exchange completes, whatever status the server sent; any failure
	 * is rethrown as an IOException carrying a non-null message.
	 */
	private String postTokenLogin(String address, String shareToken, String shareSession) throws IOException {
		String resultStr = "";
        URL url = new URL(address);
        try {
        	// URLEncoder with UTF-8 escapes characters such as "&" and "=" in the token, so they
        	// cannot split the form fields.
        	String postString = 
        			"token=" + URLEncoder.encode(shareToken, "UTF-8") + 
            		"&sid=" + URLEncoder.encode(shareSession, "UTF-8");

        	
            // The cast holds because the address is always built with an https scheme.
            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
            try {
            	// Each of the four key and certificate errors from building the socket factory
            	// becomes the same client-certificate message.
            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

            } catch (CertificateException e1) {
            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e1) {
            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e1) {
            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e1) {
            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            // Request options must be set before getOutputStream, which starts the request.
            con.setRequestMethod("POST"); 
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            con.setRequestProperty("Accept-Encoding", "gzip");
            con.setUseCaches(false);
            

			String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
			con.setRequestProperty("User-Agent", appName);

            con.setDoInput(true);
            con.setDoOutput(true);
            
            // writeBytes keeps only the low byte of each char; the URL-encoded form body is ASCII,
            // so no data is lost.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            wr.writeBytes(postString);
            wr.flush();
            wr.close();
            con.connect();
            
            //Login cookie is stored in shared preferences
            Map<String, List<String>> map = con.getHeaderFields();
            List<String> cookievals = map.get("Set-Cookie");
            // Without a Set-Cookie header the previously stored cookie stays in place.
            if(cookievals != null && !cookievals.isEmpty()) {
            String cookieval = cookievals.get(0);
            int startIndex = cookieval.lastIndexOf("="), endIndex = cookieval.lastIndexOf(";");
            String sessionid = cookieval.substring(startIndex + 1, Math.max(endIndex, startIndex + 1));
            SharedPreferences prefs = AppPrefs.getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            // The whole first header value, attributes included, is stored and later sent back as
            // the Cookie header.
            editor.putString("sharecookie", cookieval);
            editor.commit();
            }
    			resultStr = "SUCCESS";
        } catch (ClientProtocolException cpexc) {
        	throw new IOException(AppUtils.getNoInternetMessage(context));
		} catch (IOException exc) {
			String message = exc.getMessage();
			if(message != null)
				throw new IOException(message);
			else 
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		}
		return resultStr; 
    } 
	
	// Downloading Users DeviceList.xml from Server
	
			private InputStream openDownloadStream(String urlAddress, String cookieval, String username) throws IOException {
				// Requests the share owner's device-list file from a fixed folder, authenticated
				// only by the share cookie, and returns the response body stream.
				String path = "/backup_restore_logs_do_not_delete/" + username + "_DeviceList.xml";
				try {
		        	// json=yes is sent along with the file path p.
		        	String postString = 
		        			"p=" + URLEncoder.encode(path, "UTF-8") + 
		        			"&json=" + URLEncoder.encode("yes", "UTF-8");
		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            try {
		            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

		            } catch (CertificateException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (NoSuchAlgorithmException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyStoreException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyManagementException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            }
		            con.setRequestMethod("POST"); 
		            con.setRequestProperty("Cookie",cookieval);
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            // getInputStream throws for an error status; the catch below rethrows every
		            // IOException, FileNotFoundException included, as a plain IOException, so
		            // callers only see the message.
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					// The body is unzipped only when the server says it used gzip; the caller must
					// close the returned stream.
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
			
			private InputStream openSyncDownloadStream(String urlAddress, String username, String password, String encodedKey) throws IOException {
				// Same request as openDownloadStream, but for the user's own list, authenticated
				// with username and password in the form instead of a cookie.
				String path = "/backup_restore_logs_do_not_delete/" + username + "_DeviceList.xml";
				try {
		        	String postString = 
		        			"uid=" + URLEncoder.encode(username, "UTF-8") +
		    				"&pwd=" + URLEncoder.encode(password, "UTF-8") + 
		        			"&p=" + URLEncoder.encode(path, "UTF-8") +
		        			"&json=" + URLEncoder.encode("yes", "UTF-8");
		        	// The private key is sent only when one is stored.
		        	if(!encodedKey.equals("")) {
		        		postString += "&pvtkey=" + URLEncoder.encode(encodedKey, "UTF-8");
		        	}
		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            try {
		            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

		            } catch (CertificateException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (NoSuchAlgorithmException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyStoreException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyManagementException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            }
		            con.setRequestMethod("POST"); 
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
			
			// For Files 
			
			private InputStream openFileListPropertiesStream(String urlAddress, String cookieval, HashMap<String, ArrayList<String>> folderMap) throws IOException {
				// Builds a file-properties request that groups paths by device: for each key it
				// adds the paths that are in filePaths, then that key's device_id.
				try {
		        	String postString =  "json=" + URLEncoder.encode("yes", "UTF-8");
		        	
					// Example: {"d1": ["/a.txt", "/F"]} with filePaths ["/a.txt"] gives
					// "json=yes&p=%2Fa.txt&device_id=d1". HashMap order is unspecified, so device
					// groups may come in any order.
					for(String key : folderMap.keySet()) {
						ArrayList<String> list = folderMap.get(key);
						for(String str : list) {
							if(filePaths.contains(str))
								postString += "&p=" + URLEncoder.encode(str, "UTF-8");
						}
						postString += "&device_id=" + URLEncoder.encode(key, "UTF-8");
					}
		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            try {
		            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

		            } catch (CertificateException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (NoSuchAlgorithmException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyStoreException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyManagementException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            }
		            con.setRequestMethod("POST"); 
		            con.setRequestProperty("Cookie",cookieval);
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
			
			// For Folders
			
			private InputStream openShareFileListStream(String urlAddress, String cookieval) throws IOException {
				// Posts every folder path for an existence check using only the share cookie; no
				// device id is sent.
				try {
		        	// The body begins with "&", giving an empty first field before json.
		        	String postString =  "&json=" + URLEncoder.encode("yes", "UTF-8");
		        	
					for(String str : folderPaths) {
						postString += "&p=" + URLEncoder.encode(str, "UTF-8");
					}
		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            try {
		            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

		            } catch (CertificateException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (NoSuchAlgorithmException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyStoreException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyManagementException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            }
		            con.setRequestMethod("POST"); 
		            con.setRequestProperty("Cookie",cookieval);
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
			
			/**
			 * Same grouping as openFileListPropertiesStream, but keeps only paths present in
			 * folderPaths, so file paths in the map are left out.
			 */
			private InputStream openShareFolderStream(String urlAddress, String cookieval, HashMap<String, ArrayList<String>> folderMap) throws IOException {
				try {
		        	String postString =  "&json=" + URLEncoder.encode("yes", "UTF-8");
		        	
					for(String key : folderMap.keySet()) {
						ArrayList<String> list = folderMap.get(key);
						for(String str : list) {
							if(folderPaths.contains(str))
								postString += "&p=" + URLEncoder.encode(str, "UTF-8");
						}
						postString += "&device_id=" + URLEncoder.encode(key, "UTF-8");
					}
		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            try {
		            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

		            } catch (CertificateException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (NoSuchAlgorithmException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyStoreException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyManagementException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            }
		            con.setRequestMethod("POST"); 
		            con.setRequestProperty("Cookie",cookieval);
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
			
			// For Folders 
			
			private InputStream openSyncExistsStream(String urlAddress, String username, String password, String enc_password, String deviceId) throws IOException {
				// Existence check for the account's own folders: credentials, all of folderPaths,
				// then the private key and device id when each is non-empty.
				try {
					String postString = "uid=" + URLEncoder.encode(username, "UTF-8") +
					                    "&pwd=" + URLEncoder.encode(password, "UTF-8") + 
					                    "&json=" + URLEncoder.encode("yes", "UTF-8");
					for(String str : folderPaths) {
						postString += "&p=" + URLEncoder.encode(str, "UTF-8");
					}
					if(!enc_password.equals("")) {
						String enc = URLEncoder.encode(enc_password, "UTF-8");
						postString += "&pvtkey=" + enc;
					}
					if(!deviceId.isEmpty()) {
						postString += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
					}
					
		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            try {
		            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

		            } catch (CertificateException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (NoSuchAlgorithmException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyStoreException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyManagementException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            }
		            con.setRequestMethod("POST"); 
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
			
			// For Files 
			
			private InputStream openSyncFileListStream(String urlAddress, String username, String password, String enc_password, String deviceId) throws IOException {
				// Same form as openSyncExistsStream, but posts filePaths for the file-properties
				// request.
				try {
					String postString = "uid=" + URLEncoder.encode(username, "UTF-8") +
					                    "&pwd=" + URLEncoder.encode(password, "UTF-8") + 
					                    "&json=" + URLEncoder.encode("yes", "UTF-8");
					for(String str : filePaths) {
						postString += "&p=" + URLEncoder.encode(str, "UTF-8");
					}
					if(!enc_password.equals("")) {
						postString += "&pvtkey=" + URLEncoder.encode(enc_password, "UTF-8");
					}
					if(!deviceId.isEmpty()) {
						postString += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
					}
					
		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            try {
		            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

		            } catch (CertificateException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (NoSuchAlgorithmException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyStoreException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyManagementException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            }
		            con.setRequestMethod("POST"); 
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
			
			////////BROWSE FOLDER
			
			private InputStream openBrowseFolderStream(String urlAddress, String cookieval, String path, String deviceId) throws IOException {
				// The listing path always ends in "/", e.g. "/A/B" is sent as "/A/B/".
				if(!path.endsWith("/"))
					path += "/";
				try {
		        	String postString = "p=" + URLEncoder.encode(path, "UTF-8") + 
    							"&json=" + URLEncoder.encode("yes", "UTF-8");
					// device_id is sent only when known.
					if(!deviceId.isEmpty()) {
						postString += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
					}
		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            try {
		            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

		            } catch (CertificateException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (NoSuchAlgorithmException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyStoreException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyManagementException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            }
		            con.setRequestMethod("POST"); 
		            con.setRequestProperty("Cookie",cookieval);
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
			
			private InputStream openBrowseStream(String urlAddress, String username, String password, String enc_password, String path, String syncInd, String deviceId) throws IOException {
				// With syncInd "1" or dedup not "yes", the device id is cleared and the path sent
				// unchanged; otherwise AppUtils.getPathSuffix shortens the path and the device id
				// is added below.
				String pref = AppPrefs.getPreferences().getString("dedup", "no");
				if(syncInd.equalsIgnoreCase("1") || !pref.equalsIgnoreCase("yes")) {
					deviceId = "";
				} else {
					path = AppUtils.getPathSuffix(path);
				}		
				if(!path.endsWith("/"))
					path += "/";
				try {
		        	// pvtkey is always included here, even when the stored key is empty.
		        	String postString = "uid=" + URLEncoder.encode(username, "UTF-8") + 
		        							"&pwd=" + URLEncoder.encode(password, "UTF-8") + 
		        							"&pvtkey=" + URLEncoder.encode(enc_password, "UTF-8") + 
	                						"&p=" + URLEncoder.encode(path, "UTF-8") + 
	                						"&json=" + URLEncoder.encode("yes", "UTF-8");
					// This condition mirrors the one above, so device_id is sent exactly when the
					// path was shortened.
					if(!syncInd.equalsIgnoreCase("1") && pref.equalsIgnoreCase("yes")) {
						postString += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
					}
		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            try {
		            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

		            } catch (CertificateException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (NoSuchAlgorithmException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyStoreException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyManagementException e1) {
		            	throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		            }
		            con.setRequestMethod("POST"); 
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
			
			//Validating share key 
			
			private InputStream openShareValidateStream(String urlAddress, String shareId, String userId, String email, String password) throws IOException {
				// Sends the account id, email, share id and password to the share-validation
				// endpoint; unlike the other forms, it does not ask for json.
				try {
		        	String postString = "uid=" + URLEncoder.encode(userId, "UTF-8") + 
										"&email=" + URLEncoder.encode(email, "UTF-8") + 
										"&shareid=" + URLEncoder.encode(shareId, "UTF-8") + 
										"&PASSWORD=" + URLEncoder.encode(password, "UTF-8");


		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            try {
		            	con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

		            } catch (CertificateException e1) {
		            	throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		            } catch (NoSuchAlgorithmException e1) {
		            	throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyStoreException e1) {
		            	throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		            } catch (KeyManagementException e1) {
		            	throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		            }
		            con.setRequestMethod("POST"); 
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
			
			private InputStream openValidateDesktopShareStream(String urlAddress, String shareId) throws IOException {
				// Posts the share id and the share password from the constructor. No socket
				// factory is set here, so the connection uses the platform default HTTPS settings.
				try {
		        	String postString = "share_id=" + URLEncoder.encode(shareId, "UTF-8") + 
										"&json=" + URLEncoder.encode("yes", "UTF-8") + 
										"&share_pwd=" + URLEncoder.encode(sharePassword, "UTF-8");

		        	URL url = new URL(urlAddress);

		            HttpsURLConnection con  = (HttpsURLConnection)url.openConnection(); 
		            con.setRequestMethod("POST");
		            con.setRequestProperty("Accept-Encoding", "gzip");
		            String appName = "CloudOnline-Android(" + AppUtils.getVersionName(context) + ")";
					con.setRequestProperty("User-Agent", appName);
		            con.setUseCaches(false);
		            con.setDoInput(true);
		            con.setDoOutput(true);
		            
		            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		            wr.writeBytes(postString);
		            wr.flush();
		            wr.close();
		            
		            InputStream in = con.getInputStream();
					String encoding = con.getContentEncoding();
					if(encoding != null && encoding.equalsIgnoreCase("gzip")) {
			        	in = new GZIPInputStream(in);
			        }
		            return in;
		         } catch (ClientProtocolException cpexc) {
		        	 throw new ClientProtocolException(cpexc.getMessage());
				} catch (IOException exc) {
					String message = exc.getMessage();
					if(message != null)
						throw new IOException(message);
					else 
						throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
				}
			}
	
	//Downloading the user's DeviceList.xml from the EVS downloadFile URI 
	String downloadShareFile(String localPath, boolean syncMode) {
		// Creates a "share" folder under the app's data directory on external storage; nothing is
		// written to it in this method.
		File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data" + 
				File.separator + context.getPackageName()+ File.separator +"share");
		if(!f.exists()){
			f.mkdirs();
		}
        String resultStr = "";
        InputStream in = null;
        try {
        	SharedPreferences prefs = AppPrefs.getPreferences();
        	// In sync mode the user's own list is fetched with stored credentials from the main
        	// server; otherwise the share owner's list is fetched with the share cookie from the
        	// share server.
        	if(syncMode) {
        		String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				String enc_password = prefs.getString("encpassword", "");
				String server = prefs.getString("servername", "");
				String downloadFileURI = "https://" + server + "/sc/evs/downloadFile";
				in = openSyncDownloadStream(downloadFileURI, username, password, enc_password);
        	} else {
				String shareCookie = prefs.getString("sharecookie", "");
				String shareEVSServer = prefs.getString("shareevsserver", "");
				String shareUsername = prefs.getString("shareusername", "");
				String downloadFileURI = "https://" + shareEVSServer + "/sc/evs/downloadFile";
				in = openDownloadStream(downloadFileURI, shareCookie, shareUsername);
        	}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            BufferedInputStream inputStream = new BufferedInputStream(in);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            // Reads the whole body in 1024-byte chunks until read returns -1, then decodes it as
            // UTF-8.
            while ((len = in.read(buf)) >= 0) {
                baos.write(buf, 0, len);
            }
            byte[] data = baos.toByteArray();
            String strres = new String(data,"UTF-8");
            DeviceListParser deviceListParser = new DeviceListParser(context);
            // When the parser reports ERROR, its description becomes the return value and
            // loadInBackground checks it for "INVALID PASSWORD".
            deviceListParser.parseRefresh(strres, true);
            String message = deviceListParser.getMessage();
            if(message.equalsIgnoreCase("ERROR")) {
            	return deviceListParser.getDescription();
            }
            
    			resultStr = "SUCCESS";
} 
        catch(FileNotFoundException fnfexc) {
        	return context.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} 
		catch (MalformedURLException muexc) {
			return AppUtils.getNoInternetMessage(context);
		} catch (ProtocolException muexc) {
			return AppUtils.getNoInternetMessage(context);
		} catch (IOException exc) {
			String message = exc.getMessage();
			// "Connection refused" in the message maps to the maintenance text; other I/O errors
			// map to the server-connection message.
			if(String.valueOf(message).contains("Connection refused"))
				return "ACCOUNT IS UNDER MAINTENANCE";
			return context.getResources().getString(R.string.server_error_connection_msg);
		} catch(Exception exc) {
			return AppUtils.getNoInternetMessage(context);
		}
		finally {
			try {
				// in is null when opening the stream failed; the NullPointerException from close
				// is swallowed.
				in.close();
			} catch(Exception exc) {
				
			}
		}
		return resultStr;		
	}
		
		///FILE EXISTS
		
		String checkFileExists(String sharekey, String deviceId) {
				// Asks the server which folders in folderPaths exist; parseDeleteResponse removes
				// the missing ones from folderPaths and supplies the return message.
				SharedPreferences prefs = AppPrefs.getPreferences();
				InputStream in = null;
				ByteArrayOutputStream byteArrayOutputStream = null;
				String resultStr = "";
				try {
					if(syncMode) {
						String server = prefs.getString("servername", "");
						String idriveSyncServer = prefs.getString("idrive_sync_server_address", "");
						String shareEVSServer = prefs.getString("shareevsserver", "");
						String enc_password = prefs.getString("encpassword", "");
						// When the share server is the sync server, the sync account is used and
						// no device id is sent; otherwise the main account is used with the given
						// device id.
						if(shareEVSServer.equalsIgnoreCase(idriveSyncServer)) {
							String sync_username = prefs.getString("idrivesync_username", "");
							String sync_password = prefs.getString("idrivesync_password", "");
							String remoteFolderUtilURI = "https://" + idriveSyncServer + "/sc/evs/isFileFolderExists";
							in = openSyncExistsStream(remoteFolderUtilURI, sync_username, sync_password, enc_password, "");
						} else {
							String username = prefs.getString("username", "");
							String password = prefs.getString("password", "");
							String remoteFolderUtilURI = "https://" + server + "/sc/evs/isFileFolderExists";
							in = openSyncExistsStream(remoteFolderUtilURI, username, password, enc_password, deviceId);
						}
					} else {
						// Outside sync mode, the share cookie authenticates a request covering
						// every folder path.
						String shareCookie = prefs.getString("sharecookie", "");
						String shareSession = prefs.getString("sharesession", "");
						String shareEVSServer = prefs.getString("shareevsserver", "");
						String remoteFolderUtilURI = "https://" + shareEVSServer + "/sc/evs/isFileFolderExists";
						in = openShareFileListStream(remoteFolderUtilURI, shareCookie);
					}
					byte[] box = new byte[1024];
					byteArrayOutputStream = new ByteArrayOutputStream();
					int n = 0;
					while ((n = in.read(box)) >= 0) {
						byteArrayOutputStream.write(box, 0, n);
					}
					byte[] data = byteArrayOutputStream.toByteArray();
					String strres = new String(data, "UTF-8");
					// The parsed message is "SUCCESS", the server's desc on "ERROR", or "" when
					// the body is not valid JSON.
					resultStr = parseDeleteResponse(strres);
					
		        } catch(IOException exc) {
					String message = exc.getMessage();
					if(String.valueOf(message).contains("Connection refused"))
						return "ACCOUNT IS UNDER MAINTENANCE";
					
					return context.getResources().getString(R.string.server_error_connection_msg);
				}  
		        catch(Exception exc) {
		        	return AppUtils.getNoInternetMessage(context);
		        }
				finally {
					try {
						// If in is null, close throws first and the output stream is left to the
						// garbage collector; both cases are swallowed.
						in.close();
						byteArrayOutputStream.close();
					} catch(Exception exc) {
						
					}
				}
				return resultStr;		
			}
			
			/**
			 * Share-mode existence check grouped by device through folderMap; like
			 * checkFileExists, it prunes folderPaths through parseDeleteResponse.
			 */
			String checkSharedFilesExist(String sharekey, HashMap<String, ArrayList<String>> folderMap) {
					SharedPreferences prefs = AppPrefs.getPreferences();
					InputStream in = null;

					ByteArrayOutputStream byteArrayOutputStream = null;
					String resultStr = "";
					try {
						String shareCookie = prefs.getString("sharecookie", "");
						String shareSession = prefs.getString("sharesession", "");
						String shareEVSServer = prefs.getString("shareevsserver", "");
						String remoteFolderUtilURI = "https://" + shareEVSServer + "/sc/evs/isFileFolderExists";
						in = openShareFolderStream(remoteFolderUtilURI, shareCookie, folderMap);
						byte[] box = new byte[1024];
						byteArrayOutputStream = new ByteArrayOutputStream();
						int n = 0;
						while ((n = in.read(box)) >= 0) {
							byteArrayOutputStream.write(box, 0, n);
						}
						byte[] data = byteArrayOutputStream.toByteArray();
						String strres = new String(data, "UTF-8");
						resultStr = parseDeleteResponse(strres);
						
			        } catch(IOException exc) {
						String message = exc.getMessage();
						if(String.valueOf(message).contains("Connection refused"))
							return "ACCOUNT IS UNDER MAINTENANCE";
						
						return context.getResources().getString(R.string.server_error_connection_msg);
					}  
			        catch(Exception exc) {
			        	return AppUtils.getNoInternetMessage(context);
			        }
					finally {
						try {
							in.close();
							byteArrayOutputStream.close();
						} catch(Exception exc) {
							
						}
					}
					return resultStr;		
				}
		
	/**
	 * Fetches one folder listing and stores each entry through parseBrowseFolder; the return value
	 * is the parse message or an error text.
	 */
	String browseFolder(String path, boolean isShareDir, String deviceId) {
		String resultSet = "";
		 SharedPreferences prefs = AppPrefs.getPreferences();
	     InputStream in = null;
	     try {
	    	 if(syncMode) {
				String server = prefs.getString("servername", "");
				String idriveSyncServer = prefs.getString("idrive_sync_server_address", "");
				String shareEVSServer = prefs.getString("shareevsserver", "");
				String enc_password = prefs.getString("encpassword", "");
				// Against the sync server, openBrowseStream is given syncInd "1", which drops the
				// device id; against the main server it gets "0" and the device id.
				if(shareEVSServer.equalsIgnoreCase(idriveSyncServer)) {
					String sync_username = prefs.getString("idrivesync_username", "");
					String sync_password = prefs.getString("idrivesync_password", "");
					String browseFolderURI = "https://" + idriveSyncServer + "/sc/evs/browseFolder";
					in = openBrowseStream(browseFolderURI, sync_username, sync_password, enc_password, path, "1", "");
				} else {
					String username = prefs.getString("username", "");
					String password = prefs.getString("password", "");
					String browseFolderURI = "https://" + server + "/sc/evs/browseFolder";
					in = openBrowseStream(browseFolderURI, username, password, enc_password, path, "0", deviceId);
				}
			} else {
				// Share mode sends the share cookie and lets openBrowseFolderStream add the device
				// id when it is non-empty.
				String shareCookie = prefs.getString("sharecookie", "");
				String shareSession = prefs.getString("sharesession", "");
				String shareEVSServer = prefs.getString("shareevsserver", "");
				String browseFolderURI = "https://" + shareEVSServer + "/sc/evs/browseFolder";
				in = openBrowseFolderStream(browseFolderURI, shareCookie, path, deviceId);
			}
	     
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buf)) >= 0) {
                            baos.write(buf, 0, len);
                        }
                        byte[] data = baos.toByteArray();
                        String strres = new String(data,"UTF-8");
                        // Rows are inserted as a side effect of parsing; the caller re-queries the
                        // store to see them.
                        resultSet = parseBrowseFolder(strres, deviceId);
			} catch(IOException exc) {
				String message = exc.getMessage();
				if(String.valueOf(message).contains("Connection refused"))
					return "ACCOUNT IS UNDER MAINTENANCE";
				return context.getResources().getString(R.string.server_error_connection_msg);
			} catch(Exception exc) {
				return AppUtils.getNoInternetMessage(context);
			}
	     	finally {
			try {
				in.close();
			} catch(Exception exc) {
				
			}
			}
	     	return resultSet;		
	 }
	
	/**
	 * Expects message, path and a contents array. Each entry needs is_dir, name, size, ver, lmd
	 * and thumb_exists, and may have chk. A missing required key ends the loop, while rows already
	 * saved stay saved.
	 */
	public String parseBrowseFolder(String json, String deviceId) {
		String message = "";
		try {
			JSONObject mainObj = new JSONObject(json);
			message = mainObj.getString("message");
			if(message.equalsIgnoreCase("SUCCESS")) {
				String path = mainObj.getString("path");
				JSONArray jsn = mainObj.getJSONArray("contents");
				for(int i = 0; i < jsn.length(); i++) {
					String restype = "";
					String thumbnail = "N";
					// Directories become restype "0" and everything else "1", matching the type
					// codes used in the save methods.
					if(jsn.getJSONObject(i).getBoolean("is_dir")) {
						restype = "0";
					} else{
						restype = "1";
					}
					String name = jsn.getJSONObject(i).getString("name");
					String size = jsn.getJSONObject(i).getString("size");
					String version = jsn.getJSONObject(i).getString("ver");
					String lmd = jsn.getJSONObject(i).getString("lmd");
					// Entries without chk keep "NA" in the checksum column.
					String checksum = "NA";
					if(jsn.getJSONObject(i).has("chk")) {
						checksum = jsn.getJSONObject(i).getString("chk");
					}
					boolean thumb_exists = jsn.getJSONObject(i).getBoolean("thumb_exists");
					if(thumb_exists) {
						thumbnail = "Y";
					}
					// The full path is path and name joined with no separator added, e.g. "/A/"
					// and "x.txt" give "/A/x.txt".
					saveBrowsedEntry(path + name, restype, size, version, lmd, thumbnail, deviceId, checksum);
				}
			} else if(message.equalsIgnoreCase("ERROR")) {
				// On ERROR the server's desc replaces "ERROR" as the returned message.
				message = mainObj.getString("desc");
			}
		} catch(JSONException jsonexc) {
			jsonexc.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Last outcome of loadInBackground: "SUCCESS", a server message, or an error text from one of
	 * the request methods.
	 */
	public String getResult() {
		return result;
	}
	
	/**
	 * desc text from the last share-validation response, or empty if none was parsed.
	 */
	public String getErrorDesc() {
		return errorDesc;
	}
	
	//get File Properties
	
	String getFileListProperties(String sharekey, Boolean syncInd, HashMap<String, ArrayList<String>> folderMap ) {
		// Requests properties for all shared files in one POST grouped by device, then parses the
		// same response once for each device key, saving the entries under that key's id. The
		// return value is the message from the last pass.
		String resultSet = "";
		SharedPreferences prefs = AppPrefs.getPreferences();
	     InputStream in = null;

	     try {
				String shareCookie = prefs.getString("sharecookie", "");
				String shareSession = prefs.getString("sharesession", "");
				String shareEVSServer = prefs.getString("shareevsserver", "");
				String remoteFolderUtilURI = "https://" + shareEVSServer + "/sc/evs/getFileListProperties";
				in = openFileListPropertiesStream(remoteFolderUtilURI, shareCookie, folderMap);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buf)) >= 0) {
                            baos.write(buf, 0, len);
                        }
                        
                        byte[] data = baos.toByteArray();
                        String strres = new String(data,"UTF-8");
                        // With two keys, every SUCCESS entry is saved twice, once per device id;
                        // with an empty map nothing is parsed and "" is returned.
                        for(String key : folderMap.keySet()) {
                        	resultSet = parseFileListProperties(strres, key, syncInd);
                        }
                        
			} catch(IOException exc) {
				String message = exc.getMessage();
				if(String.valueOf(message).contains("Connection refused"))
					return "ACCOUNT IS UNDER MAINTENANCE";
				return context.getResources().getString(R.string.server_error_connection_msg);
			} catch(Exception exc) {
				return AppUtils.getNoInternetMessage(context);
			}
	     	finally {
			try {
				in.close();
			} catch(Exception exc) {
				
			}
			}
	     	return resultSet;		
	 }
	
	/**
	 * Properties request for the sync-mode file list, using the same server and credential choice
	 * as checkFileExists.
	 */
	String getSyncFileListProperties(String sharekey, boolean syncInd, String DeviceId) {
		String resultSet = "";
		SharedPreferences prefs = AppPrefs.getPreferences();
	     InputStream in = null;

	     try {
				String server = prefs.getString("servername", "");
				String idriveSyncServer = prefs.getString("idrive_sync_server_address", "");
				String shareEVSServer = prefs.getString("shareevsserver", "");
				String enc_password = prefs.getString("encpassword", "");
				// The sync-server branch builds its URL from shareevsserver, which equals the sync
				// server address on this branch.
				if(shareEVSServer.equalsIgnoreCase(idriveSyncServer)) {
					String sync_username = prefs.getString("idrivesync_username", "");
					String sync_password = prefs.getString("idrivesync_password", "");
					String remoteFolderUtilURI = "https://" + shareEVSServer + "/sc/evs/getFileListProperties";
					in = openSyncFileListStream(remoteFolderUtilURI, sync_username, sync_password, enc_password, "");
				} else {
					String username = prefs.getString("username", "");
					String password = prefs.getString("password", "");
					String remoteFolderUtilURI = "https://" + server + "/sc/evs/getFileListProperties";
					in = openSyncFileListStream(remoteFolderUtilURI, username, password, enc_password, DeviceId);
				}
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buf)) >= 0) {
                            baos.write(buf, 0, len);
                        }
                        
                        byte[] data = baos.toByteArray();
                        String strres = new String(data,"UTF-8");
                        // syncInd is passed as isPrimary, so in sync mode the device name is
                        // prefixed to saved paths when DeviceId is non-empty.
                        resultSet = parseFileListProperties(strres, DeviceId, syncInd);
			} catch(IOException exc) {
				String message = exc.getMessage();
				if(String.valueOf(message).contains("Connection refused"))
					return "ACCOUNT IS UNDER MAINTENANCE";
				return context.getResources().getString(R.string.server_error_connection_msg);
			} catch(Exception exc) {
				return AppUtils.getNoInternetMessage(context);
			}
	     	finally {
			try {
				in.close();
			} catch(Exception exc) {
				
			}
			}
	     	return resultSet;		
	 }
	
	/**
	 * Validates a share id with the account's own username, password and email and returns the
	 * desc text from parseShareValidate, or an error message.
	 */
	String validateShare(String shareId) {
		 SharedPreferences prefs = AppPrefs.getPreferences();
		 String userId = prefs.getString("username", "");
		 String password = prefs.getString("password", "");
		 String email = prefs.getString("emailid", "");
		 String resultQuery = "";
	     InputStream in = null;
	     try {
				String remoteFolderUtilURI = "https://app.cloudservice.example/appjsp/ValidateShare_New.jsp";
				in = openShareValidateStream(remoteFolderUtilURI, shareId,userId, email, password);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buf)) >= 0) {
                            baos.write(buf, 0, len);
                        }
                        byte[] data = baos.toByteArray();
                        String strres = new String(data,"UTF-8");
                        resultQuery = parseShareValidate(strres);
			} catch(IOException exc) {
				String message = exc.getMessage();
				if(String.valueOf(message).contains("Connection refused"))
					return "ACCOUNT IS UNDER MAINTENANCE";
				return context.getResources().getString(R.string.server_error_connection_msg);
			} catch(Exception exc) {
				return AppUtils.getNoInternetMessage(context);
			}
	     	finally {
			try {
				in.close();
			} catch(Exception exc) {
				
			}
			}
	     	return resultQuery;		
	 }
	
	/**
	 * Validates a desktop share with the share password. A SUCCESS reply stores the login values
	 * and fills the path lists through parseDesktopShareLogin, so this must run before
	 * loginShareSession and the record saves.
	 */
	String validateDesktopShare(String shareId) {
	     InputStream in = null;
	     String resultQuery = "";
	     try {
				String remoteFolderUtilURI = "https://www.cloudservice.example/home/validateDesktopShare";
				in = openValidateDesktopShareStream(remoteFolderUtilURI, shareId);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buf)) >= 0) {
                            baos.write(buf, 0, len);
                        }
                        byte[] data = baos.toByteArray();
                        String strres = new String(data,"UTF-8");
                        resultQuery = parseDesktopShareLogin(strres);
			} catch(IOException exc) {
				String message = exc.getMessage();
				if(String.valueOf(message).contains("Connection refused"))
					return "ACCOUNT IS UNDER MAINTENANCE";
				return context.getResources().getString(R.string.server_error_connection_msg);
			} catch(Exception exc) {
				return AppUtils.getNoInternetMessage(context);
			}
	     	finally {
			try {
				in.close();
			} catch(Exception exc) {
				
			}
			}
	     	return resultQuery;		
	 }
	
	/**
	 * Saves each folder left in folderPaths after the existence check, all under the single device
	 * id from the sync JSON.
	 */
	void saveFolderRecords(String deviceId) {
		for(String record : folderPaths) 
			saveFileRecord(record, "0", deviceId);
	}
	
	/**
	 * folderMap holds files too, so only paths still in folderPaths are saved as folders, each
	 * under its own device key.
	 */
	void saveFolderMapRecords(HashMap<String, ArrayList<String>> folderMap) {
		for(String key : folderMap.keySet()) {
			ArrayList<String> paths = folderMap.get(key);
			for(String path : paths) {
				if(folderPaths.contains(path))
					saveFileRecord(path, "0", key);
			}
		}
	}
	
	/**
	 * Reads an existence-check response whose contents entries carry path and result, and removes
	 * folders with result ERROR from folderPaths. Example: [{"path":"/F","result":"ERROR"}] drops
	 * "/F".
	 */
	public String parseDeleteResponse(String json) {
		String message = "";
		try { 
			JSONObject mainObj = new JSONObject(json);
			message = mainObj.getString("message");
			if(message.equalsIgnoreCase("SUCCESS")) {
				JSONArray jsn = mainObj.getJSONArray("contents");
				for(int i = 0; i < jsn.length(); i++) {
					String path = jsn.getJSONObject(i).getString("path");
					String msg = jsn.getJSONObject(i).getString("result");

					if(msg.equalsIgnoreCase("ERROR")) {
						// remove(Object) takes out only the first matching entry, so a path listed
						// twice keeps one copy.
						if(folderPaths.contains(path))
							folderPaths.remove(path);
					}
				}
			} else if(message.equalsIgnoreCase("ERROR")) {
				message = mainObj.getString("desc");
			}
		} catch(JSONException jsonexc) {
			jsonexc.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Saves each contents entry whose own message is SUCCESS. A missing key among the eight read
	 * skips only that entry, because of the inner catch.
	 */
	public String parseFileListProperties(String json, String deviceId, boolean isPrimary) {
		String message = "";
		try { 
			JSONObject mainObj = new JSONObject(json);
			message = mainObj.getString("message");
			if(message.equalsIgnoreCase("SUCCESS")) {
				JSONArray jsn = mainObj.getJSONArray("contents");
				for(int i = 0; i < jsn.length(); i++) {
					try {
						String path = jsn.getJSONObject(i).getString("path");
						String msg = jsn.getJSONObject(i).getString("message");
						String resType = jsn.getJSONObject(i).getString("restype");
						String fileSize = jsn.getJSONObject(i).getString("size");
						String version = jsn.getJSONObject(i).getString("ver");
						String lmd = jsn.getJSONObject(i).getString("lmd");
						String thumbnail = jsn.getJSONObject(i).getString("thumb");
						// chk is required here, unlike in parseBrowseFolder where it defaults to
						// "NA".
						String size_or_checksum = jsn.getJSONObject(i).getString("chk");
						if(msg.equalsIgnoreCase("SUCCESS")) {
							saveSharedFile(path, resType, fileSize, version, lmd, thumbnail, deviceId, isPrimary, size_or_checksum);
						}
					} catch(JSONException exc) {
						
					}
				}
			} else if(message.equalsIgnoreCase("ERROR")) {
				message = mainObj.getString("desc");
			}
		} catch(JSONException jsonexc) {
			jsonexc.printStackTrace();
		}
		return message;
	}
	
	/**
	 * For both SUCCESS and ERROR the returned message is the desc text, which is also kept in
	 * errorDesc; any other message is returned unchanged and errorDesc is left as it was.
	 */
	public String parseShareValidate(String json) {
		String message = "";
		try {
			JSONObject mainObj = new JSONObject(json);
			message = mainObj.getString("message");
			if(message.equalsIgnoreCase("SUCCESS")) {
				errorDesc = mainObj.getString("desc");
				message = errorDesc;
			} else if(message.equalsIgnoreCase("ERROR")) {
				errorDesc = mainObj.getString("desc");
				message = errorDesc;
			}
		} catch(JSONException jsonexc) {
			jsonexc.printStackTrace();
		}
		return message;
	}
	
	/**
	 * On SUCCESS, stores the session, token, server and username, then groups the contents into
	 * folderMap by device id and adds each path to folderPaths or filePaths. On ERROR it returns
	 * the desc, or a fixed text when the desc mentions an invalid password.
	 */
	public String parseDesktopShareLogin(String json) {
		String message = "";
		try {
			JSONObject mainObj = new JSONObject(json);
			message = mainObj.getString("message");
			String shareToken = "", shareSession = "", shareEVSServer = "", shareUsername = "";
			if(message.equalsIgnoreCase("SUCCESS")) {
				shareSession = mainObj.getString("session_id");
				shareToken = mainObj.getString("token");
				shareEVSServer = mainObj.getString("evsServer");
				shareUsername = mainObj.getString("idrive_username");
				SharedPreferences prefs = AppPrefs.getPreferences();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("sharesession", shareSession);
				editor.putString("sharetoken", shareToken);
				editor.putString("shareevsserver", shareEVSServer);
				editor.putString("shareusername", shareUsername);
				// The preferences are committed before contents is read, so a later JSON error
				// still leaves the login values stored and the message "SUCCESS".
				editor.commit();
				JSONArray jsn = mainObj.getJSONArray("contents");
				// A fresh map replaces any earlier one; the local list declared next shadows the
				// folderPaths field until the this.folderPaths line below.
				folderMap  = new HashMap<String, ArrayList<String>>();
				ArrayList<String> folderPaths = new ArrayList<String>();
				// A JSON error on any item stops the parsing of the remaining items
				for(int i = 0; i < jsn.length(); i++) {
					String resourcePath = jsn.getJSONObject(i).getString("resourcePath");
					String resourceType = jsn.getJSONObject(i).getString("resourceType");
			        String deviceId = "";
			        String pref = AppUtils.getDedupSetting(context);
			        // With dedup in sync mode a missing device_id aborts the whole parse;
			        // otherwise it leaves "" and the item is grouped under the empty key.
			        if(pref.equalsIgnoreCase("yes") && syncMode) {
			        	deviceId = jsn.getJSONObject(i).getString("device_id");
			        } else {
			        	try {
			        		deviceId = jsn.getJSONObject(i).getString("device_id");
			        	} catch(JSONException jsone ) {
			        		
			        	}
			        }
					if(resourceType.equalsIgnoreCase("0")) {
						// Only folder paths set the underscore flag here; file paths with
						// underscores do not.
						if(resourcePath.indexOf("_") != -1)
							hasUnderscoreName = true;
						// Example: items from d1, d1, d2 give {"d1": [p1, p2], "d2": [p3]}; the
						// first list is the local one, and later new keys get a fresh list.
						if(folderMap.containsKey(deviceId) && folderMap.size() > 0) {
							folderPaths = folderMap.get(deviceId);
							folderPaths.add(resourcePath);
							folderMap.put(deviceId, folderPaths);

						} else {
							if(folderMap.size() == 0) {
								folderPaths.add(resourcePath);
								folderMap.put(deviceId, folderPaths);
							} else {
								ArrayList<String> p = new ArrayList<String>();
								p.add(resourcePath);
								folderMap.put(deviceId, p);
							}

						}
						// The map mixes folders and files, so the field lists record which paths
						// are folders and which are files for the later filters.
						this.folderPaths.add(resourcePath);

					} else {
						if(folderMap.containsKey(deviceId) && folderMap.size() > 0) {
							folderPaths = folderMap.get(deviceId);
							folderPaths.add(resourcePath);
							folderMap.put(deviceId, folderPaths);

						} else {
							if(folderMap.size() == 0) {
								folderPaths.add(resourcePath);
								folderMap.put(deviceId, folderPaths);
							} else {
								ArrayList<String> p = new ArrayList<String>();
								p.add(resourcePath);
								folderMap.put(deviceId, p);
							}
						}
						// Files go through the same grouping as folders and are then recorded in
						// filePaths.
						filePaths.add(resourcePath);
					}
				}
				
			} else if(message.equalsIgnoreCase("ERROR")) {
				String desc = mainObj.getString("desc");
				// Any desc containing "INVALID PASSWORD" becomes "invalid username or password",
				// which does not match the "INVALID PASSWORD" check in loadInBackground.
				if(desc.contains("INVALID PASSWORD")) {
					message = "invalid username or password";
				} else {
					message = desc;
				}
			}
		} catch(JSONException jsoexc) {
			jsoexc.printStackTrace();
		}
		return message;
	}

	/**
	 * Adds the query text and the dump arguments after the base loader's own dump output.
	 */
	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
			String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(rawQuery);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(args));
		
	}
}
