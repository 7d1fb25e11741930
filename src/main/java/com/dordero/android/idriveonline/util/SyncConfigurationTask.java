/*
 * Fetches sync account settings for the stored account and saves them in shared preferences.
 * SyncConfig reads the username, password, stored key and config type from preferences, posts them
 * over HTTPS, and turns the reply into a UTF-8 string or a readable error message. doInBackground
 * keeps that string in result, and onPostExecute parses it. Only when the parser reports SUCCESS
 * does it save the sync credentials and server addresses and mark sync as enabled.
 * OpenHttpConnectionForSyncConfig builds the form body, sends it, and returns the reply stream,
 * unzipping it when the server sent gzip.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class SyncConfigurationTask extends AsyncTask<Void, Void, Void> {
	Context myCon			= null;
	/**
	 * Written by doInBackground and read by onPostExecute, so the two must run in that order.
	 */
	String result			=	null;
	
	public SyncConfigurationTask(Context context)
	{
		myCon		=	context;
	}
	@Override
	protected Void doInBackground(Void... params) {
		result 		= SyncConfig();
		return null;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	};
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);	
			XMLParser parser = new XMLParser(21,myCon);	//For SyncConfig
			parser.parseDocument(this.result);
			// On any other response the stored preferences are left untouched.
			if(parser.getResponse().equalsIgnoreCase("SUCCESS"))
			{
				Hashtable<String, String> hash	=	parser.getAttributes();
				String username					=	hash.get("username");
				String password					=	hash.get("password");
				String syncServerAdd			=	hash.get("idrive_sync_server_address");
				String pnsServerAdd				=	hash.get("pns");
				// Mode 0 is private mode, the same preference file that SyncConfig reads from.
				// commit writes the values before returning.
				SharedPreferences.Editor localEditor	=	myCon.getSharedPreferences("IDrivePrefFile", 0).edit();
				localEditor.putString("syncEnabled", "YES");
				localEditor.putString("idrivesync_username", username);
				localEditor.putString("idrivesync_password", password);
				localEditor.putString("idrive_sync_server_address",syncServerAdd);
				localEditor.putString("pns_server",pnsServerAdd);
				localEditor.commit();
			}	
	}
	
	/**This method is responsible for sync configuration of the account
	 * 
	 */
	private String SyncConfig()
	{
		InputStream iStream 			= null;
		String SyncConfig_Url 		= null;
		String encPassword				= null;
		String pvtKey					= null;
		String resultData 				=	"";		

		ByteArrayOutputStream bos 		= null;
		String username					=	"";
		String password					=	"";
		String server					=	"";
		String encType					=	"";
		
		SharedPreferences sdf = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		username					=	sdf.getString("username", "");
		password					=	sdf.getString("password", "");
		encPassword					=	sdf.getString("encpassword", "");
		encType						=	sdf.getString("configtype", "DEFAULT");
		server						=	sdf.getString("servername", "");
		
		// A stored key is decrypted before sending; otherwise pvtKey stays empty and no key is
		// sent.
		if(encPassword != null && !encPassword.equalsIgnoreCase(""))
			pvtKey		=	Utility.getDecryptedPvtKey(myCon, encPassword);
		else
			pvtKey	=	encPassword;
		
		try {
			SyncConfig_Url	    = "https://app.backup.example/backupe/appjsp/IDELiteSyncAccountConfigure.jsp";
			// Returns null when the connection failed, and the read below then throws into the
			// NullPointerException branch.
			iStream = OpenHttpConnectionForSyncConfig(SyncConfig_Url,username, password,pvtKey,encType);
			bos 	= new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies until read returns -1; for example a 2500-byte reply arrives as reads of
			// 1024, 1024 and 452 bytes.
			while(true)
		    {
		        int rdlen = iStream.read(buf);
		        if (rdlen < 0) 
		        {
		        	break;
		        }
		        bos.write(buf, 0, rdlen);
		    }
			byte[] resp = bos.toByteArray();
			resultData 	= new String(resp,"UTF-8");
		}
		catch (ClientProtocolException e1) 
		{
			resultData		=	myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		}	
		catch (IOException e) 
		{
			// A refused connection is reported as maintenance, and every other I/O failure gets
			// the general connection message.
			if (e.getMessage() != null && e.getMessage().contains("Connection refused"))
			{
				resultData		= "ACCOUNT IS UNDER MAINTENANCE";
			}
			else
			{
				resultData		=	myCon.getResources().getString(R.string.server_error_connection_msg);
			}
		}	
		catch (NullPointerException e1) 
		{
			// no connection stream: the result is left as it is
		}
		catch (Exception e1) 
		{
			resultData		=	myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		}
		finally 
		{
			// Both closes share one try whose failures are ignored; when iStream is null the first
			// close throws and bos is not closed, which loses nothing because closing a
			// ByteArrayOutputStream has no effect.
			try {
				iStream.close();
				bos.close();
			} catch (Exception e2) {}			
		}
		return resultData;
	}
	
	/**Posts the sync configuration request and returns the response stream,
	 * or null if the connection failed.
	 * 
	 * @param url
	 * @param username
	 * @param password
	 * @param pvtkey
	 * @param enctype
	 */
	private InputStream OpenHttpConnectionForSyncConfig(String url,String username, String password,String pvtkey,String enctype) 
	{
		DataOutputStream wr			= null;
		String urlParameters 		= null;
		InputStream iStream 		= null; 
		HttpsURLConnection conn		= null;
		// A null key is treated as empty, so the pvtkey field is left out of the request.
		if(pvtkey==null)
			pvtkey="";

		try {
			// Form-encoded POST body; for example username "a b" is sent as "username=a+b".
			urlParameters = "username="+URLEncoder.encode(username,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&enctype="+URLEncoder.encode(enctype,"UTF-8");
			if(!pvtkey.equals(""))
			{
				urlParameters += "&pvtkey="+ URLEncoder.encode(pvtkey,"UTF-8");
			}

			URL url1 = new URL(url);
			conn = (HttpsURLConnection) url1.openConnection();

			try 
			{
				// Each certificate setup failure becomes an IOException with a localized message,
				// so the IOException branch below handles it.
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} 
			catch(CertificateException e) 
			{
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} 	
			catch (NoSuchAlgorithmException e) 
			{
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException e) 
			{
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} 
			catch (KeyManagementException e) 
			{
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			}			
			conn.setRequestMethod("POST");
		    // Asks for gzip; the reply is unzipped below only if the server declares that
		    // encoding.
		    conn.setRequestProperty("Accept-Encoding", "gzip");	
		    conn.setRequestProperty("User-Agent","IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
		
			//Send request
			 wr = new DataOutputStream(conn.getOutputStream());
			 wr.writeBytes(urlParameters);
			 wr.flush();
			 wr.close();

			// Get Response 
			 iStream = conn.getInputStream();
			 String contentEncoding = conn.getContentEncoding();
			 if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
			 {
		        iStream  = new GZIPInputStream(iStream);
			 }	

		}
		catch (ClientProtocolException e)
		{
			// The exception is rethrown and caught at once, so it is only printed and the method
			// returns a null stream.
			try 
			{
				throw new ClientProtocolException(e.getMessage());
			} 
			catch (ClientProtocolException e1) 
			{
				e1.printStackTrace();
			}
		}
		catch (IOException e)
		{
			// Closes the writer and drops the connection, prints the message, and returns null;
			// the caller sees the failure as a null stream.
			try { if(wr != null) wr.close(); } catch (IOException e2) {}
			if(conn != null) conn.disconnect();
			String errorMsg	= e.getMessage();
			if(errorMsg != null)
			{
				try 
				{
					throw new IOException(errorMsg);
				}
				catch (IOException e1) 
				{
					e1.printStackTrace();
				}
			}
			else
			{
				try 
				{
					throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
				} 
				catch (IOException e1) 
				{
					e1.printStackTrace();
				}
			}
		}
		// Non-null only when the request was sent and a reply stream was opened.
		return iStream;
	
	}
}
