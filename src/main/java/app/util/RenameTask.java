/*
 * Renames a remote file or folder as a background task. doInBackground takes the old name, new
 * name and parent path, checks local records for a name clash, and posts a rename request over
 * HTTPS. On success it updates the local version and file records. The outcome is kept in result,
 * either "SUCCESS" or a user-facing message, for the caller to read through getResult after
 * onPostExecute fires the listener's onFinish. The isSyncAccount flag picks which record store is
 * built and which stored credentials and server address are used.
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

import org.apache.http.client.ClientProtocolException;

public class RenameTask extends BackgroundTask<String, Void, Void>
{
	private boolean			finished;
	private FileInfoStore		localHelper;
	private SyncFileInfoDao		syncHelper;
	private StateCallback		listener;
	String						errorMessage;
	private String				oldName;
	private String				newName;
	private String				newPath;
	private String				emptyText	= "";
	private String				result		= "";
	Context						context;
	private boolean				isSyncAccount;
	private String				oldPath;
	private String				parentPath;

	/**
	 * Constructor of the class
	 */
	public RenameTask(Context context, StateCallback listener, boolean isSyncAccount)
	{
		this.listener = listener;
		this.context = context;
		this.isSyncAccount = isSyncAccount;
		// Only the store for this account kind is created, and the other field stays null;
		// doInBackground reads only the matching one, chosen by the same flag.
		if (isSyncAccount)
			syncHelper = new SyncFileInfoDao(context);
		else
			localHelper = new FileInfoStore(context);
	}

	private void retryWithLogin()
	{

		// The address lookup runs on a new thread and is not awaited, so the rename that triggered
		// it still returns its failing status.
		Runnable r = new Runnable()
		{

			@Override
			public void run()
			{
				SharedPreferences prefs = AppPrefs.getAppPrefs();
				String userName = "";
				String password = "";
				if (isSyncAccount)
				{
					// Sync accounts read their own credential keys and pass true as the last
					// argument; other accounts read the plain keys and pass false.
					userName = prefs.getString("idrivesync_username", "");
					password = prefs.getString("idrivesync_password", "");

					HttpUtils.getServerAddress2(userName, password, context, true);

				}
				else
				{
					userName = prefs.getString("username", "");
					password = prefs.getString("password", "");

					HttpUtils.getServerAddress2(userName, password, context, false);

				}

			}
		};

		Thread t = new Thread(r);
		t.start();

	}

	private void notifyFinished()
	{
		if (listener != null)
			listener.onFinish();
	}

	/**
	 * Renames file or folder on server
	 */
	private String renameOnServer(String oldPath, String newPath)
	{
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		errorMessage = "";
		String returnString = null;
		SharedPreferences prefs = AppPrefs.getAppPrefs();
		String userName = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String serverName = prefs.getString("servername", "");
		String pvtKey = prefs.getString("encpassword", "");

		// A non-empty stored key is passed through encryptPassword before it is sent; an empty key
		// stays empty and is later left out of the request.
		if (pvtKey != null && !pvtKey.equalsIgnoreCase(""))
			pvtKey = AppUtils.encryptPassword(context.getApplicationContext(), pvtKey);

		if (isSyncAccount)
		{
			// For sync accounts the sync credentials take precedence and fall back to the plain
			// ones when absent; the server address comes from its own key, which defaults to
			// empty.
			userName = prefs.getString("idrivesync_username", userName);
			password = prefs.getString("idrivesync_password", password);
			serverName = prefs.getString("idrive_sync_server_address", "");
		}
		else
			serverName = prefs.getString("servername", serverName);

		String URL = "https://" + serverName + "/sc/evs/renameFileFolder";
		try
		{
			is = openRenameConnection(URL, userName, password, pvtKey, oldPath, newPath);

			baos = new ByteArrayOutputStream();

			// Collects the whole response in memory in 8 KB reads until read returns -1 at the end
			// of the stream.
			byte[] bbuf = new byte[8192]; // create a byte array 8 KB length
			int readCount = 0;

			while ((readCount = is.read(bbuf)) >= 0)
			{
				baos.write(bbuf, 0, readCount); // WRITE only "readCount" number of bytes to output stream
			}

			byte[] byteBuffer = baos.toByteArray();
			String myStringBuffer = new String(byteBuffer, "UTF-8");

			if (myStringBuffer.trim().equals(""))
			{
				errorMessage = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				returnString = errorMessage;
			}
			else
			{
				ResponseParser parser = new ResponseParser(8, context);
				parser.parseXmlString(myStringBuffer);
				String status = parser.getMessage();
				// Maps the parsed status. "SUCCESS" in any case is returned unchanged, and
				// doInBackground compares it case-insensitively. "Exists" becomes the
				// already-exists message. "FAIL" or "ERROR" gives the server's error description,
				// or the generic rename message when that description is empty. Any other status
				// text is passed through unchanged.
				if (status.equalsIgnoreCase("SUCCESS"))
				{
					returnString = status;
				}
				else if (status.contains("INVALID SERVER ADDRESS"))
				{
					// Returns at once, skipping the remaining branches; the address refresh runs
					// separately in the background.
					retryWithLogin();
					return status;
				}
				else if (status.equalsIgnoreCase("Exists"))
				{
					returnString = context.getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS);
				}
				else if (status.equalsIgnoreCase("FAIL") || status.equalsIgnoreCase("ERROR"))
				{
					returnString = parser.getErrorDesc();
					if (returnString.equals(""))
						returnString = context.getResources().getString(R.string.ERROR_RENAME);
				}
				else
				{
					returnString = status;
				}
			}
		}
		catch (ClientProtocolException cpe)
		{
			returnString = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		}
		catch (IOException ioex)
		{
			// An I/O failure whose message mentions a refused connection is reported as
			// maintenance; any other I/O failure gets the generic connection message.
			if (ioex.getMessage() != null && ioex.getMessage().contains("Connection refused"))
				returnString = "ACCOUNT IS UNDER MAINTENANCE";
			else
				returnString = context.getResources().getString(R.string.server_error_connection_msg);
		}
		catch (Exception ex)
		{
			returnString = context.getResources().getString(R.string.ERROR_EXCEPTION);
		}
		finally
		{
			// Closing is best effort; any exception here is ignored so that the string computed
			// above is still returned.
			try
			{
				is.close();
				baos.close();
			}
			catch (Exception ex)
			{
			}
		}
		return returnString;
	}

	/**
	 * Posts the form-encoded credentials, old and new paths and optional key, then returns the
	 * response stream. The stream is wrapped in a GZIP decoder when the server marks the body as
	 * gzip. The body takes the paths from the task's fields, which doInBackground sets to the same
	 * values it passes to renameOnServer.
	 */
	private InputStream openRenameConnection(String urlAsString, String userName, String password, String pvtKey, String oldPath, String newPath) throws IOException
	{
		InputStream is = null;
		try
		{
			String logMsg = "uid=" + userName;
			logMsg += "&pwd=" + password;
			logMsg += "&oldpath=" + URLEncoder.encode(oldPath, "UTF-8");
			logMsg += "&newpath=" + URLEncoder.encode(newPath, "UTF-8");

			if (pvtKey.length() > 0)
			{
				logMsg += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}

			// Each value is URL-encoded so that slashes, spaces and ampersands in paths stay
			// inside their own parameter; pvtkey is appended only when it is non-empty.
			String urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8");
			urlParameters += "&pwd=" + URLEncoder.encode(password, "UTF-8");
			urlParameters += "&oldpath=" + URLEncoder.encode(this.oldPath, "UTF-8");
			urlParameters += "&newpath=" + URLEncoder.encode(this.newPath, "UTF-8");

			if (pvtKey.length() > 0)
			{
				urlParameters += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}

			URL url = new URL(urlAsString);
			HttpsURLConnection conn;
			conn = (HttpsURLConnection) url.openConnection();
			
			try
			{
				// Each of the four certificate-setup exceptions becomes an IOException carrying
				// the client certificate message, which the IOException handler below passes on
				// with that message.
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			}
			catch (CertificateException ce)
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException nse)
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException kse)
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException kme)
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// Because gzip is offered, the reply may come back compressed, so the content encoding
			// is checked once the response arrives.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// The body must be written and closed before getInputStream, which completes the
			// request and waits for the reply.
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			//Get Response	
			is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
			{
				is = new GZIPInputStream(is);
			}
		}

		catch (ClientProtocolException ce)
		{
			throw new ClientProtocolException(ce.getMessage());
		}
		catch (IOException e)
		{
			// Rethrows with the original message, or with the generic connection message when the
			// original has none, so renameOnServer always has a message to check for a refused
			// connection.
			String ioErrorMessage = e.getMessage();
			if (ioErrorMessage != null)
				throw new IOException(ioErrorMessage);
			else
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		}

		return is;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		finished = true;
		notifyFinished();
	}

	@Override
	protected void onPreExecute()
	{
		// Unlike notifyFinished, this line has no null check, so the task needs a non-null
		// listener when it starts.
		listener.onProgressStarted();
	}

	@Override
	protected Void doInBackground(String... params)
	{
		// Without connectivity nothing else runs: the name and path fields stay unset and only
		// result is filled in.
		if (AppUtils.isInternetReachable(context))
		{
			oldName = params[0];
			newName = params[1];
			parentPath = params[2];
			// Clash check: for sync accounts the sync store is asked whether newName is already
			// stored under parentPath. Otherwise the local store is checked ignoring case, but a
			// rename that only changes letter case, such as "a.txt" to "A.TXT", skips the check
			// and goes ahead.
			boolean isStored = isSyncAccount ? syncHelper.isFileStored(parentPath, newName) : !newName.equalsIgnoreCase(oldName) && localHelper.existsFileIgnoreCase(parentPath, newName);

			// A separator is added only when the parent lacks one: "/docs" with "a.txt" gives
			// "/docs/a.txt", and "/docs/" gives the same path.
			oldPath = (parentPath.endsWith("/") ? parentPath : parentPath + "/") + oldName;
			newPath = (parentPath.endsWith("/") ? parentPath : parentPath + "/") + newName;
			if (!isStored)
			{
				result = renameOnServer(oldPath, newPath);

				if (result.equalsIgnoreCase("SUCCESS"))
				{
					// After success, the version records and then the file records move from the
					// old name to the new one; the same parent is passed twice because the item
					// stays in its folder.
					if (isSyncAccount)
						AppUtils.updateFileVersionRecord(context, getNewName(), getItemName(), parentPath, parentPath, true);
					else
						AppUtils.updateFileVersionRecord(context, getNewName(), getItemName(), parentPath, parentPath, false);
					AppUtils.updateFileRecord(context, getNewName(), getItemName(), parentPath, parentPath);
				}
			}
			else
				result = context.getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS);

		}
		else
		{
			result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}
		return null;
	}

	public String getNewName()
	{
		return newName;
	}

	public String getNewPath()
	{
		return newPath;
	}

	public String getItemName()
	{
		return oldName;
	}

	public String getResult()
	{
		return result;
	}
}
