/*
 * Creates a folder on the server in the background. doInBackground takes the parent path and the
 * folder name and first looks for an existing entry, in SyncFileInfoDao in sync mode or in
 * FileInfoStore otherwise; a match stops the task with result "fail". Otherwise createFolder reads
 * credentials from preferences, posts through postRequest to the createFolder endpoint and turns
 * the parsed reply into status, and its return value becomes result. onPostExecute sets finished
 * and calls TaskCallback.onComplete, after which getResult and getResultStatus report the outcome.
 */
package app.util;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Async tasks class to create folder/subfolders in the account.
 *
 */
public class CreateFolderTask extends BackgroundTask<String, Void, Void> {

	private Context context;

	/**
	 * Readable outcome: "SUCCESS", the server's error description or a localized message. It is
	 * null if the task ended without connectivity, because only doInBackground's checks and
	 * createFolder set it.
	 */
	private String status;
	private TaskCallback listener;
	/**
	 * Starts as "", so getResult before completion returns an empty string.
	 */
	private String result = "";

	private String folderPath;
	private String folderName;
	private SyncFileInfoDao remoteCheck;
	boolean syncMode;
	private FileInfoStore localCheck;

	private boolean finished;

	public CreateFolderTask(Context context, TaskCallback listener, boolean syncMode) {
		this.listener = listener;
		this.context = context;		
		this.syncMode = syncMode;
		
		this.localCheck = new FileInfoStore(context);
		this.remoteCheck = new SyncFileInfoDao(context);
	}

	/**
	 * Fetches the server address again on its own thread, using the sync or regular credentials as
	 * syncMode says; the caller does not wait for it.
	 */
	private void reauthenticate() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = AppPrefs.get();

				String userName = "";
				String password = "";

				if (syncMode) {
					userName = prefs.getString(
							"idrivesync_username", "");
					password = prefs.getString(
							"idrivesync_password", "");
					HttpUtils.getServerAddress2(userName, password, context, true);
				} else {
					userName = prefs.getString(
							"username", "");
					password = prefs.getString(
							"password", "");

					HttpUtils.getServerAddress2(userName, password, context, false);
				}
			}
		};

		new Thread(r).start();
	}

	private void notifyListener() {
		if (null != this.listener) {
			listener.onComplete();
		}
	}

	/**
	 * pvtkey and isDedup must be non-null, since their methods are called directly; createFolder
	 * passes "" and "no" as defaults.
	 */
	private InputStream postRequest(String url, String userName,
			String password, String toFolderPath, String folderName,
			String pvtkey, String isDedup, String device_id)
			throws IOException {

		String payload = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="
				+ URLEncoder.encode(password, "UTF-8") + "&foldername=" 
				+ URLEncoder.encode(folderName, "UTF-8");
			// With dedup on outside sync mode, the device id is sent and p is reduced to
			// AppUtils.getPathSuffix of the path; otherwise the full path is sent.
			if (isDedup.equalsIgnoreCase("yes") && !syncMode) {
				payload += "&device_id=" + URLEncoder.encode(device_id, "UTF-8") + "&p="+ URLEncoder.encode(AppUtils.getPathSuffix(toFolderPath), "UTF-8");
			}
			else{
				payload += "&p="+ URLEncoder.encode(toFolderPath, "UTF-8");
			}
		// An empty key leaves the pvtkey parameter out.
		if (pvtkey.length() > 0) {
			payload += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");
		}


		URL urlObj = null;
		InputStream in = null;
		DataOutputStream out = null;
		HttpsURLConnection connection = null;

		try {

			urlObj = new URL(url);
			connection = (HttpsURLConnection) urlObj.openConnection();
			try {
				// All four setup failures become an IOException carrying the localized certificate
				// message.
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException e1) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + AppUtils.getVersionName(context)
							+ ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(payload);
			out.flush();
			out.close();
			in = connection.getInputStream();

			int code = connection.getResponseCode();

			String contentEncoding = connection.getContentEncoding();

			return (contentEncoding != null && contentEncoding
					.equalsIgnoreCase("gzip")) ? new GZIPInputStream(in) : in;

		} catch (IOException e) {
			// Keeps the original message so createFolder can detect "Connection refused", and
			// falls back to a localized text when the message is null.
			String message = e.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				message = context.getResources().getString(R.string.server_error_connection_msg);
				throw new IOException(message);
			}
		}

	}

	/**
	 * Returns the parsed message code (for example "EXISTS" while status holds the localized
	 * exists text), "INVALID DEVICE ID", null for an empty reply, or status after an exception.
	 */
	private String createFolder() {

		status = "";
		String message = null;
		ResponseParser parser;

		SharedPreferences prefs = AppPrefs.get();

		String userName = prefs.getString("username", "");

		String password = prefs.getString("password", "");

		String serverName_fileserver = prefs.getString(
				"servername", "");

		// Defaults to "no", which keeps the full path in the request.
		String isDedup = prefs.getString("dedup", "no");
		String device_id = prefs.getString("device_id_byserver", "");
		String folderAddress = folderPath;

		String encPassword = prefs.getString(
				"encpassword", "");

		// Only a non-empty stored key is encrypted before being sent as pvtkey.
		if (!encPassword.equalsIgnoreCase("")) {
			encPassword = AppUtils.encryptPassword(context.getApplicationContext(), encPassword);
		}

		// In sync mode the server address and credentials are replaced by the sync account's
		// values, each defaulting to empty.
		if (syncMode) {
			serverName_fileserver = prefs.getString(
					"idrive_sync_server_address", "");
			userName = prefs.getString(
					"idrivesync_username", "");
			password = prefs.getString(
					"idrivesync_password", "");
		} else {
			serverName_fileserver = prefs.getString(
					"servername", serverName_fileserver);
		}

		String serverUrl = "https://" + serverName_fileserver
				+ "/sc/evs/createFolder";

		InputStream in = null;
		ByteArrayOutputStream baos = null;
		try {
			in = postRequest(serverUrl, userName, password, folderAddress,
					folderName, encPassword, isDedup, device_id);
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len = 0;
			while ((len = in.read(buf)) >= 0) {
				baos.write(buf, 0, len);
			}
			byte[] arr = baos.toByteArray();
			String resultStr = new String(arr, "UTF-8");

			// An empty reply sets status but returns null, so result becomes null.
			if (resultStr.trim().equals("")) {
				status = context.getResources()
						.getString(R.string.ERROR_NO_RESPONSE);
				return null;
			}
			parser = new ResponseParser(8, context);
			parser.parseXmlString(resultStr);
			message = parser.getMessage();

			// SUCCESS is stored literally; EXISTS maps to a localized text; FAIL and ERROR take
			// the server's error description.
			if (message.equalsIgnoreCase("SUCCESS")) {
				status = "SUCCESS";
			} else {
				if (message.equalsIgnoreCase("EXISTS")) {

					status = context.getResources().getString(
							R.string.ERROR_FILE_FOLDER_EXISTS);

				} else if (message.equalsIgnoreCase("FAIL")) {
					status = parser.getErrorDesc();

				} else if (message.equalsIgnoreCase("ERROR")) {
					status = parser.getErrorDesc();

					// The lookup runs in the background while this call still returns "ERROR".
					if (status.contains("INVALID SERVER ADDRESS")) {
						reauthenticate();
					} else if (status.equalsIgnoreCase("INVALID DEVICE ID")
							&& isDedup.equalsIgnoreCase("yes")) {
						// Reported separately only when dedup is on; otherwise an invalid device
						// id returns "ERROR".
						return "INVALID DEVICE ID";
                    }
				}
			}
			// a parsed response returns the server's message code
			return message;
		} catch (IOException e) {

			message = e.getMessage();
			AppLogger.appendLog(context,"FolderTask IOException::"+message);
			// A refused connection is reported as maintenance; other I/O failures use the
			// localized connection text.
			if (message != null && message.contains("Connection refused")) {
				status = "ACCOUNT IS UNDER MAINTENANCE";
			}

			else {

			message = context.getResources().getString(R.string.server_error_connection_msg);

			status = message;
			}
		} catch (Exception e) {
			AppLogger.appendLog(context,"FolderTask Exception::"+e.getMessage());
			message = context.getResources().getString(R.string.ERROR_EXCEPTION);
			status = message;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (baos != null) {
					baos.close();
				}

			} catch (Exception e) {

			}

		}
		// Reached only after an exception, so result equals the status text.
		return status;
	}
	
	public String getResult() {
		return result;
	}

	@Override
	protected void onPostExecute(Void param) {
		// Runs after doInBackground; the callback reads the outcome through the getters.
		finished = true;
		notifyListener();
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Void doInBackground(String... param) {

		if (AppUtils.isInternetReachable(context)) {

			folderPath = param[0];
			folderName = param[1];			

			// Checks the local record before any network call. Outside sync mode the name
			// comparison ignores case.
			if (syncMode) {
				if (remoteCheck.isFileStored(folderPath, folderName)) {
					status = context.getResources().getString(R.string.ERROR_FOLDER_EXISTS);
					result = "fail";
					return null;
				}
			} else {
				if (localCheck.existsFileIgnoreCase(folderPath, folderName)) {
					status = context.getResources().getString(R.string.ERROR_FOLDER_EXISTS);
					result = "fail";
					return null;
				}
			}


			result = createFolder();
		} else {
			// No request is made; status remains null.
			result = context.getResources().getString(
					R.string.NO_INTERNET_CONNECTION);
		}
		return null;
	}



	public String getResultStatus() {
		return this.status;
	}



	public String getFolderPath() {
		return folderPath;
	}

	public String getFolderName() {
		return folderName;
	}
}
