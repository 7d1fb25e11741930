/*
 * Fetches the account's registered devices in the background and reports them to a listener.
 * doInBackground checks connectivity, then getRegisteredDevices posts the saved username and
 * password to the device-list endpoint over HTTPS. It reads the whole reply into strStatus and
 * lets forDeviceList turn its JSON into DeviceRow entries. The outcome ("SUCCESS", the server's
 * desc text or a localized error) lands in strResult. onPostExecute marks the task done and hands
 * rowItem and strResult to the attached DeviceListInterface, which setActivity may replace at any
 * time.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dordero.android.idriveonline.DeviceRow;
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
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListTask extends AsyncTask<String, Void, Void> {

	ListView lv;
	ArrayAdapter<String> adpt;
	/**
	 * Filled only by forDeviceList and never cleared, so it holds the rows of this single run.
	 */
	ArrayList<DeviceRow> rowItem = new ArrayList<DeviceRow>();
	Context myCon;
	/**
	 * Result text handed to the listener; it stays empty until doInBackground finishes.
	 */
	String strResult = "";
	
	ArrayList<HashMap<String, String>> arr = new ArrayList<HashMap<String, String>>(); 

	/**
	 * Raw response body, set by getRegisteredDevices before it calls forDeviceList, which parses
	 * it.
	 */
	String strStatus = null;
	/**
	 * Holds the contents array of the last parsed reply.
	 */
	JSONArray name = null;
	JSONArray id = null;
	JSONArray date = null;
	JSONArray type = null;
	
	public final static String TAG_NAME = "device_name";
	public final static String TAG_ID = "device_id";
	public final static String TAG_DATE = "updated_date";
	public final static String TAG_TYPE = "device_type";
	public final static String TAG_APP_TYPE = "app_type";
	public final static String TAG_ERROR = "error";
	
	public static String LINK_MODE = "LINK_MODE";
	public static String UNLINK_MODE = "UNLINK_MODE";
	
	private DeviceListInterface activity;
	/**
	 * Becomes true in onPostExecute and lets setActivity deliver results to a listener attached
	 * later.
	 */
	private boolean taskCompleted = false;

	public DeviceListTask(Context con, DeviceListInterface act) {
		myCon = con;
		this.activity = act;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		// When offline no request is made, rowItem stays empty and the listener receives the
		// no-connection text.
		if(Utility.isOnline1(myCon)) {
			strResult = getRegisteredDevices();
		} else {
			strResult = myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}

		return null;
	}

	String getRegisteredDevices() {

		String strRes = "";
		InputStream is = null;
		ByteArrayOutputStream bos = null;

		SharedPreferences settings = myCon.getSharedPreferences(
				"IDrivePrefFile", 0);
		// Missing credentials default to empty strings and are still sent.
		String username = settings.getString("username", "");
		String pass = settings.getString("password", "");

		try {
			is = OpenHttpConnectionForLinkUnlink("https://app.vendor.example/appjsp/deviceList.jsp", username, pass);

			bos = new ByteArrayOutputStream();
			// Reads 8 KB chunks until read returns -1; the reply is fully buffered before
			// decoding, so a multi-byte UTF-8 character split across chunks still decodes
			// correctly.
			byte[] read = new byte[8192];
			
			int len = 0;
	        while ((len = is.read(read)) >= 0) {
	          bos.write(read, 0, len);
	        }

	        byte[] data = bos.toByteArray();

			strStatus = new String(data, "UTF-8");
			// A blank or whitespace-only body is reported as ERROR_NO_RESPONSE without any JSON
			// parsing.
			if (strStatus.trim().equals("")) {
				strRes = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				strRes = forDeviceList(strRes);
			}
			return strRes;
		} catch (ClientProtocolException e) {
			strRes = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
			return strRes;
		} catch (IOException e) {
			// Any IOException whose message contains "Connection refused" is shown as a
			// maintenance notice; all other messages map to server_error_connection_msg.
			if (e.getMessage() != null && e.getMessage().contains("Connection refused")) {
				strRes = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				strRes = myCon.getResources().getString(R.string.server_error_connection_msg);
			}
			return strRes;
		} catch (Exception e) {
			// Remaining exceptions, runtime ones included, map to ERROR_EXCEPTION.
			strRes = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
			return strRes;
		} finally {
			// Runs after the return value is fixed; either stream may still be null when the
			// connection failed, and any exception here is ignored so the chosen result is kept.
			try {
				is.close();
				bos.close();
			} catch (Exception err) {
			}
		}
	}
	
	private InputStream OpenHttpConnectionForLinkUnlink(String strURL,
			String username, String pass) throws IOException,
			ClientProtocolException {
		InputStream inputStream = null;
		try {
			// Form body with both values URL-encoded as UTF-8, e.g. user "a b" and password "p&q"
			// give username=a+b&password=p%26q.
			String strContent = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(pass, "UTF-8");
			
			URL urlObj = new URL(strURL);
			HttpsURLConnection connection = (HttpsURLConnection) urlObj
					.openConnection();
			
			try {
				// The connection uses the socket factory Utility builds from the application
				// context; its four certificate and key store exceptions all become an IOException
				// with the client_certificate_exception text.
				connection.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));
			} catch (CertificateException cerExc) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException algExc) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException keyExc) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException keyManagementExc) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			}
			
			connection.setRequestMethod("POST");
			// Asking for gzip means the reply may arrive compressed; it is unwrapped after the
			// response is opened.
			connection.setRequestProperty("Accept-Encoding", "gzip");

			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(myCon) + ")");

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(connection
					.getOutputStream());
			// writeBytes keeps only the low byte of each char, which loses nothing because the
			// encoded body is plain ASCII.
			wr.writeBytes(strContent);
			wr.flush();
			wr.close();

			// Get response
			inputStream = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding(); // Check
																		// GZIP
			if (null != contentEncoding
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}

			return inputStream;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Rethrows with the same message, substituting server_error_connection_msg when it is
			// null, so callers always get text.
			String strMsg = e.getMessage();
			if (null != strMsg) {
				throw new IOException(strMsg);
			} else {
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * strStatus must already hold the response body. On invalid JSON, the generic error string is
	 * returned.
	 */
	public String forDeviceList(String strRes) {

		try {
			JSONObject jsonObj = new JSONObject(strStatus);

			// A missing or non-boolean error field leaves dt false, so the reply is treated as
			// success.
			boolean dt = false;
			try {
				dt = jsonObj.getBoolean(TAG_ERROR);
			} catch (Exception err) {
			}
			if (dt) {
				// Returns the server's desc as the result; without desc the JSONException path
				// yields ERROR_EXCEPTION.
				strRes = jsonObj.getString("desc");
				return strRes;
			} else {
				// SUCCESS is set before contents are read; if contents or any of the five fields
				// is missing, the catch replaces it with ERROR_EXCEPTION, while rows added before
				// the failure stay in rowItem.
				strRes = "SUCCESS";
				name = jsonObj.getJSONArray("contents");
				// looping through all devices
				for (int i = 0; i < name.length(); i++) {

					String strName = name.getJSONObject(i).getString(TAG_NAME);
					String strID = name.getJSONObject(i).getString(TAG_ID);
					String strDate = name.getJSONObject(i).getString(TAG_DATE);
					String strType = name.getJSONObject(i).getString(TAG_TYPE);
					String strAppType = name.getJSONObject(i).getString(TAG_APP_TYPE);
					
					DeviceRow item = new DeviceRow(strName, strID, strDate, strType, strAppType);
					rowItem.add(item);
				}
			}
		} catch (JSONException err) {
			err.printStackTrace();
			strRes = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		}

		return strRes;
	}
	
	/**
	 * Re-attaching notifies at once with rowItem and strResult only if the task has already
	 * finished; otherwise onPostExecute delivers them.
	 */
	public void setActivity(DeviceListInterface act) {
		this.activity = act;
		if (taskCompleted)
			notifyActivityTaskCompleted();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Set before notifying so a listener attached later through setActivity still gets the
		// results.
		taskCompleted = true;
		notifyActivityTaskCompleted();
	}
	
	private void notifyActivityTaskCompleted() {
		// With no listener attached, results wait until setActivity supplies one.
		if (null != this.activity)
			this.activity.DeviceListTaskCompleted(rowItem, strResult);
	}
	
}
