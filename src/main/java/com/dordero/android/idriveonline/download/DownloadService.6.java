package com.dordero.android.idriveonline.download;

import android.app.IntentService;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.calllogs.CallLogParser;
import com.dordero.android.idriveonline.phone.CalendarInfo;
import com.dordero.android.idriveonline.sms.SMSInfo;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.CalendarXMLParser;
import com.dordero.android.idriveonline.util.SmsXmlParser;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Restores calendar events, call logs and SMS from XML files fetched by downloadXML, and downloads
 * photos as one zip. The isCancelled flag is volatile so a change made on another thread is seen
 * by the loop on the worker thread.
 */
public class DownloadService extends IntentService {
	private SharedPreferences settings;
	private Context mContext;
	private String strRestoreStatus = "";
	private Hashtable<String, CalendarInfo> calendarEventList;
	private List<String> eventid_arraylist;
	private volatile boolean isCancelled = false;
	private Handler handler;

	/**
	 * Returns "SUCCESS", "FAIL" when cancelled, or downloadXML's own result when the download did
	 * not succeed.
	 */
	private String restoreCalenderEvents(String serverfilename,
			String strServer, String strUserName, String encryptionType,
			String folderPath, String deviceId) {

		String result = "";

		// Settings are loaded lazily, because this method may run before they are set elsewhere.
		if (settings == null) {
			settings = this.getSharedPreferences("IDrivePrefFile", 0);
		}

		result = downloadXML(serverfilename, strServer, strUserName,
				encryptionType, folderPath, deviceId);
		AppLogger.log(mContext, "restoreCalenderEvents ::downloadXML result ::"
				+ result);

		if (result.equalsIgnoreCase("SUCCESS")) {
			try {

				calendarEventList = new Hashtable<String, CalendarInfo>();
				eventid_arraylist = new ArrayList<String>();

				Cursor managedCursor = null;
				CalendarXMLParser handler = new CalendarXMLParser(null);

				File calenderFile = new File(folderPath + "/"
						+ serverfilename);

				if (calenderFile.exists()) {

					AppLogger.log(mContext,
							"restoreCalenderEvents ::calenderFile exists");

					handler.parseDocument(calenderFile);
				}

				calendarEventList = handler.getCalendar_Events();

				eventid_arraylist = handler.getcal_event_info();

				// With the "dedup" preference set to "yes", deduplication applies only when the
				// server's device id equals deviceId. Otherwise it applies when folderPath
				// contains this device's model and id string.
				boolean dedup = settings.getString("dedup", "no")
						.equalsIgnoreCase("yes") ? settings.getString(
						"device_id_byserver", "").equalsIgnoreCase(deviceId)
						: folderPath.contains(Utility
								.getdeviceModel_deviceId(mContext)) ? true
								: false;

				if (dedup) {
					try {

						managedCursor = getCalendarManagedCursor(
								new String[] { "_id" }, "deleted!=1", "events");

						if (managedCursor != null) {

							if (managedCursor.moveToFirst()) {

								do {
									// A String argument selects List.remove(Object), so this drops
									// the first matching id rather than an index. Only ids that
									// are missing on the device are left to restore.
									eventid_arraylist.remove(managedCursor
											.getString(0));
								} while ((managedCursor.moveToNext()));
								managedCursor.close();
							}
						}

						// Reminder ids are removed from the same list, so an id present in either
						// table is skipped.
						managedCursor = getCalendarManagedCursor(
								new String[] { "_id" }, "deleted!=1",
								"reminders");

						if (managedCursor != null) {
							if (managedCursor.moveToFirst()) {
								do {
									eventid_arraylist.remove(managedCursor
											.getString(0));
								} while ((managedCursor.moveToNext()));
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (managedCursor != null) {
							managedCursor.close();
						}
					}
				}

				if (eventid_arraylist.size() > 0) {
					int arraysize = eventid_arraylist.size();

					for (int i = 0; i < arraysize; i++) {

						// Checked before each event. On cancel, events already restored stay and
						// the downloaded file and folder are not deleted.
						if (isCancelled) {
							AppLogger
									.log(mContext,
											"restoreCalenderEvents ::isCancelled ::FAIL");
							return "FAIL";
						}

						restoreEvent(calendarEventList
								.get(eventid_arraylist.get(i)));
					}
				}
				// Cleanup runs only for paths containing "Calendar". It deletes both the XML file
				// and the whole folder.
				if (folderPath.indexOf("Calendar") != -1) {
					try {
						calenderFile.delete();
					} catch (Exception e) {
						AppLogger
								.log(mContext,
										"restoreCalenderEvents ::Exception 1 ::"
												+ Utility
														.getStackTrace(e));
						e.printStackTrace();
					}

					try {
						deleteRecursive(new File(folderPath));

					} catch (Exception e) {
						AppLogger
								.log(mContext,
										"restoreCalenderEvents ::Exception 2 ::"
												+ Utility
														.getStackTrace(e));
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				AppLogger.log(mContext,
						"restoreCalenderEvents ::Exception 3 ::"
								+ Utility.getStackTrace(e));

			}
			// Exceptions in the block above are only logged. Once the download succeeded, this
			// still reports SUCCESS.
			return "SUCCESS";
		} else {
			AppLogger.log(mContext,
					"restoreCalenderEvents ::result in else block ::" + result);
			return result;
		}
	}

	private String restoreCallLogs(String serverfilename, String strServer,
			String strUserName, String encryptionType, String folderPath,
			String deviceId) {
		String result = "";

		result = downloadXML(serverfilename, strServer, strUserName,
				encryptionType, folderPath, deviceId);
		AppLogger.log(mContext, "restoreCallLogs ::downloadXML result ::"
				+ result);

		if (result.equalsIgnoreCase("SUCCESS")) {
			try {

				CallLogParser parser = new CallLogParser();
				parser.parseXML(mContext, folderPath + "/"
						+ serverfilename);

				// The result becomes restoreLogs' own result, and any exception turns it into
				// FAIL.
				result = restoreLogs(parser.getcallLogs());
				AppLogger.log(mContext, "restoreCallLogs ::restoreLogs result ::"
						+ result);
				File file = new File(folderPath + "/" + serverfilename);
				if (file.exists()) {
					// Only the XML file under a "Call Logs" path is deleted; the folder is kept.
					if (folderPath.indexOf("Call Logs") != -1) {
						file.delete();
					}
				}
			} catch (Exception e) {
				result = "FAIL";
				AppLogger.log(mContext, "restoreCallLogs ::Exception ::"
						+ Utility.getStackTrace(e));
			}

		}
		return result;

	}

	private String restoreSMS(String serverfilename, String strServer,
			String strUserName, String encryptionType, String folderPath,
			String deviceId) {
		String result = "";
		result = downloadXML(serverfilename, strServer, strUserName,
				encryptionType, folderPath, deviceId);
		AppLogger.log(mContext, "restoreSMS ::downloadXML result ::" + result);
		boolean val = false;

		List<List<SMSInfo>> smsList = new ArrayList<List<SMSInfo>>();

		if (result.equalsIgnoreCase("SUCCESS")) {
			try {
				SmsXmlParser handler = new SmsXmlParser(null);
				File smsFile = new File(folderPath + "/" + serverfilename);
				handler.parseDocument(smsFile);
				smsList = handler.getSmsList();

				// Conversations are handed to restore newest first.
				smsList = sortByDate(smsList);

				if (smsFile.exists()) {
					if (folderPath.indexOf("SMS") != -1) {
						smsFile.delete();

						// The folder is removed before restoring; the parsed list is already in
						// memory.
						deleteRecursive(new File(folderPath));
					}
				}
			} catch (Exception e) {
				AppLogger.log(mContext, "restoreSMS ::Exception ::"
						+ Utility.getStackTrace(e));
			}

			// An empty list, including one left by a parse failure, gives FAIL even though the
			// download succeeded.
			if (smsList.size() > 0) {
				val = restore(smsList);

			}

			AppLogger.log(mContext, "restoreSMS ::val result ::" + val);

			if (val) {
				return "SUCCESS";
			} else {
				return "FAIL";
			}

		}

		else {
			return result;
		}
	}

	/**
	 * Returns null when neither the current nor the legacy provider answers the query.
	 */
	private Cursor getCalendarManagedCursor(String[] from, String where,
			String dir) {
		Uri calendars = null;
		Cursor managedCursor = null;

		calendars = Uri.parse("content://com.android.calendar/" + dir);
		try {
			// Reminder rows are fetched unsorted, while event rows are ordered by dtstart.
			if (dir.equalsIgnoreCase("reminders")) {
				managedCursor = getContentResolver().query(calendars, from,
						where, null, null);
			} else {
				managedCursor = getContentResolver().query(calendars, from,
						where, null, "dtstart");
			}
		} catch (Exception exp) {
			managedCursor = null;
		}
		// fall back to the legacy calendar provider
		if (managedCursor == null) {
			calendars = Uri.parse("content://calendar/" + dir);

			try {

				if (dir.equalsIgnoreCase("reminders")) {
					managedCursor = getContentResolver().query(calendars, from,
							where, null, null);
				} else {
					managedCursor = getContentResolver().query(calendars, from,
							where, null, "dtstart");
				}
			} catch (Exception exp) {

			}

		}
		return managedCursor;
	}

	/**
	 * Sorts conversations in place, newest first, by the date of each conversation's first message
	 * as a long. For example, first dates 100 and 300 are swapped so 300 comes first.
	 */
	public List<List<SMSInfo>> sortByDate(List<List<SMSInfo>> smsList) {

		try {

			// bubble sort, newest conversation first
			for (int i = 0; i < smsList.size(); i++) {
				for (int j = 0; j < ((smsList.size()) - 1); j++) {
					try {

						// Empty conversations are not moved. A date that does not parse skips only
						// that comparison.
						if ((smsList.get(j).size() > 0)
								&& (smsList.get(j + 1).size() > 0)
								&& (Long.parseLong(smsList.get(j).get(0).date) < Long
										.parseLong(smsList.get(j + 1).get(0).date))) {
							// Swaps the pair at j and j+1 using remove and add at the same
							// indexes.
							List<SMSInfo> temp = smsList.get(j + 1);
							smsList.remove(j + 1);
							smsList.add((j + 1), smsList.get(j));
							smsList.remove(j);
							smsList.add(j, temp);
						}
					} catch (Exception e) {
					}
				}
			}

		} catch (Exception e) {
			AppLogger.log(mContext, "restoreSMS ::sortByDate Exception ::"
					+ Utility.getStackTrace(e));
		}
		return smsList;
	}

	private String getPhotosFromServer(Vector<String> fileArray,
			String foldername, String dupFlag, String deviceId, String phone_id) {

		BufferedInputStream bis = null;
		String result = "";

		try {

			InputStream is = openHttpConnectionForZipDownload(fileArray,
					foldername, dupFlag, deviceId);

			bis = new BufferedInputStream(is);

			// A RESTORE_STATUS header of "ERROR" means the body is an XML error message, not a
			// zip. It is read in full from the raw stream.
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int read = 0;

				byte[] bufferRead = new byte[1024];

				while ((read = is.read(bufferRead)) >= 0) {

					baos.write(bufferRead, 0, read);
				}

				byte[] tmpByte = baos.toByteArray();

				String errorString = new String(tmpByte, "UTF-8");

				// An empty error body returns "" without any further handling.
				if (errorString.trim().equals("")) {
					return result;
				}

				XMLParser xmlparser = new XMLParser(6, mContext);
				xmlparser.parseDocument(errorString);

				String status = xmlparser.getErrorMessage();

				// Credential failures wipe local data. Toasts are posted through the handler
				// because IntentService work runs off the main thread.
				if (status.equalsIgnoreCase("invalid username or password")
						|| status.equalsIgnoreCase("INVALID PASSWORD")) {

					Utility.deleteAlldata(mContext);

					handler.post(new Runnable() {
						public void run() {

							Toast.makeText(mContext,
									R.string.ERROR_PASSWORD_CHANGE,
									Toast.LENGTH_SHORT).show();

						}

					});
				}

				else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {

					getServerThreadCall("0");
				}

				else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {

					Utility.deleteAlldata(getApplicationContext());
					handler.post(new Runnable() {
						public void run() {

							Toast.makeText(mContext,
									R.string.MSG_AUTHEHTICATION_FAILED,
									Toast.LENGTH_SHORT).show();

						}

					});

				}

				else if (status.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

					Utility.deleteAlldata(mContext);

					handler.post(new Runnable() {
						public void run() {

							Utility.showToast(
									mContext,
									getResources().getString(
											R.string.accountnotyetconfigured));

						}
					});
				}

				else if (status
						.equalsIgnoreCase("you are trying to access a canceled account.")) {

					Utility.deleteAlldata(getApplicationContext());
					handler.post(new Runnable() {
						public void run() {

							Toast.makeText(mContext,
									R.string.try_to_access_cancelled_account,
									Toast.LENGTH_SHORT).show();

						}

					});

				} else if (status
						.equalsIgnoreCase("you are trying to access a canceled account.")) {

					Utility.deleteAlldata(getApplicationContext());
					handler.post(new Runnable() {
						public void run() {

							Toast.makeText(mContext,
									R.string.account_blocked,
									Toast.LENGTH_SHORT).show();

						}

					});

				} else if (status
						.indexOf("Your account is temporarily unavailable") != -1) {

					handler.post(new Runnable() {
						public void run() {

							Toast.makeText(mContext,
									R.string.ERROR_ACCOUNT_MAINTENANCE,
									Toast.LENGTH_SHORT).show();

						}
					});

				}

				// Every error status ends here with "", so no zip file is written.
				return result;

			}

			Environment.getExternalStorageDirectory();
			File fileDirectory = new File(foldername);
			if (!fileDirectory.exists()) {
				fileDirectory.mkdirs();
			}

			// The download always lands in temp.zip in the target folder, overwriting any earlier
			// file of that name.
			String filename = foldername + "/" + "temp.zip";
			FileOutputStream fos = new FileOutputStream(filename);

			byte[] buffer = new byte[8 * 1024]; // or other buffer size
			int readCount = 0; // how many bytes

			while ((readCount = bis.read(buffer)) > 0) {
				fos.write(buffer, 0, readCount);
			}
			fos.close();

			// On success the result is the zip path. Otherwise it is "" or a message string, and
			// callers must tell these apart.
			result = filename;

		} catch (ClientProtocolException e1) {

			result = getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e1) {

			// A refused connection is reported as maintenance rather than as a generic connection
			// error.
			if (e1.getMessage().contains("Connection refused")) {
				result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				result = getResources().getString(
						R.string.server_error_connection_msg);
			}

		} catch (Exception e) {

		}
		return result;
	}

	private InputStream openHttpConnectionForZipDownload(
			Vector<String> fileArray, String foldername, String dupFlag,
			String deviceId) throws IOException {
		HttpsURLConnection conn = null;
		InputStream in = null;

		if (settings == null) {
			this.settings = this.mContext.getSharedPreferences(
					"IDrivePrefFile", 0);
		}
		String strSource = "https://" + settings.getString("servername", "")
				+ "/sc/evs/downloadFile";
		String encPassword = settings.getString("encpassword", "");

		// The stored key is decrypted only when non-empty. An empty value is sent as it is.
		if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
			encPassword = Utility.getDecryptedPvtKey(mContext, encPassword);
		}

		String username = settings.getString("username", "");
		String pwd = settings.getString("password", "");
		settings.getString("acctype", "");

		try {

			StringBuilder filePath = new StringBuilder();
			filePath.append("uid=" + URLEncoder.encode(username, "UTF-8"));
			filePath.append("&pwd=" + URLEncoder.encode(pwd, "UTF-8"));
			filePath.append("&pvtkey=" + URLEncoder.encode(encPassword, "UTF-8"));
			filePath.append("&version=" + URLEncoder.encode("", "UTF-8"));
			filePath.append("&zipfile=" + URLEncoder.encode("yes", "UTF-8"));

			// For dedup users the device id is sent and each path is mapped through
			// getFilePathforDedupUsers. Every file becomes its own "p" parameter, in the vector's
			// order.
			if (dupFlag.equalsIgnoreCase("yes")) {

				filePath.append("&device_id="
						+ URLEncoder.encode(deviceId, "UTF-8"));

				for (String fileName : fileArray) {

					filePath.append("&p="
							+ URLEncoder.encode(
									Utility.getFilePathforDedupUsers(foldername
											+ "/" + fileName), "UTF-8"));
				}
			} else {
				for (String fileName : fileArray) {

					filePath.append("&p="
							+ URLEncoder.encode(foldername + "/" + fileName,
									"UTF-8"));
				}
			}

			URL url = new URL(strSource);
			conn = (HttpsURLConnection) url.openConnection();

			try {
				// All certificate setup failures become an IOException with a localized message,
				// so callers handle a single type.
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(this.mContext
								.getApplicationContext()));

			} catch (CertificateException e) {
				throw new IOException(this.mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(this.mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(this.mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(this.mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			StringBuilder agent = new StringBuilder();
			agent.append("IDriveOnline");
			agent.append('-');
			agent.append("Android");
			agent.append('(');
			agent.append(Utility.getVersionName(mContext));
			agent.append(')');
			conn.setRequestProperty("User-Agent", agent.toString());
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(filePath.toString());
			wr.flush();

			wr.close();

			// The status header is stored in a field and checked by getPhotosFromServer before it
			// reads the body. A missing header becomes "".
			String header = conn.getHeaderField("RESTORE_STATUS");

			if (header == null) {
				strRestoreStatus = "";
			} else {
				strRestoreStatus = header;
			}

			in = conn.getInputStream();

		} catch (IOException ex) {

			// The rethrow guarantees a non-null message, falling back to the generic connection
			// text. The catch in getPhotosFromServer calls getMessage() on it.
			String errorMsg = ex.getMessage();

			if (errorMsg != null) {
				throw new IOException(errorMsg);
			} else {
				throw new IOException(
						getResources()
								.getString(
										R.string.server_error_connection_msg));
			}

		}

		return in;
	}
}
