/*
 * Fetches upload tokens from a server and stores them in shared preferences. doInBackground reads
 * the credentials, server address and optional key for either sync or regular mode.
 * requestUploadToken then builds the token URL, sends an HTTPS form POST through
 * getUploadTokenConnection, reads the whole reply and parses it as JSON. On a SUCCESS message the
 * tokens, their expiry values and the fetch date and time are saved under mode-specific keys. On
 * an ERROR message the description decides whether to look up the server again, wipe local data
 * with a toast, or only show a toast.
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
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import json.JsonException;
import json.JsonResponse;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.AppLogger;
import app.util.BackgroundTask;
import app.util.HttpUtils;

@SuppressWarnings("resource")
public class UploadTokenTask extends BackgroundTask<Void, Void, Void> {
	/**
	 * Filled from preferences in doInBackground and read again by clearSession, so they must be
	 * set before any error handling resets the server.
	 */
	String username = "", password = "";
	Context context;
	/**
	 * True selects the sync account's preference keys, both for reading credentials and for
	 * writing tokens; false selects the regular keys.
	 */
	boolean syncMode;
	/**
	 * Null until doInBackground assigns it; requestUploadToken dereferences it on a SUCCESS reply.
	 */
	SharedPreferences prefs;

	public UploadTokenTask(Context context,boolean mode) {
		this.context = context;
		this.syncMode = mode;
	}

	// Open the connection with the server to get the upload token
	private InputStream getUploadTokenConnection(String strUrl, String username, String password,String encryptKey) 
			throws IOException {
		try {
			String data = "";

			// set all the data needed for fetching upload token
			data = 	"uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8");
			// The pvtkey parameter is appended only when the key is non-empty, so encryptKey must
			// be non-null. For example, username "a b", password "x&y" and an empty key give
			// "uid=a+b&pwd=x%26y".
			if(!encryptKey.equals(""))data +=  "&pvtkey=" + URLEncoder.encode(encryptKey, "UTF-8");
			URL url = new URL(strUrl);
			HttpsURLConnection urlConnection;
			urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				// Certificate setup failures are rethrown as an IOException with a localized
				// message. The IOException handler below then logs it and rethrows it with that
				// same message.
				urlConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e1) {
				throw new IOException(context.getApplicationContext().getResources().getString(com.dordero.android.idriveonline.R.string.client_certificate_exception));
			}
			// set Request properties
			urlConnection.setRequestMethod("POST");

			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");

			// Ask the server for a gzip-compressed response
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");

			urlConnection.setRequestProperty("User-Agent", "BackupClient-Android("+AppUtils.getVersionName(context)+")");

			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

			// writeBytes writes only the low byte of each char, which loses nothing here because
			// URL-encoded text is ASCII.
			wr.writeBytes(data);
			wr.flush();
			wr.close();

			// get response
			InputStream is = urlConnection.getInputStream();
			// getInputStream runs first, so an error status makes it throw before this line, and
			// only responses that open a body have their code logged.
			int iResponseCode = urlConnection.getResponseCode();
			AppLogger.appendLog(context, "GetUploadTokenTask response status code :: "+ iResponseCode);
			String contentEncoding = urlConnection.getContentEncoding();
			// The stream is wrapped only for a gzip Content-Encoding, so the caller receives
			// either the decompressed body or the raw body.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
			return is;
		} catch (ClientProtocolException e) {
			AppLogger.appendLog(context, "Exception in GetUploadTokenTask 1------>> OpenHttpConnectionForToGetUploadToken() ---> "
					+ AppUtils.stackTraceToString(e));
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			AppLogger.appendLog(context, "Exception in GetUploadTokenTask 2------>> OpenHttpConnectionForToGetUploadToken() ---> "
					+ AppUtils.stackTraceToString(e));
			// A null message is replaced with the localized connection-error text, so callers
			// always get a message.
			String s = e.getMessage();
			if(s!=null)
				throw new IOException(s);
			throw new IOException(context.getResources().getString(
					com.dordero.android.idriveonline.R.string.server_error_connection_msg));
		}
	}

	/**
	 * Called only for an "invalid server address" error. It passes the stored credentials and mode
	 * to HttpUtils.getServerAddress2, then to AppUtils.startBackupIfIdle.
	 */
	private void clearSession() {
		HttpUtils.getServerAddress2(this.username,this.password,context,this.syncMode);
		AppUtils.startBackupIfIdle(context, this.syncMode, true);
	}

	/*
	 * To fetch the Authentication token for upload from server @param :
	 * username, password, serverAddress,encryptionKey. @return : String (server
	 * response, an "ERROR:" message, or null)
	 */
	private String requestUploadToken(String username, String password, String serverAddress,
			String encryptionKey) {

		InputStream in = null;

		String backupStatus = null;
		
		String refreshTokenExpDateKey = "refresh_token_expiry_date", accessTokenExpDateKey = "auth_token_expiry_date";

		String refreshTokenKey = "refresh_token", accessTokenKey = "auth_token";

		String uploadTokenApiUrl = "https://" + serverAddress + "/sc/evs/token/generate";

		ByteArrayOutputStream out = null;

		try {
			// Get response from server

			in = getUploadTokenConnection(uploadTokenApiUrl, username, password,encryptionKey);

			out = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];

			int count = 0;

			// read returns -1 only at end of stream, so the loop copies the whole body;
			// out.toString then decodes it with the platform default charset.
			while ((count = in.read(buf)) >= 0) {
				out.write(buf, 0, count);
			}

			backupStatus = out.toString();

			try {

				// A JsonException here is only printed, and backupStatus still returns the raw
				// reply text.
				JsonResponse j = new JsonResponse(backupStatus);

				String msg = j.getString("message");

				// Any message other than SUCCESS or ERROR leaves preferences untouched.
				if (msg.equalsIgnoreCase("SUCCESS")) {

					SharedPreferences.Editor editor = this.prefs.edit();

					String currDate = new SimpleDateFormat("MM/dd/yyyy",Locale.getDefault()).format(new Date());
					
					String currTime = new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(new Date());

					editor.putString("upload_token_fetched_date", currDate);
					editor.putString("upload_token_fetched_time", currTime);
					
					String authToken = "";
					String refreshToken = "";
					String authTokenExpDate = "";
					String refreshTokenExpDate = "";
					
					// Each field is written only when present and non-empty, so a partial reply
					// keeps older stored values for missing fields. For example, in sync mode
					// auth_token is stored as "sync_auth_token", otherwise as "auth_token".
					if (j.has("auth_token") && !j.getString("auth_token").isEmpty()) {
						authToken = j.getString("auth_token");
						editor.putString(this.syncMode ? "sync_auth_token" : accessTokenKey, authToken);
					}
					
					if (j.has("refresh_token") && !j.getString("refresh_token").isEmpty()) {
						refreshToken = j.getString("refresh_token");
						editor.putString(this.syncMode ? "sync_refresh_token" : refreshTokenKey, refreshToken);
					}
					
					if (j.has("auth_token_expiry_date") && !j.getString("auth_token_expiry_date").isEmpty()) {
						authTokenExpDate = j.getString("auth_token_expiry_date");
						// Expiry values arrive as strings and are stored as longs, so "12345"
						// becomes 12345L. A non-numeric value throws NumberFormatException, which
						// reaches the generic Exception handler, so apply is never called for this
						// reply.
						editor.putLong(this.syncMode ? "sync_auth_token_expiry_date" : accessTokenExpDateKey,  Long.parseLong(authTokenExpDate));
					}
					
					if (j.has("refresh_token_expiry_date") && !j.getString("refresh_token_expiry_date").isEmpty()) {
						refreshTokenExpDate = j.getString("refresh_token_expiry_date");
						editor.putLong(this.syncMode ? "sync_refresh_token_expiry_date" : refreshTokenExpDateKey, Long.parseLong(refreshTokenExpDate));
					}					

					// All puts are applied together, so nothing from this reply is saved if an
					// exception occurs earlier.
					editor.apply();

				} else if (msg.equalsIgnoreCase("ERROR")) {

					String strErrorMsg = j.getString("desc");

					// Checks run top to bottom and the first match wins. Some are case-insensitive
					// substring tests, some exact case-insensitive matches, and two are
					// case-sensitive substring tests.
					if (strErrorMsg.toUpperCase().contains("INVALID SERVER ADDRESS")) {

						this.clearSession();

						AppLogger.appendLog(context, "In GetUploadTokenTask(): getServerThreadCall() called");

					} 
					else if (strErrorMsg.equalsIgnoreCase("invalid username or password")
							|| strErrorMsg.equalsIgnoreCase("INVALID PASSWORD")) {
						// Credential and account-state errors show a toast and then call
						// AppUtils.deleteAllData.
						AppUtils.showToast2(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
						AppLogger.appendLog(context, "Utility.deleteAlldata() called from GetUploadTokenTask - > getTokenForUpload() :: " + strErrorMsg);
						AppUtils.deleteAllData(context);

					} else if (strErrorMsg.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
						AppUtils.showToast2(context, context.getResources().getString(R.string.accountnotyetconfigured));
						AppLogger.appendLog(context, "Utility.deleteAlldata() called from GetUploadTokenTask - > getTokenForUpload() 1:: " + strErrorMsg);
						AppUtils.deleteAllData(context);
					} else if (strErrorMsg.contains("you are trying to access a canceled account")) {
						AppUtils.showToast2(context, context.getResources().getString(R.string.try_to_access_cancelled_account));
						AppLogger.appendLog(context, "Utility.deleteAlldata() called from GetUploadTokenTask - > getTokenForUpload() 2:: " + strErrorMsg);
						AppUtils.deleteAllData(context);
					} else if (strErrorMsg.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
						AppUtils.showToast2(context, context.getResources().getString(R.string.account_blocked));
						AppLogger.appendLog(context, "Utility.deleteAlldata() called from GetUploadTokenTask - > getTokenForUpload() 3:: " + strErrorMsg);
						AppUtils.deleteAllData(context);
					} else if (strErrorMsg.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						AppUtils.showToast2(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
						AppLogger.appendLog(context, "Utility.deleteAlldata() called from GetUploadTokenTask - > getTokenForUpload() 4:: " + strErrorMsg);
						AppUtils.deleteAllData(context);
					}
					else if (strErrorMsg.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
						// Maintenance and temporary-unavailability messages only show a toast and
						// keep local data; a description matching no branch does nothing.
						AppUtils.showToast2(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					}
					else if (strErrorMsg.contains("Your account is temporarily unavailable")) {
						AppUtils.showToast2(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
					}
				}

			} catch (JsonException e) {

				e.printStackTrace();

			}

		} catch (ClientProtocolException e) {

			// Protocol errors are only logged and leave backupStatus null.
			AppLogger.appendLog(context.getApplicationContext(),
					"Exception in FolderDetailsTask 6------>> OpenHttpConnectionForSearch() ---> "
							+ AppUtils.stackTraceToString(e));
		} catch (IOException e) {

			
			// IO failures become "ERROR:" strings. A message containing "Connection refused" gives
			// "ERROR:ACCOUNT IS UNDER MAINTENANCE"; any other message, or a null one, gives
			// "ERROR:" plus the localized connection-error text.
			String strMsg = e.getMessage();
			if (strMsg!=null)
				if (strMsg.contains("Connection refused"))
					backupStatus = "ERROR:ACCOUNT IS UNDER MAINTENANCE";
				else backupStatus = "ERROR:" 
						+ context.getResources().getString(R.string.server_error_connection_msg);
			else backupStatus =  "ERROR:" + context.getResources().getString(R.string.server_error_connection_msg);

		} catch (Exception e) {

			// Any other exception, including a failed number parse, returns the localized
			// ERROR_EXCEPTION text with the "ERROR:" prefix.
			backupStatus ="ERROR:" + context.getResources().getString(R.string.ERROR_EXCEPTION);

		} finally {

			// Both streams are closed here; failures while closing are swallowed so they cannot
			// replace the computed result.
			try {

				if (in != null)

					in.close();

				if (out != null)

					out.close();

			} catch (Exception e) {

			}

		}

		return backupStatus;

	}

	@Override
	protected Void doInBackground(Void... params) {
		// prefs must be loaded here, before requestUploadToken writes through it.
		this.prefs = AppPrefs.getPrefs();
		if(this.syncMode){
			this.username = this.prefs.getString("idrivesync_username", "");
			this.password = this.prefs.getString("idrivesync_password", "");
		}
		else{
			this.username = this.prefs.getString("username", "");
			this.password = this.prefs.getString("password", "");
		}
		String serverAddress = this.syncMode? this.prefs.getString("idrive_sync_server_address", "")
				:this.prefs.getString("servername", "");

		// Fetches the encryption key
		String encryptKey = this.prefs.getString("encpassword", "");

		// A non-empty stored key is passed through AppUtils.encryptPassword before being sent as
		// pvtkey; an empty key stays "" and is left out of the request.
		if (encryptKey != null && !encryptKey.equalsIgnoreCase(""))
			encryptKey = AppUtils.encryptPassword(context, encryptKey);
		
		this.requestUploadToken(this.username, this.password, serverAddress,encryptKey);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(null);
	}

}
