/*
 * Runs a server-side copy-paste in the background. doInBackground checks connectivity, keeps the
 * target path and calls doCopyPaste, which reads the credentials and server address from
 * preferences and hands them to postRequest; postRequest posts them together with every item held
 * in FileListCache, and the XML reply is then parsed. On SUCCESS the parsed results after the
 * first are kept for getCopiedFiles, and an invalid-server-address reply starts a background
 * server lookup. onPostExecute then tells the Refreshable listener, which can read getResult,
 * getPath and getCopiedFiles; syncMode picks which account's credentials and server key are used.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class CopyPasteTask extends BackgroundTask<String, Void, String> {

	Context context;


	private String path;
	private String result;

	/**
	 * Stays null unless the server answers SUCCESS; it then holds every parsed result except the
	 * first.
	 */
	private ArrayList<Hashtable<String, String>> copiedFiles;

	Refreshable listener;

	/**
	 * When true, the sync account's credentials and server address key are used instead of the
	 * regular ones.
	 */
	private boolean syncMode;

	public CopyPasteTask(Context context, Refreshable listener,boolean syncMode) {
		super();
		this.listener = listener;
		this.context = context;
		this.syncMode = syncMode;
	}
	
	/**
	 * Builds a form-encoded body with uid, pwd, p and an optional pvtkey, then adds one
	 * fileFolderPaths entry per cached item. It returns the response stream, wrapped in a
	 * GZIPInputStream when the server reports gzip content encoding.
	 */
	private InputStream postRequest(String url,String userName,String password,String p, String pvtkey)
			throws ClientProtocolException, IOException {

		// A null key is treated as empty, so the pvtkey parameter is left out of the body.
		if (pvtkey == null) {
			pvtkey = "";
		}
		
		String payload = "uid="+URLEncoder.encode(userName, "UTF-8")+"&pwd="+URLEncoder.encode(password, "UTF-8")+
				"&p="+URLEncoder.encode(p, "UTF-8");;
		
		if (!pvtkey.equals("")) {
			payload += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");
		}

		URL urlObj = null;
		InputStream in = null;
		DataOutputStream out = null;
		HttpsURLConnection connection = null;

		try {
			ArrayList<HashMap<String, String>> filesToBeEnabled = FileListCache
					.getMapItems();

			for (int i = 0; i < filesToBeEnabled.size(); i++) {

				HashMap<String, String> entry = filesToBeEnabled.get(i);
				String filepath = "";

				// Joins folder and name with exactly one slash: "/docs/" + "a.txt" and "/docs" +
				// "a.txt" both give "/docs/a.txt".
				if (entry.get("referencefolder").endsWith("/")) {
					filepath = entry.get("referencefolder") + entry.get("filename");
				} else {
					filepath = entry.get("referencefolder") + "/" + entry.get("filename");
				}

				// folders are sent with a trailing slash
				if (entry.get("filetype").equalsIgnoreCase("0")) {
					if (!filepath.endsWith("/")) {
						filepath += "/";
					}
				}
				// The parameter repeats once per item so the server receives a list; an empty
				// cache sends no paths at all.
				payload += "&fileFolderPaths=" + URLEncoder.encode(filepath, "UTF-8");
			}

			urlObj = new URL(url);
			connection = (HttpsURLConnection) urlObj.openConnection();
			try {
				// Every key-store and certificate setup failure is rethrown as an IOException with
				// one localized message, so callers handle it like a connection error.
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException e1) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + AppUtils.getVersionName(context)
							+ ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// The body must be written and closed before getInputStream, which sends the request
			// and waits for the reply.
			out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(payload);
			out.flush();
			out.close();
				in = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			return (contentEncoding != null && contentEncoding
					.equalsIgnoreCase("gzip")) ? new GZIPInputStream(in) : in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());

		} catch (IOException e) {
			// Rethrows with the original message, or with a localized connection message when
			// there is none. This keeps the text that doCopyPaste checks for "Connection refused".
			String message = e.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				message = context.getResources().getString(
						R.string.server_error_connection_msg);
				throw new IOException(message);
			}
		}
	}

	@Override
	protected void onPostExecute(String str) {
		// The listener is called whatever the outcome; it learns the outcome through getResult.
		super.onPostExecute(str);
		if (listener != null) {
			listener.onCopyTaskCompleted();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... args) {

		// Without connectivity, path stays unset and result holds the localized no-internet text.
		if (AppUtils.isInternetReachable(context)) {

			path = args[0];
			result =  doCopyPaste();
		} else {
			result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}
		return result;
	}

	/**
	 * Looks up the server address again on a separate thread and does not wait for it; the running
	 * task still returns the server's error message.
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

	/**
	 * Returns the server's message code when a reply is parsed, otherwise a localized error text;
	 * the result string is never null on the empty-reply path.
	 */
	String doCopyPaste() {
		
		SharedPreferences sharedPrefs = AppPrefs.get();
		String userName = sharedPrefs.getString(
				"username", "");
		String password = sharedPrefs.getString(
				"password", "");

		String encPassword = sharedPrefs.getString(
				"encpassword", "");

		// A stored key is passed through AppUtils.encryptPassword before sending. An empty one
		// stays empty, so postRequest omits it.
		if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
			encPassword = AppUtils.encryptPassword(context.getApplicationContext(), encPassword);
		}

		String serverName_fileserver = "";
		if (syncMode) {
			// Sync credentials fall back to the regular account's values when they are not stored.
			userName = sharedPrefs.getString(
					"idrivesync_username", userName);
			password = sharedPrefs.getString(
					"idrivesync_password", password);
			serverName_fileserver = "idrive_sync_server_address";
		} else {
			serverName_fileserver = "servername";
		}
		String serverName = sharedPrefs.getString(serverName_fileserver, "");
		
		String serverUrl = "https://" + serverName + "/sc/evs/copyPasteFileFolder";

		InputStream in = null;
		ByteArrayOutputStream baos = null;
		String message = null;
		try {
			in = postRequest(serverUrl,userName,password,path,encPassword);
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len = 0;

			// Reads until read returns -1; a zero-length read just loops again.
			while ((len = in.read(buf)) >= 0) {
				baos.write(buf, 0, len);
			}
			byte[] arr = baos.toByteArray();
			String resultStr = new String(arr, "UTF-8");

			// A whitespace-only body returns ERROR_NO_RESPONSE without parsing.
			if (resultStr.trim().equals("")) {
				message = context.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
				return message;
			}
			ResponseParser parser = new ResponseParser(8,
					context);
			
			parser.parseXmlString(resultStr);
			message = parser.getMessage();

			if (message.equalsIgnoreCase("SUCCESS")) {
				copiedFiles = new ArrayList<Hashtable<String,String>>();
				ArrayList<Hashtable<String,String>> copiedItems = parser.getResults();
				// Index 0 is skipped: with three parsed results, copiedFiles receives items 1 and
				// 2.
				for (int i = 0;i<copiedItems.size();i++) {
					if (i != 0) {
						copiedFiles.add(copiedItems.get(i));
					}
				}
			}else if (message.contains("INVALID SERVER ADDRESS")) {
				reauthenticate();
			}

		} catch (ClientProtocolException e) {
			message = context.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			message = e.getMessage();
			// A refused connection is reported as account maintenance; any other I/O failure
			// becomes the generic connection message.
			if (message != null && message.contains("Connection refused")) {
				message = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				message = context.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			message = context.getResources().getString(
					R.string.ERROR_EXCEPTION);

		} finally {
			try {
				in.close();
				baos.close();
			} catch (Exception e) {
			}

		}
		return message;
	}
	
	public String getPath() {
		return path;
	}
	
	public ArrayList<Hashtable<String, String>> getCopiedFiles() {
		// Returns the task's own list, not a copy.
		return copiedFiles;
	}
	
	public String getResult() {
		return result;
	}

}
