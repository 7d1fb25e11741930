/*
 * Fetches the user's referral link in the background. It posts the stored username to a referral
 * endpoint, parses the JSON reply, and keeps the link both in the task and in shared preferences.
 * It then tells the calling screen it has finished. doInBackground runs getReferalLink, which
 * opens the connection through OpenHttpConnectionForReferalLink, reads the whole body, and turns
 * each failure into a message string. onPostExecute notifies a ReferFriends or DashboardActivity,
 * which can then read getResult and getLink.
 */
package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.DashboardActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ReferFriends;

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

public class ReferalTask extends AsyncTask<String, Void, Void> {

	/** Activity notified when the task completes. */
	Activity activity;

	/**
	 * "SUCCESS" when a link was parsed, otherwise an error text; null until doInBackground has
	 * run.
	 */
	String result;
	/**
	 * Set only when the reply held a "link" field.
	 */
	String referalLink;

	public ReferalTask(Context con, Activity activity) {
		this.activity = activity;
		this.myCon = con;
	}

	Context myCon;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	public String getResult() {
		return this.result;
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
		// Activities of any other type get no callback.
		if (activity instanceof ReferFriends)
			((ReferFriends) activity).onReferalLinkTaskCompleted();
		else if (activity instanceof DashboardActivity)
			((DashboardActivity) activity).onReferalLinkTaskCompleted();
	}
	
	public void setLink(String link) {
		this.referalLink = link;
	}
	
	public String getLink() {
		return this.referalLink;
	}

	@Override
	protected Void doInBackground(String... urls) {
		this.result = this.getReferalLink();
		return null;
	}

	private String getReferalLink() {
		SharedPreferences _siteInfo = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String username = _siteInfo.getString("username", "");
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		String result = "ERROR";
		SharedPreferences.Editor editor = _siteInfo.edit();

		try {
			String strURL = "https://app.example/appjsp/LiteReferralLink.jsp";
			is = OpenHttpConnectionForReferalLink(strURL, username);
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies the stream in 8 KB chunks until read returns -1 at the end of the body.
			while (true) {
				int r = is.read(buf);
				if (r < 0)
					break;
				baos.write(buf, 0, r);
			}
			byte[] bytes = baos.toByteArray();
			String output = new String(bytes, "UTF-8");
			// A blank body is reported as no response instead of being handed to JSONObject.
			if (output.trim().equals("")) {
				result = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				JSONObject jsonResponse = new JSONObject(output);
				// If "link" is absent, getString throws before anything is stored, and the catch
				// below maps this to ERROR_NO_RESPONSE.
				setLink(jsonResponse.getString("link"));
				editor.putString("referrallink", jsonResponse.getString("link"));
				editor.commit();
				result = "SUCCESS";
			}
		} catch (ClientProtocolException cpe) {
			result = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (JSONException json_err) {
			result = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
		} catch (IOException e) {
			String errText = e.getMessage();
			// String.valueOf turns a null message into "null", so the check cannot throw and falls
			// through to the generic connection message.
			if (String.valueOf(errText).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = myCon.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception excp) {
			result = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// is or baos stays null if the connection failed; the resulting exception from close
			// is swallowed here.
			try {
				is.close();
			} catch (Exception exc) {
			}
			try {
				baos.close();
			} catch (Exception exc) {
			}
		}
		return result;
	}

	private InputStream OpenHttpConnectionForReferalLink(String urlStrDest, String username) throws IOException, ClientProtocolException {
		InputStream in = null;

		try {
			// The username is URL-encoded into a form body such as "uid=name%40mail".
			String urlParams = "uid=" + URLEncoder.encode(username, "UTF-8");
			URL url = new URL(urlStrDest);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			// Asks for gzip; the stream is unwrapped below only if the server reports gzip
			// encoding.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(urlParams);
			wr.flush();
			wr.close();

			in = urlConnection.getInputStream();
			String encodingTypeString = urlConnection.getContentEncoding();
			if ((encodingTypeString != null) && encodingTypeString.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e2) {
			String errMsg = e2.getMessage();
			if (errMsg != null) {
				throw new IOException(e2.getMessage());
			} else {
				// A null message is replaced with the localized connection error, so callers that
				// inspect getMessage always get text.
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
			}
		}
		return in;
	}
}
