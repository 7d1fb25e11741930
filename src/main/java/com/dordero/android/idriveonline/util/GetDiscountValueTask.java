/*
 * Fetches account information with the stored username and password, shows a non-cancelable
 * loading dialog while it runs, and saves the returned discountval into shared preferences.
 * getAccDiscountVal posts the credentials through OpenHttpConnectionForServerAddress, parses the
 * XML reply, and returns "SUCCESS" or a message. doInBackground keeps that value for getResult,
 * and onPostExecute dismisses the dialog and notifies the ReferFriends screen.
 */
package com.dordero.android.idriveonline.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ReferFriends;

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

import org.apache.http.client.ClientProtocolException;

public class GetDiscountValueTask extends AsyncTask<Void, Void, Void> {

	private String result;
	ProgressDialog progressDialog = null;
	private ReferFriends activity;

	Context con;

	public GetDiscountValueTask(Context con, ReferFriends activity) {
		this.con = con;
		this.activity = activity;
		// The dialog is built once here and shown in onPreExecute, so the Context passed in must
		// be one a dialog can be shown from.
		progressDialog = new ProgressDialog(con);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.setMessage(con.getResources().getString(
				R.string.MESG_LOADING));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		result = getAccDiscountVal();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// With a null activity, the dialog is neither dismissed here nor is anyone notified.
		if (null != activity) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			activity.onGetDiscountValueTaskCompleted();
		}
	}

	public String getResult() {
		return result;
	}

	/**
	 * Returns "SUCCESS" only when the reply parses as SUCCESS and its first entry holds
	 * discountval. For example, a SUCCESS reply whose first entry lacks discountval returns the
	 * no-response message and stores nothing. Non-SUCCESS replies return the parser's error
	 * message.
	 */
	public String getAccDiscountVal() {
		String result = null;

		SharedPreferences settings = con.getSharedPreferences(
				"IDrivePrefFile", 0);
		String uid = settings.getString("username", "");
		String pwd = settings.getString("password", "");

		InputStream inputStream = null;
		ByteArrayOutputStream baos = null;

		try {
			String url = "https://accounts.service.example/appjsp/AccountInfo.jsp";

			inputStream = OpenHttpConnectionForServerAddress(url, uid, pwd);

			baos = new ByteArrayOutputStream();
			int bytesRead = 0;
			byte[] buffer = new byte[8192];
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				baos.write(buffer, 0, bytesRead);
			}

			byte[] data = baos.toByteArray();
			String finalResult = new String(data, "UTF-8");
			// Set optimistically; each failure branch below overwrites it.
			result = "SUCCESS";

			if (finalResult.trim().equals("")) {
				result = con.getResources()
						.getString(R.string.ERROR_NO_RESPONSE);
			} else {
				XMLParser xmlParser = new XMLParser(22, con);

				xmlParser.parseDocument(finalResult);
				final String strResponse = xmlParser.getResponse();

				if (strResponse.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> total = xmlParser
							.getTotalList();
					// Only the first entry is used; an empty or null list counts as no response.
					if (null != total && total.size() > 0) {
						Hashtable<String, String> hashtable = total.get(0);
						String serverVal = hashtable
								.get("discountval");
						if (null != serverVal) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("discountval",
									serverVal);
							// commit writes synchronously, so the value is stored before
							// onPostExecute tells the screen to read it.
							editor.commit();

						} else {
							result = con.getResources().getString(
									R.string.ERROR_NO_RESPONSE);
						}
					} else {
						result = con.getResources().getString(
								R.string.ERROR_NO_RESPONSE);
					}
				} else {
					result = xmlParser.getErrorMessage();
				}
			}
		} catch (ClientProtocolException e) {
			result = con.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			String ioExptnMesg = e.getMessage();
			if (null != ioExptnMesg) {
				if (ioExptnMesg.contains("Connection refused")) {
					result = "ACCOUNT IS UNDER MAINTENANCE";
				} else {
					result = con.getResources().getString(
							R.string.server_error_connection_msg);
				}
			} else {
				result = con.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			result = con.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (baos != null) {
					baos.close();
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

		}
		return result;
	}

	/**
	 * The second argument is sent as USERNAME and the third as PASSWORD, matching the uid and pwd
	 * the caller passes.
	 */
	private InputStream OpenHttpConnectionForServerAddress(String url,
			String identifier, String usernameVal) throws IOException,
			ClientProtocolException {

		InputStream inputStream;

		String data = null;
		String password_text = usernameVal;

		String uid = "";
		String pwd = "";

		uid = identifier;
		pwd = password_text;

		try {
			data = "USERNAME="
					+ URLEncoder.encode(uid, "UTF-8")
					+ "&PASSWORD="
					+ URLEncoder.encode(pwd, "UTF-8");

			URL urlServer = new URL(url);
			HttpsURLConnection urlc = (HttpsURLConnection) urlServer
					.openConnection();

			try {

				// Certificate-setup failures become IOException with the client certificate
				// message, which the caller then maps to the connection message.
				urlc.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(con
								.getApplicationContext()));
			} catch (CertificateException e1) {

				throw new IOException(con.getResources().getString(
						R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {

				throw new IOException(con.getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {

				throw new IOException(con.getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {

				throw new IOException(con.getResources().getString(
						R.string.client_certificate_exception));
			}
			urlc.setRequestMethod("POST");
			urlc.setRequestProperty("Accept-Encoding", "gzip");
			urlc.setRequestProperty(
					"User-Agent",
					"IDriveOnline-Android("
							+ Utility.getVersionName(con) + ")");
			urlc.setUseCaches(false);
			urlc.setDoInput(true);
			urlc.setDoOutput(true);

			DataOutputStream request = new DataOutputStream(
					urlc.getOutputStream());

			request.writeBytes(data);

			request.flush();
			request.close();
			// Unlike the folder request, the response code is not read here; getInputStream alone
			// sends the request and raises errors.
			inputStream = urlc.getInputStream();

			String contentEncoding = urlc.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

		} catch (ClientProtocolException e) {

			// Listed before IOException, its superclass, so it stays a ClientProtocolException and
			// reaches the matching catch in getAccDiscountVal.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {

			String exceptionMessage = e.getMessage();

			// A null message is swapped for the connection message, so the caller's "Connection
			// refused" check has text to test.
			if (null != exceptionMessage) {
				throw new IOException(exceptionMessage);

			} else {
				throw new IOException(con.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}

		return inputStream;
	}

}
