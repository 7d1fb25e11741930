/*
 * Loads a folder listing for a cursor loader. When the network is up and the mode or cache state
 * calls for it, queryCursor asks the server for the folder, lets a parser store the entries, and
 * then reads rows back from the local file store or, for sync listings, from the sync store.
 * loadFileListing routes each refresh: the root "/" of a non-sync listing first fetches the
 * account's devices, through a JSON device list for dedup accounts or through EvsDeviceList for
 * others, while any other path, and every sync listing, posts to the browse endpoint through
 * openBrowseStream. Each step reports a message string such as "SUCCESS" or an error text, and
 * that message ends up in status for getStatus. Credentials, server addresses, the dedup flag and
 * the split-backup paths all come from shared preferences.
 */
package app.cursor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.DedupDeviceList;
import app.util.EvsDeviceList;
import app.util.FileInfoStore;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.SyncFileInfoDao;

/**
 * Keeps request state that the listing methods read and write during a load: path, mode, device
 * id, retry flag and last status. The methods therefore depend on one another through these
 * fields, not only through their arguments.
 */
public class FileListLoader extends BaseCursorLoader {
	Context context;
	/**
	 * Used only when forSyncListing is false. The first constructor sets it, and queryCursor reads
	 * rows from it after any refresh.
	 */
	FileInfoStore localStore=null; 
	/**
	 * Used only for sync listings and set by the second constructor.
	 */
	SyncFileInfoDao remoteStore=null; 
	/**
	 * Fixed by the chosen constructor. True selects the sync credentials and host, the sync parser
	 * and remoteStore; false selects the account credentials, the root device handling and
	 * localStore.
	 */
	boolean forSyncListing;
	String rawQuery;
	String[] selectionArgs;
	/**
	 * A value of 1 makes every load with a path ask the server first. Any other value serves
	 * stored rows and, for non-sync listings, contacts the server only when the stored query is
	 * empty or the path contains "/Videos".
	 */
	int mode;
	String folderPath;
	/**
	 * Sent as device_id for dedup, non-sync requests. When empty, openBrowseStream derives an id
	 * from the path and stores it here, so later requests from this loader reuse it.
	 */
	private String deviceId="";
	private String syncSetting ="";
   /**
    * Filled by parseDedupDevices with one map per device, holding name, deviceUniqueID and
    * deviceIDByServer.
    */
   private ArrayList<Hashtable<String,String>> deviceEntries;
   /**
    * Shared by all three listing routes, so a load gets at most one address refresh and rerun in
    * total. queryCursor resets it at the start of each load.
    */
   private boolean serverAddressRetried = false;
    String savedPath=null;
    String orderBy, filter;
    /**
     * Message of the last refresh. It is not cleared when queryCursor starts, so a branch that
     * sets no status leaves the previous load's value.
     */
    String status="";

	/**
	 * Builds a non-sync loader over the local store. deviceID may be empty; dedup requests then
	 * derive it from the path.
	 */
	public FileListLoader(Context context, FileInfoStore localStore, String rawQuery, String[] selectionArgs, String folderPath, int mode, String orderBy, String filter, String deviceID) {
		super(context);
		this.context = context;
		this.localStore = localStore;
		this.rawQuery = rawQuery;
		this.selectionArgs = selectionArgs;
		this.mode = mode;
		this.folderPath = folderPath;
		this.forSyncListing = false;
		this.orderBy = orderBy;
		this.filter = filter;
		this.deviceId = deviceID;
        deviceEntries = new ArrayList<Hashtable<String, String>>();
	}

	/**
	 * Builds a sync loader. deviceId stays empty, and sync requests never send it.
	 */
	public FileListLoader(Context context, SyncFileInfoDao remoteStore,
			String rawQuery, String[] selectionArgs, String folderPath, int mode, String orderBy, String filter) {
		super(context);
		this.context = context;
		this.remoteStore = remoteStore;
		this.rawQuery = rawQuery;
		this.selectionArgs = selectionArgs;
		this.mode = mode;
		this.folderPath = folderPath;
		this.forSyncListing = true;
		this.orderBy = orderBy;
		this.filter = filter;
        deviceEntries = new ArrayList<Hashtable<String, String>>();
	}

    
    /**
     * Only the exact path "/" counts as the root, so "", "/Photos" and every sync path go straight
     * to listFilesFromServer. The result is whatever message the chosen route returns.
     */
    private String loadFileListing(String folderPath){
		String message;
		String dedup = AppPrefs.get().getString("dedup", "no");
        if(!forSyncListing && folderPath.equals("/") && dedup.equalsIgnoreCase("yes")) {
           message = getDataFromServerForFiles_DedupUsers(folderPath);
        }else if(!forSyncListing && folderPath.equals("/")) {
           message = getDataFromServerForFiles_RegularUsers(folderPath);
       }
       else {
           message = listFilesFromServer(folderPath);
       }
		
        return message;
    }

    /**
     * Posts one browse request for folderPath and hands the response to ResponseParser, which
     * stores the entries. It returns "SUCCESS" or a user-facing error text: network, parse and
     * server failures become a message rather than an exception.
     */
    private String listFilesFromServer(String folderPath) {
		String message = "SUCCESS";
		
		String username="";
		String password="";
		String servername =null;
		String encPassword="";
		String JsonPath="";
		String idriveSyncServerAddress = "";
		String dedup = "";

        SharedPreferences app_preferences = AppPrefs.get();
        username = app_preferences.getString("username", "");
        password = app_preferences.getString("password", "");
        servername = app_preferences.getString("servername", "");
        encPassword = app_preferences.getString("encpassword", "");
        dedup = app_preferences.getString("dedup", "no");

        // Only a stored, non-empty private key is decrypted. An empty one stays empty, and
        // openBrowseStream then omits pvtkey from the request.
        if ((encPassword != null) && !(encPassword.equalsIgnoreCase(""))) {
            encPassword = AppUtils.decryptPassword(getContext().getApplicationContext(), encPassword);
        }

        // With no cached address, the account lookup runs first. On SUCCESS the preference is read
        // again to pick up the address; otherwise the listing stops with the no-response text.
        if (servername.equalsIgnoreCase("")) {
            String result = HttpUtils.getServerAddress(username, password, context, false);
            if (result.equalsIgnoreCase("SUCCESS")) {
                servername = app_preferences.getString("servername", servername);
            } else {
                message = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return message;
            }

        }
        // Sync listings swap in the sync credentials and host. The account lookup above still runs
        // first whenever servername was empty.
        if (forSyncListing) {
            username = app_preferences.getString("idrivesync_username", "");
            password = app_preferences.getString("idrivesync_password", "");
            idriveSyncServerAddress = app_preferences.getString("idrive_sync_server_address", "");
            if (!idriveSyncServerAddress.equals("")) {
                servername = app_preferences.getString("idrive_sync_server_address", idriveSyncServerAddress);
            } else {
                // Here servername briefly holds the lookup's result code, not a host. Anything but
                // SUCCESS ends the listing with the no-internet text (when the lookup returned
                // exactly that) or the no-response text. On SUCCESS the host is reread from the
                // sync address preference.
                servername = HttpUtils.getServerAddress(username, password, context, true);
                if (!servername.equalsIgnoreCase("SUCCESS")) {
                    if (servername.equals(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                        message = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
                    } else {
                        message = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    }
                    return message;
                } else {
                    servername = app_preferences.getString("idrive_sync_server_address", idriveSyncServerAddress);
                }
            }

            // Both branches build the same endpoint; sync and account listings differ only in host
            // and credentials.
            JsonPath = "https://" + servername + "/" + "sc/evs/browseFolder";
        } else {
            JsonPath = "https://" + servername + "/" + "sc/evs/browseFolder";
        }

        InputStream inputStream = null;

        try {
            try {
                // openBrowseStream throws IOException for network and certificate failures, and
                // those are mapped in the catch below.
                inputStream = openBrowseStream(JsonPath, username, password, encPassword, folderPath);
                if (inputStream == null) {
                    message = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                } else {
                    // The sync parser gets the "syncfile" tag and no device id; the file parser
                    // gets "file" and this loader's deviceId. Success is decided by the parser's
                    // message.
                    ResponseParser mResponseParser = new ResponseParser(8, getContext().getApplicationContext());
                    if (forSyncListing) {
                        mResponseParser.parseSyncFileList(inputStream, getContext().getApplicationContext(), folderPath, "syncfile", true);
                    } else {
                        mResponseParser.parseFileList(inputStream, getContext().getApplicationContext(), folderPath, "file", false, deviceId);
                    }
                    message = mResponseParser.getMessage();
                    AppLogger.log(getContext().getApplicationContext(), "File listing server response :: " + message + ":: forSyncListing -> " + forSyncListing);
                    if (message.equalsIgnoreCase("SUCCESS")) {
                        // Any casing of success is normalised to exactly "SUCCESS".
                        message = "SUCCESS";
                        // Device folder rows are added only for the root of a non-sync, non-dedup
                        // listing, and only after the browse itself succeeded.
                        if (folderPath.equals("/") && !forSyncListing && !dedup.equalsIgnoreCase("yes")) {

                            ArrayList<Hashtable<String, String>> mDeviceList = DeviceList.getDevices(getContext());

                            String phoneState = AppUtils.getPhoneState(getContext().getApplicationContext());
                            int count = mDeviceList.size();

                            for (Integer i = 0; i < count; i++) {
                                Hashtable<String, String> map = mDeviceList.get(i);
                                boolean result = false;
                                String colValue = map.get("ReferencingFolder");
                                // Each device's ReferencingFolder value loses its first and last
                                // characters, e.g. a 6-character "xabcdx" becomes "abcd". A
                                // missing value or one shorter than two characters throws, and the
                                // generic catch turns that into the exception text.
                                colValue = colValue.substring(1, colValue.length() - 1);
                                result = AppUtils.hasReferencingFolder(colValue, mDeviceList);
                                // A row is inserted at "/" only when the trimmed value has a
                                // referencing folder in the device list and does not contain the
                                // phone-state string. Values containing that string are skipped.
                                if (result == true && colValue.indexOf(phoneState) == -1) {
                                    String canName = AppUtils.getCanonicalName(colValue, mDeviceList);
                                    String refFolderName = AppUtils.getRefFolderName(colValue, mDeviceList);
                                    AppUtils.insertDeviceFolder(getContext().getApplicationContext(), colValue, "/", "1", "0", canName, colValue, refFolderName);
                                }

                            }
                        }

                    } else if (message.equalsIgnoreCase("ERROR")) {
                        // ERROR replies carry their text in the parser's error description, and
                        // that text becomes the message.
                        message = mResponseParser.getErrorDesc();
                        AppLogger.log(getContext().getApplicationContext(), "Error File listing server response -> " + message + ", File path -> " + folderPath + ", Device ID -> " + deviceId + ", forSyncListing -> " + forSyncListing);

                        // After a stale-address error the address is looked up again and the whole
                        // listing runs again, once per load. The dedup/regular routing is applied again as well.
                        if (message.contains("INVALID SERVER ADDRESS") && !serverAddressRetried) {
                            // The flag is set before the lookup so the nested loadFileListing
                            // cannot retry again. The lookup's sync flag matches this listing's
                            // type.
                            serverAddressRetried = true;
                            if (forSyncListing) {
                                HttpUtils.getServerAddress(username, password, context, true);
                            } else {
                                HttpUtils.getServerAddress(username, password, context, false);
                            }

                            AppLogger.log(getContext().getApplicationContext(), "Calling File listing again after getting new server address from callBrowseFolderEVS()...");

                            // The rerun's result replaces the message, so that result, not the
                            // stale-address text, is what gets logged below and returned.
                            message = loadFileListing(folderPath);
                        } else if (message.equalsIgnoreCase("INVALID DEVICE ID")) {
                            // INVALID DEVICE ID must match exactly, ignoring case, and becomes the
                            // deleted-device-folder text.
                            message = context.getResources().getString(R.string.device_folder_deleted);
                        }

                        if (AppUtils.isLogEnabled(context)) {
                            String statusStr = "Error : " + message;
                            AppUtils.logServerError(context, JsonPath, statusStr, "true");
                        }
                    } else {
                        // Any other parser message returns its error description unchanged.
                        message = mResponseParser.getErrorDesc();
                    }
                }
            } catch (IOException ioe) {
                if (forSyncListing)
                    AppLogger.log(getContext().getApplicationContext(), "Exception in Sync listing server call :: " + AppUtils.getStackTrace(ioe));
                else
                    AppLogger.log(getContext().getApplicationContext(), "Exception in File listing server call :: " + AppUtils.getStackTrace(ioe));
                // Exception texts are matched by substring. A refused connection reads as
                // maintenance, the no-network resource text as no internet, and anything else,
                // including the client-certificate text, as a connection error. String.valueOf
                // turns a null message into "null", so these checks never throw.
                String err = ioe.getMessage();
                if (String.valueOf(err).contains("Connection refused")) {
                    message = "ACCOUNT IS UNDER MAINTENANCE";
                } else if (String.valueOf(err).contains(context.getResources().getString(R.string.server_error_no_network))) {
                    message = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
                } else {
                    message = context.getResources().getString(R.string.server_error_connection_msg);
                }
            } catch (Exception e) {
                // Any other exception, including failures in the parser or the device loop, yields
                // the generic exception text.
                message = context.getResources().getString(R.string.ERROR_EXCEPTION);
                if (forSyncListing)
                    AppLogger.log(getContext().getApplicationContext(), "Exception in Sync listing server call :: " + AppUtils.getStackTrace(e));
                else
                    AppLogger.log(getContext().getApplicationContext(), "Exception in File listing server call :: " + AppUtils.getStackTrace(e));
            }

        } finally {
            // Failures while closing are ignored so they cannot replace the message already
            // chosen.
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        return message;
    }

    /**
     * Root listing for dedup accounts. It posts to listDevices, parses the JSON device list into
     * deviceEntries, records which entry is this device, and refreshes the device list; it never
     * calls the browse endpoint. It returns the parsed message, spelled as the server sent it on
     * success, or an error text.
     */
    private String getDataFromServerForFiles_DedupUsers(String folderPath) {

        String Message = "";
        String servername = "";
        String username = "";
        String password = "";
        String encPassword = "";
        SharedPreferences prefs = null;

        AppLogger.log(getContext().getApplicationContext(), "SQLiteCursorLoader -> getDataFromServerForFiles_DedupUsers() -> path :: " + folderPath);

        SharedPreferences pref = AppPrefs.get();
        servername = pref.getString("servername", "");
        username = pref.getString("username", "");
        password = pref.getString("password", "");
        encPassword = pref.getString("encpassword", "");
        String device_name = pref.getString("nick_name_of_current_device", "");
        // The matching device's unique id is written to this separate preferences file under
        // "phonestate".
        prefs = getContext().getSharedPreferences("IDrivePremissionFile", 0);
        SharedPreferences.Editor prefsEditior = prefs.edit();
        prefs.getString("phonestate", "");

        if ((encPassword != null) && !(encPassword.equalsIgnoreCase(""))) {
            encPassword = AppUtils.decryptPassword(getContext().getApplicationContext(), encPassword);
        }

        // Same address lookup as in listFilesFromServer: a failed lookup ends the load with the
        // no-response text.
        if (servername.equalsIgnoreCase("")) {
            String result = HttpUtils.getServerAddress(username, password, context, false);
            if (result.equalsIgnoreCase("SUCCESS")) {
                servername = pref.getString("servername", servername);
            } else {
                Message = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                return Message;
            }

        }
        String browseURL = "https://" + servername + "/" + "sc/evs/listDevices";
        InputStream in1 = null;
        try {
            try {
                /***********************************************************************************************************************
                 * <listDevices>
                 /*********************************************************************************************************************/
                in1 = openJsonStream(browseURL, username, password, encPassword, servername);

                // The whole body is buffered in 8192-byte chunks and decoded as UTF-8 before
                // parsing. An empty body ends the load with the no-response text.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int len; (len = in1.read(buffer)) >= 0; )
                    out.write(buffer, 0, len);
                byte[] bytes = out.toByteArray();
                String ResultantContentFromServer = new String(bytes, "UTF-8");
                if (ResultantContentFromServer.equals("")) {
                    Message = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    return Message;
                }
                // parseDedupDevices also refills deviceEntries, which the loop below reads.
                Message = parseDedupDevices(ResultantContentFromServer);

                AppLogger.log(getContext().getApplicationContext(), "File listing server response getDataFromServerForFiles_DedupUsers():: " + Message + ":: forSyncListing -> " + forSyncListing);

                String deviceID = pref.getString("device_id_byserver", "");

                // Success is compared ignoring case, and the message keeps the server's spelling.
                if (Message.equalsIgnoreCase("Success")) {
                    AppLogger.log(getContext().getApplicationContext(), "File listing server response getDataFromServerForFiles_DedupUsers():: " + Message);

                    if (deviceEntries.size() > 0) {

                        for (int i = 0; i < deviceEntries.size(); i++) {
                            Hashtable<String, String> map = deviceEntries.get(i);

                            String deviceName = map.get("name");
                            String deviceUniqueID = map
                                    .get("deviceUniqueID");

                            // An entry matches when its name equals the stored nickname (ignoring
                            // case) and its server id equals the stored device_id_byserver. Each
                            // match overwrites phonestate, so with several matches the last one
                            // wins.
                            if (deviceName != null && !deviceName.isEmpty() && deviceName.equalsIgnoreCase(device_name) && deviceID.equalsIgnoreCase(map.get("deviceIDByServer"))) {
                                prefsEditior.putString("phonestate", deviceUniqueID);

                                prefsEditior.apply();
                            }
                        }

                        // The device list is refreshed only when at least one device came back.
                        // With an empty list only the message is returned.
                        DedupDeviceList mDeviceList = new DedupDeviceList(context, true, false);
                        mDeviceList.getDeviceList();

                    }
                }else if (Message.contains("INVALID SERVER ADDRESS") && !serverAddressRetried) {
                    // Same single retry as in listFilesFromServer, always with the non-sync
                    // lookup, since this route serves only non-sync roots.
                    serverAddressRetried = true;

                    AppLogger
                            .log(getContext().getApplicationContext(),
                                    "Calling getServerAddress API from getDataFromServerForFiles_DedupUsers() response :: "
                                            + Message);
                    HttpUtils.getServerAddress(username, password, context, false);


                    AppLogger
                            .log(getContext().getApplicationContext(),
                                    "Calling File listing again after getting new server address from getDataFromServerForFiles_DedupUsers()...");
                    Message = loadFileListing(folderPath);

                } else if(Message.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    // The remaining branches canonicalise known errors: an exact match ignoring
                    // case, or a contained phrase, becomes the fixed text. For example, "Error:
                    // ACCOUNT IS BLOCKED now" becomes "ACCOUNT IS BLOCKED", and unknown messages
                    // pass through unchanged.
                    Message = "ACCOUNT IS UNDER MAINTENANCE";

                }else if(Message.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
                    Message = context.getResources().getString(R.string.server_error_connection_msg);
                }else if(Message.equalsIgnoreCase(context.getResources().getString(R.string.cancelled_account))) {
                    Message = context.getResources().getString(R.string.cancelled_account);
                }else if(Message.contains("ACCOUNT IS BLOCKED")) {
                    Message = "ACCOUNT IS BLOCKED";
                }else if(Message.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Message = "AUTHENTICATION FAILED";
                }else if(Message.contains("Your account is temporarily unavailable")) {
                    Message = "Your account is temporarily unavailable";
                }

                return Message;

            } catch (IOException e) {
                // Like the mapping in listFilesFromServer, except the client-certificate text from
                // the SSL setup is kept as its own message here.
                String err = e.getMessage();
                if (String.valueOf(err).contains("Connection refused")) {
                    Message = "ACCOUNT IS UNDER MAINTENANCE";
                } else if (String.valueOf(err).contains(context.getResources().getString(R.string.server_error_no_network))) {
                    Message = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
                } else if (String.valueOf(err).contains(context.getResources().getString(R.string.client_certificate_exception))) {
                    Message = context.getResources().getString(R.string.client_certificate_exception);
                } else {
                    Message = context.getResources().getString(R.string.server_error_connection_msg);
                }
                return Message;
            } catch (Exception e) {
                Message = context.getResources().getString(R.string.ERROR_EXCEPTION);
                return Message;
            }

        } finally {
            try {
                in1.close();
            } catch (Exception e) {
            }
        }
    }

/**
 * Root listing for non-dedup accounts. It refreshes the device list through EvsDeviceList first
 * and only then browses the root with listFilesFromServer, which also adds the device folder rows.
 * Errors from the device step are canonicalised as in the dedup route, and the invalid-path text
 * is replaced by its user-facing message.
 */
private String getDataFromServerForFiles_RegularUsers(String folderPath) {

    String Message = "";
    String username = "";
    String password = "";

    AppLogger.log(getContext().getApplicationContext(), "SQLiteCursorLoader -> getDataFromServerForFiles_RegularUsers() -> path :: " + folderPath);


    /*****************************************************************************************************************
     * Fetch the account's device list first.
     * 
     */
    SharedPreferences pref = AppPrefs.get();
    // The credentials are needed only for the address lookup in the retry branch.
    username = pref.getString("username", "");
    password = pref.getString("password", "");

    EvsDeviceList evs = new EvsDeviceList(context, true, false);
    Message = evs.getDeviceList2();
    AppLogger.log(getContext().getApplicationContext(), "File listing GetEVSDeviceListClass response from getDataFromServerForFiles_RegularUsers() :: " + Message);

    // Only SUCCESS, ignoring case, continues to the browse, and the browse's result is returned as
    // is.
    if (Message.equalsIgnoreCase("SUCCESS")){
        Message = listFilesFromServer(folderPath);
    } else if(Message.contains("INVALID SERVER ADDRESS") && !serverAddressRetried) {
    // This shares the single retry with listFilesFromServer: once it fires, the browse call in the
    // rerun cannot retry again in the same load.
    serverAddressRetried = true;
    HttpUtils.getServerAddress(username, password, context, false);
    AppLogger.log(getContext().getApplicationContext(), "Calling File listing again after getting new server address from getDataFromServerForFiles_RegularUsers()...");
    Message = loadFileListing(folderPath);
} else if (Message.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
    return "ACCOUNT IS UNDER MAINTENANCE";
} else if (Message.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
    return context.getResources().getString(R.string.server_error_connection_msg);
} else if (Message.equalsIgnoreCase(context.getResources().getString(R.string.cancelled_account))) {
    return context.getResources().getString(R.string.cancelled_account);
} else if (Message.contains("ACCOUNT IS BLOCKED")) {
    return "ACCOUNT IS BLOCKED";
} else if (Message.equalsIgnoreCase("AUTHENTICATION FAILED")) {
    return "AUTHENTICATION FAILED";
} else if (Message.contains("Your account is temporarily unavailable")) {
    return "Your account is temporarily unavailable";
} else if (Message.equalsIgnoreCase(context.getResources().getString(R.string.invalid_path))) {
    return context.getResources().getString(R.string.invalid_path_error_message);
}
return Message;
}

    /**
     * Common method to handle all file listing requests. Depending on
     * scenario, the complete path to server URL is derived.
     */
    private InputStream openBrowseStream(String browseURL, String userId,
                                         String password, String privateKey, String currentPath)
            throws IOException {

        // An empty path is treated as the root, so "" becomes "/".
        currentPath = (currentPath.isEmpty()) ? "/" : currentPath;
        String param = currentPath;
        String relativePath = "";
        SharedPreferences prefs = AppPrefs.get();
        String dedup = "";
        String split_backup_path = "";
        String requestDeviceId = "";
        dedup = prefs.getString("dedup", "no");
        split_backup_path = prefs.getString("split_backup_path", "");

        // Dedup, non-sync requests address a device. With a known deviceId only the relative path
        // is derived; otherwise both the id and the path come from the full path, and the id is
        // cached in the field for later requests.
        if(!forSyncListing && dedup.equalsIgnoreCase("yes") ) {
            if(deviceId != null && !deviceId.isEmpty() ) {
                requestDeviceId = deviceId;
                relativePath = AppUtils.getDeviceRelativePath(currentPath);
            }else {
                HashMap<String, String> map = AppUtils.getDeviceIdAndPath(context, currentPath);
                requestDeviceId = map.get("device_id");
                deviceId = requestDeviceId;
                relativePath = map.get("path");
            }
        }
        // The path sent for non-dedup requests always ends in a slash, e.g. "/Photos" becomes
        // "/Photos/", while "/" stays "/".
        if (!currentPath.endsWith("/")) {
            param = param + "/";
        }

        // split_backup_path is a comma-separated list matched exactly against the slash-terminated
        // path. With "/A/,/B/" and path "/B", the request gets split_backup=1. An empty preference
        // splits into one empty string, which never matches because the path is at least "/".
        String[] splitPath = split_backup_path.split(",");
        List<String> splitPathLst = Arrays.asList(splitPath);

        try {
            String params = "uid=" + URLEncoder.encode(userId, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8");
            // Dedup requests send the device-relative path plus device_id; all others send the
            // slash-terminated full path. pvtkey is added only when a key is present.
            if(!forSyncListing && dedup.equalsIgnoreCase("yes") ) {
                params = params + "&p=" + URLEncoder.encode(relativePath, "UTF-8");
            }else {
                params = params + "&p=" + URLEncoder.encode(param, "UTF-8");
            }

            if ((privateKey != null) && !(privateKey.equals(""))) {
                params = params + "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
            }
            if(!forSyncListing && dedup.equalsIgnoreCase("yes") ) {
                params =  params + "&device_id=" + URLEncoder.encode(requestDeviceId, "UTF-8");
            }

            if(splitPathLst.contains(param)){
                params = params + "&split_backup=1";
            }

            URL url = new URL(browseURL);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            try {
                // The connection uses the app's socket factory. Failures while building it surface
                // as an IOException carrying the client-certificate text.
                urlConnection.setSSLSocketFactory(AppUtils.getSSLSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ce) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Gzip is requested, and the Content-Encoding header decides below whether to unwrap
            // the response.
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(context) + ")");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // writeBytes keeps only the low byte of each char, but URLEncoder has already reduced
            // params to ASCII, so nothing is lost.
            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
            printout.writeBytes(params);
            printout.flush();
            printout.close();

            // Reading the response code completes the request first. getInputStream then throws an
            // IOException for error statuses, which the catch below rethrows.
            urlConnection.getResponseCode();
            InputStream in = urlConnection.getInputStream();
            String encoding = urlConnection.getContentEncoding();

            // Read gzip stream
            if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            // The caller owns the returned stream and must close it; listFilesFromServer does so
            // in its finally block.
            return in;

        } catch (IOException ioe) {
            // Failures are logged and rethrown as a plain IOException carrying only the message
            // text, or the connection-error text when there is none, so callers can match on that
            // text.
            if (forSyncListing)
                AppLogger.log(getContext().getApplicationContext(), "Exception in Sync listing server call :: " + AppUtils.getStackTrace(ioe));
            else
                AppLogger.log(getContext().getApplicationContext(), "Exception in File listing server call :: " + AppUtils.getStackTrace(ioe));
            String err = ioe.getMessage();
            if(err!=null)
                throw new IOException(err);
            else if (err != null && err.contains(context.getResources().getString(R.string.server_error_no_network))) {
                throw new IOException(context.getResources().getString(R.string.server_error_no_network));
            }else
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));

        }
    }

	/**
	 * Same POST as openBrowseStream, aimed at the device-list endpoint. The body holds only the
	 * credentials, the key under the name pvtKey, and json=yes; no path or device id is sent.
	 */
	private InputStream openJsonStream(String browseURL, String userId,
			String password, String privateKey, String servername)
			throws IOException {

        try {
            String params = "uid=" + URLEncoder.encode(userId, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8");

            if ((privateKey != null) && !(privateKey.equals(""))) {
                params = params + "&pvtKey=" + URLEncoder.encode(privateKey, "UTF-8");
            }

            params = params + "&json=" + URLEncoder.encode("yes", "UTF-8");
            URL url = new URL(browseURL);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            try {
                urlConnection.setSSLSocketFactory(AppUtils.getSSLSocketFactory(context.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException ce) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }


            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("
                            + AppUtils.getAppVersion(context) + ")");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            DataOutputStream printout = new DataOutputStream(
                    urlConnection.getOutputStream());
            printout.writeBytes(params);
            printout.flush();
            printout.close();

            // getInputStream both sends the request and throws for error statuses. The caller
            // buffers the stream and closes it.
            InputStream in = urlConnection.getInputStream();
            String encoding = urlConnection.getContentEncoding();

            // Read gzip stream
            if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            return in;

        } catch (IOException ioe) {
            // Logged and rethrown as in openBrowseStream, so the dedup route's text matching sees
            // the same messages.
            AppLogger.log(getContext().getApplicationContext(), "Exception File listing server call :: " + AppUtils.getStackTrace(ioe));
            String err = ioe.getMessage();
            if(err!=null)
                throw new IOException(err);
            else if (err != null && err.contains(context.getResources().getString(R.string.server_error_no_network))) {
                throw new IOException(context.getResources().getString(R.string.server_error_no_network));
            }else
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));

        }
    }

    /**
     * Replaces deviceEntries with one entry per device in "contents" and returns the server message.
     * On "Error" it returns "desc" instead. A JSON failure is only printed: it returns what was
     * read so far ("" if nothing), and entries already added stay.
     */
    private String parseDedupDevices(String ResultantContentFromServer) {

        String message = "";
        JSONObject json = null;
        // Cleared first so entries from an earlier load never mix with this response.
        deviceEntries.clear();
        try {
            json = new JSONObject(ResultantContentFromServer);
            // Without a "message" key the result is "" and deviceEntries stays empty.
            if (json.has("message")) {
                //getting the message
                message = json.getString("message");
                if (message.equalsIgnoreCase("Success")) {
                    if (json.has("contents")) {
                        //collecting the devices of the account
                        JSONArray contents = json.getJSONArray("contents");
                        // All three keys are required for each device: one missing from any device
                        // ends the loop through the JSON catch.
                        for (int i = 0; i < contents.length(); i++) {
                           Hashtable<String, String> mEntry = new Hashtable<String, String>();
                            
                            JSONObject deviceObj = contents.getJSONObject(i);
                            String nickName = deviceObj.getString("nick_name");
                            String uniqueId = deviceObj.getString("uniqueId");
                            String deviceIDByServer = deviceObj.getString("device_id");
                            
                            mEntry.put("name", nickName);
                            mEntry.put("deviceUniqueID", uniqueId);
                            mEntry.put("deviceIDByServer", deviceIDByServer);
                            deviceEntries.add(mEntry);
                        }
                    }
                } else if (message.equalsIgnoreCase("Error")) {
                    //if error
                    message = json.getString("desc");
                    // On Error the desc text replaces the message, so callers match against the
                    // server's description; an INVALID SERVER ADDRESS description, for example,
                    // triggers their retry. Messages other than Success or Error are returned
                    // unchanged.
                    AppLogger
                            .log(getContext().getApplicationContext(),
                                    "Error in File listing response from parseResponseRootListing_Dedup() :: "
                                            + ResultantContentFromServer);

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Runs one load: it optionally refreshes the folder from the server, then queries the store
     * for this loader's type. It returns that cursor, or null when no query ran or an exception
     * occurred first; status records the refresh result.
     */
    @Override
protected Cursor queryCursor() {
    syncSetting = AppPrefs.get()
            .getString("syncEnabled", "");
    // Clearing the flag here allows one address refresh per load rather than one per loader
    // lifetime.
    serverAddressRetried = false;

    Cursor c = null;
    try {		 			
			if(!forSyncListing) {
                if (AppUtils.isNetworkAvailable(context)){
                       // In mode 1, a load refreshes whenever a path is set. With no path, neither
                       // the refresh nor the query runs and c stays null.
                       if(mode == 1) {
                            if (folderPath != null && !folderPath.equals("")) {
                                status = loadFileListing(folderPath);
                                c = localStore.queryFileListForDownload(rawQuery, orderBy, filter);
                            }
                       } else {
                           // Paths containing "/Videos" are always refreshed, whatever the store
                           // holds.
                           if(folderPath.contains("/Videos")) {
							    status = loadFileListing(folderPath);
							    c = localStore.queryFileListForDownload(rawQuery, orderBy, filter);
                           }else {
                               // Other paths use the stored rows: only an empty result with a path
                               // triggers a refresh and requery. The empty cursor is closed after
                               // the new one is obtained. A non-empty or null cursor counts as
                               // SUCCESS without contacting the server.
                               c = localStore.queryFileListForDownload(rawQuery, orderBy, filter);
                               if(c != null && c.getCount() <= 0) {
                                   if (folderPath != null && !folderPath.equals("")) {
                                       Cursor emptyCursor = c;
                                       status = loadFileListing(folderPath);
                                       c = localStore.queryFileListForDownload(rawQuery, orderBy, filter);
                                       emptyCursor.close();
                                   }
                               }else{
                                   status = "SUCCESS";
                               }
                           }
                       }
				}else{
					// Offline non-sync loads return null and only set the no-internet status.
					status = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
				}
			}else{
                // Sync loads in mode 1 refresh and then query; other modes only query the sync
                // store. An empty path leaves c null and status unchanged.
                if (AppUtils.isNetworkAvailable(context)){
                    if (folderPath != null && !folderPath.equals("")) {
                        if(mode == 1) {
                            status = loadFileListing(folderPath);
                            c = remoteStore.queryDownloadList(rawQuery, orderBy, filter);
                        } else {
                            c = remoteStore.queryDownloadList(rawQuery, orderBy, filter);
                            status = "SUCCESS";
                        }
                    }
                }else{
                    // Offline sync loads still return the stored sync rows, together with a
                    // network error status.
                    c = remoteStore.queryDownloadList(rawQuery, orderBy, filter);
                    status = AppUtils.getNetworkErrorMessage(context);

                }
			}
		} catch (Exception e) {
			// Exceptions are only printed, and status keeps whatever was set before the failure.
			e.printStackTrace();
		}
		return c;			
     }

/**
 * Read after a load to learn the refresh result; it holds a meaningful value only once queryCursor
 * has run.
 */
public String getStatus(){
     return status;
   }

 /**
  * Takes effect on the next queryCursor, e.g. setting 1 makes the next load ask the server.
  */
 public void setMode(int mode){
 this.mode = mode;
}

/**
 * Appends rawQuery and the args passed to dump itself after the base loader's output.
 */
@Override
public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    super.dump(prefix, fd, writer, args);

    writer.print(prefix);
    writer.print("rawQuery=");
    writer.println(rawQuery);
    writer.print(prefix);
    writer.print("args=");
    writer.println(Arrays.toString(args));
}

}
