package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.idriveonline.DeviceList;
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
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to parse devicelist response and fetch JSON response
 */

public class GetEVSDeviceListClass {
	// shared preference object
	SharedPreferences preferences = null;
	SharedPreferences.Editor editor = null;
	boolean isFromListing = false;
	boolean isFromLogin = false;
	Context context;

	public GetEVSDeviceListClass(Context _context, boolean isList,
			boolean isComffromLogin) {
		// initialize variables
		context = _context;
		preferences = _context.getSharedPreferences(
				"IDrivePrefFile", 0);
		editor = preferences.edit();
		isFromListing = isList;
		isFromLogin = isComffromLogin;
	}

	/**
	 * <P>
	 * Fetches the device list from the server and parses it. If the server
	 * address is reported invalid, the address is refreshed and the listing is
	 * requested again.
	 * </P>
	 */
	public String getDeviceList() {
		String Result = null, private_key = "";
		String server_address = "";
		InputStream is = null;
		ByteArrayOutputStream bArrOutStream = null;

		// to get the required parameters from shared preferences

		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");

		String encpassword = preferences.getString(
				"encpassword", "");
		if (!encpassword.equalsIgnoreCase("")) {
			// the private key is encrypted, we have to decrypt it
			private_key = Utility.getDecryptedPvtKey(context, encpassword);
		} else {
			private_key = encpassword;
		}
		server_address = preferences.getString("servername",
				server_address);

		if (server_address.equalsIgnoreCase("")) {
			String return_str = HttpUtils.getServerAddress(username, password,
					context, false);
			if (return_str.equalsIgnoreCase("SUCCESS")) {
				server_address = preferences.getString("servername",
						server_address);
			} else {
				Result = context.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
				return Result;
			}
		}
		try {
			is = OpenHttpConnectionForRootListing(
					"https://app.vendor.example/appjsp/DeviceListNew.jsp",
					username, password, private_key, server_address,
					isFromLogin);
			// to keep the data coming from server
			bArrOutStream = new ByteArrayOutputStream();

			// to hold the data received from server
			byte buf[] = new byte[8192];
			int len;
			while ((len = is.read(buf)) >= 0) {
				bArrOutStream.write(buf, 0, len);
			}
			// converting data into string
			byte[] data = bArrOutStream.toByteArray();

			String dataFromServer = new String(data, "UTF-8");

			if (dataFromServer.equals("")) {
				Result = context.getResources()
						.getString(R.string.ERROR_NO_RESPONSE);
			} else {
				Result = parseResponse_Devicelist(dataFromServer); // response
																	// parsing
																	// method

				if (!Result.equalsIgnoreCase("SUCCESS")) {
					if (Result.contains("INVALID SERVER ADDRESS")) {
						String return_str = HttpUtils.getServerAddress(
								username, password, context, false);
						if (return_str.equalsIgnoreCase("SUCCESS")) {
							// retry the listing with the refreshed address
							Result = getDeviceList();
						} else {
							Result = context.getResources().getString(
									R.string.ERROR_NO_RESPONSE);
						}
					}
				}
			}
		} catch (IOException ex) {
			String Msg = ex.getMessage();
			if (String.valueOf(Msg).contains("Connection refused")) {
				Result = "ACCOUNT IS UNDER MAINTENANCE";
			} else if (String.valueOf(Msg).contains(context.getResources().getString(
					R.string.server_error_no_network))) {
				Result = context.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			} else {
				Result = context.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception ex) {
			Result = context.getResources().getString(
					R.string.ERROR_EXCEPTION);
		} finally {
			// releasing the resources
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return Result;
	}

	/**
	 * <P>
	 * Parses the device list JSON response
	 * </P>
	 * 
	 * @param dataFromServer
	 */
	private String parseResponse_Devicelist(String dataFromServer) {
		String response = "";
		try {
			// JSON response
			JSONObject json = new JSONObject(dataFromServer);
			ArrayList<Hashtable<String, String>> alist_device = new ArrayList<Hashtable<String, String>>();

			// get unique id
			String android_id = Utility.getDeviceID(context);

			String message = "";
			if (json.has("devices")) {
				// get JSONObject devices
				JSONObject jsondevices = json.getJSONObject("devices");
				// add "devices" to empty object so later can be passed on for
				// device folder http request
				JSONObject emptyobj = new JSONObject();
				emptyobj.put("devices", jsondevices);

				// store the emptyobj in shared pref.
				storeDeviceListInPreferences(emptyobj.toString());

				// loop to store all devices
				JSONArray names = jsondevices.names();
				for (int x = 0; x < names.length(); x++) {
					// store each device in the hashtable and store them in
					// arrayList object
					Hashtable<String, String> ht_device = new Hashtable<String, String>();

					JSONObject jsonObject = jsondevices.getJSONObject(names
							.getString(x));

					// put each entry to hash table
					String name = jsonObject.getString("Name");
					String type = jsonObject.getString("Type");
					String refFolder = jsonObject
							.getString("ReferencingFolder");
					String identifier = jsonObject
							.getString("Identifier");
					String adid_str = "";
					try {
						if (jsonObject.has("adid")) {
							adid_str = jsonObject.getString("adid");
						} else {
							adid_str = "NA";
						}
						
						
					} catch (Exception e) {
						e.printStackTrace();
						adid_str = "";
					}
					// backup time for facebook and instagram, status for facebook
					String backuptime = "";
					String fbstatus="";
					
					if (type.equalsIgnoreCase("INSTAGRAM")) {
						if(jsonObject.has("BackupTime"))
							backuptime = jsonObject.getString("BackupTime");
					}
					
					if (type.equalsIgnoreCase("FACEBOOK")) {
						if(jsonObject.has("BackupTime"))
							backuptime = jsonObject.getString("BackupTime");
					}
					if (type.equalsIgnoreCase("FACEBOOK")) {
						if(jsonObject.has("FBStatus"))
							fbstatus = jsonObject.getString("FBStatus");
						}
					
					
					// check if the current device saved in the account
					// comparing current id with the device name or folder name
					if (adid_str.equals(android_id)
							|| refFolder.contains(android_id)) {

						// save the device identifier
						editor.putString("evsidentifier",
								identifier);
						// an empty free account may not send isEmpty in the response
						if (jsonObject.has("isEmpty")) {
							String isempty = jsonObject
									.getString("isEmpty");
							if (isempty.equalsIgnoreCase("true")) {
								// account is empty now backup the files

								editor.putBoolean("isaccountempty",
										true);
								editor.putBoolean("isbackup", false);

								editor.commit();
							} else {
								editor.putBoolean("isaccountempty",
										false);
								editor.putBoolean("isbackup", true);
							}

						} else {

							editor.putBoolean("isaccountempty", false);
							editor.putBoolean("isbackup", true);
						}

						editor.putString("advertising_id", adid_str);
						editor.apply();
					}
					// put each entry to hash table
					ht_device.put("Name", name);
					ht_device.put("Type", type);
					ht_device.put("ReferencingFolder", refFolder);
					ht_device.put("Identifier", identifier);
					ht_device.put("AdvertisingID", adid_str);
					if (type.equalsIgnoreCase("FACEBOOK")) {
						ht_device.put("BackupTime", backuptime);
						ht_device.put("FBStatus", fbstatus);
					}
					if (type.equalsIgnoreCase("INSTAGRAM")) {
						ht_device.put("BackupTime", backuptime);
					}
					// add hash table to list
					alist_device.add(ht_device);
				}

				// sending list returned to set in DeviceList
				DeviceList.setDeviceList(alist_device);

				// when not coming from login, link the device in the background
				if (!isFromLogin) {
					Utility.setLogout(false);
					Runnable runnable2 = new Runnable() {
						public void run() {
							LinkDevice();
						}
					};
					Thread thread2 = new Thread(runnable2);
					thread2.start();

				}

				message = "SUCCESS";
				return message;
			} else if (json.has("res")) {
				if (json.getString("res").equalsIgnoreCase(
						"FAIL")) {
					message = json.getString("desc"); // get the
														// message
				}
			}
			return message;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Requests the device list over https
	 * 
	 * @param urlString
	 * @param _username
	 * @param _password
	 * @param _privatekey
	 * @param server_address
	 * @param nofolder
	 * @return InputStream
	 * @throws IOException
	 */
	private InputStream OpenHttpConnectionForRootListing(
			String urlString, String _username, String _password,
			String _privatekey, String server_address, boolean nofolder)
			throws IOException {
		String device_model = Build.MODEL;
		SharedPreferences rootlistpref = context.getSharedPreferences(
				"IDrivePrefFile", 0);
		String identifier = rootlistpref.getString(
				"evsidentifier", "");
		// get advertising id
		String advertising_id = Utility.getAdvertisingIdFromDevice(context);

		try {
			// HTTPS Post content structure

			String post_content = "username="
					+ URLEncoder.encode(_username, "UTF-8") + "&password="
					+ URLEncoder.encode(_password, "UTF-8") + "&Type="
					+ URLEncoder.encode("android", "UTF-8") + "&" + "Identifier="
					+ URLEncoder.encode(identifier, "UTF-8") + "&" + "Name="
					+ URLEncoder.encode(device_model, "UTF-8") + "&" + "Calendar="
					+ URLEncoder.encode("yes", "UTF-8") + "&" + "osType="
					+ URLEncoder.encode("Android", "UTF-8") + "&" + "android_folders="
					+ URLEncoder.encode("yes", "UTF-8") + "&" + "idriveServerAddress="
					+ URLEncoder.encode(server_address, "UTF-8") + "&android_id="
					+ advertising_id;

			if (_privatekey != null && !_privatekey.equals("")) {
				// if private key exist pass it or pass empty
				post_content += "&pvtkey="
						+ URLEncoder.encode(_privatekey, "UTF-8");
			} else {
				post_content += "&pvtkey=" + URLEncoder.encode("", "UTF-8");
			}

			if (nofolder == true) {
				post_content += "&" + "no_folder="
						+ URLEncoder.encode("yes", "UTF-8");
			}

			post_content += "&" + "json=yes";

			// Open url connection
			URL url = new URL(urlString);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();

			// tls certificate setup
			try {
				connection
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(context
										.getApplicationContext()));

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

			// set header property
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// now create output stream
			DataOutputStream dataoutputstream = new DataOutputStream(
					connection.getOutputStream());
			dataoutputstream.writeBytes(post_content);
			dataoutputstream.flush();
			dataoutputstream.close();

			InputStream inStream = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();

			// check if its gzipped
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {

				inStream = new GZIPInputStream(inStream);

			}

			// return inputstream
			return inStream;
		} catch (IOException ioe) {
			// get error message
			String msg = ioe.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(
						context.getResources().getString(
								R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * <P>
	 * This is to store device list response in Preferences
	 * </P>
	 * 
	 */
	private void storeDeviceListInPreferences(String deviceListString) {
		editor.putString("devicelist", deviceListString);
		editor.commit();
	}

	// links this device to the account when auto backup is enabled
	private String LinkDevice() {

		// result to hold the result of server response(success/failure)
		String result = "";
		// username to hold user credentials
		String username;
		// Password to hold user credentials
		String password;

		// shared pref.
		SharedPreferences preference;
		preference = context.getSharedPreferences(
				"IDrivePrefFile", 0);
		username = preference.getString("username", "");
		password = preference.getString("password", "");

		// to fetch encrypted private key from shared pref.
		String privatekey = preference.getString(
				"encpassword", "");
		String isAutoBackUpEnabled = preference.getString(
				"syncEnabled", "");

		// by default dedup is off
		String dedup = preference.getString("dedup", "no");

		String current_device = preference.getString("current_device",
				"");

		// only link when auto backup is enabled, otherwise return empty result
		if (isAutoBackUpEnabled.endsWith("YES")) {
			// get device id
			String android_id = Utility.getDeviceID(context
					.getApplicationContext());

			// if encrypted private key is not empty, that time only decrypt it
			if (!privatekey.equalsIgnoreCase("")) {
				privatekey = Utility.getDecryptedPvtKey(
						context.getApplicationContext(), privatekey);
			}

			InputStream is = null;
			ByteArrayOutputStream bArrOutStream = null;
			try {
				// opens connection for link and unlink
				is = OpenHttpConnectionForLinkUnlink(
						"https://app.vendor.example/appjsp/Link.jsp",
						username, password, android_id, dedup, current_device);

				// taken the output stream
				bArrOutStream = new ByteArrayOutputStream();

				// storing the data in byte array
				byte buf[] = new byte[8192];
				int len;
				while ((len = is.read(buf)) >= 0) {
					bArrOutStream.write(buf, 0, len);
				}

				byte[] data = bArrOutStream.toByteArray();

				// converting the output string
				String dataFromServer = new String(data, "UTF-8");

				// failure if data is empty
				if (dataFromServer.trim().equals("")) {
					result = context.getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				} else {
					JSONObject json_response = new JSONObject(dataFromServer);
					// got success response go
					if (json_response.getString("message")
							.equalsIgnoreCase("SUCCESS")) {
						result = "SUCCESS";
						// set up the flag as device is linked
						SharedPreferences.Editor editor = preference.edit();
						editor.putString("islinked", "y");
						editor.commit();

						IDriveApplication.enterBackground();
					} else {
						// failure
						result = json_response.getString("desc");

					}
				}
			} catch (IOException ioe) {
				// get error message
				String msg = ioe.getMessage();
				if (String.valueOf(msg).contains("Connection refused")) {
					result = "ACCOUNT IS UNDER MAINTENANCE";
				} else {
					result = context.getResources().getString(
							R.string.server_error_connection_msg);
				}

			} catch (Exception ex) {
				// catch exception found
				result = context.getResources().getString(
						R.string.ERROR_EXCEPTION);
			} finally {
				// release the streams
				try {
					is.close();
					bArrOutStream.close();
				} catch (Exception e) {
				}

			}

		}

		return result;
	}

	/**
	 * Open http connection for link and unlink
	 * 
	 * @param urlString
	 * @param _username
	 * @param _password
	 * @param _android_id
	 * @param dedup
	 * @param current_device
	 * @return InputStream
	 * @throws IOException
	 */
	private InputStream OpenHttpConnectionForLinkUnlink(String urlString,
			String _username, String _password, String _android_id,
			String dedup, String current_device) throws IOException {
		try {
			// HTTPS Post content structure
			String device_model = Build.MODEL;

			String post_content = "username="
					+ URLEncoder.encode(_username, "UTF-8") + "&"
					+ "password=" + URLEncoder.encode(_password, "UTF-8")
					+ "&" + "device_id="
					+ URLEncoder.encode(_android_id, "UTF-8") + "&"
					+ "device_type=" + URLEncoder.encode("5", "UTF-8") + "&"
					+ "app_type=" + URLEncoder.encode("I", "UTF-8");
			if (dedup.equalsIgnoreCase("yes")) {
				String device_name = "";
				// device name is the part before the last underscore
				if (current_device.contains("_")) {
					int index = current_device.lastIndexOf("_");
					device_name = current_device.substring(0, index);
				}
				post_content += "&" + "device_name="
						+ URLEncoder.encode(device_name, "UTF-8");
			} else {
				post_content += "&" + "device_name="
						+ URLEncoder.encode(device_model, "UTF-8");
			}
			// Open url connection
			URL url = new URL(urlString);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();

			try {
				connection
						.setSSLSocketFactory(Utility
								.getSSLSocketFactory_Certificate(context
										.getApplicationContext()));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getResources().getString(
						R.string.client_certificate_exception));
			} catch (CertificateException e) {
				throw new IOException(context.getResources().getString(
						R.string.client_certificate_exception));
			}

			// set header property
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// write post content in output stream
			DataOutputStream dataoutputstream = new DataOutputStream(
					connection.getOutputStream());
			dataoutputstream.writeBytes(post_content);
			dataoutputstream.flush();
			dataoutputstream.close();

			InputStream inStream = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();

			// check if its gzipped
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {

				inStream = new GZIPInputStream(inStream);

			}

			// return inputstream
			return inStream;
		} catch (IOException ioe) {
			// get error message
			String msg = ioe.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(
						context.getResources().getString(
								R.string.server_error_connection_msg));
			}
		}

	}
}
