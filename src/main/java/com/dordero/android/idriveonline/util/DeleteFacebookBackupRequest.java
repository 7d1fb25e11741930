/*
 * Asks the server's deleteFacebookRequest endpoint to delete the backup whose id is the task's
 * first argument, using the main account credentials and server address from the preference file.
 * getFBStatus decrypts the stored private key if one is present, calls OpenHttpConnection to post
 * the form and open the HTTPS stream, and then reads and parses the XML reply. On SUCCESS it
 * clears the stored backup status for that id and broadcasts a request to refresh the file list.
 * isComplete is false from onPreExecute until the work finishes.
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class DeleteFacebookBackupRequest  extends AsyncTask<String, Void, String> {
	/**
	 * Set to false by onPreExecute and to true once getFBStatus returns.
	 */
	boolean isComplete;
	Context myCon;
	
	public DeleteFacebookBackupRequest(Context myCon) {
		this.myCon=myCon;
	}

	@Override
	protected String doInBackground(String... params) {
		// The result of getFBStatus is returned. isComplete is set here and again in
		// onPostExecute.
		String result=getFBStatus(params[0]);
		isComplete=true;
		return result;
	}
	
	 @Override
     protected void onPreExecute() {
			super.onPreExecute();
			isComplete=false;
	}

     @Override
     protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isComplete=true;
	}

	private String getFBStatus(String FBID){
		InputStream is = null;
		// Stays null on the SUCCESS path, so a null return means the delete succeeded; every other
		// outcome returns a localized error message.
		String result = null;
		String details = "";
		ByteArrayOutputStream baos = null;
		String uid,pwd,servername;
		String deCryptedPvtKey="";
		SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", 0);

		uid = settings.getString("username", "");
		pwd = settings.getString("password", "");
		servername = settings.getString("servername", "");
		String key = settings.getString("encpassword", "");
		// The private key is decrypted only when one is stored; an empty value passes through and
		// keeps pvtkey out of the request.
		if(key!=null&&!key.equalsIgnoreCase("")){
			deCryptedPvtKey= Utility.getDecryptedPvtKey(myCon, key);
		}else{
			deCryptedPvtKey=key;
		}

		String url = "https://" + servername + "/sc/evs/deleteFacebookRequest";

		try {
			is = OpenHttpConnection(url,uid,pwd,FBID,deCryptedPvtKey);
			baos = new ByteArrayOutputStream();

			byte[] byteBuffer = new byte[8192];
			int byteRead;

			while ((byteRead=is.read(byteBuffer))>=0){
				baos.write(byteBuffer,0,byteRead);
			}

			byte[] byteArray = baos.toByteArray();
			details = new String(byteArray, "UTF-8");

			// A blank reply returns early; the finally block still closes the streams.
			if(details.trim().equals("") ) {
				result=myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return result;
			}

			XMLParser xmlParser = new XMLParser(20, myCon);
			xmlParser.parseDocument(details);
			String response= xmlParser.getResponse();
			// The return value is discarded.
			xmlParser.getForgotPassMessage();
			// Every reply other than SUCCESS, compared without regard to case, is reported as the
			// no-response message; the server's own text is not passed back.
			if(response.equalsIgnoreCase("SUCCESS")){
				// Stores an empty status for this id, and the file list is then asked to refresh.
				Utility.setFacebookBackupStatusPref(myCon, FBID, "");
				Utility.sendbroadcastForUpdateFilelist(myCon);
			}else{
				result=myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return result;
			}

		} catch (ClientProtocolException cpe) {
			result=myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch(IOException ioe) {
			// String.valueOf guards against a null message; a refused connection is reported as
			// maintenance rather than as a connection error.
			if(String.valueOf(ioe.getMessage()).contains("Connection refused")){
				result="ACCOUNT IS UNDER MAINTENANCE";
			}else{
				result=myCon.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch(Exception e) {
			result=myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally{
			try{
				is.close();
				baos.close();
			}catch(Exception ee){
			}
		}

		return result;
	}
	
	 private InputStream OpenHttpConnection(String url,String uid,String pwd,String FBID,String deCryptedPvtKey) throws IOException, ClientProtocolException {

	        try {
	        	String postString = "uid="+URLEncoder.encode(uid,"UTF-8")+"&pwd="+URLEncoder.encode(pwd,"UTF-8")
	            		+"&facebook_id="+URLEncoder.encode(FBID,"UTF-8");
	        	// pvtkey is appended only for a non-empty key.
	        	if(deCryptedPvtKey.length()>0){
	        		postString+="&pvtkey="+URLEncoder.encode(deCryptedPvtKey,"UTF-8");
	            }
	            HttpsURLConnection con=null;


	            con = (HttpsURLConnection) new URL(url).openConnection();
				try {
					// Certificate setup failures become IOExceptions, which getFBStatus then turns
					// into its generic server-connection message.
					con.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
				} catch (java.security.cert.CertificateException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}
	            con.setRequestMethod("POST");
	            con.setRequestProperty("Accept-Encoding", "gzip");
				con.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
	            con.setUseCaches(false);
	            con.setDoInput(true);
	            con.setDoOutput(true);

	            // The body is written and closed before the response is read.
	            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(postString);
				wr.flush();
				wr.close();

	      	  	InputStream stream = con.getInputStream();

	            final String encoding = con.getContentEncoding();

	      	  	// The stream is unwrapped only when the server reports gzip encoding for the body
	      	  	// requested above.
	      	  	if( encoding != null && encoding.equalsIgnoreCase("gzip")) {
	      	  		return new GZIPInputStream(stream);
	      	  	}
	      	  	return stream;

	        } catch(ClientProtocolException cpe) {
	            throw new ClientProtocolException(cpe.getMessage());
	        } catch(IOException ioe) {
	        	// A null message is replaced by the localized connection error so that callers
	        	// always have text to check.
	        	String message = ioe.getMessage();
	            if(message!=null){
	            	throw new IOException(message);
	            }else{
	            	throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
	            }
	        }
	    }
}
