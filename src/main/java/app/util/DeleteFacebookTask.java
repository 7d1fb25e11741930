/*
 * Sends one HTTPS POST asking the server to remove a Facebook id from the stored account, run as a
 * background task. doInBackground passes its first parameter to sendDeleteFacebook.
 * sendDeleteFacebook reads the account, password, server name and optional encpassword from the
 * shared preferences, builds the URL, and calls postRequest to get the response stream. The body
 * is read in full and parsed as XML. On SUCCESS, the preference keyed by the Facebook id is
 * cleared and AppUtils.notifyFileListUpdated is called. The finished flag is set to false in
 * onPreExecute and to true once the request attempt returns.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class DeleteFacebookTask extends BackgroundTask<String, Void, String>
{
	Context context;
	/**
	 * Set to true in both doInBackground and onPostExecute, so it reads true once the request has
	 * returned, whatever the outcome.
	 */
	boolean finished;
	
	// Constructor
	public DeleteFacebookTask(Context context)
	{
		this.context = context;
	}

	// Submit a POST request with the uid and the password as parameters
	private InputStream postRequest(String sURL, String uid, String password, String sFacebookID, String pvtkey) throws IOException 
	{
		try 
		{
			// The form body is URL-encoded as UTF-8, and uid, pwd and facebook_id are always
			// present.
			String data = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&facebook_id=" + URLEncoder.encode(sFacebookID, "UTF-8");
			// pvtkey is appended only when it is non-empty, and length() is called on it, so
			// callers pass an empty string rather than null.
			if(pvtkey.length()>0)
			{
				data += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");
			}

			URL url = new URL(sURL);
			URLConnection urlConnection = url.openConnection();

			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection; 

			try 
			{
				// Four different socket-factory setup failures all become an IOException with the
				// same localized message, so callers only handle IOException.
				httpsURLConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			}
			catch (CertificateException e) 
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException nsae) 
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException kse) 
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException kme) 
			{
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			httpsURLConnection.setRequestMethod("POST");
			// Because gzip is offered, the reply may be compressed; the Content-Encoding check
			// below wraps the stream to match.
			httpsURLConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpsURLConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(this.context) + ")");
			
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setDoInput(true);
			httpsURLConnection.setDoOutput(true);

			// writeBytes keeps only the low byte of each char, which is enough because URLEncoder
			// output is ASCII.
			DataOutputStream dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
			dataOutputStream.writeBytes(data);

			dataOutputStream.flush();
			dataOutputStream.close();

			// The returned stream belongs to the caller, which must read it and close it.
			InputStream inputStream = httpsURLConnection.getInputStream();
			
			String encoding = httpsURLConnection.getContentEncoding();
			if(encoding != null && encoding.equalsIgnoreCase("gzip")) 
			{
				inputStream = new GZIPInputStream(inputStream);
			}
			
			return inputStream;
		} 
		catch (ClientProtocolException e) 
		{
			// ClientProtocolException is caught before IOException because it is a subclass. It is
			// rethrown as the same type, so sendDeleteFacebook can map it to its own message.
			String message = e.getMessage();
			throw new ClientProtocolException(message);
		} 
		catch (IOException e) 
		{
			// Other I/O failures keep their message, or carry the localized connection-error text
			// when the message is null.
			String message = e.getMessage();
			if(message != null){
				throw new IOException(message);
			}else{
				message = context.getResources().getString(R.string.server_error_connection_msg);
			}
			throw new IOException(message);
		}
	}

	// Send the Delete Facebook request to the server
	private String sendDeleteFacebook(String sFacebookId)
	{
		String result = null;
		
		SharedPreferences prefs = AppPrefs.getPrefs();
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String server = prefs.getString("servername", "");
		
		String encpassword = prefs.getString("encpassword", "");
		// A stored encpassword passes through AppUtils.encryptPassword and is sent as pvtkey. An
		// empty one stays empty, so postRequest leaves it out.
		if(encpassword!= null && !encpassword.equalsIgnoreCase("") )
			encpassword = AppUtils.encryptPassword(context,encpassword);
		
		InputStream inputStream = null;
		
		String url = "https://" + server + "/sc/evs/deleteFacebookRequest";

		try 
		{
			inputStream = postRequest(url, username, password, sFacebookId,encpassword);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[8192];

			// read returns -1 at end of stream. Copying in 8 KB chunks collects the whole body
			// before it is decoded as UTF-8.
			while ((nRead = inputStream.read(data)) >= 0) 
			{
				buffer.write(data, 0, nRead);
			}

			data = buffer.toByteArray();
			String strResult = new String(data, "UTF-8");

			if (strResult.trim().equals("")) 
			{
				result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} 
			else 
			{
				int nResult = 20;

				// Parsing XML output
				ResponseParser responseParser = new ResponseParser(nResult, context);
				responseParser.parseXmlString(strResult);

				String statusCode = responseParser.getMessage();
				responseParser.getSuccessDesc();
				
				// On SUCCESS, result stays null. Any other status reports the no-response message.
				if(statusCode.equalsIgnoreCase("SUCCESS")) 
				{
					AppUtils.saveStringPreference(context, sFacebookId, "");
					AppUtils.notifyFileListUpdated(context);
				} 
				else 
				{
					result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
			}
			try 
			{
				inputStream.close();
				buffer.close();
			}
			catch (Exception closeEx) {}
		} 
		catch (ClientProtocolException e) 
		{
			try 
			{
				result = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
				if(inputStream != null)
					inputStream.close();
			}
			catch (Exception px) {}
		} 
		catch (IOException e) 
		{
			try 
			{
				String message = e.getMessage();

				// A refused connection maps to the maintenance text. Any other I/O error maps to
				// the generic connection-error message.
				if(message != null && message.contains("Connection refused"))
				{
					result = "ACCOUNT IS UNDER MAINTENANCE";
				}
				else
				{
					result = context.getResources().getString(R.string.server_error_connection_msg); 
				}
				if(inputStream != null)
					inputStream.close();

			}
			catch (Exception px) {}
		} 
		catch (Exception e) 
		{
			try 
			{
				result = context.getResources().getString(R.string.ERROR_EXCEPTION);
				if(inputStream != null)
					inputStream.close();
			}
			catch (Exception px) {}
		}
		
		// null means success; otherwise this is a user-facing error string.
		return result;
	}
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		finished = false;
	}
	
	@Override
	protected String doInBackground(String... params) 
	{
		// Only params[0] is used.
		sendDeleteFacebook (params[0]);
		finished = true;
		return null;
	}
	
	@Override
	protected void onPostExecute(String result)		
	{
		super.onPostExecute(result);
		finished = true;
	}
}
