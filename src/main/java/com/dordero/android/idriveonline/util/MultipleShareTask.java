/*
 * Fetches a public link for every file queued in ArrayListContainer.getFilesForShare and writes
 * each link back onto its ShareInfo, running on a background thread. multipleShare sends the
 * account's credentials and one path per request through OpenHttpConnectionForPublicLink and reads
 * the JSON reply. It stops at the first reply whose "error" flag is true and returns that reply's
 * "desc". The last outcome is kept for getResult, and onPostExecute only signals the listener.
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleShareTask extends
		AsyncTask<String, Void, Void>
{
	/**
	 * Fired on the UI thread when the task finishes; it carries no data, and the outcome is read
	 * through getResult.
	 */
	public interface MultipleShareInterface {
		public void onMultipleShareTaskCompleted();
	}
	
	String result;
	MultipleShareInterface activity;
	Context myCon;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();



	}

	public MultipleShareTask(MultipleShareInterface listener, Context context) {
		this.activity = listener;
		this.myCon = context;
	}

	@Override
	protected Void doInBackground(String... params) {

		// The execute parameters are ignored, because the files come from ArrayListContainer.
		result = multipleShare();

		return null;
	}

	public String getResult() {
		return result;
	}

	/**
	 * Replaces the listener that onPostExecute notifies.
	 */
	public void setActivity(MultipleShareInterface listener)
	{
		this.activity = listener;
    }

	@Override
	protected void onPostExecute(Void unused)
	{
		super.onPostExecute(unused);

		if(null != activity)
			activity.onMultipleShareTaskCompleted();

	}
	
	// HTTPPOST
	private String multipleShare() {
		String returnString = null;
		ByteArrayOutputStream oOut = null;
		SharedPreferences settings = null;
		InputStream oInput = null;
		// Fixed endpoint, not taken from the stored server name.
		final String destinationUrl = "https://mobile.cloudsync.example/share/getPublicLink";

		settings = myCon.getSharedPreferences("IDrivePrefFile", 0);
		String userName = settings.getString("username", "");
		String password = settings.getString("password", "");
		JSONObject response_json;

		try {

			for (ShareInfo shareInfo : ArrayListContainer.getFilesForShare()) {
				String fileName = shareInfo.filePath;

				// Closes the previous file's reply stream before opening the next, so only one
				// reply stream is open at a time.
				if (oInput != null) {
					try {
						oInput.close();
					} catch (IOException ignored) {
					}
				}
				oInput = OpenHttpConnectionForPublicLink(destinationUrl, userName, password, fileName);
				oOut = new ByteArrayOutputStream();

				byte[] buff = new byte[8 * 1024];
				int ds = 0;
				while ((ds = oInput.read(buff)) >= 0) {
					oOut.write(buff, 0, ds);
				}

				byte[] result = oOut.toByteArray();
				String str = new String(result, "UTF-8");
				// A blank reply records the no-response message and moves on to the next file; a
				// later success overwrites that message with "SUCCESS".
				if (str.trim().equals("")) {
					returnString = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
					continue;
				}

				response_json = new JSONObject(str);
				boolean error = response_json.getBoolean("error");
				// An error reply ends the loop at once, so later files get no link while earlier
				// ones keep theirs.
				if (error) {
					return response_json.getString("desc");
				}
				else {
					// For example, three files that all succeed leave "SUCCESS" as the result and
					// a link on each ShareInfo.
					returnString = "SUCCESS";
					shareInfo.link = response_json.getString("public_link");
				}
			}

		} catch (ClientProtocolException e) {
			returnString = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);

		} catch (JSONException e) {
			// Malformed JSON, or a reply missing the "error", "desc" or "public_link" key, lands
			// here.
			returnString = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
		} catch (IOException e) {
			String er = e.getMessage();
			if (er != null) {
				// "Connection refused" maps to a maintenance notice, and every other I/O failure
				// maps to the generic connection message.
				if (er.contains("Connection refused")) {
					returnString = "ACCOUNT IS UNDER MAINTENANCE";
				} else {
					returnString = myCon.getResources().getString(R.string.server_error_connection_msg);
				}
			} else {
				returnString = myCon.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			returnString = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		}

		finally {
			try {
				oInput.close();
				oOut.close();
			} catch (Exception exc) {

			}
		}
		return returnString;

	}

	/**
	 * Sends username, password and path as a URL-encoded form POST, asks for gzip and unwraps the
	 * reply when the server returns it gzip-encoded. No custom socket factory is set, so the
	 * connection's default one is used.
	 */
	private InputStream OpenHttpConnectionForPublicLink(String urlString,
			String userName, String password, String path)
			throws IOException, ClientProtocolException
	{
		InputStream in = null;

		String parm;

		HttpsURLConnection conn;

		try
		{
			parm = "username=" + URLEncoder.encode(userName, "UTF-8");
			parm += "&password=" + URLEncoder.encode(password, "UTF-8");
			parm += "&path=" + URLEncoder.encode(path, "UTF-8");

			URL url = new URL(urlString);
			conn = (HttpsURLConnection) url.openConnection();



			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			String versionName = com.dordero.android.idriveonline.util.Utility.getVersionName(myCon);
			conn.setRequestProperty("User-Agent","IDriveOnline-Android(" + versionName + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(
					conn.getOutputStream());

			wr.writeBytes(parm);
			// Flush the request to the server
			wr.flush();
			wr.close();

			in = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (null!= contentEncoding
					&& contentEncoding.equalsIgnoreCase("gzip"))
			{
				in = new GZIPInputStream(in);
			}
		}

		catch (ClientProtocolException cpe)
		{
			String str=cpe.getMessage();

			throw new ClientProtocolException(str);
		}
		catch (IOException ioe)
		{
			// A null message is replaced with the generic connection text, so callers always get a
			// message to inspect.
			String str=ioe.getMessage();
			if (str!=null)
				throw new IOException(str);
			else
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
		}
		return in;
	}

}
