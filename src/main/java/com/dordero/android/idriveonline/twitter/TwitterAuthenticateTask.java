package com.dordero.android.idriveonline.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.util.AsyncTask;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * First step of the Twitter sign-in (OAuth 1.0a): fetches a request token, keeps it in the
 * preferences under "request_token"/"request_secret" and hands the authorization page to the
 * caller, which shows it in TwitterWebviewFragment. The page returns to CALLBACK_URL with the
 * verifier, and retrieveAccessToken stores the user token that TweetTask signs with.
 */
public class TwitterAuthenticateTask extends AsyncTask<String, Void, String> {

	static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
	static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	public static final String CALLBACK_URL = "idrivetwitter://callback";
	/** Result of a completed sign-in, as the hosts test it. */
	public static final int AUTH_SUCCESS = 10001;

	Context myCon;
	TwitterAuthenticateTaskInterface taskInterface;

	public TwitterAuthenticateTask(Context myCon, TwitterAuthenticateTaskInterface taskInterface) {
		this.myCon = myCon;
		this.taskInterface = taskInterface;
	}

	@Override
	protected String doInBackground(String... params) {
		return getAuthorizationUrl(myCon);
	}

	/**
	 * A null url means the request token could not be fetched; the web view then closes at once.
	 */
	@Override
	protected void onPostExecute(String url) {
		super.onPostExecute(url);
		if (taskInterface != null)
			taskInterface.openTwitterWebview(url);
	}

	/**
	 * Fetches a request token and returns the authorization page for it, or null on failure.
	 */
	public static String getAuthorizationUrl(Context context) {
		try {
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
			OAuthProvider provider = new CommonsHttpOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL);
			String url = provider.retrieveRequestToken(consumer, CALLBACK_URL);
			SharedPreferences.Editor editor = context.getSharedPreferences("IDrivePrefFile", 0).edit();
			editor.putString("request_token", consumer.getToken());
			editor.putString("request_secret", consumer.getTokenSecret());
			editor.commit();
			return url;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Trades the stored request token and the verifier from the callback for the user token.
	 * Returns AUTH_SUCCESS, or null on failure.
	 */
	public static Integer retrieveAccessToken(Context context, String verifier) {
		try {
			SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
			consumer.setTokenWithSecret(settings.getString("request_token", null),
					settings.getString("request_secret", null));
			OAuthProvider provider = new CommonsHttpOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL);
			provider.setOAuth10a(true);
			provider.retrieveAccessToken(consumer, verifier);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("user_token", consumer.getToken());
			editor.putString("user_secret", consumer.getTokenSecret());
			editor.remove("request_token");
			editor.remove("request_secret");
			editor.commit();
			return AUTH_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public interface TwitterAuthenticateTaskInterface {
		public void openTwitterWebview(String url);
	}
}
