/*
 * Sends one POST to the face server's updateFilesToDownload endpoint with the stored username,
 * password and dedup flag, plus the encrypted private key when one is stored. The reply body is
 * discarded. doInBackground calls sendUpdate and only logs failures, so callers get no result or
 * callback.
 */
package app.facesearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordero.android.idriveonline.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;

public class FaceUpdateFilesTask extends BackgroundTask<String, Void, Void> {
	private String logTag = FaceUpdateFilesTask.class.getName() + " :: ";
	private Context context;

	public FaceUpdateFilesTask(Context context) {
		this.context = context;
	}

	private void sendUpdate() throws IOException {
		SharedPreferences prefs = AppPrefs.getPreferences();

		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String faceserver = prefs.getString("faceservername", "");
		String deDup = prefs.getString("dedup", "no");
		String privatekey = prefs.getString("encpassword", "");

		prefs.getString("servername", "");

		// Encryption uses the application context. Only a non-empty key is encrypted, and pvtkey
		// below is added only in that case.
		if (privatekey != null && !privatekey.equalsIgnoreCase("")) {
			privatekey = AppUtils.encryptPassword(
					context.getApplicationContext(), privatekey);
		}

		String path = "https://" + faceserver + "/updateFilesToDownload";

		JSONObject jsonArray = null;

		try {

			jsonArray = new JSONObject();

			try {
				jsonArray.put("username", username);
				jsonArray.put("password", password);
				jsonArray.put("isdedup", deDup);

				if (!privatekey.isEmpty() && !privatekey.equals("")) {
					jsonArray.put("pvtkey",
							privatekey);
				}

			} catch (JSONException e) {

				Log.e("json error", e.getLocalizedMessage());

			}
			String jsonData = jsonArray.toString();

			URL url;

			HttpsURLConnection connection = null;
			url = new URL(path);

			connection = (HttpsURLConnection) url.openConnection();
			SSLSocketFactory socketFactory = AppUtils.createTlsSocketFactory();
			connection.setSSLSocketFactory(socketFactory);
			connection.setReadTimeout(120000);
			connection.setConnectTimeout(120000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			connection.setRequestProperty("User-Agent", "PhotoVault-Android(" + AppUtils.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// The inner finally closes the writer even if writing fails. The outer one disconnects
			// after the reply stream has been opened and closed.
			try {
				Writer writer = new BufferedWriter(new OutputStreamWriter(
						connection.getOutputStream(), "UTF-8"));
				try {
					writer.write(jsonData);
					writer.flush();
				} finally {
					writer.close();
				}

				// Opening the input stream makes the request complete, and error statuses throw
				// here. Closing it right away ignores the body.
				connection.getInputStream().close();
			} finally {
				connection.disconnect();
			}

		} catch (IOException exception) {
			String message = exception.getMessage();

			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(
						context.getResources().getString(
								R.string.server_error_connection_msg));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected Void doInBackground(String... params) {
		// Both catches only log, so a failed update leaves no trace beyond the stack trace.
		try {
			sendUpdate();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
