/*
 * Runs a file search on the account server for one media category and keeps the parsed result and
 * a status string for the caller. callSearchFilesAPI drives the attempts through
 * makeHttpCallForSearch, which builds a folder path from the category and the dedup setting, posts
 * a form request through OpenHttpConnectionForSearch and parses the XML reply. Credentials, server
 * name and server device id are read from shared preferences at each attempt. searchResult, trails
 * and oHashMapEntitiy are instance state shared by these methods, so callers should read
 * getSearchResult and getoHashMapEntitiy after callSearchFilesAPI returns. Private helpers can
 * also register the device bucket, publish the device list and create default folders on the
 * server on a background thread.
 */
package com.dordero.android.idriveonline.apicalls;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.services.CreateBucketDedupClass;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilesAPIClass {

/**
 * Prefix for every AppLogger line written from the search path.
 */
private String TAG = SearchFilesAPIClass.class.getSimpleName();
	

	private Context context ;
	/**
	 * Global preferences holding username, password, server name, dedup flag and the
	 * server-assigned device id; every request method reads its values from here at call time.
	 */
	private SharedPreferences settings = null;
	private SharedPreferences.Editor editor;
	private SharedPreferences usersettings;
	SharedPreferences.Editor edit;
	/**
	 * Read once in the constructor with a default of "no"; only a case-insensitive "yes" switches
	 * paths to the dedup layout and adds device_id to the request.
	 */
	private String isDedup = null;
	private String deviceIdbyServ = null;
	private String deviceName = null;
	/**
	 * Starts empty, so a first attempt that throws inside makeHttpCallForSearch leaves a value
	 * other than SUCCESS and the loop retries.
	 */
	private String searchResult = "";
	/**
	 * Set only on a SUCCESS reply; a later failed attempt on the same instance leaves the previous
	 * entity in place.
	 */
	private HashMapEntitiy oHashMapEntitiy = null;
	/**
	 * Attempt counter shared by the retry loop and the invalid-server branch; nothing here resets
	 * it, so both draw on the same limit of two.
	 */
	private int trails = 0;
	/**
	 * Volatile so that setCancelled called from another thread is seen by the loop condition in
	 * callSearchFilesAPI.
	 */
	private volatile boolean isCancelled = false;
	/**
	 * Bound to the main looper so Toasts posted from the worker thread that runs the search are
	 * shown on the UI thread.
	 */
	private Handler handler = null;
	
	
	 /**
	  * Loads both preference files, caches the dedup flag and the device folder name, and creates
	  * the main-thread handler; later changes to the dedup preference are not seen by this
	  * instance.
	  */
	 public SearchFilesAPIClass(Context context){
		this.context = context;
		
		settings = context.getSharedPreferences("IDrivePrefFile", 0);
		editor = settings.edit();
		
		usersettings = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
		edit = usersettings.edit();
		isDedup = settings.getString("dedup", "no");
		deviceName = Utility.getdeviceModel_deviceId(context);
		handler = new Handler(Looper.getMainLooper());
	}

	 
	 public String getSearchResult() {
		return searchResult;
	}
	 
	 public HashMapEntitiy getoHashMapEntitiy() {
		return oHashMapEntitiy;
	}

	/**
	 * Always makes at least one attempt, then repeats while the result is not SUCCESS, fewer than
	 * two attempts have been counted and no cancel was requested. Cancelling only stops further
	 * attempts and does not interrupt a request already running.
	 */
	public void callSearchFilesAPI(int type) {
		
		do {
			
			makeHttpCallForSearch(type);
			// Counted after the call, so with a fresh instance the check below allows exactly one
			// retry (trails 1 < 2) and stops after the second (2 < 2 is false).
			trails++;
			if (!searchResult.equalsIgnoreCase(
					"SUCCESS")) {
				AppLogger.log(context,
						TAG + ": search call failed for category = "
								+ (type) + " trails = " + trails);
			}

		} while (!searchResult.equalsIgnoreCase(
				"SUCCESS")
				&& trails < 2 && !isCancelled);
		
	}
	


	/**
	 * Chooses path and search key by category, performs one request and maps the reply onto
	 * searchResult. Exceptions are logged and swallowed, leaving searchResult as it was before
	 * this attempt.
	 */
	private void makeHttpCallForSearch(final int type) {

		InputStream in=null;
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String server_name = settings.getString("servername",
				"");
		// Refreshed on every attempt so a device id saved by bucket creation in the meantime is
		// sent on the retry.
		deviceIdbyServ  = settings.getString("device_id_byserver", "");
		
		String Url = "https://"
				+ server_name + "/sc/evs/searchFiles";
		
		
		
		String searchKey = "*.*";
		String path = "/Videos";
		// Example: type 2 with dedup "no" and a device folder named D gives path "/D/Videos"; with
		// dedup "yes" it gives "/Videos". Music and other files use the key "*" instead of "*.*",
		// and any unlisted type such as 3 searches "/" with "*.*".
		switch (type) {
		
		case 1://Photos
			if (isDedup.equalsIgnoreCase("yes")) {
				path = "/Photos";
			} else {
				path = "/" + deviceName + "/Photos";
			}
			searchKey = "*.*";
			
			break;
		case 2://videos
			if (isDedup.equalsIgnoreCase("yes")) {
				path = "/Videos";
			} else {
				path = "/" + deviceName + "/Videos";
			}
			searchKey = "*.*";
			
			
			break;
			
		case 6://music
			if (isDedup.equalsIgnoreCase("yes")) {
				path = "/Music";
			} else {
				path = "/" + deviceName + "/Music";
			}
			searchKey = "*";
			
			break;
		
		
		case 7://other
			if(isDedup.equalsIgnoreCase("yes")){
				path = "/Other Files";
			} else {
				path = "/" + deviceName + "/Other Files";
			}
			searchKey = "*";
			break;
			
			
		default:
			path = "/";
			searchKey = "*.*";
			
			break;
		}
		
		try
		{
			
			 in = OpenHttpConnectionForSearch(context, Url, username, password, searchKey, path, isDedup, deviceIdbyServ);
			// A null stream means the connection helper caught an IOException, including HTTP
			// error statuses, so it is reported as no response.
			if (in!=null) {
				
				XMLParser parser = new XMLParser(24, context);
				parser.parseDocument(in);
				
				String result = parser.getResponse();
				
				// Only this branch stores the parsed entity. Any reply other than SUCCESS or ERROR
				// falls through to the no-response message.
				if(result.equalsIgnoreCase("SUCCESS")){
					
					oHashMapEntitiy = parser.getHashMapEntity();
					searchResult = "SUCCESS";

				} else if (result.equalsIgnoreCase("ERROR")) {

					String ERROR_MESSAGE = parser.getErrorMessage();

					// The raw server message becomes the status, so callers see it unless a branch
					// below overwrites searchResult.
					searchResult = ERROR_MESSAGE;

					// The checks differ: some are exact case-insensitive matches, some uppercase
					// contains checks and some case-sensitive contains checks, so a change in the
					// server wording can move a message into another branch or into none.
					if (ERROR_MESSAGE.equalsIgnoreCase("invalid username or password")
							|| ERROR_MESSAGE.equalsIgnoreCase("INVALID PASSWORD")) {

						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(
										context,
										context.getResources()
												.getString(R.string.ERROR_PASSWORD_CHANGE),
										Toast.LENGTH_SHORT).show();
							}
						});
						// The Toast runs later on the main thread, while the stored data is
						// deleted right away on this thread, so the Toast may appear after the
						// deletion.
						Utility.deleteAlldata(context);

					} else if (ERROR_MESSAGE.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(
										context,
										context.getResources()
												.getString(R.string.accountnotyetconfigured),
										Toast.LENGTH_SHORT).show();
							}
						});
						Utility.deleteAlldata(context);
					} else if (ERROR_MESSAGE
							.contains("You are trying to access a cancelled account")) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(
										context,
										context.getResources()
												.getString(R.string.try_to_access_cancelled_account),
										Toast.LENGTH_SHORT).show();
							}
						});
						
						Utility.deleteAlldata(context);
					} else if (ERROR_MESSAGE.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(
										context,
										context.getResources()
												.getString(R.string.account_blocked),
										Toast.LENGTH_SHORT).show();
							}
						});
						Utility.deleteAlldata(context);
					} else if (ERROR_MESSAGE.equalsIgnoreCase("AUTHENTICATION FAILED")) {

						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(
										context,
										context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED),
										Toast.LENGTH_SHORT).show();
							}
						});
						Utility.deleteAlldata(context);

					}  else if (ERROR_MESSAGE.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")
							|| ERROR_MESSAGE
									.contains("Your account is temporarily unavailable")) {

						handler.post(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(
										context,
										context.getResources()
												.getString(R.string.ERROR_ACCOUNT_MAINTENANCE),
										Toast.LENGTH_SHORT).show();
							}
						});
						Utility.deleteAlldata(context);
					} else if (ERROR_MESSAGE.toUpperCase().contains("INVALID SERVER ADDRESS")) {

						// Refreshes the server address with the stored credentials. The retry
						// below re-reads servername from preferences at its start, so it uses
						// whatever value is stored by then.
						getServerThreadCall();
						AppLogger.log(context, TAG
								+ ": getServerThreadCall() called");
						// Shares the attempt budget with the outer loop; the nested
						// callSearchFilesAPI call also runs its own do-while, and the outer loop
						// checks the same counter when it resumes.
						if (trails < 2) {
							trails++;
							callSearchFilesAPI(type);
						}

					} else if (ERROR_MESSAGE.toUpperCase().contains("INVALID DEVICE ID")) {

						// Only the dedup layout sends device_id, so only then is the bucket
						// recreated; otherwise searchResult keeps the server message.
						if (isDedup.equalsIgnoreCase("yes")) {
							AppLogger.log(context, TAG + "INVALID DEVICE ID");
							CreateBucketDedupClass bucketclass = new CreateBucketDedupClass();
							String CreateBucketresult = bucketclass.createBucketDedup(context, false);
							searchResult = "error in serach call";
							if (!CreateBucketresult.equalsIgnoreCase("SUCCESS")) {
								searchResult = "error in serach call";
							} else {
								// Retries once the bucket exists, and this nested call overwrites
								// searchResult with its own outcome.
								makeHttpCallForSearch(type);
							}
						}

					}
					
				} else {
					searchResult = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}
			
				
			} else {
				searchResult = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}
				
			
		} catch (Exception e) {
			
			AppLogger.log(context, "Exception while making Search API call:"
					+ Utility.getStackTrace(e));
			e.getStackTrace();
		}
		finally
		{
			// Closes the stream, which may be the gzip wrapper; closing it also closes the
			// connection stream underneath.
			try {
				if (in != null) {
					in.close();

				}

			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		
	}//End of makeHttpCallForSearch()...
	
	

	/**
	 * Returns the reply body, or null when any IOException occurs, including the certificate setup
	 * errors that are rethrown as IOException and caught again below. Example body: path "/Other
	 * Files" with key "*" encodes to "p=%2FOther+Files&searchkey=*" after the uid and pwd fields.
	 */
	private InputStream OpenHttpConnectionForSearch(Context context, String urlString,
			String uid, String pwd, String searchKey, String path,
			String dedupLevel, String deviceId) {
		InputStream response = null;
		try {
			String content = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&p="
					+ URLEncoder.encode(path, "UTF-8") + "&searchkey="
					+ URLEncoder.encode(searchKey, "UTF-8");

			// device_id is sent only for dedup accounts, matching the bucket-relative paths chosen
			// by the caller.
			if (dedupLevel.equalsIgnoreCase("yes")) {
				content += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			}

			URL url = new URL(urlString);
			// The cast requires an https URL, which the callers always build.
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			
			try {
				
				// Installs the app's socket factory before any request settings. Each of the four
				// checked exceptions from building it becomes an IOException carrying the
				// localized certificate error text.
				SSLSocketFactory factory = Utility.getSSLSocketFactory_Certificate(context.getApplicationContext());
				connection.setSSLSocketFactory(factory);	    
				
				
				} catch (CertificateException ex) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException ex) {
					throw new IOException(context.getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				} catch (KeyStoreException ex) {
					throw new IOException(context.getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				} catch (KeyManagementException ex) {
					throw new IOException(context.getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				}
			
			// Set up the initial connection
						connection.setRequestMethod("POST");
				
						connection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded;charset=UTF-8");
						connection.setRequestProperty("Accept-Encoding", "gzip");
						connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
								+ Utility.getVersionName(context) + ")");
						connection.setUseCaches(false);
			
			connection.setDoInput(true);
			connection.setDoOutput(true);

			// Writing the body opens the request; the stream is closed before getInputStream so
			// the full form is sent first.
			DataOutputStream dos_activation = new DataOutputStream(
					connection.getOutputStream());
			dos_activation.writeBytes(content);
			dos_activation.flush();
			dos_activation.close();
			
			// Throws IOException for HTTP error statuses, so the caller then gets null instead of
			// an error body.
			response = connection.getInputStream();

			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {

				// Decompresses only when the server says the body is gzip, since gzip was
				// requested but is not guaranteed.
				response = new GZIPInputStream(response);

			}
			

		} catch (IOException e) {
			

			AppLogger.log(context,
					"SearchFilesAPIClass: Exception while SearchFilesAPI call: "
							+ e.getMessage());


		}

		return response;

	}
	
	
	

	/**
	 * Takes effect at the next loop check in callSearchFilesAPI; a request already running is not
	 * aborted.
	 */
	public void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}
	
	
	/**
	 * Skipped when no context is held; passes the stored credentials to
	 * HttpUtils.getServerAddress.
	 */
	private void getServerThreadCall() {

		if (context != null) {
			HttpUtils.getServerAddress(settings.getString("username", ""),
					settings.getString("password", ""), context, false);

		}

	}

	/**
	 * Registers this device's bucket and returns the server's message, or an empty string when
	 * reading or JSON parsing fails. On SUCCESS with a contents array it rebuilds the device list
	 * from every entry whose nick_name is not the text "null".
	 */
	private String createBucket() {

		String result = "";

		String server_name = settings.getString("servername", "");
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String encpassword = settings.getString("encpassword", "");
		String deviceUniqueId = Utility.getDeviceID(context);
		String OS = Build.MODEL;

		String apicall = "/sc/evs/createBucket";

		String server_url = "https://" + server_name + apicall;

		ArrayList<Hashtable<String, String>> deviceList = new ArrayList<Hashtable<String, String>>();
		try {
		InputStream response = makeHttpConnectionForCreateBucket(server_url, username, password,
					deviceUniqueId, OS, encpassword);

			ByteArrayOutputStream responseString = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int byteRead = 0;

			// Reads until read returns -1 so the whole reply is collected before parsing.
			while ((byteRead = response.read(buffer)) >= 0) {
				responseString.write(buffer, 0, byteRead);
			}
			byte[] responseBy = responseString.toByteArray();
			String responseStr = new String(responseBy);
			JSONObject jobj = new JSONObject(responseStr);

			String message = jobj.getString("message");
			result = message;
			if (message.equalsIgnoreCase("SUCCESS")) {
				if (jobj.has("contents")) {
					JSONArray contentsArray = jobj.getJSONArray("contents");

					if (contentsArray != null)
						for (int i = 0; i < contentsArray.length(); i++) {
							Hashtable<String, String> hashItem = new Hashtable<String, String>();
							JSONObject obj = contentsArray.getJSONObject(i);
							ContentValues values = new ContentValues();

							String nick_name = obj.getString("nick_name");
							if (!nick_name.equalsIgnoreCase("null")) {
								String uniqueId = obj.getString("uniqueId");

								String device_id = obj.getString("device_id");
								String server_root = obj.getString("server_root");
								String bucket_ctime = obj.getString("bucket_ctime");

								// Example: nick_name "Tab" and uniqueId "u1" give "/Tab_u1/".
								String referencingFolder = "/" + nick_name + "_" + uniqueId + "/";

								// The entry whose uniqueId matches this device supplies the server
								// device id used by later searches, and only that entry triggers
								// default folder creation.
								if (uniqueId.equals(deviceUniqueId)) {
									editor.putString("device_id_byserver", device_id);
									editor.putString("current_device", nick_name + "_" + uniqueId);
									// commit writes synchronously so the new device id is stored
									// before the folder request reads preferences.
									editor.commit();

									createDefaultFoldders(device_id, "android");
								}

								hashItem.put("Name", nick_name);
								hashItem.put("Nickname", nick_name);
								hashItem.put("ReferencingFolder", referencingFolder);
								hashItem.put("Identifier", uniqueId);
								hashItem.put("DeviceUniqueId", device_id);
								hashItem.put("ServerRootId", server_root);
								hashItem.put("BucketCreationTime", bucket_ctime);
								deviceList.add(hashItem);
							}
						}

					// Published only when the reply has a contents array; a SUCCESS reply without
					// one leaves the previous list in place.
					DeviceList.setDeviceList(deviceList);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;

	}
	

	/**
	 * The parameters are reused: os carries the model name sent as nick_name, device_id is sent as
	 * unique_id, and pvtKey is sent as-is. Returns null on any IOException after printing its
	 * stack trace.
	 */
	private InputStream makeHttpConnectionForCreateBucket(final String urlStr,
			final String uid, final String pwd, final String device_id,
			final String os, final String pvtKey) {
		InputStream response = null;

		try {

			// location is sent as an empty value, bucket_type is fixed to "R", and json=yes asks
			// for the JSON reply that createBucket parses.
			String content = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&pvtkey="
					+ URLEncoder.encode(pvtKey, "UTF-8") + "&os="
					+ URLEncoder.encode("android", "UTF-8") + "&location="
					+ URLEncoder.encode("", "UTF-8") + "&nick_name="
					+ URLEncoder.encode(os, "UTF-8") + "&bucket_type="
					+ URLEncoder.encode("R", "UTF-8") + "&json=yes&unique_id="
					+ URLEncoder.encode(device_id, "UTF-8");

			URL url = new URL(urlStr);
			
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			
			try {
				
				SSLSocketFactory factory = Utility.getSSLSocketFactory_Certificate(context.getApplicationContext());
				connection.setSSLSocketFactory(factory);	    
				
				
				} catch (CertificateException ex) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException ex) {
					throw new IOException(context.getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				} catch (KeyStoreException ex) {
					throw new IOException(context.getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				} catch (KeyManagementException ex) {
					throw new IOException(context.getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				}
			
			connection.setRequestMethod("POST");
			// No Content-Type header is set here, unlike the search request.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);

			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream dos_activation = new DataOutputStream(
					connection.getOutputStream());
			dos_activation.writeBytes(content);
			dos_activation.flush();
			dos_activation.close();

			response = connection.getInputStream();

			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {

				response = new GZIPInputStream(response);
			}

			

		} catch (IOException e1) {

			// The exception is rebuilt, caught and printed at once, so nothing is thrown to the
			// caller, which receives null.
			String message = e1.getMessage();
			if (message != null)
				try {
					throw new IOException(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
			else
				try {
					throw new IOException(context.getResources().getString(
							R.string.server_error_connection_msg));
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return response;
	}


	/**
	 * Runs the folder creation request on a new thread so createBucket does not wait for it. The
	 * reply is read fully and then dropped, and every exception inside the thread is swallowed.
	 */
	private void createDefaultFoldders(final String deviceId, final String os) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				InputStream in = null;
				String rawData = null;
				ByteArrayOutputStream outputStream = null;
				try {
					// Eight default folders, each sent as its own foldername field.
					String osArray[] = { "Calendar",
							"Contacts", "Photos", "Videos",
							"Call Logs", "Other Files",
							"SMS", "Music" };

					in = OpenHttpConnectionForFoldersCreation(deviceId, osArray);

					if (in != null) {

						int bufferSize = 1024 * 8;
						outputStream = new ByteArrayOutputStream();
						byte[] contents = new byte[bufferSize];
						int bytesRead = 0;

						// Stops on a read of 0 or -1; the stream and buffer are closed in finally.
						while ((bytesRead = in.read(contents)) > 0) {
							outputStream.write(contents, 0, bytesRead);
						}
						contents = outputStream.toByteArray();
						rawData = new String(contents, "UTF-8");

					}

				} catch (Exception e) {

				}

				finally {
					try {
						if (in != null) {
							in.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

		}).start();

	}
	
	/**
	 * Builds a createFolderMultiple request under the root path for the given server device id and
	 * returns the reply stream, or null after printing any exception.
	 */
	private InputStream OpenHttpConnectionForFoldersCreation(final String deviceId, final String[] foldername) {
		String server_name = settings.getString("servername", "");
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");

		String pvtKey = settings.getString("encpassword", "");

		// A stored key is decrypted first; an empty key is left empty and the pvtkey field is then
		// not sent.
		if (!pvtKey.equalsIgnoreCase("")) {

			pvtKey = Utility.getDecryptedPvtKey(context, pvtKey);
		}

		
		// Url String
		String apicall = "/sc/evs/createFolderMultiple";

		String server_url = "https://" + server_name + apicall;
		
		
		InputStream response = null;
		try {
			String content = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8")
					+ "&device_id=" + URLEncoder.encode(deviceId, "UTF-8")
					+ "&p=" + URLEncoder.encode("/", "UTF-8")
					+ "&json=yes";

			// Repeats the foldername parameter once per name; for example "Call Logs" is appended
			// as "&foldername=Call+Logs".
			for (int i = 0; i < foldername.length; i++) {
				content += "&foldername="
						+ URLEncoder.encode(foldername[i], "UTF-8");
			}
			if (pvtKey.length() > 0) {
				content += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}

			URL url = new URL(server_url);
			
			
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			
			try {
				
				SSLSocketFactory factory = Utility.getSSLSocketFactory_Certificate(context.getApplicationContext());
				connection.setSSLSocketFactory(factory);	    
				
				
				} catch (CertificateException ex) {
				throw new IOException(context.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException ex) {
					throw new IOException(context.getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				} catch (KeyStoreException ex) {
					throw new IOException(context.getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				} catch (KeyManagementException ex) {
					throw new IOException(context.getApplicationContext().getResources()
							.getString(R.string.client_certificate_exception));
				}
			
			// Set up the initial connection
						connection.setRequestMethod("POST");
						
						connection.setRequestProperty("Accept-Encoding", "gzip");
						connection.setUseCaches(false);
							
						connection.setDoInput(true);
						connection.setDoOutput(true);

			DataOutputStream dos_activation = new DataOutputStream(
					connection.getOutputStream());
			dos_activation.writeBytes(content);
			dos_activation.flush();
			dos_activation.close();

			response = connection.getInputStream();

			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {

				// Same gzip handling as the other requests: wrapped only when the response is
				// marked gzip.
				response = new GZIPInputStream(response);
			}
			

		} catch (Exception e) {

			e.printStackTrace();
		}
		return response;

	}
	
	
}
