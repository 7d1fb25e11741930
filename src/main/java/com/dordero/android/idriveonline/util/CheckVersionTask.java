/*
 * Asks a server for the stored properties of one file and checks whether its version still matches
 * the version the caller supplied. doInBackground takes the old version, folder and file name from
 * its params. checkNewVersion then reads the account and server from shared preferences, posts
 * them with the file path over HTTPS, and parses the reply with XMLParser. The outcome goes into
 * result, along with the new version, thumb, lmd and size fields, and callers read these through
 * getters once onTaskVersionCheckCompleted reaches the listener. All of this is per-instance
 * state, so the getters mean nothing until the check has finished.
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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

public class CheckVersionTask extends AsyncTask<String, Void, Void> {
	Context myCon;
	CheckVersionInterface activity;
	private String filename,oldVersion,newVersion,result,referenceFolder,thumb,lmd,contentLength;
	/**
	 * A value of "1", compared ignoring case, selects the sync account's credentials and server
	 * address, and any other value selects the default account's.
	 */
	public  String isFromSync="0";
	/**
	 * Holds the joined folder-and-file path that is sent to the server, and stays null until
	 * checkNewVersion has run.
	 */
	private String delPath=null;

	public CheckVersionTask(Context context, CheckVersionInterface act){
		activity=act;
		myCon=context;
	}
	
	public CheckVersionTask(Context context, CheckVersionInterface act,String sync){
		activity=act;
		myCon=context;
		isFromSync=sync;
	}
	
	@Override
	protected void onPreExecute() {
		// The listener is used here without a null check, unlike in notifyActivityTaskCompleted,
		// so it must be set before the task starts.
		activity.showProgressForVersionCheck();
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... params) {
		// params must hold at least three entries in the order old version, reference folder, file
		// name, or this throws ArrayIndexOutOfBoundsException.
		setOldVersion(params[0]);
		setReferenceFolder(params[1]);
		setFilename(params[2]);
		// The outcome is kept in a field rather than returned, because onPostExecute takes no
		// value and listeners read it through getResult.
		String data=checkNewVersion();
		setResult(data);
		return null;
	}

	public String getFullPath() {
		return delPath;
	}
	/** Check for new version **/
	String checkNewVersion() {
		String data = null;
		InputStream in = null;
		String uid = "";
		String pwd = "";
		String serverurl = "";
		String enckey = "";
		try {
			SharedPreferences settings = myCon.getSharedPreferences(
					"IDrivePrefFile", 0);
			
			if(isFromSync.equalsIgnoreCase("1"))
			{
				uid = settings.getString("idrivesync_username", "");
				pwd = settings.getString("idrivesync_password", "");
				serverurl = settings.getString(
						"idrive_sync_server_address", "");
			}
			else
			{
				uid = settings.getString("username", "");
				pwd = settings.getString("password", "");
				serverurl = settings.getString(
						"servername", "");	
			}
			
			enckey = settings.getString("encpassword", "");
			if (enckey != null && !(enckey.equalsIgnoreCase(""))) {
				Utility.getDecryptedPvtKey(myCon.getApplicationContext(),
						enckey);
			}
			serverurl = "https://" + serverurl;
			serverurl = serverurl + "/sc/evs/getFileListProperties";

			// Joins the folder and file name with exactly one slash: folder "/Docs/" or "/Docs"
			// with file "a.txt" both give "/Docs/a.txt".
			if (referenceFolder.endsWith("/")) {
				delPath = referenceFolder + filename;
			} else {
				delPath = referenceFolder + "/" + filename;
			}

			/** call New Version Check servlet **/
			in = OpenHttpConnectionForVersionCheck(serverurl, uid, pwd, delPath);
			int bufferSize = 8192, bytesRead = 0;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] data1 = new byte[bufferSize];

			// Reads until read returns -1 at end of stream, collecting the whole reply in memory
			// before decoding it as UTF-8.
			while ((bytesRead = in.read(data1)) >= 0) {
				out.write(data1, 0, bytesRead);
			}
			byte[] packet = out.toByteArray();
			data = new String(packet, "UTF-8");
			if (data.trim().equals("")) {
				data = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {

				/** Parsing response XML **/
				XMLParser parser = new XMLParser(8, myCon);
				parser.parseDocument(data);
				String response = parser.getResponse();
				if (response.equalsIgnoreCase("SUCCESS")) {
					// The property map sits at index 1 of the parsed list, and its "message" entry
					// must be SUCCESS before ver, thumb, lmd and size are taken from it.
					Hashtable<String, String> list = (Hashtable<String, String>) parser.getTotalList().get(
							1);
					if (list.get("message").equalsIgnoreCase(
							"SUCCESS")) {
						newVersion = list.get("ver");
						thumb = list.get("thumb");
						lmd = list.get("lmd");
						contentLength=list.get("size");
						// If the versions match ignoring case, data becomes the server's SUCCESS
						// text. Otherwise it becomes ERROR_VERSION_CHANGED, so a file changed on
						// the server since it was listed is reported as an error.
						if (oldVersion.equalsIgnoreCase(newVersion)) {
							data = response;
						} else {
							data = myCon.getResources().getString(R.string.ERROR_VERSION_CHANGED);
						}
					} else {
						data = myCon.getResources().getString(R.string.ERROR_OCCURED);
					}
				} else {
					
					// When the server reports its address as invalid, a background refresh of the
					// address is started and null is returned, which sets this case apart from
					// every message result.
					if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
						getServerThreadCall();
						data = null;
					} else {
						data = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
				}
			}
		} catch (ClientProtocolException e) {
			data = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			
			// String.valueOf turns a null message into the text "null", so contains never sees
			// null. The certificate and connection messages raised by
			// OpenHttpConnectionForVersionCheck end up here too and are replaced by
			// server_error_connection_msg.
			if(String.valueOf(e.getMessage()).contains("Connection refused"))
			{
				data = "ACCOUNT IS UNDER MAINTENANCE";
			}else
			{
				data = myCon.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			data = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		}

		finally {

			// Any failure on close is swallowed, including the exception raised when the
			// connection failed before in was assigned.
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return data;
	}

	/**
	 * The fourth parameter receives the full file path (delPath), not just the folder.
	 */
	private InputStream OpenHttpConnectionForVersionCheck(String urlServer,
			String username, String password, String referenceFolder)
			throws IOException, ClientProtocolException {
		InputStream in = null;
		try {
			/** Getting version via HttpUrlConnection **/
			String varData = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(referenceFolder, "UTF-8");

			URL url = new URL(urlServer);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();
			SSLSocketFactory sslFactory = null;
			// Each certificate setup failure is turned into an IOException with one localized
			// message. The outer catch then rethrows it with that same message.
			try {
				sslFactory = Utility.getSSLSocketFactory_Certificate(myCon
						.getApplicationContext());
			} catch (CertificateException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			urlConnection.setSSLSocketFactory(sslFactory);

			urlConnection.setRequestMethod("POST");
			// The stream is unzipped only when the reply's Content-Encoding says gzip, so an
			// uncompressed reply is also read correctly.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent",
					"IDriveOnline-Android" + "("
							+ Utility.getVersionName(myCon) + ")");

			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// The body must be written and closed before getInputStream, which is where the reply
			// is read.
			DataOutputStream wr = new DataOutputStream(
					urlConnection.getOutputStream ());
		 	wr.writeBytes (varData);
		 	wr.flush ();
		 	wr.close ();
			in = urlConnection.getInputStream();
			String encoding = urlConnection.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// The rethrow keeps only the message, and a null message is replaced by the localized
			// connection message so callers always get text.
			String logMessg = e.getMessage();
			if (logMessg != null) {
				throw new IOException(logMessg);
			} else {
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
			}
		}

		return in;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The listener is told on every outcome, so it has to check getResult itself.
		notifyActivityTaskCompleted();
	}

	public void setActivity(CheckVersionInterface act) {
		this.activity = act;
	}

	/**
	 * Starts a thread that nothing waits for. The boolean passed to getServerThreadCall is true
	 * for the sync account and false otherwise, matching the choice made in checkNewVersion.
	 */
	private void getServerThreadCall() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String uid="";
				String pass="";
				SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile",0);
				if(isFromSync.equalsIgnoreCase("1"))
				 {
					uid = settings.getString("idrivesync_username", "");
				    pass = settings.getString("idrivesync_password", "");
					HttpUtils.getServerAddress(uid, pass,myCon,true);
				 }
				else
				{
					uid = settings.getString("username", "");
					pass = settings.getString("password", "");
					HttpUtils.getServerAddress(uid, pass,myCon,false);
				}
				
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/** Notifies Activity's thread that task is completed */
	private void notifyActivityTaskCompleted() {
		// The null check lets a listener detach through setActivity(null) before completion
		// without causing a crash.
		if (null != activity) {
			activity.onTaskVersionCheckCompleted();
		}
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public void setOldVersion(String oldVersion) {
		this.oldVersion = oldVersion;
	}

	public String getOldVersion() {
		return oldVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public String getNewVersion() {
		return newVersion;
	}

	public void setReferenceFolder(String referenceFolder) {
		this.referenceFolder = referenceFolder;
	}

	public String getReferenceFolder() {
		return referenceFolder;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
	
	public String getThumb()
	{
		return thumb;
	}
	public String getLMD()
	{
		return lmd;
	}
	public String getContentLength()
	{
		return contentLength;
	}
}
