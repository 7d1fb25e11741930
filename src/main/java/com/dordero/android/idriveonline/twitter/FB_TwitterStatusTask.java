/*
 * Fetches four status values for a user from a server over HTTPS with a POST of uid and pwd, then
 * notifies the activity. The caller runs the task with URL, uid and pwd. A non-cancelable loading
 * dialog is shown while getStatusFromServer runs. That method fills the status fields and returns
 * "SUCCESS" or an error text, which is kept in result. onPostExecute always calls
 * onFB_TwitterStatusTaskCompleted, which can then read getResult and the status getters.
 */
package com.dordero.android.idriveonline.twitter;

import android.app.ProgressDialog;
import android.content.Context;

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

public class FB_TwitterStatusTask extends AsyncTask<String, Void, String> {

	Context context;
	String result = "";
	FreeSpaceDetailsActivity activity;
	/**
	 * These fields stay "" until the JSON is parsed. Keys are read in order, so if "twfollow" is
	 * missing the Facebook value is already set while the later ones remain "".
	 */
	String strStatusofFacebook = "";
	String strStatusofTwitter = "";
	String strStatusofinstallMobile = "";
	String strStatusofinstallDesktop = "";
	ProgressDialog progressDialog = null;

	public FB_TwitterStatusTask(Context context, FreeSpaceDetailsActivity activity) {
		this.context = context;
		this.activity = activity;
		progressDialog = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage(context.getResources().getString(
				R.string.MESG_LOADING));
		// The dialog cannot be dismissed by the user, so it stays up until onPostExecute.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected String doInBackground(String... params) {
		return result = getStatusFromServer(params);
	}

	public String getFBLikeResult() {
		return strStatusofFacebook;
	}

	public String getTwitterFollowResult() {
		return strStatusofTwitter;
	}
	public String getinstallDesktop() {
		return strStatusofinstallDesktop;
	}

	public String getResult() {
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// An IllegalArgumentException from dismiss, such as when the dialog's window is no longer
		// attached, is ignored so the activity callback still runs.
		try{
			progressDialog.dismiss();
		}catch(IllegalArgumentException e){
			
		}
		
		
		activity.onFB_TwitterStatusTaskCompleted();
	}

	/**
	 * Expects params as URL, uid, pwd. It never returns null: it returns "SUCCESS", one of the
	 * resource error texts, or the maintenance message, so callers can compare the result against
	 * "SUCCESS".
	 */
	String getStatusFromServer(String[] params) {
		String value = null;
		String uid = params[1];
		String pwd = params[2];
		String url = params[0];
		InputStream inputStream = null;
		ByteArrayOutputStream outputstream = null;

		try {

			inputStream = OpenHttpConnectionForReferalLink(url, uid, pwd);
			outputstream = new ByteArrayOutputStream();
			byte[] bytes = new byte[8192];
			int len = 0;
			while ((len = inputStream.read(bytes)) >= 0) {
				outputstream.write(bytes, 0, len);
			}
			bytes = outputstream.toByteArray();
			String respMessage = new String(bytes, "UTF-8");
			// A blank body is reported as no response rather than being passed on to the JSON
			// parser.
			if (respMessage.trim().equals("")) {
				value = context.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
				return value;
			}
			JSONObject object = new JSONObject(respMessage);
			// All four keys are required. Any missing one raises a JSONException, which is
			// reported with the no-response text.
			strStatusofFacebook = object.getString("fblike").toString();
			strStatusofTwitter = object.getString("twfollow").toString();
			strStatusofinstallMobile = object.getString("mobile").toString();
			strStatusofinstallDesktop = object.getString("desktop").toString();
			// "SUCCESS" is set only after all four fields have been read.
			value = "SUCCESS";

		} catch (ClientProtocolException cpe) {
			value = context.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (JSONException e) {
			value = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
		} catch (IOException e) {
			String message = e.getMessage();
			// String.valueOf turns a null message into "null", so the check cannot throw. A
			// message such as "Connection refused" maps to the maintenance text, and any other
			// message maps to the connection-error text.
			if (String.valueOf(message).contains("Connection refused")) {
				value = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				value = context.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			value = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				inputStream.close();
				outputstream.close();
			} catch (Exception e) {
			}
		}
		return value;
	}

	/**
	 * Same request steps as the like task, but the form body has only uid and pwd. For example,
	 * "uid=a&pwd=b".
	 */
	private InputStream OpenHttpConnectionForReferalLink(String strURL,
			String uid, String pwd) throws IOException,
			ClientProtocolException {
		try {
			String postMessage = "";
			/* forms the post parameter string */
			postMessage = "uid=" + URLEncoder.encode(uid, "UTF-8");
			postMessage += "&pwd=" + URLEncoder.encode(pwd, "UTF-8");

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
			wr.writeBytes(postMessage);
			wr.flush();
			wr.close();
			InputStream is = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(is);
			}
			return is;
		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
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
