/*
 * Fetches the number of photo and video files stored for this device from the server's
 * getProperties endpoint and saves both counts in a per-user preferences file. doInBackground
 * calls getFilecountFromServer, which builds the folder paths, gets a response stream from
 * OpenHttpConnectionForBackupdetails, reads the JSON body and picks out the two counts. The status
 * string ("SUCCESS", an empty string, or a localized error message) is kept in the result field
 * and exposed through getResult. onPostExecute then notifies the activity, but only if it is a
 * DashboardActivity.
 */
package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.idriveonline.DashboardActivity;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFileCountTask extends AsyncTask<String, Void, Void> {

	Context myCon;
	/**
	 * Stays null until the background step has run; afterwards it holds the status string returned
	 * by getFilecountFromServer.
	 */
	String result;
	Activity activity;

	public GetFileCountTask(Context context,Activity _activity) {
		activity=_activity;
		myCon = context;

	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		
	}

	public String getResult() {
		return result;
	}

	

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);
		
		// Any other activity type gets no completion callback, so such callers must poll getResult
		// themselves.
		if(activity!=null&&activity instanceof DashboardActivity){
			((DashboardActivity) activity).onGetFileCountTaskCompleted();
		}

		
	}

	@Override
	protected Void doInBackground(String... arg0) {
		
		// The status is stored in a field because this task's result type is Void.
		result=getFilecountFromServer();

		return null;
	}

	private String getFilecountFromServer(){
		String resultStr = "";
		
		String deviceName = Build.MODEL;
		SharedPreferences pref = myCon.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String deviceId = Utility.getDeviceID(myCon);
		// The server-assigned device id defaults to empty and is only sent when the account is on
		// a dedup server.
		String device_id_Server=pref.getString("device_id_byserver", "");
		String deviceName_DeviceId = deviceName+ "_"+  deviceId;
		
		String strphotoPath="/Photos/";
		String strvideoPath="/Videos/";
		
		// Example: model "Pixel" and id "abc" on a non-dedup server give "/Pixel_abc/Photos/" and
		// "/Pixel_abc/Videos/". A dedup server keeps "/Photos/" and "/Videos/".
		String sDedub = Utility.isDedubServer(myCon);
		if(!sDedub.equalsIgnoreCase("yes")){
			deviceName_DeviceId="/"+deviceName_DeviceId + "/";
			 strphotoPath=deviceName_DeviceId+"Photos"+"/";
			 strvideoPath=deviceName_DeviceId+"Videos"+"/";
		}
		
		
		String username = pref.getString("username", "");
		String password = pref.getString("password", "");
		String server = pref.getString("servername", "");
		String strEncPvtKey = pref.getString("encpassword", "");
		String strPrivateKey = strEncPvtKey;
		// An empty stored key stays empty, which makes OpenHttpConnectionForBackupdetails leave
		// out the pvtkey parameter.
		if (strEncPvtKey != null && !strEncPvtKey.equalsIgnoreCase("")) {
			strPrivateKey = Utility.getDecryptedPvtKey(myCon,
					strEncPvtKey);
		}

		String serverAddress = "https://" + server + "/sc/evs/getProperties";

		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = OpenHttpConnectionForBackupdetails(serverAddress, username,
					password,strPrivateKey,strphotoPath,strvideoPath,device_id_Server);

			out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int count = 0;

			// read returns -1 only at end of stream, so the whole body, gzip-decoded if needed,
			// ends up in out.
			while ((count = in.read(buf)) >= 0) {
				out.write(buf, 0, count);
			}

			byte[] response = out.toByteArray();
			String bakupsetResponse = new String(response, "UTF-8");
			if (bakupsetResponse.trim().equals("")) {
				resultStr = myCon.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
				return resultStr;
			}
			// The stored server address is stale. A background lookup is started and "" is
			// returned at once without waiting for it, so the saved counts stay unchanged.
			if (bakupsetResponse.contains("INVALID SERVER ADDRESS")) {
				getServerThreadCall();
				resultStr = "";
				return resultStr;
			}
			if (bakupsetResponse.contains("INVALID PATH")) {

				resultStr = "";
				return resultStr;
			}

			JSONObject jobj = new JSONObject(bakupsetResponse);
			JSONArray jarray = jobj.getJSONArray("contents");
			// A folder missing from "contents" is saved as "0" rather than left at its old value.
			String strPhotoCount="0";
			String strVideoCount="0";

			for(int i=0;i<jarray.length();i++){
				JSONObject jsonobj = jarray.getJSONObject(i);
				String strName=jsonobj.getString("path");
				// Matching is an exact string compare, so the returned "path" must use the same
				// leading and trailing slashes as the request.
				if(strName.equals(strphotoPath)){
					strPhotoCount=jsonobj.getString("filecount");
				}else if(strName.equals(strvideoPath)){
					strVideoCount=jsonobj.getString("filecount");
				}
			}
			
			// The counts go to the per-user preferences file, not to IDrivePrefFile where the
			// credentials are read. commit writes them before "SUCCESS" is returned.
			SharedPreferences.Editor editor = myCon.getSharedPreferences(Utility.getPreferenceNameWithUsername(myCon),
					Context.MODE_PRIVATE).edit();
			editor.putString("photoscountinaccount", strPhotoCount);
			editor.putString("videoscountinaccount", strVideoCount);
			editor.commit();
			resultStr = "SUCCESS";


		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so a message-less exception takes
			// the generic connection-error branch.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {

				resultStr = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				resultStr = myCon.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			// Non-JSON bodies and a missing "contents" or "path" key end up here.
			resultStr = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {

				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}

		return resultStr;
	}
	
	
	/**
	 * Builds a form-encoded POST body that carries the "p" parameter twice, once for each folder.
	 */
	private InputStream OpenHttpConnectionForBackupdetails(String url,
			String uid, String pwd, String strPrivateKey,String strphotoPath,String strvideoPath,String device_id_Server) throws IOException {

		String data = "uid" + "=" + URLEncoder.encode(uid, "UTF-8")
		+ "&" + "pwd" + "=" + URLEncoder.encode(pwd, "UTF-8")
		+ "&" + "p" + "=" + URLEncoder.encode(strphotoPath, "UTF-8")
		+  "&" + "p" + "=" + URLEncoder.encode(strvideoPath, "UTF-8")
		+  "&" + "json" + "=" + URLEncoder.encode("yes", "UTF-8");
		String sDedub = Utility.isDedubServer(myCon);
		if (sDedub.equalsIgnoreCase("yes")) {
			data += "&" + "device_id" + "=" + URLEncoder.encode(device_id_Server, "UTF-8"); 
		}
		if(!strPrivateKey.equals("")){
			data = data + "&" + "pvtkey" + "=" + URLEncoder.encode(strPrivateKey, "UTF-8");
		}
		InputStream inputStream = null;
		HttpsURLConnection conn = null;
		try {
			URL aURL = new URL(url);
			conn = (HttpsURLConnection) aURL.openConnection();
			try {
				// Each of the four checked exceptions from the socket factory is rewrapped as an
				// IOException with the certificate message. The caller finds no "Connection
				// refused" in that message and shows server_error_connection_msg.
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
			conn.setRequestProperty("User-Agent","IDriveOnline-Android(" + Utility.getVersionName(myCon)+ ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(
					conn.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			inputStream = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			// Gzip is requested but only unwrapped when the server actually answers with gzip
			// Content-Encoding.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

		} catch (IOException e) {
			// A null message is replaced with the localized connection error so callers always get
			// readable text.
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
	 * Runs the server lookup on a separate thread that nobody waits on or joins.
	 */
	private void getServerThreadCall() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				SharedPreferences pref = myCon.getSharedPreferences(
						"IDrivePrefFile", Context.MODE_PRIVATE);
				String username = pref.getString("username", "");
				String password = pref.getString("password", "");

				HttpUtils.getServerAddress(username, password, myCon, false);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
}
