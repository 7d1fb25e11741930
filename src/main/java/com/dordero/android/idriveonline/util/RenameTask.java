/*
 * Renames one file or folder in a remote drive directory in the background. The caller passes the
 * old name, the new name and the parent path to execute. doInBackground checks the local listing
 * for a clash, builds both full paths and posts a rename request over HTTPS, then parses the XML
 * reply. On success it updates the local file and cache records. fromSyncListing picks the
 * database, the preference keys and the server address. The outcome stays in strResult, which the
 * callback reads through getResult after onPostExecute notifies it.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

public class RenameTask extends AsyncTask<String, Void, Void>
{

	/**
	 * Told when the task starts and finishes; notifyActivityTaskCompleted skips it when null.
	 */
	private RenameInterface activity;
	String hostid;
	private String oldPath;
	private String newPath;
	private String newName;
	private String oldName;
	private String drivePath;
	private String fileType;
	private String strSyncEnabled = "";
	private String strResult = "";
	String strErrorMessage;
	Context myCon;
	/**
	 * Set in onPostExecute so that setActivity can replay the completion to a callback attached
	 * later.
	 */
	private boolean completed;
	private FileInfoDB filedb;
	private SyncFileInfoDB syncFileInfoDb;
	private boolean fromSyncListing;

	public RenameTask(Context c,RenameInterface act,boolean fromSync)
	{
		this.activity=act;
		this.myCon = c;
		this.fromSyncListing = fromSync;
		// Only the database for the current mode is created, and the other stays null;
		// doInBackground tests the same flag, so it only uses the one that exists.
		if(fromSync)
			syncFileInfoDb = new SyncFileInfoDB(c);
		else
			filedb = new FileInfoDB(c);
	}

	public String getOldPath() {
		return oldPath;
	}

	public String getNewPath() {
		return newPath;
	}

	public String getFileType() {
		return fileType;
	}

	/**
	 * Holds "SUCCESS" or a user-facing message once doInBackground has run, and is empty before
	 * that.
	 */
	public String getResult() {
		return strResult;
	}

	@Override
	protected void onPreExecute() {
		activity.showProgressForRenameTask();
	}

	@Override
	protected Void doInBackground(String... params) {
		// When offline, no names or paths are set, so the path and name getters return null.
		if(Utility.isOnline1(myCon)){
		
				// Params must be old name, new name and parent path in that order; with fewer than
				// three this throws ArrayIndexOutOfBoundsException.
				oldName = params[0];
				newName = params[1];
				drivePath = params[2];
	
				boolean isDuplicate=false;
				// Check for duplicate entries
				if(fromSyncListing)
				{
					// The clash check uses the locally stored listing only; the server can still
					// answer "Exists", which renameFileFolder maps to the same message.
					isDuplicate = syncFileInfoDb.isDirectoryPresent(drivePath,
							newName);
				}else
				{
					isDuplicate = filedb.isDirectoryPresent(drivePath,
							newName);
				}
				// Joins with exactly one slash: "/Docs" or "/Docs/" plus "a.txt" both give
				// "/Docs/a.txt".
				oldPath = drivePath.endsWith("/")?(drivePath +oldName):(drivePath+"/" + oldName);
				newPath = drivePath.endsWith("/")?(drivePath +newName):(drivePath+"/" + newName);
				
				if (!isDuplicate) {
					strResult=renameFileFolder(oldPath,newPath);
				} else {
					strResult = myCon.getResources().getString(
							R.string.ERROR_FILE_FOLDER_EXISTS);
				}
				// Local records change only when the server confirmed the rename; drivePath is
				// passed as both old and new parent because a rename never moves the item.
				if (strResult.equalsIgnoreCase("SUCCESS")) {
					
					if(this.fromSyncListing){
						Utility.updateFileDataForRename(myCon,this.getNewName(), this.getOldName(), this.drivePath,this.drivePath,true);
					}else{
						Utility.updateFileDataForRename(myCon,this.getNewName(), this.getOldName(), this.drivePath,this.drivePath,false);
					}
					// The cache is updated in both modes, unlike the file records, which are split
					// by the flag above.
					Utility.updateCacheDataForRename(myCon,this.getNewName(), this.getOldName(), this.drivePath,this.drivePath);
				} 
				
			}
		else {
			strResult = myCon.getResources().getString(
					R.string.NO_INTERNET_CONNECTION);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		// Marked before notifying, so completion is recorded even when no callback is attached
		// yet.
		completed = true;
		notifyActivityTaskCompleted();
	}

	/**
	 * If the task has already finished, attaching a callback fires its completion at once.
	 */
	private void setActivity(RenameInterface activity) {
		this.activity = activity;
		if (this.completed) {
			notifyActivityTaskCompleted();
		}
	}

	private void notifyActivityTaskCompleted() {
		if (null != this.activity) {
			activity.onTaskRenameCompleted();
		}
	}
	
	public String getNewName()
	{
		return this.newName;
	}
	
	public String getOldName()
	{
		return this.oldName;
	}
	
	public String getPath(){
		return this.drivePath;
	}
	
	/**
	 * Reads the credentials and server address from preferences, posts the request, and returns
	 * "SUCCESS", the server's message or a local error string.
	 */
	private String renameFileFolder(String Oldpath1,String newpath1) {
		String userName = "", password = "";
		String strResponse = null;
		
		strErrorMessage ="";
		int bytesRead = -1;
		byte[] tmp = new byte[8192];
		SharedPreferences offlineData = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		userName = offlineData.getString("username", userName);
		password = offlineData.getString("password", password);
		String serv_addr= "";
		String encryptPvtKey = "";
		encryptPvtKey = offlineData.getString("encpassword", encryptPvtKey);
		// Decrypted only when a value is stored; an empty key stays empty, and the request then
		// leaves out pvtkey.
		if (encryptPvtKey != null && !(encryptPvtKey.equalsIgnoreCase("")))
			encryptPvtKey  = Utility.getDecryptedPvtKey(myCon.getApplicationContext(),encryptPvtKey);
		
		if(fromSyncListing)
		{
			// The defaults are the normal-mode values read just above, so missing sync keys fall
			// back to them; the private key comes from the same key in both modes.
			userName = offlineData.getString("idrivesync_username", userName);
			password = offlineData.getString("idrivesync_password", password);
			serv_addr = offlineData.getString("idrive_sync_server_address", "");
		}else
		{
			serv_addr = offlineData.getString("servername", "");
			
		}
		
		String strURL = "https://" + serv_addr + "/sc/evs/renameFileFolder";
		InputStream is = null;
		ByteArrayOutputStream os= null;
		try {
			is = OpenHttpConnectionForRenameFile(strURL, userName, password,
					encryptPvtKey,Oldpath1,newpath1);
			 os = new ByteArrayOutputStream();
			bytesRead=0;
			// Copies the whole response body in chunks of up to 8192 bytes until read returns -1.
			while((bytesRead=is.read(tmp))>=0){
				os.write(tmp, 0, bytesRead);
			}
			final byte[] b = os.toByteArray();
			 String xmlString = new String(b,"UTF-8");
			 // A body of only whitespace counts as no response.
			 if(xmlString.trim().equals("")){
				 strErrorMessage = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
				 return strErrorMessage;
			 	}
			XMLParser parser = new XMLParser(8,myCon);
			parser.parseDocument(xmlString);
			strResponse = parser.getResponse();
			if (strResponse.equalsIgnoreCase("SUCCESS")) {
				return strResponse;
			}else if(strResponse.indexOf("INVALID SERVER ADDRESS")!=-1){
				getServerThreadCall();
				return strResponse;
			}else if (strResponse.equalsIgnoreCase("Exists")) {
				strResponse = myCon.getResources().getString(
						R.string.ERROR_FILE_FOLDER_EXISTS);
			}  else if(strResponse.equalsIgnoreCase("FAIL")||strResponse.equalsIgnoreCase("ERROR")){
				// Prefers the server's own error text and falls back to a generic rename error
				// when it is empty.
				strResponse=parser.getErrorMessage();
				if(strResponse.equals("")){
					strResponse =myCon.getResources().getString(R.string.ERROR_RENAME);
				}
			} 
		} catch (ClientProtocolException e) {
			strResponse = myCon.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so the contains check cannot throw.
			if(String.valueOf(e.getMessage()).contains("Connection refused"))
				strResponse = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResponse = myCon.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			strResponse = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		}finally{
			try{
				is.close();
				os.close();
			}catch(Exception e){
				
			}
		}
		return strResponse;
	}

	/**
	 * Sends the form-encoded body as a POST over a connection that uses the app's
	 * certificate-based socket factory, and returns the response stream, decompressed when gzip.
	 */
	private InputStream OpenHttpConnectionForRenameFile(String urlString,
			String username, String password, String pvtKey,
			String oldPath, String newPath) throws IOException,
			ClientProtocolException {
		InputStream in = null;
		HttpsURLConnection connection = null;
		try {
			String strPara = "uid=" + username + "&pwd=" + password + "&oldpath="
							+ URLEncoder.encode(oldPath, "UTF-8") + "&newpath="
							+ URLEncoder.encode(newPath, "UTF-8") ;
			if(pvtKey.length()>0){
			 URLEncoder.encode(pvtKey, "UTF-8");
			}
			
			// Every value is URL-encoded, so "/Docs/a b.txt" is sent as "%2FDocs%2Fa+b.txt".
			String strPara1 = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&oldpath="
			+ URLEncoder.encode(oldPath, "UTF-8") + "&newpath="
			+ URLEncoder.encode(newPath, "UTF-8") ;
			if(pvtKey.length()>0){
			strPara1 = strPara1 + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}
			
			URL url = new URL(urlString);
			connection = (HttpsURLConnection) url.openConnection();
			SSLSocketFactory sslSocketFactory;
			try {
				// The certificate-setup exceptions are rethrown as IOException with one fixed
				// message, so the caller reports them through its IOException branch.
				sslSocketFactory = Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext());
				connection.setSSLSocketFactory(sslSocketFactory);
			} catch (CertificateException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			final String APPLICATION_NAME = "IDriveOnline" + "-" + "Android("+ Utility.getVersionName(myCon)+")";
			connection.setRequestProperty("User-Agent", APPLICATION_NAME);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// writeBytes keeps only the low byte of each char; the body is ASCII after URL
			// encoding, so nothing is lost.
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			dos.writeBytes(strPara1);
			dos.flush();
			dos.close();
			in = connection.getInputStream();
			String encoding = connection.getContentEncoding();
			// Gzip was requested above, but the stream is unwrapped only when the server's
			// Content-Encoding confirms it.
			if(encoding!=null && encoding.equalsIgnoreCase("gzip"))
	   		in= new GZIPInputStream(in);
		}
		catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Rethrown with the original message, or a generic one when it is null, so the
			// caller's "Connection refused" check always has text.
			String err =  e.getMessage();
			if( err != null )
				throw new IOException(err);
			else
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
			}
		return in;
	}
	
	/**
	 * Starts a background thread that refreshes the server address for the current mode; nothing
	 * waits for it or reads its result.
	 */
	private void getServerThreadCall(){
		Runnable task = new Runnable() {
			public void run() {
				SharedPreferences offlineData = myCon.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
				if(fromSyncListing){
					String userName = offlineData.getString("idrivesync_username", "");
					String password = offlineData.getString("idrivesync_password", "");
					HttpUtils.getServerAddress(userName, password,myCon, true);
				}else{
					String userName_sync = offlineData.getString("username", "");
					String password_sync = offlineData.getString("password", "");
					HttpUtils.getServerAddress(userName_sync, password_sync,myCon, false);
				}
			}
		};
		Thread tget = new Thread(task);
		tget.start();
	}
}
