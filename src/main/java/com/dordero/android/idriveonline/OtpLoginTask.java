/*
 * Runs one two-factor sign-in step off the main thread: it either asks the server to send a
 * one-time code or submits the credentials together with that code to log in. doInBackground picks
 * the path from the otpLogin flag and stores the outcome string in the result field. onPostExecute
 * then passes that string to whichever of the known screens started the task. On a successful
 * login the JSON reply is copied into shared preferences and the device list is rebuilt; for a
 * deduplicated account, folder creation for the matching device starts on a separate thread.
 * Outcomes are plain strings: "SUCCESS" or a message for the user.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.dordero.android.idriveonline.ssl.NativeLib;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.security.AesCipher;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;

/**
 * The Boolean result type carries no information, because doInBackground always returns true. The
 * real outcome travels through the result field, which is written on the background thread and
 * read in onPostExecute.
 */
public class OtpLoginTask extends BackgroundTask<String, String, Boolean> {
	private Context context;
	/**
	 * When true, the task logs in with a code and reports through the login callbacks. When false,
	 * it requests a new code and reports through the resend callbacks.
	 */
	private boolean otpLogin;
	/**
	 * Passed unchanged to the resend callbacks only; the login path never reads it.
	 */
	private boolean bypassFlag;
	/**
	 * When true, sendOtp adds twofatype=email to its request; loginWithOtp ignores it.
	 */
	private boolean emailTwoFactor;
	private ProgressDialog progressDialog;
	private String progressMessage = "";
	/**
	 * Holds the outcome string: "SUCCESS", a server message, or a localized error text.
	 */
	private String result;
	private Activity activity;
	private SharedPreferences prefs;
	/**
	 * Read from preferences only in onPostExecute, where it picks which home-screen callback gets
	 * the login result.
	 */
	private boolean socialLogin = false;
	/**
	 * Filled from params[1] in doInBackground. saveLoginResponse later passes it to
	 * AppUtils.enqueueTransfer.
	 */
	private String password = "";
	/**
	 * Set only by saveLoginResponse, and only when a returned device matches this device.
	 */
	boolean accountEmpty = false;
	/**
	 * Set only when a failed login reply carries a token; the same URL is also stored under
	 * urlForLegacyAccount.
	 */
	private String legacyUrl = null;
	/**
	 * Set as a side effect of openLoginConnection to the same phone-state identifier that is sent
	 * as android_id.
	 */
	private String deviceId = "";

	/**
	 * The dialog is built against the activity and cannot be cancelled by back press or an outside
	 * touch, so it stays up until onPostExecute dismisses it.
	 */
	public OtpLoginTask(Activity activity, Context context, boolean otpLogin, String progressMessage, boolean emailTwoFactor, boolean bypassFlag) {
		this.activity = activity;
		this.context = context;
		this.otpLogin = otpLogin;
		progressDialog = new ProgressDialog(this.activity);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		prefs = AppPrefs.getPrefs();
		this.progressMessage = progressMessage;
		this.emailTwoFactor = emailTwoFactor;
		this.bypassFlag = bypassFlag;
	}

	@Override
	protected void onPreExecute() {
		// Shows the dialog with the caller's message before any network work starts.
		super.onPreExecute();
		progressDialog.setMessage(progressMessage);
		progressDialog.show();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Callers must pass at least three parameters (user name, password, code), because index 2
		// is read even when only a code is being sent.
		String userName = params[0];
		String passwd = password = params[1];
		String otp = params[2];
		// An empty string is used when no captcha token is stored.
		String captchaToken = prefs.getString("captchaToken", "");

		// Without a network connection no request is made and the localized no-connection text
		// becomes the result. Otherwise otpLogin chooses loginWithOtp or sendOtp.
		result = AppUtils.isNetworkAvailable(context) ? otpLogin ? loginWithOtp(userName, passwd, otp, captchaToken) : sendOtp(userName, passwd) : context.getResources().getString(R.string.NO_INTERNET_CONNECTION);

		// Always true; onPostExecute does not rely on it for the outcome.
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean success) {

		// Dismisses the dialog only if it is still showing, so a dialog that was already closed is
		// not touched again.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// The activity type decides which callback receives the result. An activity of any other
		// type gets no callback at all.
		boolean isSignin = (activity instanceof Signin);
		// Code-request path: each screen gets the result string plus bypassFlag.
		if (!otpLogin) {
			if (isSignin) {
				((Signin) activity).onResendOtpResult(result, bypassFlag);
			} else if (activity instanceof Signup) {
				((Signup) activity).onOtpResent(result, bypassFlag);
			} else if (activity instanceof HomescreenActivity) {
				((HomescreenActivity) activity).handleOtpResponse(result, bypassFlag);
			} else if (activity instanceof SSOSignin) {
				((SSOSignin) activity).onResendOtpResult(result, bypassFlag);
			}
		} else {
			// Login path: otpLogin is always true here, and that value is what gets forwarded.
			// Signup also receives fixed extra arguments (true, "", "").
			if (isSignin) {
				((Signin) activity).onOtpResult(result, otpLogin);
			} else if (activity instanceof Signup) {
				((Signup) activity).onLoginResult(result, otpLogin, true, "", "");
			} else if (activity instanceof HomescreenActivity) {
				// The stored socialNetwork flag (false by default) routes the home screen either
				// to its config-check handler or to its two-factor handler.
				socialLogin = prefs.getBoolean("socialNetwork", false);
				if (socialLogin) {
					((HomescreenActivity) activity).onConfigCheckResult(result, otpLogin);
				} else {
					((HomescreenActivity) activity).onTwoFactorResult(result, otpLogin);
				}
			} else if (activity instanceof SSOSignin) {
				((SSOSignin) activity).handleOtpResult(result, otpLogin);
			}
		}
	}

	/**
	 * Handling of login with OTP
	 */
	private String loginWithOtp(String userName, String passwd, String otp, String captchaToken) {

		// Both streams are declared outside the try so the finally block can close them whichever
		// path ran.
		InputStream inputStream = null;
		ByteArrayOutputStream baos = null;
		// Stays "SUCCESS" unless a failure branch or catch overwrites it, so a successful reply
		// returns exactly "SUCCESS".
		String resultForLogin = "SUCCESS";
		// This identifier has three jobs: it is the request's Identifier, the third input to the
		// encryption, and the value used to find this device in the returned device lists.
		String ClientSystemInfo = AppUtils.getPhoneState(context);
		try {
			AppLogger.log(context, "OTP -> login1() called");
			AesCipher aesCipher = new AesCipher();
			// The username is encrypted with the native key and the device identifier, then
			// Base64-encoded and sent as auth_token. Base64.DEFAULT output can include line feeds,
			// which openLoginConnection URL-encodes.
			String secretKey = NativeLib.getSecretKeyFromJNI();
			byte[] encuserName = aesCipher.encrypt(secretKey.getBytes(), userName.getBytes(), ClientSystemInfo.getBytes());
			String userNameAuthLogin = Base64.encodeToString(encuserName, Base64.DEFAULT);

			// The plain username and password are sent as well, next to the encrypted username and
			// the code.
			inputStream = openLoginConnection("https://app.idrive.com/idrivee/appjsp/IDELiteEVSLogin.jsp", userName, passwd, ClientSystemInfo, captchaToken, userNameAuthLogin, otp);

			// Reads the whole reply into memory; read returns -1 at end of stream, which ends the
			// loop.
			baos = new ByteArrayOutputStream();
			byte[] bufferFrsaLogin = new byte[1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(bufferFrsaLogin)) >= 0) {
				baos.write(bufferFrsaLogin, 0, bytesRead);
			}

			byte[] buffer = baos.toByteArray();

			// Decodes using the platform default charset before parsing the reply as a JSON
			// object.
			String strbuffer = new String(buffer);
			JSONObject jsonObject = new JSONObject(strbuffer);
			// This local shadows the result field. The field only receives this method's return
			// value, in doInBackground.
			String result = "";
			// A reply without "res" leaves the local empty, which falls into the failure branch.
			if (jsonObject.has("res")) {
				result = jsonObject.getString("res");
			}

			if (result.equalsIgnoreCase("SUCCESS")) {
				try {
					// A dedup value of "yes" (any case) selects the deduplicated-account format;
					// any other reply is parsed as a standard login.
					if (jsonObject.has("dedup") && jsonObject.getString("dedup").equalsIgnoreCase("yes")) {
						saveDedupLogin(jsonObject, ClientSystemInfo);
					} else {
						saveLoginResponse(jsonObject, ClientSystemInfo);
					}
					// Save log for successful login
					if (AppUtils.isNetworkAvailable(context)) {
						AppUtils.saveApiLog(context, "https://app.idrive.com/idrivee/appjsp/IDELiteEVSLogin.jsp", "Success", "false");
					}
				} catch (JSONException e) {
					AppLogger.log(context, "OTP task Parsing exception :: " + AppUtils.exceptionToString(e));
				}

				// The people flag follows face_enabled ("true" in any case gives true). When the
				// key is absent the flag defaults to true.
				if (jsonObject.has("face_enabled")) {
					String isFaceEnable = jsonObject.getString("face_enabled");
					// These writes go to the preferences file named by AppUtils.getPrefsName, not
					// to the AppPrefs file used by the save methods.
					SharedPreferences sharedPrefs_ = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
					Editor editor_ = sharedPrefs_.edit();
					if (isFaceEnable.equalsIgnoreCase("true")) {
						editor_.putBoolean("people", true);
					} else {
						editor_.putBoolean("people", false);
					}
					editor_.apply();
				} else {
					SharedPreferences sharedPrefs_2 = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
					Editor editor_2 = sharedPrefs_2.edit();
					editor_2.putBoolean("people", true);
					editor_2.apply();
				}

				SharedPreferences sharedPrefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
				Editor editor = sharedPrefs.edit();
				// Because of the empty-string default, a missing UploadMethod reads as "". That
				// case sets wifi uploads and turns camera auto-upload off, so it only happens
				// until a method is stored.
				String UploadMethodVal = sharedPrefs.getString("UploadMethod", "");
				String uploadQuality = sharedPrefs.getString("uploadquality", null);
				// Sets the quality to "good" only when nothing has been stored yet; an existing
				// choice is kept.
				if (uploadQuality == null) {
					editor.putString("uploadquality", "good");
				}
				if (UploadMethodVal != null) {
					if (UploadMethodVal.equalsIgnoreCase("")) {
						editor.putString("UploadMethod", "wifi");
						// setAutoCameraUpload commits its own key through a separate editor, so it
						// does not clash with this editor's pending keys.
						setAutoCameraUpload(false);
					}
				}
				// Committed synchronously, so these defaults are on disk before the method
				// returns.
				editor.commit();

				// Rereads the AppPrefs file that the save methods just wrote. Unless acctype
				// equals "evs" ignoring case, the whole file is cleared. For example, "EVS" keeps
				// everything, while an empty acctype (save aborted before writing) wipes the file.
				sharedPrefs = AppPrefs.getPrefs();
				editor = sharedPrefs.edit();
				String acctype = sharedPrefs.getString("acctype", "");
				if (!acctype.equalsIgnoreCase("evs")) {
					editor.clear();
					editor.apply();
				}
			} else {
				try {
					// Logs the raw body and records the API call with the error flag "true".
					AppLogger.log(context, "In OTP -> login1() error response :: " + strbuffer);
					// Save log for failure login
					if (AppUtils.isNetworkAvailable(context)) {
						AppUtils.saveApiLog(context, "https://app.idrive.com/idrivee/appjsp/IDELiteEVSLogin.jsp", "Error : " + strbuffer, "true");
					}

					// If the reply has no "message", getString throws and the outer catch turns
					// the result into the no-response text.
					resultForLogin = jsonObject.getString("message");
					// auth_required goes to a separate preferences file and is only ever set to
					// true here, never reset to false.
					if (jsonObject.has("auth_required")) {
						String auth_required = jsonObject.getString("auth_required");
						SharedPreferences sharePreference = context.getSharedPreferences("IDriveAuthEncy", Context.MODE_PRIVATE);
						Editor editor = sharePreference.edit();
						if (auth_required.equalsIgnoreCase("true")) {
							editor.putBoolean("auth_required", true);
							editor.apply();
						}
					}
					// This one known server sentence is replaced with a localized resource; every
					// other message is returned as the server sent it.
					if (resultForLogin.contains("There are multiple accounts associated with this email address.")) {
						resultForLogin = context.getResources().getString(R.string.multiple_accounts_text);
					}
					try {
						// A token in the failure reply becomes a validation URL kept in
						// preferences for a later screen. Any failure while saving it is
						// swallowed, so the message already chosen is kept.
						if (jsonObject.has("token")) {
							String token = jsonObject.getString("token");
							legacyUrl = "https://www.idrive.com/idrive/mobile/m_loginValidate?token=" + token;
							SharedPreferences sharedPrefs = AppPrefs.getPrefs();
							Editor editor = sharedPrefs.edit();
							editor.putString("urlForLegacyAccount", legacyUrl);
							editor.apply();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					resultForLogin = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
			}
		} catch (ClientProtocolException e) {
			// Any ClientProtocolException gets its own message; this catch has to come before the
			// general IOException catch.
			resultForLogin = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so the contains checks never throw.
			// The checks run in order: refused connection, no network, certificate failure (which
			// openLoginConnection raises itself), then a generic connection message.
			String errorMsg = e.getMessage();
			AppLogger.log(context, "OTP Task --->>" + AppUtils.exceptionToString(e) + " :: ErrorMessage = " + AppUtils.exceptionToString(e));
			if (String.valueOf(errorMsg).contains("Connection refused")) {
				resultForLogin = "ACCOUNT IS UNDER MAINTENANCE";
			} else if (String.valueOf(errorMsg).contains(context.getResources().getString(R.string.server_error_no_network))) {
				resultForLogin = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			} else if (String.valueOf(errorMsg).contains(context.getResources().getString(R.string.client_certificate_exception))) {
				resultForLogin = context.getResources().getString(R.string.client_certificate_exception);
			} else {
				resultForLogin = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			// Covers everything else, including a body that is not valid JSON, and maps it to the
			// generic exception text.
			e.getStackTrace();
			AppLogger.log(context, "OTP Task 1--->> :: ErrorMessage = " + AppUtils.exceptionToString(e));
			resultForLogin = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {

			// Close failures are caught here and do not change the result already chosen.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
				Log.e("", "");
			}
		}

		return resultForLogin;
	}

	/**
	 * Opens an HTTPS POST connection with the login API for login
	 *
	 * @return InputStream - login response
	 * @throws IOException
	 */

	private InputStream openLoginConnection(String url, String username, String password, String Client_System_Info, String captchaToken, String authToken, String otp) throws IOException {
		// Returns the reply stream, unwrapped from gzip when needed. The caller must read and
		// close it, and the connection is not disconnected here.
		String urlParameters = null;
		DataOutputStream wr = null;
		InputStream is = null;
		HttpsURLConnection connection = null;
		// The device model, the "android" type and the two "yes" flags are fixed device
		// descriptors sent with every login.
		String Name = Build.MODEL;
		String Type = "android";
		String Calendar = "yes";
		String android_folders = "yes";
		// The phone-state identifier is sent as android_id and also kept in the deviceId field.
		String android_id = deviceId = AppUtils.getPhoneState(context);
		AppLogger.log(context, "OTP -> OpenHttpConnectionForLoginEncryted() called");

		// The second-factor type saved earlier in preferences is sent as 2f_type; it is empty if
		// nothing was stored.
		String two_factor_authentication_type = AppPrefs.getPrefs().getString("two_factor_authentication_type", "");

		try {
			// Builds the form body from the credentials, device descriptors, encrypted username
			// (auth_token), captcha token, code and factor type. verify_2fa=true and
			// isTokenLogin=yes are constant.
			urlParameters = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&Identifier=" + URLEncoder.encode(Client_System_Info, "UTF-8") + "&Type=" + URLEncoder.encode(Type, "UTF-8") + "&Name=" + URLEncoder.encode(Name, "UTF-8") + "&Calendar=" + URLEncoder.encode(Calendar, "UTF-8") + "&android_folders=" + URLEncoder.encode(android_folders, "UTF-8") + "&auth_token=" + URLEncoder.encode(authToken, "UTF-8") + "&token=" + captchaToken + "&verify_2fa=" + URLEncoder.encode("true", "UTF-8") + "&otp=" + otp + "&android_id=" + android_id + "&isTokenLogin=" + URLEncoder.encode("yes", "UTF-8") + "&2f_type=" + two_factor_authentication_type;

			URL ServiceUrl = new URL(url);

			// The cast requires the URL to use https.
			connection = (HttpsURLConnection) ServiceUrl.openConnection();

			SSLSocketFactory factory = null;
			try {
				// Any failure to build the socket factory is rethrown as an IOException with the
				// certificate message, which loginWithOtp matches by text.
				factory = AppUtils.getSslSocketFactory(context.getApplicationContext());
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
			connection.setSSLSocketFactory(factory);

			connection.setRequestMethod("POST");
			// The server is asked for gzip, so the reply is unwrapped below when it declares that
			// encoding.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// writeBytes keeps only the low eight bits of each character, so the body has to be
			// ASCII.
			wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			is = connection.getInputStream();
			String contentEncodingLoginServer = connection.getContentEncoding();
			if (contentEncodingLoginServer != null && contentEncodingLoginServer.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		} catch (IOException e) {
			// Rethrows only the message, so the original exception type and stack are lost. A null
			// message becomes the generic connection text so callers always have something to
			// match.
			String errorMsg = e.getMessage();
			AppLogger.log(context, "IOException in OTP -> OpenHttpConnectionForLoginEncryted(). Exception is -> " + AppUtils.exceptionToString(e));
			if (errorMsg != null) {
				throw new IOException(errorMsg);
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}

		return is;
	}

	/**
	 * Handling of resend OTP
	 */

	private String sendOtp(String userName, String Password) {
		// Stays "SUCCESS" only when the reply has error 0; otherwise it holds the server message
		// or an error text.
		String resultSendOtp = "SUCCESS";
		InputStream inputStream = null;
		ByteArrayOutputStream baos = null;
		AesCipher aesCipher = null;
		String ClientSystemInfo = AppUtils.getPhoneState(context);

		try {
			aesCipher = new AesCipher();
			String secretKey = NativeLib.getSecretKeyFromJNI();
			// Unlike the login path, both the username and the password are encrypted here with
			// the native key and device identifier, then Base64-encoded.
			byte[] encuserName = aesCipher.encrypt(secretKey.getBytes(), userName.getBytes(), ClientSystemInfo.getBytes());
			byte[] encpassword = aesCipher.encrypt(secretKey.getBytes(), Password.getBytes(), ClientSystemInfo.getBytes());

			String userNameAuthLogin = Base64.encodeToString(encuserName, Base64.DEFAULT);
			String passwordauthlogin = Base64.encodeToString(encpassword, Base64.DEFAULT);

			// first=false is fixed; the device identifier is sent in plain form.
			String urlParameters = "username=" + URLEncoder.encode(userNameAuthLogin, "UTF-8") + "&password=" + URLEncoder.encode(passwordauthlogin, "UTF-8") + "&first=false&Identifier=" + URLEncoder.encode(ClientSystemInfo, "UTF-8");
			if (emailTwoFactor) {
				urlParameters += "&twofatype=email";
			}

			String url = "https://app.idrive.com/idrive/twofa/v1/sendOTP";
			// openPostConnection receives the plain user name and password but does not use them;
			// only the prepared body is sent.
			inputStream = openPostConnection(userName, Password, url, urlParameters);

			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				baos.write(buffer, 0, bytesRead);
			}

			byte[] resBuffer = baos.toByteArray();
			String strbuffer = new String(resBuffer);

			JSONObject jsonObject = new JSONObject(strbuffer);

			// The message is read before the error code, so a reply without "message" throws and
			// ends as the generic exception text. For example, {"error":0,"message":"sent"} gives
			// SUCCESS, while {"error":1,"message":"Invalid"} returns "Invalid".
			resultSendOtp = jsonObject.getString("message");

			if (jsonObject.getInt("error") == 0) {
				resultSendOtp = "SUCCESS";
				if (AppUtils.isNetworkAvailable(context)) {
					AppUtils.saveApiLog(context, "https://app.idrive.com/idrive/twofa/v1/sendOTP", "Success", "false");
				}
			} else {
				if (AppUtils.isNetworkAvailable(context)) {
					AppUtils.saveApiLog(context, "https://app.idrive.com/idrive/twofa/v1/sendOTP", "Error : " + resultSendOtp, "true");
				}
			}

		} catch (IOException e) {
			// Maps the IOException text to a user message the same way loginWithOtp does.
			String errorMsg = e.getMessage();
			AppLogger.log(context, "SendOTPTask --->>" + AppUtils.exceptionToString(e) + " :: ErrorMessage = " + errorMsg);
			if (String.valueOf(errorMsg).contains("Connection refused")) {
				resultSendOtp = "ACCOUNT IS UNDER MAINTENANCE";
			} else if (String.valueOf(errorMsg).contains(context.getResources().getString(R.string.server_error_no_network))) {
				resultSendOtp = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			} else if (String.valueOf(errorMsg).contains(context.getResources().getString(R.string.client_certificate_exception))) {
				resultSendOtp = context.getResources().getString(R.string.client_certificate_exception);
			} else {
				resultSendOtp = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			e.getStackTrace();
			resultSendOtp = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Any exception while closing is ignored, including the case where a stream was never
			// opened because the request failed.
			try {
				inputStream.close();
				baos.close();
			} catch (Exception e) {
			}
		}

		return resultSendOtp;
	}

	/**
	 * Opens an HTTPS POST connection with the given url
	 *
	 * @return InputStream
	 * @throws IOException
	 */
	private InputStream openPostConnection(String userName, String passwd, String url, String urlParameters) throws IOException {
		HttpsURLConnection connection = null;
		InputStream is = null;
		DataOutputStream wr = null;

		try {
			URL ServiceUrl = new URL(url);
			connection = (HttpsURLConnection) ServiceUrl.openConnection();

			SSLSocketFactory factory = null;
			try {
				// Factory failures become an IOException carrying the certificate message, which
				// sendOtp matches by text.
				factory = AppUtils.getSslSocketFactory(context.getApplicationContext());
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
			connection.setSSLSocketFactory(factory);

			connection.setRequestMethod("POST");
			// Unlike the login request this sets a form content type and does not ask for gzip,
			// though a gzip reply is still handled.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			// Forces the request to complete. The status code itself is ignored, and an error
			// status surfaces as an IOException from getInputStream.
			connection.getResponseCode();
			is = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

		} catch (IOException e) {
			// A null message is replaced with the generic connection text so callers can still
			// match on it.
			String errorMsg = e.getMessage();
			if (errorMsg != null) {
				throw new IOException(errorMsg);
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}

		return is;
	}

	/**
	 * Sets the "Autocameraupload" flag
	 *
	 * @param status
	 */
	private void setAutoCameraUpload(boolean status) {
		// Uses commit, so the flag is written synchronously before loginWithOtp commits its own
		// editor.
		SharedPreferences sftest = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
		Editor editor = sftest.edit();
		editor.putBoolean("Autocameraupload", status);
		editor.commit();
	}

	/**
	 * Copies a deduplicated-account login reply into AppPrefs. Each getString without a has()
	 * guard throws JSONException when the key is missing. That abandons the editor before the
	 * commit below, so none of these writes are kept.
	 */
	private void saveDedupLogin(JSONObject contentObj, String Client_System_Info) throws JSONException {
		SharedPreferences sharedPreferences = AppPrefs.getPrefs();
		Editor editor = sharedPreferences.edit();

		if (contentObj.has("configtype")) {
			editor.putString("configtype", contentObj.getString("configtype"));
		} else {
			editor.putString("configtype", "");
		}
		// loginWithOtp calls this only when dedup is "yes", so the stored value is "yes" on that
		// path.
		if (contentObj.has("dedup")) {
			editor.putString("dedup", "yes");
		} else {
			editor.putString("dedup", "no");
		}
		editor.putString("configstatus", contentObj.getString("configstatus"));
		// When absent, encFlag defaults to "N" and pwdEditFlag defaults to "Y".
		editor.putString("encFlag", contentObj.has("encFlag") ? contentObj.getString("encFlag") : "N");
		editor.putString("pwdEditFlag", contentObj.has("pwdEditFlag") ? contentObj.getString("pwdEditFlag") : "Y");
		editor.putString("encstatus", contentObj.getString("encstatus"));
		editor.putString("acctype", contentObj.getString("acctype"));
		editor.putString("accounttype", contentObj.getString("accounttype"));
		editor.putString("servername", contentObj.getString("servername"));

		if (contentObj.has("faceWebApiServer")) {
			editor.putString("faceservername", contentObj.getString("faceWebApiServer"));
		}
		final String username = contentObj.getString("username");
		editor.putString("username", username);
		editor.putString("username_2FA", username);
		if (contentObj.has("firstname")) {
			editor.putString("firstname", contentObj.getString("firstname"));
		} else {
			editor.putString("firstname", "");
		}
		if (contentObj.has("lastname")) {
			editor.putString("lastname", contentObj.getString("lastname"));
		} else {
			editor.putString("lastname", "");
		}
		if (contentObj.has("emailid")) {
			editor.putString("emailid", contentObj.getString("emailid"));
		} else {
			editor.putString("emailid", "");
		}

		// Each key here is checked with has() first; absent keys are stored as empty strings.
		try {

			if (contentObj.has("data_center")) {
				editor.putString("evs_data_center", contentObj.getString("data_center"));
			} else {
				editor.putString("evs_data_center", "");
			}
			if (contentObj.has("sync_datacenter")) {
				editor.putString("sync_data_center", contentObj.getString("sync_datacenter"));
			} else {
				editor.putString("sync_data_center", "");
			}

			if (contentObj.has("idrive_sync_websock_server")) {
				editor.putString("syncWebSocketServerName", contentObj.getString("idrive_sync_websock_server"));
			} else {
				editor.putString("syncWebSocketServerName", "");
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		if (contentObj.has("password")) {
			editor.putString("password", contentObj.getString("password"));
		}
		if (contentObj.has("media_center")) {
			editor.putString("media_center", contentObj.getString("media_center"));
		} else {
			editor.putString("media_center", "");
		}
		// Both backup flags start false for this account type; nothing later in this method
		// changes them.
		editor.putBoolean("isbackup", false);
		editor.putBoolean("isbackupallfrag", false);
		// userInfo is stored as keyForEncryption and IVvalue as IVValue, so the preference keys
		// differ from the reply keys.
		editor.putString("keyForEncryption", contentObj.getString("userInfo"));

		editor.putString("IVValue", contentObj.getString("IVvalue"));

		editor.putString("syncEnabled", contentObj.getString("syncEnabled"));

		if (contentObj.has("idrive_sync_server_address")) {
			editor.putString("idrive_sync_server_address", contentObj.getString("idrive_sync_server_address"));
		} else {
			editor.putString("idrive_sync_server_address", "");
		}

		if (contentObj.has("websock_server")) {
			editor.putString("webSocketServerName", contentObj.getString("websock_server"));
		} else {
			editor.putString("webSocketServerName", "");
		}

		editor.putString("idrivesync_username", contentObj.getString("idrivesync_username"));
		editor.putString("idrivesync_password", contentObj.getString("idrivesync_password"));

		if (contentObj.has("pns_server")) {
			editor.putString("pns_server", contentObj.getString("pns_server"));
		} else {
			editor.putString("pns_server", "");
		}
		editor.putString("discountval", contentObj.getString("discountval"));
		editor.putString("accountCreation_date", contentObj.getString("accountCreation_date"));
		editor.putString("totalquota", contentObj.getString("totalquota"));
		editor.putString("usedquota", contentObj.getString("usedquota"));
		editor.putString("android_base64_key", contentObj.getString("android_base64_key"));
		editor.putString("optionid", contentObj.getString("optionid"));
		editor.putString("new_backup_approach_android", contentObj.has("new_backup_approach_android") ? contentObj.getString("new_backup_approach_android") : "no");
		// Only an isEmpty value of "true" (any case) marks the account empty; a missing key counts
		// as not empty.
		if (contentObj.has("isEmpty") && contentObj.getString("isEmpty").equalsIgnoreCase("true")) {
			editor.putBoolean("isaccountempty", true);
		} else {
			editor.putBoolean("isaccountempty", false);
		}
		editor.putString("new_backup_approach_date", contentObj.getString("new_backup_approach_date"));
		editor.putString("playtype", contentObj.getString("playtype"));
		// planCode is stored under the key typeofaccount.
		editor.putString("typeofaccount", contentObj.getString("planCode"));
		editor.putString("enddate", contentObj.getString("enddate"));
		editor.putString("international_add_flag", contentObj.getString("international_add_flag"));
		// Committed before the device loop because createDefaultFolders reads servername, username
		// and password from these preferences on another thread.
		editor.commit();

		ArrayList<Hashtable<String, String>> devices = new ArrayList<Hashtable<String, String>>();
		// Without dedupDevices, DeviceList is left untouched. With it but without contents, no
		// devices are read, nothing is stored under devicelist, and an empty list is handed on.
		if (contentObj.has("dedupDevices")) {
			JSONObject dedupDevicesObj = contentObj.getJSONObject("dedupDevices");
			JSONArray deviceArray = null;
			if (dedupDevicesObj.has("contents")) {
				JSONObject devicesValueObj = new JSONObject();
				// Wraps the object as {"dedupDevices": {...}} before storing it as the raw device
				// list string.
				devicesValueObj.put("dedupDevices", dedupDevicesObj);
				saveDeviceList(devicesValueObj.toString());
				deviceArray = dedupDevicesObj.getJSONArray("contents");
			}
			int j = 0;
			while (deviceArray != null && j < deviceArray.length()) {
				Hashtable<String, String> device = new Hashtable<String, String>();

				JSONObject deviceValueObj = deviceArray.getJSONObject(j);
				String Name = deviceValueObj.getString("nick_name");
				String Type = deviceValueObj.getString("os");
				String Unique_Identifier = deviceValueObj.getString("uniqueId");
				String deviceUniqueId = deviceValueObj.getString("device_id");
				String ServerRootId = deviceValueObj.getString("server_root");
				String bucket_ctime = deviceValueObj.getString("bucket_ctime");
				// For example, nick_name "Pixel" and uniqueId "abc" give "/Pixel_abc/".
				String ReferencingFolder = '/' + Name + '_' + Unique_Identifier + '/';
				String BackupTime = "";
				// BackupTime is read for both social types, but only FACEBOOK entries put it into
				// the map below.
				if (Type.equalsIgnoreCase("INSTAGRAM") && deviceValueObj.has("BackupTime")) {
					BackupTime = deviceValueObj.getString("BackupTime");
				}
				if (Type.equalsIgnoreCase("FACEBOOK") && deviceValueObj.has("BackupTime")) {
					BackupTime = deviceValueObj.getString("BackupTime");
				}
				String FBStatus = "";
				if (Type.equalsIgnoreCase("FACEBOOK") && deviceValueObj.has("FBStatus")) {
					FBStatus = deviceValueObj.getString("FBStatus");
				}
				AppLogger.log(context, "OTP -> parseResponse_DedupUsers(), Identifier :: " + Unique_Identifier + ", device_id :: " + Client_System_Info);

				// Only an exact match with this device's identifier stores the server device id
				// and names. It also starts default-folder creation, once per matching entry.
				if (Unique_Identifier.equals(Client_System_Info)) {
					// Reuses the editor already committed above; this second commit writes only
					// the current-device keys.
					editor.putString("device_id_byserver", deviceUniqueId);
					editor.putString("current_device", Name + '_' + Unique_Identifier);
					editor.putString("nick_name_of_current_device", Name);
					editor.commit();
					createDefaultFolders(deviceUniqueId);
				}
				device.put("Name", Name);
				device.put("Type", Type);
				device.put("Nickname", Name);
				device.put("ReferencingFolder", ReferencingFolder);
				device.put("Identifier", Unique_Identifier);
				device.put("DeviceUniqueId", deviceUniqueId);
				device.put("ServerRootId", ServerRootId);
				device.put("BucketCreationTime", bucket_ctime);
				if (Type.equalsIgnoreCase("FACEBOOK")) {
					device.put("BackupTime", BackupTime);
					device.put("FBStatus", FBStatus);
				}
				devices.add(device);
				j++;
			}
			// Every parsed device is handed over, including the ones that did not match this
			// device.
			DeviceList.setDevices(devices);
		}
	}

	/**
	 * Copies a standard login reply into AppPrefs. It differs from saveDedupLogin in three ways:
	 * dedup is always "no", devices are an object keyed by name, and a transfer is queued. Missing
	 * required keys throw before the apply.
	 */
	private void saveLoginResponse(JSONObject contentObj, String Client_System_Info) throws JSONException {
		SharedPreferences sharedPreferences = AppPrefs.getPrefs();
		Editor editor = sharedPreferences.edit();
		if (contentObj.has("configtype")) {
			editor.putString("configtype", contentObj.getString("configtype"));
		} else {
			editor.putString("configtype", "");
		}
		// Always "no" here, whatever the reply says.
		editor.putString("dedup", "no");

		editor.putString("configstatus", contentObj.getString("configstatus"));
		editor.putString("encFlag", contentObj.has("encFlag") ? contentObj.getString("encFlag") : "N");
		editor.putString("pwdEditFlag", contentObj.has("pwdEditFlag") ? contentObj.getString("pwdEditFlag") : "Y");
		editor.putString("encstatus", contentObj.getString("encstatus"));
		editor.putString("acctype", contentObj.getString("acctype"));
		editor.putString("accounttype", contentObj.getString("accounttype"));
		editor.putString("servername", contentObj.getString("servername"));

		if (contentObj.has("faceWebApiServer")) {
			editor.putString("faceservername", contentObj.getString("faceWebApiServer"));
		}
		final String username = contentObj.getString("username");
		editor.putString("username", username);
		editor.putString("username_2FA", username);
		if (contentObj.has("firstname")) {
			editor.putString("firstname", contentObj.getString("firstname"));
		} else {
			editor.putString("firstname", "");
		}
		if (contentObj.has("lastname")) {
			editor.putString("lastname", contentObj.getString("lastname"));
		} else {
			editor.putString("lastname", "");
		}
		if (contentObj.has("emailid")) {
			editor.putString("emailid", contentObj.getString("emailid"));
		} else {
			editor.putString("emailid", "");
		}

		try {

			if (contentObj.has("data_center")) {
				editor.putString("evs_data_center", contentObj.getString("data_center"));
			} else {
				editor.putString("evs_data_center", "");
			}
			if (contentObj.has("sync_datacenter")) {
				editor.putString("sync_data_center", contentObj.getString("sync_datacenter"));
			} else {
				editor.putString("sync_data_center", "");
			}
			if (contentObj.has("idrive_sync_websock_server")) {
				editor.putString("syncWebSocketServerName", contentObj.getString("idrive_sync_websock_server"));
			} else {
				editor.putString("syncWebSocketServerName", "");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (contentObj.has("password")) {
			editor.putString("password", contentObj.getString("password"));
		}

		if (contentObj.has("media_center")) {
			editor.putString("media_center", contentObj.getString("media_center"));
		} else {
			editor.putString("media_center", "");
		}

		// isaccountempty is not set from the top-level reply here; the device loop sets it and
		// isbackup only when a device matches.
		editor.putBoolean("isbackup", false);
		editor.putBoolean("isbackupallfrag", false);
		editor.putString("keyForEncryption", contentObj.getString("userInfo"));

		editor.putString("IVValue", contentObj.getString("IVvalue"));

		editor.putString("syncEnabled", contentObj.getString("syncEnabled"));

		if (contentObj.has("idrive_sync_server_address")) {
			editor.putString("idrive_sync_server_address", contentObj.getString("idrive_sync_server_address"));
		} else {
			editor.putString("idrive_sync_server_address", "");
		}

		if (contentObj.has("websock_server")) {
			editor.putString("webSocketServerName", contentObj.getString("websock_server"));
		} else {
			editor.putString("webSocketServerName", "");
		}

		String idriveSyncUserName = contentObj.getString("idrivesync_username");
		editor.putString("idrivesync_username", idriveSyncUserName);
		String idriveSyncPassword = contentObj.getString("idrivesync_password");
		editor.putString("idrivesync_password", idriveSyncPassword);

		if (contentObj.has("pns_server")) {
			editor.putString("pns_server", contentObj.getString("pns_server"));
		} else {
			editor.putString("pns_server", "");
		}

		editor.putString("discountval", contentObj.getString("discountval"));
		editor.putString("accountCreation_date", contentObj.getString("accountCreation_date"));
		editor.putString("totalquota", contentObj.getString("totalquota"));
		editor.putString("usedquota", contentObj.getString("usedquota"));
		editor.putString("android_base64_key", contentObj.getString("android_base64_key"));
		editor.putString("optionid", contentObj.getString("optionid"));

		editor.putString("new_backup_approach_android", contentObj.has("new_backup_approach_android") ? contentObj.getString("new_backup_approach_android") : "no");

		editor.putString("new_backup_approach_date", contentObj.getString("new_backup_approach_date"));
		editor.putString("playtype", contentObj.getString("playtype"));
		editor.putString("typeofaccount", contentObj.getString("planCode"));
		editor.putString("enddate", contentObj.getString("enddate"));
		editor.putString("international_add_flag", contentObj.getString("international_add_flag"));

		// Queued before the preferences are applied. It uses the username from the reply, the
		// password typed in doInBackground, and the sync credentials just read.
		AppUtils.enqueueTransfer(context, username, password, idriveSyncUserName, idriveSyncPassword, null, null, null, null, null, null);

		// apply writes asynchronously, unlike the commit in saveDedupLogin.
		editor.apply();

		ArrayList<Hashtable<String, String>> devices = new ArrayList<Hashtable<String, String>>();
		if (contentObj.has("devices")) {
			JSONObject devicesObj = contentObj.getJSONObject("devices");
			JSONObject devicesValueObj = new JSONObject();
			devicesValueObj.put("devices", devicesObj);
			saveDeviceList(devicesValueObj.toString());
			// names() returns null for an empty object, and the loop condition checks for that.
			JSONArray deviceArray = devicesObj.names();
			for (int j = 0; deviceArray != null && j < deviceArray.length(); j++) {
				Hashtable<String, String> device = new Hashtable<String, String>();

				JSONObject deviceInfo = devicesObj.getJSONObject(deviceArray.getString(j));
				String Name = deviceInfo.getString("Name");
				String Type = deviceInfo.getString("Type");
				String advertising_Id = "";
				String Nickname = "";
				try {
					// A device without adid gets "NA", so it can match this device only through
					// its ReferencingFolder.
					if (deviceInfo.has("adid")) {
						advertising_Id = deviceInfo.getString("adid");
					} else {
						advertising_Id = "NA";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// A missing Nickname is only logged; it stays empty and is left out of the map
					// below.
					Nickname = deviceInfo.getString("Nickname");
				} catch (Exception e) {
					e.printStackTrace();
				}
				String ReferencingFolder = deviceInfo.getString("ReferencingFolder");
				String Identifier = deviceInfo.getString("Identifier");
				String BackupTime = "";
				if (Type.equalsIgnoreCase("INSTAGRAM") && deviceInfo.has("BackupTime")) {
					BackupTime = deviceInfo.getString("BackupTime");
				}
				if (Type.equalsIgnoreCase("FACEBOOK") && deviceInfo.has("BackupTime")) {
					BackupTime = deviceInfo.getString("BackupTime");
				}
				String FBStatus = "";
				if (Type.equalsIgnoreCase("FACEBOOK") && deviceInfo.has("FBStatus")) {
					FBStatus = deviceInfo.getString("FBStatus");
				}

				// A device counts as this one if its adid equals the identifier or its folder
				// contains it. For example, identifier "abc" matches ReferencingFolder
				// "/Pixel_abc/".
				if (advertising_Id.equals(Client_System_Info) || ReferencingFolder.contains(Client_System_Info)) {
					editor.putString("evsidentifier", Identifier);
					// An isEmpty value of "true" marks the account empty with backup off; any
					// other value marks it non-empty with backup on.
					if (deviceInfo.has("isEmpty") && deviceInfo.getString("isEmpty").equalsIgnoreCase("true")) {
						accountEmpty = true;
						editor.putBoolean("isaccountempty", true);
						editor.putBoolean("isbackup", false);
					} else {
						accountEmpty = false;
						editor.putBoolean("isaccountempty", false);
						editor.putBoolean("isbackup", true);
					}
					// The flags are committed first, then advertising_id is written with a
					// separate apply.
					editor.commit();
					editor.putString("advertising_id", advertising_Id);
					editor.apply();
				}
				device.put("Name", Name);
				device.put("Type", Type);
				// Devices without a nickname have no Nickname entry, so readers of the map must
				// handle a missing key.
				if (Nickname != null && !Nickname.equalsIgnoreCase("")) {
					device.put("Nickname", Nickname);
				}
				device.put("ReferencingFolder", ReferencingFolder);
				device.put("Identifier", Identifier);
				device.put("AdvertisingID", advertising_Id);
				if (Type.equalsIgnoreCase("FACEBOOK")) {
					device.put("BackupTime", BackupTime);
					device.put("FBStatus", FBStatus);
				}
				// On this path INSTAGRAM devices also keep BackupTime, unlike in saveDedupLogin.
				if (Type.equalsIgnoreCase("INSTAGRAM")) {
					device.put("BackupTime", BackupTime);
				}
				devices.add(device);
			}
			DeviceList.setDevices(devices);
		}
	}

	/**
	 * Stores the wrapped device JSON as a string under devicelist, written synchronously.
	 */
	private void saveDeviceList(String devicesList) {
		SharedPreferences sharedPreferences = AppPrefs.getPrefs();
		Editor editor = sharedPreferences.edit();
		editor.putString("devicelist", devicesList);
		editor.commit();
	}

	/**
	 * Reads the server name and credentials that saveDedupLogin committed just before calling
	 * createDefaultFolders, so it depends on that commit having finished. Any failure is only
	 * logged and null is returned.
	 */
	private InputStream openFolderCreationConnection(String deviceId, String[] deviceFolders) {
		SharedPreferences prefs = AppPrefs.getPrefs();
		String servername = prefs.getString("servername", "");
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");

		String url = "https://" + servername + "/sc/evs/createFolderMultiple";
		InputStream is = null;
		DataOutputStream wr = null;
		HttpsURLConnection connection = null;

		try {
			// Root path "/" and json=yes are fixed, and each folder adds its own foldername pair;
			// eight names give eight pairs.
			String urlParameters = "" + "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8") + "&p=" + URLEncoder.encode("/", "UTF-8") + "&json=yes";

			for (int i = 0; i < deviceFolders.length; i++) {
				urlParameters += "&foldername=" + URLEncoder.encode(deviceFolders[i], "UTF-8");
			}

			URL ServiceUrl = new URL(url);
			connection = (HttpsURLConnection) ServiceUrl.openConnection();
			// The certificate-related exceptions are turned into IOExceptions, but the outer catch
			// swallows them too, so the caller only ever sees null.
			try {
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getAppVersion(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Send request
			wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			is = connection.getInputStream();

			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		} catch (Exception e) {
			AppLogger.log(context, "In OTP -> OpenHttpConnectionForFoldersCreation(), Exception in Create default folder API call. Exception is :: " + AppUtils.exceptionToString(e));
			e.printStackTrace();
		}

		// Null on any failure; the caller has to check before reading.
		return is;
	}

	/**
	 * Runs on a new thread and is not awaited, so the login finishes and returns without waiting
	 * for folder creation or its outcome.
	 */
	private void createDefaultFolders(final String deviceUnqId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream inputStream = null;
				ByteArrayOutputStream baos = null;

				try {
					// The eight default folders requested for the matched device.
					String[] deviceFolders = { "Calendar", "Contacts", "Photos", "Videos", "Call Logs", "Other Files", "SMS", "Music" };
					inputStream = openFolderCreationConnection(deviceUnqId, deviceFolders);
					// A null stream means the request failed and the failure was already logged,
					// so nothing more is done.
					if (inputStream != null) {

						baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[8192];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) >= 0) {
							baos.write(buffer, 0, bytesRead);
						}
						byte[] resBuffer = baos.toByteArray();
						// The reply is decoded as UTF-8 and only logged; it does not affect the
						// login result.
						String result = new String(resBuffer, "UTF-8");
						AppLogger.log(context, "In OTP -> createDefaultFoldders(), Create default folder API call response :: " + result);
					}
				} catch (Exception e) {
				} finally {
					// Closes whatever was opened; failures while closing are only printed.
					try {
						if (inputStream != null) {
							inputStream.close();
						}
						if (baos != null) {
							baos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

}
