/*
 * Posts a user's credentials, plus a flag unless the status is "true", to a status endpoint in the
 * background and applies the reply to the per-user "people" setting. doInBackground checks
 * connectivity and calls updatePeopleSettings, which sends through OpenHttpConnectionForOtp and
 * reduces the reply to a single string kept in response. onPostExecute stores that string as a
 * boolean and, when the activity is a FaceActivity, passes the network state on. Context and
 * activity are held weakly, so the result step is skipped if either has been collected.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordero.android.idriveonline.settings.SettingsPreferenceFragment;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.people.activities.FaceActivity;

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

import org.json.JSONObject;

public class PeopleEnableTask extends AsyncTask<String, String, Boolean> {

	public WeakReference<Context> mcontext;
	public WeakReference<Activity> act;
	/**
	 * response is written in the background and read in onPostExecute; it holds the face_enabled
	 * value, the raw body, or an error message.
	 */
	private String response = "", get_status;
	private SettingsPreferenceFragment frag;
	private boolean isFromRefresh = false;

	public PeopleEnableTask(Context context, Activity activity, String status,
			SettingsPreferenceFragment fragment, boolean isFromRefresh) {
		this.mcontext = new WeakReference<>(context);
		this.act = new WeakReference<>(activity);
		this.get_status = status;
		frag = fragment; 
		this.isFromRefresh = isFromRefresh;

	}

	public String getResponse() {
		return response;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Context ctx = mcontext.get();
		if (ctx == null) {
			return false;
		}
		boolean connected = false;
		// Expects at least three params in the order username, password, flags.
		String username = params[0], password = params[1], flags = params[2];
		connected = Utility.isOnline1(ctx);

		if (connected) {
				response = updatePeopleSettings(username, password, flags, ctx);

		}
		// The result reports connectivity only, not whether the server call succeeded.
		return connected;
	}

	@Override
	protected void onPostExecute(Boolean succeed) {
		Context context = mcontext.get();
		if (context == null) {
			return;
		}
		Activity activity = act.get();
		if (activity == null) {
			return;
		}
		super.onPostExecute(succeed);
		SharedPreferences sharedPref = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Only "true" or "false", in any case, change the stored flag; error messages leave it as
		// it was.
		if (response.equalsIgnoreCase("true")) {
			editor.putBoolean("people", true);
		} else if (response.equalsIgnoreCase("false")) {
			editor.putBoolean("people", false);
		}
		editor.apply();

		if (activity instanceof FaceActivity) {
			// Any response other than "false", including an error message, reports true.
			if (response.equalsIgnoreCase("false")) {
				((FaceActivity) activity).applyNetworkState(false,
						isFromRefresh);
			} else {
				((FaceActivity) activity).applyNetworkState(true,
						isFromRefresh);
			}
		}
	}

	private String updatePeopleSettings(String username, String password,
			String flags, Context context) {
		String json = "", message = "";
		InputStream in = null;
		ByteArrayOutputStream baos = null;
		try {
			in = OpenHttpConnectionForOtp(username, password, "https://app.example/appjsp/status.jsp",
					get_status.equalsIgnoreCase("true") ? "username="
							+ URLEncoder.encode(username, "UTF-8") + "&"
							+ "password="
							+ URLEncoder.encode(password, "UTF-8") : "username="
							+ URLEncoder.encode(username, "UTF-8") + "&"
							+ "password="
							+ URLEncoder.encode(password, "UTF-8") + "&"
							+ "flag=" + URLEncoder.encode(flags, "UTF-8"),
					context);
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			// Reads 1024-byte chunks until read returns -1 at end of stream.
			while ((bytesRead = in.read(buffer)) >= 0) {
				baos.write(buffer, 0, bytesRead);
			}
			// Decodes with the platform default charset.
			json = new String(baos.toByteArray());
			JSONObject jsonObj = new JSONObject(json);
			// getString throws if "message" is absent, which the generic catch turns into the
			// ERROR_EXCEPTION text.
			message = jsonObj.getString("message");
			// Without "face_enabled" the method returns the whole JSON body rather than a
			// true/false string.
			if (jsonObj.has("face_enabled")) {
				json = jsonObj.getString("face_enabled");
			}
		} catch (IOException ioe) {
			String error = ioe.getMessage() != null ? ioe.getMessage() : "";
			AppLogger.log(context,
					"PeopleEnableTask --->>" + Utility.getStackTrace(ioe)
							+ " :: ErrorMessage = " + error);
			message = error;
			// Maps the failure text to a user message: a refused connection reads as maintenance,
			// the no-network resource text as no internet, anything else as a generic connection
			// error.
			if (error.contains("Connection refused")) {
				message = "ACCOUNT IS UNDER MAINTENANCE";
			} else if (error.contains(context.getResources().getString(
					R.string.server_error_no_network))) {
				message = context.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			} else {
				message = context.getResources().getString(
						R.string.server_error_connection_msg);
			}
			return message;
		} catch (Exception ex) {
			StackTraceElement traceElement[] = ex.getStackTrace();
			message = context.getResources().getString(
					R.string.ERROR_EXCEPTION);
			return message;
		} finally {
			try {
				// Any exception while closing the streams is caught here.
				in.close();
				baos.close();
			} catch (Exception ex) {
				Log.e("", "");
			}

		}
		return json;
	}

	private InputStream OpenHttpConnectionForOtp(String username,
			String passward, String contentUrl, String postParameters,
			Context context) throws IOException {
		InputStream in = null;
		HttpsURLConnection httpConn;
		try {
				URL url = new URL(contentUrl);
				httpConn = (HttpsURLConnection) url.openConnection();
				try {
					// Each certificate or key-store failure is rethrown as an IOException with the
					// same resource message, so the caller handles one exception type.
					httpConn.setSSLSocketFactory(Utility
							.getSSLSocketFactory_Certificate(context
									.getApplicationContext()));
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
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			final DataOutputStream output = new DataOutputStream(
					httpConn.getOutputStream());
			// writeBytes keeps only the low byte of each char; the URL-encoded body is ASCII, so
			// no data is lost.
			output.writeBytes(postParameters);

			output.flush();
			output.close();

			in = httpConn.getInputStream();
			final String ce = httpConn.getContentEncoding();
			// Wraps the stream in GZIPInputStream when the server reports gzip content encoding.
			if (ce != null && ce.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (IOException ioe) {
			// Rethrows with the original message, substituting a resource message when it is null,
			// so the caller always gets a non-null message.
			final String exceptionMessage = ioe.getMessage();
			if (exceptionMessage != null) {
				throw new IOException(exceptionMessage);
			} else {
				throw new IOException(
						context.getResources().getString(
								R.string.server_error_connection_msg));
			}
		}
		return in;
	}

}
