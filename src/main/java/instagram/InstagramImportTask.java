/*
 * Asks a server over HTTPS for the state of an Instagram import for the stored account, and
 * records the outcome in shared preferences and two fields. doInBackground calls
 * trackInstagramImport, which reads credentials and the server name from AppPrefs, posts them
 * through openPostStream, buffers the whole reply and hands it to ResponseParser. Depending on the
 * success description it sets a "completed" or "incomplete" preference flag; on a quota reply it
 * also calls sendDeleteRequest, which posts to a second endpoint through openPostStreamOrError.
 * The completed field is written on the worker thread and read in onPostExecute to decide whether
 * to refresh the file list.
 */
package instagram;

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
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class InstagramImportTask extends BackgroundTask<String, Void, String> {
	/**
	 * Set true only when the server reports the import finished; reset in onPreExecute and read in
	 * onPostExecute.
	 */
	private boolean completed;
	Context context;
	/**
	 * Public so the caller can read the outcome after the task ends; doInBackground sets it true
	 * first and trackInstagramImport may overwrite it.
	 */
	public boolean importSuccess = false;
	/**
	 * Holds the Instagram id returned by trackInstagramImport; doInBackground returns null, so
	 * onPostExecute's parameter does not carry this value.
	 */
	String result;
	
	public InstagramImportTask(Context context) {
		this.context = context;
	}

	/**
	 * Sends the credentials as a form-encoded HTTPS POST and returns the response body stream,
	 * unwrapped from gzip when the server says so. IOExceptions are rethrown with their own
	 * message, or with a generic connection message when they have none.
	 */
	private InputStream openPostStream(String url, String uid, String pwd,
			String instagramId, String pvtkey) throws IOException {
		SSLSocketFactory tmp;
		InputStream iStream;
		String encoding, postParam = "";

		try {
			postParam = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&instagram_id="
					+ URLEncoder.encode(instagramId, "UTF-8");

			// pvtkey is optional: an empty string leaves the parameter out. Every value goes
			// through URLEncoder, so a uid of "a b" is sent as "uid=a+b".
			if (pvtkey.length() > 0)
				postParam += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");

			HttpsURLConnection conn = (HttpsURLConnection) new URL(url)
					.openConnection();

			try {
				// The four checked key and certificate exceptions all become an IOException with
				// the same localized message, so callers only handle IOException.
				tmp = AppUtils.getSslSocketFactory(context.getApplicationContext());
				conn.setSSLSocketFactory(tmp);
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "SyncClient-Android("+AppUtils.getVersionName(context)+")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// The body must be written and closed before getInputStream, which completes the
			// request and reads the response.
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(postParam);
			wr.flush();
			wr.close();

			iStream = conn.getInputStream();
			encoding = conn.getContentEncoding();
			// gzip was only requested; the stream is decompressed only when the Content-Encoding
			// header says gzip, ignoring case.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				iStream = new GZIPInputStream(iStream);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException i) {
			String msg = i.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(context.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}
		return iStream;
	}
	
	/**
	 * Builds the same request as openPostStream, but any IOException, certificate failures
	 * included, is replaced by the no-internet message from AppUtils.
	 */
	private InputStream openPostStreamOrError(String url, String uid, String pwd,
			String instagramId, String pvtkey) throws IOException {
		SSLSocketFactory tmp;
		InputStream iStream;
		String encoding, postParam = "";

		try {
			postParam = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&instagram_id="
					+ URLEncoder.encode(instagramId, "UTF-8");

			if (pvtkey.length() > 0)
				postParam += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");

			HttpsURLConnection conn = (HttpsURLConnection) new URL(url)
					.openConnection();

			try {
				tmp = AppUtils.getSslSocketFactory(context.getApplicationContext());
				conn.setSSLSocketFactory(tmp);
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources()
					.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "SyncClient-Android("+AppUtils.getVersionName(context)+")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(postParam);
			wr.flush();
			wr.close();

			iStream = conn.getInputStream();
			encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				iStream = new GZIPInputStream(iStream);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException i) {
			throw new IOException(AppUtils.getNoInternetMessage(context));
		}
		return iStream;
	}
	
	/**
	 * Posts instagramId to the deleteInstagramRequest endpoint and returns null when no error is
	 * found, otherwise a localized message. A stored encpassword is passed through
	 * AppUtils.encryptPassword and sent as pvtkey.
	 */
	private String sendDeleteRequest(String instagramId) {
		String errMsg = null;
		SharedPreferences prefs = AppPrefs.getPreferences();
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String servername = prefs.getString("servername", "");
		String encPassword = prefs.getString("encpassword", "");
		String strUrl;
		InputStream iStream = null;

		// An empty stored value stays empty, so the request omits pvtkey.
		if (null != encPassword && !encPassword.equalsIgnoreCase(""))
			encPassword = AppUtils.encryptPassword(context, encPassword);

		strUrl = "https://" + servername + "/sc/evs/deleteInstagramRequest";

		ByteArrayOutputStream ostStream = null;
		try {
			iStream = openPostStreamOrError(strUrl, username, password, instagramId, encPassword);
			ostStream = new ByteArrayOutputStream();

			// The body is buffered in 8 KB chunks until read returns -1 and only then decoded as
			// UTF-8, so no multibyte character is split across chunks.
			byte[] b = new byte[8192];
			int bytesRead = 0;
			while ((bytesRead = iStream.read(b)) >= 0) {
				ostStream.write(b, 0, bytesRead);
			}

			byte[] contentByte = ostStream.toByteArray();
			String strContent = new String(contentByte, "UTF-8");
			// A body of only whitespace counts as no response.
			if (strContent.trim().equals(""))
				errMsg = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			else {
				ResponseParser respParser = new ResponseParser(27, context);
				respParser.parseXmlString(strContent);
				
				String message = respParser.getMessage();
				String description = respParser.getSuccessDesc();
				// On SUCCESS the quota-full message is shown and the file list refreshed; errMsg
				// stays null.
				if (message.equalsIgnoreCase("SUCCESS")) {
					AppUtils.showMessage(context, context.getString(R.string.MESG_QUOTA_FULL));
					AppUtils.notifyFileListUpdated(context);
				} else {
					 // A message containing INVALID SERVER ADDRESS starts a background lookup of
					 // the server address and leaves errMsg null, so the caller sees no error.
					 if (message.indexOf("INVALID SERVER ADDRESS") != -1) {
						 refreshCredentials();
					} else {
						errMsg = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
				}
			}
			

		} catch (ClientProtocolException e) {
			errMsg = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException i) {
			// IOExceptions from openPostStreamOrError already carry this same no-internet message.
			errMsg = AppUtils.getNoInternetMessage(context);
		} catch (Exception e) {
			errMsg = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Close failures are ignored so they cannot replace errMsg.
			try {
				iStream.close();
				ostStream.close();
			} catch (Exception ex) {
			}
		}
		return errMsg;
	}

	/**
	 * Reports the import status for the stored Instagram id and returns that id whatever the
	 * outcome. Network and parse exceptions are swallowed, leaving importSuccess as doInBackground
	 * set it.
	 */
	private String trackInstagramImport() {
		String instagramId;
		SharedPreferences prefs = AppPrefs.getPreferences();
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String servername = prefs.getString("servername", "");
		String encPassword = prefs.getString("encpassword", "");
		// The id, device id and profile name are read up front so they can be saved back when the
		// import is complete.
		instagramId = AppUtils.getInstagramId(context);
		String deviceId = AppUtils.getInstagramDeviceId(context);
		String profileName = AppUtils.getInstagramProfileName(context);
		String strUrl;
		InputStream iStream = null;

		if (null != encPassword && !encPassword.equalsIgnoreCase(""))
			encPassword = AppUtils.encryptPassword(context, encPassword);

		strUrl = "https://" + servername + "/sc/evs/trackInstagramImport";

		ByteArrayOutputStream ostStream = null;
		try {
			iStream = openPostStream(strUrl, username, password, instagramId, encPassword);
			ostStream = new ByteArrayOutputStream();

			byte[] b = new byte[8192];
			int bytesRead = 0;
			while ((bytesRead = iStream.read(b)) >= 0) {
				ostStream.write(b, 0, bytesRead);
			}

			byte[] contentByte = ostStream.toByteArray();
			String strContent = new String(contentByte, "UTF-8");
			// An empty reply returns early without touching any flag; the finally block still
			// closes the streams.
			if (strContent.trim().equals(""))
				return instagramId;
			else {
				ResponseParser rp = new ResponseParser(27, context);
				rp.parseXmlString(strContent);

				String message = rp.getMessage();
				String description = rp.getSuccessDesc();
				SharedPreferences.Editor edit = AppPrefs.getPreferences().edit();
				// A message other than SUCCESS leaves the preferences, completed and importSuccess
				// unchanged.
				if (message.equalsIgnoreCase("SUCCESS")) {
					// Completion is matched as a case-sensitive substring, so "Instagram import is
					// completed." matches; the other two descriptions must match whole, ignoring
					// case.
					if (description.contains("Instagram import is completed")) {
						edit.putBoolean("completed", true);
						edit.commit();
						
						// Saves the login with false and the values read earlier, then sets both
						// flags so onPostExecute refreshes the file list.
						AppUtils.saveInstagramLogin(context, false, instagramId, profileName, deviceId);
						importSuccess = true;
						completed = true;
											
					} else if (description.equalsIgnoreCase("Quota exceeded.")) {
						edit.putBoolean("incomplete", true);
						edit.commit();
						
						sendDeleteRequest(instagramId);
						importSuccess = true;
					} else if (description.equalsIgnoreCase("invalid request")) {
						edit.putBoolean("incomplete", true);
						edit.commit();
						// Only a SUCCESS reply with an unrecognised description clears
						// importSuccess.
						importSuccess = true;
					} else
						importSuccess = false;
				} 
			}

		} catch (ClientProtocolException e) {
		} catch (IOException i) {
		} catch (Exception e) {
		} finally {
			try {
				iStream.close();
				ostStream.close();
			} catch (Exception ex) {
			}
		}
		return instagramId;
	}
	
	/**
	 * Looks up the server address on a new thread, so sendDeleteRequest returns without waiting;
	 * the lookup uses the stored username and password.
	 */
	private void refreshCredentials() {
		Runnable mTask = new Runnable() {
			@Override
			public void run() {
				String username, password;
				SharedPreferences prefs = AppPrefs.getPreferences();
				username = prefs.getString("username", "");
				password = prefs.getString("password", "");
				
				HttpUtils.getServerAddress(username, password, context, false);
			}
		};

		Thread mythread = new Thread(mTask);
		mythread.start();
	}
		
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		completed = false;
		importSuccess = false;
	}

	@Override
	protected String doInBackground(String... params) {
		// Starting from true means a swallowed exception or a non-SUCCESS reply still reports
		// success.
		this.importSuccess = true;
		result = trackInstagramImport();
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (completed)
			AppUtils.notifyFileListUpdated(context);
	}
}
