/*
 * Downloads one remote file over HTTPS into app-specific external storage as a background task,
 * reporting percentage progress and a result string to a ResultCallback2 listener. doInBackground
 * splits its parameters into a file name, a path and a third value, derives the parent folder, and
 * hands off to either the account download or the share download depending on shareMode. Both
 * downloads POST a form body to a downloadFile endpoint and read the RESTORE_STATUS header. They
 * then either parse an XML error or stream the body into a temp file that is renamed to the target
 * name. The fields localPath, contentLength and restoreStatus are written by the connection and
 * download methods and read by later steps and by the cancel handler.
 */
package app.util;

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
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

/**
 * Takes String parameters and reports Integer percentages; the background step returns nothing and
 * leaves its outcome in the result field instead.
 */
public class DownloadTask extends BackgroundTask<String, Integer, Void> {

	private Context context;
	private ResultCallback2 listener;
	/**
	 * Stays "" until doInBackground ends; then holds "SUCCESS", "ERROR" after a cancel, "" after a
	 * relogin was started, a server error description, or a localized error message.
	 */
	private String result = "";
	private String syncEnabled = "";
	private boolean shareMode = false;
	private String syncType;
	private String fileName;
	private String filePath;
	/**
	 * Set in onPostExecute so that setListener can hand the result to a listener attached after
	 * completion.
	 */
	private boolean finished;
	private String baseDir;
	boolean showProgress;
	/**
	 * Points at the file currently being replaced or written: first an earlier copy, then the temp
	 * file, then the final name. deleteLocalFile removes whatever it points at when the task is
	 * cancelled.
	 */
	private String localPath;
	/**
	 * The third doInBackground parameter, with null turned into "". It is passed to the listener
	 * in deliverResult and as the version argument of the download methods.
	 */
	private String cookie;
	/**
	 * Starts at 1 so the progress division has a nonzero divisor before any response; each
	 * connection replaces it with the response length plus the resume offset.
	 */
	public long contentLength = 1;
	/**
	 * Fixed name of the partial file inside each target folder; the share download resumes from
	 * its current length.
	 */
	private final String tempFileName = "tempfile.file";
	private String sessionId;
	private String deviceId;
	/**
	 * RESTORE_STATUS header of the latest connection, "" when the server sent none; "ERROR" sends
	 * the caller into XML error parsing instead of saving the body.
	 */
	private String restoreStatus;

	/**
	 * Only this constructor writes a log entry; syncType is taken as given and selects server,
	 * credentials and folder later.
	 */
	public DownloadTask(Context c, ResultCallback2 l, boolean showProgress,
			String sync, String sessionid, String deviceId) {
		this.listener = l;
		context = c;
		this.showProgress = showProgress;
		this.syncType = sync;
		this.sessionId = sessionid;
		this.deviceId = deviceId;
		AppLogger.appendLog(c, "DownloadTask called");
	}

	/**
	 * Fixes syncType to "0", so account downloads use the main server and credentials and save
	 * under files/temp1.
	 */
	public DownloadTask(Context c, ResultCallback2 l, boolean showProgress,
			boolean shareMode, String sessionid, String deviceId) {
		this.listener = l;
		context = c;
		this.showProgress = showProgress;
		this.shareMode = shareMode;
		this.syncType = "0";
		this.sessionId = sessionid;
		this.deviceId = deviceId;

	}

	public DownloadTask(Context c, ResultCallback2 l, boolean showProgress,
			boolean shareMode, String sessionid, String deviceId,
			String syncType) {
		this.listener = l;
		context = c;
		this.showProgress = showProgress;
		this.shareMode = shareMode;
		this.syncType = syncType;
		this.sessionId = sessionid;
		this.deviceId = deviceId;

	}

	// looks up the server address again in the background with the stored credentials
	private void relogin(final boolean syn) {

		// Chooses the sync credentials when the task's syncType is "1" and the main ones
		// otherwise, then asks HttpUtils for the server address with them.
		Runnable myRunnable = new Runnable() {
			public void run() {
				String u = "";
				String p = "";
				SharedPreferences pref = AppPrefs.getPreferences();
				boolean issync = false;
				if (syncType.equalsIgnoreCase("1")) {
					u = pref.getString("idrivesync_username", "");
					p = pref.getString("idrivesync_password", "");
					issync = true;
				} else {
					u = pref.getString("username", "");
					p = pref.getString("password", "");
					issync = false;
				}
				HttpUtils.getServerAddress2(u, p, context, issync);
			}
		};

		// The thread is started and not joined, so the download returns its empty result before
		// the lookup finishes.
		Thread myThread = new Thread(myRunnable);
		myThread.start();
	}

	/**
	 * Hands the stored cookie and session id to the listener; anything the listener throws is
	 * printed and swallowed so completion handling carries on.
	 */
	private void deliverResult() {
		try {
			if (listener == null)
				return;
			listener.onResult(cookie, sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the file at localPath if it still exists; with no path set yet, nothing happens.
	 */
	private void deleteLocalFile() {
		if (localPath != null) {
			File f = new File(localPath);
			if (f.exists())
				f.delete();
		}
	}

	/**
	 * Authenticates with user id and password in the POST body instead of a cookie and returns the
	 * response stream, gunzipped when the server says so. contentLength and restoreStatus are
	 * updated as side effects.
	 */
	private InputStream openAccountConnection(String url, String username, String password, String fileName, String filePath,String version, String privateKey, Long range, String DropDownOption) throws IOException {
		InputStream is = null;
		DataOutputStream wr = null;
		String str = "";
		// With dedup enabled on a non-sync account, the server gets the suffix from
		// AppUtils.getPathSuffix instead of the full path, plus device_id when deviceId is
		// non-empty; deviceId must not be null here.
		if (AppUtils.getDedupSetting(context).equalsIgnoreCase("yes") && !(syncType.equalsIgnoreCase("1"))) {
			String joinuid = AppUtils.getPathSuffix(filePath);
			str = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(joinuid, "UTF-8")+"&version="+URLEncoder.encode(version, "UTF-8");
			if(!deviceId.equals("")) {
				str += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			}
			// The private key parameter is sent only when non-empty, in both branches.
			if(!privateKey.equals("")) {
				str += "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
			}
		} else {
			str = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(filePath, "UTF-8")+"&version="+URLEncoder.encode(version, "UTF-8");
			if(!privateKey.equals("")) {
				str += "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
			}
		}
		try {
			URL postUrl = new URL(url);
			HttpsURLConnection connection = (HttpsURLConnection) postUrl.openConnection();
			try {
				// Certificate, algorithm, keystore and key-management failures are all turned into
				// an IOException carrying the same localized message.
				SSLSocketFactory sslSocketFactory = AppUtils.getSslSocketFactory(context.getApplicationContext());
				connection.setSSLSocketFactory(sslSocketFactory);
			}
			catch (CertificateException ce) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException nsae) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException kse) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException kme) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "CloudClient-Android(" + AppUtils.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Opening the output stream sends the request line and headers; the body written next
			// is already URL-encoded, so writeBytes sends it as is.
			wr = new DataOutputStream(connection.getOutputStream());

			//no need to URLencode str, it is already encoded
			wr.writeBytes(str);
			wr.flush();
			wr.close();
			// Reading a header completes the request and waits for the response, so this has to
			// follow closing the body stream.
			restoreStatus = connection.getHeaderField("RESTORE_STATUS");
			if(restoreStatus == null){
				restoreStatus = "";
			}
			// With a resume offset the total is the remaining length plus the offset: 3000 bytes
			// already held and 7000 returned gives 10000.
			if (range == 0) {
				contentLength = connection.getContentLengthLong();
			} else {
				contentLength = connection.getContentLengthLong() + range;
			}
			is = connection.getInputStream();
			// check for gzip encoding
			String enc = connection.getContentEncoding();
			// The Accept-Encoding header asks for gzip, so a gzip-encoded body is unwrapped here
			// and callers always read plain bytes.
			if (enc != null && enc.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so it must be caught before the
			// IOException handler below to keep its own type.
			AppLogger.appendLog(context, "ClientProtocolException in DownloadTask OpenHttpConnectionForAccount(). Exception is -> " + AppUtils.stackTraceToString(e));
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Also receives the certificate IOExceptions thrown above; the message is kept, and a
			// message-less exception gets the localized connection error text instead.
			AppLogger.appendLog(context, "IOException in DownloadTask OpenHttpConnectionForAccount(). Exception is -> "	+ AppUtils.stackTraceToString(e));
			String excMessage = e.getMessage();
			if (excMessage != null)
				throw new IOException(excMessage);
			throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		}

		return is;
	}

	/**
	 * Uses the share session cookie for authentication and a Range header to resume, instead of
	 * credentials in the body.
	 */
	private InputStream openRangeConnection(String url, String cookie, String filePath, String version, Long range, String DropDownOption) throws IOException {

		InputStream is = null;
		DataOutputStream wr = null;
		String str = "";
		// device_id is added only when deviceId is set, so null and "" both leave it out.
		if (this.deviceId == null || this.deviceId.isEmpty()) {
			str = "p=" + URLEncoder.encode(filePath, "UTF-8")+ "&version=" + URLEncoder.encode(version, "UTF-8");
		} else {
			str = "p=" + URLEncoder.encode(filePath, "UTF-8")+ "&version=" + URLEncoder.encode(version, "UTF-8")+ "&device_id=" + URLEncoder.encode(this.deviceId, "UTF-8");
		}
		try {
			URL postUrl = new URL(url);
			HttpsURLConnection connection = (HttpsURLConnection) postUrl.openConnection();
			try {
				SSLSocketFactory sslSocketFactory = AppUtils.getSslSocketFactory(context.getApplicationContext());
				connection.setSSLSocketFactory(sslSocketFactory);
			}
			catch (CertificateException ce) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException nsae) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException kse) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException kme) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// With range 3000 and an empty DropDownOption this sends "bytes=3000-", asking for
			// everything from byte 3000 on.
			connection.setRequestProperty("Range", "bytes=" + range + "-" + DropDownOption);
			connection.setRequestProperty("Cookie", cookie);
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "CloudClient-Android(" + AppUtils.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			wr = new DataOutputStream(connection.getOutputStream());

			//no need to URLencode str, it is already encoded
			wr.writeBytes(str);
			wr.flush();
			wr.close();
			restoreStatus = connection.getHeaderField("RESTORE_STATUS");
			if(restoreStatus == null){
				restoreStatus = "";
			}
			// contentLength feeds the progress percentage computed by the download loop.
			if (range == 0) {
				contentLength = connection.getContentLengthLong();
			} else {
				contentLength = connection.getContentLengthLong() + range;
			}
			is = connection.getInputStream();
			String enc = connection.getContentEncoding();
			if (enc != null && enc.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String excMessage = e.getMessage();
			if (excMessage != null)
				throw new IOException(excMessage);
			throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
		}

		return is;
	}

	/**
	 * Downloads a file for a regular or sync account into a per-type temp folder. It returns
	 * "SUCCESS", "ERROR" on cancel, "" after starting a relogin, or an error message; exceptions
	 * are turned into messages, not thrown.
	 */
	private String downloadSyncFile(String fileName, String filePath, String version) {
		InputStream is = null;
		String dlt = "";

		FileOutputStream fout = null;
		File root = Environment.getExternalStorageDirectory();

		SharedPreferences prefs = AppPrefs.getPreferences();

		String u = prefs.getString("username", "");
		String p = prefs.getString("password", "");
		syncEnabled = prefs.getString("syncEnabled", "");
		// A stored encryption password is transformed by AppUtils.encryptPassword and sent as the
		// private key; an empty or missing one is sent as nothing.
		String encKey = prefs.getString("encpassword", "");
		if (encKey == null) {
			encKey = "";
		}
		if(!encKey.equalsIgnoreCase("")) {
			encKey = AppUtils.encryptPassword(context.getApplicationContext(), encKey);
		}
		int lastIndex = filePath.lastIndexOf("/");
		String path = "";
		// syncType "1" switches both the server address and the username and password to the sync
		// account values.
		if (!"".equalsIgnoreCase(syncType) && (syncType.equalsIgnoreCase("1"))) {
			path = prefs.getString("idrive_sync_server_address", "");
			u = prefs.getString("idrivesync_username", "");
			p = prefs.getString("idrivesync_password", "");
		} else {
			path = prefs.getString("servername", "");
		}

		String url = "https://" + path + "/sc/evs/downloadFile";
		String savePath = "";
		// The folder includes the remote path, file name and all. With baseDir "/Docs" and
		// filePath "/Docs/a.txt" the folder is .../files/temp1/Docs/a.txt and the file inside it
		// is a.txt. At the root the folder is .../temp1/a.txt.
		if (syncType.equalsIgnoreCase("1")) {
			if (!baseDir.equalsIgnoreCase("/")) {
				savePath = root.getAbsolutePath() + "/Android/data/" + context.getPackageName()
						+ "/Sync/files/temp1" + filePath;
			} else {
				savePath = root.getAbsolutePath() + "/Android/data/" + context.getPackageName()
						+ "/Sync/files/temp1/" + fileName;
			}

		} else if (syncType.equalsIgnoreCase("0")) {
			if (!baseDir.equalsIgnoreCase("/")) {
				savePath = root.getAbsolutePath() + "/Android/data/" + context.getPackageName()
						+ "/files/temp1" + filePath;
			} else {
				savePath = root.getAbsolutePath() + "/Android/data/" + context.getPackageName()
						+ "/files/temp1/" + fileName;
			}
		} else {
			if (!baseDir.equalsIgnoreCase("/")) {
				savePath = root.getAbsolutePath() + "/Android/data/" + context.getPackageName()
						+ "/files/temp" + filePath;
			} else {
				savePath = root.getAbsolutePath() + "/Android/data/" + context.getPackageName()
						+ "/files/temp/" + fileName;
			}
		}

		File saveFile = null;
		// Account downloads always request from offset zero; only the share download resumes.
		Long range = new Long(0);
		boolean cancelled;

		try {
			// Every download waits two seconds before touching the file system; an interruption is
			// only printed and the download continues.
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// mkdirs creates the whole nested folder chain built above.
		File sdPath = new File(AppUtils.sanitizeFileName(savePath));
		if (!sdPath.exists()) {
			sdPath.mkdirs();
		}
		saveFile = new File(sdPath + "/" + AppUtils.sanitizeFileName(fileName));
		// drop an earlier copy of the file before downloading it again
		if (saveFile.exists() && saveFile.canRead()) {
			localPath = saveFile.getAbsolutePath();
			saveFile.delete();
		}
		try {
			is = openAccountConnection(url, u, p, fileName, filePath, version,encKey, range, "");

			BufferedInputStream bis = new BufferedInputStream(is);
			AppLogger.appendLog(context,"DownloadTask OpenHttpConnectionForAccount() Restore status :: " + restoreStatus);
			// An error status means the body is an XML error document, so it is read fully into
			// memory instead of being saved.
			if(restoreStatus.equalsIgnoreCase("ERROR")){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = is.read(buffer)) >= 0) {
					baos.write(buffer, 0, read);
				}
				byte[] byteArray = baos.toByteArray();
				String xmlStr = new String(byteArray, "UTF-8");
				// A blank body gives the no-response message rather than being handed to the
				// parser.
				if (xmlStr.trim().equals("")) {
					dlt = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				} else {
					ResponseParser rp = new ResponseParser(8, context);
					rp.parseXmlString(xmlStr);
					// For an invalid server address a new address lookup is started and dlt stays
					// "", so the caller gets an empty result.
					if (rp.getErrorDesc().indexOf("INVALID SERVER ADDRESS") != -1) {
						if (syncType.equalsIgnoreCase("1")) {
							relogin(true);
						} else {
							relogin(false);
						}

					} else {
						dlt = rp.getErrorDesc();
					}
				}
			} else {
				// Cancellation is checked once before the temp file is opened and again after
				// every chunk.
				cancelled = isCancelled();
				if (!cancelled) {
					try {
						localPath = sdPath + "/" + tempFileName;
						// The request starts at offset zero, so the temp file is written from
						// empty; stale bytes from an earlier attempt are discarded.
						fout = new FileOutputStream(localPath, range > 0);
					} catch (Exception e) {
						// If the temp file cannot be opened, a fixed prefix plus the original
						// extension is used instead, e.g. "report.pdf" keeps "pdf"; a name without
						// a dot keeps the whole name as its extension.
						fileName = "sdsdsdf." + fileName.substring(fileName.lastIndexOf(".") + 1);
						localPath = sdPath + "/" + fileName;
						fout = new FileOutputStream(localPath);
					}

					byte data[] = new byte[8192];

					int count;
					// total starts at the resume offset so the percentage counts bytes already on
					// disk.
					Long total = new Long(range);

					while ((count = bis.read(data)) > 0) {
						total += count;
						fout.write(data, 0, count);
						// Percentage of contentLength: after 500000 of 2000000 bytes this
						// publishes 25.
						publishProgress((int) ((total * 100) / contentLength));
						cancelled = isCancelled();
						if (cancelled) {
							// On cancel all streams are closed before returning, leaving localPath
							// on the temp file for onCancelled to delete.
							is.close();
							bis.close();
							fout.close();
							return "ERROR";
						}
					}

					is.close();
					bis.close();
					fout.close();

					// The earlier copy at the final name was deleted above, so the target is
					// normally free and the temp file is moved into place.
					File tempFile = new File(localPath);
					localPath = sdPath + "/" + AppUtils.sanitizeFileName(fileName);
					File actualFile = new File(localPath);
					if (!actualFile.exists()) {
						tempFile.renameTo(actualFile);
					}

					dlt = "SUCCESS";
				} else {
					// Cancelled before writing started: only the network stream is open, so only
					// it is closed.
					try {
						is.close();
						return "ERROR";
					} catch (Exception e) {
						return "ERROR";
					}
				}
			}

			// Returning here still runs the finally block, which closes the streams a second time
			// without effect.
			return dlt;

		} catch (ClientProtocolException e) {
			// FileNotFoundException, MalformedURLException and ProtocolException are IOException
			// subclasses, so they must be listed before the IOException handler to get their own
			// messages.
			dlt = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (MalformedURLException e) {
			dlt = context.getResources().getString(R.string.ERROR_URLMALFUNCTION);
		} catch (ProtocolException e) {
			dlt = context.getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (FileNotFoundException e) {
			dlt = context.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException e) {
			String excMessage = e.getMessage();
			// A refused connection is reported as account maintenance; every other I/O failure
			// gets the generic connection message.
			if (excMessage != null && excMessage.contains("Connection refused")) {
				dlt = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				dlt = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			dlt = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Any exception from closing is swallowed, including when a stream was never opened.
			try {
				is.close();
				fout.close();
			} catch (Exception e2) {
				// do nothing
			}
		}
		return dlt;
	}

	/**
	 * Downloads a shared file with the stored share server and cookie, resuming from an existing
	 * temp file. It returns the same kinds of results as the account download.
	 */
	public String downloadShareFile(String fileName, String filePath,
			String version) {
		InputStream is = null;

		String dlt = "";

		FileOutputStream fout = null;
		File root = Environment.getExternalStorageDirectory();

		SharedPreferences prefs = AppPrefs.getPreferences();

		// The cookie field is not used here; the share cookie and server address both come from
		// preferences.
		String sharePath = prefs.getString("shareevsserver", "");
		String cook = prefs.getString("sharecookie", "");
		String url = "https://" + sharePath + "/sc/evs/downloadFile";
		String savePath = "";

		if (baseDir.equalsIgnoreCase("/")) {
			savePath = root.getAbsolutePath() + "/Android/data/"
					+ context.getPackageName() + "/files/temp1" + "/"
					+ fileName;
		} else {
			savePath = root.getAbsolutePath() + "/Android/data/"
					+ context.getPackageName() + "/files/temp1" + filePath;
		}

		File saveFile = null;
		boolean cancelled;

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		File sdPath = new File(AppUtils.sanitizeFileName(savePath));
		if (!sdPath.exists()) {
			sdPath.mkdirs();
		}

		// The .nomedia marker keeps Android's media scanner from indexing the downloaded files in
		// this folder.
		File f = new File(sdPath, ".nomedia");
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		saveFile = new File(sdPath + "/" + AppUtils.sanitizeFileName(fileName));

		// drop an earlier copy of the file before downloading it again
		if (saveFile.exists() && saveFile.canRead()) {
			localPath = saveFile.getAbsolutePath();
			saveFile.delete();
		}

		try {
			// resume from the length of a partially downloaded temp file
			Long range = new Long(0);
			File fls = new File(sdPath + "/" + tempFileName);
			if (fls.exists()) {
				// The temp file's length becomes the Range start, e.g. 3000 bytes on disk requests
				// "bytes=3000-".
				range = Long.parseLong(AppUtils
						.getFileLength(sdPath + "/" + tempFileName));
			}

			is = openRangeConnection(url, cook, filePath, version,
					range, "");

			BufferedInputStream bis = new BufferedInputStream(is);
			if(restoreStatus.equalsIgnoreCase("ERROR")){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = is.read(buffer)) >= 0) {
					baos.write(buffer, 0, read);
				}
				byte[] byteArray = baos.toByteArray();
				String xmlStr = new String(byteArray, "UTF-8");
				if (xmlStr.trim().equals("")) {
					dlt = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				} else {
					ResponseParser rp = new ResponseParser(8, context);
					rp.parseXmlString(xmlStr);
					if (rp.getErrorDesc().indexOf("INVALID SERVER ADDRESS") != -1) {
						// Share mode always starts the lookup with the main credentials; dlt stays
						// "".
						relogin(false);

					} else {
						dlt = rp.getErrorDesc();
					}
				}
			} else {

				cancelled = isCancelled();
				if (!cancelled) {

					try {
						localPath = sdPath + "/" + tempFileName;
						// Appending keeps the bytes from earlier attempts, so the requested range
						// continues the file where it stopped.
						fout = new FileOutputStream(localPath, true);
					} catch (Exception e) {
						fileName = "sdsdsdf." + fileName.substring(fileName.lastIndexOf(".") + 1);
						localPath = sdPath + "/" + fileName;
						fout = new FileOutputStream(localPath);
					}

					byte data[] = new byte[8 * 1024];

					int count;
					Long total = new Long(range);

					while ((count = bis.read(data)) > 0) {
						total += count;
						fout.write(data, 0, count);
						// Resuming from 3000 with contentLength 10000, after 2000 more bytes total
						// is 5000 and 50 is published.
						publishProgress((int) ((total * 100) / contentLength));
						cancelled = isCancelled();
						if (cancelled) {
							is.close();
							bis.close();
							fout.close();
							return "ERROR";
						}
					}

					is.close();
					bis.close();
					fout.close();
					File tempFile = new File(localPath);
					localPath = sdPath + "/" + AppUtils.sanitizeFileName(fileName);
					File actualFile = new File(localPath);
					if (!actualFile.exists()) {
						tempFile.renameTo(actualFile);
					}
					dlt = "SUCCESS";
				} else {
					try {
						is.close();
						return "ERROR";
					} catch (Exception e) {
						return "ERROR";
					}

				}
			}
		} catch (ClientProtocolException e) {
			dlt = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (MalformedURLException e) {
			dlt = context.getResources().getString(R.string.ERROR_URLMALFUNCTION);
		} catch (ProtocolException e) {
			dlt = context.getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (FileNotFoundException e) {
			dlt = context.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException e) {
			String excMessage = e.getMessage();

			if (excMessage != null && excMessage.contains("Connection refused")) {
				dlt = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				dlt = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			dlt = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				is.close();
				fout.close();
			} catch (Exception e2) {
				// do nothing
			}
		}

		return dlt;

	}

	/**
	 * Holds whatever doInBackground stored; read it after completion, since it is "" before then.
	 */
	public String getResult() {
		return result;
	}

	/**
	 * Marks the task done before delivering, so a listener set later through setListener still
	 * gets the result.
	 */
	@Override
	protected void onPostExecute(Void v) {
		finished = true;
		deliverResult();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Forwards only the first progress value, and only while a listener is attached.
		if (listener != null)
			this.listener.onProgress(progress[0]);
	}

	/**
	 * Attaching after completion triggers delivery at once; before completion the new listener
	 * simply replaces the old one.
	 */
	public void setListener(ResultCallback2 l) {
		this.listener = l;
		if (finished)
			deliverResult();
	}

	/**
	 * Removes the partial or replaced file that localPath points at when the task is cancelled.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		deleteLocalFile();
	}

	/**
	 * Notifies the listener through onCancel before any work starts; unlike the other callbacks
	 * there is no null check, so a listener must be set.
	 */
	@Override
	protected void onPreExecute() {
		listener.onCancel();
	}

	/**
	 * Expects params as file name, remote path and a third value. Without internet, result gets
	 * the no-connection message and nothing is downloaded.
	 */
	@Override
	protected Void doInBackground(String... params) {
		if (AppUtils.isInternetReachable(context)) {
			fileName = params[0];
			filePath = params[1];
			cookie = params[2];
			if (cookie == null) {
				cookie = "";
			}
			// baseDir is the path before the file name without the slash: "/Docs/a.txt" with
			// "a.txt" gives "/Docs", while "/a.txt" gives "", which becomes "/". filePath must
			// contain fileName past index 0, or substring throws.
			baseDir = filePath.substring(0,
					filePath.lastIndexOf(fileName) - 1);

			if (baseDir != null && baseDir.equalsIgnoreCase("")) {
				baseDir = "/";
			}
			// The third parameter is passed on as the version sent to the server in both modes.
			if (shareMode) {
				result = downloadShareFile(fileName, filePath, cookie);
			} else {
				result = downloadSyncFile(fileName, filePath, cookie);
			}
		} else {
			result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
		}
		return null;
	}
}
