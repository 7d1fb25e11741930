/*
 * Checks whether a device file is already stored on the server by posting a search request and
 * parsing the XML reply. callSearchFilesAPI runs up to two attempts of makeHttpCallForSearch. Each
 * attempt opens the request through OpenHttpConnectionForSearch and hands the stream to XMLParser.
 * On success it compares the returned checksum and size with the device file. Results stay in
 * instance fields read afterwards through getSearchResult and getoHashMapEntitiy, so
 * callSearchFilesAPI has to finish first. Server errors either call Utility.deleteAlldata after a
 * toast, refresh the server address and restart, or recreate the dedup bucket and search once
 * more.
 */
package com.dordero.android.idriveonline.apicalls;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.services.CreateBucketDedupClass;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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

public class SearchFilesForCCCSAPIClass {

	private String TAG = SearchFilesForCCCSAPIClass.class.getSimpleName();
	/**
	 * Each attempt rereads username, password, server name and device id from settings, so a value
	 * stored between attempts is used by the next request.
	 */
	private SharedPreferences settings = null,usersettings;
	private SharedPreferences.Editor editor;
	SharedPreferences.Editor edit;
	/**
	 * searchResult and trails are never reset by callSearchFilesAPI, so a second call on the same
	 * instance starts from the earlier status and attempt count.
	 */
	private String searchResult = "", isDedup = null, deviceIdbyServ = null;

	private Context context;
	
	/**
	 * Written only on a SUCCESS reply, a null stream or an unrecognised status; an ERROR reply
	 * leaves the value from an earlier attempt.
	 */
	private boolean isFileAlreadyExist = false;
	private HashMapEntitiy oHashMapEntitiy = null;
	private int trails = 0;
	private Handler handler = null;
		

	public SearchFilesForCCCSAPIClass(Context context) {
		this.context = context;
		settings = this.context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		editor = settings.edit();
		usersettings = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context),
				Context.MODE_PRIVATE);
		edit = usersettings.edit();
		// Read once here, so a later change to the dedup preference does not alter whether this
		// instance sends device_id.
		isDedup = settings.getString("dedup", "no");
		// Toast needs a thread with a Looper, so the error toasts are posted to this main-looper
		// handler and can be raised from a background thread.
		handler = new Handler(Looper.getMainLooper());
	}
	
	public boolean getSearchResult(){
		return isFileAlreadyExist;
	}

	/**
	 * Null until a SUCCESS reply has been parsed; later failures keep the last successful entity.
	 */
	public HashMapEntitiy getoHashMapEntitiy() {
		return oHashMapEntitiy;
	}
		
	/**
	 * The do-while body always runs once; from trails 0, a failure gives 1 and a second attempt,
	 * and a second failure gives 2 and stops the loop.
	 */
	public void callSearchFilesAPI(String searchData, String devicePath) {	
	
		// Retry the search once more if the first attempt did not succeed
		do {
			makeHttpCallForSearch(searchData, devicePath);
			trails++;
			if(!searchResult.equalsIgnoreCase("SUCCESS"))
			{
				AppLogger.log(context, TAG + ": search call failed for category = " + " trails = " + trails);
			}
						
		} while (!searchResult.equalsIgnoreCase("SUCCESS") && trails < 2);
	}
	
	private void makeHttpCallForSearch(String searchData, String devicePath) {
		
		String userName = settings.getString("username", "");
		String pwd = settings.getString("password", "");
		String servername = settings.getString("servername", "");
		deviceIdbyServ = settings.getString("device_id_byserver", "");
		String searchURL = ServerCallsList.prefixHTTPS + servername
				+ ServerCallsList.EVSSearchFilesCall;
		
		InputStream httpcon_input = null;
		
		try {
			// The call passes the literal "xml" as the mode and searchData as the xml argument, so
			// the body carries searchData in p and "xml" in searchkey.
			httpcon_input = OpenHttpConnectionForSearch(context, searchURL,
					userName, pwd, "xml", searchData, isDedup,
					deviceIdbyServ);
			if (httpcon_input != null) {
				XMLParser parser = new XMLParser(24, context);
				parser.parseDocument(httpcon_input);
				String temp = parser.getResponse();

				// Drops the last character, e.g. a 9-character searchData gives its first 8; the
				// lowercased result is the lookup key. This runs before the status check, so an
				// empty searchData throws StringIndexOutOfBoundsException into the catch below and
				// the attempt counts as failed.
				String searchCriteria = searchData.substring(0,
						(searchData.length() - 1));
			
				if (temp.equalsIgnoreCase("SUCCESS")) {
					searchResult = "SUCCESS";
				
					oHashMapEntitiy = parser.getHashMapEntity();
				
					isFileAlreadyExist = Utility.isFileAlreadyBackedUp(devicePath,
							oHashMapEntitiy.getBothChksumandActualSizeofImage(searchCriteria.toLowerCase()));
					
				} else if (temp.equalsIgnoreCase("ERROR")) {
					// From here searchResult holds the server's error text, never SUCCESS, so the
					// loop retries while attempts remain; the cases match that text exactly or by
					// substring, some ignoring case and some not.
					searchResult = parser.getErrorMessage();
					if (searchResult
							.equalsIgnoreCase("invalid username or password")
							|| searchResult
									.equalsIgnoreCase("INVALID PASSWORD")) 
					{
						// The toast runs asynchronously on the main thread; Utility.deleteAlldata
						// below does not wait for it.
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context,
										context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE),
										Toast.LENGTH_SHORT).show();
							}
						});
						
						Utility.deleteAlldata(context);
					
					} else if (searchResult.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, context.getResources()
										.getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT)
										.show();
							}
						});
						
						Utility.deleteAlldata(context);
					} else if (searchResult.contains("You are trying to access a cancelled account")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, context.getResources()
										.getString(R.string.try_to_access_cancelled_account),
										Toast.LENGTH_SHORT).show();
							}
						});
						
						Utility.deleteAlldata(context);
					} else if (searchResult.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(context,
										context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT)
										.show();
							}
						});
					
						Utility.deleteAlldata(context);
					} else if (searchResult
							.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, context.getResources()
										.getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT)
										.show();
							}
						});
						
						Utility.deleteAlldata(context);
					} else if (searchResult
							.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")
							|| searchResult
									.contains("Your account is temporarily unavailable")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, context.getResources()
										.getString(R.string.ERROR_ACCOUNT_MAINTENANCE),
										Toast.LENGTH_SHORT).show();
							}
						});
					
						Utility.deleteAlldata(context);
					}
					
					else if (searchResult.toUpperCase().contains("INVALID SERVER ADDRESS")) {

						// Refreshes the server address, then, while attempts remain, counts the
						// restart in the trails counter shared with the current loop and restarts
						// the whole retry loop.
						getServerThreadCall();

						// Example: an invalid address on the first attempt raises trails to 1, the
						// nested attempt brings it to 2, and on return the outer loop adds one,
						// ending at 3 with no further attempt unless the nested call hits this
						// branch again.
						if (trails < 2) {
							trails++;
							callSearchFilesAPI(searchData, devicePath);
						}

					}
					
					else if(searchResult.toUpperCase().contains("INVALID DEVICE ID") && isDedup.equalsIgnoreCase("yes")) {
						AppLogger.log(context, TAG + "INVALID DEVICE ID");
						CreateBucketDedupClass oClass = new CreateBucketDedupClass();
			 			
			 			searchResult = oClass.createBucketDedup(context, false);
			 			
			 			// The placeholder is set before the repeated search so searchResult is not
			 			// left as SUCCESS if the nested call never overwrites it, e.g. on a null
			 			// stream; the nested call does not touch trails, so it is a request beyond
			 			// the loop's two.
			 			if (!searchResult.equalsIgnoreCase("SUCCESS")) {
							searchResult = "error in serach call";
							
						} else {
							searchResult = "error in serach call";
							makeHttpCallForSearch(searchData,devicePath);
						}
					}
				
			
				} else {
		
					isFileAlreadyExist = false;
				}
			} else {
	
				isFileAlreadyExist = false;
			}
		}
		catch (Exception e) {
			// Any exception ends the attempt without changing searchResult, so the loop counts it
			// as a failure unless an earlier call set SUCCESS.
			AppLogger.log(context, "Exception while making Search API call:"
					+ e.getMessage());
			e.getStackTrace();
		} finally {
			// Closes the stream on every path; nested calls close their own streams in their own
			// finally.
			if (httpcon_input != null) {
				try {
					httpcon_input.close();
					httpcon_input = null;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
			
	}
	
	/**
	 * Returns the response stream, or null when encoding, TLS setup or the request fails; the
	 * caller owns and closes it.
	 */
	private InputStream OpenHttpConnectionForSearch(Context mContext, String urlString,
			String username, String password, String mode, String xml,
			String isDeviceDedup, String device_id_by_server) {
		InputStream in = null;
		try {
			String data = null;

			data = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(xml, "UTF-8")+"&searchkey="
					+ URLEncoder.encode(mode, "UTF-8");

			// Matching ignores case, so "YES" also adds device_id.
			if (isDeviceDedup.equalsIgnoreCase("yes")) {
				data += ("&device_id=" + URLEncoder.encode(device_id_by_server,
						"UTF-8"));
			}
		
			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			try {
				// The four certificate-setup exceptions become an IOException with a localized
				// message, which the catch at the bottom logs before null is returned.
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));
			} catch (CertificateException e) {
				
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
			
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
			
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");

			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(mContext) + ")");

			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

		
			DataOutputStream wr = new DataOutputStream(
					conn.getOutputStream());
			
			// writeBytes keeps only the low byte of each char; the body is already URL-encoded
			// ASCII, so nothing is lost.
			wr.writeBytes(data);
			wr.flush();
			wr.close();
			wr = null;
			in = conn.getInputStream();
			// HttpsURLConnection.getInputStream throws IOException on HTTP error statuses, which
			// ends in the catch below. The stream is wrapped in GZIPInputStream only when the
			// server reports gzip encoding.
			String encoding = conn.getContentEncoding();
		
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
		
				in = new GZIPInputStream(in);
			}
		
		} catch (IOException e) {
			AppLogger.log(mContext, "SearchFilesAPIClass: Exception while SearchFilesAPI call: "
					+ e.getMessage());
		}
	
		return in;
	}

	/**
	 * Asks HttpUtils.getServerAddress for the account's server using the stored credentials; does
	 * nothing when context is null.
	 */
	private void getServerThreadCall() {
		if (context != null) {
			String userName = settings.getString("username", "");
			String pwd = settings.getString("password", "");

			HttpUtils.getServerAddress(userName, pwd, context, false);
		}
	}

}
