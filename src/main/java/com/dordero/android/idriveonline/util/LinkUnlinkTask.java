/*
 * Links or unlinks the current device on the server when syncing is enabled, and records a
 * successful link locally. run calls makeServerCall and discards its result. makeServerCall reads
 * credentials and device settings from preferences, picks the endpoint from _mode, and uses
 * OpenHttpConnectionForLinkUnlink to post the form and get the response. The device name and ID
 * that get posted depend on the dedup preference and on the flags set by the constructors. The
 * endpoint check uses equals, so only the exact LINK_MODE value links and any other mode string
 * unlinks.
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

public class LinkUnlinkTask implements Runnable {
	private String _mode;
	private Context myCon;
	/**
	 * These are public and non-final, so reassigning them changes how every instance compares its
	 * mode.
	 */
	public static String LINK_MODE = "LINK_MODE";
	public static String UNLINK_MODE = "UNLINK_MODE";
	private String device_name = "";
	private String device_id = "";
	private boolean isToUpdateNickname = false;
	private boolean isFromUpdateDeviceID = false;
	
	public LinkUnlinkTask(String mode, Context context){
		_mode = mode;
		myCon = context;
	}
	
	/**
	 * With updateNickName true, an account with dedup set to "yes" posts device_name together with
	 * nickUpdate=YES, and the given device_id is posted as the ID.
	 */
	public LinkUnlinkTask(String mode, Context context, String device_name, String device_id, boolean updateNickName){
		_mode = mode;
		myCon = context;
		this.device_name = device_name;
		isToUpdateNickname = updateNickName;
		this.device_id = device_id;
	}
	
	/**
	 * With updateDeviceID true, the given device_id replaces the ID from Utility.getDeviceID in
	 * the posted form.
	 */
	public LinkUnlinkTask(String mode, Context context, String device_id, boolean updateDeviceID){
		_mode = mode;
		myCon = context;
		isFromUpdateDeviceID = updateDeviceID;
		this.device_id = device_id;
	}

	@Override
	public void run() {
			// The returned text is not kept, so callers only see the effects on preferences and
			// application state.
			makeServerCall();
	}
	
	// links or unlinks this device on the server; returns SUCCESS or an error text
		String makeServerCall() {
			String strResult="";

			SharedPreferences pref = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
			String strus = pref.getString("username", "");
			String strpwd = pref.getString("password", "");		
			String strsyncEnabled =  pref.getString("syncEnabled", "");
			String deduplication_flag = pref.getString("dedup", "no");
			String current_device_name = pref.getString("current_device", "");
			
			// Any value ending in YES passes. Otherwise no request is made and the result stays
			// empty.
			if(strsyncEnabled.endsWith("YES")) {
				String strurl = null;
				// get uuid of device
				String deviceid = Utility.getDeviceID(myCon);
				String strdeviceid = deviceid;
				
				// The given ID is used only when it differs from the stored one and the update
				// flag is set; when the two match, the value is the same either way.
				if(!deviceid.equalsIgnoreCase(device_id)) {
					if(isFromUpdateDeviceID)
						strdeviceid = device_id;
				}
		
				if (_mode.equals(LINK_MODE)) {
					strurl = "https://service.example/appjsp/deviceLink.jsp";
				} else {
					strurl = "https://service.example/appjsp/deviceUnlink.jsp";
				}
				InputStream in = null;			
				ByteArrayOutputStream bao = null;
				try {
					in = OpenHttpConnectionForLinkUnlink(strurl, strus, strpwd, strdeviceid, deduplication_flag, current_device_name);
					bao = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int size;
					while ((size = in.read(buf)) >= 0) {
					     bao.write(buf, 0, size);
					}
					String text = new String(bao.toByteArray(), "UTF-8");
					if(text.trim().equals("")) {
						strResult = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
					else {
						JSONObject jobj = new JSONObject(text);
						String message = jobj.getString("message");
						// Both fields are required: a reply missing either one throws
						// JSONException and ends in ERROR_EXCEPTION, even when message is SUCCESS.
						String desc = jobj.getString("desc");
						// Only a successful link records islinked=y and calls enterBackground; an
						// unlink changes no local state here. commit writes synchronously.
						if (_mode.equalsIgnoreCase(LINK_MODE)) {
							if ((message.equalsIgnoreCase("SUCCESS"))){
								SharedPreferences.Editor e = pref.edit();
								e.putString("islinked", "y");
								e.commit();
								IDriveApplication.enterBackground();
							}
						}
						strResult = (message.equalsIgnoreCase("SUCCESS") ? message : desc);
					}
				} catch (ClientProtocolException e) {
					strResult = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
				} catch (IOException e) {
					// Other I/O failures leave strResult empty, the same as when sync is disabled.
					if (String.valueOf(e.getMessage()).contains("Connection refused")) {
						strResult = "ACCOUNT IS UNDER MAINTENANCE";
					}
				} catch (Exception e) {
					strResult = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
				} finally {
					try {
						in.close();
						bao.close();
					} catch (Exception ee) {
					}
				}
			}
			return strResult;
		}

		/**
		 * Builds the form with a fixed device_type of 5 and app_type of I, then appends
		 * device_name and device_id by case. With dedup "yes" and a nickname update, it sends the
		 * given name plus nickUpdate=YES. With dedup and no update, it sends the stored name cut
		 * before its last underscore (for example "Pixel_7_ab12" gives "Pixel_7"), and sends
		 * nothing if there is no underscore. Without dedup, it sends Build.MODEL. The ID is
		 * device_id when isFromUpdateDeviceID is set or a nickname is sent, and strdeviceid
		 * otherwise.
		 */
		private InputStream OpenHttpConnectionForLinkUnlink(String strurl, String strus, String strpwd, String strdeviceid, String deduplicationFlag, String deviceName) throws IOException {
			InputStream in = null;

			try {
				String data = "username=" + URLEncoder.encode(strus, "UTF-8") + "&password=" + URLEncoder.encode(strpwd, "UTF-8") + "&device_type=" + URLEncoder.encode("5", "UTF-8") + "&app_type=" + URLEncoder.encode("I", "UTF-8");

				if(isFromUpdateDeviceID) { 
					if(deduplicationFlag.equalsIgnoreCase("yes")) {
						if(isToUpdateNickname) {
							data += "&device_name=" + URLEncoder.encode(device_name, "UTF-8")+ "&device_id=" + URLEncoder.encode(device_id, "UTF-8");
							data += "&nickUpdate=YES";
							
						}else {
							if(deviceName.contains("_"))
								data += "&device_name=" + URLEncoder.encode(deviceName.substring(0, deviceName.lastIndexOf("_")), "UTF-8") + "&device_id=" + URLEncoder.encode(device_id, "UTF-8");
						}
					} else {
						data += "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&device_id=" + URLEncoder.encode(device_id, "UTF-8");
					}
				}else {
					if (deduplicationFlag.equalsIgnoreCase("yes")) {
						if(isToUpdateNickname) {
							data += "&device_name=" + URLEncoder.encode(device_name, "UTF-8") + "&device_id=" + URLEncoder.encode(device_id, "UTF-8");
							data += "&nickUpdate=YES";
						} else {
							if(deviceName.contains("_"))
								data += "&device_name=" + URLEncoder.encode(deviceName.substring(0, deviceName.lastIndexOf("_")), "UTF-8")+ "&device_id=" + URLEncoder.encode(strdeviceid, "UTF-8");
						}
					} else {
						data += "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&device_id=" + URLEncoder.encode(strdeviceid, "UTF-8");
					}
				}
				
				// creating obj of the supplied url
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
				oStream.writeBytes(data);
				oStream.flush();
				oStream.close();

				in = httpsurlConn.getInputStream();    //read the request results

				// check for gzip compression
				String contentEncoding = httpsurlConn.getContentEncoding();
				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
			} catch (IOException e) {
				// An IOException with no message makes this return a null stream. The caller's
				// in.read then throws NullPointerException, which is reported as ERROR_EXCEPTION.
				String errorMsg = e.getMessage();
				if (errorMsg != null)
					throw new IOException(errorMsg);
				else
					return in;
			}

			return in;
		}
}
