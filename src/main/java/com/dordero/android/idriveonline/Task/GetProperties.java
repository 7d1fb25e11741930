/*
 * Posts the stored account credentials, a photos folder path and an optional private key to the
 * server's getProperties endpoint on a background thread, then reduces the reply to a single
 * status string. doInBackground takes the context from its weak reference and calls
 * getFilecountFromServer, which reads shared preferences, opens the request through
 * OpenHttpConnectionForBackupdetails, reads the whole body and maps it to a status. That status is
 * kept in result for getResult, and onPostExecute then notifies the listener. An "INVALID SERVER
 * ADDRESS" reply also starts a separate thread that refreshes the server address.
 */
package com.dordero.android.idriveonline.Task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.interfaces.GetPropertiesInterface;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * This async task for the get file count from server.
 *
 */
public class GetProperties extends AsyncTask<String, Void, Void> {
	/**
	 * Stays null if the context was collected before doInBackground ran; otherwise it holds one of
	 * the status strings built by getFilecountFromServer.
	 */
	String result;
	/**
	 * Held weakly so a pending task does not keep the listener alive; a cleared reference makes
	 * onPostExecute skip the callback.
	 */
	WeakReference<GetPropertiesInterface> listner_taskcompleted;
	WeakReference<Context> myCon;

	public GetProperties(Context context, GetPropertiesInterface gpi) {
		this.listner_taskcompleted = new WeakReference<>(gpi);
		this.myCon = new WeakReference<>(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	public String getResult() {
		return result;
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		GetPropertiesInterface gpi = listner_taskcompleted.get();
		// The listener is told only that the task finished and must read the status through
		// getResult.
		if (gpi == null) return;
		gpi.onGetFilePropertiesCompleted();
	}

	@Override
	protected Void doInBackground(String... params) {
		Context context = myCon.get();
		// Returning here leaves result untouched, so a listener still present would read null.
		if (context == null) return null;
		result = getFilecountFromServer(context);
		return null;
	}

	/**
	 * This method to get file count url response from server.
	 *
	 */
	private String getFilecountFromServer(Context myCon) {
		String response = "ACCOUNT IS UNDER MAINTENANCE";
		String deviceName = Build.MODEL;
		SharedPreferences prefs = myCon.getSharedPreferences("IDrivePrefFile", 0);
		// Sent only to dedup servers, where it is appended as device_id.
		String deviceId = prefs.getString("device_id_byserver", "");
		// For example, model "Pixel 7" with device ID "abc" gives "Pixel 7_abc", and the path
		// becomes "/Pixel 7_abc/Photos/".
		deviceName =deviceName +"_"+ Utility.getDeviceID(myCon);
		String biztypeStr = Utility.isDedubServer(myCon);
		String dirstring = null;
		// Dedup servers use the shared "/Photos/" path, and other servers use a folder named after
		// the device.
		if (biztypeStr.equalsIgnoreCase("yes")) {
			dirstring = "/Photos/";
		} else {
			dirstring = "/" + deviceName + "/Photos/";
		}

		SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", 0);
		String loginName = settings.getString("username", "");
		String password = settings.getString("password", "");
		String servarName = settings.getString("servername", "");
		String encryptKey = settings.getString("encpassword", "");
		// The stored key is decrypted before sending, and an empty key stays empty so no pvtkey
		// field is posted.
		if (encryptKey != null && !encryptKey.equalsIgnoreCase("")) {
			encryptKey = Utility.getDecryptedPvtKey(myCon, encryptKey);
		}
		String serverUrl =   "https://" + servarName + "/sc/evs/getProperties";
		InputStream myinputStream = null;

		try {
			myinputStream = OpenHttpConnectionForBackupdetails(serverUrl, loginName, password, encryptKey, dirstring, deviceId, myCon);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte buf[] = new byte[8192];

			int len;

			// Reads until read returns -1 at end of stream, so the whole body is buffered in
			// memory before it is matched.
			while ((len = myinputStream.read(buf)) >= 0) {
				baos.write(buf, 0, len);
			}

			byte responseBuffer[] = baos.toByteArray();

			response = new String(responseBuffer, "UTF-8");
			// The checks run in order and the first match wins; "INVALID SERVER ADDRESS" and
			// "INVALID PATH" both yield an empty string, and any other non-empty body counts as
			// "SUCCESS".
			if (response.trim().equals("")) {
				response = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else if (response.contains("INVALID SERVER ADDRESS")) {
				// The refresh runs on its own thread, and this method returns at once without
				// waiting for the new address.
				getServerThreadCall(myCon);
				response = "";
			} else if (response.contains("INVALID PATH")) {
				response = "";
			} else if (response.contains("invalid username or password") || response.contains("INVALID PASSWORD")) {
				response = "INVALID PASSWORD";
			} else if (response.contains("ACCOUNT NOT YET CONFIGURED")) {
				response = "ACCOUNT NOT YET CONFIGURED";
			} else if (response.contains("AUTHENTICATION FAILED")) {
				response = "AUTHENTICATION FAILED";
			} else if (response.contains(myCon.getResources().getString(R.string.cancelled_account))) {
				response = myCon.getResources().getString(R.string.cancelled_account);
			} else if (response.contains(myCon.getResources().getString(R.string.canceled_account))) {
				// Both spellings of the cancelled message are mapped to the same cancelled_account
				// text.
				response = myCon.getResources().getString(R.string.cancelled_account);
			} else if (response.contains("ACCOUNT IS BLOCKED")) {
				response = "ACCOUNT IS BLOCKED";
			} else if (response.contains("ACCOUNT IS UNDER MAINTENANCE") || response.contains("ACCOUNT IS UNDER MAINTENANCE")) {
				response = "ACCOUNT IS UNDER MAINTENANCE";
			} else if (response.contains(                    myCon.getString(R.string.server_error_connection_msg)))
				response=myCon.getString(R.string.server_error_connection_msg);
			else {
				response ="SUCCESS";
			}


		} catch (IOException ioe) {
			response = "ACCOUNT IS UNDER MAINTENANCE";
			// a refused connection keeps the maintenance status
			if (!String.valueOf(ioe.getMessage()).contains("Connection refused")) {
				// String.valueOf turns a null message into "null", so the check never throws.
				// Certificate failures reach this branch too, because they are rethrown as
				// IOException.
				response = myCon.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			// Covers any non-IO exception thrown during the request or while reading the reply.
			response = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				// Close failures are ignored, including the case where the stream was never
				// opened.
				myinputStream.close();
			} catch (Exception e) {
			}
		}
		return response;
	}

	/*
	 * Establish a connection with the backup server
	 */
	private InputStream OpenHttpConnectionForBackupdetails(String urlString, String username, String password, String encryptKey, String pathString, String deviceId, Context myCon) throws IOException {

		InputStream inputStream = null;
		HttpsURLConnection httpConn;
		try {
			// Form encoding turns a space into "+" and "/" into "%2F", so "/Photos/" is sent as
			// "%2FPhotos%2F".
			String encodeUsername = URLEncoder.encode(username, "UTF-8");
			String encodePath = URLEncoder.encode(pathString, "UTF-8");
			String encodePassword = URLEncoder.encode(password, "UTF-8");
			String jsonEncode = URLEncoder.encode("yes", "UTF-8");
			String postdata = "uid=" + encodeUsername + "&pwd=" + encodePassword + "&p=" + encodePath +

					"&json=" + jsonEncode;
			if (Utility.isDedubServer(myCon).equalsIgnoreCase("yes")) {
				String dedupDeviceId = URLEncoder.encode(deviceId, "UTF-8");
				postdata += "&device_id=" + dedupDeviceId;
			}
			if (!encryptKey.equals("")) {
				String pvtkey = URLEncoder.encode(encryptKey, "UTF-8");
				postdata += "&pvtkey=" + pvtkey;
			}
			URL url = new URL(urlString);
			httpConn = (HttpsURLConnection) url.openConnection();

			try {
				// All four certificate-setup exceptions become IOExceptions carrying the
				// client_certificate_exception text, so the caller handles them in its IOException
				// branch.
				SSLSocketFactory sslSocketFactory = Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext());
				httpConn.setSSLSocketFactory(sslSocketFactory);
			} catch (CertificateException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			httpConn.setRequestMethod("POST");
			// The body is wrapped in GZIPInputStream only when the reply's Content-Encoding
			// actually says gzip.
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");

			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			DataOutputStream request = new DataOutputStream(

			httpConn.getOutputStream());

			// writeBytes keeps only the low byte of each char, which loses nothing here because
			// URL-encoded data is ASCII.
			request.writeBytes(postdata);
			request.flush();
			request.close();
			// For an HTTP error status, HttpURLConnection throws an IOException here, which is
			// handled below.
			inputStream = httpConn.getInputStream();

			String contentEncoding = httpConn.getContentEncoding();

			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {

				inputStream = new GZIPInputStream(inputStream);
			}
		} catch (IOException ioe) {
			String message = ioe.getMessage();
			// Only the message is kept; a null message is replaced with the connection-error text
			// so the caller always has text to check.
			if (message != null) {
				throw new IOException(message);
			}
			message = myCon.getResources().getString(R.string.server_error_connection_msg);
			throw new IOException(message);
		}

		return inputStream;
	}

	/**
	 * Calling server thread to get server address from the server.
	 */
	private void getServerThreadCall(final Context myCon) {
		Runnable runServerThread = new Runnable() {
			@Override
			public void run() {
				  // The credentials are read again when the thread runs, not when it is scheduled.
				  SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", 0);
				  String loginName = settings.getString("username", "");
				  String password = settings.getString("password", "");
				HttpUtils.getServerAddress(loginName, password, myCon, false);
			}
		};
		Thread srtthread = new Thread(runServerThread);
		srtthread.start();
	}
}
