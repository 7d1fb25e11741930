/*
 * Asks the Twitter API to follow a fixed account for the signed-in user and keeps the reply's
 * "following" value. onPreExecute shows a non-cancelable progress dialog. doInBackground sends an
 * OAuth-signed POST using the user token and secret from preferences. onPostExecute dismisses the
 * dialog and calls back the activity, which can then read the stored result through
 * getTwitterFollowResult.
 */
package com.dordero.android.idriveonline.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.FreeSpaceDetailsActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that asks Twitter to follow the IDriveBackup account and reads the resulting follow status
 *
 */
public class TwitterFollowGetStatusTask extends AsyncTask<String, Void, String> {
	SharedPreferences mSettings;
	Context context;
	FreeSpaceDetailsActivity activity;
	/**
	 * Starts as ""; it holds the "following" value from the reply or an error message. An empty
	 * reply or a reply without that key leaves it unchanged.
	 */
	String followStatus = "";
	ProgressDialog progressDialog = null;

	public TwitterFollowGetStatusTask(Context context,
			FreeSpaceDetailsActivity activity) {
		this.context = context;
		this.activity = activity;
		// The dialog is built in the constructor with the given context and is shown and dismissed
		// only in the UI-thread callbacks.
		progressDialog = new ProgressDialog(context);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage("Checking with Twitter...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	@Override
	protected String doInBackground(String... params) {
		followStatus = getStatusFromServer();
		return followStatus;
	}
	
	/**
	 * Returns a final value only after doInBackground has run, which is the case once the activity
	 * callback fires.
	 */
	public String getTwitterFollowResult(){
		return followStatus;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		// The dialog is dismissed before the activity is notified, so the activity callback does
		// not run while the dialog is still on screen.
		activity.onTwitterFollowGetStatusTaskCompleted();
	}
	
	/**
	 * Sends the follow request to Twitter and reads the "following" value of the response
	 * @return the follow status, the no-internet message if the request failed, or unchanged if
	 * the response was empty
	 */
	String getStatusFromServer() {
		InputStream is = null;
		String forwardUrl = "https://api.twitter.com/1.1/friendships/create.json";
		ByteArrayOutputStream bo = null;

		try {

			is = OpenHttpConnectionForReferalLink(forwardUrl);
			bo = new ByteArrayOutputStream();
			byte[] baf = new byte[8192];

			int b = 0;
			// Reads the reply in 8192-byte chunks until read returns -1, then decodes it as UTF-8.
			while ((b = is.read(baf)) >= 0) {
				bo.write(baf, 0, b);
			}

			byte[] data = bo.toByteArray();

			String responseData = new String(data, "UTF-8");
			// An empty body or a missing "following" key leaves followStatus at its previous value,
			// "" at first; a failed connection sets it to the no-internet message.
			if (responseData.trim().equals("")) {

			} else {
				JSONObject jsonObj = new JSONObject(responseData);
				followStatus = jsonObj.getString("following");
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is caught before IOException because it is a subclass. Both
			// carry the no-internet message set by OpenHttpConnectionForReferalLink.
			followStatus = e.getMessage();
		} catch (JSONException e) {
		} catch (IOException e) {
			followStatus = e.getMessage();
		} catch (Exception e) {
		} finally {
			try {
				is.close();
				bo.close();
			} catch (Exception e) {
			}
		}
		return followStatus;
	}
	/**
	 * @param strForwardURL
	 * Method used to make a signed POST request to the Twitter API
	 * @return
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private InputStream OpenHttpConnectionForReferalLink(
			String strForwardURL) throws IOException, ClientProtocolException {
		InputStream in = null;

		String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
		String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

		context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY,
				CONSUMER_SECRET);
		SharedPreferences mSettings = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		// User token and secret come from preferences and default to null when they were never
		// stored.
		consumer.setTokenWithSecret(
				mSettings.getString("user_token", null),
				mSettings.getString("user_secret", null));

		HttpClient httpClient = HttpUtils.getNewHttpsClient();
		HttpPost request = new HttpPost(strForwardURL);

		request.setHeader("User-Agent", "IDriveOnline-Android("
				+ Utility.getVersionName(context) + ")");
		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			nameValuePairs.add(new BasicNameValuePair("screen_name", "IDriveBackup"));
			nameValuePairs.add(new BasicNameValuePair(
					"follow", "true"));
			// The form body is attached before signing because OAuth 1.0 signatures cover
			// form-encoded body parameters.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
					nameValuePairs, "UTF-8");
			request.setEntity(entity);

			try {
				// Signing failures stop the request before it is sent.
				consumer.sign(request);
			} catch (OAuthMessageSignerException e) {
				throw new IOException(e.getMessage());
			} catch (OAuthExpectationFailedException e) {
				throw new IOException(e.getMessage());
			} catch (OAuthCommunicationException e) {
				throw new IOException(e.getMessage());
			}

			// The reply body stream is returned without checking the HTTP status, so an error
			// reply is parsed like any other.
			HttpResponse response = httpClient.execute(request);
			in = response.getEntity().getContent();

		} catch (ClientProtocolException e) {
			// Any transport or signing failure is replaced by the no-internet message, so the
			// original cause is not passed to getStatusFromServer.
			throw new ClientProtocolException(
					Utility.getNoInternetErrorMessage(context));

		} catch (IOException e) {

			throw new IOException(Utility.getNoInternetErrorMessage(context));

		}

		return in;
	}
}
