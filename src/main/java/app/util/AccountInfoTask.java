/*
 * Fetches the user's account details in the background for the refer-friends screen. onPreExecute
 * shows a progress dialog that cannot be cancelled, then doInBackground calls fetchAccountStatus.
 * That method reads the saved username and password and posts them over HTTPS through postRequest.
 * It then buffers and parses the XML reply and saves the returned discount value in shared
 * preferences. The outcome text is kept in result for getResult, and onPostExecute dismisses the
 * dialog and asks the screen to refresh; errors are turned into message strings rather than
 * thrown.
 */
package app.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ReferFriends;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class AccountInfoTask extends BackgroundTask<Void,Void,Void> {

	ProgressDialog progressDialog = null;
	Context context;
	/**
	 * Holds "SUCCESS" or a user-facing error message once doInBackground has run, and is null
	 * before that.
	 */
	private String result;
	private ReferFriends friendsScreen;
	public AccountInfoTask(Context context, ReferFriends referFriends) {
		this.context = context;
		this.friendsScreen = referFriends;		
		progressDialog = new ProgressDialog(context);
	}

	/**
	 * Sends a form-encoded body USERNAME=...&PASSWORD=... with both values URL-encoded as UTF-8,
	 * so a password such as "a&b" is sent as "a%26b" and cannot split the fields. The caller owns
	 * the returned stream and must close it.
	 */
	private InputStream postRequest(String requestUrl, String username, String password) throws IOException {	
		StringBuffer postParams;	
		try {
			postParams = new StringBuffer();
			postParams.append("USERNAME");
			postParams.append("=");
			postParams.append(URLEncoder.encode(username, "UTF-8"));
			postParams.append("&");
			postParams.append("PASSWORD");
			postParams.append("=");
			postParams.append(URLEncoder.encode(password, "UTF-8"));
		
            URL url = new URL(requestUrl);
            HttpsURLConnection httpConnection=(HttpsURLConnection) url.openConnection();
            
           
            try {
				// Each of the four SSL setup failures becomes an IOException with the same
				// localized message, so callers only need to handle IOException.
				httpConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException certException) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException nsaException) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException ksException) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException kmException) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
            
            httpConnection.setRequestMethod("POST");
            // gzip is requested here, and the Content-Encoding check below decides whether the
            // reply must be unwrapped.
            httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpConnection.setRequestProperty("User-Agent", "SampleApp-Android(" + AppUtils.getVersionName(context) + ")");
            httpConnection.setUseCaches (false);
            httpConnection.setDoInput(true);
            // Output must be enabled before getOutputStream, or the POST body cannot be written.
            httpConnection.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream (
                          httpConnection.getOutputStream ());
            try {
                wr.writeBytes (postParams.toString());
                wr.flush ();
            } catch (IOException writeException) {
                // A failed write drops the connection before the error is rethrown, and the
                // finally block closes the stream on both paths.
                httpConnection.disconnect();
                throw writeException;
            } finally {
                wr.close ();
            }

            //Get Response	
            InputStream is = httpConnection.getInputStream();
            String encoding = httpConnection.getContentEncoding();
            // The match ignores case, so "GZIP" also unwraps; a missing header means the body is
            // returned as sent.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            	return new GZIPInputStream(is);
            } else {
            	return is;
            }
		} catch (ClientProtocolException cpException) {
			// ClientProtocolException extends IOException, so it is caught first and keeps its own
			// type, letting fetchAccountStatus map it to a separate message.
			throw new ClientProtocolException(cpException.getMessage());
		} catch (IOException ioException) {
			String msg = ioException.getMessage();
			// The message is kept when present; a null message is replaced by the localized
			// connection-error text.
			if (msg != null)
				   throw new IOException(msg);
			else
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		} 
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage(context.getResources().getString(R.string.MESG_LOADING));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		
		result = fetchAccountStatus();	
		return null;
	}
	
	/**
	 * Returns "SUCCESS" only when the server reports success and its first result row carries
	 * discountval. Otherwise it returns the server's error description or a localized error text,
	 * and every exception is mapped to a message.
	 */
	public String fetchAccountStatus() {
		String responseMsg = "SUCCESS";
		InputStream iStream = null;
		String strBuffer = null;
		ByteArrayOutputStream baos = null; 
		ResponseParser parser = null;
		
		SharedPreferences preference = AppPrefs.getPreferences();
    	// Missing credentials default to empty strings, and the request is still sent.
    	String loginId = preference.getString("username", "");
    	String password = preference.getString("password", "");
		try {
			String requestUrl = "https://app.service.example/appjsp/AccountInfo.jsp";
        	iStream = postRequest(requestUrl, loginId, password);
    
        	baos = new ByteArrayOutputStream();
			// Fill the Buffer with data from the stream
			int nRead = 0;
			byte[] data = new byte[8192];

			// Reads 8 KB chunks until read returns -1, so the whole reply is held in memory before
			// being decoded as UTF-8.
			while ((nRead = iStream.read(data)) >= 0) {
				baos.write(data, 0, nRead);
			}

			byte[] byteArray = baos.toByteArray();
			strBuffer = new String(byteArray, "UTF-8");
			
			// A whitespace-only reply counts as no response; the early return still runs the
			// finally block, which closes the streams.
			if (strBuffer.trim().equals("")) {
    			responseMsg = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return responseMsg;
    		} 
			
			parser = new ResponseParser(22, context);
			parser.parseXmlString(strBuffer);
			// Only the first row's discountval is used. commit writes synchronously, so the value
			// is stored before onPostExecute refreshes the screen.
			if (parser.getMessage().equalsIgnoreCase("SUCCESS")) {
				final ArrayList<Hashtable<String, String>> hTable = parser.getResults();
				if (hTable != null && hTable.size() > 0) {
					String discountStr = hTable.get(0).get("discountval");
					if (discountStr != null) {
						SharedPreferences.Editor editor = preference.edit();
						editor.putString("discountval", discountStr);
						editor.commit();
					} else {
						responseMsg = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
				} else {
					responseMsg = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}		
			} else {
				responseMsg = parser.getErrorDesc();
			}
		} catch (ClientProtocolException cpException) {
			responseMsg = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException ioException) {
			// A refused connection is reported as maintenance; every other I/O failure gets the
			// generic connection message.
			if(ioException.getMessage() != null && ioException.getMessage().contains("Connection refused")) {
				responseMsg = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				responseMsg = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			responseMsg = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				// Close failures are only printed and do not change the returned message.
				if (iStream!=null) iStream.close();
				if (baos!=null) baos.close();				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return responseMsg;
	}

	public String getResult() {
		return result;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (friendsScreen!= null) {
			// The dismiss is guarded separately, so an exception there still lets updateSpaceInfo
			// run.
			try {
				Dialog dialog = progressDialog;
				if (dialog!=null && dialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			friendsScreen.updateSpaceInfo();
		}
	}
}
