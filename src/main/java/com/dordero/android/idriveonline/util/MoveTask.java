/*
 * Moves the files and folders queued in ArrayListContainer into a destination path on the server,
 * as a background task. doInBackground checks connectivity, stores the destination and calls
 * moveFileFolder. That method reads credentials and the server address from the "IDrivePrefFile"
 * preferences, posts them with the paths over HTTPS, and reads the whole reply, unzipping it if
 * the server sent gzip. XMLParser then turns the reply into a response word; on SUCCESS the parsed
 * entries become details, and an invalid-server reply starts a background lookup of the address.
 * The outcome stays in result, and onPostExecute notifies the attached MoveInterface.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class MoveTask extends AsyncTask<String, Void, String> {

	/**
	 * Starts empty and then holds the last outcome: either the parser's response word or a
	 * localized error or status text.
	 */
	private String result = "";
	private String destinationPath;
	private ArrayList<Hashtable<String, String>> details;
	/**
	 * When true, credentials come from the sync keys, with the main ones as fallback, and the
	 * server address comes from the sync address key.
	 */
	private boolean fromSyncListing;
	Context myCon;

	MoveInterface activity;

	public MoveTask(Context context, MoveInterface myActivity,
			boolean fromSyncListing) {
		this.activity = myActivity;
		myCon = context;
		this.fromSyncListing = fromSyncListing;
	}

	public String getResult() {
		return result;
	}// getResult

	public String getDestinationPath() {
		return destinationPath;
	}

	public ArrayList<Hashtable<String, String>> getDetails() {
		return details;
	}

	/**
	 * Lets a caller swap the listener while the task runs; with null, onPostExecute skips the
	 * callback.
	 */
	public void setActivity(MoveInterface myActivity) {
		this.activity = myActivity;
	}// setActivity

	@Override
	protected String doInBackground(String... strings) {
		if (Utility.isOnline1(myCon)) {
			// Only the first argument is read, and only when online, so getDestinationPath returns
			// null after an offline run.
			destinationPath = strings[0];
			result = moveFileFolder();
		} else {
			result = myCon.getResources().getString(
					R.string.NO_INTERNET_CONNECTION);
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (activity != null)
			activity.onMoveTaskCompleted();
	}

	String moveFileFolder() {
		String result = "";
		InputStream is = null;
		ByteArrayOutputStream buffer = null;
		SharedPreferences mPrefs = myCon.getSharedPreferences("IDrivePrefFile",
				0);
		String username = mPrefs.getString("username", "");
		String password = mPrefs.getString("password", "");
		String serverName = mPrefs.getString("servername", "");
		String encpass = mPrefs.getString("encpassword", "");

		// get the private key
		String pvtKey = encpass;
		// An empty stored key is passed on as empty, so the request then carries no pvtkey field.
		if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(
					myCon.getApplicationContext(), pvtKey);
		}

		if (fromSyncListing) {
			username = mPrefs.getString("idrivesync_username", username);
			password = mPrefs.getString("idrivesync_password", password);
			// Unlike the credentials, a missing sync address falls back to "", not to the main
			// server name.
			serverName = mPrefs.getString("idrive_sync_server_address", "");
		} else {
			serverName = mPrefs.getString("servername", serverName);
		}

		String urlStr = "https://" + serverName + "/sc/evs/move";
		try {

			is = OpenHttpConnectionForMoveFiles(urlStr, username, password,
					destinationPath, pvtKey);
			buffer = new ByteArrayOutputStream();

			// Copies the reply in 8192-byte chunks until read returns -1, holding the whole body
			// in memory before decoding it as UTF-8.
			byte[] data = new byte[8192];
			while (true) {
				int nRead = is.read(data);
				if (nRead < 0) {
					break;
				}
				buffer.write(data, 0, nRead);
			}
			byte[] bytes = buffer.toByteArray();
			result = new String(bytes, "UTF-8");
			// A reply that is blank after trimming is reported as no response instead of being
			// parsed.
			if (result.trim().equals(""))
				result = myCon.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			else {
				XMLParser myParser = new XMLParser(8,
						myCon);
				myParser.parseDocument(result);
				result = myParser.getResponse();

				if (result.equalsIgnoreCase("SUCCESS")) {
					details = new ArrayList<Hashtable<String, String>>();
					ArrayList<Hashtable<String, String>> totalDetails = myParser
							.getTotalList();
					// Entry 0 of the parsed list is skipped, so a list of 3 entries leaves 2 in
					// details.
					for (int i = 0; i < totalDetails.size(); i++) {
						if (i != 0) {
							Hashtable<String, String> hashTable = totalDetails
									.get(i);
							details.add(hashTable);
						}
					}
				} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
					/**
					 * Call the API thread call to get the server address
					 */
					getServerThreadCall();
				}
			}
		} catch (ClientProtocolException cpe) {
			result = myCon.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException ioe) {

			String msg = ioe.getMessage();
			// Message text is kept by OpenHttpConnectionForMoveFiles, so a refused connection
			// becomes the maintenance string and any other I/O failure becomes the generic
			// connection message.
			if (msg != null && msg.contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else
				result = myCon.getResources().getString(
						R.string.server_error_connection_msg);
		} catch (Exception e) {
			result = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Both closes share one try, so an exception from the first skips the second and is
			// dropped.
			try {
				is.close();
				buffer.close();
			} catch (Exception e1) {

			}
		}
		return result;
	}// moveFileFolder

	/*
	 * To establish HTTP connectivity
	 */
	private InputStream OpenHttpConnectionForMoveFiles(String urlStr,
			String username, String password, String destPath, String pvtKey)
			throws IOException, ClientProtocolException {

		try {
			if (pvtKey == null)
				pvtKey = "";

			// Builds a form body in which every value is URL-encoded as UTF-8.
			String postData = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(destPath, "UTF-8");

			if (pvtKey.equals("") == false) {
				postData += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}

			// append the paths at the end
			ArrayList<HashMap<String, String>> deleteFileList = ArrayListContainer
					.getFilesForMove();

			for (int i = 0; i < deleteFileList.size(); i++) {
				HashMap<String, String> hmItem = deleteFileList.get(i);
				String refFolder = hmItem.get("referencefolder");
				String filename = hmItem.get("filename");

				String fileType = hmItem.get("filetype");
				String path;
				// Joins folder and name with one slash: "/docs" or "/docs/" with "a.txt" both give
				// "/docs/a.txt".
				if (refFolder.endsWith("/"))
					path = refFolder + filename;
				else
					path = refFolder + "/" + filename;

				// A filetype of "0" marks a folder, whose path gets a trailing slash: "/docs/pics"
				// becomes "/docs/pics/".
				if (fileType.equalsIgnoreCase("0")) // folder
				{
					if (!path.endsWith("/"))
						path += '/';
				}
				// Each queued item adds one more fileFolderPaths field, so the server gets the
				// field repeated once per item.
				postData += "&fileFolderPaths="
						+ URLEncoder.encode(path, "UTF-8");

			}// for

			URL url = new URL(urlStr);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();

			try {
				// Each of the four certificate setup failures is turned into an IOException with
				// the same client_certificate_exception text, which moveFileFolder then reports as
				// a connection error.
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));
			} catch (CertificateException ce) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException ae) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException ke) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException ke) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			// Gzip is requested here, so the response may need unwrapping below.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(myCon) + ")");

			// Send request
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

			// Sends postData through writeBytes, which writes only the low byte of each char; this
			// works because URL encoding leaves only ASCII in the body.
			wr.writeBytes(postData);

			wr.flush();
			wr.close();
			// For an HTTP error status this call throws IOException, which is handled in the catch
			// below.
			InputStream is = conn.getInputStream();

			// GZIP decompress if necessary
			String contentEncoding = conn.getContentEncoding();

			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

			return is;

		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			String errorMessage = ioe.getMessage();

			// An IOException without a message is replaced by the generic connection message, so
			// the caller always has text to match against.
			if (errorMessage != null) {
				throw new IOException(errorMessage);
			} else {
				// Not able to connect to server....
				throw new IOException(myCon.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}
	}

	/*
	 * To get server address through thread call
	 */
	private void getServerThreadCall() {
		// Runs on a plain new thread that nobody waits for, so moveFileFolder returns its result
		// before the address lookup ends.
		Runnable runnable = new Runnable() {
			public void run() {
				SharedPreferences mPrefs = myCon.getSharedPreferences(
						"IDrivePrefFile", Context.MODE_PRIVATE);

				if (fromSyncListing) {
					String username = mPrefs.getString("idrivesync_username",
							"");
					String password = mPrefs.getString("idrivesync_password",
							"");
					// The last argument tells HttpUtils whether the lookup uses the sync account
					// (true) or the main account (false).
					HttpUtils.getServerAddress(username, password, myCon, true);
				} else {
					String username = mPrefs.getString("username", "");
					String password = mPrefs.getString("password", "");
					HttpUtils.getServerAddress(username, password, myCon, false);
				}

			}// run
		};
		new Thread(runnable).start();
	}

}
