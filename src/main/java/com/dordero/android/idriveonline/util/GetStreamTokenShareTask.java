/*
 * Asks the server for a streaming token for one file and hands it to a GetTokenShareInterface. The
 * request is sent to the user's own server with uid/pwd when isFromSharedByMe is true, and
 * otherwise to the share-group server with the stored share cookie. doInBackground takes the path,
 * MIME type and thumb flag, derives the file name, and calls getToken. getToken parses the XML
 * reply and stores the first row's token in a field. onPreExecute shows a streaming dialog.
 * onPostExecute removes it and passes the status, token, file name, MIME type, thumb flag and
 * branch flag to the interface.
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class GetStreamTokenShareTask extends AsyncTask<String, Void, String> {

	Context myCon;
	/**
	 * Must be non-null when the task starts, because onPreExecute calls it directly. onPostExecute
	 * skips delivery if it has been cleared.
	 */
	GetTokenShareInterface activity;
	private String result;
	private String fullPath;
	String strSyncEnabled="";
	public String isFromSync="0";
	private String fileName;
	private boolean isFromSharedByMe;
	
	/**
	 * A non-empty value adds device_id to both requests and, in the shared-by-me branch, switches
	 * the path to dedup form.
	 */
	String deviceId_Server="";
	private String token;
	/**
	 * thumb equal to "y" (any case) adds mp4_stream=yes to the request.
	 */
	private String thumb,mime;

	public GetStreamTokenShareTask(Context myCon,
			GetTokenShareInterface activity,boolean isFromSharedByMe,String deviceId_Server) {
		this.activity=activity;
		this.myCon=myCon;
		this.isFromSharedByMe=isFromSharedByMe;
		this.deviceId_Server=deviceId_Server;
	}

	public String getResult() {
		return result;
	}

	@Override
	protected String doInBackground(String... arg0) {
		// Needs at least three arguments in the order path, MIME type, thumb flag. Fewer throws an
		// index exception.
		fullPath = arg0[0];
		mime=arg0[1];
		thumb=arg0[2];

		// "/Videos/clip.mp4" yields "clip.mp4". A path without "/" gives pos -1, so the whole
		// string is used.
		int pos=fullPath.lastIndexOf("/");
		fileName=fullPath.substring(pos+1);
		
		result = getToken();
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.showDailogStreaming();
		
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(activity!=null){
			activity.removeDailogStreaming();
			activity.streamingShareFile(result,mime, token, fileName,thumb,isFromSharedByMe);
		}
		

	}

	String getToken() {
		// This default is replaced by the parser's response or by an error message before it is
		// returned.
		String resultStr = "SUCCESS";
		InputStream in = null;
		ByteArrayOutputStream out =null;

		try {

			SharedPreferences pref = myCon.getSharedPreferences(
					"IDrivePrefFile", Context.MODE_PRIVATE);

			if(isFromSharedByMe){
				String username = pref.getString("username", "");
				String password = pref.getString("password", "");
				// Passed as stored, without the decryption that GetFileCountTask applies.
				String strEncPvtKey = pref.getString("encpassword", "");
				String serverAddress = "https://" + pref.getString("servername", "")+ "/sc/evs/getStreamToken";
				
				in = OpenHttpConnectionForToken_sharedByMe(serverAddress, username, password,strEncPvtKey,fullPath,deviceId_Server);

			}else{
				String strshareGroupServer = pref.getString("shareevsserver", "");
				
				String cookie = pref.getString("sharecookie", strshareGroupServer);

				
				String strSerServer = "https://" + strshareGroupServer+"/sc/evs/getStreamToken";
				
				in = OpenHttpConnectionForToken(strSerServer,cookie,fullPath,deviceId_Server);

			} 
			out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int count = 0;

			while ((count = in.read(buf)) >= 0) {
				out.write(buf, 0, count);
			}

			byte[] response = out.toByteArray();
			String folderResponse = new String(response, "UTF-8");
			if (folderResponse.trim().equals("")) {
				resultStr = myCon.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
				return resultStr;
			}

			// getResponse supplies the status. The token is read only when that status is
			// "SUCCESS".
			XMLParser pars = new XMLParser(8, myCon);
			pars.parseDocument(folderResponse);
			resultStr = pars.getResponse();
			if (resultStr.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> listViewItems = pars.getTotalList();
				// Only row 0 is used. An empty list leaves token unset, yet "SUCCESS" is still
				// reported.
				for (int i = 0; i < listViewItems.size(); i++) {
					if(i==0){
						token = listViewItems.get(i).get("token");
						}
				}
			}

		} catch (IOException e) {
			// String.valueOf makes a null message safe to test.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				resultStr = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				resultStr = myCon.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			// Non-IO failures, such as unparsable XML, are reported to the user with the
			// no-internet message.
			resultStr = Utility.getNoInternetErrorMessage(myCon);
		}
		finally{
			try{
				if(in!=null){
					in.close();
				}
				if(out!=null){
					out.close();
				}
			}catch(Exception e){

			}
		}
		return resultStr;
	}

	
	private InputStream OpenHttpConnectionForToken(String url,String cookie, String path,String device_id_Server) throws IOException {
		String data = "";
		Utility.isDedubServer(myCon);
		// A null or empty device id sends only the path parameter.
		if(device_id_Server==null || device_id_Server.isEmpty()){
			data = "p" + "=" + URLEncoder.encode(path, "UTF-8");
		}else{
			data = "p" + "=" + URLEncoder.encode(path, "UTF-8")+"&"+"device_id" + "=" + URLEncoder.encode(device_id_Server, "UTF-8");
		}
		if(thumb.equalsIgnoreCase("y")){
			data =data + "&" + "mp4_stream" + "=" + URLEncoder.encode("yes", "UTF-8");
		}
		HttpsURLConnection conn = null;
		InputStream inputStream = null;
		try {
			URL aURL = new URL(url);
			conn = (HttpsURLConnection) aURL.openConnection();
			try {
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));
			} catch (CertificateException ce) {
				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException nsaex) {
				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyStoreException kex) {
				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyManagementException kmex) {
				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// The share cookie authenticates this request instead of uid and pwd.
			conn.setRequestProperty("Cookie", cookie);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			inputStream = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {

			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(
						myCon.getResources().getString(
								R.string.server_error_connection_msg));
			}
		}
		return inputStream;
	}
	
	
	private InputStream OpenHttpConnectionForToken_sharedByMe( String url, String uid, String pwd, String strPrivateKey,String fullPath,String device_id_Server) throws IOException {
		String data="";
		String sDedub = Utility.isDedubServer(myCon);
		// device_id_Server must be non-null because isEmpty is called on it. In the dedup case the
		// path is rewritten by Utility.getFilePathforDedupUsers before sending.
		if (sDedub.equalsIgnoreCase("yes")||!device_id_Server.isEmpty()) {
			
			String idriveFilePath = Utility.getFilePathforDedupUsers(fullPath);
			data = "uid" + "=" + URLEncoder.encode(uid, "UTF-8") + "&"
					+ "pwd" + "=" + URLEncoder.encode(pwd, "UTF-8") + "&"
					+ "p" + "=" + URLEncoder.encode(idriveFilePath, "UTF-8")+"&device_id="+URLEncoder.encode(device_id_Server, "UTF-8");
		} else {
			
			data = "uid" + "=" + URLEncoder.encode(uid, "UTF-8") + "&"
					+ "pwd" + "=" + URLEncoder.encode(pwd, "UTF-8") + "&"
					+ "p" + "=" + URLEncoder.encode(fullPath, "UTF-8");
		}
		
			
		// An empty stored key omits pvtkey. A null key would throw here.
		if(!strPrivateKey.equals("")){
			data = data + "&" + "pvtkey" + "=" + URLEncoder.encode(strPrivateKey, "UTF-8");
		}
		if(thumb.equalsIgnoreCase("y")){
			data =data + "&" + "mp4_stream" + "=" + URLEncoder.encode("yes", "UTF-8");
		}
		
		HttpsURLConnection conn = null;
		InputStream inputStream = null;
		try {
			URL aURL = new URL(url);
			conn = (HttpsURLConnection) aURL.openConnection();
			try {
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));
			} catch (CertificateException ce) {
				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException nsaex) {
				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyStoreException kex) {
				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyManagementException kmex) {
				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			inputStream = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {

			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(
						myCon.getResources().getString(
								R.string.server_error_connection_msg));
			}
		}
		return inputStream;
	}
	
	
	
	/**
	 * Replaces the callback target. onPostExecute delivers to whichever interface is set when it
	 * runs.
	 */
	public void setActivity(GetTokenShareInterface _activity){
		activity = _activity;
	}

}
