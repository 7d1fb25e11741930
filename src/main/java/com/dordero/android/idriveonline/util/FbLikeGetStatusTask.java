/*
 * Asks the Facebook Graph API, in the background, whether the current user likes a page and keeps
 * the "next" link from the reply's paging object as the like status. doInBackground runs the
 * request through a GET helper that sends the current access token, then onPostExecute hands
 * control back to FbLikeActivity through goBackOrFinish. The status stays in a field that
 * getFBLikeResult returns once the task has run.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;

import com.facebook.AccessToken;
import com.dordero.android.idriveonline.FbLikeActivity;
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

public class FbLikeGetStatusTask extends AsyncTask <String, Void, String> {

	FbLikeActivity activity;
	Context context;
	/**
	 * Empty until a reply carrying paging.next is parsed; any failure leaves it empty.
	 */
	String likeStatus = "";
	
	public FbLikeGetStatusTask(Context ctx, FbLikeActivity activity) {
		this.context = ctx;
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(String... params) {
		likeStatus = getStatusFromServer();
		
		return likeStatus;
	}
	
	public String getFBLikeResult() {
		return likeStatus;
	}


	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);		
		activity.goBackOrFinish();
	}
	
	String getStatusFromServer() {
		// Needs a logged-in Facebook session; the token is sent as the access_token query
		// parameter.
		String accessToken = AccessToken.getCurrentAccessToken().getToken();
		String url = "https://graph.facebook.com/me/likes/YOUR_PAGE_ID";
		InputStream is = null;
		ByteArrayOutputStream responseStream = null;
		try {
			is = OpenHttpConnectionForReferalLink(url, accessToken);
			int nReadSize = 0;
			responseStream = new ByteArrayOutputStream();
			byte[] byteBuffer = new byte[8192];
			// Copies the stream 8 KB at a time until read returns -1, gathering the whole body
			// before it is decoded as UTF-8.
			while ((nReadSize = is.read(byteBuffer)) >= 0) {
				responseStream.write(byteBuffer, 0, nReadSize);
			}
			byteBuffer = responseStream.toByteArray();
			
			String decodedResponse = new String(byteBuffer,"UTF-8");
			// A blank body skips parsing, so likeStatus stays empty.
			if(!decodedResponse.trim().equals("")){
				JSONObject resultfbfriends = new JSONObject(decodedResponse);
				JSONObject paging = resultfbfriends.getJSONObject("paging");
				likeStatus = paging.getString("next");
			}
		} catch (ClientProtocolException e) {
		} catch (JSONException e) {
		} catch (IOException e) {
		}  catch (Exception e) {
		} finally {
			try {
				if(is != null)
					is.close();
				if(responseStream != null)
					responseStream.close();
			} catch (Exception e) {
			}
		}
		
		return likeStatus;
	}
	
	/**
	 * Despite the POST-style name, both parameters are URL-encoded into the query string of a GET
	 * request.
	 */
	private InputStream OpenHttpConnectionForReferalLink(String addURL, String accessToken) 
			throws IOException, ClientProtocolException {
		
		String postParameters = "";
		try {
			postParameters = "access_token=" + URLEncoder.encode(accessToken, "UTF-8") + "&" + "url=" + URLEncoder.encode(addURL, "UTF-8");
			InputStream in = null;
			URL  url = new URL(addURL + "?" + postParameters);
			
			HttpsURLConnection httpConn = (HttpsURLConnection)url.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setRequestProperty("User-Agent","" + "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			    
		    in = httpConn.getInputStream();
		    
		    String contentEncoding = httpConn.getContentEncoding();
		    // Wraps the stream for decompression only when the server actually reports gzip, since
		    // gzip is requested but not guaranteed.
		    if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))  {
		    	return new GZIPInputStream(in);
		    }
		    return in;
		    
		} catch (ClientProtocolException e) {			
			throw new ClientProtocolException(e.getMessage()); 
		} catch (IOException e) {
			String msg = e.getMessage();
			// Keeps the original message when there is one; otherwise falls back to a localized
			// connection-error string.
			if(msg != null)
				throw new IOException(msg); 
			throw new IOException(context.getResources().getString(R.string.server_error_connection_msg)); 
		}
	}

}
