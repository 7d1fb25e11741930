/*
 * Asks the account server to assign a face-recognition server for the signed-in user.
 * allocateFaceServer reads the username, password, server name and stored private key from shared
 * preferences. It posts them as a form through OpenHttpConnectionForFaceServerAllocation and
 * buffers the whole reply, which may be gzip-compressed, into a string. The JSON "message" field,
 * or "desc" when message is ERROR, is mapped to a result string. An INVALID SERVER ADDRESS reply
 * also starts a background refresh of the server address through getServerThreadCall.
 * doInBackground discards the returned string and prints any exception.
 */
package com.dordero.android.people.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FaceServerAllocationTask extends
		AsyncTask<String, Void, Void> {
	
	private Context context;
	private String TAG = FaceClusteringTask.class.getName() + " :: ";

	
	/*Public Constructor*/
	public FaceServerAllocationTask(Context mContext) {
		this.context = mContext;
	}
	
	@Override
	protected Void doInBackground(String... params) {
		try {
			allocateFaceServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String allocateFaceServer() {
		String errorMessage = "";
		String responseMessage = "";
		InputStream is = null;
		String encPvtKey = "";
		try {
			SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
			SharedPreferences.Editor editor = settings.edit();

			String account_id = settings.getString("username", "");
			String password = settings.getString("password", "");
			String serverName = settings.getString("servername", "");
			encPvtKey = settings.getString("encpassword", "");

			// The key is decrypted only when one is stored; an empty value stays empty, and the
			// connection helper then leaves out the pvtkey field.
			if(encPvtKey != null && !encPvtKey.equalsIgnoreCase("")) {
				encPvtKey = Utility.getDecryptedPvtKey(context.getApplicationContext(), encPvtKey);
			}
			String serviceURL = "https://" + serverName	+ "/evs/face/allocateServer";
			
			ByteArrayOutputStream baos = null;
			try {
				is = OpenHttpConnectionForFaceServerAllocation(serviceURL, account_id, password, encPvtKey);

				baos = new ByteArrayOutputStream();
				byte[] byteBuffer = new byte[8192];
				int nread = 0;
				// Reads until read returns -1, so the whole body is buffered before parsing. A
				// body that is empty or only whitespace ends up as the no-response error.
				while ((nread = is.read(byteBuffer)) >= 0) {
					baos.write(byteBuffer, 0, nread);
				}
				byte[] byteArray = baos.toByteArray();
				String dataString = new String(byteArray, "UTF-8");
				if(dataString.trim().equals("")) {
					errorMessage = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				} else {
					JSONObject jsonData = new JSONObject(dataString);
					if(jsonData.has("message")) {
						responseMessage = jsonData.getString("message");
						// Example: {"message":"ERROR","desc":"INVALID SERVER ADDRESS"} makes
						// responseMessage the desc text, which then matches the INVALID SERVER
						// ADDRESS branch below.
						if(responseMessage.equalsIgnoreCase("ERROR") && jsonData.has("desc")) {
							responseMessage = jsonData.getString("desc");
						}
					}
					// A reply with no "message" key leaves responseMessage empty, so it falls
					// through to the final else and returns an empty string.
					if(responseMessage.equalsIgnoreCase("SUCCESS")) {
						errorMessage = responseMessage;
					} else if (responseMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
						getServerThreadCall();
						errorMessage = responseMessage;
					} else if (responseMessage.equalsIgnoreCase("INVALID DEVICE ID")) {
						errorMessage = "INVALID DEVICE ID";
					} else if (responseMessage.equalsIgnoreCase("Exists")) {
						errorMessage = context.getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS);
					} else {
						errorMessage = responseMessage;
					}
				}
			} catch (IOException e) {
				// String.valueOf turns a null exception message into "null", so contains cannot
				// throw here. Refused connections are reported as maintenance.
				if (String.valueOf(e.getMessage()).contains("Connection refused"))
					errorMessage = "ACCOUNT IS UNDER MAINTENANCE";
				else
					errorMessage = context.getResources().getString(R.string.server_error_connection_msg);
			} catch (Exception e) {
				errorMessage = context.getResources().getString(R.string.ERROR_EXCEPTION);
			} finally {
				try {
					if(is != null) {
						is.close();
					}
					if(baos != null) {
						baos.close();
					}
				} catch (Exception ex) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = context.getResources().getString(R.string.ERROR_EXCEPTION);
		}
		return errorMessage;
	}
	
	private InputStream OpenHttpConnectionForFaceServerAllocation(
			String serviceUrl, String account_id, String password, String encPvtKey)
			throws IOException {
		InputStream in = null;
		String params = "";
		String contentEncoding = "";
		DataOutputStream request = null;
		try {
			
			String enc_uid = URLEncoder.encode(account_id, "UTF-8");
			String enc_password = URLEncoder.encode(password, "UTF-8");
			// The body is form-encoded, with each value URL-encoded as UTF-8, so characters such
			// as & or = in the password do not split fields.
			params = "uid=" + enc_uid + "&pwd=" + enc_password;
			String userAgent = "IDriveOnline-Android(" + Utility.getVersionName(context) +")";
			
			params += "&json="+ "yes";
			if(encPvtKey.length() > 0) {
				String encPvtKeyStr = URLEncoder.encode(encPvtKey, "UTF-8");
				params += "&pvtkey=" + encPvtKeyStr;
			}
			
			URL url = new URL(serviceUrl);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setReadTimeout(120000);
			conn.setConnectTimeout(120000);
			// Asks for gzip; the Content-Encoding check below wraps the stream in GZIPInputStream
			// only when the server actually compressed the reply.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			request = new DataOutputStream(conn.getOutputStream());
			request.writeBytes(params);
			request.flush();
			request.close();
			
			InputStream isStr = null;
			isStr = conn.getInputStream();
			contentEncoding = conn.getContentEncoding();
			if (contentEncoding == null) {
				in = isStr;
			} else {
				if (contentEncoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(isStr);
				} else {
					in = isStr;
				}
			}

		} catch (IOException e1) {
			// Closes the request stream and rethrows with the original message, or with the
			// generic connection message when there is none. This lets allocateFaceServer match
			// text such as "Connection refused".
			if (request != null) {
				try {
					request.close();
				} catch (IOException ignored) {
				}
			}
			String message = e1.getMessage();
			if (message != null) {
				throw new IOException(message);
			} else {
				throw new IOException(context.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}
		return in;
	}
	
	/**
	 * Refreshes the server address on a new thread so allocation returns without waiting. The
	 * thread reads the credentials from preferences again when it runs.
	 */
	private void getServerThreadCall() {
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
				String account_id = settings.getString("username", "");
				String password = settings.getString("password", "");
				HttpUtils.getServerAddress(account_id, password, context, false);
			}
		}).start();
	}
}
