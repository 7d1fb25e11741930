/*
 * Posts a status text to the Twitter statuses/update endpoint with an OAuth-signed HTTPS POST,
 * using the user token and secret saved in shared preferences. doInBackground returns the parsed
 * JSON reply, or null on any failure. On an HTTP error it may clear the saved tokens or set the
 * retweet flag. onPostExecute turns the outcome into strResult: "SUCCESS", "Authenticate",
 * "retweet" or the no-response text. It then calls TweetTaskInterface.onTweetTaskCompleted, inside
 * which getResult can be read.
 */
package com.dordero.android.idriveonline.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetTask extends
		AsyncTask<String, Void, JSONObject> {
	/**
	 * Both flags are set only in the background step and read in onPostExecute, where they decide
	 * the result when the JSON is null.
	 */
	boolean clearAccessToken = false;
	boolean	 retweet = false;
	String strResult;
	Context myCon;
	SharedPreferences mSettings;
	TweetTaskInterface taskInterface;
	public TweetTask(Context myCon,TweetTaskInterface taskInterface) {

		this.taskInterface=taskInterface;
		this.myCon = myCon;
	}

	@Override
	protected JSONObject doInBackground(String... params) {

		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				"YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

		// mSettings is assigned here, and clearAccessToken depends on it, so clearAccessToken must
		// only run after this line.
		mSettings = myCon.getSharedPreferences("IDrivePrefFile", 0);

		String token = mSettings.getString("user_token", null);

		String secret = mSettings.getString("user_secret", null);
		// params[0] is the tweet text. It is sent as the form field "status", encoded as UTF-8.
		String status = params[0];

		consumer.setTokenWithSecret(token, secret);
		JSONObject json = null;
		try {
			HttpPost request = new HttpPost(
					"https://api.twitter.com/1.1/statuses/update.json");
			HttpClient client = HttpUtils.getNewHttpsClient();
			List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("status", status));
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// Replaces the request parameters with a set that turns off Expect: 100-continue, so
			// the body goes out with the headers.
			request.setParams(getParams());
			// Signing comes after setEntity because OAuth 1.0 signs form-encoded body fields too,
			// so the status text has to be attached before the signature is computed.
			consumer.sign(request);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body for status codes below 300. For others it
			// throws HttpResponseException, a ClientProtocolException whose message is the reason
			// phrase, and that message is checked below.
			String response1=client.execute(request,responseHandler);
			
			json = new JSONObject(response1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			
			// The inner try catches a NullPointerException from a null message, so failures here
			// still end with json as null.
			try {
				// An "Unauthorized" reply wipes the stored tokens, so onPostExecute reports
				// "Authenticate". A "Forbidden" reply sets the retweet flag instead.
				if(e.getMessage().equals("Unauthorized")){
					clearAccessToken();
				}else if(e.getMessage().equals("Forbidden")){
					retweet();
				}
				
			} catch (Exception e2) {
				
			}
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	
	 DefaultHttpClient getTwitterHttpClient() { 
		 final HttpParams httpParams = new BasicHttpParams();
		 HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1); 
		 HttpProtocolParams.setContentCharset(httpParams, "ISO-8859-1"); 
		 HttpProtocolParams.setUseExpectContinue(httpParams, false);
	 
	 HttpConnectionParams.setTcpNoDelay(httpParams, true);
	 HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
	 
	 final SchemeRegistry schemeRegistry = new SchemeRegistry();
	 schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); 
	 
	 final ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry); 
	 
	 return new DefaultHttpClient(ccm, httpParams); }
	 
	private void retweet() {
		retweet = true;
	}

	/**
	 * Removes both the request and user token pairs, commits the change, then raises the flag that
	 * onPostExecute turns into "Authenticate".
	 */
	void clearAccessToken() {
		SharedPreferences.Editor editor = mSettings.edit();
		editor.remove("request_secret");
		editor.remove("user_secret");
		editor.remove("user_token");
		editor.remove("request_token");
		editor.commit();
		clearAccessToken = true;
	}

	/**
	 * optString returns the fallback when "text" is absent. For example, {"id":1} gives "Bad
	 * Value", which onPostExecute treats as no response.
	 */
	private String getCurrentTweet(JSONObject avatar) {
		return avatar.optString("text", "Bad Value");
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);

		if (result != null) {

			if (getCurrentTweet(result).equals("Bad Value")) {
				strResult = myCon.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			} else {
				strResult= "SUCCESS";
			}

		} else {
			// The token-cleared flag is checked before the retweet flag, although a single
			// ClientProtocolException sets at most one of them.
			if (clearAccessToken) {
				strResult = "Authenticate";
			} else if (retweet) {
				strResult = "retweet";
			}
			else{
				strResult = myCon.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			}
			
		}
		// strResult is set before this point even when no listener was given, so getResult works
		// either way.
		if(taskInterface!=null)
		taskInterface.onTweetTaskCompleted();

	}

	public String getResult() {
		return strResult;
	}

	 /**
	  * Builds a fresh parameter set on each call, whose only setting disables Expect:
	  * 100-continue.
	  */
	 public HttpParams getParams()
	    {
	        final HttpParams httpParams = new BasicHttpParams();
	        HttpProtocolParams.setUseExpectContinue(httpParams, false);
	        return httpParams;
	    }

	 public interface TweetTaskInterface{
			public void onTweetTaskCompleted();
		}
}
