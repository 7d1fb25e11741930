/*
 * Deletes a device's root folder on the server and, once the server confirms it, removes that
 * device's local records. The constructor stores the listener, device name, server device id and
 * type, and opens the preferences that hold credentials and the host name. doInBackground runs
 * deleteFolder, which posts a form through openHttpConnectionForDeleteFile, reads the whole reply,
 * parses it as XML and, on success, clears the offline, cache, favourite, download, timeline and
 * uploaded-image records. An "INVALID SERVER ADDRESS" reply leads to one server-address lookup
 * through getServerThreadCall and a single retry. onPostExecute passes the final string to the
 * listener.
 */
package com.dordero.android.idriveonline.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
import com.dordero.android.workmanager.UtilityWorkManager;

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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class DeleteDeviceFolderTask extends AsyncTask<String, Void, String> {
	private SharedPreferences settings = null;
	private Context mContext = null;
	private OfflineUtility oOfflineUtility = new OfflineUtility();
	private DeleteDeviceFolderInterface deleteDeviceFolderInterface = null;

	private String deviceName = null;
	private String deviceidbyServ = null;
	private String devicetype = "";
	/**
	 * Set to true before the retry and never reset, so one task instance retries at most once; a
	 * second invalid-address reply is returned as it stands.
	 */
	private boolean serverAddressRetried = false;

	// Constructor for DeleteDeviceFolderTask

	public DeleteDeviceFolderTask(Context context,
			DeleteDeviceFolderInterface activity, String strdeviceName, String strDeviceidByServ, String devtype) {

		this.mContext = context;
		this.deleteDeviceFolderInterface = activity;
		this.deviceName = strdeviceName;
		deviceidbyServ = strDeviceidByServ;
		devicetype = devtype;

		settings = mContext.getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);

	}

	@Override
	protected String doInBackground(String... arg0) {
		return deleteFolder();
	}

	protected void onPostExecute(final String result) {
		super.onPostExecute(result);

		// result is one of: a server error message, a resource error string, "ACCOUNT IS UNDER
		// MAINTENANCE", or the parser's response text.
		deleteDeviceFolderInterface.onDeleteDeviceFolderTaskCompleted(result,
				deviceName, devicetype);

	}

	private String deleteFolder() {

		final String username = settings.getString("username", "");
		final String password = settings.getString("password", "");
		// Read again on every call, so the recursive retry uses whatever host value is stored
		// under this key at that time.
		final String pass = settings.getString("servername", "");
		String pvtKey = settings.getString("encpassword", "");
		String response = "";
		// Only a non-empty stored key is decrypted; an empty one stays empty, and the pvtkey
		// parameter is then left out of the request.
		if (!pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(
					mContext.getApplicationContext(), pvtKey);

		}

		final String paramUrl = "https://" + pass + "/sc/evs/deleteFile";
		InputStream oInputStream = null;
		ByteArrayOutputStream oArrayOutputStream = null;
		try {
			oInputStream = openHttpConnectionForDeleteFile(paramUrl, username,
					password, pvtKey);
			oArrayOutputStream = new ByteArrayOutputStream();
			int len = 0;
			byte[] buffer = new byte[8192];
			// The whole body is buffered before it is decoded, so a multi-byte UTF-8 character
			// split across two reads still decodes correctly.
			while ((len = oInputStream.read(buffer)) >= 0) {
				oArrayOutputStream.write(buffer, 0, len);
			}
			byte[] strarray = oArrayOutputStream.toByteArray();
			String strxml = new String(strarray, "UTF-8");

			// A body that is empty or only whitespace is never parsed and maps to
			// ERROR_NO_RESPONSE.
			if (strxml.trim().equals("")) {
				response = mContext.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			} else {

				XMLParser parser = new XMLParser(8, mContext);
				parser.parseDocument(strxml);
				response = parser.getResponse();

				// FAIL and ERROR are matched case-insensitively and replaced by the parser's error
				// message.
				if (response.equalsIgnoreCase("FAIL")
						|| response.equalsIgnoreCase("ERROR")) {
					response = parser.getErrorMessage();
				} else if (response.contains("INVALID SERVER ADDRESS")) {
					if (!serverAddressRetried) {
						serverAddressRetried = true;
						getServerThreadCall();
						// The retry's result replaces this response; if the retry also reports an
						// invalid address, that text is returned as is.
						response = deleteFolder();
					}
				} else {

					final ArrayList<Hashtable<String, String>> lstTemp = parser
							.getTotalList();
					String result = "";

					// Entry 0 carries the overall "message"; anything but SUCCESS stops the loop,
					// and response keeps the parser's response text. Every later entry whose
					// "result" is SUCCESS runs the full local purge for deviceName. A missing key
					// gives null, and the NullPointerException then ends up as ERROR_EXCEPTION.
					for (int i = 0; i < lstTemp.size(); i++) {
						Hashtable<String, String> h = lstTemp.get(i);
						if (i == 0) {
							result = h.get("message");
							if (!result.equalsIgnoreCase("SUCCESS")) {
								break;
							}
						} else {
							result = h.get("result");
							if (result.equalsIgnoreCase("SUCCESS")) {
								String filename = h.get("path");
								filename = deviceName;
								// The device folder is treated as a child of the root "/", so
								// deviceName is passed as the folder name under parent "/".
								oOfflineUtility
										.removeFolderFromOfflineDownload(
												mContext, deviceName, "/", "0");

								Utility.deleteMd5Table_folderpath(mContext,
										"/" + deviceName);

								// delete entry from main view table

								Utility.deleteFileDataForDelete(mContext, "/",
										deviceName, "0");

								Utility.deleteCacheDataForDelete(mContext, "/",
										deviceName);

								Utility.deleteFileDataForFav("/", deviceName,
										mContext, "0");

								// delete entry from download table
								String where = "(referencefolder = ?"
										+ " OR referencefolder LIKE ?)";

								// Exact match or prefix match. For device "Pixel", "/Pixel/%"
								// matches "/Pixel/DCIM".
								mContext.getContentResolver().delete(
										MyIDriveOnlineProvider.CONTENT_URI_DOWNLOAD_INFO_TABLE,
										where, new String[] { "/" + deviceName, "/" + deviceName + "/%" });

								// delete entry from timeline table

								String wr = "fileparentpath" + " LIKE "
										+ DatabaseUtils.sqlEscapeString("/" + "%")
										+ " AND " + "device_id_byserver"
										+ "="
										+ DatabaseUtils.sqlEscapeString(deviceidbyServ);

								// Only rows whose device_id_byserver equals this device's server
								// id are deleted; the LIKE '/%' part matches any path that starts
								// with a slash. The values are inlined through sqlEscapeString
								// instead of selection arguments.
								mContext.getContentResolver().delete(
										MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
										wr, null);

								// delete entry from uploaded Images

								UtilityWorkManager
										.deleteFileFromUploadedImagesTable(mContext, "/");

								// delete file from cache

								Utility.deleteFileFromCache(mContext, "/"
										+ deviceName, deviceName);

								// The quota-full flag is cleared after a successful delete; a
								// missing key defaults to "true", so it is written as "false" too.
								String isquotafull = settings.getString(
										"isquotafull", "true");

								if (isquotafull.equalsIgnoreCase("true")) {
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("isquotafull", "false");
									editor.commit();

								}

							}

						}

					}

				}
			}
		} catch (IOException e1) {
			// String.valueOf turns a null message into "null", so the contains check cannot throw.
			if (String.valueOf(e1.getMessage()).contains("Connection refused")) {
				response = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				response = mContext.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception ex) {
			// Any other failure, such as a parse error or a null lookup, maps to ERROR_EXCEPTION.
			response = mContext.getResources().getString(
					R.string.ERROR_EXCEPTION);
		} finally {
			// Failures while closing are swallowed, including the NullPointerException thrown when
			// the connection never opened, so the response computed above is still returned.
			try {
				oInputStream.close();
				oArrayOutputStream.close();
			} catch (Exception e2) {
			}
		}
		return response;
	}

	/**
	 * Posts the delete request for the device folder and returns the response
	 * stream, unwrapped from gzip if the server compressed it.
	 * 
	 * @param strUrl
	 *            (String)
	 * @param username
	 *            (String)
	 * @param password
	 *            (String)
	 * @param pvtKey
	 *            (String)
	 * @throws IOException
	 */
	private InputStream openHttpConnectionForDeleteFile(String strUrl,
			String username, String password, String pvtKey) throws IOException {
		InputStream is = null;
		HttpsURLConnection urlConnection = null;

		try {
			URL oURL = null;
			// Check the symbols and escape if needed

			String params = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8");
			// The device's server id plus path "/" name the device's root folder. Every value is
			// URL-encoded because the body is sent as a form string.
			params = params + "&device_id="
					+ URLEncoder.encode(deviceidbyServ, "UTF-8");
			params = params + "&p=" + URLEncoder.encode("/", "UTF-8");

			if (!pvtKey.equals("")) {
				params = params + "&pvtkey="
						+ URLEncoder.encode(pvtKey, "UTF-8");
			}

			oURL = new URL(strUrl);
			urlConnection = (HttpsURLConnection) oURL.openConnection();
			try {
				// All four certificate-setup exceptions are rethrown as an IOException with the
				// same message, so deleteFolder reports them as a connection error.
				urlConnection.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(mContext
								.getApplicationContext()));
			} catch (CertificateException exCert) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException exNo) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException exKey) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException excepMan) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			// Compression is only requested; the stream is unwrapped only when the reply's
			// Content-Encoding is gzip.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(mContext)
							+ ")");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			DataOutputStream os = new DataOutputStream(
					urlConnection.getOutputStream());
			// writeBytes keeps only the low byte of each char; this is safe here because URL
			// encoding has already made params ASCII.
			os.writeBytes(params);
			os.flush();
			os.close();

			is = urlConnection.getInputStream();
			String strContentEncoding = urlConnection.getContentEncoding();
			if (strContentEncoding != null
					&& strContentEncoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(is);
			}
			return is;
		} catch (IOException ex) {
			// The original message is kept so the "Connection refused" check in deleteFolder still
			// matches; a null message becomes server_error_connection_msg.
			String message = ex.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(
						mContext.getResources().getString(
								R.string.server_error_connection_msg));
			}
		}

	}

	/**
	 * Reads the stored credentials again and passes them to HttpUtils.getServerAddress before
	 * deleteFolder retries.
	 */
	private void getServerThreadCall() {

		final SharedPreferences settings = mContext.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		final String UserName = settings.getString("username", "");
		final String Password = settings.getString("password", "");

		HttpUtils.getServerAddress(UserName, Password, mContext, false);

	}
}
