/*
 * Asks the server to assign a unique id to the current device, stores the id it returns, and can
 * then link the account. doInBackground calls updateUniqueId, which posts a form through
 * openUpdateConnection and reads the JSON reply. On success it saves the returned id and nick name
 * in preferences. When linkNow is false it also starts a plain thread that runs linkAccount, which
 * posts a second form through openLinkConnection and marks the account linked. The message and
 * uniqueId fields are filled on the background thread and handed to the listener in onPostExecute.
 */
package app.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.IDriveApplication;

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
import java.util.Objects;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;

public class UpdateUniqueIdTask extends BackgroundTask<String, Void, Void> {

	/**
	 * Result text of updateUniqueId, passed to the listener; "SUCCESS" when the server's message
	 * says so, otherwise an error text.
	 */
	private String message = "";
    private String nickName="";

	private Context context;
	private String oldUniqueId = "";
	/**
	 * Stays empty unless the reply carries a contents array, so the listener can receive an empty
	 * id even with a "SUCCESS" message.
	 */
	private String uniqueId = "";
	private String deviceId = "";
	private boolean linkNow = false;
	private DedupListener callback = null;

	/**
	 * nickNam is sent as nick_name in the update form. linknow makes openUpdateConnection send a
	 * random id and stops updateUniqueId from starting linkAccount.
	 */
	public UpdateUniqueIdTask(Context currentContext, String deviceId,
			String oldUniqueId, DedupListener listener,String nickNam,boolean linknow) {
		this.context = currentContext;
		this.deviceId = deviceId;
		this.oldUniqueId = oldUniqueId;
		this.callback = listener;
        this.nickName=nickNam;
        this.linkNow=linknow;

	}
	/**
	 * Builds a URL-encoded form from the credentials and device fields, POSTs it over HTTPS, and
	 * returns the response stream, unzipped when gzip. Any IOException is rethrown with its
	 * message, or with server_error_connection_msg when the message is null.
	 */
	private InputStream openLinkConnection(final String urlString,
			final String userId, final String password,
			final String deviceID, String dedup, String deviceName,
			Context context) throws IOException {
		try {
			// Set header params

			String headerToCheckDupAcc = "username="
					+ URLEncoder.encode(userId, "UTF-8")
					+ "&password="
					+ URLEncoder.encode(password, "UTF-8")
					+ "&device_id="
					+ URLEncoder.encode(deviceID, "UTF-8")
					+ "&device_type="
					+ URLEncoder.encode("5",
							"UTF-8") + "&app_type="
					+ URLEncoder.encode("I", "UTF-8");
			// With dedup "yes", the name is cut at its last underscore, so "Tab_7" becomes "Tab"
			// and "A_B_C" becomes "A_B"; a name with no underscore is sent empty. Any other dedup
			// value sends Build.MODEL instead.
			if (dedup.equalsIgnoreCase("yes")) {
				if (deviceName.contains("_"))
					deviceName = deviceName.substring(0,
							deviceName.lastIndexOf("_"));
				else
					deviceName = "";
				headerToCheckDupAcc += "&device_name="
						+ URLEncoder.encode(deviceName, "UTF-8");
			} else {
				deviceName = Build.MODEL;
				headerToCheckDupAcc += "&device_name="
						+ URLEncoder.encode(deviceName, "UTF-8");

			}

			URL url = new URL(urlString);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            // The four checked exceptions from building the socket factory all become an
            // IOException carrying client_certificate_exception. That message is non-null, so the
            // outer catch passes it on unchanged.
            try {
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(
                        R.string.client_certificate_exception));
            }
			connection.setRequestMethod("POST");
            // Asking for gzip means the reply may arrive compressed; the Content-Encoding check
            // below decides whether to unwrap it.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "ExampleApp-Android(" + AppUtils.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send request
			DataOutputStream outputStream = new DataOutputStream(
					connection.getOutputStream());
			// writeBytes keeps only the low byte of each char. That loses nothing here, because
			// URLEncoder output is plain ASCII.
			outputStream.writeBytes(headerToCheckDupAcc);
			outputStream.flush();
			// The body must be written and closed before getInputStream, which sends the request
			// and waits for the reply.
			outputStream.close();

			InputStream inputStream = connection.getInputStream();

            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }

			return inputStream;

		} catch (IOException e) {

			String errMsg = e.getMessage();
			if (errMsg != null)
				throw new IOException(errMsg);
			else
				throw new IOException(context.getResources().getString(
						R.string.server_error_connection_msg));

		}
	}

	/**
	 * Reads the stored credentials, posts the update, and turns the outcome into a single status
	 * string. That string is the server's message, ERROR_NO_RESPONSE for a blank body, a
	 * maintenance text when the connection is refused, server_error_connection_msg for other I/O
	 * errors, or ERROR_EXCEPTION for anything else, such as a JSON error.
	 */
	private String updateUniqueId() {
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		byte[] data;
		String errMsg = null;

		// get the username password and servername from preferences
		final SharedPreferences filePreferences = AppPrefs
				.getPreferences();

		SharedPreferences.Editor editor = filePreferences.edit();

		String uid = filePreferences.getString("username", "");
		String pwd = filePreferences.getString("password", "");
		String servName = filePreferences.getString("servername", "");
		String encryptedPwd = filePreferences.getString("encpassword", "");
		// A non-empty stored encpassword is passed through AppUtils.encryptPassword. An empty one
		// stays empty, so openUpdateConnection leaves out the pvtkey field.
		if (encryptedPwd != null && !encryptedPwd.equalsIgnoreCase("")) {
			encryptedPwd = AppUtils.encryptPassword(context.getApplicationContext(),
					encryptedPwd);
		}

		String updateuniqueidurl = "https://" + servName + "/sc/evs/updateUid";

		try {

			// Open server connection
			inputStream = openUpdateConnection(updateuniqueidurl, uid, pwd,
					encryptedPwd, linkNow);

			// Read response
			outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at end of stream; every chunk before that, however short, is
			// appended.
			while ((count = inputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, count);
			}
			data = outputStream.toByteArray();

			String resp = new String(data, "UTF-8");
			if (resp.trim().equals(""))
				errMsg = context.getResources()
						.getString(R.string.ERROR_NO_RESPONSE);
			else {
				// Read JSON response
				JSONObject jObj = new JSONObject(resp);

				// getString throws when "message" is absent, which sends control to the generic
				// catch and yields ERROR_EXCEPTION.
				String desc = jObj.getString("message");
				errMsg = desc;

				if (desc.equalsIgnoreCase("SUCCESS")) {
					if (jObj.has("contents")) {
						JSONArray filesArray = jObj.getJSONArray("contents");
						// Each entry must have desc, status, nick_name and uniqueId, or a
						// JSONException stops the loop after earlier entries are already saved.
						// With several entries the last one decides uniqueId and the stored nick
						// name.
						for (int i = 0; i < filesArray.length(); i++) {
							JSONObject temp = filesArray.getJSONObject(i);
							String messageForUpdateUniqueId = temp
									.getString("desc");
							String statusForUpdateUniqueId = temp
									.getString("status");
							String newNickName = temp.getString("nick_name");
							uniqueId = temp.getString("uniqueId");
                            // The new id goes into a separate private preference file under
                            // "phonestate"; the nick name goes into the main preferences.
                            SharedPreferences permissionFile = context.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor phoneStateId=permissionFile.edit();
                            phoneStateId.putString("phonestate",uniqueId);
                            phoneStateId.apply();
                            editor.putString("nick_name_of_current_device",
									newNickName);
							editor.apply();
						}
					}
					// Linking only follows a successful update and only when linkNow is false.
					// setActive(false) runs first, on the task's thread.
					if (!linkNow) {
						AppUtils.setActive(false);
						Runnable runnable = new Runnable() {
							@Override
							public void run() {

								linkAccount(context.getApplicationContext());

							}
						};
						// The thread is not joined, so onPostExecute can report before linking
						// ends. The String that linkAccount returns is dropped; its success shows
						// only in the islinked preference.
						Thread mythread = new Thread(runnable);
						mythread.start();
					}
				}

			}
		} catch (IOException e) {
			AppLogger
					.appendLog(context,
							"IOException in UpdateUniqueIdWithAdIdForDedupAccountsTask -> makeServerCalToUpdateUniqueIdWithAdIdForDedupAccounts(), Exception is :: "
									+ AppUtils
											.stackTraceToString(e));
			String errorMessageFromException = e.getMessage();
			// String.valueOf turns a null message into "null", so the contains check cannot throw.
			if (String.valueOf(errorMessageFromException).contains("Connection refused")) {
				errMsg = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				errMsg = context.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			AppLogger
					.appendLog(context,
							"Exception in UpdateUniqueIdWithAdIdForDedupAccountsTask -> makeServerCalToUpdateUniqueIdWithAdIdForDedupAccounts(), Exception is :: "
									+ AppUtils
											.stackTraceToString(e));
			errMsg = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				Objects.requireNonNull(inputStream);
				inputStream.close();
				Objects.requireNonNull(outputStream);
				outputStream.close();
			} catch (Exception e) {

			}
		}
		return errMsg;
	}

	/**
	 * Chooses the unique_id to send, builds the update form with the constructor fields, and POSTs
	 * it. It returns the success stream, unzipped when gzip, and turns any failure into an
	 * IOException after logging it.
	 */
	private InputStream openUpdateConnection(final String urlString,
			final String userId, final String password,
			final String enc_pwd, boolean linkNow) throws IOException {
		String unique_id = "";
		String updateUidText = "yes";
		// nextInt(900000000) yields 0 to 899999999; adding 100000000 gives 100000000 to 999999999,
		// so the id always has nine digits. Without linkNow the id comes from
		// AppUtils.getPhoneState instead.
		if(linkNow) {
			// random nine-digit id
			Random random = new Random();
			int low = 100000000;
			int high = 1000000000;
			int r = random.nextInt(high - low) + low;
			unique_id = String.valueOf(r);
		}else {
			unique_id = AppUtils.getPhoneState(context);

		}
		try {
			String headerToCheckDupAcc = "uid="
					+ URLEncoder.encode(userId, "UTF-8")
					+ "&pwd="
					+ URLEncoder.encode(password, "UTF-8")
					+ "&os="
					+ URLEncoder.encode("android", "UTF-8")
					+ "&nick_name="
					+ URLEncoder.encode(nickName, "UTF-8")
					+ "&device_id="
					+ URLEncoder.encode(deviceId, "UTF-8")
					+ "&old_unique_id="
					+ URLEncoder.encode(oldUniqueId, "UTF-8")
					+ "&json="
					+ URLEncoder.encode("yes", "UTF-8")
					+ "&unique_id="
					+ URLEncoder.encode(unique_id, "UTF-8")
					+ "&update_uid="
					+ URLEncoder.encode(updateUidText, "UTF-8");

			// pvtkey is added only when updateUniqueId produced a non-empty encrypted value.
			if (!enc_pwd.equals("")) {
				headerToCheckDupAcc = headerToCheckDupAcc + "&pvtkey="
						+ URLEncoder.encode(enc_pwd, "UTF-8");
			}
			// Open server connection
			URL url = new URL(urlString);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            try {
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(
                        R.string.client_certificate_exception));
            }
			connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "ExampleApp-Android(" + AppUtils.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Send request
			DataOutputStream outputStream = new DataOutputStream(
					connection.getOutputStream());
			outputStream.writeBytes(headerToCheckDupAcc);
			outputStream.flush();
			outputStream.close();
			// Reading the status sends the request and waits for the reply. On an HTTP error
			// status getInputStream then throws, and the catch below closes the error stream and
			// disconnects before rethrowing.
			connection.getResponseCode();

			InputStream inputStream;
			try {
				inputStream = connection.getInputStream();
			} catch (IOException e) {
				InputStream errorStream = connection.getErrorStream();
				if (errorStream != null) {
					try {
						errorStream.close();
					} catch (IOException ignored) {
					}
				}
				connection.disconnect();
				throw e;
			}

            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }

			return inputStream;

		} catch (IOException e) {
			AppLogger
					.appendLog(context,
							"Exception in UpdateUniqueIdWithAdIdForDedupAccountsTask -> openHttpConnectionForToUpdateUniqueIdWithAdIdForDedupAccounts(), Exception is :: "
									+ AppUtils
											.stackTraceToString(e));

			// Keeps the original message when there is one, so a "Connection refused" text
			// survives for updateUniqueId's check.
			String errMsg = e.getMessage();
			if (errMsg != null)
				throw new IOException(errMsg);
			else
				throw new IOException(context.getResources().getString(
						R.string.server_error_connection_msg));
		}

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Returns "" without any request unless syncEnabled ends with "YES", case-sensitive. Otherwise
	 * it starts as "SUCCESS" and keeps that value only if the server reports success; failures
	 * replace it with the server's desc or an error string.
	 */
	public String linkAccount(Context context) {
		String loginFlag = "";
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		byte[] data;

		// get the username and password from preferences
		final SharedPreferences filePreferences = AppPrefs
				.getPreferences();

		String uid = filePreferences.getString("username", "");
		String pwd = filePreferences.getString("password", "");

		String enc_pwd = filePreferences.getString("encpassword", "");
		String syncEnabled = filePreferences.getString("syncEnabled", "");
		String dedup = filePreferences.getString(
				"dedup", "no");

		String currentDeviceName = "";
		String current_device = filePreferences.getString(
				"current_device", "");
		String nick_name_of_current_device = filePreferences.getString(
				"nick_name_of_current_device", "");
		// A stored current_device name takes precedence. The nick name saved by updateUniqueId is
		// used only when current_device is empty.
		if (current_device.isEmpty()) {
			currentDeviceName = nick_name_of_current_device;
		} else {
			currentDeviceName = current_device;
		}
		if (syncEnabled != null && syncEnabled.endsWith("YES")) {

			// The device id comes from AppUtils.getPhoneState with the context passed in, not from
			// the uniqueId field.
			String deviceID = AppUtils.getPhoneState(context);
			if (enc_pwd != null && !enc_pwd.equalsIgnoreCase("")) {
				enc_pwd = AppUtils.encryptPassword(context, enc_pwd);
			}
			loginFlag = "SUCCESS";

			try {

				String LinkaccountUrl = "https://app.example/appjsp/accountLink.jsp";
				// Open server connection
				inputStream = openLinkConnection(LinkaccountUrl, uid, pwd,
						deviceID, dedup, currentDeviceName, context);

				// Read response
				outputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = inputStream.read(buffer)) >= 0) {
					outputStream.write(buffer, 0, count);
				}
				data = outputStream.toByteArray();

				String resp = new String(data, "UTF-8");
				if (resp.trim().equals(""))
					loginFlag = context.getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				else {
					// Read JSON response
					JSONObject jObj = new JSONObject(resp);
					// On success the account is marked linked with islinked "y" before
					// IDriveApplication.enterBackground is called. Any other message makes the
					// server's desc the result, and a missing desc throws into the generic catch.
					if((jObj.getString("message"))
							.equalsIgnoreCase("SUCCESS")) {
						SharedPreferences.Editor editor = filePreferences
								.edit();
						editor.putString("islinked", "y");
						editor.apply();

						IDriveApplication.enterBackground();

					} else {
						loginFlag = jObj.getString("desc");
					}
				}

			} catch (IOException e) {

				// Same mapping as in updateUniqueId: a refused connection gives the maintenance
				// text, and other I/O failures give server_error_connection_msg.
				String errorMessageFromException = e.getMessage();
				if (String.valueOf(errorMessageFromException).contains("Connection refused")) {
					loginFlag = "ACCOUNT IS UNDER MAINTENANCE";
				} else {
					loginFlag = context.getResources().getString(
							R.string.server_error_connection_msg);
				}
			} catch (Exception e) {
				loginFlag = context.getResources().getString(
						R.string.ERROR_EXCEPTION);
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception e) {
				}
			}
		}
		return loginFlag;
	}

	@Override
	protected Void doInBackground(String... params) {
 		// The params are ignored; every input comes from the constructor and stored preferences.
 		this.message = updateUniqueId();
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		super.onPostExecute(param);

		// With no listener the result is dropped. Otherwise the listener gets the status string,
		// the id from the reply (possibly empty), and the nick name given to the constructor, not
		// the one the server returned.
		if (this.callback != null)
			this.callback.onStatusChanged(this.message, this.uniqueId,nickName);
	}
}
