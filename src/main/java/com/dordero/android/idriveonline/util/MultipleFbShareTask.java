/*
 * Posts a file link to Facebook feeds through the Graph API on a background thread. facebookShare
 * first reads the current token's permissions. On an OAuth error, or when "publish_stream" is
 * absent from the reply, it logs out and returns an error. Otherwise singleShare posts to the
 * user's own feed, or once to each selected friend's feed. The resulting text is kept for
 * getResult, and onPostExecute notifies the listener without passing it.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.os.Bundle;

import com.dordero.android.idriveonline.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipleFbShareTask extends
		AsyncTask<String, Void, Void> {

	public static String FRIEND_WALL = "friend_wall" ;
	public static String OWN_WALL = "own_wall";

	String result;
	FbShareTaskInterface activity;
	Context myCon;
	/**
	 * Keys are friend IDs used as Graph paths; null means the post goes only to the user's own
	 * feed.
	 */
	HashMap<String, String> selectedFriends;
	String type;
	public MultipleFbShareTask(Context context, FbShareTaskInterface listener, String type, HashMap<String, String> selectedFriends) {
		this.activity = listener;
		this.myCon = context;
		this.selectedFriends = selectedFriends;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();



	}

	@Override
	protected Void doInBackground(String... params) {
		if (Utility.isOnline1(myCon)) {
			// Expects four parameters in order: file name, file ID, link URL and message; the post
			// carries the link URL and the message.
			result = facebookShare(params[0], params[1], params[2], params[3]);
		} else {
			result = myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}

		return null;
	}

	public String getResult() {
		return result;
	}

	/**
	 * Replaces the listener that onPostExecute notifies.
	 */
	public void setActivity(FbShareTaskInterface listener)
	{
		this.activity = listener;
    }

	@Override
	protected void onPostExecute(Void unused)
	{
		super.onPostExecute(unused);

		if(null != activity)
			activity.onFbShareTaskCompleted();

	}

	private String facebookShare(final String fileName, String fileID, final String fileURL, final String message) {

		Bundle params = new Bundle();

		String shareResult = null;

		JSONObject obj;
		try {
			GraphResponse permissions = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/permissions",
					params, HttpMethod.GET).executeAndWait();
			// A failed request's error body is parsed in place of the raw response, so both cases
			// go through the same "error" check.
			obj = new JSONObject(permissions.getError() == null ? permissions.getRawResponse()
					: String.valueOf(permissions.getError().getRequestResultBody()));
			if (obj.has("error")) {
				JSONObject error = (JSONObject) obj.get("error");
				if (error.has("type")) {
					if (error.toString().contains("OAuthException")) {
						Utility.fbLogout(myCon);
						return myCon.getResources().getString(R.string.ERROR_FACEBOOK);
					}
				}
			} else {
				final String permission = obj.toString();
				// The check is a text search over the whole permissions JSON, and a reply without
				// "publish_stream" logs the user out and stops before posting.
				if (permission.contains("publish_stream")) {				
				} else {
					Utility.fbLogout(myCon);
					return myCon.getResources().getString(R.string.ERROR_CANNOT_SHARE);
				}

			}
		} catch (Exception e) {

		}

		try {

			// With friends selected, shareResult holds the outcome for the last friend posted to.
			if (selectedFriends == null) {
				shareResult = singleShare(null, fileName, fileID, fileURL, message);
			} else {
				Set<String> frndIds = selectedFriends.keySet();
				for (String frndId : frndIds) {
					shareResult = singleShare(frndId, fileName, fileID, fileURL, message);
				}
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException
			e.printStackTrace();
			// Each checked failure is reported with the no-internet message.
			shareResult = Utility.getNoInternetErrorMessage(myCon);
		} catch (MalformedURLException e) {
			// MalformedURLException
			e.printStackTrace();
			shareResult = Utility.getNoInternetErrorMessage(myCon);
		} catch (IOException e) {
			// IOException
			e.printStackTrace();
			shareResult = Utility.getNoInternetErrorMessage(myCon);
		} catch (JSONException e) {
			// JSONException
			e.printStackTrace();
			shareResult = Utility.getNoInternetErrorMessage(myCon);
		}

		return shareResult;
	}

	/**
	 * A blank message is left out of the parameters. Returns "SUCCESS", or Facebook's error message.
	 */
	String singleShare(String frndId, String fileName, String fileID, String fileURL, String message) throws FileNotFoundException, MalformedURLException, IOException, JSONException {
		// Posts to "me/feed" when frndId is null, and otherwise to "<frndId>/feed", using the
		// current access token.
		Bundle params2 = new Bundle();

		if (message != null && !message.trim().equalsIgnoreCase("")) {
			params2.putString("message", message);
		}

		params2.putString("link", fileURL);
		params2.putString("caption", "www.cloudbackup.example");

		GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(),
				(frndId == null ? "me" : frndId) + "/feed", params2, HttpMethod.POST).executeAndWait();
		return response.getError() == null ? "SUCCESS" : response.getError().getErrorMessage();
	}



}
