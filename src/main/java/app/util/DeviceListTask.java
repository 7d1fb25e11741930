/*
 * Fetches the stored user's device list from a backup server in the background and hands it to a
 * listener. doInBackground checks connectivity first. fetchDeviceList then posts the stored
 * credentials through requestStream, buffers the whole reply into response and passes it to
 * parseDeviceList, which fills devices. Every outcome becomes one string in resultMessage, and
 * onPostExecute sends devices and that string to the ResultListener.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.DeviceItem;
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

public class DeviceListTask extends BackgroundTask<String, Void, Void> {

	/**
	 * Filled only by parseDeviceList, which appends to it without clearing it first.
	 */
	ArrayList<DeviceItem> devices = new ArrayList<DeviceItem>();
	ArrayList<HashMap<String, String>> deviceMaps = new ArrayList<HashMap<String, String>>();
	String response = null;
	JSONArray contents = null;
	JSONArray backupContents = null;
	JSONArray shareContents = null;
	JSONArray trashContents = null;
	Context context;
	private ResultListener callback;
	/**
	 * Holds "SUCCESS", a server description or an error text, and is what notifyCallback reports.
	 */
	String resultMessage = "";

	public DeviceListTask(Context context, ResultListener callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Posts the credentials as a URL-encoded form over HTTPS with the app's socket factory.
	 * Returns the body stream, unwrapped from gzip when the server says so, and the caller must
	 * close it.
	 */
	private InputStream requestStream(String uriStr, String username,
			String password) throws IOException {
		InputStream stream = null;
		try {
			String postParameter = "username="
					+ URLEncoder.encode(username, "UTF-8") + "&" + "password="
					+ URLEncoder.encode(password, "UTF-8");

			URL url = new URL(uriStr);

			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();
			try {
				urlConnection.setSSLSocketFactory(AppUtils
						.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getResources().getString(
						R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getResources().getString(
						R.string.client_certificate_exception));

			} catch (KeyManagementException e) {
				throw new IOException(context.getResources().getString(
						R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent", "BackupApp-Android("+AppUtils.getVersionName(context)+")");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			DataOutputStream outputStream = new DataOutputStream(
					urlConnection.getOutputStream());

			outputStream.writeBytes(postParameter);
			outputStream.flush();
			outputStream.close();

			// get response
			InputStream is = urlConnection.getInputStream();
			String encoding = urlConnection.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				stream = new GZIPInputStream(is);
			} else {
				stream = is;
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// The message is kept, but a null message is replaced by the generic connection error
			// so the caller has text to show.
			String errMsg = e.getMessage();
			if (errMsg != null)
				throw new IOException(errMsg);
			else
				throw new IOException(context.getResources().getString(
						R.string.server_error_connection_msg));
		}

		return stream;
	}

	private void notifyCallback() {
		ResultListener callback = this.callback;
		if (callback != null) {
			callback.onListLoaded(devices, resultMessage);
		}
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

	}

	@Override
	protected Void doInBackground(String... args) {

		// No request is sent while offline, and either way the outcome lands in resultMessage for
		// onPostExecute.
		resultMessage = AppUtils.isInternetReachable(context) ? fetchDeviceList()
				: context.getResources().getString(R.string.NO_INTERNET_CONNECTION);

		return null;
	}

	/**
	 * Returns the server's "desc" when "error" is true and "SUCCESS" otherwise. Any JSON failure,
	 * including a device entry with a key missing, returns the generic error string.
	 */
	public String parseDeviceList(String errorStr) {
		boolean isError = false;
		try {
			JSONObject jsonObject = new JSONObject(response);
			// A missing or non-boolean "error" key leaves isError false, so such replies are
			// parsed as a device list.
			try {
				isError = jsonObject.getBoolean("error");
			} catch (Exception e) {
			}

			if (isError) {
				// A reply flagged as an error but lacking "desc" throws here and falls through to
				// the generic error string.
				String message = jsonObject.getString("desc");
				return message;
			} else {
				errorStr = "SUCCESS";
				contents = jsonObject.getJSONArray("contents");

				// Each entry needs all five keys. A missing key stops the loop with the error
				// string.
				for (int i = 0; i < contents.length(); i++) {
					String deviceName = contents.getJSONObject(i).getString(
							"device_name");

					String deviceId = contents.getJSONObject(i).getString(
							"device_id");

					String modifiedDate = contents.getJSONObject(i).getString(
							"updated_date");

					String deviceType = contents.getJSONObject(i).getString(
							"device_type");

					String appType = contents.getJSONObject(i).getString(
							"app_type");

					DeviceItem deviceItem = new DeviceItem(deviceName,
							deviceId, modifiedDate, deviceType, appType);

					// Items added before a later bad entry are kept, so devices can hold a partial
					// list while the result is the error string.
					devices.add(deviceItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorStr = context.getResources().getString(R.string.ERROR_EXCEPTION);
		}

		return errorStr;
	}

	String fetchDeviceList() {

		String result = "";
		SharedPreferences prefs = AppPrefs.getPreferences();
		String USERNAME = prefs.getString("username", "");
		String password = prefs.getString("password", "");

		InputStream responseStream = null;
		ByteArrayOutputStream bout = null;
		try {
			responseStream = requestStream("https://app.backupservice.example/appjsp/deviceList.jsp", USERNAME, password);

			int length = 0;
			byte[] buffer = new byte[8192];
			bout = new ByteArrayOutputStream();
			// The loop ends when read returns -1. A gzip reply is fully inflated into memory here
			// before it is decoded as UTF-8.
			while ((length = responseStream.read(buffer)) >= 0) {
				bout.write(buffer, 0, length);
			}
			byte[] byteArrayRes = bout.toByteArray();
			response = new String(byteArrayRes, "UTF-8");
			// A blank or whitespace-only body is reported as no response rather than handed to the
			// JSON parser.
			if (response.trim().equals("")) {
				result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				result = parseDeviceList(result);
			}
		} catch (ClientProtocolException e) {
			result = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// String.valueOf turns a null message into "null" so contains cannot throw. A refused
			// connection is reported as maintenance, and any other I/O failure as a connection
			// error.
			result = String.valueOf(e.getMessage()).contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE" : context.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			result = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// If requestStream failed, both streams are still null; the resulting exception is
			// swallowed here along with any close failure.
			try {
				responseStream.close();
				bout.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// notifyCallback skips a null listener, so the task can run without one.
		notifyCallback();
	}
}
