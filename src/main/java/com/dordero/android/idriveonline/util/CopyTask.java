/*
 * Copies the entries queued in ArrayListContainer.getFilesForMove() to a destination folder by
 * posting them to the server's copyPasteFileFolder endpoint. doInBackground checks connectivity
 * and then calls moveFileFolder. That method reads the credentials and server address from the
 * preference file, lets OpenHttpConnectionForMoveFiles build the form body and open the HTTPS
 * stream, and then reads and parses the XML reply. A SUCCESS reply fills details. An INVALID
 * SERVER ADDRESS reply starts a thread that looks the address up again. onPostExecute notifies
 * whichever CopyInterface setActivity last attached, if any.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class CopyTask extends AsyncTask<String, Void, String> {

	/**
	 * May be null; setActivity replaces it, and onPostExecute skips the callback while it is null.
	 */
	CopyInterface activity;
	/**
	 * Holds the parser's response text, or a localized message when the task is offline, the reply
	 * is blank, or the request throws.
	 */
	private String result;
	Context myCon;
	/**
	 * Filled only on a SUCCESS reply; any other outcome leaves the earlier value, which is null
	 * before the first success.
	 */
	private ArrayList<Hashtable<String, String>> details;
	private String destinationPath;
	/**
	 * Selects the sync account's credentials and server address, both in moveFileFolder and in
	 * getServerThreadCall.
	 */
	private boolean fromSyncListing;

	public String getResult() {
		return result;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public ArrayList<Hashtable<String, String>> getDetails() {
		return details;
	}

	public CopyTask(Context con, CopyInterface activ, boolean of_source){
		this.activity = activ;
		this.myCon = con;
		this.fromSyncListing =of_source;
	}

	public void setActivity(CopyInterface activ) {
		this.activity = activ;
	}


	@Override
	protected String doInBackground(String... arg0) {
		// When offline, no request is made and destinationPath keeps its earlier value.
		if(Utility.isOnline1(myCon)){
			// Only the first argument is used; it is sent as the p parameter.
			destinationPath = arg0[0];
			result = moveFileFolder();
		}else{
			result = myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}
		return result;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (activity != null) {
			activity.onCopyTaskCompleted();
		}
	}

	@SuppressWarnings("unchecked")
	String moveFileFolder() {

		String details = "";
		String result = null;
		String url = "";
		String deCryptedPvtKey="";
		InputStream is = null;
		ByteArrayOutputStream baos = null;

		SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", 0);
		String username=settings.getString("username", "");
		String password=settings.getString("password", "");
		String encKey =settings.getString("encpassword", "");
		// An empty stored key is passed through unchanged, which later keeps pvtkey out of the
		// request body.
		if(encKey!=null&&!encKey.equalsIgnoreCase("")){
			deCryptedPvtKey= Utility.getDecryptedPvtKey(myCon.getApplicationContext(), encKey);
		}else{
			deCryptedPvtKey=encKey;
		}

		if(fromSyncListing){
			String id_username=username;
			// The sync credentials fall back to the main account's: with no idrivesync_username
			// stored, the main username is sent.
			username=settings.getString("idrivesync_username", id_username);
			String id_password=password;
			password=settings.getString("idrivesync_password", id_password);
			String savedServerAddress = settings.getString("idrive_sync_server_address", "");
			url = "https://" + savedServerAddress + "/sc/evs/copyPasteFileFolder";
		}else{
			String savedServerAddress = settings.getString("servername", "");
			url = "https://" + savedServerAddress + "/sc/evs/copyPasteFileFolder";
		}


		try {
			is = OpenHttpConnectionForMoveFiles(url,username,password,destinationPath,deCryptedPvtKey);
			baos = new ByteArrayOutputStream();

			byte[] byteBuffer = new byte[8192];
			int byteRead;

			// Buffers the whole reply so that it is decoded as UTF-8 in one piece rather than
			// chunk by chunk.
			while ((byteRead=is.read(byteBuffer))>=0){
				baos.write(byteBuffer,0,byteRead);
			}

			byte[] byteArray = baos.toByteArray();
			details = new String(byteArray, "UTF-8");

			// A blank or whitespace-only reply returns the no-response message early; the finally
			// block still runs and closes the streams.
			if(details.trim().equals("") ) {
				details=myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return details;
			}

			XMLParser xmlParser = new XMLParser(8, myCon);
			xmlParser.parseDocument(details);
			result= xmlParser.getResponse();
			// Compared without regard to case; any reply other than SUCCESS is returned as the
			// task's result unchanged.
			if(result.equalsIgnoreCase("SUCCESS")){
				this.details=new ArrayList<Hashtable<String, String>>();
				ArrayList<Hashtable<String, String>> list= xmlParser.getTotalList();
				// The first parsed entry is skipped, so a list of 4 entries leaves 3 in details.
				for (int i = 0; i < list.size(); i++) {
					if(i!=0){
						this.details.add(list.get(i));
					}
				}
			}else if(result.indexOf("INVALID SERVER ADDRESS")!=-1){
				// The lookup runs on its own thread and is not awaited, so this call still returns
				// the error response.
				getServerThreadCall();
			}


		} catch (ClientProtocolException cpe) {
			result=myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch(IOException ioe) {
			// String.valueOf turns a null message into "null", so contains cannot throw here.
			if(String.valueOf(ioe.getMessage()).contains("Connection refused")){
				result="ACCOUNT IS UNDER MAINTENANCE";
			}else{
				result=myCon.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch(Exception e) {
			result=myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally{
			// Any failure while closing is ignored, so it cannot replace the result already
			// chosen.
			try{
				is.close();
				baos.close();
			}catch(Exception ee){
			}
		}

		return result;
	}

	private InputStream OpenHttpConnectionForMoveFiles(String url,String username,String password, String destinationPath,String key)
			throws IOException, ClientProtocolException {

		try {
			// A null key becomes empty so that the equals check below cannot throw.
			if(key==null){
				key="";
			}
			// Each value is URL-encoded as UTF-8 to form an application/x-www-form-urlencoded
			// body.
			String postString = "uid="+URLEncoder.encode(username,"UTF-8")+"&pwd="+URLEncoder.encode(password,"UTF-8")+"&p="+URLEncoder.encode(destinationPath,"UTF-8");
			if(!key.equals("")){
				postString+="&pvtkey="+URLEncoder.encode(key,"UTF-8");
			}
			ArrayList<HashMap<String, String>> filesForMove =ArrayListContainer.getFilesForMove();
			for (int i = 0; i < filesForMove.size(); i++) {
				HashMap<String, String> hashMap = filesForMove.get(i);
				String path=hashMap.get("referencefolder");
				String fileName=hashMap.get("filename");
				String fileType=hashMap.get("filetype");
				String filePath="";
				// Joins with exactly one slash: "/a/" with "b" and "/a" with "b" both give "/a/b".
				if(path.endsWith("/")) {
					filePath=path+fileName;
				}else {
					filePath=path+"/"+fileName;
				}
				// Entries whose filetype is "0" get a trailing slash, so "/a/b" becomes "/a/b/".
				if(fileType.equalsIgnoreCase("0") && !filePath.endsWith("/")) {
					filePath=filePath+"/";
				}
				// One fileFolderPaths parameter is added per queued entry, in list order.
				postString += "&fileFolderPaths=" + URLEncoder.encode(filePath, "UTF-8");
			}
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			try {
				// Certificate setup failures become IOExceptions; moveFileFolder's IOException
				// handler then reports its generic server-connection message for them.
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} catch (java.security.cert.CertificateException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			// Asks for a gzip body; the stream is unwrapped below only when the server reports
			// gzip encoding.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// The body must be written and closed before getInputStream sends the request and
			// reads the reply.
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(postString);
			wr.flush();
			wr.close();
			InputStream stream = connection.getInputStream();
			final String encoding = connection.getContentEncoding();
			if( encoding != null && encoding.equalsIgnoreCase("gzip")) {
				return new GZIPInputStream(stream);
			}
			return stream;
		} catch(ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch(IOException ioe) {
			// Rethrows with a non-null message, and a null message is replaced by the localized
			// connection error, so the caller's text check always has a message to examine.
			String message= ioe.getMessage();
			if(message!=null){
				throw new IOException(message);
			}else{
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}

	private void getServerThreadCall(){

		Runnable runnable = new Runnable() {  
			@Override
			public void run() {
				// Preferences are read when the thread runs; unlike moveFileFolder, this path
				// sends empty sync credentials when none are stored instead of falling back to the
				// main account.
				SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", 0);
				if(fromSyncListing){
					String name=settings.getString("idrivesync_username", "");
					String password=settings.getString("idrivesync_password", "");
					HttpUtils.getServerAddress(name, password, myCon, true);
				}else{
					String name=settings.getString("username", "");
					String password=settings.getString("password", "");
					HttpUtils.getServerAddress(name, password, myCon, false);
				}
			}  
		};  

		Thread mythread = new Thread(runnable);  
		mythread.start();  
	}
}
