/*
 * Creates a folder on the server under a chosen path, but first refuses locally if the matching
 * local listing already holds a directory of that name. The FolderInterface shows progress in
 * onPreExecute. doInBackground checks connectivity and the listing, then createFolder posts the
 * request through OpenHttpConnectionForFolder and maps the parsed XML reply onto strResult and
 * strErrorMessage. onPostExecute marks the task completed and calls the listener back, which then
 * reads getResult, getErrorMessage, getFolderPath and getNewFolderName. isSyncListing picks the
 * sync database, the sync server and the sync credentials throughout.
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
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class FolderTask extends AsyncTask<String, Void, Void> {

	// status of the response from server
	private String strResult = "";

	// contains error message from servers
	private String strErrorMessage;

	// status to know whether the async task completed or not
	private boolean completed;

	/**
	 * Parent path taken from params[0]; it is assigned only when the device is online, so it stays
	 * null after the offline branch.
	 */
	private String strSelectedDrivePath;

	/**
	 * Name taken from params[1]; like the path, it is left null when offline.
	 */
	private String newfolderName;

	private FileInfoDB filedb;

	private FolderInterface activity;

	private Context myCon;

	/**
	 * When true, the sync database, sync server address and sync credentials are used, and the
	 * dedup device id is never added to the request body.
	 */
	boolean isSyncListing;

	private SyncFileInfoDB syncfiledb;

	/**
	 * Both databases are built whatever the mode, so either lookup in doInBackground can run
	 * without further setup.
	 */
	public FolderTask(Context con, FolderInterface activity,
			boolean isSyncListing) {
		this.activity = activity;
		this.myCon = con;
		this.isSyncListing = isSyncListing;
		filedb = new FileInfoDB(con);
		syncfiledb = new SyncFileInfoDB(con);
	}

	// To get the result of the create folder action
	public String getResult() {
		return strResult;
	}

	// to get the error message from the servers if any
	public String getErrorMessage() {
		return strErrorMessage;
	}

	@Override
	protected void onPreExecute() {
		activity.showProgressForFolderTask();
	}

	public String getNewFolderName() {
		return newfolderName;
	}

	// To get the folder path
	public String getFolderPath() {
		return strSelectedDrivePath;
	}

	/**
	 * Offline, strResult gets the no-connection text and strErrorMessage keeps its earlier value.
	 * If the name already exists locally, no request is sent and strResult is "fail". Otherwise
	 * strResult is whatever createFolder returns: a server response word, a message string, or
	 * null on an empty reply.
	 */
	@Override
	protected Void doInBackground(String... params) {

		if (Utility.isOnline1(myCon)) {
			strSelectedDrivePath = params[0];
			newfolderName = params[1];

			/*
			 * Check the local listing for a folder with the same name before
			 * asking the server to create the new folder.
			 */
			boolean isFolderExist;

			if (isSyncListing) {
				isFolderExist = syncfiledb.isDirectoryPresent(
						strSelectedDrivePath, newfolderName);
			} else {
				isFolderExist = filedb.isDirectoryPresent(
						strSelectedDrivePath, newfolderName);
			}

			if (isFolderExist) {
				strResult = "fail";
				strErrorMessage = myCon.getResources().getString(
						R.string.ERROR_FOLDER_EXISTS);
			} else {
				strResult = createFolder();
			}
		} else {
			strResult = myCon.getResources().getString(
					R.string.NO_INTERNET_CONNECTION);
		}

		return null;

	}

	@Override
	protected void onPostExecute(Void paramResult) {
		// Set before notifying, so a listener attached later through setActivity can still learn
		// that the task finished.
		completed = true;
		notifyActivityTaskCompleted();
	}

	/**
	 * Passing null detaches the listener. If the task has already finished, the new listener is
	 * notified at once, because onPostExecute will not run a second time.
	 */
	public void setActivity(FolderInterface activity) {
		this.activity = activity;
		if (completed) {
			notifyActivityTaskCompleted();
		}
	}

	private void notifyActivityTaskCompleted() {
		if (null != activity) {
			activity.onTaskFolderCompleted();
		}
	}

	// Function called from doInBackground

	private String createFolder() {
		// Cleared first, so it stays empty if the server answers with a response word not handled
		// below.
		strErrorMessage = "";

		InputStream inputStream = null;
		ByteArrayOutputStream baos = null;

		String result = null;

		SharedPreferences settings = myCon.getSharedPreferences(
				"IDrivePrefFile", 0);

		String uid = settings.getString("username", "");
		String password = settings.getString("password", "");

		String servername = settings.getString("servername", "");

		String dedup = settings.getString("dedup", "no");

		String deviceId = settings.getString("device_id_byserver", "");

		String strPath = strSelectedDrivePath;
		String encPassword = settings.getString("encpassword", "");

		// An empty stored value means there is no private key; anything else is decrypted before
		// it is sent as pvtkey.
		if (!encPassword.equalsIgnoreCase("")) {
			encPassword = Utility.getDecryptedPvtKey(
					myCon.getApplicationContext(), encPassword);
		}

		try {
			String urlServer;
			// Sync mode replaces the uid and password read above with the sync pair, and targets
			// the sync server address.
			if (isSyncListing) {
				urlServer = "https://"
						+ settings.getString("idrive_sync_server_address",
								"") + "/sc/evs/createFolder";
				uid = settings.getString("idrivesync_username", "");
				password = settings.getString("idrivesync_password", "");
			} else {
				// This reads the same key again with the value already read as the default, so it
				// yields that same address.
				urlServer = "https://"
						+ settings.getString("servername", servername)
						+ "/sc/evs/createFolder";

			}
			inputStream = OpenHttpConnectionForFolder(urlServer, uid, password,
					strPath, newfolderName, encPassword, dedup, deviceId);

			baos = new ByteArrayOutputStream();
			int bytesRead = 0;
			byte[] buffer = new byte[8192];
			// read returns -1 at end of stream, which ends the loop; the whole reply is buffered
			// before it is decoded as UTF-8.
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				baos.write(buffer, 0, bytesRead);
			}

			byte[] data = baos.toByteArray();

			String finalResult = new String(data, "UTF-8");

			// With a blank body, result stays null and only the error message tells the caller
			// what happened.
			if (finalResult.trim().equals("")) {
				strErrorMessage = myCon.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			} else {
				XMLParser xmlParser = new XMLParser(8, myCon);

				xmlParser.parseDocument(finalResult);
				final String strResponse = xmlParser.getResponse();
				// The response word is returned in whatever case the server used, so callers
				// should compare it ignoring case, as the branches below do.
				result = strResponse;

				if (strResponse.equalsIgnoreCase("SUCCESS")) {
					strErrorMessage = "SUCCESS";
				} else if (strResponse.equalsIgnoreCase("EXISTS")) {
					strErrorMessage = myCon.getResources().getString(
							R.string.ERROR_FILE_FOLDER_EXISTS);
				} else if (strResponse.equalsIgnoreCase("FAIL")) {
					strErrorMessage = xmlParser.getErrorMessage();
				} else if (strResponse.equalsIgnoreCase("ERROR")) {
					strErrorMessage = xmlParser.getErrorMessage();
					// The lookup thread is started and not awaited, so this call still returns
					// "ERROR"; any new address can only affect later requests.
					if (strErrorMessage.contains("INVALID SERVER ADDRESS")) {
						// the stored server address is no longer valid,
						// fetch a new one in the background.
						getServerThreadCall();
					} else if (strErrorMessage
							.equalsIgnoreCase("INVALID DEVICE ID")
							&& dedup.equalsIgnoreCase("yes")) {
						// Replaced so that callers can tell a rejected dedup device id apart from
						// other errors.
						result = "INVALID DEVICE ID";
					}
				}
			}

		} catch (IOException e) {
			// Default connection message; a "Connection refused" text instead turns both fields
			// into the maintenance string.
			result = myCon.getResources().getString(
					R.string.server_error_connection_msg);
			String ioExptnMesg = e.getMessage();
			AppLogger.log(myCon, "FolderTask IOException::" + ioExptnMesg);

			if (null != ioExptnMesg) {
				if (ioExptnMesg.contains("Connection refused")) {
					strErrorMessage = "ACCOUNT IS UNDER MAINTENANCE";
					result = "ACCOUNT IS UNDER MAINTENANCE";
				} else {
					strErrorMessage = myCon.getResources().getString(
							R.string.server_error_connection_msg);
				}
			} else {
				strErrorMessage = myCon.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			// Any other failure puts the generic exception message into both the result and the
			// error message.
			AppLogger.log(myCon,
					"FolderTask Exception::" + e.getMessage());
			strErrorMessage = myCon.getResources().getString(
					R.string.ERROR_EXCEPTION);
			result = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Errors while closing are swallowed, so they cannot replace the result computed
			// above.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (baos != null) {
					baos.close();
				}

			} catch (Exception e) {

			}
		}
		return result;
	}

	/**
	 * Builds a URL-encoded form body and POSTs it over HTTPS, returning the reply stream. The
	 * stream is wrapped in gzip decoding when the server says it used gzip. For example, folder
	 * "My Docs" under "/Photos" without dedup gives "...&foldername=My+Docs&p=%2FPhotos".
	 */
	private InputStream OpenHttpConnectionForFolder(String serverAddress,
			String strDevice, String password, String strSelectedDrivePathLitt,
			String folderName, String encPassword, String deviceNameFlag,
			String devId) throws IOException {

		InputStream inputStream;

		String uid = strDevice;
		String pwd = password;
		String dedup_enabled = deviceNameFlag;
		String foldername = folderName;

		String data = null;

		try {
			data = "uid="
					+ URLEncoder.encode(uid, "UTF-8")
					+ "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8")
					+ "&foldername="
					+ URLEncoder.encode(foldername, "UTF-8");
			// Dedup accounts outside sync mode send device_id and a path converted by
			// getFilePathforDedupUsers; every other case sends the raw path.
			if (dedup_enabled.equalsIgnoreCase("yes") && !isSyncListing) {
				// dedup accounts send the device id and the dedup path.
				data += "&device_id="
						+ URLEncoder.encode(devId, "UTF-8") + "&"
						+ "p="
						+ URLEncoder.encode(
								Utility.getFilePathforDedupUsers(strSelectedDrivePathLitt),
								"UTF-8");
			} else {
				// when dedup is not enabled, request the servers only with
				// path.
				data += "&p="
						+ URLEncoder.encode(strSelectedDrivePathLitt, "UTF-8");
			}
			if (encPassword.length() > 0)
				data += "&pvtkey="
						+ URLEncoder.encode(encPassword, "UTF-8");

			URL url = new URL(serverAddress);
			HttpsURLConnection urlc = (HttpsURLConnection) url.openConnection();

			try {

				// All four certificate-setup exceptions are rethrown as IOException carrying the
				// client certificate message, so createFolder only has to handle IOException.
				urlc.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));
			} catch (CertificateException e) {

				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {

				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyStoreException e) {

				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyManagementException e) {

				throw new IOException(myCon.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			}
			urlc.setRequestMethod("POST");
			urlc.setRequestProperty("Accept-Encoding", "gzip");
			urlc.setRequestProperty(
					"User-Agent",
					"IDriveOnline-Android("
							+ Utility.getVersionName(myCon) + ")");
			urlc.setUseCaches(false);
			urlc.setDoInput(true);
			urlc.setDoOutput(true);

			DataOutputStream request = new DataOutputStream(
					urlc.getOutputStream());

			// writeBytes keeps only the low byte of each char, which is enough here because URL
			// encoding leaves only ASCII in the body.
			request.writeBytes(data);

			request.flush();
			request.close();
			// getInputStream sends the request; HttpURLConnection throws an IOException here for
			// error statuses (400 and above), which the catch below passes on.
			inputStream = urlc.getInputStream();

			urlc.getResponseCode();

			// Needed because Accept-Encoding asked for gzip; when the server compresses, the raw
			// stream would otherwise be returned undecoded.
			String contentEncoding = urlc.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

		} catch (IOException e) {

			// A null message is replaced with the connection message, so the message checks in
			// createFolder always have text to inspect.
			String exceptionMessage = e.getMessage();

			if (null != exceptionMessage) {
				throw new IOException(exceptionMessage);
			} else {
				throw new IOException(myCon.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}

		return inputStream;
	}

	/**
	 * @desp function to call getServerAddress function from separate thread.
	 */
	private void getServerThreadCall() {
		// The credentials are read from preferences again inside the thread, picking the sync pair
		// when isSyncListing is set.
		Runnable runable = new Runnable() {
			@Override
			public void run() {
				String usernamePrefsLitr;
				String passwordPrefsLitr;
				boolean isSyncErrorCode;

				SharedPreferences settings = myCon.getSharedPreferences(
						"IDrivePrefFile", 0);
				if (isSyncListing) {
					usernamePrefsLitr = settings
							.getString("idrivesync_username", "");
					passwordPrefsLitr = settings
							.getString("idrivesync_password",
									"");
					isSyncErrorCode = true;
				} else {
					usernamePrefsLitr = settings.getString(
							"username", "");
					passwordPrefsLitr = settings.getString(
							"password", "");

					isSyncErrorCode = false;
				}
				// call getServerAddress function by passing
				// username, password, context object and sync flag.
				HttpUtils.getServerAddress(usernamePrefsLitr, passwordPrefsLitr,
						myCon, isSyncErrorCode);
			}
		};
		final Thread t = new Thread(runable);
		t.start();

	}
}
