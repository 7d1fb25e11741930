/*
 * Builds a file-listing Cursor from a local database, first filling that database from the server
 * when the caller asks for a refresh or when the cached folder is empty. The constructor chosen
 * fixes the mode: the FileInfoDB constructor gives file mode and the SyncFileInfoDB constructor
 * gives sync mode, which changes the database, credentials, server address and parse mode used.
 * buildCursor calls getDataFromServerForFiles, which sends the request to the listDevices JSON
 * path, the device-list-then-browseFolder path or browseFolder alone, and then queries the chosen
 * database. The status of the last load is kept in strResult for getResult. On "INVALID SERVER
 * ADDRESS" the fetch methods refresh the address and re-enter the dispatcher. insert, update,
 * delete and execSQL hand the db field and their arguments to ContentChangingTask subclasses.
 */
package com.dordero.android.idriveonline.cursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.GetDedupDeviceListClass;
import com.dordero.android.idriveonline.util.GetEVSDeviceListClass;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.SyncFileInfoDB;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteCursorLoader extends AbstractCursorLoader
{
	/**
	 * Passed unchanged to getFilesForSQLiteCursorLoader on every query and printed by dump.
	 */
	String rawQuery = null;
	String[] args = null;
	String strDrivePath = null;
	String strRestoreStatus = null;
	String strResult = "";
	Context con = null;
	FileInfoDB db = null;
	SyncFileInfoDB syncDb = null;
	/**
	 * 1 makes buildCursor fetch from the server before querying. Any other value reads the
	 * database first and, in file mode, fetches only when the result is empty.
	 */
	int isback = 0;
	/**
	 * Set only by the constructors, true for the SyncFileInfoDB one. It selects syncDb over db,
	 * the sync credentials and server, and the "syncfile" parse mode.
	 */
	boolean forSyncListing = false;
	String selection = "";
	String sortOrder="";
	/**
	 * For dedup file listing this is sent as the device_id form field. When it is empty,
	 * openHttpConnectionEvsListing looks it up through Utility and stores the value here, so later
	 * calls on this loader reuse it.
	 */
	String device_id="";
	/**
	 * Filled by parseResponseRootListing_Dedup and cleared at the start of each parse. Each entry
	 * has the keys name, deviceUniqueID and deviceIDByServer.
	 */
	private ArrayList<Hashtable<String,String>> listOfDevices;
	private String strSyncEnabled="";

	/**
	 * File-mode constructor. syncDb stays null, so only db is queried and written.
	 */
	public SQLiteCursorLoader(Context context, FileInfoDB db, String query, String[] args, String strDrivePath, int isback, String selection, String sortOrder, String device_id) 
	{
		super(context);
		this.con = context;
		this.db = db;
		this.rawQuery = query;
		this.args = args;
		this.isback = isback;
		this.strDrivePath = strDrivePath;
		this.forSyncListing = false;
		this.selection = selection;
		this.sortOrder = sortOrder;
		this.device_id=device_id;
		listOfDevices = new ArrayList<Hashtable<String,String>>();
	}

	/**
	 * Sync-mode constructor. db and device_id stay at their defaults, so insert, update, delete
	 * and execSQL receive a null db here.
	 */
	public SQLiteCursorLoader(Context context, SyncFileInfoDB db, String query, String[] args, String strDrivePath, int isback, String selection, String sortOrder) 
	{
		super(context);
		this.con = context;
		this.syncDb = db;
		this.rawQuery = query;
		this.args = args;
		this.isback = isback;
		this.strDrivePath = strDrivePath;
		this.forSyncListing = true;
		this.selection = selection;
		this.sortOrder = sortOrder;
		listOfDevices = new ArrayList<Hashtable<String,String>>();
	}


	/**
	 * Changes the fetch mode for the next buildCursor. For example, setting 1 forces a server
	 * refresh on the next load.
	 */
	public void setIabackValue(int isback) 
	{
		this.isback = isback;
	}

	/**
	 * Chooses when to fetch by mode, connectivity and isback. In sync mode while online, isback 1
	 * fetches then queries, and any other value just queries with "SUCCESS". In sync mode while
	 * offline, it still queries and reports the no-internet text. In file mode while online,
	 * isback 1 fetches then queries, and any other value queries and fetches once if the cursor is
	 * empty. In file mode while offline, it returns a null cursor.
	 */
	@Override
	protected Cursor buildCursor() 
	{
		SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);
        strSyncEnabled = settings.getString("syncEnabled", "");
		
		
		Cursor curs = null;
		
		try
		{
			//Sync setting mode lists from the sync database
			if(forSyncListing)
			{
				if(Utility.isOnline1(con))
				{
					if(strDrivePath != null || !(strDrivePath.equals("")))
					{
						if(isback == 1)
						{
							// The cursor is queried whatever the fetch returned, so a failed fetch
							// still shows the cached rows while strResult carries the error.
							strResult = getDataFromServerForFiles(strDrivePath);
							
							curs = syncDb.getFilesForSQLiteCursorLoader(rawQuery, selection, sortOrder);
						}
						else
						{
							curs = syncDb.getFilesForSQLiteCursorLoader(rawQuery, selection, sortOrder);
							strResult = "SUCCESS";
						}
					}
				}
				else
				{
					// Offline sync mode still shows the cached sync listing.
					curs = syncDb.getFilesForSQLiteCursorLoader(rawQuery, selection, sortOrder);
					strResult = Utility.getNoInternetErrorMessage(con);
				}
			}
			else
			{
				if(Utility.isOnline1(con))
				{
					if(isback == 1)
					{
						if(strDrivePath != null || !(strDrivePath.equals("")))
						{
							strResult = getDataFromServerForFiles(strDrivePath);
							
							curs = db.getFilesForSQLiteCursorLoader(rawQuery, selection, sortOrder);
						}
					}
					else
					{
						curs = db.getFilesForSQLiteCursorLoader(rawQuery, selection, sortOrder);
						
						// A null cursor falls to the else branch and is reported as SUCCESS. Only
						// a non-null cursor with zero rows triggers the fetch.
						if(curs != null && curs.getCount() <= 0)
						{
							if(strDrivePath != null || !(strDrivePath.equals("")))
							{
								strResult = getDataFromServerForFiles(strDrivePath);
								// The empty cursor is closed before it is replaced, so it is not
								// leaked when the requery assigns a new one.
								curs.close();
								curs = null;
								
								curs = db.getFilesForSQLiteCursorLoader(rawQuery, selection, sortOrder);
							}
						}
						else
						{
							strResult = "SUCCESS";
						}
					}
					
				}
				else
				{
					// Offline file mode runs no query, so curs stays null and the caller gets no
					// rows.
					strResult = con.getResources().getString(R.string.NO_INTERNET_CONNECTION);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is swallowed. The cursor returned is whatever was assigned before the
			// throw, possibly null, and strResult reports ERROR_EXCEPTION.
			e.printStackTrace();
			strResult = con.getResources().getString(R.string.ERROR_EXCEPTION);
		}
		return curs;
	}

	/**
	 * Appends the raw query and its args to the base class's dump output, each line starting with
	 * the given prefix.
	 */
	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) 
	{
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(rawQuery);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(args));
	}
	
	/**
	 * Returns "" before any load. Afterwards it holds "SUCCESS", a resource error string, or a
	 * status text passed through from the server calls.
	 */
	public String getResult()
	{
		return strResult;
	}

	// ////////////////////////////////////
	// INSERT, UPDATE AND DELETE *AS IF*
	// THEY WERE SELECTS
	// ////////////////////////////////////

	/**
	 * Insert task.
	 * 
	 * @param table
	 *            the table
	 * @param nullColumnHack
	 *            the null column hack
	 * @param values
	 *            the values
	 */
	public void insert(String table, String nullColumnHack, ContentValues values) 
	{
		// The execute argument order must match the indexes InsertTask reads: helper, table,
		// nullColumnHack, values. The cast to SQLiteOpenHelper requires db to be one.
		new InsertTask(this).execute(db, table, nullColumnHack, values);
	}

	/**
	 * Arguments go in the order UpdateTask reads them: helper, table, values, whereClause,
	 * whereArgs.
	 */
	public void update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		new UpdateTask(this).execute(db, table, values, whereClause, whereArgs);
	}

	/**
	 * Delete task.
	 * 
	 * @param table
	 *            the table
	 * @param whereClause
	 *            the where clause
	 * @param whereArgs
	 *            the where args
	 */
	public void delete(String table, String whereClause, String[] whereArgs) {
		// Arguments go in the order DeleteTask reads them: helper, table, whereClause, whereArgs.
		new DeleteTask(this).execute(db, table, whereClause, whereArgs);
	}

	/**
	 * Arguments go in the order ExecSQLTask reads them: helper, sql, bindArgs.
	 */
	public void execSQL(String sql, Object[] args){
		new ExecSQLTask(this).execute(db, sql, args);
	}

	/**
	 * Runs the insert on the task's background thread. The row id that insert returns is
	 * discarded.
	 */
	private class InsertTask extends ContentChangingTask<Object, Void, Void> {
		InsertTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper helper = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			String nullColumnHack = (String) params[2];
			ContentValues values = (ContentValues) params[3];

			helper.getWritableDatabase().insert(table, nullColumnHack, values);
			return null;
		}
	}

	/**
	 * The count of updated rows is discarded.
	 */
	private class UpdateTask extends ContentChangingTask<Object, Void, Void> {
		UpdateTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper helper = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			ContentValues values = (ContentValues) params[2];
			String whereClause = (String) params[3];
			String[] whereArgs = (String[]) params[4];

			helper.getWritableDatabase().update(table, values, whereClause,
					whereArgs);
			return null;
		}
	}

	/**
	 * The count of deleted rows is discarded.
	 */
	private class DeleteTask extends ContentChangingTask<Object, Void, Void> {
		DeleteTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper helper = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			String whereClause = (String) params[2];
			String[] whereArgs = (String[]) params[3];

			helper.getWritableDatabase().delete(table, whereClause, whereArgs);
			return null;
		}
	}

	/**
	 * Runs arbitrary SQL with bind arguments against the writable database.
	 */
	private class ExecSQLTask extends ContentChangingTask<Object, Void, Void> {
		ExecSQLTask(SQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
	    protected Void doInBackground(Object... params) {
	        SQLiteOpenHelper helper = (SQLiteOpenHelper)params[0];
	        String sql = (String) params[1];
	        Object[] bindArgs = (Object[]) params[2];

	        helper.getWritableDatabase().execSQL(sql, bindArgs);
	        return null;
	    }
	}

	/**
	 * Gives the base class the file database. It is null in sync mode.
	 */
	@Override
	protected FileInfoDB getDb() {
		return db;
	}
	
	protected SyncFileInfoDB getSyncDb() 
	{
		return syncDb;
	}
	

	/** This method decides which method to call for getting the data from server for the first level **/
	private String getDataFromServerForFiles(String drivePath)
	{
		// Routes a fetch by mode and path. For example, file mode with path "/" and dedup "yes"
		// goes to the dedup root listing, and file mode with "/" otherwise goes to the regular
		// root listing. Sync mode or any other path, such as "/Photos", goes straight to
		// callBrowseFolderEVS. Address-refresh retries call back into this method.
		String result = "";
		// Absent the preference, dedup is "no", so users with no flag take the regular paths.
		String dedup = getContext().getSharedPreferences("IDrivePrefFile", 0).getString("dedup", "no");
		//For dedup users,root listing is done
		if(!forSyncListing && drivePath.equals("/") 
				&& dedup.equalsIgnoreCase("yes"))
		{
			result = getDataFromServerForFiles_DedupUsers(drivePath);
		}
		else if(!forSyncListing && drivePath.equals("/"))
		{
			result = this.getDataFromServerForFiles_RegularUsers(drivePath);
		}
		else
		{
			result = callBrowseFolderEVS(drivePath);
		}
		return result;
		
	}
	
	/**
	 * Refreshes the device list first and browses the root only when that returns "SUCCESS". On a
	 * failure other than an invalid address, most branches rewrite the text to a fixed form. A
	 * result that no branch matches is returned unchanged.
	 */
	private String getDataFromServerForFiles_RegularUsers(String drivePath)
	{
		String result = "";
		String userName="";
		String password="";
		
		SharedPreferences settings = getContext().getSharedPreferences("IDrivePrefFile", 0);
		// The credentials are used here only for the address refresh.
		userName = settings.getString("username", "");
		password = settings.getString("password", "");
		GetEVSDeviceListClass deviceListCls = new GetEVSDeviceListClass(con,true, false);
		result = deviceListCls.getDeviceList();
		if(result.equalsIgnoreCase("SUCCESS"))
		{
			result = callBrowseFolderEVS(drivePath);
		}
		else
		{
			if(result.contains("INVALID SERVER ADDRESS"))
			{
				// After a successful address refresh the whole dispatch is repeated, which for a
				// non-dedup root path comes back to this method.
				String sStatus = HttpUtils.getServerAddress(userName, password, con, false);
				if(sStatus.equalsIgnoreCase("SUCCESS"))
				{
					result = getDataFromServerForFiles(drivePath);
				}
				else
				{
					result = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
			}
			else if(result != null && result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
			{
				result = "ACCOUNT IS UNDER MAINTENANCE";	
			}
			else if(result != null && result.equalsIgnoreCase(con.getResources().getString(R.string.server_error_connection_msg)))
			{
				result = con.getResources().getString(R.string.server_error_connection_msg);	
			}
			else if(result != null && result.equalsIgnoreCase(con.getResources().getString(R.string.cancelled_account)))
			{
				result = con.getResources().getString(R.string.cancelled_account);	
			}
			else if(result != null && result.contains("ACCOUNT IS BLOCKED"))
			{
				result = "ACCOUNT IS BLOCKED";	
			}
			else if(result.equalsIgnoreCase("AUTHENTICATION FAILED"))
			{
				result = "AUTHENTICATION FAILED";	
			}
			else if(result.contains("Your account is temporarily unavailable"))
			{
				result = "Your account is temporarily unavailable";	
			}
		}
		
		return result;
	}
	
	/**
	 * Posts to listDevices for a JSON device list, parses it into listOfDevices and, on success,
	 * marks this device and refreshes the dedup device list. The stored private key is decrypted
	 * before it is sent.
	 */
	private String getDataFromServerForFiles_DedupUsers(String drivePath)
	{
		// This default is what is returned if no later step reassigns the status.
		String status = con.getResources().getString(R.string.ERROR_EXCEPTION);
		String response = null;
		SharedPreferences settings = null;
		SharedPreferences.Editor editor = null;
		InputStream is = null;
		String userName="";
		String password="";
		String nick_name_of_current_device="";
		settings = getContext().getSharedPreferences("IDrivePrefFile", 0);
		String serverAddress = settings.getString("servername", "");
		userName = settings.getString("username", "");
		password = settings.getString("password", "");
		String encPwd = settings.getString("encpassword", "");
		if(encPwd != null && !encPwd.equalsIgnoreCase(""))
		{
			encPwd = Utility.getDecryptedPvtKey(getContext().getApplicationContext(), encPwd);
		}
		nick_name_of_current_device = settings.getString("nick_name_of_current_device", "");
		SharedPreferences prefFile = getContext().getSharedPreferences("IDrivePremissionFile", 0);
		// The editor belongs to the second preferences file, where the matched device's unique id
		// is stored.
		editor = prefFile.edit();
		
		prefFile.getString("phonestate", "");
		
        // With no stored address, one is resolved first. On success the address is re-read from
        // preferences, keeping the empty value as the fallback.
        if(serverAddress.equalsIgnoreCase(""))
        {
        	//get the server address
			String sStatus = HttpUtils.getServerAddress(userName, password, con, false);
			if(sStatus.equalsIgnoreCase("SUCCESS"))
			{
				serverAddress = settings.getString("servername", serverAddress);	
			}
			else
			{
				status = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return status;
			}
        }
        String urlStr = "https://" + serverAddress + "/sc/evs/listDevices";
		try
		{
			is = openHttpConnectionRootListing(urlStr, userName,password, encPwd, serverAddress);
			if(is == null)
			{
				status = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
			else
			{
				// The body is read to the end in 8192-byte chunks and decoded once as UTF-8, so a
				// multi-byte character split across chunks still decodes correctly.
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	            int nRead;
	            byte[] data = new byte[8192];

	            while ((nRead = is.read(data, 0, data.length)) != -1) {
	                buffer.write(data, 0, nRead);
	            }
	            byte[] serverResponseBytes = buffer.toByteArray();
				response = new String(serverResponseBytes, "UTF-8");
				
				if(response.equals(""))
				{
					status = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
				else
				{
					//parse the response json
					status = parseResponseRootListing_Dedup(response);
					// The server-assigned id of this device. It defaults to "", which matches only
					// an entry whose device_id is also empty.
					String deviceid = settings.getString("device_id_byserver", "");
					if(status.equalsIgnoreCase("Success"))
					{
						if(listOfDevices.size() > 0)
						{
							for(int i=0;i<listOfDevices.size();i++)
							{
								Hashtable<String,String> deviceDetails = listOfDevices.get(i);
								String name = deviceDetails.get("name");
								String deviceUID = deviceDetails.get("deviceUniqueID");
								String deviceIDByServer = deviceDetails.get("deviceIDByServer");
								
								// A device matches only when both its nickname and its server id
								// equal the stored values. If several match, the last one's
								// uniqueId is what the shared editor ends up writing.
								if(name != null && !name.isEmpty() && name.equalsIgnoreCase(nick_name_of_current_device)
										&& deviceid.equalsIgnoreCase(deviceIDByServer))
								{
									editor.putString("phonestate", deviceUID);
									editor.apply();
								}
							}
							// The dedup device list is refreshed only when the parse produced at
							// least one device.
							GetDedupDeviceListClass deviceListCls = new GetDedupDeviceListClass(con,true, false);
							deviceListCls.getDeviceList_DedupUsers();
						}
					}
					else if(status.contains("INVALID SERVER ADDRESS"))
					{
						//get the server address
						String sStatus = HttpUtils.getServerAddress(userName, password, con, false);
						if(sStatus.equalsIgnoreCase("SUCCESS"))
						{
							// After a successful address refresh the dispatcher runs again, and
							// its result becomes this method's status.
							status = getDataFromServerForFiles(drivePath);
						}
						else
						{
							status = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
						}
					}
					else if(status != null && status.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE"))
					{
						status = "ACCOUNT IS UNDER MAINTENANCE";	
					}
					else if(status != null && status.equalsIgnoreCase(con.getResources().getString(R.string.server_error_connection_msg)))
					{
						status = con.getResources().getString(R.string.server_error_connection_msg);	
					}
					else if(status != null && status.equalsIgnoreCase(con.getResources().getString(R.string.cancelled_account)))
					{
						status = con.getResources().getString(R.string.cancelled_account);	
					}
					else if(status != null && status.contains("ACCOUNT IS BLOCKED"))
					{
						status = "ACCOUNT IS BLOCKED";	
					}
					else if(status.equalsIgnoreCase("AUTHENTICATION FAILED"))
					{
						status = "AUTHENTICATION FAILED";	
					}
					else if(status.contains("Your account is temporarily unavailable"))
					{
						status = "Your account is temporarily unavailable";	
					}
				}	
			}
			
		}
		catch(IOException ex)
		{
			// Exception messages are matched by text, which is why the connection helpers rethrow
			// with readable messages.
			response = ex.getMessage();
			if(response.contains("Connection refused"))
			{
				status = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else if(response.contains(con.getResources().getString(R.string.server_error_no_network)))
			{
				status = con.getResources().getString(R.string.NO_INTERNET_CONNECTION);
				
			}
			else if(response.contains(con.getResources().getString(R.string.client_certificate_exception)))
			{
				status = con.getResources().getString(R.string.client_certificate_exception);
			}
			else
			{
				status = con.getResources().getString(R.string.server_error_connection_msg);
				
			}
		}
		catch(Exception e)
		{
			// Any other exception ends with the ERROR_EXCEPTION status, the same text as the
			// default.
			status = con.getResources().getString(R.string.ERROR_EXCEPTION);
		}
		finally
		{
			// The stream is closed on every path, and failures during close are ignored.
			try
			{
				if(is != null)
				{
					is.close();
				}
			}
			catch(Exception e)
			{
				
			}
		}
		return status;
	}
	
	/**
	 * Returns the "message" value, or "" when the key is absent or the JSON is invalid. For
	 * example, a Success response whose contents hold one device with nick_name "A", uniqueId "u1"
	 * and device_id "7" yields one entry: name A, deviceUniqueID u1, deviceIDByServer 7.
	 */
	private String parseResponseRootListing_Dedup(String response)
	{
		String status = "";
		JSONObject jsonRootObj = null;
		
		try
		{
			// The list is cleared first, so devices from an earlier call never carry over.
			listOfDevices.clear();
			jsonRootObj = new JSONObject(response);
			
			if(jsonRootObj.has("message"))
			{
				status = jsonRootObj.getString("message");
				if(status.equalsIgnoreCase("Success"))
				{
					if(jsonRootObj.has("contents"))
					{
						JSONArray jsonArray = jsonRootObj.getJSONArray("contents");
						for(int i=0; i< jsonArray.length(); i++)
						{
							Hashtable<String,String> deviceDetailsTable = new Hashtable<String,String>();
							JSONObject oneObject = jsonArray.getJSONObject(i);
							// getString throws when a key is missing. The catch then keeps the
							// entries added so far, and status stays "Success".
							String nickName = oneObject.getString("nick_name");
							String deviceUniqueID = oneObject.getString("uniqueId");
							String DeviceID = oneObject.getString("device_id");
							
							deviceDetailsTable.put("name", nickName);
							deviceDetailsTable.put("deviceUniqueID", deviceUniqueID);
							deviceDetailsTable.put("deviceIDByServer", DeviceID);
							listOfDevices.add(deviceDetailsTable);
						}
					}
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return status;
	}
	
	/** This method stores the devicelist xml response in preferences
	 **/
	private void storeDeviceListInPreferences(String xmlResponse)
	{
		// Stores the raw XML under "devicelist". commit writes synchronously, unlike the apply
		// used in the dedup listing.
		SharedPreferences prefFile = con.getSharedPreferences("IDrivePrefFile", 0);
		SharedPreferences.Editor editor = prefFile.edit();
		editor.putString("devicelist", xmlResponse);
		editor.commit();
	}

	/**
	 * Opens http connection to EVS server and gets inputstream of response
	 * 
	 * @param urlString1
	 *            the url string
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 * @param pvtKey
	 *            the pvt key
	 * @param drivePath
	 *            the folder to list
	 * @return the input stream
	 * @throws IOException
	 *             if the connection fails
	 */
	private InputStream openHttpConnectionEvsListing(String urlString1,
			String userName, String password, String pvtKey, String drivePath) throws IOException
	{
		// Builds a form body with uid, pwd and p, then pvtkey when a key is present and device_id
		// for dedup file listing. An empty path becomes "/", and a path without a trailing slash
		// gets one, so "/Photos" is sent as p=%2FPhotos%2F.
		InputStream in = null;

		if(drivePath.equals(""))
		{
			drivePath = "/";
		}
		String device_id = "";
		String sAppendPathvalue = "";
		SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", 0);
    	String dedup = settings.getString("dedup", "no");
		// For dedup users p carries the Utility-derived path, computed from drivePath before the
		// trailing slash is added.
		if(!forSyncListing && dedup.equalsIgnoreCase("yes"))
		{
			if(this.device_id != null && (!this.device_id.equals("")))
			{
				device_id = this.device_id;
				sAppendPathvalue = Utility.getFilePathforDedupUsers(drivePath);
			}
			else
			{
				HashMap<String, String> hshmap = Utility.getDeviceUniqueIdforDedupUsers(con, drivePath);
				device_id = hshmap.get("device_id");
				// Caching the looked-up id on the loader means later requests skip the Utility
				// lookup.
				this.device_id = device_id;
				sAppendPathvalue = hshmap.get("path");
			}
		}
		
		
		if (!drivePath.endsWith("/")) {
			drivePath = drivePath + "/";
		}
		try {
			String params = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8");
			
			if(!forSyncListing && dedup.equalsIgnoreCase("yes"))
			{
				params += "&p=" + URLEncoder.encode(sAppendPathvalue, "UTF-8");
			}
			else
			{
				params += "&p=" + URLEncoder.encode(drivePath, "UTF-8");
			}
			
			
			if (pvtKey != null && !pvtKey.equals(""))
				params += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			
			if(!forSyncListing && dedup.equalsIgnoreCase("yes"))
			{
				params += "&device_id=" + URLEncoder.encode(device_id, "UTF-8");
			}
			
			HttpsURLConnection connection = (HttpsURLConnection) new URL(urlString1).openConnection();
			
			try {
				// All four certificate and key failures become one IOException whose message is
				// the certificate text, so callers can map it by text.
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(con.getApplicationContext()));
				
			} catch (CertificateException e1) 
			{
				throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}catch (NoSuchAlgorithmException e1) 
			{
				throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} 
			catch (KeyStoreException e1) 
			{
				throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) 
			{
				throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			
			// Gzip is only requested. The stream is unwrapped below only when the response
			// declares gzip encoding.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(con) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(connection
					.getOutputStream());
			wr.writeBytes(params);
			wr.flush();
			wr.close();

			// Reading the response code completes the request before the stream is taken. For an
			// HTTP error status, getInputStream throws IOException.
			connection.getResponseCode();

			in = connection.getInputStream();
			String encoding = connection.getContentEncoding();

			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (IOException e) 
		{
			// The failure is logged with its stack trace, and the message is rethrown so callers
			// can match on it.
			if(forSyncListing)
			{
				AppLogger.log(getContext().getApplicationContext(),
						"Exception in Sync listing server call :: " + Utility.getStackTrace(e));
			}
			else
			{
				AppLogger.log(getContext().getApplicationContext(),
						"Exception in File listing server call :: " + Utility.getStackTrace(e));
			}
			
			String message = e.getMessage();
			
			if(message != null)
			{
				throw new IOException(message);
			}
			else
			{
				if(message.contains(con.getResources().getString(R.string.server_error_no_network)))
					throw new IOException(con.getResources().getString(R.string.server_error_no_network));
				else
					throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
				
			}
		}
		 return in;
	}
	
	/**
	 * Opens http connection to EVS server and gets inputstream of response
	 * 
	 * @param urlString1
	 *            the url string
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 * @param pvtKey
	 *            the pvt key
	 * @param serverAddress
	 *            the server address
	 * @return the input stream
	 * @throws IOException
	 *             if the connection fails
	 */
	private InputStream openHttpConnectionRootListing(String urlString1,
			String userName, String password, String pvtKey,
			String serverAddress) throws IOException {
		// Posts uid, pwd, an optional pvtKey and json=yes, the last asking for the JSON body that
		// parseResponseRootListing_Dedup reads. No path or device id is sent.
		InputStream in = null;

		
		try {
			String params = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8");
			
			
			if (pvtKey != null && !pvtKey.equals(""))
				params += "&pvtKey=" + URLEncoder.encode(pvtKey, "UTF-8");
			params += "&json=yes";
			HttpsURLConnection connection = (HttpsURLConnection) new URL(urlString1).openConnection();
			try {
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(con.getApplicationContext()));
				
			} catch (CertificateException e1) 
			{
				// As in the browseFolder helper, every certificate or key failure surfaces as the
				// client-certificate message.
				throw new IOException(con.getResources().getString(R.string.client_certificate_exception));
			}catch (NoSuchAlgorithmException e1) 
			{
				throw new IOException(con.getResources().getString(R.string.client_certificate_exception));
			} 
			catch (KeyStoreException e1) 
			{
				throw new IOException(con.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) 
			{
				throw new IOException(con.getResources().getString(R.string.client_certificate_exception));
			}
				
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			
			
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(con) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(connection
					.getOutputStream());
			wr.writeBytes(params);
			wr.flush();
			wr.close();

			
			in = connection.getInputStream();
			String encoding = connection.getContentEncoding();

			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (IOException e) {
			
			AppLogger.log(getContext().getApplicationContext(),
					"Exception File listing server call :: " + Utility.getStackTrace(e));
			
			String message = e.getMessage();
			
			if(message != null)
			{
				
				throw new IOException(message);
			}
			else
			{
				if(message.contains(con.getResources().getString(R.string.server_error_no_network)))
					throw new IOException(con.getResources().getString(R.string.server_error_no_network));
				else
					throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
			}
		}
		 return in;
	}
	
	/*
	 * Method used for web service call
	 */
	private String callBrowseFolderEVS(String path)
	{
		// Resolves credentials and the server address, posts the folder path to browseFolder, and
		// hands the response stream to XMLParser. It maps the outcome to a status string.
		InputStream is = null;
		String status = "SUCCESS",serverAddress = "";
		String userName = "", password = "",convertedIDriveEncPassword = "", sServerAddressURL="", sUrl="", sReferencePath = "", sPhoneType = "",sPhoneReferencing = "",sPhoneID = "";
		boolean isPhone = false;
		
		SharedPreferences pref = getContext().getSharedPreferences("IDrivePrefFile", 0);
			
		serverAddress = pref.getString("servername", "");
		userName = pref.getString("username", "");
		password = pref.getString("password", "");
		convertedIDriveEncPassword = pref.getString("encpassword", "");
		String dedup = pref.getString("dedup", "no");
		
		// The stored encrypted key is decrypted before being sent as pvtkey. An empty value is
		// passed through and omitted from the body.
		if(convertedIDriveEncPassword != null && !convertedIDriveEncPassword.equalsIgnoreCase(""))
		{
			convertedIDriveEncPassword = Utility.getDecryptedPvtKey(getContext().getApplicationContext(), convertedIDriveEncPassword);
		}
		
		// The general address is resolved even in sync mode, before the sync server address is
		// applied below.
		if(serverAddress.equalsIgnoreCase(""))
		{
			//get the server address
			status = HttpUtils.getServerAddress(userName, password, con, false);
			if(status.equalsIgnoreCase("SUCCESS"))
			{
				serverAddress = pref.getString("servername", serverAddress);
			}
			else
			{
				status = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return status;
			}
		}
		
		// Sync mode replaces the credentials and server with the sync ones, resolving that address
		// with the sync flag set when none is stored.
		if(forSyncListing)
		{
			userName = pref.getString("idrivesync_username", "");
			password = pref.getString("idrivesync_password", "");
			sServerAddressURL = pref.getString("idrive_sync_server_address","");
			if(!sServerAddressURL.equals(""))
				serverAddress = pref.getString("idrive_sync_server_address","");
			else
			{
				status = HttpUtils.getServerAddress(userName, password, con, true);
				if(status.equalsIgnoreCase("SUCCESS"))
				{
					serverAddress = pref.getString("idrive_sync_server_address","");
				}
				else
				{
					// Only an exact no-internet result is kept. Every other failure becomes
					// ERROR_NO_RESPONSE.
					if(status.equals(con.getResources().getString(R.string.NO_INTERNET_CONNECTION)))
					{
						status = con.getResources().getString(R.string.NO_INTERNET_CONNECTION);
						return status;
					}
					else
					{
						status = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
						return status;
					}
				}
				
			}
			
			sUrl = "https://" + serverAddress + "/sc/evs/browseFolder";
			
		}
		else
			sUrl = "https://" + serverAddress + "/sc/evs/browseFolder";
		
		try 
		{
			is = openHttpConnectionEvsListing(sUrl, userName, password, convertedIDriveEncPassword, path);
			if(is == null)
			{
				status = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
			else
			{
				XMLParser parser = new XMLParser(8,getContext().getApplicationContext());
				
				// File mode also passes device_id, which openHttpConnectionEvsListing may have
				// just filled in for dedup users.
				if(forSyncListing)
					parser.parseDocument(is,getContext().getApplicationContext(), path, "syncfile", true);
				else	
					parser.parseDocument(is,getContext().getApplicationContext(), path, "file", false, device_id);
				String response = parser.getResponse();
				
				AppLogger.log(getContext().getApplicationContext(),
						"Sync listing server response :: " + response);
				
				if(response.equalsIgnoreCase("SUCCESS"))
				{
					status = "SUCCESS";
					// After a root listing in non-dedup file mode, each other device flagged as a
					// phone gets a root entry through Utility.updateFileInfoDb.
					if(path.equals("/") && !forSyncListing && !dedup.equalsIgnoreCase("yes"))
					{
						// This local list shadows the listOfDevices field, so the field is left
						// untouched here.
						ArrayList<Hashtable<String,String>> listOfDevices = DeviceList.getDeviceList(getContext());
						int size = listOfDevices.size();
						String phoneInstallID = Utility.getDeviceID(getContext().getApplicationContext());
						for(int i=0; i<size ; i++)
						{
							sReferencePath = listOfDevices.get(i).get("ReferencingFolder");
							// The first and last characters of the referencing folder are dropped.
							// For example, "/abc/" gives "abc".
							sPhoneID = sReferencePath.substring(1, sReferencePath.length()-1);
							isPhone = Utility.isPhone(sPhoneID, listOfDevices);
							
							// Only phones whose id does not contain this install's id are
							// processed. This device and non-phone entries are skipped.
							if(!(isPhone && sPhoneID.indexOf(phoneInstallID) == -1) )
								continue;
							
							sPhoneType = Utility.getPhoneType(sPhoneID,listOfDevices);
							sPhoneReferencing = Utility.getPhoneReference(sPhoneID, listOfDevices);
							Utility.updateFileInfoDb(getContext().getApplicationContext(), sPhoneID, "/", "1", "0", sPhoneType, sPhoneID, sPhoneReferencing);
						}
					}
					
				}
				else if(response.equalsIgnoreCase("ERROR"))
				{
					status = parser.getErrorMessage();
					
					// The retry re-enters the dispatcher and returns its result directly. The
					// finally block still closes the stream.
					if(status.indexOf("INVALID SERVER ADDRESS") != -1)
					{
						if(forSyncListing)
						{
							//get the server address
							String idriveServerAddress = HttpUtils.getServerAddress(userName, password, con, true);
							if(idriveServerAddress != null && idriveServerAddress.equalsIgnoreCase("SUCCESS"))
							{
								status = getDataFromServerForFiles(path);
								return status;
							}
							else
							{
								status = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
								return status;
							}
						}
						else
						{
							//get the server address
							String idriveServerAddress = HttpUtils.getServerAddress(userName, password, con, false);
							if(idriveServerAddress != null && idriveServerAddress.equalsIgnoreCase("SUCCESS"))
							{
								status = getDataFromServerForFiles(path);
								return status;
							}
							else
							{
								status = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
								return status;
							}
						}
						
					}
					else if(status.equalsIgnoreCase("INVALID DEVICE ID"))
					{
						status = con.getResources().getString(R.string.device_folder_deleted);
						return status;
					}
					
				}
				else
				{
					// Any parser response other than SUCCESS or ERROR returns the parser's error
					// message as the status.
					status = parser.getErrorMessage();
					
				}	
			}
		}
		catch(IOException ex)
		{
			if(forSyncListing)
			{
				AppLogger.log(getContext().getApplicationContext(),
						"Exception in Sync listing server call :: " + Utility.getStackTrace(ex));
			}
			else
			{
				AppLogger.log(getContext().getApplicationContext(),
						"Exception in File listing server call :: " + Utility.getStackTrace(ex));
			}
			
			status = ex.getMessage();
			// Unlike the dedup listing, there is no certificate branch, so certificate failures
			// end as the generic connection message.
			if(status.contains("Connection refused"))
			{
				status = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else if(status.contains(con.getResources().getString(R.string.server_error_no_network)))
			{
				status = con.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			else
			{
				status = con.getResources().getString(R.string.server_error_connection_msg);
			}
			
		}
		catch(Exception e)
		{
			// Non-I/O failures, including parser errors, become ERROR_EXCEPTION and are logged
			// with their stack trace.
			status = con.getResources().getString(R.string.ERROR_EXCEPTION);
			
			if(forSyncListing)
			{
				AppLogger.log(getContext().getApplicationContext(),
						"Exception in Sync listing server call :: " + Utility.getStackTrace(e));
			}
			else
			{
				AppLogger.log(getContext().getApplicationContext(),
						"Exception in File listing server call :: " + Utility.getStackTrace(e));
			}
		}
		finally
		{
			try
			{
				// The stream is closed on every path, including the early returns above, and
				// failures during close are ignored.
				if(is != null)
				{
					is.close();
				}
			}
			catch(Exception e)
			{
				
			}
		}
		return status;
		
	}


}
