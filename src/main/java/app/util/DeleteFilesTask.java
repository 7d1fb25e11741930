/*
 * Deletes a batch of remote paths through an HTTPS POST and reports the outcome to a
 * ShareResultCallback. doInBackground checks reachability, then calls deleteFiles. deleteFiles
 * picks the account and server from the shared preferences by syncMode, posts through postRequest,
 * and parses the XML reply with ResponseParser. For each entry the server marks SUCCESS, it
 * collects the path, updates the offline store and removes the local preference entry. If the
 * reply reports an invalid server address, refreshCredentials runs and deleteFiles is retried
 * once, guarded by addressRefreshed. onPostExecute then hands result and the collected paths to
 * the listener.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;

import app.offline.OfflineStore;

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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class DeleteFilesTask extends BackgroundTask<String[], Void, Void>
{
	private ShareResultCallback listener;
	Context context;
	
	/**
	 * Holds the deleteFiles return value or the no-internet message. It is empty until
	 * doInBackground runs and is read by deliverResult and getResult.
	 */
	private String result = "";
	
	private String pathPrefix = "";

	//Sync mode
	String syncMode = "";
	/**
	 * Updated for each path the server confirms deleted, but only when syncMode is non-empty.
	 */
	public OfflineStore fileDatabase = new OfflineStore();
	
	//Delete paths
	private ArrayList<String> paths = new ArrayList<String>();
	
	/**
	 * Read once in the constructor and reused by postRequest and deleteFiles.
	 */
	private SharedPreferences prefs = null;
	
	//Device id
	String deviceId = "";
	
	//Device name prefix
	String dedupPrefix;
	
	//Dedup setting
	private String dedupSetting = "no";
	
	//Raw paths
	boolean rawPaths = false;
	
	//Set once the delete request has been resubmitted after a server address refresh
	private boolean addressRefreshed = false;
	
	// Standard constructor
	public DeleteFilesTask(Context context, ShareResultCallback listener, String syncMode, String deviceId) 
	{
		this.listener = listener;
		this.context = context;
		this.syncMode = syncMode;
		
		prefs = AppPrefs.getPrefs();
		dedupSetting = prefs.getString("dedup", "no");
		this.deviceId = deviceId;
		// The device-name prefix is looked up only when dedup is "yes" and syncMode is not "1";
		// otherwise dedupPrefix stays null.
		if(dedupSetting.equalsIgnoreCase("yes") && !syncMode.equalsIgnoreCase("1"))
		{
			dedupPrefix = AppUtils.getDeviceName(deviceId, DeviceList.getDevices(context));
		}
	}
	
	// Constructor with flag for sending raw paths 
	public DeleteFilesTask(Context context, ShareResultCallback listener, String syncMode, String deviceId, boolean rawPaths) 
	{
		this.listener = listener;
		this.context = context;
		this.syncMode = syncMode;
		
		prefs = AppPrefs.getPrefs();
		dedupSetting = prefs.getString("dedup", "no");
		this.deviceId = deviceId;
		if(dedupSetting.equalsIgnoreCase("yes") && !syncMode.equalsIgnoreCase("1"))
		{
			dedupPrefix = AppUtils.getDeviceName(deviceId, DeviceList.getDevices(context));
		}
		
		// With rawPaths true, dedup requests send each path as given instead of passing it through
		// AppUtils.getPathSuffix.
		this.rawPaths = rawPaths;
	}

	// Passes the result and the deleted paths to the listener
	void deliverResult() 
	{
		if (listener != null)
		{
			// The final flag tells the listener whether the request ran in sync mode "1".
			if(syncMode.equalsIgnoreCase("1"))
				listener.onSharedItems(result, paths, deviceId, true);
			else
				listener.onSharedItems(result, paths, deviceId, false);
		}
	}

	// Submit a POST request with the uid and the password as parameters
	private InputStream postRequest(String sURL, String uid, String password, String[] sFilePaths, String pvtkey) throws IOException 
	{
		// dedup is read from the preferences at send time, not from the dedupSetting captured in
		// the constructor.
		String dedupFlag = prefs.getString("dedup", "no");
		try 
		{
			String data = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8");
			// In dedup mode outside sync mode "1", device_id is added to the body. Each path then
			// goes through AppUtils.getPathSuffix unless rawPaths is set.
			if(dedupFlag.equalsIgnoreCase("yes") && !syncMode.equals("1"))
			{
				data += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
				for(int nPathCtr=0; nPathCtr<sFilePaths.length; nPathCtr++)
				{
					if(rawPaths)
					{
						data += "&p=" + URLEncoder.encode(sFilePaths[nPathCtr],"UTF-8");
					}
					else
					{
						data += "&p=" + URLEncoder.encode(AppUtils.getPathSuffix(sFilePaths[nPathCtr]),"UTF-8");
					}
				}
			}
			else
			{
				for(int nPathCtr=0; nPathCtr<sFilePaths.length; nPathCtr++)
				{
					// Each path becomes its own repeated p parameter, so two paths give
					// "&p=...&p=...". An empty array sends no p at all.
					data += "&p=" + URLEncoder.encode(sFilePaths[nPathCtr],"UTF-8");
				}
			}
			// Compared with equals, so pvtkey must be non-null; an empty value leaves the
			// parameter out.
			if(!pvtkey.equals(""))
			{
				data += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");
			}

			URL url = new URL(sURL);
			URLConnection urlConnection = url.openConnection();

			HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection; 

			try 
			{
				// Every socket-factory setup failure surfaces as an IOException with the same
				// localized certificate message.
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
			httpsURLConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpsURLConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
			
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setDoInput(true);
			httpsURLConnection.setDoOutput(true);

			DataOutputStream dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
			dataOutputStream.writeBytes(data);

			dataOutputStream.flush();
			dataOutputStream.close();

			InputStream inputStream = httpsURLConnection.getInputStream();
			
			String encoding = httpsURLConnection.getContentEncoding();
			if(encoding != null && encoding.equalsIgnoreCase("gzip"))
			{
				inputStream = new GZIPInputStream(inputStream);
			}
			
			return inputStream;
		}
		catch (IOException e)
		{
			// Rethrows with the original message, or with the localized connection-error text when
			// there is none.
			String message = e.getMessage();
			if(message != null){
				throw new IOException(message);
			}else{
				message = context.getResources().getString(R.string.server_error_connection_msg);
			}
			throw new IOException(message);
		}
	}

	// Submits the request to delete files from the server and processes the response
	private String deleteFiles(String[] sFilePaths) 
	{
		String uName = prefs.getString("username", "");
		String uPassword = prefs.getString("password", "");
		
		String encpassword = prefs.getString("encpassword", "");
		if(encpassword!= null && !encpassword.equalsIgnoreCase("") )
			encpassword = AppUtils.encryptPassword(context.getApplicationContext(),encpassword);
		
		InputStream inputStream = null;
		
		String sServerAddress = "";
		// For IDrive Sync
		if(this.syncMode.equals("1"))
		{
			// Sync mode "1" uses its own account keys and server address. It falls back to the
			// main username and password when the sync ones are missing.
			uName = prefs.getString("idrivesync_username", uName);
			uPassword = prefs.getString("idrivesync_password", uPassword);
			sServerAddress = prefs.getString("idrive_sync_server_address", "");
		}
		else
		{
			sServerAddress = prefs.getString("servername", "");
		}
		String sURL = "https://" + sServerAddress + "/sc/evs/deleteFile";
		
		String nManagerData = null;
		
		try 
		{
			inputStream = postRequest(sURL, uName, uPassword, sFilePaths, encpassword);
			
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int nRead;
			byte[] data = new byte[8192];

			// read returns -1 at end of stream. The whole body is buffered before it is decoded as
			// UTF-8.
			while ((nRead = inputStream.read(data)) >= 0) 
			{
				buffer.write(data, 0, nRead);
			}

			data = buffer.toByteArray();
			String strResult = new String(data, "UTF-8");

			if (strResult.trim().equals(""))
			{
				nManagerData = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
			else
			{
				// 8 is passed to ResponseParser as given. The message, error description and
				// result rows are then read back from the parser.
				int nResult = 8;

				// Parsing XML output
				ResponseParser responseParser = new ResponseParser(nResult, context);
				responseParser.parseXmlString(strResult);

				nManagerData = responseParser.getMessage();

				// FAIL or ERROR replaces the status with the server's error description, and that
				// description becomes the task result.
				if (nManagerData.equalsIgnoreCase("FAIL")
						|| nManagerData.equalsIgnoreCase("ERROR"))
				{
					nManagerData = responseParser.getErrorDesc();
				}
				else if(nManagerData.contains("INVALID SERVER ADDRESS"))
				{
					if(!addressRefreshed)
					{
						// The flag is set before the recursive call, so the retry can itself
						// recurse no further. If the address is still invalid, the retry returns
						// that status instead. The inner call's result replaces this one.
						addressRefreshed = true;
						//Refresh server address and username and password
						refreshCredentials();
						//Submit the delete task again
						nManagerData = deleteFiles(sFilePaths);
					}
				}
				else
				{
					//Parse the response and delete entry from database
					ArrayList<Hashtable<String,String>> fileList = responseParser.getResults();
					//Tags to be considered
					String result = "";
					String path = "";
					//Check for top level status
					for (int nodeCtr = 0; nodeCtr < fileList.size(); nodeCtr++) 
					{
						Hashtable<String, String> htNodeData = fileList.get(nodeCtr);
						// Row 0 carries the overall message, and any value other than SUCCESS
						// stops processing before local state changes. The later rows hold
						// per-path results.
						if(nodeCtr == 0)
						{
							String status = htNodeData.get("message");
							if(!status.equalsIgnoreCase("SUCCESS"))
							{
								//If status is not success exit the loop
								break;
							}
						}
						else
						{
							result = htNodeData.get("result");
							// Only rows whose result is SUCCESS touch local state or the paths
							// list. Other rows are skipped, and nManagerData keeps the top-level
							// status.
							if(result.equalsIgnoreCase("SUCCESS"))
							{
								//Remove entry from database
								path = htNodeData.get("path");
                                String dedupFlag = AppUtils.getDedupSetting(context);
                                if(!syncMode.equals("1") && dedupFlag.equalsIgnoreCase("yes"))
                                {
    								// In dedup mode the reported path gets "/" plus the
    								// device-name prefix. For example, prefix dev and path
    								// /a/b.txt give /dev/a/b.txt.
    								paths.add("/"+dedupPrefix+path);
                                }
                                else
                                {
                                	paths.add(path);
                                }
								// Splits at the last slash: /a/b.txt gives node b.txt under /a,
								// and a folder /a/ gives an empty node name with nodePath /a. A
								// path with no slash makes substring throw, which ends as the
								// ERROR_EXCEPTION result.
								String nodeName = path.substring(path.lastIndexOf("/") + 1);
								String nodePath = path.substring(0, path.lastIndexOf("/"));
								
								if(nodePath.equalsIgnoreCase(""))
									nodePath="";
								
								// The offline store is left alone when syncMode is empty.
								if(!"".equalsIgnoreCase(syncMode))
									fileDatabase.setFolderOffline(context, nodeName, nodePath, syncMode);
								
								//Remove entry from preference
								//Check if it is a directory
								if(path.endsWith("/"))
									AppUtils.purgeEntry(context, nodePath);
								else
									AppUtils.removeEntry2(context, path);
							}

						}
							
					}
				}
			}
			try 
			{
				inputStream.close();
				buffer.close();
			}
			catch (Exception closeEx) {}
		}
		catch (IOException e) 
		{ 
			String message = e.getMessage();
		
			// A refused connection maps to the maintenance text; other I/O errors map to the
			// connection-error message.
			if(message != null && message.contains("Connection refused"))
			{
				nManagerData = "ACCOUNT IS UNDER MAINTENANCE";
			}
			else
			{
				 nManagerData = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} 
		catch (Exception e) 
		{
			nManagerData = context.getResources().getString(R.string.ERROR_EXCEPTION); 
		}
		finally 
		{
			// Runs on every exit, closing the stream even when reading or parsing threw. A second
			// close after the one in the try block is absorbed by the empty catch.
			try 
			{
				if(inputStream != null)
					inputStream.close();
			} 
			catch (Exception e) {}
		}
		return nManagerData;
	}

	//Refresh server address and username and password
	private void refreshCredentials()
	{
		String uName = "";
		String uPassword = "";
		
		SharedPreferences preferences = AppPrefs.getPrefs();
		// Sync mode "1" passes the sync account with true, and every other mode passes the main
		// account with false. The retried deleteFiles then reads the server address from the
		// preferences again.
		if(syncMode.equals("1"))
		{
			uName = preferences.getString("idrivesync_username", "");
			uPassword = preferences.getString("idrivesync_password", "");
			HttpUtils.getServerAddress2(uName, uPassword, context, true);
		}
		else
		{
			uName = preferences.getString("username", "");
			uPassword = preferences.getString("password", "");
			HttpUtils.getServerAddress2(uName, uPassword, context, false);
		}
	}
	
	@Override
	protected void onPreExecute()
	{}

	@Override
	protected Void doInBackground(String[]... params)
	{
		// Without reachability no request is made, result becomes the no-internet message and
		// paths stays empty.
		result = AppUtils.isInternetReachable(context) ? deleteFiles(params[0]) : context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		return null;
	}

	public String getResult() 
	{
		return result;
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		// Runs after doInBackground, so the listener receives the final result together with every
		// path collected during parsing.
		deliverResult();
	}
}
