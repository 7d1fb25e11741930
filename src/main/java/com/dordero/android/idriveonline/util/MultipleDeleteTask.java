/*
 * Deletes a batch of remote files or folders on a background thread and reports which ones the
 * server confirmed as deleted. The constructor reads the preference file and, for dedup accounts
 * outside sync mode, looks up the device folder name. doInBackground then calls deleteFileFolder,
 * which sends a form POST through OpenHttpConnectionForDeleteFile and parses the XML reply. For
 * each path marked SUCCESS, it records the path in fileToDelete and clears the path's offline and
 * MD5 table rows. An "INVALID SERVER ADDRESS" reply triggers one refresh of the stored server
 * address and a single recursive retry, and onPostExecute passes the result text and the confirmed
 * paths to the listener.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.offline.OfflineUtility;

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
import javax.net.ssl.SSLSocketFactory;

public class MultipleDeleteTask extends
		AsyncTask<String[], Void, Void>
{
	Context mContext;
	private String strResult = "";
	private String strSyncEnabled = "";
	/**
	 * "1" selects the sync account's credentials and server address, skips the dedup device
	 * handling and sets the listener's sync flag; an empty string also skips the offline-table
	 * cleanup.
	 */
	String is_fromSync = "";
	public OfflineUtility oOfflineUtility = new OfflineUtility();
	/**
	 * Paths the server reported as deleted, filled in deleteFileFolder and handed to the listener;
	 * on a dedup server outside sync mode each entry carries a "/" + deviceName prefix.
	 */
	private ArrayList<String> fileToDelete = new ArrayList<String>();

	private SharedPreferences settings = null;
	String deviceServerID = "";
	/**
	 * Set only when the "dedup" preference is "yes" and is_fromSync is not "1"; otherwise it stays
	 * null.
	 */
	String deviceName;
	/**
	 * When true, dedup requests send paths unchanged instead of passing them through
	 * Utility.getFilePathforDedupUsers.
	 */
	boolean isFromTimeline = false;

	private String isDedup = "no";
	private MultipleDeleteInterFace deleteInterface;
	/**
	 * Limits the server-address refresh and retry to one per task instance, so a server that keeps
	 * answering "INVALID SERVER ADDRESS" does not cause endless recursion.
	 */
	private boolean serverAddressRetried = false;

	@Override
	protected void onPreExecute()
	{
		

	}

	public MultipleDeleteTask(Context context, MultipleDeleteInterFace listener,
			                  String fromSync, String deviceServID)
	{
		this.deleteInterface = listener;
		this.mContext = context;
		this.is_fromSync = fromSync;
		settings = mContext.getSharedPreferences("IDrivePrefFile", 0);
		isDedup = settings.getString("dedup", "no");
		this.deviceServerID = deviceServID;
		if (isDedup.equalsIgnoreCase("yes")
				&& !is_fromSync.equalsIgnoreCase("1"))
		{
			deviceName = com.dordero.android.idriveonline.util.Utility
					.getDeviceFolderName(deviceServID,
							com.dordero.android.idriveonline.DeviceList
									.getDeviceList(context));
		}

	}

	/**
	 * Same as the other constructor, but also sets isFromTimeline, which makes dedup requests send
	 * the paths as given.
	 */
	public MultipleDeleteTask(Context context, MultipleDeleteInterFace listener,
			                  String fromSync, String device, boolean isfromTimeline)
	{
		this.deleteInterface = listener;
		this.mContext = context;
		this.is_fromSync = fromSync;
		settings = mContext.getSharedPreferences("IDrivePrefFile", 0);
		isDedup = settings.getString("dedup", "no");
		this.deviceServerID = device;
		if (isDedup.equalsIgnoreCase("yes")
				&& !is_fromSync.equalsIgnoreCase("1"))
		{
			deviceName = com.dordero.android.idriveonline.util.Utility
					.getDeviceFolderName(device,
							com.dordero.android.idriveonline.DeviceList
									.getDeviceList(context));
		}
		this.isFromTimeline = isfromTimeline;

	}


	/**
	 * Holds the outcome: the server's response or error text, or a localized error message; it is
	 * empty until doInBackground has run.
	 */
	public String getResult()
	{
		return strResult;
	}

	/**
	 * Only the first varargs array is used, and it carries every path to delete in one request.
	 */
	protected Void doInBackground(String[]... args)
	{
		if (Utility.isOnline1(mContext)) 
		{
			strResult = deleteFileFolder(args[0]);
		} 
		else
		{
			strResult = mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}
		return null;
	}

	// Reports the delete result and the deleted paths to the listener.
	void notifyActivityTaskCompleted()
	{
		if (null != deleteInterface)
		{
			// The boolean passed to the listener is true exactly when the task ran in sync mode
			// ("1").
			if (is_fromSync.equalsIgnoreCase("1"))
			{
				deleteInterface.onTaskMultipleDeleteCompleted(strResult,
						fileToDelete, deviceServerID, true);
			} 
			else
			{
				deleteInterface.onTaskMultipleDeleteCompleted(strResult,
						fileToDelete, deviceServerID, false);
			}
		}

	}

	protected void onPostExecute(Void unused)
	{
		notifyActivityTaskCompleted();
	}

	private String deleteFileFolder(String[] paths)
	{
		String userName = settings.getString("username", "");
		String password = settings.getString("password", "");
		// The stored key is kept encrypted, and a non-empty one is decrypted below before it is
		// sent as pvtkey.
		String pvtKey = settings.getString("encpassword", "");

		// Decrypt the stored private key
		if (pvtKey != null && !pvtKey.equalsIgnoreCase(""))
		{
			pvtKey = Utility.getDecryptedPvtKey(mContext.getApplicationContext(), pvtKey);
		}

		// Sync mode swaps in the sync account's credentials and falls back to the regular ones if
		// those keys are absent.
		if (is_fromSync.equals("1"))
		{
			userName = settings.getString("idrivesync_username", userName);
			password = settings.getString("idrivesync_password", password);
		}

		String resultMessage = null;

		String serverAddress;

		if (is_fromSync.equals("1"))
		{
			serverAddress = settings.getString("idrive_sync_server_address","");
		} 
		else
		{
			serverAddress = settings.getString("servername", "");
		}

		final String address = "https://" + serverAddress + "/sc/evs/deleteFile";

		ArrayList<Hashtable<String, String>> myHashTable;

		InputStream response = null;

		ByteArrayOutputStream byteStream = null;
		try
		{
			response = OpenHttpConnectionForDeleteFile(address, userName,password, paths,pvtKey);
			byteStream = new ByteArrayOutputStream();

			// Reads the whole reply into memory in 8 KB chunks until read returns -1.
			byte[] buff = new byte[8 * 1024];
			int ds = 0;
			while ((ds = response.read(buff)) >= 0)
			{
				byteStream.write(buff, 0, ds);
			}
			byte[] result1 = byteStream.toByteArray();

			String str = new String(result1, "UTF-8");

			// A blank body is reported as no response without being parsed.
			if (str.trim().equals("")) {
				resultMessage = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return resultMessage;
			}
			XMLParser oXMLParser = new XMLParser(8, mContext);
			oXMLParser.parseDocument(str);
			resultMessage = oXMLParser.getResponse();

			// On FAIL or ERROR, the parser's error text replaces the status word as the result.
			if (resultMessage.equalsIgnoreCase("FAIL") || resultMessage.equalsIgnoreCase("ERROR"))
			{
				resultMessage = oXMLParser.getErrorMessage();
			}

			else
			{
				// Otherwise resultMessage keeps the parser's response, and that is what the caller
				// sees after the per-path processing.
				if (resultMessage.indexOf("INVALID SERVER ADDRESS") == -1)
				{
					myHashTable = oXMLParser.getTotalList();
					// The first entry holds the overall status, the rest one result per path
					for (int i = 0; i < myHashTable.size(); i++)
					{
						Hashtable<String, String> mainHashTable = myHashTable.get(i);
						if (i == 0)
						{
							// If the overall message is anything but SUCCESS, the loop stops
							// before any path is recorded or cleaned up.
							if (!mainHashTable.get("message").equalsIgnoreCase("SUCCESS"))
							{
								break;
							}
						} 
						else
						{
							// Paths whose result is not SUCCESS are skipped; they stay out of
							// fileToDelete and keep their local table rows.
							if (mainHashTable.get("result").equalsIgnoreCase("SUCCESS"))
							{
								String path = "";

								path = mainHashTable.get("path");

								 String isDedub = Utility.isDedubServer(mContext);

								if (is_fromSync.equals("1"))
								{
									fileToDelete.add(path);
								} 
								else
								{
									// Dedup status here comes from Utility.isDedubServer, not from
									// the preference read in the constructor; for example, path
									// "/a.jpg" with deviceName "Phone" is recorded as
									// "/Phone/a.jpg".
									if (isDedub.equalsIgnoreCase("yes"))
									{
										fileToDelete.add("/" + deviceName
												+ path);
									} 
									else
									{
										fileToDelete.add(path);
									}
								}

								// Splits the path at the last "/". "/photos/a.jpg" gives fileName
								// "a.jpg" and filePath "/photos", and "/a.jpg" gives an empty
								// filePath. A folder path "/photos/album/" gives an empty fileName
								// and filePath "/photos/album".
								String fileName = path.substring(path.lastIndexOf("/") + 1);
								String filePath = path.substring(0, path.lastIndexOf("/"));

								if (filePath.equalsIgnoreCase("")) {
									filePath = "";
								}

								// Offline rows are cleared only when is_fromSync is non-empty.
								if (!"".equalsIgnoreCase(is_fromSync))
									oOfflineUtility.deleteFileFromOfflineTable(mContext,fileName, filePath, is_fromSync);

								// Delete FileName and Md5 from Md5 Table
								if (path.endsWith("/")) {
									// A trailing slash marks a folder, so its rows are removed by
									// the folder path, for example "/photos/album", rather than by
									// the full path.
									Utility.deleteMd5Table_folderpath(mContext, filePath);
								}
								else{	
									Utility.deleteMd5Table(mContext, path);
								}
							}

						}

					}
				} else {
					// Refreshes the stored server address and reruns the whole request once, and
					// the retry's result replaces this one; if a retry has already happened, the
					// "INVALID SERVER ADDRESS" response itself is returned.
					if (!serverAddressRetried)
					{
						serverAddressRetried = true;
						getServerThreadCall();
						resultMessage = deleteFileFolder(paths);
					}
				}

			}

		} catch (IOException e) {
			// "Connection refused" is mapped to a maintenance notice. Any other I/O failure
			// becomes the generic connection message, including a certificate setup failure
			// rethrown as an IOException.
			resultMessage = e.getMessage();
			if (resultMessage != null) {
				if (resultMessage.contains("Connection refused")) {
					resultMessage = "ACCOUNT IS UNDER MAINTENANCE";
				} else {
					resultMessage = mContext.getResources().getString(R.string.server_error_connection_msg);
				}

			} else {
				resultMessage = mContext.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			// Any other exception, including runtime ones raised while parsing or walking the
			// result list, yields the generic error text.
			resultMessage = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				response.close();
				byteStream.close();
			} catch (Exception exc) {

			}

		}

		return resultMessage;
	}

	/**
	 * Builds the form body, opens an HTTPS POST with the app's certificate-based socket factory
	 * and returns the reply stream, unwrapped from gzip when the server says so. For two plain
	 * paths the body reads "uid=..&pwd=..&p=%2Fa&p=%2Fb", because URLEncoder turns "/" into "%2F".
	 * Dedup requests outside sync mode insert device_id after pwd.
	 */
	private InputStream OpenHttpConnectionForDeleteFile(String urlString,
			String userName, String password, String[] path, String pvtKey)
			throws IOException
	{

		// Read from the preferences again at call time, using the same "dedup" key as the
		// constructor.
		String isDedub = settings.getString("dedup", "no");
		InputStream in = null;

		try
		{
			// Preparing request parameters.
			String parm = "uid=" + URLEncoder.encode(userName, "UTF-8");
			parm += "&pwd=" + URLEncoder.encode(password, "UTF-8");

			if (isDedub.equalsIgnoreCase("yes")
					&& !is_fromSync.equals("1"))
			{
				parm += "&device_id=" + URLEncoder.encode(deviceServerID, "UTF-8");
				for (int intPath = 0; intPath < path.length; intPath++)
				{

					if (isFromTimeline)
					{
						parm += "&p="+ URLEncoder.encode(path[intPath], "UTF-8");
					} 
					else
					{
						parm += "&p="+ URLEncoder.encode(
								                   Utility.getFilePathforDedupUsers(path[intPath]), 
								                   "UTF-8");
					}
				}
			} 
			else
			{
				for (int intPath = 0; intPath < path.length; intPath++)
				{
					parm += "&p="+ URLEncoder.encode(path[intPath], "UTF-8");
				}
			}

			if (!pvtKey.equals(""))
			{
				parm += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}

			URL url = new URL(urlString);
			String contentEncoding;

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			// Use the certificate-based SSL socket factory.
			try
			{
				// Any of the four security exceptions below becomes an IOException carrying the
				// client certificate message, so callers handle it like a network failure.
				final SSLSocketFactory sslSocketFactory = Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext());
				conn.setSSLSocketFactory(sslSocketFactory);
			}
			catch (CertificateException e)
			{
				throw new IOException(
						mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new IOException(
						mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException e)
			{
				throw new IOException(
						mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException e)
			{
				throw new IOException(
						mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			String versionName = Utility.getVersionName(mContext);
			conn.setRequestProperty("User-Agent","IDriveOnline-Android(" + versionName + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = null;
			// If writing the body fails, the stream is closed and the connection dropped before
			// the error is rethrown.
			try
			{
				wr = new DataOutputStream(conn.getOutputStream());

				wr.writeBytes(parm);
				// Flush the request to the server
				wr.flush();
				wr.close();
			}
			catch (IOException e)
			{
				if (wr != null)
				{
					try
					{
						wr.close();
					}
					catch (IOException ignored)
					{
					}
				}
				conn.disconnect();
				throw e;
			}

			in = conn.getInputStream();
			contentEncoding = conn.getContentEncoding();

			if (null != contentEncoding
					&& contentEncoding.equalsIgnoreCase("gzip"))
			{
				in = new GZIPInputStream(in);
			}
		} catch (IOException ioe) {
			// Rethrows with only the message and substitutes the generic connection text when the
			// message is null, so every IOException leaving this method has a non-null message.
			String message = ioe.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
			}
		}
		return in;
	}

	/**
	 * Asks HttpUtils.getServerAddress to look up the server for the account in use; the retry that
	 * follows reads the server address from the preferences again.
	 */
	private void getServerThreadCall() {
		SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", 0);
		if (is_fromSync.equals("1")) {
			HttpUtils.getServerAddress(prefs.getString("idrivesync_username", ""), prefs.getString("idrivesync_password", ""),
					mContext, true);
		} else {
			HttpUtils.getServerAddress(prefs.getString("username", ""), prefs.getString("password", ""), mContext, false);
		}
	}
}
