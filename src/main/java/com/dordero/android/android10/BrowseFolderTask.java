/*
 * Fetches the root listing of the account's EVS server in the background and hands it to a
 * callback. doInBackground checks connectivity first. callBrowseFolderEVS then reads the server,
 * user, password and encrypted key from the IDrivePrefFile preferences, looks up the server if
 * none is stored, and posts the form through openHttpConnectionEvsListing. It parses the JSON
 * reply into name/folderCreationTime tables in listOfDevices, and onPostExecute passes the status
 * string and that list to the BrowseFolderTaskInterface. Failures inside the request become
 * message strings rather than exceptions.
 */
package com.dordero.android.android10;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;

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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Browses the root folder on the EVS server and collects the name and
 * creation time of each entry.
 */
public class BrowseFolderTask  extends AsyncTask<String, Void, String> {

	private Context context;
	/**
	 * Holds the status string; callBrowseFolderEVS also writes the server's message here before
	 * deciding what to return.
	 */
	private String result = "";
	private BrowseFolderTaskInterface browseFolderTaskInterface = null;
	/**
	 * Filled only on a Success reply that has a contents array, so the callback may get an empty
	 * list together with an error message.
	 */
	private ArrayList<Hashtable<String, String>> listOfDevices;
	
	public BrowseFolderTask(Context context, BrowseFolderTaskInterface browseFolderTaskInterfaceL){
		this.context = context;
		this.browseFolderTaskInterface = browseFolderTaskInterfaceL;
		listOfDevices = new ArrayList<Hashtable<String,String>>();
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();	
	}

	@Override
	protected String doInBackground(String... arg0) {
		// When offline, the localized no-connection string is returned and no request is
		// attempted.
		if(Utility.isOnline(context)){
			result = callBrowseFolderEVS();
		} else {
			result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}
		return result;
	}
	
	/**
	 * Hands over the status and the list together; with no callback set, both are dropped.
	 */
	protected void onPostExecute(String result)
    {	
		if(this.browseFolderTaskInterface != null){
			this.browseFolderTaskInterface.browseFolderResult(result, listOfDevices);
		}
		super.onPostExecute(result);
    }
	
	private String callBrowseFolderEVS(){
		SharedPreferences sharedPreferences = context.getSharedPreferences( "IDrivePrefFile", 0);
		String server = "", uId = "", pvtKey = "";
		String password = "", encPvtKey = "";

		server = sharedPreferences.getString( "servername", server);
		uId = sharedPreferences.getString( "username", uId);
		password = sharedPreferences.getString( "password", password);
		encPvtKey = sharedPreferences.getString( "encpassword", encPvtKey);

		// A stored encrypted key is decrypted before use; an empty or missing one is passed
		// through unchanged, and the request then leaves out the pvtkey parameter.
		if (encPvtKey != null && !encPvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(context.getApplicationContext(),
					encPvtKey);
		} else {
			pvtKey = encPvtKey;
		}

		if (server.equalsIgnoreCase("")) 
		{
			if (!HttpUtils.getServerAddress(uId, password, context, false).equalsIgnoreCase("SUCCESS")) 
			{
				String errorMessage = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return errorMessage;
			}
			// Read again after a successful lookup so the request uses the server address just
			// obtained.
			server = sharedPreferences.getString("servername", server); 
		}
		String response = "";
		InputStream inputStream = null;
		// Always lists the root path "/" of the account.
		String url = "https://"+server+"/sc/evs/browseFolder";
		String relativePath = "/";
		try
		{
			inputStream = openHttpConnectionEvsListing(url,uId,password,pvtKey,relativePath);

			// Drains the whole body, already gunzipped if needed, in 8 KB chunks before decoding
			// as UTF-8, so a multibyte character split across two reads stays intact.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int count = -1;
			while ((count = inputStream.read(data)) != -1) {
				bos.write(data, 0, count);
			}
			data = bos.toByteArray();

			response = new String(data, "UTF-8");

			// A blank body counts as no response instead of being passed to the JSON parser.
			if(response.trim().equals(""))
			{
				String errorMessage = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return errorMessage;
			}	 
			JSONObject jsonObjResult = new JSONObject(response);
			// getString throws if message is absent, which ends in the generic exception handler.
			result = jsonObjResult.getString("message");

			// Success is matched case-insensitively; any other message collapses to the literal
			// "Error", and the server's text is not returned.
			if (result.equalsIgnoreCase("Success")) 
			{
				if(jsonObjResult.has("contents")){
					JSONArray jsonArrayListOfItems = jsonObjResult.getJSONArray("contents");
					for(int i=0; i<jsonArrayListOfItems.length();i++){
						Hashtable<String, String> map = new Hashtable<String, String>();
						// Each element must carry both name and lmd; one missing key throws,
						// leaving earlier entries already in listOfDevices while the generic
						// exception message is returned.
						JSONObject arrayElement = jsonArrayListOfItems.getJSONObject(i);
						
						/*Folder name*/
						String itemName = arrayElement.getString("name");
						
						/*Folder creation time*/
						String timeStamp = arrayElement.getString("lmd");
						
						/*Put Name, LDM values into the hashtable*/
						map.put( "name", itemName);
						// lmd is stored under folderCreationTime, e.g. {"name":"Phone","lmd":"T"}
						// becomes name=Phone, folderCreationTime=T.
						map.put( "folderCreationTime", timeStamp);
						listOfDevices.add(map);
					}
				}
				
				return result;
			} else {
				return "Error";
			}
			
		}
		catch(java.io.IOException e){
			String errMsg = e.getMessage();

			// IO failures map to three messages: a refused connection means maintenance, a message
			// containing the no-network text becomes the no-connection string, and anything else
			// becomes the general connection error.
			if(errMsg != null && errMsg.contains("Connection refused")) 
			{
				errMsg = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else if (errMsg != null && errMsg.contains( this.context.getResources().getString(R.string.server_error_no_network))) 
			{
				errMsg = this.context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			} 
			else 
			{
				errMsg = this.context.getResources().getString(R.string.server_error_connection_msg);
			}
			return errMsg;
		}
		catch(Exception e)
		{
			// JSON and other non-IO failures all return the same generic message.
			return this.context.getResources().getString(R.string.ERROR_EXCEPTION);
		}
		finally
		{
			// Any exception while closing, including when no stream was opened, is ignored so it
			// cannot replace the value already chosen for return.
			try 
			{
				inputStream.close();
			} 
			catch (Exception ex) 
			{

			}
		}

	}
	
	/**
	 * Posts the credentials as a URL-encoded form over HTTPS using the app's client-certificate
	 * socket factory, and returns the body stream, wrapped in a gzip reader when the server
	 * reports gzip. The caller must close the returned stream.
	 */
	private InputStream openHttpConnectionEvsListing(String serverUrl,String uID,String password,String pvtKey,String relativePath) throws IOException
	{
		
		try 
		{
			// Each value is URL-encoded, e.g. a uid of "a b" is sent as uid=a+b; json=yes asks for
			// a JSON reply.
			String parametersBody = "uid=" + URLEncoder.encode(uID,"UTF-8")+ "&pwd=" + URLEncoder.encode(password,"UTF-8")+
					"&p=" + URLEncoder.encode(relativePath,"UTF-8") + "&json=yes";

			if (pvtKey != null && !pvtKey.equals("") ) 
			{
				parametersBody +="&pvtkey=" + URLEncoder.encode(pvtKey,"UTF-8");
			}

			URL url = new URL(serverUrl);
			InputStream in;

			HttpsURLConnection httpsConnection = (HttpsURLConnection)url.openConnection();
			try {
				// All four certificate setup failures become one IOException with the
				// client-certificate message, so the caller's IO handler deals with them.
				httpsConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
			} catch (CertificateException ce) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}

			httpsConnection.setRequestMethod("POST");
			httpsConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");   
			// Because gzip is requested, the body may arrive compressed; the Content-Encoding
			// check below undoes that.
			httpsConnection.setRequestProperty("Accept-Encoding","gzip");
			httpsConnection.setRequestProperty("User-Agent","IDriveOnline-Android("+Utility.getVersionName(context)+")");
			httpsConnection.setUseCaches(false);
			httpsConnection.setDoInput(true);
			httpsConnection.setDoOutput(true);      

			// Send POST output.
			DataOutputStream printout = new DataOutputStream(httpsConnection.getOutputStream ());
			printout.writeBytes(parametersBody);
			printout.flush();
			printout.close();

			// Reading the response code completes the request before the body is fetched; for
			// error statuses getInputStream throws an IOException.
			httpsConnection.getResponseCode();

			in = httpsConnection.getInputStream();

			String encoding = httpsConnection.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) 
			{
				in = new GZIPInputStream(in);
			}
			return in;

		} 
		catch (IOException e) 
		{
			// A failure with a message is rethrown with that same message; only a message-less one
			// falls through, and it then gets the general connection-error text because the
			// no-network check needs a message.
			String errMsg = e.getMessage();
			if(errMsg != null)
				throw new IOException(errMsg);

			if(errMsg != null && errMsg.contains(this.context.getResources().getString(R.string.server_error_no_network))){
				throw new IOException( this.context.getResources().getString(R.string.server_error_no_network));
			} else {
				throw new IOException( this.context.getResources().getString(R.string.server_error_connection_msg));
			}

		} 
	}
	
	
}
