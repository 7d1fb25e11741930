/*
 * Registers this device for push messages: it checks Google Play services, caches a registration
 * ID in shared preferences alongside the app's version code, and posts a new ID with the stored
 * account credentials to a backend over HTTPS. registerInBackground gets an ID from
 * GoogleCloudMessaging, sends it through sendRegisterationIdToServer, which reads the whole body
 * of the stream opened by httpConnectionRegister, and stores the ID only when the reply text
 * contains "success". getRegistrationId returns "" when nothing usable is stored, which tells the
 * caller to register again. Preferences are read from the same file that holds the login
 * credentials.
 */
package com.dordero.android.idriveonline.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dordero.android.idriveonline.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ConcurrentModificationException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmUtils {
	static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Request code for the resolution dialog, so an activity result with code 0 comes from that
	 * dialog's flow.
	 */
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 0;

	private static int isGooglePlayServicesAvailable(Context c) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c);
	}

	/**
	 * True only for SUCCESS; any other status gives false, even one the user could resolve.
	 */
	public static boolean checkGooglePlayServices(Context c) {
		return isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS;
	}

	public static void updateGooglePlayServices(Context c, Activity a) {
		int errCode = isGooglePlayServicesAvailable(c);
		// The dialog is shown only for errors the user can fix, such as an outdated Play services;
		// for other errors this method does nothing.
		if (errCode != ConnectionResult.SUCCESS
				&& GoogleApiAvailability.getInstance()
						.isUserResolvableError(errCode)) {
			Dialog errDialog = getErrDialog(errCode, a);
			errDialog.show();
		}
	}

	public static Dialog getErrDialog(int errCode, Activity a) {
		return GoogleApiAvailability.getInstance().getErrorDialog(
				a,
				errCode,
				REQUEST_CODE_RECOVER_PLAY_SERVICES);
	}

	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs = GcmUtils
				.getGcmSharedPreference(context);
		String registrationId = prefs.getString("gcmRenewalRegistrationId",
				"");
		// A whitespace-only stored ID counts as absent.
		if (registrationId.trim().equals("")) {
			return "";
		}
		// The default of Integer.MIN_VALUE never equals a real version code, so an ID saved
		// without a version is treated as stale.
		int registeredVersion = prefs.getInt("gcmAppVersion",
				Integer.MIN_VALUE);
		// After an app update the version code changes, so the cached ID is discarded and the
		// caller must register again.
		if (registeredVersion != getApplicationVersion(context)) {
			return "";
		}
		return registrationId;
	}

	/**
	 * Saves the ID with the current version code so getRegistrationId can later tell whether it is
	 * stale; returns false if the commit fails or throws ConcurrentModificationException.
	 */
	public static boolean setRegistrationId(Context context,
			String registrationId) {
		final SharedPreferences prefs = GcmUtils
				.getGcmSharedPreference(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gcmRenewalRegistrationId", registrationId);
		int appVersion = GcmUtils.getApplicationVersion(context);
		editor.putInt("gcmAppVersion", appVersion);
		boolean success = false;
		try {
			success = editor.commit();
		} catch (ConcurrentModificationException e) {
			success = false;
		}
		return success;
	}

	/**
	 * All network work runs on the calling thread, so this must not be called from the main
	 * thread; failures are only logged and nothing is stored.
	 */
	public static void registerInBackground(final Context context,
			GoogleCloudMessaging gcm, String id) {

		String registrationId = "";
		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(context);
			}
			registrationId = gcm.register(SENDER_ID);
			String result = sendRegisterationIdToServer(context, registrationId);
			// The match is a case-sensitive substring test; a failed request gives "", so the ID
			// is not saved and the next getRegistrationId still returns "".
			if (result.contains("success")) {
				setRegistrationId(context, registrationId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" when no stream could be opened, because reading the null stream throws and that
	 * is caught below.
	 */
	public static String sendRegisterationIdToServer(final Context context,
			final String regId) {
		String responseString = "";
		InputStream gcmJsonData = null;
		try {
			gcmJsonData = httpConnectionRegister(context, regId);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[8192];
			int len = -1;
			// read returns -1 only at end of stream, so zero-length reads just loop again.
			while ((len = gcmJsonData.read(buff)) >= 0) {
				baos.write(buff, 0, len);
			}
			byte[] outBuff = baos.toByteArray();
			responseString = new String(outBuff, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (gcmJsonData != null) {
				try {
					gcmJsonData.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return responseString;
	}

	/**
	 * Returns null when the request fails, including HTTP error statuses, for which getInputStream
	 * throws IOException.
	 */
	private static InputStream httpConnectionRegister(Context context,
			String registerId) {
		SharedPreferences sp = context.getSharedPreferences(
				"IDrivePrefFile", 0);
		String userName = sp.getString("username", "");
		String passWord = sp.getString("password", "");
		InputStream inputStream = null;
		URL registerURL = null;
		String epwd = sp.getString("encpassword", "");
		// The stored key is decrypted before sending; a null result is reset to "" so the check
		// below can skip the pvtkey field.
		if (epwd != null && !epwd.equalsIgnoreCase("")) {
			epwd = Utility.getDecryptedPvtKey(context, epwd);

		}
		if (epwd == null)
			epwd = "";
		try {
			String urlParameters = "username="
					+ URLEncoder.encode(userName, "UTF-8")
					+ "&"
					+ "password="
					+ URLEncoder.encode(passWord, "UTF-8")
					+ "&"
					+ "deviceId="
					+ URLEncoder.encode(Utility.getDeviceID(context), "UTF-8")
					+ "&"
					+ "clientMessagingToken="
					+ URLEncoder.encode(registerId, "UTF-8")
					+ "&"
					+ "clientType=" + URLEncoder.encode("ANDROID", "UTF-8");
			if (epwd != null && !epwd.equals("")) {
				urlParameters += "&" + "pvtkey=" + URLEncoder.encode(epwd, "UTF-8");
			}
			registerURL = new URL("https://www.cloudbackup.example/api/registerDevice");

			HttpsURLConnection con = (HttpsURLConnection) registerURL
					.openConnection();
			con.setRequestMethod("POST");
			// Asking for gzip means the body may come back compressed; it is unwrapped at the
			// Content-Encoding check below.
			con.setRequestProperty("Accept-Encoding", "gzip");

			con.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(context) + ")");
			con.setUseCaches(false);
			con.setDoInput(true);
			// Output must be enabled before getOutputStream, and writing the form body sends the
			// POST.
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			inputStream = con.getInputStream();

			String encodingHeader = con.getContentEncoding();
			if ((encodingHeader != null)
					&& (encodingHeader
							.equalsIgnoreCase("gzip"))) {

				inputStream = new GZIPInputStream(inputStream);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * Returns the "message" value, or "" if it is missing. On SUCCESS it also saves the session
	 * fields, and on ERROR it returns the "desc" text.
	 */
	private static String parseJsonData(String jdata, Context context) {
		String result = "";
		try {
			JSONObject jObject = new JSONObject(jdata);

			result = jObject.getString("message");
			// If any of the four keys below is missing, getString throws before anything is saved
			// and the result stays "SUCCESS".
			if (result.equalsIgnoreCase("SUCCESS")) {
				String session_id = jObject.getString("session_id");
				String stoken = jObject.getString("token");
				String evsServer = jObject.getString("evsServer");
				String shareUserName = jObject.getString("idrive_username");

				SharedPreferences prefs = context.getSharedPreferences(
						"IDrivePrefFile", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("sharesession", session_id);
				editor.putString("sharetoken", stoken);
				editor.putString("shareevsserver", evsServer);
				editor.putString("shareusername", shareUserName);
				editor.commit();

				// The returned array is discarded. The only effect is a JSONException when
				// "contents" is missing, after the preferences are already committed.
				jObject.getJSONArray("contents");

			} else if (result.equalsIgnoreCase("ERROR")) {
				String error = jObject.getString("desc");
				// For example, a desc of "INVALID PASSWORD FOR USER" becomes "invalid username or
				// password".
				if (error.contains("INVALID PASSWORD")) {
					result = "invalid username or password";
				} else {
					result = error;
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Looking up this app's own package should always succeed, so a failure is rethrown as an
	 * unchecked exception.
	 */
	public static int getApplicationVersion(Context context) {
		try {
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * Uses the same preferences file that holds the credentials read by httpConnectionRegister.
	 */
	public static SharedPreferences getGcmSharedPreference(Context context) {
		return context.getSharedPreferences(
				"IDrivePrefFile", 0);
	}
}
