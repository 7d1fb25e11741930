/*
 * Sends a share request to the backup service in the background and collects the share links it
 * returns. doInBackground checks connectivity and then calls sendMail. sendMail reads the saved
 * credentials and the static file list in ArrayListContainer.getFilesForShare(). It posts them
 * through OpenHttpConnectionForMail, parses the XML reply, splits the links into path/link pairs
 * and writes each link back onto the matching ShareInfo. onPostExecute hands the pair array to the
 * CommonShareInterface. The getters return the result text and the first file's details, which are
 * only meaningful after the task has run.
 */
package com.dordero.android.idriveonline.Task;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ShareInfo;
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

/**
 * Execute with four strings in this order: share name, private password, recipient email and
 * remark; they reach the request as NEWFILE/WRITE, PPASSWORD, rec_email and description.
 */
public class ShareEmailTask extends AsyncTask<String, Void, Void> {
	private CommonShareInterface commonShareInterface;
	String fullPath = "", fileType;
	String version = "";
	/**
	 * Alternates path and link (path at even index, link at odd) and is sized for two slots per
	 * split entry, so skipped empty entries leave trailing nulls; it stays null unless the server
	 * reports SUCCESS.
	 */
	private String[] sharelinks;
	String deviceServerId = "";
	String filehasThumb = "";
	/**
	 * Holds "SUCCESS", the server's error message, or a localized error string, set at the end of
	 * doInBackground.
	 */
	String strResult = "";

	private boolean isFromTimeline = false;
	String shareLinkForSingleFile;
	public static int DELAY;
	String isSyncFile;
	
	Context myCon;

	public ShareEmailTask(Context context,
			CommonShareInterface commonShareInterface,boolean isFromTimeline) {
		this.myCon = context;
		this.commonShareInterface = commonShareInterface;
		this.isFromTimeline= isFromTimeline;
	}

	/**
	 * Stores the same three values as the other constructor; the from argument is not kept.
	 */
	public ShareEmailTask(Context context,
			CommonShareInterface commonShareInterface,boolean isFromTimeline, String from) {
		this.myCon = context;
		this.commonShareInterface = commonShareInterface;
		this.isFromTimeline= isFromTimeline;
	}

	/**
	 * onPostExecute notifies whichever callback is set at the moment the task finishes.
	 */
	void setActivity(CommonShareInterface commonShareInterface) {
		this.commonShareInterface = commonShareInterface;
	}

	public String getShareLink() {
		return shareLinkForSingleFile;
	}

	public String getPath() {
		return fullPath;
	}

	public String getDeviceServerId() {
		return deviceServerId;
	}

	public String getVersion() {
		return version;
	}

	public String getHasthumb() {
		return filehasThumb;
	}
		
	/**
	 * 
	 * function to get string result after get response from server 
	 * @return Service result
	 */

	public String getResult() {
		return strResult;
	}
	
	/**
	 * 
	 * function to tell if file is sync file or backup file
	 * @return isSyncFile
	 */
	public String get_isSyncFile() {
		return isSyncFile;
	}
	
	/**
	 * Returns "SUCCESS" or an error text and never throws; on success it also fills sharelinks,
	 * the links on the shared ShareInfo list, and the first-file fields.
	 */
	private String sendMail(String prepName, String privPwd, String shareWithId, String shareRemark) {
		String result = null;
		InputStream is = null;
		String isSync ="";
		
		SharedPreferences getPref = myCon.getSharedPreferences("IDrivePrefFile", 0);
		// The sync flag comes from the first file only; with an empty list it stays "" and the
		// non-sync request is built.
		if(ArrayListContainer.getFilesForShare().size()>0){
			isSync = ArrayListContainer.getFilesForShare().get(0).is_fromSync;
			this.isSyncFile =ArrayListContainer.getFilesForShare().get(0).is_fromSync;
		}
		
		String username = getPref.getString("username", "");
		String password = getPref.getString("password", "");
		
		
		 ByteArrayOutputStream baos = null;
		 byte[] buffer;
		try {
			is = OpenHttpConnectionForMail("https://app.backup-service.example/appjsp/"
							+ "IDELiteGenerateShare_evs_collab.jsp",
					username, password, prepName, privPwd,isSync,shareWithId, shareRemark);
			
			// Read the whole response into a byte array
			buffer = new byte[1024];
			baos = new ByteArrayOutputStream();

			int n;
			
			// read returns -1 at end of stream, so the loop copies every chunk, including
			// zero-length reads.
			while ((n = is.read(buffer)) >= 0) {
				baos.write(buffer, 0, n);
			}

			String content = new String(baos.toByteArray(), "UTF-8");
			result = "SUCCESS";
			ShareInfo shareInfo;
			// A blank body is treated as an error even though the connection succeeded.
			if (content.trim().equals("")) {
				result = myCon.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			} else {
				XMLParser objParser = new XMLParser(
						9,myCon);
				objParser.parseDocument(content);
				String strShareRes = objParser.getResponse();
				
				AppLogger.log(myCon, "ShareEmailTask response  = " + strShareRes );
				
				if (strShareRes.equals("SUCCESS")) {
					String sharelink = objParser.getShareLink();
					// Each entry is "path <br>link"; for "docs/a.txt <br>L1" the "<br>" starts at
					// 11, so path is substring(0,10) = "docs/a.txt" (the character before "<br>"
					// is dropped) and link is substring(15) = "L1". An entry without "<br>" makes
					// substring throw, and that ends in the generic ERROR_EXCEPTION result.
					String shareLinks[] = sharelink.split("<br><br><br>");

					int linkCount=0;
					sharelinks = new String[shareLinks.length * 2];
					String link="";
					// split each entry into its path and its link
					for (int i = 0; i < shareLinks.length; i++) {
						if (shareLinks[i] != null
								&& !shareLinks[i].equalsIgnoreCase("")) {
							 String path = shareLinks[i].substring(0,
									shareLinks[i].lastIndexOf("<br>") - 1);

							 link = shareLinks[i]
									.substring(shareLinks[i].lastIndexOf("<br>") + 4);
							sharelinks[linkCount] = path;
							linkCount++;
							sharelinks[linkCount] = link;
							linkCount++;
							// The file at the same position as this non-empty entry gets its link.
							int fileIndex = linkCount / 2 - 1;
							if (fileIndex < ArrayListContainer.getFilesForShare().size()) {
								ArrayListContainer.getFilesForShare().get(fileIndex).link = link;
							}
						}
					}
					
					if (ArrayListContainer.getFilesForShare().size() > 0) {
						// This is the last link parsed, which matches the first file when one file
						// is shared, and "" if every entry was empty.
						shareLinkForSingleFile = link;
						 shareInfo = ArrayListContainer.getFilesForShare()
								.get(0);
						fullPath = shareInfo.filePath;
						fileType = shareInfo.fileType;
						version = shareInfo.fileVersion;
						filehasThumb = shareInfo.filehasThumb;
						try{
							deviceServerId = shareInfo.deviceId;
							}catch(Exception ex){
								deviceServerId = "";
							}
					}
					
				} else {
					result = objParser.getErrorMessage();
					AppLogger.log(myCon, "ShareEmailTask  parser result error message  = " + result);
				}
			}
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so the contains check cannot throw.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = myCon.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			result = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Either stream can still be null when the request failed early; the empty catch
			// absorbs any failure while closing.
			try {
				is.close();
				baos.close();
			} catch (Exception ex) {

			}
		}
		return result;

	}


	@Override
	protected Void doInBackground(String... params) {
		// When offline no request is made and sharelinks stays null.
		if (Utility.isOnline1(myCon)) {
			strResult =  sendMail(params[0], params[1], params[2], params[3]);
		} else {
			strResult = myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}	
		return null;
	}


	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The callback receives null links on any failure, so it needs getResult to tell why.
		if(commonShareInterface!=null) {
			commonShareInterface.onShareTaskCompleted(sharelinks);
		}
	}

	
	
	/**
	 * Builds a URL-encoded form body, posts it over HTTPS with the app's SSL socket factory and
	 * returns the response stream, ungzipped if needed; the caller must close it. Every failure
	 * comes out as an IOException carrying a message.
	 */
	private InputStream OpenHttpConnectionForMail(String urlString, String username,
			String password, String newFileName, String privatePassword,String isSyncFile,String rec_Email, String desc)throws IOException {
		
		StringBuilder sb = new StringBuilder();
		String file;
		String strURL;
		 HttpsURLConnection conn = null;
		 DataOutputStream dos;
		 String urlParameters ;
		 
		try {
			// Sync shares send SYNC=YES, pass the share name as WRITE, and send plain paths
			// without dedup handling.
			if (!"".equals(isSyncFile) && isSyncFile.equalsIgnoreCase("1")) {
				
	
				sb.append("USERNAME=" + URLEncoder.encode(username, "UTF-8"));
				sb.append("&PASSWORD=" + URLEncoder.encode(password, "UTF-8"));
				sb.append("&SYNC=" + URLEncoder.encode("YES", "UTF-8"));
				sb.append("&PPASSWORD="+ URLEncoder.encode(privatePassword, "UTF-8"));
				sb.append("&WRITE=" + URLEncoder.encode(newFileName, "UTF-8"));
				sb.append("&NEWFILE=" + URLEncoder.encode(newFileName, "UTF-8"));
				sb.append("&NEW=" + URLEncoder.encode("YES", "UTF-8"));
				sb.append("&rec_email="	+ URLEncoder.encode(rec_Email, "UTF-8"));
				sb.append("&description=" + URLEncoder.encode(desc, "UTF-8"));
				sb.append("&m_from="+ URLEncoder.encode("mobile_web", "UTF-8"));
				
				for (ShareInfo file1 : ArrayListContainer.getFilesForShare()) {		
					file =  file1.filePath;
					// Folders get a trailing slash, e.g. "Photos" becomes "Photos/", for the
					// server to tell them from files.
					if(file1.fileType.equalsIgnoreCase("folder")){
						file = file + "/";
					}
					sb.append("&PATHS=" + URLEncoder.encode(file, "UTF-8"));
				}

			} else {
			
			sb.append("USERNAME=" + URLEncoder.encode(username, "UTF-8"));
			sb.append("&PASSWORD=" + URLEncoder.encode(password, "UTF-8"));
			sb.append("&PPASSWORD="	+ URLEncoder.encode(privatePassword, "UTF-8"));	
			sb.append("&NEWFILE=" + URLEncoder.encode(newFileName, "UTF-8"));
			sb.append("&NEW=" + URLEncoder.encode("YES", "UTF-8"));
			sb.append("&WRITE=" + URLEncoder.encode("NO", "UTF-8"));
			sb.append("&HID=" + URLEncoder.encode("0", "UTF-8"));
			sb.append("&rec_email="	+ URLEncoder.encode(rec_Email, "UTF-8"));
			sb.append("&description=" + URLEncoder.encode(desc, "UTF-8"));
			sb.append("&m_from="+ URLEncoder.encode("mobile_web", "UTF-8"));

			
			// On dedup servers each path is prefixed with the file's deviceId; timeline paths are
			// used as they are, while others go through getFilePathforDedupUsers first.
			String dedupEnabled = Utility.isDedubServer(myCon);
			
			if(dedupEnabled.equalsIgnoreCase("yes")){
				sb.append("&DEDUP="+ URLEncoder.encode("YES", "UTF-8"));
			}

			
			for (ShareInfo file1 : ArrayListContainer.getFilesForShare()) {
				 file = file1.filePath;
				 if(file1.fileType.equalsIgnoreCase("folder")){
						file = file + "/";
					}	
			if(dedupEnabled.equalsIgnoreCase("yes")){
				if(isFromTimeline)
					sb.append("&PATHS="	+ URLEncoder.encode(file1.deviceId+ file, "UTF-8"));
				else
					sb.append("&PATHS="	+ URLEncoder.encode(file1.deviceId+ Utility.getFilePathforDedupUsers(file), "UTF-8"));	
				}else {
					sb.append("&PATHS="	+ URLEncoder.encode(file, "UTF-8"));
				}
			}
			
			}

			
			urlParameters = sb.toString();
			
			strURL = urlString;

			InputStream in = null;
			
			URL url = new URL(strURL);	

			conn = (HttpsURLConnection) url.openConnection();
			
			
			try {
				// The four checked exceptions from building the socket factory become
				// IOExceptions, so sendMail reports them through its connection-error branch.
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(
						myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(
						myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(
						myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(
						myCon.getResources().getString(R.string.client_certificate_exception));
			}
			

			conn.setRequestMethod("POST");
			// Requests gzip; the body is unwrapped below only if the server actually answers with
			// a gzip Content-Encoding.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent","IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			dos = new DataOutputStream(conn.getOutputStream());
			try {
				dos.writeBytes(urlParameters);
				dos.flush();
			} finally {
				dos.close();
			}
	
			in = conn.getInputStream();
			String encoding = conn.getContentEncoding();

			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;

		} catch (IOException ex) {
			if (conn != null) {
				conn.disconnect();
			}

			String strException = ex.getMessage();
			if (strException == null){
				throw new IOException(
						myCon.getResources().getString(R.string.server_error_connection_msg));

			}
			else{
				throw new IOException(strException);

			}
				
		}		
	}

	/**
	 * Set only after a successful share with a non-empty file list; otherwise null.
	 */
	public String getFileType() {
		return fileType;
	}

}
