/*
 * Rotates an image held on the remote drive by a given angle in the background. doInBackground
 * posts the file path and angle over HTTPS and parses the XML reply. On success it keeps the new
 * file size, version and last-modified value from the first result entry. onPostExecute passes the
 * outcome, those values and the angle to the callback. isFromSync equal to "1" selects the sync
 * credentials and server, and any other value selects the normal ones.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.interfaces.RotateInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class RotateImageTask extends AsyncTask<String, Void, Void> {
	/**
	 * Kept only so that onPostExecute can hand the requested angle back to the callback.
	 */
	private String angle;
	private String strResult;
	/**
	 * This field and the next two are set only on success and stay null otherwise.
	 */
	private String strFileSize;
	private String strVersion;
	private String strLMD;
	/**
	 * Only "1", compared ignoring case, selects sync mode; any other value means the normal
	 * account.
	 */
	public String isFromSync="0";
	RotateInterface rotateInterface;
	Context myCon;

	private String strSyncEnabled = "";

	public RotateImageTask(Context c, RotateInterface rd, String isFromSync) {
		this.myCon = c;
		this.isFromSync = isFromSync;
		setActivity(rd);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void setActivity(RotateInterface dtc) {
		this.rotateInterface = dtc;
	}

	@Override
	protected Void doInBackground(String... params) {
		// params[0] is the remote file path and params[1] the angle, both as strings.
		angle = params[1];
		strResult = rotateImage(params[0], params[1]);
		return null;
	}

	/**
	 * Returns "SUCCESS", the server's error text, a local error string, or "" when the server
	 * address was reported invalid.
	 */
	String rotateImage(String filePath, String mAngle) {
		String userName = "", password = "", encryptPvtKey = "";
		SharedPreferences offlineData = myCon.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		strSyncEnabled = offlineData.getString("syncEnabled", "");
		String strResponse = null;
		String strErrorMessage = "";
		
		
		String serv_addr= "";
		int bytesRead = -1;
		byte[] tmp = new byte[1024];

		
		if((isFromSync.equalsIgnoreCase("1"))){
			 userName = offlineData.getString("idrivesync_username", userName);
			 password = offlineData.getString("idrivesync_password", password);
			 // The private key uses the same preference key in both branches.
			 encryptPvtKey = offlineData.getString("encpassword", encryptPvtKey);
		     serv_addr = offlineData.getString("idrive_sync_server_address", "");
		}else{
			    userName = offlineData.getString("username", userName);
			    password = offlineData.getString("password", password);
			    encryptPvtKey = offlineData.getString("encpassword", encryptPvtKey);
			    serv_addr = offlineData.getString("servername", "");
		}
		
		// Decrypted only when a value is stored; an empty key is still sent, as an empty pvtkey.
		if (encryptPvtKey != null && !(encryptPvtKey.equals("")))
			encryptPvtKey  = Utility.getDecryptedPvtKey(myCon,encryptPvtKey);
		
		String strURL = "https://" + serv_addr + "/sc/evs/rotate";
		InputStream is = null;
		ByteArrayOutputStream os = null;
		try {
			is = OpenHttpConnectionForRotateImage(strURL, userName, password,
					filePath, mAngle,encryptPvtKey);
			os= new ByteArrayOutputStream();
				
			bytesRead=0;
			// Copies the whole response body in chunks of up to 1024 bytes until read returns -1.
			while((bytesRead = is.read(tmp)) >= 0)
			{
				os.write(tmp, 0, bytesRead);
			}
			byte[] ba = os.toByteArray();
			String xmlString = new String(ba,"UTF-8");
			if(xmlString.trim().equals("")){
				strErrorMessage = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return strErrorMessage;
			 	}
			XMLParser parser = new XMLParser(8,myCon);
			parser.parseDocument(xmlString);

			strResponse = parser.getResponse();
			if (strResponse.equals("SUCCESS")) {
				ArrayList<Hashtable<String, String>> totallist = parser
						.getTotalList();
				// Assumes at least one entry on success; an empty list throws, and the generic
				// Exception branch turns that into the ERROR_EXCEPTION message.
				Hashtable<String, String> dum = totallist.get(0);
				strFileSize = dum.get("filesize");
				strVersion = dum.get("ver");
				strLMD = dum.get("lmd");
				return strResponse;
			}else if(strResponse.indexOf("INVALID SERVER ADDRESS")!=-1){
				getServerThreadCall();
				// strErrorMessage is still empty here, so the callback receives "" while the
				// address is refreshed in the background.
				return strErrorMessage;
			}else{
				
				// Any other response returns the parser's error message.
				return parser.getErrorMessage();
				
			}
		} catch (ClientProtocolException e) {
			strErrorMessage = myCon.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so the contains check cannot throw.
			if(String.valueOf(e.getMessage()).contains("Connection refused"))
				strErrorMessage = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strErrorMessage = myCon.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			strErrorMessage = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		}finally{				
			try{
			is.close();
			os.close();
			}catch(Exception e){
				
			}
		}
		return strErrorMessage;
	}

	private InputStream OpenHttpConnectionForRotateImage(String urlString,
			String username, String password, String filepath, String angle,String pvtKey)
			throws IOException, ClientProtocolException {
		InputStream in = null;
		
		HttpsURLConnection connection = null;
		try {
			// Unlike the rename request, pvtkey is always included, even when empty, giving
			// "&pvtkey=".
			String strPara = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(filepath, "UTF-8") + "&angle="
					+ URLEncoder.encode(angle, "UTF-8") + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			
			URL url = new URL(urlString);
			connection = (HttpsURLConnection) url.openConnection();
			
			
			// No custom SSL socket factory is set here, so the connection uses the platform
			// default.
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			final String APPLICATION_NAME = "IDriveOnline" + "-" + "Android("+ Utility.getVersionName(myCon)+")";
			connection.setRequestProperty("User-Agent", APPLICATION_NAME);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send the request to the server.
			// Write out the bytes of the content string to the stream.
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			dos.writeBytes(strPara);
			// Flush and close the stream.
			dos.flush();
			dos.close();

			in = connection.getInputStream();
			
			String encoding = connection.getContentEncoding();
			// Gzip was requested, but the stream is unwrapped only when the server's
			// Content-Encoding confirms it.
			if(encoding!=null && encoding.equalsIgnoreCase("gzip"))
			   		in= new GZIPInputStream(in);

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// The connection is closed before the error is rethrown with its message or a generic
			// one.
			if (connection != null)
				connection.disconnect();
			String err =  e.getMessage();
			if( err != null )
			{
				throw new IOException(err);
			}
			else
			{
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
			}
		}
		return in;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Only the version is turned into "" for the callback; size and last-modified can still
		// arrive as null after a failure.
		if(this.strVersion == null){
			this.strVersion = "";
		}
		if (rotateInterface != null) {
			rotateInterface.onRotateImageTaskCompleted(strResult, strLMD,strVersion,strFileSize,angle);
		}
	}
	/**
	 * Starts a background thread that refreshes the stored server address for the current mode;
	 * the task does not wait for it.
	 */
	private void getServerThreadCall(){
		Runnable task = new Runnable() {
			public void run() {
				SharedPreferences offlineData = myCon.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);
				if(isFromSync.equals("1")){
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
