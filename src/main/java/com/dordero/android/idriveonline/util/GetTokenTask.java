/*
 * Posts the stored username, password and an operation type to a fixed HTTPS endpoint and hands
 * the trimmed reply to a listener. doInBackground reads the credentials from shared preferences,
 * OpenHttpConnectionForOldAccount sends the form and returns a stream that is unwrapped when
 * gzip-encoded, and the whole body is buffered into one string. Every failure becomes a string
 * starting "ERROR:" instead of an exception, so onPostExecute always passes a string. setActivity
 * can swap the listener, and a null listener means the result is dropped.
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

public class GetTokenTask extends app.util.BackgroundTask<String, Void, String> {
	GetTokenTaskInterface getTokenTaskInterface;
	Context myCon;

	public GetTokenTask(Context myCon,
			GetTokenTaskInterface getTokenTaskInterface) {
		this.myCon = myCon;
		this.getTokenTaskInterface = getTokenTaskInterface;

	}

	public interface GetTokenTaskInterface {

		public void onGetTokenTaskCompleted(String result);

	}

	@Override
	protected String doInBackground(String... params) {

		// params[0] is sent as op_type; an empty params array throws here, before the try.
		String opType = params[0];
		String response = "";
		SharedPreferences shared = myCon.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String username = shared.getString("username", "");
		String password = shared.getString("password", "");

		String url = "https://www.cloudbackup.example/cloudbackup/desktop/getToken";

		InputStream inStream = null;
		ByteArrayOutputStream buffer = null;

		final int ioBufferSize = 1024;

		try {
			
			inStream = OpenHttpConnectionForOldAccount(url, username, password,
					opType);

			buffer = new ByteArrayOutputStream();
			byte[] ioBuffer = new byte[ioBufferSize];
			int readCount;
			while ((readCount = inStream.read(ioBuffer)) >= 0) {
				buffer.write(ioBuffer, 0, readCount);
			}

			byte data[] = buffer.toByteArray();
			// Decodes with the platform default charset, which is UTF-8 on Android.
			response = new String(data);
			// A blank body counts as a failure and gets the "ERROR:" prefix like the catch
			// branches.
			if (response.trim().equals(""))
				response = "ERROR:"
						+ Utility.getNoInternetErrorMessage(myCon);

		} catch (ClientProtocolException e) {
			response = "ERROR:"
					+ myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// String.valueOf makes a null message safe to test; refused connections are reported
			// as maintenance.
			if (String.valueOf(e.getMessage()).contains("Connection refused"))
				response = "ERROR:ACCOUNT IS UNDER MAINTENANCE";
			else
				response = "ERROR:"
						+ myCon.getResources().getString(
								R.string.server_error_connection_msg);
			
			
		} catch (Exception e) {
			response = "ERROR:"
					+ myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {

				if (inStream != null)
					inStream.close();
				if (buffer != null)
					buffer.close();
			} catch (Exception e) {
			}
		}

		// Trimming strips whitespace around the reply, so a body "OK\n" reaches the listener as
		// "OK".
		return response.trim();
	}

	public void setActivity(GetTokenTaskInterface getTokenTaskInterface) {
		this.getTokenTaskInterface = getTokenTaskInterface;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (getTokenTaskInterface != null)
			getTokenTaskInterface.onGetTokenTaskCompleted(result);
	}

	private InputStream OpenHttpConnectionForOldAccount(String urlString,
			String username, String password, String opType)
			throws IOException, ClientProtocolException {

		String data = "";
		HttpsURLConnection conn = null;

		try {
			// Produces a form such as uid=a%40b.com&pwd=...&op_type=..., every value URL-encoded.
			data = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&op_type="
					+ URLEncoder.encode(opType, "UTF-8");
			URL url = new URL(urlString);

			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty(
					"User-Agent",
					"IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			InputStream stream = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				stream = new GZIPInputStream(stream);
			}

			return stream;

		} catch (ClientProtocolException ce) {
			throw new ClientProtocolException(ce.getMessage());
		} catch (IOException e) {
			// The connection is dropped on failure only; on success it stays open while the caller
			// reads the stream.
			if (conn != null)
				conn.disconnect();
			String msg = e.getMessage();
			if (msg != null)
				throw new IOException(msg);
			else
				throw new IOException(myCon.getResources().getString(
						R.string.server_error_connection_msg));
		}
	}
}
