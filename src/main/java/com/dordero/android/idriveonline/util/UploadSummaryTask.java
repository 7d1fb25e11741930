/*
 * Posts a one-file backup report from a background task to the same report page that UploadSummary
 * uses. doInBackground takes a status and a type, turns the status into success and failure
 * counts, and sends them with the stored account and device details. Its helper builds the same
 * URL-encoded form, declares the form content type, reads the reply as text line by line and
 * closes the stream in a finally block. Errors are logged, and the task result is null.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class UploadSummaryTask extends AsyncTask<String, Void, String> {
	/**
	 * Built from UploadSummary's class name, so log entries from both classes share one prefix.
	 */
	private  String TAG = UploadSummary.class.getName() + " :: ";
	Context myCon;
	public UploadSummaryTask(Context con) {
		this.myCon = con;
	}

	@Override
	protected String doInBackground(String... params) {
		// params[0] is the status and params[1] the type; fewer than two entries, or a null status
		// at the check below, throws before the try and skips the logging catch.
		String status = params[0];
		String type = params[1];
		SharedPreferences myprefs = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
		String username = myprefs.getString("username", "");
		String password = myprefs.getString("password", "");
		String key = myprefs.getString("encpassword", "");
		// The decrypted key is not used; the stored password is sent as it is
		if (key != null && !key.equalsIgnoreCase(""))
			Utility.getDecryptedPvtKey(myCon, key);
		// Only "S" in any letter case counts as success; XOR with 1 flips the bit, so "S" gives 1
		// success and 0 failures and any other status gives 0 and 1.
		int successCount = status.equalsIgnoreCase("S") ? 1 : 0;
		int failureCount = successCount ^ 1;
		try {
			// The full reply text is written to the log along with the backup type.
			String resp = OpenHttpConnectionForUploadSummary("https://app.backupservice.example/backupapp/appjsp/BackupReportInput.jsp", username, password, status, successCount, failureCount, type);
			AppLogger.log(myCon, TAG+"Status = " + resp + " Backup type = " + type);

			resp.contains("success");
		} catch (Exception e) {
			AppLogger.log(myCon, TAG+"Exception = "+Utility.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Returns the reply as one string, or "" when no input stream was obtained.
	 */
	private String OpenHttpConnectionForUploadSummary(String strURL, String username, String password, String status, int successFileCount, int failureFileCount, String backupType) throws IOException {
		String result = "";
		int totalBackupCount = successFileCount+failureFileCount;
		InputStream inputStream = null;
		int existingFileCount = 0;
		String backupQuota = "0 B";
		
		try {
			String backupDate = Utility.now("yyyy-MM-dd HH:mm:ss");
			String deviceName = Utility.getDeviceName();
			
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
			
			if(Utility.isTabletDevice(myCon))
				postData += "&device_type="+URLEncoder.encode("6","UTF-8");
			else
				postData += "&device_type="+URLEncoder.encode("5","UTF-8");
			
			URL url = new URL(strURL);
			HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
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
			// The body is declared as UTF-8 form data; no gzip encoding is requested, so the reply
			// is read directly as text.
			httpsUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			httpsUrlConnection.setUseCaches(false);
			httpsUrlConnection.setDoInput(true);
			httpsUrlConnection.setDoOutput(true);
			
			DataOutputStream dos = new DataOutputStream(httpsUrlConnection.getOutputStream());    
			dos.writeBytes(postData);    
			dos.flush();    
			dos.close(); 
			
			inputStream = httpsUrlConnection.getInputStream();
			if (inputStream != null) {
				// InputStreamReader here decodes with the platform default charset.
				BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				StringBuffer resp = new StringBuffer();
				// readLine strips line terminators, so a reply of "ok\nsuccess" becomes
				// "oksuccess".
				while ((line = rd.readLine()) != null) {
					resp.append(line);
				}
				result = resp.toString();
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String errMsg = e.getMessage();
			if (errMsg != null)
				throw new IOException(errMsg);
			else
				throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
		} finally {
			// Runs on success and failure alike; a failure while closing is only printed and does
			// not change the result.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
