/*
 * Fetches a file's version history from the server and, on success, stores the next version number
 * locally, then hands control back to the activity. doInBackground takes the file path and name,
 * and fetchVersions picks backup or sync credentials and server address from preferences.
 * openVersionStream posts them to the getVersions endpoint, and ResponseParser reads the list. The
 * constructor's type "1" selects sync mode, which drives the credentials, the path format and the
 * local version table that gets updated. Error text is kept in errorMessage, shown as a toast by
 * onPostExecute, which then calls saveAndFinish on the activity cast to the editor type.
 */
package app.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dordero.android.idriveonline.IdriveTextEditor;
import com.dordero.android.idriveonline.R;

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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class VersionFetchTask extends BackgroundTask<String, Void, Void>{

	Activity activity;
	private String errorMessage = "";
	private String syncEnabled = "";
	private String deviceId = "";
	private String parentPath;
	private String type;
	private String syncType = "";
	private boolean syncMode = false;
	private boolean updateMetadata;			//To update metadata or not

	private String version = "";
	/**
	 * Filled from the parser on success; the last entry is taken as the current version.
	 */
	private ArrayList<Hashtable<String, String>> versionList = null;
	private ArrayList<Object> pendingObjects = null;
	
	
	/**
	 * Any type other than "1" (case-insensitive) is treated as a backup file.
	 */
	public	VersionFetchTask(Activity activity, String type, String deviceId, String parentPath, boolean updateMetadata){
		this.activity = activity;
		this.type = type;
		this.parentPath = parentPath;
		if(type.equalsIgnoreCase("1")){				// To differentiate this from backup
			syncType ="syncfile";
			syncMode = true;
		}
		else
			syncType = "file";
		this.deviceId = deviceId;
		this.updateMetadata = updateMetadata;		

	}
	
	/**
	 * Builds a body with uid, pwd and p, plus device_id and pvtkey when they apply, posts it with
	 * the app's SSL socket factory, and returns the possibly gzip-unwrapped response stream. The
	 * caller closes it.
	 */
	private InputStream openVersionStream(String server,String uid,String pwd, String filePath, String privateKey) throws IOException {

		URL url;
		HttpsURLConnection urlConn;
		InputStream portInp = null;
		String params = null;
		try{
			
			if(privateKey == null)
				privateKey = "";
			// Multi-device backup sends the directory form of the path from AppUtils.getDevicePath
			// along with device_id; sync mode or single-device backup sends the full path.
			if(AppUtils.getMultiDeviceSetting(activity).equalsIgnoreCase("yes") && !type.equalsIgnoreCase("1")){
				String dirPath = AppUtils.getDevicePath(filePath);
				params = "uid="+URLEncoder.encode(uid, "UTF-8") +"&pwd="+URLEncoder.encode(pwd,"UTF-8")+"&p="+URLEncoder.encode(dirPath, "UTF-8")+"&device_id="+URLEncoder.encode(deviceId,"UTF-8");
				if(!privateKey.equals("")){
					String encodedPriavetKey = URLEncoder.encode(privateKey,"UTF-8");
					params = params+"&pvtkey="+encodedPriavetKey;
				}
			}else{
				
				 params = "uid="+URLEncoder.encode(uid, "UTF-8") +"&pwd="+URLEncoder.encode(pwd,"UTF-8")+"&p="+URLEncoder.encode(filePath, "UTF-8");
					if(!privateKey.equals("")){
						String encodedPriavetKey = URLEncoder.encode(privateKey,"UTF-8");
						params = params+"&pvtkey="+encodedPriavetKey;
					}

			}
			
				
			url = new URL(server);
			urlConn = (HttpsURLConnection)url.openConnection();
			try {
				// All certificate and key failures become one IOException with a localized
				// message.
				urlConn.setSSLSocketFactory(AppUtils.getSslSocketFactory(activity.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(activity.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Accept-Encoding", "gzip");
			urlConn.setRequestProperty("User-Agent", "CloudClient-Android(" + AppUtils.getAppVersion(activity) + ")");
			urlConn.setUseCaches( false );
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream ());
			wr.writeBytes(params);
			wr.flush ();
			wr.close ();
			// Body is written and closed before reading; HTTP error statuses surface here as
			// IOException.
			portInp = urlConn.getInputStream();
			String encoding = urlConn.getContentEncoding();
			if ( encoding != null && encoding.equalsIgnoreCase("gzip") ) {
				portInp =  new GZIPInputStream(portInp);
			}
		}
		catch(ClientProtocolException clientProtocolException)
		{
			// ClientProtocolException extends IOException, so it is rethrown before the general
			// handler with its type kept.
			throw new ClientProtocolException(clientProtocolException.getMessage());
		}
		catch(IOException IOE){
			String msg = IOE.getMessage();
			// A null message is replaced by the localized connection error so the caller always
			// gets text.
			if(msg != null)
				throw new IOException(IOE.getMessage());
			else
				throw new IOException(activity.getResources().getString(R.string.server_error_connection_msg));
		}
		return portInp;
	}
	
	
	/**
	 * Starts a separate thread that reloads the backup or sync credentials and passes them to
	 * HttpUtils.getServerAddress2. Nothing waits for it, so the current fetch still ends with an
	 * empty result. The local syncMode is set from type independently of the field.
	 */
	private void startLoginThread() 
	{
		Runnable loginRunnable = new Runnable() {
			
			@Override
			public void run() {


				String username; 
				String password; 
				 boolean syncMode = false;
				 Activity activity = VersionFetchTask.this.activity;
				 SharedPreferences prefs = AppPrefs.getAppPrefs();
				 if(type.equalsIgnoreCase("1"))
				 {
					 username = prefs.getString("idrivesync_username",""); 
					 password = prefs.getString("idrivesync_password","");
					 syncMode = true;
				 }
				 else
				 {
					 username = prefs.getString("username",""); 
					 password = prefs.getString("password","");
				 }			
				 HttpUtils.getServerAddress2(username, password, activity, syncMode);				
												
			}
			
		};
		
		new Thread(loginRunnable).start();
	}
	
	/**
	 * Returns "SUCCESS", "" after starting the login thread or on a NullPointerException, or an
	 * error text for the toast.
	 */
	private String fetchVersions(String filePath, String fileName) {
		String resultString = "SUCCESS";
		String uid;
		String password;
		String encPassword;
		String serverName;
		SharedPreferences prefs = AppPrefs.getAppPrefs();		
		uid = prefs.getString("username","");		
		password = prefs.getString("password","");
		encPassword = prefs.getString("encpassword","");
		// Only a non-empty stored value is decrypted; it is sent as pvtkey in both backup and sync
		// mode.
		if(encPassword != null && !encPassword.equals("")){
			encPassword = AppUtils.decrypt(activity.getApplicationContext(),encPassword);		
		}
		serverName = prefs.getString("servername","");		
		syncEnabled = prefs.getString("syncEnabled","");
		// Sync mode swaps in the sync server, user name and password, but keeps the key read
		// above.
		if(type.equalsIgnoreCase("1")){				// To differentiate this from backup
			serverName = prefs.getString("idrive_sync_server_address","");										
			uid = prefs.getString("idrivesync_username",""); 
			password = prefs.getString("idrivesync_password","");
		}

		String serverUrl = "https://"+serverName+"/sc/evs/getVersions";
		InputStream inputStream=null;
		try 
		{
			try
			{
				inputStream = openVersionStream(serverUrl, uid, password, filePath, encPassword);
				ResponseParser parser = new ResponseParser(8, activity.getApplicationContext());
				parser.parseStream(inputStream);
				String status = parser.getStatus();
				if(status.equals("SUCCESS")) 
				{
					// The next version is the last entry's "ver" plus one, for example "4" gives
					// 5. An empty list or a non-numeric value throws, and the generic handler
					// below turns that into ERROR_EXCEPTION.
					versionList  = parser.getVersionList();
					Integer size = versionList.size();
					Hashtable<String, String> versionItem = versionList.get(size-1);
					String fileVersion = versionItem.get("ver");
					// Keeps the last path segment, so "/docs/a.txt" gives "a.txt"; a name without
					// a slash is kept whole.
					String actualAddFileName = fileName.substring(fileName.lastIndexOf("/")+1);
					int ver = Integer.parseInt(fileVersion)+1;
					new ArrayList<Object>();

					// The metadata table is updated only on request, while exactly one of the sync
					// or backup version tables is always updated.
					if(updateMetadata)
					{
						AppUtils.updateMetadataVersion(activity.getApplicationContext(), actualAddFileName, parentPath, String.valueOf(ver));
					}
					if(syncMode){
						AppUtils.updateSyncVersion(activity.getApplicationContext(), actualAddFileName, parentPath, String.valueOf(ver));
					}else{
						AppUtils.updateBackupVersion(activity.getApplicationContext(), actualAddFileName, parentPath, String.valueOf(ver));
					}
				}
				else
				{			
					// An invalid server address starts a background server lookup and returns "",
					// so no toast is shown for this attempt.
					if(status.contains("INVALID SERVER ADDRESS")){
						startLoginThread();
						resultString = "";
					}
					else
					{
						if(status.equalsIgnoreCase("FAIL"))
						{
							if(parser.getMessage().equalsIgnoreCase("invalid username or password"))
								resultString = parser.getMessage();
							else
								resultString = parser.getMessage();
						}
						else
						{
							// An empty status means no usable reply and is mapped to the localized
							// no-response text.
							if(status.equalsIgnoreCase(""))
							{
								status = activity.getResources().getString(R.string.ERROR_NO_RESPONSE);
								resultString = status;
							}
							else
								resultString = parser.getMessage();
							
						}						
					}
				}
			}
			catch(NullPointerException npe)
			{
				// A null anywhere in parsing or lookup yields "", which onPostExecute treats as
				// silent.
				resultString = "";
			}
		}									
		catch(IOException ioe)
		{
			String status;
			// A refused connection is reported as maintenance rather than as a generic connection
			// error.
			if(ioe.getMessage() != null && ioe.getMessage().contains("Connection refused")){
				status = "ACCOUNT IS UNDER MAINTENANCE";
				
			}
			else
				status = activity.getResources().getString(R.string.server_error_connection_msg);
			
			resultString = status;
		}
		catch(Exception e)
		{
			String status = activity.getResources().getString(R.string.ERROR_EXCEPTION);
			resultString = status;
		}
		finally
		{
			// Any exception from closing is swallowed so it cannot replace resultString.
			try
			{
				inputStream.close();
			}
			catch(Exception e){
				
			}
		}
		return resultString;
	}


@Override
protected void onPreExecute()
{
}

@Override
protected Void doInBackground(String... params) {
	// Without a network no request is sent and only the no-connection text is set.
	if(AppUtils.isNetworkAvailable(activity))
	{		
		try {
			// params[0] is the server path and params[1] the file name; fewer than two parameters
			// throw, the exception is printed, and errorMessage stays as it was.
			String filePath = params[0];
			String fileName = params[1];
			errorMessage = fetchVersions(filePath, fileName);
		}
		catch(Exception e)
		{
		e.printStackTrace();
		}
	}
	else
	errorMessage = activity.getResources().getString(R.string.NO_INTERNET_CONNECTION);
	
	return null;
}
@Override
protected void onPostExecute(Void arg0) {
	// "" and "SUCCESS" show no toast, and saveAndFinish runs whether or not the fetch succeeded.
	if(errorMessage != null && !errorMessage.equals("") && !errorMessage.equals("SUCCESS"))
		Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
	((IdriveTextEditor)activity).saveAndFinish();
	
	
}
}
