/*
 * Links or unlinks a device on the server over an HTTPS POST and reports the outcome through a
 * callback. run calls unlinkregisteredDevice, which reads the stored credentials and picks the
 * link or unlink endpoint from isLink. OpenHttpConnectionForLinkUnlink then posts the form and
 * returns the response stream, decoded from gzip when needed. The JSON reply becomes either
 * "SUCCESS" or an error text, which run passes with droidid and isDevice to onLinkTaskCompleted. A
 * successful reply also calls enterBackground for a link or exitBackground for an unlink.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public class LinkUnlinkDeviceTask implements Runnable {
	/**
	 * Holds the result of the last run; empty until run completes.
	 */
	String strResult = "";
	private boolean isLink;
	private Context myCon;
	private boolean isDevice;
	private String droidid;
	private String type;
	private String app_type;
	DeviceListInterface linkTaDeviceInterface;
	
	public LinkUnlinkDeviceTask(Context con, String uuid, String devicename, boolean isDevice, DeviceListInterface linkunlinkinterface, String type, boolean islink, String app_type) {
		myCon = con;
		droidid = uuid;
		linkTaDeviceInterface = linkunlinkinterface;
		this.isDevice = isDevice;
		this.isLink = islink;
		this.type = type;
		this.app_type = app_type;
	}
	
	/**
	 * Performs blocking network I/O on the calling thread, and the callback is invoked on that
	 * same thread, with an error text in place of SUCCESS when the request failed.
	 */
	public void run() {
		strResult = unlinkregisteredDevice(isLink);
		linkTaDeviceInterface.onLinkTaskCompleted(droidid, strResult, isDevice);
	}

	/**
	 * Returns "SUCCESS" only when the reply's message equals SUCCESS ignoring case. Otherwise it
	 * returns the reply's desc, or a string resource chosen by the kind of failure. Credentials
	 * default to empty strings when none are stored.
	 */
	String unlinkregisteredDevice(Boolean islink) {
		String result = null;
		SharedPreferences pref = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String strus = pref.getString("username", "");
		String strpwd = pref.getString("password", "");

		String strurl = null;		
		if (islink) {
			strurl = "https://service.example/appjsp/deviceLink.jsp";
		} else {
			strurl = "https://service.example/appjsp/deviceUnlink.jsp";
		}
		
		InputStream in = null;	
		ByteArrayOutputStream bao = null;
		try {
			in = OpenHttpConnectionForLinkUnlink(strurl, strus, strpwd, droidid, type, app_type);
			bao = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int size;
			while ((size = in.read(buf)) >= 0) {
			     bao.write(buf, 0, size);
			}
			String text = new String(bao.toByteArray(), "UTF-8");
			// Assumed success; an empty body or a non-success message overwrites it below.
			result = "SUCCESS";
			if(text.trim().equals("")) {
				result = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
			else {
				// A body that is not JSON, or that lacks message (or desc on failure), throws
				// JSONException and ends in the generic ERROR_EXCEPTION text. For example,
				// {"message":"FAILURE","desc":"Device limit reached"} returns "Device limit
				// reached".
				JSONObject jobj = new JSONObject(text);
				String jsonresult = jobj.getString("message");
				if (jsonresult.equalsIgnoreCase("SUCCESS")) {
					if (islink) {
						IDriveApplication.enterBackground();
					} else {
						IDriveApplication.exitBackground();
					}
				} else {
					result = jobj.getString("desc");
				}
			}
		} catch (ClientProtocolException e) {
			result = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so this check cannot throw. A
			// certificate failure arrives here as an IOException and yields the generic connection
			// message.
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = myCon.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			result = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// If opening failed, in and bao are still null, so close throws and the empty catch
			// absorbs it.
			try {
				in.close();
				bao.close();
			} catch (Exception ee) {
			}
		}
		return result;
	}

	/**
	 * Posts the credentials and device fields form-encoded, each URL-encoded as UTF-8, with the
	 * device name taken from Build.MODEL. Returns the response body stream, unwrapped from gzip
	 * when the server reports that encoding. Certificate setup failures, and I/O errors with no
	 * message, are rethrown as an IOException carrying a resource string.
	 */
	private InputStream OpenHttpConnectionForLinkUnlink(String strurl, String strus, String strpwd, String deviceid, String devicetype, String app_type) throws IOException, ClientProtocolException {		
		InputStream in = null;

		try {
			String data = "username=" + URLEncoder.encode(strus, "UTF-8") + "&password=" + URLEncoder.encode(strpwd, "UTF-8") + "&device_name=" +URLEncoder.encode(Build.MODEL, "UTF-8") + "&device_id=" + URLEncoder.encode(deviceid, "UTF-8") + "&device_type=" + URLEncoder.encode(devicetype, "UTF-8") + "&app_type=" + URLEncoder.encode(app_type, "UTF-8");
			
			URL myurl = new URL(strurl);
			HttpsURLConnection httpsurlConn = (HttpsURLConnection) myurl.openConnection();
			
			try {
				httpsurlConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));// enable SSL support for the secure connection to the server
			} catch (CertificateException e) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			}
			
			
			httpsurlConn.setRequestMethod("POST");
			httpsurlConn.setRequestProperty("Accept-Encoding", "gzip");
			httpsurlConn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")");
			httpsurlConn.setUseCaches(false);
			httpsurlConn.setDoInput(true);
			httpsurlConn.setDoOutput(true);
			
			//send data
			DataOutputStream oStream = new DataOutputStream (httpsurlConn.getOutputStream());
			// writeBytes keeps only the low byte of each char; the data is already URL-encoded, so
			// it is plain ASCII.
			oStream.writeBytes(data);
			oStream.flush();
			oStream.close();

			// Throws IOException for an HTTP error status, and the catch below rethrows it with
			// the same message.
			InputStream inputStream = httpsurlConn.getInputStream();

			//read the request results
			String contentEncoding = httpsurlConn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(inputStream);
			} else {
				in = inputStream;
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String errorMsg = e.getMessage();
			if (errorMsg != null)
				throw new IOException(errorMsg);
			else
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
		}

		return in;
	}
}
