/*
 * Asks the server's browseFolder endpoint about the path set through setPath, in the background,
 * and keeps the outcome for the caller. Credentials, server name and an optional decrypted private
 * key are read from shared preferences. They are posted as a form, and the response is unzipped if
 * needed, parsed as XML, and reduced to "SUCCESS" with an lmd value, or to an error text. setPath
 * must be called before execute. When the task finishes, the callback is invoked, and it reads
 * getResult and getLmd.
 */
package com.dordero.android.idriveonline.phone;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class FileFolderDetailsTask extends AsyncTask<Void, Void, Void> 
{
	/**
	 * May be null, in which case completion is silent.
	 */
	FileFolderDetailsTaskInterface activity;
	
	private String lmd;
	private String path;
	
	public interface FileFolderDetailsTaskInterface
	{		
		/**
	     * This method is invoked when task gets complete
	     */
		public void onFileFolderDetailsTaskCompleted();		
	}	
	
	Context myCon;
	private String strResult;
	private String strSyncEnabled = "";
	private String strDeviceId = "";
	
	public FileFolderDetailsTask(Context myCon,FileFolderDetailsTaskInterface objFileFolderDetailsTaskInterface, String strDeviceId)
	{
		this.myCon=myCon;
		setActivity(objFileFolderDetailsTaskInterface);
		this.strDeviceId = strDeviceId;
	}
	void setActivity(FileFolderDetailsTaskInterface objFileFolderDetailsTaskInterface)
	{
		this.activity = objFileFolderDetailsTaskInterface;
	}
	/**
	 * The outcome goes through setResult rather than the return value, so callers read getResult
	 * once notified.
	 */
	@Override
	protected Void doInBackground(Void... params) 
	{
		setResult(getDataFromServerForFiles());
		return null;
	}	
	@Override
    protected void onPreExecute()
	{
	}
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		if(activity!=null)
		{
			activity.onFileFolderDetailsTaskCompleted();
		}
	}
	
	public void setLmd(String lmd) {
		this.lmd = lmd;
	}
	public String getLmd() {
		return lmd;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getPath() {
		return path;
	}
	
	private String getDataFromServerForFiles()
	{
		SharedPreferences prefs = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String strTaskResult="";
		String strUserName = prefs.getString("username", "");
		String strPassword = prefs.getString("password", "");
		String strServerName = prefs.getString("servername", "");
		
        String strEVSTempPvtKey = prefs.getString("encpassword", "");
		
		// The stored key is decrypted only when non-empty. An empty key also leaves the pvtkey
		// parameter out of the request.
		if(strEVSTempPvtKey!=null && !strEVSTempPvtKey.equalsIgnoreCase(""))		
			strEVSTempPvtKey = Utility.getDecryptedPvtKey(myCon.getApplicationContext(), strEVSTempPvtKey);

        String strEVSServer="https://"+strServerName+"/sc/evs/browseFolder";
		        
        InputStream in=null;
        ByteArrayOutputStream baos = null;
        try
        {
        	in = OpenHttpConnectionEvsListing(strEVSServer,strUserName,strPassword,strEVSTempPvtKey);
	        baos = new ByteArrayOutputStream();
		    byte[] buffer = new byte[8192];
		    int bytesRead;
		    
		    // Copies until read returns -1. A zero-byte read simply loops again.
		    while ((bytesRead = in.read(buffer)) >= 0) 
		    {
		      baos.write(buffer, 0, bytesRead);
		    }
		    byte[] data = baos.toByteArray();
		    String resp = new String(data, "UTF-8");
		    
		    // A blank body, including pure whitespace, becomes the no-response message rather than
		    // a parse attempt.
		    if (resp.trim().equals(""))
		    {
		    	strTaskResult=myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
		    }
		    else
		    {
		    	XMLParser parser = new XMLParser(8,myCon);
            	parser.parseDocument(resp);
            	String strTaskResp = parser.getResponse();
            	if (strTaskResp.equalsIgnoreCase("SUCCESS"))
            	{
            		// lmd comes from the second parsed entry, index 1. A list shorter than two
            		// makes get throw, and the outer catch turns that into the generic error.
            		setLmd(parser.getTotalList().get(1).get("lmd"));
            		strTaskResult = "SUCCESS";
            	}
            	else if (strTaskResp.equalsIgnoreCase("ERROR"))
            		strTaskResult = parser.getErrorMessage();
		    }
        }
        catch(IOException io)
        {
        	String strErr = io.getMessage();
        	// String.valueOf turns a null message into "null", which then falls through to the
        	// connection-error text.
        	if (String.valueOf(strErr).contains("Connection refused"))
		    	strTaskResult = "ACCOUNT IS UNDER MAINTENANCE";
		    else
		    	strTaskResult=myCon.getResources().getString(R.string.server_error_connection_msg);
        }
        catch(Exception e)
		{
        	strTaskResult=myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		}
		finally
		{
			// Either stream may still be null if the request failed early. The resulting
			// exceptions are swallowed so cleanup cannot override the result.
			try
			{
				in.close();
			}
			catch(Exception er)
			{
			}
			try
			{
				baos.close();
			}
			catch(Exception er)
			{
			}
		}
		return strTaskResult;
	}
	
	private InputStream OpenHttpConnectionEvsListing(String strEVSServer, String strUserName,String strPassword, String strEVSTempPvtKey) throws IOException
	{
		String strEVSParams = "";
		InputStream in=null;
		try
	    {
	        URL url = new URL(strEVSServer);

            // Builds a URL-encoded form body, for example "uid=a%40b.com&pwd=x&p=%2FDocs". A null
            // path from getPath makes encode throw, and that surfaces as the generic error.
            strEVSParams = "uid=" + URLEncoder.encode(strUserName, "UTF-8");
            strEVSParams += "&pwd=" + URLEncoder.encode(strPassword, "UTF-8");
            strEVSParams += "&p=" + URLEncoder.encode(getPath(), "UTF-8");

            // device_id is sent only when the server is reported as a dedup server.
            if(Utility.isDedubServer(myCon).equalsIgnoreCase("yes"))
                strEVSParams += "&device_id=" + URLEncoder.encode(strDeviceId, "UTF-8");

            if(strEVSTempPvtKey!= null && !strEVSTempPvtKey.equals(""))
                strEVSParams += "&pvtkey=" + URLEncoder.encode(strEVSTempPvtKey, "UTF-8");

	        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
	        try
	        {
	            // Each certificate or key setup failure is rethrown as an IOException with a
	            // localized message, so the caller handles it on its IOException path.
	            conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
	        }
	        catch (CertificateException ce)
	        {
	            throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
	        }
	        catch (NoSuchAlgorithmException ne)
	        {
	            throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
	        }
	        catch (KeyStoreException ke)
	        {
	            throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
	        }
	        catch (KeyManagementException km)
	        {
	            throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
	        }
        	conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
            conn.setUseCaches (false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream printout;
            // The body is written and closed before getInputStream, which is what sends the POST.
            printout = new DataOutputStream (conn.getOutputStream ());
            printout.writeBytes(strEVSParams);
            printout.flush ();
            printout.close ();

            in = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            // Gzip is requested above, but the stream is wrapped only when the server actually
            // reports gzip encoding.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) 
            {
                in = new GZIPInputStream(in);
            }
            
            return in;
	    }
		catch(IOException ioe)
		{
			String strMsg = ioe.getMessage();
			// Rethrows with the same message, or with the connection-error text when the message
			// is null. The original cause is not attached.
			if (strMsg!=null)
				throw new IOException(ioe.getMessage());
			else
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
		}
	}
	/**
	 * Starts a separate thread that asks HttpUtils for the server address using the stored
	 * username and password, and does not wait for it.
	 */
	private void getServerThreadCall()
	{
		final Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences prefs = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
				String strUserId = prefs.getString("username", "");
				String strPaswrd = prefs.getString("password", "");
				HttpUtils.getServerAddress(strUserId,strPaswrd, myCon,false);				
				
			}
		};
		Thread mythread = new Thread(runnable);
		mythread.start();
	}
	public void setResult(String strResult)
	{
		this.strResult = strResult;
	}
	public String getResult()
	{
		return strResult;
	}
}
