/*
 * Fetches the version list of one file from the server in the background and records the next
 * version number in local file-info tables. The constructor picks the account: strIsFromSync "1"
 * selects the sync server and sync credentials; any other value uses the main account.
 * doInBackground checks connectivity and calls getVersionForFile, which posts the credentials and
 * path to /sc/evs/getVersions through OpenHttpConnectionForContactVersion and parses the XML
 * reply. On success, the last entry's "ver" plus one is written to the database. An
 * invalid-server-address reply instead starts a server-address refresh on a new thread.
 * onPostExecute always casts the activity to IdriveTextEditor, so the task must be started from
 * that activity.
 */
package com.dordero.android.idriveonline.tasks;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.IdriveTextEditor;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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

import org.apache.http.client.ClientProtocolException;

/**
 * No progress and no result value are published; the outcome is read through getResult after
 * onVersionTaskCompleted is called.
 */
public class GetFileVersionTask extends AsyncTask<String, Void, Void>
{
	private String strResult = "";
	private String strSyncEnabled = "";
	private String strIsFromSync = "";
	private String deviceServerID = "";
	private String strOptionType = "";
	private boolean isFromSync = false;
	private boolean isSearch = false;
	private String destinationPath = "";
	private String srcPath = "";
	/**
	 * Version rows returned by the parser; only the last row is used to derive the new version.
	 */
	private ArrayList<Hashtable<String, String>> listTotalData = null;
	private Activity activity;
	private ArrayList<Object> m_orders = null;

	public GetFileVersionTask(Activity activity, String strIsFromSync,
			String serverId, String destinationPath, boolean isSearch)
	{
		this.activity = activity;
		this.strIsFromSync = strIsFromSync;
		this.destinationPath = destinationPath;
		// Only "1", in any letter case, selects sync mode; any other value selects the regular
		// file mode.
		if (strIsFromSync.equalsIgnoreCase("1"))
		{
			isFromSync = true;
			strOptionType = "syncfile";
		}
		else
		{
			strOptionType = "file";
		}
		deviceServerID = serverId;
		this.isSearch = isSearch;
	}

	public String getResult()
	{
		return strResult;
	}

	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected Void doInBackground(String... params)
	{
		// params[0] is the relative path sent to the server. params[1] is the local source path,
		// whose last segment names the file in the database updates.
		if (Utility.isOnline1(activity))
		{
			try
			{
				strResult = getVersionForFile(params[0], params[1]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			strResult = activity.getResources().getString(
					R.string.NO_INTERNET_CONNECTION);
		}
		return null;
	}

	/**
	 * Runs after every outcome, whether success, failure or offline; the activity must be an
	 * IdriveTextEditor or the cast throws ClassCastException.
	 */
	@Override
	protected void onPostExecute(Void result)
	{
		((IdriveTextEditor) activity).onVersionTaskCompleted();
	}

	// Fetches the version list of a file and stores the next version number.
	private String getVersionForFile(String relPath, String srcPath)
	{
		InputStream inputStream = null;
		ByteArrayOutputStream output = null;
		SharedPreferences preferences = activity.getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", 0);
		// Starts as "SUCCESS" and is replaced only on the failure paths below.
		String responceOfCall = "SUCCESS";
		String strUserName = "";
		String strPassword = "";
		String strServerIP = "";
		String decPrivateKey = "";
		String encPrivateKey = preferences.getString("encpassword", "");
		if (encPrivateKey != null && !encPrivateKey.equals(""))
		{
			decPrivateKey = Utility.getDecryptedPvtKey(
					activity.getApplicationContext(), encPrivateKey);
		}
		else
		{
			// When no key is stored, the empty value passes through, and the request then leaves
			// out pvtkey.
			decPrivateKey = encPrivateKey;
		}
		strUserName = preferences.getString("username", "");
		strPassword = preferences.getString("password", "");
		strServerIP = preferences.getString("servername", "");
		strSyncEnabled = preferences.getString("syncEnabled", "");
		// Sync mode replaces the server address, user name and password with the sync account's
		// stored values.
		if (strIsFromSync.equalsIgnoreCase("1"))
		{
			strServerIP = preferences.getString("idrive_sync_server_address",
					"");
			strUserName = preferences.getString("idrivesync_username", "");
			strPassword = preferences.getString("idrivesync_password", "");
		}
		String strFullUrl = "https://" + strServerIP + "/sc/evs/getVersions";
		try
		{
			inputStream = OpenHttpConnectionForContactVersion(strFullUrl,
					strUserName, strPassword, relPath, decPrivateKey);
			
			XMLParser pp = new XMLParser(8,
					activity.getApplicationContext());
			// The parser reads straight from the network stream, so output is never assigned in
			// this method.
			pp.parseDocument(inputStream);
			String response = pp.getResponse();

			if (response.equals("SUCCESS"))
			{
				listTotalData = pp.getTotalList();
				// Example: three rows whose last "ver" is "4" give newVersion 5. An empty list or
				// a missing or non-numeric "ver" throws an exception, and the generic catch turns
				// it into ERROR_EXCEPTION.
				int noOfversions = listTotalData.size();
				Hashtable<String, String> hash = listTotalData
						.get(noOfversions - 1);
				// Example: "/docs/a.txt" gives "a.txt"; a path with no slash gives lastIndexOf -1,
				// plus one is 0, so the whole string is kept.
				String actualFileName = srcPath.substring(srcPath
						.lastIndexOf("/") + 1);
				int newVersion = Integer.parseInt(hash.get("ver")) + 1;
				new ArrayList<Object>();

				// The search table is updated in addition to exactly one of the sync or regular
				// file tables.
				if (isSearch)
					Utility.updateSearchInfoDBDbVersion(
							activity.getApplicationContext(), actualFileName,
							destinationPath, String.valueOf(newVersion));

				if (isFromSync)
				{
					Utility.updateSyncFileInfoDbVersion(
							activity.getApplicationContext(), actualFileName,
							destinationPath, String.valueOf(newVersion));
				}
				else
				{
					Utility.updateFileInfoDbVersion(
							activity.getApplicationContext(), actualFileName,
							destinationPath, String.valueOf(newVersion));
				}
			}
			// Checking Condition for server down...
			else
			{
				// Starts a server-address refresh without waiting for it and returns "", so the
				// caller sees an empty result.
				if (response.indexOf("INVALID SERVER ADDRESS") != -1)
				{
					getServerThreadCall();
					responceOfCall = "";
				}
				else if (response.equalsIgnoreCase("FAIL"))
				{
					if (pp.getErrorMessage().equalsIgnoreCase(
							"invalid username or password"))
						responceOfCall = pp.getErrorMessage();
					else
						responceOfCall = pp.getErrorMessage();
				}
				else
				{
					// An empty status with no match above gets ERROR_NO_RESPONSE; any other status
					// gets the parser's error message.
					if (response.equalsIgnoreCase(""))
						responceOfCall = activity.getResources().getString(
								R.string.ERROR_NO_RESPONSE);
					else
						responceOfCall = pp.getErrorMessage();
				}
			}
		}

		catch (NullPointerException nullPointerException)
		{
			// A null status from the parser makes response.equals throw, and that case also ends
			// with an empty result.
			responceOfCall = "";
		}
		catch (IOException ioException)
		{
			if (String.valueOf(ioException.getMessage()).contains("Connection refused"))
			{
				responceOfCall = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else
			{
				responceOfCall = activity.getResources().getString(
						R.string.server_error_connection_msg);
			}
		}
		catch (Exception exception)
		{
			responceOfCall = activity.getResources().getString(
					R.string.ERROR_EXCEPTION);
		}
		finally
		{
			try
			{
				inputStream.close();
				output.close();
			}
			catch (Exception s)
			{

			}
		}
		return responceOfCall;

	}

	// this function creates HttpConnection to get versions of a file.[POST]
	private InputStream OpenHttpConnectionForContactVersion(String strURL,
			String strUserName, String strPassword, String relPath,
			String private_key) throws IOException, ClientProtocolException
	{
		InputStream inputStream = null;
		HttpsURLConnection conn;
		if (private_key == null)
		{
			private_key = "";
		}
		try
		{
			String postParametersForVersion = "";
			// Only non-sync requests to a server that reports dedup as "yes" have their path
			// rewritten and add device_id; the other branch sends uid, pwd and p only.
			if (Utility.isDedubServer(activity).equalsIgnoreCase("yes")
					&& !strIsFromSync.equalsIgnoreCase("1"))
			{
				// *****PARSING RELPATH FOR DEDUB USERS
				relPath = Utility.getFilePathforDedupUsers(relPath);
				postParametersForVersion = "uid="
						+ URLEncoder.encode(strUserName, "UTF-8") + "&"
						+ "pwd="
						+ URLEncoder.encode(strPassword, "UTF-8") + "&"
						+ "p="
						+ URLEncoder.encode(relPath, "UTF-8") + "&"
						+ "device_id="
						+ URLEncoder.encode(deviceServerID, "UTF-8");
				if (!private_key.equals(""))
				{
					postParametersForVersion = postParametersForVersion
							+ "&"
							+ "pvtkey="
							+ URLEncoder.encode(private_key, "UTF-8");
				}
			}
			else
			{
				postParametersForVersion = "uid="
						+ URLEncoder.encode(strUserName, "UTF-8") + "&"
						+ "pwd="
						+ URLEncoder.encode(strPassword, "UTF-8") + "&"
						+ "p="
						+ URLEncoder.encode(relPath, "UTF-8");
				if (!private_key.equals(""))
				{
					postParametersForVersion = postParametersForVersion
							+ "&"
							+ "pvtkey="
							+ URLEncoder.encode(private_key, "UTF-8");
				}
			}

			String strFullUrl = strURL;
			URL url = new URL(strFullUrl);
			conn = (HttpsURLConnection) url.openConnection();
			try
			{
				// Certificate or key setup failures all become an IOException carrying
				// client_certificate_exception, which getVersionForFile reports as the generic
				// connection error.
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(activity
								.getApplicationContext()));
			}
			catch (CertificateException cerException)
			{
				throw new IOException(activity.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException noSuchAlgorithmException)
			{
				throw new IOException(activity.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			}
			catch (KeyStoreException keyStoreException)
			{
				throw new IOException(activity.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			}
			catch (KeyManagementException keyManagementException)
			{
				throw new IOException(activity.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			}

			// setting connection parameters
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");

			// setting user angent
			conn.setRequestProperty("User-Agent",
					"IDriveOnline-Android("
							+ Utility.getVersionName(activity) + ")");

			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(postParametersForVersion);
			dos.flush();
			dos.close();

			inputStream = conn.getInputStream();
			String encoding = conn.getContentEncoding();

			// The stream is decompressed only when the server reports gzip encoding, even though
			// gzip is always requested.
			if ((encoding != null) && (encoding.equalsIgnoreCase("gzip")))
			{
				inputStream = new GZIPInputStream(inputStream);
			}
		}
		catch (ClientProtocolException clientProtocolException)
		{
			throw new ClientProtocolException(
					clientProtocolException.getMessage());
		}
		catch (IOException ioException)
		{
			// A null IOException message is replaced with the server connection error text, so the
			// "Connection refused" check above always sees a message.
			String excep = ioException.getMessage();
			if (excep != null)
			{
				throw new IOException(excep);
			}
			else
			{
				throw new IOException(activity.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}
		return inputStream;

	}

	/**
	 * Refreshes the stored server address on a separate thread. Sync mode passes the sync server
	 * address and sync user name with flag true; otherwise it passes the stored user name and
	 * password with flag false.
	 */
	private void getServerThreadCall()
	{

		final Runnable threadQuitBackUP = new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences preferences = activity
						.getSharedPreferences("IDrivePrefFile", 0);
				if (strIsFromSync.equalsIgnoreCase("1"))
					HttpUtils.getServerAddress(preferences.getString(
							"idrive_sync_server_address", ""),
							preferences.getString("idrivesync_username", ""),
							activity, true);
				else
					HttpUtils.getServerAddress(preferences.getString(
							"username", ""),
							preferences.getString("password", ""), activity,
							false);
			}
		};
		// The thread is started and not joined, so this task finishes before the refresh
		// completes.
		Thread thread = new Thread(threadQuitBackUP);
		thread.start();
	}

}
