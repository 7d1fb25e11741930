/*
 * Posts a link to Facebook feeds through the Graph API in the background. doInBackground takes the
 * token, account, download URL and message in that order, then checks connectivity.
 * shareToFacebook first reads the current token's permissions and stops with an error text on an
 * OAuth error, or on a reply that does not mention publish_stream. Otherwise it posts to the
 * user's own feed, or once for each recipient key. The outcome string is kept in result, and
 * onPostExecute tells the listener, which reads it through getResult.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;

import com.dordero.android.idriveonline.R;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that posts a share to Facebook.
 *
 */
public class FacebookShareTask extends BackgroundTask<String, Void, Void> {

	public static String friendWallType = "friend_wall";
	Context context;
	String  result;
	PostResultListener callback;
	String title;
	/**
	 * Keys are used as Graph paths for the posts: null posts to the user's own feed, and an empty
	 * map returns a "no friends selected" message without posting.
	 */
	HashMap<String,String> recipients;
	public FacebookShareTask(Context context, PostResultListener callback, String title, HashMap<String,String> recipients) {
		this.callback = callback;
		this.context = context;
		this.recipients = recipients;
		this.title = title;	
	}
	
	/**
	 * The fourth argument reaches postToFacebook as the post message. Both Graph requests use the
	 * current access token.
	 */
	private String shareToFacebook(String facebookToken, String account, String downloadURL, String imagePath) {
    	Bundle parameters = new Bundle();
		String fbShareResult= null;
		
		    try {
					GraphResponse permissions = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/permissions",
							parameters, HttpMethod.GET).executeAndWait();
					// On error, the failed request's body is parsed instead, so the "error" object
					// check below can still see it.
					fbShareResult = permissions.getError() == null ? permissions.getRawResponse()
							: String.valueOf(permissions.getError().getRequestResultBody());
					JSONObject jObj = new JSONObject(fbShareResult);
						// An error without "type", or one that does not mention OAuthException,
						// falls through to posting. Both stopping branches also stop the upload
						// service.
						if (jObj.has("error")) {
							JSONObject error = (JSONObject) jObj.get("error");
							if (error.has("type")) {
								if (error.toString().contains("OAuthException")) {
									AppUtils.stopUploadService(context);
									fbShareResult = context.getResources().getString(R.string.ERROR_FACEBOOK);
									return fbShareResult;
								}	
							}
						} else if (!jObj.toString().contains("publish_stream")){
							AppUtils.stopUploadService(context);
							fbShareResult = context.getResources().getString(R.string.ERROR_CANNOT_SHARE);
							return fbShareResult;
						}
			
		} catch (Exception parseException) {
			// an unparsable response does not stop the post
		}
		try {
			if (recipients==null) {
				return postToFacebook(null, facebookToken, account, downloadURL, imagePath);  
			}
			if (recipients.isEmpty()) {
				return context.getResources().getString(R.string.ERROR_FRIENDS_NOT_SELECTED_SHARE);
			}
			// Stops at the first post that does not return "SUCCESS" and returns its message.
			// HashMap key order is not defined, so which recipients were already posted to can
			// vary.
			for (String key : recipients.keySet()) {
					fbShareResult = postToFacebook(key, facebookToken, account, downloadURL, imagePath);
					if (!"SUCCESS".equals(fbShareResult)) {
						return fbShareResult;
					}
			}
			return fbShareResult;
		} catch (IOException | JSONException fileException) {
			fileException.printStackTrace();
			fbShareResult = AppUtils.getNoInternetMessage(context);
			return fbShareResult;
		}
  }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected Void doInBackground(String... params) {
		if (AppUtils.isInternetReachable(context)) {
			// params must hold at least four values, or indexing throws before any request is
			// made.
			result = shareToFacebook(params[0], params[1], params[2], params[3]);
		} else {
			result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}
		return null;
	}
	
	public String getResult() {
		return result;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (callback != null) {
			callback.onPostResult();
		}
	}
	public void setCallback(PostResultListener callback) {
		this.callback = callback;
	}

	String postToFacebook(String user, String facebookToken, String account, String downloadURL, String message) throws IOException, JSONException {		

		String fbShareResult = "";
    	Bundle parameters = new Bundle();
    	 // A null or blank message leaves the message field out of the post.
    	 if (message != null && !message.trim().equalsIgnoreCase("")) {
			parameters.putString("message", message);
		 }
		parameters.putString("link", downloadURL);
	    
	    parameters.putString("caption", context.getResources().getString(R.string.idrive_website));
		
		// A null user posts to "me/feed", and a key such as "123" posts to "123/feed". The result
		// is "SUCCESS" or the Graph error message.
		GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(),
				(user == null ? "me" : user) + "/feed", parameters, HttpMethod.POST).executeAndWait();
		fbShareResult = response.getError() == null ? "SUCCESS" : response.getError().getErrorMessage();
		return fbShareResult;    		 
     }
}
