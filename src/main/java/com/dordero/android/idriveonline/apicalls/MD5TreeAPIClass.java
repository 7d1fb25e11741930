/*
 * Fetches the server's MD5 listing for one backup category and reconciles it with the local MD5
 * table. callMD5TreeAPI repeats makeHttpCallForMD5Tree until an attempt succeeds, three attempts
 * have run or setCancelled(true) is seen. Each attempt reads the saved credentials, posts them
 * through OpenHttpConnectionForMd5Tree, parses the XML reply and, on success, hands the entries to
 * insertListIntoDB. The attempt counter trails and the outcome apiResult are instance state shared
 * by every attempt, including the nested retry made after an invalid-server-address error. Most
 * account errors show a toast on the main thread and wipe local data through
 * Utility.deleteAlldata.
 */
package com.dordero.android.idriveonline.apicalls;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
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
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Make API call to get MD5 Tree
 */

public class MD5TreeAPIClass {

	private String TAG = MD5TreeAPIClass.class.getSimpleName();

	private String deviceName = null;

	private Context context;

	private SharedPreferences settings = null;

	/**
	 * Counts attempts over the life of the instance and is never reset, so once it reaches 3 a
	 * later callMD5TreeAPI call makes exactly one attempt.
	 */
	private int trails = 0;

	/**
	 * Volatile because another thread may set it through setCancelled. It is read only in the loop
	 * condition, so a request already running is not interrupted.
	 */
	private volatile boolean isCancelled = false;

	/**
	 * Bound to the main looper so toasts can be shown from whatever thread runs the attempts.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Outcome of the latest attempt: "SUCCESS", the server's error text, or a localized error
	 * message. It starts empty, so a first attempt that produces nothing counts as a failure.
	 */
	private String apiResult = "";

	public MD5TreeAPIClass(Context context) {
		this.context = context;
		deviceName = Utility.getdeviceModel_deviceId(context);
		settings = context.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
	}

	/**
	 * Blocks until done, and the do-while always makes at least one attempt. Example: three failed
	 * attempts leave trails at 3 and stop the loop, with apiResult holding the last error.
	 */
	public void callMD5TreeAPI(int category)

	{
		do {
			makeHttpCallForMD5Tree(category);
			trails++;
			AppLogger.log(context, TAG + ": MD5 Tree call apiResult = "
					+ apiResult);

			if (!apiResult.equalsIgnoreCase("SUCCESS")) {
				AppLogger.log(context, TAG
						+ ": MD5 Tree call failed for category = " + category
						+ " trails = " + trails);
			}

		} while (!(apiResult.equalsIgnoreCase("SUCCESS"))
				&& (trails < 3) && !isCancelled);
		/* for md5 tree retry count for is 3 for all categories */

	}

	/**
	 * Runs one attempt. Success, a server error and a network failure are all reported only
	 * through apiResult; every exception is caught here and nothing is thrown.
	 */
	private void makeHttpCallForMD5Tree(int category) {
		String pathOfMD5Tree = null;
		// Categories 1, 2, 6 and 7 map to folders under the device name; any other value requests
		// the root path "/".
		switch (category) {
		case 1:
			pathOfMD5Tree = "/" + deviceName + "/Photos";
			break;
		case 2:
			pathOfMD5Tree = "/" + deviceName + "/Videos";
			break;
		case 6:
			pathOfMD5Tree = "/" + deviceName + "/Music";
			break;
		case 7:
			pathOfMD5Tree = "/" + deviceName + "/Other Files";
			break;
		default:
			pathOfMD5Tree = "/";
		}

		Cursor md5table = null;

		// Stays zero when the table is empty, missing or the query throws. The cursor is closed
		// right after counting.
		int md5tableCount = 0; // local md5 from local DB
		try {
			md5table = Utility.get_filepath_checksumMD5table(context);
			if (md5table != null && md5table.getCount() > 0) {
				md5tableCount = md5table.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (md5table != null) {
				md5table.close();
			}
		}
		AppLogger.log(context, TAG + ": MD5 Tree call local_md5_count = "
				+ md5tableCount);

		// Missing preferences become empty strings, so the request is still sent and the server
		// decides.
		String uid = settings.getString("username", "");
		String password = settings.getString("password", "");
		String serverName = settings.getString("servername", "");

		String encryptedKey = settings.getString("encpassword", "");
		String encpvtKey = "";
		if (!encryptedKey.equalsIgnoreCase("")) {
			// decrypt the private key only when one is saved
			encpvtKey = Utility.getDecryptedPvtKey(context, "");
		}

		String md5TreeURL = "https://" + serverName
				+ "/sc/evs/getMD5Tree";

		InputStream in = null;
		try {
			in = OpenHttpConnectionForMd5Tree(md5TreeURL, uid, password,
					encpvtKey, pathOfMD5Tree, md5tableCount);

			// OpenHttpConnectionForMd5Tree returns null on any connection or certificate failure.
			// In that case apiResult keeps the value it held before this attempt.
			if (in != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				// Reads until read returns -1, so the whole body, gunzipped when needed, is
				// buffered before it is decoded as UTF-8.
				while ((read = in.read(buffer)) >= 0) {
					baos.write(buffer, 0, read);
				}

				byte[] allResponseByte = baos.toByteArray();
				String allResponseSt = new String(allResponseByte, "UTF-8");

				if (allResponseSt.trim().equals("")) {
					apiResult = context.getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				} else {
					XMLParser parser = new XMLParser(8, context);
					parser.parseDocument(allResponseSt);
					String response1 = parser.getResponse();
					AppLogger.log(context, TAG
							+ ": MD5 Tree call server response = " + response1);

					// On success the parsed entries, and the flag saying whether they carry MD5
					// data, go to insertListIntoDB. An exception thrown by that insert lands in
					// the generic catch below, after apiResult is already "SUCCESS".
					if (response1.equalsIgnoreCase("SUCCESS")) {
						apiResult = "SUCCESS";

						ArrayList<Hashtable<String, String>> totallist = parser
								.getTotalList();
						boolean apiTypeMd5 = parser.isApiTypeMd5();

						insertListIntoDB(totallist, apiTypeMd5);

					} else if (response1.equalsIgnoreCase("ERROR")) {
						// Any error text becomes apiResult. Most matched messages below also queue
						// a toast and clear local data, while unmatched ones only end the attempt
						// as a failure.
						String errorMsg = parser.getErrorMessage();
						apiResult = errorMsg;
						// The branches below mix exact case-insensitive matches, upper-cased
						// substring checks and case-sensitive substring checks, so the server text
						// must match in the form each branch tests.
						if (errorMsg.equalsIgnoreCase("invalid username or password")
								|| errorMsg.equalsIgnoreCase("INVALID PASSWORD")) {
							// revoke the credential if password changed
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											context,
											context.getResources()
													.getString(
															R.string.ERROR_PASSWORD_CHANGE),
											Toast.LENGTH_SHORT).show();

								}

							});
							// Runs at once on this thread, while the toast is only queued and
							// appears later on the main thread.
							Utility.deleteAlldata(context);
						} else if (errorMsg
								.toUpperCase()
								.contains(
										"ACCOUNT NOT YET CONFIGURED")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											context,
											context.getResources()
													.getString(
															R.string.accountnotyetconfigured),
											Toast.LENGTH_SHORT).show();
								}

							});
							Utility.deleteAlldata(context);

						} else if (errorMsg
								.contains("You are trying to access a cancelled account")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											context,
											context.getResources()
													.getString(
															R.string.try_to_access_cancelled_account),
											Toast.LENGTH_SHORT).show();

								}

							});
							Utility.deleteAlldata(context);

						} else if (errorMsg
								.toUpperCase()
								.contains("ACCOUNT IS BLOCKED")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											context,
											context.getResources()
													.getString(
															R.string.account_blocked),
											Toast.LENGTH_SHORT).show();

								}

							});
							Utility.deleteAlldata(context);

						} else if (errorMsg
								.equalsIgnoreCase("AUTHENTICATION FAILED")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											context,
											context.getResources()
													.getString(
															R.string.MSG_AUTHEHTICATION_FAILED),
											Toast.LENGTH_SHORT).show();

								}

							});
							Utility.deleteAlldata(context);

						} else if (errorMsg
								.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")
								|| (errorMsg
										.contains("Your account is temporarily unavailable"))) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											context,
											context.getResources()
													.getString(
															R.string.ERROR_ACCOUNT_MAINTENANCE),
											Toast.LENGTH_SHORT).show();

								}

							});
							Utility.deleteAlldata(context);
						} else if (errorMsg
								.toUpperCase()
								.contains(
										"INVALID SERVER ADDRESS")) {
							// This refreshes the server address and retries inside the same
							// attempt. The nested call counts against trails, and it overwrites
							// apiResult.
							getServerThreadCall();
							AppLogger.log(context,
									TAG + ": getServerThreadCall() called");
							// Example: with trails at 0, the nested call raises it to 1 and the
							// outer loop then raises it to 2, so only one more loop attempt
							// remains.
							if (trails < 3) {
								trails++;
								makeHttpCallForMD5Tree(category);
							}
						}
					} else {
						// A reply that is neither SUCCESS nor ERROR is treated like an empty one.
						apiResult = context.getResources().getString(
								R.string.ERROR_NO_RESPONSE);
					}
				}
			}

		}

		catch (IOException e) {
			// This IOException can only come from reading the stream, because
			// OpenHttpConnectionForMd5Tree catches its own. A "Connection refused" message is
			// mapped to the maintenance text.
			String msg = e.getMessage();
			AppLogger.log(context, "IOException while making MD5Tree API call:"
					+ e.getMessage());
			if (msg != null && msg.contains("Connection refused")) {
				apiResult = "ACCOUNT IS UNDER MAINTENANCE";

			} else {
				apiResult = context.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			// Any other exception is only logged and leaves apiResult as it was.
			AppLogger.log(context,
					"Exception while making MD5Tree API call:"
							+ Utility.getStackTrace(e));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Posts the form-encoded credentials and path, then returns the response stream, or null if
	 * any step throws an IOException.
	 */
	private InputStream OpenHttpConnectionForMd5Tree(String urlString,
			String uid, String pass, String pvtkey, String path,
			int local_md5count) {

		InputStream in = null;

		try {
			// Each value is URL-encoded so that characters such as & or = in a password cannot
			// split the form fields.
			String postData = "uid=" + URLEncoder.encode(uid, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(pass, "UTF-8")
					+ "&p=" + URLEncoder.encode(path, "UTF-8");

			// pvtkey is sent only when non-empty, which matches the caller decrypting it only when
			// an encrypted key is saved.
			if ((pvtkey != null) && !(pvtkey.isEmpty())) {
				postData = postData + "&pvtkey="
						+ URLEncoder.encode(pvtkey, "UTF-8");
			}

			URL url = new URL(urlString);

			HttpsURLConnection httpsConnection = (HttpsURLConnection) url
					.openConnection();
			try {
				// SSL socket factory set up from the app's certificate
				SSLSocketFactory sSLSocketFactory = Utility
						.getSSLSocketFactory_Certificate(context
								.getApplicationContext());
				httpsConnection.setSSLSocketFactory(sSLSocketFactory);
			} catch (CertificateException e3) {
				// Certificate setup failures become an IOException with a localized message; this
				// method's outer catch logs it and returns null.
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e3) {
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e3) {
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e3) {
				throw new IOException(context.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			httpsConnection.setRequestMethod("POST");
			// Asking for gzip pairs with the Content-Encoding check below, which wraps the stream
			// only when the server actually compressed it.
			httpsConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpsConnection.setRequestProperty("User-Agent", "IDriveOnline-Android"
					+ "(" + Utility.getVersionName(context) + ")");
			httpsConnection.setUseCaches(false);
			httpsConnection.setDoInput(true);
			httpsConnection.setDoOutput(true);
			try {
				DataOutputStream dos = new DataOutputStream(
						httpsConnection.getOutputStream());
				try {
					dos.writeBytes(postData);
					dos.flush();
				} finally {
					dos.close();
				}

				in = httpsConnection.getInputStream();
			} catch (IOException e) {
				// Disconnects before rethrowing, so a failed write or response does not keep the
				// connection open; the outer catch then turns the failure into a null result.
				httpsConnection.disconnect();
				throw e;
			}
			String encoding = httpsConnection.getContentEncoding();
			if(encoding !=null && encoding.equalsIgnoreCase("gzip")) {
				 in = new GZIPInputStream(in);
			}

		} catch (IOException ioe) {
			AppLogger.log(context, TAG + ":Exception while MD5Tree call: " + ioe.getMessage());
		}

		return in;
	}

	/**
	 * Reconciles the server entries with a new HashMapEntitiy. An entry whose MD5 is already
	 * listed under its folder is consumed from that list; any other entry is inserted into the
	 * local MD5 table.
	 */
	private void insertListIntoDB(
			ArrayList<Hashtable<String, String>> mergertotallist,
			boolean apitypemd5) {
		HashMapEntitiy hashMapEntity = new HashMapEntitiy();
		String filepath = "";
		String md5 = "";

		if (apitypemd5) {
			// Index 0 is skipped, so a list of size 0 or 1 inserts nothing.
			for (int i = 1; i < mergertotallist.size(); i++) // first entry is skipped
			{
				String commanpathMd5tree = "";

				Hashtable<String, String> mergertotallistHashTable = mergertotallist
						.get(i);

				md5 = mergertotallistHashTable.get("md5"); // get md5 from hashtable
				filepath = mergertotallistHashTable.get("file_path"); // get filepath from hash table

				// The folder is the part before the last "/". Example: "/Phone/Photos/a.jpg" gives
				// "/Phone/Photos", keyed as "/phone/photos". A path without "/" makes substring
				// throw, which ends the method.
				int backupPathIdx = filepath.lastIndexOf("/");
				commanpathMd5tree = filepath.substring(0, backupPathIdx); // save common path from server
				String commanpathMd5treeLower = commanpathMd5tree.toLowerCase(); // convert to lower case

				if ((hashMapEntity.conatainsCommonpath(commanpathMd5treeLower))) {
					ArrayList<String> listOfMd5commanpath = hashMapEntity
							.getMd5ChecklistForCommonPath(commanpathMd5treeLower);

					// The MD5 match is exact and case-sensitive, while the folder key is
					// lower-cased, so only folder names match regardless of case.
					int index = listOfMd5commanpath.indexOf(md5);
					if (index == -1) {
						// insert md5, file_path ,commanpathMd5tree to table

						Utility.insertDataToMd5InfoTable(filepath, md5,
								commanpathMd5tree, context);

					} else {
						// Each listed copy of a checksum matches at most one server entry. Further
						// server entries with the same MD5 in that folder are inserted.
						listOfMd5commanpath.remove(index);

						hashMapEntity.addToMd5ChecklistForCommonPath(
								commanpathMd5treeLower, listOfMd5commanpath);

						if (hashMapEntity
								.getMd5ChecklistForCommonPath(
										commanpathMd5treeLower).size() == 0) {
							// An emptied folder is dropped, so later entries in that folder go
							// straight to the insert branch.
							hashMapEntity
									.removeCommonpath(commanpathMd5treeLower);
						}

					}
				} else { // insert new data to md5 table

					Utility.insertDataToMd5InfoTable(filepath, md5,
							commanpathMd5tree, context);

				}
			}

			// After inserting, the maps are rebuilt from the whole local table. Each row records
			// its checksum-to-path pair in the backup map and adds its checksum to the list for
			// its lower-cased folder.
			Cursor md5table = null;
			try {

				md5table = Utility.get_filepath_checksumMD5table(context);
				if (md5table != null && md5table.getCount() > 0) {

					String md5filepath = "";
					String md5filecheckSum = "";
					String md5filecommanPath = "";
					if (md5table.moveToFirst()) {

						do {
							md5filepath = md5table.getString(
									md5table.getColumnIndex("md5filepath"))
									.toLowerCase();
							md5filecommanPath = md5table.getString(
									md5table.getColumnIndex("md5filecommonpath"))
									.toLowerCase();
							md5filecheckSum = md5table.getString(md5table
									.getColumnIndex("md5filechecksum"));

							hashMapEntity.addtomd5CheckBackupALL(
									md5filecheckSum, md5filepath);

							if (hashMapEntity
									.conatainsCommonpath(md5filecommanPath)) {
								ArrayList<String> newmd5checkListcommanpath = hashMapEntity
										.getMd5ChecklistForCommonPath(md5filecommanPath);
								newmd5checkListcommanpath
										.add(md5filecheckSum);

								hashMapEntity
										.addToMd5ChecklistForCommonPath(
												md5filecommanPath,
												newmd5checkListcommanpath);
							} else {
								ArrayList<String> newmd5checkListcommanpath = new ArrayList<String>();
								newmd5checkListcommanpath.add(md5filecheckSum);
								hashMapEntity
										.addToMd5ChecklistForCommonPath(
												md5filecommanPath,
												newmd5checkListcommanpath);
							}
						} while (md5table.moveToNext());
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (md5table != null) {
					md5table.close();
				}
			}

		} else {

			// For a non-MD5 list, the server entries are not read. Every checksum still listed
			// under a folder in hashMapEntity is deleted from the local table for that folder.
			if (hashMapEntity.getCommonpathMapSize() > 0) {
				Iterator<String> itr = hashMapEntity
						.getKeySetForCommonpathMap().iterator();
				while (itr.hasNext()) {
					String commanpath = itr.next();
					ArrayList<String> md5valueListForcommanpath = hashMapEntity
							.getMd5ChecklistForCommonPath(commanpath);

					for (String eachmd5 : md5valueListForcommanpath) {
						Utility.deleteMd5Table_commonpath(context, eachmd5,
								commanpath);
					}
				}
			}

		}

	}

	/**
	 * Holds the result of the most recent attempt, and is meaningful once callMD5TreeAPI returns.
	 */
	public String getApiResult() {
		return apiResult;
	}

	/**
	 * Takes effect only at the next check of the retry loop.
	 */
	public void setCancelled(boolean isCancelled) {
		this.isCancelled = isCancelled;
	}

	/**
	 * Asks HttpUtils for the server address using the stored credentials. The nested retry then
	 * rereads the "servername" preference.
	 */
	private void getServerThreadCall() {

		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		HttpUtils.getServerAddress(username, password, context, false);
	}

}
