/*
 * Reports the device name, OS version and app version to the server in the background and, on
 * success, records what was reported. doInBackground calls makeServerCall. That call reads the
 * stored username and password, posts a form through openHttpConnectionForCaptureOsVersion, and
 * returns the JSON "desc" text of the reply. osVersion and appVersion are filled during the call
 * and read again in onPostExecute. onPostExecute saves them with the current date in the user's
 * preferences only when the reply text equals "Success", ignoring case.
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureOSandVersionTask extends AsyncTask<String, Void, String> {

	Context context;
	String result = "", osVersion = "", appVersion = "";

	public CaptureOSandVersionTask(Context context) {

		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		result = makeServerCall(context);

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A failed request or unparsable reply gives null, and an empty reply gives the
		// no-response error string; neither matches "Success", so nothing is saved.
		if (result != null) {
			if (result.equalsIgnoreCase("Success")) {
				long date = Utility.getCurrentDate();
				SharedPreferences prefs = context.getSharedPreferences(
						Utility.getPreferenceNameWithUsername(context), 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("osversion", osVersion);
				editor.putString("appversion", appVersion);
				editor.putLong("currentdate", date);
				editor.commit();
			}
		}
	}

	private String makeServerCall(Context context) {
		InputStream inputstream = null;
		String responseString;
		String name = Utility.getDeviceName();
		osVersion = Utility.getDeviceOsVersion();
		appVersion = String.valueOf(Utility.getVersionName(context));
		SharedPreferences prefs = context.getSharedPreferences(
				"IDrivePrefFile", 0);

		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String deviceID = Utility.getDeviceID(context);
		String descri = null;
		try {
			inputstream = openHttpConnectionForCaptureOsVersion(context,
					username, password, deviceID, name, osVersion, appVersion);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int incrementor = 8192;
			byte[] buffer = new byte[incrementor];
			// read returns -1 at end of stream, so the loop copies each chunk of up to 8192 bytes
			// into out until the reply is exhausted.
			int amount = -1;
			while ((amount = inputstream.read(buffer)) >= 0)
				out.write(buffer, 0, amount);
			byte[] dataBytes = out.toByteArray();
			responseString = new String(dataBytes, "UTF-8");
			if (responseString.trim().equals(""))
				descri = context.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			else {
				try {
					JSONObject jsonObj = new JSONObject(responseString);
					// Only the desc value becomes the result; if the reply lacks it, getString
					// throws JSONException and descri stays null.
					descri = jsonObj.getString("desc");
					jsonObj.getString("error");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inputstream != null) {
				try {
					inputstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return descri;
	}

	private InputStream openHttpConnectionForCaptureOsVersion(Context context,
			String username, String password, String deviceid, String name,
			String osversion, String appversion) throws IOException,
			ClientProtocolException {
		InputStream in = null;
		HttpsURLConnection connection = null;
		URL url = null;
		DataOutputStream outputStream = null;

		String url_parameters = "";

		try {

			// Each value is URL-encoded into a form body, e.g. a device name "My Phone" is sent as
			// device_name=My+Phone; enabled is always sent as 1.
			url_parameters = ("username=" + URLEncoder.encode(username, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8") + "&"
					+ "device_name" + "="
					+ URLEncoder.encode(name, "UTF-8") + "&"
					+ "device_id" + "="
					+ URLEncoder.encode(deviceid, "UTF-8") + "&"
					+ "enabled" + "="
					+ URLEncoder.encode("1", "UTF-8") + "&"
					+ "os" + "="
					+ URLEncoder.encode(osversion, "UTF-8") + "&"
					+ "version" + "="
					+ URLEncoder.encode(appversion, "UTF-8"));
			url = new URL("");
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// The body is written and closed before getInputStream, which completes the request
			// and makes the reply readable.
			outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.writeBytes(url_parameters);
			outputStream.flush();
			outputStream.close();

			in = connection.getInputStream();
			String responseEncoding = connection.getContentEncoding();
			// A gzip Content-Encoding, which the Accept-Encoding header invites, is unwrapped here
			// so makeServerCall reads plain bytes.
			if (responseEncoding != null
					&& responseEncoding.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);
		} catch (final ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (final IOException e) {
			// IOExceptions are rethrown with their own message, or with a localized connection
			// error when they carry none.
			String errMsg = e.getMessage();
			if (errMsg != null)
				throw new IOException(errMsg);
			else
				throw new IOException(context.getResources().getString(
						R.string.server_error_connection_msg));
		}
		return in;
	}

}
