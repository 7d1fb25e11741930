/*
 * Loads the rows of a share listing from a local ShareInfoDB and, when the query comes back empty,
 * fills that table over HTTPS and queries again. buildCursor picks the path: for a share the user
 * made (isFromSharedByMe) it reads the resources JSON given to the constructor; otherwise it
 * validates the share, trades the returned token for a cookie and sends that cookie; inside a
 * share it lists the current folder. Parsers fill pathFolderList, pathFileList and path_deviceId,
 * which later requests reuse as their bodies, and rows go through Utility.insertDataToShareInfo.
 * Session values pass between calls through shared preferences, and the outcome text stays in
 * strResult.
 */
package com.dordero.android.idriveonline.cursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.DeviceListParser;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.ShareInfoDB;
import com.dordero.android.idriveonline.util.Utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cursor loader whose buildCursor both queries the table and, on an empty result, fills it with
 * blocking HTTPS calls. The fields below are filled during that call and are not reset at its
 * start, so they carry over to any later build on the same instance.
 */
public class ShareSQLiteCursorLoader extends AbstractCursorLoader {

	/**
	 * JSON keys for one shared resource. buildCursor reads the path and restype of each
	 * shared_resources entry through TAG_RES_FULLPATH and TAG_RES_FILETYPE, while the response
	 * parsers below spell their keys out as literals.
	 */
	public static final String TAG_RES_FILELMD = "lmd";
	public static final String TAG_RES_FILEMESSAGE = "message";
	public static final String TAG_RES_FILESIZE = "size";
	public static final String TAG_RES_FILETHUMB = "thumb";
	public static final String TAG_RES_FILETYPE = "restype";
	public static final String TAG_RES_FILEVERSION = "ver";
	public static final String TAG_RES_FULLPATH = "path";
	public static final String TAG_RES_PATH = "resourcePath";
	public static final String TAG_RES_TYPE = "resourceType";

	/**
	 * Local share table that buildCursor queries and the write methods hand to their tasks, where
	 * it is cast to SQLiteOpenHelper.
	 */
	ShareInfoDB db = null;
	String rawQuery = null;
	String strShareid = null;
	String strRestoreStatus = null;
	/**
	 * Outcome of the last network step in buildCursor, or "SUCCESS" when the first query needed no
	 * fetch; read back through getResult.
	 */
	String strResult = "";
	/**
	 * Share password, sent as share_pwd when the share is validated.
	 */
	String strSharePassword = "";
	String path = "";
	Context con = null;
	/**
	 * Top-level folder paths of the share. The parsers fill it, parseResponse_FileExist_JSONOJECT
	 * removes folders the server reports as ERROR, and what remains becomes the p values of the
	 * exists requests and the folders that insertfolderToDB stores.
	 */
	ArrayList<String> pathFolderList = new ArrayList<String>();
	/**
	 * Top-level file paths, sent as the p values of the getFileListProperties requests.
	 */
	ArrayList<String> pathFileList = new ArrayList<String>();
	/**
	 * desc text captured by the save-share and streaming parsers; buildCursor stops early when it
	 * is "same user".
	 */
	String strDesc = "";
	String strEVS = "";
	/**
	 * Set when a top-level folder path contains an underscore (for owned shares, only while no
	 * device id is known); it makes buildCursor download the device list.
	 */
	boolean callDownloadDevicelist = false;
	boolean isFromBrowser = false, isFromSharedByMe;
	/**
	 * JSON array text of the owner's shared resources. Only the second constructor sets it; with
	 * the "" default, new JSONArray fails in buildCursor and both lists stay empty.
	 */
	String shared_resources = "";
	/**
	 * When true, owned-share calls target the sync server and device ids in shared_resources are
	 * not read.
	 */
	boolean syncAcc = false;
	/**
	 * Resource paths grouped by device id, built by parseResponse_Sharedetails_JSONOJECT on
	 * SUCCESS and reused by the grouped exists, details and folder-insert calls; null before that.
	 */
	HashMap<String, ArrayList<String>> path_deviceId = null;
	/**
	 * Passed with rawQuery to ShareInfoDB.getFilesForSQLiteCursorLoader on every query.
	 */
	String strSelectedDrivePath;

	/**
	 * Constructor without shared_resources or syncAcc, which keep "" and false. The Boolean
	 * arguments are unboxed into primitive fields, so a null argument throws.
	 */
	public ShareSQLiteCursorLoader(Context context, ShareInfoDB db, String rawQuery, String sharedId, String strSharePassword, String path, Boolean isFromBrowser, Boolean topBarSharedByMeVal, String strSelectedDrivePath) {
		super(context);
		this.db = db;
		this.rawQuery = rawQuery;
		this.strShareid = sharedId;
		this.con = context;
		this.strSharePassword = strSharePassword;
		this.path = path;
		this.isFromBrowser = isFromBrowser;
		this.isFromSharedByMe = topBarSharedByMeVal;
		this.strSelectedDrivePath = strSelectedDrivePath;

	}


	/**
	 * Full constructor, used when the owner's resources JSON and the sync-account flag are known.
	 */
	public ShareSQLiteCursorLoader(Context con, ShareInfoDB db, String rawQuery, String sharedId, String strSharePassword, String path, Boolean isFromBrowser, Boolean topBarSharedByMeVal, String shared_resources, boolean syncAcc, String strSelectedDrivePath) {
		super(con);
		this.db = db;
		this.rawQuery = rawQuery;
		this.strShareid = sharedId;
		this.con = con;
		this.strSharePassword = strSharePassword;
		this.path = path;
		this.isFromBrowser = isFromBrowser;
		this.isFromSharedByMe = topBarSharedByMeVal;
		this.shared_resources = shared_resources;
		this.syncAcc = syncAcc;
		this.strSelectedDrivePath = strSelectedDrivePath;
	}

	/**
	 * Returns the cursor for rawQuery, fetching from the server only when the first query is
	 * non-null and empty; a null cursor is returned as is with strResult set to "SUCCESS". Each
	 * fetch path closes the empty cursor and queries again so rows inserted during the fetch
	 * appear. The early returns give back the empty cursor still open, with strResult holding the
	 * error text.
	 */
	@Override
	protected Cursor buildCursor() {

		Cursor linfodb2cursor = db.getFilesForSQLiteCursorLoader(rawQuery, strSelectedDrivePath);
		if (linfodb2cursor != null && (linfodb2cursor.getCount() <= 0)) {
			// With an empty result, a count of zero or less from Utility.getsharefilecount means
			// the share's top level is fetched; any higher count leads to the else-if below, which
			// lists only the folder at this.path.
			int count = Utility.getsharefilecount(con);
			if (count <= 0) {
				// nothing stored for this share yet: fetch its top-level resources from the server
				String deviceId = "";
				// Owned share: the top-level resources come from the shared_resources JSON instead
				// of a share-validation call.
				if (this.isFromSharedByMe) {
					SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);
					SharedPreferences.Editor editor = settings.edit();
					// Points the share-server preference at the sync server or the main server.
					// getFileExists and getFiledetails compare this value with the sync server
					// address to choose the host and credentials.
					if (syncAcc) {
						editor.putString("shareevsserver", settings.getString("idrive_sync_server_address", ""));
					} else {
						editor.putString("shareevsserver", settings.getString("servername", ""));
					}
					// commit writes synchronously, so the requests below already read the new
					// server value.
					editor.commit();
					JSONArray shared_resourcesArray = null;
					try {
						shared_resourcesArray = new JSONArray(this.shared_resources);
						for (int i = 0; i < shared_resourcesArray.length(); i++) {
							try {
								JSONObject jsonObj = shared_resourcesArray.getJSONObject(i);
								// An entry without path or restype throws into the inner catch and
								// is skipped, and the loop moves on to the next entry.
								String resourcePath = jsonObj.getString(TAG_RES_FULLPATH);
								String strResType = jsonObj.getString(TAG_RES_FILETYPE);
								// On a dedup server without sync, device_id is required: if it is
								// absent the entry is skipped before it reaches either list.
								// deviceId is not reset per entry, so the value left after the
								// loop is what the exists, insert and details calls below receive.
								if (Utility.isDedubServer(con).equalsIgnoreCase("yes") && !syncAcc) {
									deviceId = jsonObj.getString("device_id");
									if (deviceId == null) {
										deviceId = "";
									}
								}
								// restype "0" marks a folder; any other value is kept as a file.
								if (strResType.equals("0")) {
									pathFolderList.add(resourcePath);
								} else {
									pathFileList.add(resourcePath);
								}
								// Example: path "/a_b/" with deviceId "" sets the flag. A device
								// id read from an earlier entry carries over, so later underscored
								// paths no longer set it.
								if (resourcePath.indexOf("_") != -1 && deviceId.isEmpty()) {
									callDownloadDevicelist = true;
								}
							} catch (Exception e) {
								Log.e("", "");
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					if (callDownloadDevicelist) {
						// In this branch strResult changes only when the device list is fetched,
						// so the password check below tests that call's result.
						strResult = getDeviceList(strShareid, isFromSharedByMe);
					}
					if (strResult.equalsIgnoreCase("INVALID PASSWORD"))
						return linfodb2cursor;
					// Folders come first: getFileExists drops the folders the server reports
					// missing, and only then are the remaining ones stored.
					if (pathFolderList.size() > 0) {
						if (strResult.equalsIgnoreCase("INVALID PASSWORD"))
							return linfodb2cursor;
						strResult = getFileExists(strShareid, deviceId);
						insertfolderToDB(deviceId);
					}
					// File rows are written by the details parser itself through addtodb, and only
					// for entries whose own message is SUCCESS.
					if (pathFileList.size() > 0) {
						strResult = getFiledetails(strShareid, isFromSharedByMe, deviceId);
					}
					// Query again so the rows inserted above are part of the returned cursor.
					linfodb2cursor.close();
					linfodb2cursor = db.getFilesForSQLiteCursorLoader(rawQuery, strSelectedDrivePath);
				} else {
					// A share opened from a browser link is first saved to the account; otherwise
					// strResult keeps its earlier value and the checks below usually pass.
					if (isFromBrowser) {
						strResult = getSaveShareLink(strShareid);
					}
					// An "ERROR" or "same user" result stops the load only when strDesc is "same
					// user" (case-insensitive); any other error goes on to validation.
					if (strResult.equalsIgnoreCase("ERROR") || strResult.equalsIgnoreCase("same user")) {
						if (strDesc.equalsIgnoreCase("same user")) {
							return linfodb2cursor;
						}
					} else if (strResult.equalsIgnoreCase("access denied")) {
						return linfodb2cursor;
					}
					// Validates the share and its password; on SUCCESS the session, token and
					// server are saved and the lists and path_deviceId are filled.
					strResult = getsharefiledetails(strShareid);
					if (strResult.equalsIgnoreCase("SUCCESS")) {
						// Trades the saved token and session for the cookie used by the requests
						// below. Its status replaces strResult, and the steps below run whatever
						// that status is.
						strResult = getCookie();
						// The device list is fetched only when an underscored folder was seen and
						// no device grouping was built.
						if (callDownloadDevicelist && path_deviceId.size() <= 0) {
							getDeviceList(strShareid, isFromSharedByMe);
						}
						if (pathFolderList != null && (pathFolderList.size() > 0)) {
							// The grouped calls send the paths of every device in one request; the
							// exists call prunes pathFolderList before the folders are stored.
							getFileExists(strShareid, path_deviceId);
							insertfolderToDB(path_deviceId);
						}
						if (pathFileList != null && (pathFileList.size() > 0)) {
							// When there are files, strResult ends as the last details parse's
							// message; otherwise it keeps the cookie status.
							strResult = getFiledetails(strShareid, this.isFromSharedByMe, path_deviceId);
						}
						linfodb2cursor.close();
						linfodb2cursor = db.getFilesForSQLiteCursorLoader(rawQuery, strSelectedDrivePath);
					}
				}
			} else if (linfodb2cursor != null && (linfodb2cursor.getCount() <= 0)) {
				String deviceId = "";
				// Owned share on a dedup server without sync: the device id comes from the last
				// shared_resources entry that has one.
				if (isFromSharedByMe && Utility.isDedubServer(con).equalsIgnoreCase("yes") && !syncAcc) {
					JSONArray shared_resourcesArray = null;
					try {
						shared_resourcesArray = new JSONArray(shared_resources);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (shared_resourcesArray != null) {
						for (int i = 0; i < shared_resourcesArray.length(); i++) {
							try {
								JSONObject jsonObj = shared_resourcesArray.getJSONObject(i);
								deviceId = jsonObj.getString("device_id");
								if (deviceId == null) {
									deviceId = "";
								}
							} catch (Exception e) {
							}
						}
					}
				} else {
					// Every other case splits this.path into the folder's name and parent for the
					// device-id lookup. Example: "/docs/sub/" gives "sub" and "/docs/"; "/docs/a"
					// gives "a" and "/docs/".
					String file_name = "", file_name_check = "", file_path = "";
					if (this.path.endsWith("/")) {
						file_name_check = this.path.substring(0, this.path.length() - 1);
						file_name = file_name_check.substring(file_name_check.lastIndexOf("/") + 1);
						file_path = this.path.substring(0, this.path.lastIndexOf(file_name + "/"));
					} else {
						file_name = this.path.substring(this.path.lastIndexOf("/") + 1);
						file_path = this.path.substring(0, this.path.lastIndexOf(file_name));
					}
					deviceId = Utility.getShareWithMe_deviceId(con, file_name, file_path);
				}

				// The browseFolder response goes through parseResponse_Filelisting_JSONOJECT and
				// addtodb_Filelist before the query runs again.
				strResult = getFileListing(this.path, this.isFromSharedByMe, deviceId);
				linfodb2cursor.close();
				linfodb2cursor = db.getFilesForSQLiteCursorLoader(rawQuery, strSelectedDrivePath);
			} else {
				strResult = "SUCCESS";
			}
		} else {
			strResult = "SUCCESS";
		}
		return linfodb2cursor;
	}

	/**
	 * Returns null; this loader reads and writes through its ShareInfoDB field instead.
	 */
	@Override
	protected FileInfoDB getDb() {
		return null;
	}


	/**
	 * Adds rawQuery and the dump arguments to the base loader's dump output.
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

	/**
	 * Status or error text of the last buildCursor run, for the caller to check after the load.
	 */
	public String getResult() {

		return strResult;
	}

	/**
	 * desc value captured by the save-share or streaming parsers.
	 */
	public String getResultDesc() {
		return strDesc;
	}

	public String getEvsserver() {
		return strEVS;
	}

	/**
	 * Hands the insert to InsertTask; the order of arguments given to execute must match the
	 * indexes its doInBackground reads.
	 */
	public void insert(String table, String nullColumnHack, ContentValues initialValues) {
		new InsertTask(this).execute(db, table, nullColumnHack, initialValues);
	}

	/**
	 * Hands the update to UpdateTask, with arguments in the order its doInBackground reads them.
	 */
	public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		new UpdateTask(this).execute(db, table, values, whereClause, whereArgs);
	}

	/**
	 * Hands the delete to DeleteTask, with arguments in the order its doInBackground reads them.
	 */
	public void delete(String table, String whereClause, String[] whereArgs) {
		new DeleteTask(this).execute(db, table, whereClause, whereArgs);

	}

	/**
	 * Hands raw SQL and its bind arguments to ExecSQLTask.
	 */
	public void execSQL(String sql, Object[] bindArgs) {
		new ExecSQLTask(this).execute(db, sql, bindArgs);
	}

	/**
	 * Reads the db from params[0] as a SQLiteOpenHelper, then table, null-column hack and values
	 * from params[1] to params[3], and inserts into the writable database.
	 */
	private class InsertTask extends ContentChangingTask<Object, Void, Void> {

		InsertTask(ShareSQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			String nullColumnHack = (String) params[2];
			ContentValues initialValues = (ContentValues) params[3];
			db.getWritableDatabase().insert(table, nullColumnHack, initialValues);
			return (null);
		}

	}

	/**
	 * Reads db, table, values, where clause and where arguments from params[0] to params[4] and
	 * runs the update.
	 */
	private class UpdateTask extends ContentChangingTask<Object, Void, Void> {

		UpdateTask(ShareSQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {

			SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			ContentValues values = (ContentValues) params[2];
			String whereClause = (String) params[3];
			String[] whereArgs = (String[]) params[4];

			db.getWritableDatabase().update(table, values, whereClause, whereArgs);
			return (null);
		}

	}

	/**
	 * Reads db, table, where clause and where arguments from params[0] to params[3] and runs the
	 * delete.
	 */
	private class DeleteTask extends ContentChangingTask<Object, Void, Void> {

		DeleteTask(ShareSQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			String whereClause = (String) params[2];
			String[] whereArgs = (String[]) params[3];
			db.getWritableDatabase().delete(table, whereClause, whereArgs);
			return (null);
		}

	}

	/**
	 * Reads db, SQL text and bind arguments from params[0] to params[2] and executes the
	 * statement.
	 */
	private class ExecSQLTask extends ContentChangingTask<Object, Void, Void> {

		ExecSQLTask(ShareSQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
			String sql = (String) params[1];
			Object[] bindArgs = (Object[]) params[2];
			db.getWritableDatabase().execSQL(sql, bindArgs);
			return (null);
		}

	}

	/**
	 * Posts the share id and password to the share-validation endpoint and returns the parsed
	 * message. The body is read fully into memory in 1024-byte chunks before parsing. Failures
	 * become text: an IOException mentioning "Connection refused" gives "ACCOUNT IS UNDER
	 * MAINTENANCE", other IOExceptions give the server-error string, and any other exception gives
	 * the no-internet message.
	 */
	String getsharefiledetails(String strShareId) {

		InputStream is = null;
		// This local strResult hides the field; buildCursor stores the return value.
		String strResult = "";
		ByteArrayOutputStream baos = null;
		try {
			is = OpenHttpConnectionForSharedetails("https://www.share-portal.example/portal/home/validateDesktopShare", strShareId);

			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[1024];
			byte[] byteData = null;
			int nLength = 0;
			while ((nLength = is.read(byteBuffer)) >= 0) {
				baos.write(byteBuffer, 0, nLength);
			}
			byteData = baos.toByteArray();

			String response = new String(byteData, "UTF-8");
			strResult = parseResponse_Sharedetails_JSONOJECT(response);

		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResult = con.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			strResult = Utility.getNoInternetErrorMessage(con);
		} finally {
			try {
				is.close();
			} catch (Exception e2) {
			}
		}

		return strResult;
	}

	/**
	 * Opens the share-validation POST with form fields share_id, json=yes and share_pwd. It keeps
	 * the connection's default socket factory, unlike the other requests, which install the
	 * client-certificate one.
	 */
	private InputStream OpenHttpConnectionForSharedetails(String urlString, String share_id) throws IOException {

		URL url;

		InputStream response = null;

		try {
			String strpostdata = "";
			// URLEncoder applies form encoding to each value, e.g. a password "a b&c" is sent as
			// "a+b%26c".
			strpostdata = "share_id" + "=" + URLEncoder.encode(share_id, "UTF-8") + "&" + "json" + "=" + URLEncoder.encode("yes", "UTF-8") + "&" + "share_pwd" + "=" + URLEncoder.encode(strSharePassword, "UTF-8");

			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			// Because Accept-Encoding is set by hand, HttpsURLConnection hands back the raw gzip
			// bytes, so they are unwrapped here and callers read plain bytes.
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * On SUCCESS, saves the share session values and turns contents into the folder and file lists
	 * and the device grouping. On ERROR, returns desc, mapping any text containing INVALID
	 * PASSWORD to "invalid username or password". A parse failure after message was read leaves
	 * that message as the return value, so a broken contents array still reports SUCCESS with
	 * partial lists.
	 */
	public String parseResponse_Sharedetails_JSONOJECT(String input) {
		String strMessage = "";
		try {
			JSONObject jsonObj = new JSONObject(input);
			strMessage = jsonObj.getString("message");
			if (strMessage.equalsIgnoreCase("SUCCESS")) {
				String sessionid = jsonObj.getString("session_id");
				String token = jsonObj.getString("token");
				String evsServer = jsonObj.getString("evsServer");
				String idriveUserName = jsonObj.getString("idrive_username");
				SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("sharesession", sessionid);
				editor.putString("sharetoken", token);
				editor.putString("shareevsserver", evsServer);
				editor.putString("shareusername", idriveUserName);
				// Committed before the contents loop, so the session values are kept even if a
				// later entry fails.
				editor.commit();
				JSONArray fileArray = jsonObj.getJSONArray("contents");
				// Grouping example: entries for devices A, A, B give {A=[p1, p2], B=[p3]}. Folders
				// and files both go into the groups.
				path_deviceId = new HashMap<String, ArrayList<String>>();
				ArrayList<String> pathfiles = new ArrayList<String>();
				// a malformed entry stops the whole listing
				for (int i = 0; i < fileArray.length(); i++) {
					String resourcePath = fileArray.getJSONObject(i).getString("resourcePath");
					String strTypeRes = fileArray.getJSONObject(i).getString("resourceType");
					String deviceId = "";
					// device_id is required for owned shares on a dedup server, and a missing one
					// ends the loop; otherwise it is optional and defaults to "".
					if (Utility.isDedubServer(this.con).equalsIgnoreCase("yes") && isFromSharedByMe) {
						deviceId = fileArray.getJSONObject(i).getString("device_id");
					} else {
						try {
							deviceId = fileArray.getJSONObject(i).getString("device_id");
						} catch (JSONException e1) {
						}
					}
					if (strTypeRes.equalsIgnoreCase("0")) {
						if (resourcePath.indexOf("_") != -1) {
							callDownloadDevicelist = true;
						}
						if (path_deviceId.containsKey(deviceId) && path_deviceId.size() > 0) {
							pathfiles = path_deviceId.get(deviceId);
							pathfiles.add(resourcePath);
							path_deviceId.put(deviceId, pathfiles);
						} else if (path_deviceId.size() == 0) {
							pathfiles.add(resourcePath);
							path_deviceId.put(deviceId, pathfiles);
						} else {
							pathfiles = new ArrayList<String>();
							pathfiles.add(resourcePath);
							path_deviceId.put(deviceId, pathfiles);
						}
						pathFolderList.add(resourcePath);
					} else {
						if (path_deviceId.containsKey(deviceId) && path_deviceId.size() > 0) {
							pathfiles = path_deviceId.get(deviceId);
							pathfiles.add(resourcePath);
							path_deviceId.put(deviceId, pathfiles);
						} else if (path_deviceId.size() == 0) {
							pathfiles.add(resourcePath);
							path_deviceId.put(deviceId, pathfiles);
						} else {
							pathfiles = new ArrayList<String>();
							pathfiles.add(resourcePath);
							path_deviceId.put(deviceId, pathfiles);
						}
						pathFileList.add(resourcePath);
					}
				}

			} else if (strMessage.equalsIgnoreCase("ERROR")) {
				strMessage = jsonObj.getString("desc");
				if (strMessage.contains("INVALID PASSWORD")) {
					strMessage = "invalid username or password";
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return strMessage;
	}

	/**
	 * Records desc in strDesc for buildCursor's "same user" check. A status other than SUCCESS or
	 * ERROR is returned unchanged, and input that does not parse returns "".
	 */
	public String parseResponse_SaveShare_JSONOJECT(String input) {
		String strMessage = "";
		try {
			JSONObject jsonObj = new JSONObject(input);
			strMessage = jsonObj.getString("message");
			// on SUCCESS or ERROR the description is returned instead of the status
			if (strMessage.equalsIgnoreCase("SUCCESS")) {
				strDesc = jsonObj.getString("desc");
				strMessage = strDesc;
			} else if (strMessage.equalsIgnoreCase("ERROR")) {
				strDesc = jsonObj.getString("desc");
				strMessage = strDesc;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return strMessage;

	}

	/**
	 * Stores each successful entry of a getFileListProperties response through addtodb, under the
	 * given device id. Every entry must carry path, message, restype, size, ver, lmd, thumb and
	 * chk; a missing field skips only that entry. ERROR returns desc.
	 */
	public String parseResponse_Filedetails_JSONOJECT(String input, String deviceId, boolean isFromSharedByMe) {
		String strMessage = "";
		try {
			JSONObject jsonObj = new JSONObject(input);
			strMessage = jsonObj.getString("message");
			if (strMessage.equalsIgnoreCase("SUCCESS")) {
				JSONArray fileArray = jsonObj.getJSONArray("contents");
				for (int i = 0; i < fileArray.length(); i++) {
					try {

						String strFolderPath = fileArray.getJSONObject(i).getString("path");
						String strMsg = fileArray.getJSONObject(i).getString("message");
						String strResType = fileArray.getJSONObject(i).getString("restype");
						String strSize = fileArray.getJSONObject(i).getString("size");
						String strVersion = fileArray.getJSONObject(i).getString("ver");
						String strLastmodified = fileArray.getJSONObject(i).getString("lmd");
						String strThumbExist = fileArray.getJSONObject(i).getString("thumb");
						String strChksum = fileArray.getJSONObject(i).getString("chk");
						// With several shared-with-me devices, an entry is stored only under the
						// device whose group holds its path.
						if (strMsg.equalsIgnoreCase("SUCCESS") && (isFromSharedByMe || path_deviceId == null || path_deviceId.size() <= 1 || !path_deviceId.containsKey(deviceId) || path_deviceId.get(deviceId).contains(strFolderPath)))
							addtodb(strFolderPath, strResType, strSize, strVersion, strLastmodified, strThumbExist, deviceId, isFromSharedByMe, strChksum);
					} catch (JSONException e) {
					}
				}

			} else if (strMessage.equalsIgnoreCase("ERROR")) {
				strMessage = jsonObj.getString("desc");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return strMessage;

	}

	/**
	 * Removes from pathFolderList each folder whose result is ERROR, so insertfolderToDB no longer
	 * sees it. The return stays SUCCESS even when folders are removed.
	 */
	public String parseResponse_FileExist_JSONOJECT(String input) {
		String strMessage = "";
		try {
			JSONObject jsonObj = new JSONObject(input);
			strMessage = jsonObj.getString("message");
			if (strMessage.equalsIgnoreCase("SUCCESS")) {
				JSONArray fileArray = jsonObj.getJSONArray("contents");
				for (int i = 0; i < fileArray.length(); i++) {
					String strFolderPath = fileArray.getJSONObject(i).getString("path");
					String strMsg = fileArray.getJSONObject(i).getString("result");

					if (strMsg.equalsIgnoreCase("ERROR") && pathFolderList.contains(strFolderPath)) {
						pathFolderList.remove(strFolderPath);

					}
				}

			} else if (strMessage.equalsIgnoreCase("ERROR")) {
				strMessage = jsonObj.getString("desc");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return strMessage;

	}

	/**
	 * Inserts each child of a browseFolder response, building its full path from the response's
	 * path plus the name, e.g. "/docs/" and "a.txt" give "/docs/a.txt". is_dir true becomes type
	 * "0" and false becomes "1", thumb_exists becomes "Y" or "N", and an absent chk becomes "NA".
	 * A missing required field ends the loop and keeps the earlier inserts.
	 */
	public String parseResponse_Filelisting_JSONOJECT(String input, String deviceID) {
		String strMessage = "";
		try {
			JSONObject jsonObj = new JSONObject(input);
			strMessage = jsonObj.getString("message");
			if (strMessage.equalsIgnoreCase("SUCCESS")) {
				String strFolderPath = jsonObj.getString("path");
				JSONArray fileArray = jsonObj.getJSONArray("contents");
				for (int i = 0; i < fileArray.length(); i++) {
					String isfoldertype = "0";
					isfoldertype = fileArray.getJSONObject(i).getBoolean("is_dir") ? "0" : "1";

					String strFileName = fileArray.getJSONObject(i).getString("name");
					String strSize = fileArray.getJSONObject(i).getString("size");
					String strVersion = fileArray.getJSONObject(i).getString("ver");
					String strLastmodified = fileArray.getJSONObject(i).getString("lmd");
					String strChksum = "NA";
					if (fileArray.getJSONObject(i).has("chk")) {
						strChksum = fileArray.getJSONObject(i).getString("chk");
					}

					String strThumbExist = "N";
					strThumbExist = fileArray.getJSONObject(i).getBoolean("thumb_exists") ? "Y" : "N";

					addtodb_Filelist(strFolderPath + strFileName, isfoldertype, strSize, strVersion, strLastmodified, strThumbExist, deviceID, strChksum);

				}

			} else if (strMessage.equalsIgnoreCase("ERROR")) {
				strMessage = jsonObj.getString("desc");

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return strMessage;

	}

	/**
	 * Streaming check that looks only at the first member: if it is message, its value is
	 * returned, otherwise "". On SUCCESS one more name is consumed; on ERROR names are read up to
	 * desc, and its value is read and discarded.
	 */
	public String parseResponse(InputStream response) {
		String strMessage = "";
		JsonReader jsonReader = new JsonReader(new InputStreamReader(response));
		// Lenient mode lets the reader accept input that strict JSON would reject, such as
		// unquoted names or single quotes.
		jsonReader.setLenient(true);
		try {

			jsonReader.beginObject();
			String name = jsonReader.nextName();
			if (name.equalsIgnoreCase("message")) {

				strMessage = jsonReader.nextString();
				if (strMessage.equalsIgnoreCase("SUCCESS")) {

					jsonReader.nextName();

				} else if (strMessage.equalsIgnoreCase("ERROR")) {

					while (jsonReader.hasNext()) {
						name = jsonReader.nextName();
						if (name.equalsIgnoreCase("desc")) {
							jsonReader.nextString();
							break;
						}
					}
				}
			}

			jsonReader.endObject();
			jsonReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return strMessage;

	}

	/**
	 * Streaming form of the share-validation parse. On SUCCESS it saves session, token, server and
	 * user name, committing each as it is read, and sorts contents into pathFolderList and
	 * pathFileList. On ERROR it stores desc in strDesc and returns it, mapping INVALID PASSWORD
	 * text to "invalid username or password". Unknown members are skipped.
	 */
	public String parseResponse1(InputStream response) {
		String strMessage = "";
		JsonReader jsonReader = new JsonReader(new InputStreamReader(response));
		jsonReader.setLenient(true);
		try {

			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				if (name.equalsIgnoreCase("message")) {

					strMessage = jsonReader.nextString();
					if (strMessage.equalsIgnoreCase("SUCCESS")) {
						SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);
						SharedPreferences.Editor editor = settings.edit();
						while (jsonReader.hasNext()) {
							name = jsonReader.nextName();
							if (name.equalsIgnoreCase("share_id")) {
								jsonReader.skipValue();
							} else if (name.equalsIgnoreCase("username")) {
								jsonReader.skipValue();
							} else if (name.equalsIgnoreCase("session_id")) {
								editor.putString("sharesession", jsonReader.nextString());
								editor.commit();
							} else if (name.equalsIgnoreCase("token")) {
								editor.putString("sharetoken", jsonReader.nextString());
								editor.commit();
							} else if (name.equalsIgnoreCase("contents")) {
								jsonReader.beginArray();
								String strPath = "";
								String strTypeRes = "";
								// Entries are read name by name; an object is closed once both
								// resourcePath and resourceType have been seen, and both are then
								// cleared for the next entry. Example:
								// {"resourcePath":"/a_b/","resourceType":"0"} adds a folder and
								// sets callDownloadDevicelist.
								while (jsonReader.hasNext()) {
									if (jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
										jsonReader.beginObject();
									}
									name = jsonReader.nextName();
									if (name.equalsIgnoreCase("resourcePath")) {
										strPath = jsonReader.nextString();
									} else if (name.equalsIgnoreCase("resourceType")) {
										strTypeRes = jsonReader.nextString();
									}
									if (!strPath.equals("") && !strTypeRes.equals("")) {
										if (strTypeRes.equalsIgnoreCase("0")) {
											if (strPath.indexOf("_") != -1) {
												callDownloadDevicelist = true;
											}
											pathFolderList.add(strPath);
										} else {
											pathFileList.add(strPath);
										}
										strPath = "";
										strTypeRes = "";
										jsonReader.endObject();
									}
								}
								jsonReader.endArray();
							} else if (name.equalsIgnoreCase("evsServer")) {
								editor.putString("shareevsserver", jsonReader.nextString());
								editor.commit();
							} else if (name.equalsIgnoreCase("idrive_username")) {
								editor.putString("shareusername", jsonReader.nextString());
								editor.commit();
							} else
								jsonReader.skipValue();
						}
					} else if (strMessage.equalsIgnoreCase("ERROR")) {

						while (jsonReader.hasNext()) {
							name = jsonReader.nextName();
							if (name.equalsIgnoreCase("desc")) {
								strDesc = jsonReader.nextString();
								if (strDesc.contains("INVALID PASSWORD")) {
									strMessage = "invalid username or password";
								} else
									strMessage = strDesc;
								break;
							} else
								jsonReader.skipValue();
						}
					}
				}

			}

			jsonReader.endObject();
			jsonReader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return strMessage;

	}

	/**
	 * Streaming save-share parse that keeps desc in strDesc and returns the status itself, unlike
	 * parseResponse_SaveShare_JSONOJECT, which returns desc.
	 */
	public String parseResponse_saveshare(InputStream response) {
		String strMessage = "";
		JsonReader jsonReader = new JsonReader(new InputStreamReader(response));
		jsonReader.setLenient(true);
		try {

			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				if (name.equalsIgnoreCase("message")) {
					strMessage = jsonReader.nextString();

					if (strMessage.equalsIgnoreCase("SUCCESS")) {

						SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);
						SharedPreferences.Editor editor = settings.edit();
						while (jsonReader.hasNext()) {
							name = jsonReader.nextName();

							if (name.equalsIgnoreCase("desc")) {
								strDesc = jsonReader.nextString();

							}
						}

					} else if (strMessage.equalsIgnoreCase("ERROR")) {

						while (jsonReader.hasNext()) {
							name = jsonReader.nextName();
							if (name.equalsIgnoreCase("desc")) {
								strDesc = jsonReader.nextString();
								break;
							}
						}
					}
				}

			}

			jsonReader.endObject();
			jsonReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return strMessage;

	}

	/**
	 * Builds one 16-column row for a file or folder from a details response and passes it to
	 * Utility.insertDataToShareInfo. For an owned share with a device id, the path is first placed
	 * under the device's folder name, e.g. "/docs/a.txt" under device folder "PC1" becomes
	 * "/PC1/docs/a.txt". The reference path column is always "/".
	 */
	void addtodb(String folderPath, String strRestype, String strSize, String strVersion, String strLastmodified, String strThumbExist, String strDeviceID, boolean isFromSharedByMe, String strChksum) {
		if (!strDeviceID.isEmpty()) {
			if (isFromSharedByMe) {
				ArrayList devicelistInfo = DeviceList.getDeviceList(con);
				String deviceName = Utility.getDeviceFolderName(strDeviceID, devicelistInfo);
				deviceName = "/" + deviceName + folderPath;
				folderPath = deviceName;
			} else {
				ArrayList devicelistInfo = DeviceList.getShareDeviceList();
				Utility.getDeviceFolderName(strDeviceID, devicelistInfo);
			}
		}
		String file_name = "", file_name_check = "", file_path = "";
		// Splits the path into name and parent: "/docs/a.txt" gives "a.txt" and "/docs/"; a
		// trailing slash is dropped first, so "/docs/sub/" gives "sub" and "/docs/".
		if (folderPath.endsWith("/")) {
			file_name_check = folderPath.substring(0, folderPath.length() - 1);
			file_name = file_name_check.substring(file_name_check.lastIndexOf("/") + 1);
			file_path = folderPath.substring(0, folderPath.lastIndexOf(file_name + "/"));
		} else {
			file_name = folderPath.substring(folderPath.lastIndexOf("/") + 1);
			file_path = folderPath.substring(0, folderPath.lastIndexOf(file_name));
		}
		ArrayList<String> al = new ArrayList<String>();
		// Files with no server thumbnail but one of these image extensions are still marked "Y";
		// folders keep the server's value.
		if (strRestype.equals("1")) {
			if (strThumbExist.equalsIgnoreCase("n")) {
				String extension = Utility.getExtensionFromFileName(file_name);

				if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("tiff") || extension.equalsIgnoreCase("jfif") || extension.equalsIgnoreCase("HEIC") || extension.equalsIgnoreCase("HEIF") || extension.equalsIgnoreCase("AVCI") || extension.equalsIgnoreCase("NEF")) {
					strThumbExist = "Y";
				}

			}
		}
		// Column positions: 0 name, 1 type, 2 size, 3 parent path, 4 version, 5 last modified, 6
		// today as yyyy-MM-dd, 7 reference path, 8 thumb flag, 9 and 10 fixed "0", 11 to 13 fixed
		// placeholders, 14 device id, 15 checksum.
		String strLastUpdate = Utility.now("yyyy-MM-dd");
		al.add(0, file_name);
		al.add(1, strRestype);
		al.add(2, strSize);
		al.add(3, file_path);
		al.add(4, strVersion);
		al.add(5, strLastmodified);
		al.add(6, strLastUpdate);
		al.add(7, "/"); // reference path
		al.add(8, strThumbExist);
		al.add(9, "0");
		al.add(10, "0");
		al.add(11, "");
		al.add(12, "");
		al.add(13, "noname");
		al.add(14, strDeviceID); // device_id
		al.add(15, strChksum); // chksum
		if (db == null) {
			db = new ShareInfoDB(con);
		}
		Utility.insertDataToShareInfo(al, con);
	}

	/**
	 * Row builder for entries inside a browsed folder. Unlike addtodb, its reference path column
	 * comes from the parent folder instead of a fixed "/". The device-folder prefix is added only
	 * for owned shares, judged by the field isFromSharedByMe.
	 */
	void addtodb_Filelist(String folderPath, String strRestype, String strSize, String strVersion, String strLastmodified, String strThumbExist, String strDeviceID, String strChksum) {
		if (this.isFromSharedByMe && !strDeviceID.isEmpty()) {
			ArrayList devicelistInfo = DeviceList.getDeviceList(con);

			String deviceName = Utility.getDeviceFolderName(strDeviceID, devicelistInfo);

			deviceName = "/" + deviceName + folderPath;
			folderPath = deviceName;
		}
		String file_name = "", file_name_check = "", file_path = "";
		if (folderPath.endsWith("/")) {
			file_name_check = folderPath.substring(0, folderPath.length() - 1);
			file_name = file_name_check.substring(file_name_check.lastIndexOf("/") + 1);
			file_path = folderPath.substring(0, folderPath.lastIndexOf(file_name + "/"));
		} else {
			file_name = folderPath.substring(folderPath.lastIndexOf("/") + 1);
			file_path = folderPath.substring(0, folderPath.lastIndexOf(file_name));
		}
		// split the parent folder into its name and its own parent path
		String parent_file_name = "", parent_file_path = "";
		if (file_path.endsWith("/")) {
			file_name_check = file_path.substring(0, file_path.length() - 1);
			parent_file_name = file_name_check.substring(file_name_check.lastIndexOf("/") + 1);
			parent_file_path = file_path.substring(0, file_path.lastIndexOf(parent_file_name + "/"));
		} else {
			parent_file_name = file_path.substring(file_path.lastIndexOf("/") + 1);
			parent_file_path = file_path.substring(0, file_path.lastIndexOf(parent_file_name));
		}

		// Example: "/docs/sub/a.txt" gives parent name "sub" and parent path "/docs/"; the stored
		// reference path is what Utility.getshareRefrencepath_share returns for that folder, with
		// "sub/" appended.
		String tmpFileRefrencePath = Utility.getshareRefrencepath_share(con, parent_file_name, parent_file_path);

		tmpFileRefrencePath = tmpFileRefrencePath + parent_file_name + "/";

		String strLastUpdate = Utility.now("yyyy-MM-dd");
		ArrayList<String> al = new ArrayList<String>();
		if (strRestype.equals("1")) {
			if (strThumbExist.equalsIgnoreCase("n")) {
				String extension = Utility.getExtensionFromFileName(file_name);

				if (extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("tif") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("tiff") || extension.equalsIgnoreCase("jfif") || extension.equalsIgnoreCase("HEIC") || extension.equalsIgnoreCase("HEIF") || extension.equalsIgnoreCase("AVCI") || extension.equalsIgnoreCase("NEF")) {
					strThumbExist = "Y";
				}

			}
		}
		al.add(0, file_name);
		al.add(1, strRestype);
		al.add(2, strSize);
		al.add(3, file_path);
		al.add(4, strVersion);
		al.add(5, strLastmodified);
		al.add(6, strLastUpdate);
		al.add(7, tmpFileRefrencePath); // reference path
		al.add(8, strThumbExist);
		al.add(9, "0");
		al.add(10, "0");
		al.add(11, ""); // file type
		al.add(12, ""); // file rep name
		al.add(13, "noname"); // ref id if linked
		al.add(14, strDeviceID); // device_id
		al.add(15, strChksum); // chksum
		if (db == null) {
			db = new ShareInfoDB(con);
		}
		Utility.insertDataToShareInfo(al, con);
	}

	/**
	 * Stores a top-level folder row with empty size, version and dates and checksum "NA", and
	 * marks it as a phone folder when the device list says so. Any exception, such as one from a
	 * path with no slash, is printed and the row is skipped.
	 */
	void addtodb(String fullPath, String strType, String strDeviceID) {
		try {
			if (isFromSharedByMe && !strDeviceID.isEmpty()) {
				ArrayList devicelistInfo = DeviceList.getDeviceList(con);

				String deviceName = Utility.getDeviceFolderName(strDeviceID, devicelistInfo);

				deviceName = "/" + deviceName + fullPath;
				fullPath = deviceName;
			}

			String file_name = "", file_name_check = "", file_path = "", parent_file_name = "";
			if (fullPath.endsWith("/")) {
				file_name_check = fullPath.substring(0, fullPath.length() - 1);
				file_name = file_name_check.substring(file_name_check.lastIndexOf("/") + 1);
				file_path = fullPath.substring(0, fullPath.lastIndexOf(file_name + "/"));
			} else {
				file_name = fullPath.substring(fullPath.lastIndexOf("/") + 1);
				file_path = fullPath.substring(0, fullPath.lastIndexOf(file_name));
			}

			// At the root the parent name is "/"; deeper down it is the last folder of file_path,
			// e.g. "/PC1/docs/x/" gives file_path "/PC1/docs/" and parent "docs".
			if (file_path.equals("/")) {
				parent_file_name = "/";

			} else {
				file_name_check = file_path.substring(0, file_path.length() - 1);
				parent_file_name = file_name_check.substring(file_name_check.lastIndexOf("/") + 1);
			}
			ArrayList<String> al = new ArrayList<String>();
			String strPhoneStatus = "1";
			String strFileType = "folder";
			String strRefID = "noname";
			ArrayList sharedevicelistInfo;
			// An empty device id checks the share's device list and any other id checks the
			// account's own list; a null list marks the folder as not a phone.
			if (strDeviceID.isEmpty()) {
				sharedevicelistInfo = DeviceList.getShareDeviceList();
			} else {
				sharedevicelistInfo = DeviceList.getDeviceList(con);
			}
			if (sharedevicelistInfo != null) {
				// Root folders are looked up by full path and deeper ones by parent folder name. A
				// match keeps phone status "1" and sets the phone type and reference; otherwise
				// the status becomes "0" and the type stays "folder".
				if (file_path.equals("/")) {
					boolean isphone = Utility.isPhone(file_path + file_name, sharedevicelistInfo);
					if (!isphone) {
						strPhoneStatus = "0";
					} else {
						strFileType = Utility.getPhoneType(file_path + file_name, sharedevicelistInfo);
						strRefID = Utility.getPhoneReference(file_path + file_name, sharedevicelistInfo);
					}
				} else {
					boolean isphone = Utility.isPhone(parent_file_name, sharedevicelistInfo);
					if (!isphone) {
						strPhoneStatus = "0";
					} else {
						strFileType = Utility.getPhoneType(parent_file_name, sharedevicelistInfo);
						strRefID = Utility.getPhoneReference(file_path + file_name, sharedevicelistInfo);
					}
				}
			} else
				strPhoneStatus = "0";

			String strLastUpdate = Utility.now("yyyy-MM-dd");
			al.add(0, file_name);
			al.add(1, strType);
			al.add(2, ""); // size
			al.add(3, file_path); // file path
			al.add(4, ""); // version
			al.add(5, ""); // lst modified
			al.add(6, strLastUpdate); // last updated
			al.add(7, "/"); // share_ref_path
			al.add(8, ""); // "thumb_exist"
			al.add(9, strPhoneStatus);// phone status;
			al.add(10, "0");
			al.add(11, strFileType);
			al.add(12, file_name);
			al.add(13, strRefID); // ref id if linked
			al.add(14, strDeviceID); // device_id
			al.add(15, "NA"); // chksum
			if (db == null) {
				db = new ShareInfoDB(con);
			}
			Utility.insertDataToShareInfo(al, con);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Logs in to the share server's tokenLogin with the saved token and session id and returns
	 * "SUCCESS" or error text. Here any IOException maps to the no-internet message, and only
	 * other exceptions are checked for "Connection refused".
	 */
	String getCookie() {
		SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);

		String token = settings.getString("sharetoken", "");
		String session = settings.getString("sharesession", "");
		String evsserver = settings.getString("shareevsserver", "");

		String strResponse = null;
		String serverURL = "https://" + evsserver + "/sc/evs/tokenLogin";
		try {
			strResponse = OpenHttpConnectionForCookie(serverURL, token, session);
		} catch (IOException e) {
			strResponse = Utility.getNoInternetErrorMessage(con);
		} catch (Exception e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				strResponse = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResponse = con.getResources().getString(R.string.server_error_connection_msg);
		}

		return strResponse;
	}

	/**
	 * Installs the client-certificate socket factory from Utility; if building it fails, that
	 * becomes an IOException carrying the client-certificate message. SUCCESS is returned even
	 * when no Set-Cookie header comes back, which leaves any cookie saved earlier in place.
	 */
	private String OpenHttpConnectionForCookie(String urlString, String token, String sessionid) throws IOException {
		String strResStatus = "";
		URL url = new URL(urlString);
		try {
			String strPostdata = "";
			strPostdata = "token" + "=" + URLEncoder.encode(token, "UTF-8") + "&" + "sid" + "=" + URLEncoder.encode(sessionid, "UTF-8");

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (NoSuchAlgorithmException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyStoreException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyManagementException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strPostdata);
			wr.flush();
			wr.close();
			// getHeaderFields below waits for the response headers; the response body is never
			// read.
			conn.connect();
			Map<String, List<String>> headerfields = conn.getHeaderFields();
			List<String> cookiesHeader = headerfields.get("Set-Cookie");
			if (cookiesHeader != null && !cookiesHeader.isEmpty()) {
			// The whole first Set-Cookie value, attributes included, is saved as the share cookie
			// that later requests send as their Cookie header.
			String cookie = cookiesHeader.get(0);
			String strcookie = cookie.substring(cookie.lastIndexOf("=") + 1, Math.max(cookie.lastIndexOf(";"), cookie.lastIndexOf("=") + 1));
			SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("sharecookie", cookie);
			editor.commit();
			}

			strResStatus = "SUCCESS";
		} catch (ClientProtocolException e) {
			strResStatus = Utility.getNoInternetErrorMessage(con);
			throw new IOException(strResStatus);
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return strResStatus;
	}

	/**
	 * Asks isFileFolderExists about every path in pathFolderList and prunes the ones reported
	 * missing. Owned shares post sync or account credentials, chosen by whether the saved share
	 * server equals the sync server address, and only the main-server call carries the device id.
	 * Other shares send the saved cookie to the share server.
	 */
	String getFileExists(String strshareid, String deviceID) {

		SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);

		InputStream is = null;
		String strResult = "";
		java.io.ByteArrayOutputStream baos = null;
		try {
			if (isFromSharedByMe) {
				String servername = settings.getString("servername", "");
				String idrivesyncservername = settings.getString("idrive_sync_server_address", "");
				String evsServer = settings.getString("shareevsserver", "");
				String pvtKey = settings.getString("encpassword", "");
				if (evsServer.equalsIgnoreCase(idrivesyncservername)) {
					String username = settings.getString("idrivesync_username", "");
					String password = settings.getString("idrivesync_password", "");
					is = OpenHttpConnectionForFileExists_ShareWithme("https://" + idrivesyncservername + "/sc/evs/isFileFolderExists", username, password, pvtKey, "");
				} else {
					String username = settings.getString("username", "");
					String password = settings.getString("password", "");
					is = OpenHttpConnectionForFileExists_ShareWithme("https://" + servername + "/sc/evs/isFileFolderExists", username, password, pvtKey, deviceID);
				}

			} else {
				String cookie = settings.getString("sharecookie", "");
				String sharesession = settings.getString("sharesession", "");
				String evsserver = settings.getString("shareevsserver", "");
				is = OpenHttpConnectionForFileExists("https://" + evsserver + "/sc/evs/isFileFolderExists", cookie);
			}
			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[1024];
			byte[] byteData = null;
			int nLength = 0;
			// Reads until read returns -1, collecting the whole body before it is decoded as
			// UTF-8.
			while ((nLength = is.read(byteBuffer)) >= 0) {
				baos.write(byteBuffer, 0, nLength);
			}
			byteData = baos.toByteArray();

			String response = new String(byteData, "UTF-8");
			strResult = parseResponse_FileExist_JSONOJECT(response);

		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResult = con.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			strResult = Utility.getNoInternetErrorMessage(con);

		} finally {
			try {
				is.close();
				baos.close();
			} catch (Exception e2) {

			}
		}

		return strResult;

	}

	/**
	 * Credential-based exists request: uid, pwd and json=yes, then one p per folder in
	 * pathFolderList, then pvtkey and device_id when they are non-empty. Example with folders
	 * "/a/" and "/b/": the body ends "json=yes&p=%2Fa%2F&p=%2Fb%2F".
	 */
	private InputStream OpenHttpConnectionForFileExists_ShareWithme(String urlString, String userName, String pwd, String pvtKey, String deviceID) throws IOException {

		URL url;
		String strResStatus = "";
		InputStream response = null;

		try {
			String strpostdata = "";
			strpostdata = "uid" + "=" + URLEncoder.encode(userName, "UTF-8") + "&" + "pwd" + "=" + URLEncoder.encode(pwd, "UTF-8") + "&" + "json" + "=" + URLEncoder.encode("yes", "UTF-8");
			for (String strPath : pathFolderList)
				strpostdata = strpostdata + "&p=" + URLEncoder.encode(strPath, "UTF-8");
			if (!pvtKey.equals(""))
				strpostdata = strpostdata + "&pvtkey" + "=" + URLEncoder.encode(pvtKey, "UTF-8");
			if (!deviceID.isEmpty())
				strpostdata = strpostdata + "&device_id" + "=" + URLEncoder.encode(deviceID, "UTF-8");
			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (NoSuchAlgorithmException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyStoreException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyManagementException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * Cookie-based exists request for every folder in pathFolderList: the body starts "&json=yes",
	 * followed by one p per folder, with no device id.
	 */
	private InputStream OpenHttpConnectionForFileExists(String urlString, String cookie) throws IOException {
		String strResStatus = "";
		URL url;

		InputStream response = null;

		try {
			String strpostdata = "";

			strpostdata = "&json=" + URLEncoder.encode("yes", "UTF-8");
			for (String strPath : pathFolderList)
				strpostdata = strpostdata + "&p=" + URLEncoder.encode(strPath, "UTF-8");

			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (NoSuchAlgorithmException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyStoreException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyManagementException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", cookie);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * Grouped cookie-based exists request: for each device, the paths in its group that are also
	 * in pathFolderList, then that device's device_id, all in one body. Example: {A=[/x/, /f.txt]}
	 * with only /x/ a folder gives "&json=yes&p=%2Fx%2F&device_id=A"; the map's iteration order
	 * sets the device order.
	 */
	private InputStream OpenHttpConnectionForFileExists(String urlString, String cookie, HashMap<String, ArrayList<String>> path_deviceId) throws IOException {
		String strResStatus = "";
		URL url;

		InputStream response = null;

		try {
			String strpostdata = "";
			strpostdata = "&json=" + URLEncoder.encode("yes", "UTF-8");
			for (String deviceId : path_deviceId.keySet()) {
				ArrayList<String> pathfiles = path_deviceId.get(deviceId);
				for (String strPath1 : pathfiles) {
					if (pathFolderList.contains(strPath1))
						strpostdata = strpostdata + "&p=" + URLEncoder.encode(strPath1, "UTF-8");
				}
				strpostdata = strpostdata + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			}
			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (NoSuchAlgorithmException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyStoreException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyManagementException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", cookie);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * Fetches properties for every path in pathFileList and stores them through the details parser
	 * under deviceId. Host and credentials follow the saved share server: if it equals the sync
	 * server address, the sync credentials are posted with no device id; otherwise the account
	 * credentials go to the main server with deviceId. isFromshareByMe is only passed on to the
	 * parser.
	 */
	String getFiledetails(String strshareid, boolean isFromshareByMe, String deviceId) {

		SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);

		InputStream is = null;
		String strResult = "";
		ByteArrayOutputStream baos = null;
		try {

			String servername = settings.getString("servername", "");
			String idrivesyncservername = settings.getString("idrive_sync_server_address", "");
			String evsServer = settings.getString("shareevsserver", "");
			String pvtKey = settings.getString("encpassword", "");

			if (evsServer.equalsIgnoreCase(idrivesyncservername)) {
				String username = settings.getString("idrivesync_username", "");
				String password = settings.getString("idrivesync_password", "");
				is = OpenHttpConnectionForFileDetailsSharedWithMe("https://" + evsServer + "/sc/evs/getFileListProperties", username, password, pvtKey, "");
			} else {
				String username = settings.getString("username", "");
				String password = settings.getString("password", "");
				is = OpenHttpConnectionForFileDetailsSharedWithMe("https://" + servername + "/sc/evs/getFileListProperties", username, password, pvtKey, deviceId);
			}

			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[1024];
			byte[] byteData = null;
			int nLength = 0;
			while ((nLength = is.read(byteBuffer)) >= 0) {
				baos.write(byteBuffer, 0, nLength);
			}
			byteData = baos.toByteArray();
			String response = new String(byteData, "UTF-8");
			strResult = parseResponse_Filedetails_JSONOJECT(response, deviceId, isFromshareByMe);

		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResult = con.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			strResult = Utility.getNoInternetErrorMessage(con);

		} finally {
			try {

				is.close();

			} catch (Exception e2) {

			}
		}

		return strResult;
	}

	/**
	 * Cookie-based details for the grouped files. The single response is parsed once per device
	 * key, so each pass inserts the entries that parseResponse_Filedetails_JSONOJECT allows for
	 * that device; the returned text is the last pass's message.
	 */
	String getFiledetails(String strshareid, Boolean isFromshareByMe, HashMap<String, ArrayList<String>> path_deviceId) {
		String strResult = "";
		SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);
		String cookie = "";
		InputStream is = null;
		java.io.ByteArrayOutputStream baos = null;
		try {
			cookie = settings.getString("sharecookie", "");
			String sharesession = settings.getString("sharesession", "");
			String evsserver = settings.getString("shareevsserver", "");
			is = OpenHttpConnectionForFileDetails("https://" + evsserver + "/sc/evs/getFileListProperties", cookie, path_deviceId);
			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[1024];
			byte[] byteData = null;
			int nLength = 0;
			while ((nLength = is.read(byteBuffer)) >= 0) {
				baos.write(byteBuffer, 0, nLength);
			}
			byteData = baos.toByteArray();

			String response = new String(byteData, "UTF-8");
			for (String deviceId : path_deviceId.keySet()) {
				strResult = parseResponse_Filedetails_JSONOJECT(response, deviceId, isFromshareByMe);
			}
		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResult = con.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			strResult = Utility.getNoInternetErrorMessage(con);

		} finally {
			try {
				is.close();
			} catch (Exception e2) {

			}
		}

		return strResult;

	}

	/**
	 * Cookie-based browseFolder request. A trailing slash is added to the folder, e.g. "/docs" is
	 * sent as "/docs/", and device_id is sent only when non-empty.
	 */
	private InputStream OpenHttpConnectionForFilelisting(String urlString, String cookie, String folderPath, String deviceId) throws IOException {

		URL url;
		String strResStatus = "";
		InputStream response = null;
		if (!folderPath.endsWith("/"))
			folderPath = folderPath + "/";

		try {
			String strpostdata = "";
			strpostdata = "p=" + URLEncoder.encode(folderPath, "UTF-8") + "&json=" + URLEncoder.encode("yes", "UTF-8");
			if (!deviceId.isEmpty()) {
				strpostdata = strpostdata + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			}
			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (NoSuchAlgorithmException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyStoreException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyManagementException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", cookie);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * Credential-based browseFolder. When deviceType is not "1" and the dedup preference is "yes",
	 * the path goes through Utility.getFilePathforDedupUsers and device_id is sent; in every other
	 * case the device id is cleared and not sent. pvtkey is always sent, even when empty.
	 */
	private InputStream OpenHttpConnectionForFilelisting_shareByMe(String urlString, String userName, String pwd, String pvtKey, String folderPath, String deviceType, String deviceId) throws IOException {
		SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);
		String dedup = settings.getString("dedup", "no");
		if (!deviceType.equalsIgnoreCase("1") && dedup.equalsIgnoreCase("yes")) {
			folderPath = Utility.getFilePathforDedupUsers(folderPath);
		} else {
			deviceId = "";
		}

		URL url;
		String strResStatus = "";
		InputStream response = null;
		if (!folderPath.endsWith("/"))
			folderPath = folderPath + "/";

		try {
			String strpostdata = "";
			strpostdata = "uid" + "=" + URLEncoder.encode(userName, "UTF-8") + "&" + "pwd" + "=" + URLEncoder.encode(pwd, "UTF-8") + "&" + "pvtkey" + "=" + URLEncoder.encode(pvtKey, "UTF-8") + "&" + "p" + "=" + URLEncoder.encode(folderPath, "UTF-8") + "&" + "json" + "=" + URLEncoder.encode("yes", "UTF-8");
			if (!deviceType.equalsIgnoreCase("1") && dedup.equalsIgnoreCase("yes")) {
				strpostdata = strpostdata + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			}
			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (NoSuchAlgorithmException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyStoreException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyManagementException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * Lists one folder and inserts its children. The choice between credentials and cookie follows
	 * the field isFromSharedByMe, not the isFromshareByMe argument; owned shares pass deviceType
	 * "1" for the sync server and "0" for the main server.
	 */
	String getFileListing(String strSelectedPath, boolean isFromshareByMe, String deviceId) {

		SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);

		InputStream is = null;
		ByteArrayOutputStream baos = null;
		String strResult = "";
		try {
			if (isFromSharedByMe) {
				String servername = settings.getString("servername", "");
				String idrivesyncservername = settings.getString("idrive_sync_server_address", "");
				String evsServer = settings.getString("shareevsserver", "");
				String pvtKey = settings.getString("encpassword", "");
				if (evsServer.equalsIgnoreCase(idrivesyncservername)) {
					String username = settings.getString("idrivesync_username", "");
					String password = settings.getString("idrivesync_password", "");
					is = OpenHttpConnectionForFilelisting_shareByMe("https://" + idrivesyncservername + "/sc/evs/browseFolder", username, password, pvtKey, strSelectedPath, "1", "");
				} else {
					String username = settings.getString("username", "");
					String password = settings.getString("password", "");
					is = OpenHttpConnectionForFilelisting_shareByMe("https://" + servername + "/sc/evs/browseFolder", username, password, pvtKey, strSelectedPath, "0", deviceId);
				}

			} else {
				String cookie = settings.getString("sharecookie", "");
				String sharesession = settings.getString("sharesession", "");
				String evsserver = settings.getString("shareevsserver", "");
				is = OpenHttpConnectionForFilelisting("https://" + evsserver + "/sc/evs/browseFolder", cookie, strSelectedPath, deviceId);
			}
			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[1024];
			byte[] byteData = null;
			int nLength = 0;
			while ((nLength = is.read(byteBuffer)) >= 0) {
				baos.write(byteBuffer, 0, nLength);
			}
			byteData = baos.toByteArray();

			String response = new String(byteData, "UTF-8");
			strResult = parseResponse_Filelisting_JSONOJECT(response, deviceId);
		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResult = con.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			strResult = Utility.getNoInternetErrorMessage(con);

		} finally {
			try {

				is.close();

			} catch (Exception e2) {

			}
		}

		return strResult;
	}

	/**
	 * Grouped cookie-based details request: "json=yes", then for each device the paths in its
	 * group that are also in pathFileList, followed by that device's device_id.
	 */
	private InputStream OpenHttpConnectionForFileDetails(String urlString, String cookie, HashMap<String, ArrayList<String>> path_deviceId) throws IOException {
		String strResStatus = "";
		URL url;

		InputStream response = null;

		try {
			String strpostdata = "";

			strpostdata = "json=" + URLEncoder.encode("yes", "UTF-8");

			for (String deviceId : path_deviceId.keySet()) {
				ArrayList<String> pathfiles = path_deviceId.get(deviceId);
				for (String strPath1 : pathfiles) {
					if (pathFileList.contains(strPath1))
						strpostdata = strpostdata + "&p=" + URLEncoder.encode(strPath1, "UTF-8");
				}
				strpostdata = strpostdata + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			}

			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (NoSuchAlgorithmException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyStoreException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyManagementException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", cookie);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * Credential-based details request: uid, pwd and json=yes, every path in pathFileList as p,
	 * then pvtkey and device_id when they are non-empty.
	 */
	private InputStream OpenHttpConnectionForFileDetailsSharedWithMe(String urlString, String userName, String pwd, String pvtKey, String deviceId) throws IOException {
		String strResStatus = "";
		URL url;

		InputStream response = null;

		try {
			String strpostdata = "";

			strpostdata = "uid" + "=" + URLEncoder.encode(userName, "UTF-8") + "&" + "pwd" + "=" + URLEncoder.encode(pwd, "UTF-8") + "&" + "json" + "=" + URLEncoder.encode("yes", "UTF-8");

			for (String strPath : pathFileList)
				strpostdata = strpostdata + "&p=" + URLEncoder.encode(strPath, "UTF-8");

			if (!pvtKey.equals(""))
				strpostdata = strpostdata + "&pvtkey" + "=" + URLEncoder.encode(pvtKey, "UTF-8");
			if (!deviceId.isEmpty())
				strpostdata = strpostdata + "&device_id" + "=" + URLEncoder.encode(deviceId, "UTF-8");
			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (NoSuchAlgorithmException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyStoreException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyManagementException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * Downloads the user's device-list file and hands its text to DeviceListParser.parseDocument.
	 * Returns "SUCCESS" unless the parser's result is ERROR, in which case it returns the parser's
	 * description. Owned shares use account credentials on the main server; other shares use the
	 * saved cookie and share user name on the share server. A share folder under the app's
	 * external data directory is created first if it is absent.
	 */
	String getDeviceList(String strSHAREID, boolean isFromshareByMe) {

		InputStream is = null;
		ByteArrayOutputStream baos = null;
		String responseString = "";
		BufferedInputStream bis = null;
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data" + File.separator + con.getPackageName() + File.separator + "share");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);
			if (isFromshareByMe) {
				String shareusername = settings.getString("username", "");
				String sharepassword = settings.getString("password", "");
				String pvtkey = settings.getString("encpassword", "");
				is = OpenHttpConnectionForDeviceListSharedByMe("https://" + settings.getString("servername", "") + "/sc/evs/downloadFile", shareusername, sharepassword, pvtkey);
			} else {
				String cookie = settings.getString("sharecookie", "");
				String evsnamefromprofile = settings.getString("shareevsserver", "");
				String shareusername = settings.getString("shareusername", "");
				is = OpenHttpConnectionForDeviceList("https://" + evsnamefromprofile + "/sc/evs/downloadFile", cookie, shareusername);
			}

			// The body is buffered fully in memory and decoded as UTF-8 before parsing; errors map
			// to text the same way as in the other fetches.
			baos = new ByteArrayOutputStream();
			bis = new BufferedInputStream(is);
			byte[] byteBuffer = new byte[1024];
			byte[] byteData = null;
			int nLength = 0;
			while ((nLength = is.read(byteBuffer)) >= 0) {
				baos.write(byteBuffer, 0, nLength);
			}
			byteData = baos.toByteArray();
			responseString = new String(byteData, "UTF-8");
			DeviceListParser deviceParser = new DeviceListParser(con);
			deviceParser.parseDocument(responseString, true);

			if (deviceParser.getRes().equalsIgnoreCase("ERROR")) {
				responseString = deviceParser.getDesc();

			} else {
				responseString = "SUCCESS";
			}
		} catch (MalformedURLException e) {
			responseString = Utility.getNoInternetErrorMessage(con);

		} catch (ProtocolException e) {
			responseString = Utility.getNoInternetErrorMessage(con);

		} catch (FileNotFoundException e) {
			responseString = con.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);

		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				responseString = "ACCOUNT IS UNDER MAINTENANCE";
			else
				responseString = con.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			responseString = Utility.getNoInternetErrorMessage(con);

		} finally {
			try {
				is.close();
			} catch (Exception e2) {
			}

		}
		return responseString;

	}

	/**
	 * Requests the file /backup_restore_logs_do_not_delete/<user>_DeviceList.xml from downloadFile
	 * with the share cookie; e.g. user "u1" gives
	 * p=%2Fbackup_restore_logs_do_not_delete%2Fu1_DeviceList.xml.
	 */
	private InputStream OpenHttpConnectionForDeviceList(String urlString, String cookie, String strUsername) throws IOException {

		URL url;
		String strResStatus = "";
		InputStream response = null;
		String strPath = "/backup_restore_logs_do_not_delete/" + strUsername + "_DeviceList.xml";
		try {
			String strpostdata = "";
			strpostdata = "p" + "=" + URLEncoder.encode(strPath, "UTF-8") + "&" + "json" + "=" + URLEncoder.encode("yes", "UTF-8");

			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (NoSuchAlgorithmException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyStoreException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyManagementException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", cookie);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * Fetches the same device-list file with the account user name and password, adding pvtkey
	 * when it is set.
	 */
	private InputStream OpenHttpConnectionForDeviceListSharedByMe(String urlString, String userName, String pwd, String pvtKey) throws IOException {

		URL url;
		String strResStatus = "";
		InputStream response = null;

		String strPath = "/backup_restore_logs_do_not_delete/" + userName + "_DeviceList.xml";

		try {
			String strpostdata = "";
			strpostdata = "uid" + "=" + URLEncoder.encode(userName, "UTF-8") + "&" + "pwd" + "=" + URLEncoder.encode(pwd, "UTF-8") + "&" + "p" + "=" + URLEncoder.encode(strPath, "UTF-8") + "&" + "json" + "=" + URLEncoder.encode("yes", "UTF-8");
			if (!pvtKey.equals(""))
				strpostdata = strpostdata + "&pvtkey" + "=" + URLEncoder.encode(pvtKey, "UTF-8");
			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (NoSuchAlgorithmException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyStoreException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			} catch (KeyManagementException e) {
				strResStatus = this.con.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * Adds one folder row per remaining entry of pathFolderList, all with the same device id; it
	 * must run after the exists check so pruned folders are not stored.
	 */
	void insertfolderToDB(String strDeviceID) {
		for (String folderPath : pathFolderList) {
			addtodb(folderPath, "0", strDeviceID);
		}
	}

	/**
	 * Grouped variant: for each device, only the paths in its group still present in
	 * pathFolderList are stored, so the group's files and any pruned folders are passed over.
	 */
	void insertfolderToDB(HashMap<String, ArrayList<String>> path_deviceId) {
		for (String deviceId : path_deviceId.keySet()) {
			ArrayList<String> pathfiles = path_deviceId.get(deviceId);
			for (String strPath : pathfiles) {
				if (pathFolderList.contains(strPath))
					addtodb(strPath, "0", deviceId);
			}
		}

	}

	/**
	 * Saves a share to the signed-in account by posting the account user name, email, password and
	 * the share id. It returns desc on SUCCESS or ERROR, which is also left in strDesc.
	 */
	String getSaveShareLink(String strSHARE_ID) {

		SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);

		String strUserName = settings.getString("username", "");
		String strPWD = settings.getString("password", "");
		String strEmail = settings.getString("emailid", "");
		InputStream is = null;
		String strResult = "";
		ByteArrayOutputStream baos = null;
		try {
			String serverURL = "https://app.share-portal.example/portal/appjsp/IDELiteValidateShare_New.jsp";
			is = OpenHttpConnectionForSaveShareLink(serverURL, strSHARE_ID, strUserName, strEmail, strPWD);

			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[1024];
			byte[] byteData = null;
			int nLength = 0;
			while ((nLength = is.read(byteBuffer)) >= 0) {
				baos.write(byteBuffer, 0, nLength);
			}
			byteData = baos.toByteArray();

			String response = new String(byteData, "UTF-8");
			strResult = parseResponse_SaveShare_JSONOJECT(response);

		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResult = con.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			strResult = Utility.getNoInternetErrorMessage(con);
		} finally {
			try {

				is.close();
			} catch (Exception e2) {

			}
		}

		return strResult;
	}

	/**
	 * Form fields are uid, email, shareid and PASSWORD. The client-certificate socket factory is
	 * installed, and a failure to build it becomes an IOException with the client-certificate
	 * message.
	 */
	private InputStream OpenHttpConnectionForSaveShareLink(String urlString, String share_id, String username, String email, String pwd) throws IOException {

		URL url;

		InputStream response = null;

		try {
			String strpostdata = "";
			strpostdata = "uid" + "=" + URLEncoder.encode(username, "UTF-8") + "&" + "email" + "=" + URLEncoder.encode(email, "UTF-8") + "&" + "shareid" + "=" + URLEncoder.encode(share_id, "UTF-8") + "&" + "PASSWORD" + "=" + URLEncoder.encode(pwd, "UTF-8");

			url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				SSLSocketFactory sslFactory = Utility.getSSLSocketFactory_Certificate(this.con.getApplicationContext());
				conn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				String strResStatus1 = this.con.getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus1);
			} catch (NoSuchAlgorithmException e) {
				String strResStatus1 = this.con.getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus1);
			} catch (KeyStoreException e) {
				String strResStatus1 = this.con.getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus1);
			} catch (KeyManagementException e) {
				String strResStatus1 = this.con.getResources().getString(R.string.client_certificate_exception);
				throw new IOException(strResStatus1);
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(this.con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Send request

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strpostdata);
			wr.flush();
			wr.close();
			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if ((contentEncoding != null) && contentEncoding.equalsIgnoreCase("gzip")) {
				response = new GZIPInputStream(is);
			} else {
				response = is;
			}
		}

		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strErrMessage = e.getMessage();
			if (strErrMessage != null)
				throw new IOException(strErrMessage);
			else
				throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
		}

		return response;
	}

	/**
	 * Grouped cookie-based exists check for shares opened by link; it prunes pathFolderList the
	 * same way as the single-device version.
	 */
	String getFileExists(String strshareid, HashMap<String, ArrayList<String>> path_deviceId) {
		SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);

		InputStream is = null;
		String strResult = "";
		java.io.ByteArrayOutputStream baos = null;
		try {
			String cookie = settings.getString("sharecookie", "");
			String sharesession = settings.getString("sharesession", "");
			String evsserver = settings.getString("shareevsserver", "");
			is = OpenHttpConnectionForFileExists("https://" + evsserver + "/sc/evs/isFileFolderExists", cookie, path_deviceId);
			baos = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[1024];
			byte[] byteData = null;
			int nLength = 0;
			while ((nLength = is.read(byteBuffer)) >= 0) {
				baos.write(byteBuffer, 0, nLength);
			}
			byteData = baos.toByteArray();

			String response = new String(byteData, "UTF-8");
			strResult = parseResponse_FileExist_JSONOJECT(response);

		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResult = con.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			strResult = Utility.getNoInternetErrorMessage(con);
		} finally {
			try {
				is.close();
				baos.close();
			} catch (Exception e2) {

			}
		}

		return strResult;

	}
}
