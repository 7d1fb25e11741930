/*
 * Fetches the signed-in account's quota and plan details from a remote service in the background
 * and caches them in the app's shared preferences. doInBackground checks connectivity first.
 * getAccountDetails then reads the stored credentials and sends them through
 * OpenHttpConnectionForAccountDetails as a form POST over HTTPS. It reads the whole reply and
 * hands it to XMLParser. On success the first parsed record is written back to the same preference
 * file, and failures become localized message strings kept in strResult, which callers read
 * through getResult after the task has run.
 */
package com.dordero.android.idriveonline.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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

public class UpgradeTask extends AsyncTask<String, Void, Void> {
    
    /**
     * Outcome of the last run: "SUCCESS", an error text from resources or the parser, or empty;
     * null until doInBackground has run.
     */
    private String strResult;
    private Context mContext;
    
    public UpgradeTask(Context context)
    {
        mContext = context;
    }
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params)
    {
        // When offline, no request is made and the no-connection text becomes the result.
        if(Utility.isOnline1(mContext))
	        strResult=getAccountDetails();
        else
        	strResult=mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);

	    return null;
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
    	super.onPostExecute(result);
    }
    
    /**
     * Meaningful only after doInBackground has finished; before that it returns null.
     */
    public String getResult()
    {
        return strResult;
    }
    
	private String getAccountDetails()
	{
		// Starts empty so later steps can tell whether any check failed; it is replaced by
		// "SUCCESS" at the end only if nothing set an error.
		String strResult="";
		SharedPreferences sharedPrefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String strUserName=sharedPrefs.getString("username", "");
		String strPwd=sharedPrefs.getString("password", "");
		String backupEnabled=sharedPrefs.getString("syncEnabled", "");
		// An empty stored key skips decryption here and, later, the pvtkey form field.
		String privateKey=sharedPrefs.getString("encpassword", "");
		if(privateKey!=null && !privateKey.equalsIgnoreCase(""))
			privateKey= Utility.getDecryptedPvtKey(mContext,privateKey);
		InputStream stream=null;
		String url="https://app.idrive.com/idrivee/appjsp/IDELiteAccountInfo.jsp";
		ByteArrayOutputStream baos = null;
		try
		{	
			stream = OpenHttpConnectionForAccountDetails(url, strUserName,strPwd,privateKey);
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
		    int size = 0;
		    // read returns -1 only at end of stream, so the loop collects the whole body; a
		    // zero-length read just writes nothing.
		    while ((size = stream.read(buf)) >=0)
		    {
		        baos.write(buf,0,size);
		    }
	        byte[] bytes = baos.toByteArray();
	        String response=new String(bytes,"UTF-8");
			// A blank or whitespace-only body is reported as no response rather than passed to the
			// parser.
			if(!response.trim().equals(""))
			{
				XMLParser parser = new XMLParser(22, mContext);
				parser.parseDocument(response);
				String str = parser.getResponse();
				if (str.equalsIgnoreCase("SUCCESS"))
				{
					ArrayList<Hashtable<String, String>> totalList=parser.getTotalList();
					if(totalList!=null && totalList.size()>0)
					{
						// Only the first parsed record is used; any further ones are ignored.
						Hashtable<String, String> htItem=totalList.get(0);
						String strTotalQuota=htItem.get("totalquota");
						String strUsedQuota=htItem.get("usedquota");
						String strFileCount=htItem.get("fcount");
						String strPlaytype=htItem.get("playtype");
						String strEnd=htItem.get("enddate");
						String strAccntType=htItem.get("accounttype");
						String typeOfAccount=htItem.get("planCode");
						AppLogger.log(this.mContext,"Upgrade Task planCode :: "+typeOfAccount);
						
							// Quota values are saved only when totalquota is present; the other
							// keys are written as they came, possibly null.
							if(strTotalQuota!=null)
							{
								SharedPreferences.Editor sharedPreferenceEditor = sharedPrefs.edit();
								sharedPreferenceEditor.putString("totalquota", strTotalQuota);
								sharedPreferenceEditor.putString("usedquota", strUsedQuota);
								sharedPreferenceEditor.putString("filecount", strFileCount);
								sharedPreferenceEditor.putString("playtype", strPlaytype);
								sharedPreferenceEditor.putString("enddate", strEnd);
								sharedPreferenceEditor.putString("accounttype", strAccntType);
								sharedPreferenceEditor.putString("typeofaccount",typeOfAccount);
								sharedPreferenceEditor.commit();
							}
							else
								strResult=mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
						//Always check sync has enabled or not
						if(backupEnabled.equalsIgnoreCase("yes"))
						{
							
							// Sync quota is read only when the stored syncEnabled flag is "yes" in
							// any case; a missing sync total also marks the run as failed, even if
							// the main quota was saved.
							String strSyncTotalQuota=htItem.get("idrivesync_totalquota");
							String strSyncUsedQuota=htItem.get("idrivesync_usedQuota");
							if(strSyncTotalQuota!=null)
							{
								SharedPreferences.Editor sharedPrefsEditDefUser = sharedPrefs.edit();
								sharedPrefsEditDefUser.putString("synctotalquota", strSyncTotalQuota);
								sharedPrefsEditDefUser.putString("syncusedquota", strSyncUsedQuota);
								sharedPrefsEditDefUser.commit();
							}
							else
								strResult=mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
						}
					}
					else
						strResult=mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
					// For example, if totalquota was missing the error text is kept; only a result
					// still empty at this point becomes SUCCESS.
					if(strResult.equals(""))
						strResult="SUCCESS";
				}
				else
				{
					// The server-address refresh runs on its own thread and is not awaited, so
					// strResult stays empty and the caller gets an empty string for this run.
					if(str.indexOf("INVALID SERVER ADDRESS")!=-1)
					{
						getServerThreadCall(false);
					}
					else
					{
						strResult = parser.getErrorMessage();
					}
				}
			}
			else
			{
				strResult=mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
		}
		catch (ClientProtocolException e)
		{
			// ClientProtocolException extends IOException, so this handler must come before the
			// IOException one for Java to compile it.
			strResult=mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		}
		catch (IOException e)
		{
			String strMsg = e.getMessage();
			// Refused connections are reported as maintenance; every other I/O failure, including
			// the certificate setup errors raised while opening, becomes the generic connection
			// message.
			if (strMsg != null && strMsg.contains("Connection refused"))
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			else
				strResult=mContext.getResources().getString(R.string.server_error_connection_msg);
		}
		catch(Exception e)
		{
			strResult=mContext.getResources().getString(R.string.ERROR_EXCEPTION);
		}
		finally
		{
			try
			{
				// Either may still be null when opening or reading failed early.
				if (stream != null)
					stream.close();
				if (baos != null)
					baos.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		
		return strResult;
	}
	
	/**
	 * isSync picks which stored credential pair is sent; here it is only called with false, so the
	 * profile username and password are used.
	 */
	private void getServerThreadCall(final boolean isSync) 
	{

		Runnable runnable = new Runnable() {
		  public void run( ) {
			  SharedPreferences sharedPrefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			  if(isSync){ //If sync function is calling getSever
				  String strSynUserName=sharedPrefs.getString("idrivesync_username", "");
				  String strSynPwd=sharedPrefs.getString("idrivesync_password", "");
				  HttpUtils.getServerAddress(strSynUserName, strSynPwd, mContext, isSync);
			  }
			  else{ //If profile function is calling getServer
				  String strUserName=sharedPrefs.getString("username", "");
				  String strPwd=sharedPrefs.getString("password", "");
				  HttpUtils.getServerAddress(strUserName, strPwd, mContext, isSync);
			  }
		  }
		};
		
		// The thread is started and not joined, so getAccountDetails returns before the address
		// lookup finishes.
		Thread mythread = new Thread(runnable);
		mythread.start();
	}
	
	private InputStream OpenHttpConnectionForAccountDetails(String Url,String strUserName,String strPwd, String privateKey)throws IOException,ClientProtocolException
	{
		InputStream inputStream = null;

		try
		{
			
			// A null key is treated like an empty one so the field is simply omitted.
			if(privateKey==null)
				privateKey="";
			
			// Form body, URL-encoded as UTF-8: user "a b" with password "x&y" gives
			// USERNAME=a+b&PASSWORD=x%26y.
			String urlParams="USERNAME="+URLEncoder.encode(strUserName,"UTF-8")+"&PASSWORD="+URLEncoder.encode(strPwd,"UTF-8");
			if(!privateKey.equals(""))
				urlParams=urlParams+"&pvtkey="+URLEncoder.encode(privateKey,"UTF-8");
			URL url = new URL(Url); 
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			try {
				// Each certificate or key-store setup failure is turned into an IOException with
				// one localized message, so callers handle a single type.
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			}
			
			conn.setRequestMethod("POST");
			// request a gzip-compressed response
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent","IDriveOnline-Android("+Utility.getVersionName(mContext)+")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			// Writing the body sends the POST; getInputStream then waits for the reply and throws
			// IOException on connection errors.
			DataOutputStream data = new DataOutputStream(conn.getOutputStream());
			data.writeBytes(urlParams);
			data.flush();
			data.close();
			inputStream = conn.getInputStream();
			// unwrap the response if the server compressed it
			String contentEncoding  = conn.getContentEncoding(); 
			if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) 
			{	
				inputStream = new GZIPInputStream(inputStream);
			}
			// The caller owns the returned stream, gzip-wrapped or raw, and must close it.
			return inputStream;
		}
		catch(ClientProtocolException cpe)
		{	
			// Rethrown with the message only, so the original stack trace is not carried along.
			throw new ClientProtocolException(cpe.getMessage());
		}
		catch(IOException ioe)
		{	
			String str=ioe.getMessage();
			// A null message is replaced with the connection error text so the rethrown exception
			// always carries readable text.
			if((str!=null))
				throw new IOException(str);
			else
				throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
		}
		
	}
	
}
