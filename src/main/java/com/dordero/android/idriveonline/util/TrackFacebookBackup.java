/*
 * Tracks the server-side import of every Facebook id in a list and records each id's status in the
 * app's preferences. doInBackground calls getFBStatus once per id. getFBStatus posts the stored
 * credentials to the trackFacebookImport endpoint, parses the XML reply and stores "completed",
 * "incomplete", "" or "started" for that id. On a quota reply it first sends a delete request
 * through deleteFBStatus. onPostExecute then reads the stored statuses, not the task result, to
 * decide between refreshing the file list and showing the quota message. The background work and
 * onPostExecute share the updateListView flag.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * doInBackground ignores its String params and returns null, so the outcome reaches onPostExecute
 * only through preferences and the updateListView field.
 */
public class TrackFacebookBackup extends AsyncTask<String, Void, String> {
	Context myCon;	
	String result;
	/**
	 * isFBbackupinProgress is set true before the loop and then overwritten by each id that gets a
	 * SUCCESS reply, so after the loop it holds the value from the last such id.
	 */
	boolean isComplete, isFBbackupinProgress=false ;
	/**
	 * Reset to false in onPreExecute and set true only when an id is reported completed; once true
	 * it stays true for the rest of the run and tells onPostExecute to broadcast a file-list
	 * refresh.
	 */
	private boolean updateListView;
	private String strSyncEnabled="";
	/**
	 * Holds the caller's list reference; it is walked in doInBackground and is also appended in
	 * full to every track request body.
	 */
	private ArrayList<String> Fbid_list;

	public TrackFacebookBackup(Context context, ArrayList<String> facebook_id) {

		this.myCon = context;
		this.Fbid_list=facebook_id;
		
	}

	@Override
	protected String doInBackground(String... params) {
		
		isFBbackupinProgress=true;
			for(int loop_id=0;loop_id<Fbid_list.size();loop_id++){

				// getFBStatus always returns its argument, so after the loop result holds the last
				// id of the list, or keeps its old value if the list is empty.
				result = getFBStatus(Fbid_list.get(loop_id));
			}
			isComplete = true;

		// The null return is ignored; onPostExecute rebuilds the outcome from the per-id statuses
		// stored during the loop.
		return null;

	}

	  

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		isComplete = false;
		isFBbackupinProgress = false;
		// No refresh is requested unless some id reports completed during this run.
		updateListView=false;
	
	}

	@Override
	protected void onPostExecute(String result) {
		
		super.onPostExecute(result);
		
		isComplete = true;
		/* if there are FB backups with the status 'started', the file list is refreshed when needed */
		if (Utility.getFb_idList_withstatus(myCon, "started").size()>0){ 
			
			if(updateListView){
					Utility.sendbroadcastForUpdateFilelist(myCon);
			}
			/* if none is 'started' but some are 'incomplete', the quota message is shown */
		}else if(Utility.getFb_idList_withstatus(myCon,"incomplete").size()>0){
			Toast.makeText(myCon, R.string.MESG_QUOTA_FULL,
					Toast.LENGTH_SHORT).show();
			// Clearing the "incomplete" statuses to "" means the quota toast is not shown again on
			// a later run unless the server reports the quota again.
			for (String id : Utility.getFb_idList_withstatus(myCon, "incomplete")) {
				Utility.setFacebookBackupStatusPref(myCon, id, "");
			}
		/* otherwise the file list is refreshed when needed */
		}else{
				if(updateListView){
					Utility.sendbroadcastForUpdateFilelist(myCon);
				}
		}
		
		
		
	}
	
	/**
	 * Sends the given Facebook id to the server to track its import status
	 * and stores the returned status.
	 * @param facebook_id 
	 * @return the given Facebook id
	 */
	private String getFBStatus(String facebook_id) {
		SharedPreferences mSettings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String username = mSettings.getString("username", "");
		String password = mSettings.getString("password", "");
		String server_name = mSettings.getString("servername", "");
		// The endpoint is formed from the stored server name with the path
		// /sc/evs/trackFacebookImport.
		String strForwardURL = "https://" + server_name + "/sc/evs"+ "/trackFacebookImport";
		InputStream is = null;
		ByteArrayOutputStream bo = null;
		String enc_pvtkey= mSettings.getString("encpassword", "");
		String decrypted_pvt_key =null;
		String forgotPassMessage;
		XMLParser xmlParser;
		  
		// The key is decrypted only when a non-empty value is stored; otherwise the stored value
		// is passed on, and OpenHttpConnection adds no pvtkey field because its length is 0.
		if(enc_pvtkey!=null && !(enc_pvtkey.equalsIgnoreCase(""))){ 
		   decrypted_pvt_key= Utility.getDecryptedPvtKey(myCon, enc_pvtkey);
		  			  
		  }else{
		   decrypted_pvt_key= enc_pvtkey;
		  }
		try {
			is = OpenHttpConnection(strForwardURL, username, password, facebook_id,decrypted_pvt_key);
			bo = new ByteArrayOutputStream();
			byte[] baf = new byte[8192];

			int b = 0;
			// Reads the whole reply in 8192-byte chunks until read returns -1, then decodes it as
			// UTF-8.
			while ((b = is.read(baf)) >= 0) {
				bo.write(baf, 0, b);
			}

			byte[] data = bo.toByteArray();
			String responseData = new String(data, "UTF-8");
			// An empty reply stores nothing, so the id keeps the status it had before.
			if (responseData.trim().equals("")) {

			} else {
				xmlParser = new XMLParser(20,myCon);
				xmlParser.parseDocument(responseData);
				String response = xmlParser.getResponse();
				forgotPassMessage = xmlParser.getForgotPassMessage();
				
				// Only a SUCCESS response changes the stored status, and the message text picks
				// the value: completed, quota exceeded, invalid request, or anything else meaning
				// still "started". A non-SUCCESS reply leaves the status as it was.
				if (response.equalsIgnoreCase("SUCCESS")) {
				if (forgotPassMessage.contains(("Facebook import is completed"))) {
					Utility.setFacebookBackupStatusPref(myCon, facebook_id, "completed");//updating status for each result
					isFBbackupinProgress = true;
					updateListView=true;
				}else if(forgotPassMessage.equalsIgnoreCase("Quota exceeded.")){
						
					    // The delete runs first because on success it clears this id's status to
					    // "" and broadcasts; writing "incomplete" afterwards makes that value the
					    // one onPostExecute finds.
					    deleteFBStatus(facebook_id);
					    Utility.setFacebookBackupStatusPref(myCon, facebook_id, "incomplete");//updating status for each result
						isFBbackupinProgress = true;
				    }else if(forgotPassMessage.equalsIgnoreCase("invalid request")){
				    	Utility.setFacebookBackupStatusPref(myCon, facebook_id, "");//updating status for each result
						isFBbackupinProgress = true;
						
				    }else {
						Utility.setFacebookBackupStatusPref(myCon, facebook_id, "started");//updating status for each result
						isFBbackupinProgress = false;
						
					}
				}
				
				
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			// Both streams are closed together, and any exception raised while closing is ignored.
			try {
				is.close();
				bo.close();
			} catch (Exception e) {
			}
		}
		return facebook_id;

	
	}

	
	/**
	 * Sends the track request for the given Facebook id (and all ids of the list)
	 * as a POST request and returns the response stream.
	 * @return
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private InputStream OpenHttpConnection(String strForwardURL, String username, String password, String facebook_id,String pvt_key)
			throws IOException, ClientProtocolException {
		InputStream in = null;
		try {
			
			// The body carries the given id as a facebook_id field and then one more facebook_id
			// field for each list entry; for example, id a with list [a, b] gives
			// facebook_id=a&facebook_id=a&facebook_id=b.
			String queryParams = null;
				queryParams = ("uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8")+"&facebook_id="+URLEncoder.encode(facebook_id, "UTF-8"));
				for(int loop_id=0;loop_id<Fbid_list.size();loop_id++){
					queryParams = queryParams + "&facebook_id="
								+ URLEncoder.encode(Fbid_list.get(loop_id), "UTF-8");
			}
			// The private key field is sent only when the key string is non-empty.
			if (pvt_key.length() > 0) {
					queryParams = queryParams + "&pvtkey="
							+ URLEncoder.encode(pvt_key, "UTF-8");
			}
			URL url = new URL(strForwardURL);
			HttpsURLConnection httpUrlConnection = (HttpsURLConnection) url
					.openConnection();
			try {
				// The four certificate and key-setup errors are turned into IOException with the
				// client_certificate_exception message, which the outer IOException handler passes
				// on unchanged.
				httpUrlConnection.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));

			} catch (CertificateException e1) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {


				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}

			httpUrlConnection.setRequestMethod("POST");
			// Gzip is requested here, and the response stream is wrapped in GZIPInputStream only
			// when the server labels the reply as gzip.
			httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpUrlConnection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(myCon)
							+ ")");

			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);

			// Send POST output.
			DataOutputStream printOut = new DataOutputStream(
					httpUrlConnection.getOutputStream());

			// writeBytes keeps only the low byte of each char, which is lossless here because
			// URLEncoder output and the field names are all ASCII.
			printOut.writeBytes(queryParams);
			printOut.flush();
			// Closing the output stream finishes the body before getInputStream sends the request
			// and waits for the reply.
			printOut.close();

			in = httpUrlConnection.getInputStream();
			String contentEncoding = httpUrlConnection.getContentEncoding();
			if (contentEncoding != null&& contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			// This catch must come before the IOException catch, because ClientProtocolException
			// is a subclass of IOException.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strMessage = e.getMessage();
			if (strMessage != null) {
				// A failure with no message is replaced by the server_error_connection_msg text,
				// so callers always get a non-null message.
				throw new IOException(strMessage);
			} else {
				throw new IOException(
						myCon.getResources()
								.getString(R.string.server_error_connection_msg));
			}
		} 
		return in;
	}
	/**
	 * Asks the server to delete the import request of the given Facebook id.
	 * @return an error message, or null on success or invalid server address
	 */
	private String deleteFBStatus(String facebook_id) {

		SharedPreferences mSettings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String username = mSettings.getString("username", "");
		String password = mSettings.getString("password", "");
		String server_name = mSettings.getString("servername", "");
		String strForwardURL = "https://" + server_name + "/sc/evs"+ "/deleteFacebookRequest";
		InputStream is = null;
		ByteArrayOutputStream bo = null;
		String message = null;
		String enc_pvtkey= mSettings.getString("encpassword", "");
				String decrypted_pvt_key =null;
				XMLParser xmlParser;
				  
		if(enc_pvtkey!=null && !(enc_pvtkey.equalsIgnoreCase(""))){ 
		   decrypted_pvt_key= Utility.getDecryptedPvtKey(myCon, enc_pvtkey);
		  			  
		  }else{
		   // As in getFBStatus, an empty stored key is passed on unchanged and the pvtkey field is
		   // then left out of the request.
		   decrypted_pvt_key= enc_pvtkey;
		  }
		try {
			is = OpenHttpConnectionToDeleteFBStatus(strForwardURL, username, password, facebook_id,decrypted_pvt_key);
			bo = new ByteArrayOutputStream();
			byte[] baf = new byte[8192];

			int b = 0;
			while ((b = is.read(baf)) >= 0) {
				bo.write(baf, 0, b);
			}

			byte[] data = bo.toByteArray();
			String responseData = new String(data, "UTF-8");
			if (responseData.trim().equals("")) {
				message = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				xmlParser = new XMLParser(20,myCon);
				xmlParser.parseDocument(responseData);
				String response = xmlParser.getResponse();
				xmlParser.getForgotPassMessage();
				
				if (response.equalsIgnoreCase("SUCCESS")) {
					// A successful delete clears the id's status and triggers a file-list refresh
					// right away, from the background thread.
					Utility.setFacebookBackupStatusPref(myCon, facebook_id, "");//updating status for each result
					Utility.sendbroadcastForUpdateFilelist(myCon);
					
				} else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
					// An invalid-address reply starts a separate thread to look up the server
					// address again; message stays null, and the delete is not retried here.
					getServerThreadCall();
					
				} else {

					message = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);

				}
			}
		} catch (ClientProtocolException e) {
			message = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
				// String.valueOf turns a null exception message into the text "null", so the
				// contains check cannot throw.
				message = String.valueOf(e.getMessage()).contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE"
						: myCon.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
				message = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				is.close();
				bo.close();
			} catch (Exception e) {
			}
		}
		return message;

	}
	/**
	 * Sends the delete request for the given Facebook id as a POST request
	 * and returns the response stream.
	 * @return
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private InputStream OpenHttpConnectionToDeleteFBStatus(String strForwardURL, String username, String password, String facebook_id,String pvt_key)
			throws IOException, ClientProtocolException {
		InputStream in = null;
		try {
			
			String queryParams = null;
				// Unlike the track request, this body carries only the single given facebook_id.
				queryParams = ("uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8")+"&facebook_id="+URLEncoder.encode(facebook_id, "UTF-8"));
				
			if (pvt_key.length() > 0) {
					queryParams = queryParams + "&pvtkey="
							+ URLEncoder.encode(pvt_key, "UTF-8");
			}
			URL url = new URL(strForwardURL);
			HttpsURLConnection httpUrlConnection = (HttpsURLConnection) url
					.openConnection();
			try {
				httpUrlConnection.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));

			} catch (CertificateException e1) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {


				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {

				throw new IOException(
						myCon.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}

			httpUrlConnection.setRequestMethod("POST");
			httpUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpUrlConnection.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(myCon)
							+ ")");

			httpUrlConnection.setUseCaches(false);
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);

			// Send POST output.
			DataOutputStream printOut = new DataOutputStream(
					httpUrlConnection.getOutputStream());

			printOut.writeBytes(queryParams);
			printOut.flush();
			printOut.close();

			in = httpUrlConnection.getInputStream();
			String contentEncoding = httpUrlConnection.getContentEncoding();
			if (contentEncoding != null&& contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String strMessage = e.getMessage();
			if (strMessage != null) {
				throw new IOException(strMessage);
			} else {
				throw new IOException(
						myCon.getResources()
								.getString(R.string.server_error_connection_msg));
			}
		} 
		return in;
	}
	/**
	 * Starts a thread that is never joined, so deleteFBStatus returns before the address lookup
	 * finishes; the lookup uses the credentials stored at the moment the thread runs.
	 */
	private void getServerThreadCall() {
		Runnable svrthrd=new Runnable(){
			
			@Override
			public void run(){
				SharedPreferences mSettings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				String username = mSettings.getString("username", "");
				String password = mSettings.getString("password", "");
				HttpUtils.getServerAddress(username,
						password, myCon, false);
			
			}

		};
		Thread th=new Thread(svrthrd);
		th.start();
	}
}
