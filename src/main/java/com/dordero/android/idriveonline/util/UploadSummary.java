/*
 * Reports the outcome of a backup run to a remote backup-report page by posting the account
 * credentials, file counts and device details as a URL-encoded form over HTTPS. uploadSummary
 * reads the account from the IDrivePrefFile preferences and passes everything to
 * OpenHttpConnectionForUploadSummary. The helper builds the form body, opens a connection with the
 * app's client-certificate socket factory, writes the body and returns the response stream,
 * unwrapped from gzip when the server says so. uploadSummary then drains and closes that stream,
 * logging any failure instead of throwing, so callers get null back on every path.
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Keeps only the context in a field, used for preferences, resources, device queries and logging,
 * so one instance can send several reports.
 */
public class UploadSummary {
	private String TAG = UploadSummary.class.getName() + " :: ";
	Context myCon;

	public UploadSummary(Context con) {
		this.myCon = con;
	}

	/**
	 * Runs the whole exchange synchronously on the calling thread; status and type go into the
	 * form unchanged, and the two counts are also summed into a total.
	 */
	public String uploadSummary(String status, String type, int uploadSuccessCount, int uploadFailureCount) {

		// Missing preferences come back as empty strings, and those are still encoded and sent.
		SharedPreferences myprefs = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String username = myprefs.getString("username", "");
		String password = myprefs.getString("password", "");
		String key = myprefs.getString("encpassword", "");
		// The decrypted key is not used; the stored password is sent as it is
		if (key != null && !key.equalsIgnoreCase(""))
			Utility.getDecryptedPvtKey(myCon, key);
		myprefs.getString("servername", "");

		String requestURL = "https://app.backupservice.example/backupapp/appjsp/BackupReportInput.jsp";
		// Declared outside the try so the finally block can close whichever stream was actually
		// opened.
		InputStream is = null;
		ByteArrayOutputStream bao = null;
		try {
			is = OpenHttpConnectionForUploadSummary(requestURL, username, password, status, uploadSuccessCount, uploadFailureCount, type);
			bao = new ByteArrayOutputStream();
			int readLen = 0;
			byte[] ioBuf = new byte[8192];
			// read returns -1 only at end of stream, so the loop copies chunks of up to 8192 bytes
			// until then, and a zero-length read just loops again.
			while ((readLen = is.read(ioBuf)) >= 0) {
				bao.write(ioBuf, 0, readLen);
			}
			byte[] byteArr = bao.toByteArray();
			// The bytes are decoded as UTF-8 after any gzip layer has been removed by the helper.
			String mystring = new String(byteArr, "UTF-8");
			AppLogger.log(myCon,TAG+" Backup type = "+type);
		}catch (ClientProtocolException e) {
			AppLogger.log(myCon, TAG+"ClientProtocolException = "+ Utility.getStackTrace(e));
		} catch (IOException e) {
			AppLogger.log(myCon,TAG+"IOException = "+ Utility.getStackTrace(e));
		} catch (Exception e) {
			AppLogger.log(myCon, TAG+"Exception 1 = "+ Utility.getStackTrace(e));
		} finally{
			// Closing errors are caught separately so a failed close is logged and cannot replace
			// the earlier outcome.
			try{
				if(is!=null)
					is.close();
				if(bao!=null)
					bao.close();
			}catch (Exception e) {
				AppLogger.log(myCon, TAG+"Exception 2 = "+ Utility.getStackTrace(e));
			}
		}
		return null;
	}
		 
	/**
	 * Returns an open stream that the caller must close; every failure comes out as an IOException
	 * carrying a readable message.
	 */
	private InputStream OpenHttpConnectionForUploadSummary(String strURL, String username, String password, String status, int successFileCount, int failureFileCount, String backupType) throws IOException, ClientProtocolException {
		InputStream inputStream = null;
		// For example, 3 successes and 1 failure give a backup_file_count of 4.
		int totalBackupCount = successFileCount + failureFileCount;
		int existingFileCount = 0;
		String backupQuota = "0 B";
		try {
			String backupDate = Utility.now("yyyy-MM-dd HH:mm:ss");
			String deviceName = Utility.getDeviceName();
			
			// Each value is encoded as UTF-8 so spaces or ampersands in a value cannot split
			// fields; the quota "0 B" is sent as "0+B".
			String postData = "username="+URLEncoder.encode(username,"UTF-8");
			postData += "&password="+URLEncoder.encode(password,"UTF-8");
			postData += "&backup_status="+URLEncoder.encode(status,"UTF-8");
			postData += "&backup_type="+URLEncoder.encode(backupType,"UTF-8");
			postData += "&backup_quota="+URLEncoder.encode(backupQuota,"UTF-8");	
			postData += "&backup_date="+URLEncoder.encode(backupDate,"UTF-8");
			postData += "&device_name="+URLEncoder.encode(deviceName,"UTF-8");
			postData += "&backup_file_count="+URLEncoder.encode(""+totalBackupCount,"UTF-8");
			postData += "&backup_success_file_count="+URLEncoder.encode(""+successFileCount,"UTF-8");
			postData += "&backup_failure_file_count="+URLEncoder.encode(""+failureFileCount,"UTF-8");
			postData += "&existing_file_count="+URLEncoder.encode(""+existingFileCount,"UTF-8");
			postData += "&device_id="+URLEncoder.encode(Utility.getDeviceID(myCon),"UTF-8");
			
			// Tablets report device_type "6", every other device "5".
			if(Utility.isTabletDevice(myCon))
				postData += "&device_type="+URLEncoder.encode("6","UTF-8");
			else
				postData += "&device_type="+URLEncoder.encode("5","UTF-8");
			URL url = new URL(strURL);
			HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
			// The four checked exceptions from building the socket factory all become one
			// IOException with the certificate message, so callers only handle IOException.
			try {
				httpsUrlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
			} catch (CertificateException e2) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e2) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e2) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e2) {
				throw new IOException(myCon.getResources().getString(R.string.client_certificate_exception));
			}
			httpsUrlConnection.setRequestMethod("POST");
			// Ask for a gzip-compressed response
			httpsUrlConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpsUrlConnection.setRequestProperty("User-Agent","BackupClient-Android" + "(" + Utility.getVersionName(myCon) + ")");
			httpsUrlConnection.setUseCaches(false);
			httpsUrlConnection.setDoInput(true);
			// Output must be enabled before getOutputStream can send the form body.
			httpsUrlConnection.setDoOutput(true);
			DataOutputStream dos = null;
			try {
			dos = new DataOutputStream(httpsUrlConnection.getOutputStream());    
			// writeBytes keeps only the low byte of each char, which is enough because the
			// URL-encoded body is plain ASCII.
			dos.writeBytes(postData);    
			dos.flush();    
			dos.close(); 
			// Unwrap the response if the server sent it gzip-compressed
			inputStream = httpsUrlConnection.getInputStream();
			String contentEncoding = httpsUrlConnection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(inputStream);
			}
			} catch (IOException e) {
				if (dos != null)
					try { dos.close(); } catch (IOException e1) { }
				httpsUrlConnection.disconnect();
				throw e;
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String errMsg = e.getMessage();
			if (errMsg != null)
				throw new IOException(errMsg);
			else
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
		}
		return inputStream;
	
	}
}
