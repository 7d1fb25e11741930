/*
 * Revokes the stored upload auth token in the background with an HTTPS POST that has an empty
 * body. doInBackground reads the server name and token from the app preferences and hands them to
 * revokeUploadToken. That method opens the connection through openUploadTokenConnection, reads the
 * whole reply, and logs it when its JSON message field reads ERROR. Failures become "ERROR:"
 * strings inside revokeUploadToken, doInBackground always returns null, and onPostExecute only
 * calls the superclass.
 */
package app.upload3;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import json.JsonException;
import json.JsonResponse;

public class RevokeUploadTokenTask extends BackgroundTask<Void, Void, Void>{

	Context context;
	
	
	public RevokeUploadTokenTask(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Opens the POST connection and returns the response body stream, gunzipped when the server
	 * reports gzip. The token travels in the auth-token header. Every IOException, including the
	 * certificate failures converted into one, ends in the handler below, which disconnects, logs
	 * and rethrows. On success the caller owns the returned stream and must close it.
	 */
	private InputStream openUploadTokenConnection(String serverUrl,
			String encodedId) throws ClientProtocolException, IOException {
		HttpsURLConnection urlConnection = null;
		DataOutputStream dos = null;
		try {
			URL url = new URL(serverUrl);
			urlConnection = (HttpsURLConnection) url.openConnection();

			try {
				// Any of the four checked certificate-setup failures becomes an IOException
				// carrying the localized client-certificate message. The outer IOException handler
				// then logs and rethrows it.
				urlConnection.setSSLSocketFactory(AppUtils
						.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");

			urlConnection.setRequestProperty("auth-token", encodedId);
			urlConnection.setRequestProperty("User-Agent", "AcmeCloud-Android"
					+"("+AppUtils.getVersionName(context)+")");

			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// Opening and closing the output stream with nothing written sends an empty POST body.
			// getInputStream then waits for the reply and throws an IOException on an HTTP error
			// status.
			dos = new DataOutputStream(urlConnection.getOutputStream());

			dos.flush();
			dos.close();

			InputStream mainInputStream = urlConnection.getInputStream();
			String contentEncoding = urlConnection.getContentEncoding();

			InputStream inputStream;
			// Only a reply with Content-Encoding gzip is wrapped. The GZIPInputStream constructor
			// reads the gzip header, and if that fails the raw stream is closed before rethrowing.
			if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
				try {
					inputStream = new GZIPInputStream(mainInputStream);
				} catch (IOException e) {
					mainInputStream.close();
					throw e;
				}
			} else {
				inputStream = mainInputStream;
			}

			return inputStream;
		} catch (ClientProtocolException e1) {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			AppLogger.appendLog(context, "Exception in RevokeUploadTokenTask 1 ------>> "
					+ "OpenHttpConnectionForToGetUploadToken() ---> "
					+ AppUtils.stackTraceToString(e1));
			throw new ClientProtocolException(e1.getMessage());
		} catch (IOException e) {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			AppLogger.appendLog(context, "Exception in RevokeUploadTokenTask 2 ------>> "
					+ "OpenHttpConnectionForToGetUploadToken() ---> "
					+ AppUtils.stackTraceToString(e));
			if (e.getMessage() != null) {
				throw new IOException(e.getMessage());
			} else {
				throw new IOException(context
						.getResources()
						.getString(R.string.server_error_connection_msg));
			}
		}
	}

	
	private String revokeUploadToken(String encodedId, String serverName) {
		InputStream inputStream = null;
		String result = "";
		String urlStr = "https://" + serverName + "/sc/evs/token/revoke";
		ByteArrayOutputStream bo = null;

		JsonResponse jsonData = null;

		try {
			inputStream = this.openUploadTokenConnection(urlStr, encodedId);

			bo = new ByteArrayOutputStream();
			int i;
			byte[] b = new byte[1024];

			while ((i = inputStream.read(b)) != -1) {
				bo.write(b, 0, i);
			}
			// toString decodes the bytes with the platform default charset.
			result = bo.toString();

			try {
				jsonData = new JsonResponse(result);

				String responseMessage = jsonData.getString("message");

				if (responseMessage.equalsIgnoreCase("ERROR")) {

					AppLogger.appendLog(context, "RevokeUploadTokenTask Error Response ---> "
							+ result);
				}
				
			} catch (JsonException e) {

				AppLogger.appendLog(context, "JSONException in RevokeUploadTokenTask ------>> "
						+ "OpenHttpConnectionForToGetUploadToken() ---> "
						+ AppUtils.stackTraceToString(e));
				e.printStackTrace();
			}
				
		} catch (ClientProtocolException e1) {
			result = "ERROR:"
					+ context
							.getResources()
							.getString(
									R.string.ERROR_CLIENTPROTOCOL);

		} catch (IOException e) {
			// A refused connection is reported as account maintenance. Any other I/O failure,
			// including HTTP error statuses, gets the localized connection message.
			String message = e.getMessage();
			if (message != null && message.contains("Connection refused")) {
				result = "ERROR:ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = "ERROR:"
						+ context.getResources().getString(
								R.string.server_error_connection_msg);
			}

		} catch (Exception e) {
			result = "ERROR:"
					+ context.getResources().getString(
							R.string.ERROR_EXCEPTION);

		} finally {
			// Closing a gzip wrapper also closes the stream beneath it. Close failures are
			// ignored, so they cannot replace the result.
			try {
				// close Stream
				if (inputStream != null) {
					inputStream.close();
				}
				if (bo != null) {
					bo.close();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * Runs the revoke synchronously on the background thread, using the stored server name and
	 * auth token. Failures inside the request are caught in revokeUploadToken.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		SharedPreferences prefs = AppPrefs.getPreferences();
		prefs.edit();

		String server = prefs.getString("servername", "");
		String encIDP = prefs.getString("auth_token", "");

		revokeUploadToken(encIDP, server);

		return null;
		
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

	}
}
