/*
 * Downloads one remote file over HTTPS into a folder under the app's external-storage data
 * directory, reporting percent progress and completion to a DownloadInterface listener.
 * doInBackground takes the file name, full server path and version, derives parentPath, and then
 * picks the account download or the share download. Each of these confines the target to a base
 * folder, opens a POST connection through its helper, and then does one of two things. If the
 * RESTORE_STATUS header is ERROR, it parses an XML error body; otherwise it streams the bytes into
 * a temporary file and renames it. The connection helpers set contentLength and strRestoreStatus,
 * which the read loops then depend on, so the helper must run first. The outcome string ends up in
 * strResult, and strDeleteFile tracks the file being written, which drives both cancel cleanup and
 * getDownloadedPath.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.dordero.android.idriveonline.R;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class DownloadTask extends AsyncTask<String, Integer, Void> {

	/**
	 * Name of the partial file each transfer writes before renaming it; in the share path, an
	 * existing copy's size also becomes the resume offset.
	 */
	private final String TEMP_FILENAME = "tempfile.file";
	/**
	 * Divisor for the percent calculation, replaced by the connection helpers with the response
	 * length plus any resume offset once a connection opens.
	 */
	public long contentLength = 1;
	/**
	 * Holds "SUCCESS", "ERROR" after cancellation, "" after a server-address refresh was started,
	 * or a localized or server-supplied error message.
	 */
	private String strResult = "";
	private String strFileName, strFilePath, strFileVersion;
	private Context myCon;
	private DownloadInterface activity;
	/**
	 * strDeleteFile is the path of the file currently being written, or of the final file after
	 * success; strRestoreStatus is the RESTORE_STATUS response header, or "" when absent.
	 */
	private String strDeleteFile, strRestoreStatus;
	private String parentPath;
	private boolean completed;
	boolean isFromFAV = false;
	/**
	 * is_fromSync is "1", "0" or "" and selects credentials, server and temp subfolder; the
	 * account download treats any value other than "1" or "0" like "".
	 */
	private String is_fromSync = "", strSyncEnabled = "";
	private boolean is_fromShareList = false;
	private String lmd = "";
	private String deviceServerID = "";
	
	/**
	 * Leaves is_fromSync as "", so an account download from this task lands under files/temp, with
	 * no device id sent.
	 */
	public DownloadTask(Context con, DownloadInterface cAct, boolean isfromFAV) {
		activity = cAct;
		myCon = con;
		isFromFAV = isfromFAV;
	}
	
	/**
	 * A sync flag of "1" switches to the separate sync server and credentials and to the
	 * Sync/files/temp1 folder.
	 */
	public DownloadTask(Context con, DownloadInterface cAct, boolean isfromFAV, String isfromSync, String lmd, String deviceID) {
		activity = cAct;
		myCon = con;
		isFromFAV = isfromFAV;
		is_fromSync = isfromSync;
		this.lmd = lmd;
		deviceServerID = deviceID;
	}

	/**
	 * Fixes is_fromSync at "0", so account downloads from this task go to files/temp1 just like
	 * share downloads.
	 */
	public DownloadTask(Context con, DownloadInterface cAct, boolean isfromFAV, boolean isfromShareList, String lmd, String deviceID) {
		activity = cAct;
		myCon = con;
		isFromFAV = isfromFAV;
		is_fromShareList = isfromShareList;
		this.is_fromSync = "0";
		this.lmd = lmd;
		deviceServerID = deviceID;
	}
	
	public DownloadTask(Context con, DownloadInterface cAct, boolean isfromFAV, boolean isfromShareList, String lmd, String deviceID,String isfromSync) {
		activity = cAct;
		myCon = con;
		isFromFAV = isfromFAV;
		is_fromShareList = isfromShareList;
		this.is_fromSync = isfromSync;
		this.lmd = lmd;
		deviceServerID = deviceID;
	}


	/**
	 * Meaningful only after doInBackground has finished; before that it is "".
	 */
	public String getResult() {
		return strResult;
	}

	
	@Override
	protected void onPreExecute() {
		// Unlike the other callbacks, this one does not check activity for null.
		activity.showMyDialog();
	}

	@Override
	protected Void doInBackground(String... url) {

		// url[0] is the file name, url[1] the full server path ending in that name and url[2] the
		// version; a null version becomes "".
		if (Utility.isOnline1(myCon) == true) {
			strFileName = url[0];
			strFilePath = url[1];
			strFileVersion = url[2];
			if (strFileVersion == null)
				strFileVersion = "";
			// Cuts the name and the separator before it; "a.txt" in "/docs/a.txt" gives index 6
			// and then "/docs", while "/a.txt" gives "" and then "/". A path that does not contain
			// the name yields index -1, and substring(0, -2) throws.
			String sTemppath = strFilePath.substring(0,strFilePath.lastIndexOf(strFileName) - 1);
			parentPath = sTemppath;

			if (parentPath != null && parentPath.equalsIgnoreCase(""))
				parentPath = "/";

			// Share downloads authenticate with a stored cookie instead of account credentials.
			if(is_fromShareList)
				strResult = getFilesFromServer_Share(strFileName, strFilePath, strFileVersion);
			else
				strResult = getFileFromServer(strFileName, strFilePath, strFileVersion);
		} else {
			// No request is attempted offline; the listener still gets the completion callback
			// with this message as the result.
			strResult = myCon.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}
		return null;
	}

	public String getParentPath() {
		return parentPath;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Removes whatever strDeleteFile names at that moment, normally the partial temp file
		// being written.
		deleteTemporaryFile();

	}

	private void deleteTemporaryFile() {
		if (strDeleteFile != null) {
			File deletefile = new File(strDeleteFile);
			if (deletefile.exists()) {
				deletefile.delete();
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		// Recording completion lets setActivity replay the callback to a listener attached after
		// the task finished.
		completed = true;
		notifyActivityTaskCompleted();
	}

	/**
	 * Swapping listeners while the task runs redirects future progress; if the task has already
	 * completed, the new listener is notified at once.
	 */
	public void setActivity(DownloadInterface c) {
		activity = c;
		if (completed) {
			notifyActivityTaskCompleted();
		}
	}

	private void notifyActivityTaskCompleted() {
		// Listener failures are printed and swallowed so they never escape the completion
		// callback.
		try {
			if (null != activity) {
			activity.onDownloadTaskCompleted(strFileVersion,lmd);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (null != activity) {
			// Only the first value is used; it is the 0–100 percent computed in the read loops.
			activity.setProgress(values[0]);
		}
	}

	/**
	 * Sends a URL-encoded POST with user id, password, path, version and optional device id and
	 * key. It returns the response stream, wrapped in GZIPInputStream when the server says gzip.
	 * It also stores strRestoreStatus and contentLength for the caller's read loop.
	 */
	private InputStream OpenHttpConnectionForAccount(String urlString,
			String userName, String userPassword, String filename,
			String filepath, String strfileVension, String strPvtKey, Long endOffset, String decryption_password)
	throws IOException, ClientProtocolException {
		InputStream in = null;
		try {
			String mydata = null;
			
			// The dedup branch applies only when Utility.isDedubServer returns "yes" and the task
			// is not a sync download; it rewrites the path through
			// Utility.getFilePathforDedupUsers and is the only branch that adds device_id.
			if (Utility.isDedubServer(myCon).equalsIgnoreCase("yes")&& !is_fromSync.equalsIgnoreCase("1"))
			{
				String dedupFilePath=Utility.getFilePathforDedupUsers(filepath);
				mydata = "uid=" + URLEncoder.encode(userName, "UTF-8")+ "&pwd="+ URLEncoder.encode(userPassword, "UTF-8")+ "&p="+ URLEncoder.encode(dedupFilePath, "UTF-8")
						+ "&version="+ URLEncoder.encode(strfileVension, "UTF-8");
				if(!deviceServerID.equals("")){
					mydata=mydata+"&device_id="+URLEncoder.encode(deviceServerID,"UTF-8");
				}
				// strPvtKey must be non-null here; the caller turns a null preference into "".
				if(!strPvtKey.equals("")){
					mydata=mydata+"&pvtkey="+URLEncoder.encode(strPvtKey,"UTF-8");
				}

			}
			else
			{
				mydata = "uid=" + URLEncoder.encode(userName, "UTF-8")+ "&pwd="+ URLEncoder.encode(userPassword, "UTF-8")+ "&p="+ URLEncoder.encode(filepath, "UTF-8")
				+ "&version="+ URLEncoder.encode(strfileVension, "UTF-8");
				if(!strPvtKey.equals("")){
					mydata=mydata+"&pvtkey="+URLEncoder.encode(strPvtKey,"UTF-8");
				}
			}

			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				// All four certificate-setup failures become one IOException carrying the
				// localized client-certificate message, so callers report them like connection
				// errors.
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} catch (CertificateException e1) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// The body must be written before any header is read; reading RESTORE_STATUS makes the
			// connection send the request and wait for the reply, so the status and length below
			// describe that reply.
			DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
			printout.writeBytes(mydata);
			printout.flush();
			printout.close();
			strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null)
				strRestoreStatus = "";
			// With a resume offset of 1000 bytes and a response length of 4000, contentLength
			// becomes 5000, so progress also counts bytes already on disk.
			if (endOffset==0)
				contentLength = conn.getContentLength();
			else
				contentLength = conn.getContentLength() + endOffset;
			in = conn.getInputStream();
			// The encoding is checked only after the stream is obtained, and only the exact value
			// "gzip" (any case) is unwrapped.
			String contentEncoding = conn.getContentEncoding();
			if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		}catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		}catch (IOException e) {
			String err = e.getMessage();
			if (err != null)
				throw new IOException(e.getMessage());
			else{
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * Account download: reads credentials and server from preferences, prepares a confined target
	 * folder, fetches the file and returns a result string instead of throwing.
	 */
	private String getFileFromServer(String fileName, String filePath, String strfileVension) {

		File root = Environment.getExternalStorageDirectory();
		InputStream httpStream = null;

		// All settings come from one private preferences file; missing keys read as "".
		SharedPreferences app_preferences = myCon.getSharedPreferences("IDrivePrefFile", 0);
		BufferedInputStream bis;
		String strUserName = app_preferences.getString("username", "");
		String strPassword = app_preferences.getString("password", "");
		strSyncEnabled = app_preferences.getString("syncEnabled", "");

		// A stored key is passed through Utility.getDecryptedPvtKey only when non-empty; an empty
		// one is sent as nothing.
		String strPvtKey = app_preferences.getString("encpassword", "");
		if (strPvtKey == null)
			strPvtKey="";

		if (strPvtKey != null && !strPvtKey.equalsIgnoreCase("")){
			strPvtKey=Utility.getDecryptedPvtKey(myCon.getApplicationContext(), strPvtKey);
		}
		int iLastSlash = filePath.lastIndexOf("/");
		String strServer ="";

		// Sync downloads replace both the server address and the user id and password with their
		// sync counterparts.
		if(!"".equalsIgnoreCase(is_fromSync) && is_fromSync.equalsIgnoreCase("1"))
		{
			strServer = app_preferences.getString("idrive_sync_server_address", "");
			strUserName=app_preferences.getString("idrivesync_username", "");
			strPassword=app_preferences.getString("idrivesync_password", "");

		}
		else
		{
			strServer = app_preferences.getString("servername", "");
		}
		String urlstring = "https://" + strServer + "/sc/evs/downloadFile";


		String pathDirectory = "";

		// baseDirectory is the containment root: "1" maps to Sync/files/temp1, "0" to files/temp1,
		// and anything else to files/temp.
		String baseDirectory = root.getAbsolutePath() + "/Android/data/" + myCon.getPackageName();
		if (is_fromSync.equalsIgnoreCase("1"))
			baseDirectory = baseDirectory + "/Sync/files/temp1";
		else if (is_fromSync.equalsIgnoreCase("0"))
			baseDirectory = baseDirectory + "/files/temp1";
		else
			baseDirectory = baseDirectory + "/files/temp";


		// The target folder mirrors the full server path, name included. With "0", "/docs/a.txt"
		// gives folder .../files/temp1/docs/a.txt and file .../files/temp1/docs/a.txt/a.txt, while
		// a root file "/a.txt" gives .../files/temp1/a.txt/a.txt.
		if (is_fromSync.equalsIgnoreCase("1"))
		{
			if(parentPath.equalsIgnoreCase("/")) {
				pathDirectory = root.getAbsolutePath()+ "/Android/data/" + myCon.getPackageName()
						+ "/Sync/files/temp1"+ "/" + fileName;
			}else {
				pathDirectory = root.getAbsolutePath()+ "/Android/data/" + myCon.getPackageName()
						+"/Sync/files/temp1"+ filePath;
			}

		}

		else if (is_fromSync.equalsIgnoreCase("0"))
		{
			if(parentPath.equalsIgnoreCase("/")) {
				pathDirectory = root.getAbsolutePath()+ "/Android/data/" + myCon.getPackageName()
						+ "/files/temp1"+ "/" + fileName;
			}else {
				pathDirectory = root.getAbsolutePath()+ "/Android/data/" + myCon.getPackageName()
						+"/files/temp1"+ filePath;
			}


		}
		else{

			if(parentPath.equalsIgnoreCase("/")) {
				pathDirectory = root.getAbsolutePath()+ "/Android/data/" + myCon.getPackageName()
				+ "/files/temp"+ "/" + fileName;
		}else {
				pathDirectory = root.getAbsolutePath()+ "/Android/data/" + myCon.getPackageName()
						+"/files/temp"+ filePath;
			}
		}


		File pathDir;
		try {
			try {
				// Every download waits two seconds before starting; an interruption is printed and
				// otherwise ignored.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pathDir = new File(Utility.modifiedStringForLinuxSystem(pathDirectory));
			File baseDir = new File(Utility.modifiedStringForLinuxSystem(baseDirectory));
			// Canonical paths resolve "..", so a server path such as "/../../x" lands outside
			// baseDir and fails this check; ERROR_DOWNLOADING_FILE is then returned before any
			// folder is created or request sent.
			if (!isInsideDirectory(baseDir, pathDir)
					|| !isInsideDirectory(baseDir, new File(pathDir + "/" + Utility.modifiedStringForLinuxSystem(fileName))))
				return myCon.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
			if (!pathDir.exists())
				pathDir.mkdirs();

			// A readable earlier copy is deleted first, and strDeleteFile briefly points at it.
			File dirFile = new File(pathDir+"/"+Utility.modifiedStringForLinuxSystem(fileName));
			if (dirFile.exists()) {
				if (dirFile.canRead()) {
					strDeleteFile = dirFile.getAbsolutePath();
					dirFile.delete();
				}
			}

			// The account path never resumes: it starts from offset zero and later opens the temp
			// file in overwrite mode.
			Long iDownloadSize = new Long(0);
			String decryption_password="";

			// The connection is opened inside this try, so its failures map to the same localized
			// error strings as the file setup.
			httpStream = OpenHttpConnectionForAccount(urlstring, strUserName,strPassword, fileName, filePath, strfileVension, strPvtKey, iDownloadSize, decryption_password);

		} catch (ClientProtocolException e) {
			return myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (MalformedURLException e) {
			return myCon.getResources().getString(R.string.ERROR_URLMALFUNCTION);
		} catch (ProtocolException e) {
			return myCon.getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (FileNotFoundException e) {
			return myCon.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException e) {
			// Catch order matters because the specific protocol and file exceptions are
			// IOException subclasses; any other IOException whose message contains "Connection
			// refused" becomes the maintenance string.
			String err = e.getMessage();
			if (err != null && err.contains("Connection refused"))
				return "ACCOUNT IS UNDER MAINTENANCE";
			else
				return myCon.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			return myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		}
		FileOutputStream myOutput = null;
		try {
			
			// Count of bytes written in this transfer, used only for progress.
			Long iDownloadSize = new Long(0);

			// An ERROR status means the body is an XML error document, not file data; it is read
			// fully into memory and decoded as UTF-8.
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				ByteArrayOutputStream baos = null;
				byte[] buffer;
				buffer = new byte[8192];
				baos = new ByteArrayOutputStream();
				int r;
				String strData = "";
				while (true) {
					r = httpStream.read(buffer);
					if (r < 0) {
						break;
					}
					baos.write(buffer, 0, r);
				}
				buffer = baos.toByteArray();
				strData = new String(buffer, "UTF-8");
				// An empty or whitespace-only error body becomes ERROR_NO_RESPONSE.
				if (strData.trim().equals("")) {
					return myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
				XMLParser parser = new XMLParser(8,myCon);
				parser.parseDocument(strData);
				// An invalid-server-address error starts an asynchronous address refresh and
				// returns "", so the listener sees an empty result rather than the message.
				if (parser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1) {

					if(is_fromSync.equalsIgnoreCase("1"))
						getServerThreadCall(true);
					else
						getServerThreadCall(false);

					return "";
				} else {
					return parser.getErrorMessage();
				}
			} else {
				// A cancel that arrives before the output is opened returns "ERROR" without
				// creating the temp file.
				if (isCancelled()) {
					try {
						httpStream.close();
						myOutput.close();
					} catch (Exception e1) {
						
					}
					return "ERROR";

				}

				try {
					// Bytes go to the temp file first, and strDeleteFile follows it so cancel
					// cleanup removes the partial data. If the fallback is used, the placeholder
					// becomes fileName, so the final file keeps the placeholder name and the
					// original extension.
					strDeleteFile = pathDir + "/" + TEMP_FILENAME;
					myOutput = new FileOutputStream(strDeleteFile, false);

				} catch (Exception e) {
					// Fall back to a placeholder name that keeps the extension
					fileName = "sdsdsdf." + fileName.substring(fileName.lastIndexOf(".") + 1);
					strDeleteFile = pathDir + "/" + fileName;
					myOutput = new FileOutputStream(strDeleteFile);

				}

				byte[] buffer = new byte[8192];

				int read = 0;
				bis = null;
				bis = new BufferedInputStream(httpStream);

				// The loop ends when read returns 0 or -1. With contentLength 32768, after 8192
				// bytes the percent is 819200 / 32768 = 25; the product is computed as a long, so
				// large files do not overflow int.
				while ((read = bis.read(buffer)) > 0) {
					iDownloadSize = iDownloadSize + read;
					myOutput.write(buffer, 0, read);
					Integer iPr = (int) (((iDownloadSize * 100) / (contentLength)));

					publishProgress(iPr);
					// Cancellation is checked after each chunk; the partial temp file stays for
					// onCancelled to delete.
					if (isCancelled()) {
						try {
							httpStream.close();
							bis.close();
							myOutput.close();
						} catch (Exception e1) {
							
						}
						return "ERROR";

					}

				}
				// The temp file is renamed to the real name only if no file of that name exists;
				// the rename result isn't checked, and "SUCCESS" is returned either way, with
				// strDeleteFile left on the final name.
				httpStream.close();
				bis.close();
				myOutput.close();
				File f = new File(strDeleteFile);
				strDeleteFile = pathDir + "/" + Utility.modifiedStringForLinuxSystem(fileName);
				File dirFile1 = new File(strDeleteFile);
				if (!dirFile1.exists())
					f.renameTo(dirFile1);
				return "SUCCESS";

			}

		} catch (ClientProtocolException e) {
			return myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (MalformedURLException e) {
			return myCon.getResources().getString(R.string.ERROR_URLMALFUNCTION);
		} catch (ProtocolException e) {
			return myCon.getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (FileNotFoundException e) {
			return myCon.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException e) {
			String err = e.getMessage();
			if (err != null && err.contains("Connection refused"))
				return "ACCOUNT IS UNDER MAINTENANCE";
			else
				return myCon.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			return myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		}finally{
			try {
				httpStream.close();
				myOutput.close();
			} catch (Exception e1) {
			
			}
			
		}

	}


	/**
	 * Share download: uses the shared server and cookie instead of credentials, always targets
	 * files/temp1, marks the folder with .nomedia and resumes from an existing temp file.
	 */
	public String getFilesFromServer_Share(String fileName, String filePath,String strfileVension) {

		File root = Environment.getExternalStorageDirectory();
		InputStream httpStream = null;

		SharedPreferences app_preferences = myCon.getSharedPreferences("IDrivePrefFile", 0);

		String strServer = app_preferences.getString("shareevsserver", "");

		// Despite its name, this value is sent verbatim as the Cookie header.
		String strSyncServer = app_preferences.getString("sharecookie", "");

		String urlstring = "https://" + strServer + "/sc/evs/downloadFile";

		String pathDirectory = "";
		if(parentPath.equalsIgnoreCase("/")) {
			pathDirectory = root.getAbsolutePath() + "/Android/data/" + myCon.getPackageName()
					+ "/files/temp1" + "/" + fileName;
		}else {
			pathDirectory = root.getAbsolutePath() + "/Android/data/" + myCon.getPackageName()
					+ "/files/temp1" + filePath;
		}


		File pathDir;
		Long iDownloadSize;
		try {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pathDir = new File(Utility.modifiedStringForLinuxSystem(pathDirectory));
			File baseDir = new File(Utility.modifiedStringForLinuxSystem(root.getAbsolutePath() + "/Android/data/"
					+ myCon.getPackageName() + "/files/temp1"));
			if (!isInsideDirectory(baseDir, pathDir)
					|| !isInsideDirectory(baseDir, new File(pathDir + "/" + Utility.modifiedStringForLinuxSystem(fileName))))
				return myCon.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
			if (!pathDir.exists())
				pathDir.mkdirs();

			// On Android a .nomedia file hides the folder from media scanning; failing to create
			// it is printed and does not stop the download.
			File nomedia = new File(pathDir,".nomedia");
			if(!nomedia.exists()){
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			File dirFile = new File(pathDir + "/" + Utility.modifiedStringForLinuxSystem(fileName));
			if (dirFile.exists()) {
				if (dirFile.canRead()) {
					strDeleteFile = dirFile.getAbsolutePath();
					dirFile.delete();
				}
			}
			iDownloadSize = new Long(0);


			// Resume from the size of a partially downloaded temp file
			if(new File(pathDir + "/" + TEMP_FILENAME).exists())
				iDownloadSize = Long.parseLong(Utility.getFileSize(pathDir + "/" + TEMP_FILENAME));
			// A temp file already on disk sets the Range start; for example, 1000 bytes present
			// gives "bytes=1000-" with an open end. A non-numeric size from Utility.getFileSize
			// throws and becomes ERROR_EXCEPTION.
			httpStream = OpenHttpConnectionForFileDownload_share(urlstring, strSyncServer, filePath, strfileVension, iDownloadSize,"");

		} catch (ClientProtocolException e) {
			return myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (MalformedURLException e) {
			return myCon.getResources().getString(R.string.ERROR_URLMALFUNCTION);
		} catch (ProtocolException e) {
			return myCon.getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (FileNotFoundException e) {
			return myCon.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException e) {
			String err = e.getMessage();
			if (err != null && err.contains("Connection refused"))
				return "ACCOUNT IS UNDER MAINTENANCE";
			else
				return myCon.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			return myCon.getResources().getString(R.string.ERROR_EXCEPTION);

		}

		FileOutputStream myOutput = null;
		try {
			// Same error-body handling as the account path, except the address refresh is always
			// requested with the non-sync flag.
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				ByteArrayOutputStream baos = null;
				byte[] buffer;
				buffer = new byte[8192];
				baos = new ByteArrayOutputStream();
				int r;
				String strData = "";
				while (true) {
					r = httpStream.read(buffer);
					if (r < 0) {
						break;
					}
					baos.write(buffer, 0, r);
				}
				buffer = baos.toByteArray();
				strData = new String(buffer, "UTF-8");
				if (strData.trim().equals("")) {
					return myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
				XMLParser parser = new XMLParser(8,myCon);
				parser.parseDocument(strData);
				if (parser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1) {

					getServerThreadCall(false);

					return "";
				} else {
					return parser.getErrorMessage();
				}
			} else {
				if (isCancelled()) {
					try {
						httpStream.close();
						myOutput.close();
					} catch (Exception e1) {
					
					}
					return "ERROR";

				}

				try {
					strDeleteFile = pathDir + "/" + TEMP_FILENAME;
					// Opened in append mode, so resumed bytes follow the partial data, unlike the
					// overwrite mode in the account path.
					myOutput = new FileOutputStream(strDeleteFile, true);

				} catch (Exception e) {
					// Fall back to a placeholder name that keeps the extension
					fileName = "sdsdsdf." + fileName.substring(fileName.lastIndexOf(".") + 1);
					strDeleteFile = pathDir + "/" + fileName;
					myOutput = new FileOutputStream(strDeleteFile);

				}

				byte[] buffer = new byte[8192];

				int read = 0;
				BufferedInputStream bis = null;
				bis = new BufferedInputStream(httpStream);

				while ((read = bis.read(buffer)) > 0) {
					iDownloadSize = iDownloadSize + read;
					myOutput.write(buffer, 0, read);
					// iDownloadSize starts at the resume offset; with 1000 bytes resumed and a
					// 3000-byte response, contentLength is 4000, and after 1000 new bytes the
					// percent is 2000 * 100 / 4000 = 50.
					Integer iPr = (int) (((iDownloadSize * 100) / (contentLength)));

					publishProgress(iPr);
					if (isCancelled()) {
						try {
							httpStream.close();
							bis.close();
							myOutput.close();
						} catch (Exception e1) {
						
						}
						return "ERROR";

					}

				}
				httpStream.close();
				bis.close();
				myOutput.close();
				File f = new File(strDeleteFile);
				strDeleteFile = pathDir + "/" + Utility.modifiedStringForLinuxSystem(fileName);
				File dirFile1 = new File(strDeleteFile);
				// As in the account path, an existing file of the final name blocks the rename,
				// and "SUCCESS" is still returned.
				if (!dirFile1.exists())
					f.renameTo(dirFile1);
				return "SUCCESS";

			}

		} catch (ClientProtocolException e) {
			return myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (MalformedURLException e) {
			return myCon.getResources().getString(R.string.ERROR_URLMALFUNCTION);
		} catch (ProtocolException e) {
			return myCon.getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (FileNotFoundException e) {
			return myCon.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException e) {
			String err = e.getMessage();
			if (err != null && err.contains("Connection refused"))
				return "ACCOUNT IS UNDER MAINTENANCE";
			else
				return myCon.getResources().getString(R.string.server_error_connection_msg);
		} catch (Exception e) {
			return myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		}finally{
			try {
				httpStream.close();
				myOutput.close();
			} catch (Exception e1) {
			
			}

		}

	}

	/**
	 * Share connection helper: the body has only path, version and device id (when known);
	 * authentication rides on the Cookie header, and the Range header asks for bytes from
	 * endOffset up to strrange, where "" means open-ended.
	 */
	private InputStream OpenHttpConnectionForFileDownload_share(String urlString, String shareCookie, String filepath, String strfileVension, Long endOffset, String strrange)
	throws IOException {
		InputStream in = null;
		try {
			String mydata = null;

			if(deviceServerID!=null && !deviceServerID.isEmpty()){
				mydata = "p=" + URLEncoder.encode(filepath, "UTF-8")
						+"&version=" + URLEncoder.encode(strfileVension, "UTF-8")+"&device_id="
						+URLEncoder.encode(deviceServerID,"UTF-8");
			}else {
				mydata = "p=" + URLEncoder.encode(filepath, "UTF-8")
						+"&version=" + URLEncoder.encode(strfileVension, "UTF-8");
			}
			URL url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} catch (CertificateException e1) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// endOffset 0 with strrange "" sends "bytes=0-", which requests the whole file.
			conn.setRequestProperty("Range", "bytes=" + endOffset + "-" + strrange);
			conn.setRequestProperty("Cookie", shareCookie);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("+Utility.getVersionName(myCon)+")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
			printout.writeBytes(mydata);
			printout.flush();
			printout.close();
			strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null)
				strRestoreStatus = "";
			// A resumed response covers only the remaining bytes, so the offset is added back to
			// make contentLength the full file size.
			if (endOffset==0)
				contentLength = conn.getContentLength();
			else
				contentLength = conn.getContentLength()+endOffset;
			in = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

			return in;

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		}catch (IOException e) {
			String err = e.getMessage();
			if (err != null)
				throw new IOException(e.getMessage());
			else{
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * Canonical paths resolve "." and ".." first. Requiring the base plus a separator stops a
	 * sibling such as ".../temp10" from passing for base ".../temp1", while the base itself is
	 * accepted.
	 */
	private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Returns the last path stored in strDeleteFile: the final file after success, a temp or
	 * earlier copy otherwise, or null if none was set.
	 */
	public String getDownloadedPath() {
		return strDeleteFile;
	}
	public String getFileName() {
		return strFileName;
	}
	public String getFullPath() {
		return strFilePath;
	}
	/**
	 * Runs HttpUtils.getServerAddress on a new thread, without waiting, using either the sync or
	 * regular stored credentials. The branch is chosen by the is_fromSync field.
	 */
	private void getServerThreadCall(final boolean isFromSync) {
		final Runnable serverRefresh = new Runnable() {
			@Override
			public void run() {
				SharedPreferences app_preferences = myCon.getSharedPreferences("IDrivePrefFile", 0);
				String username="";
				String password="";
				if(is_fromSync.equalsIgnoreCase("1"))
				{
					 username = app_preferences.getString("idrivesync_username", "");
					 password = app_preferences.getString("idrivesync_password", "");
					 HttpUtils.getServerAddress(username, password,myCon, true);
				}
				else
				{
					username = app_preferences.getString("username", "");
					 password = app_preferences.getString("password", "");
					 HttpUtils.getServerAddress(username, password,myCon, false);
				}

			}
		};
		Thread th = new Thread(serverRefresh);
		th.start();
	}


}
