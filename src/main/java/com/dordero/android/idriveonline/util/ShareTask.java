/*
 * Requests share links from a remote JSP for the files queued in ArrayListContainer's share list
 * and hands them to a CommonShareInterface. doInBackground checks connectivity and calls sendMail,
 * which reads the stored credentials, lets OpenHttpConnectionForMail build the form body and open
 * the HTTPS POST, buffers the reply and parses it with XMLParser. Results are kept in fields
 * rather than returned: strResult holds "SUCCESS" or an error text, sharelinks holds share/view
 * link pairs, and the first queued file's details are copied for the getters. onPostExecute then
 * passes sharelinks to the callback.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;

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

public class ShareTask extends AsyncTask<String, Void, Void> {
	public static int DELAY;
	String fullPath = "";
	String fileType;
	String version = "";
	String deviceServerId = "";
	String filehasThumb = "";
	String strResult = "";
	String isSyncFile;
	String shareLinkForSingleFile;
	Context context;
	private CommonShareInterface commonShareInterface;
	/**
	 * Filled in pairs, share link then view link, per non-empty reply segment; it stays null
	 * unless the server answered SUCCESS, so the callback can receive null.
	 */
	private String[] sharelinks;
	/**
	 * Only matters for dedup accounts: when true the path is sent after the device id as given,
	 * otherwise it first goes through Utility.getFilePathforDedupUsers.
	 */
	private boolean isFromTimeline = false;

	public ShareTask(Context context,
			CommonShareInterface commonShareInterface, boolean isFromTimeLine) {
		this.context = context;
		this.commonShareInterface = commonShareInterface;
		isFromTimeline = isFromTimeLine;
	}

	public ShareTask(Context context,
			CommonShareInterface commonShareInterface, boolean isFromTimeLine,
			String type) {
		this.context = context;
		this.commonShareInterface = commonShareInterface;
		isFromTimeline = isFromTimeLine;
	}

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

	public String getResult() {
		return strResult;
	}

	public String get_isSyncFile() {
		return isSyncFile;
	}

	/**
	 * Returns "SUCCESS" or a message taken from resources or the parser; a null or empty ppassword
	 * is sent as "NO" and a null newfile as "".
	 */
	private String sendMail(String ppassword, String newfile) {
		String respose = "";
		InputStream is = null;
		ByteArrayOutputStream Bufferbyteout = null;
		ppassword = (ppassword == null || ppassword.equals("")) ? "NO"
				: ppassword;
		newfile = (newfile == null) ? "" : newfile;
		SharedPreferences preferrnce = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		String isFromSync = "";
		// The first queued file's is_fromSync picks the request format for the whole batch; with
		// an empty list isFromSync stays "" and the normal format is used.
		if (ArrayListContainer.getFilesForShare().size() > 0) {
			isSyncFile = ArrayListContainer.getFilesForShare().get(0).is_fromSync;
			isFromSync = isSyncFile;
		}
		String username = preferrnce.getString("username", "");
		String password = preferrnce.getString("password", "");
		try {
			is = OpenHttpConnectionForMail(
				    	   	"https://app.idrive.com/idrivee/appjsp/IDELiteGenerateShare_evs.jsp", 
				    	   	username, password, ppassword, newfile, isFromSync);
			int len = 0;
			Bufferbyteout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream, so a zero-byte read just writes nothing and the
			// loop goes on.
			while ((len = is.read(buffer)) >= 0) {
				Bufferbyteout.write(buffer, 0, len);
			}
			byte[] byetarry = Bufferbyteout.toByteArray();
			respose = new String(byetarry, "UTF-8");
			if (respose.trim().equals("")) {
				return context.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			} else {
				XMLParser parser = new XMLParser(9, context);
				parser.parseDocument(respose);
				if (parser.getResponse().equals("SUCCESS")) {
					String sharelink = parser.getShareLink();
					String viewLink = "";
					// Example: segment "S1 <br>V1" has its last "<br>" at index 3, so the share
					// link is substring(0, 2) = "S1" and the view link is substring(7) = "V1". A
					// segment without "<br>" makes substring throw, which ends in ERROR_EXCEPTION.
					String[] links = sharelink.split("<br><br><br>");
					// Sized for every segment, so skipped empty segments leave null slots at the
					// end.
					sharelinks = new String[links.length * 2];
					for (int j = 0, z = 0; j < links.length; j++) {
						if (links[j] == null || links[j].equalsIgnoreCase("")) {
							continue;
						} else {
							// xslink
							sharelink = links[j]
									.substring(0, links[j].lastIndexOf("<br>") - 1);
							// viewlink
							viewLink = links[j].substring(links[j]
									.lastIndexOf("<br>") + 4);
							sharelinks[z++] = sharelink;
							sharelinks[z++] = viewLink;						
							// The file at the same position as this non-empty segment gets its view link.
							if (z / 2 - 1 < ArrayListContainer.getFilesForShare().size()) {
								ArrayListContainer.getFilesForShare().get(z / 2 - 1).link = viewLink;
							}
						}
					}					
					// shareLinkForSingleFile gets the view link of the last non-empty segment, or
					// "" if there was none, while the other fields come from the first queued
					// file.
					if(ArrayListContainer.getFilesForShare().size()>0){
						shareLinkForSingleFile = viewLink;	
						fullPath = ArrayListContainer.getFilesForShare().get(0).filePath;
						fileType = ArrayListContainer.getFilesForShare().get(0).fileType;
						version = ArrayListContainer.getFilesForShare().get(0).fileVersion;
						filehasThumb = ArrayListContainer.getFilesForShare().get(0).filehasThumb;
						// Any exception reading the device id leaves deviceServerId as "".
						try{
						deviceServerId = ArrayListContainer.getFilesForShare().get(0).deviceId;
						}catch(Exception e)
						{
							deviceServerId ="";
						}
					}
					
				} else {
					return parser.getErrorMessage();
				}
			}
		} catch (IOException e1) {
			// Messages from OpenHttpConnectionForMail keep their original text, so a refused
			// connection maps to the maintenance text and every other IOException to the generic
			// connection message.
			if (String.valueOf(e1.getMessage()).contains("Connection refused")) {
				return "ACCOUNT IS UNDER MAINTENANCE";
			}
			return context.getResources().getString(
					R.string.server_error_connection_msg);
		} catch (Exception e) {
			return context.getResources()
					.getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Both closes share one try, so a null stream from a failed connection ends the block
			// without closing the buffer, and the exception is ignored.
			try {
				is.close();
				Bufferbyteout.close();
			} catch (Exception ex) {

			}

		}
		return "SUCCESS";
	}

	@Override
	protected Void doInBackground(String... params) {
		// params[0] is the link password and params[1] the new-file value; at least two params
		// must be passed.
		if (Utility.isOnline1(context)) {
			strResult = sendMail(params[0], params[1]);
		} else {
			strResult = context.getResources().getString(
					R.string.NO_INTERNET_CONNECTION);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// The links are passed even when strResult holds an error, so callers must check getResult
		// for the outcome.
		if (commonShareInterface != null)
			commonShareInterface.onShareTaskCompleted(sharelinks);
	}

	private InputStream OpenHttpConnectionForMail(String urlstring,
			String username, String password, String ppassword, String newfile,
			String isFromSync) throws IOException {

		// The body is URL-encoded key=value pairs joined by "&" and sent in the POST body; PATHS
		// repeats once per queued file.
		StringBuilder bulder = new StringBuilder();
		InputStream in = null;
		try {
			// The sync format adds SYNC=YES and WRITE (a copy of newfile), omits HID and DEDUP,
			// and sends paths without a device id.
			if (!"".equals(isFromSync) && isFromSync.equalsIgnoreCase("1")) {
				// If share link is creating for sync files, construct url in
				// the below format
				bulder.append("USERNAME=").append(
						URLEncoder.encode(username, "UTF-8"));
				bulder.append("&PASSWORD=").append(
						URLEncoder.encode(password, "UTF-8"));
				bulder.append("&SYNC=").append(
						URLEncoder.encode("YES", "UTF-8"));
				bulder.append("&PPASSWORD=").append(
						URLEncoder.encode(ppassword, "UTF-8"));
				bulder.append("&WRITE=").append(
						URLEncoder.encode(newfile, "UTF-8"));
				bulder.append("&NEWFILE=").append(
						URLEncoder.encode(newfile, "UTF-8"));
				bulder.append("&NEW=").append(
						URLEncoder.encode("YES", "UTF-8"));
			
				for (ShareInfo info : ArrayListContainer.getFilesForShare()) {
					String filepath = info.filePath;
					if (info.fileType.equalsIgnoreCase("folder")) {
						// Folders get a trailing slash, e.g. "Photos" becomes "Photos/", in both
						// formats.
						filepath =filepath +"/";
					}
					bulder.append("&PATHS=").append(
							URLEncoder.encode(filepath, "UTF-8"));					
				}
			} else {
				// If share link is creating for normal files, construct url in
				// the below format
				bulder.append("USERNAME=").append(
						URLEncoder.encode(username, "UTF-8"));
				bulder.append("&PASSWORD=").append(
						URLEncoder.encode(password, "UTF-8"));
				bulder.append("&PPASSWORD=").append(
						URLEncoder.encode(ppassword, "UTF-8"));
				bulder.append("&NEWFILE=").append(
						URLEncoder.encode(newfile, "UTF-8"));
				bulder.append("&NEW=").append(
						URLEncoder.encode("YES", "UTF-8"));
				bulder.append("&HID=").append(
						URLEncoder.encode("0", "UTF-8"));
				boolean isdedubServer = false;

				// Dedup mode is looked up per request and both adds DEDUP=YES and changes how
				// every path is written.
				String isDedubserver = Utility.isDedubServer(context);
				if (isDedubserver.equalsIgnoreCase("yes")) {
					isdedubServer = true;
					bulder.append("&DEDUP=").append(
							URLEncoder.encode("YES", "UTF-8"));
				}
				for (ShareInfo info : ArrayListContainer.getFilesForShare()) {
					String filepath = info.filePath;
					if (info.fileType.equalsIgnoreCase("folder")) {
						filepath =filepath +"/";
					}
					// For dedup users the device id is prefixed to the path;
					// outside the timeline the path is converted to the dedup form
					if (isdedubServer) {
						if (isFromTimeline) {
							bulder.append("&PATHS=").append(
									URLEncoder.encode(
											info.deviceId
													+ filepath, "UTF-8"));

						} else {
							bulder.append("&PATHS=").append(
									URLEncoder.encode(
											info.deviceId
													+ Utility.getFilePathforDedupUsers(filepath),
															"UTF-8"));
						}

					} else {
						bulder.append("&PATHS=").append(
								URLEncoder.encode(filepath, "UTF-8"));
					}

				}
			}

			String urlParams = bulder.toString();
			URL url = new URL(urlstring);
			HttpsURLConnection urlconnection = (HttpsURLConnection) url
					.openConnection();
			// Each of the four certificate setup failures becomes an IOException with the
			// client_certificate_exception text, which sendMail reports as the generic connection
			// message.
			try {
				urlconnection
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(context
										.getApplicationContext()));
			} catch (CertificateException ce) {				
				throw new IOException(
						context.getResources().getString(
								R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException nse) {				
				throw new IOException(
						context.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyStoreException kse) {				
				throw new IOException(
						context.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyManagementException kme) {				
				throw new IOException(
						context.getResources().getString(
								R.string.client_certificate_exception));

			}
			urlconnection.setRequestMethod("POST");
			// Gzip is offered here, and the stream is unwrapped further down only when the
			// server's Content-Encoding says gzip.
			urlconnection.setRequestProperty("Accept-Encoding", "gzip");
			urlconnection.setRequestProperty("User-Agent",
					"IDriveOnline-Android("
							+ Utility.getVersionName(context) + ")");
			urlconnection.setUseCaches(false);
			urlconnection.setDoInput(true);
			urlconnection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(
					urlconnection.getOutputStream());
			// writeBytes keeps only the low byte of each char, which loses nothing because the
			// encoded body is plain ASCII.
			wr.writeBytes(urlParams);
			wr.flush();
			wr.close();
			in = urlconnection.getInputStream();
			// The returned stream is already decompressed, so sendMail can read it as plain UTF-8
			// text.
			String ce = urlconnection.getContentEncoding();
			if (ce != null && ce.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (IOException e) {
			// An IOException with no message gets the server_error_connection_msg text, so
			// sendMail always has a non-null message to check.
			String message = e.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {				
				throw new IOException(
						context.getResources().getString(
								R.string.server_error_connection_msg));
			}
		}
		return in;
	}

	public String getFileType() {
		return fileType;
	}

}
