/*
 * Fetches one page of the current Facebook user's likes from the Graph API and keeps the
 * "paging.next" link from the reply. doInBackground calls fetchLikesPage, which opens an HTTPS GET
 * through openStream, reads the whole body and parses it as JSON; on an empty body or any failure
 * the previous nextPageUrl is kept. onPostExecute then tells the activity to go back or finish,
 * whatever the result.
 */
package app.util;

import android.content.Context;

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

public class WebHelper extends BackgroundTask<String, Void, String>{
	
	FbLikeActivity activity;
	/**
	 * Starts empty and is returned unchanged whenever no new link can be read.
	 */
	String nextPageUrl = "";
	Context context;

	public WebHelper(Context context,FbLikeActivity activity) {
		super();
		this.context=context;
		this.activity = activity;
	}
	
	/**
	 * Returns the response body, unwrapped from gzip when the server says so; the caller closes
	 * it. An IOException keeps its message, or gets a localized connection error when it has none.
	 */
	private InputStream openStream(String url, String access_token) throws ClientProtocolException, IOException,Exception {

		try {
			// The token and the URL are form-encoded into the query string.
			String data = "access_token=" + URLEncoder.encode(access_token, "UTF-8");
			data += "&url=" + URLEncoder.encode(url, "UTF-8");
			// The target URL is also sent as the "url" parameter, and the query is appended after
			// "?".
			URL url1 = new URL(url + "?" + data);
			HttpsURLConnection conn = (HttpsURLConnection) url1.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context)
					+ ")");
			
			conn.setUseCaches(false);
			conn.setDoInput(true);
			
			// For HTTP error statuses this throws IOException, which the catch below rethrows.
			InputStream ins = conn.getInputStream();

			String ce = conn.getContentEncoding();
			if (ce != null && ce.equalsIgnoreCase("gzip")) {
				ins = new GZIPInputStream(ins);
			}

			return ins;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String message = e.getMessage();
			if (message != null) {
				throw new IOException(message);
			}
			// Fall back to a generic connection error when the failure carries no message
			throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		}
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		// The params are not used; the page address is fixed in fetchLikesPage.
		nextPageUrl = fetchLikesPage();
		return nextPageUrl;
	}

	public String getNextPageUrl() {
		return nextPageUrl;
	}

	String fetchLikesPage() {
		InputStream in = null;
		ByteArrayOutputStream baos = null;
		String fbAccessToken = com.facebook.AccessToken.getCurrentAccessToken().getToken();
		String downloadURL = "https://graph.facebook.com/me/likes/179224278770517";
		try {
			in = openStream(downloadURL, fbAccessToken);
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies the body in 8 KB chunks until read returns -1.
			while (true) {
				int n = in.read(buf);
				if (n < 0) {
					break;
				}
				baos.write(buf, 0, n);
			}

			byte[] bytes = baos.toByteArray();
			String json = new String(bytes, "UTF-8");
			if (json.trim().equals("")) {
				return nextPageUrl;
			}
			JSONObject json_payload = new JSONObject(json);
			// A missing "paging" object or "next" key throws JSONException, which is caught, so
			// nextPageUrl keeps its previous value.
			this.nextPageUrl = json_payload.getJSONObject("paging").getString("next");
			

		} catch (ClientProtocolException e) {
		} catch (JSONException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			// Close failures are ignored so the last known link is still returned.
			try {
				in.close();
				baos.close();
			} catch (Exception e) {
			}
		}
		return nextPageUrl;
	}
	
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	// Runs on every completion, whether or not a link was found.
    	activity.goBackOrFinish();
    }
	
}
