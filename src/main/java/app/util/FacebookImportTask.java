/*
 * Polls a server over HTTPS for the progress of Facebook imports and records a status string per
 * Facebook id in preferences. doInBackground calls trackImport once for each id in the list.
 * trackImport posts credentials through openTrackConnection, parses the XML reply with
 * ResponseParser and saves "completed", "started", "incomplete" or an empty value under that id.
 * On a quota reply it first calls sendDeleteRequest. The importing, importCompleted and done flags
 * are shared between the background and UI callbacks; onPreExecute resets them, and onPostExecute
 * uses importCompleted and the stored statuses to choose between a quota toast and a file list
 * refresh.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * doInBackground always returns null, so onPostExecute always receives a null result.
 */
public class FacebookImportTask extends BackgroundTask<String, Void, String> {
	Context context;
	/**
	 * Set true when doInBackground starts, then overwritten by each trackImport call that gets a
	 * SUCCESS reply, so the last such id decides its final value.
	 */
	boolean importing = false;
	/**
	 * Only ever set to true during a run, so one completed id among many is enough to request a
	 * refresh.
	 */
	private boolean importCompleted;
	/**
	 * Holds the last value returned by trackImport, which is simply the id it was given.
	 */
	String result;
	boolean done;
	private ArrayList<String> facebookIds;
	private String pendingStatus = "";

	// Constructor Definition
	public FacebookImportTask(Context context, ArrayList<String> ids) {
		this.context = context;
		this.facebookIds = ids;
	}

	/**
	 * Returns the response stream of a POST to the track URL; the caller must close it. Example:
	 * fbid "a", list [a, b], empty key gives
	 * uid=…&pwd=…&facebook_id=a&facebook_id=a&facebook_id=b.
	 */
	private InputStream openTrackConnection(String server, String userId,
			String password, String fbid, String pvtKey) throws IOException {
		String query = "";
		try {
			query = "uid=" + URLEncoder.encode(userId, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8")
					+ "&facebook_id=" + URLEncoder.encode(fbid, "UTF-8");
			for (int i = 0; i < facebookIds.size(); i++) {
				query += "&facebook_id="
						+ URLEncoder.encode(facebookIds.get(i), "UTF-8");
			}
			// pvtKey must not be null, since length() is called on it; pvtkey is sent only when
			// the key is non-empty.
			if (pvtKey.length() > 0) {
				query += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}

			URL url = new URL(server);
			HttpsURLConnection urlConnection;
			urlConnection = (HttpsURLConnection) url.openConnection();

			// All four security exceptions from building the socket factory become one IOException
			// with the same localized message, so callers see a single failure type.
			try {
				urlConnection
						.setSSLSocketFactory(AppUtils
								.getSslSocketFactory(this.context
										.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
			
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			DataOutputStream wr = null;
			try {
				wr = new DataOutputStream(
						urlConnection.getOutputStream());
				// writeBytes keeps only the low byte of each char, which is enough here because
				// URLEncoder output is ASCII.
				wr.writeBytes(query);
				wr.flush();
			} catch (IOException e) {
				// The connection is released before the write error is rethrown; the finally block
				// still closes the stream.
				urlConnection.disconnect();
				throw e;
			} finally {
				if (wr != null) {
					wr.close();
				}
			}

			// HttpURLConnection sends the request here and throws IOException when the server
			// answers with an error status.
			InputStream in = urlConnection.getInputStream();
			String encoding = urlConnection.getContentEncoding();
			// The body is unwrapped only when the server reports gzip (compared ignoring case),
			// because gzip was only offered in Accept-Encoding, not required.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// A null message is replaced by the localized connection error, so callers that
			// inspect the message always get a string.
			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(this.context.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * Builds the same kind of POST as the track request, but with only the single facebook_id.
	 */
	private InputStream openDeleteConnection(String server, String userId,
			String password, String fbid, String pvtKey) throws IOException {
		String query = "";
		try {
			query = "uid=" + URLEncoder.encode(userId, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8")
					+ "&facebook_id=" + URLEncoder.encode(fbid, "UTF-8");
			if (pvtKey.length() > 0) {
				query += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}
			URL url = new URL(server);
			HttpsURLConnection urlConnection;
			urlConnection = (HttpsURLConnection) url.openConnection();

			try {
				urlConnection
						.setSSLSocketFactory(AppUtils
								.getSslSocketFactory(this.context
										.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(this.context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
			
			urlConnection.setUseCaches(false);

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			DataOutputStream wr = null;
			try {
				wr = new DataOutputStream(
						urlConnection.getOutputStream());
				wr.writeBytes(query);
				wr.flush();
			} catch (IOException e) {
				urlConnection.disconnect();
				throw e;
			} finally {
				if (wr != null) {
					wr.close();
				}
			}

			InputStream in = urlConnection.getInputStream();
			String encoding = urlConnection.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(this.context.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * Returns null on SUCCESS or on an invalid server address; otherwise returns a message
	 * describing the failure. On SUCCESS the id's stored status is cleared and the file list is
	 * notified.
	 */
	private String sendDeleteRequest(String fbid) {
		InputStream is = null;
		String result = null;
		SharedPreferences sp = AppPrefs.getPreferences();
		String username = sp.getString("username", "");
		String password = sp.getString("password", "");
		String server = sp.getString("servername", "");
		String pvtKey = sp.getString("encpassword","");
		// A non-empty stored key is encrypted before it is sent; an empty key stays empty, so no
		// pvtkey parameter is added.
		if(pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
			pvtKey = AppUtils.encryptPassword(context, pvtKey);
		}
		
		server = "https://" + server
				+ "/sc/evs/deleteFacebookRequest";

		try {
			is = openDeleteConnection(server, username, password, fbid,pvtKey);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] bytes = new byte[8192];
			// Reads in 8192-byte chunks until read returns -1, collecting the whole body before
			// decoding it as UTF-8.
			for (int read; (read = is.read(bytes)) >= 0;) {
				bos.write(bytes, 0, read);
			}
			byte[] data = bos.toByteArray();
			String r = new String(data, "UTF-8");
			if (r.trim().equals("")) {
				result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				ResponseParser rp = null;
				rp = new ResponseParser(20, this.context);
				rp.parseXmlString(r);
				String statusResponse = rp.getStatusResponse();
				String status = rp.getSuccessDesc();
				if (statusResponse.equalsIgnoreCase("SUCCESS")) {				
					AppUtils.saveStringPreference(context, fbid, "");
					AppUtils.notifyFileListUpdated(context);
				} else if (statusResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
					// relogin is asynchronous, so this method returns before the server address is
					// refreshed.
					relogin();
				} else {
					result = this.context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
			}
			is.close();
			bos.close();
		} catch (ClientProtocolException e) {
			result = context.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// The "Connection refused" check only works because openDeleteConnection passes
			// non-null messages through unchanged.
			if(e.getMessage() != null && e.getMessage().contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception excp) {
			result = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// If opening failed, is is still null and close throws; that exception is swallowed
			// here.
			try {
				is.close();
			} catch (Exception e) {

			}
		}
		return result;
	}

	/**
	 * Always returns fbid. Any failure, blank body or non-SUCCESS reply leaves the stored status
	 * and the flags unchanged.
	 */
	private String trackImport(String fbid) {
		InputStream is = null;
		SharedPreferences sp = AppPrefs.getPreferences();
		String username = sp.getString("username", "");
		String password = sp.getString("password", "");
		String server = sp.getString("servername", "");
		String pvtKey = sp.getString("encpassword","");
		if(pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
			pvtKey = AppUtils.encryptPassword(context, pvtKey);
		}		
		server = "https://" + server + "/sc/evs/trackFacebookImport";

		try {
			is = openTrackConnection(server, username, password, fbid, pvtKey);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] bytes = new byte[8192];
			for (int read; (read = is.read(bytes)) >= 0;) {
				bos.write(bytes, 0, read);
			}
			byte[] data = bos.toByteArray();
			String r = new String(data, "UTF-8");
			if (r.trim().equals("")) {
				// Empty response: the stored status stays as it is
			} else {
				ResponseParser rp = null;
				rp = new ResponseParser(20, this.context);
				rp.parseXmlString(r);
				String statusResponse = rp.getStatusResponse();
				String status = rp.getSuccessDesc();
				if (statusResponse.equalsIgnoreCase("SUCCESS")) {
					// The status text is matched in order: containing the completion phrase, then
					// the quota text exactly, then "invalid request", and anything else counts as
					// still running.
					if (status.contains("Facebook import is completed")) {
						AppUtils.saveStringPreference(context, fbid, "completed");
						importing = true;
						importCompleted = true;
					} else if (status.equalsIgnoreCase("Quota exceeded.")) {
						// Quota is full: drop the import request
						String qdelres = sendDeleteRequest(fbid);
						// This must follow sendDeleteRequest, because a successful delete stores
						// "" for this id, which would otherwise overwrite "incomplete".
						AppUtils.saveStringPreference(context, fbid, "incomplete");
						importing = true;
					} else if(status.equalsIgnoreCase("invalid request")) {
						AppUtils.saveStringPreference(context, fbid, "");
						importing = true;
					} else {
						AppUtils.saveStringPreference(context, fbid, "started");
						// Marks that at least this id is still in progress; a later id in the loop
						// can set importing back to true.
						importing = false;
					}
				}
			}
			is.close();
			bos.close();
		} catch (ClientProtocolException e) {
			// ignored, the status is checked again on the next run
		} catch (IOException e) {
			// ignored, the status is checked again on the next run
		} catch (Exception excp) {
			// ignored, the status is checked again on the next run
		} finally {
			try {
				is.close();
			} catch (Exception e) {

			}
		}
		return fbid;
	}

	/**
	 * Looks up the server address again on a new thread using the stored credentials; nothing
	 * waits for it to finish.
	 */
	private void relogin() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = AppPrefs.getPreferences();
				String username = sp.getString("username", "");
				String password = sp.getString("password", "");
				HttpUtils.getServerAddress2(username, password,
						context, false);
			}
		};
		new Thread(runnable).start();
	}
	
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Clears the flags before the background loop starts, so results from an earlier run cannot
      // leak in.
      this.done = false;
      this.importing = false;
      this.importCompleted = false;
    }

    // Checks the import status of every Facebook id
    @Override
    protected String doInBackground(String... params) {
      this.importing = true;
      // Ids are checked one after another, each with its own network round trip.
      for (int i = 0; i < this.facebookIds.size(); i++) {
        this.result = trackImport(this.facebookIds.get(i));
      }
      this.done = true;

      return null;	
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      this.done = true;

      boolean needRefresh = false;
      // Counts the ids that AppUtils reports as stored with status "started".
      int nFbid = AppUtils.findFacebookIdsByType(this.context, "started").size();

      // While any import is pending, incomplete ids are left untouched, and a refresh happens only
      // if something completed in this run.
      if (nFbid > 0) { // Some import are in pending status
        if (this.importCompleted) {
          needRefresh = true;
        }
      } else {// No import is pending
        int nIncompleteFbid = AppUtils.findFacebookIdsByType(this.context, "incomplete").size();
        // Example: a completed, b incomplete, none started. The quota toast shows, b is cleared,
        // and no refresh happens even though importCompleted is true.
        if(nIncompleteFbid > 0) { // Have incomplete import
        	Toast.makeText(this.context, R.string.MESG_QUOTA_FULL, Toast.LENGTH_SHORT).show();        	
        	for (String id : AppUtils.findFacebookIdsByType(this.context, "incomplete")) {
        		// Clearing each incomplete id means the quota message is not shown again on the
        		// next run.
        		AppUtils.saveStringPreference(context, id, "");
        	}
        } else if (this.importCompleted) {
          needRefresh = true;
        }
      }

      if (needRefresh) {
          AppUtils.notifyFileListUpdated(context);
      }
    }

}
