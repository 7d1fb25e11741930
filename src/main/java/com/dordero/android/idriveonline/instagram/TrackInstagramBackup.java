/*
 * Checks the progress of a server-side Instagram import for the stored account and reacts to its
 * outcome. doInBackground reads the credentials and server name from the "IDrivePrefFile"
 * preferences, POSTs them with the stored Instagram id to a tracking endpoint, and parses the XML
 * reply. The parsed description sets the isComplete and isInstagrambackupinProgress flags, and
 * onPostExecute reads isComplete to decide whether to send the file-list update broadcast. A
 * "Quota exceeded." reply triggers a second POST that asks the server to delete the import
 * request.
 */
package com.dordero.android.idriveonline.instagram;

import android.content.Context;
import android.content.SharedPreferences;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import util.AppUtils;

import org.apache.http.client.ClientProtocolException;

/**
 * 
 * Tracks the Instagram backup status on the server
 *
 */
public class TrackInstagramBackup extends AsyncTask<String, Void, String>{

	/**
	 * Set true when doInBackground starts and again for each recognised server description, and
	 * set false for an unrecognised description and by onPreExecute. It is public, so other code
	 * can read it after or during a run.
	 */
	public boolean isInstagrambackupinProgress = false;
	Context myCon;
	String result;
	
	/**
	 * Set true only when the server description contains the completion text, and read by
	 * onPostExecute to decide whether to broadcast.
	 */
	private boolean isComplete;
	
	public TrackInstagramBackup(Context context){
		this.myCon = context;
	}
	
	@Override
	protected String doInBackground(String... params) {
		// The status string goes into the result field, but doInBackground always returns null, so
		// onPostExecute always receives a null argument.
		isInstagrambackupinProgress = true;
		result = getInstagramBackupStatus();
		return null;
	}
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		// Reset before each run so that a completion seen on an earlier run does not cause another
		// broadcast.
		isComplete = false;
		isInstagrambackupinProgress = false;
	}
	@Override
	protected void onPostExecute(String result){
		super.onPostExecute(result);
		if(isComplete) // If backup completes broadcast msg for update filelist in backup.
			Utility.sendbroadcastForUpdateFilelist(myCon);
		
	}
	/**
	 * Track the progress of the Instagram Backup
	 * @return the Instagram ID
	 */
	private String getInstagramBackupStatus() {
		SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String userid = settings.getString("username", "");
		String password = settings.getString("password", "");
		String server = settings.getString("servername", "");
		String encpwd = settings.getString("encpassword", "");
		String instagramID = Utility.getInstagramIdPref(myCon);
		String instagramDeviceIdServ = Utility.getInstagramDeviceIDServ(myCon);
		String instagramUserName = Utility.getInstagramProfileName(myCon);
		// Only a non-empty stored key is decrypted; an empty one stays empty, so
		// OpenHttpConnection leaves the pvtkey field out of the request body.
		if (encpwd != null) {
			if (encpwd.equalsIgnoreCase("") == false)
				encpwd = Utility.getDecryptedPvtKey(myCon, encpwd);
		}
		// The returned status is the stored Instagram id, unchanged by the server reply or by any
		// failure below.
		String status = instagramID;

		String urlString = "https://" + server + "/sc/evs/trackInstagramImport";

		InputStream is = null;

		ByteArrayOutputStream output = null;

		// Every exception is caught and dropped, so on a failed request no flag or preference
		// changes beyond what was already set.
		try {
			is = OpenHttpConnection(urlString, userid, password, instagramID,
					encpwd);
			output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read = 0;

			// read returns -1 at end of stream, so the loop copies the reply in chunks of at most
			// 8192 bytes; a 20,000-byte reply needs at least three reads.
			while ((read = is.read(buffer)) >= 0) {
				output.write(buffer, 0, read);
			}
			byte[] data = output.toByteArray();
			String value = new String(data, "UTF-8");
			// A blank or whitespace-only reply skips parsing entirely, leaving both flags as they
			// were.
			if (value != null && value.trim().equals("") == false) {
				XMLParser ObjXMLParser = new XMLParser(
						27,myCon);
				ObjXMLParser.parseDocument(value);
				String strResponse = ObjXMLParser.getResponse();
				String desc = ObjXMLParser.getForgotPassMessage();
				 SharedPreferences.Editor editor = myCon.getSharedPreferences(
						 "IDrivePrefFile", Context.MODE_PRIVATE).edit();
				// Only a SUCCESS response is inspected further. The completion case matches with
				// contains, while the quota and invalid-request cases compare the whole
				// description, ignoring case.
				if (strResponse.equalsIgnoreCase("SUCCESS")) {
					if(desc.contains("Instagram import is completed")){
						editor.putBoolean("completed", true);
						editor.commit();
						// Stores the backup status for this Instagram id, profile name and server
						// device id after the "completed" flag has been committed.
						Utility.setInstagramBackupStatusPref(myCon, false,instagramID, instagramUserName, instagramDeviceIdServ);
						isInstagrambackupinProgress = true;
						isComplete = true;
					}else if(desc.equalsIgnoreCase("Quota exceeded.")){
						// Marks the run "incomplete" and then sends the delete request in the same
						// call; the status string that deleteInstagramStatus returns is discarded.
						editor.putBoolean("incomplete", true);
						editor.commit();
						deleteInstagramStatus(instagramID);
						isInstagrambackupinProgress = true;
					}else if(desc.equalsIgnoreCase("invalid request")){
						editor.putBoolean("incomplete", true);
						editor.commit();
						isInstagrambackupinProgress = true;
					}else
						isInstagrambackupinProgress = false;
				} 
			}
		} catch (ClientProtocolException e) {

		} catch (IOException e) {
		} catch (Exception e) {

		}

		finally {
			// Closing sits in its own try so that any failure here, including is still being null
			// when no connection opened, stays inside the method.
			try {
				is.close();
				output.close();
			} catch (Exception e2) {

			}
		}

		return status;
	}
	private InputStream OpenHttpConnection(String urlString, String userid,
			String password, String instagramID, String encpwd)
			throws IOException, ClientProtocolException {

		InputStream inStream = null;

		try {

			String data = "uid=" + URLEncoder.encode(userid, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&instagram_id="
					+ URLEncoder.encode(instagramID, "UTF-8");
			if (encpwd.length() > 0) {
				data += "&pvtkey=" + URLEncoder.encode(encpwd, "UTF-8");
			}

			URL url = new URL(urlString);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();

			// The four checked exceptions from building the certificate-based socket factory are
			// each turned into an IOException carrying a localized message, so callers only handle
			// IOException.
			try {
				connection
						.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));
			} catch (CertificateException e) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException e) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));

			} catch (KeyStoreException e) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException e) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");
			// Lets the server compress the reply; the Content-Encoding check after the request
			// decides whether to unwrap it.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty(
					"User-Agent",
					(new StringBuilder("IDriveOnline-Android(")
							.append(Utility.getVersionName(myCon)).append(")"))
							.toString());
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			// writeBytes sends only the low byte of each char, which is enough here because
			// URLEncoder output is ASCII.
			wr.writeBytes(data);
			wr.flush();
			wr.close();

			inStream = connection.getInputStream();

			// check if content is GZIP compressed
			String contentEncoding = connection.getContentEncoding();
			// Wrapping in GZIPInputStream lets the caller read plain bytes whether or not the
			// server compressed the reply.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inStream = new GZIPInputStream(inStream);
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// IOExceptions keep their message, including the certificate messages thrown above. A
			// null message is replaced by the generic connection error, so callers always get
			// text.
			if (e.getMessage() != null)
				throw new IOException(e.getMessage());
			else{
				throw new IOException(myCon.getResources().getString(
					R.string.server_error_connection_msg));
			}

		}
		return inStream;

	}
	/**
	 * Posts the delete request and returns null on success or after an "INVALID SERVER ADDRESS"
	 * reply, and a localized error string otherwise. On success it shows the quota-full message
	 * and sends the file-list broadcast.
	 */
	private String deleteInstagramStatus(String instagramID) {
		SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String userid = settings.getString("username", "");
		String password = settings.getString("password", "");
		String server = settings.getString("servername", "");
		String encpwd = settings.getString("encpassword", "");
		if (encpwd != null) {
			if (encpwd.equalsIgnoreCase("") == false)
				encpwd = Utility.getDecryptedPvtKey(myCon, encpwd);
		}

		String status = null;

		String urlString = "https://" + server + "/sc/evs/deleteInstagramRequest";

		InputStream is = null;

		ByteArrayOutputStream output = null;
		try {
			is = OpenHttpConnectionToDeleteFBStatus(urlString, userid, password, instagramID, encpwd);
			output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read = 0;

			while ((read = is.read(buffer)) >= 0) {
				output.write(buffer, 0, read);
			}
			byte[] data = output.toByteArray();
			String value = new String(data, "UTF-8");

			if (value != null && value.trim().equals("") == false) {

				XMLParser ObjXMLParser = new XMLParser(
						27, myCon);
				ObjXMLParser.parseDocument(value);
				String strResponse = ObjXMLParser.getResponse();
				// The description is parsed but not used; only the response code decides the
				// branch.
				ObjXMLParser.getForgotPassMessage();
				if (strResponse.equalsIgnoreCase("SUCCESS")) {

					AppUtils.showMessage(myCon, myCon.getString(R.string.MESG_QUOTA_FULL));
					Utility.sendbroadcastForUpdateFilelist(myCon);

				} else {
					// The server address is refreshed on a separate thread; this request is not
					// retried and status stays null.
					if ((strResponse.indexOf("INVALID SERVER ADDRESS") != -1)) {

						 getServerThreadCall();

					} else

						status = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);

				}

			} else {

				status = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);

			}
		} catch (ClientProtocolException e) {

			status = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);

		} catch (IOException e) {

			// Every IOException reaching here, certificate failures included, has already been
			// rewrapped by OpenHttpConnectionToDeleteFBStatus, and it is mapped again to the same
			// no-internet message.
			status = Utility.getNoInternetErrorMessage(myCon);
				
		} catch (Exception e) {

			status = myCon.getResources().getString(R.string.ERROR_EXCEPTION);

		}

		finally {
			try {
				is.close();
				output.close();
			} catch (Exception e2) {

			}
		}

		return status;
	}
	/**
	 * Sends the same form body with the same connection settings as OpenHttpConnection and differs
	 * only in how it rewraps IOExceptions.
	 */
	private InputStream OpenHttpConnectionToDeleteFBStatus(String urlString,
			String userid, String password, String instagramID, String encpwd)
			throws IOException, ClientProtocolException {

		InputStream inStream = null;

		try {

			String data = "uid=" + URLEncoder.encode(userid, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&instagram_id="
					+ URLEncoder.encode(instagramID, "UTF-8");
			if (encpwd.length() > 0) {
				data += "&pvtkey=" + URLEncoder.encode(encpwd, "UTF-8");
			}

			URL url = new URL(urlString);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();

			try {
				connection
						.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext()));
			} catch (CertificateException e) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));

			} catch (NoSuchAlgorithmException e) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));

			} catch (KeyStoreException e) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException e) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty(
					"User-Agent",
					(new StringBuilder("IDriveOnline-Android(")
							.append(Utility.getVersionName(myCon)).append(")"))
							.toString());
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();

			inStream = connection.getInputStream();

			// check if content is GZIP compressed
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inStream = new GZIPInputStream(inStream);
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {

			// Every IOException, including the certificate ones thrown above, is replaced by the
			// no-internet message, so the original message is lost.
			throw new IOException(Utility.getNoInternetErrorMessage(myCon));

		}
		return inStream;

	}
	/**
	 * Starts a new thread for the address lookup; nothing here waits for it or reads its result.
	 */
	private void getServerThreadCall() {
		Runnable r = new Runnable() {
			@Override
			public void run() {

				SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				String username = settings.getString("username", "");
				String password = settings.getString("password", "");
				HttpUtils.getServerAddress(username, password, myCon, false);
			}
		};

		Thread myThread = new Thread(r);
		myThread.start();
	}

}
