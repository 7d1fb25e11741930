/*
 * Sends a user's credentials and an action type to a server over HTTPS, reads a JSON reply, and
 * saves one returned flag in shared preferences. The caller runs the task with four strings in
 * this order: URL, uid, pwd, type. onPreExecute shows a loading dialog. doInBackground calls
 * updateLikeStatusToServer, which also records the type in strType. onPostExecute dismisses the
 * dialog and uses strType to pick the activity callback, so that callback runs only after strType
 * has been set.
 */
package com.dordero.android.idriveonline.twitter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.FreeSpaceDetailsActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;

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

public class FB_TwitterLiketask extends AsyncTask<String, Void, String> {

	Context context;
	/**
	 * Starts as "" and is replaced by whatever doInBackground returns, which can be null.
	 */
	String result = "";
	FreeSpaceDetailsActivity activity;
	/**
	 * Written during the background step and read in onPostExecute. A type that matches neither
	 * known value leaves the activity without any callback.
	 */
	String strType = "";
	ProgressDialog progressDialog = null;

	public FB_TwitterLiketask(Context context, FreeSpaceDetailsActivity activity) {
		this.context = context;
		this.activity = activity;
		progressDialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage(context.getResources().getString(
				R.string.MESG_LOADING));
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		return result = updateLikeStatusToServer(params);
	}

	public String getResult() {
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		// The comparison ignores case, so "facebooklike" also reaches onFBLikeTaskComplted.
		if (strType.equalsIgnoreCase("FACEBOOKLIKE")) {
			activity.onFBLikeTaskComplted();
		}
		if (strType.equalsIgnoreCase("TWITTERFOLLOW")) {
			activity.onTwitterFollowTaskComplted();
		}
	}

	/**
	 * Reading params[1] to params[3] happens outside the try, so an array shorter than four
	 * elements throws instead of returning null. Inside the try, any exception, a blank body, or
	 * an unknown type makes the method return null.
	 */
	String updateLikeStatusToServer(String[] params) {
		String value = null;
		String uid = params[1];
		String pwd = params[2];
		strType = params[3];
		String url = params[0];
		InputStream inputStream = null;
		ByteArrayOutputStream outputstream = null;
		SharedPreferences settings = context.getSharedPreferences(
				"IDrivePrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		try {
			inputStream = OpenHttpConnectionForReferalLink(url, uid, pwd,
					strType);
			outputstream = new ByteArrayOutputStream();
			byte[] bytes = new byte[8192];
			int len = 0;
			// read returns -1 only at end of stream, so a zero-length read keeps the loop going.
			while ((len = inputStream.read(bytes)) >= 0) {
				outputstream.write(bytes, 0, len);
			}
			bytes = outputstream.toByteArray();
			String respMessage = new String(bytes, "UTF-8");
			// A blank body returns null before any parsing, and the stored preferences are left
			// unchanged.
			if (respMessage.trim().equals("")) {
				return value;
			}
			JSONObject object = new JSONObject(respMessage);
			// For TWITTERFOLLOW, the reply's "twfollow" value is returned and stored under the key
			// "twitterfollow". For FACEBOOKLIKE, "fblike" is used for both. If the expected key is
			// missing, a JSONException is raised and the method returns null.
			if (strType.equalsIgnoreCase("TWITTERFOLLOW")) {
				value = object.getString("twfollow").toString();
				editor.putString("twitterfollow", object.getString("twfollow")
						.toString());
				editor.commit();
			} else if (strType.equalsIgnoreCase("FACEBOOKLIKE")) {
				value = object.getString("fblike").toString();
				editor.putString("fblike", object.getString("fblike")
						.toString());
				editor.commit();
			}
		} catch (ClientProtocolException cpe) {
		} catch (JSONException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			// Exceptions thrown while closing are ignored, so cleanup never changes the returned
			// value.
			try {
				inputStream.close();
				outputstream.close();
			} catch (Exception e) {
			}
		}
		return value;
	}

	/**
	 * Builds a UTF-8 URL-encoded form body. For example, uid "a b", pwd "x&y" and type "T" give
	 * "uid=a+b&pwd=x%26y&type=T". The method returns the response stream, unwrapped from gzip when
	 * the server says it is compressed.
	 */
	private InputStream OpenHttpConnectionForReferalLink(String strURL,
			String uid, String pwd, String type) throws IOException,
			ClientProtocolException {
		try {
			String postMessage = "";
			/* forms the post parameter string */
			postMessage = "uid=" + URLEncoder.encode(uid, "UTF-8");
			postMessage += "&pwd=" + URLEncoder.encode(pwd, "UTF-8");
			postMessage += "&type=" + URLEncoder.encode(type, "UTF-8");

			HttpsURLConnection httpConn;

			URL url = new URL(strURL);
			httpConn = (HttpsURLConnection) url.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");

			httpConn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(context) + ")");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(
					httpConn.getOutputStream());
			// After URL encoding the body is pure ASCII, so writeBytes writes each character as
			// exactly one byte.
			wr.writeBytes(postMessage);
			wr.flush();
			wr.close();
			// This call sends the request. HttpURLConnection throws an IOException here for error
			// status codes, so such replies never reach the caller as a stream.
			InputStream is = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();
			// Asking for gzip does not guarantee it, so the stream is wrapped only when the
			// Content-Encoding header says gzip.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(is);
			}
			return is;
		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			// An IOException with no message is replaced by one carrying the localized
			// connection-error text, so callers always get a message.
			String message = ioe.getMessage();
			if (message != null) {
				throw new IOException(message);
			}
			throw new IOException(
					context.getResources().getString(
							R.string.server_error_connection_msg));
		}
	}
}
