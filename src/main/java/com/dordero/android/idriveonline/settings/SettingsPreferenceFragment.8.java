package com.dordero.android.idriveonline.settings;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.Preference;
import android.view.View;
import androidx.core.preference.PreferenceFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import com.dordero.android.idriveonline.MyDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class SettingsPreferenceFragment extends PreferenceFragment implements View.OnClickListener,LoaderManager.LoaderCallbacks<Cursor>,GetTokenTask.GetTokenTaskInterface,UpgradeDialogFragment.ConfirmationDialogFragmentInterface,ExportDialogFragment.ExportInterface
,Preference.OnPreferenceClickListener{
	
	 MyDialogFragment newFragment = null;
	 
	 public Context mContext;
	
	/**
	 * AsyncTask subclass that checks the sync account in the background and
	 * notifies the fragment once the check is done.
	 */
	private class GetSyncQuotaTask extends AsyncTask<Void, Void, Void> {
		
		// The fragment notified on completion.
		private SettingsPreferenceFragment activity;
		
		private String syncResult;
	
		/**
		 * Creates the asynctask for the given fragment.
		 * 
		 * @param activity
		 *            The fragment, which this task was called from.
		 */

		public GetSyncQuotaTask(SettingsPreferenceFragment activity) {
			
			this.activity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			
			// Invoke super's onPreExecute method.
			super.onPreExecute();
			
			

		}

		/*
		 * (non-Javadoc) Runs the sync account check off the UI thread.
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			
			syncResult = getSyncAccQuota();
			
			return null;
			
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void object) {

			// Invoke the super's onPostExecute method.
			super.onPostExecute(object);
			
			// The callback runs only while the fragment is attached, so a task that finishes after
			// the fragment leaves does not call into it.
			if(isAdded()){
				
				if(activity != null){
					activity.onSyncQuotaTaskCompleted();
					
				}
			}
		}

		public String getResult(){
			return syncResult;
		}
	}
	
	/**
	 * Starts the sync account check task.
	 */
	private void getSyncQuota(){
		
		GetSyncQuotaTask m_GetSyncQuotaTask = new GetSyncQuotaTask(this);
		
		// From SDK 14 on, the task is placed on the thread pool executor. Older versions use plain
		// execute().
		if(Build.VERSION.SDK_INT >= 14){
		
			m_GetSyncQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}else{
			m_GetSyncQuotaTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Returns the server reply decoded as UTF-8, or a localized error text. It is empty when no
	 * stream could be read.
	 */
	private String SyncCheck() {
				
					
				SharedPreferences pr = mContext.getSharedPreferences(
						"IDrivePrefFile", Context.MODE_PRIVATE);
				
				String username = pr.getString("username", ""), password = pr.getString(
					"password", ""), encpassword = pr.getString("encpassword",
					""),configtype = pr.getString("configtype", "DEFAULT");

				pr.getString("servername", "");
				
				String responseMessage = "";
				
				// Only a non-empty stored value is decrypted. An empty value stays empty.
				if (!(encpassword == null)
						&& !(encpassword.equalsIgnoreCase("")))
					encpassword = Utility.getDecryptedPvtKey(mContext,
							encpassword);
				
					InputStream in = null;
					 
					     /**
					      * Object to capture result stream from server call.
					      */
					    ByteArrayOutputStream mBos = null;
					    
						 /**
						  * Open connection to server
						  */
					     try
						    {
					    		in = OpenHttpConnectionForSyncCheck("https://app.vendor.example/appjsp/SyncAccountCheck.jsp",username, password,encpassword,configtype);
					        	mBos = null;
						    	
					            mBos = new ByteArrayOutputStream();

					            int chByte;

					            // Read byte by byte till EOF
					            byte[] buffer = new byte[1024];
					            
					            // Read the response stream from server, till the time it has data

					            while ((chByte = in.read(buffer)) >= 0) {

					                // Only chByte bytes are copied, because the last read may fill
					                // just part of the buffer.
					                mBos.write(buffer, 0, chByte);

					            }
					             
					            buffer = mBos.toByteArray();
					            
					            // Store the buffer result in a string for further processing
					            responseMessage = new String(buffer, "UTF-8");
						    	
					    	}catch(ClientProtocolException err)
					    	{
					    	
					    		responseMessage = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL); 
					    		 
					    	}catch(NullPointerException err)
					    	{
					    		// The response stays as it is.
					    	
					    	} catch (IOException e) {
								
					    		// A refused connection is reported as maintenance. Every other I/O
					    		// failure gets the generic connection message.
					    		if (e.getMessage().contains("Connection refused")) {
									
									responseMessage = "ACCOUNT IS UNDER MAINTENANCE";
									

					    		}else {
									
									responseMessage = mContext.getResources().getString(R.string.server_error_connection_msg);
					    		}
								
							} catch (Exception e)
					        {

								// Any other failure is shown to the user as a no-internet message.
								responseMessage = Utility.getNoInternetErrorMessage(mContext);

					        }finally
					        {

					            // Close errors are ignored so they cannot replace the message
					            // already chosen.
					            try
					            {
					                if (null != in)
					                {
					                    in.close();
					                 }

					                 if (null != mBos)
					                 {
					                    mBos.close();
					                 }

					             }catch (Exception e)
					             {

					             }

					         }
						   
					return responseMessage;
					
		}
				
		/**
		 * Posts the username and idpassword as a form and returns the response stream, unzipped
		 * when needed. Errors are printed and not thrown, so the caller gets null and SyncCheck's
		 * NullPointerException branch then leaves the response empty.
		 */
		private InputStream OpenHttpConnectionForSyncCheck(String server,String username,String idpassword,String password,String P2FPassword) 
		    {

		        InputStream in = null;
		        try
		        {
		            // Despite its name, this holds the encoded username followed by "&password="
		            // and the encoded password, so the body becomes "username=a+b&password=x%26y"
		            // for username "a b" and password "x&y".
		            String encodedPassword = URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(idpassword, "UTF-8");
		            
		          URL url = new URL(server);
		        	
		            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		            
		            try 
			        {
		            	
		            	connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));

		            }catch (CertificateException crtexp) 
		        	{
							
		            	// Certificate setup failures become an IOException, which the outer catch
		            	// of this method handles like any other connection error.
		            	throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

					} catch (NoSuchAlgorithmException crtalgoexp) 
					{
							
						throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

					} catch (KeyStoreException keystoreexp) 
					{
							
						throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

					} catch (KeyManagementException keymgtexp) 
					{
							
						throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

					}	
		            
		            connection.setRequestMethod("POST");

		            connection.setRequestProperty("Accept-Encoding", "gzip"); 

		            connection.setRequestProperty("User-Agent", "CloudApp-Android("+ Utility.getVersionName(mContext) +")"); 

		            connection.setUseCaches(false);

		            connection.setDoInput(true);

		            connection.setDoOutput(true);

		            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

		            //create the data to be sent to server
		            
		            
		            String message="username="+encodedPassword;

		            //send the data to the server now
		            dos.writeBytes(message);
		            // The request body must be fully written and closed before getInputStream()
		            // reads the response.
		            dos.flush();
		            dos.close();

		            in = connection.getInputStream(); 

		            String encoding = connection.getContentEncoding(); 

		            // Gzip was requested above, but the stream is unwrapped only when the server
		            // actually answered with gzip encoding.
		            if (encoding != null && encoding.equalsIgnoreCase("gzip")) 
		            { 
		                in = new GZIPInputStream(in); 
		            } 
		        }catch (ClientProtocolException er)
		        {
		        	
		        	try {
		        		
						throw new ClientProtocolException(er.getMessage());
					} catch (ClientProtocolException e) {
						
						e.printStackTrace();
					}

		        }catch (IOException err)
		        {

		            String exceptionDesc = err.getMessage();
		            
		            if(null != exceptionDesc)
		            {
		            	try {
		            		
							throw new IOException(exceptionDesc);
						} catch (IOException e) {
							
							e.printStackTrace();
						}
		            }else
		            {	
		            	try {
		            		
							throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
						} catch (IOException e) {
							
							e.printStackTrace();
						}
		          }

           }

	      return in;
	
	  }
    
/**
 * Fetches the server address on a new thread so the network call does not block the caller. isSync
 * picks the "idrivesync_" credentials or the plain ones and is passed on unchanged.
 */
private static void getServerThreadCall(final boolean isSync,final Context mContext){
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				SharedPreferences prgsaddress = mContext.getSharedPreferences("IDrivePrefFile", 0);
				
				if(isSync){
					HttpUtils.getServerAddress(prgsaddress.getString("idrivesync_username", ""), prgsaddress.getString("idrivesync_password", ""),mContext,true);
				}else{
					HttpUtils.getServerAddress(prgsaddress.getString("username", ""), prgsaddress.getString("password", ""),mContext,false);
				}
		    }
		};
		
		Thread thread = new Thread(runnable);
		thread.start();

}


	/*
	 * 
	 * Makes the GCM unregister (remove device) api call
	 */
	
	private void unregisterGCM() {
				
		
		SharedPreferences pr = mContext.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		
		String username = pr.getString("username", ""), password = pr.getString(
				"password", ""), encpassword = pr.getString("encpassword",
				""), optionid = pr.getString("optionid", "");

		String responseMessage;
		if (!(encpassword == null)
				&& !(encpassword.equalsIgnoreCase("")))
			encpassword = Utility.getDecryptedPvtKey(mContext,
					encpassword);

		    /**
		     * InputStream object to be received from server call
		     */
		    InputStream in = null;
		    
		     /**
		      * Object to capture result stream from server call.
		      */
		    ByteArrayOutputStream mBos = null;
		    
			 /**
			  * Open connection to server
			  */
		     try
			    {
		    		in = OpenHttpConnectionForUnregisterGcm("https://www.vendor.example/removeDevice",username,
							password,Utility.getDeviceID(mContext));
	
		        	mBos = null;
			    	
		            mBos = new ByteArrayOutputStream();

		            int chByte;
						
		            // Read byte by byte till EOF
		            byte[] buffer = new byte[8*1024];
		            
		            // Read the response stream from server, till the time it has data

		            while ((chByte = in.read(buffer)) >= 0) {

		                mBos.write(buffer, 0, chByte);

		            }
		             
		            buffer = mBos.toByteArray();
		            
		            // Store the buffer result in a string for further processing
		            responseMessage = new String(buffer, "UTF-8");
		            
		            // An empty or whitespace-only body is replaced by the no-response error text.
		            if (responseMessage.trim().equals(""))
		            {
						responseMessage = getResources().getString(R.string.ERROR_NO_RESPONSE);
		            }

		    	}catch(ClientProtocolException err)
		    	{
		    	
		    		responseMessage = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		    		 
		    	}catch(IOException err)
		    	{
		    		
		    		// Only an IOException with a message can reach here from the open call. This
		    		// branch leaves the response unset.
		    		if (err.getMessage().contains("Connection refused")) {
		    		} 
						
				} catch (Exception err) 
				{
						// Any other failure, including a read on a null stream, is mapped to the
						// generic error text.
						responseMessage = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
				}finally
		        {

		            try
		            {
		                if (null != in)
		                {
		                    in.close();
		                 }

		                 if (null != mBos)
		                 {
		                    mBos.close();
		                 }

		             }catch (Exception e)
		             {
		            	 e.printStackTrace();
		             }

		         }
	
	}
	
private  InputStream OpenHttpConnectionForUnregisterGcm(String server,String username,String password,String p2fpassword) throws IOException,ClientProtocolException {

        InputStream in = null;
        try
        {
            // Despite its name, this holds the whole form after "username=": encoded username,
            // then "&password=" and "&deviceId=" with their encoded values, so a space becomes "+"
            // and "&" becomes "%26".
            String encodedPassword = URLEncoder.encode(username, "UTF-8")+ "&password=" + URLEncoder.encode(password, "UTF-8")+ "&deviceId=" + URLEncoder.encode(p2fpassword, "UTF-8");

            URL url = new URL(server);

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Accept-Encoding", "gzip"); 

            connection.setRequestProperty("User-Agent", "CloudApp-Android("+ Utility.getVersionName(mContext) +")"); 

            connection.setUseCaches(false);

            connection.setDoInput(true);

            connection.setDoOutput(true);

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

            //create the data to be sent to server
            
            
            String message="username="+encodedPassword;

            //send the data to the server now
            dos.writeBytes(message);
            dos.flush();
            dos.close();

            in = connection.getInputStream(); 

            String encoding = connection.getContentEncoding(); 

            if (encoding != null && encoding.equalsIgnoreCase("gzip")) 
            { 
                in = new GZIPInputStream(in); 
            } 
        }catch (ClientProtocolException er)
        {
        	
			throw new ClientProtocolException(er.getMessage());
        	

        }catch (IOException err)
        {

            // An IOException with a message is thrown again. One with no message is dropped, so
            // null is returned and the caller's read fails inside its own try.
            String exceptionDesc = err.getMessage();
            
            if(null != exceptionDesc)
            {
            	
				throw new IOException(exceptionDesc);
				
            }
    }

	return in;

}
	
	/**
	 * Shows the requested fragment/dialog
	 */
	public void showDialogFromFragment(int which){
		
		FragmentTransaction ft = null;
		try {
		
			ft = getFragmentManager().beginTransaction();
						
			// The lookup uses the numeric tag, but every new dialog below is added under "dialog",
			// the tag dismissDialog() looks for.
			Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(which));
			
			
			if (prev != null) {
				
			    ft.detach(prev);
			    
			    
			}
			 newFragment = new MyDialogFragment(SettingsPreferenceFragment.this,which);
			
			// All three branches do the same thing. Each one shows the dialog under the shared
			// "dialog" tag.
			if (which == 32) {
						
				newFragment.show(ft, "dialog");
				
			} else if (which == 33) {
						
				newFragment.show(ft, "dialog");
				
			} else {
						
				newFragment.show(ft, "dialog");
			}
		}catch(Exception e){
			
		}finally{
			
			// Cleared even when showing fails, so the field never keeps a dialog after this call.
			newFragment = null;
		}
	}
	
	/**
	 * Method to dimiss/close current dialog
	 */
	public void dismissDialog() {

		try {
			
			// Finds the dialog by the same "dialog" tag that showDialogFromFragment() uses. Errors
			// are ignored, so this is a no-op when nothing is shown.
			DialogFragment newFragment = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
			
			if(newFragment != null){
				
				newFragment.dismiss();
				
			}
			
		}catch(Exception e){
			
		}
	}

}
