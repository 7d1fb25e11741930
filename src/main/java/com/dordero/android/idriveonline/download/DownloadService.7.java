package com.dordero.android.idriveonline.download;

import android.app.IntentService;
import android.content.Context;
import android.content.SharedPreferences;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Downloads XML data files into a local folder and returns a status string: "SUCCESS", the
 * server's error message, "ACCOUNT IS UNDER MAINTENANCE", or a localized error text. Both download
 * paths share strRestoreStatus, which the connection methods set and the callers read right after
 * opening.
 */
public class DownloadService extends IntentService {

	
	private Context mContext;
	
	private SharedPreferences settings;

	

	private URL url;

	
	private String strRestoreStatus = "";

	

	//below method is used for download of private xmldata
	private String downloadXML(String xmldata_fileName, String sharedby, String srcPath, String version, String PATH_FOR_XML_Data, String device_id) {

	       
		String result = null;

		// Share type "1" uses the share-cookie path and "2" the shared-by-me path. Any other value
		// is treated as a download from the user's own account.
		String type = Utility.shareColumnValue_DownloadDB(mContext,srcPath);
		
		if(type.equalsIgnoreCase("1"))
		{
			result = downloadXmlFromShare(xmldata_fileName, sharedby,srcPath, version, PATH_FOR_XML_Data, false, device_id);
		}
		else if(type.equalsIgnoreCase("2"))
		{
			result = downloadXmlFromShare(xmldata_fileName, sharedby,srcPath, version, PATH_FOR_XML_Data, true, device_id);
		}
		else
		{
		File rootFile = new File(PATH_FOR_XML_Data);
		if (!rootFile.exists()) {
			rootFile.mkdirs();
		} else {
			// The .nomedia marker is only written when the folder already existed before this
			// call.
			File fNoMedia = new File(PATH_FOR_XML_Data + "/" + ".nomedia");
			if (!fNoMedia.exists()) {
				try {
					fNoMedia.createNewFile();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		
		// load the account preferences
		if(settings==null)
		settings = mContext.getSharedPreferences("IDrivePrefFile", 0);
		
		
		String temp_uid = settings.getString("username", "");
		String temp_pwd = settings.getString("password", "");
		String temp_encrypted_pvt_key = settings.getString("encpassword", "");
		String dedup = settings.getString("dedup", "no");
		String temp_pvt_key = "";
		// The stored key is decrypted before it is sent. When nothing is stored, the empty string
		// is passed through and the pvtkey field is left out of the request.
		if (temp_encrypted_pvt_key != null
				&& !temp_encrypted_pvt_key.equalsIgnoreCase(""))
			temp_pvt_key = Utility.getDecryptedPvtKey(mContext,
					temp_encrypted_pvt_key);
		else
			temp_pvt_key = temp_encrypted_pvt_key;

		
		String servername = "https://" + settings.getString("servername", "");

		String PATH_TO_DOWNLOAD_XML = servername + "/sc/evs/downloadFile";
		FileOutputStream outstream = null;
		InputStream input = null;
		try {

			input = openHttpConnectionForPrivateXMLDownload(PATH_TO_DOWNLOAD_XML,
					temp_uid, temp_pwd, xmldata_fileName, srcPath,
					version, temp_pvt_key, dedup, device_id);
			BufferedInputStream bufferinstream = new BufferedInputStream(input);
			// This must come after the open call, because strRestoreStatus is only refreshed
			// there. When the header says ERROR, the body is an XML error document, not file data.
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[1024];

				// The loop reads the raw stream until end of stream (-1), so an empty body leads
				// to ERROR_NO_RESPONSE.
				while ((nRead = input.read(data)) >= 0) {
					bos.write(data, 0, nRead);
				}
				byte[] bytes = bos.toByteArray();

				String xmlContent = new String(bytes, "UTF-8");
				if (xmlContent.trim().equals("")) {
					result = getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				} else {
					XMLParser parser = new XMLParser(8, mContext);
					parser.parseDocument(xmlContent);

					String errorMsg = parser.getErrorMessage();

					result = errorMsg;
					
				}
			}

			else {

				String name = rootFile + "/" + xmldata_fileName;
				// a failure here leaves outstream null and is reported by the generic handler below
				try {
					outstream = new FileOutputStream(name);
				} catch (Exception e) {
				}

				byte[] data = new byte[1024];
				int x = 0;
				// The loop stops at end of stream. A zero-length read cannot happen here because
				// the buffer is never empty.
				while ((x = bufferinstream.read(data)) > 0) {
					outstream.write(data, 0, x);
				}

			
				input.close();
				bufferinstream.close();
				outstream.close();
				result = "SUCCESS";
			}

		} catch (MalformedURLException e) {
			result = Utility.getNoInternetErrorMessage(mContext);
		} catch (ProtocolException e) {
			

			result = Utility.getNoInternetErrorMessage(mContext);
		} catch (FileNotFoundException e) {
			

			result = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException e) {
			

			// IOExceptions thrown by the open method always carry a message, because it
			// substitutes server_error_connection_msg for a null one.
			String strErr = e.getMessage();
			if (strErr.contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			
			result = Utility.getNoInternetErrorMessage(mContext);
		} finally {
			try {
				input.close();
				outstream.close();
			} catch (Exception e) {
			
			}
		}
		
	}
		return result;
	}

   //below method is used to open the connection for private download
	private InputStream openHttpConnectionForPrivateXMLDownload(String downloadURL,
			String username, String password, String fileName, String srcpath,
			String version, String pvtkey, String dedup, String device_id) throws IOException {
		InputStream inputStream = null;

		String content = "";
		DataOutputStream out = null;
		String isContactSupported = "";
		try {

			
			if (pvtkey == null)
				pvtkey = "";

			
			// This builds the form body. For example, user "a b", password "x", version "2", empty
			// device_id, path "/docs" and no key give
			// "uid=a+b&pwd=x&version=2&iscontacts=yes&p=%2Fdocs".
			content = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&version="
					+ URLEncoder.encode(version, "UTF-8");

			isContactSupported = "yes";
			content = content + "&iscontacts="
					+ URLEncoder.encode(isContactSupported, "UTF-8");
			{
				// device_id must not be null. When it is present, the path is first rewritten by
				// getFilePathforDedupUsers; otherwise srcpath is sent unchanged.
				if (!device_id.isEmpty()) {
				content = content + "&device_id="
                        + URLEncoder.encode(device_id, "UTF-8");
				String strFilePath = Utility.getFilePathforDedupUsers(srcpath);
				content = content + "&p=" + URLEncoder.encode(strFilePath, "UTF-8");
				}
				else {
					content = content + "&p=" + URLEncoder.encode(srcpath, "UTF-8");
				}
			} 

			if (!pvtkey.equals("")) {
				content = content + "&pvtkey="
                        + URLEncoder.encode(pvtkey, "UTF-8");
			}

			
			// The URL is built once per service instance. Later calls reuse it even if they pass a
			// different downloadURL.
			if (url == null)
				url = new URL(downloadURL);
			
			final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url
					.openConnection();

			try
			{
				// Certificate setup failures are turned into IOExceptions with a localized
				// message, so callers handle them like other connection errors.
				httpsURLConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
			}		
			catch(CertificateException e)
			{
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				
			} 
			catch(NoSuchAlgorithmException e)
			{
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} 
			catch (KeyStoreException e)
			{
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException e)
			{
				throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			

			httpsURLConnection.setRequestMethod("POST");
			httpsURLConnection.setRequestProperty("Content-Type",
			"application/x-www-form-urlencoded;charset=UTF-8");
			httpsURLConnection.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(mContext)+")");
			httpsURLConnection.setUseCaches(false);
			httpsURLConnection.setDoInput(true);
			httpsURLConnection.setDoOutput(true);

			

			out = new DataOutputStream(httpsURLConnection.getOutputStream());
			// writeBytes keeps only the low byte of each char. The body must therefore stay ASCII,
			// which URLEncoder output is.
			out.writeBytes(content);
			out.flush();
			out.close();

			

			inputStream = httpsURLConnection.getInputStream();

			// The header is read after getInputStream, once the response has arrived. A missing
			// header becomes "", which callers treat as a file download.
			strRestoreStatus = httpsURLConnection.getHeaderField("RESTORE_STATUS");
			if(strRestoreStatus == null)
			{
				strRestoreStatus = "";
			}
			

			
		} catch (IOException e) {

		
			// The exception is logged, then rethrown with the same message, or a localized one
			// when the message is null.
			AppLogger.log(mContext, "openHttpConnectionForPrivateXMLDownload IOException :: " +Utility.getStackTrace(e));
			
			
			String strIOExceptionMessage = e.getMessage();
			if(strIOExceptionMessage != null)
			{
				throw new IOException(strIOExceptionMessage);
			}
			else
			{
				throw new IOException(getResources().getString(
					R.string.server_error_connection_msg));
			}
		}

	
		return inputStream;
	}

	private String downloadXmlFromShare(String xmldata_fileName, String sharedby, String srcPath, String version, String PATH_FOR_XML_Data, boolean bSharedByMe, String device_id) 
	{
		String result = null;

	       // creating folder to store xml data downloads
	       File rootFile = new File(PATH_FOR_XML_Data);
	       if (!rootFile.exists()) {
	              rootFile.mkdirs();
	       } else {
	              File fNoMedia = new File(PATH_FOR_XML_Data + "/" + ".nomedia");
	              if (!fNoMedia.exists()) {
	                 try {
	                       fNoMedia.createNewFile();
	                 }

	                 catch (IOException e) {
	                       e.printStackTrace();
	                 }
	              }
	       }

	       FileOutputStream outstream = null;
	       InputStream input = null;
	       

	       if(settings==null)
	    	  settings = mContext.getSharedPreferences("IDrivePrefFile", 0);
	       String dedup = settings.getString("dedup", "no");
	       try {
	              if (bSharedByMe) {

	                     String temp_uid = "", temp_pwd = "";
	                     String temp_encrypted_pvt_key = "";

	                     String servername = settings.getString("servername", "");
	                     String shareservername = settings.getString("idrive_sync_server_address","");
	                     String sharefranchiseddevice = settings.getString("shareevsserver", "");                                                                                                                                
	
	                     // The stored encrypted value is passed as it is, without the decryption
	                     // applied on the private download path.
	                     temp_encrypted_pvt_key = settings.getString("encpassword","");
	                     
	                     // When the share server differs from the sync server, the primary account
	                     // credentials and server are used. Otherwise the sync account credentials
	                     // and server are used, and device_id is sent empty.
	                     if (!sharefranchiseddevice.equalsIgnoreCase(shareservername)) {
	                            temp_uid = settings.getString("username", "");
	                            temp_pwd = settings.getString("password", "");


	                            String strURL1 = "https://" + servername
	                                         + "/sc/evs/downloadFile";
	                            input = openHttpConnectionForPrivateXMLDownloadFromSharedByMe(
	                                         strURL1, temp_uid, temp_pwd, srcPath, version,
	                                         temp_encrypted_pvt_key, device_id, dedup);
	                            
	                     }

	                     else {

	                            temp_uid = settings.getString("idrivesync_username", "");
	                            temp_pwd = settings.getString("idrivesync_password", "");


	                            String strURL1 = "https://" + shareservername
	                                         + "/sc/evs/downloadFile";
	                            input = openHttpConnectionForPrivateXMLDownloadFromSharedByMe(
	                                         strURL1, temp_uid, temp_pwd, srcPath, version,
	                                         temp_encrypted_pvt_key, "", dedup); 
	                            
	                     }

	                    
	              } else {

	                     // Shares received from others authenticate with the stored share cookie
	                     // instead of a username and password.
	                     String sharecookie = settings.getString("sharecookie", "");
	                     String servername = settings.getString("shareevsserver", "");

	                     servername = "https://" + servername + "/sc/evs/downloadFile";
	                     input = openHttpConnectionForPrivateXMLDownloadFromShare(
	                                  servername, sharecookie, srcPath, version, device_id, dedup);

	                    
	              }

	              BufferedInputStream bufferinstream = new BufferedInputStream(input);
	              if (strRestoreStatus.equalsIgnoreCase("ERROR")) {

	                     ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                     int nRead;
	                     byte[] data = new byte[1024];


	                     while ((nRead = input.read(data)) >= 0) {
	                           bos.write(data, 0, nRead);
	                     }
	                     byte[] bytes = bos.toByteArray();


	                     String xmlContent = new String(bytes, "UTF-8");
	                     if (xmlContent.trim().equals("")) {
	                           result = getResources().getString(R.string.ERROR_NO_RESPONSE);
	                     } else {
	                           XMLParser parser = new XMLParser(8, mContext);
	                           parser.parseDocument(xmlContent);

	                           String errorMsg = parser.getErrorMessage();
	                           // For this message getServerThreadCall("0") runs before the message
	                           // is returned to the caller.
	                           if(errorMsg.indexOf("INVALID SERVER ADDRESS") != -1)
                           	{
	                               getServerThreadCall("0");
	                           	}

	                           result = errorMsg;
	                                                     }

	              } else {

	                     String name = rootFile + "/" + xmldata_fileName;

	                     // a failure here leaves outstream null and is reported by the generic handler below
	                     try {
	                           outstream = new FileOutputStream(name);
	                     } catch (Exception e) {
	                     }

	                     byte[] data = new byte[1024];
	                     int x = 0;
	                     while ((x = bufferinstream.read(data)) > 0) {
	                           outstream.write(data, 0, x);
	                     }

	                    
	                     input.close();
	                     bufferinstream.close();
	                     outstream.close();

	                     result = "SUCCESS";
	              }

	       }
	       // download failure exception handling is done below
	       catch (ClientProtocolException e) {

	              result = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);

	       } catch (MalformedURLException e) {
	              
	              

	              // Unlike downloadXML, this path reports URL, protocol and generic failures with
	              // their own error texts instead of the no-internet message.
	              result = getResources().getString(R.string.ERROR_URLMALFUNCTION);
	       } catch (ProtocolException e) {
	              
	              

	              result = getResources().getString(R.string.ERROR_PROTOCOL);

	       } catch (FileNotFoundException e) {
	              
	              

	              result = getResources().getString(R.string.ERROR_DOWNLOADING_FILE);

	       } catch (IOException e) {
	              
	              

	              String strErr = e.getMessage();
	              if (strErr.contains("Connection refused")) {
	                     result = "ACCOUNT IS UNDER MAINTENANCE";
	              } else {
	                     result = getResources().getString(
	                                  R.string.server_error_connection_msg);
	              }

	              // This returns early, but the finally block still runs before the method exits.
	              return result;
	       }

	       catch (Exception e) {

	              result = getResources().getString(R.string.ERROR_EXCEPTION);
	       } 
	       
	       finally {
	              // On success both streams were already closed above. Any exception raised by
	              // this second close is ignored.
	              try {
	                     input.close();
	                     outstream.close();
	              } catch (Exception e) {
	                     
	              }
	       }
	       

	       return result;
	   
	}
	
}
