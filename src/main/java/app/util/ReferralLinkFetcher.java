/*
 * Sends the stored username as a POST to a referral endpoint and reads the JSON reply, which may
 * be gzip-compressed. The reply's "link" value is kept both in referralLink and in shared
 * preferences. fetchReferralLink turns every outcome into one status string, either "SUCCESS" or a
 * localized error message, and doInBackground stores it in result. onPostExecute then notifies the
 * calling screen, which can read getReferralLink and getResult.
 */
package app.util;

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

public class ReferralLinkFetcher extends BackgroundTask<String, Void, Void> {
	/**
	 * Status string from fetchReferralLink; stays null until doInBackground has run.
	 */
	String result;
	String referralLink;

	Activity activity;
	Context context;

	public ReferralLinkFetcher(Context context, Activity activity) {
		super();
		this.activity = activity;
		this.context = context;
	}

	public String getReferralLink() {
		return referralLink;
	}

	public void setReferralLink(String referralLink) {
		this.referralLink = referralLink;
	}

	public String getResult() {
		return result;
	}

	/**
	 * Returns the raw response stream. It is wrapped in GZIPInputStream only when the server
	 * reports gzip content encoding. An IOException with a null message is rethrown with the
	 * connection error string, so the caller's message check always has text to test.
	 */
	private InputStream postReferralRequest(String url, String usrname) throws IOException
	{
		DataOutputStream output = null;
		InputStream is;
		
		try {                
        	// Form-encodes the user id, so "a b" is sent as "uid=a+b".
        	String urlParameters  = "uid="+URLEncoder.encode(usrname, "UTF-8");
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent","IDriveOnline-Android("+AppUtils.getVersionName(context)+")");            
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // The body has to be written and closed before getInputStream is called, because the
            // response can only be read once the request body has been sent.
            output = new DataOutputStream (conn.getOutputStream());
            output.writeBytes(urlParameters);
            output.flush ();
            output.close ();
            is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				 is = new GZIPInputStream(is);
			 }
            
        } catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());

		} catch (IOException e) {           
			if(e.getMessage() != null){
				throw new IOException(e.getMessage());
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}
        
        return is;
	}

	private String fetchReferralLink() {
		String result = "";
		SharedPreferences sp = AppPrefs.getPreferences();
		SharedPreferences.Editor editor = sp.edit();
		// If no username is stored, the request is still sent, with an empty uid.
		String username = sp.getString("username", "");
		String reflnk = sp.getString("referrallink", "");

		InputStream is = null;
		ByteArrayOutputStream outstream = null;
		
		try {
			String url = "https://app.idrive.com/idrivee/appjsp/IDLiteReferralLink.jsp";
			is=postReferralRequest(url, username);

			outstream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// Copies the whole body in 8 KB chunks until read returns -1 at end of stream.
			while ((len = is.read(buffer)) >= 0) {
				outstream.write(buffer, 0, len);
			}
			byte[] data = outstream.toByteArray();
			String resultstring = new String(data, "UTF-8");

			// A whitespace-only body counts as no response. A body without a "link" key makes
			// getString throw JSONException, which maps to the same message.
			if (resultstring.trim().equals("")) {
				result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				JSONObject jobj = new JSONObject(resultstring);
				String key = jobj.getString("link");
				setReferralLink(jobj.getString("link"));
				editor.putString("referrallink", jobj.getString("link"));
				// commit writes synchronously, so the saved link is already on disk when
				// onPostExecute runs.
				editor.commit();
				result = "SUCCESS";
			}
		} catch (ClientProtocolException e) {
			result = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (JSONException e) {
			result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
		} catch (IOException e) {
			// a refused connection means the server is down for maintenance
			if(e.getMessage() != null && (e.getMessage()).contains("Connection refused"))
				result = "ACCOUNT IS UNDER MAINTENANCE";
			else
				result = context.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			result = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {

			try {
				// If the request failed, is and outstream are still null; the resulting exception
				// is swallowed by the empty catch.
				is.close();
				outstream.close();
			} catch (Exception ex) {

			}
		}
		return result;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();

	}

	@Override
	protected Void doInBackground(String... params) {
		result = fetchReferralLink();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// Only these two activity types get a callback; any other activity is left unnotified.
		if (activity instanceof ReferFriends) {
			((ReferFriends) activity).onLinkCreated();
		} else if(activity instanceof DashboardActivity) {
			((DashboardActivity) activity).refreshBackupState();
		}

	}
}
