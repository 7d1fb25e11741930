/*
 * Fetches the account's device list from a backup service over HTTPS form POSTs, parses the JSON
 * reply, and records the result in shared preferences, in the DeviceList holder and, when
 * storeDevices is set, in the file-info content provider. getDeviceList is the public entry: it
 * resolves the server address, calls the root-listing endpoint and passes the body to
 * parseDeviceList. When a listed device matches this phone's identifier, its server id and name
 * are committed to preferences and a background thread creates default folders; with clearOnSync
 * set, a successful creation browses the device path. Another background thread links the account.
 * Each connection helper returns a response stream, gzip-unwrapped when needed, that its caller
 * reads and closes.
 */
package app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Build;
import android.util.Log;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;

import app.upload.UtilityWorkManager;
import app.offline.OfflineStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DedupDeviceList {
	
	/**
	 * Preferences come from AppPrefs once per instance; prefsEditor is shared by saveDeviceList
	 * and the device loop in parseDeviceList, and both commit synchronously before anything reads
	 * the values back.
	 */
	SharedPreferences prefs = null;
	SharedPreferences.Editor prefsEditor = null;
	/**
	 * When true, parseDeviceList inserts one file-info row per named device, marked as a device
	 * under the root folder.
	 */
	boolean storeDevices = false;
	Context context;
	/**
	 * When true, a non-empty device list wipes local records tied to the current device, and a
	 * successful default-folder creation triggers a browse of that device's folder.
	 */
	boolean clearOnSync = false;
	/**
	 * Set only around the recursive retry in getDeviceList, so an "INVALID SERVER ADDRESS" reply
	 * triggers at most one server lookup and retry per outer call.
	 */
	private boolean retryingServerAddress = false;
	
	public DedupDeviceList(Context context, boolean storeDevices, boolean clearOnSync)
	{
		this.context = context;
		prefs = AppPrefs.getPrefs();
		prefsEditor = prefs.edit();
		this.storeDevices = storeDevices; 
		this.clearOnSync = clearOnSync;
	}
	
	/**
	 * Returns "" without any request unless the syncEnabled preference ends with "YES". That check
	 * is case-sensitive, so "yes" is skipped. Otherwise it returns "SUCCESS" after storing
	 * islinked as "y", the server's desc text for any other message, or a localized error string
	 * for I/O, JSON or other failures.
	 */
	private String linkAccount() 
	{
		
		String responseStatus = "SUCCESS";
		String server = "https://app.cloudbackup.example/appsvc/appjsp/accountLink.jsp";
		String uid = "", pwd = "", pvtkey = "",dedup="no";
		
		SharedPreferences prefs = AppPrefs.getPrefs();
		uid = prefs.getString("username", "");
		pwd = prefs.getString("password", "");
		pvtkey = prefs.getString("encpassword", "");
		
		String sync = prefs.getString("syncEnabled", "");
		dedup = prefs.getString("dedup", "no");
		String currentDevice= prefs.getString("current_device", "");
		if(sync.endsWith("YES"))
		{
			String deviceId = AppUtils.getPhoneState(context.getApplicationContext());
			
			if(pvtkey != null && !pvtkey.equalsIgnoreCase("") ){
 			
 				pvtkey = AppUtils.encryptPassword(context.getApplicationContext(), pvtkey);			
 		
 			}
			
			InputStream resIs = null;
			
			ByteArrayOutputStream bos = null;
			
			try{
				
				// Any IOException from the helper already carries either the original message or a
				// localized connection error, so the "Connection refused" check below can still
				// match.
				resIs = openLoginConnection(server, uid,pwd,deviceId,dedup,currentDevice);
				
				bos = new ByteArrayOutputStream();
				
				byte[] buffer = new byte[8192];
				
				int bytesRead;
				
				// read returns -1 at end of stream, so the loop copies every chunk of the response
				// into bos, however large.
				while((bytesRead = resIs.read(buffer)) >=0 ){
					
					bos.write(buffer, 0, bytesRead);
				}
				
				buffer = bos.toByteArray();
				
				String str_response = new String(buffer, "UTF-8");
				
				// A body that is empty or whitespace-only is reported as no response instead of
				// being handed to the JSON parser, which would throw.
				if(str_response.trim().equals(""))
				{
					responseStatus =  context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
				else{
					JSONObject obj = new JSONObject(str_response);
					// A reply without "message", or one that is not JSON, throws JSONException and
					// ends up as ERROR_EXCEPTION in the generic catch below.
					String status = obj.getString("message");
				
					if( status.equalsIgnoreCase("SUCCESS"))
					{
						SharedPreferences.Editor editor = prefs.edit();						
						editor.putString("islinked", "y");					
						// commit writes synchronously, so islinked is stored before
						// enterBackground runs.
						editor.commit();
						IDriveApplication.enterBackground();
						return responseStatus;
					}
					else{
						String desc=obj.getString("desc");
						return desc;
						
					}
				}			
			}
			
			catch (IOException e) {
			
				String errMsg = e.getMessage();
				
				// The refused-connection text is checked first and mapped to a fixed maintenance
				// status. Any other I/O failure becomes the localized connection message.
				if(errMsg != null && errMsg.contains("Connection refused"))
				{
					responseStatus = "ACCOUNT IS UNDER MAINTENANCE";
				}
				else
					responseStatus = context.getResources().getString(R.string.server_error_connection_msg);
			}
	
			catch (Exception e) {
			
				responseStatus = context.getResources().getString(R.string.ERROR_EXCEPTION);
			
			}
			finally{
				
				// Close failures are swallowed so they cannot replace the status already chosen in
				// the try or catch blocks.
				try{
					
					resIs.close();
					bos.close();
				}
				catch (Exception ex) {
				
				}
			}
			
			return responseStatus;
		
		}
		
		return "";
	}
	
	
	/**
	 * Posts to /sc/evs/createFolderMultiple on the stored server name, with one foldername
	 * parameter per array entry. For example, {"Photos","SMS"} adds
	 * "&foldername=Photos&foldername=SMS". Every failure is logged and swallowed, so the caller
	 * gets null instead of an exception and must check for it.
	 */
	private InputStream openFoldersCreationConnection(String deviceUniqueId, String[] propertyValues)
    {
    	HttpsURLConnection conn = null;
    	InputStream inStream = null;

    	String serverName = prefs.getString("servername", "");
    	String uid = prefs.getString("username", "");
    	String pwd = prefs.getString("password", "");
    	String pvtKey = prefs.getString("encpassword", "");

    	// The stored key is encrypted only when present. An empty key leaves the pvtkey parameter
    	// out of the query entirely.
    	if(!pvtKey.equalsIgnoreCase(""))
    	{
    		pvtKey = AppUtils.encryptPassword(context, pvtKey);
    	}
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append("https://").append(serverName).append("/sc/evs/createFolderMultiple");
    	String urlStr = sb.toString();

    	try{
    		String query = "uid="+URLEncoder.encode(uid, "UTF-8");
    		query += "&pwd="+URLEncoder.encode(pwd, "UTF-8");
    		query += "&device_id="+URLEncoder.encode(deviceUniqueId, "UTF-8");
    		query += "&p="+URLEncoder.encode("/", "UTF-8");
    		query += "&json="+URLEncoder.encode("yes", "UTF-8");

    		for(int i = 0; i < propertyValues.length; i++)
    		{
    			query += "&foldername="+URLEncoder.encode(propertyValues[i], "UTF-8");
    		}
    		if(pvtKey.length()>0){
    			query += "&pvtkey="+URLEncoder.encode(pvtKey, "UTF-8");
    		}

    		URL url = new URL(urlStr);
    		conn = (HttpsURLConnection) url.openConnection();

    		// The four certificate and key-store failures are turned into an IOException with one
    		// localized message. Here that exception lands in the catch-all below and yields a
    		// null stream.
    		try {					
    			conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

    		} catch (CertificateException e) { 

    			throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception)); 

    		} catch (NoSuchAlgorithmException e) { 

    			throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception)); 

    		} catch (KeyStoreException e) {

    			throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

    		} catch (KeyManagementException e) {

    			throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
    		}


    		conn.setRequestMethod("POST");
    		conn.setRequestProperty("Accept-Encoding", "gzip");
    		conn.setRequestProperty("User-Agent", "CloudBackup-Android("+AppUtils.getVersionName(context)+")");
    		conn.setUseCaches(false);
    		conn.setDoInput(true);
    		conn.setDoOutput(true);

    		// writeBytes keeps only the low byte of each char. That is enough because every value
    		// was URL-encoded to ASCII first.
    		DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
    		wr.writeBytes(query);
    		wr.flush();
    		wr.close();

    		inStream = conn.getInputStream();

    		// gzip was requested above, so the stream is unwrapped only when the server reports
    		// that encoding. Otherwise the raw stream is returned.
    		String contentEncoding = conn.getContentEncoding();
    		if (contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip")) {
    			inStream = new GZIPInputStream(inStream);
    		}
    	}
    	catch(Exception je)
    	{
    		AppLogger.appendLog(context, "In GetDedupDeviceListClass -> OpenHttpConnectionForFoldersCreation(), Exception in Create default folder API call. Exception is :: "+AppUtils.stackTraceToString(je));
    		je.printStackTrace();
    	}
    	return inStream;


    }
	
	/**
	 * Builds the link request from the credentials, device id and device name. It rethrows any
	 * IOException with its original message, or with the localized connection error when the
	 * message is null, so linkAccount can classify it. Other runtime exceptions are not caught
	 * here.
	 */
	private InputStream openLoginConnection(String rawUrl,String uid, String pwd, 
			String deviceId, String dedup, String currentDevice) throws IOException
	{
		InputStream inputstream = null;
		try{
			    				
			String params = "username="+URLEncoder.encode(uid, "UTF-8")
			+ "&password="+URLEncoder.encode(pwd, "UTF-8")
			+ "&device_id="+URLEncoder.encode(deviceId, "UTF-8")
			+ "&device_type="+URLEncoder.encode("5", "UTF-8")
			+ "&app_type="+URLEncoder.encode("I", "UTF-8");
			
			// With dedup on, the device name is current_device up to its last underscore:
			// "My_Phone_abc" gives "My_Phone", and a value with no underscore gives "". With dedup
			// off, the hardware model name is sent.
			if(dedup.equalsIgnoreCase("yes")){
				String deviceName="";
				if(currentDevice.contains("_"))
					deviceName=currentDevice.substring(0, currentDevice.lastIndexOf("_"));
				params+="&device_name="+URLEncoder.encode(deviceName, "UTF-8");
			}
			else{
				params+="&device_name="+URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
			}
			
			URL url = new URL(rawUrl);
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			
			try {					
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

			} catch (NoSuchAlgorithmException e) {

				throw new IOException(context.getResources().getString(R.string.client_certificate_exception)); 

			} catch (KeyStoreException e) {

				throw new IOException(context.getResources().getString(R.string.client_certificate_exception)); 

			} catch (KeyManagementException e) {

				throw new IOException(context.getResources().getString(R.string.client_certificate_exception)); 

			} catch (CertificateException e) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception)); 
			}
			conn.setRequestMethod("POST");
	        conn.setRequestProperty("Accept-Encoding", "gzip");
	        conn.setRequestProperty("User-Agent", "CloudBackup-Android("+AppUtils.getVersionName(context)+")");
	        conn.setUseCaches(false);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
			
	        DataOutputStream dataout = new DataOutputStream(conn.getOutputStream());
	        
	        dataout.writeBytes(params);
	        
	        dataout.flush();
	        
	        dataout.close();
	        
	        inputstream = conn.getInputStream();
	        
	        String contentEncoding = conn.getContentEncoding();
			if (contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputstream = new GZIPInputStream(inputstream);
			}
			
		}
		catch(IOException ioe){

			String str_message = ioe.getMessage();

			if(str_message != null)

				throw new IOException(str_message);

			else

				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));

		}
        
		return inputstream;
        
	}
	
	
	/**
	 * Does its network work on a new thread so the caller, the parsing loop, is not blocked. It
	 * asks the server to create eight standard folders for the given server-side device id. Every
	 * exception inside the thread is dropped, and the browse result is discarded.
	 */
	private void createDefaultFolders(final String deviceUniqueId)
	{
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {


				InputStream inStream = null;
				ByteArrayOutputStream resultBOS = null;
				try{
					
					final String[] folderNames = {"Calendar" , "Contacts" , "Photos" , "Videos" , "Call Logs" , "Other Files" , "SMS", "Music"};			
		 			inStream = openFoldersCreationConnection(deviceUniqueId, folderNames);

					// A null stream means the helper already logged its failure, so nothing is
					// read or parsed.
					if(inStream != null)
					{
						
						resultBOS = new ByteArrayOutputStream();
						
						int j;

						byte[] b = new byte[8192];

						while ((j = inStream.read(b)) >= 0) 
						{
							resultBOS.write(b, 0, j);
						}


						b = resultBOS.toByteArray();					
						String strResponse;

						strResponse = new String(b, "UTF-8");

						// If the body is not JSON or has no "message", the exception skips both
						// the browse and the response log below.
						JSONObject jObj = new JSONObject(strResponse);
						String strMessage = jObj.getString("message");
						
						if(strMessage.equalsIgnoreCase("SUCCESS") && clearOnSync)
						{
							// current_device is reread from preferences. parseDeviceList commits
							// it before starting this thread, so the value matches the device
							// being set up, for example "/Pixel_abc".
							String currentDevice= AppPrefs.getPrefs().getString("current_device", "");
							String devicePath="/"+currentDevice;
							browseFolder(context, devicePath, deviceUniqueId);
							Log.e("strResponse", strMessage);
							
						}
						
						AppLogger.appendLog(context, "In GetDedupDeviceListClass -> createDefaultFoldders(), Create default folder API call response"+" :: "+strResponse);

					}
					
					
				}
				catch (Exception e) {
					

			}
			finally{

				// Each stream is closed in its own try so a failure closing one still lets the
				// other be closed.
				try{
					
					if(inStream != null)
					{
						inStream.close();
					}
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}

				try{

					
					if(resultBOS != null)
					{
						resultBOS.close();
					}

				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}

			}

				
			
			}
		};
		
		Thread th = new Thread(runnable);
		th.start();
	}
	
	/**
	 * Lists one remote folder through /sc/evs/browseFolder and passes the stream to
	 * ResponseParser, which handles the entries. It returns "SUCCESS", the parser's error
	 * description, or a localized error string; it does not throw.
	 */
	private String browseFolder(Context context, String path, String deviceId) 
	{

		String strStatus = "SUCCESS";
		String server;
		String uid = "", pwd = "", pvtkey = "";
		
		SharedPreferences prefs = AppPrefs.getPrefs();
		server = prefs.getString("servername", "");
		uid = prefs.getString("username", "");
		pwd = prefs.getString("password", "");
		
		pvtkey = prefs.getString("encpassword", "");
		prefs.getString("dedup", "no");
		if(pvtkey != null && !pvtkey.equalsIgnoreCase("") ){
			
			pvtkey = AppUtils.encryptPassword(context.getApplicationContext(), pvtkey);			
	
		}

		
		
		
		// With no stored server name, a lookup is made first. On success the name is read back
		// from preferences, since the lookup reports only a status string.
		if(server.equalsIgnoreCase(""))
		{
			String strReply = HttpUtils.getServerAddress2(uid,pwd,context, false);		
			
			if(!strReply.equalsIgnoreCase("SUCCESS"))
			{
				
				return context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
			
			server = prefs.getString("servername", "");
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("https://"+server+"/sc/evs/browseFolder");
		InputStream is = null;
		
		
		try {
			
			is = openBrowseConnection(context, sb.toString(), uid, pwd, pvtkey, path, deviceId);
			if(is == null) {
				strStatus = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {					
								 
				Boolean hasChildren = false;				
				ResponseParser rp = new ResponseParser(8, context.getApplicationContext());
				rp.parseFileList(is, context.getApplicationContext(), path, "file", hasChildren, deviceId);
				String message = rp.getMessage();
				// A non-SUCCESS message takes the parser's error description. Only the "ERROR"
				// case is also logged as an API error, and only when the network is connected.
				if(!message.equalsIgnoreCase("SUCCESS"))
				{
				
					if(message.equalsIgnoreCase("ERROR"))
					{
						strStatus = rp.getErrorDesc();
						if(AppUtils.isNetworkConnected(context.getApplicationContext()))
							AppUtils.logApiResponse(context.getApplicationContext(), sb.toString(), "Error : "+strStatus, "true");
					}
					else{
						strStatus = rp.getErrorDesc();
					}
				}
				
			}
		}
		catch(IOException ioe){
			
			String errMsg = ioe.getMessage();
			
			// String.valueOf turns a null message into "null", so the contains checks cannot
			// throw. The no-network check relies on openBrowseConnection rethrowing that exact
			// localized string.
			if(String.valueOf(errMsg).contains("Connection refused"))
			{
				strStatus = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else if(String.valueOf(errMsg).contains(context.getResources().getString(R.string.server_error_no_network)))
			{
				strStatus = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			else
			{
				strStatus = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch(Exception e) {
			strStatus = context.getResources().getString(R.string.ERROR_EXCEPTION);
			
		} finally {
			try{
				
				is.close();
			} catch (Exception e){} 		
		}
		
		return strStatus;
	}
	
	/**
	 * With dedup on, it sends a device id plus a device-relative path. An empty deviceId makes
	 * both come from splitting strPath; otherwise the given id is kept and the path suffix is
	 * taken from strPath. With dedup off, it sends no device id and passes the full path.
	 */
	private InputStream openBrowseConnection(Context context, String rawUrl, String uid, String pwd, 
			String pvtKey, String strPath, String deviceId) throws IOException {
		InputStream inputstream = null;
		// An empty path means the root, which also triggers the devices=yes flag further down.
		if(strPath.equals("")){ strPath = "/"; }
		
		String devicePath;
		String deviceUniqueId = deviceId;
		String dedup = AppPrefs.getPrefs().getString("dedup", "no");
		if(dedup.equalsIgnoreCase("yes"))
		{
			if(deviceId == null || deviceId.equals(""))
			{
				HashMap<String, String> map = AppUtils.splitDevicePath(context, strPath);
				deviceUniqueId = map.get("device_id");
				devicePath = map.get("path");
			}
			else
				devicePath = AppUtils.getPathSuffix(strPath);
		}
		else{
			
			deviceUniqueId = "";
			devicePath = "";
		}
		

		
		// The trailing slash is added after devicePath was derived. So only the non-dedup "p"
		// value and the root check see it: "Photos" is sent as "Photos/".
		if(!strPath.endsWith("/")) { strPath = strPath+"/";}
		
		try{
				
			String params = "uid="+URLEncoder.encode(uid, "UTF-8")
			+ "&pwd="+URLEncoder.encode(pwd, "UTF-8");
			
			if(dedup.equalsIgnoreCase("yes"))
			{
				params += "&p="+URLEncoder.encode(devicePath, "UTF-8");
			}
			else
			{
				params += "&p="+URLEncoder.encode(strPath, "UTF-8");
			}
			if(pvtKey != null && !pvtKey.equals("")) {
				params +="&pvtkey="+URLEncoder.encode(pvtKey, "UTF-8");
			}
			if(strPath.equals("/")){
				params +="&devices="+URLEncoder.encode("yes", "UTF-8");
			}
			
			if(dedup.equalsIgnoreCase("yes")){
				params += "&device_id="+URLEncoder.encode(deviceUniqueId, "UTF-8");
			}
			
			URL url = new URL(rawUrl);
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			try {					
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

			} catch (CertificateException e) { 

				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception)); 

			} catch (NoSuchAlgorithmException e) { 

				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception)); 

			} catch (KeyStoreException e) {

				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			} catch (KeyManagementException e) {

				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
	        }
			
			conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	        conn.setRequestProperty("Accept-Encoding", "gzip");
	        conn.setRequestProperty("User-Agent", "CloudBackup-Android("+AppUtils.getVersionName(context)+")");
	        conn.setUseCaches(false);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
			
	        DataOutputStream dataout = new DataOutputStream(conn.getOutputStream());
	        
	        dataout.writeBytes(params);
	        
	        dataout.flush();
	        
	        dataout.close();
	        
	        inputstream = conn.getInputStream();
	        
	        String contentEncoding = conn.getContentEncoding();
			if (contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputstream = new GZIPInputStream(inputstream);
			}
			
		}
		catch(IOException ioe){

			String str_message = ioe.getMessage();

			// Any message containing the no-network text is normalized to exactly that text, so
			// callers can compare against it. Other messages pass through, and a null message
			// becomes the localized connection error.
			if(str_message != null && str_message.contains(context.getResources().getString(R.string.server_error_no_network))) {
				throw new IOException(context.getResources().getString(R.string.server_error_no_network));
			} else if(str_message != null) {
				throw new IOException(str_message);
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}
        
		return inputstream;
        
	}
	
	/**
	 * Identifies this phone by getPhoneState and the model name, and forwards the already resolved
	 * storage server address as a parameter to the fixed listing endpoint. It catches every
	 * Exception, not just I/O ones, logs it and rethrows it as an IOException that keeps its
	 * message.
	 */
	private InputStream openRootListingConnection(String rawUrl, String uid, String pwd, 
			String pvtKey, String server) throws IOException {
		InputStream inputstream = null;
		
		String strDeviceName = Build.MODEL;

		String deviceId = AppUtils.getPhoneState(context);
		try {
			String params = "username="+URLEncoder.encode(uid, "UTF-8")
			+ "&password="+URLEncoder.encode(pwd, "UTF-8")
			+ "&identifier="+URLEncoder.encode(deviceId, "UTF-8")
			+ "&type="+URLEncoder.encode("android", "UTF-8")
			+ "&name="+URLEncoder.encode(strDeviceName, "UTF-8")
			+ "&serverAddress="+URLEncoder.encode(server, "UTF-8");

			if(pvtKey != null && !pvtKey.equals("")) {
				params +="&pvtKey="+URLEncoder.encode(pvtKey, "UTF-8");
			}
			
			params += "&json="+URLEncoder.encode("yes", "UTF-8");
			

			URL url = new URL(rawUrl);

			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			
			try {					
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

			} catch (CertificateException e) { 

				throw new IOException(context.getResources().getString(R.string.client_certificate_exception)); 

			} catch (NoSuchAlgorithmException e) { 

				throw new IOException(context.getResources().getString(R.string.client_certificate_exception)); 

			} catch (KeyStoreException e) {

				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));

			} catch (KeyManagementException e) {

				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
	        }

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	        conn.setRequestProperty("Accept-Encoding", "gzip");
	        conn.setRequestProperty("User-Agent", "CloudBackup-Android("+AppUtils.getVersionName(context)+")");
	        conn.setUseCaches(false);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(params);
			wr.flush();
			wr.close();

			inputstream = conn.getInputStream();

			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputstream = new GZIPInputStream(inputstream);
			}
			
		} catch (Exception ex) {
			
			AppLogger.appendLog(context, "Exception in GetDedupDeviceListClass openHttpConnectionRootListing() --->> "+AppUtils.stackTraceToString(ex));
			
			String str_message = ex.getMessage();
			
			if(str_message != null) {
				throw new IOException(str_message);
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}

		return inputstream;
	}
	
	
	/**
	 * Returns "SUCCESS", a server description, or "". Without "dedupDevices", it returns the
	 * top-level desc when res is FAIL, and "" otherwise. Inside it, message SUCCESS processes the
	 * device array, ERROR returns its desc, and anything else returns "". Malformed top-level JSON
	 * returns "" and skips the isEmpty handling.
	 */
	private String parseDeviceList(String deviceListStr)
	{		
		String responseStatus = "SUCCESS";
		JSONObject rootObj;

		try
		{
			rootObj = new JSONObject(deviceListStr);			

			
			ArrayList<Hashtable<String,String>> lstDevices = new ArrayList<Hashtable<String,String>>();
			String currentDeviceIdentifier = AppUtils.getPhoneState(context);
			if(!rootObj.has("dedupDevices"))
			{
				if(rootObj.has("res") && rootObj.getString("res").equalsIgnoreCase("FAIL"))
					responseStatus = rootObj.getString("desc");
				else
					responseStatus = "";
			}
			else
			{
			JSONObject result = rootObj.getJSONObject("dedupDevices");

			String strStatus = result.getString("message");
			if(strStatus.equalsIgnoreCase("SUCCESS"))
			{
				// a parse failure past this point still reports SUCCESS
				try
				{
				if(result.has("contents"))
				{
					// The whole raw response is stored before any entry is read, so the saved list
					// is kept even if a later entry fails to parse.
					saveDeviceList(rootObj.toString());
					
					JSONArray jArray = result.getJSONArray("contents");
 					// Local cleanup runs only when the server sent at least one device and
 					// clearOnSync is set. An empty array leaves local data untouched.
 					if(jArray.length() > 0 && clearOnSync)
 					{
 						SharedPreferences prefs_ = AppPrefs.getPrefs();
 						// The old server device id is captured before the loop below can overwrite
 						// device_id_byserver, so timeline rows of the previous id can still be
 						// selected for deletion.
 						String old_device_id = prefs_.getString("device_id_byserver", "");	
 						String current_device = prefs_.getString("current_device", "");
 						OfflineStore db = new OfflineStore();
 						db.setFolderSyncFlag(context, current_device, "/", "0");				
 						AppUtils.purgeEntry(context, "/"+current_device);
						AppUtils.updateDownloadRecord(context, "/",current_device, "0");
						AppUtils.deleteFileRecord(context, "/", current_device);
						AppUtils.setFileField("/", current_device, context, "0");
						
						// sqlEscapeString quotes the prefix, and the trailing % makes this a
						// prefix match: it deletes download rows whose reference folder starts
						// with "/Pixel_abc".
						String selectTodownloadTable = "referencefolder LIKE "+DatabaseUtils.sqlEscapeString("/"+current_device+"%");
			            context.getContentResolver().delete(MyIDriveOnlineProvider.downloadInfoUri, selectTodownloadTable, null);
			            
			           
			            // A null selection deletes every row of the upload and selective-upload
			            // tables, not just those of the current device.
			            context.getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, null, null);
	        			context.getContentResolver().delete(MyIDriveOnlineProvider.selectiveUploadInfoUri, null, null);
			            
			            String strSelection = "fileparentpath LIKE "+DatabaseUtils.sqlEscapeString("/"+"%")+" AND device_id_byserver="+DatabaseUtils.sqlEscapeString(old_device_id);
						context.getContentResolver().delete(MyIDriveOnlineProvider.timelineViewInfoUri, strSelection, null);

	        			UtilityWorkManager.deleteBucketEntries(context, "/");
	        			AppUtils.deleteTempFile(context, "/"+current_device, current_device);
	        			
	        			
	           
						// A missing isquotafull preference reads as "true" here, so it is also
						// written as "false".
						if(prefs_.getString("isquotafull", "true").equalsIgnoreCase("true"))
						{
	        			SharedPreferences.Editor editor = prefs_.edit();
						editor.putString("isquotafull", "false");
						editor.apply();
						}
 					}
					int length = jArray.length();

					for(int i = 0; i < length; i++)
					{
						Hashtable<String, String> device = new Hashtable<String, String>();					
						JSONObject jObj = jArray.getJSONObject(i);
						ContentValues deviceValues = new ContentValues();
						
						String nick_name = jObj.getString("nick_name");
						
						// org.json returns the text "null" for a JSON null, so entries without a
						// nickname are skipped entirely: they get no list entry, no provider row
						// and no preference update.
						if(!nick_name.equalsIgnoreCase("null"))
						{
							String os = jObj.getString("os");
							String device_identifier = jObj.getString("uniqueId");
							String device_id_by_server = jObj.getString("device_id");
							String server_root = jObj.getString("server_root");
							String bucket_ctime = jObj.getString("bucket_ctime");
							// For nickname "Pixel" and uniqueId "abc", the reference folder is
							// "/Pixel_abc/".
							String ref_folder = "/"+nick_name+"_"+device_identifier+"/";
							String backup_time = "";
							String fb_status = "";
							
							if(os.equalsIgnoreCase("INSTAGRAM") && jObj.has("BackupTime")){
								backup_time = jObj.getString("BackupTime");
								
							}
							
							
							if(os.equalsIgnoreCase("FACEBOOK") && jObj.has("BackupTime")){
							
								backup_time = jObj.getString("BackupTime");
							
							}
						
							if(os.equalsIgnoreCase("FACEBOOK") && jObj.has("FBStatus")){
							
								fb_status = jObj.getString("FBStatus");
							
							}
							// When the entry matches this phone, its server id and names are
							// committed synchronously before the folder thread starts, so that
							// thread reads the new current_device. Each matching entry starts its
							// own thread.
							if(device_identifier.equals(currentDeviceIdentifier))					
							{
								prefsEditor.putString("device_id_byserver", device_id_by_server);
								prefsEditor.putString("current_device", nick_name+"_"+device_identifier);									
								prefsEditor.putString("nick_name_of_current_device", nick_name);								
								prefsEditor.commit();
								
								createDefaultFolders(device_id_by_server);
							}
							device.put("Name", nick_name);
							device.put("Type", os);
							device.put("Nickname", nick_name);
							device.put("ReferencingFolder", ref_folder);
							device.put("Identifier", device_identifier);
	
							device.put("DeviceUniqueId", device_id_by_server);
							device.put("ServerRootId", server_root);
							device.put("BucketCreationTime", bucket_ctime);
							
							// The BackupTime and FBStatus keys are added only for FACEBOOK
							// entries, with "" when the server sent no value.
							if (os.equalsIgnoreCase("FACEBOOK")) {
							
								device.put("BackupTime", backup_time);

								device.put("FBStatus", fb_status);
							}
							
							
							
							lstDevices.add(device);
							if(this.storeDevices)
							{
								
								// Photos sources are named by their nickname alone. Every other
								// device uses nickname_identifier, for example "Pixel_abc".
								if( os.equalsIgnoreCase("Photos-android") || os.equalsIgnoreCase("Photos-IOS"))
								{
									deviceValues.put("filename", nick_name);
								}
								else
								{
									deviceValues.put("filename", nick_name+"_"+device_identifier);
								}
								
								// Device rows are folders under "/" with placeholder size, version
								// and date values. Only the type, names, paths and both ids carry
								// real data.
								deviceValues.put("filetype", "0");
								deviceValues.put("contentlength", "-");
								deviceValues.put("referencefolder", "/");
								deviceValues.put("version", "0");
								deviceValues.put("lastmodifieddate", "0");
								deviceValues.put("insertiondate", "0");
								deviceValues.put("isshortcut", "0");
								deviceValues.put("hasthumbnail", "N");
								deviceValues.put("isdevice", "1");
								
								if(device_identifier.equals(currentDeviceIdentifier))					
								{
									deviceValues.put("iscurrentdevice", "1");
								}
								else{
									deviceValues.put("iscurrentdevice", "0");
								}
								deviceValues.put("devicetype", os);
								deviceValues.put("devicename", nick_name);
								deviceValues.put("devicereferencepath", ref_folder);	
								deviceValues.put("savedate", "0");
								deviceValues.put("capturedate", "0");
								deviceValues.put("device_identifier", device_identifier);
								deviceValues.put("device_id_byserver", device_id_by_server);
								
								context.getContentResolver().insert(MyIDriveOnlineProvider.fileInfoUri, deviceValues);
							}
						}				
					}
					
					// The holder receives every named device parsed, even when none matched this
					// phone.
					DeviceList.setDevices(lstDevices);
					AppUtils.setActive(false);
					
					// Account linking runs on its own thread after the list is published. Its
					// result string is discarded.
					Runnable task = new Runnable() {
						  public void run() {
						    linkAccount();
						  }
						};
					
						
			    Thread thread = new Thread(task);
			    thread.start();
				}
				}
				catch(JSONException je)
				{
					je.printStackTrace();
					return responseStatus;
				}
			}
			else if(strStatus.equalsIgnoreCase("ERROR"))
				responseStatus = result.getString("desc");
			else				
				responseStatus = "";
			}

		}
		catch(JSONException je)
		{
			je.printStackTrace();
			
			return "";
		}

		try
		{
			// Reached only when neither catch above returned early, so the isaccountempty flag is
			// updated even for ERROR or empty statuses. Any value other than "true"
			// (case-insensitive) stores false.
			if (rootObj.has("isEmpty")) {
				SharedPreferences.Editor editor=AppPrefs.getPrefs().edit();
				if (rootObj.getString("isEmpty").equalsIgnoreCase("true")) {
					editor.putBoolean("isaccountempty",true);

				}else {
					editor.putBoolean("isaccountempty",false);

				}
				editor.apply();
			}
		}
		catch(JSONException je)
		{
			je.printStackTrace();
		}
		
		return responseStatus;
	}
	
	/**
	 * Stores the full raw JSON response under "devicelist", written synchronously.
	 */
	private  void saveDeviceList(String deviceListStr)
	{
		prefsEditor.putString("devicelist", deviceListStr);
		prefsEditor.commit();			
	}
	
	
	/**
	 * Public entry point. It resolves the server address if needed, fetches and parses the device
	 * list, and maps failures to localized strings. On "INVALID SERVER ADDRESS" it refreshes the
	 * address once and recurses, returning the retried call's status.
	 */
	public String getDeviceList() 
	{

		String strStatus = "SUCCESS";
		String server = "";
		String uid = "", pwd = "", pvtkey = "";
		
		server = prefs.getString("servername", "");
		uid = prefs.getString("username", "");
		pwd = prefs.getString("password", "");
		pvtkey = prefs.getString("encpassword", "");
		AppLogger.appendLog(context, "GetDedupDeviceListClass getDeviceList_DedupUsers() called");
		if(pvtkey != null && !pvtkey.equalsIgnoreCase("") ){
			
			pvtkey = AppUtils.encryptPassword(context, pvtkey);			
	
		}
		
		if(server.equalsIgnoreCase(""))
		{
			String strReply = HttpUtils.getServerAddress2(uid,pwd,context, false);		
			
			if(!strReply.equalsIgnoreCase("SUCCESS"))
			{
				
				return context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
			
			server = prefs.getString("servername", "");
		}
		
		StringBuilder sb = new StringBuilder();
		// The listing endpoint is fixed; the per-account server name travels as the serverAddress
		// parameter instead.
		sb.append("https://app.cloudbackup.example/appsvc/appjsp/IDEVSDedupDevices.jsp");
		
		InputStream is = null;
		
		
		try {
			
			is = openRootListingConnection(sb.toString(), uid, pwd, pvtkey, server);
				
				ByteArrayOutputStream resultBOS = new ByteArrayOutputStream();
				
				String strResponse = "";

				byte[] b = new byte[8192];

				int i = 0;
				while ((i = is.read(b)) >= 0) 
				{
					resultBOS.write(b, 0, i);
				}


				b = resultBOS.toByteArray();					

				strResponse = new String(b, "UTF-8");
				
				// An empty body returns early. The finally block below still closes the stream.
				if(strResponse.equals("")) {
					strStatus = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
					return strStatus;
				}
				
				strStatus = parseDeviceList(strResponse);
				
				if(strStatus.equalsIgnoreCase("SUCCESS"))
				{
					if(AppUtils.isNetworkConnected(context))
						AppUtils.logApiResponse(context, "https://app.cloudbackup.example/appsvc/appjsp/IDEVSDedupDevices.jsp", "Success", "false");
				}
				else if(strStatus.contains("INVALID SERVER ADDRESS") && !retryingServerAddress)
				{
					String strReply = HttpUtils.getServerAddress2(uid,pwd,context, false);
							
					if(!strReply.equalsIgnoreCase("SUCCESS"))
					{
							
						return context.getResources().getString(R.string.ERROR_NO_RESPONSE);
					
					}
					retryingServerAddress = true;
					try {
						return getDeviceList();
					} finally {
						retryingServerAddress = false;
					}
				}

				
				// Any status other than SUCCESS, including "" from parseDeviceList, logs the full
				// raw response as an error when the network is up.
				if(AppUtils.isNetworkConnected(context) && !strStatus.equalsIgnoreCase("SUCCESS"))
					AppUtils.logApiResponse(context, "https://app.cloudbackup.example/appsvc/appjsp/IDEVSDedupDevices.jsp", "Error : "+strResponse, "true");
			
		}
		catch(IOException ioe){
			
			// A null message becomes "", so the chain of contains checks cannot throw. They run in
			// order: refused connection, no network, client certificate, then the generic
			// connection error.
			String errMsg = ioe.getMessage() != null ? ioe.getMessage() : "";
			
			if(errMsg.contains("Connection refused"))
			{
				strStatus = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else if(errMsg.contains(context.getResources().getString(R.string.server_error_no_network)))
			{
				strStatus = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			else if(errMsg.contains(context.getResources().getString(R.string.client_certificate_exception))) {
			
				// The certificate message is surfaced as-is because openRootListingConnection
				// rethrows with exactly that localized text.
				strStatus = context.getResources().getString(R.string.client_certificate_exception);
			
			}
			else
			{
				strStatus = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch(Exception e) {
			AppLogger.appendLog(context, "Exception in GetDedupDeviceListClass getDeviceList_DedupUsers() --->> "+AppUtils.stackTraceToString(e));
			strStatus = context.getResources().getString(R.string.ERROR_EXCEPTION);
			
		} finally {
			try{
				
				// If the connection failed, is is still null and the resulting exception is
				// swallowed like any other close error.
				is.close();
			} catch (Exception e){} 		
		}
		
		return strStatus;
	}
}
