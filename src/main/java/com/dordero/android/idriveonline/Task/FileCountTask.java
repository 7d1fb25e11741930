/*
 * Fetches the names of entries under a remote folder on a background thread and hands them to a
 * listener. doInBackground takes a folder path and a position tag. getDataFromServerForFiles reads
 * the server name and credentials from shared preferences, OpenHttpConnectionEvsListing posts them
 * to the server's browseFolder endpoint and returns the body (gzip-decoded when the server marks
 * it so), and the XML is parsed into listResName. onPostExecute passes listResName and the
 * position to the FolderTaskInterface. The outcome string is kept apart through setResult and
 * getResult, so the listener gets an empty list both for an empty folder and for a failure.
 */
package com.dordero.android.idriveonline.Task;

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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

public class FileCountTask extends AsyncTask<String, Void, Void> {
	/**
	 * Listener for onPostExecute; when null, the results are dropped.
	 */
	FolderTaskInterface activity;
	/**
	 * Outcome of doInBackground: "SUCCESS", the server's error message, a resource message, or ""
	 * when the response is neither SUCCESS nor ERROR.
	 */
	private String strResult;
	Context myCon;
	/**
	 * This field belongs to each instance. Its doInBackground sets the value that its own
	 * onPostExecute reports.
	 */
	private String position;
	/**
	 * Filled during doInBackground and handed to the listener as it stands.
	 */
	ArrayList<String> listResName = new ArrayList<String>();

	/**
	 * Receives the collected names and the position string given as the second execute parameter.
	 */
	public interface FolderTaskInterface {
		public void onFolderTaskCompleted(ArrayList<String> listOfName, String position);
	}

	public FileCountTask(Context myCon, FolderTaskInterface fti) {
		this.myCon = myCon;
		setActivity(fti);
	}

	void setActivity(FolderTaskInterface activity) {
		this.activity = activity;
	}

	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(String... params) {
		// Needs at least two parameters, the remote folder path first and a caller tag second;
		// fewer throw ArrayIndexOutOfBoundsException.
		String path = params[0];
		position = params[1];
		String str = getDataFromServerForFiles(path);
		setResult(str);
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
		// Only the names and the position reach the listener, not the result string.
		if (activity != null) {
			activity.onFolderTaskCompleted(listResName, position);
		}
	}

	/**
	 * Returns "SUCCESS" once names are added, and otherwise a message: the exceptions caught here
	 * are turned into strings instead of reaching doInBackground.
	 */
	private String getDataFromServerForFiles(String path) {
		InputStream is = null;
		String response = "";
		String result = "";
		ByteArrayOutputStream baos = null;
		SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String strServer = settings.getString("servername", "");
		String userID = settings.getString("username", "");
		String passwd = settings.getString("password", "");
		String pvtKey = settings.getString("encpassword", "");
		// The stored key is decrypted only when present; an empty value is passed on and then left
		// out of the request body.
		if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(myCon.getApplicationContext(), pvtKey);
		}
		String url = "https://" + strServer + "/sc/evs/browseFolder";
		try {
				is = OpenHttpConnectionEvsListing(url, userID, passwd, pvtKey,
						path);
				// This inner try covers reading and parsing, while the outer catches, with the
				// same mapping, cover failures while opening the connection.
				try {
					baos = new ByteArrayOutputStream();
					byte buf[] = new byte[8192];
					// Copies the body in 8192-byte chunks until read returns -1 at end of stream.
					for (;;) {
						int nread = is.read(buf);
						if (nread < 0) {
							break;
						}
						baos.write(buf, 0, nread);
					}
					byte[] byteArray = baos.toByteArray();
					String resultXml = new String(byteArray, "UTF-8");
					// A body of only whitespace becomes the no-response message instead of being
					// parsed.
					if (resultXml.trim().equals("")) {
						result = myCon.getResources().getString(
								R.string.ERROR_NO_RESPONSE);
					} else {
						XMLParser parser = new XMLParser(8, myCon);
						parser.parseDocument(resultXml);
						response = parser.getResponse();
						if (response.equalsIgnoreCase("SUCCESS")) {
							ArrayList<Hashtable<String, String>> list = parser
									.getTotalList();
							// Each parsed entry adds its "resname" value; an entry without that
							// key adds null.
							for (int i = 0; i < list.size(); i++) {
								Hashtable<String, String> hashtable = list.get(i);
								String name = hashtable.get("resname");
								listResName.add(name);
							}
							result = "SUCCESS";
						} else if (response.equalsIgnoreCase("ERROR")) {
							String errorMsg = parser.getErrorMessage();
							result = errorMsg;
						} 
					}
				} catch (ClientProtocolException cpe) {
					result = myCon.getResources().getString(
							R.string.ERROR_CLIENTPROTOCOL);
				} catch (IOException ioe) {
					// String.valueOf turns a null message into "null", so contains cannot throw; a
					// refused connection is reported as maintenance.
					if (String.valueOf(ioe.getMessage()).contains("Connection refused")) {
						result = "ACCOUNT IS UNDER MAINTENANCE";
					} else {
						result = myCon.getResources().getString(
								R.string.server_error_connection_msg);
					}
				} catch (Exception e) {
					result = myCon.getResources()
							.getString(R.string.ERROR_EXCEPTION);
				} finally { // close streams
					// Exceptions raised while closing are ignored, so closing never replaces the
					// result already set.
					try {
						is.close();
						baos.close();
					} catch (Exception ex) {
					}
				}
			
		} catch (ClientProtocolException cpe) {
			result = myCon.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException ioe) {
			if (String.valueOf(ioe.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = myCon.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			result = myCon.getResources()
					.getString(R.string.ERROR_EXCEPTION);
		}
		return result;
	}

	/**
	 * Posts a form body of uid, pwd, p and, when given, pvtkey, each URL-encoded as UTF-8; a path
	 * "/My Docs" is sent as p=%2FMy+Docs.
	 */
	private InputStream OpenHttpConnectionEvsListing(String urlString,
			String userId, String passwd, String encPassword, String path)
			throws IOException, ClientProtocolException {
		InputStream in = null;
		String strPathData = "";
		try {
			strPathData = "uid=" + URLEncoder.encode(userId, "UTF-8") + "&pwd="
					+ URLEncoder.encode(passwd, "UTF-8") + "&p="
					+ URLEncoder.encode(path, "UTF-8");
			if (encPassword != null && !encPassword.equals("")) {
				strPathData += "&pvtkey="
						+ URLEncoder.encode(encPassword, "UTF-8");
			}
			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				// Every certificate or key setup failure becomes an IOException with the same
				// client-certificate message.
				SSLSocketFactory factory = Utility
						.getSSLSocketFactory_Certificate(myCon
								.getApplicationContext());
				conn.setSSLSocketFactory(factory);
			} catch (CertificateException e1) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(myCon.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// The body is wrapped in GZIPInputStream only when the server reports gzip encoding,
			// so a plain reply is read unchanged.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(myCon) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// The body must be written and closed before getInputStream, which sends the request
			// and waits for the response.
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(strPathData);
			dos.flush();
			dos.close();
			in = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
			return in;
		} catch (ClientProtocolException e1) {
			throw new ClientProtocolException(e1.getMessage());
		} catch (IOException e) {
			// An IOException without a message is replaced by the connection-error text; one with
			// a message is rethrown carrying only that message.
			String msg = e.getMessage();
			if (msg == null) {
				throw new IOException(myCon.getResources().getString(
						R.string.server_error_connection_msg));
			} else {
				throw new IOException(msg);
			}
		}
	}

	/**
	 * Runs HttpUtils.getServerAddress with the stored username and password on a new thread and
	 * does not wait for it.
	 */
	private void getServerThreadCall() {
		Runnable r = new Runnable() {
			public void run() {
				SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile",Context.MODE_PRIVATE);			
				String username = settings.getString("username", "");
				String password = settings.getString("password", "");
				HttpUtils.getServerAddress(username, password, myCon, false);
			}
		};	
		Thread thread = new Thread(r);
	    thread.start();	
	}

	/**
	 * Written on the background thread by doInBackground; getResult returns null until then.
	 */
	public void setResult(String str) {
		strResult = str;
	}
	
	public String getResult() {
    	return strResult;
    }
}
