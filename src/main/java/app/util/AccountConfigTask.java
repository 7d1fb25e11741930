/*
 * Fetches the sync account configuration from a fixed HTTPS endpoint and saves it to shared
 * preferences. doInBackground calls fetchAccountConfig. That method reads the stored credentials
 * and encrypts the private key when one is set. It posts them through requestAccountConfig and
 * turns the body, or a failure, into a message string kept in response. onPostExecute then parses
 * response with ServerResponse and, on SUCCESS, writes the returned sync credentials and server
 * addresses. In either case it logs the outcome when a network is connected.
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
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class AccountConfigTask extends BackgroundTask<Void ,Void, Void> {

	/**
	 * Raw body or error text produced by doInBackground; onPostExecute reads it, so it only holds
	 * a result once doInBackground has run.
	 */
	String response;
	Context context;
	
	public AccountConfigTask(Context context){
		this.context = context;
	}
	
	/**
	 * Returns the response stream, gunzipped when the server says so. A failed request throws an
	 * IOException whose message is never null, falling back to the connection-error text.
	 */
	private InputStream requestAccountConfig(String url,String username, String password,String encpassword,String enctype) throws IOException {
	
		// A null key becomes empty so the equals check below cannot throw, and an empty key leaves
		// pvtkey out of the form body.
		if(encpassword == null){encpassword = "";}
		InputStream stream = null;
		try{
			// Form-encoded body, for example username a b becomes username=a+b; username, password
			// and enctype must be non-null or URLEncoder.encode throws.
			String urlParameters  = "username=" + URLEncoder.encode(username, "UTF-8") +
					"&password=" + URLEncoder.encode(password, "UTF-8")+
					"&enctype=" + URLEncoder.encode(enctype, "UTF-8");
			if(!encpassword.equals("")){
				urlParameters += "&pvtkey=" + URLEncoder.encode(encpassword, "UTF-8");
			}
			URL urlobj = new URL(url);
			HttpsURLConnection urlConnection = (HttpsURLConnection)urlobj.openConnection();
			// A key-store or certificate failure while building the socket factory is rethrown as
			// an IOException carrying the client_certificate_exception text, which the outer
			// IOException handler passes through unchanged because it is non-null.
			try {
				// SSL certificates
				urlConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException e) {						
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {						
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {						
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {						
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
			urlConnection.setRequestMethod("POST");
			// Asking for gzip means the body may arrive compressed, which is why the content
			// encoding is checked once the response arrives.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty ("User-Agent", "BackupOnline-Android(" + AppUtils.getVersionName(context) +")");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
	
			//Send request
			DataOutputStream wr = new DataOutputStream ( urlConnection.getOutputStream());
			// The body must be fully written and the writer closed before getInputStream, which
			// reads the reply.
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			//Get Response	
			stream = urlConnection.getInputStream();
			String contentMcode = urlConnection.getContentEncoding();            		
			
			// Only a gzip encoding, in any letter case, wraps the stream; a missing or different
			// encoding returns the raw stream.
			if(contentMcode != null){
				if( contentMcode.equalsIgnoreCase("gzip")){            			
					stream = new GZIPInputStream(stream);
				}
			}
	
		}catch (ClientProtocolException e) {		
			throw new ClientProtocolException(e.getMessage());
		}
		catch (IOException e) {		
			// Rethrowing with a non-null message lets the caller test its text, for instance for
			// Connection refused.
			String errorMessage = e.getMessage();
			if(errorMessage != null){					
				throw new IOException(errorMessage);
			}else{
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));	
			}
		}
		return stream;
	}

	private String fetchAccountConfig() {		
		SharedPreferences sharedPrefs = AppPrefs.getPreferences();
		
		String username = sharedPrefs.getString("username", "");
		String password = sharedPrefs.getString("password", "");
		String encPassword = sharedPrefs.getString("encpassword", "");
		// configtype falls back to DEFAULT and is sent as the enctype parameter.
		String enctype = sharedPrefs.getString("configtype", "DEFAULT");
		String server = sharedPrefs.getString("servername","");
		String message = "";
		String pvtKey = encPassword;
		// Only a non-empty stored key is encrypted; an empty one is passed as is and then left out
		// of the request.
		if(encPassword != null && !encPassword.equalsIgnoreCase("")){
			pvtKey = AppUtils.encryptPassword(context, encPassword);
		}
		InputStream stream = null;
		ByteArrayOutputStream baos = null;
		
		try {
			stream = requestAccountConfig("https://app.backup.example/appjsp/SyncAccountConfigure.jsp", username, password, pvtKey, enctype);
			
			baos = new ByteArrayOutputStream();
			byte[] smallBuf = new byte[1024];
			int r;
			// Copies the body in chunks of up to 1024 bytes until read returns -1; for example, a
			// 2500-byte body can arrive as 1024, 1024 and 452 bytes.
			while ((r = stream.read(smallBuf)) >= 0) {
			    baos.write(smallBuf, 0, r);
			}			
			byte[] result = baos.toByteArray();
			message =  new String(result, "UTF-8");
			
		}catch (ClientProtocolException e) {
			message = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		}catch (IOException e) {		
			// A refused connection is reported as maintenance rather than as a generic connection
			// error; any other I/O failure uses server_error_connection_msg.
			if (e.getMessage() != null && e.getMessage().contains("Connection refused")) {
				message = "ACCOUNT IS UNDER MAINTENANCE";
			}else {				
				message = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (NullPointerException e) {					
			// no stream was returned; the message stays empty
		} 
		catch (Exception e) {
			message = context.getResources().getString(R.string.ERROR_EXCEPTION);
		}finally{
			// Close failures are swallowed so they never replace the message already chosen.
			try{
				stream.close();
				baos.close();
			}catch(Exception e){
				
			}
		}
		return message;	
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected Void doInBackground(Void... arg0) {
		response = fetchAccountConfig();			
		return null;
	}
	@Override
	protected void onPostExecute(Void success) {
		super.onPostExecute(success);
		
		// The parsed message decides the path; only SUCCESS, in any letter case, stores the sync
		// settings.
		ServerResponse res = new ServerResponse(21,context);
		res.parseXmlString(response);
		String message = res.getMessage();
		if(message.equalsIgnoreCase("SUCCESS")){
			Hashtable<String, String>responseFields = res.getResponseFields();
			String username = responseFields.get("username");
			String password = responseFields.get("password");
			String server = responseFields.get("idrive_sync_server_address");
			String pns = responseFields.get("pns");
			
			SharedPreferences sharedPrefs = AppPrefs.getPreferences();
			SharedPreferences.Editor editor = sharedPrefs.edit();
			// Marks sync as enabled and stores the credentials and server addresses from the
			// reply; apply writes them asynchronously.
			editor.putString("syncEnabled", "YES");
			editor.putString("idrivesync_username", username);
			editor.putString("idrivesync_password", password);
			editor.putString("idrive_sync_server_address", server);
			editor.putString("pns_server", pns);
			editor.apply();
						
			// The result is logged only when a network is connected; the last argument is false
			// for success and true for an error.
			if (AppUtils.isNetworkConnected(context))
				AppUtils.logRequestResult(context,"https://app.backup.example/appjsp/SyncAccountConfigure.jsp", "Success" , "false");
		}else{
			if (AppUtils.isNetworkConnected(context))
				AppUtils.logRequestResult(context,"https://app.backup.example/appjsp/SyncAccountConfigure.jsp", "Error : " + res.getErrorDesc() , "true");
		}
	}
	
}
