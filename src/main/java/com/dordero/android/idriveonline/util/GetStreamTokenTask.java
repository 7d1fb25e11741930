/*
 * Asks the user's storage server for a streaming token for one file while the caller shows a
 * progress dialog. doInBackground takes the path, MIME type and thumb flag, and getToken reads
 * credentials, private key and server address from shared preferences, posts them through
 * OpenHttpConnectionForMoveFiles and parses the XML reply. On success the token field is filled
 * from the first parsed entry. onPostExecute hides the dialog and hands the status, token and file
 * details to the GetTokenInterface callback. An "INVALID SERVER ADDRESS" reply also starts a
 * separate thread that refreshes the stored server address.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.TimeLineViewPagerActivity;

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

public class GetStreamTokenTask extends AsyncTask<String, Void, String> {
	String result;
	GetTokenInterface activity;
	Context myCon;
	private String strSyncEnabled = "";
	private String token;
	private String mime, fileName, fullPath, thumb;
	/**
	 * "1" selects the sync account's server and credentials when sync is enabled, and it also
	 * keeps the request out of the dedup form; the value is passed back unchanged to the callback.
	 */
	public String isFromSync = "0";
	/**
	 * Sent as device_id only when the dedup form of the request is built.
	 */
	private String deviceServerID;
	/**
	 * Only matters in the dedup form: true sends the path as given instead of the converted dedup
	 * path.
	 */
	private boolean isFromTimeline=false;

	/**
	 * Leaves isFromSync at "0", deviceServerID null and isFromTimeline false.
	 */
	public GetStreamTokenTask(Context myCon, GetTokenInterface activity) {

		this.activity = activity;
		this.myCon = myCon;
	}

	public GetStreamTokenTask(Context myCon, GetTokenInterface activity,
			String isFromsync, String deviceServerID) {

		this.activity = activity;
		this.myCon = myCon;
		this.isFromSync = isFromsync;
		this.deviceServerID = deviceServerID;
	}

	public GetStreamTokenTask(Context myCon, GetTokenInterface activity,
							  String isFromsync, String deviceServerID,boolean isFromTimeline) {

		this.activity = activity;
		this.myCon = myCon;
		this.isFromSync = isFromsync;
		this.deviceServerID = deviceServerID;
		this.isFromTimeline=isFromTimeline;
	}

	public String getResult() {
		return result;
	}

	public void setActivity(GetTokenInterface activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {

		// Expects at least three params: full path, MIME type, and a thumb flag where "y" requests
		// an mp4 stream; fewer throw ArrayIndexOutOfBoundsException.
		fullPath = params[0];
		mime = params[1];
		thumb = params[2];
		// "/Photos/a.jpg" gives "a.jpg"; a path with no slash gives lastIndexOf -1, plus 1 is 0,
		// so the whole string is kept.
		fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
		// Kept in the field as well so getResult can return it after the task finishes.
		result = getToken();
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.showDailogStreaming();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		activity.removeDailogStreaming();
		// result is "SUCCESS", another status from the parser, or a resource error message; token
		// stays null unless a SUCCESS reply carried one.
		if (activity != null) {
			if(activity instanceof  TimeLineViewPagerActivity){
				activity.streamingFile(result, mime, token, fileName, thumb, isFromSync);
			}else {
				activity.streamingFile(result, mime, token, fileName, thumb, isFromSync);
			}
		}
	}

	/**
	 * Returns a status string rather than throwing: every exception is mapped to a resource
	 * message, and on success the token field is set as a side effect.
	 */
	String getToken() {
		String response = "";
		SharedPreferences shared = myCon.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String username = shared.getString("username", "");
		String password = shared.getString("password", "");
		String encpvtkey = shared.getString("encpassword", "");
		String serverName;
		strSyncEnabled = shared.getString("syncEnabled", "");
		
		
		// An empty stored key stays empty, which later makes the request omit the pvtkey field.
		String decPvtKey=encpvtkey;
		
		  if(encpvtkey!=null && !encpvtkey.equalsIgnoreCase("") ){
		    	decPvtKey =Utility.getDecryptedPvtKey(myCon.getApplicationContext(),encpvtkey);
		    }	

		// Sync credentials and sync server are used only when sync is enabled and isFromSync is
		// "1"; every other case uses the main server with the main credentials.
		if (strSyncEnabled.equals("YES")) {
			if (isFromSync.equalsIgnoreCase("1")) {
				serverName = shared.getString(
						"idrive_sync_server_address", "");
				username = shared.getString(
						"idrivesync_username", "");
				password = shared.getString(
						"idrivesync_password", "");
			} else {
				serverName = shared.getString("servername",
						"");
			}
		} else {
			serverName = shared.getString("servername", "");
		}

		String url = "https://" + serverName + "/sc/evs/getStreamToken";
		InputStream inStream = null;
		ByteArrayOutputStream buffer = null;

		final int ioBufferSize = 8 * 1024;

		try {
			inStream = OpenHttpConnectionForMoveFiles(url, username, password,
					decPvtKey, fullPath, isFromSync);

			buffer = new ByteArrayOutputStream();
			byte[] ioBuffer = new byte[ioBufferSize];
			int readCount;
			// read returns -1 at end of stream, so the loop copies every chunk into the buffer
			// until then.
			while ((readCount = inStream.read(ioBuffer)) >= 0) {
				buffer.write(ioBuffer, 0, readCount);
			}

			byte data[] = buffer.toByteArray();
			response = new String(data, "UTF-8");
			// A blank body becomes the no-response message, and the parser is skipped.
			if (response.trim().equals(""))
				response = myCon.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			else {
				XMLParser xmlpar = new XMLParser(8, myCon);
				xmlpar.parseDocument(response);
				// The raw XML is replaced by the parser's status, so the caller never sees the
				// body itself.
				response = xmlpar.getResponse();

				if (response.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> fList;
					fList = xmlpar.getTotalList();
					// Only entry 0 is used; an empty list leaves token unchanged.
					for (int i = 0; i < fList.size(); i++) {
						if (i == 0) {
							Hashtable<String, String> hash = fList.get(i);
							token = hash
									.get("token");
						}

					}
				}
				else if (response
						.indexOf("INVALID SERVER ADDRESS") != -1) {
					// Runs without waiting; this call still returns the error status, so a retry
					// has to come from the caller.
					getServerThreadCall();
				}
			}

		} catch (ClientProtocolException e) {
			response = myCon.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so the check cannot throw; a
			// refused connection is reported as maintenance.
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				response = "ACCOUNT IS UNDER MAINTENANCE";
			else
				response = myCon.getResources().getString(
						R.string.server_error_connection_msg);
		} catch (Exception e) {
			response = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Closing failures are ignored so they cannot replace the status already computed.
			try {

				if (inStream != null)
					inStream.close();
				if (buffer != null)
					buffer.close();

			} catch (Exception e) {
			}
		}
		return response;
	}

	/**
	 * Returns the open response stream, wrapped in a GZIPInputStream when the server compressed
	 * it; the caller must read and close it. Any failure is rethrown as IOException with a
	 * non-null message.
	 */
	private InputStream OpenHttpConnectionForMoveFiles(String urlString,
			String username, String password, String pvtKey, String filePath,
			String fromSync) throws IOException, ClientProtocolException {

		String data = "";

		String filePathforDedupUsers = "";

		try {

			// Dedup form: the server is reported as dedup ("yes") and the request is not for sync;
			// it adds device_id and, unless from the timeline, a converted path.
			if (Utility.isDedubServer(myCon).equalsIgnoreCase("yes") && (!fromSync.equalsIgnoreCase("1"))) {
				filePathforDedupUsers = Utility.getFilePathforDedupUsers(filePath);
				// URLEncoder gives form encoding, so a username "a b@c" is sent as "a+b%40c".
				data = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="+ URLEncoder.encode(password, "UTF-8") + "&device_id=" + URLEncoder.encode(deviceServerID, "UTF-8") ;
				if(isFromTimeline){
					data += "&p="+ URLEncoder.encode(filePath, "UTF-8");
				}else{
					data += "&p="+ URLEncoder.encode(filePathforDedupUsers, "UTF-8");
				}
			} else {
				data = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="+ URLEncoder.encode(password, "UTF-8") + "&p="+ URLEncoder.encode(filePath,"UTF-8");
			}
			// Assumes a non-null key; getToken passes the stored value, which defaults to "".
			if (!pvtKey.equals(""))
				data += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			// Case-insensitive, so "Y" also adds mp4_stream=yes.
			if (thumb.equalsIgnoreCase("y"))
				data += "&mp4_stream=" + URLEncoder.encode("yes", "UTF-8");
			  
			URL url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				// All four certificate and key errors become the same IOException; getToken then
				// shows its connection message, since this text does not contain "Connection
				// refused".
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			
			conn.setRequestMethod("POST");
			// gzip is only requested; the stream is unwrapped below only when the Content-Encoding
			// header says gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty(
					"User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(myCon)
							+ ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// writeBytes sends the low byte of each char, which is enough here because the
			// URL-encoded body is plain ASCII.
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			// For an HTTP error status this throws IOException, which the handler below rethrows.
			InputStream stream = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				stream = new GZIPInputStream(stream);
			}

			return stream;

		} catch (ClientProtocolException ce) {
			throw new ClientProtocolException(ce.getMessage());
		} catch (IOException e) {
			// Guarantees a non-null message so getToken's "Connection refused" check has text to
			// inspect.
			String msg = e.getMessage();
			if (msg != null)
				throw new IOException(msg);
			else
				throw new IOException(myCon.getResources().getString(
						R.string.server_error_connection_msg));
		}
	}
	
	

	/**
	 * Same choice as getToken: sync credentials only for an enabled sync request; the thread is
	 * not joined or tracked.
	 */
	private void getServerThreadCall() {
		Runnable decode_runnable = new Runnable() {

			@Override
			public void run() {
				SharedPreferences shared = myCon.getSharedPreferences(
						"IDrivePrefFile", Context.MODE_PRIVATE);
				if (strSyncEnabled.equals("YES") && isFromSync.equalsIgnoreCase("1")) {
					String sync_username = shared.getString("idrivesync_username", "");
					String sync_password = shared.getString("idrivesync_password", "");
					HttpUtils.getServerAddress(sync_username, sync_password, myCon,true);
				} else {
					String username = shared.getString("username", "");
					String password = shared.getString("password", "");
					HttpUtils.getServerAddress(username, password, myCon,false);
				}
			}
		};
		Thread decode_thread = new Thread(decode_runnable);
		decode_thread.start();
		
	}

}
